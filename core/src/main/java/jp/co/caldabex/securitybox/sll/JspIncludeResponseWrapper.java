/*
 * Response wrapper for including a resource from a JSP. Everything written through getWriter goes
 * to the given JspWriter instead of the real response, and getOutputStream always throws
 * IllegalStateException, so included code must use the character writer. Cookies are passed
 * straight to the original response.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

/**
 * JSPにHtml情報を要求するための疑似HttpResponseWrapper.
 *
 */
public final class JspIncludeResponseWrapper
    extends HttpServletResponseWrapper {

    /** CVS用リビジョン文字列.   */
        public static final String revision = "$Revision: 1.3 $";


    /** JspWriter */
    private PrintWriter writer;

    private HttpServletResponse httpServletRes = null;

    /**
     * コンストラクタ.
     *
     * @param res オリジナルHttpServletResponse
     * @param writer JspWriter
     */
    public JspIncludeResponseWrapper(HttpServletResponse res, JspWriter writer) {
        super(res);
        // JspWriter is a Writer, so PrintWriter can wrap it; PrintWriter does not throw on write
        // errors, which show only through checkError().
        this.writer = new PrintWriter(writer);
        this.httpServletRes = res;
    }

    // +----------------------------------------------------+
    // | javax.servlet.ServletResponseWrapper               |
    // +----------------------------------------------------+
    /**
     * ServletOutputStreamを取得するが、この取得はできず例外が発生するOV.
     *
     * @return なし（例外発生）OV
     * @exception IllegalStateException 常にスローするOV
     */
    public ServletOutputStream getOutputStream()
            throws IOException {
        throw new IllegalStateException(
            "but ServletOutputStream, PrintWriter only."
        );
    }


    /**
     * PrintWriterを取得するOV.
     *
     * @return JspWriterをラップしたPrintWriterOV
     */
    public PrintWriter getWriter()
            throws IOException {
        return writer;
    }
    /**
     * Cookies added during the include reach the real response even though body output is
     * redirected.
     */
    public void addCookie(Cookie cookie){
        httpServletRes.addCookie(cookie);
    }
}
