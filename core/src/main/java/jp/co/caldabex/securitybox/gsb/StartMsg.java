/*
 * Writes the single-message page that SPServlet shows when no user ID is known: the SMX_NO_ACCESS
 * text with the ID in bold. outMsg picks the layout by User-Agent. Browsers SpecifyBrowser marks
 * as HTML-only get a plain page using msg/html texts; all others get the Hybrid page using
 * msg/hybrid texts; both also use msg/login. The Hybrid page also depends on
 * LoginServlet.useLoginPanel: "normal" uses HtmlMsgTemplate pieces, and any other value writes a
 * fixed table sized from ClientEnv_keep. Each page is encoded in the bundle's charset and sent
 * with an exact Content-Length, and the output stream is then closed.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.gsb.util.URIControl;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.SpecifyBrowser;
import jp.co.caldabex.securitybox.login.hybrid.HtmlMsgTemplate;

import org.apache.log4j.Logger;

public final class StartMsg {

    private static Logger logger
        = Logger.getLogger(StartMsg.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();


    private HttpServletRequest  req = null;
    private HttpServletResponse res = null;

    /**
     * The bundle is assigned only by outMsg, so calling outMsgHybrid or outMsgHTML directly before
     * outMsg finds it null.
     */
    private MessageBundle bundle;
    private HtmlMsgTemplate htmlMsgTemplate;


    public StartMsg( HttpServletRequest  req
                   , HttpServletResponse res) {
        this.req = req;
        this.res = res;

        // The template takes the request's locale when the object is built, so it matches the
        // locale the bundle later uses.
        htmlMsgTemplate = new HtmlMsgTemplate(req.getLocale());
    }


    // Panelデザイン
    static LoginPanelDesign loginPanelDesign;
    static {
        // Fetched once at class load and shared by every StartMsg instance.
        loginPanelDesign = LoginPanelDesign.GetInstance();
    }


    public void outMsg(NanakoStatus nanako, String path)
        throws IOException {

        if (req.getHeader("cookie") == null) {
            path = URIControl.encodeURL(res, null, path);
        }

        String agent = req.getHeader("user-agent");
        if(LOGGER_DEBUG)
            logger.debug("doStart():User-Agent----" + agent);

        // The check is on the raw User-Agent header, the same rule SPServlet uses to pick FullHTML
        // or Hybrid on the login page.
        if( !(SpecifyBrowser.isHTML(agent)) ) {
            // Hybrid表示
            String [] baseNames = {"msg/login", "msg/hybrid"};
            bundle = new MessageBundle(baseNames, req.getLocale());
            outMsgHybrid(nanako, path);
        } else {
            // HTML表示
            String [] baseNames = {"msg/login", "msg/html"};
            bundle = new MessageBundle(baseNames, req.getLocale());
            outMsgHTML(nanako, path);
        }
    }


    // Hybrid表示用
    public void outMsgHybrid(NanakoStatus nanako, String path)
        throws IOException {

        String charSet = bundle.getMessage("charset");

        // A missing session is only logged as fatal; the page is still built and sent.
        HttpSession session = req.getSession(false);
        if (session == null) {
            logger.fatal("getSession(false) failed "
                         + "on doFinish(fatal error)");
        }

        // クライアント環境取得
        ClientEnv_keep clEnv = new ClientEnv_keep(req);

        // The content type, the meta tag and the byte encoding further down all use the same
        // charset from the bundle, so the declared and actual encodings agree.
        res.setContentType("text/html;charset=" + charSet);
        StringBuffer sb = new StringBuffer(1536);
        sb.append("<html><head>\n");
        sb.append("<meta "
                  + "http-equiv=\"Content-Type\" "
                  + "content=\"text/html;charset=");
        sb.append(charSet);
        sb.append("\">\n");
        sb.append("<meta http-equiv=\"Cache-Control\""
                  + " content=\"no-cache\">\n");
        sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");
        sb.append("<title>");
        // title_hidden is used only when the design's SHOW_SMX is "on" and the panel mode is
        // "normal"; every other combination uses title.
        if ( loginPanelDesign.getProperty("SHOW_SMX").equals("on") &&
                   LoginServlet.useLoginPanel.equals("normal") )
            sb.append(bundle.getMessage("title_hidden"));
        else
        sb.append(bundle.getMessage("title"));
        sb.append("</title>\n");

        sb.append("</head>\n");
        if (LoginServlet.useLoginPanel.equals("normal")) {
            // HtmlMsg to CSS 変換準備
            String strTblCSS = htmlMsgTemplate.setCSSTemp();
            sb.append(strTblCSS);
        }

        sb.append("<body bgcolor=\"#FFFFFF\""
                  + " text=\"#000000\""
                  + " onContextMenu=\"return false\">\n");
        sb.append("<div align=\"center\">\n");

        if (LoginServlet.useLoginPanel.equals("normal")) {
            // HtmlMsg to CSS 変換実行
            String strTblHead = htmlMsgTemplate.setTblHeadImgTemp(0);
            sb.append(strTblHead);
        } else {
            // This branch opens an outer table and an inner one sized from ClientEnv_keep's
            // MAIN_pln values. The non-normal footer branch closes both, so the two branches must
            // stay paired.
            String titleBg1 = "\"#5785AE\"";
            String titleBg2 = "\"#81A4C2\"";
            String titleBg3 = "\"#AAC0D5\"";
            String titleFontColor = "\"#ffffff\"";
            String whiteStr = "\"#ffffff\"";
            sb.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\n");
            sb.append("<tr><td bgcolor="+whiteStr+" width=\""+clEnv.getProperty("HEAD_pln_W")+"\" height=\""+clEnv.getProperty("HEAD_pln_H")+"\" align=center></td></tr>\n");
            sb.append("<tr><td bgcolor="+titleBg1+" height=\"19\" align=center>\n");
            sb.append("<b><font color="+titleFontColor+" size=2>"+bundle.getMessage("Title_pln")+"</font></b></td></tr>\n");
            sb.append("<tr><td bgcolor="+titleBg2+" height=\"9\"></td></tr>\n");
            sb.append("<tr><td bgcolor="+titleBg3+" height=\"5\"></td></tr>\n");
            sb.append("<tr><td><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\""+clEnv.getProperty("MAIN_pln_W")+"\" height=\""+clEnv.getProperty("MAIN_pln_H")+"\">\n");
        }

        sb.append("<tr><td>\n");


        sb.append("<div align=\"center\">\n");
        if (LoginServlet.useLoginPanel.equals("normal")) {
          sb.append("<font size=\"");
          sb.append(loginPanelDesign.getProperty("FONT_SIZE"));
          sb.append("\"> ");
          // The user ID is inserted into the message with <b> and </b> around it; the font size
          // comes from the design's FONT_SIZE property.
          sb.append(bundle.getInsertTagMessage("SMX_NO_ACCESS",
                                               nanako.getID(),
                                                    "<b>", "</b>"));
          sb.append("</font>");
        } else
          sb.append("<font size="+"2>" +
              bundle.getInsertTagMessage("SMX_NO_ACCESS", nanako.getID(), "<b>", "</b>") + "</font>");
        sb.append("<br><br>\n");
        sb.append("</div>\n");

        sb.append("</td></tr>\n");

        // The footer must match the header branch chosen above. The non-normal branch closes the
        // inner and outer tables and prints Copy_pln through getNonEscapeMessage.
        if (LoginServlet.useLoginPanel.equals("normal")) {
            String strTblFoot = htmlMsgTemplate.setTblFootImgTemp(0);
            sb.append(strTblFoot);
        } else {
			String titleBg1 = "\"#5785AE\"";
			String titleBg2 = "\"#81A4C2\"";
			String titleBg3 = "\"#AAC0D5\"";
			String titleFontColor = "\"#ffffff\"";
			
			
			sb.append( "</table>\n" );
			sb.append( "</td></tr>\n" );
			sb.append( "<tr><td bgcolor="+titleBg3+" height=\"5\"></td></tr>\n" );
			sb.append( "<tr><td bgcolor="+titleBg2+" height=\"9\"></td></tr>\n" );
			sb.append( "<tr><td bgcolor="+titleBg1+" height=\"25\" align=center>\n" );
			sb.append( "<font color="+titleFontColor+" size=1>"+bundle.getNonEscapeMessage("Copy_pln")+"</font></td></tr>\n" );
			sb.append( "</table>\n" );
        }

        sb.append("</div></body>");

        sb.append("</html>\n");

        // Content-Length is the byte count in charSet, not the character count. For example, 500
        // characters, 20 of them two bytes each in that charset, give 520.
        byte[] buff = sb.toString().getBytes(charSet);
        if(LOGGER_DEBUG)
            logger.debug("<ContentLength>: " + buff.length);
        res.setContentLength(buff.length);
        OutputStream out = res.getOutputStream();
        out.write(buff);
        out.flush();
        // Closing the stream ends the response body, so nothing more can be written after outMsg
        // returns.
        out.close();
    }

    // HTML表示用
    public void outMsgHTML(NanakoStatus nanako, String path)
        throws IOException {

        // The plain page has no CSS, tables or context-menu block, is left-aligned, and shows the
        // same message and title rule as the Hybrid page.
        String charSet = bundle.getMessage("charset");

        res.setContentType("text/html;charset=" + charSet);
        StringBuffer sb = new StringBuffer(1024);
        sb.append("<html><head>\n");
        sb.append("<meta "
                  + "http-equiv=\"Content-Type\" "
                  + "content=\"text/html;charset=");
        sb.append(charSet);
        sb.append("\">\n");
        sb.append("<meta http-equiv=\"Cache-Control\" "
                  + "content=\"no-cache\">\n");
        sb.append("<meta http-equiv=\"Pragma\" "
                  + "content=\"no-cache\">\n");
        sb.append("<title>");
        if ( loginPanelDesign.getProperty("SHOW_SMX").equals("on") &&
                   LoginServlet.useLoginPanel.equals("normal") )
            sb.append(bundle.getMessage("title_hidden"));
        else
        sb.append(bundle.getMessage("title"));
        sb.append("</title>\n");
        sb.append("</head><body>\n");
        sb.append("<div align=\"left\">\n");
        // This is the same bold-ID message as the Hybrid page, but without the font size wrapper.
        sb.append(bundle.getInsertTagMessage("SMX_NO_ACCESS",
                                             nanako.getID(),
                                                  "<b>", "</b>"));
        sb.append("<br><br>\n");
        sb.append("</div>\n");
        sb.append("</body></html>\n");

        byte[] buff = sb.toString().getBytes(charSet);
        if(LOGGER_DEBUG)
            logger.debug("<ContentLength>: " + buff.length);
        res.setContentLength(buff.length);
        OutputStream out = res.getOutputStream();
        out.write(buff);
        out.flush();
        out.close();
    }
}
