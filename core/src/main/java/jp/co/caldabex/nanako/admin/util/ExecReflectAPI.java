/*
 * Sends a GET request to each URL listed under a property key and returns one entry per URL in the
 * same order: an empty string on success, or that URL's host on failure. A reply counts as success
 * only if its first line starts with "success". An IOException marks only that URL, and the loop
 * goes on.
 */
package jp.co.caldabex.nanako.admin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * 設定変更の反映依頼を送信するクラス
 *
 */
public class ExecReflectAPI {

	public ExecReflectAPI(){
	}

	/* (非 Javadoc)
	 * 反映依頼を送信する。
	 *
	 * @param url_key 送信先URL一覧を取得するプロパティキー
	 * @return 反映依頼の実行結果（失敗したサーバのFQDN、成功時は空文字。サーバ順）
	 */
	public static String[] requestInfo_URL(String url_key) throws CommonException {
		String[] rtnFlgs = null;

		try {
			String[] UrlAry = Utilities.getGsbProperties(url_key);

			int cnt = 0;
			if (UrlAry != null) {
				cnt = UrlAry.length;
			}

			// A missing URL list gives an empty result array, not null.
			rtnFlgs = new String[cnt];

			for (int i=0; i<cnt;i++){

				// URLからFQDNを切り出す（エラー時の戻り値に利用する）
				String[] gsbFqdnl1 = UrlAry[i].split(":");
				String[] gsbFqdnl2 = gsbFqdnl1[1].substring(2).split("/");
				String gsbFqdn = gsbFqdnl2[0];

				rtnFlgs[i] = ""; // 初期化

				HttpURLConnection urlConn = null;
				BufferedReader reader = null;
				InputStream in = null;
				try {
					// get方式で接続(post等で接続しない)
					URL url = new URL(UrlAry[i]);
					urlConn = (HttpURLConnection) url.openConnection();

					// URLからの文字の取得
					in = urlConn.getInputStream();
					reader = new BufferedReader(
					        new InputStreamReader(in));
					// Only the first line of the reply decides the outcome.
					String strResponse = reader.readLine();
					// 反映結果を判定（成功以外はエラーメッセージにFQDNを格納する）
					if (strResponse == null || !strResponse.startsWith("success")){
						rtnFlgs[i] = gsbFqdn;
					}
				} catch (IOException ex) {
					// 想定外エラー
					ex.printStackTrace();
					rtnFlgs[i] = gsbFqdn;
				} finally {
					if (in != null){
						in.close();
					}
					if (reader != null) {
						reader.close();
					}
					if (urlConn != null) {
						urlConn.disconnect();
					}
				}
			}
		} catch (CommonException ce){
			ce.printStackTrace();
			throw ce;
		} catch (Exception e) {
			// Any other failure stops the whole run with SYS019, such as a URL with no colon or an
			// IOException while closing.
			e.printStackTrace();
			// 想定外エラー
			throw new CommonException("SYS019");
		}

		return rtnFlgs;
	}
}
