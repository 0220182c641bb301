/*
 * Produces decoy challenge, confirmation and token responses for login IDs handled in dummy mode,
 * so these requests get matrix data and retry or lock statuses shaped like real ones. A static
 * initializer reads the DummyMatrix and DummyMatrixAttackLockNum properties once per class load
 * into static fields shared by all instances, and each instance fixes its conftype in the
 * constructor. generateDummyMatrix registers the login ID in the DummyUserMngTable singleton. The
 * retry and token methods then count attempts against that table and report lock status 39 once
 * the stored count passes retryLimit. The matrix content itself comes from the generator that
 * Matrix chose.
 */
package jp.co.caldabex.nanako.server;

import java.util.Properties;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.nanako.common.RO_sllconfirm;
import jp.co.caldabex.nanako.common.RO_token;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * nanakoサーバマトリクス生成のダミーマトリクス版です。
 * 
 *
 */
public class DummyMatrix extends Matrix {
	
	private static Logger log = Logger.getLogger(DummyMatrix.class.getName());
	/**
	 * Sampled once at class load, so changing the log level later does not switch debug output on
	 * or off in this class.
	 */
	private static final boolean LOGGER_DEBUG = log.isDebugEnabled() ;
	
	
	/**
	 * Raw DummyMatrix property value; each constructor reads it again to pick confType.
	 */
	private static String DummyMatrixMode = null;	//プロパティの値を保持しておく変数
	private static boolean DummyMatrixSwitch = false;	//Dummyモードを動かすかのスイッチ
	/**
	 * Clamped to 0..99 by init; 0 turns off attempt counting and locking in every method below.
	 */
	private static int retryLimit = 0;	//ダミーユーザーのリトライ制限回数
	
	/**
	 * Always 3 or 4 after construction; copied into RO_getChallenge.conftype.
	 */
	private int confType;	//Dummyマトリクスをここでつくるので、値持っとくよ
	
	private static final boolean DEFAULT_DUMMY_MATRIX_SWITCH = false;
	private static final int DEFAULT_DUMMY_MATRIX_RETRY_LIMIT = 3; 
	
	
	static {
		init();
	}
	
	/**
	 * プロパティ読み込み処理<br>
	 * non-public void init()<br>
	 * <br>
	 */
	private static void init(){
		if (LOGGER_DEBUG) log.debug("DummyMatrix init START.");
		
		Properties properties = Utilities.getProperties();
		
		if(properties!=null){
			//DummyMatrixを動作させるか否か
			DummyMatrixMode = properties.getProperty("DummyMatrix");
			// Any non-empty value other than "off" (for example "on", "auto", "3" or "4") turns
			// dummy mode on. Only then is the retry limit read, so retryLimit stays 0 when the
			// mode is off or missing.
			if(DummyMatrixMode != null && !DummyMatrixMode.equals("")){
				if (DummyMatrixMode.equals("off")) {
					DummyMatrixSwitch = false;
				}else{
					DummyMatrixSwitch = true;
					
					//リトライ回数
					try{
						String DummyMatrixRetryLimit = properties.getProperty("DummyMatrixAttackLockNum");
						if(DummyMatrixRetryLimit != null && !DummyMatrixRetryLimit.equals("")){
							retryLimit = Integer.parseInt(DummyMatrixRetryLimit);
							// Out-of-range values are clamped: -5 becomes 0, which disables
							// locking, and 150 becomes 99.
							if(retryLimit<0){
								retryLimit = 0;
							}else if(retryLimit>99){
								retryLimit = 99;
							}
						}else{
							retryLimit = DEFAULT_DUMMY_MATRIX_RETRY_LIMIT;
							log.error("get DummyMatrixAttackLockNum propertires Failed!! ... retryLimit -> " + DEFAULT_DUMMY_MATRIX_RETRY_LIMIT );
						}
					}catch(NumberFormatException e) {
						// A non-numeric value such as "abc" falls back to 3, the same as a missing
						// value.
						retryLimit = DEFAULT_DUMMY_MATRIX_RETRY_LIMIT;
						log.error("NumberFormatException!!");
						log.error("get DummyMatrixAttackLockNum propertires Failed!! ... retryLimit -> " + DEFAULT_DUMMY_MATRIX_RETRY_LIMIT );
					}
				}
			}else{
				DummyMatrixSwitch = DEFAULT_DUMMY_MATRIX_SWITCH;
				log.error("get DummyMatrix propertires Failed!! ... DummyMatrixMode -> OFF");
			}
			
			if (LOGGER_DEBUG) {
				log.debug("DummyMatrixSwitch : " + DummyMatrixSwitch);
				log.debug("retryLimit        : " + retryLimit);
				log.debug("DummyMatrix init END.");
			}
		}else{
			//プロパティが読みこめない場合にはDummyモード無し
			DummyMatrixSwitch = DEFAULT_DUMMY_MATRIX_SWITCH;
			log.error("getProperty Failde!! ... DummyMatrixMode -> OFF");
		}	
	}
	
	/**
	 * コンストラクタです。<br>
	 * public DummyMatrix(String authMethod, String matrixGenMode)<br>
	 * <br>
	 */
	public DummyMatrix(String authMethod, String matrixGenMode) {
		//オブジェクトAuthMethodからCC or Originalを選択
		super(authMethod, matrixGenMode);	//親クラスのコンストラクタを呼ぶ
		if (LOGGER_DEBUG) log.debug("DuumyMatrix Constructor.");
	
		//どのコンフを作るか切り分けておく。
		if(DummyMatrixMode.equals("auto")){
			//cc or originalで
			if(authMethod.equals("cc")){
				// In "auto" mode the type follows authMethod: "cc" gives 3 and anything else gives
				// 4.
				this.confType = 3;
			}else{
				//cc以外なので4です。
				this.confType = 4;
			}
		}else if(DummyMatrixMode.equals("3")){
			this.confType = 3;
		}else if(DummyMatrixMode.equals("4")){
			this.confType = 4;
		}else{
			// Any other mode value, including "on", gives type 4.
			this.confType = 4;
		}
		
		if (LOGGER_DEBUG) {
			log.debug("--> authMethod           : " + authMethod);
			log.debug("--> DummyMatrix Mode     : " + DummyMatrixMode);
			log.debug("--> DuumyMatrix ConfType : " + this.confType);
		}
	}
	
	/**
	 * プロパティで値をOFF以外にしてあるかを返します。
	 * 
	 * @return 値がOFFの場合は、false<br>
	 * 値がON,auto,3,4の場合は、true<br>
	 */
	public static boolean isDummyMode(){
		return DummyMatrixSwitch;
	}
	
	/**
	 * LogItemのOtherに"Fake attack lock"というステータスを追加します。<br>
	 * public void addFakeAttackLockStatus(LogItem logItem)
	 * 
	 * @param logItem LogItem
	 */
	public void addFakeAttackLockStatus(LogItem logItem){
		//既にOtherに値が存在する場合にはカンマで追記する。
		String nowOtherStatus = logItem.getOther();
		String fakeAttackLock = "";
		// Appends to existing Other text with a comma: "" becomes "Fake attack lock", and "X"
		// becomes "X,Fake attack lock".
		if(nowOtherStatus.equals("")){
			fakeAttackLock = "Fake attack lock";
		}else{
			fakeAttackLock = ",Fake attack lock";
		}
		logItem.setOther(nowOtherStatus + fakeAttackLock);
	}
	
	/**
	 * 返事のないダミーマトリクスを生成します。<br>
	 * 実際のマトリックス生成は、保持しておいたMatrixResourceGeneratorに任せます。<br>
	 * public void generateDummyMatrix(LogItem logItem,	RO_getChallenge roChal)<br>
	 * <br>
	 * 
	 * @param logItem LogItem
	 * @param roChal RO_getChallenge
	 */
	public void generateDummyMatrix(LogItem logItem, RO_getChallenge roChal){
		
		if (LOGGER_DEBUG) log.debug("DuumyMatrix generateDummyMatrix START.");
		
		// リトライ上限が有効な場合のみ残り回数を判定する
		if(retryLimit!=0) {
			// Only reads the count here and does not increment it, so an unknown ID (count 0)
			// never locks on this path. A lock happens only when the stored count exceeds
			// retryLimit.
			int iChance = DummyUserMngTable.getInstance().getRetryCount(logItem.getLoginID(),retryLimit);
			
			if (LOGGER_DEBUG) {
				log.debug("LoginID = "+logItem.getLoginID());
				log.debug("iChance = "+iChance);
			}
			if (iChance == -1) {
				//上限を超えてしまった場合
				roChal.status = 39;
				roChal.emsg = "EM_LCK_ATC";
				
				//LogItemのOtherをFake attack lockに変更する。
				addFakeAttackLockStatus(logItem);
				
				// Returns before insert and genResource, so a locked challenge carries no matrix
				// data.
				return;
			}
		}
		
		// insert leaves an existing entry untouched, so repeated challenges do not reset the
		// counter that the retry methods built up.
		DummyUserMngTable.getInstance().insert(logItem.getLoginID());
	
		
		roChal.status = 0;
		roChal.emsg = "";
		roChal.pswdtype = 1;
		roChal.charcheck = "1";
		roChal.conftype = this.confType;
		
		// The generator fills in the matrix fields; every dummy path in this class passes true
		// here.
		getGenerator().genResource(roChal, true, logItem);	
		
		roChal.receipt = 1;
		if (LOGGER_DEBUG) log.debug("DuumyMatrix generateDummyMatrix END.");
	}
	
	/**
	 * 返事のないダミーパスワード再登録の場合の再送マトリクスを生成します。<br>
	 * 実際のマトリックス生成は、保持したMatrixResourceGeneratorに任せます。<br>
	 * public boolean retryGenerateDummyMatrix(LogItem logItem, RO_confirm roConf)<br>
	 * <br>
	 * 
	 * @param logItem LogItem
	 * @param roConf RO_confirm
	 */
	public boolean retryGenerateDummyMatrix(LogItem logItem, RO_confirm roConf){
		
		if (LOGGER_DEBUG) log.debug("DummyMatrix retryGenerateDummyMatrix START.");
		
		if(retryLimit!=0){
			// Counts this attempt before checking. With retryLimit 3, the first retry stores 1, so
			// iChance is 2 and chance is 3; the third stores 3, so chance is 1; the fourth stores
			// 4, which exceeds 3 and locks.
			DummyUserMngTable.getInstance().update(logItem.getLoginID());
			int iChance = DummyUserMngTable.getInstance().getRetryCount(logItem.getLoginID(),retryLimit);
			if (LOGGER_DEBUG) {
				log.debug("LoginID = "+logItem.getLoginID());
				log.debug("iChance = "+iChance);
			}
			
			if(iChance == -1){
				//上限を超えてしまった場合
				roConf.status = 39;
				roConf.emsg = "EM_LCK_ATC";
				
				//LogItemのOtherをFake attack lockに変更する。
				addFakeAttackLockStatus(logItem);
				// -1 + 1 reports chance 0 on lock.
				roConf.chance = iChance + 1;
				// false tells the caller that no matrix was generated.
				return false;
			}else{
				//ログインパスワード再生成判定
				roConf.status = 21;
				roConf.emsg = "EM_HASH_RETRY";
				roConf.chance = iChance + 1;
			}
		}else{
			//ログインパスワード再生成判定
			roConf.status = 21;
			// With counting off, chance is left as it was and the message has no _RETRY suffix.
			roConf.emsg = "EM_HASH";	
		}
		
		roConf.charcheck = "1";
		getGenerator().genResource(roConf, true, logItem);
		
		if (LOGGER_DEBUG) log.debug("DummyMatrix retryGenerateDummyMatrix END.");
		
		return true;
	}
	
	/**
	 * 返事のないダミーパスワード再登録の場合の再送マトリクスを生成します。<br>
	 * public boolean retryGenerateDummyMatrix(LogItem logItem, RO_sllconfirm roSllconf)<br>
	 * <br>
	 * 多少強引ですが、RO_sllconfirmにてgenResourceをコールしなくて済むように
	 * RO_confirmを取得し、処理後、RO_sllConfirm側に戻すように処理しています<br>
	 * <br>
	 * 
	 * @param logItem LogItem
	 * @param roSllconf RO_sllconfirm
	 */
	public boolean retryGenerateDummyMatrix(LogItem logItem, RO_sllconfirm roSllconf){
		if (LOGGER_DEBUG) log.debug("DummyMatrix retryGenerateDummyMatrix (Sll) START.");
		
		// Same counting and lock rule as the RO_confirm overload above.
		if(retryLimit!=0){
			DummyUserMngTable.getInstance().update(logItem.getLoginID());
			int iChance = DummyUserMngTable.getInstance().getRetryCount(logItem.getLoginID(),retryLimit);
			if (LOGGER_DEBUG) {
				log.debug("LoginID = "+logItem.getLoginID());
				log.debug("iChance = "+iChance);
			}
			
			if(iChance == -1){
				//上限を超えてしまった場合
				roSllconf.status = 39;
				roSllconf.emsg = "EM_LCK_ATC";
				
				//LogItemのOtherをFake attack lockに変更する。
				addFakeAttackLockStatus(logItem);
				roSllconf.chance = iChance + 1;
				return false;
			}else{
				//ログインパスワード再生成判定
				roSllconf.status = 21;
				roSllconf.emsg = "EM_HASH_RETRY";
				roSllconf.chance = iChance + 1;
			}
		}else{
			//ログインパスワード再生成判定
			roSllconf.status = 21;
			roSllconf.emsg = "EM_HASH";	
		}
		
		roSllconf.charcheck = "1";
		
		// A temporary RO_confirm lets the existing genResource overload be reused. Only these six
		// fields are copied in and back, so anything else genResource sets on roConf is dropped.
		RO_confirm roConf = new RO_confirm();
		roConf.status = roSllconf.status;
		roConf.emsg = roSllconf.emsg;
		roConf.challenge = roSllconf.challenge;
		roConf.chance = roSllconf.chance;
		roConf.lastDT = roSllconf.lastDT;		
		roConf.charcheck = roSllconf.charcheck;
		getGenerator().genResource(roConf, true, logItem);
		
		// Copies the results back, including any status, challenge or chance the generator
		// changed.
		roSllconf.status = roConf.status;
		roSllconf.emsg = roConf.emsg;
		roSllconf.challenge = roConf.challenge;
		roSllconf.chance = roConf.chance;
		roSllconf.lastDT = roConf.lastDT;		
		roSllconf.charcheck = roConf.charcheck;
		
		if (LOGGER_DEBUG) log.debug("DummyMatrix retryGenerateDummyMatrix (Sll) END.");
		return true;
	}
	
	/**
	 * ダミーマトリクスの場合のトークン処理
	 * public void tokenDummyConfirm(LogItem logItem, RO_token roToken)<br>
	 * <br>
	 * 
	 * @param logItem LogItem
	 * @param roToken RO_token
	 */
	public void tokenDummyConfirm(LogItem logItem, RO_token roToken){
		
		
		if (LOGGER_DEBUG) {
			log.debug("DummyMatrix tokenDummyConfirm START.");
			log.debug("LoginID : "+logItem.getLoginID());
		}
		
		// Only IDs already in the table take the dummy path. An ID that was never inserted, or was
		// evicted after 100 newer entries, is reported as an illegal transaction.
		DummyUserMngTable dummyUserMngTable = DummyUserMngTable.getInstance(); 
		
		//ダミーユーザかどうかの判定
		if(dummyUserMngTable.isDummyLoginID(logItem.getLoginID())){
			//ダミーユーザの場合は、以後の判定とみなす。→EM_HASH
			
			if(retryLimit != 0){
				dummyUserMngTable.update(logItem.getLoginID());	//初回もそうだけどリトライのたびにカウントが増える。
				// Unlike the challenge path, a token counts the attempt before checking, so each
				// token call moves the ID closer to the lock.
				int iChance = dummyUserMngTable.getRetryCount(logItem.getLoginID(), retryLimit);
				
				if (LOGGER_DEBUG) {
					log.debug("LoginID = "+logItem.getLoginID());
					log.debug("iChance = "+iChance);
				}
				
				if(iChance == -1){
					//上限超えたらアタックロック！！
					//EM_LCK_ATC
					roToken.status = 39;
					// A locked token gets status 39 and the Fake attack lock marker, the same as
					// the other methods.
					roToken.emsg = "EM_LCK_ATC";
					
					//LogItemのOtherをFake attack lockに変更する。
					addFakeAttackLockStatus(logItem);
				}else{
					//上限超えてなければ、ログインパスワード再登録判定
					roToken.status = 21;	
					roToken.emsg = "EM_HASH";	
					
				}
			}else{
				roToken.status = 21;	
				roToken.emsg = "EM_HASH";	
				
			}
		}else{
			//ダミーユーザではなかった場合。
			//EM_ILLEGAL_TRAN
			roToken.status = 13;
			// Other is overwritten here, not appended as in addFakeAttackLockStatus.
			roToken.emsg = "EM_ILLEGAL_TRAN";
			
			//LogItemのOtherをEM_ILLEGAL_TRANに変更する。
			logItem.setOther("EM_ILLEGAL_TRAN");
			
		}
		
		if (LOGGER_DEBUG) log.debug("DummyMatrix tokenDummyConfirm END.");
	}
	
}
