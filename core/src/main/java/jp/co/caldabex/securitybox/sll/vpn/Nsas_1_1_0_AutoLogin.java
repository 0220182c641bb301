/*
 * Fetches a session cookie and a login form's action URL from a host over TLS, doing all the work
 * in the constructor. init opens one SSL socket and runs two request/response rounds on it: the
 * first POST carries no cookie and yields the fanglesid value from Set-Cookie, and the second POST
 * sends that value back so the reply's POST form action can be read. The socket is closed in a
 * finally block, and the two results are then only read through the getters. Parsing exceptions
 * propagate out of the constructor, while send and read errors are logged and swallowed.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * A client which gets the fanglesid via an HTTPS connection.
 */
public class Nsas_1_1_0_AutoLogin {

	/** log4j Logger インスタンス */
	private static Logger logger = Logger.getLogger(Nsas_1_1_0_AutoLogin.class.getName());

	private String 		fangleHost = null;
	/**
	 * Stays 443 when the constructor is given port 0.
	 */
	private int		fanglePort = 443; 	// Normal SSL port

	private Socket 		socket = null;
	private DataInputStream 	in_stream = null;
	private OutputStream 	out_stream = null;

	private boolean 	received = false;
	private String		cookie   = null;
	private String		actionURL = null;

	/**
	 * Holds only the header bytes, indexed from 0, for the blank-line check; body bytes go
	 * straight to the StringBuffer.
	 */
	private byte[] buffer = new byte[18192];

	public Nsas_1_1_0_AutoLogin(String fangleHost, int fanglePort)  throws Exception{
		
		logger.debug ("fangleHost : " + fangleHost);
		logger.debug ("fanglePort : " + fanglePort);
		
		this.fangleHost = fangleHost;
		if (fanglePort != 0) this.fanglePort = fanglePort;

		// Initializing SSL connection
		init ();
	}

	public String getCookie() {
		return this.cookie;
	}

	public String getFormActionValue() {
		return this.actionURL;
	}

	/**
	 * The second request depends on the cookie parsed from the first, so the order is fixed, and
	 * both rounds share the same socket.
	 */
	private void init () throws Exception {

		// Getting the Cookie and Form Action value
		logger.debug("Getting Cookie and Form Action URL.......");

		// Initiate SSL connection
		try {
		this.initializeSSLConnection ();

		this.out_stream = this.socket.getOutputStream();
		this.in_stream = new DataInputStream(this.socket.getInputStream());

		sendRequest (getHTTPRequestHeader (null));
		String response = readHTTPResponse ();
		if (response != null)
			this.cookie = parse (response, "Set-Cookie: fanglesid=", ";");

		sendRequest (getHTTPRequestHeader (this.cookie));
		response = readHTTPResponse ();
		if (response != null)
			this.actionURL = parse (response, "<form method=\"POST\" action=\"", "\"");
		} finally {
			if (this.socket != null) this.socket.close ();
		}
		
		logger.debug("==============================================================");
		logger.debug("Fangle            :    " + this.fangleHost + ":" + this.fanglePort);
		logger.debug("Cookie            :    " + this.cookie);
		logger.debug("Form Action URL   :    " + this.actionURL);
		logger.debug("==============================================================");
	}

	/**
	 * Uses the first occurrence of searchFor, e.g. "Set-Cookie: fanglesid=abc; path=/" with end
	 * ";" gives "abc"; if endStr is absent afterwards, substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String parse (String src, String searchFor, String endStr) {
		String value = src.substring (src.indexOf (searchFor) + searchFor.length());
		value = value.substring (0, value.indexOf (endStr));
		
		return value;
	}

	/**
	 * Failures are only logged, so init still goes on to read a response.
	 */
	private void sendRequest (String request) {
		try {
			this.out_stream.write (request.getBytes ());
			this.out_stream.flush();
		} catch (Exception e) {
			logger.debug ("Exeception while sending Request");
			e.printStackTrace ();
		}
	}

	/**
	 * A null cookie ends the headers with an empty line straight away; otherwise the value goes in
	 * a Cookie line before the empty line.
	 */
	private String getHTTPRequestHeader (String cookie) {
		String header = "POST /get/portal/ HTTP/1.1\nAccept: */*\nAccept-Language: en-us\nUser-Agent: AutoLogin\nContent-Type: text/plain\nConnection: Keep-Alive\nHost: " + this.fangleHost + ":" + this.fanglePort + "\n";
		if (cookie != null)
			header += "Cookie: " + "secret=" + cookie + "\n\n";
		else
		header += "\n";

		return header;
	}


	/**
	 * Reads one byte at a time, mapping each byte to one char, up to the header terminator and
	 * then the body; on an exception it returns whatever was read, never null.
	 */
	private String readHTTPResponse () {
		StringBuffer httpResponse = new StringBuffer ();
		try {
			int i = 0;
			int b = 0;
			while ((b = this.in_stream.read ()) != -1) {
				this.buffer [i] = (byte) b;
				httpResponse.append((char) b);

				// Checks for this sequence \r\n\r\n
				if (this.buffer [i] == '\n' && ((i - 1) > 0) && this.buffer [i-1] == '\r'  && ((i - 2) > 0) && this.buffer[i-2] == '\n'  && ((i - 3) > 0) &&  this.buffer[i-3] == '\r') {
					break;
				}

				i++;

			} // End of while loop

			// Then the body, Content-Length bytes (where the login form is)
			if (httpResponse.indexOf ("Content-Length: ") != -1) {
				// E.g. "Content-Length: 120\r\n" gives 120, so up to 120 more bytes are read,
				// stopping early at end of stream.
				int length = Integer.parseInt (parse (httpResponse.toString (), "Content-Length: ", "\r\n").trim ());
				for (int n = 0; n < length && (b = this.in_stream.read ()) != -1; n++) {
					httpResponse.append((char) b);
				}
			}
		} catch (Exception e) {
			logger.debug ("Exeception while reading Response");
			e.printStackTrace ();
		}

		return httpResponse.toString();
	}

	private void initializeSSLConnection () throws Exception {
		// Use the platform's default trust managers
		SSLContext sc = SSLContext.getInstance("TLS");
		// Null key and trust managers make the context use the platform defaults.
		sc.init(null, null, new SecureRandom());
		SSLSocketFactory factory = sc.getSocketFactory();

		// The factory call opens the TCP connection; the explicit handshake below makes TLS
		// failures surface here, before the streams are taken.
		this.socket = factory.createSocket (this.fangleHost, this.fanglePort);

		((SSLSocket)this.socket).addHandshakeCompletedListener (new HandshakeCompletedListener () {
			public void handshakeCompleted(HandshakeCompletedEvent event) {
				return;
			}
		});

		((SSLSocket)this.socket).startHandshake();
	}


}
