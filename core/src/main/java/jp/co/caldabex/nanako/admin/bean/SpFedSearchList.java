/*
 * Reads SP federation attribute rows from nanakodb through CachedBean and turns their raw columns
 * into display text. A caller builds the query from a SpFedSearchCondition or a raw SQL string, or
 * uses the count-only default query. The getters then read federation_type and federation_value
 * from the current row. Type code "1" maps the stored value through SpFedMap. Type code "2" shows
 * the stored value as is.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.util.ResourceBundle;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.admin.AdminServlet;
import jp.co.caldabex.nanako.admin.model.SpFedSearchCondition;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * 連携属性　一覧表示ためのBean
 */
public class SpFedSearchList extends CachedBean {
	/**
	 * Loaded once per instance with the admin locale at construction; getFederationType labels
	 * follow that locale.
	 */
	ResourceBundle rbSpfed  = ResourceBundle.getBundle("spfed", AdminServlet.getAdminLocale());

    /**
     * コンストラクタ（SPフェデレーションの連携属性の件数を取得する）
     * @throws CommonException
     * @throws SQLException
     * @throws Exception
     */
    public SpFedSearchList() throws CommonException, SQLException,Exception  {
        // Selects only a count, so federation_type and federation_value are not columns of this
        // result.
        super("nanakodb", "SELECT COUNT(1) FROM sp_federation sf,sp_info si WHERE sf.sp_id = si.sp_id");
    }

	public SpFedSearchList(String strSql) throws CommonException, SQLException,Exception  {
	    super("nanakodb", strSql);
	}

    public SpFedSearchList(SpFedSearchCondition condition) throws CommonException, SQLException,Exception  {
        super("nanakodb", condition.getSql4Spfederation());
    }

	/*****************************************************************************
	* getter
	*****************************************************************************/

	/**
	 * 連携属性　連携タイプ
	 * @return
	 * @throws SQLException
	 */
    public String getFederationType() throws SQLException {
    	String fType = "";

    	String codefType = getString("federation_type");

    	// Any code other than "1" or "2", null included, yields the empty string.
    	if ( "1".equals(codefType) ) {
    		fType = rbSpfed.getString("lb.attributeSMX");
    	} else if ( "2".equals(codefType) ) {
    		fType = rbSpfed.getString("lb.externalID");
    	}
    	return fType;
    }

	/**
	 * 連携値をHTML用にエスケープして返す
	 * @return String
	 * @throws SQLException
	 */
    public String getFederationValueForHtml() throws SQLException {
    	String fValue = getFederationValue();
        if ( fValue != null &&
                !fValue.equals("") ) {
            // Escaping runs first, so the space entities inserted afterwards are not escaped
            // again; each space is replaced.
            String chgVal =  Utilities.HTMLEscape(fValue).replaceAll(" ", "&nbsp");
            return chgVal;
        }
    	// A null or empty value becomes a non-breaking space, so the HTML result is never empty.
    	return "&nbsp;";
    }

	/**
	 * 連携属性　連携値
	 * @return
	 * @throws SQLException
	 */
    public String getFederationValue() throws SQLException {
    	String fValue = "";

    	String codefType = getString("federation_type");

    	if ( "1".equals(codefType) ) {
    		// A new SpFedMap is built on every call, using the admin locale from Utilities.
    		SpFedMap bspfedMap = new SpFedMap(Utilities.getAdminLocale());
    		fValue = bspfedMap.getKeyString(getString("federation_value"));
    	} else if ( "2".equals(codefType) ) {
    		// External-ID values are returned exactly as stored.
    		fValue = getString("federation_value");
    	}
    	return fValue;
    }


}
