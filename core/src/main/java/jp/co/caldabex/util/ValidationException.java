/*
 * Collects validation errors as a list of entries and walks them with one cursor. Each entry is a
 * Hashtable keyed code, plus ex for a cause or param for message arguments. Callers position the
 * cursor with first, last, next, previous, beforeFirst and afterLast, then read the current entry
 * through getErrorCode, getErrorParam, getOriginalException or getErrorMessage, each of which
 * indexes the list at the cursor. getErrorMessage resolves the code through Utilities.getMsg and
 * fills in parameters with MessageFormat.
 */
package jp.co.caldabex.util;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * フィールドバリデーション用exception
 * </p>
 */
public class ValidationException extends java.lang.Exception {

    // エラーのポインタ
    private int iPoint;

    // エラーのベクター
    private Vector errList = new Vector();

    /**
     * Returned by getErrorMessage when the message lookup throws CommonException.
     */
    private static final String COMMON_ERROR = "メッセージが取得できませんでした。";

    /**
     * ポインタを最後の要素の後に移動
     * @return なし
     */
    public void afterLast() {
        iPoint = errList.size();
    }

    /**
     * ポインタを最初の要素の前に移動
     * @return なし
     */
    public void beforeFirst() {
        // -1 lets a while (next()) loop visit element 0 first; on an empty list next then returns
        // false.
        iPoint = -1;
    }

    /**
     * ポインタを1番目に移動
     * @return 要素があれば、trueを戻す
     */
    public boolean first() {
        // The cursor is set to 0 even on an empty list, where false is returned and reading would
        // fail.
        iPoint = 0;
        if (errList.size() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * エラーコードを取得する。
     * @return エラーコード
     */
    public String getErrorCode() {
        Hashtable errData = getErrorData();

        String errCode = (String) errData.get("code");

        return errCode;
    }

    /**
     * エラーパラメータを取得する。
     * @return エラーパラメータの列を戻します。
     */
    public String[] getErrorParam() {
        Hashtable errData = getErrorData();

        String[] strParam = (String[]) errData.get("param");

        return strParam;
    }

    /**
     * エラーテーブルを取得する。
     * @return エラーテーブル
     */
    public Hashtable getErrorData() {
        // The cursor must be on an existing element; after beforeFirst, afterLast or on an empty
        // list the index is out of range and get throws.
        Hashtable errData = (Hashtable) errList.get(iPoint);
        return errData;
    }

    /**
     * コード値に応じるエラーメッセージを取得する。
     * @return エラーメッセージ
     */
    public String getErrorMessage() {
        try {

            String message = Utilities.getMsg(getErrorCode());
            String[] strParams = getErrorParam();

            if (strParams != null) {
                // Parameters fill {0}, {1}, ... in the message, e.g. "{0} is required" with
                // {"Name"} gives "Name is required"; without parameters the message is returned
                // unformatted.
                MessageFormat mf = new MessageFormat(message);
                message = mf.format(strParams);
            }

            return message;

        } catch (CommonException ex) {
            // common error
            return COMMON_ERROR;
        }

    }

    /**
     * エラーベクターの要素数を取得する。
     * @return ベクターの要素数
     */
    public int getErrorSize() {
        return errList.size();
    }

    /**
     * オリジナルエラー内容を取得する。
     * @return 例外
     */
    public Exception getOriginalException() {
        Hashtable errData = getErrorData();
        Exception originalException = (Exception) errData.get("ex");
        return originalException;
    }

    /**
     * 最後のエラーデータに移動する。
     * @return 最後エラーデータが移動後にある場合、trueを戻す。
     */
    public boolean last() {

        // On an empty list this leaves the cursor at -1 and returns false.
        iPoint = errList.size() - 1;

        if (errList.size() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 次のエラーデータに移動する。
     * @return 次のエラーデータがある場合、trueを戻す。
     */
    public boolean next() {

        iPoint++;

        // Stepping past the end is undone, so after a false result the cursor stays on the last
        // element.
        if (errList.size() == iPoint) {
            iPoint--;
            return false;
        } else {
            return true;
        }
    }

    /**
     * 前のエラーデータに移動する。
     * @return 前のエラーデータがある場合、trueを戻す。
     */
    public boolean previous() {
        iPoint--;
        // Likewise the cursor is not left below 0; at the first element previous returns false and
        // stays put.
        if (iPoint == -1) {
            iPoint++;
            return false;
        } else {
            return true;
        }
    }

    /**
     * 例外情報をストアする。
     * @param　エラーコード
     * @param　例外
     * @return なし
     */
    public void setErrorList(String errCode, Exception ex) {
        Hashtable errData = new Hashtable();

        errData.put("code", errCode);
        errData.put("ex", ex);

        // Entries are appended, so the cursor still points at the same element it did before.
        errList.addElement(errData);
    }

    /**
     * エラー情報をストアする。
     * @param errCode
     * @return なし
     */
    public void setErrorList(String errCode) {
        Hashtable errData = new Hashtable();

        errData.put("code", errCode);

        errList.addElement(errData);
    }

    /**
     * エラー情報をストアする。
     * @param errCode
     * @param strParam
     * @return なし
     */
    public void setErrorList(String errCode, String[] strParam) {
        Hashtable errData = new Hashtable();

        errData.put("code", errCode);
        errData.put("param", strParam);

        errList.addElement(errData);
    }

    /**
     * エラーリストを空にする
     */
    public void clearErrorList() {
        errList.clear();
        // Resetting to 0 puts the cursor where the first new entry will land.
        iPoint = 0;
    }

    /**
     * ValidationExceptionクラスのコンストラクタ。<br>
     * 初期化を行う
     * @param なし
     * @return なし
     */
    public ValidationException() {
        // Replaces the vector made by the field initializer with a fresh empty one.
        errList = new Vector();
        iPoint = 0;
    }

    /**
     * ValidationExceptionクラスのコンストラクタ。<br>
     * @param　エラーコード
     * @return なし
     */
    public ValidationException(String errCode) {
        // The field initializer has already created the vector, so setErrorList can append to it
        // here.
        setErrorList(errCode);
        iPoint = 0;
    }

    /**
     * ValidationExceptionクラスのコンストラクタ。<br>
     * @param　エラーコード
     * @param　例外
     * @return なし
     */
    public ValidationException(String errCode, Exception ex) {
        setErrorList(errCode, ex);
        iPoint = 0;
    }

    /**
     * ValidationExceptionクラスのコンストラクタ。<br>
     * @param　エラーベクター
     * @return なし
     */
    public ValidationException(Vector errList) {
        // The caller's vector is used directly, not copied, so entries it adds later are visible
        // here.
        this.errList = errList;
        iPoint = 0;
    }
}
