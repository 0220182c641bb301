package jp.co.caldabex.nanako.admin;

import jp.co.caldabex.util.CommonException;

/**
 * <p>
 * コマンドラインAdminクラスの基底となるクラス
 * </p>
 * 
 */
public interface CmdAdminInterface {

	/**
	 * ユーザからのPrivilegeが適切かチェックするためのインタフェース
	 * 
	 * @param strClassName
	 *            これを呼び出しているクラスの名前
	 * @throws CommonException
	 *             指定されたパーミッションに合っていないときにスローする
	 * @throws Exception
	 *             init処理で例外が発生したときにスローする
	 */
	public void isPrivilege(String strClassName) throws CommonException,
			Exception;
}
