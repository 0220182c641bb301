/*
 * Reads the JVM uptime from the platform Runtime MBean and records it as one item named Uptime. On
 * failure the item becomes "-" and an error is recorded.
 */
package jp.co.caldabex.nanako.monitor;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class PrintRunTimeStat extends PrintStat {
	/**
	 * コンストラクタ
	 * @param server MBeanServerConnection
	 */
	public PrintRunTimeStat(MBeanServerConnection server) {
		super(server);
	}

	/**
	 * 各MBeanデータ取得
	 *
	 * RunTime取得
	 */
	@Override
	public final String print() {
		ObjectName objectName = null;
		//RunTime取得
		try {
			objectName = new ObjectName("java.lang:type=Runtime");
			// Uptime is a Long of milliseconds since the JVM started. A null attribute fails at
			// longValue() and is handled by the catch below.
			if (objectName != null) {
				//Uptime:稼働時間
				setData("Uptime", ((Long)getAttribute(objectName, "Uptime")).longValue());
			} else {
				setNullData();
			}
		}catch(MalformedObjectNameException e) {
			setNullData();
			e.printStackTrace();
			setException("MONE:" + e.getMessage());
			return getData();
		} catch (NullPointerException e) {
			setNullData();
			e.printStackTrace();
			setException("NULLE:" + e.getMessage());
			return getData();
		}
		return getData();
	}

	/**
	 * Writes the single item name used on success, so output width is the same either way.
	 */
	private final void setNullData() {
		setData("Uptime", "-");
	}
}
