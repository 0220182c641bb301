package jp.co.caldabex.securitybox.gsb.sp;

import jp.co.caldabex.nanako.common.RO_SP;
import jp.co.caldabex.nanako.common.RO_SPFederation;

/**
 * SPのコントロールクラス
 *
 */
public final class SPDBControl {
	/* final field */
	static final String	HTTP  = "http";
	static final String	HTTPS = "https";
	private static final String ERR_INVALID_ARGUMENT = "SPC011";
	
	private static final SPDBManager dbManager;
	
	/**
	 * SP連携時の利用可否です。デフォルトはfalseです。
	 */
	private static boolean enabledSP = false;

	static {
		dbManager = SPDBManager.getInstance();
	}
	
	private SPDBControl(){}

	/**
	 * 動的なSP用のデータベースを作成します。
	 * @throws SPException
	 */
	public static void buildSPDB() throws SPException {
		// While SP federation is disabled, the database is never built, and every lookup then
		// returns null.
		if( enabledSP ) {
			RO_SP rosp = SPAPIControl.getSP();
			dbManager.setSPDB( rosp );
		}
	}
	
	/**
	 * SPをリクエストのAccessPathから特定し、ResultSP.isAccessEnabled()でログイン可否が取得できます。
	 * @param bSecure SSLコネクションの場合はtrue
	 * @param uri アクセスパス
	 * @return ResultSP
	 * @throws SPException
	 */
	public static ResultSP getResultSP( boolean bSecure, String uri ) throws SPException {
		if( uri == null ) throw new SPException( ERR_INVALID_ARGUMENT );
		SPRow row = dbManager.searchFromAccessPath( uri );
		// An unknown path returns null, which means the path is not an SP and is not an error.
		if( row == null ) return null;
		// Without an id, no federation is attached, so isAccessEnabled returns false and
		// getResponseValue throws.
		return new ResultSP( row, null );
	}

	/**
	 * SPをリクエストのAccessPathから特定して、RO_SPFederationからSP接続のアクセス権を作成します。<br>
	 * @param bSecure SSLコネクションの場合はtrue
	 * @param uri アクセスパス
	 * @param id uid属性の値
	 * @return ResultSP
	 * @throws SPException 検索IDがnull、認証サーバに該当ユーザがnullなど
	 */
	public static ResultSP getResultSP( boolean bSecure, String uri, String id ) throws SPException {
		if( uri == null || id == null ) throw new SPException( ERR_INVALID_ARGUMENT );
		SPRow row = dbManager.searchFromAccessPath( uri );
		if( row == null ) return null;
		// The federation is fetched with the matched row's sp_no, so the user's groups belong to
		// the same SP as row.permission.
		RO_SPFederation rospfed = SPAPIControl.getSPFederation( id, row.sp_no );
		return new ResultSP( row, new SPFederationRow( rospfed ) );
	}

	/**
	 * SP連携の利用可否をセットします。
	 * @param enabled true:SPDBを構築、False:SPDBを構築しない
	 */
	public static void setEnabledSP(boolean enabled) {
		enabledSP = enabled;
	}

	/**
	 * SP連携の利用可否を返します。
	 * @return 利用可能な場合はtrue
	 */
	public static boolean isEnabledSP() {
		return enabledSP;
	}

}
