/*
 * Restarts either the whole system or only the network service, chosen by the REBOOTFLAG request
 * parameter, after checking that the session holds a LOGIN attribute. The execute page is
 * forwarded first. The command is then started through CommandManager's doExecuteNoWait, so a
 * command failure is raised as CMD005 only after the page has been dispatched.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * システム再起動処理
 */
public class SystemRebootExecute extends CommonController {

	private Logger logger = Logger.getLogger(this.getClass().getName());

// ContorollerLayer
	/**
	 * コンストラクタ
	 */
	public SystemRebootExecute() throws Exception {
		super("SystemRebootExecute");
	}

	/**
	 * デストラクタ
	 */
    public void finalize() throws Throwable{
        super.finalize();
    }

	/**
	 * このクラスのプロセス処理:SystemRebootExecute(OverRide)
	 *
	 * @param	Hashtable params ：リクエストオブジェクト(プロセス処理で必要なオブジェクトのみ)
	 * @param	HttpServletRequest req ：リクエストオブジェクト
	 * @param	HttpServletResponse res ：レスポンスオブジェクト
	 * @param	ServletConfig config ：サーブレット設定オブジェクト
	 *
	 * @throws CommonException ：業務例外
	 *
	 * @return なし
	 */
	public void processRequest( Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config ) throws ServletException, IOException, CommonException, Exception {

		//コントローラの初期処理
		super.processRequest(params, req, res, config);

		//ログ
		logger.info("SystemRebootExec start");

		//セッションからオブジェクトを取得
		HttpSession session = req.getSession(false);

		//ログイン判定
		String loginStr = (String) session.getAttribute("LOGIN");
		// A missing LOGIN attribute ends the request with SYS005 before any parameter is read.
		if(loginStr == null) {
			//ログイン情報無し
			throw new CommonException("SYS005");
		}

		String strCmd = "";
		boolean rebootFlg = false;

		// パラメータ取得
		rebootFlg = Boolean.parseBoolean( (String)params.get("REBOOTFLAG") );
		logger.debug( (String)params.get("REBOOTFLAG") );

		//遷移
		ServletContext sc = config.getServletContext();	// サーブレットコンテキストを読み出す
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SYSTEM_REBOOT_EXECUTE")).forward( req, res );

		//コマンド実行
		CommandManager commandManager = CommandManager.getInstance();

		//システム再起動
		if (rebootFlg == true) {
			strCmd = "shutdown_r_now";
			try {
				// This branch catches only CommonException, while the network branch catches any
				// Exception; either way the caller sees CMD005.
				commandManager.doExecuteNoWait(strCmd);
				logger.debug(strCmd + " Execute.");
			} catch (CommonException comex) {
				//Command Error
				logger.error("Reboot Command fail.");
				throw new CommonException("CMD005");
			}
		} else {
			strCmd = "service_network_restart";
			try {
				commandManager.doExecuteNoWait(strCmd);
				logger.debug(strCmd + " Execute.");
			} catch (Exception ex) {
				logger.error("Command Error : " + strCmd);
				throw new CommonException("CMD005");
			}
		}
		logger.info("SystemRebootExec end");
	}
}
