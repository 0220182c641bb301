/*
 * Carries one SP record together with its group and virtual-group permission beans, plus the
 * exception slot that RO_basicNWAPI2 requires; the public fields are set directly or through the
 * three-argument constructor, which leaves the exception unset.
 */
package jp.co.caldabex.nanako.common;

import jp.co.caldabex.nanako.admin.bean.SPGrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SPVgrpPermit;
import jp.co.caldabex.util.CommonException;

/**
 * SP情報
 *
 */
public class RO_SP implements RO_basicNWAPI2 {
    /*
     * メンバ
     */
    public SPInfo sp_ctl;
    public SPGrpPermit gperm;
    public SPVgrpPermit vgperm;
    public CommonException exception;       // 例外

    /*
     * コンストラクタ
     */
    public RO_SP() {
        super();
        sp_ctl = null;
        gperm = null;
        vgperm = null;
        exception = null;
    }

    /*
     * コンストラクタ
     */
    public RO_SP(SPInfo sp, SPGrpPermit gp, SPVgrpPermit vgp) {
        this.sp_ctl    = sp;
        this.gperm     = gp;
        this.vgperm    = vgp;
        // The exception stays null until setException is called, so a null from getException means
        // no error was recorded.
        exception = null;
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
