/*
 * Reads four thread counters from the platform Threading MBean: current, peak, daemon and total
 * started threads. If the name is malformed or an attribute is unavailable, which causes a
 * NullPointerException on unboxing, all four items become "-" and an error is recorded.
 */
package jp.co.caldabex.nanako.monitor;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class PrintThreadStat extends PrintStat {
	/**
	 * コンストラクタ
	 * @param server MBeanServerConnection
	 */
	public PrintThreadStat(MBeanServerConnection server) {
		super(server);
	}

	/**
	 * 各MBeanデータ取得
	 *
	 * Threading取得
	 */
	@Override
	public final String print() {
		ObjectName objectName = null;
		//Threading
		try {
			objectName = new ObjectName("java.lang:type=Threading");
			if (objectName != null) {
				// ThreadCount, PeakThreadCount and DaemonThreadCount are ints;
				// TotalStartedThreadCount is a long, so each cast must match its attribute.
				setData("ThreadCount", 
						((Integer)getAttribute(objectName, "ThreadCount")).intValue());
				setData("PeakThreadCount",
						((Integer)getAttribute(objectName, "PeakThreadCount")).intValue());
				setData("DaemonThreadCount",
						((Integer)getAttribute(objectName, "DaemonThreadCount")).intValue());
				setData("TotalStartedThreadCount",
						((Long)getAttribute(objectName, "TotalStartedThreadCount")).longValue());
			} else {
				setNullData();			}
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
	 * Writes the same four item names as the success path, so the columns stay aligned.
	 */
	private final void setNullData() {
		setData("ThreadCount", "-");
		setData("PeakThreadCount", "-");
		setData("DaemonThreadCount", "-");
		setData("TotalStartedThreadCount", "-");
	}
}
