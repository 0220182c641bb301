/*
 * Writes GSB access-log records, either directly or through a pool of background QueueThread
 * workers. The singleton constructor reads the exempt-suffix list and the worker count, then
 * starts that many queues with this object as their receiver. writeLog drops requests whose URL
 * ends in an exempt suffix and appends the query string. It then offers the record to queueLog; if
 * no queue takes it, the record is written on the calling thread. Queued entries reach perform,
 * which writes them without a request, so no timing marks are recorded for them.
 */
package jp.co.caldabex.securitybox.gsb;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.QueueThread;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.TimeStamp;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public final class LogWriter implements QueueThread.Receiver{

	private static Logger logger = Logger.getLogger(LogWriter.class.getName());
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	/**
	 * Queued record; its Timestamp object is reused through setTime, and clear resets every field
	 * to its empty value.
	 */
	private final class Entry extends QueueThread.Entry {

		private Timestamp	time	= new Timestamp(0);
		private String		id;
		private int			groupId;
		private String		ip;
		private String		action;
		private String		status;
		private String		other;

		Entry(){ }

		private void init(long time,String id,int grpId,String ip,String action,String status,String other) {
			this.time.setTime(time);
			this.id = id;
			this.groupId = grpId;
			this.ip = ip;
			this.action = action;
			this.status = status;
			this.other = other;
		}

		public void clear() {
			this.time.setTime(0);
			this.id = null;
			this.groupId = 0;
			this.ip = null;
			this.action = null;
			this.status = null;
			this.other = null;
		}

		public String toString() {
			return (time+","+id+","+groupId+","+ip+","+action+","+status+","+other);
		}
	}


	/**
	 * Built at class load, so the worker threads start as soon as the class is first used.
	 */
	private static LogWriter logwriter = new LogWriter();
	private String[] exceptionExt = null;
	/**
	 * Worker count; it stays 0 when unset, negative or unparsable, which disables queuing.
	 */
	private int LoggerThread = 0;
	/**
	 * Null when there are no workers; a slot becomes null when its thread fails to start or
	 * rejects an entry.
	 */
	private QueueThread[] queue = null;

	private LogWriter() {
		init_exceptionExt();
		init_LoggerThread();
		init_QueueThread();

		System.out.println("LogWriter の初期化が完了しました");
	}

	static LogWriter getInstance() {
		return logwriter;
	}

	/**
	* ログ出力除外パターンリストファイルを読み込む
	*/
	private void init_exceptionExt() {
		try {
			exceptionExt = Utilities.getUserProperty("exceptionExt",	',');

			if (exceptionExt == null)
			{
				// 未設定
				System.out.println("Exempt Log Suffix Pattarn 未設定了承");
			} else {
				// 設定あり(確認)
				for (int i = 0; i < exceptionExt.length; i++) {
					System.out.println(exceptionExt[i]);
				}
				System.out.println("Exempt Log Suffix Pattarn 取得成功");
			}
		} catch (Exception ex) {
			System.out.println("Exempt Log Suffix Pattarn 取得失敗");
			ex.printStackTrace();
		}
	}

	/**
	* この接尾辞は登録されたものか検査する
	*/
	private boolean isExemptSuffix(String file) {
		if (exceptionExt == null)		{ return false; }

		for (int i = 0; i < exceptionExt.length; i++) {
			// マッチした場合はtrue
			if (file.endsWith(exceptionExt[i])) { return true; }
		}

		return false;
	}

	private void init_LoggerThread() {
		try {
			String max = Utilities.getUserProperty("LoggerThread");
			if (max == null)
			{
				// 未設定
				System.out.println("The Number of Access Log Writing Thread 未設定了承");
			} else {
				// A non-numeric value throws and is caught below, leaving LoggerThread at 0.
				LoggerThread = Integer.parseInt(max);
				if (LoggerThread >= 0) {
					System.out.println(LoggerThread);
				} else {
					System.out.println("[NumberError] " + LoggerThread);
					LoggerThread = 0;
				}
				System.out.println("The Number of Access Log Writing Thread 取得成功");
			}
		} catch (Exception ex) {
			System.out.println("The Number of Access Log Writing Thread 取得失敗");
			ex.printStackTrace();
		}
	}

	private void init_QueueThread() {
		if (LoggerThread <= 0)		{ return; }

		queue = new QueueThread[LoggerThread];

		for (int i = 0; i < LoggerThread; i++) {
			String name = "AccessLog[" + i + "]";
			try {
				// A thread that fails to start leaves its slot null; queueLog then falls back to a
				// direct write for records assigned to that slot.
				queue[i] = new QueueThread(this, name);
				System.out.println("スレッド実行開始: " + name);
			}
			catch (IllegalThreadStateException ex) {
				System.out.println("スレッド実行失敗: " + name);
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Closes each started queue and skips null slots.
	 */
	void close() {
		if (queue == null)  { return; }

		for (int i=0; i < queue.length; i++) {
			if (queue[i] != null)
				queue[i].close();
		}
	}

	/**
	 * アクセスログ出力。
	 * 除外パターンリストに該当する場合は出力しない。
	 */
	void writeLog(HttpServletRequest req, String id, int groupId, String action, String status) {
		if (req == null) {
			logger.error("writeLog() --- request is null");
			return;
		}

		while (req instanceof HttpServletRequestWrapper) {
			req = (HttpServletRequest)(((HttpServletRequestWrapper)req).getRequest());
		}
		// Exemption is tested before the query string is appended, so the query cannot affect the
		// match.
		StringBuffer url = req.getRequestURL();
		if (isExemptSuffix(url.toString())) {
			return;
		}

		String ip = req.getRemoteAddr();
		String query = req.getQueryString();
		if (query != null) {
			url.append('?').append(query);
		}
		String other = url.toString();

		long time = System.currentTimeMillis();
		// A true result means a worker took the record; false means the record is written
		// synchronously below with the request, so timing marks are recorded.
		if (queueLog(time,id,groupId,ip,action,status,other)) {
			return;
		}

		Timestamp ts = new Timestamp(time);

		// The URL and query are not printed; they appear as ****.
		if(LOGGER_INFO){ logger.info("writeLog() --- " + ts + "," + id + "," + ip + "," + action + "," + status + ",****"); }
		writeLog(req, ts,id,groupId,ip,action,status,other);
	}

	private void writeLog(HttpServletRequest req, Timestamp time, String id, int groupId, String ip, String action, String status, String other) {
		try {
			// 点検用タイムスタンプ記録 START
			TimeStamp ts = null;
			// req is null for queued writes from perform, and the TIMESTMP attribute may be
			// absent, so both are checked.
			if(req != null)
				ts = (TimeStamp)req.getAttribute("TIMESTMP");
			if(ts != null)
				ts.add("#### AccessLog Start Time[ms]");
			LogManager.writeAccessLogSrv(time,"GSB", id, groupId, ip, action, status, other);
			// 点検用タイムスタンプ記録 END
			if(ts != null)
				ts.add("#### AccessLog End Time[ms]");
		}
		catch (CommonException ce) {
			logger.error("writeLog() --- " + ip + "," + ce.getErrorCode());
			ce.printStackTrace();
		}
		catch (Exception e) {
			logger.error("writeLog() --- " + ip + "," + e.getMessage());
			e.printStackTrace();
		}
	}

	private boolean queueLog(long time,String id,int grpId,String ip,String action,String status,String other) {
		if((queue==null) || (queue.length==0))return false;
		// The worker is chosen from the timestamp; masking to 31 bits keeps the int non-negative,
		// e.g. a masked value of 1005 with 4 queues picks queue 1.
		int no = ((int)(time&0x7FFFFFFF))%queue.length;

		if(queue[no]==null)	return false;

		Entry entry = new Entry();
		entry.init(time,id,grpId,ip,action,status,other);

		try {
			// The URL part is replaced by **** in the log line.
			if(LOGGER_INFO){ logger.info("queueLog() --- " + entry.toString().replace(other, "****")); }
			queue[no].enQueue(entry);
			return true;
		}
		catch (IllegalThreadStateException ex) {
			// A rejecting worker is dropped for good, and this record goes to the synchronous
			// path.
			logger.error("queueLog() --- reset queue[" + no + "]: " + ex.toString());
			queue[no] = null;
			return false;
		}
	}

	/**
	 * Receiver callback for queued entries; it writes with a null request and masks the URL in its
	 * info log.
	 */
	public void perform(QueueThread.Entry entry) {

		Entry et = (Entry)entry;
		if(LOGGER_INFO){ logger.info("writeLog() --- " + et.toString().replace(et.other, "****")); }
		writeLog(null, et.time, et.id, et.groupId, et.ip, et.action, et.status, et.other);
	}

	private void test(int no,String action,String status)throws IllegalThreadStateException {
		Entry entry1 = new Entry();
		Entry entry2 = new Entry();
		Entry entry3 = new Entry();
		Entry entry4 = new Entry();
		Entry entry5 = new Entry();
		Entry entry6 = new Entry();
		Entry entry7 = new Entry();
		Entry entry8 = new Entry();

		entry1.init(System.currentTimeMillis(),"",0,"",action,status,"1");
		entry2.init(System.currentTimeMillis(),"",0,"",action,status,"2");
		entry3.init(System.currentTimeMillis(),"",0,"",action,status,"3");
		entry4.init(System.currentTimeMillis(),"",0,"",action,status,"4");
		entry5.init(System.currentTimeMillis(),"",0,"",action,status,"5");
		entry6.init(System.currentTimeMillis(),"",0,"",action,status,"6");
		entry7.init(System.currentTimeMillis(),"",0,"",action,status,"7");
		entry8.init(System.currentTimeMillis(),"",0,"",action,status,"8");

		queue[no].enQueue(entry1);
		queue[no].enQueue(entry2);
		queue[no].enQueue(entry3);
		queue[no].enQueue(entry4);
		queue[no].enQueue(entry5);
		queue[no].enQueue(entry6);
		queue[no].enQueue(entry7);
		queue[no].enQueue(entry8);
	}

}
