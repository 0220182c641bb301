package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * SP INFO エンティティ
 * 
 */
public class SPInfo extends CachedBean {

	// properties
	static ResourceBundle rbCommon = ResourceBundle.getBundle("common_admin", Utilities.getAdminLocale());

	// SQL文のパターン（初期化位置）
	private final static String SQL_BASE //
			= "select SP_ID,SP_NAME,sp_info.SP_KIND,sp_kind.SP_KIND_NAME,ACCESS_PATH," //
					+ "SP_SUMMARY,SP_METADATA,SP_METADATA_REGIST_DATE,SP_METADATA_FILENAME" //
					+ ",SAML_ASSERTION_TERM,INVALID_FLAG" //
					+ " from sp_info" +
					" inner join sp_kind on sp_info.SP_KIND = sp_kind.SP_KIND";
	
	// SQL文のパターン（WHERE句 SP IDのリスト指定、INVALID項目削除）
	private final static String SQL_WHERE_SP_ID_LIST = " where sp_info.SP_ID in ({0})" + " and INVALID_FLAG != ''1''";
	
	// SQL文のパターン（WHERE句 SP IDの指定。無効項目も対象にする）
	private final static String SQL_WHERE_SP_ID = " where sp_info.SP_ID = {0,number,#}";

	// SQL文のパターン（ORDER句 指定フィールド指定）
	private final static String SQL_ORDER = " order by {0}";
	
	// SP一覧取得時のデフォルトソート
	private final static String SQL_ORDER_DEFAULT = " order by SP_ID ASC";

	// 無効時のSP IDエラーID
	private final static int ERROR_ID = -1;
	
	// DB NAME
	private static final String NANAKODB = "nanakodb";

	// フィールド名（SP_ID）
	public final static String SP_ID = "SP_ID";

	// フィールド名（SP_NAME）
	public final static String SP_NAME = "SP_NAME";

	// フィールド名（SP_KIND　CODE)
	public final static String SP_KIND = "SP_KIND";
	
	// フィールド名（SP_KIND NAME)
	public final static String SP_KIND_NAME = "SP_KIND_NAME";

	// フィールド名（ACCESS_PATH)
	public final static String ACCESS_PATH = "ACCESS_PATH";
	
	// フィールド名（SP_SUMMARY）
	public final static String SP_SUMMARY = "SP_SUMMARY";

	// フィールド名（SP_METADATA）
	public final static String SP_METADATA = "SP_METADATA";

	// フィールド名（SP_METADATA_REGIST_DATE）
	public final static String SP_METADATA_REGIST_DATE = "SP_METADATA_REGIST_DATE";
	
	// フィールド名（SP_METADATA_FILENAME）
	public final static String SP_METADATA_FILENAME = "SP_METADATA_FILENAME";

	// フィールド名（SAML_ASSERTION_TERM）
	public final static String SAML_ASSERTION_TERM = "SAML_ASSERTION_TERM";
	
	// フィールド名（INVALID）
	public final static String INVALID_FLAG = "INVALID_FLAG";

	// フィールド値（無効（TRUE））
	public final static String INVALID = "1";

	// フィールド値（有効（FALSE））
	public final static String VALID = "0";

	// フィールド値（有効NO）
	public final static int VALID_NO = 0;

	
	/**
	 * コンストラクタ
	 * @throws CommonException カスタム例外 
	 * @throws SQLException JDBC例外 
	 * @throws Exception Java例外
	 */
	public SPInfo() throws CommonException, SQLException, Exception {
		// There is no where clause, so every SP is selected, invalid ones included, sorted by
		// SP_ID.
		super(NANAKODB, SQL_BASE + SQL_ORDER_DEFAULT);
		
		// 初期化
		first();
	}

	/**
	 * コンストラクタ
	 * @param spIdList SP_ID LIST
	 * @param order 並び替え順
	 * @throws CommonException カスタム例外 
	 * @throws SQLException JDBC例外 
	 * @throws Exception Java例外
	 */
	public SPInfo(int[] spIdList, String order) throws CommonException, SQLException, Exception {
		// Unlike the other constructors, this one does not call first(). The order text is
		// inserted into the order by clause as given.
		super(NANAKODB, SQL_BASE + createWhere(spIdList) + MessageFormat.format(SQL_ORDER, order));
	}

	/**
	 * where句作成
	 * @param spIdList SP_ID LIST
	 * @return Where句
	 */
	private static String createWhere(int[] spIdList) {
		// A null list adds no where clause, so every SP is selected, invalid ones included.
		if (spIdList == null)
			return "";

		// MessageFormat turns the doubled quotes in ''1'' into '1', giving "INVALID_FLAG != '1'".
		// A non-null list therefore excludes invalid SPs.
		return MessageFormat.format(SQL_WHERE_SP_ID_LIST, Utilities.getArrayInt2String(spIdList, ERROR_ID));
	}

	/**
	 * コンストラクタ SQL文での指定
	 * @throws CommonException カスタム例外 
	 * @throws SQLException JDBC例外 
	 * @throws Exception Java例外
	 */
	public SPInfo(String strSql) throws CommonException, SQLException, Exception {
		super(NANAKODB, strSql);

		// 初期化
		first();
	}

	/**
	 * コンストラクタ
	 * @param spId 対象SP ID
	 * @throws CommonException カスタム例外 
	 * @throws SQLException JDBC例外 
	 * @throws Exception Java例外
	 */
	public SPInfo(int spId) throws CommonException, SQLException, Exception {
		// The number,# pattern stops locale grouping, so 12345 becomes "12345" rather than
		// "12,345". There is no INVALID_FLAG filter, so an invalid SP is still found.
		super(NANAKODB, SQL_BASE + MessageFormat.format(SQL_WHERE_SP_ID, Integer.valueOf(spId)));

		// 初期化
		first();
	}

	/**
	 * SPメタデータ中のSPメタデータ全文取得
	 *
	 * @return the string for sPMETADATA
	 * @throws Exception Java例外
	 */
	public String getStringForSPMETADATA() throws Exception {
		byte[] bMfile = {};
		String strMfile = "";
				
		bMfile = this.getBytes(SPInfo.SP_METADATA);
		// 長さが正なら文字列に変換し、そうでなければ""を返す
		if (bMfile.length > 0) {
			// The bytes are decoded with the platform default charset.
			strMfile = new String(bMfile);
		}
		return strMfile;
	}
	
	/**
	 * SP ID 選択状態を返す
	 *
	 * @param spId セッション上のSP ID値
	 * @return "" or selected
	 */
	public String getSelectOptionForSPID(int spId) throws SQLException {

		int iSpId = 0;
		String strSelectOption = "";

		// This reads SP_ID from the current row, so the cursor must already be on the row being
		// rendered.
		iSpId = this.getInt(SPInfo.SP_ID);

		//セッション上のSP IDと一致すればselected。
		if (iSpId == spId)
			strSelectOption = "selected";

		return strSelectOption;
	}
	
	/**
	 * 無効フラグの取得（TRUE、FALSEの漢字取得）
	 * @return Invalid_flag 無効フラグ
	 * @throws Exception Java例外
	 */
	public String getInvalid_flag() throws Exception {
		String strInvalid_flag = this.getString(SPInfo.INVALID_FLAG);
		
		// Only "1" gives lb.batsu_false. "0" and any other value give lb.maru_true.
		if (strInvalid_flag.equals(SPInfo.INVALID)) {
			return rbCommon.getString("lb.batsu_false");
		} else {
			return rbCommon.getString("lb.maru_true");
		}


	}

}
