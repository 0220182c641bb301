package jp.co.caldabex.nanako.admin.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import jp.co.caldabex.util.CommonException;

/***************************************************
 *
 * 業務処理監視状態保存クラス
 *
 **************************************************/
public class ProcessSurveilProperties extends Properties {
	/** 監視間隔 */
	private static final int[] SURBEIL_INTERVAL = {5,10,15,20,30,60};
	/** 監視 */
	private boolean blnEnable = false;
	/** 監視間隔 */
	private int iInterval = 0;

	/**
	 * 業務処理監視状態を読み込む
	 *
	 * @param strFilePath
	 * @param strFileName
	 * @throws CommonException
	 */
	public void loadProperties(String strFilePath, String strFileName) throws CommonException {

		// Reset first so a failed or partial load never leaves values from an earlier call;
		// interval 0 is outside SURBEIL_INTERVAL and marks "not set".
		blnEnable = false;
		iInterval = 0;

		try {
			File filePath = new File(strFilePath);
			FileInputStream fis  = new FileInputStream(new File(filePath, strFileName));

			load(fis);

			String strTmp = getProperty("enable");
			// Only the exact string "1" enables surveillance; a missing key, "0", "true" or " 1"
			// all leave it disabled.
			setEnable((strTmp != null && strTmp.equals("1")));
			strTmp = getProperty("interval");
			if (strTmp != null) {
				// A non-numeric value throws NumberFormatException, and setInterval throws one for
				// values outside the list; both become SYS042 below.
				setInterval(Integer.parseInt(strTmp));
			}

		} catch (Exception ex) {
			// Every failure, including file-not-found and a bad interval, is reported as SYS042
			// with the cause attached.
			ex.printStackTrace();
			throw new CommonException("SYS042", ex);
		}
	}

	/**
	 * 業務処理監視状態を保存する
	 *
	 * @param strFilePath
	 * @param strFileName
	 * @throws CommonException
	 */
	public void saveProperties(String strFilePath, String strFileName) throws CommonException {
		try {
			// The keys are rewritten from the fields before storing, so the file reflects the current
			// fields, not the loaded text. interval is written only when set: 0 (not set, as after
			// setInterval(1) or (3) on a fresh object) would make the next load fail.
			setProperty("enable", ((blnEnable) ? "1" : "0"));
			if (iInterval != 0) {
				setProperty("interval", String.valueOf(iInterval));
			}

			File filePath = new File(strFilePath);
			FileOutputStream fos  = new FileOutputStream(new File(filePath, strFileName));

			store(fos, null);

			return;
		} catch (NumberFormatException ex) {
			// Kept apart from the general case so callers can tell a conversion error (SYS019)
			// from an I/O error (SYS023).
			throw new CommonException("SYS019", ex);
		} catch (Exception ex) {
			throw new CommonException("SYS023", ex);
		}
	}

	/**
	 * 業務処理監視の設定状態を取得する
	 *
	 * @return
	 */
	public String getEnableChecked() {
		// Leading space lets the value be placed straight inside an HTML input tag.
		return ((blnEnable) ? " checked" : "");
	}

	/**
	 * 業務処理監視の設定状態を取得する
	 *
	 * @return
	 */
	public boolean isEnable() {
		return blnEnable;
	}

	/**
	 * 監視間隔
	 *
	 * @return
	 */
	public int getInterval() {
		return iInterval;
	}


	/**
	 * 業務処理監視の設定状態を設定する
	 *
	 * @param enable
	 */
	public void setEnable(boolean enable) {
		blnEnable = enable;
	}

	/**
	 * 監視間隔 を設定する
	 *
	 * @param interval
	 */
	public void setInterval(int interval) {
		// 入力値チェック
		boolean errFlg = true;
		// The loop runs over every entry; the values are distinct, so at most one match sets
		// iInterval.
		for(int cnt=0;cnt < SURBEIL_INTERVAL.length;cnt++){
			if(SURBEIL_INTERVAL[cnt]==interval){
				iInterval = SURBEIL_INTERVAL[cnt];
				errFlg = false;
			}
		}
		// 1と3はエラーにしない(監視間隔は変更しない)
		if ( (interval == 1) || (interval == 3) ){
			errFlg = false;
		}
		if (errFlg) {
			throw new NumberFormatException();
		}
	}

	/**
	 * option要素の取得
	 */
	public String getSelectOptions() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<SURBEIL_INTERVAL.length; i++) {
			// Example: with iInterval 15 the third option reads value="15" SELECTED; with
			// iInterval 0, 1 or 3 nothing is preselected.
			sb.append("<option value=\"" + SURBEIL_INTERVAL[i] + "\"" + ((SURBEIL_INTERVAL[i] == iInterval) ? " SELECTED" : "") + ">" + SURBEIL_INTERVAL[i] + "</option>\n");
		}
		return sb.toString();
	}
}
