/*
 * Runs the update import over the users queued in the session under UPDATE_USER and streams a
 * progress page while it works. Each user goes through User.importUpdate, whose result map
 * supplies a ReportLog and a success or error user; one colored asterisk is printed and flushed
 * per user, with a line break after every 100. The finally block always checks the registration
 * limit, stores the logs as IMPORT_LOG, restores the login group on APE licenses, and writes the
 * footer. The page's onLoad script then posts the counts to UserImportUpdateReport.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.accessor.User;
import jp.co.caldabex.nanako.admin.model.Template;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * ユーザ設定インポートアクション
 *
 */
public class UserImportUpdate extends UserRegist {

	/**
	 * Index 0 colors the success legend; index 2 colors the failure legend and the
	 * registration-limit entry.
	 */
	private String[] strColors = {"#adbdd1", "#ffff20", "#F16D71"};

public UserImportUpdate() throws Exception {
		super("UserImportUpdate");
		// This reassigns the logger field inherited from UserRegist, so messages appear under this
		// class name.
		logger = Logger.getLogger(UserImportUpdate.class.getName());

	}

public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)throws ServletException, IOException,SQLException,CommonException,ValidationException,Exception {

		// ベースアクションの実行
		super.processRequest(params, req, res, config);
		logger.debug(getClass().toString() + " :Start!");


		// Removes any ERROR_USER value from an earlier request before this run starts.
		session.removeAttribute("ERROR_USER");

		// グループIDの保存
		String strGroupID = super.login.getGroupID();
		// Both forms of the group ID are saved so the finally block can restore them after
		// importUpdate may have changed the entity's group.
		int iGroupID = super.mLoginUserEntity.getGroupID();


		// レポートを出力するための構文を追加
		res.setContentType("text/html;charset=euc-jp");
		// The header is written and flushed before any import work, so the browser shows the
		// legend and the 10-to-100 scale while users are processed.
		PrintWriter out = res.getWriter();
		writeHTMLHead(out);
		res.flushBuffer();

		//ロックフラグの取り出し
		String lockCsvFlag = (String)session.getAttribute("LOCK_CSV");
		// The list must be present: a null list throws at the iterator call, and finally still
		// writes the footer before the exception propagates.
		List updUserList = (List) session.getAttribute("UPDATE_USER");	//Userを読み込む


		HashMap returnMap = new HashMap();
		// The counter is incremented once per user, so it gives each report line number and the
		// footer's LINENUM.
		int iNum = 0;
		List reportLogList = new ArrayList();	//_reportLogを保存するリスト

		List successUserList = new ArrayList();	// 登録に成功したユーザーリスト
		List errUserList = new ArrayList();		// 登録に失敗したユーザーリスト

		User aUser = null;

		try{
			Iterator itUser = updUserList.iterator();
			// One accessor serves every user in the loop and is destroyed in finally.
			aUser = new User(super.mLoginUserEntity.getLoginIDWithRealm(), super.mLoginUserEntity.getGroupID(),
							 req.getRemoteAddr(), "web");

			//Userオブジェクトの逐次取り出し
			while(itUser.hasNext()){
				Template mTemplate = null;

				jp.co.caldabex.nanako.admin.model.User mUser = (jp.co.caldabex.nanako.admin.model.User)itUser.next();

		        mTemplate = (Template) session.getAttribute("TEMPLATE");

			    // The group ID is captured before the call so a change made by importUpdate on the
			    // entity can be detected.
			    int tmpGID = super.mLoginUserEntity.getGroupID();
			    returnMap = aUser.importUpdate(super.mLoginUserEntity, mUser, lockCsvFlag);	//インポート処理
			    if (tmpGID != super.mLoginUserEntity.getGroupID()) {
			        // マネージャ権限でログインし親テンプレートにユーザが属した場合は
			        // ログイン処理を中断させるために、いったんログイングループを
			        // 親テンプレートのグループIDに変更
			        this.login.setGroupID(String.valueOf(super.mLoginUserEntity.getGroupID()));
			    }
				// setLineNo and the color print below both dereference this log, so importUpdate
				// must return IMPORT_LOG for every user.
				ReportLog reportLog = (ReportLog)returnMap.get("IMPORT_LOG");	//ReportLogの読み込み
				iNum ++ ;
				reportLog.setLineNo(iNum);
				jp.co.caldabex.nanako.admin.model.User sccessUser = (jp.co.caldabex.nanako.admin.model.User)returnMap.get("SUCCESS_USER");	//成功User/null
				jp.co.caldabex.nanako.admin.model.User errUser = (jp.co.caldabex.nanako.admin.model.User)returnMap.get("ERROR_USER");		//エラーUser/null

				//作成したログオブジェクトをList形式で保存
				if(reportLog != null)
					reportLogList.add(reportLog);
				// Either user may be null; the sizes of these two lists become SUCCESSNUM and
				// FAILEDNUM, so a user in neither list counts only toward LINENUM.
				if(sccessUser != null)
					successUserList.add(sccessUser);
				if(errUser != null)
					errUserList.add(errUser);

				// レポートに出力する文字色の取出し、出力
				out.print("<font color=\"" + reportLog.getColor() + "\">*</font>");
				// Flushing after every asterisk makes the browser show progress one user at a
				// time.
				res.flushBuffer();	// 逐次出力を行うためフラッシュしておく

				// After the 100th, 200th and later users a break starts a new row, so each row
				// lines up with the header's ten 10-character columns.
				if(iNum % 100 == 0){
					out.println("<br>");
					res.flushBuffer();
				}
			}
			// ERROR_FLAG 0 is written only when the loop finishes.
			out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_FLAG\" VALUE=\"0\">");
		}catch(OutOfMemoryError om){
			om.printStackTrace();
			// On OutOfMemoryError the flag is 1 and the method returns, but finally still runs, so
			// the counts and footer are written and the report page is still submitted; other
			// exceptions write no ERROR_FLAG field before propagating.
			out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_FLAG\" VALUE=\"1\">");
			return ;
		}finally{
			if (aUser != null) {
				aUser.destroy();
			}
			try {
				//上限台数チェック
				countMaximunRegister(logger, null);
			} catch (CommonException comex) {
				//上限台数を超えていた場合はログに書き込み
				ReportLog errReportLog = new ReportLog();
				errReportLog.setLineNo(0);
				errReportLog.setUserID("");
				errReportLog.setGourpID(0);
				errReportLog.setMessage(comex.getErrorMessage());
				errReportLog.setColor(this.strColors[2]);
				reportLogList.add(errReportLog);
			}
			// The result page reads this list, and UserImportUpdateReport removes it once its
			// forward returns.
			session.setAttribute("IMPORT_LOG",reportLogList);
			// APE ライセンスの場合は一時的にグループIDを変更したので元に戻す
			if (ServerLicense.isAPE()) {
				// Both the login and the entity get their saved group IDs back and are stored in
				// the session again, undoing the group switch made during the loop.
				this.login.setGroupID(strGroupID);
				super.mLoginUserEntity.setGroupID(iGroupID);
				session.setAttribute("LOGIN", this.login);
				session.setAttribute("LOGIN_USER_ENTITY", super.mLoginUserEntity);
			}
			// The footer closes the writer, so it must be the last output.
			writeHTMLFoot(iNum,successUserList,errUserList,out);
			logger.info( req.getRemoteAddr() +"," + login.getOrgLoginID());
		}

}

    /**
     * インポートのレポート出力結果のフッタを出力する
     * @param iNum (int):レポート対象ユーザー総数
     * @param successUserList (List): 更新に成功したユーザーリスト
     * @param errUserList (List): 更新に失敗したユーザーリスト
     * @param out (PrintWriter)
     * @return  void
     */
private void writeHTMLFoot(int iNum, List successUserList, List errUserList, PrintWriter out) {
	// 総計の出力
	out.println("  <INPUT TYPE=HIDDEN NAME=\"LINENUM\" VALUE=\"" +  String.valueOf(iNum) + "\">");
	// The counts become hidden fields in the USER form opened by the header, and the onLoad submit
	// posts them to the report handler.
	out.println("  <INPUT TYPE=HIDDEN NAME=\"SUCCESSNUM\" VALUE=\"" +  String.valueOf(successUserList.size()) + "\">");
	out.println("  <INPUT TYPE=HIDDEN NAME=\"FAILEDNUM\" VALUE=\"" +  String.valueOf(errUserList.size()) + "\">");
	// フッタを出力
	out.println("</span>");
	out.println("</FORM>");
	out.println("</body>");
	out.println("</html>");

	// After this close nothing more can be written to the response.
	out.close();
	}


    /**
     * 更新レポートのヘッダ部分を出力する
     * @param   out (PrintWriter)
     * @return  void
     */
    private void writeHTMLHead(PrintWriter out) {
    	// リソースのロード
        ResourceBundle rb = ResourceBundle.getBundle("user", Utilities.getAdminLocale());
    	// The header opens the body, form and span that writeHTMLFoot later closes, so the two
    	// calls must come in that order.
    	out.println("<html><head>");
    	out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"../admin.css\">");
    	out.println("<script src=\"../comment.js\"></script>");
    	out.println("<script language=\"JavaScript\">");
    	out.println("<!--");
    	// The flag lets launch submit the form only once.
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
        // onLoad fires only after the whole page has arrived, which follows the footer and the
        // writer close, so the submit carries the final counts.
        out.println("<body onLoad=\"Javascript:launch('UserImportUpdateReport','','');\">");
        // The form posts to the AdminManager servlet and loads the result into the
        // SECUREMATRIX_MAIN target.
        out.println("<FORM METHOD=POST ACTION=\"../servlet/AdminManager\" NAME=\"USER\" TARGET=\"SECUREMATRIX_MAIN\">");
    	out.println("  <INPUT TYPE=HIDDEN NAME=\"HANDLER\" VALUE=\"\">");
    	// The login credential goes back in the form for the follow-up request.
    	out.println("  <INPUT TYPE=HIDDEN NAME=\"CRED\" VALUE=\"" + login.getCredential() + "\">");
    	out.println("  <INPUT TYPE=HIDDEN NAME=\"OPERATION\" VALUE=\"\">");
    	out.println("  <Script Language=\"JavaScript\">writeCopyright();</Script>");
    	out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
    	out.println("    <tr> ");
    	out.println("      <td colspan=\"10\" class=\"text01\"><span class=\"text02\">" + rb.getString("lb.betweenImpUpdate") + "</span></td>");
    	out.println("    </tr>");
    	out.println("    <tr><td colspan=\"10\" class=\"text01\">");
        // The legend uses the same success and failure colors as the per-user asterisks.
        out.println("    <font color=\"" + this.strColors[0] + "\">*</font>" +
                     rb.getString("im.successImpUpdate") + "<br>");
    	out.println("    <font color=\"" + this.strColors[2] + "\">*</font>" +
    				 rb.getString("im.failImpUpdate"));
    	out.println("    </td></tr>");
    	out.println("    <tr> ");
    	// These ten scale columns match the 100 asterisks printed per row.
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
