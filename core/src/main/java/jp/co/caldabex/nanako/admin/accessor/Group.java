package jp.co.caldabex.nanako.admin.accessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import jp.co.caldabex.nanako.admin.bean.Alias;
import jp.co.caldabex.nanako.admin.bean.UserGroupList;
import jp.co.caldabex.nanako.admin.model.GroupSearchCondition;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.util.CSVTokenizer;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

/**
 * Class which accesses Group.
 * This class shall be used as a wrapper for group.
 *
 */
public class Group extends CommonAccessor {

	static ResourceBundle rbNws = ResourceBundle.getBundle("news", Utilities.getAdminLocale());

	private String[] strColors = { "#adbdd1", "#ffff20", "#F16D71" };

	boolean refresh_pwp = false;

	Pwp apwp = null;

	public Group() throws jp.co.caldabex.util.CommonException {
		super();
	}

	public Group(String registedLoginID, int registedGroupID, String clientIP, String infoOrigin)
			throws jp.co.caldabex.util.CommonException {
		super(Group.class.getName(), registedLoginID, registedGroupID, clientIP, infoOrigin);
	}

	/**
	 * Returns the group list matching the search condition.
	 * @return				group list matching the search condition.
	 * @throws Exception is thrown when failed to get group list.
	 */
	public static List getList(
			LoginUserEntity loginUser,
			GroupSearchCondition groupSearchCond) throws Exception {

		// 1. Extract group master list
		jp.co.caldabex.nanako.admin.bean.Group bGroup =
				new jp.co.caldabex.nanako.admin.bean.Group(loginUser, groupSearchCond);

		List groupList = bGroup.getList();

		return groupList;
	}

	public List getList4FullyUserModelBySelfConn(
			LoginUserEntity loginUser,
			GroupSearchCondition groupSearchCond) throws Exception {

		// 1. Extract group master list
		jp.co.caldabex.nanako.admin.bean.Group bGroup =
				new jp.co.caldabex.nanako.admin.bean.Group(this.connNanakoDB, loginUser, groupSearchCond);

		List groupList = bGroup.getList();

		return groupList;
	}
	
	/**
	 * Returns a group data.
	 * @return				model of a group data.
	 * @throws Exception is thrown when failed to get a group data.
	 */
	public static jp.co.caldabex.nanako.admin.model.Group get(LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Group mGroup) throws Exception {

		// 1. Extract a group master
		jp.co.caldabex.nanako.admin.bean.Group bGroup = new jp.co.caldabex.nanako.admin.bean.Group(mGroup);
		jp.co.caldabex.nanako.admin.model.Group retGroup = bGroup.get();
		// 2. Its managers and members, as bean.Group.getList() fills them
		java.util.LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> hmgroup =
				new java.util.LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group>();
		hmgroup.put(retGroup.getGroupID(), retGroup);
		UserGroupList userGroupList = new UserGroupList(hmgroup);
		retGroup.setGroupManagerList(userGroupList.getGroupManagerList(retGroup.getGroupID()));
		retGroup.setGroupMemberList(userGroupList.getGroupMemberList(retGroup.getGroupID()));

		return retGroup;
	}

	/**
	 * Adds an instruction to the passed Transaction to add an new group.
	 * @param loginUser	a login-user context.
	 * @param mGroup		model of a new group.
	 * @return				list of errors from refreshing pwp; empty if none.
	 * @exception ValidationException	is thrown when errors occured in input data.
	 */
	public ArrayList add(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.Group mGroup)
			throws ValidationException {

		// Log codes are set before validation so every early exit below writes an action and
		// status. doErrCheck may append "R" to logAction in ASP mode, so this assignment must come
		// first.
		logAction = "OA0902";
		logStatus = "OS0301";
		logOther = "";

		// Error check
		ValidationException validex = doErrCheck(mGroup);

		// 2.GroupID check
		if ( mGroup.getGroupID() != 0 ) {
			validex.setErrorList("GRP013" + strAspMode);
		}

		// Error handling
		if ( validex.getErrorSize() > 0 ) {
			// Validation failures are logged and committed to the log DB on their own, before
			// anything is written to the Nanako DB.
			logStatus = "OE0401";
			writeLog();
			autoCommitLogDB4Success();
			throw validex;
		}

		// write db
		try {

			// 1. write to groupmaster table
			createGroupMasterInsertQuery(loginUser, mGroup);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

			// 2. retrieve new group-id
			String strCurrvalQuery = "select currval('GROUP_ID')";
			// A PreparedStatement takes no query text; first() needs a scrollable result.
			ResultSet rsCurrval = connNanakoDB.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY).executeQuery(strCurrvalQuery);
			rsCurrval.first();
			int iCurrval = rsCurrval.getInt("currval");
			mGroup.setGroupID(iCurrval);

			// 3. write to news table
			createNewsInsertQuery(loginUser, mGroup);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

			// The Pwp entry is created only in ASP serial-code mode. The refresh further down is
			// gated by isAPE instead and uses this same apwp.
			if ( "ON".equals(ServerLicense.isSerialCodeASPMode()) ) {
				apwp = new Pwp(connNanakoDB, connLogDB, registedLoginID, registedGroupID, clientIP, infoOrigin);
				apwp.add(mGroup.getGroupID(), loginUser);
			}

			logOther = String.valueOf(mGroup.getGroupID()) + ","
			+ mGroup.getGroupName();

			// commit
			autoCommitNanakoDB4Success();

		} catch (jp.co.caldabex.util.CommonException comex) {

			logStatus = "OE0405";
			logger.error("Failed to add group!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());

			// rollback
			rollbackNanakoDB4Failed();

			throw new ValidationException(comex.getErrorCode());

		} catch (SQLException sqlex) {

			logStatus = "OE0405";
			logger.error("Failed to add group!! : " + sqlex.getMessage());
			sqlex.printStackTrace();

			// rollback
			rollbackNanakoDB4Failed();

			throw new ValidationException("RDB023");

		} finally {

			// write to log db
			writeLog();
			autoCommitLogDB4Success();
		}

		// Without auto-commit, the caller owns the transaction and must call commit() later. The
		// flag marks that work is pending.
		if (!autoCommitFlag) {
			tracsactionStatus = true;
		}

		ArrayList error_list = new ArrayList();

		try {
			if(ServerLicense.isAPE()){

				// With auto-commit the data is already committed, so the refresh runs now.
				// Otherwise it is deferred to commit(), which checks refresh_pwp.
				refresh_pwp = true;

				if (autoCommitFlag) {
					error_list = apwp.refreshPwp();
					refresh_pwp = false;
				}

			}
		}catch (CommonException ce){
			ce.printStackTrace();
			throw new ValidationException(ce.getErrorCode());
		}

		return error_list;
	}

	/**
	 * Adds an instruction to the passed Transaction to update a group.
	 * @param loginUser	a login-user context.
	 * @param mGroup		model of a new group.
	 * @exception ValidationException	is thrown when errors occured in input data.
	 */
	public void update(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.Group mGroup)
			throws ValidationException {

		// As in add, this must precede doErrCheck, which may append "R" to logAction.
		logAction = "OA0904";
		logStatus = "OS0302";
		logOther = "";

		// Error check
		ValidationException validex = doErrCheck(mGroup);

		// Error handling
		if (validex.getErrorSize() > 0) {
			logStatus = "OE0401";
			writeLog();
			autoCommitLogDB4Success();
			throw validex;
		}

		// write db
		try {

			// 1. write to groupmaster table
			createGroupMasterUpdateQuery(loginUser, mGroup);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

			logOther = String.valueOf(mGroup.getGroupID()) + ","
			+ mGroup.getGroupName();

			// commit
			autoCommitNanakoDB4Success();

		} catch (jp.co.caldabex.util.CommonException comex) {
			logStatus = "OE0405";
			logger.error("Failed to add group!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
			comex.printStackTrace();

			// rollback
			rollbackNanakoDB4Failed();

			throw new ValidationException(comex.getErrorCode());

		} catch (SQLException sqlex) {

			logStatus = "OE0405";
			logger.error("Failed to add group!! : " + sqlex.getMessage());
			sqlex.printStackTrace();

			// rollback
			rollbackNanakoDB4Failed();

			throw new ValidationException("RDB023");

		} finally {

			// write to log db
			writeLog();
			autoCommitLogDB4Success();
		}

		if (!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}

	/**
	 * Checks the group-id of a delete or update request.
	 * @param strGroup_ID			group-id to check.
	 * @param operation	operation : "delete" or "update".
	 * @return				an empty ValidationException when the group-id is valid.
	 * @exception ValidationException	is thrown when errors occured.
	 */
	public ValidationException doGroupIDCheck(String strGroup_ID, String operation) throws ValidationException {

		// In ASP mode every GRP error code gets an "R" suffix. For example, "GRP112" becomes
		// "GRP112R".
		String strAspMode = "";
		if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
			strAspMode = "R";
		}

		ValidationException validex = new ValidationException();

		// group id check
		if (strGroup_ID.indexOf(' ') != -1) {
			logger.error("GroupID is illegal! : " + strGroup_ID);
			validex.setErrorList("GRP112" + strAspMode);
			throw validex;
		}
		if (!ParameterCheck.checkNumber(strGroup_ID)) {
			logger.error("Group_ID : " + strGroup_ID);
			validex.setErrorList("GRP112" + strAspMode);
			throw validex;
		}

		try {
			// Only live groups with an ID above 100 count as existing. IDs of 100 and below are
			// never accepted here. The string has passed checkNumber before it is concatenated.
			String strSql = "select GROUP_ID from groupmaster where (DELETE_FLAG != 1) " +
			"and (GROUP_ID>100) and GROUP_ID = " + Utilities.SQLEscape(strGroup_ID);
			// group id exist check
			jp.co.caldabex.nanako.admin.bean.Group grp = new jp.co.caldabex.nanako.admin.bean.Group(strSql);
			if (grp.size() < 1) {
				logger.error("Group_ID : " + strGroup_ID);
				validex.setErrorList("GRP112" + strAspMode);
				logStatus = "OE0401";

				logger.debug("operation=" + operation);
				// The log action depends on the operation: "delete" maps to OA0905 and anything
				// else to OA0904.
				if (operation.equals("delete")) {
					logAction = "OA0905";
				} else {
					logAction = "OA0904";
				}
				if (ServerLicense.isAPE()) {
					logAction += "R";
				}
				super.writeLog();
				autoCommitLogDB4Success();
				throw validex;
			}
		} catch (ValidationException valiex) {
			throw valiex;
		} catch (Exception ex) {
			logger.error("Failed to creating Group instance! : " + ex.getMessage());
			validex.setErrorList("SYS020");
			throw new ValidationException();
		}

		return validex;
	}

	/**
	 * Adds an instruction to the passed Transaction to delete a group.
	 * @param loginUser	a login-user context.
	 * @param mGroup			model of a deleting group.
	 * @param userDeleteFlag	whether the method deletes the users of the deleted group or not.
	 * @return				list of errors from refreshing pwp; empty if none.
	 * @exception ValidationException of validation is thrown when errors occured in input data.
	 */
	public ArrayList delete(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.Group mGroup,
			boolean userDeleteFlag)
	throws ValidationException {

		logAction = "OA0905";
		logStatus = "OS0307";
		logOther = "";

		// The "R" suffix is added here directly, because delete does not go through doErrCheck.
		if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
			logAction += "R";
		}

		// Check GroupID
		ValidationException validex = new ValidationException();
		try {
			// Check that the group exists
			jp.co.caldabex.nanako.admin.bean.Group bGroup
			= new jp.co.caldabex.nanako.admin.bean.Group(
					connNanakoDB, String.valueOf(mGroup.getGroupID()), "dmy");
			// Exactly one matching row is required. Zero or several rows both give GRP101.
			if (bGroup.size() != 1) {
				validex.setErrorList("GRP101" + strAspMode);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			logger.error("Failed to extracting group! : " + ex.getMessage());
			validex.setErrorList("RDB022");
			throw validex;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("Failed to extracting group! : " + ex.getMessage());
			validex.setErrorList("SYS020");
			throw validex;
		}

		// delete Group
		try {

			if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {

				Alias bAlias = new Alias();

				ArrayList delUserID = new ArrayList();
				ArrayList delLoginID = new ArrayList();

				bAlias.beforeFirst();
				// First pass: the user and login IDs that belong to the group being deleted.
				while (bAlias.next()) {
					if ( bAlias.getString("GROUP_ID") != null && bAlias.getInt("GROUP_ID") == mGroup.getGroupID()) {
						delUserID.add(bAlias.getString("USER_ID"));
						delLoginID.add(bAlias.getString("LOGIN_ID"));
					}
				}

				ArrayList less100UserID = new ArrayList();
				ArrayList less100LoginID = new ArrayList();

				bAlias.beforeFirst();
				// Second pass: users whose group is empty, null or 100 and below. The null and
				// blank tests come before getInt so those rows are caught without parsing.
				while (bAlias.next()) {
					if ( bAlias.getString("GROUP_ID") == null || bAlias.getString("GROUP_ID").trim().equals("") || bAlias.getInt("GROUP_ID") <= 100 ) {
						less100UserID.add(bAlias.getString("USER_ID"));
						less100LoginID.add(bAlias.getString("LOGIN_ID"));
					}
				}

				// When the users are kept, none of them may also appear among the low-numbered or
				// ungrouped entries. User IDs give GRP200R and login IDs give GRP201R. Each loop
				// stops at its first match, so each code is added at most once.
				if( !userDeleteFlag ){
					boolean breakUserFlg = false;
					for (int i = 0; i < delUserID.size(); i++) {
						for( int j=0; j < less100UserID.size(); j++ ){
							if( (delUserID.get(i)).equals(less100UserID.get(j)) ){
								validex.setErrorList("GRP200R");
								breakUserFlg = true;
								break;
							}
						}
						if( breakUserFlg ){
							break;
						}
					}

					boolean breakLoginFlg = false;
					for (int i = 0; i < delLoginID.size(); i++) {
						for( int j=0; j < less100LoginID.size(); j++ ){
							if( (delLoginID.get(i)).equals(less100LoginID.get(j)) ){
								validex.setErrorList("GRP201R");
								breakLoginFlg = true;
								break;
							}
						}
						if( breakLoginFlg ){
							break;
						}
					}
				}

				if (validex.getErrorSize() > 0) {
					// The ValidationException catch below rolls back and rethrows this without
					// setting an error status.
					throw validex;
				}
			}

			// 1. Delete the rec from the db except admin
			createGroupMasterDeleteQuery(loginUser, mGroup);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

			User aUser
			= new User(connNanakoDB, connLogDB, Group.class.getName(), registedLoginID, registedGroupID, clientIP, infoOrigin);

			// With userDeleteFlag false the group's users are updated and kept. With it true they
			// are deleted. Both use the same connection, so they share this transaction.
			if( !userDeleteFlag ){
				aUser.update(loginUser, mGroup);
			}
			else{
				aUser.delete(loginUser, mGroup);
			}

			// 2. Delete the data from the news db
			createNewsDeleteQuery(mGroup);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

			// 3. Delete the data from the grp_permit db
			createGrpPermitDeleteQuery(mGroup);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();

			if(ServerLicense.isAPE()){
				apwp = new Pwp(connNanakoDB, connLogDB, registedLoginID, registedGroupID, clientIP, infoOrigin);
				apwp.delete(mGroup.getGroupID(), loginUser);
			}

			String strUserDelete = null;
			if( userDeleteFlag ){
				strUserDelete = ",ユーザ削除付き";
			}else{
				strUserDelete =  "";
			}

			logOther = String.valueOf(mGroup.getGroupID()) + "," +
			mGroup.getGroupName() + strUserDelete;

			// commit
			autoCommitNanakoDB4Success();

		} catch (SQLException comex) {

			logStatus = "OE0405";
			logger.error("Failed to add group!! : " + comex.getErrorCode() + " : " + comex.getMessage());
			comex.printStackTrace();
			// rollback
			rollbackNanakoDB4Failed();

			throw new ValidationException("RDB024");

		} catch (jp.co.caldabex.util.CommonException comex) {

			logStatus = "OE0405";
			logger.error("Failed to add group!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());

			// rollback
			rollbackNanakoDB4Failed();

			throw new ValidationException(comex.getErrorCode());

		} catch (ValidationException velix) {

			rollbackNanakoDB4Failed();

			throw velix;

		} catch (Exception ex) {

			logStatus = "OE0405";
			logger.error("Failed to extracting groupmanager(total)!! : " + ex.getMessage());
			ex.printStackTrace();

			// rollback
			rollbackNanakoDB4Failed();

			throw new ValidationException("SYS020");

		} finally {

			// write to log db
			if (validex.getErrorSize() == 0){
				writeLog();
			}

			autoCommitLogDB4Success();
		}

		if (!autoCommitFlag) {
			tracsactionStatus = true;
		}


		ArrayList error_list = new ArrayList();

		try {
			if(ServerLicense.isAPE()){

				refresh_pwp = true;

				// Same deferral as in add: with auto-commit off, the refresh waits for commit().
				if (autoCommitFlag) {
					error_list = apwp.refreshPwp();
					refresh_pwp = false;
				}

			}
		}catch (CommonException ce){
			ce.printStackTrace();
			throw new ValidationException(ce.getErrorCode());
		}

		return error_list;
	}

	/**
	 * Commits all instructions added to the Transaction,
	 * then refreshes pwp if a refresh is pending.
	 * @throws CommonException is thrown when failed to commit.
	 */
	@Override
	public void commit() throws CommonException {

		logger.info("accessor.Group.commit():START!!");

		// The base commit must succeed first. If it throws, the pending pwp refresh does not run.
		super.commit();

		logger.debug("refresh_pwp=" + refresh_pwp);
		if (refresh_pwp) {
			apwp.refreshPwp();
		}

		logger.info("accessor.Group.commit():END!!");
	}

	/**
	 * Returns error information of all group data.
	 * @param mGroup		model of a group information.
	 * @return				ValidationException holding the found errors; empty if none.
	 */
	private ValidationException doErrCheck(jp.co.caldabex.nanako.admin.model.Group mGroup) {

		ValidationException validex = new ValidationException();
		String strSql = "";

		// Called from add and update after logAction is set, so in ASP mode this suffix lands on
		// their action code.
		if("ON".equals(ServerLicense.isSerialCodeASPMode())){
			logAction += "R";
		}

		// initialize input data
		int iGroup_ID = mGroup.getGroupID();
		// A null group name throws here before any check.
		String strGroup_Name = mGroup.getGroupName().trim();
		String strRealm = mGroup.getRealm();
		int iMax_Count = mGroup.getMaxUser();

		// Group name check.
		if (ParameterCheck.isNullOrEmpty(strGroup_Name)) {
			validex.setErrorList("GRP001" + strAspMode);
		} else if ((strGroup_Name.replaceAll("　", " ")).trim().length() == 0) {
			validex.setErrorList("GRP012" + strAspMode);
		}

		if (!ParameterCheck.checkKana(strGroup_Name)) {
			validex.setErrorList("GRP015" + strAspMode);
		}
		// The limit is 32 * 4 = 128 bytes.
		if (!ParameterCheck.checkBytesLenString(strGroup_Name, 32 * 4)) {
			validex.setErrorList("GRP011" + strAspMode);
		}

		// max user count check
		if (iMax_Count > 999999) {
			validex.setErrorList("GRP022" + strAspMode);
		}

		try {
			// Duplicated group name check
			strSql = "select GROUP_ID, GROUP_NAME from groupmaster where " +
			"DELETE_FLAG != 1 and GROUP_NAME = '" + Utilities.SQLEscape(strGroup_Name) + "' " +
			"and GROUP_ID != " + iGroup_ID;
			jp.co.caldabex.nanako.admin.bean.Group bGroup = new jp.co.caldabex.nanako.admin.bean.Group(strSql);
			if (bGroup.size() > 0) {
				validex.setErrorList("GRP021" + strAspMode);
			}

			if( "ON".equals(ServerLicense.isSerialCodeASPMode())){

				// realm check
				if (ParameterCheck.isNullOrEmpty(strRealm)) {
					validex.setErrorList("GRP003");
				} else if (!ParameterCheck.checkBytesLenString(strRealm, 64)) {
					validex.setErrorList("GRP016");
				} else if (!ParameterCheck.checkChar(strRealm)) {
					validex.setErrorList("GRP017");
				} else if (!ParameterCheck.checkKana(strRealm)) {
					validex.setErrorList("GRP018");
				} else if (strRealm.replaceAll("　", " ").indexOf(" ") != -1) {
					validex.setErrorList("GRP019");
				}else if (!ParameterCheck.checkUserID(strRealm)) {
					validex.setErrorList("GRP031");
				}else {
					strSql = "select GROUP_ID, REALM from groupmaster where DELETE_FLAG != 1 " +
					"and REALM = '" + Utilities.SQLEscape(strRealm) + "' and GROUP_ID != " + iGroup_ID;
					bGroup = new jp.co.caldabex.nanako.admin.bean.Group(strSql);
					if (bGroup.size() > 0) {
						validex.setErrorList("GRP025");
					}
				}
			}

			// Max_user
			if( iGroup_ID != 0 ){
				UserGroupList user_gl = null;
				user_gl = new UserGroupList();
				logger.debug("User_GL.size():"+user_gl.size());
				// A MAX_USER of 0 skips this check. Otherwise the group's current member count may
				// not exceed the new limit.
				if ((iMax_Count != 0)
						&& (user_gl.getGroup_Num(iGroup_ID) > iMax_Count)) {

					validex.setErrorList("GRP023" + strAspMode);

				}
			}

			//最大同時使用可能数のチェック
			int count = 0;
			// The MAX_USER values of all other live groups from 101 upward are added up, excluding
			// this group's own current value, and then the new value is added. For example, others
			// 40 + 50 = 90, new value 20, license code 100: 110 > 100 gives GRP024.
			strSql = "select GROUP_ID, MAX_USER from groupmaster where DELETE_FLAG != 1 and GROUP_ID >= 101";

			bGroup = new jp.co.caldabex.nanako.admin.bean.Group(strSql);
			while (bGroup.next()) {
				if (bGroup.getInt("GROUP_ID") != iGroup_ID) {
					count += bGroup.getInt("MAX_USER");
				}
			}
			int iUserMax = ServerLicense.getAuthenticationCode();
			if ((count+iMax_Count)>iUserMax) {
				validex.setErrorList("GRP024" + strAspMode);
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
			logger.error("Failed to extracting groupmanager(total)!! : " + ex.getMessage());
			validex.setErrorList("RDB022", ex);

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("Failed to extracting groupmanager(total)!! : " + ex.getMessage());
			validex.setErrorList("SYS020", ex);
		}

		return validex;
	}


	/**
	 * インポート機能で直接呼び出すメソッド。<BR>
	 * 新規にグループを追加する。グループ名のみインポートCSVから読み込むので、ほかの項目はデフォルト値を使う
	 * @param	loginUser ログインユーザーモデルの値
	 * @param	csvGroup CSVから取得した新規グループの情報
	 * @return	ImportCSVApplyインポート処理層へ登録した結果を戻す
	 */
	public HashMap importAddByCSV(LoginUserEntity loginUser, String csvGroup) {

		// CSVの文字列からModelに変換する
		jp.co.caldabex.nanako.admin.model.Group mGroup = convertCSV2Model(csvGroup);

		// 新規登録
		HashMap logMap = importAdd(loginUser, mGroup);

		return logMap;
	}
	
	
	/**
	 * CSVの文字列をModelに戻す
	 * @param csvGroup CSVから取得した新規グループの情報
	 * @return 変換したGroupModel（Errorあり）
	 */
	private jp.co.caldabex.nanako.admin.model.Group convertCSV2Model(String csvGroup) {

		// 読み込んだデータをセパレータ（","）で切り離す
		CSVTokenizer tknLine = new CSVTokenizer(csvGroup);

		String strGroup_Name = "";
		try {
			// If the token cannot be read, the name stays empty, and add later reports GRP001
			// instead of this method failing.
			strGroup_Name = tknLine.nextToken().trim();
		} catch (Exception ex) {
			//無視
		}

		// グループ登録用Modelを作成する
		jp.co.caldabex.nanako.admin.model.Group mGroup = new jp.co.caldabex.nanako.admin.model.Group(strGroup_Name);
		// Only the name comes from the CSV. A MAX_USER of 0 skips the member count check, and a
		// null realm means the realm check fails in ASP mode.
		mGroup.setAdminNews(0);
		mGroup.setMaxUser(0);
		mGroup.setRealm(null);

		return mGroup;
	}

	/**
	 * インポート機能で直接呼び出すメソッド。<BR>
	 * 新規にグループを追加し、結果によってimportModelに返す値を変更する
	 * @param	loginUser ログインユーザーモデルの値
	 * @param	mGroup	グループモデルの値
	 * @return	importCSVApplyにインポート結果を返す
	 */
	public HashMap importAdd(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.Group mGroup) {

		// Importした結果を格納するHashMap
		HashMap retMap = new HashMap();

		ValidationException validex = new ValidationException();

		try {
			// add's returned pwp error list is discarded. Only ValidationException decides success
			// or failure.
			add(loginUser, mGroup);

		} catch (ValidationException vEx) {
			validex = vEx;
		}

		ReportLog reportLog = new ReportLog();

		// エラーがなければ、登録成功のレポートにする
		if (validex.getErrorSize() == 0) {
			reportLog.setStatus("0");
			reportLog.setMessage("新規登録に成功しました。");
			retMap.put("SUCCESS_GROUP", mGroup);

		} else {

			// エラーコードをリストから取り出す
			validex.beforeFirst();
			// setErrCode is called for every code, so the report keeps whatever the last call
			// leaves. ERR_CODE below holds the first code.
			while (validex.next()) {
				reportLog.setErrCode(validex.getErrorCode());
			}

			reportLog.setStatus("3");
			retMap.put("ERROR_GROUP", mGroup);

			// エラー内容をリストから取り出す
			validex.beforeFirst();
			if (validex.next()) {
				retMap.put("ERR_CODE", validex.getErrorCode());
			}
		}

		retMap.put("IMPORT_LOG", reportLog);
		return retMap;
	}

	/**
	 * Adds an instruction for an INSERT to groupmaster table to the transaction.
	 * The connection must be in transaction scope.
	 * @param loginUser	a login-user context.
	 * @param mGroup		model of new group information.
	 * @exception CommonException(SYS019) is thrown a SQL error occured.
	 */
	private void createGroupMasterInsertQuery(LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Group mGroup) throws CommonException {

		// Build the SQL query
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("insert into groupmaster ");
		sqlBuilder.append("(GROUP_ID, GROUP_NAME, MAX_USER, NEWS_GROUP, ADMIN_NEWS, REALM, REGIST_DATE, UPDATE_DATE, UPDATE_ID, DELETE_FLAG) ");
		// GROUP_ID comes from nextval here, and add reads it back with currval. NEWS_GROUP and
		// DELETE_FLAG are fixed for new groups.
		sqlBuilder.append("values (nextval('GROUP_ID'),?,?,0,?,?,?,?,?,'0')");

		// Prepare Stmt and set paramater
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());

			stmtP.setString(1, mGroup.getGroupName());
			stmtP.setInt(2, mGroup.getMaxUser());
			// ADMIN_NEWS is bound as a string of the int value. For example, 0 becomes "0".
			stmtP.setString(3, String.valueOf(mGroup.getAdminNews()));
			stmtP.setString(4, mGroup.getRealm());
			// REGIST_DATE and UPDATE_DATE each get their own timestamp, so they can differ by a
			// millisecond.
			stmtP.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmtP.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			stmtP.setString(7, loginUser.getLoginID());

			logger.debug("stmtP.Query > " + stmtP.toString());

		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Adds an instruction for an INSERT to news table to the transaction.
	 * The connection must be in transaction scope.
	 * @param loginUser	a login-user context.
	 * @param mGroup		model of new group information.
	 * @exception CommonException(SYS019) is thrown a SQL error occured.
	 */
	private void createNewsInsertQuery(LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Group mGroup) throws CommonException {

		// Build the SQL query
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("insert into news");
		sqlBuilder.append("(NEWS_GROUP,GROUP_ID,NEWS_TITLE,NEWS_COMMENT1,");
		sqlBuilder.append("NEWS_COMMENT2,NEWS_COMMENT3,NEWS_COMMENT4,NEWS_COMMENT5,NEWS_COMMENT6) ");
		// Every new group gets one placeholder news row. Its title is the key 'db.noNews' and all
		// comment columns are empty.
		sqlBuilder.append("values(0,?,'db.noNews','','','','','','')");

		// Prepare Stmt and set paramater
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());

			stmtP.setInt(1, mGroup.getGroupID());

			logger.debug("stmtP.Query > " + stmtP.toString());

		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Adds an instruction for an UPDATE to groupmaster table to the transaction.
	 * The connection must be in transaction scope.
	 * @param loginUser	a login-user context.
	 * @param mGroup		model of new group information.
	 * @exception CommonException(SYS019) is thrown a SQL error occured.
	 */
	protected void createGroupMasterUpdateQuery(LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Group mGroup) throws CommonException {

		// Build the SQL query
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update groupmaster set ");
		sqlBuilder.append("GROUP_NAME = ?, ");
		sqlBuilder.append("MAX_USER = ?, ");
		sqlBuilder.append("ADMIN_NEWS = ?, ");
		sqlBuilder.append("REALM = ?, ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ? ");
		sqlBuilder.append("where (GROUP_ID = ?) ");
		sqlBuilder.append("and (DELETE_FLAG != '1')");

		// Prepare Stmt and set paramater
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());

			stmtP.setString(1, mGroup.getGroupName());
			stmtP.setInt(2, mGroup.getMaxUser());
			stmtP.setString(3, String.valueOf(mGroup.getAdminNews()));
			stmtP.setString(4, mGroup.getRealm());
			stmtP.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmtP.setString(6, loginUser.getLoginID());

			stmtP.setInt(7, mGroup.getGroupID());

			logger.debug("stmtP.Query > " + stmtP.toString());

		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Adds an instruction for an DELETE to groupmaster table to the transaction.
	 * The connection must be in transaction scope.
	 * @param mGroup		model of the deleting group.
	 * @param loginUser	a login-user context.
	 * @exception CommonException(SYS019) is thrown a SQL error occured.
	 */
	private void createGroupMasterDeleteQuery(LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Group mGroup) throws CommonException {

		// Build the SQL query
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update groupmaster set ");
		sqlBuilder.append("UPDATE_DATE = ?, ");
		sqlBuilder.append("UPDATE_ID = ?, ");
		sqlBuilder.append("DELETE_FLAG = '1' ");
		sqlBuilder.append("where (GROUP_ID = ?) ");
		sqlBuilder.append("and (DELETE_FLAG != '1')");

		// Prepare Stmt and set paramater
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());

			stmtP.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmtP.setString(2, loginUser.getLoginID());
			stmtP.setInt(3, mGroup.getGroupID());

			logger.debug("stmtP.Query > " + stmtP.toString());

		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}

	/**
	 * Adds an instruction for an DELETE to news table to the transaction.
	 * @param mGroup		model of the deleting group.
	 * @exception CommonException(SYS019) is thrown when a SQL error occured.
	 */
	private void createNewsDeleteQuery(jp.co.caldabex.nanako.admin.model.Group mGroup) throws CommonException {

		// Build the SQL query
		StringBuilder sqlBuilder = new StringBuilder();
		// News rows are physically deleted, unlike the soft-deleted groupmaster row.
		sqlBuilder.append("delete from news where GROUP_ID = ?");

		// Prepare Stmt and set paramater
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());

			stmtP.setInt(1, mGroup.getGroupID());

			logger.debug("stmtP------" + stmtP.toString());

		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	/**
	 * Builds the statement that deletes all grp_permit rows for the group. The caller executes and
	 * closes stmtP.
	 */
	private void createGrpPermitDeleteQuery(jp.co.caldabex.nanako.admin.model.Group mGroup) throws CommonException {


		// Build the SQL query
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("delete from grp_permit where GROUP_ID=?");

		// Prepare Stmt and set paramater
		try {
			stmtP = connNanakoDB.prepareStatement(sqlBuilder.toString());

			stmtP.setInt(1, mGroup.getGroupID());

			logger.debug("stmtP------" + stmtP.toString());

		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
}
