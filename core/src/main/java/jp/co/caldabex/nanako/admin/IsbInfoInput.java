/*
 * Shows the ISB information entry form filled with the registered values: it builds an IsbInfo,
 * puts it in the request as ISB_INFO and forwards to the JSP.ISB_INFO_INPUT page, logging the
 * client address and login ID afterwards.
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
import jp.co.caldabex.nanako.admin.bean.IsbInfo;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class IsbInfoInput extends CommonController{

	static Logger logger = Logger.getLogger(IsbInfoInput.class.getName());

	/**
	 * コンストラクタ
	 * @throws Exception
	 */
	public IsbInfoInput()throws Exception {
		super("IsbInfoInput");
	}

	/**
	 * 登録済みのISB情報を取得し、入力画面を表示する。
	 * <br>
	 * <br>
	 * 概略仕様<br>
	 * <br>
	 * 1)パラメータ処理。
	 * 2)データ処理。
	 * @param  params   リクエストパラメータ
	 * @param  req      HTTPリクエスト
	 * @param  res      HTTPレスポンス
	 * @param  config   コンテキスト
	 * @return なし
	 * @exception CommonException  業務関係のエラーが発生した場合
	 * @exception SQLException データベースに問題が発生した場合
	 * @exception ServletException サーブレットに問題が発生した場合
	 */
	@Override
	public void processRequest(
			Hashtable params,
			HttpServletRequest req,
			HttpServletResponse res,
			ServletConfig config)throws ServletException,IOException,SQLException,CommonException,Exception{

		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");

		HttpSession session = req.getSession(false);
		// The LOGIN user from the session is used only for the log line written after the forward.
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		IsbInfo isb_info = null;

		try {

			// Constructing IsbInfo does the loading. An SQLException becomes CommonException
			// RDB022 and any other failure SYS020, both wrapping the cause, so the form is never
			// forwarded without its data.
			isb_info = new IsbInfo();
			logger.debug("ISB_INFO.size():"+isb_info.size());

		} catch (SQLException ex) {

			logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);

		}catch(Exception ex){

			logger.error(req.getRemoteAddr()+","+ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}

		req.setAttribute("ISB_INFO", isb_info);
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.ISB_INFO_INPUT")).forward(req, res);
		// Logged after the forward returns, with the client address and the login ID.
		logger.info(req.getRemoteAddr()+","+login.getLoginID());
	}
}
