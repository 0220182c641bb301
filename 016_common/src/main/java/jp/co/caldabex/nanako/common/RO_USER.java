/*
 * Holds one user's profile as public string fields. getMessage renders them, followed by the
 * inherited status and error message, as CRLF-terminated KEY=value lines, and doResponseWrite
 * prints and returns that text.
 */
package jp.co.caldabex.nanako.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import jp.co.caldabex.util.CommonException;

/**
 * RO_USER
 */
public class RO_USER extends RO_basic implements RO_interface {

	public String userID; /* ログインID */
	public String name; /* ユーザ名 */
	public String ruby; /* ルビ */
	public String mail; /* E-mail */
	public String birth; /* 誕生日 */
	public String blood; /* 血液型 */
	public String empnum; /* 社員番号 */
	public String post; /* 部署 */
	public String belong; /* 会社名 */
	public String exnum; /* 内線番号 */
	public String inputdate; /* 登録日 */
	public String usergrp; /* グループ情報 */
	public String other1; /* その他1（スペース区切りで複数の情報） */
	public String other2; /* その他2（スペース区切りで複数の情報） */
	public String other3; /* その他3（スペース区切りで複数の情報） */
	public String other4; /* その他4（スペース区切りで複数の情報） */
	/**
	 * Container
	 */
	public CommonException exception;

	/**
	 * Injector
	 */
	public RO_USER() {
		// Every field starts as an empty string, so an unset field prints as NM= rather than
		// NM=null. A caller that later assigns null to one of these public fields gets the text
		// null in the output.
		userID = "";
		name = "";
		ruby = "";
		mail = "";
		birth = "";
		blood = "";
		empnum = "";
		post = "";
		belong = "";
		exnum = "";
		inputdate = "";
		usergrp = "";
		other1 = "";
		other2 = "";
		other3 = "";
		other4 = "";
		exception= new CommonException();
	}

	/***
	 * 出力を行う。
	 * @param oStream 出力用ストリーム
	 * @return 出力した文字
	 */
	public String doResponseWrite(PrintWriter oStream) {
        String strMessage = this.getMessage();
        oStream.print(strMessage);
        return strMessage;
	}

	public void setReceiveMessage(BufferedReader read) throws IOException{
	}

	public String getMessage() {
        StringBuffer sbRes = new StringBuffer();

        // Keys are written in a fixed order: sixteen profile lines, then ST and EM. Values are
        // appended as they are, so a value holding a line break spreads across two output lines.
        sbRes.append("UD=" + userID + LINE_DIM);
        sbRes.append("NM=" + name + LINE_DIM);
        sbRes.append("FR=" + ruby + LINE_DIM);
        sbRes.append("ML=" + mail + LINE_DIM);
        sbRes.append("BD=" + birth + LINE_DIM);
        sbRes.append("BT=" + blood + LINE_DIM);
        sbRes.append("EN=" + empnum + LINE_DIM);
        sbRes.append("DP=" + post + LINE_DIM);
        sbRes.append("BL=" + belong + LINE_DIM);
        sbRes.append("TL=" + exnum + LINE_DIM);
        sbRes.append("ID=" + inputdate + LINE_DIM);
        sbRes.append("UG=" + usergrp + LINE_DIM);
        sbRes.append("N1=" + other1 + LINE_DIM);
        sbRes.append("N2=" + other2 + LINE_DIM);
        sbRes.append("N3=" + other3 + LINE_DIM);
        sbRes.append("N4=" + other4 + LINE_DIM);
        // status starts at -3 in RO_basic, so an object whose status was never set prints ST=-3.
        sbRes.append("ST=" + Integer.toString(status) + LINE_DIM);
        sbRes.append("EM=" + emsg + LINE_DIM);
        return sbRes.toString();


	}

}
