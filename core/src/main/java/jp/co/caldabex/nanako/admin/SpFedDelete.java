/*
 * Deletes one SP federation row, chosen by the SP_FEDERATION_NO request parameter, and records the
 * outcome in the operation log. processRequest first loads the row through SpFedSearchList to get
 * the SP name, user, group and SP id. It uses them for the operation-log text and, when the
 * operator is a group manager, for two permission checks. Only after those checks does it open the
 * "nanakodb" connection, delete and commit. Every failure path writes a failure operation log
 * through OutputLog and rethrows. Success forwards to the delete JSP and then writes the success
 * log.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SpFedSearchList;
import jp.co.caldabex.nanako.admin.model.SpFedSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SpFedDelete extends CommonController {

	static Logger logger = Logger.getLogger(SpFedDelete.class.getName());
	//リソースバンドル取得
	static ResourceBundle rbSpfed = ResourceBundle.getBundle(
					"spfed", Utilities.getAdminLocale());

	//コンストラクタ
	public SpFedDelete() throws Exception{
		super("SpFedDelete");
	}

	/**
	 * 	SPフェデレーションの削除処理
	 *
	 */
	@Override
	public void processRequest(Hashtable params,
					HttpServletRequest req, HttpServletResponse res, ServletConfig config)
					throws ServletException, IOException, SQLException,
					CommonException, Exception {
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + " :Start!");
		String strForLogAction = "OA3804";
		String strForLogStatus = "OS0307";
		// These start empty so that failure logs written before the row is read still have text to
		// join.
		String strSpName = "";
		String strUserID = "";
		String strGroupID = "";
		String strSpID = "";
		String strRealm = "";

		//入力パラメータの取得
		String strSpFedNo    = (String) super.urlParameters.get("SP_FEDERATION_NO");
		// Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
		// parameter, so both cases end here as SYS020.
		int spFedNo          = 0;
		try {
			//数値変換チェック
			spFedNo          = Integer.parseInt(strSpFedNo);

		} catch ( NumberFormatException nfe ){
			logger.error(req.getRemoteAddr() + ","
							+ nfe.getMessage());
			logger.debug(this.getClass().toString() + " :End!");
			// Nothing has been loaded yet, so the detail text written by OutputLog is just ",".
			OutputLog(strForLogAction, "OE0405", strSpName ,strUserID+strRealm);
			throw( new CommonException( "SYS020", nfe ) );
		}

		//DB接続用
		PreparedStatement stmtP = null;
		Connection con          = null;

		SpFedSearchList spFed    = null;
		try {
			// SQL作成用
			SpFedSearchCondition spfedSearchCondition = new SpFedSearchCondition();
			//マスターデータチェック
			spfedSearchCondition.setSPFederationNo(spFedNo);
			// The search runs with only the federation number set, and first() positions on the
			// matching row whose columns feed the log and the permission checks.
			spFed = new SpFedSearchList(spfedSearchCondition);

			spFed.first();
			strSpName = spFed.getString("SP_NAME");
			strUserID = spFed.getString("USER_ID");
			strGroupID = spFed.getString("GROUP_ID");
			strSpID = spFed.getString("SP_ID");
			// The realm is appended directly to the user id in the log text, with no separator;
			// for example, SP "SP_A" and user "user01" give "SP_A,user01" followed by the realm
			// string.
			strRealm = Utils.getRealm(strGroupID);
			logger.debug("-------------------------");
			logger.debug("UserID  : " + strUserID);
			logger.debug("GroupID : " + strGroupID);
			logger.debug("Realm   : " + strRealm);
			logger.debug("-------------------------");
			//GroupMenagerの場合権限エラー
			if( super.login.getGroupManager().equals("1")){
				logger.debug("Operator is GroupManager.");
				Group bGroup = new Group(super.mLoginUserEntity.getGroupID());
				LinkedHashMap<Integer,jp.co.caldabex.nanako.admin.model.Group> hmgroup = bGroup
								.getGroupModelHierarchyMap();
				if (hmgroup.containsKey(Integer.parseInt(strGroupID))) {
				} else {
					// Thrown inside the try, so it reaches the CommonException handler below,
					// where con is still null and no rollback is attempted.
					throw (new CommonException("SPC168"));
				}

				// 運用者の担当SPでない場合、権限エラー
				SPInfo spInfo = new SPInfo(
								"SELECT si.sp_id,si.sp_name,si.sp_summary,sg.group_id FROM sp_info si,sp_grp_permit sg "
												+ "WHERE (si.sp_id=sg.sp_id) AND (sg.group_id="
												+ super.mLoginUserEntity.getGroupID()
												+ ") AND (si.sp_id = "
												+ strSpID + " );");
				if (spInfo.size() > 0) {
				} else {
					throw (new CommonException("SPC165"));
				}
			}
		
		// The connection is opened only after all checks pass, so a rejected request never touches
		// it.
		createConnection("nanakodb");
		con = super.getConnection();

		stmtP = con.prepareStatement("DELETE FROM sp_federation WHERE sp_federation_no = ? ");

		stmtP.setInt(1,spFedNo);
		// The row count is only logged; a count of 0 still commits and reports success.
		int NumOfDeleted = stmtP.executeUpdate();	//Insert or update or Delete is completed
		logger.debug("stmtP------"+ stmtP.toString());
		logger.debug(" Number Of Deleted----"+ NumOfDeleted);
		con.commit();
		} catch (java.sql.SQLException ex) {
			logger.error(req.getRemoteAddr() + ","
							+ ex.getMessage() + "," + ex.getSQLState());
			// Rollback runs only when the connection was already obtained; failures in the lookup
			// or the checks leave con null.
			if ( con != null ) con.rollback();
			OutputLog(strForLogAction, "OE0405", strSpName ,strUserID+strRealm);	//OperatonLog(NG)
			throw (new CommonException("RDB024"));
		} catch (CommonException ex) {
			logger.error(req.getRemoteAddr() + ","
							+ ex.getMessage());
			if ( con != null ) con.rollback();
			OutputLog(strForLogAction, "OE0405", strSpName ,strUserID+strRealm);	//OperatonLog(NG)
			throw (ex);
		} catch (Exception ex) {
			logger.error(req.getRemoteAddr() + ","
							+ ex.getMessage());
			if ( con != null ) con.rollback();
			OutputLog(strForLogAction, "OE0405", strSpName ,strUserID+strRealm);	//OperatonLog(NG)
			throw (ex);
		} finally {
			if ( stmtP != null) {
				stmtP.close();
				stmtP = null;
			}
			// The statement and the "nanakodb" connection are released on every path, including
			// after a rethrow.
			super.closeConnection("nanakodb");
		}
			// The success log is written only after the forward returns, so an exception from the
			// forward skips it.
			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SPFED_DELETE")).forward(req, res);

			OutputLog(strForLogAction, strForLogStatus, strSpName, strUserID+strRealm);

	}

	/**
	 * OPERATION_LOGの出力
	 * @param strForLogAction
	 * @param strForLogStatus
	 * @param del_sp_name
	 * @param del_UserId
	 */
	private void OutputLog(String strForLogAction, String strForLogStatus, String del_sp_name , String del_UserId){
		// Any exception while writing the operation log is only logged, so a logging failure never
		// replaces the exception the caller is about to throw. The finally block writes the
		// ":End!" debug line, so every path that reaches here marks the end of the request.
		try {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
				LogManager.writeOperationLog(
								2,
								timestamp,
								"web",
								super.login.getOrgLoginID(),
								super.login.getGroupID(),
								req.getRemoteAddr(),
								strForLogAction,
								strForLogStatus,
								del_sp_name + "," + del_UserId);
			} catch (Exception e) {
							logger.error("ERROR!! output OPERATION_LOG");
			} finally {
						logger.debug(this.getClass().toString() + " :End!");
			}

	}

}
