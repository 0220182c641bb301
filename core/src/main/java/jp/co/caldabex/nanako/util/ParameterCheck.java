/*
 * Static validators for request parameters. Most take a string and return true when it passes a
 * byte-range, numeric-range, format or lookup rule, but checkInputString returns true when it
 * finds a forbidden character. Several methods build on others: checkMail and checkUserID reuse
 * checkChar, and isDateFormatString reformats its input and hands it to isDateFormat.
 * isTimeVarious and isDateVarious strip separators and let VariousCheck compare the digits as
 * integers. Two static fields are filled on first use and then kept for the life of the class: the
 * service group count read through ServiceGroup, and the user ID separator set read from a user
 * property.
 */
package jp.co.caldabex.nanako.util;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.entity.MethodManager;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * パラメータチェックユーティリティクラスです。
 *
 */
public class ParameterCheck {

    /**
     * Separator characters that checkUserID rejects. It stays null until setRoamingSeparetor first
     * loads the user property and appends a space; after that it is never reloaded.
     */
    private static String strRoamingSeparetor = null;
    /**
     * Cached count of service groups. The value -1 means it has not been read yet; checkISB_Group
     * replaces it with ServiceGroup.size() on its first call and uses that value as the upper
     * bound from then on.
     */
    private static Integer isbServiceGroupSize = -1;
    /**
     * 入力された文字列がバイト単位で最大サイズ以内に
     * 収まっているかをチェック
     *
     * @param str      入力文字列
     * @param max_size 最大サイズ
     * @return 入力文字列が最大サイズ以内または空の場合は true, それ以外は false
     */
    public static boolean checkBytesLenString(String str, int max_size) {

        // 入力された文字列がバイト数の最大サイズを超えているかチェック
        if (!isNullOrEmpty(str)) {
            // Length is measured in bytes of the default charset, not in characters, so under
            // UTF-8 a three-byte Japanese character counts as 3 against max_size. A null or empty
            // string skips this test and passes.
            int iBytes = str.getBytes().length;
            if (iBytes > max_size) {
                // 最大桁数を超えている場合
                return false;
            }
            // 最大桁数に収まっている場合
            return true;
        }
        // 空白の場合
        return true;
    }

    /**
     * 入力されたパラメータが半角文字(0x20～0x7e)で構成されているかチェックします。
     *
     * @param param 対象とするパラメータ
     * @return パラメータが 半角文字(0x20～0x7e)で構成されている場合は true,
     * それ以外は false
     */
    public static boolean checkChar(String param) {
        // Bytes, not chars, are tested. Under UTF-8 every non-ASCII character encodes to bytes at
        // or above 0x80, which Java's signed byte makes negative, so they fail the lower bound. An
        // empty string has no bytes and returns true; a null param throws NullPointerException.
        byte[] aryBytes = param.getBytes();

        int strLen = aryBytes.length;

        for (int i = 0; i < strLen; i++) {
            // Space (32) through tilde (126) pass; control characters such as tab (9) or newline
            // (10) fail.
            if ((aryBytes[i] < 32) || (aryBytes[i] > 126)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 入力されたレベルが1～5の範囲に収まっているかをチェック
     *
     * @param param レベル
     * @return 入力されたレベルが 1～5 の場合は true, それ以外は false
     */
    public static boolean checkGSB_Level(String param) {
        try {
            // A non-numeric value such as "a", or an empty string, throws NumberFormatException,
            // which is caught below and gives false. "0" and "6" fail the range and "3" passes.
            int iParam = Integer.parseInt(param);
            if (iParam < 1 || iParam > 5) {
                return false;
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    /**
     * 入力されたパスワードが半角文字(0x21～0x7e)以内で構成されているかをチェック
     * 但し、'.','@','`','*'は使用不可。
     *
     * @param param パスワード文字列
     * @return 入力されたパスワードが半角文字(0x21～0x7e)で構成されている場合は true,
     * それ以外は false
     */
    public static boolean checkPassword(String param) {
        // Same byte scan as checkChar but starting at 33, so a space also fails. An empty password
        // returns true, so its length must be checked elsewhere.
        byte[] aryBytes = param.getBytes();
        int strLen = aryBytes.length;

        for (int i = 0; i < strLen; i++) {
            // Bytes below 33 or above 126 are rejected first, then 46, 64, 96 and 42 ('.', '@',
            // '`', '*') are rejected one by one. For example "abc@1" fails on the '@' byte.
            if ((aryBytes[i] < 33) || (aryBytes[i] > 126)) {
                return false;
            } else if ((aryBytes[i] == 46) || (aryBytes[i] == 64)
                    || (aryBytes[i] == 96) || (aryBytes[i] == 42)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 入力されたグループIDがDBに登録されているかチェック
     *
     * @param param グループID
     * @return 入力されたグループIDが登録されている場合は true, それ以外は false
     */
    public static boolean checkISB_Group(String param) {

        try {
            try {
                synchronized (isbServiceGroupSize) {

                    // On the first call the -1 sentinel causes the group count to be loaded; later
                    // calls reuse the cached count without asking ServiceGroup again.
                    if (isbServiceGroupSize.intValue() == -1) {
                        ServiceGroup service_group = new ServiceGroup();
                        isbServiceGroupSize =
                                service_group.size();
                    }
                }
                // Valid IDs run from 1 to the cached group count, so with 4 groups "4" passes
                // while "5" and "0" fail.
                int iParam = Integer.parseInt(param);

                if (iParam < 1 || iParam > isbServiceGroupSize.intValue()) {
                    return false;
                }
            } catch (Exception e) {
                // Any failure here is printed and reported as false rather than passed on. That
                // includes a non-numeric param and an exception while loading the group count.
                e.printStackTrace();
                return false;
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    /**
     * 入力された文字列に使用不可文字(prohibition)が含まれているかチェック
     *
     * @param param       チェックする文字列
     * @param prohibition 使用不可文字
     * @return 入力された文字列に使用不可文字(prohibition)が含まれていない場合は true,
     * それ以外は false
     */
    public static boolean checkProhibition(String param, String prohibition) {
        // Each character of prohibition is searched for in param separately, and the first hit
        // returns false. An empty prohibition string lets every param pass.
        char[] proCha = prohibition.toCharArray();
        for (int i = 0; i < proCha.length; i++) {
            if (param.indexOf(proCha[i]) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 入力されたメールアドレスが規定の条件に一致しているかチェック
     * 但し、';'は使用不可
     *
     * @param param メールアドレス
     * @return 入力されたメールアドレスが規定の条件に一致している場合は true,
     * それ以外は false
     */
    public static boolean checkMail(String param) {

        // Semicolon, colon and space are rejected up front. So once line breaks become semicolons
        // below, the only separators left between addresses are the original CR, LF or CRLF.
        String prohibition = ";: ";
        if (!checkProhibition(param, prohibition)) {
            return false;
        }
        // LF, CRLF, CRをセミコロンに統一する
        param = Utilities.substitute(param, "\r\n", ";");
        // CRLF, then a lone CR, then a lone LF are each turned into a semicolon. Consecutive
        // breaks give empty tokens, which StringTokenizer skips.
        param = Utilities.substitute(param, "\r", ";");
        param = Utilities.substitute(param, "\n", ";");

        // セミコロンで区切る
        StringTokenizer tknTo = new StringTokenizer(param, ";");
        // Each address is checked in turn and the first failure returns false. Input with no
        // address at all, such as an empty string, loops zero times and returns true.
        while (tknTo.hasMoreTokens()) {
            String strMail = tknTo.nextToken();

            // @で区切る
            StringTokenizer stParam = new StringTokenizer(strMail, "@");

            // @で2分割できないとエラー
            if (stParam.countTokens() != 2) {
                return false;
            }

            String strUser = stParam.nextToken();
            String strDomain = stParam.nextToken();

            // Both halves must be printable ASCII as checkChar defines it. Neither can contain
            // ';', ':' or a space, because those were rejected earlier.
            if (!checkChar(strUser)) {
                return false;
            }

            if (!checkChar(strDomain)) {
                return false;
            }

            // .で区切る
            StringTokenizer stDomain = new StringTokenizer(strDomain, ".");
            // ドメイン名はトップレベルドメインが最低ないとだめ。
            // 1個以下はエラー
            if (stDomain.countTokens() < 2) {
                // For instance "localhost" gives one token and lands here, while
                // "mail.example.com" gives three and passes.
                return false;
            }
        }
        return true;
    }

    /**
     * 入力された方式を設定可能なドメインにて対応しているかチェック
     *
     * @param param 方式
     * @return 入力された方式が対応している場合は true, それ以外は false
     * @throws CommonException
     */
    public static boolean checkMethod(String param) throws CommonException {
        try {
            // The valid methods are the strings in MethodManager's getNums list. The match is
            // exact and case-sensitive through equals, and the loop keeps scanning after a match
            // without changing the result.
            MethodManager methodManager = MethodManager.getInstance();
            Vector vecNums = methodManager.getNums();
            boolean flag = false;

            Enumeration enuNums = vecNums.elements();
            while (enuNums.hasMoreElements()) {
                String strNum = (String) enuNums.nextElement();
                if (param.equals(strNum)) {
                    flag = true;
                }
            }
            return flag;
        } catch (CommonException comex) {
            // A CommonException from MethodManager is passed on to the caller rather than turned
            // into false.
            throw comex;
        } catch (NumberFormatException ex) {            
            return false;
        }
    }

    /**
     * 入力されたパラメータが半角数字(0～9)で構成されているかチェックします。
     *
     * @param param 対象とするパラメータ
     * @return パラメータが 半角数字(0～9)で構成されている場合は true, それ以外は false
     */
    public static boolean checkNumber(String param) {
        // Accepts only ASCII '0' to '9' (bytes 48 to 57), so "-1", "1.5" and full-width digits
        // fail. An empty string has no bytes and returns true.
        byte[] aryBytes = param.getBytes();
        int strLen = aryBytes.length;
        for (int i = 0; i < strLen; i++) {
            if ((aryBytes[i] < 48) || (aryBytes[i] > 57)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 入力された整数値が最小値と最大値の範囲に収まっているかをチェック
     *
     * @param param 整数
     * @param min   最小値
     * @param max   最大値
     * @return 入力された整数値が最小値と最大値の範囲に収まっている場合は true, それ以外は false
     */
    public static boolean checkSize(String param, int min, int max) {
        try {
            // Both bounds are inclusive: with min 1 and max 10, "1" and "10" pass and "11" fails.
            // Text that is non-numeric or outside the int range fails through the catch.
            int iParam = Integer.parseInt(param);
            if (iParam > max || iParam < min) {
                return false;
            }
        } catch (NumberFormatException ex) {            
            return false;
        }
        return true;
    }

    /**
     * 入力された文字列内にシェル文字列（", #, <, >）が含まれているかをチェック
     *
     * @param str 入力文字列
     * @return 入力された文字列内にシェル文字列（", #, <, >）が含まれている場合は true,
     * それ以外は false
     */
    public static boolean checkInputString(String str) {
        // The sense is the reverse of the other checks: true means one of '"', '#', '<' or '>' was
        // found, so callers reject on true. An empty string returns false.
        for (int i = 0; i < str.length(); i++) {
            char char_ip = str.charAt(i);
            if (char_ip == '"'
                    || char_ip == '#'
                    || char_ip == '<'
                    || char_ip == '>') {
                return true;
            }
        }
        return false;
    }

    /**
     * 入力日付の整合性をチェックする(YYYY/MM/DD)
     *
     * @param date_str 日付(YYYY/MM/DD)
     * @return 入力日付(YYYY/MM/DD)が正しい場合は true, それ以外は false
     */
    public static boolean isDateFormat(String date_str) {
        // Days per month. The array is rebuilt on every call, so setting February to 29 for a leap
        // year does not carry over to later calls.
        int[] mon = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int yy, mm, dd;

        try {
            // 型チェック(YYYY/MM/DD)
            if (date_str.length() != 10) {
                return false;
            }
            // Length 10 with '/' at indexes 4 and 7 fixes the layout, so "2024/1/5" fails.
            // parseInt then rejects non-digits, and any exception, including one from a null
            // date_str, becomes false in the catch.
            if (!date_str.substring(4, 5).equals("/")
                    || !date_str.substring(7, 8).equals("/")) {
                return false;
            }
            // Fields come from fixed positions. "2023/04/31" gives yy 2023, mm 4 and dd 31, and
            // day 31 then fails against mon[3] = 30 below.
            yy = Integer.parseInt(date_str.substring(0, 4));
            mm = Integer.parseInt(date_str.substring(5, 7));
            dd = Integer.parseInt(date_str.substring(8, 10));

            // 月のチェック
            if (mm < 1 || mm > 13) {
                return false;
            }
            // うるう年の場合は、2月を29日にする。
            if ((((yy % 4) == 0) && ((yy % 100) != 0)) || ((yy % 400) == 0)) {
                // Gregorian rule: 2024 is divisible by 4 and not by 100, so "2024/02/29" passes.
                // 1900 is divisible by 100 but not by 400, so "1900/02/29" fails against 28, while
                // 2000 is divisible by 400 and passes.
                mon[1] = 29;
            }
            // 日が存在するかのチェック
            if (dd < 1 || dd > mon[mm - 1]) {
                return false;
            }
            return true;
        } catch (Exception ex) {            
            return false;
        }
    }

    /**
     * YYYYMMDD形式をYYYY/MM/DD形式に変換する
     *
     * @param date_str 変換する日付(YYYYMMDD)
     * @return boolean型 日付がyyyy/mm/dd形式に変換できた場合にtrue それ以外はfalse
     */
    public static boolean isDateFormatString(String date_str) {

        boolean retFlg = false;

        // The byte length must be 8, so eight ASCII characters are expected. "20240229" becomes
        // "2024/02/29" and is checked by isDateFormat; any other length returns false without
        // parsing, and a null date_str throws.
        if (date_str.getBytes().length == 8) {
            String strDate = "";
            strDate += date_str.substring(0, 4);
            strDate += "/";
            strDate += date_str.substring(4, 6);
            strDate += "/";
            strDate += date_str.subSequence(6, 8);

            retFlg = isDateFormat(strDate);
        }

        return retFlg;

    }

    /**
     * 入力された文字列内にカナ文字が含んでいるかチェックする
     *
     * @param str 入力文字列
     * @return 入力された文字列内にカナ文字が含んでいない場合は true,
     * それ以外は false
     */
    public static boolean checkKana(String str) {

        // The method returns false as soon as any character of str appears in this list. An empty
        // str returns true.
        String data = "ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜｦﾝｧ"
                + "ｨｩｪｫｬｭｮ､｡｢｣ﾞﾟ";
        char[] param = str.toCharArray();

        for (int i = 0; i < str.length(); i++) {
            if (data.indexOf(param[i]) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 入力された文字がNullまたはEmptyかチェックする。
     *
     * @param str 入力文字列
     * @return 入力文字列がNull or Emptyの場合はtrue、そうでない場合はfalseを返す。
     */
    public static boolean isNullOrEmpty(String str) {

        if (str == null || str.equals("")) {
            return true;
        }
        return false;

    }

    /**
     * 入力された文字がNullまたはEmptyかチェックする。
     *
     * @param str 入力文字列
     * @return 入力文字列がNull or Emptyの場合はtrue、そうでない場合はfalseを返す。
     */
    public static boolean isNullOrEmptyTrim(String str) {

        // trim does not remove a full-width (ideographic) space, so each one is first turned into
        // an ASCII space. A string made only of full-width and ASCII spaces therefore counts as
        // empty.
        if (str == null || "".equals(str.replaceAll("　", " ").trim())) {
            return true;
        }
        return false;

    }

    /**
     * セッションタイムアウトの判定を行う
     *
     * @param req HttpServletRequest
     * @return boolean セッションタイムアウトの場合 true
     */
    public static boolean isSessionTimeout(HttpServletRequest req) {

        // getSession(false) returns null rather than creating a session. So a request with no live
        // session, or one whose session lacks the "USER" attribute, counts as timed out.
        HttpSession session = req.getSession(false);
        if (session == null || session.getAttribute("USER") == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 入力時刻の整合性をチェックする(HH:mm)
     *
     * @param time_str 時刻(HH:mm)
     * @return 入力時刻(HH:mm)が正しい場合は true, それ以外は false
     */
    public static boolean isTimeFormat(String time_str) {

        int hh, mi;

        try {
            // 型チェック(HH:mm)
            if (time_str.length() != 5) {
                return false;
            }
            // Requires exactly "HH:mm" with a two-digit hour and minute. "09:05" passes, "9:05"
            // fails on length, and "24:00" or "12:60" fail the ranges below; any exception,
            // including one from a null time_str, returns false.
            if (!time_str.substring(2, 3).equals(":")) {
                return false;
            }
            hh = Integer.parseInt(time_str.substring(0, 2));
            mi = Integer.parseInt(time_str.substring(3, 5));

            if (hh < 0 || hh >= 24) {
                return false;
            }

            if (mi < 0 || mi >= 60) {
                return false;
            }

            return true;

        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * 時間指定の範囲の整合性をチェックする(HH:mm)
     *
     * @param startTime 開始期間
     * @param endTime   終了期間
     * @return 入力時刻(HH:mm)が正しい場合は true, それ以外は false
     */
    public static boolean isTimeVarious(String startTime, String endTime) {

        boolean retFlag = false;
        String strStart = "";
        String strEnd = "";

        // 開始区切りを削除
        StringTokenizer startToken = new StringTokenizer(startTime, ":");
        // Tokens are joined with the ':' separators dropped, so "09:30" becomes "0930" and "17:00"
        // becomes "1700". Inputs should already pass isTimeFormat, because VariousCheck does not
        // catch NumberFormatException.
        while (startToken.hasMoreTokens()) {
            strStart += startToken.nextToken();
        }

        // 終了区切りを削除
        StringTokenizer endToken = new StringTokenizer(endTime, ":");
        while (endToken.hasMoreTokens()) {
            strEnd += endToken.nextToken();
        }

        // In the example this compares 930 with 1700 and gives true. Equal start and end times
        // also give true.
        retFlag = VariousCheck(strStart, strEnd);

        return retFlag;



    }

    /**
     * 日付指定の範囲の整合性をチェックする(YYYY/MM/DD)
     *
     * @param startDate 開始時間
     * @param endDate   終了時間
     * @return 入力日付(YYYY/MM/DD)が正しい場合は true, それ以外は false
     */
    public static boolean isDateVarious(String startDate, String endDate) {

        boolean retFlag = false;
        String strStart = "";
        String strEnd = "";

        // 開始区切りを削除
        StringTokenizer startToken = new StringTokenizer(startDate, "/");
        // "2024/01/31" becomes "20240131". The fixed-width YYYY/MM/DD form makes numeric order
        // match date order, so inputs should pass isDateFormat first.
        while (startToken.hasMoreTokens()) {
            strStart += startToken.nextToken();
        }

        // 終了区切りを削除
        StringTokenizer endToken = new StringTokenizer(endDate, "/");
        while (endToken.hasMoreTokens()) {
            strEnd += endToken.nextToken();
        }

        retFlag = VariousCheck(strStart, strEnd);

        return retFlag;
    }

    /**
     * 範囲設定を共通処理
     *
     * @param strStart 開始時間
     * @param strEnd   終了時間
     * @return 開始時間>終了時間の場合falseを返す 開始時間<=終了時間の場合trueを返す
     */
    private static boolean VariousCheck(String strStart, String strEnd) {

        // Parses both strings as int with no catch, so non-numeric or empty input throws
        // NumberFormatException out of isTimeVarious or isDateVarious. The result is true when
        // start is less than or equal to end.
        boolean retFlag = false;

        // 数値に変換
        int iStart = Integer.parseInt(strStart);
        int iEnd = Integer.parseInt(strEnd);

        // 終了時間が開始時間よりも小さい場合エラー
        if (iStart > iEnd) {
            retFlag = false;
        } else {
            retFlag = true;
        }

        return retFlag;
    }

    /**
     * 区切り文字をユーザプロパティから取得し、半角スペースを加えて保持する
     */
    private static void setRoamingSeparetor() {

        // Loaded once; later calls see a non-null value and return at once. If the property lookup
        // throws CommonException the set falls back to empty, and the appended space means spaces
        // are always rejected in user IDs.
        if (strRoamingSeparetor == null) {
            try {
                strRoamingSeparetor
                        = Utilities.getUserProperty("RoamingSeparetor");
            } catch (CommonException comex) {
                strRoamingSeparetor = "";
            }
            strRoamingSeparetor = strRoamingSeparetor + " ";
        }
    }

    /**
     * 入力されたユーザIDが規定の条件に一致しているかチェック
     * 但し、区切り文字は使用不可
     *
     * @param param ユーザID
     * @return 入力されたユーザIDが規定の条件に一致している場合は true, それ以外は false
     */
    public static boolean checkUserID(String param) {

        setRoamingSeparetor();
        // The separator scan runs on the trimmed ID, casting each byte to char and looking it up
        // in the separator string. For example, if the property held "@", the ID "user@x" would
        // fail here.
        byte[] aryBytes = param.trim().getBytes();

        int iLen = aryBytes.length;

        for (int i = 0; i < iLen; i++) {
            if (strRoamingSeparetor.indexOf((char) aryBytes[i]) != -1) {
                return false;
            }
        }

        // The untrimmed ID must also be printable ASCII as checkChar defines it.
        if (!checkChar(param)) {
            return false;
        }

        return true;
    }
}
