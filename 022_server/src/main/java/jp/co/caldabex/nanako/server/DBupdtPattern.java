/*
 * Replaces a login's stored pattern in the alias table and keeps the old one in the history table.
 * It first resolves the user and group, then reads the single live alias row and decrypts its
 * pattern. When the authentication method stays the same, it rejects a new pattern that matches
 * the current one or any live history entry, returning 1001. The writes then run in one
 * transaction opened with a plain "begin;" statement: history rows past the group's save count are
 * flagged deleted, the old pattern is inserted into history, and the alias row is rewritten with
 * the encrypted new pattern and a computed expiry. The result code rc gates every step, so the
 * first non-zero code skips all later work and triggers a rollback once the transaction has begun.
 */
package jp.co.caldabex.nanako.server;

import java.sql.Timestamp;

import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.Utilities;

/**
* ログイン・ユーザのパターン更新
* に関するデータベースアクセス・モジュール
*/
public class DBupdtPattern
{
	/**
	 * One logger shared by both static methods.
	 */
	private static org.apache.log4j.Category log
		= org.apache.log4j.Category.getInstance(DBupdtPattern.class);


	/**
	*	Alias Tblのパターンの更新、
	*	History Tblへの現在のパターン追加
	*	を行う。
	*
	*	@param connection	データベース・コネクション
	*	@param LoginID		ログインＩＤ
	*	@param GroupID		グループID (0以下の場合はDBから取得)
	*	@param strWhere		SQL where句に付加する文字列
	*	@param ConfType		変更後のパターン種類
	*	@param Pattern		変更後のパターン
	*	@return				更新結果
	*
	*	<LI><B>0</B>			正常終了
	*	<LI><B>10</B>			ユーザID取得不可
	*	<LI><B>11</B>			ユーザIDが空
	*	<LI><B>22</B>			aliasテーブル更新 更新行数 0件
	*	<LI><B>23</B>			aliasテーブル更新 更新行数 2件以上
	*	<LI><B>40</B>			aliasテーブル該当データなし
	*	<LI><B>41</B>			aliasテーブル 該当データ2件以上
	*	<LI><B>82</B>			historyテーブル更新 更新行数 0件
	*	<LI><B>83</B>			historyテーブル更新 更新行数 2件以上
	*	<LI><B>1001</B>			現在または過去に同一パスワード利用
	*	</LI>
	*
	*/
	public static int updtPattern(
		java.sql.Connection connection,
		String LoginID,
		int GroupID, String strWhere,
		int ConfType,
		String Pattern
	)
		throws
			ClassNotFoundException,
			java.io.FileNotFoundException,
			java.io.IOException,
			java.sql.SQLException
	{
		// MethodIdentification
		String MID = "DBupdtPattern.updtPattern(connection,LoginID,ConfType,Pattern):";
		log.debug("Enter "+MID);
		log.debug("LoginID  ="+LoginID);
		log.debug("ConfType ="+ConfType);
		 
		java.sql.Statement statement = null;
		java.sql.PreparedStatement preparedStatement = null;
		java.sql.ResultSet resultset = null;
		
		String up = null;
		String qu = null;
		String UserID = null;			// ユーザID
		String CurPattern = null;		// 現在のパターン
		int AuthMethod = 0;				// パターン種類
		int count = 0;					// データ取得件数(テーブル共通)
		
		// Every query and write below uses this converted form, not the raw LoginID.
		String cnvLoginID = Utils.convLoginID(LoginID, NanakoDB.strReslmSeparator);
		int updaterows;
		
		long sys_t=0;
		Timestamp time_data = null;
		// Every later block runs only while rc is 0, so the first error code set is the one
		// returned.
		int rc				= 0;
		// func stays 0 unless the alias row is read; 2 means the method changes and 3 means it
		// stays the same, and both go on to the update steps.
		int func				= 0;
	
		// Used for the alias read and the reuse check, and closed before the transaction starts;
		// the history cleanup opens its own statement.
		statement = connection.createStatement();

		
		// ユーザ情報取得
		if (rc == 0) {
			// A GroupID of 0 or below is replaced by the value looked up from the database; later
			// writes store 0 as SQL NULL.
			UserID = DBgetUserID.getUserID(connection, cnvLoginID, strWhere);
			// GroupID未指定の場合はここで取得
			if (GroupID <= 0) 
			{
				GroupID = DBgetUserID.getGroupID(connection, cnvLoginID, strWhere);
			}
			if (UserID == null) {
				rc = 10;
			} else if (UserID == "") {
				rc = 11;
			}
		}
		
		// 現在のパターン取得
		if (rc == 0) {
			// Alias Tbl 検索
			count=0;
			// strWhere is pasted in as it is, so it must be empty or a condition that can follow
			// the LOGIN_ID test.
			qu = 	"select IMAGE, METHOD from alias"
				+ 	" where LOGIN_ID = '" + Utilities.SQLEscape(cnvLoginID) + "'"
				+	 strWhere
				+ 	" and ( DELETE_FLAG is null or DELETE_FLAG != '1'  )"
				+	";";
			resultset = statement.executeQuery(qu);
			// Exactly one live row is required: none gives 40, two or more give 41, and CurPattern
			// then keeps the last row read.
			while (resultset.next()) {
				CurPattern = resultset.getString(1);
				AuthMethod = resultset.getInt(2);
				count++;
			}
			resultset.close();
			if (count == 0) {
				rc = 40;
			} else if (count >1) {
				rc = 41;
			} else {
				// Trimmed only in the one-row case, where CurPattern has been read from that row.
				CurPattern = CurPattern.trim();
			}
		}

		// 更新タイプ決定
		if (rc == 0) {
			// 暗号・文字列変換
			CurPattern = ComServ.deCrypt(CurPattern);
			// For example, a stored METHOD of 1 with ConfType 1 gives func 3 and runs the reuse
			// check, while ConfType 2 gives func 2 and skips it.
			func = (AuthMethod == ConfType) ? 3 : 2;
		}

		log.debug("func="+func);
		
		// 変更後パターンが現在または過去のパターンと同じときは1001を返す
		if((rc == 0) && (func == 3)){
	
			// The comparison is on plain text, because CurPattern was decrypted just above.
			if(CurPattern.equals(Pattern)){
	
				log.debug("New pattern is same as the current pattern");
		
				log.info("Exit  "+ MID);
	
				rc = 1001;
	
				// Returns before any transaction is opened, so nothing needs to be rolled back.
				return rc;
			}
	
			String OldPassword	= "";
			count			= 0;
			boolean	exist	= false;
	
			// History Tblより古いパスワードを取得し、同じものがあるかチェックする。
			qu = 	"select OLD_PASSWORD from history"
				+ 	" where LOGIN_ID = '" + Utilities.SQLEscape(cnvLoginID) + "'" 
				+	" and ( DELETE_FLAG is null or DELETE_FLAG != '1' )" 
				+	strWhere
				+	" order by REGIST_DATE desc;";
	
			resultset = statement.executeQuery(qu);
			while (resultset.next()) {
				// Each stored value is trimmed and decrypted before it is compared; once exist is
				// true, later rows cannot reset it.
				OldPassword = resultset.getString(1).trim();
				OldPassword = ComServ.deCrypt(OldPassword);
				exist = (Pattern.equals(OldPassword))?true:exist;
				count++;
			}
			resultset.close();
	
			if(exist){
				rc = 1001;
			}
		}

		statement.close();
		
		// トランザクション開始
		if (rc == 0) {
			// time_data is set only here; it marks that a transaction was opened, and the same
			// instant is written to every timestamp column below.
			sys_t = System.currentTimeMillis();
			time_data = new java.sql.Timestamp(sys_t);
			preparedStatement = connection.prepareStatement("begin;");
			preparedStatement.executeUpdate();
			preparedStatement.close();
		}
		
		if (rc == 0 && (func == 2 || func == 3)) {
			// History Tblのデータ削除（論理削除）
			statement = connection.createStatement();
			
			String OldPassword	= "";
			java.sql.Timestamp regDate	= null;
			count=0;
			// The rows come newest first, so count is each row's rank by age.
			qu = 	"select OLD_PASSWORD, REGIST_DATE from history"
				+ 	" where LOGIN_ID = '" + Utilities.SQLEscape(cnvLoginID) + "'" 
				+	" and ( DELETE_FLAG is null or DELETE_FLAG != '1' )" 
				+	strWhere
				+	" order by REGIST_DATE desc;";
				
			resultset = statement.executeQuery(qu);
			while (resultset.next()) {
				
				OldPassword = resultset.getString(1);
				regDate		= resultset.getTimestamp(2);
				log.debug("regDate="+regDate);
				count++;

				// For example, with a save count of 3 and four live rows, ranks 3 and 4 are
				// flagged deleted; the insert below then brings the live total back to 3.
				if(count >= Pwp.getPwp(GroupID).getHistory_save_num()){
		
					log.debug("update history");
	
					// History Tbl 更新処理
					up = "update history set" 
						+ " DELETE_FLAG = '1',"
						+ " UPDATE_DATE = ?,"
						+ " UPDATE_ID = ?"
						+ " where LOGIN_ID = ?"
						+ " and OLD_PASSWORD = ? "
						+ strWhere
						+ " and ( DELETE_FLAG is null or DELETE_FLAG != '1' )"
						+	";";
					preparedStatement = connection.prepareStatement(up);
									
					preparedStatement.setTimestamp(1, time_data);
					preparedStatement.setString(2, UserID);/* need USER_ID got by UserProfile */
					preparedStatement.setString(3, cnvLoginID);
					preparedStatement.setString(4, OldPassword);
	
					updaterows = preparedStatement.executeUpdate();
					preparedStatement.close();
					if (updaterows == 0) {
						rc = 82;
					} else if (updaterows > 1) {
						rc = 83;
					}
				}
				// Stops at the first failed update, leaving rc set so the final block rolls back.
				if (rc != 0){
					break;
				}
			}
			resultset.close();
			statement.close();
		}
		
		if (rc == 0 && (func == 2 || func == 3)) {
			log.debug("Insert history");
			// History Tbl 追加処理(現在のパターン追加)
			CurPattern = ComServ.enCrypt(CurPattern);
			// Eight values in order: login, old pattern, an empty string, group or NULL, two
			// copies of the shared timestamp, user ID and "0".
			up = 	"INSERT INTO history VALUES(?, ?, ?, ?, ?, ?, ?, ?);";
			preparedStatement = connection.prepareStatement(up);
			// パラメータ
			preparedStatement.setString(1, cnvLoginID);
			preparedStatement.setString(2, CurPattern);
			preparedStatement.setString(3, "");
			if (GroupID != 0)
			{
				preparedStatement.setInt(4, GroupID);
			}
			else
			{
				preparedStatement.setNull(4, java.sql.Types.INTEGER);
			}
			preparedStatement.setTimestamp(5, time_data);
			preparedStatement.setTimestamp(6, time_data);
			preparedStatement.setString(7, UserID); // Need USER_ID got by UserProfile 
			preparedStatement.setString(8, "0");		
			
			updaterows = preparedStatement.executeUpdate();
			preparedStatement.close();
			log.debug("Insert history=updaterows="+updaterows);
			if (updaterows == 0) {
				rc = 82;
			} else if (updaterows > 1) {
				rc = 83;
			}
		}
		
		// Alias Tbl のパターン更新
		if (rc == 0 && (func == 2 || func == 3)) {
			long lastdayinmilli = 0;
			String fixflag = "";		// 端末固定フラグ
			//端末固定フラグを設定
			fixflag = (ComServ.getPswdType(Pattern)==0) ? "1" : "0";
			//有効期限日取得
			Timestamp END_data = validCalculation(fixflag, sys_t, GroupID);
			Pattern = ComServ.enCrypt(Pattern);
			log.debug("有効期限日= " + END_data );
			// The update also resets PW_CHANGE to '0' and matches on both login and user ID.
			up = 	"update alias set"
				+	" METHOD = ?,"
				+	" IMAGE = ?,"
				+	" SETUP_DATE = ?,"
				+	" VALID_TERM = ?,"
				+	" PW_CHANGE = '0',"
				+	" UPDATE_DATE = ?,"
				+	" UPDATE_ID = ?,"
				+	" IMAGE_FLAG = ?,"
				+	" GROUP_ID = ? "
				+	" where LOGIN_ID = '" + Utilities.SQLEscape(cnvLoginID) + "'"
				+	" and USER_ID = "
				+	"'" + Utilities.SQLEscape(UserID) + "'"
				+	strWhere
				+	" and ( DELETE_FLAG is null or DELETE_FLAG != '1' )"
				+	";";
			preparedStatement = connection.prepareStatement(up);
			// パラメータ
			preparedStatement.setInt(1, ConfType);
			preparedStatement.setString(2, Pattern);
			preparedStatement.setTimestamp(3, time_data);
			preparedStatement.setTimestamp(4, END_data);
			preparedStatement.setTimestamp(5, time_data);
			preparedStatement.setString(6, UserID); // Need USER_ID got by UserProfile 
			preparedStatement.setString(7, fixflag);
			if (GroupID != 0)
			{
				preparedStatement.setInt(8, GroupID);
			}
			else
			{
				preparedStatement.setNull(8, java.sql.Types.INTEGER);
			}

			
			updaterows = preparedStatement.executeUpdate();
			preparedStatement.close();
			log.debug("Update Alias=updaterows="+updaterows);
			// Exactly one alias row must change; 0 gives 22 and more than one gives 23.
			if (updaterows == 0) {
				rc = 22;
			} else if (updaterows > 1) {
				rc = 23;
			}
		}
			
		// コミット処理
	if (time_data != null && rc == 0) {
			preparedStatement = connection.prepareStatement("commit;");
			preparedStatement.executeUpdate();
			preparedStatement.close();
		}

		// ロールバック処理
		if (time_data != null && rc != 0) {
			// A non-null time_data with a non-zero rc means a write step failed after "begin;", so
			// all history and alias writes are undone.
			preparedStatement = connection.prepareStatement("rollback;");
			preparedStatement.executeUpdate();
			preparedStatement.close();
		}
	
		log.info("Exit  "+MID);
		return rc;
	}
	
	/**
	* 有効期限日を計算します。
	*
	* 端末固定フラグが 1 の場合、fixpw_valid の日数だけ加算して、その日の23:59:59.999をセットする。
	* それ以外で imagepw_valid_flag が 1 の場合、imagepw_valid の日数だけ加算して、
	* その日の23:59:59.999をセットする。
	* どちらでもない場合、システム日付をそのまま有効期限とする。
	*
	* @param strFixflag		端末固定フラグ
	* @param lngSysTime		システム日付
	* @param groupID		グループID
	* @return Timestamp	有効期限
	*
	*/
	private static java.sql.Timestamp validCalculation(String strFixflag, long lngSysTime, int groupID)
	{
		log.debug("◇ ENTER validCalculation ◇");
		long lngEndTime;
		// Flag "1" takes precedence and uses the group's fixpw_valid days; otherwise imagepw_valid
		// applies only when the group's flag is "1". For example, with 30 days the expiry is
		// 23:59:59.999 local time, 30 days after the calendar's current date.
		if (strFixflag.equals("1") || Pwp.getPwp(groupID).getImagepw_valid_flag().equals("1")) {
			// 端末固定パスワードなら日数に更新 もしくは 画像補助パターンの有効期限フラグにより日数の場合
			int iAddValidTarm;
			if (strFixflag.equals("1"))
			{
				iAddValidTarm = Pwp.getPwp(groupID).getFixpw_valid();
			}
			else
			{
				iAddValidTarm = Pwp.getPwp(groupID).getImagepw_valid();
			}
			
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.add(java.util.Calendar.DATE, iAddValidTarm);
			c.set(java.util.Calendar.HOUR_OF_DAY, 23);
			c.set(java.util.Calendar.MINUTE, 59);
			c.set(java.util.Calendar.SECOND, 59);
			c.set(java.util.Calendar.MILLISECOND, 999);
			lngEndTime = c.getTime().getTime();
		}
		else 
		{
			// システム日＝有効開始日＝終了日
			lngEndTime = lngSysTime;
		}
		return new java.sql.Timestamp(lngEndTime);
	}
	
}
