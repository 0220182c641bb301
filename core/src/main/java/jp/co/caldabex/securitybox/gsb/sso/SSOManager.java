/*
 * Decides, for one request and its list of ReferenceSSO settings, whether a single sign-on step
 * applies. The step is one of four: starting an automatic login from a login page, continuing that
 * login on a follow-up request, registering credentials from an action page, or building or
 * registering basic authentication. Form-based types are looked up in a static map of
 * FilterStrategy instances keyed by AuthType, while the basic type always goes through the one
 * shared BasicAuth strategy. The login-page method stores its ResultSSO through the status object
 * SSOControl returns, and the keep method later takes it out, so they must run in that order for a
 * continuation to be found.
 */
package jp.co.caldabex.securitybox.gsb.sso;

import java.util.HashMap;

import jp.co.caldabex.securitybox.gsb.acl.ReferenceSSO;
import jp.co.caldabex.securitybox.gsb.request.NanakoRequest;

import org.apache.log4j.Logger;

/**
 * SSO管理
 * <p>
 * SSO設定により、継続・入替の判定及び、実施・登録の判定を行う。
 * 
 */
final class SSOManager {
	// logger ----------
	private static Logger logger = Logger.getLogger(SSOManager.class.getName());
	/**
	 * Read once at class load, so changing the log level afterwards does not switch these debug
	 * messages on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	// singleton instance ----------
	private static final SSOManager ssoManager = new SSOManager();

	// 基本認証の解析処理 ----------
	private static AnalyzeStrategy analyze = new BasicAuth();

	// SSO種別ごとのフィルター ----------
	private static HashMap sso_map;
	static {
		// Only FORM_GET and FORM_POST get a filter; settings of any other AuthType, including
		// BASIC, are skipped by the form-based methods because the lookup returns null.
		sso_map = new HashMap();
		sso_map.put(AuthType.FORM_GET, (Object) new FormGet());
		sso_map.put(AuthType.FORM_POST, (Object) new FormPost());
	}

	// constructor ----------
	private SSOManager() {

		// The constructor is private, so the static ssoManager is the only instance.
		return;
	}

	// singleton instance ----------

	/**
	 * SSO制御のインスタンス
	 * <p>
	 * 単一のインスタンスを返す
	 * 
	 * @return SSOManagerのインスタンス
	 */
	static SSOManager getInstance() {
		return ssoManager;
	}

	// parameter SSOkeep ----------

	/**
	 * トランザクション継続のSSO情報の取得 (SSO自動ログイン)
	 * <p>
	 * 自動ログイン後の画面遷移についてSSO情報を設定する
	 * 
	 * @param req
	 *            HTTPリクエスト
	 * @return SSO継続情報 (null:SSO継続しない)
	 */
	ResultSSO getResultSSOOfSSOkeep(NanakoRequest req) {
		if (LOGGER_DEBUG) {
			logger.debug("???? SSOkeep");
		}
		// SSOパラメータ無しの場合 ----------
		if (!SSOControl.isSSOParamKey(req)) {
			// A request without the SSO parameter key is not a continuation, so nothing is taken
			// from the stored keep value.
			return null;
		}

		// SSO継続情報を取得 ----------
		ResultSSO sso = SSOControl.getNanakoStatus(req).removeSSOKeep();
		// The value comes from removeSSOKeep, the counterpart of the setSSOKeep call made on the
		// login page; null means no automatic login was started.
		if (sso == null) {
			// SSO自動ログイン無しの場合 ----------
			return null;
		}

		// フェーズ処理 ----------
		sso.setPhaseSign();

		return sso;
	}

	// parameter LoginPage ----------

	/**
	 * ログイン画面のSSO情報の取得 (SSO自動ログイン)
	 * <p>
	 * 実行条件を満たした場合、SSO再実行対象とし自動ログイン遷移先を設定する
	 * 
	 * @param req
	 *            HTTPリクエスト
	 * @param sso
	 *            SSO設定
	 * @return ResultSSOSSO情報(null : SSO再実行しない)
	 */
	ResultSSO getResultSSOOfLoginPage(NanakoRequest req, ReferenceSSO[] sso) {
		if (LOGGER_DEBUG) {
			logger.debug("???? LoginPage");
		}

		// SSOパラメータあり ----------
		if (SSOControl.isSSOParamKey(req)) {
			// Requests that already carry the SSO parameter belong to getResultSSOOfSSOkeep, so no
			// new automatic login starts here.
			return null;
		}

		// 自動ログイン対象の判定処理 ----------
		for (int i = 0; i < sso.length; i++) {
			// SSO_TYPE ----------
			AuthType type = sso[i].getAuthType();
			if (LOGGER_DEBUG) {
				logger.debug("getResultSSOOfLoginPage() AuthType ---: " + type);
			}

			// Strategy取得 ----------
			FilterStrategy filter = (FilterStrategy) sso_map.get(type);
			if (filter == null) {
				continue;
			}

			// 自動ログイン対象以外 ----------
			if (!filter.isAutoLogin(req, sso[i])) {
				// The entry must qualify for automatic login and also have its credential
				// parameter keys configured; otherwise the next setting is tried.
				continue;
			}

			// 認証情報のパラメータキーがない場合 ----------
			if (!filter.isPerformParameterExist(sso[i])) {
				continue;
			}

			// 自動ログイン ----------
			ResultSSO result = new ResultSSO(filter, sso[i]);
			// SSO継続情報に設定 ----------
			SSOControl.getNanakoStatus(req).setSSOKeep(result);

			// The first qualifying setting wins: its result is stored as the keep value for the
			// follow-up request, and later settings are not examined.
			return result;
		}

		// Reached for an empty array or when no setting qualifies.
		return null;
	}

	// parameter ActionPage ----------

	/**
	 * アクション画面のSSO情報の取得 (SSO登録)
	 * <p>
	 * 実行条件を満たした場合、SSO登録対象として登録U/L/PとSSO要求を設定する
	 * 
	 * @param req
	 *            HTTPリクエスト
	 * @param sso
	 *            SSO設定
	 * @return RegistSSO登録SSO
	 */
	RegistSSO getRegistSSOOfActionPage(NanakoRequest req, ReferenceSSO[] sso) {
		if (LOGGER_DEBUG) {
			logger.debug("???? ActionPage");
		}

		// SSOパラメータあり ----------
		if (SSOControl.isSSOParamKey(req)) {
			return null;
		}

		// 登録処理の判定処理 ----------
		for (int i = 0; i < sso.length; i++) {
			// SSO_TYPE ----------
			AuthType type = sso[i].getAuthType();
			if (LOGGER_DEBUG) {
				logger.debug("getRegistSSOOfActionPage() AuthType ---: "
						+ type);
			}

			// Strategy取得 ----------
			FilterStrategy filter = (FilterStrategy) sso_map.get(type);
			if (filter == null) {
				continue;
			}

			// 登録U/L/P取得 ----------
			String parameter = filter.getRegistParameter(req, sso[i]);
			// Both the parameter and the header value are read from the request before
			// isRegistParameterSet decides whether enough was supplied.
			String header = filter.getRegistHeader(req, sso[i]);

			// 登録U/L/P判定 ----------
			if (!filter.isRegistParameterSet(parameter, header)) {
				continue;
			}

			// SSO登録対象 ----------
			RegistSSO result = RegistSSO.newInstance(sso[i], parameter, header);
			// A null from RegistSSO.newInstance does not end the search; the loop moves on to the
			// next setting, unlike the two basic-auth methods.
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	// Authorization: ----------

	/**
	 * Authorization取得
	 * <p>
	 * SSO基本認証のAuthorizationを取得する
	 * 
	 * @param sso
	 *            SSO設定
	 * @return Authorization
	 */
	String getAuthorizationOfBasicAuth(ReferenceSSO[] sso) {
		if (LOGGER_DEBUG) {
			logger.debug("???? Parameter BasicAuth");
		}

		// 全SSO設定を検索処理 ----------
		for (int i = 0; i < sso.length; i++) {
			// SSO_TYPE ----------
			AuthType type = sso[i].getAuthType();
			if (LOGGER_DEBUG) {
				logger.debug("getAuthorizationOfBasicAuth() AuthType ---: "
						+ type);
			}

			// SSO種別が基本認証以外 ----------
			if (type != AuthType.BASIC) {
				continue;
			}

			// Authorizationがない場合 ----------
			if (!analyze.isPerformParameterExist(sso[i])) {
				// Only the first BASIC setting is considered: if it lacks the authorization
				// parameter, null is returned at once and later BASIC settings are not checked.
				return null;
			}

			// Authorizationの取得 ----------
			return analyze.getPerformHeader(sso[i]);
		}

		// No BASIC setting exists in the array.
		return null;
	}

	// Authorization: ----------

	/**
	 * 基本認証SSO登録情報取得
	 * <p>
	 * 基本認証SSOの登録U/L/Pから登録SSOを取得する
	 * 
	 * @param req
	 *            HTTPリクエスト
	 * @param sso
	 *            SSO設定
	 * @return RegistSSO登録SSO
	 */
	RegistSSO getRegistSSOOfBasicAuth(NanakoRequest req, ReferenceSSO[] sso) {
		if (LOGGER_DEBUG) {
			logger.debug("???? Regist BasicAuth");
		}

		// 全SSO設定を検索処理 ----------
		for (int i = 0; i < sso.length; i++) {
			// SSO_TYPE ----------
			AuthType type = sso[i].getAuthType();
			if (LOGGER_DEBUG) {
				logger.debug("getRegistSSOOfBasicAuth() AuthType ---: " + type);
			}

			// SSO種別が基本認証以外 ----------
			if (type != AuthType.BASIC) {
				continue;
			}

			// 登録U/L/P取得 ----------
			String parameter = analyze.getRegistParameter(req, sso[i]);
			String header = analyze.getRegistHeader(req, sso[i]);

			// 登録U/L/P判定 ----------
			if (!analyze.isRegistParameterSet(parameter, header)) {
				// As with the authorization lookup, the first BASIC setting decides the result,
				// and a later BASIC setting is never tried.
				return null;
			}

			// newInstance may itself return null, which goes straight back to the caller.
			return RegistSSO.newInstance(sso[i], parameter, header);
		}

		return null;
	}
}
