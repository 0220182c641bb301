/*
 * Captures the parts of an incoming request that later processing needs, together with the connect
 * URL, relative path and permission taken from an ACL result. All fields are final and are set
 * only in the package-private constructor, and the getters return them unchanged. A request body
 * stream is kept only for POST requests, and the full URL is rebuilt with its query string.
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
 * <b>RequestKeep</b> クラスは、リクエストの情報と ACL の判定結果を
 * 1つの不変オブジェクトとして保持する。
 */
public final class RequestKeep implements BackendDecorator{


	private static Logger logger
						= Logger.getLogger(RequestKeep.class.getName());

	private static boolean LOGGER_DEBUG 
						= RequestKeep.logger.isDebugEnabled();



	private final Permission		permission;	// Permission 情報
	private final String			url;		// 実リクエスト url
	private final String			method;		// リクエストメソッド
	private final String			connectURL;	// 接続先 URL
	private final String			relativePath;	// relative path部分
	private final String			query;
	private final String			contentType;	// コンテントタイプ

	private final int				contentLength;	// コンテントレングス

	/**
	 * The live request body stream, stored as it is and not read here.
	 */
	private final ServletInputStream	stream;		// 入力ストリーム

	
	RequestKeep(HttpServletRequest req, ResultACL resultACL){


		this.method = req.getMethod();
		this.connectURL = resultACL.getConnectURL();
		this.relativePath = resultACL.getRelativePath();
		this.query = req.getQueryString();

		ServletInputStream temp = null;

		// Only POST keeps a body; any other method leaves the body fields empty even if a body was
		// sent.
		if("POST".equals(this.method)){
			try{
				temp = req.getInputStream();
			}catch(IOException ex){
				logger.error("POST Request Not Message Body");
			}
		}

		// With no stream (a non-POST request, or getInputStream threw IOException) the content
		// type is null and the length is -1, the same -1 the servlet API uses for an unknown
		// length.
		if(temp == null){
			this.contentType = null;
			this.contentLength = -1;
			this.stream = null;
		}else{
			this.contentType = req.getContentType();
			this.contentLength = req.getContentLength();
			this.stream = temp;
		}

		this.permission = resultACL.getPermission();

		StringBuffer uri = req.getRequestURL();

		if(this.query != null){
			uri.append('?').append(this.query);
		}
		this.url = uri.toString();

		// Logged only after every field is set, so the dump shows the final values.
		this.logDebug();

	}

	private void logDebug(){
		if(!LOGGER_DEBUG){
			return;
		}

		logger.debug("==== RequestKeep Instance Information ====");
		logger.debug("Permission   : "+ this.permission);
		logger.debug("URL          : "+ this.url);
		logger.debug("Method       : "+ this.method);
		logger.debug("ConnectURL   : "+ this.connectURL);
		logger.debug("RelativePath : "+ this.relativePath);
		logger.debug("Query        : "+ this.query);
		logger.debug("ContentType  : "+ this.contentType);
		logger.debug("ContentLength: "+ this.contentLength);
		logger.debug("Stream       : "+ this.stream);
	}

	/**
	 * Permission 情報を返却する。
	 * @return Permission 情報
	 */
	public Permission getPermission(){
		return this.permission;
	}

	/**
	 * 実リクエスト url を返却する。<br>
	 * クエリーストリングがある場合は、それを含む。
	 * @return url プロパティ
	 */
	public String getURL(){
		return this.url;
	}

	/**
	 * リクエストメソッドを返却する。<br>
	 * HttpServletRequest#getMethod に対応している。
	 * @return リクエストメソッド
	 */
	public String getMethod(){
		return this.method;
	}

	public String getConnectURL(){
		return this.connectURL;
	}

	public String getRelativePath(){
		return this.relativePath;
	}

	/**
	 * クエリーストリングを返却する。<br>
	 * HttpServletRequest#getQueryString に対応している。
	 * @return クエリーストリング
	 */
	public String getQueryString(){
		return this.query;
	}

	/**
	 * コンテントタイプを返却する。<br>
	 * HttpServletRequest#getContentType に対応している。
	 * @return コンテントタイプ
	 */
	public String getContentType(){
		return this.contentType;
	}

	/**
	 * コンテントレングスを返却する。<br>
	 * HttpServletRequest#getContentLength に対応している。
	 * @return コンテントレングス
	 */
	public int getContentLength(){
		return this.contentLength;
	}

	/**
	 * 入力ストリームを返却する。<br>
	 * HttpServletRequest#getInputStream に対応している。<br>
	 * IOException が発生することはない。
	 * @return 入力ストリーム
	 */
	public ServletInputStream getInputStraem() throws IOException{
		// Returns the stream captured in the constructor, which is null for non-POST requests or
		// when obtaining it failed; nothing in this method throws.
		return this.stream;
	}

}
