/*
 * Signals an invalid request sequence with a message naming the client and the requested URL, and
 * carries an HTTP status code for the response, 400 unless one is given.
 */
package jp.co.caldabex.securitybox.gsb;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * 不正な要求シーケンスが行われたことを通知する例外です。
 */
public class IllegalRequestException extends ServletException {

	private static String subject = "不正アクセス";
	private static int defaultCode = HttpServletResponse.SC_BAD_REQUEST;

	/**
	 * Only the constructors that take statusCode replace this default.
	 */
	private int statusCode = defaultCode;

	public IllegalRequestException(HttpServletRequest req) {
		super(createMessage(req, defaultCode));
	}

	public IllegalRequestException(HttpServletRequest req, int statusCode) {
		super(createMessage(req, statusCode));
		this.statusCode = statusCode;
	}

	public IllegalRequestException(HttpServletRequest req, Throwable rootCause) {
		super(createMessage(req, defaultCode), rootCause);
	}
	public IllegalRequestException(HttpServletRequest req, int statusCode, Throwable rootCause) {
		super(createMessage(req, statusCode), rootCause);
		this.statusCode = statusCode;
	}

	/**
	 * Builds "不正アクセス: <remote host>; <code>; <request URL>" plus "?query" when present, from the
	 * innermost request after unwrapping every HttpServletRequestWrapper; a null request gives a
	 * null message.
	 */
	private static String createMessage(HttpServletRequest req, int statusCode) {

		if (req == null) {
			return null;
		}

		while (req instanceof HttpServletRequestWrapper) {
			req = (HttpServletRequest)((HttpServletRequestWrapper)req).getRequest();
		}

		String remote = req.getRemoteHost();
		StringBuffer url = req.getRequestURL();

		char [] buff = new char [url.length()];
		url.getChars(0, url.length(), buff, 0);

		String query = req.getQueryString();

		StringBuffer msg = new StringBuffer(128);
		msg.append(subject).append(": ");
		msg.append(remote).append("; ");
		msg.append(statusCode).append("; ");
		msg.append(buff, 0, buff.length);

		if (query != null) {
			msg.append('?').append(query);
		}

		return msg.toString();
	}

	public int getStatusCode() {
		return statusCode;
	}
}
