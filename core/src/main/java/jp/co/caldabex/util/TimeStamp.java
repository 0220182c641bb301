/*
 * Records timestamped checkpoints with free-heap readings and prints them as elapsed time and
 * memory deltas. A static block builds the table of output back ends: a console writer at index 0,
 * plus a log4j writer when the log4j classes load. The constructor picks the back end whose level
 * type matches the given level. It leaves the instance disabled, so the public methods do nothing
 * and size() gives -1, when that back end rejects the level or the size is not positive. add()
 * appends to parallel arrays under the instance lock, and out() or outConsole() writes one line
 * per entry.
 */
package jp.co.caldabex.util;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * タイミングチェッククラス.
 */
public final class TimeStamp {
	/** バージョン管理用情報 */
	public static final String	revision = "$Revision: 1.5 $";

	/** 拡張時デフォルト領域数 */
	private static final int DEFAULT_SIZE = 32;

	/** メモリサイズ取得用 */
	private static final Runtime run = Runtime.getRuntime();

	/** LogWrapper用のテーブル */
	private static final LogWrapper[] logWrapList;

	/** 初期化 */
	static {
		// The console wrapper goes first, so index 0 is the fallback used by the constructor and
		// by outConsole.
		ArrayList list = new ArrayList();
		list.add(new LogWrapper());
		try{
			// When log4j is unavailable, the error is printed and only the console wrapper
			// remains.
			list.add(new Log4JWrapper());
		}catch(NoClassDefFoundError ex){
			System.out.println(ex.toString());
		}
		logWrapList = (LogWrapper[])list.toArray(new LogWrapper[list.size()]);
	}

	/** 使用しているLogWrapper. */
	private LogWrapper logwrap = null;
	/** このクラスが有効かを保持する. */
	private boolean enable = false;
	/** ログを出力するレベル. */
	private Object level;

	/** 保存領域の大きさ. */
	private int size;
	/** 次の保存位置. */
	private int pos;
	/** 時間保存用  [ms]. */
	private long[] time;
	/** メモリ保存用[byte]. */
	private long[] memory;
	/** メッセージ保存用. */
	private String[] msg;

	/**
	 * 構築子.
	 * @param _level 有効化レベル org.apache.log4j.Level (それ以外はコンソール出力)
	 * @param _size 初期領域サイズ
	 */
	public TimeStamp(final Object _level, final int _size) {
		// Starts at 1 to test only the non-console wrappers; a null level, or an object that no
		// wrapper accepts, falls through to the console wrapper.
		for(int i = 1; i < logWrapList.length; i++){
			if(logWrapList[i].instanceOfLevel(_level)){
				logwrap = logWrapList[i];
				break;
			}
		}
		if(logwrap == null){
			logwrap = logWrapList[0];
		}

		// When disabled, the arrays are never allocated, which is why every public method checks
		// enable first.
		if (!logwrap.isLevel(_level) || _size <= 0) {
			enable = false;
			return;
		}
		enable = true;
		level  = _level;
		size   = _size;
		pos    = 0;
		time   = new long[size];
		memory   = new long[size];
		msg    = new String[size];
	}

	/**
	 * 保存領域をクリアします.
	 */
	public void clear() {
		if (!enable) { return; }
		// Only the position resets; the capacity stays and old values are overwritten by later add
		// calls.
		synchronized(this) {
			pos = 0;
		}
	}

	/**
	 * 保存可能な件数を取得します.
	 * @return 0以上 有効化されていない場合は-1
	 */
	public int size() {
		if (!enable) { return -1; }
		synchronized(this) {
			return size;
		}
	}

	/**
	 * 記録時間とメッセージを追加.
	 * @param _msg メッセージ
	 */
	public void add(final String _msg) {
		if (!enable) { return; }
		synchronized(this) {
			// When full, capacity grows by DEFAULT_SIZE and all three arrays are copied, e.g. size
			// 10 becomes 42 on the 11th add.
			if (pos >= size) {
				size += DEFAULT_SIZE;
				long[] _time   = new long[size];
				long[] _memory = new long[size];
				String[] _res  = new String[size];
				System.arraycopy(time, 0, _time,       0, time.length);
				System.arraycopy(memory, 0, _memory,       0, memory.length);
				System.arraycopy(msg, 0, _res,        0, msg.length);
				time   = _time;
				memory = _memory;
				msg    = _res;
			}
			time[pos]   = System.currentTimeMillis();
			memory[pos] = run.freeMemory();
			msg[pos]    = _msg;
			pos++;
		}
	}

	/**
	 * コンソールに出力します.
	 */
	public void outConsole() {
		if (!enable) { return; }

		synchronized(this) {
			// Nothing is printed when no entries exist.
			if (pos <= 0) { return; }
			out(logWrapList[0]);
		}
	}

	/**
	 * 記録データを出力.
	 */
	public void out() {
		if (!enable) { return; }

		synchronized(this) {
			if (pos <= 0) { return; }
			out(logwrap);
		}
	}

	/**
	 * 記録データを出力.
	 * @param logwrap 出力用ログライブラリ
	 */
	private void out(LogWrapper logwrap ) {
    // デバッグ出力が有効なら出力時間を計測する
		long startTime   = 0;
		long startMemory = 0;
		// Only the log4j wrapper can report debug; in that case the time and memory spent writing
		// are logged after the entries.
		if (logwrap.isDebug()) {
		  startTime   = System.currentTimeMillis();
		  startMemory = run.freeMemory();
    	}
		// メッセージ出力
		logwrap.outLevel(level, makeMsgFirst());
		// Entry 0 has its own format because it has no predecessor.
		for (int i = 1; i < pos; i++) {
			// メッセージ出力
			logwrap.outLevel(level, makeMsg(i));
		}
		// デバッグ
		if (logwrap.isDebug()) {
			long tim = System.currentTimeMillis() - startTime;
			long mem = startMemory - run.freeMemory();
			String msg = "TIME=" + tim + ", MEM=" + mem + ", CNT=" + pos + " : #### Writing Time[ms]";
			logwrap.outDebug(msg);
		}

	}

	/**
	 * 01件目の出力メッセージ.
	 * @return メッセージ
	 */
	private String makeMsgFirst() {
    // Characters 11 to 19 of Date.toString are the HH:mm:ss part, and >>10 shows free memory in
    // KiB.
    String tim = new Date(time[0]).toString().substring(11, 19);
    String str = "TIME=0(" + tim + "), MEM=0(" + (memory[0]>>10) + ") : " + msg[0];
    return str;
	}

	/**
	 * i件目の記録データをメッセージ.
	 * @param i カウント
	 * @return メッセージ
	 */
	private String makeMsg(final int i) {
		// Times are measured from the first and from the previous entry. Memory values are drops
		// in free memory, so positive means consumed; e.g. free memory of 10485760 then 9437184
		// prints MEM=1024.
		long tim1 = (time[i] - time[0]);
		long tim2 = (time[i] -time[i - 1]);
		long mem1 = (memory[0] - memory[i]);
		long mem2 = (memory[i-1] - memory[i]);
    String str = "TIME=" + tim1 + "(" + tim2 + "), MEM=" + (mem1>>10) + "(" + (mem2>>10) + ") : " + msg[i];
    return str;
	}

	/**
	 * Log出力用ラップクラス(コンソール).
	 * 
	 * Log4Jが使用できないときはこのクラスを使用します。
	 */
	private static class LogWrapper {
	  /**
	   * コンストラクタ.
	   */
		LogWrapper() {}
		/**
		 * このクラスのObjectかをチェック.
		 * @param obj ログのLevel
		 * @return true:このクラス用のLevelです
		 */
		boolean instanceOfLevel(final Object obj) {
		  // The console wrapper claims only a null level.
		  return (obj == null);
		}		/**
		 * 出力可能かをチェック.
		 * @param level ログのLevel
		 * @return true:出力可能
		 */
		boolean isLevel(final Object level) {
			// The console accepts every level, so a null level with a positive size enables the
			// instance.
			return true;
		}
		/**
		 * 出力.
		 * @param level レベル
		 * @param msg メッセージ
		 */
		void outLevel(final Object level, final String msg) {
			System.out.println(msg);
		}
		/**
		 * デバッグ出力判定.
		 * @return true:デバッグ出力するときtrue
		 */
		boolean isDebug() {
			return false;
		}
		/**
		 * デバッグ出力を行う.
		 * @param msg メッセージ
		 */
		void outDebug(final String msg) {
			System.out.println(msg);
		}
	}

	/**
	 * Log出力用ラップクラス(org.apache.log4j).
	 */
	private static class Log4JWrapper extends LogWrapper {
		/** ログ. */
		private static Logger logger = Logger.getLogger(TimeStamp.class.getName());
		/** デバッグ. */
		private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	  /**
		 * コンストラクタ.
		 */
		Log4JWrapper() {}
		/**
		 * このクラスのObjectかをチェック.
		 * @param obj ログのLevel
		 * @return true:このクラス用のLevelです
		 */
		boolean instanceOfLevel(final Object obj) {
		  return (obj instanceof Level);
		}
		/**
		 * 出力可能かをチェック.
		 * @param level ログのLevel
		 * @return true:出力可能
		 */
		boolean isLevel(final Object level) {
			// Reached with a Level, because the constructor calls it only on the wrapper whose
			// instanceOfLevel accepted that level.
			return logger.isEnabledFor((Level)level);
		}
		/**
		 * 出力.
		 * @param level レベル
		 * @param msg メッセージ
		 */
		void outLevel(final Object level, final String msg) {
			logger.log((Level)level,  msg);
		}
		/**
		 * デバッグ出力判定.
		 * @return true:デバッグ出力するときはtrue
		 */
		boolean isDebug() {
			// Read once at class initialisation, so later changes to the logger's level are not
			// seen.
			return LOGGER_DEBUG;
		}
		/**
		 * デバッグ出力を行う.
		 * @param msg メッセージ
		 */
		void outDebug(final String msg) {
			logger.debug(msg);
		}

	}
}
