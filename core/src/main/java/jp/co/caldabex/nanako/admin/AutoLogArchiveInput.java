/*
 * Loads the automatic archive settings for the access log under key "0" and the operation log
 * under key "1". These are the same keys that AutoLogArchiveEntry writes as archive_log. They are
 * put on the request as ACCESS_LOG_ARCHIVE and OPERATION_LOG_ARCHIVE, the input JSP is shown, and
 * then the remote address and login ID are logged.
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
import jp.co.caldabex.nanako.admin.model.AutoLogArchive;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ログアーカイブを取得して画面に表示する
 */
public class AutoLogArchiveInput extends CommonController {

    static Logger logger = Logger.getLogger(AutoLogArchiveInput.class.getName());

    /**
     * コンストラクタ
     *        super()の呼び出しにより親クラスのフィールドの初期化を行う。
     *
     * @throws Exception 親クラスの初期化に失敗した場合
     */
    public AutoLogArchiveInput() throws Exception {
		//スーパークラスの生成(親クラスにｵﾌﾞｼﾞｪｸﾄを渡す。)
		super("AutoLogArchiveInput");
    }

    /**
     * 
     * @param params 	パラメーター
     * @param req 		HTTPリクエスト
     * @param res		HTTPレスポンス
     * @param config 	サーブレットコンフィグ
     * 
     */
    public void processRequest(
			Hashtable params,
    		HttpServletRequest req, HttpServletResponse res, ServletConfig config)
    throws ServletException, IOException, SQLException, CommonException, Exception {
    	
    	// The shared controller handling runs first, before any setting is loaded.
    	super.processRequest(params, req, res, config);
		
    	logger.debug(getClass().toString() + " :Start!");

		HttpSession session = req.getSession(false);
		// getSession(false) does not create a session, so this method needs one to exist already.
		// The LOGIN bean is used only for the log line at the end.
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

    	//LogArchiveInputの読み込み
		AutoLogArchive accesslog_archive = null;
		AutoLogArchive operationlog_archive = null;
		
		// Key "0" fetches the access-log settings and key "1" the operation-log settings, matching
		// the slot order that the entry controller saves.
		accesslog_archive       = jp.co.caldabex.nanako.admin.accessor.AutoLogArchive.get("0");
		operationlog_archive 	= jp.co.caldabex.nanako.admin.accessor.AutoLogArchive.get("1");
		
    	//取得結果をセット
    	req.setAttribute("ACCESS_LOG_ARCHIVE", 		accesslog_archive );
    	req.setAttribute("OPERATION_LOG_ARCHIVE", 	operationlog_archive );

        ServletContext sc = config.getServletContext();
	    // The login line after this forward is written only if the forward returns without
	    // throwing.
	    sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.LOG_ARCHIVE_AUTO_INPUT")).forward(req,res);
        
        //アクセスログ出力
        logger.info(req.getRemoteAddr() + "," + login.getLoginID());

    }
  
}
