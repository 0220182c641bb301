/*
 * Applies each staged directory-linkage row held in the session to two databases. The kind of work
 * is chosen by the row's REG_OPTION, and any row whose ERR_FLAG is not "0" is skipped.
 * processRequest opens both connections through createConnection with auto-commit off, so each
 * row's statements are committed or rolled back together on each connection. prepare swaps the one
 * shared PreparedStatement between steps. Applied rows are counted and deleted from the session
 * Directory, failed rows get an error code in column 18, and the outcome is forwarded to the
 * directory entry page as OK or NG.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.admin.bean.Directory;
import jp.co.caldabex.nanako.admin.bean.DirectorySearch;
import jp.co.caldabex.nanako.admin.bean.LockInfo;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.PasswordInfo;
import jp.co.caldabex.nanako.admin.bean.Template;
import jp.co.caldabex.nanako.admin.bean.UserAlias;
import jp.co.caldabex.nanako.admin.bean.UserInfo;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ディレクトリ連携データを統合データベースに反映する。
 */

public class DirectoryDecision extends CommonController {

	static Logger logger = Logger.getLogger(DirectoryDecision.class.getName());
	/**
	 * connection1 comes from the "nanakodb" pool and takes the user master, info, alias and lock
	 * inserts; connection2 comes from "dirdb" and takes the spool and exclusion list statements.
	 * Both are set by createConnection before any row is processed.
	 */
	protected Connection connection1;			// 統合データ格納のコネクション
	protected Connection connection2;			// ディレクトリ連携データ格納のコネクション

/**
 *	コンストラクタ
 */
	public DirectoryDecision() throws Exception {
	}

//*****************************************************************************************************
/**
 *	処理開始
 *	session上のディレクトリ連携データを1件ずつREG_OPTIONに従って反映する。
 */
	public void processRequest(Hashtable params, HttpServletRequest req,
				HttpServletResponse res, ServletConfig config)
				throws ServletException,IOException, SQLException, CommonException, Exception {
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + " :Start!");

		ResultSet rs1					= null;						// DB接続用
		// Requires an existing session holding "DIRECTORY" and "LOGIN"; getSession(false) does not
		// create one.
		HttpSession session				= req.getSession(false);	// セッションのインスタンス
		Directory dir					= (Directory)session.getAttribute("DIRECTORY");
		// Moves the cursor before the first row so that the while(dir.next()) loop visits every
		// staged row from the start.
		dir.beforeFirst();											// 先頭から処理する
		LoginUser login					= (LoginUser)session.getAttribute("LOGIN");		// ログインユーザ情報
		DirectorySearch dsearch			= new DirectorySearch();
		String strQuery					= "";						// SQL処理
		// NumOfUpdated holds the match count and then the row count of each integrated-database
		// statement; NumOfUpdated2 holds row counts on the directory database.
		int NumOfUpdated 				= 0;						// 更新件数
		int NumOfUpdated2 				= 0;						// 更新件数
		// Raised once per row that is fully applied; it is compared with dir.size() after the loop
		// to choose OK or NG.
		int successCnt					= 0;						// 成功件数
		Directory check					= null;

		// A single statement variable is reused for every step; prepare closes the previous
		// statement before creating the next one.
		PreparedStatement stmtP = null;						// PreparedStatement
		try{
			// 他のBeanのインスタンスの生成
			Template template			= new Template(login.getUserID(), Utils.makeWhereString(login.getGroupID()));	// ディレクトリ連携項目設定
			// A null or empty group ID becomes group 0 instead of being parsed.
			UserAlias alias				= new UserAlias(login.getLoginID(), isNullOrEmpty(login.getGroupID()) ? 0 : Integer.parseInt(login.getGroupID()));	// ユーザエイリアス
			UserInfo userinfo			= new UserInfo(login.getUserID(), Utils.makeWhereString(login.getGroupID()));	// ユーザー情報
			LockInfo lockinfo			= new LockInfo(login.getUserID());				// ロック情報
			PasswordInfo setup_info		= new PasswordInfo();							// パスワード有効期限
			// Positions alias and setup_info on their first row; the password lifetime is later
			// read from setup_info's first row.
			alias.first();
			setup_info.first();

		// ************** 実行処理開始 Connectionのopen **************************************************
			createConnection("con");
			logger.debug("Message--->>>" + "createConnection(\"nanakodb\")&(\"dirdb\")");
		// ************** 実行処理開始 **********************************************************************

			// 実行処理部分(反映の種類毎に処理が振り分け)

			while(dir.next()) {
				// 件数の再初期化

				NumOfUpdated			= 0;
				NumOfUpdated2			= 0;
				strQuery				= "";

				// セット
				dsearch.setConfig_name(dir.getStringForInput("CONFIG_NAME"));
				dsearch.setDn(dir.getStringForInput("DN"));
				dsearch.setUser_id(dir.getStringForInput("USER_ID"));
				dsearch.setName(dir.getStringForInput("NAME"));
				dsearch.setMail(dir.getStringForInput("MAIL"));
				dsearch.setPost(dir.getStringForInput("POST"));
				dsearch.setBelong(dir.getStringForInput("BELONG"));
				dsearch.setPost_code(dir.getStringForInput("POST_CD"));
				dsearch.setBirth_day(dir.getStringForInput("BIRTHDAY"));
				dsearch.setBlood(dir.getStringForInput("BLOOD"));
				dsearch.setLogin_id(dir.getStringForInput("LOGIN_ID"));
				dsearch.setReg_user_id(dir.getStringForInput("REG_USER_ID"));
				dsearch.setReg_login_id(dir.getStringForInput("REG_LOGIN_ID"));
				dsearch.setReg_option(dir.getStringForInput("REG_OPTION"));
				dsearch.setList_name(dir.getStringForInput("LIST_NAME"));
				dsearch.setLimit_date(dir.getStringForInput("LIMIT_DATE"));
				dsearch.setMethod(dir.getStringForInput("METHOD"));

				// -----ここから「REG_OPTION」が"1"の場合の処理 -----
				if(dsearch.getReg_option().equals("1") && dir.getString("ERR_FLAG").equals("0")){
					try{
						// マッチングユーザ存在の確認
						strQuery = dsearch.getSearchQuery("AttesUp");
						stmtP=prepare(connection1, strQuery, stmtP);
						rs1 = stmtP.executeQuery();
						// DBから件数FIND＆セット
						while(rs1.next()) {
							NumOfUpdated = rs1.getInt("COUNT");
							System.out.println("NumOfUpdated ----> " + NumOfUpdated);
						}
						rs1.close();
						// A nonzero count means a matching user already exists; the row then gets
						// ERR_FLAG "1" and nothing is written.
						if(NumOfUpdated==0){
							// マッチングユーザが存在しない場合のみ処理を実行する
							logger.debug("Message--->>>" + "Option=1 : Insert Start!!!");
							// 他のBeanのメソッドを使用 ここから　セット
							strQuery = dsearch.getExecuteQuery("Attestation1",template);
							stmtP=prepare(connection1, strQuery, stmtP);
							// USERMASTER用に値のセット
							stmtP.setInt(1,Integer.parseInt(login.getKind()));		// USER_CL
							stmtP.setTimestamp(2,new Timestamp(System.currentTimeMillis()));	// UPDATE_DATE
							stmtP.setTimestamp(3,new Timestamp(System.currentTimeMillis()));	// REGISTRATION_DATA
							stmtP.setString(4,login.getUserID());					// REGISTRANT
							logger.debug("setQuery--->>> "+stmtP.toString());
							NumOfUpdated = stmtP.executeUpdate();
							if (NumOfUpdated>0){
								// USER_INFO用のSETクエリ
								strQuery = dsearch.getExecuteQuery("Attestation2",userinfo);
								stmtP=prepare(connection1, strQuery, stmtP);
								logger.debug("setQuery--->>> "+stmtP.toString());
								NumOfUpdated = stmtP.executeUpdate();
								if(NumOfUpdated>0){
									// USER_ALIAS用のSETクエリ
									strQuery = dsearch.getExecuteQuery("Attestation3",setup_info);
									// PW有効期限の算出
									int iFixpw_valid	= setup_info.getInt("FIXPW_VALID");
									Calendar cal = Calendar.getInstance();
									// Adds FIXPW_VALID days to today's date and keeps the current
									// time of day. Calendar is lenient, so it rolls over months:
									// day 30 of a 31-day month plus 5 gives day 4 of the next
									// month, and 0 gives now.
									cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE)+iFixpw_valid);
									long validTerm = cal.getTime().getTime();
									stmtP = prepare(connection1, strQuery, stmtP);
									// Parameter 1 is bound to the epoch, a Timestamp of 0 ms.
									stmtP.setTimestamp(1,new Timestamp(0));
									stmtP.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
									stmtP.setTimestamp(3,new Timestamp(validTerm));	// PW有効期限
									stmtP.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
									stmtP.setTimestamp(5,new Timestamp(System.currentTimeMillis()));
									stmtP.setString(6,login.getUserID());
									logger.debug("setQuery--->>> " + stmtP.toString());
									NumOfUpdated = stmtP.executeUpdate();
									if(NumOfUpdated>0){
										// LOCK_INFO用のSETクエリ
										strQuery = dsearch.getExecuteQuery("Attestation4",lockinfo);
										stmtP = prepare(connection1, strQuery, stmtP);
										// Reads the lock settings from LockInfo's first row; each
										// null or empty field is bound as SQL NULL of the matching
										// type instead of being parsed.
										lockinfo.first();
										// ロック情報のSET
										if (isNullOrEmpty(lockinfo.getString("TIME_LOCK_START"))){			// TIME_LOCK_START
											stmtP.setNull(1, java.sql.Types.TIME);
										} else {
											stmtP.setTime(1,lockinfo.getTime("TIME_LOCK_START"));
										}
										if (isNullOrEmpty(lockinfo.getString("TIME_LOCK_END"))){			// TIME_LOCK_END
											stmtP.setNull(2, java.sql.Types.TIME);
										} else {
											stmtP.setTime(2,lockinfo.getTime("TIME_LOCK_END"));
										}
										if (isNullOrEmpty(lockinfo.getString("DATE_LOCK_START"))){			// DATE_LOCK_START
											stmtP.setNull(3, java.sql.Types.DATE);
										} else {
											stmtP.setDate(3,lockinfo.getDate("DATE_LOCK_START"));
										}
										if (isNullOrEmpty(lockinfo.getString("DATE_LOCK_END"))){			// DATE_LOCK_END
											stmtP.setNull(4, java.sql.Types.DATE);
										} else {
											stmtP.setDate(4,lockinfo.getDate("DATE_LOCK_END"));
										}
										if (isNullOrEmpty(lockinfo.getString("ATTACK_NUM"))){				// ATTACK_NUM
											stmtP.setNull(5, java.sql.Types.INTEGER);
										} else {
											// A non-numeric count here throws
											// NumberFormatException, which passes the inner
											// SQLException handler and ends the whole run through
											// the outer catch.
											stmtP.setInt(5,Integer.parseInt(lockinfo.getString("ATTACK_NUM")));
										}
										if (isNullOrEmpty(lockinfo.getString("ACCESS_NUM"))){				// ACCESS_NUM
											stmtP.setNull(6, java.sql.Types.INTEGER);
										} else {
											stmtP.setInt(6,Integer.parseInt(lockinfo.getString("ACCESS_NUM")));
										}
										if (isNullOrEmpty(lockinfo.getString("CONFIRMATION_TIMES"))){				// CONFIRMATION_TIMES
											stmtP.setNull(7, java.sql.Types.INTEGER);
										} else {
											stmtP.setInt(7,Integer.parseInt(lockinfo.getString("CONFIRMATION_TIMES")));
										}
										stmtP.setTimestamp(8,new Timestamp(System.currentTimeMillis()));	// UPDATE_DATE
										stmtP.setTimestamp(9,new Timestamp(System.currentTimeMillis()));	// REGISTRATION_DATE
										stmtP.setString(10,login.getUserID());					// REGISTRANT
										logger.debug("setQuery--->>> " + stmtP.toString());
										NumOfUpdated = stmtP.executeUpdate();
										// Work moves to connection2 only after all four
										// integrated-database inserts succeed: it records the row
										// in REGISTERED_SPOOL and then deletes it from
										// CANDIDATE_SPOOL.
										if(NumOfUpdated > 0){
											// REGISTERED_SPOOL書き込みクエリ
											strQuery = dsearch.getExecuteQuery("reg_spool1");
											stmtP = prepare(connection2, strQuery, stmtP);
											NumOfUpdated2 = stmtP.executeUpdate();
											if(NumOfUpdated2>0){
												// CANDIDATE_SPOOLのデータ削除クエリ
												strQuery = dsearch.getExecuteQuery("del2");
												stmtP = prepare(connection2, strQuery, stmtP);
												NumOfUpdated2 = stmtP.executeUpdate();
												if(NumOfUpdated2>0){
													// 完全チェック終了
													stmtP.close();
													// connection1 is committed before connection2, and
													// only when both directory-side statements changed
													// rows; the row is then removed from the session
													// Directory.
													connection1.commit();
													connection2.commit();
													successCnt++;
													dir.deleteRow();
													logger.debug("Message--->>>" + " !!!COMPLATE!!!");
												} else {// CANDIDATE_SPOOLのデータ削除失敗
													connection1.rollback();
													connection2.rollback();
													dir.updateString(18,"9");			// ERR_FLAG
													logger.debug("Message--->>>" + "CANDIDATE_SPOOL delete ERROR !!");
												}
											} else {// REGISTERED_SPOOL書き込み失敗
												connection1.rollback();
												connection2.rollback();
												dir.updateString(18,"8");			// ERR_FLAG
												logger.debug("Message--->>>" + "REGISTERED_SPOOL writing ERROR !!");
											}
										} else { // LOCK_INFOの書き込み失敗
											// Nothing has been written through connection2 yet at
											// this point, so only connection1 is rolled back.
											connection1.rollback();
											dir.updateString(18,"5");			// ERR_FLAG
											logger.debug("Message--->>>" + "LOCK_INFO writing ERROR !!");
										}
									} else { // USER_ALIASの書き込み失敗
										connection1.rollback();
										dir.updateString(18,"4");			// ERR_FLAG
										logger.debug("Message--->>>" + "USER_ALIAS writing ERROR !!");
									}
								} else { // USER_INFOの書き込み失敗
									connection1.rollback();
									dir.updateString(18,"3");			// ERR_FLAG
									logger.debug("Message--->>>" + "USER_INFO writing ERROR !!");
								}
							} else { // USERMASTERの書き込み失敗
								connection1.rollback();
								dir.updateString(18,"2");			// ERR_FLAG
								logger.debug("Message--->>>" + "USERMASTER writing ERROR !!");
							}
						} else { // マッチング処理の不適合発生
							logger.debug("Message--->>>" + "check matching!!");
								dir.updateString(18,"1");			// ERR_FLAG
						}
					} catch(SQLException ex){
						// A SQL error in any option-1 step undoes both connections and moves on to
						// the next row; ERR_FLAG is not changed and the row does not count as a
						// success.
						connection1.rollback();
						connection2.rollback();
						logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
						ex.printStackTrace();
					}
				} // -----ここまで「REG_OPTION」が"1"の場合の処理 -----
				// -----ここから「REG_OPTION」が"2"の場合の処理 -----
				else if(dsearch.getReg_option().equals("2") && dir.getString("ERR_FLAG").equals("0")){
					// Option 2 adds the row to the exclusion list through connection2 only, and
					// only when the match count is 0. Failures set ERR_FLAG 1 (match found), 2
					// (insert failed) or 9 (spool delete failed).
					try{
						// マッチングユーザ存在の確認
						strQuery = dsearch.getSearchQuery("Exclusion");
						stmtP = prepare(connection2, strQuery, stmtP);
						// 既存のユーザエクスクルージョンリストで存在の確認
						rs1 = stmtP.executeQuery();
						// DBから件数FIND＆セット
						while(rs1.next()) {
							NumOfUpdated = rs1.getInt("COUNT");
							System.out.println("NumOfUpdated ----> " + NumOfUpdated);
						}
						rs1.close();
						if(NumOfUpdated==0){
							logger.debug("Message--->>>" + "Option=2 : Insert Start!!!");
							// A non-empty LIMIT_DATE selects the Exclusion1 query; otherwise
							// Exclusion0 is used.
							if( dir.getString("LIMIT_DATE")!=null && !dir.getString("LIMIT_DATE").equals("")){
								strQuery = dsearch.getExecuteQuery("Exclusion1");
							} else {
								strQuery = dsearch.getExecuteQuery("Exclusion0");
							}
							stmtP = prepare(connection2, strQuery, stmtP);
							NumOfUpdated = stmtP.executeUpdate();
							if(NumOfUpdated > 0){
								// CANDIDATE_SPOOLのデータ削除クエリ
								strQuery = dsearch.getExecuteQuery("del2");
								stmtP = prepare(connection2, strQuery, stmtP);
								NumOfUpdated2 = stmtP.executeUpdate();
								// CANDIDATE_SPOOLのデータ削除が終了した場合のみ処置終了とする
								if(NumOfUpdated2 > 0){
									// 完全チェック終了
									stmtP.close();
									connection2.commit();
									successCnt++;
									dir.deleteRow();
									logger.debug("Message--->>>" + " !!!COMPLATE!!!");
								} else {
									connection2.rollback();
									dir.updateString(18,"9");			// ERR_FLAG
									logger.debug("Message--->>>" + "CANDIDATE_SPOOL delete ERROR !!");
								}
							} else {
								connection2.rollback();
								logger.debug("Message--->>>" + "EXCEPTION_LIST writing ERROR !!");
								// データ書き込み失敗の場合
								dir.updateString(18,"2");			// ERR_FLAG
							}
						} else { // マッチング処理の不適合発生
							logger.debug("Message--->>>" + "check matching!!");
								dir.updateString(18,"1");			// ERR_FLAG
						}
					} catch(SQLException ex){
						// Only connection2 is rolled back, since option 2 never writes through
						// connection1.
						connection2.rollback();
						logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
						ex.printStackTrace();
					}
				} // -----ここまで「REG_OPTION」が"2"の場合の処理-----
				// -----ここから「REG_OPTION」が"9"の場合の処理 -----
				else if(dsearch.getReg_option().equals("9") && dir.getString("ERR_FLAG").equals("0")){
					// CANDIDATE_SPOOLのデータ削除クエリのみ実行
					strQuery = dsearch.getExecuteQuery("del2");
					// Option 9 only deletes the candidate spool row. It has no inner try, so a SQL
					// error here reaches the outer catch, rolls back both connections and ends the
					// run with RDB024.
					stmtP = prepare(connection2, strQuery, stmtP);
					NumOfUpdated2 = stmtP.executeUpdate();
					// CANDIDATE_SPOOLのデータ削除が終了した場合のみ処置終了とする
					if(NumOfUpdated2>0){
						// 完全チェック終了
						stmtP.close();
						connection2.commit();
						successCnt++;
						dir.deleteRow();
						logger.debug("Message--->>>" + " !!!COMPLATE!!!");
					} else {
						connection2.rollback();
						dir.updateString(18,"9");			// ERR_FLAG
						logger.debug("Message--->>>" + "CANDIDATE_SPOOL delete ERROR !!");
					}
				} // -----ここまで「REG_OPTION」が"9"の場合の処理 -----
				// -----ここから「REG_OPTION」が"0"の場合の処理 -----
				else if(dsearch.getReg_option().equals("0") && dir.getString("ERR_FLAG").equals("0")){
					// 完全チェック終了
					// 成功件数の繰り上げ
					successCnt++;
					// Option 0 needs no database work: the row is counted as a success and removed
					// at once.
					dir.deleteRow();
					logger.debug("Message--->>>" + " !!!COMPLATE!!!");
				}
			}
		} catch(SQLException ex){
			// Errors outside the per-row handlers roll back both connections and are rethrown as
			// CommonException: RDB024 for SQL errors, SYS019 for other exceptions, and
			// CommonException unchanged. The forward below is then skipped.
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			rollbackConnections();
			throw(new CommonException("RDB024"));
		} catch(CommonException ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			rollbackConnections();
			throw(ex);
		} catch(Exception ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			rollbackConnections();
			throw(new CommonException("SYS019"));
		} finally {
		// ****************************************************************コネクションのClose時は全開放/Closeとする *************************
			try {
				// Under JDBC, closing an already closed statement has no effect, so this is
				// harmless after a success branch has closed stmtP.
				if(stmtP != null) stmtP.close();
			} catch(SQLException e) {
				logger.error(e.getMessage());
			}
			// Returns both connections to their pools whether or not processing failed.
			closeConnection("con");
			logger.debug("Message--->>>" + "closeConnection(\"dirdb\")&(\"nanakodb\")");
		// ****************************************************************************************
		}

		// 完全処理終了時の処理
		String sarf = "";
		// STATUS is "OK" only when successCnt equals dir.size(), evaluated after the loop has
		// deleted the applied rows; otherwise it is "NG".
		if(successCnt==dir.size()){
			sarf = "OK";
		} else {
			sarf = "NG";
		}
		session.setAttribute("LOGIN",login);
		req.setAttribute("OPERATION","ALL");
		req.setAttribute("STATUS",sarf);
		ServletContext sc = config.getServletContext();
		// Forwards to the page named by the JSP.DirectoryEntry key, with OPERATION set to "ALL".
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.DirectoryEntry")).forward(req, res);
		logger.info( req.getRemoteAddr() + "," + login.getOrgLoginID());

	}

	/**
	 *	connection群を一括処理
	 */
	public void createConnection(String Dummy) throws SQLException, CommonException {
		// The argument is not read; the pool names are fixed. Auto-commit is turned off on both
		// connections, so each row's steps take effect only on an explicit commit.
		ConnectionManager connManager = ConnectionManager.getInstance();
		connection1 = connManager.getConnection("nanakodb");
		connection1.setAutoCommit(false);
		connection2 = connManager.getConnection("dirdb");
		connection2.setAutoCommit(false);
	}

	/**
	 *	connection群終端処理
	 */
	public void closeConnection(String Dummy) throws SQLException, CommonException {
		ConnectionManager connManager = ConnectionManager.getInstance();
		// Releases each connection under the pool name it was taken from.
		connManager.freeConnection("nanakodb", connection1);
		connManager.freeConnection("dirdb", connection2);
	}

	/**
	 *	直前のステートメントを閉じて新しいステートメントを準備する
	 */
	private PreparedStatement prepare(Connection con, String sql, PreparedStatement prev) throws SQLException {
		// Closing the previous statement first keeps at most one open. Callers must assign the
		// result back, as processRequest does with stmtP.
		if(prev != null) prev.close();
		return con.prepareStatement(sql);
	}

	/**
	 *	connection群ロールバック
	 */
	private void rollbackConnections() {
		try {
			// Each rollback has its own try, so a failure on connection1 still lets connection2
			// roll back. Errors are only logged, so the caller's original exception is the one
			// rethrown.
			if(connection1 != null) connection1.rollback();
		} catch(SQLException e) {
			logger.error(e.getMessage());
		}
		try {
			if(connection2 != null) connection2.rollback();
		} catch(SQLException e) {
			logger.error(e.getMessage());
		}
	}
}
