/*
 * Appends tab-separated log lines to one file whose path comes from the win_account_log system
 * property, encoded in EUC_JP. Callers normally share the static instance. writeErrLog,
 * writeInfoLog and writeDetailLog each build a MessageFormat pattern and argument array and filter
 * by the configured level. All three funnel into writeLog, which opens the file lazily through
 * open(). The file, writer and buffer fields stay open across calls until close() is called, and
 * written text sits in the BufferedWriter until close() runs or the buffer fills.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * コマンド共通で使用するログクラス<br/>
 * 
 */
public class CmdWinAccountLog {

	/**
	 * Shared instance returned by getInstance(). The constructor is public, so other instances
	 * with their own level and streams can still be created.
	 */
	private static final CmdWinAccountLog instance = new CmdWinAccountLog();

	private FileOutputStream logFile = null;

	private OutputStreamWriter logWriter = null;

	private BufferedWriter logBuffer = null;
	
	private String strEncode = "EUC_JP";
	
	/**
	 * Configured level. "error" suppresses info lines, "detail" enables detail lines, and any
	 * other non-null value behaves like "info".
	 */
	private String strLogLevel;
	
	private SimpleDateFormat sdfFormat = null;
	
	private static final String C_LOG_LEVEL_ERROR = "error";
	
	private static final String C_LOG_LEVEL_INFO = "info";
	
	private static final String C_LOG_LEVEL_DETAIL = "detail";
	
	private static final String C_LOG_ERROR = "ERROR";
	
	private static final String C_LOG_INFO = "INFO";
	
	private static final String C_LOG_DETAIL = "DETIAL";

	/**
	 * ログファイルのファイル名（-Dwin_account_log で変更可、既定は従来のパス）
	 */
	private static final String C_LOG_FILE_NAME
			= System.getProperty("win_account_log", "/var/log/cse/smx/admin/winAccount.log");
	
	/**
	 * ログの区切り文字
	 */
	private static final String C_LOG_DELIMIT = "\t";
	
	/**
	 * ログに出力する日付のフォーマット
	 */
	private static final String C_LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * 通常メッセージの場合のフォーマット指定文字
	 */
	private static final String C_MSG_STANDARD_FORMAT = "{0}";
	
	/**
	 * エラーメッセージの場合のフォーマット指定文字
	 */
	private static final String C_MSG_ERROR_FORMAT = "{0}:{1}";
	
	public CmdWinAccountLog() {
		strLogLevel = C_LOG_LEVEL_INFO;
		
		sdfFormat = new SimpleDateFormat(C_LOG_DATE_FORMAT);
	}
	
	public static CmdWinAccountLog getInstance() {
		return instance;
	}
	
	/**
	 * ログレベルを設定する
	 * @param strLevel ログレベル文字列
	 */
	public void setLogLevel(String strLevel) {
		// Must not be null, because writeInfoLog and writeDetailLog call equals on this value.
		strLogLevel = strLevel;
	}
	
	/**
	 * 現在のログレベルを返す
	 * @return ログレベル文字列
	 */
	public String getLogLevel() {
		return strLogLevel;
	}
	
	/**
	 * ログファイルのオープン
	 * @return オープンの成否
	 */
	public boolean open() {
		boolean bRet = true;
		try {
			// Each of the three layers is created only while its field is null. open() can
			// therefore run before every write, and only the first call, or the first after
			// close(), opens the file. The true flag appends instead of truncating.
			if (null == logFile) {
				
				logFile  = new FileOutputStream(
						CmdWinAccountLog.C_LOG_FILE_NAME, true);
			}
			
			if (null == logWriter) {
				
				logWriter = new OutputStreamWriter(logFile, strEncode);
				
			}
			
			if (null == logBuffer) {
				
				logBuffer = new BufferedWriter(logWriter);
				
			}
		} catch (Exception e) {
			// On failure open() returns false and writeLog drops the line without an exception.
			// Layers created before the failure stay in their fields.
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * ログファイルのクローズ
	 * @return クローズの成否
	 */
	public boolean close() {
		boolean bRet = true;
		
		try {
			if (null != logBuffer) {
				// Closing the buffer first flushes pending lines. Each field is then reset to null
				// so the next open() reopens the file. If one close throws, the fields after it
				// keep their values.
				logBuffer.close();
				logBuffer = null;
			}
			
			if (null != logWriter) {
				logWriter.close();
				logWriter = null;
			}
			
			if (null != logFile) {
				logFile.close();
				logFile = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * ログの出力を行う
	 * @param strLogLevel ログレベル
	 * @param strErrorCode エラーコード
	 * @param strMethod メソッド名
	 * @param strFormat メッセージフォーマット
	 * @param objArg メッセージ引数
	 */
	public void writeLog(String strLogLevel, String strErrorCode, 
			String strMethod, String strFormat, Object[] objArg) {
		
		// The strLogLevel parameter hides the field here. The level column therefore holds the
		// caller's tag (ERROR, INFO or DETIAL), not the configured level.
		if (open()) {
		
			Date dtNow = new Date();
			String strDate = sdfFormat.format(dtNow);
			
			// メッセージのフォーマット用オブジェクトの生成
			MessageFormat msfFormat = new MessageFormat(strFormat);
			
			// Example: writeErrLog("E01", "run", "disk full") gives the date, ERROR, E01, run and
			// "<message for E01>:disk full", joined by tabs. On IOException the trace is printed
			// and the line is lost.
			try {
				// 日付\tログレベル\tエラーコード\tメソッド名\tログメッセージの順で出力
				logBuffer.write(strDate + C_LOG_DELIMIT + strLogLevel 
						+ C_LOG_DELIMIT + strErrorCode + C_LOG_DELIMIT
						+ strMethod + C_LOG_DELIMIT 
						+ msfFormat.format(objArg));
				logBuffer.newLine();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * エラーレベルのログを出力
	 * @param strErrorCode エラーコード
	 * @param strMethod メソッド名
	 * @param strMsg 出力メッセージ
	 */
	public void writeErrLog(String strErrorCode, String strMethod,
			String strMsg) {
		
		String strFormat;
		// 引数の生成
		Object[] objArg;
		
		// An absent or empty detail message logs only the looked-up text with pattern {0}.
		// Otherwise pattern {0}:{1} appends the detail message. strMsg is passed as an argument,
		// not as the pattern, so braces or quotes in it print as they are.
		if ((null == strMsg) || (strMsg.equals(""))) {
			objArg = new Object[1];
			objArg[0] = getErrorMsg(strErrorCode);
			
			strFormat = C_MSG_STANDARD_FORMAT;
			
		} else {
			objArg = new Object[2];
			objArg[0] = getErrorMsg(strErrorCode);
			objArg[1] = strMsg;
			
			strFormat = C_MSG_ERROR_FORMAT;
		}
	
		writeErrLog(strErrorCode, strMethod, strFormat, objArg);
	}
	
	/**
	 * エラーレベルのログを出力
	 * @param strErrorCode エラーコード
	 * @param strMethod メソッド名
	 * @param strFormat メッセージのフォーマット文字
	 * @param objArg メッセージの引数
	 */
	public void writeErrLog(String strErrorCode, String strMethod, 
			String strFormat, Object[] objArg) {
		writeLog(C_LOG_ERROR, strErrorCode, strMethod, strFormat, objArg);
	}
	
	/**
	 * インフォメーションレベルのログを出力
	 * @param strMethod メソッド名
	 * @param strMsg 出力メッセージ
	 */
	public void writeInfoLog(String strMethod, String strMsg) {
		// 引数の生成
		Object[] objArg = {strMsg};
		writeInfoLog(strMethod, C_MSG_STANDARD_FORMAT, objArg);
	}
	
	/**
	 * インフォメーションレベルのログを出力
	 * @param strMethod メソッド名
	 * @param strFormat メッセージのフォーマット文字
	 * @param objArg メッセージの引数
	 */
	public void writeInfoLog(String strMethod, String strFormat, 
			Object[] objArg) {
		
		// エラーレベルの場合はインフォメーションレベルのログを出力しない
		if (!strLogLevel.equals(C_LOG_LEVEL_ERROR)) {

			// Info lines carry an empty error-code column.
			writeLog(C_LOG_INFO, "", strMethod, strFormat, objArg);
			
		}
	}
	
	/**
	 * デティールレベルのログを出力
	 * @param strMethod メソッド名
	 * @param strMsg 出力メッセージ
	 */
	public void writeDetailLog(String strMethod, String strMsg) {
		// 引数の生成
		Object[] objArg = {strMsg};
		writeDetailLog(strMethod, C_MSG_STANDARD_FORMAT, objArg);
	}
	
	/**
	 * デティールレベルのログを出力
	 * @param strMethod メソッド名
	 * @param strFormat メッセージのフォーマット文字
	 * @param objArg メッセージの引数
	 */
	public void writeDetailLog(String strMethod, String strFormat, 
			Object[] objArg) {
		
		// デティールレベルに設定されている場合のみ、デティールレベルのログを
		// 出力する
		if (strLogLevel.equals(C_LOG_LEVEL_DETAIL)) {

			writeLog(C_LOG_DETAIL, "", strMethod, strFormat, objArg);
		}
	}
	
	/**
	 * エラーコードからエラーメッセージを取得
	 * @param strErrCode エラーコード
	 * @return エラーメッセージ
	 */
	private String getErrorMsg(String strErrCode) {
		// Fixed fallback text, kept whenever Utilities.getMsg throws CommonException.
		String strMsg = "メッセージが取得できませんでした。";
		
		try {
		
			strMsg = Utilities.getMsg(strErrCode);
			
		} catch (CommonException e) {
		
		}

		return strMsg;
	}
}
