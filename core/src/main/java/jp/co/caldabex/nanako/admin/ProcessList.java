/*
 * Builds the process list page by running one status command per configured server, parsing each
 * reply into per-service entries, and deriving a server-wide status, colour and start/stop/restart
 * button keys. Servers are gathered in a fixed order (auth1, auth2, each GSB index up to
 * GSB_SVR_CNT, isb1, isb2); those with no configured name are skipped. Name, command and parameter
 * lists are filled together, so index i refers to the same server in every array and request
 * attribute built later. Once all results are stored as request attributes, the request is
 * forwarded to the list JSP. A success operation log is written only if no status command threw.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.BeanStrings;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.ProcessInfo;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * プロセス一覧表示。
 */
public class ProcessList extends CommonController {
	
	static Logger logger = Logger.getLogger(ProcessList.class.getName());

	/**
	 * カンマ
	 */
	private final static String DELIM_COMMA = ",";

	/**
	 * コロン
	 */
	private final static String DELIM_COLOGNE = ":";

	/**
	 * サーバからの値：動作中・正常
	 */
	private final static String PARAM_ON = "on";

	/**
	 * サーバからの値：停止中・正常
	 */
	private final static String PARAM_OFF = "off";

	/**
	 * サーバからの値：(停止中・)異常
	 */
	private final static String PARAM_ERROR = "ERROR";

	/**
	 * constructor
	 */
	public ProcessList() throws Exception {
		super("ProcessList");
	}
	
	/**
	 * The bundle is loaded once when the class initialises, using the admin locale, and it
	 * supplies every status label shown on the page.
	 */
	static ResourceBundle rbOpe = ResourceBundle.getBundle( "operation",Utilities.getAdminLocale());

	/**
	 * サーブレットがリクエストを処理する時に、コンテナによって呼び出されるメソッド。
	 * 通常はオーバライド<BR>
	 * エラーハンドリングはスーパークラス内で行う。 オーバライドされる場合もフレームワーク呼び出しは必須。
	 * 
	 * @param params リクエストパラメータ
	 * @param req <code>HttpServletRequest</code>
	 * @param res <code>HttpServletResponse</code>
	 * @param config サーブレットコンフィグ
	 * @exception IOException いろいろ
	 * @exception SQLException いろいろ
	 * @exception CommonException 共通例外
	 * @exception Exception 例外クラス
	 */
	@Override
	public void processRequest(final Hashtable params, final HttpServletRequest req, final HttpServletResponse res, final ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
		// スーパークラスの処理呼び出し
		super.processRequest(params, req, res, config);

		logger.debug(getClass().toString() + " :Start!");

		// セッション取得・ログインユーザ取得し、プロセスコントローラを所有
		HttpSession session = req.getSession(false);
		// getSession(false) never creates a session, so this depends on one already existing with
		// a LOGIN attribute; the login is used later for the operation and info logs.
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		// コマンドを使用するためにコマンドマネージャを取得
		CommandManager commandManager = CommandManager.getInstance();

		// CH版/IO版
		// サーバ名・パラメータ配列をチャイルド1とチャイルド2分設定
		// 配列の内容まで考慮し、定数扱いとする
		String[] authSvrName = new String[] { "AUTH1_SVR", "AUTH2_SVR" };
		// The GSB key arrays come from Utilities and are indexed from 0 up to GSB_SVR_CNT-1 below,
		// so both must have at least that many entries.
		String[] gsbSvrName = Utilities.getGsbSvrNameKeys("_SVR", true);
		String[] isbSvrName = new String[] { "ISB1_SVR", "ISB2_SVR" };
		String[] authSvrParams = new String[] { "auth1", "auth2" };
		String[] gsbSvrParams = Utilities.getGsbSvrNameKeys("", false);
		String[] isbSvrParams = new String[] { "isb1", "isb2" };
		String[] authCmd = new String[] { "process_status_auth1", "process_status_auth2" };
		String[] isbCmd = new String[] { "process_status_isb1", "process_status_isb2" };

		// チャイルド位置に存在するチャイルドの場合（propertiesにチャイルド名がNULLでない場合）は以下リストに格納する。
		List nameList = new ArrayList();
		// These three lists grow together, one element each per included server, which keeps their
		// indexes aligned.
		List cmdList = new ArrayList();
		List paramList = new ArrayList();
		// Integer.parseInt throws NumberFormatException if GSB_SVR_CNT is missing or not numeric,
		// which ends the request before any command runs.
		int gsbSvrCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
		// CHの設定からの繰り返し
		for (int i = 0; i < 2; i++) {
			// A server is included only when its property is set; with AUTH2_SVR unset, for
			// example, the first GSB server takes index 1.
			if (Utilities.getUserProperty(authSvrName[i]) != null) {
				// 設定NULL以外の場合、該当チャイルド・コマンド・パラメータを格納
				nameList.add(Utilities.getUserProperty(authSvrName[i]));
				cmdList.add(authCmd[i]);
				paramList.add(authSvrParams[i]);
			}
		}
		// GSBの最大数繰り返し
		for (int i = 0; i < gsbSvrCnt; i++) {
			if (Utilities.getUserProperty(gsbSvrName[i]) != null) {
				// 設定NULL以外の場合、該当チャイルド・コマンド・パラメータを格納
				nameList.add(Utilities.getGsbSvrName("_SVR", i + 1));
				// The GSB command key is built from the prefix and the 1-based server number,
				// whereas the name check above uses the 0-based array index.
				cmdList.add(Utilities.getGsbPropertyKey("CMD_process_status_gsb", i + 1, false));
				paramList.add(gsbSvrParams[i]);
			}
		}
		// ISBの設定からの繰り返し
		for (int i = 0; i < 2; i++) {
			if (Utilities.getUserProperty(isbSvrName[i]) != null) {
				// 設定NULL以外の場合、該当チャイルド・コマンド・パラメータを格納
				nameList.add(Utilities.getUserProperty(isbSvrName[i]));
				cmdList.add(isbCmd[i]);
				paramList.add(isbSvrParams[i]);
			}
		}
		// 物理名称リスト・ステータスコマンドリスト・パラメータ名リストをそれぞれ配列に移し替え
		int svrCnt = nameList.size();
		// Every per-server array is sized to the included servers and filled in list order, so it
		// can be passed to the JSP as a BeanStrings at the matching index.
		String[] svrName = new String[svrCnt];
		String[] svrParam = new String[svrCnt];

		String[] strStatus = new String[svrCnt];
		String[] strColor = new String[svrCnt];
		String[] strStartBtn = new String[svrCnt];
		String[] strStopBtn = new String[svrCnt];
		String[] strRestartBtn = new String[svrCnt];
		String[] serviceSize = new String[svrCnt];

		for (int i = 0; i < svrCnt; i++) {
			svrName[i] = (String) nameList.get(i);
			svrParam[i] = (String) paramList.get(i);

			// Blank defaults mean a server whose command fails or returns no data shows no status
			// text and no buttons.
			strStatus[i] = "";
			strColor[i] = "";
			strStartBtn[i] = "";
			strStopBtn[i] = "";
			strRestartBtn[i] = "";
			serviceSize[i] = "";
		}

		String strRet; //コマンド結果
		// true means no status command has failed; the catch below clears it, and that suppresses
		// the final success log.
		boolean errorFlag = true;
		
		// Gets exactly one element per server, in server order: a ProcessInfo[] when services were
		// parsed or on a command error, and a single ProcessInfo when there was no data.
		ArrayList processInfoList = new ArrayList();

		// プロセス情報取得
		for (int i = 0; i < svrCnt; i++) {
			try {
				// コマンド実行し、結果取得
				strRet = commandManager.doExecute((String) cmdList.get(i));
				logger.debug( (String)cmdList.get(i) + ":--->" + strRet);

				// 取得コマンドから配列を生成
				// データがないときはコマンドの結果に"#"しか取れない
				// この場合はトークンは生成せず、リストも追加しない
				if (!isNullOrEmpty(strRet)) {					

					// 末尾1文字削除：取得値の最後には「#」が付加されているため
					StringTokenizer strToken = new StringTokenizer(strRet.substring(0, strRet.length() - 1), DELIM_COMMA);

					// countTokens counts every token, including any after a malformed one, so SIZE
					// can be larger than the number of filled entries.
					serviceSize[i] = Integer.toString(strToken.countTokens());
					// サービス配列
					ProcessInfo[] serviceAry = new ProcessInfo[strToken.countTokens()];
					// ステータス更新用インデックス
					int index = 0;
					// 1=稼動中、2=停止中、3=停止済み、4=異常
					int flag = 0;

					// サービス数分の繰返し
					while (strToken.hasMoreTokens()) {
						// Example: the reply "web:on,db:off#" becomes "web:on,db:off" with two
						// tokens; web is marked operating (flag 1), then db raises the flag to 2,
						// so the server shows stopping and only the start button carries the
						// server key.
						String strService = strToken.nextToken();

						int delimPoint = strService.indexOf(DELIM_COLOGNE);
						// コロンを持たない場合は不正値とみなし、解析を打ち切る
						if (delimPoint == -1) {
							// Stopping here leaves the remaining slots of serviceAry null, and the
							// array is still added to the list below.
							break;
						}

						// サービス名と生死ステータスを分割
						String serviceName = strService.substring(0, delimPoint);
						String serviceState = strService.substring(delimPoint + 1);

						// 動作中判定
						if (serviceState.startsWith(PARAM_ON)) {
							serviceAry[index] = new ProcessInfo(serviceName, rbOpe.getString("lb.operation"), "#80ff80");

							// Flag levels only rise (1 on, 2 off, 3 ERROR, 4 other), so the most
							// severe state among the services sets the server's status and
							// buttons, whatever the order of the services.
							if (flag == 0) {
								flag = 1;

								strStatus[i] = rbOpe.getString("lb.operating");
								strColor[i] = "#80ff80";
								strStartBtn[i] = "";
								// Stop and restart buttons carry the server key (for example
								// auth1); an empty string hides a button.
								strStopBtn[i] = svrParam[i];
								strRestartBtn[i] = svrParam[i];
							}
						}
						// 停止中・正常判定
						else if (serviceState.startsWith(PARAM_OFF)) {
							serviceAry[index] = new ProcessInfo(serviceName, rbOpe.getString("lb.stop"), "#FF9900");

							// Replaces an operating status (flag 0 or 1) but never a more severe
							// one; only a cleanly stopped server gets a start button.
							if (flag <= 1) {
								flag = 2;

								strStatus[i] = rbOpe.getString("lb.stopping");
								strColor[i] = "#FF9900";
								strStartBtn[i] = svrParam[i];
								strStopBtn[i] = "";
								strRestartBtn[i] = "";
							}
						}
						// 停止中・異常判定
						else if (serviceState.startsWith(PARAM_ERROR)) {
							serviceAry[index] = new ProcessInfo(serviceName, rbOpe.getString("lb.stop"), "#FF9900");

							// ERROR gets the same stopping text and colour as off but ranks above
							// it and shows no buttons at all.
							if (flag <= 2) {
								flag = 3;

								strStatus[i] = rbOpe.getString("lb.stopping");
								strColor[i] = "#FF9900";
								strStartBtn[i] = "";
								strStopBtn[i] = "";
								strRestartBtn[i] = "";
							}
						}
						// 異常判定
						else {
							serviceAry[index] = new ProcessInfo(serviceName, rbOpe.getString("lb.trouble"), "#FF6666");

							// Any state that does not start with on, off or ERROR counts as a
							// fault, the highest level, and clears all buttons.
							if (flag <= 3) {
								flag = 4;

								strStatus[i] = rbOpe.getString("lb.existenceTrouble");
								strColor[i] = "#FF6666";
								strStartBtn[i] = "";
								strStopBtn[i] = "";
								strRestartBtn[i] = "";
							}
						}

						// インデックス更新
						index++;
					}

					// 全てのサービスの取得が完了したところで、リストへ追加
					processInfoList.add(serviceAry);
				}
				// コマンドの結果が"#"でデータがない異常時（一度も起動していない時など）
				else {
					// SIZE 0 plus a bare ProcessInfo lets the page tell a server with no data
					// apart from one that has services.
					serviceSize[i] = "0";
					processInfoList.add(new ProcessInfo());
				}
			}
			// 外部コマンド実行での異常
			catch (CommonException comex) {
				// A failed command still adds a one-entry list with a full-width space name and an
				// error label, so the indexes of later servers stay aligned.
				errorFlag = false;
				
				serviceSize[i] = "1";
				ProcessInfo[] info = new ProcessInfo[1]; 
				info[0] = new ProcessInfo("　",rbOpe.getString("lb.error"),"#FF3333");
				processInfoList.add(info);
				

				// 「管理サーバ内コマンド実行異常」のログ出力
				LogManager.writeOperationLog(	2, 
												new Timestamp(System.currentTimeMillis()), 
												"web", 
												login.getOrgLoginID(), 
												login.getGroupID(), 
												req.getRemoteAddr(), 
												"OA2101", 
												"OE0405", 
												(String)cmdList.get(i));
			}
		}

		// 画面遷移準備
		// 表示データの現在時刻、パラメータ、サービス数、サービス名リスト、サービス情報リスト、ステータス、ステータス色、ボタンを格納
		SimpleDateFormat simplF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The time is formatted with the server's default time zone when the page is built.
		req.setAttribute("TIME", simplF.format(new Date()));
		// KEY and NAME hold the parameter keys and display names in the same server order as LIST
		// and the status and button arrays.
		req.setAttribute("KEY", new BeanStrings(svrParam));
		req.setAttribute("SIZE", new BeanStrings(serviceSize));
		req.setAttribute("NAME", new BeanStrings(svrName));
		req.setAttribute("LIST", processInfoList);
		req.setAttribute("STATUS", new BeanStrings(strStatus));
		req.setAttribute("COLOR", new BeanStrings(strColor));
		req.setAttribute("START", new BeanStrings(strStartBtn));
		req.setAttribute("STOP", new BeanStrings(strStopBtn));
		req.setAttribute("RESTART", new BeanStrings(strRestartBtn));

		//ログインユーザID
		String strLogin_User_ID = login.getUserID();
		//ＷＨＥＲＥ文字列
		String strWhere = Utils.makeWhereString(login.getGroupID());
		//ログインユーザの権限ビット取得
		Privilege login_Privilege = new Privilege(strLogin_User_ID, strWhere);
		// The privilege bits for the logged-in user, scoped by a WHERE string built from the
		// user's group, decide whether the accounting mail button shows.
		BitSet privilegeBitset = login_Privilege.getBitset();
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();

		//アカウンティングメール項目の表示/非表示
		htBitset.put("ACCOUNTING_MAIL", display_privilege.getValid("accounting_mail_btn", privilegeBitset));

		// DISPLAY maps display keys to the results of getValid; only ACCOUNTING_MAIL is set here.
		req.setAttribute("DISPLAY", htBitset);

		
		// 画面遷移（RequestDispatcherを取得）
		try {
			// @アトリビュートの参照用ファクトリ
			ServletContext sc;
			sc = config.getServletContext();
			// プロセス一覧画面へ遷移
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PROCESS_LIST")).forward(req, res);
		} catch (Exception ex) {
			// A failed forward is printed and swallowed, so the info log and the operation log
			// below are still written.
			ex.printStackTrace();
		}
		
		// INFOログ出力
		// 処理終了
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() + "," + login.getGroupID());
		
		// 取得異常がなかった場合の「正常終了」のログ出力
		if (errorFlag) {
			// Written only when every status command completed; failures were already logged one
			// by one with OE0405 inside the loop.
			LogManager.writeOperationLog(	2, 
											new Timestamp(System.currentTimeMillis()), 
											"web", 
											login.getOrgLoginID(), 
											login.getGroupID(), 
											req.getRemoteAddr(), 
											"OA2101", 
											"OS0103", 
											"");
		}
	}
}
