/*
 * Records labelled checkpoints of wall-clock time and free heap memory, then writes one line per
 * checkpoint showing elapsed time and memory change. The static block builds a list of output
 * wrappers: the first writes to the console, and a Log4j-backed one is added only when the Log4j
 * classes load. The constructor picks a wrapper by the type of the level it is given. When that
 * level is not enabled, or size is not positive, the instance stays disabled and every public
 * method returns at once. Callers record with add, print with out or outConsole, and rewind with
 * clear.
 */
package jp.co.caldabex.util;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class TimeStamp {
	public static final String revision = "$Revision: 1.2 $";

	private static final int DEFAULT_SIZE = 32; // 拡張時の増分
	private static final Runtime run = Runtime.getRuntime();

	/**
	 * Index 0 always holds the console wrapper, and the Log4j wrapper, when present, follows it at
	 * index 1.
	 */
	private static final LogWrapper[] logWrapList;
	static {
		ArrayList list = new ArrayList();
		list.add(new LogWrapper());
		try {
			// Creating Log4JWrapper loads its Logger reference, so a missing Log4j library shows
			// up here as NoClassDefFoundError and the list keeps only the console entry.
			list.add(new Log4JWrapper());
		} catch (NoClassDefFoundError ex) {
			// Log4jが無い場合はコンソール出力のみ
			System.out.println(ex.toString());
		}
		logWrapList = (LogWrapper[]) list.toArray(new LogWrapper[list.size()]);
	}

	/**
	 * While false, the arrays stay null, so each public method checks this flag before touching
	 * them.
	 */
	private boolean enable = false;
	private LogWrapper logwrap = null;
	private Object level; // 出力レベル
	private int size; // みた目の大きさ
	private int pos; // 書き込み位置
	private long[] time; // 内部タイマ
	private long[] memory; // フリーメモリ
	private String[] msg; // 測定ポイントメッセージ

	//----------------------------------------------------------------------------
	// レベルに対応するラッパーを選び、出力対象なら記録領域を確保する
	public TimeStamp(Object level, int size) {
		// A Log4j Level selects the Log4j wrapper; any other object, including null, ends with the
		// console wrapper, which treats every level as enabled.
		for (int i = 1; i < logWrapList.length; i++) {
			// 先頭要素はコンソール用のため、それ以外から探す
			if (logWrapList[i].instanceOfLevel(level)) {
				logwrap = logWrapList[i];
				break;
			}
		}
		if (logwrap == null) {
			logwrap = logWrapList[0];
		}
		// A Level below the logger's threshold makes isLevel false, so nothing is allocated, add
		// and out do nothing and size returns -1.
		if (logwrap.isLevel(level) && size > 0) {
			enable = true;
			this.level = level;
			this.size = size;
			pos = 0;
			time = new long[size]; // 内部タイマ
			memory = new long[size]; // フリーメモリ
			msg = new String[size]; // 測定ポイントメッセージ
		} else {
			enable = false;
		}
	}

	//----------------------------------------------------------------------------
	// 初期化
	public void clear() {
		if (!enable) {
			return;
		}
		synchronized (this) {
			pos = 0;
		}
	}

	//----------------------------------------------------------------------------
	// サイズを返す
	public int size() {
		if (!enable) {
			return -1;
		}
		synchronized (this) {
			return size;
		}
	}

	//----------------------------------------------------------------------------
	// 追加
	public void add(String msg) {
		if (!enable) {
			return;
		}
		synchronized (this) {
			// Grows by 32 slots when full: with size 2, the third add creates arrays of 34 and
			// copies the two recorded entries into them.
			if (pos >= size) {
				size = size + DEFAULT_SIZE;
				long[] newtime = new long[size];
				long[] newmemory = new long[size];
				String[] newmsg = new String[size];
				System.arraycopy(time, 0, newtime, 0, time.length);
				System.arraycopy(memory, 0, newmemory, 0, memory.length);
				System.arraycopy(this.msg, 0, newmsg, 0, this.msg.length);
				time = newtime;
				memory = newmemory;
				this.msg = newmsg;
			}
			//系統的にこのタイミングで書き込み
			time[pos] = System.currentTimeMillis();
			memory[pos] = run.freeMemory();
			this.msg[pos] = msg;
			pos++;
		}
	}

	//----------------------------------------------------------------------------
	// 出力(console)
	public void outConsole() {
		if (!enable) {
			return;
		}
		synchronized (this) {
			// With no checkpoints there is nothing to print, and makeMsgFirst is never asked to
			// read slot 0.
			if (pos <= 0) {
				return;
			}
			out(logWrapList[0]);
		}
	}

	//----------------------------------------------------------------------------
	// 出力(getLogger())
	public void out() {
		if (!enable) {
			return;
		}
		synchronized (this) {
			if (pos <= 0) {
				return;
			}
			out(logwrap);
		}
	}

	private void out(LogWrapper logwrap) {
		long startTime = 0;
		long startMemory = 0;
		// Only a wrapper reporting debug enabled measures and logs the cost of writing; the
		// console wrapper never does.
		if (logwrap.isDebug()) {
			startTime = System.currentTimeMillis();
			startMemory = run.freeMemory();
		}
		logwrap.outLevel(level, makeMsgFirst());
		for (int i = 1; i < pos; i++) {
			logwrap.outLevel(level, makeMsg(i));
		}
		if (logwrap.isDebug()) {
			long tim = System.currentTimeMillis() - startTime;
			// Subtracting in this order makes the value positive when writing consumed heap.
			long mem = startMemory - run.freeMemory(); // memroyはくわれているから
			String msg = "TIME=" + tim + ", MEM=" + mem + ", CNT=" + pos + " : #### Writing Time[ms]";
			logwrap.outDebug(msg);
		}
	}

	//----------------------------------------------------------------------------
	// 出力の第一行目
	private String makeMsgFirst() {
		// Characters 11 to 19 of Date.toString, such as "17:31:48" from "Mon Nov 20 17:31:48 JST
		// 2000", give the clock time; memory is shown in KB by shifting right 10 bits.
		String tim = new java.util.Date(time[0]).toString().substring(11, 19);
		String str = "TIME=0(" + tim + "), MEM=0(" + (memory[0] >> 10) + ") : " + msg[0];
		return str;
	}

	//----------------------------------------------------------------------------
	// 出力の二行目以降
	private String makeMsg(int i) {
		// Times 1000, 1250 and 1600 make the third line TIME=600(350); free memory falling from
		// 10240 to 8192 bytes shows as 2 KB, positive when memory was consumed.
		long tim1 = time[i] - time[0]; // 累計タイム
		long tim2 = time[i] - time[i - 1]; // 直前タイム
		long mem1 = memory[0] - memory[i]; // 初期比較
		long mem2 = memory[i - 1] - memory[i]; // 直前
		String str = "TIME="
			+ tim1
			+ "("
			+ tim2
			+ "), MEM="
			+ (mem1 >> 10)
			+ "("
			+ (mem2 >> 10)
			+ ") : "
			+ msg[i];
		return str;
	}

	// コンソール出力用ラッパー
	private static class LogWrapper {
		/**
		 * Console fallback: it claims only a null level, treats every level as enabled and never
		 * reports debug.
		 */
		boolean instanceOfLevel(Object level) {
			return level == null;
		}

		boolean isLevel(Object level) {
			return true;
		}

		void outLevel(Object level, String msg) {
			System.out.println(msg);
		}

		boolean isDebug() {
			return false;
		}

		void outDebug(String msg) {
			System.out.println(msg);
		}
	}

	/**
	 * Log4j用ラッパー。
	 * 
	 *   Log4jが無い環境では生成時にNoClassDefFoundErrorが発生する。
	 */
	private static class Log4JWrapper extends LogWrapper {
		private static Logger logger =
			Logger.getLogger(TimeStamp.class.getName());
		/**
		 * Read once when the class loads, so later changes to the logger's level do not change
		 * isDebug.
		 */
		private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

		@Override
		boolean instanceOfLevel(Object level) {
			return level instanceof Level;
		}

		@Override
		boolean isLevel(Object level) {
			// The cast relies on the constructor choosing this wrapper only after instanceOfLevel
			// found a Level.
			return logger.isEnabledFor((Level) level);
		}

		@Override
		void outLevel(Object level, String msg) {
			logger.log((Level) level, msg);
		}

		@Override
		boolean isDebug() {
			return LOGGER_DEBUG;
		}

		@Override
		void outDebug(String msg) {
			logger.debug(msg);
		}
	}
}
