/*
 * Shows the fault notice settings input screen. It loads the stored settings for notice ID 3, the
 * same row ClusterNoticeEntry updates, through Notice, and places the result in the request as
 * NOTICE for the input JSP. A database error while loading is rethrown as RDB022 and any other
 * failure as SYS020, both before the page is forwarded.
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
import jp.co.caldabex.nanako.admin.bean.Notice;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ＜機能概要＞<br>
 * 障害発生通知設定入力画面の表示処理<br>
 * <br>
 */
public class ClusterNoticeInput extends CommonController {
	/** ロガー */
	static Logger logger	= Logger.getLogger(ClusterNoticeInput.class.getName());

	/**
	 * コンストラクタ
	 */
	public ClusterNoticeInput() throws Exception { 
		super("ClusterNoticeInput");
	}

	/**
	 * リクエスト処理
	 */
	public void processRequest( 
			Hashtable params
			, HttpServletRequest req
			, HttpServletResponse res
			, ServletConfig config)
			throws ServletException, IOException, SQLException, CommonException, Exception{ 
		super.processRequest(params,req,res,config);
		logger.debug(this.getClass().toString() + " :"+"Start!");
		// パラメータを取得
		HttpSession session = req.getSession(false);
		// The session is fetched without creating one; its LOGIN attribute is only used for the
		// closing info log.
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		Notice notice = null;

		// 通知ID=3の設定情報を取得
		try {
			// The fixed ID 3 matches the WHERE NOTICE_ID=3 update in ClusterNoticeEntry.
			notice = new Notice(3);
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," 
					+ ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		req.setAttribute("NOTICE" , notice);
		ServletContext sc = config.getServletContext();
		// 指定のJSPへ移動
		sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.CLUSTER_NOTICE_INPUT"))
			.forward(req,res); 
		logger.info(req.getRemoteAddr() + "," + login.getLoginID());
	}

}
