/*
 * Servlet step that returns the caller's own alias data. It reads alias, func and fdom, and
 * accepts only func "getOwnAlias"; any other value gives status 2. The group ID and SQL where
 * fragment are derived from the alias, and the converted login ID is passed to getDBinfo. The
 * returned status is 41 when no data is found, 92 when the database is down or unreachable, and 91
 * for other failures.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.RO_getDBinfo;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;

/**
* Alias Tbl ログインIDに対する、自分自身のデータを
* 取得するためのサーブレット
*/

public class GetDBinfoSvr extends AuthServer
{


	protected RO_interface serverTran(HttpServletRequest request,HttpServletResponse response)
	throws ServletException, IOException
	{
		//リターンクラス生成
		RO_getDBinfo roGetDBinfo = new RO_getDBinfo();

		String LoginID = request.getParameter("alias");		// ログインID
		//取引種名
		String Func = request.getParameter("func");
		String fromDomain = request.getParameter("fdom");


		// モジュール共通
		int GroupID = Utils.convGroupID(LoginID, NanakoDB.strReslmSeparator);
		// The where fragment restricts the lookup to the group encoded in the login.
		String strWhere = Utils.makeWhereString(GroupID);

		
		if (LOGGER_DEBUG) {
			log.debug("alias=" + LoginID + ", func=" + Func + ", fdom=" + fromDomain);
		}

		boolean	exceptionflag = false;
		boolean	errorflag = false;


		//////////////////////////////////////////////////////
		//DB接続
		//////////////////////////////////////////////////////			
		NanakoDB db = null;

		try
		{

			try
			{
				db = new NanakoDB();
			}
			catch(CommonException ce)
			{
				db = null;
				// db stays null, so the SQLException handler below reports the server-down code
				// 92.
				throw new SQLException(ce.getMessage());
			}

			//////////////////////////////////////////////////////
			//自分のアカウントのみＯＫを返す
			//////////////////////////////////////////////////////			
			if (Func.equals("getOwnAlias")) {

				roGetDBinfo.info =
						db.getDBinfo(
								Utils.convLoginID(LoginID, NanakoDB.strReslmSeparator),
								strWhere,
								Func);
			// When there is no data, an empty array is returned so the client never receives a
			// null info.
			if (roGetDBinfo.info == null) {
				errorflag = true;
				roGetDBinfo.status = 41;
				roGetDBinfo.emsg = "EM_ALIAS";
				roGetDBinfo.info = new String[0];
			}
			} else {
				errorflag = true;
				roGetDBinfo.status = 2;
				roGetDBinfo.emsg = "EM_PARAM";
			}

		} catch (SQLException sqe) {
			log.fatal("SQLException DB = " + sqe.getMessage());
			if(db == null){
				roGetDBinfo.status = 92;
				roGetDBinfo.emsg = "EM_DB_SVR_DN";
			}else if(db.isDBServerDownErrCode(sqe)){
				roGetDBinfo.status = 92;
				roGetDBinfo.emsg = "EM_DB_SVR_DN";
			}else{
				roGetDBinfo.status = 91;
				roGetDBinfo.emsg = "EM_DB_ACCESS";
			}

			sqe.printStackTrace();
		} catch (Exception e) {
			log.fatal("Exception DB = " + e.getMessage());
			exceptionflag = true;
			roGetDBinfo.status = 91;
			// The generic handler puts the raw exception message into emsg instead of a message
			// key.
			roGetDBinfo.emsg = "Exception DB = " + e.getMessage();
		}
		if (!exceptionflag && !errorflag) {
			roGetDBinfo.status = 0;
			roGetDBinfo.emsg = "";
		}


		//////////////////////////////////////////////////////
		//DB切断
		//////////////////////////////////////////////////////			
		try
		{
			if (db != null)
			{
				db.close();
			}
			
        } catch (Exception e) {
            log.fatal("Exception db.close = " + e.getMessage());
        }
		return roGetDBinfo;
	}


	
}
