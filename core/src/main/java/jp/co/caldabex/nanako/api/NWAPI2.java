/*
 * Builds form-encoded command strings for the authentication server and returns the reply objects
 * it produces. Most methods create an NWAPI2_Data holder, send a PARAM1 command plus URL-encoded
 * arguments to the APIcommandServer servlet through comminucateAuthNWAPI2 from NWAPI_BASE, and
 * cast the holder's object to the expected RO type. getNews2 and the user lookups go through
 * comminucateAuth with a login ID instead, so the server is chosen from that ID and status and
 * message are written into a fresh RO object. getSP and getSPFederation store an RO carrying the
 * exception when the holder has an exception but no object.
 */
package jp.co.caldabex.nanako.api;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import jp.co.caldabex.nanako.api.data.NWAPI2_Data;
import jp.co.caldabex.nanako.common.RO_ACL;
import jp.co.caldabex.nanako.common.RO_NASINFO;
import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.common.RO_SCL;
import jp.co.caldabex.nanako.common.RO_SP;
import jp.co.caldabex.nanako.common.RO_SPFederation;
import jp.co.caldabex.nanako.common.RO_SSO;
import jp.co.caldabex.nanako.common.RO_USER;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * APIに関する処理を実行します。<br>
 * このクラスはNanakoAPI2に対応しています。<br>
 * <br>
 * 認証サーバーに対して各種情報の取得・変更の問い合わせを行います。<br>
 */
public class NWAPI2 extends NWAPI_BASE{


    /**
     * Set by the static block once init() has run; class initialisation happens once per class
     * loader, so init() runs a single time before any method of this class is used.
     */
    private static boolean AVAILABLE = false;
    private static Logger log = Logger.getLogger(  NWAPI2.class.getName() );
    // ログレベルのキャッシュ（実行中のレベル変更は反映されない）
    private static boolean LOG_DEBUG = log.isDebugEnabled();
    private static boolean LOG_INFO = log.isInfoEnabled();

    // 初期化処理を静的メソッドに集約する
    static{
        if (!AVAILABLE) {
            init();
            AVAILABLE = true;
        } else if(LOG_DEBUG){
            log.debug( "NWAPI2 InitZumi." );
        }
    }

    /**
     * init() only writes a debug log; being static and called from the static block, anything
     * added here runs during class loading.
     */
    static void init() {
        if (LOG_DEBUG) log.debug( "NWAPI2 Start Init." );
    }


    /**
     * ACLに関する情報を取得します。
     * @throws Exception 
     */
    public RO_ACL getACL() throws Exception {
    	// Delegates with an empty login ID, which URL-encodes to nothing, so PARAM2 is sent with
    	// no value.
    	return getACL("");
    }

    public RO_ACL getACL(String LoginIDdom) throws Exception {
        if (LOG_INFO) log.info( "nwapi2.getACL Start ( " + LoginIDdom  + " )");
        NWAPI2_Data nw2_data = new NWAPI2_Data();
        StringBuilder sbMessage = new StringBuilder( );
        sbMessage.append( "PARAM1=getACL&PARAM2=" );
        // Example: LoginIDdom "a b@x" is encoded as a+b%40x, giving PARAM1=getACL&PARAM2=a+b%40x;
        // a null ID makes URLEncoder.encode throw before any request is sent.
        sbMessage.append(URLEncoder.encode( LoginIDdom, "UTF-8" ));
		
        // The boolean result is not checked; any error stays inside nw2_data, and the cast below
        // succeeds only if the holder contains an RO_ACL or null.
        comminucateAuthNWAPI2( nw2_data, "APIcommandServer", sbMessage.toString() );

        if (LOG_INFO) log.info( "nwapi2.getACL Exit ( "  + LoginIDdom  + " )");
        sbMessage = null;
        return (RO_ACL)nw2_data.getObj();
    }

    /**
     * NAS情報を取得します。
     * @throws MalformedURLException
     */
    public RO_NASINFO getNasInfo() throws MalformedURLException {
        if (LOG_INFO) log.info( "nwapi2.getNasInfo Start." );
        NWAPI2_Data nw2_data = new NWAPI2_Data();
        // No arguments are needed, so the request is the fixed string PARAM1=getNASINFO.
        comminucateAuthNWAPI2( nw2_data, "APIcommandServer", "PARAM1=getNASINFO" );
        if (LOG_INFO) log.info( "nwapi2.getNasInfo Exit." );
        return (RO_NASINFO)nw2_data.getObj();
    }


    /**
     * シングルサインオン情報を取得します。
     * @throws Exception
     */
    public RO_SSO getSSO( String LoginIDdom ) throws Exception {
        if (LOG_INFO) log.info( "nwapi2.getSSO Start ( " + LoginIDdom  + " )");
        NWAPI2_Data nw2_data = new NWAPI2_Data();
        StringBuilder sbMessage = new StringBuilder( );
        sbMessage.append( "PARAM1=getSSO&PARAM2=" );
        sbMessage.append(URLEncoder.encode( LoginIDdom, "UTF-8" ));
        comminucateAuthNWAPI2( nw2_data, "APIcommandServer", sbMessage.toString() );

        if (LOG_INFO) log.info( "nwapi2.getSSO Exit ( "  + LoginIDdom  + " )");
        sbMessage = null;
        return (RO_SSO)nw2_data.getObj();
    }
    
    /**
     * シングルサインオン情報を変更します。
     * @throws Exception
     */
    public RO_SSO setSSO( String LoginIDdom, int sso_ctl_no, String param, String param2 ) throws Exception {
        if (LOG_INFO) log.info( "nwapi2.setSSO Start ( " + LoginIDdom  + "," +sso_ctl_no+ " )");
        NWAPI2_Data nw2_data = new NWAPI2_Data();
        StringBuilder sbMessage = new StringBuilder( );
        // Example: LoginIDdom "a b@x", sso_ctl_no 3, param null and param2 "y" produce
        // PARAM1=setSSO&PARAM2=a+b%40x&PARAM3=3&PARAM4=&PARAM5=y; null params become empty values,
        // while a null LoginIDdom still fails in the encoder.
        sbMessage.append( "PARAM1=setSSO&PARAM2=" );
        sbMessage.append(URLEncoder.encode( LoginIDdom, "UTF-8" ));
        sbMessage.append( "&PARAM3=" );
        sbMessage.append(URLEncoder.encode( Integer.toString( sso_ctl_no ), "UTF-8" ));
        sbMessage.append( "&PARAM4=" );
        sbMessage.append(URLEncoder.encode( (param==null)?"":param, "UTF-8" ));
        sbMessage.append( "&PARAM5=" );
        sbMessage.append(URLEncoder.encode( (param2==null)?"":param2, "UTF-8" ));
        comminucateAuthNWAPI2( nw2_data, "APIcommandServer", sbMessage.toString() );

        if (LOG_INFO) log.info( "nwapi2.setSSO Exit ( "  + LoginIDdom +"," +sso_ctl_no+ " )");
        sbMessage = null;
        return (RO_SSO)nw2_data.getObj();
    }
    
    /**
     * SCL情報を取得します。
     * @throws Exception
     */
    public RO_SCL getSCL( String LoginIDdom ) throws Exception {
        if (LOG_INFO) log.info( "nwapi2.getSCL Start ( " + LoginIDdom  + " )");
        NWAPI2_Data nw2_data = new NWAPI2_Data();
        StringBuilder sbMessage = new StringBuilder( );
        sbMessage.append( "PARAM1=getSCL&PARAM2=" );
        sbMessage.append(URLEncoder.encode( LoginIDdom, "UTF-8" ));
        comminucateAuthNWAPI2( nw2_data, "APIcommandServer", sbMessage.toString() );

        if (LOG_INFO) log.info( "nwapi2.getSCL Exit ( "  + LoginIDdom  + " )");
        sbMessage = null;
        return (RO_SCL)nw2_data.getObj();
    }

    /**
     * お知らせに関する情報を取得します。
     * 
     * @throws Exception 
     */
    public RO_NEWS getNews( String loginId ) throws Exception {
        if (LOG_INFO) log.info( "nwapi2.getNews Start ( " + loginId + " )");
        NWAPI2_Data nw2_data = new NWAPI2_Data();
		StringBuilder sbMessage = new StringBuilder( );
        sbMessage.append( "PARAM1=getNews&PARAM2=" );
        sbMessage.append(URLEncoder.encode( loginId, "UTF-8" ));
        comminucateAuthNWAPI2( nw2_data, "APIcommandServer", sbMessage.toString() );

        if (LOG_INFO) log.info( "nwapi2.getNews Exit ( " + loginId  + " )");
        sbMessage = null;
        return (RO_NEWS)nw2_data.getObj();
    }
    
    /**
     * 文字コードを指定してお知らせに関する情報を取得します。
     * @throws Exception
     */
    public RO_NEWS getNews2( String loginId, String encode ) throws Exception {
        if (LOG_INFO) log.info( "nwapi2.getNews2 Start ( " + loginId + ","+ encode + " )");

		// Unlike getNews, this request is routed by loginId through comminucateAuth, which picks
		// the server for that ID.
		StringBuilder sbMessage = new StringBuilder( );
        sbMessage.append( "PARAM1=getNews&PARAM2=" );
        sbMessage.append(URLEncoder.encode( loginId, "UTF-8" ));
        sbMessage.append( "&PARAM3=char" );
        // encodeはURLエンコードせずにそのまま付加する
        sbMessage.append( "&PARAM4="+encode );

        RO_NEWS ro = new RO_NEWS();
        // comminucateAuth returns the object it was given on every path, so ro is the same
        // instance, now carrying the reply's status and message.
        ro = (RO_NEWS)comminucateAuth( ro, loginId, "APIcommandServer", sbMessage.toString() );

        if (LOG_INFO) log.info( "nwapi2.getNews2 Exit ( " + loginId + ","+ encode + " )");
        sbMessage = null;
        return ro;
    }
    
    
    /**
     * Service Provider 情報を取得します。
     */
    public RO_SP getSP() {
        if (LOG_INFO) log.info( "nwapi2.getSP Start()" );
        
        NWAPI2_Data nw2_data = new NWAPI2_Data();
        comminucateAuthNWAPI2( nw2_data, "APIcommandServer", "PARAM1=getSP" );
        // When the transport recorded an exception and nothing was decoded, callers get an RO_SP
        // holding that exception instead of null.
        if( nw2_data.isException() && nw2_data.getObj() == null ){
            RO_SP ro = new RO_SP();
            ro.setException( nw2_data.getException() );
            nw2_data.setObj( ro );
        }

        if (LOG_INFO) log.info( "nwapi2.getSP Exit()" );
        return (RO_SP)nw2_data.getObj();
    }

    public RO_SPFederation getSPFederation( String loginId, int spno ) {
        if (LOG_INFO) log.info( "nwapi2.getSPFederation Start(" + loginId + "," + spno + ")" );
        
        NWAPI2_Data nw2_data = new NWAPI2_Data();
        // A null or empty loginId or a spno of zero or less is rejected locally with code SPC011
        // and no request is made; for example spno 0 returns at once.
        if( loginId == null || loginId.equals("") || spno <= 0 ){
            RO_SPFederation ro = new RO_SPFederation();
            ro.setException( new CommonException("SPC011") );
            nw2_data.setObj( ro );
        }else{
            StringBuilder sbMessage = new StringBuilder( );
            try {
                sbMessage.append( "PARAM1=getSPFederation&PARAM2=" );
                sbMessage.append(URLEncoder.encode( loginId, "UTF-8" ));
                sbMessage.append( "&PARAM3=" );
                // spno is appended as a plain decimal: loginId "u1" and spno 5 give
                // PARAM1=getSPFederation&PARAM2=u1&PARAM3=5.
                sbMessage.append( spno );
                comminucateAuthNWAPI2( nw2_data, "APIcommandServer", sbMessage.toString() );
                if( nw2_data.isException() && nw2_data.getObj() == null ){
                    RO_SPFederation ro = new RO_SPFederation();
                    ro.setException( nw2_data.getException() );
                    nw2_data.setObj( ro );
                }
            }
            catch (UnsupportedEncodingException e) {
                // The encoder is the only source of this checked exception here; it is stored as
                // an RO with code SPC009, so the method declares no exception.
                log.fatal("URLEncoder.encode:" + e);
                RO_SPFederation ro = new RO_SPFederation();
                ro.setException( new CommonException("SPC009", e ));
                nw2_data.setObj( ro );
            }
            
        }
        
        if (LOG_INFO) log.info( "nwapi2.getSPFederation Exit(" + loginId + "," + spno + ")" );
        return (RO_SPFederation)nw2_data.getObj();
    }

    /**
     * ユーザー情報を取得（uidから）
     */
    public RO_USER getUserByUID( String userId, String encode) throws Exception {
    	// The key name becomes the query parameter, so this sends user=<encoded id>.
    	return getUser( userId, "user", encode);
    }
    
    /**
     * ユーザー情報を取得（loginIDから）
     */
    public RO_USER getUserByLID( String loginId, String encode) throws Exception {
    	// Sends login=<encoded id> in the getUserInfo request.
    	return getUser( loginId, "login", encode);
    }

    /**
     * ユーザー情報を取得
     */
    private RO_USER getUser( String login_or_userId, String whichId, String encode ) throws Exception {
        if (LOG_INFO) log.info( "nwapi2.getUser Start ( " + login_or_userId + " )");
        
        NWAPI2_Data nw2_data = new NWAPI2_Data();
        // Both null and the empty string are caught here, so neither reaches URLEncoder or the
        // server.
        if( login_or_userId == null || login_or_userId.equals("") ){
            // IDが空の場合は空のRO_USERを返す。
            RO_USER ro = new RO_USER();
            nw2_data.setObj( ro );
        }else{
            StringBuilder sbMessage = new StringBuilder( );
            // The ID travels under the key chosen by the caller and encode is appended unencoded
            // as PARAM2: getUserByLID("u 1", "UTF-8") sends
            // PARAM1=getUserInfo&login=u+1&PARAM2=UTF-8.
            sbMessage.append( "PARAM1=getUserInfo&"+whichId+"=" );
            sbMessage.append( URLEncoder.encode( login_or_userId, "UTF-8" ) );
            sbMessage.append( "&PARAM2=" + encode  );

            RO_USER ro = new RO_USER();
            ro = (RO_USER)comminucateAuth( ro, login_or_userId, "APIcommandServer", sbMessage.toString() );
            // Returns from inside this branch, so the Exit log below is written only in the
            // blank-ID case.
            return ro;
        }
        if (LOG_INFO) log.info("nwapi2.getUser Exit ( " + login_or_userId + " )");
        return (RO_USER)nw2_data.getObj();
    }



}
