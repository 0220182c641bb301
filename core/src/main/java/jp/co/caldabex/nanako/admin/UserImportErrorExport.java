/*
 * Offers the error rows that an earlier import step left in the session under ERR_DATA as a
 * downloadable CSV attachment, then records the export in the operation log. It runs after the
 * base controller's processRequest, takes the LOGIN user from the existing session, and writes
 * each stored string as one CRLF-terminated line.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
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
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * エラーCSVエクスポートコントローラ
 */
public class UserImportErrorExport extends CommonController {

	static Logger logger = Logger.getLogger(UserImportErrorExport.class.getName());

public UserImportErrorExport()throws Exception {
		super("UserImportErrorExport");

	}

public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)throws ServletException, IOException,SQLException,CommonException,Exception {

		// ベースアクションの実行
		super.processRequest(params, req, res, config);
		logger.debug(getClass().toString() + " :Start!");
		//リソースのロード
		ResourceBundle rb = ResourceBundle.getBundle("user", Utilities.getAdminLocale());


		//セッションの再生
		HttpSession session = req.getSession(false);
		// getSession(false) never creates a session, so a request without a session, or a session
		// without LOGIN, fails here with a NullPointerException.
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		// 権限取得
		int iAdminFlag = 0;
		String strLoginUser_ID = login.getUserID();
		String strWhere = Utils.makeWhereString(login.getGroupID());
		Privilege login_Privilege = new Privilege(strLoginUser_ID, strWhere);
		if (login_Privilege.isAdmin() || login_Privilege.isSubAdmin()) {
			iAdminFlag = 1;
		}

		//ファイル名の設定
		String strFilename = "err_user_csv_" + Utilities.getCal() + ".csv";
		// The same generated name goes into both the content type and the Content-disposition
		// header, so the browser saves the attachment under that name.
		res.setContentType("application/download;name=" + strFilename);
		res.addHeader("Content-disposition", "attachment;filename=" + strFilename);

		//エラーデータの取得
		List listErrData = (ArrayList) session.getAttribute("ERR_DATA");

		//出力
		PrintWriter out = res.getWriter();
		// ERR_DATA must be present; an empty list produces an empty file.
		for (int i = 0; i < listErrData.size(); i++) {
			// Each row is encoded to Shift_JIS bytes and read back as ISO-8859-1, which maps every
			// byte to one char; with no charset set, the writer uses ISO-8859-1 and emits those
			// same bytes, so a two-byte Shift_JIS character leaves as the original two bytes.
			String csvData = new String(((String) listErrData.get(i)).getBytes("SJIS"), "8859_1");
			out.print(csvData);
			out.print("\r\n");
		}
		// Closing the writer ends the download before the log entries are written.
		out.close();

		// ログファイルの出力
		logger.info( req.getRemoteAddr() +"," + login.getOrgLoginID());
		// The operation log message comes from the im.outputErrorData key in the user bundle for
		// the admin locale.
		LogManager.writeOperationLog( 2, new Timestamp(System.currentTimeMillis()),
		        "web", login.getOrgLoginID(), login.getGroupID(),
		        req.getRemoteAddr(), "OA0401", "OS0306", rb.getString("im.outputErrorData"));

	}
}
