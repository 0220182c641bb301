/*
 * Loads one user's lock settings for display. USER_ID and GROUP_ID from the URL parameters
 * identify the user, and the accessor fills in the rest from the database. The group's password
 * policy then decides whether the invalid flag may be changed, and the logged-in user's privilege
 * bits decide which lock sections the page may show. The user and both results are put on the
 * request and forwarded to the lock JSP. super.processRequest runs first, before any read of
 * urlParameters or mLoginUserEntity.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ユーザ 詳細情報取得コントローラー.<br>
 */

public class UserLockInfo extends CommonController
{
    static Logger logger = Logger.getLogger(UserLockInfo.class.getName());

    /**
     * コンストラクタ.<br>
     * 名前をセットします.
     * @exception Exception
     */
    public UserLockInfo() throws Exception
    {    
        super("UserLockInfo");
    }
    
    /**
     * 処理メソッド.<br>
     * ユーザ詳細情報を取得しJavaBeansに格納します。<br>
     * JavaBeansを次画面に転送します.<br>
     * 
     * @param opts 
     * @param req Httpサーブレットリクエスト
     * @param res Httpサーブレットレスポンス
     * @param config ServletConfig
     * @exception ServletException
     * @exception IOException
     * @exception SQLException
     * @exception CommonException
     */
    public void processRequest( Hashtable opts,
                                HttpServletRequest req, 
                                HttpServletResponse res, 
                                ServletConfig config
                              )  throws ServletException,
                                        IOException,
                                        SQLException,
                                        CommonException,
                                        Exception
    {
        super.processRequest(opts,req,res,config);

        logger.debug(this.getClass().toString() + ":Start!");
        req.getSession(false);

        String strUser_ID  = (String)super.urlParameters.get("USER_ID");
        String strGroup_ID = (String)super.urlParameters.get("GROUP_ID");
        // GROUP_ID must be numeric: a missing or non-numeric value makes parseInt throw
        // NumberFormatException here, outside the try below, so it leaves the method unwrapped.
        User mUser = new User(strUser_ID, Integer.parseInt(strGroup_ID));

        try
        {
            // The key-only User is replaced by the accessor's result. A SQLException becomes
            // CommonException "RDB022" and any other failure becomes "SYS020", and each is logged
            // with the client address first.
            mUser = jp.co.caldabex.nanako.admin.accessor.User.get(super.mLoginUserEntity,
                                                                mUser);
        }
        catch ( SQLException ex )
        {
            logger.error(req.getRemoteAddr() + "," +
            				ex.getMessage() + "," +
            				ex.getSQLState());
                         
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        }
        catch ( Exception ex )
        {
            logger.error(req.getRemoteAddr() + "," +
            				ex.getMessage());

            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }
        //------------------
        // 強制変更可否取得
        //------------------
        Boolean blnValidChange = new Boolean(true);
        // The change flag starts true and stays true unless the check below clears it. A null
        // policy or any unexpected error ends up as CommonException "SYS020".
        try
        {
            Pwp mPwp = null;
            mPwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(
                                            Integer.parseInt(strGroup_ID));
            // All three conditions must hold to forbid the change: password type "1", no birthday,
            // and invalid flag 1. For example, type "1" with an empty birthday and flag 0 still
            // leaves the flag true.
            if( mPwp.getPassword_type().equals("1") && 
                ParameterCheck.isNullOrEmpty(mUser.getBirthday()) && 
                mUser.getInvalidFlag() == 1 )
            {
                blnValidChange = new Boolean(false);
            }
        }
        catch ( CommonException comEx )
        {
            // A CommonException is rethrown as it is, so its own code survives instead of being
            // wrapped as "SYS020".
            logger.error(req.getRemoteAddr() + "," +
            				comEx.getMessage());
            comEx.printStackTrace();
            throw comEx;
        }
        catch ( Exception ex )
        {
            logger.error(req.getRemoteAddr() + "," +
            				ex.getMessage());

            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }
        
        // 権限LOGIN_ID取得
        String strLogin_User_ID = super.mLoginUserEntity.getUserID();
        int iLogin_Group_ID = super.mLoginUserEntity.getGroupID();
        // The privilege bits come from the logged-in user, not from the user being shown, so what
        // appears depends on who is viewing.
        String strWhere = Utils.makeWhereString(iLogin_Group_ID);
        Privilege login_Privilege = new Privilege(strLogin_User_ID, strWhere);
        BitSet privilegeBitset = login_Privilege.getBitset();
        
        
        //権限情報を取得し、表示可能かのチェック
        //表示権一覧をHashtable中に取得してくる。
        Hashtable htBitset = new Hashtable();
        DisplayPrivilege display_privilege = new DisplayPrivilege();
        // Each key maps to getValid's result for one privilege name tested against the bitset, and
        // the JSP reads this table as the DISPLAY attribute.
        htBitset.put("FORCED",      display_privilege.getValid("user_lock.forced",privilegeBitset));
        htBitset.put("TIME_LOCK",   display_privilege.getValid("user_lock.time_lock",privilegeBitset));
        htBitset.put("DATE_LOCK",   display_privilege.getValid("user_lock.date_lock",privilegeBitset));
        htBitset.put("WDAY_LOCK",   display_privilege.getValid("user_lock.wday_lock",privilegeBitset));
        htBitset.put("ACCESS",      display_privilege.getValid("user_lock.access",privilegeBitset));
        htBitset.put("ATTACK",      display_privilege.getValid("user_lock.attack",privilegeBitset));
        htBitset.put("INVALID_FLAG",display_privilege.getValid("user_lock.invalid",privilegeBitset));
 
        //set attribute
        req.setAttribute("INVALID_CHANGE",  new BeanBoolean(blnValidChange));
        // INVALID_CHANGE, USER and DISPLAY are the three attributes the lock page receives; the
        // Boolean is wrapped in BeanBoolean for it.
        req.setAttribute("USER",            mUser);
        req.setAttribute("DISPLAY",         htBitset);
        //send parameter
        ServletContext sc = config.getServletContext();
        // The access log line after this is written only if the forward returns without throwing.
        sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.USER_LOCK")).forward(req,res);
        
        // ログ出力
        logger.info(req.getRemoteAddr() + "," + 
        				super.login.getLoginID() + "," +
        				strUser_ID);
    }
}
