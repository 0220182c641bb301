/*
 * Reads undeleted rows of the access_ctl table, each tying a virtual path to a real path, a level
 * ID and an invalid flag. Every constructor builds one select, passes it with the nanakodb name to
 * CachedBean and moves to the first row. The lookup methods rewind and scan forward for the first
 * matching row, so they move the shared cursor; getAclNoList puts the cursor back where it was.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

public class AccessControl extends CachedBean
{
	static ResourceBundle rbCommon = ResourceBundle.getBundle("common_admin",Utilities.getAdminLocale());

    private static final String SQL_BASE = "select ACL_NO,ACL_NAME,VIRTUAL_PATH,REAL_PATH,LEVEL_ID,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from access_ctl where (DELETE_FLAG != '1')";
    /**
     * The number,# pattern keeps MessageFormat from adding grouping separators, so 12345 is
     * written as 12345 and not 12,345.
     */
    private static final String SQL_WHERE_ACL_NO = " and ACL_NO = {0,number,#}";
    /**
     * Within MessageFormat the doubled quotes become single ones, so the rendered clause ends with
     * INVALID_FLAG != '1'. Rows at level 0 are kept whatever the list holds.
     */
    private static final String SQL_WHERE_ACL_NO_LIST = " and (ACL_NO in ({0}) or LEVEL_ID = 0) and INVALID_FLAG != ''1''";
    private static final String SQL_ORDER_BASE = " order by ACL_NO";
    private static final String SQL_ORDER_PARAM = " order by {0}";

    private static final String NANAKODB = "nanakodb";

	private static final int ERROR_NO = -1;

	public static final String ACL_NO = "ACL_NO";
	public static final String ACL_NAME = "ACL_NAME";
	public static final String VIRTUAL_PATH = "VIRTUAL_PATH";
	public static final String REAL_PATH = "REAL_PATH";
	public static final String LEVEL_ID = "LEVEL_ID";
	public static final String INVALID_FLAG = "INVALID_FLAG";
	public static final String REGIST_DATE = "REGIST_DATE";
	public static final String UPDATE_DATE = "UPDATE_DATE";
	public static final String UPDATE_ID = "UPDATE_ID";
	public static final String DELETE_FLAG = "DELETE_FLAG";

	public static final String INVALID = "1";
	public static final String VALID = "0";
	public static final int VALID_NO = 0;

	public static final String LEVEL_ID_PUBLIC = "0";

	public AccessControl() throws Exception
	{
        super(NANAKODB, SQL_BASE + SQL_ORDER_BASE);
		first();
	}

	public AccessControl(String sqlStrings) throws Exception
	{
        super(NANAKODB, sqlStrings);
		first();
	}

	/**
	 * [ACL_NOを指定]コンストラクタ
	 * 
	 * @param aclNo ACL_NO
	 * @throws Exception
	 */
	public AccessControl(int aclNo) throws Exception
	{
        super(NANAKODB, SQL_BASE + MessageFormat.format(SQL_WHERE_ACL_NO, aclNo));
		first();
	}

	/**
	 * [ACL_NOを文字列で指定]コンストラクタ
	 * 数字でないACL_NOはどの行にも一致しない(null)として扱う。
	 * 
	 * @param aclNo ACL_NO
	 * @param dummy 他のコンストラクタとの区別用（使用しない）
	 * @throws Exception
	 */
	public AccessControl(String aclNo, String dummy) throws Exception
	{
        // A value such as "12" or "-3" goes in as is. Anything else, including null, becomes
        // ACL_NO = null, which SQL never counts as true, so the result has no rows.
        super(NANAKODB, SQL_BASE + " and ACL_NO = " + (aclNo != null && aclNo.matches("-?\\d+") ? aclNo : "null") + SQL_ORDER_BASE);
		first();
	}

	/**
	 * [ACL_NOのリストを指定]コンストラクタ
	 * 
	 * @param aclNoList ACL_NOのリスト
	 * @throws Exception
	 */
	public AccessControl(int[] aclNoList, String order) throws Exception
	{
        super(NANAKODB, SQL_BASE + createWhere(aclNoList) + MessageFormat.format(SQL_ORDER_PARAM, order));
		first();
	}

	/**
	 * where句
	 * 
	 * @param aclNoList ACL_NOのリスト
	 * @return
	 */
	private static String createWhere(int[] aclNoList)
	{
        // A null list adds no filter, so all undeleted rows come back, including invalid ones.
        if (aclNoList == null) return "";
		return MessageFormat.format(SQL_WHERE_ACL_NO_LIST, Utilities.getArrayInt2String(aclNoList, ERROR_NO));
	}

	/**
	 * Returns the level of the first row whose virtual path equals vpath, or "0" when none does.
	 * The cursor is left on the matched row or past the last one.
	 */
	public String getLevelId(String vpath) throws SQLException
	{
		this.beforeFirst();
		while(this.next())
		{

			if(this.getString(VIRTUAL_PATH).equals(vpath))
			{
				return this.getStringForHtml(LEVEL_ID);
			}
		}
		return LEVEL_ID_PUBLIC;
	}

	public String getRealHostName() throws SQLException
	{
		String rpath = this.getStringForHtml(REAL_PATH);
		String spr = "://";
		int sprPos = rpath.indexOf(spr);
		int start = (sprPos < 0) ? 0 : sprPos + spr.length();
		int end = rpath.indexOf("/", start + 1 );
		if (end < 0) end = rpath.length();

		return rpath.substring(start,end);
	}

	public String getRealHostName(String vpath) throws SQLException
	{
		this.beforeFirst();
		while(this.next())
		{
			if(this.getString(VIRTUAL_PATH).equals(vpath))
			{
				return this.getRealHostName();
			}
		}
		return "";
	}

	public String getRealPath(String vpath) throws SQLException
	{
		this.beforeFirst();
		while(this.next())
		{
			if(this.getString(VIRTUAL_PATH).equals(vpath))
			{
				return this.getStringForHtml(REAL_PATH);
			}
		}

		return "";
	}

	public String getInvalid_flag() throws Exception
	{
		String strInvalid_flag = getString(INVALID_FLAG);
		// "1" maps to the batsu label, and any other stored value, such as "0", maps to the maru
		// label.
		if(strInvalid_flag.equals(INVALID))
		{
		    return rbCommon.getString("lb.batsu_false");
		}
		else
		{
		    return rbCommon.getString("lb.maru_true");
		}
	}

	/**
	 * Returns true with the cursor on the first row whose named column equals value. Otherwise it
	 * returns false with the cursor past the last row.
	 */
	public boolean setCursor(String rowName,String value) throws Exception
	{
		this.beforeFirst();
		while(this.next())
		{
			if(this.getString(rowName).equals(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * ACL_NOのリストを取得
	 * 
	 * @return ACL_NOのリスト
	 */
	public int[] getAclNoList()
	{
		if (size() == 0) return null;
		int[] ret = null;
		// A set drops repeated ACL_NO values, so the result follows HashSet order and not query
		// order.
		Set<Integer> aclNoSet = new HashSet<Integer>();
		try{
			// カーソル位置取得
			int nPos = this.getRow();
			// 先頭の前に移動
			this.beforeFirst();
			while (next())
			{
				aclNoSet.add(getInt("ACL_NO"));
			}
			// カーソル位置復元
			absolute(nPos);
		}catch (SQLException e) {
			// On a SQL error the numbers gathered so far are still returned, or null if none were
			// gathered.
			e.printStackTrace();
		}

		if (aclNoSet.size() != 0)
		{
			ret = new int[aclNoSet.size()];
			int index = 0;
			for (Integer groupId: aclNoSet)
			{
				ret[index++] = groupId;
			}
		}
		return ret;
	}

}
