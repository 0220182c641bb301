/*
 * Shows the edit screen for one user chosen from the directory list already in the session. The
 * zero-based CNT parameter picks the row of the session's DIRECTORY. That row's columns are copied
 * into a DirectorySearch for display. The non-deleted groups are loaded from groupmaster and put
 * in the session. The request is then forwarded to the JSP configured under
 * JSP.DirectoryUserUpdate.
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
import jp.co.caldabex.nanako.admin.bean.Directory;
import jp.co.caldabex.nanako.admin.bean.DirectorySearch;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Title:DirectoryUserUpdate.java
 * Description: ユーザ更新準備時のServletクラス
 */

public class DirectoryUserUpdate extends CommonController {
	static Logger logger = Logger.getLogger(DirectoryUserUpdate.class.getName());

	public DirectoryUserUpdate() throws Exception {
	}

	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params,req,res,config);
		logger.debug(getClass().toString() + ":Start!");

		
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		String strOperation = (String)urlParameters.get("OPERATION");
	
		//		ディレクトリ情報データ
		Directory dir  = (Directory)session.getAttribute("DIRECTORY");
		// CNT is a zero-based index from the list page, but absolute() counts rows from one, so
		// CNT "0" moves the cursor to row 1 and CNT "4" to row 5; a missing or non-numeric CNT
		// makes parseInt throw.
		String userCnt = (String)urlParameters.get("CNT");
		dir.absolute(Integer.parseInt(userCnt)+1);	

		//	ユーザー検索データ	(表示用)
		DirectorySearch dsearch = new DirectorySearch();
		// Each setter reads a column of the row just selected by absolute(), so these calls must
		// come after that positioning.
		dsearch.setUser_id(dir.getStringForInput("REG_USER_ID"));
		dsearch.setName(dir.getStringForInput("NAME"));
		dsearch.setMail(dir.getStringForInput("MAIL"));
		dsearch.setPost(dir.getStringForInput("POST"));
		dsearch.setBelong(dir.getStringForInput("BELONG"));
		dsearch.setPost_code(dir.getStringForInput("POST_CD"));
		dsearch.setBirth_day(dir.getStringForInput("BIRTHDAY"));
		dsearch.setBlood(dir.getStringForInput("BLOOD"));

		// Login_id and reg_login_id are both filled from REG_LOGIN_ID, just as user_id and
		// reg_user_id above both come from REG_USER_ID.
		dsearch.setLogin_id(dir.getStringForInput("REG_LOGIN_ID"));
		dsearch.setReg_user_id(dir.getStringForInput("REG_USER_ID"));
		dsearch.setReg_login_id(dir.getStringForInput("REG_LOGIN_ID"));
		dsearch.setReg_option(dir.getStringForInput("REG_OPTION"));
		dsearch.setList_name(dir.getStringForInput("LIST_NAME"));
		dsearch.setLimit_date(dir.getStringForInput("LIMIT_DATE"));
		//-----------------------------------------
		//グループテーブルからデータをもってくる
		//-----------------------------------------
		Group group = null;
		try {
			// Only groups that are not flagged deleted and have an ID of 100 or more are listed,
			// sorted by name and then by ID for equal names.
			group = new Group("select GROUP_ID,GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by GROUP_NAME,GROUP_ID");
			logger.debug("GROUP.size():"  + String.valueOf(group.size()));
		} catch(SQLException ex) {
			// An SQL failure is logged with the client address and SQLState, then rethrown as
			// CommonException RDB022; any other failure becomes SYS020.
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}
		// Moves the group cursor back to its first row, so the page reading GROUP from the session
		// starts at the beginning.
		group.first();

		
		//-----------------------------------------
		//セッション設定
		//-----------------------------------------
		session.setAttribute("LOGIN",login);
		// OPERATION and DSEARCH live only for this request, while GROUP and DIRECTORY are kept in
		// the session; DIRECTORY stays positioned on the chosen user.
		req.setAttribute("OPERATION",strOperation);
		session.setAttribute("GROUP",group);
		session.setAttribute("DIRECTORY",dir);
		req.setAttribute("DSEARCH",dsearch);
	   //送信先をもとめる
		ServletContext sc = config.getServletContext(); 
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.DirectoryUserUpdate")).forward(req,res);
		// The access log line is written only after the forward has returned without an exception.
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());

	}
}
