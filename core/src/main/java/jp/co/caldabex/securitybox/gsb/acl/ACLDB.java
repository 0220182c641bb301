/*
 * Builds an in-memory table of access-control rows from the RO_ACL result sets, optionally joined
 * with single sign-on control and parameter rows from RO_SSO. SSO parameter rows are first grouped
 * by SSO_CTL_NO. Each SSO control row is then wrapped with its parameter row and grouped by its
 * ACL_NO. Finally each access-control row becomes an ACLRow carrying its Permission and that ACL's
 * SSO rows. The row array is fixed at construction; update later refreshes only the SSO parameters
 * inside the existing SSORow objects. Missing input or an out-of-range number raises SQLException,
 * so no half-built table is returned.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.caldabex.nanako.admin.bean.AccessControl;
import jp.co.caldabex.nanako.admin.bean.GrpPermit;
import jp.co.caldabex.nanako.admin.bean.SSOInfomation;
import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.nanako.admin.bean.VgrpPermit;
import jp.co.caldabex.nanako.common.RO_ACL;
import jp.co.caldabex.nanako.common.RO_SSO;
import jp.co.caldabex.securitybox.gsb.sso.AuthType;

import org.apache.log4j.Logger;

final class ACLDB {
    private static Logger logger = Logger.getLogger(ACLDB.class.getName());
    /**
     * Debug state is read once when the class loads, so raising the log level later does not turn
     * on these debug lines.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    /**
     * Holds one entry per AccessControl row, in cursor order. DBManager's virtual-path search
     * returns the first fitting entry, so this order sets precedence.
     */
    private final ACLRow[] access_ctl;

    /**
     * Builds the default table with no SSO data: every ACLRow gets a null sso_ctl array.
     */
    ACLDB(RO_ACL roacl) throws SQLException {
        if (roacl == null) throw new SQLException("RO_ACL is Null");
        ArrayList list = getACLRows(roacl.aAccessControl
                , roacl.aGrpPermit
                , roacl.aVgrpPermit
                , null);
        access_ctl = (ACLRow[])list.toArray(new ACLRow[list.size()]);    // ACLRow[]
    }

    ACLDB(RO_ACL roacl, RO_SSO rosso) throws SQLException {
        if (roacl == null) throw new SQLException("RO_ACL is Null");
        if (rosso == null) throw new SQLException("RO_SSO is Null");

        // The parameter map must exist before getSSORows runs, because each SSO control row looks
        // up its parameters in it by SSO_CTL_NO.
        HashMap map_sso = getSSOInfoRows(rosso.aSSOInfomation);
        map_sso = getSSORows(roacl.aSsoControl, map_sso);
        ArrayList list = getACLRows(roacl.aAccessControl
                , roacl.aGrpPermit
                , roacl.aVgrpPermit
                , map_sso);
        access_ctl = (ACLRow[])list.toArray(new ACLRow[list.size()]);    // ACLRow[]
    }

    /**
     * Refreshes SSO parameters in place. The ACLRow and SSORow arrays keep their identity and only
     * each SSORow's sso_info contents change, so every holder of this ACLDB sees the new values.
     */
    void update(RO_SSO rosso) throws SQLException {
        if (rosso == null) throw new SQLException("RO_SSO is Null");

        HashMap map_ssoinfo = getSSOInfoRows(rosso.aSSOInfomation);
        updateSSOInfoRows(map_ssoinfo);
    }

    /**
     * Returns an ArrayList of ACLRow. ssorows maps ACL_NO to an ArrayList of SSORow, or is null
     * when no SSO data is wanted.
     */
    private ArrayList getACLRows(AccessControl acl
                                       , GrpPermit grp
                                       , VgrpPermit vgrp
                                       , HashMap ssorows) throws SQLException {
        if (acl == null) throw new SQLException("AccessControl is Null");
        if (grp == null) throw new SQLException("GrpPermit is Null");
        if (vgrp == null) throw new SQLException("VgrpPermit is Null");

        ArrayList array = new ArrayList();                  // ArrayList
        if (LOGGER_DEBUG) logger.debug("getACLRows() AccessControl Size: " + acl.size());
        for (acl.beforeFirst(); acl.next();) {
            int acl_no = acl.getInt("ACL_NO");
            // A single row numbered 0 or below aborts the whole build.
            if (acl_no < 1) throw new SQLException("ACL_NO is Out of Range: " + acl_no);
            if (LOGGER_DEBUG) logger.debug("getACLRows() ACL_NO ---------: "
                                           + acl_no + " :--------");

            Integer no = new Integer(acl_no);
            Permission pmt = Permission.newInstance(no, acl, grp, vgrp);
            if (LOGGER_DEBUG) logger.debug("getACLRows() Permission -----: " + pmt);

            SSORow[] rows = null;                    // SSORow[]

            // An ACL with no matching SSO control rows keeps rows as null rather than an empty
            // array, so readers such as updateSSOInfoRows must test for null.
            if (ssorows != null) {
                ArrayList list = (ArrayList)ssorows.get(no);    // ArrayList
                if (list != null) {
                    rows = (SSORow[])list.toArray(new SSORow[list.size()]);
                    if (LOGGER_DEBUG) logger.debug("getACLRows() SSORow Array ---: " + list);
                }
            }

            ACLRow aclrow = new ACLRow(acl_no, acl, pmt, rows);
            if (LOGGER_DEBUG) logger.debug("getACLRows() VIRTUAL_PATH ---: " + aclrow.virtual_path);
            array.add(aclrow);
        }
        return array;
    }

    /**
     * Returns a map from ACL_NO to the SSORow list for that ACL. For example, control rows 5 and 7
     * that both point at ACL 2 end up as one two-element list under key 2.
     */
    private HashMap getSSORows(SsoControl sso, HashMap ssoinforows) throws SQLException {
        if (sso == null) throw new SQLException("SsoControl is Null");

        HashMap map = new HashMap();                    // HashMap
        if (LOGGER_DEBUG) logger.debug("getSSORows() SsoControl Size: " + sso.size());
        for (sso.beforeFirst(); sso.next();) {
            int sso_ctl_no = sso.getInt("SSO_CTL_NO");
            if (sso_ctl_no < 1) throw new SQLException("SSO_CTL_NO is Out of Range: " + sso_ctl_no);
            if (LOGGER_DEBUG) logger.debug("getSSORows() SSO_CTL_NO ---------: "
                                           + sso_ctl_no + " :--------");

            SSOInfoRow rows = null;                        // SSOInfoRow
            Integer no = new Integer(sso_ctl_no);
            ArrayList list = (ArrayList)ssoinforows.get(no);
            if (list != null) {
                // When getSSOInfoRows found duplicates for this SSO_CTL_NO, only the first
                // parameter row is used.
                rows = (SSOInfoRow)list.get(0);
                if (LOGGER_DEBUG) logger.debug("getSSORows() SSOInfoRow Size ----: "
                                               + list.size());
            } else {
                // A control row without parameters still gets an SSOInfoRow, built from the number
                // alone, rather than null.
                rows = new SSOInfoRow(sso_ctl_no);
                if (LOGGER_DEBUG) logger.debug("getSSORows() SSOInfoRow Empty ---:");
            }

            SSORow ssorow = new SSORow(sso_ctl_no, sso, rows);
            if (LOGGER_DEBUG) logger.debug("getSSORows() ACL_NO -------------: "
                                            + ssorow.acl_no);
            // The grouping key switches from the SSO control number to the ACL number the row
            // points at.
            no = new Integer(ssorow.acl_no);
            list = (ArrayList)map.get(no);
            if (list == null) {
                list = new ArrayList();                // ArrayList
                map.put(no, list);
            }
            list.add(ssorow);
        }
        return map;
    }

    private boolean isIllegalBasicAuth(ArrayList list, SSORow ssorow) {
        if (ssorow.sso_auth != AuthType.BASIC) return false;
        for (int i = 0; i < list.size(); i++) {
            if (((SSORow)list.get(i)).sso_auth == AuthType.BASIC) return true;
        }
        return false;
    }

    /**
     * Returns a map from SSO_CTL_NO to the list of SSOInfoRow read for it; each list normally has
     * one element.
     */
    private HashMap getSSOInfoRows(SSOInfomation ssoinfo) throws SQLException {
        if (ssoinfo == null) throw new SQLException("SSOInfomation is Null");

        HashMap map = new HashMap();                        // HashMap
        if (LOGGER_DEBUG) logger.debug("getSSOInfoRows() SSOInfomation Size: " + ssoinfo.size());
        for (ssoinfo.beforeFirst(); ssoinfo.next();) {
            SSOInfoRow ssoinforow = new SSOInfoRow(ssoinfo);
            if (LOGGER_DEBUG) logger.debug("getSSOInfoRows() SSO_CTL_NO ---: "
                                           + ssoinforow.sso_ctl_no);
            Integer no = new Integer(ssoinforow.sso_ctl_no);
            ArrayList list = (ArrayList)map.get(no);
            if (list == null) {
                list = new ArrayList();
                map.put(no, list);
            } else {
                // A duplicate number is logged but still appended. Callers read only element 0, so
                // later duplicates have no effect.
                logger.error("SSOInfomation is un Unique: SSO_CTL_NO="
                                    + ssoinforow.sso_ctl_no);
            }
            list.add(ssoinforow);
        }
        return map;
    }

    /**
     * Walks every ACLRow's SSO rows and copies the first matching parameter row into each
     * sso_info. When the new data has no entry for that SSO_CTL_NO, sso_info is cleared, so
     * removed parameters do not linger.
     */
    private void updateSSOInfoRows(HashMap ssoinforows) {
        for (int i = 0; i < access_ctl.length; i++) {
            if (LOGGER_DEBUG) logger.debug("updateSSOInfoRows() ACL_NO -------: "
                                           + access_ctl[i].acl_no + " ; VIRTUAL_PATH ---: "
                                           + access_ctl[i].virtual_path);
            SSORow[] ssorow = access_ctl[i].sso_ctl;
            if (ssorow != null) {
                for (int j = 0; j < ssorow.length; j++) {
                    Integer no = new Integer(ssorow[j].sso_ctl_no);
                    ArrayList list = (ArrayList)ssoinforows.get(no);
                    if (list != null) {
                        ssorow[j].sso_info.setParameters((SSOInfoRow)list.get(0));
                        if (LOGGER_DEBUG) logger.debug("updateSSOInfoRows() SSO_CTL_NO ---: "
                                                       + ssorow[j].sso_ctl_no
                                                       + " ; SSOInfoRow Update Size: "
                                                       + list.size());
                    } else {
                        ssorow[j].sso_info.clearParameters();
                        if (LOGGER_DEBUG) logger.debug("updateSSOInfoRows() SSO_CTL_NO ---: "
                                                       + ssorow[j].sso_ctl_no
                                                       + " ; SSOInfoRow Update Empty");
                    }
                }
            }
        }
    }

    /**
     * Returns the internal array itself, shared by every caller.
     */
    ACLRow[] getACLRows() {
        return access_ctl;
    }

}
