/*
 * Holds a proposed new pair of parameter strings for one SSO record. It is built only through
 * newInstance, which returns null when both values already match the record, so callers can skip
 * the write. Debug logging shows the first parameter only as its length and prints the second one
 * as is.
 */
package jp.co.caldabex.securitybox.gsb.sso;

import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;

import org.apache.log4j.Logger;

/**
 * SSO認証情報DB登録クラス。<BR>
 *
 */
public final class RegistSSO {
	private static Logger logger = Logger.getLogger(RegistSSO.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	private ReferenceSSO sso;
	private String param;
	private String param2;

	private RegistSSO(ReferenceSSO sso, String param, String param2) {
		this.sso = sso;
		this.param = param;
		this.param2 = param2;
		logDebug();
	}

	private void logDebug() {
		if ( ! LOGGER_DEBUG ) return;

		logger.debug("==== RegistSSO Instance Information ====");
		logger.debug("No         : " + sso.getNo());
		logger.debug("Parameter  : " + hide(param));
		logger.debug("Parameter2 : " + param2);
	}

	/**
	 * RegistSSOインスタンスを生成する。<BR>
	 * 現在のSSOレコードと同一であれば、インスタンスを生成しない。
	 *
	 * @param sso SSO主要構成部品
	 * @param req_param パラメータ情報
	 * @param req_param2 パラメータ情報２
	 * @return インスタンス
	 */
	static RegistSSO newInstance(ReferenceSSO sso, String req_param, String req_param2) {
		String sso_param = sso.getParameter();
		String sso_param2 = sso.getParameter2();

		if ( LOGGER_DEBUG ) logger.debug("newInstance(): new=" + hide(req_param) + "," + req_param2 + ";old=" + hide(sso_param) + "," + sso_param2);

		// Both pairs are compared null-safely. For example, a request of ("a","x") against a
		// record of ("a","x") returns null, while ("a","y") returns an instance.
		if ( equalString(req_param, sso_param) && equalString(req_param2, sso_param2) ) return null;
		return new RegistSSO(sso, req_param, req_param2);
	}

	/**
	 * Two nulls count as equal, and a null against a non-null is unequal. The length test only
	 * short-circuits before equals and does not change the outcome.
	 */
	private static boolean equalString(String str1, String str2) {
		if ( str1 == null ) {
			if ( str2 != null ) return false;
		} else {
			if ( str2 == null ) return false;
			if ( str1.length() != str2.length() ) return false;
			if ( ! str1.equals(str2) ) return false;
		}

		return true;
	}

	/** ログ出力用に認証パラメータの内容を伏せ、長さのみを返す。 */
	private static String hide(String value) {
		if ( value == null ) return "null";
		return "(" + value.length() + " chars)";
	}

	/** @return インデックス */
	public int getNo() { return sso.getNo(); }

	/** @return パラメータ情報 */
	public String getParameter() { return param; }

	/** @return パラメータ情報２ */
	public String getParameter2() { return param2; }

	/** @return SSOレコードの更新の無し */
	public boolean isNoUpdate() {
		// Compares against the record's current getters, not the values seen in newInstance, so
		// the result follows any later change to the referenced record.
		return equalString(sso.getParameter(), param) && equalString(sso.getParameter2(), param2);
	}
}
