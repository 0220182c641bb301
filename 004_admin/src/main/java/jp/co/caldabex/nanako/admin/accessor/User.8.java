package jp.co.caldabex.nanako.admin.accessor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVTokenizer;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

public class User extends CommonAccessor{

    private String[] strColors = {"#adbdd1","#ffff20","#F16D71"};


    private boolean importFlag = false;


    private boolean lockCsvFlag = false;



    static ResourceBundle rbUsr =
        ResourceBundle.getBundle("user", Utilities.getAdminLocale());

    

    /**
     * Converts one line of a user CSV import into a user model
     *
     * @param loginUser User object
     * @param csvUser one line of the CSV file
     * @return user model built from the CSV line
     * @throws ValidationException error information
     */
	private jp.co.caldabex.nanako.admin.model.User convertCSV2Model(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			String csvUser) throws ValidationException {

		CSVTokenizer     tknLine= new CSVTokenizer(csvUser);

		String strUser_ID       =""; // user ID
		String strName          =""; // user Name
		String strRuby          =""; // Ruby
		String strMail          =""; // mail adress
		String strBirthday      =""; // Birthday
		String strBlood         =""; // blood type
		String strEmployee_num  =""; // employee ID
		String strPost          =""; // post
		String strBelong        =""; // belong
		String strExt_num       =""; // internal telephone number
		String strInput_date    =""; //user  input date

		String strInput_date_y  =""; //user  input year

		String strInput_date_m  =""; //user  input month

		String strInput_date_d  =""; //user  input date

		String strGsb_level     ="";//network access level
		String strIsb_group     ="";//serial code group

		String strGroup_Name = ""; // group name

		// Every imported user goes to group 100 unless ASP serial-code mode is on and the login
		// user's group is above 100; then the login user's group is used. A group name in the CSV
		// can still override this in importUpdate.
		String strGroup_ID   = "100"; // group ID (default 100)
		if ("ON".equals(ServerLicense.isSerialCodeASPMode())){
		    if(loginUser.getGroupID() > 100){
		        strGroup_ID   = String.valueOf(loginUser.getGroupID());
		    }
		}

		String strOther1        ="";  // other 1
		String strOther2        ="";  // other 2
		String strOther3        ="";  // other 3
		String strOther4        ="";  // other 4


		String strLogin_ID      =""; // login ID
		String strMethod        ="";  // auth. method


		int forced                  = 0;  // set password forcibly
		String strTime_lock_start   =""; // lock by time(start)
		String strTime_lock_end     =""; // lock by time(end)
		String strDate_lock_start   =""; // lock by Term(start)
		String strDate_lock_end     =""; // lock by Term(end)
		String strWday              =""; // lock by day of the week

		// lock by day of the week(sunday - saturday)
		int wday_lock_sun            = 0;
		int wday_lock_mon            = 0;
		int wday_lock_tue            = 0;
		int wday_lock_wed            = 0;
		int wday_lock_thu            = 0;
		int wday_lock_fri            = 0;
		int wday_lock_sat            = 0;

		int     attack_flag          = 0;
		String  attack_num           = "";
		int     alert                = 0;
		int     access_flag          = 0;
		String  access_num           = "";
		int     invalid_flag         = 0;


		int chk_size =19;
		try{

			strUser_ID      = tknLine.nextToken().trim(); // user ID
			strName         = tknLine.nextToken().trim(); // user Name
			strRuby         = tknLine.nextToken().trim(); // Ruby
			strMail         = tknLine.nextToken().trim(); // mail adress
			strBirthday     = tknLine.nextToken().trim(); // Birthday
			strBlood        = tknLine.nextToken().trim(); // blood type
			strEmployee_num = tknLine.nextToken().trim(); // employee ID
			strPost         = tknLine.nextToken().trim(); // post
			strBelong       = tknLine.nextToken().trim(); // belong
			strExt_num      = tknLine.nextToken().trim(); // internal telephone number
			strInput_date=      tknLine.nextToken().trim(); //user  input date
			strGsb_level    = tknLine.nextToken().trim();//network access level
			strIsb_group    = tknLine.nextToken().trim(); //serial code group


			if (loginUser.getPrivilegeAdmin() == 1
			        || loginUser.getPrivilegeSubAdmin() == 1) {

				strGroup_Name = tknLine.nextToken().trim(); // group name

			} else {
				// Callers who are neither admin nor sub-admin send no group name column, so every
				// later column sits one place earlier and the optional-column threshold drops from
				// 19 to 18.
				chk_size = 18;
			}


			strOther1       = tknLine.nextToken().trim();  // other 1
			strOther2       = tknLine.nextToken().trim();  // other 2
			strOther3       = tknLine.nextToken().trim();  // other 3
			strOther4       = tknLine.nextToken().trim();  // other 4

		}
		catch(NoSuchElementException ex){
			// Any of the seventeen fixed columns missing (sixteen without group name) rejects the
			// whole line as CSV001.
			throw new ValidationException("CSV001");
		}

		logger.debug("サイズ="+tknLine.countTokens());
		// Fields after "other 4" are optional: the login ID is read only when at least chk_size
		// tokens remain, and the auth. method only when one more remains. Because this counts what
		// is left, a line that carries lock columns also makes both present.
		if (tknLine.countTokens() >= chk_size) {
			strLogin_ID     = tknLine.nextToken().trim(); // login ID
		}

		if (tknLine.countTokens() >= chk_size+1) {
			strMethod       = tknLine.nextToken().trim();  // auth. method
		}


		// Lock columns are read only when importUpdate has set lockCsvFlag. The flag is an
		// instance field that importUpdate sets but never clears, so one "1" call leaves it on for
		// later lines parsed by this accessor.
		if (lockCsvFlag) {
			//-------入出力データのチェック

			try {
				//----パスワード自動設定
				if ((tknLine.nextToken().trim()).equals(rbUsr.getString("lb.lockForceExp"))) {
					forced= 1;
				}

				//----時刻による制限
				strTime_lock_start = tknLine.nextToken().trim();  // lock by time(start)
				strTime_lock_end = tknLine.nextToken().trim();  // lock by time(end)
				//----期間による制限
				strDate_lock_start = tknLine.nextToken().trim();  // lock by Term(start)
				strDate_lock_end = tknLine.nextToken().trim();  // lock by Term(end)
				//曜日による制限
				strWday = tknLine.nextToken().trim();
				if (!ParameterCheck.isNullOrEmpty(strWday)) {


					// Weekdays are split on "/", e.g. "Sun/Wed" with English labels sets
					// wday_lock_sun and wday_lock_wed. An unknown token rejects the line with
					// ACS051; an empty cell locks no day.
					StringTokenizer wdayST =
					    new StringTokenizer(strWday, "/");
					String wday = "";
					while (wdayST.hasMoreElements()) {
						wday = wdayST.nextToken();
						if (wday.equals(rbUsr.getString("lb.sun"))) {
							wday_lock_sun = 1;
						} else if (wday.equals(rbUsr.getString("lb.mon"))) {
							wday_lock_mon = 1;
						} else if (wday.equals(rbUsr.getString("lb.tue"))) {
							wday_lock_tue = 1;
						} else if (wday.equals(rbUsr.getString("lb.wed"))) {
							wday_lock_wed = 1;
						} else if (wday.equals(rbUsr.getString("lb.thu"))) {
							wday_lock_thu = 1;
						} else if (wday.equals(rbUsr.getString("lb.fri"))) {
							wday_lock_fri = 1;
						} else if (wday.equals(rbUsr.getString("lb.sat"))) {
							wday_lock_sat = 1;
						} else {

							throw new ValidationException("ACS051");
						}
					}
				}



				//----接続回数による制限
				attack_num = tknLine.nextToken().trim();
				// An empty count means no limit: the value becomes "0" and attack_flag stays 0, so
				// the later parse cannot fail on it.
				if (ParameterCheck.isNullOrEmpty(attack_num)) {
					attack_num = "0";

				} else {
					attack_flag= 1;
				}
				//アラート機能
				if ((tknLine.nextToken().trim()).equals(rbUsr.getString("lb.alertExp"))) {
					alert= 1;
				}

				//----アクセス日数による制限
				access_num = tknLine.nextToken().trim();
				if (ParameterCheck.isNullOrEmpty(access_num)) {
					access_num = "0";

				} else {
					access_flag= 1;
				}

				//----ユーザーステータス
				if ((tknLine.nextToken().trim()).equals(rbUsr.getString("lb.lockUserStatusExp"))) {
					invalid_flag= 1;
				}

			}
			catch(NoSuchElementException ex){
				throw new ValidationException("CSV001");
			}

		}


		// create user model object

		jp.co.caldabex.nanako.admin.model.User user = null;
		// The auth. method becomes the alias method: a missing value gives 0, and a non-numeric
		// value gives 999 instead of an error. importUpdate reports any non-zero method as ALS022.
		if (! ParameterCheck.isNullOrEmpty(strMethod)) {
			try {
				// user ID set
				user = new jp.co.caldabex.nanako.admin.model.User(strUser_ID,strLogin_ID,Integer.parseInt(strMethod));
			}
			catch (NumberFormatException ne) {
				// user ID set
				user = new jp.co.caldabex.nanako.admin.model.User(strUser_ID,strLogin_ID,999);
			}
		} else {
			// user ID set
			user = new jp.co.caldabex.nanako.admin.model.User(strUser_ID,strLogin_ID,0);
		}
		user.setUserID (strUser_ID);
		user.setName (strName);
		user.setGroupID (Integer.parseInt(strGroup_ID));
		user.setRuby (strRuby);
		user.setMail (strMail);
		user.setBirthday (strBirthday);
		user.setBlood (strBlood);
		user.setEmployeeNum (strEmployee_num);
		user.setPost (strPost);
		user.setBelong (strBelong);
		user.setExtNum (strExt_num);

		user.setInputDate (strInput_date);

		// Network access level and serial code group must be integers; an empty or non-numeric
		// cell fails the line with USR026 or USR027.
		try {
			user.setGsbLevel (Integer.parseInt(strGsb_level));
		} catch (NumberFormatException numex) {
			throw new ValidationException("USR026");
		}
		try {
			user.setIsbGroup (Integer.parseInt(strIsb_group));
		} catch (NumberFormatException numex) {
			throw new ValidationException("USR027");
		}

		user.setGroupName(strGroup_Name);
		user.setOther1 (strOther1);
		user.setOther2 (strOther2);
		user.setOther3 (strOther3);
		user.setOther4 (strOther4);

		if (lockCsvFlag) {
			user.setForced (forced);
			user.setTimeLockStart (strTime_lock_start);
			user.setTimeLockEnd (strTime_lock_end);
			user.setDateLockStart (strDate_lock_start);
			user.setDateLockEnd (strDate_lock_end);
			user.setWdayLockSun (wday_lock_sun);
			user.setWdayLockMon (wday_lock_mon);
			user.setWdayLockTue (wday_lock_tue);
			user.setWdayLockWed (wday_lock_wed);
			user.setWdayLockThu (wday_lock_thu);
			user.setWdayLockFri (wday_lock_fri);
			user.setWdayLockSat (wday_lock_sat);


			user.setAttackFlag(attack_flag);
			try {
				user.setAttackNum(Integer.parseInt(attack_num));
			} catch (NumberFormatException numex) {
				throw new ValidationException("ACS031");
			}
			user.setAlert(alert);
			user.setAccessFlag(access_flag);
			try {
				user.setAccessNum(Integer.parseInt(access_num));
			} catch (NumberFormatException numex) {
				throw new ValidationException("ACS021");
			}
			user.setInvalidFlag(invalid_flag);
		}

		return user;

	}


	/**
	 * Updates an existing user from imported data and builds the import log
	 *
	 * @param loginUser         User object
	 * @param mUser    mUser object
	 * @param lockCsvFlag "1" when the CSV carries lock settings
	 * @return HashMap import result (updated or failed user, error code, import log)
	 * @throws ValidationException error information
	 */
	public HashMap importUpdate(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.User mUser,
			String lockCsvFlag)
			throws ValidationException {

		if (lockCsvFlag.equals("1")) {
		    this.lockCsvFlag = true;
		}

		HashMap  retMap = new HashMap();
		importFlag = true;
		ValidationException validex   = new ValidationException();

		Privilege userPr = null;

		try {

		    jp.co.caldabex.nanako.admin.bean.Group bGroup  = null;
		    Hashtable userTemp = null;


			String loginID4chk = "";
			int method4chk = 0;
			userTemp = new Hashtable();

			// The first alias holds the login ID and method parsed from the CSV. They are saved
			// before the aliases are replaced with the stored ones, so ALS021/ALS022 can reject
			// lines that try to set them, because this update path keeps the existing aliases.
			loginID4chk = ((Alias)((ArrayList)mUser.getAlias()).get(0)).getLoginID();
			method4chk = ((Alias)((ArrayList)mUser.getAlias()).get(0)).getMethod();


			if (!ParameterCheck.isNullOrEmpty(mUser.getGroupName())) {
			    try{
				    // The group name is escaped before going into the query, and only live groups
				    // with an ID above 100 match. No match adds CSV003 with the ASP mode suffix.
				    // Processing continues so that every error is collected.
				    String strQuery = "select GROUP_ID from groupmaster "
					    + "where (DELETE_FLAG!='1') and (GROUP_ID > 100) and (GROUP_NAME='"
					    + Utilities.SQLEscape(mUser.getGroupName()) + "')";
					bGroup = new jp.co.caldabex.nanako.admin.bean.Group(connNanakoDB, strQuery);
					if(bGroup.first()){
						mUser.setGroupID(bGroup.getInt("GROUP_ID"));
					}else{
						validex.setErrorList("CSV003"
							+ strAspMode);
					}
				}catch(SQLException ex){
					ex.printStackTrace();
					validex.setErrorList("RDB022", ex);
				}catch(Exception ex){
					ex.printStackTrace();
					validex.setErrorList("SYS020", ex);
				}
			}

			// --- Exist check
			String userID = mUser.getUserID();

			// exist user check
			jp.co.caldabex.nanako.admin.bean.User bUser  = null;

			// In APE mode the existence check is limited to the group chosen above. Otherwise the
			// user is found by ID alone.
			if (ServerLicense.isAPE()) {
				String strWhere =
				    Utils.makeWhereString(mUser.getGroupID());
				bUser = new jp.co.caldabex.nanako.admin.bean.User(this.connNanakoDB,userID,strWhere,"dummy");
			} else {
				bUser = new jp.co.caldabex.nanako.admin.bean.User(this.connNanakoDB,userID, "dummy");
			}

			logger.debug("bUser.size() >> " + bUser.size());
			if (bUser.size() > 0) {

				bUser.first();


				String strWhere =
			    Utils.makeWhereString(bUser.getInt("GROUP_ID"));
				// Privileges are read with the stored user's group, not the imported one. Without
				// them, setting a group from the CSV could drop sub-admin or other roles during
				// the update.
				userPr = new Privilege(mUser.getUserID(),strWhere);
				mUser.setPrivilegeSubAdmin(Integer.parseInt(userPr.getString("SUB_ADMIN")));
				mUser.setPrivilegeGroupManager(Integer.parseInt(userPr.getString("GROUP_MANAGER")));
				mUser.setPrivilegeAttackLock(Integer.parseInt(userPr.getString("ATTACK_LOCK")));
				mUser.setPrivilegeDateLock(Integer.parseInt(userPr.getString("DATE_LOCK")));
				mUser.setPrivilegeShowInfo(Integer.parseInt(userPr.getString("SHOW_INFO")));
				mUser.setPrivilegeSubAudit(Integer.parseInt(userPr.getString("SUB_AUDIT")));


				// The old group ID tells update where the user currently lives. In ASP mode it is
				// the login user's group when that is above 100.
				if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
					// ASP mode: use the login user's group when it is above 100
				    if(loginUser.getGroupID() > 100){
				        mUser.setOldGroupID(loginUser.getGroupID());
				    }else{
				        mUser.setOldGroupID(bUser.getInt("GROUP_ID"));
				    }
				}else{
				    mUser.setOldGroupID(bUser.getInt("GROUP_ID"));
				}

				// load the existing user
				jp.co.caldabex.nanako.admin.model.User tmpMUser =
				    new jp.co.caldabex.nanako.admin.model.User(mUser.getUserID(), mUser.getOldGroupID());
				tmpMUser = User.get(loginUser, tmpMUser);

				// copy the existing user's aliases into mUser
				List aliasList = tmpMUser.getAlias();
				// Aliases are replaced with the ones already stored, so the import changes profile
				// fields only.
				mUser.doAliasClear();
				for (int i = 0; i < aliasList.size(); i++) {
					Alias mAlias = (Alias) aliasList.get(i);
					mUser.setAlias(mAlias);
				}

				// administrators and auditors are not updated from the command
				logger.debug("infoOrigin="+infoOrigin);
				// Command-line imports reject any admin, sub-admin, audit or sub-audit user with
				// USR904.
				if(infoOrigin.equals("cmd")){
                    if( (userPr.isAdmin() || userPr.isSubAdmin() || userPr.isAudit() || userPr.isSubAudit()) ){
                    	validex.setErrorList("USR904");
                    }
				}

			} else {
				validex.setErrorList("USR201");
			}

			if (mUser.getErrList().getErrorSize() > 0) {
			    ValidationException userValidEx = mUser.getErrList();
			    userValidEx.beforeFirst();
				while(userValidEx.next()){
				    validex.setErrorList(userValidEx.getErrorCode());
				}

			}
			if (!("".equals(loginID4chk))) {
				validex.setErrorList("ALS021");
			}
			if (method4chk != 0) {
				validex.setErrorList("ALS022");
			}


			if (validex.getErrorSize() == 0) {
				// no error
				// update user
				try {
					// The update runs only when nothing has failed so far. Its exception replaces
					// the collected errors, which were empty at that point anyway.
					this.update(loginUser, mUser,2);
				}
				catch (ValidationException vEx) {
					validex = vEx;
				}
			}


			// log making
			ReportLog reportLog = new ReportLog();

			// set status
			if (validex.getErrorSize() == 0) {
				// success
				reportLog.setStatus("0");
				reportLog.setMessage(rbUsr.getString("lb.scsUpdate"));
				reportLog.setColor(strColors[0]);
				retMap.put("SUCCESS_USER", mUser);
			} else {
				// validation error
				List errCodeAll = new ArrayList();
				validex.beforeFirst();
				while (validex.next()) {
					errCodeAll.add(validex.getErrorCode());
					reportLog.setErrCode(validex.getErrorCode());
				}

				// user already exist
                if ((errCodeAll.size() == 3 && errCodeAll.contains("ALS001")
                        && errCodeAll.contains("ALS002")
                        && errCodeAll.contains("USR031"))
                        || (errCodeAll.size() == 4 && errCodeAll.contains("ALS001")
                                && errCodeAll.contains("ALS002")
                                && errCodeAll.contains("USR031")
                                && errCodeAll.contains("USR101"))) {
                if (userPr.isAdmin() || userPr.isAudit() || userPr.isSubAdmin()
                        || userPr.isSubAudit()) {
					reportLog.setStatus("2");
					reportLog.setColor(strColors[2]);
					reportLog.setMessage(rbUsr.getString("em.registered"));
					retMap.put("ERROR_USER", mUser);
				}

			}  else {
					// Any other failure is status 3, and only the first error code is returned as
					// ERR_CODE. Every code was already passed to setErrCode above.
					reportLog.setStatus("3");
					reportLog.setColor(strColors[2]);
					retMap.put("ERROR_USER", mUser);
					validex.beforeFirst();
					if(validex.next()){
						retMap.put("ERR_CODE", validex.getErrorCode());
					}
				}
			}

			reportLog.setUserID(mUser.getUserID());
			reportLog.setGourpID(mUser.getGroupID());

			retMap.put("IMPORT_LOG",reportLog);
			return retMap;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ValidationException("SYS020");
		}


	}


	/**
     * Returning User result of importing CSV file 
     *
     * @param loginUser         User object
     * @param csvUser String one line of csv file
     * @return HashMap result of importing one line of CSV file.
     * @throws ValidationException
     */
    public HashMap importUpdateByCSV(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser, String csvUser)
        throws ValidationException {
        
        jp.co.caldabex.nanako.admin.model.User mUser = this.convertCSV2Model(loginUser, csvUser);

        // An empty flag string leaves lockCsvFlag unchanged, yet the line has already been parsed.
        // The CSV layout therefore depends on any earlier importUpdate call on this accessor.
        HashMap logMap = this.importUpdate(loginUser, mUser, "");
        return logMap;

    }

}
