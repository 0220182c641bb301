/*
 * Holds one access-control entry: its virtual path, its backend real path split into parts, its
 * Permission and its SSO rows. The constructor parses REAL_PATH as a URL and rejects any row whose
 * scheme is not http or https, or whose host or path is empty. These failures are raised as
 * SQLException, which stops ACLDB's build.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import jp.co.caldabex.nanako.admin.bean.AccessControl;

final class ACLRow {
    final int acl_no;                    // ACL_NO
    final String virtual_path;            // VIRTUAL_PATH
    final String real_path;                // REAL_PATH
    final Permission permission;                // PERMISSION
    final SSORow[] sso_ctl;                    // SSO_CTL

    final String scheme;                    // SCHEME:RealPathを分解し解析
    final String host;                    // HOST:RealPathのauthority
    final String contextPath;            // CONTEXTPATH:RealPathのパス

    ACLRow(int acl_no, AccessControl acl, Permission pmt, SSORow[] rows) throws SQLException {
        this.acl_no = acl_no;
        virtual_path = acl.getString("VIRTUAL_PATH");
        real_path = acl.getString("REAL_PATH");
        permission = pmt;
        sso_ctl = rows;

        URL url;
        try {
            url = new URL(real_path);
        } catch (MalformedURLException ex) {
            throw new SQLException("Real Path of Malformed URL: " + real_path);
        }
        String scm = url.getProtocol();
        // The scheme is stored as the DBControl constant itself, not the parsed string, so
        // DBControl can compare it with ==. For example, "HTTPS" becomes the same instance as
        // HTTPS.
        if (DBControl.HTTP.equalsIgnoreCase(scm)) {
            scheme = DBControl.HTTP;
        } else if (DBControl.HTTPS.equalsIgnoreCase(scm)) {
            scheme = DBControl.HTTPS;
        } else {
            throw new SQLException("Real Path is UnKnown Scheme: " + scm);
        }

        host = url.getAuthority();    // HOST + :port
        if (host == null || host.length() == 0) throw new SQLException("Real Path is Not Exist Host");

        contextPath = url.getPath();
        if (contextPath == null || contextPath.length() == 0) throw new SQLException("Real Path is Not Exist Path");
    }

    @Override
    public String toString() {
        return Integer.toString(acl_no);
    }

}
