package jp.co.caldabex.nanako.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;

/**
 * Looks up the user and the group that own a login ID in the alias table. Only live rows
 * (DELETE_FLAG not '1') count, and strWhere (as made by Utils.makeWhereString, starting with
 * "and") narrows the rows to the caller's group scope. The login ID must already be stripped of
 * its realm (Utils.convLoginID).
 */
public class DBgetUserID {
	private static Category log = Category.getInstance(DBgetUserID.class);

	/** 生きているaliasの行を選ぶ条件 */
	private static final String WHERE_LIVE = " and ( DELETE_FLAG is null or DELETE_FLAG != '1' )";

	/**
	 * ログインIDをもとにユーザーIDを入手します
	 *
	 * @param connection	データベース・コネクション
	 * @param LoginID		ログインＩＤ（領域識別子を除いたもの）
	 * @param strWhere		SQL where句に付加する文字列
	 * @return				ユーザーID。該当なしの場合null、複数該当の場合""
	 * @throws SQLException
	 */
	public static String getUserID(Connection connection, String LoginID, String strWhere) throws SQLException {
		String MID = "DBgetUserID.getUserID(connection,LoginID,strWhere):";
		log.debug("Enter " + MID);

		String UserID = null;
		int count = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// A null strWhere adds nothing. Any other value is appended as it stands and must
			// start with " and".
			ps = connection.prepareStatement("select USER_ID from alias where LOGIN_ID = ? "
					+ (strWhere == null ? "" : strWhere) + WHERE_LIVE);
			ps.setString(1, LoginID);
			rs = ps.executeQuery();
			while (rs.next()) {
				String id = rs.getString(1);
				// A single row whose USER_ID is null also gives "", the same result as several
				// rows.
				UserID = (id == null) ? "" : id.trim();
				count++;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		// Several rows for one login make the user ambiguous, which the callers read as "".
		if (count > 1) {
			UserID = "";
		}
		log.debug("Exit  " + MID + " count=" + count);
		return UserID;
	}

	/**
	 * ログインIDをもとにグループIDを入手します
	 *
	 * @param connection	データベース・コネクション
	 * @param LoginID		ログインＩＤ（領域識別子を除いたもの）
	 * @param strWhere		SQL where句に付加する文字列
	 * @return				グループID。GROUP_IDがNULLの場合0、該当なしまたは複数該当の場合-1
	 * @throws SQLException
	 */
	public static int getGroupID(Connection connection, String LoginID, String strWhere) throws SQLException {
		String MID = "DBgetUserID.getGroupID(connection,LoginID,strWhere):";
		log.debug("Enter " + MID);

		int GroupID = -1;
		int count = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// This selects the same rows as getUserID, so for the same arguments a -1 here goes
			// with a null or "" user ID there.
			ps = connection.prepareStatement("select coalesce(GROUP_ID,0) from alias where LOGIN_ID = ? "
					+ (strWhere == null ? "" : strWhere) + WHERE_LIVE);
			ps.setString(1, LoginID);
			rs = ps.executeQuery();
			while (rs.next()) {
				GroupID = rs.getInt(1);
				count++;
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		// Zero or several rows give -1. One row with a null GROUP_ID gives 0 through coalesce.
		if (count != 1) {
			GroupID = -1;
		}
		log.debug("Exit  " + MID + " count=" + count);
		return GroupID;
	}
}
