/*
 * Carries service-control entries, a group number, a group name and two flags. The constructor
 * sets an empty Vector, 0, an empty string and false, so no field starts out null.
 */
package jp.co.caldabex.nanako.common;

import java.util.Vector;

import jp.co.caldabex.util.CommonException;

/**
 * RO_SCL
 */
public class RO_SCL implements RO_basicNWAPI2{
    /** Container */
	public Vector serviceControl;
	public int group;
	public CommonException exception;
	public String isbGroupName;
	public boolean isUseInternet;
	public boolean isInvalid;
	/**
	 * Injector
	 */
	public RO_SCL(){
		serviceControl= new Vector<>(); /* AuthDataInfo */
		group = 0;
	    exception= new CommonException();
	    isbGroupName = "";
	    isUseInternet=false;
	    isInvalid=false;
	}
	public  CommonException getException(){
		return exception;
	}
	public void setException(CommonException f){
		exception=f;
	}
}
