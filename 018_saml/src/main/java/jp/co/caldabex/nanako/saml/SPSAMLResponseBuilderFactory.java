package jp.co.caldabex.nanako.saml;

import org.apache.log4j.Logger;

/**
 *
 *  SP毎のSAMLResponse作成クラスを生成するファクトリークラス.<br>
 *
 */
public class SPSAMLResponseBuilderFactory {

	/** ログオブジェクト. */
	private static Logger logger = Logger.getLogger(SPSAMLResponseBuilderFactory.class.getName());

	/**
	 * ビルダーオブジェクトを生成.<br>
	 * SP種別に対応したクラスを生成<br>
	 * @param metaData SPのメタデータ文字列
	 * @param limit 有効期限
	 * @param sp_kind SP種別
	 * @throws SAMLException メタデータ解析時の例外
	 * @return SAMLResponse作成クラス ... オペレーション対象SPに対応したクラスを生成
	 */
	public static SPSAMLResponseBuilderInterface createInstance(byte[] metaData, int limit, int sp_kind) throws SAMLException {

		logger.debug("sp_kind : " + sp_kind);

		// クラス判定・生成
		if (sp_kind == 1) {
			// SFDCBuilder
			logger.debug("createInstance SFDC Builder.");
			// 1 is the only supported SP kind.
			return new SPSAMLResponseBuilderForSFDC(metaData, limit);
		} else {
			// 想定外のSP種別は常にエラー
			logger.error("Unsupported SP.");
			throw new SAMLException("Unsupported SP.");
		}

	}
}
