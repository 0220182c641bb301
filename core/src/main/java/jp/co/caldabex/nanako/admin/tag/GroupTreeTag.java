/*
 * Renders the administrator group tree in one of two modes from a map of groups set by the JSP.
 * doStartTag validates the attributes, then walks the map in its iteration order, feeding each
 * group into a GroupTreeModel whose first entry is the root and whose later entries are attached
 * by parent ID. In single-select mode it also builds a select element with one option per group,
 * marking the one preselected ID, and writes the model's single-tree HTML after it. In
 * multi-select mode it writes only the model's multi-tree HTML, or an empty-data message when that
 * HTML is empty. The setters must all run before doStartTag, which reads every field.
 */
package jp.co.caldabex.nanako.admin.tag;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.tag.util.GroupTreeModel;
import jp.co.caldabex.util.Utilities;

/**
 * <p>Title: グループツリータグクラス</p>
 * <p>Description: 管理者メニューにて表示するグループブランチ（シングル・マルチ）を生成します。</p>
 *
 */
public class GroupTreeTag extends TagSupport
{
    // 選択の色の初期値
    private final static String DEFAULT_COLOR = "#FFFFFF";
    // 選択背景色の初期値
    private final static String DEFAULT_BACKCOLOR = "#0000FF";
    // onSelect動作の初期値
    private final static String DEFAULT_ONSELECT = "''";
    // CSSクラス名の初期値
    private final static String DEFAULT_CLASSNAME = "";
    // データ無しメッセージの初期値
    private final static String DEFAULT_EMPTYMESSAGE = "";

    /** シングルツリーHTMLスタイル CSSクラス Start */
    private final static String TAG_SELECT_START = "<select onmousedown=\"viewTree(this,''{0}0'');\" onkeydown=\"onSelectKeydown(this,''{0}0'');\" name=\"{1}\" id=\"{1}\" class=\"{2}\" style=\"cursor:pointer;\">";
    /** シングルツリーHTMLスタイル CSSクラス End */
    private final static String TAG_SELECT_END = "</select>";
    /** シングルツリーHTMLスタイル リスト */
    private final static String TAG_OPTION = "<option value=\"{0,number,#}\">{1}</option>";
    /** シングルツリーHTMLスタイル リスト 選択済み */
    private final static String TAG_OPTION_SELECT = "<option value=\"{0,number,#}\" selected>{1}</option>";

    /** シングル・マルチツリー共通　データ無しメッセージスタイル CSSクラス Start */
    private final static String TAG_EMPTY_MESSAGE = "<span class=\"{0}\">{1}</span>";

    // グループのLinkedHashMap
    private LinkedHashMap<Integer, Group> groups;
    // マルチセレクトフラグ
    private boolean multiSelect;
    // 初期選択グループID
    private int[] selectIds;
    // 実データ用テキストフィールド名
    private String name;
    // JavaScript用 IDプレフィックス
    private String treeIdPrefix;

    // 選択の色
    private String color = DEFAULT_COLOR;
    // 選択背景色
    private String backColor = DEFAULT_BACKCOLOR;
    // JavaScriptのonSelect間数
    private String onSelect = DEFAULT_ONSELECT;
    // cssクラス名
    private String className = DEFAULT_CLASSNAME;
    // データ無しメッセージ
    private String emptyMessage = DEFAULT_EMPTYMESSAGE;

    /**
     * 全グループ情報をJSPから設定します。
     * 
     * @param value 全グループ情報
     */
    public void setGroups(LinkedHashMap<Integer, Group> value)
    {
        groups = value;
    }

    /**
     * マルチセレクトフラグをJSPから設定します。
     * 
     * @param value マルチセレクトフラグ
     */
    public void setMultiSelect(boolean value)
    {
        multiSelect = value;
    }

    /**
     * 初期選択グループ一覧をJSPから設定します。
     * 
     * @param value 初期選択グループ一覧
     */
    public void setSelectIds(int[] value)
    {
        selectIds = value;
    }

    /**
     * 実データ用テキストフィールド名をJSPから設定します。
     * 
     * @param value  実データ用テキストフィールド名
     */
    public void setName(String value)
    {
        name = value;
    }

    /**
     * JavaScript用 IDプレフィックスをJSPから設定します。
     * 
     * @param value JavaScript用 IDプレフィックス
     */
    public void setTreeIdPrefix(String value)
    {
        treeIdPrefix = value;
    }

    /**
     * 選択の色をJSPから設定します。
     * 
     * @param value 選択の色
     */
    public void setColor(String value)
    {
        color = value;
    }

    /**
     * 選択背景色をJSPから設定します。
     * 
     * @param value 選択背景色
     */
    public void setBackColor(String value)
    {
        backColor = value;
    }

    /**
     * onSelect動作をJSPから設定します。
     * 
     * @param value onSelect動作
     */
    public void setOnSelect(String value)
    {
        onSelect = value;
    }

    /**
     * cssクラス名をJSPから設定します。
     * 
     * @param value cssクラス名
     */
    public void setClassName(String value)
    {
        className = value;
    }

    /**
     * データ無しメッセージをJSPから設定します。
     * 
     * @param value データ無しメッセージ
     */
    public void setEmptyMessage(String value)
    {
        emptyMessage = value;
    }

    /**
     * 初期選択グループ一覧にグループが含まれているかを調べます。
     * 
     * @param groupId 確認対象グループ
     * @return 初期選択グループ対象ならtrue
     */
    private boolean findSelect(int groupId)
    {
        // A null list means nothing is preselected, which is allowed in multi-select mode;
        // duplicate IDs in the list make no difference to the result.
        if (selectIds == null)
        {
            return false;
        }

        for (int item : selectIds)
        {
            if (item == groupId)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 開始タグの処理をします。
     * 
     * @return 後続の評価処理有無
     * @throws JspException タグライブラリの定義に間違いがあるとき
     */
    @Override
    public int doStartTag() throws JspException
    {
        // The map must hold at least one group, because its first entry becomes the root of the
        // tree model.
        if (groups == null || groups.size() == 0)
        {
            throw new JspException("Invalid Parameter groups");
        }

        // シングルツリーの場合に
        if (!multiSelect)
        {
            // 初期選択グループは1点のみとする
            if (selectIds == null)
            {
                throw new JspException("Invalid Parameter selectIds");
            }
            // Single-select mode needs exactly one preselected ID, so a null array or an array of
            // any other length is rejected.
            if (selectIds.length != 1)
            {
                throw new JspException("Invalid Parameter selectIds");
            }
            // ルートグループのIDを固定値に変換する
            if (selectIds[0] == 1 || selectIds[0] == 2)
            {
                // IDs 1 and 2 are both replaced by 100 before the lookup, and the replacement is
                // written into the array the tag holds, so findSelect later matches 100 instead.
                selectIds[0] = 100;
            }
            // After this mapping the ID must name a group in the map, so that exactly one option
            // ends up marked selected.
            if (groups.get(selectIds[0]) == null)
            {
                throw new JspException("Invalid Parameter selectIds");
            }
        }

        // name and treeIdPrefix must be non-empty because both are placed into element attributes
        // and script arguments; the colours may be empty but not null.
        if (name == null || name.equals(""))
        {
            throw new JspException("Invalid Parameter name");
        }
        if (treeIdPrefix == null || treeIdPrefix.equals(""))
        {
            throw new JspException("Invalid Parameter treeIdPrefix");
        }
        if (color == null)
        {
            throw new JspException("Invalid Parameter color");
        }
        if (backColor == null)
        {
            throw new JspException("Invalid Parameter backColor");
        }
        if (onSelect == null)
        {
            throw new JspException("Invalid Parameter onSelect");
        }
        // The null check comes first, so this equals call cannot fail; an empty onSelect is
        // treated as not given and reset to the default.
        if (onSelect.equals(""))
        {
            onSelect = DEFAULT_ONSELECT;
        }
        if (className == null)
        {
            throw new JspException("Invalid Parameter className");
        }
        if (emptyMessage == null)
        {
            throw new JspException("Invalid Parameter emptyMessage");
        }

        StringBuilder sb = new StringBuilder();

        if (!multiSelect)
        {
            // In MessageFormat a doubled apostrophe yields one, so with prefix g the mouse and key
            // handlers receive 'g0' as a quoted script string, and name fills both the name and id
            // attributes.
            sb.append(MessageFormat.format(TAG_SELECT_START, treeIdPrefix, name, className));
        }

        GroupTreeModel treeModel = null;
        // index numbers the groups from 1 in map order and advances once per group, whether that
        // group becomes the root or a child.
        int index = 1;

        for (Integer groupId : groups.keySet())
        {
            Group group = groups.get(groupId);

            boolean select = this.findSelect(group.getGroupID());

            // The first entry in iteration order becomes the root, and it is flagged as root only
            // when its ID is 100.
            if (treeModel == null)
            {
                boolean root = (group.getGroupID() == 100);
                treeModel = new GroupTreeModel(group.getGroupID(), group.getGroupName(), index++, select, root);
            }
            else if (!treeModel.add(group.getParentGroupID(), group.getGroupID(), group.getGroupName(), index++, select))
            {
                // A group the model refuses to attach stops rendering with an exception, before
                // anything is written to the page.
                throw new JspException("Illegal Parameter");
            }

            if (!multiSelect)
            {
                if (select)
                {
                    // The option is marked selected when findSelect finds its ID; in single mode
                    // that is the one validated ID.
                    sb.append(MessageFormat.format(TAG_OPTION_SELECT, group.getGroupID(), Utilities.HTMLEscape(group
                            .getGroupName())));
                }
                else
                {
                    // The number,# pattern prints the ID without grouping separators, so 1234 is
                    // written as 1234 rather than 1,234.
                    sb.append(MessageFormat.format(TAG_OPTION, group.getGroupID(), Utilities.HTMLEscape(group.getGroupName())));
                }
            }
        }

        if (treeModel == null)
        {
            throw new JspException("Illegal Parameter");
        }

        try
        {
            if (!multiSelect)
            {
                // The select is closed and written first, so the model's tree markup follows it in
                // the page.
                sb.append(TAG_SELECT_END);
                pageContext.getOut().write(sb.toString());
                pageContext.getOut().write(
                        treeModel.getSingleTreeHtml(name, treeIdPrefix, color, backColor, onSelect, className));
            }
            else
            {
                String temp = treeModel.getMultiTreeHtml(name, treeIdPrefix, className);
                // An empty string from the model is the cue to show the empty-data message, styled
                // with the same class name.
                if (temp.equals(""))
                {
                    pageContext.getOut().write(MessageFormat.format(TAG_EMPTY_MESSAGE, className, emptyMessage));
                }
                else
                {
                    pageContext.getOut().write(temp);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The write failure is printed and then rethrown wrapped, so the JSP engine sees a
            // JspException.
            throw new JspException(e);
        }

        // The tag has no body to evaluate.
        return SKIP_BODY;
    }

    /**
     * 終了タグの処理をします。
     * 
     * @return 後続の評価処理有無
     * @throws JspException タグライブラリの定義に間違いがあるとき
     */
    @Override
    public int doEndTag() throws JspException
    {
        // Page processing always continues after the tag.
        return EVAL_PAGE;
    }
}
