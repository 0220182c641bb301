package jp.co.caldabex.nanako.saml;

/**
 *
 *  SAML例外クラス.<br>
 *  <br>
 */
public class SAMLException extends Exception {

	
	/** エラーメッセージ. */
	private String errorMessage = null;

	/**
	 * Constractor.<br>
	 */
	public SAMLException() {
		// The message is not passed to super(), so getMessage() returns null and the text is only
		// available through getErrorMsg().
		super();
		// エラーメッセージを初期化.
		this.errorMessage = "";
	}

	/**
	 * Constractor.<br>
	 * @param errMsg エラーメッセージ
	 */
	public SAMLException(String errMsg) {
		// super() gets no message here either, so callers read the text with getErrorMsg(), not
		// getMessage().
		super();
		// エラーメッセージを設定.
		this.errorMessage = errMsg;
	}
	
	/**
	 * getter of errorMessage.
	 * @return errorMessage
	 */
	public String getErrorMsg() {
		return errorMessage;
	}
	
	/**
	 * setter of errorMessage.
	 * @param errMsg SAML例外メッセージ
	 */
	public void setErrorMsg(String errMsg) {
		this.errorMessage = errMsg;
	}
}
