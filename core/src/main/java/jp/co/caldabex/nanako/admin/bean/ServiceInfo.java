package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;

/**
 * The bean of service.
 * 
 */
public class ServiceInfo extends CachedBean {
	/** Available network protocols. */
    public static final String[] PROTOCOL = { "tcp", "udp" };

    public ServiceInfo() throws Exception {
        super("nanakodb", "select SERVICE_NO,SERVICE_NAME,PROTCOL_NAME,PORT_NO,"
                + "COMMENT from service_info where (DELETE_FLAG!='1') order"
                + " by SERVICE_NO");
    }

    public ServiceInfo(String sqlStrings) throws Exception {
        super("nanakodb", sqlStrings);
    }

    /**
     * The second argument only tells this constructor apart from the one taking a whole query; a
     * non-numeric number throws before any query runs.
     */
    public ServiceInfo(String service_no, String dummy) throws Exception {
        super("nanakodb", "select SERVICE_NO,SERVICE_NAME,PROTCOL_NAME,PORT_NO,"
                + "COMMENT from service_info where (DELETE_FLAG!='1') and "
                + "(SERVICE_NO=" + Integer.parseInt(service_no.trim()) + ")");
    }

    public String getProtcol(int no) throws SQLException {

        beforeFirst();
        while (this.next()) {
            if (getInt("SERVICE_NO") == no) {
                return getStringForHtml("PROTCOL_NAME");
            }
        }
        return "";
    }

    /**
     * Get protcol and port for input
     * 
     * @param no Service number
     * @return protocol name and port number
     * @exception SQLException
     */
    public String[] getProtcolAndPort(int no) throws SQLException {
        // Both entries start empty, so an unknown service gives two empty strings and never null.
        String[] ret = new String[2];
        ret[0] = "";
        ret[1] = "";

        beforeFirst();
        while (this.next()) {
            if (getInt("SERVICE_NO") == no) {
                ret[0] = getStringForInput("PROTCOL_NAME");
                ret[1] = getStringForInput("PORT_NO");
                return ret;
            }
        }
        return ret;
    }

    /**
     * Get an HTML Element of HTML select
     * 
     * @return An HTML fragment of an HTML select element
     * @exception SQLException
     */
    public String getSelectOption() throws SQLException {
        String strService_No = getString("SERVICE_NO");
        String strService_name = getStringForHtml("SERVICE_NAME");
        String strSelectOption = "<option value=\"" + strService_No + "\">"
                + strService_name + "</option>";

        return strSelectOption;
    }

    /**
     * Get an HTML Element of HTML select
     * 
     * @return An HTML fragment of an HTML select element
     * @throws SQLException
     */
    public String getSelectOption(String Service_No) throws SQLException {
        String strService_No = getString("SERVICE_NO");
        String strService_name = getStringForHtml("SERVICE_NAME");
        String strSelectOption;

        if (Service_No != null && Service_No.equals(strService_No)) {
            strSelectOption = "<option value=\"" + strService_No
                    + "\" selected>" + strService_name + "</option>";
        } else {
            strSelectOption = "<option value=\"" + strService_No + "\">"
                    + strService_name + "</option>";
        }

        return strSelectOption;
    }

    /**
     * Validate network protocol.
     * 
     * @param strProto A network protocol
     * @return true:If the protocol is valid; otherwise, false
     */
    public static boolean chkProtocol(String strProto) {
        // Matching is exact and case-sensitive against PROTOCOL, so "TCP" is rejected.
        if (strProto == null) {
            return false;
        }

        for (int i = 0; i < PROTOCOL.length; i++) {
            if (PROTOCOL[i].equals(strProto)) {
                return true;
            }
        }

        return false;
    }
}
