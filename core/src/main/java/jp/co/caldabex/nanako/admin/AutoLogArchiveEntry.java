/*
 * Saves the automatic archive settings for two logs at once: the access log and the operation log.
 * For each log it reads request parameters with its own prefix and builds a model. It validates
 * the cycle type and parses only the fields that cycle uses. Both models then go to the accessor's
 * update together with the admin's login ID, group, client address and "web". Any error messages
 * are copied before the accessor is destroyed and are forwarded to the JSP as ARY_ERRMSG.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.AutoLogArchive;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ログアーカイブを更新する
 */
public class AutoLogArchiveEntry extends CommonController {

    static Logger logger = Logger.getLogger(AutoLogArchiveEntry.class.getName());

    /**
     * コンストラクタ
     *        super()の呼び出しにより親クラスのフィールドの初期化を行う。
     * @throws Exception 親クラスの初期化に失敗した場合
     */
    public AutoLogArchiveEntry() throws Exception {
		//スーパークラスの生成(親クラスにｵﾌﾞｼﾞｪｸﾄを渡す。)
		super("AutoLogArchiveEntry");
    }

    /**
     * 
     * @param params 	Hashtable型
     * @param req 		HTTPﾘｸｴｽﾄ
     * @param res		HTTPﾚｽﾎﾟﾝｽ
     * @param config 	ｻｰﾌﾞﾚｯﾄｺﾝﾌｨｸﾞ
     * 
     * [エラー仕様について]
     * ---------------------------------------------------------------------------------
     * このメソッド内では AutoLogArchiveEntry用のエラーのみを定義する。
     * ---------------------------------------------------------------------------------
     */
    public void processRequest(Hashtable params, HttpServletRequest req,
		HttpServletResponse res, ServletConfig config)
		throws ServletException, IOException, SQLException, CommonException ,Exception{
		super.processRequest(params, req, res, config);
	
        logger.debug(getClass().toString() + " :Start!");

		HttpSession session = req.getSession(false);
		// The entity comes from the existing session and supplies the login ID with realm and the
		// group ID for the accessor below.
		LoginUserEntity mdlLoginUser = (LoginUserEntity) session.getAttribute("LOGIN_USER_ENTITY");

        // Slot 0 is the access log and slot 1 is the operation log. The archive_log value set
        // below is the slot index, so the keys are "0" and "1", the same keys AutoLogArchiveInput
        // reads.
        AutoLogArchive[] model_array = new AutoLogArchive[2];
        
        String INITIAL;
        for (int i=0; i<model_array.length; i++) {
        	model_array[i] = new AutoLogArchive();
        	
        	// INITIAL is reset on each pass so the prefix never carries over from the previous
        	// slot.
        	INITIAL ="";
        	if 		(i == 0) 	{INITIAL = "ACCESSLOG_";}
        	else if (i == 1) 	{INITIAL = "OPERATIONLOG_";}
        	    	
	        //各パラメータの取得 
	        //	if文によってINITIALを選択する(各パラメータにINITIALを付加し取得)
	    	String strArchiveLog	= Integer.toString(i);
	    	// Each name is the prefix plus the field, for example ACCESSLOG_ARCHIVE_FLAG for slot
	    	// 0 and OPERATIONLOG_ARCHIVE_FLAG for slot 1.
	    	String strArchiveFlag 	= (String) urlParameters.get(INITIAL + "ARCHIVE_FLAG");
	    	String strArchiveCycle 	= (String) urlParameters.get(INITIAL + "ARCHIVE_CYCLE");
	    	String strEdayTime 		= (String) urlParameters.get(INITIAL + "EDAY_TIME");
	    	String strCycleWday		= (String) urlParameters.get(INITIAL + "CYCLE_WDAY");
	    	String strWdayTime 		= (String) urlParameters.get(INITIAL + "WDAY_TIME");
	    	String strCycleDay 		= (String) urlParameters.get(INITIAL + "CYCLE_DAY");
	    	String strDayTime 		= (String) urlParameters.get(INITIAL + "DAY_TIME");
	    	String strPeriodMonth	= (String) urlParameters.get(INITIAL + "PERIOD_MONTH");
	    	String strPeriodYear 	= (String) urlParameters.get(INITIAL + "PERIOD_YEAR");
	    	
	   		logger.debug("-- Get "+INITIAL+"Log Params for JSP!--");
	    	logger.debug(strArchiveLog     +"/"+ strArchiveFlag +"/"+ strArchiveCycle);
	    	logger.debug(strCycleWday      +"/"+ strWdayTime    +"/"+ strCycleDay    +"/"+ strDayTime +"/"+ strPeriodMonth   +"/"+ strPeriodYear);
	    	logger.debug("------------------------------------------");
	    	
	    	try {
	    		model_array[i].setArchive_log( strArchiveLog );
		        model_array[i].setArchive_flag( strArchiveFlag );
				// A missing or non-numeric cycle makes parseInt throw, and the catch below turns
				// that into LAA001.
				model_array[i].setArchive_cycle( Integer.parseInt(strArchiveCycle) );
					
				// The cycle decides which fields are parsed. Cycle 1 uses EDAY_TIME, 2 uses
				// CYCLE_WDAY and WDAY_TIME, 3 uses CYCLE_DAY and DAY_TIME, 4 uses PERIOD_MONTH and
				// 5 uses PERIOD_YEAR. Fields for other cycles are ignored, so cycle 2 with
				// CYCLE_WDAY "3" and WDAY_TIME "10" sets wday 3 and time 10.
				switch (model_array[i].getArchive_cycle() ) {
					case 1:
						model_array[i].setCycle_time(Integer.parseInt(strEdayTime));
						logger.debug("-- set param for model--");
						logger.debug(model_array[i].getArchive_cycle()		+"/"+ 
									model_array[i].getCycle_time() );
						logger.debug("------------------------");
				        break;
					case 2:
						model_array[i].setCycle_wday(Integer.parseInt(strCycleWday));
						model_array[i].setCycle_time(Integer.parseInt(strWdayTime));
						logger.debug("-- set param for model--");
						logger.debug(model_array[i].getArchive_cycle()		+"/"+ 
									model_array[i].getCycle_wday()			+"/" +
									model_array[i].getCycle_time() );
						logger.debug("------------------------");
				        break;
					case 3:
						model_array[i].setCycle_day(Integer.parseInt(strCycleDay));
						model_array[i].setCycle_time(Integer.parseInt(strDayTime));
						logger.debug("-- set param for model--");
						logger.debug(model_array[i].getArchive_cycle()		+"/"+ 
									model_array[i].getCycle_day()			+"/" +
									model_array[i].getCycle_time() );
						logger.debug("------------------------");
				        break;
					case 4:
						model_array[i].setPeriod_month(Integer.parseInt(strPeriodMonth));
						logger.debug("-- set param for model--");
						logger.debug(model_array[i].getArchive_cycle()		+"/"+ 
									model_array[i].getPeriod_month() );
						logger.debug("------------------------");
				        break;
					case 5:
						model_array[i].setPeriod_year(Integer.parseInt(strPeriodYear));
						logger.debug("-- set param for model--");
						logger.debug(model_array[i].getArchive_cycle() 		+"/"+ 
									model_array[i].getPeriod_year() );
						logger.debug("------------------------");
						break;
					// A cycle outside 1 to 5 is rejected here, and the catch below replaces this
					// exception with a new LAA001.
					default: 
						logger.error("AccessLogArchiveCycle is " + strArchiveCycle);
		        		throw new CommonException("LAA001"); // ログアーカイブ設定が見つかりません。
				}						
	        } catch (Exception e) {	
	        	e.printStackTrace();
	        	throw new CommonException("LAA001");	// ログアーカイブ設定が見つかりません。
	        }
	        
        }// end for
        
        //loginIDwithRealm
		String loginIDWithRealm 		= mdlLoginUser.getLoginIDWithRealm();
		int groupID					    = mdlLoginUser.getGroupID();
		String clientIPAddress 		    = req.getRemoteAddr();
		
		//Archive(accessor)
		jp.co.caldabex.nanako.admin.accessor.AutoLogArchive Archive = 
				new jp.co.caldabex.nanako.admin.accessor.AutoLogArchive(loginIDWithRealm, groupID, clientIPAddress, "web");
    
        //エラーメッセージ用のリスト初期化
        ArrayList errmsg = null;
        
        //登録処理
	    try
	    {	
	 		// Both models are passed in one call, so the accessor sees the access-log and
	 		// operation-log settings together.
	 		Archive.update(model_array);
	    	
	    	if (Archive.getErrorMessage() != null) {
	    		// The error list is cloned so it is still available after the accessor is
	    		// destroyed. When there are no errors, errmsg stays null and the JSP receives
	    		// null.
	    		errmsg = (ArrayList) Archive.getErrorMessage().clone();
	    	}

		} finally {
		    if( Archive != null ) 
		    {
		        // Destroy runs in the finally block, so the accessor is released even when update
		        // throws.
		        Archive.destroy();
		        Archive = null;
		    }
		}
	
		//errmsgをJSPにセット
        req.setAttribute("ARY_ERRMSG", errmsg);
    
        ServletContext sc = config.getServletContext();
	    // ARY_ERRMSG has to be set before this forward because the JSP reads it during the
	    // forward.
	    sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.LOG_ARCHIVE_AUTO_ENTRY")).forward(req,res);
    }
}
