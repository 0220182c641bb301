/*
 * Samples JVM memory on each request and renders an HTML page listing every sample taken since the
 * last reset. Four Vectors stored as ServletContext attributes hold totals, free amounts, ratios
 * and timestamps, and every client of the application shares them. Each request appends one entry
 * to each Vector, so index i in all four describes the same sample. The page reloads itself by
 * posting its form after timeCnt seconds, and POST is routed back through doGet, so each reload
 * adds a row. Pressing the reset button posts reset=reset, which makes the request create new
 * empty Vectors and replace the stored ones.
 */
package jp.co.caldabex.nanako.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//-------------------------------------------------------------------
//  メモリ状態チェックプログラム
//  VectorはSynchronizedな配列となっていることから、ServletContextの
//  属性として格納したVectorを使用している。
//
//  paramPをmemchk実行時に参照し、値により表示色を変えている。
//-------------------------------------------------------------------
public class MemoryCheck extends HttpServlet {

    public void doGet(
        HttpServletRequest req,
        HttpServletResponse res
    ) throws ServletException, IOException {

        //-----------------------------------------------------------
        // 初期処理
        //-----------------------------------------------------------
        ServletContext context = this.getServletConfig().getServletContext();

        // Only status_reset sends the value "reset"; any other value keeps the accumulated
        // history.
        String rspnt = req.getParameter("reset");

        Vector totals;
        Vector frees;
        Vector dates;
        Vector percent;
        // On reset the locals start null, so the block below creates fresh Vectors and overwrites
        // the context attributes, dropping the old history.
        if (rspnt != null && rspnt.equals("reset")) {
            totals = null;
            frees = null;
            dates = null;
            percent = null;
        } else {
            totals = (Vector)context.getAttribute("totals");
            frees = (Vector)context.getAttribute("frees");
            dates = (Vector)context.getAttribute("dates");
            percent = (Vector)context.getAttribute("percent");
        }

        // Refresh interval in seconds; a missing or blank value falls back to 10. It must parse as
        // an int, because it is multiplied by 1000 for setTimeout below.
        String Cnt = req.getParameter("timeCnt");
        if (Cnt == null || Cnt.equals(""))
            Cnt = "10";

        res.setContentType("text/html; charset=\"iso-2022-jp\"");
        PrintWriter out = res.getWriter();

        //-----------------------------------------------------------
        // Vectorが生成されていない場合Vectorを生成（第１回目）
        //-----------------------------------------------------------
        if (totals == null) {
            // Storing the new Vector in the context makes later requests find and append to this
            // same instance.
            totals = new Vector();
            context.setAttribute("totals", totals);
        }
        if (frees == null) {
            frees = new Vector();
            context.setAttribute("frees", frees);
        }
        if (dates == null) {
            dates = new Vector();
            context.setAttribute("dates", dates);
        }
        if (percent == null) {
            percent = new Vector();
            context.setAttribute("percent", percent);
        }

        //-----------------------------------------------------------
        // メモリ情報を取得（JVMレベルでのメモリ容量を計算）
        //-----------------------------------------------------------
        NumberFormat nf1 = NumberFormat.getInstance();

        // 現在利用中のトータルメモリ情報を取得してログ記録
        long total = Runtime.getRuntime().totalMemory();
        // Kept as locale-formatted text with grouping separators, so the list holds display
        // strings rather than numbers.
        String Stotal = String.valueOf(nf1.format(total));

        // 現在使用可能な空きメモリ情報を取得してログ記録
        long free = Runtime.getRuntime().freeMemory();
        String Sfree = String.valueOf(nf1.format(free));

        // 現在日時を取得してログ記録
        Date now = new Date();

        // メモリ使用率を表示用に加工
        NumberFormat nf2 = NumberFormat.getPercentInstance();
        // Fraction of the heap that is free. For example, free 30,000,000 of total 100,000,000
        // gives 0.3, which the percent format turns into "30%".
        double perce =
            Double.parseDouble(String.valueOf(free)) /
                Double.parseDouble(String.valueOf(total));
        String Spercent = String.valueOf(nf2.format(perce));

        //-----------------------------------------------------------
        // 情報を設定
        //-----------------------------------------------------------
        totals.add(new String(Stotal));
        frees.add(new String(Sfree));
        percent.add(new String(Spercent));
        dates.add(now);

        //-----------------------------------------------------------
        // ログ編集、画面表示
        //-----------------------------------------------------------
        out.println("<html><head>");
        out.println("<title>メモリ容量のチェック</title>");
        // ＜スタイル指定＞ ///////////////////////////////////////////
        out.println("<style type=\"text/css\">");
        out.println("<!--");
        out.println(".text01 {  font-size: 12px}");
        out.println(".text02 {  font-size: 14px; font-weight: bold}");
        out.println(".text03 {  font-size: 12px}");
        out.println("-->");
        out.println("</style>");
        // ＜スクリプト＞ ////////////////////////////////////////////
        out.println("<script language=\"JavaScript\">");
        out.println("<!--");
        // フラグ
        out.println("    var flag = true;");
        // 実行
        out.println("    // ===== 条件入力の未入力チェック ======================================= //");
        // Submits the form, which reposts the current timeCnt so the next page keeps the same
        // interval.
        out.println("    function status_check(){");
        out.println("        var cnt=\"\";     // cnt //");
        out.println("        if (document.MEM.timeCnt.value !=\"\") {");
        out.println("           cnt = document.MEM.timeCnt.value;");
        out.println("        } else {");
        out.println("           cnt = \"10\"; ");
        out.println("        }");
        out.println("        document.MEM.submit();");
        out.println("    }");
        // リセット
        out.println("    // ===== メモリ状況リセット ======================================= //");
        // Sets the hidden reset field so the server discards the stored history on this submit.
        out.println("    function status_reset(){");
        out.println("        document.MEM.reset.value =\"reset\";");
        out.println("        document.MEM.submit();");
        out.println("    }");
        out.println("//-->");
        out.println("</script></head>");

        // ＜ボディ＞ ////////////////////////////////////////////////
        out.println("<body onload=\"setTimeout('status_check()',"+
            String.valueOf(Integer.parseInt(Cnt)* 1000) + ")\">");
        out.println("<h3>メモリ容量のチェック</h3>");
        // Shows month/day and 12-hour clock time in the timestamp column.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd hh:mm:ss");

        // ＜フォーム開始＞ //////////////////////////////////////////
        out.println("<form method=\"post\" action=\"../servlet/MemoryCheck\" NAME=\"MEM\">");
        // ＜SET項目＞
        out.println("<input type=\"hidden\" name=\"reset\" value=\"\")>");

        // ＜テーブル＞
        out.println("<table border=\"0\">");
        out.println("<tr><h4><td nowrap>更新時間設定</td>");
        out.println("<td nowrap><input type=\"text\" name=\"timeCnt\" size=\"4\" maxlength=\"4\" style=\"ime-mode:disabled\" value=\""+
            Cnt+"\"></td>");
        out.println("<td nowrap><input type=\"button\" name=\"memchk\" value=\"秒変更\" onclick=\"status_check()\"></td></tr>");
        out.println("<tr><td cellspacing=\"3\" nowrap><font size=\"-1\">＊ 空白指定をした場合は10秒になります</font></td></h4></tr>");
        out.println("</table>");

        out.println("<table border=\"1\">");
        // Legend for the color thresholds that the loop below applies to each row's usage.
        out.println("<tr><td nowrap>メモリ状態</td><td bgcolor=\"#00FF00\"nowrap>50%以内</td><td bgcolor=\"#FFFF00\"nowrap>51-80%</td><td bgcolor=\"FF0000\"nowrap>81%以上</td>");
        out.println("<td><input type=\"button\" name=\"rsbutton\" value=\"表示リセット\" onclick=\"status_reset()\"></td>");
        out.println("</table>");
        out.println("</form>");

        // ＜テーブル＞ //////////////////////////////////////////////
        out.println("<table border=\"1\">");
        out.println("<tr><th nowrap>計測日時</th><th nowrap>トータル</th><th nowrap>空き容量</th><th nowrap>使用率</th></tr>");

        // Loops over the size of totals and indexes the other lists the same way, relying on the
        // aligned appends above.
        for ( int i = 0; i < totals.size(); i++ ) {
            out.println("<tr><td nowrap>" + format.format(dates.get(i))+ "</td>");
            out.println("<td align=\"right\" nowrap><b>" + totals.get(i) + "</b>b</td>");
            out.println("<td align=\"right\" nowrap><b>" + frees.get(i) + "</b>b</td>");

            // Turns the stored free percentage into a usage percentage: the text before "%" is
            // parsed and subtracted from 100, so "30%" becomes 70.
            String paramP =
                String.valueOf(100 - Integer.parseInt(
                    percent.get(i).toString().
                    substring(0, percent.get(i).toString().
                    indexOf("%"))));

            // Above 80 is red, 51 to 80 is yellow, and 50 or less is green; the 70 from the
            // example lands in yellow.
            if (Integer.parseInt(paramP) > 80) {
                out.println("<td align=\"right\" bgcolor=\"#FF0000\" nowrap><b>" +
                    paramP + "%</b></td></tr>");
            } else if (Integer.parseInt(paramP) > 50) {
                out.println("<td align=\"right\" bgcolor=\"#FFFF00\" nowrap><b>" +
                    paramP + "%</b></td></tr>");
            } else {
                out.println("<td align=\"right\" bgcolor=\"#00FF00\" nowrap><b>" +
                    paramP + "%</b></td></tr>");
            }
        }
        out.println("</table>");

        // ＜ボディ終了＞ ////////////////////////////////////////////
        out.println("</body></html>");
        out.close();
    }

    public void doPost(
        HttpServletRequest req,
        HttpServletResponse res
        ) throws ServletException, IOException {

        // The auto-refresh and reset buttons both submit by POST, so both methods share this
        // handling.
        doGet(req, res);
    }
}
