/*
 * Fetches matrix password information from the server when the applet starts and passes it to the
 * page's JavaScript. init derives the server root from the code base, reads two lines through
 * spkMsg, and has getDspBox turn the second line into a masked password and per-cell input order
 * numbers. It then calls setImgAry, setImgNo, imgAnime and setPswd on the window, with jsQuote
 * escaping the password text placed in the setPswd string literal.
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

/** ワンタイムパスワード変更確認用Applet */
public class FixApplet extends Applet{
	private String  sevPth;
	private String  referenceNo;
	private URL		sevURL;
	private boolean	isMacintosh = false;
	/**
	 * spkMsg sends this as the Cookie header only when the isMacintosh parameter is "true".
	 */
	private String browserCookie = null;

	public void init(){
		System.out.println("FixApplet ver.2009/03/03");
		JSObject  win = JSWindow.getWindow(this);
		win.eval("loaded()");

					//JSPページからの引数を取得
		sevPth = getParameter("servletPath");
		referenceNo = getParameter("reference");

		try{
			URL  url = getCodeBase();
			String  root = url.toExternalForm();
			// Cutting at the last occurrence of the file part leaves scheme, host and port; a code
			// base ending in /app/cls/ loses that suffix.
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
		// If spkMsg failed it returns null; the page is then set up empty and shows the default error.
		int		conf = (comm == null) ? 0 : ((Integer)comm.elementAt(0)).intValue();
		String	pswdinf = (comm == null) ? "" : (String)comm.elementAt(1);

		StringBuffer  pswd = new StringBuffer();
		// conf matrices of 4x4 cells each; conf 3 gives 48 slots, indexed by the two-digit cell
		// numbers in pswdinf.
		Vector[]  pattern = new Vector[conf*4*4];
		getDspBox(pswdinf, pswd, pattern);

					//マトリクス入力通知関数に通信結果を渡す
		win.eval("setImgAry(" + Integer.toString(pattern.length) + ")");
		// Each recorded order number becomes setImgNo(cell, index, order); cells that pswdinf
		// never names stay null and are skipped.
		for(int i=0; i<pattern.length; i++){
			int  size;
			if((pattern[i] != null) && ((size = pattern[i].size()) > 0)){
				Vector  ptn = pattern[i];
				for(int j=0; j<size; j++){
					StringBuffer  param = new StringBuffer("setImgNo(");
					param.append(Integer.toString(i));
					param.append(",");
					param.append(Integer.toString(j));
					param.append(",");
					param.append(((Integer)ptn.elementAt(j)).toString());
					param.append(")");
					win.eval(param.toString());
				}
			}
		}
					//パスワードが正常な時のみ(背景アニメーション)表示
		if(pswd.length() != 0){
			win.eval("imgAnime()");
		}else{
			// An empty pswd means nothing was parsed, so the page's ERR_DEFAULT parameter is shown
			// instead.
			pswd.append(getParameter("ERR_DEFAULT"));
		}
					//パスワード伏字表示
		win.eval("setPswd('" + jsQuote(pswd.toString()) + "')");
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
			// With caching off, each request goes to the server.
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
