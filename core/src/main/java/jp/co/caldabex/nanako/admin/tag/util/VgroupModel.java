package jp.co.caldabex.nanako.admin.tag.util;

/**
 * Vgroupツリーの葉となる仮想グループ1件分の情報です。
 * VgroupTreeModelがフォルダ（グループ）ごとに保持します。
 */
public class VgroupModel {

    /** 仮想グループID */
    private int vgroupId;

    /** 仮想グループ名 */
    private String vgroupName;

    /** ツリー上のインデックス */
    private int vgroupIndex;

    /** 選択状態 */
    private boolean select;

    /**
     * コンストラクタ
     * @param aId 仮想グループID
     * @param aName 仮想グループ名
     * @param aIndex ツリー上のインデックス
     * @param aSelect 選択状態
     */
    public VgroupModel(int aId, String aName, int aIndex, boolean aSelect) {
        // Fields are assigned only here and the class has no setters, so an instance never changes
        // after construction. The name is stored as given, null included.
        this.vgroupId = aId;
        this.vgroupName = aName;
        this.vgroupIndex = aIndex;
        this.select = aSelect;
    }

    /** @return 仮想グループID */
    public int getVgroupId() {
        return this.vgroupId;
    }

    /** @return 仮想グループ名 */
    public String getVgroupName() {
        return this.vgroupName;
    }

    /** @return ツリー上のインデックス */
    public int getVgroupIndex() {
        return this.vgroupIndex;
    }

    /** @return 選択されていればtrue */
    public boolean isSelect() {
        return this.select;
    }
}
