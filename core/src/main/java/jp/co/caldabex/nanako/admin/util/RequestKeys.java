/*
 * Defines the attribute names for request-scoped values such as search status, user, group,
 * operation and privilege, as string constants with no behavior.
 */
package jp.co.caldabex.nanako.admin.util;

/**
 * リクエストに使うキー定数を定義
 * 
 */
public class RequestKeys {

	/** 検索結果メイン画面 */
	public static final String REQ_SEARCH_STATUS_KEY = "SEARCH_STATUS"; // 検索結果ステータス
	public static final String REQ_DISPLAY_KEY = "DISPLAY";

	/** フラグ系 */
	/**ユーザID*/
	public static final String REQ_USER_KEY = "USER";
	/**グループID*/
	public static final String REQ_GROUP_KEY = "GROUP";
	public static final String REQ_USER_INFO_KEY = "USER_INFO";
	/**
	 * Same literal as WebKeys.WEB_OPERATION_KEY, so both constants name one and the same request
	 * attribute.
	 */
	public static final String REQ_OPERATION_KEY = "OPERATION";
	public static final String REQ_NEXT_OPERATION_KEY = "NEXT_OPERATION";
	public static final String REQ_HANDLER_KEY = "HANDLER";
	public static final String REQ_MODE_KEY = "MODE";
	/**ユーザーお初期パスワード*/
	public static final String REQ_PWP_KEY = "PWP";
	
	/** ログインサーバーのVmwareID */
	public static final String REQ_VGRP_BELONG_KEY = "VGRP_BELONG";
	
	public static final String REQ_PRIVILEGE_KEY = "PRIVILEGE";
}
