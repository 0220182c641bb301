package jp.co.caldabex.nanako.admin.accessor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import jp.co.caldabex.framework.entity.MethodManager;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.UserSearchList;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVTokenizer;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

/**
 * User accessor: user validation, CSV import handling and the user-list and
 * attack-lock query builders.
 */
public class User extends CommonAccessor {

	/** covert color */
	private String[] strColors = {"#adbdd1", "#ffff20", "#F16D71"};

	/** importFlag */
	private boolean importFlag = false;

	/** lockCSVFlag */
	private boolean lockCsvFlag = false;

	/** リソースバンドル変数 */
	static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());


	/**
	 * ユーザコントローラ RDB INSERT，UPDATE 詳細制限チェック
	 *
	 * @param validex  ValidationException
	 * @param user  User
	 * @return ValidationException
	 */
	private ValidationException checkValidation4AddDetail(int groupID, ValidationException validex,
			jp.co.caldabex.nanako.admin.model.User user) {
		// Aliasクラスにアクセス モデルクラスMを取得
		String login_id = ((Alias) user.getAlias().get(0)).getLoginID();
		// Only the first alias is validated. The alias list must be non-empty, or get(0) throws.
		int method = ((Alias) user.getAlias().get(0)).getMethod();
		// ライセンス情報変数
		int iUserMax;


        // The license authentication code is used as the user limit.
        iUserMax = ServerLicense.getAuthenticationCode();

        // [ALS001] Alias Null
        if (ParameterCheck.isNullOrEmpty(login_id)) {
        	//Alias(LOGIN_ID) Validation
        	validex.setErrorList("ALS001");
        }
        // Length and character checks run only on a non-empty ID, so an empty ID reports just
        // ALS001.
        if (!ParameterCheck.isNullOrEmpty(login_id)) {
        	// [ALS011] Alias length
        	if(!ParameterCheck.checkBytesLenString(login_id, 32)) {
        		validex.setErrorList("ALS011");
        	}
        	if(!checkLoginID(login_id)) {
        		validex.setErrorList("ALS021");
        	}
        }
        // [ALS022] Authentication Method Error
        try {
        	if(!checkMethod(method)) {
        		validex.setErrorList("ALS022");
        	} 
        }catch(CommonException comex) {
        	// A lookup failure in MethodManager is reported with its own error code instead of
        	// ALS022.
        	validex.setErrorList(comex.getErrorCode());
        }

		try {
			// ユーザマスター 参照クラス取得
			jp.co.caldabex.nanako.admin.bean.User userBean =  new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, user.getUserID(), "dmy");

			// [USR031] User Master 同一データ 有無(同一データ有りの場合)
			if (userBean.size() != 0) {
				//USER_ID 同一データ
				validex.setErrorList("USR031");
			}
			//Alias(LOGIN_ID) 同一データ調査の場合
			jp.co.caldabex.nanako.admin.bean.Alias alias = new jp.co.caldabex.nanako.admin.bean.Alias(connNanakoDB, login_id);
            // [ALS031] Alias 同一データ 有無(同一データ有りの場合)
			if (alias.size() !=  0) {
				//Alias(LOGIN_ID) 同一データ
				validex.setErrorList("ALS031");
			}
			// ユーザマスター 参照クラス取得
			String strQuery = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG != '1') and (ADMIN != '1' and AUDIT != '1')";
			// A new query reuses the variable. The earlier per-user lookup result is no longer
			// needed.
			userBean =  new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);

			// [USR101] User Max Error
			userBean.first();
			// The count excludes deleted, admin and audit users. Once it reaches the licensed
			// maximum, USR101 is set for each new add, and at most max non-admin users can exist.
			if (userBean.getInt("CNT") >= iUserMax) {
				//ユーザ数が最大を越える場合
				validex.setErrorList("USR101");
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// A database failure returns a new exception carrying only RDB022, so any codes
			// gathered in validex are dropped.
			return new ValidationException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new ValidationException("SYS020", ex);
		}

		return validex;
	}

	/**
	 * ログインIDのチェック
	 * ローミング区切り文字または空白を含む場合はfalse
	 *
	 * @param param  LOGIN_ID
	 * @return boolean
	 */
	private boolean checkLoginID(String param) {
		setRoamingSeparetor();
		// The check goes byte by byte in the platform charset. A multibyte character whose byte
		// matches a separator is also rejected. Leading and trailing spaces are trimmed first, so
		// only inner spaces fail.
		byte[] aryBytes = param.trim().getBytes();
		int iLen = aryBytes.length;
		for (int i = 0; i < iLen; i++) {
			if (strRoamingSeparetor.indexOf((char) aryBytes[i]) != -1) {
				return false;
			}
		}
		if (!checkChar(param)) {
			return false;
		}
		return true;
	}

	/**
	 * 認証方式のチェック
	 * MethodManagerに登録された番号のいずれかであればtrue
	 *
	 * @param param  認証方式
	 * @return boolean
	 * @throws CommonException
	 */
	protected boolean checkMethod(int param) throws CommonException {
		try {
			MethodManager methodManager = MethodManager.getInstance();
			Vector vecNums = methodManager.getNums();
			Enumeration enuNums = vecNums.elements();
			boolean flag = false;
			while (enuNums.hasMoreElements()) {
				String strNum = (String) enuNums.nextElement();
				// The loop goes on after a match. A non-numeric entry makes the whole check return
				// false, even if a later entry would match.
				if (Integer.parseInt(strNum) == param) {
					flag = true;
				}
			}
			return flag;
		} catch (CommonException comex) {
			throw comex;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * ローミング区切り文字の取得（未取得の場合のみ）
	 * 末尾に空白を付加する
	 */
	private void setRoamingSeparetor() {
		// The value is cached in the inherited field, so it is read once per instance. A missing
		// property leaves only the space as a separator.
		if (strRoamingSeparetor == null) {
			try {
				strRoamingSeparetor = Utilities.getUserProperty("RoamingSeparetor");
			} catch (CommonException comex) {
				strRoamingSeparetor = "";
			}
			strRoamingSeparetor = strRoamingSeparetor + " ";
		}
	}

	
	/**
	 * ユーザコントローラ RDB INSERT，UPDATE 詳細制限チェック
	 *
	 * @param validex  ValidationException
	 * @param user  User
	 * @return ValidationException
	 */
	private ValidationException checkValidation4UpdateDetail(int groupID, ValidationException validex,
			jp.co.caldabex.nanako.admin.model.User user) {

		try {
			// This matches admin or audit users that are not deleted; such users cannot be
			// changed.
			String strQuery =  "select USER_ID from usermaster where (DELETE_FLAG!='1') and ((ADMIN = '1') or (AUDIT = '1'))" +
			" and (USER_ID = '" + Utilities.SQLEscape(user.getUserID()) +"')";
			// ユーザマスター 参照クラス取得
			jp.co.caldabex.nanako.admin.bean.User userBean =  new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);

			// [USR041] 管理者・監査者ユーザ
			if (userBean.size() != 0) {
				validex.setErrorList("USR041");
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			return new ValidationException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			return new ValidationException("SYS020", ex);
		}

		return validex;
	}		

	/**
	 * 検索結果をユーザモデルに変換してリストに追加
	 *
	 * @param userList  List
	 * @param userSLBean  UserSearchList
	 * @param aliasList  List
	 * @throws CommonException
	 * @throws SQLException
	 */
	protected void add2UserModelList(List userList, UserSearchList userSLBean, List aliasList) throws SQLException, CommonException	{

		// The list must hold at least one alias. The first is passed to the constructor and the
		// rest are appended in order.
		jp.co.caldabex.nanako.admin.model.User userModel = new jp.co.caldabex.nanako.admin.model.User(userSLBean.getString("USER_ID"), (Alias) aliasList.get(0));
		
        for (int aliasNum = 1; aliasNum < aliasList.size(); aliasNum++) {
        	userModel.setAlias((Alias) aliasList.get(aliasNum));
        }

		userModel.setGroupID(userSLBean.getInt("GROUP_ID"));
		userModel.setName(userSLBean.getString("NAME"));
		userModel.setMail(userSLBean.getString("MAIL"));
		userModel.setPost(userSLBean.getString("POST"));
		userModel.setBelong(userSLBean.getString("BELONG"));
		userModel.setGsbLevel(userSLBean.getInt("GSB_LEVEL"));
		userModel.setIsbGroup(userSLBean.getInt("ISB_GROUP"));
		userModel.setPrivilegeSubAdmin(userSLBean.getInt("SUB_ADMIN"));
		userModel.setPrivilegeGroupManager(userSLBean.getInt("GROUP_MANAGER"));
		userModel.setPrivilegeAttackLock(userSLBean.getInt("ATTACK_LOCK_PRIVILEGE"));
		userModel.setPrivilegeDateLock(userSLBean.getInt("DATE_LOCK"));
		userModel.setPrivilegeShowInfo(userSLBean.getInt("SHOW_INFO"));
		userModel.setBirthday(userSLBean.getString("BIRTHDAY"));
		userModel.setBlood(userSLBean.getString("BLOOD"));
		userModel.setEmployeeNum(userSLBean.getString("EMPLOYEE_NUM"));
		userModel.setInputDate(userSLBean.getDateString("INPUT_DATE"));
		userModel.setExtNum(userSLBean.getString("EXT_NUM"));
		userModel.setRuby(userSLBean.getString("RUBY"));
		userModel.setOther1(userSLBean.getString("OTHER1"));
		userModel.setOther2(userSLBean.getString("OTHER2"));
		userModel.setOther3(userSLBean.getString("OTHER3"));
		userModel.setOther4(userSLBean.getString("OTHER4"));
		userModel.setForced(userSLBean.getInt("FORCED"));

		userModel.setTimeLockStart(userSLBean.getString("TIME_LOCK_START"));
		userModel.setTimeLockEnd(userSLBean.getString("TIME_LOCK_END"));
		userModel.setDateLockStart(userSLBean.getDateString("DATE_LOCK_START"));
		userModel.setDateLockEnd(userSLBean.getDateString("DATE_LOCK_END"));
		userModel.setWdayLockSun(userSLBean.getInt("WDAY_LOCK_SUN"));
		userModel.setWdayLockMon(userSLBean.getInt("WDAY_LOCK_MON"));
		userModel.setWdayLockTue(userSLBean.getInt("WDAY_LOCK_TUE"));
		userModel.setWdayLockWed(userSLBean.getInt("WDAY_LOCK_WED"));
		userModel.setWdayLockThu(userSLBean.getInt("WDAY_LOCK_THU"));
		userModel.setWdayLockFri(userSLBean.getInt("WDAY_LOCK_FRI"));
		userModel.setWdayLockSat(userSLBean.getInt("WDAY_LOCK_SAT"));

		userModel.setAttackFlag(userSLBean.getInt("ATTACK_FLAG"));
		userModel.setAttackNum(userSLBean.getInt("ATTACK_NUM"));
		userModel.setAlert(userSLBean.getInt("ALERT"));
		userModel.setAttackLock(userSLBean.getInt("ATTACK_LOCK"));
		userModel.setAccessFlag(userSLBean.getInt("ACCESS_FLAG"));
		userModel.setAccessNum(userSLBean.getInt("ACCESS_NUM"));
		userModel.setConfirmationTimes(userSLBean.getInt("CONFIRMATION_TIMES"));
		userModel.setInvalidFlag(userSLBean.getInt("INVALID_FLAG"));

		// リストに追加
		userList.add(userModel);

	}
	
	/**
	 * ユーザコントローラ RDB UPDATEアクセッサ
	 * Cancels all Attack Lock - Updates lock_info.ATTACK_LOCK = 0
	 *
	 * @param mLoginUserEntity  LoginUserEntity
	 * @throws CommonException
	 */
	private void createCancelAllAttackLockUserQuery(jp.co.caldabex.nanako.admin.model.LoginUserEntity mLoginUserEntity) throws CommonException {
		String strGroupParts = "";
		
		// The group ID is concatenated into the SQL text, not bound as a parameter.
		strGroupParts = "and usermaster.GROUP_ID = '" + mLoginUserEntity.getGroupID() +"' "
		+ "and usermaster.GROUP_ID = lock_info.GROUP_ID ";
		
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("update lock_info set ATTACK_LOCK = '0' ");
		sbQuery.append("where usermaster.USER_ID = lock_info.USER_ID ");
		sbQuery.append("and usermaster.DELETE_FLAG != '1' ");
		sbQuery.append("and lock_info.DELETE_FLAG != '1' ");
		sbQuery.append("and lock_info.ATTACK_LOCK = '1' ");

		// Audit users only touch KIND 2 users; everyone else only touches users that are not KIND
		// 2.
		if (mLoginUserEntity.getPrivilegeAudit() == 1) {
			sbQuery.append("and usermaster.KIND = 2 ");
		} else {
			sbQuery.append("and usermaster.KIND != 2 ");
		}

		// 管理グループの場合 所属グループに限定
		if (mLoginUserEntity.getGroupID() >= 100) {
			sbQuery.append(strGroupParts);
		}

		try {
			
			// This only prepares the statement in the shared field; the caller has to execute it.
			stmtP =  connNanakoDB.prepareStatement(sbQuery.toString());
			
			logger.debug("stmtP.Query > " + stmtP.toString());
			
		} catch (SQLException sqlex) {
			throw new CommonException("SYS019");
		}
	}
	
	
	/**
	 * ユーザコントローラ RDB UPDATEアクセッサ
	 * updates lock_info.ATTACK_LOCK
	 *
	 * @param mUser  User
	 * @throws CommonException
	 */
	private void createCancelAttackLockUserQuery(jp.co.caldabex.nanako.admin.model.User mUser) throws CommonException {
		
			String strGroupParts = "";
		
			strGroupParts = "and usermaster.GROUP_ID = '" + mUser.getGroupID() +"' "
				+ "and usermaster.GROUP_ID = alias.GROUP_ID "
				+ "and usermaster.GROUP_ID = lock_info.GROUP_ID ";
		
			StringBuffer sbQuery = new StringBuffer();
		
			sbQuery.append("update lock_info set ATTACK_LOCK='0' ");
			sbQuery.append("where usermaster.USER_ID = alias.USER_ID ");
			sbQuery.append("and usermaster.USER_ID = lock_info.USER_ID ");
			sbQuery.append("and usermaster.DELETE_FLAG != '1' ");
			sbQuery.append("and alias.DELETE_FLAG != '1' ");
			sbQuery.append("and lock_info.DELETE_FLAG != '1' ");
			sbQuery.append("and alias.LOGIN_ID = ? ");
			
			//If ASP mode
			if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
				sbQuery.append(strGroupParts);
			}
		
	        try	{
				List aliasList = mUser.getAlias();
				Alias mAlias = (Alias) aliasList.get(0);
			
				stmtP =  connNanakoDB.prepareStatement(sbQuery.toString());		
				// Binds the first alias's login ID to the single placeholder.
				stmtP.setString(1, mAlias.getLoginID());
				
				logger.debug("stmtP.Query > " + stmtP.toString());
				
	        } catch (SQLException sqlex) {		
	            throw new CommonException("SYS019");
	        }
	    }
	
	/**
	 * CSV追加処理
	 *
	 * @param  User
	 * @throws ValidationException
	 */
	private HashMap importAdd(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Template template, jp.co.caldabex.nanako.admin.model.User mUser) throws ValidationException {
		HashMap retMap = new HashMap();
		ValidationException validex = new ValidationException();
		// This flag stays set on the instance after the call returns.
		importFlag = true;

		try {
			boolean updateFlag = true;

			// ログインユーザーが登録先のグループにユーザ（ログインID)を持っているか調べる
			// 登録するグループは所属している又は管理者のみ
			if(!(loginUser.getPrivilegeAdmin() == 1 || loginUser.getPrivilegeSubAdmin() == 1)) {
				try {
					// グループの参照クラス取得
					jp.co.caldabex.nanako.admin.bean.Group group = new jp.co.caldabex.nanako.admin.bean.Group(connNanakoDB, String.valueOf(loginUser.getGroupID()), "dmy");
					group.first();
					String strGroup_Name = group.getString("GROUP_NAME");
					// The group name is overwritten with the importer's own group, so the name
					// lookup below resolves to that group.
					mUser.setGroupName(strGroup_Name);
					jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()), "dmy");
					if ((bUser.size() != 0)) {
						bUser.first();
						if (bUser.getInt("GROUP_ID") != group.getInt("GROUP_ID")) {
							// A non-admin importer may only update a user whose stored GROUP_ID
							// matches the importer's own group. A mismatch leaves the row blocked
							// from the update path even when the error codes would allow it.
							updateFlag = false;
						}
					}

				} catch(SQLException ex) {
					ex.printStackTrace();
					validex.setErrorList("RDB022", ex);
				} catch(Exception ex) {
					ex.printStackTrace();
					validex.setErrorList("SYS020", ex);
				}
			}
			if (!ParameterCheck.isNullOrEmpty(mUser.getGroupName())) {
				try{
					// RDB 参照クラス取得
					String strQuery = "select GROUP_ID from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID > 100) and (GROUP_NAME='" + Utilities.SQLEscape(mUser.getGroupName()) + "')";
					jp.co.caldabex.nanako.admin.bean.Group bGroup = new jp.co.caldabex.nanako.admin.bean.Group(connNanakoDB, strQuery);

					// [CSV003] CSV_GROUP_NOTEXIST Error
					if( bGroup.first() ){
						mUser.setGroupID(bGroup.getInt("GROUP_ID"));
					}else{
						validex.setErrorList("CSV003"+strAspMode);
					}

				} catch(SQLException ex) {
					ex.printStackTrace();
					validex.setErrorList("RDB022", ex);
				} catch(Exception ex) {
					ex.printStackTrace();
					validex.setErrorList("SYS020", ex);
				}
			}
			// The value is built with String.valueOf on an int and so is never empty. The range
			// check runs for every row: the level may not exceed the importer's own level.
			if (!ParameterCheck.isNullOrEmpty(String.valueOf( mUser.getGsbLevel()) )) {
				if( ParameterCheck.checkNumber( String.valueOf( mUser.getGsbLevel() ) ) ){
					if (mUser.getGsbLevel() > loginUser.getGsbLevel()) {
						//[USR301] GSB_LEVEL Range Error
						validex.setErrorList("USR301");
					}
				}
			}
			/*********************************************
			** mUserのエラーがあれば追加
			*********************************************/
			if (mUser.getErrList().getErrorSize() > 0) {
				ValidationException userValidEx = mUser.getErrList();
				userValidEx.beforeFirst();
				while (userValidEx.next()) {
					validex.setErrorList(userValidEx.getErrorCode());
				}
			}

			if(validex.getErrorSize() == 0) {
				try {
					//transaction error variables init before adding
					blnTransErr = false;
					blnAddTransErr = false;

					// The lock CSV path calls add without a template.
					if (lockCsvFlag)
						add(loginUser, mUser);
					else
						add(loginUser, template, mUser);
				} catch (ValidationException vEx) {
					// If the transaction flag was set during add, the add's own exception is
					// replaced by SNM101. Otherwise the add's exception replaces all errors
					// gathered so far.
					if (blnTransErr)
						validex.setErrorList("SNM101");
					else
						validex = vEx;
				}
			}

			//***************************************************************************
			//log用のReportLogに格納
			ReportLog reportLog = new ReportLog();

			if (validex.getErrorSize() == 0) {
				//登録の成功
				reportLog.setStatus("0");
				reportLog.setMessage(rbUsr.getString("lb.scsRegist"));
				reportLog.setColor(strColors[0]);
				//登録成功したユーザークラスを格納
				retMap.put("SUCCESS_USER", mUser);


			} else {
				//エラーの確認
				List errCodeAll = new ArrayList();
				validex.beforeFirst();
				while(validex.next()) {
					errCodeAll.add(validex.getErrorCode());
					reportLog.setErrCode(validex.getErrorCode());
				}
				//更新処理
				//[ALS001][ALS002][USR031]（[USR101][USR102R]）の場合 かつ グループのチェックが通った場合のみ更新
				if ((((errCodeAll.size() == 3)
								&& errCodeAll.contains("ALS001") && errCodeAll.contains("ALS002") && errCodeAll.contains("USR031"))
						||
						((errCodeAll.size() == 4)
								&& errCodeAll.contains("ALS001") && errCodeAll.contains("ALS002") && errCodeAll.contains("USR031") && errCodeAll.contains("USR101"))
						||
						((errCodeAll.size() == 4)
								&& errCodeAll.contains("ALS001") && errCodeAll.contains("ALS002") && errCodeAll.contains("USR031") && errCodeAll.contains("USR102R"))
						||
						((errCodeAll.size() == 5)
								&& errCodeAll.contains("ALS001") && errCodeAll.contains("ALS002") && errCodeAll.contains("USR031") && errCodeAll.contains("USR101") && errCodeAll.contains("USR102R")))
						&& updateFlag
				) {
					// Only reached when the error set is exactly ALS001+ALS002+USR031, optionally
					// with USR101 and/or USR102R, and updateFlag stayed true. Any other extra
					// code, or a count mismatch from a duplicate code, falls to status 3 instead.
					jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()), "dummy");
					logger.debug("bUser.size()" + bUser.size());
					bUser.first();
					Privilege pr = new Privilege(mUser.getUserID(), Utils.makeWhereString(bUser.getString("GROUP_ID")));
					//管理者以外は更新
					if (!pr.isAdmin() && !pr.isAudit() && !pr.isSubAdmin() && !pr.isSubAudit()) {
						// Status 1 with the yellow color means an existing record will be updated;
						// the caller picks it up under UPDATE_USER.
						reportLog.setStatus("1");
						reportLog.setMessage(rbUsr.getString("lb.updateEnable"));
						reportLog.setColor(strColors[1]);
						//不正なロールのアカウントで作成された場合は値を０に
						mUser.setPrivilegeSubAdmin(0);
						mUser.setPrivilegeGroupManager(0);
						mUser.setPrivilegeAttackLock(0);
						mUser.setPrivilegeDateLock(0);
						mUser.setPrivilegeShowInfo(0);
						mUser.setPrivilegeSubAudit(0);
						//マネージャ
						if (pr.isGroupManager() && mUser.getGroupID() == 100) {
							mUser.setPrivilegeGroupManager(0);
						}
						//更新成功したユーザークラスを格納
						retMap.put("UPDATE_USER", mUser);
					} else {
						//権限なし
						reportLog.setStatus("2");
						reportLog.setColor(strColors[2]);
						reportLog.setMessage(rbUsr.getString("em.subAdminID"));
						//登録に失敗したユーザークラスを格納
						retMap.put("ERROR_USER", mUser);
					}


				} else {
					//エラーコードからステータス判断
					reportLog.setStatus("3");
					reportLog.setColor(strColors[2]);

					//登録に失敗したユーザークラスを格納
					retMap.put("ERROR_USER", mUser);

					//エラーコード格納
					validex.beforeFirst();
					if(validex.next()) {
						retMap.put("ERR_CODE",validex.getErrorCode());
					}
				}
			}

			reportLog.setUserID(mUser.getUserID());
			reportLog.setGourpID(mUser.getGroupID());
			retMap.put("IMPORT_LOG", reportLog);

			return retMap;

		} catch (Exception e) {
			e.printStackTrace();
			throw new ValidationException("SYS020");
		}
	}

	/**
	 * importAdd by CSV
	 *
	 * @return HashMap
	 * @throws ValidationException
	 */
	public HashMap importAddByCSV(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Template template, String csvUser, String lockCsvFlag) throws ValidationException {

		jp.co.caldabex.nanako.admin.model.User mUser = new jp.co.caldabex.nanako.admin.model.User();
		HashMap logMap = new HashMap();

		// This never resets to false, so once one call passes "1", later calls on the same
		// instance also take the lock CSV path. A null flag string throws NullPointerException.
		if (lockCsvFlag.equals("1")) {
			this.lockCsvFlag = true;
		}

		try {
			mUser = convertCSV2Model(loginUser, csvUser);
			logMap = importAdd(loginUser, template, mUser);

		} catch (ValidationException validex) {
			// On a failure, the first CSV token is used as the user ID so the log can still name
			// the row. The user model may be partly filled or default here.
			CSVTokenizer tknLine = new CSVTokenizer(csvUser);
			String strUser_ID = tknLine.nextToken().trim();
			mUser.setUserID(strUser_ID);
			ReportLog reportLog = new ReportLog();
			reportLog.setColor(strColors[2]);
			reportLog.setErrCode(validex.getErrorCode());
			reportLog.setUserID(strUser_ID);
			logMap.put("IMPORT_LOG", reportLog);
			logMap.put("ERROR_USER", mUser);
		}

		return logMap;
	}
}
