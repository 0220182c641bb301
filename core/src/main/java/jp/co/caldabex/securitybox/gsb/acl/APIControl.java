/*
 * Static wrapper around NWAPI2 calls that fetch ACL data and read or store SSO parameters for a
 * user id. The no-argument getACL, used when the shared table is built, logs a failure and
 * rethrows it. The request-based methods add start and end marks to the TimeStamp found in the
 * request attribute TIMESTMP, when there is one, and turn any failure into a null result after
 * logging it.
 */
package jp.co.caldabex.securitybox.gsb.acl;

import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.nanako.api.NWAPI2;
import jp.co.caldabex.nanako.common.RO_ACL;
import jp.co.caldabex.nanako.common.RO_SSO;
import jp.co.caldabex.securitybox.gsb.sso.RegistSSO;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Logger;

public class APIControl {
    private static Logger logger = Logger.getLogger(APIControl.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    private static boolean LOGGER_INFO  = logger.isInfoEnabled();

    private APIControl() {}

    /* ACL情報 */

    public static RO_ACL getACL() throws Exception {
        if (LOGGER_INFO) logger.info("getACL(): ");
        try {
            // An empty id is passed to request the default, user-independent ACL data.
            RO_ACL ro = new NWAPI2().getACL("");
            return ro;
        } catch (Exception ex) {
            logger.fatal("NWAPI2#getACL() Error: " + ex.getMessage());
            throw ex;
        }
    }

    public static RO_ACL getACL(HttpServletRequest req, String id) {
        if (LOGGER_INFO) logger.info("getACL(): " + id);
        try {
            TimeStamp ts = null;
            // Timing is optional: a null request or a missing attribute skips both marks.
            if (req != null) ts = (TimeStamp)req.getAttribute("TIMESTMP");
            if (ts != null) ts.add("#### getACL() Start Time[ms]");
            RO_ACL ro = new NWAPI2().getACL(id);
            if (ts != null) ts.add("#### getACL() End Time[ms]");
            return ro;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.fatal("NWAPI2#getACL() Error: " + ex.getMessage());
            return null;
        }

    }

    /* SSO情報 */

    public static RO_SSO getSSO(HttpServletRequest req, String id) {
        if (LOGGER_INFO) logger.info("getSSO(): " + id);
        try {
            TimeStamp ts = null;
            if (req != null) ts = (TimeStamp)req.getAttribute("TIMESTMP");
            if (ts != null) ts.add("#### getSSO() Start Time[ms]");
            RO_SSO ro = new NWAPI2().getSSO(id);
            if (ts != null) ts.add("#### getSSO() End Time[ms]");
            return ro;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.fatal("NWAPI2#getSSO() Error: " + ex.getMessage());
            return null;
        }

    }

    public static RO_SSO setSSO(HttpServletRequest req, String id, RegistSSO regist) {
        // regist is read in this log line before the try, so a null regist throws here instead of
        // returning null.
        if (LOGGER_INFO) logger.info("setSSO(): " + id + "," + regist.getNo());
        try {
            TimeStamp ts = null;
            if (req != null) ts = (TimeStamp)req.getAttribute("TIMESTMP");
            if (ts != null) ts.add("#### setSSO() Start Time[ms]");
            // Sends the chosen SSO number with both parameter values and returns the RO_SSO that
            // NWAPI2 gives back.
            RO_SSO ro = new NWAPI2().setSSO(id, regist.getNo(), regist.getParameter(), regist.getParameter2());
            if (ts != null) ts.add("#### setSSO() End Time[ms]");
            return ro;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.fatal("NWAPI2#setSSO() Error: " + ex.getMessage());
            return null;
        }

    }

}
