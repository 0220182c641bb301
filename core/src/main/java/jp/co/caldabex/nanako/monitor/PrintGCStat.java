package jp.co.caldabex.nanako.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * GarbageCollector section: CollectionCount and CollectionTime (ms) of every
 * java.lang:type=GarbageCollector MBean, keyed by collector name, for example
 * "CollectionCount(G1 Young Generation)". Collectors are listed in name order, so the columns
 * keep their place from one run to the next.
 */
public class PrintGCStat extends PrintStat {
	//GarbageCollector MBean名(名前順)
	private final List<ObjectName> _gcNames = new ArrayList<ObjectName>();

	/**
	 * コンストラクタ
	 * @param server MBeanServerConnection
	 * @throws IOException GarbageCollector一覧の取得で通信に失敗した場合
	 */
	public PrintGCStat(MBeanServerConnection server) throws IOException {
		super(server);
		try {
			Set<ObjectName> names = server.queryNames(
					new ObjectName("java.lang:type=GarbageCollector,*"), null);
			// queryNames can find no collectors; the list then stays empty and print adds no
			// collector data.
			if (names != null) {
				_gcNames.addAll(names);
			}
			// String.valueOf turns a missing "name" key into the text "null", so such a bean sorts
			// under that text instead of throwing.
			Collections.sort(_gcNames, new Comparator<ObjectName>() {
				public int compare(ObjectName o1, ObjectName o2) {
					return String.valueOf(o1.getKeyProperty("name")).compareTo(
							String.valueOf(o2.getKeyProperty("name")));
				}
			});
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
			// A bad pattern is handed to setException with a "MONE:" prefix. The list stays empty
			// and construction still succeeds.
			setException("MONE:" + e.getMessage());
		}
	}

	/**
	 * 各MBeanデータ取得
	 *
	 * GarbageCollector取得
	 */
	@Override
	public final String print() {
		for (ObjectName objectName : _gcNames) {
			String name = objectName.getKeyProperty("name");
			// getAttribute returns null on a JMX failure (recorded as error); the value is then
			// printed as "-" and the other collectors still follow.
			Object count = getAttribute(objectName, "CollectionCount");
			if (count instanceof Number) {
				setData("CollectionCount(" + name + ")", ((Number)count).longValue());
			} else {
				setData("CollectionCount(" + name + ")", "-");
			}
			Object time = getAttribute(objectName, "CollectionTime");
			if (time instanceof Number) {
				setData("CollectionTime(" + name + ")", ((Number)time).longValue());
			} else {
				setData("CollectionTime(" + name + ")", "-");
			}
		}
		return getData();
	}
}
