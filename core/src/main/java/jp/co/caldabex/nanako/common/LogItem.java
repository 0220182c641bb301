/*
 * Holds the fields of one log entry: login ID, group ID, IP address, action, status, free extra
 * text, and an information origin of WIN or AUTH. The no-argument constructor starts every string
 * as empty, the group at 0 and the origin at AUTH. The string setters turn null into the empty
 * string, so fields set through them are never null. copy builds a second object with the same
 * values, and setUserAgent derives the origin from a user-agent string.
 */
package jp.co.caldabex.nanako.common;

/**
 * ログ記録用クラス.<BR><BR>
*/
public class LogItem {
	/* ********************************************************************* */

	/** 対象者のログインID. */	private String strLoginID;
	/** 対象ユーザーのグループID. */	private int iGroupId;
	/** 対象のIPアドレス. */	private String strIP;
	/** 対象動作情報. */			private String strAction;
	/** 対象処理情報. */			private String strStatus;
	/** その他情報. */	private String strOther;
    /** 情報参照元(WIN or AUTH). */
	private String strInfoOrigin;

    /**
     * Compared with equals against the upper-cased user agent, so "smx for win" and "Smx For Win"
     * match. Any extra text, such as a trailing version, does not match.
     */
    private static String SMX_FOR_WIN = "SMX FOR WIN";
	/** 情報参照元をWINにする. */
    public static String INFOORIGIN_WIN = "WIN";

	/** 情報参照元をAUTHにする.(初期値) */
    public static String INFOORIGIN_AUTH = "AUTH";
	/**
	 * コンストラクタ.<BR><BR>
	*/
	private LogItem(String strLoginID, int iGroupId, String strIP, String strAction, String strStatus, String strOther, String strInfoOrigin) {
		this.strLoginID = strLoginID;
		this.iGroupId = iGroupId;
		this.strIP = strIP;
		this.strAction = strAction;
		this.strStatus = strStatus;
		this.strOther = strOther;
        this.strInfoOrigin = strInfoOrigin;
	}

	/**
	 * コンストラクタ.<BR><BR>
	*/
	public LogItem() {
		this("", 0, "", "", "", "", LogItem.INFOORIGIN_AUTH);
	}

	/**
	 * このオブジェクトのコピー.
	*/
	public LogItem copy() {
		// Later changes to the copy do not affect this object, since each field is an int or an
		// immutable String.
		LogItem result = new LogItem(strLoginID, iGroupId, strIP, strAction, strStatus, strOther, strInfoOrigin);
		return result;
	}

	/* ********************************************************************* */

	/**
	 * 対象動作情報のゲット.<BR><BR>
	*/
	public final String getAction() {
			return strAction;
	}

	/**
	 * その他情報のゲット.<BR><BR>
	*/
	public final String getOther() {
			return strOther;
	}
	/**
	 * 操作しているデータ情報ステータスのゲット.<BR><BR>
	*/
	public final String getStatus() {
			return strStatus;
	}
	/**
	 * 対象動作情報のセット.<BR><BR>
	*/
	public final void setAction(String strAction) {
			this.strAction = strAction != null ? strAction : "";
	}
	/**
	 * その他情報のセット.<BR><BR>
	*/
	public final void setOther(String strOther) {
		this.strOther = strOther != null ? strOther : "";
	}

	/**
	 * 操作しているデータ情報ステータスのセット.<BR><BR>
	*/
	public final void setStatus(String strStatus) {
			this.strStatus = strStatus != null ? strStatus : "";
	}
	
	/**
	 * 対象先のIPアドレスのゲット.<BR><BR>
	*/
	public final String getIP() {
		return strIP;
	}

	/**
	 * ログインIDのゲット.<BR><BR>
	*/
	public final String getLoginID() {
		return strLoginID;
	}
	
	/**
	 * 対象先のIPアドレスのセット.<BR><BR>
	*/
	public final void setIP(String strIP) {
		this.strIP = strIP != null ? strIP : "";
	}

	/**
	 * ログインIDのセット.<BR><BR>
	*/	public final void setLoginID(String strLoginID) {
		this.strLoginID = strLoginID != null ? strLoginID : "";
	}

	/**
	 * グループIDのゲット.<BR><BR>
	*/	public final int getGroupId() {
		return iGroupId;
	}

	/**
	 * グループIDのセット.<BR><BR>
	*/
	public final void setGroupId(int iGroupId) {
		this.iGroupId = iGroupId;
	}
 /**
  * 情報参照元のゲット.
  */
  public String getInfoOrigin() {      return strInfoOrigin;  }

    /**
     * 情報参照元のセット.
     * @param userAgent
     * set operation_log InfoOrigin , default is AUTH.
     */
	  public void setUserAgent(String userAgent) {
      String strValue = INFOORIGIN_AUTH;
      // Example: null or "Mozilla" gives AUTH, and "smx for win" gives WIN. The origin is always
      // overwritten, so an earlier WIN reverts to AUTH.
      if(userAgent != null && userAgent.toUpperCase().equals(SMX_FOR_WIN)){
        strValue = INFOORIGIN_WIN;
      }
      strInfoOrigin = strValue;
    }

}
