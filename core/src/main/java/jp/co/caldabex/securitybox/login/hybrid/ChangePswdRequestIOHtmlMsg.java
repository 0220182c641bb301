/*
 * Renders the hybrid login's password-change request page as HTML on the inherited out stream.
 * setScript adds an inline script block after the parent's script output, getScriptName names the
 * script file to load, and setBody writes the page body. setBody reads the application property
 * pw_chg_custom. When it is "3" or "4", setBody hands off to setBodyCustomize, which hides the
 * selects and preselects that value. Otherwise it renders the visible form from msg. Layout varies
 * with LoginServlet.useLoginPanel, and the login ID is HTML-escaped wherever it is written.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * パスワード変更画面表示のＨＴＭＬメッセージクラス。
 */
public class ChangePswdRequestIOHtmlMsg extends HtmlMsg
{
	/**
	 * コンストラクタ。
	 * @param clEnv <code>ClientEnv_keep</code>クラスのインスタンス
	 */
	public ChangePswdRequestIOHtmlMsg(ClientEnv_keep clEnv)
	{
		super(clEnv);
	}


	/**
	 * スクリプトを出力する。
	 */
	protected void setScript(HttpServletRequest req, HttpServletResponse res)
		throws IOException
	{
		// The parent's script output is written first, so the inline block below follows it in the
		// page.
		super.setScript(req, res);
		
		out.println("<script language=\"JavaScript\"><!--");
		out.println("\tinit();");
		setScriptMessage(req, res);
		// The separator is placed inside a double-quoted JavaScript literal, so it is converted to
		// a string and escaped for JavaScript.
		out.println("\tDOMAIN_SEPARATOR = \""+Escape.JavaScript.convert(String.valueOf(NWAPI.getDomainSeparator()))+"\";");
		if(LoginServlet.useLoginPanel.equals("normal")){
			// Button image names are set and preloaded only for the "normal" panel; other panel
			// types skip both.
			setBtnImgName(10);
			out.println("\timgPreload();");
		}
		out.println("//--></script>");
		
	}
	
	
	/*
	 * 使用するスクリプトファイル名を返す。
	 */
	protected String[] getScriptName()
	{
		// Only one script file is returned.
		String[] scriptName = {"client/NanakoScript.js"};
		return(scriptName);
	}
	
	
	/*
	 * ボディ部を出力する。
	 */
	protected void setBody(HttpServletRequest req, HttpServletResponse res)
		throws IOException
	{
		try{
			
			// A null value, any value other than "3" or "4", or a CommonException from the lookup
			// all fall through to the standard form below.
			String pwChgCustomProp = Utilities.getApplProperty("pw_chg_custom");
			if(pwChgCustomProp != null && (pwChgCustomProp.equals("3") || pwChgCustomProp.equals("4"))){
				try{
					setBodyCustomize(req, res, pwChgCustomProp);
					// Returning here keeps the standard form from also being written after the
					// custom one.
					return;
				}catch(IOException ioe){
					// The IOException is passed on to the caller; the outer catch handles only
					// CommonException.
					throw ioe;
				}
			}
			
		}catch(CommonException ce){
			// change pw form non use.
		}
		
		// ログイン失敗時のエラーメッセージ取得
		String stat = msg.getEmsg();
		// An empty string means no error. A non-empty value is treated as a bundle key and
		// replaced by its message, which assumes getEmsg never returns null.
		if(stat.length() > 0){
			stat = bundle.getMessage(stat);
		}
		
		// On load, focus goes to the element named DEF, which is the Next button written further
		// down.
		out.println("<body onContextMenu=\"return false\" onLoad=\"document.GUID.DEF.focus()\">");
		out.println("<div align=\"center\">");
		// onSubmit returns false, so the form never submits on its own; only the buttons' onClick
		// handlers act.
		out.println("<form name=\"GUID\" onSubmit=\"return false\">");
			setTblHeadImg(1);
			out.println("<tr><td>");
			
			// ログインメッセージ部
			out.println("	<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");
			// The "normal" panel uses a full-height row; every other panel type uses 91%.
			if(LoginServlet.useLoginPanel.equals("normal")){
				out.println("	<tr height=\"100%\"><td align=\"center\">");
			}else{
				out.println("	<tr height=\"91%\"><td align=\"center\">");
			}
			out.println("		<br>");
			
				out.print("		");
				// Font tags are paired by panel type: "plain" gets size 2, "normal" gets the
				// client's FONT_SIZE, and any other value gets no font tag.
				if(LoginServlet.useLoginPanel.equals("plain")){
					out.print("<font size=\"2\">");
				}
				if(LoginServlet.useLoginPanel.equals("normal")){
					out.print("<font size=\""); out.print(clEnv.getProperty("FONT_SIZE")); out.print("\"> ");
				}
				out.print(bundle.getMessage("LBL_LOGIN"));out.print(" "); out.print(Escape.HTML.convert(msg.getLoginID())); out.println("<br>");
				if(LoginServlet.useLoginPanel.equals("plain")){
					out.println("</font>");
				}
				if(LoginServlet.useLoginPanel.equals("normal")){
					out.print("</font>");
				}
				// The login ID is repeated as a hidden field, escaped for the attribute value.
				out.print("		<input type=\"hidden\" name=\"LOGIN_ID\" value=\"");out.print(Escape.HTML.convert(msg.getLoginID()));out.println("\"><br>");
			
			out.print("		");
			if(LoginServlet.useLoginPanel.equals("normal")){
				out.print("<font size=\""); out.print(clEnv.getProperty("FONT_SIZE")); out.print("\"> ");
				out.print(bundle.getMessage("LBL_CERT_TYPE"));
				out.println("</font>");
				out.println(" <select name=\"CERT_TYPE\" class=\"inputCustom\">");
			}else{
				out.print("<font size=\"2\">"+bundle.getMessage("LBL_CERT_TYPE")+"</font>");
				out.println(" <select name=\"CERT_TYPE\">");
			}
			// MATRIX is the only certificate type offered.
			out.print("			<option value=\"MATRIX\">");out.print(bundle.getMessage("LBL_CERT_MATRIX"));out.println("</option>");
			out.println("		</select><br><br>");
			
			
			out.print("		");
			if(LoginServlet.useLoginPanel.equals("normal")){
				out.print("<font size=\""); out.print(clEnv.getProperty("FONT_SIZE")); out.print("\"> ");
				out.print(bundle.getMessage("LBL_CONF_TYPE"));
				out.println("</font>");
				out.println(" <select name=\"CONF_TYPE\" class=\"inputCustom\">");
			}else{
				out.print("<font size=\"2\">"+bundle.getMessage("LBL_CONF_TYPE")+"</font>");
				out.println(" <select name=\"CONF_TYPE\">");
			}
			// An option is marked selected only when msg's conf type equals its value. Any other
			// value, for example 0, leaves neither marked, so the browser shows the first option,
			// 3.
			out.print("			<option value=\"3\"");
			if(msg.getConftype() == 3){out.print(" selected");}
			out.println(">3</option>");
			
			out.print("			<option value=\"4\"");
			if(msg.getConftype() == 4){out.print(" selected");}
			out.println(">4</option>");
			out.print("		</select> ");
			if(LoginServlet.useLoginPanel.equals("normal")){
				out.print("<font size=\""); out.print(clEnv.getProperty("FONT_SIZE")); out.print("\"> ");
				out.print(bundle.getMessage("LBL_CONF_MSG"));
				out.println("</font>");
			}else{
				out.print("<font size=\"2\">"+bundle.getMessage("LBL_CONF_MSG")+"</font>");
			}
			out.println("<br><br>");
			
			
			// 次へ、取消ボタン
			out.print("		"+getButtonTag()); out.print(bundle.getMessage("BTN_NEXT"));out.println("\" name=\"DEF\" onClick=\"return check()\">");
			out.print("		"+getButtonTag()); out.print(bundle.getMessage("BTN_CANCEL"));out.println("\" onClick=\"return situate('doLoginID','')\">");
			// When no cookie header arrived, cookieFlg is false, and the URL goes through
			// encodeURL so the container can append the session ID.
			String aliasUrl = LoginServlet.ResourceCoverPath;
			if(!cookieFlg){
				aliasUrl = res.encodeURL(aliasUrl);
			}
			// 別名ボタン
			if(LoginServlet.useLoginPanel.equals("normal")){
				out.print("		<input type=\"button\" class=\"btnCustom\" value=\"");
			}else{
				out.print("		<input type=\"button\" class=\"button\" value=\"");
			}
			// The alias URL opens in a dependent popup window named "alias" with a fixed 240x400
			// size.
			out.print(bundle.getMessage("BTN_ALIAS")); out.print("\" onClick=\"op=window.open('"); 
			// The reference number is escaped for a JavaScript string and then for the HTML attribute.
			out.print(aliasUrl); out.print("?ITEM=ALIAS&REF="); out.print(Escape.HTML.convert(Escape.JavaScript.convert(String.valueOf(msg.getReferenceNo())))); out.println("','alias','dependent=yes,width=240,height=400,menubar=no,toolbar=no,location=no');op.focus()\"><br><br>");
			
			// ステータス表示部
			out.print("		<span id=\"STATUS\" class=\"stat\">"); out.print("&nbsp;"); out.print(stat);out.println("</span><br><br>");
			
			out.print("		");
			if(LoginServlet.useLoginPanel.equals("normal")){
				out.print("<font size=\""); out.print(clEnv.getProperty("FONT_SIZE")); out.print("\"> ");
				out.print(bundle.getMessage("MSG_PSWD_TYPE"));
				out.println("</font>");
			}else{
				out.print("<font size=\"2\">"+bundle.getMessage("MSG_PSWD_TYPE")+"</font>");
			}
			out.println("<br>");
			
			out.println("	</td></tr>");
			out.println("	</table>");
			out.println("</td></tr>");
			setTblFootImg(1);
		out.println("</form>");
		out.println("</div>");
		// The post form is written after the visible form closes, so it sits outside the GUID
		// form.
		setPostForm(res, null);
		out.println("</body>");
	}
	
	
	/**
	 * Writes the same frame as setBody, but the CERT_TYPE and CONF_TYPE selects carry class
	 * "unvisible" and the preselected option comes from strCustomProp rather than msg. For
	 * example, pw_chg_custom=4 selects option 4. There is no alias button, and LBL_MIND_MSG
	 * replaces the conf and password-type messages.
	 */
	private void setBodyCustomize(HttpServletRequest req, HttpServletResponse res, String strCustomProp)
		throws IOException
	{
		// ログイン失敗時のエラーメッセージ取得
		String stat = msg.getEmsg();
		if(stat.length() > 0){
			stat = bundle.getMessage(stat);
		}
		
		out.println("<body onContextMenu=\"return false\" onLoad=\"document.GUID.DEF.focus()\">");
		out.println("<div align=\"center\">");
		out.println("<form name=\"GUID\" onSubmit=\"return false\">");
			setTblHeadImg(1);
			out.println("<tr><td>");
			
			// ログインメッセージ部
			out.println("	<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");
			if(LoginServlet.useLoginPanel.equals("normal")){
				out.println("	<tr height=\"100%\"><td align=\"center\">");
			}else{
				out.println("	<tr height=\"91%\"><td align=\"center\">");
			}
			out.println("		<br><br>");
			
				out.print("		");
				if(LoginServlet.useLoginPanel.equals("plain")){
					out.print("<font size=\"2\">");
				}
				if(LoginServlet.useLoginPanel.equals("normal")){
					out.print("<font size=\""); out.print(clEnv.getProperty("FONT_SIZE")); out.print("\"> ");
				}
				out.print(bundle.getMessage("LBL_LOGIN"));out.print(" "); out.print(Escape.HTML.convert(msg.getLoginID())); out.println("<br>");
				if(LoginServlet.useLoginPanel.equals("plain")){
					out.println("</font>");
				}
				if(LoginServlet.useLoginPanel.equals("normal")){
					out.print("</font>");
				}
				out.print("		<input type=\"hidden\" name=\"LOGIN_ID\" value=\"");out.print(Escape.HTML.convert(msg.getLoginID()));out.println("\"><br>");
		
			// cert type
			out.print("		");
			// The select keeps the name used in setBody, so the same form fields exist here, only
			// styled with class "unvisible".
			out.println(" <select class=\"unvisible\" name=\"CERT_TYPE\">");
			out.print("			<option value=\"MATRIX\">");out.print(bundle.getMessage("LBL_CERT_MATRIX"));out.println("</option>");
			out.println("		</select><br>");
			
			// conf type
			out.print("		");
			out.println(" <select class=\"unvisible\" name=\"CONF_TYPE\">");
			
			out.print("			<option value=\"3\"");
			// setBody passes only "3" or "4", so exactly one of the two options is marked
			// selected.
			if(strCustomProp.equals("3")){out.print(" selected");}
			out.println(">3</option>");
			
			out.print("			<option value=\"4\"");
			if(strCustomProp.equals("4")){out.print(" selected");}
			out.println(">4</option>");
			
			out.print("		</select>");
			if(LoginServlet.useLoginPanel.equals("normal")){
				out.print("<font size=\""); out.print(clEnv.getProperty("FONT_SIZE")); out.print("\"> ");
				out.print(bundle.getMessage("LBL_MIND_MSG"));
				out.println("</font>");
			}else{
				out.print("<font size=\"2\">"+bundle.getMessage("LBL_MIND_MSG")+"</font>");
			}
			out.println("<br>");
			
			
			// 次へ、取消ボタン
			out.print("		"+getButtonTag()); out.print(bundle.getMessage("BTN_NEXT"));out.println("\" name=\"DEF\" onClick=\"return check()\">");
			out.print("		"+getButtonTag()); out.print(bundle.getMessage("BTN_CANCEL"));out.println("\" onClick=\"return situate('doLoginID','')\">");
			// Unlike setBody, no alias button follows the Next and Cancel buttons.
			out.println("<br>");
			
			// ステータス表示部
			out.print("		<span id=\"STATUS\" class=\"stat\">"); out.print("&nbsp;"); out.print(stat);out.println("</span><br><br>");
			
			out.print("		");
			out.println("<br>");
			
			out.println("	</td></tr>");
			out.println("	</table>");
			out.println("</td></tr>");
			setTblFootImg(1);
		out.println("</form>");
		out.println("</div>");
		// As in setBody, the post form is written between the closed form and the end of the body.
		setPostForm(res, null);
		out.println("</body>");
	}

}
