/*
 * Reads the class-loading counters from the platform ClassLoading MBean: loaded, unloaded and
 * total loaded classes. If the name is malformed or an attribute cannot be read, which makes
 * unboxing the null result throw, all three items are written as "-" and an error is recorded. It
 * returns the formatted text from PrintStat.
 */
package jp.co.caldabex.nanako.monitor;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class PrintClassStat extends PrintStat {
	/**
	 * コンストラクタ
	 * @param server MBeanServerConnection
	 */
	public PrintClassStat(MBeanServerConnection server) {
		super(server);
	}

	/**
	 * 各MBeanデータ取得
	 *
	 */
	@Override
	public final String print() {
		ObjectName objectName = null;
		//ClassLoading取得
		try {
			objectName = new ObjectName("java.lang:type=ClassLoading");
			if (objectName == null) {
				setNullData();
			} else {
				// The casts match the MBean attribute types: LoadedClassCount is an int, and
				// UnloadedClassCount and TotalLoadedClassCount are longs.
				setData("LoadedClassCount", 
						((Integer)getAttribute(objectName, "LoadedClassCount")).intValue());
				setData("UnloadedClassCount", 
						((Long)getAttribute(objectName, "UnloadedClassCount")).longValue());
				setData("TotalLoadedClassCount", 
						((Long)getAttribute(objectName, "TotalLoadedClassCount")).longValue());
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
	 * Writes the same three item names as the success path, so the columns stay aligned.
	 */
	private final void setNullData() {
		setData("LoadedClassCount", "-");
		setData("UnloadedClassCount", "-");
		setData("TotalLoadedClassCount", "-");
	}
}
