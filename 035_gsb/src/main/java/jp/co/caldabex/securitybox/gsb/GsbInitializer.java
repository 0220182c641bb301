/*
 * Loads gateway settings once into a singleton and answers lookups against them. The static
 * instance is built when the class loads, and its constructor runs the init steps in sequence.
 * Those steps read the no-filter IP list, the no-filter path list, the WebToken shortcut URL and
 * the no-cache MIME list into fields, build the ACL and SP databases, and set the SP federation
 * flag and SP path. The init steps report failures by printing them rather than rethrowing, so a
 * missing setting leaves its field null and the matching is* check answers false.
 */
package jp.co.caldabex.securitybox.gsb;

import jp.co.caldabex.securitybox.gsb.acl.DBControl;
import jp.co.caldabex.securitybox.gsb.sp.SPDBControl;
import jp.co.caldabex.securitybox.gsb.sp.SPException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public final class GsbInitializer {

	public final static String revision = "$Revision: 1.11.28.3 $";
	
	private static Logger logger = Logger.getLogger(GsbInitializer.class.getName());

	/**
	 * Created eagerly at class load; nothing in this class reads the settings again afterwards.
	 */
	private static GsbInitializer initializer = new GsbInitializer();

	/**
	 * Null when the property is unset; entries are compared by exact string.
	 */
	private String[] NF_IP = null;		// IPフィルタ
	/**
	 * Entries that fail syntaxCheck are set to null in place, so the array keeps its length and
	 * isContainsPath skips those slots.
	 */
	private String[] NF_FILE = null;	// ファイルフィルタ
	private String WebTokenURL = null;  // WebTokenのショートカットパターン
	private String WebTokenURL2 = null; // WebTokenURLから末尾の"/"を除いたもの
	private String[] NC_MIME = null;	// no-cache対象のMIME-Type

	private GsbInitializer() {
		init_NF_IP();
		init_NF_FILE();
		init_WebTokenURL();
		init_NC_MIME();
		init_ACL();
		init_SPFederation();
		init_SPPath();
		init_SP();
		System.out.println("GSB Initialize commit.");
	}

	static GsbInitializer getInstance() {
		return initializer;
	}

	/**
	* No Filter_IPリストファイルを読み込む
	*/
	private void init_NF_IP() {
		try {
			// Comma-separated user property; a null result means the key is unset, which is
			// reported but not treated as an error.
			NF_IP = Utilities.getUserProperty("NF_IP",	',');

			if (NF_IP == null) {
				// 未設定
				System.out.println("No Filter IP 未設定了承");
			} else {
				// 設定あり(確認)
				for (int i = 0; i < NF_IP.length; i++) {
					System.out.println(NF_IP[i]);
				}
				System.out.println("No Filter IP 取得成功");

			}
		} catch (Exception ex) {
			System.out.println("No Filter IP 取得失敗");
			ex.printStackTrace();
		}
	}

	/**
	* 送信元IPアドレスが除外対象かをチェックする
	*/
	public boolean isContainsIP(String addr) {
		// マスタが設定されていない場合はfalseでかえす
		if (NF_IP == null)		{	return false; }
		if (addr == null)		{	return false; }

		// The length test is only a cheap reject before equals, so matching stays exact and
		// case-sensitive.
		int len_addr = addr.length();
		int len_fiter = NF_IP.length;

		for (int i = 0; i < len_fiter; i++) {
			if (len_addr != NF_IP[i].length()) {
				// 文字列の長さが違うアドレスはマッチしない
				continue;
			}

			if (addr.equals(NF_IP[i])) {
				// マッチした場合はtrue
				return true;
			}
		}

		// フィルターにマッチしなかった場合はfalse
		return false;
	}

	/**
	* No Filter_FILEリストファイルを読み込む
	*/
	private void init_NF_FILE() {
		try {
			NF_FILE = Utilities.getUserProperty("NF_FILE", ',');

			// Invalid entries are nulled rather than removed, keeping indexes stable.
			for(int i=0;i<NF_FILE.length;i++){
				if(syntaxCheck(NF_FILE[i]))System.out.println(NF_FILE[i]);
				else{
					System.out.println("[Warnig: This Filter is ignored.] "+NF_FILE[i]);
					NF_FILE[i] = null;
				}
			}

			System.out.println("No Filter FILE 取得成功");

		} catch (Exception ex) {
			System.out.println("No Filter FILE 取得失敗");
			ex.printStackTrace();
		}
	}

	/**
	 * ログインフィルタ設定リストの構文チェックを行う
	 * チェックをパスしたものだけ有効となる(基本方針)
	 * @param filter
	 * @return boolean OK=true
	 */
	 private boolean syntaxCheck(String filter){

		// An entry whose first character is '#' counts as commented out and is rejected.
		int idx;

		// 1文字目がコメントの場合は、その行自体が無効
		if(filter.charAt(0) == '#')	return false;

		// 2文字目以降の'#'は1つまで有効
		idx = filter.indexOf('#',1);
		// After the first character, one '#' is allowed as the forward/backward separator, e.g.
		// "/app/#.jsp" passes while "/a#b#c" fails.
		if(idx == -1 )			return true ;
		if(filter.indexOf('#',idx+1) == -1) return true;

		return false;
	}


	/**
	* No Filter対象ファイルパスかをチェックする
	*/
	public boolean isContainsPath(String path) {
		if(NF_FILE == null){
			logger.error("==== No Filter FILE が初期化されていません ====");
			return false;
		}
		if (path == null)		{	return false; }


		int  len_path = path.length();
		int  len_fiter = NF_FILE.length;


		// Each entry is classified by whether it holds '#' or '*': neither means exact match, a
		// trailing '*' means prefix match, and a '#' means forward#backward match.
		for (int i = 0; i < len_fiter; i++) {
			if (NF_FILE[i] == null) continue;

			int		len_file = NF_FILE[i].length();
			int		idx = NF_FILE[i].indexOf('#',0);
			int		idx_ast = NF_FILE[i].indexOf('*',0);

			// 完全一致による判断
			if((idx == -1)&&(idx_ast == -1)){
				if (len_path == len_file) {
					if (path.equals(NF_FILE[i])) {
						// マッチした場合はtrue
						return true;
					}
				}
			}
			else
			// 前方一致による判断
			if((idx == -1)&&(idx_ast != -1)){
				// *の位置は最後の文字でなければならない
				if(idx_ast != (len_file-1))continue;
				// 登録済のパス名と比較
				if(path.regionMatches(false,0,NF_FILE[i],0,idx_ast)) return true;
			}
			else
			// 部分一致による判断
			if(idx_ast == -1){
				// フィルター文字列のフォーマットは「FORWARD文字列#BACKWARD文字列」でなければならない
				int  size = len_file - idx - 1;
				// Worked example with filter "/app/#.jsp": idx=5, size=4 (".jsp"), idx_uri=6; for
				// path "/app/x.jsp" idx_path=6, so the forward part matches at 0..5 and the suffix
				// at 6..10.
				int idx_path = len_path  - size;
				int idx_uri  = len_file  - size;

				if((idx_path >= idx) && path.regionMatches(false,0,NF_FILE[i],0,idx)){

					if(path.regionMatches(false,idx_path,NF_FILE[i],idx_uri,size)){
						// FORWARDパスとBACKWARDパスの間に"/"を含んではならない
						for(int j=idx; ; j++){
							if( j >= idx_path) return true;
							if( path.charAt(j) == '/') break;
						}
					}
				}
			}
			else
			return false;

		}

		return false;
	}


	/**
	* WebTokenのショートカットパターンを読み込む
	*/
	private void init_WebTokenURL() {
		try {
			WebTokenURL = Utilities.getUserProperty("WebTokenURL");

			if (WebTokenURL == null) {
				// 未設定
				System.out.println("WebToken ShortCut URL Pattarn 未設定了承");
			} else {

				// WebToken URLのパターンが "/"で終わっている場合は、末尾の"/"を除いたものも保持する。
				if (WebTokenURL.endsWith("/")){
					// For "/wt/" this keeps "/wt" as well, so isWebTokenShortCut accepts both
					// forms.
					WebTokenURL2 = WebTokenURL.substring(0,WebTokenURL.length()-1);
					
					logger.info("WebTokenURL:" + WebTokenURL);
					logger.info("WebTokenURL2:" + WebTokenURL2);
				}
				else{
					// Without a trailing slash, both fields hold the same value.
					logger.error("WebToken ShortCut URL Pattarn2 取得失敗");
					WebTokenURL2 = WebTokenURL;
				}
				System.out.println(WebTokenURL);
				System.out.println("WebToken ShortCut URL Pattarn 取得成功");

			}
		} catch (Exception ex) {
			System.out.println("WebToken ShortCut URL Pattarn 取得失敗");
			ex.printStackTrace();
		}
	}

	/**
	* WebTokenショートカットかをチェックする
	*/
	public boolean isWebTokenShortCut(String path) {
		// マスタが設定されていない場合は、当然ショートカットではないのでfalseにする
		if (WebTokenURL == null) { return false; }
		if (WebTokenURL2 == null) { return false; }
		if (path == null)		{ return false; }

		// Exact, case-sensitive comparison against either form.
		return (path.equals(WebTokenURL) || path.equals(WebTokenURL2));
	}


	/**
	* No Cache_対象MIME-Typeリストファイルを読み込む
	*/
	private void init_NC_MIME() {
		try {
			NC_MIME = Utilities.getUserProperty("NC_MIME-Type", ',');

			if (NC_MIME == null) {
				// 未設定
				System.out.println("No Cache MIME-Type 未設定了承");
			} else {
				// 設定あり(確認)
				for (int i = 0; i < NC_MIME.length; i++) {
					System.out.println(NC_MIME[i]);
				}
				System.out.println("No Cache MIME-Type 取得成功");

			}
		} catch (Exception ex) {
			System.out.println("No Cache MIME-Type 取得失敗");
			ex.printStackTrace();
		}
	}

	/**
	* no-cache対象MIMEタイプかをチェックする
	*/
	public boolean isNoCacheMIME(String contentType) {
		if (NC_MIME == null)	{	return false; }
		if (contentType == null){	return false; }

		int len_type = contentType.length();
		int len_mime = NC_MIME.length;

		for (int i = 0; i < len_mime; i++) {
			// This is a prefix match, so a Content-Type with parameters such as "text/html;
			// charset=UTF-8" matches an entry "text/html"; entries longer than the value are
			// skipped.
			if (len_type < NC_MIME[i].length()) {
				// 文字列の長さが短い動的MIMEはマッチしない
				continue;
			}
			if (contentType.startsWith(NC_MIME[i])) {
				// マッチした場合はtrue
				return true;
			}
		}
		return false;
	}



	/**
	* Request_ACLリストファイルを読み込み、ACLデータベースを構築する
	*/
	private void init_ACL() {
		System.out.println("ACL 取得中...");

		try {
			DBControl.buildACLDB();
			System.out.println("ACL 取得成功");
		} catch (Exception ex) {
			System.out.println("ACL 取得失敗");
			ex.printStackTrace();
		}
	}


	/**
	* SPリストファイルを読み込んで、構築する
	*/
	private void init_SP() {
		System.out.println("SP GET...");

		try {
			SPDBControl.buildSPDB();
			System.out.println("SP SUCCEEDED");
		} catch (SPException e) {
			System.out.println("SP FAILED");
			e.printStackTrace();
		}
	}



	/**
	* SPフェデレーション処理の有効無効を読み込む
	*/
	private void init_SPFederation() {
		
		try {
			// Boolean parsing yields true only for "true" in any letter case; an unset property
			// (null) gives false.
			SPDataFacade.setSPEnabled(new Boolean(Utilities.getUserProperty("SP_FEDERATION")).booleanValue());
			logger.info("SPFederation init OK.");
		} catch (Exception ex) {
			SPDataFacade.setSPEnabled(false);
			logger.error("SPFederation init Error(" + ex.getMessage() + ") -> set false");
			ex.printStackTrace();
		}
	}


	/**
	* SPのPath指定処理を読み込む
	*/

	private void init_SPPath() {
		
		String strTmp = null;

		try {

			strTmp = Utilities.getUserProperty("SP_PATH");

			// The property must be a bare segment name without '/': "sp" becomes "/sp/", while
			// null or a value containing '/' leaves the SP path unset here.
			if( strTmp == null){
				logger.error("SP Path init NG: " + strTmp);
			} else if ( 0 <= strTmp.indexOf("/") ){
				logger.error("SP Path init NG: " + strTmp);
			} else {
				SPDataFacade.setSPPath("/" + strTmp + "/");
				logger.info("SP Path init OK");
			}
		} catch (Exception ex) {
			logger.error(  "SP Path Error:" + ex.getMessage() );
			ex.printStackTrace();
		}
	}


}
