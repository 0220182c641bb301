/*
 * Loads login-screen customization settings in two steps. design.properties under DESIGN_PATH
 * names a DESIGN_ID, and <DESIGN_ID>.properties in the same directory supplies the values that
 * getProperty returns. The Properties objects and designPath are static, so each new instance
 * reloads them for every instance, and destroy clears them for every instance. Read failures are
 * logged and leave empty or partly loaded properties rather than throwing.
 */
package jp.co.caldabex.nanako.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * nanako.propertiesとdesign.propertiesを読み込み、ログイン画面の選定やカスタマイズ用の
 * パラメータを提供するutilクラス
 * 
 *
 */

public class LoginPanelCustom {
	private static Logger logger = Logger.getLogger(LoginPanelCustom.class.getName());
	private static Properties designIdProp = new Properties();
	private static Properties designProp = new Properties();
	private static String designPropName = "design.properties";
	private static String nanakoPropsName = "nanako.properties";

	public static String designPath;

	
	/**
	 * constructor。プロパティファイル（design.properties）を読み込む。
	 */
	public LoginPanelCustom(){
		// getProperty and getUseLoginPanel rely on designPath and designProp as set by this load.
		readDesignProp();
	}
	
	public void destroy(){
		designIdProp = null;
		designProp = null;
	}
	/**
	 * design.properties(どのデザインを使うかの定義プロパティファイル)を読み、
	 * DESIGN_IDから、デザイン設定プロパティファイルを読み込む
	 */
	private static void readDesignProp(){
		// 使用するデザインIDが定義されたdesign.propertiesの読み込み
		designIdProp = new Properties();
		
		// DESIGN_PATHからプロパティファイルのあるパスを取得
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
		
		// design.propertiesに記述されたDESIGN_IDから、使用するデザイン設定プロパティファイルを読み込む
		designProp = new Properties();
		// If DESIGN_ID is absent, getProperty returns null and the path becomes designPath
		// followed by "null.properties".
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
	 * nanako.propertiesのuseLoginPanelの値を返します。
	 * 
	 * @return useLoginPanelのパラメータ
	 */
	public String getUseLoginPanel(){
		String str = "";
		Properties props = null;
		try {
			props = new Properties();
			// nanako.properties is read again from designPath on every call. A missing key returns
			// null, while an unreadable file returns "normal".
			props.load(new FileInputStream(designPath + nanakoPropsName));
			str = props.getProperty("useLoginPanel");
			props = null;
		} catch (FileNotFoundException e) {
			logger.error("nanako propertie file not found:");
			e.printStackTrace();
			str="normal";
			props = null;
		} catch (IOException e) {
			logger.error("IOException occured!! nanako.properties");
			e.printStackTrace();
			str="normal";
			props = null;
		}finally { 
			props = null;
		} 
		return str;
	}
	
	/**
	 * 指定した項目のキーに対する値を使用するデザインのプロパティから取り出して返す。
	 * 
	 * @param key
	 *            
	 * @return value for 引数Key
	 */
	public String getProperty(String key){
		String value = designProp.getProperty(key);
		
		// A missing key yields an empty string, so callers need no null check.
		if(value==null){
			value = "";
		}
		
		return value;
	}

}
