/*
 * Hands out one shared monitor object per string key, made on first request. Callers that
 * synchronize on the object for the same key therefore exclude each other.
 */
package jp.co.caldabex.nanako.admin.util;

import java.util.HashMap;

public class LockManager {

	private HashMap<String, Object> objects= new HashMap<String, Object>();
	private static LockManager instance = new LockManager();

	/**
	 * コンストラクタ.
	 */
	private LockManager(){
	}

	private Object getNewObject(String key) {
		Object ret = null;

		// Lookup and insert share one lock, so two threads asking for a new key get the same
		// object; entries are never removed.
		synchronized(objects) {
			ret = objects.get(key);
			if (ret == null) {
				ret = new Object();
				objects.put(key, ret);
			}
		}

		return ret;
	}

	/**
	 * このメソッドはロックをかけたい処理の前に処理を行う
	 * @param key キーとなるキーワード（string)
	 * @return キーとなるオブジェクト.
	 */
	public static Object getLockObject(String key) {
		return instance.getNewObject(key);
	}

	public static final String ALIAS = "ALIAS";
	public static final String TEMPLATE = "TEMPLATE";
	public static final String USERMASTER = "USERMASTER";

}
