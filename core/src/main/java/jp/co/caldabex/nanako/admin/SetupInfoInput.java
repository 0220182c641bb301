/*
 * Prepares the settings input screen and forwards it to its JSP. It loads the SETUP_INFO data,
 * runs a log4j collection command for each configured auth, gsb and isb server, and loads the
 * log4j properties file named for each one. It then builds the realm separator option list and the
 * restart messages. Per-server data is kept in parallel lists filled in a fixed order (auth, then
 * gsb, then isb), so index i refers to the same server in every list, in the error BitSet and in
 * the arrays handed to the JSP. The code expects an existing session holding LOGIN,
 * ROAMING_SEPARETOR, GSB_SERVER and ISB_SERVER.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.BeanStrings;
import jp.co.caldabex.nanako.admin.bean.Log4jProperties;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 設定情報入力画面を表示するクラス
 *
 */
public class SetupInfoInput extends CommonController{

	//ロジャーオブジェクト
	static Logger logger = Logger.getLogger(SetupInfoInput.class.getName());
    /**
     * Bundle for the admin locale, used only to look up the restart messages below.
     */
    static ResourceBundle rbSS = ResourceBundle.getBundle("systemSetting", Utilities.getAdminLocale() );

	public SetupInfoInput() throws Exception {
		super("SetupInfoInput");
	}

	/**
	 *  設定情報入力画面の表示データを準備し、JSPへフォワードする
	 *
	 *
	 * @param	params				入力データ(form名をキーにもつHashtableのかたまり)
	 * @param	req					HttpServletRequest
	 * @param	res					HttpServletResponse
	 * @param	config				実行環境
	 */
	@Override
	public void processRequest (Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
		throws	ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest( params, req, res, config );
		logger.debug(this.getClass().toString() + ":Start!");
		// getSession(false) never creates a session, and the result is dereferenced without a
		// check, so the caller must already hold one.
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
	    SetupInfo setup_info = null;
		// Loading errors are mapped to CommonException codes: SQL failures to RDB022 and any other
		// exception to SYS020.
		try {
			//SETUP_INFOからデータを取得する
			setup_info = new SetupInfo();
			logger.debug("SETUP_INFO.size():"+setup_info.size());
		}catch (SQLException ex) {
            //エラー発生時の構成情報の取得失敗
            logger.error(req.getRemoteAddr() + "," + ex.getMessage()+ "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		}catch (Exception ex) {
            //エラー発生時の構成情報の取得失敗
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}

		// Bit i is set when the collection command for server i fails; the JSP receives it to mark
		// those servers.
		BitSet bsLog4jCollectError = new BitSet();
		//ログ収集コマンド実行
		CommandManager commandManager = CommandManager.getInstance();

        String[] authSvrNames = {"AUTH1_SVR","AUTH2_SVR"};
        Utilities.getGsbSvrNameKeys("_SVR",true);
        String[] isbSvrNames = {"ISB1_SVR","ISB2_SVR"};
        String[] authSvrKeys = {"auth1","auth2"};
        String[] gsbSvrKeys = Utilities.getGsbSvrNameKeys("",false);
        String[] isbSvrKeys = {"isb1","isb2"};
        String[] authLog4jColCmd = {"log4j_collect_auth1" ,"log4j_collect_auth2"};
        String[] isbLog4jColCmd = {"log4j_collect_isb1" ,"log4j_collect_isb2"};
        String[] authLogNames = {"Log4jFileName_auth1","Log4jFileName_auth2"};
        String[] isbLogNames = {"Log4jFileName_isb1","Log4jFileName_isb2"};
        String[] authFileDir = {"LogFileDir_auth1","LogFileDir_auth2"};
        String[] isbFileDir = {"LogFileDir_isb1","LogFileDir_isb2"};
        // Parallel lists: name, lowercase key, uppercase key, collection command, file name
        // property key, and log directory for each server.
        List nameList = new ArrayList();
        List keyList = new ArrayList();
        List upperKeyList = new ArrayList();
        List cmdList = new ArrayList();
        List logList = new ArrayList();
        List dirList = new ArrayList();
        // An auth server is added only when its AUTH1_SVR or AUTH2_SVR property exists. For
        // example, if only AUTH2_SVR is set, index 0 holds auth2.
        for (int i = 0; i < 2;i++ ) {
            if (Utilities.getUserProperty(authSvrNames[i]) != null) {
                nameList.add(Utilities.getUserProperty(authSvrNames[i]));
                keyList.add(authSvrKeys[i]);
                upperKeyList.add(authSvrKeys[i].toUpperCase());
                cmdList.add(authLog4jColCmd[i]);
                logList.add(authLogNames[i]);
                dirList.add(Utilities.getUserProperty(authFileDir[i]));
            }
        }
        // GSB_SVR_CNT must parse as an integer, or parseInt throws. Unlike auth and isb, gsb
        // servers are added without a presence check, and gsbSvrKeys must have at least gsbSvrCnt
        // entries.
        int gsbSvrCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
        for (int i = 0; i < gsbSvrCnt;i++ ) {
                nameList.add(Utilities.getGsbSvrName("_SVR",(i + 1)));
                keyList.add(gsbSvrKeys[i]);
                upperKeyList.add(gsbSvrKeys[i].toUpperCase());
                // For gsb servers the command and file name entries come from getGsbPropertyKey
                // with a 1-based index; auth and isb use the literal names above.
                cmdList.add(Utilities.getGsbPropertyKey("CMD_log4j_collect_gsb",(i + 1),false));
                logList.add(Utilities.getGsbPropertyKey("Log4jFileName_gsb",(i + 1),false));
                dirList.add(Utilities.getUserProperty(Utilities.getGsbPropertyKey("LogFileDir_gsb",(i + 1),false)));
        }
        for (int i = 0; i < 2;i++ ) {
            if (Utilities.getUserProperty(isbSvrNames[i]) != null) {
                nameList.add(Utilities.getUserProperty(isbSvrNames[i]));
                keyList.add(isbSvrKeys[i]);
                upperKeyList.add(isbSvrKeys[i].toUpperCase());
                cmdList.add(isbLog4jColCmd[i]);
                logList.add(isbLogNames[i]);
                dirList.add(Utilities.getUserProperty(isbFileDir[i]));
            }
        }
        int svrCnt = nameList.size();

		// Only CommonException is caught per server, so one failed collection does not stop the
		// others and just flags its index.
		for(int i = 0 ;i < svrCnt; i++){
			try{
				String strRet = commandManager.doExecute((String)cmdList.get(i));
				logger.debug((String)cmdList.get(i) + ":--->" + strRet);
			}catch(CommonException comex){
				bsLog4jCollectError.set(i);
			}
		}

		Hashtable htLog4j = new Hashtable();
		String strFileName;
		String strFilePath = Utilities.getUserProperty("dataFilesDir");
		// Servers whose file name property is null or empty are skipped, so they get neither a map
		// entry nor an error log. Entries are keyed by the lowercase server key and stored only
		// when collection did not fail.
		for(int i = 0; i < svrCnt; i++){
			strFileName = Utilities.getUserProperty((String)logList.get(i));
			if(!isNullOrEmpty(strFileName)){
				Log4jProperties log4jprops = null;
				//ファイルの読み込み
				try{
					log4jprops = new Log4jProperties();
					log4jprops.loadProperties(strFilePath,strFileName);
				}catch(CommonException ce){
					ce.printStackTrace();
				}
				if (!bsLog4jCollectError.get(i) && log4jprops != null)
					htLog4j.put((String)keyList.get(i),log4jprops);
                else
                    logger.error("Can't collect log4j.properties from " + (String)keyList.get(i));
			}
		}
		String strSessionMax = Utilities.getUserProperty("SESSION_TIMEOUT_MAX");
		StringBuffer sbOption = new StringBuffer();
		// Moves to the first row before reading, since REALM_SEPARATOR is taken from that row
		// only.
		setup_info.first();
		String strCurrentRS = setup_info.getString("REALM_SEPARATOR");
		// Only the first byte of the current separator is compared, using the platform default
		// charset.
		byte[] currentRSBytes = strCurrentRS.getBytes();
		char currentRS = (char)currentRSBytes[0];
		String strRealmSeparetor = (String)session.getAttribute("ROAMING_SEPARETOR");
		logger.debug(("strRealmSeparetor" + strRealmSeparetor));
		// Each byte of the session's separator string becomes one HTML option, with its value
		// escaped. For example, "@%" with current separator "%" yields two options, and the second
		// is marked selected.
		byte[] RealmSeparetorBytes = strRealmSeparetor.getBytes();
		int iLen = RealmSeparetorBytes.length;
		for(int i = 0 ;i < iLen ; i++){
				String str =  Utilities.HTMLEscape(String.valueOf((char)RealmSeparetorBytes[i]));
				sbOption.append("<option value=\"");
				sbOption.append(str);
				sbOption.append("\"");
				if(RealmSeparetorBytes[i] == currentRSBytes[0]){
					sbOption.append(" selected");
				}
				sbOption.append(">");
				sbOption.append(str);
				sbOption.append("</option>\n");
		}

        // The lists are copied into arrays for the JSP in the same order, so the indexes stay
        // aligned.
        String[] hostNames = new String[svrCnt];
        String[] fileDir = new String[svrCnt];
        String[] keyAry = new String[svrCnt];
        String[] upperKeyAry = new String[svrCnt];
        for (int i = 0; i < svrCnt;i++ ) {
            hostNames[i] = (String)nameList.get(i);
            keyAry[i] = (String)keyList.get(i);
            upperKeyAry[i] = (String)upperKeyList.get(i);
            fileDir[i] = (String)dirList.get(i);
        }
        // Rows of svrAry are the lowercase keys, the host names and the uppercase keys.
        String[][] svrAry = {keyAry,hostNames,upperKeyAry};

		BeanBoolean gsb_server = (BeanBoolean)session.getAttribute("GSB_SERVER");
		BeanBoolean isb_server = (BeanBoolean)session.getAttribute("ISB_SERVER");
		String reboot_msg1;
		String reboot_msg2;
		// With both gsb and isb, message 1 is the combined restart text and message 2 the gsb
		// text. With gsb only, both are the gsb text. With isb only, message 2 is empty. With
		// neither, both are empty.
		if(gsb_server.bln && isb_server.bln){
			reboot_msg1 = rbSS.getString("im.gsbisbRestart");
			reboot_msg2 = rbSS.getString("im.gsbRestart");
		}
		else if (gsb_server.bln){
			reboot_msg1 = rbSS.getString("im.gsbRestart");
			reboot_msg2 = rbSS.getString("im.gsbRestart");
		}
		else if (isb_server.bln){
			reboot_msg1 = rbSS.getString("im.isbRestart");
			reboot_msg2 = "";
		}
		else{
			reboot_msg1 = "";
			reboot_msg2 = "";
		}
		req.setAttribute("SETUP_INFO", setup_info);
		req.setAttribute("LOG4J_COLLECT_ERROR",bsLog4jCollectError);
		// LOG4JPROPS goes into the session rather than the request, so the map outlives this
		// forward; the other values are per request.
		session.setAttribute("LOG4JPROPS", htLog4j);
		req.setAttribute("LOG_FILE_DIR", new BeanStrings(fileDir));
		req.setAttribute("SESSION_TIMEOUT_MAX",strSessionMax);
		req.setAttribute("SEPARETOR_OPTION", new String(sbOption));
		req.setAttribute("REQ_SVR_NAME_LIST",svrAry);
		req.setAttribute("REQ_SVR_CNT",svrCnt);
		req.setAttribute("REBOOT_MSG1", reboot_msg1);
		req.setAttribute("REBOOT_MSG2", reboot_msg2);
		ServletContext sc = config.getServletContext();
		// The JSP path comes from the JSP.SETUP_INFO_INPUT setting, with a leading slash added.
		sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SETUP_INFO_INPUT")).forward(req, res);

        // Logged after the forward returns, recording the client address and the login ID from the
        // session user.
        logger.info(req.getRemoteAddr() + "," + login.getLoginID());
	}
}
