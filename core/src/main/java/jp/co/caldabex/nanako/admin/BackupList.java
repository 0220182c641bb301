/*
 * Checks the SERVER and FILEPATH parameters, splits FILEPATH into one trimmed path per line, and
 * forwards the server and the path list to the backup list JSP. A missing parameter stops the
 * request with CommonException before anything is forwarded.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class BackupList extends CommonController
{
	static Logger logger = Logger.getLogger(BackupList.class.getName());
	public BackupList() throws Exception
	{
		super("BackupList");
	}

	public void processRequest(Hashtable htSession, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception
	{
		super.processRequest(htSession, req, res, config);
		logger.debug((new StringBuilder()).append(getClass().toString()).append(" :Start!").toString());
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		String strServer = (String)urlParameters.get("SERVER");
		String strFilePath = (String)urlParameters.get("FILEPATH");
		if(isNullOrEmpty(strServer))
			throw new CommonException("SYS019");
		if(isNullOrEmpty(strFilePath))
			throw new CommonException("SYS019");
		Vector vecFilePath = new Vector();
		String strTemp = null;
		// StringTokenizer treats a run of newlines as one delimiter, so blank lines produce no
		// token. trim then strips a trailing carriage return. For example, "a\r\n\r\nb" yields
		// ["a", "b"].
		for(StringTokenizer tknFilePath = new StringTokenizer(strFilePath, "\n"); tknFilePath.hasMoreTokens();)
		{
			strTemp = tknFilePath.nextToken();
			if(isNullOrEmpty(strTemp))
				throw new CommonException("SYS019");
			vecFilePath.addElement(strTemp.trim());
		}

		req.setAttribute("SERVER", strServer);
		req.setAttribute("FILEPATH", vecFilePath);
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher((new StringBuilder()).append("/").append(Utilities.getJSPName("JSP.BACKUP_LIST")).toString()).forward(req, res);
		// The access line is logged only after the forward returns, so a failing forward leaves no
		// entry.
		logger.info((new StringBuilder()).append(req.getRemoteAddr()).append(",").append(login.getOrgLoginID()).toString());
	}
}
