/*
 * Gives static access to the application's properties files, its message bundle and small string
 * and date helpers. A lazily created singleton loads setup.properties from the classpath root, and
 * getProperties goes through getInstance to reach it. The handler, JSP and log property sets are
 * each loaded on first use. Each takes its file name from the application properties, or a fixed
 * default when none is set. getApplProperty expands {key} references in a value from the same
 * properties. The escaping methods use substitute for literal replacement, and each date helper
 * formats the current time from a fresh Calendar.
 */
package jp.co.caldabex.util;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * ユーティリティークラス。各種プロパティーファイルを読み込む機能など
 * が含まれる。
 */
public class Utilities {

    // インスタンス。
    private static Utilities instance;

    // アプリケーション用プロパティー
    private static Properties properties;

    // jsp.properties用プロパティー
    private static Properties jspNames;

    // handler.properties用プロパティー
    private static Properties handlerNames;

    public static Hashtable MSG;

    // log.properties用プロパティー
    private static Properties log;

    // 各プロパティーのファイル名
    public static final String APPL_PROPERTY = "setup.properties";
    public static final String JSP_PROPERTY = "jsp.properties";
    public static final String HANDLER_PROPERTY = "handler.properties";
    public static final String MSG_PROPERTY = "msg.properties";
    public static final String COMMAND_PROPERTY = "command.properties";
    public static final String LOG_PROPERTY = "log.properties";

    /**
     * Constructor for Utilities
     */
    private Utilities() throws Exception {
        super();
        init();
    }
    /**
     * アプリケーション用プロパティーから、キーに対応する値を取得する。
     * 値に中括弧が含まれる場合は、その別のキーとして再度検索を行う。
     * @param k キー
     * @return String     値
     */
    public static String getApplProperty(String k) throws CommonException {
        // Empty values are returned unchanged; others go through replaceParam, so "a={b}/x" with
        // "b=/opt" yields "/opt/x".
        String strVal = getProperties().getProperty(k);
        if (strVal != null && strVal.equals("") == false) {
            strVal = replaceParam(strVal, getProperties());
        }
        return strVal;
    }
    /**
     * アプリケーション用プロパティーから値を取得する。キーが無い場合は既定値を返す。
     * A fixed system path of the appliance (/etc/..., /usr/bin/passwd, /opt/cse/...) is read
     * through this with the old path as the default, so another machine can point it elsewhere.
     * @param k キー
     * @param def キーが無い時の値
     * @return String     値
     */
    public static String getApplProperty(String k, String def) throws CommonException {
        String strVal = getApplProperty(k);
        // Only a missing key falls back to def; a key present with an empty value returns the
        // empty string.
        if (strVal == null) {
            return def;
        }
        return strVal;
    }
    /** handler.properties(Handler関連）から値を取得する。
     *  @param k キー
     *  @return String     値
     */
    public static String getHandlerName(String k) throws CommonException {
        // Loaded on the first call and kept afterwards; a failed load throws SYS042 and leaves the
        // field null, so the next call tries again.
        if (handlerNames == null) {
            handlerNames =
                readPropertiesFrom("handlerNames", HANDLER_PROPERTY);
        }
        return handlerNames.getProperty(k);
    }

    /**
     * インスタンスを生成する。
     */
    public static synchronized Utilities getInstance() throws Exception {
        // Synchronized, so concurrent first calls create one instance; if init throws, instance
        // stays null and a later call retries.
        if (instance == null) {
            instance = new Utilities();

        }
        return instance;
    }

    /**
     * jsp.properties(JSP関連）から値を取得する。
     * @param k キー
     * @return String     値
     */
    public static String getJSPName(String k) throws CommonException {
        if (jspNames == null) {
            jspNames = readPropertiesFrom("jspNames", JSP_PROPERTY);
        }
        return jspNames.getProperty(k);
    }

    /**
     * ログファイル用プロパティーから値を取得する。
     * @param k キー
     * @return String     値
     */
    public static String getLogProperty(String k) throws CommonException {
        if (log == null) {
            log = readPropertiesFrom("logProperties", LOG_PROPERTY);
        }
        return log.getProperty(k);
    }

    /**
     * メッセージ定義ファイルから、キーに対するメッセージを取得する。
     * メッセージ定義ファイルは、リソースバンドル「msg」
     * が対応している。
     * @param k  キー
     * @return String メッセージ
     */
    public static String getMsg(String k) throws CommonException {
        // The bundle is looked up on each call for the default locale; a missing key makes
        // ResourceBundle throw the unchecked MissingResourceException rather than CommonException.
        ResourceBundle rbCom =
            ResourceBundle.getBundle("msg", Locale.getDefault());
        return rbCom.getString(k);
    }
    /**
     * プロパティーを取得する
     * 
     * @return プロパティ
     */
    public static Properties getProperties() {
        Properties property = null;
        try {
            // Called so that setup.properties is loaded on first use; any failure there, such as
            // SYS041 for a missing file, turns into a null return.
            getInstance();
            property = Utilities.properties;
        } catch (Exception e) {
            return null;
        }
        return property;
    }

    /*
     * HTMLエスケープ
     */
    public static String HTMLEscape(String input) {
        if (input != null) {
            // The ampersand goes first, otherwise the "&" inside the later "&lt;" and similar
            // entities would be escaped again.
            input = Utilities.substitute(input, "&", "&amp;");
            input = Utilities.substitute(input, "<", "&lt;");
            input = Utilities.substitute(input, ">", "&gt;");
            input = Utilities.substitute(input, "\"", "&quot;");
        }
        return input;
    }

    /*
     * Javascriptエスケープ
     */
    public static String JavascriptEscape(String input) {
        if (input != null) {
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again: a\b'c becomes a\\b\'c, and the HTML step then escapes &,
            // <, > and the double quote.
            input = Utilities.substitute(input, "\\", "\\\\");
            input = Utilities.substitute(input, "'", "\\'");
            input = Utilities.HTMLEscape(input);
        }

        return input;
    }
    /**
 * ファイルを読み込む。
 */
    private void init() throws Exception {
        InputStream is =
            this.getClass().getResourceAsStream("/" + APPL_PROPERTY);
        // A missing file throws CommonException SYS041, which getInstance passes on to its caller.
        if (is == null) {
            throw new CommonException("SYS041", null);
        }
        Properties aProperties = new Properties();
        aProperties.load(is);
        properties = aProperties;
    }
    /**
 * メインメソッド
 */
    public static void main(String[] args) {
    }

    // ファイル名取得してプロパティにして返す
    private static Properties readPropertiesFrom(
        String fileKey,
        String defaultFileName)
        throws CommonException {

        // setup.properties may name another file under fileKey, such as
        // handlerNames=other.properties; without that entry the given default is used, and any
        // failure, including a missing resource, is wrapped as SYS042.
        String fileName = getProperties().getProperty(fileKey);
        if (fileName == null) {
            fileName = defaultFileName;
        }
        try {
            InputStream in =
                getInstance().getClass().getResourceAsStream("/" + fileName);
            if (in == null) {
                throw new Exception("file " + fileName + " not exist");
            }
            Properties prop = new Properties();
            prop.load(in);
            return prop;
        } catch (Exception ex) {
            throw new CommonException("SYS042", ex);
        }
    }

    /**
     * 文字列中のpatternをすべてreplacementに置換する。
     * @param input
     * @param pattern
     * @param replacement
     */
    public static String substitute(
        String input,
        String pattern,
        String replacement) {

        // Literal, non-regex replacement that recurses on the text after each match, so a
        // replacement is never rescanned: substitute("aXbX", "X", "YY") gives "aYYbYY"; each match
        // adds one level of recursion.
        int index = input.indexOf(pattern);

        if (index == -1)
            return input;

        StringBuffer buffer = new StringBuffer();
        buffer.append(input.substring(0, index) + replacement);
        // When the match ends the string, there is no remainder to process.
        if (index + pattern.length() < input.length()) {
            String rest =
                input.substring(index + pattern.length(), input.length());
            buffer.append(substitute(rest, pattern, replacement));
        }
        return buffer.toString();
    }
    /**
     * 日付取得
     * 
     * 
 * 例　2000-11-20
     * @return
     */
    public static String getCal() {
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR); // 年を取得
        int m = cal.get(Calendar.MONTH) + 1; // 月を取得
        int d = cal.get(Calendar.DATE); // 日を取得
        // Month and day are not zero-padded, so single-digit values appear as one character each.
        String crtDate = y + "-" + m + "-" + d;
        return crtDate;
    }
    // ログ用日付取得　例　Mon Nov 20 17:31:48 JST 2000
    public static String getCalLogFormat() {
        // Assembles the layout of Date.toString: weekday, month abbreviation, space-padded day,
        // 24-hour time, short zone name and year.
        Calendar cal = Calendar.getInstance();

        int y = cal.get(Calendar.YEAR); // 年を取得
        int d = cal.get(Calendar.DATE); // 日を取得

        // +++++++++++++++++++++++++++++++++
        String yy = "";
        String dd = "";
        if (y < 10) {
            yy = " " + y;
        } else {
            yy = String.valueOf(y);
        }
        // A single-digit day is padded with a space rather than a zero, so day 7 becomes " 7".
        if (d < 10) {
            dd = " " + d;
        } else {
            dd = String.valueOf(d);
        }
        // +++++++++++++++++++++++++++++++++

        // 月をLog日付用に
        String mm = getDayOfMonth(cal.get(Calendar.MONTH));

        // 曜日をLog日付用に
        String week = Utilities.getDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
        // 時間をLog日付用に
        String crtTime = getTimeAmpm();

        // 時間帯をLog日付用に
        String timeZone = cal.getTimeZone().getDisplayName(false, TimeZone.SHORT);

        // 合成
        String crtDate =
            week
                + " "
                + mm
                + " "
                + dd
                + " "
                + crtTime
                + " "
                + timeZone
                + " "
                + yy;

        return crtDate;
    }

    /**
     * Zero-pads month and day to two digits and joins the parts with slashes as yyyy/MM/dd.
     */
    public static String getDay() {
        String st = "";
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR); // 年を取得
        int m = cal.get(Calendar.MONTH) + 1; // 月を取得
        int d = cal.get(Calendar.DATE); // 日を取得
        String yy = "";
        String mm = "";
        String dd = "";
        if (y < 10) {
            yy = "0" + y;
        } else {
            yy = String.valueOf(y);
        }
        if (m < 10) {
            mm = "0" + m;
        } else {
            mm = String.valueOf(m);
        }
        if (d < 10) {
            dd = "0" + d;
        } else {
            dd = String.valueOf(d);
        }
        st = yy + "/" + mm + "/" + dd;
        return st;
    }

    /**
     * Takes the zero-based Calendar.MONTH value, 0 for January; any number outside 0 to 11 gives
     * an empty string.
     */
    public static String getDayOfMonth(int mm) { // 月をLog日付用に
        String month = "";
        if (mm == 0) {
            month = "Jan";
        } else if (mm == 1) {
            month = "Feb";
        } else if (mm == 2) {
            month = "Mar";
        } else if (mm == 3) {
            month = "Apr";
        } else if (mm == 4) {
            month = "May";
        } else if (mm == 5) {
            month = "Jun";
        } else if (mm == 6) {
            month = "Jul";
        } else if (mm == 7) {
            month = "Aug";
        } else if (mm == 8) {
            month = "Sep";
        } else if (mm == 9) {
            month = "Oct";
        } else if (mm == 10) {
            month = "Nov";
        } else if (mm == 11) {
            month = "Dec";
        }
        return month;
    }
    /**
     * Takes Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 Saturday; any other number gives an
     * empty string.
     */
    public static String getDayOfWeek(int i_week) {
        String week = "";
        if (i_week == 2) {
            week = "Mon";
        } else if (i_week == 3) {
            week = "Tue";
        } else if (i_week == 4) {
            week = "Wed";
        } else if (i_week == 5) {
            week = "Thu";
        } else if (i_week == 6) {
            week = "Fri";
        } else if (i_week == 7) {
            week = "Sat";
        } else if (i_week == 1) {
            week = "Sun";
        }

        return week;
    }

    public static String getTime() { // ログ用時間取得
        Calendar cal = Calendar.getInstance();
        String hh = "";
        String mm = "";
        String ss = "";
        // HOUR_OF_DAY is the 24-hour field (0 to 23), so 15:05:09 gives "150509".
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        if (h < 10) {
            hh = "0" + h;
        } else {
            hh = String.valueOf(h);
        }
        if (m < 10) {
            mm = "0" + m;
        } else {
            mm = String.valueOf(m);
        }
        if (s < 10) {
            ss = "0" + s;
        } else {
            ss = String.valueOf(s);
        }
        // With no separators, the result is always six characters, HHmmss.
        String crtTime = hh + mm + ss;
        return crtTime;
    }

    // コロン区切り（24時間表記）
    public static String getTimeAmpm() {
        Calendar cal = Calendar.getInstance();
        String hh = "";
        String mm = "";
        String ss = "";
        // HOUR runs 0 to 11 and AM_PM is 1 in the afternoon, so 3 p.m. gives 3 + 12 = 15 and noon
        // gives 0 + 12 = 12, the same as HOUR_OF_DAY.
        int h = cal.get(Calendar.HOUR);
        int ampm = cal.get(Calendar.AM_PM);
        if (ampm == 1) { // pmの場合
            h = h + 12;
        }
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        if (h < 10) {
            hh = "0" + h;
        } else {
            hh = String.valueOf(h);
        }
        if (m < 10) {
            mm = "0" + m;
        } else {
            mm = String.valueOf(m);
        }
        if (s < 10) {
            ss = "0" + s;
        } else {
            ss = String.valueOf(s);
        }
        String crtTime = hh + ":" + mm + ":" + ss;
        return crtTime;
    }

    /**
 * パラメーターを置換する。文字列中に{　}が有り、その間が中身の別名の場合、
 * そのプロパティを検索を再帰呼び出しして求める。このように帰って来る可能性のある
 * プロパティを使う場合は気をつける
 */
    public static String replaceParam(
        String strParam,
        Properties properties)
        throws CommonException {

        // Resolves the first '{' and the first '}', replaces every occurrence of that {name} with
        // its value, then recurses until no pair remains: with a={b}-{c}, b=1 and c=2 the value
        // becomes 1-{c}, then 1-2.
        int iHead = strParam.indexOf('{');
        int iTail = strParam.indexOf('}');
        if (iHead == -1 || iTail == -1) {
            return strParam;
        }
        // A '}' before the first '{', as in "x}{y", is rejected with SYS048.
        if (iHead > iTail) {
            throw new CommonException("SYS048");
        }
        String strName = strParam.substring(iHead + 1, iTail);
        String strProperty = (String) properties.get(strName);
        // An unknown name prints the name to standard output and then throws SYS048.
        if (strProperty == null) {
            System.out.println("error not found key:" + strName);
            throw new CommonException("SYS048");
        }
        strName = "{" + strName + "}";
        strParam = Utilities.substitute(strParam, strName, strProperty);
        strParam = replaceParam(strParam, properties);
        return strParam;
    }

    //	ヌル→空文字変換メソッド
    public static String nullConv(String str) {

        String rtn = str;
        if (rtn == null) {
            rtn = "";
        }

        return rtn;
    }

    public static boolean checkExt(
        String fileName,
        String fileExtension) {

        // A null name is accepted; otherwise the extension is lower-cased but the list entries are
        // used as given, so "A.JKS" passes for "jks" but not for "JKS", and "jks, pem" never
        // matches "pem" because of the space.
        boolean ret = false;
        if (fileName != null) { // ファイル名がある場合
            // The name needs a dot, and its extension must equal one comma-separated entry of
            // fileExtension: "x.ks" does not pass for "jks", nor does "jks" with no dot.
            String inExt = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            if (fileName.lastIndexOf(".") >= 0 && Arrays.asList(fileExtension.split(",")).contains(inExt)) {
                ret = true;
            }
        } else { // ファイル名が未指定の場合
            ret = true;
        }
        return ret;
    }

}
