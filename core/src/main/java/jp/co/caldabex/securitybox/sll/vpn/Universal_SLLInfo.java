/*
 * Loads a form's login, password, method and hash settings from properties in initCustom and
 * exposes them in display-ready form. The login and password getters return HTML-escaped text. The
 * method getter turns GET or POST into a fixed form, and the hash getter turns the flag into a
 * boolean that defaults to true.
 */
package jp.co.caldabex.securitybox.sll.vpn;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.securitybox.sll.SLLInfo;

import org.apache.log4j.Logger;

public class Universal_SLLInfo extends SLLInfo {

    public static final String revision = "$Revision: 1.4 $";

    private static Logger logger =Logger.getLogger( Universal_SLLInfo.class.getName() );
    /**
     * Debug state is read once when the class loads, so logDebug ignores later changes to the log
     * level.
     */
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    private String login;
    private String password;
    private String method;
    private String hash;


    /**
     * 個別のロード処理
     */
    @Override
    protected void initCustom() {
        login    = this.getProperty("sll.form.username");
        password = this.getProperty("sll.form.password");
        method   = this.getProperty("sll.form.method");
        hash     = this.getProperty("sll.form.hashEnabled");
        logDebug();
    }

    private void logDebug() {
        if(!LOGGER_DEBUG) {
            return;
        }

        logger.debug("==== Universal_SLLInfo Instance Information ====");
        logger.debug("<login  >: " + login);
        logger.debug("<password  >: " + password);
        logger.debug("<method  >: " + method);
        logger.debug("<hash  >: " + hash);
    }

    public String getLogin() {
        return Escape.HTML.convert(login);
    }

    public String getPassword() {
        return Escape.HTML.convert(password);
    }

    public String getMethod() {
        if( method != null ){
            // Matching ignores case, so "post" returns "POST". Any other value is returned
            // HTML-escaped, and a null method gives an empty string.
            if("GET".equals(method.toUpperCase())){
                return "GET";
            }else if("POST".equals(method.toUpperCase())) {
                return "POST";
            }else{
                return Escape.HTML.convert(method);
            }
        }else{
            return "";
        }
    }

    public boolean getHash() {
        // Only a case-insensitive "false" yields false, while null, empty, "TRUE" or "yes" all
        // yield true.
        if( hash != null && ! "".equals(hash)){
            if("true".equals(hash.toLowerCase())){
                return true;
            }else if("false".equals(hash.toLowerCase())) {
                return false;
            }else{
                return true;
            }
        }else{
            return true;
        }
    }

}
