/*
 * Builds the admin menu screen. It derives a privilege bit set for the logged-in user and group,
 * and turns it into a table of per-menu visibility values keyed by short names. It also reads a
 * product version string and shows it in two forms. All three go on the request as DISPLAY,
 * VERSION and VERSION_R before the forward to the menu JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.Version;

import org.apache.log4j.Logger;

public class AdminMenu  extends CommonController {
	static Logger logger = Logger.getLogger(AdminMenu.class.getName());

	public AdminMenu() throws Exception{
	}

	public void processRequest(Hashtable params,HttpServletRequest req,HttpServletResponse res,ServletConfig config) throws ServletException,IOException,SQLException,CommonException,Exception{
		super.processRequest( params, req, res, config );
		logger.debug(this.getClass().toString() + ":Start!");
		HttpSession session=req.getSession(false);
		LoginUser login=(LoginUser)session.getAttribute("LOGIN");
		String strLogin_User_ID = login.getUserID();
		// The group ID is turned into a WHERE fragment by Utils and passed with the user ID to
		// Privilege, which yields the bit set checked below.
		String strWhere =  Utils.makeWhereString( login.getGroupID() ) ;
		Privilege login_Privilege = new Privilege( strLogin_User_ID, strWhere  );
		BitSet privilegeBitset = login_Privilege.getBitset();
		Hashtable htBitset = new Hashtable();
		//BITSETを取得、分析
		DisplayPrivilege display_privilege = new DisplayPrivilege();

		// Each entry pairs a short display key with a privilege key, and DisplayPrivilege.getValid
		// decides from the bit set whether that menu entry is shown.
		htBitset.put("USER",display_privilege.getValid("admin_menu.user",privilegeBitset));
		htBitset.put("GROUP",display_privilege.getValid("admin_menu.group",privilegeBitset));
		htBitset.put("VGROUP",display_privilege.getValid("admin_menu.vgroup",privilegeBitset));
		htBitset.put("SETUP",display_privilege.getValid("admin_menu.setup",privilegeBitset));
		htBitset.put("PASSWORD_POLICY",display_privilege.getValid("admin_menu.password",privilegeBitset));
		htBitset.put("GSB",display_privilege.getValid("admin_menu.gsb",privilegeBitset));
		htBitset.put("ISB",display_privilege.getValid("admin_menu.isb",privilegeBitset));
		htBitset.put("OPERATE",display_privilege.getValid("admin_menu.operate",privilegeBitset));
		htBitset.put("OPERATE_LOG",display_privilege.getValid("admin_menu.operate_log",privilegeBitset));
		htBitset.put("LOG_ARCHIVE",display_privilege.getValid("admin_menu.log_archive",privilegeBitset));
		htBitset.put("LICENSE",display_privilege.getValid("admin_menu.license",privilegeBitset));
		htBitset.put("AUDIT",display_privilege.getValid("admin_menu.audit",privilegeBitset));
		htBitset.put("NEWS",display_privilege.getValid("admin_menu.news",privilegeBitset));
		htBitset.put("CUSTOMIZE",display_privilege.getValid("admin_menu.panelcustomize",privilegeBitset));
		htBitset.put("BACKUP",display_privilege.getValid("admin_menu.backup",privilegeBitset));
		htBitset.put("EASYSETUP",display_privilege.getValid("admin_menu.easysetup",privilegeBitset));
		htBitset.put("RADIUS_CLIENT",display_privilege.getValid("admin_menu.radius_client",privilegeBitset));
		htBitset.put("CLUSTERING",display_privilege.getValid("admin_menu.cluster",privilegeBitset));
		htBitset.put("WIN",display_privilege.getValid("admin_menu.win",privilegeBitset));

		//バージョン取得
		String strVersion = "";
		String strVersion_R = "";
		try{
			// The Version object is built from a map whose "jarfile" entry is a fixed jar path;
			// "smx-version" is then read from the properties it returns.
			HashMap map = new HashMap(1);
			map.put("jarfile", "/opt/cse/smx/admin/servlet/webapps/admin/WEB-INF/lib/nanakoutil.jar");
			Version ver = new Version(map);
			Properties propertie = ver.getProperties();
			strVersion= propertie.getProperty("smx-version");
			// Takes the text between the first and second "-" when there is a hyphen. For example,
			// "SMX-2_4_1" gives "2_4_1", and the underscore replacement then gives "2.4.1".
			String[] strVerTmp = strVersion.split("-");
			if(strVerTmp.length>=2){
				strVersion = strVerTmp[1];
			}
			strVersion = strVersion.replaceAll("_",".");
			StringTokenizer st = new StringTokenizer(strVersion,".");
			// Needs at least three dot-separated parts, and any parts after the third are dropped.
			// Fewer parts throw NoSuchElementException, which is logged; VERSION_R then stays ""
			// while VERSION keeps the partly converted text.
			String st1 = st.nextToken();
			String st2 = st.nextToken();
			String st3 = st.nextToken();

			// 2.4を1.0に変換
			if(st1.equals("2") && st2.equals("4")){
				st1 = "1";
				st2 = "0";
			}
			strVersion_R = st1+"."+st2+"."+st3;
		}catch(NoSuchElementException ne){
			logger.error("get APEversion error.");
		}catch(Exception e){
			logger.error("load version error.");
		}

		req.setAttribute("DISPLAY",htBitset); // 各メニュー情報
		req.setAttribute("VERSION",strVersion);
		req.setAttribute("VERSION_R",strVersion_R);
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ADMIN_MENU")).forward(req,res);

		logger.info(req.getRemoteAddr() + "," + login.getLoginID());
	}
}
