/*
 * Takes the hidden fields posted back by the import progress page, puts them into request
 * attributes and forwards to the import-complete JSP. ERRORFLAG is parsed with
 * Boolean.parseBoolean, so only a case-insensitive true counts as an error; a missing or other
 * value counts as success. On error the message key is taken from the posted ERRORCODE; otherwise
 * the fixed key em.error is used. The model is rebuilt from the four posted values so the JSP gets
 * the same data the import used.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.setup.bean.BeanBoolean;
import jp.co.caldabex.nanako.setup.model.GsbModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 証明書設定ファイル取込画面
 * 
 * <P>
 * Description:<br>
 * 証明書設定ファイル取込画面
 * </P>
 */
public class SmxCertImportResultCheck extends CommonController {

	private Logger logger = Logger.getLogger(this.getClass()
			.getName());

	/**
	 * コンストラクタ
	 * 
	 * @exception Exception
	 */
	public SmxCertImportResultCheck() throws Exception {
		super("SmxCertImportResultCheck");
	}

	/**
	 * クラスファイナライザ
	 */
	public void finalize() throws Throwable {
		// Only delegates to the superclass finalizer.
		super.finalize();
	}

	/**
	 * 処理を行う
	 * 
	 * @param params
	 *            画面から取得したデータ
	 * @param req
	 *            リクエスト
	 * @param res
	 *            レスポンス
	 * @param config
	 *            サーブレットコンフィグ
	 * @throws ServletException サーブレット例外
	 * @throws IOException 入出力例外
	 * @throws CommonException 共通例外
	 * @throws Exception 想定外のExceptionが発生した場合
	 */
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, CommonException,
			Exception {

		super.processRequest(params, req, res, config);
		logger.info("SmxCertImportResultCheck start");

		boolean errFlag = false;
		String strResultMsgKey = "";

		errFlag = Boolean.parseBoolean((String) params
				.get("ERRORFLAG"));
		logger.debug("[DATA]ERRORFLAG=" + Boolean.toString(errFlag));

		if (errFlag) {

			// エラーが発生した場合
			// エラーメッセージをセット
			strResultMsgKey = (String) params.get("ERRORCODE");

		} else {

			// 正常の場合のメッセージをセット
			strResultMsgKey = "em.error";
		}

		// GSBNUM must be a decimal string; a missing or non-numeric value throws from
		// Integer.valueOf before anything is forwarded.
		int gsbNum = Integer.valueOf(
				(String) params.get("GSBNUM")).intValue();

		GsbModel gsbModel = new GsbModel(false, gsbNum);

		gsbModel.setIp((String) params.get("GSBIP"));
		gsbModel.setFqdn((String) params.get("GSBFQDN"));
		gsbModel.setHostname((String) params.get("GSBHOST"));
		gsbModel.setDomainName((String) params
				.get("GSBDOMAIN"));

		// リクエストにセット
		req.setAttribute("ERROR_FLAG", new BeanBoolean(errFlag));
		req.setAttribute("RESULTMSG", strResultMsgKey);
		req.setAttribute("GSB", gsbModel);

		ServletContext sc = config.getServletContext();

		// 処理が終った画面へ戻る
		sc.getRequestDispatcher(
				"/"
						+ Utilities
								.getJSPName("JSP.SMX_CERT_IMPORT_COMPLETE"))
				.forward(req, res);

		logger.info("SmxCertImportResultCheck end");

	}

}
