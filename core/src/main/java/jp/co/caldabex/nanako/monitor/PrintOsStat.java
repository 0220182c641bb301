/*
 * Reads the processor count and the process CPU time from the platform OperatingSystem MBean and
 * records them through PrintStat. If the name is malformed or an attribute is missing, a
 * NullPointerException comes from unboxing null. In that case both items are written as "-" and an
 * error is recorded.
 */
package jp.co.caldabex.nanako.monitor;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class PrintOsStat extends PrintStat {
	/**
	 * コンストラクタ
	 * @param server MBeanServerConnection
	 */
	
	public PrintOsStat(MBeanServerConnection server) {
		super(server);
	}

	/**
	 * OperatingSystem取得
	 */
	@Override
	public final String print() {
		ObjectName objectName = null;
		//OperatingSystem取得
		try {
			objectName = new ObjectName("java.lang:type=OperatingSystem");
			// AvailableProcessors is an Integer and ProcessCpuTime a Long. A missing attribute
			// gives null from getAttribute, which fails at unboxing.
			if (objectName != null) {
				//AvailableProcessors:プロセッサ数
				setData("AvailableProcessors", ((Integer)getAttribute(objectName,
						"AvailableProcessors")).intValue());
				//ProcessCpuTime:プロセッサ時間利用
				setData("ProcessCpuTime", ((Long)getAttribute(objectName,
						"ProcessCpuTime")).longValue());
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
	 * Nullデータ設定
	 */
	private final void setNullData() {
		// Writes the same two item names as the success path.
		setData("AvailableProcessors", "-");
		setData("ProcessCpuTime", "-");
	}
}
