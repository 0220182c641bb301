/*
 * Runs a capacity-check command for each configured server through CommandManager and parses each
 * output line into a table of display values. It then forwards those rows, plus an archive-button
 * flag derived from the user's privileges, to the capacity JSP. Servers are gathered in the same
 * order as on the backup pages: auth, GSB, then ISB. If one server fails, that server gets a blank
 * row instead of the whole page failing.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CSVTokenizer;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class CapacityCheck extends CommonController
{
	static Logger logger = Logger.getLogger(CapacityCheck.class.getName());
	public CapacityCheck() throws Exception
	{
		super("CapacityCheck");
	}

	public void processRequest(Hashtable htSession, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception
	{
		super.processRequest(htSession, req, res, config);
		logger.debug((new StringBuilder()).append(getClass().toString()).append(" :Start!").toString());
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		CommandManager commandManager = CommandManager.getInstance();
		String strAuthName[] = {"AUTH1_SVR", "AUTH2_SVR"};
		String strGsbName[] = Utilities.getGsbSvrNameKeys("_SVR", true);
		String strIsbName[] = {"ISB1_SVR", "ISB2_SVR"};
		String strAuthCmd[] = {"capacity_check_auth1", "capacity_check_auth2"};
		String strIsbCmd[] = {"capacity_check_isb1", "capacity_check_isb2"};
		List nameList = new ArrayList();
		List cmdList = new ArrayList();
		int gsbSvrCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
		for(int i = 0; i < 2; i++)
			if(Utilities.getUserProperty(strAuthName[i]) != null)
			{
				nameList.add(Utilities.getUserProperty(strAuthName[i]));
				cmdList.add(strAuthCmd[i]);
			}

		for(int i = 0; i < gsbSvrCnt; i++)
			if(Utilities.getUserProperty(strGsbName[i]) != null)
			{
				// GSB helpers take a 1-based server number, while the key array is 0-based, so i +
				// 1 is passed.
				nameList.add(Utilities.getGsbSvrName("_SVR", i + 1));
				cmdList.add(Utilities.getGsbPropertyKey("CMD_capacity_check_gsb", i + 1, false));
			}

		for(int i = 0; i < 2; i++)
			if(Utilities.getUserProperty(strIsbName[i]) != null)
			{
				nameList.add(Utilities.getUserProperty(strIsbName[i]));
				cmdList.add(strIsbCmd[i]);
			}

		int svrCnt = nameList.size();
		String strRet = null;
		Vector vecRet = new Vector();
		// Any CommonException from the command or from Analyze falls back to EmptyAnalyze. This
		// keeps one row per server, in order.
		for(int i = 0; i < svrCnt; i++)
			try
			{
				strRet = commandManager.doExecute((String)cmdList.get(i));
				logger.debug((new StringBuilder()).append((String)cmdList.get(i)).append(":--->").append(strRet).toString());
				vecRet.addElement(Analyze((String)nameList.get(i), strRet));
			}
			catch(CommonException comex)
			{
				comex.printStackTrace();
				vecRet.addElement(EmptyAnalyze((String)nameList.get(i)));
			}

		String strLogin_User_ID = login.getUserID();
		// Privileges are resolved for the user ID, restricted by a WHERE clause built from the
		// user's group. Only the log.archive_btn bit is passed on, under ARCHIVE_BTN.
		String strWhere = Utils.makeWhereString(login.getGroupID());
		Privilege login_Privilege = new Privilege(strLogin_User_ID, strWhere);
		BitSet privilegeBitset = login_Privilege.getBitset();
		Hashtable htBitset = new Hashtable();
		DisplayPrivilege display_privilege = new DisplayPrivilege();
		htBitset.put("ARCHIVE_BTN", display_privilege.getValid("log.archive_btn", privilegeBitset));
		req.setAttribute("DISPLAY", htBitset);
		req.setAttribute("RET", vecRet);
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher((new StringBuilder()).append("/").append(Utilities.getJSPName("JSP.CAPACITY_CHECK")).toString()).forward(req, res);
		logger.info((new StringBuilder()).append(req.getRemoteAddr()).append(",").append(login.getOrgLoginID()).toString());
	}

	/**
	 * Uses the same keys as Analyze, with empty strings, so the JSP can render a failed server
	 * without null checks.
	 */
	private Hashtable EmptyAnalyze(String strName)
	{
		Hashtable htRet = new Hashtable();
		htRet.put("SERVER_NAME", strName);
		htRet.put("DB_USED", "");
		htRet.put("REST_CAPA", "");
		htRet.put("USED_PCNT", "");
		htRet.put("OTHER_CAPA", "");
		htRet.put("REST_PCNT", "");
		htRet.put("USED_BAR", "");
		htRet.put("REST_BAR", "");
		return htRet;
	}

	/**
	 * Expects at least seven CSV fields in this order: alert flag, full capacity, DB used, other,
	 * remaining, used percent, remaining percent. Fewer fields give SYS019, and null output gives
	 * SYS020. The alert flag and full capacity are only logged.
	 */
	private Hashtable Analyze(String strName, String strRet)
	throws CommonException
	{
		Hashtable htRet = new Hashtable();
		if(strRet != null)
		{
			CSVTokenizer tknRet = new CSVTokenizer(strRet);
			String strDB_Used;
			String strOther_Capa;
			String strRest_Capa;
			String strUsed_Pcnt;
			String strRest_Pcnt;
			try
			{
				String strAlert_Flag = tknRet.nextToken();
				String strFull_Capa = tknRet.nextToken();
				strDB_Used = tknRet.nextToken();
				strOther_Capa = tknRet.nextToken();
				strRest_Capa = tknRet.nextToken();
				strUsed_Pcnt = tknRet.nextToken();
				strRest_Pcnt = tknRet.nextToken();
				logger.debug((new StringBuilder()).append("strAlert_Flag :").append(strAlert_Flag).toString());
				logger.debug((new StringBuilder()).append("strFull_Capa  :").append(strFull_Capa).toString());
				logger.debug((new StringBuilder()).append("strDB_Used    :").append(strDB_Used).toString());
				logger.debug((new StringBuilder()).append("strOther_Capa :").append(strOther_Capa).toString());
				logger.debug((new StringBuilder()).append("strRest_Capa  :").append(strRest_Capa).toString());
				logger.debug((new StringBuilder()).append("strUsed_Pcnt  :").append(strUsed_Pcnt).toString());
				logger.debug((new StringBuilder()).append("strRest_Pcnt  :").append(strRest_Pcnt).toString());
			}
			catch(NoSuchElementException ex)
			{
				logger.error((new StringBuilder()).append("capacity_check.sh:--->").append(strRet).toString());
				throw new CommonException("SYS019");
			}
			String strUsed_Bar;
			try
			{
				// Bar width is the percentage doubled after removing "%". For example, "37%" gives
				// 74, so 100% maps to 200. Unparseable text gives "0" instead of failing the row.
				strUsed_Bar = String.valueOf(Integer.parseInt(strUsed_Pcnt.replaceAll("%", "").trim()) * 2);
			}
			catch(Exception e)
			{
				logger.error((new StringBuilder()).append("UsedBar:").append(e.toString()).toString());
				strUsed_Bar = "0";
			}
			String strRest_Bar;
			try
			{
				strRest_Bar = String.valueOf(Integer.parseInt(strRest_Pcnt.replaceAll("%", "").trim()) * 2);
			}
			catch(Exception e)
			{
				logger.error((new StringBuilder()).append("RestBar:").append(e.toString()).toString());
				strRest_Bar = "0";
			}
			htRet.put("SERVER_NAME", strName);
			htRet.put("DB_USED", CommaSeparetor(strDB_Used));
			htRet.put("REST_CAPA", CommaSeparetor(strRest_Capa));
			htRet.put("USED_PCNT", strUsed_Pcnt);
			htRet.put("OTHER_CAPA", CommaSeparetor(strOther_Capa));
			htRet.put("REST_PCNT", strRest_Pcnt);
			htRet.put("USED_BAR", strUsed_Bar);
			htRet.put("REST_BAR", strRest_Bar);
			return htRet;
		}
		else
		{
			logger.error("Error!! : capacity_check.sh do not execute!!");
			throw new CommonException("SYS020");
		}
	}

	private String convertKtoM(String param)
	{
		if(!isNullOrEmpty(param))
		{
			int kb = Integer.parseInt(param);
			if(kb == 0)
				return "0";
			int mb = kb / 1000;
			int amari = kb % 1000;
			if(amari != 0)
				mb++;
			return String.valueOf(mb);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Splits a digit string into groups of three counted from the right and adds each group to a
	 * CSVFormatter. For example, "1234567" gives the groups 1, 234 and 567, and "123456" gives 123
	 * and 456. Strings of three characters or fewer stay as one item. An empty or null input gives
	 * "".
	 */
	private String CommaSeparetor(String param)
	{
		if(!isNullOrEmpty(param))
		{
			CSVFormatter csvf = new CSVFormatter();
			int iRemain = param.length() % 3;
			if(iRemain != 0)
				csvf.addItem(param.substring(0, iRemain));
			int iCount = param.length() / 3;
			for(int i = 0; i < iCount; i++)
				csvf.addItem(param.substring(iRemain + 3 * i, iRemain + 3 * (i + 1)));

			return csvf.getLine();
		}
		else
		{
			return "";
		}
	}
}
