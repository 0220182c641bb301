/*
 * Holds the state of one authentication exchange across successive responses: each set method
 * copies fields from one response object, maps two message codes to their bridge variants, and
 * resets fields that no longer apply. Status 7 marks change mode: setChallenge takes it from the
 * response, setConfirm derives it from status 0 plus a change flag of "1", and setPattern turns
 * status 0 into 7. setConfirm reads the change flag that setChallenge stores, so setChallenge has
 * to run before setConfirm. The two seed getters render the stored challenge arrays as decimal
 * text.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_getPatternChallenge;
import jp.co.caldabex.nanako.common.RO_putPassword;

/**
 * SMXBridgeで使用するオブジェクト。<BR>
 * 各リクエストのresponseデータ(チャレンジ、確認方式、NEWS等)を保持する。
 *
 */
public class RO_BridgeKeep {
	/** ステータス */
	private int		 status;
	/** メッセージ */
	private String	 message;

	/** ログインID */
	private String	 loginId;
	/** グループID */
	private int		 groupId;
	/** パスワード変更フラグ */
	private String	 change;

	/** matrix暗証用チャレンジ */
	private byte[]	 challengeCode;
	/** 確認方式 */
	private int 	 confType;
	/** 所有要素の表現 */
	private String   charCheck;
	/** 公開／非公開 */
	private int      receipt;
	/** 確認挑戦 */
	private int      chance;
	/** matrix変更用チャレンジ */
	private byte[]   changeChallengeCode;
	/** パスワード情報 */
	private String   pswdInfo;
	/** パスワード有効期限 */
	private long     pswdTerm;
	/** 認証ロック有効期限 */
	private String	 dateLock;
	/** 最終ログイン日 */
	private String   lastDT;

	/** NEWS表示用情報 */
	private String[] newsData;


	/** セッション用パスワード変更フラグ (ログイン時) */
	public static final String CHANGEPASSWORD_LOGIN = "0";
	/** セッション用パスワード変更フラグ (変更時) */
	public static final String CHANGEPASSWORD_CHANGE = "1";

	/** 確認 (NG) */
	public static final String FIX_NG = "0";
	/** 確認 (OK) */
	public static final String FIX_OK = "1";

	/** groupIdデフォルト値 */
	private static final int GROUPID_DEFAULT	= -1;
	/** conftypeデフォルト値 */
	public static final int CONFTYPE_DEFAULT    = -1;
	/** recieptデフォルト値 */
	public static final int RECEIPT_DEFAULT     = -1;
	/** chanceデフォルト値 */
    public static final int CHANCE_DEFAULT      = -1;
	/** pswdtermデフォルト値 */
    public static final long PSWDTERM_DEFAULT   = 0L;

	/**
	 * コンストラクタ
	 * @param status ステータス
	 * @param message メッセージ
	 */
	public RO_BridgeKeep(int status, String message) {
		this.status			= status;
		// "EM_AUTH_TIMEOUT" and "EM_ILLEGAL_TRAN" become their "_BRIDGE" forms and any other code
		// passes through unchanged; message must be non-null because equals is called on it, and
		// every setter below repeats this mapping.
		this.message		= (message.equals("EM_AUTH_TIMEOUT")) ? "EM_AUTH_TIMEOUT_BRIDGE" :
							  (message.equals("EM_ILLEGAL_TRAN")) ? "EM_ILLEGAL_TRAN_BRIDGE" : message;

		// A status-only object, such as an error result, starts with no identity and no challenge:
		// references are null and the numeric fields hold their -1 or 0 defaults.
		this.loginId		= null;
		this.groupId		= GROUPID_DEFAULT;
		this.change			= null;

		this.challengeCode  = null;
		this.confType	    = CONFTYPE_DEFAULT;
		this.charCheck      = null;
		this.receipt        = RECEIPT_DEFAULT;
		this.chance         = CHANCE_DEFAULT;
		this.changeChallengeCode = null;
		this.pswdInfo       = null;
		this.pswdTerm       = PSWDTERM_DEFAULT;
		this.dateLock       = null;
		this.lastDT         = null;

		this.newsData		= null;
	}

	/**
	 * getChallengeを設定する<BR>
	 * 初期化メソッド
	 * @param requestObj RequestAPIのresponseデータ
	 * @param loginId ログインID
	 * @param change パスワード変更フラグ
	 * @return 保存が成功したら true
	 */
	public boolean setChallenge(RO_getChallenge requestObj,
								String loginId,
								String change) {
		// All three inputs are required, and a false return leaves every field untouched.
		if( requestObj == null || loginId == null || change == null )
			return false;

		this.loginId = loginId;
		this.groupId = requestObj.groupId;
		this.change  = change;

		this.status	 = requestObj.status;
		// Status 7 forces the change flag to "1" whatever the caller passed, so the next
		// setConfirm treats the session as change mode.
		if( this.status == 7 )
			this.change	 = CHANGEPASSWORD_CHANGE;	// 変更モードの場合は変更フラグを設定
		this.message = (requestObj.emsg.equals("EM_AUTH_TIMEOUT")) ? "EM_AUTH_TIMEOUT_BRIDGE" :
					   (requestObj.emsg.equals("EM_ILLEGAL_TRAN")) ? "EM_ILLEGAL_TRAN_BRIDGE" : requestObj.emsg;

		// The challenge survives only for status 0 or 7, so a failure status leaves challengeCode
		// null and getMatrixSeed then returns "".
		if( this.status == 0 ||
			this.status == 7 )		// 成功または変更モードの場合のみチャレンジを保持
			this.challengeCode = requestObj.challenge;
		else
			this.challengeCode  = null;

		this.confType	    = requestObj.conftype;
		this.charCheck      = requestObj.charcheck;
		this.receipt        = requestObj.receipt;
		// Nothing has been confirmed yet, so the chance count, the change challenge and the
		// password info start empty for this exchange.
		this.chance         = CHANCE_DEFAULT;			// 初期値
		this.changeChallengeCode = null;
		this.pswdInfo       = null;
		this.pswdTerm       = requestObj.pswdterm;
		this.dateLock       = requestObj.datelock;
		this.lastDT         = null;

		this.newsData		= null;
		return true;
	}

	/**
	 * ConfirmRequestを設定する<BR>
	 * @param confirmObj ConfirmRequestのresponseデータ
	 * @param newConfType 新しい確認方式
	 * @return 保存が成功したら true
	 */
	public boolean setConfirm(RO_confirm confirmObj, int newConfType) {
		if( confirmObj == null )
			return false;

		this.status	 = confirmObj.status;
		this.message = (confirmObj.emsg.equals("EM_AUTH_TIMEOUT")) ? "EM_AUTH_TIMEOUT_BRIDGE" :
					   (confirmObj.emsg.equals("EM_ILLEGAL_TRAN")) ? "EM_ILLEGAL_TRAN_BRIDGE" : confirmObj.emsg;

		// Needs a non-null change flag from setChallenge. For example, status 0 with change "1"
		// becomes 7, while status 0 with change "0" stays 0.
		if( this.status == 0 &&
			this.change.equals(CHANGEPASSWORD_CHANGE) )
			this.status	 = 7;	// 成功かつ変更フラグありの場合は変更モード

		// For 21 or 22, the challenge and charCheck come from the confirm response. Under 7, both
		// keep their setChallenge values. Any other status drops the challenge but still takes
		// charCheck.
		if( this.status == 21 ||
			this.status == 22 ) {	// チャレンジモードになった場合
			this.challengeCode	= confirmObj.challenge;
			this.charCheck		= confirmObj.charcheck;
		} else if( this.status != 7 ) {	// 変更モードが適用されなかった場合
			this.challengeCode  = null;
			this.charCheck      = confirmObj.charcheck;
		}

		if( this.status == 7 ) {	// 変更モードが適用された場合
			// newConfType is applied only in change mode; otherwise the confType stored by
			// setChallenge stays.
			this.confType	= newConfType;
		}

		this.chance		    = confirmObj.chance;
		this.changeChallengeCode = null;
		this.pswdInfo       = null;
		// Only change mode zeroes the password term; other statuses keep the term from
		// setChallenge. dateLock is not touched here.
		if( this.status == 7  )	// 変更モードの場合のみ有効期限をリセット
			this.pswdTerm       = 0L;				// 0固定値
		this.lastDT         = confirmObj.lastDT;

		this.newsData		= null;
		return true;
	}

	/**
	 * getPatterChallengeを設定する<BR>
	 * @param requestObj getPatternChallengeのresponseデータ
	 * @return 保存が成功したら true
	 */
	public boolean setPattern(RO_getPatternChallenge requestObj) {
		if( requestObj == null )
			return false;

		this.status	 = requestObj.status;
		this.message = (requestObj.emsg.equals("EM_AUTH_TIMEOUT")) ? "EM_AUTH_TIMEOUT_BRIDGE" :
					   (requestObj.emsg.equals("EM_ILLEGAL_TRAN")) ? "EM_ILLEGAL_TRAN_BRIDGE" : requestObj.emsg;

		this.challengeCode = null;
		this.charCheck     = requestObj.charcheck;
		this.receipt	   = requestObj.receipt;
		this.chance		   = CHANCE_DEFAULT;		// 初期値
		// On success the pattern challenge is stored as changeChallengeCode, not challengeCode,
		// and the status becomes 7. loginId, groupId and confType keep their earlier values.
		if( this.status == 0 ) {
			this.status	 = 7;	// 成功の場合は変更モードへ書き換え
			this.changeChallengeCode = requestObj.challenge;
		} else {
			this.changeChallengeCode = null;
		}
		this.pswdInfo      = null;
		this.newsData	   = null;
		return true;
	}

	/**
	 * putPasswordRequestを設定する<BR>
	 * ステータスとメッセージのみ設定する
	 * @param status ステータス
	 * @param message メッセージ
	 * @return 保存が成功したら true
	 */
	public boolean setPutPassword(int status, String message) {
		// Only status and message change here, and message must be non-null.
		this.status	 = status;
		this.message = (message.equals("EM_AUTH_TIMEOUT")) ? "EM_AUTH_TIMEOUT_BRIDGE" :
					   (message.equals("EM_ILLEGAL_TRAN")) ? "EM_ILLEGAL_TRAN_BRIDGE" : message;

		return true;
	}

	/**
	 * putPasswordRequestを設定する<BR>
	 * @param requestObj putPasswordRequestのresponseデータ
	 * @return 保存が成功したら true
	 */
	public boolean setPutPassword(RO_putPassword requestObj) {
		if( requestObj == null )
			return false;

		this.status = requestObj.status;
		this.message = (requestObj.emsg.equals("EM_AUTH_TIMEOUT")) ? "EM_AUTH_TIMEOUT_BRIDGE" :
					   (requestObj.emsg.equals("EM_ILLEGAL_TRAN")) ? "EM_ILLEGAL_TRAN_BRIDGE" : requestObj.emsg;

		this.challengeCode  = null;
		this.charCheck      = requestObj.charcheck;
		this.chance         = CHANCE_DEFAULT;		// 初期値
		// The response challenge becomes the change challenge whatever the status, unlike
		// setPattern, which keeps it only on success.
		this.changeChallengeCode = requestObj.challenge;
		this.pswdInfo       = requestObj.pswdinf;

		this.newsData		= null;
		return true;
	}

	/**
	 * fixPasswordRequestを設定する<BR>
	 * @param requestObj fixPasswordRequestのresponseデータ
	 * @param fix 確認フラグ ("1":確認, "0":キャンセル)
	 * @return 保存が成功したら true
	 */
	public boolean setFixPassword(RO_fixPassword requestObj, String fix) {
		if( requestObj == null || fix == null )
			return false;

		// A successful response with fix "0" becomes status 9 with "SM_CHPW_CANCEL" and clears the
		// login identity. Any other combination keeps the response's own status and message; for
		// example, status 0 with fix "1" stays 0.
		if( requestObj.status == 0 && fix.equals(FIX_NG) ) {
			this.status	 = 9;
			this.message = "SM_CHPW_CANCEL";

			this.loginId	= null;
			this.groupId	= GROUPID_DEFAULT;
			this.change		= null;
		} else {
			this.status	 = requestObj.status;
			this.message = (requestObj.emsg.equals("EM_AUTH_TIMEOUT")) ? "EM_AUTH_TIMEOUT_BRIDGE" :
						   (requestObj.emsg.equals("EM_ILLEGAL_TRAN")) ? "EM_ILLEGAL_TRAN_BRIDGE" : requestObj.emsg;
		}
		// Both branches clear the challenge state. pswdTerm, dateLock and lastDT keep their
		// earlier values.
		this.challengeCode  = null;
		this.confType	    = CONFTYPE_DEFAULT;		// 初期値
		this.charCheck      = null;
		this.receipt	    = RECEIPT_DEFAULT;		// 初期値
		this.chance         = CHANCE_DEFAULT;		// 初期値
		this.changeChallengeCode = null;
		this.pswdInfo       = null;

		this.newsData		= null;
		return true;
	}

	/**
	 * NEWSの情報をセットする <BR>
	 * @param newsObj RO_NEWSのデータ
	 * @return 保存が成功したら true
	 */
	public boolean setNews(RO_NEWS newsObj) {
		// newsObj may be null, and charCheck is left as it was, unlike in setFixPassword.
		this.challengeCode  = null;
		this.confType	    = CONFTYPE_DEFAULT;
		this.receipt	    = RECEIPT_DEFAULT;
		this.chance         = CHANCE_DEFAULT;
		this.changeChallengeCode = null;
		this.pswdInfo       = null;

		// Without usable news (null, or info 0), the password term, lock date and last login are
		// cleared as well; with news they keep their values.
		if( newsObj == null || newsObj.info == 0 ) {		// NEWSが有効でない場合
			this.pswdTerm       = PSWDTERM_DEFAULT;
			this.dateLock       = null;
			this.lastDT         = null;
			this.newsData		= null;
		} else {
			this.newsData	= newsObj.newsData;
		}
		return true;
	}

	/**
	 * mxnoデータを作成する <BR>
	 * 各バイトの10進表記を連結した文字列で返却 <BR>
	 * @param mxnoData byte[]のデータ
	 * @return mxnoの文字列
	 */
	private String createSeed(byte[] mxnoData) {
		// Appends each byte's signed decimal text with no separator. For example, {3, -1, 12}
		// gives "3-112", and null or an empty array gives "".
		StringBuilder mxno = new StringBuilder();
		if( mxnoData != null ) {
			for( int nIdx=0; nIdx < mxnoData.length; nIdx++ )
				mxno.append(Byte.toString(mxnoData[nIdx]));
		}
		return mxno.toString();
	}

	/**
	 * 状態を取得する
	 * @return 状態
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * メッセージを取得する
	 * @return メッセージ
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * ユーザIDを取得する
	 * @return ユーザID
	 */
	public String getLoginId() {
		return loginId;
	}

	/**
	 * グループIDを取得する
	 * @return グループID
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * matrixのchallengeCodeの配列を取得する
	 * @return challengeCode
	 */
	public byte[] getChallengeCode() {
		return challengeCode;
	}

	/**
	 * matrixのchallengeCodeの文字列を取得する
	 * @return mxno
	 */
	public String getMatrixSeed() {
		return createSeed(challengeCode);
	}

	/**
	 * 確認方式を取得する
	 * @return 確認方式
	 */
	public int getConfType() {
		return confType;
	}

	/**
	 * 所有要素の表現を取得する
	 * @return 所有要素の表現
	 */
	public String getCharCheck() {
		return charCheck;
	}

	/**
	 * 公開／非公開を取得する
	 * @return 公開／非公開
	 */
	public int getReceipt() {
		return receipt;
	}

	/**
	 * 確認挑戦を取得する
	 * @return 確認挑戦
	 */
	public int getChance() {
		return chance;
	}

	/**
	 * matrix変更用チャレンジを取得する
	 * @return 変更用チャレンジ
	 */
	public byte[] getChangeChallengeCode() {
		return changeChallengeCode;
	}

	/**
	 * matrix変更用チャレンジの文字列を取得する
	 * @return mxno
	 */
	public String getChangeSeed() {
		return createSeed(changeChallengeCode);
	}

	/**
	 * Response時のパスワード情報を取得する
	 * @return パスワード情報
	 */
	public String getPswdInfo() {
		return pswdInfo;
	}

	/**
	 * パスワード有効期限を取得する
	 * @return パスワード有効期限
	 */
	public long getPswdTerm() {
		return pswdTerm;
	}

	/**
	 * 認証ロック期限を取得する
	 * @return 認証ロック期限
	 */
	public String getDateLock() {
		return dateLock;
	}

	/**
	 * 最終ログイン日を取得する
	 * @return 最終ログイン日
	 */
	public String getLastDT() {
		return lastDT;
	}

	/**
	 * NEWS情報を取得する
	 * @return NEWS情報
	 */
	public String[] getNewsData() {
		return newsData;
	}

	/**
	 * パスワード変更フラグを取得する
	 * @return "1": 変更モード, "0": ログインモード
	 */
	public String getChange() {
		return change;
	}
}
