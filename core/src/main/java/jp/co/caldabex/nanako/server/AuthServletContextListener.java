/*
 * Checks the server license once when the web context starts and only logs the result, so a
 * missing license, a null pointer or any other exception never stops the context from starting.
 */
package jp.co.caldabex.nanako.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Category;

/**
 * コンテキスト起動時にサーバライセンスを確認します。<br>
 */
public class AuthServletContextListener implements ServletContextListener {
	private static Category log = Category
			.getInstance(AuthServletContextListener.class);

	/**
	 * Nothing is released on shutdown.
	 */
	public void contextDestroyed(ServletContextEvent arg0) {

	}

	public void contextInitialized(ServletContextEvent arg0) {
		try {
			if (ServerLicense.chkLicenseEnable()) {
				log.info("ServerLicense Load : OK");
			} else {
				log.error("ServerLicense Load : NG : licence not in force");
			}
		} catch (NullPointerException nullex) {
			log.error("ServerLicense Load : NG : " + nullex.getMessage());
			nullex.printStackTrace();
		} catch (Exception e) {
			log.error("ServerLicense Load : ERROR : " + e.getMessage());
			e.printStackTrace();
		}
	}

}
