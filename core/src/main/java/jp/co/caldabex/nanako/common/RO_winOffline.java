/*
 * Holds the offline-mode settings for one receipt, group and SMX login, and converts them to and
 * from line-based key=value text. Incoming lines are passed one at a time to setReceiveMessage. It
 * sets either the base class's offline fields or the keyboard and hash fields here, or hands
 * matrix lines to MdlOfflineMatrix objects collected in a list. getOffMatrixes turns that list
 * into an array once, and getMessage writes the header keys followed by each matrix's own text,
 * each line ending in CRLF.
 */
package jp.co.caldabex.nanako.common;

import java.util.ArrayList;

import jp.co.caldabex.nanako.admin.model.WinAccount;
import jp.co.caldabex.nanako.admin.model.WindowsInfo;
import jp.co.caldabex.nanako.server.offline.MdlOfflineMatrix;

public class RO_winOffline extends WindowsInfo {
	private RO_basic parent;

	private String ErrMsg = "";
	/*
	 * コンストラクタ
	 */
	public RO_winOffline(RO_basic parent,String SMXLoginID,int groupID,int receiptNo){
		this.parent = parent;
        this.SMXLoginID = SMXLoginID;
        this.groupID = groupID;
        this.receiptNo = receiptNo;
	}
	
	private int receiptNo;            	//受付NO
	private String SMXLoginID = "";		//SMXのログインID
	private int groupID;            	//グループID

	private String Image = "";          //キーボードのイメージ
    private String PWMethod = "";	    //キーボード配置パターン
    private String ImgTyp = "";	        //文字パターン
    private String CharCheck = "";      //文字パターンチェック
    /**
     * Starts as "0", so getMessage writes HT=0 until an HT line or setHashType changes it.
     */
    private String HashType = "0";      //ハッシュ種別

    private WinAccount[] winaccounts = null;
	private MdlOfflineMatrix[] offMatrixes = null;
    /**
     * Matrices built from received lines, in arrival order; setReceiveMessage appends to the last
     * entry, and getOffMatrixes copies them into offMatrixes and then drops the list.
     */
    private ArrayList<MdlOfflineMatrix> alRcvOffMatrix = new ArrayList<MdlOfflineMatrix>();

	/**
	 * 受付No.を取得する。
	 */
	public int getReceiptNo() {
		return receiptNo;
	}

    /**
     * SMXログインID取得
     */
	public String getSMXLoginID() {
		return this.SMXLoginID;
	}
	
	/**
	 * グループIDを取得する。
	 */
	public int getGroupID() {
		return groupID;
	}

	public String getCharCheck() {
		return CharCheck;
	}

	public void setCharCheck(String charCheck) {
		CharCheck = charCheck;
	}

	public String getImgTyp() {
		return ImgTyp;
	}

	public void setImgTyp(String imgTyp) {
		ImgTyp = imgTyp;
	}

	public String getPWMethod() {
		return PWMethod;
	}

	public void setPWMethod(String method) {
		PWMethod = method;
	}

	public String getHashType() {
		return HashType;
	}

	public void setHashType(String HashType) {
		this.HashType = HashType;
	}

	public String getImage() {
		return Image;
	}

	public void setImage(String image) {
		Image = image;
	}

	public WinAccount[] getWinaccounts() {
		return winaccounts;
	}
	public void setWinaccounts(WinAccount[] winaccounts) {
		this.winaccounts = winaccounts;
	}
	/**
	 * 受信済みのマトリクスを配列にまとめて返す。
	 */
	public MdlOfflineMatrix[] getOffMatrixes() {
		// The copy happens only while offMatrixes is still null, so an array given to
		// setOffMatrixes takes precedence over received lines; with neither, the method returns
		// null.
		if(offMatrixes == null && alRcvOffMatrix.size() > 0){
			offMatrixes = new MdlOfflineMatrix[alRcvOffMatrix.size()];
			for(int i=0;i < alRcvOffMatrix.size();i++){
				offMatrixes[i] = alRcvOffMatrix.get(i);
			}
			// From here on the list is gone, so every matrix line must reach setReceiveMessage
			// before the first call to this method or to getMessage.
			alRcvOffMatrix = null;
		}
		return offMatrixes;
	}

	public void setOffMatrixes(MdlOfflineMatrix[] offMatrixes) {
		this.offMatrixes = offMatrixes;
	}

	/**
	 * 親オブジェクトを取得する。(RO_basicオブジェクトであるべき)
	 */
	public RO_basic getParent() {
		return parent;
	}

	/**
	 * 親オブジェクトを設定する。
	 */
	public void setParent(RO_basic parent) {
		this.parent = parent;
	}

	/**
	 * メッセージ文字列を取得する。
	 */
	public String getMessage() {
        StringBuffer sbRes = new StringBuffer();
        sbRes.append("TLM"+"="+this.getOfflineResourcesLimi()+"\r\n");
        sbRes.append("NM"+"="+this.getOfflineResourcesNum()+"\r\n");
        sbRes.append("LK"+"="+this.getOfflineAttack()+"\r\n");
        sbRes.append("LKN"+"="+this.getOfflineAttackCount()+"\r\n");
        sbRes.append("BOX"+"="+this.getPWMethod()+"\r\n");
        sbRes.append("PTY"+"="+this.getImgTyp()+"\r\n");
        sbRes.append("CCH"+"="+this.getCharCheck()+"\r\n");
        sbRes.append("HT"+"="+this.getHashType()+"\r\n");
		// ResNum counts only non-null elements, so numbering has no gaps: an array [a, null, b]
		// sends a as 1 and b as 2.
		int ResNum = 0;
		for(int i = 0;this.getOffMatrixes() != null && i < this.getOffMatrixes().length;i++ ){
			MdlOfflineMatrix element = this.getOffMatrixes()[i];
			if(element != null){
		        ResNum++;
	            sbRes.append(element.getMessage(ResNum, "\r\n"));
			}
		}
		return sbRes.toString();
	}

	public String getErrMsg() {
		return ErrMsg;
	}

	public void setErrMsg(String errMsg) {
		ErrMsg = errMsg;
	}

	public static boolean checkReceiveMessage(String line){
		int i;
        // The key is the text before the first '='; a line without '=' gives false. Both CHH and
        // CCH are accepted for the character check, though getMessage writes only CCH, and matrix
        // lines give false here.
        if ( (i = line.indexOf('=')) != -1 ){
        	if(line.substring(0,i).equals("TLM"))
		        return true;
        	else if(line.substring(0,i).equals("NM"))
		        return true;
        	else if(line.substring(0,i).equals("LK"))
		        return true;
        	else if(line.substring(0,i).equals("LKN"))
		        return true;
        	else if(line.substring(0,i).equals("BOX"))
            	return true;
        	else if(line.substring(0,i).equals("PTY"))
            	return true;
        	else if(line.substring(0,i).equals("CHH") || line.substring(0,i).equals("CCH"))
            	return true;
        	else if(line.substring(0,i).equals("HT"))
            	return true;
        }
		return false;
	}

	public void setReceiveMessage(String line) {
		int i;
        if ( (i = line.indexOf('=')) != -1 ){
        	if(line.substring(0,i).equals("TLM")){
        		// The value is everything after the first '=', so "BOX=a=b" stores "a=b" and
        		// "BOX=" stores an empty string.
        		setOfflineResourcesLimi(line.substring(i+1));
        	}
        	else if(line.substring(0,i).equals("NM")){
        		setOfflineResourcesNum(line.substring(i+1));
        	}
        	else if(line.substring(0,i).equals("LK")){
        		setOfflineAttack(line.substring(i+1));
        	}
        	else if(line.substring(0,i).equals("LKN")){
        		setOfflineAttackCount(line.substring(i+1));
        	}
        	else if(line.substring(0,i).equals("BOX")){
        		setPWMethod(line.substring(i+1));
        	}
        	else if(line.substring(0,i).equals("PTY")){
        		setImgTyp(line.substring(i+1));
        	}
        	else if(line.substring(0,i).equals("CHH") || line.substring(0,i).equals("CCH")){
        		setCharCheck(line.substring(i+1));
        	}
        	else if(line.substring(0,i).equals("HT")){
        		setHashType(line.substring(i+1));
        	}
			else{
			    // Any other key is offered to MdlOfflineMatrix; a result of zero or less means the
			    // line is dropped.
			    int icheck = MdlOfflineMatrix.checkReceiveMessage(line);
				if(icheck > 0){
					MdlOfflineMatrix om;
					// 最初の行または新しいマトリクスの開始行で要素を追加する
					if(alRcvOffMatrix.size() == 0 || icheck == 1){
						om = new MdlOfflineMatrix();
				        alRcvOffMatrix.add(om);
					}
					// Whether or not a matrix was just added, the line goes to the last one in the
					// list, so continuation lines attach to the most recently started matrix.
					om = alRcvOffMatrix.get(alRcvOffMatrix.size()-1);
					om.setReceiveMessage(line);
				}
			}
        }
	}
}
