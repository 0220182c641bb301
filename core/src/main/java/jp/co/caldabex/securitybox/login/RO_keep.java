/*
 * Holds the state of one login as plain fields with getters and setters: login IDs, password, hash
 * flag, challenge bytes, confirmation types, receipt, order, password term, last date, group,
 * character check and date lock. ResourceCover reads it from the session attribute RO_KEEP. Most
 * accessors store and return values as given, but a few change them. The challenge is cloned on
 * both set and get, null lastDT and dateLock become empty strings, and the password term is folded
 * to -1 depending on order. setPswdterm reads order when it is called, so setOrder must come first
 * for the TOKEN rule to apply.
 */
package jp.co.caldabex.securitybox.login;

public class RO_keep {
	private String LoginID;
	private String NewLoginID;
	private String password;

	private boolean hashFlag;

	/* Challenge をクローンして保持する */
	private byte challenge[];
	private String mouse;
	private int conftype;
	private int newconftype;
	private int receipt;
	/**
	 * A value of -1 means no password term is held. setPswdterm stores -1 for every non-positive
	 * input.
	 */
	private long pswdterm	= -1L;
	private String order;
	/**
	 * Starts empty, and setLastDT maps null to empty, so getLastDT never returns null.
	 */
	private String lastDT	= "";
	private int groupId		= 0;
	private String charcheck;
	private String dateLock = "";
	

	public RO_keep() {
	}

	public String getLoginID() {
		return LoginID;
	}
	public void setLoginID(String LoginID) {
		this.LoginID = LoginID;
	}
	public String getNewLoginID() {
		return NewLoginID;
	}
	public void setNewLoginID(String NewLoginID) {
		this.NewLoginID = NewLoginID;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * ハッシュフラグを獲得する。
	 * @return ハッシュフラグ。
	 */
	public boolean getHashFlag() {
		return hashFlag;
	}
	/**
	 * ハッシュフラグを保持する。
	 * @param hashFlag ハッシュフラグ。
	 */
	public void setHashFlag(boolean hashFlag) {
		this.hashFlag = hashFlag;
	}

	/**
	 * 保持しているchallengeのコピーを返す。参照では返さないようにする。
	 * @return challenge のコピー、未設定なら null
	 */
	public byte[] getChallenge() {
		if (challenge == null) return null;
		return challenge.clone();
	}
	/**
	 * 受け取ったchallengeを内部へクローンして保持する。
	 * @param challenge サーバより受け取ったnonce
	 */
	public void setChallenge(byte[] challenge) {
		if (challenge == null) {
			this.challenge = null;
			return;
		}
		this.challenge = challenge.clone();
	}

	public String getMouse() {
		return mouse;
	}
	public void setMouse(String mouse) {
		this.mouse = mouse;
	}
	public int getConftype() {
		return conftype;
	}
	public void setConftype(int conftype) {
		this.conftype = conftype;
	}
	public int getNewConftype() {
		return newconftype;
	}
	public void setNewConftype(int newconftype) {
		this.newconftype = newconftype;
	}
	public int getReceipt() {
		return receipt;
	}
	public void setReceipt(int receipt) {
		this.receipt = receipt;
	}
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
	public long getPswdterm() {
		// An order of CHANGE hides the stored term. For example, a stored 30 with order CHANGE
		// reads back as -1, and reads 30 again once order changes.
		if ("CHANGE".equals(order)) return -1L;
		return pswdterm;
	}
	public void setPswdterm(long pswdterm, boolean tokenAlarmDisp) {
		// Non-positive terms collapse to -1. A positive term also becomes -1 when order is TOKEN
		// and tokenAlarmDisp is false. With order TOKEN, (30, false) stores -1 and (30, true)
		// stores 30. Setting order to TOKEN afterwards does not re-apply this rule to an already
		// stored term.
		if (pswdterm <= 0) this.pswdterm = -1L;
		else {
			if ("TOKEN".equals(order) && !tokenAlarmDisp ) {
				this.pswdterm = -1L;
			} else {
				this.pswdterm = pswdterm;
			}
		}
	}
	public String getLastDT() {
		return lastDT;
	}
	public void setLastDT(String lastDT) {
		if (lastDT == null) {
			this.lastDT = "";
		}else{
			this.lastDT = lastDT;
		}
	}
	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public void setCharcheck(String charcheck) {
		this.charcheck = charcheck;
	}
	public String getCharcheck() {
		return charcheck;
	}
        public String getDateLock() {
                return dateLock;
        }
        public void setDateLock(String dateLock) {
                // Null is stored as an empty string, matching the field's initial value, so
                // getDateLock never returns null.
                if (dateLock == null) {
                        this.dateLock = "";
                } else {
                        this.dateLock = dateLock;
                }			
        }
}
