/*
 * Loads SP kind rows (code and name) from the nanakodb database through the CachedBean base,
 * calling first() right after each query. getSelectOptionForSPKind then compares the current row's
 * SP_KIND with a requested kind to mark an HTML option.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.CommonException;

/**
 * SP種類 Bean
 */
public class SPKind extends CachedBean {
    public SPKind() throws CommonException, SQLException,Exception  {
        super("nanakodb", "select SP_KIND,SP_KIND_NAME from sp_kind order by SP_KIND");
        first();
    }
	public SPKind(String strSql) throws CommonException, SQLException,Exception  {
        super("nanakodb", strSql);
        first();
    }

    /*
    *　SPKindの指定：SP_KIND
    */
    public SPKind(int kind) throws CommonException, SQLException,Exception  {
        // The kind is appended as an int, so the literal needs no quoting.
        super("nanakodb", "select SP_KIND,SP_KIND_NAME from SP_KIND where SP_KIND=" + kind);
        first();
    }

    /**
     * SP_KIND select option文字列を取得する。
     * @param spkind
     * @return String
     * @throws SQLException
     *
     */
    public String getSelectOptionForSPKind(int spkind) throws SQLException {
    	int iSpKind = 0;
        String strSelectOption = "";

        iSpKind = getInt("SP_KIND");
        // Returns "selected" only on an exact match (current row 3, spkind 3); otherwise the empty
        // string.
        if (iSpKind  == spkind) {
            strSelectOption = "selected";
        }
        return strSelectOption;
    }
}
