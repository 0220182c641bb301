/*
 * Handles the network settings form. It copies the host, domain, gateway and DNS fields into a
 * system model, and each interface's IP, netmask and ONBOOT values into per-interface models. It
 * validates them by checking for duplicate IPs, checking the ONBOOT count the server type needs,
 * and running an external command against the root password. On any error it puts the models and
 * error lists on the request and throws a ValidationException aimed at the input page. Otherwise
 * it derives network and broadcast addresses, writes every value as a line to the SYS_INPUT props,
 * and reads back the SYS_SETUP and SYS_INPUT props to log before and after values and a history
 * record. Finally it forwards to the system top page with both sets of values.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkIfcfgModel;
import jp.co.caldabex.nanako.setup.model.SystemNetworkModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class SystemNetworkEntry extends CommonController {

	private Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Compared with the servlet context attribute SERVER to choose the ONBOOT rule; a server of
	 * this type needs at least two interfaces set to boot.
	 */
	private final String ISB = "ISB";

	public SystemNetworkEntry() throws Exception {
		super("SystemNetworkEntry");
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		return;
	}

	public void processRequest(Hashtable params,
							   HttpServletRequest req,
							   HttpServletResponse res,
							   ServletConfig config)
		throws ServletException, IOException, CommonException, Exception {

		// 基底クラスの処理を実行
		super.processRequest(params, req, res, config);

		logger.info("SystemNetworkEntry Start");

		HttpSession session = req.getSession(false);
		String loginStr = (String) session.getAttribute("LOGIN");
		// A session with no LOGIN attribute is refused with CommonException SYS005 before any
		// input is read.
		if (loginStr == null) { // ログインチェック
			throw new CommonException("SYS005");
		}

		// 入力値をログ出力
		logger.debug("[IN_DATA]HOST="+(String)params.get("HOSTNAME"));
		logger.debug("[IN_DATA]DOMAIN="+(String)params.get("DOMAIN_NAME"));
		logger.debug("[IN_DATA]DEFAULTGW="+(String)params.get("DEFAULT_GATEWAY"));
		logger.debug("[IN_DATA]DNS_PRI="+(String)params.get("DNS_PRIMARY"));
		logger.debug("[IN_DATA]DNS_SEC="+(String)params.get("DNS_SECONDARY"));

		// 各値をモデルに格納
		SystemNetworkModel sysModel = new SystemNetworkModel(true);

		sysModel.setHostname((String)params.get("HOSTNAME"));
		sysModel.setDomainName((String)params.get("DOMAIN_NAME"));
		sysModel.setDefaultGateway((String)params.get("DEFAULT_GATEWAY"));
		sysModel.setDnsPrimary((String)params.get("DNS_PRIMARY"));
		sysModel.setDnsSecondary((String)params.get("DNS_SECONDARY"));

		// ETH_NUM sets how many IPn, NETMASKn and ONBOOTn parameter sets are read, numbered from
		// 0; a non-numeric value makes parseInt throw NumberFormatException.
		int eth_num = Integer.parseInt((String)params.get("ETH_NUM"));
		List modelList = new ArrayList();					// IFCONFIG用
		// errList holds only the failing ValidationExceptions, packed together, while errListFlg
		// has one "true" or "false" per interface index. For example, if interface 1 of 0..2
		// fails, errList has one entry and errListFlg is false, true, false.
		List errList = new ArrayList();						// エラーメッセージ取得
		List errListFlg = new ArrayList();					// エラー判定
		SystemNetworkIfcfgModel ifcfgModel = null;			// IFCONFIGクラス　一時的に使います
		String[] strsIP = new String[eth_num];
		// Counts only the interfaces whose ONBOOT parameter is "1"; it is checked against the
		// server type after the loop.
		int onbootcnt = 0;									// ONBOOT用カウンタ
		boolean onbootflag = false;							// ONBOOTチェックフラグ
		// Read from the servlet context and compared with equals, so the SERVER attribute must be
		// set.
		String strServer = (String)config.getServletContext().getAttribute("SERVER");
		int err_cnt = 0;

		// 入力された値をModelに格納
		for(int i=0; i<eth_num; i++){

			// ONBOOT用
			String strboot = (String)params.get("ONBOOT"+i);

			// Check用に何セット目かを含めてインスタンス化
			ifcfgModel = new SystemNetworkIfcfgModel(true, i);

			// ONBOOTチェック
			if(strboot == null){
				// An absent ONBOOTn parameter becomes "no". A value other than "1" leaves the
				// model's onboot as the constructor set it and is not counted.
				logger.debug("[IN_DATA]ONBOOT"+i+"="+(String)params.get("ONBOOT"+i));
				ifcfgModel.setOnboot("no");
			}else if(strboot.equals("1")){
				logger.debug("[IN_DATA]ONBOOT"+i+"="+(String)params.get("ONBOOT"+i));
				ifcfgModel.setOnboot("yes");
				onbootcnt++;
			}
			ifcfgModel.setIp((String)params.get("IP"+i));
			ifcfgModel.setNetmask((String)params.get("NETMASK"+i));

			// 入力値をログ出力
			logger.debug("[IN_DATA]IP"+i+"="+(String)params.get("IP"+i));
			logger.debug("[IN_DATA]NETMASK"+i+"="+(String)params.get("NETMASK"+i));

			// 格納確認をログ出力
			logger.debug("[SET_DATA]IP"+i+"="+ifcfgModel.getIp());
			logger.debug("[SET_DATA]NETMASK"+i+"="+ifcfgModel.getNetmask());
			logger.debug("[SET_DATA]ONBOOT"+i+"="+ifcfgModel.getOnboot());

			// 各値をModelに格納
			modelList.add(i, ifcfgModel);

			// 入力値チェック結果を変数へ格納
			ValidationException valex = ifcfgModel.getErrList();

			//IP設定を配列に格納
			strsIP[i] = ifcfgModel.getIp();

			//IP比較　それまでに入力されたIPとの重複チェック
			if(i > 0){
				for(int j=0; j<i; j++){
					//IP設定値ログ
					logger.debug("[CHECK_DATA]IP"+j+"="+strsIP[j]);
					logger.debug("[CHECK_DATA]IP"+i+"="+strsIP[i]);

					if(!"".equals(strsIP[i])){
						if(strsIP[i].equals(strsIP[j]) ){
							//IPが重複していた場合
							valex.setErrorList("EZY001");
						}
					}
				}
			}

			//入力値チェックエラー
			if(valex.getErrorSize() > 0){
				// err_cnt is the next free slot in errList, so the list stays packed even when
				// earlier interfaces passed.
				errList.add(err_cnt,valex);
				errListFlg.add(i,"true");
				err_cnt++;
			}else{
				errListFlg.add(i, "false");
			}
		}

		//装置の機種チェック ISBはONBOOTが2つ以上、それ以外は1つ以上必要
		if(strServer.equals(ISB)){
			// onbootflag true means too few interfaces boot: fewer than two on ISB, fewer than one
			// elsewhere.
			if(onbootcnt < 2){
				onbootflag = true;
			}
		}else{
			if(onbootcnt < 1){
				onbootflag = true;
			}
		}

		// rootのパスワードチェック
		String root_pw = (String)params.get("EXIST_ROOT_PWD");

		boolean pwdchkflag = false;
		CommandManager commandManager = CommandManager.getInstance();
		try{
			// passwdcheckコマンド呼び出し
			String strCmd		= "passwdcheck";
			// The command receives "root" and the entered password as its arguments. Any non-zero
			// exit code sets pwdchkflag. A CommonException from running the command is rethrown as
			// CMD005.
			String strCmdParam	= " root "+ root_pw;
			int ret = commandManager.doExecute(strCmd, strCmdParam);
			if(ret != 0){
				pwdchkflag = true;
			}
		}catch(CommonException comex){
			// エラーログ出力
			logger.error("passwdcheck Command fail.");
			comex.printStackTrace();
			throw new CommonException("CMD005");
		}

		// 入力値エラーチェック
		ValidationException userEx = sysModel.getErrList();

		// 入力エラーHOST、IP用。ONBOOT不足。
		if(userEx.getErrorSize() > 0						||
		   errList.size() > 0								||
		   onbootflag == true								||
		   pwdchkflag == true								){

			// ValidExceptionにVALIDSのJSPをセット
			logger.debug("ValidException");
			// Any of four conditions sends the user back: system field errors, interface errors,
			// too few ONBOOT interfaces, or a failed password check.
			logger.debug("userEx="+userEx.getErrorSize());
			logger.debug("errList="+errList.size());
			logger.debug("errListFlg="+errListFlg);

			// validationをしない項目を格納
			req.setAttribute("SMS",				sysModel);						// sys
			// These attributes let the input page show the entered values, which interfaces failed
			// and why, and the ONBOOT and password results as "true" or "false" strings.
			req.setAttribute("SML",				modelList);						// ifcfgList
			req.setAttribute("ELIST",			errList);						// エラーリスト
			req.setAttribute("EFLAG",			errListFlg);					// エラー判定
			req.setAttribute("ETH_NUM",			(String)params.get("ETH_NUM"));	// ETH数の格納
			req.setAttribute("ONBOOTFLAG",		String.valueOf(onbootflag));	// ONBOOT確認
			req.setAttribute("PWDCHKFLAG",		String.valueOf(pwdchkflag));	// rootPW確認

			// userEx is thrown even when it has no errors of its own, because it carries the JSP
			// key that returns the user to the input page.
			userEx.setValidJSPKey("JSP.SYSTEM_NETWORK_INPUT");
			throw userEx;
		}

		// ブロードキャスト・ネットワーク算出(入力されている内容のみチェック)
		modelList = setNetworkBroadcast(modelList);

		// パラメータ格納パラメータをSTRINGBUFFRERに格納
		StringBuffer sb = new StringBuffer();

		// The props content is one value per line: the five system values, then five lines per
		// interface in list order (IP, netmask, onboot, network, broadcast).
		sb.append(sysModel.getHostnameForProps()+"\n");
		sb.append(sysModel.getDomainNameForProps()+"\n");
		sb.append(sysModel.getDefaultGatewayForProps()+"\n");
		sb.append(sysModel.getDnsPrimaryForProps()+"\n");
		sb.append(sysModel.getDnsSecondaryForProps()+"\n");

		for(int n=0; n<modelList.size(); n++){
			ifcfgModel = (SystemNetworkIfcfgModel)modelList.get(n);
			sb.append(ifcfgModel.getIpForProps()+"\n");
			sb.append(ifcfgModel.getNetmaskForProps()+"\n");
			sb.append(ifcfgModel.getOnbootForProps()+"\n");
			sb.append(ifcfgModel.getNetworkForProps()+"\n");
			sb.append(ifcfgModel.getBroadcastForProps()+"\n");
		}

		// input.propsファイルの入力値退避、Ifcfgファイル名入力値退避
		FileAccess fileAcc_cls = new FileAccess();
		WriteLog cWrtLog_cls = new WriteLog();

		// ログ用ファイル作成
		if( cWrtLog_cls.setLogNumber() != true ){
			// エラーログ出力
			logger.error("setLogNumber error, sb=" + sb.toString());

			// 処理異常
			throw new CommonException("CMD004");
		}
		// 履歴ログデータ設定・出力準備
		LogHistoryModel lmodel = new LogHistoryModel(cWrtLog_cls.getLogNumber());
		// The history record uses the number from setLogNumber, which was checked just above; a
		// false return throws CMD004 before any file is written.
		lmodel.setLogDateTime(cWrtLog_cls.getDateForLogHistory());		// 実行日時
		lmodel.setMenuKind(cWrtLog_cls.INT_MENU_SYS);					// メニュー種別
		lmodel.setProcessKind(cWrtLog_cls.INT_PRO_NETINPUT);			// 処理種別
		// input.propsファイル書き込み
		String fname = "SYS_INPUT";	// 格納ファイル名指定
		// If the write fails, the history record is written with the fail result, an error entry
		// goes to the setup log, and CMD003 is thrown.
		try{
			// 引数はファイル名とStringBuffer
			fileAcc_cls.writeInProps(fname, sb);
		}catch(IOException e){
			// 処理結果を失敗とする
			lmodel.setResult(cWrtLog_cls.INT_RET_FAIL);
			// ログ書き込み
			cWrtLog_cls.writeHistoryLog(lmodel.getDataForCsv());
			// セットアップログに出力
			cWrtLog_cls.writeLog("SYS_LOGKEY", "SETUP_ERR_LOGFILE", "INPUTPROPSWRTNG");
			// エラーログ出力
			logger.error("input.props write error,fname=" + fname + ":sb=" + sb.toString());
			// 処理異常
			throw new CommonException("CMD003");
		}

		// propsファイル読み込み
		String strOpe = "SYS_SETUP";				// 読み込み対象ファイル指定
		// Current settings are read from SYS_SETUP; if the system model or the interface list
		// comes back null, the else branch throws SYS020.
		SystemNetworkModel model_set = fileAcc_cls.getNetworkPropsModel(strOpe);
		List list_set = new ArrayList();			// ifcfgデータリスト
		list_set = fileAcc_cls.getNetworkIfcfgPropsModel(strOpe);

		if(model_set != null &&
		   list_set != null ){
			// input.propsファイル読み込み
			do{
				// propsファイル読み込み
				strOpe = "SYS_INPUT";						// 読み込み対象ファイル指定
				// The after values are read back from the SYS_INPUT file just written, not taken
				// from sysModel, so the log and page show what the props file holds.
				SystemNetworkModel model_new = fileAcc_cls.getNetworkPropsModel(strOpe);
				List list_new = new ArrayList();			// ifcfgデータリスト
				list_new = fileAcc_cls.getNetworkIfcfgPropsModel(strOpe);

				// ログファイル書き込み
				// ログの整形
				// ローカル変数宣言
				int cnt = 0;					// リストのカウンタ
				// cnt is always the current list size, so each add at cnt++ appends; the result is
				// the start marker, [setup] lines, [input] lines and the end marker.
				List list_log = new ArrayList();// 設定値のログリスト

				// セットアップログ用にログリストの作成
				// 変更前設定値書き込み
				list_log.add(cnt++, "----- START SystemNetworkEntry  -----");
				list_log.add(cnt++, "[setup]" + model_set.getHostnameForProps());
				list_log.add(cnt++, "[setup]" + model_set.getDomainNameForProps());
				list_log.add(cnt++, "[setup]" + model_set.getDefaultGatewayForProps());
				list_log.add(cnt++, "[setup]" + model_set.getDnsPrimaryForProps());
				list_log.add(cnt++, "[setup]" + model_set.getDnsSecondaryForProps());
				for(int n=0; n<list_set.size(); n++){
					ifcfgModel = (SystemNetworkIfcfgModel)list_set.get(n);
					list_log.add(cnt++, "[setup]" + ifcfgModel.getIpForProps());
					list_log.add(cnt++, "[setup]" + ifcfgModel.getNetmaskForProps());
					list_log.add(cnt++, "[setup]" + ifcfgModel.getOnbootForProps());
					list_log.add(cnt++, "[setup]" + ifcfgModel.getNetworkForProps());
					list_log.add(cnt++, "[setup]" + ifcfgModel.getBroadcastForProps());
				}
				// 設定後設定値書き込み
				list_log.add(cnt++, "[input]" + model_new.getHostnameForProps());
				list_log.add(cnt++, "[input]" + model_new.getDomainNameForProps());
				list_log.add(cnt++, "[input]" + model_new.getDefaultGatewayForProps());
				list_log.add(cnt++, "[input]" + model_new.getDnsPrimaryForProps());
				list_log.add(cnt++, "[input]" + model_new.getDnsSecondaryForProps());
				for(int n=0; n<list_new.size(); n++){
					ifcfgModel = (SystemNetworkIfcfgModel)list_new.get(n);
					list_log.add(cnt++, "[input]" + ifcfgModel.getIpForProps());
					list_log.add(cnt++, "[input]" + ifcfgModel.getNetmaskForProps());
					list_log.add(cnt++, "[input]" + ifcfgModel.getOnbootForProps());
					list_log.add(cnt++, "[input]" + ifcfgModel.getNetworkForProps());
					list_log.add(cnt++, "[input]" + ifcfgModel.getBroadcastForProps());
				}
				// The same list_log is written to both SYS_LOGFILE and SETUP_LOGFILE, after the
				// history record marked as succeeded.
				list_log.add(cnt++, "----- End SystemNetworkEntry  -----");

				// 履歴ログを出力
				// 処理結果を正常とする
				lmodel.setResult(cWrtLog_cls.INT_RET_SUCCEED);
				// データ設定
				cWrtLog_cls.writeHistoryLog(lmodel.getDataForCsv());

				// セットアップログに出力
				cWrtLog_cls.writeLog("SYS_LOGFILE", list_log);
				// ローカルログフォーマットで出力
				cWrtLog_cls.writeLog("SETUP_LOGFILE", list_log);

				// JSPへ値を渡す
				req.setAttribute("SMS1", model_set);		// 変更前のsysデータを渡すためのModel
				req.setAttribute("SMS2", model_new);		// 変更後のsysデータを渡すためのModel
				req.setAttribute("SML1", list_set);			// 変更前のifconfigを渡すためのList
				req.setAttribute("SML2", list_new);			// 変更後のifconfigを渡すためのList
				// ETH_NUM for the result page is the size of the setup interface list, not the
				// input count.
				req.setAttribute("ETH_NUM", Integer.toString(list_set.size()));
				// The unconditional break makes the do-while body run exactly once.
				break;
			}while(true);
		}else{
			// セットアップログに出力
			cWrtLog_cls.writeLog("SYS_LOGKEY", "SETUP_ERR_LOGFILE", "SETUPPROPSSETNG");

			// エラーログ出力
			logger.error("getNetworkProps Error, strOpe=" + strOpe);

			// 処理異常
			throw new CommonException("SYS020");
		}

		ServletContext sc = config.getServletContext();							// ServletContextを取得
		// The forward happens only after both logs are written; every failure path before this
		// throws instead.
		sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SYSTEM_TOP")).forward(req, res);

		logger.info("SystemNetworkEntry End");
	}

	/**
	 * BroadcastとNetworkの値をセットして返す
	 * @param 入力されたIFCFGモデル
	 * @return IFCFGモデルリスト
	 */
	private List setNetworkBroadcast(List modelList){

		String broadcastBinary = "";	// Broadcastのバイナリ変換
		String networkBinary = "";		// Networkのバイナリ変換
		String netmaskBinary = "";		// Netmaskのバイナリ変換
		String ipBinary = "";			// IPのバイナリ変換
		String ipBinarySub = "";		// IPの変換;
		SystemNetworkIfcfgModel model = null;
		List list = new ArrayList();

		// Builds a new list in the same index order. Models with a blank IP or netmask are added
		// without network or broadcast values.
		for(int n=0; n<modelList.size(); n++){

			// The new model is replaced at once by the list element, so the returned list holds
			// the same model objects, updated in place.
			model = new SystemNetworkIfcfgModel(false, n);
			model = (SystemNetworkIfcfgModel)modelList.get(n);

			String strIp = model.getIp();
			String strNetmask = model.getNetmask();

			// IPまたはNETMASKが入力されていない場合、Broardcastの算出をせずにそのまま格納
			if(strIp.equals("") || strNetmask.equals("") ){
				list.add(n, model);
				continue;
			}

			// IPとNetmaskのバイナリ変換
			netmaskBinary = getBinary(strNetmask);
			// Both addresses must be four dotted octets so that each yields 32 bits; the bit loop
			// indexes ipBinary at the netmask's positions, and getDecimal reads exactly 32 bits.
			ipBinary = getBinary(strIp);

			// NetmaskとIPアドレスからBroadcastを求める
			broadcastBinary = "";
			networkBinary = "";

			for(int i=0;i<netmaskBinary.length();i++){

				// Netmaskがｎビット目が32bit表現で、1だった場合、ip address ｎbitをそのままbroadcastに入れる。
				// Netmaskがｎビット目が0だった場合、1をBroardcastに格納
				if(netmaskBinary.substring(i, i+1).equals("1")){

					// IPアドレスのn bit目をそのままipBinarySubに格納
					ipBinarySub = ipBinary.substring(i, i+1);

					//Broadcast
					broadcastBinary += ipBinarySub;

					//Network
					networkBinary += ipBinarySub;

				}else{
					//Netmaskのビットが0の場合、IPアドレスは考慮せず、Broadcastに1を格納する。
					broadcastBinary += "1";

					//Netmaskのビットが0の場合、IPアドレスは考慮せず、Networkに0を格納する。
					networkBinary += "0";

				}
			}

			// SystemNetworkIfcgModelにBroadcastを格納
			model.setBroadcast(getDecimal(broadcastBinary));
			// Network and broadcast are stored in dotted decimal, the same form as IP and netmask.
			model.setNetwork(getDecimal(networkBinary));

			// 入力値をログ出力
			logger.debug("[IN_DATA]NETWORK"+n+"="+model.getNetwork());
			logger.debug("[IN_DATA]BROADCAST"+n+"="+model.getBroadcast());

			// 格納
			list.add(n, model);
		}

		return list;
	}

	/**
	 * バイナリ形式を10進数に変換
	 * @param 32bit
	 * @return 10進数
	 */
	private String getDecimal(String param){

		String decimal = "";

		// Splits the first 32 characters into four 8-bit groups, each parsed in base 2, and joins
		// them with dots. For example, 11000000 10101000 00000001 00000000 becomes 192.168.1.0. A
		// string shorter than 32 characters throws StringIndexOutOfBoundsException.
		decimal += Integer.parseInt(param.substring(0, 8), 2);
		decimal += ".";
		decimal += Integer.parseInt(param.substring(8, 16), 2);
		decimal += ".";
		decimal += Integer.parseInt(param.substring(16, 24), 2);
		decimal += ".";
		decimal += Integer.parseInt(param.substring(24, 32), 2);

		return decimal;
	}

	/**
	 * 10進数をバイナリ形式に変換
	 * @param 10進数
	 * @return 32bit
	 */
	private String getBinary(String param){

		String str = "";//一時保存
		String binary = "";//出力用

		for( StringTokenizer st = new StringTokenizer(param,"."); st.hasMoreTokens();){

		    //各オクテットを2進数に変換
		    str = Integer.toBinaryString( Integer.parseInt( st.nextToken() ) ) ;

		    //8桁のビットが出来るまで
		    while( str.length() < 8) {
		        str = "0" + str ;
		    }

		    //バイナリをドットなしで連結
		    binary = binary + str;
		}

		return binary;

	}

}
