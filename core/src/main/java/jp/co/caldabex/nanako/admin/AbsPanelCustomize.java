/*
 * Base class for admin panel-customisation controllers that push design settings to the admin, GSB
 * and ISB servers and report the results. Each requestDesign_URL_* method sets the class-wide
 * label strSvr, builds its URL list and runs ServerCommunication, which fills the instance array
 * rtnFlgs with one success flag per URL. getErrMsg reads strSvr to decide how to name failing
 * servers, so it must be called after the request method whose flags it receives.
 * actionChangeScript and actionDeleteScript run named commands through CommandManager for every
 * server, and doCommand runs a process and returns its standard output.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ResourceBundle;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ErrorStreamReader;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * パネルカスタマイズの共通メソッド。
 */
public abstract class AbsPanelCustomize extends CommonController {
	public AbsPanelCustomize(String strSubClassName) throws Exception {
		super(strSubClassName);
	}
	static ResourceBundle rbPcz = ResourceBundle.getBundle("panelCustomize",Utilities.getAdminLocale());
	static Logger logger = Logger.getLogger(AbsPanelCustomize.class.getName());
	
	
	
	/**
	 * Holds the label of the most recently requested server group. It is static, so all instances
	 * share it, and getErrMsg reads it later.
	 */
	private static String strSvr = "";
	private static final String STR_ERR_MSG_FOOTER =
			rbPcz.getString("em.failRead") ;
	
	private static final String STR_ERR_MSG_GSB_ROOT =
		rbPcz.getString("em.gsbRoot") ;
	
	private static final String STR_ERR_MSG_GSB_SLL =
		rbPcz.getString("em.gsbSll") ;
	
	protected static final String STR_ERROR_MSG =
			rbPcz.getString("em.failRereadDesignProps") +
			"<br></font>";
	
	protected static final String STR_OTHER_ERROR =
			rbPcz.getString("em.someTrouble");
	
	protected static final String STR_ERROR_HTML_HEADER =
			"<tr><td align=\"center\"><hr>" + 
			"<font color='#ff2222' class=\"text02\">";
	
	protected static final String STR_ERROR_HTML_FOOTER =
			"<hr></td></tr>";

		/**
		 * Holds the result of the latest ServerCommunication run, which the request methods
		 * return. The request methods set it to null when an exception escapes the per-URL catch.
		 */
		private boolean[] rtnFlgs = null;
	
	
	/**
	 * getDESIGN_URL(管理サーバ)
	 */
	protected boolean[] requestDesign_URL_ADMIN()
	throws CommonException
	{
		strSvr = "ADMIN：";
		// The admin server has a single URL, so the result array has length one.
		String[] urlAry = { Utilities.getUserProperty("getDESIGN_URL_admin")};
		try {
			logger.debug("getDESIGN_URL --->>> ADMIN start!");
			ServerCommunication(urlAry);
		}catch (Exception e) {
			e.printStackTrace();
			rtnFlgs = null;
		}
		
		return rtnFlgs;
	}
	
	/**
	 * getDESIGN_URL(GSB)
	 */
	protected boolean[] requestDesign_URL_GSB() throws CommonException {
		strSvr = "GSB：";
		try {
			String[] urlAry = Utilities.getLoginSkinGsbProperties("getDESIGN_URL_gsb");
			logger.debug("getDESIGN_URL --->>> GSB start!");
			ServerCommunication(urlAry);
		}catch (Exception e) {
			e.printStackTrace();
			rtnFlgs = null;
		}
		
		return rtnFlgs;
	}

	/**
	 * getDESIGN_URL(ISB)
	 */
	protected boolean[] requestDesign_URL_ISB() throws CommonException {
		strSvr = "ISB：";
		//サーバ数取得
		int svrCnt = 1;
		// At most two ISB servers are counted. The second is added only when the ISB2_SVR property
		// exists, so the URL keys are getDESIGN_URL_isb1 and, when present, getDESIGN_URL_isb2.
		if (Utilities.getUserProperty("ISB2_SVR") != null) {
		svrCnt++;
		}
		String[] urlAry = new String[svrCnt];
		//URL取得
		for (int i = 0; i < svrCnt; i++) {
			urlAry[i] = Utilities.getUserProperty("getDESIGN_URL_isb" + (i + 1)); 
		}
		
		try {
			logger.debug("getDESIGN_URL --->>> ISB start!");
			ServerCommunication(urlAry);
		}catch (Exception e) {
			e.printStackTrace();
			rtnFlgs = null;
		}
		
		return rtnFlgs;
	}
	
	private void ServerCommunication(String[] urlAry){
//		サーバ数だけ配列を作る
		int cnt = urlAry.length;
		// A fresh array replaces the previous result, so flags from an earlier request method are
		// lost.
		rtnFlgs = new boolean[cnt];
		for (int i = 0; i < cnt; i++) {
			try {
				rtnFlgs[i] = true;
				logger.debug("getDESIGN_URL.counter[" + i + "]--->>>" + urlAry[i]);
				URL url = new URL(urlAry[i]);
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				InputStream in = urlConn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String strResponse = reader.readLine();
				urlConn.disconnect();
				// Success means the first response line starts with "success". An empty body makes
				// readLine return null, and the exception thrown here leaves this method, so the
				// caller sets rtnFlgs to null.
				if (!strResponse.startsWith("success")) {
					logger.error("getDESIGN_URL--->>>" + urlAry[i]);
					rtnFlgs[i] = false;
				}
			}catch (IOException e) {
					e.printStackTrace();
					rtnFlgs[i] = false;
			}
		}
	}
	
	/**
	 * エラーフラグの配列から、エラー表示用のHTMLを作成します。
	 *
	 * @param errFlgs boolean[] サーバごとの成否フラグ
	 * @return エラーメッセージのHTML
	 * @exception CommonException メッセージの作成に失敗した場合
	 */
	public String getErrMsg(boolean[] errFlgs) throws CommonException {
		StringBuffer rtnErrMsg = null;
		try {
			rtnErrMsg = new StringBuffer();
				// A null array means the whole request failed, so the generic message is shown
				// with no server names.
				if (errFlgs == null) {
					//全サーバと通信エラーが発生した場合
					rtnErrMsg.append(STR_ERROR_HTML_HEADER);
					rtnErrMsg.append(STR_ERROR_MSG);
									rtnErrMsg.append(STR_OTHER_ERROR);
									rtnErrMsg.append(STR_ERROR_HTML_FOOTER);
				} else {
					boolean firstFlg = true;
					for (int i = 0; i < errFlgs.length; i++) {
						if (!errFlgs[i]) {
							//サーバと通信エラーが発生した場合
							if (firstFlg) {
								rtnErrMsg.append(STR_ERROR_HTML_HEADER);
								rtnErrMsg.append(strSvr);
								rtnErrMsg.append(STR_ERROR_MSG);
								firstFlg = false;
							}
							rtnErrMsg.append("<font color='#000000' class=\"text01\">");
							if (strSvr.equals("ADMIN：")) {
								rtnErrMsg.append(Utilities.getUserProperty("ADMIN_SVR"));
							}else if (strSvr.equals("GSB：")) {
								//GSBは1サーバにつきURLが2つずつ並ぶ
								int gsbnum =  (i/2) + 1;
								rtnErrMsg.append(Utilities.getGsbSvrName("_SVR", gsbnum));
								if (i % 2 == 0) {
									rtnErrMsg.append(STR_ERR_MSG_GSB_ROOT);
								}else if (i % 2 == 1) {
									rtnErrMsg.append(STR_ERR_MSG_GSB_SLL);
								}
							}else if (strSvr.equals("ISB：")) {
								// ISB names are looked up by one-based index, as ISB1_SVR or
								// ISB2_SVR.
								rtnErrMsg.append(Utilities.getUserProperty("ISB" + (i + 1) + "_SVR"));
							}
							rtnErrMsg.append(STR_ERR_MSG_FOOTER);
							rtnErrMsg.append("</font><br>");
						}
					}
					if (!firstFlg) {
						rtnErrMsg.append(STR_ERROR_HTML_FOOTER);
					}
				}
		} catch (Exception e) {
			throw new CommonException();
		}
		return rtnErrMsg.toString();
	}
	

	/**
	 * 指定されたスキン(design_id)を各サーバへ適用します。
	 *
	 * @param design_id
	 * @throws Exception
	 */

	public void actionChangeScript(int design_id) throws Exception {
		// The number of GSB commands comes from GSB_SVR_CNT, not from the length of the key array.
		// An index past the end of that array is caught below and reported as SYS019.
		int gsbSvrCnt  = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));//GSBサーバ数
		String strDesignId = String.valueOf(design_id);
		String[] gsbDesignCmd  = Utilities.getGsbPropertyKeys("CMD_design_id_gsb", false);
		String[] isbDesignCmd = {"design_set_isb1","design_set_isb2"};
		String[] authDesignCmd = {"design_set_auth1","design_set_auth2"};
		CommandManager commandManager = CommandManager.getInstance();
		// Commands run in the order GSB, ISB, auth. The first failure throws SYS019, and the
		// remaining servers are not updated.
		for(int i = 0;i < gsbSvrCnt;i++){
			try {
				String strRet = null;
				strRet = commandManager.doExecute(gsbDesignCmd[i], strDesignId);
				logger.debug(gsbDesignCmd[i] + ":--->" + strRet);
			}catch( Exception e ) {
				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				throw new CommonException("SYS019");
			}
			
		}
		for(int i = 0;i < isbDesignCmd.length;i++){
			try {
				String strRet = null;
				strRet = commandManager.doExecute(isbDesignCmd[i], strDesignId);
				logger.debug(isbDesignCmd[i] + ":--->" + strRet);
			}catch( Exception e ) {
				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				throw new CommonException("SYS019");
			}
		}
		for(int i = 0;i < authDesignCmd.length;i++){
			try {
				String strRet = null;
				strRet = commandManager.doExecute(authDesignCmd[i], strDesignId);
				logger.debug(authDesignCmd[i] + ":--->" + strRet);
			}catch( Exception e ) {
				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				throw new CommonException("SYS019");
			}
		}
	}
	
	/**
	 * 指定されたスキン(design_id)を各サーバから削除します。
	 *
	 * @param design_id
	 * @throws Exception
	 */

	public void actionDeleteScript(int design_id) throws Exception {
		// This method follows the same order and failure rule as actionChangeScript, but uses the
		// delete commands.
		int gsbSvrCnt  = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));//GSBサーバ数
		String strDesignId = String.valueOf(design_id);
		String[] gsbDesignCmd  = Utilities.getGsbPropertyKeys("CMD_design_delete_gsb", false);
		String[] isbDesignCmd = {"design_delete_isb1","design_delete_isb2"};
		String[] authDesignCmd = {"design_delete_auth1","design_delete_auth2"};
		CommandManager commandManager = CommandManager.getInstance();
		for(int i = 0;i < gsbSvrCnt;i++){
			try {
				String strRet = null;
				strRet = commandManager.doExecute(gsbDesignCmd[i], strDesignId);
				logger.debug(gsbDesignCmd[i] + ":--->" + strRet);
			}catch( Exception e ) {
				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				throw new CommonException("SYS019");
			}
			
		}
		for(int i = 0;i < isbDesignCmd.length;i++){
			try {
				String strRet = null;
				strRet = commandManager.doExecute(isbDesignCmd[i], strDesignId);
				logger.debug(isbDesignCmd[i] + ":--->" + strRet);
			}catch( Exception e ) {
				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				throw new CommonException("SYS019");
			}
		}
		for(int i = 0;i < authDesignCmd.length;i++){
			try {
				String strRet = null;
				strRet = commandManager.doExecute(authDesignCmd[i], strDesignId);
				logger.debug(authDesignCmd[i] + ":--->" + strRet);
			}catch( Exception e ) {
				logger.error(req.getRemoteAddr() + "," + e.getMessage());
				e.printStackTrace();
				throw new CommonException("SYS019");
			}
		}
	}

	/**
	 * コマンドを実行し結果を取得します。
	 *
	 * @param strCommand
	 * @return
	 * @throws CommonException
	 */
	public String doCommand(String strCommand) throws CommonException {
		try {
			logger.info("strCommand:>>>" + strCommand);
			Runtime runtime = Runtime.getRuntime();
			// Runtime.exec splits the command string on whitespace and does not run it through a
			// shell.
			Process process = runtime.exec(strCommand);

			//エラー出力を読み込む
			ErrorStreamReader errReader = new ErrorStreamReader(process);

			//標準出力を読み込む
			StringBuffer sbStdOut = new StringBuffer();
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			int c;
			// Stderr is read on its own thread while stdout is read here.
			while ((c = br.read()) != -1) {
				sbStdOut.append((char)c);
			}
			// The streams are closed only after stdout reaches end of file, which happens once the
			// process has closed its output.
			is.close();
			is = null;
			isr.close();
			isr = null;
			br.close();
			br = null;

			// Any text on stderr counts as failure, even when stdout holds a result.
			String strErr = errReader.getText();
			
			//エラー出力に文字があればログに追加してエラーを送出
			if (strErr.length() != 0) {
				logger.error("COMMAND ERROR=["+strCommand+"]--->"+strErr);
				throw new CommonException("SYS019");
			}
			
			return new String(sbStdOut);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new CommonException("SYS019",ex);
		} catch (InterruptedException ex) {
			// The interrupt status is restored before the interruption becomes SYS019, so callers
			// can still see it.
			Thread.currentThread().interrupt();
			throw new CommonException("SYS019",ex);
		}
	}
}
