/*
 * Shared web key names; WEB_OPERATION_KEY equals RequestKeys.REQ_OPERATION_KEY.
 */
package jp.co.caldabex.nanako.admin.util;

/**
 * ウエブアプリケーションで共通して使われるキーを定義
 * 
 */
public class WebKeys {

	public static final String WEB_OPERATION_KEY = "OPERATION";
	public static final String WEB_USER_ID_KEY = "USER_ID";
}
