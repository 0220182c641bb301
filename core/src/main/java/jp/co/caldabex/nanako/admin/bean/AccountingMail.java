package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 メール件名・本文の設定を表すBeanです。
 */
public class AccountingMail extends CachedBean {


    /**
     sql文字列を直接受けるコンストラクタです。
     @param sqlStrings 抽出用SQL
     @throws Exception 各種例外
     */
    public AccountingMail(String sqlStrings)throws Exception{
        super("nanakodb",sqlStrings);
    }

    /**
     コンストラクタ
     メール件名・本文を取得
     @throws Exception 各種例外
     */

    public AccountingMail() throws Exception {

        super("nanakodb","select SEND_FLAG,SUBJECT,APPEND_MAIL,ERR_FLAG from accounting_mail");
    }

    /**
     入力フォーム用に補正されたAPPEND_MAILを返します。
     (";"を改行に置き換えた上でHTMLEscape)
     @throws SQLException SQLException
     @return String 結果
     */
    public String getAppendMailForInput() throws SQLException{
        String strMail = this.getString("APPEND_MAIL");
        // A NULL column becomes an empty input value instead of failing in the substitution below.
        if(strMail==null) strMail = "";
        // Replaced before escaping, because escaping first would create entities ending in ";"
        // that this step would then split. For example, "a@x;b@y" becomes two lines.
        strMail = Utilities.substitute(strMail,";","\r\n");
        strMail = Utilities.HTMLEscape(strMail);
        return strMail;
    }

    /**
     SEND_FLAGがチェック状態の場合は"checked"を
     それ以外は""を返します。
     @throws SQLException SQLException
     @return String 結果
     */
    public String getSend_flagChecked() throws SQLException{
        String send_flag = this.getString("SEND_FLAG");
        // Only the exact string "1" counts as checked. Null or any other value leaves it
        // unchecked.
        if(send_flag!=null && send_flag.equals("1")) return "checked";
        return "";
    }

    /**
     ERR_FLAGを返します。
     @throws SQLException SQLException
     @return boolean 結果
     */
    public boolean getErr_flag() throws SQLException{
        String err_flag = this.getString("ERR_FLAG");
        if(err_flag!=null && err_flag.equals("1")) return true;
        return false;
    }
}
