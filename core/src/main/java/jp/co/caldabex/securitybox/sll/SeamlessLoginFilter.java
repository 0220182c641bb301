/*
 * Filters requests to the seamless-login servlet area. init reads the ServletBase context
 * parameter and the NF_FILE list of paths that skip filtering, where '#' matches one path segment.
 * doFilter lets listed paths pass, answers 404 when seamless login is disabled, and handles the
 * certification path by saving parameters and session data and forwarding to "/". Other requests
 * are judged by whether that path was visited in this session and by the PROC parameter.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.securitybox.sll.radiusclient.VpnClientDB;
import jp.co.caldabex.securitybox.sll.radiusclient.VpnClientManager;
import jp.co.caldabex.util.DevelopmentDebugFlag;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class SeamlessLoginFilter implements Filter {

    //=========================================
    // field
    //=========================================
    private static Logger logger = Logger.getLogger(SeamlessLoginServlet.class.getName());

    /**
     * Static, so every instance shares the base path read in the latest init call.
     */
    private static String sllPath = null;
    /**
     * After init, each entry is either the servlet base plus the configured pattern or null for a
     * rejected pattern.
     */
    private String[] NF_FILE = null;

    //=========================================
    // Filter Implements
    //=========================================
    public void init(FilterConfig filterConfig) throws ServletException
    {
    	//初期化処理
        ServletContext context = filterConfig.getServletContext();

        sllPath = context.getInitParameter("ServletBase");

        logger.info("ServletBase: " + sllPath);

        if(sllPath == null || sllPath.equals(""))
        {
            logger.error("ServletBase init error.");
        }
        else
        {
            VpnClientManager.setServletBase(sllPath);
            logger.info("VpnClientManager.getServletBase(): " + VpnClientManager.getServletBase());
        }

        //"No Filter File"の初期化処理
        init_NF_FILE();
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        logger.debug("start filter.");

        HttpServletRequest httpServReq = (HttpServletRequest)req;

        logger.debug("getRequestURI: " + httpServReq.getRequestURI());
        if(DevelopmentDebugFlag.DEBUG)logger.debug("QueryString(): " + httpServReq.getQueryString());

        // getSession() creates a session when none exists, so even unfiltered paths get one.
        HttpSession session = httpServReq.getSession();

		//フィルタ無しファイルの場合
		if(isContainsPath(httpServReq.getRequestURI()))
		{
			logger.debug("no filter file...");
			chain.doFilter(req, res);
			return;
		}

		VpnClientDB vpnClientDB = VpnClientManager.getVpnClientDb(session);
		// With seamless login disabled, every remaining request gets 404.
		if(!vpnClientDB.isSllUse())
		{
            logger.fatal("SeamlessLogin is unsupported.");
            ((HttpServletResponse)res).sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
		}

		if(vpnClientDB.isCertificationPath(httpServReq.getRequestURI()))
		{
            logger.debug("access certification path.");

			//証明書認証パスの場合

			//アクセスパスをセッションに保持させる
			AttributeAdapter.setAccessPath(session, httpServReq.getRequestURI());

			//PARAMETERSのクローンを保持する
			Enumeration enume = req.getParameterNames();
			if(enume != null)
			{
			    Properties prop = new Properties();

    			while(enume.hasMoreElements())
    			{
    				String prm = (String)enume.nextElement();
    				// Only the first value of a multi-valued parameter is kept.
    				String val = req.getParameter(prm);

    				prop.setProperty(prm, val);
    			}

                //セッション情報の保持
                logger.debug("SLL_INFO_PRE_LOGIN_SESSION_ID :" + session.getId());
                logger.debug("SLL_INFO_PRE_LOGIN_LAST_ACCESSED_TIME :" + session.getLastAccessedTime());
                logger.debug("SLL_INFO_PRE_LOGIN_MAX_INACTIVE_INTERVAL :" + session.getMaxInactiveInterval());

				// Session values are written after the parameters, so a request parameter with one
				// of these key names is overwritten.
				prop.setProperty(SLLInfo.SLL_INFO_PRE_LOGIN_SESSION_ID, session.getId());
                prop.setProperty(SLLInfo.SLL_INFO_PRE_LOGIN_LAST_ACCESSED_TIME, Long.toString(session.getLastAccessedTime()));
                prop.setProperty(SLLInfo.SLL_INFO_PRE_LOGIN_MAX_INACTIVE_INTERVAL, Integer.toString(session.getMaxInactiveInterval()));

                // Stored on the session's SLLInfo so the login flow can read the pre-login state
                // after the forward.
                vpnClientDB.getSLLInfo(session).setSllInfoPreLogin(prop);
			}

			//URL変更を行い、Dispatcher 転送
			RequestDispatcher rd = req.getRequestDispatcher("/");
			// Forwarding to the context root keeps the original URL in the browser while the
			// request is handled by the root resource.
			rd.forward(req, res);
		}
		else
		{
            logger.debug("no certification path...");

		    // No stored access path means the certification path was never visited in this
		    // session.
		    if( AttributeAdapter.getAccessPath(session) == null)
		    {
	            if(req.getParameter("PROC") == null)
	            {
	                //セッションを認証パス入力なしで呼ぶのはNG
	                ((HttpServletResponse)res).sendError(HttpServletResponse.SC_NOT_FOUND);
	            }
	            else if(!"doStart".equals(req.getParameter("PROC")))
	            {
	                // 証明書認証パスにアクセスせずに、ログイン済みのIDでログインしようとしているので、
	                // Sessionを無効にする
	                session.invalidate();
	                // The chain continues with the invalidated session, so later code that calls
	                // getSession() gets a new one.
	                chain.doFilter(req, res);
	            }
	            else
	            {
	                //証明書認証パス以外からのアクセスなのでログイン処理へ
					chain.doFilter(req, res);
	            }
		    }
		    else
		    {
		        //通常のアクセスなので、そのままページ遷移
		        chain.doFilter(req, res);
		    }
		}

		logger.debug("end filter.");
    }

    public void destroy()
    {
    }

    /*****************************************
     * [ filter.ini ] に記述されているパスの取得と整合チェック
     *****************************************/
    private void init_NF_FILE(){
        try{
            // Reads the NF_FILE user property as a comma-separated list.
            NF_FILE = Utilities.getUserProperty("NF_FILE",',');
            for(int i=0; i<NF_FILE.length; i++){
                if( syntaxCheck(NF_FILE[i]) ){
                    // Each accepted full path is also printed to standard output.
                    System.out.println( VpnClientManager.getServletBase() + NF_FILE[i] );
                    NF_FILE[i] = VpnClientManager.getServletBase() + NF_FILE[i];
                }
                else{
                    System.out.println("[Warnig: This Filter is ignored.] " + NF_FILE[i]);
                    // Nulled entries are skipped by isContainsPath.
                    NF_FILE[i] = null;
                }
            }
            logger.info("No Filter FILE 取得成功");
        }
        catch(Exception ex){
            logger.fatal("No Filter FILE 取得失敗");
            ex.printStackTrace();
        }
    }

    /*****************************************
     * [ filter.ini ] のパスの整合チェック -> true/false 返却
     *****************************************/
    private boolean syntaxCheck(String filePath){

        // 該当個所が # で始まる場合→コメントアウト
        if( filePath.charAt(0)=='#' ) return false;
        // 該当個所に # が 2個以上ある場合
        int idx;
        // A '#' after the first character is allowed once; "/a#/b#" is rejected as having two.
        if( (idx = filePath.indexOf('#', 1)) != -1 ){
            if( filePath.indexOf('#', idx+1) != -1 ) return false;
        }
        return true;
    }

    /***************************************
     * フィルタ無しファイル -> true/false 返却
     ***************************************/
    private boolean isContainsPath(String path){

        // Without an initialized list, no path is exempt from filtering.
        if(NF_FILE==null){
            logger.error("==== No Filter FILE が初期化されていません ====");
            return false;
        }

        if(path==null) return false;

        int len_path = path.length();
        int len_fiter = NF_FILE.length;

        // [filter.ini]に記載されている行数分ループ
        for(int i=0; i<len_fiter; i++){

            // 取得した項目が不正な場合は比較を行わない
            if(NF_FILE[i]==null) continue;

            int len_file = NF_FILE[i].length();
            int idx = NF_FILE[i].indexOf('#', 0);

            // 該当個所に # がない場合、全文完全一致
            if( idx == -1 ){
                if( (len_path==len_file) && (path.equals(NF_FILE[i])) ) return true;
            }
            // # が存在する場合、先頭共通部 + # 置換文字列 + 終端共通部が一致するか
            else{
                int idx_path;
                int idx_uri;
                // For pattern "/app/img/#.gif": idx=9, len_file=14, size=4. Path
                // "/app/img/logo.gif" has length 17, so idx_path=13, idx_uri=10, and ".gif" is
                // compared at both ends.
                int size = (len_file-idx)-1;            // #以降の文字列の長さ
                idx_path = len_path - size;             // # 置換文字列の結果により検索する位置を変更
                idx_uri = len_file - size;              // テーブル格納されている文字列の # 以降の結果用変数

                //#より前・後ろの合致確認
                if( (idx_path >= idx) && (path.regionMatches(false,0,NF_FILE[i],0,idx)==true) &&
                    (path.regionMatches(false,idx_path,NF_FILE[i],idx_uri,size)==true) ){

                    //#置換文字列部、'/' がないか確認
                    boolean isPathEQ=true;
                    // The wildcard part is indices idx..idx_path-1 of the path and must not
                    // contain '/'. A path too short for both the prefix and the suffix does not
                    // match; an empty wildcard still matches.
                    for(int j=idx; j<idx_path; j++){
                        if(path.charAt(j)=='/'){
                            isPathEQ=false;
                            break;
                        }
                    }

                    if(isPathEQ==true) return true;
                }

            }//else
        }//for

        return false;
    }

}
