/*
 * Loads named resource bundles into Properties and returns their messages either HTML-escaped,
 * JavaScript-escaped or raw, optionally with MessageFormat arguments. Each loaded bundle is cached
 * in a static two-level map keyed by locale and then base name, so instances with the same locale
 * and base name reuse one Properties object. Lookups search the instance's bundles in constructor
 * order and fall back to returning the key itself. Formatting reuses a MessageFormat,
 * StringBuffer, FieldPosition, one-element argument array and CharArray held in instance fields,
 * so these buffers are per-instance state rewritten on every formatting call. The locale is fixed
 * at construction from either a Locale or a language word.
 */
package jp.co.caldabex.nanako.util;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import jp.co.caldabex.securitybox.login.LoginServlet;

public final class MessageBundle {
    public static final String    revision = "$Revision: 1.8 $";

    /**
     * Shared sentinel for missing or empty bundles; lookups compare against it by identity to skip
     * it.
     */
    private static final Properties EMPTY = new Properties();
    /**
     * Maps locale to (base name to Properties); every instance shares it, and getProperties fills
     * it lazily.
     */
    private static final HashMap localeMap = new HashMap();

    private final Locale    locale;
    /**
     * Searched in index order, so when two bundles define the same key, the earlier bundle's value
     * wins.
     */
    private final Properties[]  props;

    // メッセージ整形の高速化用インスタンスフィールド //
    private String[] strary = null;
    private MessageFormat   msgfmt = null;
    private StringBuffer    strbuf = null;
    private FieldPosition   fldpos = null;
    private CharArray       chrary = null;

    /**
     * A null base name leaves no bundles, so every lookup returns the key itself.
     */
    public MessageBundle(String baseName, Locale locale) {
        this.locale = setLocale(locale);
        if (baseName == null) {
            this.props = new Properties[0];
            return;
        }

        this.props = new Properties[1];
        this.props[0] = getProperties(baseName);
    }

    // 上位のLocale指定 //
    public MessageBundle(String baseName, String locale) {
        // Unlike the Locale constructors, this one maps the word directly and ignores the global
        // language setting in LoginServlet.
        this.locale = setLocale(locale);
        if (baseName == null) {
            this.props = new Properties[0];
            return;
        }

        this.props = new Properties[1];
        this.props[0] = getProperties(baseName);
    }

    public MessageBundle(String[] baseName, Locale locale) {
        this.locale = setLocale(locale);
        // Null entries inside the array still get a slot, which getProperties fills with EMPTY.
        if (baseName == null || baseName.length == 0) {
            this.props = new Properties[0];
            return;
        }

        this.props = new Properties[baseName.length];
        for (int i = 0; i < this.props.length; i++) {
            this.props[i] = getProperties(baseName[i]);
        }
    }

    private Properties getProperties(String baseName) {
        if (baseName == null) {
            return EMPTY;
        }
        // Finds or creates the per-locale map. It rechecks under the lock, so a caller that waited
        // reuses the map another caller created rather than replacing it.
        HashMap baseMap = (HashMap)localeMap.get(locale);
        if (baseMap == null) {
            synchronized (localeMap) {
                baseMap = (HashMap)localeMap.get(locale);
                if (baseMap == null) {
                    baseMap = new HashMap();
                    localeMap.put(locale, baseMap);
                }
            }
        }
        // Uses the same pattern per base name, locking only this locale's map, so a bundle is
        // loaded once for each locale and name.
        Properties prop = (Properties)baseMap.get(baseName);
        if (prop == null) {
            synchronized (baseMap) {
                prop = (Properties)baseMap.get(baseName);
                if (prop == null) {
                    prop = createProperties(baseName);
                    baseMap.put(baseName, prop);
                }
            }
        }
        return prop;
    }

    private Properties createProperties(String baseName) {
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle(baseName, locale);
        } catch (MissingResourceException ex) {
            ex.printStackTrace();
            // A missing bundle is reported and cached as EMPTY, so later instances do not retry
            // the load.
            return EMPTY;
        }
        Properties prop = new Properties();
        // Copies every key. A value that is not a String throws ClassCastException, and that key
        // is skipped.
        for (Enumeration enume = bundle.getKeys(); enume.hasMoreElements();) {
            try {
                String key = (String)enume.nextElement();
                String value = (String)bundle.getObject(key);
                prop.setProperty(key, value);
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
        // Returning the sentinel for an empty result lets the identity checks in getKeys and
        // getProperty skip it.
        return (prop.isEmpty() ? EMPTY : prop);
    }

    public Locale getLocale() {
        return locale;
    }

    public Enumeration getKeys() {
        // Keys from all bundles go into one table so duplicates appear once; the enumeration order
        // is unspecified.
        Hashtable all = new Hashtable();
        for (int i = 0; i < this.props.length; i++) {
            if (this.props[i] != EMPTY) {
                for (Enumeration enume = this.props[i].propertyNames(); enume.hasMoreElements();) {
                    all.put(enume.nextElement(), "");
                }
            }
        }
        return all.keys();
    }

    /**
     * propertiesからメッセージ内容をそのまま取得します。
     * @param key propertiesのキー
     * @return propertiesから取得したメッセージ内容
     */
    private String getProperty(String key) {
        // The first bundle that holds the key wins.
        for (int i = 0; i < this.props.length; i++) {
            if (this.props[i] != EMPTY) {
                String value = this.props[i].getProperty(key);
                if (value != null) {
                    return value;
                }
            }
        }
        // The exception is only printed, not thrown, and the caller gets the key back; for
        // example, a missing "err.login" renders as "err.login".
        String msg = "Can't find resource for bundle "+ key + ", locale "+ locale;
        MissingResourceException ex = new MissingResourceException(msg, MessageBundle.class.getName(), key);
        ex.printStackTrace();
        return key;
    }

    public String getScriptMessage(String key) {
        String msg = getProperty(key);
        return Escape.JavaScript.convert(msg);
    }

    public String getMessage(String key) {
        String msg = getProperty(key);
        return Escape.HTML.convert(msg);
    }

    /**
     * arguments (1個のString引数)[但し、"{0}"で埋め込む場合のみ]を、
     * MessageFormatにより、propertiesから取得したメッセージ内容中の"{番号}"部分と置換した後、全体をHTML_ESCAPEします。
     * 個の置換は、'（quoteQuote）を用いて、メッセージフォーマッティング・ルールChanging the Default Value of a Formatを
     * 前提に、動作している。
     * @param key propertiesのキー
     * @param arguments (1個のString引数)
     * @return propertiesから取得したメッセージ内容の"{番号}"部分を、与えられたarguments置換したもの
     */
    public String getMessage(String key, String arguments) {
        // The single argument is placed in the reused one-element array, so it fills {0}.
        return getMessage0(key, getStringArray(arguments));
    }

    /**
     * arguments (複数個のString引数)[但し、"{1}"、"{2}"、"{n}"で埋め込む場合のみ]を、
     * MessageFormatにより、propertiesから取得したメッセージ内容中の"{番号}"部分と置換した後、全体をHTML_ESCAPEします。
     * 個の置換は、'（quoteQuote）を用いて、メッセージフォーマッティング・ルール Changing the Default Value of a Format を
     * 前提に、動作しております。
     * @param key propertiesのキー
     * @param arguments (複数個のString引数)
     * @return propertiesから取得したメッセージ内容の"{番号}"部分を、与えられたarguments置換したもの
     */
    public String getMessage(String key, String[] arguments) {
        // With no arguments, the pattern is not run through MessageFormat, so quotes and braces in
        // it stay literal.
        if (arguments == null || arguments.length == 0) {
            return getMessage(key);
        }
        return getMessage0(key, arguments);
    }

    private String getMessage0(String key, String[] arguments) {
        String msg = getProperty(key);
        // Substitutes first and then escapes the whole result, so markup in the arguments is
        // escaped along with the message text.
        StringBuffer sb = format(msg, arguments);

        CharArray buf = getCharArray(sb);

        return Escape.HTML.convert(buf).toString();
    }

    /**
     * 引数で指定したstartTag/endTagでエスケープした文字列を元に、引数手動でリンクする機能
     * startTag/endTag無指定時は、安全性のため単純エスケープし、リンクとして機能しない【問題：startTagだけ指定時】
     * 引数が複数の場合、リンクが連続するので注意が必要です。
     * @param key propertiesのキー
     * @param arguments (1個のString引数)[但し、"{0}"で埋め込む場合のみ]
     * @param startTag 開始リンクタグ
     * @param endTag 終端リンクタグ
     * @return propertiesから取得したメッセージ内容の"{番号}"部分を、与えられたarguments置換したもの
     * @see getInsertTagMessage0
     */
    public String getInsertTagMessage(String key, String arguments, String startTag, String endTag) {
        // Falls back to plain escaped formatting only when both tags are absent.
        if ((startTag == null || startTag.length() == 0) &&
            (endTag == null || endTag.length() == 0)) {
            return getMessage(key, arguments);
        }
        return getInsertTagMessage0(key, getStringArray(arguments), startTag, endTag);
    }

    /**
     * arguments (複数個のString引数)[但し、"{1}"、"{2}"、"{n}"で埋め込む場合のみ]の各パラメータを、
     * startTag/endTagでエスケープした後、MessageFormatにより、
     * propertiesから取得したメッセージ内容中の"{番号}"部分と置換します。
     * startTag/endTag無指定時は、安全性のため単純エスケープし、リンクとして機能しない【問題：startTagだけ指定時】
     * 引数が複数の場合、リンクが連続するので注意が必要です。
     * @param key propertiesのキー
     * @param arguments (複数個のString引数)
     * @param startTag 開始リンクタグ
     * @param endTag 終端リンクタグ
     * @return propertiesから取得したメッセージ内容の"{番号}"部分を、与えられたarguments置換したもの
     * @see getInsertTagMessage0
     */
    public String getInsertTagMessage(String key, String[] arguments, String startTag, String endTag) {
        if ((startTag == null || startTag.length() == 0) &&
            (endTag == null || endTag.length() == 0)) {
            return getMessage(key, arguments);
        }

        // An empty argument list skips formatting, so no tags are inserted.
        if (arguments == null || arguments.length == 0) {
            return getMessage(key);
        }

        return getInsertTagMessage0(key, arguments, startTag, endTag);
    }

    private String getInsertTagMessage0(String key, String[] arguments, String startTag, String endTag) {

        String msg = getProperty(key);

        // The pattern is escaped before MessageFormat parses it, and each argument is escaped
        // before being wrapped. As a result, only startTag and endTag reach the output as raw
        // markup.
        msg = Escape.HTML.convert(msg);
        String[] args = new String[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = startTag + Escape.HTML.convert(arguments[i]) + endTag;
        }
        return format(msg, args).toString();
    }


    // === Non HTML Escape === //
    /**
     * propertiesからメッセージ内容をそのまま取得します。
     * @param key propertiesのキー
     * @return propertiesから取得したメッセージ内容
     */
    public String getNonEscapeMessage(String key) {
        return getProperty(key);
    }

    /**
     * propertiesからメッセージ内容をそのまま取得します。
     * @param key propertiesのキー
     * @return propertiesから取得したメッセージ内容
     */
    public String getUnEscapeMessage(String key) {
        return getProperty(key);
    }

    /**
     * arguments (1個のString引数)[但し、"{0}"で埋め込む場合のみ]の各パラメータを、HTML_ESCAPEした後、
     * MessageFormatにより、propertiesから取得したメッセージ内容中の"{番号}"部分と置換します。
     * メッセージ内容自体はエスケープしません。
     * 個の置換は、'（quoteQuote）を用いて、メッセージフォーマッティングを前提に、動作しております。
     * @param key propertiesのキー
     * @param arguments (1個のString引数)
     * @return propertiesから取得したメッセージ内容の"{番号}"部分を、与えられたarguments置換したもの
     */
    public String getUnEscapeMessage(String key, String arguments) {
        return getUnEscapeMessage0(key, getStringArray(arguments));
    }

    /**
     * arguments (複数個のString引数)[但し、"{1}"、"{2}"、"{n}"で埋め込む場合のみ]の各パラメータを、HTML_ESCAPEした後、
     * MessageFormatにより、propertiesから取得したメッセージ内容中の"{番号}"部分と置換します。
     * メッセージ内容自体はエスケープしません。
     * 個の置換は、'（quoteQuote）を用いて、メッセージフォーマッティングを前提に、動作しております。
     * @param key propertiesのキー
     * @param arguments (複数個のString引数)
     * @return propertiesから取得したメッセージ内容の"{番号}"部分を、与えられたarguments置換したもの
     */
    public String getUnEscapeMessage(String key, String[] arguments) {
        if (arguments == null || arguments.length == 0) {
            return getUnEscapeMessage(key);
        }
        return getUnEscapeMessage0(key, arguments);
    }

    /**
     * Only the arguments are escaped; the pattern text, including any markup it holds, comes back
     * as written.
     */
    private String getUnEscapeMessage0(String key, String[] arguments) {
        String[] args = new String[arguments.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = Escape.HTML.convert(arguments[i]);
        }

        String msg = getProperty(key);
        return format(msg, args).toString();
    }

    private CharArray getCharArray(StringBuffer sb) {
        // Created on first use, sized to the first message plus 16, then cleared and reused on
        // later calls.
        if (chrary == null) {
            chrary = new CharArray(sb.length() + 16);
        } else {
            chrary.clear();
        }
        return chrary.append(sb);
    }

    private String[] getStringArray(String arguments) {
        // Returns the same array on every call, so the next single-argument call on this instance
        // replaces its element.
        if (strary == null) {
            strary = new String[1];
        }
        strary[0] = arguments;
        return strary;
    }

    private StringBuffer format(String pattern, Object[] arguments) {

        // Built once with the bundle locale and repointed with applyPattern afterwards, so number
        // and date arguments follow that locale.
        if (msgfmt == null) {
            msgfmt = new MessageFormat(pattern, locale);

        } else {
            msgfmt.applyPattern(pattern);
        }

        if (strbuf == null) {
            strbuf = new StringBuffer();

        } else {
            // Emptied rather than replaced. Because the returned buffer is this same object,
            // callers convert it to a string before the next format call.
            strbuf.delete(0, strbuf.length());
        }

        if (fldpos == null) {
            fldpos = new FieldPosition(0);

        } else {
            // Reset so that a field position from a previous call does not carry over.
            fldpos.setBeginIndex(0);
            fldpos.setEndIndex(0);
        }

        // Appends the formatted text to strbuf and returns strbuf itself.
        return msgfmt.format(arguments, strbuf, fldpos);
    }

    // SetLocale(Locale)
    private Locale setLocale (Locale locale) {

        // The global LoginServlet.setLanguage overrides the passed locale for "japanese" and
        // "english". For "auto" or any other value, the passed locale is kept, and null becomes
        // the JVM default.
        if (LoginServlet.setLanguage.equals("japanese") ) {
            locale = Locale.JAPANESE;

        } else
            if (LoginServlet.setLanguage.equals("english") ){
                locale = Locale.ENGLISH;

            } else
                if (LoginServlet.setLanguage.equals("auto")) {
                    if (locale == null) {
                        locale = Locale.getDefault();
                    }

                } else
                    if (locale == null) {
                        locale = Locale.getDefault();
                    }

        return locale;
    }

    // SetLocale(String)
    private Locale setLocale (String locale) {

        String param = locale;
        // Starts as the JVM default, so an unrecognized word such as "french" also yields the
        // default.
        Locale rtnLcl = Locale.getDefault();

        // 未指定の場合はautoとして扱う
        if (param == null) {
            param = "auto";
        } else if (param.equals("")) {
            param = "auto";
        }

        if (param.equals("japanese") ) {
            // 日本語の場合は、JAPANESEで出力
            rtnLcl = Locale.JAPANESE;

        } else if (param.equals("english") ){
            // 英語の場合は、ENGLISHで出力
            rtnLcl = Locale.ENGLISH;

        } else if (param.equals("auto")) {
            // AUTOの場合は、デフォルトロケールを使用
            rtnLcl = Locale.getDefault();
        }
        return rtnLcl;
    }
}
