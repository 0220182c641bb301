/*
 * Runs a CANDIDATE search and shows the result on the same entry screen that DirectoryAccountInput
 * uses. The criteria come from the session for refresh, stay empty for all, or are otherwise read
 * from form fields in params. DirectorySearch turns the criteria into SQL and Directory runs it.
 * The result and the criteria are stored as DIRECTORY and DSEARCH, where DirectoryAccountInput's
 * paging operations read them back.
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
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * このクラスは、条件指定したCANDIDATE更新用のJSPを呼び出す為の画面制御に特化したものです。
 * 
 */
public class DirectoryAccountSearch extends CommonController {

	/**
	 * ログを出力する為のインスタンス
	 */
	static Logger logger  = Logger.getLogger(DirectoryAccountSearch.class.getName());

	/**
	 * コンストラクタ
	 */
	public DirectoryAccountSearch() throws Exception {
		
		super();
	}

	/**
	 * 条件指定したCANDIDATE更新用のJSPを呼び出す為の画面制御に特化したメソッド
	 * @param params リクエストパラメータ
	 * @param req HttpServletRequestオブジェクト
	 * @param res HttpServletResponseオブジェクト
	 * @param config ServletConfigオブジェクト
	 * @throws ServletException Servlet例外
	 * @throws IOException 入出力例外
	 * @throws SQLException SQLException
	 * @throws CommonException 共通例外
	 * @throws Exception 一般例外
	 */
 	@Override
 	public void processRequest(Hashtable params
									,HttpServletRequest req
   								,HttpServletResponse res
   								,ServletConfig config)
   					throws ServletException
   												,IOException
   												,SQLException
   												,CommonException
   												,Exception {

 		super.processRequest(params, req, res, config);
	    
	    logger.debug(this.getClass().toString() + ":Start!");
	
 		HttpSession session = req.getSession(false);
 		
 		LoginUser login = (LoginUser) session.getAttribute("LOGIN");
		
		String search_status = "default";
		String strOperation = (String) urlParameters.get("OPERATION");
		String strQuery = "";
		String strQueryAlias = "";
		
		DirectorySearch dsearch = null;
		
		// refresh re-runs the criteria of the previous search and needs DSEARCH in the session.
		// OPERATION itself must be present.
		if (strOperation.equals("refresh")) {				
			dsearch = (DirectorySearch) session.getAttribute("DSEARCH");
		} else {
		
			dsearch = new DirectorySearch();
			// Form field names differ from the setter names: group_ID feeds the post code and DATE
			// feeds the birthday. The criteria come from params, while OPERATION comes from
			// urlParameters.
			if(!strOperation.equals("all")){
				dsearch.setUser_id((String) params.get("user_ID"));
				dsearch.setName((String) params.get("Name"));
				dsearch.setMail((String) params.get("Mail"));			
				dsearch.setPost((String) params.get("post"));
				dsearch.setBelong((String) params.get("belong"));
				dsearch.setPost_code((String) params.get("group_ID"));
				dsearch.setBirth_day((String) params.get("DATE"));
				dsearch.setBlood((String) params.get("Blood"));
				dsearch.setLogin_id((String) params.get("login_ID"));
			}
		}	

		// SQL query文を作成
		strQuery = dsearch.getSearchQuery("CANDIDATE");
		logger.debug("strQuery--->"+strQuery);
		

		Directory dir = null;	
		
		try	{         		
			// Runs the built query and rewinds to the first row so the screen starts at the top.
			// SQL errors become RDB022 and others become SYS020.
			dir = new Directory(strQuery);
			dir.first();
			logger.debug("dir.size():" + dir.size());
		
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr()+ ","
										+ ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch( Exception ex ) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}

		
		String NOD = null;

		NOD = (String) urlParameters.get("DIR_NOD");

		// Same default as DirectoryAccountInput: "20" when absent or empty.
		if ((NOD == null) || (NOD.equals(""))) {
			NOD = "20";
		}
		
		session.setAttribute("LOGIN",login);

		// Replaces any earlier result in the session. DirectoryAccountInput's next, previous and
		// result operations read this object back.
		session.setAttribute("DIRECTORY",dir);	

		req.setAttribute("OPERATION",strOperation);

		session.setAttribute("DSEARCH",dsearch);

		session.setAttribute("DIR_NOD",NOD);

		ServletContext sc=config.getServletContext();
        // The OPERATION on the request is the incoming value (refresh, all or any other), so the
        // JSP sees which kind of search ran.
        sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.DirectoryAccountInput")).forward(req,res);
        logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
	}

}
