/*
 * Does the same work as FixApplet: on start it fetches the password information, parses it into a
 * masked password and per-cell order numbers, and calls setImgAry, setImgNo, imgAnime and setPswd
 * on the page. Every script command but the last is built in one reused StringBuffer that is
 * emptied with delete before each use; setPswd gets its own buffer. A failed fetch leaves conf 0
 * and an empty string, so no cells are sent and ERR_DEFAULT is shown.
 */
package jp.co.caldabex.nanako.client;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 Safari用のワンタイムパスワード変更確認Applet
*/
public class FixAppletMac extends Applet{
	private String  sevPth;
	private String  referenceNo;
	private URL		sevURL;
	private boolean	isMacintosh = false;
	/**
	 * Added as the Cookie header to server requests only when the isMacintosh parameter is "true".
	 */
	private String browserCookie = null;

	public void init(){
		System.out.println("FixAppletMac Safari ver.2006/01/08");
		StringBuffer sbSetImgAryCommand = new StringBuffer();
		JSObject  win = JSWindow.getWindow(this);
		win.eval("loaded()");

					//JSPページからの引数を取得
		sevPth = getParameter("servletPath");
		referenceNo = getParameter("reference");

		try{
			URL  url = getCodeBase();
			String  root = url.toExternalForm();
			// Removing the file part of the code base leaves scheme, host and port, which sevPth
			// is resolved against later.
			root = root.substring(0, root.lastIndexOf(url.getFile()));
			sevURL = new URL(root);
		}catch(MalformedURLException ex){
			ex.printStackTrace();
		}
		isMacintosh = "true".equals(getParameter("isMacintosh"));
		if(isMacintosh) {
			browserCookie = getParameter("browserCookie");
		}
					//パターン情報とマトリクス配列を通信(規程のフォーマット)で取得
		Vector  comm = (Vector)spkMsg("getPswdinf", "?ITEM=PSWD&REF="+referenceNo);
		// A null reply gives conf 0 and an empty pswdinf, so only setImgAry(0) and the ERR_DEFAULT
		// text reach the page.
		int		conf = (comm == null) ? 0 : ((Integer)comm.elementAt(0)).intValue();
		String	pswdinf = (comm == null) ? "" : (String)comm.elementAt(1);

		StringBuffer  pswd = new StringBuffer();
		// Slots cover conf matrices of sixteen cells; conf 4 gives 64, addressed by the two-digit
		// numbers after each P.
		Vector[]  pattern = new Vector[conf*4*4];
		getDspBox(pswdinf, pswd, pattern);

					//マトリクス入力通知関数に通信結果を渡す
		sbSetImgAryCommand.delete(0, sbSetImgAryCommand.length());
		sbSetImgAryCommand.append("setImgAry(");
		sbSetImgAryCommand.append(pattern.length);
		sbSetImgAryCommand.append(")");
		win.eval(sbSetImgAryCommand.toString());
		for(int i=0; i<pattern.length; i++){
			int  size;
			if((pattern[i] != null) && ((size = pattern[i].size()) > 0)){
				Vector  ptn = pattern[i];
				for(int j=0; j<size; j++){
					// Cell index, position within the cell, and order number, giving calls such as
					// setImgNo(5,1,2).
					String[] param = new String[3];
					param[0] = Integer.toString(i);
					param[1] = Integer.toString(j);
					param[2] = ((Integer)ptn.elementAt(j)).toString();
					sbSetImgAryCommand.delete(0, sbSetImgAryCommand.length());
					sbSetImgAryCommand.append("setImgNo(");
					sbSetImgAryCommand.append(param[0]);
					sbSetImgAryCommand.append(",");
					sbSetImgAryCommand.append(param[1]);
					sbSetImgAryCommand.append(",");
					sbSetImgAryCommand.append(param[2]);
					sbSetImgAryCommand.append(")");
					win.eval(sbSetImgAryCommand.toString());
				}
			}
		}
					//パスワードが正常な時のみ(背景アニメーション)表示
		if(pswd.length() != 0){
			sbSetImgAryCommand.delete(0, sbSetImgAryCommand.length());
			sbSetImgAryCommand.append("imgAnime()");
			win.eval(sbSetImgAryCommand.toString());
		}else{
			// Nothing parsed, so the page parameter ERR_DEFAULT replaces the masked password.
			pswd.append(getParameter("ERR_DEFAULT"));
		}
					//パスワード伏字表示
		StringBuffer sbCommand = new StringBuffer();
		sbCommand.append("setPswd(");
		sbCommand.append("'");
		sbCommand.append(jsQuote(pswd.toString()));
		sbCommand.append("'");
		sbCommand.append(")");
		win.eval(sbCommand.toString());
	}
						//*****************************************************
						//パスワード情報を解析し伏字パスワードとマトリクス表示順を設定
						//*****************************************************
	protected boolean	getDspBox(String pswdinf, StringBuffer pswd, Vector[] pattern){
		int  order=0, pos=0;
		while(pos < pswdinf.length()){
			if(pswdinf.charAt(pos) == 'F'){
				try{
					pswd.append(pswdinf.charAt(pos +1));
					pos += 2;			
				}catch(Exception ex){
					ex.printStackTrace();
					return false;
				}
			}else if(pswdinf.charAt(pos) == 'P'){
				int boxno;
				try{
					boxno = Integer.parseInt(pswdinf.substring(pos+1, pos+3));
				}catch(Exception ex){
					ex.printStackTrace();
					return false;
				}
				pswd.append("*");
				if(pattern[boxno] == null)	pattern[boxno] = new Vector();
				order++;
				pattern[boxno].addElement(new Integer(order));
				pos += 3;			
			}else{
				return false;
			}
		}
		return true;
	}
						//*****************************************************
						//Servletとの通信
						//*****************************************************
	protected  Object  spkMsg(String outObj, String spec){
		Object  inObj = null;
		try{
			URL  url = new URL(sevURL, sevPth+spec);
			URLConnection  uc = url.openConnection();
			System.out.println("connection: " + uc.getClass().getName());
			if(isMacintosh) {
				uc.setRequestProperty("Cookie", browserCookie);
			}
			uc.setDoInput(true);
			uc.setUseCaches(false);
			BufferedReader  in = new BufferedReader(
										new InputStreamReader(
											uc.getInputStream(), "ISO-8859-1") ,256);
			Vector  vec = new Vector();
			vec.addElement(new Integer(in.readLine()));
			vec.addElement(in.readLine());
			in.close();
			inObj = vec;
		}catch(MalformedURLException ex){
			ex.printStackTrace();
		}catch(NumberFormatException ex){
			ex.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return(inObj);
	}
						//*****************************************************
						//JavaScript文字列リテラル用エスケープ
						//*****************************************************
	private static String jsQuote(String s){
		StringBuffer  sb = new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++){
			char  c = s.charAt(i);
			if(c == '\\' || c == '\'' || c == '"'){
				sb.append('\\').append(c);
			}else if(c < 0x20 || c > 0x7e || c == '<' || c == '>' || c == '&'){
				String  hex = Integer.toHexString(c);
				sb.append("\\u");
				for(int k=hex.length(); k<4; k++)	sb.append('0');
				sb.append(hex);
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
