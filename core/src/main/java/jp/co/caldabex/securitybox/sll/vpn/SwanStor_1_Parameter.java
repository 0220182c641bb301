/*
 * Captures the SwanStor login-form values (group flag, station, login, password) from a request
 * parameter map in checkAll. getSendObject turns them into a confirmation object, and
 * getParametersString turns them into a JavaScript argument string. Each field stays null until
 * checkAll sees its key, so call checkAll before either of the other two.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Swanstor_1;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

public final class SwanStor_1_Parameter extends VariableInputParameter {

    private String group = null;
    private String station = null;
    private String login = null;
    private String password = null;

    public void checkAll(Map paramMap) {
        String[] temp;
        // Only the first value of each key is kept. An absent key leaves the field unchanged, a
        // non-String[] value throws ClassCastException, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        temp = (String[])paramMap.get("AreaBeGroup");
        if (temp != null)
            this.group = temp[0];
        temp = (String[])paramMap.get("AreaBeStation");
        if (temp != null)
            this.station = temp[0];
        temp = (String[])paramMap.get("LOGINID");
        if (temp != null)
            this.login = temp[0];
        temp = (String[])paramMap.get("PASSWORD");
        if (temp != null)
            this.password = temp[0];
    }

    public Object getSendObject() {
        SO_sllConfirm_Swanstor_1 so =
                new SO_sllConfirm_Swanstor_1();
        // The station value becomes the server field of the send object; login and password are
        // not copied into it.
        so.server = this.station;
        // The flag is true only when the submitted group value is exactly "1"; null, "0" or any
        // other text gives false.
        so.groupNameUsed = (this.group != null && "1".equals(this.group))
                ? true : false;
        return so;
    }

    private void checkAreaBeGroup() {
    }

    private void checkAreaBeStation() {
    }

    private void checkAreaBeLogin() {
    }

    private void checkAreaBePassword() {
    }

    public String getAreaBeGroup() {
        return this.group;
    }
    public String getAreaBeStation() {
        return this.station;
    }
    public String getAreaBeLogin() {
        return this.login;
    }
    public String getAreaBePassword() {
        return this.password;
    }

    /*===================================================================*/
    /* Others                                                            */
    /*===================================================================*/

    public String getParametersString()
    {
        // Emits group, station, login and password as comma-separated, JavaScript-escaped,
        // double-quoted strings. An unset group becomes the bare literal null, while the other
        // three become an empty quoted string. For example, with only station set to s, the result
        // is null,"s","","".
        CharArray ca = new CharArray();
        if (this.group == null)
            ca.append("null");
        else
            ca.append("\"").append(Escape.JavaScript.convert(this.group)).
                    append("\"");
        if (this.station == null)
            ca.append(",\"\"");
        else
            ca.append(",\"").append(Escape.JavaScript.convert(this.station)).
                    append("\"");
        if (this.login == null)
            ca.append(",\"\"");
        else
            ca.append(",\"").append(Escape.JavaScript.convert(this.login)).
                    append("\"");
        if (this.password == null)
            ca.append(",\"\"");
        else
            ca.append(",\"").append(Escape.JavaScript.convert(
                    this.password)).append("\"");
        return ca.toString();
    }

}
