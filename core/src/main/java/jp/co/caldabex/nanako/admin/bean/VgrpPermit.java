/*
 * Loads ACL_NO and VGROUP_ID rows from vgrp_permit in one of four ways: all rows, by a list of ACL
 * numbers, by one ACL number with a list of virtual groups, or from caller SQL. setBitSet turns
 * the rows into a Hashtable from ACL number to a BitSet of virtual-group IDs. Each constructor
 * runs setBitSet before first(), because setBitSet walks the rows to the end. getBitSet reads that
 * table, while getVgroupIdList rescans the rows.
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
 * 
 * ACLNOから授権されたヴァーチャルグループＩＤを返す
 *
 */
public class VgrpPermit extends CachedBean {

    /**
     * ACL NO単位のヴァーチャルグループＩＤのビットセット
     */
    private Hashtable<Integer,BitSet> hash = null;
    
    /**
     * 取得のＳＱＬ
     */
    private static final String SQL_BASE = "select ACL_NO,VGROUP_ID from vgrp_permit";
 
    /**
     * 検索条件(ACL NO群)のＳＱＬ
     */
    private static final String SQL_WHERE_ACL_NO_LIST = " where ACL_NO in ({0})";
 
    /**
     * 検索条件(ACL NO＋ヴァーチャルグループＩＤ群)のＳＱＬ
     */
    private static final String SQL_WHERE_ACL_NO_AND_VGROUP_LIST = " where ACL_NO = {0,number,#} and VGROUP_ID in ({1})";
 
    /**
     * 検索結果の並び替えのＳＱＬ
     */
    private static final String SQL_ORDER = " order by ACL_NO,VGROUP_ID";
 
    /**
     * Passed with the virtual-group or ACL list to Utilities.getArrayInt2String when the IN lists
     * are formatted.
     */
    private static final int ERROR_VGROUPID = -1;
    private static final int ERROR_ACLNO = -1;
    
    private static final String NANAKODB = "nanakodb";
    /**
     * ACL_NO識別子
     */
    public static final String ACL_NO = "ACL_NO";  
    /**
     * ヴァーチャルグループ識別子
     */
    public static final String VGROUP_ID = "VGROUP_ID";    

    /**
     * vgrp_permitから全件を取得するコンストラクタ
     * 
     * @throws Exception
     */
    
    public VgrpPermit() throws Exception {
        super(NANAKODB, SQL_BASE + SQL_ORDER);
        
        setBitSet();
        
        first();
    }
    
    /**
     * SQLをそのまま渡すコンストラクタ
     * 
     * @param sql
     *            SQL
     * @throws Exception
     */
    public VgrpPermit(String sql) throws Exception {
        // The SQL is used unchanged, and setBitSet reads ACL_NO and VGROUP_ID from every row, so
        // the query must return both columns.
        super(NANAKODB, sql);
        
        setBitSet();
        
        first();
    }
    
    /**
     * vgrp_permitからACL NO群をキーとして取得するコンストラクタ
     * 
     * @param aclNoList
     *            ACL NO群
     * @throws Exception
     */
    public VgrpPermit(int[] aclNoList) throws Exception {
        super(NANAKODB, 
                SQL_BASE 
                + MessageFormat.format(
                        SQL_WHERE_ACL_NO_LIST, 
                        Utilities.getArrayInt2String(aclNoList, ERROR_ACLNO)) 
                + SQL_ORDER);
        
        setBitSet();
        
        first();
    }
    
    /**
     * vgrp_permitからACL NO　＋　ヴァーチャルグループＩＤ群をキーとして
     * 取得するコンストラクタ
     * 
     * @param aclNo
     *            ACL NO
     * @param vgroupIdList
     *            ヴァーチャルグループＩＤ群
     * @throws Exception
     */
    public VgrpPermit(int aclNo, int[] vgroupIdList) throws Exception {
        super(NANAKODB, 
                SQL_BASE 
                + MessageFormat.format(
                        SQL_WHERE_ACL_NO_AND_VGROUP_LIST, 
                        aclNo, 
                        Utilities.getArrayInt2String(vgroupIdList, ERROR_VGROUPID)) 
                + SQL_ORDER);
        
        setBitSet();
        
        first();
    }

    private void setBitSet() throws Exception {
        hash = new Hashtable<Integer,BitSet>();
        
        beforeFirst();
        while (next()) {
            // Rows with the same ACL_NO share one BitSet, e.g. rows (10,3) and (10,8) give 10
            // mapped to {3,8}. A negative VGROUP_ID makes BitSet.set throw
            // IndexOutOfBoundsException.
            int key = getInt(ACL_NO);
            BitSet bs = hash.get(key);
            if ( bs == null ) {
                bs = new BitSet();
                hash.put(key, bs);
            }
            bs.set(getInt(VGROUP_ID));
        }
    }
    
    public BitSet getBitSet(Integer key) {
        // Returns the stored BitSet, not a copy, or null for an unknown ACL number. A null key
        // throws NullPointerException because Hashtable rejects it.
        return hash.get(key);
    }
    
    public int[] getVgroupIdList(int aclNo) {
        // No loaded rows gives null, and so does an ACL number that matches no row.
        if(size() == 0){
            return null;
        }

        int[] ret = null;
        // HashSet drops duplicates, but the array order is not tied to row order.
        Set<Integer> vgroupSet = new HashSet<Integer>();

        try {
            int nPos = getRow();

            beforeFirst();
            while(next()){
                if(getInt(ACL_NO) == aclNo){
                    vgroupSet.add(getInt(VGROUP_ID));
                }
            }

            absolute(nPos);
        }catch(SQLException e){
            e.printStackTrace();
        }
        if(vgroupSet.size() != 0){
            ret = new int[vgroupSet.size()];
            int index = 0;
            for(Integer vgroupId : vgroupSet){
                ret[index++] = vgroupId;
            }
        }

        return ret;
    }
}
