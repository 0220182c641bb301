/*
 * Abstract base for seamless-login settings whose concrete class is chosen by name at run time.
 * getInstance creates the class reflectively and hands it the settings properties. It then runs
 * init, which reads the form action base, followed by the subclass hook initCustom and a debug
 * dump. Property values are re-decoded from ISO-8859-1 bytes as EUC-JP. The class also holds
 * properties captured before the seamless-login redirect, and the filter stores them through
 * setSllInfoPreLogin.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import jp.co.caldabex.nanako.util.Escape;
import jp.co.caldabex.nanako.util.MessageBundle;

import org.apache.log4j.Logger;

public abstract class SLLInfo {

    public static final String revision = "$Revision: 1.7 $";

    /**
     * Debug state is read once at class load, so changing the log level later does not affect
     * logDebug or other guarded logging.
     */
    private static Logger logger = Logger.getLogger(SLLInfo.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

    // Seamless Login誘導前に保持したシステム情報データをセッションに退避させる用キー
    public static final String SLL_INFO_PRE_LOGIN_SESSION_ID = "SecureMatrixSessionID";
    public static final String SLL_INFO_PRE_LOGIN_LAST_ACCESSED_TIME = "SecureMatrixLastAccessedTime";
    public static final String SLL_INFO_PRE_LOGIN_MAX_INACTIVE_INTERVAL = "SecureMatrixMaxInactiveInterval";

    //==================== instance field ====================

    // SLL動作に必要なシステム情報設定データ
    protected Properties sllInfoProp = null;

    // SLL 動作画面のActionURL
    protected String actionBase = null;

    // Seamless Login誘導前に保持したシステム情報データ
    protected Properties sllInfoPreLogin = null;

    /************************************************
     * 指定のクラスのインスタンスを生成し、そのインスタンスを返す
     *
     * @param  sllProp            SLL設定情報
     * @param  strSllInfoClassName 生成するインスタンスの実クラス名。
     *                             null の場合生成は行われず null が返る。
     * @return SLLInfo実装クラスのオブジェクト または null
     ************************************************/
    public static SLLInfo getInstance(final Properties sllProp, final String strSllInfoClassName) {
        SLLInfo sllInfo = null;
        // A null class name skips creation and returns null.
        if (strSllInfoClassName != null) {
            // The named class must extend SLLInfo and have an accessible no-argument constructor;
            // otherwise the cast fails or creation is logged as fatal.
            sllInfo = getSLLInfoClass(strSllInfoClassName);
            // Properties are assigned before init because getProperty reads this field.
            sllInfo.sllInfoProp = sllProp;
            sllInfo.init();
            // Runs after init, so subclass initialization can already use actionBase.
            sllInfo.initCustom();
            sllInfo.logDebug();
        }
        return sllInfo;
    }

    protected SLLInfo() {
    }

    //==================== init ====================

    protected final void init() {
        actionBase = getProperty("sll.form.action.base");
    }

    protected abstract void initCustom();

    //==================== output ====================

    private void logDebug() {
        if (!LOGGER_DEBUG) return;

        logger.debug("==== SLLInfo Instance Information ====");
        logger.debug("<action base  >: " + actionBase);
        logger.debug("<class        >: " + this.getClass());
    }

    /**
     * 指定されたクラスのインスタンスを返します
     * @param className インスタンス生成クラス名
     * @return 生成されたインスタンス または null
     */
    private static Object classNewInstance(final String className) {
        try {
            // Loaded through Class.forName, so the name must be fully qualified and visible to
            // this class's loader.
            Class clazz = Class.forName(className);
            return clazz.newInstance();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            logger.fatal("classNewInstance() Error: " + ex.getMessage());
            return null;
        } catch (InstantiationException ex) {
            ex.printStackTrace();
            logger.fatal("classNewInstance() Error: " + ex.getMessage());
            return null;
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
            logger.fatal("classNewInstance() Error: " + ex.getMessage());
            return null;
        }
    }

    /*******************************************
     * 指定のクラス名より、クラスのインスタンスを
     * 生成し返します
     *
     * @param   className インスタンス生成クラス名
     * @return  生成されたインスタンス または null
     *******************************************/
    private static SLLInfo getSLLInfoClass(final String className) {
        return (SLLInfo) classNewInstance(className);
    }

    /**
     * 
     * sll.form.action.base プロパティの値をHTMLエスケープして返します。
     * 
     * @return エスケープ済みの ActionURL
     */
    public final String getFormActionBase() {
        // The action URL is HTML-escaped on output, while actionBase itself stays unescaped.
        return Escape.HTML.convert(actionBase);
    }

    /**
     * 
     * VPNのキャラクタセットを返します。
     * 
     * @param bundle メッセージバンドル
     * @return キャラクタセット
     */
    public String getVPNCharset(
                                final MessageBundle bundle) {

        return bundle.getMessage("charset");
    }

    /**
     * 
     * 初期化プロパティファイルのKEYに対応した値を取得します。
     * 
     * @param key プロパティ・キー
     * @return 値（文字列） or null
     */
    public String getProperty(
                              final String key) {
        String value = null;
        try {
            String tmp = sllInfoProp.getProperty(key);
            if (tmp != null) {
                // Properties are loaded as ISO-8859-1 text, so each EUC-JP byte arrives as one
                // char. Re-encoding to those bytes and decoding as EUC-JP restores Japanese text,
                // turning two chars for one two-byte character back into one.
                value = new String(tmp.getBytes("iso-8859-1"), "EUC-JP");
            }
        } catch (UnsupportedEncodingException e) {
            // On an unsupported encoding the trace is printed and null is returned, the same as
            // for a missing key.
            e.printStackTrace();
        }
        return value;
    }

    //	=============================================================
    /**
     * 
     * Seamless Login誘導前に取得したプロパティを退避させます。
     * 
     * @param sllInfoPreLogin Seamless Login誘導前のプロパティを設定
     */
    public void setSllInfoPreLogin(
            Properties sllInfoPreLogin) {
        this.sllInfoPreLogin = sllInfoPreLogin;
    }

    /**
     * 
     * Seamless Login誘導前に取得したプロパティを返します。
     * この基底クラスでは常に null を返します。
     * 
     * @return null
     */
    public Properties getSllInfoPreLogin() {
        // Always returns null, ignoring the value stored by setSllInfoPreLogin; the method is not
        // final, so a subclass can return it.
        return null;
    }
}
