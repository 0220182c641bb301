/*
 * Holds NAS information: a realm separator that starts empty, plus client-group and VPN beans that
 * stay null until callers assign them. The CommonException is created at field initialization, so
 * getException returns null only after setException(null).
 */
package jp.co.caldabex.nanako.common;

import jp.co.caldabex.nanako.admin.bean.ClientUseGroup;
import jp.co.caldabex.nanako.admin.bean.VpnInfo;
import jp.co.caldabex.nanako.admin.bean.VpnList;
import jp.co.caldabex.util.CommonException;

/**
 * NAS情報ベース
 */
public class RO_NASINFO implements RO_basicNWAPI2 {

    public String realmSeparator = "";
    public ClientUseGroup clientUseGroup;
    /* processVPNパラメータ取得の為に使用する変数 */
    public VpnInfo vpnInfo;
    /* processVPNセッション保持の為に使用する変数 */
    public VpnList vpnList;
    /* Container */
    public CommonException exception= new CommonException();
    /*
     * Injector
     */
    public RO_NASINFO() {
    	clientUseGroup =null;
    	vpnInfo =null;
        vpnList =null;
    }

    public CommonException getException(){
    	return exception;
    }
    public void setException(CommonException f){
    	exception=f;
    }

}
