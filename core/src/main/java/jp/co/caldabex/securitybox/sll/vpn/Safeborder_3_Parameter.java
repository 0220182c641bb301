/*
 * Holds the four Safeborder login-form values taken from a request parameter map. checkAll copies
 * the first value of each known key into a field. getSendObject then builds the confirmation
 * object, and getParametersString renders the values as a JavaScript argument list. Call checkAll
 * before the other two, because until then every field is null.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Safeborder_3;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * Safeborder 3.x VariableInputParameter.<br>
 * <br>
 * パラメータマップから渡される値を保持する。<br>
 * <br>
 * TODO ダミー実装
 * 
 * @version $Revision: 1.2 $
 */
public final class Safeborder_3_Parameter
        extends VariableInputParameter {

    public static final String revision = "$Revision: 1.2 $";

    /**
     * Set only by checkAll, and each field stays null when its key is absent from the map.
     */
    private String cadomain = null;
    private String causername = null;
    private String capassword = null;
    private String caredirecturl = null;

    /*===================================================================*/
    /* Public                                                            */
    /*===================================================================*/
    public void checkAll(Map paramMap) {
        // Each map value is cast to String[] and only element 0 is kept, so later values of a
        // repeated key are dropped. A non-String[] value throws ClassCastException, and an empty
        // array throws ArrayIndexOutOfBoundsException.
        String[] temp;
        temp = (String[])paramMap.get("cadomain");
        if (temp != null)
            cadomain = temp[0];
        // Username and password are read from the generic LOGINID and PASSWORD keys, not from
        // ca-prefixed names like the other two.
        temp = (String[])paramMap.get("LOGINID");
        if (temp != null)
            causername = temp[0];
        temp = (String[])paramMap.get("PASSWORD");
        if (temp != null)
            capassword = temp[0];
        temp = (String[])paramMap.get("caredirecturl");
        if (temp != null)
            caredirecturl = temp[0];
    }

    /**
     * Copies only cadomain into the send object; username, password and redirect URL are not
     * carried by it.
     */
    public Object getSendObject() {
        SO_sllConfirm_Safeborder_3 so = new SO_sllConfirm_Safeborder_3();
        so.cadomain = cadomain;
        return so;
    }

    /*===================================================================*/
    /* Private                                                           */
    /*===================================================================*/

    private void checkCadomain() {
    }

    private void checkCausername() {
    }

    private void checkCapassword() {
    }

    private void checkCaredirecturl() {
    }

    /*===================================================================*/
    /* Getter                                                            */
    /*===================================================================*/

    public String getCadomain() {
        return cadomain;
    }
    public String getCausername() {
        return causername;
    }
    public String getCapassword() {
        return capassword;
    }
    public String getCaredirecturl() {
        return caredirecturl;
    }

    /*===================================================================*/
    /* Others                                                            */
    /*===================================================================*/

    public String getParametersString()
    {
        // Builds four comma-separated arguments in the order cadomain, caredirecturl, causername,
        // capassword, each JavaScript-escaped and wrapped in double quotes. An unset value in
        // either of the first two positions becomes the bare literal null, and in the last two
        // becomes an empty quoted string. For example, with only cadomain set to a, the result is
        // "a",null,"","".
        CharArray ca=new CharArray();
        if (cadomain == null) ca.append("null");
        else ca.append("\"").append(Escape.JavaScript.convert(cadomain)).append("\"");
        if (caredirecturl == null) ca.append(",null");
        else ca.append(",\"").append(Escape.JavaScript.convert(caredirecturl)).append("\"");
        if (causername == null) ca.append(",\"\"");
        else ca.append(",\"").append(Escape.JavaScript.convert(causername)).append("\"");
        if (capassword == null) ca.append(",\"\"");
        else ca.append(",\"").append(Escape.JavaScript.convert(capassword)).append("\"");
        return ca.toString();
    }
}
