/*
 * GrpPermit reads pairs of access-control number and group ID from grp_permit through CachedBean.
 * Each constructor runs its query, indexes the rows with setBitSet into a table that maps each ACL
 * number to a BitSet of permitted group IDs, and then moves to the first row. getBitSet answers
 * from that table, while getAclNoList and getGroupIdList rescan the cached rows and put the cursor
 * back where it was.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * グループ許可テーブルを扱うBean。
 *
 */
public class GrpPermit extends CachedBean {
	/**
	 * Rebuilt by setBitSet in every constructor; keys are ACL numbers.
	 */
	private Hashtable<Integer,BitSet> hash = null;

	/** SQL */
	private static final String SQL_BASE = "select ACL_NO,GROUP_ID from grp_permit";
	private static final String SQL_WHERE_ACL_NO_LIST = " where ACL_NO in ({0})";
	/**
	 * {0,number,#} prints the integer without grouping separators, so 12345 is rendered as 12345,
	 * not 12,345.
	 */
	private static final String SQL_WHERE_GROUP_ID = " where GROUP_ID = {0,number,#}";
	private static final String SQL_WHERE_ACL_NO_AND_GROUP_LIST = " where ACL_NO = {0,number,#} and GROUP_ID in ({1})";
	private static final String SQL_ORDER = " ORDER BY ACL_NO,GROUP_ID";

	/** 存在しないグループID */
	private static final int ERROR_GROUPID = -1;

	/** 存在しないアクセス制御番号 */
	private static final int ERROR_ACLID = -1;
	
	/** ナナコDB */
	private static final String NANAKODB = "nanakodb";

	public static final String ACL_NO = "ACL_NO";
	public static final String GROUP_ID = "GROUP_ID";
	
	/**
	 * 全検索(ORDER)コンストラクタ
	 */
	public GrpPermit() throws Exception {
		super(NANAKODB, SQL_BASE + SQL_ORDER);
		setBitSet();
		first();
	}
	
	/**
	 * SQL指定コンストラクタ
	 * @param sql SQL
	 */
	public GrpPermit(String sql) throws Exception {
		// The SQL must select ACL_NO and GROUP_ID, because setBitSet reads both.
		super(NANAKODB, sql);
		setBitSet();
		first();
	}
	
	/**
	 * リスト指定(ORDER)コンストラクタ
	 * @param aclNoList アクセス制御番号配列
	 */
	public GrpPermit(int[] aclNoList) throws Exception {
		super(NANAKODB, SQL_BASE
						+ MessageFormat.format(SQL_WHERE_ACL_NO_LIST, Utilities.getArrayInt2String(aclNoList, ERROR_ACLID))
						+ SQL_ORDER);
		setBitSet();
		first();
	}
	
	/**
	 * アクセス制御番号＋グループIDリスト指定コンストラクタ
	 * @param aclNo アクセス制御番号
	 * @param groupIdList グループIDリスト
	 */
	public GrpPermit(int aclNo, int[] groupIdList) throws Exception {
		super(NANAKODB, SQL_BASE
						+ MessageFormat.format(SQL_WHERE_ACL_NO_AND_GROUP_LIST, aclNo, Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID))
						);
		setBitSet();
		first();
	}
	
	/**
	 * グループID指定(ORDER)コンストラクタ
	 * @param groupId グループID
	 */
	public GrpPermit(int groupId) throws Exception {
		super(NANAKODB, SQL_BASE
						+ MessageFormat.format(SQL_WHERE_GROUP_ID, groupId)
						+ SQL_ORDER
						);
		setBitSet();
		first();
	}
	
	/**
	 * Example: rows (1,200), (1,201), (2,200) give {1: {200,201}, 2: {200}}. With no rows the
	 * table stays empty.
	 */
	private void setBitSet() throws Exception {
		hash = new Hashtable<Integer,BitSet>();
		if ( size() <= 0 ) {
			return;
		}
		beforeFirst();
		while(next()){
			int aclNo = getInt("ACL_NO");
			BitSet bs = hash.get(aclNo);
			if ( bs == null ){
				bs = new BitSet();
				hash.put(aclNo, bs);
			}
			bs.set(getInt("GROUP_ID"));
		}
	}

	public BitSet getBitSet(Integer aclNo) {
		// Returns null for an ACL number with no rows.
		return hash.get(aclNo);
	}

	/**
	 * 持っているグループ許可情報からアクセス制御番号リストを取得する。
	 * @return Integer型配列。
	 */
	public int[] getAclNoList(){
		// Returns null when there are no rows. Duplicates collapse, and the array follows HashSet
		// order rather than ACL order. If reading fails, the trace is printed and the numbers
		// collected so far are returned.
		if ( size() == 0 ) {
			return null;
		}
		int[] ret = null;
		Set<Integer> aclSet  = new HashSet<Integer>();
		try {
			int nPos = this.getRow();
			this.beforeFirst();
			while(next()){
				aclSet.add(getInt("ACL_NO"));
			}
			this.absolute(nPos);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if ( aclSet.size() != 0 ){
			ret = new int[aclSet.size()];
			int index = 0;
			for ( Integer aclNo : aclSet ) {
				ret[index++] = aclNo.intValue();
			}
		}
		return ret;
	}

	/**
	 * 持っているグループ許可情報から指定したアクセス制御番号に紐づくグループIDリストを取得する。
	 * @param aclNo 制御アクセス番号。
	 * @return Integer型配列。
	 */
	public int[] getGroupIdList(int aclNo){
		// Returns null when there are no rows or no row has this ACL. It keeps the current row
		// like getAclNoList does, and IDs come back in HashSet order.
		if ( size() == 0 ) {
			return null;
		}
		int[] ret = null;
		Set<Integer> groupSet  = new HashSet<Integer>();
		try {
			int nPos = this.getRow();
			this.beforeFirst();
			while(next()){
				if ( getInt("ACL_NO") == aclNo ){
					groupSet.add(getInt("GROUP_ID"));
				}
			}
			this.absolute(nPos);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if ( groupSet.size() != 0 ){
			ret = new int[groupSet.size()];
			int index = 0;
			for ( Integer groupId : groupSet ) {
				ret[index++] = groupId;
			}
		}
		return ret;
	}
}
