/*
 * Holds the values entered on a form that changes many users at once, checks each value as it is
 * set, and copies only the chosen items onto a User. Setters record failures as error codes in
 * vException, which comes from Model, and store the value without throwing. Text setters check
 * half-width kana and byte length. Time and date setters parse, range-check and normalise their
 * strings. getErrList adds checks that depend on the public strSW_ switches, so the switches
 * should be filled before it is called. changeUserModelConvert then writes each item whose switch
 * is exactly "1" onto the given User.
 */
package jp.co.caldabex.nanako.admin.model;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.ValidationException;

/**
 * ユーザ情報一括変更モデルクラス
 *
 * ユーザ情報をまとめて変更するためのデータ処理を行う
 *
 * <PRE>
 * 可変ユーザ情報のプロパティをまとめて扱う
 * sw項目は選択された項目のみにチェックを付けるためのもの
 * </PRE>
 */
public class UserPlural  extends Model
{
    /**
     * 変更対象項目の選択スイッチ（"1"の項目のみ変更する）
     */
    // (1)役職
    public String   strSW_Post = "0";
    // (2)所属 
    public String strSW_Belong = "0";
    // (3)GSBレベル
    public String strSW_Gsb = "0";
    // (4)ISBグループ
    public String strSW_Isb = "0";
    // (5)所属グループ
    public String strSW_Group  = "0";
    //(9)パスワードリセットフラグ
    public String strSW_Reset = "0";
    // (10)強制ログアウト
    public String strSW_Forced = "0";
    // (11)時刻差限による利用停止
    public String strSW_Time = "0";
    // (12)期日指定による利用停止
    public String strSW_Date = "0";
    // (13)曜日指定による利用停止
    public String strSW_Wday = "0";
    // (14)パスワード攻撃防止によるアラート・ロックの設定
    public String strSW_Attack = "0";
    // (15)同期不要ステップ情報の確認のアラート・利用停止の設定
    public String strSW_Access = "0";
    // (16)有効・無効アカウントの設定
    public String strSW_Invalid = "0";
    // (17)その他情報１
    public String strSW_Other1 = "0";
    // (18)その他情報２
    public String strSW_Other2 = "0";
    // (19)その他情報３
    public String strSW_Other3 = "0";
    // (20)その他情報４
    public String strSW_Other4 = "0";
    // (21)一括削除
    public String strSW_Del = "0";

    /**
     * ログインユーザモデル
     */
    private User loginUser;

    /** 定数：解除  */
    private static final int UNLOCK = 0;
    /** 定数：チェック  */
    private static final int CHECKED = 1;
    /** 定数：チェックしていない  */
    private static final int UNCHECKED = 0;
    /** 定数：特権オン  */
    private static final int PRIVILEGE_ON = 1;
    /** 定数：特権オフ  */
    private static final int PRIVILEGE_OFF = 0;
    /** 定数：未グループ  */
    private static final int NONE_GROUP_ID = 100;

    /**
    * ユーザID
    *
    */
    private String user_id;
    /**
    * 所属グループ  ID
    */
    private int group_id;

    /**
    * 役職
    */
    private String post;

    /**
    * 所属
    */
    private String belong;

    /**
    * GSBレベル
    */
    private int gsb_level;

    /**
    * ISBグループ
    */
    private int isb_group;

    /**
    * その他情報１
    */
    private String other1;

    /**
    * その他情報２
    */
    private String other2;

    /**
    * その他情報３
    */
    private String other3;

    /**
    * その他情報４
    */
    private String other4;

    /**
    * 強制ログアウトフラグ
    */
    private int forced = UNCHECKED;

    /**
    * 時刻差限による利用停止（開始時刻）
    */
    private String time_lock_start = null;

    /**
    * 時刻差限による利用停止（終了時刻）
    */
    private String time_lock_end = null;

    /**
    * 期日指定による利用停止（開始期日:年／月／日）
    */
    private String date_lock_start = null;

    /**
    * 期日指定による利用停止（終了期日:年／月／日）
    */
    private String date_lock_end = null;
    
    /**
    * 曜日指定による利用停止(曜日:日曜日)
    */
    private int wday_lock_sun = UNCHECKED;

    /**
    * 曜日指定による利用停止(曜日:月曜日)
    */
    private int wday_lock_mon = UNCHECKED;
    /**
    * 曜日指定による利用停止(曜日:火曜日)
    */
    private int wday_lock_tue = UNCHECKED;

    /**
    * 曜日指定による利用停止(曜日:水曜日)
    */
    private int wday_lock_wed = UNCHECKED;

    /**
    * 曜日指定による利用停止(曜日:木曜日)
    */
    private int wday_lock_thu = UNCHECKED;

    /**
    * 曜日指定による利用停止(曜日:金曜日)
    */
    private int wday_lock_fri = UNCHECKED;

    /**
    * 曜日指定による利用停止(曜日:土曜日)
    */
    private int wday_lock_sat = UNCHECKED;

    /**
    * パスワード攻撃防止設定チェック
    */
    private int attack_flag = CHECKED;

    /**
    * パスワード攻撃許容回数
    */
    private int attack_num = 3;

    /**
    * パスワード攻撃防止によるアラートのﾁｪｯｸ
    */
    private int alert = CHECKED;

    /**
    * パスワード攻撃防止によるロックのﾁｪｯｸ
    */
    private int attack_lock = UNLOCK;

    /**
    * 確認要求有効フラグ
    */
    private int access_flag = UNCHECKED;

    /**
    * 同一端末連続アクセス禁止回数
    */
    private int access_num = PRIVILEGE_OFF;

    /**
    * 同期不要ステップ情報時のアラート回数
    */
    private int confirmation_times = PRIVILEGE_OFF;

    /**
    * 有効・無効アカウントの設定
    */
    private int invalid_flag = PRIVILEGE_OFF;

    /**
    * 一括削除フラグ
    */
    private int del_flag = PRIVILEGE_OFF;

    /**
     * UserPluralのコンストラクタ
     */
    public UserPlural(LoginUserEntity loginUser){
      // The parameter type must be assignable to User for this assignment to compile. No other
      // member of this class reads loginUser.
      this.loginUser = loginUser;
    }

    /**
    * 役職のプロパティを設定するsetterメソッド
    * @param post 役職
    */
    public void setPost(String post){
      // Null or empty input skips both checks and is stored as given, so clearing the field
      // records no error. The two checks are independent, so one value can record both USR064 and
      // USR014.
      if ( !ParameterCheck.isNullOrEmpty(post) ){
        // 半角カナチェック
        if( !ParameterCheck.checkKana( post ) ){
          vException.setErrorList("USR064");
        }
        // 文字列サイズチェック(バイト指定)
        if( !ParameterCheck.checkBytesLenString(post, 64) ){
          // The limit of 64 is counted in bytes by ParameterCheck.checkBytesLenString, not in
          // characters, so a multibyte string can fail with fewer than 64 characters.
          vException.setErrorList("USR014");
        }
      }
      // The value is stored even when an error was recorded above, so callers must consult
      // getErrList before trusting it.
      this.post=post;
    }

    /**
    * 役職のプロパティを取得するgetterメソッド
    * @return 役職
    */
    public String getPost(){
       return post;
    }

    /**
    * 所属のプロパティを設定するsetterメソッド
    * @param belong 所属
    */
    public void setBelong(String belong){
      // Follows the same rules as setPost, with error codes USR065 for kana and USR015 for byte
      // length.
      if ( !ParameterCheck.isNullOrEmpty(belong) ){
        // 半角カナチェック
        if( !ParameterCheck.checkKana( belong ) ){
          vException.setErrorList("USR065");
        }

         // 文字列サイズチェック(バイト指定)
         if( !ParameterCheck.checkBytesLenString(belong, 64) ){
            vException.setErrorList("USR015");
         }
      }
      // Stored even when invalid, as in setPost.
      this.belong=belong;
    }

    /**
    * 所属のプロパティを取得するgetterメソッド
    * @return 所属
    */
    public String getBelong(){
       return belong;
    }

    /**
    * GSBレベルのプロパティを設定するsetterメソッド
    * @param gsb_level GSBレベル
    */
    public void setGsbLevel(int gsb_level){
      // GSBレベルチェック
      if( !ParameterCheck.checkGSB_Level( String.valueOf( gsb_level ) ) ){
         // The int is turned into a String because checkGSB_Level takes text. A failure records
         // USR026 but the value is still stored below. A level of 0 is also the unset default, and
         // getErrList checks it separately.
         vException.setErrorList("USR026");
      }

      this.gsb_level=gsb_level;
    }

    /**
    * GSBレベルのプロパティを取得するgetterメソッド
    * @return GSBレベル
    */
    public int getGsbLevel(){
       return gsb_level;
    }

    /**
    * ＩＳＢグループのプロパティを設定するsetterメソッド
    * @param isb_group ＩＳＢグループ
    */
    public void setIsbGroup(int isb_group){

      // ＩＳＢグループチェック
      if( !ParameterCheck.checkISB_Group(String.valueOf(isb_group)) ){
         // Same pattern as setGsbLevel: a failed checkISB_Group records USR027 and the value is
         // kept anyway.
         vException.setErrorList("USR027");
      }

      this.isb_group=isb_group;
    }

    /**
    * ＩＳＢグループのプロパティを取得するgetterメソッド
    * @return ＩＳＢグループ
    */
    public int getIsbGroup(){
       return isb_group;
    }

    /**
    * 所属グループIDのプロパティを設定するsetterメソッド
    * @param group_id 所属グループID
    */
    public void setGroupID(int group_id){
      // No validation: any int is accepted and used only when strSW_Group is "1".
      this.group_id=group_id;
    }

    /**
    * 所属グループIDのプロパティを取得するgetterメソッド
    * @return 所属グループID
    */
    public int getGroupID(){
       return group_id;
    }

    /**
    * その他情報１プロパティを設定するsetterメソッド
    * @param other1 その他情報１
    */
    public void setOther1(String other1){
      // 半角カナチェック
      if( !ParameterCheck.isNullOrEmpty(other1) ) {
          // The other-information fields get only the kana check, with no byte-length limit,
          // unlike post and belong.
          if( !ParameterCheck.checkKana( other1 ) ){
            vException.setErrorList("USR067");
          }
      }
      this.other1=other1;
    }

    /**
    * その他情報１のプロパティを取得するgetterメソッド
    * @return その他情報１
    */
    public String getOther1(){
       return other1;
    }

    /**
    * その他情報２プロパティを設定するsetterメソッド
    * @param other2 その他情報２
    */
    public void setOther2(String other2){
      // 半角カナチェック
      if( !ParameterCheck.isNullOrEmpty(other2) ) {
          if( !ParameterCheck.checkKana( other2 ) ){
            // Error code USR068 belongs to other2; each of the four setters records its own code.
            vException.setErrorList("USR068");
          }
      }
      this.other2=other2;
    }

    /**
    * その他情報２のプロパティを取得するgetterメソッド
    * @return その他情報２
    */
    public String getOther2(){
       return other2;
    }

    /**
    * その他情報３プロパティを設定するsetterメソッド
    * @param other3 その他情報３
    */
    public void setOther3(String other3){
    // 半角カナチェック
      if( !ParameterCheck.isNullOrEmpty(other3) ) {
        if( !ParameterCheck.checkKana( other3 ) ){
          vException.setErrorList("USR069");
        }
      }
      this.other3=other3;
    }

    /**
    * その他情報３のプロパティを取得するgetterメソッド
    * @return その他情報３
    */
    public String getOther3(){
       return other3;
    }

    /**
    * その他情報４プロパティを設定するsetterメソッド
    * @param other4 その他情報４
    */
    public void setOther4(String other4){
    // 半角カナチェック
      if( !ParameterCheck.isNullOrEmpty(other4) ) {
        if( !ParameterCheck.checkKana( other4 ) ){
          // Other4 records USR161 rather than continuing the USR067 to USR069 sequence of the
          // other three.
          vException.setErrorList("USR161");
        }
      }
      this.other4=other4;
    }
    /**
    * その他情報４プロパティを取得するgetterメソッド
    * @return その他情報４
    */
    public String getOther4(){
       return other4;
    }


    /**
    * 強制ログアウトのプロパティを設定するsetterメソッド
    * @param forced 強制ログアウト
    */
    public void setForced(int forced){
       // Stored without a range check; it reaches a User only when strSW_Forced is "1".
       this.forced=forced;
    }

    /**
    * 強制ログアウトのプロパティを取得するgetterメソッド
    * @return 強制ログアウト
    */
    public int getForced(){
       return forced;
    }

    /**
    * 時刻差限による利用停止（開始）を設定するsetterメソッド
    * @param time_lock_start 時刻差限による利用停止（開始）
    */
    public void setTimeLockStart(String time_lock_start){
      // Every failure below ends in the catch blocks, records ACS002, and leaves
      // this.time_lock_start at its previous value, because the assignment happens only after all
      // checks pass.
      try {
        // Null or "" clears the field to null rather than keeping an old value.
        if( time_lock_start != null &&
            !time_lock_start.equals("") ){
          // 時刻の変換チェック
          StringTokenizer st = new StringTokenizer( time_lock_start, ":" );
          Integer hours;
          Integer minutes;
          Integer seconds;
          int h;
          int m;
          int s;
          String hh = "";
          String mm = "";
          String ss = "";
          boolean tokenFlag = false;
          // 整数変換を行う
          // (StringTokenizerにより正しくトークンが取れたかを調べる)
          if( st.countTokens() == 2 ){
            // XX:XXの場合
            try {
              // countTokens was checked as 2 just above, so these calls have tokens to return.
              // StringTokenizer skips empty pieces between delimiters, so only non-empty parts
              // were counted.
              hh = st.nextToken();
              mm = st.nextToken();
            }
            catch( NoSuchElementException nsex ){
              throw new Exception();
            }
            // new Integer throws NumberFormatException for a non-numeric token such as "ab" in
            // "ab:10", which is caught below as ACS002. A sign is accepted, so "-1" parses and is
            // then rejected by the range check.
            hours = new Integer( hh );
            minutes = new Integer( mm );
            h = hours.intValue();
            m = minutes.intValue();
            s = 0;
            // Marks the HH:MM form so that seconds are appended before storing. Seconds are taken
            // as 0 for the range check.
            tokenFlag = true;
          }
          else if( st.countTokens() == 3 ){
            // XX:XX:XXの場合
            try {
              hh = st.nextToken();
              mm = st.nextToken();
              ss = st.nextToken();
            }
            catch ( NoSuchElementException nsex ){
              throw new Exception();
            }
            hours = new Integer( hh );
            minutes = new Integer( mm );
            seconds = new Integer( ss );
            h = hours.intValue();
            m = minutes.intValue();
            // The HH:MM:SS path leaves tokenFlag false, so the input is stored exactly as typed.
            s = seconds.intValue();
          }
          else {
            // Any other token count is rejected, for example "12" with one token or "1:2:3:4" with
            // four.
            throw new Exception();
          }
          // 値範囲チェック
          if( h < 0 || 23 < h ||
              m < 0 || 59 < m ||
              s < 0 || 59 < s ) {
            // Hours must be 0 to 23 and minutes and seconds 0 to 59. "24:00" fails here and
            // "23:59:59" passes.
            throw new Exception();
          }
          // フォーマットを整える
          if( tokenFlag ){
            // Example: "9:30" becomes "9:30:00". The hour is not zero-padded, so the stored text
            // keeps the user's digits.
            time_lock_start = time_lock_start + ":00";
          }
          this.time_lock_start=time_lock_start;
        }
        else {
          this.time_lock_start = null;
        }
      }
      catch ( NumberFormatException ex ){
        // Both catch blocks record the same code. The bare Exception thrown above is only a way to
        // reach this error path.
        vException.setErrorList("ACS002");
      }
      catch ( Exception e ){
        vException.setErrorList("ACS002");
      }
    }

    /**
    * 時刻差限による利用停止（開始）のプロパティを取得するgetterメソッド
    * @return 時刻差限による利用停止（開始）
    */
    public String getTimeLockStart(){
       return time_lock_start;
    }

    /**
    * 時刻差限による利用停止（終了）を設定するsetterメソッド
    * @param time_lock_end 時刻差限による利用停止（終了）
    */
    public void setTimeLockEnd(String time_lock_end){
      // Mirrors setTimeLockStart, but records ACS003 on failure and completes an HH:MM input with
      // ":59" instead of ":00".
      try {
        if( time_lock_end != null &&
            !time_lock_end.equals("") ){
          // 時刻の変換チェック
          StringTokenizer st = new StringTokenizer( time_lock_end, ":" );
          Integer hours;
          Integer minutes;
          Integer seconds;
          int h;
          int m;
          int s;
          String hh = "";
          String mm = "";
          String ss = "";
          boolean tokenFlag = false;
          // 整数変換を行う
          // (StringTokenizerにより正しくトークンが取れたかを調べる)
          if( st.countTokens() == 2 ){
            // XX:XXの場合
            try {
              hh = st.nextToken();
              mm = st.nextToken();
            }
            catch ( NoSuchElementException nsex ){
              throw new Exception();
            }
            hours = new Integer( hh );
            minutes = new Integer( mm );
            h = hours.intValue();
            m = minutes.intValue();
            s = 0;
            tokenFlag = true;
          }
          else if( st.countTokens() == 3 ){
            // XX:XX:XXの場合
            try {
              hh = st.nextToken();
              mm = st.nextToken();
              ss = st.nextToken();
            }
            catch ( NoSuchElementException nsex ){
              throw new Exception();
            }
            hours = new Integer( hh );
            minutes = new Integer( mm );
            seconds = new Integer( ss );
            h = hours.intValue();
            m = minutes.intValue();
            s = seconds.intValue();
          }
          else {
            throw new Exception();
          }
          // 値範囲チェック
          if( h < 0 || 23 < h ||
              m < 0 || 59 < m ||
              s < 0 || 59 < s ) {
            throw new Exception();
          }
          // フォーマットを整える
          if( tokenFlag ){
            // Example: "18:00" becomes "18:00:59", so an end time given in minutes covers the
            // whole final minute, while a start gets ":00".
            time_lock_end = time_lock_end + ":59";
          }

          this.time_lock_end=time_lock_end;
        }
        else {
          this.time_lock_end = null;
        }
      }
      catch ( NumberFormatException ex ){
        vException.setErrorList("ACS003");
      }
      catch ( Exception e ){
        vException.setErrorList("ACS003");
      }
    }

    /**
    * 時刻差限による利用停止（終了）のプロパティを取得するgetterメソッド
    * @return 時刻差限による利用停止（終了）
    */
    public String getTimeLockEnd(){
       return time_lock_end;
    }

    /**
    * 期日指定による利用停止（開始）を設定するsetterメソッド(期日(年／月／日))
    * @param date_lock_start 期日指定による利用停止（開始）
    */
    public void setDateLockStart(String date_lock_start){
      // Parses a year/month/day string. Any failure records ACS012 and leaves this.date_lock_start
      // unchanged.
      try {
        if( date_lock_start != null &&
            !date_lock_start.equals("") ){
          // 日付の変換チェック
          int[] mon = {31,28,31,30,31,30,31,31,30,31,30,31};
          StringTokenizer st = new StringTokenizer( date_lock_start, "/" );
          Integer year;
          Integer month;
          Integer day;
          int y;
          int m;
          int d;
          String yy = "";
          String mm = "";
          String dd = "";
          // 整数変換を行う
          // (StringTokenizerにより正しくトークンが取れたかを調べる)
          try {
            // Only the first three tokens are read. Fewer than three raises
            // NoSuchElementException, which is rethrown and recorded as ACS012.
            yy = st.nextToken();
            mm = st.nextToken();
            dd = st.nextToken();
          }
          catch ( NoSuchElementException nsex ){
            throw new Exception();
          }
          // 数字チェック
          if( !ParameterCheck.checkNumber( yy ) ){
            // ParameterCheck.checkNumber screens each part before the Integer conversion below.
            // Any part it rejects records ACS012.
            throw new Exception();
          }
          if( !ParameterCheck.checkNumber( mm ) ){
            throw new Exception();
          }
          if( !ParameterCheck.checkNumber( dd ) ){
            throw new Exception();
          }
          // 整数化
          year = new Integer( yy );
          month = new Integer( mm );
          day = new Integer( dd );
          y = year.intValue();
          m = month.intValue();
          d = day.intValue();
          // 値範囲チェック
          if( y < 1900 || 2100 < y ) {
            // Years outside 1900 to 2100 inclusive are rejected.
            throw new Exception();
          }
          if( m < 1 || 12 < m ) {
            throw new Exception();
          }
          // Gregorian leap rule: 2024 and 2000 are leap years, while 1900 and 2100 are not. The
          // month table is built fresh on each call, so setting February to 29 here does not carry
          // over to the next call.
          if ( ( ( (y % 4 == 0 ) && (y % 100 != 0 ) ) ||
                 (y % 400 == 0 ) ) ) {
            mon[1] = 29;
          }
          // The month, 1 to 12, indexes the table as m - 1. Example: "2023/2/29" fails because
          // February 2023 has 28 days, while "2024/2/29" passes.
          if ( d < 1 || mon[ m - 1 ] < d ) {
            throw new Exception();
          }
          // フォーマットを整える
          if ( mm.length() == 1 ) {
            // Pads the month and day to two digits and keeps the year as typed. Example:
            // "2024/2/9" is stored as "2024/02/09".
            mm = "0" + mm;
          }
          if ( dd.length() == 1 ) {
            dd = "0" + dd;
          }
          date_lock_start = yy + "/" + mm + "/" + dd;
          this.date_lock_start=date_lock_start;
        }
        else {
          this.date_lock_start = null;
        }
      }
      catch ( NumberFormatException ex ){
        // As with the time setters, both catch blocks record the same code for any parse or range
        // failure.
        vException.setErrorList("ACS012");
      }
      catch ( Exception e ){
        vException.setErrorList("ACS012");
      }
     }

    /**
    * 期日指定による利用停止（開始）のプロパティを取得するgetterメソッド
    * @return 期日指定による利用停止（開始）
    */
    public String getDateLockStart(){
       return date_lock_start;
    }

    /**
    * 期日指定による利用停止（終了）を設定するsetterメソッド(期日(年／月／日))
    * @param date_lock_end 期日指定による利用停止（終了）
    */
    public void setDateLockEnd(String date_lock_end){
      // Mirrors setDateLockStart step for step, but records ACS013 on failure.
      try {
        if( date_lock_end != null &&
            !date_lock_end.equals("") ){
          // 日付の変換チェック
          int[] mon = {31,28,31,30,31,30,31,31,30,31,30,31};
          StringTokenizer st = new StringTokenizer( date_lock_end, "/" );
          Integer year;
          Integer month;
          Integer day;
          int y;
          int m;
          int d;
          String yy = "";
          String mm = "";
          String dd = "";
          // 整数変換を行う
          // (StringTokenizerにより正しくトークンが取れたかを調べる)
          try {
            yy = st.nextToken();
            mm = st.nextToken();
            dd = st.nextToken();
          }
          catch( NoSuchElementException nsex ) {
            throw new Exception();
          }
          // 数字チェック
          if( !ParameterCheck.checkNumber( yy ) ){
            throw new Exception();
          }
          if( !ParameterCheck.checkNumber( mm ) ) {
            throw new Exception();
          }
          if( !ParameterCheck.checkNumber( dd ) ) {
            throw new Exception();
          }
          // 整数化
          year = new Integer( yy );
          month = new Integer( mm );
          day = new Integer( dd );
          y = year.intValue();
          m = month.intValue();
          d = day.intValue();
          // 値範囲チェック
          if( y < 1900 || 2100 < y ) {
            throw new Exception();
          }
          if( m < 1 || 12 < m ) {
            throw new Exception();
          }
          if( ( ( (y % 4 == 0 ) && (y % 100 != 0 ) ) ||
              (y % 400 == 0 ) ) ) {
             mon[1] = 29;
          }
          if( d < 1 || mon[ m - 1 ] < d ) {
            throw new Exception();
          }
          // フォーマットを整える
          if( mm.length() == 1 ) {
            mm = "0" + mm;
          }
          if( dd.length() == 1 ) {
            dd = "0" + dd;
          }
          // The output is rebuilt from the three tokens, so "2024/12/1" is stored as "2024/12/01".
          date_lock_end = yy + "/" + mm + "/" + dd;
          this.date_lock_end=date_lock_end;
        }
        else {
          this.date_lock_end = null;
        }
      }
      catch ( NumberFormatException ex ){
        vException.setErrorList("ACS013");
      }
      catch ( Exception e ){
        vException.setErrorList("ACS013");
      }
    }

    /**
    * 期日指定による利用停止（終了）のプロパティを取得するgetterメソッド
    * @return 期日指定による利用停止（終了）
    */
    public String getDateLockEnd(){
       return date_lock_end;
    }

    /**
    * 曜日指定による利用停止(日曜日)のプロパティを設定するsetterメソッド
    * @param wday_lock_sun 曜日指定による利用停止(日曜日)
    */
    public void setWdayLockSun(int wday_lock_sun){
       // The weekday flags are stored without validation. changeUserModelConvert copies all seven
       // together when strSW_Wday is "1".
       this.wday_lock_sun=wday_lock_sun;
    }

    /**
    * 曜日指定による利用停止(日曜日)のプロパティを取得するgetterメソッド
    * @return 曜日指定による利用停止(日曜日)
    */
    public int getWdayLockSun(){
       return wday_lock_sun;
    }

    /**
    * 曜日指定による利用停止(月曜日)のプロパティを設定するsetterメソッド
    * @param wday_lock_mon 曜日指定による利用停止(月曜日)
    */
    public void setWdayLockMon(int wday_lock_mon){
       this.wday_lock_mon=wday_lock_mon;
    }

    /**
    * 曜日指定による利用停止(月曜日)のプロパティを取得するgetterメソッド
    * @return 曜日指定による利用停止(月曜日)
    */
    public int getWdayLockMon(){
       return wday_lock_mon;
    }

    /**
    * 曜日指定による利用停止(火曜日)のプロパティを設定するsetterメソッド
    * @param wday_lock_tue 曜日指定による利用停止(火曜日)
    */
    public void setWdayLockTue(int wday_lock_tue){
       this.wday_lock_tue=wday_lock_tue;
    }

    /**
    * 曜日指定による利用停止(火曜日)のプロパティを取得するgetterメソッド
    * @return 曜日指定による利用停止(火曜日)
    */
    public int getWdayLockTue(){
       return wday_lock_tue;
    }

    /**
    * 曜日指定による利用停止(水曜日)のプロパティを設定するsetterメソッド
    * @param wday_lock_wed 曜日指定による利用停止(水曜日)
    */
    public void setWdayLockWed(int wday_lock_wed){
       this.wday_lock_wed=wday_lock_wed;
    }

    /**
    * 曜日指定による利用停止(水曜日)のプロパティを取得するgetterメソッド
    * @return 曜日指定による利用停止(水曜日)
    */
    public int getWdayLockWed(){
       return wday_lock_wed;
    }

    /**
    * 曜日指定による利用停止(木曜日)のプロパティを設定するsetterメソッド
    * @param wday_lock_thu 曜日指定による利用停止(木曜日)
    */
    public void setWdayLockThu(int wday_lock_thu){
       this.wday_lock_thu=wday_lock_thu;
    }

    /**
    * 曜日指定による利用停止(木曜日)のプロパティを取得するgetterメソッド
    * @return 曜日指定による利用停止(木曜日)
    */
    public int getWdayLockThu(){
       return wday_lock_thu;
    }

    /**
    * 曜日指定による利用停止(金曜日)のプロパティを設定するsetterメソッド
    * @param wday_lock_fri 曜日指定による利用停止(金曜日)
    */
    public void setWdayLockFri(int wday_lock_fri){
       this.wday_lock_fri=wday_lock_fri;
    }

    /**
    * 曜日指定による利用停止(金曜日)のプロパティを取得するgetterメソッド
    * @return 曜日指定による利用停止(金曜日)
    */
    public int getWdayLockFri(){
       return wday_lock_fri;
    }

    /**
    * 曜日指定による利用停止(土曜日)のプロパティを設定するsetterメソッド
    * @param wday_lock_sat 曜日指定による利用停止(土曜日)
    */
    public void setWdayLockSat(int wday_lock_sat){
       this.wday_lock_sat=wday_lock_sat;
    }

    /**
    * 曜日指定による利用停止(土曜日)のプロパティを取得するgetterメソッド
    * @return 曜日指定による利用停止(土曜日)
    */
    public int getWdayLockSat(){
       return wday_lock_sat;
    }

    /**
    * パスワード攻撃防止設定チェックのプロパティを設定するsetterメソッド
    * @param attack_flag パスワード攻撃防止設定チェック
    */
    public void setAttackFlag(int attack_flag){
       // The attack settings start as attack_flag CHECKED, attack_num 3 and alert CHECKED. The
       // flag, count and alert are copied together under strSW_Attack.
       this.attack_flag=attack_flag;
    }

    /**
    * パスワード攻撃防止設定チェックのプロパティを取得するgetterメソッド
    * @return パスワード攻撃防止設定チェック
    */
    public int getAttackFlag(){
       return attack_flag;
    }

    /**
    * パスワード攻撃許容回数のプロパティを設定するsetterメソッド
    * @param attack_num パスワード攻撃許容回数
    */
    public void setAttackNum(int attack_num){
       // No range check is done, so zero or negative counts are kept as given.
       this.attack_num=attack_num;
    }

    /**
    * パスワード攻撃許容回数のプロパティを取得するgetterメソッド
    * @return パスワード攻撃許容回数
    */
    public int getAttackNum(){
       return attack_num;
    }

    /**
    * パスワード攻撃防止によるアラートのﾁｪｯｸのプロパティを設定するsetterメソッド
    * @param alert パスワード攻撃防止によるアラートのﾁｪｯｸ
    */
    public void setAlert(int alert){
       this.alert=alert;
    }

    /**
    * パスワード攻撃防止によるアラートのﾁｪｯｸのプロパティを取得するgetterメソッド
    * @return パスワード攻撃防止によるアラートのﾁｪｯｸ
    */
    public int getAlert(){
       return alert;
    }

    /**
    * パスワード攻撃防止によるロックのﾁｪｯｸのプロパティを設定するsetterメソッド
    * @param attack_lock パスワード攻撃防止によるロックのﾁｪｯｸ
    */
    public void setAttackLock(int attack_lock){
       this.attack_lock=attack_lock;
    }

    /**
    * パスワード攻撃防止によるロックのﾁｪｯｸのプロパティを取得するgetterメソッド
    * @return パスワード攻撃防止によるロックのﾁｪｯｸ
    */
    public int getAttackLock(){
       return attack_lock;
    }

    /**
    * 確認要求有効フラグのプロパティを設定するsetterメソッド
    * @param access_flag 確認要求有効フラグ
    */
    public void setAccessFlag(int access_flag){
       // access_flag, access_num and confirmation_times all start at 0 and are copied together
       // under strSW_Access.
       this.access_flag=access_flag;
    }

    /**
    * 確認要求有効フラグのプロパティを取得するgetterメソッド
    * @return 確認要求有効フラグ
    */
    public int getAccessFlag(){
       return access_flag;
    }

    /**
    * 同期不要ステップ情報時のアラート回数のプロパティを設定するsetterメソッド
    * @param access_num 同期不要ステップ情報時のアラート回数
    */
    public void setAccessNum(int access_num){
       this.access_num=access_num;
    }

    /**
    * 同期不要ステップ情報時のアラート回数のプロパティを取得するgetterメソッド
    * @return 同期不要ステップ情報時のアラート回数
    */
    public int getAccessNum(){
       return access_num;
    }

    /**
    * 同一端末連続アクセス禁止回数のプロパティを設定するsetterメソッド
    * @param confirmation_times 同一端末連続アクセス禁止回数
    */
    public void setConfirmationTimes(int confirmation_times){
       this.confirmation_times=confirmation_times;
    }

    /**
    * 同一端末連続アクセス禁止回数のプロパティを取得するgetterメソッド
    * @return 同一端末連続アクセス禁止回数
    */
    public int getConfirmationTimes(){
       return confirmation_times;
    }

    /**
    * 有効・無効アカウントのプロパティを設定するsetterメソッド
    * @param invalid_flag 有効・無効アカウント
    */
    public void setInvalidFlag(int invalid_flag){
       // Copied to the User only when strSW_Invalid is "1".
       this.invalid_flag=invalid_flag;
    }
    /**
    * 有効・無効アカウントのプロパティを取得するgetterメソッド
    * @return 有効・無効アカウント
    */
    public int getInvalidFlag(){
       return invalid_flag;
    }

    /**
    * 一括削除フラグのプロパティを設定するsetterメソッド
    * @param del_flag 一括削除フラグ
    */
    public void setDelUsers(int del_flag){
       this.del_flag=del_flag;
    }
    /**
    * 一括削除フラグのプロパティを取得するgetterメソッド
    * @return 一括削除フラグ
    */
    public int getDelUsers(){
       return del_flag;
    }


    /**
    * ユーザ情報一括変更モデルのエラーリストを取得するgetterメソッド
    * @return vException ValidationExceptionオブジェクト
    */
    public ValidationException getErrList(){
      // GSBレベルのチェック
      if( strSW_Gsb.equals("1") && gsb_level == 0 ){
        // Runs only when the GSB switch is on. A level of 0 means either that 0 was given or that
        // setGsbLevel was never called, since 0 is the int default.
        vException.setErrorList( "USR006" );
      }
      // ISBグループのチェック
      if( strSW_Isb.equals("1") && isb_group == 0 ){
        // Same check for the ISB group, recording USR007 when the switch is on and the value is 0.
        vException.setErrorList( "USR007" );
      }
      // Returns the shared vException, holding the codes recorded by earlier setters plus any
      // added here. Each call runs these two checks again.
      return vException;
    }

    /**
    * user_tblの1レコードに対する情報更新を行うためのモデルを生成するメソッド。
    * UserPluralのデータをチェックボックスが選択された項目に関してのみ
    * 引数のUserに代入し、他項目はそのまま受け渡せるようにする。
    * 尚、チェックボックスに関してのチェックは行わない。
    * @param mUser Userオブジェクト
    * @return Userオブジェクト(チェックボックス選択項目のみ変更済み)
    *
    */
    public User changeUserModelConvert(User mUser){
      // 該当するチェック項目のセット
      if ( strSW_Post.equals("1") ){
        // Each switch is compared with exactly "1". Any other text, such as "0" or "on", leaves
        // that User field as it was, and a null switch throws NullPointerException. The given
        // mUser is changed in place.
        mUser.setPost(post);
      }
      if ( strSW_Belong.equals("1") ){
        mUser.setBelong(belong);
      }
      if ( strSW_Gsb.equals("1") ){
        mUser.setGsbLevel(gsb_level);
      }
      if ( strSW_Isb.equals("1") ){
        mUser.setIsbGroup(isb_group);
      }
      if ( strSW_Group.equals("1") ) {
        mUser.setGroupID(group_id);
      }
      if ( strSW_Other1.equals("1") ) {
        mUser.setOther1(other1);
      }
      if ( strSW_Other2.equals("1") ) {
        mUser.setOther2(other2);
      }
      if ( strSW_Other3.equals("1") ) {
        mUser.setOther3(other3);
      }
      if ( strSW_Other4.equals("1") ) {
        mUser.setOther4(other4);
      }

      if ( strSW_Reset.equals("1") ) {
        // Inside this branch strSW_Reset is "1", so the parsed value passed to setPwdResetFlag is
        // always 1.
        mUser.setPwdResetFlag(Integer.parseInt(strSW_Reset));
      }

      if ( strSW_Forced.equals("1") ){
        mUser.setForced(forced);
      }
      if ( strSW_Time.equals("1") ){
        // Start and end are copied as a pair, including nulls, so switching this item on with both
        // inputs empty clears both limits on the User.
        mUser.setTimeLockStart(time_lock_start);
        mUser.setTimeLockEnd(time_lock_end);
      }
      if ( strSW_Date.equals("1") ){
        // Dates are copied as a pair in the padded yyyy/MM/dd form that the setters produced.
        mUser.setDateLockStart(date_lock_start);
        mUser.setDateLockEnd(date_lock_end);
      }
      if ( strSW_Wday.equals("1") ){
        // All seven day flags are copied together, so days left at UNCHECKED overwrite any the
        // User already had.
        mUser.setWdayLockSun(wday_lock_sun);
        mUser.setWdayLockMon(wday_lock_mon);
        mUser.setWdayLockTue(wday_lock_tue);
        mUser.setWdayLockWed(wday_lock_wed);
        mUser.setWdayLockThu(wday_lock_thu);
        mUser.setWdayLockFri(wday_lock_fri);
        mUser.setWdayLockSat(wday_lock_sat);
      }
      if ( strSW_Attack.equals("1") ){
        // The flag, count and alert move together. A count never set keeps its default of 3.
        mUser.setAttackFlag(attack_flag);
        mUser.setAttackNum(attack_num);
        mUser.setAlert(alert);
      }
      if ( strSW_Access.equals("1") ){
        mUser.setAccessFlag(access_flag);
        mUser.setAccessNum(access_num);
        mUser.setConfirmationTimes(confirmation_times);
      }
      if ( strSW_Invalid.equals("1") ){
        mUser.setInvalidFlag(invalid_flag);
      }
      // Returns the same instance that was passed in, now carrying the selected changes.
      return mUser;
    }
}
