/*
 * Wraps one SSOInfomation bean, which is null after the no-argument constructor, alongside a
 * CommonException that both constructors create fresh.
 */
package jp.co.caldabex.nanako.common;

import jp.co.caldabex.nanako.admin.bean.SSOInfomation;
import jp.co.caldabex.util.CommonException;

/**
 * RO_SSO
 */
public class RO_SSO  implements RO_basicNWAPI2 {
	/** Container */
	public SSOInfomation aSSOInfomation;
	public CommonException exception;

	/**
	 * Injector
	 */
	public RO_SSO(){
		this.aSSOInfomation = null;
		exception= new CommonException();
	}

	public RO_SSO(
		SSOInfomation aSSOInfomation
	){
		this.aSSOInfomation = aSSOInfomation;
		exception= new CommonException();
	}

	public  CommonException getException(){
		return exception;
	}
	public void setException(CommonException f){
		exception=f;
	}

}
