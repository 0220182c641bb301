/*
 * Builds the HTML for a page that shows progress while a setup operation runs. setDataHTML fills a
 * head list and a foot list with localized labels, a tab header, and a form whose onLoad handler
 * posts back to the Setup servlet with a result-check handler chosen by menu kind. Callers read
 * those lists through the getters and write the head, then repeated output from getstrReportLine,
 * then the foot. Each getstrReportLine call counts one finished step and returns only the new
 * square DIVs needed to bring the bar to step_cnt/step_max of its 34 squares. The counters persist
 * across calls, so one instance serves one run.
 */
package jp.co.caldabex.nanako.setup.accessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class ProgressBarDisplay {
    private Logger          logger        = Logger.getLogger(getClass().getName());
    /**
     * Lines are only ever appended, so a second setDataHTML call adds another full copy after the
     * first.
     */
    private List            listHTMLHead  = null;
    private List            listHTMLFoot  = null;
    
    /**
     * Number of squares in a full bar.
     */
    private final int WIDTH_MAX_NUM    = 34; //ブレークポイントの数
    /**
     * Left offset in pixels of the first square; square i sits at TOP_LEFT + i*WIDTH_STEP, so
     * index 33 is at 424px.
     */
    private final int TOP_LEFT         = 94; //元表示位置
    private final int WIDTH_STEP       = 10; //元表示位置+WIDTH_STEP*n

    /**
     * Number of getstrReportLine calls so far.
     */
    private int step_cnt                  = 0;
    /**
     * Number of squares already emitted; it keeps squares from being emitted twice across calls.
     */
    private int progressCnt               = 0;
    /**
     * Total number of steps, used as a divisor in getstrReportLine, so a value of 0 makes that
     * call throw ArithmeticException.
     */
    private int step_max                  = 0;

    /**
     * May be replaced by Locale.ENGLISH in setDataHTML, and that change persists for later calls.
     */
    private Locale local = null;
    
    /**
     * Only records the locale and the step total and creates empty lists; no HTML exists until
     * setDataHTML runs.
     */
    public ProgressBarDisplay( int step, Locale locale){
        logger.info   ("ProgressBarDisplay Constractor start");
        logger.debug  ("ProgressBarDisplay step="+step);
        local = locale;
        
        // ステップ数の最大値を取得し保持する
        this.step_max = step;
        logger.debug  ("ProgressBarDisplay step_max="+step_max);
        this.listHTMLHead= new ArrayList();
        this.listHTMLFoot = new ArrayList();
        logger.info   ("ProgressBarDisplay Constractor end");
    }

    public void finalize() throws Throwable {
    }

    /**
     * プログレスバーHTML用データを格納する。
     * @param menu_kind メニュー種類
     */
    public void setDataHTML( String menu_kind,String servertype ){
        // Recognized menu kinds are SYSTEM, SMXIMPORT, SMXCERTIMPORT, SMXINSTALL, SMXCONFIGURE and
        // GSBRESTART. Any other value leaves the title and heading empty and adds no BODY line.
        logger.debug  ("ProgressBarDisplay menu_kind=" + menu_kind+",servertype="+servertype);
        String strMenuTop;
        String strMenuSystem;
        String strMenuSmx;
        String strMenuHistory;
        String strTitle;
        String strDialogAtMsg;
        String strDialogHead;
        String strDialogMessage; 
        String strCharset;
  
        // 日本語以外は英語のロケールを使用する
        if( ! local.getLanguage().equals("ja")){//日本語でなければ
            local = Locale.ENGLISH;           
        }
        // "msg" supplies labels shared by every menu kind; sys_msg or smx_msg is loaded only in
        // the branch that needs it.
        ResourceBundle rbCom = ResourceBundle.getBundle("msg", local);
        
        strMenuTop           = Utilities.HTMLEscape( rbCom.getString("bt.top") );
        strMenuSystem        = Utilities.HTMLEscape( rbCom.getString("bt.sys") );
        strMenuSmx           = Utilities.HTMLEscape( rbCom.getString("bt.smx") );
        strMenuHistory       = Utilities.HTMLEscape( rbCom.getString("bt.history") );
        // Empty defaults keep unknown menu kinds from leaving these variables unassigned.
        strTitle             = "";
        strDialogAtMsg       ="";
        strDialogHead        ="";
        if ( menu_kind.equals("SYSTEM") ){

            ResourceBundle rbSys = ResourceBundle.getBundle("sys_msg", local);
            // Labels are concatenated before escaping, so the escape covers the whole combined
            // heading.
            strDialogHead = Utilities.HTMLEscape( rbSys.getString("bt.setchg") + rbCom.getString("bt.exe") );
            strTitle      = Utilities.HTMLEscape( rbCom.getString("lb.sysnetrflexe") );
            
        }else{
            ResourceBundle rbSmx = ResourceBundle.getBundle("smx_msg", local);
            if ( menu_kind.equals("SMXIMPORT") ) {
                strDialogHead = Utilities.HTMLEscape( rbSmx.getString("bt.import") + rbCom.getString("bt.exe") );
                strTitle      = Utilities.HTMLEscape( rbCom.getString("lb.smximpexe") );

            } else if ( menu_kind.equals("SMXCERTIMPORT") ) {
                strDialogHead = Utilities.HTMLEscape( rbSmx.getString("lb.Cert") + rbSmx.getString("bt.import") + rbCom.getString("bt.exe") );
                strTitle      = Utilities.HTMLEscape( rbCom.getString("lb.smxcrtimpexe") );
    
            } else if ( menu_kind.equals("SMXINSTALL") ) {
                // A space separates the product label from the action label in this heading.
                strDialogHead = Utilities.HTMLEscape( rbSmx.getString("lb.smx")+" " + rbSmx.getString("bt.setup") + rbCom.getString("bt.exe") );
                strTitle      = Utilities.HTMLEscape( rbCom.getString("lb.smxinstexe") );

            } else if ( menu_kind.equals("SMXCONFIGURE") ) {
                strDialogHead = Utilities.HTMLEscape( rbSmx.getString("lb.smx") +" " +rbSmx.getString("bt.setchg") + rbCom.getString("bt.exe") );
                strTitle      = Utilities.HTMLEscape( rbCom.getString("lb.smxconfpexe") );
                
            } else if ( menu_kind.equals("GSBRESTART") ) {
                strDialogHead = Utilities.HTMLEscape( rbSmx.getString("bt.gsbrestart") + rbCom.getString("bt.exe") );
                strTitle      = Utilities.HTMLEscape( rbCom.getString("lb.smxgsbrestartpexe") );
            }
        }
        // These three texts are the same for every menu kind.
        strDialogMessage        = Utilities.HTMLEscape( rbCom.getString("im.waiting") );
        strCharset              = Utilities.HTMLEscape( rbCom.getString("lb.charset") );
        strDialogAtMsg          = Utilities.HTMLEscape( rbCom.getString("im.browsernoclose") );
        
        
        // HTMLの行を用意する
        this.listHTMLHead.add("<HTML>");
        this.listHTMLHead.add("<HEAD>");
        // The charset value comes from the bundle, so the meta tag follows the selected language.
        this.listHTMLHead.add("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + strCharset + "\">");
        this.listHTMLHead.add("<link rel=\"stylesheet\" type=\"text/css\" href=\"../index.css\" />");
        this.listHTMLHead.add("<title>" + strTitle + "</title>");
        this.listHTMLHead.add("<script language=\"JavaScript\">");
        this.listHTMLHead.add("<!--");
        // launch fills the LAUNCH form's hidden fields and submits it; the flag is never set false
        // in this script, so every call submits.
        this.listHTMLHead.add("    var possible = true;");
        this.listHTMLHead.add("	function launch(handler,d1, d2){");
        this.listHTMLHead.add("      if (possible){");
        this.listHTMLHead.add("        document.LAUNCH.HANDLER.value = handler;");
        this.listHTMLHead.add("        document.LAUNCH.data1.value = d1;");
        this.listHTMLHead.add("        document.LAUNCH.OPERATION.value = d2;");
        this.listHTMLHead.add("        document.LAUNCH.submit();");
        this.listHTMLHead.add("      }");
        this.listHTMLHead.add("    }");
        this.listHTMLHead.add("-->");
        this.listHTMLHead.add("</script>");
        this.listHTMLHead.add("<script src=\"../js/logo.js\"></script>");
        this.listHTMLHead.add("</HEAD>");
        // Relative URLs assume the page is served one directory below the application root.
        this.listHTMLHead.add("<FORM METHOD=POST ACTION=\"../servlet/Setup\" NAME=\"LAUNCH\">");
        this.listHTMLHead.add("<INPUT TYPE=HIDDEN NAME=\"HANDLER\" VALUE=\"handler\">");
        this.listHTMLHead.add("<INPUT TYPE=HIDDEN NAME=\"data1\" VALUE=\"\">");
        this.listHTMLHead.add("<INPUT TYPE=HIDDEN NAME=\"OPERATION\" VALUE=\"\">");
        // onLoad calls launch at once, so the browser posts to a result-check handler as soon as
        // the page finishes loading; SMXINSTALL and SMXCONFIGURE share one handler.
        if ( menu_kind.equals("SYSTEM") ) {
            this.listHTMLHead.add("<BODY style=\"text-align: center;\" onLoad=\"Javascript:launch('SystemNetworkReflectResultCheck','','');\">");

        }else if ( menu_kind.equals("SMXINSTALL") || menu_kind.equals("SMXCONFIGURE") ){
            this.listHTMLHead.add("<BODY style=\"text-align: center;\" onLoad=\"Javascript:launch('SmxReflectResultCheck','','');\">");

        }else if ( menu_kind.equals("SMXIMPORT") ) {
            this.listHTMLHead.add("<BODY style=\"text-align: center;\" onLoad=\"Javascript:launch('SmxImportResultCheck','','');\">");

        }else if ( menu_kind.equals("SMXCERTIMPORT") ) {
            this.listHTMLHead.add("<BODY style=\"text-align: center;\" onLoad=\"Javascript:launch('SmxCertImportResultCheck','','');\">");
            
        }else if ( menu_kind.equals("GSBRESTART") ) {
            this.listHTMLHead.add("<BODY style=\"text-align: center;\" onLoad=\"Javascript:launch('SmxGsbRestartResultCheck','','');\">");
        }
        this.listHTMLHead.add("<table border=\"0\" background=\"../img/bg_black.gif\" style=\"background-repeat: repeat-x;\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
        this.listHTMLHead.add("	<tr>");
        this.listHTMLHead.add("		<td width=\"463\" height=\"91\">");
        this.listHTMLHead.add("			<div style=\"position: relative; top:0px; left:0px\">");
        this.listHTMLHead.add("				<img src=\"../img/bg_plain_harf.jpg\" width=\"463\" height=\"91\">");
        this.listHTMLHead.add("			</div>");
        this.listHTMLHead.add("			<div id=\"header_button1\" class=\"tab_black\">"+strMenuTop+"</div>");
        // The active tab uses tab_white: System for SYSTEM, otherwise the Smx tab, which appears
        // only when servertype is "Auth".
        if ( menu_kind.equals("SYSTEM") ){
            this.listHTMLHead.add("			<div id=\"header_button2\" class=\"tab_white\">"+strMenuSystem+"</div>");
            if ( servertype.equals("Auth")){
                this.listHTMLHead.add("			<div id=\"header_button3\" class=\"tab_black\">"+strMenuSmx+"</div>");
            }
        }else{
            this.listHTMLHead.add("			<div id=\"header_button2\" class=\"tab_black\">"+strMenuSystem+"</div>");
            if ( servertype.equals("Auth")){
                this.listHTMLHead.add("			<div id=\"header_button3\" class=\"tab_white\">"+strMenuSmx+"</div>");
            }
        }
        // The History tab takes header_button4 when the Smx tab is present and header_button3
        // otherwise, so the ids stay consecutive.
        if ( servertype.equals("Auth")){
            this.listHTMLHead.add("			<div id=\"header_button4\" class=\"tab_black\">"+strMenuHistory+"</div>");
        }else{
            this.listHTMLHead.add("			<div id=\"header_button3\" class=\"tab_black\">"+strMenuHistory+"</div>");
        }
        this.listHTMLHead.add("		</td>");
        this.listHTMLHead.add("		<td width=\"100%\" height=\"91\"></td>");
        this.listHTMLHead.add("		<td width=\"280\" height=\"91\">");
        this.listHTMLHead.add("		<div style=\"position: relative; top:0px; right:0px\">");
        this.listHTMLHead.add("		<img src=\"../img/matrix.jpg\" width=\"280\" height=\"91\">");
        this.listHTMLHead.add("		<Script Language=\"JavaScript\">DisplayCopyright();</Script>");
        this.listHTMLHead.add("		</div>");
        this.listHTMLHead.add("		</td>");
        this.listHTMLHead.add("	</tr>");
        this.listHTMLHead.add("</table>");
        // The dialog DIV and BODY are left open here, so that squares from getstrReportLine are
        // written inside them before the foot lines.
        this.listHTMLHead.add("<DIV class=\"dialog_head2 ie ns\">");
        this.listHTMLHead.add("<div id=\"title2\">" + strDialogHead + "</div>");
        this.listHTMLHead.add("<div id=\"progressbar_cube2\"></div>");
        this.listHTMLHead.add("<div id=\"progressbar_string1\">" + strDialogMessage + "</div>");
        this.listHTMLHead.add("<div id=\"progressbar_string2\">" + strDialogAtMsg + "</div>");
        this.listHTMLHead.add("<div id=\"progressbar2\"></div>");
        
        // The foot closes only BODY and HTML and is written after the last progress output.
        this.listHTMLFoot.add("</BODY>");
        this.listHTMLFoot.add("</HTML>");

    }

    /**
     * Both getters return the internal lists themselves, so callers see any later appends.
     */
    public List getlistHTMLHead(){
        return this.listHTMLHead;
    }
    public List getlistHTMLFoot(){
        return this.listHTMLFoot;
    }

    /**
     * HTMLの部品を出力します。
     */
    public List getstrReportLine(){
        // A new list on each call, holding only the squares added by this step.
        List listHTMLBody= new ArrayList();
        step_cnt++;
        String strLine;
        // ステップ数でカバーする箇所を計算
        int stepMax = (step_cnt * WIDTH_MAX_NUM) / step_max;
        // The loop starts at progressCnt, so a call emits only the squares between the last total
        // and the new one; the second test stops it once the count passes WIDTH_MAX_NUM.
        for ( int i = progressCnt; i < stepMax && WIDTH_MAX_NUM >= progressCnt; i++ ){
            // E.g. i=6 gives 94+60=154px.
            int size = TOP_LEFT + (i * WIDTH_STEP);
            strLine = "<DIV class=\"squ\" style=\"left:"+Integer.toString(size) + "px\"></DIV>";
            listHTMLBody.add(strLine);
            progressCnt++;
        }
        logger.debug("getstrReportLine:out-progressCnt="+ progressCnt);
        return listHTMLBody;
    };
}
