/*
 * Holds one Windows domain account record: login ID, group ID, domain name, domain user, password
 * and last logon time. Each string setter checks its input before storing it. A setter that
 * rejects its input adds a DOM error code to the inherited vException and leaves the field at its
 * earlier value. So across a series of setter calls one object gathers the code of every failed
 * field, and getValidationException hands that object back. setGroupID stores any value unchecked.
 */
package jp.co.caldabex.nanako.admin.model;

import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.ValidationException;

public class WinAccount extends Model {
	
	private String login_id;
	
	private int group_id;
	
	private String domain_name;
	
	private String domain_user;
	
	private String domain_pw;
	
	private String last_logon_date;

	public ValidationException getValidationException() {
		return vException;
	}

	/**
	 * ログインID
	 * @param login_id
	 */
	public void setLoginID(String login_id) {
		// Checks run in order and stop at the first failure, so one call adds at most one code:
		// DOM001 from isNullOrEmptyTrim, DOM002 from checkChar, DOM003 from checkBytesLenString
		// with a limit of 256.
		if (ParameterCheck.isNullOrEmptyTrim(login_id)) {
			vException.setErrorList("DOM001");
		} else if (!ParameterCheck.checkChar(login_id)) {
			vException.setErrorList("DOM002");
		} else if (!ParameterCheck.checkBytesLenString(login_id, 256)) {
			vException.setErrorList("DOM003");
		} else {
			this.login_id = login_id;
		}		
	}
	
	public String getLoginID() {
		return login_id;
	}


	/**
	 * グループID
	 * @param group_id
	 */
	public void setGroupID(int group_id) {
		this.group_id = group_id;
	}
	
	public int getGroupID() {
		return group_id;
	}


	/**
	 * ドメイン名
	 * @param domain_name
	 */
	public void setDomainName(String domain_name) {
		if (ParameterCheck.isNullOrEmptyTrim(domain_name)) {
			vException.setErrorList("DOM004");
		} else if (!ParameterCheck.checkChar(domain_name)) {
			vException.setErrorList("DOM005");				
		} else if (!ParameterCheck.checkBytesLenString(domain_name, 128)) {
			vException.setErrorList("DOM006");
		} else {
			this.domain_name = domain_name;
		}
	}
	
	public String getDomainName() {
		return domain_name;
	}


	/**
	 * ドメインユーザ名
	 * @param domain_user
	 */
	public void setDomainUser(String domain_user) {
		// Unlike the other text setters, no checkChar test runs here, so only the blank check and
		// the 128 limit can reject a user name.
		if (ParameterCheck.isNullOrEmptyTrim(domain_user)) {
			vException.setErrorList("DOM007");
		} else if (!ParameterCheck.checkBytesLenString(domain_user, 128)) {
			vException.setErrorList("DOM008");
		} else {
			this.domain_user = domain_user;
		}
		
	}
	
	public String getDomainUser() {
		return domain_user;
	}


	/**
	 * ドメインユーザパスワード
	 * @param domain_pw
	 */
	public void setDomainPW(String domain_pw) {
		// Only null is rejected up front, so an empty or all-space password goes on to the char
		// and length checks instead of failing as blank.
		if (null == domain_pw) {
			vException.setErrorList("DOM009");
		} else if (!ParameterCheck.checkChar(domain_pw)) {
			vException.setErrorList("DOM010");			
		} else if (!ParameterCheck.checkBytesLenString(domain_pw, 128)) {
			vException.setErrorList("DOM011");			
		} else {
			this.domain_pw = domain_pw;
		}		
	}
	
	public String getDomainPW() {
		return domain_pw;
	}


	/**
	 * 最終ログイン日時
	 * @param last_logon_date
	 */
	public void setLastLogonDate(String last_logon_date) {
		if (ParameterCheck.isNullOrEmptyTrim(last_logon_date)) {
			vException.setErrorList("DOM012");
		} else {
			this.last_logon_date = last_logon_date;
		}
	}
	
	public String getLastLogonDate() {
		return last_logon_date;
	}

	public String getLastLogonDateForDisp() {
		// Takes the first 19 characters and turns every hyphen into a slash. A stored value
		// shorter than 19 characters throws StringIndexOutOfBoundsException, and a never-set field
		// throws NullPointerException.
		return last_logon_date.substring(0,19).replaceAll("-", "/");	
	}



}
