/*
 * Servlet step that returns service information for the "user" parameter. A null result from
 * getServiceInfo or any exception gives status 91. On success, only the entries before the first
 * null in the returned array are copied into info.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.RO_getDBinfo;
import jp.co.caldabex.nanako.common.RO_interface;

/**
* サービス情報を取得するためのサーブレット
*/

public class GetServiceInfoSvr extends AuthServer
{
	protected RO_interface serverTran(HttpServletRequest request,HttpServletResponse response)
	throws ServletException, IOException
	{
		String UserId = request.getParameter("user");
		String fromDomain = request.getParameter("fdom");

		if (LOGGER_DEBUG) {
			log.debug("user=" + UserId + ", fdom=" + fromDomain);
		}

		// リターンクラス生成
		RO_getDBinfo roGetDBinfo = new RO_getDBinfo();
		
		
		String[] arystrData = null;
		String[] InfoData = null;
		
		boolean exceptionflag = false;
		boolean errorflag = false;

		//////////////////////////////////////////////////////
		//DB接続
		//////////////////////////////////////////////////////			
		NanakoDB db = null;
		try {
			db = new NanakoDB();
			
			arystrData = db.getServiceInfo(UserId);
			// A null array counts as a database access failure rather than empty data.
			errorflag = arystrData == null ? true : false;
		}catch(Exception e){
			log.fatal("Exception DB = " + e.getMessage());
			roGetDBinfo.status = 91;
			roGetDBinfo.emsg = "Exception DB = " + e.getMessage();
			exceptionflag = true;
		}
		// エラーチェック
		if (errorflag) {
			roGetDBinfo.status = 91;
			roGetDBinfo.emsg = "EM_DB_ACCESS";
		}
		
		if (!exceptionflag && !errorflag) {
			roGetDBinfo.status = 0;
			roGetDBinfo.emsg = "";
			// null の手前までを有効データとする
			int i = 0; 
			// The scan stops at the first null; for example, ["a","b",null,"c"] gives info
			// ["a","b"].
			while(arystrData[i]!=null){
				i++;
			}
			InfoData = new String[i];
			for(int j=0; j < i; j++) {
				InfoData[j] = arystrData[j];
			}
			arystrData = InfoData;
			if(arystrData!=null){
				roGetDBinfo.info = arystrData;
			}
		}
			
			//////////////////////////////////////////////////////
			//DB切断、リターンクラスに戻り値セット
			//////////////////////////////////////////////////////			
		try {
			// The connection is closed on every path, including after an error.
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			log.fatal("Exception db.close = " + e.getMessage());
        }

        return roGetDBinfo;

	}



}
