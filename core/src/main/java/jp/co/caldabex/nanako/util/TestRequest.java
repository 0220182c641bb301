/*
 * Carries two independent request tools that share no state. Run from the command line, main
 * copies the bytes of a file unchanged to a TCP connection on a host and port, then copies
 * whatever comes back to standard output, so the file must hold a complete raw request. Deployed
 * as a servlet, every request, whatever its method, goes through service to outText. outText
 * writes the request's server, client, path, parameter, header, cookie and locale details as plain
 * text lines to both the response and standard output. Only main uses the buffer size constant.
 */
package jp.co.caldabex.nanako.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * public class TestRequest
 *
 * <pre>
 *
 * test of http request
 * java TestRequest file host [port]
 *
 * </pre>
 */
public class TestRequest extends HttpServlet
{
    /**
     * Size in bytes of the buffer wrapped around the request file and of the copy buffer used in
     * each direction; it only bounds how much one read moves, not the size of the request or
     * response.
     */
    private static final int SIZE = 1024;

    /**
     * main
     *
     * @exception java.io.IOException Fatal error
     * @param args the java.lang.String[]
     */
    public static void main(String[] args)
        throws IOException
    {
        // The file name and host are both required; with fewer arguments a usage line is printed
        // and nothing is opened.
        if (args.length < 2) {
            System.out.println("TestRequest file host");
            return;
        }
        String fileName = args[0];
        String hostName = args[1];
        int portNo = 80;
        // The port defaults to 80; a third argument that is not a valid integer, such as "http",
        // is swallowed and leaves 80 in place.
        try {
            if (args.length > 2) portNo = Integer.parseInt(args[2]);
        } catch (NumberFormatException ex) {}

        InputStream req = new BufferedInputStream(new FileInputStream(fileName), SIZE);
        OutputStream res = System.out;

        // The file is opened before the socket, so a missing file fails with FileNotFoundException
        // before any connection is tried.
        Socket sock = new Socket(hostName, portNo);
        InputStream in = sock.getInputStream();
        OutputStream out = sock.getOutputStream();

        byte buff[] = new byte[SIZE];
        int len;

        // send request
        while ((len = req.read(buff, 0, SIZE)) != -1) {
            out.write(buff, 0, len);
        }
        // The whole file is written before any response is read; flushing pushes out any buffered
        // bytes so the server has the complete request before the read loop starts waiting.
        out.flush();
        req.close();

        // get response
        while ((len = in.read(buff, 0, SIZE)) != -1) {
            // read returns -1 only when the server closes its side of the connection, so this loop
            // ends when the server ends the connection, not when one response is complete.
            res.write(buff, 0, len);
        }
        // res is System.out, so closing it closes the process's standard output.
        res.close();

        out.close();
        in.close();
        sock.close();
    }

    /**
     * service
     *
     * @param req javax.servlet.http.HttpServletRequest
     * @param res javax.servlet.http.HttpServletResponse
     * @exception javax.servlet.ServletException Fatal error
     * @exception java.io.IOException Fatal error
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // Overriding service rather than doGet or doPost sends every HTTP method to the same dump.
        outText(req, res);
    }

    /**
     * outText
     *
     * @param req javax.servlet.http.HttpServletRequest
     * @param res javax.servlet.http.HttpServletResponse
     * @exception java.io.IOException Fatal error
     */
    private void outText(HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        // The content type is set before the output stream is obtained and before anything is
        // written, so the text/plain header is in place when the body starts.
        res.setContentType("text/plain");
        ServletOutputStream out = res.getOutputStream();
        // Each value is written twice with the same "name = value" text, once to the client and
        // once to the server's standard output; a value the container returns as null, such as a
        // missing query string, prints as "null" through string concatenation.
        out.println("getClass.getName = " + req.getClass().getName());
        System.out.println("getClass.getName = " + req.getClass().getName());
        out.println("getServerName = " + req.getServerName());
        System.out.println("getServerName = " + req.getServerName());
        out.println("getServerPort = " + req.getServerPort());
        System.out.println("getServerPort = " + req.getServerPort());
        out.println("getRemoteHost = " + req.getRemoteHost());
        System.out.println("getRemoteHost = " + req.getRemoteHost());
        out.println("getRemoteAddr = " + req.getRemoteAddr());
        System.out.println("getRemoteAddr = " + req.getRemoteAddr());
        out.println("getMethod = " + req.getMethod());
        System.out.println("getMethod = " + req.getMethod());
        out.println("getProtocol = " + req.getProtocol());
        System.out.println("getProtocol = " + req.getProtocol());
        out.println("getCharacterEncoding = " + req.getCharacterEncoding());
        System.out.println("getCharacterEncoding = " + req.getCharacterEncoding());
        out.println("getLocale = " + req.getLocale());
        System.out.println("getLocale = " + req.getLocale());
        out.println("getScheme = " + req.getScheme());
        System.out.println("getScheme = " + req.getScheme());
        out.println("isSecure = " + req.isSecure());
        System.out.println("isSecure = " + req.isSecure());
        out.println("getRequestURI = " + req.getRequestURI());
        System.out.println("getRequestURI = " + req.getRequestURI());
        out.println("getRequestURL = " + req.getRequestURL());
        System.out.println("getRequestURL = " + req.getRequestURL());
        out.println("getContextPath = " + req.getContextPath());
        System.out.println("getContextPath = " + req.getContextPath());
        out.println("getServletPath = " + req.getServletPath());
        System.out.println("getServletPath = " + req.getServletPath());
        out.println("getPathInfo = " + req.getPathInfo());
        System.out.println("getPathInfo = " + req.getPathInfo());
        out.println("getPathTranslated = " + req.getPathTranslated());
        System.out.println("getPathTranslated = " + req.getPathTranslated());
        out.println("getQueryString = " + req.getQueryString());
        System.out.println("getQueryString = " + req.getQueryString());
        /*
         * Parameters
         */
        Enumeration param = req.getParameterNames();
        // paramIndex counts parameter names and j counts values within one name: for the query
        // a=1&a=2 the output is getParameter/0 = a: 1, then getParameterValues/0.0 = a: 1 and
        // getParameterValues/0.1 = a: 2, since getParameter gives the first value.
        int paramIndex = 0;
        while(param.hasMoreElements()) {
            String name = (String) param.nextElement();
            out.println("getParameter/" + paramIndex + " = " + name + ": " + req.getParameter(name));
            System.out.println("getParameter/" + paramIndex + " = " + name + ": " + req.getParameter(name));
            String[] value = req.getParameterValues(name);
            for (int j=0; j<value.length;j++) {
                out.println("getParameterValues/" + paramIndex + "." + j + " = " + name + ": " + value[j]);
                System.out.println("getParameterValues/" + paramIndex + "." + j + " = " + name + ": " + value[j]);
            }
            paramIndex += 1;
        }
        /*
         * Headers
         */
        Enumeration header = req.getHeaderNames();
        // Headers are numbered the same way: getHeader shows the first value for a name, and the
        // inner loop lists every value from getHeaders as headerIndex.j.
        int headerIndex = 0;
        while(header.hasMoreElements()) {
            String name = (String) header.nextElement();
            out.println("getHeader/" + headerIndex + " = " + name + ": " + req.getHeader(name));
            System.out.println("getHeader/" + headerIndex + " = " + name + ": " + req.getHeader(name));
            Enumeration e = req.getHeaders(name);
            // j restarts at 0 for each header name, so the second value of the third header is
            // labelled getHeaders/2.1.
            int j = 0;
            while (e.hasMoreElements()) {
                String value = (String) e.nextElement();
                out.println("getHeaders/" + headerIndex + "." + j + " = " + name + ": " + value);
                System.out.println("getHeaders/" + headerIndex + "." + j + " = " + name + ": " + value);
                j += 1;
            }
            headerIndex += 1;
        }
        /*
         * Cookies
         */
        Cookie[] cookie = req.getCookies();
        // getCookies returns null rather than an empty array when the request carries no cookies,
        // so the loop runs only when some are present.
        if (cookie != null) {
            for (int cookieIndex=0; cookieIndex < cookie.length; cookieIndex++) {
                String name = cookie[cookieIndex].getName();
                String value = cookie[cookieIndex].getValue();
                out.println("getCookies/" + cookieIndex + " = " + name + "=" + value);
                System.out.println("getCookies/" + cookieIndex + " = " + name + "=" + value);
            }
        }
        /*
         * Locales
         */
        Enumeration locale = req.getLocales();
        // getLocales follows the Accept-Language header and, when there is none, yields the
        // server's default locale, so at least one getLocales line is printed.
        int localeIndex = 0;
        while(locale.hasMoreElements()) {
            Locale userLocale = (Locale) locale.nextElement();
            out.println("getLocales/" + localeIndex + " = " + userLocale);
            System.out.println("getLocales/" + localeIndex + " = " + userLocale);
            localeIndex += 1;
        }
        // Flushing and closing the stream ends the response body.
        out.flush();
        out.close();
    }
}
