/*
 * Serves the virtual group list screen, where OPERATION chooses initial display (empty), search by
 * name ("new"), list all ("all"), rerun the stored search ("refresh"), change page size
 * ("nodChange") or page ("next"/"previous"). Results (Vgroup), search conditions (SearchVgroup)
 * and a UserVgroupList live in the session under VGROUP, SEARCH_VGROUP and VGROUP_USER_LIST, so
 * refresh, page-size changes and paging rely on an earlier call having stored them. VGROUP_NOD in
 * the session holds the page size, defaulting to "20". A Vgroup is also cached once in the servlet
 * context, and each branch that completes forwards to the list JSP.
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
import jp.co.caldabex.nanako.admin.bean.SearchVgroup;
import jp.co.caldabex.nanako.admin.bean.UserVgroupList;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * UserManagementを担うコントローラクラス
 *  仮想グループの検索条件を入力する 仮想グループの検索の実行、次ページ、前ページの表示を行う
 * <br>
 * 
 * @see jp.co.caldabex.framework.controller.CommonController
 */
public class VgroupSearchInput extends CommonController {
	/**
	 * static ロガーを生成.
	 */
	static Logger logger = Logger.getLogger(VgroupSearchInput.class.getName());

	/**
	 * コンストラクタ
	 * 
	 * @exception Exception
	 */
	public VgroupSearchInput() throws Exception {
		super("VgroupSearchInput");
	}

	/**
	 * 仮想グループの検索、全表示、表示件数の変更を行う
	 * 仮想グループの検索条件を入力する 仮想グループの検索の実行、次ページ、前ページの表示を行う
	 */
	public void processRequest(Hashtable data, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(data, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");

		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");
		String strOperation = (String) urlParameters.get("OPERATION");

		// Initial display builds fresh session objects and, unlike "new" and "all", writes no
		// operation log.
		if (isNullOrEmpty(strOperation)) {
			Vgroup vgrp = null;
			SearchVgroup searchVgrp = null;
			UserVgroupList userVgrpList = null;

			try {
				userVgrpList = new UserVgroupList();
				logger.debug("userVgrpList.size():" + userVgrpList.size());
				vgrp = new Vgroup((byte) 0);
				logger.debug("vgrp.size():" + vgrp.size());
				searchVgrp = new SearchVgroup();
			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020", ex);
			}

			String vgrpNod = (String) session.getAttribute("VGROUP_NOD");
			if (isNullOrEmpty(vgrpNod)) {
				// The default is stored only when the session has no size, so a size chosen
				// earlier in the session survives.
				vgrpNod = "20";
				session.setAttribute("VGROUP_NOD", vgrpNod);
			}

			session.setAttribute("VGROUP", vgrp);
			session.setAttribute("VGROUP_USER_LIST", userVgrpList);
			session.setAttribute("SEARCH_VGROUP", searchVgrp);

		} else if (strOperation.equals("new")) {
			String strGvrpName = (String) urlParameters.get("VGROUP_NAME");
			String strUserId = (String) urlParameters.get("USER_ID");

			SearchVgroup searchVgrp = null;
			Vgroup vgrp = null;
			UserVgroupList userVgrpList = null;
			try {
				searchVgrp = new SearchVgroup(strGvrpName);
				// The Vgroup runs the query built by SearchVgroup, and first() positions it at its
				// first row, the point from which next/previous paging counts.
				vgrp = new Vgroup(searchVgrp.getSearchQuery());
				vgrp.first();
				logger.debug("vgrp.size():" + vgrp.size());
				userVgrpList = new UserVgroupList();
			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020", ex);
			}

			session.setAttribute("VGROUP", vgrp);
			session.setAttribute("SEARCH_VGROUP", searchVgrp);
			session.setAttribute("VGROUP_USER_LIST", userVgrpList);

			// "new" and "all" log the same action code with different status codes; refresh,
			// page-size changes and paging write no log.
			LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()),
					"web", login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), "OA2501", "OS0102", "");

		} else if (strOperation.equals("all")) {
			// 全表示
			SearchVgroup searchVgrp = null;
			Vgroup vgrp = null;
			UserVgroupList userVgrpList = null;
			try {
				searchVgrp = new SearchVgroup();
				vgrp = new Vgroup((byte) 1);
				vgrp.first();
				logger.debug("vgrp.size():" + vgrp.size());
				userVgrpList = new UserVgroupList();
			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020", ex);
			}

			String vgrpNod = (String) session.getAttribute("VGROUP_NOD");
			if (isNullOrEmpty(vgrpNod)) {
				vgrpNod = "20";
				session.setAttribute("VGROUP_NOD", vgrpNod);
			}

			session.setAttribute("VGROUP", vgrp);
			session.setAttribute("SEARCH_VGROUP", searchVgrp);
			session.setAttribute("VGROUP_USER_LIST", userVgrpList);

			LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()),
					"web", login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), "OA2501", "OS0101", "");

		} else if (strOperation.equals("refresh")) {
			SearchVgroup searchVgrp = null;
			Vgroup vgrp = null;
			UserVgroupList userVgrpList = null;

			try {

				// Refresh reuses the search conditions stored by an earlier call; if none are in
				// the session, the resulting exception is reported as SYS020.
				searchVgrp = (SearchVgroup) session.getAttribute("SEARCH_VGROUP");
				vgrp = new Vgroup(searchVgrp.getSearchQuery());
				vgrp.first();
				logger.debug("vgrp.size():" + vgrp.size());
				userVgrpList = new UserVgroupList();
			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020", ex);
			}

			session.setAttribute("VGROUP", vgrp);
			session.setAttribute("SEARCH_VGROUP", searchVgrp);
			session.setAttribute("VGROUP_USER_LIST", userVgrpList);

		} else if (strOperation.equals("nodChange")) {
			// 一度に表示する仮想グループ件数の変更
			String vgrpNod = (String) urlParameters.get("VGROUP_NOD");
			// A blank size keeps the previous one; the stored result is rewound to its first row
			// so display restarts from the top with the new size.
			if (!isNullOrEmpty(vgrpNod))
				session.setAttribute("VGROUP_NOD", vgrpNod);

			Vgroup vgrp = null;

			try {
				vgrp = (Vgroup) session.getAttribute("VGROUP");
				vgrp.first();
			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020", ex);
			}

			session.setAttribute("VGROUP", vgrp);

		} else if (strOperation.equals("next") || strOperation.equals("previous")) {
			// 次のページまたは前のページが選択された場合
			String strVgrpNod = (String) session.getAttribute("VGROUP_NOD");
			// The page size comes from the session, falling back to the request parameter only
			// when the session has none.
			if (isNullOrEmpty(strVgrpNod))
				strVgrpNod = (String) urlParameters.get("VGROUP_NOD");

			Vgroup vgrp = (Vgroup) session.getAttribute("VGROUP");
			// Paging moves the stored cursor by one page; with size 20 and 50 rows, next from row
			// 21 goes to 41, next from 41 stays at 41 because 61 > 50, previous from 21 goes to 1,
			// and previous from 1 stays at 1 because -19 < 1.
			int iCrtPointer = vgrp.getRow();

			if (strOperation.equals("next")) {
				int iNext = iCrtPointer + Integer.parseInt(strVgrpNod);
				if (iNext > vgrp.size()) {
					iNext = iCrtPointer;
				}

				vgrp.absolute(iNext);

			} else if (strOperation.equals("previous")) {
				int iPrev = iCrtPointer - Integer.parseInt(strVgrpNod);
				if (iPrev < 1) {
					iPrev = iCrtPointer;
				}

				vgrp.absolute(iPrev);

			}

			session.setAttribute("VGROUP", vgrp);

		}

		// This context-wide Vgroup is separate from the per-session VGROUP; it is created once
		// with the same argument as "all" and then shared by every later request.
		Vgroup vgroup = (Vgroup) config.getServletContext().getAttribute("VGROUP");
		try {
			if (vgroup == null) {
				vgroup = new Vgroup((byte) 1);
				config.getServletContext().setAttribute("VGROUP", vgroup);
			}
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}

		// OPERATION is passed on so the JSP can tell which action produced the page.
		req.setAttribute("OPERATION", strOperation);
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.VGROUP_LIST")).forward(req, res);
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());

	}
}
