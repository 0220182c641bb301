/*
 * Gathers the current license state for the license screen. It counts users that are not deleted,
 * administrators or auditors, reads the activation, authentication and serial codes from
 * ServerLicense, and computes how many user seats remain. The five values are set as request
 * attributes and the request is forwarded to the license input JSP. Any exception while gathering
 * them ends the request with a CommonException.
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
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <p>　ライセンスの情報（アクティベーションコード、認証コード、シリアルコード、現在のユーザ数、有効残ユーザ数）を読み込む。</p>
 *  読み込んだデータをライセンス画面にセットして表示する
 */
public class LicenseInput extends CommonController
{
    static Logger logger=Logger.getLogger(SetupInfoInput.class.getName());

    /**
     * コンストラクタ
     * @throws Exception 例外が発生します
     */
    public LicenseInput() throws Exception
    {
        super("LicenseInput");
    }

    /*-----------------------------------------------------------------*/
    /**
     * 実装部
     * @param params URLパラメータ
     * @param req HTTPリクエスト
     * @param res HTTPレスポンス
     * @param config サーブレットコンフィグ
     * @throws ServletException サーブレット例外が発生します
     * @throws IOException I/O例外が発生します
     * @throws SQLException SQL例外が発生します
     * @throws CommonException 例外が発生します
     * @throws Exception 例外が発生します
     */
    public void processRequest (Hashtable params, HttpServletRequest req,
                      HttpServletResponse res, ServletConfig config)
                      throws ServletException, IOException, SQLException, CommonException, Exception
    {
        super.processRequest(params,req,res,config);

		logger.debug(this.getClass().toString()+":Start!");

        // セッションからログインユーザー情報を取得
        HttpSession session = req.getSession(false);
        // The session comes from getSession(false); login is used only for the closing info log.
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");

        //現在のライセンス情報(アクティベーションコード他)を取得し、画面にセットして表示する
        String activ;
        String auth;
        String userCNT; //現在のユーザ数
        String userVacancy; //有効残ユーザ数

		String serial;

        try {
            User user = null;

            //現在のユーザ数の検索
			user = new User("select count(USER_ID) as CNT from usermaster where DELETE_FLAG!='1' and ADMIN!='1' and AUDIT!='1'");
			user.first();

			//アクティベーションコードの取得
			activ = ServerLicense.getActivationCode();
			//認証コードの取得
			auth = Integer.toString(ServerLicense.getAuthenticationCode());
			//現在のユーザ数の取得
			userCNT = user.getString("CNT");
			//有効ユーザ数残の取得
			userVacancy = new Integer(Integer.parseInt(auth) - Integer.parseInt(userCNT)).toString();
			//シリアルコードの取得
			serial = ServerLicense.getSerialCode();

        } catch (SQLException ex) {
            logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
            ex.printStackTrace();
            throw new CommonException("RDB022",ex);
        } catch (Exception ex){
            ex.printStackTrace();
            throw new CommonException("SYS020",ex);
        }

		//ライセンス情報をセット
		req.setAttribute("activ",activ);
		req.setAttribute("auth",auth);
		req.setAttribute("userCNT",userCNT);
		req.setAttribute("userVacancy",userVacancy);
		req.setAttribute("serial",serial);

        // ServletContextの取得
        ServletContext sc = config.getServletContext();
        // ディスパッチャ
        sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.LicenseInput")).forward(req,res);
        logger.info(req.getRemoteAddr()+","+login.getOrgLoginID());
    }
}
