/*
 * Shows the Windows tool download page. After the base controller's request handling, it copies
 * the SMXFORWIN_NAME_XP and SMXFORWIN_NAME_VISTA user properties into request attributes of the
 * same names and forwards to the download-list JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/*
 * Windows用ツールダウンロード一覧
 */
public class WinDownloadList extends CommonController {

	static Logger logger = Logger.getLogger(WinAttestationInput.class.getName());
	
	public WinDownloadList() throws Exception {
		super("WinDownloadList");
	}

	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res,
			ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString()+":Start!");

		req.setAttribute("SMXFORWIN_NAME_XP", Utilities.getUserProperty("SMXFORWIN_NAME_XP"));
		req.setAttribute("SMXFORWIN_NAME_VISTA", Utilities.getUserProperty("SMXFORWIN_NAME_VISTA"));
		
		ServletContext sc = config.getServletContext();
		// The JSP name is looked up under JSP.WIN_DOWNLOAD_LIST and prefixed with "/" because
		// ServletContext.getRequestDispatcher needs a context-relative path that starts with a
		// slash.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.WIN_DOWNLOAD_LIST")).forward(req, res);
	}
    
}
