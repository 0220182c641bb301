/*
 * Carries an SP federation result: a federation ID, BitSets marking user group and virtual group
 * membership, an access status code with its message, and the exception slot that RO_basicNWAPI2
 * requires.
 */
package jp.co.caldabex.nanako.common;

import java.util.BitSet;

import jp.co.caldabex.util.CommonException;

/**
 * SP情報
 *
 */
public class RO_SPFederation implements RO_basicNWAPI2 {
    /*
     * メンバ
     */
	public String federationID;
    public BitSet userGrpBelong;            // ユーザグループ識別
    public BitSet userVgrpBelong;           // ユーザバーチャルグループ識別
    public CommonException exception;       // 例外
    public int    access_status;
    public String access_emsg;

    public RO_SPFederation() {
        super();
		// The ID and message default to empty strings but both BitSets stay null, so callers must
		// null-check them before testing bits.
		federationID = "";
        userGrpBelong = null;
        userVgrpBelong = null;
        exception = null;
        access_status = 0;
        access_emsg = "";
    }

    public RO_SPFederation(String fed, BitSet grp, BitSet vgrp, int status, String emsg) {
        this.federationID = fed;
        userGrpBelong  = grp;
        userVgrpBelong = vgrp;
        exception = null;
        access_status = status;
        access_emsg = emsg;
    }

    /*
     * 例外取得
     */
    @Override
    public CommonException getException(){
        return exception;
    }

    /*
     * 例外設定
     */
    @Override
    public void setException(CommonException ce){
        exception = ce;
    }
}
