/*
 * Renders the password check page as HTML by overriding HtmlMsg hooks, which write to the shared
 * out writer and read the shared msg, bundle and clEnv state. setScript turns the challenge bytes
 * into a digit pattern string for the page script and calls setScriptMessage to add the page's
 * message texts. setBody lays out the matrix, the password field, the buttons and the status line,
 * and picks the login or change wording from the client order. When the client uses a Java applet,
 * setBody ends by embedding an applet or an ActiveX object that receives the challenge as a
 * decimal digit string.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.client.Util;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;

/**
 * パスワード確認画面のメッセージ要素出力クラス<br>
 * 
 */
public class PasswordCheckIOHtmlMsg extends HtmlMsg {

    /**
     * コンストラクタ<br>
     * @param clEnv ClientEnv
     */
    public PasswordCheckIOHtmlMsg(ClientEnv_keep clEnv) {
    	super(clEnv);
    }
    
    /**
     * スクリプト要素の編集<br>
     * @param res レスポンス
     * @throws IOException IO例外 
     */
    @Override
    protected void setScript(HttpServletRequest req, HttpServletResponse res) throws IOException {
    	// The base script output is written before this page's own script block.
    	super.setScript(req, res);

        // ---------------------
    	// パターン文字列生成
	    // ---------------------
    	int conf = msg.getConftype();
        byte[] challenge = msg.getChallenge();
        new Util();
        StringBuffer[] pattern;
        // Only one pattern is built, so the loop below runs once and imgStr on the page gets a
        // single entry.
        pattern = new StringBuffer[1];
        int time;
	    for (time=0; time < pattern.length; time++) {
	    	byte[][][] boxImg = new byte[conf][4][4];
	        // Util.getDispBoxImage fills boxImg in place from conf and the challenge, so the array
	        // must already be allocated with these dimensions.
	        Util.getDispBoxImage(conf,challenge,boxImg);
	        pattern[time] = new StringBuffer(conf*4*4);
	        for (int i=0; i < boxImg.length; i++) {
	            for (int j=0; j < boxImg[i].length; j++) {
	                for (int k=0; k < boxImg[i][j].length; k++) {
	                    // Each cell value is offset from '0' to give one character, so cell 0
	                    // becomes '0' and cell 7 becomes '7'.
	                    pattern[time].append((char)(boxImg[i][j][k] + '0'));
	            	}
	            }
	        }
	    }
	    
        // ---------------------
        // スクリプト開始
        // ---------------------
        out.println("<script language=\"JavaScript\"><!--");
        out.println("\tinit();");
        
        // -------------------------
        // メッセージ情報の出力
        // -------------------------
        setScriptMessage(req, res);

        // -------------------------
        // スクリプト出力
        // -------------------------
        out.print("\timgStr = new Array(");
        // The array length written to the page comes from pattern.length, which keeps it in step
        // with the number of entries emitted below.
        out.print(pattern.length);
        out.println(");");
        int i;
        for (i=0; i< pattern.length; i++) {
            out.print("\timgStr[");
            out.print(i);
            out.print("] = \"");
            out.print(pattern[i].toString());
            out.println("\";");
        }
        
        // ボタン画像イメージの読み込み
        if(LoginServlet.useLoginPanel.equals("normal")){
        	// Button images are preloaded only for the normal panel; any other panel setting emits
        	// no preload call.
        	setBtnImgName(10);
            out.println("\timgPreload();");
        }
        
        // ---------------------
        // スクリプト終了
        // ---------------------
        out.println("//--></script>");
    }
    
    /**
     * スクリプト用メッセージ要素の編集<br>
     * @param res レスポンス
     * @throws IOException IO例外 
     */
    @Override
    protected void setScriptMessage(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The base messages are written first. These lines add five more variables for this page,
        // each named after the bundle key it reads.
        super.setScriptMessage(req, res);
        out.println("\tJS_STAT_APPLET = \"" + bundle.getScriptMessage("JS_STAT_APPLET") + "\";" );
        out.println("\tJS_STAT_ENCODE = \"" + bundle.getScriptMessage("JS_STAT_ENCODE") + "\";" );
    	out.println("\tJS_DIAG_NG_JAVA = \"" + bundle.getScriptMessage("JS_DIAG_NG_JAVA") + "\";" );
        out.println("\tJS_DIAG_NG_ENCODE = \"" + bundle.getScriptMessage("JS_DIAG_NG_ENCODE") + "\";" );
    	out.println("\tJS_DIAG_NG_CHANGE = \"" + bundle.getScriptMessage("JS_DIAG_NG_CHANGE") + "\";" );
    }
    
    /**
     * ボディ要素の編集<br>
     * @param res レスポンス
     * @throws IOException IO例外 
     */
    @Override
    protected void setBody(HttpServletRequest req, HttpServletResponse res) throws IOException {
    	
    	// getSession(false) does not create a session, so this page requires an existing one that
    	// holds an RO_keep under RO_KEEP.
    	HttpSession session = req.getSession(false);
    	RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
        // mouse is passed on to setMatrix when the matrix is drawn.
        String mouse = roKeep.getMouse();
        String stat = msg.getEmsg();
        if (stat.length() > 0) {
        	// The two retry codes take the remaining chance count as a message argument, and every
        	// other code is looked up without arguments; an empty code leaves stat empty.
        	if(stat.equals("EM_HASH_RETRY") || stat.equals("EM_PSWD_RETRY")){
        		stat = bundle.getMessage(stat,Integer.toString(msg.getChance()));
            } else {
        	   stat = bundle.getMessage(stat);
            }
        }
        
        // If the client order is neither LOGIN nor CHANGE, order stays 0, and the page uses the
        // login wording and script arguments.
        int order = 0;											// 0LOGIN, 1CHANGE
    	if(clEnv.isOrder("LOGIN")){
    		order = 0;
    	} else if(clEnv.isOrder("CHANGE")){
    		order = 1;
    	}

        // With ActiveX, the password field gets focus on load; otherwise appletLoadedOnForcus() in
        // the page script handles the load event.
        if(LoginServlet.isActiveX(req)){
            out.println("<body onContextMenu=\"return false\" onLoad=\"document.GUID.PASSWORD.focus()\">");
        } else {
            out.println("<body onContextMenu=\"return false\" onLoad=\"appletLoadedOnForcus()\">");
        }
        out.println("<div align=\"center\">");
        out.println("<form name=\"GUID\">");
        
        // The same order value is passed to setTblFootImg further down.
        setTblHeadImg(order);
        
        out.println("<tr><td>");
        out.println("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\""
        				+ " align=\"center\">");
        // The normal panel takes its font size from the FONT_SIZE property and sets the
        // inputCustom and in_pass classes; other panels use font size 2 and in_pass only.
        if(LoginServlet.useLoginPanel.equals("normal")){

        	out.println("\t<tr height=\"50%\"><td>");
            setMatrix("addChr",mouse);
            out.println("\t</td></tr>");
            out.println("\t<tr height=\"50%\"><td align=\"center\">");
            out.println("\t\t<br>");
            
            out.print("\t\t");
            out.print("<font size=\"");
            out.print(clEnv.getProperty("FONT_SIZE"));
            out.println("\"> ");
            out.print(bundle.getMessage("LBL_PASSWORD") + "</font>");
            // The input tag is left open inside the kdown argument. The order name, the closing
            // quote, the parenthesis and the end of the tag are added after this branch.
            out.print(" <input type=\"password\" name=\"PASSWORD\" "+
					  "class=\"inputCustom\" value=\"\" maxlength=\"64\" class=\"in_pass\" "+
					  "onKeyDown=\"return kdown(event.keyCode,event.which,'");

        } else {
        	out.println("\t<tr height=\"55%\"><td>");
        	out.println("<br>");
        	setMatrix("addChr",mouse);
            out.println("\t</td></tr>");
            out.println("\t<tr height=\"60%\"><td align=\"center\">");
            
        	out.print("\t\t");
            out.println("<font size=\"2\">" + bundle.getMessage("LBL_PASSWORD") + "</font>");
            out.print(" <input type=\"password\" name=\"PASSWORD\" value=\"\" "+
					  "maxlength=\"64\" class=\"in_pass\" onKeyDown=\"return kdown" +
					  "(event.keyCode,event.which,'");
        }
        
        // This pair of branches and the one for the OK button give the script the same order name,
        // LOGIN or CHANGE.
        if(order == 0){
            out.print("LOGIN");
        } else if(order == 1){
            out.print("CHANGE");
        }
        
        out.println("')\">");
        
        out.print("\t\t");
        out.print(getButtonTag());
        // The caption is followed by a closing quote, so it completes an attribute value that
        // getButtonTag() leaves open.
        out.print(bundle.getMessage("BTN_OK")+"\"" +
        		" onClick=\"return check('");
        if(order == 0){
            out.print("LOGIN");
        } else if(order == 1){
            out.print("CHANGE");
        }
        
        out.println("')\">");

        out.print("\t\t");
        out.print(getButtonTag());
        // Cancel calls situate('doLoginID','') in the page script instead of checking the
        // password.
        out.println(bundle.getMessage("BTN_CANCEL")+"\"" +
        		" onClick=\"return situate('doLoginID','')\"><br>");

        // The leading &nbsp; means the status span is never empty, even when stat is empty.
        out.print("\t\t<span id=\"STATUS\" class=\"stat\">");
        out.print("&nbsp;");
        out.print(stat);
        out.println("</span><br>");
        if(LoginServlet.useLoginPanel.equals("normal")){
			out.println("<br>");
		}
        
        out.print("\t\t");
        // The instruction text depends on order: login shows MSG_PSWD_AUTH and MSG_PASSWORD, and
        // change shows MSG_PSWD_CHG and MSG_PASSWORD_CHG, each pair in the panel's font.
        if(order == 0){
        	if(LoginServlet.useLoginPanel.equals("normal")){

                out.print("<font size=\"");
                out.print(clEnv.getProperty("FONT_SIZE"));
                out.println("\"> ");
                out.println(bundle.getMessage("MSG_PSWD_AUTH"));
                out.print("</font>");
                out.println("<br>");

                out.print("\t\t");
                out.print("<font size=\"");
                out.print(clEnv.getProperty("FONT_SIZE"));
                out.println("\"> ");
                out.print(bundle.getMessage("MSG_PASSWORD") + "</font>");
            } else {
                out.println("<font size=\"2\">"
                                 + bundle.getMessage("MSG_PSWD_AUTH")
                                 + "</font>");
                out.println("<br>");

                out.print("\t\t");
                out.print("<font size=\"2\">" 
                                 + bundle.getMessage("MSG_PASSWORD")
                                 + "</font>");
            }
        	// Only the login branch ends with an extra line break here.
        	out.println("<br>");
        } else if(order == 1) {
        	if(LoginServlet.useLoginPanel.equals("normal")){

                out.print("<font size=\"");
                out.print(clEnv.getProperty("FONT_SIZE"));
                out.println("\"> ");
                out.print(bundle.getMessage("MSG_PSWD_CHG"));
                out.println("</font>");
                out.println("<br>");

                out.print("\t\t");
                out.print("<font size=\"");
                out.print(clEnv.getProperty("FONT_SIZE"));
                out.println("\"> ");
                out.print(bundle.getMessage("MSG_PASSWORD_CHG"));
                out.println("</font>");
            } else {
                out.print("<font size=\"2\">"
                                 + bundle.getMessage("MSG_PSWD_CHG")
                                 + "</font>");
                out.println("<br>");

                out.print("\t\t");
                out.print("<font size=\"2\">" 
                                 + bundle.getMessage("MSG_PASSWORD_CHG")
                                 + "</font>");
            }
        }
        
        out.println("\t</td></tr>");
        out.println("\t</table>");
        out.println("</td></tr>");
        
        setTblFootImg(order);
        
        out.println("</form>");
        out.println("</div>");
        
        // setPostForm is called after the visible form has closed, so its output sits outside the
        // GUID form.
        setPostForm(res,null);
        
        // Appletタグの追加
        if(clEnv.isJavaApplet()){
	        // The embedded element is written only for Java applet clients: ActiveX clients get an
	        // object, and all others get an applet tag.
	        if(LoginServlet.isActiveX(req)){
	        	setActiveX();
	        } else {
	        	setApplet();
	        }
        }
        
        out.println("</body>");
        
    }
    /**
     * Applet要素の出力<br>
     * Form内容:<br>
     * @throws IOException IO例外  
     */
    protected void setApplet() throws IOException {

        // Each signed challenge byte is written in decimal with no separator, so the bytes {3, -1,
        // 12} give "3-112".
        byte[] clngByte = msg.getChallenge();
        String clngStr = "";
        for (int i=0; i < clngByte.length; i++) {
        	clngStr = clngStr + Byte.toString(clngByte[i]);
        }
        out.print("<applet name=\"APPLET\" codebase=\"");
        out.print(LoginServlet.codeBase);
        out.print("\" code=\"");
        out.print(LoginServlet.pswdChkAppletName);
        out.print("\" archive=\"");
        out.print(LoginServlet.pswdChkArchiveName);
        // The applet is zero-sized, so it adds nothing visible, and MAYSCRIPT allows it to access
        // the page's script.
        out.println("\" width=\"0\" height=\"0\" MAYSCRIPT>");
        out.print("<param name=\"NUMBER\" value=\"");
        out.print(clngStr);
        out.println("\">");
        out.println("</applet>");
        
    }
    
    /**
     * ActiveX要素の出力<br>
     * @throws IOException IO例外  
     */
    protected void setActiveX() throws IOException {

        // The challenge uses the same decimal, unseparated encoding as setApplet.
        byte[] clngByte = msg.getChallenge();
        StringBuffer challengeSb = new StringBuffer();
        for (int i=0; i < clngByte.length; i++) {
        	challengeSb.append(Byte.toString(clngByte[i]));
        }
        
        //表示する
        out.println("<CENTER>");
        // getActivexID() supplies the opening object markup that the next line closes.
        out.println(getActivexID());
        out.println("</OBJECT>");
        out.println("</CENTER>");
        
        //Activexの初期化
        out.println("<script language=\"JavaScript\"><!--");
        // The object is addressed by the name in pswdActivexIdName, set to Check mode, and given
        // the encoded challenge as Number.
        out.println(LoginServlet.pswdActivexIdName + ".Mode=\"Check\";");
        out.println(LoginServlet.pswdActivexIdName + ".Number=\"" + challengeSb.toString() + "\";");
        out.print("//-->");
        out.println("</script>");
        
        challengeSb = null;
        
    }
}
