/*
 * Reads one service provider record at the SPInfo cursor's current position, builds its SAML
 * response helper and its group permission, and derives the http or https scheme from the SAML
 * action URL. ResultSP and SPDBManager's access-path search read its package-private fields
 * directly. A null SPInfo, a bad SP number, an SQL error, a malformed URL or any other scheme ends
 * construction with an SPException. SAML errors pass through unchanged.
 */
package jp.co.caldabex.securitybox.gsb.sp;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import jp.co.caldabex.nanako.admin.bean.SPGrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SPVgrpPermit;
import jp.co.caldabex.nanako.saml.SAMLException;
import jp.co.caldabex.nanako.saml.SPSAMLResponse;

/**
 * SP連携の情報を保持しているクラス
 *
 */
final class SPRow {
	
	/* field */
	int		sp_no;
	/**
	 * SPDBManager.searchFromAccessPath compares this with the request URI by exact string
	 * equality, so it must be stored exactly as requests present it.
	 */
	String  access_path;
	SPSAMLResponse assertion;
	SPPermission permission;
	String  scheme;

	/* private field */
	/* SP_CONNECTOR */
	private static final String SP_NO = "SP_ID";
	private static final String SP_KIND = "SP_KIND";
	private static final String SP_ACCESS_PATH = "ACCESS_PATH";
	private static final String SP_METADATA = "SP_METADATA";
	private static final String SP_ASSERTION_TERM = "SAML_ASSERTION_TERM";

	/* ErrorCode and ErrorMessage */
	private static final String ERR_NULL_BEAN = "SPC006";		// "SPGrpPermit,SPVgrpPermitのいずれかがnull"
	private static final String ERR_INVALID_URL = "SPC007";		// "actionReaderのMalformedURLException"
	private static final String ERR_INVALID_SCHEME = "SPC008";	// "Scheme正しく設定されていない"
	private static final String ERR_FAILED_SP_INFO = "SPC010";	// "SPInfo操作時のSQLExcption"
	private static final String ERR_INVALID_ARGUMENT = "SPC011";// "メソッド引数の値が不正"

	SPRow( SPInfo sp, SPGrpPermit grp, SPVgrpPermit vgrp ) throws SPException, SAMLException{
		
		if( sp == null ) throw new SPException( ERR_NULL_BEAN );

		int		sp_kind = 0;
		byte[]	metadata = null;
		int		assertionTerm = 0;
		
		try{
			// sp_noは必須情報である
			sp_no = sp.getInt( SP_NO );
			// Zero or negative SP numbers are rejected before any other column is read.
			if( sp_no <= 0 ) throw new SPException( ERR_INVALID_ARGUMENT );
			
			sp_kind = sp.getInt( SP_KIND );
			access_path = sp.getString( SP_ACCESS_PATH );
			assertionTerm = sp.getInt( SP_ASSERTION_TERM );
			
			metadata = sp.getBytes( SP_METADATA );
			assertion = new SPSAMLResponse( assertionTerm, metadata, sp_kind );
		}catch( SQLException e ){
			throw new SPException( ERR_FAILED_SP_INFO, e );
		}
		
		// A null grp or vgrp throws SPC006 here. A provider with no group bits in either set is
		// open to every user.
		permission = SPPermission.newInstance( sp_no, grp, vgrp );
		
		URL url = null;
		String scm = null;
		try{
			url = new URL( assertion.getActionParameter() );
		}catch( MalformedURLException e ){
			throw new SPException( ERR_INVALID_URL, e );
		}
		scm = url.getProtocol();

		// Stores the shared constant rather than the URL's own text, so a case variant such as
		// HTTPS still yields "https". Any other protocol, for example ftp, is refused.
		if( SPDBControl.HTTP.equalsIgnoreCase( scm ) ) scheme = SPDBControl.HTTP;
		else if( SPDBControl.HTTPS.equalsIgnoreCase( scm ) ) scheme = SPDBControl.HTTPS;
		else throw new SPException( ERR_INVALID_SCHEME );
	}
	
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append( this.getClass().toString() );
		buf.append( "\t" );
		buf.append( sp_no );
		buf.append( "\t" );
		buf.append( access_path );
		buf.append( "\t" );
		buf.append( assertion.toString() );
		buf.append( "\t" );
		buf.append( permission.toString() );
		buf.append( "\t" );
		buf.append( scheme );
		return buf.toString();
	}
}
