/*
 * Ends the mobile login without rendering a page. sendMessage rewrites the request so that it
 * carries PROC=doFinish and the current reference number, then forwards it to the same servlet
 * path. Objects that are not a Message are ignored.
 */
package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

/**ログイン処理の最後に、doFinish処理へフォワードする動作*/
public class FinishPostMobileMsg extends MobileMsg {
	/**
	 * オブジェクトを構築します。
	 * @param clEnv ClientEnv_keep
	 */
	public FinishPostMobileMsg(final ClientEnv_keep clEnv) {
		super(clEnv);
	}

	/**
	 * メッセージを携帯電話に送信します。
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param obj 任意オブジェクト
	 * @param servlet LoginServlet
	 * @throws IOException
	 */
	public void sendMessage(final HttpServletRequest req, final HttpServletResponse res, final Object obj, final LoginServlet servlet) throws IOException {
		if (!Message.class.isInstance(obj)) {
			return;
		}

		msg = (Message) obj;
		this.servlet = servlet;
		
		logHex(msg);

		if(req.getHeader("cookie") != null) cookieFlg = true;
		try{
			String path = req.getServletPath();
			Properties prop = new Properties();
			prop.setProperty("PROC", "doFinish");
			prop.setProperty("REF", msg.getReferenceNo());
			// Replacing the QUERY_STRING attribute makes the forwarded request see these values
			// instead of the original query; this is the same attribute from which
			// MobileMsg.recvMessage reads REPORT.
			req.setAttribute("QUERY_STRING", prop);
			req.setAttribute("END_TIME", servlet.NO_END);
			// A ServletException from the forward is only printed, and nothing else is written to
			// the response here.
			req.getRequestDispatcher(path).forward(req, res);
		}catch(final ServletException e){e.printStackTrace();}
	}
}
