/*
 * Loads one user's account rows through the UserAll query base and copies them into a model
 * LoginUserEntity. The public String constructor splits a realm-qualified login ID into a group ID
 * and a bare login ID, using the configured separator, and hands both to the UserAll constructor.
 * The int/String constructor takes the two values already split. get() starts again from the first
 * loaded row, so it can be called more than once, wherever the cursor was left.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.nanako.util.Utils;

import org.apache.log4j.Logger;

public class LoginUserEntity extends UserAll {
	
	static Logger logger = Logger.getLogger( "bean.LoginUserEntity" );

	public LoginUserEntity( int group_id, String login_id ) throws Exception {
		super( group_id, login_id );
	}

	/**
	 * ログインID（レルム付きも可）からグループを求めて読み込みます。
	 * レルム区切り文字の後ろをレルムとしてグループを探し、見つからない場合は行のない結果になります。
	 * @param login_id ログインID（例: user@realm）
	 */
	public LoginUserEntity( String login_id ) throws Exception {
		this( login_id, Utils.getRelmeSeparator( ) );
	}

	/**
	 * Private so the separator is fetched once and shared by both conversions. A this(...) call
	 * must be the first statement, so the separator cannot be kept in a local variable first.
	 */
	private LoginUserEntity( String login_id, String realmSeparator ) throws Exception {
		super( Utils.convGroupID( login_id, realmSeparator ), Utils.convLoginID( login_id, realmSeparator ) );
	}

	@Override
	public jp.co.caldabex.nanako.admin.model.LoginUserEntity get( ) throws SQLException  {

		jp.co.caldabex.nanako.admin.model.LoginUserEntity mdlLoingUser = new jp.co.caldabex.nanako.admin.model.LoginUserEntity( );

		// Every row writes into the same model object, so with several rows the last one wins.
		// With no rows, the model is returned without any setter having been called.
		for( beforeFirst( ) ; next( ) ; ) {
			
			mdlLoingUser.setLoginID( getString( "LOGIN_ID" ) );
			
			mdlLoingUser.setUserID( getString( "USER_ID" ) );
			
			mdlLoingUser.setGroupID( getInt( "GROUP_ID" ) );
			
			mdlLoingUser.setKind( getInt( "KIND" ) );
			
			mdlLoingUser.setName( getString( "NAME" ) );

			mdlLoingUser.setMail( getString( "MAIL" ) );
			
			mdlLoingUser.setPost( getString( "POST" ) );
			
			mdlLoingUser.setBelong( getString( "BELONG" ) );
			
			mdlLoingUser.setGsbLevel( getInt( "GSB_LEVEL" ) );
			
			mdlLoingUser.setIsbGroup( getInt( "ISB_GROUP" ) );
			
			// ADMIN and the other flag columns below are read as strings and parsed, so a null or
			// non-numeric value stops get() with a NumberFormatException. Counters such as
			// ATTACK_NUM and ACCESS_NUM use getInt instead.
			mdlLoingUser.setPrivilegeAdmin( Integer.parseInt( getString( "ADMIN" ) ) );
			
			mdlLoingUser.setPrivilegeSubAdmin( Integer.parseInt( getString( "SUB_ADMIN" )  ) );
			
			mdlLoingUser.setPrivilegeGroupManager( Integer.parseInt( getString( "GROUP_MANAGER" )  ) );
			
			mdlLoingUser.setPrivilegeAttackLock( Integer.parseInt( getString( "ATTACK_LOCK_USER" )  ) );
			
			mdlLoingUser.setPrivilegeDateLock( Integer.parseInt( getString( "DATE_LOCK" ) ) );
			
			mdlLoingUser.setPrivilegeShowInfo( Integer.parseInt( getString( "SHOW_INFO" )  ) );
			
			mdlLoingUser.setPrivilegeAudit( Integer.parseInt( getString( "AUDIT" ) ) );
			
			mdlLoingUser.setPrivilegeSubAudit( Integer.parseInt( getString( "SUB_AUDIT" ) ) );
			
			mdlLoingUser.setBirthday( getString( "BIRTHDAY" ) );
			
			mdlLoingUser.setBlood( getString( "BLOOD" ) );
			
			mdlLoingUser.setEmployeeNum( getString( "EMPLOYEE_NUM" ) );
			
			mdlLoingUser.setInputDate( getString( "INPUT_DATE" ) );
			
			mdlLoingUser.setExtNum( getString( "EXT_NUM" ) );
			
			mdlLoingUser.setRuby( getString( "RUBY" ) );
			
			mdlLoingUser.setOther1( getString( "OTHER1" ) );
			
			mdlLoingUser.setOther2( getString( "OTHER2" ) );
			
			mdlLoingUser.setOther3( getString( "OTHER3" ) );
			
			mdlLoingUser.setOther4( getString( "OTHER4" ) );
			
			mdlLoingUser.setForced( Integer.parseInt( getString( "FORCED" ) ) );
			
			mdlLoingUser.setTimeLockStart( getString( "TIME_LOCK_START" ) );
			
			mdlLoingUser.setTimeLockEnd( getString( "TIME_LOCK_END" ) );
			
			mdlLoingUser.setDateLockStart( getString( "DATE_LOCK_START" ) );
			
			mdlLoingUser.setDateLockEnd( getString( "DATE_LOCK_END" ) );
			
			mdlLoingUser.setWdayLockSun( Integer.parseInt( getString( "WDAY_LOCK_SUN" )  ) );
			
			mdlLoingUser.setWdayLockMon( Integer.parseInt( getString( "WDAY_LOCK_MON" ) ) );
			
			mdlLoingUser.setWdayLockTue( Integer.parseInt( getString( "WDAY_LOCK_TUE" )  ) );
			
			mdlLoingUser.setWdayLockWed( Integer.parseInt( getString( "WDAY_LOCK_WED" )  ) );
			
			mdlLoingUser.setWdayLockThu( Integer.parseInt( getString( "WDAY_LOCK_THU" )  ) );
			
			mdlLoingUser.setWdayLockFri( Integer.parseInt( getString( "WDAY_LOCK_FRI" ) ) );
			
			mdlLoingUser.setWdayLockSat( Integer.parseInt( getString( "WDAY_LOCK_SAT" )  ) );
			
			mdlLoingUser.setAttackFlag( Integer.parseInt( getString( "ATTACK_FLAG" ) ) );
			
			mdlLoingUser.setAttackNum( getInt( "ATTACK_NUM" ) );
			
			mdlLoingUser.setAlert( Integer.parseInt( getString( "ALERT" ) ) );
			
			mdlLoingUser.setAttackLock( Integer.parseInt( getString( "ATTACK_LOCK" )  ) );
			
			mdlLoingUser.setAccessFlag( Integer.parseInt( getString( "ACCESS_FLAG" ) ) );
			
			mdlLoingUser.setAccessNum( getInt( "ACCESS_NUM" ) );
			
			mdlLoingUser.setConfirmationTimes( getInt( "CONFIRMATION_TIMES" ) );
			
			mdlLoingUser.setInvalidFlag( Integer.parseInt( getString( "INVALID_FLAG" ) ) );
			
			/*** Alias ***/
			jp.co.caldabex.nanako.admin.model.Alias alias = new jp.co.caldabex.nanako.admin.model.Alias( getString( "LOGIN_ID" ), getInt( "GROUP_ID" ) );
			
			alias.setLastLoginDate( getString( "LAST_LOGIN_DATE" ) );
			
			alias.setValidTerm( getString( "VALID_TERM" ) );
			
			// A new Alias is built for each row from that row's LOGIN_ID and GROUP_ID, its
			// last-login date and its validity term. It replaces any alias set by an earlier row.
			mdlLoingUser.setAlias( alias );
				
		}

		return mdlLoingUser;
	}
}
