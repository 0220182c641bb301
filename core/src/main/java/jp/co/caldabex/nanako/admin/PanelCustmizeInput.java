/*
 * Prepares the panel customize input page, either to edit an existing design or to create a new
 * one. Each request works in a temporary image directory named "temp" plus the CRED URL parameter,
 * under ADMIN_HOME/parts/. That name is first passed to an external delete command. For "update",
 * the design record and its numbered properties file are loaded, and the design's images are
 * copied into the temporary directory; otherwise 0.properties supplies the starting values. The
 * DesignProperties goes on the request as PROPS_INFO, and the session OPERATION is set to UPDATE
 * or INSERT for the next step.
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
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.admin.model.Customize;
import jp.co.caldabex.nanako.admin.model.DesignProperties;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class PanelCustmizeInput extends AbsPanelCustomize {
	private static Logger logger = Logger.getLogger(PanelCustmizeInput.class.getName());

	public PanelCustmizeInput() throws Exception{
		super("PanelCustmizeInput");
	}

	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
	        throws ServletException, IOException, SQLException, CommonException, Exception {

		super.processRequest(params,req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");

		Customize   ctm         = null;
		HttpSession session     = req.getSession(false);
		mLoginUserEntity.getLoginID();
		int executor_group_id = mLoginUserEntity.getGroupID();
		mLoginUserEntity.getUserID();
		String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
		int design_id = 0;

		String pathProps    = Utilities.getUserProperty("DesignPropertiesPath");
		String pathPictures = Utilities.getUserProperty("ADMIN_HOME") + "parts/";

		String strOperation = (String)urlParameters.get("OPERATION");

		String strCred = (String)urlParameters.get("CRED");
		// For example, CRED "ab12" gives the name "tempab12" and imgDir
		// ADMIN_HOME/parts/tempab12/.
		String _fileNameForInput    = "temp" + strCred;
		String imgDir = pathPictures + _fileNameForInput +"/";

		logger.debug("[Data]imgDir=" + imgDir);
		logger.debug("[Data]_fileNameForInput=" + _fileNameForInput);

		String strRet = "";
		String strCommand = Utilities.getUserProperty("design_temp_delete");
		strCommand = strCommand + " " + _fileNameForInput;
		logger.debug("[Data]strCommand=" + strCommand);

		// The command configured as design_temp_delete runs with the temp name as its argument. If
		// it fails, the failure is only logged and the page is still built.
		try {
			strRet = doCommand(strCommand);
			logger.debug("strRet:>>>" + strRet);
		}catch(Exception e){
			logger.error("Error:Can't delete temporary.properties!!");
			e.printStackTrace();
		}

		DesignProperties designprops = null;
		if(strOperation.equals("update")){
			// DESIGN_ID must be numeric. The properties file read is that ID plus ".properties",
			// so design 7 reads 7.properties from DesignPropertiesPath.
			design_id = Integer.parseInt((String)urlParameters.get("DESIGN_ID"));
			String _propsFileName = design_id + ".properties";

			ctm = jp.co.caldabex.nanako.admin.accessor.Customize.get(design_id);
			req.setAttribute("CUSTOMIZE_INFO", ctm);

			try{
				designprops = new DesignProperties();
				designprops.loadProperties(pathProps, _propsFileName);
			}catch(CommonException ce){
				ce.printStackTrace();
			}

			try{
				// Design 0 gets no image directory and no copy. For any other design, the
				// design_img_copy command receives the design ID and the temp name, and a failure
				// is logged without stopping the request.
				if (design_id != 0) {
					designprops.createImgDir(pathPictures,_fileNameForInput);

					strRet = "";
					strCommand = Utilities.getUserProperty("design_img_copy");
					strCommand = strCommand + " " + design_id + " " + _fileNameForInput;
					logger.debug("[Data]strCommand=" + strCommand);
					strRet = doCommand(strCommand);
					logger.debug("strRet:>>>" + strRet);
				}
			}catch(Exception e){
				logger.error("Error:Can't copy img_data!!");
				e.printStackTrace();
			}

			// setImgFileExist runs after the copy, so it examines imgDir with the copied images in
			// place. The header, footer, password and background flags it sets are then logged.
			designprops.setImgFileExist(imgDir);
			logger.debug("[Data]headerExist:" + designprops.getHeaderExist());
			logger.debug("[Data]footerExist:" + designprops.getFooterExist());
			logger.debug("[Data]headerPwdExist:" + designprops.getHeaderPwdExist());
			logger.debug("[Data]footerPwdExist:" + designprops.getFooterPwdExist());
			logger.debug("[Data]backExist:" + designprops.getBackExist());

			req.setAttribute("PROPS_INFO" , designprops);
			session.setAttribute("OPERATION", "UPDATE");
		}else{
			if (!isNullOrEmpty("0.properties")){
				try{
					designprops = new DesignProperties();
					designprops.loadProperties(pathProps,"0.properties");
					designprops.setImgFileExist(imgDir);
				}catch(CommonException ce){
					ce.printStackTrace();
				}
			}
			req.setAttribute("PROPS_INFO" , designprops);
			session.setAttribute("OPERATION", "INSERT");
		}

		ServletContext sc = config.getServletContext();

		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PANEL_CUSTOMIZE_INPUT")).forward(req, res);
		logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + executor_group_id);
	}

}
