/*
 * Static helpers for servlet handling: splitting URL strings into scheme, host and path by text
 * search, buffering and peeking at input streams, rewriting URLs through the servlet response, and
 * stripping a dummy query parameter for some user agents. encodeURL and encodeRedirectURL both
 * rely on pathIndexOf to find where the path starts in the caller's string, so only the path goes
 * to the response for encoding. The removal helpers first check isRemoveEzWebDummyParam and then
 * share removeEzWebDummyParam. The logger flags are read once, when the class loads.
 */
package jp.co.caldabex.securitybox.gsb.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;

import org.apache.log4j.Logger;

public class URIControl {

	private static Logger logger;
	static{
		// The static block runs before the two flag initializers below because of their textual
		// order, so logger is already set when isDebugEnabled is called.
		logger = Logger.getLogger( URIControl.class.getName() );
	}
	/**
	 * Cached once at class load, so a later change of the log level does not change which debug
	 * lines run.
	 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

	private static final String spr = "://";
	private static final String _backJid = ";jsessionid=";

	public static String getScheme( String url ){

		int end = url.indexOf( spr, 0 );
		if( end == -1 ){
			return "";
		}
		return url.substring( 0, end );
	}

	public static String getHost( String url ){

		int start = url.indexOf( spr, 0 );
		if( start == -1 ){
			return "";
		}
		start += spr.length();
		int end = url.indexOf( '/', start );
		if( end == -1 ){
			end = url.length();
		}
		
		return url.substring( start, end );
	}

	public static String getPath( String url ){

		int start = url.indexOf( spr, 0 );
		if( start == -1 ){
			// A string with no "://" is taken as a path and given a leading '/', so "a/b" becomes
			// "/a/b". An empty string throws StringIndexOutOfBoundsException at charAt(0).
			if( url.charAt(0) != '/' ){
				url = "/" + url;
			}
			return url;
		}
		start += spr.length();
		start = url.indexOf( '/', start );
		if( start == -1 ){
			return "/";
		}

		return url.substring( start, url.length() );
	}

	//
	//	InputStream を n 本にコピーするメソッド
	//
	public static InputStream[] getCopyInputStream(InputStream in, int size, int n)
		throws IOException{

		if( in == null ){
			return null;
		}

		InputStream[] is = new InputStream[n];
		// With n of zero the source is still closed, and an empty array is returned.
		if( n == 0 ){
			in.close();
			return is;
		}
		// The whole stream is held in memory. size only sets the chunk length of each read, and
		// every returned stream reads the same byte array from its own position.
		byte[] bf = new byte[size];
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int c;
		while( (c = in.read( bf, 0, bf.length )) != -1 ){
			out.write( bf, 0, c );
		}

		bf = out.toByteArray();
		for( int i = 0; i < n; i++ ){
			is[i] = new ByteArrayInputStream( bf );
		}
		out.flush();
		out.close();
		in.close();

		return is;
	}

	//
	//	mark と reset を使用するための InputStream を返す
	//	size は BufferedInputStream のバッファサイズ
	//
	public static InputStream getMarkInputStream(InputStream in, int size)
		throws IOException {

		if( in == null ){
			return null;
		}

		if( LOGGER_DEBUG ) logger.debug("<MarkSupported>: " + in.markSupported() + "; " +in.getClass().getName());
		// A stream that already supports mark is returned as it is. Otherwise it is wrapped in a
		// BufferedInputStream whose buffer is size bytes, so that read can reset it.
		if( in.markSupported() ){
			return in;
		}else{
			return new BufferedInputStream( in, size );
		}
	}

	//
	//	InputStream から指定された size 文だけ読み出し、文字列にして返すメソッド
	//	ただし、渡された InputStream はそのまま使う事を前提としたもの
	//
	public static String read(InputStream in, int size) throws IOException {

		if( in == null ){
			return null;
		}

		boolean flg = in.markSupported();		// mark を使用出来るか？
		byte[] bt = new byte[size];

		if( flg ) in.mark( bt.length );					// mark を使用できる時はマークを打つ
		// One read may return fewer than size bytes. The string uses only the bytes returned,
		// decoded with the platform default charset. Without mark support those bytes are
		// consumed, so pass a stream from getMarkInputStream to leave it unread.
		int len = in.read( bt, 0, bt.length );	// size 分読み出し
		if( flg ) in.reset();										// mark を使用できる時は先頭に戻す

		if( len == -1 ){
			logger.error("======== Can't Reading ========");
			return null;
		}

		return new String( bt, 0, len );
	}


	/**
     * context オブジェクトを参照し、spec から SessionID を抜き出し必要ならば url rewrite を行う。
     */
	public static String encodeURL(HttpServletResponse res, URL context, String spec){

		// -1 means the spec could not be resolved or has no authority, and the spec is then
		// returned untouched.
		int idx = pathIndexOf( context, spec );
		if( idx == -1 ){
			return spec;
		}

		StringBuffer sbUri = new StringBuffer();
		sbUri.append( spec.substring( 0, idx ) );
		String oldUrlPath = spec.substring( idx );

		// URLがjsessionidを含む場合は、その手前までを encode し、jsessionid 以降をそのまま後ろに付け直す。
		int index1 = oldUrlPath.indexOf(_backJid);
		// An index1 of 0 means the path begins with the session marker. Like -1, it sends the
		// whole path to encoding.
		if( index1 <= 0 ){
			sbUri.append( res.encodeRedirectURL( oldUrlPath ));
		}else{
			// Example: "/a;jsessionid=X?q=1" encodes only "/a" and reattaches ";jsessionid=X?q=1"
			// unchanged, query included.
			String oldJid = oldUrlPath.substring( index1 );
			sbUri.append( res.encodeRedirectURL( oldUrlPath.substring(0, index1) ) );
			sbUri.append( oldJid );
			oldJid = null;
		}
		oldUrlPath = null;

		if( LOGGER_DEBUG ) logger.debug("<encodeURL>: " + sbUri.toString());
		return sbUri.toString();
	}

	public static String encodeRedirectURL(HttpServletResponse res, URL context, String spec){
		
		// Takes the same steps as encodeURL. Both pass the path to the response's
		// encodeRedirectURL and differ only in the debug tag.
		int idx = pathIndexOf( context, spec );
		if( idx == -1 ){
			return spec;
		}

		StringBuffer sbUri = new StringBuffer();
		sbUri.append( spec.substring( 0, idx ) );
		String oldUrlPath = spec.substring( idx );

		// URLがjsessionidを含む場合は、その手前までを encode し、jsessionid 以降をそのまま後ろに付け直す。
		int index1 = oldUrlPath.indexOf(_backJid);
		if( index1 <= 0 ){
			sbUri.append( res.encodeRedirectURL( oldUrlPath ));
		}else{
			String oldJid = oldUrlPath.substring( index1 );
			sbUri.append( res.encodeRedirectURL( oldUrlPath.substring(0, index1) ) );
			sbUri.append( oldJid );
			oldJid = null;
		}
		oldUrlPath = null;

		if( LOGGER_DEBUG ) logger.debug("<encodeRedirectURL>: " + sbUri.toString());
		return sbUri.toString();
	}

	
	private static int pathIndexOf(URL context, String spec) {
		
		URL url;
		try{
			// Resolving against context lets relative specs work. With a null context, new URL
			// parses spec as absolute.
			url = new URL( context, spec );
		}catch( MalformedURLException ex ){
			String uri = null;
			if( context != null ){
				uri = context.toExternalForm();
			}
			logger.error("======== MalformedURLException ========");
			logger.error("<Context>: " + uri);
			logger.error("<Spec>: " + spec);
			return -1;
		}
		String auth = url.getAuthority();
		if( auth == null ){
			return -1;
		}
		int idx = spec.indexOf( auth );
		if( idx == -1 ){
			return 0;
		}else{
			idx += auth.length();
		}
		return idx;
	}


	/**
	 * EzWeb だった場合には、URLのQueryStringから、EzWeb Bug回避対策用パラメータを抜いたものを作成します。<br>
	 * 
	 * @param userAgent User-Agent
	 * @param url URL
	 * @return EzWeb Bug回避対策用パラメータを抜いたURL
	 */
	public static final String removeEzWebDummyParamForURL( String userAgent, String url ){

		if( LOGGER_DEBUG ) {
			logger.debug( "removeEzWebDummyParamForURL Start" );
			logger.debug( "removeEzWebDummyParamForURL userAgent: " + userAgent );
			logger.debug( "removeEzWebDummyParamForURL url: " + url );
		}

		if( !isRemoveEzWebDummyParam( userAgent, url ) ){ return url; }

		int queryIndex = url.indexOf( "?" );
		// The URL is unchanged when it has no '?', when '?' is its first character, or when '?' is
		// its last.
		if ( 1 > queryIndex ){ return url; }
		if ( ( queryIndex + 1 ) >= url.length() ){ return url; }

		StringBuffer sb = new StringBuffer( url.substring( 0, ( queryIndex + 1 ) ) );
		String newQuery = removeEzWebDummyParam( url.substring( ( queryIndex + 1 ) ) );
		// When every parameter is removed, newQuery is null and the result keeps a trailing '?'.
		// For example, "/p?D=1" becomes "/p?" when D is the dummy name.
		if ( newQuery != null ){ sb.append( newQuery ); }

		if( LOGGER_DEBUG ) logger.debug( "removeEzWebDummyParamForURL End: url = " + sb.toString() );

		return sb.toString();
	}

	public static final String removeEzWebDummyParamForQuery( String userAgent, String query ){

		if( LOGGER_DEBUG ) {
			logger.debug( "removeEzWebDummyParamForQuery Start" );
			logger.debug( "removeEzWebDummyParamForQuery userAgent: " + userAgent );
			logger.debug( "removeEzWebDummyParamForQuery Query: " + query );
		}

		if( !isRemoveEzWebDummyParam( userAgent, query ) ){ return query; }

		// Returns null when every parameter is the dummy one.
		return removeEzWebDummyParam( query );
	}


	public static final boolean isRemoveEzWebDummyParam( String userAgent, String query ){

		if ( query == null || query.length() == 0 ){ return false; }
		if ( !SpecifyBrowser.isEzWeb( userAgent ) ){ return false; }
		// This check is a substring test anywhere in the string. Removal drops only tokens that
		// begin with the name.
		if ( query.indexOf( LoginServlet.ezwebDummyParamName ) < 0 ){ return false; }

		return true;
	}


	// Common Remove メソッド
	private static final String removeEzWebDummyParam( String query ){

		if( LOGGER_DEBUG ){
			logger.debug( "removeEzWebDummyParam Start" );
			logger.debug( "removeEzWebDummyParam Query: " + query );
		}

		StringTokenizer st = new StringTokenizer( query, "&" );
		// countTokens is below one only for an empty string or a string of '&' only, and that
		// input is returned as it is.
		if( st.countTokens() < 1 ){ st = null; return query; }

		String param;
		int i = 0;
		StringBuffer sb = new StringBuffer();
		// Empty segments from "&&" yield no token, so they disappear from the rebuilt query. i
		// counts kept parameters, so '&' goes only between them.
		while( st.hasMoreTokens() ){
			param = st.nextToken();
			if( !param.startsWith( LoginServlet.ezwebDummyParamName ) ){
				// それ以外のパラメータの場合は QueryString に戻す
				if( i > 0 ){ sb.append( "&" ); }
				sb.append( param );
				i++;
			}
			param = null;
		}
		st = null;

		if( LOGGER_DEBUG ) logger.debug( "removeEzWebDummyParam End: url = " + sb.toString() );

		if( i == 0 ){ return null; }

		return sb.toString();
	}
}
