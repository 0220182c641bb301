/*
 * Loads users by joining the usermaster, alias, user_info and lock_info tables and maps each
 * joined row onto User and Alias model objects. Each constructor builds one SELECT by filling the
 * placeholders of SQL_BASE with filtered subqueries, then hands it to CachedBean together with
 * either the "nanakodb" name or a caller-supplied Connection. get() folds every row into a single
 * User, and getList() groups consecutive rows into one User per user and group pair. The grouping
 * in getList() relies on the ORDER_BY clause, which every constructor appends.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.util.Utilities;

public class UserAll extends CachedBean {

  /**
   * Placeholders {0} to {3} receive the usermaster subquery, the alias join, the user_info join,
   * and the lock_info join followed by ORDER_BY. SQL_BASE has no quote characters, so
   * MessageFormat inserts the four arguments unchanged. The column list aliases usermaster's
   * ATTACK_LOCK because lock_info also selects a column named ATTACK_LOCK.
   */
  private static final String SQL_BASE = "select um.USER_ID,um.GROUP_ID,um.KIND,um.NAME,um.MAIL,um.POST,um.BELONG,um.GSB_LEVEL,um.ISB_GROUP,um.ADMIN,um.SUB_ADMIN,um.FILE_EXCHANGE,um.GROUP_MANAGER,um.ATTACK_LOCK as ATTACK_LOCK_USER,um.DATE_LOCK,um.TEMPLATE,um.SHOW_INFO,um.SHOW_LOG,um.AUDIT,um.SUB_AUDIT,al.LOGIN_ID,al.LAST_LOGIN_DATE,al.METHOD,al.IMAGE,al.SETUP_DATE,al.VALID_TERM,al.ATTACK_COUNT,al.IMAGE_FLAG,al.PW_CHANGE,li.FORCED,li.TIME_LOCK_START,li.TIME_LOCK_END,li.DATE_LOCK_START,li.DATE_LOCK_END,li.WDAY_LOCK_SUN,li.WDAY_LOCK_MON,li.WDAY_LOCK_TUE,li.WDAY_LOCK_WED,li.WDAY_LOCK_THU,li.WDAY_LOCK_FRI,li.WDAY_LOCK_SAT,li.ATTACK_FLAG,li.ATTACK_NUM,li.ATTACK_LOCK,li.ALERT,li.ACCESS_FLAG,li.ACCESS_NUM,li.CONFIRMATION_TIMES,li.INVALID_FLAG,ui.BIRTHDAY,ui.BLOOD,ui.EMPLOYEE_NUM,ui.INPUT_DATE,ui.EXT_NUM,ui.RUBY,ui.OTHER1,ui.OTHER2,ui.OTHER3,ui.OTHER4,ui.INFORMATION from (({0} {1}) {2}) {3}";
  
  /**
   * This string is used as a MessageFormat pattern, so the doubled quotes in ''1'' come out as
   * '1'. {0} takes extra " and ..." conditions, which apply inside the usermaster subquery, so
   * unqualified column names there refer to usermaster.
   */
  private static final String TABLE_USER = "(select * from usermaster where DELETE_FLAG != ''1'' {0}) as um";
  /**
   * Also a pattern: {0} adds conditions inside the alias subquery. Joining on coalesce(GROUP_ID,0)
   * makes a null GROUP_ID match a null or 0 on the other side. Because this is an inner join, a
   * user with no alias row drops out of the result.
   */
  private static final String TABLE_ALIAS = " inner join (select * from alias where DELETE_FLAG != ''1'' {0}) as al on al.USER_ID = um.USER_ID and coalesce(al.GROUP_ID,0) = coalesce(um.GROUP_ID,0)";
  /**
   * Unlike the two strings above, this one and TABLE_LOCKINFO are passed as MessageFormat
   * arguments rather than patterns, so their single-quoted '1' must stay single. If either were
   * used as a pattern, the quotes would be consumed.
   */
  private static final String TABLE_USERINFO = " inner join (select * from user_info where DELETE_FLAG != '1') as ui on ui.USER_ID = um.USER_ID and coalesce(ui.GROUP_ID,0) = coalesce(um.GROUP_ID,0)";
  private static final String TABLE_LOCKINFO = " inner join (select * from lock_info where DELETE_FLAG != '1') as li on li.USER_ID = um.USER_ID and coalesce(li.GROUP_ID,0) = coalesce(um.GROUP_ID,0)";
  
  /**
   * Only the no-argument constructor uses this, so admin and audit users are excluded there and
   * nowhere else.
   */
  private static final String WHERE_NO_ADMIN_AND_AUDIT = " and ADMIN != '1' and AUDIT != '1'";
  /**
   * The user ID is passed through Utilities.SQLEscape and then placed between the quotes that
   * ''{0}'' produces.
   */
  private static final String WHERE_USER_ID = " and USER_ID = ''{0}''";
  /**
   * The {0,number,#} format writes the integer with no grouping separator. For example, 12345
   * becomes "= 12345" rather than "= 12,345", which SQL would not parse as one number.
   */
  private static final String WHERE_GROUP_ID = " and coalesce(GROUP_ID,0) = {0,number,#}";
  /**
   * {0} receives the text that Utilities.getArrayInt2String builds from the group ID array, and it
   * goes inside the parentheses of the IN list.
   */
  private static final String WHERE_GROUP_ID_LIST = " and coalesce(GROUP_ID,0) in ({0})";
  /**
   * This condition is inserted into the alias subquery rather than the usermaster one, because
   * LOGIN_ID is an alias column.
   */
  private static final String WHERE_LOGIN_ID = " and LOGIN_ID = ''{0}''";
  /**
   * Sorting by user ID, then group ID, then login ID keeps all rows of one user and group pair
   * adjacent. getList() depends on this to group rows, so removing or reordering this clause would
   * split one user into several entries.
   */
  private static final String ORDER_BY = " order by um.USER_ID,um.GROUP_ID,al.LOGIN_ID";
  
  /**
   * These constants are the column labels produced by the SELECT list, and get() and getList()
   * read the row values by them.
   */
  public static final String USER_ID = "USER_ID";
  public static final String GROUP_ID = "GROUP_ID";
  public static final String KIND = "KIND";
  public static final String NAME = "NAME";
  public static final String MAIL = "MAIL";
  public static final String POST = "POST";
  public static final String BELONG = "BELONG";
  public static final String GSB_LEVEL = "GSB_LEVEL";
  public static final String ISB_GROUP = "ISB_GROUP";

  public static final String ADMIN = "ADMIN";
  public static final String SUB_ADMIN = "SUB_ADMIN";
  public static final String FILE_EXCHANGE = "FILE_EXCHANGE";
  public static final String GROUP_MANAGER = "GROUP_MANAGER";
  /**
   * This label matches the "ATTACK_LOCK as ATTACK_LOCK_USER" alias, which keeps usermaster's value
   * apart from lock_info's ATTACK_LOCK.
   */
  public static final String ATTACK_LOCK_USER = "ATTACK_LOCK_USER";
  public static final String DATE_LOCK = "DATE_LOCK";
  public static final String TEMPLATE = "TEMPLATE";
  public static final String SHOW_INFO = "SHOW_INFO";
  public static final String SHOW_LOG = "SHOW_LOG";
  public static final String AUDIT = "AUDIT";
  public static final String SUB_AUDIT = "SUB_AUDIT";

  public static final String LOGIN_ID = "LOGIN_ID";
  public static final String LAST_LOGIN_DATE = "LAST_LOGIN_DATE";
  public static final String METHOD = "METHOD";
  public static final String IMAGE = "IMAGE";
  public static final String SETUP_DATE = "SETUP_DATE";
  public static final String VALID_TERM = "VALID_TERM";
  public static final String ATTACK_COUNT = "ATTACK_COUNT";
  public static final String IMAGE_FLAG = "IMAGE_FLAG";
  public static final String PW_CHANGE = "PW_CHANGE";

  public static final String FORCED = "FORCED";
  public static final String TIME_LOCK_START = "TIME_LOCK_START";
  public static final String TIME_LOCK_END = "TIME_LOCK_END";
  public static final String DATE_LOCK_START = "DATE_LOCK_START";
  public static final String DATE_LOCK_END = "DATE_LOCK_END";
  public static final String WDAY_LOCK_SUN = "WDAY_LOCK_SUN";
  public static final String WDAY_LOCK_MON = "WDAY_LOCK_MON";
  public static final String WDAY_LOCK_TUE = "WDAY_LOCK_TUE";
  public static final String WDAY_LOCK_WED = "WDAY_LOCK_WED";
  public static final String WDAY_LOCK_THU = "WDAY_LOCK_THU";
  public static final String WDAY_LOCK_FRI = "WDAY_LOCK_FRI";
  public static final String WDAY_LOCK_SAT = "WDAY_LOCK_SAT";
  public static final String ATTACK_FLAG = "ATTACK_FLAG";
  public static final String ATTACK_NUM = "ATTACK_NUM";
  public static final String ATTACK_LOCK = "ATTACK_LOCK";
  public static final String ALERT = "ALERT";
  public static final String ACCESS_FLAG = "ACCESS_FLAG";
  public static final String ACCESS_NUM = "ACCESS_NUM";
  public static final String CONFIRMATION_TIMES = "CONFIRMATION_TIMES";
  public static final String INVALID_FLAG = "INVALID_FLAG";

  public static final String BIRTHDAY = "BIRTHDAY";
  public static final String BLOOD = "BLOOD";
  public static final String EMPLOYEE_NUM = "EMPLOYEE_NUM";
  public static final String INPUT_DATE = "INPUT_DATE";
  public static final String EXT_NUM = "EXT_NUM";
  public static final String RUBY = "RUBY";
  public static final String OTHER1 = "OTHER1";
  public static final String OTHER2 = "OTHER2";
  public static final String OTHER3 = "OTHER3";
  public static final String OTHER4 = "OTHER4";
  public static final String INFORMATION = "INFORMATION";

  /**
   * This value is passed as the second argument to Utilities.getArrayInt2String whenever a group
   * ID array is formatted.
   */
  private static final int ERROR_GROUPID = -1;
  /**
   * The constructors without a Connection pass this name to CachedBean.
   */
  private static final String NANAKODB = "nanakodb";

  
  /**
   * Selects every user that is neither ADMIN nor AUDIT, with no further filter on user, group or
   * login ID.
   */
  public UserAll() throws Exception {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     */
    super(NANAKODB, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, WHERE_NO_ADMIN_AND_AUDIT),
        MessageFormat.format(TABLE_ALIAS, ""),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY ));

    // Every constructor calls first() after the query runs. get() and getList() call beforeFirst()
    // themselves, so they do not depend on where this leaves the cursor.
    first();
  }

  /**
   * Filters usermaster by both user ID and group ID. For example, ("u1", 3) yields "and USER_ID =
   * '…' and coalesce(GROUP_ID,0) = 3" inside the usermaster subquery.
   */
  public UserAll(String userID, int groupID) throws Exception {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてuser_id、group_idを指定
     */
    super(NANAKODB, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER,
        MessageFormat.format(WHERE_USER_ID, Utilities.SQLEscape(userID))
        + MessageFormat.format(WHERE_GROUP_ID, groupID)),
        MessageFormat.format(TABLE_ALIAS, ""),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  /**
   * The group ID filters usermaster, while the login ID filters the alias subquery. The result
   * holds only joined rows whose alias has that login ID.
   */
  public UserAll(int groupID, String loginID) throws Exception {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてlogin_idを指定
     */
    super(NANAKODB, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_GROUP_ID, groupID)),
        MessageFormat.format(TABLE_ALIAS, MessageFormat.format(WHERE_LOGIN_ID, Utilities.SQLEscape(loginID))),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  /**
   * Combines the user ID equality with an IN list over the given group IDs, and both apply to
   * usermaster.
   */
  public UserAll(String userID, int[] groupIDList) throws Exception {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてuser_idを指定
     * * 　　　IN句にてgroup_idを指定
     */
    super(NANAKODB, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_USER_ID, Utilities.SQLEscape(userID)) + MessageFormat.format(WHERE_GROUP_ID_LIST, Utilities.getArrayInt2String(groupIDList, ERROR_GROUPID))),
        MessageFormat.format(TABLE_ALIAS, ""),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  /**
   * The group ID array filters usermaster, and the login ID filters alias. This is the same split
   * as the (int, String) constructor, but with an IN list.
   */
  public UserAll(int[] groupIDList, String loginID) throws Exception {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてlogin_idを指定
     * * 　　　IN句にてgroup_idを指定
     */
    super(NANAKODB, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_GROUP_ID_LIST, Utilities.getArrayInt2String(groupIDList, ERROR_GROUPID))),
        MessageFormat.format(TABLE_ALIAS, MessageFormat.format(WHERE_LOGIN_ID, Utilities.SQLEscape(loginID))),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  /**
   * Filters by group ID alone, and every alias of each matching user comes back as a separate row.
   */
  public UserAll(int groupID) throws Exception {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてgroup_idを指定
     */
    super(NANAKODB, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_GROUP_ID, groupID)),
        MessageFormat.format(TABLE_ALIAS, ""),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  /**
   * Filters usermaster by the given group IDs alone, using the IN list.
   */
  public UserAll(int[] groupIDList) throws Exception {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてIN句にてgroup_idを指定
     */
    super(NANAKODB, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_GROUP_ID_LIST, Utilities.getArrayInt2String(groupIDList, ERROR_GROUPID))),
        MessageFormat.format(TABLE_ALIAS, ""),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  /**
   * This and the constructors below build the same SQL as their counterparts without a Connection.
   * The difference is that they pass the given Connection to CachedBean and declare SQLException
   * instead of Exception.
   */
  public UserAll(Connection con, String userID, int groupID) throws SQLException {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてuser_id、group_idを指定
     */
    super(con, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER,
        MessageFormat.format(WHERE_USER_ID, Utilities.SQLEscape(userID))
        + MessageFormat.format(WHERE_GROUP_ID, groupID)),
        MessageFormat.format(TABLE_ALIAS, ""),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  public UserAll(Connection con, int groupID, String loginID) throws SQLException {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてlogin_idを指定
     */
    super(con, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_GROUP_ID, groupID)),
        MessageFormat.format(TABLE_ALIAS, MessageFormat.format(WHERE_LOGIN_ID, Utilities.SQLEscape(loginID))),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  public UserAll(Connection con, String userID, int[] groupIDList) throws SQLException {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてuser_idを指定
     * * 　　　IN句にてgroup_idを指定
     */
    super(con, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_USER_ID, Utilities.SQLEscape(userID)) + MessageFormat.format(WHERE_GROUP_ID_LIST, Utilities.getArrayInt2String(groupIDList, ERROR_GROUPID))),
        MessageFormat.format(TABLE_ALIAS, ""),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  public UserAll(Connection con, int[] groupIDList, String loginID) throws SQLException {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてlogin_idを指定
     * * 　　　IN句にてgroup_idを指定
     */
    super(con, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_GROUP_ID_LIST, Utilities.getArrayInt2String(groupIDList, ERROR_GROUPID))),
        MessageFormat.format(TABLE_ALIAS, MessageFormat.format(WHERE_LOGIN_ID, Utilities.SQLEscape(loginID))),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  public UserAll(Connection con, int groupID) throws SQLException {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　WHERE句にてgroup_idを指定
     */
    super(con, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_GROUP_ID, groupID)),
        MessageFormat.format(TABLE_ALIAS, ""),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  public UserAll(Connection con, int[] groupIDList) throws SQLException {
    /*
     * * 説明
     * * 概要：usermaster、alias、user_info、lock_infoのJOINを行う
     * * 　　　IN句にてgroup_idを指定
     */
    super(con, MessageFormat.format(SQL_BASE,
        MessageFormat.format(TABLE_USER, MessageFormat.format(WHERE_GROUP_ID_LIST, Utilities.getArrayInt2String(groupIDList, ERROR_GROUPID))),
        MessageFormat.format(TABLE_ALIAS, ""),
        TABLE_USERINFO,
        TABLE_LOCKINFO
        + ORDER_BY));

    first();
  }

  /**
   * Returns a single User built from every row in the result. Each row overwrites the user fields,
   * so after the loop they hold the last row's values, and setAlias is called once per row. With
   * no rows, it returns a new User with nothing set, not null.
   */
  public User get() throws SQLException {
    /*
     * * 説明
     * * 概要：jp.co.caldabex.nanako.admin.model.Userに結果を格納する
     */
    User user = new User();

    // The cursor is rewound so that all rows are read, regardless of where earlier calls left it.
    beforeFirst();
    while (next() ) {
      // USERMASTER
      user.setUserID(getString(USER_ID));
      user.setName(getString(NAME));      
      user.setMail(getString(MAIL));
      user.setBirthday(getString(BIRTHDAY));
      user.setBlood(getString(BLOOD));
      user.setPost(getString(POST));
      user.setBelong(getString(BELONG));
      user.setGsbLevel(getInt(GSB_LEVEL));
      user.setIsbGroup(getInt(ISB_GROUP));
      user.setGroupID(getInt(GROUP_ID));
      // The old group ID starts equal to the loaded group ID.
      user.setOldGroupID(getInt(GROUP_ID));
      
      // USER_INFO
      user.setRuby(getString(RUBY));
      user.setEmployeeNum(getString(EMPLOYEE_NUM));
      user.setExtNum(getString(EXT_NUM));
      user.setInputDate(getTimestampString(INPUT_DATE));
      user.setOther1(getString(OTHER1));
      user.setOther2(getString(OTHER2));
      user.setOther3(getString(OTHER3));
      user.setOther4(getString(OTHER4));

      // USERMASTER (privileges)
      user.setPrivilegeSubAdmin(Integer.parseInt(getString(SUB_ADMIN)));
      user.setPrivilegeGroupManager(Integer.parseInt(getString(GROUP_MANAGER)));
      user.setPrivilegeAttackLock(Integer.parseInt(getString(ATTACK_LOCK_USER)));
      user.setPrivilegeDateLock(Integer.parseInt(getString(DATE_LOCK)));
      user.setPrivilegeShowInfo(Integer.parseInt(getString(SHOW_INFO)));
      user.setPrivilegeSubAudit(Integer.parseInt(getString(SUB_AUDIT)));

      // LOCK_INFO
      user.setForced(Integer.parseInt(getString(FORCED)));
      user.setTimeLockStart(getString(TIME_LOCK_START));
      user.setTimeLockEnd(getString(TIME_LOCK_END));
      user.setDateLockStart(getTimestampString(DATE_LOCK_START));
      user.setDateLockEnd(getTimestampString(DATE_LOCK_END));
      user.setWdayLockSun(Integer.parseInt(getString(WDAY_LOCK_SUN)));
      user.setWdayLockMon(Integer.parseInt(getString(WDAY_LOCK_MON)));
      user.setWdayLockTue(Integer.parseInt(getString(WDAY_LOCK_TUE)));
      user.setWdayLockWed(Integer.parseInt(getString(WDAY_LOCK_WED)));
      user.setWdayLockThu(Integer.parseInt(getString(WDAY_LOCK_THU)));
      user.setWdayLockFri(Integer.parseInt(getString(WDAY_LOCK_FRI)));
      user.setWdayLockSat(Integer.parseInt(getString(WDAY_LOCK_SAT)));
      user.setAttackFlag(Integer.parseInt(getString(ATTACK_FLAG)));
      // ATTACK_NUM, ACCESS_NUM and CONFIRMATION_TIMES are read with getInt rather than being
      // parsed from strings like the flag columns.
      user.setAttackNum(getInt(ATTACK_NUM));
      user.setAttackLock(Integer.parseInt(getString(ATTACK_LOCK)));
      user.setAlert(Integer.parseInt(getString(ALERT)));
      user.setAccessFlag(Integer.parseInt(getString(ACCESS_FLAG)));
      user.setAccessNum(getInt(ACCESS_NUM));
      user.setConfirmationTimes(getInt(CONFIRMATION_TIMES));
      user.setInvalidFlag(Integer.parseInt(getString(INVALID_FLAG)));

      user.setKind(getInt(KIND));

      // ALIAS
      Alias alias = new jp.co.caldabex.nanako.admin.model.Alias(getString(LOGIN_ID), getInt(METHOD));
      alias.setLastLoginDate(getTimestampString(LAST_LOGIN_DATE));
      alias.setValidTerm(getTimestampString(VALID_TERM));
      alias.setSetUpDate(getTimestampString(SETUP_DATE));
      alias.setImageFlag(Integer.parseInt(getString(IMAGE_FLAG)));

      user.setAlias(alias);
    }
    return user;
  }

  /**
   * Returns one User per distinct user ID and group ID pair, each receiving one setAlias call per
   * joined row. For example, rows (u1,1,a), (u1,1,b), (u2,1,c) produce two Users: the first gets
   * aliases a then b, the second gets c. It depends on ORDER_BY keeping each pair's rows together.
   */
  public List<User> getList() throws SQLException {
    /*
     * * 説明
     * * 概要：jp.co.caldabex.nanako.admin.model.Userの一覧をリストで格納する
     */
    List<User> userList = new ArrayList<User>();

    String userID = null;
    int groupID = 0;
    // The "" and 0 values are the starting comparison keys, so the first row with a non-empty user
    // ID starts a new User.
    String tmpUserID = "";
    int tmpGroupID = 0;
    int cnt = 0;
    User user = null;
    Alias alias = null;

    beforeFirst();
    while (next() ) {
      userID = getString(USER_ID);
      groupID = getInt(GROUP_ID);
      
      /* USER_ID&GROUP_IDのどちらかが変わった場合上位から代入 */
      if ( !userID.equals(tmpUserID) || groupID != tmpGroupID) {
        // The null check skips the add on the first group, when no User has been built yet.
        if (user != null)
          userList.add(user);

        tmpUserID = userID;
        tmpGroupID = groupID;

        user = new User();

        // USERMASTER
        user.setUserID(getString(USER_ID));
        user.setName(getString(NAME));
        user.setMail(getString(MAIL));
        user.setBirthday(getString(BIRTHDAY));
        user.setBlood(getString(BLOOD));
        user.setPost(getString(POST));
        user.setBelong(getString(BELONG));
        user.setGsbLevel(getInt(GSB_LEVEL));
        user.setIsbGroup(getInt(ISB_GROUP));
        user.setGroupID(getInt(GROUP_ID));
        user.setOldGroupID(getInt(GROUP_ID));

        // USER_INFO
        user.setRuby(getString(RUBY));
        user.setEmployeeNum(getString(EMPLOYEE_NUM));
        user.setExtNum(getString(EXT_NUM));
        user.setInputDate(getTimestampString(INPUT_DATE));
        user.setOther1(getString(OTHER1));
        user.setOther2(getString(OTHER2));
        user.setOther3(getString(OTHER3));
        user.setOther4(getString(OTHER4));

        // USERMASTER (privileges)
        user.setPrivilegeSubAdmin(Integer.parseInt(getString(SUB_ADMIN)));
        user.setPrivilegeGroupManager(Integer.parseInt(getString(GROUP_MANAGER)));
        user.setPrivilegeAttackLock(Integer.parseInt(getString(ATTACK_LOCK_USER)));
        user.setPrivilegeDateLock(Integer.parseInt(getString(DATE_LOCK)));
        user.setPrivilegeShowInfo(Integer.parseInt(getString(SHOW_INFO)));
        user.setPrivilegeSubAudit(Integer.parseInt(getString(SUB_AUDIT)));

        // LOCK_INFO
        user.setForced(Integer.parseInt(getString(FORCED)));
        user.setTimeLockStart(getString(TIME_LOCK_START));
        user.setTimeLockEnd(getString(TIME_LOCK_END));
        user.setDateLockStart(getTimestampString(DATE_LOCK_START));
        user.setDateLockEnd(getTimestampString(DATE_LOCK_END));
        user.setWdayLockSun(Integer.parseInt(getString(WDAY_LOCK_SUN)));
        user.setWdayLockMon(Integer.parseInt(getString(WDAY_LOCK_MON)));
        user.setWdayLockTue(Integer.parseInt(getString(WDAY_LOCK_TUE)));
        user.setWdayLockWed(Integer.parseInt(getString(WDAY_LOCK_WED)));
        user.setWdayLockThu(Integer.parseInt(getString(WDAY_LOCK_THU)));
        user.setWdayLockFri(Integer.parseInt(getString(WDAY_LOCK_FRI)));
        user.setWdayLockSat(Integer.parseInt(getString(WDAY_LOCK_SAT)));
        user.setAttackFlag(Integer.parseInt(getString(ATTACK_FLAG)));
        user.setAttackNum(getInt(ATTACK_NUM));
        user.setAttackLock(Integer.parseInt(getString(ATTACK_LOCK)));
        user.setAlert(Integer.parseInt(getString(ALERT)));
        user.setAccessFlag(Integer.parseInt(getString(ACCESS_FLAG)));
        user.setAccessNum(getInt(ACCESS_NUM));
        user.setConfirmationTimes(getInt(CONFIRMATION_TIMES));
        user.setInvalidFlag(Integer.parseInt(getString(INVALID_FLAG)));

        user.setKind(getInt(KIND));
      }

      // ALIAS
      alias = new jp.co.caldabex.nanako.admin.model.Alias(getString(LOGIN_ID), getInt(METHOD));
      alias.setLastLoginDate(getTimestampString(LAST_LOGIN_DATE));
      alias.setValidTerm(getTimestampString(VALID_TERM));
      alias.setSetUpDate(getTimestampString(SETUP_DATE));
      alias.setImageFlag(Integer.parseInt(getString(IMAGE_FLAG)));

      if (user != null) {
        user.setAlias(alias);
      }

      // The count lets the method add the final User after the loop, since no key change follows
      // the last group.
      cnt++;
    }
    // The last group is never added inside the loop. With zero rows, nothing is added and an empty
    // list is returned.
    if ( cnt > 0)
      userList.add(user);
    return userList;
  }
}
