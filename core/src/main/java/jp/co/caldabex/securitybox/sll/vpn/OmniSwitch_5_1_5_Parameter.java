/*
 * checkAll copies eight request entries (LOGINID, PASSWORD, cnxMode, ipMode, myReason,
 * myPasswdQuestion, challengeFlag, aaaRef) into string fields, each exposed by a getter.
 * getParametersString serialises them as a comma-separated list of quoted literals. getSendObject
 * returns a new SO_sllConfirm_OmniSwitch_5_1_5 without copying any field into it. checkAll must
 * run before the getters or getParametersString, since every field starts null.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import java.util.Map;

import jp.co.caldabex.nanako.common.SO_sllConfirm_OmniSwitch_5_1_5;
import jp.co.caldabex.nanako.util.CharArray;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;

/**
 * <p>Title: OmniSwitch_5_1_5_Parameter.java</p>
 * <p>Description: OmniSwitch_5_1_5_Parameter parameter クラス</p>
 * @version $Revision: 1.2 $ 
 */

public final class OmniSwitch_5_1_5_Parameter extends VariableInputParameter {
	/** Revision情報を保持 */
	public static final String	revision	= "$Revision: 1.2 $";

	// 入力 Parameter
	private String	myLogin	       	 = null;		//ログインID	
	private String	myPass		     = null;		//パスワード
	private String	cnxMode          = null;		//接続モード
	private String	ipMode	         = null;		//IPアドレスモード
	private String	myReason   		 = null;		//ログイン理由
	private String	myPasswdQuestion = null;		//パスワード問い合わせ
	private String	challengeFlag    = null;		//チャレンジ・フラグ
	private String	aaaRef           = null;		//チケット

	
	@Override
	public void checkAll(Map paramMap) {
		String [] temp = null;

		// LOGINID and PASSWORD map onto myLogin and myPass; the other six keys share their field
		// names. For each key only the first array element is taken, and an absent key leaves the
		// field as it was, so calling checkAll twice with different maps merges their values.
		temp = (String [])paramMap.get("LOGINID");
		if (temp != null) { this.myLogin = temp[0]; }

		temp = (String [])paramMap.get("PASSWORD");
		if (temp != null) { this.myPass = temp[0]; }

		temp = (String [])paramMap.get("cnxMode");
		if (temp != null) { this.cnxMode = temp[0]; }
		
		temp = (String [])paramMap.get("ipMode");
		if (temp != null) { this.ipMode = temp[0]; }
		
		temp = (String [])paramMap.get("myReason");
		if (temp != null) { this.myReason = temp[0]; }
		
		temp = (String [])paramMap.get("myPasswdQuestion");
		if (temp != null) { this.myPasswdQuestion = temp[0]; }
		
		temp = (String [])paramMap.get("challengeFlag");
		if (temp != null) { this.challengeFlag = temp[0]; }
		
		temp = (String [])paramMap.get("aaaRef");
		if (temp != null) { this.aaaRef = temp[0]; }
		
	}
	
	@Override
	public Object getSendObject() {
		SO_sllConfirm_OmniSwitch_5_1_5 so = new SO_sllConfirm_OmniSwitch_5_1_5();
		return so;
	}
	
	private void checkMyReason() {
	}
	
	private void checkMyPasswdQuestion() {
	}

	private void checkChallengeFlag() {
	}
	
	private void checkMyLogin() {
	}
	
	private void checkMyPass() {
	}
	
	public String getAaaRef() {
		return this.aaaRef;
	}
	
	public String getChallengeFlag() {
		return challengeFlag;
	}
	
	public String getMyPasswdQuestion() {
		return this.myPasswdQuestion;
	}
	
	public String getMyReason() {
		return this.myReason;
	}

	public String getMyLogin() {
		return this.myLogin;
	}
	
	public String getMyPass() {
		return this.myPass;
	}
		
	/**
	 * Emits exactly eight entries in the fixed order myLogin, myPass, cnxMode, ipMode, myReason,
	 * myPasswdQuestion, challengeFlag, aaaRef. Positions, not names, identify the values, so
	 * reordering these blocks changes what sits at each position. Null fields become "" rather
	 * than null, and the rest pass through Escape.JavaScript.convert. With only myLogin "u" and
	 * cnxMode "c" set, the result is "u","","c","","","","","".
	 */
	public String getParametersString() {
		CharArray ca = new CharArray();
		if (this.myLogin == null) {
			ca.append("\"\"");
		} else {
			ca.append("\"").append(Escape.JavaScript.convert(myLogin)).append("\"");
		}
		if (this.myPass == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(myPass)).append("\"");
		}
		if (this.cnxMode == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(cnxMode)).append("\"");
		}
		if (this.ipMode == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(ipMode)).append("\"");
		}
		if (this.myReason == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(myReason)).append("\"");
		}
		if (this.myPasswdQuestion == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(myPasswdQuestion)).append("\"");
		}
		if (this.challengeFlag == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(challengeFlag)).append("\"");
		}
		if (this.aaaRef == null) {
			ca.append(",\"\"");
		} else {
			ca.append(",\"").append(Escape.JavaScript.convert(aaaRef)).append("\"");
		}
		
		return ca.toString();
	}
	
	public String getCnxMode() {
		return cnxMode;
	}
	
	public String getIpMode() {
		return ipMode;
	}
}
