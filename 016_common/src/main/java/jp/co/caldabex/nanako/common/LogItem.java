package jp.co.caldabex.nanako.common;

/**
 * システムログ/接続ログの項目を保持するクラスです。
 */
public class LogItem{

	private String strLoginID;
	private int		iGroupId;
	private String strIP;
	private String strAction;
	private String strStatus;
	private String strOther;
	private String strInfoOrigin;

	/**
	 * Compared against the upper-cased user agent, so the match ignores case but must be the whole
	 * string.
	 */
	private static String SMX_FOR_WIN = "SMX FOR WIN";

	public static String INFOORIGIN_WIN = "WIN";
	public static String INFOORIGIN_AUTH = "AUTH";

	/**
	 * 全項目を引数に取るコンストラクタ。
	 * @param strLoginID ユーザが入力したログインID
	 * @param iGroupId ユーザが所属するグループID
	 * @param strIP ユーザが接続してきたIPアドレス
	 * @param strAction 実行された動作
	 * @param strStatus 処理結果
	 * @param strOther その他特記事項
	 * @param strInfoOrigin 情報の発生元
	 */
	private LogItem(String strLoginID, int iGroupId, String strIP, String strAction, String strStatus, String strOther, String strInfoOrigin){
		this.strLoginID = strLoginID;
		this.iGroupId		= iGroupId;
		this.strIP 			= strIP;
		this.strAction 	= strAction;
		this.strStatus 	= strStatus;
		this.strOther 	= strOther;
		this.strInfoOrigin = strInfoOrigin;
	}

	/**
	 * 各項目が空である新しいインスタンスを構築します。
	 */
	public LogItem(){
		// A new item starts with empty strings, group 0, and origin AUTH.
		this("", 0, "", "", "", "", INFOORIGIN_AUTH);
	}

	/***
	 * このログ項目の動作を返します。
	 * @return 動作
	 */
	public final String getAction(){
		return strAction;
	}
	/***
	 * このログ項目のその他特記事項を返します。
	 * @return その他特記事項
	 */
	public final String getOther(){
		return strOther;
	}
	/***
	 * このログ項目の処理結果を返します。
	 * @return 処理結果
	 */
	public final String getStatus(){
		return strStatus;
	}
	public final void setAction(String strAction){
		// The setters store "" for null, so these getters never return null after a set.
		this.strAction = strAction == null ? "" : strAction;
	}
	public final void setOther(String strOther){
		this.strOther = strOther == null ? "" : strOther;
	}
	public final void setStatus(String strStatus){
		this.strStatus = strStatus == null ? "" : strStatus;
	}
	/***
	 * このログ項目のアクセス元IPアドレスを返します。
	 * @return アクセス元IPアドレス
	 */
	public final String getIP(){
		return strIP;
	}
	/***
	 * このログ項目のログインIDを返します。
	 * @return ログインID
	 */
	public final String getLoginID(){
		return strLoginID;
	}
	public final void setIP(String strIP){
		this.strIP = strIP == null ? "" : strIP;
	}
	public final void setLoginID(String strLoginID){
		this.strLoginID = strLoginID == null ? "" : strLoginID;
	}

	/**
	 * このログ項目のユーザグループIDを返します。
	 *
	 * @return ユーザグループID
	 */
	public final int getGroupId(){
		return iGroupId;
	}

	/**
	 * このインスタンスにユーザグループIDを設定します。
	 *
	 * @param iGroupId ユーザグループID
	 */
	public final void setGroupId(int iGroupId){
		this.iGroupId = iGroupId;
	}

	/**
	 * 情報の発生元を返します
	 * @return 情報の発生元
	 */
	public String getInfoOrigin() {
		return strInfoOrigin;
	}

	/**
	 * ユーザーエージェントからインフォメーションオリジンを設定します
	 * @param userAgent ユーザーエージェント
	 */
	public void setUserAgent( String userAgent ) {
		String strValue = LogItem.INFOORIGIN_AUTH;
		// toUpperCase uses the default locale; under some locales this can change letters such as
		// i.
		if( userAgent.toUpperCase().equals( SMX_FOR_WIN ) ) {
			strValue = LogItem.INFOORIGIN_WIN;
		}
		this.strInfoOrigin = strValue;
	}
}
