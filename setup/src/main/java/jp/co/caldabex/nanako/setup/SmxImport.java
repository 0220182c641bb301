/*
 * Imports server settings from an uploaded Shift_JIS CSV. processRequest splits the text into
 * blocks whose first field starts with AUTH1_, AUTH2_, GSBn_ or ISBn_, and passes each block's
 * lines to the matching set...Model parser and to setCertModel. When every block is valid,
 * chkDuplication compares addresses and host names across all servers. If no errors remain, the
 * method logs the current setup settings, deletes the old input props files, has FileAccess write
 * new ones, and logs what was written. Progress HTML is streamed to the client throughout, and
 * closeHtml reports the outcome in hidden fields before writeLog stores the log lists. Instance
 * fields hold the shared state: err_flg, the log and error lists with their insertion counters,
 * and the duplicate-check tables, which the parsers and writeModelLog update as side effects.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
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
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.ProgressBarDisplay;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.CertModel;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.IsbModel;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.nanako.setup.model.PrimaryAuthModel;
import jp.co.caldabex.nanako.setup.model.SecondaryAuthModel;
import jp.co.caldabex.util.CSVTokenizer;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Request controller for the CSV import screen; a single processRequest call performs the whole
 * import and keeps its working state in the fields below.
 */
public class SmxImport extends CommonController {
	private Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Block prefixes: AUTH1_ and AUTH2_ are compared as six-character prefixes, while GSB and ISB
	 * must be followed by one digit and an underscore, as in GSB3_.
	 */
	private final String AUTH1 = "AUTH1_";			// 1次認証
	private final String AUTH2 = "AUTH2_";			// 2次認証
	private final String GSB = "GSB";			// GSB
	private final String ISB = "ISB";			// ISB

	/**
	 * Created in processRequest with PROGRESSMAX steps; progressHtml and closeHtml read their HTML
	 * fragments from it, so it must exist before either is called.
	 */
	private ProgressBarDisplay prog = null;
	/**
	 * Supplies log texts by key and writes the log files; processRequest creates it before the
	 * first entry is added.
	 */
	private WriteLog c_wrtLog = null;
	/**
	 * Created only in the write phase, where it reads the setup and input props and writes the new
	 * input props.
	 */
	private FileAccess fileAcc_cls = null;
	/**
	 * Set by any parse, validation, duplicate or write failure and not cleared again within
	 * processRequest. It also decides which counter writeModelLog updates and what closeHtml and
	 * writeLog report.
	 */
	private boolean err_flg = false;
	private List<String> listLogData = null;
	private List<String> listErrorData = null;
	/**
	 * Insertion positions for listLogData and listErrorData: each indexed add uses the current
	 * value and then advances it, and writeModelLog moves the one chosen by err_flg past the
	 * entries it inserted.
	 */
	private int logcnt = 0;
	private int logerrcnt = 0;
	/**
	 * Total steps given to ProgressBarDisplay; processRequest pads the bar up to 4 after
	 * validation and up to 8 after writing.
	 */
	private final int PROGRESSMAX = 8;		// プログレスバーの進捗最大
	/**
	 * Empty means no code yet. It becomes em.importset for validation or duplicate errors, or
	 * em.importwrite at the end when an error occurred without a code; closeHtml writes it as the
	 * ERRORCODE hidden field.
	 */
	private String strErrorCode = "";
	/**
	 * Advanced only inside the two padding loops in processRequest, not by the per-server progress
	 * calls, so each loop keeps calling progressHtml until the count reaches its target.
	 */
	private int progcnt = 0;
	private final int CSVCNTMAX = 2;
	/**
	 * Keys of every setting whose value collided with another setting, e.g. AUTH1_IP and GSB1_IP
	 * for a shared address; chkDuplication fills it and processRequest reads it afterwards.
	 */
	private Hashtable retTable = null;		// 重複チェック用
	/**
	 * Maps each value seen so far to the key of the first setting that had it; chkDuplication
	 * rebuilds it on each call.
	 */
	private Hashtable chkTable = null;		// 関連チェック用


	public SmxImport() throws Exception {
		super("SmxImport");
	}

	public void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Runs the whole import for one upload: session checks, the page head, block-by-block parsing
	 * and validation, the duplicate check, then writing and logging. Parse, validation and write
	 * failures do not throw; they set err_flg and strErrorCode, which closeHtml reports.
	 */
	public void processRequest(Hashtable params,
	HttpServletRequest req, HttpServletResponse res,
	ServletConfig config)
	throws ServletException, IOException, CommonException, Exception {
		// The superclass call runs first; urlParameters, read below for the uploaded file, is
		// inherited from CommonController.
		super.processRequest(params, req, res, config);
		logger.info("SmxImport start");
		// Used only for debug output; the file content itself comes from urlParameters.
		String filename = (String)params.get("CSVNAME");
		logger.debug("filename=" + filename);

		// getSession(false) returns null instead of creating a session, so a missing session and a
		// missing LOGIN attribute both end in SYS005 before anything is written. This check also
		// means session is non-null where attributes are removed on success.
		HttpSession session = req.getSession(false);
		String loginStr = (session == null) ? null : (String)session.getAttribute("LOGIN");
		if(loginStr == null){
			throw new CommonException("SYS005");
		}
		// ファイルをバイナリデータとして取り込み、バイト配列をString型に変換
		Hashtable htFile = (Hashtable)urlParameters.get("CSVFILE");
		// The uploaded part is a table whose content entry holds the raw bytes of the CSV.
		byte b[] = (byte[])htFile.get("content");

		// The upload is decoded as Shift_JIS, while the page below is sent as EUC-JP.
		String strData = new String(b, 0, b.length,"SJIS");	//入力文字列

		// Both \r and \n act as delimiters and runs of them collapse, so CRLF and LF files split
		// the same way and blank lines never become tokens.
		StringTokenizer tknData = new StringTokenizer(strData, "\r\n");		//行分解

		logger.debug("strData size=" + strData.length());

		logger.debug("strData=" + strData);
		logger.debug("strData line=" + tknData.countTokens());

		ServletContext context = config.getServletContext();
		// A missing SERVER attribute is treated as a session timeout and raises SYS005 before any
		// output starts.
		String strServer = (String)context.getAttribute("SERVER"); //サーバタイプの取得
		// セッションタイムアウト時の対応
		if(strServer == null){
			throw new CommonException("SYS005");
		}

		// プログレス画面の表示
		prog = new ProgressBarDisplay(PROGRESSMAX,req.getLocale());
		// システムが抱える最上位のサーバの種類(auth1,manager等)とJSPファイルとの整合性を取る対応
		prog.setDataHTML("SMXIMPORT",strServer);

		// ヘッダ部のHTMLをクライアントへ書き出す
		res.setContentType("text/html;charset=euc-jp");
		List htmlHead = prog.getlistHTMLHead();
		PrintWriter out = res.getWriter();
		for(int cnt = 0; cnt < htmlHead.size(); ++cnt){
			out.println( (String)htmlHead.get(cnt) );
		}

		// Flushing commits the response, so the client sees the page head while the import runs;
		// from here on the method reports its outcome through the hidden fields written by
		// closeHtml.
		res.flushBuffer();

		c_wrtLog = new WriteLog();
		listLogData = new ArrayList<String>();
		listErrorData = new ArrayList<String>();
		// ログキー番号取得
		if(!c_wrtLog.setLogNumber()){
		}
		// SMXインポート開始ログ
		listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","SMX_IMPORT_START"));

		// validationチェック開始
		listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","VALIDATION_CHECK_START"));

		// Only OutOfMemoryError is caught here; it sets err_flg so that closeHtml and writeLog
		// still run.
		try{
			// Results carried across blocks: a later AUTH1_ or AUTH2_ block replaces the earlier
			// model, while GSB and ISB models are appended, with gList/cgList and iList/ciList
			// kept index-aligned so that entry i of each pair describes the same server.
			PrimaryAuthModel p_model = null;
			SecondaryAuthModel s_model = null;
			CertModel cp_model = null;
			CertModel cs_model = null;
			List<GsbModel> gList = new ArrayList<GsbModel>();
			List<IsbModel> iList = new ArrayList<IsbModel>();
			List<CertModel> cgList = new ArrayList<CertModel>();
			List<CertModel> ciList = new ArrayList<CertModel>();

			// An empty upload skips parsing and is recorded as IMPORT_NO_DATA.
			if( b.length > 0){
				// Each pass of this outer loop reads the first line of a block; any fatal error
				// breaks out through this label, and the remaining lines are not read.
				LINE_LOOP:
				while(tknData.hasMoreElements()) {
					// Lines of the current block, shared by the server parser and setCertModel.
					List<String> list = new ArrayList<String>();
					String lineData = tknData.nextToken();		//文字列を1行ごとに読み込む
					String strDataServ = "";
					int serverNum = 0;
					int periodNum = 0;

					logger.debug("lineData=" + lineData);
					CSVTokenizer csvToken = new CSVTokenizer(lineData);
					String tmpStrData = csvToken.nextToken();
					logger.debug("tmpStrData=" + tmpStrData);

					// 空の場合とｃｓｖファイルのコメント行は飛ばす
					if (tmpStrData.equals("") || tmpStrData.startsWith("#")){
						// Between blocks, lines whose first field is empty, such as ",value", or
						// starts with # are skipped.
						continue;
					}
					// 1次認証、２次認証の判断。GSBとISBはサーバ番号の後に"_"が続くか判断
					if (tmpStrData.startsWith(AUTH1) || tmpStrData.startsWith(AUTH2)) {
						// For AUTH1_ and AUTH2_ the block prefix is the first six characters, e.g.
						// AUTH2_HOST gives AUTH2_.
						periodNum = 6;		// 6文字までのデータ比較用
						strDataServ = tmpStrData.substring(0,periodNum);
					} else if(tmpStrData.startsWith(GSB) || tmpStrData.startsWith(ISB)) {
						// GSB and ISB keys need a one-digit server number and then an underscore:
						// GSB3_IP gives serverNum 3 and prefix GSB3_. GSB12_IP fails because its
						// fifth character is 2, and GSBx_IP fails in Integer.valueOf; both leave
						// strDataServ empty.
						try {
							serverNum = Integer.valueOf(tmpStrData.substring(3,4));
							if( tmpStrData.substring(4,5).equals("_")){
								periodNum = 5;		// 5文字までのデータ比較用
								strDataServ = tmpStrData.substring(0,periodNum);
							}
							else{
								logger.error("Input data format error:GSB or ISB");
							}
						} catch(NumberFormatException e) {
							logger.error("Input data format error:strServer");
						}
					} else {
						logger.error("Input data format error:strServer");
					}
					logger.debug("[INPUT_DATA] = periodNum=" + periodNum);
					logger.debug("[INPUT_DATA] = serverNum=" + serverNum);
					logger.debug("[INPUT_DATA] = strDataServ=" + strDataServ);
					// An empty prefix means the first line of a block was not recognised; it is
					// logged as SERVERKINDNG and the whole read loop stops.
					if( strDataServ.equals("")){
						err_flg = true;
						listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","SERVERKINDNG"));
						listErrorData.add(logerrcnt++,"[ERROR-DATA]" + lineData);
						break;			// 読込ループから抜ける
					}

					GsbModel g_model = null;
					IsbModel i_model = null;
					CertModel c_model = null;
					boolean firstData_flg = true;	// ServerTypeが決まった後初めてループが動いた時だけ true
					// Collects the block: lines whose first field starts with the block prefix are
					// appended until a line starting with end appears or the input runs out. The
					// model for that prefix is then built once and the inner loop ends.
					while(true) {
						// 残りの行がない場合はそこまでの行でモデルを作成する
						if(tknData.hasMoreElements()) {
							logger.debug("lineData=" + lineData);
							// 2回目以降は次の行を読み込む
							if (firstData_flg){
								// Only the first pass skips reading, because the outer loop has
								// already taken the block's first line and that line must itself
								// be appended.
								firstData_flg = false;
							} else {
								lineData = tknData.nextToken();		//文字列を1行ごとに読み込む
							}
							CSVTokenizer csvTokenLoop = new CSVTokenizer(lineData);
							String tmpStrDataLoop = csvTokenLoop.nextToken();
							logger.debug("tmpStrDataLoop=" + tmpStrDataLoop);
							// Comment lines inside a block are skipped; continue returns to the
							// top, where the next line is read.
							if (lineData.startsWith("#")) continue;

							// Matching lines are kept whole, key and value, for the parsers.
							if (tmpStrDataLoop.startsWith(strDataServ)) {
								list.add(lineData);
								//次読み込みループ開始
								continue;
							} else if(!tmpStrDataLoop.startsWith("end")) {
								// 決まったサーバデータ以外のサーバタイプが来た時
								err_flg = true;
								// A line of another server type before the end line is logged as
								// SERVERKINDNG and dropped, and collection goes on; err_flg then
								// blocks the write phase even though this block is still parsed.
								listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","SERVERKINDNG"));
								listErrorData.add(logerrcnt++,"[ERRORDATA]" + lineData);
								continue;
							} else {
								// An end line closes the block: control falls through to model
								// building, and the end line is not added to the list.
								;// "end***"が来た時は特に処理はしない。
							}
						}

						// AUTH1_ block: the primary model must be complete and carry no recorded
						// errors, and its host and domain then seed the certificate model parsed
						// from the same lines. Any failure sets err_flg and stops reading.
						if (strDataServ.startsWith(AUTH1)) {
							p_model = setPrimaryAuthModel(list);
							// A null model means the parser has already logged the reason.
							if (p_model == null) {
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// １次認証のエラーチェック
							if( p_model.getErrList().getErrorSize() > 0){
								// Errors recorded in the model's own error list are logged with
								// their code, followed by every line of the block.
								listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_NG") + ":CODE=" + p_model.getErrList().getErrorCode());
								for(int i = 0; i < list.size(); i++) {
									listErrorData.add(logerrcnt++,"[ERRORDATA]" + list.get(i));
								}
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							cp_model = setCertModel(list, p_model.getHostname(), p_model.getDomainName());
							if (cp_model == null) {
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーチェック
							if( cp_model.getErrList().getErrorSize() > 0){
								listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_NG") + ":CODE=" + cp_model.getErrList().getErrorCode());
								for(int i = 0; i < list.size(); i++) {
									listErrorData.add(logerrcnt++,"[ERRORDATA]" + list.get(i));
								}
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーがなければデータ出力
							if(!err_flg){
								// No [DATA] entry or progress step is added once an earlier block
								// has failed.
								listLogData.add("[DATA]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_OK") + ":SERVER=AUTH1");
								progressHtml(res,out);
							}
							break;			// while -- ifから抜ける
						} else if (strDataServ.startsWith(AUTH2)) {
							// AUTH2_ blocks go through the same checks as AUTH1_ and produce
							// s_model and cs_model.
							s_model = setSecondaryAuthModel(list);
							if (s_model == null) {
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// ２次認証のエラーチェック
							if( s_model.getErrList().getErrorSize() > 0){
								listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_NG") + ":CODE=" + s_model.getErrList().getErrorCode());
								for(int i = 0; i < list.size(); i++) {
									listErrorData.add(logerrcnt++,"[ERRORDATA]" + list.get(i));
								}
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							cs_model = setCertModel(list, s_model.getHostname(), s_model.getDomainName());
							if (cs_model == null) {
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーチェック
							if( cs_model.getErrList().getErrorSize() > 0){
								listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_NG") + ":CODE=" + cs_model.getErrList().getErrorCode());
								for(int i = 0; i < list.size(); i++) {
									listErrorData.add(logerrcnt++,"[ERRORDATA]" + list.get(i));
								}
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーがなければデータ出力
							if(!err_flg){
								listLogData.add("[DATA]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_OK") + ":SERVER=AUTH2");
								progressHtml(res,out);
							}
							break;			// while -- ifから抜ける
						} else if (strDataServ.startsWith(GSB)) {
							// GSB blocks are numbered by serverNum; their certificate model uses
							// the fqdn overload, so a non-null FQDN is passed to CertModel in
							// place of host and domain.
							g_model = setGsbModel(list, serverNum);
							if (g_model == null) {
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーチェック
							if( g_model.getErrList().getErrorSize() > 0){
								listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_NG") + ":GSBNUM=" + serverNum + ":CODE=" + g_model.getErrList().getErrorCode());
								for(int i = 0; i < list.size(); i++) {
									listErrorData.add(logerrcnt++,"[ERRORDATA]" + list.get(i));
								}
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							c_model = setCertModel(list, g_model.getHostname(), g_model.getDomainName(), g_model.getFqdn());
							if (c_model == null) {
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーチェック
							if( c_model.getErrList().getErrorSize() > 0){
								listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_NG") + ":GSBNUM=" + serverNum + ":CODE=" + c_model.getErrList().getErrorCode());
								for(int i = 0; i < list.size(); i++) {
									listErrorData.add(logerrcnt++,"[ERRORDATA]" + list.get(i));
								}
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーがなければデータ出力
							if(!err_flg){
								// Only the first valid GSB block adds a progress step and a [DATA]
								// entry, so all GSB blocks together count as one step.
								if (gList.size() == 0){
									progressHtml(res,out);
									listLogData.add("[DATA]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_OK") + ":SERVER=GSB" + serverNum);
								}
							}
							// Appended even when err_flg was set earlier, which keeps gList and
							// cgList aligned.
							gList.add(gList.size(), g_model);
							cgList.add(cgList.size(), c_model);
							break;			// while -- ifから抜ける
						} else if (strDataServ.startsWith(ISB)) {
							// ISB blocks use the host-and-domain certificate overload and
							// otherwise mirror the GSB branch, including a single progress step
							// for all ISB blocks.
							i_model = setIsbModel(list, serverNum);
							if (i_model == null) {
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーチェック
							if( i_model.getErrList().getErrorSize() > 0){
								listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_NG") + ":ISBNUM=" + serverNum + ":CODE=" + i_model.getErrList().getErrorCode());
								for(int i = 0; i < list.size(); i++) {
									listErrorData.add(logerrcnt++,"[ERRORDATA]" + list.get(i));
								}
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							c_model = setCertModel(list, i_model.getHostname(), i_model.getDomainName());
							if (c_model == null) {
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーチェック
							if( c_model.getErrList().getErrorSize() > 0){
								listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_NG") + ":ISBNUM=" + serverNum + ":CODE=" + c_model.getErrList().getErrorCode());
								for(int i = 0; i < list.size(); i++) {
									listErrorData.add(logerrcnt++,"[ERRORDATA]" + list.get(i));
								}
								err_flg = true;
								break LINE_LOOP;			// 読込ループから抜ける
							}
							// エラーがなければデータ出力
							if(!err_flg){
								if (iList.size() == 0){
									progressHtml(res,out);
									listLogData.add("[DATA]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_OK") + ":SERVER=ISB" + serverNum);
								}
							}
							iList.add(iList.size(), i_model);
							ciList.add(ciList.size(), c_model);
							break;			// while -- ifから抜ける
						}
						break;
					}		// while(true)
				}		// while(tknData.hasMoreElements())
			}
			else{	// if(b.length >0)
				listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_NO_DATA"));
				err_flg = true;
			}
			// Any parse or validation error skips both the duplicate check and the write phase.
			if(err_flg){
				strErrorCode = "em.importset";		// 1サーバ以上の入力データエラーがある場合
			}
			else{
				// 重複IPアドレスチェック
				chkDuplication(p_model, s_model, gList, iList);
				// chkDuplication above runs only when every block parsed cleanly and rebuilds
				// retTable, so this size reflects the current data only.
				if (retTable.size() > 0){
					strErrorCode = "em.importset";		// サーバタイプ間、設定内容のエラーがある場合
					err_flg = true;
					// Each colliding key gets its own IMPORT_VALID_DUP_NG entry, in the
					// Hashtable's enumeration order.
					Enumeration e = retTable.keys();
					while (e.hasMoreElements()){
						listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_VALID_DUP_NG") + ":" + (String)e.nextElement());
					}
				} else {
					// Pads the bar until progcnt reaches 4; the per-server progress calls above do
					// not move progcnt.
					while(progcnt < 4){
						progressHtml(res,out);
						progcnt++;
					}
				}
			}
			logger.debug("err_flg =" + Boolean.toString(err_flg));
			if(!err_flg){
				listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","VALIDATION_CHECK_END"));
				// 設定ファイルの読み取り
				fileAcc_cls = new FileAccess();
				PrimaryAuthModel setpmodel = fileAcc_cls.getPrimaryAuthPropsModel("setup");
				SecondaryAuthModel setsmodel = fileAcc_cls.getSecondaryAuthPropsModel("setup");
				List<GsbModel> setgList = fileAcc_cls.getGsbPropsModel("setup");
				List<IsbModel> setiList = fileAcc_cls.getIsbPropsModel("setup");
				List<CertModel> setcList = fileAcc_cls.getCertPropsModelList("setup");

				// 出力用Listの作成( 1次認証(1), 2次認証(1), GSB(8), ISB(2) の順)
				List<CertModel> logCertList = new ArrayList<CertModel>();
				// logCertList has a fixed slot layout for writeModelLog: 0 AUTH1, 1 AUTH2, 2 to 9
				// GSB1 to GSB8, 10 and 11 ISB1 and ISB2, with an empty CertModel wherever no
				// server was imported. It is used only when a write fails, which needs p_model,
				// and cp_model is then set, so slot 0 is filled.
				int certcnt = 0;
				if(cp_model != null) logCertList.add(certcnt++,cp_model);
				if(cs_model != null){
					logCertList.add(cs_model);
				}
				else{
					logCertList.add(new CertModel());
				}
				int gsbcnt = 0;
				// For slot GSBn the search looks for the model whose getGsbNum() is n, continuing
				// from where the previous slot's search stopped, and takes its certificate from
				// cgList at the same index; if none is found, the slot gets an empty CertModel.
				for(int i = 0; i < 8; ++i){
					for(; gsbcnt < gList.size(); ++gsbcnt){
						GsbModel gm = gList.get(gsbcnt);
						if (gm.getGsbNum() == i+1) break;
					}
					if(gsbcnt < gList.size()){
						logCertList.add(cgList.get(gsbcnt));
					}
					else{
						logCertList.add(new CertModel());
					}
				}
				int isbcnt = 0;
				// The two ISB slots are filled the same way from iList and ciList.
				for(int i = 0; i < 2; ++i){
					for(; isbcnt < iList.size(); ++isbcnt){
						IsbModel im = iList.get(isbcnt);
						if (im.getIsbNum() == i+1) break;
					}
					if(isbcnt < iList.size()){
						logCertList.add(ciList.get(isbcnt));
					}
					else{
						logCertList.add(new CertModel());
					}
				}

				// 現在の設定情報をログに出力
				listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","BACKUP_PRINT_START"));
				// Logs the settings read from setup; writeModelLog expects setcList in the same
				// twelve-slot layout and advances logcnt, because err_flg is false here.
				writeModelLog(listLogData, logcnt, setpmodel, setsmodel, setgList, setiList, setcList);
				listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","BACKUP_PRINT_END"));

				// 設定ファイルの書き込み
				listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","DATA_WRITE_START"));
				// Every possible input props file is deleted first, one each for AUTH1, AUTH2,
				// GSB1 to GSB8 and ISB1 to ISB2, so a server missing from this import keeps no
				// file from an earlier one. Paths are SETUP_HOME followed directly by the name,
				// e.g. gsb3_input.props.
				String strDir = Utilities.getApplProperty("SETUP_HOME");
				// インプットデータが既にある場合削除する
				fileAcc_cls.fileDelete(strDir + "auth1" + "_" + "input" + ".props");
				fileAcc_cls.fileDelete(strDir + "auth2" + "_" + "input" + ".props");
				for(int gsbNo=1;gsbNo < 8 + 1; gsbNo++){
					fileAcc_cls.fileDelete(strDir + GSB.toLowerCase() + gsbNo + "_" + "input" + ".props");
				}
				for(int isbNo=1;isbNo < 2 + 1; isbNo++){
					fileAcc_cls.fileDelete(strDir + ISB.toLowerCase() + isbNo + "_" + "input" + ".props");
				}

				// 証明書の第二引数作成時に必要な情報を出力情報に追加する
				if(p_model != null){
					// MakeCertView on the primary certificate is set to true only when the
					// FIRSTFLAG context attribute exists; otherwise it keeps the value it had
					// after parsing.
					boolean checkFirst = false;
					ServletContext sc = config.getServletContext();
					String strFirstFlag = (String)sc.getAttribute("FIRSTFLAG");
					if(strFirstFlag == null){
						checkFirst = true;
					}
					if(!checkFirst){
						cp_model.setMakeCertView(true);
					}
					logger.debug("[DATA]Primary-MakeCertView:"+cp_model.getMakeCertView());
				}
				// The secondary certificate is marked when both host name and domain equal those
				// in the current setup, and only if setup holds a secondary model.
				if(s_model != null && setsmodel != null){
					if (setsmodel.getHostname().equals(s_model.getHostname())
					&&  setsmodel.getDomainName().equals(s_model.getDomainName())){
						cs_model.setMakeCertView(true);
					}
					logger.debug("[DATA]Secondary-MakeCertView:"+cs_model.getMakeCertView());
				}
				// GSB models are compared with the setup list by list position, not by GSB number,
				// over the shorter of the two lists; a match on host and domain marks that
				// certificate in cgList.
				if(gList.size() > 0 && cgList.size() > 0 && setgList.size() > 0){
					for(int i = 0; i < gList.size() && i < setgList.size(); ++i){
						GsbModel inpmodel = gList.get(i);
						GsbModel setmodel = setgList.get(i);
						CertModel model = cgList.get(i);
						if (inpmodel.getHostname().equals(setmodel.getHostname())
						&&  inpmodel.getDomainName().equals(setmodel.getDomainName())){
							model.setMakeCertView(true);
							cgList.set(i, model);
						}
						logger.debug("[DATA]"+GSB+i+1+"MakeCertView:"+model.getMakeCertView());
					}
				}
				// ISB models are compared with the setup list by position in the same way, marking
				// certificates in ciList.
				if(iList.size() > 0 && ciList.size() > 0 && setiList.size() > 0){
					for(int i = 0; i < iList.size() && i < setiList.size(); ++i){
						IsbModel inpmodel = iList.get(i);
						IsbModel setmodel = setiList.get(i);
						CertModel model = ciList.get(i);
						if (inpmodel.getHostname().equals(setmodel.getHostname())
						&&  inpmodel.getDomainName().equals(setmodel.getDomainName())){
							model.setMakeCertView(true);
							ciList.set(i, model);
						}
						logger.debug("[DATA]"+ISB+i+1+"MakeCertView:"+model.getMakeCertView());
					}
				}

				// AUTH1 is written first and is required: without p_model err_flg is set, nothing
				// is written, and the run ends with em.importwrite.
				if(p_model != null){
					if (fileAcc_cls.writeAuthModel(true,p_model,s_model,gList,iList,cp_model,"input"+".props")){
						listLogData.add(logcnt++,"[DATA]SERVER=AUTH1:" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_WRT_OK"));
						progressHtml(res,out);
					}
					else{
						err_flg = true;
						listErrorData.add(logerrcnt++,"[ERROR]SERVER=AUTH1:" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_WRT_NG"));
						listErrorData.add(logerrcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","WRITE_ERR_START"));
						// err_flg was set just before this call, so writeModelLog inserts at
						// logerrcnt and advances it; the input models are logged with logCertList.
						writeModelLog(listErrorData, logerrcnt, p_model, s_model, gList, iList, logCertList);
						listErrorData.add(logerrcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","WRITE_ERR_END"));
					}
				}
				else{
					err_flg = true;
				}

				// AUTH2 is written only after AUTH1 succeeded, and each later write is skipped
				// once err_flg is set.
				if (s_model != null && p_model != null && !err_flg){
					if (fileAcc_cls.writeAuthModel(false,p_model,s_model,gList,iList,cs_model,"input"+".props")){
						listLogData.add(logcnt++,"[DATA]SERVER=AUTH2:" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_WRT_OK"));
						progressHtml(res,out);
					}
					else{
						err_flg = true;
						listErrorData.add(logerrcnt++,"[ERROR]SERVER=AUTH2:" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_WRT_NG"));
						listErrorData.add(logerrcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","WRITE_ERR_START"));
						writeModelLog(listErrorData, logerrcnt, p_model, s_model, gList, iList, logCertList);
						listErrorData.add(logerrcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","WRITE_ERR_END"));
					}
				}

				if (gList.size() > 0 && cgList.size() > 0 && !err_flg){
					try{
						// writeGsbModel reports failure by throwing CommonException; on success
						// one [DATA] entry and one progress step are added per GSB model.
						fileAcc_cls.writeGsbModel(p_model, s_model, gList, cgList, "input"+".props");
						for(int i = 0; i < gList.size(); ++i){
							GsbModel gTmp = gList.get(i);
							listLogData.add(logcnt++,"[DATA]SERVER=GSB" + gTmp.getGsbNum() + ":" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_WRT_OK"));
							progressHtml(res,out);
						}
					} catch(CommonException ex) {
							err_flg = true;
							listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_WRT_NG") + ":Cause=" + ex.getErrorCode());
							listErrorData.add(logerrcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","WRITE_ERR_START"));
							writeModelLog(listErrorData, logerrcnt, p_model, s_model, gList, iList, logCertList);
							listErrorData.add(logerrcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","WRITE_ERR_END"));
					}
				}

				if (iList.size() > 0 && ciList.size() > 0 && !err_flg){
					try{
						// ISB files are written the same way, only after the GSB write succeeded
						// or was not needed.
						fileAcc_cls.writeIsbModel(p_model, s_model, iList, ciList, "input"+".props");
						for(int i = 0; i < iList.size(); ++i){
							IsbModel iTmp = iList.get(i);
							listLogData.add(logcnt++,"[DATA]SERVER=ISB" + iTmp.getIsbNum() + ":" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_WRT_OK"));
							progressHtml(res,out);
						}
					} catch(CommonException ex) {
							err_flg = true;
							listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_WRT_NG") + ":Cause=" + ex.getErrorCode());
							listErrorData.add(logerrcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","WRITE_ERR_START"));
							writeModelLog(listErrorData, logerrcnt, p_model, s_model, gList, iList, logCertList);
							listErrorData.add(logerrcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","WRITE_ERR_END"));
					}
				}

				if(!err_flg){
					listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","DATA_WRITE_END"));
					// 登録する情報をログに出力
					listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","INPUT_DATA_PRINT_START"));
					// Re-reads what was just written under the name input and logs it, so the log
					// shows the stored values.
					PrimaryAuthModel inppmodel = fileAcc_cls.getPrimaryAuthPropsModel("input");
					SecondaryAuthModel inpsmodel = fileAcc_cls.getSecondaryAuthPropsModel("input");
					List<GsbModel> inpgList = fileAcc_cls.getGsbPropsModel("input");
					List<IsbModel> inpiList = fileAcc_cls.getIsbPropsModel("input");
					List<CertModel> inpcList = fileAcc_cls.getCertPropsModelList("input");
					writeModelLog(listLogData, logcnt, inppmodel, inpsmodel, inpgList, inpiList, inpcList);
					// Pads the bar until progcnt reaches 8, four steps beyond the validation
					// padding.
					while(progcnt < 8){
						progressHtml(res,out);
						progcnt++;
					}
					listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","INPUT_DATA_PRINT_END"));
					listLogData.add(logcnt++,c_wrtLog.getLogKeyData("SMX_LOGKEY","SMX_IMPORT_END"));
				}
			}
		}catch(OutOfMemoryError om){
			// Running out of memory while parsing or writing is recorded as an IMPORT_WRT_NG entry
			// and, unless a code is already set, ends as em.importwrite.
			err_flg = true;
			listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","IMPORT_WRT_NG") + ":Cause=" + om.getMessage());
			om.printStackTrace();
		}
		// A failure without a code from validation gets em.importwrite; the LICENSE_MODEL and
		// PWDMODEL session attributes are removed only after a successful run.
		if (err_flg && strErrorCode.equals("")) strErrorCode = "em.importwrite";
		else if(!err_flg){		// 成功したらセッション削除
			session.removeAttribute("LICENSE_MODEL");
			session.removeAttribute("PWDMODEL");
		}
		// closeHtml runs before writeLog, so the client receives the outcome before the log files
		// are written.
		closeHtml(res,out);
		writeLog();

		logger.info("SmxImport end");
	}


	// ログファイル書き込み
	private void writeLog(){
		// 履歴ログ
		LogHistoryModel logmodel = new LogHistoryModel( c_wrtLog.getLogNumber() );
		// Builds one history record for this run, keyed by the log number from WriteLog and tagged
		// with the SMX menu and import process codes.
		logmodel.setLogDateTime( c_wrtLog.getDateForLogHistory() );
		logmodel.setMenuKind( c_wrtLog.INT_MENU_SMX );
		logmodel.setProcessKind( c_wrtLog.INT_PRO_SMXIMPORT );

		// listLogData goes to both the SMX log and the setup log on every run; on failure
		// listErrorData is also written to the SMX log and the setup error log, and the history
		// result is set to fail.
		c_wrtLog.writeLog("SMX_LOGFILE",listLogData);
		c_wrtLog.writeLog("SETUP_LOGFILE",listLogData);
		if( err_flg){
			// エラーログファイル書き込み
			c_wrtLog.writeLog("SMX_LOGFILE",listErrorData);
			c_wrtLog.writeLog("SETUP_ERR_LOGFILE",listErrorData);
			// 履歴ログデータセット
			logmodel.setResult( c_wrtLog.INT_RET_FAIL );
		}
		else{
			// 履歴ログデータセット
			logmodel.setResult( c_wrtLog.INT_RET_SUCCEED );
		}
		// The history entry is written last, as a CSV row, once its result is set.
		c_wrtLog.writeHistoryLog(logmodel.getDataForCsv());
	}

	// プログレスバー表示用HTMLをクライアントへ出力
	private void progressHtml(HttpServletResponse res, PrintWriter out)
	throws IOException{
		// Each call writes one batch of progress lines from ProgressBarDisplay and flushes at
		// once, so the client sees every step as it happens.
		List htmlProgress = prog.getstrReportLine();
		for(int cnt = 0; cnt < htmlProgress.size(); ++cnt){
			out.println((String)htmlProgress.get(cnt));
		}
		res.flushBuffer();
	}

	// フッダ部のHTMLをクライアントへ書き出す
	private void closeHtml(HttpServletResponse res, PrintWriter out){
		// フッダ部のHTML作成
		out.print("<INPUT TYPE=HIDDEN NAME=\"ERRORFLAG\" VALUE=\"");
		// ERRORFLAG carries true or false and ERRORCODE carries strErrorCode, empty on success,
		// for the footer page to read.
		out.print(Boolean.toString(err_flg));
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"ERRORCODE\" VALUE=\"");
		out.print(strErrorCode);
		out.println("\">");
		List htmlFoot = prog.getlistHTMLFoot();		// JSPファイルにエラー有無を渡す

		for(int cnt = 0; cnt < htmlFoot.size(); ++cnt){
			logger.debug((String)htmlFoot.get(cnt));
			out.println((String)htmlFoot.get(cnt));
		}

		// A flush failure is only printed; the writer is closed either way, which ends the
		// response.
		try{
			res.flushBuffer();
		}catch(IOException e){
			e.printStackTrace();
		}
		out.close();
	}

	// 各Modelの設定情報をログに書き込む
	private void writeModelLog(List<String> list, int cnt,PrimaryAuthModel pmodel , SecondaryAuthModel smodel,
										List<GsbModel> gList,List<IsbModel> iList, List<CertModel> cList){
		// Inserts each model's settings into list starting at cnt, using fixed cList slots: 0 for
		// AUTH1, 1 for AUTH2, n+1 for GSBn and n+9 for ISBn, so GSB3 reads slot 4 and ISB2 reads
		// slot 11. Null models, and GSB or ISB models numbered 0, are skipped.
		CertModel cmodel = null;
		logger.debug("CERTLIST SIZE=" + cList.size());
		if (pmodel != null){
			list.add(cnt++,"[DATA]PrimaryAuth:"+pmodel.getIpForProps());
			list.add(cnt++,"[DATA]PrimaryAuth:"+pmodel.getHostnameForProps());
			list.add(cnt++,"[DATA]PrimaryAuth:"+pmodel.getDomainNameForProps());
			list.add(cnt++,"[DATA]PrimaryAuth:"+pmodel.getSslUseForProps());
			list.add(cnt++,"[DATA]PrimaryAuth:"+pmodel.getRadiusUseForProps());
			list.add(cnt++,"[DATA]PrimaryAuth:"+pmodel.getWinUseForProps());
			list.add(cnt++,"[DATA]PrimaryAuth:"+pmodel.getSmtpIpForProps());
			list.add(cnt++,"[DATA]PrimaryAuth:"+pmodel.getNtpIpForProps());
			// A null slot only omits the certificate lines; cList must still be long enough for
			// every slot index that is read.
			cmodel = cList.get(0);
			if(cmodel != null){
				list.add(cnt++,"[DATA]PrimaryAuth:"+cmodel.getCommonNameForProps());
				list.add(cnt++,"[DATA]PrimaryAuth:"+cmodel.getPostNameForProps());
				list.add(cnt++,"[DATA]PrimaryAuth:"+cmodel.getCompanyNameForProps());
				list.add(cnt++,"[DATA]PrimaryAuth:"+cmodel.getMunicipalNameForProps());
				list.add(cnt++,"[DATA]PrimaryAuth:"+cmodel.getCityNameForProps());
				list.add(cnt++,"[DATA]PrimaryAuth:"+cmodel.getCountryNameForProps());
			}
		}

		if (smodel != null){
			list.add(cnt++,"[DATA]SecondaryAuth:"+smodel.getIpForProps());
			list.add(cnt++,"[DATA]SecondaryAuth:"+smodel.getHostnameForProps());
			list.add(cnt++,"[DATA]SecondaryAuth:"+smodel.getDomainNameForProps());
			list.add(cnt++,"[DATA]SecondaryAuth:"+smodel.getSmtpIpForProps());
			list.add(cnt++,"[DATA]SecondaryAuth:"+smodel.getNtpIpForProps());
			cmodel = cList.get(1);
			if(cmodel != null){
				list.add(cnt++,"[DATA]SecondaryAuth:"+cmodel.getCommonNameForProps());
				list.add(cnt++,"[DATA]SecondaryAuth:"+cmodel.getPostNameForProps());
				list.add(cnt++,"[DATA]SecondaryAuth:"+cmodel.getCompanyNameForProps());
				list.add(cnt++,"[DATA]SecondaryAuth:"+cmodel.getMunicipalNameForProps());
				list.add(cnt++,"[DATA]SecondaryAuth:"+cmodel.getCityNameForProps());
				list.add(cnt++,"[DATA]SecondaryAuth:"+cmodel.getCountryNameForProps());
			}
		}

		for(int i = 0;i < gList.size(); ++i){
			GsbModel gmodel = gList.get(i);
			if (gmodel.getGsbNum() != 0){
				list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+gmodel.getIpForProps());
				list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+gmodel.getHostnameForProps());
				list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+gmodel.getDomainNameForProps());
				list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+gmodel.getFqdnForProps());
				list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+gmodel.getTokenUseForProps());
				list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+gmodel.getTokenUrlForProps());
				list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+gmodel.getSmtpIpForProps());
				list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+gmodel.getNtpIpForProps());
				cmodel = cList.get(gmodel.getGsbNum()+1);
				if(cmodel != null){
					list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+cmodel.getCommonNameForProps());
					list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+cmodel.getPostNameForProps());
					list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+cmodel.getCompanyNameForProps());
					list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+cmodel.getMunicipalNameForProps());
					list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+cmodel.getCityNameForProps());
					list.add(cnt++,"[DATA]"+GSB+gmodel.getGsbNum()+":"+cmodel.getCountryNameForProps());
				}
			}
		}
		for(int i = 0;i < iList.size(); ++i){
			IsbModel imodel = iList.get(i);
			if (imodel.getIsbNum() != 0){
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getNicAuthSideForProps());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getIpAuthSideForProps());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getHostnameForProps());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getDomainNameForProps());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getRouterAuthSideForProps());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getNicClientSideForProps());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getRouterClientSideForProps());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getUserSubnetForProps().toString());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getUseFormForProps().toString());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getMaxConnectForProps());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getSmtpIpForProps());
				list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+imodel.getNtpIpForProps());
				cmodel = cList.get(imodel.getIsbNum()+9);
				if(cmodel != null){
					list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+cmodel.getCommonNameForProps());
					list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+cmodel.getPostNameForProps());
					list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+cmodel.getCompanyNameForProps());
					list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+cmodel.getMunicipalNameForProps());
					list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+cmodel.getCityNameForProps());
					list.add(cnt++,"[DATA]"+ISB+imodel.getIsbNum()+":"+cmodel.getCountryNameForProps());
				}
			}
		}
		// The final position goes to logerrcnt when err_flg is true and to logcnt otherwise, so
		// callers must set err_flg to match the list they pass.
		if(err_flg)logerrcnt = cnt;
		else logcnt = cnt;
	}

	// csvから1次認証サーバのデータ取得
	private PrimaryAuthModel setPrimaryAuthModel(List list){
		// Parses one AUTH1_ block. Keys are matched by suffix in this order, so a key ending in IP
		// is taken as the address before any later test; keys matched by no branch, such as those
		// ending in _OU or _C that setCertModel reads, are only logged.
		PrimaryAuthModel p_model = new PrimaryAuthModel(true);	// CSV REREAD ON
		logger.debug("setPrimaryAuthModel start");
		for(int i = 0; i < list.size(); i++){
			String strTemp = (String)list.get(i);
			logger.debug("[DATA]AUTH1 strTemp=" + strTemp);

			CSVTokenizer token = new CSVTokenizer(strTemp);
			int countTokens = token.countTokens();
			// One malformed line rejects the whole block with CSVFMTNG and the offending line.
			if(countTokens != CSVCNTMAX){
				listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","CSVFMTNG") + ":NGDATA="+ strTemp);
				logger.debug("setPrimaryAuthModel NG end");
				return null;
			}
			String keyTemp = token.nextToken();
			logger.debug("[DATA]AUTH1 keyTemp=" + keyTemp);
			if(keyTemp.endsWith("IP")){					// IP
				p_model.setIp(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("HOST")){			// HOST
				p_model.setHostname(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("DOMAIN")){		// DOMAIN
				p_model.setDomainName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("RADIUS_SW")){		// RADIUS
				p_model.setRadiusUse(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("SMX_SLL_SW")){		// SSL-VPN有効/無効
				p_model.setSslUse(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("SMX_SLL_URL")){		// SSL-VPN URL
				p_model.setSslPath(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("WIN_SW")){		// WIN連携有効/無効
				p_model.setWinUse(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("SMTP")){			// SMTPIP
				p_model.setSmtpIp(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("NTP")){			// NTPIP
				p_model.setNtpIp(token.nextToken().trim());
			}
			else{
				logger.debug("Input data other data=" + strTemp);
			}
		}
		// checkSetDataAll decides completeness; on failure PRIDATANG is logged with every block
		// line and null is returned, so the caller adds nothing further.
		if (!p_model.checkSetDataAll()){
			listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","PRIDATANG"));
			for(int i = 0; i < list.size(); i++) {
				listErrorData.add(logerrcnt++,"[ERRORDATA]" + (String)list.get(i));
			}
			logger.debug("setPrimaryAuthModel NG end");
			return null;
		}
		logger.debug("setPrimaryAuthModel OK end");
		return p_model;
	}

	// csvから2次認証サーバのデータ取得
	private SecondaryAuthModel setSecondaryAuthModel(List list){
		// Parses one AUTH2_ block with the same two-field rule and suffix matching as the AUTH1
		// parser, but reads only IP, HOST, DOMAIN, SMTP and NTP.
		SecondaryAuthModel s_model = new SecondaryAuthModel(true);	// CSV REREAD ON
		for(int i = 0; i < list.size(); i++){
			String strTemp = (String)list.get(i);
			logger.debug("[DATA]AUTH2 strTemp=" + strTemp);
			CSVTokenizer token = new CSVTokenizer(strTemp);
			int countTokens = token.countTokens();
			if(countTokens != CSVCNTMAX){
				listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","CSVFMTNG") + ":NGDATA="+ strTemp);
				logger.debug("setSecondaryAuthModel NG end");
				return null;
			}
			String keyTemp = token.nextToken();
			logger.debug("[DATA]AUTH2 keyTemp=" + keyTemp);
			if(keyTemp.endsWith("IP")){					// IP
				s_model.setIp(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("HOST")){			// HOST
				s_model.setHostname(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("DOMAIN")){		// DOMAIN
				s_model.setDomainName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("SMTP")){			// SMTPIP
				s_model.setSmtpIp(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("NTP")){			// NTPIP
				s_model.setNtpIp(token.nextToken().trim());
			}
			else{
				logger.debug("Input data other data=" + strTemp);
			}
		}
		// Incomplete data is logged as SECDATANG with the block lines before null is returned.
		if (!s_model.checkSetDataAll()){
			listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","SECDATANG"));
			for(int i = 0; i < list.size(); i++) {
				listErrorData.add(logerrcnt++,"[ERRORDATA]" + (String)list.get(i));
			}
			logger.debug("setSecondaryAuthModel NG end");
			return null;
		}
		return s_model;
	}

	// csvからGSBサーバのデータ取得
	private GsbModel setGsbModel(List list, int gsbNum){
		// Parses one GSB block into a model numbered gsbNum. The address key must end in GSB_IP;
		// IP and DOMAIN values are stored as read, while the other values are trimmed.
		GsbModel model = new GsbModel(true, gsbNum);	// CSV REREAD ON
		for(int i = 0; i < list.size(); i++){
			String strTemp = (String)list.get(i);
			logger.debug("[DATA]"+GSB+" strTemp=" + strTemp);

			CSVTokenizer token = new CSVTokenizer(strTemp);
			int countTokens = token.countTokens();
			if(countTokens != CSVCNTMAX){
				listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","CSVFMTNG") + ":NGDATA="+ strTemp);
				logger.debug("setGsbModel NG end");
				return null;
			}
			String keyTemp = token.nextToken();
			logger.debug("[DATA]"+GSB+" keyTemp=" + keyTemp);
			if(keyTemp.endsWith(GSB+"_IP")){				// IP
				model.setIp(token.nextToken());
			}
			else if(keyTemp.endsWith("HOST")){			// HOST
				model.setHostname(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("DOMAIN")){		// DOMAIN
				model.setDomainName(token.nextToken());
			}
			else if(keyTemp.endsWith("FQDN")){			// FQDN
				model.setFqdn(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("TOKEN_SW")){		// TOKEN有効/無効
				model.setTokenUse(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("TOKEN_URL")){		// TOKEN URL
				model.setTokenUrl(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("SMTP")){			// SMTPIP
				model.setSmtpIp(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("NTP")){			// NTPIP
				model.setNtpIp(token.nextToken().trim());
			}
			else{
				logger.debug("Input data other data=" + strTemp);
			}
		}
		// Failure is logged as GSBDATANG with the GSB number and the block lines.
		if (!model.checkSetDataAll()){
			listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","GSBDATANG") + ":GSBNUM=" + gsbNum);
			for(int i = 0; i < list.size(); i++) {
				listErrorData.add(logerrcnt++,"[ERRORDATA]" + (String)list.get(i));
			}
			logger.debug("setGsbModel NG end");
			return null;
		}
		logger.debug("setGsbModel OK end");
		return model;
	}

	// csvからISBサーバのデータ取得
	private IsbModel setIsbModel(List list, int isbNum){
		// Parses one ISB block into a model numbered isbNum. NIC_OUT and ISB_IP are tested before
		// ROOTER_IP and the later suffixes, and the MULTI_SUBNET value is kept untrimmed in a
		// StringBuffer.
		IsbModel model = new IsbModel(true, isbNum);	// CSV REREAD ON
		for(int i = 0; i < list.size(); i++){
			String strTemp = (String)list.get(i);
			logger.debug("[DATA]"+ISB+" strTemp=" + strTemp);
			CSVTokenizer token = new CSVTokenizer(strTemp);
			int countTokens = token.countTokens();
			if(countTokens != CSVCNTMAX){
				listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","CSVFMTNG") + ":NGDATA="+ strTemp);
				logger.debug("setIsbModel NG end");
				return null;
			}
			String keyTemp = token.nextToken();
			logger.debug("[DATA]"+ISB+" keyTemp=" + keyTemp);
			if(keyTemp.endsWith("NIC_OUT")){			// NIC_OUT
				model.setNicAuthSide(token.nextToken().trim());
			}
			else if(keyTemp.endsWith(ISB+"_IP")){		// ISB_IP
				model.setIpAuthSide(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("HOST")){			// HOST
				model.setHostname(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("DOMAIN")){		// DOMAIN
				model.setDomainName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("ROOTER_IP")){		// ROOTER_IP
				model.setRouterAuthSide(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("NIC_IN")){		// NIC_IN
				model.setNicClientSide(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("NEXT_HOPS")){		// NEXT_HOPS
				model.setRouterClientSide(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("MULTI_SUBNET")){	// MULTI_SUBNET
				StringBuffer sb = new StringBuffer();
				sb.append(token.nextToken());
				model.setUserSubnet(sb);
			}
			else if(keyTemp.endsWith("USE")){			// USE
				try{
					// A USE value that is not an integer, such as a, is stored as 0 instead of
					// failing the block; MAX_CONNECTION below works the same way.
					model.setUseForm(Integer.valueOf(token.nextToken().trim()));
				} catch(NumberFormatException e){
					model.setUseForm(0);
				}
			}
			else if(keyTemp.endsWith("MAX_CONNECTION")){ 	// MAX_CONNECTION
				try{
					model.setMaxConnect(Integer.valueOf(token.nextToken().trim()));
				} catch(NumberFormatException e){
					model.setMaxConnect(0);
				}
			}
			else if(keyTemp.endsWith("SMTP")){			// SMTPIP
				model.setSmtpIp(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("NTP")){			// NTPIP
				model.setNtpIp(token.nextToken().trim());
			}
			else{
				logger.debug("Input data other data=" + strTemp);
			}
		}
		// Failure is logged under the GSBDATANG key, tagged with ISBNUM and the ISB number,
		// together with the block lines.
		if (!model.checkSetDataAll()){
			logger.debug("setIsbModel NG end");
			listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","GSBDATANG") + ":ISBNUM=" + isbNum);
			for(int i = 0; i < list.size(); i++) {
				listErrorData.add(logerrcnt++,"[ERRORDATA]" + (String)list.get(i));
			}
			return null;
		}
		return model;
	}

	// csvから認証局のデータ取得 (CA用データモデル)
	private CertModel setCertModel(List list, String host, String domain){
		logger.debug("setCertModel start");
		// Builds a CertModel for host and domain from the same block lines; only keys ending in
		// _OU, _O, _L, _ST or _C are read, e.g. AUTH1_C,JP sets the country, and the server keys
		// are ignored.
		CertModel model = new CertModel(true, host, domain);	// CSV REREAD ON
		for(int i = 0; i < list.size(); i++){
			String strTemp = (String)list.get(i);
			logger.debug("[DATA]CERT strTemp=" + strTemp);
			CSVTokenizer token = new CSVTokenizer(strTemp);
			int countTokens = token.countTokens();
			if(countTokens != CSVCNTMAX){
				listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","CSVFMTNG") + ":NGDATA="+ strTemp);
				logger.debug("setCertModel NG end");
				return null;
			}
			String keyTemp = token.nextToken();
			logger.debug("[DATA]CERT keyTemp=" + keyTemp);
			if(keyTemp.endsWith("_OU")){			// _OU
				model.setPostName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("_O")){		// _O
				model.setCompanyName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("_L")){		// _L
				model.setMunicipalName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("_ST")){		// _ST
				model.setCityName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("_C")){		// _C
				model.setCountryName(token.nextToken().trim());
			}
			else{
				logger.debug("Input data other data=" + strTemp);
			}
		}
		// Incomplete data is logged as CERTDATANG with the block lines before null is returned.
		if (!model.checkSetDataAll()){
			listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","CERTDATANG"));
			for(int i = 0; i < list.size(); i++) {
				listErrorData.add(logerrcnt++,"[ERRORDATA]" + (String)list.get(i));
			}
			logger.debug("setCertModel NG end");
			return null;
		}
		logger.debug("setCertModel OK end");
		return model;
	}

	// csvから認証局のデータ取得 (自己証明書用データモデル)
	private CertModel setCertModel(List list, String host, String domain, String fqdn){
		logger.debug("setCertModel start");
		// A non-null fqdn is given to CertModel on its own; otherwise host and domain are used, as
		// in the other overload.
		CertModel model = null;
		if (fqdn != null){
			model = new CertModel(true, fqdn);	// CSV REREAD ON
		}
		else{
			model = new CertModel(true, host, domain);	// CSV REREAD ON
		}

		for(int i = 0; i < list.size(); i++){
			String strTemp = (String)list.get(i);
			logger.debug("[DATA]CERT strTemp=" + strTemp);

			CSVTokenizer token = new CSVTokenizer(strTemp);
			int countTokens = token.countTokens();
			// A malformed line is logged under CERTDATANG, not CSVFMTNG as in the other parsers.
			if(countTokens != CSVCNTMAX){
				listErrorData.add(logerrcnt++,"[ERROR]" + c_wrtLog.getLogKeyData("SMX_LOGKEY","CERTDATANG") + ":NGDATA="+ strTemp);
				logger.debug("setCertModel NG end");
				return null;
			}
			String keyTemp = token.nextToken();
			logger.debug("[DATA]CERT keyTemp=" + keyTemp);
			if(keyTemp.endsWith("_OU")){			// _OU
				model.setPostName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("_O")){		// _O
				model.setCompanyName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("_L")){		// _L
				model.setMunicipalName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("_ST")){		// _ST
				model.setCityName(token.nextToken().trim());
			}
			else if(keyTemp.endsWith("_C")){		// _C
				model.setCountryName(token.nextToken().trim());
			}
			else{
				logger.debug("Input data other data=" + strTemp);
			}
		}
		// Unlike the three-argument overload, an incomplete model adds no error entry here; the
		// caller only sets err_flg and stops reading.
		if (!model.checkSetDataAll()){
			logger.debug("setCertModel NG end");
			return null;
		}
		logger.debug("setCertModel OK end");
		return model;
	}

	// IPアドレス・ホスト名等の重複のエラーチェック
	private void chkDuplication(PrimaryAuthModel pmodel,SecondaryAuthModel smodel,List<GsbModel> glist,List<IsbModel> ilist){
		// Fresh tables are made on each call. Every address and host name of each parsed server is
		// registered under a key such as AUTH1_IP or GSB2_HOST, so a value used twice across
		// servers puts both keys into retTable.
		retTable = new Hashtable<String, String>();
		// 相関/重複チェック用データテーブル
		chkTable = new Hashtable<String, String>();
		String ip = "";		// IPアドレス
		String hostname = "";	// ホスト名
		String ssl_vpn_path = "";	// ＳＳＬＶＰＮのＵＲＬ

		// 1次認証サーバ
		if (pmodel != null){
			ip = pmodel.getIp();
			setCheckDuplication(ip,AUTH1+"IP");
			hostname = pmodel.getHostname();
			// The SSL-VPN path is wrapped in slashes only when getSslUse() is y, e.g. vpn becomes
			// /vpn/; otherwise it stays empty and the token URL check below is skipped.
			setCheckDuplication(hostname,AUTH1+"HOST");
			// 1次認証サーバのSSL-VPNパス
			if(pmodel.getSslUse().equals("y")) ssl_vpn_path = "/" + pmodel.getSslPath() + "/";
		}
		// 相関/重複チェック
		if (smodel != null){
			ip = smodel.getIp();
			setCheckDuplication(ip,AUTH2+"IP");
			hostname = smodel.getHostname();
			setCheckDuplication(hostname,AUTH2+"HOST");
		}
		for(int i = 0; i < glist.size(); ++i){
			GsbModel gmodel = glist.get(i);
			if(gmodel != null){
				ip = gmodel.getIp();	// IPアドレス
				setCheckDuplication(ip,GSB+gmodel.getGsbNum()+"_IP");
				hostname = gmodel.getHostname();	// ホスト名
				setCheckDuplication(hostname,GSB+gmodel.getGsbNum()+"_HOST");
				// 1次認証のSSL-VPNパスとトークンＵＲＬの重複
				if (!ssl_vpn_path.equals("") && gmodel.getTokenUse().equals("y")){
					// Only GSBs with tokens enabled are compared, and only by exact string
					// equality with the wrapped path, e.g. /vpn/ against /vpn/; a match is
					// recorded under one combined key.
					String tokenUrl = gmodel.getTokenUrl();	// GSBのトークンURL
					setCheckDuplication(ssl_vpn_path,tokenUrl,AUTH1+"SMX_SLL_URL"+","+GSB+gmodel.getGsbNum()+"_TOKEN_URL");
				}
			}
		}
		for(int i = 0; i < ilist.size(); ++i){
			IsbModel imodel = ilist.get(i);
			if(imodel != null){
				// Each ISB registers its auth-side address, its host and both router addresses, so
				// a router address equal to any server address is reported.
				ip = imodel.getIpAuthSide();	// ISBのサーバ側IPアドレス
				setCheckDuplication(ip,ISB+imodel.getIsbNum()+"_"+ISB+"_IP");
				hostname = imodel.getHostname();	// ホスト名
				setCheckDuplication(hostname,ISB+imodel.getIsbNum()+"_HOST");
				// ルータ情報他のネットワーク間の相関チェック
				setCheckDuplication(imodel.getRouterAuthSide(),ISB+imodel.getIsbNum()+"_ROOTER_IP");
				setCheckDuplication(imodel.getRouterClientSide(),ISB+imodel.getIsbNum()+"_NEXT_HOPS");
			}
		}
	}

	private void setCheckDuplication(String data,String key){
		String st = "";
		if (!data.equals("")){
			// 重複チェックリストに存在するかチェック
			if ((st = (String)chkTable.get(data)) != null){
				// ルータ情報同士、ネクストホップ同士の重複はチェックしない
				if ((st.indexOf("ROOTER_IP") != -1 && key.indexOf("ROOTER_IP") != -1)
					|| (st.indexOf("NEXT_HOPS") != -1 && key.indexOf("NEXT_HOPS") != -1)){
					// Two ISBs sharing the same ROOTER_IP, or the same NEXT_HOPS, are allowed, but
					// a ROOTER_IP equal to a NEXT_HOPS value is still reported.
					;
				}
				else{
					if (retTable.get(st) == null) retTable.put(st,st);
					retTable.put(key,key);
				}
			}
			else chkTable.put(data,key);
		}
	}

	// 2つの値が一致する場合に重複として登録する
	private void setCheckDuplication(String data1,String data2,String key){
		// Used for the SSL-VPN path and token URL pair: both must be non-empty and equal for the
		// combined key to be recorded.
		if (!data1.equals("") && !data2.equals("")){
			if (data1.equals(data2))retTable.put(key,key);
		}
	}

}
