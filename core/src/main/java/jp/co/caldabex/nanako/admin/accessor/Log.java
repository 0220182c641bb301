/*
 * Abstract base for log accessors. It extends CommonAccessor and passes the caller's identity
 * straight to the base constructor. Searching (with or without a condition table) and listing (by
 * name or all) are left to subclasses.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

public abstract class Log extends CommonAccessor{
	
	jp.co.caldabex.nanako.admin.bean.Log log = null;
	
	public Log(String strClassName,String registedLoginID,int registedGroupID,
			String clientIP,String infoOrigin) throws CommonException{
		super(strClassName,registedLoginID,registedGroupID,clientIP,infoOrigin);
	}
	
	abstract int search(Hashtable condition) throws ValidationException;
	abstract int search() throws ValidationException ;
	abstract ArrayList list(String name) throws CommonException ;
	abstract ArrayList list() throws CommonException;
}
