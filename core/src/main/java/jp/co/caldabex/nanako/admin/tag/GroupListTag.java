/*
 * Renders group search results into the JSP output as HTML table rows, one page at a time. The
 * page sets status, the result list, the page size nod, the zero-based start offset presentIndex,
 * the mode and two display labels before doStartTag() runs. Output appears only when status is
 * "result" and a list is present. An empty list produces a "no match" message. Otherwise up to nod
 * groups from presentIndex onward are printed, each with a detail link, counts and manager and
 * member lists, and a title bar from GroupListTitleBarWriter is repeated every ten rows. When mode
 * is "ON", extra rows show the realm, the maximum entry count and this month's peak registration
 * figure taken from ctrlMaxReg.
 */
package jp.co.caldabex.nanako.admin.tag;

import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.GroupSearchCondition;
import jp.co.caldabex.nanako.admin.tag.util.GroupListTitleBarWriter;
import jp.co.caldabex.nanako.ape.ControlMaximumRegister;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * グループリストを表示する．<BR>
 *
 *  使用例)<BR><UL>
 *  mdl.model.GroupSearchConditionオブジェクトとグループ検索結果Listをセットする．<BR>
 *  nod（表示を行うグループ情報数を表す）,presentIndex（現在の表示インデックス）も<BR>
 *  セットする．<BR>
 *  </UL>
 */
public class GroupListTag extends TagSupport {
    
    /***************************************************************************
     * 処理ステータス
     */
    private String status;
    /** グループ情報リスト */
    private List grSrchList;
    /** 表示するグループ情報数 */
    private String nod;
    
    /** グループ検索条件情報  */
    private GroupSearchCondition grSrchCon;

    /** 期間最大登録ユーザ数情報を取得するクラス */
    private ControlMaximumRegister ctrlMaxReg;
    
    /** マトリックスモードの場合のグループ名　*/
    private String modeGrName;
    /** マトリックスモードの場合のグループ管理者数　*/
    private String modeGrAdminName;
    
    /** Asp,Jfc,Matrix　*/
    private String mode;
    /** 現在の表示インデックス */
    private String presentIndex;
    
    /** タグ用定数 END_FONT */
    private static final String END_FONT = "</FONT>";
    
    /** タグ用定数 HTML_BR */
    private static final String HTML_BR = "<BR>";
    
    /**
     * 処理結果を表すステータス
     */
    private static final String OPE_RESULT ="result";
    
    /**
     * ASPモードを表す値
     */
    private static final String ASP_MODE_ON = "ON";
    
    /** リソースバンドル */
    static ResourceBundle rbGrp = ResourceBundle.getBundle(
            "group", Utilities.getAdminLocale());


    /***************************************************************************
     * グループの一覧を表示するタグメソッド.<BR>
     * presentIndexの次のグループからnod個のグループ情報を表示する.<BR>
     * タイトルバーは10グループ毎に出力する.<BR>
     * <BR>
     * @return SKIP_BODY
     * @exception JspException
     * <pre>
     * ・文字列を作成
     * ・PrintOut
     * </pre>
     *
     */
    public int doStartTag() throws JspException{
        try {
            Object[] grList = null;
            StringBuffer sb = new StringBuffer();
            // When status is not "result" or no list was set, sb stays empty, so an empty string
            // is printed and SKIP_BODY is still returned.
            if (status != null && status.equals(OPE_RESULT)) {
                // 主制御画面からコールされた場合(ダイレクト検索)
                    if (grSrchList != null) {
                        grList = grSrchList.toArray();
                        if (grList.length == 0) {
                            // 0件の場合
                            sb.append("<table cellpadding=\"3\" cellspacing=\"1\" border=\"0\">");
                            sb.append("  <tr valign=\"bottom\" bgcolor=\"#FFFFFF\">");
                            sb.append("    <td nowrap class=\"text01\"><b>");
                            // Both message parts come from the "group" bundle, which is loaded
                            // once for the admin locale; a missing key throws
                            // MissingResourceException and ends as a JspException.
                            sb.append(rbGrp.getString("em.noSearchInputGrp1"));
                            sb.append(rbGrp.getString("em.noSearchInputGrp2"));
                            sb.append("    </b></td>");
                            sb.append("  </tr>");
                            sb.append("</table>");
                            sb.append("<br>");
                            sb.append("<hr>");
                            sb.append("<br>");
                        } else {
                            // 一件以上の場合
                            int index = Integer.parseInt(presentIndex)+1;
                            // 表示グループ情報数が無ければ最初の
                            // 検索しかありえない．最初表示数は20を適用する．
                            int numberOfDisp = 20;
                            // index is one-based: presentIndex "0" gives index 1, the first
                            // element. presentIndex must be a numeric string whenever the list is
                            // non-empty, because parsing null or text throws. Without nod the page
                            // size stays 20.
                            if (nod != null){
                                numberOfDisp = Integer.parseInt(nod);
                            }
                            sb.append("  <tr>");
                            sb.append("    <td>");
                            sb.append("<table cellpadding=\"3\" cellspacing=\"1\" border=\"0\">");
                            // roopEnd is one past the last one-based position to show, capped at
                            // size+1 so the loop stays inside the array. Example: 25 groups, nod
                            // "20", presentIndex "20" gives index 21 and roopEnd 41, capped to 26,
                            // so elements 20 to 24 are shown. With presentIndex "0", index is 1
                            // and roopEnd 21, so elements 0 to 19 are shown. An offset at or past
                            // the end prints only the outer wrapper.
                            int roopEnd = index+numberOfDisp;
                            if (roopEnd > grList.length+1){
                                roopEnd = grList.length+1;
                            }
                            int titleBarCounter = 0 ;
                            // The title bar HTML is built once per call and the same string is
                            // appended at each repetition.
                            GroupListTitleBarWriter writer = new GroupListTitleBarWriter(
                                grSrchCon, 
                                modeGrAdminName, 
                                modeGrName, 
                                mode);
                            String titleBar = writer.createHTML();
                            Group gr = null;
                            
                            // ASPモードかどうかのフラグ
                            boolean aspFlg = ASP_MODE_ON.equals(mode);
                            
                            // i runs over zero-based array positions from presentIndex up to
                            // roopEnd-2 inclusive.
                            for(int i=index-1; i<roopEnd-1; i++){
                                gr = (Group)grList[i];
                                
                                // タイトルバーを10回毎に入れる．
                                if (titleBarCounter == 0){
                                    // TitleBarを出力                            
                                    sb.append(titleBar);
                                }
                                // The counter is raised after the check and reset at ten, so the
                                // bar precedes the 1st, 11th, 21st… row of this page, counted from
                                // the page start rather than the list start.
                                if(++titleBarCounter == 10){
                                    titleBarCounter = 0;
                                }
                                    
                                sb.append("  <tr bgcolor=\"#C2DEFC\">");
                                sb.append("    <td valign=\"top\" nowrap class=\"text01\">");
                                sb.append("      <table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\">");
                                sb.append("        <tr>");
                                sb.append("          <td nowrap class=\"text01\" colspan=\"3\">");
                                // The link calls a page-side launch() function with the group ID
                                // and the current presentIndex as arguments.
                                sb.append("            <a href=\"Javascript:launch('GroupInformation','','");
                                sb.append(gr.getGroupID());
                                sb.append("','");
                                sb.append(presentIndex);
                                sb.append("','');\" TARGET=\"SECUREMATRIX_MAIN\">");
                                // Group name and realm are written through getHtmlEscape, selected
                                // by getter name; the counts that follow are appended as returned.
                                sb.append(gr.getHtmlEscape("getGroupName"));
                                sb.append("</a>");
                                
                                // aspFlg is true only for the exact mode value "ON", including
                                // null-safe comparison, so any other mode gives the standard rows.
                                if (aspFlg) {
                                    sb.append(" [");
                                    sb.append(gr.getHtmlEscape("getRealm"));
                                    sb.append("]");
                                }
                                
                                sb.append("          </td>");
                                sb.append("        </tr>");
                                
                                if (aspFlg) {
                                    sb.append("        <tr>");
                                    sb.append("          <td nowrap class=\"text01\">" + rbGrp.getString("lb.maxEntryNum") + "</td>");
                                    sb.append("          <td nowrap class=\"text01\">:</td>");
                                    sb.append("          <td nowrap class=\"text01\" align=\"right\" STYLE=\"border-color: #336699; border-style: solid; border-width: 0px 0px 1px 0px;\">");
                                    // A maximum of 0 is shown as the infinity label rather than a
                                    // number; any other value is followed by the unit label.
                                    if(gr.getMaxUser() == 0){
                                        sb.append(rbGrp.getString("lb.infinity"));
                                    } else {
                                        sb.append(gr.getMaxUser());
                                        sb.append(rbGrp.getString("lb.name"));
                                    }
                                    sb.append("</td>");
                                    sb.append("        </tr>");
                                }
                                
                                sb.append("        <tr>");
                                sb.append("          <td nowrap class=\"text01\">");
                                // The same mode-dependent labels handed to the title bar writer
                                // head these count rows.
                                sb.append(modeGrAdminName);
                                sb.append("</td>");
                                sb.append("          <td nowrap class=\"text01\">:</td>");
                                sb.append("          <td nowrap class=\"text01\" align=\"right\" STYLE=\"border-color: #336699; border-style: solid; border-width: 0px 0px 1px 0px;\">");
                                sb.append(gr.getGroupManagerNum());
                                sb.append(rbGrp.getString("lb.name") + "</td>");
                                sb.append("        </tr>");
                                
                                sb.append("        <tr>");
                                sb.append("          <td nowrap class=\"text01\">");
                                sb.append(modeGrName);
                                sb.append(rbGrp.getString("lb.memberOnly") + "</td>");
                                sb.append("          <td nowrap class=\"text01\">:</td>");
                                sb.append("          <td nowrap class=\"text01\" align=\"right\" STYLE=\"border-color: #336699; border-style: solid; border-width: 0px 0px 1px 0px;\">");
                                sb.append(gr.getGroupMemberNum());
                                sb.append(rbGrp.getString("lb.name") + "</td>");
                                sb.append("        </tr>");
                                
                                sb.append("        <tr>");
                                sb.append("          <td nowrap class=\"text01\">" + rbGrp.getString("lb.invalidUserNum") + "</td>");
                                sb.append("          <td nowrap class=\"text01\">:</td>");
                                sb.append("          <td nowrap class=\"text01\" align=\"right\" STYLE=\"border-color: #336699; border-style: solid; border-width: 0px 0px 1px 0px;\">");
                                sb.append(gr.getInvalidGroupMemberNum());
                                sb.append(rbGrp.getString("lb.name") + "</td>");
                                sb.append("        </tr>");

                                // ASPモードの場合、今月の最大登録ユーザ数を出力する
                                if (aspFlg) {
                                    sb.append("        <tr>");
                                    sb.append("          <td nowrap class=\"text01\">" + rbGrp.getString("lb.nowMonthMaxUserNum") + "</td>" );
                                    sb.append("          <td nowrap class=\"text01\">:</td>");
                                    sb.append("          <td nowrap class=\"text01\" align=\"right\" STYLE=\"border-color: #336699; border-style: solid; border-width: 0px 0px 1px 0px;\">" );
                                    try {
                                        // ctrlMaxReg must be set whenever mode is "ON". A
                                        // CommonException for one group is contained here: that
                                        // cell shows a red ERROR and the remaining groups still
                                        // render, whereas any other exception aborts the whole
                                        // tag.
                                        sb.append(ctrlMaxReg.getMaximumRegister(gr.getGroupID()));
                                        sb.append(rbGrp.getString("lb.name"));
                                    } catch (CommonException comex) {
                                        sb.append("        <font color=\"#ff0000\">");
                                        sb.append("                ERROR");
                                        sb.append("        </font>");
                                    }
                                    sb.append("          </td>");
                                    sb.append("        </tr>");
                                }
                                
                                sb.append("      </table>");
                                sb.append("    </td>");
                                sb.append("    <td valign=\"top\" nowrap class=\"text01\">");
                                // The manager and member list cells are formatted by the Group
                                // itself through getGroupListForDisp.
                                sb.append(gr.getGroupListForDisp(
                                        gr.getGroupManagerList()));
                                sb.append("    </td>");
                                sb.append("    <td valign=\"top\" nowrap class=\"text01\">");
                                sb.append(gr.getGroupListForDisp(
                                        gr.getGroupMemberList()));
                                
                                sb.append("    </td>");
                                sb.append("  </tr>");
                                
                            }
                            // The non-empty output begins with a bare table row, so the tag
                            // expects to sit inside a table in the page, while the empty-result
                            // message is a standalone table.
                            sb.append("</table>");
                            sb.append("    </td>");
                            sb.append("  </tr>");
                        }
                    }
                }    
            // The HTML is printed in one piece after it is fully built, so an exception during
            // building writes nothing to the page.
            pageContext.getOut().print(sb.toString());
            return SKIP_BODY;
        } catch (Exception e) {
            // Every failure, including NumberFormatException from parsing presentIndex or nod, is
            // rethrown as a JspException carrying only the original message.
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
    } 
    /***************************************************************************
     * タグを終了し、ページの残りを評価する.<BR>
     * <BR>
     * @return EVAL_PAGE <BR><UL>
     *             ・タグの終了<BR>
     * </UL>
     *
     */
    public int doEndTag(){
        // Field values set by the page are left as they are when the tag ends.
        return EVAL_PAGE;
    }
    
    /**
     * modeGrNameを取得する<BR>
     * @return modeGrName
     */
    public String getModeGrName() {
        return modeGrName;
    }
    /**
     * modeGrNameをセットする<BR>
     * @param modeGrName modeGrName
     */
    public void setModeGrName(String modeGrName) {
        this.modeGrName = modeGrName;
    }
    /**
     * 表示グループ情報数を<BR>
     * 表すnodを取得する<BR>
     * @return nod
     */
    public String getNod() {
        return nod;
    }
    /**
     * 表示グループ情報数を<BR>
     * 表すnodをセットする<BR>
     * @param nod nod
     */
    public void setNod(String nod) {
        // nod is kept as a string and parsed only when a non-empty list is rendered; a non-numeric
        // value then fails as a JspException.
        this.nod = nod;
    }
    /**
     * 現在の表示インデックスを<BR>
     * 表すpresentIndexを取得する<BR>
     * @return presentIndex
     */
    public String getPresentIndex() {
        return presentIndex;
    }
    /**
     * 現在の表示インデックスを<BR>
     * 表すpresentIndexをセットする<BR>
     * @param presentIndex presentIndex
     */
    public void setPresentIndex(String presentIndex) {
        // Zero-based offset of the first group to show; it is parsed to pick the page and echoed
        // unchanged into each detail link.
        this.presentIndex = presentIndex;
    }
    /**
     * 処理結果ステータスを
     * 表すstatusを取得する<BR>
     * @return status
     */
    public String getStatus() {
        return status;
    }
    /**
     * 処理結果ステータスを
     * 表すstatusをセットする<BR>
     * @param status status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**　グループ検索条件を取得する
     * @return GroupSearchCondition
     */
    public GroupSearchCondition getGroupSearchCondition() {
        return grSrchCon;
    }

    /**　グループ検索条件を設定する
     * @param grSerchCon
     */
    public void setGroupSearchCondition(
        GroupSearchCondition grSerchCon)
    {
        // This setter and setGrSrchCon write the same grSrchCon field, so either attribute name
        // sets the search condition.
        this.grSrchCon = grSerchCon;
    }

    /**　グループ検索結果を取得する
     * @return List
     */
    public List getGroupSearchList() {
        return grSrchList;
    }

    /**　グループ検索結果を設定する
     * @param userSearchList
     */
    public void setGroupSearchList(List userSearchList) {
        // This setter and setGrSrchList write the same grSrchList field.
        this.grSrchList = userSearchList;
    }


    /**
     * Asp,Jfc,Matrixを表すモードを取得する<BR>
     * @return モード
     */
    public String getMode() {
        return mode;
    }

    /**
     * Asp,Jfc,Matrixを表すモードを設定する<BR>
     * @param mode モード
     */
    public void setMode(String mode) {
        // Only the value "ON" enables the ASP rows.
        this.mode = mode;
    }

    /** modeGrAdminName を取得する
     * @return String
     */
    public String getModeGrAdminName() {
        return modeGrAdminName;
    }

    /** modeGrAdminName を設定する
     * @param modeGrAdminName
     */
    public void setModeGrAdminName(String modeGrAdminName) {
        this.modeGrAdminName = modeGrAdminName;
    }

    /** ctrlMaxReg を取得する
     * @return ControlMaximumRegister
     */
    public ControlMaximumRegister getCtrlMaxReg() {
        return ctrlMaxReg;
    }

    /** ctrlMaxReg を設定する
     * @param ctrlMaxReg
     */
    public void setCtrlMaxReg(ControlMaximumRegister ctrlMaxReg) {
        // Consulted only when mode is "ON", once for each displayed group.
        this.ctrlMaxReg = ctrlMaxReg;
    }

    /** grSrchCon を取得する
     * @return GroupSearchCondition
     */
    public GroupSearchCondition getGrSrchCon() {
        return grSrchCon;
    }

    /** grSrchCon を設定する
     * @param grSrchCon
     */
    public void setGrSrchCon(GroupSearchCondition grSrchCon) {
        this.grSrchCon = grSrchCon;
    }

    /** grSrchList を取得する
     * @return List
     */
    public List getGrSrchList() {
        return grSrchList;
    }

    /** grSrchList を設定する
     * @param grSrchList
     */
    public void setGrSrchList(List grSrchList) {
        this.grSrchList = grSrchList;
    }


}
