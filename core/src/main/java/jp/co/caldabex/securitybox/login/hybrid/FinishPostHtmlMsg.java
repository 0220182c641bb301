/*
 * Takes the client's Message and logs it. It then notes whether a cookie header was sent and
 * forwards the same request back to its own servlet path with attributes asking for the doFinish
 * step. It writes no HTML itself.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.client.Message;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

/**
 * 終了処理(doFinish)へフォワードするＨＴＭＬメッセージクラス。
 */
public class FinishPostHtmlMsg extends HtmlMsg
{
	/**
	 * コンストラクタ。
	 * @param clEnv <code>ClientEnv_keep</code>クラスのインスタンス
	 */
	public FinishPostHtmlMsg(ClientEnv_keep clEnv)
	{
		super(clEnv);
	}


	/*
	 * メッセージを受け取り、doFinish処理へフォワードする。
	 */
	public void sendMessage(HttpServletRequest req, HttpServletResponse res, Object obj, LoginServlet servlet)
		throws IOException
	{
		// Any object that is not a Message is ignored, and nothing is written or forwarded.
		if(!(obj instanceof Message)){
			return;
		}
	
		msg = (Message) obj;
		this.servlet = servlet;
		
		//----- クライアントからのメッセージをロギング -----
		logHex(msg);

		//----- Cookieの有無を確認 -----
		if(req.getHeader("cookie") != null){
			cookieFlg = true;
		}
		
		try{
			String path = req.getServletPath();
			Properties prop = new Properties();
			prop.setProperty("PROC", "doFinish");
			prop.setProperty("REF", msg.getReferenceNo());
			// A Properties object is stored as the QUERY_STRING attribute and carries
			// PROC=doFinish and this message's reference number. END_TIME is set to
			// LoginServlet.NO_END before forwarding to the same path.
			req.setAttribute("QUERY_STRING", prop);
			req.setAttribute("END_TIME", LoginServlet.NO_END);
			req.getRequestDispatcher(path).forward(req, res);
		}catch (ServletException ex){
			// A ServletException from the forward is only printed, so the response may be left
			// without content.
			ex.printStackTrace();
		}
		
	}

}
