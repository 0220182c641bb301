/*
 * Removes single sign-on session rows from the sso_info table of the "nanakodb" database through
 * static methods that differ only in which columns they match: sso_ctl_no, user_id, user_id with
 * group_id, user_id with sso_ctl_no, or all three. Each method takes a connection from the
 * ConnectionManager pool, turns off auto-commit, runs its statements and commits. A SQLException
 * is rolled back and rethrown as CommonException "RDB025", and any other exception as "SYS019";
 * the finally block restores auto-commit and hands the connection back. deleteSso finds every
 * sso_ctl number for an ACL, deletes their sso_info rows, and flags the matching sso_ctl rows as
 * deleted within one transaction.
 */
package jp.co.caldabex.nanako.common;

import java.sql.SQLException;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class SsoClear extends CommonController {

	/**
	 * ログアウト<br>
	 * ・指定の ssoCtl_no の sso_info レコードを削除する。<br>
	 * <pre>
	 * 【指定】
	 * (1) ssoCtl_no   finalase 又は finalApp のログインを、ログアウトする場合、
	 *                 対応する ssoCtl_no を、ここに指定する。
	 * </pre>
	 */
	public static void clearSsoInfo(int ssoCtlNo) throws SQLException, CommonException, Exception {
		Logger logger = Logger.getLogger(SsoClear.class.getName());
		logger.debug("SsoClear.clearSsoInfo(int ssoCtl_no):start");

		ConnectionManager connManager = ConnectionManager.getInstance();
		java.sql.Connection connection = null;
		java.sql.PreparedStatement stmtP;
		java.lang.StringBuffer sbPrepareQuery = new java.lang.StringBuffer();

		// A failure to get a connection is rethrown before the main try block, so the rollback and
		// finally steps below never run without a connection.
		try {
			connection = connManager.getConnection("nanakodb");
			// Auto-commit is turned off so the delete takes effect only at the explicit commit
			// below and can be undone by rollback; the finally block turns it back on before the
			// pooled connection is handed back.
			connection.setAutoCommit(false);
			logger.debug("Message □>createConnection(\"nanakodb\")");
		} catch (CommonException comex) {
			logger.debug("Message □>closeConnection(\"nanakodb\")");
			throw comex;
		}

		try {
			// Clearing up to capacity rather than length still empties the buffer, because
			// StringBuffer.delete caps the end index at the current length; on this freshly
			// created buffer it changes nothing.
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			sbPrepareQuery.append("delete from sso_info where");
			sbPrepareQuery.append(" sso_ctl_no=?");
			stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			// sso_ctl_no is matched alone, so every sso_info row with that control number is
			// removed whatever its user.
			stmtP.setInt(1, ssoCtlNo);
			logger.debug("stmtP □> " + stmtP.toString());
			// A key with no matching rows returns 0 here and is still committed without error, so
			// clearing a session that is already cleared succeeds quietly.
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			connection.commit();
		} catch (SQLException ex) {
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("RDB025", ex); //RDB025=SQLエラー
		} catch (Exception e) {
			e.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019", e); //SYS019=予期しないエラー.
		} finally {
			// This runs after a commit and after a rollback and rethrow alike, and returns the
			// connection to the pool under the same name it was taken from.
			connection.setAutoCommit(true);
			connManager.freeConnection("nanakodb", connection);
			connection = null;
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
	}

	/**
	 * ログアウト<br>
	 * ・指定の user_id の sso_info レコードを削除する。<br>
	 * <pre>
	 * 【指定】
	 * (1) user_id   finalase = 'M' のログインを、ログアウトする場合、
	 *               対応する user_id を、ここに指定する。
	 * </pre>
	 */
	public static void clearSsoInfo(String userId) throws SQLException, CommonException, Exception {
		Logger logger = Logger.getLogger(SsoClear.class.getName());
		logger.debug("SsoClear.clearSsoInfo(String userId):start");

		ConnectionManager connManager = ConnectionManager.getInstance();
		java.sql.Connection connection = null;
		java.sql.PreparedStatement stmtP;
		java.lang.StringBuffer sbPrepareQuery = new java.lang.StringBuffer();

		try {
			connection = connManager.getConnection("nanakodb");
			connection.setAutoCommit(false);
			logger.debug("Message □>createConnection(\"nanakodb\")");
		} catch (CommonException comex) {
			logger.debug("Message □>closeConnection(\"nanakodb\")");
			throw comex;
		}

		try {
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			sbPrepareQuery.append("delete from sso_info where");
			sbPrepareQuery.append(" user_id=?");
			stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			// user_id is the only condition, so every row for that user is removed regardless of
			// its group or control number.
			stmtP.setString(1, userId);
			logger.debug("stmtP □> " + stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			connection.commit();
		} catch (SQLException ex) {
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("RDB025", ex); //RDB025=SQLエラー
		} catch (Exception e) {
			e.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019", e); //SYS019=予期しないエラー.
		} finally {
			connection.setAutoCommit(true);
			connManager.freeConnection("nanakodb", connection);
			connection = null;
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
	}

	/**
	 * ログアウト<br>
	 * ・指定の user_id, group_id の sso_info レコードを削除する。<br>
	 * <pre>
	 * 【指定】
	 * (1) user_id   finalase = 'M' のログインを、ログアウトする場合、
	 *               対応する user_id を、ここに指定する。
	 * (2) group_id
	 * </pre>
	 */
	public static void clearSsoInfo(String userId, String groupId) throws SQLException, CommonException, Exception {
		Logger logger = Logger.getLogger(SsoClear.class.getName());
		logger.debug("SsoClear.clearSsoInfo(String userId):start");

		ConnectionManager connManager = ConnectionManager.getInstance();
		java.sql.Connection connection = null;
		java.sql.PreparedStatement stmtP;
		java.lang.StringBuffer sbPrepareQuery = new java.lang.StringBuffer();

		try {
			connection = connManager.getConnection("nanakodb");
			connection.setAutoCommit(false);
			logger.debug("Message □>createConnection(\"nanakodb\")");
		} catch (CommonException comex) {
			logger.debug("Message □>closeConnection(\"nanakodb\")");
			throw comex;
		}

		try {
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			sbPrepareQuery.append("delete from sso_info where");
			sbPrepareQuery.append(" user_id=?");
			sbPrepareQuery.append(" and group_id=?");
			stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			stmtP.setString(1, userId);
			// groupId arrives as a string but is bound as an integer, so "12" is bound as 12. A
			// non-numeric value such as "abc" raises NumberFormatException, which the generic
			// catch rolls back and rethrows as CommonException "SYS019".
			stmtP.setInt(2, Integer.parseInt(groupId));
			logger.debug("stmtP □> " + stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			connection.commit();
		} catch (SQLException ex) {
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("RDB025", ex); //RDB025=SQLエラー
		} catch (Exception e) {
			e.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019", e); //SYS019=予期しないエラー.
		} finally {
			connection.setAutoCommit(true);
			connManager.freeConnection("nanakodb", connection);
			connection = null;
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
	}

	/**
	 * ログアウト<br>
	 * ・指定の user_id, ssoCtl_no の sso_info レコードを削除する。<br>
	 * <pre>
	 * 【指定】
	 * (1) user_id     finalase = 'M' のログインを、ログアウトする場合、
	 *                 対応する user_id を、ここに指定する。
	 * (2) ssoCtl_no   finalase 又は finalApp のログインを、ログアウトする場合、
	 *                 対応する ssoCtl_no を、ここに指定する。
	 * </pre>
	 */
	public static void clearSsoInfo(String userId, int ssoCtlNo) throws SQLException, CommonException, Exception {
		Logger logger = Logger.getLogger(SsoClear.class.getName());
		logger.debug("SsoClear.clearSsoInfo(String userId):start");

		ConnectionManager connManager = ConnectionManager.getInstance();
		java.sql.Connection connection = null;
		java.sql.PreparedStatement stmtP;
		java.lang.StringBuffer sbPrepareQuery = new java.lang.StringBuffer();

		try {
			connection = connManager.getConnection("nanakodb");
			connection.setAutoCommit(false);
			logger.debug("Message □>createConnection(\"nanakodb\")");
		} catch (CommonException comex) {
			logger.debug("Message □>closeConnection(\"nanakodb\")");
			throw comex;
		}

		try {
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			sbPrepareQuery.append("delete from sso_info");
			sbPrepareQuery.append(" where user_id=?");
			sbPrepareQuery.append(" and sso_ctl_no=?");
			stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			stmtP.setString(1, userId);
			// Both conditions must hold, so only rows of that user with that control number are
			// removed, and the user's other sso_info rows stay in place.
			stmtP.setInt(2, ssoCtlNo);
			logger.debug("stmtP □> " + stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			connection.commit();
		} catch (SQLException ex) {
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("RDB025", ex); //RDB025=SQLエラー
		} catch (Exception e) {
			e.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019", e); //SYS019=予期しないエラー.
		} finally {
			connection.setAutoCommit(true);
			connManager.freeConnection("nanakodb", connection);
			connection = null;
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
	}

	/**
	 * ログアウト<br>
	 * ・指定の user_id, group_id, ssoCtl_no の sso_info レコードを削除する。<br>
	 * <pre>
	 * 【指定】
	 * (1) user_id     finalase = 'M' のログインを、ログアウトする場合、
	 *                 対応する user_id を、ここに指定する。
	 * (2) group_id    
	 * (3) ssoCtl_no   finalase 又は finalApp のログインを、ログアウトする場合、
	 *                 対応する ssoCtl_no を、ここに指定する。
	 * </pre>
	 */
	public static void clearSsoInfo(String userId, String groupId, int ssoCtlNo) throws SQLException, CommonException, Exception {
		Logger logger = Logger.getLogger(SsoClear.class.getName());
		logger.debug("SsoClear.clearSsoInfo(String userId):start");

		ConnectionManager connManager = ConnectionManager.getInstance();
		java.sql.Connection connection = null;
		java.sql.PreparedStatement stmtP;
		java.lang.StringBuffer sbPrepareQuery = new java.lang.StringBuffer();

		try {
			connection = connManager.getConnection("nanakodb");
			connection.setAutoCommit(false);
			logger.debug("Message □>createConnection(\"nanakodb\")");
		} catch (CommonException comex) {
			logger.debug("Message □>closeConnection(\"nanakodb\")");
			throw comex;
		}

		try {
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			sbPrepareQuery.append("delete from sso_info");
			sbPrepareQuery.append(" where user_id=?");
			// Parameter indexes follow the order of the placeholders in the text (user_id, then
			// sso_ctl_no, then group_id), so the setters below use 1, 2 and 3 in that order;
			// reordering the appended conditions would require renumbering them.
			sbPrepareQuery.append(" and sso_ctl_no=?");
			sbPrepareQuery.append(" and group_id=?");
			stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			stmtP.setString(1, userId);
			stmtP.setInt(2, ssoCtlNo);
			// As in the two-argument group version, a non-numeric groupId ends in rollback and
			// CommonException "SYS019".
			stmtP.setInt(3, Integer.parseInt(groupId));
			logger.debug("stmtP □> " + stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			connection.commit();
		} catch (SQLException ex) {
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("RDB025", ex); //RDB025=SQLエラー
		} catch (Exception e) {
			e.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019", e); //SYS019=予期しないエラー.
		} finally {
			connection.setAutoCommit(true);
			connManager.freeConnection("nanakodb", connection);
			connection = null;
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
	}

	
	/**
	 * ACL_NO が指定された場合、該当するSSOtrustlevel で、ログイン済
	 * の sso_info レコードを削除し、sso_ctl レコードを削除済にする。
	 * <pre>
	 * パラメータ      説明
	 * ACL_NO          該当する情報　外部キーです。
	 * UPDATE_ID       運用管理者用 ログイン「ID」です。
	 * </pre>
	 */
	public static void deleteSso(short aclNo, String loginId) throws SQLException, CommonException, Exception {
		
		Logger logger = Logger.getLogger(SsoClear.class.getName());
		logger.debug("SsoClear.clearSsoInfo(String userId):start");

		ConnectionManager connManager = ConnectionManager.getInstance();
		java.sql.Connection connection = null;
		java.sql.PreparedStatement stmtP;
		java.lang.StringBuffer sbPrepareQuery = new java.lang.StringBuffer();

		try {
			connection = connManager.getConnection("nanakodb");
			connection.setAutoCommit(false);
			logger.debug("Message □>createConnection(\"nanakodb\")");
		} catch (CommonException comex) {
			logger.debug("Message □>closeConnection(\"nanakodb\")");
			throw comex;
		}

		// aclNo is a short, so concatenating it into the SQL text yields only an optional minus
		// sign and digits; for example 5 gives "where acl_no=5".
		try {
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			sbPrepareQuery.append("select SSO_CTL_NO from sso_ctl");
			sbPrepareQuery.append(" where acl_no=" + aclNo);
			logger.debug("sbPrepareQuery □> " + sbPrepareQuery.toString());
			// The lookup is handed to SsoControl as SQL text, and its rows are walked below with
			// beforeFirst and next, reading the SSO_CTL_NO column of each.
			SsoControl ssoCtl = new SsoControl(sbPrepareQuery.toString());
			logger.debug("SsoControl.size() ---- " + ssoCtl.size());
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			sbPrepareQuery.append("delete from sso_info where");
			sbPrepareQuery.append(" sso_ctl_no=?");
			// One prepared delete is reused for every control number, with parameter 1 rebound on
			// each pass. For an ACL whose sso_ctl rows are 10 and 11, two deletes run, one per
			// number, and none runs when the lookup returns no rows.
			stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			ssoCtl.beforeFirst();
			while (ssoCtl.next()) {
				stmtP.setInt(1, ssoCtl.getInt("SSO_CTL_NO"));
				logger.debug("stmtP □> " + stmtP.toString());
				int NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----" + NumOfUpdated);
			}
			stmtP.close();
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			// The sso_ctl rows are marked deleted by setting DELETE_FLAG to '1' rather than being
			// removed, and the timestamp and loginId record when and by whom.
			sbPrepareQuery.append("update sso_ctl set");
			sbPrepareQuery.append(" UPDATE_DATE=?");
			sbPrepareQuery.append(",UPDATE_ID=?");
			sbPrepareQuery.append(",DELETE_FLAG='1'");
			sbPrepareQuery.append(" where (ACL_NO=?)");
			// Rows already flagged '1' are skipped, so repeating deleteSso for the same ACL leaves
			// their earlier UPDATE_DATE and UPDATE_ID unchanged.
			sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
			stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			stmtP.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
			stmtP.setString(2, loginId);
			stmtP.setShort(3, aclNo);
			logger.debug("stmtP------" + stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			// Committing only here keeps the sso_info deletes and the sso_ctl update together, so
			// a failure in either step rolls back the deletes already issued on this connection.
			connection.commit();
		} catch (SQLException ex) {
			ex.printStackTrace();
			// After the rollback the SQLException is printed and wrapped with code RDB025, so
			// callers receive a CommonException rather than the raw SQLException.
			connection.rollback();
			throw new CommonException("RDB025", ex); //RDB025=SQLエラー
		} catch (Exception e) {
			e.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019", e); //SYS019=予期しないエラー.
		} finally {
			connection.setAutoCommit(true);
			connManager.freeConnection("nanakodb", connection);
			connection = null;
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
	}

}
