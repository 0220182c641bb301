/*
 * Reads heap and non-heap memory usage from the platform Memory MBean and records init, max and
 * used for each. The two areas are handled separately: a null result for one writes "-" for that
 * area only, and the other is still read. A malformed name or a NullPointerException writes "-"
 * for both areas and records an error.
 */
package jp.co.caldabex.nanako.monitor;

import java.lang.management.MemoryUsage;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public class PrintMemoryStat extends PrintStat {
	/**
	 * コンストラクタ
	 * @param server MBeanServerConnection
	 */
	public PrintMemoryStat(MBeanServerConnection server) {
		super(server);
	}

	/**
	 * 各MBeanデータ取得
	 *
	 */
	@Override
	public final String print() {
		ObjectName objectName           = null;
		CompositeData compositeData     = null;
		MemoryUsage memoryUsage         = null;

		//Memory取得
		try {
			objectName = new ObjectName("java.lang:type=Memory");
			if (objectName == null) {
				setHMemNullData();
				setNHMemNullData();
			} else {
				//HeapMemoryUsage取得
				compositeData = (CompositeData)getAttribute(objectName, "HeapMemoryUsage");
				if (compositeData != null) {
					memoryUsage = MemoryUsage.from(compositeData);

					// Values are bytes; max is -1 when no limit is defined. The item names,
					// including the trailing space in "HMem max ", must match the placeholder
					// names.
					setData("HMem init",memoryUsage.getInit());
					setData("HMem max ", memoryUsage.getMax());
					setData("HMem used", memoryUsage.getUsed());
				} else {
					setHMemNullData();
				}
				//NonHeapMemoryUsage取得
				compositeData = (CompositeData)getAttribute(objectName, "NonHeapMemoryUsage");
				if (compositeData != null) {
					memoryUsage = MemoryUsage.from(compositeData);
					setData("NHMem init",memoryUsage.getInit());
					setData("NHMem max ", memoryUsage.getMax());
					setData("NHMem used", memoryUsage.getUsed());
				} else {
					setNHMemNullData();
				}
			}
		}catch(MalformedObjectNameException e) {
			// Both areas are reset to placeholders here.
			setHMemNullData();
			setNHMemNullData();
			e.printStackTrace();
			setException("MONE:" + e.getMessage());
			return getData();
		} catch (NullPointerException e) {
			setHMemNullData();
			setNHMemNullData();
			e.printStackTrace();
			setException("NULLE:" + e.getMessage());
			return getData();
		}
		return getData();
	}

	/**
	 * NullデータをHeapMemory分設定する
	 */
	private final void setHMemNullData() {
		// Uses the same three heap item names as the success path.
		setData("HMem init","-");
		setData("HMem max ", "-");
		setData("HMem used", "-");
	}

	/**
	 * NullデータをNonHeapMemory分設定する
	 */
	private final void setNHMemNullData() {
		// Uses the same three non-heap item names as the success path.
		setData("NHMem init","-");
		setData("NHMem max ", "-");
		setData("NHMem used", "-");
	}

}
