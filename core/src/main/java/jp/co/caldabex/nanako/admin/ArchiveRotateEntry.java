/*
 * Saves the log-archive rotation count entered on the settings page. The ROTATE_NUM parameter is
 * validated; on failure an input-error operation log is written and the validation exception is
 * thrown. Otherwise the current archive properties are loaded through ArchiveRotateInput,
 * ROTATE_NUM is replaced, and the whole set is written to a work file. Copy commands are then run
 * for each configured authentication server, a completion log is written, and the page is
 * forwarded. A failed copy does not abort the request; its message is collected in aryErrMsg and
 * shown on the result page.
 */
package jp.co.caldabex.nanako.admin;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class ArchiveRotateEntry extends CommonController {

	//Loggerオブジェクトの取得
	static Logger logger = Logger.getLogger(ArchiveRotateEntry.class.getName());

	/**
	 * コンストラクタ
	 */
	public ArchiveRotateEntry() throws Exception {
		super("ArchiveRotateEntry");
	}

	//メッセージ定数
	private final String LOG_ACTION			= "OA3101";//ログ自動アーカイブ
	private final String LOG_STATUS			= "OS0303";//ログ自動アーカイブ設定完了
	private final String LOG_STATUS_INPUT_ERROR	= "OE0401";

	/**
	 * Stays null until a copy fails, so the page receives null when every configured server was
	 * updated.
	 */
	private ArrayList aryErrMsg = null;

	/**
	 * 本処理を呼び出すメソッド
	 * @param params 入力値群
     * @param req ServletRequest
     * @param res ServletResourec
     * @param config SevletConfig
	 * @throws ServletException
     * @throws IOException
     * @throws SQLException
     * @throws CommonException
     * @throws Exception
	 */
	public void processRequest(
		Hashtable params,
		HttpServletRequest req,
		HttpServletResponse res,
		ServletConfig config)
		throws ServletException, IOException, java.sql.SQLException, CommonException, Exception {

		//session_check呼び出し
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");

		//----------------------------
		//パラメータ処理
		//----------------------------
		String strRotateNum	= (String)urlParameters.get("ROTATE_NUM");

		ValidationException vException = new ValidationException();
		if (strRotateNum == null) {
			vException.setErrorList("LAB001");
		}else if (!checkSize(strRotateNum, 1, 99)){
			vException.setErrorList("LAB002");
		}

		if(vException.getErrorSize() > 0){
			//error_log
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			String loginID = mLoginUserEntity.getLoginIDWithRealm();
			int groupID = mLoginUserEntity.getGroupID();
			String remoteAddr = req.getRemoteAddr();;
			// The log uses the input-error status instead of the completion status; nothing is
			// written to the properties when validation fails.
			LogManager.writeOperationLog(2, timestamp, "web", loginID, groupID, remoteAddr, LOG_ACTION, LOG_STATUS_INPUT_ERROR, "");
			throw vException;
		}

		// プロパティ取得
		java.util.Properties props = ArchiveRotateInput.getPropaerties();
		// Only ROTATE_NUM is changed, so every other key read from the current file is written
		// back unchanged. The work file is written before any copy command runs.
		props.setProperty("ROTATE_NUM", strRotateNum);

		//プロパティ更新
		outputProperties(props);
		//プロパティコピー
		scpProperties();

		//操作ログ
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		String loginID = mLoginUserEntity.getLoginIDWithRealm();
		int groupID = mLoginUserEntity.getGroupID();
		String remoteAddr = req.getRemoteAddr();;
		LogManager.writeOperationLog(2, timestamp, "web", loginID, groupID, remoteAddr, LOG_ACTION, LOG_STATUS, "");

		//----------------------
		// 画面遷移
		//----------------------
		req.setAttribute("ARY_ERRMSG", aryErrMsg);
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.LOG_ARCHIVE_ROTATE_ENTRY")).forward(req, res);

	}

	/**
	 * 各認証サーバーへのプロパティ更新スクリプトの実行
	 * @throws CommonException
	 */
	private void scpProperties() throws CommonException {
		List nameList = new ArrayList();
		String[] strFqdn		= {"AUTH1_FQDN",	"AUTH2_FQDN"};
		String[] authSvrNames	= {"AUTH1_SVR",		"AUTH2_SVR"};
		String[] strScp 		= {"LogArchiveProperties_scp_auth1",	"LogArchiveProperties_scp_auth2"};
		CommandManager commandManager = CommandManager.getInstance();
		// Each of the two servers is handled only when its FQDN property is set. Its display name
		// is added to nameList before the command runs, so a failure message can take the last
		// name; a failure does not stop the loop.
		for( int i=0; i<strFqdn.length; i++ )
		{
			if (Utilities.getUserProperty(strFqdn[i]) != null){
				try{
					nameList.add(Utilities.getUserProperty(authSvrNames[i]));
					commandManager.doExecute(strScp[i]);
				}catch(CommonException ex){
					setErrorMessage(nameList.get(nameList.size() - 1)+ "への設定ファイルの更新に失敗しました。");
				}
			}
		}
	}

	/**
	 * プロパティファイル出力
	 * @param props プロパティ
	 * @throws CommonException
	 *
	 */
	private static void outputProperties(Properties props) throws CommonException
	{
		// The file goes to the path in LogArchivePropertiesWork, not to the LogArchiveProperties
		// file it was read from. A missing directory or a write error is logged and raised as
		// SYS023.
		String propName = Utilities.getUserProperty("LogArchivePropertiesWork");
		try {


			FileOutputStream fos = new FileOutputStream(propName);
			props.store(fos, "log_archive.properties for audit.");
			fos.close();


		} catch (FileNotFoundException e) {
			logger.error("properties file output error: File Not Found");
			e.printStackTrace();
			throw new CommonException("SYS023");
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("properties file output error: IO ERROR");
			throw new CommonException("SYS023");
		}
	}

	/**
	 * The list is created lazily, so adding the first message also switches the page from null to
	 * a list.
	 */
	private void setErrorMessage(String errmsg) {
		if (aryErrMsg == null) {
			aryErrMsg= new ArrayList();
		}
		aryErrMsg.add(errmsg);
	}
}
