/*
 * Shows the confirmation screen for the single-server property settings. It rejects a request
 * without a session or a LOGIN attribute, then loads the primary and secondary auth, GSB, ISB and
 * certificate settings through FileAccess. All of them come from the in-progress INPUT data when a
 * primary auth model exists there, otherwise from SETUP. It puts them on the request, copies the
 * license and password models into their edit session keys, and forwards to the JSP.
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
import jp.co.caldabex.nanako.setup.model.CertModel;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.nanako.setup.model.IsbModel;
import jp.co.caldabex.nanako.setup.model.LicenseModel;
import jp.co.caldabex.nanako.setup.model.PrimaryAuthModel;
import jp.co.caldabex.nanako.setup.model.SecondaryAuthModel;
import jp.co.caldabex.nanako.setup.model.ServerPwdModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 単体サーバ・プロパティ設定値確認
 */
public class SmxSet extends CommonController
{
	private Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Source keys passed to every FileAccess read; INPUT selects in-progress values and SETUP the
	 * saved ones.
	 */
	private final String SETUP = "setup";
	private final String INPUT = "input";

	/**
	 * コンストラクタ
	 * @throws Exception
	 */
	public SmxSet() throws Exception
	{
		// クラス名を設定
		super("SmxSet");
	}


	/**
	 * 設定値確認画面を表示する。
	 *
	 * @throws ServletException
	 * @throws IOException
	 * @throws CommonException
	 */
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, CommonException, Exception
	{

		super.processRequest(params,req, res, config);
		
		logger.info("SmxSet Start");
		
		//// セッションチェック
		HttpSession session = req.getSession(false);
		// getSession(false) never creates a session, so a missing session and a missing LOGIN
		// attribute both end in SYS005 before any file is read.
		if (session == null) {
			throw new CommonException("SYS005");
		}
		String loginStr = (String) session.getAttribute("LOGIN");
		if (loginStr == null) {
			throw new CommonException("SYS005");
		}

		PrimaryAuthModel	pauth_model = null;
		SecondaryAuthModel	sauth_model = null;
		List<GsbModel> list_gsb = new ArrayList<GsbModel>();
		List<IsbModel> list_isb = new ArrayList<IsbModel>();
		List<CertModel> list_cert = new ArrayList<CertModel>();

		FileAccess file_cls = new FileAccess();

		//// 入力途中ファイル存在チェック
		pauth_model = file_cls.getPrimaryAuthPropsModel(INPUT);
		// A null primary auth from INPUT counts as no in-progress data, so the five reads never
		// mix INPUT and SETUP sources.
		if(pauth_model == null)
		{
			pauth_model = file_cls.getPrimaryAuthPropsModel(SETUP);
			sauth_model = file_cls.getSecondaryAuthPropsModel(SETUP);
			list_gsb = file_cls.getGsbPropsModel(SETUP);
			list_isb = file_cls.getIsbPropsModel(SETUP);
			list_cert = file_cls.getCertPropsModelList(SETUP);
		}
		else
		{
			sauth_model = file_cls.getSecondaryAuthPropsModel(INPUT);
			list_gsb = file_cls.getGsbPropsModel(INPUT);
			list_isb = file_cls.getIsbPropsModel(INPUT);
			list_cert = file_cls.getCertPropsModelList(INPUT);
		}

		req.setAttribute("GSB",list_gsb);
		req.setAttribute("ISB",list_isb);
		req.setAttribute("CERT",list_cert);
		req.setAttribute("PRIAUTH",pauth_model);
		req.setAttribute("SECAUTH",sauth_model);
		// Counts go out as strings, e.g. three GSB entries give "3".
		req.setAttribute("GSBNUM",Integer.toString(list_gsb.size()));
		req.setAttribute("ISBNUM",Integer.toString(list_isb.size()));

		//// 初回設定ライセンス登録後の設定情報確認を行う場合
		ServletContext sc = config.getServletContext();
		// Boolean.valueOf(String) is true only for "true" in any case, so an unset FIRSTFLAG
		// (null) gives false.
		boolean firstFlag = Boolean.valueOf((String)sc.getAttribute("FIRSTFLAG"));
		if(firstFlag == true ){
			// The edit key ends up referring to the same LicenseModel object as LICENSE_MODEL, not
			// a copy.
			LicenseModel lmodel_edit = (LicenseModel)session.getAttribute("LICENSE_MODEL");
			session.removeAttribute("LICENSE_MODEL_EDIT");
			session.setAttribute("LICENSE_MODEL_EDIT", lmodel_edit);
		}

		//// サーバの管理者パスワードモデルデータを セッションに設定
		ServerPwdModel pwdModel = (ServerPwdModel)session.getAttribute("PWDMODEL");
		// Runs on every request whatever the flag, so PWDMODEL_EDIT always mirrors PWDMODEL at
		// display time.
		session.removeAttribute("PWDMODEL_EDIT");
		session.setAttribute("PWDMODEL_EDIT", pwdModel);

		// The JSP path is the name looked up under JSP.SMX_SET with a leading slash.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SMX_SET")).forward(req, res);

		logger.info("SmxSet End");
	}
}
