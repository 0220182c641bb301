package jp.co.caldabex.nanako.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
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
import jp.co.caldabex.util.CSVTokenizer;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SPSAMLResponseBuilderForSFDC is SFDC-specific format builder class.
 *
 *
 */
public class SPSAMLResponseBuilderForSFDC
															implements
															SPSAMLResponseBuilderInterface
{
	// log4j
	/** Log4j output logger instance */
	private static Logger logger = Logger
																				.getLogger(SPSAMLResponseBuilderForSFDC.class
																					.getName());
	/** a flag to check whether Logger instance is set on debug level. */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	// -------------------------------------------------------------
	// class members
	// -------------------------------------------------------------
	/** SAMLResponse format */
	private Document samlResponseFormatXMLDoc = null;
	/** specification to sign or not in SAML Assertion */
	private boolean signatureFlg = false;
	/** Flag to decide whether to send a response or not */
	private boolean sendResponseFlg = false;
	/** Time limit from authentication time in milliseconds */
	private int timeLimit = 0;

	// --- in metadata ---
	/** SAML format version */
	private String samlVersion = "";
	/** Service provider entity identifier */
	private String entityID = "";
	/** Location of SAML Assertion */
	private String location = "";

	// --- others ---
	/** Post parameter name (Default is "SAMLResponse") */
	private String postParamName = "";
	/** Equivalent to Affiliation ID or Federation ID. */
	private String attributeName = "";
	/** AttributeName format */
	private String attributeNameFormat = "";
	/** Option Attributes */
	private SPSAMLAttribute optionAttribute = null;

	/**
	 * Constructor of SPSAMLResponseBuilder.
	 *
	 * @param metaData
	 *          service provider metadata
	 * @param limit
	 *          time limit of SAML Assertion
	 * @param optionParam
	 *          option parameters (e.g. "Attribute:key=value,...")
	 * @throws SAMLException
	 */
	public SPSAMLResponseBuilderForSFDC(byte[] metaData, int limit, String optionParam) throws SAMLException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("constractor SFDCBuilder.");
		}

		// convert to milliseconds.
		timeLimit = limit * 60 * 1000;

		// Get OptionParams
		getOptionParams(optionParam);

		// make SAMLResponse format.
		makeSAMLResponseFormat(metaData);
	}

	/**
	 * this method return Post destination.
	 */
	@Override
	public String getPostAction()
	{
		return location;
	}

	/**
	 * this method return Post parameter name.
	 */
	@Override
	public String getPostName()
	{
		return postParamName;
	}

	/**
	 * check the SAml response success or not.
	 * in this case, SAMLResponse is sent to SP when statusCode
	 * value is success.
	 */
	@Override
	public boolean getSendResponseFlg()
	{
		return sendResponseFlg;
	}

	/**
	 * this method return signatureFlg's value.
	 */
	@Override
	public boolean getSignatureFlg()
	{
		return signatureFlg;
	}

	/**
	 * make SAMLResponse format.
	 * this method is called by constructor when this class is built.
	 * After make SAML Response format, it is kept in samlResponseFormatXMLDoc.
	 *
	 * @param metaData
	 *          metadata of a service provider.
	 * @throws SAMLException
	 */
	@Override
	public void makeSAMLResponseFormat(byte[] metaData) throws SAMLException
	{
		if (analyzeMetaData(metaData)) {
			if (samlVersion.equals("2.0")) {
				// SAML 2.0 reponse
				buildSAML20ResponseFormat();
			} else {
				logger.error("Failed to create SAML assertion format. Unsupported SAML version.");
				throw new SAMLException("Unsupported SAML version.");
			}
		} else {
			throw new SAMLException("Illegal metadata.");
		}

		return;
	}

	/**
	 * make SAMLResponse.
	 * Directly called by a service class. Converts login user information, acquired by
	 * authentication from an authentication server, into XML form according to SAMLFormat.
	 *
	 * @param userName
	 * 		Login user name
	 * @param assertionID
	 * 		UniqueID of SAMLassertion
	 * @param startTime
	 * 		Authentication time (configured as validity date).
	 * @return
	 * 		raw SAMLResponse(not base64 encoded)
	 */
	@Override
	public String makeSAMLResponse(String userName, String assertionID, Date startTime)
		throws SAMLException
	{
		// Variable
		String SAML_STATUSCODE_Success = "urn:oasis:names:tc:SAML:2.0:status:Success";

		// Prepare prefix string for SAML2.0
		String prefix_saml = "saml" + ":";
		String prefix_samlp = "samlp" + ":";

		// Initialization period of start
		long startMillisec = 0;
		long endMillisec = 0;
		if (startTime == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("startTime is null. Use current time.");
			}
			startMillisec = new Date().getTime();
		} else {
			startMillisec = startTime.getTime();
		}

		// Convert Date format startTime to UTC time format
		String sTime = UTCFormat(startMillisec);

		// Calculate the period of valid authentication.
		endMillisec = startMillisec + timeLimit;
		// Convert Date format endMillisec to UTC time format
		String eTime = UTCFormat(endMillisec);

		// SamlStatusCode
		String samlStatus = SAML_STATUSCODE_Success;

		// Set samlResponseFormatXML to DOM Document
		Document samlResponseDom = samlResponseFormatXMLDoc;
		// Get Elements from DOM Document
		Element element = null;

		// ID attribute in samlp:Response (its own ID, distinct from the Assertion's)
		samlResponseDom.getDocumentElement().setAttribute("ID", "_" + assertionID);

		// set IssueInstant attribute to samlResponseDom
		samlResponseDom.getDocumentElement().setAttribute("IssueInstant", sTime);

		// set samlp:StatusCode attribute
		element = (Element) samlResponseDom.getElementsByTagName(prefix_samlp + "StatusCode").item(0);
		element.setAttribute("Value", samlStatus);

		// Set attribute in saml:Assertion
		element = (Element) samlResponseDom.getElementsByTagName(prefix_saml + "Assertion").item(0);
		element.setAttribute("ID", assertionID);
		element.setAttribute("IssueInstant", sTime);

		// set textContent userName to saml:NameID
		samlResponseDom.getElementsByTagName(prefix_saml + "NameID").item(0).setTextContent(userName);

		// Set NotOnOrAfter attribute to saml:SubjectConfirmationData
		element = (Element) samlResponseDom.getElementsByTagName(prefix_saml + "SubjectConfirmationData")
			.item(0);
		element.setAttribute("NotOnOrAfter", eTime);

		// Set attribute in saml:Conditions
		element = (Element) samlResponseDom.getElementsByTagName(prefix_saml + "Conditions").item(0);
		element.setAttribute("NotBefore", sTime);
		element.setAttribute("NotOnOrAfter", eTime);

		// Set AuthnInstant attribute to saml:AuthnStatement
		element = (Element) samlResponseDom.getElementsByTagName(prefix_saml + "AuthnStatement").item(0);
		element.setAttribute("AuthnInstant", sTime);

		//-------------------------------------------
		// userName can set AttributeValue
		//-------------------------------------------
		if (samlResponseDom.getElementsByTagName(prefix_saml + "AttributeStatement").getLength() > 0
			&& !attributeName.equals("")) {
			logger.debug("User AttributeStatement tag. AttributeName = " + attributeName);
			String attName = "";
			// AttributeValue item i is taken to belong to Attribute item i. This holds for the
			// built format, where every saml:Attribute has exactly one saml:AttributeValue child.
			// It also relies on them appearing in the same document order.
			for(int i=0; i<samlResponseDom.getElementsByTagName(prefix_saml + "Attribute").getLength(); i++){
				element = (Element) samlResponseDom.getElementsByTagName(prefix_saml + "Attribute").item(i);
				attName = element.getAttribute("Name");
				logger.debug("### portal test ###");
				logger.debug("attName["+i+"] : "+attName);
				// Only the attribute named like the first md:RequestedAttribute from the metadata
				// gets the user name. Option attributes keep their configured values.
				if(attName.equals(attributeName)){
					samlResponseDom.getElementsByTagName(prefix_saml + "AttributeValue").item(i).setTextContent(userName);
					logger.debug("replace federationId.");
				}
			}
		}

		//-------------------------------------------
		// Flag to decide whether to send a response or not
		//-------------------------------------------
		// if there is a statusCode(urn:oasis:names:tc:SAML:2.0:status:Success),
		// sendResponseFlg sets true
		if (samlStatus.equals(SAML_STATUSCODE_Success)) {
			sendResponseFlg = true;
		}
		// Convert XML format constructed DOM to String
		String samlResponseStr = domToString(samlResponseDom);

		// Log output
		if (DevelopmentDebugFlag.DEBUG && LOGGER_DEBUG) {
			logger.debug("UserName        : " + userName);
			logger.debug("startTime       : " + sTime);
			logger.debug("timeLimit       : " + timeLimit + "[ms]");
			logger.debug("endTime         : " + eTime);
			logger.debug("sendResponseFlg : " + sendResponseFlg);
			logger.debug("SAMLResponse    : " + samlResponseStr);
		}

		return samlResponseStr;
	}

	/**
	 * analyze MetaData and get some element values.
	 *
	 * @param metaData
	 * @return
	 * 		true if the metadata can be used to build a SAMLResponse
	 * @throws SAMLException
	 */
	@Override
	public boolean analyzeMetaData(byte[] metaData) throws SAMLException
	{
		String validUntil = "";
		String bindingType = "";
		String metaSAMLVer = "";
		String wantAssertionsSigned = "";

		NodeList nodeList = null;
		Element element = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Document metaDataDOM = null;
		try {
			// do not resolve external entities in the metadata
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
			InputStream targetXMLstr = new ByteArrayInputStream(metaData);
			metaDataDOM = db.parse(targetXMLstr);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SAMLException("Input metadata is illegal.");
		}

		// Get rootElement
		Element root = metaDataDOM.getDocumentElement();
		// Get root's attribute values
		validUntil = root.getAttribute("validUntil");
		entityID = root.getAttribute("entityID");
		logger.debug("MetaData entityID      : " + entityID);
		logger.debug("MetaData ValidUntil    : " + validUntil);

		// Check validUntil value.
		String now = UTCFormat(new Date().getTime());
		// The check is a plain text comparison of the two strings, not a date comparison. The "Z"
		// suffix is rewritten as "+0000", which sorts before the fraction and "Z" that UTCFormat emits. If
		// validUntil is missing, it is an empty string, and any non-empty "now" compares greater.
		// Metadata without validUntil is therefore rejected.
		String validTime = validUntil.replaceAll("Z", "+0000");
		logger.debug("     now        : " + now);
		logger.debug("     validTime  : " + validTime);
		// An expired or absent validUntil makes analysis fail. The caller then throws "Illegal
		// metadata."
		if (now.compareToIgnoreCase(validTime) >= 0) {
			logger.error("validtime over.");
			return false;
		}

		// Get AssertionConsumerService from enhanced metadata(samlp:Response message location).
		nodeList = root.getElementsByTagName("md:AssertionConsumerService");
		// Only the first md:AssertionConsumerService is used. Its Location becomes both the POST
		// target and the Destination/Recipient in the response.
		element = (Element) nodeList.item(0);
		location = element.getAttribute("Location");
		// Binding format is "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"
		// so, take the SAML version and binding type from it
		String strAssertionConsumerService = element.getAttribute("Binding");
		// "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" splits on ':' into eight parts. Part 5
		// is "2.0" and part 7 is "HTTP-POST". A Binding with fewer than eight parts throws
		// ArrayIndexOutOfBoundsException rather than returning false.
		String[] parts = strAssertionConsumerService.split(":");
		metaSAMLVer = parts[5];
		bindingType = parts[7];
		logger.debug("MetaData Location     : " + location);
		logger.debug("MetaData SAMLVersion  : " + metaSAMLVer);
		logger.debug("MetaData BindingType  : " + bindingType);

		// Check SAML2.0 POST binding type
		if (!bindingType.equals("HTTP-POST")) {
			logger.error("Failed to create SAML assertion format. Unsupported binding type.");
			return false;
		}

		// SAML version check --------------------------------------------------------------------
		// Is only SAML2.0 compliant
		if (metaSAMLVer.equals("2.0")) {
			samlVersion = "2.0";
			// The POST parameter name is fixed by the SAML version. It is only set once the
			// version check passes.
			postParamName = "SAMLResponse";
		} else {
			logger.error("Failed to create SAML assertion format. Unsupported SAML version.");
			return false;
		}

		// Get WantAssertionsSigned (put in MD:SPSSODescriptor element) from enhanced metadata
		nodeList = root.getElementsByTagName("md:SPSSODescriptor");
		// The first md:SPSSODescriptor is required to exist. Without one, element is null and
		// getAttribute throws.
		element = (Element) nodeList.item(0);
		wantAssertionsSigned = element.getAttribute("WantAssertionsSigned");
		logger.debug("MetaData wantAssertionsSigned : " + wantAssertionsSigned);

		// Metadata that does not ask for signed assertions is treated as unusable, so the
		// constructor fails. When it does ask, the builder always signs.
		if (wantAssertionsSigned.equals("true")) {
			signatureFlg = true;
			// get md:RequestedAttribute
			nodeList = root.getElementsByTagName("md:RequestedAttribute");
			if (nodeList.getLength() > 0) {
				// Only the first md:RequestedAttribute is used. Its Name and NameFormat must both
				// be non-empty for the user-name attribute to be built.
				element = (Element) nodeList.item(0);
				attributeName = element.getAttribute("Name");
				attributeNameFormat = element.getAttribute("NameFormat");
			}
			logger.debug("MetaData attributeName       : " + attributeName);
			logger.debug("MetaData attributeNameFormat : " + attributeNameFormat);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * convert a specified time to UTC format.
	 *
	 * @param time
	 * @return
	 * 			UTC time format
	 */
	@Override
	public String UTCFormat(long time)
	{
		// SAML times are UTC, so the zone is set to UTC and a literal "Z" suffix is printed. 'SSS'
		// prints milliseconds zero padded to three digits, so 5 ms appears as ".005".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(time);
	}

	/**
	 * To do the XMLSignature of SAMLResponse format.
	 *
	 * @param samlResponseStr
	 * 		SAMLResponse to XMLSignature
	 * @param assertionID
	 * 		UniqueID of SAMLassertion
	 * @return
	 * 		XMLSignatured SAMLResponse format.
	 */
	@Override
	public String xmlSignature(String samlResponseStr, String assertionID)
		throws SAMLException
	{
		return XMLSigning.doXmlSigning(samlResponseStr, assertionID);
	}

	/**
	 * To do the Base64 encode of SAMLResponse format.
	 *
	 * @param samlResponse
	 * 		SAMLResponse in String format.
	 * @return
	 * 		Base64 encoded samlResponse string.
	 *
	 */
	@Override
	public String base64Encode(String samlResponse)
	{
		// The XML declares EUC-JP (domToString; XMLSigning keeps the declaration), so its bytes are
		// EUC-JP whatever the JVM's default charset is (non-ASCII user names reach the SP as written).
		return Conversion.byteArrayToBase64StringNoLineFeed(samlResponse.getBytes(Charset.forName("EUC-JP")));
	}

	/**
	 * SAML2.0 on POST Profile compliant format builder.
	 * @throws SAMLException
	 */
	private void buildSAML20ResponseFormat() throws SAMLException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Build SAMLResponse SAML2.0 compliant.");
		}

		String issuer = "";

		try {
			// set issuer
			issuer = XMLSigning.getCNfromCertificate();

			// Create DOM instance --------------------------------------------
			Document saml20ResDOM = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

			// Make HTTP-POST valuated Response element "samlp:Response" --------------------------
			// Prepare prefix string for SAML2.0
			String xmlns = "xmlns" + ":";
			String xmlns_saml = xmlns + "saml";
			String xmlns_samlp = xmlns + "samlp";
			String nameSpace_protocol = "urn:oasis:names:tc:SAML:2.0:protocol";
			String nameSpace_assertion = "urn:oasis:names:tc:SAML:2.0:assertion";
			String prefix_saml = "saml" + ":";
			String prefix_samlp = "samlp" + ":";

			Element ele_samlResponse = saml20ResDOM.createElement(prefix_samlp + "Response");
			// Set argument ---------------------------------------------------
			// xmlns:samlp attribute
			ele_samlResponse.setAttribute(xmlns_samlp, nameSpace_protocol);
			// ID attribute
			ele_samlResponse.setAttribute("ID", "###ID###");
			// Version attribute
			ele_samlResponse.setAttribute("Version", samlVersion);
			// IssueInstant attribute
			ele_samlResponse.setAttribute("IssueInstant", "###Before_Date###");
			// Destination attribute
			ele_samlResponse.setAttribute("Destination", location);
			// Make issuer(saml:Issuer) element ---------------------------
			Element ele_samlIssuer = saml20ResDOM.createElement(prefix_saml + "Issuer");
			// The namespace is declared on both saml:Issuer and saml:Assertion. saml:Issuer is a
			// direct child of samlp:Response, so it does not inherit the declaration from
			// saml:Assertion. Serialised XML needs the declaration on each of them.
			ele_samlIssuer.setAttribute(xmlns_saml, nameSpace_assertion);
			ele_samlIssuer.setTextContent(issuer);
			// append saml:Issuer element to samlp:Response element
			ele_samlResponse.appendChild(ele_samlIssuer);
			// Make status(samlp:Status) element -------------------------
			Element ele_samlpStatus = saml20ResDOM.createElement(prefix_samlp + "Status");
			// Make status code(samlp:StatusCode) element
			Element ele_samlpStatusCode = saml20ResDOM.createElement(prefix_samlp + "StatusCode");
			// set argument
			ele_samlpStatusCode.setAttribute("Value", "###SAML_Status###");
			// append samlp:StatusCode element to samlp:Status element
			ele_samlpStatus.appendChild(ele_samlpStatusCode);
			// append samlp:Status element to samlp:Response element
			ele_samlResponse.appendChild(ele_samlpStatus);

			// Make assertion(saml:Assertion) element -----------------------------
			Element ele_samlpAssertion = saml20ResDOM.createElement(prefix_saml + "Assertion");
			ele_samlpAssertion.setAttribute(xmlns_saml, nameSpace_assertion);
			ele_samlpAssertion.setAttribute("ID", "###ID###");
			ele_samlpAssertion.setAttribute("IssueInstant", "###Before_Date###");
			ele_samlpAssertion.setAttribute("Version", samlVersion);
			// -------------------------------------------------------------
			// Make assertion/issuer(saml:Issuer) element -----------------------
			Element ele_assrtIssuer = saml20ResDOM.createElement(prefix_saml + "Issuer");
			// set argument
			ele_assrtIssuer.setTextContent(issuer);
			// append saml:Issuer element to saml:Assertion element
			ele_samlpAssertion.appendChild(ele_assrtIssuer);
			// -------------------------------------------------------------
			// Make assertion/subject(saml:Subject) element ---------------------
			Element ele_assrtSubject = saml20ResDOM.createElement(prefix_saml + "Subject");
			// saml:NameID element
			Element ele_nameID = saml20ResDOM.createElement(prefix_saml + "NameID");
			ele_nameID.setAttribute("Format", "urn:oasis:names:tc:SAML:2.0:nameid-format:unspecified");
			ele_nameID.setAttribute("NameQualifier", issuer);
			// SPNameQualifier and Audience carry the SP entityID read from the metadata root, so
			// analyzeMetaData must run first.
			ele_nameID.setAttribute("SPNameQualifier", entityID);
			ele_nameID.setTextContent("###userName###");
			// saml:SubjectConfirmation element
			Element ele_subjectConfirm = saml20ResDOM.createElement(prefix_saml + "SubjectConfirmation");
			ele_subjectConfirm.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
			Element ele_subjectConfirmData = saml20ResDOM.createElement(prefix_saml + "SubjectConfirmationData");
			ele_subjectConfirmData.setAttribute("NotOnOrAfter", "###After_Date###");
			ele_subjectConfirmData.setAttribute("Recipient", location);
			// saml:SubjectConfirmation → saml:SubjectConfirmationData
			ele_subjectConfirm.appendChild(ele_subjectConfirmData);
			// append saml:NameID element to saml:Subject element
			ele_assrtSubject.appendChild(ele_nameID);
			// append saml:SubjectConfirmation element to saml:Subject element
			ele_assrtSubject.appendChild(ele_subjectConfirm);
			// append saml:Subject element to saml:Assertion element
			ele_samlpAssertion.appendChild(ele_assrtSubject);
			// ----------------------------------------------------
			// Make assertion/conditions(saml:Conditions) element --------------------------------------
			Element ele_assrtConditions = saml20ResDOM.createElement(prefix_saml + "Conditions");
			// NotBefore attribute
			ele_assrtConditions.setAttribute("NotBefore", "###Before_Date###");
			// NotOnOrAfter attribute
			ele_assrtConditions.setAttribute("NotOnOrAfter", "###After_Date###");
			// set sub tag
			Element ele_conditionsAudienceRestriction = saml20ResDOM.createElement(prefix_saml + "AudienceRestriction");
			Element ele_audience = saml20ResDOM.createElement(prefix_saml + "Audience");
			ele_audience.setTextContent(entityID);
			// append
			ele_conditionsAudienceRestriction.appendChild(ele_audience);
			ele_assrtConditions.appendChild(ele_conditionsAudienceRestriction);
			// ---------------------------------------------------------------------------------
			// append saml:Conditions element to saml:Assertion element
			ele_samlpAssertion.appendChild(ele_assrtConditions);

			// Make assertion/AuthnStatement(saml:AuthnStatement) element --------------------------
			Element ele_assrtAuthState = saml20ResDOM.createElement(prefix_saml + "AuthnStatement");
			ele_assrtAuthState.setAttribute("AuthnInstant", "###Before_Date###");
			// set
			Element ele_AuthnContext = saml20ResDOM.createElement(prefix_saml + "AuthnContext");
			Element ele_AuthnContextClassRef = saml20ResDOM.createElement(prefix_saml + "AuthnContextClassRef");
			ele_AuthnContextClassRef.setTextContent("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
			// append
			ele_AuthnContext.appendChild(ele_AuthnContextClassRef);
			ele_assrtAuthState.appendChild(ele_AuthnContext);
			// ------------------------------------------------------------------------------------
			// append saml:AuthnStatement element to saml:Assertion element
			ele_samlpAssertion.appendChild(ele_assrtAuthState);

			// Make AttributeStatement(saml:AttributeStatement) element --------------------------
			if (!attributeName.equals("") && !attributeNameFormat.equals("")) {
				// saml:AttributeStatement element
				Element ele_assrtAttriStatement = saml20ResDOM.createElement(prefix_saml + "AttributeStatement");
				// saml:Attribute element
				Element ele_attribute = saml20ResDOM.createElement(prefix_saml + "Attribute");
				ele_attribute.setAttribute("Name", attributeName);
				ele_attribute.setAttribute("NameFormat", attributeNameFormat);
				// saml:AttributeValue element
				Element ele_attriValue = saml20ResDOM.createElement(prefix_saml + "AttributeValue");
				ele_attriValue.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
				ele_attriValue.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
				ele_attriValue.setAttribute("xsi:type", "xs:string");
				ele_attriValue.setTextContent("###userName###");
				// append
				ele_attribute.appendChild(ele_attriValue);
				ele_assrtAttriStatement.appendChild(ele_attribute);
				// ----------------------------------------------------------------
				// set option attribute
				// ----------------------------------------------------------------
				if(optionAttribute != null){
					logger.debug("set option attribute.");
					for (String paramName: optionAttribute.getAttributeNames()){
						// saml:Attribute element
						ele_attribute = saml20ResDOM.createElement(prefix_saml + "Attribute");
						ele_attribute.setAttribute("Name", paramName);
						// saml:AttributeValue element
						ele_attriValue = saml20ResDOM.createElement(prefix_saml + "AttributeValue");
						ele_attriValue.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
						ele_attriValue.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
						ele_attriValue.setAttribute("xsi:type", "xs:anyType");
						// set value of attribute
						ele_attriValue.setTextContent(optionAttribute.getAttribute(paramName));
						// append
						ele_attribute.appendChild(ele_attriValue);
						ele_assrtAttriStatement.appendChild(ele_attribute);
					}
				}
				// append saml:AttributeStatement element to saml:Assertion element
				ele_samlpAssertion.appendChild(ele_assrtAttriStatement);
				// ----------------------------------------------------------------
			} else if (optionAttribute != null){
				logger.debug("set option attribute.");
				// saml:AttributeStatement element
				Element ele_assrtAttriStatement = saml20ResDOM.createElement(prefix_saml + "AttributeStatement");
				// saml:Attribute,AttributeValue element
				Element ele_attribute = null;
				Element ele_attriValue = null;
				for (String paramName: optionAttribute.getAttributeNames()){
					// saml:Attribute element
					ele_attribute = saml20ResDOM.createElement(prefix_saml + "Attribute");
					ele_attribute.setAttribute("Name", paramName);
					// saml:AttributeValue element
					ele_attriValue = saml20ResDOM.createElement(prefix_saml + "AttributeValue");
					ele_attriValue.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
					ele_attriValue.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
					ele_attriValue.setAttribute("xsi:type", "xs:anyType");
					ele_attriValue.setTextContent(optionAttribute.getAttribute(paramName));
					// append
					ele_attribute.appendChild(ele_attriValue);
					ele_assrtAttriStatement.appendChild(ele_attribute);
				}
				// append saml:AttributeStatement element to saml:Assertion element
				ele_samlpAssertion.appendChild(ele_assrtAttriStatement);
			}

			// append saml:Assertion element to samlp:Response element
			ele_samlResponse.appendChild(ele_samlpAssertion);

			// Member Set --------------------------------------------------
			saml20ResDOM.appendChild(ele_samlResponse);
			// The template is stored only after it is fully assembled. A
			// ParserConfigurationException leaves the previous value, null on first build, and is
			// rethrown as a SAMLException.
			samlResponseFormatXMLDoc = saml20ResDOM;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			logger.error("SAMLResponse format build faild.");
			throw new SAMLException("Failed to create SAML assertion format.");
		}

		// Log output
		if (DevelopmentDebugFlag.DEBUG && LOGGER_DEBUG) {
			String samlResponseFormatStr = domToString(samlResponseFormatXMLDoc);
			logger.debug("--- Make SAMLResponse format finish. ---");
			logger.debug("SAMLResponseFormat : " + samlResponseFormatStr);
			logger.debug("POST Action        : " + location);
			logger.debug("POST Name          : " + postParamName);
		}

		return;
	}

	/**
	 * get parameters of Summary field.<br>
	 * Please paste useful attribute of this IdP.<br>
	 * ex. "Attribute:Role=admin,UID=testUser"<br>
	 */
	private void getOptionParams(String strOptionParam)
	{
		if(strOptionParam != null && !strOptionParam.equals("")){

			// Only text starting with "Attribute:" is parsed. Other non-empty text is logged and
			// ignored, so optionAttribute stays null.
			if(strOptionParam.startsWith("Attribute:")){

				// get option params
				String optionParam = strOptionParam.substring(strOptionParam.indexOf(':')+1);
				logger.debug("option params   : " + optionParam);

				// separate option params
				CSVTokenizer tknLine = new CSVTokenizer(optionParam);
				String tknStr = "";
				int index = 0;
				String key = "";
				String value = "";

				// set AttributeMap
				optionAttribute = new SPSAMLAttribute();

				for(int i=0; i<tknLine.countTokens(); i++){
					// get token by comma.
					tknStr = tknLine.nextToken().trim();
					// get index of "="
					index = tknStr.indexOf('=');
					// Tokens without '=' or starting with '=' (an empty key) are skipped. The
					// value may be empty, and the split happens at the first '=', so "a=b=c" gives
					// key a and value "b=c".
					if (index > 0){
						key = tknStr.substring(0, index);
						value = tknStr.substring(index+1);
						logger.debug("Attribute key   : " + key);
						logger.debug("Attribute value : " + value);
						optionAttribute.setAttribute(key, value);
					}
				}
				logger.debug("AttributeMap size : " + optionAttribute.getSize());
				// An empty map is turned back into null, so the builder treats "no usable pairs"
				// the same as "no option params".
				if(optionAttribute.getSize() <= 0){
					logger.debug("option params are not found.");
					optionAttribute = null;
				}
			} else {
				// This param is not Attribute param.
				logger.info("This OptionParams are not attribute.");
			}
		}else{
			logger.debug("summary is empty.");
			return;
		}

	}

	/**
	 * Change from DOM to String.
	 * @param dom
	 * 			DOM document to change to String
	 * @return
	 * 			String XML format
	 */
	@Override
	public String domToString(Document dom)
	{
		String result = "";
		OutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer trans = tf.newTransformer();
			// The XML declaration names EUC-JP, so the bytes are decoded as EUC-JP (not with the
			// platform default charset), and non-ASCII text survives into the String.
			trans.setOutputProperty(OutputKeys.ENCODING, "EUC-JP");
			trans.transform(new DOMSource(dom), new StreamResult(os));
			// On any transformer error, the exceptions are only printed and an empty string is
			// returned. Callers receive "" instead of an exception.
			result = new String(((ByteArrayOutputStream) os).toByteArray(), Charset.forName("EUC-JP"));
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} finally{
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
