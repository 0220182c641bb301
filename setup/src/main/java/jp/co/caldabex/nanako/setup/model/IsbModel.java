/*
 * Holds one numbered ISB server's network settings, checks them as they are set, and writes them
 * out as quoted properties lines and as CSV rows. The two-argument constructor sets the number
 * used in every error and CSV key, and the checkFlag that tells each setter whether to validate
 * its input; with it false, the setters store values as given, as loading does. Failed checks are
 * not thrown but added to the inherited vException under keys such as ISB1_IP, which callers read
 * through getErrList. setUserSubnet splits the subnet list into internal address and mask buffers
 * that getUserSubnetForProps depends on, so it must run before the properties are written.
 */
package jp.co.caldabex.nanako.setup.model;

import java.util.StringTokenizer;

import jp.co.caldabex.util.ValidationException;

public class IsbModel extends Model {
	// インスタンス変数
	private boolean checkFlag; // チェックフラグ
	/**
	 * Part of every error key and CSV key, e.g. 2 gives "ISB2_HOST".
	 */
	private int isbNum = 0;
	private String server; // "isb" + 番号

	// プロパティ用変数
	private String ISB = "ISB";
	/**
	 * Default that stays when setNicAuthSide receives null or blank input.
	 */
	private String nic_auth_side = "eth0";
	private String ip_auth_side; // 認証サーバより
	private String hostname;
	private String domain_name;
	private String router_auth_side; // 認証サーバより
	private String nic_client_side = "eth1";
	private String router_client_side;
	private StringBuffer user_subnet; // 画面表示用スペース区切り
	/**
	 * Stays 0 until setUseForm accepts 1 or 2; checkSetDataAll treats 0 as not set.
	 */
	private int use_form;
	private int max_connect = 10;
	private String smtp_ip;
	private String ntp_ip;

	// 多重サブネット用変数(内部処理用)
	private StringBuffer subnet_ip;
	/**
	 * Along with subnet_ip above, holds the two halves of each user_subnet entry, each followed by
	 * a space and matched by position; subnetCut fills both.
	 */
	private StringBuffer subnet_mask;
	/**
	 * Dotted-quad masks built by maskConvert, e.g. 24 becomes 255.255.255.0.
	 */
	private StringBuffer subnet_mask_conv; // マスクのビット変換後

	// コンストラクタ
	public IsbModel() {
	}

	// デストラクタ
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	// コンストラクタ
	public IsbModel(boolean checkFlag, int num) {
		// checkFlag true makes every setter validate; false stores values unchecked, as loading
		// does. The number also forms the server name, e.g. 3 gives "isb3".
		this.checkFlag = checkFlag;
		this.isbNum = num;
		this.server = "isb" + num;
	}

	public String getServer() {
		return server;
	}

	public int getIsbNum() {
		return isbNum;
	}

	// データチェック
	// いずれかが入力されているか
	public boolean hasData() {
		// True if any of seven string fields is non-null and non-empty; this test does not trim,
		// so spaces alone count as data, and the NIC names, subnet list, use form and connection
		// limit are not looked at.
		if (!(ip_auth_side == null || "".equals(ip_auth_side))
				|| !(hostname == null || "".equals(hostname))
				|| !(domain_name == null || "".equals(domain_name))
				|| !(router_auth_side == null || "".equals(router_auth_side))
				|| !(router_client_side == null || "".equals(router_client_side))
				|| !(smtp_ip == null || "".equals(smtp_ip))
				|| !(ntp_ip == null || "".equals(ntp_ip))) {
			return true;
		} else {
			return false;
		}
	}

	// 全項目未入力チェック
	public void checkAllDataError(int i) {
		// Only in load mode (checkFlag false) does it flag six keys, built from the argument i
		// rather than isbNum; with checking on, the setters record their own errors.
		if (!checkFlag) {
			vException.setErrorList(ISB + i + "_IP");
			vException.setErrorList(ISB + i + "_DOMAIN");
			vException.setErrorList(ISB + i + "_ROOTER_IP");
			vException.setErrorList(ISB + i + "_NEXT_HOPS");
			vException.setErrorList(ISB + i + "_SMTP");
			vException.setErrorList(ISB + i + "_NTP");
		}
	}

	// エラーリストの取得
	public ValidationException getErrList() {
		return vException;
	}

	// ** setter & getter **
	// NICOut ※必須入力ではない
	public void setNicAuthSide(String nic_auth_side) {
		// Null or blank input is ignored, so "eth0" survives; otherwise the value is stored in
		// both modes, and with checking on each failed check adds ISB<n>_NIC_OUT once more.
		if (!isNullOrEmptyTrim(nic_auth_side)) {
			if (checkFlag) {
				// 拡張ISBチェック
				if (!checkChar(nic_auth_side)) {
					vException.setErrorList(ISB + isbNum + "_NIC_OUT");
				}
				if (!checkBytesLenString(nic_auth_side, 255)) {
					vException.setErrorList(ISB + isbNum + "_NIC_OUT");
				}

				this.nic_auth_side = nic_auth_side;
			} else {
				// ロード処理のとき
				this.nic_auth_side = nic_auth_side;
			}
		}
	}

	public String getNicAuthSide() {
		return nic_auth_side;
	}

	public String getNicAuthSideForProps() {
		// Gives a properties line such as NIC_OUT="eth0", with the value passed through
		// enquoteForProps.
		String strForProps = "NIC_OUT=\"" + enquoteForProps(nic_auth_side)
				+ "\"";
		return strForProps;
	}

	public String getNicAuthSideForCsv() {
		String strForCsv = "";
		// The CSV key carries the server number, e.g. ISB1_NIC_OUT,<value>; the properties key
		// does not.
		strForCsv = ISB + isbNum + "_NIC_OUT," + enquoteForCsv(nic_auth_side);
		return strForCsv;
	}

	// ISB IP
	public void setIpAuthSide(String ip_auth_side) {
		// 必須チェック
		if (checkFlag) {
			// 拡張ISBチェック
			if (isNullOrEmptyTrim(ip_auth_side)) {
				// Blank input gets one error; otherwise each failing check below adds the same key
				// again, so one value can be listed twice.
				vException.setErrorList(ISB + isbNum + "_IP");
			} else {
				// その上でチェック
				if (!checkChar(ip_auth_side)) {
					vException.setErrorList(ISB + isbNum + "_IP");
				}
				if (!ipCheck(ip_auth_side)) {
					vException.setErrorList(ISB + isbNum + "_IP");
				}
			}
		}

		// Stored whether or not it passed; errors never block the assignment.
		this.ip_auth_side = ip_auth_side;
	}

	public String getIpAuthSide() {
		return ip_auth_side;
	}

	public String getIpAuthSideForProps() {
		String strForProps = "ISB_IP=\"" + enquoteForProps(ip_auth_side) + "\"";
		return strForProps;
	}

	public String getIpAuthSideForCsv() {
		String strForCsv = "";
		// The CSV key is ISB<n>_ISB_IP, while the properties key is plain ISB_IP.
		strForCsv = ISB + isbNum + "_ISB_IP," + enquoteForCsv(ip_auth_side);
		return strForCsv;
	}

	// HOST
	public void setHostname(String hostname) {
		// 必須チェック
		if (checkFlag) {
			// 拡張ISBチェック
			if (isNullOrEmptyTrim(hostname)) {
				vException.setErrorList(ISB + isbNum + "_HOST");
			} else {
				// その上でチェック
				if (!checkChar(hostname)) {
					vException.setErrorList(ISB + isbNum + "_HOST");
				}
				// The name is checked against limits 3 and 16 by the two length helpers and by
				// checkHostMark; each failure adds ISB<n>_HOST.
				if (!checkBytesShortLenString(hostname, 3)) {
					vException.setErrorList(ISB + isbNum + "_HOST");
				}
				if (!checkBytesLenString(hostname, 16)) {
					vException.setErrorList(ISB + isbNum + "_HOST");
				}
				if (!checkHostMark(hostname)) {
					vException.setErrorList(ISB + isbNum + "_HOST");
				}
			}
		}

		this.hostname = hostname;
	}

	public String getHostname() {
		return hostname;
	}

	public String getHostnameForProps() {
		String strForProps = "HOST=\"" + enquoteForProps(hostname) + "\"";
		return strForProps;
	}

	public String getHostnameForCsv() {
		String strForCsv = "";
		strForCsv = ISB + isbNum + "_HOST," + enquoteForCsv(hostname);
		return strForCsv;
	}

	// DOMAIN NAME
	public void setDomainName(String domain_name) {
		// 必須チェック
		if (checkFlag) {
			// 拡張ISBチェック
			if (isNullOrEmptyTrim(domain_name)) {
				vException.setErrorList(ISB + isbNum + "_DOMAIN");
			} else {
				// その上でチェック
				if (!checkChar(domain_name)) {
					vException.setErrorList(ISB + isbNum + "_DOMAIN");
				}
				// The domain uses limits 3 and 63 and checkDomainMark, in the same pattern as the
				// host name.
				if (!checkBytesShortLenString(domain_name, 3)) {
					vException.setErrorList(ISB + isbNum + "_DOMAIN");
				}
				if (!checkBytesLenString(domain_name, 63)) {
					vException.setErrorList(ISB + isbNum + "_DOMAIN");
				}
				if (!checkDomainMark(domain_name)) {
					vException.setErrorList(ISB + isbNum + "_DOMAIN");
				}
			}
		}

		this.domain_name = domain_name;
	}

	public String getDomainName() {
		return domain_name;
	}

	public String getDomainNameForProps() {
		String strForProps = "DOMAIN=\"" + enquoteForProps(domain_name) + "\"";
		return strForProps;
	}

	public String getDomainNameForCsv() {
		String strForCsv = "";
		strForCsv = ISB + isbNum + "_DOMAIN," + enquoteForCsv(domain_name);
		return strForCsv;
	}

	// router_auth_side
	public void setRouterAuthSide(String router_auth_side) {
		// 必須チェック
		if (checkFlag) {
			// 拡張ISBチェック
			if (isNullOrEmptyTrim(router_auth_side)) {
				vException.setErrorList(ISB + isbNum + "_ROOTER_IP");
			} else {
				// その上でチェック
				if (!checkChar(router_auth_side)) {
					vException.setErrorList(ISB + isbNum + "_ROOTER_IP");
				}
				if (!ipCheck(router_auth_side)) {
					vException.setErrorList(ISB + isbNum + "_ROOTER_IP");
				}
			}
		}

		this.router_auth_side = router_auth_side;
	}

	public String getRouterAuthSide() {
		return router_auth_side;
	}

	public String getRouterAuthSideForProps() {
		String strForProps = "ROOTER_IP=\"" + enquoteForProps(router_auth_side)
				+ "\"";
		return strForProps;
	}

	public String getRouterAuthSideForCsv() {
		String strForCsv = "";
		strForCsv = ISB + isbNum + "_ROOTER_IP,"
				+ enquoteForCsv(router_auth_side);
		return strForCsv;
	}

	// nic_client_side ※必須入力ではない
	public void setNicClientSide(String nic_client_side) {
		// Same handling as setNicAuthSide, keeping the "eth1" default and reporting under
		// ISB<n>_NIC_IN.
		if (!isNullOrEmptyTrim(nic_client_side)) {
			if (checkFlag) {
				// 拡張ISBチェック
				if (!checkChar(nic_client_side)) {
					vException.setErrorList(ISB + isbNum + "_NIC_IN");
				}
				if (!checkBytesLenString(nic_client_side, 255)) {
					vException.setErrorList(ISB + isbNum + "_NIC_IN");
				}

				this.nic_client_side = nic_client_side;
			} else {
				// ロード処理のとき
				this.nic_client_side = nic_client_side;
			}
		}
	}

	public String getNicClientSide() {
		return nic_client_side;
	}

	public String getNicClientSideForProps() {
		String strForProps = "NIC_IN=\"" + enquoteForProps(nic_client_side)
				+ "\"";
		return strForProps;
	}

	public String getNicClientSideForCsv() {
		String strForCsv = "";
		strForCsv = ISB + isbNum + "_NIC_IN," + enquoteForCsv(nic_client_side);
		return strForCsv;
	}

	// router_client_side
	public void setRouterClientSide(String router_client_side) {
		// 必須チェック
		if (checkFlag) {
			// 拡張ISBチェック
			if (isNullOrEmptyTrim(router_client_side)) {
				vException.setErrorList(ISB + isbNum + "_NEXT_HOPS");
			} else {
				// その上でチェック
				if (!checkChar(router_client_side)) {
					vException.setErrorList(ISB + isbNum + "_NEXT_HOPS");
				}
				if (!ipCheck(router_client_side)) {
					vException.setErrorList(ISB + isbNum + "_NEXT_HOPS");
				}
			}
		}

		this.router_client_side = router_client_side;
	}

	public String getRouterClientSide() {
		return router_client_side;
	}

	public String getRouterClientSideForProps() {
		// The client-side router is written under NEXT_HOPS, matching its error and CSV key.
		String strForProps = "NEXT_HOPS=\""
				+ enquoteForProps(router_client_side) + "\"";
		return strForProps;
	}

	public String getRouterClientSideForCsv() {
		String strForCsv = "";
		strForCsv = ISB + isbNum + "_NEXT_HOPS,"
				+ enquoteForCsv(router_client_side);
		return strForCsv;
	}

	// user_subnet
	public void setUserSubnet(StringBuffer user_subnet) {
		// Stored before any check, because the helper methods read this field rather than a
		// parameter.
		this.user_subnet = user_subnet;
		if (checkFlag) {
			// The order matters: subnetCheck must pass before subnetCut, which calls nextToken
			// twice per entry and would throw on an entry without "/"; addresses must pass ipCheck
			// and masks must parse within 0..32 before multiSubnetCheck, which parses both
			// unguarded. Only the first failure is recorded.
			if (this.user_subnet == null) {
				vException.setErrorList(ISB + isbNum + "_MULTI_SUBNET");
			} else if (!subnetCheck()) {
				vException.setErrorList(ISB + isbNum + "_MULTI_SUBNET");
			} else {
				subnetCut();
				if (!subnetIpCheck()) {
					vException.setErrorList(ISB + isbNum + "_MULTI_SUBNET");
				} else if (!maskCheck()) {
					vException.setErrorList(ISB + isbNum + "_MULTI_SUBNET");
				} else if (!multiSubnetCheck()) {
					vException.setErrorList(ISB + isbNum + "_MULTI_SUBNET");
				}
			}
		} else {
			// ロード時または確定ステータス OK時
			if (this.user_subnet != null && subnetCheck()) {
				// In load mode the list is split only when every entry has a slash, and no error
				// is recorded either way.
				subnetCut();
			}
			// ERROR時の処理をフロントにまかせる
		}
	}

	public StringBuffer getUserSubnet() {
		return user_subnet;
	}

	public StringBuffer getUserSubnetForHtml() {
		StringBuffer sb = new StringBuffer();
		if (user_subnet != null) {
			String tmp = user_subnet.toString();
			// Each space becomes a newline, one entry per line, e.g. "a/24 b/8" becomes
			// "a/24\nb/8".
			sb.append(tmp.replaceAll(" ", "\n"));
		}
		return sb;
	}

	// user_subnet値チェック
	private boolean subnetCheck() {
		// スラッシュ存在チェック
		StringTokenizer st = new StringTokenizer(user_subnet.toString(), " ");
		while (st.hasMoreElements()) {
			if (new StringTokenizer(st.nextToken(), "/").countTokens() < 2) {
				return false;
			}
		}

		return true;
	}

	// サブネットカット
	private void subnetCut() {
		subnet_ip = new StringBuffer();
		subnet_mask = new StringBuffer();

		StringTokenizer st1 = new StringTokenizer(user_subnet.toString(), " ");
		while (st1.hasMoreTokens()) {
			StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "/");
			subnet_ip.append(st2.nextToken());
			subnet_ip.append(" ");
			subnet_mask.append(st2.nextToken());
			subnet_mask.append(" ");
		}
	}

	// subnet_ipチェック
	private boolean subnetIpCheck() {
		String strSubnetIp = "";

		StringTokenizer st = new StringTokenizer(subnet_ip.toString(), " ");
		while (st.hasMoreElements()) {
			// Any address that fails the blank, character or ipCheck test rejects the whole list.
			strSubnetIp = st.nextToken();
			// 必須チェック
			if (isNullOrEmptyTrim(strSubnetIp)) {
				return false;
			}
			// 禁則文字チェック
			if (!checkChar(strSubnetIp)) {
				return false;
			}
			// IPチェック
			if (!ipCheck(strSubnetIp)) {
				return false;
			}
		}

		return true;
	}

	// subnet_maskチェック
	private boolean maskCheck() {
		StringTokenizer st = new StringTokenizer(subnet_mask.toString(), " ");
		while (st.hasMoreElements()) {
			// A non-numeric mask is treated as invalid.
			int iSubnetMask;
			try {
				iSubnetMask = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException e) {
				return false;
			}
			// Allowed mask widths run from 0 to 32 inclusive.
			if (iSubnetMask < 0 || 32 < iSubnetMask) {
				return false;
			}
		}

		return true;
	}

	// ネットワークアドレスのホスト部がすべて0かをチェック
	private boolean multiSubnetCheck() {
		String str1 = null, str2 = null, str3 = null, str4 = null;
		int mask = 33;
		StringTokenizer stip = new StringTokenizer(subnet_ip.toString(), " ");
		StringTokenizer stmask = new StringTokenizer(subnet_mask.toString(),
				" ");
		while (stip.hasMoreElements() && stmask.hasMoreElements()) {
			StringTokenizer st = new StringTokenizer(stip.nextToken()
					.toString(), ".");
			// Each octet turns into binary without leading zeros, e.g. 5 gives "101"; the loops
			// below pad it to 8 bits so the 32-character string lines up with bit positions.
			str1 = Integer.toBinaryString(Integer.parseInt(st.nextToken()));
			str2 = Integer.toBinaryString(Integer.parseInt(st.nextToken()));
			str3 = Integer.toBinaryString(Integer.parseInt(st.nextToken()));
			str4 = Integer.toBinaryString(Integer.parseInt(st.nextToken()));
			mask = Integer.parseInt(stmask.nextToken());

			// 入力されたマスクの妥当性チェック
			if (mask < 0 || 32 < mask) {
				return false;
			}

			while (str1.length() < 8) {
				str1 = "0" + str1;
			}
			while (str2.length() < 8) {
				str2 = "0" + str2;
			}
			while (str3.length() < 8) {
				str3 = "0" + str3;
			}
			while (str4.length() < 8) {
				str4 = "0" + str4;
			}

			String str = str1 + str2 + str3 + str4;

			// エラーの場合はfalse
			for (int i = mask; i < 32; i++) {
				if (str.substring(i, i + 1).equals("1")) {
					return false;
				}
			}
		}
		return true;
	}

	// マスク値変換
	private void maskConvert() {
		StringBuffer sb = new StringBuffer(); // 変換後のビットマスク

		// 初期化
		int total = 0;
		// bit_val steps 128, 64, … 1 within each octet; after the eighth halving it reaches 0, and
		// the octet total is appended and both values reset.
		int bit_val = 128; // 1bitの10進数値
		String delimiter = "."; // 8bit単位のビットマスク区切り文字

		// マスクごとに行う
		StringTokenizer st = new StringTokenizer(subnet_mask.toString(), " ");
		while (st.hasMoreElements()) {
			// 各ビットマスク
			String mask = "";
			// ビットマスクのビット数
			int mask_num = Integer.parseInt(st.nextToken());

			// 32bit処理
			for (int i = 0; i < 32; i++) {
				if (i < mask_num) {
					total += bit_val;
				}
				// bit値のマイナス
				bit_val = bit_val / 2;
				// 8bitごとの処理の為に区切りを入れる
				if (bit_val == 0) {
					bit_val = 128;
					mask += total + delimiter;
					total = 0;
				}
			}
			// 区切り文字を除去
			mask = mask.substring(0, mask.length() - 1);
			// bufferに追加
			sb.append(mask);
			// The trailing dot after the fourth octet has been cut; each mask ends with a space,
			// matching the layout of subnet_ip.
			sb.append(" ");

		}
		subnet_mask_conv = sb;
	}

	// user_subnetプロパティ mask変換対応
	public StringBuffer getUserSubnetForProps() {
		// Rebuilt from subnet_mask on every call, so setUserSubnet must already have split a
		// well-formed list.
		maskConvert();
		StringBuffer strForProps = new StringBuffer();

		// Three lines: the raw list, the addresses and the dotted masks; the last line has no
		// trailing newline.
		strForProps.append("MULTI_SUBNET=\"");
		strForProps.append(user_subnet + "\"");
		strForProps.append("\n");

		strForProps.append("MULTI_SUBNET_IP=\"");
		strForProps.append(subnet_ip + "\"");
		strForProps.append("\n");

		strForProps.append("MULTI_SUBNET_MASK=\"");
		strForProps.append(subnet_mask_conv + "\"");

		return strForProps;
	}

	// user_subnet csv用
	public StringBuffer getUserSubnetForCsv() {
		StringBuffer strForCsv = new StringBuffer();
		// CSV keeps the raw list, with masks as bit counts.
		strForCsv.append(ISB + isbNum + "_MULTI_SUBNET,");
		strForCsv.append(user_subnet);

		return strForCsv;
	}

	public void setUseForm(int use_form) {
		// Only 1 and 2 are accepted, even with checkFlag false; 0 or any other value records
		// ISB<n>_USE and leaves the field as it was, which is 0 if never set.
		switch (use_form) {
		case 2:
			this.use_form = 2;
			break;

		case 1:
			this.use_form = 1;
			break;
		case 0: // エラー
		default:
			vException.setErrorList(ISB + isbNum + "_USE");
			break;
		}
	}

	public int getUseForm() {
		return use_form;
	}

	// メイン設定ファイル
	// use_form
	public StringBuffer getUseFormForProps() {
		StringBuffer strForProps = new StringBuffer();
		// use
		strForProps.append("USE=\"");
		strForProps.append(use_form + "\"");
		strForProps.append("\n");
		strForProps.append("SYNORALL=\"");
		strForProps.append("ALL\"");
		strForProps.append("\n");
		strForProps.append("ISB_CLIENT_AUTH=\"");
		strForProps.append("OFF\"");
		strForProps.append("\n");

		// 各種設定パラメータ
		if (use_form == 2) {
			// Mode 2 gets the server-side alive check and its timeouts; any other value, including
			// an unset 0, gets the client-side set. The three lines above are fixed apart from the
			// mode value.
			strForProps.append("ISB_FROM_ALIVECHECK=\"server\"\n");
			strForProps.append("ISB_APPLET_PING_CYCLE_TIME=\"0\"\n");
			strForProps.append("ISB_APP_TIMEOUT=\"300\"\n");
			strForProps.append("ISB_AUTH_TIMEOUT=\"10\"\n");
			strForProps.append("ISB_USER_LOGIN_TIMEOUT=\"30\"\n");
			strForProps.append("ISB_USER_CHECK_INTERVAL=\"5\"\n");
		} else {
			strForProps.append("ISB_FROM_ALIVECHECK=\"client\"\n");
			strForProps.append("ISB_APPLET_PING_CYCLE_TIME=\"10\"\n");
			strForProps.append("ISB_APP_TIMEOUT=\"30\"\n");
			strForProps.append("ISB_AUTH_TIMEOUT=\"30\"\n");
			strForProps.append("ISB_USER_LOGIN_TIMEOUT=\"60\"\n");
			strForProps.append("ISB_USER_CHECK_INTERVAL=\"60\"\n");
		}

		return strForProps;
	}

	// csv
	public String getUseFormForCsv() {
		String strForCsv = "";
		strForCsv = ISB + isbNum + "_USE," + use_form;
		return strForCsv;
	}

	public void setMaxConnect(int max_connect) {
		// The range 1 to 99999 inclusive is checked only with checking on; the value is stored
		// either way, replacing the default of 10.
		if (checkFlag && (max_connect < 1 || 99999 < max_connect)) {
			vException.setErrorList(ISB + isbNum + "_MAX_CONNECTION");
		}

		this.max_connect = max_connect;
	}

	public int getMaxConnect() {
		return max_connect;
	}

	public String getMaxConnectForProps() {
		String strForProps = "ISB_MAX_CONNECTION=\"" + max_connect + "\"";
		return strForProps;
	}

	public String getMaxConnectForCsv() {
		String strForCsv = "";
		strForCsv = ISB + isbNum + "_MAX_CONNECTION," + max_connect;
		return strForCsv;
	}

	// smtp_ip
	public void setSmtpIp(String smtp_ip) {
		// 必須チェック
		if (checkFlag) {
			// 拡張ISBチェック
			if (isNullOrEmptyTrim(smtp_ip)) {
				vException.setErrorList(ISB + isbNum + "_SMTP");
			} else {
				// その上でチェック
				if (!checkChar(smtp_ip)) {
					vException.setErrorList(ISB + isbNum + "_SMTP");
				}
				if (!checkBytesLenString(smtp_ip, 255)) {
					vException.setErrorList(ISB + isbNum + "_SMTP");
				}
				// Accepted if it passes either ipCheck or checkFqdnMark; an error is added only
				// when both fail.
				if (!ipCheck(smtp_ip) && !checkFqdnMark(smtp_ip)) {
					vException.setErrorList(ISB + isbNum + "_SMTP");
				}
			}
		}

		this.smtp_ip = smtp_ip;
	}

	public String getSmtpIp() {
		return smtp_ip;
	}

	public String getSmtpIpForProps() {
		String strForProps = "SMTP=\"" + enquoteForProps(smtp_ip) + "\"";
		return strForProps;
	}

	public String getSmtpIpForCsv() {
		String strForCsv = "";
		strForCsv = ISB + isbNum + "_SMTP," + enquoteForCsv(smtp_ip);
		return strForCsv;
	}

	// ntp_ip
	public void setNtpIp(String ntp_ip) {
		if (checkFlag) {
			// 拡張ISBチェック
			if (isNullOrEmptyTrim(ntp_ip)) {
				vException.setErrorList(ISB + isbNum + "_NTP");
			} else {
				// その上でチェック
				if (!checkChar(ntp_ip)) {
					vException.setErrorList(ISB + isbNum + "_NTP");
				}
				if (!checkBytesLenString(ntp_ip, 255)) {
					vException.setErrorList(ISB + isbNum + "_NTP");
				}
				// NTP follows the same either-address-or-FQDN rule as SMTP.
				if (!ipCheck(ntp_ip) && !checkFqdnMark(ntp_ip)) {
					vException.setErrorList(ISB + isbNum + "_NTP");
				}
			}
		}

		this.ntp_ip = ntp_ip;
	}

	public String getNtpIp() {
		return ntp_ip;
	}

	public String getNtpIpForProps() {
		String strForProps = "NTP=\"" + enquoteForProps(ntp_ip) + "\"";
		return strForProps;
	}

	public String getNtpIpForCsv() {
		String strForCsv = "";
		strForCsv = ISB + isbNum + "_NTP," + enquoteForCsv(ntp_ip);
		return strForCsv;
	}

	// 確定データチェック(汎用処理用)
	public boolean checkSetDataAll() {
		// True only when every string field is non-null and a use form has been accepted;
		// max_connect is not checked, and empty strings pass because only null is tested.
		if (nic_auth_side != null && ip_auth_side != null
				&& hostname != null && domain_name != null
				&& router_auth_side != null && nic_client_side != null
				&& router_client_side != null && user_subnet != null
				&& use_form != 0 && smtp_ip != null && ntp_ip != null) {
			return true;
		} else {
			// 1つでもnullならfalseを返す
			return false;
		}
	}

}
