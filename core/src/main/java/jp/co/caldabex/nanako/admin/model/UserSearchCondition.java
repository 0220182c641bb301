/*
 * Holds the search conditions for a user search and turns them into an SQL query string. Callers
 * fill the fields in one of two ways: through the ON/OFF, AND/OR and login-date setters, or
 * through the string setters that parse form values such as "1". getQuery then calls
 * createSearchBean. That method copies every field into a new Search bean, recoding each value on
 * the way, validates any explicit login date and cleans up the sort settings. It then asks the
 * bean for the query in either "MODEL" or "PWP" mode. Each call builds a fresh bean, so the query
 * always reflects the field values at the moment of the call.
 */
package jp.co.caldabex.nanako.admin.model;

import jp.co.caldabex.nanako.admin.bean.Search;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.CommonException;

/**
 * ユーザー検索のСQL文作成処理を行なうクラスです
 * 必要な情報はインスタンスフィールドで持ち
 * 処理も、保有している情報で処理ができる
 *
 */
public class UserSearchCondition extends Model {
	/* 定数 */
	public static final int SWITCH_AND				= 1;						// switch_userをANDにする
	/**
	 * The switch fields only ever hold SWITCH_AND (1) or SWITCH_OR (2), because every setter
	 * assigns one of these two constants. createSearchBean maps 1 to "AND" and any other value to
	 * "OR".
	 */
	public static final int SWITCH_OR				= 2;						// switch_userをORにする

	/**
	 * The check flags only ever hold CHECK_ON (1) or CHECK_OFF (0). createSearchBean passes ON to
	 * the bean as "1" and OFF as the empty string.
	 */
	public static final int CHECK_ON				= 1;						// 検索条件をONにする
	public static final int CHECK_OFF				= 0;						// 検索条件をOFFにする

	/**
	 * A group_id equal to GROUP_NONE (0) is sent to the bean as an empty string rather than "0".
	 * Because of this, 0 cannot be used as a real group ID for filtering.
	 */
	public static final int GROUP_NONE				= 0;						// グループを設定しない

	/**
	 * The login_select field stays within 0 to 7. setLogin_Select ignores any other number, and
	 * the named setters only assign these constants. NONE is passed to the bean as an empty
	 * string; every other value is passed as its decimal text, for example THIS_WEEK becomes "3".
	 */
	public static final int LOGIN_SELECT_NONE		= 0;						// ログイン日の自由設定を指定しない
	public static final int LOGIN_SELECT_TODAY		= 1;						// ログイン日に今日を指定する
	public static final int LOGIN_SELECT_YESTERDAY	= 2;						// ログイン日に昨日を指定する
	public static final int LOGIN_SELECT_THIS_WEEK	= 3;						// ログイン日に今週を指定する
	public static final int LOGIN_SELECT_LAST_WEEK	= 4;						// ログイン日に先週を指定する
	public static final int LOGIN_SELECT_THIS_MONTH	= 5;						// ログイン日に今月を指定する
	public static final int LOGIN_SELECT_LAST_MONTH	= 6;						// ログイン日に先月を指定する
	public static final int LOGIN_SELECT_NEVER		= 7;						// ログイン日に一度もログインしていないものを指定する

	/* インスタンスフィールド */
	private String		user_id					= "";
	private String		login_id				= "";
	private int			switch_user				= SWITCH_OR;
	private String		name					= "";
	private String		ruby					= "";
	private String		employee_num			= "";
	private String		post					= "";
	private String		belong					= "";
	private String		other1					= "";
	private String		other2					= "";
	private String		other3					= "";
	private String		other4					= "";
	private String		mail					= "";
	/**
	 * Starts at GROUP_NONE, so a new condition applies no group filter unless setGroupID is
	 * called.
	 */
	private int			group_id				= GROUP_NONE;
	private int			switch_user_info		= SWITCH_OR;
	private int			lock_force				= CHECK_OFF;
	private int			lock_time				= CHECK_OFF;
	private int			lock_date				= CHECK_OFF;
	private int			lock_wday				= CHECK_OFF;
	private int			lock_attack				= CHECK_OFF;
	private int			lock_access				= CHECK_OFF;
	private int			switch_lock				= SWITCH_OR;
	private int			sub_admin				= CHECK_OFF;
	private int			group_manager			= CHECK_OFF;
	private int			sub_audit				= CHECK_OFF;
	private int			lock_info_time			= CHECK_OFF;
	private int			lock_info_date			= CHECK_OFF;
	private int			lock_info_wday			= CHECK_OFF;
	private int			lock_info_attack		= CHECK_OFF;
	private int			lock_info_access		= CHECK_OFF;
	private int			lock_info_invalid		= CHECK_OFF;
	private int			switch_lock_info		= SWITCH_OR;
	private int			fixpw					= CHECK_OFF;
	private int			imagepw					= CHECK_OFF;
	private int			alarm					= CHECK_OFF;
	private int			expire					= CHECK_OFF;
	/**
	 * The three login date parts are kept as the caller's raw strings. createSearchBean validates
	 * them only when all three are non-empty, but always passes the unpadded originals to the
	 * bean.
	 */
	private int			login_select			= LOGIN_SELECT_NONE;
	private String		login_year				= "";
	private String		login_month				= "";
	private String		login_day				= "";
	/**
	 * The sort key and direction are stored as given. createSearchBean later replaces a sort key
	 * that is not column-shaped with "USER_ID", and any order other than DESC with "ASC".
	 */
	private String		sortkey					= "USER_ID";
	private String		order					= "ASC";

	/**
	 * Default Constructor
	 */
	public UserSearchCondition() {
	}

	/**
	 * 引数のログイン情報から検索文(SQL文)を作成します
	 *
	 * @param LoginUserEntity loginUser ログイン情報エンティティ
	 * @return String 作成した検索文
	 * @exception CommonException Search生成時の例外
	 */
	public String getQuery(LoginUserEntity loginUser) throws CommonException {
		// Builds the bean first. A bad login date or any other CommonException therefore surfaces
		// before a query is requested.
		String retSql = "";
		Search searchBean = createSearchBean();
		// Passes the logged-in user's group ID and kind as decimal strings, together with the mode
		// "MODEL". The Search bean uses these to produce the SQL text that is returned.
		retSql = searchBean.getSearchQuery(
							String.valueOf(loginUser.getGroupID()),
							String.valueOf(loginUser.getKind()),
							"MODEL");
		return retSql;
	}

	/**
	 * 引数のログイン情報からPWP用の検索文(SQL文)を作成します
	 *
	 * @param LoginUserEntity loginUser ログイン情報エンティティ
	 * @param String pwp PWP用の検索文を作成する指定(値は使用しない)
	 * @return String 作成した検索文
	 * @exception CommonException Search生成時の例外
	 */
	public String getQuery(LoginUserEntity loginUser, String pwp) throws CommonException {
		// The pwp argument is never read. Choosing this overload is the only thing that selects
		// the "PWP" mode below.
		String retSql = "";
		Search searchBean = createSearchBean();
		// Identical to the one-argument getQuery except that the mode string is "PWP", so both
		// overloads share the same conditions and the same validation.
		retSql = searchBean.getSearchQuery(
							String.valueOf(loginUser.getGroupID()),
							String.valueOf(loginUser.getKind()),
							"PWP");
		return retSql;
	}

	/**
	 * 検索に必要な条件を渡すためのBeanを生成します
	 *
	 * @return Search 生成したSearchオブジェクト
	 * @exception CommonException Search生成時の例外
	 */
	private Search createSearchBean() throws CommonException {
		// A new bean is created on every call, so nothing from an earlier query carries over. The
		// local copies of the constants below are just shorter names for the comparisons.
		Search searchBean = new Search();
		final int iCheckOn = CHECK_ON;
		final int iSwitchAnd = SWITCH_AND;
		String value = "";

		searchBean.setUserID(getUserID());
		searchBean.setLoginID(getLoginID());
		// Turns the numeric switch into the SQL keyword the bean expects. For example, switch_user
		// = 1 gives "AND", and 2 gives "OR".
		value = ((getSwitchUser() == iSwitchAnd) ? "AND" : "OR");
		searchBean.setSwitch_User(value);
		searchBean.setName(getName());
		searchBean.setRuby(getRuby());
		searchBean.setEmployee_num(getEmployeeNum());
		searchBean.setPost(getPost());
		searchBean.setBelong(getBelong());
		searchBean.setOther1(getOther1());
		searchBean.setOther2(getOther2());
		searchBean.setOther3(getOther3());
		searchBean.setOther4(getOther4());
		searchBean.setMail(getMail());
		// A group ID of 0 means no group condition and becomes ""; any other value such as 12
		// becomes "12".
		value = ((getGroupID() == UserSearchCondition.GROUP_NONE) ? "" : String.valueOf(getGroupID()));
		searchBean.setGroupID(value);
		value = ((getSwitchUserInfo() == iSwitchAnd) ? "AND" : "OR");
		searchBean.setSwitch_User_Info(value);
		// For a flag that is ON, String.valueOf(1) gives "1". For a flag that is OFF, the result
		// is "" rather than "0", so the bean sees the condition as absent. The same pattern
		// repeats for every check flag below.
		value = ((getLockForced() == iCheckOn) ? String.valueOf(getLockForced()) : "");
		searchBean.setLock_Force(value);
		value = ((getLockTime() == iCheckOn) ? String.valueOf(getLockTime()) : "");
		searchBean.setLock_Time(value);
		value = ((getLockDate() == iCheckOn) ? String.valueOf(getLockDate()) : "");
		searchBean.setLock_Date(value);
		value = ((getLockWday() == iCheckOn) ? String.valueOf(getLockWday()) : "");
		searchBean.setLock_Wday(value);
		value = ((getLockAttack() == iCheckOn) ? String.valueOf(getLockAttack()) : "");
		searchBean.setLock_Attack(value);
		value = ((getLockAccess() == iCheckOn) ? String.valueOf(getLockAccess()) : "");
		searchBean.setLock_Access(value);
		// The lock conditions have their own AND/OR switch, separate from the user-text switch and
		// the user-info switch.
		value = ((getSwitchLock() == iSwitchAnd) ? "AND" : "OR");
		searchBean.setSwitch_Lock(value);
		value = ((getSubAdmin() == iCheckOn) ? String.valueOf(getSubAdmin()) : "");
		searchBean.setSub_Admin(value);
		value = ((getGroupManager() == iCheckOn) ? String.valueOf(getGroupManager()) : "");
		searchBean.setGroup_Manager(value);
		value = ((getLockInfoTime() == iCheckOn) ? String.valueOf(getLockInfoTime()) : "");
		searchBean.setLock_Info_Time(value);
		value = ((getLockInfoDate() == iCheckOn) ? String.valueOf(getLockInfoDate()) : "");
		searchBean.setLock_Info_Date(value);
		value = ((getLockInfoWday() == iCheckOn) ? String.valueOf(getLockInfoWday()) : "");
		searchBean.setLock_Info_Wday(value);
		value = ((getLockInfoAttack() == iCheckOn) ? String.valueOf(getLockInfoAttack()) : "");
		searchBean.setLock_Info_Attack(value);
		value = ((getLockInfoAccess() == iCheckOn) ? String.valueOf(getLockInfoAccess()) : "");
		searchBean.setLock_Info_Access(value);
		value = ((getLockInfoInvalid() == iCheckOn) ? String.valueOf(getLockInfoInvalid()) : "");
		searchBean.setLock_Info_Invalid(value);
		value = ((getSwitchLockInfo() == iSwitchAnd) ? "AND" : "OR");
		searchBean.setSwitch_Lock_Info(value);
		value = ((getFixPw() == iCheckOn) ? String.valueOf(getFixPw()) : "");
		searchBean.setFixpw(value);
		value = ((getImagePw() == iCheckOn) ? String.valueOf(getImagePw()) : "");
		searchBean.setImagepw(value);
		value = ((getAlarm() == iCheckOn) ? String.valueOf(getAlarm()) : "");
		searchBean.setAlarm(value);
		value = ((getExpire() == iCheckOn) ? String.valueOf(getExpire()) : "");
		searchBean.setExpire(value);
		// The date is validated only when year, month and day are all non-null and non-empty. If
		// any part is missing, the check is skipped and whatever was given is still passed to the
		// bean.
		if (getLoginYear() != null && !getLoginYear().equals("")
				&& getLoginMonth() != null && !getLoginMonth().equals("")
				&& getLoginDay() != null && !getLoginDay().equals("")) {
			String paramM = getLoginMonth();
			String paramD = getLoginDay();
			// Pads a one-digit month or day with a leading zero so that the concatenated string is
			// fixed-width. For example, month "3" and day "7" become "03" and "07", giving year
			// followed by "0307".
			if (paramM.length() == 1) {
				paramM = "0" + paramM;
			}
			if (paramD.length() == 1) {
				paramD = "0" + paramD;
			}
			// The padded year, month and day are joined into one string and checked by
			// ParameterCheck.isDateFormatString. The padded copies are used only for this check.
			if (!ParameterCheck.isDateFormatString(getLoginYear() + paramM + paramD)) {
				// Rejects an impossible or badly formed login date. The query is never built for
				// it, and the caller receives CommonException with the code "USC001".
				throw new CommonException("USC001");
			}
		}
		// Sends the preset login-date choice as text, or as "" when no preset is chosen. This is
		// independent of the explicit year, month and day fields set just below.
		value = ((getLoginSelect() == UserSearchCondition.LOGIN_SELECT_NONE) ? "" : String.valueOf(getLoginSelect()));
		searchBean.setLogin_Select(value);
		// The raw, unpadded strings are passed on here. For example, month "3" reaches the bean as
		// "3", not "03".
		searchBean.setLogin_Year(getLoginYear());
		searchBean.setLogin_Month(getLoginMonth());
		searchBean.setLogin_Day(getLoginDay());

		// ソート順の設定
		searchBean.setOrder("DESC".equalsIgnoreCase(order) ? "DESC" : "ASC");
		// Only a key shaped like a column name is passed through; anything else falls back to
		// "USER_ID". For example, "LOGIN_ID" or "u.NAME" is kept, while "NAME DESC" or "1" is
		// replaced.
		searchBean.setSortkey(isColumnName(sortkey) ? sortkey : "USER_ID");

		return searchBean;
	}

	/**
	 * ソートキーが列名の形式かどうかを判定します
	 *
	 * @param key ソートキー
	 * @return boolean 列名の形式ならtrue
	 */
	private static boolean isColumnName(String key) {
		// The key must start with a letter or underscore, followed only by letters, digits,
		// underscores or dots. Null and the empty string both return false, since the pattern
		// needs at least one character.
		return key != null && key.matches("[A-Za-z_][A-Za-z0-9_.]*");
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param user_id	ユーザーID
	 */
	public void setUserID(String user_id) {
		this.user_id = user_id;
	}
	public String getUserID() {
		return user_id;
	}
	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param login_id	ログインID
	 */
	public void setLoginID(String login_id) {
		this.login_id = login_id;
	}
	public String getLoginID() {
		return login_id;
	}
	/**
	 * フィールドを更新する
	 */
	public void setAND2SwitchUser() {
		switch_user = UserSearchCondition.SWITCH_AND;
	}
	public void setOR2SwitchUser() {
		switch_user = UserSearchCondition.SWITCH_OR;
	}
	public int getSwitchUser() {
		return switch_user;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param name	名前
	 */
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param ruby	振り仮名
	 */
	public void setRuby(String ruby) {
		this.ruby = ruby;
	}
	public String getRuby() {
		return ruby;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param employee_num	社員番号
	 */
	public void setEmployeeNum(String employee_num) {
		this.employee_num = employee_num;
	}
	public String getEmployeeNum() {
		return employee_num;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param post	役職
	 */
	public void setPost(String post) {
		this.post = post;
	}
	public String getPost() {
		return post;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param belong	所属情報
	 */
	public void setBelong(String belong) {
		this.belong = belong;
	}
	public String getBelong() {
		return belong;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param other1	その他1
	 */
	public void setOther1(String other1) {
		this.other1 = other1;
	}
	public String getOther1() {
		return other1;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param other2	その他2
	 */
	public void setOther2(String other2) {
		this.other2 = other2;
	}
	public String getOther2() {
		return other2;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param other3	その他3
	 */
	public void setOther3(String other3) {
		this.other3 = other3;
	}
	public String getOther3() {
		return other3;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param other4	その他4
	 */
	public void setOther4(String other4) {
		this.other4 = other4;
	}
	public String getOther4() {
		return other4;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param mail	メールアドレス
	 */
	public void setMail(String mail) {
		this.mail = mail;
	}
	public String getMail() {
		return mail;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param group_id	グループID
	 */
	public void setGroupID(int group_id) {
		this.group_id = group_id;
	}
	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param group_name	グループID(文字列)
	 */
	public void setGroupID(String group_name) throws CommonException {
		// Integer.parseInt throws NumberFormatException, an unchecked exception rather than
		// CommonException, when the text is null, empty or not a decimal integer. For example,
		// "abc" fails while "12" sets group_id to 12.
		this.group_id = Integer.parseInt(group_name);
	}
	public int getGroupID() {
		return group_id;
	}

	/**
	 * フィールドを更新する
	 */
	public void setAND2SwitchUserInfo() {
		switch_user_info = UserSearchCondition.SWITCH_AND;
	}
	public void setOR2SwitchUserInfo() {
		switch_user_info = UserSearchCondition.SWITCH_OR;
	}
	public int getSwitchUserInfo() {
		return switch_user_info;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockForced() {
		lock_force = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockForced() {
		lock_force = UserSearchCondition.CHECK_OFF;
	}
	public int getLockForced() {
		return lock_force;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockTime() {
		lock_time = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockTime() {
		lock_time = UserSearchCondition.CHECK_OFF;
	}
	public int getLockTime() {
		return lock_time;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockDate() {
		lock_date = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockDate() {
		lock_date = UserSearchCondition.CHECK_OFF;
	}
	public int getLockDate() {
		return lock_date;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockWday() {
		lock_wday = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockWday() {
		lock_wday = UserSearchCondition.CHECK_OFF;
	}
	public int getLockWday() {
		return lock_wday;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockAttack() {
		lock_attack = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockAttack() {
		lock_attack = UserSearchCondition.CHECK_OFF;
	}
	public int getLockAttack() {
		return lock_attack;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockAccess() {
		lock_access = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockAccess() {
		lock_access = UserSearchCondition.CHECK_OFF;
	}
	public int getLockAccess() {
		return lock_access;
	}

	/**
	 * フィールドを更新する
	 */
	public void setAND2SwitchLock() {
		switch_lock = UserSearchCondition.SWITCH_AND;
	}
	public void setOR2SwitchLock() {
		switch_lock = UserSearchCondition.SWITCH_OR;
	}
	public int getSwitchLock() {
		return switch_lock;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockInfoTime() {
		lock_info_time = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockInfoTime() {
		lock_info_time = UserSearchCondition.CHECK_OFF;
	}
	public int getLockInfoTime() {
		return lock_info_time;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockInfoDate() {
		lock_info_date = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockInfoDate() {
		lock_info_date = UserSearchCondition.CHECK_OFF;
	}
	public int getLockInfoDate() {
		return lock_info_date;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockInfoWday() {
		lock_info_wday = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockInfoWday() {
		lock_info_wday = UserSearchCondition.CHECK_OFF;
	}
	public int getLockInfoWday() {
		return lock_info_wday;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockInfoAttack() {
		lock_info_attack = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockInfoAttack() {
		lock_info_attack = UserSearchCondition.CHECK_OFF;
	}
	public int getLockInfoAttack() {
		return lock_info_attack;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockInfoAccess() {
		lock_info_access = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockInfoAccess() {
		lock_info_access = UserSearchCondition.CHECK_OFF;
	}
	public int getLockInfoAccess() {
		return lock_info_access;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2LockInfoInvalid() {
		lock_info_invalid = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2LockInfoInvalid() {
		lock_info_invalid = UserSearchCondition.CHECK_OFF;
	}
	public int getLockInfoInvalid() {
		return lock_info_invalid;
	}

	/**
	 * フィールドを更新する
	 */
	public void setAND2SwitchLockInfo() {
		switch_lock_info = UserSearchCondition.SWITCH_AND;
	}
	public void setOR2SwitchLockInfo() {
		switch_lock_info = UserSearchCondition.SWITCH_OR;
	}
	public int getSwitchLockInfo() {
		return switch_lock_info;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2FixPw() {
		fixpw = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2FixPw() {
		fixpw = UserSearchCondition.CHECK_OFF;
	}
	public int getFixPw() {
		return fixpw;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2ImagePw() {
		imagepw = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2ImagePw() {
		imagepw = UserSearchCondition.CHECK_OFF;
	}
	public int getImagePw() {
		return imagepw;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2Alarm() {
		alarm = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2Alarm() {
		alarm = UserSearchCondition.CHECK_OFF;
	}
	public int getAlarm() {
		return alarm;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2Expire() {
		expire = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2Expire() {
		expire = UserSearchCondition.CHECK_OFF;
	}
	public int getExpire() {
		return expire;
	}

	/**
	 * フィールドを更新する
	 */
	public void setNONE2LoginSelect() {
		login_select = UserSearchCondition.LOGIN_SELECT_NONE;
	}
	public void setTODAY2LoginSelect() {
		login_select = UserSearchCondition.LOGIN_SELECT_TODAY;
	}
	public void setYESTERDAY2LoginSelect() {
		login_select = UserSearchCondition.LOGIN_SELECT_YESTERDAY;
	}
	public void setTHISWEEK2LoginSelect() {
		login_select = UserSearchCondition.LOGIN_SELECT_THIS_WEEK;
	}
	public void setLASTWEEK2LoginSelect() {
		login_select = UserSearchCondition.LOGIN_SELECT_LAST_WEEK;
	}
	public void setTHISMONTH2LoginSelect() {
		login_select = UserSearchCondition.LOGIN_SELECT_THIS_MONTH;
	}
	public void setLASTMONTH2LoginSelect() {
		login_select = UserSearchCondition.LOGIN_SELECT_LAST_MONTH;
	}
	public void setNEVER2LoginSelect() {
		login_select = UserSearchCondition.LOGIN_SELECT_NEVER;
	}
	public int getLoginSelect() {
		return login_select;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param year	年
	 */
	public void setLoginYear(String year) {
		login_year = year;
	}
	public String getLoginYear() {
		return login_year;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param month	月
	 */
	public void setLoginMonth(String month) {
		login_month = month;
	}
	public String getLoginMonth() {
		return login_month;
	}

	/**
	 * 引数に渡された情報でフィールドを更新する
	 *
	 * @param day	日
	 */
	public void setLoginDay(String day) {
		login_day = day;
	}
	public String getLoginDay() {
		return login_day;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2SubAdmin() {
		sub_admin = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2SubAdmin() {
		sub_admin = UserSearchCondition.CHECK_OFF;
	}
	public int getSubAdmin() {
		return sub_admin;
	}

	/**
	 * フィールドを更新する
	 */
	public void setON2GroupManager() {
		group_manager = UserSearchCondition.CHECK_ON;
	}
	public void setOFF2GroupManager() {
		group_manager = UserSearchCondition.CHECK_OFF;
	}
	public int getGroupManager() {
		return group_manager;
	}

	/**
	 * ソート条件を取得・更新する
	 */
	public String getSortkey() {
		return sortkey;
	}
	public String getOrder() {
		return order;
	}
	public void setSortkey(String sortkey) {
		this.sortkey = sortkey;
	}
	public void setOrder(String order) {
		this.order = order;
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param switch_user	"1"なら１、それ以外は全て２
	 */
	public void setSwitch_User(String switch_user) {
		if (switch_user != null) {
			// Compares against Integer.toString(SWITCH_AND), which is "1". Only the exact string
			// "1" selects AND. Any other text, such as "AND" or " 1", selects OR.
			if (switch_user.equals(Integer.toString(SWITCH_AND))) {
				setAND2SwitchUser();
			} else {
				setOR2SwitchUser();
			}
		} else {
			// A null argument resets the switch to OR instead of keeping the previous value.
			setOR2SwitchUser();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param switch_user_info	"1"なら１、それ以外は全て２
	 */
	public void setSwitch_User_Info(String switch_user_info) {
		if (switch_user_info != null) {
			if (switch_user_info.equals(Integer.toString(SWITCH_AND))) {
				setAND2SwitchUserInfo();
			} else {
				setOR2SwitchUserInfo();
			}
		} else {
			setOR2SwitchUserInfo();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_force	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Force(String lock_force) {
		if (lock_force != null) {
			// Compares against Integer.toString(CHECK_ON), which is "1". So "1" turns the flag on,
			// while "0", "on", "" or null all turn it off. Every string flag setter below follows
			// this rule.
			if (lock_force.equals(Integer.toString(CHECK_ON))) {
				setON2LockForced();
			} else {
				setOFF2LockForced();
			}
		} else {
			setOFF2LockForced();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_time	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Time(String lock_time) {
		if (lock_time != null) {
			if (lock_time.equals(Integer.toString(CHECK_ON))) {
				setON2LockTime();
			} else {
				setOFF2LockTime();
			}
		} else {
			setOFF2LockTime();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_date	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Date(String lock_date) {
		if (lock_date != null) {
			if (lock_date.equals(Integer.toString(CHECK_ON))) {
				setON2LockDate();
			} else {
				setOFF2LockDate();
			}
		} else {
			setOFF2LockDate();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_wday	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Wday(String lock_wday) {
		if (lock_wday != null) {
			if (lock_wday.equals(Integer.toString(CHECK_ON))) {
				setON2LockWday();
			} else {
				setOFF2LockWday();
			}
		} else {
			setOFF2LockWday();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_attack	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Attack(String lock_attack) {
		if (lock_attack != null) {
			if (lock_attack.equals(Integer.toString(CHECK_ON))) {
				setON2LockAttack();
			} else {
				setOFF2LockAttack();
			}
		} else {
			setOFF2LockAttack();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_access	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Access(String lock_access) {
		if (lock_access != null) {
			if (lock_access.equals(Integer.toString(CHECK_ON))) {
				setON2LockAccess();
			} else {
				setOFF2LockAccess();
			}
		} else {
			setOFF2LockAccess();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param switch_lock	"1"なら１、それ以外は全て２
	 */
	public void setSwitch_Lock(String switch_lock) {
		if (switch_lock != null) {
			// The lock switch uses the same rule as the other string switch setters: "1" means
			// AND, and everything else, including null, means OR.
			if (switch_lock.equals(Integer.toString(SWITCH_AND))) {
				setAND2SwitchLock();
			} else {
				setOR2SwitchLock();
			}
		} else {
			setOR2SwitchLock();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param sub_admin	"1"ならON、それ以外は全てOFF
	 */
	public void setSub_Admin(String sub_admin) {
		if (sub_admin != null) {
			if (sub_admin.equals(Integer.toString(CHECK_ON))) {
				setON2SubAdmin();
			} else {
				setOFF2SubAdmin();
			}
		} else {
			setOFF2SubAdmin();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param group_manager	"1"ならON、それ以外は全てOFF
	 */
	public void setGroup_Manager(String group_manager) {
		if (group_manager != null) {
			if (group_manager.equals(Integer.toString(CHECK_ON))) {
				setON2GroupManager();
			} else {
				setOFF2GroupManager();
			}
		} else {
			setOFF2GroupManager();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_info_time	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Info_Time(String lock_info_time) {
		if (lock_info_time != null) {
			if (lock_info_time.equals(Integer.toString(CHECK_ON))) {
				setON2LockInfoTime();
			} else {
				setOFF2LockInfoTime();
			}
		} else {
			setOFF2LockInfoTime();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_info_date	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Info_Date(String lock_info_date) {
		if (lock_info_date != null) {
			if (lock_info_date.equals(Integer.toString(CHECK_ON))) {
				setON2LockInfoDate();
			} else {
				setOFF2LockInfoDate();
			}
		} else {
			setOFF2LockInfoDate();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_info_wday	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Info_Wday(String lock_info_wday) {
		if (lock_info_wday != null) {
			if (lock_info_wday.equals(Integer.toString(CHECK_ON))) {
				setON2LockInfoWday();
			} else {
				setOFF2LockInfoWday();
			}
		} else {
			setOFF2LockInfoWday();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_info_attack	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Info_Attack(String lock_info_attack) {
		if (lock_info_attack != null) {
			if (lock_info_attack.equals(Integer.toString(CHECK_ON))) {
				setON2LockInfoAttack();
			} else {
				setOFF2LockInfoAttack();
			}
		} else {
			setOFF2LockInfoAttack();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_info_access	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Info_Access(String lock_info_access) {
		if (lock_info_access != null) {
			if (lock_info_access.equals(Integer.toString(CHECK_ON))) {
				setON2LockInfoAccess();
			} else {
				setOFF2LockInfoAccess();
			}
		} else {
			setOFF2LockInfoAccess();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param lock_info_invalid	"1"ならON、それ以外は全てOFF
	 */
	public void setLock_Info_Invalid(String lock_info_invalid) {
		if (lock_info_invalid != null) {
			// This is the only string setter for lock_info_invalid, and it follows the same
			// "1"-means-ON rule as the other flags.
			if (lock_info_invalid.equals(Integer.toString(CHECK_ON))) {
				setON2LockInfoInvalid();
			} else {
				setOFF2LockInfoInvalid();
			}
		} else {
			setOFF2LockInfoInvalid();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param switch_lock_info	"1"なら１、それ以外は全て２
	 */
	public void setSwitch_Lock_Info(String switch_lock_info) {
		if (switch_lock_info != null) {
			if (switch_lock_info.equals(Integer.toString(SWITCH_AND))) {
				setAND2SwitchLockInfo();
			} else {
				setOR2SwitchLockInfo();
			}
		} else {
			setOR2SwitchLockInfo();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param fixpw	"1"ならON、それ以外は全てOFF
	 */
	public void setFixpw(String fixpw) {
		if (fixpw != null) {
			if (fixpw.equals(Integer.toString(CHECK_ON))) {
				setON2FixPw();
			} else {
				setOFF2FixPw();
			}
		} else {
			setOFF2FixPw();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param imagepw	"1"ならON、それ以外は全てOFF
	 */
	public void setImagepw(String imagepw) {
		if (imagepw != null) {
			if (imagepw.equals(Integer.toString(CHECK_ON))) {
				setON2ImagePw();
			} else {
				setOFF2ImagePw();
			}
		} else {
			setOFF2ImagePw();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param alarm	"1"ならON、それ以外は全てOFF
	 */
	public void setAlarm(String alarm) {
		if (alarm != null) {
			if (alarm.equals(Integer.toString(CHECK_ON))) {
				setON2Alarm();
			} else {
				setOFF2Alarm();
			}
		} else {
			setOFF2Alarm();
		}
	}

	/**
	 * 引数に渡された文字でフィールドを更新する
	 *
	 * @param expire	"1"ならON、それ以外は全てOFF
	 */
	public void setExpire(String expire) {
		if (expire != null) {
			if (expire.equals(Integer.toString(CHECK_ON))) {
				setON2Expire();
			} else {
				setOFF2Expire();
			}
		} else {
			setOFF2Expire();
		}
	}

	/**
	 * 引数に渡された値でフィールドを更新する
	 * 存在する値以外の場合は、何も変更しない
	 *
	 * @param login_select	ログイン日設定値
	 */
	public void setLogin_Select(int login_select) {
		// Each constant is checked in turn. An unknown number, such as 8 or -1, leaves
		// login_select at its previous value rather than resetting it to NONE, so the field stays
		// within 0 to 7.
		if (login_select == UserSearchCondition.LOGIN_SELECT_NONE) {
			setNONE2LoginSelect();
		} else if (login_select == UserSearchCondition.LOGIN_SELECT_TODAY) {
			setTODAY2LoginSelect();
		} else if (login_select == UserSearchCondition.LOGIN_SELECT_YESTERDAY) {
			setYESTERDAY2LoginSelect();
		} else if (login_select == UserSearchCondition.LOGIN_SELECT_THIS_WEEK) {
			setTHISWEEK2LoginSelect();
		} else if (login_select == UserSearchCondition.LOGIN_SELECT_LAST_WEEK) {
			setLASTWEEK2LoginSelect();
		} else if (login_select == UserSearchCondition.LOGIN_SELECT_THIS_MONTH) {
			setTHISMONTH2LoginSelect();
		} else if (login_select == UserSearchCondition.LOGIN_SELECT_LAST_MONTH) {
			setLASTMONTH2LoginSelect();
		} else if (login_select == UserSearchCondition.LOGIN_SELECT_NEVER) {
			setNEVER2LoginSelect();
		} else {
			// 何もしない
		}
	}

	/*
	 * グループ絞込み条件
	 */
	private boolean		switch_all_group		= false;					// 下位グループすべてを対象にする
	/**
	 * These group-filter settings start as false and null. They can only be changed through the
	 * accessors below.
	 */
	private boolean		switch_user_group		= false;					// groupIdListのグループ(所属グループ)で絞り込む
	private boolean		switch_policy_group		= false;					// policyIdListのグループ(ポリシーグループ)で絞り込む
	private int[]		groupIdList				= null;						// 所属グループ・参照可能グループのIDリスト
	private int[]		policyIdList			= null;						// ポリシーグループのIDリスト

	/**
	 * The three group-filter switches are independent booleans. Setting one does not change the
	 * others.
	 */
	public boolean isSwitch_all_group() {
		return switch_all_group;
	}
	public void setSwitch_all_group(boolean value) {
		this.switch_all_group = value;
	}

	public boolean isSwitch_user_group() {
		return switch_user_group;
	}
	public void setSwitch_user_group(boolean value) {
		this.switch_user_group = value;
	}

	public boolean isSwitch_policy_group() {
		return switch_policy_group;
	}
	public void setSwitch_policy_group(boolean value) {
		this.switch_policy_group = value;
	}

	/**
	 * 絞込みに使うグループIDのリスト。switch_user_groupがONのときは所属グループ、
	 * OFFのときは参照可能なグループとして使われる。
	 */
	public int[] getGroupIdList() {
		return groupIdList;
	}
	/**
	 * Stores the caller's array reference itself, and getGroupIdList returns that same reference.
	 * Any later change to the array's contents is therefore visible through this object.
	 */
	public void setGroupIdList(int[] groupIdList) {
		this.groupIdList = groupIdList;
	}

	public int[] getPolicyIdList() {
		return policyIdList;
	}
	/**
	 * Like setGroupIdList, this keeps the caller's array reference rather than a copy, and null is
	 * accepted.
	 */
	public void setPolicyIdList(int[] policyIdList) {
		this.policyIdList = policyIdList;
	}

}
