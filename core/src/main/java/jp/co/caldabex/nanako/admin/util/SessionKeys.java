/*
 * Names the session attributes for the logged-in user, user and group search state, import results
 * and login error data. User and group searches each get their own condition, list, total and
 * cursor names, with the group ones prefixed GROUP_, so both searches can sit in one session
 * without overwriting each other.
 */
package jp.co.caldabex.nanako.admin.util;

/**
 * セッションに使うキー定数を定義
 *
 */
public class SessionKeys {

	/** ログインユーザー情報 */
	public static final String SES_LOGIN_USER_ENTITY_KEY = "LOGIN_USER_ENTITY";
	/** ヒットしたユーザーリスト */
	public static final String SES_USER_SEARCH_LIST_KEY = "USER_SEARCH_LIST";
	/** ヒットしたユーザー数 */
	public static final String SES_USER_COUNT_KEY = "USER_COUNT";
	/** ユーザー検索条件 */
	public static final String SES_USER_SEARCH_CONDITION_KEY = "USER_SEARCH_CONDITION";
	/** 検索一覧表示総数 */
	public static final String SES_NOD_KEY = "NOD";
	/** 検索結果一覧のカーソル */
	public static final String SES_PRESENT_INDEX_KEY = "PRESENT_INDEX";
	/** テンプレートファイル名 */
	public static final String SES_TEMPLATE_KEY = "TEMPLATE";
	/** インポートログ情報 */
	public static final String SES_IMPORT_LOG_KEY = "IMPORT_LOG";
	/** インポート更新ユーザー */
	public static final String SES_UPDATE_USER_KEY = "UPDATE_USER";
	/** インポートエラーユーザー */
	public static final String SES_ERROR_USER_KEY = "ERROR_USER";
	
	/** グループ検索条件 */
	public static final String SES_GROUP_SEARCH_CONDITION_KEY = "GROUP_SEARCH_CONDITION";
	/** グループ検索一覧表示総数 */
	public static final String SES_GROUP_NOD_KEY = "GROUP_NOD";
	/** ヒットしたグループリスト */
	public static final String SES_GROUP_SEARCH_LIST_KEY = "GROUP_SEARCH_LIST";
	/** グループ検索結果一覧のカーソル */
	public static final String SES_GROUP_PRESENT_INDEX_KEY = "GROUP_PRESENT_INDEX";
	
	/** ログインエラー時のエラーデータ */
	public static final String SES_ERR_DATA_KEY = "ERR_DATA";
	/**
	 * Its constant name lacks the _KEY suffix the others carry, but it is likewise just an
	 * attribute name string.
	 */
	public static final String SES_LOCK_CSV_FLAG = "LOCK_CSV";
}
