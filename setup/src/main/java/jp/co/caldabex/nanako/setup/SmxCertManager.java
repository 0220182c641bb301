/*
 * Shows the certificate management screen. After a login check, it loads the list of models from
 * FileAccess.getGsbPropsModel with the argument setup and forwards to the SMX_CERT_MANAGER JSP.
 * The list is passed as GSB and its size as the string GSBNUM.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 証明書管理画面制御
 * 
 * <P>
 * Description:<br>
 * 証明書管理画面制御
 * </P>
 */
public class SmxCertManager extends CommonController {

	private Logger logger = Logger.getLogger(this.getClass()
			.getName());

	/**
	 * コンストラクタ
	 * 
	 * @exception Exception
	 */
	public SmxCertManager() throws Exception {
		super("SmxCertManager");
	}

	/**
	 * 処理を行う
	 * 
	 * @param params
	 *            入力パラメータ
	 * @param req
	 *            HTTPリクエスト
	 * @param res
	 *            HTTPレスポンス
	 * @param config
	 *            サーブレット構成
	 * @throws ServletException
	 * @throws IOException
	 * @throws CommonException
	 * @throws Exception
	 */
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
			throws ServletException,
			IOException, CommonException, Exception {

		super.processRequest(params, req, res, config);

		logger.info("SmxCertManager Start");

		HttpSession session = req.getSession(false);
		// A missing session is treated the same as a missing LOGIN attribute; both end the request
		// with SYS005.
		String loginStr = (session == null) ? null : (String) session
				.getAttribute("LOGIN");
		if (loginStr == null) {
			throw new CommonException("SYS005");
		} // End If

		FileAccess fileAccess = new FileAccess();

		List<GsbModel> modelList = new ArrayList<GsbModel>();

		// The list returned by getGsbPropsModel replaces the empty list created just above.
		modelList = fileAccess.getGsbPropsModel("setup");

		// 画面へ引き渡す
		req.setAttribute("GSB", modelList);
		// The count is passed as a String, not an Integer; for example, three models give "3".
		req.setAttribute("GSBNUM",
				Integer.toString(modelList.size()));
		logger.debug("GSBNUM="
				+ Integer.toString(modelList.size()));

		ServletContext sc = config.getServletContext();

		// The JSP path is looked up by key through Utilities.getJSPName and prefixed with a slash
		// to make it context-relative.
		sc.getRequestDispatcher(
				"/"
						+ Utilities.getJSPName("JSP.SMX_CERT_MANAGER"))
				.forward(req, res);

		logger.info("SmxEntry End");
	}

}
