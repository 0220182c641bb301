/*
 * Collects a login ID and password from a map of string arrays and renders them as a quoted,
 * comma-separated pair for script output. checkAll must run first to fill the fields, which
 * getParametersString and the getters then read.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_Universal;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

public class Universal_Parameter extends VariableInputParameter {

    private String login = null;
    private String password = null;

    public Universal_Parameter() {

    }

    @Override
    public void checkAll(final Map paramMap) {
        // Only the first element of each array is used. A missing key leaves the field unchanged,
        // and an empty array would throw ArrayIndexOutOfBoundsException.
        String[] temp = (String[])paramMap.get("LOGINID");
        if(temp != null) {
            login = temp[0];
        }

        temp = (String[])paramMap.get("PASSWORD");
        if(temp != null) {
            password = temp[0];
        }
    }

    @Override
    public Object getSendObject() {
        SO_sllConfirm_Universal so = new SO_sllConfirm_Universal();
        return so;
    }

    private void checkLogin() {
    }

    private void checkPassword() {
    }

    private void checkMethod() {
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * result : "ID","PASS"
     */
    public String getParametersString() {
        // Each value goes through Escape.JavaScript and is wrapped in double quotes, and a null
        // field becomes empty quotes, so login "user" with no password gives "user","".
        final CharArray ca = new CharArray();

        if(login == null) {
            ca.append("\"\"");
        } else {
            ca.append("\"").append(Escape.JavaScript.convert(login)).append("\"");
        }

        if(password == null) {
            ca.append(",\"\"");
        } else {
            ca.append(",\"").append(Escape.JavaScript.convert(password)).append("\"");
        }
        return ca.toString();
    }
}
