/*
 * Base controller for service registration that rebuilds a list file of reachable host, protocol
 * and port entries and pushes it to two servers. processRequest must run first: it stores the
 * session, the logged-in user and the OPERATION parameter in fields that createListFile and its
 * helpers use for logging. createListFile reads the active service rows, groups consecutive rows
 * by host and then protocol, merges each group's ports through comparePort and writes one line per
 * merged entry. If the file was written, it runs the two backup commands, then the two copy
 * commands unless both servers' backups failed. It leaves an HTML error fragment in errMsg for
 * getErrMsg.
 */
package jp.co.caldabex.nanako.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.ServiceControlInfo;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * サービス情報登録画面
 * Controller
 */
public class ServiceRegist extends CommonController {

	static Logger logger = Logger.getLogger(ServiceRegist.class);

	/**
	 * Filled by processRequest and read later by createListFile, doBackup and doScp when they
	 * write operation logs.
	 */
	HttpSession session;
	LoginUser login;
	String strOperation;
	String strForLogAction = "";
	/**
	 * Overwritten with each failure's status code just before that failure is logged.
	 */
	String strForLogStatus = "";
	
	//LST file create check
	private String errMsg = "";
	/**
	 * Distinct server names whose backup or copy command failed; its size decides whether copying
	 * runs and which error message is built.
	 */
	ArrayList list = new ArrayList();

	public ServiceRegist() {
	}

	public ServiceRegist(String strClassName) throws Exception {
		super(strClassName);
	}

	@Override
	public void processRequest(
		Hashtable hParameters,
		HttpServletRequest req,
		HttpServletResponse res,
		ServletConfig config
	) throws ServletException, IOException, SQLException, CommonException, ValidationException, Exception {
		
		super.processRequest(hParameters, req, res, config);

		session = req.getSession(false);
		login = (LoginUser) session.getAttribute("LOGIN");

		// urlParameters is an inherited field read after the superclass call.
		strOperation = (String) urlParameters.get("OPERATION");
	}

	public void createListFile(HttpServletRequest req) throws jp.co.caldabex.util.CommonException, Exception {
		String strFilePath 	= null;
		String strFileName 	= null;
		
		try {
			// Directory and file name come from user properties. FileOutputStream truncates or
			// creates the file, so an empty query result leaves an empty file.
			strFilePath = Utilities.getUserProperty("dataFilesDir");
			strFileName = Utilities.getUserProperty("isbFileName");
		
			File filePath = new File(strFilePath );
			FileOutputStream fos = new FileOutputStream( new File( filePath, strFileName ));
		
			// GROUP BY removes duplicate host/protocol/port triples. ORDER BY keeps the rows of
			// one host and protocol next to each other, which the grouping loop below relies on;
			// the order of ports within a pair is not fixed.
			String strQuery =
				"select sc.HOST_NAME,si.PROTCOL_NAME,si.PORT_NO " +
				"from service_control sc,service_info si,service_group sg " +
				"where (sc.SERVICE_NO=si.SERVICE_NO) " +
				"and (sc.SCL_GROUP=sg.SCL_GROUP) " +
				"and (sc.DELETE_FLAG!='1') " +
				"and (si.DELETE_FLAG!='1') " +
				"and (sg.INVALID_FLAG!='1') " +
				"group by sc.HOST_NAME,si.PROTCOL_NAME,si.PORT_NO " +
				"order by sc.HOST_NAME,si.PROTCOL_NAME";
			ServiceControlInfo service_ctl_info = null;
			service_ctl_info = new ServiceControlInfo(strQuery);
			if( service_ctl_info != null && service_ctl_info.size() > 0){
				service_ctl_info.beforeFirst();
				Vector vcCache = new Vector(); 
				Vector vcTemp = new Vector();
				// Current host and protocol of the group being built; vcTemp holds that group's
				// merged ports and vcCache the finished output lines.
				String strCrtHN = null;
				String strCrtPN = null;
				while(service_ctl_info.next()){
					String strHN 	= service_ctl_info.getString("HOST_NAME"); 
					String strPN 	= service_ctl_info.getString("PROTCOL_NAME");
					String strPort 	= service_ctl_info.getString("PORT_NO");
					// On the first row both are null, so they take this row's values and the row
					// falls through to comparePort on the empty vcTemp, which adds the port.
					if( strCrtHN == null ){
						strCrtHN = strHN;
					}
					if( strCrtPN == null ){
						strCrtPN = strPN;
					}

					// A host change flushes the previous group and starts the new one with this
					// port as is, without merging.
					if( !strHN.equals(strCrtHN)){
						for( int i=0;i<vcTemp.size();i++){
							vcCache.addElement(createLine(strCrtHN, strCrtPN, (String)vcTemp.get(i)));
						}
						vcTemp.clear();
						vcTemp.addElement(strPort);
						strCrtHN = strHN;
						strCrtPN = strPN;
					}else if( !strPN.equals(strCrtPN)){
						for( int i=0; i<vcTemp.size();i++){
							vcCache.addElement(createLine(strCrtHN, strCrtPN, (String)vcTemp.get(i)));
						}
						vcTemp.clear();
						vcTemp.addElement(strPort);
						strCrtPN = strPN;
					}else{
						comparePort(strPort, vcTemp);
					}
				}
				
				// The last group is never flushed inside the loop. Example: rows (h1,tcp,"80"),
				// (h1,tcp,"1000 2000"), (h1,udp,"53") give "tcp h1 80", "tcp h1 1000 2000", "udp
				// h1 53".
				for( int i=0;i<vcTemp.size();i++){
					vcCache.addElement(createLine(strCrtHN, strCrtPN, (String)vcTemp.get(i)));
				}
				for( int i=0;i<vcCache.size();i++){
					// getBytes() encodes with the platform default charset.
					byte[] b = ((String)vcCache.get(i)).getBytes();
					fos.write(b);
				}
			}
			fos.close();
		} catch (SQLException ex) {
			logger.error("create file error!!");
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			// A null argument selects the file-generation failure message. A non-empty errMsg then
			// skips the backup and copy step below.
			setErrMsg(null);
		} catch (CommonException comex) {
			logger.error("create file error!!");
			comex.printStackTrace();
			logger.error(req.getRemoteAddr() + "," + comex.getMessage());
			setErrMsg(null);
		} catch (Exception ex) {
			logger.error("create file error!!");
			ex.printStackTrace();
			
			// Only this branch writes an operation log. Its detail is the directory and file name
			// joined with no separator added.
			strForLogStatus = "OE0402";
			LogManager.writeOperationLog(
				2,
				new Timestamp(System.currentTimeMillis()),
				"web",
				login.getOrgLoginID(),
				login.getGroupID(),
				req.getRemoteAddr(),
				strForLogAction,
				strForLogStatus,
				strFilePath + strFileName
			);
			setErrMsg(null);
		}

		if( errMsg.length() == 0 ){
			doBackup(req, login);
			// Backups run first. Copying is skipped only when two distinct server names were
			// recorded; if both name lookups fall back to "ISB", the list holds one entry and
			// copying still runs.
			if( list.size() != 2 ){
				doScp(req, login);
			}
			if( list.size() != 0 ){
				setErrMsg(list);
			}
		}
	}

	// Merges a port or "from to" port range into the ports collected in vcTemp
	private void comparePort( String strPort ,Vector vcTemp ){
		int iPortFrom 	= 0;
		int iPortTo		= 0;
		if( strPort == null || strPort.equals("")){
			vcTemp.clear();
			vcTemp.addElement(strPort);
		}else{
			StringTokenizer tknPort = new StringTokenizer( strPort, " " );
			if( tknPort.hasMoreTokens()){
				iPortFrom = Integer.parseInt(tknPort.nextToken());
			}
			if( tknPort.hasMoreTokens()){
				iPortTo = Integer.parseInt(tknPort.nextToken());
			}
		}

		boolean flag = true;
		for( int i=0;i<vcTemp.size();i++){			
			String strComp 	= (String)vcTemp.get(i);
			int iCompFrom 	= 0;
			int iCompTo		= 0;

			if( strComp == null || strComp.equals("")){
				flag = false;
				break;
			}else{
				StringTokenizer tknComp = new StringTokenizer( strComp, " " );
				if( tknComp.hasMoreTokens()){
					iCompFrom = Integer.parseInt(tknComp.nextToken());
				}
				if( tknComp.hasMoreTokens()){
					iCompTo = Integer.parseInt(tknComp.nextToken());
				}
			}

			// For a single port only iPortFrom is set, so the code compares the raw string with a
			// single entry and parses it against a range.
			if( strPort.indexOf(' ') == -1 ){
				if( strComp.indexOf(' ') == -1 ){
					if( strPort.equals(strComp)){
						flag = false;
						break; 
					}
				}else{
					int iPort = Integer.parseInt(strPort);
					if(( iCompFrom <= iPort ) && (iPort <= iCompTo)){
						flag = false;
						break;
					}
				}				 
			}else{
				if( strComp.indexOf(' ') == -1 ){
					int iComp = Integer.parseInt(strComp);
					if(( iPortFrom <= iComp ) && (iComp <= iPortTo)){
						vcTemp.remove(i);
					}
				}else{
					if(( iPortTo < iCompFrom ) || (iCompTo < iPortFrom)){
						// ranges do not overlap
					}else{
						int iUpdFrom = iCompFrom;
						int iUpdTo = iCompTo;
						if( iPortFrom < iCompFrom ){
							iUpdFrom = iPortFrom;
						}
						if( iCompTo < iPortTo ){
							iUpdTo = iPortTo;
						}
						String strUpdPort = String.valueOf(iUpdFrom)+" "+String.valueOf(iUpdTo);
						vcTemp.set(i, strUpdPort);
						// No break here, so the new range is still compared with later entries and
						// is not appended.
						flag = false;
					}					
				}
			}
		}

		if( flag ){
			vcTemp.addElement(strPort);
		}		
	}
	
	/**
	 * Builds "protocol host port\n", or "protocol host\n" when the port is null or empty.
	 */
	private String createLine( String strHost, String strProtocol, String strPort ){
		StringBuffer sbLine = new StringBuffer();
		
		sbLine.append(strProtocol);
		sbLine.append(" ");
		sbLine.append(strHost);
		if(( strPort != null) && !strPort.equals("")){
			sbLine.append(" ");
			sbLine.append(strPort);
		}
		sbLine.append("\n");

		return sbLine.toString();
	}
	
	/**
	 * Each command's CommonException is caught, so the second server is still tried. A failure
	 * logs status OE0403 and records that server's name; other exceptions propagate to the caller.
	 */
	private void doBackup(HttpServletRequest req, LoginUser login) throws jp.co.caldabex.util.CommonException, Exception{
		CommandManager commandManager = CommandManager.getInstance();
		String strRet 	= null;
		String strCommand = null;
		int iRepeat = 2;
		String[] strScpCommandName = { "isb1_bak", "isb2_bak" };
		
		for( int i=0;i<iRepeat;i++){
			try {
				strCommand = strScpCommandName[i];
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);
			}
			catch (CommonException comex) {
				logger.error("isb" + (i+1) + " backup error!!");
				comex.printStackTrace();
				strForLogStatus = "OE0403";
				LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					strCommand
				);
				setSvrName(getIsbSvrName(i+1));
			}
		}
	}
	
	/**
	 * Same pattern as doBackup with the copy commands, logging status OE0404 on failure.
	 */
	private void doScp(HttpServletRequest req, LoginUser login) throws jp.co.caldabex.util.CommonException, Exception {
		CommandManager commandManager = CommandManager.getInstance();
		String strRet 	= null;
		String strCommand = null;
		int iRepeat = 2;
		String[] strScpCommandName = { "isb1_scp", "isb2_scp" };
		
		for( int i=0;i<iRepeat;i++){
			try {
				strCommand = strScpCommandName[i];
				strRet = commandManager.doExecute(strCommand);
				logger.debug(strCommand + ":--->" + strRet);
			}
			catch (CommonException comex) {
				logger.error("isb" + (i+1) + " scp error!!");
				comex.printStackTrace();
				strForLogStatus = "OE0404";
				LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					strCommand
				);
				setSvrName(getIsbSvrName(i+1));
			}
		}
	}

	/**
	 * Replaces errMsg with an HTML table-row fragment: null gives the file-generation message, and
	 * a list gives an update-failure header plus one line per server name.
	 */
	private void setErrMsg( ArrayList serverNameList ){
		StringBuffer sbErrMsg = new StringBuffer();
		if( serverNameList == null ){
			sbErrMsg.append("<tr><td align=\"center\"><hr><font color='#ff2222' class=\"text02\">");
			sbErrMsg.append("lst\u30d5\u30a1\u30a4\u30eb\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
			sbErrMsg.append("<br></font></td></tr>");
		}else{
			sbErrMsg.append("<tr><td align=\"center\"><hr><font color='#ff2222' class=\"text02\">");
			sbErrMsg.append("ISB\u304c\u3001lst\u30d5\u30a1\u30a4\u30eb\u306e\u66f4\u65b0\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
			sbErrMsg.append("<br></font>");

			for(int i=0;i<serverNameList.size();i++){
				sbErrMsg.append("<font color='#000000' class=\"text01\">");
				sbErrMsg.append(serverNameList.get(i));
				sbErrMsg.append("\u306elst\u30d5\u30a1\u30a4\u30eb\u66f4\u65b0\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
				sbErrMsg.append("</font><br>");
			}
			sbErrMsg.append("<hr></td></tr>");
		}
		errMsg = sbErrMsg.toString();
	}
	
	/**
	 * Empty until a failure message is set; otherwise the HTML fragment from setErrMsg.
	 */
	protected String getErrMsg(){
		return errMsg;
	}
	
	/**
	 * Adds the name only if no equal entry exists, so each server appears once however many of its
	 * commands fail.
	 */
	private void setSvrName( String name ){
		for(int i=0;i<list.size();i++){
			if(list.get(i).equals(name)){
				return;
			}
		}
		list.add(name);
	}

	/**
	 * Reads property ISB<i>_SVR; if the lookup throws CommonException the default "ISB" is
	 * returned.
	 */
	private String getIsbSvrName( int i ){
		String name = "ISB";
		try {
			name = Utilities.getUserProperty("ISB" + i + "_SVR");
		} catch (CommonException e) {
			logger.error("isb" + i + " server name get error!!");
			e.printStackTrace();
		}
		
		return name;
	}
}
