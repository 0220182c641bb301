/*
 * Static helpers backed by property files on the classpath, plus string escaping, key building and
 * clock formatting. A synchronized singleton loads nanako.properties once into a shared static
 * table. getProperties hands that table out, and readPropertiesFrom uses it to pick the file name
 * for each further table (handler, JSP, user, message, log). Each further table is loaded on first
 * lookup and kept in its own static field. Message and log files get a locale suffix chosen from
 * the resourceLanguage setting, which is cached in adminLocale. User values may embed {name}
 * references resolved against the same user table, and the GSB helpers build numbered keys from
 * the GSB_SVR_CNT count and read them through that table.
 */
package jp.co.caldabex.util;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import jp.co.caldabex.nanako.api.LogManager;

/**
 * Every member called from outside is static; the private constructor runs only through
 * getInstance.
 */
public class Utilities extends UtilObject {

    // 内部で保持するシングルトンインスタンス
    private static Utilities instance;

    // 適用されるプロパティーテーブル
    private static Properties properties;
    // jspの各名称のマップ
    private static Properties jspNames;

    // アクションハンドラの名称マップ
    private static Properties handlerNames;

    // メッセージ
    public static Hashtable MSG;

    // ユーザプロパティーテーブル
    private static Properties userProperties;

    // ログメッセージ
    private static Properties logMSG;

    // 良く使うテーブルの設定ファイルを定める
    // アプリケーションプロパティーファイル名
    public static final String APPL_PROPERTY = "nanako.properties";

    // jspプロパティーファイル名
    public static final String JSP_PROPERTY = "jsp.properties";

    // アクションハンドラ名称プロパティーファイル名
    public static final String HANDLER_PROPERTY = "handler.properties";

    // 例外メッセージーファイル名
    private static final String MSG_PROPERTY = "msg";

    // 追加の検索文字列の設定ファイルを定める
    // ユーザプロパティーファイル名
    public static final String USER_PROPERTY = "user.properties";

    // ログメッセージーファイル名
    private static final String LOG_PROPERTY = "log";

    // 設定ファイルの言語設定
    private static Locale adminLocale;

    /**
     * init throws when nanako.properties is not at the classpath root, so construction fails and
     * getInstance never assigns instance.
     */
    private Utilities() throws Exception {
        init();
    }

    /**
     * シークレットなプロパティーを取得する。 例)データベースのパスワード
     * @param 　プロパティーのキー
     * @return　プロパティーの値
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getApplProperty(String key) throws CommonException {

        // getProperties forces the singleton to load and yields null instead of throwing when
        // loading fails.
        Properties p = getProperties();

        return p.getProperty(key);
    }

    /**
     * アクションクラスの表示名を取得する。
     * @param 　アクションクラスのクラス名(含パッケージ)
     * @return　プロパティーの値
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getHandlerName(String key) throws CommonException {
        if (handlerNames == null) {
            // The file name comes from the handlerNames key of the application table, defaulting
            // to handler.properties; the table is read once and reused for every later key.
            handlerNames = readPropertiesFrom("handlerNames", HANDLER_PROPERTY);
        }

        return handlerNames.getProperty(key);
    }

    /**
     * Synchronized so concurrent first calls create and load only one instance; a failed load
     * leaves instance null, so the next call tries again.
     */
    public synchronized static Utilities getInstance()
            throws Exception {
        if (instance == null) {
            instance = new Utilities();
        }
        return instance;
    }

    /**
     * JSPの表示名を取得する。
     * @param 　JSPファイルのファイル名(.include除く)
     * @return　プロパティーの値
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getJSPName(String key) throws CommonException {
        if (jspNames == null) {
            // Same lazy pattern as getHandlerName, with the jspNames key naming the file and
            // jsp.properties as fallback.
            jspNames = readPropertiesFrom("jspNames", JSP_PROPERTY);
        }

        return jspNames.getProperty(key);
    }

    /**
     * 例外メッセージを取得する。
     * @param 　メッセージコード
     * @return　プロパティーの値
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getMsg(String key) throws CommonException {
        if (MSG == null) {
            // The default file name carries a locale suffix, e.g. msg_en.properties when the admin
            // locale is English, otherwise msg_ja.properties; Properties is a Hashtable, so it
            // fits the MSG field and is read with get.
            MSG = readPropertiesFrom("MSG", getLocalizedName(MSG_PROPERTY));
        }

        return (String) MSG.get(key);
    }

    /**
     * プロパティーを取得する。
     * @return プロパティー、取得できない場合はnull
     */
    public static Properties getProperties() {

        try {
            // Any failure to create or load the singleton is swallowed here, so callers see null
            // instead of an exception.
            getInstance();
            // properties is static, so this reads the shared table; calling getInstance first only
            // guarantees it has been loaded.
            return instance.properties;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * ユーザープロパティーを取得する。 例)データベースのパスワード
     * @param key プロパティーのキー
     * @return　プロパティーの値
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getUserProperty(String key) throws CommonException {

        if (userProperties == null) {
            userProperties = readPropertiesFrom("userProperties", USER_PROPERTY);
        }

        String strVal = userProperties.getProperty(key);
        // Only non-empty values go through placeholder expansion; an empty value is returned as is
        // and a missing key returns null.
        if (strVal != null && !strVal.equals("")) {
            // 取得した値がブランクでなければ、{xx}の部分をxxの値で置換する。
            strVal = replaceParam(strVal, userProperties);
        }
        return strVal;
    }

    /**
     * ログメッセージーを取得する
     * @param 　ログキーとなるメッセージコード or ログメッセージ
     * @return　プロパティーの値
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getLogProperty(String key) throws CommonException {

        if (logMSG == null) {
            // Same pattern as getMsg: the file is named by the logProperties key, defaulting to
            // log_en.properties or log_ja.properties by admin locale.
            logMSG = readPropertiesFrom("logProperties", getLocalizedName(LOG_PROPERTY));
        }

        return logMSG.getProperty(key);
    }

    /**
     * Escape the target character string from character string HTML.
     * @param s source
     * @return escaped HTML
     */
    public static String HTMLEscape(String s) {
        // "&" must be replaced first. Otherwise the "&" inside the "&lt;", "&gt;" and "&quot;"
        // entities added later would be escaped a second time.
        if (s != null) {
            s = substitute(s, "&", "&amp;");
            s = substitute(s, "<", "&lt;");
            s = substitute(s, ">", "&gt;");
            s = substitute(s, "\"", "&quot;");
        }
        return s;
    }

    /**
     * Escape the target character string from character string Javascript.
     * @param s source
     * @return escaped Javascript
     */
    public static String JavascriptEscape(String s) {
        if (s != null) {

            // Backslashes are doubled before quotes are escaped, otherwise the backslash added for
            // each quote would be doubled too: it's becomes it\'s, and a\b becomes a\\b.
            s = substitute(s, "\\", "\\\\");
            s = substitute(s, "'", "\\'");
            // The HTML pass runs last so the result can also sit inside a quoted HTML attribute;
            // it leaves the added backslashes alone.
            s = HTMLEscape(s);
        }
        return s;
    }

    /**
     * Initialize method.
     * @throws Exception handling
     */
    private void init() throws Exception {

        // アプリケーションに適用のプロパティーファイルの読込
        InputStream is = getClass().getResourceAsStream(
                "/" + APPL_PROPERTY);
        if (is == null) {
            // Every other table is located through this one, so a missing file fails construction
            // with code SYS041.
            throw new CommonException("SYS041", null);
        }
        Properties aProperties = new Properties();
        aProperties.load(is);
        // properties is a static field, so this store goes to the shared table without
        // dereferencing instance, which getInstance has not yet assigned at this point.
        instance.properties = aProperties;

    }

    /**
     * Writes five access-log and five operation-log entries for each of three numeric IDs through
     * LogManager, with a fixed address and fixed test action, status and other values; database
     * and other failures print different messages on standard output.
     */
    public static void main(String[] args) {

        try {
            for (int i = 0; i < 5; i++) {
                LogManager.writeAccessLog(1, new Timestamp(System.currentTimeMillis()), "local", "ac_id" + i, i, "192.168.15.177", "test_action", "test_status", "test_other");
                LogManager.writeOperationLog(1, new Timestamp(System.currentTimeMillis()), "local", "op_id" + i, String.valueOf(i), "192.168.15.177", "test_action", "test_status", "test_other");
            }
            for (int i = 0; i < 5; i++) {
                LogManager.writeAccessLog(2, new Timestamp(System.currentTimeMillis()), "nanako", "ac_id" + i, i, "192.168.15.177", "test_action", "test_status", "test_other");
                LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "nanako", "op_id" + i, String.valueOf(i), "192.168.15.177", "test_action", "test_status", "test_other");
            }
            for (int i = 0; i < 5; i++) {
                LogManager.writeAccessLog(3, new Timestamp(System.currentTimeMillis()), "lo_na", "ac_id" + i, i, "192.168.15.177", "test_action", "test_status", "test_other");
                LogManager.writeOperationLog(3, new Timestamp(System.currentTimeMillis()), "lo_na", "op_id" + i, String.valueOf(i), "192.168.15.177", "test_action", "test_status", "test_other");
            }
        } catch (SQLException ex) {
            System.out.println("DB処理に例外が発生しました！");
        } catch (Exception ex) {
            System.out.println("例外が発生しました！");
        }
    }

    /**
     * メッセージ、JSP名を取得するため、プロパティーファイルの
     * 読み込み処理を行う。
     * @return 読み込んだプロパティー
     */
    private static Properties readPropertiesFrom(String fk, String defaultFN)
            throws CommonException {

        String file_name = null;
        // アプリケーションのプロパティーから属性ファイルを取得する
        Properties properties = getProperties();
        // An entry in nanako.properties under fk overrides the default file name, letting a table
        // point at another classpath resource.
        file_name = properties.getProperty(fk);
        if (file_name == null) {
            file_name = defaultFN;
        }
        try {
            // The leading slash resolves from the classpath root; a missing resource is raised as
            // an exception so it is wrapped as SYS042 with its cause, just like a load error.
            InputStream in = getInstance().getClass()
                    .getResourceAsStream(
                    "/" + file_name);
            if (in == null) {
                throw new Exception("file " + file_name + " not exist");
            }
            Properties prop = new Properties();
            prop.load(in);

            return prop;
        } catch (Exception ex) {
            throw new CommonException("SYS042", ex);
        }
    }

    /**
     * Escape the target character string from character string SQL.
     * @param s source
     * @return escaped SQL
     */
    public static String SQLEscape(String s) {
        if (s != null) {
            // E.g. it's becomes it''s and a\b becomes a\\b.
            s = substitute(s, "\\", "\\\\");
            s = substitute(s, "'", "''");
        }
        return s;
    }

    /**
     * Escape a value for a LIKE pattern: SQLEscape, then the wildcards % and _ with an escaped backslash
     * (string literals take backslash escapes, as for SQLEscape).
     * @param s source
     * @return escaped SQL
     */
    public static String SQLEscape4Search(String s) {
        // SQLEscape runs first so the backslashes added here for the wildcards are not doubled
        // again; e.g. 50%_off becomes 50\\%\\_off (two backslash characters each), which a
        // backslash-escaping literal reads as \% and \_.
        s = SQLEscape(s);
        if (s != null) {
            s = substitute(s, "%", "\\\\%");
            s = substitute(s, "_", "\\\\_");
        }
        return s;
    }

    /**
     * IDs joined by commas for an IN (...) list.
     * @param ids the IDs
     * @param def the value given when there is none
     * @return the list
     */
    public static String getArrayInt2String(int[] ids, int def) {
        // With no IDs the default is returned alone so the IN list is never empty; e.g. null with
        // def -1 gives "-1", while {3, 5, 8} gives "3,5,8".
        if (ids == null || ids.length == 0) {
            return String.valueOf(def);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(ids[i]);
        }
        return sb.toString();
    }

    /**
     * The group IDs (the keys of a group map) as an array.
     * @param groups group ID to group
     * @return the IDs, in the map's order
     */
    public static int[] getGroupIdList(java.util.Map<Integer, ?> groups) {
        // The array is sized from the map and filled in keySet iteration order, so a sorted map
        // yields sorted IDs.
        int[] ids = new int[groups.size()];
        int i = 0;
        for (Integer id : groups.keySet()) {
            ids[i++] = id.intValue();
        }
        return ids;
    }

    /**
     * ソース内の指定文字列を別の文字列に置換する。 マルチ置換可能。
     * @param s ソース文字列
     * @param before マッチングされる文字
     * @param after いいかえの文字
     * @return 置換後の文字列
     */
    public static String substitute(String s, String before, String after) {
        // Replaces every occurrence left to right by recursing on the text after each match; the
        // tail after the last match comes back unchanged from the final call. E.g. ("a-b-c", "-",
        // "+") gives "a+b+c".
        int in = s.indexOf(before);
        if (in == -1) {
            return s;
        }
        StringBuffer mtoStr = new StringBuffer();
        mtoStr.append(s.substring(0, in) + after);
        // When the match ends the string there is no remainder, so recursion stops here.
        if (in + before.length() < s.length()) {
            String nextStr = s.substring(in + before.length(), s.length());
            mtoStr.append(substitute(nextStr, before, after));
        }

        return mtoStr.toString();
    }

    /**
     * 現在日付をY-M-D形式(ゼロ埋めなし)で返る
     * @return  Y-M-D
     */
    public static String getCal() {
        String crtDate = "";
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1; month and day are not zero-padded, so day 7
        // of month 3 ends in -3-7.
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DATE);
        crtDate = y + "-" + m + "-" + d;
        return crtDate;

    }

    /**
     * 現在時刻をHHMMSS桁の形式を返る
     * @return  HHMMSS
     */
    public static String getTime() {

        String crtTime = "";
        String hh = "";
        String mm = "";
        String ss = "";

        Calendar cal = Calendar.getInstance();

        // Calendar.HOUR_OF_DAY is the 24-hour value (0 to 23), so 15:07:09 gives "150709".
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);

        // Each field is padded to two digits so the result is always six characters.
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
        crtTime = hh + mm + ss;
        return crtTime;
    }

    /**
     * {}実現はユーザプロパティーの置換処理。
     * @param strParam　　文字列
     * @param properties　　Properties
     * @return　置換後の文字列
     * @exception CommonException
     */
    public static String replaceParam(String strParam, Properties properties)
            throws CommonException {

        // Only the first '{' and first '}' are used per pass; each pass replaces every occurrence
        // of that one placeholder, then recurses until no brace pair remains.
        int iHead = strParam.indexOf('{');
        int iTail = strParam.indexOf('}');

        if (iHead == -1 || iTail == -1) {
            // {}の文字列が存在しないので、引数の文字列で置換を終わる
            return strParam;
        }
        // A '}' before the first '{' cannot form a placeholder, so it is rejected as SYS048.
        if (iHead > iTail) {
            // 不正な文字列
            throw (new CommonException("SYS048"));
        }
        // ユーザプロパティーから取得する値
        String strName = strParam.substring(iHead + 1, iTail);
        // Values are taken raw from the table, and the whole string is scanned again after
        // substitution, so placeholders inside them get expanded too. E.g. with base=/opt and
        // path={base}/bin, path becomes /opt/bin.
        String strProperty = (String) properties.get(strName);
        // A name absent from the table is also reported as SYS048.
        if (strProperty == null) {
            System.out.println("error not found key:" + strName);
            throw (new CommonException("SYS048"));
        }
        strName = "{" + strName + "}";
        // {}の文字列を置換する
        strParam = substitute(strParam, strName, strProperty);

        // 再帰呼び出し{}の文字列が存在しないまで
        strParam = replaceParam(strParam, properties);

        return strParam;
    }

    /**
     * ユーザプロパティーを取得する。 例)データベースのパスワード
     * @param key プロパティーのキー
     * @param delim Key毎の1-Many値を分けるため、デリミッタ
     * @return　プロパティーの値列
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String[] getUserProperty(String key, char delim)
            throws CommonException {

        // The value is already placeholder-expanded; a missing key gives null rather than an empty
        // array.
        String value = getUserProperty(key);
        if (value == null) {
            return null;
        }

        ArrayList array = new ArrayList();
        int len = value.length();
        int start = 0;
        while (start < len) {
            int end = value.indexOf(delim, start);
            if (end == -1) {
                end = len;
            }

            // A leading delimiter or two adjacent delimiters give an empty piece, which is
            // skipped.
            if (start == end) {
                start++;
                continue;
            }

            int st = start;
            int ed = end;

            // 前後の空白を除く
            for (; st < ed; st++) {
                if (value.charAt(st) > 0x0020) {
                    break;
                }
            }
            for (; st < ed; ed--) {
                if (value.charAt(ed - 1) > 0x0020) {
                    break;
                }
            }

            // A piece of only blanks is dropped. E.g. " a, ,b " with ',' yields {"a", "b"}.
            if (st < ed) {
                array.add(value.substring(st, ed));
            }

            // Steps past the delimiter; when end was set to len the loop ends.
            start = end + 1;
        }

        return (String[]) array.toArray(new String[array.size()]);
    }

    /**
     * GSBプロパティーを取得する。
     * @param key プロパティーのキー ex.GSB1[CMD_]
     * @return GSBプロパティーの値
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String[] getGsbProperties(String key) throws CommonException {
        String[] rtnAry = null;
        try {
            // GSB_SVR_CNT sets the number of servers and the array length; a missing or
            // non-numeric count makes parseInt throw NumberFormatException, which passes through
            // uncaught.
            int svrCnt = Integer.parseInt(getUserProperty("GSB_SVR_CNT"));
            rtnAry = new String[svrCnt];
            for (int i = 0; i < svrCnt; i++) {
                // Keys of four characters or fewer leave every slot null. A CMD_ prefix is
                // stripped and .command appended: with a count of 2, CMD_FOO reads FOO1.command
                // and FOO2.command, while GSB reads GSB1 and GSB2.
                if (key.length() > 4) {
                    if (key.substring(0, 4).equals("CMD_")) {
                        rtnAry[i] = getUserProperty(key.substring(4)
                                + Integer.toString(i + 1) + ".command");
                    } else {
                        rtnAry[i] = getUserProperty(key
                                + Integer.toString(i + 1));
                    }
                }
            }
            return rtnAry;
        } catch (CommonException ce) {
            // Only CommonException from the lookups is rewrapped, under SYS042.
            throw new CommonException("SYS042", ce);
        }
    }

    /**
     * GroupScheduleのログインスキンGSBプロパティーを取得する。
     * GSBにセットコード割当は有る場合
     * @param key 
     * @return GSB プロパティーの値
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String[] getLoginSkinGsbProperties(String key) throws CommonException {
        String[] rtnAry = null;
        try {
            int svrCnt = Integer.parseInt(getUserProperty("GSB_SVR_CNT"));
            // Two slots per server.
            rtnAry = new String[svrCnt * 2];
            int gsbnum = 1;
            // The branches fill the array differently: with CMD_ each slot takes the next number,
            // so a count of 2 reads FOO1.command through FOO4.command; otherwise each pass fills
            // two slots for one number, reading SKIN1_1, SKIN1_2, SKIN2_1, SKIN2_2 for key SKIN.
            for (int i = 0; i < svrCnt * 2; i++) {
                if (key.length() > 4) {
                    if (key.substring(0, 4).equals("CMD_")) {
                        rtnAry[i] = getUserProperty(key.substring(4)
                                + Integer.toString(gsbnum) + ".command");
                        gsbnum++;
                    } else {
                        rtnAry[i] = getUserProperty(key
                                + Integer.toString(gsbnum) + "_1");
                        // Moves past the first of the two slots, so with the loop's own increment
                        // the next pass starts at the following pair.
                        i += 1;
                        rtnAry[i] = getUserProperty(key
                                + Integer.toString(gsbnum) + "_2");
                        gsbnum++;
                    }
                }
            }
            return rtnAry;
        } catch (CommonException ce) {
            throw new CommonException("SYS042", ce);
        }
    }

    /**
     * GSBプロパティーの値を取得する。
     * @param key プロパティーのキーの一部分
     * @param index GSBの index
     * @return GSBプロパティーの値
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getGsbProperty(String key, int index)
            throws CommonException {
        String rtnValue = null;

        // Same key rules as getGsbProperties for one index, used as given; keys of four characters
        // or fewer give null.
        if (key.length() > 4) {
            if (key.substring(0, 4).equals("CMD_")) {
                rtnValue = getUserProperty(key.substring(4)
                        + Integer.toString(index) + ".command");
            } else {
                rtnValue = getUserProperty(key + Integer.toString(index));
            }
        }

        return rtnValue;
    }

    /**
     * GSBプロパティーのキーを取得する。
     * @param key プロパティーのキーの一部分
     * @param suffixFlg true = ".command"付き, false = 付かず
     * @return GSBプロパティーのキー ex.GSB1[ABC]
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String[] getGsbPropertyKeys(String key, boolean suffixFlg)
            throws CommonException {
        String[] rtnAry = null;
        try {
            // The count only sizes the array; names are built without being looked up. E.g.
            // CMD_FOO with suffixFlg false and a count of 2 gives FOO1 and FOO2.
            int svrCnt = Integer.parseInt(getUserProperty("GSB_SVR_CNT"));
            rtnAry = new String[svrCnt];
            for (int i = 0; i < svrCnt; i++) {
                if (key.length() > 4) {
                    if (key.substring(0, 4).equals("CMD_")) {
                        if (suffixFlg) {
                            rtnAry[i] = key.substring(4)
                                    + Integer.toString(i + 1) + ".command";
                        } else {
                            rtnAry[i] = key.substring(4)
                                    + Integer.toString(i + 1);
                        }
                    } else {
                        rtnAry[i] = key + Integer.toString(i + 1);

                    }
                }
            }
            return rtnAry;
        } catch (CommonException ce) {
            throw new CommonException("SYS042", ce);
        }
    }

    /**
     * GSBプロパティーのキーを取得する。
     * @param key プロパティーのキーの一部分
     * @param index GSBの index
     * @param suffixFlg true = ".command"付き, false = 付かず
     * @return GSBプロパティーのキー ex.GSB1[ABC]
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getGsbPropertyKey(String key, int index,
            boolean suffixFlg)
            throws CommonException {
        String rtnValue = null;

        // Single-key form of getGsbPropertyKeys; index is used as given, not shifted by one.
        if (key.length() > 4) {
            if (key.substring(0, 4).equals("CMD_")) {
                if (suffixFlg) {
                    rtnValue = key.substring(4) + Integer.toString(index)
                            + ".command";
                } else {
                    rtnValue = key.substring(4) + Integer.toString(index);
                }
            } else {
                rtnValue = key + Integer.toString(index);
            }
        }

        return rtnValue;

    }

    /**
     * GSBサーバ名称をセットする。
     * @param key プロパティーのキー ex.[GSM_Server_Name]
     * @return GSBサーバ名称
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String[] getGsbSvrNames(String key) throws CommonException {
        String[] rtnAry = null;
        try {
            // Here the number sits between the fixed GSB prefix and key: key Name with a count of
            // 2 reads GSB1Name and GSB2Name.
            int svrCnt = Integer.parseInt(getUserProperty("GSB_SVR_CNT"));
            rtnAry = new String[svrCnt];
            for (int i = 0; i < svrCnt; i++) {
                rtnAry[i] = getUserProperty("GSB" + Integer.toString(i + 1)
                        + key);
            }
            return rtnAry;
        } catch (CommonException ce) {
            throw new CommonException("SYS042", ce);
        }
    }

    /**
     * GSBサーバ名称をセットする。
     * @param key プロパティーのキーの一部分
     * @param index GSBの index
     * @return GSBサーバ名称
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getGsbSvrName(String key, int index)
            throws CommonException {

        String rtnValue = null;

        String header = null;

        // index is inserted as given, e.g. 3 with Name reads GSB3Name.
        rtnValue = getUserProperty("GSB" + Integer.toString(index) + key);

        return rtnValue;
    }

    /**
     * GSBサーバ名称のキーをセットする。
     * @param
     * @return GSBサーバ名称の格納配列
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String[] getGsbSvrNameKeys(String key, boolean caseFlg)
            throws CommonException {
        String[] rtnAry = null;
        try {
            int svrCnt = Integer.parseInt(getUserProperty("GSB_SVR_CNT"));
            rtnAry = new String[svrCnt];
            String header = null;
            // caseFlg picks the upper- or lower-case prefix; apart from the count nothing is read.
            if (caseFlg) {
                header = "GSB";
            } else {
                header = "gsb";
            }
            for (int i = 0; i < svrCnt; i++) {
                rtnAry[i] = header + Integer.toString(i + 1) + key;
            }
            return rtnAry;
        } catch (CommonException ce) {
            throw new CommonException("SYS042", ce);
        }
    }

    /**
     * GSBサーバ名称のキーをセットする。
     * @param
     * @return GSBサーバ名称のキー
     * @exception CommonException プロパティー取得に異常が発生する
     */
    public static String getGsbSvrNameKey(String key, int index,
            boolean caseFlg)
            throws CommonException {
        String rtnValue = null;
        String header = null;
        if (caseFlg) {
            header = "GSB";
        } else {
            header = "gsb";
        }
        rtnValue = header + Integer.toString(index) + key;
        return rtnValue;
    }

    /**
     * nullコンバート処理
     * @param str
     * @return
     */
    public static String nullConv(String str) {
        String rtn = str;
        if (rtn == null) {
            rtn = "";
        }
        return rtn;
    }

    //------------------------------
    // locale処理
    //------------------------------
    /**
     * 管理者のlocaleを取得する。
     */
    private static Locale getLocaleResourceLanguage() {
        Locale lc = null;
        try {
            // A missing resourceLanguage key makes equals throw NullPointerException, which the
            // catch turns into the default locale, as it does when the application table cannot be
            // read.
            String adminLanguage = Utilities.getApplProperty("resourceLanguage");
            if (adminLanguage.equals("japanese")) {
                lc = java.util.Locale.JAPANESE;
            } else if (adminLanguage.equals("english")) {
                lc = java.util.Locale.ENGLISH;
            } else if (adminLanguage.equals("auto")) {
                if (lc == null) {
                    lc = java.util.Locale.getDefault();
                }
            } else {
                if (lc == null) {
                    lc = java.util.Locale.getDefault();
                }
            }
        } catch (Exception ex) {
            lc = java.util.Locale.getDefault();
        }
        return lc;
    }

    /**
     * 管理者Localeを取得する。<br>
     * 取得できない場合はデフォルトのLocaleを取得する。<br>
     * @return 管理者のLocale
     */
    public static final Locale getAdminLocale() {
        // Resolved once and cached, so later changes to resourceLanguage are not picked up.
        if (adminLocale == null) {
            adminLocale = getLocaleResourceLanguage();
        }
        return adminLocale;
    }

    private static final String getLocalizedName(String globalName) {
        final String jpSuffix = "_ja.properties";
        final String enSuffix = "_en.properties";
        Locale local = getAdminLocale();
        // Any locale whose language is that of Locale.ENGLISH gets the English suffix. Every other
        // locale gets the Japanese suffix. For example, "msg" becomes "msg_en.properties" or
        // "msg_ja.properties".
        if (Locale.ENGLISH.getLanguage().equals(local.getLanguage())) {
            return globalName + enSuffix;
        }
        return globalName + jpSuffix;
    }
}
