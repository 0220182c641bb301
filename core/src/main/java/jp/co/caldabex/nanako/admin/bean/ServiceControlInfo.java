/*
 * Loads service_control rows joined to service_info on SERVICE_NO, adding SERVICE_NAME, with
 * deleted rows on either side skipped and results ordered by service number and then host name.
 * The group-filtered constructor does the same for one SCL_GROUP. Every constructor then reads the
 * ISB_MAX_REGIST user property into a registration limit.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * The bean of services group.
 * 
 */
public class ServiceControlInfo extends CachedBean
{
    /**
     * Registration limit taken from the ISB_MAX_REGIST user property, or 30 when that property
     * cannot be read as an integer.
     */
    int isb_max_regist;

    public ServiceControlInfo() throws Exception {
        super("nanakodb", "select sc.SCL_GROUP,sc.SERVICE_NO,sc.HOST_NAME,si"
                + ".SERVICE_NAME from service_control sc, service_info si where"
                + " (sc.SERVICE_NO=si.SERVICE_NO) and ((sc.DELETE_FLAG!='1') "
                + "and (si.DELETE_FLAG!='1')) order by sc.SERVICE_NO,sc"
                + ".HOST_NAME");
        setIsbMaxRegist();
    }

    public ServiceControlInfo(String sqlStrings) throws Exception {
        super("nanakodb", sqlStrings);
        setIsbMaxRegist();
    }

    /**
     * SCL_GROUP is trimmed and parsed before it goes into the SQL, so " 5 " becomes 5 and "x"
     * throws NumberFormatException before any query runs; dummy is not read.
     */
    public ServiceControlInfo(String SCL_GROUP, String dummy) throws Exception {
        super("nanakodb", "select sc.SCL_GROUP,sc.SERVICE_NO,sc.HOST_NAME,si"
                + ".SERVICE_NAME from service_control sc, service_info si where"
                + " (sc.SERVICE_NO=si.SERVICE_NO) and ((sc.DELETE_FLAG!='1') "
                + "and (si.DELETE_FLAG!='1')) and (sc.SCL_GROUP="
                + Integer.parseInt(SCL_GROUP.trim())
                + ") order by sc.SERVICE_NO,sc.HOST_NAME");
        setIsbMaxRegist();
    }

    public void setIsbMaxRegist() {
        try {
            String isb_max_regist_str = Utilities
                    .getUserProperty("ISB_MAX_REGIST");
            this.isb_max_regist = Integer.parseInt(isb_max_regist_str);
        }
        catch (Exception e) {
            // Any failure, including a missing property (parseInt(null) throws) or a value such as
            // "abc", falls back to 30.
            this.isb_max_regist = 30;
        }
    }

    public int getIsbMaxRegist() {
        return this.isb_max_regist;
    }

}
