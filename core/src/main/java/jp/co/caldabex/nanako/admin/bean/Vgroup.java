/*
 * Loads the vgroup rows not flagged deleted, filtered by ID, owner IDs or a caller-supplied
 * condition depending on the constructor. The lookup methods rescan the loaded rows instead of
 * querying again. getVgrpName, getVgrpNames and getVgroupIdList each walk the rows from
 * beforeFirst and then return to the row they started on, so a caller iterating the bean keeps its
 * place. The two name lookups skip that return when they started on no row.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * バーチャルグループ情報クラス
 *
 */
public class Vgroup extends CachedBean {

    /**
     * 取得のＳＱＬ
     */
    private static final String VGROUP_SELECT_BASE = "select VGROUP_ID,VGROUP_NAME,OTHER,OWNER_ID,PUBLIC from vgroup where DELETE_FLAG != '1'";

    /**
     * 並び替えのＳＱＬ
     */
    private static final String VGROUP_ORDER = " order by VGROUP_NAME,VGROUP_ID";
    
    /**
     * 検索条件(ＩＤごと)ＳＱＬ
     */
    private static final String VGROUP_WHERE_VGROUP_ID = " and VGROUP_ID = {0,number,#}";

    /**
     * 検索条件(オーナーＩＤごと)ＳＱＬ
     */
    private static final String VGROUP_WHERE_OWNER_ID = " and OWNER_ID in ({0})";

    /**
     * ヴァーチャルグループＩＤ
     */
    public static final String   VGROUP_ID = "VGROUP_ID";

    /**
     * ヴァーチャルグループ名
     */
    public static final String   VGROUP_NAME = "VGROUP_NAME";

    /**
     * その他
     */
    public static final String   OTHER = "OTHER";
    
    /**
     * オーナーＩＤ
     */
    public static final String   OWNER_ID = "OWNER_ID";
    
    /**
    * 公開フラグ
    */
    public static final String   PUBLIC = "PUBLIC"; 

    private static final String NANAKODB = "nanakodb";
    /**
     * オーナーなしとして「ＩＤ」を設定
     */
    private static final int ERROR_GROUPID = -1;

    /**
     * コンストラクタ
     * @throws Exception
     */
    public Vgroup() throws Exception {
        // VGROUP_SELECT_BASE is only concatenated, never used as a MessageFormat pattern, so its
        // '1' reaches SQL as written. The where fragments that are patterns use {0,number,#}, so
        // IDs print without grouping separators.
        super(NANAKODB, VGROUP_SELECT_BASE + VGROUP_ORDER);

        first();
    }
    
    /**
     * コンストラクタ（全件取得の指定）
     * @param all 1:全件を取得する　それ以外:取得しない（検索前の空の一覧）
     * @throws Exception
     */
    public Vgroup(byte all) throws Exception {
        // A value of 1 loads every virtual group; any other byte adds VGROUP_ID = -1, which the
        // javadoc treats as the empty list shown before a search.
        super(NANAKODB, VGROUP_SELECT_BASE
                + (all == 1 ? "" : MessageFormat.format(VGROUP_WHERE_VGROUP_ID, ERROR_GROUPID))
                + VGROUP_ORDER);

        first();
    }
    
    /**
     * コンストラクタ（ＩＤから取得）
     * @param vgrpId ヴァーチャルグループのＩＤ
     * @throws Exception
     */
    public Vgroup(int vgrpId) throws Exception {
        // This constructor and the ID-plus-owners one add no ORDER BY, so the row order is left to
        // the database.
        super(NANAKODB, VGROUP_SELECT_BASE
                + MessageFormat.format(VGROUP_WHERE_VGROUP_ID,vgrpId));

        first();
    }
    
    /**
     * コンストラクタ（オーナーＩＤから取得）
     * @param ownerIdList オーナーＩＤリスト
     * @throws Exception
     */
    public Vgroup(int[] ownerIdList) throws Exception {
        // Keeps groups whose OWNER_ID is in the formatted owner list; ERROR_GROUPID is passed with
        // the list to Utilities.getArrayInt2String.
        super(NANAKODB,
                VGROUP_SELECT_BASE
                + MessageFormat.format(VGROUP_WHERE_OWNER_ID, Utilities.getArrayInt2String(ownerIdList, ERROR_GROUPID)) 
                + VGROUP_ORDER);

        first();
    }
    
    /**
     * コンストラクタ（ＩＤ＋オーナーＩＤから取得）
     * @param vgrpId ヴァーチャルグループのＩＤ
     * @param ownerIdList オーナーＩＤリスト
     * @throws Exception
     */
    public Vgroup(int vgrpId, int[] ownerIdList) throws Exception {
        super(NANAKODB,
                VGROUP_SELECT_BASE 
                + MessageFormat.format(VGROUP_WHERE_VGROUP_ID,vgrpId) 
                + MessageFormat.format(VGROUP_WHERE_OWNER_ID, Utilities.getArrayInt2String(ownerIdList, ERROR_GROUPID))
                );
                
        first();
    }
    
    /**
     * コンストラクタ（検索条件指定から取得）
     * @param where 検索条件
     * @throws Exception
     */
    public Vgroup(String where) throws Exception {
        
        super(NANAKODB, VGROUP_SELECT_BASE + checkWhereQuery(where) + VGROUP_ORDER);

        first();
    }
    
    /**
     * ヴァーチャルグループ名を取得する
     * @param vgrpId ヴァーチャルグループのＩＤ
     * @return ヴァーチャルグループ名
     */
    public String getVgrpName(int vgrpId) throws SQLException {
        String ret = null;
        // getRow gives 0 when there is no current row; in that case the cursor is not moved back
        // and stays on the matched row, or past the end if none matched.
        int pos = getRow();
 
        beforeFirst();
        while (next()) {
            // Stops at the first row with this ID; the result stays null when no row matches.
            if (vgrpId == getInt(VGROUP_ID)) {
                ret = getString(VGROUP_NAME);
                break;
            }
        }
        
        if (pos != 0) {
            absolute(pos);
        }
        
        return ret;
    }
    
    /**
     * ヴァーチャルグループ名リストを取得する
     * @param bs ヴァーチャルグループＩＤのビットセット
     * @return ヴァーチャルグループ名リスト
     */
    public List<String> getVgrpNames(BitSet bs) throws SQLException {
        int pos = getRow();
        List<String> vec=new ArrayList<String>();
 
        // A null bit set gives an empty list without a scan. Names come out in the query's row
        // order, and BitSet.get throws IndexOutOfBoundsException for a negative VGROUP_ID.
        if (bs != null) {
            beforeFirst();
            while (next()) {
                if (bs.get(getInt(VGROUP_ID))) {
                    vec.add(getString(VGROUP_NAME));
                }
            }
        }
        
        if (pos != 0) {
            absolute(pos);
        }
        
        return vec;
    }
    
    /**
     * ヴァーチャルグループＩＤリストを取得する
     * @return ヴァーチャルグループＩＤリスト
     */
    public int[] getVgroupIdList() throws SQLException {
        // With no rows the result is null, not an empty array.
        if (size() == 0) {
            return null;
        }

        int pos = getRow();
        int list[] = null;
        // LinkedHashSet drops repeated IDs while keeping first-seen row order, e.g. rows 4, 2, 4
        // give the array 4, 2.
        Set<Integer> set = new LinkedHashSet<Integer>();
        
        beforeFirst();
        while (next()) {
            set.add(getInt(VGROUP_ID));
        }
        if (set.size() != 0) {
            list = new int[set.size()];
            int index = 0;
            for (Integer id : set) {
                list[index++] = id;
            }
        }
        // Unlike the two name lookups, this restores the position even when getRow returned 0.
        absolute(pos);
        
        return list;
    }

    private final static String WHERE_KEY = "and";
    /**
     * where句のチェック
     * <p>where句で渡されてくるパラメータの連結部分に「and」
     * が渡されてくることを前提にしています。
     * ※「and」で始まっていなかったときは条件を付けない。
     * @param where 検索条件
     * @return 検索条件（不正な場合は空文字）
     */
    private static String checkWhereQuery(String where) {
        if (where == null) {
            return "";
        }
        
        String temp = where.trim();
        // Only a case-sensitive prefix test with no word boundary. "  and PUBLIC = '1'" is kept,
        // while "AND PUBLIC = '1'" and "or x" become "", and "andx" also passes.
        int iIndex = temp.indexOf(WHERE_KEY); 
        if ( iIndex != 0) {
            return "";
        }
        // Returns the untrimmed original, so its leading spaces stay in the SQL.
        return where;
    }

}
