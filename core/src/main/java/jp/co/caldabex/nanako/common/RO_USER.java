/*
 * Holds one user's profile and reply status as string fields, and converts them to and from a
 * line-based text message of KEY=value pairs ending in CRLF. setReceiveMessage fills the fields
 * from a reader, getMessage builds the text in a fixed key order, and doResponseWrite sends that
 * text to a writer. getMessage writes every key that setReceiveMessage recognises, so a message it
 * produces can be read back into another instance with the same values. The accessors read or
 * replace single fields directly, and the two list fields start as null until a parse or a setter
 * supplies them.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import jp.co.caldabex.util.CommonException;

/**
 * Scalar fields default to the empty string, so getMessage emits "NM=" and similar empty values
 * for anything never set rather than leaving the key out.
 */
public class RO_USER extends RO_basic implements RO_interface {
	/** 	ユーザID			UD*/
	private String	userID = "";	
	/** 	ユーザ氏名			NM*/
	private String	name = "";
	/** 	ユーザ氏名カナ		FR*/
	private String	ruby = "";
	/** 	メールアドレス		ML*/
	private String	mail = "";
	/** 	生年月日			BD*/
	private String	birth = "";
	/** 	血液型				BT*/
	private String	blood = "";
	/** 	社員番号			EN*/
	private String	empnum = "";
	/** 	部署名				DP*/
	private String	post = "";
	/** 	所属名				BL*/
	private String	belong = "";
	/** 	内線番号			TL*/
	private String	exnum = "";
	/** 	更新日時			ID*/
	private String	inputdate = "";
	/** 	ユーザグループ		UG*/
	private String	usergrp = "";
	/** 	その他情報1			N1*/
	private String	other1 = "";
	/** 	その他情報2			N2*/
	private String	other2 = "";
	/** 	その他情報3			N3*/
	private String	other3 = "";
	/** 	その他情報4			N4*/
	private String	other4 = "";
	/** 	顧客ID				GI*/
	private String	group_id = "";
	/** 	ユーザグループの属するリスト		GL*/	
	private ArrayList<String>	usergrpList = null;
	/** 	エイリアスのリスト		LD*/	
	private ArrayList<String>	aliasList = null;
	/** 	例外エラーコード*/	
	private CommonException	exception = new CommonException();

    /**
     * Writes the same text that it returns, but does not flush or close the writer, so the caller
     * decides when the output is sent.
     */
    public String doResponseWrite(PrintWriter out){
        String strMessage = this.getMessage();
        out.print(strMessage);
        return strMessage;
    }
	
	/**
	 * Reads until end of stream and splits each line at its first '=', so a value may itself
	 * contain '='; for example "EM=a=b" sets emsg to "a=b". Lines with no '=' and unrecognised
	 * keys are ignored, and a repeated scalar key keeps its last value. Scalar fields absent from
	 * the input keep what they held before the call.
	 */
	public void setReceiveMessage(BufferedReader in) throws IOException{
		String line;
		// Both lists are replaced by new empty ones on every call, so earlier GL and LD entries
		// are dropped even when the new input has none.
		usergrpList = new ArrayList<String>();
		aliasList = new ArrayList<String>();
		//ストリームから１行ずつデータを読み込む
		while((line = in.readLine()) != null){
		int i=0;
			if((i = line.indexOf('=')) != -1){
				if (line.substring(0, i).equals("UD")){//UD=ユーザID
					userID  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("NM")){//NM=ユーザ氏名
					name = line.substring(i+1);
					
				}else if (line.substring(0, i).equals("FR")){//FR=ユーザ氏名カナ
					ruby = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("ML")){//ML=メールアドレス
					mail  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("BD")){//BD=生年月日
					birth  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("BT")){//BT=血液型
					blood  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("EN")){//EN=社員番号
					empnum  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("DP")){//DP=部署名
					post  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("BL")){//BL=所属名
					belong  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("TL")){//TL=内線番号
					exnum  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("ID")){//ID=更新日時
					inputdate  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("UG")){//UG=ユーザグループ
					usergrp  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("N1")){//N1=その他情報1
					other1  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("N2")){//N2=その他情報2
					other2  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("N3")){//N3=その他情報3
					other3  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("N4")){//N4=その他情報4
					other4  = line.substring(i+1);
			
				}else if (line.substring(0, i).equals("ST")){//ST=ステータス
					String STstatus  = line.substring(i+1);
					// A non-numeric ST value makes Integer.parseInt throw NumberFormatException,
					// which leaves the method part-way through with the fields read so far already
					// updated.
					status  = Integer.parseInt(STstatus);
			
				}else if (line.substring(0, i).equals("EM")){//EM=エラーメッセージ
					emsg  = line.substring(i+1);
				}else if (line.substring(0, i).equals("GI")){//GI=顧客ID
					group_id  = line.substring(i+1);
				}else if (line.substring(0, 2).equals("GL")){//GL0=ユーザグループの属するリスト
					usergrpList.add(line.substring(i+1));		
				}else if (line.substring(0, 2).equals("LD")){//LD0=エイリアスのリスト
					aliasList.add(line.substring(i+1));
				}
			}
		}
	}
	
	/**
	 * Emits the scalar keys in a fixed order, each line ended by CRLF, with ST written as the
	 * decimal form of status.
	 */
	public String getMessage(){
		StringBuffer sbRes = new StringBuffer();
		sbRes.append("UD=" + userID + "\r\n");//UD=ユーザID
		sbRes.append("NM=" + name + "\r\n");//NM=ユーザ氏名
		sbRes.append("FR=" + ruby + "\r\n");//FR=ユーザ氏名カナ
		sbRes.append("ML=" + mail + "\r\n");//ML=メールアドレス
		sbRes.append("BD=" + birth + "\r\n");//BD=生年月日
		sbRes.append("BT=" + blood + "\r\n");//BT=血液型
		sbRes.append("EN=" + empnum + "\r\n");//EN=社員番号
		sbRes.append("DP=" + post + "\r\n");//DP=部署名
		sbRes.append("BL=" + belong + "\r\n");//BL=所属名
		sbRes.append("TL=" + exnum + "\r\n");//TL=内線番号
		sbRes.append("ID=" + inputdate + "\r\n");//ID=更新日時
		sbRes.append("UG=" + usergrp + "\r\n");//UG=ユーザグループ
		sbRes.append("N1=" + other1 + "\r\n");//N1=その他情報1
		sbRes.append("N2=" + other2 + "\r\n");//N2=その他情報2
		sbRes.append("N3=" + other3 + "\r\n");//N3=その他情報3
		sbRes.append("N4=" + other4 + "\r\n");//N4=その他情報4
		sbRes.append("ST=" + Integer.toString(status) + "\r\n");//ST=ステータス
		sbRes.append("EM=" + emsg + "\r\n");//EM=エラーメッセージ
		sbRes.append("GI=" + group_id + "\r\n");//GI=顧客ID
		// A null list writes no lines; otherwise entries are numbered from 0 by list position, so
		// input indexes are not kept, and a list [b, a] is written as GL0=b then GL1=a.
		if(usergrpList != null){//GL0=ユーザグループの属するリスト
			for(int i=0;i<usergrpList.size();i++){
				sbRes.append("GL" + i + "=" + usergrpList.get(i) + "\r\n");
			}
		}
		if(aliasList != null){//LD0=エイリアスのリスト
			for(int i=0;i<aliasList.size();i++){
				sbRes.append("LD" + i + "=" + aliasList.get(i) + "\r\n");
			}
		}
		return sbRes.toString();
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getUserID() {
		return userID;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setRuby(String ruby) {
		this.ruby = ruby;
	}
	public String getRuby() {
		return ruby;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public String getMail() {
		return mail;
	}
	public void setBirth(String birth) {
		this.birth = birth;
	}
	public String getBirth() {
		return birth;
	}
	public void setBlood(String blood) {
		this.blood = blood;
	}
	public String getBlood() {
		return blood;
	}
	public void setEmpnum(String empnum) {
		this.empnum = empnum;
	}
	public String getEmpnum() {
		return empnum;
	}
	public void setPost(String post) {
		this.post = post;
	}
	public String getPost() {
		return post;
	}
	public void setBelong(String belong) {
		this.belong = belong;
	}
	public String getBelong() {
		return belong;
	}
	public void setExnum(String exnum) {
		this.exnum = exnum;
	}
	public String getExnum() {
		return exnum;
	}
	public void setInputdate(String inputdate) {
		this.inputdate = inputdate;
	}
	public String getInputdate() {
		return inputdate;
	}
	public void setUsergrp(String usergrp) {
		this.usergrp = usergrp;
	}
	public String getUsergrp() {
		return usergrp;
	}
	public void setOther1(String other1) {
		this.other1 = other1;
	}
	public String getOther1() {
		return other1;
	}
	public void setOther2(String other2) {
		this.other2 = other2;
	}
	public String getOther2() {
		return other2;
	}
	public void setOther3(String other3) {
		this.other3 = other3;
	}
	public String getOther3() {
		return other3;
	}
	public void setOther4(String other4) {
		this.other4 = other4;
	}
	public String getOther4() {
		return other4;
	}
	/**
	 * Passing null here makes getMessage leave out all GL lines.
	 */
	public void setUserGrpList(ArrayList<String> usergrpList) {
		this.usergrpList = usergrpList;
	}
	/**
	 * Returns the stored list itself, so changes the caller makes to it show up in the next
	 * getMessage output.
	 */
	public ArrayList<String> getUserGrpList() {
		return usergrpList;
	}
	public void setAliasList(ArrayList<String> aliasList) {
		this.aliasList = aliasList;
	}
	public ArrayList<String> getAliasList() {
		return aliasList;
	}
	public void setException(CommonException exception) {
		this.exception = exception;
	}
	public CommonException getException() {
		return exception;
	}
	public void setGroupID(String group_id) {
		this.group_id = group_id;
	}
	public String getGroupID(){
		return this.group_id;
	}

}
