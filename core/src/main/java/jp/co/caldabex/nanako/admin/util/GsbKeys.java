/*
 * Holds the string names this admin code uses to look up settings in properties and to store
 * values on requests, as public constants with no methods or state. Most property keys join a
 * descriptive prefix to the lowercase suffix "gsb", covering web API URLs, file names, a log
 * directory, crontab command names and remote commands for process control, backup, transfer and
 * screen settings. The system server-count key and the request attribute names are plain literals
 * without that suffix. The class only supplies names; the values behind them live in whatever
 * properties or request they are looked up in.
 */
package jp.co.caldabex.nanako.admin.util;

/**
 * Manage PCのPropertiesで使う
 */
public class GsbKeys{
	public static final String STR_BLANK = "";
	/**
	 * The literal in SYS_GSB_SVR_CNT starts with the same "GSB" text but does not reference this
	 * constant, so changing it here leaves that key unchanged.
	 */
	public static final String STR_GSB_UPPER = "GSB";
	/**
	 * Every URL_, FN_, DIR_, CMDNM_ and CMD_ key below is built by appending this suffix, so
	 * changing it renames all of them together; for example CMD_BACKUP is "CMD_backup_" + "gsb" =
	 * "CMD_backup_gsb", and the properties file must use the same spelling or the lookup finds
	 * nothing.
	 */
	public static final String STR_GSB_LOWER = "gsb";
	/**
	 * No key in this class is built from this constant; SYS_GSB_SVR_CNT writes the same "_SVR"
	 * text out as part of its literal, so the two change independently.
	 */
	public static final String STR_SVR = "_SVR";
	/**
	 * No key in this class is built from this constant.
	 */
	public static final String STR_HOME = "_HOME";
	/**
	 * No key in this class is built from this constant.
	 */
	public static final String STR_CMD = ".command";
	/**キー*/
	/** システムから　**/
	//サーバ数
	public static final String SYS_GSB_SVR_CNT = "GSB_SVR_CNT";

	/**プロパティーキー */
	//接続先URL
		//アクセスコントロールURL
	public static final String URL_GET_ACL = "getACL_URL_" + STR_GSB_LOWER;
		//NAS接続設定情報
	public static final String URL_GET_NAS_INFO = "getNasInfo_URL_" + STR_GSB_LOWER;
		//デザイン登録URL
	public static final String URL_GET_DESIGN = "getDESIGN_URL_" + STR_GSB_LOWER;
	//コマンドパス
		//プロセスエラー時に指定されるコマンドパスのファイル
	public static final String FN_PROC_SURVEIL = "ProcessSurveilFileName_" + STR_GSB_LOWER;
		//予期しないエラーが発生した場合に出力されるログファイル
	public static final String FN_ROAMING = "roamingFileName_" + STR_GSB_LOWER;
		//Log4jPropertiesファイル
	public static final String FN_LOG4J = "Log4jFileName_" + STR_GSB_LOWER;
		//crontabプロセスファイル
	public static final String FN_CRONTAB_PROC = "crontabProcessFileName_" + STR_GSB_LOWER;
		// crontabログファイル
	public static final String FN_CRONTAB_LOG = "crontabLogFileName_" + STR_GSB_LOWER;
		// Logファイル ディレクトリ設定
	public static final String DIR_LOG_FILE = "LogFileDir_" + STR_GSB_LOWER;
	// 送信失敗メールの処理
	public static final String CMDNM_CRONTAB_MAIL = "crontabMailCommand_" + STR_GSB_LOWER;
	// アラート送信失敗処理
	public static final String CMDNM_CRONTAB_ALERT = "crontabAlertCommand_" + STR_GSB_LOWER;
	// 送信失敗メールの処理ログファイル
	public static final String CMDNM_CRONTAB_MAIL_LOG = "crontabMail_log_Command_" + STR_GSB_LOWER;
	// アラート送信失敗処理ログファイル
	public static final String CMDNM_CRONTAB_ALERT_LOG = "crontabAlert_log_Command_" + STR_GSB_LOWER;
	
	//ＳＳＨＣＥコマンド
	//KVMデータ取得
	public static final String CMD_MOUSE_SW = "CMD_mouse_sw_" + STR_GSB_LOWER;
	//プロセス起動
	public static final String CMD_PROC_START = "CMD_process_start_" + STR_GSB_LOWER;
	//プロセス停止
	public static final String CMD_PROC_STOP = "CMD_process_stop_" + STR_GSB_LOWER;
	//プロセス再起動
	public static final String CMD_PROC_RESTART = "CMD_process_restart_" + STR_GSB_LOWER;
	//プロセス稼動確認
	public static final String CMD_PROC_STATUS = "CMD_process_status_" + STR_GSB_LOWER;
	//バックアップ実行
	public static final String CMD_BACKUP = "CMD_backup_" + STR_GSB_LOWER;
	//ディスク容量確認
	public static final String CMD_CAPACITY_CHECK = "CMD_capacity_check_" + STR_GSB_LOWER;
	//crontab情報結合
	public static final String CMD_COMBINE_CRONTAB = "CMD_combine_crontab_" + STR_GSB_LOWER;
	//通知情報取得（バックアップ）
	public static final String CMD_NOTICE_PROP_BAK = "CMD_notice_prop_bak_" + STR_GSB_LOWER;
	//通知ログ情報取得（バックアップ）
	public static final String CMD_NOTICE_LOG_BAK = "CMD_notice_log_prop_bak_" + STR_GSB_LOWER;
	//crontabタイムアウト設定情報取得（バックアップ）
	public static final String CMD_CRONTAB_BAK = "CMD_crontab_bak_" + STR_GSB_LOWER;
	//共有画面設定情報取得（バックアップ）
	public static final String CMD_SHARED_PROP_BAK = "CMD_shared_prop_bak_" + STR_GSB_LOWER;
	//通知情報取得（転送）
	public static final String CMD_NOTICE_PROP_SCP = "CMD_notice_prop_scp_" + STR_GSB_LOWER;
	//通知ログ情報取得（転送）
	public static final String CMD_NOTICE_LOG_SCP = "CMD_notice_log_prop_scp_" + STR_GSB_LOWER;
	//共有画面設定情報取得（転送）
	public static final String CMD_SHARED_PROP_SCP = "CMD_shared_prop_scp_" + STR_GSB_LOWER;
	//crontab設定情報取得（転送）
	public static final String CMD_CRONTAB_SCP = "CMD_crontab_scp_" + STR_GSB_LOWER;
	//crontab情報更新（機能登録）
	public static final String CMD_CRONTAB_REGIST = "CMD_crontab_regist_" + STR_GSB_LOWER;
	//プロセス稼働状況設定情報取得（バックアップ）
	public static final String CMD_PROC_SURVEIL_BAK = "CMD_process_surveil_bak_" + STR_GSB_LOWER;
	//プロセス稼働状況設定情報取得（転送）
	public static final String CMD_PROC_SURVEIL_SCP = "CMD_process_surveil_scp_" + STR_GSB_LOWER;
	//プロセス稼働状況設定情報更新（機能登録）
	public static final String CMD_PROC_SURVEIL_REGIST = "CMD_process_surveil_regist_" + STR_GSB_LOWER;
	//プロセス稼働状況取得（ログ収集）
	public static final String CMD_PROC_SURVEIL_COLLECT = "CMD_process_surveil_collect_" + STR_GSB_LOWER;
	//アプリケーションサーバログ情報取得（バックアップ）
	public static final String CMD_ROAMING_BAK = "CMD_roaming_bak_" + STR_GSB_LOWER;
	//アプリケーションサーバログ情報取得（転送）
	public static final String CMD_ROAMING_SCP = "CMD_roaming_scp_" + STR_GSB_LOWER;
	//セッションタイムアウト設定時間更新
	public static final String CMD_SES_TIMEOUT_SET = "CMD_session_timeout_set_" + STR_GSB_LOWER;
	//言語設定更新
	public static final String CMD_LANG_SET = "CMD_language_set_" + STR_GSB_LOWER;
	//画面モード設定更新
	public static final String CMD_PANEL_MODE = "CMD_panel_mode_" + STR_GSB_LOWER;
	//ActiveX接続方式を更新
	public static final String CMD_ACTIVEX_CON = "CMD_activex_con_" + STR_GSB_LOWER;
	//キープロテクトダウンロードリンク更新
	public static final String CMD_KEYPROTECT_DOWNLOAD_LNK = "CMD_keyprotect_download_lnk_" + STR_GSB_LOWER;
	//キープロテクトダウンロード方式更新
	public static final String CMD_KEYPROTECT_DOWNLOAD_METHOD = "CMD_keyprotect_download_method_" + STR_GSB_LOWER;
	//Log4j設定ファイル取得
	public static final String CMD_LOG4J_COLLECT = "CMD_log4j_collect_" + STR_GSB_LOWER;
	//Log4j設定ファイル転送バックアップ
	public static final String CMD_LOG4J_BAK = "CMD_log4j_bak_" + STR_GSB_LOWER;
	//Log4j設定ファイル転送配備
	public static final String CMD_LOG4J_SCP = "CMD_log4j_scp_" + STR_GSB_LOWER;
	//デザインと画面識別子依頼
	public static final String CMD_DESIGN_ID_SET = "CMD_design_id_" + STR_GSB_LOWER;
	//デザイン更新依頼
	public static final String CMD_DESIGN_FORWARD_SET = "CMD_design_forward_" + STR_GSB_LOWER;
	//デザイン削除依頼
	public static final String CMD_DESIGN_DELETE_SET = "CMD_design_delete_" + STR_GSB_LOWER;

	/** リクエストキー **/
	//WebAPi通信エラーデータ
	public static final String REQ_ERR_MSG = "REQ_ERR_MSG";
	//処理メッセージ
	public static final String REQ_OPE_MSG = "REQ_OPE_MSG";
	//サーバキー
	public static final String REQ_SVR_KEY = "REQ_SVR_KEY";
	//サーバ名
	public static final String REQ_SVR_NAME = "REQ_SVR_NAME";
	//サーバ名一覧
	public static final String REQ_SVR_NAME_LIST = "REQ_SVR_NAME_LIST";
	//サーバ台数
	public static final String REQ_SVR_CNT = "REQ_SVR_CNT";

}
