/*
 * Holds virtual group search settings and renders them as SQL condition fragments that each begin
 * with " and", so they must follow an existing condition. getWhereQuery always adds an OWNER_ID
 * condition. That condition is either an IN list built from the caller's owner ids, or an equality
 * on ownerGroupId when allSearch is false and usedOwnerGroupId is true. getSearchQuery has no id
 * list, so it adds only the name filter and that same equality case, and it can return an empty
 * string.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.text.MessageFormat;

import jp.co.caldabex.util.Utilities;

/**
 * <p>タイトル: NANAKO SearchVgroup class</p>
 * <p>説明: 検索設定を保持するBeanクラス</p>
 */
public class SearchVgroup {
    /** 仮想グループ名 */
    private String  vgroupName;
    /** 仮想グループの管理者グループ */
    private int     ownerGroupId;
    /** 検索タイプ */
    private boolean allSearch;
    /** 仮想グループの管理者グループを検索に設定しているか */
    private boolean usedOwnerGroupId;

    // static
    /** SQL仮想グループ名 */
    private static final String SEARCHVGROUP_WHERE_VGROUP_NAME =
        " and VGROUP_NAME like ''{0}''";
    /** SQL仮想グループの管理者グループ */
    private static final String SEARCHVGROUP_WHERE_OWNER_ID_IN =
        " and OWNER_ID in ({0})";
    /** SQL仮想グループの管理者グループ */
    private static final String SEARCHVGROUP_WHERE_OWNER_ID =
        " and OWNER_ID = {0,number,#}";
    /** 検索タイプ仮想グループ名のみ検索 */
    public static final String ALLSEARCH_ONLY = "only";
    /** 検索タイプすべて検索 */
    public static final String ALLSEARCH_ALL = "all";
    /** エラー時のグループID */
    private static final int ERROR_GROUPID = -1;

    /**
     * 全てのフィールドにデフォルト値をセットする。
     * 検索ページ初期表示用のコンストラクタ。
     */
    public SearchVgroup() {
        // Defaults: an empty name adds no name filter, and allSearch true sends getWhereQuery to
        // the IN-list branch. ownerGroupId starts at ERROR_GROUPID (-1).
        this.vgroupName        = "";
        this.ownerGroupId      = ERROR_GROUPID;
        this.allSearch         = true;
        this.usedOwnerGroupId  = false;
    }

    /** コンストラクタ */
    public SearchVgroup(String vgrpName, int ownerGrpId, boolean all, boolean usedGroup) {
        this.vgroupName        = vgrpName;
        this.ownerGroupId      = ownerGrpId;
        this.allSearch         = all;
        this.usedOwnerGroupId  = usedGroup;
    }

    /**
     * 仮想グループ名だけを指定するコンストラクタ。
     * 管理者グループは指定せず、すべての仮想グループを対象にします。
     */
    public SearchVgroup(String vgrpName) {
        this(vgrpName, ERROR_GROUPID, true, false);
    }

    /** 仮想グループ名を取得します。 */
    public String getVgroupName() {
        return this.vgroupName;
    }
    /** 仮想グループ名を設定します */
    public void setVgroupName(String value) {
        this.vgroupName = value;
    }

    /** グループ一覧で選択したOWNER_IDを取得します。 */
    public int getOwnerGroupId() {
        return this.ownerGroupId;
    }
    /** 仮想グループの管理者グループを検索に使うかを設定します。 */
    public void setUsedOwnerGroupId(boolean value) {
        this.usedOwnerGroupId = value;
    }
    /** 仮想グループの管理者グループを検索に使うかを取得します。 */
    public boolean isUsedOwnerGroupId() {
        return this.usedOwnerGroupId;
    }
    /** グループ一覧で選択したOWNER_IDを設定します。 */
    public void setOwnerGroupId(int value) {
        this.ownerGroupId = value;
    }

    public boolean isAllSearch() {
        return this.allSearch;
    }
    public void setAllSearch(boolean value) {
        this.allSearch = value;
    }

    /**
     * クエリを取得します。
     * 戻り値はパラメータのグループIDの仮想グループのみを対象とします。 
     * @param ownerIdList OWNER_IDのリスト
     * @return クエリ(" and VGROUP_NAME li ... "を取得する)
     */
    public String getWhereQuery(int[] ownerIdList) {
        StringBuilder sb = new StringBuilder();
        // 仮想グループ名が入力されている場合
        if (this.vgroupName != null && !this.vgroupName.equals("")) {
            // The pattern wraps its argument in doubled single quotes, which MessageFormat prints
            // as one quote each, so the escaped name ends up inside a quoted LIKE literal.
            sb.append(MessageFormat.format(SEARCHVGROUP_WHERE_VGROUP_NAME,
                    Utilities.SQLEscape4Search(this.vgroupName)));
        }
        // Case table: allSearch true gives the IN list whatever usedOwnerGroupId is. allSearch
        // false with usedOwnerGroupId false also gives the IN list. Only allSearch false with
        // usedOwnerGroupId true narrows the search to ownerGroupId alone.
        if (this.allSearch == true || this.usedOwnerGroupId == false) {
            // すべて検索または仮想グループの管理者グループを検索に使わない場合
            // 対象はグループ一覧で選択したグループとその下位グループの仮想グループを対象に検索します。
            sb.append(MessageFormat.format(SEARCHVGROUP_WHERE_OWNER_ID_IN,
                                           Utilities.getArrayInt2String(ownerIdList, ERROR_GROUPID)));
        } else {
            // 表示のみ検索の場合
            // 対象はグループ一覧で選択したグループの仮想グループを対象に検索します。
            sb.append(MessageFormat.format(SEARCHVGROUP_WHERE_OWNER_ID,
                                           this.ownerGroupId));
        }
        return sb.toString();
    }

    /**
     * Vgroup(String where)に渡す条件を取得します。
     * 管理者グループのリストを持たないため、仮想グループ名と、表示のみ検索で管理者グループを
     * 使う場合のOWNER_IDだけで絞り込みます。
     * @return クエリ(" and VGROUP_NAME like ... "、条件がなければ空文字列)
     */
    public String getSearchQuery() {
        StringBuilder sb = new StringBuilder();
        if (this.vgroupName != null && !this.vgroupName.equals("")) {
            sb.append(MessageFormat.format(SEARCHVGROUP_WHERE_VGROUP_NAME,
                    Utilities.SQLEscape4Search(this.vgroupName)));
        }
        // This is the same condition as the else branch of getWhereQuery. In every other case no
        // owner condition is added. For example, the default settings give no name and allSearch
        // true, so this method returns "".
        if (this.allSearch == false && this.usedOwnerGroupId == true) {
            sb.append(MessageFormat.format(SEARCHVGROUP_WHERE_OWNER_ID,
                                           this.ownerGroupId));
        }
        return sb.toString();
    }
}
