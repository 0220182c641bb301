/*
 * A process-wide singleton that tracks which login IDs are dummy users and how many failed
 * attempts each has made. The map is a synchronized wrapper around DummyUserHashMap, so entries
 * beyond 100 are evicted oldest first. Callers insert an ID at challenge time, raise its count
 * with update on each retry, and ask getRetryCount for the remaining chances or ATTACK_LOCK_FLG.
 */
package jp.co.caldabex.nanako.server;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ダミーフラグ、LoginIDの格納、削除を行うクラスです。<br>
 * 
 *
 */
public class DummyUserMngTable{
	
	private static Logger log = Logger.getLogger(DummyUserMngTable.class.getName());
	
	private static final boolean LOGGER_DEBUG = log.isDebugEnabled() ;
	
	//個人識別パスワード試行回数テーブルカラム値 (パスワード入力不正回数)
	private static final int DEFAULT_PASSWORD_FAILED_COUNT = 0;
	/**
	 * Created on first use by getInstance.
	 */
	private static DummyUserMngTable instance = null;
	
	/**
	 * The wrapper synchronizes each single call. Iteration still needs an explicit lock on the
	 * map, as insert and update do.
	 */
	private Map<String,Integer> dummyHashMap = Collections.synchronizedMap(new DummyUserHashMap());		// ダミーユーザ存在判定(実体はLinkedHashMap<LoginID, PasswordFailedCount>)
				
	/**
	 * アタックロックフラグ
	 */
	public static final int ATTACK_LOCK_FLG = -1;

	
	/**
	 * コンストラクタです。<br>
	 * private DummyUserMngTable()<br>
	 * <br>
	 * newのかわりにgetInstanceを呼んでください。<br>
	 */
	private DummyUserMngTable() {
		
		if (LOGGER_DEBUG) log.debug("DummyUserMngTable Constructor.");
	}
	
	/**
	 * 自分のインスタンスを取得します。(このクラスは、instanceかSingleton)<br>
	 * public static DummyUserMngTable getInstance()<br>
	 * 
	 * @return instance
	 */
	public static DummyUserMngTable getInstance(){
		// The first caller builds the shared table, and later calls return the same object.
		if(instance == null){
			instance = new DummyUserMngTable();
		}
		
		return instance;
	}
	
	/**
	 * 指定されたLOGINIDが、ダミーユーザの場合にのみ、trueを返します。
	 * 
	 * @param LoginID String
	 * @return dummyHashMapに含まれるLoginIDである場合にはtrueを、含まれない場合はfalseを返します。
	 */
	public boolean isDummyLoginID(String LoginID){
		// An evicted ID counts as not dummy, even though it was inserted earlier.
		return dummyHashMap.containsKey(LoginID);
	}
	

	/**
	 * 残りカウントの数を返します。<br>
	 * ここでアタックロックにしちゃいます。<br>
	 * public int getRetryCount(String LoginID,int retryLimit)<br>
	 * 
	 * @param LoginID ログインID
	 * @param retryLimit リトライ制限回数
	 * @return 指定されたLoginIDに対する試行許容回数を返します.<br>
	 * 戻り値がATTACK_LOCK_FLG(-1)の場合、[attackLock]と判定してください
	 */
	public int getRetryCount(String LoginID,int retryLimit){
		
		int failedCount = DEFAULT_PASSWORD_FAILED_COUNT;
		int retryCount = DEFAULT_PASSWORD_FAILED_COUNT;
		
		//個人識別パスワード試行回数テーブルからパスワード入力不正回数を取得
		failedCount = getPasswordFailedCountNum(LoginID);	
			
		// The test is strictly greater. With limit 3, counts 0 to 3 return 3 down to 0 remaining,
		// and a count of 4 returns -1. An unknown ID reads as 0 and returns the full limit.
		if(failedCount > retryLimit){
			retryCount = ATTACK_LOCK_FLG;	//attacklockにするよ
			if (LOGGER_DEBUG) { 
				log.debug("retryCount : " + failedCount);
				log.debug("retryLimit : " + retryLimit);
			}
		}else{		
			//カウントは生きてるので、残り回数を計算して返す。
			retryCount = retryLimit - failedCount;
		}
		
		return retryCount;
	}
	
	/**
	 * このインスタンスの保持するhashMapにLoginIDのキーで試行回数の初期値を追加します<br>
	 * 既に登録済みのLoginIDの場合は何もしません。<br>
	 * public void insert(String LoginID)<br>
	 * 
	 * @param LoginID String
	 */
	public void insert(String LoginID){
		
		// Keeps any existing count; a new ID starts at 0.
		if(!isDummyLoginID(LoginID)){
			//インサート
			this.dummyHashMap.put(LoginID, DEFAULT_PASSWORD_FAILED_COUNT);
			if (LOGGER_DEBUG) log.debug("insertDummyUser : mapSize = " + dummyHashMap.size());
		}
		
		if(LOGGER_DEBUG){
			// A synchronized map must be locked while it is iterated; otherwise a concurrent put
			// could break the loop.
			synchronized(dummyHashMap){
				Iterator<String> it = dummyHashMap.keySet().iterator();
				int i = 0;
				while(it.hasNext()){
					String loginID = it.next();
					log.debug("dummyHashMap[" + i + "]" + loginID + ":" + dummyHashMap.get(loginID) );
					i++;
				}
			}
		}
	}
	
	/**
	 * 指定されたLOGINIDに対する試行回数をカウントアップします<br>
	 *　存在するかのチェックはなし。<br>
	 *　public void update(String LoginID)<br>
	 * 
	 * @param LoginID LoginID
	 */
	public void update(String LoginID){
		
		// An unknown or evicted ID reads as 0, so update adds it with count 1.
		int nowPwFailedCount = getPasswordFailedCountNum(LoginID);
		
		this.dummyHashMap.put(LoginID, nowPwFailedCount + 1);
		if(LOGGER_DEBUG){
			synchronized(dummyHashMap){
				Iterator<String> it = dummyHashMap.keySet().iterator();
				int i = 0;
				while(it.hasNext()){
					String loginID = it.next();
					log.debug("dummyHashMap[" + i + "]" + loginID + ":" + dummyHashMap.get(loginID) );
					i++;
				}
			}
		}
	}
	
	/**
	 * 
	 * パスワード入力不正回数を取得します<br>
	 * private int getPasswordFailedCountNum(String LoginID)<br>
	 * 
	 * @param LoginID LoginID
	 * @return エントリされているLoginIDのパスワード入力不正回数です<br>
	 * 未登録の場合は DEFAULT_PASSWORD_FAILED_COUNT を返します。
	 */
	private int getPasswordFailedCountNum(String LoginID){
		
		Integer pwdCount = dummyHashMap.get(LoginID);
		// A missing key maps to 0 rather than null, so callers can do arithmetic on the result
		// directly.
		if(pwdCount==null){
			return DEFAULT_PASSWORD_FAILED_COUNT;
		}else{
			return pwdCount.intValue();
		}
	}
	
	


}
