/*
 * Counts accesses into two time-sliced ring buffers and serves their contents over HTTP. Other
 * code calls the static count() once per access, which advances and increments two windows: 10
 * seconds as 20 half-second slots, and 24 hours as 96 fifteen-minute slots. doGet and doPost pick
 * a view from the TYPE parameter. The views are a forwarded image chosen by the per-second rate, a
 * plain-text rate, an auto-refreshing colored bar for the 10-second window, and an hourly table
 * for the 24-hour window. Every view reads the static counters and formats times through one
 * shared static Date.
 */
package jp.co.caldabex.securitybox.gsb.util;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * アクセス検査サーブレット
 * <p>
 * アクセス数の計測を行い、画像やグラフをHTTP出力する。
 * 
 */
public class AccessCheck extends HttpServlet {
	// アクセス計測クラス ----------
	private static class Counter {
		/**
		 * Length of one slot in milliseconds; the window covers unit * size milliseconds.
		 */
		private long unit;
		private int size;
		private int[] buf;
		/**
		 * Absolute slot number of the last count, currentTimeMillis / unit; pos is that number
		 * modulo size, the buffer index it maps to.
		 */
		private long time;
		private int pos;
		private SimpleDateFormat format;

		Counter(long unit, int size, String pattern) {
			this.unit = unit;
			this.size = size;
			buf = new int[size];
			time = System.currentTimeMillis() / unit;
			pos = (int) (time % size);
			format = new SimpleDateFormat(pattern, Locale.UK);
		}

		private synchronized void count() {
			long t = System.currentTimeMillis() / unit;
			int p = (int) (t % size);
			// Slots between the previous slot and the new one, including the new one, stand for
			// elapsed time and are zeroed before the increment; if size or more slots have passed,
			// the whole buffer is stale.
			if ((time + size) <= t) {
				System.arraycopy(clear, 0, buf, 0, size);
			} else if (pos > p) {
				// The index wrapped around: clear from after pos to the end, then 0 through p.
				// With size 20, pos 18 and p 2 clear index 19, then 0 to 2.
				System.arraycopy(clear, 0, buf, pos + 1, size - 1 - pos);
				System.arraycopy(clear, 0, buf, 0, p + 1);
			} else if (pos < p) {
				// No wrap, e.g. pos 3 and p 7 clear 4 to 7; when pos equals p the slot is still
				// current and nothing is cleared.
				System.arraycopy(clear, 0, buf, pos + 1, p - pos);
			}
			buf[p]++;
			time = t;
			pos = p;
		}

	}

	// インスタンス化 ----------
	private static Date date = new Date(0L);
	private static Counter cnt_10sec = new Counter(500L, 20, "HH:mm:ss"); // 10秒カウント、0.5秒積み上げ
	private static Counter cnt_day = new Counter(900000L, 96, "MM/dd HH:mm"); // 24時間カウント、15分積み上げ
	private static int[] clear;
	static {
		// clear is the all-zero source for arraycopy in count(), so it must be as long as the
		// largest counter; it is built after both counters exist so their sizes can be read.
		int size = cnt_10sec.size;
		if (size < cnt_day.size) {
			size = cnt_day.size;
		}
		clear = new int[size];
	}

	// アクセスカウント ----------

	/**
	 * アクセスカウント
	 * <p>
	 * アクセスごとに呼び出して使う。
	 */
	public static void count() {
		// Both windows are updated on every access; each count() is synchronized on its own
		// Counter.
		cnt_10sec.count();
		cnt_day.count();
	}

	// Get処理 ----------
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	// Post処理 ----------
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		String type = req.getParameter("TYPE");
		if ("IMAGE".equals(type)) {
			image(req, res);
		} else if ("TEXT".equals(type)) {
			text(req, res);
		} else if ("GRAPH_10S".equals(type)) {
			graph_10s(req, res);
		} else if ("LIST_DAY".equals(type)) {
			list_day(req, res);
		} else {
			// A missing or unknown TYPE falls back to the 10-second graph.
			graph_10s(req, res);
		}
	}

	// アクセス数画像表示 ----------
	public void image(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// 10秒間アクセス数集計 ----------
		int sum = 0;
		for (int i = 0; i < cnt_10sec.size; i++) {
			sum += cnt_10sec.buf[i];
		}
		// 平均アクセス数 ----------
		sum /= 10;
		// 画像表示 ----------
		String imgURI;
		// The 20 slots hold ten seconds of accesses, so the sum divided by 10 is a whole-number
		// rate per second. For example, 235 accesses give 23 and forward to /parts/no23.gif, while
		// any rate above 64 uses a single image.
		if (sum > 64) {
			imgURI = "/parts/!.gif";
		} else {
			imgURI = "/parts/no" + sum + ".gif";
		}
		req.getRequestDispatcher(imgURI).forward(req, res);
	}

	// アクセス数表示 ----------
	public void text(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// 10秒間アクセス数集計 ----------
		int sum = 0;
		for (int i = 0; i < cnt_10sec.size; i++) {
			sum += cnt_10sec.buf[i];
		}

		// 結果出力 ----------
		StringBuffer sb = new StringBuffer(32);
		// Prints the per-second rate with one decimal: 123 accesses in ten seconds become 12.3.
		sb.append(sum / 10);
		sb.append('.');
		sb.append(sum % 10);
		sb.append(" [req/s]");
		// The content length comes from the encoded byte array, so it matches what is written.
		byte[] buff = sb.toString().getBytes("Shift_JIS");
		setCacheControl(res);
		res.setContentType("text/plain;charset=Shift_JIS");
		res.setContentLength(buff.length);
		OutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

	// 10秒間アクセス数グラフ表示 ----------
	public void graph_10s(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// 10秒間アクセスコピー ----------
		int[] b = new int[cnt_10sec.size];
		// Time and position are read once, so the copy and the time labels use the same newest
		// slot.
		long t = cnt_10sec.time;
		int p = cnt_10sec.pos;
		int sum = 0;
		int j = 0;
		// Unrolls the ring so b runs from the oldest slot (p + 1) to the newest (p); with p 5 it
		// copies indexes 6 to 19, then 0 to 5.
		for (int i = p + 1; i < b.length; i++, j++) {
			b[j] = cnt_10sec.buf[i];
			sum += b[j];
		}
		for (int i = 0; i <= p; i++, j++) {
			b[j] = cnt_10sec.buf[i];
			sum += b[j];
		}

		// 結果出力 ----------
		StringBuffer sb = new StringBuffer(1024);
		// HEAD出力 ----------
		sb.append("<html><head>");
		// The browser reloads the page every 10 seconds, the length of the window.
		sb.append("<meta http-equiv=\"Refresh\" content=\"10\">");
		sb.append("<title>");
		sb.append(sum / 10);
		sb.append('.');
		sb.append(sum % 10);
		sb.append(" [req/s]");
		sb.append("</title>");
		sb.append("</head>");
		// BODY出力 ----------
		sb.append("<body>");
		sb.append("<div align=\"center\">");
		sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"1\" bgcolor=\"#000000\">");
		sb.append("<tr height=\"15\">");
		for (int i = 0; i < b.length; i++) {
			sb.append("<td bgcolor=\"");
			// Shifting by 3 groups counts in steps of 8 per half-second slot: 0 to 7 give level 0,
			// 20 gives level 2, and 64 or more reach getColor's default.
			sb.append(getColor(b[i] >> 3));
			sb.append("\" width=\"5\">");
			sb.append("</td>");
		}
		sb.append("</tr>");
		sb.append("</table>");
		// アクセス時間 ----------
		date.setTime((t + 1 - b.length) * cnt_10sec.unit);
		sb.append(cnt_10sec.format.format(date)).append(" - ");
		date.setTime((t + 1) * cnt_10sec.unit);
		sb.append(cnt_10sec.format.format(date));
		// アクセス数 ----------
		sb.append("<br>Access: ");
		sb.append(sum);
		sb.append("</div>");
		sb.append("</body></html>");
		byte[] buff = sb.toString().getBytes("Shift_JIS");
		setCacheControl(res);
		res.setContentType("text/html;charset=Shift_JIS");
		res.setContentLength(buff.length);
		OutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

	// 24時間リスト ----------
	public void list_day(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// 24時間アクセスコピー ----------
		int[] b = new int[cnt_day.size];
		long t = cnt_day.time;
		int p = cnt_day.pos;
		int sum = 0;
		int j = 0;
		for (int i = p + 1; i < b.length; i++, j++) {
			b[j] = cnt_day.buf[i];
			sum += b[j];
		}
		for (int i = 0; i <= p; i++, j++) {
			b[j] = cnt_day.buf[i];
			sum += b[j];
		}

		// 結果出力 ----------
		StringBuffer sb = new StringBuffer(1024 * 3);
		// HEAD出力 ----------
		sb.append("<html><head>");
		sb.append("<title>Day Access</title>");
		sb.append("</head>");
		// BODY出力 ----------
		sb.append("<body>");
		sb.append("<div align=\"center\">");
		sb.append("<br>24H Total Access: ");
		sb.append(sum);
		// time list出力 ----------
		sb.append("<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\">");
		sb.append("<tr><td>Time</td><td>+0[min]</td><td>+15[min]</td><td>+30[min]</td><td>+45[min]</td><td>1H Total</td></tr>");
		// Rows start at the beginning of the oldest 15-minute slot and advance four slots, one
		// hour, per row, so the first row need not begin on the hour.
		long time = (t + 1 - b.length) * cnt_day.unit;
		long step = cnt_day.unit * 4;
		// Each row reads slots i to i + 3, so the counter size must be a multiple of 4; 96 slots
		// give 24 rows.
		for (int i = 0; i < b.length; i += 4) {
			sb.append("<tr>");
			// アクセス時間 ----------
			sb.append("<td>");
			date.setTime(time);
			sb.append(cnt_day.format.format(date));
			time += step;
			sb.append("</td>");
			// アクセス数 ----------
			int hour = 0;
			for (int k = 0; k < 4; k++) {
				sb.append("<td>");
				sb.append(b[i + k]);
				sb.append("</td>");
				hour += b[i + k];
			}
			// アクセス合計 ----------
			sb.append("<td>");
			sb.append(hour);
			sb.append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");
		sb.append("</div>");
		sb.append("</body></html>");
		byte[] buff = sb.toString().getBytes("Shift_JIS");
		setCacheControl(res);
		res.setContentType("text/html;charset=Shift_JIS");
		res.setContentLength(buff.length);
		OutputStream out = res.getOutputStream();
		out.write(buff);
		out.flush();
		out.close();
	}

	// 色取得 ----------
	private String getColor(int cnt) {
		// Maps a level to a fixed color; every level of 8 or above shares the default.
		switch (cnt) {
		case 0:
			return "#00ff00";
		case 1:
			return "#40ff00";
		case 2:
			return "#80ff00";
		case 3:
			return "#c0ff00";
		case 4:
			return "#ffff00";
		case 5:
			return "#ffc000";
		case 6:
			return "#ff8000";
		case 7:
			return "#ff4000";
		default:
			return "#ff0000";
		}
	}

	// キャッシュコントロール ----------
	private void setCacheControl(HttpServletResponse res) {
		// Asks browsers and proxies not to cache the views, so each request shows current counts.
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0L);
	}

}
