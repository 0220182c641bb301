/*
 * Shows the log-archive rotation settings page. It reads the properties file whose path is in the
 * LogArchiveProperties user property and passes the loaded Properties to the JSP as BASIC_PROPS.
 * The static loader is also called by ArchiveRotateEntry, which changes one key and writes the
 * result to a work file.
 */
package jp.co.caldabex.nanako.admin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class ArchiveRotateInput extends CommonController {

	//Loggerオブジェクトの取得
	static Logger logger = Logger.getLogger(ArchiveRotateInput.class.getName());

	/**
	 * コンストラクタ
	 */
	public ArchiveRotateInput() throws Exception {
		super("ArchiveRotateInput");
	}

	/**
	 * 本処理を呼び出すメソッド
	 * @param params 入力値群
     * @param req ServletRequest
     * @param res ServletResourec
     * @param config SevletConfig
	 * @throws ServletException
     * @throws IOException
     * @throws SQLException
     * @throws CommonException
     * @throws Exception
	 */
	public void processRequest(
		Hashtable params,
		HttpServletRequest req,
		HttpServletResponse res,
		ServletConfig config
		) throws ServletException, IOException, java.sql.SQLException, CommonException, Exception {

		//session_check呼び出し
		super.processRequest(params, req, res, config);

		logger.debug(this.getClass().toString() + " :Start!");

		//----------------------------
		//セッションオブジェクトの取得
		//----------------------------
		req.getSession(false);


		// プロパティ取得
		java.util.Properties prop = getPropaerties();
		// The JSP gets the whole Properties object, not only ROTATE_NUM, so it can show every key
		// in the file.
		req.setAttribute("BASIC_PROPS",prop);

		//画面遷移
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.LOG_ARCHIVE_ROTATE_INPUT")).forward(req, res);
		// This logs after the forward, using the inherited login field.
		logger.info(req.getRemoteAddr() + "," + login.getLoginID());
	}

	/**
	 * プロパティファイル取得
	 * @return propreties プロパティ
	 *
	 */
	protected static Properties getPropaerties() throws CommonException{

		// Any failure while opening or loading the file, whatever its type, is logged with the
		// path and raised as SYS042, so callers never get a partly filled object back.
		String propName = Utilities.getUserProperty("LogArchiveProperties");
		java.util.Properties props = new Properties();
		logger.debug("propName: " + propName);
		try {

			//プロパティファイルを開く
			FileInputStream fis = new FileInputStream(propName);

			//プロパティをオブジェクトに読み込む
			props.load(fis);
			fis.close();

			logger.debug("load properties succcess.");

		} catch (FileNotFoundException e) {
			logger.error("properttie file not found: " + propName);
			e.printStackTrace();
			throw new CommonException("SYS042");
		} catch (IOException e) {
			logger.error("properttie file not found: " + propName);
			e.printStackTrace();
			throw new CommonException("SYS042");
		} catch (Exception e) {
			logger.error("properttie file not found: " + propName);
			e.printStackTrace();
			throw new CommonException("SYS042");
		}

		return props;
	}

}
