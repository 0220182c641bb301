/*
 * Holds the administrator and auditor accounts and the activation, authentication and serial codes
 * entered for license registration, and checks each value in its setter when the constructor flag
 * is on. A failed check never throws: the setter adds a field key such as ADMIN_ID or AUDIT1 to
 * the inherited vException, and callers read it through getErrList after setting every field. ID
 * and code setters always store their argument, while password setters skip storing on any content
 * failure. getPwdHidden, checkPwdData, checkAdminPwd and checkAuditPwd read the stored values, so
 * they are meaningful only after the setters have run.
 */
package jp.co.caldabex.nanako.setup.model;

import jp.co.caldabex.util.ValidationException;

//******************************************************************************
//  NAMEALIAS : LicenseModel.java
//  CLASS NAME: LicenseModel
//  EXTENDS   : Model
//  FUNCTION  : ユーザ登録ライセンスモデルクラス
//******************************************************************************
public class LicenseModel extends Model
{
    /**
     * When false, every setter stores its argument with no check and records no error; the flag is
     * fixed for the life of the object.
     */
    private boolean checkFlag;                                      // チェックフラグ
    private String admin_id;                                        // 管理者ID
    private String admin_pwd;                                       // 管理者パスワード
    /**
     * Confirmation copy of admin_pwd; only checkAdminPwd compares the two, the setters never do.
     */
    private String admin_pwd_chk;                                   // 管理者パスワード(確認用)
    private String audit_id;                                        // 監査者ID
    private String audit_pwd;                                       // 監査者パスワード
    private String audit_pwd_chk;                                   // 監査者パスワード(確認用)
    /**
     * The activation, authentication and serial codes all go through the same 255-byte limit and
     * checkLicenseCode format check in their setters.
     */
    private String acti_code;                                       // アクティベーションコード
    private String auth_code;                                       // 認証コード
    private String serial_code;                                     // シリアル番号
    /**
     * Placeholder returned by getPwdHidden in place of an entered password and compared by
     * checkPwdData; captured once at construction.
     */
    private String pwdhidden;                                       // パスワード表示保持用

    /**************************************************************************
    *!	FUNCTION : コンストラクタ
    *!
    *! \param	boolean checkFlag 入力チェック実施有無
    **************************************************************************/
    public LicenseModel(boolean checkFlag)
    {
        // Stored before anything else, because every later setter call reads it to decide whether
        // to validate.
        this.checkFlag = checkFlag;
        pwdhidden = super.getValidPwdData();
    }

    /**************************************************************************
    *!	FUNCTION : エラーリスト取得
    *!
    *! \return ValidationException vException
    **************************************************************************/
    public ValidationException getErrList()
    {
        // Returns the collector the setters add keys to, so it reflects every setter called so
        // far; read it only after all fields are set.
        return vException;
    }

    /**************************************************************************
    *!	FUNCTION : 管理者ID設定
    *!
    *! \param	String admin_id (String) デフォルト値
    *! \retval void
    **************************************************************************/
    public void setAdminId(String admin_id)
    {
        // Unlike the password setters, all three checks run even after one fails, so setErrorList
        // may be called up to three times with ADMIN_ID, and the ID is stored whatever the
        // outcome.
        if(checkFlag)
        {
        // 必須入力
            if(isNullOrEmptyTrim(admin_id))
            {
                // A null or blank ID is recorded as an error but still falls through to the
                // assignment below.
                vException.setErrorList("ADMIN_ID");
            }
            else
            {
            // 文字種チェック(半角英数半角記号,半角英数)/'/&はエラーとする
                if(!checkChar(admin_id))
                {
                    vException.setErrorList("ADMIN_ID");
                }
            // 桁数チェック(半角32文字(バイト))
                if(!checkBytesLenString(admin_id, 32))
                {
                    vException.setErrorList("ADMIN_ID");
                }
            // 認証用文字種チェック(半角英数半角記号/'/&はエラーとする)
                if(!checkSmxIdChar(admin_id))
                {
                    vException.setErrorList("ADMIN_ID");
                }
            }
        }
        // Reached on every path, valid or not, so a stored ID must not be assumed valid without
        // checking getErrList.
        this.admin_id = admin_id;
    }

    /**************************************************************************
    *!	FUNCTION : 管理者IDを取得
    *!
    *! \param void
    *! \retval String admin_id
    **************************************************************************/
    public String getAdminId()
    {
        // May return a blank or rejected ID, since setAdminId stores whatever it receives.
        return admin_id;
    }

    /**************************************************************************
    *!	FUNCTION : 管理者パスワード設定
    *!
    *! \param	String admin_pwd (String) デフォルト値
    *! \retval void
    **************************************************************************/
    public void setAdminPwd(String admin_pwd)
    {
        // Checks stop at the first failure and return before the assignment, so a rejected
        // password leaves admin_pwd at its previous value, null if none was ever stored. Example:
        // "abc" fails the 8-byte minimum, adds ADMIN1 once and returns.
        if(checkFlag)
        {
        // 必須入力
            if(isNullOrEmptyTrim(admin_pwd))
            {
                // Blank or null input is the only error case that does not return: it is stored
                // below, and checkAdminPwd and getPwdHidden then treat it as not entered.
                vException.setErrorList("ADMIN1");
            }
            else
            {
            // 文字種チェック(半角英数半角記号,半角英数)/'/&はエラーとする
                if(!checkChar(admin_pwd))
                {
                    vException.setErrorList("ADMIN1");
                    // Returning here skips the remaining checks and the assignment, so each call
                    // adds ADMIN1 at most once.
                    return;
                }
            // 桁数チェック(半角64文字(バイト))
                if(!checkBytesLenString(admin_pwd, 64))
                {
                    vException.setErrorList("ADMIN1");
                    return;
                }
            // 桁数チェック(半角8文字(バイト)以上)
                if(!checkBytesShortLenString(admin_pwd, 8))
                {
                    // Together with the 64-byte check above, this leaves an accepted length of 8
                    // to 64 bytes.
                    vException.setErrorList("ADMIN1");
                    return;
                }
            // 認証用文字種チェック(半角英数半角記号/'/&はエラーとする)
                if(!checkSmxPwdChar(admin_pwd))
                {
                    vException.setErrorList("ADMIN1");
                    return;
                }
            // ＊＊＊チェック
                if(!checkValidPwdData(admin_pwd))
                {
                    vException.setErrorList("ADMIN1");
                    return;
                }
            }
        }
        // Reached only when checking is off, the value is blank, or every check passed.
        this.admin_pwd = admin_pwd;
    }

    /**************************************************************************
    *!	FUNCTION : 管理者パスワードを取得
    *!
    *! \param void
    *! \retval String admin_pwd
    **************************************************************************/
    public String getAdminPwd()
    {
        // Returns the last password that passed every check, a blank value, or null if nothing was
        // stored.
        return admin_pwd;
    }

    /**************************************************************************
    *!	FUNCTION : 管理者パスワード(確認用)を設定
    *!
    *! \param	String admin_pwd_chk (String) デフォルト値
    *! \retval void
    **************************************************************************/
    public void setAdminPwdChk(String admin_pwd_chk)
    {
        // Same steps and early returns as setAdminPwd, reported under ADMIN2; matching against
        // admin_pwd is left to checkAdminPwd.
        if(checkFlag)
        {
        // 必須入力
            if(isNullOrEmptyTrim(admin_pwd_chk))
            {
                vException.setErrorList("ADMIN2");
            }
            else
            {
            // 文字種チェック(半角英数半角記号,半角英数)/'/&はエラーとする
                if(!checkChar(admin_pwd_chk))
                {
                    vException.setErrorList("ADMIN2");
                    return;
                }
            // 桁数チェック(半角64文字(バイト))
                if(!checkBytesLenString(admin_pwd_chk, 64))
                {
                    vException.setErrorList("ADMIN2");
                    return;
                }
            // 桁数チェック(半角8文字(バイト)以上)
                if(!checkBytesShortLenString(admin_pwd_chk, 8))
                {
                    vException.setErrorList("ADMIN2");
                    return;
                }
            // 認証用文字種チェック(半角英数半角記号/'/&はエラーとする)
                if(!checkSmxPwdChar(admin_pwd_chk))
                {
                    vException.setErrorList("ADMIN2");
                    return;
                }
            // ＊＊＊チェック
                if(!checkValidPwdData(admin_pwd_chk))
                {
                    vException.setErrorList("ADMIN2");
                    return;
                }
            }
        }
        // A rejected confirmation keeps the older admin_pwd_chk, so checkAdminPwd then compares
        // against that older value.
        this.admin_pwd_chk = admin_pwd_chk;
    }

    /**************************************************************************
    *!	FUNCTION : 管理者パスワード(確認用)を取得
    *!
    *! \param void
    *! \retval String admin_pwd_chk
    **************************************************************************/
    public String getAdminPwdChk()
    {
        return admin_pwd_chk;
    }

    /**************************************************************************
    *!	FUNCTION : 監査者ID設定
    *!
    *! \param	String audit_id (String) デフォルト値
    *! \retval void
    **************************************************************************/
    public void setAuditId(String audit_id)
    {
        // Same accumulate-and-store rule as setAdminId, reported under AUDIT_ID.
        if(checkFlag)
        {
        // 必須入力
            if(isNullOrEmptyTrim(audit_id))
            {
                vException.setErrorList("AUDIT_ID");
            }
            else
            {
            // 文字種チェック(半角英数半角記号,半角英数)/'/&はエラーとする
                if(!checkChar(audit_id))
                {
                    vException.setErrorList("AUDIT_ID");
                }
            // 桁数チェック(半角32文字(バイト))
                if(!checkBytesLenString(audit_id, 32))
                {
                    vException.setErrorList("AUDIT_ID");
                }
            // 認証用文字種チェック(半角英数半角記号/'/&はエラーとする)
                if(!checkSmxIdChar(audit_id))
                {
                    vException.setErrorList("AUDIT_ID");
                }
            }
        }
        this.audit_id = audit_id;
    }

    /**************************************************************************
    *!	FUNCTION : 監査者IDを取得
    *!
    *! \param void
    *! \retval String audit_id
    **************************************************************************/
    public String getAuditId()
    {
        return audit_id;
    }

    /**************************************************************************
    *!	FUNCTION : 監査者パスワード設定
    *!
    *! \param	String audit_pwd (String) デフォルト値
    *! \retval void
    **************************************************************************/
    public void setAuditPwd(String audit_pwd)
    {
        // Mirrors setAdminPwd under key AUDIT1: the first failure returns without storing, while
        // blank input is stored.
        if(checkFlag)
        {
        // 必須入力
            if(isNullOrEmptyTrim(audit_pwd))
            {
                vException.setErrorList("AUDIT1");
            }
            else
            {
            // 文字種チェック(半角英数半角記号,半角英数)/'/&はエラーとする
                if(!checkChar(audit_pwd))
                {
                    vException.setErrorList("AUDIT1");
                    return;
                }
            // 桁数チェック(半角64文字(バイト))
                if(!checkBytesLenString(audit_pwd, 64))
                {
                    vException.setErrorList("AUDIT1");
                    return;
                }
            // 桁数チェック(半角8文字(バイト)以上)
                if(!checkBytesShortLenString(audit_pwd, 8))
                {
                    vException.setErrorList("AUDIT1");
                    return;
                }
            // 認証用文字種チェック(半角英数半角記号/'/&はエラーとする)
                if(!checkSmxPwdChar(audit_pwd))
                {
                    vException.setErrorList("AUDIT1");
                    return;
                }
            // ＊＊＊チェック
                if(!checkValidPwdData(audit_pwd))
                {
                    vException.setErrorList("AUDIT1");
                    return;
                }
            }
        }
        this.audit_pwd = audit_pwd;
    }

    /**************************************************************************
    *!	FUNCTION : 監査者パスワードを取得
    *!
    *! \param void
    *! \retval String audit_pwd
    **************************************************************************/
    public String getAuditPwd()
    {
        return audit_pwd;
    }

    /**************************************************************************
    *!	FUNCTION : 監査者パスワード(確認用)を設定
    *!
    *! \param	String audit_pwd_chk (String) デフォルト値
    *! \retval void
    **************************************************************************/
    public void setAuditPwdChk(String audit_pwd_chk)
    {
        // Mirrors setAdminPwdChk under AUDIT2; matching against audit_pwd is done only by
        // checkAuditPwd.
        if(checkFlag)
        {
        // 必須入力
            if(isNullOrEmptyTrim(audit_pwd_chk))
            {
                vException.setErrorList("AUDIT2");
            }
            else
            {
            // 文字種チェック(半角英数半角記号,半角英数)/'/&はエラーとする
                if(!checkChar(audit_pwd_chk))
                {
                    vException.setErrorList("AUDIT2");
                    return;
                }
            // 桁数チェック(半角64文字(バイト))
                if(!checkBytesLenString(audit_pwd_chk, 64))
                {
                    vException.setErrorList("AUDIT2");
                    return;
                }
            // 桁数チェック(半角8文字(バイト)以上)
                if(!checkBytesShortLenString(audit_pwd_chk, 8))
                {
                    vException.setErrorList("AUDIT2");
                    return;
                }
            // 認証用文字種チェック(半角英数半角記号/'/&はエラーとする)
                if(!checkSmxPwdChar(audit_pwd_chk))
                {
                    vException.setErrorList("AUDIT2");
                    return;
                }
            // ＊＊＊チェック
                if(!checkValidPwdData(audit_pwd_chk))
                {
                    vException.setErrorList("AUDIT2");
                    return;
                }
            }
        }
        this.audit_pwd_chk = audit_pwd_chk;
    }

    /**************************************************************************
    *!	FUNCTION : 監査者パスワード(確認用)を取得
    *!
    *! \param void
    *! \retval String audit_pwd_chk
    **************************************************************************/
    public String getAuditPwdChk()
    {
        return audit_pwd_chk;
    }

    /**************************************************************************
    *!	FUNCTION : アクティベーションコードを設定
    *!
    *! \param	String acti_code (String) デフォルト値
    *! \retval void
    **************************************************************************/
    public void setActiCode(String acti_code)
    {
        // Three independent checks, each of which may add ACTIV_CODE, and the code is stored
        // whatever the outcome.
        if(checkFlag)
        {
        // 必須入力
            if(isNullOrEmptyTrim(acti_code))
            {
                vException.setErrorList("ACTIV_CODE");
            }
            else
            {
            // 文字種チェック(半角英数半角記号,半角英数)/'/&はエラーとする
                if(!checkChar(acti_code))
                {
                    vException.setErrorList("ACTIV_CODE");
                }
            // 桁数チェック(半角255文字(バイト))
                if(!checkBytesLenString(acti_code, 255))
                {
                    vException.setErrorList("ACTIV_CODE");
                }
            // ライセンスコード形式チェック
                if(!checkLicenseCode(acti_code))
                {
                    vException.setErrorList("ACTIV_CODE");
                }
            }
        }
        this.acti_code = acti_code;
    }

    /**************************************************************************
    *!	FUNCTION : アクティベーションコードを取得
    *!
    *! \param void
    *! \retval String acti_code
    **************************************************************************/
    public String getActiCode()
    {
        return acti_code;
    }

    /**************************************************************************
    *!	FUNCTION : 認証コードを設定
    *!
    *! \param	String auth_code (String) デフォルト値
    *! \retval void
    **************************************************************************/
    public void setAuthCode(String auth_code)
    {
        // Same pattern as setActiCode, reported under AUTH_CODE.
        if(checkFlag)
        {
        // 必須入力
            if(isNullOrEmptyTrim(auth_code))
            {
                vException.setErrorList("AUTH_CODE");
            }
            else
            {
            // 文字種チェック(半角英数半角記号,半角英数)/'/&はエラーとする
                if(!checkChar(auth_code))
                {
                    vException.setErrorList("AUTH_CODE");
                }
            // 桁数チェック(半角255文字(バイト))
                if(!checkBytesLenString(auth_code, 255))
                {
                    vException.setErrorList("AUTH_CODE");
                }
            // ライセンスコード形式チェック
                if(!checkLicenseCode(auth_code))
                {
                    vException.setErrorList("AUTH_CODE");
                }
            }
        }
        this.auth_code = auth_code;
    }

    /**************************************************************************
    *!	FUNCTION : 認証コードを取得
    *!
    *! \param void
    *! \retval String auth_code
    **************************************************************************/
    public String getAuthCode()
    {
        return auth_code;
    }

    /**************************************************************************
    *!	FUNCTION : シリアル番号を設定
    *!
    *! \param	String serial_code (String) デフォルト値
    *! \retval void
    **************************************************************************/
    public void setSerialCode(String serial_code)
    {
        // Same pattern as setActiCode, reported under SERIAL_CODE.
        if(checkFlag)
        {
        // 必須入力
            if(isNullOrEmptyTrim(serial_code))
            {
                vException.setErrorList("SERIAL_CODE");
            }
            else
            {
            // 文字種チェック(半角英数半角記号,半角英数)/'/&はエラーとする
                if(!checkChar(serial_code))
                {
                    vException.setErrorList("SERIAL_CODE");
                }
            // 桁数チェック(半角255文字(バイト))
                if(!checkBytesLenString(serial_code, 255))
                {
                    vException.setErrorList("SERIAL_CODE");
                }
            // ライセンスコード形式チェック
                if(!checkLicenseCode(serial_code))
                {
                    vException.setErrorList("SERIAL_CODE");
                }
            }
        }
        this.serial_code = serial_code;
    }

    /**************************************************************************
    *!	FUNCTION : シリアル番号を取得
    *!
    *! \param void
    *! \retval String serial_code
    **************************************************************************/
    public String getSerialCode()
    {
        return serial_code;
    }

    /**************************************************************************
    *!	FUNCTION : アカウント表示設定を取得
    *!
    *! \param	String admin1(管理者パスワード),admin2(管理者パスワード(確認用)),audit1(監査者パスワード),audit2(監査者パスワード(確認用))
    *! \retval String pwdhidden
    **************************************************************************/
    public String getPwdHidden(String server)
    {
        // A null key returns "" instead of failing on the equals calls below.
        if(server == null)
        {
            return "";
        }
        // Each key selects one password field, and the placeholder is returned only if that field
        // holds a non-blank value. Example: after setAdminPwd stored an accepted password,
        // getPwdHidden("admin1") returns pwdhidden, while getPwdHidden("audit2") with nothing
        // stored returns "".
        if(server.equals("admin1"))
        {
            if(!isNullOrEmptyTrim(admin_pwd))
            {
                return pwdhidden;
            }
        }
        else if(server.equals("admin2"))
        {
            if(!isNullOrEmptyTrim(admin_pwd_chk))
            {
                return pwdhidden;
            }
        }
        else if(server.equals("audit1"))
        {
            if(!isNullOrEmptyTrim(audit_pwd))
            {
                return pwdhidden;
            }
        }
        else if(server.equals("audit2"))
        {
            if(!isNullOrEmptyTrim(audit_pwd_chk))
            {
                return pwdhidden;
            }
        }
        // Reached for unknown keys and for unset or blank fields.
        return "";
    }

    /**************************************************************************
    *!	FUNCTION : パスワード表示文字列チェック
    *!
    *! \param	String pwd
    *! \return boolean 入力内容 true : 入力あり false : 表示文字列のまま
    **************************************************************************/
    public boolean checkPwdData(String pwd)
    {
       // Null counts as changed input here, so it returns true.
       if(pwd == null)
       {
           return true;
       }
       // Plain String.equals, so the placeholder with extra spaces or different case counts as new
       // input.
       if(!pwdhidden.equals(pwd))
       {
           return true;
       }
       // False only when pwd is exactly the placeholder string.
       return false;
    }

    /**************************************************************************
    *!	FUNCTION : 管理パスワード・管理パスワード（確認入力）内容チェック(getにて値があるか判断)
    *!
    *! \param void
    *! \return boolean 入力内容 true : 整合性あり false : 双方未入力または不一致
    **************************************************************************/
    public boolean checkAdminPwd()
    {
        // Both empty means false. If admin_pwd is null while admin_pwd_chk has a value, the
        // result is also false.
        if((isNullOrEmptyTrim(admin_pwd) && isNullOrEmptyTrim(admin_pwd_chk)) || admin_pwd == null || !admin_pwd.equals(admin_pwd_chk))
        {
            return false;
        }
        // True only when both stored values are the same non-blank string; for example "abcd1234"
        // on both sides gives true, and "abcd1234" against null gives false because equals(null)
        // is false.
        return true;
    }

    /**************************************************************************
    *!	FUNCTION : 監査パスワード・監査パスワード（確認入力）内容チェック(getにて値があるか判断)
    *!
    *! \param void
    *! \return boolean 入力内容 true : 整合性あり false : 双方未入力または不一致
    **************************************************************************/
    public boolean checkAuditPwd()
    {
        // Same rule as checkAdminPwd. A null audit_pwd with a non-empty audit_pwd_chk gives
        // false.
        if((isNullOrEmptyTrim(audit_pwd) && isNullOrEmptyTrim(audit_pwd_chk)) || audit_pwd == null || !audit_pwd.equals(audit_pwd_chk))
        {
            return false;
        }
        // Example: audit_pwd "pass1234" with audit_pwd_chk "pass1235" fails the equals test and
        // returns false.
        return true;
    }

}
