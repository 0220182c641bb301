/*
 * Reads rows of prohibition_image, always skipping rows whose DELETE_FLAG is '1', and renders the
 * current row's IMAGE value in display forms. The instance methods decrypt IMAGE with
 * ComServ.deCrypt and scan it as tokens. A token is either 'P' plus a two-digit cell number (three
 * characters) or any other character plus one value character (two characters). getInvalidChecked
 * also depends on pass_type and defo_img, which callers set first. The static getImageInfo and
 * getFixInfo apply the same scan to a string passed in plain form.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.util.HashMap;
import java.util.Vector;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.util.Utilities;

public class PasswordImpossible extends CachedBean{
	String defo_img;
	String pass_type;

//		コンストラクタ

	public PasswordImpossible() throws Exception{
		
		super("nanakodb",
				  "select image_id,image_name,image,invalid_flag,regist_date,update_date,update_id " +
				  "from prohibition_image " +
				  "where (DELETE_FLAG!='1') " +
				  "ORDER BY image_id");
	}


/****************************************************************************
 * PasswordImpossible
 ****************************************************************************/
	public PasswordImpossible(String param) throws Exception{
		
		super("nanakodb",
				  "select image_id,image_name,image,invalid_flag,regist_date,update_date,update_id " +
				  "from prohibition_image " +
				  "where (DELETE_FLAG!='1') and (invalid_flag!='1') and (image ='"+Utilities.SQLEscape(param)+"') ORDER BY image_id");
	}
	/**
	 * Unlike the single-String constructor, this one also returns rows whose invalid_flag is '1';
	 * dummy only selects the overload.
	 */
	public PasswordImpossible(String param,int dummy) throws Exception{
		
		super("nanakodb",
				  "select image_id,image_name,image,invalid_flag,regist_date,update_date,update_id " +
				  "from prohibition_image " +
				  "where (DELETE_FLAG!='1') and (image ='"+Utilities.SQLEscape(param)+"') ORDER BY image_id");
	}
	public PasswordImpossible(int Iparam) throws Exception{
		
		super("nanakodb",
				  "select image_id,image_name,image,invalid_flag,regist_date,update_date,update_id " +
				  "from prohibition_image " +
				  "where (DELETE_FLAG!='1') and (image_id ="+Iparam+") ORDER BY image_id");
	}
	public PasswordImpossible(String columnName,String param) throws Exception{
		
		super("nanakodb",
				  "select image_id,image_name,image,invalid_flag,regist_date,update_date,update_id " +
				  "from prohibition_image " +
				  "where (DELETE_FLAG!='1') and ("+columnName+" ='"+Utilities.SQLEscape(param)+"') ORDER BY image_id");
	}
/****************************************************************************
 * getFixationChecked
 ****************************************************************************/
	public String getFixationChecked() throws Exception{
		// A null or empty IMAGE counts as "無" without decrypting; otherwise any 'F' in the
		// decrypted text gives "有".
		String strOriginalIP=getString("IMAGE");
		if ((strOriginalIP == null) || (strOriginalIP.equals(""))) return "無";
		String strIP=ComServ.deCrypt(strOriginalIP);
		if (strIP.indexOf("F") != -1) return "有";
		return "無";
	}

/****************************************************************************
 * getInvalidChecked
 ****************************************************************************/
	public String getInvalidChecked() throws Exception{

		String strOriginalIP=getString("INVALID_FLAG");
		if ((strOriginalIP == null) || (strOriginalIP.equals(""))) return "";
		// "0" gives " checked". For any other value, pass_type and defo_img must already be set. "
		// disabled" is returned only when pass_type is "3" and defo_img equals the raw IMAGE
		// column.
		if ((strOriginalIP.equals("0")))
			return " checked";
		else if (this.pass_type.equals("3")&&(this.defo_img.equals(getString("IMAGE"))))
			return " disabled";
		else
			return "";
	}

/****************************************************************************
 * getImageMap
 ****************************************************************************/
	public HashMap getImageMap() throws Exception{
		String mapClkNo;
		HashMap imgMap = new HashMap();

		String strOriginalIP = ComServ.deCrypt(getString("IMAGE"));
		int oIPLength   = strOriginalIP.getBytes().length;
		int index = 0;
		int count = 1;
		// Each P token adds the next click number to the list kept under its cell number, with the
		// leading zero dropped. Other tokens advance by two and are not counted. E.g. decrypted
		// "P05P12P05" gives {"5"=["1","3"], "12"=["2"]}.
		while(oIPLength > index){
			String strIndent = strOriginalIP.substring(index,index+1);
			if(strIndent.equals("P")){
				mapClkNo = strOriginalIP.substring(index+1,index+3);
				int intKey = Integer.parseInt(mapClkNo);
				mapClkNo = String.valueOf(intKey);
				Vector mapClkNoList = (Vector)imgMap.get(mapClkNo);
				if(mapClkNoList == null){
					mapClkNoList = new Vector();
				}
				else{	
					imgMap.remove(mapClkNo);
				}
				mapClkNoList.add(Integer.toString(count));
				imgMap.put(mapClkNo,mapClkNoList);
				count++;
				index = index + 3;
			}
			else{
				index = index + 2;
			}
		}
		return imgMap;
	}

/****************************************************************************
 * getImageText
 ****************************************************************************/
	public String getImageText() throws Exception{

		String image_text ="";
		String strOriginalIP = ComServ.deCrypt(getString("IMAGE"));
		int oIPLength = strOriginalIP.getBytes().length;
		int index = 0;
		// P tokens become '*' and other tokens contribute their second character, so "P03xA"
		// yields "*A".
		while(oIPLength > index){
			String strIndent = strOriginalIP.substring(index,index+1);
			if(strIndent.equals("P")){
				image_text = image_text + "*";
				index = index + 3;
			}
			else{
				image_text = image_text +  (strOriginalIP.substring(index+1,index+2));
				index = index + 2;
			}
		}
		return image_text;

	}
	
/****************************************************************************
 *getSimpleImage
 ****************************************************************************/
	public String getSimpleImage() throws Exception{
		String strOriginalIP = ComServ.deCrypt(getString("IMAGE"));
		
		// One cell per position, so P token numbers must lie in 00 to 63, the array's index range.
		String simpleImagePasswordPortion[] = {
				"□","□","□","□","□","□","□","□","□","□","□","□","□","□","□","□",
				"□","□","□","□","□","□","□","□","□","□","□","□","□","□","□","□",
				"□","□","□","□","□","□","□","□","□","□","□","□","□","□","□","□",
				"□","□","□","□","□","□","□","□","□","□","□","□","□","□","□","□"};
		int oIPLength = strOriginalIP.getBytes().length;
		int index = 0;
		while(oIPLength > index){
			String strIndent = strOriginalIP.substring(index,index+1);
			if(strIndent.equals("P")){
				simpleImagePasswordPortion[Integer.parseInt(strOriginalIP.substring(index+1,index+3))]
				                           = "■";
				index = index + 3;
			}
			else{
				index = index + 2;
			}
		}
		StringBuffer sbRetDP = new StringBuffer();
		// The 64 cells form four 4x4 blocks of 16. Output row y prints row y of every block side
		// by side, so row 1 of block 2 covers cells 36 to 39 (2*16+1*4). Blocks are separated by
		// four &nbsp and rows by <BR>.
		for(int y=0; y<4; y++){
			for(int tableIndex=0; tableIndex<4; tableIndex++){
				int startPoint = tableIndex*16+y*4;
				for(int x=0; x<4; x++){
					sbRetDP.append(simpleImagePasswordPortion[startPoint+x]);
				}
				if(tableIndex<3)
					sbRetDP.append("&nbsp&nbsp&nbsp&nbsp");
			}
			if(y<3)
				sbRetDP.append("<BR>");
		}
		return new String(sbRetDP);
	}
	
	/**
	 * 画像認証パスワードの詳細情報を文字列で生成
	 * @param strPw 画像認証文字列
	 * @return 画像認証パスワードの詳細情報(String)
	 */
	public static String getImageInfo(String strPw) {
		String[] strPos = new String[64];
		
		for(int i = 0; i < strPos.length; i++){
			strPos[i] = "--";
		}
		int iCnt = 1;
		// The loop's own increment plus i += 2 skips a three-character P token, and plus i++ skips
		// a two-character token. Click numbers are padded to two digits, e.g. "P00P63" puts "01"
		// in slot 0 and "02" in slot 63.
		for(int i = 0; i < strPw.length(); i++) {
			if(strPw.charAt(i) == 'P') {
				strPos[Integer.parseInt(strPw.substring(i + 1, i + 3))] = (iCnt < 10) ? ("0" + iCnt) : String.valueOf(iCnt);					
				iCnt++;
				i += 2;
			}else {
				i++;
			}
		}
		
		StringBuffer[] sbImageInfo = new StringBuffer[4];
		for(int i = 0; i < sbImageInfo.length; i++){
			sbImageInfo[i] = new StringBuffer("");
		}
		//16個単位のブロックを4行×4列に分けてヨコに並べる
		for(int i = 0; i < strPos.length; i += 16) {
			for(int y = 0; y < 16; y++) {
				sbImageInfo[y / 4].append(strPos[i + y] + " ");
			}
			for(int y = 0; y < sbImageInfo.length; y++) {
				sbImageInfo[y].append((i < (16 * 3)) ? "  " : "\n"); //ヨコ間隔3スペース
			}
		}
		String strSP = "           ";
		return strSP + sbImageInfo[0].toString() + strSP + sbImageInfo[1].toString() + strSP + sbImageInfo[2].toString() + strSP + sbImageInfo[3].toString();
	}
	
	/**
	 * パスワード固定画像の詳細情報を文字列で生成
	 * @param strPw 画像認証文字列
	 * @return パスワード固定画像の詳細情報(String)
	 */
	public static String getFixInfo(String strPw) {
		StringBuffer sbFixInfo = new StringBuffer("");
		// Same token scan as getImageText, but on the given string without decrypting it.
		for(int i = 0; i < strPw.length(); i++) {
			if(strPw.charAt(i) == 'P') {
				sbFixInfo.append("*");
				i += 2;
			}else {
				sbFixInfo.append(strPw.charAt(i+1));
				i ++;
			}
		}
		
		return sbFixInfo.toString();
	}

/****************************************************************************
 *能動種別によるdefo_imgの設定
 ****************************************************************************/
	public String getDefoImg(){
		return this.defo_img;
	}
	public String getPassType(){
		return this.pass_type;
	}
	public void setDefoImg(String defo_img){
		this.defo_img = defo_img;
	}
	public void setPassType(String pass_type){
		this.pass_type = pass_type;
	}
}
