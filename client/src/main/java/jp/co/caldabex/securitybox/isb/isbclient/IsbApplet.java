/*
 * An applet that reads connection settings from applet parameters and browser cookies, joins user
 * ID, session ID and secret into a shared key line, and on start runs a worker thread that keeps
 * the session alive against a server. The ISB_FROM_ALIVECHECK cookie picks the mode: "client"
 * opens a fresh socket each cycle, sends the encrypted session ID and expects "OK", with a backoff
 * from calcSleepTime; any other value keeps one socket open, registers once and then answers each
 * server challenge. The applet thread and the worker share bThreadInterrupted, bStopCallJS, socket
 * and bRegLine. init must run before start. Once bRegLine is set, stop sends a logout notice, and
 * a fatal error ends with the page's windowclose() function being called.
 */
package jp.co.caldabex.securitybox.isb.isbclient;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;

import jp.co.caldabex.nanako.client.JSWindow;
import netscape.javascript.JSObject;

public
class IsbApplet
	extends
		Applet
	implements
		Runnable
{
	/**
	 * Status-line texts; sConnect and sPacket wrap the count of answered exchanges, so three
	 * answers show "Connecting :3packet(s)".
	 */
	private String sConnect = "Connecting :";	// カスタマイズのための項目
	private String sPacket = "packet(s)";		// カスタマイズのための項目
	private String sClosed = "Closed";			// カスタマイズのための項目

	/**
	 * Loaded lazily by paint; stop flushes and clears it so the next paint loads it again.
	 */
	private Image im = null;
	private String sFileName;

	private String sCryptWay;
	private String sTimeout;			// 通信タイムアウト時間(ミリ秒)
	private String sPingCycleTime;		// Ping通信発行間隔
	private String sPingPort;			// Ping送信先ポート

	/**
	 * Read timeout for server mode only; it stays -1 only when init fails before parsing, and then
	 * the worker exits before the value is used.
	 */
	private int iAppletTimeOut = -1;	// 通信時のタイムアウト時間

	private String sIsbHost;		// ISB IP

	private int iIsbPort;			// Security Box PORT

	private String sUserIp;			// ユーザIP

	private String sUserId;			// ユーザ名

	private String sSessionId;		// セッションID

	private String sSecret;			// Secret用の値

	/**
	 * Port on sIsbHost that stop contacts with the logout notice.
	 */
	private int iLogoutPort;

	/**
	 * Lower-cased, so "client" in any letter case selects aliveCheckFromClient; every other value
	 * selects aliveCheckFromServer.
	 */
	private String sFromAliveCheck;

	/**
	 * Consecutive client-mode failures tolerated before giving up; passed to calcSleepTime as
	 * ngMaxNum.
	 */
	private int iAuthMaxErrCount;

	/**
	 * Base interval in milliseconds between client-mode checks, and the numerator of the backoff
	 * in calcSleepTime.
	 */
	private int iAuthCycleTime;

	/**
	 * Stays null when init fails, which start uses to leave bThreadInterrupted set.
	 */
	private String sKeyLine;		// UID＋SESID＋Secretの組み合わせ

	/**
	 * Persistent connection in server mode; stop closes it from the applet thread so that a
	 * blocked read in the worker ends.
	 */
	private Socket socket;

	private Thread th;

	private String sAllCookie;

	private Label lLineLabel;

	/**
	 * Set by stop and cleared by start, so no page JavaScript runs while the applet is stopped.
	 */
	private boolean bStopCallJS = false;

	/**
	 * Cooperative stop flag polled by both alive-check loops; set by stop, by an init failure and
	 * by every fatal error path.
	 */
	private boolean bThreadInterrupted = false;

	/**
	 * Set when the worker builds the registration line; stop reads a non-null value as the sign
	 * that a logout notice is due.
	 */
	private byte bRegLine[] = null;				// SESIDの暗号化


	/**
	 * lLineLabel is created in init, so this must not be called before init.
	 */
	private void showMessage(String msg) {

		lLineLabel.setText(msg);
	}

	/**
	 * Runs the page's jump() function; failures are printed and otherwise ignored.
	 */
	private void callJump() {
		// アプレット停止中はJSを呼び出しません。
		if ( bStopCallJS )
		{
			return;
		}
		try {

			JSObject jso = JSWindow.getWindow(this);
			jso.eval("jump()");		// カスタマイズのための項目
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	/**
	 * Runs the page's move() function under the same rules as callJump.
	 */
	private void callMove() {
		// アプレット停止中はJSを呼び出しません。
		if ( bStopCallJS )
		{
			return;
		}
		try {

			JSObject jso = JSWindow.getWindow(this);
			jso.eval("move()");		// カスタマイズのための項目
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	/**
	 * The stop flag and socket close come before the wait, so the worker loops see the flag and
	 * end before windowclose() runs.
	 */
	private void callWindowClose() {
		// アプレット停止中はJSを呼び出しません。
		if ( bStopCallJS )
		{
			return;
		}
		try {
			// 異常終了時、あらかじめソケットの切断を試みる。
			bThreadInterrupted = true;
			if (socket != null) {
				try {
					socket.close();
					socket = null;
				}
				catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}

			// 2秒待ってから、JavaScriptを呼び出しする。
			Thread.sleep(2*1000);
			
			JSObject jso = JSWindow.getWindow(this);
			jso.eval("windowclose()");		// カスタマイズのための項目
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	/**
	 * Reads document.cookie up to three times (iLoopCnt 1 to 3), sleeping 500 ms after each null
	 * or empty read; the loop repeats only while the value is null.
	 */
	private void getAllCookie() {

		try {

			String sGetCookie = null;
			int iLoopCnt = 0;
			while (( sGetCookie == null )&&( iLoopCnt <= 2 )) {
				iLoopCnt++;

				JSObject browser = JSWindow.getWindow(this);
				JSObject jsdoc = (JSObject)browser.getMember("document");
				sGetCookie = (String)jsdoc.getMember("cookie");

				System.out.println("getallcookie:"+sAllCookie);

				if (( sGetCookie == null ) || (sGetCookie.equals(""))) {
					System.out.println("cookie not found: waiting.");
					Thread.sleep(500);
				}
				else {
					// sAllCookie changes only on a non-empty read; if it stays null, getCookie
					// hits an exception in lastIndexOf and returns null from its catch.
					sAllCookie = sGetCookie;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	/**
	 * Finds the last occurrence of sKey in sAllCookie and returns the text after the next "=" up
	 * to the next ";" or the end, trimmed; for "ISB_USER_ID=u1; ISB_SECRET=s" the key ISB_USER_ID
	 * gives "=" at 11 and ";" at 14, so substring(12,14) is "u1".
	 */
	private String getCookie(String sKey) {

		System.out.println("getCookie called:"+sKey);

		try {
			int iIndex = sAllCookie.lastIndexOf(sKey);
			System.out.println("iIndex:"+iIndex);
			if ( iIndex > -1 ) {
				int iIndexStart = sAllCookie.indexOf("=",iIndex);
				if ( iIndexStart < 0 ) {
					System.out.println("cookie format error: \"=\" not found.");
					return null;
				}
				int iIndexEnd = sAllCookie.indexOf(";",iIndex);
				if ( iIndexEnd < 0 ) {
					iIndexEnd = sAllCookie.length();
				}
				System.out.println("iIndexEnd:"+iIndexEnd);

				// An empty value returns null; a value of only spaces trims to "", which init also
				// rejects.
				String sSubString = sAllCookie.substring((iIndexStart+1),iIndexEnd);
				if (( sSubString == null ) || (sSubString.equals(""))) {
					return null;
				}
				else {
					System.out.println(":"+sSubString+":");
					return sSubString.trim();
				}
			}
			else {
				System.out.println("not found:"+sKey);
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Any missing parameter or cookie, or an unparsable number, throws into the catch, which sets
	 * bThreadInterrupted and leaves sKeyLine null, so the worker thread exits at once.
	 */
	public void init() {
			
		try {
			System.out.println("*** ISB APPLET Start (2006-11-06 Version)***");
			System.out.println("init");

			setBackground(Color.white);			// カスタマイズのための項目
			
			System.out.println("setBackGround done.");

			setLayout(new BorderLayout());

			lLineLabel = new Label("",Label.CENTER);
			add(lLineLabel, BorderLayout.SOUTH);		// カスタマイズのための項目
			
			sFileName = getParameter("filename");		// カスタマイズのための項目
			
			sCryptWay = getParameter("crypt");

			sTimeout = getParameter("timeout");
			
			sPingCycleTime = getParameter("pingcycletime");
			sPingPort = getParameter("pingport");
			// A missing parameter reaches Integer.parseInt as null and throws
			// NumberFormatException, which counts as an init failure.
			iAuthMaxErrCount = Integer.parseInt(getParameter("authmaxerrcount"));
			iAuthCycleTime = Integer.parseInt(getParameter("authcycletime"));

			iAppletTimeOut = Integer.parseInt(sTimeout);

			System.out.println("filename       :"+sFileName);
			System.out.println("crypt          :"+sCryptWay);
			System.out.println("timeout        :"+iAppletTimeOut);
			System.out.println("pingcycletime  :"+sPingCycleTime);
			System.out.println("pingport       :"+sPingPort);
			System.out.println("authmaxerrcount:"+iAuthMaxErrCount);
			System.out.println("authcycletimet :"+iAuthCycleTime);

			// Must run before the getCookie calls, which read only the cached sAllCookie.
			getAllCookie();			// 最初にクッキーを取得

			callMove();
			callJump();

			String sCookie = null;

			sCookie = getCookie("ISB_SERVER_IP");
			if (( sCookie == null ) || (sCookie.equals("")))
			{
				throw new Exception("parameter error: type-1");
			}
			sIsbHost = sCookie;
			System.out.println("server ip:"+sIsbHost);

			sCookie = getCookie("ISB_APPLET_RSV_PORT");
			if (( sCookie == null ) || (sCookie.equals("")))
			{
				throw new Exception("parameter error: type-2");
			}
			iIsbPort = Integer.parseInt(sCookie);
			System.out.println("server port:"+iIsbPort);

			sCookie = getCookie("ISB_USER_IP");
			if (( sCookie == null ) || (sCookie.equals("")))
			{
				throw new Exception("parameter error: type-3");
			}
			sUserIp = sCookie;
			System.out.println("server user ip:"+sUserIp);

			sCookie = getCookie("ISB_USER_ID");
			if (( sCookie == null ) || (sCookie.equals("")))
			{
				throw new Exception("parameter error: type-4");
			}
			sUserId = sCookie;
			System.out.println("server user id:"+sUserId);

			sCookie = getCookie("ISB_USER_SESID");
			if (( sCookie == null ) || (sCookie.equals("")))
			{
				throw new Exception("parameter error: type-5");
			}
			sSessionId = sCookie;
			System.out.println("server session id:****");

			sCookie = getCookie("ISB_SECRET");
			if (( sCookie == null ) || (sCookie.equals("")))
			{
				throw new Exception("parameter error: type-6");
			}
			sSecret = sCookie;
			System.out.println("server secret:****");

			sCookie = getCookie("ISB_APPLET_LOGOUT_PORT");
			if (( sCookie == null ) || (sCookie.equals("")))
			{
				throw new Exception("parameter error: type-7");
			}
			iLogoutPort = Integer.parseInt(sCookie);
			System.out.println("logout port:"+iLogoutPort);

			sCookie = getCookie("ISB_FROM_ALIVECHECK");
			if (( sCookie == null ) || (sCookie.equals("")))
			{
				throw new Exception("parameter error: type-8");
			}
			sFromAliveCheck = sCookie.toLowerCase();
			System.out.println("FromAliveCheck:"+sCookie);


			// The key line is "userId,sessionId,secret"; for example "u1,abc,s" is 8 characters
			// long.
			StringBuffer sbKey = new StringBuffer(1500);

			// UID,SESID,Secretを連結したシェアードキー
			sbKey.append(sUserId);
			sbKey.append(",");
			sbKey.append(sSessionId);
			sbKey.append(",");
			sbKey.append(sSecret);

			sKeyLine = sbKey.toString();

			sbKey = null;

			showMessage("init complete");

			repaint();
		}
		catch (Exception e) {
			e.printStackTrace();

			// 初期化エラー時は、スレッドを即時終了させる。
			bThreadInterrupted = true;

		}
	}

	/**
	 * Creates a worker only when none exists; stop nulls th, so a stop followed by a start
	 * launches a new thread.
	 */
	public void start() {
		System.out.println("start()");
		if (th == null) {
			bStopCallJS = false;
			if (sKeyLine != null) {
				bThreadInterrupted = false;
			}
			th = new Thread(this);
			th.start();
		}
	}

	/**
	 * Sets the flags first so JavaScript calls and loops stop, closes the shared socket to unblock
	 * a server-mode read, then sends the logout notice.
	 */
	public void stop() {
		bStopCallJS = true;
		System.out.println("stop()");
		bThreadInterrupted = true;

		if (im != null) {
			im.flush();
			im = null;
		}
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (th != null) {
			th = null;
		}

		// 登録前はログアウト通知するデータがない
		if (bRegLine == null) {
			return;
		}

		// ログアウト通知
		Socket logoutSocket = null;
		try {
			logoutSocket = new Socket(sIsbHost, iLogoutPort);
			DataOutputStream logoutDos = new DataOutputStream(
				new BufferedOutputStream(logoutSocket.getOutputStream()));

			// Same framing as server-mode registration: a 4-byte length followed by the encrypted
			// session-ID bytes.
			logoutDos.writeInt(bRegLine.length);
			logoutDos.write(bRegLine, 0, bRegLine.length);
			logoutDos.flush();

			System.out.println("Notice of logout.");
		} catch (java.net.UnknownHostException ue) {
			System.out.println("Notice of logout missing!!");
			ue.printStackTrace();

		} catch (java.io.IOException ie) {
			System.out.println("Notice of logout missing!!");
			ie.printStackTrace();

		} finally {
			if (logoutSocket != null) {
				try {
					logoutSocket.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				logoutSocket = null;
			}
		}

	}

	public void paint(Graphics g) {

		if (im == null) {
			// The path is taken relative to the parent of the document base.
			im = getImage(getDocumentBase(), "../"+sFileName);	// カスタマイズのための項目
		}
		g.drawImage(im, 0, 0, this);
	}

	public void run() {

		if (("client").equals(sFromAliveCheck)) {

			// FromAliveCheck
			aliveCheckFromClient();
		}
		else {
			// FromTimer
			aliveCheckFromServer();
		}

	}

	/**
	 * Every message in both directions is a DataOutputStream int length followed by that many
	 * bytes. Sequence: send the encrypted session ID, read one reply, optionally start
	 * PacketTransmission, then loop reading a challenge and replying until stopped or an error
	 * occurs.
	 */
	private void aliveCheckFromServer() {

		System.out.println(getDate()+" aliveCheckFromServer Start");

		String sKeyHash = null;
		PacketTransmission pt = null;

		try {

			// 初期化処理でエラーが発生している場合は即時スレッドを終了。
			if (bThreadInterrupted) {
				throw new Exception("error occurs on init");
			}

			socket = new Socket(sIsbHost, iIsbPort);

			// A read that exceeds iAppletTimeOut milliseconds raises InterruptedIOException,
			// handled in the challenge loop.
			socket.setSoTimeout(iAppletTimeOut);

			DataOutputStream dos = new DataOutputStream(
				new BufferedOutputStream(socket.getOutputStream()));

			IsbCrypt isbCrypt = new IsbCrypt();

			// sKeyLineの長さ以上になるまでハッシュを連結する。
			String sKeyLineTmp = null;
			// Builds sKeyHash at least as long as sKeyLine by hashing the whole line and then each
			// remaining tail; if getHash returned 40 characters for a 100-character line, the
			// tails from 40 and 80 are hashed, giving 120 characters.
			StringBuffer sb = new StringBuffer(1500);
			sb.append(IsbCrypt.getHash(sCryptWay,sKeyLine));

			while(true)
			{
System.out.println(getDate()+" sb.len : "+sb.length()+" ,sKeyLine.len : "+sKeyLine.length());

				if ( sb.length() >= sKeyLine.length() )
				{
					break;
				}
				sKeyLineTmp = sKeyLine.substring(sb.length());
				sb.append(IsbCrypt.getHash(sCryptWay,sKeyLineTmp));
				sKeyLineTmp = null;
			}
			sKeyHash = sb.toString();
			sb = null;

			System.out.println(getDate()+" getHash");

			String sRegisterLine = isbCrypt.crypt(sKeyHash,sSessionId);

			// Set before the send, so stop still sends a logout notice if this write fails.
			bRegLine = sRegisterLine.getBytes();
			// 接続先サーバに対して送信
			dos.writeInt(bRegLine.length);

			dos.write(bRegLine, 0, bRegLine.length);
			dos.flush();

			// 応答受信処理
			showMessage("announce.");
			DataInputStream dis = new DataInputStream(
				new BufferedInputStream(socket.getInputStream()));

			while (dis.available() < 0) {
				Thread.sleep(1);

			}
			int iReadLen = 0;
			try {

				iReadLen = dis.readInt();

			}
			catch (EOFException eofe) {
				showMessage("data read error");
				eofe.printStackTrace();
				// 異常状態になったならば、スレッドの終了フラグを設定
				bThreadInterrupted = true;
				Thread.sleep(2*1000);

				throw eofe;
			}

			// readBlock returns exactly iReadLen bytes or throws.
			byte byRecv[] = readBlock(dis, iReadLen);
			String sResponce = new String(byRecv);
System.out.println(getDate()+" first decrypt");

			sResponce = isbCrypt.decrypt(sKeyHash,sResponce);
System.out.println(getDate()+" receive data:"+sResponce);
			showMessage("receive data:"+sResponce);

			byRecv = null;

			// Ping通信の準備
			if (( sPingCycleTime != null )&&( !sPingCycleTime.equals("")) &&
				!(sPingCycleTime.equals("0"))&&( sPingPort != null )&&( !sPingPort.equals(""))) {

				InetAddress iIsbHost = InetAddress.getByName(sIsbHost);
				int iPingPort = Integer.parseInt(sPingPort);
				long lPingCycleTime = Long.parseLong(sPingCycleTime);

System.out.println(getDate()+" isbHost:"+iIsbHost);
System.out.println(getDate()+" pingport:"+iPingPort);
System.out.println(getDate()+" pingcycletime:"+lPingCycleTime);

				pt = new PacketTransmission(iIsbHost, iPingPort, lPingCycleTime);

				pt.start();

			}

			// 認証更新処理(チャレンジに応答する)
			long lCount = 0;
			// Leaves by return when the flag is set, or by a rethrow to the outer catch.
			while(true) {
				if (bThreadInterrupted) {
					return;
				}
				try {
					while (dis.available() < 0) {
						Thread.sleep(1);
					}
					try {
						iReadLen = dis.readInt();
					}
					catch (EOFException eofe) {
						showMessage("data read error");
						eofe.printStackTrace();
						// 異常状態になったならば、スレッドの終了フラグを設定
						bThreadInterrupted = true;
						Thread.sleep(2*1000);
						throw eofe;
					}
					byRecv = readBlock(dis, iReadLen);
					String sReceive = new String(byRecv);

					// Checked again after the blocking read so that no reply is sent after stop.
					if (bThreadInterrupted) {
						return;
					}

					String sChallengeCode = isbCrypt.decrypt(sKeyHash,sReceive);
					// The reply is the challenge with sSecret appended, encrypted under sKeyHash.
					String sSend = isbCrypt.crypt(sKeyHash,sChallengeCode+sSecret);

					byte bSend[] = sSend.getBytes();
					dos.writeInt(bSend.length);

					dos.write(bSend, 0, bSend.length);
					dos.flush();

					sSend = "";
					byRecv = null;

					lCount++;

					// Status text "Connecting :" + lCount + "packet(s)".
					StringBuffer sbMsg = new StringBuffer(40);
					sbMsg.append(sConnect);
					sbMsg.append(lCount);
					sbMsg.append(sPacket);

					showMessage(sbMsg.toString());

				} catch (InterruptedIOException inte) {
					showMessage("data read timeout");
					System.out.println(getDate()+" data read timeout:"+inte.getMessage());
					inte.printStackTrace();
					// 異常状態になったならば、スレッドの終了フラグを設定
					bThreadInterrupted = true;
					Thread.sleep(2*1000);

					throw inte;
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println(getDate()+" Exception:"+ex.getMessage());

					// 異常状態になったならば、スレッドの終了フラグを設定
					bThreadInterrupted = true;
					showMessage(ex.getMessage());
					Thread.sleep(2*1000);

					throw ex;
				}
			}

		} catch (Exception e) {

			// Reached on every fatal error; callWindowClose does nothing when stop has already set
			// bStopCallJS.
			System.out.println(getDate()+" Exception:"+e.getMessage());
			e.printStackTrace();

			// 異常状態になったならば、スレッドの終了フラグを設定
			bThreadInterrupted = true;

			showMessage(sClosed);

			if (socket != null) {
				try {
					socket.close();
					socket = null;
				}
				catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
			callWindowClose();

System.out.println(getDate()+" callWindowClose()");

		}
		finally {

			// Runs on normal returns too, so the ping sender is stopped on every exit.
			if (socket != null) {
				try {
					socket.close();
					socket = null;
				}
				catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}

			if (pt != null) {
				pt.Stop();
				pt = null;
			}
		}
	}

	/**
	 * Each cycle opens a new socket with a 30 s read timeout, writes the encrypted session ID with
	 * no length prefix and reads up to 1024 bytes. Exactly "OK" resets the error count and waits
	 * iAuthCycleTime; any other reply stops at once. Exceptions count as errors with a backoff
	 * until the count exceeds iAuthMaxErrCount.
	 */
	private void aliveCheckFromClient() {

		System.out.println(getDate()+" aliveCheckFromClient(tcp) Start");

		String sKeyHash = null;
		// This local socket hides the field, so stop cannot close it; the loop sees the stop flag
		// only after the current read or its 30 s timeout.
		Socket socket = null;
		int ngMaxNum = iAuthMaxErrCount;	// カスタマイズ項目
		int nowNgNum = 0;
		int sleepTimeMax = iAuthCycleTime;	// カスタマイズ項目
		int nowSleepTime = sleepTimeMax;
		long lCount = 0;

		try {

			// 初期化処理でエラーが発生している場合は即時スレッドを終了。
			if (bThreadInterrupted) {
				throw new Exception("error occurs on init");
			}

			IsbCrypt isbCrypt = new IsbCrypt();

			// sKeyLineの長さ以上になるまでハッシュを連結する。
			String sKeyLineTmp = null;
			StringBuffer sb = new StringBuffer(1500);
			sb.append(IsbCrypt.getHash(sCryptWay,sKeyLine));

			while(true)
			{
System.out.println(getDate()+" sb.len : "+sb.length()+" ,sKeyLine.len : "+sKeyLine.length());
				if ( sb.length() >= sKeyLine.length() )
				{
					break;
				}
				sKeyLineTmp = sKeyLine.substring(sb.length());
				sb.append(IsbCrypt.getHash(sCryptWay,sKeyLineTmp));
				sKeyLineTmp = null;
			}
			sKeyHash = sb.toString();
			sb = null;

			System.out.println(getDate()+" getHash");

			showMessage(sConnect+"Start.");

			String sRegisterLine = isbCrypt.crypt(sKeyHash,sSessionId);

			// bRegLine holds the same bytes sent each cycle and gives stop its logout payload.
			bRegLine = sRegisterLine.getBytes();

			// AliveCheck無限ループ
			while(true) {

				if (bThreadInterrupted) {
					return;
				}

				try {
					byte bSendHashData[] = sRegisterLine.getBytes();

					// 毎回Socketを生成する
					socket = new Socket(sIsbHost, iIsbPort);
					socket.setSoTimeout(30000);
					DataOutputStream dos = new DataOutputStream(
					new BufferedOutputStream(socket.getOutputStream()));

					dos.write(bSendHashData, 0, bSendHashData.length);
					dos.flush();
					// 1024固定サイズのByteデータとして受信

					DataInputStream dis = new DataInputStream(
							new BufferedInputStream(socket.getInputStream()));

					while (dis.available() < 0) {

						try
						{
							// 1msのスリープ
							Thread.sleep(1);
						}
						catch (InterruptedException ie)
						{
							ie.printStackTrace();
							// スリープに関する不明なエラーは無視
						}
					}
					byte byRecv[] = new byte[1024];
					// At end of stream read returns -1, and the String constructor then throws an
					// index exception that the general Exception branch counts as one error.
					int iRecvCnt = dis.read(byRecv, 0, 1024);

					String sResponce = new String(byRecv, 0, iRecvCnt);
					// An answer that is not exactly "OK" is not retried.
					if (!"OK".equals(sResponce)) {
						showMessage("receive data:"+"NG");
						System.out.println(getDate()+" receive data : "+sResponce);
						// 異常状態になったならば、スレッドの終了フラグを設定
						bThreadInterrupted = true;
						break;
					}

					byRecv = null;

					// エラー回数をリセットし、実行回数を１インクリメント
					nowNgNum = 0;
					lCount++;

					StringBuffer sbMsg = new StringBuffer(40);
					sbMsg.append(sConnect);
					sbMsg.append(lCount);
					sbMsg.append(sPacket);
					showMessage(sbMsg.toString());

					// 初回、接続/応答なしエラー発生後にリセット
					nowSleepTime = sleepTimeMax;

				// UnknownHostExceptionに対する処理(超リトライ処理)
				} catch (UnknownHostException uhe) {
					// (1) 接続エラー数を1インクリメント
					nowNgNum++;
					// (2) エラー発生回数＞リトライ繰り返し回数より
					// リトライ時間を算出する(ロジックは固定)
					nowSleepTime = calcSleepTime(nowNgNum, ngMaxNum, sleepTimeMax);

					// nowSleepTime is below 1 only when calcSleepTime returned -1, meaning the
					// error count exceeded ngMaxNum.
					if (nowSleepTime < 1) {
						showMessage("UnknownHostException");
						System.out.println(getDate()+" receive : "+"UnknownHostException "+uhe.getMessage()+", errNum="+nowNgNum);
						// 異常状態になったならば、スレッドの終了フラグを設定
						bThreadInterrupted = true;
						break;
					}
					else {
						System.out.println(getDate()+" receive : "+"UnknownHostException "+uhe.getMessage()+", errNum="+nowNgNum+", Sleep="+nowSleepTime);
					}
				// InterruptedIOExceptionに対する処理(超リトライ処理)
				} catch (InterruptedIOException iioe) {
					// (1) 接続エラー数を1インクリメント
					nowNgNum++;
					// (2) エラー発生回数＞リトライ繰り返し回数より
					// リトライ時間を算出する(ロジックは固定)
					nowSleepTime = calcSleepTime(nowNgNum, ngMaxNum, sleepTimeMax);

					// The 30 s read timeout arrives here as a SocketTimeoutException, a subclass
					// of InterruptedIOException.
					if (nowSleepTime < 1) {
						showMessage("Receive timed out");
						System.out.println(getDate()+" receive : "+"InterruptedIOException "+iioe.getMessage()+", errNum="+nowNgNum);
						// 異常状態になったならば、スレッドの終了フラグを設定
						bThreadInterrupted = true;
						break;
					}
					else {
						System.out.println(getDate()+" receive : "+"InterruptedIOException "+iioe.getMessage()+", errNum="+nowNgNum+", Sleep="+nowSleepTime);
					}
				// ConnectExceptionに対する処理(超リトライ処理)
				} catch (ConnectException ce) {
					// (1) 接続エラー数を1インクリメント
					nowNgNum++;
					// (2) エラー発生回数＞リトライ繰り返し回数より
					// リトライ時間を算出する(ロジックは固定)
					nowSleepTime = calcSleepTime(nowNgNum, ngMaxNum, sleepTimeMax);

					// ConnectException is a subclass of SocketException, so this catch must stay
					// ahead of the SocketException catch.
					if (nowSleepTime < 1) {
						showMessage("ConnectException");
						System.out.println(getDate()+" receive : "+"ConnectException "+ce.getMessage()+", errNum="+nowNgNum);
						// 異常状態になったならば、スレッドの終了フラグを設定
						bThreadInterrupted = true;
						break;
					}
					else {
						System.out.println(getDate()+" receive : "+"ConnectException "+ce.getMessage()+", errNum="+nowNgNum+", Sleep="+nowSleepTime);
					}
				// SocketExceptionに対する処理(超リトライ処理)
				} catch (SocketException se) {
					// (1) 接続エラー数を1インクリメント
					nowNgNum++;
					// (2) エラー発生回数＞リトライ繰り返し回数より
					// リトライ時間を算出する(ロジックは固定)
					nowSleepTime = calcSleepTime(nowNgNum, ngMaxNum, sleepTimeMax);

					if (nowSleepTime < 1) {
						showMessage("SocketException");
						System.out.println(getDate()+" receive : "+"SocketException "+se.getMessage()+", errNum="+nowNgNum);
						// 異常状態になったならば、スレッドの終了フラグを設定
						bThreadInterrupted = true;
						break;
					}
					else {
						System.out.println(getDate()+" receive : "+"SocketException "+se.getMessage()+", errNum="+nowNgNum+", Sleep="+nowSleepTime);
					}
				// IOExceptionに対する処理(超リトライ処理)
				} catch (IOException ie) {
					// (1) 接続エラー数を1インクリメント
					nowNgNum++;
					// (2) エラー発生回数＞リトライ繰り返し回数より
					// リトライ時間を算出する(ロジックは固定)
					nowSleepTime = calcSleepTime(nowNgNum, ngMaxNum, sleepTimeMax);

					if (nowSleepTime < 1) {
						showMessage("IOException");
						System.out.println(getDate()+" receive : "+"IOException "+ie.getMessage()+", errNum="+nowNgNum);
						// 異常状態になったならば、スレッドの終了フラグを設定
						bThreadInterrupted = true;
						break;
					}
					else {
						System.out.println(getDate()+" receive : "+"IOException "+ie.getMessage()+", errNum="+nowNgNum+", Sleep="+nowSleepTime);
					}
				// Exceptionに対する処理(超リトライ処理)
				} catch (Exception e) {
					// (1) 接続エラー数を1インクリメント
					nowNgNum++;
					// (2) エラー発生回数＞リトライ繰り返し回数より
					// リトライ時間を算出する(ロジックは固定)
					nowSleepTime = calcSleepTime(nowNgNum, ngMaxNum, sleepTimeMax);

					if (nowSleepTime < 1) {
						showMessage("Exception");
						System.out.println(getDate()+" receive : "+"Exception "+e.getMessage()+", errNum="+nowNgNum);
						// 異常状態になったならば、スレッドの終了フラグを設定
						bThreadInterrupted = true;
						break;
					}
					else {
						System.out.println(getDate()+" receive : "+"Exception "+e.getMessage()+", errNum="+nowNgNum+", Sleep="+nowSleepTime);
					}
				}
				finally {
					// ソケットを閉じる。
					if (socket != null) {
						// An IOException from close propagates to the outer catch, which also ends
						// the worker.
						socket.close();
					}
					socket = null;

					try
					{
						if (bThreadInterrupted) {
							// bThreadInterruptedがtrueの場合のみ
							// ２秒間待ってJavascriptを呼び出しする。
							Thread.sleep(2*1000);

						} else {
							// On success this waits iAuthCycleTime; after an error it waits the
							// shorter backoff value.
							if (nowSleepTime > 0) {
								// その値分だけスレッドをスリープする。
								Thread.sleep(nowSleepTime);
							}
						}

					}
					catch (InterruptedException ie)
					{
						// スリープに関する不明なエラーは無視
					}

				}
			}

		} catch (Exception e) {

			System.out.println(getDate()+" Exception:"+e.getMessage());

		} finally {
System.out.println(getDate()+" callWindowClose()");
			// Runs on every exit, including exits caused by stop, where bStopCallJS makes it
			// return without doing anything.
			callWindowClose();
		}
	}


	// 指定長のデータを受信した分だけバッファに格納して返す。
	private byte[] readBlock(DataInputStream dis, int iReadLen) throws IOException, InterruptedException {
		// A length of zero returns an empty array; otherwise the data is read in chunks of at most
		// 8192 bytes, so 10000 bytes come as 8192 and then 1808, and end of stream before the full
		// length throws.
		if (iReadLen < 0) {
			throw new IOException("invalid data length");
		}
		byte buf[] = new byte[8192];
		// Initial capacity is capped at the chunk size so that a large declared length does not
		// allocate its full size up front.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(iReadLen, buf.length));
		int iRecvCnt = 0;
		while(iRecvCnt < iReadLen) {
			int iRead = dis.read(buf, 0, Math.min(buf.length, iReadLen - iRecvCnt));
			Thread.sleep(1);
			if (iRead == -1) {
				throw new IOException("data read failed");
			}
			bos.write(buf, 0, iRead);
			iRecvCnt += iRead;
		}
		return bos.toByteArray();
	}

	// エラー発生回数から、リトライ時間を算出する。
	// エラー発生回数 ≦ 最大回数 の場合
	//			max(5000、「リトライ間隔」/(エラー発生回数＋1))
	// それ以外の場合
	//			-1(処理終了)
	private int calcSleepTime(int nowNgNum, int ngMaxNum, int sleepTime) {

		// With sleepTime 60000 and ngMaxNum 3, errors 1 to 3 give 30000, 20000 and 15000, and
		// error 4 gives -1; with 12000, error 2 gives 4000, which is raised to 5000.
		int calcSleepTime = -1;
		if (nowNgNum > ngMaxNum) {
			calcSleepTime = -1;
		}
		else {
			calcSleepTime = sleepTime / (nowNgNum + 1);
			// 算出値が5000未満の場合
			// 5000とする
			if (calcSleepTime < 5000) {
				calcSleepTime = 5000;
			}
		}
		return calcSleepTime;
	}

	// 現在日時取得
	private String getDate() {

		// Log prefix in the default locale's medium date-time style; a new formatter is built on
		// each call.
		DateFormat fmt5 = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM );

		StringBuffer sb = new StringBuffer();
		sb.append(fmt5.format(new Date()));

		return sb.toString();
	}

}
