/*
 * Declares the single entry point a request handler implements: it receives a parameter table with
 * the servlet request, response and config, and may throw any exception.
 */
package jp.co.caldabex.framework;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.util.CommonException;

public interface RequestHandler {

	public void processRequest(
		Hashtable params,
		HttpServletRequest req,
		HttpServletResponse res,
		ServletConfig config)
		throws ServletException, IOException, SQLException, CommonException, Exception;

}
