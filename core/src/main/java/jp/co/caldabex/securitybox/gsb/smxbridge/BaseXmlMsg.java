/*
 * Builds an XML reply in memory, with root smx holding a status st and a localized msg, lets
 * subclasses add more elements, then writes it to an HTTP response. Both constructors call init,
 * which creates the message bundle, the empty document and those first two children. The doc and
 * bundle fields are shared by every helper and exist only once init has run, so subclass code adds
 * elements only after super returns. The append overloads all end in appendNewElement, which finds
 * a parent by unique tag name (null or empty means the root) and reports failure as false rather
 * than throwing. writeResponse is the last step: it sets no-cache headers, serializes the document
 * and closes the writer.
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

/**
 * 基本XML電文設定クラス
 * 共通設定部分を定義する
 *
 */
public class BaseXmlMsg implements XmlMsg {
	/** ロガー */
	private static Logger logger = Logger.getLogger(BaseXmlMsg.class.getName());
	/** デバッグ出力最適化フラグ */
	private static boolean LOGGER_DEBUG = BaseXmlMsg.logger.isDebugEnabled();
	/** XML化 ドキュメント */
	private Document doc;
	/** 言語設定 */
	private SMXBridgeMessageBundle bundle;

	/* *************************************************************************
	 * HTTP/HTML ヘッダ
	 **************************************************************************/
	/** Content type */
	private static final String CONTENT_TYPE = "text/xml; charset=UTF-8";
	/** Cache-Control */
	private static final String HEADER_CACHE_CONTROL = "Cache-Control";
	/** no-cache */
	private static final String HEADER_CACHE_CONTROL_VALUE = "no-cache";
	/** Pragma */
	private static final String HEADER_PRAGRM = "Pragma";
	/** no-cache */
	private static final String HEADER_PRAGRM_VALUE = "no-cache";
	/** Expires */
	private static final String DATA_HEADER_EXPIRES = "Expires";
	/** Expires value */
	private static final long DATA_HEADER_EXPIRES_VALUE = 0L;

	/* *************************************************************************
	 * ＸＭＬタグ名
	 **************************************************************************/
	/** タグ:ルート */
	private static final String TAG_ROOT = "smx";
	/** タグ:ステータスコード */
	private static final String TAG_STATUS = "st";
	/** タグ:メッセージ */
	private static final String TAG_MESSAGE = "msg";

	/* *************************************************************************
	 * 各種ＸＭＬタグ名
	 **************************************************************************/
	/** タグ:Configration Type */
	protected static final String TAG_CONFTYPE = "conf";
	/** タグ:文字チェック情報 */
	protected static final String TAG_CHARCHECK = "cchk";
	/** タグ:マトリクスシード */
	protected static final String TAG_MATRIXSEED = "sd";
	/** タグ:変換シード */
	protected static final String TAG_CHANGESEED = "chsd";
	/** タグ:チャレンジ可能回数 */
	protected static final String TAG_CHANCE = "ch";

	/** タグ:パスワード設定情報 */
	protected static final String TAG_PASSWORDINFO = "pass";
	/** タグ:ニュース／前回ログイン日時／入力情報関連付け用 */
	protected static final String TAG_NEWS = "news";
	/** タグ:ニュースタイトル */
	protected static final String TAG_NEWSTITLE = "titl";
	/** タグ:ニュースメッセージ */
	protected static final String TAG_NEWSMSG = "nmsg";
	/** 属性:順番 */
	protected static final String ATTR_ORDER = "order";
	/** タグ:LAST DATE */
	protected static final String TAG_LASTLOGINDATE = "lldt";
	/** タグ:パスワード残り日数 */
	protected static final String TAG_PASSWORDTERM = "term";
	/** タグ:日付ロック */
	protected static final String TAG_DATELOCK	= "dtlk";

	/* *************************************************************************
	 * 使用メッセージバンドル定義
	 **************************************************************************/
	/** 基本メッセージバンドル */
	private static final String[] BASE_MESSAGE = {
		"msg/nanakomsg",
		"msg/login"};

	/* *************************************************************************
	 * その他各種定義
	 **************************************************************************/
	/** Exception:NULL参照エラー */
	protected static final String EXCEPTION_NULL = "Argument Null Pointer";
	/** Exception:不正な例外 */
	protected static final String EXCEPTION_ILLEGAL = "Illegal Exception";

	/* *************************************************************************
	 * Constructor
	 **************************************************************************/
	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param ro		：RO電文クラス
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public BaseXmlMsg(Locale locale, String language, RO_BridgeKeep ro)
		throws ServletException {
		// LOGGER_DEBUG is computed once when the class loads, so a debug level changed later at
		// run time is not seen by these guards.
		if (LOGGER_DEBUG) logger.debug("BaseXmlMsg");

		// ro is checked here because the next line reads its status and message, so a null record
		// becomes a ServletException instead of a NullPointerException.
		if (ro == null) {
			logger.error("RO_BridgeKeep null pointer");
			throw new ServletException(EXCEPTION_NULL);
		}

		this.init(locale, language, ro.getStatus(), ro.getMessage());
	}

	/**
	 * コンストラクタ
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param status	：ステータス
	 * @param messageCode	：メッセージ
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	public BaseXmlMsg(Locale locale, String language, int status, String messageCode)
		throws ServletException {
		// There is no null check on this path, so a null messageCode fails with a
		// NullPointerException at the colon test in init.
		this.init(locale, language, status, messageCode);
	}

	/**
	 * 内部初期化処理
	 * @param locale	：ロケール
	 * @param language	：言語
	 * @param status	：ステータス
	 * @param messageCode	：メッセージコード
	 * @throws ServletException	：何かの例外が発生した場合
	 */
	private void init(Locale locale, String language, int status, String messageCode)
		throws ServletException {
		// The order of steps matters: the bundle must exist before the message lookup, and the
		// root must be attached before any append. st is added before msg, giving
		// <smx><st>…</st><msg>…</msg></smx>; for example, status 0 becomes <st>0</st>.
		if (LOGGER_DEBUG) logger.debug("init");

		// 言語設定を行う
		this.bundle = new SMXBridgeMessageBundle(BASE_MESSAGE, locale, language);

		// DOMパーサ ファクトリを取得（必要となるDOMパーサを指定）
		try {
			// The builder is used only to create an empty document and never parses input. A
			// configuration failure is wrapped in ServletException so that callers handle a single
			// exception type.
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

			// DOMパーサ ファクトリからの新しいDocumentBuilderを取得
			DocumentBuilder builder = documentFactory.newDocumentBuilder();

			// XML空断片を生成
			this.doc = builder.newDocument();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			logger.fatal("DocumentBuilder throw ParserConfigurationException:" + e.getMessage());
			throw new ServletException(e);
		}

		// 最上位にタグを生成
		Element root = this.doc.createElement(TAG_ROOT);
		// The root must be the document element before appendNewElement4Root runs, because a null
		// parent name is resolved through getDocumentElement.
		this.doc.appendChild(root);

		// ステータスコードをセット
		if (!this.appendNewElement4Root(TAG_STATUS, status)) {
			logger.fatal("failed appned STATUS ");
			throw new ServletException(EXCEPTION_ILLEGAL);
		}

		// メッセージコードをセット
		if (messageCode.indexOf(":") > 0) {
			// The test looks only at the first colon and needs it at index 1 or later. Such a code
			// goes through Utils.convMessageCode and Utils.convMessageArgu, both given ":", to
			// obtain the bundle key and the argument value(s). A code with no colon, or one
			// starting with ':', is looked up whole.
			String code = Utils.convMessageCode(messageCode, ":");
			if (!this.appendNewElement4Root(
						TAG_MESSAGE,
						this.createBundleMessage(code, Utils.convMessageArgu(messageCode, ":")))) {
				// If the bundle text comes back null, appendNewElement rejects it and construction
				// ends with ServletException.
				logger.fatal("failed append MESSAGE");
				throw new ServletException(EXCEPTION_ILLEGAL);
			}
		} else if (!this.appendNewElement4Root(
                    TAG_MESSAGE,
                    this.createBundleMessage(messageCode))) {
			logger.fatal("failed append MESSAGE");
			throw new ServletException(EXCEPTION_ILLEGAL);
		}
	}

	/**
	 * メッセージセット処理
	 * @param messageCode	：メッセージコード
	 * @return	true：成功、false=失敗
	 */
	protected boolean setMessage(String messageCode) {
		// The value is written as given, without a bundle lookup, so callers pass resolved text,
		// as ConfirmNGMsg does. The method returns false when zero msg elements exist, or more
		// than one.
		Element message = this.findOnlyElementByTagName(TAG_MESSAGE);
		if (message == null) return (false);
		// After a successful init, msg holds one text child, because setText adds a node even for
		// an empty string. Removing that child first leaves only the new text.
		Node nodeText = message.getFirstChild();
		// 既存のテキストを削除する
		message.removeChild(nodeText);
		// テキストをセットする
		this.setText(message, messageCode);
		return (true);
	}

	/**
	 * XML電文をレスポンス出力する
	 * @param res	：HttpServletResponse
	 * @throws ServletException	：何かの例外が発生した場合
	 * @throws IOException 		：入出力例外
	 */
	@Override
	public void writeResponse(HttpServletResponse res)
		throws ServletException, IOException {
		// Each call creates a new TransformerFactory and Transformer. No output properties are
		// set, so the DOM is copied to the writer by the default identity transform.
		if (LOGGER_DEBUG) logger.debug("writeResponse");

		// 基本設定項目をセットする
		if (res == null) {
			logger.error("HttpServletResponse null pointer");
			throw new ServletException(EXCEPTION_NULL);
		}
		// The content type and charset are set before getWriter, because a charset given after the
		// writer is obtained does not change the writer's encoding.
		res.setContentType(CONTENT_TYPE);
		res.setHeader(HEADER_CACHE_CONTROL, HEADER_CACHE_CONTROL_VALUE);
		res.setHeader(HEADER_PRAGRM, HEADER_PRAGRM_VALUE);
		res.setDateHeader(DATA_HEADER_EXPIRES, DATA_HEADER_EXPIRES_VALUE);

		// データを作成する
		PrintWriter writer = res.getWriter();
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer former = factory.newTransformer();
			former.transform(new DOMSource(this.doc), new StreamResult(writer));
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			logger.fatal("Transformer throw TransformerConfigurationException:" + e.getMessage());
			throw new ServletException(e);
		} catch (TransformerException e) {
			e.printStackTrace();
			logger.fatal("Transformer throw TransformerException:" + e.getMessage());
			throw new ServletException(e);
		} finally {
			// The writer is closed in finally, on success and on failure alike, so this call
			// completes the response body.
			if (writer != null) writer.close();
		}
	}

	/* *************************************************************************
	 * 便利メソッド
	 **************************************************************************/
	/**
	 * 指定されたタグ名から一意な要素を取得する
	 *  もし取得できない場合はnullを返す
	 * @param tagName
	 * @return	一意な要素 null は例外
	 */
	protected Element findOnlyElementByTagName(String tagName) {
		// The method returns the root for a null or empty name, otherwise the single element with
		// that tag. It returns null when there are no matches or several.
		Element element = null;

		if (tagName == null || tagName.equals("")) {
			element = this.doc.getDocumentElement();
		} else {
			// getElementsByTagName searches the whole document at any depth. A repeated name such
			// as nmsg therefore yields null, so any tag used as a parent must occur exactly once.
			NodeList lst = this.doc.getElementsByTagName(tagName);
			// 一意に見つかればＯＫ
			if (lst.getLength() == 1) {
				element = (Element) lst.item(0);
			}
		}
		return (element);
	}

	/**
	 * 指定された要素に、指定された値を持ったテキストノードを
	 *  Childに設定する
	 * @param element	：対象の要素
	 * @param value		：値
	 * @return	設定が完了したElement
	 */
	protected Element setText(Element element, String value) {
		// A null element or value leaves the tree unchanged and returns the element as given. An
		// empty string still gets its own empty text node.
		if (element != null && value != null) {
			Text text = this.doc.createTextNode(value);
			element.appendChild(text);
		}
		return (element);
	}

	/**
	 * ROOTに新しい要素を生成してセットする
	 * @param tagName
	 * @return	成功/失敗
	 */
	protected boolean appendNewElement4Root(String tagName) {
		// An empty value creates an element with only an empty text node; NewsMsg uses this for
		// its news container.
		return (this.appendNewElement4Root(tagName, ""));
	}
	/**
	 * The int overloads convert with String.valueOf; for example, -1 becomes the text "-1".
	 */
	protected boolean appendNewElement4Root(String tagName, int value) {
		return (this.appendNewElement4Root(tagName, String.valueOf(value)));
	}
	protected boolean appendNewElement4Root(String tagName, String value) {
		return (this.appendNewElement4Root(tagName, value, null));
	}
	protected boolean appendNewElement4Root(String tagName, int value, Map<String, String> atribute) {
		return (this.appendNewElement4Root(tagName, String.valueOf(value), atribute));
	}
	/**
	 * A null parent name makes findOnlyElementByTagName return the root, so these overloads always
	 * append directly under smx.
	 */
	protected boolean appendNewElement4Root(String tagName, String value, Map<String, String> atribute) {
		return (this.appendNewElement(null, tagName, value, atribute));
	}

	/**
	 * 指定されたタグ名の要素を見つけて、新しい要素をセットする
	 * @param parentTagName	：親となるタグ名列
	 * @param newTagName	：新しく生成するタグ名
	 * @return	成功/失敗
	 */
	protected boolean appendNewElement(String parentTagName, String newTagName) {
		// The overloads only fill in defaults: an empty value, a String value and a null attribute
		// map, all ending in the five-argument form.
		return (this.appendNewElement(parentTagName, newTagName, ""));
	}
	protected boolean appendNewElement(String parentTagName, String newTagName, int value) {
		return (this.appendNewElement(parentTagName, newTagName, String.valueOf(value)));
	}
	protected boolean appendNewElement(String parentTagName, String newTagName, String value) {
		return (this.appendNewElement(parentTagName, newTagName, value, null));
	}
	protected boolean appendNewElement(String parentTagName, String newTagName, int value, Map<String, String> atribute) {
		return (this.appendNewElement(parentTagName, newTagName, String.valueOf(value), atribute));
	}
	protected boolean appendNewElement(String parentTagName, String newTagName, String value, Map<String, String> atribute) {
		// 計算したタグ名の結果から、親とするタグを見つける
		Element parent = null;

		// 不正なタグは受け入れない
		if (newTagName == null || newTagName.equals("") || value == null) return (false);

		// タグ名列から親とすべきものを決める
		parent = this.findOnlyElementByTagName(parentTagName);

		// A missing or repeated parent tag returns false before anything is created, so the
		// document stays unchanged.
		if (parent == null) {
			return (false);
		}

		// 新しい要素を生成する
		Element element = this.doc.createElement(newTagName);
		if (element == null) {
			return (false);
		}

		// 属性がセットされているなら、新しい要素に属性を追加する
		if (atribute != null) {
			// An entry with a null or empty key, or a null value, returns false before the element
			// is attached. The element is dropped, along with any attributes already set on it,
			// and the tree stays unchanged.
			for (Map.Entry<String, String> attr : atribute.entrySet()) {
				if (attr.getKey() == null || attr.getKey().equals("") || attr.getValue() == null) {
					return (false);
				}

				// setAttribute takes the current string, so a caller may reuse one map and
				// overwrite its entries between calls, as NewsMsg does.
				element.setAttribute(attr.getKey(), attr.getValue());
			}
		}

		// 値をセットする
		parent.appendChild(this.setText(element, value));

		// The new element becomes the parent's last child, so the order of the append calls fixes
		// the order of the XML.
		return (true);
	}

	/**
	 * 指定されたメッセージとパラメータよりバンドル化した文字列を生成
	 * @return 部品化された文字列
	 */
	protected String createBundleMessage(String messageCode) {
		// The lookup uses the bundle built in init from the base message sets for the given locale
		// and language.
		return(this.bundle.getMessage(messageCode));
	}

	/**
	 * 指定されたメッセージとパラメータよりバンドル化した文字列を生成
	 * @return 部品化された文字列
	 */
	protected String createBundleMessage(String messageCode, String argument1) {
		// The single argument is passed to the bundle as a string, for example a chance count or a
		// number of days.
		return(this.bundle.getMessage(messageCode, argument1));
	}

	/**
	 * 指定されたメッセージとパラメータよりバンドル化した文字列を生成
	 * @return 部品化された文字列
	 */
	protected String createBundleMessage(String messageCode, String[] argument) {
		// This overload takes an array of arguments for messages with more than one parameter.
		return(this.bundle.getMessage(messageCode, argument));
	}
}
