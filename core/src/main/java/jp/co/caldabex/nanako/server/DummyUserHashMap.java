/*
 * Holds a failed-attempt count for each login ID in insertion order. Whenever a put takes the size
 * past 100, the entry inserted earliest is evicted, which bounds memory used by dummy users.
 */
package jp.co.caldabex.nanako.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ログインIDに対する試行失敗回数を記録しておくハッシュマップです。
 * 
 *
 */
public class DummyUserHashMap extends LinkedHashMap<String,Integer>{
	
	private static Logger log = Logger.getLogger(DummyUserHashMap.class.getName());
	
	private static boolean LOGGER_DEBUG = log.isDebugEnabled();
	
	private static final int MAX_SIZE = 100;
		
	/**
	 * コンストラクタです。<br>
	 *　public DummyUserHashMap()<br>
	 *　<br>
	 */
	public DummyUserHashMap() {	
		// MAX_SIZE is only the initial capacity here; the size bound comes from removeEldestEntry.
		// The map keeps insertion order rather than access order, so re-putting an ID to raise its
		// count does not protect it from eviction.
		super(MAX_SIZE);
		if ( LOGGER_DEBUG ) {
			log.debug("DummyUserHashMap Constructor ... Create HashMap -> maxSize : " + MAX_SIZE);
		}	
	}
	
	/**
	 * エントリーが追加されたとき(HashMapのputが呼ばれたとき)に、自動的に呼ばれるメソッドです。<br>
	 * protected boolean removeEldestEntry(Map.Entry<String,Integer> eldest)<br>
	 * 
	 * @param eldest eldest
	 * @return サイズがオーバーフロー処理するサイズ以下のとき,falseを返します<br>
	 * オーバーフロー処理するサイズを超えたとき,trueを返します
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<String,Integer> eldest) {
		// Called after each put: at 101 entries the eldest is removed, bringing the size back to
		// 100.
		if ( size() > MAX_SIZE ) {
			if(LOGGER_DEBUG){
				log.debug("delete old data from DummyUserHashMap.");
			}
			return true;
		}else{
			return false;
		}
	}
}
