/*
 * Holds one host name and its ordered list of roaming URLs, plus a cursor that selects the URL
 * currently in use. nextNowIndex moves the cursor one step forward when a next URL exists, and can
 * start an AutoPrimaryMode timer. resetNowIndex moves the cursor back to 0 and cancels any running
 * timer. Cursor changes and timer handling happen under _roamingIndexLock, while reads such as
 * getRoamingURL and getNow read the cursor without taking the lock.
 */
package jp.co.caldabex.nanako.api.data;

import java.util.ArrayList;

/**
 * ドメイン名とローミングURLのデータを管理するクラスです． <br>
 * このクラスの機能および動作概要は以下のとおりです．<br>
 *  <br>
 * 【機能】 <br>
 *   ・ nanakoapi.propsファイルから読み取ったドメイン名とローミングURL
 *     の値を保持します．<br>
 *  <br>
 * 【動作概要】 <br>
 *   【入力】<br>
 *     ・なし <br>
 *   【出力】 <br>
 *     ・なし<br>
 *   【その他】<br>
 *     特になし <br>
 */
public class NWAPI_RoamingTbl{
	private final org.apache.log4j.Category log =
		org.apache.log4j.Category.getInstance(NWAPI_RoamingTbl.class);
    //ログチェック
	private final boolean LOG_INFO = log.isInfoEnabled();
	private final boolean LOG_DEBUG = log.isDebugEnabled();
	
	/** 現在のローミングURLの格納位置 */
	private Integer _roamingIndex = new Integer(0);
	/** 格納位置更新用のロックオブジェクト */
	private final Object _roamingIndexLock = new Object();
	/** ホスト名 */
	private String _hostName = null;
	/** ArryListオブジェクト */
	private ArrayList<String> _roamingUrlArrayList = null;
	
	/**
	 * Set by nextNowIndex when a step is made with auto-primary mode on, and cancelled and cleared
	 * by resetNowIndex.
	 */
	private AutoPrimaryMode autoPrimaryMode = null;

	/**
	 * NWAPI_RoamingTblオブジェクトを生成します．
	 * 
	 * @param hostName
	 */
	protected NWAPI_RoamingTbl(String hostName){
		_hostName = hostName;
		_roamingUrlArrayList = new java.util.ArrayList<String>();
		if(LOG_DEBUG)
			log.debug("new NWAPI_RoamingTbl() ok. hostName=" + hostName);
	}

	/**
	 * host名を取得します．
	 */
	protected final String getHostName(){
		return _hostName;
	}

	/**
	 * ローミングURLを格納します．
	 * @param roaming
	 */
	protected final void add(String roaming){
		if(LOG_INFO)
			log.info("add start. roaming=" + roaming);
			
		// Null and empty strings are dropped, and the order of add calls sets the roaming order.
		if(roaming != null &&
		   !roaming.equals("")){
			_roamingUrlArrayList.add(roaming);
			if(LOG_DEBUG)
				log.debug("add ok. roaming=" + roaming);
		}
	}

	/**
	 * 存在するローミングURLを取得します．
	 * @param index
	 */
	protected final String getValue(int index){
		// An index at or past the end gives "" instead of throwing.
		if(_roamingUrlArrayList.size() <= index){
			return "";
		}

		return _roamingUrlArrayList.get(index);
	}

	/**
	 * 存在するローミングURLの有無を判定します．
	 * @param index
	 * @return ローミングURLが存在すればtrue
	 */
	protected final boolean isValue(int index){
		
		if(LOG_DEBUG)
			log.debug("call isValue. Index=" + index);
		
		if(_roamingUrlArrayList.size() <= index){
			if(LOG_DEBUG)
				log.debug("isValue. return false");
			return false;
		}
		
		if(LOG_DEBUG)
			log.debug("isValue. return true");
		return true;
	}
	
	/**
	 * 現在の接続先を返す。
	 * @return
	 */
	protected final int getNow(){
		if(LOG_INFO)
			log.info("call getNoww. nowConnectRoamingIndex=" + _roamingIndex);
		return _roamingIndex;
	}
	
	/**
	 * 現在の接続先の有無を判定する。
	 * @return 現在の接続先があればtrue
	 */
	protected final boolean hasNow(){
		
		if(LOG_INFO)
			log.info("call hasNow. nowConnectRoamingIndex=" + _roamingIndex);
		// False when no URL has been added, because the cursor 0 is then not below size 0.
		return isValue(_roamingIndex);
	}
	
	/**
	 * 次のローミングURLを判定します．
	 * 
	 * @return ローミングURLが存在すればtrue
	 */
	protected final boolean hasNext(){
		synchronized(_roamingIndexLock){
			// With the cursor at 1 and three URLs, this checks index 2 and returns true.
			int nextIndex = _roamingIndex.intValue() + 1;
			if(LOG_INFO)
				log.info("call hasNext. nowConnectRoamingIndex=" + _roamingIndex);
			 return isValue(nextIndex);
		}
	}

	/**
	 * 現在ローミング先URLを取得します。
	 */
	protected final String getRoamingURL(){
		// Gives "" when the cursor is past the list, for example when no URL was added.
		if(_roamingUrlArrayList.size() <= _roamingIndex.intValue()){
			return "";
		}
		return _roamingUrlArrayList.get(_roamingIndex);
	}

	/**
	 * 現在のローミングURLの対応位置を0にセットし、自動復旧タイマーが動作していた場合は、
	 * 解放します。
	 */
	protected final void resetNowIndex(){
		synchronized(_roamingIndexLock){
			if(LOG_INFO)
				log.info("call resetNowRoamingIndex. nowRoamingIndex=" + _roamingIndex + "->" + 0);
			// The reference is cleared after cancel, so a later step creates a new timer instead
			// of reusing a cancelled one.
			_roamingIndex=0;
			
			if (autoPrimaryMode != null){
				autoPrimaryMode.cancel();
				autoPrimaryMode = null;
			}
		}
	}

	/**
	 * 現在のローミングURLの対応位置を1進めます．
	 * 
	 * @param bAutoPrimaryMode オートプライマリモード=trueかつ次の位置に遷移した場合に、自動復旧待ちタイマーを
	 *        起動します。
	 */
	protected final void nextNowIndex(boolean bAutoPrimaryMode){
		// hasNext is checked again inside the lock, because another thread may advance the cursor
		// in between; without the second check, two callers could push the cursor past the last
		// URL.
		if (hasNext()) {
			synchronized(_roamingIndexLock){
				if(LOG_INFO)
					log.info("call nextNowRoamingIndex. now:" + _roamingIndex + ",next:" + (_roamingIndex+1));
				if(isValue(_roamingIndex + 1)){
					_roamingIndex++;
					if(bAutoPrimaryMode){
						// The timer is created only when the cursor actually moved.
						autoPrimaryMode = new AutoPrimaryMode(true, this);
						autoPrimaryMode.start();
					}
				}
			}
		} else {
			if(LOG_INFO)
				log.info("hasNext method is invalid. NowRoamingIndex." + _roamingIndex);
		}
	}

}
