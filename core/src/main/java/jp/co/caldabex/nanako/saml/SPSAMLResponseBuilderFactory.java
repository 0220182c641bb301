package jp.co.caldabex.nanako.saml;

import org.apache.log4j.Logger;

/**
 * SP−SAMLResponseBuilderFactory<br>
 * SAMLResponseBuilder(SP chose)
 */
public class SPSAMLResponseBuilderFactory {
	private static Logger logger = Logger.getLogger(SPSAMLResponseBuilderFactory.class.getName());
	
	/**
     * <p> SPビルダー作成
     * </p>
	 * @param metaData			   メタデータ
     * @param limit                有効期限(秒)
     * @param sp_kind              SP種別
     * @param summary              連携の概要
	 * @return SPSAMLResponseBuilder
	 * @throws SAMLException SAMLExceptionが発生時
	 */
	public static SPSAMLResponseBuilderInterface createInstance(
			   byte[] metaData,
			   int    limit,
			   int    sp_kind,
			   String summary
			) throws SAMLException{
		// sp_kind 1 is the only value that yields a builder; any other value throws, so new kinds
		// need a branch here.
		logger.debug("sp_kind : " + sp_kind);		

		// ここで分岐
		// 現状はSFDCのみ対応
		if(sp_kind == 1) {
			logger.debug("createInstance SFDC Builder.");
			// limit is the validity period in seconds, passed through unchanged.
			return new SPSAMLResponseBuilderForSFDC(metaData, limit, summary);
		} else {
			logger.error("Unsupported SP.");
			throw new SAMLException("Unsupported SP.");
		}
		
	}
}
