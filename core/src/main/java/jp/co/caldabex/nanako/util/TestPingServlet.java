/*
 * Answers every request with the same fixed text, as a reachability check.
 */
package jp.co.caldabex.nanako.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * 疎通確認用に固定の応答を返す試験ServletClassです。
 */

public class TestPingServlet extends HttpServlet {

    /** Revision番号です。 **/
    public static final String revision =
            "$Revision: 1.1 $";
    /**
     * Encoded once when the class loads and reused for each request.
     */
    private static final byte[] buffer = "TestPingServlet OK".getBytes();

    /**
     * Overriding service rather than doGet gives GET, POST and every other method the same reply,
     * with no content type set.
     */
    @Override
    public void service(
            ServletRequest req,
            ServletResponse res)
            throws ServletException, IOException {

        final ServletOutputStream out = res.getOutputStream();

        out.write(buffer, 0, buffer.length);
        out.flush();
        out.close();

    }
}
