/*
 * Builds the SQL for the administrator user search from a UserSearchCondition and passes it to
 * CachedBean through the constructors. It then reads the result rows, which come one per login
 * alias, so that consecutive rows with the same USER_ID and GROUP_ID form one user. The scope
 * constructors first run a recursive group query in setLoginScope, which fills the condition's
 * group list before the search SQL is assembled. The SQL is SQL_BASE1, then the alias subquery
 * from makeAliasSql, then SQL_BASE2, the makeWhere fragments and the makeOrderBy ordering. Readers
 * such as getList, the list helpers and the paging methods walk the inherited row cursor and
 * depend on those adjacent rows; setTail reads HEAD, so it matches the page only when called after
 * HEAD has moved.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.util.Utilities;

/**
 * ユーザ検索結果List
 */
public class UserSearchList extends CachedBean {

	/* 定数 */
	private static final String SQL_BASE1
		= "select " +
			"um.USER_ID," +
			"um.GROUP_ID," +
			"um.KIND," +
			"um.NAME," +
			"um.MAIL," +
			"um.POST," +
			"um.BELONG," +
			"um.GSB_LEVEL," +
			"um.ISB_GROUP," +
			"um.ADMIN," +
			"um.SUB_ADMIN," +
			"um.FILE_EXCHANGE," +
			"um.GROUP_MANAGER," +
			"um.ATTACK_LOCK as ATTACK_LOCK_USER," +
			"um.DATE_LOCK," +
			"um.TEMPLATE," +
			"um.SHOW_INFO," +
			"um.SHOW_LOG," +
			"um.AUDIT," +
			"um.SUB_AUDIT," +
			"al.LOGIN_ID," +
			"al.LAST_LOGIN_DATE," +
			"al.METHOD," +
			"al.IMAGE," +
			"al.SETUP_DATE," +
			"al.VALID_TERM," +
			"al.ATTACK_COUNT," +
			"al.IMAGE_FLAG," +
			"al.PW_CHANGE," +
			"li.FORCED," +
			"li.TIME_LOCK_START," +
			"li.TIME_LOCK_END," +
			"li.DATE_LOCK_START," +
			"li.DATE_LOCK_END," +
			"li.WDAY_LOCK_SUN," +
			"li.WDAY_LOCK_MON," +
			"li.WDAY_LOCK_TUE," +
			"li.WDAY_LOCK_WED," +
			"li.WDAY_LOCK_THU," +
			"li.WDAY_LOCK_FRI," +
			"li.WDAY_LOCK_SAT," +
			"li.ATTACK_FLAG," +
			"li.ATTACK_NUM," +
			"li.ATTACK_LOCK," +
			"li.ALERT," +
			"li.ACCESS_FLAG," +
			"li.ACCESS_NUM," +
			"li.CONFIRMATION_TIMES," +
			"li.INVALID_FLAG," +
			"ui.BIRTHDAY," +
			"ui.BLOOD," +
			"ui.EMPLOYEE_NUM," +
			"ui.INPUT_DATE," +
			"ui.EXT_NUM," +
			"ui.RUBY," +
			"ui.OTHER1," +
			"ui.OTHER2," +
			"ui.OTHER3," +
			"ui.OTHER4," +
			"ui.INFORMATION," +
			" case when al.realm != '' then al.LOGIN_ID||si.REALM_SEPARATOR||al.REALM else al.LOGIN_ID end" +
		" from " +
			"setup_info as si," +
			"((((select * from usermaster where DELETE_FLAG != '1' and ADMIN != '1' and AUDIT != '1') as um" +
				" inner join ";
	/**
	 * Joins the alias derived table, which ALIAS2 names al, back to usermaster by USER_ID and
	 * GROUP_ID, then inner-joins user_info and lock_info. The closing parentheses match the ones
	 * opened in SQL_BASE1. Because every join here is an inner join, a user without a live alias,
	 * user_info or lock_info row never appears in the result.
	 */
	private static final String SQL_BASE2
				= " on" +
					" al.USER_ID = um.USER_ID and" +
					" al.GROUP_ID = um.GROUP_ID and" +
					" al.DELETE_FLAG != '1')" +
				" inner join user_info as ui" +
				" on ui.USER_ID = um.USER_ID" +
					" and ui.GROUP_ID = um.GROUP_ID" +
					" and ui.DELETE_FLAG != '1')" +
			" inner join lock_info as li" +
			" on li.USER_ID = um.USER_ID" +
				" and li.GROUP_ID = um.GROUP_ID" +
				" and li.DELETE_FLAG != '1')";
	/**
	 * Already holds the "where", so every fragment appended after it by makeWhere must begin with
	 * " and ".
	 */
	private static final String WHERE_BEGIN		= " where um.DELETE_FLAG != '1'";
	private static final String WHERE_AND		= " and ";
	private static final String WHERE_OR		= " or ";
	private static final String WHERE_BLOCK_BEGN= "(";
	private static final String WHERE_BLOCK_END	= ")";
	/**
	 * The templates with {0} are MessageFormat patterns, in which a doubled quote '' formats to a
	 * single SQL quote. Constants that are appended without formatting, such as WHERE_LOCK_FORCED,
	 * therefore keep ordinary single quotes.
	 */
	private static final String WHERE_USERID	= "USER_ID like ''{0}''";
	/**
	 * Used inside ALIAS1's subquery, where pi and si2 are in scope, so the search value is matched
	 * against the same realm-qualified form that SQL_BASE1 returns in its last column. The four
	 * quotes format to two, giving an SQL string literal.
	 */
	private static final String WHERE_LOGINID	= "case when pi.realm != '''' then LOGIN_ID||si2.REALM_SEPARATOR||pi.REALM else LOGIN_ID end like ''{0}''";
	private static final String WHERE_NAME		= "um.NAME like ''{0}''";
	private static final String WHERE_RUBY		= "ui.RUBY like ''{0}''";
	private static final String WHERE_EMPLOEENUM= "ui.EMPLOYEE_NUM like ''{0}''";
	private static final String WHERE_POST		= "um.POST like ''{0}''";
	private static final String WHERE_BELONG	= "um.BELONG like ''{0}''";
	private static final String WHERE_OTHER1	= "ui.OTHER1 like ''{0}''";
	private static final String WHERE_OTHER2	= "ui.OTHER2 like ''{0}''";
	private static final String WHERE_OTHER3	= "ui.OTHER3 like ''{0}''";
	private static final String WHERE_OTHER4	= "ui.OTHER4 like ''{0}''";
	private static final String WHERE_MAIL		= "um.MAIL like ''{0}''";
	private static final String WHERE_GROUPID_LIST
												= "coalesce(um.GROUP_ID,0) in ({0})";
	private static final String WHERE_LOCK_FORCED	= "li.FORCED = '1'";
	/**
	 * Matches when the current time formatted as HH:mm:ss lies outside the start-to-end window,
	 * compared as text. For example, with a window from 09:00:00 to 18:00:00 and a current time of
	 * 20:15:00, the second comparison holds and the row matches.
	 */
	private static final String WHERE_LOCK_TIME	= "(li.TIME_LOCK_START > ''{0}'' or ''{0}'' > li.TIME_LOCK_END)";
	/**
	 * Works in the same way as WHERE_LOCK_TIME but on days, using the yyyy-MM-dd form of the
	 * current date.
	 */
	private static final String WHERE_LOCK_DATE	= "(li.DATE_LOCK_START > ''{0}'' or ''{0}'' > li.DATE_LOCK_END)";
	private static final String WHERE_LOCK_WDAY_SUN
												= "li.WDAY_LOCK_SUN = '1'";
	private static final String WHERE_LOCK_WDAY_MON
												= "li.WDAY_LOCK_MON = '1'";
	private static final String WHERE_LOCK_WDAY_TUE
												= "li.WDAY_LOCK_TUE = '1'";
	private static final String WHERE_LOCK_WDAY_WED
												= "li.WDAY_LOCK_WED = '1'";
	private static final String WHERE_LOCK_WDAY_THU
												= "li.WDAY_LOCK_THU = '1'";
	private static final String WHERE_LOCK_WDAY_FRI
												= "li.WDAY_LOCK_FRI = '1'";
	private static final String WHERE_LOCK_WDAY_SAT
												= "li.WDAY_LOCK_SAT = '1'";
	private static final String WHERE_LOCK_ATTACK	= "li.ATTACK_LOCK = '1'";
	/**
	 * Matches users with access counting switched on whose ACCESS_NUM has reached
	 * CONFIRMATION_TIMES.
	 */
	private static final String WHERE_LOCK_ACCESS
												= "(li.ACCESS_FLAG = '1' and li.ACCESS_NUM = li.CONFIRMATION_TIMES)";
	private static final String WHERE_SUBADMIN	= "um.SUB_ADMIN = '1'";
	/**
	 * Leaves sub-admins out, so that when makeWherePrivilege ORs this with WHERE_SUBADMIN the two
	 * sets do not overlap.
	 */
	private static final String WHERE_GROUPMANAGER
												= "(um.GROUP_MANAGER = '1' and um.SUB_ADMIN != '1')";
	/**
	 * The "is set" tests for lock settings differ by kind: a time lock needs both ends present, a
	 * date lock needs either end, and a weekday lock needs any one day flag.
	 */
	private static final String WHERE_LOCK_INFO_TIME
												= "(li.TIME_LOCK_START is not null and " +
														"li.TIME_LOCK_END is not null)";
	private static final String WHERE_LOCK_INFO_DATE
												= "(li.DATE_LOCK_START is not null or " +
														"li.DATE_LOCK_END is not null)";
	private static final String WHERE_LOCK_INFO_WDAY
												= "(li.WDAY_LOCK_SUN = '1' or " +
														"li.WDAY_LOCK_MON = '1' or " +
														"li.WDAY_LOCK_TUE = '1' or " +
														"li.WDAY_LOCK_WED = '1' or " +
														"li.WDAY_LOCK_THU = '1' or " +
														"li.WDAY_LOCK_FRI = '1' or " +
														"li.WDAY_LOCK_SAT = '1')";
	private static final String WHERE_LOCK_INFO_ATTACK
												= "(li.ATTACK_FLAG = '1')";
	private static final String WHERE_LOCK_INFO_ACCESS
												= "(li.ACCESS_FLAG = '1')";
	private static final String WHERE_LOCK_INFO_INVALID
												= "(li.INVALID_FLAG = '1')";
	/**
	 * Unqualified, so these two work only inside ALIAS1's subquery, where IMAGE_FLAG comes from
	 * the alias table; makeAliasSql is where they are appended.
	 */
	private static final String WHERE_FIXPW		= "IMAGE_FLAG = '1'";
	private static final String WHERE_IMAGEPW	= "IMAGE_FLAG = '0'";
	/**
	 * Matches an alias whose expiry is set (different from SETUP_DATE), has not yet passed, and
	 * lies within the alarm period, which image and fixed passwords take from separate
	 * password_info columns. For example, when IMAGEPW_ALARM is 7, a non-fixed alias expiring on
	 * day D matches from D minus 7 onward.
	 */
	private static final String WHERE_ALARM		= "(VALID_TERM != SETUP_DATE" +
														" and VALID_TERM > ''{0}''" +
														" and ((IMAGE_FLAG != ''1''" +
																" and to_date(to_char(VALID_TERM,''yyyy/mm/dd''),''yyyy/mm/dd'') - pi.IMAGEPW_ALARM <= ''{0}'')" +
															" or (IMAGE_FLAG = ''1''" +
																" and to_date(to_char(VALID_TERM,''yyyy/mm/dd''),''yyyy/mm/dd'') - pi.FIXPW_ALARM <= ''{0}'')))";
	/**
	 * Matches an alias whose expiry is set and already earlier than the current time.
	 */
	private static final String WHERE_EXPIRE	= "(VALID_TERM != SETUP_DATE" +
														" and VALID_TERM < ''{0}'')";
	/**
	 * Begins with "and" because it is appended straight after the other subquery filters, and
	 * matches aliases last logged in before midnight of the given day. The #-pattern prints the
	 * year without a grouping comma. The month and day come out unpadded, so month 3 is written as
	 * 3.
	 */
	private static final String WHERE_LOGIN_ANYDAY
												= "and LAST_LOGIN_DATE < ''{0,number,#}-{1}-{2} 00:00:00'' ";
	/**
	 * Compares with a fixed timestamp literal, which getLast_Login_Date_List shows as dashes
	 * instead of a date.
	 */
	private static final String WHERE_LOGIN_YET	= "and LAST_LOGIN_DATE = '1970-01-01 09:00:00' ";

	/**
	 * Keeps every alias row of each (USER_ID, GROUP_ID) pair that has at least one live alias
	 * passing the filters appended after the final "where". The recursive part walks groupmaster
	 * down from groups 100, 1 and 2 and passes POLICY_ID to children whose POLICY_FLAG is '1'. A
	 * POLICY_ID of 100 or less reads password_info group 0: a child of group 150 that inherits
	 * gets 150, while one under 100 gets 0. The groups also supply the realm.
	 */
	private static final String ALIAS1
		= "(select " +
			"al1.*,al2.REALM " +
			"from " +
			"alias as al1 " +
			"inner join " +
			"(select " +
			"USER_ID," +
			"alias.GROUP_ID," +
			"pi.REALM " +
			"from " +
			"setup_info as si2," +
			"alias " +
			"inner join " +
			"(with recursive tempGM(REALM,GROUP_ID,PARENT_GROUP_ID,POLICY_FLAG,POLICY_ID) as " +
			"(select REALM,GROUP_ID,PARENT_GROUP_ID,POLICY_FLAG,GROUP_ID as POLICY_ID from groupmaster " +
			"where GROUP_ID = 100 or GROUP_ID = 1 or GROUP_ID = 2 " +
			"union all " +
			"select gm.REALM,gm.GROUP_ID,gm.PARENT_GROUP_ID,gm.POLICY_FLAG,case when gm.POLICY_FLAG != '1' then gm.GROUP_ID else tempGM.POLICY_ID end as POLICY_ID from groupmaster as gm inner join tempGM on tempGM.GROUP_ID = gm.PARENT_GROUP_ID) " +
			"select tempGM.REALM as REALM,tempGM.GROUP_ID,tempPi.FIXPW_ALARM,tempPi.IMAGEPW_ALARM from tempGM inner join password_info as tempPi on (case when tempGM.POLICY_ID<= 100 then 0 else tempGM.POLICY_ID end) = tempPi.GROUP_ID) as pi " +
			"on pi.GROUP_ID = alias.GROUP_ID " +
			"where DELETE_FLAG != '1' ";
	/**
	 * The group by collapses the matching aliases to one row per user, group and realm. The outer
	 * join back to al1 then brings back all of that user's alias rows, not just the ones that
	 * matched the filters.
	 */
	private static final String ALIAS2 =
			 " group by " +
			"USER_ID,alias.GROUP_ID,pi.REALM) as al2 " +
			"on al1.USER_ID = al2.USER_ID and al1.GROUP_ID = al2.GROUP_ID) as al ";

	/**
	 * The full format is used for the password expiry filters and the date and time formats for
	 * the lock filters, so the current instant can be compared as text with the stored values.
	 */
	private static final String FULL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT	= "yyyy-MM-dd";
	private static final String TIME_FORMAT	= "HH:mm:ss";

    // ユーザ画面用リソース
    static ResourceBundle rbUsr = ResourceBundle.getBundle(
		"user",Utilities.getAdminLocale());
	private static final int ERROR_GROUPID  = -1;
	/**
	 * The pool name used both for ConnectionManager in setLoginScope and for the CachedBean
	 * constructor.
	 */
	private static final String NANAKODB = "nanakodb";
	/**
	 * The 1-based number of the first user on the current page. nextList and previousList move it
	 * by the page size and setHeadReset sets it back to 1.
	 */
	public int HEAD			= 1;
  	/**
  	 * The 1-based number of the last user on the current page, filled in by setTail from HEAD.
  	 */
  	public int TAIL			= HEAD;

	/**
	 * ユーザ検索結果List コンストラクタ
	 *
	 * @param userSearchCondition ユーザ検索条件(UserSearchBean)
	 */
	public UserSearchList(UserSearchCondition userSearchCondition) throws Exception {
		// makeSqlBase and makeWhere each take their own current instant, so the alias-side filters
		// and the lock filters can use instants a moment apart. The call to first() puts the
		// cursor on the first row so that the row accessors can be used straight away.
		super(NANAKODB, makeSqlBase(userSearchCondition)
			+ makeWhere(userSearchCondition)
			+ makeOrderBy(userSearchCondition));
		first();
	}
	/**
	 * Uses the caller's connection instead of a pooled one; otherwise it builds the SQL exactly as
	 * the pooled constructor does.
	 */
	public UserSearchList(Connection con, UserSearchCondition userSearchCondition) throws SQLException {
		super(con, makeSqlBase(userSearchCondition)
			+ makeWhere(userSearchCondition)
			+ makeOrderBy(userSearchCondition));
		first();
	}

	/**
	 * ログインユーザの参照範囲で検索するコンストラクタ
	 *
	 * @param loginUser ログイン情報エンティティ
	 * @param userSearchCondition ユーザ検索条件(UserSearchBean)
	 */
	public UserSearchList(LoginUserEntity loginUser, UserSearchCondition userSearchCondition) throws Exception {
		// setLoginScope runs inside the this(...) argument, so the scope query finishes before the
		// search SQL is built. Its null connection makes it borrow and return a pooled one.
		this(setLoginScope(null, loginUser, userSearchCondition, false));
	}
	public UserSearchList(Connection con, LoginUserEntity loginUser, UserSearchCondition userSearchCondition) throws Exception {
		// The caller's connection serves both the scope query and the search.
		this(con, setLoginScope(con, loginUser, userSearchCondition, false));
	}
	/**
	 * パスワードポリシー画面用の検索コンストラクタ。ログインユーザのグループとポリシーを共有するグループだけを対象にする
	 *
	 * @param pwp PWP用の検索文を作成する指定(値は使用しない)
	 */
	public UserSearchList(LoginUserEntity loginUser, UserSearchCondition userSearchCondition, String pwp) throws Exception {
		// Passes true for the policy switch; the value of pwp is never read.
		this(setLoginScope(null, loginUser, userSearchCondition, true));
	}
	/**
	 * 指定ユーザ(USER_ID、GROUP_ID)をログインユーザの参照範囲で取得するコンストラクタ
	 */
	public UserSearchList(LoginUserEntity loginUser, User user) throws Exception {
		// makeUserCondition fixes the user's group, so setLoginScope keeps that group in the list
		// only when it falls inside the login user's scope.
		this(loginUser, makeUserCondition(user.getUserID(), null, user.getGroupID()));
	}
	public UserSearchList(Connection con, LoginUserEntity loginUser, User user) throws Exception {
		this(con, loginUser, makeUserCondition(user.getUserID(), null, user.getGroupID()));
	}
	/**
	 * API用。getList()で読む以外は3引数のものと同じ
	 */
	public UserSearchList(Connection con, LoginUserEntity loginUser, User user, String dummy) throws Exception {
		// dummy is never read.
		this(con, loginUser, user);
	}
	/**
	 * 指定ログインID(Realm付き)のユーザをログインユーザの参照範囲で取得するコンストラクタ
	 */
	public UserSearchList(LoginUserEntity loginUser, String loginID) throws Exception {
		// GROUP_NONE lets every group in scope stay in the list, and the login id is matched
		// against the realm-qualified form.
		this(loginUser, makeUserCondition(null, loginID, UserSearchCondition.GROUP_NONE));
	}

	/**
	 * ユーザID、ログインIDの完全一致(LIKEの特殊文字はエスケープされる)とグループIDだけの検索条件を作る
	 */
	private static UserSearchCondition makeUserCondition(String userID, String loginID, int groupID) {
		// Sets only these three fields; the rest keep the defaults of a new UserSearchCondition. A
		// null or empty ID means makeWhereUserIdInfo adds no filter for it.
		UserSearchCondition cond = new UserSearchCondition();
		cond.setUserID(userID);
		cond.setLoginID(loginID);
		cond.setGroupID(groupID);
		return cond;
	}

	/**
	 * The login user's group and its subgroups; login groups 0 and 1 (全社管理) stand for group
	 * 100 and its subgroups plus group 1, as in CmdUserList. POLICY_ID follows ALIAS1: a group with
	 * POLICY_FLAG '1' keeps its parent's. The parameters are the base group twice, the pwp switch
	 * and the base group again; with pwp only groups sharing the base group's policy (or the
	 * default one, POLICY_ID 100 or less) are returned.
	 */
	private static final String SQL_LOGIN_SCOPE
		= "with recursive gh(GROUP_ID,POLICY_ID) as " +
			"(select GROUP_ID,GROUP_ID from groupmaster" +
			" where DELETE_FLAG != '1' and (GROUP_ID = ? or (GROUP_ID = 1 and ? = 100))" +
			" union all " +
			"select gm.GROUP_ID,case when gm.POLICY_FLAG = '1' then gh.POLICY_ID else gm.GROUP_ID end" +
			" from groupmaster as gm inner join gh on gm.PARENT_GROUP_ID = gh.GROUP_ID" +
			" where gm.DELETE_FLAG != '1') " +
		"select GROUP_ID from gh where (not ? or POLICY_ID = ? or POLICY_ID <= 100) order by GROUP_ID";

	/**
	 * 検索条件の参照可能グループ(groupIdList)をログインユーザの参照範囲にする。
	 * 条件にグループ指定があれば範囲内のそのグループだけ(範囲外なら該当なし)。
	 * 監査側(KIND=2)のログインユーザは監査グループ(2)の指定として、KIND=2のユーザを対象にする。
	 *
	 * @param con 使用するDB接続(nullならnanakodbのプールから取得)
	 * @param pwp trueならパスワードポリシーを共有するグループに限る
	 * @return 引数の検索条件
	 */
	private static UserSearchCondition setLoginScope(Connection con, LoginUserEntity loginUser,
			UserSearchCondition cond, boolean pwp) throws SQLException, Exception {
		// Login groups 0 and 1 are mapped to 100. For example, login group 0 binds the parameters
		// (100, 100, pwp, 100), so group 1 is also seeded. Login group 150 seeds only 150 and its
		// subtree.
		int loginGroupID = loginUser.getGroupID();
		int baseGroupID = (loginGroupID != 1 && loginGroupID != 0) ? loginGroupID : 100;
		// Replaces any group the caller set, so only group 2 can survive the filter below.
		// makeWhereUserInfo then switches to KIND=2.
		if(loginUser.getKind() == 2) {
			cond.setGroupID(2);
		}
		List<Integer> ids = new ArrayList<Integer>();
		ConnectionManager connManager = null;
		// A non-null connManager records that this method borrowed the connection and must give it
		// back in the finally block.
		if(con == null) {
			connManager = ConnectionManager.getInstance();
			con = connManager.getConnection(NANAKODB);
		}
		try {
			PreparedStatement ps = con.prepareStatement(SQL_LOGIN_SCOPE);
			try {
				ps.setInt(1, baseGroupID);
				ps.setInt(2, baseGroupID);
				// Feeds the "not ?" test, so false lets every group through the policy check.
				ps.setBoolean(3, pwp);
				ps.setInt(4, baseGroupID);
				ResultSet rs = ps.executeQuery();
				while(rs.next()) {
					int id = rs.getInt(1);
					// GROUP_NONE keeps every group in scope. A specific group is kept only if the
					// scope query returns it, so a group outside the scope leaves the list empty.
					if(cond.getGroupID() == UserSearchCondition.GROUP_NONE || cond.getGroupID() == id) {
						ids.add(id);
					}
				}
				rs.close();
			} finally {
				ps.close();
			}
		} finally {
			// Frees only a borrowed connection; a connection passed in by the caller stays open.
			if(connManager != null) {
				connManager.freeConnection(NANAKODB, con);
			}
		}
		int[] groupIdList = new int[ids.size()];
		for(int i = 0; i < groupIdList.length; i++) {
			groupIdList[i] = ids.get(i);
		}
		// Changes the caller's condition object in place and returns that same object.
		cond.setGroupIdList(groupIdList);
		return cond;
	}

	/**
	 * SQL文を組み立てるメソッド
	 *
	 * @param userSearchCondition ユーザ検索条件(UserSearchBean)
	 * @return String SQL文
	 */

	private static String makeSqlBase(UserSearchCondition userSearchCondition){
		StringBuilder sb = new StringBuilder();
		// One instant is shared by every filter in the alias subquery, so the alarm and expiry
		// tests and the login presets all agree on "now".
		java.util.Date now = new java.util.Date();

		//SQL文生成
		sb.append(SQL_BASE1)
			.append(makeAliasSql(userSearchCondition,now))
			.append(SQL_BASE2);
		return sb.toString();
	}
	/**
	 * SQL文を組み立てるメソッド(サブクエリ部分)
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String SQL副問い合わせ部分の文字列
	 */
	private static String makeAliasSql(UserSearchCondition cond,
			java.util.Date now){
		StringBuilder sb = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);

		// Each fragment is either empty or begins with " and ", so they chain after ALIAS1's
		// closing "where" in any combination. ALIAS2 has to come last because it closes the
		// subquery.
		sb.append(ALIAS1)
			.append(makeWhereUserIdInfo(cond))
			.append(makeWherePassword(cond))
			.append(makeWherePasswordInfo(cond, now))
			.append(makeWhereLogin(cond, now));
			sb.append(ALIAS2);

		return sb.toString();
	}
	/**
	 * SQL文を組み立てるメソッド(メイン部分)
	 *
	 * @param userSearchCondition ユーザ検索条件(UserSearchBean)
	 * @return String SQL文
	 */
	private static String makeWhere(UserSearchCondition userSearchCondition) {
		StringBuilder sb = new StringBuilder();
		java.util.Date now = new java.util.Date();

		// makeWhereUserInfo always adds at least the KIND test, so the where clause is never just
		// WHERE_BEGIN.
		sb.append(WHERE_BEGIN)					// where um.DELETE_FLAG != '1'
			.append(makeWhereUserInfo(userSearchCondition))
			.append(makeWhereLock(userSearchCondition, now))
			.append(makeWherePrivilege(userSearchCondition))
			.append(makeWhereAccess(userSearchCondition));
		return sb.toString();
	}
	/**
	 * ソート項目を設定するSQLを生成するメソッド
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String ソート項目設定SQL文
	 */
	private static String makeOrderBy(UserSearchCondition cond) {
		StringBuilder sbTemp = new  StringBuilder();

		// INVALID_FLAG is the first key, so the requested sort applies within each value of that
		// flag.
		sbTemp.append(" order by")
			.append(" li.INVALID_FLAG");
		String strSortkey = cond.getSortkey();
		String strOrder = cond.getOrder();
		// ソート順はASC/DESCのみ許可する
		String strSafeOrder = "DESC".equalsIgnoreCase(strOrder) ? "DESC" : "ASC";
		// Turns the requested direction around and uses the raw strOrder: exactly "ASC" gives DESC
		// on every day column, and any other value gives ASC. With "ASC", '1' flags come first, so
		// users locked on Monday come first, then Tuesday, and so on through Sunday.
		if (strSortkey.equals("WDAY")) {
			String strWdayOrder = strOrder;
			strWdayOrder = strWdayOrder.equals("ASC") ? "DESC":"ASC";
			sbTemp.append(",li.WDAY_LOCK_MON ").append(strWdayOrder)
				.append(",li.WDAY_LOCK_TUE ").append(strWdayOrder)
				.append(",li.WDAY_LOCK_WED ").append(strWdayOrder)
				.append(",li.WDAY_LOCK_THU ").append(strWdayOrder)
				.append(",li.WDAY_LOCK_FRI ").append(strWdayOrder)
				.append(",li.WDAY_LOCK_SAT ").append(strWdayOrder)
				.append(",li.WDAY_LOCK_SUN ").append(strWdayOrder);
		}
		else if (strSortkey.equals("TIME_LOCK_START")
			|| strSortkey.equals("TIME_LOCK_END")
			|| strSortkey.equals("DATE_LOCK_START")
			|| strSortkey.equals("DATE_LOCK_END")
			|| strSortkey.equals("ATTACK_LOCK")
			|| strSortkey.equals("ATTACK_NUM")
			|| strSortkey.equals("ALERT")
			|| strSortkey.equals("ACCESS_NUM")
			|| strSortkey.equals("CONFIRMATION_TIMES")) {
			sbTemp.append(",li.").append(strSortkey).append(" ").append(strSafeOrder);
		}
		else if (strSortkey.equals("RUBY")
			|| strSortkey.equals("EMPLOYEE_NUM")
			|| strSortkey.equals("OTHER1")
			|| strSortkey.equals("OTHER2")
			|| strSortkey.equals("OTHER3")
			|| strSortkey.equals("OTHER4")) {
			sbTemp.append(",ui.").append(strSortkey).append(" ").append(strSafeOrder);
		}
		else if (strSortkey.equals("PRIVILEGE")) {
			String strWdayOrder = strOrder;
			strWdayOrder = strWdayOrder.equals("ASC") ? "DESC":"ASC";
			sbTemp.append(",um.SUB_ADMIN ").append(strWdayOrder)
				.append(",um.GROUP_MANAGER ").append(strWdayOrder);
		}
		else if (strSortkey.equals("GSB_LEVEL")
			|| strSortkey.equals("ISB_GROUP")) {
			// GSB_LEVEL及びISB_GROUPの場合はSUB_ADMINを先にソートする
			sbTemp.append(",um.SUB_ADMIN ").append(strSafeOrder)
				.append(",um.").append(strSortkey).append(" ").append(strSafeOrder);
		}
		else {
			// ソート項目は列名として有効な文字のみ許可する
			String strSafeSortkey = strSortkey.matches("\\w+") ? strSortkey : "USER_ID";
			sbTemp.append(",um.").append(strSafeSortkey).append(" ").append(strSafeOrder);
		}

		// ソート項目順で一意になる保証がないため、二次ソートとしてUSER_ID昇順を追加する
		if(!cond.getSortkey().equals("USER_ID")){
			sbTemp.append(",um.USER_ID");
		}
		// 二次ソートとしてGROUP_ID昇順を追加する
		if(!cond.getSortkey().equals("GROUP_ID")){
			sbTemp.append(",um.GROUP_ID");
		}
		// Every earlier key comes from usermaster, lock_info or user_info, each with one row per
		// user, so one user's alias rows stay adjacent. Within them the most recent login comes
		// first. getList and the cursor helpers depend on that adjacency.
		sbTemp.append(",al.LAST_LOGIN_DATE DESC");
		return sbTemp.toString();
	}
	/**
	 * ユーザID、ログインID絞込み条件WHERE句を生成するメソッド
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String ユーザID、ログインID絞込み条件WHERE句文字列
	 */
	private static String makeWhereUserIdInfo(UserSearchCondition cond) {
		// These filters go inside ALIAS1's subquery, where the unqualified USER_ID refers to the
		// alias table.
		List<String> temp = new ArrayList<String>();
		if(cond.getUserID() != null && !cond.getUserID().equals("")){
			temp.add(MessageFormat.format(WHERE_USERID,
				Utilities.SQLEscape4Search(cond.getUserID())));
		}
		if(cond.getLoginID() != null && !cond.getLoginID().equals("")){
			temp.add(MessageFormat.format(WHERE_LOGINID,
				Utilities.SQLEscape4Search(cond.getLoginID())));
		}

		StringBuilder sb = new StringBuilder();
		// With both IDs given, getSwitchUser picks AND (1) or OR (2) between them, and the pair is
		// wrapped in one parenthesised block.
		if(temp.size() != 0){
			sb.append(WHERE_AND) 
				.append(WHERE_BLOCK_BEGN).append(temp.get(0));
			for(int i=1;i<temp.size();i++){
				if(cond.getSwitchUser() == 1){			// AND
					sb.append(WHERE_AND);
				}else if(cond.getSwitchUser() == 2){	// OR
					sb.append(WHERE_OR);
				}
				sb.append(temp.get(i));
			}
			sb.append(WHERE_BLOCK_END);
		}
		return sb.toString();
	}
	/**
	 * ユーザ属性絞込み条件WHERE句を生成するメソッド
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String ユーザ属性絞込み条件WHERE句文字列
	 */
	private static String makeWhereUserInfo(UserSearchCondition cond) {
		// The attribute filters are gathered first and joined into one block further down, so AND
		// or OR applies only among them and never to the KIND or group tests.
		List<String> temp = new ArrayList<String>();
		if(cond.getName() != null && !cond.getName().equals("")){
			temp.add(MessageFormat.format(WHERE_NAME,
				Utilities.SQLEscape4Search(cond.getName())));
		}
		if(cond.getRuby() != null && !cond.getRuby().equals("")){
			temp.add(MessageFormat.format(WHERE_RUBY,
				Utilities.SQLEscape4Search(cond.getRuby())));
		}
		if(cond.getEmployeeNum() != null && !cond.getEmployeeNum().equals("")){
			temp.add(MessageFormat.format(WHERE_EMPLOEENUM,
				Utilities.SQLEscape4Search(cond.getEmployeeNum())));
		}
		if(cond.getPost() != null && !cond.getPost().equals("")){
			temp.add(MessageFormat.format(WHERE_POST,
				Utilities.SQLEscape4Search(cond.getPost())));

		}
		if(cond.getBelong() != null && !cond.getBelong().equals("")){
			temp.add(MessageFormat.format(WHERE_BELONG,
				Utilities.SQLEscape4Search(cond.getBelong())));
		}
		if(cond.getOther1() != null && !cond.getOther1().equals("")){
			temp.add(MessageFormat.format(WHERE_OTHER1,
				Utilities.SQLEscape4Search(cond.getOther1())));
		}
		if(cond.getOther2() != null && !cond.getOther2().equals("")){
			temp.add(MessageFormat.format(WHERE_OTHER2,
				Utilities.SQLEscape4Search(cond.getOther2())));
		}
		if(cond.getOther3() != null && !cond.getOther3().equals("")){
			temp.add(MessageFormat.format(WHERE_OTHER3,
				Utilities.SQLEscape4Search(cond.getOther3())));
		}
		if(cond.getOther4() != null && !cond.getOther4().equals("")){
			temp.add(MessageFormat.format(WHERE_OTHER4,
				Utilities.SQLEscape4Search(cond.getOther4())));
		}
		if(cond.getMail() != null && !cond.getMail().equals("")){
			temp.add(MessageFormat.format(WHERE_MAIL,
				Utilities.SQLEscape4Search(cond.getMail())));
		}

		// The policy group list joins the attribute block, so under OR a user matches by policy
		// group or by any attribute.
		if(cond.isSwitch_policy_group()){
			temp.add(MessageFormat.format(WHERE_GROUPID_LIST,
				Utilities.getArrayInt2String(cond.getPolicyIdList(), -1)));
		}

		StringBuilder sb = new StringBuilder();

		// 種別条件(GROUP_IDが2の場合はKIND=2、それ以外はKIND=1)
		sb.append(WHERE_AND);
		if(cond.getGroupID() == 2) sb.append("um.KIND=2");

		if(cond.getGroupID() != 2) {
			if(cond.isSwitch_user_group()){
				sb.append(MessageFormat.format(WHERE_GROUPID_LIST,
					Utilities.getArrayInt2String(cond.getGroupIdList(),-1))).append(WHERE_AND);
			}
			sb.append("um.KIND=1");
		}

		// For example, a name and a mail value with getSwitchUserInfo 2 give " and (um.NAME like
		// '…' or um.MAIL like '…')".
		if(temp.size() != 0){
			sb.append(WHERE_AND)
				.append(WHERE_BLOCK_BEGN).append(temp.get(0));
			for(int i=1;i<temp.size();i++){
				if(cond.getSwitchUserInfo() == 1){			// AND
					sb.append(WHERE_AND);
				}else if(cond.getSwitchUserInfo() == 2){	// OR
					sb.append(WHERE_OR);
				}
				sb.append(temp.get(i));
			}
			sb.append(WHERE_BLOCK_END);
		}

		// グループ指定がない場合は参照可能グループで絞り込む
		if(!cond.isSwitch_policy_group()
			&& !cond.isSwitch_user_group()) {
			sb.append(WHERE_AND);
			sb.append(WHERE_BLOCK_BEGN);
			sb.append(MessageFormat.format(WHERE_GROUPID_LIST,
				Utilities.getArrayInt2String(cond.getGroupIdList(),-1)));
			sb.append(WHERE_BLOCK_END);
		}

		return sb.toString();
	}
	/**
	 * ロック絞込み条件WHERE句を生成するメソッド
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String ロック絞込み条件WHERE句文字列
	 */
	private static String makeWhereLock(UserSearchCondition cond, java.util.Date now) {
		// The time, date and weekday filters read the shared instant from makeWhere, which is
		// separate from the one used in the alias subquery.
		List<String> temp = new ArrayList<String>();
		if(cond.getLockForced() == 1){
			temp.add(WHERE_LOCK_FORCED);
		}
		if(cond.getLockTime() == 1){
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(TIME_FORMAT);
			temp.add(MessageFormat.format(WHERE_LOCK_TIME,sdf.format(now)));
		}
		if(cond.getLockDate() == 1){
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(DATE_FORMAT);
			temp.add(MessageFormat.format(WHERE_LOCK_DATE,sdf.format(now)));
		}
		// Calendar numbers the days 1 for Sunday through 7 for Saturday, and only the flag column
		// of today's day is tested.
		if(cond.getLockWday() == 1){
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if(dayOfWeek == 1)       temp.add(WHERE_LOCK_WDAY_SUN);
			else if(dayOfWeek == 2)  temp.add(WHERE_LOCK_WDAY_MON);
			else if(dayOfWeek == 3)  temp.add(WHERE_LOCK_WDAY_TUE);
			else if(dayOfWeek == 4)  temp.add(WHERE_LOCK_WDAY_WED);
			else if(dayOfWeek == 5)  temp.add(WHERE_LOCK_WDAY_THU);
			else if(dayOfWeek == 6)  temp.add(WHERE_LOCK_WDAY_FRI);
			else if(dayOfWeek == 7)  temp.add(WHERE_LOCK_WDAY_SAT);
		}
		if(cond.getLockAttack() == 1){
			temp.add(WHERE_LOCK_ATTACK);
		}
		if(cond.getLockAccess() == 1){
			temp.add(WHERE_LOCK_ACCESS);
		}


		StringBuilder sb = new StringBuilder();
		// getSwitchLock chooses AND (1) or OR (2) between the chosen lock states.
		if(temp.size() != 0){
			sb.append(WHERE_AND)
				.append(WHERE_BLOCK_BEGN).append(temp.get(0));
			for(int i=1;i<temp.size();i++){
				if(cond.getSwitchLock() == 1){			// AND
					sb.append(WHERE_AND);
				}else if(cond.getSwitchLock() == 2){	// OR
					sb.append(WHERE_OR);
				}
				sb.append(temp.get(i));
			}
			sb.append(WHERE_BLOCK_END);
		}
		return sb.toString();
	}
	/**
	 * 特権絞込み条件WHERE句を生成するメソッド
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String 特権絞込み条件WHERE句文字列
	 */
	private static String makeWherePrivilege(UserSearchCondition cond) {
		List<String> temp = new ArrayList<String>();
		if(cond.getSubAdmin() == 1){ // 有り
			temp.add(WHERE_SUBADMIN);
		}
		if(cond.getGroupManager() == 1){ // 有り
			temp.add(WHERE_GROUPMANAGER);
		}

		StringBuilder sb = new StringBuilder();
		// Always joined with OR, so choosing both returns sub-admins together with the group
		// managers who are not sub-admins.
		if(temp.size() != 0){
			sb.append(WHERE_AND)
				.append(WHERE_BLOCK_BEGN).append(temp.get(0));
			for(int i=1;i<temp.size();i++){
				sb.append(WHERE_OR).append(temp.get(i));
			}
			sb.append(WHERE_BLOCK_END);
		}
		return sb.toString();
	}
	/**
	 * ロック設定絞込み条件WHERE句を生成するメソッド
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String ロック設定絞込み条件WHERE句文字列
	 */
	private static String makeWhereAccess(UserSearchCondition cond) {
		// Tests whether a lock is configured, not whether it is in force now; the current-state
		// tests are in makeWhereLock.
		List<String> temp = new ArrayList<String>();
		if(cond.getLockInfoTime() == 1){
			temp.add(WHERE_LOCK_INFO_TIME);
		}
		if(cond.getLockInfoDate() == 1){
			temp.add(WHERE_LOCK_INFO_DATE);
		}
		if(cond.getLockInfoWday() == 1){
			temp.add(WHERE_LOCK_INFO_WDAY);
		}
		if(cond.getLockInfoAttack() == 1){
			temp.add(WHERE_LOCK_INFO_ATTACK);
		}
		if(cond.getLockInfoAccess() == 1){
			temp.add(WHERE_LOCK_INFO_ACCESS);
		}
		if(cond.getLockInfoInvalid() == 1){
			temp.add(WHERE_LOCK_INFO_INVALID);
		}


		StringBuilder sb = new StringBuilder();
		// getSwitchLockInfo chooses AND (1) or OR (2) between the settings.
		if(temp.size() != 0){
			sb.append(WHERE_AND);
			sb.append(WHERE_BLOCK_BEGN);
			sb.append(temp.get(0));
			for(int i=1;i<temp.size();i++){
				if(cond.getSwitchLockInfo() == 1){			// AND
					sb.append(WHERE_AND);
				}else if(cond.getSwitchLockInfo() == 2){	// OR
					sb.append(WHERE_OR);
				}
				sb.append(temp.get(i));
			}
			sb.append(WHERE_BLOCK_END);
		}
		return sb.toString();
	}
	/**
	 * Password絞込み条件WHERE句を生成するメソッド
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String パスワード絞込み条件WHERE句文字列
	 */
	private static String makeWherePassword(UserSearchCondition cond) {
		// Runs inside the alias subquery, so a user matches when any of their aliases has the
		// chosen password kind. Choosing both kinds ORs them together.
		List<String> temp = new ArrayList<String>();
		if(cond.getFixPw() == 1){
			temp.add(WHERE_FIXPW);
		}
		if(cond.getImagePw() == 1){
			temp.add(WHERE_IMAGEPW);
		}

		StringBuilder sb = new StringBuilder();
		if(temp.size() != 0){
			sb.append(WHERE_AND)
				.append(WHERE_BLOCK_BEGN).append(temp.get(0));
			for(int i=1;i<temp.size();i++){
				sb.append(WHERE_OR).append(temp.get(i));
			}
			sb.append(WHERE_BLOCK_END);
		}
		return sb.toString();
	}
	/**
	 * Password絞込み条件WHERE句を生成するメソッド(サブクエリ用)
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String パスワード絞込み条件WHERE句文字列
	 */
	private static String makeWherePasswordInfo(UserSearchCondition cond, java.util.Date now) {
		List<String> temp = new ArrayList<String>();

		// Both the alarm and the expiry tests compare against the same formatted instant, and when
		// both are chosen they are ORed.
		SimpleDateFormat sdf = new SimpleDateFormat(FULL_DATE_FORMAT);
		if(cond.getAlarm() == 1){
			temp.add(MessageFormat.format(WHERE_ALARM,sdf.format(now)));
		}
		if(cond.getExpire() == 1){
			temp.add(MessageFormat.format(WHERE_EXPIRE,sdf.format(now)));
		}

		StringBuilder sb = new StringBuilder();
		if(temp.size() != 0){
			sb.append(" and ")
				.append("(").append(temp.get(0));
			for(int i=1;i<temp.size();i++){
				sb.append(" or ").append(temp.get(i));
			}
			sb.append(")");
		}
		return sb.toString();
	}
	/**
	 * ログイン条件WHERE句を生成するメソッド
	 *
	 * @param cond ユーザ検索条件(UserSearchBean)
	 * @return String ログイン条件WHERE句文字列
	 */
	private static String makeWhereLogin(UserSearchCondition cond, java.util.Date now) {
		StringBuilder sb = new StringBuilder();

		Calendar cal = Calendar.getInstance();
		cal.setTime(now);

		// A full explicit year, month and day takes precedence over the presets. Integer.parseInt
		// throws NumberFormatException on text that is not a number.
		if((cond.getLoginYear() != null && !cond.getLoginYear().equals(""))
				&& (cond.getLoginMonth() != null && !cond.getLoginMonth().equals(""))
				&& (cond.getLoginDay() != null && !cond.getLoginDay().equals(""))){
			sb.append(MessageFormat.format(
				WHERE_LOGIN_ANYDAY,Integer.parseInt(cond.getLoginYear()),
									Integer.parseInt(cond.getLoginMonth()),
									Integer.parseInt(cond.getLoginDay())));
		}
		else {
			// Preset 1 keeps aliases not logged in since today's midnight, and preset 2 those not
			// logged in since yesterday's midnight.
			if(cond.getLoginSelect() == 1){
				sb.append(MessageFormat.format(WHERE_LOGIN_ANYDAY,
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					cal.get(Calendar.DATE)));
			}
			else if(cond.getLoginSelect() == 2){
				cal.add(Calendar.DATE, -1);
				sb.append(MessageFormat.format(WHERE_LOGIN_ANYDAY,
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					cal.get(Calendar.DATE)));
			}
			else if(cond.getLoginSelect() == 3){
				// For example, DAY_OF_WEEK 4 (Wednesday) moves back 3 days, which lands on Sunday
				// of this week.
				cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_WEEK)+1); //今週の日曜日
				sb.append(MessageFormat.format(WHERE_LOGIN_ANYDAY,
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					cal.get(Calendar.DATE)));
			}
			else if(cond.getLoginSelect() == 4){
				// For example, DAY_OF_WEEK 4 gives a shift of -4-6 = -10 days, which lands on
				// Sunday of last week.
				cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_WEEK)-6); //先週の日曜日
				sb.append(MessageFormat.format(WHERE_LOGIN_ANYDAY,
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					cal.get(Calendar.DATE)));
			}
			else if(cond.getLoginSelect() == 5){
				// Preset 5 uses the first day of the current month, and preset 6 the first day of
				// the previous month. Calendar.add carries month 1 back to month 12 of the year
				// before.
				sb.append(MessageFormat.format(WHERE_LOGIN_ANYDAY,
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					1));
			}
			else if(cond.getLoginSelect() == 6){
				cal.add(Calendar.MONTH, -1);
				sb.append(MessageFormat.format(WHERE_LOGIN_ANYDAY,
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					1));
			}
			else if(cond.getLoginSelect() == 7){
				cal.add(Calendar.MONTH, -1);
				// Preset 7 keeps aliases still holding the fixed timestamp, and any other preset
				// value adds no login filter.
				sb.append(WHERE_LOGIN_YET);
			}
		}

		return sb.toString();
	}

	/* アクセッサー関数 */

	public User get() throws SQLException {
		// Walks every row and overwrites the same User each time, so the result holds the last
		// row's values and alias. With no rows it returns a new User that has nothing set, and it
		// always leaves the cursor past the last row.
		User user = new User();
		beforeFirst();
		while(next()){
			user.setUserID(getString("USER_ID"));
			user.setName(getString("NAME"));
			user.setMail(getString("MAIL"));
			user.setBirthday(getString("BIRTHDAY"));
			user.setBlood(getString("BLOOD"));
			user.setPost(getString("POST"));
			user.setBelong(getString("BELONG"));
			user.setGsbLevel(getInt("GSB_LEVEL"));
			user.setIsbGroup(getInt("ISB_GROUP"));
			user.setGroupID(getInt("GROUP_ID"));
			user.setOldGroupID(getInt("GROUP_ID"));
			user.setRuby(getString("RUBY"));
			user.setEmployeeNum(getString("EMPLOYEE_NUM"));
			user.setExtNum(getString("EXT_NUM"));
			user.setInputDate(getTimestampString("INPUT_DATE"));
			user.setOther1(getString("OTHER1"));
			user.setOther2(getString("OTHER2"));
			user.setOther3(getString("OTHER3"));
			user.setOther4(getString("OTHER4"));
			// Flag columns are read as text and parsed, so a null or non-numeric value throws
			// NumberFormatException.
			user.setPrivilegeSubAdmin(
				Integer.parseInt(getString("SUB_ADMIN")));
			user.setPrivilegeGroupManager(
				Integer.parseInt(getString("GROUP_MANAGER")));
			user.setPrivilegeAttackLock(
				Integer.parseInt(getString("ATTACK_LOCK_USER")));
			user.setPrivilegeDateLock(
				Integer.parseInt(getString("DATE_LOCK")));
			user.setPrivilegeShowInfo(
				Integer.parseInt(getString("SHOW_INFO")));
			user.setPrivilegeSubAudit(
				Integer.parseInt(getString("SUB_AUDIT")));
			user.setForced(
				Integer.parseInt(getString("FORCED")));
			user.setTimeLockStart(getString("TIME_LOCK_START"));
			user.setTimeLockEnd(getString("TIME_LOCK_END"));
			user.setDateLockStart(getTimestampString("DATE_LOCK_START"));
			user.setDateLockEnd(getTimestampString("DATE_LOCK_END"));
			user.setWdayLockSun(Integer.parseInt(getString("WDAY_LOCK_SUN")));
			user.setWdayLockMon(Integer.parseInt(getString("WDAY_LOCK_MON")));
			user.setWdayLockTue(Integer.parseInt(getString("WDAY_LOCK_TUE")));
			user.setWdayLockWed(Integer.parseInt(getString("WDAY_LOCK_WED")));
			user.setWdayLockThu(Integer.parseInt(getString("WDAY_LOCK_THU")));
			user.setWdayLockFri(Integer.parseInt(getString("WDAY_LOCK_FRI")));
			user.setWdayLockSat(Integer.parseInt(getString("WDAY_LOCK_SAT")));
			user.setAttackFlag(Integer.parseInt(getString("ATTACK_FLAG")));
			user.setAttackNum(getInt("ATTACK_NUM"));
			user.setAttackLock(Integer.parseInt(getString("ATTACK_LOCK")));
			user.setAlert(Integer.parseInt(getString("ALERT")));
			user.setAccessFlag(Integer.parseInt(getString("ACCESS_FLAG")));
			user.setAccessNum(getInt("ACCESS_NUM"));
			user.setConfirmationTimes(getInt("CONFIRMATION_TIMES"));
			user.setInvalidFlag(Integer.parseInt(getString("INVALID_FLAG")));
			user.setKind(getInt("KIND"));


			//
			// ログイン情報設定
			//
			Alias alias = new Alias(getString("LOGIN_ID"),getInt("METHOD"));
			alias.setLastLoginDate(getTimestampString("LAST_LOGIN_DATE"));
			alias.setValidTerm(getTimestampString("VALID_TERM"));
			alias.setSetUpDate(getTimestampString("SETUP_DATE"));
			alias.setImageFlag(Integer.parseInt(getString("IMAGE_FLAG")));

			user.setAlias(alias);

		}
		return user;
	}

	/**
	 * Builds one User per run of adjacent rows with the same USER_ID and GROUP_ID, and calls
	 * setAlias with each row's alias. For example, rows (u1,10), (u1,10), (u2,10) give two Users,
	 * with u1 receiving two setAlias calls.
	 */
	public List<User> getList() throws SQLException {
		List<User> userList = new ArrayList<User>();
		String userID = null;
		int groupID = 0;
		String tmpUserID  = "";
		int tmpGroupID = 0;
		int cnt = 0;
		User user = null;
		Alias alias = null;
		beforeFirst();
		while(next()){
			userID = getString("USER_ID");
			groupID = getInt("GROUP_ID");
			// A change of USER_ID or GROUP_ID closes the previous user, which is only added here,
			// once a later run starts.
			if(!userID.equals(tmpUserID) || groupID != tmpGroupID){
				if(user != null) userList.add(user);
				tmpUserID  = userID;
				tmpGroupID = groupID;
				user = new User();
				user.setUserID(getString("USER_ID"));
				user.setName(getString("NAME"));
				user.setMail(getString("MAIL"));
				user.setBirthday(getString("BIRTHDAY"));
				user.setBlood(getString("BLOOD"));
				user.setPost(getString("POST"));
				user.setBelong(getString("BELONG"));
				user.setGsbLevel(getInt("GSB_LEVEL"));
				user.setIsbGroup(getInt("ISB_GROUP"));
				user.setGroupID(getInt("GROUP_ID"));
				user.setOldGroupID(getInt("GROUP_ID"));
				user.setRuby(getString("RUBY"));
				user.setEmployeeNum(getString("EMPLOYEE_NUM"));
				user.setExtNum(getString("EXT_NUM"));
				user.setInputDate(getTimestampString("INPUT_DATE"));
				user.setOther1(getString("OTHER1"));
				user.setOther2(getString("OTHER2"));
				user.setOther3(getString("OTHER3"));
				user.setOther4(getString("OTHER4"));
				user.setPrivilegeSubAdmin(
					Integer.parseInt(getString("SUB_ADMIN")));
				user.setPrivilegeGroupManager(
					Integer.parseInt(getString("GROUP_MANAGER")));
				user.setPrivilegeAttackLock(
					Integer.parseInt(getString("ATTACK_LOCK_USER")));
				user.setPrivilegeDateLock(
					Integer.parseInt(getString("DATE_LOCK")));
				user.setPrivilegeShowInfo(
					Integer.parseInt(getString("SHOW_INFO")));
				user.setPrivilegeSubAudit(
					Integer.parseInt(getString("SUB_AUDIT")));
				user.setForced(
					Integer.parseInt(getString("FORCED")));
				user.setTimeLockStart(getString("TIME_LOCK_START"));
				user.setTimeLockEnd(getString("TIME_LOCK_END"));
				user.setDateLockStart(getTimestampString("DATE_LOCK_START"));
				user.setDateLockEnd(getTimestampString("DATE_LOCK_END"));
				user.setWdayLockSun(Integer.parseInt(getString("WDAY_LOCK_SUN")));
				user.setWdayLockMon(Integer.parseInt(getString("WDAY_LOCK_MON")));
				user.setWdayLockTue(Integer.parseInt(getString("WDAY_LOCK_TUE")));
				user.setWdayLockWed(Integer.parseInt(getString("WDAY_LOCK_WED")));
				user.setWdayLockThu(Integer.parseInt(getString("WDAY_LOCK_THU")));
				user.setWdayLockFri(Integer.parseInt(getString("WDAY_LOCK_FRI")));
				user.setWdayLockSat(Integer.parseInt(getString("WDAY_LOCK_SAT")));
				user.setAttackFlag(Integer.parseInt(getString("ATTACK_FLAG")));
				user.setAttackNum(getInt("ATTACK_NUM"));
				user.setAttackLock(Integer.parseInt(getString("ATTACK_LOCK")));
				user.setAlert(Integer.parseInt(getString("ALERT")));
				user.setAccessFlag(Integer.parseInt(getString("ACCESS_FLAG")));
				user.setAccessNum(getInt("ACCESS_NUM"));
				user.setConfirmationTimes(getInt("CONFIRMATION_TIMES"));
				user.setInvalidFlag(Integer.parseInt(getString("INVALID_FLAG")));
				user.setKind(getInt("KIND"));
			}
			//
			// ログイン情報設定
			//
			alias = new Alias(getString("LOGIN_ID"),getInt("METHOD"));
			alias.setLastLoginDate(getTimestampString("LAST_LOGIN_DATE"));
			alias.setValidTerm(getTimestampString("VALID_TERM"));
			alias.setSetUpDate(getTimestampString("SETUP_DATE"));
			alias.setImageFlag(Integer.parseInt(getString("IMAGE_FLAG")));

			if(user != null) user.setAlias(alias);

			cnt++;
		}
		// The last user is never closed by a change, so it is added here; cnt stays 0 when there
		// are no rows, which leaves the list empty.
		if(cnt>0){
			userList.add(user);
		}

		return userList;
	}


	/**
	 * 強制ロック状態を表示するメソッド。
	 */
	public String getAttack_Lock_Status() throws SQLException {

		// Reads lock_info's ATTACK_LOCK at the current row, not usermaster's, which is returned
		// under ATTACK_LOCK_USER.
		return (this.getString("ATTACK_LOCK").equals("1")) ? rbUsr.getString("lb.lockForceExp") : "";

	}

	/**
	 * ログイン中告知状態を表示するメソッド
	 * 1:有効 0:無効
	 */
	public String getAlert_Status() throws SQLException {

		return (this.getString("ALERT").equals("1")) ? rbUsr.getString("lb.notify") : "";

	}

	/**
	 * 曜日ロックの設定を表示するメソッド
	 */
	public String getWday_Lock_Status() throws SQLException {
		String mon = "";
		String tue = "";
		String wed = "";
		String thu = "";
		String fri = "";
		String sat = "";
		String sun = "";
		StringBuffer strWeek = new StringBuffer();

		mon = this.getString("WDAY_LOCK_MON");
		tue = this.getString("WDAY_LOCK_TUE");
		wed = this.getString("WDAY_LOCK_WED");
		thu = this.getString("WDAY_LOCK_THU");
		fri = this.getString("WDAY_LOCK_FRI");
		sat = this.getString("WDAY_LOCK_SAT");
		sun = this.getString("WDAY_LOCK_SUN");

		// The labels come out in Monday-to-Sunday order, each followed by a space.
		if (mon != null && mon.equals("1")) strWeek.append(rbUsr.getString("lb.mon") + " ");
		if (tue != null && tue.equals("1")) strWeek.append(rbUsr.getString("lb.tue") + " ");
		if (wed != null && wed.equals("1")) strWeek.append(rbUsr.getString("lb.wed") + " ");
		if (thu != null && thu.equals("1")) strWeek.append(rbUsr.getString("lb.thu") + " ");
		if (fri != null && fri.equals("1")) strWeek.append(rbUsr.getString("lb.fri") + " ");
		if (sat != null && sat.equals("1")) strWeek.append(rbUsr.getString("lb.sat") + " ");
		if (sun != null && sun.equals("1")) strWeek.append(rbUsr.getString("lb.sun") + " ");

		return strWeek.toString();
	}
	/**
	 * 検索対象ユーザーの件数を返すメソッド
	 * @return 検索対象ユーザーの件数
	 */
	public String getSearchUserCount() throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iCounter = 0;
		// Counts runs of the same USER_ID and GROUP_ID from the first row, then moves back to the
		// row the caller was on. With rows A, A, B the count is 2.
		int iCurrentRow = this.getRow();
		int intBaseGroupID = 0;
		int intCompareGroupID = 0;

		if(this.size() != 0) {
			this.first();
			strBaseUserID = this.getString("USER_ID");
			intBaseGroupID = this.getInt("GROUP_ID");
			iCounter = 1;
			while(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				intCompareGroupID = this.getInt("GROUP_ID");
				if(!strCompareUserID.equals(strBaseUserID) || intCompareGroupID != intBaseGroupID) {
					strBaseUserID = strCompareUserID;
					intBaseGroupID = intCompareGroupID;
					iCounter++;
				}
			}
			absolute(iCurrentRow);
		}

		return String.valueOf(iCounter);
	}
	/**
	 * 次のNOD分のリストへ移動するメソッド
	 * 次のNOD分のリストが準備できた場合はtrueを、できなかった場合はfalseを返す
	 * @param strNOD 最大表示可能項目数
	 * @return 次のNOD分のリストが準備できた場合はtrue、できなかった場合はfalse
	 */
	public boolean nextList(String strNOD) throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iStartPoint = 0;
		int iNOD = 0;
		int iCount = 0;
		boolean flag	= true;
		int intBaseGroupID = 0;
		int intCompareGroupID = 0;

		// Expects the cursor to be on the first row of the current page. It moves forward past the
		// given number of user changes and stops on the first row of the next page.
		strBaseUserID = this.getString("USER_ID");
		intBaseGroupID = this.getInt("GROUP_ID");

		iStartPoint = this.getRow();
		iNOD = Integer.parseInt(strNOD);
		while(flag) {
			if(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				intCompareGroupID = this.getInt("GROUP_ID");
				if(!strCompareUserID.equals(strBaseUserID) || intCompareGroupID != intBaseGroupID) {
					strBaseUserID = strCompareUserID;
					intBaseGroupID = intCompareGroupID;
					iCount++;
					if(iCount >= iNOD) {
						flag = false;
					}
				}
			}
			else {
				// When the rows run out before the page size is reached, the cursor goes back to
				// where it started and HEAD stays as it was.
				this.absolute(iStartPoint);
				return false;
			}
		}

		// For example, with a page size of 10 and HEAD at 1, the cursor stops on user 11's first
		// row and HEAD becomes 11.
		HEAD = HEAD + iNOD;
		return true;
	}
	/**
	 * 前のNOD分のリストへ移動するメソッド
	 * 前のNOD分のリストが準備できた場合はtrueを、できなかった場合はfalseを返す
	 * @param strNOD 最大表示可能項目数
	 * @return 前のNOD分のリストが準備できた場合はtrue、できなかった場合はfalse
	 */
	public boolean previousList(String strNOD) throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		boolean flag	= true;		// ネスト制御変数
		int iCount = 0;
		int iNOD = 0;
		int intBaseGroupID = 0;
		int intCompareGroupID = 0;

		// Stepping back once lands on the last row of the previous page's last user, which becomes
		// the base of the backward count.
		if(this.previous()) {
			strBaseUserID = this.getString("USER_ID");
			intBaseGroupID = this.getInt("GROUP_ID");

			iNOD = Integer.parseInt(strNOD);
			while(flag) {
				if(this.previous()) {
					strCompareUserID = this.getString("USER_ID");
					intCompareGroupID = this.getInt("GROUP_ID");
					if(!strCompareUserID.equals(strBaseUserID) || intCompareGroupID != intBaseGroupID) {
						strBaseUserID = strCompareUserID;
						intBaseGroupID = intCompareGroupID;
						iCount++;
						// For example, with a page size of 10 from user 21, the count reaches 10
						// on user 10's last row, and next() moves onto user 11's first row.
						if(iCount >= iNOD) {
							this.next();
							flag = false;
						}
					}
				}
				else {
					// Running out of rows before the count is reached means the previous page
					// starts at the very first row.
					this.first();
					flag = false;
				}
			}

			// Clamped so that a short first page still numbers its first user 1.
			HEAD = HEAD - iNOD;
			if(HEAD < 1) {
				HEAD = 1;
			}

			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * 次のNOD分のリストが準備できるかを返すメソッド
	 * 次のNOD分のリストが準備できた場合はtrueを、できなかった場合はfalseを返す
	 * rowの位置も自動的は元に戻る
	 * @param strNOD 最大表示可能項目数
	  * @return 次のNOD分のリストが準備できた場合はtrue、できなかった場合はfalse
	 */
	public boolean isNextList(String strNOD) throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iStartPoint = 0;
		int iNOD = 0;
		int iCount = 0;
		boolean flag	= true;
		int intBaseGroupID = 0;
		int intCompareGroupID = 0;

		strBaseUserID = this.getString("USER_ID");
		intBaseGroupID = this.getInt("GROUP_ID");

		// Walks the same way as nextList, but always puts the cursor back and leaves HEAD alone.
		iStartPoint = this.getRow();
		iNOD = Integer.parseInt(strNOD);
		while(flag) {
			if(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				intCompareGroupID = this.getInt("GROUP_ID");
				if(!strCompareUserID.equals(strBaseUserID) || intCompareGroupID != intBaseGroupID) {
					strBaseUserID = strCompareUserID;
					intBaseGroupID = intCompareGroupID;
					iCount++;
					if(iCount >= iNOD) {
						flag = false;
					}
				}
			}
			else {
				this.absolute(iStartPoint);
				return false;
			}
		}

		this.absolute(iStartPoint);

		return true;
	}
	/**
	 * 前のリストがあるかを返すメソッド
	 * @return 現在行が先頭でなければtrue
	 */
	public boolean isPreviousList() throws SQLException {
		if(this.isFirst()) {
			return false;
		}
		return true;
	}
	/**
	 * 現在のユーザのログインID一覧を<br>区切りで返すメソッド
	 * @return ログインID一覧
	 */
	public String getLoginID_List() throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iStartPoint = 0;
		boolean flag	= true;
		int intBaseGroupID = 0;
		int intCompareGroupID = 0;
		StringBuffer sbLoginID_List = new StringBuffer();

		// Collects entries from the current row forward until USER_ID or GROUP_ID changes, so the
		// cursor must be on the user's first row; it then returns to that row.
		strBaseUserID = this.getString("USER_ID");
		intBaseGroupID = this.getInt("GROUP_ID");

		iStartPoint = this.getRow();

		sbLoginID_List.append(this.getLoginIDForHtml());
		while(flag) {
			if(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				intCompareGroupID = this.getInt("GROUP_ID");
				if(strCompareUserID.equals(strBaseUserID) && intCompareGroupID == intBaseGroupID){
					sbLoginID_List.append("<br>");
					sbLoginID_List.append(getLoginIDForHtml());
				} else {
					flag = false;
				}
			}
			else {
				flag = false;
			}
		}

		this.absolute(iStartPoint);

		return sbLoginID_List.toString();
	}
	/**
	 * 現在のユーザのログインID一覧をListで返すメソッド
	 * @return ログインID一覧
	 */
	public List<String> getLoginIDatList() throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iStartPoint = 0;
		boolean flag	= true;
		List<String> aryList = new ArrayList<String>();
		int intBaseGroupID = 0;
		int intCompareGroupID = 0;

		// This run ends when USER_ID or GROUP_ID changes.
		strBaseUserID = this.getString("USER_ID");
		intBaseGroupID = this.getInt("GROUP_ID");

		iStartPoint = this.getRow();

		// Takes the raw LOGIN_ID column, which carries neither the realm suffix nor HTML escaping.
		aryList.add(this.getString("LOGIN_ID"));
		while(flag) {
			if(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				intCompareGroupID = this.getInt("GROUP_ID");
				if(strCompareUserID.equals(strBaseUserID) && intCompareGroupID == intBaseGroupID) {
					aryList.add(this.getString("LOGIN_ID"));
				}
				else {
					flag = false;
				}
			}
			else {
				flag = false;
			}
		}

		this.absolute(iStartPoint);

		return aryList;
	}
	/**
	 * ログインIDをHTML処理するメソッド
	 * @return ログインID
	 */
	private String getLoginIDForHtml() throws SQLException {
		StringBuffer sbTemp = null;
		// The login id is HTML-escaped before any markup is added around it.
		String strLoginID = Utilities.HTMLEscape(this.getString("LOGIN_ID"));
		String strImage_flag = this.getString("IMAGE_FLAG");
		Timestamp tsValid_term = this.getTimestamp("VALID_TERM");
		Timestamp tsSetupDate = this.getTimestamp("SETUP_DATE");

		// Equal setup and expiry times, or no expiry time, mean the password does not expire, so it
		// is shown without marking.
		if(tsValid_term == null || tsValid_term.equals(tsSetupDate)) {
			return strLoginID;
		}

		// An expired password wins over the fixed-password marking, so a fixed password that has
		// expired shows only as invalid.
		if(tsValid_term.before(new Timestamp(System.currentTimeMillis()))) {
			sbTemp = new StringBuffer();
			sbTemp.append("<font class=\"PassInvalid\" title=\""+rbUsr.getString("lb.pwdInvalid")+"\">");
			sbTemp.append(strLoginID);
			sbTemp.append("</font>");
			return new String(sbTemp);
		}
		else if(strImage_flag != null && strImage_flag.equals("1")) {
			sbTemp = new StringBuffer();
			sbTemp.append("<font class=\"PassFixed\" title=\""+rbUsr.getString("lb.fixPwdUsed")+"\">");
			sbTemp.append(strLoginID);
			sbTemp.append("</font>");
			return new String(sbTemp);
		}
		else {
			return strLoginID;
		}
	}
	/**
	 * 現在のユーザの最終ログイン日一覧を<br>区切りで返すメソッド
	 * @return 最終ログイン日一覧
	 */
	public String getLast_Login_Date_List() throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iStartPoint = 0;
		boolean flag	= true;
		int intBaseGroupID = 0;
		int intCompareGroupID = 0;
		StringBuffer sbLastLoginDate_List = new StringBuffer();

		strBaseUserID = this.getString("USER_ID");
		intBaseGroupID = this.getInt("GROUP_ID");

		iStartPoint = this.getRow();

		// Each pass writes the current row's entry and then steps forward. A null date or the
		// fixed literal becomes dashes, and entries are separated by <br>.
		while(flag) {
			String strLast_Login_Date = getTimestampString("LAST_LOGIN_DATE");
			if (strLast_Login_Date != null) {
					if (!strLast_Login_Date.equals("1970/01/01 09:00:00")) {
						sbLastLoginDate_List.append(strLast_Login_Date);
					} else {
						sbLastLoginDate_List.append("----/--/-- --:--:--");
					}
			} else {
				sbLastLoginDate_List.append("----/--/-- --:--:--");
			}
			if(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				intCompareGroupID = this.getInt("GROUP_ID");
				if(strCompareUserID.equals(strBaseUserID) && intCompareGroupID == intBaseGroupID){
					sbLastLoginDate_List.append("<br>");
				} else {
					flag = false;
				}
			}
			else {
				flag = false;
			}
		}

		this.absolute(iStartPoint);

		return sbLastLoginDate_List.toString();
	}
	/**
	 * 現在のユーザの最終ログイン日一覧をListで返すメソッド
	 * @return 最終ログイン日一覧
	 */
	public List<String> getLast_Login_DateatList() throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iStartPoint = 0;
		boolean flag = true;
		List<String> aryList = new ArrayList<String>();


		// The run here ends on a change of USER_ID alone.
		strBaseUserID = this.getString("USER_ID");

		iStartPoint = this.getRow();

		while(flag) {
			String strLast_Login_Date = getTimestampString("LAST_LOGIN_DATE");
			if (strLast_Login_Date != null) {
					if (!strLast_Login_Date.equals("1970/01/01 09:00:00")) {
						aryList.add(strLast_Login_Date);
					} else {
						aryList.add("----/--/-- --:--:--");
					}
			} else {
				aryList.add("----/--/-- --:--:--");
			}
			if(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				if(!strCompareUserID.equals(strBaseUserID)) {
					flag = false;
				}
			}
			else {
				flag = false;
			}
		}

		this.absolute(iStartPoint);

		return aryList;
	}
	/**
	 * 現在のユーザのログイン種別一覧をListで返すメソッド
	 * @return ログイン種別一覧
	 */
	public List<String> getMethodatList() throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iStartPoint = 0;
		boolean flag	= true;
		List<String> aryList = new ArrayList<String>();

		strBaseUserID = this.getString("USER_ID");

		iStartPoint = this.getRow();

		while(flag) {
			// Adds each row's METHOD as raw text until USER_ID changes, then returns to the start
			// row.
			String strMethod = getString("METHOD");
			aryList.add(strMethod);
			if(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				if(!strCompareUserID.equals(strBaseUserID)) {
					flag = false;
				}
			}
			else {
				flag = false;
			}
		}

		this.absolute(iStartPoint);

		return aryList;
	}
	/**
	 * 現在のユーザの有効期限一覧をListで返すメソッド
	 * @return 有効期限一覧
	 */
	public List<String> getValidTermatList() throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iStartPoint = 0;
		boolean flag = true;
		List<String> aryList = new ArrayList<String>();

		strBaseUserID = this.getString("USER_ID");

		iStartPoint = this.getRow();

		while(flag) {
			// Adds the raw VALID_TERM text until USER_ID changes, then returns to the start row.
			String strValidTerm = getString("VALID_TERM");
			aryList.add(strValidTerm);
			if(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				if(!strCompareUserID.equals(strBaseUserID)) {
					flag = false;
				}
			}
			else {
				flag = false;
			}
		}

		this.absolute(iStartPoint);

		return aryList;
	}
	/**
	 * 次のユーザIDのデータに移動するメソッド
	 * 次のユーザIDのデータがない場合はfalseを、あった場合はtrueを返す
	 * @return 次のユーザIDのデータに移動できた場合はtrue、できなかった場合はfalse
	 */
	public boolean moveNextUser() throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int intBaseGroupID = 0;
		int intCompareGroupID = 0;

		// From before the first row, the first row itself counts as the next user.
		if(this.isBeforeFirst()) {
			this.first();
			return true;
		}

		strBaseUserID = this.getString("USER_ID");
		intBaseGroupID = this.getInt("GROUP_ID");
		// Skips the remaining rows of the current user. It returns true on the first row of the
		// next user, and false after the rows run out.
		while(this.next()) {
			strCompareUserID = this.getString("USER_ID");
			intCompareGroupID = this.getInt("GROUP_ID");
			if(!strCompareUserID.equals(strBaseUserID) || intCompareGroupID != intBaseGroupID) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 表示中リストの最後のユーザ番号をTAILに格納
	 * @param strNOD 最大表示可能項目数
	 */
	public void setTail(String strNOD) throws SQLException {
		String strBaseUserID = null;
		String strCompareUserID = null;
		int iStartPoint = 0;
		int iCount = 0;
		int iNOD = 0;
		boolean flag	= true;
		int intBaseGroupID = 0;
		int intCompareGroupID = 0;

		strBaseUserID = this.getString("USER_ID");
		intBaseGroupID = this.getInt("GROUP_ID");

		iStartPoint = this.getRow();
		iNOD = Integer.parseInt(strNOD);
		// Starts from HEAD and adds one for each user change, up to the page size. For example,
		// with HEAD 11 and a page size of 10 on a full page, TAIL reaches 21 and the decrement
		// brings it to 20.
		TAIL = HEAD;

		while(flag) {
			if(this.next()) {
				strCompareUserID = this.getString("USER_ID");
				intCompareGroupID = this.getInt("GROUP_ID");
				if(!strCompareUserID.equals(strBaseUserID) || intCompareGroupID != intBaseGroupID) {
					strBaseUserID = strCompareUserID;
					intBaseGroupID = intCompareGroupID;
					TAIL++;
					iCount++;
					if(iCount >= iNOD) {
						TAIL--;
						flag = false;
					}
				}
			}
			else {
				// On a short last page, TAIL ends on the number of the last user there is.
				flag = false;
			}
		}

		this.absolute(iStartPoint);
		return;
	}
	/**
	 * HEADをリセット
	 */
	public void setHeadReset() {
		// Resets only the counter; the cursor position is left unchanged.
		HEAD = 1;
	}

}
