/*
 * Turns Salesforce service-provider metadata into a reusable SAML 2.0 Response template, then
 * fills that template for each login. The constructor converts the lifetime to milliseconds and
 * calls makeSAMLResponseFormat. That method first runs analyzeMetaData, which fills the entityID,
 * location, version, signing and attribute fields, and only then builds the DOM template from
 * those fields, so the order matters. makeSAMLResponse writes the ID, times and user name into
 * that one shared Document, serialises it with domToString and sets sendResponseFlg; callers then
 * sign and Base64-encode the string. Because every call rewrites the same Document, SPSAMLResponse
 * locks on the builder around the whole sequence.
 */
package jp.co.caldabex.nanako.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.caldabex.nanako.util.Conversion;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 *  Salesforce用SAMLResponse終端フォーマット・値生成クラス.<br>
 *  <br>
 *
 */
public class SPSAMLResponseBuilderForSFDC implements SPSAMLResponseBuilderInterface {

	/** ログオブジェクト. */
	private static Logger logger = Logger.getLogger(SPSAMLResponseBuilderForSFDC.class.getName());
	/** デバッグログフラグ. */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/** SAML終端フォーマットXMLオブジェクト. */
	private Document samlResponseFormatXMLDoc = null;
	/** SAMLメッセージに対する署名要否フラグ. */
	private boolean signatureFlg = false;
	/** SAMLメッセージ送信フラグ. */
	private boolean sendResponseFlg = false;

	/** SAMLの有効期限時間[ms]. */
	private int timeLimit = 0;

	/** SAMLバージョン. */
	private String samlVersion = "";
	/** エンティティID. */
	private String entityID = "";
	/** Location. */
	private String location = "";
	/** POSTパラメータ名. */
	private String postParamName = "";
	/** AttributeName. */
	private String attributeName = "";
	/** AttributeNameFormat. */
	private String attributeNameFormat = "";

	/**
	 * Constructor.<br>
	 * @param metaData SPメタデータ
	 * @param limit 有効期限[分]
	 * @throws SAMLException メタデータ解析時の例外
	 */
	public SPSAMLResponseBuilderForSFDC(byte[] metaData, int limit) throws SAMLException {

		// The minute limit becomes milliseconds before parsing, e.g. 5 gives 5 * 60 * 1000 =
		// 300000; the product uses int arithmetic, so limits above 35791 minutes overflow. Any
		// metadata or template failure surfaces as a SAMLException from this constructor, so no
		// partly built builder is returned.
		logger.debug("constractor SFDCBuilder.");

		// 有効期限を[ms]に換算・フィールド変数にセット.
		this.timeLimit = limit * 60 * 1000;
		// SAMLフォーマットXML生成.
		makeSAMLResponseFormat(metaData);
	}

	/**
	 * SAMLResponse用Action文字列取得.<br>
	 * @return SAMLResponse用action文字列
	 */
	public String getPostAction() {
		// Holds the first AssertionConsumerService Location from the metadata; the template writes
		// the same value as Destination and Recipient.
		return this.location;
	}

	/**
	 * POSTパラメータ名取得.<br>
	 * @return SAMLResponse用POSTパラメータ名
	 */
	public String getPostName() {
		// Empty until analyzeMetaData accepts SAML 2.0 metadata, then the fixed name SAMLResponse.
		return this.postParamName;
	}

	/**
	 * Response送信フラグ取得.<br>
	 * @return Responseの送信要否
	 */
	public boolean getSendResponseFlg() {
		// False until the first makeSAMLResponse call sets it; nothing in this class sets it back
		// to false, so later reads stay true.
		return sendResponseFlg;
	}

	/**
	 * SAMLの署名フラグ取得.<br>
	 * @return SAMLの署名要否
	 */
	public boolean getSignatureFlg() {
		// Set to true only when the SPSSODescriptor has WantAssertionsSigned="true"; any other
		// value makes analyzeMetaData fail and the constructor throw, so every constructed
		// instance reports true.
		return signatureFlg;
	}

	/**
	 * SAML終端フォーマット生成.<br>
	 * @param metaData メタデータ文字列
	 * @throws SAMLException メタデータ解析・フォーマット生成時の例外
	 */
	public void makeSAMLResponseFormat(byte[] metaData) throws SAMLException {

		// メタデータ解析.
		if (analyzeMetaData(metaData) == false) {
			// A false result covers an expired or missing validUntil, a non-POST binding, unsigned
			// assertions and non-2.0 versions; the specific reason is not carried in this
			// exception.
			throw new SAMLException("Illegal metadata.");
		}

		// SAMLフォーマットを生成.
		if (samlVersion.equals("2.0")) {
			// SAML2.0
			buildSAML20ResponseFormat();
		} else {
			// 対応しないSAMLバージョン.
			logger.error("Failed to create SAML assertion format. Unsupported SAML version.");
			throw new SAMLException("Unsupported SAML version.");
		}
	}

	/**
	 * メタデータ解析.<br>
	 * メタデータから取得した値をフィールド変数にセットします.<br>
	 * @param metaData SPのメタデータ
	 * @return true: 正常処理 false: 異常処理
	 * @throws SAMLException メタデータ解析時の例外
	 */
	public boolean analyzeMetaData(byte[] metaData) throws SAMLException {
		// 設定値を取得.
		String validUntil						= "";	// 有効期限.
		String bindingType						= "";	// SAMLバインディングタイプ
		String metaSAMLVer						= "";	// 使用可能SAMLバージョン
		String wantAssertionsSigned				= "";	// 署名要否
		NodeList nodeList						= null;
		Element element							= null;
		// The factory is not namespace-aware (the JAXP default), so the getElementsByTagName
		// lookups below match literal prefixed names such as md:AssertionConsumerService; metadata
		// that uses another prefix or a default namespace finds no element.
		DocumentBuilderFactory dbf			= DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Document metaDataDOM = null;

		try {
			// 外部エンティティ・外部DTDを読み込まない.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// 入力metadataをXML解析.
			db = dbf.newDocumentBuilder();
			// オブジェクト生成（XML読み込み）.
			InputStream targetXMLstr = new ByteArrayInputStream(metaData);
			metaDataDOM = db.parse(targetXMLstr);

		} catch (Exception e) {
			e.printStackTrace();
			// Every failure in the try block becomes this same SAMLException, including a
			// NullPointerException from a null metaData array; the original cause is printed but
			// not chained.
			throw new SAMLException("Input metadata is illegal.");
		}

		// ルート要素を起点とする.
		Element root = metaDataDOM.getDocumentElement();

		// [validUntil]をチェック.
		validUntil = root.getAttribute("validUntil");
		// entityID later becomes both the Audience and the NameID SPNameQualifier in the template.
		entityID = root.getAttribute("entityID");
		logger.debug("MetaData entityID      : " + entityID);
		logger.debug("MetaData ValidUntil    : " + validUntil);

		// 有効期限チェック.
		String now = UTCFormat(new Date().getTime());

		// mdのvalidUntilはZを使用しているが、SimpleDateFormatが認識できないため変換.
		String validTime = validUntil.replaceAll("Z", "+0000");
		logger.debug("     now        : " + now);
		logger.debug("     validTime  : " + validTime);

		// The two strings are compared as text, which orders by time because the year-first,
		// zero-padded layout has a fixed width. A missing validUntil gives an empty validTime,
		// which any non-empty now exceeds, so metadata without validUntil is treated as expired.
		if (now.compareToIgnoreCase(validTime) >= 0) {
			// 有効期限が切れている.
			logger.error("validtime over.");
			return false;
		}

		//　Location、メタデータ上のSAMLバージョン、バインディング種別を取得.
		nodeList = root.getElementsByTagName("md:AssertionConsumerService");
		// Only the first AssertionConsumerService is used; if none exists, item(0) is null and the
		// next line throws a NullPointerException that is not caught here.
		element = (Element) nodeList.item(0);
		location = element.getAttribute("Location");
		String strAssertionConsumerService = element.getAttribute("Binding");
		// For the binding urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST the split gives eight
		// parts, so index 5 is 2.0 and index 7 is HTTP-POST; a binding URI with fewer than eight
		// colon-separated parts throws ArrayIndexOutOfBoundsException below.
		String[] bindingParts = strAssertionConsumerService.split(":");
		// SAMLバージョン部.
		metaSAMLVer = bindingParts[5];
		// バインディング部.
		bindingType = bindingParts[7];
		logger.debug("MetaData Location     : " + location);
		logger.debug("MetaData SAMLVersion  : " + metaSAMLVer);
		logger.debug("MetaData BindingType  : " + bindingType);

		// getPostName and getPostAction describe a form POST, so any other binding is refused.
		if (!(bindingType.equals("HTTP-POST"))) {
			// バインディングがHTTP-POST以外の場合.
			logger.error("Failed to create SAML assertion format. Unsupported binding type.");
			return false;
		}

		// メタデータ内の対応SAMLバージョンを確認.
		if (metaSAMLVer.equals("2.0")) {
			// SAML2.0
			samlVersion = "2.0";
			// The version read from the binding URI, not an attribute on the metadata root,
			// decides samlVersion.
			postParamName = "SAMLResponse";

			// ここで<md:SPSSODescriptor> [WantAssertionsSigned]を参照.

			nodeList = root.getElementsByTagName("md:SPSSODescriptor");
			// Uses the first SPSSODescriptor; if WantAssertionsSigned is absent or is anything
			// other than the exact lower-case string true, the metadata fails.
			element = (Element) nodeList.item(0);

			wantAssertionsSigned = element.getAttribute("WantAssertionsSigned");
			logger.debug("MetaData wantAssertionsSigned : " + wantAssertionsSigned);

			if (wantAssertionsSigned.equals("true")) {
				signatureFlg = true;
			} else {
				return false;
			}

			// md:RequestedAttribute要素が存在する場合、属性情報を取得.
			nodeList = root.getElementsByTagName("md:RequestedAttribute");
			// Only the first RequestedAttribute is read; when there is none, both fields stay
			// empty and the template gets no AttributeStatement.
			if (nodeList.getLength() > 0) {
				element = (Element) nodeList.item(0);
				attributeName = element.getAttribute("Name");
				attributeNameFormat = element.getAttribute("NameFormat");
			}
			logger.debug("MetaData attributeName       : " + attributeName);
			logger.debug("MetaData attributeNameFormat : " + attributeNameFormat);
		} else {
			// 対応しないSAMLバージョン.
			logger.error("Failed to create SAML assertion format. Unsupported SAML version.");
			return false;
		}

		// Reaching here means samlVersion is 2.0, signatureFlg is true and location, entityID and
		// postParamName are set, which buildSAML20ResponseFormat relies on.
		return true;
	}

	/**
	 * SAMLResponse可変要素に対して値をセット.<br>
	 * @param userName ユーザ名
	 * @param assertionID AssertionID
	 * @param startTime SAMLの開始時間
	 * @return 生成されたSAMLレスポンス
	 * @throws SAMLException SAMLResponse生成時の例外
	 */
	public String makeSAMLResponse(
			String userName,
			String assertionID,
			java.util.Date startTime) throws SAMLException  {

		// The status is fixed, so the later Success check always passes and sendResponseFlg
		// becomes true on every call that gets that far.
		final String SAML_STATUSCODE_Success							= "urn:oasis:names:tc:SAML:2.0:status:Success";

		@SuppressWarnings("unused")
		String prefix_saml = "saml:";
		@SuppressWarnings("unused")
		String prefix_samlp = "samlp:";

		long time = 0;
		// A null startTime means now. The end time is the start plus the lifetime, e.g. start T
		// with a 5-minute limit gives NotOnOrAfter T + 300000 ms.
		if (startTime == null) {
			logger.debug("startTime is null. Use current time.");
			time = new Date().getTime();
		} else {
			time = startTime.getTime();
		}

		// 開始日時を設定.
		String sTime = UTCFormat(time);
		// 終了日時を設定.
		String eTime = UTCFormat(time + this.timeLimit);

		// 現状は常にSuccess.
		String samlStatus = SAML_STATUSCODE_Success;

		// SAML用メッセージ DOM形式.
		Document samlResponseDom = this.samlResponseFormatXMLDoc;

		// Values are written into the stored template itself, so each call overwrites the previous
		// call's values, and those values remain in the Document afterwards.
		Element element = null;

		// ID値をセット (アサーションとは別のID).
		element = samlResponseDom.getDocumentElement();
		// The Response gets the ID with an underscore prefix and the Assertion gets the bare
		// value; the bare value is also what xmlSignature later receives.
		element.setAttribute("ID", "_" + assertionID);

		// 発行時間をセット.
		element = samlResponseDom.getDocumentElement();
		element.setAttribute("IssueInstant", sTime);

		// SAMLステータスコードをセット.
		element = (Element) samlResponseDom.getElementsByTagName("samlp:StatusCode").item(0);
		// Each lookup takes item(0) of a qualified tag name, so these lookups find their elements
		// only while the template built in buildSAML20ResponseFormat keeps the saml: and samlp:
		// prefixes.
		element.setAttribute("Value", samlStatus);

		// SAMLアサーションID値をセット.
		element = (Element) samlResponseDom.getElementsByTagName("saml:Assertion").item(0);
		element.setAttribute("ID", assertionID);

		// SAMLアサーション発行時間をセット.
		element = (Element) samlResponseDom.getElementsByTagName("saml:Assertion").item(0);
		element.setAttribute("IssueInstant", sTime);

		// SAMLパターン形式_userNameをセット.
		samlResponseDom.getElementsByTagName("saml:NameID").item(0).setTextContent(userName);

		// SAMLパターン形式_認証NotOnOrAfter日時をセット.
		element = (Element) samlResponseDom.getElementsByTagName("saml:SubjectConfirmationData").item(0);
		// SubjectConfirmationData and Conditions share the same end time, and NotBefore equals
		// IssueInstant, so the validity window is exactly timeLimit milliseconds.
		element.setAttribute("NotOnOrAfter", eTime);

		// NotBefore日時をセット.
		element = (Element) samlResponseDom.getElementsByTagName("saml:Conditions").item(0);
		element.setAttribute("NotBefore", sTime);

		// NotOnOrAfter日時をセット.
		element = (Element) samlResponseDom.getElementsByTagName("saml:Conditions").item(0);
		element.setAttribute("NotOnOrAfter", eTime);

		// AuthnInstantをセット.
		element = (Element) samlResponseDom.getElementsByTagName("saml:AuthnStatement").item(0);
		element.setAttribute("AuthnInstant", sTime);

		// Attribute(ユーザ名)をセット.
		//   ※AttributeValue要素にユーザ名を設定.
		if (samlResponseDom.getElementsByTagName("saml:AttributeStatement").getLength() > 0) {
			// This element exists only when the metadata supplied both an attribute name and a
			// format; the user name then appears twice, as NameID and as AttributeValue.
			samlResponseDom.getElementsByTagName("saml:AttributeValue").item(0).setTextContent(userName);
		}

		// レスポンス送信可否確認.
		if (samlStatus.equals(SAML_STATUSCODE_Success)) {
			// SPSAMLResponse reads this flag right after this method returns, so it must be set
			// before the return.
			this.sendResponseFlg = true;
		}

		// SAMLResponse文字列.
		String samlResponseStr = domToString(samlResponseDom);

		// デバッグログ出力.
		if (DevelopmentDebugFlag.DEBUG && LOGGER_DEBUG) {
			logger.debug("UserName        : " + userName);
			logger.debug("startTime       : " + sTime);
			logger.debug("timeLimit       : " + this.timeLimit + "[ms]");
			logger.debug("endTime         : " + eTime);
			logger.debug("sendResponseFlg : " + sendResponseFlg);
			logger.debug("SAMLResponse    : " + samlResponseStr);
		}
		// Returns an empty string if serialisation failed, because domToString catches transformer
		// errors instead of throwing.
		return samlResponseStr;
	}


	/**
	 * UTC変換.<br>
	 * JST日時をUTC変換する.<br>
	 * @param time JST時間
	 * @return UTC時間
	 */
	public String UTCFormat(long time) {
		// 現在時間をUTCに設定(SAMLの時間はUTCのため).
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The output is always in UTC and ends with "Z". Milliseconds are zero-padded to three
		// digits, so 5 ms gives "...:00.005Z" and 123 ms gives "...:00.123Z".
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// A new formatter on each call means no SimpleDateFormat instance is shared between
		// threads. The input is epoch milliseconds, and the only zone handling is formatting it in
		// UTC.
		return sdf.format(time);
	}


	/**
	 * XML署名.<br>
	 * @param samlResponseStr 変換対象SAMLResponse文字列
	 * @param assertionID アサーションID
	 * @return 署名済みSAMLResponse文字列
	 * @throws SAMLException XML署名時の例外
	 */
	public String xmlSignature(String samlResponseStr, String assertionID) throws SAMLException {

		// XML署名.
		samlResponseStr = XMLSigning.doXmlSigning(samlResponseStr, assertionID);

		// Signing is delegated to XMLSigning with the assertion ID, which equals the
		// saml:Assertion ID set in makeSAMLResponse.
		return samlResponseStr;
	}

	/**
	 * BASE64エンコード.<br>
	 * @param samlResponse SAMLResponse文字列
	 * @return BASE64エンコードされたSAMLResponse文字列
	 */
	public String base64Encode(String samlResponse) {

		// BASE64エンコード. (改行なし).

		return Conversion.byteArrayToBase64StringNoLineFeed(samlResponse.getBytes());

	}

	/**
	 * アサーションベースSAML2.0形式のレスポンス文字列を作成.<br>
	 * @throws SAMLException SAMLResponseフォーマット生成時の例外
	 */
	private void buildSAML20ResponseFormat() throws SAMLException {

		// Builds the template once per builder. Placeholders such as ###ID###, ###Before_Date###,
		// ###After_Date###, ###SAML_Status### and ###userName### are later overwritten by
		// makeSAMLResponse through element and attribute lookups, not by text search.
		logger.debug("Build SAMLResponse SAML2.0 compliant.");

		DocumentBuilderFactory dbf			= DocumentBuilderFactory.newInstance();
		DocumentBuilder db					= null;
		Document saml20ResDOM				= null;

		// The DOM is built without namespaces: elements are created with createElement and
		// qualified names, and the xmlns declarations are plain attributes, which is why
		// makeSAMLResponse looks elements up by prefixed name.
		String xmlns				= "xmlns:";
		String xmlns_saml			= "xmlns:saml";
		String xmlns_samlp			= "xmlns:samlp";
		String nameSpace_protocol	= "urn:oasis:names:tc:SAML:2.0:protocol";
		String nameSpace_assertion	= "urn:oasis:names:tc:SAML:2.0:assertion";
		String prefix_saml			= "saml:";
		String prefix_samlp			= "samlp:";

		// 証明書からサブジェクトDNのCNを取得.
		String issuer = XMLSigning.getCNfromCertificate();

		// One issuer string, taken from the certificate's CN before this block, fills both Issuer
		// elements and the NameID NameQualifier.
		try {
			// DOMオブジェクトを生成する.
			db = dbf.newDocumentBuilder();
			// オブジェクト生成.
			saml20ResDOM = db.newDocument();

			// ルート要素<samlp:Response>を追加.
			Element ele_samlResponse  = saml20ResDOM.createElement(prefix_samlp + "Response");
			// Only the Response root declares the samlp namespace; saml is declared on the
			// Response Issuer and on the Assertion, and the assertion's own Issuer inherits it
			// from the Assertion.
			ele_samlResponse.setAttribute(xmlns_samlp, nameSpace_protocol);
			ele_samlResponse.setAttribute("ID", "###ID###");
			ele_samlResponse.setAttribute("Version", this.samlVersion);
			ele_samlResponse.setAttribute("IssueInstant", "###Before_Date###");
			// Destination here and Recipient below both come from the metadata Location.
			ele_samlResponse.setAttribute("Destination", this.location);

				// <saml:Issuer>追加.
				Element ele_samlIssuer  = saml20ResDOM.createElement(prefix_saml + "Issuer");
				ele_samlIssuer.setAttribute(xmlns_saml, nameSpace_assertion);
				ele_samlIssuer.setTextContent(issuer);
				ele_samlResponse.appendChild(ele_samlIssuer);

				// <samlp:Status>追加.
				Element ele_samlpStatus  = saml20ResDOM.createElement(prefix_samlp + "Status");

					// <samlp:StatusCode>追加.
					Element ele_samlpStatusCode  = saml20ResDOM.createElement(prefix_samlp + "StatusCode");
					ele_samlpStatusCode.setAttribute("Value", "###SAML_Status###");
					ele_samlpStatus.appendChild(ele_samlpStatusCode);

				ele_samlResponse.appendChild(ele_samlpStatus);


				// <saml:Assertion>追加
				Element ele_samlpAssertion  = saml20ResDOM.createElement(prefix_saml + "Assertion");
				ele_samlpAssertion.setAttribute(xmlns_saml, nameSpace_assertion);
				ele_samlpAssertion.setAttribute("ID", "###ID###");
				ele_samlpAssertion.setAttribute("IssueInstant", "###Before_Date###");
				ele_samlpAssertion.setAttribute("Version", this.samlVersion);

					// <saml:Issuer>追加.
					Element ele_assrtIssuer  = saml20ResDOM.createElement(prefix_saml + "Issuer");
					ele_assrtIssuer.setTextContent(issuer);
					ele_samlpAssertion.appendChild(ele_assrtIssuer);


					// <saml:Subject>追加.
					Element ele_assrtSubject  = saml20ResDOM.createElement(prefix_saml + "Subject");

						// <saml:NameID>追加.
						Element ele_nameID  = saml20ResDOM.createElement(prefix_saml + "NameID");
						ele_nameID.setAttribute("Format", "urn:oasis:names:tc:SAML:2.0:nameid-format:unspecified");
						ele_nameID.setAttribute("NameQualifier", issuer);
						ele_nameID.setAttribute("SPNameQualifier", this.entityID);
						ele_nameID.setTextContent("###userName###");
						ele_assrtSubject.appendChild(ele_nameID);

						// <saml:SubjectConfirmation>追加.
						Element ele_subjectConfirm  = saml20ResDOM.createElement(prefix_saml + "SubjectConfirmation");
						ele_subjectConfirm.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");

							// <saml:SubjectConfirmationData>追加.
							Element ele_subjectConfirmData  = saml20ResDOM.createElement(prefix_saml + "SubjectConfirmationData");
							ele_subjectConfirmData.setAttribute("NotOnOrAfter", "###After_Date###");
							ele_subjectConfirmData.setAttribute("Recipient", this.location);
							ele_subjectConfirm.appendChild(ele_subjectConfirmData);

						ele_assrtSubject.appendChild(ele_subjectConfirm);

					ele_samlpAssertion.appendChild(ele_assrtSubject);


					// <saml:Conditions>追加.
					Element ele_assrtConditions  = saml20ResDOM.createElement(prefix_saml + "Conditions");
					ele_assrtConditions.setAttribute("NotBefore", "###Before_Date###");
					ele_assrtConditions.setAttribute("NotOnOrAfter", "###After_Date###");

						// <saml:AudienceRestriction>追加.
						Element ele_conditionsAudienceRestriction	= saml20ResDOM.createElement(prefix_saml + "AudienceRestriction");

							// <saml:Audience>追加.
							Element ele_audience	= saml20ResDOM.createElement(prefix_saml + "Audience");
 							// The Audience is the metadata entityID, which restricts the assertion
 							// to that service provider.
 							ele_audience.setTextContent(this.entityID);
 							ele_conditionsAudienceRestriction.appendChild(ele_audience);

						ele_assrtConditions.appendChild(ele_conditionsAudienceRestriction);

					ele_samlpAssertion.appendChild(ele_assrtConditions);


					// <saml:AuthnStatement>追加.
					Element ele_assrtAuthState  = saml20ResDOM.createElement(prefix_saml + "AuthnStatement");
					ele_assrtAuthState.setAttribute("AuthnInstant", "###Before_Date###");


						// <saml:AuthnContext>追加.
						Element ele_AuthnContext	= saml20ResDOM.createElement(prefix_saml + "AuthnContext");

							// <saml:AuthnContextClassRef>追加.
							Element ele_AuthnContextClassRef	= saml20ResDOM.createElement(prefix_saml + "AuthnContextClassRef");
							ele_AuthnContextClassRef.setTextContent("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
							ele_AuthnContext.appendChild(ele_AuthnContextClassRef);

						ele_assrtAuthState.appendChild(ele_AuthnContext);

					ele_samlpAssertion.appendChild(ele_assrtAuthState);

					// <saml:AttributeStatement>追加.
					if (attributeName.equals("") == false && attributeNameFormat.equals("") == false) {

						Element ele_assrtAttriStatement  = saml20ResDOM.createElement(prefix_saml + "AttributeStatement");

							// <saml:Attribute>追加.
							Element ele_attribute  = saml20ResDOM.createElement(prefix_saml + "Attribute");
							ele_attribute.setAttribute("Name", this.attributeName);
							ele_attribute.setAttribute("NameFormat", this.attributeNameFormat);

								// <saml:AttributeValue>追加.
								Element ele_attriValue  = saml20ResDOM.createElement(prefix_saml + "AttributeValue");
								// xs and xsi are declared on AttributeValue itself so that its
								// xsi:type of xs:string resolves within the element.
								ele_attriValue.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
								ele_attriValue.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
								ele_attriValue.setAttribute("xsi:type", "xs:string");
								ele_attriValue.setTextContent("###userName###");
								ele_attribute.appendChild(ele_attriValue);

							ele_assrtAttriStatement.appendChild(ele_attribute);

						ele_samlpAssertion.appendChild(ele_assrtAttriStatement);
					}

				ele_samlResponse.appendChild(ele_samlpAssertion);

			saml20ResDOM.appendChild(ele_samlResponse);

			// The template is stored only after the whole tree is built; on a
			// ParserConfigurationException the field stays null and the constructor fails.
			this.samlResponseFormatXMLDoc = saml20ResDOM;

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			logger.error("SAMLResponse format build faild.");
			throw new SAMLException("Failed to create SAML assertion format.");
		}


		// デバッグログ出力.
		if (DevelopmentDebugFlag.DEBUG && LOGGER_DEBUG)
		{
			String samlResponseFormatStr = domToString(this.samlResponseFormatXMLDoc);
			logger.debug("--- Make SAMLResponse format finish. ---");
			logger.debug("SAMLResponseFormat : " + samlResponseFormatStr);
			logger.debug("POST Action        : " + this.location);
			logger.debug("POST Name          : " + this.postParamName);
		}
	}

	/**
	 * DOMオブジェクトを文字列に変換.<br>
	 * @param dom DOMオブジェクト
	 * @return 変換後文字列
	 */
	public String domToString(Document dom) {

		// Returns an empty string, rather than throwing, when the transformer cannot be created or
		// the transform fails.
		String str = "";

		// OutputStream
		OutputStream os = null;

		try {

			// OutputStream
			os = new ByteArrayOutputStream();

			// TransformerFactory
			TransformerFactory tf = TransformerFactory.newInstance();

			// Transformer
			Transformer trans = tf.newTransformer();

			// 文字コード指定
			trans.setOutputProperty(OutputKeys.ENCODING, "EUC-JP");

			// 変換
			trans.transform(
					new DOMSource(dom),
					new StreamResult(os));
			
			// The transformer writes EUC-JP bytes as its declaration states, but toString decodes
			// them with the platform default charset and base64Encode re-encodes with the default
			// as well. Non-ASCII text such as a user name keeps its form only when those charsets
			// agree.
			str = os.toString();

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} finally {
			// Closing a ByteArrayOutputStream has no effect; this block only handles the
			// IOException that close declares.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return str;
	}
}
