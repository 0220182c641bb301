/*
 * Imports users from an uploaded CSV file line by line while streaming a progress page to the
 * browser. processRequest disables the session timeout, clears earlier import results from the
 * session and writes the page header. It then passes each line to User.importAddByCSV and prints
 * one coloured star per line. Its finally block runs the registration count, stores the report,
 * update, error and rejected-line lists in the session, writes the footer with totals and restores
 * the timeout. The page's onLoad handler then submits the form to UserImportReport, after the
 * lists are already stored.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.User;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.Template;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * ユーザーインポートクラス
 *
 */
public class UserImport extends CommonController{

	/**
	 * The constructor replaces this static logger with one named for UserImport.
	 */
	static Logger logger = Logger.getLogger(UserEntry.class.getName());

	/**
	 * Colours for the three outcomes, in the order of the header legend: index 0 imported, 1
	 * updated, 2 failed; index 2 also marks the count error added in the finally block.
	 */
	private String[] strColors = {"#adbdd1","#ffff20","#F16D71"};

	/**
	 * コンストラクタ
	 * @throws Exception
	 */
	public UserImport() throws Exception {
		super("UserImport");
        logger = Logger.getLogger(UserImport.class.getName());
	}

	/**
	 * リクエストの処理
	 * @param params リクエストのパラメータ
	 * @param req リクエスト
	 * @param res 　レスポンス
	 * @param config 　コンフィグ
	 * @throws ServletException
	 * @throws IOException
	 * @throws SQLException
	 * @throws CommonException 共通エラーが発生した場合
	 * @throws ValidationException バリデーションエラーが発生した場合
	 */
	public void processRequest(
								Hashtable params,
								HttpServletRequest req,
								HttpServletResponse res,
								ServletConfig config
								)
										throws ServletException, IOException, SQLException,
										CommonException, ValidationException, Exception {

		super.processRequest(params, req, res, config);

		logger.debug(getClass().toString() + " :Start!");

		//Timeout無効
		int iMaxInactiveInterval = session.getMaxInactiveInterval();
		// A negative interval means the session never times out, so a long import is not cut off;
		// the saved value is put back in the finally block, which also runs after the
		// OutOfMemoryError return.
		session.setMaxInactiveInterval(-1);

		//エラーデータセッションをリフレッシュ
		session.removeAttribute("IMPORT_LOG");
		// Clearing these first means a failure before the try block leaves no lists from an
		// earlier import for the report to show.
		session.removeAttribute("UPDATE_USER");
		session.removeAttribute("ERROR_USER");
		session.removeAttribute("ERR_DATA");


		//ログインユーザーの権限確認(上位ADMIN，下位ADMIN)
		String strLoginUser_ID = super.mLoginUserEntity.getUserID();
		// Privilege is built from the login user's ID and a where clause made from its group, and
		// the resulting admin and sub-admin flags are set on the login entity that each
		// importAddByCSV call receives.
		String strWhere = Utils.makeWhereString(super.mLoginUserEntity.getGroupID());
		Privilege login_Privilege = new Privilege(strLoginUser_ID, strWhere);
		if(login_Privilege.isAdmin()){
			super.mLoginUserEntity.setPrivilegeAdmin(1);
		}
		if(login_Privilege.isSubAdmin()){
			super.mLoginUserEntity.setPrivilegeSubAdmin(1);
		}

		// The header is flushed at once so the browser can show the legend and ruler while the
		// import is still running.
		res.setContentType("text/html;charset=euc-jp");
		PrintWriter out = res.getWriter();

		//HTMLヘッダー部
		writeHTMLHead(out);
		res.flushBuffer();

		//ロックIDをCSVファイル内容として設定するフラグ
		String lockCsvFlag = (String)urlParameters.get("LOCKCSV");
		// A missing LOCKCSV parameter becomes the empty string; that value goes both into the
		// session and into each importAddByCSV call.
		if(lockCsvFlag == null){
			lockCsvFlag = "";
		}
		session.removeAttribute( "LOCK_CSV" );
		session.setAttribute("LOCK_CSV",lockCsvFlag);

		//アップロードされたCSVファイル
		Hashtable htFile = (Hashtable)urlParameters.get("CSVFILE");
		byte[] b = (byte[])htFile.get("content");
		// The upload is decoded as Shift_JIS, while the page itself is sent as EUC-JP.
		String strData = new String(b,0,b.length,"SJIS");

		//一行ずつ読む
		StringTokenizer tknData = new StringTokenizer(strData, "\r\n");
		HashMap returnMap = new HashMap();

		String lineData;
		int iNum = 0;
		ReportLog reportLog;

		List reportLogList = new ArrayList();
		List successUserList = new ArrayList();
		List updateUserList = new ArrayList();
		List errUserList = new ArrayList();
		List errCSVList = new ArrayList();

		User aUser = null;

		try{
			aUser = new User(
							 super.mLoginUserEntity.getLoginIDWithRealm(),
							 super.mLoginUserEntity.getGroupID(),
							 req.getRemoteAddr(),
							 "web");
			// 一行ずつ処理
			while(tknData.hasMoreElements()){

				lineData = tknData.nextToken();

				// The template is read from the session again for each line.
				Template mTemplate = (Template)session.getAttribute("TEMPLATE");
				// The returned map may hold IMPORT_LOG, SUCCESS_USER, UPDATE_USER and ERROR_USER;
				// each non-null value is collected below, and an error user also keeps its raw CSV
				// line for ERR_DATA.
				returnMap = aUser.importAddByCSV(super.mLoginUserEntity, mTemplate, lineData, lockCsvFlag);
				reportLog = (ReportLog)returnMap.get("IMPORT_LOG");

				iNum++;
				reportLog.setLineNo(iNum);

				jp.co.caldabex.nanako.admin.model.User sccessUser = (jp.co.caldabex.nanako.admin.model.User)returnMap.get("SUCCESS_USER");
				jp.co.caldabex.nanako.admin.model.User updUser = (jp.co.caldabex.nanako.admin.model.User)returnMap.get("UPDATE_USER");

				jp.co.caldabex.nanako.admin.model.User errUser = (jp.co.caldabex.nanako.admin.model.User)returnMap.get("ERROR_USER");
				if(reportLog != null){
					reportLogList.add(reportLog);
				}
				if(sccessUser != null){
					successUserList.add(sccessUser);
				}
				if(updUser != null){
					updateUserList.add(updUser);
				}
				if(errUser != null){
					errUserList.add(errUser);
					errCSVList.add(lineData);
				}
				// One star per line, coloured by that line's report and flushed at once so
				// progress shows as it happens.
				out.print("<font color=\"" + reportLog.getColor() + "\">" + "*" + "</font>");
				res.flushBuffer();

				// A break after every 100 stars matches the header ruler of ten columns of ten
				// characters; with 250 lines the third row stops at the 50 mark.
				if( iNum % 100 == 0){ //桁位置を表す
					out.println("<br>");
					res.flushBuffer();
				}

			}
			// ERROR_FLAG is 0 when the loop finished and 1 after an OutOfMemoryError; any other
			// exception writes no flag, though the finally block still writes the footer before it
			// propagates.
			out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_FLAG\" VALUE=\"0\">");

		}catch ( OutOfMemoryError om ) {

			om.printStackTrace();
			out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_FLAG\" VALUE=\"1\">");
			return;
		}
		finally{
			if(aUser != null){
				aUser.destroy();
			}
			//途中で例外が発生しても登録数の集計は必ず実行する
			try {
				// The count runs even if the loop ended early; a CommonException from it is not
				// rethrown but added to the report as a line-0 entry in the failure colour.
				countMaximunRegister(logger, null);
			}catch (CommonException comex) {
				ReportLog errReportLog = new ReportLog();
				errReportLog.setLineNo(0);
				errReportLog.setUserID("");
				errReportLog.setGourpID(0);
				errReportLog.setMessage(comex.getErrorMessage());
				errReportLog.setColor(strColors[2]);
				reportLogList.add(errReportLog);
			}
			// These lists replace the ones cleared at the start and hold whatever was collected up
			// to where the loop stopped.
			session.setAttribute( "IMPORT_LOG", reportLogList );
			session.setAttribute( "UPDATE_USER", updateUserList);
			session.setAttribute( "ERROR_USER", errUserList);
			session.setAttribute( "ERR_DATA", errCSVList);
			//HTMLフッター部
			writeHTMLFoot(iNum, successUserList, updateUserList, errUserList, out);

			//Timeout復元
			session.setMaxInactiveInterval(iMaxInactiveInterval);

			logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
		}
	}

	/**
	 * HTMLヘッダーの書込み
	 * @param out
	 */
	private void writeHTMLHead(PrintWriter out) {
		//languageの変更
		ResourceBundle rb = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

		// The head opens html, body, form, table and a span that only writeHTMLFoot closes, so the
		// two must be written as a pair with the progress stars in between.
		out.println("<html><head>");

		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"../admin.css\">");
		out.println("<script src=\"../comment.js\"></script>");
		out.println("<script language=\"JavaScript\">");
		out.println("<!--");
		// flag lets launch submit the form only once, even if it is called again.
		out.println("    var flag = true;");
		out.println("    function launch(handler,d1, d2){");

		out.println("        if (flag==true){");
		out.println("            document.USER.HANDLER.value = handler;");
		out.println("            document.USER.OPERATION.value = d2;");
		out.println("            document.USER.submit();");
		out.println("            flag = false;");
		out.println("        }");

		out.println("    }");
		out.println("//-->");
		out.println("</script>");
		out.println("</head>");

		// onLoad fires only after the whole response, footer included, has arrived, so
		// UserImportReport is requested after the import and the session updates are done.
		out.println("<body onLoad=\"Javascript:launch('UserImportReport','','');\">");

		out.println("<FORM METHOD=POST ACTION=\"../servlet/AdminManager\" NAME=\"USER\" TARGET=\"SECUREMATRIX_MAIN\">");
		out.println("  <INPUT TYPE=HIDDEN NAME=\"HANDLER\" VALUE=\"\">");
		// CRED carries the login user's credential into the report request.
		out.println("  <INPUT TYPE=HIDDEN NAME=\"CRED\" VALUE=\"" + login.getCredential() + "\">");
		out.println("  <INPUT TYPE=HIDDEN NAME=\"OPERATION\" VALUE=\"\">");
		out.println("  <Script Language=\"JavaScript\">writeCopyright();</Script>");


		// The first rows hold the heading and the colour legend in strColors order; the next two
		// draw a ruler whose ten columns mark every 10 lines up to 100.
		out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		out.println("    <tr> ");
		out.println("      <td colspan=\"10\" class=\"text01\"><span class=\"text02\">" + rb.getString("lb.betweenImp") + "</span></td>");
		out.println("    </tr>");
		out.println("    <tr><td colspan=\"10\" class=\"text01\">");
		out.println("    <font color=\"" + strColors[0] + "\">" + "*" + "</font>" + rb.getString("im.successImp") + "<br>");
		out.println("    <font color=\"" + strColors[1] + "\">" + "*" + "</font>" + rb.getString("im.updataList") + "<br>");
		out.println("    <font color=\"" + strColors[2] + "\">" + "*" + "</font>" + rb.getString("im.failImp") );
		out.println("    </td></tr>");

		out.println("    <tr> ");
		out.println("      <td align=\"right\" class=\"text01\">10</td>");
		out.println("      <td align=\"right\" class=\"text01\">20</td>");
		out.println("      <td align=\"right\" class=\"text01\">30</td>");
		out.println("      <td align=\"right\" class=\"text01\">40</td>");
		out.println("      <td align=\"right\" class=\"text01\">50</td>");
		out.println("      <td align=\"right\" class=\"text01\">60</td>");
		out.println("      <td align=\"right\" class=\"text01\">70</td>");
		out.println("      <td align=\"right\" class=\"text01\">80</td>");
		out.println("      <td align=\"right\" class=\"text01\">90</td>");
		out.println("      <td align=\"right\" class=\"text01\">100</td>");
		out.println("    </tr>");

		out.println("    <tr> ");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("      <td nowrap class=\"text01\">---------+</td>");
		out.println("    </tr>");
		out.println("  </table>");
		out.println("  <span class=\"text01\">");
	}

	/**
	 * HTMLフッター部の書き込み
	 * @param iNum 行数
	 * @param successUserList 登録したユーザーリスト
	 * @param updateUserList 更新したユーザーリスト
	 * @param errUserList エラーユーザーリスト
	 * @param out
	 */
	private void writeHTMLFoot(int iNum, List successUserList, List updateUserList, List errUserList, PrintWriter out) {
		// The totals go into hidden fields of the form that the onLoad handler submits, so the
		// report request receives the line count and the three list sizes.
		out.println("  <INPUT TYPE=HIDDEN NAME=\"LINENUM\" VALUE=\"" + String.valueOf(iNum) + "\">");
		out.println("  <INPUT TYPE=HIDDEN NAME=\"SUCCESSNUM\" VALUE=\"" + String.valueOf(successUserList.size()) + "\">");
		out.println("  <INPUT TYPE=HIDDEN NAME=\"FAILEDNUM\" VALUE=\"" + String.valueOf(errUserList.size()) + "\">");
		out.println("  <INPUT TYPE=HIDDEN NAME=\"UPDATENUM\" VALUE=\"" + String.valueOf(updateUserList.size()) + "\">");

		out.println("</span>");
		out.println("</FORM>");
		out.println("</body>");
		out.println("</html>");
		// Closing the writer ends the response, so nothing more can be written after this method.
		out.close();
	}
}
