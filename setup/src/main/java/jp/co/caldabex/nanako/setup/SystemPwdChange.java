/*
 * Changes the root and smxd OS account passwords from a submitted form, then logs the outcome and
 * forwards to a completion page. processRequest first requires a session with a LOGIN attribute,
 * verifies the current root password through the "passwdcheck" command, and validates both new
 * passwords and their confirmations. It then calls setPwdChange once per account, which drives the
 * interactive passwd program by polling its output streams. Both results build log keys, log files
 * and a history record, and the err_flg field carries failure from the password changes into the
 * logging and the forwarded request.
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

public class SystemPwdChange extends CommonController {

	private Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Set true when either setPwdChange call fails; selects the error log writes, history result 1
	 * and the ERROR_FLAG request attribute.
	 */
	private boolean err_flg = false;

	// コンストラクタ
	public SystemPwdChange() throws Exception {
		super("SystemPwdChange");
	}

	public void finalize() throws Throwable {
		super.finalize();
	}

	/* 処理実行部 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, CommonException, Exception {

		super.processRequest(params, req, res, config);

		//----- ローカル変数 -----
		String exist_root_pw = "";//現在のROOTのパスワード(入力値)
		String root_pw1 = "";	// ROOTのパスワード（入力値1回目）
		String root_pw2 = "";	// ROOTのパスワード（入力値2回目）
		String smxd_pw1 = "";	// SMXDのパスワード（入力値1回目）
		String smxd_pw2 = "";	// SMXDのパスワード（入力値2回目）
		String strLogKey = "";	//ﾛｸﾞ用変数
		String strErrLogKey = "";//ﾛｸﾞ用変数(ｴﾗｰ)
		//------------------------

		logger.info("SystemPwdChange Start");

		// 現在のセッション取得
		HttpSession session = req.getSession(false);
		// A missing session and a missing LOGIN attribute both raise SYS005, before any command
		// runs.
		if (session == null) {
			// セッションが存在しない
			throw new CommonException("SYS005");
		}

		// 現在ログインユーザを取得
		String loginStr = (String) session.getAttribute("LOGIN");
		if (loginStr == null) {
			// ログインユーザが存在しない
			throw new CommonException("SYS005");
		}

		// 現在のROOTユーザのパスワードの正当性チェック
		// パラメータから取得
		exist_root_pw = (String) params.get("EXIST_ROOT_PWD");

		// ROOTのパスワード1回目
		root_pw1 = (String) params.get("ROOT_PWD1");
		// ROOTのパスワード2回目
		root_pw2 = (String) params.get("ROOT_PWD2");
		// SMXDのパスワード1回目
		smxd_pw1 = (String) params.get("SMXD_PWD1");
		// SMXDのパスワード2回目
		smxd_pw2 = (String) params.get("SMXD_PWD2");


		//現在のROOTのパスワードの正当性チェック
		CommandManager commandManager = CommandManager.getInstance();
		try {
			String strCmd = "passwdcheck";
			String strCmdParam = " root " + exist_root_pw;

			// doExecute gets the command name and " root <current password>"; any nonzero return
			// is treated as a wrong current password.
			int ret = commandManager.doExecute(strCmd, strCmdParam);

			if (ret != 0) {
				//検証NG(現在ﾊﾟｽﾜｰﾄﾞが一致しない)
				ValidationException cmdVale = new ValidationException();
				cmdVale.setErrorList("PWD003");//現在のROOTパスワードが誤りです。
				// 入力されたパスワードが存在しない場合は元の画面に
				cmdVale.setValidJSPKey("JSP.SYSTEM_PWD_INPUT");
				// The ValidationException carries PWD003 and the input page key, so the user is
				// returned to the form.
				throw cmdVale;
			}
		} catch (CommonException comex) {
			//passwdcheckｺﾏﾝﾄﾞ失敗
			logger.error("passwdcheck Command fail.");
			comex.printStackTrace();
			// A CommonException from doExecute is logged and replaced by CMD005, so no password is
			// changed.
			throw new CommonException("CMD005");
		}



		// モデルに設定
		SystemPwdModel mPwdModel = new SystemPwdModel();

		// ROOTのパスワードをSET
		mPwdModel.setRootPwd(root_pw1);
		// SMXDのパスワードをSET
		mPwdModel.setSmxdPwd(smxd_pw1);
		//入力値チェック
		ValidationException userEx = mPwdModel.getErrList();

		// ROOTユーザのパスワードが一致するかチェック
		if (!root_pw1.equals(root_pw2)) {
			logger.warn("SystemPwdChange pwd discord: root");
			// パスワードが一致しない
			userEx.setErrorList("PWD001");	// PWD001 = ROOTのパスワードが一致しません。
		}

		// SMXDユーザのパスワードが一致するかチェック
		if (!smxd_pw1.equals(smxd_pw2)) {
			logger.warn("SystemPwdChange pwd discord: smxd");
			// パスワードが一致しない
			userEx.setErrorList("PWD002");	// PWD002 = SMXDのパスワードが一致しません。
		}

		// Model checks and both mismatch checks collect into one exception, so every error is
		// reported together and no passwd run happens unless all pass.
		if (userEx.getErrorSize() > 0) {
			userEx.setValidJSPKey("JSP.SYSTEM_PWD_INPUT");
			throw userEx;
		}


		/*
		 * パスワード変更の処理
		 */
		// ROOTパスワード変更処理
		if (this.setPwdChange("root", mPwdModel.getRootPwd())) {
			// The log key joins two codes, e.g. "PWD001,PWD002" when both succeed or
			// "PWD003,PWD004" when both fail; the error key holds only the failure codes.
			strLogKey = "PWD001,";//ROOTパスワード変更
		} else {
			// A root failure does not stop the smxd change from being attempted.
			err_flg = true;
			strLogKey = "PWD003,";//ROOTパスワード変更
			strErrLogKey = "PWD003,";
		}

		// SMXDパスワード変更処理
		if (this.setPwdChange("smxd", mPwdModel.getSmxdPwd())) {
			strLogKey = strLogKey + "PWD002";//SMXDパスワード変更
		} else {
			err_flg = true;
			strLogKey = strLogKey + "PWD004";//SMXDパスワード変更
			strErrLogKey = strErrLogKey + "PWD004";
		}

		// ログを出力
		//----- ﾛｸﾞ処理 -----
		//アクセスオブジェクト生成、利用準備
		WriteLog cWriteLog = new WriteLog();
		//ﾛｸﾞNOｾｯﾄ
		if (cWriteLog.setLogNumber()) /*ﾛｸﾞNOｾｯﾄOK*/{
			//ﾋｽﾄﾘﾛｸﾞを設定
			LogHistoryModel lmodel = new LogHistoryModel(cWriteLog.getLogNumber());
			lmodel.setLogDateTime(cWriteLog.getDateForLogHistory());
			lmodel.setMenuKind(cWriteLog.INT_MENU_SYS);
			lmodel.setProcessKind(cWriteLog.INT_PRO_PWDCHG); //パスワード変更

			// The combined key goes to both the system and setup logs; the error key is also
			// written only when something failed.
			cWriteLog.writeLog("SYS_LOGKEY", "SYS_LOGFILE", strLogKey);
			cWriteLog.writeLog("SYS_LOGKEY", "SETUP_LOGFILE", strLogKey);

			if (err_flg){
				// エラーログ
				cWriteLog.writeLog("SYS_LOGKEY", "SYS_LOGFILE", strErrLogKey);
				cWriteLog.writeLog("SYS_LOGKEY", "SETUP_ERR_LOGFILE", strErrLogKey);
				lmodel.setResult(1);
			} else {
				// 成功
				lmodel.setResult(0);
			}
			//ﾋｽﾄﾘﾛｸﾞ処理
			cWriteLog.writeHistoryLog(lmodel.getDataForCsv());
		} else {
			//ﾛｸﾞNOｾｯﾄ失敗
			logger.error("setLogNumber error, strLogKey=" + strLogKey
					+ ": strErrLogKey=" + strErrLogKey);
		}

		//失敗時は失敗したものあり
		req.setAttribute("ERROR_FLAG", Boolean.toString(err_flg));

		// 現在のDocumentBaseを取得
		ServletContext sc = config.getServletContext();

		// Forwarding happens whatever the change result, and even when setLogNumber failed and
		// nothing was written to the log files.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SYSTEM_PWD_CHANGE_COMPLETE"))
				.forward(req, res);
	}

	/**
	 * パスワード変更(実行部 の共通化メソッド)
	 * RootもSmxdも変更箇所はここのみ
	 * @param user ユーザID
	 * @param passwd パスワード
	 */
	private boolean setPwdChange(String user, String passwd) {
		PrintWriter out = null;
		DataInputStream in = null;
		DataInputStream err = null;
		//ﾛｹｰﾙ(処理結果返却の文字ｺｰﾄﾞを英数限定とする)
		String strArrLocale[]	=	{"LANG=en_US"};
		try{
			// setting PASSWD_COMMAND of setup.properties, default "/usr/bin/passwd"
			String strCmd = Utilities.getApplProperty("PASSWD_COMMAND", "/usr/bin/passwd") + " " + user;//パスワード設定コマンド
			String pw = passwd;

			/*新しいプロセスの生成*/
			Process pr_passwd = Runtime.getRuntime().exec(strCmd, strArrLocale);
			//外部プログラム(OSコマンド実行)にデータを出力
			out = new PrintWriter(pr_passwd.getOutputStream(), true);

			//外部プログラムからデータを入力(正常ケース)
			in = new DataInputStream(pr_passwd.getInputStream());
			//外部プログラムからデータを入力(ｴﾗｰｹｰｽ)
			err = new DataInputStream(pr_passwd.getErrorStream());
			// Counts consecutive polls that matched neither a prompt nor success; reset after each
			// password is sent.
			int err_cnt = 0;	//ﾊﾟｽﾜｰﾄﾞ変更ｽﾚｯﾄﾞの無限ﾙｰﾌﾟﾁｪｯｸ変数(ｶｳﾝﾀ)

			//コマンド実行からの返値チェック(ﾙｰﾌﾟ処理はここから)
			while(true){
				//文字列
				String strIn = new String();//例)rooを
				String strErr = new String();//例)Repeat new password:
				// 正常処理
				if ((in.available()) != 0) {
					// available() lets the loop drain only bytes already buffered without
					// blocking; each byte is appended as one char.
					while (in.available() != 0) {
						strIn += (char) in.read();
					}
				}
				if ((err.available()) != 0) {
					while (err.available() != 0) {
						strErr += (char) err.read();
					}
				}
				logger.debug("strIn:[" + strIn + "] " +
						"strErr:[" + strErr + "] " +
						"err_cnt:[" + err_cnt + "]");

				//パスワード設定ｺﾏﾝﾄﾞ
				//	  キーボードからの新しいパスワード入力(系)
				//		New password:                     外部ｺﾏﾝﾄﾞから受け取った文字列
				//		Repeat new password:              外部ｺﾏﾝﾄﾞから受け取った文字列
				if(strErr.indexOf("password:") != -1) {
					// Prompts arrive on stderr; each poll whose stderr holds "password:" sends the
					// password once, so "New password:" and "Repeat new password:" read in
					// separate polls get it twice.
					strIn = new String();//初期化
					//新しいパスワード入力(パスワード設定ｺﾏﾝﾄﾞに)
					out.println(pw);
					logger.debug("input pw");//OSｺﾏﾝﾄﾞにパスワード入力～
					err_cnt = 0;
					// Skips the sleep so the next prompt or result is checked at once.
					continue;//無限ﾙｰﾌﾟにならないように(そのまま新しいﾊﾟｽﾜｰﾄﾞ
					// 受け付けになる)
				}
				//	  変更の結果
				//		  passwd: password updated successfully　※ｽﾍﾟｰｽは強制ｺﾏﾝﾄﾞには返って来ない
				else if(strIn.indexOf("successfully.") != -1) {
					// Success is recognised only from stdout containing "successfully.".
					logger.debug("PW change successfully.");
					return true;//ﾊﾟｽﾜｰﾄﾞ変更成功
				}
				//無限ループプログラム(強制停止)を防ぐ為のタイムアウト処理
				else{
					err_cnt++;
					// Sleeps follow counts 1 to 50, so after about 50 × 150 ms = 7.5 s of idle
					// polling the 51st idle poll returns false.
					if(50 < err_cnt){
						//タイムアウト
						logger.error("password change time out.");
						return false;//ﾊﾟｽﾜｰﾄﾞ変更ｼｽﾃﾑｴﾗｰ
					}
					Thread.sleep(150);//タイムアウト(検索間隔)
				}
				//	  次回に続く・・・
			}//処理結果返値チェックｵｲﾜﾘ
		}catch(CommonException comex){
			comex.printStackTrace();
			// Raised when the PASSWD_COMMAND property lookup fails.
			return false;//ﾊﾟｽﾜｰﾄﾞ変更ｺﾏﾝﾄﾞの設定が読めない
		}catch(IOException ioex){
			ioex.printStackTrace();
			return false;//ﾊﾟｽﾜｰﾄﾞ変更ｼｽﾃﾑｴﾗｰ
		}catch(InterruptedException intex){
			intex.printStackTrace();
			return false;//ﾊﾟｽﾜｰﾄﾞ変更ｼｽﾃﾑｴﾗｰ
		}finally{
			try{
				// Any exception while closing makes the method return false, replacing a return
				// value already set in the try block.
				out.close();
				in.close();
				err.close();
			}catch(Exception ex){
				ex.printStackTrace();
				return false;//ﾊﾟｽﾜｰﾄﾞ変更ｼｽﾃﾑｴﾗｰ
			}
		}//finallyｵｲﾜﾘ
	}
}
