/*
 * Carries a list of error entries and a cursor over them; each entry is a Hashtable holding a
 * message code under "code" and, optionally, a cause under "ex". Callers move the cursor with
 * first, next, previous, last, beforeFirst or afterLast, then read the current entry with
 * getErrorCode, getErrorMessage or getOriginalException. getErrorMessage looks the code up in the
 * msg bundle and returns a fixed Japanese text when that lookup throws CommonException. A JSP key
 * can be attached, and JSP.VALID_ERROR is returned when none has been set.
 */
package jp.co.caldabex.util;

import java.util.Hashtable;
import java.util.Vector;

public class ValidationException extends Exception {
    // 現在位置とエラー一覧
    private int iPoint;
    private Vector errList = new Vector();

    private final static String COMMON_ERROR =
        "メッセージが取得できませんでした。";

    private static final String JSP_KEY = "JSP.VALID_ERROR";
    private String strJspKey = "";

    /**
     * afterLast
     */
    public void afterLast() {
        // Places the cursor one past the end; the getters then throw until previous moves it back
        // onto an entry.
        iPoint = errList.size();
    }
    /**
     * beforeFirst
     */
    public void beforeFirst() {
        // Starting at -1 lets a loop begin with next(), which moves to 0 and returns true only
        // when the list has entries.
        iPoint = -1;
    }
    /**
     * first
     */
    public boolean first() {
        iPoint = 0;
        if (errList.size() != 0) {
            return true;
        }
        return false;
    }
    /**
     * getErrorCode
     */
    public String getErrorCode() {
        Hashtable errData = getErrorData();
        String errCode = (String) errData.get("code");
        return errCode;
    }
    /**
     * getErrorData
     */
    public Hashtable getErrorData() {
        // No bounds check: on an empty list, or after afterLast, Vector.get throws
        // ArrayIndexOutOfBoundsException.
        Hashtable errData = (Hashtable) errList.get(iPoint);
        return errData;
    }
    /**
     * getErrorMessage
     */
    public String getErrorMessage() {
        try {
            String message = Utilities.getMsg(getErrorCode());
            return message;
        } catch (CommonException ex) {
            return COMMON_ERROR;
        }
    }
    /**
     * エラー件数を取得
     * 
 * @return エラー件数
     */
    public int getErrorSize() {
        return errList.size();
    }
    /**
     * getOriginalException
     */
    public Exception getOriginalException() {
        Hashtable errData = getErrorData();
        Exception originalException = (Exception) errData.get("ex");
        return originalException;
    }
    /**
     * last
     */
    public boolean last() {
        // On an empty list the cursor becomes -1 and false is returned.
        iPoint = (errList.size()) - 1;
        if (errList.size() != 0) {
            return true;
        }
        return false;
    }
    /**
     * next
     */
    public boolean next() {
        // Moves only onto an existing entry: with 3 entries and the cursor at 2, next returns
        // false and the cursor stays at 2.
        iPoint++;
        if (errList.size() == iPoint) {
            iPoint--;
            return false;
        }
        return true;
    }
    /**
     * previous
     */
    public boolean previous() {
        // Stops at 0: from cursor 0 it returns false and leaves the cursor at 0.
        iPoint--;
        if (iPoint == -1) {
            iPoint++;
            return false;
        }
        return true;
    }
    /**
     * setErrorList
     */
    public void setErrorList(String errCode, Exception ex) {
        // Hashtable rejects null values, so a null code or cause throws NullPointerException; the
        // one-argument form leaves out "ex", and getOriginalException then returns null.
        Hashtable errData = new Hashtable();
        errData.put("code", errCode);
        errData.put("ex", ex);
        errList.addElement(errData);
    }
    public void setErrorList(String errCode) {
        Hashtable errData = new Hashtable();
        errData.put("code", errCode);
        errList.addElement(errData);
    }
    /**
     * Constructor for ValidationException
     */
    public ValidationException() {
        errList = new Vector();
        iPoint = 0;
    }
    public ValidationException(String errCode) {
        // The field initializer has already created the list by the time this runs.
        setErrorList(errCode);
        iPoint = 0;
    }
    /**
     * Constructor for ValidationException
     */
    public ValidationException(String errCode, Exception ex) {
        setErrorList(errCode, ex);
        iPoint = 0;
    }
    /**
     * Constructor for ValidationException
     */
    public ValidationException(Vector errList) {
        // The caller's Vector is stored as it is, so later changes made through the caller's
        // reference show up here.
        this.errList = errList;
        iPoint = 0;
    }

    public void setValidJSPKey(String jsp_key) {
        strJspKey = jsp_key;
    }

    public String getValidJSPKey() {
        // An unset key and a key set to an empty string both give the default.
        if (strJspKey.equals("")) {
            return JSP_KEY;
        }
        return strJspKey;
    }
}
