/*
 * Stand-in for the SaaS service provider (SP) behind the gateway's SAML identity provider
 * (SPServlet, SPSAMLResponseBuilderForSFDC: sp_kind 1, "SFDC"). A small HTTP server on the
 * JDK's com.sun.net.httpserver, started with
 *
 *     java stubs/saml-sp/SamlSp.java [port] [idp-certificate]
 *
 * port defaults to 9091; idp-certificate (PEM or DER X.509) defaults to gsb/target/saml/idp.crt,
 * the certificate of the test keystore the gsb build makes with keytool (saml.keystore of
 * gsb's user.properties).
 *
 * Pages:
 *   GET  /metadata   this SP's SAML 2.0 metadata, as the admin console registers it in
 *                    sp_info.sp_metadata: entityID http://localhost:<port>/, HTTP-POST
 *                    AssertionConsumerService http://localhost:<port>/acs, WantAssertionsSigned,
 *                    RequestedAttribute "FederationID" (the builder puts the federation value there)
 *   POST /acs        AssertionConsumerService: takes the form field SAMLResponse (Base64), checks
 *                    the XML signature of the saml:Assertion with the IdP certificate given above
 *                    (never with the one in KeyInfo), that the signature covers that Assertion,
 *                    the status, Destination / Recipient / Audience, and the validity window
 *                    (NotBefore <= now < NotOnOrAfter), and shows the NameID and the attributes
 *   GET  /last       the result of the last POST as key=value lines (for scripts and tests):
 *                    verified, error, status, issuer, nameId, notBefore, notOnOrAfter,
 *                    attr.<name>, xml (one line)
 *   GET  /           the last result as a page
 * A verified response answers 200, a refused one 403 (the page says why).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SamlSp {
	static final String NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String NS_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	static int port;
	static X509Certificate idpCert;
	/** the result of the last POST to /acs (insertion order) */
	static volatile Map<String, String> last = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 9091;
		String certFile = args.length > 1 ? args[1] : "gsb/target/saml/idp.crt";
		try (InputStream in = Files.newInputStream(Paths.get(certFile))) {
			idpCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", SamlSp::handle);
		server.start();
		System.out.println("SAML SP stand-in on " + base() + " (IdP certificate "
				+ idpCert.getSubjectX500Principal().getName() + ")");
	}

	static String base() {
		return "http://localhost:" + port + "/";
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			System.out.println(ex.getRequestMethod() + " " + path);
			switch (path) {
			case "/metadata":
				ex.getResponseHeaders().set("Content-Type", "application/samlmetadata+xml; charset=UTF-8");
				send(ex, 200, metadata(base()));
				break;
			case "/acs":
				acs(ex);
				break;
			case "/last":
				StringBuilder b = new StringBuilder();
				for (Map.Entry<String, String> e : last.entrySet()) {
					b.append(e.getKey()).append('=').append(e.getValue().replace("\r", "").replace("\n", " ")).append('\n');
				}
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				send(ex, 200, b.toString());
				break;
			case "/":
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				send(ex, 200, page(last));
				break;
			default:
				send(ex, 404, "not found\n");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "error: " + e + "\n");
		} finally {
			ex.close();
		}
	}

	/** The SP metadata (the form SPSAMLResponseBuilderForSFDC.analyzeMetaData reads). */
	static String metadata(String base) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
				+ " entityID=\"" + base + "\" validUntil=\"2099-12-31T00:00:00Z\">\n"
				+ "  <md:SPSSODescriptor AuthnRequestsSigned=\"false\" WantAssertionsSigned=\"true\""
				+ " protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\n"
				+ "    <md:NameIDFormat>urn:oasis:names:tc:SAML:2.0:nameid-format:unspecified</md:NameIDFormat>\n"
				+ "    <md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
				+ " Location=\"" + base + "acs\" index=\"0\" isDefault=\"true\"/>\n"
				+ "    <md:AttributeConsumingService index=\"0\">\n"
				+ "      <md:ServiceName xml:lang=\"en\">SAML SP stand-in</md:ServiceName>\n"
				+ "      <md:RequestedAttribute Name=\"FederationID\""
				+ " NameFormat=\"urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified\" isRequired=\"true\"/>\n"
				+ "    </md:AttributeConsumingService>\n"
				+ "  </md:SPSSODescriptor>\n"
				+ "</md:EntityDescriptor>\n";
	}

	static void acs(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, "POST only\n");
			return;
		}
		Map<String, String> form = parseForm(new String(readBody(ex), StandardCharsets.ISO_8859_1));
		Map<String, String> r = new LinkedHashMap<>();
		String value = form.get("SAMLResponse");
		if (value == null) {
			r.put("verified", "false");
			r.put("error", "no SAMLResponse field");
		} else {
			// There is no replay cache and no InResponseTo check, so posting the same SAMLResponse
			// again verifies again while its window holds. The SAML web browser SSO profile has
			// the SP refuse a reused bearer assertion.
			r = verify(Base64.getMimeDecoder().decode(value), base(), new Date());
		}
		last = r;
		System.out.println("SAMLResponse: verified=" + r.get("verified") + " nameId=" + r.get("nameId")
				+ (r.containsKey("error") ? " error=" + r.get("error") : ""));
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		send(ex, "true".equals(r.get("verified")) ? 200 : 403, page(r));
	}

	/**
	 * Checks one SAMLResponse as an SP does and returns what it found; "verified" is "true" only
	 * when every check passed, else "error" says which failed.
	 */
	static Map<String, String> verify(byte[] xml, String base, Date now) {
		Map<String, String> r = new LinkedHashMap<>();
		r.put("verified", "false");
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			// as received, in the charset of its XML declaration (the IdP declares EUC-JP)
			r.put("xml", pretty(doc));
			Element resp = doc.getDocumentElement();
			if (!NS_PROTOCOL.equals(resp.getNamespaceURI()) || !"Response".equals(resp.getLocalName())) {
				return fail(r, "not a samlp:Response");
			}
			Element status = first(resp, NS_PROTOCOL, "StatusCode");
			r.put("status", status == null ? "" : status.getAttribute("Value"));
			r.put("destination", resp.getAttribute("Destination"));

			// exactly one Assertion, a child of the Response, signed by the IdP
			List<Element> assertions = children(resp, NS_ASSERTION, "Assertion");
			if (assertions.size() != 1) {
				return fail(r, "expected one saml:Assertion, found " + assertions.size());
			}
			Element assertion = assertions.get(0);
			String id = assertion.getAttribute("ID");
			// only the Assertion's ID is registered (the Response of this IdP carries the same value)
			assertion.setIdAttributeNS(null, "ID", true);
			List<Element> sigs = children(assertion, XMLSignature.XMLNS, "Signature");
			if (sigs.size() != 1) {
				return fail(r, "the saml:Assertion has no ds:Signature");
			}
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			DOMValidateContext ctx = new DOMValidateContext(idpCert.getPublicKey(), sigs.get(0));
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
			XMLSignature sig = fac.unmarshalXMLSignature(ctx);
			List<?> refs = sig.getSignedInfo().getReferences();
			// Only a signature inside the Assertion counts. A signature on the Response itself is
			// neither required nor checked here.
			if (refs.size() != 1 || !("#" + id).equals(((Reference) refs.get(0)).getURI())) {
				return fail(r, "the signature does not cover the saml:Assertion " + id);
			}
			boolean valid = sig.validate(ctx);
			r.put("signature", valid ? "valid" : "invalid");
			if (!valid) {
				return fail(r, "signature invalid (digest " + ((Reference) refs.get(0)).validate(ctx) + ")");
			}

			Element issuer = first(assertion, NS_ASSERTION, "Issuer");
			r.put("issuer", text(issuer));
			Element nameId = first(assertion, NS_ASSERTION, "NameID");
			r.put("nameId", text(nameId));
			Element cond = first(assertion, NS_ASSERTION, "Conditions");
			Element scd = first(assertion, NS_ASSERTION, "SubjectConfirmationData");
			r.put("issueInstant", assertion.getAttribute("IssueInstant"));
			r.put("notBefore", cond == null ? "" : cond.getAttribute("NotBefore"));
			r.put("notOnOrAfter", cond == null ? "" : cond.getAttribute("NotOnOrAfter"));
			r.put("recipient", scd == null ? "" : scd.getAttribute("Recipient"));
			r.put("audience", text(first(assertion, NS_ASSERTION, "Audience")));
			NodeList attrs = assertion.getElementsByTagNameNS(NS_ASSERTION, "Attribute");
			for (int i = 0; i < attrs.getLength(); i++) {
				Element a = (Element) attrs.item(i);
				// Only the first AttributeValue of each Attribute is kept, so a multi-valued
				// attribute shows one value. If two Attributes share a Name, the later one wins.
				r.put("attr." + a.getAttribute("Name"), text(first(a, NS_ASSERTION, "AttributeValue")));
			}

			if (!SUCCESS.equals(r.get("status"))) {
				return fail(r, "status " + r.get("status"));
			}
			String acs = base + "acs";
			if (!acs.equals(r.get("destination")) || !acs.equals(r.get("recipient"))) {
				return fail(r, "Destination/Recipient is not " + acs);
			}
			if (!base.equals(r.get("audience"))) {
				return fail(r, "Audience is not " + base);
			}
			Date nb = parseTime(r.get("notBefore"));
			Date noa = parseTime(r.get("notOnOrAfter"));
			Date scdNoa = scd == null ? null : parseTime(scd.getAttribute("NotOnOrAfter"));
			if (nb == null || noa == null || scdNoa == null) {
				return fail(r, "NotBefore/NotOnOrAfter missing or not a time");
			}
			// a minute of clock skew, as SPs allow
			if (now.getTime() + 60000L < nb.getTime()) {
				return fail(r, "not valid yet (NotBefore " + r.get("notBefore") + ")");
			}
			if (!now.before(noa) || !now.before(scdNoa)) {
				return fail(r, "expired (NotOnOrAfter " + r.get("notOnOrAfter") + ")");
			}
			if (r.get("nameId").isEmpty()) {
				return fail(r, "empty NameID");
			}
			r.put("verified", "true");
			return r;
		} catch (Exception e) {
			return fail(r, e.toString());
		}
	}

	/**
	 * xs:dateTime in the standard form this IdP writes (2030-01-02T03:04:05.678Z) or with a numeric offset
	 * (yyyy-MM-dd'T'HH:mm:ss.SZ in UTC, e.g. 2030-01-02T03:04:05.678+0000); null if neither.
	 */
	static Date parseTime(String s) {
		if (s == null || s.isEmpty()) return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(s, pos);
		if (d != null && pos.getIndex() == s.length()) return d;
		try {
			return Date.from(OffsetDateTime.parse(s).toInstant());
		} catch (RuntimeException e) {
			return null;
		}
	}

	static Map<String, String> fail(Map<String, String> r, String why) {
		r.put("verified", "false");
		r.put("error", why);
		return r;
	}

	static Element first(Element parent, String ns, String name) {
		NodeList l = parent.getElementsByTagNameNS(ns, name);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	static List<Element> children(Element parent, String ns, String name) {
		List<Element> l = new java.util.ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
				l.add((Element) n);
			}
		}
		return l;
	}

	static String text(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	static String page(Map<String, String> r) {
		StringBuilder b = new StringBuilder();
		b.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>SAML SP stand-in</title></head><body>\n");
		if (r.isEmpty()) {
			b.append("<p>No SAMLResponse received yet. Metadata: <a href=\"/metadata\">/metadata</a></p>\n");
		} else {
			b.append("<h1>").append("true".equals(r.get("verified")) ? "SAMLResponse verified" : "SAMLResponse refused")
					.append("</h1>\n<table border=\"1\">\n");
			for (Map.Entry<String, String> e : r.entrySet()) {
				if (e.getKey().equals("xml")) continue;
				b.append("<tr><th>").append(esc(e.getKey())).append("</th><td id=\"").append(esc(e.getKey()))
						.append("\">").append(esc(e.getValue())).append("</td></tr>\n");
			}
			b.append("</table>\n");
			if (r.containsKey("xml")) b.append("<pre>").append(esc(r.get("xml"))).append("</pre>\n");
		}
		return b.append("</body></html>\n").toString();
	}

	/** The document as text, indented (for the page; the signature was checked on the bytes received). */
	static String pretty(Document d) {
		try {
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(d), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			return e.toString();
		}
	}

	static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : body.split("&")) {
			if (kv.isEmpty()) continue;
			String[] p = kv.split("=", 2);
			m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	static byte[] readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
