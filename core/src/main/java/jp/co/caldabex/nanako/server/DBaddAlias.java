package jp.co.caldabex.nanako.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;

import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Category;

/**
 * Gives the user of a login a new login ID (alias) that carries the new pattern; the end of a
 * password change whose new ID differs from the current one (DecidePswdServer). The new ID must
 * be the one PatternServer stored in the authentication transaction (CTranTbl) under the receipt.
 * When the new ID is already a live alias of the same user, only its pattern is replaced
 * (DBupdtPattern).
 */
public class DBaddAlias {
	private static Category log = Category.getInstance(DBaddAlias.class);

	/** 生きている行を選ぶ条件 */
	private static final String WHERE_LIVE = " and ( DELETE_FLAG is null or DELETE_FLAG != '1' )";

	/**
	 * エイリアスを追加します
	 *
	 * @param connection	データベース・コネクション
	 * @param receipt		受付番号
	 * @param LoginID		ログインID（領域識別子付き）
	 * @param NewLoginID	新しいログインID（領域識別子付き）
	 * @param ConfType		認証方法
	 * @param Pattern		認証パターン（平文）
	 * @return				処理結果
	 *
	 *	<LI><B>0</B>			正常終了
	 *	<LI><B>10</B>			ユーザID取得不可
	 *	<LI><B>11</B>			ユーザIDが複数
	 *	<LI><B>22</B>			aliasテーブル登録 登録行数 0件
	 *	<LI><B>23</B>			aliasテーブル登録 登録行数 2件以上
	 *	<LI><B>40</B>			新しいログインIDは他のユーザが使用中
	 *	<LI><B>61</B>			新しいログインIDが認証トランに保存されたものと異なる
	 *	<LI><B>1001</B>			現在または過去に同一パスワード利用
	 *	<LI>その他			DBupdtPattern.updtPattern の結果（既存エイリアスのパターン更新時）
	 *	</LI>
	 */
	public static int addAlias(Connection connection, int receipt, String LoginID, String NewLoginID, int ConfType, String Pattern)
			throws ClassNotFoundException, FileNotFoundException, IOException, SQLException, CommonException {
		String MID = "DBaddAlias.addAlias(connection,receipt,LoginID,NewLoginID,ConfType,Pattern):";
		log.debug("Enter " + MID);
		log.debug("receipt    =" + receipt);
		log.debug("LoginID    =" + LoginID);
		log.debug("NewLoginID =" + NewLoginID);
		log.debug("ConfType   =" + ConfType);

		String cnvLoginID = Utils.convLoginID(LoginID, NanakoDB.strReslmSeparator);
		String cnvNewLoginID = Utils.convLoginID(NewLoginID, NanakoDB.strReslmSeparator);
		// The realm comes from the current LoginID only. It picks the group, and the new alias
		// gets that same group.
		String realm = Utils.convRelme(LoginID, NanakoDB.strReslmSeparator);

		// 認証トランに保存された新しいログインIDとの照合
		String savedNewLoginID = null;
		int count = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// CTranTbl is keyed by the full LoginID with its realm, while the alias queries below
			// use the stripped ID.
			ps = connection.prepareStatement("select NewLoginID from CTranTbl where ReceiptNum = ? and LoginID = ?");
			ps.setInt(1, receipt);
			ps.setString(2, LoginID);
			rs = ps.executeQuery();
			while (rs.next()) {
				savedNewLoginID = rs.getString(1);
				count++;
			}
		} finally {
			close(rs, ps);
		}
		// Exactly one transaction row must exist. The stored ID is trimmed, but NewLoginID is
		// compared as given, realm part included.
		if (count != 1 || savedNewLoginID == null || !savedNewLoginID.trim().equals(NewLoginID)) {
			log.error("Error Exit " + MID + " NewLoginID is not the one of the transaction " + receipt);
			return 61;
		}

		// 現在のログインIDのユーザIDとグループID（領域識別子からグループを決める）
		String UserID = null;
		int GroupID = 0;
		count = 0;
		try {
			// Alias rows with a null GROUP_ID join group 100 to match the realm, but GroupID reads
			// them as 0. The insert below then stores the new alias's GROUP_ID as NULL as well.
			ps = connection.prepareStatement("select al.USER_ID, coalesce(al.GROUP_ID,0) from alias al"
					+ " inner join groupmaster gm on coalesce(al.GROUP_ID,100) = gm.GROUP_ID"
					+ " where al.LOGIN_ID = ? and ( al.DELETE_FLAG is null or al.DELETE_FLAG != '1' )"
					+ " and ( gm.DELETE_FLAG is null or gm.DELETE_FLAG != '1' ) and gm.REALM = ?");
			ps.setString(1, cnvLoginID);
			ps.setString(2, realm);
			rs = ps.executeQuery();
			while (rs.next()) {
				UserID = rs.getString(1);
				GroupID = rs.getInt(2);
				count++;
			}
		} finally {
			close(rs, ps);
		}
		if (count == 0 || UserID == null) {
			return NanakoDB.ERR_RD_UserNone;
		}
		if (count > 1) {
			return NanakoDB.ERR_RD_UserMany;
		}
		UserID = UserID.trim();
		String strWhere = Utils.makeWhereString(GroupID);

		// 新しいログインIDの使用状況
		String UserIDofNewLoginID = DBgetUserID.getUserID(connection, cnvNewLoginID, strWhere);
		if (UserIDofNewLoginID != null) {
			if (!UserIDofNewLoginID.equals(UserID)) {
				log.debug("New login ID is used by another user");
				return 40;
			}
			// Already an alias of this user: only its pattern changes, with the history checks.
			return DBupdtPattern.updtPattern(connection, NewLoginID, GroupID, strWhere, ConfType, Pattern);
		}

		// 現在のパターン、および履歴との重複チェック
		String CurPattern = null;
		try {
			// With several live rows, the last one read is the one compared.
			ps = connection.prepareStatement("select IMAGE from alias where LOGIN_ID = ? " + strWhere + WHERE_LIVE);
			ps.setString(1, cnvLoginID);
			rs = ps.executeQuery();
			while (rs.next()) {
				CurPattern = rs.getString(1);
			}
		} finally {
			close(rs, ps);
		}
		boolean exist = CurPattern != null && Pattern.equals(ComServ.deCrypt(CurPattern.trim()));
		try {
			// Past patterns of both the current and the new login ID are refused. The loop ends at
			// the first match, and rows with a null OLD_PASSWORD are skipped.
			ps = connection.prepareStatement("select OLD_PASSWORD from history where LOGIN_ID in (?, ?)"
					+ WHERE_LIVE + " " + strWhere);
			ps.setString(1, cnvLoginID);
			ps.setString(2, cnvNewLoginID);
			rs = ps.executeQuery();
			while (rs.next() && !exist) {
				String OldPassword = rs.getString(1);
				exist = OldPassword != null && Pattern.equals(ComServ.deCrypt(OldPassword.trim()));
			}
		} finally {
			close(rs, ps);
		}
		if (exist) {
			log.debug("New pattern is same as the current or an old pattern");
			return NanakoDB.ERR_OLD_PSWD;
		}

		// エイリアスの登録
		int rc = 0;
		// Saved so the caller's auto-commit setting is put back in the finally block.
		boolean bCurAuthCommit = connection.getAutoCommit();
		Savepoint savePoint = null;
		Statement lockStatement = null;
		try {
			connection.setAutoCommit(false);
			savePoint = connection.setSavepoint();
			// The alias table is locked against other writers, so the new login ID cannot be taken
			// between the check below and the insert.
			lockStatement = connection.createStatement();
			lockStatement.execute("lock table alias in share row exclusive mode");

			// Checked again under the lock, because the check above ran before it and another
			// writer may have taken the ID since.
			if (DBgetUserID.getUserID(connection, cnvNewLoginID, strWhere) != null) {
				rc = 40;
			}

			if (rc == 0) {
				long sys_t = System.currentTimeMillis();
				Timestamp time_data = new Timestamp(sys_t);
				// Pattern type 0 is a fixed password, and fixflag and the expiry follow the same
				// rule as in DBupdtPattern.
				String fixflag = (ComServ.getPswdType(Pattern) == 0) ? "1" : "0";
				Timestamp END_data = DBupdtPattern.validCalculation(fixflag, sys_t, GroupID);

				try {
					ps = connection.prepareStatement("insert into alias"
							+ " (LOGIN_ID,USER_ID,GROUP_ID,LAST_LOGIN_DATE,METHOD,IMAGE,SETUP_DATE,VALID_TERM,ATTACK_COUNT,IMAGE_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG,PW_CHANGE)"
							+ " values (?,?,?,?,?,?,?,?,0,?,?,?,?,'0','0')");
					ps.setString(1, cnvNewLoginID);
					ps.setString(2, UserID);
					// A GroupID of 0 is stored as SQL NULL, as DBupdtPattern does.
					if (GroupID != 0) {
						ps.setInt(3, GroupID);
					} else {
						ps.setNull(3, java.sql.Types.INTEGER);
					}
					// LAST_LOGIN_DATE starts at the epoch, a Timestamp of 0 ms, for a login that
					// has not been used yet.
					ps.setTimestamp(4, new Timestamp(0));
					ps.setInt(5, ConfType);
					ps.setString(6, ComServ.enCrypt(Pattern));
					ps.setTimestamp(7, time_data);
					ps.setTimestamp(8, END_data);
					ps.setString(9, fixflag);
					ps.setTimestamp(10, time_data);
					ps.setTimestamp(11, time_data);
					ps.setString(12, UserID);
					int updaterows = ps.executeUpdate();
					log.debug("Insert Alias=updaterows=" + updaterows);
					rc = (updaterows == 0) ? 22 : (updaterows > 1) ? 23 : 0;
				} finally {
					close(null, ps);
				}
			}

			// A non-zero rc here is 40, 22 or 23. Rolling back to the savepoint undoes any
			// inserted row, and the finally block then ends the transaction.
			if (rc == 0) {
				connection.commit();
			} else {
				connection.rollback(savePoint);
			}
		} catch (SQLException e) {
			log.error(MID + e.getMessage());
			if (savePoint != null) {
				try {
					connection.rollback(savePoint);
				} catch (SQLException e1) {
					log.error(MID + e1.getMessage());
				}
			}
			throw e;
		} finally {
			if (lockStatement != null) {
				try {
					lockStatement.close();
				} catch (SQLException e) {
					log.error(MID + e.getMessage());
				}
			}
			try {
				// Switching auto-commit on ends any open transaction before the caller's setting
				// comes back.
				connection.setAutoCommit(true);
				connection.setAutoCommit(bCurAuthCommit);
			} catch (SQLException e) {
				log.error(MID + e.getMessage());
			}
		}

		log.debug("Exit  " + MID + " rc=" + rc);
		return rc;
	}

	private static void close(ResultSet rs, Statement st) throws SQLException {
		if (rs != null) {
			rs.close();
		}
		if (st != null) {
			st.close();
		}
	}
}
