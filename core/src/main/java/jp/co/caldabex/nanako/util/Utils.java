/*
 * Groups static helpers: HTML and script-string escaping built on one literal substitution
 * routine, trimming and searching of strings, loading Properties from the classpath or a file,
 * splitting message strings, and splitting a login ID into user part and realm. The realm helpers
 * chain into bean lookups: convGroupID and convGroupID2 take the realm through convRelme, turn it
 * into group IDs with convGroupIdList via Group, then look the user up with Alias, while getRealm
 * and getRelmeSeparator read the Group and SetupInfo beans. The class cannot be instantiated and
 * holds only the logger and the revision constant.
 */
package jp.co.caldabex.nanako.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.co.caldabex.nanako.admin.bean.Alias;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;

import org.apache.log4j.Logger;

/**
 * final public class Utils
 *
 * <pre>
 *
 *   Various kind of utility methods
 *
 * </pre>
 */
final public class Utils
{
    /**
     * Used only by convGroupID, to report a login ID that matched more than one alias row.
     */
    private static Logger logger = Logger.getLogger(Utils.class.getName());

    /**
     * version
     */
    public static final String revision = "$Revision: 1.20.76.6 $";
        
    /**
     * private constructor
     */
    private Utils()
    {}

    /**
     * TAGエスケープ
     *
     * @param buf CharArray
     * @return String
     */
    public static String TagEscape(CharArray buf)
    {
        // A null buffer gives null; otherwise buf itself is rewritten by each substitute call, so
        // the caller's CharArray ends up escaped too, and & goes first so the & of entities added
        // later, like &lt;, is not turned into &amp;lt;.
        if (buf == null) return null;

        // & -> &amp;
        substitute(buf, "&", "&amp;");

        // < -> &lt;
        substitute(buf, "<", "&lt;");

        // > -> &gt;
        substitute(buf, ">", "&gt;");

        // " -> &quot;
        substitute(buf, "\"", "&quot;");

        // ' -> &#39;
        substitute(buf, "'", "&#39;");

        return buf.toString();
    }

    /**
     * TAGエスケープ
     *
     * @param input 文字列
     * @return String
     */
    public static String TagEscape(String input)
    {
        // substitute0 returns null when a pattern does not occur, so buf stays null until the
        // first pattern that is present; from then on the remaining patterns are applied to buf in
        // place. Example: "a<b" has no &, so buf comes from the < step as a&lt;b and the later
        // steps change nothing.
        if (input == null) return null;

        // & -> &amp;
        CharArray buf = substitute0(input, "&", "&amp;");
        if (buf != null) {
            substitute0(buf, "<", "&lt;");
        } else {
            buf = substitute0(input, "<", "&lt;");
        }

        if (buf != null) {
            substitute0(buf, ">", "&gt;");
        } else {
            buf = substitute0(input, ">", "&gt;");
        }

        if (buf != null) {
            substitute0(buf, "\"", "&quot;");
        } else {
            buf = substitute0(input, "\"","&quot;");
        }

        if (buf != null) {
            substitute0(buf, "'", "&#39;");
        } else {
            buf = substitute0(input, "'", "&#39;");
        }

        // When nothing needed escaping buf is still null and the same input object is returned
        // without copying.
        if (buf != null) {
            input = buf.toString();
        }

        return input;
    }

    /**
     * スクリプトエスケープ
     *
     * @param buf CharArray
     * @return String
     */
    public static String ScriptEscape(CharArray buf)
    {
        // Backslash is doubled first so the backslashes added for quotes and control characters
        // are not doubled again: it's becomes it\'s, not it\\'s. Carriage return, line feed and
        // tab become two-character escapes, so the result stays on one line inside a quoted script
        // string.
        if (buf == null) return null;

        // \ -> \\
        substitute(buf, "\\", "\\\\");

        // " -> \"
        substitute(buf, "\"", "\\\"");

        // ' -> \'
        substitute(buf, "'", "\\'");

        // CarageReturn -> \r
        substitute(buf, "\r", "\\r");

        // LineFeed -> \n
        substitute(buf, "\n", "\\n");

        // TABCODE -> \t
        substitute(buf, "\t", "\\t");

        return buf.toString();
    }

    /**
     * スクリプトエスケープ
     *
     * @param input 文字列
     * @return String
     */
    public static String ScriptEscape(String input)
    {
        // Same lazy scheme as TagEscape(String): no CharArray is built until one of the six
        // patterns occurs, and an input containing none of them is returned as is.
        if (input == null) return null;

        // \ -> \\
        CharArray buf = substitute0(input, "\\", "\\\\");
        if (buf != null) {
            substitute0(buf, "\"", "\\\"");
        } else {
            buf = substitute0(input, "\"","\\\"");
        }

        if (buf != null) {
            substitute0(buf, "'", "\\'");
        } else {
            buf = substitute0(input, "'", "\\'");
        }

        if (buf != null) {
            substitute0(buf, "\r", "\\r");
        } else {
            buf = substitute0(input, "\r", "\\r");
        }

        if (buf != null) {
            substitute0(buf, "\n", "\\n");
        } else {
            buf = substitute0(input, "\n", "\\n");
        }

        if (buf != null) {
            substitute0(buf, "\t", "\\t");
        } else {
            buf = substitute0(input, "\t", "\\t");
        }

        if (buf != null) {
            input = buf.toString();
        }

        return input;
    }

    /**
     * CharArray用文字列置換
     *
     * @param buf CharArray
     * @param pattern 置換する文字
     * @param replacement 置き換え後の文字
     * @return boolean
     */
    public static boolean substitute(
        CharArray buf, String pattern, String replacement)
    {
        // Returns false without touching buf for a null buffer, an empty pattern, or a replacement
        // equal to the pattern; the length comparison lets equals run only when lengths match.
        // Otherwise the result says whether at least one match was replaced.
        if (buf == null) return false;
        if (pattern.length() == replacement.length() 
            && pattern.equals(replacement)) return false;
        if (pattern.length() == 0) return false;
        return substitute0(buf, pattern, replacement);
    }

    /**
     * CharArray用文字列置換
     * @parm buf 対象文字列
     * @parm pattern 置換する文字
     * @parm replacement 置き換え後の文字
     */
    private static boolean substitute0(
        CharArray buf, String pattern, String replacement)
    {
        // Scans buf from index 0, replacing each match in place and returning true if there was at
        // least one; every caller in this class passes a non-empty pattern.
        int ix = buf.indexOf(pattern, 0);
        if (ix == -1) return false;

        int len_pat = pattern.length();
        int len_rep = replacement.length();
        do {
            buf.replace(ix, ix + len_pat, replacement);
            // Searching resumes after the inserted text, so a replacement that contains the
            // pattern, such as & to &amp;, is not matched again.
            ix += len_rep;
        } while((ix = buf.indexOf(pattern, ix)) != -1);

        return true;
    }

    /**
     * 文字列置換
     *
     * @param input 対象文字列
     * @param pattern 置換する文字
     * @param replacement 置き換え後の文字
     * @return CharArray
     */
    public static CharArray substitute(
        String input, String pattern, String replacement)
    {
        // Returns null, meaning no change, for null input, equal pattern and replacement, or an
        // empty pattern; the empty-pattern guard matters because String.indexOf("", cnt) returns
        // cnt, so in substitute0 cnt would never advance and the loop would not end.
        if (input == null) return null;
        if (pattern.length() == replacement.length() 
            && pattern.equals(replacement)) return null;
        if (pattern.length() == 0) return null;
        return substitute0(input, pattern, replacement);
    }

    /**
     * 文字列置換
     *
     * @parm input 対象文字列
     * @parm pattern 置換する文字
     * @parm replacement 置き換え後の文字
     * @return CharArray
     */
    public static CharArray substitute0(
        String input, String pattern, String replacement)
    {
        // Public and unguarded, so the caller must pass a non-empty pattern; returns null when the
        // pattern never occurs, otherwise a new CharArray holding the input with every
        // non-overlapping match replaced, leaving the String input unchanged.
        int ix = input.indexOf(pattern, 0);
        if (ix == -1) return null;

        int len_in = input.length();
        CharArray buf = new CharArray(len_in + 16);
        int len_pat = pattern.length();
        int cnt = 0;
        do {
            // This copies the text between the previous match and this one. For example, "a&b"
            // with "&" gives "a", then "&amp;", and then the tail "b".
            buf.append(input, cnt, ix - cnt);
            buf.append(replacement);
            cnt = ix + len_pat;
        } while((ix = input.indexOf(pattern, cnt)) != -1);
        // After the last match cnt points past it, so this appends the rest; when the pattern ends
        // the input, cnt equals len_in and the appended length is zero.
        buf.append(input, cnt, len_in - cnt);

        return buf;
    }

    /**
     * substringTrim
     *
     * @param value java.lang.String
     * @param start int
     * @param end int
     * @return java.lang.String
     * @see java.lang.String#substring(int, int)
     */
    public static String substringTrim(String value, int start, int end)
    {
        // Bounds are checked as String.substring would, throwing before any trimming; then every
        // character at or below the space character, which includes control characters, is skipped
        // from both ends of the range.
        if (value == null) throw new NullPointerException();
        if (start < 0) throw new StringIndexOutOfBoundsException(start);
        if (end > value.length()) throw new StringIndexOutOfBoundsException(end);
        if (start > end) throw new StringIndexOutOfBoundsException(end - start);

        // TRIM
        int st = start;
        int ed = end;
        for (; st < ed && value.charAt(st) <= ' '; st++);
        for (; st < ed && value.charAt(ed - 1) <= ' '; ed--);

        // For "  ab " with range 0 to 5, st moves to 2 and ed to 4, giving "ab"; an all-blank
        // range returns "", and when nothing is trimmed from the whole string the original object
        // is returned.
        if (st == ed) return "";
        else if (st == 0 && ed == value.length()) return value;

        return value.substring(st, ed);
    }

    /**
     * getPropertyResource
     *
     * @param name  java.lang.String
     * @return java.util.Properties
     * @exception java.io.IOException
     */
    public static Properties getPropertyResource(String name) throws IOException
    {
        InputStream is = null;
        // getResourceAsStream resolves a name without a leading slash relative to this class's
        // package and returns null rather than throwing when nothing is found, which becomes an
        // IOException naming the resource.
        try {
            is = Utils.class.getResourceAsStream(name);
            if (is == null) 
                throw new IOException("property resource not exist " + name);

            Properties prop = new Properties();
            prop.load(is);
            return prop;
        } catch(IOException ex) {
            throw ex;
        } finally {
            // The stream is closed on every path, including a failed load; an error while closing
            // is ignored, so it does not replace the result or the original exception.
            try { if (is != null) is.close(); } catch(IOException ex) {}
        }
    }

    /**
     * getPropertyFile
     *
     * @param name  java.lang.String
     * @return java.util.Properties
     * @exception java.io.IOException
     */
    public static Properties getPropertyFile(String name) throws IOException
    {
        InputStream is = null;
        // name is a file system path, resolved against the working directory when relative; a
        // missing file raises FileNotFoundException from the constructor.
        try {
            is = new FileInputStream(name);
            Properties prop = new Properties();
            prop.load(is);
            return prop;
        } catch(IOException ex) {
            throw ex;
        } finally {
            try { if (is != null) is.close(); } catch(IOException ex) {}
        }
    }

    /**
     * 任意の文字列のいずれかが含まれている場合のindexOf
     *
     * @param buf
     * @param off
     * @param str 任意の文字列
     */
    public static int intoIndexOf(String buf, int off, String str)
    {
        // Returns the first index at or after off whose character appears anywhere in str, or -1.
        // An off past the end gives -1, a negative off is treated as 0, an empty str never
        // matches, and a one-character str uses String.indexOf directly. Example: buf "a=b;c", off
        // 0, str ";=" stops at index 1 on '='.
        if (buf == null || str == null) throw new NullPointerException();
        int len_buf = buf.length();
        if (off >= len_buf) return -1;
        if (off < 0) off = 0;

        int len_str = str.length();
        if (len_str == 0) return -1;
        if (len_str == 1) return buf.indexOf(str.charAt(0), off);

        for (int ix = off; ix < len_buf; ix++) {
            if (str.indexOf(buf.charAt(ix), 0) != -1) return ix;
        }

        return -1;
    }

    /**
     * String#equalsIgnoreCase
     *
     * @param buf
     * @param str
     */
    public static boolean equalsIgnoreCase(StringBuffer buf, String str)
    {
        // Null on either side or different lengths give false. Values longer than five characters
        // go to String.equalsIgnoreCase; shorter ones are compared character by character without
        // building a String, two characters counting as equal when they match exactly or after
        // Character.toLowerCase.
        if (buf == null || str == null) return false;
        
        int len_buf = buf.length();
        if (len_buf != str.length()) return false;
        if (len_buf > 5) return new String(buf).equalsIgnoreCase(str);

        for (int i = 0; i < len_buf; i++) {
            char buf_ch = buf.charAt(i);
            char str_ch = str.charAt(i);
            if(buf_ch == str_ch) continue;

            buf_ch = Character.toLowerCase(buf_ch);
            str_ch = Character.toLowerCase(str_ch);
            if(buf_ch != str_ch) return false;
        }
        return true;
    }

    /**
     * メッセージのコード取得
     *
     * @param str
     * @param delim 
     * @return 
     */
    public static String convMessageCode(String str , String delim )
    {
        // Returns the part before the delimiter, "" for null, and the whole string when delim does
        // not occur. StringTokenizer treats each character of delim as a separator and skips
        // leading ones, so "E001,x,y" with "," gives "E001".
        if (str == null) return "";
        if (str.indexOf(delim) >= 0) {
            StringTokenizer strToken = 
                new StringTokenizer(str , delim);
            return strToken.nextToken();
        } else {
            return str;
        }
    }

    /**
     * メッセージの引数の取得
     *
     * @param str
     * @param delim 
     * @return String[]
     */
    public static String[] convMessageArgu(String str , String delim )
    {
        // Returns every token after the first, {"x","y"} from "E001,x,y" with ",", and an empty
        // array when there is only the code. Any exception leaves the default {""}: a null str, or
        // an empty one whose token count of 0 makes the array size -1 and throws
        // NegativeArraySizeException.
        String[] argu = {""};

        try {
            StringTokenizer strToken = 
                new StringTokenizer(str , delim);
            argu = new String[strToken.countTokens() - 1];
            int index = 0;
            strToken.nextToken();
            while(strToken.hasMoreTokens()) {
                argu[index] = strToken.nextToken();
                index++;
            }
        } catch (Exception e) {}

        return argu;
    }

    /**
     * ログインIDから<BR>
     * レルム名を除くログインIDを取得
     *
     * @param strLoginID  java.lang.String
     * @param strRelmSeparator  java.lang.String
     * @return String
     */
    public static String convLoginID(String strLoginID, String strRelmSeparator)
    {
        // Cuts the ID at the first separator: with "@", "user@dom" gives "user". A separator that
        // is absent or at index 0 leaves the ID unchanged, one at the very end is kept, so "user@"
        // stays "user@", and any exception, such as a null argument, returns strLoginID as given.
        try {
            String id = strLoginID;
            int index = strLoginID.indexOf(strRelmSeparator);
            if (index > 0) {
                if ("".equals(strLoginID.substring(index + 1 , strLoginID.length()))) {
                    //@セパレータ末尾対応
                    id = strLoginID.substring(0, index + 1);
                } else {
                    id = strLoginID.substring(0, index);
                }
            }
            return id;
        } catch (Exception e) {
            return strLoginID;
        }
    }

    /**
     * ログインIDから<BR>
     * レルム名を取得
     * 
     * @param strRelmeID  java.lang.String
     * @param strRelmSeparator  java.lang.String
     */
    public static String convRelme(String strRelmeID, String strRelmSeparator)
    {
        // Returns the text after the first separator, "dom" for "user@dom"; it gives "" when the
        // separator is missing, at index 0 or last, and on any exception such as a null argument.
        try {
            String strRelme = "";
            int index = strRelmeID.indexOf(strRelmSeparator);
            if (index > 0) {
                strRelme = strRelmeID.substring(index + 1, strRelmeID.length());
            }
            return strRelme;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * REALMからグループIDを取得
     * ログインIDからグループIDを取得
     * 
     * @param strLoginID  java.lang.String
     * @param strRelmeSeparator  java.lang.String
     * @return int
     */
    public static int convGroupID(
        String strLoginID, String strRelmeSeparator)
    {
        /* ログインIDからREALMを取得 */
        String relme = "";

        // Every failure yields -1: no groups for the realm, no alias row for the user part within
        // those groups, more than one such row (also logged as an error), or any exception. Only a
        // single matching row returns its GROUP_ID; for "user@dom" the lookup uses "user" and the
        // group IDs found for realm "dom".
        try {
            /* REALM名取得 */
            relme = convRelme(strLoginID, strRelmeSeparator);
            /* REALMからグループリスト取得  */
            int[] groupList = convGroupIdList(relme);

            if (groupList == null || groupList.length == 0) {
                // REALMが存在しない場合
                return -1;
            } else {
                Alias login_user = 
                    new Alias(convLoginID(strLoginID, strRelmeSeparator), groupList);
                if (login_user.size() == 0) {
                    // ログインIDが見つからない場合
                    return -1;
                } else if (login_user.size() != 1) {
                    // アラートメッセージ
                    logger.error("*** convGroupID *** Alias is invalid");
                    return -1;
                }
                // グループID
                login_user.first();
                return login_user.getInt("GROUP_ID");
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * REALMからグループIDを取得
     * ログインIDからグループIDを取得
     * 
     * @param strUserID  java.lang.String
     * @return int
     */
    public static int convGroupID2(
        String strUserID, String strRelmeSeparator)
    {
        /* ログインIDからREALMを取得 */
        String relme = "";

        // Unlike convGroupID, a realm without groups or a user without a row gives 0, several rows
        // are not rejected and the GROUP_ID read after first() is returned, and only an exception
        // gives -1, after printing its stack trace. The Alias constructor taking the group list
        // first is used here.
        try {
            /* REALM名取得 */
            relme = convRelme(strUserID, strRelmeSeparator);
            /* REALMからグループリスト取得  */
            int[] groupList = convGroupIdList(relme);

            if (groupList == null || groupList.length == 0) {
                // REALMが存在しない場合
                // GROUP_ID=0
                return 0;
            } else {
                Alias userid = 
                    new Alias(groupList,
                              convLoginID(strUserID, strRelmeSeparator));
                if (userid.size() == 0) {
                    // ログインIDが見つからない場合
                    // GROUP_ID=0
                    return 0;
                }
                // グループID
                userid.first();
                return userid.getInt("GROUP_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * REALMからグループIDリストを取得
     * @param Realm  java.lang.String
     * @return int[]
     */
    public static int[] convGroupIdList(String Realm)
    {
        // Returns null when the realm has no groups or on any exception, otherwise the GROUP_ID of
        // every row. For the empty realm a 0 is placed first and the array is one longer, so
        // groups 5 and 7 give {0, 5, 7}; the size check comes first, so an empty realm with no
        // groups still gives null, not {0}.
        try {
            /* REALM名からグループ名取得 */
            Group group = new Group(Group.getRealmSql(Realm));
            if (group.size() == 0) {
                return null;
            } else {
                //realmが空の場合は、0も検索対象に加える
                int num = group.size();
                if (Realm.equals(""))
                    num +=1;
                int[] retList = new int[num];
                group.beforeFirst();
                int i = 0;
                if (Realm.equals("")) {
                    retList[i] = 0;
                    i++;
                }
                while (group.next()) {
                    retList[i] = group.getInt("GROUP_ID");
                    i++;
                }
            return retList;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Where句を生成する.
     * @param intGroupId
     * @return String
     */
    public static String makeWhereString(int intGroupId)
    {
        String strWhere = "";

        // IDs 0 through 100 share one clause matching rows with no GROUP_ID or any ID up to 100;
        // any other ID, including the -1 convGroupID returns on failure, must match exactly, so
        // 150 gives and (GROUP_ID NOTNULL and GROUP_ID = 150 ). The leading "and" means the text
        // is appended after an existing condition.
        if (0 <= intGroupId && intGroupId <= 100) {
            strWhere = "and (GROUP_ID ISNULL or GROUP_ID <= 100 )";
        } else {
            strWhere = "and (GROUP_ID NOTNULL and GROUP_ID = " + intGroupId + " )";
        }

        return strWhere;
    }

    /**
     * Where句を生成する.
     * @param strGroupId
     * @return String
     */
    public static String makeWhereString(String strGroupId)
    {
        int intGroupId;
        // A missing or empty ID maps to 0 and so to the shared clause; a non-numeric string throws
        // NumberFormatException from parseInt to the caller.
        if (strGroupId == null || "".equals(strGroupId)) {
            intGroupId = 0;
        } else {
            intGroupId = Integer.parseInt(strGroupId);
        }

        return makeWhereString(intGroupId);
    }

    /**
     * GROUP_IDからREALMを取得
     * 
     * @param grpId  java.lang.String
     * @return String
     */
    public static String getRealm(String grpId)
    {
        try {
            // Reads REALM from the Group row for grpId and prefixes the configured separator, so
            // realm "dom" with separator "@" gives "@dom", which convRelme turns back into "dom"
            // once appended to a user name. An empty realm, an empty separator or any exception
            // gives "".
            Group grp = new Group(grpId, "dummy");
            grp.first();
            String realm = grp.getString("REALM");

            //REALM_SEPARATORを先頭に追加
            String realmSep = getRelmeSeparator();
            if (realm == null || "".equals(realm) || "".equals(realmSep)) {
                return "";
            }

            return realmSep + realm;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * SetupInfoからREALM_SEPARATORを取得
     * 
     * @return String
     */
    public static String getRelmeSeparator()
    {
        try {
            String relmeSP = "";
            SetupInfo setInfo = new SetupInfo();
            // REALM_SEPARATOR is read from the first SetupInfo row; with no rows or on any
            // exception the result is "", which makes getRealm return "" as well.
            if (setInfo.size() > 0) {
            	setInfo.first();
                relmeSP = setInfo.getString("REALM_SEPARATOR");
            }
            return relmeSP;
        } catch(Exception e) {
            return "";
        }
        
    }
    
    /**
     * null判定
     *
     * @param chkStr  java.lang.String
     * @return String
     */
    public static String isEmpty(String chkStr)
    {
        //null判定
        if (chkStr == null) chkStr = "";
        // Returns the same string unless it was null, in which case "" is returned; an empty or
        // blank string passes through unchanged.
        return chkStr;
    }
    
    /**
     * バックスラッシュ ｰ>スラッシュ
     *
     * @param replaceStr  java.lang.String
     * @return String
     */
    public static String replaceAll(String replaceStr)
    {
        //バックスラッシュ ｰ>スラッシュ
        if (replaceStr.indexOf("\\") != -1) {
            // 存在する場合はスラッシュに置換
            replaceStr = replaceStr.replace('\\', '/');
        }
        
        // Returns the input with every backslash turned into a slash, "a\b\c" becoming "a/b/c"; a
        // null argument throws NullPointerException at indexOf.
        return replaceStr;
    }

    /**
     * 文字列による処理
     *
     * @param replaceStr  java.lang.String
     * @return String
     */
    public static String replaceOFF(String replaceStr)
    {
        // Only the exact lowercase "on" is returned as is; every other value, including "ON" and
        // "", becomes "off", and null throws NullPointerException from equals.
        String retStr = "";
        
        //入力値判定
        if (!replaceStr.equals("on")) {
            retStr = "off";
        } else {
            retStr = replaceStr;
        }
        
        return retStr;
    }
}
