/*
 * Writes the HTML that delivers a SAML response result and records its outcome. outMsg reads the
 * NanakoStatus from the session and asks SPDataFacade to build a response value from the user's ID
 * and start date. It then writes the facade's OK script or an NG script whose message depends on
 * the facade's error code. outNgMsg writes a timeout NG script without touching the session. After
 * either method, isSmalAuth and getErrorMsg report the result of that call.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.util.MessageBundle;

import org.apache.log4j.Logger;

/**
 * SAMLResponseの作成
 */
public class SPSamlResponseMsg {

	private static Logger logger = Logger.getLogger(SPSamlResponseMsg.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	private HttpServletRequest _req = null;     ///< リクエストオブジェクト
	private HttpServletResponse _res = null;     ///< レスポンスオブジェクト
	private MessageBundle _bundle;				///< メッセージバンドル

	/**
	 * false and "" until outMsg or outNgMsg runs; each run overwrites both.
	 */
	private boolean _isSmalAuth = false;	    ///< 認証が成功したか
	private String  _errMsg = "";                ///< アクセスログに書き込むエラーメッセージ

	/**
	 * コンストラクタ
	 */
	public SPSamlResponseMsg(HttpServletRequest req, HttpServletResponse res) {
		_req = req;
		_res = res;

		// メッセージバンドルの作成
		String[] baseNames = { "msg/login", "msg/nanakomsg"};
		// Messages are looked up in both bundles for the request's locale.
		_bundle = new MessageBundle(baseNames, req.getLocale());
	}

	/**
	 * 認証が成功したかを返す
	 */
	public boolean isSmalAuth() {
		return _isSmalAuth;
	}

	/**
	 * エラーメッセージを返す
	 */
	public String getErrorMsg() {
		return _errMsg;
	}

	/**
	 * SAMLResponseを出力する
	 */
	public void outMsg() throws IOException {

		if (LOGGER_DEBUG) logger.debug("outMsg strat.");

		HttpSession session = _req.getSession(false);
		NanakoStatus nanako = (NanakoStatus)session.getAttribute("Nanako");

		String charSet = _bundle.getMessage("charset");
		_res.setContentType("text/html;charset="+ charSet);

		StringBuilder sb = new StringBuilder(2048);
		SPDataFacade spDat = new SPDataFacade(nanako.getPath(), _req.getScheme());
		// On failure the error code picks the message: 1 uses the facade's screen message alone, 2
		// uses SMX_SP_NG_ACCESS2 with the ID in bold, and any other code adds ERR_CONTACT as a
		// second message.
		if (spDat.createSAMLResponseValue(nanako.getID(), nanako.getSamlResponseStartDate())) {
			sb.append(spDat.createSAMLResponseScriptforOK());
			_errMsg = "";
			_isSmalAuth = true;
		} else {
			if (spDat.getErrorCode() == 1) {
				sb.append(spDat.createSAMLResponseScriptforNG(_bundle.getNonEscapeMessage(spDat.getErrorMsgForScreen()), null));
			} else if (spDat.getErrorCode() == 2) {
				sb.append(spDat.createSAMLResponseScriptforNG(_bundle.getInsertTagMessage("SMX_SP_NG_ACCESS2", nanako.getID(), "<b>", "</b>"), null));
			} else {
				sb.append(spDat.createSAMLResponseScriptforNG(_bundle.getNonEscapeMessage(spDat.getErrorMsgForScreen()), _bundle.getNonEscapeMessage("ERR_CONTACT")));
			}
			// The access-log text comes from the facade and is separate from the message shown on
			// screen.
			_errMsg = spDat.getErrorMsgForAccessLog();
			_isSmalAuth = false;
		}
		spDat = null;

		byte[] buff = sb.toString().getBytes(charSet);
		if (LOGGER_DEBUG) logger.debug("<ContentLength>: "+ buff.length);
		_res.setContentLength(buff.length);
		OutputStream out = _res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

	/**
	 * SAMLResponseを出力する(タイムアウトの場合)
	 */
	public void outNgMsg() throws IOException {

		if (LOGGER_DEBUG) logger.debug("outNGMsg strat.");
		String charSet = _bundle.getMessage("charset");
		_res.setContentType("text/html;charset="+ charSet);

		StringBuilder sb = new StringBuilder();
		// Built with no path or scheme because it is used here only to produce the NG script.
		SPDataFacade spDat = new SPDataFacade(null, null);
		sb.append(spDat.createSAMLResponseScriptforNG(_bundle.getNonEscapeMessage("ERR_TIMEOUT"), null));
		spDat = null;
		// The log receives the literal key "ERR_TIMEOUT", not the localized text shown to the
		// user.
		_errMsg = "ERR_TIMEOUT";
		_isSmalAuth = false;
		
		byte[] buff = sb.toString().getBytes(charSet);
		if (LOGGER_DEBUG) logger.debug("<ContentLength>: "+ buff.length);
		_res.setContentLength(buff.length);
		OutputStream out = _res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

}
