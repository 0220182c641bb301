/*
 * Loads a properties file once, when the object is built, from the directory named by the
 * nanako.param system property, and exposes typed getters over its keys. The two builder methods
 * turn numbered key series into NWAPI_MyServerData and NWAPI_DomainData, and each domain's roaming
 * table is filled from further numbered keys. Every getter reads through getPropValue, which trims
 * values and returns "" for a missing key, so callers test for empty strings rather than null.
 */
package jp.co.caldabex.nanako.api.data;

import java.util.Properties;

/**
 * 設定ファイルを管理するクラスです． <br>
 * このクラスの機能および動作概要は以下のとおりです．<br>
 *  <br>
 * 【機能】 <br>
 *   ・ オリジナルプロパティファイルの読み込みを行い，読み取ったデータ
 *	   を各クラスに渡します． <br>
 *  <br>
 * 【動作概要】 <br>
 *   【入力】<br>
 *     ・なし <br>
 *   【出力】 <br>
 *     ・なし<br>
 *   【その他】<br>
 *     特になし <br>
 *  <br>
 */
public class NWAPI_Props{
	/** プロパティの設定を格納する変数 */
	Properties properties = null;
	private final org.apache.log4j.Category log =
		org.apache.log4j.Category.getInstance(NWAPI_Props.class);
    //ログチェック
	private final boolean LOG_DEBUG = log.isDebugEnabled();

	/**
	 * NWAPI_Propsオブジェクトを生成します．
	 */
	protected NWAPI_Props(){
		// properties stays null if loading fails, and the builder methods check for that before
		// they read any key.
		properties = createNanakoApiProp();
	}

	/**
	 * 自マシンサーバのURLを取得します．<br>
	 * 
	 * @return 使用するMyServerURLデータが格納されたNWAPI_MyServerData<br>
	 *         取得できないときはnull <br>
	 */
	protected final NWAPI_MyServerData cleateMyServerUrlData(){
				
		// No file was loaded, so null is returned rather than an empty server list.
		if(properties == null){
			return null;
		}

		//自マシンサーバのURLを取得する
		NWAPI_MyServerData nwapi_MyServerData = new NWAPI_MyServerData();

		String Value = null;
		// Reads MY_SERVER_URL1 up to MY_SERVER_URL100 and stops at the first blank or missing key,
		// so with keys 1, 2 and 4 set, only the first two are read.
		for(int i = 0; i < 100; i++){
			Value = getMY_SEVER_URL(i + 1);
			if( Value == null || Value.equals("")){
				break;
			}
			nwapi_MyServerData.add(Value);
		}

		// A file with no server URLs yields null, as a failed load does, and never an empty
		// object.
		if(nwapi_MyServerData.getSize() == 0){
			return null;
		}		
		
		return nwapi_MyServerData;
	}

	/**
	 * ドメインデータを保持するNWAPI_DomainDataを作成します．<br>
	 * @return domainData nwapi_domainDataオブジェクト<br>
	 *         プロパティが読み込めていないときは空のオブジェクト <br>
	 */
	protected final NWAPI_DomainData cleateDomainData(){

		//NWAPI_DomainDataを新規作成
		NWAPI_DomainData nwapi_DomainData = new NWAPI_DomainData();
		// Unlike cleateMyServerUrlData, a missing file still yields a non-null but unfilled domain
		// object.
		if(properties == null){
			return nwapi_DomainData;
		}

		//ドメインセパレータを取得する
		String strValue = getDOMAIN_SEPARATOR();
		// A blank separator falls back to "!".
		if(strValue == null || strValue.equals("")){
			nwapi_DomainData.setDOMAIN_SEPARATOR("!");
		}else{
			nwapi_DomainData.setDOMAIN_SEPARATOR(strValue);
		}

		//自マシンドメインを取得する
		nwapi_DomainData.setMY_DOMAIN(getMY_DOMAIN());	

		//ドメインごとのローミング設定を取得する
		int strIndex = 0;
		NWAPI_RoamingTbl roamingTbl = null;
		// Reads DOMAIN1 up to DOMAIN100 and stops at the first blank key.
		for(int i = 0; i < 100; i++){
			strValue = getDOMAIN( i + 1);
			if(strValue == null || strValue.equals("")){
				break;
			}

			// Splits at the first '>', so "a>b>c" passes "a" and "b>c"; an entry without '>' is
			// skipped, but the loop goes on to the next number.
			if( (strIndex = strValue.indexOf('>')) != -1){

				//ドメインオブジェクトを生成する
				roamingTbl = nwapi_DomainData.add(
						strValue.substring(0, strIndex),
						strValue.substring(strIndex + 1)
					);

				//ローミングデータ作成
				cleateRoamingData(roamingTbl);

			}
		}
		strValue = null;
		return nwapi_DomainData;
	}

	/**
	 * ローミングデータを作成します<br>
	 * @param roamingTbl ローミングテーブル<br>
	 */
	private final void cleateRoamingData(NWAPI_RoamingTbl roamingTbl){

		if(LOG_DEBUG)
			log.debug("cleateRoamingData start.");
			
		if(properties == null){
			return;
		}

		if(roamingTbl == null){
			return;
		}

		//ローミングテーブルからホスト名を取得する
		String hostList = roamingTbl.getHostName();
		if(hostList == null){
			return;
		}

		String value = null;
		// Reads at most ten roaming URLs keyed as host name plus ">GSB" plus number; for host "h"
		// the keys are "h>GSB1" to "h>GSB10", and it stops at the first blank one.
		for(int i = 0; i < 10; i++){
			value = getROAMING_TBL(hostList + ">GSB" , i + 1);
			if( value == null || value.equals("")){
				break;
			}
			roamingTbl.add(value);
		}
	}

	/**
	 * originalプロパティファイルを読み込み，Propertiesクラスを返します．
	 * システムプロパティnanako.paramが示すパスからプロパティ
	 * ファイルを読み込みます．
	 * 
	 * @return properties プロパティクラス
	 */
	private final Properties createNanakoApiProp(){
		// Any failure, including a missing file, is logged and turns into a null result.
		try{
			
			// システムプロパティよりパス名取得
			String tempstr = System.getProperty("nanako.param");
			// A null or all-whitespace property counts as absent.
			tempstr = tempstr == null ? ""
					                  : tempstr.trim();
			if(tempstr.equals("")){
				log.fatal("'-D' option parameter error.(nanako.param)");
				System.out.println("'-D' option parameter error.nanako.param");
				return null;
			}
			
			// システムプロパティのパス名にファイル名をつけた値をファイル名とする
			String filename = tempstr + "nanakoapi.props";
			if(LOG_DEBUG)
				log.info("Properties file name = " + filename);
			
			// プロパティファイルをロード
			Properties p = new Properties();
			// The path is the trimmed property with "nanakoapi.props" appended directly, so the
			// property must end with a separator: "/opt/conf/" gives "/opt/conf/nanakoapi.props".
			p.load( new java.io.FileInputStream(filename) );

			//オリジナルのプロパティを返す
			return p;

		}catch(Exception e){
			log.fatal("Failed to loading the Properties file. =>" + e.getMessage());
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * URL接続タイムアウト値を取得します．<br>
	 */
	protected final String getConnectionTimeOut(){
		// parseInt only checks the value; the original string is what gets returned. An empty or
		// non-numeric value falls back to "15000".
		String strValue = "15000";

		try{
			strValue = getPropValue("URLCONNECTION_TIMEOUT");	
			Integer.parseInt(strValue);
		}catch(NumberFormatException e){
			log.error("Can't get ConnectionTimeOut value.");
			strValue = "15000";
		}

		return strValue;
	}

	/**
	 * 自マシンサーバに関するデータを取得する．
	 * 
	 * @param count 取得するサーバデータの番号
	 * 
	 */
	protected final String getMY_SEVER_URL(int count){
		// Key is MY_SERVER_URL followed by the number, so 3 gives "MY_SERVER_URL3".
		StringBuilder sb = new StringBuilder();
		sb.append("MY_SERVER_URL");
		sb.append(count);
		return getPropValue(sb.toString());
	}

	/**
	 * 認証に使用する鍵ファイルのパス名を取得します．
	 * 
	 * ＠return 鍵のパス名
	 */
	protected final String getURL_KEYSTORE(){
		return getPropValue("URL_KEYSTORE");
	}

	/**
	 * 認証に使用する鍵のパスワードを取得します．
	 * 
	 * ＠return 鍵のパスワード
	 */
	protected final String getKEYSTORE_PSWD(){
		return getPropValue("KEYSTORE_PSWD");
	}

	/**
	 * ドメインセパレータを取得します．
	 * 
	 * ＠return ドメインセパレータ
	 */
	protected final String getDOMAIN_SEPARATOR(){
		String strValue  = getPropValue("DOMAIN_SEPARATOR");	
		// getPropValue turns a missing key into "", which maps here to the default "!".
		if(strValue.equals("")){
			return "!";
		}else{
			return strValue;
		}
	}

	/**
	 * ドメインの値を取得
	 * 
	 * ＠return ドメインの値
	 */
	protected final String getDOMAIN(int count){
		StringBuilder sb = new StringBuilder();
		sb.append("DOMAIN");
		sb.append(count);
		return getPropValue(sb.toString());
	}

	/**
	 * 自マシンドメインを取得します．
	 * 
	 *    @ret  取得した自マシンドメイン
	 */
	protected final String getMY_DOMAIN(){
		return getPropValue("MY_DOMAIN");
	}

	/**
	 * ROAMING_TBLの値を取得します．
	 * @para headKey
	 * @para count
	 */
	protected final String getROAMING_TBL(String headKey, int count){
		
		if(LOG_DEBUG)
			log.debug("getROAMING_TBL start. headKey=" + headKey + ", count=" + count);
		StringBuilder sb = new StringBuilder();
		sb.append(headKey);
		sb.append(count);
		return getPropValue(sb.toString());
	}
	
	
	/**
	 * AutoPrimaryModeに使用する時間を取得します．
	 * @return 正常に取得された場合は msec . 　正常でない場合は、5 分をmsecで返す．
	 */
	protected final int getAutoPrimaryModeTime(){
		
		// The property is in seconds, and a missing or non-numeric value falls back to 300. The
		// result is in milliseconds, so 60 becomes 60000 and the default becomes 300000.
		int value = 300;
		
		try{
			value = Integer.parseInt(getPropValue("AUTO_PRIMARY_MODE_TIME"));	
		}catch(NumberFormatException e){
			log.warn("Can't get AutoPrimaryMode time value. A Value is set up in 5 minute");
			value = 300;
		}
		// 秒->msec
		return value * 1000;
	}

	/**
	 * プロパティファイルから値を取得する．
	 * @param key プロパティのキー
	 */
	private final String getPropValue(String key){
		   // A missing key becomes ""; other values are trimmed. The debug log masks the
		   // KEYSTORE_PSWD value.
		   String strValue = properties.getProperty(key);
		   // パスワードはログに出力しない
		   if(LOG_DEBUG) log.debug("getPropValue. " + key + "=" + ("KEYSTORE_PSWD".equals(key) ? "****" : strValue));
		   if(strValue == null){
		   	  return "";
		   }
		   return strValue.trim();
	}
}
