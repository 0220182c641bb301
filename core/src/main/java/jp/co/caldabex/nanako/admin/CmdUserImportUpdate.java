/*
 * Runs a command-line batch that applies user updates from a CSV file. main builds the command,
 * whose constructor reads its settings from system properties and then checks the administrator's
 * privilege bits. It then calls doExecute, which passes each non-empty line to the user accessor
 * and writes a per-line report and a totals block. Next it writes the rejected original lines to
 * an error CSV and records an operation log. doExecute fills errUserList and errCodeList, and the
 * error export reads them, so the export must run after doExecute. The process exits 0 on success,
 * 2 when the privilege check fails and 1 for every other failure.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.Template;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Holds the per-run state shared by doExecute and the export step: the result lists, the report
 * buffer, and the settings that init loads.
 */
public class CmdUserImportUpdate extends CommonController implements CmdAdminInterface {

	// Logger
	private static Logger logger = Logger.getLogger(CmdUserImportUpdate.class.getName());

	/**
	 * ReportLog objects, one per processed line, in file order.
	 */
	private List reportLogList = new ArrayList();
	/**
	 * User objects that the accessor returned as imported successfully.
	 */
	private List successUserList = new ArrayList();
	/**
	 * Raw input lines, not User objects, so the error CSV repeats each rejected line as it was
	 * read.
	 */
	private List errUserList = new ArrayList();
	/**
	 * Error codes, read back by index i next to the error line at the same position when
	 * SW_ERROR_CODE is "1".
	 */
	private List errCodeList = new ArrayList();

	/**
	 * Printed to stdout once per processed line as a progress indicator.
	 */
	private static final String PROGRESS_MARK = ".";

	/**
	 * Charset for reading the input CSV and for writing the report and error CSVs.
	 */
	private String CSV_ENCODE = "EUC_JP";

	/**
	 * Only the value "1" makes the CSV writers append an error-code column.
	 */
	private String SW_ERROR_CODE = "0";
	
	private String IP_ADDRESS = "127.0.0.1";

	private String strLoginAdmin_ID = "";

	/**
	 * All four paths come from system properties in init; they are not checked for null before the
	 * files are opened.
	 */
	private String strCSVFilePath;
	private String strReportFilePath;
	private String strUpdateCSVFilePath;
	private String strErrorCSVFilePath;
	/**
	 * Reused for every record: it is cleared, filled with one record's text and then written to
	 * the report file.
	 */
	private StringBuffer sbReport;

	/**
	 * init must run before isPrivilege, because isPrivilege reads mLoginUserEntity, which init
	 * sets.
	 */
	public CmdUserImportUpdate() throws CommonException, Exception {
		super();
		try {
			this.init();
			isPrivilege("CmdUserImportUpdate");
		} catch (CommonException ex) {
			logger.error("Initialize Error! : CommonException occuerd.");
			throw ex;
		} catch (Exception ex) {
			logger.error("Initialize Error! : Exception occuerd.");
			throw ex;
		}
	}

	/**
	 * Intersects the executor's privilege bits with the bits that the named handler class
	 * requires; BitSet.and changes privilegeBitset in place.
	 */
	public void isPrivilege(String strClassName)
			throws CommonException, Exception {
		String strWhere = Utils.makeWhereString(
				super.mLoginUserEntity.getGroupID());
		Privilege privilege = new Privilege(
				super.mLoginUserEntity.getUserID(), strWhere);
		BitSet privilegeBitset = privilege.getBitset();
		HandlerPrivilege handler_privilege = new HandlerPrivilege(
				strClassName);
		BitSet handlerBitset = handler_privilege.getBitset();
		privilegeBitset.and(handlerBitset);

		// An empty BitSet prints as "{}", so no shared bit means no permission; main turns MNG300
		// into exit code 2.
		if (privilegeBitset.toString().equals("{}")) {
			throw new CommonException("MNG300");
		}
	}

	/**
	 * <pre>
	 * 初期化
	 * </pre>
	 */
	private void init() throws CommonException, Exception {

		// Every setting comes from a system property and replaces the field default; a missing
		// property leaves the field null, which replaces the initializer value as well, except
		// csv_encode, which keeps its field default.
		this.strLoginAdmin_ID = System.getProperty("administrator_loginid");
		logger.info("strAdministratorLoginID = " + strLoginAdmin_ID);

		this.IP_ADDRESS = System.getProperty("ip_address");
		logger.info("IP_ADDRESS = " + IP_ADDRESS);

		this.CSV_ENCODE = System.getProperty("csv_encode", CSV_ENCODE);
		logger.info("CSV_ENCODE = " + CSV_ENCODE);

		this.SW_ERROR_CODE = System.getProperty("sw_error_code");
		logger.info("SW_ERROR_CODE = " + SW_ERROR_CODE);

		this.strCSVFilePath = System.getProperty("csv_file");
		this.strReportFilePath = System.getProperty("report_file");
		this.strUpdateCSVFilePath = System.getProperty("update_csv_file");
		this.strErrorCSVFilePath = System.getProperty("error_csv_file");

		logger.info("strCSVFilePath = " + strCSVFilePath);
		logger.info("strReportFilePath = " + strReportFilePath);
		logger.info("strUpdateCSVFilePath = " + strUpdateCSVFilePath);
		logger.info("strErrorCSVFilePath = " + strErrorCSVFilePath);

		// Looks up the executing administrator from the administrator_loginid property; the
		// privilege check, template lookup and operation log all depend on this entity.
		super.mLoginUserEntity =
			LoginUserEntity.get(strLoginAdmin_ID);

		// The separator value is only logged here.
		String strRoamingSeparetor
				= Utilities.getUserProperty("RoamingSeparetor") + " ";
		logger.info("strRoamingSeparetor = " + strRoamingSeparetor);

		// Starts with a fresh report buffer for this run.
		sbReport = new StringBuffer();
		session = null;
		strOperation = "insert";

		logger.debug("===== Initialize finish =====");
	}

	/**
	 * <pre>
	 * レポートメッセージを追加
	 * </pre>
	 *
	 * @param strMsg	メッセージ
	 */
	private void writeReportMsg(String strMsg) {
		sbReport.append(strMsg);
		sbReport.append("\n");
	}

	/**
	 * <pre>
	 * レポートメッセージの共通部分を追加
	 * </pre>
	 *
	 * @param iNum		行番号
	 * @param userID	ユーザID
	 */
	private void writeReportRecordHeader(int iNum, String userID) {
		writeReportMsg("--------------------------------------------------------------------------------");
		writeReportMsg("行番号 | " + iNum + "行目");
		writeReportMsg("UserID | " + userID);
	}

	/**
	 * <pre>
	 * レポートバッファを削除
	 * </pre>
	 */
	private void clearReportBuffer() {
		// StringBuffer.delete clamps an end index past the length, so using capacity empties the
		// whole buffer.
		sbReport.delete(0, sbReport.capacity());
	}

	/**
	 * <pre>
	 * レポートの末尾にトータルメッセージを追加
	 * </pre>
	 *
	 * @param iNum	データ行数
	 */
	private void writeReportTotal(int iNum, List successUserList,
			List errUserList) throws CommonException {
		// Clearing first leaves only the totals block in the buffer, which doExecute then writes
		// after the last record.
		clearReportBuffer();
		writeReportMsg("--------------------------------------------------------------------------------");
		writeReportMsg("--------------------------------------------------------------------------------");
		// iNum counts only non-empty lines that were processed, not physical file lines.
		writeReportMsg("CSV読込データ数  : " + iNum);
		writeReportMsg("インポート成功数 : " + successUserList.size());
		writeReportMsg("インポート失敗数 : " + errUserList.size());
		writeReportMsg("--------------------------------------------------------------------------------");
	}

	/**
	 * <pre>
	 * ユーザインポート更新エラー分エクスポート
	 * </pre>
	 *
	 */
	private void outputUserImportUpdateErrorExport() throws CommonException {
		// エラーユーザリストを書き込む
		outputUserListToCSVbyReadLine(errUserList, strErrorCSVFilePath);
	}

	/**
	 * <pre>
	 * ユーザリストをCSVに書き込む
	 * </pre>
	 *
	 * @param userList		ユーザリスト
	 * @param strCSVFilePath		CSVファイルパス
	 */
	private void outputUserListToCSVbyReadLine(List userList,
			String strCSVFilePath) throws CommonException {
		// Writes each list entry as one line, with no quoting.
		BufferedWriter errWriteBr = null;
		try {
			try {
				// An empty list opens no file, so no error CSV is created when no line failed.
				if (userList.size() != 0) {
					errWriteBr = new BufferedWriter(
							new OutputStreamWriter(
								new FileOutputStream(strCSVFilePath),
								CSV_ENCODE));
					for (int i = 0; i < userList.size(); i++) {
						String strLine = (String) userList.get(i);
						// With the switch on, the code at the same index is appended after a
						// comma; for example, line "u1,Taro" with code "CSV101" becomes
						// "u1,Taro,CSV101".
						if (SW_ERROR_CODE != null
								&& (SW_ERROR_CODE.equals("1"))
								&& errCodeList != null) {
							logger.debug("ERR_CODE = "
									+ (String) errCodeList.get(i));
							strLine = strLine + ","
									+ (String) errCodeList.get(i);
						}

						try {
							errWriteBr.write(strLine);
							errWriteBr.write("\n");
						} catch (IOException ex) {
							logger.error("Fail to writting file! : "
									+ ex.getMessage());
							// A CommonException is not an IOException, so this passes through the
							// outer catch unchanged.
							throw new CommonException("CMD003", ex);
						}
					}
				}
			} catch (IOException ex) {
				// Reached when opening fails, including when CSV_ENCODE names an unsupported
				// charset.
				logger.error("File open error as write! : " + strCSVFilePath);
				throw new CommonException("CMD001", ex);
			}
		} finally {
			try {
				if (errWriteBr != null) {
					// Runs on success and on failure; a close failure raises CMD002, which
					// replaces any exception already propagating.
					errWriteBr.close();
				}
			} catch (IOException ex) {
				logger.error("File close error as write! : "+ ex.getMessage());
				throw new CommonException("CMD002", ex);
			}
		}
	}

	/**
	 * Turns each User into one CSV row with a fixed column order, using CSVFormatter to build the
	 * line.
	 */
	private void outputUserListToCSV(List userList,
			String strCSVFilePath) throws CommonException {
		BufferedWriter errWriteBr = null;
		try {
			try {
				if (userList.size() != 0) {
					errWriteBr = new BufferedWriter(
							new OutputStreamWriter(
								new FileOutputStream(strCSVFilePath),
								CSV_ENCODE));

					User mUser;
					for (int i = 0; i < userList.size(); i++) {
						mUser = (User) userList.get(i);
						
						CSVFormatter csvf = new CSVFormatter();
						// Every null String field becomes an empty cell, which keeps the column
						// count fixed.
						if (mUser.getUserID() != null) {
							csvf.addItem(mUser.getUserID());
						} else {
							csvf.addItem("");
						}
						if (mUser.getName() != null) {
							csvf.addItem(mUser.getName());
						} else {
							csvf.addItem("");
						}
						if (mUser.getRuby() != null) {
							csvf.addItem(mUser.getRuby());
						} else {
							csvf.addItem("");
						}
						if (mUser.getMail() != null) {
							csvf.addItem(mUser.getMail());
						} else {
							csvf.addItem("");
						}
						if (mUser.getBirthday() != null) {
							csvf.addItem(mUser.getBirthday());
						} else {
							csvf.addItem("");
						}
						if (mUser.getBlood() != null) {
							csvf.addItem(mUser.getBlood());
						} else {
							csvf.addItem("");
						}
						if (mUser.getEmployeeNum() != null) {
							csvf.addItem(mUser.getEmployeeNum());
						} else {
							csvf.addItem("");
						}
						if (mUser.getPost() != null) {
							csvf.addItem(mUser.getPost());
						} else {
							csvf.addItem("");
						}
						if (mUser.getBelong() != null) {
							csvf.addItem(mUser.getBelong());
						} else {
							csvf.addItem("");
						}
						if (mUser.getExtNum() != null) {
							csvf.addItem(mUser.getExtNum());
						} else {
							csvf.addItem("");
						}
						if (mUser.getInputDate() != null) {
							csvf.addItem(mUser.getInputDate());
						} else {
							csvf.addItem("");
						}
						// Numeric fields use 0 to mean unset, so 0 is written as an empty cell.
						if (mUser.getGsbLevel() != 0) {
							csvf.addItem(String.valueOf(mUser.getGsbLevel()));
						} else {
							csvf.addItem("");
						}
						if (mUser.getIsbGroup() != 0) {
							csvf.addItem(String.valueOf(mUser.getIsbGroup()));
						} else {
							csvf.addItem("");
						}
						if (mUser.getGroupName() != null) {
							csvf.addItem(mUser.getGroupName());
						} else {
							csvf.addItem("");
						}
						if (mUser.getOther1() != null) {
							csvf.addItem(mUser.getOther1());
						} else {
							csvf.addItem("");
						}
						if (mUser.getOther2() != null) {
							csvf.addItem(mUser.getOther2());
						} else {
							csvf.addItem("");
						}
						if (mUser.getOther3() != null) {
							csvf.addItem(mUser.getOther3());
						} else {
							csvf.addItem("");
						}
						if (mUser.getOther4() != null) {
							csvf.addItem(mUser.getOther4());
						} else {
							csvf.addItem("");
						}
						List aliasList = mUser.getAlias();

						// Only the first alias is exported, so each user needs at least one alias
						// in the list.
						Alias mAlias = (Alias) aliasList.get(0);
						if (mAlias.getLoginID() != null) {
							csvf.addItem(mAlias.getLoginID());
						} else {
							csvf.addItem("");
						}
						if (mAlias.getMethod() != 0) {
							csvf.addItem(String.valueOf(mAlias.getMethod()));
						} else {
							csvf.addItem("");
						}
						// When the switch is on, the error code is added as an extra final column.
						if (SW_ERROR_CODE != null
								&& (SW_ERROR_CODE.equals("1"))
								&& errCodeList != null) {
							logger.debug("ERR_CODE = "
									+ (String) errCodeList.get(i));
							csvf.addItem((String) errCodeList.get(i));
						}

						try {
							errWriteBr.write(csvf.getLine());
							errWriteBr.write("\n");
						} catch (IOException ex) {
							logger.error("Fail to writting file! : "
									+ ex.getMessage());
							throw new CommonException("CMD003", ex);
						}
					}
				}
			} catch (IOException ex) {
				logger.error("File open error as write! : " + strCSVFilePath);
				throw new CommonException("CMD001", ex);
			}
		} finally {
			try {
				if (errWriteBr != null) {
					errWriteBr.close();
				}
			} catch (IOException ex) {
				logger.error("File close error as write! : "+ ex.getMessage());
				throw new CommonException("CMD002", ex);
			}
		}
	}
	
	/**
	 * <pre>
	 * ユーザインポート更新処理
	 * </pre>
	 */
	private void doExecute() throws CommonException, Exception {

		Template mTemplate = null;
		BufferedReader readBr = null;
		BufferedWriter writeBr = null;
		jp.co.caldabex.nanako.admin.accessor.User aUser = null;

		try {
			//////////////////////
			// テンプレート取得
			//////////////////////
			try {
				// Fetches the executor's template; an SQL failure maps to RDB022 and any other
				// failure to TMP901, and either one aborts before any file is opened.
				mTemplate = jp.co.caldabex.nanako.admin.accessor.Template.get(mLoginUserEntity);
			} catch (SQLException ex) {
				logger.error(IP_ADDRESS + ","
						+ ex.getMessage() + "," + ex.getSQLState());
		        ex.printStackTrace();
		        throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				ex.printStackTrace();
		        throw new CommonException("TMP901", ex);
			}

			///////////////////////////
			// ファイル読込・書込開始
			///////////////////////////
			try {
				// The input is decoded with the same charset that is used for the output files.
				readBr = new BufferedReader(
						new InputStreamReader(
								new FileInputStream(strCSVFilePath), CSV_ENCODE));
			} catch (IOException ex) {
				logger.error("File open error as read! : " + strCSVFilePath);
				throw new CommonException("CMD001", ex);
			}

			try {
				// Opening the report file truncates any existing report.
				writeBr = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(strReportFilePath),
								CSV_ENCODE));
			} catch (IOException ex) {
				logger.error("File open error as write! : " + strReportFilePath);
				throw new CommonException("CMD001", ex);
			}

			HashMap returnMap = new HashMap();
			String strLine;
			int iNum = 0; //import行数
			String loginIDWithRealm = mLoginUserEntity.getLoginIDWithRealm();
			int groupID = mLoginUserEntity.getGroupID();
			String ipAddress = IP_ADDRESS;
			// One accessor serves the whole run, tagged with the executor's login, group, IP and
			// "cmd"; the finally block releases it.
			aUser = new 
				jp.co.caldabex.nanako.admin.accessor.User(
						loginIDWithRealm, groupID, ipAddress, "cmd");
			while (null != (strLine = readBr.readLine())) {
				// 空行の場合 -> スキップ
				if (this.isNullOrEmpty(strLine)) {
					continue;
				}
				logger.debug("----strLine------>>>>>" + strLine);
				logger.debug("importUpdateByCSV start");
				// The returned map carries IMPORT_LOG, SUCCESS_USER, ERROR_USER and ERR_CODE
				// entries for this line.
				returnMap = aUser.importUpdateByCSV(mLoginUserEntity, strLine);
				logger.debug("importUpdateByCSV end");
				ReportLog reportLog = (ReportLog) returnMap.get("IMPORT_LOG");
				iNum ++;
				reportLog.setLineNo(iNum);

				User sccessUser = (User) returnMap.get("SUCCESS_USER");
				User errUser = (User) returnMap.get("ERROR_USER");
				// Status "3" keeps the accessor's own code, while status "2" records the fixed
				// code CSV101 whenever any code is present.
				if (reportLog.getStatus().equals("3") && returnMap.get("ERR_CODE") != null) {
					errCodeList.add((String) returnMap.get("ERR_CODE"));
				}
				if (reportLog.getStatus().equals("2") && returnMap.get("ERR_CODE") != null) {
					errCodeList.add("CSV101");
				}
				if (reportLog != null) { //Log格納
					reportLogList.add(reportLog);
				}
				if (sccessUser != null) { //登録成功ユーザ格納
					successUserList.add(sccessUser);
				}

				if (errUser != null) { //登録失敗ユーザ格納
					errUserList.add(strLine);
				}
				// Each record's header and message are written as soon as the line is handled.
				clearReportBuffer();
				writeReportRecordHeader(iNum, reportLog.getUserID());
				sbReport.append(reportLog.getReportMessageCmd());
				try {
					writeBr.write(sbReport.toString());
				} catch (IOException ex) {
					logger.error("Fail to writting report file! : " + ex.getMessage());
					throw new CommonException("CMD003", ex);
				}

				System.out.print(PROGRESS_MARK);
			}

			// Totals are written only after the loop reaches end of file.
			writeReportTotal(iNum, successUserList, errUserList);
			try {
				writeBr.write(sbReport.toString());
			} catch (IOException ex) {
				logger.error("Fail to writting report file! : " + ex.getMessage());
				throw new CommonException("CMD003", ex);
			}
		} catch (OutOfMemoryError om) {
			logger.error("Out of memory error!");
			throw new Exception(om);
		} catch (IOException ex) {
			// Catches read failures from readLine that escape the loop.
			logger.error("File read error!");
			throw new CommonException("CMD004", ex);
		} finally {
			// accessor を解放する
			if (aUser != null) {
				aUser.destroy();
			}

			//JVM内のライセンスユーザ数を更新
			try {
				// Runs on success and on failure alike, so the count is updated even after a
				// partial import; a failure here replaces any exception already propagating.
				super.countMaximunRegister(logger, null);
			} catch (CommonException comex) {
				logger.error("Unexpected Error occuerd!! (countMaximumRegister) : " 
						+ comex.getErrorCode() + " : " + comex.getErrorMessage());
				throw comex;
			}
			
			try {
				// The reader and the writer are closed separately, so a null stream from a failed
				// open is skipped.
				if (readBr != null) {
					readBr.close();
				}
			} catch (IOException ex) {
				logger.error("File close error as read! : " + ex.getMessage());
				throw new CommonException("CMD002", ex);
			}
			try {
				if (writeBr != null) {
					writeBr.close();
				}
			} catch (IOException ex) {
				logger.error("File close error as write! : " + ex.getMessage());
				throw new CommonException("CMD002", ex);
			}
		}
	}

	private void writeOperationLog(String strLogStatus) {

		// The group ID is read outside the try, so only the log call itself is guarded.
		String executorGroupID = Integer.toString(super.mLoginUserEntity.getGroupID());

		try {
			String executorLoginIDWithRealm = super.mLoginUserEntity.getLoginIDWithRealm();
			// Writes an operation-log entry of type 2 for action OA0401 with the given status.
			LogManager.writeOperationLog(2, 
	    			new Timestamp(System.currentTimeMillis()),
	    			"cmd", 
	    			executorLoginIDWithRealm, 
	    			executorGroupID, 
	    			IP_ADDRESS, 
	    			"OA0401", 
	    			strLogStatus, 
	    			"ImportEnd");
		} catch (CommonException ce) {
			// Every failure is printed and swallowed, so logging problems never change the exit
			// code that main chooses.
			ce.printStackTrace();
		} catch (SQLException se) {
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <pre>
	 * メイン処理（ユーザインポート）
	 * </pre>
	 *
	 */
	public static void main(String[] args) {
		CmdUserImportUpdate cui = null;
		try {
			// If the constructor throws, cui stays null and no operation log is written.
			cui = new CmdUserImportUpdate();

			// インポート更新処理実行
			cui.doExecute();

			//更新エラーリストエクスポート
			cui.outputUserImportUpdateErrorExport();

			// 操作ログ登録（処理正常終了）
			cui.writeOperationLog("OS0304");
			System.exit(0);
		} catch (ArrayIndexOutOfBoundsException ex) {
			// 操作ログ登録（処理異常終了）
			if (cui != null) {
				// Status OS0405 marks a failed run in every catch branch.
				cui.writeOperationLog("OS0405");
			}

			logger.error("Parameter error!");
			ex.printStackTrace();
			System.exit(1);
		} catch (CommonException ex) {
			// 操作ログ登録（処理異常終了）
			if (cui != null) {
				cui.writeOperationLog("OS0405");
			}
			// A privilege denial exits with 2 and does not log the error text.
			if (ex.getErrorCode().equals("MNG300")) {
				System.exit(2);
			} else {
				logger.error(ex.getErrorCode() + " : " + ex.getErrorMessage());
				ex.printStackTrace();
				System.exit(1);
			}
		} catch (Exception ex) {
			// 操作ログ登録（処理異常終了）
			if (cui != null) {
				cui.writeOperationLog("OS0405");
			}

			logger.error("Unexpected error! : " + ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
