/*
 * Holds the settings entered for the primary authentication server and turns each one into text in
 * two forms: a quoted KEY="value" line for a settings file, or an "AUTH1_KEY,value" row for CSV.
 * Each setter stores its value. When the model was built with the checking flag on, the text
 * setters first run the inherited checks and record a field key such as ATH1_IP in the inherited
 * vException, which callers read through getErrList once the setters have run. The on/off setters
 * normalise their input to "y"/"n" or "true"/"false" whatever the flag. hasData and
 * checkSetDataAll let callers judge whether the model is empty or fully filled.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

/**
 * PrimaryAuthModelクラスは、一次認証サーバ(AUTH1)設定情報を保持するモデルクラスです。
 */
public class PrimaryAuthModel extends Model {

	/** vExceptionコントロールフラグ */
	private boolean checkFlag;

	/** CSV出力用識別子 */
	private String AUTH1 = "AUTH1";


	// 以下、各項目定義 ////////////////////////////////////////////////////////////////////////

	/** サーバ種別 */
	private String server = "auth1";
	/** サーバ用IPアドレス */
	private String ip;
	/** サーバホスト名 */
	private String hostname;
	/** サーバドメイン名 */
	private String domain_name;
	/** RADIUSサーバ使用のON/OFF選択 */
	private String radius_use;
	/** SSL認証基盤連携のON/OFF選択 */
	private String ssl_use;
	/** SSL連携のパス */
	private String ssl_path = "smx_sll";
	/** SPサーバ連携のON/OFF選択 */
	private String sp_use = "false";
	/** SPサーバ連携のパス */
	private String sp_path = "smx_cloud";
	/** BRIDGEサーバ連携のON/OFF選択 */
	private String smxbridge_use = "false";
	/** BRIDGEサーバ連携のパス */
	private String smxbridge_path = "smxbridge";
	/** Windows認証連携のON/OFF選択 */
	private String win_use;
	/** SMTPサーバIP */
	private String smtp_ip;
	/** NTPサーバIP */
	private String ntp_ip;
	/** ポート番号 */
	public final int PORT = 5432;


	//
	// デフォルトコンストラクタ(入力チェックなし)
	//
	public PrimaryAuthModel() {
		super();

		// With the flag off, the setters store their arguments without recording any error key.
		checkFlag = false;
	}


	@Override
	public void finalize() throws Throwable {
		// Only delegates to Model's finalize and adds no behaviour of its own.
		super.finalize();
	}


	/**
	 * コンストラクタ
	 *
	 * @param flag 入力チェックの有無
	 */
	public PrimaryAuthModel(boolean flag) { checkFlag = flag; }

	/**
	 * 有効なサーバ情報かチェックします。
	 *
	 */
	public boolean hasData() {

		// チェック対象のインスタンス変数のいづれかに何か入っていればOK
		if ((ip == null || "".equals(ip)) &&
				(hostname == null || "".equals(hostname)) &&
				(domain_name == null || "".equals(domain_name)) &&
				(smtp_ip == null || "".equals(smtp_ip)) &&
				(ntp_ip == null || "".equals(ntp_ip))) {
			// Reached only when all five text fields are null or empty. The on/off and path fields
			// are ignored, so a model with only ssl_use set still counts as empty.
			return false;
		} else {
			return true;
		}
	}


	/**
	 * チェック対象のデータが何もない場合に、エラー情報を設定
	 *
	 *
	 */
	public void checkAllDataError() {
		// いずれのデータもチェックエラー対象として表示
		if (!checkFlag) {
			// Runs only for a model built without checking. It records the keys of the same five
			// fields that hasData inspects, so a caller that found no data can mark all of them at
			// once.
			vException.setErrorList("ATH1_IP");
			vException.setErrorList("ATH1_HOST");
			vException.setErrorList("ATH1_DOMAIN");
			vException.setErrorList("ATH1_SMTP");
			vException.setErrorList("ATH1_NTP");
		}
	}


	//
	// 例外リストを提供
	//
	public ValidationException getErrList() { return vException; }


	//
	// サーバ種別情報を提供
	//
	public String getServer() { return server; }


	/**
	 * IPアドレスのデータ設定
	 *
	 * @param String
	 */
	public void setIp(String ip) {

		// Checks run only when the flag is on. The value is stored at the end in either case, so
		// an invalid address is still kept and only the error list shows the problem.
		if (checkFlag) {
			// null、長さが0の文字列、スペースがある場合は無効
			if (isNullOrEmptyTrim(ip)) {
				vException.setErrorList("ATH1_IP");
			} else {
				// 文字種チェック
				if (!checkChar(ip)) {
					// The character and format checks both run. A failure in either records the
					// same key, so the caller learns that the field is invalid but not which test
					// failed.
					vException.setErrorList("ATH1_IP");
				}
				// IPアドレスとしてのフォーマットチェック
				if (!ipCheck(ip)) {
					vException.setErrorList("ATH1_IP");
				}
			}
		}

		this.ip = ip;
	}


	//
	// IPアドレス情報を提供
	//
	public String getIp() { return ip; }


	//
	// 設定ファイルで使用のIPアドレス情報
	//
	public String getIpForProps() {

		String strForProps = "";

		// Produces a line of the form IP="<value>", with the value passed through the inherited
		// enquoteForProps first. A null ip is handed to that method as it is.
		strForProps = "IP=\"" + enquoteForProps(ip) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のIPアドレス情報
	 * @return ユーザ指定のIPアドレス情報
	 */
	public String getIpForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_IP" + "," + enquoteForCsv(ip);

		return strForCsv;
	}


	/**
	 * ホスト名のデータ設定
	 *
	 * @param String
	 */
	public void setHostname(String hostname) {

		// Besides the character check, the byte length must be at least 3 and at most 16, and
		// checkHostMark must accept the format. All four tests run even after one has failed.
		if (checkFlag) {
			// null、長さが0の文字列、スペースがある場合は無効
			if (isNullOrEmptyTrim(hostname)) {
				vException.setErrorList("ATH1_HOST");
			} else {
				// 文字種チェック
				if (!checkChar(hostname)) {
					vException.setErrorList("ATH1_HOST");
				}
				// データ長さチェック(3桁以上)
				if (!checkBytesShortLenString(hostname, 3)) {
					vException.setErrorList("ATH1_HOST");
				}
				// データ長さチェック(ホスト名最大16桁)
				if (!checkBytesLenString(hostname, 16)) {
					vException.setErrorList("ATH1_HOST");
				}
				// フォーマット
				if (!checkHostMark(hostname)) {
					vException.setErrorList("ATH1_HOST");
				}
			}
		}
		this.hostname = hostname;
	}


	//
	// ホスト名情報を提供
	//
	public String getHostname() { return hostname; }


	//
	// 設定ファイルで使用のホスト名情報
	//
	public String getHostnameForProps() {

		String strForProps = "";

		strForProps = "HOST=\"" + enquoteForProps(hostname) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のホスト名情報
	 * @return ユーザ指定のホスト名情報
	 */
	public String getHostnameForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_HOST" + "," + enquoteForCsv(hostname);
		
		return strForCsv;
	}


	/**
	 * ドメイン名のデータ設定
	 *
	 * @param String
	 */
	public void setDomainName(String domain_name) {

		// Same sequence as setHostname, but with an upper byte limit of 63 and checkDomainMark for
		// the format. Errors are recorded under ATH1_DOMAIN.
		if (checkFlag) {
			// null、長さが0の文字列、スペースがある場合は無効
			if (isNullOrEmptyTrim(domain_name)) {
				vException.setErrorList("ATH1_DOMAIN");
			} else {
				// 文字種チェック
				if (!checkChar(domain_name)) {
					vException.setErrorList("ATH1_DOMAIN");
				}
				// データ長さチェック(3桁以上)
				if (!checkBytesShortLenString(domain_name, 3)) {
					vException.setErrorList("ATH1_DOMAIN");
				}
				// データ長さチェック(ドメイン名最大63桁)
				if (!checkBytesLenString(domain_name, 63)) {
					vException.setErrorList("ATH1_DOMAIN");
				}
				// フォーマット
				if (!checkDomainMark(domain_name)) {
					vException.setErrorList("ATH1_DOMAIN");
				}
			}
		}
		this.domain_name = domain_name;
	}


	//
	// ドメイン情報を提供
	//
	public String getDomainName() { return domain_name; }


	//
	// 設定ファイルで使用のドメイン名情報
	//
	public String getDomainNameForProps() {

		String strForProps = "";

		strForProps = "DOMAIN=\"" + enquoteForProps(domain_name) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のドメイン名情報
	 * @return ユーザ指定のドメイン名情報
	 */
	public String getDomainNameForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_DOMAIN" + "," + enquoteForCsv(domain_name);
		
		return strForCsv;
	}


	/**
	 * SSL認証連携機能設定データ設定
	 *
	 * @param String
	 */
	public void setSslUse(String ssl_use) {

		// Only the exact lowercase string y turns the option on. Y, yes, null and blank all store
		// n, so the field is never null after this call.
		if (!isNullOrEmptyTrim(ssl_use)) {
			if (ssl_use.equals("y")) {
				this.ssl_use = "y";
			} else {
				this.ssl_use = "n";
			}
		} else { this.ssl_use = "n"; }
	}


	//
	// SSL認証連携機能設定状態を提供
	//
	public String getSslUse() { return ssl_use; }


	//
	// 設定ファイルで使用のSSL設定項目
	//
	public String getSslUseForProps() {

		String strForProps = "";

		// ssl_use stays null until setSslUse runs, and it is passed to enquoteForProps as it is.
		strForProps = "SMX_SLL_SW=\"" + enquoteForProps(ssl_use) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のSSL設定状態
	 * @return ユーザ指定のSSL設定状態
	 */
	public String getSslUseForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_SMX_SLL_SW" + "," + enquoteForCsv(ssl_use);
		
		return strForCsv;
	}


	/**
	 * SSLPATHのデータセット
	 *
	 * @param String
	 */
	public void setSslPath(String ssl_path) {

		// Null or blank input leaves the current path untouched, so the default smx_sll survives.
		// Only a non-blank value replaces it.
		if (!isNullOrEmptyTrim(ssl_path)) {
			if (checkFlag) {
				// 文字種チェック
				if (!checkChar(ssl_path)) {
					vException.setErrorList("ATH1_SMX_SLL_URL");
				}
				// データ長さチェック(最大255桁)
				if (!checkBytesLenString(ssl_path, 255)) {
					vException.setErrorList("ATH1_SMX_SLL_URL");
				}
				// 「"」を含むとエラー
				if (ssl_path.indexOf("\"") != -1) {
					// Besides the character check and the 255-byte limit, a value containing a
					// double quote or a slash records ATH1_SMX_SLL_URL.
					vException.setErrorList("ATH1_SMX_SLL_URL");
				}
				// 「/」を含むとエラー
				if (ssl_path.indexOf("/") != -1) {
					vException.setErrorList("ATH1_SMX_SLL_URL");
				}
				// Stored whether or not any check failed, as in the other setters.
				this.ssl_path = ssl_path;
			} else { this.ssl_path = ssl_path; }
		}
	}


	//
	// SSLパス情報を提供
	//
	public String getSslPath() { return ssl_path; }


	//
	// 設定ファイルで使用のPATH情報
	//
	public String getSslPathForProps() {

		String strForProps = "";

		strForProps = "SMX_SLL_URL=\"" + enquoteForProps(ssl_path) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のパス情報
	 * @return ユーザ指定のパス情報
	 */
	public String getSslPathForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_SMX_SLL_URL" + "," + enquoteForCsv(ssl_path);
		
		return strForCsv;
	}


	/**
	 * BRIDGEサーバ連携機能設定データ設定
	 *
	 * @param String
	 */
	public void setSmxbridgeUse(String smxbridge_use) {

		// Uses true/false rather than y/n. Only the exact string true enables it, and null or
		// blank falls back to false, which matches the field's initial value.
		if (!isNullOrEmptyTrim(smxbridge_use)) {
			if (smxbridge_use.equals("true")) {
				this.smxbridge_use = "true";
			} else {
				this.smxbridge_use = "false";
			}
		} else { this.smxbridge_use = "false"; }
	}


	//
	// BRIDGEサーバ連携機能設定状態を提供
	//
	public String getSmxbridgeUse() { return smxbridge_use; }


	//
	// 設定ファイルで使用のBRIDGEサーバ設定項目
	//
	public String getSmxbridgeUseForProps() {

		String strForProps = "";

		strForProps = "SMXBRIDGE_SW=\"" + enquoteForProps(smxbridge_use) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のBRIDGEサーバ設定状態
	 * @return ユーザ指定のBRIDGEサーバ設定状態
	 */
	public String getSmxbridgeUseForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_SMXBRIDGE_SW" + "," + enquoteForCsv(smxbridge_use);
		
		return strForCsv;
	}


	/**
	 * Smxbridgepathのデータセット
	 *
	 * @param String
	 */
	public void setSmxbridgePath(String smxbridge_path) {

		// Same rules as setSslPath, with the key ATH1_SMXBRIDGE_URL. Blank input keeps the default
		// smxbridge.
		if (!isNullOrEmptyTrim(smxbridge_path)) {
			if (checkFlag) {
				// 文字種チェック
				if (!checkChar(smxbridge_path)) {
					vException.setErrorList("ATH1_SMXBRIDGE_URL");
				}
				// データ長さチェック(最大255桁)
				if (!checkBytesLenString(smxbridge_path, 255)) {
					vException.setErrorList("ATH1_SMXBRIDGE_URL");
				}
				// 「"」を含むとエラー
				if (smxbridge_path.indexOf("\"") != -1) {
					vException.setErrorList("ATH1_SMXBRIDGE_URL");
				}
				// 「/」を含むとエラー
				if (smxbridge_path.indexOf("/") != -1) {
					vException.setErrorList("ATH1_SMXBRIDGE_URL");
				}
				this.smxbridge_path = smxbridge_path;
			} else { this.smxbridge_path = smxbridge_path; }
		}
	}


	//
	// BRIDGEサーバのパス情報を提供
	//
	public String getSmxbridgePath() { return smxbridge_path; }


	//
	// 設定ファイルで使用のPATH情報
	//
	public String getSmxbridgePathForProps() {

		String strForProps = "";

		strForProps = "SMXBRIDGE_URL=\"" + enquoteForProps(smxbridge_path) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のパス情報
	 * @return ユーザ指定のパス情報
	 */
	public String getSmxbridgePathForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_SMXBRIDGE_URL" + "," + enquoteForCsv(smxbridge_path);
		
		return strForCsv;
	}


	/**
	 * SPサーバ連携機能設定データ設定
	 *
	 * @param String
	 */
	public void setSpUse(String sp_use) {

		// Same true/false normalisation as setSmxbridgeUse. Anything other than the exact string
		// true stores false.
		if (!isNullOrEmptyTrim(sp_use)) {
			if (sp_use.equals("true")) {
				this.sp_use = "true";
			} else {
				this.sp_use = "false";
			}
		} else { this.sp_use = "false"; }
	}


	//
	// SPサーバ連携機能設定状態を提供
	//
	public String getSpUse() { return sp_use; }


	//
	// 設定ファイルで使用のSPサーバ設定項目
	//
	public String getSpUseForProps() {

		String strForProps = "";

		strForProps = "SP_SW=\"" + enquoteForProps(sp_use) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のSPサーバ設定状態
	 * @return ユーザ指定のSPサーバ設定状態
	 */
	public String getSpUseForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_SP_SW" + "," + enquoteForCsv(sp_use);
		
		return strForCsv;
	}


	/**
	 * SPPathのデータセット
	 *
	 * @param String
	 */
	public void setSpPath(String sp_path) {

		// Same rules as setSslPath, with the key ATH1_SP_URL. Blank input keeps the default
		// smx_cloud.
		if (!isNullOrEmptyTrim(sp_path)) {
			if (checkFlag) {
				// 文字種チェック
				if (!checkChar(sp_path)) {
					vException.setErrorList("ATH1_SP_URL");
				}
				// データ長さチェック(最大255桁)
				if (!checkBytesLenString(sp_path, 255)) {
					vException.setErrorList("ATH1_SP_URL");
				}
				// 「"」を含むとエラー
				if (sp_path.indexOf("\"") != -1) {
					vException.setErrorList("ATH1_SP_URL");
				}
				// 「/」を含むとエラー
				if (sp_path.indexOf("/") != -1) {
					vException.setErrorList("ATH1_SP_URL");
				}
				this.sp_path = sp_path;
			} else { this.sp_path = sp_path; }
		}
	}


	//
	// SPサーバのパス情報を提供
	//
	public String getSpPath() { return sp_path; }


	//
	// 設定ファイルで使用のPATH情報
	//
	public String getSpPathForProps() {

		String strForProps = "";

		strForProps = "SP_URL=\"" + enquoteForProps(sp_path) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のパス情報
	 * @return ユーザ指定のパス情報
	 */
	public String getSpPathForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_SP_URL" + "," + enquoteForCsv(sp_path);
		
		return strForCsv;
	}


	/**
	 * RADIUSサーバ設定データ設定
	 *
	 * @param String
	 */
	public void setRadiusUse(String radius_use) {

		// Normalises to y or n in the same way as setSslUse. getRadiusUseForProps relies on this
		// because it compares the field with equals.
		if (!isNullOrEmptyTrim(radius_use)) {
			if (radius_use.equals("y")) {
				this.radius_use = "y";
			} else {
				this.radius_use = "n";
			}
		} else { this.radius_use = "n"; }
	}


	//
	// RADIUSサーバ使用状態を提供
	//
	public String getRadiusUse() { return radius_use; }


	//
	// 設定ファイルで使用のRADIUSサーバ設定項目
	//
	public StringBuffer getRadiusUseForProps() {

		// Builds five newline-separated lines instead of one. equals is called on radius_use, so
		// setRadiusUse must have run first; that setter never leaves the field null.
		StringBuffer strForProps = new StringBuffer();

		// RADIUS未使用時はポート設定を「<!--」「-->」で囲んでコメントアウトさせる
		strForProps.append("RADIUS_SW=\"");
		// radius_use is written without going through enquoteForProps. The setter limits it to y
		// or n.
		strForProps.append(radius_use + "\"");
		strForProps.append("\n");
		strForProps.append("RADIUS_CLIENT=");
		if (radius_use.equals("y")) {
			strForProps.append("\"exist\"");
		} else {
			strForProps.append("\"\"");
		}
		strForProps.append("\n");
		strForProps.append("RADIUS_PORT_HEAD=");
		if (radius_use.equals("y")) {
			strForProps.append("\"\"");
		} else {
			// Example for n: RADIUS_SW="n", RADIUS_CLIENT="", RADIUS_PORT_HEAD="<!--",
			// RADIUS_PORT_TAIL="-->" and RADIUS_SVR="", each on its own line. For y, CLIENT and
			// SVR become "exist" and HEAD and TAIL are empty.
			strForProps.append("\"" + "<!--" + "\"");
		}
		strForProps.append("\n");
		strForProps.append("RADIUS_PORT_TAIL=");
		if (radius_use.equals("y")) {
			strForProps.append("\"\"");
		} else {
			strForProps.append("\"" + "-->" + "\"");
		}
		strForProps.append("\n");
		strForProps.append("RADIUS_SVR=");
		if (radius_use.equals("y")) {
			strForProps.append("\"exist\"");
		} else {
			strForProps.append("\"\"");
		}

		// Returned without a trailing newline, so the caller must add any separator before the
		// next entry.
		return strForProps;
	}


	/**
	 * CSVファイルで使用のRADIUSサーバ設定状態
	 * @return ユーザ指定のRADIUSサーバ設定状態
	 */
	public String getRadiusUseForCsv() {

		String strForCsv = "";

		// Emits the stored y or n, or a null value if setRadiusUse was never called.
		strForCsv = AUTH1 + "_RADIUS_SW" + "," + enquoteForCsv(radius_use);
		
		return strForCsv;
	}


	/**
	 * Windows認証連携機能設定データ設定
	 *
	 * @param String
	 */
	public void setWinUse(String win_use) {

		if (!isNullOrEmptyTrim(win_use)) {
			if (win_use.equals("y")) {
				this.win_use = "y";
			} else {
				this.win_use = "n";
			}
		} else { this.win_use = "n"; }
	}


	//
	// Windows認証連携機能設定状態を提供
	//
	public String getWinUse() { return win_use; }


	//
	// 設定ファイルで使用のWindows認証設定項目
	//
	public StringBuffer getWinUseForProps() {

		// Follows the pattern of getRadiusUseForProps with four lines and no CLIENT entry.
		// setWinUse must run first because win_use is compared with equals.
		StringBuffer strForProps = new StringBuffer();

		// Windows認証未使用時はポート設定を「<!--」「-->」で囲んでコメントアウトさせる
		strForProps.append("WIN_SW=");
		strForProps.append("\"" + win_use + "\"");
		strForProps.append("\n");
		strForProps.append("WINAUTH_PORT_HEAD=");
		if (win_use.equals("y")) {
			strForProps.append("\"\"");
		} else {
			strForProps.append("\"" + "<!--" + "\"");
		}
		strForProps.append("\n");
		strForProps.append("WINAUTH_PORT_TAIL=");
		if (win_use.equals("y")) {
			strForProps.append("\"\"");
		} else {
			strForProps.append("\"" + "-->" + "\"");
		}
		strForProps.append("\n");
		strForProps.append("WIN_AUTH=");
		// For y the output is WIN_SW="y", WINAUTH_PORT_HEAD="", WINAUTH_PORT_TAIL="" and
		// WIN_AUTH="exist".
		if (win_use.equals("y")) {
			strForProps.append("\"exist\"");
		} else {
			strForProps.append("\"\"");
		}

		return strForProps;
	}


	/**
	 * CSVファイルで使用のWindows認証設定状態
	 * @return ユーザ指定のWindows認証設定状態
	 */
	public String getWinUseForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_WIN_SW" + "," + enquoteForCsv(win_use);
		
		return strForCsv;
	}


	/**
	 * SMTPサーバ用IPアドレスのデータ設定
	 *
	 * @param String
	 */
	public void setSmtpIp(String smtp_ip) {

		// Accepts either an address or a host name. After the character check and the 255-byte
		// limit, the value passes if ipCheck or checkFqdnMark accepts it.
		if (checkFlag) {
			// null、長さが0の文字列、スペースがある場合は無効
			if (isNullOrEmptyTrim(smtp_ip)) {
				vException.setErrorList("ATH1_SMTP");
			} else {
				// 文字種チェック
				if (!checkChar(smtp_ip)) {
					vException.setErrorList("ATH1_SMTP");
				}

				// データ長さチェック(最大255桁)
				if (!checkBytesLenString(smtp_ip, 255)) {
					vException.setErrorList("ATH1_SMTP");
				}
				// IPアドレスまたはFQDNとしてのフォーマットチェック
                if (!(
                		// IPアドレスチェック
                        ipCheck(smtp_ip)
                        // FQDNチェック
                       || checkFqdnMark(smtp_ip)
                     )) {
					vException.setErrorList("ATH1_SMTP");
                }
			}
		}
		this.smtp_ip = smtp_ip;
	}


	//
	// smtp_ip情報を提供
	//
	public String getSmtpIp() { return smtp_ip; }


	//
	// 設定ファイルで使用のsmtp_ip情報
	//
	public String getSmtpIpForProps() {

		String strForProps = "";

		strForProps = "SMTP=\"" + enquoteForProps(smtp_ip) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のsmtp_ip情報
	 * @return ユーザ指定のsmtp_ip情報
	 */
	public String getSmtpIpForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_SMTP" + "," + enquoteForCsv(smtp_ip);
		
		return strForCsv;
	}


	/**
	 * NTPサーバ用IPアドレスのデータ設定
	 *
	 * @param String
	 */
	public void setNtpIp(String ntp_ip) {

		// Same checks as setSmtpIp, with errors recorded under ATH1_NTP.
		if (checkFlag) {
			// null、長さが0の文字列、スペースがある場合は無効
			if (isNullOrEmptyTrim(ntp_ip)) {
				vException.setErrorList("ATH1_NTP");
			} else {
				// 文字種チェック
				if (!checkChar(ntp_ip)) {
					vException.setErrorList("ATH1_NTP");
				}
				// データ長さチェック(最大255桁)
				if (!checkBytesLenString(ntp_ip, 255)) {
					vException.setErrorList("ATH1_NTP");
				}
				// IPアドレスまたはFQDNとしてのフォーマットチェック
                if (!( // IPアドレスチェック
                        ipCheck(ntp_ip)
                        // FQDNチェック
                       || checkFqdnMark(ntp_ip)
                     )){
					vException.setErrorList("ATH1_NTP");
                }
			}
		}
		this.ntp_ip = ntp_ip;
	}


	//
	// ntp_ip情報を提供
	//
	public String getNtpIp() { return ntp_ip; }


	//
	// 設定ファイルで使用のntp_ip情報
	//
	public String getNtpIpForProps() {

		String strForProps = "";

		strForProps = "NTP=\"" + enquoteForProps(ntp_ip) + "\"";

		return strForProps;
	}


	/**
	 * CSVファイルで使用のntp_ip情報
	 * @return ユーザ指定のntp_ip情報
	 */
	public String getNtpIpForCsv() {

		String strForCsv = "";

		strForCsv = AUTH1 + "_NTP" + "," + enquoteForCsv(ntp_ip);
		
		return strForCsv;
	}


	/**
	 * 一つでもnullがあればfalseを返す
	 *
	 *
	 */
	public boolean checkSetDataAll() {

		// Unlike hasData, this requires every field listed to be non-null, including the on/off
		// fields; empty strings count as set. The path fields, sp_use and smxbridge_use start
		// non-null, but ssl_use, radius_use and win_use stay null until their setters run.
		if (ip == null ||
				hostname == null ||
				domain_name == null ||
				ssl_use == null ||
				ssl_path == null ||
				sp_use == null ||
				sp_path == null ||
				smxbridge_use == null ||
				smxbridge_path == null ||
				radius_use == null ||
				win_use == null ||
				smtp_ip == null ||
				ntp_ip == null) {
			// Example: a fresh model on which only setIp was called returns false here, because
			// hostname is still null.
			return false;
		} else {
			return true;
		}
	}
}
