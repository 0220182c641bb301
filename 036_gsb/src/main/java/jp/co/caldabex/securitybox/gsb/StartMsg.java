/*
 * Writes the page shown when access is refused, naming the ID from the status object inside the
 * SMX_NO_ACCESS message. outMsg picks the message bundles by the browser's User-Agent and stores
 * them in the bundle field, then calls either the hybrid page builder or the plain HTML one, so
 * bundle must be set through outMsg before either builder runs. Both builders assemble the page in
 * a StringBuffer, encode it with the charset named in the bundle, and write it with a matching
 * Content-Length. The hybrid page also changes layout by login panel mode.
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

public final class StartMsg{

	private static Logger logger
						= Logger.getLogger(StartMsg.class.getName());

	private static boolean LOGGER_DEBUG
						= logger.isDebugEnabled();

	/**
	 * Request and response are held per instance, so one instance serves one request.
	 */
	private HttpServletRequest req;
	private HttpServletResponse res;
	private MessageBundle bundle;

	private HtmlMsgTemplate htmlMsgTemplate;

	public StartMsg(final HttpServletRequest req
						, final HttpServletResponse res){

		this.req = req;
		this.res = res;
		this.htmlMsgTemplate = new HtmlMsgTemplate(req.getLocale());
	}

	/**
	 * The design singleton is fetched once at class load and shared by every instance; its
	 * SHOW_SMX and FONT_SIZE properties shape the pages.
	 */
	static LoginPanelDesign loginPanelDesign
	                      = LoginPanelDesign.GetInstance();



	public void outMsg(final NanakoStatus nanako,  String path)
													throws IOException{


		// When the request has no cookie header, path is passed through URIControl.encodeURL with
		// the response, and the result replaces path for the builders.
		if(req.getHeader("cookie") == null){
			path = URIControl.encodeURL(res,null,path);
		}


		String agent = req.getHeader("user-agent");


		if(LOGGER_DEBUG) logger.debug("doStart():" + "User-Agent----" + agent);

      //★メッセージを出力
		if(! SpecifyBrowser.isHTML(agent)){
     //★Hybrid用のメッセージ
			String baseNames[] = {"msg/login", "msg/hybrid"};
			// Browsers that SpecifyBrowser does not treat as HTML get the hybrid page, which
			// combines the login bundle with msg/hybrid; the HTML branch uses msg/html instead.
			// Both bundles follow the request locale.
			bundle = new MessageBundle(baseNames, req.getLocale());
			this.outMsgHybrid(nanako, path);
		} else {
     //★HTML用のメッセージ
			String baseNames[] = {"msg/login", "msg/html"};
			bundle = new MessageBundle(baseNames, req.getLocale());
			this.outMsgHTML(nanako, path);
		}
	}

	public void outMsgHybrid(final NanakoStatus nanako,
							final String path) throws IOException{


		// One charset name feeds the Content-Type header, the meta tag and the byte encoding at
		// the end, so all three agree.
		String charSet = bundle.getMessage("charset");

      //既存のsession取得（新規作成はしない）
		HttpSession session = req.getSession(false);
		// A missing session is only logged as fatal; the page is still built and written.
		if(session == null){
			logger.fatal("getSession(false) failed on doFinish(fatal error)");
		}

		// The client environment properties supply the plain-mode table sizes used below.
		ClientEnv_keep clEnv=new ClientEnv_keep(req);
		String imgBase = LoginServlet.codeBase+clEnv.getProperty("IMG_BASE");


		res.setContentType("text/html;charset="+ charSet);
		StringBuffer sb = new StringBuffer(1536);
     
      //★head
		sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" " +
		                            "content=\"text/html;charset="+ charSet +"\">\n");
		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");
		sb.append("<title>");
        // title_hidden is used only when SHOW_SMX is on and the panel mode is normal; every other
        // combination uses title.
        if((loginPanelDesign.getProperty("SHOW_SMX").equals("on"))
                                 && (LoginServlet.useLoginPanel.equals("normal"))){
          sb.append(bundle.getMessage("title_hidden"));
        } else {
          sb.append(bundle.getMessage("title"));
        }

		sb.append("</title>\n");
		sb.append("</head>\n");
      //★jscript
        sb.append("<script language=\"JavaScript\" src=\"/client/GsbScript.js\"></script>\n");
		sb.append("<script language=\"JavaScript\"><!--\n");
		// getScriptMessage values are placed inside JavaScript string literals as the BTN_BACK and
		// BTN_CLOSE variables.
		sb.append("\tBTN_BACK = \"" + bundle.getScriptMessage("BTN_BACK") + "\";\n");
		sb.append("\tBTN_CLOSE = \"" + bundle.getScriptMessage("BTN_CLOSE") + "\";\n");
		sb.append("//--></script>");

      //★css
      //if Normalモード 
      if(LoginServlet.useLoginPanel.equals("normal")){
          // Only normal mode adds the CSS template; the plain layout relies on inline attributes
          // instead.
          String strTblCSS = htmlMsgTemplate.setCSSTemp();
          sb.append(strTblCSS);
      }
      // onLoad calls init from the included script and focuses the DEF button of the GUID form
      // built below, so those names must stay in step with the form.
      sb.append("<body bgcolor=\"#FFFFFF\" text=\"#000000\" onContextMenu=\"return false\" onLoad=\"init();document.GUID.DEF.focus()\">\n");
     
      
      sb.append("<div align=\"center\">\n");

      //内部タグ（<table></table>）
      //if Normalモード 
      if(LoginServlet.useLoginPanel.equals("normal")){
          String strTblHead = htmlMsgTemplate.setTblHeadImgTemp(0);
          sb.append(strTblHead);
      //if Planeモード    
      }else{
          // Plain mode opens an outer table with a header band and a title row, then opens an
          // inner table inside a cell; the plain footer below closes both in reverse order.
          String bgColor1 = "\"#5785AE\"";
          String bgColor2 = "\"#81A4C2\"";
          String bgColor3 = "\"#AAC0D5\"";
          String fontColor = "\"#ffffff\"";
          
          sb.append("<table border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\n");
          
          // The header cell is sized by the HEAD_pln_W and HEAD_pln_H client properties, and the
          // inner table by MAIN_pln_W and MAIN_pln_H.
          sb.append(
                  "<tr><td bgcolor=\"#ffffff\" width=\""
                  +clEnv.getProperty("HEAD_pln_W")
                  +"\" height=\""
                  +clEnv.getProperty("HEAD_pln_H")
                  +"\" align=center></td></tr>\n");

          sb.append("<tr><td bgcolor=" + bgColor1 + " height=\"19\" align=center>"  +"\n");
          sb.append("<b><font color=" + fontColor + " size=2>"
                                                   + bundle.getMessage("Title_pln") + "</font></b></td></tr>\n");

          sb.append("<tr><td bgcolor=" + bgColor2 +  " height=\"9\"></td></tr>" +"\n");

          sb.append("<tr><td bgcolor=" + bgColor3 +  " height=\"5\"></td></tr>" + "\n");
          
          sb.append("<tr><td>"
                                                  + "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" "
                                                  + "width=\"" + clEnv.getProperty("MAIN_pln_W") 
                                                  + "\" height=\"" + clEnv.getProperty("MAIN_pln_H")+ "\">"+"\n");
      }
      
          // This row is shared by both modes and sits inside whichever frame was opened above.
          sb.append("<tr><td>"+"\n");
          sb.append("<div align=\"center\">"+"\n");
          //if Normalモード
          if(LoginServlet.useLoginPanel.equals("normal")){
              sb.append("<font size=\"" + loginPanelDesign.getProperty("FONT_SIZE") +"\"> "  );
              // The status ID is inserted into SMX_NO_ACCESS wrapped in bold tags; normal mode
              // takes the font size from the FONT_SIZE design property, while plain mode uses size
              // 2.
              sb.append(
                            bundle.getInsertTagMessage(
                                            "SMX_NO_ACCESS", nanako.getID(), "<b>", "</b>"
                            )
             		  );
             	 	sb.append("</font>");
           //if Planeモード
          }else{
              sb.append("<font size=2>" + bundle.getInsertTagMessage(
                                                        "SMX_NO_ACCESS", nanako.getID(), "<b>", "</b>" )+"</font>");
          }
          sb.append("<br><br>"+"\n");

	     	// onSubmit returns false, so the form is never submitted; the button only calls
	     	// prevPage.
	     	sb.append("<form name=\"GUID\" onSubmit=\"return false\">"+"\n");
  		  //if Normalモード
	      if(LoginServlet.useLoginPanel.equals("normal")){
	  		    sb.append("<input name=\"DEF\" type=\"button\" " 
	  		     +"class=\"btnCustom\" " 
	             +"value=\"\" onClick=\"prevPage()\">"+"\n");
		   //if Planeモード
		  }else{
		        sb.append("<input name=\"DEF\" type=\"button\" value=\"\" onClick=\"prevPage()\">"+"\n");
		  }

	     	sb.append("</form>"+"\n");
	 	  sb.append("</div>"+"\n");
	 	  sb.append("</td></tr>"+"\n");

      //if Normalモード　<table></table> footer	
	    if(LoginServlet.useLoginPanel.equals("normal")){
            // Normal mode closes its frame with the footer template, called with the same argument
            // 0 as the header template.
            String strTblFoot = htmlMsgTemplate.setTblFootImgTemp(0);
            sb.append(strTblFoot);	
        //if Planeモード　<table></table> footer
        }else{
          String bgColor1 = "\"#5785AE\"";
          String bgColor2 = "\"#81A4C2\"";
          String bgColor3 = "\"#AAC0D5\"";
          String fontColor = "\"#ffffff\"";
          
          // Closes the inner table and its cell first, then repeats the colour bands in reverse
          // order of the header, adds the Copy_pln row and closes the outer table.
          sb.append("</table>"+"\n");
          sb.append("</td></tr>"+"\n");
          sb.append("<tr><td bgcolor=" + bgColor3 + " height=\"5\"></td></tr>"+"\n");
          sb.append("<tr><td bgcolor=" + bgColor2 + " height=\"9\"></td></tr>"+"\n");
          sb.append("<tr><td bgcolor=" + bgColor1 + " height=\"25\" align=center>"+"\n");
          sb.append("<font color=" + fontColor + " size=1>" 
                                                          + bundle.getMessage("Copy_pln") + "</font></td></tr>"+"\n");
          sb.append("</table>"+"\n");
      }
      
      sb.append("</div>");
      sb.append("</body>");
      
      sb.append("</html>\n");
      
      // The bytes are encoded with the page charset before the length is set, so Content-Length
      // counts encoded bytes: ten characters of two bytes each count as 20, not 10.
      byte[] buff = sb.toString().getBytes(charSet);
      if(LOGGER_DEBUG) logger.debug("<ContentLength>: "+ buff.length);
      res.setContentLength(buff.length);
      OutputStream out = res.getOutputStream();
      
      out.write(buff);
      out.flush();
      out.close();
	}

	public void outMsgHTML(final NanakoStatus nanako,
						final String path)  throws IOException{

		// Relies on bundle being set by outMsg; this page has no script, form or mode-dependent
		// layout, only the title and the SMX_NO_ACCESS message.
		String charSet = bundle.getMessage("charset");

		res.setContentType("text/html;charset="+ charSet);
		StringBuffer sb = new StringBuffer(1024);
      sb.append("<html><head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" " +
		                            "content=\"text/html;charset="+ charSet +"\">\n");
		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");
		sb.append("<title>");
        // Same title rule as the hybrid page: title_hidden only when SHOW_SMX is on in normal
        // mode.
        if((loginPanelDesign.getProperty("SHOW_SMX").equals("on"))
                                 && (LoginServlet.useLoginPanel.equals("normal"))){
          sb.append(bundle.getMessage("title_hidden"));
        } else {
          sb.append(bundle.getMessage("title"));
        }
		sb.append("</title>\n");
		sb.append("</head>");
		sb.append("<body>"+"\n");
      
      sb.append("<div align=\"left\">"+"\n");
      
            
       sb.append(
                    bundle.getInsertTagMessage(
                            "SMX_NO_ACCESS", nanako.getID(), "<b>", "</b>"));
		sb.append("<br><br>"+"\n");
      sb.append("</div>"+"\n");
      sb.append("</body>");
      sb.append("</html>\n");
      
  	   // As in the hybrid page, the length is the count of encoded bytes, not of characters.
  	   byte[] buff = sb.toString().getBytes(charSet);
      if(LOGGER_DEBUG) logger.debug("<ContentLength>: "+ buff.length);
      
      res.setContentLength(buff.length);
      OutputStream out = res.getOutputStream();
      out.write(buff);
      out.flush();
      out.close();
	}
}
