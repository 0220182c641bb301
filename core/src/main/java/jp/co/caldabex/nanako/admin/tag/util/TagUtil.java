/*
 * Static helpers that turn raw values into display text for the tag library. They cover literal
 * string replacement, null-safe JavaScript and HTML escaping, cutting timestamp strings down to a
 * date or hour-minute prefix, mapping flag values of 1 to user-bundle labels, and joining a
 * group's name path into escaped HTML.
 */
package jp.co.caldabex.nanako.admin.tag.util;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.util.Utilities;

/**
 * マスタ管理タグライブラリのユーティリティクラスです。
 *
 */
public class TagUtil {

  // 利用者用プロパティ
  static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

  /**
   * 引数の文字列内の指定された文字列を置き換えます。
   *
   * @param str    検索対象文字列
   * @param target 対象文字列
   * @param sub    置き換える文字列
   * @return 置換後の文字列
   */
  public static String substitute(String str,
                                  String target,
                                  String sub) {

    String rtn = str;

    int index  = 0;
    int len = target.length();
    // An empty target is returned unchanged, because indexOf would otherwise match at every
    // position and the loop would never end.
    if (len == 0) {
      return rtn;
    }
    
    while (index != -1) {

      index = rtn.indexOf(target, index);
      if (index == -1) {
        break;
      }

      // For example, substitute("aaa", "a", "aa") steps through "aaaa" and "aaaaa" to "aaaaaa",
      // because each search resumes just past the inserted copy.
      rtn = rtn.substring(0, index) + sub + rtn.substring(index + len);
      // 置換後の文字列は再検索しない
      index += sub.length();
    }

    return rtn;
  }

  /**
   * 引数の文字列でJavaScript使用時に エスケープが必要となる文字を エスケープに変換します。
   *
   * @param param 文字列
   * @return エスケープ後の文字列
   */
  public static String jsEscape(String param) {

    String rtn = param;

    // Null and empty input both yield an empty string, so callers never receive null.
    if (param != null && !param.equals("")) {
      rtn = Utilities.JavascriptEscape(rtn);
    } else {
      rtn = "";
    }
    
    return rtn;
  }

  /**
   * 引数の文字列で HTML使用時に エスケープが必要となる文字を エスケープに変換します。
   *
   * @param param 文字列
   * @return エスケープ後の文字列
   */
  public static String htmlEscape(String param) {

    String rtn = param;

    if (param != null && !param.equals("")) {
      rtn = Utilities.HTMLEscape(rtn);
    } else {
      rtn = "";
    }
    
    return rtn;
  }

  /**
   * 引数の文字列で時分まで切り取ります。
   *
   * @param str 文字列
   * @return 切り取り後の文字列
   */
  public static String timeFormat(String str) throws SQLException {

    String rtn = str;
    if (rtn != null && !rtn.equals("")) {
      // Keeps the first five characters and turns hyphens into slashes, so "12:34:56" becomes
      // "12:34". Shorter input yields an empty string.
      if ( rtn.length() >= 5 ) {
        rtn = rtn.substring(0, 5);
        rtn = rtn.replace('-', '/');
      } else {
        rtn = "";
      }
    } else {
      rtn = "";
    }
    

    return rtn;
  }

  /**
   * 引数の文字列で年月日まで切り取ります。
   *
   * @param str 文字列
   * @return 切り取り後の文字列
   */
  public static String dateFormat(String str) throws SQLException {

    String rtn = str;
    if (rtn != null && !rtn.equals("")) {
      // Keeps the first ten characters, the width of a yyyy-mm-dd prefix, so "yyyy-mm-dd hh:mm"
      // becomes "yyyy/mm/dd". Shorter input yields an empty string.
      if ( rtn.length() >= 10 ) {
        rtn = rtn.substring(0, 10);
        rtn = rtn.replace('-', '/');
      } else {
        rtn = "";
      }
    } else {
      rtn = "";
    }
    

    return rtn;
  }

  /**
   * アタックロック設定を文字列に変換します。
   *
   * @param num アタックロック設定
   * @return 変換後の文字列
   */
  public static String attackLockFormat(int num) throws SQLException {
    String rtn = "";

    // 1：有効、0：無効
    if ( num == 1 ) {
      rtn = rbUsr.getString("lb.alertExp");
    }

    return rtn;
  }

  /**
   * アラート設定を文字列に変換します。
   *
   * @param num アラート設定
   * @return 変換後の文字列
   */
  public static String alertFormat(int num) throws SQLException {
    String rtn = "";

    // 1：通知する、0：通知しない
    if ( num == 1 ) {
      rtn = rbUsr.getString("lb.notify");
    }

    return rtn;
  }

  /**
   * グループ階層マップから、指定したグループまでのグループ名を「/」区切りのHTMLで返します。
   * グループ名はHTMLエスケープします。グループID100（グループなし）は含めません。
   *
   * @param groups  グループIDをキーにしたグループ階層マップ
   * @param groupId グループID
   * @return HTML文字列（マップにないグループは空文字列）
   */
  public static String genGroupName(LinkedHashMap<Integer, Group> groups, int groupId) {
    StringBuilder sb = new StringBuilder();
    if (groups == null) {
      return "";
    }
    // Each name in the ordered list is HTML-escaped and joined with the delimiter, so ["A", "B"]
    // becomes "A<b>/</b>B". A single name gets no delimiter, and an empty list gives an empty
    // string.
    List<String> names = new Group().getGroupNameList(groups, groupId);
    for (int i = 0; i < names.size(); i++) {
      if (i != 0) {
        sb.append(GROUP_NAME_DELIMITER);
      }
      sb.append(htmlEscape(names.get(i)));
    }
    return sb.toString();
  }

  /** genGroupNameの区切り文字（GroupLabelTagの横表示と同じ） */
  private static final String GROUP_NAME_DELIMITER = "<b>/</b>";
}
