/*
 * Answers func=HELLO with status 0 and a single-entry list holding FINE. Any other or missing func
 * gives status 2 EM_PARAM with an empty list.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_standard;

public class StandardSvr extends AuthServer {

	/* (非 Javadoc)
	 * @see jp.co.caldabex.nanako.server.AuthServer#serverTran(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected RO_interface serverTran(HttpServletRequest request,
 HttpServletResponse response)
			throws ServletException, IOException {
		 RO_standard roStd = new  RO_standard();
		request.getParameter("user");
		// Comparing from the literal side means a missing func (null) falls into the error branch
		// instead of throwing.
		String Func = request.getParameter("func");
		// HELLOだったら
		if ("HELLO".equals(Func)) {
			//パラメータ正常
			roStd.status = 0;
			roStd.emsg = "";
			roStd.retStrAry = new String[1];
			roStd.retStrAry[0] = "FINE";
		} else {
			//パラメータエラー
			roStd.status = 2;
			roStd.emsg = "EM_PARAM";
			// 空の一覧 (LC=0): RO_standard.getMessage は retStrAry を必要とする
			roStd.retStrAry = new String[0];
		}
		return roStd;
	}

}
