/*
 * Replaces a user's stored authentication pattern inside one transaction on the caller's
 * connection, keeping a pruned history of earlier patterns. updtPattern resolves the user and
 * group, then reads the single live alias row. When the method is unchanged, it rejects a new
 * pattern equal to the current one or to any live history entry. It then flags history rows beyond
 * the group's save count as deleted, inserts the current pattern into history and rewrites the
 * alias row. Each step runs only while rc stays 0, so the first nonzero code skips the rest;
 * validCalculation supplies the expiry stored with the new pattern.
 */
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
import java.util.Calendar;

import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.DevelopmentDebugFlag;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Category;

public class DBupdtPattern {
	private static Category log = Category.getInstance(DBupdtPattern.class);

	//
	//  現在のパターンを新しいパターンに置き換えるメソッドです。
	//
		public static int updtPattern(Connection connection,String LoginID, int GroupID, String strWhere, int ConfType, String Pattern)
				throws ClassNotFoundException, FileNotFoundException, IOException, SQLException, CommonException{
			// Return codes: 0 success; 10 or 11 when the user ID is null or empty; 40 for no live
			// alias row, a null image or a null decrypted pattern; 41 for several alias rows; 1001
			// when the new pattern repeats the current or a historical one; 82 or 83 when a
			// history write touches zero or several rows; 22 or 23 for the same on the alias
			// update.
			String MID = "DBupdtPattern.updtPattern(connection,LoginID,ConfType,Pattern):";
				
			log.debug("Enter " + MID);
			log.debug("LoginID  =" + LoginID);
			log.debug("ConfType =" + ConfType);
			if (DevelopmentDebugFlag.DEBUG) {
				// Only whether the pattern is null is logged; its value is masked even in debug
				// mode.
				log.debug("Pattern  =" + (Pattern == null ? "null" : "****"));
			}
			
			Statement statement = null;
			PreparedStatement preparedStatement = null;
			ResultSet resultset = null;
			String up = null;
			String qu = null;
			String UserID = null;
			String CurPattern = null;
			int AuthMethod = 0;
			int count =0;
			// Every query below uses this converted login ID rather than LoginID as passed in.
			String cnvLoginID = Utils.convLoginID(LoginID,NanakoDB.strReslmSeparator);
			long sys_t = 0;
			Timestamp time_data = null;
			int rc = 0;
			int func = 0;
			Savepoint savePoint = null;
			Statement lockStatement = null;
			
			// 処理前の自動コミット設定値を退避
			boolean bCurAuthCommit = connection.getAutoCommit();
			
			try{
				connection.setAutoCommit( false );
			    // Rollback returns to this savepoint on a nonzero rc or an exception, undoing only
			    // the writes made by this call.
			    savePoint = connection.setSavepoint();
				
				// 排他ロック
				lockStatement = connection.createStatement();
				// Under SQL LOCK semantics the table lock lasts until the transaction ends, so
				// concurrent calls cannot interleave between the history reads and the prune and
				// insert below.
				lockStatement.execute("lock history");
				
				try {
							
						statement = connection.createStatement();
						
						//
						//		ユーザーIDを取り出します。
						//
						
						if ( rc == 0 ) {
							try {
								UserID = DBgetUserID.getUserID(connection, cnvLoginID, strWhere);
							} catch (SQLException se) {
								//コネクションがタイムアウトしたと思われる
								log.debug("Connection is broken. (RETRY!) " + se.toString());
								// A failure here is taken as a timed-out connection and reported
								// to the caller as RETRY rather than as an rc code.
								throw new CommonException("RETRY");
							}
							
							// A GroupID of zero or less is replaced by the stored group; the
							// resolved value picks the history limit and is written to both
							// history and alias.
							if ( GroupID <= 0 ) {
								try {
									GroupID = DBgetUserID.getGroupID(connection, cnvLoginID, strWhere);
								} catch (SQLException se) {
									//コネクションがタイムアウトしたと思われる
									log.debug("Connection is broken. (RETRY!) " + se.toString());
									throw new CommonException("RETRY");
								}
							}
	
							if ( UserID == null ) {
								rc = 10;
							} else {
								if ( "".equals(UserID) ) {
									rc = 11;
								}
							}
						}
						
						//
						//		処理(func)を決定します。
						//
						
						if(	rc == 0 ) {
							
							count = 0;
							// Only live rows (DELETE_FLAG null or not '1') count, and strWhere
							// narrows the match to the group.
							qu = "select IMAGE, METHOD from alias where LOGIN_ID = '"
												+ Utilities.SQLEscape(cnvLoginID) + "'"
												+ strWhere
												+ " and ( DELETE_FLAG is null or DELETE_FLAG != '1'  );";
							try {
								resultset = statement.executeQuery(qu);
							} catch (SQLException se) {
								// コネクションがタイムアウトしたと思われる
								log.debug("Connection is broken. (RETRY!) " + se.toString());
								statement.close();
								
								throw new CommonException("RETRY");
							}
							
							try {
								// The loop keeps the last row's values but counts every row, so
								// the check below can tell zero, one and many rows apart.
								while (resultset.next()) {
									CurPattern = resultset.getString(1);
									AuthMethod = resultset.getInt(2);
									count ++;
								}
							} finally {
								resultset.close();
								resultset = null;
							}
				
							if ( count == 0 ) {
								rc = 40;
							} else {
								if ( count > 1 ) {
									rc = 41;
								} else {
									if ( CurPattern == null ) {
										rc = 40;
									} else {
										CurPattern = CurPattern.trim();
									}
								}
							}
						}
						
						if(  rc == 0  ){
							CurPattern = ComServ.deCrypt(CurPattern);
							
							// func 3 means the method is unchanged, so the new pattern must differ
							// from the current one and the history; func 2 means the method
							// changes and those checks are skipped. Example: stored METHOD 1 with
							// ConfType 1 gives 3, with ConfType 2 gives 2.
							func = (AuthMethod == ConfType ? 3 : 2);
							
							if( CurPattern == null ){
								rc = 40;
							}
						}
				
						log.debug("func=" + func );
						
						if ( rc == 0 && func == 3 && CurPattern!= null) {
							if ( CurPattern.equals(Pattern) ) {
								log.debug("New pattern is same as the current pattern");
								log.info("Exit  " + MID);
								rc = 1001;
								// Returns directly from inside the try; the finally block still
								// closes the lock statement and resets auto-commit.
								return rc;
							} else {
								String OldPassword = "";
								count = 0;
								boolean exist = false;
				
								// Reads every live history row, including rows the prune step will
								// flag afterwards, so a match against any of them rejects the
								// pattern.
								qu = "select OLD_PASSWORD from history where LOGIN_ID = '"
												+ Utilities.SQLEscape(cnvLoginID) + "'"
												+ " and ( DELETE_FLAG is null or DELETE_FLAG != '1' )"
												+ strWhere
												+ " order by REGIST_DATE desc;";
							
								try {
									resultset = statement.executeQuery(qu);
								} catch (SQLException se) {
									//					コネクションがタイムアウトしたと思われる
									log.debug("Connection is broken. (RETRY!) " + se.toString());
									statement.close();
									throw new CommonException("RETRY");
								}
								
								try {
									while (resultset.next()) {
										OldPassword = resultset.getString(1).trim();
										OldPassword = ComServ.deCrypt(OldPassword);
										if(DevelopmentDebugFlag.DEBUG){
											log.debug("OldPassword=" + (OldPassword == null ? "null" : "****") );
										}
		
										// Once a match is found exist stays true; the loop still
										// runs to the end.
										exist = Pattern.equals(OldPassword) ? true : exist;
										count++;
									}
								}finally {
									resultset.close();
									resultset = null;
								}
								
								if (exist ) {
									rc = 1001;
								}
							}
						}
	
				}finally {
					if (statement != null) {
						try {
							statement.close();
						} finally {
							statement = null;
						}
					}
				}	
			
			
			
				/*
				 * 別インスタンスで呼出された際に処理日付に誤差が出ないよう
				 * 処理日付をここで一括生成する
				 */
				if ( rc == 0) {
					// One timestamp is shared by the prune, the insert and the alias update, so
					// every row written in this call carries the same time; commit and rollback
					// below also depend on it being set.
					sys_t = System.currentTimeMillis();
					time_data = new Timestamp(sys_t);
				}
				
				int updaterows = 0;
			
//			認証画像履歴テーブルへ登録する前に、保存世代数以上の履歴を削除済みにする
			if ( rc == 0
					&& ( func == 2 || func == 3 ))
			{
				try
				{
					statement = connection.createStatement();
					String OldPassword = "";
					Timestamp regDate = null;
					count = 0;
	
					qu = "select OLD_PASSWORD, REGIST_DATE from history where LOGIN_ID = '"
									+ Utilities.SQLEscape(cnvLoginID) + "'"
									+ " and ( DELETE_FLAG is null or DELETE_FLAG != '1' )"
									+ strWhere
									+ " order by REGIST_DATE desc;";
	
					resultset = statement.executeQuery(qu);
	
					// Rows come newest first, and every row whose position reaches the group's
					// save count is flagged. Example: a save count of 3 with five live rows flags
					// rows 3, 4 and 5, keeping two, so three live rows remain after the insert.
					while (resultset.next())
					{
						OldPassword = resultset.getString(1);
						regDate = resultset.getTimestamp(2);
						log.debug("regDate=" + regDate);
						count++;
	
						//保存世代数以上の履歴が対象
						if(count >= Pwp.getPwp(GroupID).getHistory_save_num()){
							log.debug("update history");
							// The row is matched by OLD_PASSWORD and REGIST_DATE, so only the row
							// just read is flagged even when stored values repeat.
							up = "update history set DELETE_FLAG = '1', UPDATE_DATE = ?, UPDATE_ID = ? "+
							 		"where LOGIN_ID = ? and OLD_PASSWORD = ? " 
									+ strWhere
									+ " and ( DELETE_FLAG is null or DELETE_FLAG != '1' )"
									+ " and REGIST_DATE = ?"
									+ ";";
							try
							{
								preparedStatement = connection.prepareStatement(up);
								preparedStatement.setTimestamp(1, time_data);
								preparedStatement.setString(2, UserID);
								preparedStatement.setString(3, cnvLoginID);
								preparedStatement.setString(4, OldPassword );
								preparedStatement.setTimestamp(5, regDate);
								
								updaterows = preparedStatement.executeUpdate();
							}finally{
								if(preparedStatement != null)
								{
									preparedStatement.close();
								}
								preparedStatement = null;
							}
	
							// Each flag must hit exactly one row: none gives 82, several give 83,
							// and the loop stops at the first failure.
							if(updaterows == 0){
								rc = 82;
							}
							else if(updaterows > 1){
								rc = 83;
							}
							
							if(rc != 0)
							{
								break;
							}
						}
					}
				}
				finally
				{
					if(resultset != null)
					{
						resultset.close();
					}
					resultset = null;
					if(statement != null)
					{
						statement.close();
					}
					statement = null;
				}
			}
	
			//
			//		ここまでよければ、履歴を追加して更新します。
			//
			
			//現行パターンを暗号化して履歴に格納
			if(rc == 0
					&& ( func == 2 || func == 3 ))
			{
				log.debug("Insert history");
			 		// The current pattern was decrypted for comparison, so it goes through enCrypt
			 		// again before it is stored in history.
			 		CurPattern = ComServ.enCrypt(CurPattern);
			 		//DELETE_FLAGを'0'にして登録
					up = "INSERT INTO history(login_id,old_password,invalid_reason,group_id,regist_date,update_date,update_id,delete_flag) VALUES(?, ?, ?, ?, ?, ?, ?, ?);";
	
					try{
						preparedStatement = connection.prepareStatement(up);
												
						preparedStatement.setString(1, cnvLoginID);
						preparedStatement.setString(2, CurPattern);
						preparedStatement.setString(3, "");//INVALID_REASON
						
						// A GroupID of 0 is stored as SQL NULL; the alias update below follows the
						// same rule.
						if(GroupID != 0){
							preparedStatement.setInt(4, GroupID);
						}
						else{
							preparedStatement.setNull(4,java.sql.Types.INTEGER);
						}
						preparedStatement.setTimestamp(5, time_data);
						preparedStatement.setTimestamp(6, time_data);
						preparedStatement.setString(7, UserID);
						preparedStatement.setString(8, "0");			

						updaterows = preparedStatement.executeUpdate();
	
					}finally{
						if(preparedStatement != null){
							preparedStatement.close();
						}
						preparedStatement = null;
					}
					log.debug("Insert history=updaterows=" + updaterows);
	
					if(updaterows == 0){
						//1件も登録できていない状態。
						rc = 82;
					}else if(updaterows > 1){
						//2件以上登録された状態。
						rc = 83;
					}
				}
			
			if(rc == 0
					&& ( func == 2 || func == 3 ))
			{
				String fixflag = "";

				// A pattern type of 0 marks the pattern as fixed ("1"). This flag picks the
				// validity period in validCalculation and is written to IMAGE_FLAG.
				if(ComServ.getPswdType(Pattern) ==0){
					fixflag = "1";
				}else{
					fixflag = "0";
				}
				
				//有効期限を算出
				Timestamp END_data = validCalculation(fixflag,sys_t,GroupID);
				// getPswdType has already run on the plain pattern; only the stored value is
				// encrypted.
				Pattern = ComServ.enCrypt(Pattern);
	
				log.debug("有効期限日= " + END_data );
	
				
				// PW_CHANGE is reset to '0', and the row must match both LOGIN_ID and USER_ID.
				up = "update alias set METHOD = ?, IMAGE = ?, SETUP_DATE = ?, VALID_TERM = ?, PW_CHANGE = '0', UPDATE_DATE = ?, UPDATE_ID = ?, IMAGE_FLAG = ?, GROUP_ID = ?  "+
						"where LOGIN_ID = '" + Utilities.SQLEscape(cnvLoginID) + "'" +
						" and USER_ID = '" + Utilities.SQLEscape(UserID)+ "'"
						+ strWhere
						+ " and ( DELETE_FLAG is null or DELETE_FLAG != '1' );";
				
				try
				{
					preparedStatement = connection.prepareStatement(up);
					preparedStatement.setInt(1, ConfType);
					preparedStatement.setString(2, Pattern);
					preparedStatement.setTimestamp(3, time_data);
					preparedStatement.setTimestamp(4, END_data);
					preparedStatement.setTimestamp(5, time_data);
					preparedStatement.setString(6, UserID);
					preparedStatement.setString(7, fixflag);
					if(GroupID != 0){
						preparedStatement.setInt(8, GroupID);
					}
					else{
						preparedStatement.setNull(8,java.sql.Types.INTEGER);
					}
	
					updaterows = preparedStatement.executeUpdate();
	
				}
				finally{
					if(preparedStatement != null){
						preparedStatement.close();
					}
					preparedStatement = null;
				}
					log.debug("Update Alias=updaterows=" + updaterows);
					if(updaterows == 0){
						rc = 22;
					}else{
						if(updaterows > 1){
							rc = 23;
					 	}
					}
			}
	
			// Commit or rollback happens only when time_data was set, that is, when every lookup
			// passed; a nonzero rc from the writes rolls them back to the savepoint.
			if ( time_data != null && rc == 0 ) {
				connection.commit();
			}
			if ( time_data != null && rc != 0 ) {
				connection.rollback( savePoint );
			}
			
			} catch (SQLException e) {
				e.printStackTrace();
				if( savePoint != null ){
					try {
						connection.rollback( savePoint );
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
				throw new CommonException( "RETRY" );
			} catch (RuntimeException e) {
				if( savePoint != null ){
					try {
						connection.rollback( savePoint );
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
				throw e;
			} finally{
				if( lockStatement != null ){
					try {
						lockStatement.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// Under JDBC, turning auto-commit on while a transaction is open commits it, which
				// also ends the history lock; the saved mode is then restored.
				try {
					connection.setAutoCommit( true );
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					connection.setAutoCommit( bCurAuthCommit );
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			log.info("Exit  " + MID);
			return rc;
		}
		//有効期限を算出し値を返すメソッド
		static Timestamp validCalculation(String strFixflag, long lngSysTime, int groupID){
			log.debug("◇ ENTER validCalculation ◇");
	
			long lngEndTime;
	
			// 固定パスワード、またはIMAGEPW_VALID_FLAGが1の時は有効期間を設定する
			if(strFixflag.equals("1") || Pwp.getPwp(groupID).getImagepw_valid_flag().equals("1") ){
				int iAddValidTarm = strFixflag.equals("1") ? Pwp.getPwp(groupID).getFixpw_valid() : Pwp.getPwp(groupID).getImagepw_valid();
	
				Calendar c = Calendar.getInstance();
	
				c.add(Calendar.DATE,iAddValidTarm);
	
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				c.set(Calendar.MILLISECOND,999);
				lngEndTime = c.getTime().getTime();
			}else{
				lngEndTime = lngSysTime;
			}
			return new Timestamp(lngEndTime);
		}
}
