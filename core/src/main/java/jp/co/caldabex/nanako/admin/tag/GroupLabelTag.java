/*
 * Renders one group's ancestry as an HTML label inside a JSP page. The JSP sets the group map, the
 * target ID and optional formatting attributes through the setters, then doStartTag validates
 * them, climbs from the target group through parent IDs, and writes the names root-first into a
 * span. Horizontal style joins the names with a delimiter, while vertical style puts each later
 * name on a new line with growing indentation. Ancestors whose ID is 100 are left out of the path,
 * and so is the target itself unless noGroupFlag is set.
 */
package jp.co.caldabex.nanako.admin.tag;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.util.Utilities;

/**
 * <p>Title: グループラベルタグクラス</p>
 * <p>Description: 管理者メニューにて表示するグループラベルを生成します。</p>
 *
 */
public class GroupLabelTag extends TagSupport
{
    // 区切り文字の初期値（横）
    private final static String DEFALT_DELIMITER = "<b>/</b>";
    // CSSクラス名の初期値
    private final static String DEFALT_CLASSNAME = "";
    // 出力形式の初期値（横）
    private final static String DEFALT_DISPLAY_STYLE = "horizontal";
    // 出力形式（縦）の改行時の区切り文字
    private final static String DEFALT_NEW_LINE_DELIMITER = "<br>";
    // デフォルトインデント表示
    private final static String DEFAULT_INDENT = "<span class=\"TreeSpace\"></span>";
    // 区切り文字の初期値（縦）
    private final static String DEFAULT_DELIMITER_VERTICAL = "<span class=\"TreeLeaf\"></span>";

    /** HTMLスタイル CSSクラス Start */
    private final static String TAG_LABEL_START = "<span class=\"{0}\">";
    /** HTMLスタイル CSSクラス End */
    private final static String TAG_LABEL_END = "</span>";

    /** 出力形式 横 */
    private final static String DISPLAY_STYLE_HORIZONTAL = "horizontal";
    /** 出力形式 縦 */
    private final static String DISPLAY_STYLE_VERTICAL = "vertical";

    // グループのLinkedHashMap
    private LinkedHashMap<Integer, Group> groups = null;
    // ラベル表示グループID
    private int groupId = -1;
    // 区切り文字
    private String delimiter = null;
    // cssクラス名
    private String className = DEFALT_CLASSNAME;
    // 表示形式
    private String displayStyle = DEFALT_DISPLAY_STYLE;
    // 改行時の区切り文字
    private String newLineDelimiter = DEFALT_NEW_LINE_DELIMITER;
    // インデント
    private String indent = DEFAULT_INDENT;
    /**
     * When true, the target group's name is shown even when its ID is 100; ancestors with ID 100
     * stay hidden either way.
     */
    private boolean noGroupFlag = false;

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
     * ラベル表示グループIDをJSPから設定します。
     * 
     * @param value ラベル表示グループID
     */
    public void setGroupId(int value)
    {
        groupId = value;
    }

    /**
     * 区切り文字のJSPから設定します。
     * 
     * @param value 区切り文字
     */
    public void setDelimiter(String value)
    {
        delimiter = value;
    }

    /**
     * ラベルのcssスタイルクラス名をJSPから設定します。
     * 
     * @param value cssスタイルクラス名
     */
    public void setClassName(String value)
    {
        className = value;
    }

    /**
     * 表示形式を設定します。
     * 
     * @param value 表示形式
     */
    public void setDisplayStyle(String value)
    {
        displayStyle = value;
    }

    /**
     * 表示形式の改行時の区切り文字を設定します。
     * 
     * @param value 区切り文字
     */
    public void setNewLineDelimiter(String value)
    {
        newLineDelimiter = value;
    }

    /**
     * グループのインデントを設定します。
     * 
     * @param value インデント
     */
    public void setIndent(String value)
    {
        indent = value;
    }

    /**
     * 表示対象がデフォルトグループの場合にもグループ名を表示するフラグを設定します。
     * 
     * @param flag 表示する場合true
     */
    public void setNoGroupFlag(boolean flag)
    {
        noGroupFlag = flag;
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
        // An absent or empty map is rejected before any lookup, but a groupId with no entry in it
        // is not an error and just yields empty output further down.
        if (groups == null || groups.size() == 0)
        {
            throw new JspException("Invalid Parameter groups");
        }

        // 表示対象グループ
        Group group = groups.get(groupId);

        // Each formatting attribute starts with a non-null default, so these checks fail only when
        // the JSP explicitly passes null.
        if (className == null)
        {
            throw new JspException("Invalid Parameter className");
        }
        if (displayStyle == null)
        {
            throw new JspException("Invalid Parameter displayStyle");
        }
        if (newLineDelimiter == null)
        {
            throw new JspException("Invalid Parameter newLineDelimiter");
        }
        if (indent == null)
        {
            throw new JspException("Invalid Parameter indent");
        }

        // A missing delimiter is filled in from the display style, and only here is an unknown
        // style rejected; if a delimiter is given, any style other than vertical is rendered like
        // horizontal.
        if (delimiter == null)
        {
            if (displayStyle.equals(DISPLAY_STYLE_HORIZONTAL))
            {
                delimiter = DEFALT_DELIMITER;
            }
            else if (displayStyle.equals(DISPLAY_STYLE_VERTICAL))
            {
                delimiter = DEFAULT_DELIMITER_VERTICAL;
            }
            else
            {
                throw new JspException("Invalid Parameter displayStyle");
            }
        }

        StringBuilder sb = new StringBuilder();

        if (group != null)
        {
            // Names are collected root-first: the target goes in first, and each ancestor is
            // inserted at index 0 as the loop climbs.
            List<String> groupNameList = new ArrayList<String>();

            // デフォルト以外は、グループ名
            if (group.getGroupID() != 100)
            {
                groupNameList.add(group.getGroupName());
            }
            else
            {
                // グループ名をそのまま表示する場合
                if (noGroupFlag)
                {
                    groupNameList.add(group.getGroupName());
                }
            }
            // 表示されるグループまでの階層情報を作成
            while ((group = groups.get(group.getParentGroupID())) != null)
            {
                // デフォルト以外は、グループ名
                if (group.getGroupID() != 100)
                {
                    // The climb stops at the first parent ID with no entry in the map, so the
                    // topmost name is the first group found whose parent is unmapped.
                    groupNameList.add(0, group.getGroupName());
                }
            }
            // Indentation grows by one unit per line after the second, so in vertical style the
            // third name gets one indent, the fourth two, and so on.
            String indentTemp = "";

            // The span is opened even when the list is empty; for example, a target with ID 100,
            // the flag off and no mapped parent produces an empty span.
            sb.append(MessageFormat.format(TAG_LABEL_START, className));

            // For names A, B and C this yields A<b>/</b>B<b>/</b>C horizontally, and vertically
            // with defaults A, then a line break, the leaf span and B, then a line break, one
            // space span, the leaf span and C.
            for (int i = 0; i < groupNameList.size(); i++)
            {
                // 初回以外は区切り文字を埋め込む
                if (i != 0)
                {
                    // 改行出力
                    if (displayStyle.equals(DISPLAY_STYLE_VERTICAL))
                    {
                        sb.append(newLineDelimiter);
                        // インデント出力
                        sb.append(indentTemp);
                        indentTemp += indent;
                    }

                    sb.append(delimiter);
                }

                // Only the names are HTML-escaped; delimiters, indents and the class name are
                // written exactly as given.
                sb.append(Utilities.HTMLEscape(groupNameList.get(i)));
            }

            sb.append(TAG_LABEL_END);
        }

        try
        {
            // When the target ID is not in the map, the buffer is empty and nothing is written to
            // the page.
            pageContext.getOut().write(sb.toString());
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
