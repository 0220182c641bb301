/*
 * Handles a request to fetch one backup file from a remote server named by the SERVER and FILEPATH
 * parameters. It runs a configured shell command that copies the file to a local path, streams
 * that local copy to the response as an attachment, deletes it with rm, and then writes an
 * operation log entry. The session timeout is switched off while this runs and restored in a
 * finally block. doCommand runs each command as an argument array, returns its standard output,
 * and turns any error text into a CommonException.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ErrorStreamReader;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class BackupDownload extends CommonController
{
	static Logger logger = Logger.getLogger(BackupDownload.class.getName());
	public BackupDownload() throws Exception
	{
		super("BackupDownload");
	}

	public void processRequest(Hashtable htSession, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception
	{
		super.processRequest(htSession, req, res, config);
		logger.debug((new StringBuilder()).append(getClass().toString()).append(" :Start!").toString());
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		String strForLogAction = "OA2602";
		String strForLogStatus = "OS0312";
		String strForLogOther = "";
		// The current timeout is saved so the finally block can restore it. A negative value means
		// the session never expires, so a long copy and download cannot lose the session partway
		// through.
		int iMaxInactiveInterval = session.getMaxInactiveInterval();
		session.setMaxInactiveInterval(-1);
		try
		{
		String strServer = (String)urlParameters.get("SERVER");
		String strFilePath = (String)urlParameters.get("FILEPATH");
		if(isNullOrEmpty(strServer))
			throw new CommonException("SYS019");
		if(isNullOrEmpty(strFilePath))
			throw new CommonException("SYS019");
		String strFilename = null;
		// The loop keeps only the last token of the path split on '/'. For example,
		// "/var/backup/db.tar" gives "db.tar". A path made only of slashes leaves strFilename
		// null.
		for(StringTokenizer tknFilename = new StringTokenizer(strFilePath, "/"); tknFilename.hasMoreTokens(); strFilename = tknFilename.nextToken());
		// The lookup key is the upper-cased server parameter plus "_FQDN". For example, "auth1"
		// becomes the key AUTH1_FQDN.
		String strServerName = Utilities.getUserProperty((new StringBuilder()).append(strServer.toUpperCase()).append("_FQDN").toString());
		String strGetBackup = Utilities.getUserProperty("get_backup_shell");
		String strLocalFile = Utilities.getUserProperty("LOCAL_FILE");
		// The local temporary name is the LOCAL_FILE property, an underscore and the bare file
		// name. It is reused for the download stream and for the later rm.
		strLocalFile = (new StringBuilder()).append(strLocalFile).append("_").append(strFilename).toString();
		// Arguments are passed separately so that request values are never split into extra arguments
		List cmdList = new ArrayList();
		// The configured command is split on whitespace, so the property may carry its own leading
		// arguments. The server FQDN, the remote path and the local path are then appended as the
		// last three arguments. String.valueOf turns a missing property into the text "null".
		for(StringTokenizer tknGetBackup = new StringTokenizer(String.valueOf(strGetBackup)); tknGetBackup.hasMoreTokens(); cmdList.add(tknGetBackup.nextToken()));
		cmdList.add(String.valueOf(strServerName));
		cmdList.add(strFilePath);
		cmdList.add(strLocalFile);
		String strRet = doCommand((String[])cmdList.toArray(new String[cmdList.size()]));
		logger.debug((new StringBuilder()).append("strRet:>>>").append(strRet).toString());
		res.setContentType((new StringBuilder()).append("application/download;name=").append(strFilename).toString());
		res.addHeader("Content-disposition", (new StringBuilder()).append("attachment;filename=").append(strFilename).toString());
		ServletOutputStream out = res.getOutputStream();
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(strLocalFile));
		try
		{
			// The copy goes one byte at a time, with buffering only on the input side.
			// strForLogOther is set only when the whole file has been written.
			int data;
			while((data = in.read()) != -1) 
				out.write(data);
			strForLogOther = (new StringBuilder()).append(strServerName).append(":").append(strFilename).toString();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// A copy failure only changes the logged status. Execution still continues to the
			// close and rm steps, and the error is not rethrown.
			strForLogStatus = "OE0507";
		}
		finally
		{
			try
			{
				in.close();
				out.close();
				in = null;
				out = null;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				strForLogStatus = "OE0507";
				in = null;
				out = null;
			}
		}
		// The local copy is removed whether or not streaming succeeded, because copy and close
		// errors are caught above.
		strRet = doCommand(new String[] {"rm", strLocalFile});
		logger.debug((new StringBuilder()).append("strRet:>>>").append(strRet).toString());
		}
		finally
		{
			// The original timeout is restored even when doCommand or the file open throws.
			session.setMaxInactiveInterval(iMaxInactiveInterval);
		}
		logger.info((new StringBuilder()).append(req.getRemoteAddr()).append(",").append(login.getOrgLoginID()).append(",").append(login.getGroupID()).toString());
		LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, strForLogOther);
	}

	/**
	 * The command is run as an array, so each element reaches the process as exactly one argument.
	 * The space-joined string is built only for logging. Standard output is read fully before the
	 * error text is checked. Any non-empty error text counts as failure, even if the process
	 * printed normal output.
	 */
	private String doCommand(String cmdArray[])
	throws CommonException
	{
		StringBuilder sbCommand = new StringBuilder();
		for(int i = 0; i < cmdArray.length; i++)
		{
			if(i > 0)
				sbCommand.append(" ");
			sbCommand.append(cmdArray[i]);
		}
		String strCommand = sbCommand.toString();
		try
		{
			int c;
			logger.info((new StringBuilder()).append("strCommand:>>>").append(strCommand).toString());
			Process process = Runtime.getRuntime().exec(cmdArray);
			ErrorStreamReader errReader = new ErrorStreamReader(process);
			StringBuffer sbStdOut = new StringBuffer();
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			while((c = br.read()) != -1) 
				sbStdOut.append((char)c);
			is.close();
			is = null;
			isr.close();
			isr = null;
			br.close();
			br = null;
			String strErr = errReader.getText();
			if(strErr.length() != 0)
			{
				logger.error((new StringBuilder()).append("COMMAND ERROR=[").append(strCommand).append("]--->").append(strErr).toString());
				throw new CommonException("SYS019");
			}
			else
			{
				return new String(sbStdOut);
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			throw new CommonException("SYS019", ex);
		}
		catch(InterruptedException ex)
		{
			// The interrupt flag is set again before wrapping, so code further up can still see
			// that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new CommonException("SYS019", ex);
		}
	}
}
