/*
 * Builds the header row of a group list table as an HTML string, using labels from the group
 * resource bundle. The constructor stores the display names and the mode, and createHTML then
 * emits one row with three bold white-text cells: the group name column, the administrator name
 * column and the member-only column.
 */
package jp.co.caldabex.nanako.admin.tag.util;

import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;

import jp.co.caldabex.nanako.admin.model.GroupSearchCondition;
import jp.co.caldabex.util.Utilities;

public class GroupListTitleBarWriter {

  /**
   * Loaded once when the class is initialised, with the admin locale, and shared by every
   * instance.
   */
  static ResourceBundle rbGrp = ResourceBundle.getBundle("group", Utilities.getAdminLocale());
  private GroupSearchCondition grSrchCon;
  private String modeGrName;
  private String modeGrAdminName;
  private String mode;

  private static final String CLR_CELL_KEY = "#003366";
  private static final String CLR_CELL = "#336699";
  private static final String ASP_MODE_ON = "ON";

  public GroupListTitleBarWriter(GroupSearchCondition grSrchCon, String modeGrAdminName, String modeGrName, String mode){
    this.grSrchCon = grSrchCon;
    this.modeGrAdminName = modeGrAdminName;
    this.modeGrName = modeGrName;
    this.mode = mode;
  }

  public String createHTML() throws JspException {
   StringBuffer sb = null;
   try {
      sb = new StringBuffer();
      sb.append("  <tr valign=\"bottom\" bgcolor=\"");
      sb.append(CLR_CELL);
      sb.append("\">");
      sb.append("    <td nowrap class=\"text01\"><b><font color=\"#FFFFFF\">");
      sb.append(modeGrName);
      sb.append(rbGrp.getString("lb.name"));
      // ONモード時は名称の後に補足ラベルを付加
      if (ASP_MODE_ON.equals(mode)) {
        sb.append(" " + rbGrp.getString("lb.lstbarRearm"));
      }
      sb.append("</font></b></td>");

      sb.append("    <td nowrap class=\"text01\"><b><font color=\"#FFFFFF\">");
      sb.append(modeGrAdminName);
      sb.append("</font></b></td>");

      sb.append("    <td nowrap class=\"text01\"><b><font color=\"#FFFFFF\">");
      sb.append(modeGrName);
      sb.append(rbGrp.getString("lb.memberOnly") + "</font></b></td>");

      sb.append("  </tr>");
   } catch (Exception e) {
      e.printStackTrace();
   }
   return sb.toString();
  }
}
