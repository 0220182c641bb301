/*
 * Shows one profile group's details. It loads the group by the VGROUP_ID parameter, puts it and a
 * member count into the request, and forwards to the info JSP. A view entry (OA2504/OS0103) is
 * then logged, with the group ID as the memo.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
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
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * プロファイルグループの詳細を表示用CSELController
 **/
public class VgroupInformation extends CommonController {
	// ロガー
	static Logger logger = Logger.getLogger(GroupInformation.class.getName());

	public VgroupInformation() throws Exception {
		super("VgroupInformation");
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, SQLException,
			CommonException, Exception {
		// 継承元メソッドの呼び出し
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");
		
		String strForLogAction = "OA2504";
		String strForLogStatus = "OS0103";

		// セッションを取得
		HttpSession session = req.getSession(false);
		// ログインユーザ情報を取得
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		// メンバー数を取得
		String strMemberNum = (String) urlParameters.get("OPERATION");

		// The member count is read from the OPERATION parameter, and "0" is shown when that
		// parameter is absent or empty.
		if (isNullOrEmpty(strMemberNum)) {
			strMemberNum = "0";
			logger.debug("strMemberNum:" + strMemberNum);
		}
		// プロファイルグループIDを取得
		String strVgrpId = (String) urlParameters.get("VGROUP_ID");

		// プロファイルグループの詳細を取得
		Vgroup vgrp = null;
		try {
			// A non-numeric VGROUP_ID throws NumberFormatException here, which the second catch
			// turns into SYS020; database errors become RDB022.
			vgrp = new Vgroup(Integer.parseInt(strVgrpId));
			logger.debug("VGROUP_ID:" + strVgrpId);
			logger.debug("VGROUP.size():" + vgrp.size());
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + ","
					+ ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		// The JSP reads both values from the request, under "VGROUP" and "VGROUP_MEMBER_NUM".
		req.setAttribute("VGROUP", vgrp);
		req.setAttribute("VGROUP_MEMBER_NUM", strMemberNum);

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.VGROUP_INFO")).forward(req,
				res);

		// Logging runs only after the forward returns.
		logger.debug(req.getRemoteAddr() + "," + login.getOrgLoginID());
		//管理操作ログ出力
		LogManager.writeOperationLog(
	        2, //LOGTYPE    
	        new Timestamp(System.currentTimeMillis()),//LOG_TIME 
	        "web",//OPERATION_INTERFACE  
	        login.getOrgLoginID(),//LOGINID       
	        login.getGroupID(), //GROUP_ID       
	        req.getRemoteAddr(), //CLIENT_IP  
	        strForLogAction, //ACTION      
	        strForLogStatus, //STATUS   
	        strVgrpId);//MEMO       
	}
}
