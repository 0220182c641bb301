/*
 * Base class for admin controllers that make each GSB server fetch RADIUS NAS information, then
 * report failures as HTML. requestNasInfo_URL sends a request to every configured URL and returns
 * one success flag per server. getErrMsg turns that array into messages, and a null array means
 * the whole fetch failed.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ResourceBundle;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * RADIUSクライアント登録の共通メソッド。
 */
public abstract class AbsRadiusClientEntry extends CommonController {

	protected static Logger logger;

	private AbsRadiusClientEntry() {}

	public AbsRadiusClientEntry(String strSubClassName) throws Exception {
		super(strSubClassName);
	}
	
	static ResourceBundle rbRad = ResourceBundle.getBundle("radiusClient",Utilities.getAdminLocale());
	
	private static final String STR_ERR_MSG_FOOTER =
		rbRad.getString("em.failGet");
	
	protected static final String STR_OTHER_ERROR =
		rbRad.getString("em.someTroubles") ;
	
	protected static final String STR_ERROR_HTML_HEADER =
		"<font color=\"#ff2222\">" +
		rbRad.getString("em.gsbFailGetRadInfo") + 
		"<br></font>";
	
	protected static final String STR_ERROR_HTML_FOOTER =
		"</font><br>";
	
	/**
	 * 各ＧＳＢのNAS情報取得URLへリクエストし、サーバごとの成否を返します。
	 *
	 * @return サーバごとの成否フラグ。取得処理自体が失敗した場合はnull
	 */
	protected boolean[] requestNasInfo_URL(String[] gsbSvr) throws CommonException {
		boolean[] rtnFlgs = null;
		//サーバ数だけ配列を作る
		String[] nasInfoUrlAry = Utilities.getGsbProperties("getNasInfo_URL_gsb");
		int cnt = nasInfoUrlAry.length;
		rtnFlgs = new boolean[cnt];
		try {
			for(int i = 0; i < cnt; i++){
				rtnFlgs[i] = true;
				logger.debug("nasInfoUrlAry["+i+"] = "+nasInfoUrlAry[i]);
				try{
					logger.debug("getNasInfo_URL_gsb.counter[" + i + "]--->>>" + nasInfoUrlAry[i]);
					URL url = new URL(nasInfoUrlAry[i]);
					HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
					InputStream in = urlConn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String strResponse = reader.readLine();
					logger.debug("strResponse = "+strResponse);
					urlConn.disconnect();
					// Only the first response line is checked. A null line from an empty body is
					// caught by the outer catch, which discards all flags and returns null.
					if( !strResponse.startsWith("success") ){
						logger.error("getNasInfo_URL_gsb--->>>" + nasInfoUrlAry[i]);
						rtnFlgs[i] = false;
					}
				}catch (IOException ex) {
						ex.printStackTrace();
						rtnFlgs[i] = false;
				}
			}
		} catch (Exception npe){
			npe.printStackTrace();
			rtnFlgs = null;
		}
		return rtnFlgs;
	}
	
	/**
	 * エラーフラグの配列から、エラー表示用のHTMLを作成します。
	 *
	 * @param errFlgs boolean[] サーバごとの成否フラグ
	 * @return エラーメッセージのHTML
	 * @exception CommonException メッセージの作成に失敗した場合
	 */
	public String getErrMsg(boolean[] errFlgs) throws CommonException {
		StringBuffer rtnErrMsg = null;
		try { 
			rtnErrMsg = new StringBuffer();
			if (errFlgs == null) {
				//全サーバと通信エラーが発生した場合
				rtnErrMsg.append(STR_ERROR_HTML_HEADER);
				rtnErrMsg.append(STR_OTHER_ERROR);
				rtnErrMsg.append(STR_ERROR_HTML_FOOTER);
			} else {
				// Unlike the other getErrMsg methods, this one repeats the header before each
				// failing server and writes the footer only in the null case. Example:
				// {false,true,false} gives two headers, each followed by the name of server 1 or
				// server 3.
				for (int i = 0; i < errFlgs.length; i++) {
					if (!errFlgs[i]) {
						//サーバと通信エラーが発生した場合
						rtnErrMsg.append(STR_ERROR_HTML_HEADER);
						rtnErrMsg.append("<font color='#000000' class=\"text01\">");
						// Flag index i maps to server i + 1.
						rtnErrMsg.append(Utilities.getGsbSvrName("_SVR",i + 1));
						rtnErrMsg.append(STR_ERR_MSG_FOOTER);
						rtnErrMsg.append("</font><br>");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException();
		}
		return rtnErrMsg.toString();
	}
}
