/*
 * Adds or removes a batch of users as members of one virtual group, chosen by the OPERATION
 * parameter ("entry" or "expulsion"). Submitted IDs are collected from numbered USER parameters.
 * Each ID is resolved to a user ID and group ID, then inserted into or deleted from vgrp_belong
 * through one prepared statement reused per user. Entries are first checked with
 * VgroupMemberImport's member check, and rejected users are collected rather than stopping the
 * batch. All changes commit together, or roll back and surface as CommonException; results then go
 * to the request for the JSP, and an operation log record follows.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * UserManagementを担うコントローラクラス
 * 仮想グループ-メンバ管理時のユーザ振り分け・除外の制御を担う<br>
 * 
 * @see jp.co.caldabex.framework.controller.CommonController
 */
public class VgroupMemberManagementList extends CommonController {
	/**
	 * static ロガーを生成.
	 */
	static Logger logger = Logger.getLogger(VgroupMemberManagement.class.getName());

	/**
	 * コンストラクタ
	 * 
	 * @exception Exception
	 */
	public VgroupMemberManagementList() throws Exception {
		super("VgroupMemberManagementList");
	}

	/**
	 * 仮想グループ-メンバ管理時のユーザ振り分け・除外<br>
	 * 仮想グループリストメンバの追加、除外処理を実行する<br>
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, SQLException, CommonException, Exception {
		// Runs the common controller processing before this method reads the inherited
		// urlParameters and mLoginUserEntity.
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");

		HttpSession session = req.getSession(false);
		// The login user is used only at the end, for the info log and the operation log.
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		String strOperation = (String) urlParameters.get("OPERATION");

		String strVgroupId = (String) urlParameters.get("VGROUP_ID");
		String strUserNum = (String) urlParameters.get("USER_NUM");

		Vector vecUser = new Vector();
		// Reads USER0 through USER<n> inclusive, where n is USER_NUM, so USER_NUM "2" reads USER0,
		// USER1 and USER2; blank or absent entries are skipped, and a non-numeric USER_NUM throws
		// before any connection is opened.
		for (int i = 0; i <= Integer.parseInt(strUserNum); i++) {
			String strTmp = (String) urlParameters.get("USER" + i);
			if (!isNullOrEmpty(strTmp)) {
				vecUser.add(strTmp);
			}
		}

		// vecSuccessUser holds each processed ID in its submitted form (realm-qualified in ASP
		// mode); hasValidexUser maps each rejected ID to the ValidationException describing why.
		Vector vecSuccessUser = new Vector();
		Hashtable hasValidexUser = new Hashtable();

		// ログ編集用文字列格納エリア
		String strLogAction = "";
		String strLogStatus = "";
		StringBuffer sbLogOther = new StringBuffer();
		// The log detail starts with the virtual group ID and a colon; each processed user is then
		// appended with its realm and a trailing comma.
		sbLogOther.append(strVgroupId + ":");
		StringBuffer sbLogMessage = new StringBuffer();

		try {
			createConnection("nanakodb");
			logger.debug("Message--->>>createConnection(\"nanakodb\")");

			// Any other OPERATION value changes nothing but still commits, forwards and logs with
			// empty action and status; a missing OPERATION throws inside the try and ends as
			// CommonException SYS019.
			if (strOperation.equals("entry")) {
				String strQuery = "insert into vgrp_belong(USER_ID,VGROUP_ID,GROUP_ID) values(?,?,?)";
				PreparedStatement stmtP = connection.prepareStatement(strQuery);
				// The virtual group ID (parameter 2) is bound once for the whole loop; only
				// USER_ID and GROUP_ID are rebound per user.
				stmtP.setString(2, strVgroupId);
				// 取り込み(VgroupMemberImport)と同じ確認に使う、ログインユーザのグループ階層とプロファイルグループのオーナー
				int vgroupId = Integer.parseInt(strVgroupId);
				// The hierarchy is built from the login user's group ID raised to at least 100 (42
				// becomes 100, 150 stays 150); it and the group's owner ID are fetched once and
				// reused for every user's check.
				LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> mapGroup = new Group(mLoginUserEntity.getGroupID() < 100 ? 100 : mLoginUserEntity.getGroupID()).getGroupModelHierarchyMap();
				int ownerId = new Vgroup(vgroupId).getInt("OWNER_ID");

				Enumeration enume = vecUser.elements();
				while (enume.hasMoreElements()) {
					String realmUserId = "";
					String realmSepa = "";
					String userId = "";
					int groupId;
					// In ASP mode the submitted value is a realm-qualified login ID, split with
					// the REALM_SEPARATOR setting (re-read for every user) into user ID and group
					// ID; otherwise it is a plain user ID whose GROUP_ID comes from the User
					// record.
					if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
						// ログインIDからrealmと分離子を分離（ログインID新定義）
						realmUserId = (String) enume.nextElement();
						SetupInfo setupinfo = new SetupInfo();
						setupinfo.first();
						realmSepa = setupinfo.getString("REALM_SEPARATOR");
						userId = Utils.convLoginID(realmUserId, realmSepa);
						groupId = Utils.convGroupID2(realmUserId, realmSepa);
					} else {
						userId = (String) enume.nextElement();
						User user = new User(userId, "dummy");
						user.first();
						groupId = user.getInt("GROUP_ID");

					}

					// 取り込むユーザーIDの入力形式・存在チェック
					ValidationException validex = new ValidationException();
					// The check records problems in validex instead of throwing, so an empty error
					// list is what allows the insert.
					VgroupMemberImport.chackUserIdForVgroupMember(mLoginUserEntity, mapGroup, vgroupId, ownerId, userId, groupId, validex);
					if (validex.getErrorSize() == 0) {
						// エラーが無ければユーザをメンバに追加
						stmtP.setString(1, userId);
						stmtP.setInt(3, groupId);
						logger.debug("stmtP----" + stmtP.toString());

						// Every insert shares one transaction, so a SQLException on any user rolls
						// back the users already inserted in this request.
						int NumOfUpdated = stmtP.executeUpdate();
						logger.debug("NumOfUpdated----" + NumOfUpdated);
						if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
							vecSuccessUser.add(realmUserId);
						} else {
							vecSuccessUser.add(userId);
						}

            			sbLogOther.append(userId + Utils.getRealm(String.valueOf(groupId)) + ",");
					} else {
						// エラーのあった場合には、Hashtable に保存
						if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
							// Keyed by the ID as submitted; if the same ID appears twice, the
							// later error replaces the earlier one.
							hasValidexUser.put(realmUserId, validex);
						} else {
							hasValidexUser.put(userId, validex);
						}
					}
				}

				stmtP.close();

				// ログ用
				strLogAction = "OA2508";
				strLogStatus = "OS0301";
			} else if (strOperation.equals("expulsion")) {
				// Removal runs no validation, and the delete must match user, virtual group and
				// resolved group ID all together.
				String strQuery = "delete from vgrp_belong where USER_ID=? and VGROUP_ID=? and GROUP_ID=?";
				PreparedStatement stmtP = connection.prepareStatement(strQuery);
				stmtP.setString(2, strVgroupId);

				Enumeration enume = vecUser.elements();
				while (enume.hasMoreElements()) {
					String realmUserId = "";
					String realmSepa = "";
					String userId = "";
					int groupId;
					if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
						// ログインIDからrealmと分離子を分離（ログインID新定義）
						realmUserId = (String) enume.nextElement();
						SetupInfo setupinfo = new SetupInfo();
						setupinfo.first();
						realmSepa = setupinfo.getString("REALM_SEPARATOR");
						userId = Utils.convLoginID(realmUserId, realmSepa);
						groupId = Utils.convGroupID2(realmUserId, realmSepa);
					} else {
						userId = (String) enume.nextElement();
						User user = new User(userId, "dummy");
						user.first();
						groupId = user.getInt("GROUP_ID");
					}

					// ユーザをメンバから排除する
					stmtP.setString(1, userId);
					stmtP.setInt(3, groupId);				
					logger.debug("stmtP----" + stmtP.toString());

					// The row count is only logged; a user whose delete matched no row is still
					// reported as successful.
					int NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
						vecSuccessUser.add(realmUserId);
					} else {
						vecSuccessUser.add(userId);
					}

        			sbLogOther.append(userId + Utils.getRealm(String.valueOf(groupId)) + ",");
				}

				stmtP.close();

				// ログ用
				strLogAction = "OA2509";
				strLogStatus = "OS0310";
			}

			// A single commit after the loop makes the whole batch succeed or fail as one.
			connection.commit();
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			connection.rollback();
			// SQL errors map to RDB023 for entry and RDB024 for expulsion; for any other operation
			// the exception is not rethrown after the rollback, and processing continues to the
			// forward.
			if (strOperation.equals("entry")) {
				throw new CommonException("RDB023");
			} else if (strOperation.equals("expulsion")) {
				throw new CommonException("RDB024");
			}
		} catch (CommonException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			connection.rollback();
			// A CommonException is rethrown unchanged after rollback, while any other exception is
			// wrapped as SYS019.
			throw ex;
		} catch (Exception ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019");
		} finally {
			// The connection is closed on every path, after either commit or rollback.
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}

		// These attributes are set only after the transaction has committed, and the JSP reads
		// success and error users from them.
		req.setAttribute("VGROUP_ID", strVgroupId);
		req.setAttribute("OPERATION", strOperation);
		req.setAttribute("SUCCESS_USER", vecSuccessUser);
		req.setAttribute("VALIDEX_USER", hasValidexUser);

		ServletContext sc = config.getServletContext();
		// The page is forwarded before the operation log is written, so a logging failure happens
		// after dispatch.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.VgrpMemberManageListEntry")).forward(req, res);
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());

		// The log records the operator, remote address, the action and status codes chosen by the
		// branch, and the accumulated detail string.
		LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web",
									login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strLogAction, strLogStatus, sbLogOther.toString());

	}
}
