/*
 * Sends a Windows tool file, picked by the WIN_FLAG request parameter, to the logged-in user as an
 * attachment, then writes an operation log entry. processRequest runs the superclass processing
 * first and then reads WIN_FLAG from urlParameters. It resolves the file path from user
 * properties, takes the final "/"-separated token as the download name and copies the file byte by
 * byte to the response. The log status starts as a success code and switches to an error code if
 * copying or closing fails.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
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
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/*
 * Windows用ツール ダウンロード
 */
public class WinDownload extends CommonController {

	static Logger logger = Logger.getLogger(WinDownload.class.getName());

	public WinDownload() throws Exception {
		super("WinDownload");
	}

	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, SQLException, CommonException, Exception {

		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + " :Start!");
		
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		/** Operation Log */
		String strForLogAction = "OA3303";
		String strForLogStatus = "OS0312";
		String strForLogOther = "";
		
		int iMaxInactiveInterval = session.getMaxInactiveInterval();

		String download_flag = (String)urlParameters.get("WIN_FLAG");
		String strFilePath = null;
		// "0" selects the XP path and "1" the Vista path; any other value leaves the path null,
		// which the next check turns into SYS019.
		if(download_flag.equals("0")) {
			strFilePath = Utilities.getUserProperty("SMXFORWIN_PATH_XP");
		} else if(download_flag.equals("1")) {
			strFilePath = Utilities.getUserProperty("SMXFORWIN_PATH_VISTA");
		}
		
		if(isNullOrEmpty(strFilePath)) throw new CommonException("SYS019");
		
		String strFilename = null;
		// Keeps the last token, so "/opt/tools/setup.exe" gives "setup.exe"; a path with no "/" is
		// used whole.
		StringTokenizer tknFilename = new StringTokenizer(strFilePath,"/");
		while(tknFilename.hasMoreTokens()){
			strFilename = tknFilename.nextToken();
		}
		logger.debug("Download For " + strFilename);

		FileInputStream InputFile = null;
		try {
			InputFile = new FileInputStream(strFilePath);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS019",ex);
		}

		// ダウンロード中はセッションのタイムアウトをなしにする
		session.setMaxInactiveInterval(-1);

		res.setContentType("application/download;name=" +strFilename);
		res.addHeader("Content-disposition", "attachment;filename=" + strFilename);

		ServletOutputStream out = res.getOutputStream();

		BufferedInputStream in = new BufferedInputStream(InputFile);

		try {
			int data;
			try {
		        while((data = in.read()) != -1) {
		            out.write(data);
		        }

				// The filename is logged only after the whole file has been copied; on failure the
				// log carries an empty string.
				strForLogOther = strFilename;
			} catch (Exception ex) {
				ex.printStackTrace();
				strForLogStatus = "OE0507";
				logger.debug(this.getClass().toString() + "：File Write Failed!");
			}
			
		} finally {
			try {
				in.close();
				out.close();
				in = null;
				out = null;
			} catch (Exception ex) {
				ex.printStackTrace();
				// A close failure also marks the log entry as an error.
				strForLogStatus = "OE0507";
				logger.debug(this.getClass().toString() + "：File Closed\u3000Failed!");
				in = null;
				out = null;
			} finally {
				in = null;
				out = null;
			}
	    }

		// Puts back the timeout saved before the download, once no exception has escaped the steps
		// above.
		session.setMaxInactiveInterval(iMaxInactiveInterval);

		logger.info(req.getRemoteAddr()+","+login.getOrgLoginID()+","+login.getGroupID());

		LogManager.writeOperationLog(
				2, 
				new java.sql.Timestamp(System.currentTimeMillis()), 
				"web", 
				login.getOrgLoginID(), 
				login.getGroupID(), 
				req.getRemoteAddr(), 
				strForLogAction, 
				strForLogStatus, 
				strForLogOther);		
	}

}
