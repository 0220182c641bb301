package jp.co.caldabex.nanako.ape;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.caldabex.util.CommonException;

/**
 * カレンダー関連クラス
 * <br>
 * <br>月別利用監査用に、指定日を起点とした当月の開始日・終了日と来月の開始日を算出する<br>
*/

public class MonthlyCalendar {

  /**
   * All three results are formatted as yyyy-MM-dd, which the substring offsets in init rely on.
   */
  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
  private String thisFrom ;
  private String thisTo ;
  private String nextFrom ;

  /**
   * 当月の開始日
   * @return 当月開始日（yyyy-MM-dd形式）
   */
  public String getThisFrom(){
    return thisFrom;
  }
  /**
   * 当月の終了日
   * @return 当月終了日（yyyy-MM-dd形式）
   */
  public String getThisto(){
    return thisTo;
  }
  /**
   * 来月の開始日
   * @return 来月開始日（yyyy-MM-dd形式）
   */
  public String getNextFrom(){
    return nextFrom;
  }
  /**
   * コンストラクタ
   * @see jp.co.caldabex.nanako.ape.MonthlyCalendar#init
   * @param YEAR：当月の年
   * @param MONTH：当月の月
   * @param DATE：当月の日
   * @param PROPFROM ：指定開始日
   * @throws CommonException 引数が範囲外の場合
   */
  public MonthlyCalendar(int YEAR,int MONTH,int DATE,int PROPFROM) throws CommonException {
    init(YEAR,MONTH,DATE,PROPFROM);
  }
  /**
   * 指定された年月日で再初期化を行う<br>
   * @see jp.co.caldabex.nanako.ape.MonthlyCalendar#init
   * @param YEAR：当月の年
   * @param MONTH：当月の月
   * @param DATE：当月の日
   * @param PROPFROM ：指定開始日
   * @throws CommonException 引数が範囲外の場合
   */
  public void reset(int YEAR,int MONTH,int DATE,int PROPFROM) throws CommonException {
    init(YEAR,MONTH,DATE,PROPFROM);
  }
  /**
   * 月指定日付カレンダーの作成（ユーザ利用監査ファイル設定用）<br>
   *１）指定日を当月開始日とする<br>
   *２）指定日の１か月後（同じ日になる場合はその前日）を当月終了日とする<br>
   *３）当月終了日の翌日を来月開始日とする<br>
   *４）当月終了日が指定開始日と一致し来月開始日が指定開始日でない場合は１日前にずらす<br>
   *５）当月終了日が3/31で指定開始日が30の場合は２日前にずらす<br>
   *@param YEAR：当月の年
   *@param MONTH：当月の月
   *@param DATE：当月の日
   *@param PROPFROM ：指定開始日
   *@throws CommonException 引数が範囲外の場合
   */
  private void init(int YEAR,int MONTH,int DATE,int PROPFROM) throws CommonException {

    // getInstance carries the current time of day; only year, month and day are overwritten below.
    Calendar fromCal = Calendar.getInstance();
    Calendar toCal = Calendar.getInstance();
    Calendar nextfromCal = Calendar.getInstance();
    checkValidation(YEAR,MONTH,DATE,PROPFROM);
    //Calendarの月は０始まりのため１を引く
    int thisMonthlyYear  = YEAR ;
    // The range check has already run, so MONTH is 1 to 12 and becomes 0 to 11 here.
    int thisMonthlyMonth = MONTH - 1 ;
    int thisMonthlyDate  = DATE ;
    int propFrom    = PROPFROM;

    //現在日時の日付部分を指定日で上書き
    fromCal.set(thisMonthlyYear,thisMonthlyMonth,thisMonthlyDate);
    // DATE may exceed the month's length (e.g. 31 in a 30-day month); the lenient Calendar rolls
    // it into the next month.
    toCal.set(thisMonthlyYear,thisMonthlyMonth,thisMonthlyDate);
    nextfromCal.set(thisMonthlyYear,thisMonthlyMonth,thisMonthlyDate);

    //当月開始日は指定日そのもの
    thisFrom = df.format(fromCal.getTime());

    //１ヶ月足す（年またぎはCalendarが処理する）
    toCal.add(Calendar.MONTH,1);
    //計算の結果が指定日と同じ日になった場合はその前日を当月終了日とする
    if( toCal.get(Calendar.DATE) ==thisMonthlyDate ){
      // Example: starting on the 15th, one month later is the 15th again, so the period ends on
      // the 14th.
      toCal.add(Calendar.DATE,-1);
    }
    thisTo = df.format(toCal.getTime());

    //当月終了日の翌日を来月開始日とする
    nextfromCal.set(toCal.get(Calendar.YEAR),toCal.get(Calendar.MONTH),toCal.get(Calendar.DATE)+1);
    nextFrom = df.format(nextfromCal.getTime());

    //当月終了日が指定開始日と一致し、来月開始日が指定開始日でない場合は１日前にずらす
    if( nextfromCal.get(Calendar.DAY_OF_MONTH) != propFrom && toCal.get(Calendar.DAY_OF_MONTH) == propFrom){
      toCal.add(Calendar.DATE, -1);
      thisTo = df.format(toCal.getTime());
      nextfromCal.set(toCal.get(Calendar.YEAR),toCal.get(Calendar.MONTH),toCal.get(Calendar.DATE)+1);
      nextFrom = df.format(nextfromCal.getTime());
    }

    //当月終了日が3/31で指定開始日が30の場合は２日前にずらす
    if( thisTo.substring(5,7).equals("03") && thisTo.substring(8,10).equals("31") && propFrom==30 ){
      toCal.add(Calendar.DATE, -2);
      thisTo = df.format(toCal.getTime());
      //来月開始日も同様にずらす
      nextfromCal.add(Calendar.DATE, -2);
      nextFrom = df.format(nextfromCal.getTime());
    }
  }
  /**
   * 引数のエラーチェック
   * @param YEAR ：当月年
   * @param MONTH ：当月月
   * @param DATE ：当月日
   * @param PROPFROM ：指定開始日
   * @throws CommonException:年・月・日・指定開始日のいずれかが範囲外の場合
   */
  private void  checkValidation(int YEAR,int MONTH,int DATE,int PROPFROM) throws CommonException {
    String errorCode = "XXXXXX";
    // Each argument is checked only against a fixed range; combinations such as day 31 in a 30-day
    // month pass.
    if(  YEAR <1900 || 2100 < YEAR )
      throw new CommonException(errorCode);
    if(  MONTH < 1 || 12 < MONTH)
      throw new CommonException(errorCode);
    if(  DATE < 1 || 31 < DATE )
      throw new CommonException(errorCode);
    if(  PROPFROM < 1 || 31 < PROPFROM )
      throw new CommonException(errorCode);
  }

}
