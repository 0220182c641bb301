/*
 * Holds the shared constants of the system: numeric return codes, string keys whose values equal
 * their own names, matrix and password sizes and command names, plus one mutable setting,
 * MSG_BASE_NAME. Loading the class runs the static block, which calls init and so reinit. reinit
 * reads a path prefix from the system property nanako.param, loads nanakosvr.props or, if that
 * fails, nanakoapi.props, and copies MSG_BASE_NAME from it. Because this happens at class load,
 * the -D option has to be set before any code first touches CNSTD. A later call to reinit reloads
 * the value while the program runs.
 */
package jp.co.caldabex.nanako.common;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Category;

public class CNSTD {
	
	
	// ==========================================================
	// 定数宣言
	// ==========================================================

	// デバッグ用
	public static final boolean DEBUGMODE			= true;
	/**
	 * Both flags are compile-time constants, so their value is copied into each class that reads
	 * them and those classes must be rebuilt after a change; nothing in this class reads either
	 * flag.
	 */
	public static final boolean ENTRYMODE			= true;


	/**
	 * This initialiser comes before the static block in the source, so the logger already exists
	 * when reinit runs during class loading.
	 */
	private static  Category	log	= Category.getInstance(CNSTD.class);


	//----------------------------------------------------------------------------
    // 縦×横＝計画上最大ギャップ
    //----------------------------------------------------------------------------
	public static final int		TOTBOX				= 16;

    //----------------------------------------------------------------------------
    // 縦×横＝計画上デフォルトギャップ
    //----------------------------------------------------------------------------
	public static final int		DEFALTBOX			= 4;

    //----------------------------------------------------------------------------
    // マトリクス縦サイズ
    //----------------------------------------------------------------------------
	public static final int		BOXLINE				= 4;

    //----------------------------------------------------------------------------
    // マトリクス横サイズ
    //----------------------------------------------------------------------------
	public static final int		BOXCOL				= 4;

    //----------------------------------------------------------------------------
    // パスワード最小長定義
    //----------------------------------------------------------------------------
	public static final int		PSWDMINILEN			= 4;

    //----------------------------------------------------------------------------
    // パスワード最大長定義
    //----------------------------------------------------------------------------
	public static final int		PSWDMAXLEN			= 64;

    //----------------------------------------------------------------------------
    // チェックサム単位
    //----------------------------------------------------------------------------
	public static final int		SUMUNIT				= 4;

    //----------------------------------------------------------------------------
    // ブラウザ種別定義
    //----------------------------------------------------------------------------
	public static final String	MATRIX_FLASH		= "flash";
	/**
	 * The two browser kinds are plain strings, so any match against them depends on exact spelling
	 * and case.
	 */
	public static final String	MATRIX_OTHERS		= "others";

    //----------------------------------------------------------------------------
    // コマンド定義
    //----------------------------------------------------------------------------
	public static final String	getServiceInfo		= "getServiceInfo";
	/**
	 * Each command name's value is exactly its constant name, so the literal and the constant can
	 * be used in place of each other.
	 */
	public static final String	getOwnAlias			= "getOwnAlias";

    //----------------------------------------------------------------------------
    // 疎通確認用
    //----------------------------------------------------------------------------
	public static final String	HELLO				= "HELLO";
	public static final String	FINE				= "FINE";

    //----------------------------------------------------------------------------
    // 戻りコード定義
    //----------------------------------------------------------------------------
	public static final int		RET_GOOD			= 0;			// 正常
	/**
	 * Only 0 means success. Positive codes are grouped by range: 2–8 parameters, settings and
	 * licence; 10–13 pattern numbers; 21–24 authentication; 30–39 user state; 40–48 password
	 * rules; 50 login; 70 servers; 91–92 database; 99 receipt. Negative codes are generic
	 * failures.
	 */
	public static final int		RET_NG				= 1;			// 異常

	public static final int		ERR_PARAM			= 2;			// パラメータエラー
	public static final int		ERR_PROPS			= 3;			// propsの設定項目値エラー

	public static final int		ERR_DOMAIN			= 4;			// ドメイン整合性エラー
	public static final int		ERR_NO_SERV			= 5;			// サービス無指定エラー
	public static final int		ERR_LICENSE			= 6;			// ライセンス不正エラー
	/**
	 * Although prefixed RET_, the value 7 differs from RET_GOOD, so a test for success against
	 * RET_GOOD does not match it.
	 */
	public static final int		RET_CHANGE_PW		= 7;			// パスワード変更サービス

	public static final int		ERR_PSWD_FORMAT		= 8;			// 初回パスワード変更時のフォーマット不正
	
	/**
	 * ERR_OFF_RESOURCE and ERR_NO_PTN both report a missing pattern number, but in different
	 * operations (replenish and trans), so they stay separate codes.
	 */
	public static final int		ERR_OFF_RESOURCE	= 10;			// replenish時のpattern_noが存在しない
	public static final int		ERR_NO_PTN			= 11;			// trans時のpattern_noが存在しない
	public static final int		ERR_MANY_PTN		= 12;			// pattern_noが重複・消込済み……
	public static final int		ERR_ILLEGAL_TRAN	= 13;			// 正規のtransを辿ってない…

	public static final int		ERR_HASH			= 21;			// ＯＴＰ不一致
	public static final int		ERR_PSWD			= 22;			// パスワード全体不一致
	public static final int		ERR_PSWD_IMG		= 23;			// 画像チェック不一致
	public static final int		ERR_SLLVPN			= 24;			// SSLVPNエラー


	/**
	 * The user-state group runs from 30 to 39; 37 and 38 are not assigned here.
	 */
	public static final int		ERR_NO_USER			= 30;			// ユーザ無いよ
	public static final int		ERR_LCK_FORCE		= 31;			// 強制ロックかかってるよ
	public static final int		ERR_LCK_CNFM		= 32;			// ユーザーが未確認要因でロックかかってるよ
	public static final int		ERR_LCK_DATE		= 33;			// 日付要因でロックかかってるよ
	public static final int		ERR_LCK_TIME		= 34;			// 週・日時要因でロックかかってるよ

	/**
	 * Shares its comment with ERR_LCK_TIME but has its own value 35, so the two lock causes can
	 * still be told apart.
	 */
	public static final int		ERR_LCK_WDAY		= 35;			// 週・日時要因でロックかかってるよ
	public static final int		ERR_PSWD_LMT		= 36;			// パスワード期限切れだよ
	public static final int		ERR_LCK_ATC			= 39;			// 認証連続不一致回数分満了

	public static final int		ERR_AID_EXIST		= 40;			// ＯＴＰが２枚以上持っていこうとしたよ
	public static final int		ERR_ALIAS			= 41;			// aliasがアクセスエントリしようとしたよ
	public static final int		ERR_OLD_PSWD		= 42;			// 前回変更値と一緒だよ
	public static final int		ERR_PSWD_LEN		= 43;			// パスワード長が最小長に満たないよ

	/**
	 * Each password-rule code 44–48 has an EM_PW_ key with a matching name further down.
	 */
	public static final int		ERR_PW_PROHIBIT		= 44;			// プロテクトワード検出
	public static final int		ERR_PW_FIXED		= 45;			// フィックスワードの長さが先頭一致ではないよ
	public static final int		ERR_PW_REPETITION	= 46;			// 同じ文字の繰り返し検出
	public static final int		ERR_PW_ALLMATRIX	= 47;			// 画像IDが1か2だけで埋め尽くされてるよ
	public static final int		ERR_PW_SAMEPOSITION	= 48;			// 直前と同じとこ指してるよ

	public static final int		ERR_DUP_LOGIN		= 50;			// 既にログイン済み

	public static final int		ERR_SVR_DN			= 70;			// 指定サーバーダウン

	/**
	 * Of the database strings, only EM_DB_ACCESS and EM_DB_SVR_DN have numeric twins; the other
	 * EM_DB_ keys have no code.
	 */
	public static final int		ERR_DB_ACCESS		= 91;			// db access error
	public static final int		ERR_DB_SVR_DN		= 92;			// db server down

	public static final int		ERR_RECEITGET		= 99;			// レセット取得失敗

	/**
	 * Negative values sit outside every positive group, so a sign test separates generic failures
	 * from the specific ones.
	 */
	public static final int		ERR_EXCEPTION		= -1;			// 異常
	public static final int		ERR_INTERFACE		= -2;			// インターフェースエラー
	public static final int		ERR_DEFAULT			= -3;			// デフォルトエラー


    //----------------------------------------------------------------------------
    // エラーメッセージ用定数
    //----------------------------------------------------------------------------
	public static String		MSG_BASE_NAME		= "nanakomsg";

	/**
	 * Like the SM_ and EM_ constants below, this string's value is exactly its constant name.
	 */
	public static final String	CHARSET				= "CHARSET";

	public static final String	SM_CHPW_ANALYS		= "SM_CHPW_ANALYS";	// 初回パスワード変更時のキー

	public static final String	SM_CHPW_ENTRY		= "SM_CHPW_ENTRY";	// パスワード変更時のキー
	public static final String	SM_CHPW_RESET		= "SM_CHPW_RESET";	// パスワード強制初期化時
	public static final String	SM_CHPW_VALID		= "SM_CHPW_VALID";	// パスワード更新時のキー
	public static final String	SM_CHPW_PROHI		= "SM_CHPW_PROHI";	// プロテクトワードキー
	public static final String	SM_CHPW_POLICY		= "SM_CHPW_POLICY";	// ログインIDとパスワードの類似制限キー


	/**
	 * The EM_ strings mirror the ERR_ codes by name (EM_PARAM for ERR_PARAM and so on), but
	 * nothing in this class maps one to the other.
	 */
	public static final String	EM_RET_NG			= "EM_RET_NG";		// 異常
	public static final String	EM_PARAM			= "EM_PARAM";		// パラメータエラー
	public static final String	EM_PROPS			= "EM_PROPS";		// propsの設定項目値エラー

	public static final String	EM_DOMAIN			= "EM_DOMAIN";		// ドメイン整合性エラー
	public static final String	EM_NO_SERV			= "EM_NO_SERV";		// サービス無指定エラー
	public static final String	EM_LICENSE			= "EM_LICENSE";		// ライセンス不正エラー
	/**
	 * These four licence keys share one comment but are distinct strings, and none has its own
	 * numeric code beyond ERR_LICENSE.
	 */
	public static final String	EM_LICENSE_ACTI		= "EM_LICENSE_ACTI";		// ライセンス不正エラー
	public static final String	EM_LICENSE_AUTH		= "EM_LICENSE_AUTH";		// ライセンス不正エラー
	public static final String	EM_LICENSE_SERI		= "EM_LICENSE_SERI";		// ライセンス不正エラー
	public static final String	EM_LICENSE_EXPIR	= "EM_LICENSE_EXPIR";		// ライセンス不正エラー

	public static final String	EM_NO_PTN			= "EM_NO_PTN";		// trans時のpattern_noが存在しない
	public static final String	EM_MANY_PTN			= "EM_MANY_PTN";	// pattern_noが重複・消込済み…

	public static final String	EM_ILLEGAL_TRAN		= "EM_ILLEGAL_TRAN";// 正規のtransを辿ってない…
	/**
	 * Has no ERR_ counterpart among the numeric codes, and neither do EM_HASH_RETRY and
	 * EM_PSWD_RETRY.
	 */
	public static final String	EM_AUTH_TIMEOUT		= "EM_AUTH_TIMEOUT";// リザルトパラメータの有効期限エラー

	public static final String	EM_HASH				= "EM_HASH";		// OTPが一致しない
	public static final String	EM_HASH_RETRY		= "EM_HASH_RETRY";	// OTP不一致回数判定
	public static final String	EM_PSWD				= "EM_PSWD";		// パスワード全体不一致
	public static final String	EM_PSWD_RETRY		= "EM_PSWD_RETRY";	// パスワード不一致回数判定
	public static final String	EM_PSWD_IMG			= "EM_PSWD_IMG";	// 画像チェック不一致

	public static final String	EM_NO_USER			= "EM_NO_USER";		// ユーザ無いよ
	public static final String	EM_NO_PRIVILEGE		= "EM_NO_PRIVILEGE";// ユーザーがロック要因で、ログイン不能
	public static final String	EM_LCK_FORCE		= "EM_LCK_FORCE";	// 強制ロックかかってるよ
	public static final String	EM_LCK_CNFM			= "EM_LCK_CNFM";	// ユーザーが未確認要因でロックかかってるよ
	public static final String	EM_LCK_DATE			= "EM_LCK_DATE";	// 日付要因でロックかかってるよ

	public static final String	EM_LCK_TIME			= "EM_LCK_TIME";	// 週・日時要因でロックかかってるよ
	public static final String	EM_LCK_WDAY			= "EM_LCK_WDAY";	// 週・日時要因でロックかかってるよ

	public static final String	EM_PSWD_LMT			= "EM_PSWD_LMT";	// パスワード期限切れ

	public static final String	EM_LCK_ATC			= "EM_LCK_ATC";	// 認証連続不一致回数分満了

	public static final String	EM_AID_EXIST		= "EM_AID_EXIST";	// ＯＴＰが２枚以上持っていこうとしたよ
	public static final String	EM_ALIAS			= "EM_ALIAS";		// aliasがアクセスエントリしようとしたよ
	public static final String	EM_OLD_PSWD			= "EM_OLD_PSWD";	// 前回変更値と一緒だよ
	public static final String	EM_PSWD_LEN			= "EM_PSWD_LEN";	// パスワード長が最小長に満たないよ

	public static final String	EM_PW_PROHIBIT		= "EM_PW_PROHIBIT";	// プロテクトワード検出
	public static final String	EM_PW_FIXED			= "EM_PW_FIXED";	// フィックスワードの長さが先頭一致ではないよ
	public static final String	EM_PW_REPETITION	= "EM_PW_REPETITION";// 同じ文字の繰り返し検出
	public static final String	EM_PW_ALLMATRIX		= "EM_PW_ALLMATRIX";// 画像IDが1か2だけで埋め尽くされてるよ
	public static final String	EM_PW_SAMEPOSITION	= "EM_PW_SAMEPOSITION";// 直前と同じとこ指してるよ

	public static final String	EM_DUP_LOGIN		= "EM_DUP_LOGIN";	// 既にログイン済み

	public static final String	EM_SVR_DN			= "EM_SVR_DN";		// 指定サーバーダウン
	public static final String	EM_RECEITGET		= "EM_RECEITGET";	// レセット取得失敗

	public static final String	EM_DB_ACCESS		= "EM_DB_ACCESS";	// db access error
	public static final String	EM_DB_SVR_DN		= "EM_DB_SVR_DN";	// db server down

	public static final String	EM_DB_LOAD			= "EM_DB_LOAD";				// db 汎用処理用エラー文字列
	public static final String	EM_DB_CONNECT		= "EM_DB_CONNECT";			// db デフォルトコネクション用エラー文字列
	public static final String	EM_DB_SVHASH		= "EM_DB_SVHASH";			// db ハッシュ保管用エラー文字列
	public static final String	EM_DB_UNSVHASH		= "EM_DB_UNSVHASH";			// db ハッシュ削除用エラー文字列

	public static final String	EM_DB_GETUSRINF		= "EM_DB_GETUSRINF";		// db ユーザ情報取得用エラー文字列
	public static final String	EM_DB_UPDTUSRINF	= "EM_DB_UPDTUSRINF";		// db ユーザ情報更新用エラー文字列

	public static final String	EM_DB_SVNEWINF		= "EM_DB_SVNEWINF";			// db 未承認ユーザ登録用エラー文字列
	public static final String	EM_DB_UNSVNEWINF	= "EM_DB_UNSVNEWINF";		// db ユーザ削除用エラー文字列

	public static final String	EM_DB_SVPTN			= "EM_DB_SVPTN";			// db ＯＴＰ情報登録
	public static final String	EM_DB_UNSVPTN		= "EM_DB_UNSVPTN";			// db ＯＴＰ情報削除

	public static final String	EM_DB_SVTRN			= "EM_DB_SVTRN";			// db trans情報登録
	public static final String	EM_DB_UNSVTRN		= "EM_DB_UNSVTRN";			// db trans情報削除

	/**
	 * EM_DB_DELTRN carries the same comment as EM_DB_UNSVTRN but is a different string.
	 */
	public static final String	EM_DB_DELTRN		= "EM_DB_DELTRN";			// db trans情報削除

	public static final String	EM_DB_ADDALIAS		= "EM_DB_ADDALIAS";			// db alias件数解析

	public static final String	EM_DB_GTLS			= "EM_DB_GTLS";				// db user list取得
	public static final String	EM_DB_LOCKTBL		= "EM_DB_LOCKTBL";			// db lock table

	public static final String	EM_DB_USERNONE		= "EM_DB_USERNONE";			// db ユーザいないよ
	public static final String	EM_DB_USERMANY		= "EM_DB_USERMANY";			// db ユーザ多過ぎだよ


	public static final String	EM_INTERFACE		= "EM_INTERFACE";				// インターフェースエラー
	public static final String	EM_DEFAULT			= "EM_DEFAULT";					// デフォルトエラー

	public static final String	EM_PSWD_FORMAT		= "EM_PSWD_FORMAT";		// 初回パスワード変更時のフォーマットエラー

	public static final String	EM_SLL_PROPS		= "EM_SLL_PROPS";		// SSLVPNプロパティ設定エラー
	public static final String	EM_SLL_GROUP		= "EM_SLL_GROUP";		// SSLVPNロールチェックエラー
	public static final String	EM_SLL_SERVER		= "EM_SLL_SERVER";		// SSLVPNサーバーエラー
	public static final String	EM_SLL_DOMAIN		= "EM_SLL_DOMAIN";		// SSLVPNドメインエラー
	public static final String	EM_SLL_REALM		= "EM_SLL_REALM";		// SSLVPNレルムエラー
	public static final String	EM_SLLINFO_LOAD		= "EM_SLLINFO_LOAD";	// SSLVPN ユーザ情報取得エラー

	public static final String	EM_OFF_RESOURCE		= "EM_OFF_RESOURCE";	// 待機データ異常
	
	/**
	 * Nothing in this class reads the separator.
	 */
	public static final String	STR_DELIM			= ":";


    //============================================================================
    //                                    P r o t e c t e d  メソッド
    //============================================================================
	static {
		// This block comes after every field initialiser in textual order, so the value reinit
		// writes to MSG_BASE_NAME is not overwritten afterwards by the nanakomsg default.
		init();
	}


	// ############################################################################
	// 目的    :	P R O G R A M	プロパティファイルの読み込み処理
	//
	// Function:	java.util.Properties クラスのｌｏａｄ()メソッドにより設定ファイル値の読み込み
	//
	// 入力    :	プログラムコマンドパラメータにより起動プロパティファイル格納場所（＃必須）
	//
	// 出力    :	
	// ============================================================================
	static void	init()		{

		// プロパティファイルの再読み込み
		reinit();

	}

	// ############################################################################
	// 目的    :	プロパティファイルの読み込み処理
	//
	// Function:	システムプロパティ nanako.param で指定された場所から
	//				プロパティファイルを読み込み、メッセージファイル名称を取得する。
	//
	// 入力    :	プログラムコマンドパラメータにより起動プロパティファイル格納場所（＃必須）
	//
	// 出力    :	プロパティファイル読み込み失敗時 true
	// ============================================================================
	public static boolean reinit()		{

		// exceptionflag is the return value and ends up true only when neither file loaded; error
		// marks a missing or empty nanako.param.
		boolean		exceptionflag	= false;
		boolean		error			= false;
		String		filename		= "";


		Properties	props			= new java.util.Properties();
		// The -D value is a path prefix, not a file name: the file name is appended with no
		// separator added, so -Dnanako.param=conf/ gives conf/nanakosvr.props.
		String		tempstr			= System.getProperty("nanako.param");
		String		pername			= "nanako";
		// A null or empty value becomes null; any other value is trimmed, so a value of only
		// spaces becomes an empty prefix and the files are looked up relative to the working
		// directory.
		tempstr = ((tempstr == null)
					|| tempstr.equals("")) ? (null) : (tempstr.trim());

		// パラメータコマンドライン読み込みチェック
		if (tempstr   == null)		{
			// Without a prefix nothing is loaded and MSG_BASE_NAME keeps its current value; the
			// method then returns false, because only exceptionflag is returned and it was never
			// set.
			error		= true;
			System.out.println( "'-D' option parameter error.");
		}


		// プロパティファイル読み込み
		if (error == false)		{

			// Holds the message of the latest failure, so when both files fail only the
			// nanakoapi.props error is logged.
			String		em	= "";
			// Tries at most two files in order: pass 0 builds the nanakosvr.props name and pass 1
			// the nanakoapi.props name; the first file that loads ends the loop.
			for (int jj = 0; jj < 2; jj++)	{

				filename	= tempstr;
				filename	+= ((jj == 0) ? (pername + "svr.props") : (pername + "api.props"));
				log.info("props file name = " + filename);
				try		{
					// Reset on each pass so that a failure on the first file does not decide the
					// result when the second one loads.
					exceptionflag	= false;
					props.load(new FileInputStream(filename));
				}		catch(Exception e)		{
					   em			= e.getMessage();
					   exceptionflag= true;
					   // Moves on to the next file; after the second failure the loop ends with
					   // exceptionflag still true.
					   continue;
				}
				// Reached only after a successful load, so the second file is not read when the
				// first one succeeds.
				break;
			}
			if (exceptionflag       == true)	{
				log.error("Properties.load error.=>" + em );
			}
		}

		//プロパティファイル取得確認
		if (error		== false && exceptionflag == false)		{

			//----------------------------------------------------------------------------
			//メッセージプロパティ格納ファイル名称取得
			//----------------------------------------------------------------------------
			tempstr       = props.getProperty("MSG_BASE_NAME");
			// A missing or empty key is only logged: MSG_BASE_NAME keeps its current value
			// (nanakomsg on the first load) and the return value stays false.
			if (tempstr == null	|| tempstr.equals(""))		{
				log.error("Properties MSG_BASE_NAME missing.");
				exceptionflag	= false;
			} else	{
				// The field is not final, so this assignment changes the base name seen by every
				// later reader.
				MSG_BASE_NAME	= tempstr.trim();
			}
			// Logs the raw property, which may be null or untrimmed, rather than the stored field.
			log.info("messege file base name = " + tempstr);


		}
		// true means neither file could be loaded; every other outcome, including a missing -D
		// option or a missing key, returns false.
		return exceptionflag;
	}

	// ############################################################################
	// 目的    :	固定クラス内容表示処理
	//
	// Function:	メッセージキー定数の内容を標準出力に表示する。
	//
	// 外部変数:	なし
	//
	// 入力    :	なし
	//
	// 出力    :	なし
	// ============================================================================
	private static void			disp()			{
		// Prints only part of the string keys; for example the SM_ keys, the EM_PW_ keys, the
		// SSLVPN keys and MSG_BASE_NAME are not printed, so a new key appears here only if a line
		// is added by hand.
		System.out.println("CHARSET          = " + CHARSET);
		System.out.println("EM_RET_NG        = " + EM_RET_NG);
		System.out.println("EM_PARAM         = " + EM_PARAM);
		System.out.println("EM_PROPS         = " + EM_PROPS);
		System.out.println("EM_DOMAIN        = " + EM_DOMAIN);
		System.out.println("EM_NO_SERV       = " + EM_NO_SERV);
		System.out.println("EM_LICENSE       = " + EM_LICENSE);
		System.out.println("EM_LICENSE_ACTI  = " + EM_LICENSE_ACTI);
		System.out.println("EM_LICENSE_AUTH  = " + EM_LICENSE_AUTH);
		System.out.println("EM_LICENSE_SERI  = " + EM_LICENSE_SERI);
		System.out.println("EM_LICENSE_EXPIR = " + EM_LICENSE_EXPIR);
		System.out.println("EM_NO_PTN        = " + EM_NO_PTN);
		System.out.println("EM_MANY_PTN      = " + EM_MANY_PTN);
		System.out.println("EM_HASH          = " + EM_HASH);
		System.out.println("EM_PSWD          = " + EM_PSWD);
		System.out.println("EM_PSWD_IMG      = " + EM_PSWD_IMG);
		System.out.println("EM_NO_USER       = " + EM_NO_USER);
		System.out.println("EM_NO_PRIVILEGE  = " + EM_NO_PRIVILEGE);
		System.out.println("EM_LCK_FORCE     = " + EM_LCK_FORCE);
		System.out.println("EM_LCK_CNFM      = " + EM_LCK_CNFM);

		System.out.println("EM_LCK_DATE      = " + EM_LCK_DATE);
		System.out.println("EM_LCK_TIME      = " + EM_LCK_TIME);
		System.out.println("EM_LCK_WDAY      = " + EM_LCK_WDAY);

		System.out.println("EM_PSWD_LMT      = " + EM_PSWD_LMT);

		System.out.println("EM_LCK_ATC       = " + EM_LCK_ATC);

		System.out.println("EM_AID_EXIST     = " + EM_AID_EXIST);
		System.out.println("EM_ALIAS         = " + EM_ALIAS);
		System.out.println("EM_OLD_PSWD      = " + EM_OLD_PSWD);
		System.out.println("EM_PSWD_LEN      = " + EM_PSWD_LEN);

		System.out.println("EM_DUP_LOGIN     = " + EM_DUP_LOGIN);

		System.out.println("EM_SVR_DN        = " + EM_SVR_DN);
		System.out.println("EM_RECEITGET     = " + EM_RECEITGET);

		System.out.println("EM_DB_ACCESS     = " + EM_DB_ACCESS);
		System.out.println("EM_DB_SVR_DN     = " + EM_DB_SVR_DN);

		System.out.println("EM_DB_LOAD       = " + EM_DB_LOAD);
		System.out.println("EM_DB_CONNECT    = " + EM_DB_CONNECT);
		System.out.println("EM_DB_SVHASH     = " + EM_DB_SVHASH);
		System.out.println("EM_DB_UNSVHASH   = " + EM_DB_UNSVHASH);

		System.out.println("EM_DB_GETUSRINF  = " + EM_DB_GETUSRINF);
		System.out.println("EM_DB_UPDTUSRINF = " + EM_DB_UPDTUSRINF);

		System.out.println("EM_DB_SVNEWINF   = " + EM_DB_SVNEWINF);
		System.out.println("EM_DB_UNSVNEWINF = " + EM_DB_UNSVNEWINF);

		System.out.println("EM_DB_SVPTN      = " + EM_DB_SVPTN);
		System.out.println("EM_DB_UNSVPTN    = " + EM_DB_UNSVPTN);

		System.out.println("EM_DB_SVTRN      = " + EM_DB_SVTRN);
		System.out.println("EM_DB_UNSVTRN    = " + EM_DB_UNSVTRN);

		System.out.println("EM_DB_DELTRN     = " + EM_DB_DELTRN);

		System.out.println("EM_DB_ADDALIAS   = " + EM_DB_ADDALIAS);

		System.out.println("EM_DB_GTLS       = " + EM_DB_GTLS);
		System.out.println("EM_DB_LOCKTBL    = " + EM_DB_LOCKTBL);

		System.out.println("EM_DB_USERNONE   = " + EM_DB_USERNONE);
		System.out.println("EM_DB_USERMANY   = " + EM_DB_USERMANY);

		System.out.println("EM_INTERFACE     = " + EM_INTERFACE);
		System.out.println("EM_DEFAULT       = " + EM_DEFAULT);

	}


	//============================================================================
	//                                   P u b l i c  メソッド
	//============================================================================

	// ############################################################################
	// パラメータデバッグ用メイン
	//
	// ============================================================================
	public	static	void			main(String args[])		{

		// By the time main runs, loading the class has already called reinit once.
		System.out.println("Initial Data.");
		// disp prints only fixed key strings, so its output does not depend on which properties
		// were loaded.
		disp();

		System.out.println("Reset Data.");
		disp();

	}

}
