/*
 * Builds the list of servers shown on the backup top page and forwards it to the JSP. A server
 * appears only if its *_SVR property exists, and that property's value is its display name. The
 * order is auth1, auth2, then each GSB server, then isb1 and isb2. svrParams and svrNames are
 * parallel arrays, so index i in one matches index i in the other.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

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

public class BackupTop extends CommonController
{
	static Logger logger = Logger.getLogger(BackupTop.class.getName());

	public BackupTop() throws Exception
	{
		super("BackupTop");
	}

	public void processRequest(Hashtable htSession, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception
	{
		super.processRequest(htSession, req, res, config);
		logger.debug((new StringBuilder()).append(getClass().toString()).append(" :Start!").toString());
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		String keyAuthSvr[] = {"AUTH1_SVR", "AUTH2_SVR"};
		// Both GSB arrays are indexed up to GSB_SVR_CNT below, so each must hold at least that
		// many entries.
		String keyGsbSvr[] = Utilities.getGsbSvrNameKeys("_SVR", true);
		String keyIsbSvr[] = {"ISB1_SVR", "ISB2_SVR"};
		String strAuthSvr[] = {"auth1", "auth2"};
		String strGsbSvr[] = Utilities.getGsbSvrNameKeys("", false);
		String strIsbSvr[] = {"isb1", "isb2"};
		List keyList = new ArrayList();
		List paramList = new ArrayList();
		List nameList = new ArrayList();
		for(int i = 0; i < 2; i++)
			if(Utilities.getUserProperty(keyAuthSvr[i]) != null)
			{
				keyList.add(keyAuthSvr[i]);
				paramList.add(strAuthSvr[i]);
				nameList.add(Utilities.getUserProperty(keyAuthSvr[i]));
			}

		int gsbSvrCnt = 0;
		// A missing or non-numeric GSB_SVR_CNT throws NumberFormatException, and the page is not
		// shown.
		gsbSvrCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
		for(int i = 0; i < gsbSvrCnt; i++)
			if(Utilities.getUserProperty(keyGsbSvr[i]) != null)
			{
				keyList.add(keyGsbSvr[i]);
				paramList.add(strGsbSvr[i]);
				nameList.add(Utilities.getUserProperty(keyGsbSvr[i]));
			}

		for(int i = 0; i < 2; i++)
			if(Utilities.getUserProperty(keyIsbSvr[i]) != null)
			{
				keyList.add(keyIsbSvr[i]);
				paramList.add(strIsbSvr[i]);
				nameList.add(Utilities.getUserProperty(keyIsbSvr[i]));
			}

		int cnt = nameList.size();
		String svrNames[] = new String[cnt];
		String svrParams[] = new String[cnt];
		// Names and parameter tokens were added in pairs, so copying them by the same index keeps
		// each display name with its token. If a token such as "auth1" is sent back as SERVER,
		// BackupDownload upper-cases it into the key AUTH1_FQDN.
		for(int i = 0; i < cnt; i++)
		{
			svrNames[i] = (String)nameList.get(i);
			svrParams[i] = (String)paramList.get(i);
		}

		req.setAttribute("REQ_SVR_KEY", svrParams);
		req.setAttribute("REQ_SVR_NAME", svrNames);
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher((new StringBuilder()).append("/").append(Utilities.getJSPName("JSP.BACKUP_TOP")).toString()).forward(req, res);
		logger.info((new StringBuilder()).append(req.getRemoteAddr()).append(",").append(login.getOrgLoginID()).toString());
	}
}
