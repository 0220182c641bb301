/*
 * Lists users with their virtual-group membership, using one of three queries picked by the
 * constructor. The first is a fixed query limited to vgrp_belong rows whose GROUP_ID is -1, the
 * second returns the members of one virtual group, and the third returns the users outside one
 * virtual group with an optional group filter. Each query returns the same five labelled columns.
 * CNT is the number of virtual groups the user belongs to, and the fixed query reports it as 0.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.text.MessageFormat;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * ヴァーチャルグループに含まれるユーザのリスト
 *
 */
public class UserVgroupList extends CachedBean {
 
    /**
     * すべてのデータを取得するためのSQL
     */
    private static final String SQL_BASE = "select um.USER_ID,um.GROUP_ID,um.NAME,vb.VGROUP_ID," +
        "0 as CNT from usermaster as um inner join(" +
        "select * from vgrp_belong) as vb on vb.USER_ID = um.USER_ID and " +
        "vb.GROUP_ID = um.GROUP_ID where vb.GROUP_ID = -1";

    /**
     * 指定したヴァーチャルグループに含まれるすべてのユーザを取得するためのSQL
     */  
    private static final String SQL_BELONG_USER = "select vb3.user_id,vb3.group_id,um.name,"
            + "vb3.vgroup_id,vb3.CNT from usermaster as um"
            + " inner join (select vb.user_id,vb.group_id,vb.vgroup_id,vb2.CNT"
            + " from vgrp_belong as vb"
            + " inner join (select user_id,group_id,count(1) as CNT from vgrp_belong"
            + " group by user_id,group_id) as vb2"
            + " on vb.user_id = vb2.user_id and vb.group_id = vb2.group_id)"
            + " as vb3 on um.user_id = vb3.user_id and um.group_id = vb3.group_id"
            + " and  vgroup_id = {0,number,#} where um.delete_flag = ''0'' "
            + "order by vb3.group_id,vb3.user_id";

    /**
     * 指定したヴァーチャルグループに含まれていないすべてのユーザを取得するためのSQL
     */  
    private static final String SQL_NOT_BELONG_USER = "select uv.user_id,uv.group_id,uv.name,-1 as"
            + " vgroup_id,coalesce(vb2.CNT,0,vb2.CNT) as CNT from"
            + " (select um.user_id,um.group_id,um.name,-1 as vgroup_id from usermaster as um where"
            + " not exists (select 1 from vgrp_belong as vb where vb.user_id = um.user_id and"
            + " vb.group_id = um.group_id and vb.vgroup_id = {0,number,#}) and um.delete_flag != ''1'' "
            + "and um.admin != ''1'' and um.audit != ''1'' and um.sub_admin != ''1'' and um.sub_audit != ''1'')"
            + " as uv left join (select user_id,group_id,count(1) as CNT from vgrp_belong"
            + " group by user_id,group_id) as vb2 on uv.user_id = vb2.user_id and uv.group_id = vb2.group_id"
            + " where uv.vgroup_id = -1 {1} order by uv.group_id,uv.user_id";
    
    /**
     * Filled with the group list and inserted at {1} of SQL_NOT_BELONG_USER; its leading "and"
     * continues the where clause already there.
     */
    private static final String WHERE_GROUP_LIST = "and uv.group_id in ({0})"; 

    private static final String NANAKODB = "nanakodb";
    /**
     * 未設定グループ識別
     */
    private static final int ERROR_GROUPID = -1;

    /**
     * ユーザID
     */
    public static final String USER_ID = "USER_ID";
    /**
     * グループID
     */
    public static final String GROUP_ID = "GROUP_ID";
    /**
     * ユーザ名
     */
    public static final String NAME = "NAME";
    /**
     * ヴァーチャルグループID
     */
    public static final String VGROUP_ID = "VGROUP_ID";
    /**
     * 所属するヴァーチャルグループ数
     */
    public static final String CNT = "CNT";

    /**
     * 全グループを取得するコンストラクタ
     * @throws Exception
     */
    public UserVgroupList() throws Exception {
        super(NANAKODB, SQL_BASE);
        
        first();
    }
    
    /**
     * 指定したヴァーチャルグループに含まれるユーザを取得するコンストラクタ
     * @param vgrpId ヴァーチャルグループID
     * @throws Exception
     */
    public UserVgroupList(int vgrpId) throws Exception {
        // {0,number,#} prints the ID without grouping separators, so 12345 becomes 12345 rather
        // than 12,345 and stays a valid SQL number. Only users whose delete_flag is '0' are
        // returned, each with the total count of virtual groups they belong to.
        super(NANAKODB,
              MessageFormat.format(
                      SQL_BELONG_USER, vgrpId));
        
        first();
    }

    /**
     * 指定したヴァーチャルグループに含まれていないユーザを取得するコンストラクタ
     * @param vgrpId ヴァーチャルグループID
     * @param groupIdList グループIDリスト
     * @throws Exception
     */
    public UserVgroupList(int vgrpId, int[] groupIdList) throws Exception {
        // The not exists subquery removes users already in vgrpId, and deleted users and anyone
        // flagged admin, audit, sub_admin or sub_audit are removed as well. A user in no virtual
        // group gets no count row from the left join, so coalesce reports CNT as 0. vgroup_id is
        // reported as -1 on every row.
        super(NANAKODB,
                MessageFormat.format(
                        SQL_NOT_BELONG_USER, vgrpId, createWhereQuery(groupIdList)));
        
        first();

    }
    
    /**
     * 検索条件の作成
     * @param groupIdList グループIDリスト
     * @return 検索条件
     */
    private static String createWhereQuery(int[] groupIdList) {
        String ret = "";
        // A null or empty list adds no condition, so users of every group are returned; only a
        // non-empty list narrows the result.
        if ((groupIdList != null) && (groupIdList.length != 0)) {
            ret = MessageFormat.format(WHERE_GROUP_LIST, 
                    Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID));
        }
        return ret;
    }
}
