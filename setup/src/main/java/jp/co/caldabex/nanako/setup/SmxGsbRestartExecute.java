/*
 * Restarts one recording server and streams an HTML progress page while it runs. After the session
 * and LOGIN checks, the server's number, IP, FQDN, host and domain come from the request
 * parameters. The SERVER attribute must be present in the servlet context. ProgressBarDisplay
 * supplies a head, three progress segments and a footer, which are written and flushed in that
 * order around the restart command. The outcome is written to the history log and emitted as
 * hidden inputs, which SmxGsbRestartResultCheck reads back on the next request.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.accessor.ProgressBarDisplay;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * 記録サーバ再起動処理するためのクラス
 */
public class SmxGsbRestartExecute extends CommonController {
	private Logger			logger		=	Logger.getLogger(this.getClass().getName());	// logger
	
	/***
	 * コンストラクタ
	 * 
	 * @exception Exception
	 */
	public SmxGsbRestartExecute() throws Exception {
		// Registers "SmxGsbRestartExecute" as the controller name with CommonController.
		super(SmxGsbRestartExecute.class.getSimpleName()); //コントローラ名
	}
	/***
	 * プロセス処理
	 * @param params Parameterの情報
	 * @param req    Servletリクエスト
	 * @param res    Servletレスポンス
	 * @param config ServletConfig
	 * @exception  CommonException
	 * @exception  Exception
	 */
	public void processRequest(Hashtable params, HttpServletRequest req,
							   HttpServletResponse res, ServletConfig config)
	  throws ServletException, IOException, CommonException, Exception {
		super.processRequest(params,req,res,config);
		logger.info("SmxGsbRestartExecute Start");
		//セッションライブラリ取得
		HttpSession session=null;
		String			loginStr = null;		//ログイン判定用

		//セッションがnullの時、セッション引き継ぎエラーとする。
		session = req.getSession(false);
		// Without an existing session, the request fails with SYS005 before anything is written.
		if (session == null) {
			throw new CommonException("SYS005");
		}
		loginStr = (String) session.getAttribute("LOGIN");
		if (loginStr == null) {
			throw new CommonException("SYS005");
		}
//-----------------------
		boolean			errFlg			= false;
		// GSBNUM must be a decimal string. A missing or non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		int gsbNum = (Integer.valueOf((String) params.get("GSBNUM"))).intValue();	// GsbNumber
		GsbModel g_model = new GsbModel(false, gsbNum);				// インスタンス化(GsbNum必要)
		g_model.setIp((String) params.get("GSBIP"));				// GSBIP
		g_model.setFqdn((String) params.get("GSBFQDN"));			// GSBFQDN
		g_model.setHostname((String) params.get("GSBHOST"));		// GSBHOST
		g_model.setDomainName((String) params.get("GSBDOMAIN"));	// GSBDOMAIN

		// LOG작성
		WriteLog         wrtLog     = new WriteLog();
		// The log number is assigned here so that the history entry built after the restart can
		// read it back with getLogNumber.
		wrtLog.setLogNumber();

		// シェルプロセス処理可視化
		ProgressBarDisplay prog = null;				// プログレスバー用HTML格納

		//同時更新制御
		ServletContext context = config.getServletContext();
		String strServer = (String)context.getAttribute("SERVER");
		// A missing SERVER context attribute ends the request with SYS005 before any HTML is sent.
		if (strServer == null) { throw new CommonException("SYS005");}
		
		//処理結果画面取得
		prog = new ProgressBarDisplay(3, req.getLocale());	// ３回レポート 구간 지정
		prog.setDataHTML("GSBRESTART", strServer);					// HTML작성
		// ＜ＨＴＭＬコーディング＞
		res.setContentType("text/html;charset=euc-jp");
		List htmlHead = prog.getlistHTMLHead();
		PrintWriter out = res.getWriter();
		for (int cnt = 0; cnt < htmlHead.size(); cnt++) {
			out.println(htmlHead.get(cnt));
		}
		// Flushing sends the page head at once, so the browser shows progress while the restart
		// command is still running.
		res.flushBuffer();
		// ＜ＨＴＭＬ：ＪＳ経過＞　処理中
		List htmlProgress = prog.getstrReportLine();	// プログレスデータ１
		for (int cnt = 0; cnt < htmlProgress.size(); cnt++) {
			out.println(htmlProgress.get(cnt));
		}
		res.flushBuffer();
		htmlProgress.clear();

		/*** Gsb再起動 ***/
		String strCmd = "gsb_restart";	// GSBREBOOT
		int iRet = 0;
		CommandManager commandManager = CommandManager.getInstance();
		try {
			//Gsb_Restart(FQDN)
			if (isHostName(g_model.getHostname()) && isHostName(g_model.getDomainName())) {
				String strParam = g_model.getHostname() + "." + g_model.getDomainName();
				// A return code of zero means success; any other value sets errFlg.
				iRet = commandManager.doExecute(strCmd, strParam);
				logger.debug(strCmd + " " + strParam + ":--->" + iRet);
				if (iRet != 0) {
					errFlg = true;
				}
			} else {
				logger.error(strCmd + ": invalid host or domain name");
				errFlg = true;
			}
		}
		catch(CommonException comex) {
			errFlg = true;
		}
		//＜ＨＴＭＬ：ＪＳ経過＞　完了
		htmlProgress = prog.getstrReportLine();		// プログレスデータ２
		for (int cnt = 0; cnt < htmlProgress.size(); cnt++) {
			out.println(htmlProgress.get(cnt));
		}
		res.flushBuffer();
		htmlProgress.clear();
		//--History_logに記録(成功/失敗)
		LogHistoryModel logmodel	=	new LogHistoryModel(wrtLog.getLogNumber());
		// (LogNum)ログ番号
		logmodel.setLogDateTime(wrtLog.getDateForLogHistory());		// (datetime)ログ登録日付
		logmodel.setMenuKind(wrtLog.INT_MENU_SMX);	// (int)メニュー種類
		logmodel.setProcessKind(wrtLog.INT_PRO_GSBREBOOT);// (int)処理種類
		// The history entry records success only when errFlg stayed false through both the
		// validation and the command.
		if (errFlg == false) {
			logmodel.setResult(wrtLog.INT_RET_SUCCEED);		// (int)処理結果
		} else {
			logmodel.setResult(wrtLog.INT_RET_FAIL);		// (int)処理結果
		}
		// The history log is written for both outcomes.
		wrtLog.writeHistoryLog(logmodel.getDataForCsv());	// ログ作成
		//＜ＨＴＭＬ：ＪＳ経過＞　完了
		htmlProgress = prog.getstrReportLine();		// プログレスデータ３
		for (int cnt = 0; cnt < htmlProgress.size(); cnt++) {
			out.println(htmlProgress.get(cnt));
		}
		res.flushBuffer();
		htmlProgress.clear();
		
		//hidden項目（エラーフラグ、後処理で使用）
		logger.debug("[DATA]ERRORFLAG=" + Boolean.toString(errFlg));
		// These hidden inputs carry the names that SmxGsbRestartResultCheck reads from its
		// parameters: ERROR_FLAG, GSBNUM, GSBIP, GSBFQDN, GSBHOST and GSBDOMAIN.
		out.print("<INPUT TYPE=HIDDEN NAME=\"ERROR_FLAG\" VALUE=\"");
		out.print(Boolean.toString(errFlg));
		out.println("\">");

		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBNUM\" VALUE=\"");
		out.print(g_model.getGsbNum());
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBIP\" VALUE=\"");
		// String values are escaped for an attribute in double quotes; GSBNUM is an int and is
		// printed as is.
		out.print(escapeHtml(g_model.getIp()));
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBFQDN\" VALUE=\"");
		out.print(escapeHtml(g_model.getFqdn()));
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBHOST\" VALUE=\"");
		out.print(escapeHtml(g_model.getHostname()));
		out.println("\">");
		out.print("<INPUT TYPE=HIDDEN NAME=\"GSBDOMAIN\" VALUE=\"");
		out.print(escapeHtml(g_model.getDomainName()));
		out.println("\">");

//ＨＴＭＬフッター
		List htmlFoot = prog.getlistHTMLFoot();
		for (int cnt = 0; cnt < htmlFoot.size(); cnt++) {
			logger.debug(htmlFoot.get(cnt));
			out.println(htmlFoot.get(cnt));
		}
		res.flushBuffer();
		// The writer is closed only after the footer has been flushed.
		out.close();
		logger.info("SmxGsbRestartExecute End");

	}

	// ホスト名・ドメイン名の形式確認(英数字、ハイフン、ドット)
	private static boolean isHostName(String value) {
		return value != null
				&& value.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?");
	}

	// HTML属性値用のエスケープ(nullはそのまま返す)
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// "&" is replaced first, so the "&" inside entities added by the later replacements is not
		// escaped again. For example, a"b becomes a&quot;b.
		return value.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
}
