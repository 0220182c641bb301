/*
 * Base class for admin controllers that make every GSB server fetch its access-control list, then
 * report which servers failed as HTML. A subclass calls requestACL_URL to get one success flag per
 * server. It passes that array to getErrMsg, which builds the table row shown to the
 * administrator. A null array means the whole fetch failed, and it yields the generic trouble
 * message instead of per-server lines.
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
 * アクセス制御の共通メソッド。
 */
public abstract class AbsAccessCtl extends CommonController {
	
	public AbsAccessCtl(String strSubClassName) throws Exception {
		super(strSubClassName);
	}
	
	/**
	 * The message bundle is loaded once for the class in the admin locale, and the string
	 * constants below are read from it when the class initialises.
	 */
	static ResourceBundle rbGsb = ResourceBundle.getBundle("gsb",Utilities.getAdminLocale());

	protected static Logger logger;
	
	private static final String STR_ERR_MSG_FOOTER =
		rbGsb.getString("em.failGet");
	
	protected static final String STR_OTHER_ERROR =
		rbGsb.getString("em.someTrouble");
	
	protected static final String STR_ERROR_HTML_HEADER =
		"<tr><td align=\"center\"><hr>" + 
		"<font color='#ff2222' class=\"text02\">" +
		rbGsb.getString("em.failGetAclList") + 
		"<br></font>";
	
	protected static final String STR_ERROR_HTML_FOOTER =
		"<hr></td></tr>";
	/**
	 * 各ＧＳＢのアクセス制御URLへリクエストし、サーバごとの成否を返します。
	 *
	 * @return サーバごとの成否フラグ。取得処理自体が失敗した場合はnull
	 */
	protected boolean[] requestACL_URL() throws CommonException {
		boolean[] rtnFlgs = null;
		try {
			//サーバ数だけ配列を作る
			String[] urlAry = Utilities.getGsbProperties("getACL_URL_gsb");
			int cnt = urlAry.length;
			rtnFlgs = new boolean[cnt];
			for (int i = 0; i < cnt; i++) {
				try {
					// A flag starts true and is cleared only when the request throws an
					// IOException or the first response line does not start with "success".
					rtnFlgs[i] = true;
					logger.debug("getACL_URL_gsb.counter[" + i + "]--->>>" + urlAry[i]);
					URL url = new URL(urlAry[i]);
					HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
					InputStream in = urlConn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String strResponse = reader.readLine();
					urlConn.disconnect();
					// Only the first line of the body is checked. An empty body makes readLine
					// return null, and the NullPointerException thrown here passes the inner
					// catch, so the outer catch returns null for all servers.
					if (!strResponse.startsWith("success")) {
						logger.error("getACL_URL_gsb--->>>" + urlAry[i]);
						rtnFlgs[i] = false;
					}
				}catch (IOException e) {
						e.printStackTrace();
						rtnFlgs[i] = false;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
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
				// The header is written once, before the first failing server, and the footer only
				// if a header was written, so an all-true array gives an empty string. Example:
				// {true,false,false} gives the header, lines for servers 2 and 3, then the footer.
				boolean firstFlg = true;
				for (int i = 0; i < errFlgs.length; i++) {
					if (!errFlgs[i]) {
						//サーバと通信エラーが発生した場合
						if (firstFlg) {
							rtnErrMsg.append(STR_ERROR_HTML_HEADER);
							firstFlg = false;
						}
						rtnErrMsg.append("<font color='#000000' class=\"text01\">");
						// Server names are one-based, so flag index i maps to server i + 1.
						rtnErrMsg.append(Utilities.getGsbSvrName("_SVR", i + 1));
						rtnErrMsg.append(STR_ERR_MSG_FOOTER);
						rtnErrMsg.append("</font><br>");
					}
				}
				if (!firstFlg) {
					rtnErrMsg.append(STR_ERROR_HTML_FOOTER);
				}
			}
		} catch (Exception e) {
			throw new CommonException();
		}
		return rtnErrMsg.toString();
	}
	
}
