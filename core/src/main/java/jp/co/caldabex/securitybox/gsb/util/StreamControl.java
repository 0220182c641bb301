/*
 * Stream helpers that behave the same as the stream methods of URIControl: copying a stream into
 * in-memory duplicates, making sure mark is supported, and peeking at leading bytes. The debug and
 * error flags are cached when the class loads, and loggerOff can switch them off.
 */
package jp.co.caldabex.securitybox.gsb.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StreamControl {

	private static Logger logger;
	static{
		logger = Logger.getLogger( StreamControl.class.getName() );
	}
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_ERROR = logger.isEnabledFor( Level.ERROR );

	//
	//	Logger を明示的に OFF にする
	//
	public static void loggerOff(){

		// The flags stay cleared for as long as this class is loaded, and getMarkInputStream then
		// skips its debug line.
		LOGGER_DEBUG = false;
		LOGGER_ERROR = false;
	}

	//
	//	InputStream を n 本同じ InputStream にコピーするメソッド
	//
	public static InputStream[] getCopyInputStream(InputStream in, int size, int n)
		throws IOException {

		if( in == null ){
			return null;
		}

		InputStream[] is = new InputStream[n];
		if( n == 0 ){
			in.close();
			return is;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Everything up to the end of the stream goes into one byte array. The n copies share it,
		// each with its own read position, and the source is closed.
		byte[] bf = new byte[size];
		int c;
		while( (c = in.read(bf, 0, bf.length)) != -1){
			out.write(bf, 0, c);
		}

		out.flush();
		bf = out.toByteArray();
		for( int i = 0; i < n; i++ ){

			is[i] = new ByteArrayInputStream( bf );
	 	}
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
		// Mark, one read of up to size bytes, then reset leaves a mark-capable stream where it
		// was. The string is decoded with the platform default charset.
		int len = in.read( bt, 0, bt.length );	// size 分読み出し
		if( flg ) in.reset();										// mark を使用できる時は先頭に戻す

		if( len == -1 ){
			logger.error("======== Can't Reading ========");
			return null;
		}

		return new String( bt, 0, len );
	}

}
