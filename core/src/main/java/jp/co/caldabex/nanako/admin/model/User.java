/*
 * Holds one administered user's profile, group, privilege flags, access-lock settings and login
 * aliases, and checks input as it is set. Validating setters never throw: each failed check
 * appends an error code to the inherited vException. A caller can therefore set every field first
 * and then read getErrList to see all problems at once. The date and time lock setters normalise
 * accepted input to yyyy/mm/dd or H:M:S text, and the getStatus and getCurrent lock methods parse
 * that stored text back into numbers to compare with the clock or a given value. Aliases live in a
 * list capped at ten, and the login, method, last-login and term getters join one entry per alias.
 */
package jp.co.caldabex.nanako.admin.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

/**
 * ユーザの情報を管理するクラス
 *
 */

public class User extends Model {

    /** 権限あり*/
    public static final int PRIVILEGE_ON   = 1;
    /** 権限なし*/
    public static final int PRIVILEGE_OFF  = 0;

    /** グループ未所属 */
    public static final int NULL_GROUP_ID  = 0;
    /** 全社管理グループ */
    public static final int ADMIN_GROUP_ID = 1;
    /** 監査グループ */
    public static final int AUDIT_GROUP_ID = 2;
    /** 制限管理グループ最大値 */
    public static final int NONE_GROUP_ID  = 100;

    /** 全社管理区分*/
    public static final int KIND_ADMIN = 1;
    /** 監査区分*/
    public static final int KIND_AUDIT = 2;

    /** ロックする */
    public static final int LOCK           = 1;
    /** ロックしない */
    public static final int UNLOCK         = 0;

    /** チェックあり */
    public static final int CHECKED        = 1;
    /** チェックなし */
    public static final int UNCHECKED      = 0;

    /** ユーザID*/
    protected String user_id                =  null;
    /** グループID*/
    protected int group_id                  =  NONE_GROUP_ID;
    /** グループ名*/
    protected String group_name             =  "";
    /** 移動前のグループID*/
    protected int oldGroup_id               =  NONE_GROUP_ID;
    /** 区分*/
    protected int kind                      =  KIND_ADMIN;
    /** アカウント名*/
    protected String name                   =  "";
    /** メールアドレス*/
    protected String mail                   =  "";
    /** 役職*/
    protected String post                   =  "";
    /** 部署*/
    protected String belong                 =  "";
    /** 保護レベル*/
    protected int gsb_level                 =  1;
    /** ISBグループ分類*/
    protected int isb_group                 =  1;
    /** 権限「全社管理者」*/
    protected int privilege_admin           =  PRIVILEGE_OFF;
    /** 権限「下位管理者」*/
    protected int privilege_sub_admin       =  PRIVILEGE_OFF;
    /** 権限「ファイルの受け渡し」*/
    protected final int privilege_file_exchange =  PRIVILEGE_OFF;
    /** 権限「グループ管理者」*/
    protected int privilege_group_manager   =  PRIVILEGE_OFF;
    /** 権限「違反ロック解除」*/
    protected int privilege_attack_lock     =  PRIVILEGE_OFF;
    /** 権限「ロック解除」*/
    protected int privilege_date_lock       =  PRIVILEGE_OFF;
    /** 権限「ステガテンプレート」*/
    protected final int privilege_template      =  PRIVILEGE_OFF;
    /** 権限「基本情報表示」*/
    protected int privilege_show_info       =  PRIVILEGE_OFF;
    /** 権限「閲覧」*/
    protected final int privilege_show_log      =  PRIVILEGE_OFF;
    /** 権限「監査」*/
    protected int privilege_audit           =  PRIVILEGE_OFF;
    /** 権限「下位監査」*/
    protected int privilege_sub_audit       =  PRIVILEGE_OFF;
    /** パスワードリセットフラグ */
    protected int pwdResetFlag              =  PRIVILEGE_OFF;
    /** 生年月日*/
    protected String birthday               =  "";
    /** 血液型*/
    protected String blood                  =  "";
    /** 社員番号*/
    protected String employee_num           =  "";
    /** 入社年月日*/
    protected String input_date             =  null;
    /** 内線番号*/
    protected String ext_num                =  "";
    /** フリガナ */
    protected String ruby                   =  "";
    /** その他１*/
    protected String other1                 =  "";
    /** その他２*/
    protected String other2                 =  "";
    /** その他３*/
    protected String other3                 =  "";
    /** その他４ */
    protected String other4                 =  "";
   /** 強制ロック*/
    protected int forced                    =  UNLOCK;
    /** 時間ロック：始*/
    protected String time_lock_start        =  null;
    /** 時間ロック：終*/
    protected String time_lock_end          =  null;
    /** 日付ロック：始*/
    protected String date_lock_start        =  null;
    /** 日付ロック：終*/
    protected String date_lock_end          =  null;
    /** 曜日ロック：日*/
    protected int wday_lock_sun        =  UNCHECKED;
    /** 曜日ロック：月*/
    protected int wday_lock_mon        =  UNCHECKED;
    /** 曜日ロック：火*/
    protected int wday_lock_tue        =  UNCHECKED;
    /** 曜日ロック：水*/
    protected int wday_lock_wed        =  UNCHECKED;
    /** 曜日ロック：木*/
    protected int wday_lock_thu        =  UNCHECKED;
    /** 曜日ロック：金*/
    protected int wday_lock_fri        =  UNCHECKED;
    /** 曜日ロック：土*/
    protected int wday_lock_sat        =  UNCHECKED;
    /** 違反ロックフラグ*/
    protected int attack_flag               =  1;
    /** ロック許容回数*/
    protected int attack_num                =  3;
    /** 双方向複写時確認設定*/
    protected int alert                     =  1;
    /** 違反ロック*/
    protected int attack_lock               =  UNLOCK;

    /**
     * These three counters are compared only by getStatusAccessLock, which reports a lock while
     * access_num is below confirmation_times; access_flag is only stored and returned.
     */
    protected int access_flag               =  0;
    protected int access_num                =  0;
    protected int confirmation_times        =  0;
    /** ユーザ無効フラグ */
    protected int invalid_flag              =  0;


    /**
     * Upper bound for aryAlias: both setAlias overloads refuse to add once the list already holds
     * this many entries.
     */
    private static final int aliasMaxSize = 10;
    /** Alias配列 */
    protected ArrayList aryAlias            = new ArrayList();

    /** リソースバンドル */
    static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

    /**
     * デフォルトコンストラクタ
     *
     */

    public User() {
    }

    /**
     * コンストラクタ
     *
     * @param user_id ユーザID
     * @param group_id グループID
     * @param login_id ログインID
     * @param method 認証方式
     */

    public User(
        String user_id,
        int    group_id,
        String login_id,
        int    method) {
        this.user_id   = user_id;
        this.group_id  = group_id;
        // Goes through setAlias and so is subject to the ten-entry cap, but on a newly built
        // object the list is empty and the alias is always added.
        setAlias(login_id, method);
    }

    /**
     * コンストラクタ
     *
     * @param user_id ユーザID
     * @param group_id グループID
     * @param alias ログインID
     */

    public User(
        String user_id,
        int    group_id,
        Alias  alias) {
        this.user_id   = user_id;
        this.group_id  = group_id;
        setAlias(alias);
    }

    /**
     * コンストラクタ
     *
     * @param user_id ユーザID
     * @param group_id グループID
     */

    public User(
        String user_id,
        int group_id) {
        this.user_id   = user_id;
        this.group_id  = group_id;
        // An empty Alias is added so the list holds one entry even when no login ID is supplied,
        // which keeps the per-alias getters from returning an empty join.
        Alias alias = new Alias();
        setAlias(alias);
    }

    /**
     * コンストラクタ
     *
     * @param user_id ユーザID
     * @param login_id ログインID
     * @param method 認証方式
     */

    public User(
        String user_id,
        String login_id,
        int    method) {
        this.user_id   = user_id;
        // group_id is not set here and keeps its field default, NONE_GROUP_ID.
        setAlias(login_id, method);
    }

    /**
     * コンストラクタ
     *
     * @param user_id ユーザID
     * @param alias ログインID
     */

    public User(
        String user_id,
        Alias  alias) {
        this.user_id   = user_id;
        setAlias(alias);
    }

    //DB項目
    /* ユーザID*/
    public void setUserID(String user_id) {
        // The three checks run independently, so one bad value can record USR001, USR011 and
        // USR021 together. The value is stored whatever they find, so the field alone never proves
        // validity and callers must consult getErrList.
        if (ParameterCheck.isNullOrEmpty(user_id))     { vException.setErrorList("USR001");}
        if (!ParameterCheck.checkBytesLenString(user_id
                                                ,64)) { vException.setErrorList("USR011");}
        if (!ParameterCheck.checkUserID(user_id))      { vException.setErrorList("USR021");}
        this.user_id  = user_id;
    }

    public String getUserID() {
        return user_id;
    }

    /**
     * グループ名を設定
     * @param group_name グループ名を設定
     */
    public void setGroupName(String group_name) {
        this.group_name  = group_name;
    }


    /**
     * グループ名を取得
     * @return group_name グループ名を返却
     */
    public String getGroupName() {
        return group_name;
    }

    /**
    * Realmを取得
    * @return REALM Realm
    */
    public String getRealm() {

       // Realm
       String retStrRealm = "";
       try{
              // Loads the group record for this user's group, keyed by group_id converted to text,
              // then moves to its first row and reads the REALM column.
              jp.co.caldabex.nanako.admin.bean.Group group = new jp.co.caldabex.nanako.admin.bean.Group(String.valueOf(group_id), "dmy");
              group.first();
              retStrRealm = group.getString("REALM");
       } catch(Exception ex) {
           // Any exception from the lookup records RDB022 and the method returns an empty string,
           // so a blank REALM and a failed read look the same unless getErrList is checked.
           vException.setErrorList("RDB022");
       }

       return retStrRealm;
    }

    /* グループID */
    public void setGroupID(int group_id) {
        // No range check: any int is stored, including NULL_GROUP_ID, ADMIN_GROUP_ID and
        // AUDIT_GROUP_ID.
        this.group_id  = group_id;
    }

    public int getGroupID() {
        return group_id;
    }

    /* 移動前グループID */
    public void setOldGroupID(int oldGroup_id) {
        // Kept apart from group_id so that, after setGroupID changes the current group, the
        // earlier group can still be read.
        this.oldGroup_id  = oldGroup_id;
    }

    public int getOldGroupID() {
        return oldGroup_id;
    }

    /* 区分 */
    public void setKind(int kind) {
        this.kind  = kind;
    }

    public int getKind() {
        return kind;
    }

    /* アカウント名 */
    public void setName(String name) {
        // There is no emptiness check here, unlike setUserID. Both checks run on every value and
        // may each record a code, and the value is stored regardless.
        if (!ParameterCheck.checkKana(name))        { vException.setErrorList("USR061");}
        if (!ParameterCheck.checkBytesLenString(name,32)) { vException.setErrorList("USR012");}
        this.name  = name;
    }

    public String getName() {
        return name;
    }

    /* メールアドレス */
    public void setMail(String mail) {
        // The 128-byte length check applies to every value, but the format check is skipped for
        // null or empty, so a blank address raises at most a length error.
        if (!ParameterCheck.checkBytesLenString(mail
                                               ,128)) { vException.setErrorList("USR013");}
        if (!ParameterCheck.isNullOrEmpty(mail))
            if (!ParameterCheck.checkMail(mail))       { vException.setErrorList("USR023");}
        this.mail  = mail;
    }

    public String getMail() {
        return mail;
    }

    /* 役職 */
    public void setPost(String post) {
        // Blank values skip both checks and are stored as given, so post may end up holding null
        // as well as "".
        if (!ParameterCheck.isNullOrEmpty(post)) {
            if (!ParameterCheck.checkKana(post))        { vException.setErrorList("USR064");}
            if (!ParameterCheck.checkBytesLenString(post,64)) { vException.setErrorList("USR014");}
        }
        this.post  = post;
    }

    public String getPost() {
        return post;
    }

    /* 部署 */
    public void setBelong(String belong) {
        // Same rule as setPost: blank input skips validation; otherwise checkKana and a 64-byte
        // limit apply, each with its own error code.
        if (!ParameterCheck.isNullOrEmpty(belong)) {
            if (!ParameterCheck.checkKana(belong))        { vException.setErrorList("USR065");}
            if (!ParameterCheck.checkBytesLenString(belong,64)) { vException.setErrorList("USR015");}
        }
        this.belong  = belong;
    }

    public String getBelong() {
        return belong;
    }

    /* 保護レベル */
    public void setGsbLevel(int gsb_level) {
        // The int is turned into text so the String-based checker can be used. The level is stored
        // even when USR026 is recorded.
        if (!ParameterCheck.checkGSB_Level(String.valueOf(gsb_level)))
		    vException.setErrorList("USR026");
        this.gsb_level  = gsb_level;
    }

    public int getGsbLevel() {
        return gsb_level;
    }

    /* ISBグループ分類 */
    public void setIsbGroup(int isb_group) {
        // As with the protection level, the int is checked as text and stored even when USR027 is
        // recorded.
        if (!ParameterCheck.checkISB_Group(String.valueOf(isb_group)))
		    vException.setErrorList("USR027");
        this.isb_group  = isb_group;
    }

    public int getIsbGroup() {
        return isb_group;
    }

    /* 生年月日 */
    public void setBirthday(String birthday) {

        // Null or empty input is normalised to "", so a missing birthday is stored as empty text
        // rather than null.
        String bDay = birthday;

        try {
            if (!ParameterCheck.isNullOrEmpty(bDay))
                if (ParameterCheck.checkBytesLenString(bDay, 8)) {
                    // A non-blank value must pass the 8-byte check and checkPassword, and must
                    // also be at least eight characters long. Either failing branch throws into
                    // the catch, so only the single code USR028 is recorded.
                    if (ParameterCheck.checkPassword(bDay) && bDay.length() >= 8) {
                    } else {
                        throw new Exception();
                    }
                } else {
                    throw new Exception();
                }
            else
                bDay = "";
        } catch (Exception e) {
            // Recording the error does not skip the assignment below, so a rejected birthday is
            // stored as entered alongside USR028.
            vException.setErrorList("USR028");
        }
        this.birthday  =  bDay;
    }

    public String getBirthday() {
        return birthday;
    }

    /* 血液型 */
    public void setBlood(String blood) {

        try {
            // Blank input becomes "". Otherwise the value must pass checkPassword and be at most
            // two characters: "AB" meets the length rule, "ABO" does not.
            if (!ParameterCheck.isNullOrEmpty(blood))
                if (ParameterCheck.checkPassword(blood) && blood.length() <= 2) {
                } else {
                    throw new Exception();
                }
            else
                blood = "";
        } catch (Exception e) {
            // As in setBirthday, the rejected value is still assigned after USR030 is recorded.
            vException.setErrorList("USR030");
        }
        this.blood  = blood;
    }

    public String getBlood() {
        return blood;
    }

    /* 社員番号 */
    public void setEmployeeNum(String employee_num) {
        // Blank values are stored unchecked; otherwise checkKana and a 16-byte limit apply, each
        // adding its own code.
        if (!ParameterCheck.isNullOrEmpty(employee_num)) {
            if (!ParameterCheck.checkKana(employee_num))        { vException.setErrorList("USR063");}
            if (!ParameterCheck.checkBytesLenString(employee_num
                                                   ,16)) { vException.setErrorList("USR017");}
        }
        this.employee_num  = employee_num;
    }

    public String getEmployeeNum() {
        return employee_num;
    }

    /* 入社年月日 */
    public void setInputDate(String input_date) {

        try {
            // Expects year, month and day separated by slashes; null or "" is stored as "".
            if (input_date != null && !input_date.equals("")) {
                // Days per month for a common year; February is raised to 29 below for leap years.
                // The array is rebuilt on each call, so that change never carries over.
                int mon[] = {31,28,31,30,31,30,31,31,30,31,30,31};
                StringTokenizer st = new StringTokenizer(input_date,"/");
                String yy = "";
                String mm = "";
                String dd = "";

                // Fewer than three tokens makes nextToken throw, which becomes the single USR029
                // error. Tokens after the third are never read and are dropped from the stored
                // value.
                try {
                    yy =st.nextToken();
                    mm =st.nextToken();
                    dd =st.nextToken();
                } catch ( NoSuchElementException nsex ) {
                    throw new Exception();
                }
                if (!ParameterCheck.checkNumber(yy)) {
                    throw new Exception();
                }
                if (!ParameterCheck.checkNumber(mm)) {
                    throw new Exception();
                }
                if (!ParameterCheck.checkNumber(dd)) {
                    throw new Exception();
                }

                // Even after checkNumber, new Integer can throw NumberFormatException; the outer
                // catch reports that with the same code USR029.
                Integer year  = new Integer(yy);
                Integer month = new Integer(mm);
                Integer day   = new Integer(dd);
                int y = year.intValue();
                int m = month.intValue();
                int d = day.intValue();
                // Years outside 1900 to 2100 inclusive are rejected.
                if (y < 1900 || y > 2100) {
                    throw new Exception();
                }
                if (m < 1 || m > 12) {
                    throw new Exception();
                }
                // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400. A year
                // divisible by 100 but not 400 therefore keeps 28 days.
                if ((y%4 == 0 && y%100 != 0) || (y%400 == 0)) {
                    mon[1] = 29;
                }
                // The month was already checked to be 1 to 12, so mon[m-1] is always in bounds.
                if (d < 1 || d > mon[m-1]) {
                    throw new Exception();
                }
                // A single-digit month or day gets a leading zero, so month 3 and day 7 become 03
                // and 07. The year text is kept as typed.
                if (mm.length() == 1) {
                    mm = "0" + mm ;
                }
                if (dd.length() == 1) {
                    dd = "0" + dd ;
                }
                input_date = yy + "/" + mm + "/" + dd;
            } else {
                input_date = "";
            }
        } catch (NumberFormatException ex) {
            vException.setErrorList("USR029");
        } catch (Exception e) {
            vException.setErrorList("USR029");
        }
        // Assigned after the try, so on failure the original input is stored as given; on success
        // it holds the zero-padded form.
        this.input_date  =  input_date;
    }

    public String getInputDate() {
        return input_date;
    }

    /* 内線番号 */
    public void setExtNum(String ext_num) {
        if (!ParameterCheck.isNullOrEmpty(ext_num)) {
            // Blank values are stored unchecked; otherwise checkKana and a 16-byte limit apply.
            if (!ParameterCheck.checkKana(ext_num))        { vException.setErrorList("USR066");}
            if (!ParameterCheck.checkBytesLenString(ext_num
                                               ,16)) { vException.setErrorList("USR018");}
        }
        this.ext_num  = ext_num;
    }

    public String getExtNum() {
        return ext_num;
    }

    /* フリガナ */
    public void setRuby(String ruby) {
        if (!ParameterCheck.isNullOrEmpty(ruby)) {
            // Blank values skip both checks; otherwise checkKana and a 64-byte limit apply, each
            // with its own code.
            if (!ParameterCheck.checkKana(ruby))        { vException.setErrorList("USR062");}
            if (!ParameterCheck.checkBytesLenString(ruby,64)) { vException.setErrorList("USR016");}
        }
        this.ruby  = ruby;
    }

    public String getRuby() {
        return ruby;
    }

    /* その他１ */
    public void setOther1(String other1) {
        // The four free fields get only checkKana, with a distinct code each; no byte limit is
        // enforced, and blank values skip the check.
        if (!ParameterCheck.isNullOrEmpty(other1))
            if (!ParameterCheck.checkKana(other1))     { vException.setErrorList("USR067");}
        this.other1  = other1;
    }

    public String getOther1() {
        return other1;
    }

    /* その他２ */
    public void setOther2(String other2) {
        if (!ParameterCheck.isNullOrEmpty(other2))
            if (!ParameterCheck.checkKana(other2))     { vException.setErrorList("USR068");}
        this.other2  = other2;
    }

    public String getOther2() {
        return other2;
    }

    /* その他３ */
    public void setOther3(String other3) {
        if (!ParameterCheck.isNullOrEmpty(other3))
            if (!ParameterCheck.checkKana(other3))     { vException.setErrorList("USR069");}
        this.other3  = other3;
    }

    public String getOther3() {
        return other3;
    }

    /* その他４ */
    public void setOther4(String other4) {
        if (!ParameterCheck.isNullOrEmpty(other4))
            if (!ParameterCheck.checkKana(other4))     { vException.setErrorList("USR161");}
        this.other4  = other4;
    }

    public String getOther4() {
        return other4;
    }

    /**
     * 権限付与状況を返す
     */
    public String getPrivilege() {
        // Reports one role code by priority: sub-admin beats group manager, which beats sub-audit.
        // With both privilege_sub_admin and privilege_sub_audit on, the result is "AD".
        // privilege_admin and privilege_audit do not affect the result, and none set gives "".
        if (privilege_sub_admin == PRIVILEGE_ON) {
            return "AD";
        }else if (privilege_group_manager == PRIVILEGE_ON) {
            return "GM";
        }else if (privilege_sub_audit == PRIVILEGE_ON) {
            return "AU";
        }else{
            return "";
        }
    }

    /**
     * ユーザを全アクセス不可にする
     * @param forced フラグ
     */
    public void setForced(int forced) {
        // No range check; getStatusForcedLock returns this value unchanged.
        this.forced  = forced;
    }

    /**
     * ユーザを全アクセス不可にする
     * @return forced
     */
    public int getForced() {
        return forced;
    }

    /**
     * アクセス可能時間:始まり
     * @param time_lock_start 時間ロック：始
     */
    public void setTimeLockStart(String time_lock_start) {
        try {
            // Null or "" clears the start time to null. getCurrentTimeLockState treats that as no
            // time window at all.
            if (time_lock_start != null && !time_lock_start.equals("")) {
                // StringTokenizer skips empty tokens, so "09::30" splits into two tokens just like
                // "09:30".
                StringTokenizer st = new StringTokenizer(time_lock_start, ":");
                int h = 0, m = 0, s = 0;
                String hh = "";
                String mm = "";
                String ss = "";
                boolean tokenFlag = false;
                // Two tokens mean hours and minutes only. Seconds are taken as 0, and tokenFlag
                // records that ":00" must be appended before storing.
                if (st.countTokens() == 2) {
                    try {
                        hh = st.nextToken();
                        mm = st.nextToken();
                    } catch (NoSuchElementException nsex) {
                        throw new Exception();
                    }
                    // Non-numeric parts throw NumberFormatException here, which is reported as
                    // ACS002 below.
                    Integer hours   = new Integer(hh);
                    Integer minutes = new Integer(mm);
                    h = hours.intValue();
                    m = minutes.intValue();
                    s = 0;
                    tokenFlag = true;
                } else if (st.countTokens() == 3) {
                    try {
                        hh = st.nextToken();
                        mm = st.nextToken();
                        ss = st.nextToken();
                    } catch (NoSuchElementException nsex) {
                        throw new Exception();
                    }
                    Integer hours   = new Integer(hh);
                    Integer minutes = new Integer(mm);
                    Integer seconds = new Integer(ss);
                    h = hours.intValue();
                    m = minutes.intValue();
                    s = seconds.intValue();
                } else {
                    // Any other token count, such as a bare "9" or four parts, is rejected.
                    throw new Exception();
                }

                // Negative parts parse but fail this range test: "24:00" fails on the hour, while
                // "23:59:59" passes.
                if (h < 0 || h > 23 || m < 0 || m > 59 || s < 0 || s > 59) {
                    throw new Exception();
                } else {
                    // "09:30" is stored as "09:30:00", so the stored value always has three parts
                    // for the status methods. Parts are not zero-padded, so "9:5" is stored as
                    // "9:5:00".
                    if (tokenFlag) {
                        time_lock_start = time_lock_start + ":00";
                    }
                    this.time_lock_start = time_lock_start;
                }
            } else {
                this.time_lock_start = null;
            }
        } catch (NumberFormatException ex) {
            vException.setErrorList("ACS002");
        } catch (Exception e) {
            vException.setErrorList("ACS002");
        }
    }

    /**
     * アクセス可能時間:始まり
     * @return time_lock_start
     */
    public String getTimeLockStart() {
        return time_lock_start;
    }

    /**
     * アクセス可能時間:終わり
     * @param time_lock_end 時間ロック：終
     */
    public void setTimeLockEnd(String time_lock_end) {
        // Follows the same parsing, range checks and failure behaviour as setTimeLockStart, but
        // reports ACS003.
        try {
            if (time_lock_end != null && !time_lock_end.equals("")) {
                StringTokenizer st = new StringTokenizer(time_lock_end,":");
                int h = 0, m = 0, s = 0;
                String hh = "";
                String mm = "";
                String ss = "";
                boolean tokenFlag = false;
                if (st.countTokens() == 2) {
                    try {
                        hh = st.nextToken();
                        mm = st.nextToken();
                    } catch ( NoSuchElementException nsex ) {
                        throw new Exception();
                    }
                    Integer hours   = new Integer(hh);
                    Integer minutes = new Integer(mm);
                    h = hours.intValue();
                    m = minutes.intValue();
                    s = 0;
                    tokenFlag = true;
                } else if (st.countTokens() == 3) {
                    try {
                        hh = st.nextToken();
                        mm = st.nextToken();
                        ss = st.nextToken();
                    } catch (NoSuchElementException nsex) {
                        throw new Exception();
                    }
                    Integer hours   = new Integer(hh);
                    Integer minutes = new Integer(mm);
                    Integer seconds = new Integer(ss);
                    h = hours.intValue();
                    m = minutes.intValue();
                    s = seconds.intValue();
                } else {
                    throw new Exception();
                }

                if (h < 0 || h > 23 || m < 0 || m > 59 || s < 0 || s > 59) {
                    throw new Exception();
                } else {
                    // A two-part end gets ":59" rather than ":00", so "17:30" is stored as
                    // "17:30:59" and the whole final minute falls inside the window.
                    if (tokenFlag) {
                        time_lock_end = time_lock_end + ":59";
                    }
                    this.time_lock_end = time_lock_end;
                }
            } else {
                // A cleared end leaves the window open-ended in getCurrentTimeLockState, which
                // then uses Integer.MAX_VALUE as the bound.
                this.time_lock_end = null;
            }
        } catch (NumberFormatException ex) {
            vException.setErrorList("ACS003");
        } catch (Exception e) {
            vException.setErrorList("ACS003");
        }
    }

    /**
     * アクセス可能時間:終わり
     * @return time_lock_end
     */
    public String getTimeLockEnd() {
        return time_lock_end;
    }

    /**
     * アクセス可能日時:始まり
     * @param date_lock_start 日付ロック：始
     */
    public void setDateLockStart(String date_lock_start) {
        try {
            // Parses and validates exactly as setInputDate does, but blank input clears the field
            // to null rather than "".
            if (date_lock_start != null && !date_lock_start.equals("")) {
                int mon[] = {31,28,31,30,31,30,31,31,30,31,30,31};
                StringTokenizer st = new StringTokenizer(date_lock_start,"/");
                String yy = "";
                String mm = "";
                String dd = "";

                try {
                    yy = st.nextToken();
                    mm = st.nextToken();
                    dd = st.nextToken();
                } catch (NoSuchElementException nsex) {
                    throw new Exception();
                }
                if (!ParameterCheck.checkNumber(yy))
                    throw new Exception();
                if (!ParameterCheck.checkNumber(mm))
                    throw new Exception();
                if (!ParameterCheck.checkNumber(dd))
                    throw new Exception();

                Integer year  = new Integer(yy);
                Integer month = new Integer(mm);
                Integer day   = new Integer(dd);
                int y = year.intValue(), m = month.intValue(),d = day.intValue();
                if (y < 1900 || y > 2100) {
                    throw new Exception();
                }
                if (m < 1 || m > 12) {
                    throw new Exception();
                }
                if ((y%4 == 0 && y%100 != 0) || (y%400 == 0)) {
                    mon[1] = 29;
                }
                if (d < 1 || d > mon[m-1]) {
                    throw new Exception();
                }
                // Padding gives the stored form yyyy/mm/dd. With a four-digit year,
                // getStatusDateLock and getCurrentDateLockState join the parts into one
                // eight-digit number for comparison.
                if (mm.length() == 1) {
                    mm = "0" + mm;
                }
                if (dd.length() == 1) {
                    dd = "0" + dd;
                }
                date_lock_start = yy + "/" + mm + "/" + dd;
            } else {
                date_lock_start = null;
            }
            // The assignment is inside the try, so a rejected date leaves the previous value in
            // place and records only ACS012.
            this.date_lock_start  =  date_lock_start;
        } catch (NumberFormatException ex) {
            vException.setErrorList("ACS012");
        } catch (Exception e) {
            vException.setErrorList("ACS012");
        }
    }

    /**
     * アクセス可能日時:始まり
     * @return date_lock_start
     */
    public String getDateLockStart() {
        return date_lock_start;
    }

    /**
     * アクセス可能日時:終わり
     * @param date_lock_end 日付ロック：終
     */
    public void setDateLockEnd(String date_lock_end) {
        try {
            // Same as setDateLockStart apart from the target field and the code ACS013. The two
            // dates are not checked against each other, so an end earlier than the start is
            // accepted.
            if (date_lock_end != null && !date_lock_end.equals("")) {
                int mon[] = {31,28,31,30,31,30,31,31,30,31,30,31};
                StringTokenizer st = new StringTokenizer(date_lock_end,"/");
                String yy = "";
                String mm = "";
                String dd = "";

                try {
                    yy = st.nextToken();
                    mm = st.nextToken();
                    dd = st.nextToken();
                } catch (NoSuchElementException nsex) {
                    throw new Exception();
                }
                if (!ParameterCheck.checkNumber(yy))
                    throw new Exception();
                if (!ParameterCheck.checkNumber(mm))
                    throw new Exception();
                if (!ParameterCheck.checkNumber(dd))
                    throw new Exception();

                Integer year  = new Integer(yy);
                Integer month = new Integer(mm);
                Integer day   = new Integer(dd);
                int y = year.intValue(), m = month.intValue(),d = day.intValue();
                if (y < 1900 || y > 2100) {
                    throw new Exception();
                }
                if (m < 1 || m > 12) {
                    throw new Exception();
                }
                if ((y%4 == 0 && y%100 != 0) || (y%400 == 0)) {
                    mon[1] = 29;
                }
                if (d < 1 || d > mon[m-1]) {
                    throw new Exception();
                }
                if (mm.length() == 1) {
                    mm = "0" + mm ;
                }
                if (dd.length() == 1) {
                    dd = "0" + dd ;
                }
                date_lock_end = yy + "/" + mm + "/" + dd;
            } else {
                date_lock_end = null;
            }
            this.date_lock_end  =  date_lock_end;
        } catch (NumberFormatException ex) {
            vException.setErrorList("ACS013");
        } catch (Exception e) {
            vException.setErrorList("ACS013");
        }
    }

    /**
     * アクセス可能日時:終わり
     * @return date_lock_end
     */
    public String getDateLockEnd() {
        return date_lock_end;
    }

    /**
     * アクセス可能日:日曜日
     * @param wday_lock_sun 日/1:チェックあり,0:チェック無し
     */
    public void setWdayLockSun(int wday_lock_sun) {
        // Stored without a range check. The status methods treat only the value 1 as locked, so
        // any other number behaves as unchecked; the same holds for the other six weekday setters.
        this.wday_lock_sun  =  wday_lock_sun;
    }
    /**
     * アクセス可能日:日曜日
     * @return wday_lock_sun
     */
    public int  getWdayLockSun() {
        return  wday_lock_sun;
    }

    /**
     * アクセス可能日:月曜日
     * @param wday_lock_mon 月/1:チェックあり,0:チェック無し
     */
    public void setWdayLockMon(int wday_lock_mon) {
        this.wday_lock_mon  =  wday_lock_mon;
    }
    /**
     * アクセス可能日:月曜日
     * @return wday_lock_mon
     */
    public int  getWdayLockMon() {
        return  wday_lock_mon;
    }

    /**
     * アクセス可能日:火曜日
     * @param wday_lock_tue 火/1:チェックあり,0:チェック無し
     */
    public void setWdayLockTue(int wday_lock_tue) {
        this.wday_lock_tue  =  wday_lock_tue;
    }
    /**
     * アクセス可能日:火曜日
     * @return wday_lock_tue
     */
    public int  getWdayLockTue() {
        return  wday_lock_tue;
    }

    /**
     * アクセス可能日:水曜日
     * @param wday_lock_wed 水/1:チェックあり,0:チェック無し
     */
    public void setWdayLockWed(int wday_lock_wed) {
        this.wday_lock_wed  =  wday_lock_wed;
    }
    /**
     * アクセス可能日:水曜日
     * @return wday_lock_wed
     */
    public int  getWdayLockWed() {
        return  wday_lock_wed;
    }

    /**
     * アクセス可能日:木曜日
     * @param wday_lock_thu 木/1:チェックあり,0:チェック無し
     */
    public void setWdayLockThu(int wday_lock_thu) {
        this.wday_lock_thu  =  wday_lock_thu;
    }
    /**
     * アクセス可能日:木曜日
     * @return wday_lock_thu
     */
    public int  getWdayLockThu() {
        return  wday_lock_thu;
    }

    /**
     * アクセス可能日:金曜日
     * @param wday_lock_fri 金/1:チェックあり,0:チェック無し
     */
    public void setWdayLockFri(int wday_lock_fri) {
        this.wday_lock_fri  =  wday_lock_fri;
    }
    /**
     * アクセス可能日:金曜日
     * @return wday_lock_fri
     */
    public int  getWdayLockFri() {
        return  wday_lock_fri;
    }

    /**
     * アクセス可能日:土曜日
     * @param wday_lock_sat 土/1:チェックあり,0:チェック無し
     */
    public void setWdayLockSat(int wday_lock_sat) {
        this.wday_lock_sat  =  wday_lock_sat;
    }
    /**
     * アクセス可能日:土曜日
     * @return wday_lock_sat
     */
    public int  getWdayLockSat() {
        return  wday_lock_sat;
    }

    /**
     * 違反ロックフラグ
     * @param attack_flag 違反ロックフラグ
     */
    public void setAttackFlag(int attack_flag) {
        // None of the attack, alert and access setters below check their input; each value is
        // stored as given.
        this.attack_flag  =  attack_flag;
    }

    /**
     * 違反ロックフラグ
     * @return attack_flag 違反ロックフラグ
     */
    public int getAttackFlag() {
        return  attack_flag;
    }

    /**
     * ロック許容回数
     * @param attack_num ロック許容回数
     */
    public void setAttackNum(int attack_num) {
        this.attack_num  =  attack_num ;
    }

    /**
     * ロック許容回数
     * @return  attack_num ロック許容回数
     */
    public int getAttackNum() {
        return  attack_num;
    }

    /**
     * 双方向複写時確認設定
     * @param alert 双方向複写時確認設定
     */
    public void setAlert(int alert) {
        this.alert  =  alert ;
    }

    /**
     * 双方向複写時確認設定
     * @return  alert 双方向複写時確認設定
     */
    public int getAlert() {
        return  alert;
    }

    /**
     * 違反ロック
     * @param attack_lock 違反ロック
     */
    public void setAttackLock(int attack_lock) {
        // getStatusAttackLock returns this value directly.
        this.attack_lock  =  attack_lock;
    }

    /**
      * 違反ロック
     * @return attack_lock attack_lock
     */
    public int getAttackLock() {
        return  attack_lock;
    }

    /**
     * 初回アクセス制限モード
     * @param access_flag access_flag
     */
    public void setAccessFlag(int access_flag) {
        this.access_flag =  access_flag;
    }

    /**
     * 初回アクセス制限モード
     * @return  access_flag
     */
    public int getAccessFlag() {
        return  access_flag;
    }

    /**
     * 初回アクセス回数
     * @param access_num access_num
     */
    public void setAccessNum(int access_num) {
        this.access_num =  access_num;
    }

    /**
     * 初回アクセス回数
     * @return  access_num
     */
    public int getAccessNum() {
        return  access_num;
    }

    /**
     * 確認回数
     * @param confirmation_times confirmation_times
     */
    public void setConfirmationTimes(int confirmation_times) {
        this.confirmation_times =  confirmation_times;
    }

    /**
     * 確認回数
     * @return  confirmation_times
     */
    public int getConfirmationTimes() {
        return  confirmation_times;
    }

    /**
     * ユーザ無効フラグ
     * @param invalid_flag invalid_flag
     */
    public void setInvalidFlag(int invalid_flag) {
        this.invalid_flag =  invalid_flag;
    }

    /**
     * ユーザ無効フラグ
     * @return  invalid_flag
     */
    public int getInvalidFlag() {
        return  invalid_flag;
    }


    /* 強制ロックステータス
     *   @return ロック状態0:制限なし，1:全制限
     */
    public int getStatusForcedLock() {
        return getForced();
    }

    /* 時間ロックステータス
     *    @return ロック状態0:制限なし，1:全制限
     */
    public int getStatusTimeLock() {
        // Current time in the default time zone, reduced to seconds since midnight: 09:30:15 gives
        // 9*3600 + 30*60 + 15 = 34215.
        Calendar cal = Calendar.getInstance();
        int currentTime = (cal.get(Calendar.HOUR_OF_DAY)*60*60)
                                 +(cal.get(Calendar.MINUTE)*60)
                                 +cal.get(Calendar.SECOND);

        // Requires time_lock_start and time_lock_end both to be set in the three-part form the
        // setters store. A null field makes the StringTokenizer constructor throw
        // NullPointerException, and fewer parts make nextToken throw NoSuchElementException.
        StringTokenizer stStart =new StringTokenizer(time_lock_start, ":");
        String hh = stStart.nextToken();
        String mm = stStart.nextToken();
        String ss = stStart.nextToken();

        Integer hours   = new Integer(hh);
        Integer minutes = new Integer(mm);
        Integer seconds = new Integer(ss);
        long lockStart = (hours.intValue()*60*60)+(minutes.intValue()*60)+seconds.intValue();

        StringTokenizer stEnd =new StringTokenizer(time_lock_end, ":");
        hh = stEnd.nextToken();
        mm = stEnd.nextToken();
        ss = stEnd.nextToken();

        hours   = new Integer(hh);
        minutes = new Integer(mm);
        seconds = new Integer(ss);
        long lockEnd = (hours.intValue()*60*60)+(minutes.intValue()*60)+seconds.intValue();

        // Both bounds are exclusive and there is no wrap past midnight. With start 09:00:00
        // (32400) and end 17:00:59 (61259), 0 is returned from 32401 to 61258 and 1 at exactly
        // 32400. A start later than the end yields 1 at every time.
        if(currentTime > lockStart  && currentTime < lockEnd)
            return 0;
        else
            return 1;
    }

    /**
     * Returns true when param lies outside the allowed window and false when inside. With no start
     * time set, this always returns false. With no end time set, there is no upper bound.
     */
    public boolean getCurrentTimeLockState(String param) {
        boolean rtnFlg = false;
        if(time_lock_start != null && !time_lock_start.equals("")){
            int start = 0;
            int end = 0;
            int paramInt = 0;

            StringTokenizer stStart = new StringTokenizer(time_lock_start,":");
            // Joining the parts without separators turns "09:00:00" into 90000 and "17:30:59" into
            // 173059. That ordering matches clock order when every part, including those of param,
            // has two digits.
            start = Integer.parseInt(stStart.nextToken()
                                    + stStart.nextToken()
                                    + stStart.nextToken());

            if (time_lock_end != null && !time_lock_end.equals("")) {
                StringTokenizer stEnd = new StringTokenizer(time_lock_end,":");
                end = Integer.parseInt(stEnd.nextToken()
                                        + stEnd.nextToken()
                                        + stEnd.nextToken());
            } else {
                end = Integer.MAX_VALUE;
            }

            // param must have three colon-separated parts. For example, "12:00:00" gives 120000,
            // which lies inside 90000 to 173059, so false is returned.
            StringTokenizer stParam = new StringTokenizer(param,":");
            paramInt = Integer.parseInt(stParam.nextToken()
                                        + stParam.nextToken()
                                        + stParam.nextToken());


            // Unlike getStatusTimeLock, both ends are inclusive here.
            if ( start <= paramInt &&  paramInt <= end ) {
                rtnFlg = false;
            } else {
                rtnFlg = true;
            }
        }
        return rtnFlg;
    }

    /* 日付ロックステータス
     *   @return ロック状態0:制限なし，1:全制限
     */
    public int getStatusDateLock() {
        // Today's date is built as an eight-digit yyyymmdd number. Calendar.MONTH is zero-based,
        // hence the +1.
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH)+1;
        int d = cal.get(Calendar.DATE);

        String currentYY = String.valueOf(y);
        String currentMM = (m < 10)?"0"+String.valueOf(m):String.valueOf(m);
        String currentDD = (d < 10)?"0"+String.valueOf(d):String.valueOf(d);
        String currentDate = currentYY+currentMM+currentDD;

        // Both date lock fields must be set. The setters store yyyy/mm/dd, so joining the three
        // tokens gives the same yyyymmdd form, and plain integer comparison orders the dates
        // correctly.
        StringTokenizer stStart = new StringTokenizer(date_lock_start,"/");
        StringTokenizer stEnd = new StringTokenizer(date_lock_end,"/");
        String dateStart = stStart.nextToken()+stStart.nextToken()+stStart.nextToken();
        String dateEnd  = stEnd.nextToken()+   stEnd.nextToken() + stEnd.nextToken();

        Integer current   = new Integer(currentDate);
        Integer start = new Integer(dateStart);
        Integer end  = new Integer(dateEnd);
        int lockCurrent = current.intValue();
        int lockStart = start.intValue();
        int lockEnd = end.intValue();

        // Inclusive on both ends: 0 on the first and last allowed day, 1 before or after them.
        if (lockCurrent >= lockStart && lockCurrent <= lockEnd) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Returns true when param, given as yyyy/mm/dd, lies outside the stored date window and false
     * when inside. Unlike getStatusDateLock, it tolerates unset lock fields.
     */
    public boolean getCurrentDateLockState(String param) {
        int start = 0;
        int end = 0;
        int paramInt = 0;

        // A blank param leaves paramInt at 0, which is below any set start, so it is reported as
        // locked unless no start date is set.
        if (param != null && !param.equals("") ) {
            StringTokenizer stParam = new StringTokenizer(param,"/");
            paramInt = Integer.parseInt(stParam.nextToken()
                                        + stParam.nextToken()
                                        + stParam.nextToken());
        }

        // An unset start stays 0, so every param passes the lower bound.
        if(date_lock_start != null && !date_lock_start.equals("")) {
            StringTokenizer stStart = new StringTokenizer(date_lock_start,"/");
            start = Integer.parseInt(stStart.nextToken()
                                        + stStart.nextToken()
                                        + stStart.nextToken());
        }

        if(date_lock_end != null && !date_lock_end.equals("")) {
            StringTokenizer stEnd = new StringTokenizer(date_lock_end,"/");
            end = Integer.parseInt(stEnd.nextToken()
                                        + stEnd.nextToken()
                                        + stEnd.nextToken());
        }

        boolean rtnFlg;
        // end <= 0 means no end date was set and removes the upper bound. With only a start set,
        // any param on or after it gives false.
        if (paramInt >= start && (paramInt <= end || end <= 0)) {
            rtnFlg = false;
        } else {
            rtnFlg = true;
        }
        return rtnFlg;
     }

    /* 曜日ロック
     *    @return ロック状態0:制限なし，1:全制限
     */
    public int getStatusWdayLock() {
        Calendar cal = Calendar.getInstance();
        // Calendar numbers the days SUNDAY=1 through SATURDAY=7. The flag for today decides the
        // result, and only a flag value of exactly 1 locks.
        int wdayNumber = cal.get(Calendar.DAY_OF_WEEK);
        switch(wdayNumber) {
            case Calendar.SUNDAY:
                if(wday_lock_sun == 1)
                    return 1;
                else
                    return 0;

            case Calendar.MONDAY:
                if(wday_lock_mon == 1)
                    return 1;
                else
                    return 0;

            case Calendar.TUESDAY:
                if(wday_lock_tue == 1)
                    return 1;
                else
                    return 0;

            case Calendar.WEDNESDAY:
                if(wday_lock_wed == 1)
                    return 1;
                else
                    return 0;

            case Calendar.THURSDAY:
                if(wday_lock_thu == 1)
                    return 1;
                else
                    return 0;

            case Calendar.FRIDAY:
                if(wday_lock_fri == 1)
                    return 1;
                else
                    return 0;

            case Calendar.SATURDAY:
                if(wday_lock_sat == 1)
                    return 1;
                else
                    return 0;
        }
        // Reached only if DAY_OF_WEEK falls outside the seven constants, which is treated as
        // unlocked.
        return 0;
   }

    /* 改竄ロックステータス
     *    @return ロック状態0:違反無し，1:ロック中
     */
    public int getStatusAttackLock() {
        return getAttackLock();
    }

    /* 初回アクセスロックステータス
     *    @return ロック状態0:違反無し，1:ロック中
     */
    public int getStatusAccessLock() {
        // For example, access_num 1 with confirmation_times 3 gives 1. Once access_num reaches
        // confirmation_times the result is 0, and with both at their default 0 it is also 0.
        if (access_num < confirmation_times) {
            return 1;
        }
        else {
            return 0;
        }
    }



    /* ユーザ有効ステータス
     *    invalidFlag ステータス0:有効，1:無効
     */
    public int getStatusUserValid() {
        return getInvalidFlag();
    }

    /**
     * 曜日ロックメソッド用表示ファンクション
     * @return ロックされている曜日の表示文字列
     */
    public String getWdayLock() {
        // Lists locked days from Sunday to Saturday using localised labels from rbUsr, each
        // followed by a space. The trailing space is kept, no locked day gives "", and a missing
        // key makes getString throw MissingResourceException.
        StringBuffer sb = new StringBuffer();
        if (getWdayLockSun() == 1) {
            sb.append(rbUsr.getString("lb.sun") + " ");
        }
        if (getWdayLockMon() == 1) {
            sb.append(rbUsr.getString("lb.mon") + " ");
        }
        if (getWdayLockTue() == 1) {
            sb.append(rbUsr.getString("lb.tue") + " ");
        }
        if (getWdayLockWed() == 1) {
            sb.append(rbUsr.getString("lb.wed") + " ");
        }
        if (getWdayLockThu() == 1) {
            sb.append(rbUsr.getString("lb.thu") + " ");
        }
        if (getWdayLockFri() == 1) {
            sb.append(rbUsr.getString("lb.fri") + " ");
        }
        if (getWdayLockSat() == 1) {
            sb.append(rbUsr.getString("lb.sat") + " ");
        }
        return sb.toString();
    }

    public boolean getCurrentWdayLockState(String param) {
        boolean rtnFlg = false;

        // Encodes locked days as the digits 1 (Sunday) to 7 (Saturday), matching
        // Calendar.DAY_OF_WEEK numbering; Sunday and Saturday locked gives "17".
        StringBuffer sb = new StringBuffer();
        if (getWdayLockSun() == 1) { sb.append("1");}
        if (getWdayLockMon() == 1) { sb.append("2");}
        if (getWdayLockTue() == 1) { sb.append("3");}
        if (getWdayLockWed() == 1) { sb.append("4");}
        if (getWdayLockThu() == 1) { sb.append("5");}
        if (getWdayLockFri() == 1) { sb.append("6");}
        if (getWdayLockSat() == 1) { sb.append("7");}

        // param is searched as a substring, so "7" finds Saturday in "17". An empty param is found
        // at index 0 and returns true even when no day is locked.
        if (sb.toString().indexOf(param) != -1) {
            rtnFlg = true;
        }
        return rtnFlg;
    }

    //Aliasクラス
     /**
     * Aliasを追加(Stringとクラス情報を指定)
     * @param login_id  ログインID
     * @param method  認証方式
     */
    public void setAlias(String login_id, int method) {
        // At ten entries the new alias is dropped and ALS101 recorded. Duplicates are not checked,
        // so the same login ID can appear twice.
        if (aryAlias.size() >= aliasMaxSize) {
            vException.setErrorList("ALS101");
        } else {
            Alias alias = new Alias(login_id, method);
            aryAlias.add(alias);
        }
    }

    /**
     * Aliasを追加(クラス情報のみ)
     * @param alias  ログイン情報
     */
    public void setAlias(Alias alias) {
        // Same cap as the other overload. The passed object itself is added, so later changes made
        // through the caller's reference appear in this user's list.
        if (aryAlias.size() >= aliasMaxSize) {
            vException.setErrorList("ALS101");
        } else {
            aryAlias.add(alias);
        }
    }

    /**
     * Alias配列をクリア
     */
    public void doAliasClear() {
        // Empties the list, which also frees room under the ten-entry cap for later setAlias
        // calls.
        aryAlias.clear();
    }

    /**
     * Alias配列を取得
     * @return aryAlias Alias配列
     */
    public List getAlias() {
        // Returns the internal list itself, so changes made through it alter this user's aliases
        // directly and are not checked against aliasMaxSize.
        return aryAlias;
    }

    /**
     * ログインID文字列を取得(スペース区切り)
     *
     * @return ログインID文字列
     */
    public String getLoginID() {
        StringBuffer sb = new StringBuffer();
        // IDs are joined with single spaces; trim removes only the trailing one, so two aliases
        // "a" and "b" give "a b".
        for (int i = 0; i < aryAlias.size(); i++) {
            sb.append(((Alias)aryAlias.get(i)).getLoginID() + " ");
        }
        return sb.toString().trim();
    }

    /**
     * ログインID文字列を取得(HTMLエンコードあり)
     *
     * @return ログインID文字列
     */
    public String getLoginIDForDisp() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aryAlias.size(); i++) {
            // Each entry ends in "<BR>". trim strips only whitespace, so the final "<BR>" stays in
            // the result.
            sb.append(((Alias)aryAlias.get(i)).getLoginIDForHtml() + "<BR>");
        }
        return sb.toString().trim();
    }

    /**
     * 認証方式文字列を取得
     *
     * @return 認証方式文字列
     */
    public String getMethod() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aryAlias.size(); i++) {
            // Each method number is followed by a space and the result is not trimmed, so it ends
            // in a space; no aliases give "".
            sb.append(
                new Integer(((Alias)aryAlias.get(i)).getMethod()).toString() + " ");
        }
       return sb.toString();
    }

    //閲覧で使う

    /**
     * 最終ログイン日時文字列を取得(スペース区切り)
     * "1970/01/01 09:00:00" は未ログインとして "----/--/-- --:--:--" で表す。
     */
    public String getLastLoginDate() {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aryAlias.size(); i++) {
            // Only the first 19 characters of each last-login value are used, so every value must
            // be at least that long or substring throws.
            if (((Alias)aryAlias.get(i)).getLastLoginDate().substring(0,19).equals("1970/01/01 09:00:00")){
                // The placeholder carries its own trailing space while real dates get one
                // appended, so entries stay space-separated before the final trim.
                sb.append("----/--/-- --:--:-- ");
            }else{
                sb.append(((Alias)aryAlias.get(i)).getLastLoginDate().substring(0,19));
                sb.append(" ");
            }
        }
        return sb.toString().trim();
    }

    //改行処理済み
    public String getLastLoginDateForDisp() {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aryAlias.size(); i++) {
            // Same prefix test and placeholder as getLastLoginDate, but each entry ends with
            // "<BR>" and the result is not trimmed.
            if (((Alias)aryAlias.get(i)).getLastLoginDate().substring(0,19).equals("1970/01/01 09:00:00")){
                sb.append("----/--/-- --:--:--<BR>");
            }else{
                sb.append(((Alias)aryAlias.get(i)).getLastLoginDate().substring(0,19));
                sb.append("<BR>");
            }
        }
        return sb.toString();
    }

    /*有効期限文字列を取得*/

    public String getValidTerm() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aryAlias.size(); i++) {
            // One term per alias, each followed by a space, left untrimmed so the result ends in a
            // space.
            sb.append(((Alias)aryAlias.get(i)).getValidTerm() + " ");
        }
        return sb.toString();
    }

    public String getValidTermYMD() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aryAlias.size(); i++) {
            // Same joining as getValidTerm, using each alias's getValidTermYMD value instead.
            sb.append(((Alias)aryAlias.get(i)).getValidTermYMD() + " ");
        }
        return sb.toString();
    }


    //権限
    public void setPrivilegeAdmin(int privilege_admin) {
        // The privilege setters store any int unchecked. getPrivilege reads only the sub-admin,
        // group manager and sub-audit flags.
        this.privilege_admin =  privilege_admin;
    }

    public int getPrivilegeAdmin() {
        return  privilege_admin;
    }

    public void setPrivilegeSubAdmin(int privilege_sub_admin) {
        this.privilege_sub_admin =  privilege_sub_admin;
    }

    public int getPrivilegeSubAdmin() {
        return  privilege_sub_admin;
    }

    public void setPrivilegeGroupManager(int privilege_group_manager) {
        this.privilege_group_manager =  privilege_group_manager;
    }

    public int getPrivilegeGroupManager() {
        return  privilege_group_manager;
    }

    public void setPrivilegeAttackLock(int privilege_attack_lock) {
        this.privilege_attack_lock =  privilege_attack_lock;
    }

    public int getPrivilegeAttackLock() {
        return  privilege_attack_lock;
    }

    public void setPrivilegeDateLock(int privilege_date_lock) {
        this.privilege_date_lock =  privilege_date_lock;
    }

    public int getPrivilegeDateLock() {
        return  privilege_date_lock;
    }

    public void setPrivilegeShowInfo(int privilege_show_info) {
        this.privilege_show_info =  privilege_show_info;
    }

    public int getPrivilegeShowInfo() {
        return  privilege_show_info;
    }

    public void setPrivilegeAudit(int privilege_audit) {
        this.privilege_audit =  privilege_audit;
    }

    public int getPrivilegeAudit() {
        return  privilege_audit;
    }

    public void setPrivilegeSubAudit(int privilege_sub_audit) {
        this.privilege_sub_audit =  privilege_sub_audit;
    }

    public int getPrivilegeSubAudit() {
        return  privilege_sub_audit;
    }

    /**
     * パスワードリセットフラグ
     *@param pwdResetFlag パスワードリセットフラグ
     */
    public void setPwdResetFlag(int pwdResetFlag) {
        this.pwdResetFlag = pwdResetFlag;
    }

    /**
     * パスワードリセットフラグ
     *@return パスワードリセットフラグ
     */
    public int getPwdResetFlag() {
        return this.pwdResetFlag;
    }
    /**
     * ValidationExceptionを返す
     */
    public ValidationException getErrList() {
        // Returns the shared error collector, so it includes codes from every earlier setter call
        // on this object; nothing in this class clears it.
        return vException;
    }
}
