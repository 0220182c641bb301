/*
 * Sends the import error rows kept in the session under ERR_DATA back to the browser as a CSV
 * attachment, one entry per line. It needs the HTTP session and its LOGIN user to already exist.
 * After the CSV is written and the writer closed, it records the operator's address and login ID
 * and writes an operation log entry.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SpFedImportErrorExport extends CommonController {
	static Logger logger = Logger.getLogger(SpFedImportErrorExport.class.getName());

	public SpFedImportErrorExport() throws Exception{
		super("SpFedImportErrorExport");
	}
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, java.sql.SQLException, CommonException, Exception {
    	//パラメータ解析
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");
	    ResourceBundle rb = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

	    HttpSession session = req.getSession(false);
	    LoginUser login = (LoginUser)session.getAttribute("LOGIN");

	    // The file name has a fixed prefix, a suffix from Utilities.getCal(), and a .csv
	    // extension.
	    String strFilename = "err_id_mapping_csv_" + Utilities.getCal() + ".csv";

	    res.setContentType("application/download;name="  +strFilename );
	    // The attachment disposition makes the browser save the response as a file instead of
	    // showing it.
	    res.addHeader("Content-disposition", "attachment;filename=" + strFilename);

	    // Each element is taken to be one ready-made CSV line as a String; a missing list makes
	    // the loop below fail.
	    List listErrData = (List)session.getAttribute("ERR_DATA");

	    PrintWriter out = res.getWriter();
	    for (int i = 0; i < listErrData.size(); i++){
	    	// The line is encoded to Shift_JIS bytes and each byte becomes one ISO-8859-1 char.
	    	// The content type sets no charset, so the writer uses ISO-8859-1 and sends those
	    	// bytes out unchanged.
	    	String csvData = new String(((String)listErrData.get(i)).getBytes("SJIS"), "8859_1");
    		out.print(csvData);
    		// CRLF ends every line, including the last.
    		out.print("\r\n");
	    }
	    // Closing the writer commits the download before the logging below runs.
	    out.close();

		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());

	    //リクエスト情報をログに保存する
	    LogManager.writeOperationLog(
	    		(short)2,
	    		new Timestamp(System.currentTimeMillis()),
	    		"web",
	    		login.getOrgLoginID(),
	    		login.getGroupID(),
	    		req.getRemoteAddr(),
	    		"OA3805",
	    		"OS0306",
	    		rb.getString("im.outputErrorData")
	    );
	}
}
