/*
 * Renders one page of a user search result as HTML table rows from a JSP custom tag. Setters fill
 * the tag's attributes: the login user, search status and results, search condition, display map,
 * option flags and lookup beans. doStartTag then reads them in a single pass, builds all markup in
 * a StringBuffer and writes it to the page output once. When the status is "result", an empty list
 * yields a not-found message; otherwise up to nod users starting at presentIndex are written, with
 * a title bar from UserListTitleBarWriter every ten rows and optional columns chosen by the
 * display map, the flags and which search conditions are set. Any failure while building or
 * writing is rethrown as a JspException.
 */
package jp.co.caldabex.nanako.admin.tag;

import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.nanako.admin.tag.util.TagUtil;
import jp.co.caldabex.nanako.admin.tag.util.UserListTitleBarWriter;
import jp.co.caldabex.util.Utilities;

/**
 * A body-less tag: every input arrives through the setters below before doStartTag runs, and
 * doStartTag is the only method that produces output.
 */
public class UserListTag extends TagSupport {

    /**
     * Loaded once, when the class initialises, with the admin locale. The keys used here are
     * lb.noCase, lb.retry, bt.Setting and bt.clear, so each must exist in the "user" bundle or
     * getString throws and the tag fails.
     */
    static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

    /**
     * Must be set before rendering: doStartTag reads its kind first, even when nothing else is
     * printed, so a null here fails the tag.
     */
    private LoginUserEntity login;
    /**
     * Only the exact value "result" makes the tag print anything; any other value or null prints
     * an empty string.
     */
    private String status;

    /**
     * Elements are cast to User one by one, so every element must be a User.
     */
    private List userSearchList;

    /**
     * Page size as a string, parsed with Integer.parseInt; null falls back to 20 rows. The raw
     * string is also echoed into every launch(...) call.
     */
    private String nod;

    /**
     * Supplies the sort key and the filter values whose presence switches optional columns on; it
     * is also handed to the title bar writer.
     */
    private UserSearchCondition userSearchCondition;

    /**
     * Maps ALIAS_BTN, LOCK_BTN, DOMAIN_CLEAR_BTN, SSO_BTN and GROUP_COLUMN to Boolean values. A
     * missing key gives null and fails the unboxing, so all five must be present whenever rows are
     * rendered.
     */
    private Hashtable disp;

    /**
     * Option flags that gate the GSB column, the ISB column and the domain-clear button
     * respectively; they are also passed to the title bar writer.
     */
    private boolean gsbFlg;
    private boolean isbFlg;
    private boolean winFlg;

    /**
     * Lookup beans used per row: acLv names a GSB level, svcGr names an ISB group, and group names
     * a group ID.
     */
    private AccessLevel acLv;
    private ServiceGroup svcGr;
    private Group group;
    /**
     * Used only as an argument to UserListTitleBarWriter.
     */
    private String modeGrName;

    /**
     * Zero-based position of the first user on the page, as a string; it is parsed for paging and
     * echoed raw into each launch(...) call.
     */
    private String presentIndex;

    private static final String END_FONT = "</FONT>";
    private static final String HTML_BR = "<BR>";

    /* (非 Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
    public int doStartTag() throws JspException {
        try
        {
            // All markup is collected here and printed in one call at the end, so a failure
            // part-way prints nothing from this tag.
            StringBuffer sb = new StringBuffer();
            Object[] usrList = null;
            boolean kindFlg = false;
            // 種別2のログインユーザにはGSB/ISB列を表示しない
            if (login.getKind() == 2) {
                kindFlg = true;
            }

            if (status != null && status.equals("result") && userSearchList != null)
            {
                // toArray gives indexed access for the page slice taken below.
                usrList = userSearchList.toArray();
                if (usrList.length == 0)
                {
                    // 該当ユーザなし
                    sb.append("<table cellpadding=\"3\" cellspacing=\"1\" border=\"0\">");
                    sb.append("<tr valign=\"bottom\" bgcolor=\"#FFFFFF\">");
                    sb.append("<td nowrap class=\"text01\"><b>");
                    sb.append(rbUsr.getString("lb.noCase"));
                    sb.append(rbUsr.getString("lb.retry"));
                    sb.append("</b></td>");
                    sb.append("</tr>");
                    sb.append("</table>");
                    sb.append("<hr>");
                    sb.append("<br>");
                }
                else
                {
                    // Converts presentIndex into a one-based row number. For example, presentIndex
                    // "40" gives index 41; a null or non-numeric value throws here and ends as a
                    // JspException.
                    int index = Integer.parseInt(presentIndex)+1;
                    int numberOfDisp = 20;
                    if (nod != null) {
                        numberOfDisp = Integer.parseInt(nod);
                    }
                    // The result markup opens with a row and cell and closes them after the inner
                    // table, so the tag is meant to sit inside an enclosing table on the page.
                    sb.append("<tr>");
                    sb.append("<td>");
                    sb.append("<table cellpadding=\"3\" cellspacing=\"1\" border=\"0\">");

                    String strCellKey = "#003366"; // 線の色
                    String strCell = "#336699";
                    // Inline style drawing left and right borders in strCellKey. It is added to
                    // whichever cell's column matches the current sort key, which marks the sorted
                    // column down the page.
                    String strCelLine = " STYLE=\"border-color:"+strCellKey+"; border-style:solid; border-width:0px 1px 0px 1px;\" ";
                    // Counts rows since the last title bar; it cycles 0 to 9 so a header is
                    // printed before rows 1, 11, 21 and so on of the page.
                    int titleBarCounter = 0;

// 変数定義
                    String _usrID=null;
                    String _color=null;                    // 背景色
                    String jsEscapedUserID=null;                // userID
                    String jsEscapedGroupID=null;               // users.group_id
                    String htmlEscapedUserID=null;				// userID
                    String htmlEscapedGsbLevel=null;			// users.gsb_level
                    String htmlEscapedIsbGroup=null;			// users.isb_group
                    // Reassigned on every row through both branches below, so no value carries
                    // over from the previous user.
                    boolean privAD = false;
                    boolean privGM = false;
                    boolean privAU = false;
                    // Built once per page from the same condition, display map, flags and kindFlg
                    // that decide the cells below, then reused for every repeated header.
                    UserListTitleBarWriter writer = new UserListTitleBarWriter(userSearchCondition,disp,gsbFlg,isbFlg,winFlg,modeGrName);
                    String titleBar = writer.createHTML(kindFlg);

                    User usr = null;
                    String sortKey = "";
                    String lockTime = "";
                    String lockInfoTime = "";
                    String lockDate = "";
                    String lockInfoDate = "";
                    String lockWday = "";
                    String lockInfoWday = "";
                    String lockAttack = "";
                    String lockInfoAttack = "";
                    String lockAccess = "";
                    String lockInfoAccess = "";
                    String ruby = "";
                    String other1 = "";
                    String other2 = "";
                    String other3 = "";
                    String other4 = "";

                    // Each filter is copied into a string that stays empty when the condition is
                    // null or 0. Only the emptiness of these strings is tested later, to decide
                    // whether a column group is shown.
                    if (userSearchCondition.getSortkey() != null)
                    {
                        sortKey = userSearchCondition.getSortkey();
                    }
                    if (userSearchCondition.getLockTime() != 0)
                    {
                        lockTime = Integer.toString(userSearchCondition.getLockTime());
                    }
                    if (userSearchCondition.getLockInfoTime() != 0)
                    {
                        lockInfoTime = Integer.toString(userSearchCondition.getLockInfoTime());
                    }
                    if (userSearchCondition.getLockDate() != 0)
                    {
                        lockDate = Integer.toString(userSearchCondition.getLockDate());
                    }
                    if (userSearchCondition.getLockInfoDate() != 0)
                    {
                        lockInfoDate = Integer.toString(userSearchCondition.getLockInfoDate());
                    }
                    if (userSearchCondition.getLockWday() != 0)
                    {
                        lockWday = Integer.toString(userSearchCondition.getLockWday());
                    }
                    if (userSearchCondition.getLockInfoWday() != 0)
                    {
                        lockInfoWday = Integer.toString(userSearchCondition.getLockInfoWday());
                    }
                    if (userSearchCondition.getLockAttack() != 0)
                    {
                        lockAttack = Integer.toString(userSearchCondition.getLockAttack());
                    }
                    if (userSearchCondition.getLockInfoAttack() != 0)
                    {
                        lockInfoAttack = Integer.toString(userSearchCondition.getLockInfoAttack());
                    }
                    if (userSearchCondition.getLockAccess() != 0)
                    {
                        lockAccess = Integer.toString(userSearchCondition.getLockAccess());
                    }
                    if (userSearchCondition.getLockInfoAccess() != 0)
                    {
                        lockInfoAccess = Integer.toString(userSearchCondition.getLockInfoAccess());
                    }
                    if (userSearchCondition.getRuby() != null)
                    {
                        ruby = userSearchCondition.getRuby();
                    }
                    if (userSearchCondition.getOther1() != null)
                    {
                        other1 = userSearchCondition.getOther1();
                    }
                    if (userSearchCondition.getOther2() != null)
                    {
                        other2 = userSearchCondition.getOther2();
                    }
                    if (userSearchCondition.getOther3() != null)
                    {
                        other3 = userSearchCondition.getOther3();
                    }
                    if (userSearchCondition.getOther4() != null)
                    {
                        other4 = userSearchCondition.getOther4();
                    }

                    // 表示ページ分のみ出力する
                    int roopEnd = index + numberOfDisp;
                    if (roopEnd > usrList.length + 1) {
                        roopEnd = usrList.length + 1;
                    }
                    // Shifts both bounds back by one to get zero-based array positions. An index
                    // past the list end, or a page size of zero or less, leaves the loop body
                    // unrun, and only the empty table shell is printed.
                    for (int i = index - 1; i < roopEnd - 1; i++)
                    {
                        usr = (User)usrList[i];

                        // Each user's ID and group ID are prepared twice: the jsEscape forms go
                        // inside single-quoted JavaScript arguments, and the htmlEscape forms go
                        // into visible text.
                        _usrID = usr.getUserID();
                        jsEscapedUserID = TagUtil.jsEscape(usr.getUserID());
                        jsEscapedGroupID = TagUtil.jsEscape(Integer.toString(usr.getGroupID()));

                        htmlEscapedUserID = TagUtil.htmlEscape(usr.getUserID());
                        htmlEscapedGsbLevel = TagUtil.htmlEscape(Integer.toString(usr.getGsbLevel()));
                        htmlEscapedIsbGroup = TagUtil.htmlEscape(Integer.toString(usr.getIsbGroup()));

                        // タイトル行を10行ごとに出力
                        if (titleBarCounter == 0) {
                            sb.append(titleBar);
                        }
                        titleBarCounter++;
                        if (titleBarCounter == 10) {
                            titleBarCounter = 0;
                        }

                        // 背景色変更
                        _color = "#C2DEFC";//デフォルト
                        if (usr.getPrivilegeGroupManager() == 1) {
                            _color = "#ACBDEA";
                        }
                        if (usr.getPrivilegeSubAdmin() == 1) {
                            _color = "#91C4B5";
                        }
                        if (usr.getPrivilegeSubAudit() == 1) {
                            _color = "#91C4B5";
                        }
                        if (usr.getInvalidFlag() == 1) {
                            _color = "#B0B0B0";
                        }

                        sb.append("<tr bgcolor=\"");
                        sb.append(_color);
                        sb.append("\">");

                        // Each action button calls launch with the target screen name, the user
                        // ID, the group ID, a mode (empty, or 'list' for SSO), presentIndex and
                        // nod. The launched screen thus receives the current page position and
                        // size.
                        if (((Boolean)disp.get("ALIAS_BTN")).booleanValue())
                        {
                            sb.append("<td nowrap class=\"text01\" align=\"center\">");
                            sb.append("<input type=\"button\" name=\"ALIAS_BTN\" value=\"" + rbUsr.getString("bt.Setting") + "\" onClick=\"launch('UserAliasList','");
                            sb.append(jsEscapedUserID);
                            sb.append("','");
                            sb.append(jsEscapedGroupID);
                            sb.append("','','");
                            sb.append(presentIndex);
                            sb.append("','");
                            sb.append(nod);
                            sb.append("');\">");
                            sb.append("</td>");
                        }

                        if (((Boolean)disp.get("LOCK_BTN")).booleanValue())
                        {
                            sb.append("<td nowrap class=\"text01\" align=\"center\">");
                            sb.append("<input type=\"button\" name=\"LOCK_BTN\" value=\"" + rbUsr.getString("bt.Setting") + "\" onClick=\"launch('UserLockInfo','");
                            sb.append(jsEscapedUserID);
                            sb.append("','");
                            sb.append(jsEscapedGroupID);
                            sb.append("','','");
                            sb.append(presentIndex);
                            sb.append("','");
                            sb.append(nod);
                            sb.append("');\">");
                            sb.append("</td>");
                        }

                        // This column exists only when both the display map and winFlg allow it,
                        // so the header and all rows share the same decision.
                        if( ((Boolean)disp.get("DOMAIN_CLEAR_BTN")).booleanValue() && winFlg){
                            // Groups with ID 100 or higher get the clear button; lower IDs get an
                            // empty cell instead, so every row keeps the same number of cells
                            // under the title bar.
                            if( Integer.parseInt(jsEscapedGroupID) >= 100 ) {
                                sb.append("<td nowrap class=\"text01\" align=\"center\">");
                                sb.append("<input type=\"button\" name=\"DOMAIN_CLEAR_BTN\" value=\"" + rbUsr.getString("bt.clear") + "\" onClick=\"launch('WinDomainInfoInput','");
                                sb.append(jsEscapedUserID);
                                sb.append("','");
                                sb.append(jsEscapedGroupID);
                                sb.append("','','");
                                sb.append(presentIndex);
                                sb.append("','");
                                sb.append(nod);
                                sb.append("');\">");

                                sb.append("</td>");
                            } else {
                                // 列数を揃えるための空セル
                                sb.append("<td><br></td>");
                            }
                        }

                        // The SSO button column additionally requires the GSB option flag.
                        if (((Boolean)disp.get("SSO_BTN")).booleanValue() && gsbFlg)
                        {
                            sb.append("<td nowrap class=\"text01\" align=\"center\">");
                            sb.append("<input type=\"button\" name=\"SSO_BTN\" value=\"" + rbUsr.getString("bt.clear") + "\" onClick=\"launch('SsoUser','");
                            sb.append(jsEscapedUserID);
                            sb.append("','");
                            sb.append(jsEscapedGroupID);
                            sb.append("','list','");
                            sb.append(presentIndex);
                            sb.append("','");
                            sb.append(nod);
                            sb.append("');\">");
                            sb.append("</td>");
                        }

                        // Privilege cell. These flags are computed before the GSB and ISB cells
                        // further down, which read privAD and privAU, so this step must stay ahead
                        // of them.
                        sb.append("<td nowrap class=\"text01\" align=\"center\" ");
                        sb.append(sortKey.equals("PRIVILEGE")? strCelLine : "");
                        sb.append(">");
                        if (usr.getPrivilegeSubAdmin() == 1) {
                            privAD = true;
                        } else {
                            privAD = false;
                        }
                        if (usr.getPrivilegeGroupManager() == 1) {
                            privGM = true;
                        } else {
                            privGM = false;
                        }
                        if (usr.getPrivilegeSubAudit() == 1) {
                            privAU = true;
                        } else {
                            privAU = false;
                        }
                        // The label uses a different precedence from the row colour: AD beats GM,
                        // which beats AU. A sub-admin who is also a group manager is labelled AD.
                        // With no privilege the cell holds only a line break.
                        if (privAD) {
                            sb.append("AD");
                        } else if (privGM) {
                            sb.append("GM");
                        } else if (privAU) {
                            sb.append("AU");
                        } else {
                            sb.append("<br>");
                        }
                        sb.append("</td>");

                        sb.append("<td nowrap class=\"text01\" ");
                        sb.append(sortKey.equals("USER_ID") ? strCelLine : "");
                        sb.append(">");
                        // The user ID is a link that opens the UserInformation screen through the
                        // same launch call as the buttons, with an empty mode.
                        sb.append("<a href=\"Javascript:launch('UserInformation','");
                        sb.append(jsEscapedUserID);
                        sb.append("','");
                        sb.append(jsEscapedGroupID);
                        sb.append("','','");
                        sb.append(presentIndex);
                        sb.append("','");
                        sb.append(nod);
                        sb.append("');\" TARGET=\"SECUREMATRIX_MAIN\">");
                        sb.append(htmlEscapedUserID);
                        sb.append("</a>");
                        sb.append("</td>");

                        sb.append("<td nowrap class=\"text01\">");
                        // The login ID and last-login values are appended as returned by their
                        // ForDisp getters, without passing through TagUtil here.
                        sb.append(usr.getLoginIDForDisp());
                        sb.append("</td>");

                        sb.append("<td nowrap class=\"text01\">");
                        sb.append(usr.getLastLoginDateForDisp());
                        sb.append("</td>");

                        if (((Boolean)disp.get("GROUP_COLUMN")).booleanValue())
                        {
                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("GROUP_ID") ? strCelLine : "");
                            sb.append(">");
                            // group_id が100より大きい場合、group_nameを表示させる。
                            if (usr.getGroupID() > 100) {
                                sb.append(group.getGroupNameForHtml(Integer.toString(usr.getGroupID())));
                            }
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        sb.append("<td nowrap class=\"text01\" ");
                        sb.append(sortKey.equals("NAME") ? strCelLine : "");
                        sb.append(">");
                        sb.append(TagUtil.htmlEscape(usr.getName()));
                        // The trailing <br> gives each cell content even when the escaped value is
                        // empty.
                        sb.append("<br>");
                        sb.append("</td>");

                        // The kana reading column appears only when the search condition included
                        // a reading value.
                        if (!ruby.equals("")) {
                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("RUBY") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.htmlEscape(usr.getRuby()));
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        sb.append("<td nowrap class=\"text01\" ");
                        sb.append(sortKey.equals("EMPLOYEE_NUM") ? strCelLine : "");
                        sb.append(">");
                        sb.append(TagUtil.htmlEscape(usr.getEmployeeNum()));
                        sb.append("<br>");
                        sb.append("</td>");

                        sb.append("<td nowrap class=\"text01\" ");
                        sb.append(sortKey.equals("POST") ? strCelLine : "");
                        sb.append(">");
                        sb.append(TagUtil.htmlEscape(usr.getPost()));
                        sb.append("<br>");
                        sb.append("</td>");

                        sb.append("<td nowrap class=\"text01\" ");
                        sb.append(sortKey.equals("BELONG") ? strCelLine : "");
                        sb.append(">");
                        sb.append(TagUtil.htmlEscape(usr.getBelong()));
                        sb.append("<br>");
                        sb.append("</td>");

                        // The four free-form columns are shown together as a block whenever any
                        // one of the four other conditions was given, so rows always carry either
                        // zero or four of these cells.
                        if (other1.equals("") && other2.equals("") && other3.equals("") && other4.equals("")) {
                        } else {
                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("OTHER1") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.htmlEscape(usr.getOther1()));
                            sb.append("<br>");
                            sb.append("</td>");

                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("OTHER2") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.htmlEscape(usr.getOther2()));
                            sb.append("<br>");
                            sb.append("</td>");

                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("OTHER3") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.htmlEscape(usr.getOther3()));
                            sb.append("<br>");
                            sb.append("</td>");

                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("OTHER4") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.htmlEscape(usr.getOther4()));
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        //GSBオプション有効時のみ
                        if (gsbFlg && !kindFlg) {
                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("GSB_LEVEL") ? strCelLine : "");
                            sb.append(">");
                            //管理者・一般監査以外のみ表示
                            if (!privAD && !privAU) {
                                sb.append(htmlEscapedGsbLevel);
                                sb.append("：");
                                sb.append(acLv.getLevelName(Integer.toString(usr.getGsbLevel())));
                            }
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        // ISBオプション有効時のみ
                        if (isbFlg && !kindFlg) {
                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("ISB_GROUP") ? strCelLine : "");
                            sb.append(">");
                            //管理者・一般監査以外のみ表示
                            if (!privAD && !privAU) {
                                sb.append(htmlEscapedIsbGroup);
                                sb.append("：");
                                sb.append(svcGr.getScl_Name(usr.getIsbGroup()));
                            }
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        // Each lock group appears when either its filter or its matching info
                        // filter was non-zero: time lock gives start and end, date lock gives
                        // start and end, weekday gives one cell, attack gives three cells, access
                        // gives two cells.
                        if (lockTime.equals("") && lockInfoTime.equals("")) {
                        } else {
                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("TIME_LOCK_START") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.timeFormat(usr.getTimeLockStart()));
                            sb.append("<br>");
                            sb.append("</td>");

                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("TIME_LOCK_END") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.timeFormat(usr.getTimeLockEnd()));
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        if (lockDate.equals("") && lockInfoDate.equals("")) {
                        } else {
                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("DATE_LOCK_START") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.dateFormat(usr.getDateLockStart()));
                            sb.append("<br>");
                            sb.append("</td>");

                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("DATE_LOCK_END") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.dateFormat(usr.getDateLockEnd()));
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        if (lockWday.equals("") && lockInfoWday.equals("")) {
                        } else {
                            sb.append("<td nowrap class=\"text01\" ");
                            sb.append(sortKey.equals("WDAY") ? strCelLine : "");
                            sb.append(">");
                            sb.append(usr.getWdayLock());
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        if (lockAttack.equals("") && lockInfoAttack.equals("")) {
                        } else {
                            sb.append("<td nowrap class=\"text01\" align=\"center\" ");
                            sb.append(sortKey.equals("ATTACK_LOCK") ? strCelLine : "");
                            sb.append(">");
                            // Attack lock and alert values go through TagUtil formatters; the
                            // attack and access counters are turned into strings and HTML-escaped.
                            sb.append(TagUtil.attackLockFormat(usr.getAttackLock()));
                            sb.append("<br>");
                            sb.append("</td>");

                            sb.append("<td nowrap class=\"text01\" align=\"right\" ");
                            sb.append(sortKey.equals("ATTACK_NUM") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.htmlEscape(Integer.toString(usr.getAttackNum())));
                            sb.append("<br>");
                            sb.append("</td>");

                            sb.append("<td nowrap class=\"text01\" align=\"center\" ");
                            sb.append(sortKey.equals("ALERT") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.alertFormat(usr.getAlert()));
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        if (lockAccess.equals("") && lockInfoAccess.equals("")) {
                        } else {
                            sb.append("<td nowrap class=\"text01\" align=\"right\" ");
                            sb.append(sortKey.equals("ACCESS_NUM") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.htmlEscape(Integer.toString(usr.getAccessNum())));
                            sb.append("<br>");
                            sb.append("</td>");

                            sb.append("<td nowrap class=\"text01\" align=\"right\" ");
                            sb.append(sortKey.equals("CONFIRMATION_TIMES") ? strCelLine : "");
                            sb.append(">");
                            sb.append(TagUtil.htmlEscape(Integer.toString(usr.getConfirmationTimes())));
                            sb.append("<br>");
                            sb.append("</td>");
                        }

                        // Closes the user row; the page's rows all sit in the single inner table
                        // closed after the loop.
                        sb.append("</tr>");

                    }
                    sb.append("</table>");
                    sb.append("</td>");
                    sb.append("</tr>");
                }

            }

            // Printed once, whatever the branch. When status is not "result" or the list is null,
            // sb is empty and nothing visible is written.
            pageContext.getOut().print(sb.toString());
        }
        catch(Exception ex)
        {
            // Any failure, including a bad presentIndex or nod, a missing display key or a null
            // bean, is printed and rethrown. Only the original message is passed to the
            // JspException.
            ex.printStackTrace();
            throw new JspException(ex.getMessage());
        }
        // The tag has no body to evaluate; all output comes from the buffer above.
        return SKIP_BODY;
    }
    /* (非 Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag() {
        // Lets the container continue with the rest of the JSP after the tag.
        return EVAL_PAGE;
    }
    public AccessLevel getAcLv() {
        return acLv;
    }
    /**
     * The AccessLevel bean is consulted only when the GSB column is shown for a non-admin,
     * non-auditor user.
     */
    public void setAcLv(AccessLevel acLv) {
        this.acLv = acLv;
    }
    public Hashtable getDisp() {
        return disp;
    }
    /**
     * The table must hold the five Boolean entries read during rendering.
     */
    public void setDisp(Hashtable disp) {
        this.disp = disp;
    }
    public Group getGroup() {
        return group;
    }
    public void setGroup(Group group) {
        this.group = group;
    }
    public boolean isGsbFlg() {
        return gsbFlg;
    }
    public void setGsbFlg(boolean gsbFlg) {
        this.gsbFlg = gsbFlg;
    }
    public boolean isIsbFlg() {
        return isbFlg;
    }
    public void setIsbFlg(boolean isbFlg) {
        this.isbFlg = isbFlg;
    }
    public boolean isWinFlg() {
        return winFlg;
    }
    public void setWinFlg(boolean winFlg) {
        this.winFlg = winFlg;
    }
    public LoginUserEntity getLogin() {
        return login;
    }
    /**
     * Required for every render, since its kind is read before the status check.
     */
    public void setLogin(LoginUserEntity login) {
        this.login = login;
    }
    public String getModeGrName() {
        return modeGrName;
    }
    public void setModeGrName(String modeGrName) {
        this.modeGrName = modeGrName;
    }
    public String getNod() {
        return nod;
    }
    /**
     * Pass null to get the default of 20 rows; any non-null value must parse as an int.
     */
    public void setNod(String nod) {
        this.nod = nod;
    }
    public String getPresentIndex() {
        return presentIndex;
    }
    /**
     * Must be a parseable zero-based offset whenever results are non-empty.
     */
    public void setPresentIndex(String presentIndex) {
        this.presentIndex = presentIndex;
    }
    public String getStatus() {
        return status;
    }
    /**
     * Set to "result" to enable output.
     */
    public void setStatus(String status) {
        this.status = status;
    }
    public ServiceGroup getSvcGr() {
        return svcGr;
    }
    public void setSvcGr(ServiceGroup svcGr) {
        this.svcGr = svcGr;
    }
    public UserSearchCondition getUserSearchCondition() {
        return userSearchCondition;
    }
    /**
     * Must be non-null when the result list has users, because its getters are called unguarded.
     */
    public void setUserSearchCondition(UserSearchCondition userSearchCondition) {
        this.userSearchCondition = userSearchCondition;
    }
    public List getUserSearchList() {
        return userSearchList;
    }
    /**
     * Null disables output in the same way as a non-"result" status.
     */
    public void setUserSearchList(List userSearchList) {
        this.userSearchList = userSearchList;
    }

}
