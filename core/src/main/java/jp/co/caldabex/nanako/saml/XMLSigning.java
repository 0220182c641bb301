/*
 * Signs one SAML 2.0 assertion inside a response string with an enveloped XML signature.
 * doXmlSigning first calls loadKey, which fills the static key and certificate from the configured
 * keystore once and keeps them for later calls. It then parses the string, finds the assertion by
 * its ID, builds a SHA-256 reference and signature, places ds:Signature after the Issuer, and
 * writes the tree back to a string. getCNfromCertificate reads the same loaded certificate, and
 * every failure reaches the caller as SAMLException.
 */
package jp.co.caldabex.nanako.saml;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *
 *  SAMLアサーションのXML署名クラス.<br>
 *  <br>
 *  設定 (user.properties) で指定されたキーストアの秘密鍵と証明書で、
 *  SAMLアサーションにエンベロープ署名 (XML Signature) を付けます.<br>
 *  <ul>
 *  <li>saml.keystore : キーストアファイルのパス (PKCS12またはJKS)</li>
 *  <li>saml.keystore.password : キーストアのパスワード</li>
 *  <li>saml.key.alias : 署名に使う鍵の別名 (省略時はキーストア内の最初の鍵)</li>
 *  <li>saml.key.password : 鍵のパスワード (省略時はキーストアのパスワード)</li>
 *  </ul>
 *
 */
public class XMLSigning {
	private static Logger logger = Logger.getLogger(XMLSigning.class.getName());

	/** SAML2.0 アサーションの名前空間. */
	private static final String NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

	/** 設定キー : キーストアファイルのパス. */
	public static final String KEY_KEYSTORE = "saml.keystore";
	/** 設定キー : キーストアのパスワード. */
	public static final String KEY_KEYSTORE_PASSWORD = "saml.keystore.password";
	/** 設定キー : 鍵の別名. */
	public static final String KEY_ALIAS = "saml.key.alias";
	/** 設定キー : 鍵のパスワード. */
	public static final String KEY_PASSWORD = "saml.key.password";

	/** 署名用の秘密鍵 (初回に読み込み). */
	private static PrivateKey privateKey = null;
	/** 署名用の証明書 (初回に読み込み). */
	private static X509Certificate certificate = null;

	/**
	 * Only static methods are offered, so the private constructor prevents instances.
	 */
	private XMLSigning() {
	}

	/**
	 * XML署名.<br>
	 * IDがassertionIDのsaml:Assertion要素にエンベロープ署名を付けます.<br>
	 * 署名 (ds:Signature) はSAML2.0のスキーマに従い、アサーションのsaml:Issuerの直後に置きます.<br>
	 * @param xml 署名対象SAMLResponse文字列
	 * @param assertionID アサーションID
	 * @return 署名済みSAMLResponse文字列
	 * @throws SAMLException XML署名時の例外
	 */
	public static String doXmlSigning(String xml, String assertionID) throws SAMLException {
		if (xml == null || assertionID == null) {
			throw new SAMLException("XML signing target is null.");
		}
		loadKey();

		try {
			Document doc = parse(xml);

			// 署名対象のアサーションを探す (アサーションのIDで探す。samlp:Responseは別のIDを持つ)
			Element assertion = null;
			// The search covers the whole tree in document order, so when several assertions share
			// an ID only the first match is signed.
			NodeList list = doc.getElementsByTagNameNS(NS_ASSERTION, "Assertion");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				if (assertionID.equals(e.getAttribute("ID"))) {
					assertion = e;
					break;
				}
			}
			if (assertion == null) {
				logger.error("Assertion not found. ID=" + assertionID);
				throw new SAMLException("Assertion not found.");
			}
			// 参照URI "#ID" で引けるようにID属性として登録
			assertion.setIdAttributeNS(null, "ID", true);

			// saml:Issuerの直後に署名を挿入
			Node next = null;
			NodeList issuers = assertion.getElementsByTagNameNS(NS_ASSERTION, "Issuer");
			// The Issuer must be a direct child; if it is absent or nested deeper, the signature
			// goes before the first child. If the Issuer is the last child, next is null.
			if (issuers.getLength() > 0 && issuers.item(0).getParentNode() == assertion) {
				next = issuers.item(0).getNextSibling();
			} else {
				next = assertion.getFirstChild();
			}

			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

			List<Transform> transforms = new ArrayList<Transform>();
			// The enveloped transform leaves the signature out of its own digest, and exclusive
			// canonicalization keeps the digest independent of namespace declarations on ancestor
			// elements.
			transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			transforms.add(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));

			// "#ID" resolves only because the ID attribute was registered as an ID above; without
			// that registration, dereferencing the reference fails during signing.
			Reference ref = fac.newReference("#" + assertionID,
					fac.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);

			// The signature algorithm follows the private key's type; for example, an RSA key
			// gives RSA_SHA256.
			SignedInfo si = fac.newSignedInfo(
					fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(getSignatureMethod(privateKey), null),
					Collections.singletonList(ref));

			KeyInfoFactory kif = fac.getKeyInfoFactory();
			X509Data x509 = kif.newX509Data(Collections.singletonList(certificate));
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(x509));

			// When next is null the signature is appended as the assertion's last child; otherwise
			// it is inserted before next.
			DOMSignContext dsc = (next == null)
					? new DOMSignContext(privateKey, assertion)
					: new DOMSignContext(privateKey, assertion, next);
			dsc.setDefaultNamespacePrefix("ds");

			XMLSignature signature = fac.newXMLSignature(si, ki);
			signature.sign(dsc);

			return toString(doc);

		} catch (SAMLException e) {
			// SAMLExceptions raised above, such as a missing assertion, pass through unchanged;
			// any other parser, transform or signing exception becomes a generic signing failure.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("XML signing failed: " + e);
			throw new SAMLException("XML signing failed.");
		}
	}

	/**
	 * 署名用証明書のサブジェクトのCNを取得.<br>
	 * SAMLのIssuerに使います.<br>
	 * @return CN
	 * @throws SAMLException キーストアの読み込みに失敗した場合、CNが無い場合
	 */
	public static String getCNfromCertificate() throws SAMLException {
		// This triggers the same one-time keystore load that signing uses, so the CN is read from
		// the signing certificate.
		loadKey();

		String dn = certificate.getSubjectX500Principal().getName();
		try {
			LdapName name = new LdapName(dn);
			// RDNは末尾から並ぶため、最も具体的なCN (最後に見つかったもの) を使う
			String cn = null;
			// For example, the subject "CN=a,OU=x,CN=b" is listed as CN=b, OU=x, CN=a, so the loop
			// ends with cn = "a".
			for (Rdn rdn : name.getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					cn = rdn.getValue().toString();
				}
			}
			// A subject with no CN is an error rather than an empty Issuer.
			if (cn == null) {
				logger.error("CN not found in certificate subject: " + dn);
				throw new SAMLException("CN not found in certificate.");
			}
			return cn;
		} catch (javax.naming.InvalidNameException e) {
			logger.error("Illegal certificate subject: " + dn);
			throw new SAMLException("Illegal certificate subject.");
		}
	}

	/**
	 * キーストアから署名用の秘密鍵と証明書を読み込む.<br>
	 * 読み込めた鍵は保持し、以後は読み込みません.<br>
	 * @throws SAMLException 読み込みに失敗した場合
	 */
	private static synchronized void loadKey() throws SAMLException {
		// Both values are assigned together only after every check passes, so a failed load leaves
		// them null and a later call tries again. The method is synchronized, so concurrent first
		// calls load the store once.
		if (privateKey != null && certificate != null) {
			return;
		}

		String path;
		String storePass;
		String alias;
		String keyPass;
		try {
			path = Utilities.getUserProperty(KEY_KEYSTORE);
			storePass = Utilities.getUserProperty(KEY_KEYSTORE_PASSWORD);
			alias = Utilities.getUserProperty(KEY_ALIAS);
			keyPass = Utilities.getUserProperty(KEY_PASSWORD);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SAMLException("Failed to read the keystore settings.");
		}
		if (path == null || path.length() == 0) {
			logger.error(KEY_KEYSTORE + " is not set.");
			throw new SAMLException(KEY_KEYSTORE + " is not set.");
		}
		char[] storePassword = (storePass == null) ? null : storePass.toCharArray();
		// An absent or empty key password falls back to the store password, as for a store that
		// uses one password for both.
		char[] keyPassword = (keyPass == null || keyPass.length() == 0) ? storePassword : keyPass.toCharArray();

		InputStream in = null;
		try {
			// JDK既定の型 (PKCS12) はJKSのファイルも読める
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			in = new FileInputStream(path);
			ks.load(in, storePassword);

			// With no alias configured, certificate-only entries are skipped and the first key
			// entry in the store's alias enumeration is used.
			if (alias == null || alias.length() == 0) {
				alias = null;
				for (String a : Collections.list(ks.aliases())) {
					if (ks.isKeyEntry(a)) {
						alias = a;
						break;
					}
				}
				if (alias == null) {
					throw new SAMLException("No key in the keystore.");
				}
			}

			// getKey returns null for a missing alias, and a secret key is not a PrivateKey. Both
			// fail this test and are reported as a missing private key.
			Key key = ks.getKey(alias, keyPassword);
			if (!(key instanceof PrivateKey)) {
				logger.error("Private key not found. alias=" + alias);
				throw new SAMLException("Private key not found.");
			}
			Certificate cert = ks.getCertificate(alias);
			if (!(cert instanceof X509Certificate)) {
				logger.error("X.509 certificate not found. alias=" + alias);
				throw new SAMLException("Certificate not found.");
			}

			privateKey = (PrivateKey) key;
			certificate = (X509Certificate) cert;
			if (logger.isDebugEnabled()) {
				logger.debug("Signing key loaded: " + path + " alias=" + alias
						+ " subject=" + certificate.getSubjectX500Principal().getName());
			}
		} catch (SAMLException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Failed to load the keystore: " + path);
			throw new SAMLException("Failed to load the keystore.");
		} finally {
			// The stream is closed on every path; a close failure is only printed, so it cannot
			// replace the load result or its exception.
			if (in != null) {
				try {
					in.close();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 鍵の種類に合った署名方式 (SHA-256) を返す.<br>
	 */
	private static String getSignatureMethod(PrivateKey key) {
		String alg = key.getAlgorithm();
		if ("EC".equals(alg)) {
			return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
		}
		if ("DSA".equals(alg)) {
			return SignatureMethod.DSA_SHA256;
		}
		return SignatureMethod.RSA_SHA256;
	}

	/**
	 * 名前空間を有効にしてXML文字列を解析する (DTD・外部実体は読まない).<br>
	 */
	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for getElementsByTagNameNS to match the saml:Assertion
		// and saml:Issuer elements.
		dbf.setNamespaceAware(true);
		// A document with a DOCTYPE fails to parse, so no DTD or external entity is read. If the
		// parser lacks this feature, setFeature throws and the caller reports a signing failure.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * DOMを文字列に変換する (整形はしない。署名後の内容を変えないため).<br>
	 * XML宣言のencodingは入力の宣言 (domToStringのEUC-JP) のままになる.<br>
	 */
	private static String toString(Document doc) throws Exception {
		// The identity transformer writes into a StringWriter, so the result is a Java string
		// whatever encoding the XML declaration names.
		Transformer trans = TransformerFactory.newInstance().newTransformer();
		StringWriter sw = new StringWriter();
		trans.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}
}
