/*
 * Sends the users of one profile group to the browser as a CSV download, one user ID per line.
 * Members are loaded by VGROUP_ID. In ASP mode, members of groups above 100 get their group's
 * realm appended after the configured separator. Each field is converted to Shift_JIS bytes before
 * writing. The servlet-context "VGROUP" list is created here if no other handler has stored it.
 * The export is then logged as OA2511/OS0306.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.bean.VgrpBelong;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class VgroupMemberExport extends CommonController {
	static Logger logger = Logger.getLogger(VgroupMemberExport.class.getName());

	public VgroupMemberExport() throws Exception {
		super("VgroupMemberExport");
	}

	@Override
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, SQLException,
			CommonException, Exception {
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + " :Start!");
		// セッション取得 
		HttpSession session = req.getSession(false);
		// ログインユーザ情報 
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");
		// プロファイルグループIDを取得
		String strVgroupId = (String) urlParameters.get("VGROUP_ID");
		String strOperation = (String) urlParameters.get("OPERATION");
		// Turns a missing OPERATION into "" so the later equals("IE") test can run.
		if (isNullOrEmpty(strOperation)) {
			strOperation = "";
		}
		// プロファイルグループに所属するユーザ一覧の取得
		VgrpBelong vgrpBelong = null;
		try {
			// The loader takes an array of group IDs; here it holds only the one requested group.
			vgrpBelong = new VgrpBelong(new int[]{ Integer.parseInt(strVgroupId) });
			logger.debug("vgrpBelong.size():" + vgrpBelong.size());
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + ","
					+ ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		// プロファイルグループ一覧取得　
		Vgroup vgroup = null;
		vgroup = (Vgroup) config.getServletContext().getAttribute("VGROUP");
		try {
			// The shared list is built on first use and kept in the servlet context; VgroupEntry
			// replaces it after each save.
			if (vgroup == null) {
				vgroup = new Vgroup((byte) 1);
				config.getServletContext().setAttribute("VGROUP", vgroup);
			}
		} catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + ","
					+ ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		// プロファイルグループ名の取得　
		String strVgrpName = vgroup.getVgrpName(Integer.parseInt(strVgroupId));

		if (strVgrpName == null) {
			// プロファイルグループ名がない場合　
			strVgrpName = "";
		} else if (!strOperation.equals("IE")) {
			strVgrpName = "vgroup";
		}

		// ファイル名設定
		String strFilename = "VGROUP[" + strVgroupId + "]" + Utilities.getCal()
				+ ".csv";
		// A generic download type plus an attachment disposition makes the browser save the file;
		// for example, ID 7 gives a name starting "VGROUP[7]" and ending ".csv".
		res.setContentType("application/download");
		res.addHeader("Content-disposition", "attachment;filename="
				+ strFilename);
		PrintWriter out = res.getWriter();

		//ファイル内容設定 
		vgrpBelong.beforeFirst();
		// The cursor is reset so iteration starts from the first member.
		while (vgrpBelong.next()) {
			CSVFormatter csvf = new CSVFormatter();
			String[] strParam = new String[1];

			// ユーザIDの取得 
			String strUserId = vgrpBelong.getString("USER_ID");
			// The setup row and the member's group are read again for every member. The separator
			// comes from the first setup row, and the realm from the first row of the member's
			// group.
			SetupInfo setupinfo = new SetupInfo();
			setupinfo.first();
			String strRealmSepa = setupinfo.getString("REALM_SEPARATOR");
			
			// 所属グループのレルムの取得 
			Group group = new Group(vgrpBelong.getString("GROUP_ID"),
					"dummy");
			group.first();
			String strRealm = group.getString("REALM");

			//ASPモードかつグループIDが100を超える場合はレルム付きのユーザID
			if ("ON".equals(ServerLicense.isSerialCodeASPMode()) && vgrpBelong.getInt("GROUP_ID") > 100) {
				// For example, user "u1" with separator "@" and realm "r" would be written as
				// "u1@r"; members of groups 100 and below are written as the bare user ID.
				strParam[0] = strUserId + strRealmSepa + strRealm;
			} else {
				strParam[0] = vgrpBelong.getString("USER_ID");
			}

			for (int i = 0; i < strParam.length; i++) {
				if (strParam[i] != null) {
					// With no charset in the content type, the servlet writer defaults to
					// ISO-8859-1. Reading the Shift_JIS bytes as 8859_1 characters therefore makes
					// each byte go out unchanged, so the file arrives in Shift_JIS.
					String temp = new String(strParam[i].getBytes("SJIS"),
							"8859_1");
					csvf.addItem(temp);
				} else {
					// A null user ID becomes an empty field rather than the text "null".
					csvf.addItem("");
				}
			}
			// Each record ends with CRLF, written separately from the formatted line.
			out.print(csvf.getLine());
			out.print("\r\n");
		}
		// The response is closed before logging, so the log is written only after the whole file
		// has been sent.
		out.close();
		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID());
		//管理操作ログ出力
		LogManager.writeOperationLog(2,//LOGTYPE    
				new Timestamp(System.currentTimeMillis()),//LOG_TIME 
				"web",//OPERATION_INTERFACE  
				login.getOrgLoginID(),//LOGINID       
				login.getGroupID(), //GROUP_ID       
				req.getRemoteAddr(), //CLIENT_IP  
				"OA2511", //ACTION      
				"OS0306", //STATUS   
				strVgroupId);//MEMO
	}
}
