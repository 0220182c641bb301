/*
 * Holds the automatic log archive settings: whether to archive, a flag, a cycle type from 1 to 5,
 * weekday, day of month, hour, and how many months and years old a log must be. Each range-checked
 * setter keeps the old value and records an LAA error code in vException when its input is out of
 * range. As a result, rejected input never overwrites the defaults set in the constructor, and
 * getErrList hands the collected codes back. The get...Checked and get...Selected methods compare
 * a stored value to a candidate and return " checked", " selected" or "" for building radio
 * buttons and select options.
 */
package jp.co.caldabex.nanako.admin.model;

import java.sql.SQLException;
import java.util.Hashtable;

import jp.co.caldabex.util.ValidationException;

/**
 * ログファイル自動保存設定のモデル
 *
 */
@SuppressWarnings("serial")
public class AutoLogArchive extends Model {

	/**
	 * Stays null until setArchive_log accepts "0" or "1"; other values record LAA007 and leave it
	 * unchanged.
	 */
	private String archive_log;		//ログ自動保存を実行するか否か
	private String archive_flag = "0";		//"1"以外は"0"
	private int archive_cycle;		//自動保存の周期 1～5
	private int cycle_wday;			//曜日
	private int cycle_day;			//日
	private int cycle_time;			//時刻
	private int period_month;		//月以上前のログファイルを対象
	private int period_year;		//年以上前のログファイルを対象

	/**
	 * Defaults are cycle type 3, weekday 0, day 1, hour 1, and one month and one year; the
	 * range-checked setters keep these when input is rejected.
	 */
	public AutoLogArchive() {
		//初期値
		this.archive_cycle = 3;
		this.cycle_wday = 0;
		this.cycle_day = 1;
		this.cycle_time = 1;
		this.period_month = 1;
		this.period_year = 1;

	}

	//周期時間
	public Hashtable htCycleTime = new Hashtable();

	public String getArchive_log() {
		return archive_log;
	}

	public void setArchive_log(String archive_log) {
		if("0".equals( archive_log ) || "1".equals( archive_log ))
			this.archive_log = archive_log;
		else
			vException.setErrorList("LAA007");
	}

	public int getArchive_cycle() {
		return archive_cycle;
	}

	/**
	 * @param archive_cycle
	 */
	public void setArchive_cycle(int archive_cycle) {
		// Only cycle types 1 through 5 are kept; anything else records LAA001.
		if(archive_cycle >= 1 && archive_cycle <= 5)
			this.archive_cycle = archive_cycle;
		else
			vException.setErrorList("LAA001");
	}

	public String getArchive_flag() {
		return this.archive_flag;
	}

	//"1"以外は"0"として処理
	public void setArchive_flag(String archive_flag) {
		// Any value other than "1", null included, is stored as "0".
		this.archive_flag = archive_flag;
		if( !"1".equals( archive_flag ) )
			this.archive_flag = "0";
	}

	public int getCycle_day() {
		return cycle_day;
	}

	/**
	 * @param cycle_day
	 */
	public void setCycle_day(int cycle_day) {
		// Accepts 0 through 31 and records LAA004 otherwise; the value is not checked against the
		// length of a month.
		if(cycle_day >= 0 && cycle_day <= 31)
			this.cycle_day = cycle_day;
		else
			vException.setErrorList("LAA004");
	}

	public int getCycle_time() {
		return cycle_time;
	}

	/**
	 * @param cycle_time
	 */
	public void setCycle_time(int cycle_time) {
		if(cycle_time >= 0 && cycle_time <= 23)
			this.cycle_time = cycle_time;
		else
			vException.setErrorList("LAA002");
	}

	public int getCycle_wday() {
		return cycle_wday;
	}

	/**
	 * @param cycle_wday
	 */
	public void setCycle_wday(int cycle_wday) {
		// Weekdays 0 through 6 are accepted; other values record LAA003.
		if(cycle_wday >= 0 && cycle_wday <= 6)
			this.cycle_wday = cycle_wday;
		else
			vException.setErrorList("LAA003");
	}

	public int getPeriod_month() {
		return period_month;
	}

	/**
	 * @param period_month
	 */
	public void setPeriod_month(int period_month) {
		if(period_month >= 0 && period_month <= 12)
			this.period_month = period_month;
		else
			vException.setErrorList("LAA005");
	}

	public int getPeriod_year() {
		return period_year;
	}

	/**
	 * @param period_year
	 */
	public void setPeriod_year(int period_year) {
		if(period_year >= 0 && period_year <= 10)
			this.period_year = period_year;
		else
			vException.setErrorList("LAA006");
	}

    /**
     * 自動保存周期のHTML標記用チェック文字列を返す
     * @param iType
     * @return String
     */
    public String getArchivecycleChecked(int iType) throws SQLException {
        // The returned text starts with a space so it can be appended right after other attributes
        // in a tag, e.g. cycle 3 and iType 3 give " checked".
        if( this.archive_cycle == iType )
            return " checked";
        else
            return "";
    }

    /**
     * selectの曜日選択項目でどれを選択しているか返す
     * @param iWday
     * @return String
     */
    public String getCyclewdaySelected(int iWday) throws SQLException {
        if(this.cycle_wday == iWday)
            return " selected";
        else
            return "";
    }

    /**
     * selectの日付選択項目でどれを選択しているか返す
     * @param iDay
     * @return String
     */
    public String getCycledaySelected(int iDay) throws SQLException {
        if(this.cycle_day == iDay)
            return " selected";
        else
            return "";
    }

    /**
     * selectの時刻項目でどれを選択しているか返す
     * @param iTime
     * @return String
     */
    public String getCycletimeSelected(int iTime) throws SQLException {
        if(this.cycle_time == iTime)
            return " selected";
        else
            return "";
    }

    /**
     * selectの月項目でどれを選択しているか返す
     * @param iMonth
     * @return String
     */
    public String getPeriodmonthSelected(int iMonth) throws SQLException {
        if(this.period_month == iMonth)
            return " selected";
        else
            return "";
    }

    /**
     * selectの年項目でどれを選択しているか返す
     * @param iYear
     * @return String
     */
    public String getPeriodyearSelected(int iYear) throws SQLException {
        if(this.period_year == iYear)
            return " selected";
        else
            return "";
    }

	/**
	 * Returns the same ValidationException the setters add to, so callers read every recorded LAA
	 * code here.
	 */
	public ValidationException getErrList() {
		return vException;
	}

}
