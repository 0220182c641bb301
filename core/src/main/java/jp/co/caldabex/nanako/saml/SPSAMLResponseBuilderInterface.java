package jp.co.caldabex.nanako.saml;

import java.util.Date;

import org.w3c.dom.Document;

/**
 *
 *  SP毎に従属する項目をそれぞれのSP Builderクラスが実装するインターフェースクラス.<br>
 *   <br>
 *
 */
public interface SPSAMLResponseBuilderInterface {

	/**
	 * SAML方式のレスポンス文字列を作成.<br>
	 * メタデータ内にあるSAMLバージョンに対応したフォーマットを生成します.<br>
	 * （SPIFで必要なフィールド変数はここでセットされます）
	 * @param metaData 経由するSPのメタデータ
	 * @throws SAMLException メタデータ解析時の例外
	 */
	public void makeSAMLResponseFormat(byte[] metaData) throws SAMLException;


	/**
	 * UTC変換.<br>
	 * JST日時をUTC変換する.<br>
	 * @param time JST日時
	 * @return UTC日時
	 */
	public String UTCFormat(long time);

	/**
	 * XML署名.<br>
	 * @param samlResponseStr 変換対象SAMLResponse文字列
	 * @param assertionID アサーションID
	 * @return 署名済みSAMLResonse文字列
	 * @throws SAMLException XML署名時の例外
	 */
	public String xmlSignature(String samlResponseStr, String assertionID) throws SAMLException;


	/**
	 * BASE64エンコード.<br>
	 * @param samlResponse SAMLResponse文字列
	 * @return BASE64エンコードされたSAMLResponse文字列
	 */
	public String base64Encode(String samlResponse);


	/**
	 * メタデータ解析.<br>
	 * @param metaData SPのメタデータ
	 * @return true: 正常処理 false: メタデータ異常
	 * @throws SAMLException メタデータ解析時の例外
	 */
	public boolean analyzeMetaData(byte[] metaData) throws SAMLException;

	/**
	 * SAMLResponse用Postアクション取得.<br>
	 * @return SAMLResponse用Actionパラメータ
	 */
	public String getPostAction();

	/**
	 * SAMLResponse用Post名取得.<br>
	 * @return SAMLResponse用Nameパラメータ
	 */
	public String getPostName();

	/**
	 * SAMLResponse可変要素に対して値をセット.<br>
	 * @param userName ユーザ名
	 * @param assertionID アサーションID
	 * @param startTime 開始時間
	 * @return 変換後のSAMLResponse文字列
	 * @throws SAMLException SAMLResponse生成時の例外
	 */
	public String makeSAMLResponse(
			String userName,
			String assertionID,
			java.util.Date startTime)  throws SAMLException;

	/**
	 * getter of signatureFlg.<br>
	 * @return SAMLの署名要否:true=要署名, false=署名不要.
	 */
	public boolean getSignatureFlg();


	/**
	 * getter of sendResponseFlg.<P>
     *
     * @return SAML方式で送信する場合: true, SAML方式で送信しない場合: false.
     */
	public boolean getSendResponseFlg();

	/**
	 * DOMオブジェクトを文字列に変換.<br>
	 * @param dom DOM
	 * @return String
	 */
	public String domToString(Document dom);

}
