/*
 * Serializable contract for objects that get and set a CommonException.
 */
package jp.co.caldabex.nanako.common;

import java.io.Serializable;

import jp.co.caldabex.util.CommonException;

public interface RO_basicNWAPI2 extends Serializable{

	CommonException getException();
	void setException(CommonException f);

}
