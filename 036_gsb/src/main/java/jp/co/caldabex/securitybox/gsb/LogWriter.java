/*
 * Writes one access log record per gateway request, either on the calling thread or through a pool
 * of QueueThread workers. The single instance, created when the class loads, reads the excluded
 * URL suffixes and the worker count from user properties, then starts that many workers with
 * itself as their receiver. writeLog unwraps the request, drops excluded URLs, appends the query
 * string and offers the record to queueLog. If no worker takes it, the record is written at once
 * through LogManager.writeAccessLogSrv. Queued records reach perform, the Receiver callback, which
 * writes them without a request, so they get no TIMESTMP marks. close stops the workers.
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

/**
 * アクセスログ出力クラス(Singleton)。
 * <p>複数スレッドでログを保存する場合はキューを使用する。(LoggerThread=1以上)
 */
public final class LogWriter implements QueueThread.Receiver
{
  /**
   * A queued log record. Its Timestamp is made once and then changed in place by init and clear,
   * not replaced.
   */
  private final class Entry extends QueueThread.Entry
  {
    private Timestamp time;
    private String id;
    private int groupId;
    private String ip;
    private String action;
    private String status;
    private String other;

    Entry()
    {
      time = new Timestamp(0L);
    }

    private void init(long time, String id, int grpId, String ip, String action, String status, String other)
    {
      this.time.setTime(time);
      this.id	   = id;
      groupId = grpId;
      this.ip     = ip;
      this.action = action;
      this.status = status;
      this.other  = other;
    }

    /**
     * Resets every field to zero or null and keeps the same Timestamp object.
     */
    public void clear()
    {
      time.setTime(0L);
      id	   = null;
      groupId = 0;
      ip     = null;
      action = null;
      status = null;
      other  = null;
    }

    public String toString()
    {
      // Comma-joined form used only in info log lines; null fields print as "null".
      return time + "," + id + "," + groupId + "," + ip + "," + action + "," + status + "," + other;
    }
  }

  // ログインスタンス
  private static Logger logger = Logger.getLogger(LogWriter.class.getName());
  // INFOログ出力可能
  private static boolean LOGGER_INFO = logger.isInfoEnabled();

  // 唯一のLogWriterインスタンス
  private static LogWriter logwriter = new LogWriter();
        
  // 除外ログの拡張子
  private String[] exceptionExt = null;
  // ログスレッド数
  private int LoggerThread = 0;
  // QueueThreadインスタンス群
  private QueueThread[] queue = null;

  /**
   * アクセスログ処理の初期化処理(Singleton)。
   */
  private LogWriter()
  {
    // Order matters: init_QueueThread sizes the pool from LoggerThread, so the thread count must
    // be read before it.
    init_exceptionExt();
    init_LoggerThread();
    init_QueueThread();
    System.out.println("LogWriter の初期化が完了しました");
  }

  /**
   * アクセスログ処理のインスタンス取得(Singleton)。
   */
  static LogWriter getInstance()
  {
    return logwriter;
  }

  /**
   * アクセスログから除外する拡張子の取得。
   */
  private void init_exceptionExt()
  {
    try
    {
      // The property is split on commas; an unset property leaves exceptionExt null, which turns
      // exclusion off.
      exceptionExt = Utilities.getUserProperty("exceptionExt", ',');
      if (exceptionExt == null)
	System.out.println("Exempt Log Suffix Pattarn 未設定了承");
      else
      {
        for (int i = 0; i < exceptionExt.length; i++)
          System.out.println(exceptionExt[i]);
	System.out.println("Exempt Log Suffix Pattarn 取得成功");
      }
    }
    catch (Exception ex)
    {
      System.out.println("Exempt Log Suffix Pattarn 取得失敗");
      ex.printStackTrace();
    }
  }

  /**
   * アクセスログから除外する拡張子かの判定。
   */
  private boolean isExemptSuffix(String file)
  {
    if (exceptionExt == null)
      return false;
      
    for (int i = 0; i < exceptionExt.length; i++)
    {
      // Plain suffix match on the request URL, which does not hold the query string: with ".gif"
      // configured, "/img/a.gif?x=1" is still excluded.
      if (file.endsWith(exceptionExt[i]))
        return true;
    }
    return false;
  }

  /**
   * アクセスログ出力スレッド数の取得。
   */
  private void init_LoggerThread()
  {
    try
    {
      String max = Utilities.getUserProperty("LoggerThread");
      if (max == null)
        System.out.println("The Number of Access Log Writing Thread 未設定了承");
      else
      {
	// A non-numeric value throws NumberFormatException, which is caught below and leaves
	// LoggerThread at 0; a negative value is forced to 0.
	LoggerThread = Integer.parseInt(max);
	if (LoggerThread >= 0)
          System.out.println(LoggerThread);
	else
	{
          System.out.println("[NumberError] " + LoggerThread);
	  LoggerThread = 0;
        }
        System.out.println("The Number of Access Log Writing Thread 取得成功");
      }
    }
    catch (Exception ex)
    {
      System.out.println("The Number of Access Log Writing Thread 取得失敗");
      ex.printStackTrace();
    }
  }

  /**
   * アクセスログ出力スレッドの初期化処理。
   */
  private void init_QueueThread()
  {
    // With no workers, queue stays null, queueLog always returns false and every record is written
    // on the request thread.
    if (LoggerThread <= 0)
      return;

    queue = new QueueThread[LoggerThread];
    for (int i = 0; i < LoggerThread; i++)
    {
      String name = "AccessLog[" + i + "]";
      try
      {
        // If a worker fails to start, its slot stays null, and queueLog writes records hashed to
        // that slot directly.
        queue[i] = new QueueThread(this, name);
        System.out.println("スレッド実行開始: " + name);
      }
      catch (IllegalThreadStateException ex)
      {
        System.out.println("スレッド実行失敗: " + name);
        ex.printStackTrace();
      }
    }
  }

  /**
   * アクセスログ出力スレッドを停止。
   */
  void close()
  {
    // Nothing to stop when the pool was never created; null slots from failed starts are skipped.
    if (queue == null)
      return;
      
    for (int i = 0; i < queue.length; i++)
    {
      if (queue[i] != null)
        queue[i].close();
    }
  }

  /**
   * アクセスログの出力。
   */
  void writeLog(HttpServletRequest req, String id, int groupId, String action, String status)
  {
    // A null request is logged as an error and no access record is written.
    if (req == null)
    {
      logger.error("writeLog() --- request is null");
      return;
    }
    
    // ラッパーを解除
    while (req instanceof HttpServletRequestWrapper)
      req = (HttpServletRequest)(((HttpServletRequestWrapper)req).getRequest());
    
    // The URL without the query is used for the exclusion check; the query is appended afterwards
    // so the logged "other" field holds the full URL.
    StringBuffer url = req.getRequestURL();
    if (isExemptSuffix(url.toString()))
      return;
      
    String ip = req.getRemoteAddr();
    String query = req.getQueryString();
    if (query != null)
      url.append('?').append(query);
    
    String other = url.toString();
    // The time is taken once so that queued and direct records carry the moment of the request,
    // not the moment of writing.
    long time = System.currentTimeMillis();
    // キューに入れて処理可能かチェック
    if (queueLog(time, id, groupId, ip, action, status, other))
      return;
    
    // 直接実行
    Timestamp ts = new Timestamp(time);
    if (LOGGER_INFO)
      logger.info("writeLog() --- " + ts + "," + id + "," + ip + "," + action + "," + status + "," + other);
    // The direct path passes the request so the TIMESTMP marks around the write can be recorded.
    writeLog(req, ts, id, groupId, ip, action, status, other);
  }

  /**
   * アクセスログの出力(実際の処理)。
   */
  private void writeLog(HttpServletRequest req, Timestamp time, String id, int groupId, String ip, String action, String status, String other)
  {
    try
    {
      TimeStamp ts = null;
      // perform passes a null request, so queued writes skip the timing marks.
      if (req != null)
        ts = (TimeStamp)req.getAttribute("TIMESTMP");
        
      if (ts != null)
        ts.add("#### AccessLog Start Time[ms]");
        
      // Every record is tagged with the fixed source name "GSB".
      LogManager.writeAccessLogSrv(time, "GSB", id, groupId, ip, action, status, other);
    
      if (ts != null)
        ts.add("#### AccessLog End Time[ms]");
    }
    catch (CommonException ce)
    {
      // Failures are logged and swallowed, so a failed log write never reaches the servlet request
      // that caused it.
      logger.error("writeLog() --- " + ip + "," + ce.getErrorCode());
      ce.printStackTrace();
    }
    catch (Exception e)
    {
      logger.error("writeLog() --- " + ip + "," + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * アクセスログのキューイング。
   */
  private boolean queueLog(long time, String id, int grpId, String ip, String action, String status, String other)
  {
    if (queue == null || queue.length == 0)
      return false;
    // The slot comes from the current milliseconds: the mask clears the sign bit so the remainder
    // is never negative. For example, time 1000003 with 4 workers gives slot 3.
    int no = (int)(time & 0x7FFFFFFF) % queue.length;
    // A slot nulled by a failed start or an earlier enqueue error makes the caller write the
    // record directly.
    if (queue[no] == null)
      return false;

    Entry entry = new Entry();
    entry.init(time, id, grpId, ip, action, status, other);
    try
    {
      if (LOGGER_INFO)
        logger.info("queueLog() --- " + entry);
      queue[no].enQueue(entry);
      return true;
    }
    catch (IllegalThreadStateException ex)
    {
      logger.error("queueLog() --- reset queue[" + no + "]: " + ex.toString());
      // After enQueue throws, the slot is nulled for good, and every later record mapped to it is
      // written directly.
      queue[no] = null;
    }
    return false;
  }

  /**
   * アクセスログ出力スレッドからの出力。
   * <br>QueueThread.Receiver.perform() の実装
   */
  public void perform(QueueThread.Entry entry)
  {
    // The cast holds because only this class's Entry objects are put on these queues.
    Entry et = (Entry)entry;
    if (LOGGER_INFO)
      logger.info("writeLog() --- " + et);
    writeLog(null, et.time, et.id, et.groupId, et.ip, et.action, et.status, et.other);
  }

  /**
   * Puts eight records, with "other" set to "1" to "8", on one given worker queue; errors from
   * enQueue are passed on to the caller.
   */
  private void test(int no, String action, String status)
    throws IllegalThreadStateException
  {
    Entry entry1 = new Entry();
    Entry entry2 = new Entry();
    Entry entry3 = new Entry();
    Entry entry4 = new Entry();
    Entry entry5 = new Entry();
    Entry entry6 = new Entry();
    Entry entry7 = new Entry();
    Entry entry8 = new Entry();
    entry1.init(System.currentTimeMillis(), "", 0, "", action, status, "1");
    entry2.init(System.currentTimeMillis(), "", 0, "", action, status, "2");
    entry3.init(System.currentTimeMillis(), "", 0, "", action, status, "3");
    entry4.init(System.currentTimeMillis(), "", 0, "", action, status, "4");
    entry5.init(System.currentTimeMillis(), "", 0, "", action, status, "5");
    entry6.init(System.currentTimeMillis(), "", 0, "", action, status, "6");
    entry7.init(System.currentTimeMillis(), "", 0, "", action, status, "7");
    entry8.init(System.currentTimeMillis(), "", 0, "", action, status, "8");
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
