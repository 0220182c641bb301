/*
 * Handles the administrator password change request. After confirming a LOGIN attribute in the
 * session, it checks the current root password with the passwdcheck command and validates the new
 * root and smxd passwords against their confirmation fields. Only then does it change each account
 * in turn by driving /usr/bin/passwd through setPwdChange. Validation failures are thrown as a
 * ValidationException aimed at the input page, so nothing is changed unless every check passes.
 * The two results are folded into a log key and an error flag, written to the log files and
 * history when a log number is obtained, and the completion page is shown.
 */
package jp.co.caldabex.nanako.setup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.nanako.setup.model.SystemPwdModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * 管理者パスワード変更
 */
public class SystemPwdChange extends CommonController {

	private Logger logger = Logger.getLogger(this.getClass().getName());

	// エラーフラグ
	private boolean err_flg = false;


// ContorollerLayer
	/**
	 * コンストラクタ
	 */
	public SystemPwdChange() throws Exception {
		super("SystemPwdChange");
	}

	/**
	 * デストラクタ
	 */
    public void finalize() throws Throwable{
        super.finalize();
    }

	/**
	 * このクラスのプロセス処理:SystemPwdChange(OverRide)
	 *
	 * @param	Hashtable params ：リクエストオブジェクト(プロセス処理で必要なオブジェクトのみ)
	 * @param	HttpServletRequest req ：リクエストオブジェクト
	 * @param	HttpServletResponse res ：レスポンスオブジェクト
	 * @param	ServletConfig config ：サーブレット設定オブジェクト
	 *
	 * @throws CommonException ：業務例外
	 * @throws ValidationException ：入力内容不正例外
	 *
	 * @return なし
	 */
	public void processRequest( Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config ) throws ServletException, IOException, CommonException, Exception {

		//コントローラの初期処理
		super.processRequest(params, req, res, config);



		//パラメータ群
		String exist_root_pw = "";
		String root_pw1 = "";
		String root_pw2 = "";
		String smxd_pw1 = "";
		String smxd_pw2 = "";

		// strLogKey gathers one code per account, joined by a comma; strErrLogKey holds the code
		// of the last failed change only.
		String strLogKey = "";
		String strErrLogKey = "";

		//ログ
		logger.info("SystemPwdChange Start");

		//セッションからオブジェクトを取得
		HttpSession session = req.getSession(false);

		//ログイン判定
		String loginStr = (String) session.getAttribute("LOGIN");
		// getSession(false) returns null when no session exists, so a session is assumed here; the
		// presence of LOGIN is what counts as logged in, and its absence ends the request with
		// SYS005.
		if(loginStr == null) {
			//ログイン情報無し
			throw new CommonException("SYS005");
		}

		// パラメータ取得
		exist_root_pw = (String)params.get("EXIST_ROOT_PWD");
		root_pw1 = (String)params.get("ROOT_PWD1");
		root_pw2 = (String)params.get("ROOT_PWD2");
		smxd_pw1 = (String)params.get("SMXD_PWD1");
		smxd_pw2 = (String)params.get("SMXD_PWD2");


		//管理者パスワードチェック
		CommandManager commandManager = CommandManager.getInstance();
		try{
			String strCmd = new String("passwdcheck");
			// The current root password follows the user name in the argument string; a nonzero
			// exit status means it did not match, and the request returns to the input page with
			// PWD003.
			String strCmdParam = new String(" root " + exist_root_pw);

			int ret = commandManager.doExecute(strCmd,strCmdParam);
			if (ret != 0) {
				//管理者パスワード無効
				ValidationException cmdVale = new ValidationException();
				cmdVale.setErrorList("PWD003");
				cmdVale.setValidJSPKey("JSP.SYSTEM_PWD_INPUT");
				throw cmdVale;
			}
		} catch (CommonException comex) {
			//Command Error
			logger.error("passwdcheck Command fail.");
			// Any CommonException from running the command is logged and replaced by CMD005, so
			// the caller sees a command failure rather than the original cause.
			comex.printStackTrace();
			//Command Error
			throw new CommonException("CMD005");
		}


		//入力項目チェック
		SystemPwdModel mPwdModel = new SystemPwdModel();
		// Only the first entry of each pair goes into the model; its error list holds the model's
		// own checks, and the mismatch checks below add to that same list.
		mPwdModel.setRootPwd(root_pw1);
		mPwdModel.setSmxdPwd(smxd_pw1);

		//入力チェック実行、エラーリストをチェックで使用
		ValidationException userEx = mPwdModel.getErrList();

		//パスワード一致チェック
		if(root_pw1.equals(root_pw2) == false) {
			//パスワード不一致
			//管理者パスワード
			logger.warn("SystemPwdChange pwd discord: root_pw");
			// Both mismatches are recorded before anything is thrown, so the input page can
			// receive PWD001 and PWD002 together.
			userEx.setErrorList("PWD001");
		}

		//パスワード一致チェック
		if(smxd_pw1.equals(smxd_pw2) == false) {
			//システム管理者パスワード
			logger.warn("SystemPwdChange pwd discord: smxd_pw");
			userEx.setErrorList("PWD002");
		}

		////エラーページに表示する前のレスポンス
		if (userEx.getErrorSize() > 0) {
			// Thrown before either setPwdChange call, so a rejected form leaves both system
			// passwords as they were.
			userEx.setValidJSPKey("JSP.SYSTEM_PWD_INPUT");
			throw userEx;
		}

		//管理者パスワード変更
		if(setPwdChange("root", mPwdModel.getRootPwd()) == true){
			//成功
			strLogKey = "PWD001,";
		} else {
			//失敗
			err_flg = true;
			// Example: root fails and smxd succeeds gives strLogKey "PWD003,PWD002" and
			// strErrLogKey "PWD003"; if both fail the key is "PWD003,PWD004" and strErrLogKey ends
			// as "PWD004".
			strLogKey = "PWD003,";

			strErrLogKey = "PWD003";
		}

		//システム管理者パスワード
		if(setPwdChange("smxd", mPwdModel.getSmxdPwd()) == true){
			//成功
			strLogKey += "PWD002";
		} else {
			//失敗
			err_flg = true;
			strLogKey += "PWD004";

			strErrLogKey = "PWD004";
		}


		//Logファイル出力
		WriteLog cWriteLog = new WriteLog();

		// Log files and history are written only when a log number is obtained; otherwise the keys
		// go to the application log and the request still continues to the completion page.
		if ( cWriteLog.setLogNumber() ) {
			//ログ番号設定
			LogHistoryModel lmodel = new LogHistoryModel(cWriteLog.getLogNumber());

			//ログ日時設定
			lmodel.setLogDateTime(cWriteLog.getDateForLogHistory());
			//メニュー種別設定
			lmodel.setMenuKind(cWriteLog.INT_MENU_SYS);
			//処理種別
			lmodel.setProcessKind(cWriteLog.INT_PRO_PWDCHG);


			//ログ出力
			cWriteLog.writeLog("SYS_LOGKEY", "SYS_LOGFILE", strLogKey );

			cWriteLog.writeLog("SYS_LOGKEY", "SETUP_LOGFILE", strLogKey );


			// On failure the error key goes to SYS_LOGFILE a second time and also to
			// SETUP_ERR_LOGFILE, and the history row records result 1 instead of 0.
			if (err_flg == true) {
				cWriteLog.writeLog("SYS_LOGKEY", "SYS_LOGFILE", strErrLogKey );

				cWriteLog.writeLog("SYS_LOGKEY", "SETUP_ERR_LOGFILE", strErrLogKey );

				//異常
				lmodel.setResult(1);
			} else {
				//正常
				lmodel.setResult(0);
			}

			//ログ書き込み
			cWriteLog.writeHistoryLog(lmodel.getDataForCsv());

		} else {
			logger.error("setLogNumber error, strLogKey=" + strLogKey + ": strErrLogKey=" + strErrLogKey);
		}


		//設定完了オブジェクト設定
		req.setAttribute("ERROR_FLAG", Boolean.toString(err_flg));


		//遷移
		ServletContext sc = config.getServletContext();		// サーブレットコンテキストを読み出す
		// The completion page is shown whether or not a change failed, with ERROR_FLAG set as the
		// string "true" or "false".
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SYSTEM_PWD_CHANGE_COMPLETE")).forward( req, res );
	}


// UtilitiesLayer
	/**
	 * 各種パスワード変更
	 *
	 * @param	String user ：ユーザ名
	 * @param	String passwd ：パスワード
	 *
	 * @return 処理結果(true/false)
	 */
	private boolean setPwdChange(String user, String passwd){
		PrintWriter out = null;			/* 書き込み用オブジェクト */
	    DataInputStream in = null;		/* 読み込み用オブジェクト */
	    DataInputStream err = null;		/* 読み込み用オブジェクト(エラー確認用) */

		try {
		    // コマンドを実行する。
		    String strCmd = "/usr/bin/passwd " + user;
		    String pw = passwd;
		    String strIn;
		    String strErr;
		    // The password is not part of the command line; it is written to the process's
		    // standard input each time a prompt appears.
		    Process process = Runtime.getRuntime().exec(strCmd);
		    // コマンドの標準入力と標準出力を取得する。
			out = new PrintWriter(process.getOutputStream(), true);
			in = new DataInputStream(process.getInputStream());
			err = new DataInputStream(process.getErrorStream());

		    // err_cnt counts consecutive polling rounds with neither a prompt nor a success
		    // message; answering a prompt resets it to zero.
		    int err_cnt = 0;
		    //コマンドの標準入力へパスワードを入力する。
		    while (true) {
			    //入力された文字を取り込むのに必要な大きさを用意する。
		    	strIn = new String();
		    	strErr = new String();
			    // available() is polled so no read blocks; each byte is appended as one char, so
			    // output is treated as single-byte text.
			    if(in.available() != 0){
			    	while(in.available() != 0){
			    		strIn += (char)in.read();
			    	}
			    }
			    if(err.available() != 0){
			    	while(err.available() != 0){
			    		strErr += (char)err.read();
			    	}
			    }
			    // A "password:" prompt on standard error is answered with the same password,
			    // however many prompts arrive.
			    if(strErr.indexOf("password:") != -1){
			    	strIn = new String();
				    out.println(pw);	//パスワード入力
				    logger.debug("input pw");
				    err_cnt = 0;
				    continue;
			    }
				 // Success is recognized only when "successfully." appears within one round's
				 // standard output.
				 if(strIn.indexOf("successfully.") != -1){
					 logger.debug("PW change successfully.");
					 out.close();
					 in.close();
					 err.close();
					 return true;
				}
				err_cnt ++;
				logger.debug("PW change fail.");
				logger.debug("strIn=" + strIn);
				logger.debug("strErr=" + strErr);
			    //パスワード操作が一定回数無ければタイムアウトとする
				if(50 < err_cnt){
					logger.error("password change time out.");
					out.close();
				    in.close();
				    err.close();
					return false;
				}
				Thread.sleep(150);
		    }
		} catch (IOException ioex) {
			ioex.printStackTrace();
			return false;
		} catch (InterruptedException intex) {
			intex.printStackTrace();
			return false;
		} finally {
			// Runs after each return above; if closing throws, the return in the catch replaces
			// the earlier result with false.
			try {
				out.close();
				in.close();
				err.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
	}
}
