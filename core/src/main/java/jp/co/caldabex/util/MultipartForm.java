/*
 * Parses a multipart/form-data request body into a Hashtable keyed by field name.
 * getParametersMulti takes the boundary from the Content-Type header and checks the first body
 * line against it. It then loops: readHeader parses one part's header lines, readContent collects
 * that part's bytes up to the next boundary line, and setParams stores the result. Header and
 * content reads share one ServletInputStream, so they must alternate in that order. Plain fields
 * become a String, or a String[] when a name repeats; parts with a filename become a nested
 * Hashtable holding the raw bytes.
 */
package jp.co.caldabex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Multipart form data 
 */
public class MultipartForm {
	/** バッファサイズ */
	private static final int BuffSize = 8192;
	/**
	 * Charset used to decode header lines and plain field values; file content stays as raw bytes.
	 */
	private static final String enc = "EUC_JP";
	
	/** httpリクエスト */
	protected HttpServletRequest req;
	
	/**
	 * コンストラクタ
	 * @param request - リクエスト
	 */
	public MultipartForm (HttpServletRequest request) {
		// Nothing is read here; the body is read only when getParametersMulti is called.
		req = request;
	}

	/** 
	 * リクエストの内容をHashtableに変換する
	 * @return マルチパートフォームのパラメータ
	 * @throws IOException - リクエストが取得できない時発生
	 */
	public Hashtable getParametersMulti() throws IOException {
		//戻り値の入れ物
		Hashtable params = new Hashtable();

		//バッファ
		byte[] b = new byte[BuffSize];

		//ServletInputStream取得
		ServletInputStream in = req.getInputStream();

		//Content-Typeからboundaryを抜き出す
		int index = req.getContentType().indexOf("boundary=");
		// Without a boundary parameter there is no delimiter to split the body on.
		if (index == -1) {
			throw new IllegalArgumentException("no boundary in content-type");
		}
		// 9 is the length of "boundary=", and delimiter lines in the body are that value prefixed
		// by two dashes, e.g. boundary=abc gives "--abc"; everything after the parameter name is
		// taken.
		String boundaryStr = "--" + req.getContentType().substring(index + 9);

		//boundaryで始まってなければ例外を投げる
		int readLength = in.readLine(b,0,b.length);
		// An empty body makes readLine return -1.
		if ( readLength == -1) {
			throw new IllegalArgumentException("InputStream read failed");
		}
		String line = new String(b,0,readLength,enc);
		// startsWith rather than equals because the line still ends in its CRLF.
		if (!line.startsWith(boundaryStr)) {
	    		throw new IllegalArgumentException("no boundary in first line");
		}

		//formデータをparamsに格納
		while (true) {
			// readHeader returns null once the stream is exhausted, which normally happens right
			// after the closing boundary line "--abc--".
			Hashtable headTable = readHeader(in);
			//ヘッダの終了
			if (headTable == null) {
			    break;
			}
			//内容はHeaderを読み込んで決める
			ByteArrayOutputStream content = readContent(in,boundaryStr);
			
			// A stream that ends before another boundary line gives null here, so the unfinished
			// last part is dropped.
			if (content == null) {
				break;
			}
			setParams(params,headTable,content);
		}

		return params;
	}
	
	/** 
	 * マルチパートフォームの内容を取得
	 * @param in - 読込むInputStream
	 * @param boundaryStr - ブロックの区切り文字列
	 * @return パラメータの内容(byte[])
	 * @throws IOException - マルチパートフォームの読込みエラー
	 */
	private ByteArrayOutputStream readContent(ServletInputStream in, String boundaryStr)
														throws IOException{

		// Works with one line of lookbehind: each line is held in buffbytes and written only after
		// the next line proves not to be a boundary, so the last line before the boundary can lose
		// its trailing CRLF. Example: "hello\r\n" (7 bytes) followed by "--abc" leaves the loop
		// unentered and writes 5 bytes, "hello".
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		//バッファ
		boolean readingContent 	= true;
		// Stays true only when the very first line is already a boundary, i.e. the part is empty
		// and nothing is written.
		boolean firstLine 		= true;
		byte[] buffbytes 		= new byte[BuffSize];
		int buffnum 			= 0;
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		// This private readLine has no length limit, unlike the fixed-buffer readLine used for
		// header lines.
		int readLength			= readLine(in,bufferStream);
		byte[] b 				= bufferStream.toByteArray();
		bufferStream.close();
		if (readLength == -1) return null;
																										
		if (!startsWithBoundary(b,boundaryStr)){
			buffbytes = new byte[b.length];
			System.arraycopy(b,0,buffbytes,0,b.length);
			buffnum = readLength;
			bufferStream = new ByteArrayOutputStream();
			readLength = readLine(in,bufferStream);
			b = bufferStream.toByteArray();
			bufferStream.close();
			if (readLength == -1) return null;
			firstLine = false;
			readingContent = !startsWithBoundary(b,boundaryStr);
		} else {
			// Empty part: the boundary came immediately, so the loop is skipped.
			readingContent = false;
		}

		//データの読み込み
		while (readingContent) {
			// The pending line is not the last one, so it is written with its line ending intact.
			content.write(buffbytes,0,buffnum);
			buffbytes = new byte[b.length];
			System.arraycopy(b,0, buffbytes ,0,b.length);
			buffnum = readLength;
			bufferStream = new ByteArrayOutputStream();
			readLength = readLine(in,bufferStream);
			b = bufferStream.toByteArray();
			bufferStream.close();
			// Hitting the end of the stream before a boundary discards everything collected for
			// this part.
			if (readLength == -1) return null;
			readingContent = !startsWithBoundary(b,boundaryStr);
		}

		//コンテンツ終了
		if ((!firstLine) && (buffnum > 2)) content.write(buffbytes, 0, buffnum - 2);

		return content;
	}

	/** 
	 * マルチパートフォームのヘッダを読み込む
	 * @param in - 読込むInputStream
	 * @return ヘッダ(Hashtable)
	 * @throws IOException - マルチパートフォームの読込みエラー
	 */
	private Hashtable readHeader(ServletInputStream in)
												throws IOException {
	    // Expects a Content-Disposition line, then either a Content-Type line followed by a blank
	    // line, or the blank line directly. Returns null if the stream ends at any of these reads.
	    Hashtable headerTable = new Hashtable();
	    String filename 		= null;
	    String contentType 		= null;
	    String name 			= null;
	    byte[] b 				= new byte[BuffSize];
	    String line;
	    String lowerline;
	    
		int readLength = in.readLine(b, 0, b.length);
		if (readLength == -1) return null;
		// Drops the final two bytes (the CRLF) before decoding; the lowercase copy is used for
		// searching while the original keeps the name's case.
		line 		= new String(b, 0, readLength - 2,enc);
		lowerline 	= line.toLowerCase();
	    
		if (!lowerline.startsWith("content-disposition")) {
		    throw new IllegalArgumentException("not 'content-disposition'");
		}

		int dispositionIndex = lowerline.indexOf("content-disposition: ");
		int semicolonIndex = lowerline.indexOf(";");
		if (dispositionIndex == -1 || semicolonIndex == -1) {
		    throw new IllegalArgumentException("Content Disposition line misformatted: "+line);
		}
		// 21 is the length of "content-disposition: ", so this is the text up to the first
		// semicolon, e.g. "form-data".
		String disposition = lowerline.substring(dispositionIndex + 21, semicolonIndex);
		if (!disposition.equals("form-data")) {
		 	throw new IllegalArgumentException("Content Disposition of "+disposition+" is not supported");
		}

		int nameStart   = lowerline.indexOf("name=\"",semicolonIndex);
		int nameEnd     = lowerline.indexOf("\"",nameStart+7);
		if (nameStart == -1 || nameEnd == -1) {
		    throw new IllegalArgumentException("Content Disposition line misformatted: "+line);
		}
		// 6 is the length of name=" and the value comes from the original line, so name="UserId"
		// gives UserId.
		name = line.substring(nameStart + 6, nameEnd);

		// Optional; 10 is the length of filename=". When it is absent or unclosed, filename stays
		// null and the part counts as a plain field, while filename="" gives an empty, non-null
		// name and the part counts as a file.
		int fileStart   = lowerline.indexOf("filename=\"",nameEnd+2);
		int fileEnd     = lowerline.indexOf("\"",fileStart+10);
		if (fileStart != -1 && fileEnd != -1) {
		    filename = line.substring(fileStart + 10, fileEnd);
		}

		readLength = in.readLine(b,0,b.length);
		if (readLength == -1) return null;
		line = new String(b,0,readLength - 2,enc);
		lowerline = line.toLowerCase();
		if (lowerline.startsWith("content-type")) {
		    int spaceIndex = lowerline.indexOf(" ");
		    if (spaceIndex == -1) {
			throw new IllegalArgumentException("Content-Type line misformatted: "+line);
		    }
		    // The value after the first space, lowercased.
		    contentType = lowerline.substring(spaceIndex + 1);

		    readLength = in.readLine(b,0,b.length);
		    if (readLength == -1) return null;
		    line = new String(b, 0, readLength - 2,enc);
		    // After Content-Type, only the blank line that ends the header is accepted.
		    if (line.length() != 0) {
		    	throw new IllegalArgumentException("Unexpected line in MIMEpart header: "+line);
			}
		} else {
		    if (line.length() != 0) {
		    	throw new IllegalArgumentException("Misformatted line following disposition: "+line);
			}
		}

		headerTable.put("name",name);
		if (filename != null) {
		    headerTable.put("filename",filename);
		}
		if (contentType != null) {
		    headerTable.put("content-type",contentType);
		}
	
		return headerTable;
	}

	/** 
	 * InputStreamから一行読込む
	 * @param in - 読込むInputStream
	 * @param bufferStream - 読み込んだ内容を書き込むByteArrayOutputStream
	 * @return Outputstreamに読み込んだ文字数
	 * @throws IOException - 読込みエラー
	 */
	private int readLine(ServletInputStream in,
			 ByteArrayOutputStream bufferStream) throws IOException {
	    // Reads single bytes up to and including LF (10), so the returned bytes keep the CRLF. A
	    // last line without LF is returned as is, and -1 means the stream was already at its end.
	    int readLength = 0;
	    int c;
	    while ((c = in.read()) != -1) {
		bufferStream.write((byte)c);
		readLength++;
		if (c == 10) break;
	    }
	    return (readLength>0 ? readLength : -1);
	}

	/**
	 * リクエストにheaderTableとcontentをセットする
	 * @param params - 設定するHashtable
	 * @param headerTable - ヘッダの内容
	 * @param content - フォームデータ
	 * @throws IOException - 文字列変換エラー
	 */
	private void setParams(Hashtable params,
				Hashtable headerTable,
				ByteArrayOutputStream content)
				throws IOException  {
	    Object name         = headerTable.get("name");
	    Object filename     = headerTable.get("filename");
	    Object contentType  = headerTable.get("content-type");
	    // No filename key means a text field.
	    if (filename == null) {
			// just a form field
			if (params.get(name) == null) {
				params.put(name, content.toString(enc));
			} else {
				// more than one value for this param
				Object prevobj = params.get(name);
				// A second value turns the String into a two-element array, and each later value
				// copies the array into one a slot longer. A text field that follows a file part
				// of the same name finds a Hashtable here and reaches the exception.
				if (prevobj instanceof String) {
				    String[] newStr = new String[2];
				    newStr[0] = (String)prevobj;
				    newStr[1] = content.toString(enc);
				    params.put(name,newStr);
				} else if (prevobj instanceof String[]) {
				    String[] prev = (String[]) prevobj;
				    String[] newStr = new String[prev.length+1];
				    System.arraycopy(prev,0,newStr,0,prev.length);
				    newStr[prev.length] = content.toString(enc);
				    params.put(name,newStr);
				} else {
				    throw new IllegalArgumentException("failure in parseMulti hashtable building code");
				}
			}
	    } else {
			// this is a file upload
			Hashtable filehash = new Hashtable(4);
			filehash.put("name",        name);
			filehash.put("filename",    filename);
			if (contentType == null) {
				// A file part without Content-Type gets the generic binary type.
				contentType = "application/octet-stream";
			}
			filehash.put("content-type",contentType);
			filehash.put("content",     content.toByteArray());
			// File parts replace any earlier value under the same name rather than accumulating.
			params.put(name,filehash);
		}
	}
	
	
	/**
	 * バイト配列が指定されたstrで始まっているか
	 * @param b - 調べるbyte配列
	 * @param boundaryStr - 構成要素
	 * @return 配列が構成要素で始まっていればtrue
	 */
	private boolean startsWithBoundary(byte[] b, String boundaryStr) {
		// Compares the line's leading bytes with the boundary encoded in the platform default
		// charset; a line shorter than the boundary cannot match.
		byte[] boundaryByte = boundaryStr.getBytes();

		if (boundaryByte.length > b.length ) return false;
		
		Byte b1,b2;
		for (int i=0; i < boundaryByte.length; i++) {
			b1 = new Byte(boundaryByte[i]);
			b2 = new Byte(b[i]);
			if (!b1.equals(b2)) return false;
		}
		return true;
	}
}
