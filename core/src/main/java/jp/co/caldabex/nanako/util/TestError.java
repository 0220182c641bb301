/*
 * Test servlet that answers GET with an error status, to check which page the web server forwards
 * errors to. The sc and ok parameters choose the code and whether it is sent through setStatus or
 * sendError.
 */
package jp.co.caldabex.nanako.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebServerがシステムエラーを転送する画面を指定出来るか判定する
 * テストプログラムです。
 * <dl>
 * <dt>sc</dt>
 * <dd>返すステータスコード(省略時は500)</dd>
 * <dt>ok</dt>
 * <dd>指定時はsetStatus、省略時はsendErrorで応答します</dd>
 * </dl>
 */
public class TestError extends HttpServlet {
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        int code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        try {
            String sc = req.getParameter("sc");
            if (sc != null) {
                // A non-numeric sc is ignored and the default 500 stays, so sc=abc still answers
                // 500.
                code = Integer.parseInt(sc);
            }
        } catch (NumberFormatException ex) {
        }
        if (req.getParameter("ok") != null) {
            // setStatus only sets the code, while sendError lets the container produce its error
            // page for that code.
            res.setStatus(code);
        } else {
            res.sendError(code);
        }
    }
}
