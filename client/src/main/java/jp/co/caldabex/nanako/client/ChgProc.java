/*
 * Runs a password-change dialogue in panels added to nako, moving the phase counter phs through
 * CONFIRM, CHANGE1, CHANGE2 and FIX. evProc takes each event source and dispatches on phs. The
 * login step sends the login ID and matrix digit count and keeps the returned challenge. The two
 * entry steps collect the password twice and send both, and the last step confirms or cancels
 * through doFixPassword. Every reply updates kpMsg's reference number, which the next request
 * carries, so the server calls must happen in this order.
 */
package jp.co.caldabex.nanako.client;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/** ワンタイムパスワード変更クラス */
public class ChgProc extends StatProc {
	private static final  int  CONFIRM = 0;			//初期.ログオンＩＤ入力.変更種別選択
	private static final  int  CHANGE1 = 1;			//パスワード入力
	private static final  int  CHANGE2 = 2;			//パスワード再入力
	private static final  int  FIX = 3;	//1度目と2度目のパスワード一致
										//パスワード変更を確定しますか？
	private String[]  kpPs = new String[2];
	private Choice  crCho = new Choice();			//認証方式選択
	private Choice  cfCho = new Choice();			//マトリクス表示桁数選択
	private Panel  smtPan = new Panel();
														//*****************************************
														//Applet本体による認証方式選択用選択肢
														//*****************************************
	protected ChgProc(NanakoApplet nakoObj){
		super(nakoObj);
		String[] certifyEnum = {
			"マトリクス認証"};
		for(int i=0; i<certifyEnum.length; i++)	crCho.add(certifyEnum[i]);
														//*****************************************
														//マトリクス表示桁数選択肢
														//*****************************************
		String[] confirmEnum = {"3", "4"};
		for(int i=0; i<confirmEnum.length; i++)	cfCho.add(confirmEnum[i]);

		phs = CONFIRM;
		dspCnfIn();

		TextField[] txtLst = {lgTxt, psTxt};
		Button[] butLst = {lgOkBut, psOkBut, psCanBut};
		Checkbox[] chkLst = {ecChk};
		addList(txtLst);
		addList(butLst);
		addList(chkLst);
	}
														//*****************************************
														//確認入力ページ表示
														//*****************************************
	private void dspCnfIn(){
		Panel
			lgPan  = new Panel(),
			crPan  = new Panel(),
			cfPan  = new Panel(),
			stPan  = new Panel();
		Label
			lgLab  = new Label("ログインID:", Label.RIGHT),
			crLab  = new Label("認証形式:", Label.RIGHT),
			cfLab  = new Label("マトリクス表表示形式:", Label.RIGHT),
			cfNtLab= new Label("(通常は４、携帯は３を選択)"),
			ttLab  = new Label("", Label.CENTER);
		Component[] lgCmp = {lgLab, lgTxt};
		Component[] crCmp = {crLab, crCho};
		Component[] cfCmp = {cfLab, cfCho, cfNtLab};
		Component[] smtCmp = {lgOkBut, psCanBut};
		Component[] stLgCmp = {lgPan, crPan, cfPan, smtPan, stLab, ttLab};
		Component[] phLgCmp = {stPan};
		addComp(new FlowLayout(), lgPan, lgCmp);
		lgTxt.setText("");
		addComp(new FlowLayout(), crPan, crCmp);
		crCho.select(0);
		addComp(new FlowLayout(), cfPan, cfCmp);
		// Index 1 preselects "4", the second entry of confirmEnum; crCho has only one entry, index
		// 0.
		cfCho.select(1);
		addComp(new FlowLayout(), smtPan, smtCmp);
		addComp(new GridLayout(0, 1), stPan, stLgCmp);
		stLab.setText("");

		ttLab.setText("ログインＩＤ・認証方式・マトリクス表表示形式を入力して下さい");
		stLab.setForeground(Color.red);

		// The whole login layout goes into nako as a single panel in a one-column grid.
		addComp(new GridLayout(0, 1), nako, phLgCmp);

		lgTxt.requestFocus();
		nako.validate();
	}
														//*****************************************
														//ワンパスワード変更画面表示
														//*****************************************
	private void dspChgPswd(){
		Panel
			psPan = new Panel(),
			ecPan = new Panel(),
			stPan = new Panel();
		Label
			psLab = new Label("パスワード:", Label.RIGHT),
			ttLab = new Label("", Label.CENTER);
		Component[]
			psCmp = {psLab, psTxt, psOkBut, psCanBut},
			ecCmp = {ecChk},
			stPsCmp = {psPan, stLab, ttLab, ecPan},
			phPsCmp = {boxPan, stPan};

		// One 4x4 grid per matrix, with the count taken from the digit count accepted at login (3
		// or 4).
		byte[][][] boxImg = new byte[kpMsg.getConftype()][4][4];//マトリクス豆画像
		Util  util = new Util();//イメージ作成用
		// phs-1+1 equals phs, so the phase number, 1 or 2, is passed along with the matrix count
		// and the current challenge.
		util.getRegBoxImage(phs-1+1, kpMsg.getConftype(), kpMsg.getChallenge(), boxImg);
		boxDraw(boxPan, boxImg);

		addComp(new FlowLayout(), psPan, psCmp);
		psTxt.setText("");
		addComp(new FlowLayout(FlowLayout.RIGHT), ecPan, ecCmp);
		chgEcho(psTxt, ecChk);
		addComp(new GridLayout(0, 1), stPan, stPsCmp);
		stLab.setText("");

		// phs+1-1 is phs, so the title reads 1回目 on the first entry and 2回目 on the second.
		ttLab.setText("パスワードを入力して下さい："+(phs+1-1)+"回目");
		stLab.setForeground(Color.red);

		addComp(new GridLayout(0, 1), nako, phPsCmp);

		psTxt.requestFocus();
		nako.validate();
	}  
														//*****************************************
														//ワンパスワード変更確認画面表示
														//*****************************************
	private void dspFixPswd(){
		Panel
			psPan = new Panel(),
			ecPan = new Panel(),
			stPan = new Panel();
		Label
			psLab = new Label("パスワード:", Label.RIGHT),
			ttLab = new Label("", Label.CENTER);
		// This local disabled field, not the shared psTxt, shows the returned password, so this
		// screen leaves the shared entry field untouched.
		TextField psTxt = new TextField(16);
		Component[]
			psCmp = {psLab, psTxt, psOkBut, psCanBut},
			ecCmp = {ecChk},
			stPsCmp = {psPan, stLab, ttLab, ecPan},
			phPsCmp = {boxPan, stPan};

		byte[][][] boxImg = new byte[kpMsg.getConftype()][4][4];//マトリクス豆画像
		StringBuffer  pswd = new StringBuffer();
		// boxImg and pswd go to getDspBox with the password information stored by prcChgPswd, then
		// are drawn and shown.
		getDspBox(kpMsg.getConftype(), kpMsg.getPswdinf(), boxImg, pswd);
		boxDraw(boxPan, boxImg);

		addComp(new FlowLayout(), psPan, psCmp);
		psTxt.setText(pswd.toString());
		psTxt.setEnabled(false);
		addComp(new FlowLayout(FlowLayout.RIGHT), ecPan, ecCmp);
		// The echo checkbox is set on and then disabled, so chgEcho sees the checked state and the
		// user cannot toggle it here.
		ecChk.setState(true);
		chgEcho(psTxt, ecChk);
		ecChk.setEnabled(false);
		addComp(new GridLayout(0, 1), stPan, stPsCmp);
		stLab.setText("");

		ttLab.setText("パスワード変更の確認をして下さい");
		stLab.setForeground(Color.red);

		addComp(new GridLayout(0, 1), nako, phPsCmp);
		// Focus goes to OK because OK and cancel are the only sources evProc handles in FIX.
		psOkBut.requestFocus();
		nako.validate();
	}
														//*****************************************
														//ActionEvent処理
														//*****************************************
	protected int evProc(Object evObj){
		// 2 is returned for every event that leaves the flow unchanged; 0 comes from cancel at
		// login or an accepted NG, and 3 from an accepted OK.
		int  flow = 2;
		switch(phs){
			case CONFIRM:
				if(evObj==lgOkBut || evObj==lgTxt){
					prcLginCnf();
				}else if(evObj==psCanBut){
					flow = 0;
				}
				break;
			case CHANGE1:
			case CHANGE2:
				if(evObj==psOkBut || evObj==psTxt){
					prcChgPswd();
				}else if(evObj==psCanBut){
					// Cancelling during entry sends NG to the server; the result is 0 if accepted
					// and 2 if the call fails or is rejected.
					flow = prcFixPswd("NG");
				}else if(evObj==ecChk){
					chgEcho(psTxt, ecChk);
				}else if(evObj instanceof ImgButton){
					// Matrix buttons append their comment text to the password field, but only
					// those that isActBtn accepts for boxPan.
					if(isActBtn((ImgButton)evObj, boxPan)){
						psTxt.setText(psTxt.getText() + ((ImgButton)evObj).getComment());
					}
				}
				break;
			case FIX:
				if(evObj==psOkBut){
					flow = prcFixPswd("OK");
				}else if(evObj==psCanBut){
					flow = prcFixPswd("NG");
				}
				break;
		}
		return flow;
	}

	/**
	 * Validates the login ID, sends it with the chosen digit count and, on success, stores count
	 * and challenge and moves to CHANGE1; every failure leaves phs at CONFIRM and reports in
	 * stLab.
	 */
	private void prcLginCnf(){
		String  LoginID
			= lgTxt.getText();
		String
			strConfType = cfCho.getSelectedItem();
		int  conftype = 0;
												//*****************************************
												//入力チェック
												//*****************************************
		if(LoginID.length() <= 0){
			stLab.setText("ログインＩＤを入力して下さい");
			return;
		}else if(!isCode(LoginID)){
			stLab.setText("半角英数字を入力してください");
			return;
		}
		try{
			// cfCho offers only "3" and "4"; the parsed count is stored in kpMsg only after the
			// server accepts the login.
			conftype = Integer.parseInt(strConfType);
		}catch(NumberFormatException ex){
			stLab.setText("マトリクス表表示形式が不正です");
			return;
		}
		
		String
			send = LoginID + "\t" + strConfType;
		stLab.setText("通信中...");
		Message  msg = (Message)nako.spkMsg(send, "?PROC=doPatternChallenge&REF=" + kpMsg.getReferenceNo());
		if(msg == null){
			stLab.setText("通信エラー");
			return;
		}
		// The reference number is taken from every reply, accepted or not, before the result is
		// checked, because the next request carries it.
		kpMsg.setReferenceNo(msg);
		if(!msg.getResult()){
			stLab.setText(msg.getEmsg());
			lgTxt.setText("");
		}else{
			kpMsg.setConftype(conftype);
			kpMsg.setChallenge(msg.getChallenge());
			// 1 is CHANGE1.
			phs = 1;
			dspChgPswd();
		}
	}

	/**
	 * CHANGE1 stores the entry and redraws for the second one; CHANGE2 compares lengths, then
	 * sends both entries and moves to FIX, or back to CHANGE1 on a mismatch or rejection.
	 */
	private void prcChgPswd(){
		String password = psTxt.getText(); 
		if(password.length() <= 0){
			stLab.setText("パスワードを入力して下さい");
		}else if(!isCode(password)){
			stLab.setText("半角英数字を入力してください");
		}else if(phs==CHANGE1){
			kpPs[0] = password;
			phs = CHANGE2;
	        dspChgPswd();
		}else if(phs==CHANGE2){
			kpPs[1] = password;
			// Only lengths are compared here: "ab12" then "ab1" returns to CHANGE1, while
			// equal-length entries both go to the server to be judged.
			if(kpPs[0].length() != kpPs[1].length()){
				phs = CHANGE1;
				dspChgPswd();
				// Set after dspChgPswd, which clears stLab, so the message stays visible.
				stLab.setText("１回目と２回目のパスワード文字数が違います");
			}else{
				//サーバとの通信によりパスワードを変更
				String send = kpPs[0] + "\t" + kpPs[1];
				stLab.setText("通信中...");
				Message  msg = (Message)nako.spkMsg(send, "?PROC=doPutPassword&REF=" + kpMsg.getReferenceNo());
				if(msg == null){
					stLab.setText("通信エラー");
					return;
				}
				kpMsg.setReferenceNo(msg);
				if(!msg.getResult()){
					// A rejected change brings a new challenge, which replaces the old one so the
					// redrawn matrix uses it.
					kpMsg.setChallenge(msg.getChallenge());
					phs = CHANGE1;
					dspChgPswd();
					stLab.setText(msg.getEmsg());
				}else{
					// dspFixPswd renders this password information on the confirmation screen.
					kpMsg.setPswdinf(msg.getPswdinf());
					phs = FIX;
					dspFixPswd();
				}
			}
		}
	}

	/**
	 * Sends OK or NG to doFixPassword and leaves phs unchanged; returns 2 on a communication error
	 * or rejection, otherwise 3 for OK and 0 for NG.
	 */
	private int prcFixPswd(String func){
			stLab.setText("通信中...");
			Message  msg
				= (Message)nako.spkMsg(func, "?PROC=doFixPassword&REF=" + kpMsg.getReferenceNo());
				if(msg == null){
					stLab.setText("通信エラー");
					return 2;
				}
				kpMsg.setReferenceNo(msg);
				if(!msg.getResult()){
					stLab.setText(msg.getEmsg());
					return 2;
				}else{
					return (func.equals("OK") ? 3 : 0);
				}
	}
}
