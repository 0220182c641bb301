/*
 * Servlet that answers GET requests for a single top-level .js path by assembling a JavaScript
 * body from data left in the user's session. It takes message lines, then extra script lines, then
 * comment-stripped script files from JSCache, removing each from the session as it reads them, so
 * a repeat request finds none. When nothing is found, a built-in init function is sent instead.
 * The response carries an exact Content-Length, and each request's timing is recorded in a
 * TimeStamp stored as a request attribute.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.util.ResponseHeader;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * jsファイルフィルター用サーブレット.
 * 
 */
public class JavaScriptServlet extends HttpServlet{

    /** CVS用リビジョン文字列.   */
        public static final String revision = "$Revision: 1.1 $";

    /** サーブレットロギング用変数OV　*/
    private static Logger logger = Logger.getLogger(
            JavaScriptServlet.class.getName());
    /**
     * Log levels are read once at class load; level changes made later are not seen by these
     * flags.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    private static boolean LOGGER_INFO = logger.isInfoEnabled();

    /**
     * Fallback body sent when the session supplies no script; getBytes() uses the platform default
     * charset on this ASCII text.
     */
    private static byte[] dummy = 
        ("function init() {\r\n" +
         "\tIEFlg = (navigator.appName == \"Microsoft Internet Explorer\");\r\n" +
         "\tNNFlg = (navigator.appName == \"Netscape\");\r\n" +
         "\tvar ver = navigator.appVersion;\r\n" +
         "\tvar len = ver.indexOf(' ');\r\n" +
         "\tif (len == -1) len = ver.length;\r\n" +
         "\tappVer = parseFloat(ver.substr(0, len));\r\n" +
         "}\r\n").getBytes(); 

    /** ServletConfig */
    private ServletConfig config;

    /** ServletContext OV */
    private ServletContext context;

    /** js実ファイルの存在場所OV */
    private String realPath;

    /**
     * 直近のリソースデータファイル名とリソース実ファイルとのマップOV
     */
    private HashMap fileMap = new HashMap();
    /**
     * サーブレットを初期化するOV.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        this.config = config;
        this.context = config.getServletContext();
        // Script names from the session are appended to this string as they are in getScriptList.
        this.realPath = context.getRealPath("");

        if(LOGGER_DEBUG){
            logger.debug("RealPath: " + realPath);
        }
    }

    /**
     * GETリクエストを処理するOV.
     */
    public void doGet(
            HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        long startTime = System.currentTimeMillis();
        TimeStamp ts = new TimeStamp(Level.WARN,8);
        ts.add("#### JavaScriptServlet Process Start");
        req.setAttribute("TIMESTAMP",ts);
        if(LOGGER_INFO){
            logger.info("******** " + new Date(startTime).toString() + " ********");
        }
        String pathinfo = req.getPathInfo();

        // Only "/name.js" passes: the last '/' before ".js" must be at index 0. "/login.js" is
        // accepted, but "/a/b.js" has its last slash at 2 and gets 404; the name itself does not
        // choose the content.
        if(pathinfo == null || pathinfo.length() < 4 || 
                !pathinfo.endsWith(".js") ||
                pathinfo.lastIndexOf('/', pathinfo.length() - 4) != 0){
            logger.error("Illegal Request: " + req.getRemoteHost() +
                    "; PathInfo: " + pathinfo);
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }else{
            doJavaScript(req, res);
        }
        ts.add("#### JavaScriptServlet Process End Time[ms]");
        ts.out();
    }
    
    private void doJavaScript(
            HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        ArrayList list = getScriptList(req);

        // An empty list, from no session or nothing stored, still gets a valid script body.
        if(list.size() == 0){
            logger.error("Illegal Request: " + req.getRemoteHost());
            list.add(dummy); //スクリプトバイト0だったらダミーの文字列を追加する。
        }

        // Lengths are summed first because Content-Length must be set before any body bytes are
        // written.
        int length = 0;
        for(int i = 0; i < list.size(); i++){
            byte[] buff = (byte[]) list.get(i);
            length += buff.length;//長さを加算してレスポンスヘッダを書く
        }

        res.setContentType("text/javascript");
        res.setContentLength(length);
        ResponseHeader.setNoCacheHeader(res);
        
        ServletOutputStream out = res.getOutputStream();
        for(int i = 0; i < list.size(); i++){
            byte[] buff = (byte[]) list.get(i);
            out.write(buff, 0, buff.length);
        }
        out.flush();
        out.close();

    }
    /**
     * Order is messages, then extra lines, then files. Null entries are skipped, and a file that
     * JSCache fails to load returns null and is left out.
     */
    private ArrayList getScriptList(HttpServletRequest req) {

        ArrayList list = new ArrayList();
        HttpSession session = req.getSession(false);
        // No session is created; without one the caller sends the fallback body.
        if(session == null) return list;

        JSCache cache = JSCache.getInstance();
        byte[][] scriptMessages = AttributeAdapter.removeScriptMessages(session);
        if(scriptMessages != null) {
            if(LOGGER_DEBUG){
                logger.debug("scriptmessages: " + scriptMessages.length);
            }
            for(int i = 0; i < scriptMessages.length; i++) {
                byte[] buff = scriptMessages[i];
                if(buff != null) list.add(buff);
            }
        }
        ArrayList scriptLines = AttributeAdapter.removeScriptLines(
            session);
        if(scriptLines != null) {
            if(LOGGER_DEBUG){
                logger.debug("scriptlines: " + scriptLines.size());
            }
            for(int i = 0; i < scriptLines.size(); i++) {
                byte[] buff = (byte[]) scriptLines.get(i);
                if(buff != null) list.add(buff);
            }
        }
        String[] scriptNames = AttributeAdapter.removeScriptNames(session);
        if(scriptNames != null) {
            for(int i = 0; i < scriptNames.length; i++) {
                if(LOGGER_DEBUG){
                    logger.debug("scriptname: " + realPath + scriptNames[i]);
                }
                byte[] buff = (byte[]) cache.get(realPath + scriptNames[i]);
                if(buff != null) list.add(buff);
            }
        }
        return list;
    }
}
