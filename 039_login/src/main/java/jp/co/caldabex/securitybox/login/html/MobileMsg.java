/*
 * Builds the plain HTML pages sent to mobile phones during login and reads the single REPORT value
 * they post back. recvMessage takes REPORT from the Properties stored under the request attribute
 * QUERY_STRING. sendMessage renders a page into the shared buffer sb by calling setHttp, setHeader
 * and setBody in that order, then writes the encoded bytes with an exact Content-Length.
 * Subclasses override recvMessage and setBody, add paramCheck, and reuse setPostForm, setCancel
 * and charCheck. setPostForm and setBody read msg, servlet and cookieFlg, so they depend on
 * sendMessage having set those fields first.
 */
package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.nanako.common.CNSTD;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.ReportMsg;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;

import org.apache.log4j.Logger;

/**
 *携帯電話のIO形式レポートクラス。
 */
public class MobileMsg extends ReportMsg {

	/** ロガー */
	private static Logger logger = Logger.getLogger(MobileMsg.class.getName());

	/** ロガー レベルDEBUG 専用オプション */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/**
	 * Characters allowed in a login ID, or in its part before the domain separator; charCheck
	 * rejects any input character that is not found in this string.
	 */
	private static final String PMT_LOGIN    = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	/**
	 * Characters allowed in the part after the domain separator: letters, digits, '-', '.' and
	 * '_'.
	 */
	private static final String PMT_DOMAIN   = "-.0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
	/**
	 * Characters allowed in a password; unlike PMT_LOGIN it lacks '.', '@' and '`'.
	 */
	private static final String PMT_PASSWORD = "!\"#$%&'()*+,-/0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_abcdefghijklmnopqrstuvwxyz{|}~";

	/**
	 * Base names handed to MessageBundle on each request; keys such as charset, title and the
	 * error keys are looked up through them.
	 */
	protected static final String[] baseNames = { "msg/login", "msg/html",
		CNSTD.MSG_BASE_NAME };

	/** リソースバンドル */
	protected MessageBundle bundle;

	/** 共通メッセージクラスインスタンス */
	protected Message msg;

	/** 共通サーブレット */
	protected LoginServlet servlet;

	/** HTML出力バッファ */
	protected StringBuffer sb;

	/** クライアント環境 */
	protected ClientEnv_keep clEnv;

	/**Render後、フォームpost先を指定する際にcookie使用確認する為のフラグ*/
	protected boolean cookieFlg = false;

	/**
	 * オブジェクトを構築します。
	 * @param clEnv ClientEnv_keep
	 */
	public MobileMsg(ClientEnv_keep clEnv) {
		super();
		this.clEnv = clEnv;
	}

	/**
	 * リクエストを解析し、アプレットのパラメータ文字列配列を取得します。
	 * <p>デフォルト実装では、QueryStringに格納されている"REPORT"を取得するだけで、
	 * 値のチェックを行っていません。<br>
	 * <br>
	 * 個別の処理を行うインターフェースでは、オーバーライドして、
	 * アプレットのパラメータを解析し、パラメータ文字列配列を生成します。<br>
	 * 一部のアプレットのパラメータを変更する場合は、スーパークラスの処理の戻り値を活用します。</p>
	 * @param req HttpServletRequest
	 * @param servlet LoginServlet
	 * @return アプレットのパラメータ文字列配列
	 * @throws IOException
	 */
	public Object recvMessage(HttpServletRequest req, LoginServlet servlet)
			throws IOException {
		// The bundle follows the locale of this request; sendMessage builds it again before
		// rendering.
		bundle = new MessageBundle(baseNames, req.getLocale());
		// The attribute must hold a Properties; if the query has no REPORT, getProperty gives null
		// and the returned array holds a single null.
		final String str = ((Properties) req.getAttribute("QUERY_STRING"))
				.getProperty("REPORT");

		logHex("<RecvData>: ", str);

		final String[] strAry = { str };

		return strAry;
	}

    /**
	 * 携帯用ID／パスワードに使用可能な文字かチェックします。
	 * @param str 入力文字列ID/PW
	 * @param type メッセージタイプ
	 * @return エラーメッセージキー（問題がなければ空文字列）
	 */
    public String charCheck(String str,String type) {
		// An empty ID or password is refused before any other test. The length limit is 256
		// characters for "login" and 64 for any other type, so a 65-character password gives
		// STAT_NG_MAXLEN_PW_MIBILE.
		if(str.length() <= 0)return "STAT_NG_INPUT";
		int len;
		String[] chars, permit;
		if ("login".equals(type)) {
		    len = 256;
		} else {
		    len = 64;
		}
		if (str.length() > len) {
		    if ("login".equals(type)) {
			return "STAT_NG_MAXLEN_ID_MIBILE";
		    } else {
			return "STAT_NG_MAXLEN_PW_MIBILE";
		    }
		}

		if ("login".equals(type)) {
		    // Only the first separator splits the ID, and the remainder goes to the domain check.
		    // A separator at the very start or end leaves an empty part, which isMatch rejects,
		    // giving STAT_NG_CHAR.
		    int idx = str.indexOf(NWAPI.getDomainSeparator());
		    if (idx == -1) {
			chars = new String[] { str };
			permit = new String[] { PMT_LOGIN };
		    } else {
			chars = new String[] { str.substring(0,idx),
				str.substring(idx + 1,str.length()) };
			permit = new String[] { PMT_LOGIN, PMT_DOMAIN };
		    }
		} else {
		    chars = new String[] { str };
		    permit = new String[] { PMT_PASSWORD };
		}
		// chars and permit are paired by index, so the first part is tested against PMT_LOGIN and
		// the domain part against PMT_DOMAIN.
		for (int i = 0; i < chars.length; i++) {
		    if (!isMatch(chars[i], permit[i])) {
			return "STAT_NG_CHAR";
		    }
		}
		// The empty string means success; callers test its length rather than comparing against
		// null.
		return "";
    }
    /**
     * Returns true only when str is non-empty and each of its characters occurs in permit; for
     * example, "ab" against PMT_DOMAIN is true, but "a b" is false because a space is absent.
     */
    public boolean isMatch(String str, String permit) {
		int len_str = str.length();
		if (len_str == 0)return false;

		for (int i = 0; i < len_str; i++) {
			if (permit.indexOf(str.charAt(i)) == -1)return false;
		}
		return true;
    }

	public void sendMessage(HttpServletRequest req, HttpServletResponse res,
			Object obj, LoginServlet servlet) throws IOException {
		// Anything other than a Message is ignored and nothing is written to the response.
		if (!Message.class.isInstance(obj)) {
			return;
		}

		msg = (Message) obj;
		this.servlet = servlet;

		logHex(msg);

		// When a cookie header is present, setPostForm leaves the form URL unencoded. The flag is
		// never reset in this class, so it stays true for later calls on the same instance.
		if (req.getHeader("cookie") != null) {
			cookieFlg = true;
		}

		bundle = new MessageBundle(baseNames, req.getLocale());
		// Headers are set before any output. The page is assembled fully in sb first so that its
		// encoded length is known before writing.
		setHttp(res);
		sb = new StringBuffer(1024);
		sb.append("<html>");
		setHeader(res);
		setBody(req, res);
		sb.append("</html>");
		// The page is encoded with the bundle's charset, the same one named in Content-Type and in
		// the meta tag. Content-Length counts these bytes, not characters.
		final byte[] buff = sb.toString().getBytes(bundle.getMessage("charset"));
		if (LOGGER_DEBUG) {
			logger.debug("<ContentLength>: " + buff.length);
		}
		res.setContentLength(buff.length);
		final OutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

	/**
	 * HttpServletResponseをセットします。
	 * @param res HttpServletResponse
	 */
	protected void setHttp(HttpServletResponse res) {
		// An Expires date of zero is the epoch, a time in the past, so together with no-cache the
		// page is treated as already stale.
		final int exp_date = 0;

		res.setContentType("text/html;charset=" + bundle.getMessage("charset"));
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", exp_date);
	}

	/**
	 * HTMLヘッダーの内容をセットします。
	 * @param res HttpServletResponse
	 * @throws IOException
	 */
	protected void setHeader(HttpServletResponse res) throws IOException {
		sb.append("<head>");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		sb.append(bundle.getMessage("charset"));
		sb.append("\">");
		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
		sb.append("<title>");
		// title_hidden is used only when SHOW_SMX is "on" and useLoginPanel is "normal"; every
		// other combination shows title.
		if (clEnv.getProperty("SHOW_SMX").equals("on") &&
				servlet.useLoginPanel.equals("normal")) {
			sb.append(bundle.getMessage("title_hidden"));
		} else {
			sb.append(bundle.getMessage("title"));
		}
		sb.append("</title>");
		sb.append("</head>");
	}

	/**
	 * ボディタグの内容をセットします。
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws IOException
	 */
	protected void setBody(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		sb.append("<body>");
		sb.append("<div align=\"center\">");
		// emsg holds a bundle key; an empty string means no error, and the red line is skipped.
		String stat = msg.getEmsg();
		if (0 < stat.length()) {
			sb.append("<font color=\"#ff0000\">");
			sb.append(bundle.getMessage(stat));
			sb.append("</font><br>");
		}
		sb.append(bundle.getMessage("ERR_CONTACT"));
		sb.append("<br>");
		// This fallback page offers only a restart button, which posts PROC=doLoginID with an
		// empty hidden REPORT.
		setPostForm(res, "doLoginID", "hidden", bundle
				.getMessage("BTN_RESTART"));
		sb.append("</div>");
		sb.append("</body>");
	}

	/**
	 * POSTされるフォームタグの内容をセットします。
	 * @param res HttpServletResponse
	 * @param nextProc 次ステップ実行プロシージャ
	 * @param inputType 入力コントロールのタイプ
	 * @param submitValue SUBMIT用ラベル
	 * @throws IOException
	 */
	protected void setPostForm(HttpServletResponse res, String nextProc,
			String inputType, String submitValue) throws IOException {
		// Without a cookie, encodeURL is applied so the container can add the session to the URL;
		// with one, the plain servlet path is used.
		String url = servlet.getServletPath();
		if (!cookieFlg) {
			url = res.encodeURL(url);
		}
		if (LOGGER_DEBUG) {
			logger.debug("<EncodeURL>: " + url);
		}
		sb.append("<form method=\"POST\" action=\"");
		sb.append(url);
		sb.append("\">");
		sb.append("<input type=\"hidden\" name=\"PROC\" value=\"");
		sb.append(nextProc);
		sb.append("\">");
		// inputType picks the REPORT control: "hidden" gives an empty field, "login" a text box
		// styled by getInputStyle, "password" a masked box, and "token" a hidden field carrying
		// the HTML-escaped login ID. Any other value adds no REPORT field at all.
		if ("hidden".equals(inputType)) {
			sb.append("<input type=\"hidden\" name=\"REPORT\">");
		} else if ("login".equals(inputType)) {
			sb.append("<input type=\"text\" name=\"REPORT\" size=\"12\" maxlength=\"64\" istyle=\""
					+ getInputStyle() + "\">");
		} else if ("password".equals(inputType)) {
			sb
					.append("<input type=\"password\" name=\"REPORT\" size=\"12\" maxlength=\"64\" istyle=\"4\">");
		} else if ("token".equals(inputType)) {
			sb.append("<input type=\"hidden\" name=\"REPORT\" value=\"");
			sb.append(Escape.HTML.convert(msg.getLoginID()));
			sb.append("\">");
		}
		// REF echoes the message's reference number on every form, whatever the inputType.
		sb.append("<input type=\"hidden\" name=\"REF\" value=\"");
		sb.append(msg.getReferenceNo());
		sb.append("\">");
		sb.append("<input type=\"submit\" value=\"");
		sb.append(submitValue);
		sb.append("\">");
		sb.append("</form>");
	}

	/**
	 * キャンセルボタンをセットします。
	 * @param req HttpServletRequest
	 * @throws IOException
	 */
	protected void setCancel(HttpServletRequest req) throws IOException {
		String returnAddress = clEnv.getReturnAddress();
		// A cancel form is written only for a non-empty return address that does not contain this
		// servlet's path; otherwise no cancel button appears.
		if (returnAddress.length() == 0
				|| returnAddress.indexOf(servlet.getServletPath()) != -1) {
			returnAddress = LoginServlet.codeBase;	// 下のformタグのループ予防。
		} else {
			sb.append("<form method=\"GET\" action=\"");
			sb.append(returnAddress);
			sb.append("\">");
			// EZwebの場合は現在時刻のダミーパラメータを付加する
			if (SpecifyBrowser.isEzWeb(req.getHeader("User-Agent"))) {
				// The value is the current time in milliseconds, so each rendered cancel form
				// submits a different URL.
				sb.append("<input type=\"hidden\" name=\""
					+ servlet.ezwebDummyParamName + "\" value=\""
					+ (new Date()).getTime() + "\">\n");
			}
			sb.append("<input type=\"submit\" value=\"");
			sb.append(bundle.getMessage("BTN_CANCEL"));
			sb.append("\"></form>");
		}
	}

	/**
	 * 入力スタイルの切り換え
	 * @return 入力スタイル
	 */
	protected String getInputStyle() {
		// Subclasses can override this to change the istyle of the login text box; the default
		// reads LOGIN_INPUT_STYLE from the bundle.
		return bundle.getMessage("LOGIN_INPUT_STYLE");
	}
}
