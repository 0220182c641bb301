/*
 * Turns a login result message into a complete HTML error page, and splits the REPORT value that a
 * browser posts back. sendMessage stores the message and servlet in fields, notes whether the
 * request carried a cookie, and picks a message bundle for the request locale. It then sets
 * no-cache HTTP headers and writes the document through setHeader (title, script tags, CSS) and
 * setBody (an error panel framed by setTblHeadImg and setTblFootImg, then a hidden POST form).
 * Layout forks on whether LoginServlet.useLoginPanel is "normal", and colours, images and sizes
 * come from clEnv properties. The other helpers write matrix tables, script values and plugin tags
 * to the same writer, so out, msg and bundle must already be set when they run.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.nanako.common.CNSTD;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.securitybox.login.ReportMsg;

import org.apache.log4j.Logger;

/**
 * 【HTMLメッセージ送受信クラス】 <br>
 * <br>
 * HTMLバージョンのメッセージ送受信処理を行うクラスです。
 * 
 * @summary HTMLメッセージ送受信クラス
 */
public class HtmlMsg extends ReportMsg {
	/**
	 * Shared by all instances; every message it writes in this class is at debug level.
	 */
	private static Logger logger = Logger.getLogger(HtmlMsg.class.getName());
	/**
	 * Read once when the class loads, so turning debug on later at run time does not make the
	 * guarded debug lines in this class appear.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/** メッセージベース名 */
	protected static final String[] baseNames = { "msg/login", "msg/hybrid", CNSTD.MSG_BASE_NAME };

	/** メッセージ取出用バンドル */
	protected MessageBundle bundle;

	/** メッセージ */
	protected Message msg;

	/** サーブレット */
	protected LoginServlet servlet;

	/** 出力処理（PrintWriter） */
	protected PrintWriter out;

	/**
	 * Per-client display settings; every colour, size, image name and on/off switch in the page is
	 * read from here by property name.
	 */
	protected ClientEnv_keep clEnv;

	/**
	 * Directory URL for client-specific images: the servlet code base, then "parts/", then the
	 * IMG_BASE property. For example, a code base of "/app/" and IMG_BASE "3/" give
	 * "/app/parts/3/". File names are appended to it directly, so IMG_BASE needs a trailing
	 * separator for them to land inside that folder.
	 */
	protected String imgBase;

	/**
	 * Only sendMessage sets this, and only to true. While it is false, script and form URLs go
	 * through encodeURL so the session id can travel in the URL.
	 */
	protected boolean cookieFlg = false;
	
	/**
	 * Logo file names, looked up under the code base's parts/0/ folder. The SMX_COLOR property
	 * chooses between them: "black" picks smxBlackFile, and any other value picks smxWhiteFile.
	 */
	static String smxWhiteFile = "logo_wt.gif";
	static String smxBlackFile = "logo_bk.gif";

	/**
	 * コンストラクタ
	 * 
	 * @summary コンストラクタ
	 */
	public HtmlMsg(ClientEnv_keep clEnv) {
		// Only the environment is stored here; bundle, msg, servlet and out stay null until
		// recvMessage or sendMessage fill them in.
		this.clEnv = clEnv;
		this.imgBase = LoginServlet.codeBase + "parts/" + clEnv.getProperty("IMG_BASE");
	}

	// ======================================================================
	// 受信処理
	// ======================================================================
	/**
	 * メッセージ受信処理
	 * 
	 * @param req
	 *            リクエスト
	 * @return 受信データの文字列配列
	 */
	public Object recvMessage(HttpServletRequest req, LoginServlet servlet) throws IOException {
		String str;
		String[] strAry;

		// メッセージベース名設定
		bundle = new MessageBundle(baseNames, req.getLocale());
		// 送信データ取得
		str = ((Properties) req.getAttribute("QUERY_STRING")).getProperty("REPORT");
		// The REPORT value is taken from a Properties object held in the request's QUERY_STRING
		// attribute, not from getParameter, and is logged before it is split.
		logHex("<RecvData>: ", str);
		// データを文字列配列に分解
		strAry = stringArray(str);
		// The split array is returned as a plain Object, so callers must cast it back to String[].
		return strAry;
	}

	// ======================================================================
	// 送信処理
	// ======================================================================
	/**
	 * メッセージ送信処理
	 * 
	 * @param req
	 *            リクエスト
	 * @param res
	 *            レスポンス
	 * @param obj
	 *            メッセージ
	 * @param servlet
	 *            サーブレット
	 */
	public void sendMessage(HttpServletRequest req, HttpServletResponse res, Object obj, LoginServlet servlet) throws IOException{
		// メッセージチェック
		if (!(obj instanceof Message)) {
			// Anything that is not a Message, null included, ends the call with nothing written to
			// the response.
			return;
		}
		// メッセージ設定
		msg = (Message) obj;
		// サーブレット設定
		this.servlet = servlet;
		// デバッグ情報の出力
		logHex(msg);
		// COOKIEのチェック。存在していればcookieFlgをtrueにする
		if (req.getHeader("cookie") != null) {
			// Any Cookie header counts, whatever its content; the servlet API matches header names
			// without regard to case.
			this.cookieFlg = true;
		}
		// メッセージベース名設定
		bundle = new MessageBundle(baseNames, req.getLocale());
		// HTTPヘッダ出力
		setHttp(res);
		// 出力ストリーム取得
		out = res.getWriter();
		// HTML開始
		out.println("<html>");
		// ヘッダ設定
		setHeader(req, res);
		// ボディ設定
		setBody(req, res);
		// Right after this tag the writer is flushed and closed, so the page must be complete at
		// this point and nothing can be appended to the response once the method returns.
		out.println("</html>");
		// フラッシュ
		out.flush();
		// クローズ
		out.close();
	}

	// ----------------------------------------------------------------------
	/**
	 * HTTPヘッダー出力処理
	 * 
	 * @param res
	 *            レスポンス
	 */
	protected void setHttp(HttpServletResponse res) {
		// コンテントタイプ設定
		res.setContentType("text/html;charset=" + bundle.getMessage("charset"));
		// キャッシュ禁止
		res.setHeader("Cache-Control", "no-cache");
		// The content type above must be set before sendMessage calls getWriter, because the
		// writer's character encoding is fixed from it at that point.
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);
	}

	// ----------------------------------------------------------------------
	/**
	 * ヘッダー設定処理 <br>
	 * JavaScript呼び出し、CSS指定を行います。
	 * <p>
	 * 
	 * @param req
	 *            リクエスト
	 * @param res
	 *            レスポンス
	 */
	protected void setHeader(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// 開始
		out.println("<head>");
		// METAタグ出力
		out.print("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=");
		// The meta tag repeats the bundle's "charset" message so the document declares the same
		// encoding as the HTTP header.
		out.print(bundle.getMessage("charset"));
		out.println("\">");
		out.println("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">");
		out.println("<meta http-equiv=\"Pragma\" content=\"no-cache\">");
		// タイトル設定
		out.print("<title>");
		// The title_hidden text is used only when SHOW_SMX is "on" and the panel mode is "normal";
		// every other combination gets the plain title.
		if (clEnv.getProperty("SHOW_SMX").equals("on") && LoginServlet.useLoginPanel.equals("normal")) {
			out.print(bundle.getMessage("title_hidden"));
		} else {
			out.print(bundle.getMessage("title"));
		}
		out.println("</title>");

		// スクリプト設定
		setScript(req, res);
		// スタイルシート設定
		setCSS();

		// 終了
		out.println("</head>");
	}

	// ----------------------------------------------------------------------
	/**
	 * スクリプト設定処理
	 * 
	 * JavaScriptのパスを生成し、scriptタグを出力する。
	 * 
	 * @param res
	 *            レスポンス
	 */
	protected void setScript(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String[] scriptName;
		HttpSession session;
		// LoginServlet.isActiveX chooses between the ActiveX script list and the plain one; as
		// written, each getter returns a one-element array.
		if (LoginServlet.isActiveX(req)) {
			scriptName = getScriptNameActiveX();
		} else {
			scriptName = getScriptName();
		}
		// This needs an existing session, because getSession(false) returns null when there is
		// none. The client phase is recorded in the session under NanakoScript before the script
		// tags are written.
		session = req.getSession(false);
		session.setAttribute("NanakoScript", 
				new Integer(clEnv.getPhase()));

		// スクリプト出力
		for (int i = 0; i < scriptName.length; i++) {
			// Each script URL is the servlet code base plus the relative name, such as
			// "client/NanakoScript.js".
			String url = LoginServlet.codeBase + scriptName[i];
			// encodeURL runs on the bare path, and the SN parameter is added only afterwards.
			if (!this.cookieFlg) {
				url = res.encodeURL(url);
			}
			// SN is the current time in milliseconds, so each page gets a different script URL and
			// the browser fetches the script anew instead of reusing a cached copy.
			url += "?SN=" + System.currentTimeMillis();
			if (LOGGER_DEBUG) {
				logger.debug("<EncodeURL> :" + url);
			}
			out.print("<script language=\"JavaScript\" src=\"");
			out.print(url);
			out.println("\"></script>");
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * スクリプト名配列取得
	 * 
	 * 取得対象スクリプトを作成して返す。
	 * 
	 * @return スクリプト名配列
	 */
	protected String[] getScriptName() {
		// The name is relative to LoginServlet.codeBase, which setScript prepends.
		String[] scriptName = { "client/NanakoScript.js" };
		return scriptName;
	}

	/**
	 * ActiveX variant of getScriptName; setScript picks it when LoginServlet.isActiveX is true for
	 * the request.
	 */
	protected String[] getScriptNameActiveX() {
		String[] scriptName = { "client/NanakoScriptAx.js" };
		return scriptName;
	}

	// ----------------------------------------------------------------------
	/**
	 * JavaScript用メッセージ設定
	 */
	protected void setScriptMessage(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Writes four JavaScript global assignments with no script tag of its own, so the caller
		// must already have opened a script block.
		out.println("\tSTAT_NG_INPUT = \"" + bundle.getScriptMessage("STAT_NG_INPUT") + "\";");
		out.println("\tSTAT_NG_MAXLEN = \"" + bundle.getScriptMessage("STAT_NG_MAXLEN") + "\";");
		out.println("\tSTAT_NG_CHAR = \"" + bundle.getScriptMessage("STAT_NG_CHAR") + "\";");
		out.println("\tJS_STAT_COMM = \"" + bundle.getScriptMessage("JS_STAT_COMM") + "\";");
	}

	// ----------------------------------------------------------------------
	/**
	 * CSS設定
	 */
	protected void setCSS() throws IOException {
		// The rules are wrapped in an HTML comment inside the style element; the comment and the
		// element are closed at the end of this method.
		out.println("<style type=\"text/css\"><!--");
		
		// In "normal" mode every colour, size and background comes from clEnv; in any other mode
		// the fixed values in the else branch are written.
		if (LoginServlet.useLoginPanel.equals("normal")) {
			// Padding Version
			out.println(".in_id, .in_pass { ime-mode:disabled; }");
			// .msg and .stat share the same text rules and differ only in colour (MSG_COLOR versus
			// EMSG_COLOR). Each gets its size from getSizeMsg, plus bold when BOLD_TYPE is "on".
			out.println(".msg { text-align:center; background:transparent; border-style:none;");
			out.println("color:");
			out.print(clEnv.getProperty("MSG_COLOR"));
			out.print("; ");
			out.println(getSizeMsg());
			out.println(" " + getBoldType() + "}");
			out.println(".stat { text-align:center; background:transparent; border-style:none; color:");
			out.print(clEnv.getProperty("EMSG_COLOR"));
			out.print("; ");
			out.println(getSizeMsg());
			out.println(" " + getBoldType() + "}");
			// BACKGROUND CSS
			out.println("body { background-color:");
			// The body rule opened here stays open until one of the branches below closes it, with
			// either "; }" or ";}" after any background settings.
			out.print(clEnv.getProperty("BACKGROUND_COLOR_OUTSIDE"));
			
			// SHOW_BGIMAGE "on" gives the plain colour with no image; any other value goes on to
			// the image settings.
			if(clEnv.getProperty("SHOW_BGIMAGE").equals("on")){
				// シンプル
				out.print("; }");
			}else{
				// リッチ
				if (clEnv.getProperty("BACKGROUND_IMAGE_RANGE").equals("outside")
						||clEnv.getProperty("BACKGROUND_IMAGE_RANGE").equals("all")) {
					// STYLE BACKGROUND
					if (clEnv.getProperty("BACKGROUND_IMAGE_SHAPE").equals("single")) {
						if (clEnv.getProperty("BACKGROUND_IMAGE_RANGE").equals("outside")) {
							out.print("; ");
							out.print("background-image:url(");
							out.print(imgBase);
							out.print(clEnv.getProperty("BACKGROUND_IMAGE"));
							out.println("); ");
							out.println("background-repeat:no-repeat;");
						}else {
							out.print("; ");
							out.print("background-image:url(");
							out.print(imgBase);
							out.print(clEnv.getProperty("BACKGROUND_IMAGE"));
							out.println("); ");
							out.println("background-repeat:no-repeat;");
						}
						// POSITION
						out.println("background-position:");
						// BACKGROUND_IMAGE_POSITION maps to CSS percentages: center gives 50% 50%,
						// left_on 0% 0%, left_under 0% 100%, and right_on 100% 0%. Any other
						// value, unknown ones included, falls through to 100% 100%.
						if (clEnv.getProperty("BACKGROUND_IMAGE_POSITION").equals("center")) {
							out.println("50% 50%");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_POSITION").equals("left_on")) {
							out.println("0% 0%");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_POSITION").equals("left_under")) {
							out.println("0% 100%");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_POSITION").equals("right_on")) {
							out.println("100% 0%");						
						}else {
							out.println("100% 100%");
						}
						// THE END of SINGLE
						out.println(";}");
					}else {
						// Tiled image: the direction picks an edge and a repeat axis, so
						// vertical_left gives position left with repeat-y. An unknown direction
						// tiles both ways.
						out.print("; ");
						out.print("background-image:url(");
						out.print(imgBase);
						out.print(clEnv.getProperty("BACKGROUND_IMAGE"));
						out.println("); ");
						// 背景の繰り返し
						if (clEnv.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("vertical_left")) {
							out.println("background-position:left;");
							out.println("background-repeat:repeat-y");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("vertical_right")) {
							out.println("background-position:right;");
							out.println("background-repeat:repeat-y");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("horizontal_on")) {
							out.println("background-position:top;");
							out.println("background-repeat:repeat-x");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("horizontal_under")) {
							out.println("background-position:bottom;");
							out.println("background-repeat:repeat-x");
						}else {
							out.println("background-repeat:repeat");
						}
						// This closing ";}" also ends the repeat declaration above, which was
						// written without its own semicolon.
						out.println(";}");
					}
				}else{
					// A range of "inside", or any value other than "outside" and "all", leaves the
					// body with its colour only; the "inside" case puts the image on .inner-panel
					// instead.
					out.print("; }");
				}
			}
			
			// btnCustom はボタンとPopupMenuタイトル
			out.println("td {color:");
			// Table cell text takes FONT_COLOR; buttons and the user ID input get getSizeMsg's
			// size through the classes below.
			out.print(clEnv.getProperty("FONT_COLOR"));
			out.println(";" + getBoldType() + "}");
			out.println(".copy{font-size:9pt;font-weight:normal;}");
			out.println(".btnCustom{" + getSizeMsg() + getBoldType() + "}");
			// inputCustom はユーザーID用
			out.println(".inputCustom{" + getSizeMsg() + "}");
			// .inner-panel is the class of the main panel table that setTblHeadImg writes in
			// normal mode, so these rules style the area inside the frame.
			out.println(".inner-panel {");
			if(clEnv.getProperty("SHOW_BGIMAGE").equals("on")){
				// シンプル
				out.print("background-color:");
				out.print(clEnv.getProperty("BACKGROUND_COLOR_INSIDE"));
				out.print(";");
				out.print("}");
			}else{
				// リッチ
				if (!clEnv .getProperty("BACKGROUND_IMAGE_RANGE").equals("all")) {
					out.print("background-color:");
					out.print(clEnv.getProperty("BACKGROUND_COLOR_INSIDE"));
					out.print(";");
				}
				// Only range "inside" puts the image on the panel, with the same position and
				// tiling choices as the body rule.
				if (clEnv.getProperty("BACKGROUND_IMAGE_RANGE").equals("inside")) {
					out.println("background-image:url(");
					out.print(imgBase);
					out.print(clEnv.getProperty("BACKGROUND_IMAGE"));
					out.println("); ");
					if (clEnv.getProperty("BACKGROUND_IMAGE_SHAPE").equals("single")) {
						out.println("background-repeat:no-repeat;");
						out.println("background-position:");
						if (clEnv.getProperty("BACKGROUND_IMAGE_POSITION").equals("center")) {
							out.println("50% 50%");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_POSITION") .equals("left_on")) {
							out.println("0% 0%");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_POSITION") .equals("left_under")) {
							out.println("0% 100%");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_POSITION") .equals("right_on")) {
							out.println("100% 0%");
						}else{
							out.println("100% 100%");
						}
						out.println(";}");
					}else{
						if (clEnv.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("vertical_left")) {
							out.println("background-position:left;");
							out.println("background-repeat:repeat-y");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("vertical_right")) {
							out.println("background-position:right;");
							out.println("background-repeat:repeat-y");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("horizontal_on")) {
							out.println("background-position:top;");
							out.println("background-repeat:repeat-x");
						}else if (clEnv.getProperty("BACKGROUND_IMAGE_DIRECTION").equals("horizontal_under")) {
							out.println("background-position:bottom;");
							out.println("background-repeat:repeat-x");
						}else{
							out.println("background-repeat:repeat");
						}
						out.println(";}");
					}
				}else{
					out.print(" }");
				}
			}
			
		} else {
			// spacing Version
			out.println(".in_id, .in_pass { ime-mode:disabled; height: 20px ;}");
			out.println(".stat { text-align:center; background-color:#ffffff; color:#ff0000; border-style:none; font-size:12; }");
			out.println(".msg { font-size:100%; background-color:#ffffff; color:#0000ff; border-style:none; font-size:12; }");
			out.println("body { background-color:#ffffff;}");
			out.println("input.button { width: 120px ; }");
			out.println("td.dit {");
			out.println("\tborder-width: 1px 1px 1px 1px  ;");
			out.println("\ttext-align: center ;");
			out.println("\tpadding: 1px 2px 1px 2px  ;");
			out.println("}");
		}
		// .unvisible is written in both modes.
		out.println(".unvisible { visibility:hidden; }");
		out.println("--></style>");
	}

	/**
	 * Maps FONT_SIZE to a CSS size that ends in a semicolon: "2", "3" and "4" give
	 * "font-size:12;", "5" gives 15, and anything else gives 18. No unit is attached to the
	 * number.
	 */
	private String getSizeMsg() {
		String str = "";
		str += "font-size:";
		if (clEnv.getProperty("FONT_SIZE").equals("2")) {
			str += "12" + ";";
		} else if (clEnv.getProperty("FONT_SIZE").equals("3")) {
			str += "12" + ";";
		} else if (clEnv.getProperty("FONT_SIZE").equals("4")) {
			str += "12" + ";";
		} else if (clEnv.getProperty("FONT_SIZE").equals("5")) {
			str += "15" + ";";
		} else {
			str += "18" + ";";
		}
		return str;
	}

	/**
	 * Returns "font-weight:bold;" when BOLD_TYPE is "on" and an empty string otherwise, so callers
	 * can concatenate the result without a check.
	 */
	private String getBoldType() {
		String str = "";
		if (clEnv.getProperty("BOLD_TYPE").equals("on")) {
			return str = "font-weight:bold;";
		}
		return str;
	}

	// ----------------------------------------------------------------------
	/**
	 * ボディ設定処理 <br>
	 * キーテーブル部分以外の画面構成を出力します。
	 * <p>
	 * 
	 * @param req
	 *            リクエスト
	 * @param res
	 *            レスポンス
	 */
	protected void setBody(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String stat;

		stat = msg.getEmsg();
		// An empty error code is printed as an empty line; a non-empty one is treated as a bundle
		// key and replaced by its text.
		if (stat.length() > 0) {
			stat = bundle.getMessage(stat);
		}

		// ボディ出力
		out.println("<body onContextMenu=\"return false\" onLoad=\"init();document.GUID.DEF.focus()\">");
		// The body's onLoad expects an init() function and focuses the element named DEF in form
		// GUID; the restart button written below carries that name.
		out.println("<div align=\"center\">");
		out.println("<form name=\"GUID\" onSubmit=\"return false\">");
		// テーブルヘッダ出力
		setTblHeadImg(0);
		// エラーメッセージ表示
		out.print("<tr><td>");
		// The error panel sits in a row of the main panel table that setTblHeadImg(0) left open;
		// setTblFootImg(0) closes that table afterwards.
		out.println("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" ");
		if (!LoginServlet.useLoginPanel.equals("normal")) {
			out.println("bgcolor=\"#ffffff\">");
		} else {
			out.println(">");
		}
		out.println("\t<tr><td align=\"center\">");
		// Outside normal mode the text is red at size 2. In normal mode it takes EMSG_COLOR, and
		// FONT_SIZE maps to HTML font sizes: 2 and 3 give 2, 4 gives 3, 5 gives 4, and anything
		// else gives 5.
		if (!LoginServlet.useLoginPanel.equals("normal")) {
			out.println("<font color=\"red\" size=2>");
		} else {
			out.print("<font color=");
			out.print(clEnv.getProperty("EMSG_COLOR"));
			out.print(" size=");
			if (clEnv.getProperty("FONT_SIZE").equals("2")) {
				out.println("2");
			}else if (clEnv.getProperty("FONT_SIZE").equals("3")) {
				out.println("2");
			}else if (clEnv.getProperty("FONT_SIZE").equals("4")) {
				out.println("3");
			}else if (clEnv.getProperty("FONT_SIZE").equals("5")) {
				out.println("4");
			}else {
				out.println("5");
			} 
			out.print(">");
		}
		out.print("\t\t");
		out.print(stat);
		out.println("<br>");
		out.print("\t\t");
		out.print(bundle.getMessage("ERR_CONTACT"));
		out.println("<br><br>");
		// getButtonTag returns an unfinished input tag that stops inside value=", so the label and
		// the closing attributes written next complete it.
		out.print("\t\t" + getButtonTag());
		out.print(bundle.getMessage("BTN_RESTART"));
		out.println("\" name=\"DEF\" onClick=\"return locate()\">");
		out.println("\t</font></td></tr>");
		out.println("\t</table>");
		out.println("</td></tr>");
		// テーブルフッタ出力
		setTblFootImg(0);
		// フォーム終了
		out.println("</form>");
		// The hidden DATA form follows the visible one, with doLoginID as the next step in PROC.
		out.println("</div>");
		// POST用フォーム
		setPostForm(res, "doLoginID");
		// ボディ終了
		out.println("</body>");
	}

	// ----------------------------------------------------------------------
	/**
	 * テーブルヘッダー設定処理<br>
	 * キーテーブルのヘッダーを出力します。
	 * <p>
	 * 
	 * @param num
	 *            マトリクス選択番号
	 */
	protected void setTblHeadImg(int num) throws IOException {
		// Opens the outer table, writes a header row, then leaves a main panel table open inside a
		// cell, so setTblFootImg must follow to close both. HEAD_IMG plus num picks the header
		// image; for example, num 2 reads HEAD_IMG2.
		String headImg;
		String bgColor1;
		String bgColor2;
		String bgColor3;
		String fontColor;

		// テーブルヘッダ画像設定
		headImg = clEnv.getProperty("HEAD_IMG" + num);
		// An empty per-number image falls back to HEAD_IMG0.
		if (headImg.length() == 0) {
			headImg = clEnv.getProperty("HEAD_IMG0");
		}

		if (LoginServlet.useLoginPanel.equals("normal")) {
			// padding version
			out.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
			// テーブルヘッダ画像設定
			out.print("<tr><td ");
			// SHOW_HEADER "on" gives an empty header cell with no image; any other value draws the
			// header image as the cell background.
			if (clEnv.getProperty("SHOW_HEADER").equals("on")) {
				out.print(">");
				out.print("&nbsp");
				out.println("</td></tr>");
			} else {
				out.print(" background=\"");
				// STANDARD_PIC "on" takes the image from the shared parts/0/ folder instead of the
				// client's imgBase.
				if(clEnv.getProperty("STANDARD_PIC").equals("on")){
					out.print(LoginServlet.codeBase + "parts/0/");
				}else{
					out.print(imgBase);
				}
				out.print(headImg);
				out.print("\" width=\"");
				out.print(clEnv.getProperty("HEAD_W"));
				out.print("\" height=\"");
				out.print(clEnv.getProperty("HEAD_H"));
				out.print("\" ");
				out.print("class=\"copy\" ");
				if (clEnv.getProperty("SHOW_SMX").equals("on")
						|| clEnv.getProperty("SMX_DISPLAY").equals("footer")) {
					// スーパーマトリクス非表示
					if (clEnv.getProperty("SHOW_COPYRIGHT").equals("on")
							|| clEnv.getProperty("COPYRIGHT_DISPLAY").equals("footer")) {
						// どちらもオフ
						out.print(">&nbsp</td></tr>");
					} else {
						// コピーライト表示
						out.print("align=");
						out.print(clEnv.getProperty("COPYRIGHT_POSITION"));
						out.print(">");
						out.print("<font color=");
						out.print(clEnv.getProperty("COPYRIGHT_COLOR"));
						out.print(">");
						out.print(bundle.getMessage("Copy_pln"));
						out.print("</font>");
						out.print("</td></tr>");
					}
				} else {
					// スーパーマトリクス表示
					if (clEnv.getProperty("SHOW_COPYRIGHT").equals("on")
							||clEnv.getProperty("COPYRIGHT_DISPLAY").equals("footer")) {
						// コピーライト非表示
						if (clEnv.getProperty("SMX_COLOR").equals("black")) {
							// Logo only: the cell is aligned by SMX_POSITION and shows the black
							// or white logo according to SMX_COLOR.
							out.print(" align=\"");
							out.print(clEnv.getProperty("SMX_POSITION"));
							out.print("\"");
							out.println(">");
							out.print("<img src=\"");
							out.print(LoginServlet.codeBase + "parts/0/");
							out.print(smxBlackFile
								+ "\" ");
							out.print(">");
							out.print("</td></tr>");
						} else {
							out.print(" align=\"");
							out.print(clEnv.getProperty("SMX_POSITION"));
							out.print("\"");
							out.println(">");
							out.print("<img src=\"");
							out.print(LoginServlet.codeBase + "parts/0/");
							out.print(smxWhiteFile
								+ "\"");
							out.print(">");
							out.print("</td></tr>");
						}
					} else {
						// 両方とも表示
						out.print("align=");
						out.print(clEnv.getProperty("COPYRIGHT_POSITION"));
						out.print(">");
						out.print("<font color=");
						out.print(clEnv.getProperty("COPYRIGHT_COLOR"));
						out.print(">");
						out.print(bundle.getMessage("Copy_pln"));
						out.print("</font>");
						out.print("<img src=\"");
						out.print(LoginServlet.codeBase + "parts/0/");
						if (clEnv.getProperty("SMX_COLOR").equals("black")) {
							out.print(smxBlackFile
								+ "\" align=\"");
							out.print(clEnv.getProperty("SMX_POSITION"));
							out.print("\">");
							out.print("</td></tr>");
						} else {
							out.print(smxWhiteFile
								+ "\" align=\"");
							out.print(clEnv.getProperty("SMX_POSITION"));
							out.print("\">");
							out.print("</td></tr>");
						}
					}
				}
			}
			// メインパネル
			out.print("<tr><td><table cellpadding=\"0\" cellspacing=\"0\" ");
			// SHOW_OUTSIDE_BORDER "on" gives border 0; any other value draws a 1-pixel border in
			// OUTSIDE_BORDER_COLOR.
			if (clEnv.getProperty("SHOW_OUTSIDE_BORDER").equals("on")) {
				out.print(" border=\"0\"");
			} else {
				out.print(" border=\"1\"");
				out.print("bordercolor=\"");
				out.print(clEnv.getProperty("OUTSIDE_BORDER_COLOR"));
				out.print("\" ");
			}
			out.print("width=\"");
			out.print(clEnv.getProperty("MAIN_W"));
			out.print("\" height=\"");
			out.print(clEnv.getProperty("MAIN_H"));
			// This inner table is left open for the caller's rows.
			out.println("\" class=\"inner-panel\">");
		} else {
			// 色設定
			fontColor = "\"#ffffff\"";
			// Outside normal mode, num 0 uses the blue set of three shades and any other num uses
			// the grey set; setTblFootImg makes the same choice, so header and footer match.
			if (num == 0) {
				bgColor1 = "\"#5785AE\"";
				bgColor2 = "\"#81A4C2\"";
				bgColor3 = "\"#AAC0D5\"";
			} else {
				bgColor1 = "\"#828384\"";
				bgColor2 = "\"#A1A1A1\"";
				bgColor3 = "\"#BFBFBF\"";
			}
			// スペーシングバージョン
			out.println("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\">");
			out.print("<tr><td bgcolor=\"#ffffff\" width=\"");
			out.print(clEnv.getProperty("HEAD_pln_W"));
			out.print("\" height=\"");
			out.print(clEnv.getProperty("HEAD_pln_H"));
			out.println("\" align=center></td></tr>");
			// Three stripes in the darkest, middle and lightest shade sit under a blank spacer
			// row, and the title goes on the darkest one.
			out.println("<tr><td bgcolor=" + bgColor1 + " height=\"19\" align=center>");
			out.print("<b><font color=" + fontColor + " size=2>");
			out.print(bundle.getMessage("Title_pln"));
			out.println("</font></b></td></tr>");
			out.println("<tr><td bgcolor=" + bgColor2 + " height=\"9\"></td></tr>");
			out.println("<tr><td bgcolor=" + bgColor3 + " height=\"5\"></td></tr>");
			// メインパネル
			out.print("<tr><td><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"");
			out.print(clEnv.getProperty("MAIN_pln_W"));
			out.print("\" height=\"");
			out.print(clEnv.getProperty("MAIN_pln_H"));
			out.println("\">");
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * テーブルフッタ設定処理 <br>
	 * キーテーブル部分のフッターを出力します。
	 * <p>
	 * 
	 * @param num
	 *            マトリクス選択番号
	 */
	protected void setTblFootImg(int num) throws IOException {
		String footImg;
		String bgColor1;
		String bgColor2;
		String bgColor3;
		String fontColor;

		// テーブルフッタ画像設定
		footImg = clEnv.getProperty("FOOT_IMG" + num);
		// Same fallback as the header: FOOT_IMG plus num, or FOOT_IMG0 when that is empty.
		if (footImg.length() == 0) {
			footImg = clEnv.getProperty("FOOT_IMG0");
		}

		// Closes the main panel table and the cell around it that setTblHeadImg opened; this
		// happens in both layouts.
		out.println("</table></td></tr>");
		if (LoginServlet.useLoginPanel.equals("normal")) {
			// padding version
			// テーブルフッタ画像設定
			out.print("<tr><td ");
			if (clEnv.getProperty("SHOW_FOOTER").equals("on")) {
				out.print(">");
				out.print("&nbsp");
				out.println("</td></tr>");
			} else {
				out.print(" background=\"");
				if(clEnv.getProperty("STANDARD_PIC").equals("on")){
					out.print(LoginServlet.codeBase + "parts/0/");
				}else{
					out.print(imgBase);
				}
				out.print(footImg);
				out.print("\" width=\"");
				out.print(clEnv.getProperty("FOOT_W"));
				out.print("\" height=\"");
				out.print(clEnv.getProperty("FOOT_H"));
				out.print("\" ");
				out.print("class=\"copy\" ");
				if (clEnv.getProperty("SHOW_SMX").equals("on")
						|| clEnv.getProperty("SMX_DISPLAY").equals("header")) {
					// スーパーマトリクス非表示
					if (clEnv.getProperty("SHOW_COPYRIGHT").equals("on")
							||clEnv.getProperty("COPYRIGHT_DISPLAY").equals("header")) {
						// どちらもオフ
						out.print(">&nbsp</td></tr>");
					} else {
						// コピーライト表示
						out.print("align=");
						out.print(clEnv.getProperty("COPYRIGHT_POSITION"));
						out.print(">");
						out.print("<font color=");
						out.print(clEnv.getProperty("COPYRIGHT_COLOR"));
						out.print(">");
						out.print(bundle.getMessage("Copy_pln"));
						out.print("</font>");
						out.print("</td></tr>");
					}
				} else {
					// スーパーマトリクス表示
					if (clEnv.getProperty("SHOW_COPYRIGHT").equals("on")
							||clEnv.getProperty("COPYRIGHT_DISPLAY").equals("header")) {
						// コピーライト非表示
						if (clEnv.getProperty("SMX_COLOR").equals("black")) {
							out.print(" align=\"");
							out.print(clEnv.getProperty("SMX_POSITION"));
							out.print("\"");
							out.println(">");
							out.print("<img src=\"");
							out.print(LoginServlet.codeBase + "parts/0/");
							out.print(smxBlackFile
								+ "\"");
							out.print(">");
							out.print("</td></tr>");
						} else {
							out.print(" align=\"");
							out.print(clEnv.getProperty("SMX_POSITION"));
							out.print("\"");
							out.println(">");
							out.print("<img src=\"");
							out.print(LoginServlet.codeBase + "parts/0/");
							out.print(smxWhiteFile
								+ "\"");
							out.print(">");
							out.print("</td></tr>");
						}
					} else {
						// 両方とも表示
						out.print("align=");
						out.print(clEnv.getProperty("COPYRIGHT_POSITION"));
						out.print(">");
						out.print("<font color=");
						out.print(clEnv.getProperty("COPYRIGHT_COLOR"));
						out.print(">");
						out.print(bundle.getMessage("Copy_pln"));
						out.print("</font>");
						out.print("<img src=\"");
						out.print(LoginServlet.codeBase + "parts/0/");
						if (clEnv.getProperty("SMX_COLOR").equals("black")) {
							out.print(smxBlackFile
								+ "\" align=\"");
							out.print(clEnv.getProperty("SMX_POSITION"));
							out.print("\">");
							out.print("</td></tr>");
						} else {
							out.print(smxWhiteFile
								+ "\" align=\"");
							out.print(clEnv.getProperty("SMX_POSITION"));
							out.print("\">");
							out.print("</td></tr>");
						}
					}
				}
			}
		} else {
			// 色設定
			fontColor = "\"#ffffff\"";
			if (num == 0) {
				bgColor1 = "\"#5785AE\"";
				bgColor2 = "\"#81A4C2\"";
				bgColor3 = "\"#AAC0D5\"";
			} else {
				bgColor1 = "\"#828384\"";
				bgColor2 = "\"#A1A1A1\"";
				bgColor3 = "\"#BFBFBF\"";
			}
			// テーブルフッタ出力
			out.println("<tr><td bgcolor=" + bgColor3 + " height=\"5\"></td></tr>");
			out.println("<tr><td bgcolor=" + bgColor2 + " height=\"9\"></td></tr>");
			out.println("<tr><td bgcolor=" + bgColor1 + " height=\"25\" align=center>");
			out.print("<font color=" + fontColor + " size=1>");
			out.print(bundle.getMessage("Copy_pln"));
			out.println("</font></td></tr>");
		}

		// テーブル閉じるタグ設定
		out.println("</table>");
	}

	// ----------------------------------------------------------------------
	/**
	 * POST用フォーム設定処理
	 * 
	 * @param res
	 *            レスポンス
	 */
	protected void setPostForm(HttpServletResponse res, String nextProc) throws IOException {
		String url;

		// The form posts back to this servlet's own path, which is URL-encoded with the session id
		// when no cookie was seen.
		url = servlet.getServletPath();
		if (!this.cookieFlg) {
			url = res.encodeURL(url);
		}
		if (LOGGER_DEBUG) {
			logger.debug("<EncodeURL> :" + url);
		}
		// POST送信用form出力
		out.print("<form name=\"DATA\" method=\"POST\" action=\"");
		out.print(url);
		out.println("\" onSubmit=\"return false\">");
		out.print("<input type=\"hidden\" name=\"PROC\"");
		// A null nextProc leaves PROC without a value attribute.
		if (nextProc != null) {
			out.print(" value=\"");
			out.print(nextProc);
			out.print("\"");
		}
		out.println(">");
		// REPORT starts empty; it is the same name that recvMessage reads back.
		out.println("<input type=\"hidden\" name=\"REPORT\">");
		out.print("<input type=\"hidden\" name=\"REF\" value=\"");
		// REF carries msg.getReferenceNo() into the next post.
		out.print(msg.getReferenceNo());
		out.println("\">");
		out.println("</form>");
	}

	// ----------------------------------------------------------------------
	// JavaScript設定（その１）
	// ----------------------------------------------------------------------
	/**
	 * マトリクス選択ボタンイメージ用パス設定処理 <br>
	 * 
	 * @param num
	 *            マトリクス選択番号
	 */
	protected void setBtnImgName(int num) throws IOException {
		// Writes two JavaScript assignments, imgBase and img, for use inside an open script block.
		// MATRIX_DESIGN matrix_design0 or matrix_design1 picks btn0 or btn1, and any other value
		// picks btn2. MATRIX_SIZE "0" picks M and any other value picks L, so matrix_design1 with
		// size 0 gives the code base plus parts/0/btn/btn1/M/.
		out.print("\timgBase = \"");
		if (clEnv.getProperty("MATRIX_DESIGN").equals("matrix_design0")) {
			if (clEnv.getProperty("MATRIX_SIZE").equals("0")) {
				out.print(LoginServlet.codeBase + "parts/0/btn/btn0/M/");
			} else {
				out.print(LoginServlet.codeBase + "parts/0/btn/btn0/L/");
			}
		} else if (clEnv.getProperty("MATRIX_DESIGN").equals("matrix_design1")) {
			if (clEnv.getProperty("MATRIX_SIZE").equals("0")) {
				out.print(LoginServlet.codeBase + "parts/0/btn/btn1/M/");
			} else {
				out.print(LoginServlet.codeBase + "parts/0/btn/btn1/L/");
			}
		} else {
			if (clEnv.getProperty("MATRIX_SIZE").equals("0")) {
				out.print(LoginServlet.codeBase + "parts/0/btn/btn2/M/");
			} else {
				out.print(LoginServlet.codeBase + "parts/0/btn/btn2/L/");
			}
		}
		out.println("\";");
		out.print("\timg = new Array(");
		// img lists BTN0 to BTN(num-1) as quoted strings, so num 3 reads BTN0, BTN1 and BTN2. A
		// num of 0 or less gives an empty array.
		if (num > 0) {
			out.print("\"");
			out.print(clEnv.getProperty("BTN0"));
			out.print("\"");
			for (int i = 1; i < num; i++) {
				out.print(", \"");
				out.print(clEnv.getProperty("BTN" + i));
				out.print("\"");
			}
		}
		out.println(");");
	}

	// ----------------------------------------------------------------------
	// HTML設定（その１）
	// ----------------------------------------------------------------------
	/**
	 * マトリクステーブル設定処理
	 * 
	 * マトリクステーブルを表示する。
	 * 
	 * @param func
	 *            マウス操作時の関数名
	 * @param strMouse
	 *            "1"の場合のみfuncを出力
	 */
	protected void setMatrix(String func, String strMouse) throws IOException {
		// テーブルヘッダ出力
		int conf = msg.getConftype();
		// This method writes only the table shell and a setTbl call in the page's script, passing
		// msg's conftype, BTN_W and BTN_H as the first three arguments.
		String bdrColor = "";
		String bgColor = "";
		String bdrColor_pln = "#CCCCCC";
		String bgColor_pln = "#ffffff";
		String bgImg = "";
		bdrColor = clEnv.getProperty("INSIDE_BORDER_COLOR");
		bgColor = clEnv.getProperty("BACKGROUND_COLOR_INSIDE");
		// WAL0 names a background image for the matrix table, taken from imgBase when it is
		// non-empty.
		bgImg = clEnv.getProperty("WAL0");
		
		if (LoginServlet.useLoginPanel.equals("normal")) {
			// Padding Version
			out.print("\t\t<table cellpadding=\"4\" cellspacing=\"0\" align=\"center\"");
			// SHOW_INSIDE_BORDER "on" gives border 0; any other value gives 4.
			if(clEnv.getProperty("SHOW_INSIDE_BORDER").equals("on")){
				out.print("\" border=\"0\"");
			}else{
				out.print("\" border=\"4\"");
			}
			if (bdrColor.length() > 0) {
				out.print(" bordercolor=\"");
				out.print(bdrColor);
				out.print("\"");
			}
			// BackGround
			if (clEnv.getProperty("BACKGROUND_IMAGE_RANGE").equals("outside")) {
				if (bgColor.length() > 0) {
					out.print(" bgcolor=\"");
					out.print(bgColor);
					out.print("\"");
				}
			}
			if (bgImg.length() > 0) {
				out.print(" background=\"");
				out.print(imgBase);
				out.print(bgImg);
				out.print("\"");
			}
		} else {
			// Spacing Version
			out.print("\t\t<table border=\"3\" cellpadding=\"3\" cellspacing=\"0\" align=\"center\" bordercolor=\""
							+ bdrColor_pln + "\" bgcolor=\"" + bgColor_pln + "\"");
		}
		out.println(">");

		// マトリクス形成データ出力
		out.println("\t\t<tr>");
		out.println("\t\t<script language=\"JavaScript\"><!--");
		out.print("\t\tsetTbl(");
		out.print(conf);
		out.print(",");
		out.print(clEnv.getProperty("BTN_W"));
		out.print(",");
		out.print(clEnv.getProperty("BTN_H"));
		out.print(",\"");
		// func reaches the script only when strMouse is exactly "1"; null or any other value
		// passes an empty string.
		if (strMouse == null || !strMouse.equals("1")) {
			func = "";
		}
		out.print(func);
		out.println("\");");
		out.println("\t\t//--></script>");
		out.println("\t\t</tr>");

		// テーブルフッタ出力
		out.println("\t\t</table>");
	}

	/**
	 * マトリクステーブル設定処理 各段の表示領域を出力
	 * 
	 * @throws IOException IO例外
	 */
	protected void setNewAuthMatrix(String func, String strMouse) throws IOException {
		// テーブルヘッダ出力
		int conf = msg.getConftype();
		// Builds the same table shell with the same attributes as setMatrix. Instead of a script
		// call, the row holds one empty placeholder cell per conftype, each with a div named
		// printMatrix followed by its index.
		String bdrColor = "";
		String bgColor = "";
		String bdrColor_pln = "#CCCCCC";
		String bgColor_pln = "#ffffff";
		String bgImg = "";
		bdrColor = clEnv.getProperty("INSIDE_BORDER_COLOR");
		bgColor = clEnv.getProperty("BACKGROUND_COLOR_INSIDE");
		bgImg = clEnv.getProperty("WAL0");
		
		if (LoginServlet.useLoginPanel.equals("normal")) {
			// Padding Version
			out.print("\t\t<table cellpadding=\"4\" cellspacing=\"0\" align=\"center\"");
			if(clEnv.getProperty("SHOW_INSIDE_BORDER").equals("on")){
				out.print("\" border=\"0\"");
			}else{
				out.print("\" border=\"4\"");
			}
			if (bdrColor.length() > 0) {
				out.print(" bordercolor=\"");
				out.print(bdrColor);
				out.print("\"");
			}
			// BackGround
			if (clEnv.getProperty("BACKGROUND_IMAGE_RANGE").equals("outside")) {
				if (bgColor.length() > 0) {
					out.print(" bgcolor=\"");
					out.print(bgColor);
					out.print("\"");
				}
			}
			if (bgImg.length() > 0) {
				out.print(" background=\"");
				out.print(imgBase);
				out.print(bgImg);
				out.print("\"");
			}
		} else {
			// Spacing Version
			out.print("\t\t<table border=\"3\" cellpadding=\"3\" cellspacing=\"0\" align=\"center\" bordercolor=\""
							+ bdrColor_pln + "\" bgcolor=\"" + bgColor_pln + "\"");
		}
		out.println(">");

		// マトリクス形成データ出力
		out.println("\t\t<tr>");
		// A conftype of 3 gives three cells with ids printMatrix0 to printMatrix2; zero or a
		// negative value leaves the row empty.
		for (int i = 0; i < conf; i ++) {
			out.println("<td>");
			out.println("<div id=\"printMatrix" + i + "\">");
			out.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
			out.println("<tr></tr>");
			out.println("</table>");
			out.println("</div>");
			out.println("</td>");
		}
		out.println("\t\t</tr>");

		// テーブルフッタ出力
		out.println("\t\t</table>");
	}

	/**
	 * Builds a newAuthSetTbl call without writing it: the first four arguments are the same as
	 * setMatrix's setTbl, and pattan is a fifth quoted string. For example, conftype 2, BTN_W 40,
	 * BTN_H 30, strMouse "0" and pattan "x" give newAuthSetTbl(2,40,30,"","x");.
	 */
	protected String createMatrixJavaScript(String func, String strMouse, String pattan) throws IOException {
		int conf = msg.getConftype();
		StringBuilder sb = new StringBuilder();
		sb.append("\t\tnewAuthSetTbl(");
		sb.append(conf);
		sb.append(",");
		sb.append(clEnv.getProperty("BTN_W"));
		sb.append(",");
		sb.append(clEnv.getProperty("BTN_H"));
		sb.append(",\"");
		if (strMouse == null || !strMouse.equals("1")) {
			func = "";
		}
		sb.append(func);
		sb.append("\",\"");
		sb.append(pattan);
		sb.append("\");");
		return sb.toString();
	}

	/**
	 * 認証用マトリクスJavaScript引数文字列取得
	 * 
	 * @param req           リクエスト
	 * @param phase         認証フェーズ
	 * @return　引数文字列　
	 */
	protected String getNewAuthJavaScriptArg(HttpServletRequest req, String phase) {
		// Needs an existing session that holds an RO_keep under RO_KEEP, since getSession(false)
		// does not create one.
		HttpSession session = req.getSession(false);
		RO_keep roKeep  = (RO_keep)session.getAttribute("RO_KEEP");
		StringBuilder mxno = new StringBuilder();
		// Each challenge byte is appended as signed decimal text with no separator, so bytes 1, 23
		// and -4 give "123-4".
		for (int i = 0; i < roKeep.getChallenge().length; i ++) {
			mxno.append(Byte.toString(roKeep.getChallenge()[i]));
		}
		String loginID = roKeep.getLoginID();

		// ドメインUIDの場合にドメイン区切りより前を取り出す
		int posiSeparator = loginID.indexOf(NWAPI.getDomainSeparator());
		if (posiSeparator != -1) {
			loginID = loginID.substring(0, posiSeparator);
		}

		// Four fields are joined with "?": the escaped user ID, the challenge digits, the conftype
		// and charcheck. Only the user ID goes through Escape.JavaScript.
		StringBuilder resSb = new StringBuilder();
		// ユーザーID
		resSb.append(Escape.JavaScript.convert(loginID));
		resSb.append("?");
		// マトリクス
		resSb.append(mxno.toString());
		resSb.append("?");
		// conftype
		if (phase.equals("check")) {
			resSb.append(roKeep.getConftype());
		} else {
			resSb.append(roKeep.getNewConftype());
		}
		resSb.append("?");
		// charcheck
		resSb.append(roKeep.getCharcheck());

		return resSb.toString();
	}

	// ----------------------------------------------------------------------
	// AX設定（その１）
	// ----------------------------------------------------------------------
	/**
	 * ActiveX用OBJECTタグ文字列取得
	 * 
	 * @return OBJECTタグ開始部分の文字列
	 */
	protected String getActivexID() throws IOException {
		// Returns only the opening OBJECT tag, ending in a newline; nothing in it is closed. The
		// ID, CLASSID and version come from static LoginServlet settings.
		StringBuffer sb = new StringBuffer();

		sb.append("<OBJECT width=\"0\" height=\"0\" align=\"left\" ID=\"");
		sb.append(LoginServlet.pswdActivexIdName);
		sb.append("\" CLASSID=\"");
		sb.append(LoginServlet.pswdActivexClsID);
		sb.append("\"\n");
		// CODEBASE joins the WAN code base, the servlet code base and the control's path with no
		// separators added, followed by #Version= and the version.
		sb.append("  CODEBASE=\"");
		sb.append(LoginServlet.pswdActivexWanCodeBase);
		sb.append(LoginServlet.codeBase);
		sb.append(LoginServlet.pswdActivexCodeBase);
		sb.append("#Version=");
		sb.append(LoginServlet.pswdActivexVersion);
		sb.append("\">\n");

		return sb.toString();
	}

	/**
	 * The returned text stops inside the value attribute, so callers must write the label, a
	 * closing quote and the rest of the tag. Normal mode adds the btnCustom class that setCSS
	 * styles.
	 */
	protected String getButtonTag() {
		String str = "";
		if (LoginServlet.useLoginPanel.equals("normal")) {
			str = "<input type=\"button\" class=\"btnCustom\" value=\"";
		}else{
			str = "<input type=\"button\" value=\"";
		}
		return str;
	}

	// ----------------------------------------------------------------------
	// HAX設定
	// ----------------------------------------------------------------------
	protected void setFlash(String FlshObjectName) throws IOException{
		if(LOGGER_DEBUG){
			logger.debug("setFlash called :" + FlshObjectName);
		}
		// A null flashDebugMode gives a hidden 0-by-0 object. Any non-null value, whatever it is,
		// shows the object at 300 by 300 with flashvars debuglevel=3.
		if(LoginServlet.flashDebugMode == null){
			// 非DEBUGモード
			out.print("<object classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\" width=\"0\" height=\"0\" id=\"ExternalSmxFlash\">");
			// The object tag and the nested embed tag repeat the same movie path, script access
			// and ExternalSmxFlash name, so whichever tag the browser uses loads the same file
			// under the same name.
			out.print("<param name=\"allowScriptAccess\" value=\"sameDomain\" /> ");
			out.print("<param name=\"movie\" value=\"");
			out.print(FlshObjectName);
			out.print("\" /> <embed src=\"");
			out.print(FlshObjectName);
			out.print("\" width=\"0\" height=\"0\" name=\"ExternalSmxFlash\" allowScriptAccess=\"sameDomain\" type=\"application/x-shockwave-flash\">");
			out.println("</object>");
		}else{
			// DEBUGモード
			out.print("<object classid=\"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\" width=\"300\" height=\"300\" id=\"ExternalSmxFlash\">");
			out.print("<param name=\"allowScriptAccess\" value=\"sameDomain\" /> ");
			out.print("<param name=\"flashvars\" value=\"debuglevel=3\" />");
			out.print("<param name=\"movie\" value=\"");
			out.print(FlshObjectName);
			out.print("\" /> <embed src=\"");
			out.print(FlshObjectName);
			out.print("\" flashvars=\"debuglevel=3\" width=\"300\" height=\"300\" name=\"ExternalSmxFlash\" allowScriptAccess=\"sameDomain\" type=\"application/x-shockwave-flash\">");
			out.println("</object>");
		}
	}

}
