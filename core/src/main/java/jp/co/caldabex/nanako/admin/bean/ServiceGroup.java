/*
 * Loads service_group rows, either all of them ordered by SCL_GROUP or the single group given, and
 * turns them into labels and HTML fragments for admin screens. Methods without a group argument
 * read the current cursor row, while those taking a group number rewind and scan, moving that same
 * cursor. A flag counts as set only when it is the string "1".
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.util.ResourceBundle;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * The bean of services group.
 * 
 */
public class ServiceGroup extends CachedBean {

    /**
     * Loaded once at class initialisation with the admin locale current at that moment, and shared
     * by every instance.
     */
    static ResourceBundle rbCommon = ResourceBundle.getBundle("common_admin",
            Utilities.getAdminLocale());
    
    
    public ServiceGroup() throws Exception {
        super("nanakodb", "select SCL_GROUP,SCL_NAME,INVALID_FLAG, "
                + "INTERNET_FLAG from service_group order by SCL_GROUP");
    }

    public ServiceGroup(String sqlStrings) throws Exception {
        super("nanakodb", sqlStrings);
    }

    /**
     * The group number is trimmed and parsed before it goes into the SQL, so "x" throws
     * NumberFormatException; dummy is not read.
     */
    public ServiceGroup(String SCL_GROUP, String dummy) throws Exception {
        super("nanakodb", "select SCL_GROUP,SCL_NAME,INVALID_FLAG, "
                + "INTERNET_FLAG from " + "service_group where (SCL_GROUP="
                + Integer.parseInt(SCL_GROUP.trim()) + ")");
    }

    /**
     * Reads the current row: an INVALID_FLAG of "1" gives the lb.batsu_false label, and any other
     * value gives lb.maru_true.
     */
    public String getInvalid_flag() throws Exception {
        String strInvalid_flag = getString("INVALID_FLAG");

        if (strInvalid_flag.equals("1")) {
            return (rbCommon.getString("lb.batsu_false"));
        } else {
            return (rbCommon.getString("lb.maru_true"));
        }
    }

    /**
     * Reads the current row and returns fixed circle and cross characters rather than bundle
     * labels: "1" gives the circle and anything else the cross.
     */
    public String getInternet_flag() throws Exception {
        String strInternet_flag = getString("INTERNET_FLAG");

        if (strInternet_flag.equals("1")) {
            return "\u25cb";
        } else {
            return "\u00d7";
        }
    }

    /**
     * Returns " checked" with a leading space so it can be appended inside an input tag; it
     * returns "" when the matching group's flag is null or not "1", or when no group matches.
     */
    public String getInvalid_flag(int SCL_GROUP) throws SQLException {
        beforeFirst();
        while (this.next()) {
            if (getInt("SCL_GROUP") == SCL_GROUP) {
                String strInvalid_flag = getString("INVALID_FLAG");
                if (strInvalid_flag == null || !strInvalid_flag.equals("1")) {
                    return "";
                } else {
                    return " checked";
                }
            }
        }
        return "";
    }

    /**
     * Starts at true and turns false only when a row for the group has INVALID_FLAG "1", so an
     * unknown group also gives true.
     */
    public boolean isInvalid(int SCL_GROUP) throws SQLException {
        boolean bRet = true;
        beforeFirst();
        while (this.next()) {
            if (getInt("SCL_GROUP") == SCL_GROUP) {
                String strInvalid_flag = getString("INVALID_FLAG");
                if (strInvalid_flag != null && strInvalid_flag.equals("1")) {
                    bRet = false;
                    break;
                }
            }
        }
        return bRet;
    }

    /**
     * Same scan as the INVALID_FLAG version, returning " checked" only when the matching group's
     * INTERNET_FLAG is "1".
     */
    public String getInternet_flag(int SCL_GROUP) throws SQLException {
        beforeFirst();
        while (this.next()) {
            if (getInt("SCL_GROUP") == SCL_GROUP) {
                String strInternet_flag = getString("INTERNET_FLAG");
                if (strInternet_flag == null
                        || !strInternet_flag.equals("1")) {
                    return "";
                } else {
                    return " checked";
                }
            }
        }
        return "";
    }

    /**
     * A non-numeric value such as "abc" gives "" instead of throwing, while "3" is looked up as
     * group 3.
     */
    public String getScl_Name(String SCL_GROUP) throws SQLException {
        int iScl_group;
        try {
            iScl_group = Integer.parseInt(SCL_GROUP);
            return getScl_Name(iScl_group);
        } catch (NumberFormatException ex) {
            return "";
        }
    }
    
    /**
     * Returns the HTML-escaped name of the first matching group, or "" when none matches.
     */
    public String getScl_Name(int SCL_GROUP) throws SQLException {
        beforeFirst();
        while (this.next()) {
            if (getInt("SCL_GROUP") == SCL_GROUP) {
                return getStringForHtml("SCL_NAME");
            }
        }
        return "";
    }

    /**
     * Same lookup as getScl_Name, but returns the name unescaped for use outside HTML.
     */
    public String getScl_NameForNormalStr(int SCL_GROUP) throws SQLException {
        beforeFirst();
        while (this.next()) {
            if (getInt("SCL_GROUP") == SCL_GROUP) {
                return getString("SCL_NAME");
            }
        }
        return "";
    }

    /**
     * Get INTERNET_FLAG by HTML escape
     * 
     * @param SCL_GROUP service group number
     * @return INTERNET_FLAG
     * @exception SQLException
     */
    public String getInternetFlag(int SCL_GROUP) throws SQLException {
        beforeFirst();
        while (this.next()) {
            if (getInt("SCL_GROUP") == SCL_GROUP) {
                return getStringForHtml("INTERNET_FLAG");
            }
        }
        return "";
    }

    /**
     * 
     * @return An HTML fragment of an HTML select element
     * @throws SQLException
     */
    public String getSelectOption() throws SQLException {
        // Reads the current row; the name is HTML-escaped but the group number is not, and the
        // label joins them with a full-width colon, e.g. "3：Sales".
        String strScl_group = getString("SCL_GROUP");
        String strScl_name = getStringForHtml("SCL_NAME");
        String strSelectOption = "<option value=\"" + strScl_group + "\">"
                + strScl_group + "：" + strScl_name + "</option>";

        return strSelectOption;
    }

    /**
     * 
     * @param Scl_group service group number to be selected
     * @return An HTML fragment of an HTML select element
     * @throws SQLException
     */
    public String getSelectOption(String Scl_group) throws SQLException {
        String strScl_group = getString("SCL_GROUP");
        String strScl_name = getStringForHtml("SCL_NAME");
        String strSelectOption;

        // Uses exact string equality, so "3" selects group 3 but "03" or " 3" does not.
        if (Scl_group != null && Scl_group.equals(strScl_group)) {
            strSelectOption = "<option value=\"" + strScl_group
                    + "\" selected>" + strScl_group + "：" + strScl_name
                    + "</option>";
        } else {
            strSelectOption = "<option value=\"" + strScl_group + "\">"
                    + strScl_group + "：" + strScl_name + "</option>";
        }

        return strSelectOption;
    }
}
