/*
 * Prepares the SP federation input screen. It builds the group hierarchy map visible to the login
 * user and loads the existing federation record when the operation is update. It then loads the
 * list of selectable SPs and forwards all of it to the input JSP as request attributes. Group
 * managers see only the SPs permitted to their own group, while other operators see every SP. An
 * empty SP list stops the request with error SPC165 before anything is forwarded.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SpFedMap;
import jp.co.caldabex.nanako.admin.bean.SpFedSearchList;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.SpFedSearchCondition;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SpFedInput extends CommonController {

	// Operation: update,new・・・更新、新規入力

	static Logger logger = Logger.getLogger(UserInput.class.getName());

	public SpFedInput() throws Exception {
		super("SpFedInput");
	}

  @Override
  public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException ,Exception {
  	// Runs before any inherited field (login, mLoginUserEntity, strOperation, urlParameters) is
  	// read in this method.
  	super.processRequest(params,req, res, config);
    logger.debug(this.getClass().toString() + " :Start!");
		SpFedSearchList spFed = null;
		SPInfo spInfo = null;

		LinkedHashMap<Integer, Group> hmgroup = null;
		int loginUserGroupID = 0;
		// Group managers get a hierarchy rooted at their own group; any other operator gets the
		// fixed group ID 100 as the root.
		if (super.login.getGroupManager().equals("1")) {
			loginUserGroupID = this.mLoginUserEntity.getGroupID();
		} else {
			loginUserGroupID = 100;
		}
		jp.co.caldabex.nanako.admin.bean.Group bGroup = new jp.co.caldabex.nanako.admin.bean.Group(loginUserGroupID);
		hmgroup = bGroup.getGroupModelHierarchyMap();



		//更新時
		if ( super.strOperation.equals("update") ) {
			// ---- SPFederation情報
			SpFedSearchCondition spfedSearchCondition = new SpFedSearchCondition();
			// A missing or non-numeric SP_FEDERATION_NO makes parseInt throw, and the generic
			// catch below reports it as SYS020.
			String  strSpfedNo = (String)urlParameters.get("SP_FEDERATION_NO");
			int  iSpfedNo = 0;
			logger.debug("SP_FEDERATION_NO:"+strSpfedNo);
			try{
				iSpfedNo = Integer.parseInt(strSpfedNo);
				spfedSearchCondition.setSPFederationNo(iSpfedNo);
				spFed = new SpFedSearchList(spfedSearchCondition);
			}
			catch(SQLException ex) {
				logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
				logger.debug(this.getClass().toString() + " :End!");
				throw new CommonException("RDB022",ex);
			}
			catch(Exception ex) {
				logger.error(req.getRemoteAddr()+","+ex.getMessage());
				logger.debug(this.getClass().toString() + " :End!");
				throw new CommonException("SYS020",ex);
			}
		}

    	// ---- SP情報
		spInfo = null;
		if ( super.login.getGroupManager().equals("1"))  {
	    	// -- GROUP MANAGER の場合
	    	logger.debug("Operator is GroupManager.");
	    	spInfo = new SPInfo("SELECT si.sp_id,si.sp_name,si.sp_summary,sg.group_id FROM sp_info si,sp_grp_permit sg WHERE (si.sp_id=sg.sp_id) AND (sg.group_id="+loginUserGroupID+") ORDER BY si.sp_name");
		}else{
	    	// -- 管理者 の場合
	    	logger.debug("Operator is Administrator.");
	    	spInfo = new SPInfo("SELECT si.sp_id,si.sp_name,si.sp_summary FROM sp_info si WHERE si.sp_kind = si.sp_kind ORDER BY si.sp_name");
        }
		// The check runs for both operator kinds, so the screen is never shown without at least
		// one SP to choose from.
		if ( spInfo.size() <= 0 ) {
			logger.error("spInfo count 0");
			throw new CommonException("SPC165");
		}

		// ---- SP Federation情報
		SpFedMap bspfedMap = new SpFedMap(Utilities.getAdminLocale());
		// ---- リクエストに保存
		req.setAttribute("OPERATION",super.strOperation);
		// SP_FEDERATION is still null for every operation other than update, so the JSP receives
		// null when entering a new record.
		req.setAttribute("SP_FEDERATION",spFed);
		req.setAttribute("SP_INFO",spInfo);
		req.setAttribute("SP_FEDMAP",bspfedMap);
		req.setAttribute("GROUP_MAP",hmgroup);

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher( "/"+Utilities.getJSPName("JSP.SPFED_INPUT")).forward(req,res);
  	logger.debug(this.getClass().toString() + " :End!");
	}
}
