/*
 * Wraps one log query result as a CachedBean. Either constructor hands the pool base name, the SQL
 * and the pool count to the superclass, which runs the query. getMSG then reads a column of the
 * current row and maps its stored code to display text through the log message properties.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * アクセスログ（access_log）・操作ログ（operation_log）の検索結果を保持するbeanクラス。<br>
 * ログ用プール（logdb1、失敗時はlogdb2）で実行します。検索結果はセッション"LOGS"に保持されます。
 */
public class Log extends CachedBean implements Cloneable {

    private static final long serialVersionUID = 1L;

    /** ログ用プール名（番号なし） */
    private static final String LOG_DB = "logdb";

    /** ログ用プールの数 */
    private static final int LOG_DB_NUM = 2;

    /**
     * 行のない検索結果を作ります（列の並びはLogSearch.getSearchQueryと同じ）。
     */
    public Log() throws CommonException, Exception
    {
        super( LOG_DB,
               "select to_char(TIME_STAMP,'yyyy-mm-dd hh24:mi:ss.ms') AS TIME_STAMP ,INFO_ORIGIN,LOGIN_ID,GROUP_ID,IP_ADDRESS,ACTION,STATUS,OTHER from access_log limit 0",
               LOG_DB_NUM );
    }

    /**
     * 指定したSQL文（LogSearch.getSearchQueryが作るもの）で検索します。
     * @param strQuery 実行するＳＱＬ文
     */
    public Log( String strQuery ) throws CommonException, Exception
    {
        super( LOG_DB, strQuery, LOG_DB_NUM );
    }

    /**
     * 指定した列のメッセージコード（ACTION、STATUSなど）を、ログメッセージのプロパティで文字列に変換して返します。<br>
     * プロパティにないコードはそのまま返します。
     * @param columnName 列名
     * @return メッセージ文字列
     */
    public String getMSG( String columnName ) throws SQLException, CommonException
    {
        String code = getString( columnName );
        // Null and empty codes both give an empty string, without any property lookup.
        if ( code == null || code.equals( "" ) ) {
            return "";
        }
        String msg = Utilities.getLogProperty( code );
        return ( msg != null ) ? msg : code;
    }

    /**
     * 同じ行を持ち、カーソルだけ別に動くコピーを返します。
     */
    @Override
    public Object clone()
    {
        try {
            return super.clone();
        } catch ( CloneNotSupportedException ex ) {
            // CloneNotSupportedException is a checked exception, so it is rethrown as an unchecked
            // InternalError and clone keeps a signature with no throws clause.
            throw new InternalError( ex.toString() );
        }
    }
}
