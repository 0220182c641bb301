/*
 * Phone variant of the mobile HTML renderer. It overrides the header, body, form, cancel and
 * matrix pieces that the inherited sendMessage calls to build the shared sb buffer, and keeps the
 * same HTTP headers. The head gains viewport and format-detection meta tags and a stylesheet link.
 * setCSS opens the title element and setHeader closes it, so the two must stay paired. Subclasses
 * build their own bodies from setPostForm, setMatrix and setCopyRight.
 */
package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.client.Util;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

import org.apache.log4j.Logger;

public class IPhoneMsg extends MobileMsg{
	//ログの出力
	private static Logger logger = Logger.getLogger(IPhoneMsg.class.getName());

	/**
	 * Read once when the class loads, so a later change to the log level does not turn the URL
	 * debug line on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	public IPhoneMsg(ClientEnv_keep clEnv) {
		super(clEnv);
	}

	/**
	 * HTTPヘッダ情報を設定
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
	 */
	protected void setHeader(HttpServletResponse res) throws IOException {
		 sb.append("<head>");
		 sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		 sb.append(bundle.getMessage("charset"));
		 sb.append("\">");
		 sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
		 sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
		 sb.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1, maximum-scale=1\">");
		 sb.append("<meta name=\"format-detection\" content=\"telephone=no\">");	// 自動電話番号リンク機能抑制

		// CSSを読み込み(<title>開始タグもここで出力)
		setCSS();

		// The title text must follow setCSS, which has already opened the title element. The
		// hidden title is chosen only when SHOW_SMX is on and the panel mode is normal.
		if (clEnv.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal")) {
		// SHOW_SMX設定時はタイトルの表記を切りかえる
			sb.append(bundle.getMessage("title_hidden"));
		}else {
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

		// エラーメッセージを設定
		String stat = msg.getEmsg(); //エラー番号
		// getEmsg is used as a bundle key. An empty string means there is no error and skips the
		// red line.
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

		// コピーライトを設定
		setCopyRight();

		sb.append("</body>");
	}

	/**
	 * フッタ部の「Copyright」文字列生成
	 */
	protected void setCopyRight() {
		sb.append("<hr><cp>"); // 白抜き文字表現用のTAG

		// SHOW_COPYRIGHT設定時はCopyrightを表示しない
		if (clEnv.getProperty("SHOW_COPYRIGHT").equals("on") && LoginServlet.useLoginPanel.equals("normal") ) {
			// 表記なし
		}
		else {
			// 通常動作
			sb.append(bundle.getNonEscapeMessage("Copy_pln"));
		}

		sb.append("</cp>");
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
		// With no incoming cookie header, encodeURL lets the container add the session ID to the
		// form action. With a cookie, the bare servlet path is used.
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
		// inputType sets the REPORT field: an empty hidden field, a text box of up to 256
		// characters, a password box of up to 64, or a hidden field with the escaped login ID. Any
		// other value adds no REPORT field.
		if ( "hidden".equals(inputType) ) {
			sb.append("<input type=\"hidden\" name=\"REPORT\">");
		}
		else if ( "login".equals(inputType) ) {
			// REPORTの最大長をIDとパスワードで変える（IDは256桁）
			sb.append("<input type=\"text\" name=\"REPORT\" autocapitalize=\"off\" autocorrect=\"off\" autocomplete=\"off\" maxlength=\"256\">");
		}
		else if ( "password".equals(inputType) ) {
			// パスワードは64桁
			sb.append("<input type=\"password\" name=\"REPORT\" autocapitalize=\"off\" autocorrect=\"off\" autocomplete=\"off\" maxlength=\"64\">");
		}
		else if ( "token".equals(inputType) ) {
			sb.append("<input type=\"hidden\" name=\"REPORT\" value=\"");
			sb.append(Escape.HTML.convert(msg.getLoginID()));
			sb.append("\">");
		}
		// REF repeats the message's reference number so the next POST sends it back.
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
		//iPhone用ではキャンセルフォームを出力しない
	}


	/**
	 * 使用する画像配列に入力値を設定.
	 *
	 */
	protected void setMatrix() throws IOException {
		// conftype and the challenge give conf boxes of 4 by 4 values, filled by
		// Util.getDispBoxImage. For example, a conf of 2 produces two side-by-side inner tables,
		// each with four rows of four cells.
		int conf = msg.getConftype();
		byte[] challenge = msg.getChallenge();
		byte[][][] boxImg = null;

			boxImg = new byte[conf][4][4];
			Util.getDispBoxImage( conf, challenge, boxImg );

        sb.append("<table class=\"allMatrix\" border=\"1\">");
        sb.append("<tr>");
        {
        	for ( int i=0; i<boxImg.length; i++ ) {
        		sb.append("<td>");
        		sb.append("<table class=\"eachMatrix\">");
        		for ( int j=0; j<boxImg[0].length; j++ ) {
        			sb.append("<tr>");
        			for ( int k=0; k<boxImg[i][j].length; k++ ) {
        				// The cell class embeds the box count, so a conf of 2 gives numMatrix2.
        				sb.append("<td class=\"numMatrix");
        				sb.append(conf);
            			sb.append("\">");
            			sb.append(boxImg[i][j][k]);
        				sb.append("</td>");
        			}
        			sb.append("</tr>");
        		}
        		sb.append("</table>");
        		sb.append("</td>");
        	}
        }
        sb.append("</tr>");
        sb.append("</table>");
	}

	protected void setCSS() {

		// The stylesheet path is resolved against LoginServlet.codeBase. The title start tag is
		// left open for setHeader to fill and close.
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		sb.append(LoginServlet.codeBase);
		sb.append("client/iphone.css\">");

		sb.append("<title>");
	}

}
