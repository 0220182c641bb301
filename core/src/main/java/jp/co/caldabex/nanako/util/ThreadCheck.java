/*
 * Renders an HTML page listing the names of the active threads in the request thread's group and
 * its subgroups, marking the thread that handles the request. doGet reads a refresh interval in
 * seconds from the timeCnt parameter, falling back to 10, and emits a script that submits the
 * page's form after that delay. The form posts back to this servlet and doPost simply runs doGet,
 * so the page keeps reloading itself with the chosen interval. The servlet has no fields, so
 * concurrent requests share nothing.
 */
package jp.co.caldabex.nanako.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/******************************************************************................
 * スレッドの動作チェッククラス
 ******************************************************************
 */
public class ThreadCheck extends HttpServlet
{
    /*----------------------------*
     * 各メソッド
     *----------------------------*
     */

    /*************************************************************
     * GETメソッド
     *************************************************************
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) 
        throws ServletException, IOException 
    {
        getServletConfig().getServletContext();

        // 時間設定の取得
        String Cnt = req.getParameter("timeCnt");
        // A missing or empty timeCnt falls back to the 10 second default.
        if( Cnt==null || Cnt.equals("") ){
            Cnt = "10";
        }
        // Only a value that parses as a positive int is kept: "30" stays, while "0", "-5" or "abc"
        // become "10", so the later parseInt call does not throw and the value echoed into the
        // input field is one Integer.parseInt accepted.
        try {
            if( Integer.parseInt(Cnt) <= 0 ){
                Cnt = "10";
            }
        } catch( NumberFormatException e ){
            Cnt = "10";
        }
        // The charset is set before getWriter is called, so the writer encodes the page's Japanese
        // text as iso-2022-jp.
        res.setContentType("text/html; charset=\"iso-2022-jp\"");

        // レスポンス・ライター取得
        PrintWriter out = res.getWriter();
        out.println("<html><head>");
        out.println("<title>スレッド一覧</title>");
        out.println("<style type=\"text/css\">");
        out.println("<!--");
        out.println(".text01 {  font-size: 12px}");
        out.println(".text02 {  font-size: 14px; font-weight: bold}");
        out.println(".text03 {  font-size: 12px}");
        out.println("-->");
        out.println("</style>");
        out.println("<script language=\"JavaScript\">");
        out.println("<!--");
        out.println("    var flag = true;");
        // 条件入力の未入力チェック
        out.println("    // ===== 条件入力の未入力チェック =======================================" +
                    " //");
        // The generated status_check submits the THD form, whose timeCnt field carries the
        // interval back in the POST; the button calls the same function, so editing the number and
        // clicking reloads at once with the new value.
        out.println("    function status_check(){"); 
        out.println("        var cnt=\"\";     // cnt //");
        out.println("        if (document.THD.timeCnt.value !=\"\") {");
        out.println("           cnt = document.THD.timeCnt.value;");
        out.println("        } else {");
        out.println("           cnt = \"10\"; ");
        out.println("        }");
        out.println("        document.THD.submit();");
        out.println("    }");
        out.println("//-->");
        out.println("</script></head>");
        // The seconds are converted to milliseconds for setTimeout, for example 10 becomes 10000.
        // A timeCnt that is not a positive number has already been replaced by the 10 second default.
        out.println("<body onload=\"setTimeout('status_check()'," + String.valueOf(Integer.parseInt(Cnt)*1000)+")\">");
        out.println("<h3>現在のスレッド一覧</h3>");
        out.println("<table border=\"0\">");
        // NAME THD is what the script's document.THD refers to; the relative action resolves
        // against the page URL.
        out.println("<form method=\"post\" action=\"../servlet/ThreadCheck\" NAME=\"THD\"");
        out.println("<tr><h4><td>更新時間設定</td>");
        // maxlength 4 limits what the browser field accepts to four characters, at most 9999
        // seconds.
        out.println("<td><input type=\"text\" name=\"timeCnt\" size=\"4\" maxlength=\"4\" style=\"ime-mode:disabled\" value=\""+Cnt+"\"></td>");
        out.println("<td><input type=\"button\" name=\"thchk\" value=\"秒変更\" onclick=\"status_check()\"></td>");
        out.println("<td><font size=\"-1\">＊ 空白指定をした場合は10秒になります</font></td></h4></tr>");
        out.println("</form>");
        out.println("</table>");

        // スレッドグループのスレッドを列挙
        //   現在のスレッドを取得
        Thread current = Thread.currentThread();

        //   現在のスレッドグループを取得
        ThreadGroup thgroup = current.getThreadGroup();

        //   スレッドグループでアクティブなスレッド数を取得
        int count = thgroup.activeCount();

        //   スレッドの格納を行う配列を用意
        Thread[] threads = new Thread[count];
        // Both arrays are sized from activeCount, which is only an estimate at the moment of the
        // call; threads that do not fit are left out by enumerate.
        String[] items = new String[count];

        //   スレッドグループからスレッド一覧を取得
        int num = thgroup.enumerate(threads, true);

        //   現在のスレッドを強調する
        int ii = 0;
        // Loops run to num, the count enumerate actually filled, rather than count, because fewer
        // threads may have been copied than the array holds, leaving trailing null slots.
        for (int i = 0; i < num; i++) {
            // Thread does not override equals, so this is an identity test that marks only the
            // thread running this request.
            if (threads[i].equals(current)) {
                items[i] = "<li>" + threads[i].getName() + " ← ThreadCheck";
            } else {
                items[i] = "<li>" + threads[i].getName();
            }
            ii++;
        }

        //   取得したスレッド一覧を表示
        out.println("<ul>");
        for (int i = 0; i < num; i++) {
            out.println(items[i]);
        }
        out.println("</ul>");

        out.println("</body></html>");
        // Closing the writer completes the response.
        out.close();
    }

    /*************************************************************
     * POSTメソッド
     *************************************************************
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) 
        throws ServletException, IOException 
    {
        // doGetメソッド呼び出し
        doGet(req, res);
    }

}  // class END
