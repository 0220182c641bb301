/*
 * Sends one message to a URL as a request body and hands the reply to a caller-supplied receiver.
 * Callers set the URL and message, optionally a connect timeout, and an RO_interface for the first
 * path, then call execcution or execcutionNwapi2. Both entry points first copy the keystore
 * location and password from the NWAPI_DataManager singleton into JVM-wide system properties, then
 * open a fresh connection for each call. execcution lets the RO_interface read the reply as text
 * and signals failure through status 70 plus a rethrown exception. execcutionNwapi2 reads one
 * serialized object into NWAPI2_Data and records any failure there as a CommonException instead of
 * throwing.
 */
package jp.co.caldabex.nanako.api;


import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

import jp.co.caldabex.nanako.api.data.NWAPI2_Data;
import jp.co.caldabex.nanako.api.data.NWAPI_DataManager;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.DevelopmentDebugFlag;

import org.apache.log4j.Category;

@SuppressWarnings("unused")
public class NWAPI_BaseOneMessage {

    /**
     * -1 is the sentinel meaning no connect timeout is applied, which leaves the URLConnection
     * default in place.
     */
    private final int URL_CONNECTION_TIMOUT_DEFAULT = -1;

    /**
     * Milliseconds passed to setConnectTimeout; stays at the sentinel until setTimeout is called.
     */
    private int _timeout = URL_CONNECTION_TIMOUT_DEFAULT;
    private String       _Url;
    private String       _Message;
    private RO_interface   _Ro;

    private final Category log = Category.getInstance( NWAPI_BaseOneMessage.class );
    /**
     * Debug enablement is sampled once per instance, so a later log-level change does not affect
     * an existing object.
     */
    private final boolean LOG_DEBUG = log.isDebugEnabled();

    public void setURL( String url ) {
        _Url = url;
    }
    public void setMESSAGE( String msg ) {
        _Message = msg;
    }
    public void setRO( RO_interface ro ) {
        _Ro = ro;
    }
    public RO_interface getRO() {
        return _Ro;
    }

    /**
     * 接続時のタイムアウト値を設定します。
     * @param timeout
     */
    public void setTimeout( int timeout ) {
        // A negative value other than -1 makes setConnectTimeout throw IllegalArgumentException at
        // send time, which is only logged, so the request proceeds without a timeout; 0 is passed
        // through and means no timeout to URLConnection.
        this._timeout = timeout;
    }

    /**
     * Returns false without touching the network when URL, message or receiver is missing or the
     * keystore properties could not be set; otherwise sendRecvMessage either returns true or
     * throws.
     */
    public final boolean execcution() throws Exception
    {
        if((_Url == null) || (_Message == null) || (_Ro == null))
            return false;
            
        if(!settingSSLCert()) {
            return false;
        }
        return sendRecvMessage();
    }

    public final boolean execcutionNwapi2( NWAPI2_Data nw2_data )
    {
        // A null holder leaves nowhere to record an error, so false is returned silently; no RO
        // receiver is required on this path.
        if ( nw2_data == null ) return false;
        // SYS045 is used both for missing input and for keystore setup failure, so the code alone
        // does not tell them apart.
        if ( _Url == null || _Message == null ) {
            nw2_data.setException(new CommonException("SYS045"));
            return false;
        }
        if(!settingSSLCert()) {
            nw2_data.setException(new CommonException("SYS045"));
            return false;
        }
        return sendRecvMessageNwapi2( nw2_data );
    }

    private boolean settingSSLCert()
    {
        NWAPI_DataManager _NwApiData = NWAPI_DataManager.getInstance();

        try {
            // If getProvider returns null, addProvider throws and the catch reports failure;
            // adding an already installed provider leaves the list unchanged.
            Security.addProvider( Security.getProvider("SunJSSE") );
            // These properties are process-wide, so every component reading them sees this
            // keystore; a null value from the data manager makes setProperty throw
            // NullPointerException, which lands in the catch.
            System.setProperty( "javax.net.ssl.keyStore",
                                 _NwApiData.getURL_KEYSTORE() );
            System.setProperty( "javax.net.ssl.keyStorePassword",
                                _NwApiData.getKEYSTORE_PSWD() );
            return( true );

        } catch ( Exception e ) {
            // _Ro may be null when reached from execcutionNwapi2, hence the check.
            if(_Ro != null) {
	            _Ro.setStatus(-1);
	            _Ro.setEmsg("settingSSLCert Exception=>" + e.getMessage());
            }
            log.error("Exception=>" + e.getMessage());
            e.printStackTrace();
            return( false );
        }

    }

    private boolean sendRecvMessage() throws Exception
    {
        if ( LOG_DEBUG ) {
            log.debug( "Start sendRecvMessage" );
            log.debug( "URL: " + _Url );
            if ( DevelopmentDebugFlag.DEBUG ) {
                log.debug( "Message: " + _Message );
            }
        }

        URL              url         = null;
        URLConnection    connection  = null;
        InputStream      istream     = null;
        BufferedReader   reader      = null;

        try {
            url = new URL( _Url );

            connection = url.openConnection();
            // Only a timeout set through setTimeout is applied.
            if ( _timeout != -1 ) {
                try {
                    connection.setConnectTimeout( _timeout );
                }
                catch ( IllegalArgumentException iae ) {
                    log.error( "Failed in the setting of connected time-out (" + _timeout + ") " + iae.getMessage() );
                }
            }

            if ( LOG_DEBUG ) {
                log.debug( "openConnection complete" );
                log.debug( "[URL] " + connection.getURL().toString() );
            }

            // Asks the server to close the connection after replying, so no keep-alive connection
            // carries over between calls.
            connection.setRequestProperty( "Connection", "close" );
            // With output enabled, an HTTP connection sends the body as a POST once
            // getOutputStream is called.
            connection.setDoOutput       ( true  );
            connection.setDoInput        ( true  );

            // Encodes with the platform default charset.
            byte[]           bytBuff = _Message.getBytes();
            DataOutputStream outStream = new DataOutputStream( connection.getOutputStream() );
                 
            outStream.write( bytBuff, 0, bytBuff.length );
            outStream.close();

            // Closing the output stream ends the body; getInputStream then waits for the response
            // and, for HTTP, throws on error statuses such as 404 or 500.
            istream = connection.getInputStream();
            reader = new BufferedReader( new InputStreamReader( istream ) );
            // The receiver consumes the reply text and sets its own status and message, which the
            // debug line below reads back.
            _Ro.setReceiveMessage( reader );

            reader.close();
            istream.close();

            if ( LOG_DEBUG ) {
                log.debug( "sendRecvMessage Exit. Status=" + _Ro.getStatus() + ", Message=" + _Ro.getEmsg() );
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
            log.error( "Other Exception=>" + e.getMessage() + ", URL:" + _Url );
            // Every failure, from a malformed URL through timeout to reading, is reported the same
            // way as status 70 with EM_SVR_DN before rethrowing, so callers see both the exception
            // and the updated receiver.
            _Ro.setStatus( 70 );
            _Ro.setEmsg( "EM_SVR_DN" );
            throw e;
        }
        finally {
            // Closing twice on the normal path is tolerated; this block closes the streams when an
            // exception cut the try short.
            if ( reader != null ) {
                try { reader.close();  } catch ( IOException iofor2 ) {}
            }
            if ( istream != null ) {
                try { istream.close(); } catch ( IOException iofor2) {}
            }
            connection = null;
            url        = null;
        }
        return( true );
    }


    /**
     *  機能
     *  　サーバーとのメッセージの送受信を行う。
     *  - NWAPI 2.0 用
     *  @param nw2_data
     *
     */
    private boolean sendRecvMessageNwapi2( NWAPI2_Data nw2_data )
    {
        if ( LOG_DEBUG ) {
            log.debug( "Start sendRecvMessageNwapi2" );
            log.debug( "URL: " + _Url );
            if ( DevelopmentDebugFlag.DEBUG ) {
                log.debug( "Message: " + _Message );
            }
        }

        URL              url         = null;
        URLConnection    connection  = null;
        InputStream      istream     = null;
        BufferedReader   reader      = null;

        try {
            url = new URL( _Url );

            connection = url.openConnection();
            if ( _timeout != -1 ) {
                try {
                    connection.setConnectTimeout( _timeout );
                }
                catch ( IllegalArgumentException iae ) {
                    log.error( "Failed in the setting of connected time-out (" + _timeout + ") " + iae.getMessage() );
                }
            }

            if ( LOG_DEBUG ) {
                log.debug( "openConnection complete" );
                log.debug( "[URL] " + connection.getURL().toString() );
            }

            connection.setRequestProperty( "Connection", "close" );
            connection.setDoOutput       ( true  );
            connection.setDoInput        ( true  );

            byte[]           bytBuff = _Message.getBytes();
            DataOutputStream outStream = new DataOutputStream( connection.getOutputStream() );
                 
            outStream.write( bytBuff, 0, bytBuff.length );
            outStream.close();

            // The inner try separates failures after the message was written (SYS047) from
            // failures while connecting or sending (SYS046).
            try {

                istream = connection.getInputStream();
                // Constructing the ObjectInputStream reads the stream header at once, so a reply
                // that is not serialized Java data fails here with SYS047.
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream( istream, 4096 ));
                // Only the types the auth server sends: its RO_* replies with their exceptions, the
                // row-set beans (com.sun.rowset, javax.sql) and java.* values other than java.rmi.
                // Anything else is refused.
                in.setObjectInputFilter( ObjectInputFilter.Config.createFilter(
                        "jp.co.caldabex.**;!java.rmi.**;java.**;javax.sql.**;com.sun.rowset.**;org.postgresql.**;!*" ) );

                // サーバーからデータが渡されます。
                nw2_data.setObj( in.readObject() );

                // ObjectInputStreamクローズ
                in.close();

                if ( LOG_DEBUG ) {
                    log.debug( "sendRecvMessageNwapi2 Exit." );
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
                log.error( "Receive Exception=>" + e.getMessage() + ", URL:" + _Url );
                nw2_data.setException(new CommonException("SYS047",e));
                return false;
            }
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            log.error( "Other Exception=>" + ex.getMessage() + ", URL:" + _Url );
            nw2_data.setException(new CommonException("SYS046",ex));
            return false;
        }
        finally {
            // reader is never assigned on this path, so only istream matters; on success the
            // ObjectInputStream close already closed it through the buffered wrapper.
            if ( reader != null ) {
                try { reader.close();  } catch ( IOException iofor2 ) {}
            }
            if ( istream != null ) {
                try { istream.close(); } catch ( IOException iofor2) {}
            }
            connection = null;
            url        = null;
        }
        // true only means one object was read and stored; its content is not inspected here.
        return( true );
    }
}
