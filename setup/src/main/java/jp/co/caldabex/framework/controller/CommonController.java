/*
 * Base request handler that copies the current call's parameter table, request, existing session
 * and OPERATION value into instance fields for code that extends it to use; it writes no response.
 */
package jp.co.caldabex.framework.controller;

import java.io.IOException;
import java.sql.Connection;
import java.util.BitSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.RequestHandler;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class CommonController implements RequestHandler{
	static Logger logger = Logger.getLogger(CommonController.class.getName());
	protected HttpServletRequest req;
	protected Hashtable urlParameters;
	protected HttpSession session;
	protected String strOperation;
	protected Connection connection;
	public BitSet handlerBitset;

	public CommonController() {
		this.handlerBitset = null;
	}
	/**
	 * The handler name argument is not used; both constructors leave handlerBitset null.
	 */
	public CommonController(String strHandler) throws Exception {
		this.handlerBitset = null;
	}

	public void processRequest(
		Hashtable params,
		HttpServletRequest req,
		HttpServletResponse res,
		ServletConfig config)
		throws ServletException, IOException, CommonException, Exception {
		this.urlParameters = params; //ハッシュテーブル設定
		this.req = req; //リクエスト設定
		// getSession(false) returns null when the client has no session, so session may be null
		// here and no new session is created.
		this.session = req.getSession(false); //セッション取得
		this.strOperation = (String) this.urlParameters.get("OPERATION"); //オペレーション取得

		logger.debug("operation:"+strOperation);

	}
}
