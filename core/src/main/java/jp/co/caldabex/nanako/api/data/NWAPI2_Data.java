package jp.co.caldabex.nanako.api.data;

import jp.co.caldabex.nanako.common.RO_basicNWAPI2;
import jp.co.caldabex.util.CommonException;

/**
 * 返却値のラップクラス(AGとの通信用)
 */
public class NWAPI2_Data {

    /**
     * CommonException
     */
    private CommonException _exception ;

    /**
     * boolean 例外発生
     */
    private boolean _isException = false;

    /**
     * 返却値
     */
    private Object _obj;

    /**
     * getException.
     * @return commonException 例外
     */
    final public CommonException getException() {
        return _exception;
    }

    /**
     * setException.
     * @param exception 例外
     */
    final public void setException(CommonException exception) {
        // Null is ignored, so an error flag, once set, cannot be cleared through this setter.
        if(exception != null) {
            this._exception = exception;
            this._isException = true;
        }
    }

    /**
     * getObj.
     * @return obj 返却オブジェクト
     */
    final public Object getObj() {
        return _obj;
    }

    /**
     * isException.
     * @return 例外フラグ
     */
    final public boolean isException() {
        return _isException;
    }

    /**
     * setObj.
     * @param obj 返却オブジェクト
     */
    final public void setObj(Object obj) {
        this._obj = obj;
        // サーバの例外上書き
        if (_obj != null) {
            // Any non-null object must be an RO_basicNWAPI2, or a ClassCastException is thrown.
            // The server's exception replaces _exception even when it is null, but _isException is
            // left unchanged.
            RO_basicNWAPI2 ro = (RO_basicNWAPI2) _obj;
            _exception = ro.getException();
        }
    }

    /**
     * getErrorCode.
     * @return _error_code エラーコード
     */
    final public String getErrorCode(){
        if(_exception == null){
            // With no exception this returns "" rather than null, so callers can compare without a
            // null check.
            return "";
        }
        return _exception.getErrorCode();
    }


}
