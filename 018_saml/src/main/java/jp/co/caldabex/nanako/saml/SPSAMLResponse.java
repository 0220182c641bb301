/*
 * Produces a Base64-encoded SAML response for one user by driving an SP-specific builder. The
 * constructor asks SPSAMLResponseBuilderFactory for a builder built from the metadata, lifetime
 * and SP kind. Each call to getSAMLResponseValue then creates a fresh ID, has the builder fill its
 * template, checks the send flag, signs when the builder asks for it and encodes the result. The
 * POST name and action for the form come straight from the builder.
 */
package jp.co.caldabex.nanako.saml;

import java.util.Date;
import java.util.UUID;

import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;

/**
 *
 *  SAMLResponse終端フォーマット・値生成クラス.<br>
 *  <br>
 *  SAMLResponseのバージョンに対応したクラス・SP毎に依存したクラスを呼び出すトリガークラス.<br>
 *
 */
public class SPSAMLResponse {

	/** ログオブジェクト. */
	private static Logger logger = Logger.getLogger(SPSAMLResponse.class.getName());
	/** デバッグログフラグ. */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();


	/** SP毎に依存するSAMLResponseを作成するためのクラスオブジェクト. */
	private SPSAMLResponseBuilderInterface builder = null;

	/**
	 * Constractor.<br>
	 * @param timeLimit SAMLResponseに設定する有効期限
	 * @param metaData メタデータ用バイト列
	 * @param sp_kind SP種別
	 * @throws SAMLException SAML可変部生成時の例外
	 */
	public SPSAMLResponse(int timeLimit, byte[] metaData, int sp_kind) throws SAMLException {

		logger.debug("SPSAMLResponse constractor ... do makeSAMLResponseFormat.");
		// SAML可変部フォーマットを生成.
		makeSAMLResponseFormat(metaData, timeLimit, sp_kind);
	}


	/**
	 * SAML可変部終端値生成.<br>
	 * @param userName ユーザ名
	 * @param startTime 期限開始日時
	 * @throws SAMLException SAML生成時の例外
	 * @return BASE64された終端値
	 */
	public String getSAMLResponseValue(String userName, Date startTime) throws SAMLException {

		logger.debug("----- getSAMLResponseValue -----");

		String samlResponseBase64;

		// The lock covers the whole fill, sign and encode sequence because the SFDC builder
		// rewrites one shared template Document and one flag on every call.
		synchronized (builder) {

			if (userName == null || userName.equals("")) {
				logger.error("userName not found.");
				throw new SAMLException("userName not found.");
			}

			// AssertionIDを生成.
			String assertionID = makeID();
			logger.debug("assertionID : " + assertionID);

			String samlResponseStr = "";
			try {
				// SAMLResponseを生成.
				samlResponseStr = builder.makeSAMLResponse(userName, assertionID, startTime);
			} catch (SAMLException e) {
				e.printStackTrace();
				logger.error("Failed to SAMLResponse build.");
				// Only the message is rethrown; the original exception's detail goes to stderr and
				// does not reach the caller.
				throw new SAMLException("Failed to SAMLResponse build.");
			}

			// SAMLResponse送信可否チェック.
			if (builder.getSendResponseFlg() == false) {
				logger.error("do not send SAMLResponse.");
				throw new SAMLException("do not send SAMLResponse.");
			}

			// Signing works on the XML string before encoding, using the same ID that the
			// assertion now carries.
			if (builder.getSignatureFlg()) {
				// 要署名の場合.
				// XML署名.
				samlResponseStr = builder.xmlSignature(samlResponseStr, assertionID);
			}

			// BASE64エンコード
			samlResponseBase64 = builder.base64Encode(samlResponseStr);

			// デバッグログ出力.
			if (DevelopmentDebugFlag.DEBUG && LOGGER_DEBUG) {
				logger.debug("--- SAMLResponse XML ---");
				logger.debug(samlResponseStr);
				logger.debug("--- BASE64 encoded SAMLResponse ---");
				logger.debug(samlResponseBase64);
			}
		}
		return samlResponseBase64;
	}

	/**
	 * SAMLResponse用Post名取得.<br>
	 * @return SAMLResponse用Post名文字列
	 */
	public String getNameParameter() {
		return builder.getPostName();
	}

	/**
	 * SAMLResponse用Action取得.<br>
	 * @return SAMLResponse用Action文字列
	 */
	public String getActionParameter() {
		return builder.getPostAction();
	}

	/**
	 * SP毎に依存するSAMLResponseを作成するためのクラスオブジェクトを生成.<br>
	 * @param metaData SPメタデータ
	 * @param timeLimit 有効期限時間[min]
	 * @param sp_kind SP種別
	 * @throws SAMLException メタデータ解析時の例外
	 */
	private void makeSAMLResponseFormat(byte[] metaData, int timeLimit, int sp_kind) throws SAMLException {


		// Only sp_kind 1 yields a builder and any other value throws, so a constructed instance
		// always holds a non-null builder.
		builder = SPSAMLResponseBuilderFactory.createInstance(metaData, timeLimit, sp_kind);

		return;
	}

	/**
	 * 一意なIDを生成.<br>
	 * @return SAML可変部のID名
	 */
	private String makeID() {
		// システム時間(ナノ秒)
		long nanoSecond = System.nanoTime();
		String nanoSecondStr = String.valueOf(nanoSecond);
		// UUID
		String id = UUID.randomUUID().toString();
		// The result is the 36-character UUID text followed directly by the nanoTime digits, with
		// no separator; nanoTime can be negative, which puts a minus sign in the middle.
		return id + nanoSecondStr;
	}
}
