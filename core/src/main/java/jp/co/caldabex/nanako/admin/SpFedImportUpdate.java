/*
 * Applies the pending federation updates in the session's UPDATE_USER list to sp_federation, one
 * row per entry, committing each row on its own. While it works it streams an HTML progress page:
 * writeHTMLHead sends a legend and a ruler of 100 columns, then one colored star is flushed per
 * row. writeHTMLFoot then adds hidden LINENUM, SUCCESSNUM and FAILEDNUM fields. The page's onLoad
 * script posts these with handler SpFedImportUpdateReport, which reads the form and the IMPORT_LOG
 * list saved here. The session timeout is turned off for the run and set back from SESSION_TIMEOUT
 * by that handler.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.SpFedSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class SpFedImportUpdate extends CommonController {
	/**
	 * Index 0 marks a successful row and index 2 a failed one, in both the legend and the progress
	 * stars.
	 */
	private String[] strColors = {"#adbdd1","#ffff20","#F16D71"};
	/**
	 * Loaded once when the class loads, with the admin locale; rbSF below is loaded for each
	 * instance.
	 */
	static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());
	ResourceBundle rbSF = ResourceBundle.getBundle("spfed", Utilities.getAdminLocale());
	static Logger logger = Logger.getLogger(SpFedImportUpdate.class.getName());
	public SpFedImportUpdate() throws Exception{
		super("SpFedImportUpdate");
	}
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, java.sql.SQLException,
	CommonException, ValidationException,Exception {
    	//パラメータ解析
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");
		//セッションの設定時間を変更する（セッションのアクセス最大間隔<sec>）。
		//iLoginSessionTimeOut取得
		int iLoginSessionTimeOut = session.getMaxInactiveInterval(); 
		// Zero or a negative interval means the session never times out, so a long import cannot
		// lose its session halfway.
		session.setMaxInactiveInterval(-1);
		// Clears results left from a previous run so they cannot mix with this one.
		session.removeAttribute("ERROR_USER");
		session.removeAttribute("ERR_DATA");
		  //コンテキストタイプを設定する
	    res.setContentType("text/html;charset=euc-jp");
	    PrintWriter out = res.getWriter();
	    // The head is written and flushed before any update, so the user sees the legend and ruler
	    // at once.
	    writeHTMLHead(out);
	    //バッファーフラッシュ（クライアントに送信する）
	    res.flushBuffer();
		// Built by an earlier step; each entry has the SP, user, group, federation values and
		// source line number for one update.
		List<SpFedSearchCondition> updUserList =(List<SpFedSearchCondition>) session.getAttribute("UPDATE_USER");
		int iNum = 0;
		// userId
		String user_id  = "";
		String group_id = "";
		String realm    = "";
		
		List<ReportLog> reportLogList = new ArrayList<ReportLog>();
		List<String> successUserList = new ArrayList<String>();
		List<String> errUserList = new ArrayList<String>();

		PreparedStatement stmtP = null;
		
		try {
			createConnection("nanakodb");
			logger.debug("Message--->>>createConnection(\"nanakodb\")");
			//SQL文作成
			String strQuery = "update sp_federation set FEDERATION_TYPE=?, FEDERATION_VALUE=? "
							+ "where sp_id=? AND user_id=? AND group_id=?";
			// A single prepared statement is reused for every row, with only its parameters
			// changed.
			stmtP = connection.prepareStatement(strQuery);
			for (int i = 0; i < updUserList.size(); i++){
				SpFedSearchCondition spfedSearchCondition = updUserList.get(i);
				user_id = spfedSearchCondition.getUserID();
				group_id = spfedSearchCondition.getGroupID();
				logger.debug("----- debug log -----");
				logger.debug("userID  : "+user_id);
				logger.debug("groupID : "+group_id);
				logger.debug("-------------------");
				//パラメータ設定
				stmtP.setString(1,spfedSearchCondition.getSPFederationType()); //FEDERATION_TYPE
				stmtP.setString(2,spfedSearchCondition.getSPFederationValue());//FEDERATION_VALUE
				stmtP.setInt(3,spfedSearchCondition.getSPId());                //SP_ID
				stmtP.setString(4, user_id);                                   //USER_ID
				// group_id is a String and must be numeric; a NumberFormatException is not caught
				// here and passes up after the finally block.
				stmtP.setInt(5,Integer.parseInt(group_id));                    //GROUP_ID

				//ＤＢ更新
				logger.debug("stmtP----"+stmtP.toString());
				// The row is recorded as a success whatever the update count is; the count is only
				// written to the debug log.
				int NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----"+NumOfUpdated);
				// Committing after each row keeps the rows updated before a later failure.
				connection.commit();
				ReportLog reportLog = new ReportLog();
				reportLog.setStatus("0");
				reportLog.setMessage(rbUsr.getString("lb.scsUpdate"));
				reportLog.setColor(strColors[0]);
				reportLog.setGourpID(Integer.parseInt(group_id));
				successUserList.add(user_id);
				
				// iNum counts the rows processed and becomes LINENUM in the footer.
				iNum++;
				// The report line number is the source line of the entry, not iNum.
				reportLog.setLineNo(spfedSearchCondition.getUpdateLineNo());
			    reportLog.setUserID(user_id);
			    reportLogList.add(reportLog);
			    // The log detail is the SP name and user ID separated by a comma, followed by
			    // whatever Utils.getRealm returns for the group.
			    String strOher = spfedSearchCondition.getSPName()+","+user_id+Utils.getRealm(group_id);
			    //リクエスト情報をログに保存する
			    LogManager.writeOperationLog(
			    		(short)2,
			    		new Timestamp(System.currentTimeMillis()),
			    		"web",
			    		login.getOrgLoginID(),
			    		login.getGroupID(),
			    		req.getRemoteAddr(),
			    		"OA3805",
			    		"OS0304",
			    		strOher
			    );
			    // Flushing after each star makes progress appear as each row finishes.
			    out.print("<font color=\"" + reportLog.getColor() + "\">*</font>");
			    res.flushBuffer();
			    // A break after every 100 stars lines up with the ruler; for example 250 rows give
			    // two breaks and 50 stars on the third line.
			    if (iNum % 100 == 0) {
			    	out.println("<br>");
			    	res.flushBuffer();
			    }
			}
			//ステートメントをクローズ
			stmtP.close();
			// Setting the reference to null stops the finally block from closing the statement a
			// second time.
			stmtP = null;
			// An empty ERROR_MSG tells the result screen that the run finished without error.
			out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_MSG\" VALUE=\"\">");
		}catch (OutOfMemoryError om){
			// The return still runs the finally block, so the footer and auto-submit are still
			// sent, with the counts reached so far.
			om.printStackTrace();
			out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_MSG\" VALUE=\"" + rbUsr.getString("lb.failImpUpdate") + "\">");
			return;
		} catch (SQLException ex) {
			// One failure entry is recorded for the row that threw; rows before it are already
			// committed and stay in the success list.
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			ReportLog reportLog = new ReportLog();
		    reportLog.setColor(strColors[2]);
		    reportLog.setErrCode("RDB023");
		    reportLog.setGourpID(Integer.parseInt(group_id));
		    reportLog.setUserID(user_id);
		    iNum++;
		    // iNum is raised first, so the line number is the failing row's position; for example
		    // a failure on the third row gives 3.
		    reportLog.setLineNo(iNum);
		    reportLogList.add(reportLog);
		    errUserList.add(user_id);

			out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_MSG\" VALUE=\"" + rbSF.getString("lb.unexpectedImportError") + "\">");
			// Returning skips nothing in the finally block; the footer shows FAILEDNUM 1.
			return;
		} finally {
			if (stmtP != null) {
				stmtP.close();
			}
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			// The per-row log is handed on through the session for the result screen;
			// SpFedImportUpdateReport removes it after showing it.
			session.setAttribute("IMPORT_LOG", reportLogList);
			// writeHTMLFoot closes the writer, so nothing can be written to the response after
			// this call.
			writeHTMLFoot(iNum, successUserList, errUserList, out);
			logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
		}
	}
	/**
	 * Closes the span, form, body and page opened by writeHTMLHead. It must run last, because the
	 * onLoad submit fires only once the whole page, hidden counts included, has loaded.
	 */
	private void  writeHTMLFoot(int iNum,List<String> successUserList,List<String> errUserList,PrintWriter out) {
	    out.println("  <INPUT TYPE=HIDDEN NAME=\"LINENUM\" VALUE=\"" + String.valueOf(iNum) + "\">");
	    out.println("  <INPUT TYPE=HIDDEN NAME=\"SUCCESSNUM\" VALUE=\"" + String.valueOf(successUserList.size()) + "\">");
	    out.println("  <INPUT TYPE=HIDDEN NAME=\"FAILEDNUM\" VALUE=\"" + String.valueOf(errUserList.size()) + "\">");
	    out.println("</span>");
	    out.println("</FORM>");
	    out.println("</body>");
	    out.println("</html>");
	    out .close();
	}
	/**
	 * Opens the page, the SPFED form and the span that holds the progress stars. The launch script
	 * puts the handler name into HANDLER and the third argument into OPERATION, then submits once;
	 * the flag blocks a second submit.
	 */
	private void  writeHTMLHead(PrintWriter out){
	    //ＪＳＰ画面全体の出力
	    out.println("<html><head>");
	    out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"../admin.css\">");
	    out.println("<script src=\"../comment.js\"></script>");
	    out.println("<script language=\"JavaScript\">");
	    out.println("<!--");
	    out.println("    var flag = true;");
	    out.println("    function launch(handler,d1, d2){");
	    out.println("        if (flag==true){");
	    out.println("            document.SPFED.HANDLER.value = handler;");
	    out.println("            document.SPFED.OPERATION.value = d2;");
	    out.println("            document.SPFED.submit();");
	    out.println("            flag = false;");
	    out.println("        }");
	    out.println("    }");
	    out.println("//-->");
	    out.println("</script>");
	    out.println("</head>");
	    // On load the form posts to SpFedImportUpdateReport with an empty OPERATION.
	    out.println("<body onLoad=\"Javascript:launch('SpFedImportUpdateReport','','');\">");
	    out.println("<FORM METHOD=POST ACTION=\"../servlet/AdminManager\" NAME=\"SPFED\" TARGET=\"SECUREMATRIX_MAIN\">");
	    out.println("  <INPUT TYPE=HIDDEN NAME=\"HANDLER\" VALUE=\"\">");
	    // The login credential goes into the form so the follow-up request is made as the same
	    // user.
	    out.println("  <INPUT TYPE=HIDDEN NAME=\"CRED\" VALUE=\"" + login.getCredential() + "\">");
	    out.println("  <INPUT TYPE=HIDDEN NAME=\"OPERATION\" VALUE=\"\">");
	    out.println("  <Script Language=\"JavaScript\">writeCopyright();</Script>");
	    // インポート結果の出力
	    out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
	    out.println("    <tr> ");
	    out.println("      <td colspan=\"10\" class=\"text01\"><span class=\"text02\">"+ rbUsr.getString("lb.betweenImpUpdate") +"</span></td>");
	    out.println("    </tr>");
	    out.println("    <tr><td colspan=\"10\" class=\"text01\">");
	    out.println("    <font color=\""+strColors[0] +"\">*</font>"+ rbUsr.getString("im.successImpUpdate") +"<br>");
	    out.println("    <font color=\""+strColors[2] +"\">*</font>"+ rbUsr.getString("im.failImpUpdate"));
	    out.println("    </td></tr>");
	    out.println("    <tr> ");
	    // The column marks 10 to 100 label the progress stars, which wrap at 100 per line.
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
}
