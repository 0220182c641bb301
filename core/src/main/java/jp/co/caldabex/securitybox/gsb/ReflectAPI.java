/*
 * A servlet that receives change notifications through the METHOD request parameter. It dispatches
 * to a rebuild of the ACL or SP policy data, a toggle of the primary-stop flag followed by both
 * rebuilds, or a reload of the login panel design. Every request, including a failed or unknown
 * one, gets a two-line text/plain reply. The first line is "success" or the exception text, and
 * the second echoes RESULT=METHOD(args). A TimeStamp collects timing marks for the request and
 * writes them out at the end.
 */
package jp.co.caldabex.securitybox.gsb;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.api.data.NWAPI_DataManager;
import jp.co.caldabex.securitybox.gsb.acl.DBControl;
import jp.co.caldabex.securitybox.gsb.sp.SPDBControl;
import jp.co.caldabex.securitybox.gsb.sp.SPException;
import jp.co.caldabex.securitybox.login.LoginPanelDesign;
import jp.co.caldabex.util.TimeStamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ACL/SPポリシデータの反映処理を行う API です。
 */
public class ReflectAPI extends HttpServlet
{
    /*-------------------------------------------------
     *  クラス内変数
     *------------------------------------------------*/

    /** ---- Loggging ---- */
    protected static Logger logger = Logger.getLogger(ReflectAPI.class.getName());
    /**
     * Both flags are read once at class load, so a later log level change does not affect this
     * servlet.
     */
    protected static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    protected static boolean LOGGER_INFO  = logger.isInfoEnabled();


    /*-------------------------------------------------
     *  インスタンス変数
     *------------------------------------------------*/

    protected ServletConfig  config;
    protected ServletContext context;




    /*=================================================
     *   初期化処理
     *================================================*/

    /**
     * サーブレットのインスタンスを初期化します。
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // The config is kept so that logDebug can report the servlet name.
        this.config  = config;
        context = config.getServletContext();
    }



    /*=================================================
     *   Servlet実行動作 メソッド
     *================================================*/

    /**
     * 変更通知を受けて，アクセス許可情報を更新します。
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // GET and POST behave the same, so a notification can be sent either way.
        doPost(req, res);
    }

    /**
     * 変更通知を受けて，アクセス許可情報を更新します。
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        long startTime = System.currentTimeMillis();

        // ---------- TimeStamp
        TimeStamp ts = new TimeStamp(Level.WARN, 8);
        ts.add("#### ReflectAPI Process Start");
        // The timer is placed on the request so that anything handling this request can add marks;
        // ts.out() at the end writes them all.
        req.setAttribute("TIMESTMP", ts);
        
        if (LOGGER_INFO) {
            logger.info("******** " + new Date(startTime).toString() + " ********");
        }


        //----- リクエスト情報 Log
        logDebug(req);


        //----- パラメタ情報
        String method = req.getParameter("METHOD");
        // args is fixed to the empty string, so the echo line always shows empty parentheses, such
        // as r=getACL().
        String args = "";
        String result = req.getParameter("RESULT");        
        if (method == null) { method = ""; }
        if (args == null) { args = ""; }
        if (result == null) { result = ""; }

        if (LOGGER_DEBUG) {
            logger.debug("<METHOD>: "+ method);
            logger.debug("<ARGS>: "+ args);
            logger.debug("<RESULT>: "+ result);
        }


        //----- ReflectAPI 実行処理
        Object obj = null;
        String msg = null;
        try {
            // Any exception from drive, including the NoSuchMethodException for an unknown METHOD,
            // is caught so that a reply is still written.
            obj = drive(method, args, result);
            msg = "success";
        }
        catch (Exception ex) {
            // The exception's toString becomes the first reply line in place of "success".
            msg = ex.toString();
            logger.error("データ取得失敗: "+ req.getRemoteHost() +"; "+ result +" = "+ method +"( "+ args +" )");
            ex.printStackTrace();
        }


        //----- レスポンス
        String data = msg +"\r\n"+ result +"="+ method +"("+ args +")\r\n";
        byte[] buff = data.getBytes();

        res.setContentType("text/plain");
        // The length is taken from the same byte array that is written, so the header matches the
        // body whatever charset getBytes used.
        res.setContentLength(buff.length);
        setCacheControl(res);

        ServletOutputStream out = res.getOutputStream();
        out.write(buff);
        out.flush();
        out.close();
        // The end mark is added after the stream is closed, so the recorded time includes writing
        // the reply.
        ts.add("#### "+ method +"() ReflectAPI Process End Time[ms]");
        ts.out();

        return ;
    }



    /*=================================================
     *   Driver メソッド
     *================================================*/

    /**
     * ACL/SPポリシデータ更新の指示を行う Driverメソッドです。
     */
    protected Object drive(String method, String args, String result) throws Exception
    {
        // No branch assigns obj, and each known method returns null directly, so reaching the
        // check below means the method name was not recognised.
        Object obj = null;

        if (LOGGER_INFO) {
            logger.info(result +" = "+ method +"( "+ args +" )");
        }


        //----- ACL を更新 (戻り値なし)
        if (method.equals("getACL")) {
            getACL();
            return null;
        }
        //----- SP を更新 (戻り値なし)
        else if (method.equals("getSP")) {
            getSP();
            return null;
        }
        //----- PrimaryStop のフラグをONにする
        else if (method.equals("primaryStopFlagON")) {
            // The flag is changed before both rebuilds, so the rebuilt ACL and SP data reflect the
            // new setting.
            NWAPI_DataManager.getInstance().primaryStopFlagON();
            getACL();
            getSP();
            return null;
        }
        //----- PrimaryStop のフラグをOFFにする
        else if (method.equals("primaryStopFlagOFF")) {
            NWAPI_DataManager.getInstance().primaryStopFlagOFF();
            getACL();
            getSP();
            return null;
        }
        //ロゴ/ボックス画像の更新
        else if (method.equals("getDESIGN")) {
        	LoginPanelDesign loginPanelDesign = LoginPanelDesign.GetInstance();
        	loginPanelDesign.reload();
            return null;
        }

        if (obj == null) {
            // This exception goes up to doPost, where its text becomes the first reply line.
            throw new NoSuchMethodException();
        }
        return obj;
    }




    /*=================================================
     *   API メソッド  (戻り値なし)
     *================================================*/


    /**
     * ACL の全体更新を行います。
     * (build を実行するため時間がかかる) 
     */
    private void getACL() throws Exception
    {
        // A full rebuild rather than an incremental change, which is why a notification can take a
        // long time.
        DBControl.buildACLDB();
    }


    /**
     * SP の全体更新を行います。
     */
    private void getSP() throws SPException
    {
        SPDBControl.buildSPDB();
    }




    /*=================================================
     *   Cache 処理
     *================================================*/

    /**
     * レスポンスに Cache 指定のヘッダを追加します。
     */
    protected void setCacheControl(HttpServletResponse res)
    {
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
    }




    /*=================================================
     *   ServletRequest Data Log / Debug 処理
     *================================================*/

    /**
     * リクエストヘッダの情報をDEBUGログに書き出します。
     * (ログレベルが DEBUG の場合にのみ使用する)
     */
    protected void logDebug(HttpServletRequest req)
    {
        // Returns before touching the request, so nothing is read from it unless debug logging was
        // enabled at class load.
        if (!LOGGER_DEBUG) {
            return;
        }

        //----- Request Header
        logger.debug("<Method>     : "+ req.getMethod());
        logger.debug("<RequestURI> : "+ req.getRequestURI());
        logger.debug("<Protocol>   : "+ req.getProtocol());

        int i = 0;
        Enumeration enume = req.getHeaderNames();
        // Headers are numbered in the order the container enumerates them; for a repeated header,
        // getHeader shows only the first value.
        while (enume.hasMoreElements()) {
            String name = (String) enume.nextElement();
            String value = req.getHeader(name);
            String data = name +": "+ value;
            logger.debug("<Header["+ i +"]>  : "+ data);
            i++;
        }

        //----- Request Information
        logger.debug("<RequestURL> : "+ req.getRequestURL());
        logger.debug("<Scheme>     : "+ req.getScheme());
        logger.debug("<ServerName> : "+ req.getServerName());
        logger.debug("<ServerPort> : "+ req.getServerPort());

        logger.debug("<ContextPath>: "+ req.getContextPath());
        logger.debug("<ServletPath>: "+ req.getServletPath());
        logger.debug("<PathInfo>   : "+ req.getPathInfo());
        logger.debug("<QueryString>: "+ req.getQueryString());
        logger.debug("<RemoteHost> : "+ req.getRemoteHost());
        logger.debug("<ServletName>: "+ config.getServletName());

        logger.debug("<Secure>     : "+ req.isSecure());
    }

}
