/*
 * Loads vgrp_belong rows for all members, for a set of virtual groups or for one user. setBitSet
 * then folds the rows into a map from a user-and-group key to the BitSet of virtual-group IDs that
 * user holds. Every constructor runs setBitSet before first(), because setBitSet scans the rows to
 * the end and first() brings the cursor back. The getters read that map, and only
 * getVgroupMemberNum rescans the rows.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.Utilities;

/**
 * ヴァーチャルグループのメンバーを管理するクラス
 *
 */
public class VgrpBelong extends CachedBean {
    
    /**
     * 取得のＳＱＬ
     */
    private static final String VGRPBELONG_SELECT_BASE = "select USER_ID,GROUP_ID,VGROUP_ID from vgrp_belong";
    
    /**
     * where句(複数ＩＤが一致するの場合のＳＱＬ)
     */
    private static final String VGRPBELONG_WHERE_VGROUP_ID_IN = " where VGROUP_ID in ({0})";

    /**
     * where句
     */
    private static final String VGRPBELONG_WHERE_USER_GROUP_ID = " where USER_ID = ''{0}'' and GROUP_ID = {1,number,#}";
    
    private static final String NANAKODB = "nanakodb";

    private static final int ERROR_GROUPID = -1;

    /**
     *  ユーザＩＤ
     */
    public static final String   USER_ID = "USER_ID";
    
    /**
     * グループＩＤ
     */
    public static final String   GROUP_ID = "GROUP_ID";

    /**
     * ヴァーチャルグループＩＤ
     */
    public static final String   VGROUP_ID = "VGROUP_ID";
    
    /**
     * Each key is USER_ID, the separator from Utils.getRelmeSeparator and GROUP_ID. For example,
     * rows (u1,7,2) and (u1,7,5) give the key u1+separator+7 mapped to the bits {2,5}.
     */
    private HashMap<String,BitSet> bitSets = new HashMap<>();
    
    /**
     * コンストラクタ
     * @throws Exception
     */
    public VgrpBelong() throws Exception {
        super(NANAKODB, VGRPBELONG_SELECT_BASE);

        setBitSet();
        
        first();
    }
    
    /**
     * コンストラクタ（ヴァーチャルグループＩＤを指定して検索）
     * @param vgrpIdList ヴァーチャルグループＩＤリスト
     * @throws Exception
     */
    public VgrpBelong(int[] vgrpIdList) throws Exception {
        super(NANAKODB,
                VGRPBELONG_SELECT_BASE
                + MessageFormat.format(VGRPBELONG_WHERE_VGROUP_ID_IN, Utilities.getArrayInt2String(vgrpIdList, ERROR_GROUPID)));

        setBitSet();
                
        first();
    }
    
    /**
     * コンストラクタ（ユーザーＩＤ・グループIDを指定して検索）
     * @param userId ユーザＩＤ
     * @param groupId グループＩＤ
     * @throws Exception
     */
    public VgrpBelong(String userId, int groupId) throws Exception {
        // The user ID is escaped by Utilities.SQLEscape and wrapped in single quotes, because
        // ''{0}'' in a MessageFormat pattern outputs a quoted literal. The group ID goes through
        // {1,number,#}, so no grouping separators appear.
        super(NANAKODB,
                VGRPBELONG_SELECT_BASE
                + MessageFormat.format(VGRPBELONG_WHERE_USER_GROUP_ID, Utilities.SQLEscape(userId), groupId));

        setBitSet();
                
        first();
    }
    
    /**
     * コンストラクタ（ユーザーＩＤとWHERE句の断片（Utils.makeWhereStringが作る"and (GROUP_ID ...)"）を指定して検索）
     * @param userId ユーザＩＤ
     * @param strWhere 追加の条件
     * @throws Exception
     */
    public VgrpBelong(String userId, String strWhere) throws Exception {
        // strWhere is appended as is after the user condition, so it has to begin with "and" to
        // form valid SQL; an empty string adds nothing.
        super(NANAKODB,
                VGRPBELONG_SELECT_BASE
                + MessageFormat.format(" where USER_ID = ''{0}'' ", Utilities.SQLEscape(userId)) + strWhere);

        setBitSet();

        first();
    }

    /**
     * コンストラクタ（ユーザーＩＤ・ヴァーチャルグループＩＤとWHERE句の断片を指定して検索）
     * @param userId ユーザＩＤ
     * @param vgroupId ヴァーチャルグループＩＤ
     * @param strWhere 追加の条件（Utils.makeWhereStringが作る"and (GROUP_ID ...)"、空文字で条件なし）
     * @throws Exception
     */
    public VgrpBelong(String userId, int vgroupId, String strWhere) throws Exception {
        super(NANAKODB,
                VGRPBELONG_SELECT_BASE
                + MessageFormat.format(" where USER_ID = ''{0}'' and VGROUP_ID = {1,number,#} ", Utilities.SQLEscape(userId), vgroupId) + strWhere);

        setBitSet();

        first();
    }

    /**
     * ヴァーチャルグループメンバー数取得
     * @param vgroupId ヴァーチャルグループＩＤ
     * @return 人数
     * @throws SQLException
     */
    public int getVgroupMemberNum(int vgroupId) throws SQLException {
        int ret = 0;

        // Counts the matching rows among those loaded and leaves the cursor past the last row
        // rather than restoring it.
        beforeFirst();
        while(next()) {
            if ( getInt(VGROUP_ID) == vgroupId ) {
                ret++;
            }
        }
        
        return ret;
    }
    
    private void setBitSet() throws SQLException {
        beforeFirst();
        String realmSeparator = Utils.getRelmeSeparator();
        while (next()) {
            // getString(GROUP_ID) has to give the same text as the int groupId used by
            // getBitSet(String,int), e.g. "7", or that lookup finds nothing.
            String key = getString(USER_ID) + realmSeparator + getString(GROUP_ID);
            BitSet bs = bitSets.get(key);
            if (bs == null) {
                bs = new BitSet();
                bitSets.put(key, bs);
            }
            bs.set(getInt(VGROUP_ID));
        }
    }

    /**
     * 持っている全行のヴァーチャルグループＩＤを一つのBitSetにまとめて返します。
     * ユーザを指定して検索した場合は、そのユーザの所属ヴァーチャルグループになります。
     * @return ヴァーチャルグループＩＤのBitSet（行が無い場合は空）
     */
    public BitSet getBitSet() {
        // Returns a new BitSet, so callers may change it without touching the stored sets; e.g.
        // {2,5} and {5,9} merge to {2,5,9}.
        BitSet ret = new BitSet();
        for (BitSet bs : bitSets.values()) {
            ret.or(bs);
        }
        return ret;
    }

    public BitSet getBitSet(String userId,int groupId) {
        // Returns the stored BitSet itself, not a copy, or null when the loaded rows hold no entry
        // for that user and group.
        String key = userId + Utils.getRelmeSeparator() + groupId;
        return bitSets.get(key);
    }

    /**
     * ユーザごとの所属ヴァーチャルグループを返します。
     * キーは「ユーザＩＤ＋レルム区切り文字＋グループＩＤ」、値はヴァーチャルグループＩＤのBitSetです。
     * @return ユーザ別ヴァーチャルグループ
     */
    public Hashtable<String,BitSet> getHashtableUserGroup() {
        // The table is a new map, but its BitSet values are the same objects kept in bitSets.
        return new Hashtable<String,BitSet>(bitSets);
    }
}
