/*
 * Builds RADIUS attribute strings of the form key=value for a client. Each value comes from the
 * user record, from group information fetched through NanakoDB, from virtual group names, or from
 * a fixed input text, as the attribute's MAP_VALUE names. createAttributeInfo loops over the
 * client's enabled attributes and calls createMapValue with one group cache shared across the
 * loop. Instances serve the settings screen: the constructor builds the list of selectable
 * MAP_VALUE keys, and getChecked and getStringForHtml turn it into option attributes and escaped
 * labels.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.admin.model.RadiusClient;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.server.NanakoDB;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.util.Utilities;

/**
 * 固有属性設定用のデータとアクセスです。
 *
 *
 */
public class RadiusAttributeMap {

	// ユーザーマスタータグ
	private static final String MAP_KEY[] = {
		"USERID",
		"NAME",
		"RUBY",
		"MAIL",
		"BIRTHDAY",
		"BLOOD",
		"EMPLOYEE_NUM",
		"POST",
		"BELONG",
		"EXT_NUM",
		"INPUT_DATE",
		"GSB_LEVEL",
		"ISB_GROUP",
		"GROUP.NOMAL",
		"GROUP.FULLNAME",
		"REALM",
		"OTHER1",
		"OTHER2",
		"OTHER3",
		"OTHER4",
		"VIRTUAL_GROUP",
		"INPUT"
	};
	/**
	 * ATTRIBUTE.
	 */
	private static final String ADDKEY = "ATTRIBUTE.";

	/**
	 * ATTRIBUTEキーのリストです。
	 */
	public final ArrayList<String> MAP_KEY_LIST;
	/**
	 * メッセージバンドルです。
	 */
	private MessageBundle bundle = null;
	
	/**
	 * RadiusClientとRadiusAttributeを使用し、
	 * Radius属性情報にフォーマットされた文字列を作成します。
	 * @param loginUser ログインユーザ
	 * @param rc        セット済みのラジウスクライアントモデル
	 * @param db        NanakoDBアクセスデータ
	 * @return Radius属性情報フォーマット済の文字列のリストが返却されます。
	 */
	public static ArrayList<String> createAttributeInfo(LoginUserEntity loginUser, RadiusClient rc, NanakoDB db){
		jp.co.caldabex.nanako.admin.model.RadiusAttribute[] ra = rc.getAttribute();
		ArrayList<String> list = new ArrayList<String>();
		// The slots hold full name, short name and REALM; all start null, so the first group key
		// in the loop triggers the database lookup.
		String[] groupCache = new String[3];
		for(int i=0; i<ra.length; i++){
			// Attributes flagged invalid are left out entirely rather than emitted with an empty
			// value.
			if(ra[i].getInvalidFlag() == false){
				try {
					list.add(ra[i].getAttributeKey()
												+ "="
												+ createMapValue(loginUser, ra[i], db, groupCache));
				} catch (SQLException e) {
					// A failing attribute, such as one with an unhandled MAP_VALUE, is printed and
					// skipped, and the loop goes on with the next one.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}
	
	/**
	 * ユーザモデルと属性情報モデルを元に
	 * Radiusサーバー側に登録するＭＡＰ値を取得します。
	 * 固定値の場合は属性情報モデルに登録されているデータを返却しますが
	 * ユーザー情報を使用する場合はユーザモデルを使用して値を作成します。
	 * 出来上がる値もエンコードされていない文字列の状態のまま処理
	 * を戻します。
	 * @param user      ユーザ情報モデル
	 * @param ra        属性情報モデル
	 * @param db        NanakoDBアクセスデータ
	 * @param groupCache    グループ情報のキャッシュ。null可。
	 *	                    String配列の3。0.フルネーム、1.省略名、2.REALMを格納します。
	 * @return ＭＡＰ値
	 * @throws Exception 未知のＭＡＰ値の場合
	 * @throws SQLException 
	 */
	private static String createMapValue(User user, jp.co.caldabex.nanako.admin.model.RadiusAttribute ra, NanakoDB db, String[] groupCache) throws Exception, SQLException{
		String strMapValue = null;
		// Keys are matched by their index in MAP_KEY, so reordering that array changes which field
		// each key selects. NAME, RUBY, INPUT_DATE, GSB_LEVEL, ISB_GROUP and any unknown value
		// fall through to the final exception; these are exactly the keys the constructor keeps
		// out of MAP_KEY_LIST.
		if(MAP_KEY[0].equals(ra.getMapValue())){
			strMapValue = user.getUserID();
		}else if(MAP_KEY[3].equals(ra.getMapValue())){
			strMapValue = user.getMail();
		}else if(MAP_KEY[4].equals(ra.getMapValue())){
			strMapValue = user.getBirthday();
		}else if(MAP_KEY[5].equals(ra.getMapValue())){
			strMapValue = user.getBlood();
		}else if(MAP_KEY[6].equals(ra.getMapValue())){
			strMapValue = user.getEmployeeNum();
		}else if(MAP_KEY[7].equals(ra.getMapValue())){
			strMapValue = user.getPost();
		}else if(MAP_KEY[8].equals(ra.getMapValue())){
			strMapValue = user.getBelong();
		}else if(MAP_KEY[9].equals(ra.getMapValue())){
			strMapValue = user.getExtNum();
			
		}else if(MAP_KEY[13].equals(ra.getMapValue())){
			String[] cacheWork = null;
			// The cache is used only when the slot needed here is filled; otherwise all three
			// slots are reloaded from getGroupInfo. For example, GROUP.NOMAL followed by REALM in
			// one loop costs one query, because the first lookup also fills slot 2. A null slot,
			// or a null cache as in main, means a query every time.
			if (groupCache !=null && groupCache[1] != null) {
				cacheWork = groupCache;
			}else{
				cacheWork = db.getGroupInfo(user.getGroupID());
				if (groupCache !=null) {
					for (int i = 0; i < cacheWork.length; i++) {
						groupCache[i] = cacheWork[i];
					}
				}
			}
			strMapValue = cacheWork[1];
		}else if(MAP_KEY[14].equals(ra.getMapValue())){
			String[] cacheWork = null;
			if (groupCache !=null && groupCache[0] != null) {
				cacheWork = groupCache;
			}else{
				cacheWork = db.getGroupInfo(user.getGroupID());
				if (groupCache !=null) {
					for (int i = 0; i < cacheWork.length; i++) {
						groupCache[i] = cacheWork[i];
					}
				}
			}
			strMapValue = cacheWork[0];
		}else if(MAP_KEY[15].equals(ra.getMapValue())){
			String[] cacheWork = null;
			if (groupCache !=null && groupCache[2] != null) {
				cacheWork = groupCache;
			}else{
				cacheWork = db.getGroupInfo(user.getGroupID());
				if (groupCache !=null) {
					for (int i = 0; i < cacheWork.length; i++) {
						groupCache[i] = cacheWork[i];
					}
				}
			}
			strMapValue = cacheWork[2];
		}else if(MAP_KEY[16].equals(ra.getMapValue())){
			strMapValue = user.getOther1();
		}else if(MAP_KEY[17].equals(ra.getMapValue())){
			strMapValue = user.getOther2();
		}else if(MAP_KEY[18].equals(ra.getMapValue())){
			strMapValue = user.getOther3();
		}else if(MAP_KEY[19].equals(ra.getMapValue())){
			strMapValue = user.getOther4();
		}else if(MAP_KEY[20].equals(ra.getMapValue())){
			// getVirtualGrp returns an empty string on SQLException, so this attribute is still
			// emitted as "key=" instead of being skipped.
			strMapValue = getVirtualGrp(user, db);
			
		// 固定値
		}else if(MAP_KEY[21].equals(ra.getMapValue())){
			// For the fixed-value case, the text entered for the attribute is sent unchanged.
			strMapValue = ra.getMapValueInput();
		}else{
			throw new Exception();
		}
		return strMapValue;
	}
	
	/**
	 * コンストラクタです。
	 * 
	 */
	public RadiusAttributeMap(){
		this(Locale.getDefault(), false, false);
	}

	/**
	 * コンストラクタです。
	 * 
	 * @param locale
	 * @param gsbFlag
	 * @param isbFlag
	 * 
	 */
	public RadiusAttributeMap(Locale locale, boolean gsbFlag, boolean isbFlag){
		bundle = new MessageBundle("monitor/radiusattribute", locale);
		MAP_KEY_LIST = new ArrayList<String>();
		// GSB/ISB無効
		gsbFlag = false;
		isbFlag = false;
		for(int i=0; i<this.MAP_KEY.length; i++){
			// 非表示指定をちゃんとケアするように
			if (!"NAME".equals(MAP_KEY[i])   //非表示
					&& !"RUBY".equals(MAP_KEY[i])    //非表示
					&& !"INPUT_DATE".equals(MAP_KEY[i])    //非表示
					&& (gsbFlag || !"GSB_LEVEL".equals(MAP_KEY[i]))    //GSB無効
					&& (isbFlag || !"ISB_GROUP".equals(MAP_KEY[i]))) {  //ISB無効
				// With both flags false, the list keeps 17 of the 22 keys, in array order.
				this.MAP_KEY_LIST.add(MAP_KEY[i]);	
			}			
		}
	}

	/**
	 * HTML selectに対するタグのchecked属性値を返却します。
	 * 
	 * 
	 * @param index			Listインデックス
	 * @param key			HTML selectのKEY値
	 * @return				HTML selectに対するタグの属性値を返却します。選択済の場合は selected が返却されます。
	 */
	public String getChecked(int index, String key){
		// Throws IndexOutOfBoundsException when index is outside MAP_KEY_LIST and
		// NullPointerException when key is null; the leading space lets the result be appended to
		// an option tag.
		if(key.equals(this.MAP_KEY_LIST.get(index))){
			return " selected";
		}else{
			return "";
		}
	}

	/**
	 * 表示用文字列を取得します。
	 * 
	 * @param  key
	 * @return 表示用文字列を取得します。
	 */
	public String getStringForHtml(String key){
		// For example, the key MAIL is looked up as ATTRIBUTE.MAIL in the monitor/radiusattribute
		// bundle for the constructor's locale, and the message is passed through
		// Utilities.HTMLEscape before it is returned.
		String strMsg = bundle.getMessage(ADDKEY + key);
		return Utilities.HTMLEscape(strMsg);
	}

	private static String getVirtualGrp(User user, NanakoDB db) {
		try {
			return db.getVgroupNames(user.getUserID(), user.getGroupID());
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * このクラスのテスト用メインメソッドです。
	 * 
	 * 
	 * @param  args
	 * 
	 */
	public static void main(String[] args) throws
		SQLException, Exception {
		User user = new User("testuser","testuser",4);
		user.setUserID("testuser");
		user.setMail("testuser@mail.example");
		user.setBirthday("1970/1/1");
		user.setBlood("A");
		user.setEmployeeNum("0001");
		user.setPost("E本");
		user.setBelong("GK");
		user.setExtNum("000");
		user.setOther1("びこう１");
		user.setOther2("びこう２");
		user.setOther3("びこう３");
		user.setOther4("びこう４");

		jp.co.caldabex.nanako.admin.model.RadiusAttribute ra = new jp.co.caldabex.nanako.admin.model.RadiusAttribute();
		ra.setMapValueInput("こていち");
		// INPUT selects the fixed-value branch, so this prints the MapValueInput text and makes no
		// database call.
		ra.setMapValue("INPUT");

		String[] groupCache = null;
		System.out.println(createMapValue(user, ra, new NanakoDB(), groupCache));
	}
}
