/*
 * Exchanges login messages with an applet over HTTP. recvMessage reads the raw request body into a
 * string and turns it into parameters with stringArray; sendMessage replies with a Java-serialized
 * Message. Before sending, a non-empty emsg key is replaced by its localized text from the
 * nanakomsg and login bundles. setHttp marks the reply as application/octet-stream and no-cache,
 * and it runs before the output stream is opened.
 */
package jp.co.caldabex.securitybox.login.applet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.ReportMsg;

import org.apache.log4j.Logger;

public class AppletMsg extends ReportMsg {
	private static Logger logger = Logger.getLogger(AppletMsg.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	/**
	 * Size of each read chunk and of the buffers wrapped around both the request and response
	 * streams.
	 */
	protected int BUF_SIZE = 4096;
	protected ClientEnv_keep clEnv;
	protected String imgBase;
	private static final String[] BASE_NAMES = { "msg/nanakomsg", "msg/login" };

	/**
	 * オブジェクトを構築します。
	 */
	public AppletMsg() { }

	/**
	 * オブジェクトを構築します。
	 * @param clEnv ClientEnv_keep
	 */
	public AppletMsg(final ClientEnv_keep clEnv) {
		super();
		this.clEnv = clEnv;
		// imgBase joins the servlet's codeBase with the IMG_BASE property of the client
		// environment; the no-argument constructor leaves both clEnv and imgBase null.
		imgBase = LoginServlet.codeBase + this.clEnv.getProperty("IMG_BASE");
	}

	/**
	 * リクエストを解析し、アプレットのパラメータ文字列配列を取得します。
	 * @param req HttpServletRequest
	 * @param servlet LoginServlet
	 * @return アプレットのパラメータ文字列配列
	 * @throws IOException
	 */
	public Object recvMessage(final HttpServletRequest req, final LoginServlet servlet) throws IOException {
		String[] strAry = null;

		try {
			// Reads the whole body in chunks of BUF_SIZE bytes until the end of the stream.
			DataInputStream in = new DataInputStream(new BufferedInputStream(req.getInputStream(), BUF_SIZE));
			byte bt[] = new byte[BUF_SIZE];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int len;
			while ((len = in.read(bt)) != -1) {
				bout.write(bt, 0, len);
			}
			// new String(byte[]) decodes with the platform default charset, so the body is read
			// correctly only if it was sent in that charset.
			String str = new String(bout.toByteArray());
			logHex("<RecvData>: ", str);
			strAry=stringArray(str);
			
			in.close();
		}
		catch (OptionalDataException e) {
			System.err.println(getClass());
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e) {
			System.err.println(getClass());
			e.printStackTrace();
		}

		logger.info("---- RecvMessage() Passed ----");

		// strAry stays null if one of the two caught exceptions occurs; any other IOException
		// propagates to the caller.
		return strAry;
	}

	/**
	 * メッセージをアプレットに送信します。
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param obj 任意オブジェクト
	 * @param servlet LoginServlet
	 * @throws IOException
	 */
	public void sendMessage(final HttpServletRequest req, final HttpServletResponse res, final Object obj, final LoginServlet servlet) throws IOException {
		if (!Message.class.isInstance(obj)) {
			return;
		}

		final Message msg = (Message) obj;
		// The applet shows emsg as it comes: the key becomes its text, as the HTML pages word it.
		String emsg = msg.getEmsg();
		if (emsg != null && emsg.length() > 0) {
			String code = Utils.convMessageCode(emsg, ":");
			// Arguments come from the text after ':' when emsg contains one. Otherwise the two
			// retry codes get the remaining chance count: for example, EM_PSWD_RETRY with 2
			// chances left gives {"2"}. All other codes get no arguments.
			String[] argu = (emsg.indexOf(":") >= 0) ? Utils.convMessageArgu(emsg, ":")
					: (code.equals("EM_HASH_RETRY") || code.equals("EM_PSWD_RETRY")) ? new String[] { Integer.toString(msg.getChance()) } : null;
			// The Message is changed in place, so the caller's object also holds the translated
			// text afterward.
			msg.setEmsg(new MessageBundle(BASE_NAMES, req.getLocale()).getUnEscapeMessage(code, argu));
		}
		
		logHex(msg);

		// Headers are set here, before getOutputStream is called and anything is written.
		setHttp(res);

		try {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(res.getOutputStream(), BUF_SIZE));
			out.writeObject(msg);
			out.flush();
			// Closing the ObjectOutputStream also closes the buffered stream and the response
			// output stream beneath it.
			out.close();
		}
		catch (InvalidClassException e) {
			System.err.println(getClass());
			e.printStackTrace();
		}
		catch (NotSerializableException e) {
			System.err.println(getClass());
			e.printStackTrace();
		}

		logger.info("---- SendMessage() Passed ----");
	}

	/**
	 * HttpServletResponseをセットします。
	 * @param res HttpServletResponse
	 */
	protected void setHttp(final HttpServletResponse res) {
		res.setContentType("application/octet-stream");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
	}
}
