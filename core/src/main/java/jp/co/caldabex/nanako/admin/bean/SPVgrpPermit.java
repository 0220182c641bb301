/*
 * Loads SP_ID and VGROUP_ID pairs from sp_vgrp_permit in nanakodb, ordered by SP_ID then
 * VGROUP_ID, and optionally narrowed to a list of VGROUP_ID values or to one SP_ID plus that list.
 * Each constructor passes its query to CachedBean, then setBitSet reads every row once and indexes
 * the pairs by SP_ID, each SP_ID getting one BitSet. The constructor then calls first(). getBitSet
 * answers from that index, while getVgroupIdList rescans the cached rows and puts the cursor back
 * where it was.
 */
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

public class SPVgrpPermit extends CachedBean {
    /**
     * Built by setBitSet: the key is SP_ID and the value has one bit set per VGROUP_ID paired with
     * it. An SP_ID with no rows has no entry.
     */
    private Hashtable<Integer, BitSet> hash = null;

    private static final String SQL_BASE =
        "select SP_ID,VGROUP_ID from sp_vgrp_permit";

    /**
     * {0,number,#} prints the int without grouping separators, so MessageFormat writes 1234 as
     * 1234 rather than 1,234.
     */
    private static final String SQL_WHERE_SP_ID_AND_VGROUP_LIST =
        " where SP_ID = {0,number,#} and VGROUP_ID in ({1})";

    private static final String SQL_WHERE_VGROUP_LIST =
        " where VGROUP_ID in ({0})";

    private static final String SQL_ORDER =
        " order by SP_ID,VGROUP_ID";

    /** エラー時のグループID */
    private static final int ERROR_GROUPID = -1;

    /** nanakodb */
    private static final String NANAKODB = "nanakodb";


    // DB項目
    /** "SP_ID" カラムを使用してください。 */
    public static final String SP_ID                      = "SP_ID";
    /** "VGROUP_ID" カラムを使用してください。 */
    public static final String VGROUP_ID                  = "VGROUP_ID";


    /**
     * コンストラクタ
     * @throws CommonException 
     * @throws Exception 
     * @throws SQLException 
     */
    public SPVgrpPermit() throws CommonException, SQLException, Exception {
        super(NANAKODB, SQL_BASE + SQL_ORDER);
        setBitSet();
        first();
    }
    /**
     * コンストラクタ
     * @throws CommonException 
     * @throws SQLException 
     * @throws Exception 
     */
    public SPVgrpPermit(int[] vgroupIdList) throws CommonException, SQLException, Exception {
        // The int array becomes the text inside the IN list through Utilities.getArrayInt2String,
        // which also receives ERROR_GROUPID (-1).
        super(NANAKODB, SQL_BASE +
            MessageFormat.format(SQL_WHERE_VGROUP_LIST,
                                 Utilities.getArrayInt2String(vgroupIdList, ERROR_GROUPID)) +
            SQL_ORDER);
        setBitSet();
        first();
    }
    /**
     * コンストラクタ
     * @throws CommonException 
     * @throws SQLException 
     * @throws Exception 
     */
    public SPVgrpPermit(int spId, int[] vgroupIdList) throws CommonException, SQLException, Exception {
        super(NANAKODB, SQL_BASE +
            MessageFormat.format(SQL_WHERE_SP_ID_AND_VGROUP_LIST,
                                 spId,
                                 Utilities.getArrayInt2String(vgroupIdList, ERROR_GROUPID)) +
            SQL_ORDER);
        setBitSet();
        first();
    }

    /*
     * hashにBitSetをセットします。
     */
    private void setBitSet() throws IndexOutOfBoundsException, SQLException {
        // A fresh table on each call means the index holds exactly the rows the query returned.
        hash = new Hashtable<Integer, BitSet>();
        // Rewinds so the loop visits every row from the start, whatever the cursor position was.
        beforeFirst();
        while (next()) {
            int spId = getInt(SP_ID);
            BitSet bs = hash.get(spId);
            if (bs == null) {
                bs = new BitSet();
                hash.put(spId, bs);
            }
            // The VGROUP_ID is used directly as a bit index, so BitSet.set throws
            // IndexOutOfBoundsException for a negative value, which is why the method declares it.
            // A duplicate pair just sets the same bit again.
            bs.set(getInt(VGROUP_ID));
        }
    }

    /**
     * BitSetを取得します。
     * @param spId SP_ID
     * @return spIdが持っている権限を持つVGROUP_IDがセットされたBitSet
     */
    public BitSet getBitSet(int spId) {
        // Returns null for an SP_ID that had no rows. The BitSet returned is the one held in the
        // index, so changes the caller makes to it show up in later calls.
        return hash.get(spId);
    }

    /**
     * 指定されたSP_IDがアクセス出来るVGROUP_IDの一覧を取得します。
     * @param spId SP_IDの値
     * @return アクセス出来るVGROUP_IDの一覧
     */
    public int[] getVgroupIdList(int spId) {
    	// An empty result returns null, the same value returned below when no row matches spId.
    	if (this.size() == 0) return null;
    	
    	int[] ret = null;
        Set<Integer> vgroupSet = new HashSet<Integer>();
        try {
            // Saves the cursor position so this scan does not disturb a caller that is stepping
            // through the rows.
            int nPos = this.getRow();
            // 指定されたSP_IDの行だけグループIDをセットに追加する
            this.beforeFirst();
            while (this.next()) {
                if (this.getInt(SP_ID) == spId) {
                    vgroupSet.add(this.getInt(VGROUP_ID));
                }
            }
            this.absolute(nPos);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // No matching rows returns null rather than an empty array.
        if (vgroupSet.size() == 0) return ret;

        // 戻り値を生成する
        ret = new int[vgroupSet.size()];
        int index = 0;
        // Ids come out in HashSet iteration order, not in the query's VGROUP_ID order, and each id
        // appears once even if rows repeat.
        for (Integer groupId : vgroupSet) {
            ret[index++] = groupId.intValue();
        }

        return ret;
    }
}
