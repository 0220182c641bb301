/*
 * Shows the certificate currently set on one site blade. After the login check and model
 * validation, it runs gsb_cert_get for host.domain and reads its multi-line reply. The first line
 * is a return code, followed by the owner's distinguished name, the issuer's distinguished name,
 * the expiry date and the date from which renewal is allowed. Each name line is split on commas,
 * and pieces that do not start with a supported attribute header are joined back onto the previous
 * value. The pieces are then sorted into lists per attribute and passed to the view as request
 * attributes. A nonzero code, a short reply or a command exception forwards to an error view
 * instead.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/** SmxCertSelect
*   GSB-証明書設定-選択処理
*/
public class SmxCertSelect extends CommonController {
    /**
     * useLogger
     */
    private Logger logger = Logger.getLogger( this.getClass().getName() );
	/**
	* SmxCertSelect :コンストラクタ
	* @exception Exception 例外
    */
    public SmxCertSelect() throws Exception{
        super("SmxCertSelect");
    }

	/**
    * processRequest:初期表示処理
	* @param params Hashtable
	* @param req HttpServletRequest
	* @param res HttpServletResponse 
	* @param config ServletConfig 
	* @exception ServletException 例外
	* @exception IOException 例外
	* @exception CommonException 例外
	* @exception Exception 例外
	*/
	public void processRequest(Hashtable params,javax.servlet.http.HttpServletRequest req,HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, CommonException, Exception{
        super.processRequest(params,req,res,config);
        logger.info("SmxCertSelect Start");
		
        boolean errFlg = false;
		//ログインチェック
    	HttpSession session = req.getSession(false);
    	// getSession(false) never creates a session; a missing session or LOGIN attribute stops
    	// with SYS005.
    	if(session == null){
    		throw new CommonException("SYS005");
    	}
    	String loginStr = (String)session.getAttribute("LOGIN");
    	if(loginStr == null){
    		throw new CommonException("SYS005");
    	}
        int gsbNum = Integer.valueOf((String)params.get("GSBNUM")).intValue();
		
		//"パラメータ サイトブレードの情報  
        GsbModel gsbModel = new GsbModel(true,gsbNum);
        gsbModel.setIp((String)params.get("GSBIP"));
        gsbModel.setFqdn((String)params.get("GSBFQDN"));
        gsbModel.setHostname((String)params.get("GSBHOST"));
        gsbModel.setDomainName((String)params.get("GSBDOMAIN"));
		if(gsbModel.getErrList().getErrorSize() > 0){
			logger.error("g_model validation error.");
            throw new CommonException("SYS019");
		}

		//"ログ出力
		WriteLog logWriter = new WriteLog();
    	// Failing to obtain a log number stops with CMD004 before the command is run.
    	if(! logWriter.setLogNumber()){
            throw new CommonException("CMD004");
		}

		//"証明書情報の取得
    	CommandManager commandManager = CommandManager.getInstance(); 
        String strResult = "";
        int    iRet = 0;
        String strCmd = "";
        String strParam = "";
        try{
		    strCmd = "gsb_cert_get";
		    strParam = gsbModel.getHostname() + "." + gsbModel.getDomainName();

			//"gsb_cert_getの実行
    	    strResult = commandManager.doExecuteGetData(strCmd,strParam);
	        logger.debug(strCmd + " " + strParam + ":--->" + strResult);

			//"応答文字列を改行文字で分解する。先頭は戻り値
	        StringTokenizer resultTokens = new StringTokenizer(strResult,"\n");
	        logger.debug("tokenCount=" + resultTokens.countTokens());

	        // StringTokenizer skips empty lines, so this is the first non-empty line, parsed as
	        // the return code.
	        String tmpRet = resultTokens.nextToken();
            iRet = Integer.valueOf(tmpRet).intValue();

			//"戻り値が0以外の場合はエラー
	        if( iRet != 0 ){
		        errFlg = true;
	        }
			//"応答の行数が不足している場合はエラー
	        if( resultTokens.countTokens() < 4 ){
		        errFlg = true;
	        }

        }catch(CommonException comex){
			//"内部エラー
	    	logger.error("gsb_cert_get CommonException");
            comex.printStackTrace();
	        errFlg = true;
	        strResult = comex.getErrorMessage(); 
        };

		//"実行結果
        if( errFlg ){
            //"showJsp
            req.setAttribute("GSB",gsbModel);
            //Context
            ServletContext sc = config.getServletContext(); 
            sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SMX_CERT_SELECT_ERROR")).forward(req,res);
			// Returning here keeps the parsing below from running on failed output.
			return;
        }

		//"証明書情報の応答文字を分解する。
        List<String> ownCn = new ArrayList<String>();
        List<String> ownOu = new ArrayList<String>();
        List<String> ownO = new ArrayList<String>();
        List<String> ownL = new ArrayList<String>();
        List<String> ownSt = new ArrayList<String>();
        List<String> ownC = new ArrayList<String>();
        List<String> exOu = new ArrayList<String>();
        List<String> exO = new ArrayList<String>();
        String strDate = "";
        String strDateRemit = "";

	    // The reply is tokenized again from the start, and the next line throws away the return
	    // code line.
	    StringTokenizer certTokens = new StringTokenizer(strResult,"\n");
        String tmpToken = "";
        String strData = "";
        boolean  delimFlg = false;
		FileAccess fileAccess = new FileAccess();

		//"所有者情報の取得
        tmpToken = certTokens.nextToken();
	    // The owner line is split on commas, so a value that itself contains a comma arrives in
	    // several tokens.
	    StringTokenizer ownTokens = new StringTokenizer(certTokens.nextToken(),",");
        String tmpStr = "";
        // tmpStr holds a token already read ahead; the loop goes on while tokens remain or that
        // look-ahead token is still unprocessed.
        while( ownTokens.hasMoreTokens() || !tmpStr.equals("") ){
	        if( tmpStr.equals("") ){
		        tmpToken= ownTokens.nextToken();
	        }else{
		        tmpToken = tmpStr;
                tmpStr = "";
	        }
	        strData = strData + tmpToken;
	        strData = strData + ",";

			//"分解した要素が証明書書き出し項目ヘッドではない場合
	        if( ownTokens.hasMoreTokens() ){
		        tmpStr = ownTokens.nextToken();
		        if( ! checkCertHead(tmpStr) ){
			        //"次の要素と繋げる。
			        continue;
		        }
	        }

	        // Removes the comma added after the last piece, leaving one complete component such as
	        // "O=Acme, Inc.".
	        strData = strData.substring(0,strData.length() - 1);

            logger.debug("tokenOwn=" + strData);

	        // The substring offset is the prefix length, including a leading space where present
	        // (" CN=" is 4). A component with an unknown header is dropped.
	        if( strData.startsWith("CN=") ){
		        ownCn.add(fileAccess.dequateForKeydata(strData.substring(3,strData.length())));
	        }else if( strData.startsWith(" CN=") ){
		        ownCn.add(fileAccess.dequateForKeydata(strData.substring(4,strData.length())));
	        }else if( strData.startsWith("OU=") ){
		        ownOu.add(fileAccess.dequateForKeydata(strData.substring(3,strData.length())));
	        }else if( strData.startsWith(" OU=") ){
		        ownOu.add(fileAccess.dequateForKeydata(strData.substring(4,strData.length())));
	        }else if( strData.startsWith("O=") ){
		        ownO.add(fileAccess.dequateForKeydata(strData.substring(2,strData.length())));
	        }else if( strData.startsWith(" O=") ){
		        ownO.add(fileAccess.dequateForKeydata(strData.substring(3,strData.length())));
	        }else if( strData.startsWith("L=") ){
		        ownL.add(fileAccess.dequateForKeydata(strData.substring(2,strData.length())));
	        }else if( strData.startsWith(" L=") ){
		        ownL.add(fileAccess.dequateForKeydata(strData.substring(3,strData.length())));
	        }else if( strData.startsWith("ST=") ){
		        ownSt.add(fileAccess.dequateForKeydata(strData.substring(3,strData.length())));
	        }else if( strData.startsWith(" ST=") ){
		        ownSt.add(fileAccess.dequateForKeydata(strData.substring(4,strData.length())));
	        }else if( strData.startsWith("C=") ){
		        ownC.add(fileAccess.dequateForKeydata(strData.substring(2,strData.length())));
	        }else if( strData.startsWith(" C=") ){
		        ownC.add(fileAccess.dequateForKeydata(strData.substring(3,strData.length())));
	        }

            // strData is cleared only once a component is complete; the continue above skips this
            // line so pieces can accumulate.
            strData = "";
        }

		//"応答が無い場合の対応
        if( ownCn.size() == 0 ){ownCn.add("");}
        if( ownOu.size() == 0 ){ownOu.add("");}
        if( ownO.size() == 0 ){ownO.add("");}
        if( ownL.size() == 0 ){ownL.add("");}
        if( ownSt.size() == 0 ){ownSt.add("");}
        if( ownC.size() == 0 ){ownC.add("");}

		//"発行者情報の取得
	    StringTokenizer exeTokens = new StringTokenizer(certTokens.nextToken(),",");
        tmpStr = "";
        while( exeTokens.hasMoreTokens() || !tmpStr.equals("") ){
	        if( tmpStr.equals("") ){
		        tmpToken= exeTokens.nextToken();
	        }else{
		        tmpToken = tmpStr;
                tmpStr = "";
	        }

	        strData = strData + tmpToken;
	        strData = strData + ",";

			//"分解した要素が証明書書き出し項目ヘッドではない場合
    	    if( exeTokens.hasMoreTokens() ){
		        tmpStr = exeTokens.nextToken();
                if( ! checkCertHead(tmpStr) ){
			        //"次の要素と繋げる。
			        continue;
		        }
	        }

	        strData = strData.substring(0,strData.length() - 1);

            logger.debug("tokenExe=" + strData);

	        if( strData.startsWith("OU=") ){
		        exOu.add(fileAccess.dequateForKeydata(strData.substring(3,strData.length())));
	        }else if( strData.startsWith(" OU=") ){
		        exOu.add(fileAccess.dequateForKeydata(strData.substring(4,strData.length())));
	        }else if( strData.startsWith("O=") ){
		        exO.add(fileAccess.dequateForKeydata(strData.substring(2,strData.length())));
	        }else if( strData.startsWith(" O=") ){
		        exO.add(fileAccess.dequateForKeydata(strData.substring(3,strData.length())));
	        }

            strData = "";
        }

		//"応答が無い場合の対応
        if( exOu.size() == 0 ){exOu.add("");}
        if( exO.size() == 0 ){exO.add("");}

		//"有効期限の取得
        strDate = certTokens.nextToken();
        logger.debug("strData="+strDate);
		//"更新可能開始日の取得
        strDateRemit = certTokens.nextToken();
        logger.debug("strData="+strDateRemit);
        //"showJsp
        req.setAttribute("GSB",gsbModel);
        req.setAttribute("OW_CN",ownCn);
        req.setAttribute("OW_OU",ownOu);
        req.setAttribute("OW_O",ownO);
        req.setAttribute("OW_L",ownL);
        req.setAttribute("OW_ST",ownSt);
        req.setAttribute("OW_C",ownC);
        req.setAttribute("EX_OU",exOu);
        req.setAttribute("EX_O",exO);
        req.setAttribute("DATE",strDate);
        req.setAttribute("DATEREMIT",strDateRemit);
        //Context
        ServletContext sc = config.getServletContext(); 
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SMX_CERT_SELECT")).forward(req,res);
        logger.info("SmxCertSelect END"); 
    }


	/**
    * 応答出力項目のヘッダがサポート範囲かを検索する。
	* @param str 検索対象の文字列
	* @return 検索結果
    */
	private boolean checkCertHead(String str){
		// Both forms are accepted because a token that follows ", " keeps the leading space. Any
		// other token, such as " Inc.", returns false and is treated as a continuation of the
		// previous value.
		if( str.startsWith("CN=") ||
	    	str.startsWith(" CN=") ||
	    	str.startsWith("OU=") ||
	    	str.startsWith(" OU=") ||
	    	str.startsWith("O=") ||
	    	str.startsWith(" O=") ||
	    	str.startsWith("L=") ||
	    	str.startsWith(" L=") ||
	    	str.startsWith("C=") ||
	    	str.startsWith(" C=") ||
	    	str.startsWith("ST=") ||
	    	str.startsWith(" ST=") ){
			return true;
        }
		return false;
	}
}
