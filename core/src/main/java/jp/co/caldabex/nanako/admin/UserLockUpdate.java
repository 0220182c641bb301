/*
 * Saves a user's lock settings posted from the lock page. The user named by USER_ID and GROUP_ID
 * is loaded, paramSet overwrites its lock fields from the request, and the model's own error list
 * is checked before anything is written. The write goes through an accessor instance built for the
 * logged-in user, and its transaction-error flag is passed to the completion JSP. Once the
 * accessor has been created it is destroyed in every case, and countMaximunRegister runs only
 * after a successful update and forward.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * ロック情報更新コントローラー<br>
 */

public class UserLockUpdate extends CommonController
{
	static Logger logger = Logger.getLogger(UserEntry.class.getName());

    /**
     * コンストラクタ.<br>
     * 名前をセットします.
     */
    public UserLockUpdate() throws Exception
    {    
        super("UserLockUpdate");
        logger = Logger.getLogger(UserEntry.class.getName());
    }

    /**
     * 処理メソッド.<br>
     * パラメータよりJavaBeansを生成しmodelクラスのデータを設定します。<br>
     * JavaBeansを次画面に転送します.<br>
     * 
     * @param opts 
     * @param req Httpサーブレットリクエスト
     * @param res Httpサーブレットレスポンス
     * @param config ServletConfig
     */
    public void processRequest(final Hashtable opts,
                               final HttpServletRequest req, 
                               final HttpServletResponse res, 
                               final ServletConfig config
                              )  throws ServletException,
                                        IOException,
                                        SQLException,
                                        CommonException,
                                        Exception
    {
        
        super.processRequest(opts,req,res,config);

        logger.debug(this.getClass().toString() + ":Start!");

        
        req.getSession(false);

        String strUser_ID = (String)super.urlParameters.get("USER_ID");
        String strGroup_ID = (String)super.urlParameters.get("GROUP_ID");
        User mUser = new User(strUser_ID, Integer.parseInt(strGroup_ID));
        
        // Loading first means fields that paramSet does not touch, such as the current attack lock
        // or the confirmation count, keep their stored values. A SQLException here is not wrapped
        // and leaves the method as it is.
        mUser = jp.co.caldabex.nanako.admin.accessor.User.get(
            super.mLoginUserEntity,mUser);

        // User Modelに指定パラメータを設定
        try {
            // paramSet throws only after setting every field, and the exception carries all number
            // errors it found.
            mUser = paramSet(mUser);
        } catch (ValidationException ve) {
            logger.debug("paramSet Err!!");
            throw ve;
        }
        // バリデーションチェック
        ValidationException validex = new ValidationException();
        // The model's own error list is read after all fields are set, and any entry stops the
        // request before the database is touched.
        validex = mUser.getErrList();
        if (validex.getErrorSize() > 0) {
            logger.debug("UserModel Err!!");
            throw validex;
        }
        jp.co.caldabex.nanako.admin.accessor.User aUser = null;
        try {
            String loginIDWithRealm = super.mLoginUserEntity.getLoginIDWithRealm();
            int groupID = super.mLoginUserEntity.getGroupID();
            String remoteAddr = req.getRemoteAddr();
            // The accessor is given the login ID with realm, the login group, the client address
            // and the "web" tag.
            aUser = new jp.co.caldabex.nanako.admin.accessor.User(
                                  loginIDWithRealm, groupID, remoteAddr, "web");
            aUser.updateLockInfo(super.mLoginUserEntity,mUser);
            // blnAddTransErr is read only after updateLockInfo returns, so it reflects this
            // update.
            req.setAttribute("ADD_TRANS_ERR", new BeanBoolean(new Boolean(aUser.blnAddTransErr)));
            
            //send parameter
            ServletContext sc = config.getServletContext();
            sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.USER_LOCK_COMP")).forward(req,res);
        }
        catch (ValidationException vEx)
        {
            throw vEx;
        }
        finally {
            // Runs even when the update or the forward throws. The null check covers a failure in
            // the constructor, when no accessor exists yet.
            if (aUser != null)
                aUser.destroy();
        }
        // Reached only when nothing above threw, that is, after the completion page has been
        // forwarded.
        countMaximunRegister(logger, (String)urlParameters.get("GROUP_ID"));
    }
 
    /**
     * User Modelに指定パラメータを設定<br>
     * 
     * @param mUser User Model
     * @return User Model
     * @exception ValidationException
     */
    private User paramSet(User mUser) throws ValidationException 
    {
        // Only ATTACK_NUM and ACCESS_NUM parse failures are gathered here, and they are thrown
        // together at the end.
        ValidationException validex = new ValidationException();

		String forced = (String)urlParameters.get("FORCED");
        if (ParameterCheck.isNullOrEmpty(forced)) forced = "0";
		mUser.setForced(Integer.parseInt(forced));

		String wDayLockMon = (String)urlParameters.get("WDAY_LOCK_MON");
        if (ParameterCheck.isNullOrEmpty(wDayLockMon)) wDayLockMon = "0";
		mUser.setWdayLockMon(Integer.parseInt(wDayLockMon));

		String wDayLockTue = (String)urlParameters.get("WDAY_LOCK_TUE");
        if (ParameterCheck.isNullOrEmpty(wDayLockTue)) wDayLockTue = "0";
		mUser.setWdayLockTue(Integer.parseInt(wDayLockTue));

		String wDayLockWed = (String)urlParameters.get("WDAY_LOCK_WED");
        if (ParameterCheck.isNullOrEmpty(wDayLockWed)) wDayLockWed = "0";
		mUser.setWdayLockWed(Integer.parseInt(wDayLockWed));

		String wDayLockThu = (String)urlParameters.get("WDAY_LOCK_THU");
        if (ParameterCheck.isNullOrEmpty(wDayLockThu)) wDayLockThu = "0";
		mUser.setWdayLockThu(Integer.parseInt(wDayLockThu));

		String wDayLockFri = (String)urlParameters.get("WDAY_LOCK_FRI");
        if (ParameterCheck.isNullOrEmpty(wDayLockFri)) wDayLockFri = "0";
		mUser.setWdayLockFri(Integer.parseInt(wDayLockFri));

		String wDayLockSat = (String)urlParameters.get("WDAY_LOCK_SAT");
        if (ParameterCheck.isNullOrEmpty(wDayLockSat)) wDayLockSat = "0";
		mUser.setWdayLockSat(Integer.parseInt(wDayLockSat));

		String wDayLockSun = (String)urlParameters.get("WDAY_LOCK_SUN");
        if (ParameterCheck.isNullOrEmpty(wDayLockSun)) wDayLockSun = "0";
		mUser.setWdayLockSun(Integer.parseInt(wDayLockSun));

		String attackFlag = (String)urlParameters.get("ATTACK_FLAG");
        if (ParameterCheck.isNullOrEmpty(attackFlag)) attackFlag = "0";

        mUser.setAttackFlag(Integer.parseInt(attackFlag));

        // アタックロック解除
        String attackLock = (String)urlParameters.get("ATTACK_LOCK");
        // The attack lock is cleared only when ATTACK_LOCK is exactly "1"; any other value leaves
        // the loaded lock state unchanged.
        if ( !ParameterCheck.isNullOrEmpty(attackLock) )
            if ( attackLock.equals("1") )
                mUser.setAttackLock(0);

		String attackNum = (String)urlParameters.get("ATTACK_NUM");
        if (ParameterCheck.isNullOrEmpty(attackNum)) attackNum = "0";
        // ATTACK_NUM
        int iAttackNum = 0;
        // A bad count is recorded as "ACS031" and stored as 0, so the rest of the fields still get
        // set. For example, ATTACK_NUM "abc" and ACCESS_NUM "x" give two errors, "ACS031" and
        // "ACS021", thrown at the end.
        try {
            iAttackNum = Integer.parseInt(attackNum);
        } catch (NumberFormatException ne) {
            validex.setErrorList("ACS031");
        }
        mUser.setAttackNum(iAttackNum);

		String alert = (String)urlParameters.get("ALERT");
        if (ParameterCheck.isNullOrEmpty(alert)) alert = "0";
		mUser.setAlert(Integer.parseInt(alert));

		String accessFlag = (String)urlParameters.get("ACCESS_FLAG");
        // A missing ACCESS_FLAG sets the access flag to 0, and the confirmation counter is zeroed
        // with it. When the flag is sent, the counter stays as loaded.
        if (ParameterCheck.isNullOrEmpty(accessFlag))
        {
            accessFlag = "0";
            // アクセスロック解除時、再確認回数カウンタもリセットする
            mUser.setConfirmationTimes(0);
        }
		mUser.setAccessFlag(Integer.parseInt(accessFlag));

		String accessNum = (String)urlParameters.get("ACCESS_NUM");
        if (ParameterCheck.isNullOrEmpty(accessNum)) accessNum = "0";
        // ACCESS_NUM
        int iAccessNum = 0;
        try {
            iAccessNum = Integer.parseInt(accessNum);
        } catch (NumberFormatException ne) {
            // Same handling as ATTACK_NUM, with code "ACS021".
            validex.setErrorList("ACS021");
        }
		mUser.setAccessNum(iAccessNum);

		String invalidFlag = (String)urlParameters.get("INVALID_FLAG");
        if (ParameterCheck.isNullOrEmpty(invalidFlag)) invalidFlag = "0";
		mUser.setInvalidFlag(Integer.parseInt(invalidFlag));
		
		// TimeStampの時刻設定
		String timeLockStart = "";
        String timeLockStartH = (String)urlParameters.get("TIME_LOCK_START_H");
        String timeLockStartM = (String)urlParameters.get("TIME_LOCK_START_M");
        // A time is built only when both hour and minute are present; otherwise an empty string is
        // set. For example, "9" and "30" give "9:30:00". Values are joined as sent, with no
        // padding or range check here.
        if (!ParameterCheck.isNullOrEmpty(timeLockStartH) && 
            !ParameterCheck.isNullOrEmpty(timeLockStartM))
            timeLockStart = timeLockStartH + ":" + timeLockStartM + ":00";
        mUser.setTimeLockStart(timeLockStart);

		String timeLockEnd = "";
        String timeLockEndH = (String)urlParameters.get("TIME_LOCK_END_H");
        String timeLockEndM = (String)urlParameters.get("TIME_LOCK_END_M");
        if (!ParameterCheck.isNullOrEmpty(timeLockEndH) && 
            !ParameterCheck.isNullOrEmpty(timeLockEndM))
            timeLockEnd = timeLockEndH + ":" + timeLockEndM + ":59";
        mUser.setTimeLockEnd(timeLockEnd);
        
		String dateLockStart = "";
        String dateLockStartY = (String)urlParameters.get("DATE_LOCK_START_Y");
        String dateLockStartM = (String)urlParameters.get("DATE_LOCK_START_M");
        String dateLockStartD = (String)urlParameters.get("DATE_LOCK_START_D");
        // The date is joined as year/month/day only when all three parts are present. If any part
        // is missing an empty string is set, and no calendar check is made here.
        if (!ParameterCheck.isNullOrEmpty(dateLockStartY) &&
            !ParameterCheck.isNullOrEmpty(dateLockStartM) &&
            !ParameterCheck.isNullOrEmpty(dateLockStartD))
            dateLockStart = dateLockStartY + "/" + 
                            dateLockStartM + "/" + 
                            dateLockStartD;
        mUser.setDateLockStart(dateLockStart);

		String dateLockEnd = "";
        String dateLockEndY = (String)urlParameters.get("DATE_LOCK_END_Y");
        String dateLockEndM = (String)urlParameters.get("DATE_LOCK_END_M");
        String dateLockEndD = (String)urlParameters.get("DATE_LOCK_END_D");
        if (!ParameterCheck.isNullOrEmpty(dateLockEndY) &&
            !ParameterCheck.isNullOrEmpty(dateLockEndM) &&
            !ParameterCheck.isNullOrEmpty(dateLockEndD))
            dateLockEnd = dateLockEndY + "/" + 
                            dateLockEndM + "/" + 
                            dateLockEndD;
        mUser.setDateLockEnd(dateLockEnd);
        
        logger.debug("validex.getErrorSize()" + validex.getErrorSize());
        // Thrown only after every field has been set, so one exception carries all collected
        // codes.
        if(validex.getErrorSize() > 0) throw validex;

		return mUser;
    }
}
