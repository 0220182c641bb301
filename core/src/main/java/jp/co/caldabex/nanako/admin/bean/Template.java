/*
 * Loads one row of the template table for a user and group and turns it into a template model.
 * Each constructor builds its SELECT with MessageFormat and hands it to CachedBean, either by the
 * NANAKODB name or over a caller's Connection; most then call first(). get() rewinds the cursor,
 * copies the first row's columns into a new model and returns it. If there is no row, only the
 * attack count is filled in, from SetupInfo's FAILED_NUM.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * The public column-name constants are the keys that convertRow2Model passes to getString and
 * getInt, so they must match the select lists.
 */
public class Template extends CachedBean {
	/** SQL */
	private static final String SQL_BASE = "select"
		+ " USER_ID,GROUP_ID,POST,BELONG,GSB_LEVEL,ISB_GROUP,ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK_PRIVILEGE,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT,FORCED,TIME_LOCK_START,TIME_LOCK_END,DATE_LOCK_START,DATE_LOCK_END,WDAY_LOCK_SUN,WDAY_LOCK_MON,WDAY_LOCK_TUE,WDAY_LOCK_WED,WDAY_LOCK_THU,WDAY_LOCK_FRI,WDAY_LOCK_SAT,ATTACK_FLAG,ATTACK_NUM,ATTACK_LOCK,ALERT,ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES,INVALID_FLAG,OTHER1,OTHER2,OTHER3,OTHER4,DELETE_FLAG"
		+ " from template where USER_ID = ''{0}'' and coalesce(GROUP_ID,0) = {1,number,#}";
	/**
	 * Same query as SQL_BASE plus DELETE_FLAG != '1'. In this class only the login constructor
	 * uses it, so a template marked deleted is never returned at login.
	 */
	private static final String SQL_BASE_DELETE_NONE = "select"
		+ " USER_ID,GROUP_ID,POST,BELONG,GSB_LEVEL,ISB_GROUP,ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK_PRIVILEGE,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT,FORCED,TIME_LOCK_START,TIME_LOCK_END,DATE_LOCK_START,DATE_LOCK_END,WDAY_LOCK_SUN,WDAY_LOCK_MON,WDAY_LOCK_TUE,WDAY_LOCK_WED,WDAY_LOCK_THU,WDAY_LOCK_FRI,WDAY_LOCK_SAT,ATTACK_FLAG,ATTACK_NUM,ATTACK_LOCK,ALERT,ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES,INVALID_FLAG,OTHER1,OTHER2,OTHER3,OTHER4,DELETE_FLAG"
		+ " from template where DELETE_FLAG != ''1'' and USER_ID = ''{0}'' and coalesce(GROUP_ID,0) = {1,number,#}";

	/** フィールド */
	public static final String USER_ID="USER_ID";
	/**
	 * GROUP_ID, FILE_EXCHANGE, TEMPLATE, SHOW_LOG, ATTACK_LOCK, CONFIRMATION_TIMES and DELETE_FLAG
	 * are selected but never copied into the model, so those model fields keep their defaults.
	 */
	public static final String GROUP_ID="GROUP_ID";
	public static final String POST="POST";
	public static final String BELONG="BELONG";
	public static final String GSB_LEVEL="GSB_LEVEL";
	public static final String ISB_GROUP="ISB_GROUP";
	public static final String ADMIN="ADMIN";
	public static final String SUB_ADMIN="SUB_ADMIN";
	public static final String FILE_EXCHANGE="FILE_EXCHANGE";
	public static final String GROUP_MANAGER="GROUP_MANAGER";
	public static final String ATTACK_LOCK_PRIVILEGE="ATTACK_LOCK_PRIVILEGE";
	public static final String DATE_LOCK="DATE_LOCK";
	public static final String TEMPLATE="TEMPLATE";
	public static final String SHOW_INFO="SHOW_INFO";
	public static final String SHOW_LOG="SHOW_LOG";
	public static final String AUDIT="AUDIT";
	public static final String SUB_AUDIT="SUB_AUDIT";
	public static final String FORCED="FORCED";
	public static final String TIME_LOCK_START="TIME_LOCK_START";
	public static final String TIME_LOCK_END="TIME_LOCK_END";
	public static final String DATE_LOCK_START="DATE_LOCK_START";
	public static final String DATE_LOCK_END="DATE_LOCK_END";
	public static final String WDAY_LOCK_SUN="WDAY_LOCK_SUN";
	public static final String WDAY_LOCK_MON="WDAY_LOCK_MON";
	public static final String WDAY_LOCK_TUE="WDAY_LOCK_TUE";
	public static final String WDAY_LOCK_WED="WDAY_LOCK_WED";
	public static final String WDAY_LOCK_THU="WDAY_LOCK_THU";
	public static final String WDAY_LOCK_FRI="WDAY_LOCK_FRI";
	public static final String WDAY_LOCK_SAT="WDAY_LOCK_SAT";
	public static final String ATTACK_FLAG="ATTACK_FLAG";
	public static final String ATTACK_NUM="ATTACK_NUM";
	public static final String ATTACK_LOCK="ATTACK_LOCK";
	public static final String ALERT="ALERT";
	public static final String ACCESS_FLAG="ACCESS_FLAG";
	public static final String ACCESS_NUM="ACCESS_NUM";
	public static final String CONFIRMATION_TIMES="CONFIRMATION_TIMES";
	public static final String INVALID_FLAG="INVALID_FLAG";
	public static final String OTHER1="OTHER1";
	public static final String OTHER2="OTHER2";
	public static final String OTHER3="OTHER3";
	public static final String OTHER4="OTHER4";
	public static final String DELETE_FLAG="DELETE_FLAG";
	
	/** 定数 */
	private static final String NANAKODB = "nanakodb";
	
	/** ログ */
	static Logger logger = Logger.getLogger("bean.Template");	
	
	/**
	 * コンストラクタ
	 * 無条件で ID = "" & グループID = -1で検索する。何も見つからず、FirstしないCachedBeanクラスを返す.
	 * @throws Exception
	 */
	public Template() throws Exception {
		// No first() here, yet get() still works, because convertRow2Model rewinds with
		// beforeFirst(). When no row matches, the SetupInfo default is used.
		super(NANAKODB, MessageFormat.format(SQL_BASE, new Object[] {"", new Integer(-1)}));
	}

	/**
	 * コンストラクタ
	 * ユーザーIDとグループNOから検索する
	 * @param userId ユーザID
	 * @throws Exception
	 */
	public Template(String userId, int groupId) throws Exception {
		// The user ID is passed through Utilities.SQLEscape before it goes inside the quoted
		// literal; '' in the pattern is MessageFormat's escape for one quote. Because of coalesce,
		// groupId 0 also matches rows whose GROUP_ID is NULL. {1,number,#} prints 12345 as
		// "12345", with no grouping comma.
		super(NANAKODB, MessageFormat.format(SQL_BASE, new Object[] {Utilities.SQLEscape(userId), new Integer(groupId)}));
		first();
	}
	
	/**
	 * コンストラクタ
	 * ユーザーIDとグループNOから検索する（ログイン時）
	 * @param loginUser	ログインユーザ
	 * @throws Exception
	 */
	public Template(LoginUserEntity loginUser) throws Exception {
		// loginUser must not be null, since its getters are called before the query runs.
		super(NANAKODB, MessageFormat.format(SQL_BASE_DELETE_NONE, new Object[] {Utilities.SQLEscape(loginUser.getUserID()), new Integer(loginUser.getGroupID())}));
		first();
	}
	
	/**
	 * コンストラクタ
	 * ユーザーIDとグループNOから検索する
	 * @param userId ユーザID
	 * @throws Exception
	 */
	public Template(Connection con, String userId, int groupId) throws java.sql.SQLException {
		// Runs on the caller's connection rather than one opened by name, so only SQLException is
		// declared.
		super(con, MessageFormat.format(SQL_BASE, new Object[] {Utilities.SQLEscape(userId), new Integer(groupId)}));
		first();
	};
	
	/**
	 * モデルに変換
	 * @return Template
	 * @throws Exception
	 * @throws SQLException
	 */
	public jp.co.caldabex.nanako.admin.model.Template get() throws SQLException, Exception {
		// Always returns a model, never null. With no matching row, the model holds only the
		// default attack count.
		jp.co.caldabex.nanako.admin.model.Template template = convertRow2Model();
		return template;
	}
	
	/**
	 * レコードをモデルへ変換
	 * 
	 * @return	Template DB行の値を設定したTemplateモデル
	 * @exception	SQLException	SQLエラー
	 * @exception	Exception			エンティティ生成に失敗
	 */
	private jp.co.caldabex.nanako.admin.model.Template convertRow2Model() throws SQLException, Exception {
		//行の先頭に戻す
		beforeFirst();
		//******************************************************
		// Modelの中身を設定する.
		//******************************************************
		jp.co.caldabex.nanako.admin.model.Template template = new jp.co.caldabex.nanako.admin.model.Template();

		//次の行へ移動
		if(this.next()) {
			//各変数の設定.
			template.setUserID(this.getString(Template.USER_ID));
			// Text columns are copied as they are; GSB_LEVEL and ISB_GROUP below are read with
			// getInt.
			template.setPost(this.getString(Template.POST));
			template.setBelong(this.getString(Template.BELONG));
			template.setGsbLevel(this.getInt(Template.GSB_LEVEL));
			template.setIsbGroup(this.getInt(Template.ISB_GROUP));
			// The privilege and flag columns are fetched as strings and parsed, so each must hold
			// decimal digits (for example "1" gives 1). A NULL or non-numeric value makes
			// Integer.parseInt throw NumberFormatException, which ends get().
			template.setPrivilegeAdmin(Integer.parseInt(this.getString(Template.ADMIN)));
			template.setPrivilegeSubAdmin(Integer.parseInt(this.getString(Template.SUB_ADMIN)));
			template.setPrivilegeGroupManager(Integer.parseInt(this.getString(Template.GROUP_MANAGER)));
			template.setPrivilegeAttackLock(Integer.parseInt(this.getString(Template.ATTACK_LOCK_PRIVILEGE)));
			template.setPrivilegeDateLock(Integer.parseInt(this.getString(Template.DATE_LOCK)));
			template.setPrivilegeShowInfo(Integer.parseInt(this.getString(Template.SHOW_INFO)));
			template.setPrivilegeAudit(Integer.parseInt(this.getString(Template.AUDIT)));
			template.setPrivilegeSubAudit(Integer.parseInt(this.getString(Template.SUB_AUDIT)));
			template.setForced(Integer.parseInt(this.getString(Template.FORCED)));
			// The time lock bounds stay as raw strings, while the date lock bounds below go
			// through getTimestampString.
			template.setTimeLockStart(this.getString(Template.TIME_LOCK_START));
			template.setTimeLockEnd(this.getString(Template.TIME_LOCK_END));
			template.setDateLockStart(this.getTimestampString(Template.DATE_LOCK_START));
			template.setDateLockEnd(this.getTimestampString(Template.DATE_LOCK_END));
			// There is one lock flag per weekday, Sunday through Saturday, each parsed like the
			// privilege flags.
			template.setWdayLockSun(Integer.parseInt(this.getString(Template.WDAY_LOCK_SUN)));
			template.setWdayLockMon(Integer.parseInt(this.getString(Template.WDAY_LOCK_MON)));
			template.setWdayLockTue(Integer.parseInt(this.getString(Template.WDAY_LOCK_TUE)));
			template.setWdayLockWed(Integer.parseInt(this.getString(Template.WDAY_LOCK_WED)));
			template.setWdayLockThu(Integer.parseInt(this.getString(Template.WDAY_LOCK_THU)));
			template.setWdayLockFri(Integer.parseInt(this.getString(Template.WDAY_LOCK_FRI)));
			template.setWdayLockSat(Integer.parseInt(this.getString(Template.WDAY_LOCK_SAT)));
			template.setAttackFlag(Integer.parseInt(this.getString(Template.ATTACK_FLAG)));
			// The attack and access counts are numeric columns read with getInt, unlike their flag
			// columns, which are parsed from strings.
			template.setAttackNum(this.getInt(Template.ATTACK_NUM));
			template.setAlert(Integer.parseInt(this.getString(Template.ALERT)));
			template.setAccessFlag(Integer.parseInt(this.getString(Template.ACCESS_FLAG)));
			template.setAccessNum(this.getInt(Template.ACCESS_NUM));
			template.setInvalidFlag(Integer.parseInt(this.getString(Template.INVALID_FLAG)));
			// The four spare text columns are copied unchanged.
			template.setOther1(this.getString(Template.OTHER1));
			template.setOther2(this.getString(Template.OTHER2));
			template.setOther3(this.getString(Template.OTHER3));
			template.setOther4(this.getString(Template.OTHER4));
		} else {
			// No template row was found, so the attack count falls back to FAILED_NUM from the
			// setup row. The other fields keep the model's own defaults.
			SetupInfo setup_info = new SetupInfo();
			setup_info.first();
			int iFailed_num = setup_info.getInt("FAILED_NUM");
			// The SetupInfo bean is closed as soon as its one value has been read.
			setup_info.close();
			
			// デフォルトを設定
			template.setAttackNum(iFailed_num);
		}
		
		// ※ 取得されなかったカラムはオブジェクトのデフォルト値となる
		

		return template;
	}	

	/**
	 * コンストラクタ
	 * ユーザIDとWHERE句の断片（Utils.makeWhereStringが作る"and (GROUP_ID ...)"）から検索する
	 * @param userId ユーザID
	 * @param strWhere 追加の条件
	 */
	public Template(String userId, String strWhere) throws Exception {
		// The SQL is assembled as SQL_BASE_WHERE, then " where USER_ID = 'x' ", then strWhere
		// appended verbatim. For user abc and strWhere "and (GROUP_ID = 1)", the query ends in
		// "where USER_ID = 'abc' and (GROUP_ID = 1)". Deleted rows are not filtered out.
		super(NANAKODB, SQL_BASE_WHERE + MessageFormat.format(" where USER_ID = ''{0}'' ", new Object[] {Utilities.SQLEscape(userId)}) + strWhere);
		first();
	}

	/**
	 * Has no WHERE clause, because the string constructor supplies one. It is a compile-time
	 * constant, so using it in that constructor before this declaration is allowed.
	 */
	private static final String SQL_BASE_WHERE = "select"
		+ " USER_ID,GROUP_ID,POST,BELONG,GSB_LEVEL,ISB_GROUP,ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK_PRIVILEGE,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT,FORCED,TIME_LOCK_START,TIME_LOCK_END,DATE_LOCK_START,DATE_LOCK_END,WDAY_LOCK_SUN,WDAY_LOCK_MON,WDAY_LOCK_TUE,WDAY_LOCK_WED,WDAY_LOCK_THU,WDAY_LOCK_FRI,WDAY_LOCK_SAT,ATTACK_FLAG,ATTACK_NUM,ATTACK_LOCK,ALERT,ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES,INVALID_FLAG,OTHER1,OTHER2,OTHER3,OTHER4,DELETE_FLAG"
		+ " from template";
}
