package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * SP_GRP_PERMIT エンティティ
 * 
 */
public class SPGrpPermit extends CachedBean {

	// BitSetのリスト本体
	private Hashtable<Integer, BitSet> hash = null;

	// SQL文のパターン（初期化位置）
	private final static String SQL_BASE = "select SP_ID,GROUP_ID from sp_grp_permit";

	// SQL文のパターン（WHERE句 GROUP_IDの指定）
	private final static String SQL_WHERE_GROUP_ID = " where GROUP_ID = {0,number,#}";
	
	// SQL文のパターン（WHERE句 SP_IDの指定、GROUP_IDのリスト指定）
	private final static String SQL_WHERE_SP_ID_AND_GROUP_LIST = " where SP_ID = {0,number,#} and GROUP_ID in ({1})";
	
	// SQL文のパターン（ORDER句） SP_ID、GROUP_IDによるソート
	private final static String SQL_ORDER = " order by SP_ID,GROUP_ID";
	
	// 無効時のグループIDエラーID
	private final static int ERROR_GROUPID = -1;
	
	// DB NAME
	private static final String NANAKODB = "nanakodb";

	// フィールド名（SP_ID）
	public final static String SP_ID = "SP_ID";

	// フィールド名（GROUP_ID）
	public final static String GROUP_ID = "GROUP_ID";

	/**
	 * コンストラクタ
	 * @throws CommonException カスタム例外 
	 * @throws SQLException JDBC例外 
	 * @throws Exception Java例外
	 */
	public SPGrpPermit() throws CommonException, SQLException, Exception {
		super(NANAKODB, SQL_BASE + SQL_ORDER);
		
		// LISTの初期化実行
		setBitSet();
		
		// 初期化
		first();
	}

	/**
	 * コンストラクタ
	 * @param groupId 対象グループID
	 * @throws CommonException カスタム例外 
	 * @throws SQLException JDBC例外 
	 * @throws Exception Java例外
	 */
	public SPGrpPermit(int groupId) throws CommonException, SQLException, Exception {
		super(NANAKODB, SQL_BASE + MessageFormat.format(SQL_WHERE_GROUP_ID, Integer.valueOf(groupId)) + SQL_ORDER);
		
		// LISTの初期化実行
		setBitSet();
		
		// 初期化
		first();
	}

	/**
	 * コンストラクタ
	 * @param spId 対象SP ID
	 * @param groupIdList 対象グループID一覧
	 * @throws CommonException カスタム例外 
	 * @throws SQLException JDBC例外 
	 * @throws Exception Java例外
	 */
	public SPGrpPermit(int spId, int[] groupIdList) throws CommonException, SQLException, Exception {
		super(NANAKODB, SQL_BASE
				+ MessageFormat.format(SQL_WHERE_SP_ID_AND_GROUP_LIST, Integer.valueOf(spId), Utilities
						.getArrayInt2String(groupIdList, ERROR_GROUPID)) + SQL_ORDER);
		// LISTの初期化実行
		setBitSet();
		
		// 初期化
		first();
	}

	/**
	 * BitSetの初期化（LISTの初期化）
	 * @throws SQLException JDBC例外
	 */
	private void setBitSet() throws SQLException {
		hash = new Hashtable<Integer, BitSet>();

		beforeFirst();
		while (next()) {
			int spId = getInt(SP_ID);
			BitSet bs = hash.get(spId);

			if (bs == null) {
				bs = new BitSet();
				hash.put(spId, bs);
			}

			bs.set(getInt(GROUP_ID));
		}
	}

	/**
	 * BitSetの返却（LISTから各Beanに配置）
	 * @return BitSet BitSet
	 */
	public BitSet getBitSet(int spId) {
		return hash.get(spId);
	}
	
	/**
	 * 対象SPIDリストの取得
	 * @return SP IDの配列
	 */
	public int[] getSpIdList() {
		// SP_IDの取得
		if (this.size() == 0)
			return null;

		int[] ret = null;
		Set<Integer> spSet = new HashSet<Integer>();

		try {
			// カーソル位置を保持
			int nPos = this.getRow();

			this.beforeFirst();

			while (this.next()) {
				spSet.add(this.getInt(SPGrpPermit.SP_ID));
			}
			// カーソル位置をもとにもどす
			this.absolute(nPos);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 配列に保存する
		if (spSet.size() != 0) {
			ret = new int[spSet.size()];
			int index = 0;
			for (Integer aclNo : spSet) {
				ret[index++] = aclNo;
			}
		}

		return ret;
	}
	
	/**
	 * 対象GroupIDリストの取得
	 * @return groupId groupId
	 */
	public int[] getGroupIdList(int spId) {
		// GROUP_IDの取得
		if (this.size() == 0)
			return null;

		int[] ret = null;
		Set<Integer> groupSet = new HashSet<Integer>();

		try {
			// カーソル位置を保持
			int nPos = this.getRow();

			this.beforeFirst();

			while (this.next()) {
				if(this.getInt(SPGrpPermit.SP_ID) == spId)
				{
					groupSet.add(this.getInt(SPGrpPermit.GROUP_ID));
				}
			}
			// カーソル位置をもとにもどす
			this.absolute(nPos);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 配列に保存する
		if (groupSet.size() != 0) {
			ret = new int[groupSet.size()];
			int index = 0;
			for (Integer groupId : groupSet) {
				ret[index++] = groupId;
			}
		}

		return ret;
	}
}
