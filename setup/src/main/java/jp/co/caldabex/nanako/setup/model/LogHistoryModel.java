/*
 * Holds one operation-log entry: its number, timestamp, menu kind, process kind and result as
 * integer codes, plus flags for whether log files exist. The timestamp, menu, process and result
 * setters add HIS001 to HIS004 to the inherited vException on bad input, yet still store the
 * value. The ForBundle getters map the integer codes back to lb.* message keys, returning "" for
 * codes with no mapping, and getDataForCsv joins the raw integers into one CSV row. setMenuKind
 * must come before setProcessKind, because the allowed process range depends on the stored menu
 * kind.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

//******************************************************************************
//  NAMEALIAS : LogHistoryModel.java
//  CLASS NAME: LogHistoryModel
//  EXTENDS   : Model
//  FUNCTION  : ログ履歴モデルクラス
//******************************************************************************
public class LogHistoryModel extends Model
{
// 変数===========================================================================
    // キーログ履歴ID
    private int lognumber = 0;

    // ログ日時
    private String logdatetime = "";

    // 操作対象 (定数は後述)
    private int menu_kind;

    // 処理内容 (定数は後述)
    private int process_kind;

    // 結果 (定数は後述)
    private int result;

    // ログファイル有無
    private boolean logfile_exists;
    
    // エラーログファイル有無
    private boolean errlog_exists;
    
// 定数===========================================================================
    // メニュー種別値
    private String MENU_SYS = "lb.systemset";
    private String MENU_SMX = "lb.smxset";

    // 処理種別
    private String PRO_NETINPUT = "lb.netinput";
    private String PRO_PWDCHG = "lb.pwdchg";
    private String PRO_SETREFLECT = "lb.execreflect";
    private String PRO_SMXSET = "lb.smxsetinput";
    private String PRO_SMXIMPORT = "lb.smximp";
    private String PRO_SMXREFLECT = "lb.smxreflect";
    private String PRO_CSREXPORT = "lb.csrexp";
    private String PRO_CERTEXPORT = "lb.certexp";
    private String PRO_CERTIMPORT = "lb.certimp";
    private String PRO_GSBREBOOT = "lb.gsbreboot";

    // 結果種別
    private String RET_SUCCEED = "lb.succeed";
    private String RET_FAIL = "lb.fail";

    // メニュー種別内部値
    private int INT_MENU_SYS = 1;
    /**
     * Only 1 and 2 pass setMenuKind; menu_kind defaults to 0, which both ForBundle getters map to
     * "".
     */
    private int INT_MENU_SMX = 2;

    // 処理種別内部値
    private int INT_PRO_NETINPUT = 1;
    private int INT_PRO_PWDCHG = 2;
    private int INT_PRO_SETREFLECT = 3;
    /**
     * The SMX process codes restart at 1 and overlap the system-menu codes 1 to 3, so a
     * process_kind has meaning only together with menu_kind.
     */
    private int INT_PRO_SMXSET = 1;
    private int INT_PRO_SMXREFLECT = 2;
    private int INT_PRO_SMXIMPORT = 3;
    private int INT_PRO_CSREXPORT = 4;
    private int INT_PRO_CERTIMPORT = 5;
    private int INT_PRO_CERTEXPORT = 6;
    private int INT_PRO_GSBREBOOT = 7;

    // 結果種別内部値
    private int INT_RET_SUCCEED = 0;
    /**
     * result defaults to 0, so an entry whose result was never set reads as success.
     */
    private int INT_RET_FAIL = 1;

// コンストラクタ=================================================================
	public LogHistoryModel()
	{
        super();
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Sets only the log number; the other fields keep their defaults of an empty timestamp, zero
	 * codes and false flags.
	 */
	public LogHistoryModel(int lognumber)
    {
        this.lognumber = lognumber;
	}

// 関数===========================================================================
    public ValidationException getErrList()
    {
        // The same collector the setters write HIS codes into.
        return vException;
    }

    //==============================================================================
    // ログ履歴ID
    //==============================================================================
    public int getLogNumber()
    {
        // The class has no setter for this value; it can only be given through the constructor,
        // and is 0 otherwise.
        return this.lognumber;
    }

    //==============================================================================
    // ログ時刻
    //==============================================================================
    public void setLogDateTime(String logdatetime)
    {
        // 必須チェック
        if(isNullOrEmptyTrim(logdatetime))
        {
            // A blank or null timestamp is recorded as HIS001 but still stored below.
            vException.setErrorList("HIS001");
        }
        this.logdatetime = logdatetime;
    }

    public String getLogDateTime()
    {
        return this.logdatetime;
    }

    //==============================================================================
    // 操作対象
    //==============================================================================
    public void setMenuKind(int menu_kind)
    {
        // 設定内容チェック
        if((menu_kind != INT_MENU_SMX) && (menu_kind != INT_MENU_SYS))
        {
            // Any value other than 1 or 2 adds HIS002 but is kept; for example 3 is stored and
            // later maps to "" in getMenuKindForBundle.
            vException.setErrorList("HIS002");
        }
        this.menu_kind = menu_kind;
    }

    public int getMenuKind()
    {
        return this.menu_kind;
    }

    public String getMenuKindForBundle()
    {
        String strRet = "";
        if(this.menu_kind == this.INT_MENU_SYS)
        {
            strRet = this.MENU_SYS;
        }
        else if(this.menu_kind == this.INT_MENU_SMX)
        {
            strRet = this.MENU_SMX;
        }
        return strRet;
    }
    
    //==============================================================================
    // 処理内容
    //==============================================================================
    public void setProcessKind(int process_kind)
    {
        // Validates against the already stored menu_kind: 1 to 3 are allowed for the system menu
        // and 1 to 7 for SMX, while any other menu kind rejects every value. Example: menu 1 with
        // process 4 adds HIS003, and getProcessKindForBundle then returns "".
        if(this.menu_kind == this.INT_MENU_SYS)
        {
            if((process_kind < this.INT_PRO_NETINPUT) || (this.INT_PRO_SETREFLECT < process_kind))
            {
                vException.setErrorList("HIS003");
            }
        }
        else if(this.menu_kind == this.INT_MENU_SMX)
        {
            if((process_kind < this.INT_PRO_SMXSET) || (this.INT_PRO_GSBREBOOT < process_kind))
            {
                vException.setErrorList("HIS003");
            }
        }
        else
        {
            vException.setErrorList("HIS003");
        }

        // Stored even when HIS003 was added.
        this.process_kind = process_kind;
    }

    public int getProcessKind()
    {
        return this.process_kind;
    }

    public String getProcessKindForBundle()
    {
        String strRet = "";
        // Branches on the menu kind first, because the same integer names different processes
        // under each menu.
        if(this.menu_kind == this.INT_MENU_SYS)
        {
            if(this.process_kind == this.INT_PRO_NETINPUT)
            {
                strRet = this.PRO_NETINPUT;
            }
            else if(this.INT_PRO_PWDCHG == this.process_kind)
            {
                strRet = this.PRO_PWDCHG;
            }
            else if(this.INT_PRO_SETREFLECT == this.process_kind)
            {
                strRet = this.PRO_SETREFLECT;
            }
        }
        else if(this.menu_kind == this.INT_MENU_SMX)
        {
            if(this.process_kind == this.INT_PRO_SMXSET)
            {
                strRet = this.PRO_SMXSET;
            }
            else if(this.INT_PRO_SMXREFLECT == this.process_kind)
            {
                strRet = this.PRO_SMXREFLECT;
            }
            else if(this.INT_PRO_SMXIMPORT == this.process_kind)
            {
                strRet = this.PRO_SMXIMPORT;
            }
            else if(this.INT_PRO_CSREXPORT == this.process_kind)
            {
                strRet = this.PRO_CSREXPORT;
            }
            else if(this.INT_PRO_CERTIMPORT == this.process_kind)
            {
                strRet = this.PRO_CERTIMPORT;
            }
            else if(this.INT_PRO_CERTEXPORT == this.process_kind)
            {
                strRet = this.PRO_CERTEXPORT;
            }
            else if(this.INT_PRO_GSBREBOOT == this.process_kind)
            {
                strRet = this.PRO_GSBREBOOT;
            }
        }
        return strRet;
    }

    //==============================================================================
    // 結果
    //==============================================================================
    public void setResult(int result)
    {
        // 設定内容チェック
        if((result != INT_RET_SUCCEED) && (result != INT_RET_FAIL))
        {
            // Out-of-range results are stored anyway and map to "" in getResultForBundle.
            vException.setErrorList("HIS004");
        }
        this.result = result;
    }

    public int getResult()
    {
        return this.result;
    }

    public String getResultForBundle()
    {
        String strRet = "";
        if(this.result == INT_RET_SUCCEED)
        {
            strRet = this.RET_SUCCEED;
        }
        else if(this.result == INT_RET_FAIL)
        {
            strRet = this.RET_FAIL;
        }
        return strRet;
    }
    
    //==============================================================================
    // ログファイル存在設定
    //==============================================================================
    public void setLogFileExists(boolean logfile_exists)
    {
        // Plain flag with no validation; neither this nor errlog_exists appears in the
        // getDataForCsv row.
        this.logfile_exists = logfile_exists;
    }
    
    public boolean getLogFileExists()
    {
        return this.logfile_exists;
    }

    //==============================================================================
    // エラーログ存在設定
    //==============================================================================
    public void setErrLogExists(boolean errlog_exists)
    {
        this.errlog_exists = errlog_exists;
    }
    
    public boolean getErrLogExists()
    {
        return this.errlog_exists;
    }

    //==============================================================================
    // CSV用データ取得
    //==============================================================================
    public String getDataForCsv()
    {
        String strRet = "";
        // Joins the raw integer codes, not bundle keys, with no quoting or escaping; for example
        // lognumber 5, logdatetime T, menu 2, process 3 and result 0 give "5,T,2,3,0".
        strRet = this.lognumber + ","
            + this.logdatetime + ","
                + this.menu_kind + ","
                    + this.process_kind + ","
                        + this.result;
                              
        return strRet;
    }    
}
