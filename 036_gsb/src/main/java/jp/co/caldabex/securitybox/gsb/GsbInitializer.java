/*
 * Loads the GSB filter settings once, when the class is first initialised, and answers lookups
 * against them for the servlet layer. The single instance is built by the static field, and its
 * constructor reads the no-filter IP list, the no-filter path patterns, the WebToken shortcut URL,
 * the no-cache MIME prefixes and then the ACL database, in that order. Each loader catches its own
 * exceptions, so one bad property leaves only its own field unset and the rest still load. The
 * four is* methods only read these fields afterwards and return false when their field is null.
 */
package jp.co.caldabex.securitybox.gsb;

import jp.co.caldabex.securitybox.gsb.acl.DBControl;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * GSB 初期化処理の Singleton クラス
 */
final public class GsbInitializer {
	public static final String revision = "$Revision: 1.11 $";

	private static Logger logger = Logger.getLogger(GsbInitializer.class.getName());

	/**
	 * Created eagerly during class initialisation, so the whole constructor, including the ACL
	 * database build, runs the first time the class is touched and before getInstance can return.
	 */
	private static GsbInitializer initializer = new GsbInitializer();

	/**
	 * These fields stay null when their property is not set or its read throws; the lookup methods
	 * treat null as no match.
	 */
	private String[] NF_IP            = null;  // No Filter IP
	private String[] NF_FILE          = null;  // No Filter File
	private String WebTokenURL        = null;  // WebToken URL
	private String WebTokenURL2       = null;  // WebToken URL2 
	private String[] NC_MIME	      = null;  // NoCache MIME-Type

	/**
	 * Each init_ step traps its own exceptions, so construction does not fail when one property or
	 * the ACL build fails.
	 */
	private GsbInitializer() {
		init_NF_IP();
		init_NF_FILE();
		init_WebTokenURL();
		init_NC_MIME();
		init_ACL();

		System.out.println("GSB の初期化が完了しました");
	}

	static GsbInitializer getInstance() {
		return initializer;
	}

	// No Filter IP の設定
	private void init_NF_IP() {
		try {
			// The comma-separated property is split into an array; a null result means the key is
			// not set, which is reported but not treated as an error.
			NF_IP = Utilities.getUserProperty("NF_IP", ',');
			if (NF_IP == null) {
				System.out.println("No Filter IP 未設定了承");
			}else{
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

	// No Filter IP のチェック (ヒットがあればtrue)
	public boolean isContainsIP(String addr) {
		// Exact string comparison only, with no wildcard, prefix or range matching.
		if (NF_IP == null) return false;
		if (addr == null) return false;

		int len_addr   = addr.length();
		int len_fiter  = NF_IP.length;
		for (int i = 0; i < len_fiter; i++) {
			if ((len_addr == NF_IP[i].length()) && addr.equals(NF_IP[i])) {
				return true;
			}
		}

		return false;
	}

	// No Filter FILE の設定
	private void init_NF_FILE() {
		try {
			NF_FILE = Utilities.getUserProperty("NF_FILE", ',');
			// Each pattern is validated here; rejected entries are set to null in place rather
			// than removed, which is why isContainsPath skips null slots.
			for (int i = 0; i < NF_FILE.length; i++) {
				if (syntaxCheck(NF_FILE[i])) {
					System.out.println(NF_FILE[i]);
				} else {
					System.out.println("[Warnig: This Filter is ignored.] " + NF_FILE[i]);
					NF_FILE[i] = null;
				}
			}
			System.out.println("No Filter FILE 取得成功");
		} catch (Exception ex) {
			System.out.println("No Filter FILE 取得失敗");
			ex.printStackTrace();
		}
	}

	// 先頭が # のもの、# を2つ以上含むものは無効
	private boolean syntaxCheck(String filter) {
		// Accepts at most one '#' and not in the first position: "/a/#.html" passes, while
		// "#.html" and "/a/#/#.html" fail. '*' is not checked here.
		int idx;
		if (filter.charAt(0) == '#') {
			return false;
		}
		// Searching from index 1 is enough because index 0 was already ruled out; any second '#'
		// after the first rejects the filter.
		if ((idx = filter.indexOf('#', 1)) != -1) {
			if (filter.indexOf('#', idx + 1) != -1) {
				return false;
			}
		}
		return true;
	}

	// No Filter File のチェック (ヒットがあればtrue)
	public boolean isContainsPath(String path) {
		if (NF_FILE == null) {
			logger.error("==== No Filter FILE が初期化されていません ====");
			return false;
		}

		if (path == null) return false;

		int len_path   = path.length();
		int len_fiter  = NF_FILE.length;
		// Filters are tried in array order and the first hit returns true; the label lets a failed
		// '#' match move on to the next filter.
		filterLoop:
		for (int i = 0; i < len_fiter; i++) {
			if (NF_FILE[i] == null) continue;
			int len_file = NF_FILE[i].length();
			// Whether '#' and '*' are present picks one of four match rules below.
			int idx      = NF_FILE[i].indexOf('#', 0);
			int idx_ast  = NF_FILE[i].indexOf('*', 0);
			if ((idx == -1) && (idx_ast == -1)) {               // 完全一致でヒット
				if ((len_path == len_file) && path.equals(NF_FILE[i])) {
					return true;
				}
			} else if ((idx == -1) && (idx_ast != -1)) {         // * で終わるとき、* より前の部分が一致すればヒット
				if ((idx_ast == len_file - 1) && path.regionMatches(false, 0, NF_FILE[i], 0, idx_ast)) {
					return true;
				}
			} else if ((idx != -1) && (idx_ast == -1)) {		// # は / を含まない任意の文字列に一致
				// Worked example: filter "/app/#.html" gives idx 5 and size 5 (the suffix
				// ".html"); for path "/app/index.html" (length 15) idx_path is 10, so prefix
				// "/app/" and the suffix at 10 both match, and idx_path >= idx keeps prefix and
				// suffix from overlapping.
				int size     = len_file - idx - 1;
				int idx_path = len_path - size;
				int idx_uri  = len_file - size;

				if ((idx_path >= idx) && path.regionMatches(false, 0, NF_FILE[i], 0, idx) &&
						path.regionMatches(false, idx_path, NF_FILE[i], idx_uri, size)
				) {
					// The text matched by '#' is path[idx, idx_path); "/app/x/y.html" gives "x/y",
					// which contains '/', so this filter fails and the next one is tried. An empty
					// span, as in "/app/.html", still matches.
					for (int j = idx; j < idx_path; j++) {
						if (path.charAt(j) == '/') {
							continue filterLoop;
						}
					}

					return true;
				}
			} else {
				// A filter holding both '#' and '*' ends the whole search with false, even if a
				// later filter would have matched.
				return false;	// 許可外
			}
		}

		return false;
	}

	// WebToken ショートカット URL の取得
	private void init_WebTokenURL() {
		try {
			WebTokenURL = Utilities.getUserProperty("WebTokenURL");
			if(WebTokenURL == null) {
				System.out.println("WebToken ShortCut URL Pattarn 未設定了承");
			} else {

				// 末尾の / を除いた URL を WebTokenURL2 として保持する
				//  /GSB/run/            -> /GSB/run
				if(WebTokenURL.endsWith("/")) {
					// Both forms are kept so isWebTokenShortCut accepts the path with or without
					// the trailing slash.
					WebTokenURL2 = WebTokenURL.substring(0, WebTokenURL.length() - 1);

					logger.info("WebTokenURL:" + WebTokenURL);
					logger.info("WebTokenURL2:" + WebTokenURL2);
				} else {
					logger.error("WebToken ShortCut URL Pattarn2 取得失敗");
					// Without a trailing slash both fields hold the same value, so only that exact
					// URL matches.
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

	//
	// GSB/WebToken用ショートカットパスの存在チェック
	// 
	public boolean isWebTokenShortCut(String path) {
		// Exact comparisons only; "/GSB/run/x" does not match.
		if (WebTokenURL == null) return false;
		if (WebTokenURL2 == null) return false;
		if (path == null) return false;

		// ショートカット有りの場合
		//   path == /GSB/run              true
		//   path == /GSB/run/             true
		//

		return  path.equals(WebTokenURL)  || path.equals(WebTokenURL2);
	}

	// No Cache MIME-Type の設定
	private void init_NC_MIME() {
		try {
			// The property key is "NC_MIME-Type"; each entry is later used as a prefix.
			NC_MIME = Utilities.getUserProperty("NC_MIME-Type", ',');
			if (NC_MIME == null) {
				System.out.println("No Cache MIME-Type 未設定了承");
			}else{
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

	// No Cache MIME-Type のチェック (ヒットがあればtrue)
	public boolean isNoCacheMIME(String contentType) {
		if (NC_MIME == null) return false;
		if (contentType == null) return false;

		int len_type   = contentType.length();
		int len_mime   = NC_MIME.length;
		for (int i = 0; i < len_mime; i++) {
			// Prefix matching lets parameters follow the type, so "text/html" matches "text/html;
			// charset=UTF-8"; the match is case-sensitive.
			if ((len_type >= NC_MIME[i].length()) && contentType.startsWith(NC_MIME[i])) {
				return true;
			}
		}

		return false;
	}

	// ACLの初期化
	private void init_ACL() {
		System.out.println("ACL 取得中...");

		try {
			// A failure here is only printed, so the constructor still completes.
			DBControl.buildACLDB();			// 設定値の取得
			System.out.println("ACL 取得成功");
		} catch (Exception ex) {
			System.out.println("ACL 取得失敗");
			ex.printStackTrace();
		}
	}

}
