package jp.co.caldabex.securitybox.gsb.sp;

/**
 * SPの例外クラス
 *
 */
@SuppressWarnings("serial")
public class SPException extends Exception {
    /** エラーコード **/
    private String errorCode;
    /** エラーのメッセージコード **/
    private String errorMsgCode;
    /** 呼び出し元で発生した例外クラス **/
    private Exception originalException;

    /**
     * Empty strings rather than null keep getErrorCode and getErrorMsgCode safe to compare.
     */
    public SPException() {
        this.errorCode = "";
        this.errorMsgCode = "";
        this.originalException = null;
    }

    /**
     * 例外クラス
     * @param code エラーコード
     */
    public SPException(String code) {
        this.errorCode = code;
        this.errorMsgCode = "";
        this.originalException = null;
    }

    /**
     * 例外クラス
     * @param code エラーコード
     * @param codeMsg エラーメッセージ
     */
    public SPException(String code, String codeMsg) {
        // In ResultSP the second argument carries the backend's lock message, not a code.
        this.errorCode = code;
        this.errorMsgCode = codeMsg;
        this.originalException = null;
    }

    /**
     * 例外クラス
     * @param code エラーコード
     * @param e エラーで発生した例外
     */
    public SPException(String code, Exception e) {
        // The cause is kept only in originalException; it is not passed to Exception, so getCause
        // returns null.
        this.errorCode = code;
        this.errorMsgCode = "";
        this.originalException = e;
    }

	/**
	 * エラーコードを返します。
	 * @return エラーコード。
	 */
    public String getErrorCode() {
        return errorCode;
    }

	/**
	 * エラーコードを設定します。
	 * @param errorCode  エラーコード
	 */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

	/**
	 * エラーメッセージコードを返します。
	 * @return エラーメッセージコード。
	 */
    public String getErrorMsgCode() {
        return errorMsgCode;
    }
    
	/**
	 * エラーメッセージコードを設定します。
	 * @param errorMsgCode  エラーメッセージコード
	 */
    public void setErrorMsgCode(String errorMsgCode) {
        this.errorMsgCode = errorMsgCode;
    }

	/**
	 * 例外クラスを返します。<br>
	 * 呼び出し元で発生した例外がある場合には、その例外がリターンされます。null の場合には、呼び出し元で例外は発生しなかったという事を意味します。
	 * @return 例外クラス。
	 */
    public Exception getOriginalException() {
        // Null means the failure was detected here, not raised by a called library.
        return originalException;
    }

	/**
	 * 例外クラスをセットします。
	 * @param originalException 呼び出し元で発生した例外
	 */
    public void setOriginalException(Exception originalException) {
        this.originalException = originalException;
    }

}
