/*
 * Base class for the metric collectors. It holds the MBeanServerConnection, a print mode shared by
 * all instances through a static field, and per-instance buffers for values, item names and error
 * text. Subclasses call getAttribute, which turns JMX exceptions into a recorded error plus null,
 * and then call setData to append each formatted entry; print() returns getData(). Callers read
 * isError and getErrorMesage after print().
 */
package jp.co.caldabex.nanako.monitor;

import java.io.IOException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

public abstract class PrintStat {
	//出力形式(default:1)
	//0:項目:値(1行1項目)
	//1:値(カンマ区切り)
	//2:項目名と値(カンマ区切り)
	public static final byte PRINT_MODE_DETAIL     = 0;
	public static final byte PRINT_MODE_CSV        = 1;
	public static final byte PRINT_MODE_HEADER_CSV = 2;
	/**
	 * This is static, so setLogmode changes the mode for every instance; it must be set before
	 * setData is first called.
	 */
	protected static byte _printMode = PrintStat.PRINT_MODE_CSV;

	//MBeanServerConnection
	protected MBeanServerConnection _server = null;

	//内部データ
	private StringBuilder sb;
	/**
	 * Item names, filled only in the CSV layouts and kept in step with sb.
	 */
	private StringBuilder sbItems;
	private String _title              = "stat";
	/**
	 * Error messages joined with ";"; _exceptionFlg becomes true on the first non-empty message.
	 */
	private StringBuilder _exceptionMsg;
	private boolean _exceptionFlg      = false;

	/**
	 * コンストラクタ
	 * @param server MBeanServerConnection
	 */
	public PrintStat (MBeanServerConnection server) {
		_server       = server;
		sb            = new StringBuilder();
		sbItems       = new StringBuilder();
		_exceptionMsg = new StringBuilder();
	}

	/**
	 * 各MBeanデータ取得(既定では空文字を返す)
	 * @return データ
	 */
	public String print() {
		// The default returns "" and records nothing; subclasses override this to fill the
		// buffers.
		return "";
	}

	/**
	 * 例外状況を取得する
	 * @return
	 */
	public final boolean isError() {
		return _exceptionFlg;
	}

	/**
	 * 例外メッセージを取得する
	 * @return
	 */
	public final String getErrorMesage() {
		return _exceptionMsg.toString();
	}

	/**
	 * 例外発生時の設定を行う
	 * @param exceptionMsg
	 */
	protected void setException(String exceptionMsg){
		// A null or empty message is ignored and does not set the error flag. Messages "ANFE:x"
		// then "NULLE:null" give "ANFE:x;NULLE:null".
		if (exceptionMsg == null || exceptionMsg.length() == 0) {
			return;
		}
		_exceptionFlg = true;
		if (_exceptionMsg.length() > 0) {
			_exceptionMsg.append(";");
		}
		_exceptionMsg.append(exceptionMsg);
	}

	/**
	 * ログモードを設定する
	 * <ul>
	 * <li><b>0:</b>項目:値(1行1項目)</li>
	 * <li><b>1:</b>値(カンマ区切り)</li>
	 * <li><b>2:</b>項目名と値(カンマ区切り)</li>
	 * </ul>
	 * @param logmode ログモード(default:1)
	 */
	public final static void setLogmode(byte logmode){
		_printMode = logmode;
	}


	/**
	 * 属性を取得する
	 * @param objName ObjectName
	 * @param attributeName 属性値
	 * @return Object
	 */
	protected final Object getAttribute(final ObjectName objName, final String attributeName) {
		try {
			// Each listed JMX or IO exception is recorded with a short tag, and null is returned.
			// Other runtime exceptions propagate to the caller.
			return _server.getAttribute(objName, attributeName);
		}catch (AttributeNotFoundException e) {
			e.printStackTrace();
			setException("ANFE:" + e.getMessage());
		} catch (InstanceNotFoundException e) {
			e.printStackTrace();
			setException("INFE:" + e.getMessage());
		} catch (MBeanException e) {
			e.printStackTrace();
			setException("MBE:" + e.getMessage());
		} catch (ReflectionException e) {
			e.printStackTrace();
			setException("RE:" + e.getMessage());
		} catch (RuntimeOperationsException e) {
			e.printStackTrace();
			setException("ROE:" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			setException("IOE:" + e.getMessage());
		}
		return null;
	}

	/**
	 * タイトルを設定する
	 * @param title title
	 */
	protected final void setTitle(String title) {
		_title = title;
	}

	/**
	 * タイトルを取得する
	 * @return title
	 */
	protected final String getTitle() {
		return _title;
	}

	/**
	 * データを設定する
	 * @param item 項目名
	 * @param value 値
	 */
	protected final void setData(String item, String value) {
		// In DETAIL mode, ("Uptime", "5") gives "Uptime:5\n". In CSV mode a comma is added to both
		// buffers only when sb already holds data, so ("A","1") then ("B","-") gives sb "1,-" and
		// items "A,B".
		if (_printMode == PrintStat.PRINT_MODE_DETAIL) {
			sb.append(item);
			sb.append(":");
			sb.append(value);
			sb.append("\n");
		} else {
			if (sb.length() != 0) {
				sbItems.append(",");
				sb.append(",");
			}
			sbItems.append(item);
			sb.append(value);
		}
	}

	/**
	 * データを設定する
	 * @param item 項目名
	 * @param value 値
	 */
	protected final void setData(String item, int value) {
		// Same formatting as the String overload, for int values.
		if (_printMode == PrintStat.PRINT_MODE_DETAIL) {
			sb.append(item);
			sb.append(":");
			sb.append(value);
			sb.append("\n");
		} else {
			if (sb.length() != 0) {
				sbItems.append(",");
				sb.append(",");
			}
			sbItems.append(item);
			sb.append(value);
		}
	}

	/**
	 * データを設定する
	 * @param item 項目名
	 * @param value 値
	 */
	protected final void setData(String item, long value) {
		// Same formatting as the String overload, for long values.
		if (_printMode == PrintStat.PRINT_MODE_DETAIL) {
			sb.append(item);
			sb.append(":");
			sb.append(value);
			sb.append("\n");
		} else {
			if (sb.length() != 0) {
				sbItems.append(",");
				sb.append(",");
			}
			sbItems.append(item);
			sb.append(value);
		}
	}

	/**
	 * データを取得する
	 * @return data
	 */
	protected final String getData() {
		// Returns everything appended so far; calling it repeatedly does not clear the buffer.
		return sb.toString();
	}

	/**
	 * 項目名を取得する
	 * @return data
	 */
	protected final String getItems() {
		// Empty in DETAIL mode, because the item names go into sb there.
		return sbItems.toString();
	}
}
