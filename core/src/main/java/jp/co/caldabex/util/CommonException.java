package jp.co.caldabex.util;

/**
 * Custom general exception
 */
public class CommonException extends Exception {

	/** error code */
	private String errorCode;
	
	/** original exceptions */
	private Exception originalException;

	/** default message if the message can't be retrieved */
	private static final String COMMON_ERROR = "メッセージが取得できませんでした。";
	
	/**
	 * Constructor
	 */
	public CommonException() {
		// An empty code rather than null, so getErrorMessage looks up an empty key instead of
		// passing null.
		this.errorCode = new String();
	}

	/** 
	 * Constructor
	 * @param eCode - error code to set
	 */
	public CommonException(String eCode) {
		this.errorCode = eCode;
	}
	
	/** 
	 * Constructor
	 * @param eCode - error code to set
	 * @param ex - exceptions to set
	 */
	public CommonException(String eCode, Exception ex) {
		this.errorCode = eCode;
		this.originalException = ex;
	}

	/**
	 * return error code
	 * @return error code
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/** 
	 * return error message for the error code
	 * @return error message
	 */
	public String getErrorMessage() {
		try {
			// Any CommonException from the lookup is swallowed, so callers always get a string
			// back.
			String message = Utilities.getMsg(errorCode);
			return message;
		} catch (CommonException ex) {
			// Fixed Japanese fallback text, returned whenever the message for the code cannot be
			// fetched.
			return COMMON_ERROR;
		}
	}

	/**
	 * return original exception
	 * @return original exception
	 */
	public Exception getOriginalException() {
		return originalException;
	}

	/** 
	 * set error code
	 * @param code - error code
	 */
	public void setErrorCode(String code) {
		this.errorCode = code;
	}

	/** 
	 * set original exception
	 * @param ex - original exception
	 */
	public void setOriginalException(Exception ex) {
		this.originalException = ex;
	}
}
