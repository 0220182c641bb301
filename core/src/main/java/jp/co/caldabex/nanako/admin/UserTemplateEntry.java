/*
 * Saves a user template row from an admin form, either inserting a new row or updating the
 * existing one for the logged-in user's ID and group, depending on the OPERATION parameter. A
 * single request method reads the form, checks it, and collects every problem into one
 * ValidationException, which is thrown only after all checks have run. When there are no errors it
 * builds and runs the SQL, commits, forwards to the entry JSP, and writes an operation log entry.
 * The update statement covers only the columns that were submitted or that the login's privilege
 * bits allow.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * Controller registered under its own class name; all work happens in processRequest, and the
 * class keeps no per-request state in fields.
 */
public class UserTemplateEntry extends CommonController{
	// ロガー
	static Logger logger = Logger.getLogger( UserTemplateEntry.class.getName() );
	/**
	 * デフォルトコンストラクタ.
	 */
	public UserTemplateEntry() throws Exception{
		// 自分の名前を渡して親のコンストラクタを呼び出す
		super( "UserTemplateEntry" );
	}

	/**
	 * リクエスト処理
	 * @param params     Hashtable
	 * @param request    HttpServletRequest
	 * @param response   HttpServletResponse
	 * @param config     ServletConfig
	 * @throws ServletException
	 * @throws java.io.IOException
	 * @throws SQLException
	 * @throws CommonException
	 */
	@Override
	public void processRequest(Hashtable params, HttpServletRequest request
			, HttpServletResponse response, ServletConfig config)
					throws ServletException, java.io.IOException, SQLException, CommonException,Exception {

		// The parent's request handling runs first, before anything here reads urlParameters.
		super.processRequest(params, request, response, config);
		logger.debug( this.getClass().toString() + ":Start!" );
		// Action code shared by both operation log entries; strForLogStatus is set just before
		// each write to the success or the validation-error code.
		String strForLogAction = "OA0601";
		String strForLogStatus = "";

		// getSession(false) never creates a session, so this expects an existing one that holds a
		// LoginUser under "LOGIN".
		HttpSession session = request.getSession(false);
		// ログイン者情報の取得
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");
		// The login's own user ID and group ID pick the template row, for both insert and the
		// update WHERE clause; strGroup_ID may be reassigned near the end, but only for the log's
		// realm suffix.
		String strUser_ID 				= login.getUserID();
		String strGroup_ID 				= login.getGroupID();
		// "insert" and "update" pick the two SQL branches; any other value runs neither but still
		// commits, forwards and logs success, and a null value throws inside the try and surfaces
		// as SYS019.
		String strOperation				= (String)urlParameters.get("OPERATION");					// insertorupdateor...
		String strLogin_User_ID = login.getUserID();
		String strLogin_Group_ID = login.getGroupID();

		Privilege login_Privilege = null;

		// The privilege is built from the login user and a WHERE string made from the login's
		// group; its bit set decides which lock columns an update may write, and on insert it
		// supplies the privilege fields the form left out.
		String strWhere = Utils.makeWhereString(login.getGroupID());
		login_Privilege = new Privilege(strLogin_User_ID,strWhere);
		BitSet privilegeBitset = login_Privilege.getBitset();
		// 権限ビットセットから各ロック項目の操作可否を取得
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();
		htBitset.put("FORCED"        ,display_privilege.getValid("user_lock.forced",privilegeBitset));
		htBitset.put("TIME_LOCK"     ,display_privilege.getValid("user_lock.time_lock",privilegeBitset));
		htBitset.put("DATE_LOCK"     ,display_privilege.getValid("user_lock.date_lock",privilegeBitset));
		htBitset.put("WDAY_LOCK"     ,display_privilege.getValid("user_lock.wday_lock",privilegeBitset));
		htBitset.put("ACCESS"        ,display_privilege.getValid("user_lock.access",privilegeBitset));
		htBitset.put("ATTACK"        ,display_privilege.getValid("user_lock.attack",privilegeBitset));
		htBitset.put("INVALID_FLAG"    , display_privilege.getValid("user_lock.invalid",privilegeBitset));

		String strPost          		= (String)urlParameters.get("POST");
		String strBelong        		= (String)urlParameters.get("BELONG");
		String strGsb_level     		= (String)urlParameters.get("GSB_LEVEL");
		String strIsb_group     		= (String)urlParameters.get("ISB_GROUP");
		// The OTHER fields come from params, not urlParameters like the rest, and they are written
		// to the table without any check.
		String strOther1        		= (String)params.get("OTHER1");
		String strOther2        		= (String)params.get("OTHER2");
		String strOther3        		= (String)params.get("OTHER3");
		String strOther4        		= (String)params.get("OTHER4");

		// A null here means the form did not send the field: insert then copies the login's own
		// value, and update leaves the column out of the SET clause.
		String strSub_admin 					= (String)urlParameters.get("SUB_ADMIN");
		String strFile_exchange 			= (String)urlParameters.get("FILE_EXCHANGE");
		String strGroup_manager 			= (String)urlParameters.get("GROUP_MANAGER");
		String strAttack_lock_privilege = (String)urlParameters.get("ATTACK_LOCK_PRIVILEGE");
		String strDate_lock 					= (String)urlParameters.get("DATE_LOCK");
		String strTemplate 						= (String)urlParameters.get("TEMPLATE");
		String strShow_info 					= (String)urlParameters.get("SHOW_INFO");
		String strShow_log 						= (String)urlParameters.get("SHOW_LOG");
		String strSub_audit 					= (String)urlParameters.get("SUB_AUDIT");

		// フラグ項目は未指定なら "0"
		String FORCED							= (String)urlParameters.get("FORCED");
		if( isNullOrEmpty(FORCED) ) FORCED = "0";
		String TIME_LOCK_START_H				= (String)urlParameters.get("TIME_LOCK_START_H");
		String TIME_LOCK_START_M				= (String)urlParameters.get("TIME_LOCK_START_M");
		String TIME_LOCK_END_H  				= (String)urlParameters.get("TIME_LOCK_END_H");
		String TIME_LOCK_END_M  				= (String)urlParameters.get("TIME_LOCK_END_M");
		String DATE_LOCK_START_Y				= (String)urlParameters.get("DATE_LOCK_START_Y");
		String DATE_LOCK_START_M				= (String)urlParameters.get("DATE_LOCK_START_M");
		String DATE_LOCK_START_D				= (String)urlParameters.get("DATE_LOCK_START_D");
		String DATE_LOCK_END_Y  				= (String)urlParameters.get("DATE_LOCK_END_Y");
		String DATE_LOCK_END_M  				= (String)urlParameters.get("DATE_LOCK_END_M");
		String DATE_LOCK_END_D  				= (String)urlParameters.get("DATE_LOCK_END_D");
		String WDAY_LOCK_MON					= (String)urlParameters.get("WDAY_LOCK_MON");
		if( isNullOrEmpty(WDAY_LOCK_MON) ) WDAY_LOCK_MON = "0";
		String WDAY_LOCK_TUE					= (String)urlParameters.get("WDAY_LOCK_TUE");
		if( isNullOrEmpty(WDAY_LOCK_TUE) ) WDAY_LOCK_TUE = "0";
		String WDAY_LOCK_WED					= (String)urlParameters.get("WDAY_LOCK_WED");
		if( isNullOrEmpty(WDAY_LOCK_WED) ) WDAY_LOCK_WED = "0";
		String WDAY_LOCK_THU					= (String)urlParameters.get("WDAY_LOCK_THU");
		if( isNullOrEmpty(WDAY_LOCK_THU) ) WDAY_LOCK_THU = "0";
		String WDAY_LOCK_FRI					= (String)urlParameters.get("WDAY_LOCK_FRI");
		if( isNullOrEmpty(WDAY_LOCK_FRI) ) WDAY_LOCK_FRI = "0";
		String WDAY_LOCK_SAT					= (String)urlParameters.get("WDAY_LOCK_SAT");
		if( isNullOrEmpty(WDAY_LOCK_SAT) ) WDAY_LOCK_SAT = "0";
		String WDAY_LOCK_SUN					= (String)urlParameters.get("WDAY_LOCK_SUN");
		if( isNullOrEmpty(WDAY_LOCK_SUN) ) WDAY_LOCK_SUN = "0";
		String ATTACK_FLAG					= (String)urlParameters.get("ATTACK_FLAG");
		if( isNullOrEmpty(ATTACK_FLAG) ) ATTACK_FLAG = "0";
		String ATTACK_LOCK					= (String)urlParameters.get("ATTACK_LOCK");
		if( isNullOrEmpty(ATTACK_LOCK) ) ATTACK_LOCK = "0";
		String ATTACK_NUM					= (String)urlParameters.get("ATTACK_NUM");
		String ALERT					= (String)urlParameters.get("ALERT");
		if( isNullOrEmpty(ALERT) ) ALERT = "0";
		String ACCESS_FLAG					= (String)urlParameters.get("ACCESS_FLAG");
		if( isNullOrEmpty(ACCESS_FLAG) ) ACCESS_FLAG = "0";
		String ACCESS_NUM					= (String)urlParameters.get("ACCESS_NUM");
		String INVALID_FLAG					= (String)urlParameters.get("INVALID_FLAG");

		// Errors pile up in validex rather than stopping at the first one, so a single response
		// can report every bad field.
		ValidationException validex = new ValidationException();
		// POST and BELONG are limited to 64 by checkBytesLenString; the level and group fields
		// only need to be present, and whether they are numeric is found only later, by parseInt
		// inside the try.
		if( ! checkBytesLenString(strPost,64) ) validex.setErrorList("USR014");
		if( ! checkBytesLenString(strBelong,64) ) validex.setErrorList("USR015");
		if( isNullOrEmpty(strGsb_level	   )  ) validex.setErrorList("USR006");
		if( isNullOrEmpty(strIsb_group		 )  ) validex.setErrorList("USR007");

		// 1桁の時・分は0埋めする
		String fullSH = TIME_LOCK_START_H;
		String fullSI = TIME_LOCK_START_M;
		String fullEH = TIME_LOCK_END_H;
		String fullEI = TIME_LOCK_END_M;
		// Only a value of exactly one byte in the platform charset is padded, e.g. "9" becomes
		// "09"; a null stays null, and a two-byte value is left as it is.
		if( fullSH != null && fullSH.getBytes().length ==1) fullSH = "0"+ fullSH;
		if( fullSI != null && fullSI.getBytes().length ==1) fullSI = "0"+ fullSI;
		if( fullEH != null && fullEH.getBytes().length ==1) fullEH = "0"+ fullEH;
		if( fullEI != null && fullEI.getBytes().length ==1) fullEI = "0"+ fullEI;

		// A side counts as missing when either its hour or its minute is missing; the
		// non-short-circuit | has no side effects here, so the result equals ||.
		boolean nullFromT  = isNullOrEmpty(TIME_LOCK_START_H)  | isNullOrEmpty(TIME_LOCK_START_M);
		boolean nullToT    = isNullOrEmpty(TIME_LOCK_END_H)    | isNullOrEmpty(TIME_LOCK_END_M);

		// ACS001 fires when exactly one side is missing. If both sides are missing, or both are
		// complete, flow goes to the format and order checks.
		if( (nullFromT && ! nullToT) || (! nullFromT && nullToT) ){
			validex.setErrorList("ACS001");
		}else{
			// Set when a format check fails, so the numeric comparison below is skipped and ACS004
			// is not added on top of ACS002 or ACS003.
			boolean timeFlag  = false;
			// The format check runs when either part of a side is present, so a half-filled side
			// is still checked; with hour "9" and no minute, the text checked is "09:null".
			if( ! isNullOrEmpty(TIME_LOCK_START_H)   || ! isNullOrEmpty(TIME_LOCK_START_M) ){
				if(! isTimeFormat(fullSH + ":" + fullSI)){
					validex.setErrorList("ACS002");
					timeFlag = true;
				}
			}
			if( ! isNullOrEmpty(TIME_LOCK_END_H)    || ! isNullOrEmpty(TIME_LOCK_END_M)   ){
				if(! isTimeFormat(fullEH + ":" + fullEI)){
					validex.setErrorList("ACS003");
					timeFlag = true;
				}
			}
			try{
				if (!nullFromT && !nullToT && !timeFlag){
					// Start and end compare as HHMM integers, e.g. 9:30 becomes 930 and 17:05
					// becomes 1705, so no error; 18:00 against 08:00 gives 1800 > 800 and ACS004.
					// Without the padding, "9"+"30"=930 would compare against "17"+"5"=175 and
					// wrongly fail.
					if( Integer.valueOf(fullSH + fullSI).intValue() > Integer.valueOf(fullEH + fullEI).intValue())
						validex.setErrorList("ACS004");
				}
			}catch (NumberFormatException ex){
				validex.setErrorList("ACS004");
			}
		}
		// 1桁の月・日は0埋めする
		String fullSY = DATE_LOCK_START_Y;
		String fullSM = DATE_LOCK_START_M;
		String fullSD = DATE_LOCK_START_D;
		String fullEY = DATE_LOCK_END_Y;
		String fullEM = DATE_LOCK_END_M;
		String fullED = DATE_LOCK_END_D;
		if( fullSM != null && fullSM.getBytes().length ==1) fullSM = "0"+ fullSM;
		if( fullSD != null && fullSD.getBytes().length ==1) fullSD = "0"+ fullSD;
		if( fullEM != null && fullEM.getBytes().length ==1) fullEM = "0"+ fullEM;
		if( fullED != null && fullED.getBytes().length ==1) fullED = "0"+ fullED;

		// A date counts as missing when any of its three parts is missing; unlike the time range,
		// giving only one side of the date range is not an error.
		boolean nullFromD  = isNullOrEmpty(DATE_LOCK_START_Y)  | isNullOrEmpty(DATE_LOCK_START_M) | isNullOrEmpty(DATE_LOCK_START_D) ;
		boolean nullToD    = isNullOrEmpty(DATE_LOCK_END_Y)    | isNullOrEmpty(DATE_LOCK_END_M)   | isNullOrEmpty(DATE_LOCK_END_D);
		boolean dateFlag   = false;
		// As with the time, any present part triggers the format check of the full Y/M/D string on
		// that side.
		if((!isNullOrEmpty(DATE_LOCK_START_Y)  || ! isNullOrEmpty(DATE_LOCK_START_M) || ! isNullOrEmpty(DATE_LOCK_START_D)) ){
			if(!isDateFormat(fullSY + "/" + fullSM + "/" + fullSD)){
				validex.setErrorList("ACS012");
				dateFlag  = true;
			}
		}
		if((!isNullOrEmpty(DATE_LOCK_END_Y)    || ! isNullOrEmpty(DATE_LOCK_END_M)    || ! isNullOrEmpty(DATE_LOCK_END_D)   ) ){
			if(!isDateFormat(fullEY + "/" + fullEM + "/" + fullED)){
				validex.setErrorList("ACS013");
				dateFlag  = true;
			}
		}
		// 開始日が終了日より後でないかのチェック
		try{
			// For the same year, month 12 day 1 pads to 1201 and month 2 day 15 to 0215, so 1201 >
			// 0215 correctly flags ACS014; unpadded, "121" against "215" would pass. Only with
			// both sides complete and well formed.
			if (!nullFromD && !nullToD && !dateFlag){
				if( Integer.valueOf(fullSY + fullSM + fullSD).intValue() > Integer.valueOf(fullEY + fullEM + fullED).intValue())
					validex.setErrorList("ACS014");
			}
		}catch (NumberFormatException ex){
			validex.setErrorList("ACS014");
		}
		// A non-numeric value, or one above 99, adds ACS031; an empty value is allowed and later
		// stored as SQL NULL.
		if(!isNullOrEmpty(ATTACK_NUM)        ){
			try{
				if(Integer.parseInt(ATTACK_NUM)>99){
					validex.setErrorList("ACS031");
				}
			}catch(NumberFormatException ex){
				validex.setErrorList("ACS031");
			}
		}
		// Same rule as the attack count, with an upper limit of 9999 and error ACS021.
		if(!isNullOrEmpty(ACCESS_NUM)        ){
			try{
				if(Integer.parseInt(ACCESS_NUM)>9999){
					validex.setErrorList("ACS021");
				}
			}catch(NumberFormatException ex){
				validex.setErrorList("ACS021");
			}
		}

		// The stored start time uses the raw, unpadded parts plus ":00" seconds, and it is null
		// unless both hour and minute are present.
		String TIME_LOCK_START          = null;
		if( !isNullOrEmpty(TIME_LOCK_START_H)   && !isNullOrEmpty(TIME_LOCK_START_M)  ) {
			TIME_LOCK_START = TIME_LOCK_START_H + ":" + TIME_LOCK_START_M + ":00";
		}else{
			TIME_LOCK_START = null;
		}
		String TIME_LOCK_END            = null;
		// The end time gets ":59" seconds, so it reaches the last second of the end minute.
		if( !isNullOrEmpty(TIME_LOCK_END_H)     && !isNullOrEmpty(TIME_LOCK_END_M)    ) {
			TIME_LOCK_END   = TIME_LOCK_END_H   + ":" + TIME_LOCK_END_M   + ":59";
		}else{
			TIME_LOCK_END = null;
		}
		String DATE_LOCK_START          = null;
		// Stored dates are joined with "-" from the raw parts, so a one-digit month stays one
		// digit here even though the check used the padded form.
		if( !isNullOrEmpty(DATE_LOCK_START_Y)   && !isNullOrEmpty(DATE_LOCK_START_M) && !isNullOrEmpty(DATE_LOCK_START_D) ) {
			DATE_LOCK_START = DATE_LOCK_START_Y + "-" + DATE_LOCK_START_M + "-" + DATE_LOCK_START_D;
		}else{
			DATE_LOCK_START = null;
		}
		String DATE_LOCK_END            = null;
		if( !isNullOrEmpty(DATE_LOCK_END_Y)     && !isNullOrEmpty(DATE_LOCK_END_M)   && !isNullOrEmpty(DATE_LOCK_END_D) ) {
			DATE_LOCK_END   = DATE_LOCK_END_Y   + "-" + DATE_LOCK_END_M   + "-" + DATE_LOCK_END_D;
		}else{
			DATE_LOCK_END = null;
		}

		StringBuffer sbPrepareQuery = new StringBuffer();
		// The database is touched only when validation found nothing; otherwise control skips to
		// the error log and throw at the end.
		if( validex.getErrorSize()==0 ){
			try{
				// Opens the inherited connection field; both branches rely on the explicit commit
				// or rollback below, and finally always closes it.
				createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");

				// A null OPERATION fails this call and is reported through the generic catch as
				// SYS019.
				if( strOperation.equals("insert") ){
					// 未指定の業務権限はログインユーザの権限を引き継ぐ
					if( strSub_admin       == null ){
						strSub_admin       = login_Privilege.getString("SUB_ADMIN");
					}
					if( strFile_exchange   == null ){
						strFile_exchange   = login_Privilege.getString("FILE_EXCHANGE");
					}
					if( strGroup_manager   == null ){
						strGroup_manager   = login_Privilege.getString("GROUP_MANAGER");
					}
					if( strAttack_lock_privilege == null ){
						strAttack_lock_privilege = login_Privilege.getString("ATTACK_LOCK");
					}
					if( strDate_lock       == null ){
						strDate_lock       = login_Privilege.getString("DATE_LOCK");
					}
					if( strTemplate        == null ){
						strTemplate        = login_Privilege.getString("TEMPLATE");
					}
					if( strShow_info       == null ){
						strShow_info       = login_Privilege.getString("SHOW_INFO");
					}
					if( strShow_log        == null ){
						strShow_log        = login_Privilege.getString("SHOW_LOG");
					}
					if( strSub_audit       == null ){
						strSub_audit       = login_Privilege.getString("SUB_AUDIT");
					}
					// Clears the shared buffer; StringBuffer.delete clamps an end past the length,
					// so using capacity() empties it fully.
					sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
					// The column groups hold 5, 11, 20 and 9 names, and the value groups hold 5,
					// 11, 20 and 8 placeholders plus a literal '0' for DELETE_FLAG, giving 44
					// placeholders. A new column needs a matching "?" and a shift in every setter
					// index after it.
					sbPrepareQuery.append("insert into template (");
					sbPrepareQuery.append("USER_ID,POST,BELONG,GSB_LEVEL,ISB_GROUP");
					sbPrepareQuery.append(",ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK_PRIVILEGE,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT");
					sbPrepareQuery.append(",FORCED,TIME_LOCK_START,TIME_LOCK_END,DATE_LOCK_START,DATE_LOCK_END,WDAY_LOCK_SUN,WDAY_LOCK_MON,WDAY_LOCK_TUE,WDAY_LOCK_WED,WDAY_LOCK_THU,WDAY_LOCK_FRI,WDAY_LOCK_SAT,ATTACK_FLAG,ATTACK_NUM,ATTACK_LOCK,ALERT,ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES,INVALID_FLAG");
					sbPrepareQuery.append(",OTHER1,OTHER2,OTHER3,OTHER4,GROUP_ID,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG");
					sbPrepareQuery.append(")");
					sbPrepareQuery.append(" values (");
					sbPrepareQuery.append("?,?,?,?,?");
					sbPrepareQuery.append(",?,?,?,?,?,?,?,?,?,?,?");
					sbPrepareQuery.append(",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
					sbPrepareQuery.append(",?,?,?,?,?,?,?,?,'0'");
					sbPrepareQuery.append(")");
					// insert template
					PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
					stmtP.setString     ( 1,strUser_ID);
					stmtP.setString     ( 2,strPost );
					stmtP.setString     ( 3,strBelong );
					// Only non-emptiness was checked, so a non-numeric level or group throws
					// NumberFormatException here, which the generic catch turns into SYS019 after
					// rollback.
					stmtP.setInt       ( 4,Integer.parseInt(strGsb_level));
					stmtP.setInt       ( 5,Integer.parseInt(strIsb_group));
					// ADMIN and AUDIT are written as "0" on every insert, whatever the form sent.
					stmtP.setString     ( 6,"0");			// ADMIN
					stmtP.setString     ( 7,strSub_admin);
					stmtP.setString     ( 8,strFile_exchange);
					stmtP.setString     ( 9,strGroup_manager);
					stmtP.setString     ( 10,strAttack_lock_privilege);
					stmtP.setString     ( 11,strDate_lock);
					stmtP.setString     ( 12,strTemplate);
					stmtP.setString     ( 13,strShow_info);
					stmtP.setString     ( 14,strShow_log);
					stmtP.setString     ( 15,"0");			// AUDIT
					stmtP.setString     ( 16,strSub_audit);

					stmtP.setString     ( 17,FORCED);
					stmtP.setString     ( 18,TIME_LOCK_START);
					stmtP.setString     ( 19,TIME_LOCK_END);
					stmtP.setString     ( 20,DATE_LOCK_START);
					stmtP.setString     ( 21,DATE_LOCK_END);
					stmtP.setString     ( 22,WDAY_LOCK_SUN);
					stmtP.setString     ( 23,WDAY_LOCK_MON);
					stmtP.setString     ( 24,WDAY_LOCK_TUE);
					stmtP.setString     ( 25,WDAY_LOCK_WED);
					stmtP.setString     ( 26,WDAY_LOCK_THU);
					stmtP.setString     ( 27,WDAY_LOCK_FRI);
					stmtP.setString     ( 28,WDAY_LOCK_SAT);
					stmtP.setString     ( 29,ATTACK_FLAG);
					// An empty count is stored as SQL NULL; any other value already passed
					// validation, so the parse succeeds.
					if( isNullOrEmpty(ATTACK_NUM)        ){
						stmtP.setNull( 30, java.sql.Types.INTEGER);
					}else{
						stmtP.setInt( 30, Integer.parseInt(ATTACK_NUM));
					}
					stmtP.setString     ( 31 ,ATTACK_LOCK);
					stmtP.setString     ( 32,ALERT);
					stmtP.setString     ( 33,ACCESS_FLAG);
					if( isNullOrEmpty(ACCESS_NUM)        ){
						stmtP.setNull( 34, java.sql.Types.INTEGER);
					}else{
						stmtP.setInt( 34, Integer.parseInt(ACCESS_NUM));
					}
					stmtP.setInt( 35, 0);	      // CONFIRMATION_TIMES
					stmtP.setString     ( 36,INVALID_FLAG);

					stmtP.setString     ( 37,strOther1);
					stmtP.setString     ( 38,strOther2);
					stmtP.setString     ( 39,strOther3);
					stmtP.setString     ( 40,strOther4);
					// The group is bound as a string and may be null when the login has no group.
					stmtP.setString     ( 41,strGroup_ID);
					// Each timestamp takes its own clock reading, so REGIST_DATE and UPDATE_DATE
					// may differ by a millisecond.
					stmtP.setTimestamp( 42,new Timestamp(System.currentTimeMillis()));  // REGIST_DATE
					stmtP.setTimestamp( 43,new Timestamp(System.currentTimeMillis()));  // UPDATE_DATE
					stmtP.setString     ( 44,login.getLoginID());                       // UPDATE_ID
					logger.debug("stmtP------"+stmtP.toString());
					// The row count is only logged; an insert that affects no row is not treated
					// as a failure.
					int NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----"+NumOfUpdated);
					stmtP.close();
				}
				else if( strOperation.equals("update") ){
					// 1-based placeholder index, raised before each bind; the binds below must
					// follow exactly the same conditions and order as the appends, or values land
					// in the wrong columns.
					int iCounter = 0;
					// 指定された項目・権限のある項目だけを更新対象にする

					sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
					// UPDATE_DATE, UPDATE_ID and the four profile fields are always set; the rest
					// depend on the submitted fields and privilege bits.
					sbPrepareQuery.append("update template set");
					sbPrepareQuery.append(" UPDATE_DATE=?");
					sbPrepareQuery.append(",UPDATE_ID=?");

					sbPrepareQuery.append(",POST=?");
					sbPrepareQuery.append(",BELONG=?");
					sbPrepareQuery.append(",GSB_LEVEL=?");
					sbPrepareQuery.append(",ISB_GROUP=?");

					// Privilege columns appear only when the form sent them, so an omitted field
					// keeps its stored value instead of becoming null.
					if( strSub_admin != null){
						sbPrepareQuery.append(",SUB_ADMIN=?");
					};
					if( strFile_exchange != null){
						sbPrepareQuery.append(",FILE_EXCHANGE=?");
					};
					if( strGroup_manager != null){
						sbPrepareQuery.append(",GROUP_MANAGER=?");
					};
					if( strAttack_lock_privilege != null){
						sbPrepareQuery.append(",ATTACK_LOCK_PRIVILEGE=?");
					};
					if( strDate_lock != null){
						sbPrepareQuery.append(",DATE_LOCK=?");
					};
					if( strTemplate != null){
						sbPrepareQuery.append(",TEMPLATE=?");
					};
					if( strShow_info != null){
						sbPrepareQuery.append(",SHOW_INFO=?");
					};
					if( strShow_log != null){
						sbPrepareQuery.append(",SHOW_LOG=?");
					};
					if( strSub_audit != null){
						sbPrepareQuery.append(",SUB_AUDIT=?");
					};
					// Lock columns appear only when the login's privilege bit allows them, and
					// each key adds its whole group of columns at once.
					if((Boolean)htBitset.get("FORCED") ){
						sbPrepareQuery.append(",FORCED = ?");
					}
					if((Boolean)htBitset.get("TIME_LOCK") ){
						sbPrepareQuery.append(",TIME_LOCK_START = ?");
						sbPrepareQuery.append(",TIME_LOCK_END = ?");
					}
					if((Boolean)htBitset.get("DATE_LOCK") ){
						sbPrepareQuery.append(",DATE_LOCK_START = ?");
						sbPrepareQuery.append(",DATE_LOCK_END = ?");
					}
					if((Boolean)htBitset.get("WDAY_LOCK") ){
						sbPrepareQuery.append(",WDAY_LOCK_SUN = ?");
						sbPrepareQuery.append(",WDAY_LOCK_MON = ?");
						sbPrepareQuery.append(",WDAY_LOCK_TUE = ?");
						sbPrepareQuery.append(",WDAY_LOCK_WED = ?");
						sbPrepareQuery.append(",WDAY_LOCK_THU = ?");
						sbPrepareQuery.append(",WDAY_LOCK_FRI = ?");
						sbPrepareQuery.append(",WDAY_LOCK_SAT = ?");
					}
					if((Boolean)htBitset.get("ACCESS") ){
						sbPrepareQuery.append(",ACCESS_FLAG = ?");
						sbPrepareQuery.append(",ACCESS_NUM = ?");
					}
					if((Boolean)htBitset.get("ATTACK") ){
						sbPrepareQuery.append(",ATTACK_FLAG = ?");
						sbPrepareQuery.append(",ATTACK_NUM = ?");
						sbPrepareQuery.append(",ALERT = ?");
						sbPrepareQuery.append(",ATTACK_LOCK = ?");
					}
					if((Boolean)htBitset.get("INVALID_FLAG") ){
						sbPrepareQuery.append(",INVALID_FLAG = ?");
					}
					sbPrepareQuery.append(",OTHER1=?");
					sbPrepareQuery.append(",OTHER2=?");
					sbPrepareQuery.append(",OTHER3=?");
					sbPrepareQuery.append(",OTHER4=?");

					// Only the non-deleted row for this user and group is targeted; a login with
					// no group matches rows whose GROUP_ID is null, and that case adds no
					// placeholder.
					sbPrepareQuery.append(" where (USER_ID=?)");
					if( strGroup_ID!=null ){
						sbPrepareQuery.append(" and (GROUP_ID=?)");
					}else{
						sbPrepareQuery.append(" and (GROUP_ID ISNULL)");
					}
					sbPrepareQuery.append(" and (DELETE_FLAG!='1')");

					// update template
					PreparedStatement stmtP = connection.prepareStatement(sbPrepareQuery.toString());
					// With no privilege fields sent and every bit false, the count reaches 10
					// after OTHER4, then 11 with the user ID, then 12 with the group.
					iCounter++; stmtP.setTimestamp( iCounter, new Timestamp(System.currentTimeMillis()));
					iCounter++; stmtP.setString     ( iCounter, login.getLoginID() );

					iCounter++; stmtP.setString     ( iCounter,strPost );
					iCounter++; stmtP.setString     ( iCounter,strBelong );
					iCounter++; stmtP.setInt		( iCounter,Integer.parseInt(strGsb_level) );
					iCounter++; stmtP.setInt		( iCounter,Integer.parseInt(strIsb_group) );
					if( strSub_admin != null){
						iCounter++; stmtP.setString		( iCounter,strSub_admin);
					};
					if( strFile_exchange != null){
						iCounter++; stmtP.setString		( iCounter,strFile_exchange);
					};
					if( strGroup_manager != null){
						iCounter++; stmtP.setString		( iCounter,strGroup_manager);
					};
					if( strAttack_lock_privilege != null){
						iCounter++; stmtP.setString		( iCounter,strAttack_lock_privilege);
					};
					if( strDate_lock != null){
						iCounter++; stmtP.setString		( iCounter,strDate_lock);
					};
					if( strTemplate != null){
						iCounter++; stmtP.setString		( iCounter,strTemplate);
					};
					if( strShow_info != null){
						iCounter++; stmtP.setString		( iCounter,strShow_info);
					};
					if( strShow_log != null){
						iCounter++; stmtP.setString		( iCounter,strShow_log);
					};
					if( strSub_audit != null){
						iCounter++; stmtP.setString		( iCounter,strSub_audit);
					};
					if((Boolean)htBitset.get("FORCED") ){
						iCounter++; stmtP.setString		( iCounter,FORCED);
					}
					if((Boolean)htBitset.get("TIME_LOCK") ){
						iCounter++; stmtP.setString		( iCounter,TIME_LOCK_START);
						iCounter++; stmtP.setString		( iCounter,TIME_LOCK_END);
					}
					if((Boolean)htBitset.get("DATE_LOCK") ){
						iCounter++; stmtP.setString		( iCounter,DATE_LOCK_START);
						iCounter++; stmtP.setString		( iCounter,DATE_LOCK_END);
					}
					if((Boolean)htBitset.get("WDAY_LOCK") ){
						iCounter++; stmtP.setString		( iCounter,WDAY_LOCK_SUN);
						iCounter++; stmtP.setString		( iCounter,WDAY_LOCK_MON);
						iCounter++; stmtP.setString		( iCounter,WDAY_LOCK_TUE);
						iCounter++; stmtP.setString		( iCounter,WDAY_LOCK_WED);
						iCounter++; stmtP.setString		( iCounter,WDAY_LOCK_THU);
						iCounter++; stmtP.setString		( iCounter,WDAY_LOCK_FRI);
						iCounter++; stmtP.setString		( iCounter,WDAY_LOCK_SAT);
					}
					if((Boolean)htBitset.get("ACCESS") ){
						iCounter++; stmtP.setString			( iCounter,ACCESS_FLAG);
						// Within a group that is enabled, an empty count still takes its slot as
						// SQL NULL, so the placeholder count stays right.
						if( isNullOrEmpty(ACCESS_NUM)     ){
							iCounter++; stmtP.setNull	    ( iCounter,java.sql.Types.INTEGER);
						}else{
							iCounter++; stmtP.setInt		( iCounter,Integer.parseInt(ACCESS_NUM));
						}
					}
					if((Boolean)htBitset.get("ATTACK") ){
						iCounter++; stmtP.setString			( iCounter,ATTACK_FLAG);
						if( isNullOrEmpty(ATTACK_NUM)     ){
							iCounter++; stmtP.setNull     ( iCounter,java.sql.Types.INTEGER);
						}else{
							iCounter++; stmtP.setInt		( iCounter,Integer.parseInt(ATTACK_NUM));
						}
						iCounter++; stmtP.setString			( iCounter,ALERT);
						iCounter++; stmtP.setString			( iCounter,ATTACK_LOCK);
					}
					if((Boolean)htBitset.get("INVALID_FLAG") ){
						iCounter++; stmtP.setString		( iCounter,INVALID_FLAG);
					}

					iCounter++; stmtP.setString		( iCounter,strOther1);
					iCounter++; stmtP.setString		( iCounter,strOther2);
					iCounter++; stmtP.setString		( iCounter,strOther3);
					iCounter++; stmtP.setString		( iCounter,strOther4);

					// The user ID and, when present, the group fill the WHERE placeholders last;
					// here the group is bound as an int.
					iCounter++; stmtP.setString     ( iCounter,strUser_ID );
					if( strGroup_ID!=null ){
						iCounter++; stmtP.setInt	( iCounter,Integer.parseInt(strGroup_ID) );
					}
					logger.debug("stmtP------"+stmtP.toString());
					// Zero matched rows still counts as success: nothing is thrown, and the change
					// commits.
					int NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----"+NumOfUpdated);
					stmtP.close();
				}
				// A single commit covers whichever statement ran; the catches below roll back
				// before rethrowing.
				connection.commit();
			}catch(SQLException ex){
				logger.error( request.getRemoteAddr() +","+ ex.getMessage() +","+ ex.getSQLState());
				ex.printStackTrace();
				connection.rollback();
				if( strOperation.equals("insert") ){
					throw new CommonException("RDB023");
				}else if( strOperation.equals("update") ){
					throw new CommonException("RDB025");
				}
			}catch(CommonException ex){
				logger.error( request.getRemoteAddr() +","+ ex.getMessage() );
				connection.rollback();
				throw ex;
			}catch(Exception e){
				logger.error( request.getRemoteAddr() +","+ e.getMessage() );
				e.printStackTrace();
				connection.rollback();
				throw new CommonException("SYS019");
			}finally{
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			}

			// 検索結果が残っていれば次の処理を extract にする
			String strNextOperation = null;
			List usrList = (List)session.getAttribute("USER_SEARCH_LIST");
			if( usrList==null || usrList.size() == 0 ) {
				strNextOperation = "";
			}else{
				strNextOperation = "extract";
			}
			request.setAttribute( "NEXT_OPERATION" , strNextOperation );
			ServletContext sc = config.getServletContext();
			// Forwarding happens before the operation log write, so a failure in the logging after
			// this point comes after the page has been dispatched.
			sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.USER_TEMPLATE_ENTRY")).forward(request,response);

			// Without a group, a login whose kind is "1" or "2" uses that value as the group, and
			// only for the realm suffix in the log; the SQL has already run.
			if( "1".equals(login.getKind()) && strGroup_ID == null ){
				strGroup_ID = "1";
			}else if( "2".equals(login.getKind()) && strGroup_ID == null ){
				strGroup_ID = "2";
			}

			logger.info( request.getRemoteAddr() +","+ login.getLoginID() +","+ strUser_ID );
			strForLogStatus = "OS0303";
			// Logs the success status, with the target given as the user ID plus the realm for the
			// group.
			LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(), request.getRemoteAddr(), strForLogAction, strForLogStatus, strUser_ID+Utils.getRealm(strGroup_ID));
			return;
		}
		// Reached only when validation failed: logs the error status, with the group passed as
		// read and no default applied, then throws the collected ValidationException carrying
		// every error code.
		strForLogStatus = "OE0401";
		LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(), request.getRemoteAddr(), strForLogAction, strForLogStatus, strUser_ID+Utils.getRealm(strGroup_ID));
		throw validex;
	}
}
