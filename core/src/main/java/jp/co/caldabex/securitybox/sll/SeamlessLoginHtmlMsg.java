/*
 * Handles seamless-login password messages on the HTML side of the login servlet. recvMessage
 * turns the TYPE and PASSWORD query properties into a two-element array of password text and
 * challenge flag. For TYPE 2 it decrypts the password with the session's challenge. sendMessage
 * wraps the reply in an sll Message carrying the servlet path and forwards to the password-check
 * JSP.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.client.PswdCrypt;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.securitybox.login.RO_keep;
import jp.co.caldabex.securitybox.login.hybrid.HtmlMsg;

public class SeamlessLoginHtmlMsg extends HtmlMsg {

    public static final String revision = "$Revision: 1.1 $";
	
    public SeamlessLoginHtmlMsg(ClientEnv_keep clEnv){
        super(clEnv);
    }

//    ==================================================================================
    public Object recvMessage(HttpServletRequest req, LoginServlet servlet) throws IOException {

        // The inherited bundle is rebuilt on each call with the request's locale.
        bundle = new MessageBundle(baseNames, req.getLocale());

        // Expects a Properties object under the QUERY_STRING request attribute; the array is never
        // filled from raw request parameters.
        Properties prop = (Properties)req.getAttribute("QUERY_STRING");
        String[] strAry = new String[2];
        
        // 0: Password文字列, 1: Challenge暗号化フラグ(boolean)
        strAry[1] = prop.getProperty("TYPE");
        strAry[0] = prop.getProperty("PASSWORD");
 
// false : 0, true : 1, Challenge暗号化 : 2
        if( "0".equals(strAry[1]) ){
            strAry[1]="false";    //CHALLENGE OFF

        }else if( "1".equals(strAry[1]) ){
            strAry[1]="true"; //CHALLENGE ON

        }else if( "2".equals(strAry[1]) ){
            // Challenge暗号化されたパスワードを復号
            strAry[0] = PswdCrypt.deCrypt( strAry[0], getChallengeString(req) );
            strAry[1]="false";    
        }

                return strAry;
    }

    private String getChallengeString(HttpServletRequest req){

        // Requires an existing session holding an RO_KEEP attribute; getSession(false) does not
        // create one.
        HttpSession session = req.getSession(false);
        RO_keep roKeep = (RO_keep)session.getAttribute("RO_KEEP");

        byte[] challenge = roKeep.getChallenge();
        StringBuffer pattern = new StringBuffer(challenge.length);
        for(int i = 0; i < challenge.length; i++){
            pattern.append(Byte.toString(challenge[i]));
        }
        return pattern.toString();

    }
//    ==================================================================================
    public void sendMessage(HttpServletRequest req, HttpServletResponse res, Object obj, LoginServlet servlet) throws IOException {

        Message msg = new Message((jp.co.caldabex.nanako.client.Message)obj);
        // The servlet path becomes the login path the JSP reads through getLoginPath.
        msg.setLoginPath(servlet.getServletPath());
        AttributeAdapter.setMessage(req, msg);

        try{
            String path = "/WEB-INF/jsp/hybrid/SLLPswdChk.jsp";
            req.getRequestDispatcher(path).forward(req, res);
        }
        catch(ServletException ex){
            // A ServletException from the forward is printed and swallowed, while IOException
            // propagates to the caller.
            ex.printStackTrace();
        }
    }

}
