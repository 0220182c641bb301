package jp.co.caldabex.nanako.saml;

import java.util.Date;
import java.util.UUID;

import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;

/**
 * SP−SAMLRespons<br>
 * SAML Response生成
 * 
 */
public class SPSAMLResponse {
	private static Logger logger = Logger.getLogger(SPSAMLResponse.class.getName());
	/**
	 * Evaluated once when the class loads, so a later change to the logger's level does not turn
	 * the XML dump below on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/* 内部変数 */
	private SPSAMLResponseBuilderInterface builder = null;

	/**
	 * <p>
	 * コンストラクタ
	 * </p>
	 * <p>
	 * @param timeLimit 有効期限(秒)
	 * @param metaData メタデータ
	 * @param sp_kind SP種別 
	 * @param summary 連携の概要
	 * @throws SAMLException SAMLExceptionが発生時
	 * </p>
	 */
	public SPSAMLResponse(int timeLimit, byte[] metaData, int sp_kind, String summary) throws SAMLException {
		logger.debug("SPSAMLResponse constractor ... do makeSAMLResponseFormat.");
		// The builder is chosen and built here, so an unsupported sp_kind or a builder failure
		// makes construction throw and no instance exists without a builder.
		this.makeSAMLResponseFormat(metaData, timeLimit, sp_kind, summary);
	}

	/**
	 * <p>
	 * SAML Response生成<br>
	 * SAML Responseを作成してBASE64エンコードした値を取得<br>
	 * </p>
	 * <p>
	 * 
	 * @param userName               ユーザ名
	 * @param startTime              認証日時
	 * @return String Base64エンコードされたSAMLResponse
	 * @throws SAMLException SAMLExceptionが発生時
	 */
	public String getSAMLResponseValue(String userName, Date startTime) throws SAMLException {

		logger.debug("----- getSAMLResponseValue -----");

		String samlResponseBase64;

		// 早い者勝ちでSAMLResponse生成
		synchronized (builder) {
			// Requests on the same instance take turns on the shared builder, so its flags and any
			// state it keeps between building, signing and encoding stay those of one request.
			String samlResponseStr = "";

			// ユーザ名チェック
			if (userName == null || userName.equals("")) {
				logger.error("userName not found.");
				throw new SAMLException("userName not found.");
			}

			// assertionID作成
			String assertionID = this.makeID();
			logger.debug("assertionID : " + assertionID);

			// The original exception is printed but not chained, so callers see only the generic
			// message.
			try {
				// SAMLResponse作成（SP種別毎）
				samlResponseStr = builder.makeSAMLResponse(userName, assertionID,startTime);

			} catch (SAMLException e) {
				e.printStackTrace();
				logger.error("Failed to SAMLResponse build.");
				throw new SAMLException("Failed to SAMLResponse build.");
			}

			// Checked after building because the builder sets this flag while making the response;
			// when it is false nothing is signed or returned.
			if (!builder.getSendResponseFlg()) {
				logger.error("do not send SAMLResponse.");
				throw new SAMLException("do not send SAMLResponse.");
			}

			// 電子署名を行う場合
			if (builder.getSignatureFlg()) {
				// Signs using the same assertionID the response was built with, so the two must
				// stay in step.
				samlResponseStr = builder.xmlSignature(samlResponseStr, assertionID);
			}

			// SAMLresponseをBASE64エンコード
			samlResponseBase64 = builder.base64Encode(samlResponseStr);

			// ログ出力
			if (DevelopmentDebugFlag.DEBUG && LOGGER_DEBUG) {
				logger.debug("--- SAMLResponse XML ---");
				logger.debug(samlResponseStr);
				logger.debug("--- BASE64 encoded SAMLResponse ---");
				logger.debug(samlResponseBase64);
			}
		}

		// samlresponseの返却
		return samlResponseBase64;

	}

	/**
	 * <p>
	 * メタデータのpostNameタグ内を取得 jsp component でのparameter name
	 * </p>
	 * <p>
	 * @return SFDCに送信するSAMLResponseのname属性
	 */
	public String getNameParameter() {
		return builder.getPostName();
	}

	/**
	 * <p>
	 * メタデータのpostActionパスを取得<br>
	 * </p>
	 * <p>
	 * @return SFDCに送信するSAMLResponseのacitionパス
	 */
	public String getActionParameter() {
		return builder.getPostAction();
	}

	/**
	 * <p>
	 * SAML Responseのフォーマット作成<br>
	 * </p>
	 * <p>
	 * @param metaData メタデータ
	 * @param limit 有効期限(秒)
	 * @param sp_kind SP種別 
	 * @param summary 連携の概要
	 * @throws SAMLException SAMLExceptionが発生時
	 */
	private void makeSAMLResponseFormat(byte[] metaData, int limit,  int sp_kind, String summary)
		    throws SAMLException {

		// フォーマット作成
		builder = SPSAMLResponseBuilderFactory.createInstance(metaData, limit, sp_kind, summary);
	}


	/**
	 * <p>
	 * ID生成 （assertionID作成)<br>
	 * 現在の時間（ナノ秒）とUUIDを付与して作成<br>
	 * </p>
	 * <p>
	 * @return ID
	 */
	private String makeID() {
		String id = null;

		// 現在の時間を取得（ナノ秒）
		long nanoSecond = System.nanoTime();
		String nanoSecondStr = String.valueOf(nanoSecond);

		// UUID作成
		id = UUID.randomUUID().toString();
		// A random UUID string followed by the nanoTime digits, e.g. "...-4f2a" + "123456789012";
		// nanoTime alone is not unique across hosts or restarts.
		id += nanoSecondStr;
		return id;
	}

}
