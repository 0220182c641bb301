/*
 * Loads login-panel design settings from two properties files and serves their values through one
 * shared instance. design.properties, in the directory named by the DESIGN_PATH application
 * property, supplies DESIGN_ID, which names the second file whose keys getProperty returns. Both
 * Properties sets are static, so reload replaces them for every holder of the instance. Load
 * failures are only logged, leaving the set empty, so lookups then return "".
 */
package jp.co.caldabex.securitybox.login;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class LoginPanelDesign {

	private static Logger logger = Logger.getLogger(LoginPanelDesign.class.getName());

	/**
	 * LoginPanelDesignのクラスインスタンスStatic化
	 */
	private static LoginPanelDesign loginPanelDesign = null;

	private static Properties designIdProp = new Properties();
	private static Properties designProp = new Properties();

	//デザイン識別パラメータプロパテイ名定義
	private static String designPropName = "design.properties";

	//クッキーdesign指定変数定義
	protected boolean cookieFlg = false;

	public static String designPath = null;

	/**
	 * デザインプロパテイファイルを読み込んでインスタンスを生成する
	 *
	 */
	private LoginPanelDesign() {
		//デザイン識別プロパティーセット
		readDesignId();
		//デザインプロパテイ指定実読込
		readDesignProp();
	}


	/**
	 * LoginPanelDesignのクラスインスタンスを取得する
	 * @return loginPanelDesign
	 */
	public static LoginPanelDesign GetInstance() {

		// Created on the first call, which reads both files; later calls return the same object.
		if (loginPanelDesign == null) {
			loginPanelDesign = new LoginPanelDesign();
		}
		return loginPanelDesign;
	}

	/**
	 * デザイン識別プロパテイファイルを読込
	 */
	private static void readDesignId() {
		// A fresh Properties on each read, so reload drops keys missing from the new file.
		designIdProp = new Properties();

		try {

			designPath = Utilities.getApplProperty("DESIGN_PATH");
			designIdProp.load(new FileInputStream(designPath + designPropName));

		} catch (FileNotFoundException e) {
			logger.error("propertie file not found:" + designPath + designPropName);
			e.printStackTrace();
		} catch (IOException e) {
			logger.error("IOException occured!! propertie :" + designPath + designPropName);
			e.printStackTrace();
		} catch (CommonException e) {
			e.printStackTrace();
		}

	}

	/**
	 * デザインプロパテイファイルを実読込
	 */
	private static void readDesignProp() {
		designProp = new Properties();
		// Must run after readDesignId, which sets designPath and DESIGN_ID; the path is plain
		// concatenation, e.g. DESIGN_PATH "conf/" and DESIGN_ID "blue" give
		// "conf/blue.properties".
		String strDprop = designPath + designIdProp.getProperty("DESIGN_ID") + ".properties";

		logger.debug("readDesignProp:" + strDprop);
		try {
			designProp.load(new FileInputStream(strDprop));
		} catch (FileNotFoundException e) {
			logger.error("propertie file not found:" + strDprop);
			e.printStackTrace();
		} catch (IOException e) {
			logger.error("IOException occured!! propertie :" + strDprop);
			e.printStackTrace();
		}
	}

	/**
	 * デザインプロパテイIDを確認する
	 * @return DESIGN_ID の値
	 */
	public String GetDesignID() {
		return designIdProp.getProperty("DESIGN_ID");
	}

	/**
	 * 設定しているデザインIDに関連したプロパテイキーからプロパテイバリューを返す
	 * @param key
	 * @return value
	 */
	public String getProperty(final String key) {

		String value = designProp.getProperty(key);
		if (value == null) {
			value = "";
		}
		return value;
	}

	public void reload() {
		readDesignId();
		//デザインプロパテイ指定実読込
		readDesignProp();
	}
}
