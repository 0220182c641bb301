/*
 * Loads one user's user_info row, excluding deleted rows, selected either by user and group id or
 * by user id plus an extra WHERE fragment, and positions the result on its first row.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.text.MessageFormat;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
* ユーザ情報を保持するBeanです。
* A UserInfo Bean.
*/
public class UserInfo extends CachedBean {
    private static final String SQL_BASE =
            "select USER_ID,BIRTHDAY,BLOOD,EMPLOYEE_NUM,INPUT_DATE," +
                   "EXT_NUM,RUBY,OTHER1,OTHER2,OTHER3,OTHER4,INFORMATION,GROUP_ID " +
            "from user_info where delete_flag != '1'";
    /**
     * In MessageFormat the doubled quotes yield literal quotes around the id; {1,number,#} prints
     * the group id without grouping separators (1234, not 1,234), and coalesce makes a null
     * GROUP_ID match 0.
     */
    private static final String WHERE_USERID_GROUPID =
        " and USER_ID = ''{0}'' and coalesce(GROUP_ID,0) = {1,number,#}";

    public final static String USER_ID = "USER_ID";
    public final static String BIRTHDAY = "BIRTHDAY";
    public final static String BLOOD = "BLOOD";
    public final static String EMPLOYEE_NUM = "EMPLOYEE_NUM";
    public final static String INPUT_DATE = "INPUT_DATE";
    public final static String EXT_NUM = "EXT_NUM";
    public final static String RUBY = "RUBY";
    public final static String OTHER1 = "OTHER1";
    public final static String OTHER2 = "OTHER2";
    public final static String OTHER3 = "OTHER3";
    public final static String OTHER4 = "OTHER4";
    public final static String INFORMATION = "INFORMATION";
    public final static String GROUP_ID = "GROUP_ID";


    private static final String NANAKODB = "nanakodb";

    /**
     * コンストラクタ。
     * ユーザ情報の部署IDごとの検索
     * @param userId ユーザID
     * @param groupId 部署ID
     */
    public UserInfo(String userId, int groupId) throws Exception {
        // The user id goes through Utilities.SQLEscape before being placed inside the quotes.
        super(NANAKODB, SQL_BASE +
            MessageFormat.format(WHERE_USERID_GROUPID, new Object[]{
                Utilities.SQLEscape(userId), groupId
            }));
        first();
    }

    /**
     * コンストラクタ
     * ユーザIDとWHERE句の断片（Utils.makeWhereStringが作る"and (GROUP_ID ...)"）から検索する
     * @param userId ユーザID
     * @param strWhere 追加の条件
     */
    public UserInfo(String userId, String strWhere) throws Exception {
        // strWhere is appended as given after the escaped user id condition.
        super(NANAKODB, SQL_BASE +
            MessageFormat.format(" and USER_ID = ''{0}'' ", new Object[]{Utilities.SQLEscape(userId)}) +
            strWhere);
        first();
    }
}
