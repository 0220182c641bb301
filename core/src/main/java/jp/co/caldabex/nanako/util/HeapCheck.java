/*
 * Servlet that reports heap usage history as an HTML table. init creates a Collector whose thread
 * samples Runtime free and total memory every 30000 ms into two 120-slot ring arrays, about an
 * hour of history. destroy stops that thread. doGet locks the collector, the same monitor its
 * count() uses, and writes one row per slot, newest first. Each row holds the used amount in
 * thousands of bytes and its share of the total.
 */
package jp.co.caldabex.nanako.util;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * とりあえずヒープ使用容量をパーセント表示(%-tile表示)するだけのサーブレットです。
 * 
 * <br>web.xmlには以下のような感じで<br>
 * &lt;servlet&gt;<br>
 * ...{@code <servlet-name>HeapCheck</servlet-name>}<br>
 * ...{@code <servlet-class>jp.co.caldabex.nanako.util.HeapCheck</servlet-class>}<br>
 * &lt;/servlet&gt;<br>
 * <br>
 * &lt;servlet-mapping&gt;<br>
 * ...{@code <servlet-name>HeapCheck</servlet-name>}<br>
 * ...{@code <url-pattern>/HeapCheck</url-pattern>}<br>
 * &lt;/servlet-mapping&gt;<br>
 */
public final class HeapCheck extends HttpServlet {

	public static final String revision = "$Revision: 1.1 $";

	// send message array
	private static final byte[][] message = {
			(
				"<html>" +
				"<head>" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html;charset=Shift_JIS\">" +
				"<meta http-equiv=\"Cache-Control\" content=\"no-cache\">" +
				"<meta http-equiv=\"Refresh\" content=\"30\">" +
				"<title>SecureMatrix HeapCheck</title>" +
				"</head>" +
				"<body>" +
				"<table border=\"1\">"
			).getBytes(),
			"<tr><td>".getBytes(),
			"K</td><td>".getBytes(),
			"%</td></tr>".getBytes(),
			(
				"</table>" +
				"</body>" +
				"</html>"
			).getBytes()
		};

	// heap collector
	private Collector collector;

	/**
	 * Heap情報のコレクターインスタンスを生成します。
	 * すこしだけリソースを消費します(2000byte強程度)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			// instance heap check collection
			collector = new Collector(30000L, 120, "HeapCheck");
		} catch (Exception ex) {
			throw new UnavailableException(ex.getMessage());	// 例外発生でdestroy()は呼ばれません
		}
		return;
	}

	/**
	 * Heap情報のコレクタースレッドを終了します。
	 */
	@Override
	public void destroy() {
		// Clearing the flag lets the thread leave its loop after its current sleep, so it may run
		// up to 30 seconds longer.
		collector.close();	// heap check collector finish
		return;
	}

	/**
	 * HTTPリクエストを処理します。
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		res.setContentType("text/html;charset=Shift_JIS");
		ServletOutputStream out = res.getOutputStream();
		out.write(message[0]);
		// Locks the Collector instance, which is also the monitor of its synchronized count(), so
		// pos and the arrays do not move while the page is written.
		synchronized (collector) {

			// pos is the next slot to write, so pos - 1 is the newest sample. Walking down to 0
			// and then from size - 1 down to pos lists newest to oldest across the wrap; with size
			// 120 and pos 5, slots 4..0 come first, then 119..5.
			int pos = collector.pos;
			int size = collector.size;
	
			// 最新が先にくるように出力します
	
			// 後半部を出力します
			for (int i = pos - 1; i >= 0; i--) {
				long mem = collector.total[i] - collector.free[i];
				double per = 0;
				// Slots never written still hold a zero total; this guard leaves their percentage
				// at 0 and avoids dividing by zero.
				if (collector.total[i] != 0) {
					// Integer math keeps one decimal: used 512 of 1024 gives 512000 / 1024 = 500,
					// then 50.0.
					per = (double)(mem * 1000 / collector.total[i]) / 10;
				}
				// Divides by 1000, not 1024, before the K label is written.
				mem /= 1000;
				out.write(message[1]);
				out.write(Long.toString(mem).getBytes());
				out.write(message[2]);
				out.write(Double.toString(per).getBytes());
				out.write(message[3]);
			}
	
			// 前半部を出力します
			for (int i = size - 1; i >= pos; i--) {
				long mem = collector.total[i] - collector.free[i];
				double per = 0;
				if (collector.total[i] != 0) {
					per = (double)(mem * 1000 / collector.total[i]) / 10;
				}
				mem /= 1000;
				out.write(message[1]);
				out.write(Long.toString(mem).getBytes());
				out.write(message[2]);
				out.write(Double.toString(per).getBytes());
				out.write(message[3]);
			}

		}
		out.write(message[4]);
		out.flush();
		out.close();
	}

	/**
	 * ヒープ情報を取得してリングバッファに蓄積します。
	 */
	private final class Collector implements Runnable {

		public static final String revision = "$Revision: 1.1 $";

		// 死活フラグ
		private volatile boolean alive;

		// 取得間隔(msec)
		private long tick;

		// freeheap size array
		private long[] free;

		// heap total size array
		private long[] total;

		// max monitor size
		private int size;

		// ring buffer position
		private int pos;

		private String name;

		// constructor
		Collector(long tick, int size, String name) {
			this.tick = tick;
			this.size = size;
			this.name = name;
			free = new long[size];
			total = new long[size];
			// The thread starts from the constructor, so sampling begins as soon as init creates
			// the Collector.
			new Thread(this, name).start();
		}

		// 情報の取得
		private synchronized void count() {
			Runtime r = Runtime.getRuntime();
			free[pos] = r.freeMemory();
			total[pos] = r.totalMemory();
			// Wraps to slot 0 after the last slot, overwriting the oldest sample.
			if (++pos >= size) {
				pos = 0;
			}
		}

		// 収集スレッド本体
		public void run() {

			System.out.println(name + ":start");

			alive = true;

			try {
				// Takes a sample, then sleeps; an interrupt during the sleep ends the loop, and
				// finally leaves alive false.
				for (; alive; ) {
					// 情報の取得
					count();
					// スリープ
					Thread.sleep(tick);
				}
			} catch (InterruptedException ex) {
				// Interruptは受け付けない
			} finally {
				alive = false;
			}
			System.out.println(name + ":finish");
		}

		public void close() {
			// 停止
			alive = false;
		}

	}

}
