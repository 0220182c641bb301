/*
 * Applies one set of bulk changes to many users picked from a search list stored in the session,
 * and streams the progress as an HTML page. processRequest first has paramSet copy the form
 * switches and values into a UserPlural, checks them, and in ASP mode checks the group-change
 * rule. It then writes the page head, walks the comma-separated indexes in CHANGE_USER_NUM and
 * calls the accessor's pluralUpdate for each user, printing one coloured asterisk per result.
 * While that runs the session timeout is switched off; the finally block restores it, stores the
 * collected logs under IMPORT_LOG and writes the page foot.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.admin.model.UserPlural;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

public class UserPluralEntry extends CommonController {
	/**
	 * The field is static and shared by every instance, and the constructor reassigns it, so after
	 * the first construction all logging goes through this class's logger name.
	 */
	static Logger logger = Logger.getLogger(UserEntry.class.getName());
	//変色
	private String[] strColors =  {"#adbdd1", "#F16D71"};

	/**
	 * コンストラクター
	 * @throws Exception
	 */
	public UserPluralEntry() throws Exception {
		super("UserPluralEntry");
		// Replaces the shared static logger each time an instance is built.
		logger = Logger.getLogger(UserPluralEntry.class.getName());
	}
  //******************************************************************************
  //   コントローラメソッド(オーバーライド)
  //******************************************************************************
	@Override
	public void processRequest(Hashtable params, HttpServletRequest req ,HttpServletResponse res ,
		ServletConfig config) throws ServletException, IOException , SQLException 
		                                                   , CommonException,ValidationException, Exception{
		
		// Runs the base controller's handling first, before this method reads the inherited
		// mLoginUserEntity, urlParameters and login fields.
		super.processRequest(params, req, res, config);
		HttpSession session = req.getSession(false);
		// The current timeout is saved so the finally block can put it back after it is set to -1
		// for the update loop; a session must already exist because the result of
		// getSession(false) is used directly.
		int iMaxInactiveInterval = session.getMaxInactiveInterval();
		// The old log is removed first, so if validation fails below, no log from an earlier run
		// is left under IMPORT_LOG.
		session.removeAttribute("IMPORT_LOG");
		// Holds the User objects from an earlier search; the numbers in CHANGE_USER_NUM are
		// positions in this list.
		List userList = (List)session.getAttribute("USER_SEARCH_LIST");
		//クラス作成
		UserPlural mUserPlural = new UserPlural(super.mLoginUserEntity);
		// After this call the UserPlural holds the switches and the values the form asked to
		// change.
		mUserPlural = paramSet(mUserPlural);
		ValidationException validex = new ValidationException();
//		入力チェック
		validex = mUserPlural.getErrList();
		// Any collected error stops the request here, before the content type is set, before any
		// HTML is written and before the timeout is changed.
		if(validex.getErrorSize() > 0){
			logger.debug("UserPlural Err!!");
			throw validex;
		}
//		グループ長のGSB権限が使っている場合、一括ユーザーに1つのグループ以外GSB設定できませんチェック
		int iFirstGroupID = 0;
//		GSB検証が行う
		for(int i = 0 ;i < userList.size(); i++){
			// This pre-check runs over every user in the search list, not only the selected
			// indexes. The condition skips sub-admins, sub-auditors and the logged-in user; a user
			// counts as the logged-in one only if both the ID and the group match. For example, a
			// list entry with the login's ID but in group 5, while the login is in group 3, is
			// still checked.
			User mUser = (User)userList.get(i);
//			グループ長管理者以外を選択している場合
			if(mUser.getPrivilegeSubAdmin() != 1 && mUser.getPrivilegeSubAudit() != 1&&
					(!mUser.getUserID().equals(super.mLoginUserEntity.getUserID()) || 
							mUser.getGroupID() != super.mLoginUserEntity.getGroupID() )){

				//				ASPの場合+GSBの場合をチェック
				if("ON".equals(ServerLicense.isSerialCodeASPMode())) {
					// The group rule applies only in ASP mode and only when SW_GROUP is "1",
					// meaning a group change was requested.
					if(mUserPlural.strSW_Group.equals("1")){
//						スイッチが設定された場合
						if(iFirstGroupID == 0){
//							1回目設定する
							iFirstGroupID = mUser.getGroupID();
						}
//						他のグループ発見する場合、ブレーク
						if(iFirstGroupID != mUser.getGroupID()){
							// iFirstGroupID uses 0 to mean "not yet set". For example, checked
							// users in groups 4, 4 and 7 fix the first group at 4, and the third
							// user raises GRP202R before any update is made.
							throw new ValidationException("GRP202R");
						}
					}
				}
			}

		}
		//選択されたユーザーの番号取得
		String strChangeUserNum = (String)urlParameters.get("CHANGE_USER_NUM");
		// For example, "0,3,5" gives three tokens, so the array has length 3. Each token is parsed
		// only inside the loop, and an empty parameter yields no tokens, so the loop does nothing
		// and the page reports 0.
		StringTokenizer st = new StringTokenizer(strChangeUserNum, ",");
		int[] checkUserIndexArray = new int[st.countTokens()];

        //ユーザー数カウント
        int iNum = 0;
    
        //ログ用の配列
		List reportLogList = new ArrayList();
		// successUserList and errUserList only feed the SUCCESSNUM and FAILEDNUM counts in the
		// page foot.
		List successUserList = new ArrayList();
		List errUserList = new ArrayList();
		
    // Output starts here, so every check that should fail the request cleanly has to come before
    // this line.
    res.setContentType("text/html;charset=euc-jp");
    PrintWriter out = res.getWriter();

    //		headタグ	JavaScript	bodyタグ	form書かれ
    writeHTMLHead(out);
//    ソケットへPrintWriterバッファ溜まってる文字列を送信 
    res.flushBuffer();
		
		// Declared outside the try so that the finally block can release the accessor.
		jp.co.caldabex.nanako.admin.accessor.User aUser = null;
		// Under the servlet API a negative interval means the session never times out, which keeps
		// a long bulk run from losing the session; the saved value is restored in finally.
		session.setMaxInactiveInterval(-1);
		try{
			List extensionInfoList = new ArrayList();
			String loginIDWithRealm = super.mLoginUserEntity.getLoginIDWithRealm();
			int groupID = super.mLoginUserEntity.getGroupID();
			String remoteAddr = req.getRemoteAddr();
			String interfaceType = "web";
			// One accessor carries the login ID with realm, the group, the remote address and the
			// "web" interface type, and it is reused for every selected user.
			aUser = new jp.co.caldabex.nanako.admin.accessor.User(loginIDWithRealm,groupID,remoteAddr,interfaceType);	
			for(int i=0;i<checkUserIndexArray.length;i++){
				// A token that is not a number raises NumberFormatException, and an index past the
				// end of the list fails on the get below; either way the finally block still runs
				// before the exception leaves.
				checkUserIndexArray[i] = Integer.parseInt(st.nextToken());
				logger.debug("checkExecUserIndex:"+checkUserIndexArray[i]);
				User mUser = (User) userList.get(checkUserIndexArray[i]);
//				グループ長管理者とログイン者以外を選択している場合
				if(mUser.getPrivilegeSubAdmin() != 1 && mUser.getPrivilegeSubAudit() != 1&&
						(!mUser.getUserID().equals(super.mLoginUserEntity.getUserID()) || 
								mUser.getGroupID() != super.mLoginUserEntity.getGroupID())){
					HashMap returnMap = new HashMap();
					
					
					//[ユーザーリ更新する]
					returnMap = aUser.pluralUpdate(super.mLoginUserEntity,mUser,mUserPlural);
	
					ReportLog reportLog = (ReportLog)returnMap.get("IMPORT_LOG");
					
					iNum=iNum + 1;
					reportLog.setLineNo(iNum);
					User sccessUser = (User)returnMap.get("SUCCESS_USER");
					User updUser = (User)returnMap.get("UPDATE_USER");
					User errUser = (User)returnMap.get("ERROR_USER");
					if(reportLog != null ){
						reportLogList.add(reportLog);
					}
					if (sccessUser != null){
						successUserList.add(sccessUser);
					}
					if (errUser != null){
						errUserList.add(errUser);
					}
					// The asterisk takes the colour set on the log entry, and the legend in the
					// head pairs strColors[0] with success and strColors[1] with failure.
					out.print("<font color=\"" + reportLog.getColor() +"\">*</font>");
				    //				ソケットへPrintWriterバッファ溜まってる文字列を送信 
				    res.flushBuffer();
				    //１００件毎、改行を追加する
					if(iNum % 100 == 0){
						// A break after every 100th asterisk lines the output up with the ruler
						// from 10 to 100 in the head. For example, 250 processed users give two
						// full rows and a row of 50.
						out.println("<br>");
					    //				ソケットへPrintWriterバッファ溜まってる文字列を送信 
					    res.flushBuffer();
					}
				}
			}
	    // The flag is 0 only when the loop finished without an exception.
	    out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_FLAG\" VALUE=\"0\">");
		
			
		}catch(OutOfMemoryError om){
			
			om.printStackTrace();
	
	    // Only OutOfMemoryError is caught. It writes flag 1 and returns, and the finally block
	    // still writes the foot. Other exceptions skip both flags but still pass through finally.
	    out.println("  <INPUT TYPE=HIDDEN NAME=\"ERROR_FLAG\" VALUE=\"1\">");
			return ;
		}finally{
			
			if(aUser != null){
				// Releases the accessor whether the loop finished, returned or threw.
				aUser.destroy();
			}

			//終了処理
			try{
				countMaximunRegister(logger, null);
			}catch(CommonException comex){
				ReportLog errReportLog = new ReportLog();
				errReportLog.setLineNo(0);
				errReportLog.setUserID("");
				errReportLog.setGourpID(0);
				errReportLog.setMessage(comex.getErrorMessage());
				errReportLog.setColor(this.strColors[1]);
				reportLogList.add(errReportLog);
			}
			//エラー配列を　セッショーンにセットする
			session.setAttribute("IMPORT_LOG",reportLogList);

			// Writes the counts and closes the writer, so nothing can be written to the response
			// after this call.
			writeHTMLFoot(iNum, successUserList,errUserList,out);
			
			// Restores the timeout saved at the start, on every exit path.
			session.setMaxInactiveInterval(iMaxInactiveInterval);
			
			logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());
			
		}
	}

 	/**
	 * writeHTMLFoot
	 * HTML生成
	 * 
	 */
	private void writeHTMLFoot(int iNum,List successUserList, List errUserList, PrintWriter out){
	
//	  登録処理終了タイミングの処理
		out.println("  <INPUT TYPE=HIDDEN NAME=\"LINENUM\" VALUE=\"" + String.valueOf(iNum) + "\">");
		// SUCCESSNUM and FAILEDNUM count map results that had a success user or an error user.
		// Their sum can differ from LINENUM if a result carried neither.
		out.println("  <INPUT TYPE=HIDDEN NAME=\"SUCCESSNUM\" VALUE=\"" + String.valueOf(successUserList.size()) + "\">");
		out.println("  <INPUT TYPE=HIDDEN NAME=\"FAILEDNUM\" VALUE=\"" + String.valueOf(errUserList.size()) + "\">");
		// Closes the span that writeHTMLHead leaves open around the streamed asterisks.
		out.println("</span>");
		out.println("</FORM>");
		out.println("</body>");
		out.println("</html>");
		// Closes the response writer, which ends the page the browser is loading.
		out.close();		
	}

	/**
	 * paramSet
	 * パラメータたちをセットする
	 * @param userPlural
	 * @return
	 */
	private UserPlural paramSet(UserPlural userPlural){
    // Reads the SW_* switches first and then the values they enable, because every value block
    // below tests a switch that was set in the first part.
    logger.debug("paramSet IN 1");
		logger.debug("urlParameters:"+urlParameters);
		String strSW_Del = (String)urlParameters.get("SW_DEL");
		if(strSW_Del != null){
    	logger.debug("strSW_Del:"+strSW_Del);
			// SW_DEL must be an integer string when present. When it is 1, the whole block of
			// change settings is skipped.
			userPlural.setDelUsers(Integer.parseInt(strSW_Del));
    	logger.debug("paramSet IN 2");
		}
//		削除が選択されていない場合
		if (userPlural.getDelUsers() != 1){
//			一括字選択チェックス
			String strSW_Post = (String)urlParameters.get("SW_POST");
			if (strSW_Post != null){
				// Each switch is overwritten only when the parameter is present; otherwise the
				// value already in the UserPlural is kept.
				userPlural.strSW_Post = (String)urlParameters.get("SW_POST");
			}

			String strSW_Belong = (String)urlParameters.get("SW_BELONG");
			if (strSW_Belong != null){
				userPlural.strSW_Belong = (String)urlParameters.get("SW_BELONG");
			}

			String strSW_Gsb = (String)urlParameters.get("SW_GSB");
			if (strSW_Gsb != null){
				userPlural.strSW_Gsb = (String)urlParameters.get("SW_GSB");
			}

			String strSW_Isb = (String)urlParameters.get("SW_ISB");
			if (strSW_Isb != null){
				userPlural.strSW_Isb = (String)urlParameters.get("SW_ISB");
			}

			String strSW_Group = (String)urlParameters.get("SW_GROUP");
			if (strSW_Group != null){
				userPlural.strSW_Group = (String)urlParameters.get("SW_GROUP");
			}

			String strSW_Reset = (String)urlParameters.get("SW_RESET");
			if (strSW_Reset != null){
				userPlural.strSW_Reset = (String)urlParameters.get("SW_RESET");
			}

			String strSW_Forced = (String)urlParameters.get("SW_FORCED");
			if (strSW_Forced != null){
				userPlural.strSW_Forced = (String)urlParameters.get("SW_FORCED");
			}

			String strSW_Time = (String)urlParameters.get("SW_TIME");
			if (strSW_Time != null){
				userPlural.strSW_Time = (String)urlParameters.get("SW_TIME");
			}

			String strSW_Date = (String)urlParameters.get("SW_DATE");
			if (strSW_Date != null){
				userPlural.strSW_Date = (String)urlParameters.get("SW_DATE");
			}

			String strSW_Wday = (String)urlParameters.get("SW_WDAY");
			if (strSW_Wday != null){
				userPlural.strSW_Wday = (String)urlParameters.get("SW_WDAY");
			}

			String strSW_Attack = (String)urlParameters.get("SW_ATTACK");
			if (strSW_Attack != null){
				userPlural.strSW_Attack = (String)urlParameters.get("SW_ATTACK");
			}

			String strSW_Access = (String)urlParameters.get("SW_ACCESS");
			if (strSW_Access != null){
				userPlural.strSW_Access = (String)urlParameters.get("SW_ACCESS");
			}

			String strSW_Invalid = (String)urlParameters.get("SW_INVALID");
			if (strSW_Invalid != null){
				userPlural.strSW_Invalid = (String)urlParameters.get("SW_INVALID");
			}
	
			String strSW_Other1 = (String)urlParameters.get("SW_OTHER1");
			if (strSW_Other1 != null){
				userPlural.strSW_Other1 = (String)urlParameters.get("SW_OTHER1");
			}
	
			String trSW_Other2 = (String)urlParameters.get("SW_OTHER2");
			if (trSW_Other2 != null){
				userPlural.strSW_Other2 = (String)urlParameters.get("SW_OTHER2");
			}
	
			String strSW_Other3 = (String)urlParameters.get("SW_OTHER3");
			if (strSW_Other3 != null){
				userPlural.strSW_Other3 = (String)urlParameters.get("SW_OTHER3");
			}

			String strSW_Other4 = (String)urlParameters.get("SW_OTHER4");
			if (strSW_Other4 != null){
				userPlural.strSW_Other4 = (String)urlParameters.get("SW_OTHER4");
			}

			//				[パラメータセットする]AP_登録ログインユーザ_ユーザ_役職
			if(userPlural.strSW_Post.equals("1")){
				userPlural.setPost((String)urlParameters.get("POST"));
			}
//				[パラメータセットする]AP_登録ログインユーザ_ユーザ_部署
			if(userPlural.strSW_Belong.equals("1")){
				userPlural.setBelong((String)urlParameters.get("BELONG"));
			}
			
//				[パラメータセットする]AP_登録ログインユーザ_ユーザ_GSBレベル
			if(userPlural.strSW_Gsb.equals("1")){
				// GSB_LEVEL, ISB_GROUP and GROUP_ID are parsed with no empty fallback, so when
				// their switch is "1" they must be integer strings or NumberFormatException is
				// raised.
				userPlural.setGsbLevel(Integer.parseInt((String)urlParameters.get("GSB_LEVEL")));
			}
//				[パラメータセットする]AP_登録ログインユーザ_ユーザ_iSBグループ
			if(userPlural.strSW_Isb.equals("1")){
				userPlural.setIsbGroup(Integer.parseInt((String)urlParameters.get("ISB_GROUP")));
			}
//				[パラメータセットする]AP_登録ログインユーザ_ユーザ_グループID
			if(userPlural.strSW_Group.equals("1")){
				userPlural.setGroupID(Integer.parseInt((String)urlParameters.get("GROUP_ID")));
			}
			//				[パラメータセットする]ワンタイムパスワードユーザ情報1
			if(userPlural.strSW_Other1.equals("1")){
				userPlural.setOther1((String)urlParameters.get("OTHER1"));
			}
			
			//				[パラメータセットする]ワンタイムパスワードユーザ情報2
			if(userPlural.strSW_Other2.equals("1")){
				userPlural.setOther2((String)urlParameters.get("OTHER2"));
			}

			//				[パラメータセットする]ワンタイムパスワードユーザ情報3
			if(userPlural.strSW_Other3.equals("1")){
				userPlural.setOther3((String)urlParameters.get("OTHER3"));
			}
			//				[パラメータセットする]ワンタイムパスワードユーザ情報4
			if(userPlural.strSW_Other4.equals("1")){
				userPlural.setOther4((String)urlParameters.get("OTHER4"));
			}
///////////////////////////////////////////////////////////////////////////
//			強制ログイン無効にする　SW	
///////////////////////////////////////////////////////////////////////////
			if(userPlural.strSW_Forced.equals("1")){
//				強制ログイン無効にする　FLAG
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("FORCED"))){
					// A missing or empty FORCED flag sets 0.
					userPlural.setForced(Integer.parseInt((String)urlParameters.get("FORCED")));
				}else{
					userPlural.setForced(0);
				}
			}
///////////////////////////////////////////////////////////////////////////
//			使用時間を制限する	
///////////////////////////////////////////////////////////////////////////
			if(userPlural.strSW_Time.equals("1")){
//				使用時間を制限する	開始・終了時刻
				String timeLockStart = "";
				String timeLockStartH = (String)urlParameters.get("TIME_LOCK_START_H");
				String timeLockStartM = (String)urlParameters.get("TIME_LOCK_START_M");
				if (!ParameterCheck.isNullOrEmpty(timeLockStartH) 
						&& !ParameterCheck.isNullOrEmpty(timeLockStartM)){
					// For example, hour "09" and minute "30" give "09:30:00". The end time below
					// gets ":59", so "18" and "00" become "18:00:59" and the whole last minute is
					// included. If either part is empty, an empty string is set.
					timeLockStart = timeLockStartH +":"+timeLockStartM+":00";
				}
				userPlural.setTimeLockStart(timeLockStart);
				String timeLockEnd = "";
				String timeLockEndH = (String)urlParameters.get("TIME_LOCK_END_H");
				String timeLockEndM = (String)urlParameters.get("TIME_LOCK_END_M");
				if (!ParameterCheck.isNullOrEmpty(timeLockEndH) 
						&& !ParameterCheck.isNullOrEmpty(timeLockEndM)){
					timeLockEnd = timeLockEndH +":"+timeLockEndM+":59";
				}
				userPlural.setTimeLockEnd(timeLockEnd);
			}
///////////////////////////////////////////////////////////////////////////
//			使用日付を制限する	
///////////////////////////////////////////////////////////////////////////
			if(userPlural.strSW_Date.equals("1")){
//				使用日付を制限する	開始・終了日付
				String dateLockStart = "";
				String dateLockStartY = (String)urlParameters.get("DATE_LOCK_START_Y");
				String dateLockStartM = (String)urlParameters.get("DATE_LOCK_START_M");
				String dateLockStartD = (String)urlParameters.get("DATE_LOCK_START_D");
				if(!ParameterCheck.isNullOrEmpty(dateLockStartY) 
						&& !ParameterCheck.isNullOrEmpty(dateLockStartM) 
						&& !ParameterCheck.isNullOrEmpty(dateLockStartD)){
					// The parts are joined as year/month/day with "/" and no padding, and only
					// when all three are present; otherwise an empty string is set.
					dateLockStart = dateLockStartY+"/"+dateLockStartM+"/"+dateLockStartD;
				}
				userPlural.setDateLockStart(dateLockStart);
				String dateLockEnd = "";
				String dateLockEndY = (String)urlParameters.get("DATE_LOCK_END_Y");
				String dateLockEndM = (String)urlParameters.get("DATE_LOCK_END_M");
				String dateLockEndD = (String)urlParameters.get("DATE_LOCK_END_D");
				if(!ParameterCheck.isNullOrEmpty(dateLockEndY) 
						&& !ParameterCheck.isNullOrEmpty(dateLockEndM) 
						&& !ParameterCheck.isNullOrEmpty(dateLockEndD)){
					dateLockEnd = dateLockEndY+"/"+dateLockEndM+"/"+dateLockEndD ;
				}
				userPlural.setDateLockEnd(dateLockEnd);
			}
///////////////////////////////////////////////////////////////////////////
//			曜日日付を制限する	
///////////////////////////////////////////////////////////////////////////
			if(userPlural.strSW_Wday.equals("1")){
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("WDAY_LOCK_SUN"))){
					// Each weekday flag is taken the same way: it is parsed when present, and 0 is
					// set when it is missing or empty.
					userPlural.setWdayLockSun(Integer.parseInt((String)urlParameters.get("WDAY_LOCK_SUN")));
				}else{
					userPlural.setWdayLockSun(0);
				}
	
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("WDAY_LOCK_MON"))){
					userPlural.setWdayLockMon(Integer.parseInt((String)urlParameters.get("WDAY_LOCK_MON")));
				}else{
					userPlural.setWdayLockMon(0);
				}
	
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("WDAY_LOCK_TUE"))){
					userPlural.setWdayLockTue(Integer.parseInt((String)urlParameters.get("WDAY_LOCK_TUE")));
				}else{
					userPlural.setWdayLockTue(0);
				}
	
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("WDAY_LOCK_WED"))){
					userPlural.setWdayLockWed(Integer.parseInt((String)urlParameters.get("WDAY_LOCK_WED")));
				}else{
					userPlural.setWdayLockWed(0);
				}
	
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("WDAY_LOCK_THU"))){
					userPlural.setWdayLockThu(Integer.parseInt((String)urlParameters.get("WDAY_LOCK_THU")));
				}else{
					userPlural.setWdayLockThu(0);
				}
	
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("WDAY_LOCK_FRI"))){
					userPlural.setWdayLockFri(Integer.parseInt((String)urlParameters.get("WDAY_LOCK_FRI")));
				}else{
					userPlural.setWdayLockFri(0);
				}
	
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("WDAY_LOCK_SAT"))){
					userPlural.setWdayLockSat(Integer.parseInt((String)urlParameters.get("WDAY_LOCK_SAT")));
				}else{
					userPlural.setWdayLockSat(0);
				}
			}
			
///////////////////////////////////////////////////////////////////////////
//			アタック制限を行う	
///////////////////////////////////////////////////////////////////////////
			if(userPlural.strSW_Attack.equals("1")){
//				アタック制限を行う	FALG
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("ATTACK_FLAG"))){
					// The attack flag, count and alert are each parsed separately, and each
					// defaults to 0 on its own.
					userPlural.setAttackFlag(Integer.parseInt((String)urlParameters.get("ATTACK_FLAG")));
				}else{
					userPlural.setAttackFlag(0);
				}
//				アタック制限を行う	NUM
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("ATTACK_NUM"))){
					userPlural.setAttackNum(Integer.parseInt((String)urlParameters.get("ATTACK_NUM")));
				}else{
					userPlural.setAttackNum(0);
				}		
//				アタック制限を行う	アラート
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("ALERT"))){
					userPlural.setAlert(Integer.parseInt((String)urlParameters.get("ALERT")));
				}else{
					userPlural.setAlert(0);
				}
			}
///////////////////////////////////////////////////////////////////////////
//			同時アクセス制限を行う	
///////////////////////////////////////////////////////////////////////////
			if(userPlural.strSW_Access.equals("1")){
//				同時アクセス制限を行う	FLAG
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("ACCESS_FLAG"))){
					userPlural.setAccessFlag(Integer.parseInt((String)urlParameters.get("ACCESS_FLAG")));
				}else{
					userPlural.setAccessFlag(0);	
					// The confirmation count is reset to 0 only when ACCESS_FLAG is empty; when
					// the flag is present, the confirmation count is left as it was.
					userPlural.setConfirmationTimes(0);	
				}
//				同時アクセス制限を行う	NUM
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("ACCESS_NUM"))){
					userPlural.setAccessNum(Integer.parseInt((String)urlParameters.get("ACCESS_NUM")));
				}else{
					userPlural.setAccessNum(0);
				}
			}
///////////////////////////////////////////////////////////////////////////
//			無効解除を行う	
///////////////////////////////////////////////////////////////////////////
			if(userPlural.strSW_Invalid.equals("1")){
//				無効解除を行う	FLAG
				if (!ParameterCheck.isNullOrEmpty((String)urlParameters.get("INVALID_FLAG"))){
					// A missing or empty INVALID_FLAG sets 0.
					userPlural.setInvalidFlag(Integer.parseInt((String)urlParameters.get("INVALID_FLAG")));
				}else{
					userPlural.setInvalidFlag(0);
				}
			}
		}
		// Returns the same instance it was given, now filled in.
		return userPlural;
	}


	/**
	 * writeHTMLHead
	 * HTML生成
	 * 
	 */
	private void writeHTMLHead(PrintWriter out){
		//	リソースバンドル取得
	  ResourceBundle rb = ResourceBundle.getBundle("user",Utilities.getAdminLocale());
    // launch() sets HANDLER and OPERATION and submits the form. The flag lets it submit only once,
    // and its second argument is ignored.
    out.println("<html><head>");

    out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"../admin.css\">");
    out.println("<script src=\"../comment.js\"></script>");
    out.println("<script language=\"JavaScript\">");
    out.println("<!--");
    out.println("    var flag = true;");
    out.println("    function launch(handler,d1, d2){");
    out.println("        if (flag==true){");
    out.println("            document.USER.HANDLER.value = handler;");
    out.println("            document.USER.OPERATION.value = d2;");
    out.println("            document.USER.submit();");
    out.println("            flag = false;");
    out.println("        }");
    out.println("    }");
    out.println("//-->");
    out.println("</script>");
    out.println("</head>");
    // onLoad fires only after the foot closes the page, so the post to UserPluralReport follows
    // the end of the bulk run.
    out.println("<body onLoad=\"Javascript:launch('UserPluralReport','','');\">");
    // The follow-up post goes to AdminManager and opens in the frame named SECUREMATRIX_MAIN.
    out.println("<FORM METHOD=POST ACTION=\"../servlet/AdminManager\" NAME=\"USER\" TARGET=\"SECUREMATRIX_MAIN\">");
    out.println("  <INPUT TYPE=HIDDEN NAME=\"HANDLER\" VALUE=\"\">");
    // Sends the current login's credential along with the follow-up post.
    out.println("  <INPUT TYPE=HIDDEN NAME=\"CRED\" VALUE=\"" + login.getCredential() + "\">");
    out.println("  <INPUT TYPE=HIDDEN NAME=\"OPERATION\" VALUE=\"\">");
    out.println("  <Script Language=\"JavaScript\">writeCopyright();</Script>");
    out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
    out.println("    <tr> ");
    // Labels come from the "user" resource bundle in the admin locale.
    out.println("      <td colspan=\"10\" class=\"text01\"><span class=\"text02\">" + rb.getString("lb.betweenPluralEntry") + "</span></td>");
    out.println("    </tr>");
    out.println("    <tr><td colspan=\"10\" class=\"text01\">");
    // This legend uses the same two colours that the per-user asterisks and the final-step error
    // entry use.
    out.println("    <font color=\"" + this.strColors[0] + "\">*</font>" + rb.getString("im.successPluralEntry") + "<br>");
    out.println("    <font color=\"" + this.strColors[1] + "\">*</font>" + rb.getString("im.failPluralEntry") + "<br>");
    out.println("    </td></tr>");
    out.println("    <tr> ");
    // The column ruler from 10 to 100 matches the break after every 100 asterisks in
    // processRequest.
    out.println("      <td align=\"right\" class=\"text01\">10</td>");
    out.println("      <td align=\"right\" class=\"text01\">20</td>");
    out.println("      <td align=\"right\" class=\"text01\">30</td>");
    out.println("      <td align=\"right\" class=\"text01\">40</td>");
    out.println("      <td align=\"right\" class=\"text01\">50</td>");
    out.println("      <td align=\"right\" class=\"text01\">60</td>");
    out.println("      <td align=\"right\" class=\"text01\">70</td>");
    out.println("      <td align=\"right\" class=\"text01\">80</td>");
    out.println("      <td align=\"right\" class=\"text01\">90</td>");
    out.println("      <td align=\"right\" class=\"text01\">100</td>");
    out.println("    </tr>");
    out.println("    <tr> ");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("      <td nowrap class=\"text01\">---------+</td>");
    out.println("    </tr>");
    out.println("  </table>");
    // This span stays open while the asterisks stream, and writeHTMLFoot closes it.
    out.println("  <span class=\"text01\">");
		
		
	}
	
	}
