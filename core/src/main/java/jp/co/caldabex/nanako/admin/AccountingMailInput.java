/*
 * Shows the accounting-mail input screen. It reads the logged-in user from the existing session
 * and builds an AccountingMail. It puts that object on the request as ACCOUNTING_MAIL only when it
 * holds at least one entry; an empty one raises CommonException SYS019 instead of forwarding.
 * After the forward to the input JSP, it logs the client address and login ID.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.AccountingMail;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class AccountingMailInput extends CommonController {
	static Logger logger = Logger.getLogger(NoticeInput.class.getName());

	public AccountingMailInput() throws Exception{
		super("AccountingMailInput");
	}

	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest( params, req, res, config );
		logger.debug(this.getClass().toString() + " :Start!");
		// getSession(false) never creates a session, so LOGIN must already be stored by the time
		// this screen is requested.
		HttpSession session=req.getSession(false);
		LoginUser login=(LoginUser)session.getAttribute("LOGIN");

		//会計メール情報取得
		AccountingMail accountingMail = new AccountingMail();

		if(accountingMail != null && accountingMail.size() != 0){
			//画面にセットする。
			req.setAttribute("ACCOUNTING_MAIL", accountingMail);
		}else{
			logger.error("accountingMail=null!!");
			throw new CommonException("SYS019");
		}

		ServletContext sc=config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ACCOUNTING_MAIL_INPUT")).forward(req,res);

		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
	}

}
