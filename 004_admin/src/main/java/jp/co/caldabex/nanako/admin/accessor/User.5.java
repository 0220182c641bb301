package jp.co.caldabex.nanako.admin.accessor;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.util.CommonException;

public class User extends CommonAccessor {

	/**
	 * Soft delete: sets DELETE_FLAG to '1' and stamps the updater. The "DELETE_FLAG != '1'"
	 * condition makes a repeat call touch no rows, and it leaves the first deletion's UPDATE_DATE
	 * unchanged. The statement is only prepared into stmtP; the caller executes it.
	 */
	private void createTemplateDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update template set ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ?, ");
		sqlBuilder.append("DELETE_FLAG = '1' ");
		sqlBuilder.append("where (USER_ID = ?) ");
		sqlBuilder.append("and (GROUP_ID = ?) ");
		sqlBuilder.append("and (DELETE_FLAG != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getUserID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			// Any SQLException while preparing or binding becomes CommonException "SYS019", and
			// the SQL error itself is not passed on.
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Unlike the other delete builders, this one executes right away, once per alias, reusing one
	 * prepared statement. stmtP and NumOfUpdated are left holding the last alias's statement and
	 * count. An empty alias list runs nothing.
	 */
	private void createAliasDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update alias set ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ?, ");
		sqlBuilder.append("DELETE_FLAG = '1' ");
		sqlBuilder.append("where (USER_ID = ?) ");
		sqlBuilder.append("and (GROUP_ID = ?) ");
		sqlBuilder.append("and (LOGIN_ID = ?) ");
		sqlBuilder.append("and (DELETE_FLAG != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			List aliasList = mUser.getAlias();
			for (int i=0; i < aliasList.size(); i++){
				Alias mAlias = (Alias)aliasList.get(i);
				String userLoginID = mAlias.getLoginID();
				// Every parameter is set again on each pass, so no binding carries over between
				// aliases except where the value is the same.
				stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
				stmtP.setString(2,loginUser.getLoginID());
				stmtP.setString(3,mUser.getUserID());
				stmtP.setInt(4,mUser.getGroupID());
				stmtP.setString(5,userLoginID);
				logger.debug("stmtP.Query > " + stmtP.toString());
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated > " + NumOfUpdated);
			}
		} catch (SQLException sqlex) {
			// A failure on any alias stops the loop. Rows updated for earlier aliases stay updated
			// unless the caller rolls back.
			throw new CommonException("SYS019");
		}
	}
	/**
	 * The subquery picks only aliases not yet flagged deleted. This must run before the alias rows
	 * for the user are soft-deleted; otherwise it matches no LOGIN_ID and no history row is
	 * flagged.
	 */
	private void createHistoryDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update history set ");
		sqlBuilder.append("DELETE_FLAG = '1', ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ? ");
		// The subquery filters alias by USER_ID only. GROUP_ID is then applied to history itself.
		sqlBuilder.append("where (LOGIN_ID in (select LOGIN_ID from alias where USER_ID = ? and DELETE_FLAG != '1')) ");
		sqlBuilder.append("and GROUP_ID = ? ");
		sqlBuilder.append("and DELETE_FLAG != '1'");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getUserID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Flags the history of a single login (user.getLoginID()) rather than of all of the user's
	 * aliases. The caller executes the prepared statement.
	 */
	private void createHistoryDeleteQuery4deleteAlias(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		logger.debug("Create HistoryDeleteQuery for deleteAlias.");
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update history set ");
		sqlBuilder.append("DELETE_FLAG = '1', ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ? ");
		sqlBuilder.append("where LOGIN_ID = ? ");
		sqlBuilder.append("and GROUP_ID = ? ");
		sqlBuilder.append("and DELETE_FLAG != '1'");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getLoginID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Same soft-delete pattern for lock_info, keyed by USER_ID and GROUP_ID and prepared for the
	 * caller to execute.
	 */
	private void createLockInfoDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update lock_info set ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ?, ");
		sqlBuilder.append("DELETE_FLAG = '1' ");
		sqlBuilder.append("where (USER_ID = ?) ");
		sqlBuilder.append("and (GROUP_ID = ?) ");
		sqlBuilder.append("and (DELETE_FLAG != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getUserID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * user_info gets only DELETE_FLAG; no UPDATE_DATE or UPDATE_ID is written to it, so loginUser
	 * plays no part in this statement.
	 */
	private void createUserInfoDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update user_info set ");
		sqlBuilder.append("       DELETE_FLAG    = '1'  ");
		sqlBuilder.append("where  (USER_ID       = ?)   ");
		sqlBuilder.append("and    (GROUP_ID      = ?)   ");
		sqlBuilder.append("and    (DELETE_FLAG   != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setString(1,user.getUserID());
			stmtP.setInt(2,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Same soft-delete pattern for usermaster. Already-deleted rows are skipped by the DELETE_FLAG
	 * condition.
	 */
	private void createUserMasterDeleteQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update usermaster set ");
		sqlBuilder.append("       UPDATE_DATE  = ? ,  ");
		sqlBuilder.append("       UPDATE_ID    = ? ,  ");
		sqlBuilder.append("       DELETE_FLAG  = '1'  ");
		sqlBuilder.append("where  (USER_ID     = ?)   ");
		sqlBuilder.append("and    (GROUP_ID    = ?)   ");
		sqlBuilder.append("and    (DELETE_FLAG != '1')");
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());
			stmtP.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,loginUser.getLoginID());
			stmtP.setString(3,user.getUserID());
			stmtP.setInt(4,user.getGroupID());
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Prepares the usermaster insert into the shared stmtP without executing it. There are 23
	 * placeholders; DELETE_FLAG is the literal '0', so any column added to the list needs a
	 * matching "?" and setter index.
	 */
	protected void createUserMasterInsertQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException{
		StringBuffer sbUserMaster = new StringBuffer();
		sbUserMaster.append("insert into usermaster (");
		sbUserMaster.append("USER_ID, GROUP_ID, KIND,NAME, MAIL, POST, BELONG, GSB_LEVEL, ISB_GROUP, ");
		sbUserMaster.append("ADMIN, SUB_ADMIN, FILE_EXCHANGE, GROUP_MANAGER, ATTACK_LOCK, DATE_LOCK, TEMPLATE, SHOW_INFO, SHOW_LOG, AUDIT, SUB_AUDIT, ");
		sbUserMaster.append("REGIST_DATE, UPDATE_DATE, UPDATE_ID, DELETE_FLAG");
		sbUserMaster.append(") values (");
		sbUserMaster.append("?,?,?,?,?,?,?,?,?");
		sbUserMaster.append(",?,?,?,?,?,?,?,?,?,?,?");
		sbUserMaster.append(",?,?,?,'0'");
		sbUserMaster.append(")");

		try{
			stmtP = connNanakoDB.prepareStatement(sbUserMaster.toString());
			stmtP.setString(1,user.getUserID());	// USER_ID
			stmtP.setInt(2,user.getGroupID());		// GROUP_ID
			stmtP.setInt(3,user.getKind());			// KIND
			stmtP.setString(4,user.getName());		// NAME
			stmtP.setString(5,user.getMail());		// MAIL
			stmtP.setString(6,user.getPost());		// POST
			stmtP.setString(7,user.getBelong());	// BELONG
			stmtP.setInt(8,user.getGsbLevel());		// GSB_LEVEL
			stmtP.setInt(9,user.getIsbGroup());		// ISB_GROUP

			// ADMIN, FILE_EXCHANGE, TEMPLATE, SHOW_LOG and AUDIT are always stored as "0" here,
			// whatever the User holds. Only the sub-admin, group manager, lock, show-info and
			// sub-audit privileges come from the input.
			stmtP.setString(10,String.valueOf(0));	// ADMIN
			stmtP.setString(11,String.valueOf(user.getPrivilegeSubAdmin())); 	// SUB_ADMIN
			stmtP.setString(12,String.valueOf(0)); 	// FILE_EXCHANGE
			stmtP.setString(13,String.valueOf(user.getPrivilegeGroupManager()));// GROUP_MANAGER
			stmtP.setString(14,String.valueOf(user.getPrivilegeAttackLock()));	// ATTACK_LOCK
			stmtP.setString(15,String.valueOf(user.getPrivilegeDateLock())); 	// DATE_LOCK
			stmtP.setString(16,String.valueOf(0));	// TEMPLATE
			stmtP.setString(17,String.valueOf(user.getPrivilegeShowInfo()));	// SHOW_INFO
			stmtP.setString(18,String.valueOf(0));	// SHOW_LOG
			stmtP.setString(19,String.valueOf(0)); 	// AUDIT
			stmtP.setString(20,String.valueOf(user.getPrivilegeSubAudit())); 	// SUB_AUDIT

			// REGIST_DATE and UPDATE_DATE each read the clock separately, so the two can differ by
			// a few milliseconds.
			stmtP.setTimestamp(21,new Timestamp(System.currentTimeMillis()));	// REGIST_DATE
			stmtP.setTimestamp(22,new Timestamp(System.currentTimeMillis()));	// UPDATE_DATE
			stmtP.setString(23,loginUser.getLoginID());	// UPDATE_ID

			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch(SQLException sqlex){
			throw new CommonException("SYS019");
		}
	}

	/**
	 * BIRTHDAY, BLOOD and INPUT_DATE come from the fields strBirthday, strBlood and strInput_date,
	 * not from the User. They must be set before this call, or the values left from an earlier
	 * call are stored.
	 */
	protected void createUserInfoInsertQuery(jp.co.caldabex.nanako.admin.model.User user) throws CommonException{
		StringBuffer sbUserInfo = new StringBuffer();
		sbUserInfo.append( "insert into user_info");
		sbUserInfo.append(" (USER_ID, GROUP_ID, BIRTHDAY, BLOOD, DELETE_FLAG, EMPLOYEE_NUM, INPUT_DATE, EXT_NUM, RUBY, OTHER1, OTHER2, OTHER3, OTHER4)");
		sbUserInfo.append(" values (?,?,?,?,'0',?,?,?,?,?,?,?,?)");

		try{
			stmtP = connNanakoDB.prepareStatement(sbUserInfo.toString());
			stmtP.setString(1,user.getUserID());	// USER_ID
			stmtP.setInt(2,user.getGroupID());		// GROUP_ID
			stmtP.setString(3,strBirthday);	// BIRTHDAY
			stmtP.setString(4,strBlood);	// BLOOD
			stmtP.setString(5,user.getEmployeeNum());	// EMPLOYEE_NUM
			stmtP.setString(6,strInput_date);			// INPUT_DATE
			stmtP.setString(7,user.getExtNum());	// EXT_NUM
			stmtP.setString(8,user.getRuby());	// RUBY
			stmtP.setString(9,user.getOther1());	// OTHER1
			stmtP.setString(10,user.getOther2());	// OTHER2
			stmtP.setString(11,user.getOther3()); 	// OTHER3
			stmtP.setString(12,user.getOther4()); 	// OTHER4

			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch(SQLException sqlex){
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Binds 25 placeholders; DELETE_FLAG is the literal '0'. The char and flag getters are bound
	 * as one-character strings through String.valueOf. The counts ATTACK_NUM, ACCESS_NUM and
	 * CONFIRMATION_TIMES are bound as ints.
	 */
	protected void createLockInfoInsertQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException{
		StringBuffer sbLockInfo = new StringBuffer();
		sbLockInfo.append( "insert into lock_info (");
		sbLockInfo.append( "USER_ID,GROUP_ID" );
		sbLockInfo.append( ",FORCED,TIME_LOCK_START,TIME_LOCK_END,DATE_LOCK_START,DATE_LOCK_END" );
		sbLockInfo.append( ",WDAY_LOCK_SUN,WDAY_LOCK_MON,WDAY_LOCK_TUE,WDAY_LOCK_WED,WDAY_LOCK_THU,WDAY_LOCK_FRI,WDAY_LOCK_SAT" );
		sbLockInfo.append( ",ATTACK_FLAG,ATTACK_NUM,ALERT,ATTACK_LOCK" );
		sbLockInfo.append( ",ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES,INVALID_FLAG" );
		sbLockInfo.append( ",REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG" );
		sbLockInfo.append( ") values (" );
		sbLockInfo.append( "?,?" ); 						// USER_ID, GROUP_ID
		sbLockInfo.append( ",?,?,?,?,?" ); 					// FORCED, TIME_LOCK_START, TIME_LOCK_END, DATE_LOCK_START, DATE_LOCK_END
		sbLockInfo.append( ",?,?,?,?,?,?,?" ); 				// WDAY_LOCK_SUN ... WDAY_LOCK_SAT
		sbLockInfo.append( ",?,?,?,?" ); 					// ATTACK_FLAG, ATTACK_NUM, ALERT, ATTACK_LOCK
		sbLockInfo.append( ",?,?,?,?" ); 					// ACCESS_FLAG, ACCESS_NUM, CONFIRMATION_TIMES, INVALID_FLAG
		sbLockInfo.append( ",?,?,?,'0'" ); 				// REGIST_DATE, UPDATE_DATE, UPDATE_ID, DELETE_FLAG
		sbLockInfo.append( ")" );

		try{
			stmtP = connNanakoDB.prepareStatement(sbLockInfo.toString());

			stmtP.setString(1,user.getUserID());	// USER_ID
			stmtP.setInt(2,user.getGroupID());		// GROUP_ID
			stmtP.setString(3, String.valueOf(user.getForced()));			// FORCED
			stmtP.setString(4, user.getTimeLockStart());	// TIME_LOCK_START
			stmtP.setString(5, user.getTimeLockEnd());		// TIME_LOCK_END
			stmtP.setString(6, user.getDateLockStart());	// DATE_LOCK_START
			stmtP.setString(7, user.getDateLockEnd());		// DATE_LOCK_END
			stmtP.setString(8, String.valueOf(user.getWdayLockSun())); // WDAY_LOCK_SUN
			stmtP.setString(9, String.valueOf(user.getWdayLockMon())); // WDAY_LOCK_MON
			stmtP.setString(10, String.valueOf(user.getWdayLockTue())); // WDAY_LOCK_TUE
			stmtP.setString(11, String.valueOf(user.getWdayLockWed())); // WDAY_LOCK_WED
			stmtP.setString(12, String.valueOf(user.getWdayLockThu())); // WDAY_LOCK_THU
			stmtP.setString(13, String.valueOf(user.getWdayLockFri())); // WDAY_LOCK_FRI
			stmtP.setString(14, String.valueOf(user.getWdayLockSat())); // WDAY_LOCK_SAT
			stmtP.setString(15, String.valueOf(user.getAttackFlag())); // ATTACK_FLAG
			stmtP.setInt(16, user.getAttackNum());					// ATTACK_NUM
			stmtP.setString(17, String.valueOf(user.getAlert())); 			// ALERT
			stmtP.setString(18, String.valueOf(user.getAttackLock())); 		// ATTACK_LOCK
			stmtP.setString(19, String.valueOf(user.getAccessFlag())); 		// ACCESS_FLAG
			stmtP.setInt(20, user.getAccessNum());					// ACCESS_NUM
			stmtP.setInt(21, user.getConfirmationTimes()); 			// CONFIRMATION_TIMES
			stmtP.setString(22, String.valueOf(user.getInvalidFlag())); 	// INVALID_FLAG
			stmtP.setTimestamp(23,new Timestamp(System.currentTimeMillis()));	// REGIST_DATE
			stmtP.setTimestamp(24,new Timestamp(System.currentTimeMillis()));	// UPDATE_DATE
			stmtP.setString(25,loginUser.getLoginID());	// UPDATE_ID

			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch(SQLException sqlex){
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Inserts only the first alias of the user. An empty alias list throws
	 * IndexOutOfBoundsException, and a List that is not an ArrayList fails the cast. Neither is
	 * caught by the SQLException handler.
	 */
	protected void createAliasInsertQuery(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User user) throws CommonException{
		StringBuffer sbAlias = new StringBuffer();
		sbAlias.append( "insert into alias");
		sbAlias.append( " (LOGIN_ID,USER_ID,GROUP_ID,LAST_LOGIN_DATE,METHOD,IMAGE,SETUP_DATE,VALID_TERM,ATTACK_COUNT,IMAGE_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG,PW_CHANGE)");
		// PW_CHANGE is the literal '1' for every new alias row.
		sbAlias.append( " values (?,?,?,?,?,?,?,?,?,?,?,?,?,'0','1')");

		try{
			ArrayList aliasList = (ArrayList)user.getAlias();
			Alias mAlias = (Alias) aliasList.get(0);

			String login_id = mAlias.getLoginID();		// LOGIN_ID
			logger.debug("loginID:" + login_id);
			int method = mAlias.getMethod();			// METHOD
			logger.debug("method:" + method);
			long lSetupDate = System.currentTimeMillis(); 		// SETUP_DATE
			logger.debug("lSetupDate:" + lSetupDate);

			// generateValidTerm must run before validTerm is bound below. It uses lSetupDate, so
			// VALID_TERM is measured from the same instant as SETUP_DATE.
			super.generateValidTerm(lSetupDate);	// VALID_TERM
			// Sets strDefault_password and strDefPwType, which are bound as IMAGE and IMAGE_FLAG.
			// This must happen before the binding.
			this.generatePassword();
			logger.debug("strDefault_password:" + strDefault_password);	// IMAGE
			logger.debug("strDefPwType:" + strDefPwType);

			stmtP = connNanakoDB.prepareStatement(sbAlias.toString());
			stmtP.setString(1,login_id);	// LOGIN_ID
			stmtP.setString(2,user.getUserID());	// USER_ID
			stmtP.setInt(3,user.getGroupID());		// GROUP_ID
			// Timestamp(0) is the epoch and stands in for "never logged in", since the column gets
			// a value instead of null.
			stmtP.setTimestamp(4,new Timestamp(0)); 			// LAST_LOGIN_DATE
			stmtP.setInt(5,method);									// METHOD
			stmtP.setString(6,strDefault_password);	// IMAGE
			stmtP.setTimestamp(7,new Timestamp(lSetupDate));	// SETUP_DATE
			stmtP.setTimestamp(8,new Timestamp(validTerm));		// VALID_TERM
			stmtP.setInt(9,0);										// ATTACK_COUNT
			// A password type of "3" gives IMAGE_FLAG "0". Any other type gives "1". strDefPwType
			// must be non-null here.
			stmtP.setString(10,strDefPwType.equals("3")?"0":"1");			// IMAGE_FLAG
			stmtP.setTimestamp(11,new Timestamp(System.currentTimeMillis()));	// REGIST_DATE
			stmtP.setTimestamp(12,new Timestamp(System.currentTimeMillis()));	// UPDATE_DATE
			stmtP.setString(13,loginUser.getLoginID());	// UPDATE_ID
			logger.debug("stmtP.Query > " + stmtP.toString());
		} catch(SQLException sqlex){
			throw new CommonException("SYS019");
		}
	}
}
