/*
 * A snapshot of a request taken while the user is held for login, kept so the request can later be
 * sent to the backend through the BackendDecorator getters. The constructor copies the method and
 * query from the servlet request, and takes the connect URL, relative path and permission from the
 * ACL result. For a POST it keeps the request's input stream rather than reading the body. All
 * fields are final, so the snapshot does not change after construction. It also records the full
 * original URL with its query string.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import jp.co.caldabex.securitybox.gsb.acl.Permission;
import jp.co.caldabex.securitybox.gsb.acl.ResultACL;
import jp.co.caldabex.securitybox.gsb.backend.BackendDecorator;

import org.apache.log4j.Logger;

/**
 * パブリック事前ユーザ認証の処理中に退避された実リクエストの情報です。
 */
public final class RequestKeep implements BackendDecorator
{
    /*------------------------------------
     *  Class Valiable
     *-----------------------------------*/

    /** ---- Loggging ---- */
    private static Logger logger = Logger.getLogger(RequestKeep.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();



    /*------------------------------------
     *  Instance Valiable
     * -----------------------------------*/

    /** アクセス情報 */
    private final Permission permission ;

    /** リクエスト情報 */
    private final String url ;
    private final String method ;
    private final String connectURL ;
    private final String relativePath ;
    private final String query ;
    private final String contentType ;
    private final int contentLength ;
    private final ServletInputStream stream ;



    /*====================================
     *  Constructor / Initialize Methods
     * ====================================*/

    /**
     * RequestKeep インスタンスを生成します。
     */
    RequestKeep(HttpServletRequest req, ResultACL resultACL)
    {
        method = req.getMethod();

        // URLパラメータ
        connectURL = resultACL.getConnectURL() ;
        relativePath = resultACL.getRelativePath() ;
        query = req.getQueryString() ;

        ServletInputStream temp = null;
        // Only POST bodies are captured. The stream is kept without being read, so the body stays
        // unconsumed until whoever replays the request reads it.
        if ("POST".equals(method)) {
            try {
                temp = req.getInputStream();
            }
            catch (IOException ex) {
                logger.error("POST Request Not Message Body");
                // temp=null のまま
            }
        }
        // GET requests, and POSTs whose stream could not be obtained, record no content type and a
        // length of -1, the servlet convention for an unknown length.
        if (temp == null) {       // ------ POST パラメータなしあるいはGET
            contentType = null;
            contentLength = -1;
            stream = null;
        }
        else {                    // ------ POST パラメータあり
            contentType = req.getContentType();
            // getContentLength itself returns -1 when the client sent no length, so -1 can also
            // appear for a POST with a stream.
            contentLength = req.getContentLength();
            stream = temp ;
        }
        permission = resultACL.getPermission() ;

        // URLの生成
        StringBuffer uri = req.getRequestURL() ;
        if (query != null) {
            uri.append('?').append(query) ;
        }
        url = uri.toString() ;

        logDebug() ;
    }




    /*======================================
     *  Debug Log
     * =====================================*/

    /**
     * リクエスト情報を debug ログに書き出します。
     * (ログレベルが debug の場合に実行する)
     */
    private void logDebug()
    {
        if (!LOGGER_DEBUG) {
            return;
        }

        logger.debug("==== RequestKeep Instance Information ====");
        logger.debug("Permission   : "+ permission);

        logger.debug("URL          : "+ url);
        logger.debug("Method       : "+ method);
        logger.debug("ConnectURL   : "+ connectURL);
        logger.debug("RelativePath : "+ relativePath);
        logger.debug("Query        : "+ query);

        logger.debug("ContentType  : "+ contentType);
        logger.debug("ContentLength: "+ contentLength);
        logger.debug("Stream       : "+ stream);
    }




    /*======================================
     *  [Accessor Methods]  情報の取得メソッド
     * =====================================*/

    /** [Get Method] 要求された操作の権限情報を返します。 */
    public Permission getPermission()  { return permission; }

    /** [Get Method] 元リクエストのURL (クエリ文字列付き) を返します。 */
    public String getURL()  { return url; }


    /*---------  Implements BackendDecorator Methods ---------*/

    /** [Get Method] リクエストメソッド */
    public String getMethod()  { return method; }

    /** [Get Method] プロキシURL (コネクト先URL) */
    public String getConnectURL()  { return connectURL; }

    /** [Get Method] プロキシ生成 PATH情報 (get / post用) */
    public String getRelativePath()  { return relativePath; }

    /** [Get Method] JavaのquesryString情報 (URLエンコード済み) */
    public String getQueryString()  { return query; }

    /** [Get Method] HTTP Contentヘッダ(元リクエストの content-type)情報 */
    public String getContentType()  { return contentType; }

    /** [Get Method] HTTP Contentヘッダ長(元リクエストの content-length)情報 */
    public int getContentLength()  { return contentLength; }

    /** [Get Method] HTTP POSTメッセージボディの入力ストリームオブジェクト */
    public ServletInputStream getInputStraem() throws IOException  { return stream; }

}
