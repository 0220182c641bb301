/*
 * Renders a page that shows the challenge matrix for the login ID held in msg, with a button that
 * runs check('TOKEN') and a button that closes the window. setScript builds the same single
 * challenge pattern as the password check page and also passes the domain separator to the page
 * script. setBody lays out the matrix, the buttons and the status line, then calls outPswdterm and
 * outDateLock to show the password expiry and the days left on a date lock. All output goes to the
 * shared out writer, and the texts come from bundle.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.client.Util;
import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;

/**
 * リトークン用のメッセージ要素出力クラス<br>
 *
 */
public class TokenDisplayHtmlMsg extends HtmlMsg {

    /**
     * コンストラクタ<br>
     * @param clEnv ClientEnv
     */
    public TokenDisplayHtmlMsg(ClientEnv_keep clEnv) {
    	super(clEnv);
    }

    /**
     * スクリプト要素の編集<br>
     * @param res レスポンス
     * @throws IOException IO例外
     */
    @Override
    protected void setScript(HttpServletRequest req, HttpServletResponse res) throws IOException {
    	super.setScript(req, res);

        // ---------------------
    	// パターン文字列生成
	    // ---------------------
    	int conf = msg.getConftype();
        // Each cell of the conf by 4 by 4 box image becomes one character, its value added to '0',
        // which gives conf*16 characters in one pattern.
        byte[] challenge = msg.getChallenge();
        new Util();
        StringBuffer[] pattern;
        pattern = new StringBuffer[1];
        int time;
	    for (time=0; time < pattern.length; time++) {
	    	byte[][][] boxImg = new byte[conf][4][4];
	        // getDispBoxImage fills the preallocated boxImg in place.
	        Util.getDispBoxImage(conf,challenge,boxImg);
	        pattern[time] = new StringBuffer(conf*4*4);
	        for (int i=0; i < boxImg.length; i++) {
	            for (int j=0; j < boxImg[i].length; j++) {
	                for (int k=0; k < boxImg[i][j].length; k++) {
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
        // Unlike the password check page, this page also sets DOMAIN_SEPARATOR from NWAPI, placed
        // after the messages and before imgStr.
        out.println("\tDOMAIN_SEPARATOR = \"" + Escape.JavaScript.convert(String.valueOf(NWAPI.getDomainSeparator())) + "\";" );

        // -------------------------
        // スクリプト出力
        // -------------------------
        out.print("\timgStr = new Array(");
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
        	setBtnImgName(10);
            out.println("\timgPreload();");
        }

        // ---------------------
        // スクリプト終了
        // ---------------------
        out.println("//--></script>");
    }


    /**
     * ボディ要素の編集<br>
     * @param res レスポンス
     * @throws IOException IO例外
     */
    @Override
    protected void setBody(HttpServletRequest req, HttpServletResponse res) throws IOException {
    	// getSession(false) creates no session, so this page requires an existing session with an
    	// RO_keep under RO_KEEP.
    	HttpSession session = req.getSession(false);
    	RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");
        String mouse = roKeep.getMouse();
        String stat = msg.getEmsg();
        // Every non-empty code is looked up without arguments; this page has no variant that takes
        // a retry count.
        if (stat.length() > 0) {
        	stat = bundle.getMessage(stat);
        }
        out.println("<body onContextMenu=\"return false\" onLoad=\"document.GUID.DEF.focus()\">");
        out.println("<div align=\"center\">");
        // onSubmit returns false, so pressing Enter does not submit the form, and the buttons'
        // script handlers act instead.
        out.println("<form name=\"GUID\" onSubmit=\"return false\">");

        setTblHeadImg(0);

        out.println("<tr><td>");
        out.println("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\""
        				+ " align=\"center\">");
        out.println("\t<tr height=\"16%\"><td>");
        out.println("\t</td></tr>");
        // The matrix row is 50% tall on the normal panel and 47% otherwise, next to the 16% spacer
        // above and the 34% row below.
        if(LoginServlet.useLoginPanel.equals("normal")){
        	out.println("\t<tr height=\"50%\"><td>");
		} else {
            out.println("\t<tr height=\"47%\"><td>");
			}
        // Unlike on the password check page, the matrix gets an empty first argument instead of
        // addChr.
        setMatrix("",mouse);
        out.println("\t</td></tr>");

        out.println("\t<tr height=\"34%\"><td align=\"center\">");
        out.print("\t\t<input type=\"hidden\" name=\"LOGIN_ID\" value=\"");
        out.print(Escape.HTML.convert(msg.getLoginID()));	// html
        out.println("\">");

		out.print("\t\t");
        out.print(getButtonTag());
        // The retoken button runs check('TOKEN') in the page script, and both buttons share the
        // name DEF.
        out.println(bundle.getMessage("BTN_RETOKEN")+"\" name=\"DEF\"" +
        		" onClick=\"return check('TOKEN')\">");

        out.print(getButtonTag());
        out.println(bundle.getMessage("BTN_CLOSE")+"\" name=\"DEF\"" +
        		" onClick=\"window.close()\"><br>");

        out.print("\t\t<span id=\"STATUS\" class=\"stat\">");
        out.print("&nbsp;");
        out.print(stat);
        out.println("</span><br>");

        // The plain panel wraps the expiry lines in font size 2 and the normal panel in FONT_SIZE;
        // any other panel value gets no font wrapper, and the closing tags below mirror these
        // checks.
        if(LoginServlet.useLoginPanel.equals("plain")){
        	out.println("\t\t<font size=\"2\">");
		}

        if(LoginServlet.useLoginPanel.equals("normal")){

            out.print("<font size=\"");
            out.print(clEnv.getProperty("FONT_SIZE"));
            out.print("\"> ");
		}

        // Each of these writes nothing when its value is absent.
        outPswdterm();
        outDateLock();

        if(LoginServlet.useLoginPanel.equals("plain")){
        	out.println("\t\t</font>\n");
		}

        if(LoginServlet.useLoginPanel.equals("normal")){
			out.println("</font>");
		}

        out.println("<br>");

        out.println("\t</td></tr>");
        out.println("\t</table>");
        out.println("</td></tr>");

        setTblFootImg(0);

        out.println("</form>");
        out.println("</div>");

        setPostForm(res,null);
        out.println("</body>");
    }


    /**
     * パスワード有効期限出力<br>
     * @throws IOException IO例外
     */
    public void outPswdterm() throws IOException {

    	// 有効期限が無い場合は表示しない
        long pswdterm = msg.getPswdterm();
        // -1 marks a password with no expiry. Any other value is compared with
        // System.currentTimeMillis(), so it is read as an absolute time in milliseconds.
        if (pswdterm == -1) {
            return;
        }

        // 有効期限までの経過時間を計算
        long term = pswdterm - System.currentTimeMillis();

        out.print(bundle.getMessage("LBL_PSWD_TERM") + " ");
        // term<0で期限切れ
        if (term < 0) {
            out.print("<font color=\"#FF0000\"><b>");
            out.print(bundle.getMessage("SMX_PSWD_NOW"));
            out.print("</b></font>");
        }
        // 1日以内に期限切れの場合
        else if (term < 24*60*60*1000L) {
            out.print("<font color=\"#FF0000\"><b>");
            out.print(bundle.getMessage("SMX_PSWD_TODAY"));
            out.print("</b></font>");
        }
        // まだ先に有効期限があるなら残日数を表示
        else {
            // Integer division drops the partial day, so 2.5 days (216,000,000 ms) shows as 2.
            term /= 24*60*60*1000L;
            out.print("<font color=\"#FF0000\">");
            out.print(bundle.getMessage("SMX_PSWD_TERM", Integer.toString((int)term)));
            out.print("</font>");
        }
        out.print("<br>\n");
    }

    /**
     * 日限ロックの残日数を表示<br>
     * @throws IOException IO例外
     */
    public void outDateLock() throws IOException {
        // データの有効期限が無い場合は表示しない
        if (msg.getDateLock() == null || msg.getDateLock().length() <= 0) {
            return;
        }
        // parseInt throws NumberFormatException if the value is not a plain integer.
        int remainDay = Integer.parseInt(msg.getDateLock());

        out.print(bundle.getMessage("LBL_DATE_LOCK") + " ");
        // remainDayがゼロなら本日まで
        if (remainDay == 0) {
            out.print("<font color=\"#FF0000\"><b>");
            out.print(bundle.getMessage("SMX_PSWD_TODAY"));
            out.print("</b></font>");
        }
        // 残日数を表示
        else {
            out.print("<font color=\"#FF0000\">");
            out.print(bundle.getMessage("SMX_PSWD_TERM",Integer.toString(remainDay)));
            out.print("</font>");
        }
        out.print("<br>\n");
    }

}
