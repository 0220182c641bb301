package jp.co.caldabex.nanako.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.caldabex.util.Utilities;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SAMLResponse of the gateway's identity provider (SPSAMLResponse, the SFDC builder,
 * XMLSigning with the test keystore of saml.* in user.properties): what an SP checks, and the
 * rules the metadata and the SP's settings (sp_info: term, summary) set.
 */
public class SamlResponseRulesTest {
	static final String NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String SP = "http://localhost:9091/";
	static final Charset EUC_JP = Charset.forName("EUC-JP");

	/** SP metadata in the form the admin console stores (sp_info.sp_metadata). */
	static byte[] metadata(String validUntil, String wantSigned) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + SP
				+ "\" validUntil=\"" + validUntil + "\">\n"
				+ "<md:SPSSODescriptor WantAssertionsSigned=\"" + wantSigned
				+ "\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\n"
				+ "<md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
				+ " Location=\"" + SP + "acs\" index=\"0\"/>\n"
				+ "<md:AttributeConsumingService index=\"0\"><md:RequestedAttribute Name=\"FederationID\""
				+ " NameFormat=\"urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified\"/>"
				+ "</md:AttributeConsumingService>\n"
				+ "</md:SPSSODescriptor></md:EntityDescriptor>\n").getBytes(StandardCharsets.UTF_8);
	}

	static final byte[] METADATA = metadata("2099-12-31T00:00:00Z", "true");

	/** The decoded XML of one response. */
	static String response(int term, String summary, String user, Date start) throws Exception {
		SPSAMLResponse r = new SPSAMLResponse(term, METADATA, 1, summary);
		assertEquals(SP + "acs", r.getActionParameter());
		assertEquals("SAMLResponse", r.getNameParameter());
		// the XML declares EUC-JP, its bytes are EUC-JP
		return new String(Base64.getDecoder().decode(r.getSAMLResponseValue(user, start)), EUC_JP);
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(EUC_JP)));
	}

	/** The IdP certificate: the one of the keystore that saml.* names. */
	static X509Certificate certificate() throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(Utilities.getUserProperty("saml.keystore"))) {
			ks.load(in, Utilities.getUserProperty("saml.keystore.password").toCharArray());
		}
		return (X509Certificate) ks.getCertificate(Utilities.getUserProperty("saml.key.alias"));
	}

	/** As an SP checks it: the Assertion's own enveloped signature, with the IdP certificate. */
	static boolean verifies(String xml) throws Exception {
		Element assertion = (Element) parse(xml).getElementsByTagNameNS(NS, "Assertion").item(0);
		assertion.setIdAttributeNS(null, "ID", true);
		NodeList sigs = assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertEquals(1, sigs.getLength());
		assertEquals(assertion, sigs.item(0).getParentNode());
		DOMValidateContext ctx = new DOMValidateContext(certificate().getPublicKey(), sigs.item(0));
		XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		assertEquals("#" + assertion.getAttribute("ID"), sig.getSignedInfo().getReferences().get(0).getURI());
		return sig.validate(ctx);
	}

	static String attr(Document d, String element, String name) {
		return ((Element) d.getElementsByTagNameNS(NS, element).item(0)).getAttribute(name);
	}

	static String text(Document d, String element) {
		return d.getElementsByTagNameNS(NS, element).item(0).getTextContent();
	}

	@Test
	public void signedResponseVerifiesAndCarriesTheFederationValue() throws Exception {
		String xml = response(5, "Attribute:Role=admin, Dept=sales", "fed-user01@example.com", null);
		assertTrue(verifies(xml));
		Document d = parse(xml);
		assertEquals("fed-user01@example.com", text(d, "NameID"));
		// Issuer: the CN of the signing certificate
		assertEquals("localhost", text(d, "Issuer"));
		assertEquals(SP, text(d, "Audience"));
		assertEquals(SP + "acs", attr(d, "SubjectConfirmationData", "Recipient"));
		// the first RequestedAttribute of the metadata gets the federation value, then the
		// summary's attributes in their order
		NodeList attrs = d.getElementsByTagNameNS(NS, "Attribute");
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < attrs.getLength(); i++) {
			Element a = (Element) attrs.item(i);
			got.add(a.getAttribute("Name") + "=" + a.getTextContent());
		}
		assertEquals("[FederationID=fed-user01@example.com, Role=admin, Dept=sales]", got.toString());
	}

	@Test
	public void aChangedByteFailsVerification() throws Exception {
		String xml = response(5, "", "fed-user01", null);
		assertTrue(verifies(xml));
		assertFalse(verifies(xml.replace(">fed-user01<", ">fed-user02<")));
		// the validity window, outside the signed Assertion's text
		Document d = parse(xml);
		String noa = attr(d, "Conditions", "NotOnOrAfter");
		String later = noa.substring(0, 3) + (char) (noa.charAt(3) + 1) + noa.substring(4);
		assertFalse(verifies(xml.replace("NotOnOrAfter=\"" + noa + "\"", "NotOnOrAfter=\"" + later + "\"")));
		// a non-ASCII federation value reaches the SP as written, signed
		String jp = response(5, "", "\u5c71\u7530", null);
		assertTrue(verifies(jp));
		assertEquals("\u5c71\u7530", text(parse(jp), "NameID"));
	}

	@Test
	public void timestampsAreUtcAndTheWindowIsTheSpTerm() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			// 2030-01-02T03:04:05.678Z; term 10 minutes (sp_info.saml_assertion_term)
			Date start = new Date(1893553445678L);
			Document d = parse(response(10, null, "u", start));
			assertEquals("2030-01-02T03:04:05.678Z", attr(d, "Assertion", "IssueInstant"));
			assertEquals("2030-01-02T03:04:05.678Z", attr(d, "AuthnStatement", "AuthnInstant"));
			assertEquals("2030-01-02T03:04:05.678Z", attr(d, "Conditions", "NotBefore"));
			assertEquals("2030-01-02T03:14:05.678Z", attr(d, "Conditions", "NotOnOrAfter"));
			assertEquals("2030-01-02T03:14:05.678Z", attr(d, "SubjectConfirmationData", "NotOnOrAfter"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void millisecondsAreWrittenWithThreeDigits() throws Exception {
		// 2030-01-02T03:04:05.005Z
		Document d = parse(response(10, null, "u", new Date(1893553445005L)));
		assertEquals("2030-01-02T03:04:05.005Z", attr(d, "Assertion", "IssueInstant"));
	}

	@Test
	public void eachResponseHasItsOwnAssertionId() throws Exception {
		Document a = parse(response(5, null, "u", null));
		Document b = parse(response(5, null, "u", null));
		assertNotEquals(attr(a, "Assertion", "ID"), attr(b, "Assertion", "ID"));
	}

	@Test
	public void theResponseIdDiffersFromTheAssertionId() throws Exception {
		Document d = parse(response(5, null, "u", null));
		assertNotEquals(d.getDocumentElement().getAttribute("ID"), attr(d, "Assertion", "ID"));
	}

	@Test
	public void metadataAndUserRules() throws Exception {
		String[][] bad = { { "2001-01-01T00:00:00Z", "true" }, // expired metadata
				{ "2099-12-31T00:00:00Z", "false" } }; // assertions not asked to be signed
		for (String[] b : bad) {
			try {
				new SPSAMLResponse(5, metadata(b[0], b[1]), 1, null);
				fail("accepted metadata " + b[0] + " " + b[1]);
			} catch (SAMLException expected) {
			}
		}
		try {
			new SPSAMLResponse(5, METADATA, 2, null);
			fail("accepted SP kind 2");
		} catch (SAMLException expected) {
		}
		// a user without a federation value (no sp_federation row) gets no response
		for (String user : new String[] { null, "" }) {
			try {
				new SPSAMLResponse(5, METADATA, 1, null).getSAMLResponseValue(user, null);
				fail("response for " + user);
			} catch (SAMLException expected) {
			}
		}
	}
}
