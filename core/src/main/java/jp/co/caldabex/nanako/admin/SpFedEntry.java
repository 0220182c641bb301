/*
 * Inserts or updates one SP federation row, which maps a user in a group to an SP by a federation
 * type and value. super.strOperation chooses "insert" or "update" and the operation-log codes; any
 * other value stops at once with SYS019. processRequest parses the numeric parameters, then
 * gathers validation errors into one ValidationException: user id, mapping method, duplicate row,
 * user existence and role, and group-manager scope. Only when no error was gathered does it open
 * the "nanakodb" connection, write the row and commit. It then sets a completion message, forwards
 * to the entry JSP and logs success; otherwise it logs a failure and throws the gathered errors.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import jp.co.caldabex.nanako.admin.bean.SPFederation;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SpFedMap;
import jp.co.caldabex.nanako.admin.bean.SpFedSearchList;
import jp.co.caldabex.nanako.admin.bean.UserAll;
import jp.co.caldabex.nanako.admin.model.SpFedSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class SpFedEntry extends CommonController {

	static Logger logger = Logger.getLogger(SpInfoCtlEntry.class.getName());
	//リソースバンドル取得
	static ResourceBundle rbSpfed = ResourceBundle.getBundle(
					"spfed", Utilities.getAdminLocale());

	//コンストラクタ
	public SpFedEntry() throws Exception{
		super("SpFedEntry");
	}

	/**
	 * 	SPフェデレーションの登録・更新処理
	 *
	 */
	@Override
	public void processRequest(Hashtable params,
					HttpServletRequest req, HttpServletResponse res, ServletConfig config)
					throws ServletException, IOException, SQLException,
					CommonException, Exception {
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + " :Start!");

		// The two codes are set together here and reused by every later OutputLog call in this
		// request.
		String strForLogAction = "";
		String strForLogStatus = "";
		//insert/update以外の場合は、sysエラーにして処理を止める
		if ( super.strOperation.equals("insert")){
			strForLogAction = "OA3802";
			strForLogStatus = "OS0301";
		} else if(super.strOperation.equals("update")) {
			strForLogAction = "OA3803";
			strForLogStatus = "OS0302";
		} else {
			logger.error(req.getRemoteAddr() + ","	+ "OPERATION unknown");
			// No action code was chosen for an unknown operation, so the failure is logged under
			// the insert action code.
			OutputLog("OA3802", "OE0405" , "OPERATION unknown");
			throw (new CommonException("SYS019"));
		}

		String strFedNo         = (String) super.urlParameters.get("SP_FEDERATION_NO");
		String strSPId          = (String) super.urlParameters.get("SP_NAME");
		String strSPName        = (String) super.urlParameters.get("STR_SP_NAME");
		String strUserId        = (String) super.urlParameters.get("USER_ID");
		String strFedType       = (String) super.urlParameters.get("MAP_SELECT");
		String strFedVal        = (String) super.urlParameters.get("MAP_VALUE");
		String strFedValInput   = (String) super.urlParameters.get("MAP_VALUE_INPUT");
		String strGroupId		= (String) super.urlParameters.get("GROUP_ID");
		String strRealm			= Utils.getRealm(strGroupId);
		logger.debug("-------------------------");
		logger.debug("UserID  : " + strUserId);
		logger.debug("GroupID : " + strGroupId);
		logger.debug("Realm   : " + strRealm);
		logger.debug("-------------------------");
		String strFederationValue = "";
		int iSPId = 0;
		int iFedNo = 0;
		int iGrpId = 0;
		// All three values must parse even for an insert, whose submitted SP_FEDERATION_NO is
		// later replaced by a sequence value. A null or non-numeric value ends the request with
		// SYS020.
		try {
			//入力値変換チェック
			iSPId = Integer.parseInt(strSPId);
			iFedNo =Integer.parseInt(strFedNo);
			iGrpId = Integer.parseInt(strGroupId);

		} catch ( NumberFormatException nfe ){
			logger.error(req.getRemoteAddr() + ","
							+ nfe.getMessage());
										OutputLog(strForLogAction, "OE0405", strSPName + "," + strUserId + strRealm);	//OperatonLog(NG)
										throw( new CommonException( "SYS020", nfe ) );
		}

		//入力チェック
		//Instantiate
		ValidationException validex = new ValidationException();

		//for SP_Federation Entry Screen Input Parameter Check

		//User ID Pulldown
		if (isNullOrEmpty(strUserId))
			validex.setErrorList("USR001");
		//byteチェック
		if (!checkBytesLenString(strUserId, 64))
			validex.setErrorList("USR011");

		//マッピング方法
		if (isNullOrEmptyTrim(strFedType)){
									logger.error("FEDERATION_TYPE is null!!");
			OutputLog(strForLogAction, "OE0405", strSPName + "," + strUserId + strRealm);	//OperatonLog(NG)
			throw (new CommonException("SYS020"));
		} else if (strFedType.equals("1")){
			// MAP_SELECTがlistで1だった場合（予約の方式名）
			SpFedMap bspfedMap = new SpFedMap(Utilities.getAdminLocale());
			if(!bspfedMap.isMapKey(strFedVal)){
										logger.error("FEDERATION_VALUE is invalid!!");
										OutputLog(strForLogAction, "OE0405", strSPName + "," + strUserId + strRealm);	//OperatonLog(NG)
										throw (new CommonException("SYS020"));
			} else {
				strFederationValue = strFedVal;
			}
		} else if (strFedType.equals("2")){
			// MAP_SELECTがlistで2だった場合（自由文字入力の方式名）
			if(isNullOrEmptyTrim(strFedValInput)){
				logger.warn("MAP_VALUE_INPUT is null.");
				validex.setErrorList("SPC151");
			} else {
				// Trimming here means "  abc " is stored as "abc", and input made only of spaces
				// was already caught above as SPC151.
				strFederationValue = strFedValInput.trim();
			}
		} else {
			logger.error("FEDERATION_TYPE is invalid!!");
			OutputLog(strForLogAction, "OE0405", strSPName + "," + strUserId + strRealm);	//OperatonLog(NG)
			throw (new CommonException("SYS020"));
		}

		StringBuffer sbSql = null;

		try {
			sbSql = new StringBuffer();
			//同一ユーザIDに対して、１つのSP登録しかできないようにシステムで制限する
			//同一レコードではなく、同じユーザID,同じSPの組み合わせは登録できないようにする
			// SPフェデレーション番号以外が同一の場合エラーにする
			//SQL作成
			sbSql.append(" SELECT sp_federation_no,sp_id,user_id FROM sp_federation ");
			sbSql.append("  WHERE sp_federation_no != " + strFedNo);
			sbSql.append("    AND sp_id = " + strSPId);
			sbSql.append("    AND user_id = '"	+ Utilities.SQLEscape(strUserId) + "'");
			sbSql.append("   AND group_id = " + strGroupId);
			sbSql.append(";");
			// SPFederationのコンストラクタにSQL文を渡して検索
			SPFederation sf = new SPFederation(	sbSql.toString());

			if (sf.size() > 0) {
				logger.error("SP_FEDERATION is duplicated!![" + strSPId + "," + strUserId + "]");
				validex.setErrorList("SPC161");
			}
			//ユーザIDとグループの存在チェック
			UserAll user = null;
			// Group 100 looks the user up across groups 0, 1, 100 and 2; any other group looks
			// only in itself.
			if(iGrpId == 100){
				int[] groupIdList = {0, 1, 100, 2};
				user = new UserAll( strUserId, groupIdList);
			}else{
				user = new UserAll( strUserId, iGrpId);
			}

			if (user.size() < 1) {	//ない場合はエラーにする
				logger.error("No User!![" + strSPId + "," + strUserId + "]");
				validex.setErrorList("SPC163");
			} else {	//管理者または、Auditorチェック　管理者とAuditorの場合はエラーとする
				// Users flagged as admin or sub_admin, or else as audit or sub_audit, cannot get a
				// federation; only the first matching role error is added.
				if (user.getString("admin").equals("1")	|| user.getString("sub_admin").equals("1")) {
											logger.error("This User is Administrator!!");
					validex.setErrorList("SPC166");
				} else if (user.getString("audit").equals("1") || user.getString("sub_audit").equals("1")) {
											logger.error("This User is Auditor!!");
					validex.setErrorList("SPC167");
				}
				logger.debug("v350 UT userID parmission OK");
			}

			//GroupMenagerの場合権限エラー
			if( super.login.getGroupManager().equals("1")){
				logger.debug("Operator is GroupManager.");
				Group bGroup = new Group(super.mLoginUserEntity.getGroupID());
				LinkedHashMap<Integer,jp.co.caldabex.nanako.admin.model.Group> hmgroup = bGroup
								.getGroupModelHierarchyMap();
				if (hmgroup.containsKey(iGrpId)) {
				} else {
					validex.setErrorList("SPC168");
				}
				
	            // 運用者の担当SPでない場合、権限エラー
	            SPInfo spInfo = new SPInfo(
	                      "SELECT si.sp_id,si.sp_name,si.sp_summary,sg.group_id FROM sp_info si,sp_grp_permit sg "
	                                + "WHERE (si.sp_id=sg.sp_id) AND (sg.group_id="
	                                + super.mLoginUserEntity.getGroupID()
	                                + ") AND (si.sp_id = "
	                                + strSPId + " );");
	            if (spInfo.size() > 0) {
	            } else {
	                validex.setErrorList("SPC165");
	            }

				// 更新の場合、更新対象の既存レコードについても権限をチェック
				if (super.strOperation.equals("update")) {
					SpFedSearchCondition spfedSearchCondition = new SpFedSearchCondition();
					spfedSearchCondition.setSPFederationNo(iFedNo);
					SpFedSearchList spFed = new SpFedSearchList(spfedSearchCondition);
					spFed.first();
					String strCurGroupId = spFed.getString("GROUP_ID");
					String strCurSpId = spFed.getString("SP_ID");
					if (!hmgroup.containsKey(Integer.parseInt(strCurGroupId))) {
						validex.setErrorList("SPC168");
					}
					SPInfo curSpInfo = new SPInfo(
							"SELECT si.sp_id,si.sp_name,si.sp_summary,sg.group_id FROM sp_info si,sp_grp_permit sg "
									+ "WHERE (si.sp_id=sg.sp_id) AND (sg.group_id="
									+ super.mLoginUserEntity.getGroupID()
									+ ") AND (si.sp_id = "
									+ Integer.parseInt(strCurSpId) + " );");
					if (curSpInfo.size() < 1) {
						validex.setErrorList("SPC165");
					}
				}
			}
		} catch (java.sql.SQLException ex) {
										logger.error(req.getRemoteAddr() + ","
							+ ex.getMessage() + "," + ex.getSQLState());
										OutputLog(strForLogAction, "OE0405", strSPName + "," + strUserId + strRealm);	//OperatonLog(NG)
										throw (new CommonException("RDB022", ex));
		} catch (Exception ex) {
										logger.error(req.getRemoteAddr() + "," + ex.getMessage());
										OutputLog(strForLogAction, "OE0405", strSPName + "," + strUserId + strRealm);	//OperatonLog(NG)
										throw (new CommonException( "SYS020", ex ));
		}
		// Nothing has been written yet, so a request with any validation error leaves the table
		// unchanged.
		if (validex.getErrorSize() == 0) {
			//DB接続用
			PreparedStatement stmtP = null;
			Connection con          = null;
			Statement stmtCurrval   = null;			// value of sequence name
			ResultSet rsCurrval     = null;

			//insertかupdateかで分岐
			int NumOfUpdated = 0;
			sbSql = new StringBuffer();
			try {
				createConnection("nanakodb");
				con = super.getConnection();
				//insertの場合
				if (super.strOperation.equals("insert")) {
					//sequence値取得
					stmtCurrval = con.createStatement();
					// The new number comes from the SP_FEDERATION_NO sequence and replaces the
					// submitted one, so the debug line after commit shows the number really used.
					rsCurrval = stmtCurrval
									.executeQuery( "select nextval('SP_FEDERATION_NO')");
					rsCurrval.next();
					strFedNo = rsCurrval.getString("nextval");
					sbSql.append(" INSERT INTO sp_federation ");
					sbSql.append("  (sp_federation_no,sp_id,user_id,federation_type,federation_value,group_id) ");
					sbSql.append(" VALUES ( ?,?,?,?,?,?)");
					stmtP = con.prepareStatement(sbSql.toString());
					stmtP.setInt(1,Integer.parseInt(strFedNo));
					stmtP.setInt(2, iSPId);
					stmtP.setString(3,strUserId);
					stmtP.setString(4,strFedType);
					stmtP.setString(5,strFederationValue);
					stmtP.setInt(6,iGrpId);
					NumOfUpdated = stmtP.executeUpdate();	//Insert or update or Delte is completed
					logger.debug("stmtP------"+ stmtP.toString());
					logger.debug("NumOfUpdated----"+ NumOfUpdated);

				// updateの場合
				} else if (super.strOperation.equals("update")) {
					sbSql.append(" UPDATE sp_federation SET ");
					sbSql.append("  sp_id = ? ,user_id = ? ,federation_type = ? ,federation_value = ? ,group_id = ?");
					sbSql.append(" WHERE sp_federation_no = ? ");

					stmtP = con.prepareStatement(sbSql.toString());

					stmtP.setInt(1,iSPId);
					stmtP.setString(2,strUserId);
					stmtP.setString(3,strFedType);
					stmtP.setString(4,strFederationValue);
					stmtP.setInt(5, iGrpId);
					stmtP.setInt(6,iFedNo);
					NumOfUpdated = stmtP.executeUpdate();	//Insert or update or Delte is completed
					logger.debug("stmtP------"+ stmtP.toString());
					logger.debug("NumOfUpdated----"+ NumOfUpdated);
				}
				// Commit runs only after the single insert or update succeeds; a SQLException
				// rolls back and maps to RDB023 for insert or RDB025 for update.
				con.commit();
				logger.debug("SP_FEDERATION " + super.strOperation + " [" + strFedNo + "]");
			} catch (java.sql.SQLException ex) {
											logger.error(req.getRemoteAddr() + ","
								+ ex.getMessage() + "," + ex.getSQLState());
											if ( con != null ) con.rollback();
											OutputLog(strForLogAction, "OE0405", strSPName + "," + strUserId + strRealm);	//OperatonLog(NG)
											if ( super.strOperation.equals( "insert" )) {
												throw (new CommonException("RDB023"));
											} else {
												throw (new CommonException("RDB025"));
											}
			} catch (CommonException ex) {
											logger.error(req.getRemoteAddr() + ","
											+ ex.getMessage());
											if ( con != null ) con.rollback();
											OutputLog(strForLogAction, "OE0405", strSPName + "," + strUserId + strRealm);	//OperatonLog(NG)
											throw (ex);
			} finally {
				// The result set and both statements are closed before the connection, and each is
				// closed only if it was created.
				if ( rsCurrval != null) {
					rsCurrval.close();
					rsCurrval = null;
				}
				if ( stmtCurrval != null) {
					stmtCurrval.close();
					stmtCurrval = null;
				}
				if ( stmtP != null) {
					stmtP.close();
					stmtP = null;
				}
				super.closeConnection("nanakodb");
			}

			//フォワード後の画面でメッセージ表示させる
			String operationMsg = null;
			// The completion text is read from the "spfed" bundle for the admin locale and passed
			// to the JSP as REQ_OPE_MSG.
			if ( super.strOperation.equals( "insert" )) {
				operationMsg = rbSpfed.getString("lb.CompleteSPFedAdd");
			} else if(super.strOperation.equals("update")) {
				operationMsg = rbSpfed.getString("lb.CompleteSPFedUpdate");
			}
			req.setAttribute("REQ_OPE_MSG", operationMsg);

			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.SPFED_ENTRY")).forward(req, res);

			// The success log follows the forward, so it is skipped if the forward throws.
			OutputLog(strForLogAction, strForLogStatus, strSPName + "," + strUserId + strRealm);

			return ;

		} else {
			//output operation log
			OutputLog(strForLogAction, "OE0401", strSPName + "," + strUserId + strRealm);
			throw validex;
		}
	}

	/**
	 * OPERATION_LOGの出力
	 * @param strForLogAction
	 * @param strForLogStatus
	 * @param other
	 */
	private void OutputLog(String strForLogAction, String strForLogStatus, String other){
		// Same logging as the delete controller, except that the caller builds the whole detail
		// text. Write errors are swallowed, and the ":End!" debug line is always written.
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
								other);
		} catch (Exception e) {
					logger.error("ERROR!! output OPERATION_LOG");
		} finally {
					logger.debug(this.getClass().toString() + " :End!");
		}
	}
}
