/*
 * Runs as a command-line tool that exports access-log search results to a CSV file, with search
 * conditions and output settings read from JVM system properties. The constructor runs init and
 * then the privilege check, so the login user exists before isPrivilege reads it. main then calls
 * doExecute to build a LogSearch, run its query and position the Log result on the first row, then
 * outputLog to write a header and one row per log entry. The process exit code is 0 on success, 2
 * when the privilege check fails (MNG300) and 1 for any other error.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.BitSet;

import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Log;
import jp.co.caldabex.nanako.admin.bean.LogSearch;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * <p>
 * アクセス履歴検索結果CSV出力を行うクラスです
 * 
 */
public class CmdAccessLogSearchExecute implements CmdAdminInterface {

	/**
	 * Static and shared by every instance; init reassigns it to the same named logger.
	 */
	private static Logger logger = Logger
			.getLogger(CmdAccessLogSearchExecute.class.getName());

	/**
	 * Printed to standard output once per CSV row written, as a simple progress indicator.
	 */
	protected static final String PROGRESS_MARK = ".";

	/** IPアドレス */
	protected String IP_ADDRESS = "127.0.0.1";
	
	/** csvエンコード*/
	protected String CSV_ENCODE = "EUC_JP";
	
	/** Start Date_Y*/
	protected String START_DATE_Y = "";
	
	/** Start Date_M*/
	protected String START_DATE_M = "";

	/** Start Date_D*/
	protected String START_DATE_D = "";

	/** End Date_Y*/
	protected String END_DATE_Y = "";
	
	/** End Date_M*/
	protected String END_DATE_M = "";

	/** End Date_D*/
	protected String END_DATE_D = "";
	
	/** セレクトボックスアドミン*/
	protected String SERVER1 = "";

	/** セレクトボックスユーザ*/
	protected String SERVER2 = "";

	/** セレクトボックスグループ*/
	protected String SERVER3 = "";

	/** 管理者名*/
	protected String SERVER_ADMIN = "";

	/** グループID*/
	protected String GROUP_ID = "";

	/** 1 page表示*/
	protected String DISP_CNT = "";

	/** 出力ファイル*/
	protected String strListFilePath;

	/**
	 * Built by init from the administrator_loginid property; isPrivilege reads its user ID.
	 */
	protected LoginUser login;

	protected LogSearch lsearch;

	/**
	 * Filled by doExecute and read row by row by outputLog, so doExecute must run first.
	 */
	protected Log logList;

	protected CmdAccessLogSearchExecute() throws CommonException, Exception {
		try {
			// init must come first, because isPrivilege dereferences login, which init creates.
			init();
			this.isPrivilege("CmdAccessLogSearchExecute");
		} catch (CommonException ex) {
			logger.error("Initialize Error! : CommonException occuerd.");
			throw ex;
		} catch (Exception ex) {
			logger.error("Initialize Error! : Exception occuerd.");
			throw ex;
		}
	}

	/**
	 * <p>
	 * ユーザからのPrivilegeが適切かチェック
	 * </p>
	 * 
	 * {@inheritDoc}
	 */
	public void isPrivilege(String strClassName) throws CommonException,
			Exception {
		// loginユーザのBitsetが正しいか
		Privilege privilege = new Privilege(login.getUserID());
		BitSet privilegeBitset = privilege.getBitset();
		HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
		BitSet handlerBitset = handler_privilege.getBitset();

		// and演算
		privilegeBitset.and(handlerBitset);
		// BitSet.toString returns "{}" for an empty set, so an empty intersection of user and
		// handler bits means the user holds none of the handler's privileges.
		if (privilegeBitset.toString().equals("{}")) {
			throw new CommonException("MNG300");
		}
	}

	/**
	 * 初期化処理
	 */
	protected void init() throws CommonException {
		logger = Logger.getLogger(CmdAccessLogSearchExecute.class.getName());

		// ログインユーザのログインIDを取得
		String strAdministratorLoginID = System
				.getProperty("administrator_loginid");
		logger.info("strAdministratorLoginID = " + strAdministratorLoginID);

		// リストファイルのパスを取得
		strListFilePath = System.getProperty("list_file");
		logger.info("strListFilePath = " + strListFilePath);

		// IPアドレスを取得
		IP_ADDRESS = System.getProperty("ip_address");
		logger.info("IP_ADDRESS = " + IP_ADDRESS);

		// csvエンコードを取得
		CSV_ENCODE = System.getProperty("csv_encode", CSV_ENCODE);
		// The two-argument getProperty keeps the current CSV_ENCODE value, EUC_JP, as the default
		// when csv_encode is not set.
		logger.info("CSV_ENCODE = " + CSV_ENCODE);

		// 開始日(年) 開始日(月) 開始日(日)を取得
		START_DATE_Y = System.getProperty("start_date_y");
		START_DATE_M = System.getProperty("start_date_m");
		START_DATE_D = System.getProperty("start_date_d");
		logger.info("START_DATE_Y = " + START_DATE_Y);
		logger.info("START_DATE_M = " + START_DATE_M);
		logger.info("START_DATE_D = " + START_DATE_D);

		// 終了日(年) 終了日(月) 終了日(日)を取得
		END_DATE_Y = System.getProperty("end_date_y");
		END_DATE_M = System.getProperty("end_date_m");
		END_DATE_D = System.getProperty("end_date_d");
		logger.info("END_DATE_Y = " + END_DATE_Y);
		logger.info("END_DATE_M = " + END_DATE_M);
		logger.info("END_DATE_D = " + END_DATE_D);

		// サーバーを取得
		SERVER1 = System.getProperty("server1");
		// The server1 property must be present, because equals is called on its value; an empty
		// value is turned into null before it reaches LogSearch.
		if (SERVER1.equals("")) {
			SERVER1 = null;
		}
		logger.info("SERVER1 = " + (SERVER1 == null ? "null" : SERVER1));
		SERVER2 = System.getProperty("server2");
		if (SERVER2.equals("")) {
			SERVER2 = null;
		}
		logger.info("SERVER2 = " + (SERVER2 == null ? "null" : SERVER2));
		SERVER3 = System.getProperty("server3");
		if (SERVER3.equals("")) {
			SERVER3 = null;
		}

		logger.info("SERVER3 = " + (SERVER3 == null ? "null" : SERVER3));

		// グループを取得
		GROUP_ID = System.getProperty("group_id");
		logger.info("GROUP_ID = " + GROUP_ID);

		// アドミンを取得
		SERVER_ADMIN = System.getProperty("server_admin");
		// As with the server properties, server_admin must be set, and an empty value becomes
		// null.
		if (SERVER_ADMIN.equals("")) {
			SERVER_ADMIN = null;
		}

		logger.info("SERVER_ADMIN = " + (SERVER_ADMIN == null ? "null"
				: SERVER_ADMIN));

		// 一画面の表示件数を取得
		DISP_CNT = System.getProperty("disp_cnt");
		logger.info("DISP_CNT = " + DISP_CNT);

		// The login user is built locally from fixed values (group "1", kind "1", level "5")
		// rather than loaded; the login ID also serves as the user ID that isPrivilege looks up.
		login = new LoginUser();
		login.setGroupID("1");
		login.setKind("1");
		login.setLoginID(strAdministratorLoginID);
		login.setUserID(strAdministratorLoginID);
		login.setGsbLevel("5");
		logger.debug("===== Initialize finish =====");
	}

	/**
	 * 終了処理
	 */
	protected void destroy() throws CommonException {

		logger.debug("===== Destroy finish =====");
	}

	/**
	 * CSVファイルをオープンするメソッド
	 * 
	 * @param strFilePath
	 *            ファイルパス
	 */
	protected BufferedWriter openFileWriter(String strFilePath)
			throws CommonException {
		BufferedWriter bw;
		try {
			// An unknown CSV_ENCODE name raises UnsupportedEncodingException, an IOException, so
			// it is reported as CMD001 just like a path that cannot be opened.
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(strFilePath), this.CSV_ENCODE));
		} catch (IOException ex) {
			logger.error("File open error as write! : " + strFilePath);
			throw new CommonException("CMD001", ex);
		}
		return bw;
	}

	/**
	 * CSVファイルをクローズするメソッド
	 * 
	 * @param bw
	 *            ファイルオブジェクト
	 */
	protected void closeFileWriter(BufferedWriter bw) throws CommonException {
		try {
			// The null check lets callers pass a writer that was never opened.
			if (bw != null) {
				bw.close();
			}
		} catch (IOException ex) {
			logger.error("File close error as write! : " + ex.getMessage());
			throw new CommonException("CMD002", ex);
		}
	}

	/**
	 * 書き込み用バッファにデータを出力する処理 このメソッドは上位でコントロールします。ここでファイルクローズはしません
	 * 
	 * @param bw
	 *            ファイルオブジェクト
	 */
	protected void outputAnyBuffer(BufferedWriter bw, String strLine)
			throws CommonException {
		try {
			bw.write(strLine);
			// Rows always end with a bare LF, whatever the platform line separator.
			bw.write("\n");
		} catch (IOException ex) {
			logger.error("Fail to writting file! : " + ex.getMessage());
			throw new CommonException("CMD003", ex);
		}
	}

	protected void doExecute() throws CommonException {

		lsearch = new LogSearch();

		// A date part that is null or empty is not passed on, so LogSearch keeps its own value for
		// that part; the same rule applies to each of the six date parts.
		if (!(START_DATE_Y == null || START_DATE_Y.equals(""))) {
			lsearch.setStart_date_y(START_DATE_Y);
		}

		if (!(START_DATE_M == null || START_DATE_M.equals(""))) {
			lsearch.setStart_date_m(START_DATE_M);
		}

		if (!(START_DATE_D == null || START_DATE_D.equals(""))) {
			lsearch.setStart_date_d(START_DATE_D);
		}

		if (!(END_DATE_Y == null || END_DATE_Y.equals(""))) {
			lsearch.setEnd_date_y(END_DATE_Y);
		}

		if (!(END_DATE_M == null || END_DATE_M.equals(""))) {
			lsearch.setEnd_date_m(END_DATE_M);
		}

		if (!(END_DATE_D == null || END_DATE_D.equals(""))) {
			lsearch.setEnd_date_d(END_DATE_D);
		}

		// Unlike the dates, these are always passed, including null for empty server or admin
		// values.
		lsearch.setServer1(SERVER1);
		lsearch.setServer2(SERVER2);
		lsearch.setServer3(SERVER3);
		lsearch.setAdmin(SERVER_ADMIN);
		lsearch.setGroupID(GROUP_ID);
		lsearch.setDisp_cnt(DISP_CNT);

		String strQueryLog = lsearch.getSearchQuery("Access_Log");
		logger.debug("strQueryLog--->" + strQueryLog);
		try {
			logList = new Log(strQueryLog);

			// first() positions the cursor on the first row, which the do-while loop in outputLog
			// reads before it ever calls next().
			logList.first();
			logger.debug("logList.size()--->" + logList.size());
		} catch (SQLException ex) {
			logger.error(this.IP_ADDRESS + "," + ex.getMessage() + ","
					+ ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		} catch (OutOfMemoryError om) {
			om.printStackTrace();
			throw new CommonException("SYS024");
		}

	}

	/**
	 * 検索したアクセス履歴をCSVファイルに出力する
	 */
	protected void outputLog() throws CommonException, Exception {

		// The file is created before the row count is checked, so an empty result still leaves a
		// zero-length file with no header.
		BufferedWriter bw = openFileWriter(strListFilePath);
		StringBuffer sbCSVHeader = new StringBuffer();

		sbCSVHeader
				.append("時刻,情報元,LoginID,企業名,端末IPアドレス,アクション,ステータス,その他");
		String strCSVHeader = new String(sbCSVHeader);
		try {
			if (logList.size() > 0)

			{
				outputAnyBuffer(bw, strCSVHeader);
				// Loaded once per export and used to turn each row's GROUP_ID into a company name;
				// the query covers only groups with DELETE_FLAG not '1' and GROUP_ID of 100 or
				// more.
				Group group = new Group(
						"select GROUP_ID,GROUP_NAME,REALM from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by GROUP_ID");
				// A do-while is used because doExecute has already moved to the first row; next()
				// advances the cursor and ends the loop after the last row.
				do {
					CSVFormatter csvf = new CSVFormatter();
					// The eight slots follow the header's column order, from time through other.
					String[] strParam = new String[8];

					strParam[0] = logList.getString("TIME_STAMP"); // 時刻取得
					strParam[1] = logList.getString("INFO_ORIGIN"); // 情報元取得
					strParam[2] = logList.getString("LOGIN_ID"); // LoginID取得
					strParam[3] = group.getGroupName(logList
							.getString("GROUP_ID")); // 企業名取得
					strParam[4] = logList.getString("IP_ADDRESS"); // 端末IP取得
					strParam[5] = logList.getMSG("ACTION"); // アクション取得
					strParam[6] = logList.getMSG("STATUS"); // ステータス取得
					// When the HTML form of OTHER reads "null", the column is left empty;
					// otherwise the raw value is written.
					if (!logList.getStringForHtml("OTHER").equals("null")) {
						strParam[7] = logList.getString("OTHER"); // その他取得
					} else {
						strParam[7] = "";
					}

					// リスト上に各フィールドを配置
					for (int i = 0; i < strParam.length; i++) {
						// A null field becomes an empty item, so every line always has eight
						// columns.
						if (strParam[i] != null) {
							String temp = strParam[i];
							csvf.addItem(temp);
						} else {
							csvf.addItem("");
						}
					}
					outputAnyBuffer(bw, csvf.getLine());
					System.out.print(PROGRESS_MARK);
				} while (logList.next());
			}
		} catch (SQLException ex) {

			logger.error("SQLException occuerd! : " + ex.getMessage());
			throw new CommonException("SYS020", ex);
		}
		// The writer is closed only after the loop succeeds; close also flushes the buffered rows
		// to disk.
		closeFileWriter(bw);
		bw = null;

	}

	@SuppressWarnings("static-access")
	public static void main(java.lang.String[] args) {
		try {
			CmdAccessLogSearchExecute calse = new CmdAccessLogSearchExecute();
			calse.doExecute();
			calse.outputLog();
			calse.destroy();
			System.exit(0);
		} catch (java.lang.ArrayIndexOutOfBoundsException ex) {

			logger.error("Parameter error!");
			ex.printStackTrace();
			System.exit(1);
		} catch (CommonException ex) {
			// MNG300, a failed privilege check, exits with 2 and logs nothing; other error codes
			// are logged and exit with 1.
			if (ex.getErrorCode().equals("MNG300")) {
				System.exit(2);
			} else {
				logger.error(ex.getErrorCode() + " : " + ex.getErrorMessage());
				ex.printStackTrace();
				System.exit(1);
			}
		} catch (Exception ex) {
			logger.error("Unexpected error! : " + ex.getMessage());
			ex.printStackTrace();
			System.exit(1);

		}
	}
}
