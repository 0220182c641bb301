/*
 * Presents one matched service provider row to the gateway as a backend target, optionally paired
 * with the requesting user's federation data. The path, scheme and parameter getters read the row
 * directly. The response value and the access check need the federation, and without it they fail
 * or deny. As a BackendDecorator, only the connect URL carries data, and it points at the SAML
 * login path.
 */
package jp.co.caldabex.securitybox.gsb.sp;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletInputStream;

import jp.co.caldabex.nanako.saml.SAMLException;
import jp.co.caldabex.securitybox.gsb.backend.BackendDecorator;

/**
 * SPの返却用クラス（GSB用）
 *
 */
public final class ResultSP implements BackendDecorator {

	private SPRow sp;
	private SPFederationRow federation;
	
	/* ErrorCode and ErrorMessage */
	private static final String ERR_LOCK_USER = "SPC001";				// "ユーザロックエラー"
	private static final String ERR_NULL_FEDERATION = "SPC003";			// "セッション中のユーザーがnull"
	private static final String ERR_SAML_EXCEPTION = "SPC004";			// "SAMLライブラリでのエラー"
	private static final String ERR_INVALID_ARGUMENT = "SPC011";		// "メソッド引数の値が不正"
	
	/**
	 * fed may be null, as SPDBControl passes when no user id is given, but row may not.
	 */
	ResultSP(SPRow row,SPFederationRow fed) throws SPException{
		if( row == null ) throw new SPException( ERR_INVALID_ARGUMENT );
		sp = row;
		federation = fed;
	}
	
	/**
	 * 連携先のパーミッション情報を提供します。
	 * @return SPPermission
	 */
	public SPPermission getPermission() {
		return sp.permission;
	}
	
	/**
	 * 連携先のアクセスパスを提供します。
	 * @return String
	 */
	public String getAccessPath() {
		return sp.access_path;
	}
	
	/**
	 * 連携先のログインパスを提供します。
	 * @return String
	 */
	public String getLoginPath() {
		return sp.assertion.getActionParameter();
	}
	
	/**
	 * ログインパスのスキーム（http/https）を提供します。
	 * @return スキーム
	 */
	public String getScheme() {
		return sp.scheme;
	}
	
	/**
	 * 連携先のログインのレスポンス値のテキストを提供します。
	 * @param start 現在時刻
	 * @return String テキスト
	 * @throws SPException ユーザーがnull、またはSAMLライブラリでのエラー時
	 */
	public String getResponseValue( Date start ) throws SPException {
		// Checked first because the SAML value is built from the user's federation ID.
		if( federation == null ) throw new SPException( ERR_NULL_FEDERATION );
		String strRet = null;

		try {
			strRet = sp.assertion.getSAMLResponseValue( federation.value, start );
		}catch( SAMLException e ){
			throw new SPException( ERR_SAML_EXCEPTION, e );
		}
		return strRet;
	}

	/**
	 * 連携先のレスポンスのパラメータ名を提供します。
	 * @return String
	 */
	public String getResponseName() {
		return sp.assertion.getNameParameter();
	}

	
	/**
	 * 該当のユーザーがSP連携可能なユーザーか否かを返します。
	 * @return boolean 連携可能な場合はtrue
	 * @throws SPException ユーザーがロックされている場合
	 */
	public boolean isAccessEnabled() throws SPException {
		if( federation == null ) return false;
		// A non-zero status means the user is locked. The backend's message goes out as the
		// exception's message code instead of a false result.
		if( federation.access_status != 0 ) throw new SPException( ERR_LOCK_USER, federation.access_emsg );
		SPPermission spPermit = sp.permission;
		SPPermission fedPermit = federation.permission;
		// Example: SP group bits {3,5} and user group bits {5} share bit 5, so access is allowed.
		// An SP with no group bits at all allows everyone. Otherwise the individual-group bits are
		// tested the same way.
		return spPermit.implies( fedPermit );
	}
	
	/** Backendデコレータのメソッド **/

	@Override
	public int getContentLength() {
		return 0;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public ServletInputStream getInputStraem() throws IOException {
		return null;
	}

	@Override
	public String getMethod() {
		return null;
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public String getRelativePath() {
		return null;
	}

	@Override
	public String getConnectURL() {
		return getLoginPath();
	}
}
