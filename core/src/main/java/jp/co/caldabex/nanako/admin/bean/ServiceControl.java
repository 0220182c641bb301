/*
 * Loads the service_control rows whose DELETE_FLAG is not '1', ordered by SERVICE_NO, or the rows
 * of a caller-supplied query, and looks up a real path by virtual path.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;

/**
 * The bean of services group.
 * 
 */
public class ServiceControl extends CachedBean
{
    public ServiceControl() throws Exception {
        super("nanakodb", "select SCL_GROUP,SERVICE_NO,HOST_NAME from"
                + " service_control" + " where (DELETE_FLAG!='1')"
                + " order by SERVICE_NO");
    }

    public ServiceControl(String sqlStrings) throws Exception {
        super("nanakodb", sqlStrings);
    }

    /**
     * Rewinds the shared cursor and scans the rows, returning the HTML-escaped REAL_PATH of the
     * first row whose VIRTUAL_PATH equals vpath, or an empty string when none matches; on a match
     * the cursor stays on that row.
     */
    public String getRealPath(String vpath) throws SQLException {
        beforeFirst();
        while (this.next()) {
            if (getString("VIRTUAL_PATH").equals(vpath)) {
                return getStringForHtml("REAL_PATH");
            }
        }
        return "";
    }
}
