/*
 * Groups the access-control beans used in checks with group-membership bit sets, a roaming flag
 * and a user level. All of these are public fields that callers fill in directly, and each
 * constructor starts with a fresh CommonException.
 */
package jp.co.caldabex.nanako.common;

import java.util.BitSet;

import jp.co.caldabex.nanako.admin.bean.AccessControl;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.GrpPermit;
import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.nanako.admin.bean.VgrpPermit;
import jp.co.caldabex.util.CommonException;

/**
 * RO類等ロックアクセス制御
 */
public class RO_ACL implements RO_basicNWAPI2 {

	public AccessControl aAccessControl;
	public AccessLevel aAccessLevel;
	public SsoControl aSsoControl;
	public GrpPermit aGrpPermit;
	public VgrpPermit aVgrpPermit;
	public BitSet userGrpBelong;				/* 所属グループ */
	public BitSet userVgrpBelong;			/* VPN所属グループ */
	public boolean roamingUser;
	public int userLevel = 0;
	public CommonException exception;

	/**
	 * Here the bit sets, aGrpPermit and aVgrpPermit stay null and userLevel stays 0. The five-bean
	 * constructor also leaves the bit sets null.
	 */
	public RO_ACL(){
		aAccessControl = null;
		aSsoControl = null;
		aAccessLevel = null;
		userGrpBelong = null;
		userVgrpBelong = null;
		exception = new CommonException();
	}
	public RO_ACL(
			AccessControl aAccessControl,
			AccessLevel aAccessLevel,
			GrpPermit aGrpPermit,
			VgrpPermit aVgrpPermit,
			SsoControl aSsoControl ) {
		this.aAccessControl = aAccessControl;
		this.aSsoControl = aSsoControl;
		this.aAccessLevel = aAccessLevel;
		this.aGrpPermit = aGrpPermit;
		this.aVgrpPermit = aVgrpPermit;
		exception = new CommonException();
	}
	public CommonException getException(){
		return exception;
	}
	public void setException(CommonException ce){
		this.exception = ce;
	}
}
