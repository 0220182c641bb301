/*
 * Base class for request handlers used with LoginServlet. A subclass reads a request into an
 * object through recvMessage and writes the response through sendMessage. stringArray splits a
 * tab-delimited line into fields for paramCheck to validate. The base paramCheck clears emsg and
 * accepts every input.
 */
package jp.co.caldabex.securitybox.login;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.client.Message;

import org.apache.log4j.Logger;

public abstract class ReportMsg {
	private static Logger logger = Logger.getLogger(ReportMsg.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	
	public static final String DELIMITER = "\t";
	private static final boolean DEBUG = false;
	
	public abstract Object recvMessage(HttpServletRequest req, LoginServlet servlet) throws IOException;

	public abstract void sendMessage(HttpServletRequest req, HttpServletResponse res, Object object, LoginServlet servlet) throws IOException;

	/* パラメータのチェッカ（基底ではemsgを空にして常にtrueを返す） */
	public boolean paramCheck(String[] strAry, StringBuffer emsg) {
		// Clears emsg in place, since the caller's buffer is the only way to return a message.
		emsg.delete(0, emsg.length());
		return true;
	}

	public String[] stringArray(String line) {
		// StringTokenizer skips empty tokens, so adjacent tabs collapse. An a, two tabs and b give
		// the two elements a and b, and an empty line gives a zero-length array.
		StringTokenizer st = new StringTokenizer(line, DELIMITER);
		String[] strAry = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			strAry[i] = st.nextToken();
			i++;
		}
		return strAry;
	}
	
	protected void logHex(String funcName, String messageID) {
	}
	
	protected void logHex(Message m) {
	}

	protected void logHex(String funcName, byte[] bt) {
	}
}
