/*
 * Relays one client request to a backend web server over HttpURLConnection and copies the
 * backend's answer back to the client. service is the entry point. It reads the BackendRequest and
 * TIMESTMP request attributes and the Nanako session attribute, so an existing session holding
 * that attribute is required. It then sends the filtered request headers and, when the request
 * carries a body, the body, forces the exchange with getResponseCode, and writes the response
 * headers before any response body. The header-rewriting steps send each header through one of
 * three paths: pass it on unchanged, rewrite it (cookies, Location, caching, Via), or drop it,
 * based on the Connection header's token list and a fixed set of names.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.securitybox.gsb.backend.BackendRequest;
import jp.co.caldabex.securitybox.gsb.util.GsbURLDecoder;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.securitybox.gsb.util.URLEncodeSMX;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.util.DevelopmentDebugFlag;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Logger;

/**
 * このフィルタでGsbの本来の処理が実装されます。<br>
 * バックエンドへリクエストを中継し、そのレスポンスをクライアントへ返します。
 */
public class GsbFilter extends GsbAuthFilter {

	/** ログオブジェクト */
	private static Logger logger = Logger.getLogger(GsbFilter.class.getName());
	/**
	 * Both level flags are read once when the class loads, so a later change to the log level does
	 * not switch these debug and info lines on or off.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();
	/**
	 * Shared singleton that sendHeaderToClient asks whether a backend Content-Type should be
	 * marked no-cache.
	 */
	private static GsbInitializer initializer = GsbInitializer.getInstance();

	/**
	 * Kept from init so the connection-failure path in service can log under this filter's name
	 * through the servlet context.
	 */
	private FilterConfig config = null;
	private ServletContext context;
	private String lineSeparator = System.getProperty("line.separator", "\r\n");

	// ************************************************************************
	// コンストラクタ
	// ************************************************************************

	/**
	 * コンストラクタ
	 * 
	 */
	public GsbFilter() {
		super();
	}

	// ************************************************************************
	// ライフサイクルメソッド
	// ************************************************************************
	/**
	 * フィルタを初期化します。
	 * 
	 * @param config フィルター設定
	 * @throws javax.servlet.ServletException 初期化に失敗した場合
	 */
	public void init(FilterConfig config) throws ServletException {
		// The base filter is initialised first; the config and context stored after it are only
		// read later, inside service.
		super.init(config);
		
		this.config = config;
		context = config.getServletContext();
	}

	/**
	 * フィルタ機能本体です。
	 *
	 * @param req リクエスト
	 * @param res レスポンス
	 * @throws java.io.IOException 処理で入出力例外が発生した場合
	 * @throws javax.servlet.ServletException 処理で例外が発生した場合
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Both the backend request description and the session state are expected to be present;
		// getSession(false) never creates a session here.
		BackendRequest backReq = (BackendRequest)req.getAttribute("BackendRequest");
		HttpSession session = req.getSession(false);
		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

		// コネクションを開始します。
		String method = backReq.getMethod();
		// Any method other than GET or POST returns with nothing written, leaving the response
		// untouched for the container.
		if (!"GET".equals(method) && !"POST".equals(method)) return;

		// The target URL comes from the backend request, with the dummy parameter stripped
		// according to the client's User-Agent.
		String url = URIControl.removeEzWebDummyParamForURL(req.getHeader("User-Agent"), backReq.getConnectURL());
		boolean inputflag = backReq.isInputStream();
		// This static switch applies to every HttpURLConnection created afterwards in the JVM;
		// redirects must reach this code as 3xx responses so that sendHeaderToClient can rewrite
		// their Location header.
		HttpURLConnection.setFollowRedirects(false); //手動でリダイレクトを行うため
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		
		if (LOGGER_DEBUG) {
			logger.debug("<METHOD>    : " + method);
			if (DevelopmentDebugFlag.DEBUG) logger.debug("<URL>       : " + url);
			logger.debug("<MESSAGE>   : " + inputflag);
			logger.debug("<Connection>: " + conn.getClass().getName());
		}
		conn.setRequestMethod(method);
		// The per-instance flag is cleared too, because it was initialised from the static default
		// before the line above could affect it.
		if (conn.getInstanceFollowRedirects()) conn.setInstanceFollowRedirects(false);
		// inputフラグが指定されていたら
		if (inputflag) {
			// setDoOutput must be true before sendEntityToWeb calls getOutputStream, or the
			// connection refuses to give an output stream.
			conn.setDoOutput(true);
			conn.setDoInput(true);
		}
		
		// 送信処理を行います。
		sendHeaderToWeb(req, res, conn);
		// Headers go first because opening the output stream connects, and request properties can
		// no longer be set after that.
		if (inputflag) sendEntityToWeb(req, res, conn);

		// 受信処理を行います。
		TimeStamp ts = (TimeStamp)req.getAttribute("TIMESTMP");
		try {
			// The TIMESTMP attribute must hold a TimeStamp; the two marks bracket the time taken
			// to get the backend status.
			ts.add("#### Contents Response Start Time[ms]");
			conn.connect();
			// Reading the status forces the request out and the status line in, so connection
			// failures surface inside this try rather than later while copying headers.
			conn.getResponseCode();
			ts.add("#### Contents Response End Time[ms]");
		} catch (IOException ex) {
			conn.disconnect();
			// The failure is logged, the connection released, and FailedAccessException is thrown
			// so the request ends on the error page instead of returning a partial response.
			context.log(config.getFilterName(), ex);
			// 接続に失敗を例外で投げてエラーページに飛ばす。
			throw new FailedAccessException(ex);
		}

		// エンティティをクライアントへ送信する必要があるかどうかの判断
		boolean msgflag = isMessageFromStatusCode(conn);
		
		// Headers must be copied before any body byte is written, since the first write commits
		// the servlet response headers.
		sendHeaderToClient(req, res, conn);
		// エンティティをクライアントへ送信する必要がある場合
		if (msgflag) sendEntityToClient(req, res, conn);
	}

	/**
	 * Connectionヘッダから無視すべきヘッダの値を取得します。
	 * 
	 * @param token Connectionヘッダ
	 * @return 無視するヘッダ
	 */
	private ArrayList getConnectionToken(String token) {
		// Builds the list of header names to drop: "Connection" itself plus every comma-separated
		// token with surrounding spaces removed. A null header gives an empty list, so nothing is
		// dropped. Example: "keep-alive, Upgrade" (length 19, comma at 10) yields "keep-alive"
		// from 0..10, then "Upgrade" from 12..19 after skipping the space at 11.
		ArrayList connection = new ArrayList();
		
		// 無視するヘッダが無い場合
		if (token == null) return connection;
		
		// コネクションの設定
		connection.add("Connection");

		// カンマ区切りのトークンを前後の空白を除いて切り出す
		int len = token.length();
		int start = 0;
		// end falls back to the string length when no more commas remain, so the last token is
		// handled by the same code.
		while (start < len) {
			int end = token.indexOf(',', start);
			if (end == -1) end = len;
			// An empty segment, such as a leading comma or ",,", is skipped by stepping one
			// character forward.
			if (start == end) {
				start++;
				continue;
			}
			int st = start;
			int ed = end;
			while (st < ed && token.charAt(st) == ' ') st++;
			while (st < ed && token.charAt(ed - 1) == ' ') ed--;
			// Only space characters are trimmed; a segment made only of spaces adds nothing.
			if (st < ed) connection.add(token.substring(st, ed));
			start = end + 1;
		}
		
		return connection;
	}

	/**
	 * 要求ヘッダをWebに発行します。
	 * 処理内容は次の内容です。
	 * <PRE>
	 * <OL>
	 * <LI>Connectionヘッダから無視すべきヘッダを取得
	 * <LI>要求ヘッダの設定
	 * <LI>Viaヘッダの設定
	 * <LI>Cookieの設定
	 * <LI>Authorizationヘッダの設定
	 * </OL>
	 * </PRE>
	 * 
	 * 
	 * @param req リクエスト
	 * @param res レスポンス
	 * @param conn コネクション
	 */
	private void sendHeaderToWeb(HttpServletRequest req, HttpServletResponse res, HttpURLConnection conn) {
		BackendRequest backReq = (BackendRequest)req.getAttribute("BackendRequest");
		HttpSession session = req.getSession(false);
		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

		if (LOGGER_INFO) logger.info("sendHeaderToWeb() :req.getRequestURI()------" + req.getRequestURI());

		// Viaヘッダの設定のための処理です。
		String via = req.getProtocol().substring(5) + " SecureMatrix";
		// The client's Connection header names the hop-by-hop headers that must not reach the
		// backend; header names are compared case-insensitively against this list.
		String token = req.getHeader("connection");
		ArrayList connection = getConnectionToken(token);
		// The backend session cookie may be null. It is cleared once it has been merged into a
		// client Cookie header, so the fallback at the end of the method adds it only when the
		// client sent no Cookie header at all.
		String backendSessionKey = nanako.getJID(req.getRequestURI(), req.isSecure());
		String backendBasicKey = backReq.getAuthorization();
		
		if (LOGGER_DEBUG) {
			logger.debug("sendHeaderToWeb() :ConnectionIgnoreKey--" + token);
			logger.debug("sendHeaderToWeb() :backendSessionKey----" + backendSessionKey);
			// The Basic credential is masked in the log; only its presence is shown.
			logger.debug("sendHeaderToWeb() :backendBasicKey------" + (backendBasicKey == null ? "null" : "****"));
		}
				
		// コネックションで無視して欲しいヘッダを除いてすべて送信
		String name = null;
		// name doubles as a state flag: while it is non-null the loop keeps taking values of that
		// header from heads, so each value of a repeated header is handled on its own. Since
		// setRequestProperty replaces an earlier value of the same name, the last such value is
		// the one sent.
		Enumeration heads = null, enume = req.getHeaderNames();
		LOOP: while (enume.hasMoreElements()) {
			// ヘッダ値
			if (name == null) {
				// A fresh header name is fetched only after every value of the previous one has
				// been consumed.
				name = (String)enume.nextElement();
				heads = req.getHeaders(name);
			}
			// 同じ名前(name)をもつヘッダー情報がなければ
			if (!heads.hasMoreElements()) {
				name = null;
				continue;
			}
			String value = (String)heads.nextElement();
			// 無視するヘッダならば
			int consize = connection.size();
			for (int j = 0; j < consize; j++) {
				// A match skips only this value; name stays set, so the next pass continues with
				// the same header's remaining values.
				if (name.equalsIgnoreCase((String)connection.get(j))) {
					if (LOGGER_INFO) logger.info("Header [client -> void] " + name + ": " + value);
					continue LOOP;
				}
			}
			// 特殊なヘッダに関する処理
			if (name.equals("host")) {
				// The branch tests below compare against lowercase literals with equals, so they
				// match only names the container reports in lowercase; any other spelling falls
				// through to the plain pass-through branch.
				if (LOGGER_INFO) logger.info("Header [gsb -> web    ] " + name + ": " + backReq.getHost());
				conn.setRequestProperty(name, backReq.getHost());
			} else if (name.equals("cookie")) {
				// The client's JSESSIONID, which belongs to this proxy's session, is removed, and
				// the backend session key is appended after a ";" separator, or used alone when
				// nothing else remains.
				String newvalue = GsbCookie.removeCookie(value, "JSESSIONID");
				// JSESSIONIDをバックエンドサーバ用に追加
				if (backendSessionKey != null) {
					if (newvalue.length() > 0) {
						newvalue += ";" + backendSessionKey;
					} else {
						newvalue = backendSessionKey;
					}
					backendSessionKey = null;
				}
				// A Cookie header left empty after removal is not sent at all.
				if (newvalue.length() > 0) {
					if (LOGGER_INFO) {
						// The reference comparison only tells whether removeCookie returned the
						// very same string, and it decides only the log label.
						if (newvalue != value) {
							logger.info("Header [gsb -> web    ] " + name + ": " + newvalue);
						} else {
							logger.info("Header [client -> web ] " + name + ": " + newvalue);
						}
					}
					conn.setRequestProperty(name, newvalue);
				} else {
					if (LOGGER_INFO) logger.info("Header [client -> void] " + name + ": " + value);
				}
			} else if (name.equals("authorization")) {
				// 認証方式はBASIC認証のみ許容します。
				if (value.startsWith("Basic")) {
					// Only Basic credentials are forwarded. When the client's value equals the
					// stored backend credential, the stored one is cleared so it is not set again;
					// otherwise the stored credential later replaces this value under the same
					// name.
					if (value.equals(backendBasicKey)) backendBasicKey = null;
					if (LOGGER_INFO) logger.info("Header [client -> web ] " + name + ": ****");
					conn.setRequestProperty(name, value);
				} else {
					if (LOGGER_INFO) logger.info("Header [client -> void] " + name + ": ****");
				}
			} else if (name.equals("via")) {
				// An incoming Via value is kept in front of this hop's entry; for example, "1.0 a"
				// becomes "1.0 a,1.1 " followed by the fixed token. The protocol part comes from
				// getProtocol with its first five characters ("HTTP/") removed.
				via = value + "," + via;
			} else if (name.equals("content-length") || name.equals("content-type") || name.equals("cache-control")) {
				// sendEntityToWeb()で設定するためここでは送信しない
			} else {
				if (LOGGER_INFO) logger.info("Header [client -> web ] " + name + ": " + value);
				conn.setRequestProperty(name, value);
			}
		}

		// Viaヘッダの追加
		if (LOGGER_INFO) logger.info("Header [gsb -> web    ] Via: " + via);
		// Via is always sent, even when the client sent none.
		conn.setRequestProperty("Via", via);

		// Cookieの追加
		if (backendSessionKey != null) {
			// Reached only if no client Cookie header absorbed the backend key, so the backend
			// still receives its session cookie.
			if (LOGGER_INFO) logger.info("Header [gsb -> web    ] Cookie: " + backendSessionKey);
			conn.setRequestProperty("Cookie", backendSessionKey);
		}

		// Authorizationの追加
		if (backendBasicKey != null) {
			if (LOGGER_INFO) logger.info("Header [gsb -> web    ] Authorization: ****");
			// A credential that still remains here replaces any Basic value forwarded from the
			// client, because setRequestProperty overwrites a value of the same name.
			conn.setRequestProperty("Authorization", backendBasicKey);
		}

		if (LOGGER_DEBUG) logger.debug("SendHeaderToWeb OK");
	}

	/**
	 * エンティティをWebに送信します。<br>
	 * 処理内容は次の内容です。<br>
	 * Connection#outputStreamへ書き込む。<br> 
	 * <PRE>
	 * <OL>
	 * <LI>Content-Lengthヘッダの設定
	 * <LI>Content-Typeヘッダの設定
	 * <LI>Cache-Controlヘッダの設定
	 * <LI>MessageBodyの設定
	 * </OL>
	 * </PRE>
	 * 
	 * @param req リクエスト
	 * @param res レスポンス
	 * @param conn コネクション
	 * @exception IOException 処理で例外が発生した場合
	 */
	private void sendEntityToWeb(HttpServletRequest req,
						HttpServletResponse res, HttpURLConnection conn) throws IOException {
		BackendRequest backReq = (BackendRequest)req.getAttribute("BackendRequest");
		HttpSession session = req.getSession(false);
		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

		int contentLength = backReq.getContentLength();
		// -1 means the length is unknown, and then no Content-Length is set; the log label only
		// shows whether the value differs from what the client declared.
		if (contentLength != -1) {
			if (LOGGER_INFO) {
				if (contentLength == req.getContentLength()) {
					logger.info("Header [client -> web ] Content-Length: " + contentLength);
				} else {
					logger.info("Header [gsb -> web    ] Content-Length: " + contentLength);
				}
			}
			conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
		}

		String contentType = backReq.getContentType();
		if (contentType != null) {
			if (LOGGER_INFO) {
				if (contentType.equals(req.getContentType())) {
					logger.info("Header [client -> web ] Content-Type: " + contentType);
				} else {
					logger.info("Header [gsb -> web    ] Content-Type: " + contentType);
				}
			}
			conn.setRequestProperty("Content-Type", contentType);
		}
		
		// Cache-Controlが無ければno-cacheを追加
		String cacheControl = req.getHeader("Cache-control");
		// getHeader looks names up case-insensitively. When the client gave no Cache-Control,
		// no-cache is sent so that intermediaries do not cache the request.
		if (cacheControl != null) {
			if (LOGGER_INFO) logger.info("Header [client -> web ] Cache-Control: " + cacheControl);
		} else {
			cacheControl = "no-cache";
			if (LOGGER_INFO) logger.info("Header [gsb -> web    ] Cache-Control: " + cacheControl);
		}
		conn.setRequestProperty("Cache-Control", cacheControl);

		// 送信データの最適化
		int size = backReq.getContentLength();
		// Buffer size follows the body length but stays within 1..1024: a length of 300 gives 300
		// bytes, while 5000, 0 or -1 give 1024.
		if (size > 1024 || size < 1) size = 1024;
		if (LOGGER_DEBUG) logger.debug("Moving Request Buffer Size: " + size);

		byte bf[] = new byte[size];
		InputStream in = backReq.getInputStraem();
		OutputStream out = conn.getOutputStream();
		TimeStamp ts = (TimeStamp)req.getAttribute("TIMESTMP");
		ts.add("#### Request#write() Start Time[ms]");
		// Copies the prepared body stream to the backend in buffer-sized chunks until end of
		// stream.
		for (int c; ((c = in.read(bf, 0, bf.length)) != -1);) {
			out.write(bf, 0, c);
		}
		ts.add("#### Request#write() End Time[ms]");

		// The output is flushed and closed before service asks for the response code, which
		// completes the request body.
		out.flush();
		out.close();
		in.close();

		if (LOGGER_DEBUG) logger.debug("SendEntityToWeb OK");
	}

	private boolean isMessageFromStatusCode(HttpURLConnection conn) throws IOException {
		// The status is already cached on the connection by service, so asking again does not send
		// a new request.
		int responseCode = conn.getResponseCode();
		if (LOGGER_DEBUG) logger.debug("isMessageFromStatusCode.getResponseCode()   :" + responseCode);

		// Statuses 100, 101, 204, 304 and 412 get no body copied; every other status, for example
		// 200 or 404, does.
		switch (responseCode) {
		case 100: 												//付帯情報 不要
		case 101:												//付帯情報 不要
		case HttpURLConnection.HTTP_NO_CONTENT:					//付帯情報 不要
		case HttpURLConnection.HTTP_NOT_MODIFIED:				//付帯情報 不要
		case HttpURLConnection.HTTP_PRECON_FAILED:				//付帯情報 不要
			return false;
		default:
			return true;
		}
	}

	private void sendHeaderToClient(HttpServletRequest req, HttpServletResponse res, HttpURLConnection conn) throws IOException {
		BackendRequest backReq = (BackendRequest)req.getAttribute("BackendRequest");
		HttpSession session = req.getSession(false);
		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

		int responseCode = conn.getResponseCode();
		if (LOGGER_INFO) logger.info("sendHeaderToClient.getResponseCode()   :" + responseCode);
		// A 404 goes through sendError, so the container's error handling produces the reply;
		// every other status code is copied unchanged.
		if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			res.sendError(responseCode);
		} else {
			res.setStatus(responseCode);
		}

		// no-cacheのコンテントごとの設定
		boolean noCache = initializer.isNoCacheMIME(conn.getContentType());

		// コネックションで無視して欲しいヘッダを除いてすべて送信
		String token = conn.getHeaderField("Connection");
		// Hop-by-hop headers named by the backend's Connection header are dropped from the
		// response.
		ArrayList connection = getConnectionToken(token);
		// A non-null redirect target from the backend request turns the whole response into a 302
		// at the end of this method, overriding the status and Location set here.
		String temp, value, name, newvalue, backendFormKey = backReq.getLocation(responseCode);
		
		if (LOGGER_DEBUG) {
			logger.debug("sendHeaderToClient() :ConnectionIgnoreKey--" + token);
			logger.debug("sendHeaderToClient() :no-cache-------------" + noCache);
			logger.debug("sendHeaderToClient() :backendFormKey-------" + backendFormKey);
		}		
		// Index 0 of the header fields is the status line and has no key, so the scan starts at 1
		// and stops at the first null key.
		for (int i = 1; true; ++i) {
			// ヘッダ名
			if ((name = conn.getHeaderFieldKey(i)) == null) break;
			// ヘッダ値
			value = conn.getHeaderField(i);
			// 無視するヘッダならば
			boolean ignore = false;
			int consize = connection.size();
			for (int j = 0; j < consize; j++) {
				if (name.equalsIgnoreCase((String)connection.get(j))) {
					if (LOGGER_INFO) logger.info("Header [web -> void   ] " + name + ": " + value);
					ignore = true;
					break;
				}
			}
			if (!ignore) {
				// 特殊なヘッダの処理
				if (name.equalsIgnoreCase("Set-Cookie")) {
					// Set-Cookie values are rewritten for the client; an empty result means the
					// cookie is not passed on.
					newvalue = GsbCookie.changeHeaderValue(req, value);
					if (newvalue.length() > 0) {
						if (LOGGER_INFO) {
							if (newvalue == value) {
								logger.info("Header [web -> client ] " + name + ": " + newvalue);
							} else {
								logger.info("Header [gsb -> client ] " + name + ": " + newvalue);
							}
						}
						res.addHeader(name, newvalue);
					} else {
						if (LOGGER_INFO) logger.info("Header [web -> void   ] " + name + ": " + value);
					}
				} else if (name.equalsIgnoreCase("Transfer-Encoding")) {
					// chunkedは転送しない
					if (!value.equalsIgnoreCase("chunked")) {
						// A chunked Transfer-Encoding is not forwarded, because the body is
						// written again by this filter and the container handles framing toward
						// the client.
						if (LOGGER_INFO) logger.info("Header [web -> client ] " + name + ": " + value);
						res.addHeader(name, value);
					} else {
						if (LOGGER_INFO) logger.info("Header [web -> void   ] " + name + ": " + value);
					}
				} else if (name.equalsIgnoreCase("WWW-Authenticate")) {
					// 認証方式はBASIC認証のみ許容します。
					if (value.startsWith("Basic")) {
						if (LOGGER_INFO) logger.info("Header [web -> client ] " + name + ": " + value);
						res.addHeader(name, value);
					} else {
						if (LOGGER_INFO) logger.info("Header [web -> void   ] " + name + ": " + value);
					}
				} else if (name.equalsIgnoreCase("Location")) {
					// URLエンコードされていたら、デコードもする
					if (LOGGER_DEBUG) logger.debug("sendHeaderToClient() :LocationHeder=\"" + value + "\"");
					temp = value;
					String locHostName = null;
					int ix = value.indexOf("://", 0);
					if (ix != -1) {
						ix = value.indexOf('/', ix + "://".length());
						if (ix == -1) {
							ix = value.length();
						} else {
							locHostName = value.substring(0, ix);
						}
						String uri = value.substring(ix, value.length());
						temp = GsbURLDecoder.optimize(uri);
						if (LOGGER_DEBUG) logger.debug("sendHeaderToClient() :GsbURLDecoder.optimize() :tempvalue=\"" + temp + "\", uri=\"" + uri + "\"");
						if (temp != null && temp != uri) {
							temp = value.substring(0, ix) + temp;
						} else {
							temp = value;
						}
					}
					// ホスト名の置き換え
					newvalue = nanako.getVirtualPath(req, temp);
					// The (possibly decoded) location is mapped to the client-facing virtual path.
					if (LOGGER_DEBUG) logger.debug("sendHeaderToClient() :nanako.getVirtualPath(): tempvalue=\"" + temp + "\", newvalue=\"" + newvalue + "\"");
					boolean virtualPathFlg = true;
					// When the mapping left the value unchanged, the location is treated as
					// virtual only if Nanako recognises it as a virtual path and its host is the
					// backend host.
					if (newvalue.equals(temp)) {
						if (!nanako.isVirtualPath(temp)) {
							virtualPathFlg = false;
						} else if (!isBackendHost(req, locHostName)) {
							virtualPathFlg = false;
						}
					}
					// クッキーが無い場合はJSESSIONIDをURLに付加する
					if (virtualPathFlg && req.getHeader("cookie") == null) {
						// A client that sent no Cookie header cannot carry the session in a
						// cookie, so the session ID may be encoded into the redirect URL instead.
						if (LOGGER_DEBUG) logger.debug("sendHeaderToClient() :virtualPathFlg=true cookie=null");
						// JSESSIONIDを rewriteURL に書き変える必要がある場合
						if (isJidAddToLoctionHeder()) {
							if (LOGGER_DEBUG) logger.debug("sendHeaderToClient() :JidAddToLoctionHeder=on");
							// The flag from the base filter decides whether that encoding is
							// applied.
							newvalue = URIControl.encodeRedirectURL(res, null, newvalue);
						}
					}
					// SSL化
					newvalue = getSslaUrl(req, newvalue);
					// 変換があったかどうかで出力を変える
					if (LOGGER_INFO) {
						// newvalue is the same reference as temp only when neither the
						// virtual-path mapping, the URL encoding nor getSslaUrl produced a new
						// string; this only picks the log label.
						if (newvalue == temp) {
							logger.info("Header [web -> client ] " + name + ": " + newvalue);
						} else {
							logger.info("Header [gsb -> client ] " + name + ": " + newvalue);
						}
					}
					res.addHeader(name, newvalue); //書き変えたlocation
					temp = newvalue = null;
				} else if (name.equalsIgnoreCase("Cache-Control")) {
					// Freeの場合には正常のコンテンツと見なすため処理しない。
					if (backReq.isFreeContents()) {
						// Content marked free passes Cache-Control through untouched.
						if (LOGGER_INFO) logger.info("Header [web -> client ] " + name + ": " + value);
						res.addHeader(name, value);
					} else {
						// For no-cache MIME types, "no-cache," is prefixed unless the value
						// already contains that text; otherwise "private," is prefixed. Example:
						// "max-age=60" becomes "no-cache,max-age=60" or "private,max-age=60". The
						// test is a plain substring search.
						if (noCache) {
							int ix = value.indexOf("no-cache");
							if (ix == -1) {
								newvalue = "no-cache," + value;
								if (LOGGER_INFO) {
									logger.info("Header [gsb -> client ] " + name + ": " + newvalue);
								}
								res.addHeader(name, newvalue);
							} else {
								if (LOGGER_INFO) logger.info("Header [web -> client ] " + name + ": " + value);
								res.addHeader(name, value);
							}
						} else {
							int ix = value.indexOf("private");
							if (ix == -1) {
								newvalue = "private," + value;
								if (LOGGER_INFO) {
									logger.info("Header [gsb -> client ] " + name + ": " + newvalue);
								}
								res.addHeader(name, newvalue);
							} else {
								if (LOGGER_INFO) logger.info("Header [web -> client ] " + name + ": " + value);
								res.addHeader(name, value);
							}
						}
					}
				} else if (name.equalsIgnoreCase("Pragma")) {
					// Freeの場合には正常のコンテンツと見なすため処理しない
					if (!backReq.isFreeContents() && noCache) {
						int ix = value.indexOf("no-cache");
						if (ix == -1) {
							newvalue = "no-cache," + value;
							if (LOGGER_INFO) logger.info("Header [gsb -> client ] " + name + ": " + newvalue);
							res.addHeader(name, newvalue);
						} else {
							if (LOGGER_INFO) logger.info("Header [web -> client ] " + name + ": " + value);
							res.addHeader(name, value);
						}
					} else {
						if (LOGGER_INFO) logger.info("Header [web -> client ] " + name + ": " + value);
						res.addHeader(name, value);
					}
				} else if (name.equalsIgnoreCase("Content-Location")) {
					// 転送しないヘッダ
					if (LOGGER_INFO) logger.info("Header [web -> void   ] " + name + ": " + value);
				} else if (name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-Length")) {
					// 後にResponse編集時に送信するのでここで送信しない
				} else {
					// If the response already has this header, whether set earlier or by a
					// previous backend header of the same name, setHeader replaces it, so the last
					// backend value wins.
					if (res.containsHeader(name)) {
						if (LOGGER_INFO) logger.info("Header [web -> over   ] " + name + ": " + value);
						res.setHeader(name, value);
					} else {
						if (LOGGER_INFO) logger.info("Header [web -> client ] " + name + ": " + value);
						res.addHeader(name, value);
					}
				}
			}
		}

		// EzWeb clients also get the proxy session cookie with path "/" on every response.
		if (SpecifyBrowser.isEzWeb(req.getHeader("User-Agent")) && session != null) {
			res.addHeader("Set-Cookie", "JSESSIONID=" + session.getId() + ";path=/");
			if (LOGGER_DEBUG) logger.debug("Add cookie to au =\"JSESSIONID=" + session.getId() + ";path=/\"");
		}

		if (!backReq.isFreeContents()) {
			if (noCache) {
				if (!res.containsHeader("Cache-Control")) {
					if (LOGGER_INFO) logger.info("Header [gsb -> client ] Cache-Control: no-cache");
					res.addHeader("Cache-Control", "no-cache");
				}
				if (!res.containsHeader("Pragma")) {
					if (LOGGER_INFO) logger.info("Header [gsb -> client ] Pragma: no-cache");
					res.addHeader("Pragma", "no-cache");
				}
			} else {
				if (!res.containsHeader("Cache-Control")) {
					if (LOGGER_INFO) logger.info("Header [gsb -> client ] Cache-Control: private");
					res.addHeader("Cache-Control", "private");
				}
				if (!res.containsHeader("Expires")) {
					if (LOGGER_INFO) logger.info("Header [gsb -> client ] Expires: Thu, 01 Jan 1970 00:00:00 GMT");
					res.setDateHeader("Expires", 0);
				}
			}
		}

		// バックエンドのリダイレクト先が指定されている場合は302で返す
		if (backendFormKey != null) {
			// The session ID goes into the redirect URL only for clients without a Cookie header,
			// and the URL then passes through getSslaUrl, just like a rewritten Location.
			res.setStatus(HttpURLConnection.HTTP_MOVED_TEMP);
			backendFormKey = (req.getHeader("cookie") != null ? backendFormKey : URIControl.encodeRedirectURL(res, null, backendFormKey));
			backendFormKey = getSslaUrl(req, backendFormKey);
			res.setHeader("Location", backendFormKey);
			if (LOGGER_INFO) logger.info("Set New ResponceCode :" + HttpURLConnection.HTTP_MOVED_TEMP);
			if (LOGGER_INFO) logger.info("Header [gsb -> client ] Location: " + backendFormKey);
		}
		
		if (LOGGER_DEBUG) logger.debug("SendHeaderToClient OK");
	}

	private void sendEntityToClient(HttpServletRequest req, HttpServletResponse res, HttpURLConnection conn) throws ServletException, IOException {
		BackendRequest backReq = (BackendRequest)req.getAttribute("BackendRequest");
		int responseCode = conn.getResponseCode();
		String contentType = conn.getContentType();
		int contentLength = conn.getContentLength();

		if (LOGGER_DEBUG) {
			logger.debug("sendEntityToClient.getResponseCode()   :" + responseCode);
			logger.debug("sendEntityToClient.getContentType()    :" + contentType);
			logger.debug("sendEntityToClient.getContentLength()  :" + contentLength);
		}

		// 受信データの最適化
		InputStream connin;
		// For statuses of 400 and above the body comes from the error stream; that stream can be
		// null, and then nothing is written.
		if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
			connin = conn.getErrorStream();
		} else {
			connin = conn.getInputStream();
		}
		if (connin == null) {
			if (LOGGER_DEBUG) logger.debug("SendEntityToClient OK");
			return;
		}
		// The available byte count is used only to size the copy buffer further down.
		int avail = connin.available();
		if (LOGGER_DEBUG) logger.debug("InputStream Available Size: " + avail + "; " + connin.getClass().getName());

		// エラー時のコンテンツ取得用
		OutputStream errstrm = null;
		// For 404 and 500 the body is captured in memory under the "error.stream" request
		// attribute instead of going to the client; such statuses always take the plain-copy
		// branch below.
		if ((responseCode == HttpURLConnection.HTTP_NOT_FOUND ||
			responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)) {
			if (LOGGER_INFO) logger.info("Error Stream request attribute for 'error.stream'");
			errstrm = new ByteArrayOutputStream(4096);
			req.setAttribute("error.stream", errstrm);
		}

		// レスポンスのMIMEタイプを調べて処理の振り分け
		if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST &&
			contentType != null && (contentType.startsWith("text/html") ||
									contentType.startsWith("application/xhtml+xml")) && 
									req.getHeader("cookie") == null) {
			// Reached only for statuses below 400 with an HTML or XHTML type and no client Cookie
			// header, where URLs in the page must be rewritten.
			if (contentType == null || contentType.length() == 0) {
				if (LOGGER_INFO) logger.info("Header [gsb -> client ] Content-Type: NoSet!!");
			} else {
				if (LOGGER_INFO) logger.info("Header [gsb -> client ] Content-Type: " + contentType);
				res.setContentType(contentType);
			}

			OutputStream out = null;
			try {
				out = res.getOutputStream();
				TimeStamp ts = (TimeStamp)req.getAttribute("TIMESTMP");
				ts.add("#### Response#parse() Start Time[ms]");
				// レスポンスをすべて読み込んでからURLを書き換える
				ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
				byte bf[] = new byte[4096];
				for (int c; (c = connin.read(bf, 0, bf.length)) != -1;) {
					byteArray.write(bf, 0, c);
				}
				bf = null;
				// The whole body is buffered first, then URLEncodeSMX rewrites the page using the
				// response and the backend URL.
				URLEncodeSMX urlEncode = new URLEncodeSMX(byteArray.toByteArray(), res, conn.getURL());
				byteArray = null;
				byte[] recvByte = urlEncode.parse();
				urlEncode = null;
				// Content-Length is set to the rewritten size only when the backend sent a length,
				// since the rewritten body can differ from the original in size.
				if (contentLength != -1) {
					if (LOGGER_INFO) logger.info("Header [web -> client ] Content-Length: " + recvByte.length);
					res.setContentLength(recvByte.length);
				}
				out.write(recvByte);
				recvByte = null;
				ts.add("#### Response#parse() End Time[ms]");
				out.flush();
			} catch (SocketException ex) {
				// Write failures, typically a client that disconnected, are logged and not
				// rethrown, so the client may receive a partial body.
				ex.printStackTrace();
				logger.error("Parse Response SocketException RequestURI: " + req.getRequestURI() + "; sc=" + responseCode);
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("Parse Response IOException RequestURI: " + req.getRequestURI() + "; sc=" + responseCode);
			} finally {
				try {
					if (out != null) out.close();
				} catch (Throwable ex) {
					ex.printStackTrace();
					logger.error("Parse Response unClosed RequestURI: " + req.getRequestURI() + "; sc=" + responseCode);
				}
				out = null;
			}
		} else {
			// text/html以外のコンテントであればそのまま送信
			if (contentType != null) {
				if (LOGGER_INFO) logger.info("Header [web -> client ] Content-Type: " + contentType);
				res.setContentType(contentType);
			}
			if (contentLength != -1) {
				if (LOGGER_INFO) logger.info("Header [web -> client ] Content-Length: " + contentLength);
				res.setContentLength(contentLength);
			}

			// 送信データの最適化
			int size = (contentLength > avail ? contentLength : avail);
			// Buffer size is the larger of the declared length and the available count, limited to
			// 1..2048: a length of 500 with 100 available gives 500, while -1 with 0 available
			// gives 2048.
			if (size > 2048 || size < 1) size = 2048;
			if (LOGGER_DEBUG) logger.debug("Moving Response Buffer Size: " + size);
			byte bf[] = new byte[size];

			OutputStream out = null;
			try {
				// Error bodies go into the captured buffer; everything else streams straight to
				// the client.
				if (errstrm == null) {
					out = res.getOutputStream();
				} else {
					out = errstrm; //存在しないコンテント時のデータ取得用OutputStream
				}
				TimeStamp ts = (TimeStamp)req.getAttribute("TIMESTMP");
				ts.add("#### Response#write() Start Time[ms]");
				for (int c; ((c = connin.read(bf, 0, bf.length)) != -1);) {
					out.write(bf, 0, c);
				}
				ts.add("#### Response#write() End Time[ms]");
				out.flush();
			} catch (SocketException ex) {
				ex.printStackTrace();
				logger.error("Write Response SocketException RequestURI: " + req.getRequestURI() + "; sc=" + responseCode);
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("Write Response IOException RequestURI: " + req.getRequestURI() + "; sc=" + responseCode);
			} finally {
				try {
					if (out != null) out.close();
				} catch (Throwable ex) {
					ex.printStackTrace();
					logger.error("Write Response unClosed RequestURI: " + req.getRequestURI() + "; sc=" + responseCode);
				}
				out = null;
			}
			connin.close();
		}

		if (LOGGER_DEBUG) logger.debug("SendEntityToClient OK");
	}

	// ************************************************************************
	// チャレセット関連
	// ************************************************************************

	private String getEncodeType(URLConnection urlConnection) throws IOException {
		if (LOGGER_DEBUG) logger.debug("???? ContentType");

		// Content-Typeを取得します。
		getCharset(urlConnection.getContentType());
		return null;
	}

	private String getCharset(String contentType) {
		if (contentType == null) return null;
		// The search for "charset=" ignores case, but the value is cut from the original string,
		// so the charset name keeps its case.
		int pos = contentType.toLowerCase().indexOf("charset=");
		if (pos == -1) return null;
		pos += "charset=".length();

		if (LOGGER_DEBUG) logger.debug("Charset Search");
		// Quotes, ">", spaces, ";" and "'" end the name: "text/html; charset=\"UTF-8\"" yields
		// UTF-8, and a content type ending right after "charset=" yields null.
		StringTokenizer st = new StringTokenizer(contentType.substring(pos), "\"> ;'");
		if (!st.hasMoreTokens()) return null;

		if (LOGGER_DEBUG) logger.debug("Charset Read");
		return st.nextToken();
	}

	/**
	 * One-byte sample that is decoded only to test whether a charset name is supported.
	 */
	private static final byte[] testEnc = new byte[] { '0' };

	/**
	 * 指定されたエンコードが利用可能かどうかを確認します。
	 * 
	 * @param encode エンコード名
	 * @param urlConnection コネクション
	 * @return 利用可能な場合は true
	 */
	private boolean isBTCConverter(String encode, URLConnection urlConnection) {
		// A null name counts as unavailable without any decoding attempt.
		if (encode == null) return false;

		try {
			// Decoding the sample throws UnsupportedEncodingException for an unknown charset; that
			// case is logged with the connection URL and returns false.
			new String(testEnc, encode);
			return true;
		} catch (UnsupportedEncodingException ex) {
			logger.error("======== UnsupportedEncodingException ========");
			logger.error("<URL>: " + urlConnection.getURL().toExternalForm());
			logger.error("<EncodeType>: " + encode);
			return false;
		}
	}

	// ************************************************************************
	// 内部メソッド
	// ************************************************************************

	/**
	 * 対象文字列を置換します。
	 * 
	 * @param input 変換元文字列
	 * @param pattern 置換対象文字列
	 * @param replacement 置換文字列
	 * @return 置換後の文字列
	 */
	private static String substitute(String input, String pattern, String replacement) {
		// Replaces every occurrence by handling the first match and recursing on the rest, so
		// replacement text is never searched again. Example: ("a-b-c", "-", "+") gives "a+" then
		// "b+" then "c", which is "a+b+c".
		int index = input.indexOf(pattern);
		if (index == -1) return input;
		if (LOGGER_DEBUG) logger.debug("###### substitute Find ---" + pattern);

		StringBuffer buffer = new StringBuffer();
		// ヒット前の文字列＋置換文字列
		buffer.append(input.substring(0, index) + replacement);
		// ヒット文字列の後に文字列が残っている時のみ再帰処理
		if ((index + pattern.length()) < input.length()) {
			// Recursion happens only when text remains after the match; a match at the very end of
			// the input ends the recursion.
			String restr = input.substring(index + pattern.length(), input.length());
			// 再帰処理
			buffer.append(substitute(restr, pattern, replacement));
		}
		return buffer.toString();
	}
}
