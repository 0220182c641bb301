/*
 * Ends the phone login flow by forwarding the request back to the same servlet path instead of
 * writing a page. sendMessage keeps the Message and servlet in the inherited fields and notes
 * whether a cookie header arrived. It then puts a Properties holding PROC=doFinish and the
 * message's REF into the QUERY_STRING attribute and forwards.
 */
package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

/**
 * iPhone用の処理完了送信.<BR>
 * doFinish 処理へフォワードする。<br>.
 *
 */
public class FinishPostiPhoneMsg extends IPhoneMsg{
	/**
	 * コンストラクタ.
	 *
	 * @param clEnv
	 */
	public FinishPostiPhoneMsg(ClientEnv_keep clEnv) {
		super(clEnv);
	}
	public void sendMessage(
			HttpServletRequest  req,
			HttpServletResponse res,
			Object obj,
			LoginServlet servlet
		) throws IOException {
		// Any object that is not a Message ends the call with nothing logged, written or
		// forwarded.
		if ( !(obj instanceof Message) ) return;

		msg = (Message)obj;

		this.servlet = servlet;

		// 送信データをログ出力.
		logHex(msg);

		// 受信したCookie該当可否を判定
		if ( req.getHeader("cookie")!=null ) cookieFlg = true;

		try {
			String path = req.getServletPath();
			Properties prop = new Properties();
			prop.setProperty("PROC", "doFinish");
			prop.setProperty("REF", msg.getReferenceNo());
			req.setAttribute("QUERY_STRING", prop);
			// END_TIME is set to the servlet's NO_END constant before the forward, next to the new
			// query properties.
			req.setAttribute("END_TIME", LoginServlet.NO_END);
			RequestDispatcher def = req.getRequestDispatcher(path);
            def.forward(req,res);
		}catch(ServletException ex) {
		    ex.printStackTrace();
		}
	}


}
