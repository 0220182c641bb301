/*
 * Builds an XML reply as a DOM document whose root "smx" always starts with a status element and a
 * message element, the message text being looked up through SMXBridgeMessageBundle. Both
 * constructors funnel into init, which creates the document and these two elements. Subclasses
 * then add more elements through the appendNewElement helpers, which find a parent by its tag
 * name. writeResponse finally serializes the whole document to the HTTP response with no-cache
 * headers.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.caldabex.nanako.util.Utils;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class BaseXmlMsg implements XmlMsg {
	private static Logger	logger       = Logger.getLogger(BaseXmlMsg.class.getName());
	/**
	 * Read once at class load, so a later change of the log level does not switch this class's
	 * debug output on or off.
	 */
	private static boolean	LOGGER_DEBUG = logger.isDebugEnabled();


	/**
	 * Created in init and shared by every helper below; all element lookups and creations go
	 * through this one document.
	 */
	private Document				doc;

	/**
	 * Built in init from BASE_MESSAGE and the caller's locale and language; each
	 * createBundleMessage overload delegates to it.
	 */
	private SMXBridgeMessageBundle	bundle;
	
	private static final String		CONTENT_TYPE                = "text/xml; charset=UTF-8";
	private static final String		HEADER_CACHE_CONTROL        = "Cache-Control";
	private static final String		HEADER_CACHE_CONTROL_VALUE  = "no-cache";
	private static final String		HEADER_PRAGRM               = "Pragma";
	private static final String		HEADER_PRAGRM_VALUE         = "no-cache";
	private static final String		DATA_HEADER_EXPIRES         = "Expires";
	/**
	 * Passed to setDateHeader as milliseconds since the epoch, so Expires carries a date already
	 * in the past, matching the no-cache headers.
	 */
	private static final long		DATA_HEADER_EXPIRES_VALUE   = 0L;
	private static final String		TAG_ROOT                    = "smx";
	private static final String		TAG_STATUS                  = "st";
	private static final String		TAG_MESSAGE                 = "msg";

	/**
	 * Protected element and attribute names for subclasses; like the private tags above, they are
	 * used as element names under the root.
	 */
	protected static final String	TAG_CONFTYPE                = "conf";
	protected static final String	TAG_CHARCHECK               = "cchk";
	protected static final String	TAG_MATRIXSEED              = "sd";
	protected static final String	TAG_CHANGESEED              = "chsd";
	protected static final String	TAG_CHANCE                  = "ch";
	protected static final String	TAG_PASSWORDINFO            = "pass";
	protected static final String	TAG_NEWS                    = "news";
	protected static final String	TAG_NEWSTITLE               = "titl";
	protected static final String	TAG_NEWSMSG                 = "nmsg";
	protected static final String	ATTR_ORDER                  = "order";
	protected static final String	TAG_LASTLOGINDATE           = "lldt";
	protected static final String	TAG_PASSWORDTERM            = "term";
	protected static final String	TAG_DATELOCK                = "dtlk";

	/**
	 * Bundle names handed to SMXBridgeMessageBundle for every message built by this class and its
	 * subclasses.
	 */
	private static final String[]	BASE_MESSAGE                = {"msg/nanakomsg", "msg/login" };
	
	protected static final String EXCEPTION_NULL = "Argument Null Pointer";
	protected static final String EXCEPTION_ILLEGAL = "Illegal Exception";

	/**
	 * A null ro is rejected before its status and message are read; otherwise this behaves like
	 * the int/String constructor.
	 */
	public BaseXmlMsg(Locale locale, String language, RO_BridgeKeep ro) throws ServletException {
		super();
		if (LOGGER_DEBUG)
			logger.debug("BaseXmlMsg");
		
		if(null == ro) {
			logger.error("RO_BridgeKeep null pointer");
			throw new ServletException(EXCEPTION_NULL);
		}
		init(locale, language, ro.getStatus(), ro.getMessage());
	}
	
	public BaseXmlMsg(Locale locale, String language, int statusCode, String messageText) throws ServletException {
		super();
		init(locale, language, statusCode, messageText);
	}
	
	/**
	 * The order matters: the bundle must exist before createBundleMessage is called, and the root
	 * must be attached before any appendNewElement4Root call, because a null parent tag resolves
	 * to the document element.
	 */
	private void init(Locale locale, String language, int statusCode, String messageText) throws ServletException{
		if (LOGGER_DEBUG)
			logger.debug("init");
		
		bundle = new SMXBridgeMessageBundle(BASE_MESSAGE, locale, language);

		
		try {
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = documentFactory.newDocumentBuilder();
			doc = builder.newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			logger.fatal("DocumentBuilder throw ParserConfigurationException:" + e.getMessage());
			throw new ServletException(e);
		}
		
		Element root = doc.createElement(BaseXmlMsg.TAG_ROOT);
		doc.appendChild(root);
		if(!appendNewElement4Root(TAG_STATUS, statusCode)) {
			logger.fatal("failed appned STATUS ");
			throw new ServletException(EXCEPTION_ILLEGAL);
		}
		// Only a ':' after the first character triggers the split; Utils.convMessageCode gives the
		// bundle key and Utils.convMessageArgu its argument(s). Text without ':' or starting with
		// ':' is used whole as the key.
		if(messageText.indexOf(":") > 0) {
			String code = Utils.convMessageCode(messageText, ":");
			if(!appendNewElement4Root(TAG_MESSAGE, createBundleMessage(code, Utils
					.convMessageArgu(messageText, ":")))) {
				logger.fatal("failed append MESSAGE");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
		} else {
			if(!appendNewElement4Root(TAG_MESSAGE, createBundleMessage(messageText))) {
				logger.fatal("failed append MESSAGE");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
		}
	}
	
	/**
	 * Swaps the text of the single msg element. It returns false when findOnlyElementByTagName
	 * does not find exactly one msg element.
	 */
	protected boolean setMessage(String messageText) {
		Element message = findOnlyElementByTagName(TAG_MESSAGE);
		if(null == message)
			return false;
		Node nodeText = message.getFirstChild();
		message.removeChild(nodeText);
		
		setText(message, messageText);
		
		return true;
	}

	@Override
	public void writeResponse(HttpServletResponse res) throws ServletException, IOException {
		if (LOGGER_DEBUG)
			logger.debug("writeResponse");
		
		if(null == res){
			logger.error("HttpServletResponse null pointer");
			throw new ServletException(EXCEPTION_NULL);
		}
		
		res.setContentType(CONTENT_TYPE);
		res.setHeader(HEADER_CACHE_CONTROL, HEADER_CACHE_CONTROL_VALUE);
		res.setHeader(HEADER_PRAGRM, HEADER_PRAGRM_VALUE);
		res.setDateHeader(DATA_HEADER_EXPIRES, DATA_HEADER_EXPIRES_VALUE);

		PrintWriter writer = res.getWriter();
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer former = factory.newTransformer();
			// A Transformer made without a stylesheet copies the DOM unchanged into the writer as
			// XML text.
			former.transform(new DOMSource(doc), new StreamResult(writer));
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			logger.fatal("Transformer throw TransformerConfigurationException:" + e.getMessage());
			throw new ServletException(e);
		} catch (TransformerException e) {
			e.printStackTrace();
			logger.fatal("Transformer throw TransformerException:" + e.getMessage());
			throw new ServletException(e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * A null or empty name returns the root element. Otherwise it returns an element only when
	 * exactly one element in the whole document has that tag; zero or several matches return null,
	 * which makes appendNewElement fail for a parent tag that is repeated.
	 */
	protected Element findOnlyElementByTagName(String name) {
		Element element = null;
		if((null == name) || (name.equals(""))) {
			element = doc.getDocumentElement();
		} else {
			NodeList lst = doc.getElementsByTagName(name);
			if(lst.getLength() == 1) {
				element = (Element) lst.item(0);
			}
		}
		return element;
	}
	
	/**
	 * Appends a new text node rather than replacing existing text; a null value leaves the element
	 * unchanged. It returns the element so it can be passed straight to appendChild.
	 */
	protected Element setText(Element element, String value) {
		if((element != null) && (value != null)) {
			Text text = doc.createTextNode(value);
			element.appendChild(text);
		}
		return element;
	}
	
	/**
	 * Adds an element whose text is the empty string, usually as a container for later children.
	 */
	protected boolean appendNewElement4Root(String tag) {
		return appendNewElement4Root(tag, "");
	}
	
	protected boolean appendNewElement4Root(String tag, int value) {
		return appendNewElement4Root(tag, String.valueOf(value));
	}

	protected boolean appendNewElement4Root(String tag, String value) {
		return appendNewElement4Root(tag, value, null);
	}
	
	protected boolean appendNewElement4Root(String tag, int value, Map<String, String> attributes) {
		return appendNewElement4Root(tag, String.valueOf(value), attributes);
	}

	/**
	 * A null parent tag makes findOnlyElementByTagName return the root, so all
	 * appendNewElement4Root overloads end here with the root as parent.
	 */
	protected boolean appendNewElement4Root(String tag, String value, Map<String, String> attributes) {
		return appendNewElement(null, tag, value, attributes);
	}

	protected boolean appendNewElement(String tagParent, String tag) {
		return appendNewElement(tagParent, tag, "");
	}
	
	protected boolean appendNewElement(String tagParent, String tag, int value) {
		return appendNewElement(tagParent, tag, String.valueOf(value));
	}

	protected boolean appendNewElement(String tagParent, String tag, String value) {
		return appendNewElement(tagParent, tag, value, null);
	}
	
	protected boolean appendNewElement(String tagParent, String tag, int value, Map<String, String> attributes) {
		return appendNewElement(tagParent, tag, String.valueOf(value), attributes);
	}

	/**
	 * It returns false for a null or empty tag, a null value, or a parent tag that does not match
	 * exactly one element. Every int overload converts the number with String.valueOf first, e.g.
	 * 3 becomes "3".
	 */
	protected boolean appendNewElement(String tagParent, String tag, String value, Map<String, String> atributes) {
		if((null == tag) || (tag.equals(""))
				|| (null == value))
			return false;
		Element parent = findOnlyElementByTagName(tagParent);
		if(parent == null)
			return false;
		
		Element element = doc.createElement(tag);
		
		if (element != null) {
			if(null != atributes) {
				for (Map.Entry<String, String> entry : atributes.entrySet()) {
					// A null or empty key or a null value aborts with false. Attributes already
					// set stay only on the detached element, which is never added to the document.
					if((null == entry.getKey()) || (entry.getKey().equals("")) || (null == entry.getValue())){
						return false;
					}
					element.setAttribute(entry.getKey(), entry.getValue());
				}
			}
			// The element is attached only after all attributes pass, so a failed call leaves the
			// document unchanged.
			parent.appendChild(setText(element, value));
			return true;
		}
		return false;
	}
	
	/**
	 * The three overloads differ only in how many message arguments they pass on to the bundle.
	 */
	protected String createBundleMessage(String msgCode) {
		return bundle.getMessage(msgCode);
	}

	protected String createBundleMessage(String msgCode, String arg1) {
		return bundle.getMessage(msgCode, arg1);
	}

	protected String createBundleMessage(String msgCode, String[] arg) {
		return bundle.getMessage(msgCode, arg);
	}

}
