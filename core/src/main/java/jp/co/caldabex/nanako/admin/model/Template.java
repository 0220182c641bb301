/*
 * Holds one template of user settings: identity text, privilege flags, a weekday, time and date
 * lock window, and failed-attempt and access settings, each with a getter and a setter. The
 * validating setters never throw; they record error codes through vException.setErrorList, and
 * most still store the value, so a bad field does not stop later setters from running. One
 * constructor takes the failed-attempt count from the first SetupInfo row. The other copies a
 * one-row template bean through the setters, so loaded data passes the same checks as input. The
 * time and date setters parse, range-check and normalize their text before storing it.
 */
package jp.co.caldabex.nanako.admin.model;

import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.CommonException;

/**
 * Each setter reports problems through vException, which this class does not declare, and none of
 * them throws.
 */
public class Template extends Model {
	// 各bitのON/OFFを設定するための定数群
	public static final int PRIVILEGE_ON = 1;
	public static final int PRIVILEGE_OFF = 0;

	public static final int LOCK = 1;
	public static final int UNLOCK = 0;

	public static final int CHECKED = 1;
	public static final int UNCHECKED = 0;

	private String user_id = null;

	private String post = null;

	private String belong = null;

	/**
	 * gsb_level and isb_group start at 1 and keep that value until setGsbLevel or setIsbGroup
	 * runs.
	 */
	private int gsb_level = 1;

	private int isb_group = 1;

	private int privilege_admin = 0;

	private int privilege_sub_admin = 0;

	/**
	 * This field is final with 0 and has no setter, so it reads 0 on every instance. The same
	 * holds for privilege_template, privilege_show_log, attack_lock and confirmation_times.
	 */
	private final int privilege_file_exchange = 0;

	private int privilege_group_manager = 0;

	private int privilege_attack_lock = 0;

	private int privilege_date_lock = 0;

	private final int privilege_template = 0;

	private int privilege_show_info = 0;

	private final int privilege_show_log = 0;

	private int privilege_audit = 0;

	private int privilege_sub_audit = 0;

	/**
	 * The four other fields start as empty strings rather than null, so their getters return "" on
	 * a template that was never loaded.
	 */
	private String other1 = "";

	private String other2 = "";

	private String other3 = "";

	private String other4 = "";

	private int forced = 0;

	/**
	 * Time bounds are stored as colon-separated text with seconds and date bounds as
	 * slash-separated text, or null when unset; the setters below do the normalizing.
	 */
	private String time_lock_start = null;

	private String time_lock_end = null;

	private String date_lock_start = null;

	private String date_lock_end = null;

	private int wday_lock_sun = 0;

	private int wday_lock_mon = 0;

	private int wday_lock_tue = 0;

	private int wday_lock_wed = 0;

	private int wday_lock_thu = 0;

	private int wday_lock_fri = 0;

	private int wday_lock_sat = 0;

	/**
	 * attack_num defaults to 3, but the user_id constructor replaces it with the FAILED_NUM
	 * setting.
	 */
	private int attack_flag = 1;

	private int attack_num = 3;

	private int alert = 1;

	private final int attack_lock = 0;

	private int access_flag = 0;

	private int access_num = 0;

	private final int confirmation_times = 0;

	private int invalid_flag = 0;



	/**
	 * Leaves every field at its declared default and runs no validation.
	 */
	public Template() {
	}

	/**
	 * Builds a blank template for user_id and takes only the failed-attempt count from settings.
	 * user_id is assigned directly, so setUserID's checks are not applied here.
	 */
	public Template(String user_id) throws CommonException
	{
		try {
			SetupInfo setupinfoBean = new SetupInfo();

			setupinfoBean.first();

			// 失敗回数の初期値は設定情報から取得する
			this.attack_num = setupinfoBean.getInt("FAILED_NUM");

			this.user_id = user_id;

		}
		catch(CommonException comex) {
			// A CommonException raised while reading settings passes through unchanged; any other
			// failure is printed and reported as SET901.
			throw comex;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SET901");
		}

	}

	/**
	 * The bean must hold exactly one row; any other count throws TMP902. That exception leaves the
	 * constructor as is, because the catch below handles only SQLException.
	 */
	public Template(jp.co.caldabex.nanako.admin.bean.Template templateBean)
		throws CommonException
	{
		try {

			if(templateBean.getRow() != 1)
				throw new CommonException("TMP902");

			templateBean.first();

			// Every column goes through its setter, so stored rows get the same validation as user
			// input, and bad values only add error codes. Column names differ from field names in
			// places; for example ATTACK_LOCK_PRIVILEGE feeds privilege_attack_lock.
			setUserID(
					templateBean.getString("USER_ID"));

			setPost(
					templateBean.getString("POST"));

			setBelong(
					templateBean.getString("BELONG"));

			setGsbLevel(
					templateBean.getInt("GSB_LEVEL"));

			setIsbGroup(
					templateBean.getInt("ISB_GROUP"));

			setOther1(
					templateBean.getString("OTHER1"));

			setOther2(
					templateBean.getString("OTHER2"));

			setOther3(
					templateBean.getString("OTHER3"));

			setOther4(
					templateBean.getString("OTHER4"));

			setForced(
					templateBean.getInt("FORCED"));

			setTimeLockStart(
					templateBean.getString("TIME_LOCK_START"));

			setTimeLockEnd(
					templateBean.getString("TIME_LOCK_END"));

			setDateLockStart(
					templateBean.getDateString("DATE_LOCK_START"));

			setDateLockEnd(
					templateBean.getDateString("DATE_LOCK_END"));

			setWdayLockSun(
					templateBean.getInt("WDAY_LOCK_SUN"));

			setWdayLockMon(
					templateBean.getInt("WDAY_LOCK_MON"));

			setWdayLockTue(
					templateBean.getInt("WDAY_LOCK_TUE"));

			setWdayLockWed(
					templateBean.getInt("WDAY_LOCK_WED"));

			setWdayLockThu(
					templateBean.getInt("WDAY_LOCK_THU"));

			setWdayLockFri(
					templateBean.getInt("WDAY_LOCK_FRI"));

			setWdayLockSat(
					templateBean.getInt("WDAY_LOCK_SAT"));

			setAttackFlag(
					templateBean.getInt("ATTACK_FLAG"));

			setAttackNum(
					templateBean.getInt("ATTACK_NUM"));

			setAlert(
					templateBean.getInt("ALERT"));

			setAccessFlag(
					templateBean.getInt("ACCESS_FLAG"));

			setAccessNum(
					templateBean.getInt("ACCESS_NUM"));

			setInvalidFlag(
					templateBean.getInt("INVALID_FLAG"));

			// privilege_admin and privilege_audit are not read from the bean and stay 0 unless set
			// later.
			setPrivilegeSubAdmin(
					templateBean.getInt("SUB_ADMIN"));

			setPrivilegeGroupManager(
					templateBean.getInt("GROUP_MANAGER"));

			setPrivilegeAttackLock(
					templateBean.getInt("ATTACK_LOCK_PRIVILEGE"));

			setPrivilegeDateLock(
					templateBean.getInt("DATE_LOCK"));

			setPrivilegeShowInfo(
					templateBean.getInt("SHOW_INFO"));

			setPrivilegeSubAudit(
					templateBean.getInt("SUB_AUDIT"));

		}
		catch(SQLException sqlex) {
			// An SQLException on any column is reported as TMP902, the same code used for a wrong
			// row count.
			throw new CommonException("TMP902");
		}
	}

	/**
	 * The three checks run independently, so one bad id can add up to three codes. The id is
	 * stored even when a check fails.
	 */
	public void setUserID(String user_id)
	{
		if(ParameterCheck.isNullOrEmpty(user_id))
			vException.setErrorList("USR001");

		if(!ParameterCheck.checkBytesLenString(user_id, 64))
			vException.setErrorList("USR011");

		if(!ParameterCheck.checkUserID(user_id))
			vException.setErrorList("USR021");

		this.user_id = user_id;
	}

	public String getUserID()
	{
		return this.user_id;
	}

	/**
	 * Null or empty is stored with no error. Otherwise a checkKana failure adds USR064, a failed
	 * 64 length check adds USR014, and the value is still stored.
	 */
	public void setPost(String post)
	{
		if(!ParameterCheck.isNullOrEmpty(post)) {
			if(!ParameterCheck.checkKana(post))
				vException.setErrorList("USR064");

			if(!ParameterCheck.checkBytesLenString(post, 64))
				vException.setErrorList("USR014");
		}

		this.post = post;
	}

	public String getPost()
	{
		return this.post;
	}

	/**
	 * Follows the same rules as setPost, with USR065 for the kana check and USR015 for the length
	 * check.
	 */
	public void setBelong(String belong)
	{
		if(!ParameterCheck.isNullOrEmpty(belong)) {
			if(!ParameterCheck.checkKana(belong))
				vException.setErrorList("USR065");

			if(!ParameterCheck.checkBytesLenString(belong, 64))
				vException.setErrorList("USR015");
		}

		this.belong = belong;
	}

	public String getBelong()
	{
		return this.belong;
	}

	/**
	 * The int is passed as its decimal string because checkGSB_Level takes a String, and it is
	 * stored even if the check fails.
	 */
	public void setGsbLevel(int gsb_level)
	{
		if(!ParameterCheck.checkGSB_Level(String.valueOf(gsb_level)))
			vException.setErrorList("USR026");

		this.gsb_level = gsb_level;
	}

	public int getGsbLevel()
	{
		return this.gsb_level;
	}

	public void setIsbGroup(int isb_group)
	{
		if(!ParameterCheck.checkISB_Group(String.valueOf(isb_group)))
			vException.setErrorList("USR027");

		this.isb_group = isb_group;
	}

	public int getIsbGroup()
	{
		return this.isb_group;
	}

	/**
	 * Only checkKana applies here, with no length limit. setOther2 to setOther4 follow the same
	 * pattern with USR068, USR069 and USR161.
	 */
	public void setOther1(String other1)
	{
		if(!ParameterCheck.isNullOrEmpty(other1)) {
			if(!ParameterCheck.checkKana(other1))
				vException.setErrorList("USR067");
		}

		this.other1 = other1;
	}

	public String getOther1()
	{
		return this.other1;
	}

	public void setOther2(String other2)
	{
		if(!ParameterCheck.isNullOrEmpty(other2)) {
			if(!ParameterCheck.checkKana(other2))
				vException.setErrorList("USR068");
		}

		this.other2 = other2;
	}

	public String getOther2()
	{
		return this.other2;
	}

	public void setOther3(String other3)
	{
		if(!ParameterCheck.isNullOrEmpty(other3)) {
			if(!ParameterCheck.checkKana(other3))
				vException.setErrorList("USR069");
		}

		this.other3 = other3;
	}

	public String getOther3()
	{
		return this.other3;
	}

	public void setOther4(String other4)
	{
		if(!ParameterCheck.isNullOrEmpty(other4)) {
			if(!ParameterCheck.checkKana(other4))
				vException.setErrorList("USR161");
		}

		this.other4 = other4;
	}

	public String getOther4()
	{
		return this.other4;
	}

	/**
	 * forced and the weekday, attack, alert, access, invalid and privilege setters store any int
	 * as given, with no check and no error code.
	 */
	public void setForced(int forced)
	{
		this.forced = forced;
	}

	public int getForced()
	{
		return this.forced;
	}

	public void setTimeLockStart(String time_lock_start)
	{
		try {
			if(time_lock_start != null && ! time_lock_start.equals("")) {

				StringTokenizer		st = new StringTokenizer(time_lock_start,":");
				int		h = 0;
				int		m = 0;
				int		s = 0;
				String	hh = "";
				String	mm = "";
				String	ss = "";
				boolean tokenFlag = false;
				Integer hours;
				Integer minutes;
				Integer seconds;

				// StringTokenizer skips empty parts, so the count is of non-empty pieces: "9:30"
				// gives 2 and "9:30:15" gives 3. "9" or "1:2:3:4" falls to the else branch and
				// adds ACS002.
				if( st.countTokens() == 2){
					try {
						hh = st.nextToken();
						mm = st.nextToken();
					}
					catch(NoSuchElementException nsex) {
						throw new Exception();
					}
					// A non-numeric piece, as in "9:xx", throws NumberFormatException here, which
					// is caught below as ACS002.
					hours = new Integer(hh);
					minutes = new Integer(mm);
					h = hours.intValue();
					m = minutes.intValue();
					s = 0;

					tokenFlag = true;
				}
				else if( st.countTokens() == 3 ){
					try {
						hh = st.nextToken();
						mm = st.nextToken();
						ss = st.nextToken();
					}
					catch(NoSuchElementException nsex) {
						throw new Exception();
					}
					hours = new Integer(hh);
					minutes = new Integer(mm);
					seconds = new Integer(ss);
					h = hours.intValue();
					m = minutes.intValue();
					s = seconds.intValue();
				}
				else {
					throw new Exception();
				}

				// Hours must be 0 to 23 and minutes and seconds 0 to 59. "24:00", "12:60" and
				// "-1:00" all fail here.
				if( h < 0 || h > 23
						|| m < 0 || m > 59
						|| s < 0 || s > 59 ){
					// 範囲外の時刻
					throw new Exception();
				}
				else {
					// 秒の指定がない場合は :00 を補う
					if(tokenFlag) {
						// The text is kept as typed, not zero-padded, so "9:30" is stored as
						// "9:30:00", the start of that minute.
						time_lock_start += ":00";
					}
					this.time_lock_start = time_lock_start;
				}
			}
			else{
				// Null or empty clears the start time.
				this.time_lock_start = null;
			}
		}
		catch(NumberFormatException ex){
			// The field is assigned only after every check passes, so any failure keeps the
			// previous time_lock_start.
			vException.setErrorList("ACS002");
		}
		catch(Exception e){
			vException.setErrorList("ACS002");
		}

		return;
	}

	public String getTimeLockStart()
	{
		return this.time_lock_start;
	}

	/**
	 * Uses the same parsing and range rules as setTimeLockStart, but a two-part time gets ":59",
	 * so "17:30" becomes "17:30:59" and covers the whole final minute. A failure adds ACS003 and
	 * keeps the previous value.
	 */
	public void setTimeLockEnd(String time_lock_end)
	{
		try {
			if(time_lock_end != null && ! time_lock_end.equals("") ) {

				StringTokenizer st = new StringTokenizer(time_lock_end,":");
				int	h = 0;
				int	m = 0;
				int	s = 0;
				String	hh = "";
				String	mm = "";
				String	ss = "";
				boolean tokenFlag = false;
				Integer hours;
				Integer minutes;
				Integer seconds;

				if( st.countTokens() == 2){
					try {
						hh = st.nextToken();
						mm = st.nextToken();
					}
					catch(NoSuchElementException nsex) {
						throw new Exception();
					}
					hours = new Integer(hh);
					minutes = new Integer(mm);
					h = hours.intValue();
					m = minutes.intValue();
					s = 0;

					tokenFlag = true;
				}
				else if( st.countTokens() == 3 ){
					try {
						hh = st.nextToken();
						mm = st.nextToken();
						ss = st.nextToken();
					}
					catch(NoSuchElementException nsex) {
						throw new Exception();
					}
					hours = new Integer(hh);
					minutes = new Integer(mm);
					seconds = new Integer(ss);
					h = hours.intValue();
					m = minutes.intValue();
					s = seconds.intValue();
				}
				else {
					throw new Exception();
				}

				if( h < 0 || h > 23
						|| m < 0 || m > 59
						|| s < 0 || s > 59 ){
					// 範囲外の時刻
					throw new Exception();
				}
				else {
					// 秒の指定がない場合は :59 を補う
					if(tokenFlag) {
						time_lock_end += ":59";
					}
					this.time_lock_end = time_lock_end;
				}
			}
			else{
				this.time_lock_end = null;
			}
		}
		catch(NumberFormatException ex){
			vException.setErrorList("ACS003");
		}
		catch(Exception e){
			vException.setErrorList("ACS003");
		}

		return;
	}

	public String getTimeLockEnd()
	{
		return this.time_lock_end;
	}

	/**
	 * Reads year, month and day split on "/". Only the first three tokens are used, so
	 * "2024/1/2/3" is treated as "2024/1/2", and fewer than three tokens add ACS012.
	 */
	public void setDateLockStart(String date_lock_start)
	{
		try {
			if(date_lock_start != null && ! date_lock_start.equals("")) {
				// mon is rebuilt on each call, so the leap-year change to February never carries
				// over to the next date.
				int mon[] = {31,28,31,30,31,30,31,31,30,31,30,31};
				StringTokenizer st = new StringTokenizer(date_lock_start,"/");
				int y = 0;
				int m = 0;
				int d = 0;
				String yy = "";
				String mm = "";
				String dd = "";
				Integer year;
				Integer month;
				Integer day;

				try {
					yy = st.nextToken();
					mm = st.nextToken();
					dd = st.nextToken();
				} catch(NoSuchElementException nsex) {
					throw new Exception();
				}

				// 数値チェック
				if( !ParameterCheck.checkNumber(yy))
					throw new Exception();
				if( !ParameterCheck.checkNumber(mm))
					throw new Exception();
				if( !ParameterCheck.checkNumber(dd))
					throw new Exception();

				year = new Integer(yy);
				month = new Integer(mm);
				day = new Integer(dd);
				y = year.intValue();
				m = month.intValue();
				d = day.intValue();


				// Only years 1900 to 2100 are accepted.
				if( y < 1900 || y > 2100){
					throw new Exception();
				}
				if( m < 1 || m > 12 ){
					throw new Exception();
				}
				// うるう年
				if ( ( (y % 4) == 0 && (y % 100) !=0 ) ||
							( (y % 400) == 0 ) ) {
					// Gregorian rule: 2024 and 2000 give February 29 days, while 1900 and 2100
					// keep 28.
					mon[1] = 29;
				}
				// m is already within 1 to 12, so mon[m-1] stays in bounds. "2023/2/29" fails here
				// and "2024/2/29" passes.
				if( d < 1 ||  d > mon[m-1] ){
					throw new Exception();
				}
				// 月・日を2桁にそろえる
				if(mm.length() == 1) {
					// For example, "2024/2/9" is stored as "2024/02/09"; the year text is kept as
					// typed.
					mm = "0" + mm;
				}
				if(dd.length() == 1) {
					dd = "0" + dd;
				}
				date_lock_start = yy + "/" + mm + "/" + dd;
			}
			else{
				date_lock_start = null;
			}
			// This line runs only when every check passed or the input was empty, so an invalid
			// date keeps the old value and adds ACS012.
			this.date_lock_start = date_lock_start;
		}
		catch(NumberFormatException ex){
				vException.setErrorList("ACS012");
		}
		catch(Exception e){
				vException.setErrorList("ACS012");
		}

		return;
	}

	public String getDateLockStart()
	{
		return this.date_lock_start;
	}

	/**
	 * Uses the same checks and normalization as setDateLockStart. A failure adds ACS013 and keeps
	 * the previous value.
	 */
	public void setDateLockEnd(String date_lock_end)
	{
		try {
			if(date_lock_end != null && ! date_lock_end.equals("")) {
				int mon[] = {31,28,31,30,31,30,31,31,30,31,30,31};
				StringTokenizer st = new StringTokenizer(date_lock_end,"/");
				int y = 0;
				int m = 0;
				int d = 0;
				String	yy = "";
				String	mm = "";
				String	dd = "";
				Integer year;
				Integer month;
				Integer day;

				try {
					yy = st.nextToken();
					mm = st.nextToken();
					dd = st.nextToken();
				} catch(NoSuchElementException nsex) {
					throw new Exception();
				}

				// 数値チェック
				if( !ParameterCheck.checkNumber(yy))
					throw new Exception();
				if( !ParameterCheck.checkNumber(mm))
					throw new Exception();
				if( !ParameterCheck.checkNumber(dd))
					throw new Exception();

				year = new Integer(yy);
				month = new Integer(mm);
				day = new Integer(dd);
				y = year.intValue();
				m = month.intValue();
				d = day.intValue();

				if( y < 1900 || y > 2100){
					throw new Exception();
				}
				if( m < 1 || m > 12 ){
					throw new Exception();
				}
				// うるう年
				if ( ( (y % 4) == 0 && (y % 100) !=0 ) ||
							( (y % 400) == 0 ) ) {
					mon[1] = 29;
				}
				if( d < 1 ||  d > mon[m-1] ){
					throw new Exception();
				}
				// 月・日を2桁にそろえる
				if(mm.length() == 1) {
					mm = "0" + mm;
				}
				if(dd.length() == 1) {
					dd = "0" + dd;
				}
				date_lock_end = yy + "/" + mm + "/" + dd;
			}
			else{
				date_lock_end = null;
			}

			this.date_lock_end = date_lock_end;
		}
		catch(NumberFormatException ex){
				vException.setErrorList("ACS013");
		}
		catch(Exception e){
				vException.setErrorList("ACS013");
		}

		return;
	}

	public String getDateLockEnd()
	{
		return this.date_lock_end;
	}

	public void setWdayLockSun(int wday_lock_sun)
	{
		this.wday_lock_sun = wday_lock_sun;
	}

	public int getWdayLockSun()
	{
		return this.wday_lock_sun;
	}

	public void setWdayLockMon(int wday_lock_mon)
	{
		this.wday_lock_mon = wday_lock_mon;
	}

	public int getWdayLockMon()
	{
		return this.wday_lock_mon;
	}

	public void setWdayLockTue(int wday_lock_tue)
	{
		this.wday_lock_tue = wday_lock_tue;
	}

	public int getWdayLockTue()
	{
		return this.wday_lock_tue;
	}

	public void setWdayLockWed(int wday_lock_wed)
	{
		this.wday_lock_wed = wday_lock_wed;
	}

	public int getWdayLockWed()
	{
		return this.wday_lock_wed;
	}

	public void setWdayLockThu(int wday_lock_thu)
	{
		this.wday_lock_thu = wday_lock_thu;
	}

	public int getWdayLockThu()
	{
		return this.wday_lock_thu;
	}

	public void setWdayLockFri(int wday_lock_fri)
	{
		this.wday_lock_fri = wday_lock_fri;
	}

	public int getWdayLockFri()
	{
		return this.wday_lock_fri;
	}

	public void setWdayLockSat(int wday_lock_sat)
	{
		this.wday_lock_sat = wday_lock_sat;
	}

	public int getWdayLockSat()
	{
		return this.wday_lock_sat;
	}

	public void setAttackFlag(int attack_flag)
	{
		this.attack_flag = attack_flag;
	}

	public int getAttackFlag()
	{
		return this.attack_flag;
	}

	public void setAttackNum(int attack_num)
	{
		this.attack_num = attack_num;
	}

	public int getAttackNum()
	{
		return this.attack_num;
	}

	public void setAlert(int alert)
	{
		this.alert = alert;
	}

	public int getAlert()
	{
		return this.alert;
	}

	public int getAttackLock()
	{
		return this.attack_lock;
	}

	public void setAccessFlag(int access_flag)
	{
		this.access_flag = access_flag;
	}

	public int getAccessFlag()
	{
		return this.access_flag;
	}

	public void setAccessNum(int access_num)
	{
		this.access_num = access_num;
	}

	public int getAccessNum()
	{
		return this.access_num;
	}

	public int getConfirmationTimes()
	{
		return this.confirmation_times;
	}

	public void setInvalidFlag(int invalid_flag)
	{
		this.invalid_flag = invalid_flag;
	}

	public int getInvalidFlag()
	{
		return this.invalid_flag;
	}

	/**
	 * setPrivilegeAdmin and setPrivilegeAudit are the only ways to change these two flags, because
	 * the bean constructor does not load them.
	 */
	public void setPrivilegeAdmin(int privilege_admin)
	{
		this.privilege_admin = privilege_admin;
	}

	public int getPrivilegeAdmin()
	{
		return this.privilege_admin;
	}

	public void setPrivilegeSubAdmin(int privilege_sub_admin)
	{
		this.privilege_sub_admin = privilege_sub_admin;
	}

	public int getPrivilegeSubAdmin()
	{
		return this.privilege_sub_admin;
	}

	public void setPrivilegeGroupManager(int privilege_group_manager)
	{
		this.privilege_group_manager = privilege_group_manager;
	}

	public int getPrivilegeGroupManager()
	{
		return this.privilege_group_manager;
	}

	public void setPrivilegeAttackLock(int privilege_attack_lock)
	{
		this.privilege_attack_lock = privilege_attack_lock;
	}

	public int getPrivilegeAttackLock()
	{
		return this.privilege_attack_lock;
	}

	public void setPrivilegeDateLock(int privilege_date_lock)
	{
		this.privilege_date_lock = privilege_date_lock;
	}

	public int getPrivilegeDateLock()
	{
		return this.privilege_date_lock;
	}

	public void setPrivilegeShowInfo(int privilege_show_info)
	{
		this.privilege_show_info = privilege_show_info;
	}

	public int getPrivilegeShowInfo()
	{
		return this.privilege_show_info;
	}

	public void setPrivilegeAudit(int privilege_audit)
	{
		this.privilege_audit = privilege_audit;
	}

	public int getPrivilegeAudit()
	{
		return this.privilege_audit;
	}

	public void setPrivilegeSubAudit(int privilege_sub_audit)
	{
		this.privilege_sub_audit = privilege_sub_audit;
	}

	public int getPrivilegeSubAudit()
	{
		return this.privilege_sub_audit;
	}
}
