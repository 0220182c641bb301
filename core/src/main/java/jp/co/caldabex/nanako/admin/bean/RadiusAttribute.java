/*
 * Queries the radius_attribute table through CachedBean, with a row filter chosen by the
 * constructor, and exposes the current row both as screen strings for INVALID_FLAG and as
 * RadiusAttribute models. get converts one row, and the two list methods rewind and call it for
 * each row, either grouping the models by CLIENT_ID or keeping them in query order.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * 特殊対応画面のモデルです。
 * 
 *
 */
public class RadiusAttribute extends CachedBean{

	/**
	 * Loaded once when the class is first used, with the admin locale, and shared by every
	 * instance for the flag labels.
	 */
	static ResourceBundle rbCommon = ResourceBundle.getBundle("common_admin", Utilities.getAdminLocale());

	/**
	 * 削除されていない全件を ATTRIBUTE_ID 順に取得するSQLです。
	 */
    public static final String GET_ALL_DATA_SQL = "select ATTRIBUTE_ID,CLIENT_ID,ATTRIBUTE_NAME,"
        + "ATTRIBUTE_KEY,MAP_VALUE,MAP_VALUE_INPUT,INVALID_FLAG,"
        + "REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from radius_attribute where DELETE_FLAG!='1' order by ATTRIBUTE_ID";

	/**
	 * コンストラクタです。
	 * 
	 * @throws  Exception
	 * 
	 */
    public RadiusAttribute() throws Exception {
        // Unlike the other constructors, this one keeps only rows whose DELETE_FLAG is null and
        // sets no ordering.
        super("nanakodb", "select ATTRIBUTE_ID,CLIENT_ID,ATTRIBUTE_NAME,"
            + "ATTRIBUTE_KEY,MAP_VALUE,MAP_VALUE_INPUT,INVALID_FLAG,"
            + "REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from radius_attribute where DELETE_FLAG is null");
    }

	/**
	 * コンストラクタです。
	 * 
	 * @param   sqlStrings
	 * @throws  Exception
	 * 
	 */
    public RadiusAttribute(String sqlStrings) throws Exception {
        // Runs the given SQL as is; get reads ATTRIBUTE_ID, ATTRIBUTE_NAME, ATTRIBUTE_KEY,
        // MAP_VALUE, MAP_VALUE_INPUT and INVALID_FLAG, so the SQL must return those columns, as
        // GET_ALL_DATA_SQL does.
        super("nanakodb", sqlStrings);
    }

	/**
	 * コンストラクタです。
	 * 
	 * @param   clientId
	 * @throws  Exception
	 * 
	 */
    public RadiusAttribute(int clientId) throws Exception {
        super("nanakodb", "select ATTRIBUTE_ID,CLIENT_ID,ATTRIBUTE_NAME,"
            + "ATTRIBUTE_KEY,MAP_VALUE,MAP_VALUE_INPUT,INVALID_FLAG,"
            + "REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from radius_attribute where DELETE_FLAG!='1' and CLIENT_ID = "
            + clientId + " order by ATTRIBUTE_ID");
    }

	/**
	 * コンストラクタです。
	 * 
	 * @param   clientId	
	 * @param   attributeId
	 * @throws  Exception
	 * 
	 */
    public RadiusAttribute(int clientId, int attributeId) throws Exception {
        super("nanakodb", "select ATTRIBUTE_ID,CLIENT_ID,ATTRIBUTE_NAME,"
            + "ATTRIBUTE_KEY,MAP_VALUE,MAP_VALUE_INPUT,INVALID_FLAG,"
            + "REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from radius_attribute where DELETE_FLAG!='1' and CLIENT_ID = "
            + clientId + " and ATTRIBUTE_ID = " + attributeId);
    }

	/**
	 * 画面表示用にＯＮＯＦＦのＯとＸを表示します。
	 * 
	 * @return	入力文字列（画面表示用）
	 * @throws	SQLException
	 * 
	 */
    public String getInvalid_flag() throws SQLException {
        String invalid_flag = getString("INVALID_FLAG");
        // Only the exact string "1" yields the lb.batsu_false label; null or any other value
        // yields lb.maru_true.
        if (invalid_flag != null && invalid_flag.equals("1"))
            return rbCommon.getString("lb.batsu_false");
        else
            return rbCommon.getString("lb.maru_true");
    }

	/**
	 * HTMLのCHECKBOXパーツが選択済みになります。
	 * 
	 * @return	入力文字列（画面表示用）
	 * @throws	SQLException
	 * 
	 */
    public String getInvalid_flagChecked() throws SQLException {
        String invalid_flag = getString("INVALID_FLAG");
        // The leading space lets the result be appended straight into an input tag; null or
        // anything other than "1" gives an empty string.
        if (invalid_flag != null && invalid_flag.equals("1"))
            return " checked";
        else
            return "";
    }
    
	/**
	 * 1件取得用のDBアクセスです。
	 * 
	 * @return	RadiusAttributeモデル（通常のモデル）
	 * @throws	SQLException
	 * @throws	Exception
	 * 
	 */
    public jp.co.caldabex.nanako.admin.model.RadiusAttribute get() throws SQLException,Exception{
    	// Copies the current row without moving the cursor; CLIENT_ID, the dates and UPDATE_ID are
    	// not carried into the model.
    	jp.co.caldabex.nanako.admin.model.RadiusAttribute model =
    		new jp.co.caldabex.nanako.admin.model.RadiusAttribute();
        model.setAttributeId(getInt("ATTRIBUTE_ID"));
        model.setAttributeName(getString("ATTRIBUTE_NAME"));
        model.setAttributeKey(getString("ATTRIBUTE_KEY"));
        model.setMapValue(getString("MAP_VALUE"));
        model.setMapValueInput(getString("MAP_VALUE_INPUT"));
        // "1" becomes true and every other value, null included, becomes false.
        if ("1".equals(getString("INVALID_FLAG")))
			model.setInvalidFlag(new Boolean(true));
        else
			model.setInvalidFlag(new Boolean(false));
        return model;
    }

    /**
     * 複数件取得します。
     * @return  client_idをKeyに登録されたリストに、LIst<RadiusAttribute>形式の結果を返却
     * @throws  Exception
     */
	public HashMap getListByHashMap() throws Exception {
		HashMap map = new HashMap();
		beforeFirst();
		while(next()){
			jp.co.caldabex.nanako.admin.model.RadiusAttribute model = get();
			String strClientId = getString("CLIENT_ID");
			// Rows that share a CLIENT_ID string end up in one list in cursor order; for example,
			// two rows of client 5 give the key "5" mapped to a two-element list, and putting the
			// same list back on each row does no harm.
			ArrayList list = (ArrayList) map.get(strClientId);
			if (list == null) list = new ArrayList();
			list.add(model);
			map.put(strClientId,list);
		}
		return map;
	}
	
    /**
     * 全件取得します。
     * @return  LIst<RadiusAttribute>形式の結果を返却
     * @throws  Exception
     */
	public ArrayList getListByArrayList() throws Exception {
		ArrayList list = new ArrayList();
		// Rewinding makes the list start at the first row even if the cursor was moved before.
		beforeFirst();
		while(next()){
			jp.co.caldabex.nanako.admin.model.RadiusAttribute model = get();
			list.add(model);
		}
		return list;
	}

}
