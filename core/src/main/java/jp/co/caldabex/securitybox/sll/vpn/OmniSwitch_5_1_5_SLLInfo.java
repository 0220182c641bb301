/*
 * Reads two OmniSwitch connection settings from the SLLInfo properties in initCustom and narrows
 * each one to one of two allowed strings. The getters then return these values, and logDebug can
 * print them when debug logging is on.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * OmniSwitch 5.1.5 SLL Information.<br>
 * 
 * @version $Revision: 1.2 $
 */
public final class OmniSwitch_5_1_5_SLLInfo extends SLLInfo {

    public static final String revision = "$Revision: 1.2 $";

    private static Logger logger =
            Logger.getLogger(OmniSwitch_5_1_5_SLLInfo.class.getName());
    /**
     * Read once when the class loads, so changing the log level later does not turn logDebug on or
     * off.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    private String cnxMode = null;
    private String ipMode = null;

    protected void initCustom() {
        cnxMode = getProperty("sll.form.action.cnxMode");
        // Any value other than AVLAN_DISCONNECT, including an absent property, falls back to
        // AVLAN_CONNECT, so the field ends up holding only one of those two strings.
        if (! "AVLAN_DISCONNECT".equals(cnxMode))
            cnxMode = "AVLAN_CONNECT";
        ipMode = getProperty("sll.form.action.ipMode");
        // Same rule: anything but AVLAN_STATIC_IP, null included, becomes AVLAN_DHCP.
        if (! "AVLAN_STATIC_IP".equals(ipMode))
            ipMode = "AVLAN_DHCP";
    }


    /**
     * Prints a header line and both modes, and returns at once unless debug was enabled when the
     * class loaded.
     */
    private void logDebug() {
        if (! LOGGER_DEBUG)
            return;
        logger.debug(
                "==== OmniSwitch_5_1_5_SLLInfo Instance Information ====");
        logger.debug("<cnxMode>: "+cnxMode);
        logger.debug("<ipMode>: "+ipMode);
    }


    /*===================================================================*/
    /* Getter                                                            */
    /*===================================================================*/

    public String getIpMode() {
        return ipMode;
    }
    public String getCnxMode() {
        return cnxMode;
    }

}
