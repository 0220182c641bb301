/*
 * Reads the offline and attack settings from the WINDOWS_INFO table through the CachedBean base
 * and copies them as strings into a model object; get creates a new model and fills it through
 * setInfo.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.CommonException;

public class WindowsInfo extends CachedBean {
	public WindowsInfo() throws CommonException, Exception {
		// Each column selected here must match a name read in setInfo.
		super("nanakodb", "select OFFLINE_ENABLE,OFFLINE_RESOURCES_LIMI,OFFLINE_RESOURCES_NUM,"
				+ "OFFLINE_ATTACK,OFFLINE_ATTACK_COUNT from WINDOWS_INFO");
	}

	/**
	 * 設定情報を取得して返す
	 * @return WindowsInfo システム管理上の設定情報
	 * @throws CommonException　共通例外クラス
	 */
	public jp.co.caldabex.nanako.admin.model.WindowsInfo get() throws CommonException {
		jp.co.caldabex.nanako.admin.model.WindowsInfo mWindowsInfo = new jp.co.caldabex.nanako.admin.model.WindowsInfo();
		setInfo(mWindowsInfo);
		return mWindowsInfo;
	}

	/**
	 * 設定情報取得
	 * @param mWindowsInfo システム管理上の設定情報
	 * @throws CommonException 共通例外クラス
	 */
	public void setInfo(jp.co.caldabex.nanako.admin.model.WindowsInfo mWindowsInfo) throws CommonException {
		try {
			// Moves to the first row, so only that row's values are used even if the table holds
			// more.
			first();
			mWindowsInfo.setOfflineEnable(getString("OFFLINE_ENABLE"));
			mWindowsInfo.setOfflineResourcesLimi(getString("OFFLINE_RESOURCES_LIMI"));
			mWindowsInfo.setOfflineResourcesNum(getString("OFFLINE_RESOURCES_NUM"));
			mWindowsInfo.setOfflineAttack(getString("OFFLINE_ATTACK"));
			mWindowsInfo.setOfflineAttackCount(getString("OFFLINE_ATTACK_COUNT"));
		} catch (SQLException se) {
			se.printStackTrace();
			// Callers see any SQL error only as code SYS019.
			throw new CommonException("SYS019");
		}
	}
}
