/*
 * Describes one VPN device type from a vpnList row: its ID and DISCRIMINATE name, plus settings
 * read from the "sll" LoginProperty entry for that name. Those settings are the SLLInfo class
 * name, the login template, the input-parameter factory, the form view paths and the script name.
 * VpnClientDB looks instances up by VPN ID and delegates to them. The include methods tag the
 * request with a status constant and dispatch to the desktop or mobile view, and the isForm
 * methods later read that tag back from the same request.
 */
package jp.co.caldabex.securitybox.sll.radiusclient;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import jp.co.caldabex.nanako.admin.bean.VpnList;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.securitybox.sll.JspIncludeResponseWrapper;
import jp.co.caldabex.securitybox.sll.LoginProperty;
import jp.co.caldabex.securitybox.sll.LoginTemplate;
import jp.co.caldabex.securitybox.sll.VariableInputParameter;
import jp.co.caldabex.securitybox.sll.VariableInputParameterFactory;

import org.apache.log4j.Logger;

//###############################################################
//
// VPN装置（種類）ごとに固有の情報を保持する内部クラス
//
//###############################################################
final class VpnDeviceInfo {

	// ロガー
	private static Logger logger = Logger.getLogger(VpnDeviceInfo.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/**
	 * Used as request-attribute values; isStatus compares by reference, so callers must pass these
	 * exact constants.
	 */
	protected static final String PSWDCHK = "PswdCheck";
	protected static final String SUBMIT = "Submit";

	// インスタンス変数
	private int vpnId = 0;		 		// VPN装置（種類）ID 
	private String name = null;			// VPN種類の名称（sll.properies の discriminate の先頭）
	private String infoClassName = null;	// SLLInfoを継承するクラス名（クラスローダにて、SLLInfo継承クラスのインスタンス生成に使用）
	private String templateName = null;		// LoginProperty/LoginTemplate
	private LoginTemplate template = null;
	private VariableInputParameterFactory factory = null;
	private String viewPath = null;
	private String viewMobilePath = null;
	private String javascriptName = null;


	// コンストラクタ
	protected VpnDeviceInfo(VpnList beanVpnList) throws SQLException {

		// 引数をもとに、インスタンス変数を初期化
		vpnId = beanVpnList.getInt("VPN_ID");
		// 一つのVPN種類で、複数のDISCRIMINATEを定義している場合もあるが、
		// 最初の一つみを接続の判断に使用する
		name = beanVpnList.getString("DISCRIMINATE");

		// propertiesから、infoClassNameを取得
		LoginProperty login = LoginProperty.getInstance("sll");
		// When no properties exist for this name, every setting below stays null and the matching
		// getters return null.
		Properties prop = login.getProperties(name);
		if (prop != null) {
			infoClassName = prop.getProperty("sll.info.class");
			templateName = prop.getProperty("sll.template.name");
			template = new LoginTemplate(templateName);
			factory = getInputParameterFactory(prop.getProperty("sll.param.factory"));
			viewPath = prop.getProperty("sll.form.view");
			viewMobilePath = prop.getProperty("sll.form.view.mobile");
			// A missing mobile view falls back to the desktop view path.
			if (viewMobilePath == null) {
				viewMobilePath = viewPath;
			}
			javascriptName = prop.getProperty("sll.code.js");
		}
	}

	/**
	 * The cast assumes the configured class implements VariableInputParameterFactory; a null
	 * result from classNewInstance passes through as null.
	 */
	private static VariableInputParameterFactory getInputParameterFactory(String className) {
		return (VariableInputParameterFactory)classNewInstance(className);
	}

	/**
	 * Loads the class by name and calls its public no-argument constructor; ClassNotFound,
	 * Instantiation and IllegalAccess failures are logged and yield null. A null className reaches
	 * Class.forName and throws NullPointerException, which is not caught here.
	 */
	private static Object classNewInstance(String className) {
		// VariableInputParameter系のクラス
		Object obj = null;
		try {
			Class clazz = Class.forName(className);
			obj = clazz.newInstance();
		} catch (ClassNotFoundException  ex) {
			ex.printStackTrace();
			logger.fatal("classNewInstance() Error: " + ex.getMessage());
		} catch (InstantiationException ex) {
			ex.printStackTrace();
			logger.fatal("classNewInstance() Error: " + ex.getMessage());
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
			logger.fatal("classNewInstance() Error: " + ex.getMessage());
		}
		return obj;
	}

	// protected 
	protected final LoginTemplate getTemplate() {
		return template;
	}
	
	protected final VariableInputParameter getVariableInputParameter(){
		// Each call asks the factory for a fresh parameter object.
		return factory.newVariableInputParameter();
	}
	
	protected static boolean isStatus(HttpServletRequest req, String status) {
		// Reference comparison, not equals: after includeFormSubmit, isStatus(req, SUBMIT) is true
		// and isStatus(req, PSWDCHK) is false.
		return req.getAttribute("login.sll.status") == status;
	}
	
	protected static void setStatus(HttpServletRequest req, String status) {
		// The status is kept as a request attribute, so it lasts only for this request and its
		// includes.
		req.setAttribute("login.sll.status", status);
	}
	
	protected final void includeFormPswdCheck(HttpServletRequest req, HttpServletResponse res, JspWriter out) 
																throws ServletException, IOException {

		// The status is set before the include, so it is already on the request while the view
		// runs and for any later isFormPswdCheck call.
		setStatus(req, PSWDCHK);
		// When SpecifyBrowser.isHTML accepts the User-Agent, viewMobilePath is used; otherwise
		// viewPath.
		if (SpecifyBrowser.isHTML(req.getHeader("User-Agent"))) {
			logger.debug("RequestDispatcher " + viewMobilePath);
			RequestDispatcher dis = req.getRequestDispatcher(viewMobilePath);
			dis.include(req, new JspIncludeResponseWrapper(res, out));
		} else {
			logger.debug("RequestDispatcher " + viewPath);
			RequestDispatcher dis = req.getRequestDispatcher(viewPath);
			dis.include(req, new JspIncludeResponseWrapper(res, out));
		}
	}
	
	protected final void includeFormSubmit(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws ServletException, IOException {
		// Same dispatch as includeFormPswdCheck, but the request is marked SUBMIT instead.
		setStatus(req, SUBMIT);
		if (SpecifyBrowser.isHTML(req.getHeader("User-Agent"))) {
			logger.debug("RequestDispatcher " + viewMobilePath);
			RequestDispatcher dis = req.getRequestDispatcher(viewMobilePath);
			dis.include(req, new JspIncludeResponseWrapper(res, out));
		} else {
			logger.debug("RequestDispatcher " + viewPath);
			RequestDispatcher dis = req.getRequestDispatcher(viewPath);
			dis.include(req, new JspIncludeResponseWrapper(res, out));
		}
	}
	
	protected final boolean isFormPswdCheck(HttpServletRequest req) {
		return isStatus(req, PSWDCHK);
	}
	
	/**
	 * Reads back the SUBMIT mark that includeFormSubmit set on this request.
	 */
	protected final boolean isFormSubmit(HttpServletRequest req) {
		return isStatus(req, SUBMIT);
	}
	
	protected String getName() {
		return name;
	}

	protected int getVpnId() {
		return vpnId;
	}

	protected String getInfoClassName() {
		return infoClassName;
	}

	protected String getJavascriptName() {
		return javascriptName;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("---- VpnDeviceInfo ----\n");
		sb.append("vpnId:" + vpnId + "\n");
		sb.append("name:" + name + "\n");
		sb.append("infoClassName:" + infoClassName + "\n");
		sb.append("template:" + template + "\n");
		sb.append("viewPath:" + viewPath + "\n");
		sb.append("viewMobilePath:" + viewMobilePath + "\n");
		sb.append("jvascriptName:" + javascriptName + "\n");
		return sb.toString();
	}

}
