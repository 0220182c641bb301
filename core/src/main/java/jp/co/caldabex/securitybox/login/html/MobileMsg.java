/*
 * Base renderer for the mobile login pages. recvMessage reads REPORT from the Properties stored as
 * the QUERY_STRING request attribute. charCheck and isMatch test input against fixed sets of
 * allowed characters. sendMessage sets the shared msg, servlet, cookieFlg, bundle and sb fields,
 * then calls setHttp, setHeader and setBody in that order, so the overridable pieces can rely on
 * those fields. The page is encoded in the bundle's charset and written with an exact
 * Content-Length.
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
 * HTML送受信.
 *
 */
public class MobileMsg extends ReportMsg {
	/**
	 * ログの出力.
	 */
	private static Logger logger = Logger.getLogger(MobileMsg.class.getName());

	/**
	 * Read once when the class loads, so a later change to the log level does not affect the debug
	 * lines.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/*
	 * 入力可能文字(ログイン ID (No.1))：JIS0201(1バイト)
	 *                                    [!-~]　0x21-0x7E の範囲.
	 */
	private static final String PMT_LOGIN
		= "!\"#$%&'()*+,-./"
		+ "0123456789:;<=>?"
		+ "@ABCDEFGHIJKLMNO"
		+ "PQRSTUVWXYZ[\\]^_"
		+ "`abcdefghijklmno"
		+ "pqrstuvwxyz{|}~";
	/*
	 * 入力可能文字(ドメイン ID (No.2))：JIS0201(1バイト)
	 *                                    [A-Za-z0-9._-] のみ.
	 */
	private static final String PMT_DOMAIN
		= "-.0123456789"
		+ "ABCDEFGHIJKLMNO"
		+ "PQRSTUVWXYZ_"
		+ "abcdefghijklmno"
		+ "pqrstuvwxyz";
	/*
	 * 入力可能文字(パスワード)：JIS0201(1バイト)
	 *                             [!-~]　0x21-0x7E の範囲
	 *                             .@`を除く.
	 * ※但し, 半角スペースは入力不可
	 */
	private static final String PMT_PASSWORD
		= "!\"#$%&'()*+,-/"
		+ "0123456789:;<=>?"
		+ "ABCDEFGHIJKLMNO"
		+ "PQRSTUVWXYZ[\\]^_"
		+ "abcdefghijklmno"
		+ "pqrstuvwxyz{|}~";

	/**
	 * Base names passed to every MessageBundle that recvMessage and sendMessage build.
	 */
	protected static final String[] baseNames =
		{"msg/login", "msg/html", CNSTD.MSG_BASE_NAME};

	/**
	 * リソースバンドル.
	 */
	protected MessageBundle bundle;

	/**
	 * 送受信データ.
	 */
	protected Message msg;

	/**
	 * LoginServlet
	 */
	protected LoginServlet servlet;

	/**
	 * 送信バッファ.
	 */
	protected StringBuffer sb;

	/**
	 * ClientEnv_keep
	 */
	protected ClientEnv_keep clEnv;

	/**
	 * Cookie該当可否フラグ.
	 */
	protected boolean cookieFlg = false;

	/**
	 * コンストラクタ.
	 * @param clEnv ClientEnv
	 */
	public MobileMsg(ClientEnv_keep clEnv) {
		// Only clEnv is set here. bundle, msg, servlet and sb stay null until recvMessage or
		// sendMessage sets them, so the page-building methods depend on being called from
		// sendMessage.
		this.clEnv = clEnv;
	}

	/**
	 * リクエストメッセージの受信.
	 *
	 * @param req HttpServletRequest
	 * @return Object
	 * @throws IOException
	 */
	public Object recvMessage(HttpServletRequest req, LoginServlet servlet) throws IOException {
		// The bundle is rebuilt for each request from the request locale.
		bundle = new MessageBundle(baseNames, req.getLocale());

		// 受信データを取得
		String str = ((Properties)req.getAttribute("QUERY_STRING")).getProperty("REPORT");

		// 受信データをログ出力
		logHex("<RecvData>: ", str);

		// The value is wrapped in a one-element array. Subclasses copy it and add entries after
		// index 0.
		String[] strAry = {str};
		return(strAry);
	}
	/**
	 * 入力値のチェックを行う.
	 *
	 * @param str String
	 * @param type String
	 * @return String
	 */
	public String charCheck(String str, String type) {
		// 入力チェック
		if ( str.length() <= 0 ) return "STAT_NG_INPUT";
		// 入力文字列長のチェック
		int len;
		// An empty string has already returned STAT_NG_INPUT. The limit is 256 characters for
		// login and 64 for any other type, the same values as the maxlength attributes that
		// setPostForm writes.
		if ( "login".equals(type) ) len = 256;
		else len = 64;

		// For example, a 300-character ID returns STAT_NG_MAXLEN_ID_MIBILE, and a 65-character
		// password returns STAT_NG_MAXLEN_PW_MIBILE.
		if ( str.length() > len ) {
			if ( "login".equals(type) ) return "STAT_NG_MAXLEN_ID_MIBILE";
			return "STAT_NG_MAXLEN_PW_MIBILE";
		}

		// 入力可能文字の判定.
		String[] chars, permit;
		int idx;

		if ("login".equals(type)) {
			// A login is split at the first domain separator from NWAPI. The part before it is
			// checked against PMT_LOGIN, the part after against PMT_DOMAIN.
			idx = str.indexOf(NWAPI.getDomainSeparator());
			//区切り文字がないとき
			if(idx == -1) {
				chars = new String[] {str};
				permit = new String[] { PMT_LOGIN };
			}
			else {
				// A separator as the last character leaves an empty domain part, which isMatch
				// rejects, so the result is STAT_NG_CHAR.
				chars = new String[] {str.substring(0,idx), str.substring(idx+1, str.length())};
				permit = new String[] {PMT_LOGIN, PMT_DOMAIN};
			}
		} else {
			chars = new String[] { str };
			permit = new String[] { PMT_PASSWORD };
		}
		// chars and permit are parallel arrays. The first part that fails returns STAT_NG_CHAR,
		// and an empty string means the input passed.
		for ( int i=0; i<chars.length; i++ ) {
			if ( !isMatch(chars[i], permit[i]) ) {
				return "STAT_NG_CHAR";
			}
		}
		// 利用可能文字、利用可能文字列長のチェック完了.
		return "";
	}

	/**
	 * 入力文字列と、利用可能文字が一致するかの判定.
	 *
	 * @param str 判定対象文字列
	 * @param permit 利用可能文字列
	 * @return 一致信号
	 */
	public boolean isMatch(String str, String permit) {
		// 判定対象文字列の文字数
		int len_str = str.length();

		// 文字列が0文字の場合
		if (len_str == 0) return false;

		// 一致する文字があるか判定
		for (int i = 0; i < len_str; i++) {
			// Every character must appear in permit. A space is in none of the three sets, so any
			// input containing one fails.
			if (permit.indexOf(str.charAt(i)) == -1) {
				return false;
			}
		}

		// 判定を通過
		return true;
	}

	/**
	 * レスポンスメッセージの送信.
	 *
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param obj Object
	 * @param servlet LoginServlet
	 * @throws IOException
	 */
	public void sendMessage(
			HttpServletRequest  req,
			HttpServletResponse res,
			Object obj,
			LoginServlet servlet
		) throws IOException {


		// Anything other than a Message ends the call before any header or body is written.
		if ( !(obj instanceof Message) ) return;

		msg = (Message)obj;

		this.servlet = servlet;

		// 送信データをログ出力.
		logHex(msg);

		// 受信したCookie該当可否を判定
		if ( req.getHeader("cookie")!=null ) cookieFlg = true;

		// The bundle must exist before setHttp, which reads the charset from it.
		bundle = new MessageBundle(baseNames, req.getLocale());

		// HTTPヘッダ情報を設定
		setHttp(res);

		// A new buffer for each call. Every page-building method appends to this one.
		sb = new StringBuffer(1024);

		sb.append("<html>");

		// HTMLヘッダを設定
		setHeader(res);

		// HTMLボディを設定
		setBody(req, res);

		sb.append("</html>");

		// 指定キャラクタセットでバイト列に変換.
		byte[] buff = (sb.toString()).getBytes(bundle.getMessage("charset"));

		if ( LOGGER_DEBUG )
			logger.debug("<ContentLength>: " + buff.length);

		// Content-Length is the byte count after charset encoding, not the character count, so
		// multi-byte characters are counted correctly.
		res.setContentLength(buff.length);

		OutputStream out = res.getOutputStream();

		out.write(buff);
		out.flush();
		// The stream is closed after the write, so nothing more can be sent on this response.
		out.close();
	}

	/**
	 * HTTPヘッダ情報を設定.
	 *
	 * @param res
	 */
	protected void setHttp(HttpServletResponse res) {
		// コンテンツ情報を設定
		res.setContentType("text/html;charset=" + bundle.getMessage("charset"));
        // キャッシュに関しては絶対に無効とする
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache"); // HTTP/1.0
		res.setDateHeader("Expires",0L);
	}


	/**
	 * HTMLヘッダを設定.
	 *
	 * @param res
	 * @throws IOException
	 */
	 protected void setHeader(HttpServletResponse res) throws IOException {
		 sb.append("<head>");
		 sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		 sb.append(bundle.getMessage("charset"));
		 sb.append("\">");
		 sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
		 sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
		 // タイトル設定
		 sb.append("<title>");
		// The hidden title is used only when SHOW_SMX is on and the panel mode is normal.
		if (clEnv.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal")) {
			// SHOW_SMX設定時はタイトルの表記を切りかえる
				sb.append(bundle.getMessage("title_hidden"));
			}
		else {
			sb.append(bundle.getMessage("title"));
		}
		 sb.append("</title>");
		 sb.append("</head>");
	}

	/**
	 * HTMLボディを設定.
	 *
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	protected void setBody(
			HttpServletRequest req,
			HttpServletResponse res )
	throws IOException {
		sb.append("<body>");

		sb.append("<div align=\"center\">");

		// エラーメッセージを設定
		String stat = msg.getEmsg(); //エラー番号
		// An empty error key skips the red line. Otherwise the key is looked up in the bundle.
		if ( stat.length()> 0 ) {
			sb.append("<font color=\"#ff0000\">");
			sb.append(bundle.getMessage(stat));
			sb.append("</font><br>");
		}

		// ガイダンス情報を設定
        sb.append(bundle.getMessage("ERR_CONTACT"));

		sb.append("<br>");

		// OKボタン情報を設定(ログインの最初に戻す)
		setPostForm(res, "doLoginID", "hidden", bundle.getMessage("BTN_RESTART"));

		sb.append("</div>");
		sb.append("</body>");
	}

	/**
	 * Post送信用のFORMタグ情報を設定
	 *
	 * @param res
	 * @param nextProc
	 * @param inputType hidden/login/password/token
	 * @throws IOException
	 */
	protected void setPostForm(
			HttpServletResponse res,
			String nextProc,
			String inputType,
			String submitValue)
	throws IOException {
		// URLにセッションパラメータをつける.
		// URLにクッキーがtrueのときはURLエンコードしない.
		String url = servlet.getServletPath(); //この時点ではまだクッキーが存在しない
		// With no cookie header, encodeURL lets the container add the session ID to the action
		// URL.
		if ( !cookieFlg ) {
			url = res.encodeURL(url); //setCookie情報をURLに付加
		}
		if(LOGGER_DEBUG) {
			logger.debug("<EncodeURL>: " + url);
		}
		sb.append("<form method=\"POST\" action=\"");
		sb.append(url);
		sb.append("\">");

		sb.append("<input type=\"hidden\" name=\"PROC\" value=\"");
		sb.append(nextProc);
		sb.append("\">");
		if ( "hidden".equals(inputType) ) {
			sb.append("<input type=\"hidden\" name=\"REPORT\">");
		}
		else if ( "login".equals(inputType) ) {
			// istyle for the ID box comes from getInputStyle. The password box uses the fixed
			// value 4.
			sb.append("<input type=\"text\" name=\"REPORT\" size=\"12\" maxlength=\"256\" istyle=\""+getInputStyle()+"\">");
		}
		else if ( "password".equals(inputType) ) {
			sb.append("<input type=\"password\" name=\"REPORT\" size=\"12\" maxlength=\"64\" istyle=\"4\">");
		}
		else if ( "token".equals(inputType) ) {
			sb.append("<input type=\"hidden\" name=\"REPORT\" value=\"");
			sb.append(Escape.HTML.convert(msg.getLoginID()));
			sb.append("\">");
		}
		sb.append("<input type=\"hidden\" name=\"REF\" value=\"");
		sb.append(msg.getReferenceNo());
		sb.append("\">");

		sb.append("<input type=\"submit\" value=\"");
		sb.append(submitValue);
		sb.append("\">");

		sb.append("</form>");
	}

	/**
	 * キャンセル用のFORMタグ情報を設定
	 *
	 * @param req
	 * @throws IOException
	 */
	protected void setCancel(HttpServletRequest req) throws IOException {
		// ClientEnvから認証結果画面のReturnAddressを取得
		String returnAddress = clEnv.getReturnAddress();
		// ReturnAddressが存在し、かつ本サーブレットでない時のみキャンセルフォームを出力
		if( returnAddress.length() != 0 && returnAddress.indexOf(servlet.getServletPath()) == -1){
			// This form is written only when the return address is non-empty and does not contain
			// this servlet's path. Otherwise nothing is appended.
			sb.append("<form method=\"GET\" action=\"");
			sb.append(returnAddress);
			sb.append("\">");
			// When SpecifyBrowser.isEzWeb matches the User-Agent, a hidden parameter named by
			// LoginServlet.ezwebDummyParamName carries the current time in milliseconds, so each
			// cancel request differs.
			if ( SpecifyBrowser.isEzWeb( req.getHeader( "User-Agent" ) ) ) {
				sb.append("<input type=\"hidden\" name=\"" + LoginServlet.ezwebDummyParamName + "\" value=\"" + new Date().getTime() + "\">\n"    );
			}
			sb.append("<input type=\"submit\" value=\"");
			sb.append(bundle.getMessage("BTN_CANCEL"));
			sb.append("\"></form>");
		}
		else {
			returnAddress = LoginServlet.codeBase;
		}
	}

	/**
	 * ユーザID入力画面のistyle属性値を返す. 日本語に対応させる場合はoverride.
	 *
	 */
	protected String getInputStyle(){
		// Reads the bundle key LOGIN_INPUT_STYLE. Subclasses can override this to return a
		// different value.
		return bundle.getMessage("LOGIN_INPUT_STYLE");
	}
}
