/*
 * Prepares the top screen of the import. It loads the group hierarchy map from root group 100 and
 * finds the login user's hierarchy level. From that level it sets the depth still left below the
 * fixed limit of 17 and a flag that hides the CSV11 view at that limit. Both go to the
 * JSP.SPFED_IMPORT_TOP page as request attributes.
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
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SpFedImportTop extends CommonController {

	static Logger logger = Logger.getLogger(SpFedImportTop.class.getName());
	public SpFedImportTop() throws Exception{
		super("SpFedImportTop");
	}

	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
	throws ServletException, IOException, java.sql.SQLException, CommonException, Exception {
		
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");
		int root_group_id = 100;
		Group bGroup = new jp.co.caldabex.nanako.admin.bean.Group(root_group_id);
		LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> root_hmgroup = null;
		// The map is keyed by group ID and gives each group's hierarchy level; the lookup below
		// needs the user's group to be in it.
		root_hmgroup = bGroup.getGroupModelHierarchyMapLV();
		int groupId = 0;
		// Group IDs below 100 are treated as the root group 100.
		if (mLoginUserEntity.getGroupID()<100){
			groupId = 100;
		}else{
			groupId = mLoginUserEntity.getGroupID();
		}
		// If the group ID is not in the map, get returns null and this line throws a
		// NullPointerException.
		int iCurrentGroupLV = root_hmgroup.get(groupId).getHierarchyLevel();
		Hashtable<String, Boolean> htBitset = new Hashtable<String, Boolean>(); 
		// At level 17 or deeper no further levels are allowed, so CSV11_VIEW is false.
		if (iCurrentGroupLV >= 17){
			htBitset.put("CSV11_VIEW", false);
		}else{
			htBitset.put("CSV11_VIEW", true);
		}
		// Remaining depth is 17 minus the current level; for example level 5 gives "12" and level
		// 17 gives "0".
		String iCurrentGroupMaxLV = String.valueOf(17 - iCurrentGroupLV);
		req.setAttribute("DISPLAY", htBitset);
		req.setAttribute("GROUP_HIERARCHY_LV", iCurrentGroupMaxLV);

		//サーブレットコンテキストオブジェクトを取得する
	    ServletContext sc = config.getServletContext();
	    //ＪＳＰ画面の出力
	    sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SPFED_IMPORT_TOP")).forward(req,res);

		// Runs only after the forward returns, so it logs just requests that rendered without an
		// exception.
		logger.info(req.getRemoteAddr() + "," + login.getLoginID());
	}
}
