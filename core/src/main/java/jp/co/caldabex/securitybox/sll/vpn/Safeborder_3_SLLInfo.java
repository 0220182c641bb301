/*
 * Loads, during initCustom, the settings for two Safeborder form fields, cadomain and
 * caredirecturl. Each field has a type string, an option count, a default index and an option list
 * read from numbered properties. The getters let a page pick text, select-one or hidden rendering
 * and fetch HTML-escaped option and default values. Range checks turn out-of-range indexes into an
 * empty string or -1 instead of an exception. Within initCustom, the count is parsed before the
 * list is built, because the list size comes from it.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.ArrayList;
import java.util.List;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

/**
 * Safeborder 3.x SLL Information.<br>
 * <br>
 * 接続先情報を持つインスタンスとして生成。
 * 
 * @version $Revision: 1.3 $
 */
public final class Safeborder_3_SLLInfo extends SLLInfo {

    public static final String revision = "$Revision: 1.3 $";

    private static Logger logger =
            Logger.getLogger(Safeborder_3_SLLInfo.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    /**
     * Field type string; compared against text, select-one and hidden by the isCadomainTypeOf
     * methods, so any other value makes all three return false.
     */
    private String cadomainType;
    /**
     * Number of numbered option properties to read; -1 when the property is missing, empty or not
     * an integer, which leaves the list empty.
     */
    private int cadomainLength;
    /**
     * Index into cadomainList of the preselected option, or -1 when unset or unparsable.
     */
    private int cadomainDefault;
    private String[] cadomainList;

    /**
     * The four caredirecturl fields follow the same parsing and range rules as their cadomain
     * counterparts.
     */
    private String caredirecturlType;
    private int caredirecturlLength;
    private int caredirecturlDefault;
    private String[] caredirecturlList;

    protected void initCustom() {
        Safeborder_3_SLLInfo.this.cadomainType =
                getProperty("sll.form.cadomain.type");
        try {
            String temp = getProperty("sll.form.cadomain.length");
            // An empty string is treated like a missing property (-1), not as zero.
            if (temp != null && temp.length() > 0)
                Safeborder_3_SLLInfo.this.cadomainLength =
                         Integer.parseInt(temp);
            else
                Safeborder_3_SLLInfo.this.cadomainLength = -1;
        } catch (NumberFormatException ex) {
            // A malformed number is printed and replaced by -1, so initialization carries on
            // instead of failing.
            ex.printStackTrace();
            Safeborder_3_SLLInfo.this.cadomainLength = -1;
        }
        try {
            String temp = getProperty("sll.form.cadomain.default");
            if (temp != null && temp.length() > 0)
                Safeborder_3_SLLInfo.this.cadomainDefault =
                        Integer.parseInt(temp);
            else
                Safeborder_3_SLLInfo.this.cadomainDefault = -1;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            Safeborder_3_SLLInfo.this.cadomainDefault = -1;
        }
        {
            List list = new ArrayList();
            // Reads sll.form.cadomain.0 up to length-1, so a length of 3 yields three entries,
            // while a length of 0 or -1 skips the loop and yields an empty array.
            for (int i = 0; i < Safeborder_3_SLLInfo.this.cadomainLength; i++)
                list.add(getProperty("sll.form.cadomain."+i));
            Safeborder_3_SLLInfo.this.cadomainList = (String[])list.toArray(
                    new String[list.size()]);
        }
        // From here the same steps repeat for caredirecturl, using its own property prefix.
        Safeborder_3_SLLInfo.this.caredirecturlType =
                getProperty("sll.form.caredirecturl.type");
        try {
            String temp = getProperty("sll.form.caredirecturl.length");
            if (temp != null && temp.length() > 0)
                Safeborder_3_SLLInfo.this.caredirecturlLength =
                         Integer.parseInt(temp);
            else
                Safeborder_3_SLLInfo.this.caredirecturlLength = -1;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            Safeborder_3_SLLInfo.this.caredirecturlLength = -1;
        }
        try {
            String temp = getProperty("sll.form.caredirecturl.default");
            if (temp != null && temp.length() > 0)
                Safeborder_3_SLLInfo.this.caredirecturlDefault =
                        Integer.parseInt(temp);
            else
                Safeborder_3_SLLInfo.this.caredirecturlDefault = -1;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            Safeborder_3_SLLInfo.this.caredirecturlDefault = -1;
        }
        {
            List list = new ArrayList();
            for (int i = 0; i < Safeborder_3_SLLInfo.this.caredirecturlLength;
                    i++)
                list.add(getProperty("sll.form.caredirecturl."+i));
            Safeborder_3_SLLInfo.this.caredirecturlList = (String[])list.toArray(
                    new String[list.size()]);
        }
        // Debug output is produced only after both lists exist, because logDebug walks their
        // arrays.
        if (LOGGER_DEBUG)
            logDebug();
    }


    private void logDebug() {
        if (! LOGGER_DEBUG)
            return;
        logger.debug(
                "==== Safeborder_3_SLLInfo Instance Information ====");
        logger.debug("<action base  >: "+actionBase);
        logger.debug(
                "<class        >: "+Safeborder_3_SLLInfo.this.getClass());
        logger.debug(
                "<cadomainType   >: "+Safeborder_3_SLLInfo.this.cadomainType);
        logger.debug(
                "<cadomainLength >: "+Safeborder_3_SLLInfo.this.cadomainLength);
        logger.debug(
                "<cadomainDefault>: "+Safeborder_3_SLLInfo.this.cadomainDefault);
        // The array holds exactly cadomainLength entries when the length is positive, and none
        // otherwise.
        for (int i = 0; i < Safeborder_3_SLLInfo.this.cadomainList.length; i++)
            logger.debug("<cadomainList["+i+"]>: "+
                    Safeborder_3_SLLInfo.this.cadomainList[i]);
        logger.debug(
                "<caredirecturlType   >: "+Safeborder_3_SLLInfo.this.caredirecturlType);
        logger.debug(
                "<caredirecturlLength >: "+Safeborder_3_SLLInfo.this.caredirecturlLength);
        logger.debug(
                "<caredirecturlDefault>: "+Safeborder_3_SLLInfo.this.caredirecturlDefault);
        for (int i = 0; i < Safeborder_3_SLLInfo.this.caredirecturlList.length;
                i++)
            logger.debug("<caredirecturlList["+i+"]>: "+
                    Safeborder_3_SLLInfo.this.caredirecturlList[i]);
    }


    /*===================================================================*/
    /* Getter                                                            */
    /*===================================================================*/

    public boolean isCadomainTypeOfText() {
        return ("text".equals(this.cadomainType));
    }
    public boolean isCadomainTypeOfSelectOne() {
        return ("select-one".equals(this.cadomainType));
    }
    public boolean isCadomainTypeOfHidden() {
        return ("hidden".equals(this.cadomainType));
    }
    public String getCadomainDefaultValue() {
        // Returns an empty string instead of indexing the array when the default is outside
        // 0..length-1.
        if (! isCadomeinDefaultEnable())
            return "";
        return Escape.HTML.convert(this.cadomainList[this.cadomainDefault]);
    }
    public int getCadomainDefaultIndex() {
        if (! isCadomeinDefaultEnable())
            return -1;
        return this.cadomainDefault;
    }
    private boolean isCadomeinDefaultEnable() {
        // Compares against the configured length rather than the array size; the two match because
        // initCustom adds exactly length entries. With length 3, a default of 2 passes and a
        // default of 3 fails; with length -1, no default passes.
        return (this.cadomainDefault >= 0 && this.cadomainDefault <
                this.cadomainLength);
    }
    public int getCadomainLength() {
        return this.cadomainLength;
    }
    public String getCadomainList(int idx) {
        // Negative indexes or indexes at or past the array size return an empty string instead of
        // throwing.
        if (! isCadomainListEnable(idx))
            return "";
        // List values are HTML-escaped so they can be inserted straight into markup.
        return Escape.HTML.convert(this.cadomainList[idx]);
    }
    private boolean isCadomainListEnable(int idx) {
        return (idx >= 0 && idx < this.cadomainList.length);
    }

    public boolean isCaredirecturlTypeOfText() {
        return ("text".equals(this.caredirecturlType));
    }
    public boolean isCaredirecturlTypeOfSelectOne() {
        return ("select-one".equals(this.caredirecturlType));
    }
    public boolean isCaredirecturlTypeOfHidden() {
        return ("hidden".equals(this.caredirecturlType));
    }
    /**
     * Same range rule as the cadomain default: an out-of-range default index gives an empty
     * string, otherwise the escaped option text.
     */
    public String getCaredirecturlDefaultValue() {
        if (! isCaredirecturlDefaultEnable())
            return "";
        return Escape.HTML.convert(
                this.caredirecturlList[this.caredirecturlDefault]);
    }
    public int getCaredirecturlDefaultIndex() {
        // Returns -1 for an unusable default, so callers can tell it apart from a real index such
        // as 0.
        if (! isCaredirecturlDefaultEnable())
            return -1;
        return this.caredirecturlDefault;
    }
    private boolean isCaredirecturlDefaultEnable() {
        // Checked against caredirecturlLength, which equals the list size whenever the length is
        // positive.
        return (this.caredirecturlDefault >= 0 && this.caredirecturlDefault <
                this.caredirecturlLength);
    }
    public int getCaredirecturlLength() {
        return this.caredirecturlLength;
    }
    public String getCaredirecturlList(int idx) {
        if (! isCaredirecturlListEnable(idx))
            return "";
        return Escape.HTML.convert(this.caredirecturlList[idx]);
    }
    private boolean isCaredirecturlListEnable(int idx) {
        return (idx >= 0 && idx < this.caredirecturlList.length);
    }

}
