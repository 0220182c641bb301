/*
 * Writes the login-panel page where a user enters a pattern credential over two registration
 * rounds, shown with a box matrix and a read-only TIMES counter. setScript builds one digit string
 * per round from challenge data and emits them as the JavaScript array imgStr, along with init()
 * and the message constants. setBody writes the form and chooses how the password is entered.
 * ActiveX clients get a password field plus an ActiveX object, Macintosh clients get plain HTML
 * inputs via setHtml, and all others get an applet via setApplet. The useLoginPanel value
 * ("normal" or another) switches font tags, CSS classes and sizes throughout, and every method
 * writes through the shared out, msg, bundle and clEnv.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.client.Util;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;

/**
 * <P>画像二次認証の認証情報変更要求で使用するＨＴＭＬを生成します。</P>
 */
public class ChangePswdPatternIOHtmlMsg extends HtmlMsg  {

    private Object argu[]; /** メッセージの引数 */

    public ChangePswdPatternIOHtmlMsg(ClientEnv_keep clEnv) {
        super(clEnv);
    }

    /**
     * スクリプトを記述します。
     */
    @Override
    protected void setScript(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The superclass's script output is written ahead of this page's own script block.
        super.setScript(req, res);
        // conf becomes the first dimension of each box image, so it sets the length of each
        // pattern string.
        int conf = msg.getConftype();
        byte[] challenge = msg.getChallenge();

        // 登録回ごとのボックス画像を文字列化する
        new Util();
        // There are two strings, one per registration round, and round numbers passed on are time
        // + 1, so 1 and 2.
        StringBuffer pattern[] = new StringBuffer[2];
        for (int time = 0; time < pattern.length; time ++) {
            byte[][][] boxImg = new byte[conf][4][4];
            Util.getRegBoxImage(time + 1, conf, challenge, boxImg);
            // The capacity conf * 4 * 4 equals the exact number of characters appended; for
            // example, conf 3 gives 48 characters.
            pattern[time] = new StringBuffer(conf * 4 * 4);
            for (int i = 0; i < boxImg.length; i ++) {
                for (int j = 0; j < boxImg[i].length; j ++) {
                    for (int k = 0; k < boxImg[i][j].length; k ++) {
                        // Each cell becomes one character offset from '0', so a cell value of 1
                        // becomes '1'; cells are flattened with k fastest, then j, then i.
                        pattern[time].append((char)('0' + boxImg[i][j][k]));
                    }
                }
            }
        }

        out.println("<script language=\"JavaScript\"><!--");
        // init() is called before the message variables and imgStr are assigned in the same block.
        out.println("\tinit();");

        setScriptMessage(req, res);

        // The JavaScript array length comes from pattern.length, so it always has two quoted
        // entries, imgStr[0] for round 1 and imgStr[1] for round 2.
        out.print("\timgStr = new Array(");
        out.print(pattern.length);
        out.println(");");
        for (int i = 0; i < pattern.length; i ++) {
            out.print("\timgStr[");
            out.print(i);
            out.print("] = \"");
            out.print(pattern[i].toString());
            out.println("\";");
        }

        //ノーマルログインパネルの場合、ボタン画像の名称をセットする
        if(LoginServlet.useLoginPanel.equals("normal")){
            // Button image names and their preload are only emitted for the normal panel; other
            // panel values skip both.
            setBtnImgName(10);
            //ボタン画像のプリロード
            out.println("\timgPreload();");
        }

        out.println("//--></script>");
    }

    /**
     * スクリプトファイル名の一覧を設定します。
     */
    @Override
    protected String[] getScriptName() {
        // Exactly one script file is returned, chosen only by whether the client is a Macintosh.
        String scriptName[] = new String[1];
        if (clEnv.isMacintoshClient()) {
            scriptName[0] = "client/NanakoScriptMac.js";
        } else {
            scriptName[0] = "client/NanakoScript.js";
        }
        return scriptName;
    }

    /**
     * メッセージを設定します。
     */
    @Override
    protected void setScriptMessage(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The superclass's message variables come first, then the constants this page's script
        // uses, each placed inside a double-quoted JavaScript string.
        super.setScriptMessage(req, res);
        out.println("\tMSG_NUMBER = new Array();");
        out.println("\tMSG_NUMBER[1] = \""      + bundle.getScriptMessage("MSG_NUMBER_1") + "\";");
        out.println("\tMSG_NUMBER[2] = \""      + bundle.getScriptMessage("MSG_NUMBER_2") + "\";");
        out.println("\tJS_STAT_TIMES = \""      + bundle.getScriptMessage("JS_STAT_TIMES")      + "\";");
        out.println("\tSTAT_2ND_PSWD = \""      + bundle.getScriptMessage("STAT_2ND_PSWD")      + "\";");
        out.println("\tSTAT_NG_LENGTH = \""     + bundle.getScriptMessage("STAT_NG_LENGTH")     + "\";");
        out.println("\tSTAT_NG_POINT = \""      + bundle.getScriptMessage("STAT_NG_POINT")      + "\";");
        out.println("\tJS_DIAG_NG_JAVA = \""    + bundle.getScriptMessage("JS_DIAG_NG_JAVA")    + "\";");
    }

    /**
     * ＨＴＭＬを設定します。
     */
    @Override
    protected void setBody(HttpServletRequest req, HttpServletResponse res) throws IOException {
        HttpSession session = req.getSession(false);        
        // This expects an existing session holding an RO_KEEP attribute, whose mouse setting is
        // passed to setMatrix for both panel layouts.
        RO_keep roKeep = (RO_keep) session.getAttribute("RO_KEEP");

        String mouse = roKeep.getMouse();

        // メッセージ
        String stat = msg.getEmsg();
        // An empty message stays empty, so only the leading &nbsp; appears in STATUS. A message
        // containing ":" is split into a code and its arguments before the lookup, and any other
        // message is used directly as the code.
        if(stat.length() > 0){
            if (stat.indexOf(":") >= 0) {
                String code = Utils.convMessageCode(stat, ":");
                stat = bundle.getMessage(code, Utils.convMessageArgu(stat, ":"));
            } else {
                stat = bundle.getMessage(stat);
            }
        }

        // ActiveX and Macintosh pages only focus the PASSWORD field on load; the applet page
        // starts round 1 with passTimes(1) here, while ActiveX pages call passTimes(1) from the
        // script that setActiveX writes.
        if (LoginServlet.isActiveX(req) || clEnv.isMacintoshClient()) {
            out.println("<body onContextMenu=\"return false\" onLoad=\"document.GUID.PASSWORD.focus()\">");
        } else {
            out.println("<body onContextMenu=\"return false\" onLoad=\"passTimes(1)\">");
        }
        out.println("<div align=\"center\">");
        out.println("<form name=\"GUID\" onSubmit=\"return false\">");
        setTblHeadImg(1);

        out.println("<tr><td>");
        out.println("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");

        //プレーンログインパネルの場合
        if(!LoginServlet.useLoginPanel.equals("normal")) {

            // Any panel value other than "normal" takes this layout, with a line break before the
            // matrix and a fixed font size of 2.
            out.println("\t<tr height=\"55%\"><td>");
            out.print("<br>");
            setMatrix("addChrApp", mouse);
            out.println("\t</td></tr>");

            out.println("\t<tr height=\"60%\"><td align=\"center\">");
            out.println("<font size=\"2\">");

        } else {
        //ノーマルログインパネルの場合
            out.println("\t<tr height=\"50%\"><td>");
            setMatrix("addChrApp", mouse);
            out.println("\t</td></tr>");

            // The normal layout uses the client environment's FONT_SIZE instead of a fixed size.
            out.println("\t<tr height=\"50%\"><td align=\"center\">");
            out.print("<font size=\"");
            out.print(clEnv.getProperty("FONT_SIZE"));
            out.println("\"> ");
        }

        out.print("\t\t");
        out.print(bundle.getMessage("LBL_CHANGE"));
        out.print(" ( ");
        out.print(bundle.getMessage("LBL_LOGIN"));
        out.print(" ");
        // The login ID is HTML-escaped before it is written into the heading.
        out.print(Escape.HTML.convert(msg.getLoginID()));
        out.println(" )<br>");

        if(LoginServlet.useLoginPanel.equals("plain")){
            out.println("</font>");
        }
        
        if(LoginServlet.useLoginPanel.equals("normal")){
            out.println("</font>");
        }

        // Each of the three branches must produce a field named PASSWORD, because the script and
        // the form refer to document.GUID.PASSWORD.
        if (LoginServlet.isActiveX(req)) {
            // ActiveXによる認証が有効な場合

            if(LoginServlet.useLoginPanel.equals("plain")){
                out.println("<font size=\"2\">");
            }

            if(LoginServlet.useLoginPanel.equals("normal")){
                out.print("<font size=\"");
                out.print(clEnv.getProperty("FONT_SIZE"));
                out.println("\"> ");
            }

            out.print(bundle.getMessage("LBL_PASSWORD"));

            if(LoginServlet.useLoginPanel.equals("normal")){
                // Only the normal panel adds the inputCustom class; the field accepts at most 64
                // characters, and key handling goes through kdown.
                out.println("<input type=\"password\" name=\"PASSWORD\" class=\"inputCustom\" value=\"\" maxlength=\"64\" class=\"in_pass\" onKeyDown=\"return kdown(event.keyCode)\">");
            }else{
                out.println("<input type=\"password\" name=\"PASSWORD\" value=\"\" maxlength=\"64\" class=\"in_pass\" onKeyDown=\"return kdown(event.keyCode)\">");
            }

            out.println("<br>");
            out.print(getButtonTag());
            out.print(bundle.getMessage("BTN_OK"));
            // OK runs check(), Cancel calls situate('doFixPassword', 'NG'), and the third button
            // runs clearPassword(); setHtml writes the same three buttons.
            out.println("\" onClick=\"return check()\">");

            out.print(getButtonTag());
            out.print(bundle.getMessage("BTN_CANCEL"));
            out.println("\" onClick=\"return situate('doFixPassword', 'NG')\">");

            out.print(getButtonTag());
            out.print(bundle.getMessage("BTN_PSWD_CLEAR"));
            out.println("\" onClick=\"clearPassword()\"><br>");

            if(LoginServlet.useLoginPanel.equals("plain")){
                out.println("</font>");
            }

            if(LoginServlet.useLoginPanel.equals("normal")){
                out.println("</font>");
            }

        } else if(clEnv.isMacintoshClient()) {

            // Macintosh clients that are not using ActiveX get an HTML password field instead of
            // the applet.
            setHtml();

        } else {
            // ActiveXによる認証が無効な場合
            setApplet();

            if(LoginServlet.useLoginPanel.equals("plain")){
                out.println("<br>");
            }

            if(LoginServlet.useLoginPanel.equals("normal")){
                // The applet collects the input itself, so the form only carries a hidden PASSWORD
                // field.
                out.println("\t\t<input type=\"hidden\" class=\"inputCustom\" name=\"PASSWORD\">");
            }else{
                out.println("\t\t<input type=\"hidden\" name=\"PASSWORD\">");
            }
        }

        out.print("\t\t<span id=\"STATUS\" class=\"stat\">");
        out.print("&nbsp;");
        out.print(stat);
        out.println("</span><br>");

        out.print("\t\t");

        if(LoginServlet.useLoginPanel.equals("plain")){
            out.println("<font size=\"2\">");
        }

        if(LoginServlet.useLoginPanel.equals("normal")){
            out.print("<font size=\"");
            out.print(clEnv.getProperty("FONT_SIZE"));
            out.println("\"> ");
        }

        out.println(bundle.getMessage("MSG_PSWD_REGIST"));

        if(LoginServlet.useLoginPanel.equals("normal")){
            // TIMES is read-only and swallows key presses, so only the page's script changes the
            // round number shown.
            out.println(" <input type=\"text\" name=\"TIMES\" size=\"8\" class=\"msg inputCustom\" readonly onKeyDown=\"return false\"><br>");
        }else{
            out.println(" <input type=\"text\" name=\"TIMES\" size=\"8\" class=\"msg\" readonly onKeyDown=\"return false\"><br>");
        }

        if(LoginServlet.useLoginPanel.equals("plain")){
            out.println("</font>");
        }

        if(LoginServlet.useLoginPanel.equals("normal")){
            out.println("</font>");
        }

        out.println("\t</td></tr>");
        out.println("\t</table>");

        out.println("</td></tr>");
        setTblFootImg(1);
        out.println("</form>");
        out.println("</div>");

        // The post form is written after the GUID form closes, and the ActiveX object comes after
        // it, just before the body ends.
        setPostForm(res, null);

        if (LoginServlet.isActiveX(req)) { 
            setActiveX();
        }

        out.println("</body>");

    }


    /**
     * Writes a password field with a checkbox that calls setPasswdText, labelled LBL_LOOKUP,
     * followed by the same OK, Cancel and clear buttons as the ActiveX branch.
     */
    protected void setHtml(){

        out.print(bundle.getMessage("LBL_PASSWORD"));

        if(LoginServlet.useLoginPanel.equals("normal")){
            out.println("<input type=\"password\" class=\"inputCustom\" name=\"PASSWORD\" value=\"\" maxlength=\"64\" onKeyDown=\"return kdown(event.keyCode)\">");
            out.println("<input type=\"checkbox\" class=\"inputCustom\" onClick=\"setPasswdText(this)\">");
        }else{
            out.println("<input type=\"password\" name=\"PASSWORD\" value=\"\" maxlength=\"64\" onKeyDown=\"return kdown(event.keyCode)\">");
            out.println("<input type=\"checkbox\" onClick=\"setPasswdText(this)\">");
        }
               

        out.print(bundle.getMessage("LBL_LOOKUP"));
        out.println("<br>");

        out.print(getButtonTag());
        out.print(bundle.getMessage("BTN_OK"));
        out.println("\" onClick=\"return check()\">");

        out.print(getButtonTag());
        out.print(bundle.getMessage("BTN_CANCEL"));
        out.println("\" onClick=\"return situate('doFixPassword', 'NG')\">");

        out.print(getButtonTag());
        out.print(bundle.getMessage("BTN_PSWD_CLEAR"));
        out.println("\" onClick=\"clearPassword()\"><br>");
    }


    protected void setApplet() throws IOException {

        // The applet size is taken from LoginPanelDesign's FONT_SIZE, whereas the FONT_SIZE param
        // below comes from the client environment.
        LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();

        out.print("\t\t<center>");
        out.print("\t\t<applet name=\"APPLET\" codebase=\"");
        out.print(LoginServlet.codeBase);
        out.print("\" code=\"");
        out.print(LoginServlet.pswdPtnAppletName);
        out.print("\" archive=\"");
        out.print(LoginServlet.pswdPtnArchiveName);

        //プレーンログインパネルの場合
        if(!LoginServlet.useLoginPanel.equals("normal")){
            // Non-normal panels always get a 290 by 52 applet.
            out.println("\" width=\"290\" height=\"52\" MAYSCRIPT>");

        }else{

        //ノーマルログインパネルの場合、フォントサイズに応じてアプレットの大きさを決める
            String fontSize = loginPanelDesign.getProperty("FONT_SIZE");

            // For the normal panel, "5" gives 450 by 60, "6" gives 600 by 70, and any other value
            // falls back to 290 by 52, the same as the plain size.
            if(fontSize.equals("5")){
                out.println("\" width=\"450\" height=\"60\" MAYSCRIPT>");

            }else if(fontSize.equals("6")){
                out.println("\" width=\"600\" height=\"70\" MAYSCRIPT>");
            }else{
                out.println("\" width=\"290\" height=\"52\" MAYSCRIPT>");
            }

        }
        // The applet receives its labels, button captions and styling as params, mirroring what
        // the HTML branches print directly.
        out.print("\t\t<param name=\"LBL_PASSWORD\" height=\"20\" value=\"");
        out.print(bundle.getMessage("LBL_PASSWORD"));
        out.println("\">");
        out.print("\t\t<param name=\"LBL_LOOKUP\" value=\"");
        out.print(bundle.getMessage("LBL_LOOKUP"));
        out.println("\">");

        out.print("\t\t<param name=\"BTN_OK\" value=\"");
        out.print(bundle.getMessage("BTN_OK"));
        out.println("\">");

        out.print("\t\t<param name=\"BTN_CANCEL\" value=\"");
        out.print(bundle.getMessage("BTN_CANCEL"));
        out.println("\">");

        out.print("\t\t<param name=\"BTN_PSWD_CLEAR\" value=\"");
        out.print(bundle.getMessage("BTN_PSWD_CLEAR"));
        out.println("\">");

        out.print("\t\t<param name=\"FONT_COLOR\" value=\"");
        out.print(clEnv.getProperty("FONT_COLOR"));
        out.println("\">");

        out.print("\t\t<param name=\"FONT_SIZE\" value=\"");
        out.print(clEnv.getProperty("FONT_SIZE"));
        out.println("\">");

        out.print("\t\t<param name=\"BOLD_TYPE\" value=\"");
        out.print(clEnv.getProperty("BOLD_TYPE"));
        out.println("\">");

        out.print("\t\t<param name=\"BACKGROUND_COLOR_INSIDE\" value=\"");
        out.print(clEnv.getProperty("BACKGROUND_COLOR_INSIDE"));
        out.println("\">");
       
        out.print("\t\t<param name=\"USELOGINPANEL\" value=\"");

        // Any panel value other than "normal" is passed to the applet as "plain".
        if(LoginServlet.useLoginPanel.equals("normal")){
            out.print("normal");
        }else{
            out.print("plain");
        }
        out.println("\">");
        out.println("\t\t</applet>");
        out.print("\t\t</center>");
    }

    /**
     * ＡｃｔｉｖｅＸパスワード変更を設定します。
     */
    protected void setActiveX() throws IOException {
        // The text from getActivexID is followed by a Mode param of "Pattern" and a closing OBJECT
        // tag.
        out.println("<CENTER>");
        out.println(getActivexID());
        out.print("<PARAM NAME=\"Mode\" VALUE=\"Pattern\">");
        out.println("</OBJECT>");
        out.println("</CENTER>");
        out.println("<script language=\"JavaScript\"><!--");
        // Mode is set to "Pattern" again through script on the object named by pswdActivexIdName,
        // then passTimes(1) starts round 1.
        out.println(LoginServlet.pswdActivexIdName + ".Mode=\"Pattern\";");
        out.println("passTimes(1);");
        out.print("//-->");
        out.println("</script>");

    }
}
