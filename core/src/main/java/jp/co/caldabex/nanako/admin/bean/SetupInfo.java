/*
 * Reads the SETUP_INFO row from nanakodb, either by passing that database name to CachedBean or
 * through a caller-supplied Connection. Helpers compare the current row's settings with a
 * candidate value so a form can mark the stored choice. A helper returns " checked" or "selected"
 * on a match. It returns an empty string otherwise, including when the column is null or empty.
 * Every helper reads from the current row.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.caldabex.framework.entity.CachedBean;

/**
 * <p>SetupInfo class</p>
 * <p>システム設定情報 SETUP_INFO テーブルに対応したBeanクラス</p>
 */

public class SetupInfo extends CachedBean {
    
    
    public SetupInfo() throws Exception {
        super(
            "nanakodb",
            "select SET_LANG,MODE_PANEL,ACTIVEX_CON,KEYPROTECT_DOWNLOAD_LNK,KEYPROTECT_DOWNLOAD_METHOD,FAILED_NUM,ROAMING_GSB,ROAMING_ISB,ROAMING_SEPARATOR,MAIL_FROM,LAST_LOGIN,TOKEN_ALARM_DISP,DATE_LOCK_ALARM_DISP,DATE_LOCK_ALARM_START,GSB_SESSION_TIME,SLL_SESSION_TIME,SMXBRIDGE_SESSION_TIME,AUTH_SESSION_TIME,REALM_SEPARATOR from SETUP_INFO");
    }

    public SetupInfo(Connection connNanakoDB) throws SQLException {
        super(
            connNanakoDB,
            "select SET_LANG,MODE_PANEL,ACTIVEX_CON,KEYPROTECT_DOWNLOAD_LNK,KEYPROTECT_DOWNLOAD_METHOD,FAILED_NUM,ROAMING_GSB,ROAMING_ISB,ROAMING_SEPARATOR,MAIL_FROM,LAST_LOGIN,TOKEN_ALARM_DISP,DATE_LOCK_ALARM_DISP,DATE_LOCK_ALARM_START,GSB_SESSION_TIME,SLL_SESSION_TIME,SMXBRIDGE_SESSION_TIME,AUTH_SESSION_TIME,REALM_SEPARATOR from SETUP_INFO");
    }


    

    /***************************************************************************
    * getLog_Level メソッド
    * 機能：　選択ログレベルを取得します。
    *
    * 戻り値 String : 選択ログレベルにselectedを付与します。
    *              ""         (選択されたレベルでない場合)
    *              "selected"             (選択されたレベルである場合)
    ***************************************************************************/
    public String getLog_Level(String kind,String level) throws Exception {
        
        // kind picks the column: AUTH, GSB and ISB map to AUTH_LOG_LEVEL, GSB_LOG_LEVEL and
        // ISB_LOG_LEVEL. The stored text must equal level exactly, so "3" matches only "3".
        String log_level = level;
        String log_kind = "";

        if(kind.equals("AUTH")) {
            log_kind = "AUTH_LOG_LEVEL";
        } else if(kind.equals("GSB")) {
            log_kind = "GSB_LOG_LEVEL";
        } else if(kind.equals("ISB")) {
            log_kind = "ISB_LOG_LEVEL";
        }

        // A null column value returns "" instead of being compared.
        if ((getString(log_kind) != null)) {
            if (getString(log_kind).equals(log_level)) {
                return "selected";
            }
        }
        return "";
    }

    /**
     * getGsbRoamingLevel メソッド
     * 機能：　GSBローミングレベルを取得します。
     *
     * 戻り値 INT : GSBローミングレベル
     */
    public int getGsbRoamingLevel() throws Exception {
        return this.getInt("ROAMING_GSB");
    }

    public String getSetlangChecked(int iType) throws SQLException {
        String s = this.getString("SET_LANG");
    
        if (s == null || s.equals(""))
            return "";
    
        // The stored text is parsed as an int. For example, SET_LANG "2" gives " checked" for
        // iType 2 and "" for iType 1. The leading space lets the result follow other attributes
        // directly.
        return (Integer.parseInt(s) == iType ? " checked" : "");
    }
    
    public String getPanelModeChecked(int iType) throws SQLException {
        String s = this.getString("MODE_PANEL");
    
        if (s == null || s.equals(""))
            return "";
    
        return (Integer.parseInt(s) == iType ? " checked" : "");
    }
    
    public String getActivexChecked(int iType) throws SQLException {
        String s = this.getString("ACTIVEX_CON");
    
        if (s == null || s.equals(""))
            return "";
    
        // iType matches a stored value of either iType or iType+2. For example, a stored 3 checks
        // iType 1, and a stored 2 checks iType 2 and iType 0.
        return (
                Integer.parseInt(s) == iType || Integer.parseInt(s) == iType + 2
                ? " checked" : "");
    }
    
    public String getMatrixGenModeChecked(int iType) throws SQLException {
        String s = this.getString("ACTIVEX_CON");
    
        if (s == null || s.equals(""))
            return "";
    
        // The same column read as pairs: iType k matches stored 2k-1 or 2k. So a stored 1 or 2
        // checks k=1, and a stored 3 or 4 checks k=2. A stored 3 therefore selects type 1 in
        // getActivexChecked and type 2 here.
        return ((Integer.parseInt(s) == 2 * iType - 1) || Integer.parseInt(s) == 2 * iType ? " checked" : "");
    }
    
    public String getKeyprotectDownloadLnkChecked(int iType) throws SQLException {
        String s = this.getString("KEYPROTECT_DOWNLOAD_LNK");
    
        if (s == null || s.equals(""))
            return "";
    
        return (Integer.parseInt(s) == iType ? " checked" : "");
    }
    
    public String getKeyprotectDownloadMethodChecked(int iType) throws SQLException {
        String s = this.getString("KEYPROTECT_DOWNLOAD_METHOD");
    
        if (s == null || s.equals(""))
            return "";
    
        return (Integer.parseInt(s) == iType ? " checked" : "");
    }
}
