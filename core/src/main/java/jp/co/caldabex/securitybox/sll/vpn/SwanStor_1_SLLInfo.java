/*
 * Reads the SwanStor form settings during initCustom: a station field (type, count, default index
 * and numbered option list) and a group field (display and checked flags plus its own count,
 * default and list). createGroup then picks one of two Group implementations based on the checked
 * flag, and the public AreaBeStation option getters delegate to it. As a result, when the group
 * box is checked, the station options served are the group list. Out-of-range indexes give an
 * empty string or no selection instead of an exception.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.ArrayList;
import java.util.List;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

public final class SwanStor_1_SLLInfo extends SLLInfo {

    public static final String revision = "$Revision: 1.2 $";

    private static Logger logger =
            Logger.getLogger(SwanStor_1_SLLInfo.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    /**
     * Station field type; the isAreaBeStationTypeOf getters recognise text, select-one and hidden.
     */
    private String AreaBeStationType;
    /**
     * Option count for the station list; -1 when the property is missing, empty or not an integer,
     * which leaves the list empty.
     */
    private int AreaBeStationLength;
    /**
     * Preselected station index, or -1 when unset or unparsable.
     */
    private int AreaBeStationDefault;
    private String[] AreaBeStationList;
    /**
     * Parsed with Boolean.valueOf, so only a case-insensitive "true" sets these flags, and a
     * missing property gives false.
     */
    private boolean AreaBeGroupDisplay;
    private boolean AreaBeGroupChecked;
    /**
     * The group count, default and list follow the same parsing rules as the station ones.
     */
    private int AreaBeGroupLength;
    private int AreaBeGroupDefault;
    private String[] AreaBeGroupList;
    /**
     * Assigned by createGroup at the end of initCustom. Every getter that delegates to it
     * dereferences it without a null check, so initCustom must run first.
     */
    private Group group;

    protected void initCustom() {
        AreaBeStationType = getProperty("sll.form.AreaBeStation.type");
        try {
            String temp = getProperty("sll.form.AreaBeStation.length");
            if (temp != null && temp.length() > 0)
                AreaBeStationLength = Integer.parseInt(temp);
            else
                AreaBeStationLength = -1;
        } catch (NumberFormatException ex) {
            // A malformed number is printed and replaced by -1, so initialization carries on.
            ex.printStackTrace();
            AreaBeStationLength = -1;
        }
        try {
            String temp = getProperty("sll.form.AreaBeStation.default");
            if (temp != null && temp.length() > 0)
                AreaBeStationDefault = Integer.parseInt(temp);
            else
                AreaBeStationDefault = -1;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            AreaBeStationDefault = -1;
        }
        {
            List list = new ArrayList();
            // Reads sll.form.AreaBeStation.0 through length-1, so the array size equals the length
            // when the length is positive, and is empty for 0 or -1.
            for (int i = 0; i < AreaBeStationLength; i++)
                list.add(getProperty("sll.form.AreaBeStation."+i));
            AreaBeStationList =
                    (String[])list.toArray(new String[list.size()]);
        }
        AreaBeGroupDisplay =
                (Boolean.valueOf(getProperty("sll.form.AreaBeGroup.display"))).booleanValue();
        AreaBeGroupChecked =
                (Boolean.valueOf(getProperty("sll.form.AreaBeGroup.checked"))).booleanValue();
        try {
            String temp = getProperty("sll.form.AreaBeGroup.length");
            if (temp != null && temp.length() > 0)
                AreaBeGroupLength = Integer.parseInt(temp);
            else
                AreaBeGroupLength = -1;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            AreaBeGroupLength = -1;
        }
        try {
            String temp = getProperty("sll.form.AreaBeGroup.default");
            if (temp != null && temp.length() > 0)
                AreaBeGroupDefault = Integer.parseInt(temp);
            else
                AreaBeGroupDefault = -1;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            AreaBeGroupDefault = -1;
        }
        {
            List list = new ArrayList();
            for (int i = 0; i < AreaBeGroupLength; i++)
                list.add(getProperty("sll.form.AreaBeGroup."+i));
            AreaBeGroupList =
                    (String[])list.toArray(new String[list.size()]);
        }
        // Runs after the flags are parsed because the choice depends on AreaBeGroupChecked. The
        // chosen Group reads the lists and indexes through the outer instance each time it is
        // called, not when it is created.
        group = createGroup();
        if (LOGGER_DEBUG)
            logDebug();
    }

    private Group createGroup() {
        // With the group box checked, every delegated station getter serves the group length, list
        // and default instead of the station ones.
        if (AreaBeGroupChecked) {
            return new Group() {
                boolean isChecked() {
                    return true;
                }
                String getChecked() {
                    return "checked";
                }
                String getDefaultValue() {
                    if (! isDefaultEnable())
                        return "";
                    return AreaBeGroupList[AreaBeGroupDefault];
                }
                int getLength() {
                    return AreaBeGroupLength;
                }
                String getList(int idx) {
                    if (! isListEnable(idx))
                        return "";
                    return AreaBeGroupList[idx];
                }
                // Returns "selected" only for the default index, and only when both the default
                // and idx are in range. For example, with default 1 and length 3, idx 1 gives
                // selected, while idx 0 or idx 5 gives an empty string.
                String getDefaultSelected(int idx) {
                    if (! (isDefaultEnable() && isListEnable(idx)))
                        return "";
                    return (AreaBeGroupDefault != idx) ? "" : "selected";
                }
                private boolean isDefaultEnable() {
                    // Compared with the configured length, which equals the array size whenever
                    // the length is positive; a length of -1 rejects every default.
                    return (AreaBeGroupDefault >= 0 &&
                            AreaBeGroupDefault < AreaBeGroupLength);
                }
                private boolean isListEnable(int idx) {
                    return (idx >= 0 && idx < AreaBeGroupList.length);
                }
            };
        }
        // Unchecked case: the same behaviour over the station fields, with isChecked false and an
        // empty checked attribute.
        return new Group() {
            boolean isChecked() {
                return false;
            }
            String getChecked() {
                return "";
            }
            String getDefaultValue() {
                if (! isDefaultEnable())
                    return "";
                return AreaBeStationList[AreaBeStationDefault];
            }
            int getLength() {
                return AreaBeStationLength;
            }
            String getList(int idx) {
                if (! isListEnable(idx))
                    return "";
                return AreaBeStationList[idx];
            }
            String getDefaultSelected(int idx) {
                if (! (isDefaultEnable() && isListEnable(idx)))
                    return "";
                return (AreaBeStationDefault != idx) ? "" : "selected";
            }
            private boolean isDefaultEnable() {
                return (AreaBeStationDefault >= 0 &&
                        AreaBeStationDefault < AreaBeStationLength);
            }
            private boolean isListEnable(int idx) {
                return (idx >= 0 && idx < AreaBeStationList.length);
            }
        };
    }

    private void logDebug() {
        if (! LOGGER_DEBUG)
            return;
        logger.debug(
                "==== SwanStor_1_SLLInfo Instance Information ====");
        logger.debug("<AreaBeStationType   >: "+AreaBeStationType);
        logger.debug("<AreaBeStationLength >: "+AreaBeStationLength);
        logger.debug("<AreaBeStationDefault>: "+AreaBeStationDefault);
        // Walks the arrays built by initCustom, so this runs only from the end of initCustom.
        for (int i = 0; i < AreaBeStationList.length; i++)
            logger.debug("<AreaBeStationList["+i+"]>: "+AreaBeStationList[i]);
        logger.debug("<AreaBeGroupDisplay  >: "+AreaBeGroupDisplay);
        logger.debug("<AreaBeGroupChecked  >: "+AreaBeGroupChecked);
        logger.debug("<AreaBeGroupLength   >: "+AreaBeGroupLength);
        logger.debug("<AreaBeGroupDefault  >: "+AreaBeGroupDefault);
        for (int i = 0; i < AreaBeGroupList.length; i++)
            logger.debug("<AreaBeGroupList["+i+"]  >: "+AreaBeGroupList[i]);
    }

    /*===================================================================*/
    /* Getter                                                            */
    /*===================================================================*/

    public boolean isDisplayOfAreaBeGroup() {
        return AreaBeGroupDisplay;
    }
    public boolean isAreaBeGroupChecked() {
        // Returns true exactly when sll.form.AreaBeGroup.checked was "true", because that flag
        // chose the implementation.
        return group.isChecked();
    }
    public String getAreaBeGroupChecked() {
        return group.getChecked();
    }

    public boolean isAreaBeStationTypeOfText() {
        return ("text".equals(AreaBeStationType));
    }
    public boolean isAreaBeStationTypeOfSelectOne() {
        // The select-one and hidden forms are reported only while the group field is not
        // displayed. While it is displayed, only the text check can still return true.
        return (! AreaBeGroupDisplay &&
                ("select-one".equals(AreaBeStationType)));
    }
    public boolean isAreaBeStationTypeOfHidden() {
        return (! AreaBeGroupDisplay &&
                ("hidden".equals(AreaBeStationType)));
    }
    public String getAreaBeStationDefaultValue() {
        // Group returns raw option text, so HTML escaping is applied here, at the point where the
        // value leaves the class.
        return Escape.HTML.convert(group.getDefaultValue());
    }
    public int getAreaBeStationLength() {
        // Returns the group length or the station length depending on the checked flag, matching
        // the list that getAreaBeStationList reads.
        return group.getLength();
    }
    public String getAreaBeStationList(int idx) {
        return Escape.HTML.convert(group.getList(idx));
    }
    public String getAreaBeStationDefaultSelected(int idx) {
        // Left unescaped because the result can only be "selected" or an empty string.
        return group.getDefaultSelected(idx);
    }

    /*===================================================================*/
    /* Inner class                                                       */
    /*===================================================================*/
    private abstract class Group {
        public static final String revision = "$Revision: 1.2 $";
        /**
         * Each abstract method backs one public getter; the two implementations in createGroup
         * differ only in which outer fields they read and in their checked values.
         */
        abstract boolean isChecked();
        abstract String getChecked();
        abstract String getDefaultValue();
        abstract int getLength();
        abstract String getList(int idx);
        abstract String getDefaultSelected(int idx);
    }

}
