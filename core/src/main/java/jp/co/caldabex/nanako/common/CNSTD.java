/*
 * Holds the package's shared constants: numeric result codes (0 for success, positive values for
 * failures, negative values for the exception, interface and default cases), message-key strings,
 * request and reply strings, and box and password limits. The only field that can change is
 * MSG_BASE_NAME. When the class is initialized, the static block calls init, which calls reinit.
 * reinit reads a properties file from the directory named by the nanako.param system property and
 * replaces the default "nanakomsg" when that file supplies MSG_BASE_NAME. reading a static final
 * primitive or String constant does not initialize the class in Java, so only uses such as reading
 * MSG_BASE_NAME or calling a method trigger that load. reinit is public and can be called again
 * later to re-read the file. main and disp print the key names to standard output.
 */
package jp.co.caldabex.nanako.common;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * 定数定義.<BR><BR>
*/
public class CNSTD {
	/* ********************************************************************* */
	// 本番モード/テストモードの切り替え
	/** デバッグモード. */	public static final boolean DEBUGMODE = true;
	/** エントリモード. */	public static final boolean ENTRYMODE = true;

	/* ********************************************************************* */
	/** Logger. */				private static Category log = Category.getInstance(CNSTD.class);	/** ボックスの数. */		public static final int TOTBOX = 16;	/** デフォルトボックスの数. */		public static final int DEFALTBOX = 4;	/** ボックスライン数. */	public static final int BOXLINE = 4;
	/** ボックスカラム数. */	public static final int BOXCOL = 4;
	/** パスワード最小長. */	public static final int PSWDMINILEN = 4;
	/** パスワード最大長. */	public static final int PSWDMAXLEN  = 64;
	/** 加算単位. */			public static final int SUMUNIT = 4;

	/* ********************************************************************* */
	/** 複雑マトリックス(画像データ). */	public static final String MATRIX_FLASH = "flash";
	/** 単純マトリックス(文字データ). */	public static final String MATRIX_OTHERS = "others";
	/** サービス情報取得の要求名. */	public static final String getServiceInfo = "getServiceInfo";
	/** 自エイリアス取得の要求名. */	public static final String getOwnAlias = "getOwnAlias";
	/** HELLO応答文字列. */	public static final String HELLO = "HELLO";
	/** FINE応答文字列. */	public static final String FINE = "FINE";

	/* ********************************************************************* */
	/** 無条件成功. */			public static final int RET_GOOD           = 0;
	/** 処理失敗. */			public static final int RET_NG             = 1;
	/** パラメータエラー. */		public static final int ERR_PARAM          = 2;
	/** プロパティエラー. */		public static final int ERR_PROPS          = 3;
	/** ドメインエラー. */		public static final int ERR_DOMAIN         = 4;
	/** サービス提供なし. */		public static final int ERR_NO_SERV        = 5;
	/** ライセンスエラー. */		public static final int ERR_LICENSE        = 6;
	/** パスワード有効期限切れ. */	public static final int RET_CHANGE_PW      = 7;
	/** パスワードの書式エラー. */	public static final int ERR_PSWD_FORMAT    = 8;
	/** パスワード変更をキャンセル. */	public static final int RET_CHANGE_CANCEL  = 9;
	/** リソースの停止. */		public static final int ERR_OFF_RESOURCE   = 10;
	/** パターン未登録. */		public static final int ERR_NO_PTN         = 11;
	/** パターン過多. */			public static final int ERR_MANY_PTN       = 12;
	/** 不正な認証. */			public static final int ERR_ILLEGAL_TRAN   = 13;

	/** ハッシュエラー. */		public static final int ERR_HASH           = 21;
	/** パスワードエラー. */		public static final int ERR_PSWD           = 22;
	/** パスワードエラー画像. */	public static final int ERR_PSWD_IMG       = 23;
	/** SSL-VPNエラー. */		public static final int ERR_SLLVPN         = 24;

	/** ユーザー不明. */		public static final int ERR_NO_USER        = 30;
	/** 強制ロック. */			public static final int ERR_LCK_FORCE      = 31;
	/** 日付によるロック. */		public static final int ERR_LCK_DATE       = 33;
	/** 時間帯によるロック. */	public static final int ERR_LCK_TIME       = 34;
	/** 曜日によるロック. */		public static final int ERR_LCK_WDAY       = 35;
	/** パスワード失敗回数. */	public static final int ERR_PSWD_LMT       = 36;
	/** 認証失敗更新. */		public static final int ERR_LCK_ATC        = 39;
	/** エイリアスID登録済み. */	public static final int ERR_AID_EXIST      = 40;
	/** エイリアスエラー. */		public static final int ERR_ALIAS          = 41;
	/** 旧パスワードエラー. */	public static final int ERR_OLD_PSWD       = 42;
	/** パスワード文字数エラー. */	public static final int ERR_PSWD_LEN   = 43;
	/** パスワード文字種エラー. */	public static final int ERR_PW_PROHIBIT= 44;	/** 確認ロック. */	public static final int ERR_LCK_CNFM	 = 32;	/** パスワード固定文字エラー. */	public static final int ERR_PW_FIXED = 45;	/** パスワード連続使用不可エラー. */	public static final int ERR_PW_REPETITION = 46;	/** パスワード全種類文字使用できません. */	public static final int ERR_PW_ALLMATRIX = 47;	/** パスワード同じ文字は使えません. */	public static final int ERR_PW_SAMEPOSITION = 48;	/** パスワード長不一致エラー. */	public static final int ERR_PW_DIFF_LEN     = 49;

	/** 重複ログイン. */		public static final int ERR_DUP_LOGIN	  = 50;
	/** サーバーが動作中ではない場合. */ public static final int ERR_SVR_DN = 70;

	/** DB Access Error. */		public static final int ERR_DB_ACCESS      = 91;
	/** DBサーバーダウン. */		public static final int ERR_DB_SVR_DN      = 92;

	/** Receit情報取得エラー. */public static final int ERR_RECEITGET   = 99;
	/** セッションエラー. */	public static final int ERR_SESSION        = 100;

	/** 例外発生. */			public static final int ERR_EXCEPTION      = -1;
	/** インタフェースエラー. */ public static final int ERR_INTERFACE     = -2;
	/** その他. */				public static final int ERR_DEFAULT        = -3;

	/* ********************************************************************* */
	/** メッセージファイルのベース名. */
	public static String MSG_BASE_NAME = "nanakomsg";
	/* ********************************************************************* */
	public static final String CHARSET      = "CHARSET";

	/** パスワード変更：解析メッセージキー. */	public static final String SM_CHPW_ANALYS		= "SM_CHPW_ANALYS";
	/** パスワード変更：入力メッセージキー. */			public static final String SM_CHPW_ENTRY		= "SM_CHPW_ENTRY";
	/** パスワード変更：再設定メッセージキー. */		public static final String SM_CHPW_RESET		= "SM_CHPW_RESET";
	/** パスワード変更：検証メッセージキー. */			public static final String SM_CHPW_VALID		= "SM_CHPW_VALID";
	/** パスワード禁止文字エラー. */		public static final String SM_CHPW_PROHI		= "SM_CHPW_PROHI";
	/** パスワードポリシーを指定している場合の文字列. */		public static final String SM_CHPW_POLICY		= "SM_CHPW_POLICY";
	/** パスワード変更画面でのキャンセル指定. */	public static final String SM_CHPW_CANCEL		= "SM_CHPW_CANCEL";

	/**
	 * Message keys whose string value is the constant's own name. Most share a suffix with an ERR_
	 * or RET_ code declared above, such as EM_PARAM with ERR_PARAM (2). RET_GOOD, RET_CHANGE_PW
	 * and RET_CHANGE_CANCEL have no key here.
	 */
	public static final String EM_RET_NG        = "EM_RET_NG";
	public static final String EM_PARAM         = "EM_PARAM";
	public static final String EM_PROPS         = "EM_PROPS";
	public static final String EM_DOMAIN        = "EM_DOMAIN";
	public static final String EM_NO_SERV       = "EM_NO_SERV";

	/**
	 * Of the license keys, only EM_LICENSE shares its suffix with a code (ERR_LICENSE, 6). The
	 * four suffixed keys have no ERR_ counterpart in this class.
	 */
	public static final String EM_LICENSE       = "EM_LICENSE";
	public static final String EM_LICENSE_ACTI  = "EM_LICENSE_ACTI";
	public static final String EM_LICENSE_AUTH  = "EM_LICENSE_AUTH";
	public static final String EM_LICENSE_SERI  = "EM_LICENSE_SERI";
	public static final String EM_LICENSE_EXPIR = "EM_LICENSE_EXPIR";
	public static final String EM_NO_PTN       = "EM_NO_PTN";
	public static final String EM_MANY_PTN      = "EM_MANY_PTN";
	/**
	 * EM_ILLEGAL_TRAN matches ERR_ILLEGAL_TRAN (13). The _BRIDGE variants and both EM_AUTH_TIMEOUT
	 * keys have no numeric code of their own here.
	 */
	public static final String EM_ILLEGAL_TRAN  = "EM_ILLEGAL_TRAN";
	public static final String EM_ILLEGAL_TRAN_BRIDGE = "EM_ILLEGAL_TRAN_BRIDGE";
	public static final String EM_AUTH_TIMEOUT  = "EM_AUTH_TIMEOUT";
	public static final String EM_AUTH_TIMEOUT_BRIDGE  = "EM_AUTH_TIMEOUT_BRIDGE";
	/**
	 * EM_HASH and EM_PSWD match ERR_HASH (21) and ERR_PSWD (22). The _RETRY variants are extra
	 * keys with no code of their own.
	 */
	public static final String EM_HASH          = "EM_HASH";
	public static final String EM_HASH_RETRY    = "EM_HASH_RETRY";
	public static final String EM_PSWD          = "EM_PSWD";
	public static final String EM_PSWD_RETRY    = "EM_PSWD_RETRY";
	public static final String EM_PSWD_IMG      = "EM_PSWD_IMG";
	public static final String EM_NO_USER       = "EM_NO_USER";
	/**
	 * EM_NO_PRIVILEGE has no matching ERR_ code in this class.
	 */
	public static final String EM_NO_PRIVILEGE  = "EM_NO_PRIVILEGE";
	public static final String EM_LCK_FORCE     = "EM_LCK_FORCE";

	/**
	 * Pairs with ERR_LCK_CNFM (32). That code is declared further down beside the password codes,
	 * not between ERR_LCK_FORCE (31) and ERR_LCK_DATE (33).
	 */
	public static final String EM_LCK_CNFM      = "EM_LCK_CNFM";

	public static final String EM_LCK_DATE      = "EM_LCK_DATE";
	public static final String EM_LCK_TIME      = "EM_LCK_TIME";
	public static final String EM_LCK_WDAY      = "EM_LCK_WDAY";
	public static final String EM_PSWD_LMT      = "EM_PSWD_LMT";
	public static final String EM_LCK_ATC       = "EM_LCK_ATC";
	public static final String EM_AID_EXIST     = "EM_AID_EXIST";
	public static final String EM_ALIAS         = "EM_ALIAS";
	public static final String EM_OLD_PSWD      = "EM_OLD_PSWD";
	public static final String EM_PSWD_LEN      = "EM_PSWD_LEN";
	/**
	 * EM_PW_PROHIBIT and the five password-policy keys on this line pair with ERR_PW_PROHIBIT
	 * through ERR_PW_DIFF_LEN, codes 44 to 49.
	 */
	public static final String EM_PW_PROHIBIT   = "EM_PW_PROHIBIT";	/** パスワード固定文字エラー. */	public static final String EM_PW_FIXED = "EM_PW_FIXED";	/** パスワード連続使用不可エラー. */	public static final String EM_PW_REPETITION = "EM_PW_REPETITION";	/** パスワード全種類文字使用できません. */	public static final String EM_PW_ALLMATRIX = "EM_PW_ALLMATRIX";	/** パスワード同じ文字は使えません. */	public static final String EM_PW_SAMEPOSITION = "EM_PW_SAMEPOSITION";	/** パスワード長不一致エラー. */	public static final String EM_PW_DIFF_LEN     = "EM_PW_DIFF_LEN";

	/**
	 * These pair with ERR_DUP_LOGIN (50), ERR_SVR_DN (70) and ERR_RECEITGET (99).
	 */
	public static final String EM_DUP_LOGIN     = "EM_DUP_LOGIN";
	public static final String EM_SVR_DN        = "EM_SVR_DN";
	public static final String EM_RECEITGET     = "EM_RECEITGET";

	/**
	 * Only EM_DB_ACCESS and EM_DB_SVR_DN share a suffix with a code (91 and 92). The other EM_DB_
	 * keys are finer-grained database messages with no code of their own.
	 */
	public static final String EM_DB_ACCESS     = "EM_DB_ACCESS";
	public static final String EM_DB_SVR_DN     = "EM_DB_SVR_DN";
	public static final String EM_DB_LOAD       = "EM_DB_LOAD";
	public static final String EM_DB_CONNECT    = "EM_DB_CONNECT";
	public static final String EM_DB_SVHASH     = "EM_DB_SVHASH";
	public static final String EM_DB_UNSVHASH   = "EM_DB_UNSVHASH";
	public static final String EM_DB_GETUSRINF  = "EM_DB_GETUSRINF";
	public static final String EM_DB_UPDTUSRINF = "EM_DB_UPDTUSRINF";
	public static final String EM_DB_SVNEWINF   = "EM_DB_SVNEWINF";
	public static final String EM_DB_UNSVNEWINF = "EM_DB_UNSVNEWINF";
	public static final String EM_DB_SVPTN      = "EM_DB_SVPTN";
	public static final String EM_DB_UNSVPTN    = "EM_DB_UNSVPTN";
	public static final String EM_DB_SVTRN      = "EM_DB_SVTRN";
	public static final String EM_DB_UNSVTRN    = "EM_DB_UNSVTRN";
	public static final String EM_DB_DELTRN     = "EM_DB_DELTRN";
	public static final String EM_DB_ADDALIAS   = "EM_DB_ADDALIAS";
	public static final String EM_DB_GTLS       = "EM_DB_GTLS";
	public static final String EM_DB_LOCKTBL    = "EM_DB_LOCKTBL";
	public static final String EM_DB_USERNONE   = "EM_DB_USERNONE";
	public static final String EM_DB_USERMANY   = "EM_DB_USERMANY";

	/**
	 * These pair with ERR_INTERFACE (-2) and ERR_DEFAULT (-3). ERR_EXCEPTION (-1) has no key here.
	 */
	public static final String EM_INTERFACE     = "EM_INTERFACE";
	public static final String EM_DEFAULT       = "EM_DEFAULT";

	/**
	 * Pairs with ERR_PSWD_FORMAT (8), although it is declared apart from the other password keys.
	 */
	public static final String EM_PSWD_FORMAT   = "EM_PSWD_FORMAT";

	/**
	 * None of the EM_SLL keys shares a suffix with ERR_SLLVPN (24), the single SSL-VPN code.
	 */
	public static final String EM_SLL_PROPS     = "EM_SLL_PROPS";
	public static final String EM_SLL_GROUP     = "EM_SLL_GROUP";
	public static final String EM_SLL_SERVER    = "EM_SLL_SERVER";
	public static final String EM_SLL_DOMAIN    = "EM_SLL_DOMAIN";
	public static final String EM_SLL_REALM     = "EM_SLL_REALM";
	public static final String EM_SLLINFO_LOAD  = "EM_SLLINFO_LOAD";

	/**
	 * These pair with ERR_SESSION (100) and ERR_OFF_RESOURCE (10).
	 */
	public static final String EM_SESSION       = "EM_SESSION";
	public static final String EM_OFF_RESOURCE  = "EM_OFF_RESOURCE";

	/** keyValueのDelimter. */	public static final String STR_DELIM = ":";



	/* ********************************************************************* */
	/**
     * 静的初期化.
    */
     static {        init();    }

	/**
     * 初期化.
    */
    static void	init() {        reinit();    }
	// パラメータファイルの再読み込み
	public static boolean reinit() {		boolean exceptionflag = false;		boolean error = false;		String filename = "";		Properties props = new Properties();		String tempstr = System.getProperty("nanako.param");
		// The directory prefix comes from the nanako.param system property. Both null and the
		// empty string become null, and any other value is trimmed. A value made only of spaces
		// passes the empty check and trims to the empty string, so the file names below are then
		// used as they are.
		tempstr = (tempstr == null ||tempstr.equals(""))
				  ? null : tempstr.trim();		if (tempstr == null) {
			// With no property, no file is read and MSG_BASE_NAME keeps its default. exceptionflag
			// stays false, so reinit returns false on this path as well.
			error = true;
			System.out.println("'-D' option parameter error.");		}		if (!error) {
			String em = "";
			int i=0;
			// Tries at most two files in order: nanakosvr.props on pass 0, then nanakoapi.props on
			// pass 1 only if the first failed. Both load into the same props object.
			while (i<2) {
				// The prefix and file name are joined with no separator added. A value of
				// /opt/nanako/ gives /opt/nanako/nanakosvr.props, while /opt/nanako without the
				// slash gives /opt/nanakonanakosvr.props.
				filename = tempstr;
				filename += (i==0)
						  ? "nanakosvr.props"
						: "nanakoapi.props";				log.info("props file name = " + filename);				try {
					// Cleared on each attempt so that a successful load of the second file wipes
					// out the failure recorded for the first.
					exceptionflag = false;
					props.load(new FileInputStream(filename));
				} catch (Exception e) {					exceptionflag = true;
					em = e.getMessage();
					// The counter only advances on failure; without this increment before
					// continue, the same file would be retried forever. em keeps only the latest
					// failure message.
					i++;
					continue;				}
				// Leaves the loop after the first successful load, so nanakoapi.props is never
				// read when nanakosvr.props loads.
				break;
			}
			// exceptionflag is true here only when both files failed to load. MSG_BASE_NAME is
			// read only after a successful load. A non-empty value, trimmed, replaces the default;
			// a missing or empty key is logged and leaves both the name and the false result
			// unchanged. The info line logs the raw untrimmed value, or null. The method therefore
			// returns true only when neither file could be loaded.
			if (exceptionflag) {				log.error("Properties.load error.=>" + em);			}		}		if (!error && !exceptionflag) {			tempstr = props.getProperty("MSG_BASE_NAME");			if (tempstr != null && !tempstr.equals("")) {				MSG_BASE_NAME = tempstr.trim();			} else {				log.error("Properties MSG_BASE_NAME missing.");				exceptionflag = false;			}			log.info("messege file base name = " + tempstr);		}		return exceptionflag;	}

	/**
	 * Prints each listed constant name and its value to standard output. It covers only some of
	 * the EM_ keys and leaves out, for example, the _BRIDGE, _RETRY, password-policy, EM_SESSION
	 * and EM_SLL keys.
	 */
	private static void disp() {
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
		System.out.println("EM_DB_ACCESS     = " + EM_DB_ACCESS);		System.out.println("EM_DB_SVR_DN     = " + EM_DB_SVR_DN);		System.out.println("EM_DB_LOAD       = " + EM_DB_LOAD);		System.out.println("EM_DB_CONNECT    = " + EM_DB_CONNECT);
		System.out.println("EM_DB_SVHASH     = " + EM_DB_SVHASH);		System.out.println("EM_DB_UNSVHASH   = " + EM_DB_UNSVHASH);		System.out.println("EM_DB_GETUSRINF  = " + EM_DB_GETUSRINF);		System.out.println("EM_DB_UPDTUSRINF = " + EM_DB_UPDTUSRINF);
		System.out.println("EM_DB_SVNEWINF   = " + EM_DB_SVNEWINF);		System.out.println("EM_DB_UNSVNEWINF = " + EM_DB_UNSVNEWINF);
		System.out.println("EM_DB_SVPTN      = " + EM_DB_SVPTN);
		System.out.println("EM_DB_UNSVPTN    = " + EM_DB_UNSVPTN);
		System.out.println("EM_DB_SVTRN      = " + EM_DB_SVTRN);
		System.out.println("EM_DB_UNSVTRN    = " + EM_DB_UNSVTRN);
		System.out.println("EM_DB_DELTRN     = " + EM_DB_DELTRN);
		System.out.println("EM_DB_ADDALIAS   = " + EM_DB_ADDALIAS);		System.out.println("EM_DB_GTLS       = " + EM_DB_GTLS);
		System.out.println("EM_DB_LOCKTBL    = " + EM_DB_LOCKTBL);
		System.out.println("EM_DB_USERNONE   = " + EM_DB_USERNONE);
		System.out.println("EM_DB_USERMANY   = " + EM_DB_USERMANY);
		System.out.println("EM_INTERFACE     = " + EM_INTERFACE);
		System.out.println("EM_DEFAULT       = " + EM_DEFAULT);
	}

	/**
	 * Prints the listing twice under two headings. Every value disp prints is a final constant, so
	 * both listings are identical, and neither touches MSG_BASE_NAME.
	 */
	public static void main(String[] args) {

		System.out.println("Initial Data.");

		disp();

		System.out.println("Reset Data.");

		disp();

	}
}
