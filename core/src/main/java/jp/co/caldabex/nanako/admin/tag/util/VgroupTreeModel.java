/*
 * Builds a tree of folder nodes, each holding its own list of vgroup entries, and renders it as a
 * collapsible HTML checkbox menu. Entries are attached with addVgroup, which finds the owning node
 * by id depth-first and updates selection counts along the path back up. getVgroupTreeHtml then
 * prunes folders with no entries anywhere beneath them and walks the tree, with the private
 * getVgroupTreeHtmlSub recursing into each subfolder. Because that pruning removes nodes from the
 * tree itself, entries for a pruned folder can no longer be added after the HTML has been built.
 * Line-drawing span tags are passed down the recursion as a growing prefix, so each row shows a
 * connector column for every ancestor level.
 */
package jp.co.caldabex.nanako.admin.tag.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.caldabex.util.Utilities;

/**
 * Vgroupツリーメニューテーブル
 */
public class VgroupTreeModel extends AbstractTreeModel<VgroupTreeModel> {

    /**
     * Entries owned directly by this node; they render as checkbox rows under this node's header,
     * before any of its subfolders.
     */
    private List<VgroupModel> vgroups = new ArrayList<VgroupModel>();

    // ツリーテキストタグ
    private static final String TAG_TREE_TEXT = "<span class=\"TreeText {0}\">&nbsp;{1}</span>";

    // ▽罫線タグ
    private static final String TAG_TREE_TRIPLE_BRANCH = "<span class=\"TreeTripleBranch\"></span>";

    /**
     * Connector for the last child at a level; in the next level's prefix it is turned into
     * TAG_TREE_TRIPLE_SPACE.
     */
    private static final String TAG_TREE_TRIPLE_LEAF = "<span class=\"TreeTripleLeaf\"></span>";

    /**
     * Drawn before entry rows when subfolders follow them, so the vertical line continues past the
     * entries.
     */
    private static final String TAG_TREE_WIDE_LINE = "<span class=\"TreeWideLine\"></span>";

    /**
     * Replaces TAG_TREE_TRIPLE_BRANCH in descendants' prefixes, so a level that still has later
     * siblings keeps its vertical line.
     */
    private static final String TAG_TREE_TRIPLE_LINE = "<span class=\"TreeTripleLine\"></span>";

    /**
     * Drawn before entry rows when the node has no subfolders below them.
     */
    private static final String TAG_TREE_WIDE_SPACE = "<span class=\"TreeWideSpace\"></span>";

    /**
     * Replaces TAG_TREE_TRIPLE_LEAF in descendants' prefixes, leaving a blank column under a last
     * child.
     */
    private static final String TAG_TREE_TRIPLE_SPACE = "<span class=\"TreeTripleSpace\"></span>";

    /**
     * インスタンス生成
     */
    public VgroupTreeModel(int aId, String aName, int aIndex) {
        this(aId, aName, aIndex, false);
    }

    /**
     * インスタンス生成
     */
    public VgroupTreeModel(int aId, String aName, int aIndex, boolean aRoot) {
        // The base class's select flag is passed as false for every node built here; the fourth
        // argument sets only the root flag.
        super(aId, aName, aIndex, false, aRoot);
    }

    /**
     * 自己参照用メソッド
     */
    @Override
    protected AbstractTreeModel<VgroupTreeModel> newInstance(int aId, String aName, int aIndex,
        boolean aSelect) {

        // Lets the base class build child nodes of this same subclass, which addVgroup and the
        // HTML methods cast back to VgroupTreeModel.
        return new VgroupTreeModel(aId, aName, aIndex, aSelect);
    }

    /**
     * 子ノードを追加
     * @param aPrentId 親のId
     * @param aId  追加するノードのId
     * @param aName 追加するノードの名前
     * @param aIndex 追加するノードのインデックス
     * @param aSelect 選択状態
     * @return 追加成功の場合
     */
    @Override
    public boolean add(int aPrentId, int aId, String aName, int aIndex,
        boolean aSelect) {

        // 常にFalse
        return super.add(aPrentId, aId, aName, aIndex, false);
    }

    /**
     * Vgroupを追加
     *
     * @param aOwnerId オーナーID
     * @param aId 追加するVgroupId
     * @param aName 追加するVgroup名
     * @param aIndex 追加するVgroupのインデックス
     * @param aSelect 選択状態
     * @return true:追加成功
     */
    public boolean addVgroup(int aOwnerId, int aId, String aName,
        int aIndex, boolean aSelect) {

        // On an id match the entry is stored here. Otherwise the search goes depth-first through
        // the children and stops at the first subtree that accepts it, so with duplicate ids only
        // the first match in that order receives the entry.
        if (getId() == aOwnerId) {
            // Unlike the ancestor update below, this runs even when the owner is the root.
            this.incrementSelect(aSelect);
            return this.vgroups.add(new VgroupModel(aId, aName,
                aIndex, aSelect));
        }
        else {
            for (AbstractTreeModel<VgroupTreeModel> child : this.getChilds()) {
                // Example: root → A → B with owner B's id: B stores the entry and updates its
                // count, A updates its count on the way back, and the root skips its own update,
                // so A's count covers entries in all its descendants.
                if (((VgroupTreeModel)child).addVgroup(aOwnerId, aId, aName,
                    aIndex, aSelect)) {
                    // The root's count is left unchanged for entries owned by its descendants.
                    if (!this.isRoot()){
                        this.incrementSelect(aSelect);
                    }
                    return true;
                }
            }

            // No node in this subtree has the owner id; the entry is not stored and the caller
            // sees false.
            return false;
        }
    }

    /**
     * TreeからVGroupを1つも含まないDirを全て削除
     * @return true: 全て削除された場合や最初から全て削除されている場合
     */
    private boolean cleanUpVgroup() {

        // Post-order prune: each child is cleaned first and is removed when nothing is left
        // beneath it.
        int childCount = this.getChilds().size();
        for (int i = 0; i < childCount; i++) {

            VgroupTreeModel vgroupTree = (VgroupTreeModel)this.getChilds().get(i);

            // VgroupTree内にVgroupが無い場合
            if (vgroupTree.cleanUpVgroup()) {
                // After removing index i, the later children shift down one slot, so the bound
                // shrinks and i steps back to revisit that slot. Example: children [X empty, Y
                // with entries]: X is removed at i=0, childCount becomes 1, i becomes -1 then 0,
                // and Y is checked next.
                this.remove(i);
                childCount--;
                i--;
            }
        }

        // 子ノードもVgroupも無い場合
        return this.getChilds().size() == 0 && this.vgroups.size() == 0;
    }

    /**
     * TreeのHtmlを作成
     * @param aName    チェックボックスのName
     * @param aTreeIdPrefix  TreeID名の接頭辞
     * @param aClassName クラス名
     * @return ツリーのHTMLタグ
     */
    public String getVgroupTreeHtml(String aName, String aTreeIdPrefix,
        String aClassName) {

        // VGroupを1つも含まないDirを削除
        this.cleanUpVgroup();

        // The pruning just before this changes the tree, so empty folders are gone for this call
        // and for any later one.
        StringBuilder sb = new StringBuilder();
        String brch;

        // 子ノードが無い場合
        if (this.getChilds().size() == 0) {
            brch = TAG_TREE_WIDE_SPACE;
        }
        else {
            // Entry rows get a vertical line when subfolders follow them, and blank space
            // otherwise.
            brch = TAG_TREE_WIDE_LINE;

        }

        // The root is drawn with no connector prefix, and its subfolders are appended after its
        // closing div rather than inside it, so they stay visible when the root's own entry list
        // is collapsed.
        if (this.isRoot()) {

            // Without entries the root gets no header or block at all, only its subfolders.
            if (this.vgroups.size() != 0) {
                // ボタンタグ
                sb.append(MessageFormat.format(
                    "<span onclick=\"expandTree(this,''{0}{1,number,#}'')\" class=\"TreeButton {2}\"></span>", aTreeIdPrefix,
                    this.getIndex(), aClassName));

                // Treeサイドタグ
                sb.append(MessageFormat.format(
                    TAG_TREE_TEXT, aClassName, Utilities.HTMLEscape(this.getName())));

               // フォルダ選択数タグ
               sb.append(MessageFormat.format(
                   "<span id=\"{0}Num{1,number,#}\" changetarget=\"{0}Num{2,number,#}\" class=\"TreeText {3}\">(+{4,number,#})</span><br>", aTreeIdPrefix, this.getIndex(),
                   0, aClassName, this.getSelectCount()));

                // 子要素タグ
                sb.append(MessageFormat.format(
                    "<div id=\"{0}{1,number,#}\" style=\"display:none\">", aTreeIdPrefix, this.getIndex()));

                for (VgroupModel vgroup : this.vgroups) {

                    // Root entry rows have no ancestor prefix, only the single connector column.
                    sb.append(brch);

                    if (vgroup.isSelect()) {
                        // In MessageFormat a doubled single quote yields one literal quote, so the
                        // JavaScript receives a quoted id string, and {n,number,#} prints integers
                        // without grouping separators, e.g. 1234 rather than 1,234. The checkbox
                        // name and id are aName plus the entry index, the value is the entry id,
                        // and the click target is this node's count span id.
                        sb.append(MessageFormat
                            .format(
                                "<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" checked value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
                                aName,
                                vgroup.getVgroupIndex(), aClassName, aTreeIdPrefix, this.getIndex(),
                                Utilities.HTMLEscape(vgroup.getVgroupName()), // vgroupName
                                vgroup.getVgroupId() // vgroupId

                            ));
                    }
                    else {
                        // Same markup as above without the checked attribute.
                        sb.append(MessageFormat.format(
                            "<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
                            aName,
                            vgroup.getVgroupIndex(), aClassName, aTreeIdPrefix, this.getIndex(),
                            Utilities.HTMLEscape(vgroup.getVgroupName()), // vgroupName
                            vgroup.getVgroupId() // vgroupId

                        ));

                    } // end if

                    sb.append("<br>");
                } // end for

                // Closes the hidden block whose id the button above hands to expandTree.
                sb.append("</div>");
            }

            int i = 0;
            // Each top-level subfolder is rendered with an empty prefix, which makes its count
            // span point at Num0 in getVgroupTreeHtmlSub.
            for (AbstractTreeModel<VgroupTreeModel> child : this.getChilds()) {

                if (i == this.getChilds().size() - 1) {

                    sb
                        .append(((VgroupTreeModel)child)
                            .getVgroupTreeHtmlSub(aName, aTreeIdPrefix,
                                aClassName, this.getIndex(), "", true));

                }
                else {

                    sb.append(((VgroupTreeModel)child).getVgroupTreeHtmlSub(
                        aName, aTreeIdPrefix, aClassName, this.getIndex(), "",
                        true));

                } // end if

                i++;
            } // end for
        }
        else {

            // A non-root node renders its entries and subfolders into a separate buffer first, so
            // its header can be skipped when nothing would appear beneath it.
            StringBuilder sub = new StringBuilder();
            for (VgroupModel vgroup : this.vgroups) {

                sub.append(brch);

                if (vgroup.isSelect()) {
                    sub.append(MessageFormat.format(
                        "<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" checked value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
                        aName,
                        vgroup.getVgroupIndex(), aClassName, aTreeIdPrefix, this.getIndex(),
                        Utilities.HTMLEscape(vgroup.getVgroupName()), // vgroupName
                        vgroup.getVgroupId() // vgroupId
                    ));
                }
                else {
                    sub.append(MessageFormat.format(
                        "<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
                        aName,
                        vgroup.getVgroupIndex(), aClassName, aTreeIdPrefix, this.getIndex(),
                        Utilities.HTMLEscape(vgroup.getVgroupName()), // vgroupName
                        vgroup.getVgroupId() // vgroupId
                    ));
                } // end if

                sub.append("<br>");
            } // end for

            for (int i = 0; i < this.getChilds().size(); i++) {

                VgroupTreeModel child = (VgroupTreeModel)this.getChilds().get(i);

                // 最後
                if (i == this.getChilds().size() - 1) {

                    // The child's starting prefix is a leaf connector for the last subfolder and a
                    // branch connector for the others; deeper levels extend it.
                    sub.append(child.getVgroupTreeHtmlSub(aName, aTreeIdPrefix,
                        aClassName, this.getIndex(), TAG_TREE_TRIPLE_LEAF,
                        true));

                }
                else {

                    sub.append(child.getVgroupTreeHtmlSub(aName, aTreeIdPrefix,
                        aClassName, this.getIndex(), TAG_TREE_TRIPLE_BRANCH,
                        true));
                } // end if
            } // end for

            // Here the count span's changetarget is Num0, the same as for a top-level folder.
            if (sub.length() != 0) {
                // ボタンタグ
                sb.append(MessageFormat.format(
                    "<span onclick=\"expandTree(this,''{0}{1,number,#}'')\" class=\"TreeButton {2}\"></span>", aTreeIdPrefix,
                    this.getIndex(), aClassName));

                // Treeサイドタグ
                sb.append(MessageFormat.format(
                    TAG_TREE_TEXT, aClassName, Utilities.HTMLEscape(this.getName())));

               // フォルダ選択数タグ
               sb.append(MessageFormat.format(
                   "<span id=\"{0}Num{1,number,#}\" changetarget=\"{0}Num{2,number,#}\" class=\"TreeText {3}\">(+{4,number,#})</span><br>", aTreeIdPrefix, this.getIndex(),
                   0, aClassName, this.getSelectCount()));

                // 子要素タグ
                sb.append(MessageFormat.format(
                    "<div id=\"{0}{1,number,#}\" style=\"display:none\">", aTreeIdPrefix, this.getIndex()));

                sb.append(sub.toString());
                sb.append("</div>");
            } // end if
        } // end if

        return sb.toString();
    }

    /**
     * TreeのHtmlを作成(再帰用のサブメソッド)
     * @param aName       チェックボックスのName
     * @param aTreeIdPrefix   TreeID名の接頭辞
     * @param aClassName  クラス名
     * @param aIndex      親ノードのインデックス
     * @param aBrch        前回の罫線のHTML
     * @param aEnd         最後の子ノードの場合true
     * @return String Treeグループの情報
     */
    private String getVgroupTreeHtmlSub(String aName, String aTreeIdPrefix,
        String aClassName, int aIndex, String aBrch, boolean aEnd) {

        StringBuilder sb = new StringBuilder();

        StringBuilder sub = new StringBuilder();

        String brch;

        // 最後の子ノードの場合
        if (this.getChilds().size() == 0 && aEnd) {
            brch = TAG_TREE_WIDE_SPACE;
        }
        else {
            brch = TAG_TREE_WIDE_LINE;
        }

        String newBrch = aBrch;
        // Turns the connector this node was drawn with into the continuation used below it: a
        // branch becomes a vertical line, a leaf becomes blank. Prefixes are built as converted
        // ancestor columns plus one trailing connector, so only that last tag is converted.
        // Example: aBrch = TripleLine + TripleBranch gives TripleLine + TripleLine for this node's
        // rows and children.
        if (aBrch.indexOf(TAG_TREE_TRIPLE_BRANCH) != -1) {
            // 前回の罫線が分岐の場合
            newBrch = aBrch.replaceAll(TAG_TREE_TRIPLE_BRANCH, TAG_TREE_TRIPLE_LINE );

        }
        else if (aBrch.indexOf(TAG_TREE_TRIPLE_LEAF) != -1){
            // 前回の罫線が末端の場合
            newBrch = aBrch.replaceAll(TAG_TREE_TRIPLE_LEAF, TAG_TREE_TRIPLE_SPACE );
        }

        for (VgroupModel vgroup : this.vgroups) {

            // Each entry row carries the full ancestor prefix followed by this node's own
            // connector column.
            sub.append(newBrch);
            sub.append(brch);

            if (vgroup.isSelect()) {
                sub.append(MessageFormat.format(
                    "<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" checked value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
                    aName,
                    vgroup.getVgroupIndex(), aClassName, aTreeIdPrefix, this.getIndex(),
                    Utilities.HTMLEscape(vgroup.getVgroupName()), // vgroupName
                    vgroup.getVgroupId() // vgroupId
                ));
            }
            else {
                sub.append(MessageFormat.format(
                    "<input type=\"checkbox\" name=\"{0}{1,number,#}\" class=\"TreeCheck {2}\" id=\"{0}{1,number,#}\" onclick=\"changeNum(this,''{3}Num{4,number,#}'');\" value=\"{6,number,#}\"/><label class=\"TreeText {2}\" for=\"{0}{1,number,#}\">{5}</label>",
                    aName,
                    vgroup.getVgroupIndex(), aClassName, aTreeIdPrefix, this.getIndex(),
                    Utilities.HTMLEscape(vgroup.getVgroupName()), // vgroupName
                    vgroup.getVgroupId() // vgroupId
                ));

            } // end if

            sub.append("<br>");
        } // end for

        for (int i = 0; i < this.getChilds().size(); i++) {

            VgroupTreeModel child = (VgroupTreeModel)this.getChilds().get(i);

            // 最後
            if (i == this.getChilds().size() - 1) {

                // The child's prefix is this node's continuation plus its own connector: a leaf
                // for the last child, a branch for the others.
                sub
                    .append(child
                            .getVgroupTreeHtmlSub(aName, aTreeIdPrefix,
                                aClassName, this.getIndex(), newBrch
                                    + TAG_TREE_TRIPLE_LEAF, true));
            }
            else {

                sub.append(child.getVgroupTreeHtmlSub(aName, aTreeIdPrefix,
                    aClassName, this.getIndex(), newBrch
                            + TAG_TREE_TRIPLE_BRANCH, true));
            } // end if
        } // end for

        // The header and the hidden block are written only when something was rendered below this
        // node.
        if (sub.length() != 0){
            // The header row uses the unconverted prefix, so the folder itself shows its branch or
            // leaf connector while its contents use newBrch.
            sb.append(aBrch);

            // ボタンタグ
            sb.append(MessageFormat.format(
                "<span onclick=\"expandTree(this,''{0}{1,number,#}'')\" class=\"TreeButton {2}\"></span>", aTreeIdPrefix, this.getIndex(),
                aClassName));

            // Treeサイドタグ
            sb.append(MessageFormat.format(
                TAG_TREE_TEXT, aClassName, Utilities.HTMLEscape(this.getName())));

           // フォルダ選択数タグ
           if (aBrch.equals("")){
               // A top-level folder (empty prefix) links its count span to Num0; deeper folders
               // link to their parent's count span, whose index arrives as aIndex. Example: prefix
               // "v", parent index 3, this index 7 gives id vNum7 and changetarget vNum3.
               sb.append(MessageFormat.format(
                   "<span id=\"{0}Num{1,number,#}\" changetarget=\"{0}Num{2,number,#}\" class=\"TreeText {3}\">(+{4,number,#})</span><br>", aTreeIdPrefix, this.getIndex(),
                   0, aClassName, this.getSelectCount()));
           } else {
               sb.append(MessageFormat.format(
                   "<span id=\"{0}Num{1,number,#}\" changetarget=\"{0}Num{2,number,#}\" class=\"TreeText {3}\">(+{4,number,#})</span><br>", aTreeIdPrefix, this.getIndex(),
                   aIndex, aClassName, this.getSelectCount()));
           }

            // 子要素タグ
            sb.append(MessageFormat.format(
                "<div id=\"{0}{1,number,#}\" style=\"display:none\">", aTreeIdPrefix, this.getIndex()));

            // The rows and subfolders built earlier go inside this folder's hidden block, so
            // collapsing it hides all of its descendants.
            sb.append(sub.toString());
            sb.append("</div>");
        }

        return sb.toString();
    }

}
