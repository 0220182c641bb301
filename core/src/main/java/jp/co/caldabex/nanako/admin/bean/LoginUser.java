package jp.co.caldabex.nanako.admin.bean;

/**
 * Holds the logged-in user's attributes as plain strings. Nothing is validated, and any field that
 * is never set stays null.
 */
public class LoginUser {
	private String loginID ;							//ログインID
	private String userID ;								//ユーザID
	private String kind;									//区分
	private String groupID ;								//GROUP_ID
	private String gsbLevel ;
	private String credential ;						//CREDENTIAL
	private String orgLoginID ;						//擬似ログイン時に使用、オリジナルのログインID
	/**
	 * The role fields are stored exactly as given. Their accessors drop the underscore, so
	 * sub_admin is read with getSubAdmin.
	 */
	private String admin;
	private String sub_admin;
	private String audit;
	private String sub_audit;
	private String groupManager;

	
/**
 * LoginUser コンストラクター
 */
public LoginUser() {}
	/**
 * LoginUser コンストラクター
 * 
 * @param String user ログインID
 */
public LoginUser(String user) {
	// Only loginID is filled here. Every other field, including userID, stays null until its
	// setter runs.
	loginID = user;
} 
	/**
 * ユーザ権限の取得
 * 
 * @return ユーザの権限
 */
public String getCredential() {
	return credential ;
}
/**
 * GROUP ID の取得
 * 
 * @return GROUP ID
 */
public String getGroupID() {
	return groupID ;
}
/**
 * ユーザ区分の取得
 * 
 * @return ユーザ区分
 */
public String getKind() {
	return kind ;
}
/**
 * ユーザ ID の取得
 * 
 * @return ユーザ ID
 */
public String getLoginID() {
	return loginID ;
}
/**
 * ユーザ名(ログインID)の取得
 * 
 * @return ユーザ名
 */
public String getUserID() {
	// Returns the userID field, which is stored apart from loginID and may differ from it.
	return userID ;
}
/**
 * ユーザ権限の設定
 * 
 * @param String credential ユーザの権限
 */
public void setCredential(String credential) {
	this.credential = credential;
}
/**
 * GROUP ID の設定
 * 
 * @param String groupID GROUP ID
 */
public void setGroupID(String groupID) {
	this.groupID = groupID;
}
/**
 * ユーザ区分の設定
 * 
 * @param String kind ユーザ区分
 */
public void setKind(String kind) {
	this.kind = kind;
}
/**
 * ユーザ ID の設定
 * 
 * @param String loginID ユーザ ID
 */
public void setLoginID(String loginID) {
	this.loginID = loginID;
}
/**
 * ユーザ名(ログインID)の設定
 * 
 * @param String userID ユーザ名
 */
public void setUserID(String userID) {
	this.userID = userID;
}
/**
 * @return the gsbLevel
 */
public String getGsbLevel() {
	return gsbLevel;
}
/**
 * @param gsbLevel the gsbLevel to set
 */
public void setGsbLevel(String gsbLevel) {
	this.gsbLevel = gsbLevel;
}
	/**
	 * @return the orgLoginID
	 */
	public String getOrgLoginID() {
		return orgLoginID;
	}
	/**
	 * @param orgLoginID the orgLoginID to set
	 */
	public void setOrgLoginID(String orgLoginID) {
		// orgLoginID and loginID are kept separately, so setting either one leaves the other
		// unchanged.
		this.orgLoginID = orgLoginID;
	}
	/**
	 * @param admin the admin to set
	 */
	public void setAdmin(String admin) {
		this.admin = admin;
	}
	/**
	 * @param sub_admin the sub_admin to set
	 */
	public void setSubAdmin(String sub_admin) {
		this.sub_admin = sub_admin;
	}
	/**
	 * @param audit the audit to set
	 */
	public void setAudit(String audit) {
		this.audit = audit;
	}
	/**
	 * @param sub_audit the sub_audit to set
	 */
	public void setSubAudit(String sub_audit) {
		this.sub_audit = sub_audit;
	}
	/**
	 * @param groupManager the groupManager to set
	 */
	public void setGroupManager(String groupManager) {
		this.groupManager = groupManager;
	}
	/**
	 * @return the admin
	 */
	public String getAdmin() {
		return admin;
	}
	/**
	 * @return the sub_admin
	 */
	public String getSubAdmin() {
		return sub_admin;
	}
	/**
	 * @return the audit
	 */
	public String getAudit() {
		return audit;
	}
	/**
	 * @return the sub_audit
	 */
	public String getSubAudit() {
		return sub_audit;
	}
	/**
	 * @return the groupManager
	 */
	public String getGroupManager() {
		return groupManager;
	}
}
