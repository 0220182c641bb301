/*
 * Prepares the profile-group registration and edit form. It loads the group named by VGROUP_ID and
 * passes that group, the raw ID and the OPERATION value to the input JSP through request
 * attributes. The JSP's submission is handled by VgroupEntry, which reads the same OPERATION and
 * VGROUP_ID parameters.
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
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * プロファイルグループ登録/編集制御Controller
 */
public class VgroupInput extends CommonController
{
	//ロガー
	static Logger logger = Logger.getLogger(VgroupInput.class.getName());

	public VgroupInput() throws Exception
	{
	    super("VgroupInput");
	}

	/**
	 * 汎用
	 * @param strHandler
	 */
	public VgroupInput(String strHandler) throws Exception
	{
	    // Lets another handler name run this same logic through the superclass.
	    super(strHandler);
	}

	@Override
	public void processRequest(Hashtable params,
	                           HttpServletRequest req,
	                           HttpServletResponse res,
	                           ServletConfig config)
	throws ServletException,
	IOException,
	SQLException,
	CommonException,
	Exception
	{
	    // 継承元メソッドの呼び出し
	    super.processRequest(params, req, res, config);
	    logger.debug(this.getClass().toString() + " :Start!");
	    // セッション取得
	    HttpSession session = req.getSession(false);
	    // ログインユーザ情報
	    LoginUser login = (LoginUser) session.getAttribute("LOGIN");
		// 遷移時操作フラグ情報
		String strOperation = (String)urlParameters.get("OPERATION");
		
		String strVgroupId = (String)urlParameters.get("VGROUP_ID");
		
		Vgroup vgroup = null;
		try{
			// The ID must parse as an int. A database failure maps to RDB022, and any other
			// failure, including a non-numeric ID, maps to SYS020.
			vgroup = new Vgroup(Integer.parseInt(strVgroupId));
			logger.debug("VGROUP_ID:" + strVgroupId);
	        logger.debug("VGROUP.size():"+vgroup.size());	        
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		req.setAttribute("VGROUP", vgroup);
		// The ID is passed on as the original string, not the parsed int, so the form receives
		// exactly what was sent.
		req.setAttribute("VGROUP_ID", strVgroupId);
		req.setAttribute("OPERATION", strOperation);

	    ServletContext sc = config.getServletContext();
	    sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.VGROUP_INPUT")).forward(req, res);
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
	}
}
