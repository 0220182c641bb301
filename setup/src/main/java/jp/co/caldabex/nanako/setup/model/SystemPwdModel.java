/*
 * Holds two passwords and validates each one every time it is set, with no checkFlag to switch
 * validation off. Failures record PWD001 or PWD002 in the inherited vException, which callers read
 * through getErrList, and the value is stored regardless.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

public class SystemPwdModel extends Model {

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	private String root_pwd;
	private String smxd_pwd;

	public ValidationException getErrList() {
		return this.vException;
	}

	public void setRootPwd(String root_pwd) {

	    // All four checks run even on a blank password, so one value can add the same code more
	    // than once, and the later checks still receive the value when it is null.
	    if (isNullOrEmptyTrim(root_pwd))
			this.vException.setErrorList("PWD001");
	    if (!checkChar(root_pwd))
            this.vException.setErrorList("PWD001");
	    if (!checkSpace(root_pwd))
            this.vException.setErrorList("PWD001");
	    if (!checkValidPwdData(root_pwd))
            this.vException.setErrorList("PWD001");

	    this.root_pwd = root_pwd;
	}

	public String getRootPwd() {
		return this.root_pwd;
	}

	public void setSmxdPwd(String smxd_pwd) {
		if (isNullOrEmptyTrim(smxd_pwd))
            this.vException.setErrorList("PWD002");
        if (!checkChar(smxd_pwd))
            this.vException.setErrorList("PWD002");
        if (!checkSpace(smxd_pwd))
            this.vException.setErrorList("PWD002");
        if (!checkValidPwdData(smxd_pwd))
            this.vException.setErrorList("PWD002");

		this.smxd_pwd = smxd_pwd;
	}

	public String getSmxdPwd() {
		return this.smxd_pwd;
	}
}
