package jp.co.caldabex.securitybox.isb.isbclient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Ping sender of the server-driven alive check: while the session lasts it sends one small UDP
 * datagram ("PING") to the ping port of the ISB box every cycle, so that the path to the box
 * (NAT, firewall) stays open. IsbApplet stops it with Stop() on every exit path.
 */
public
class PacketTransmission
	extends
		Thread
{
	private static final byte[] PING_DATA = { 'P', 'I', 'N', 'G' };

	private final InetAddress iIsbHost;	// 送信先 ISB
	private final int iPingPort;		// 送信先ポート
	private final long lCycleTime;		// 送信間隔(ミリ秒)

	private volatile boolean bStop = false;

	private DatagramSocket dsSocket = null;

	/**
	 * コンストラクタ
	 * @param iIsbHost		送信先 ISB
	 * @param iPingPort		送信先ポート
	 * @param lCycleTime	送信間隔(ミリ秒)
	 */
	public PacketTransmission(InetAddress iIsbHost, int iPingPort, long lCycleTime)
	{
		super("PacketTransmission");
		if (lCycleTime <= 0) {
			throw new IllegalArgumentException("cycle time must be positive: " + lCycleTime);
		}
		this.iIsbHost = iIsbHost;
		this.iPingPort = iPingPort;
		this.lCycleTime = lCycleTime;
		// アプレット終了時に VM を引き止めない
		setDaemon(true);
	}

	public void run()
	{
		// Counts only sends that did not throw.
		long lCount = 0;
		DatagramSocket ds = null;
		try {
			// The stop check and the socket creation share the lock of closeSocket. A Stop()
			// before this point means no socket is created. A Stop() after it finds dsSocket set
			// and closes it.
			synchronized (this) {
				if (bStop) {
					return;
				}
				ds = new DatagramSocket();
				dsSocket = ds;
			}
			DatagramPacket dp = new DatagramPacket(PING_DATA, PING_DATA.length, iIsbHost, iPingPort);
			while (!bStop) {
				try {
					ds.send(dp);
					lCount++;
				}
				catch (IOException ioe) {
					// 一時的な送信失敗は次の周期で再送する
					if (bStop) {
						break;
					}
					System.out.println("ping send failed: " + ioe.getMessage());
				}
				try {
					// Stop() interrupts this sleep; the loop condition then sees bStop.
					Thread.sleep(lCycleTime);
				}
				catch (InterruptedException ie) {
					// Stop() による割り込み
				}
			}
		}
		catch (IOException ioe) {
			System.out.println("ping socket error: " + ioe.getMessage());
		}
		finally {
			// closeSocket is synchronized and null-checked, so both this call and Stop() may run
			// it and the socket is closed once.
			closeSocket();
			System.out.println("ping stopped: " + lCount + " packet(s)");
		}
	}

	/**
	 * Ping送信を停止する
	 */
	public void Stop()
	{
		bStop = true;
		interrupt();
		closeSocket();
	}

	private synchronized void closeSocket()
	{
		if (dsSocket != null) {
			dsSocket.close();
			dsSocket = null;
		}
	}
}
