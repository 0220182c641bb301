/*
 * Holds the server-selection and failover logic that the API classes use to send one request to
 * the authentication server. There are two paths. comminucateAuth, and comminucateAuthAddAlias,
 * which prefixes alias and servlet fields, resolve the target from a login ID and write status
 * codes into an RO_interface. comminucateAuthNWAPI2 resolves the target without an ID and fills an
 * NWAPI2_Data holder. Both loop: they ask the static NWAPI_DataManager for the current server,
 * send through a new NWAPI_BaseOneMessage, and on a network failure or a listed error code move
 * the manager to the next server and retry.
 */
package jp.co.caldabex.nanako.api;

import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import jp.co.caldabex.nanako.api.data.NWAPI2_Data;
import jp.co.caldabex.nanako.api.data.NWAPI_DataManager;
import jp.co.caldabex.nanako.api.data.NWAPI_LoginInfo;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Category;

/**
 * NWAPI基本クラス。<br>
 * 認証サーバーとの通信処理を行います。<br>
 */
public abstract class NWAPI_BASE {

    private static Category log = Category.getInstance(NWAPI_BASE.class);

    // ログレベルのキャッシュ
    private static final boolean LOG_DEBUG = log.isDebugEnabled();
    private static final boolean LOG_INFO  = log.isInfoEnabled();

    private static boolean AVAILABLE = false;
    static{
        if (!AVAILABLE) {
            init();
            AVAILABLE = true;
        } else if(LOG_DEBUG){
            log.debug( "NWAPI_BASE InitZumi ." );
        }
    }

    /**
     * Fetches the NWAPI_DataManager singleton; every other method here depends on _NWAPIDATA
     * having been set by this call during class loading.
     */
    static void init() {
        if (LOG_DEBUG) log.debug( "NWAPI_BASE Start Init." );

        _NWAPIDATA = NWAPI_DataManager.getInstance();
    }

    /**
     * Has no initializer, so the value assigned by init() in the earlier static block is kept;
     * Java runs static initializers in textual order, and an "= null" here would overwrite it.
     */
    private static NWAPI_DataManager _NWAPIDATA;



    // 接続先切り替え直前のステータスエラーの保存用。
    int ro_status = -3;
    String ro_emsg = null;

    /**
     * Overwritten by isNextConnect with the status and message of the reply that caused a server
     * switch; 70 and EM_SVR_DN are the same pair comminucateAuth sets when no server is available.
     */
    int oldRo_status = 70;
    String oldRo_emsg = "EM_SVR_DN";


    /**
     * ドメインセパレータ文字を取得する。<br>
     * @return ドメインセパレータ文字
     */
    public static char getDomainSeparator() {
        // Valid only after class initialisation has run init(), because the separator is read from
        // the manager.
        return _NWAPIDATA.getDOMAIN_SEPARATOR();
    }


    /**
     * 適切なServerに対して問い合わせを行います。
     */
    public RO_interface comminucateAuth( RO_interface ro, String loginIdDom, String servletName, String sendMessage ) {

        // Resolves the login info for the ID; if the lookup gives null, the overload below answers
        // with status 2 and EM_PARAM without any network access.
        NWAPI_LoginInfo nwapiLoginInfo = _NWAPIDATA.getPureLoginInfo(loginIdDom);
        return comminucateAuth(ro, nwapiLoginInfo, servletName, sendMessage);

    }
    public RO_interface comminucateAuth( RO_interface ro, NWAPI_LoginInfo nwapiLoginInfo, String servletName, String sendMessage ) {

        if (LOG_INFO) log.info( "comminucateAuth Start.");

        if(nwapiLoginInfo == null){
            ro.setStatus( 2 );
            ro.setEmsg( "EM_PARAM" );
            return ro;

        }


        boolean boolRes = false;			// 問い合わせの発行結果を格納
        boolean boolNext = false;			// 一度目の発行結果が悪い場合、次のサーバの情報があれば更新する。

        // ループを開始
        StringBuilder sbUrl = new StringBuilder( );
        NWAPI_BaseOneMessage oneM = null;


        try {

            // Each pass reads the server from the manager again, so after isNextConnect advances
            // the index the next pass targets the next server; the loop ends only by a return or
            // by an exception caught by the outer handler.
            while( true ){
                String server = _NWAPIDATA.getConnectServerInfo(nwapiLoginInfo);

                // ログ
                if( LOG_DEBUG ){
                    log.debug( "[pureLogonIdDom] " + nwapiLoginInfo.getLoginID() );
                    log.debug( "[domain] " + nwapiLoginInfo.getDomain() );
                    log.debug( "[ToConnect] " + nwapiLoginInfo.getToConnect() );
                    log.debug( "[isRoaming] " + nwapiLoginInfo.isRoaming() );
                }

                if( server == null || server.equals("") ){
                    // ドメイン情報が正しく取得できていない。
                    if( nwapiLoginInfo.isRoaming() ){
                        ro.setStatus(4);
                        ro.setEmsg("EM_DOMAIN");
                    }else{
                        // domain情報が取得できなかった場合
                        ro.setStatus( 70 );
                        ro.setEmsg( "EM_SVR_DN" );
                    }
                    return ro;
                }

                // 現在の接続先が存在するかチェック
                if(!_NWAPIDATA.hasNow(nwapiLoginInfo)){
                    ro.setStatus( 70 );
                    ro.setEmsg( "EM_SVR_DN" );
                    return ro;
                }

                // 問い合わせの準備。実行処理のたびにインスタンスする。
                oneM = new NWAPI_BaseOneMessage();
                oneM.setMESSAGE( sendMessage );
                // ro is shared with the message object, and its status is read back after
                // execution to decide whether to switch servers.
                oneM.setRO( ro );


                sbUrl.delete(0, sbUrl.length() );
                // The server string is joined to the servlet name with no separator, so the
                // manager's value must already end where the servlet name begins; roaming logins
                // always go to RoamingApiServer, whatever servletName is.
                sbUrl.append( server );

                // 登録サーバー
                if( nwapiLoginInfo.isRoaming() ){
                    // ローミングは、Roamingのサーバ
                     sbUrl.append( "RoamingApiServer" );
                }else{
                    sbUrl.append( servletName );
                }


                oneM.setURL( sbUrl.toString() );

                try{
                    // 通信
                    boolRes = oneM.execcution();

                }catch (Exception e) {
                    boolean bAutoPrimaryMode = true;
                    // タイムアウト例外またはルーティングできない例外の場合、常設接続に戻さない。
                    if(e instanceof SocketTimeoutException || e instanceof NoRouteToHostException){
                        bAutoPrimaryMode = false;
                    }
                    // If no next server exists, ro is returned with whatever status and message it
                    // already holds.
                    boolNext = isNextConnect( ro, nwapiLoginInfo, bAutoPrimaryMode);  // 二回目の接続ができるかチェック。
                    if( boolNext ){
                        log.error( "The authentication server connection destination is changed.(NETWORK ERROR)" );
                        // ループを続ける
                        continue;
                    }
                    return ro; // 失敗
                }

                if( boolRes ){
                    // A reply whose status is in the retry list (only 92) triggers a switch with
                    // auto-primary off; on the last server the reply is returned as it is.
                    if( isReConnectedServerErrorCode( ro.getStatus() ) ){

                        boolean bAutoPrimaryMode = false;
                        boolNext = isNextConnect( ro, nwapiLoginInfo, bAutoPrimaryMode); // 二回目の接続ができるかチェック。
                        if( boolNext ){
                            log.error( "The authentication server connection destination is changed.(DB ERROR)" );
                            // ループを続ける
                            continue;
                        }
                    }
                    return ro;
                }
                else{
                    // 通信結果が得られない場合はパラメータエラーとする。
                    ro.setEmsg( "EM_PARAM" );
                    ro.setStatus( 2 );
                    return ro;
                }
            }

        }
        catch( Exception e ){
            // Failures outside the send itself, such as from the manager or isNextConnect, end
            // here with status -1 and the exception text in emsg.
            ro.setStatus( -1 );
            ro.setEmsg( "API comminucateAuth Exception=>"+e.getMessage() );
            log.fatal( "Other Exception=>"+e.getMessage() );
            // エラーに遭遇。
        }

        return ro;
    }

    /**
     * ログインIDをaliasとして付加し、適切なServerに対して問い合わせを行います。
     */
    public RO_interface comminucateAuthAddAlias( RO_interface ro, String loginIdDom, String servletName, String sendMessage ) {
        NWAPI_LoginInfo nwapiLoginInfo = _NWAPIDATA.getPureLoginInfo(loginIdDom);
        return comminucateAuthAddAlias(ro, nwapiLoginInfo, servletName, sendMessage);

    }
    public RO_interface comminucateAuthAddAlias( RO_interface ro, NWAPI_LoginInfo nwapiLoginInfo, String servletName, String sendMessage ) {

        if( LOG_DEBUG ) log.debug( "comminucateAuthAddAlias Start.");

        // Null login info goes straight to comminucateAuth, which answers with status 2 and
        // EM_PARAM.
        if( nwapiLoginInfo == null ){
            return comminucateAuth( ro, nwapiLoginInfo, servletName, sendMessage );
        }

        // Example: a roaming login u1 with servletName X and sendMessage "&PARAM1=a" gives
        // svr=X&alias=u1&PARAM1=a, and a non-roaming login drops the svr part; sendMessage follows
        // the ID with no separator, so it has to begin with &.
        StringBuilder sbMessage = new StringBuilder();
        if( nwapiLoginInfo.isRoaming() ){
            sbMessage.append( "svr=" );
            sbMessage.append( servletName );
            sbMessage.append( "&" );
        }
        sbMessage.append( "alias=" );
        try {
            sbMessage.append( URLEncoder.encode( nwapiLoginInfo.getLoginID(), "UTF-8" ) );
        } catch (UnsupportedEncodingException e) {
            // On this failure the raw login ID is appended unencoded and the request is still
            // sent.
            log.warn( "comminucateAuthAddAlias. UnsupportedEncodingException,"+e.getMessage()+":"+nwapiLoginInfo.getLoginID() );
            sbMessage.append( nwapiLoginInfo.getLoginID() );
        }
        sbMessage.append( sendMessage );


        // 認証サーバー選択処理
        return comminucateAuth( ro, nwapiLoginInfo, servletName, sbMessage.toString() );
    }



    /**
     * 認証通信失敗時、次の接続先があれば切り替え、直前のステータスを保存する。
     * comminucateAuthメソッド用。
     * @param ro レポートオブジェクト
     * @return boolean 処理結果 true:再度通信可能,false:再通信不可
     */
    private boolean isNextConnect( RO_interface ro, NWAPI_LoginInfo nwapiLoginInfo, boolean bAutoPrimaryMode ) {
        // The failed reply's status and message are saved only when a switch actually happens;
        // otherwise these fields keep their earlier values.
        if( isNextConnectBase(nwapiLoginInfo, bAutoPrimaryMode)){
            oldRo_status = ro.getStatus();
            oldRo_emsg = ro.getEmsg();
            return true;
        }
        // 基準を満たしていない＝＞再接続を行わない。
        return false;
    }


    /**
     * 認証通信失敗時、次の接続先があれば切り替える。
     * @return boolean 処理結果 true:再度通信可能,false:再通信不可
     */
    private boolean isNextConnectBase( NWAPI_LoginInfo nwapiLoginInfo, boolean bAutoPrimaryMode ) {

        // nextがあるかチェック
        if( _NWAPIDATA.hasNext( nwapiLoginInfo ) ){
            // 次の接続先へ切り替える。
            _NWAPIDATA.nextNowIndex(nwapiLoginInfo, bAutoPrimaryMode );
            // true means the manager has already been moved to the next server, with
            // bAutoPrimaryMode passed through unchanged, so the caller's next loop pass picks it
            // up.
            return true;
        }
        else{
            // 基準を満たしていない＝＞何もせずにリターン。
            return false;
        }

    }

    /**
     * NWAPI2
     * 適切なServerに対して問い合わせを行います。
     */
    public boolean comminucateAuthNWAPI2( NWAPI2_Data nw2_data, String servletName, String sendMessage ){

        if( LOG_DEBUG ) log.debug( "comminucateAuthNWAPI2 Start.");

        // NWAPI2用は、ログインIDなしで接続先情報を取得する。
        NWAPI_LoginInfo nwapiLoginInfo = _NWAPIDATA.getPureLoginInfo("");

        boolean boolNext = false;			// 一度目の発行結果が悪い場合、次のサーバの情報があれば更新する。

        // ループを開始
        StringBuilder sbUrl = new StringBuilder( );
        NWAPI_BaseOneMessage oneM = null;

        // Unlike comminucateAuth, the loop is guarded by hasNow, so if the manager reports no
        // current server the method falls through to return true, leaving nw2_data as the last
        // attempt left it, or empty if no attempt ran.
        try {
            // ループ
            while( _NWAPIDATA.hasNow(nwapiLoginInfo) ){
                // 接続先情報を決定する。
                String server = _NWAPIDATA.getConnectServerInfo(nwapiLoginInfo);

                // ログ
                if( LOG_INFO ){
                    log.info( "[pureLogonIdDom] " + nwapiLoginInfo.getLoginID() );
                    log.info( "[domain] " + nwapiLoginInfo.getDomain() );
                    log.info( "[ToConnect] " + nwapiLoginInfo.getToConnect() );
                    log.info( "[isRoaming] " + nwapiLoginInfo.isRoaming() );
                }

                // This and an unexpected exception are the only cases that return false, both with
                // code SYS045 set on the holder.
                if( server == null || server.equals("") ){
                    nw2_data.setException( new CommonException("SYS045") );
                    log.fatal( "There is no server information." );
                    return false;
                }

                // 問い合わせの準備。実行処理のたびにインスタンスする。
                oneM = new NWAPI_BaseOneMessage();
                oneM.setMESSAGE( sendMessage );

                sbUrl.delete(0, sbUrl.length() );
                sbUrl.append( server );
                // No roaming branch exists on this path: servletName is always appended to the
                // server string.
                sbUrl.append( servletName );

                oneM.setURL( sbUrl.toString() );

                // 通信が可能なら、nw2に詰めて返す。
                // 通信正常終了の場合で且つエラーの場合、認証サーバ再チェックの必要有るかチェック
                if( oneM.execcutionNwapi2( nw2_data ) ){

                    // Example: error code RDB01 starts with RDB, so the next server is tried; on
                    // the last server the reply is kept and true is returned.
                    if( isReConnectedServerErrorCode2( nw2_data.getErrorCode() ) ){

                        // 続けられるかチェック
                        // DBエラーだが回復の可能性はある。
                        boolNext = isNextConnectBase( nwapiLoginInfo, false); // 二回目の接続ができるかチェック。
                        if( boolNext ){
                            // 二回目の検証処理に進む。
                            log.error( "The authentication server connection destination is changed.(DB ERROR)" );
                            // ループを続ける
                            continue;
                        }

                    }
                    // 即ループを抜ける。
                    return true;
                }

                // 通信できなかった場合の処理
                if( nw2_data.isException() ){

                    // Reached when execution reported failure and recorded an exception; the
                    // wrapped original cause decides the flag handed to the manager.
                    boolean bAutoPrimaryMode = true;
                    // タイムアウト例外またはルーティングできない例外の場合、常設接続に戻さない。
                    if( nw2_data.getException().getOriginalException() instanceof SocketTimeoutException
                        || nw2_data.getException().getOriginalException() instanceof NoRouteToHostException ){
                        bAutoPrimaryMode = false;
                    }

                    // 続けられるかチェック
                    boolNext = isNextConnectBase( nwapiLoginInfo, bAutoPrimaryMode);  // 二回目の接続ができるかチェック。
                    // With no other server left the method still returns true, so callers have to
                    // inspect nw2_data.isException() rather than rely on the return value.
                    if( boolNext ){
                        log.error( "The authentication server connection destination is changed.(CONNECTION ERROR)" );
                        // ループを続ける
                        continue;

                    }

                    // 即リターン true
                    return true;
                }

                // 通信が可能だけど、エラーメッセージが書かれている場合、エラーメッセージをチェックする。
                if( isReConnectedServerExceptionErrorMsg(nw2_data.getException()) ){

                    // DBサーバーダウンだが回復の可能性はある。
                    boolNext = isNextConnectBase( nwapiLoginInfo, false); // 二回目の接続ができるかチェック。
                    // Reached only when the holder's exception code starts with SYS046; a null
                    // exception or any other code skips the switch and returns true.
                    if( boolNext ){
                        log.error( "The authentication server connection destination is changed.(DB SERVER DOWN)" );
                        // ループを続ける
                        continue;
                    }
                }
                // 即リターン true
                return true;
            }
        }
        catch( Exception e ){
            // Any exception in the loop, including from the manager, is stored on the holder
            // wrapped under SYS045, and false is returned.
            nw2_data.setException( new CommonException("SYS045", e ) );
            log.fatal( "Other Exception=>"+e.getMessage() );
            // エラーに遭遇。
            return false;
        }

        // ループを抜ける場合、サーバが落ちている以外ない。
        return true;
    }


    /**
     * 対象の契約の認証サーバが、認証業務実行中に利用不可能になった可能性がある場合
     * TRUEを返すエラーコードセット
     * @return boolean 再通信チェック：TRUE 業務実行者に返す
     */
    public boolean isReConnectedServerErrorCode( int status ) {

        // Exact match against the list; only status 92 qualifies, and adding a value here widens
        // the cases in which comminucateAuth switches servers.
        int[] errList= {92};

        if( LOG_INFO ) log.info("isReConnectedServerErrorCode Start. status="+status);

        for(int i=0; i<errList.length; i++){
            if( LOG_DEBUG ) log.debug("isReConnectedServerErrorCode : (status:" + status + " == list:" + errList[i] + ")");
            if(status == errList[i]) {
                if( LOG_INFO ) log.info("isReConnectedServerErrorCode Exit. true");
                return true;
            }
        }

        if( LOG_INFO ) log.info("isReConnectedServerErrorCode Exit. false");
        return false;
    }

    /**
     * 対象の契約の認証サーバが、認証業務実行中に利用不可能になった可能性がある場合
     * TRUEを返すエラーコードセット
     * NWAPI2の場合は、DBエラーのみ。
     * @return boolean 再通信チェック：TRUE 業務実行者に返す
     */
    private boolean isReConnectedServerErrorCode2( String errCode ) {

        // Prefix match, unlike the exact match above: RDB and RDB01 both qualify, and null never
        // does.
        String[] errList = {"RDB"};

        if( LOG_INFO ) log.info("isReConnectedServerErrorCode2 Start. ErrCode=" + errCode );

        if( errCode == null ) return false;

        for( int i=0; i<errList.length; i++){
            if( LOG_DEBUG ) log.debug("isReConnectedServerErrorCode2 : (errCode:" + errCode + " == list:" + errList[i] + ")?");
            if( errCode.startsWith(errList[i]) ){
                if( LOG_INFO ) log.info("isReConnectedServerErrorCode2 Exit: true");
                return true;
            }
        }
        if( LOG_INFO ) log.info("isReConnectedServerErrorCode2 Exit: false");
        return false;
    }

    /**
     * 例外のエラーコードが再接続の対象かチェックする。
     */
    private boolean isReConnectedServerExceptionErrorMsg( CommonException e ) {

        // Also a prefix match: a null exception, null code or empty code gives false, while a code
        // such as SYS046-1 gives true.
        String errList = "SYS046";

        if( e == null ) return false;

        if( LOG_INFO ) log.info("isReConnectedServerExceptionErrorMsg Start. ErrCode=" + e.getErrorCode() );

        String exErrCode = e.getErrorCode();

        if( exErrCode == null || exErrCode.equals("") ) return false;

        if( exErrCode.startsWith(errList) ){
            if( LOG_INFO ) log.info("iisReConnectedServerExceptionErrorMsg Exit. true");
            return true;
        }else{
            if( LOG_INFO ) log.info("iisReConnectedServerExceptionErrorMsg Exit. false");
            return false;
        }
    }

}
