/*
 * Supplies selectable attribute keys and their localized display labels for an HTML select list.
 * The constructor loads the monitor/radiusattribute message bundle for a locale and filters the
 * fixed MAP_KEY table down to MAP_KEY_LIST. The order of MAP_KEY_LIST gives the index that every
 * index-based method uses. Labels come from bundle entries named ATTRIBUTE. plus the key.
 * getStringForDB(String) maps a label back to its key by comparing it with each label in turn.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.util.Utilities;

/**
 * <p>タイトル: NANAKO SpFedMap class</p>
 * <p>説明: RadiusAttributeに設定されている情報を単語とVALUEの精査関連をプロパティを
 *  元に取得しHTMLで使用出来る形で情報を提供する。</p>
 */
public class SpFedMap {



	/**
	 * Master key order. Only the keys not excluded in the constructor become selectable, and their
	 * relative order here sets their indexes.
	 */
	private static final String [] MAP_KEY = {
		"USER_ID"
		,"NAME"
	    ,"RUBY"
	    ,"MAIL"
	    ,"BIRTHDAY"
	    ,"BLOOD"
	    ,"EMPLOYEE_NUM"
	    ,"POST"
	    ,"BELONG"
	    ,"EXT_NUM"
	    ,"INPUT_DATE"
	    ,"GSB_LEVEL"
	    ,"ISB_GROUP"
	    ,"GROUP.NOMAL"
	    ,"REALM"
	    ,"OTHER1"
	    ,"OTHER2"
	    ,"OTHER3"
	    ,"OTHER4"
	    ,"VIRTUAL_GROUP"
        ,"INPUT"};

	private static final String ADDKEY = "ATTRIBUTE.";
	protected MessageBundle bundle = null;

	/**
	 * Built per instance. With the current table it holds USER_ID, MAIL, EMPLOYEE_NUM, POST,
	 * BELONG, EXT_NUM and OTHER1 to OTHER4, so the valid indexes are 0 to 9.
	 */
	private ArrayList<String> MAP_KEY_LIST = null;


	/**
	 * デフォルトコンストラクタ
	 * ロケールを自動でサーバーから判断し、対応した文字列を返す。
	 */
	public SpFedMap() {
		this(Locale.getDefault());
	}

	/**
	 * コンストラクタ
	 *
	 * @param locale ロケール
	 */
	public SpFedMap(Locale locale) {
		bundle = new MessageBundle("monitor/radiusattribute",locale);
		/* RadiusAttribute取得処理 */
		MAP_KEY_LIST = new ArrayList<String>();
		for(int i = 0;i < MAP_KEY.length;i++){
			// The empty branch skips the listed keys. Only the else path adds a key.
			if(	"NAME".equals(MAP_KEY[i]) ||
			    "RUBY".equals(MAP_KEY[i]) ||
			    "BIRTHDAY".equals(MAP_KEY[i]) ||
			    "BLOOD".equals(MAP_KEY[i]) ||
			    "INPUT_DATE".equals(MAP_KEY[i]) ||
			    "GSB_LEVEL".equals(MAP_KEY[i]) ||
			    "ISB_GROUP".equals(MAP_KEY[i]) ||
			    "GROUP.NOMAL".equals(MAP_KEY[i]) ||
			    "REALM".equals(MAP_KEY[i]) ||
			    "VIRTUAL_GROUP".equals(MAP_KEY[i]) ||
			    "INPUT".equals(MAP_KEY[i])
			) {
			}else{
				MAP_KEY_LIST.add(MAP_KEY[i]);
			}
		}

	}

	/**
	 * Map 項目のＳＩＺＥを返す
	 * @return Map 項目長
	 */
	public int getMapSize(){
		return MAP_KEY_LIST.size();
	}
	/**
	 * MapのＤＢスキーマに格納している文字列を返す
	 * @param index 位置
	 * @return 文字列
	 */
	public String getStringForDB(int index){
		String dbWord = null;
		// Only the upper bound is checked, so an index of 10 or above returns null.
		if(index < getMapSize()){
			dbWord = MAP_KEY_LIST.get(index);
		}
		return dbWord;
	}
	/**
	 * 画面表示用文字列からDBスキーマー文字列を返す。
	 * @param dispWord 画面表示用文字列
	 * @return 文字列
	 */
	public String getStringForDB(String dispWord){
		String dbWord = null;
		if(dispWord == null || dispWord.equals(""))return dbWord;
		for(int i = 0;i < getMapSize();i++){
			// The first key whose localized label equals dispWord wins, so two keys with the same
			// label map to the earlier one. No match returns null.
			if(getKeyString(MAP_KEY_LIST.get(i)).equals(dispWord)){
				dbWord = MAP_KEY_LIST.get(i);
				break;
			}
		}
		return dbWord;
	}
	public String getChecked(int index,String key){
		if(key == null || key.equals(""))return "";
		// Returns " selected" when key sits at index. For example, getChecked(1, "MAIL") matches
		// because MAIL is second in the list.
		if(index < getMapSize()){
			if(key.equals(MAP_KEY_LIST.get(index))){
				return " selected";
			}
		}
		return "";

	}

	/**
	 * 位置から画面表示用文字列を返す。
	 * @param index 位置
	 * @return 文字列
	 */
	public String getStringForHtml(int index){
	    String strMsg = "";
	    	if(index < getMapSize()){
				return getStringForHtml(getStringForDB(index));
			}
	    return strMsg;
	}
	/**
	 * DBスキーマー文字列から画面表示用文字列を返す。
	 * @param key キー
	 * @return 文字列
	 */
	public String getStringForHtml(String key){
	    String strMsg = getKeyString(key);
	    return Utilities.HTMLEscape(strMsg);
	}

	/**
	 * キーに対する文字列を返す。
	 * @param key キー文字列
	 * @return 表示文字列
	 */
	public String getKeyString(String key){
		if(key != null && !key.equals("")){
			// USER_ID is looked up as ATTRIBUTE.USERID. Every other key is looked up as ATTRIBUTE.
			// plus the key itself.
			if(key.equals("USER_ID"))key="USERID";
			return bundle.getMessage(ADDKEY + key);}
		return "";
	}

	/**
	 * キーがMap項目に含まれるかを判定する。<br>
	 *
	 * @param key チェック文字列
	 * @return true キー有り false キー無し
	 */
	public boolean isMapKey(String key) {
		boolean ret = false;
		if(key != null){
			// Only keys that passed the constructor filter count, so isMapKey("NAME") is false
			// even though NAME is in MAP_KEY.
			for(int i = 0;i < getMapSize();i++){
				if(MAP_KEY_LIST.get(i).equals(key)){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

}
