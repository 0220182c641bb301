/*
 * Reads rows from the dirdb source. The default query takes CANDIDATE_SPOOL ordered by USER_ID and
 * adds four constant columns, while the other constructor runs whatever SQL the caller passes
 * against the same source.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;

/**
 * candidate_spoolテーブルを読み込むためのbeanクラスです。
 */
public class Directory extends CachedBean {

    /**
     * コンストラクタ
     */
    public Directory() throws Exception {
        super( "dirdb",
        "SELECT CONFIG_NAME,DN,USER_ID,NAME,MAIL,POST,BELONG,POST_CD,BIRTHDAY,BLOOD,LOGIN_ID,REG_USER_ID,REG_LOGIN_ID,REG_OPTION," +
        "'' AS LIST_NAME," +
        "'' AS LIMIT_DATE," +
        "4 AS METHOD," +
        "'10' AS ERR_FLAG " +
        "FROM CANDIDATE_SPOOL ORDER BY USER_ID" );
    }

    /**
     * コンストラクタ
     * @param sqlStrings SQL文
     * @throws Exception
     */
    public Directory( String sqlStrings ) throws Exception {
        super( "dirdb", sqlStrings );

    }

}
