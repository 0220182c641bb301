/*
 * Builds a SQL SELECT string for an administrative user search from form values held in this bean,
 * and also supplies HTML-escaped or " checked" strings for redisplaying the search form. Setters
 * store raw request values. getSearchQuery reads the fields directly, escapes text for SQL LIKE,
 * and groups the conditions into per-section clauses that are and-ed onto fixed join and deletion
 * filters. When any alias-side condition (login ID, password kind, expiry, last login) is set, the
 * query is wrapped as a derived table and joined to a filtered alias subquery. createOrderByQuery
 * supplies the ORDER BY, which is rewritten for the wrapper when one is built.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * 検索条件のクエリを生成するBean
 */
public class Search {
	/**
	 * Text search inputs are kept exactly as set: getters HTML-escape them for display, while
	 * getSearchQuery SQL-escapes the same raw values, so no escaped form is ever stored. An empty
	 * string means the condition is left out of the query.
	 */
	private String user_ID = "";
	private String login_ID = "";
	private String name = "";
	private String ruby;
	private String employee_num;
	private String post = "";
	private String belong = "";
	private String mail = "";
	/**
	 * Exact-match group filter; when the alarm is requested without a login group ID, it also
	 * picks the group whose password policy supplies the alarm windows.
	 */
	private String group_ID;
	private String other1;
	private String other2;
	private String other3;
	private String other4;
	/**
	 * Connector between the user ID and login ID conditions; only a value equal to "and" (ignoring
	 * case and surrounding blanks) joins with and, and anything else joins with or, via
	 * toLogicalOperator.
	 */
	private String switch_User;
	private String switch_User_Info;
	/**
	 * Checkbox values: getters render " checked" only for "1", but getSearchQuery adds the
	 * matching condition for any non-empty value.
	 */
	private String lock_Force;
	private String lock_Time;
	private String lock_Date;
	private String lock_Wday;
	private String lock_Attack;
	private String lock_Access;
	private String switch_Lock;
	private String sub_Admin;
	private String group_Manager;
	private String sub_Audit;
	private String lock_Info_Time;
	private String lock_Info_Date;
	private String lock_Info_Wday;
	private String lock_Info_Attack;
	private String lock_Info_Access;
	private String lock_Info_Invalid;
	private String switch_Lock_Info;
	private String fixpw;
	private String alarm;
	private String expire;
	private String imagepw;
	/**
	 * login_select chooses a preset "not logged in since" cutoff from "1" to "7"; the year, month
	 * and day fields override it when all three are non-empty.
	 */
	private String login_select;
	private String login_year;
	private String login_month;
	private String login_day;
	/**
	 * sortkey names a column and order a direction; both end up as SQL text after validation in
	 * createOrderByQuery.
	 */
	private String sortkey;
	private String order;

	/**
	 * Defaults every condition to empty so the query builder skips it, every connector to "or",
	 * and the sort to USER_ID ascending; the six fields initialised at their declaration share the
	 * same empty default.
	 */
	public Search() {
		ruby = "";
		employee_num = "";
		other1 = "";
		other2 = "";
		other3 = "";
		other4 = "";
		group_ID = "";
		switch_User = "or";
		switch_User_Info = "or";
		lock_Force = "";
		lock_Time = "";
		lock_Date = "";
		lock_Wday = "";
		lock_Attack = "";
		lock_Access = "";
		switch_Lock = "or";
		sub_Admin = "";
		group_Manager = "";
		sub_Audit = "";
		lock_Info_Time = "";
		lock_Info_Date = "";
		lock_Info_Wday = "";
		lock_Info_Attack = "";
		lock_Info_Access = "";
		lock_Info_Invalid = "";
		switch_Lock_Info = "or";
		fixpw = "";
		alarm = "";
		expire = "";
		imagepw = "";
		login_select = "";
		login_year = "";
		login_month = "";
		login_day = "";
		sortkey= "USER_ID";
		order = "ASC";
	}

	/**
	 * Column prefixes li, ui and um match the aliases in getSearchQuery's FROM clause, and
	 * getSearchQuery rewrites them to ta when it wraps the query, so any new sort column must use
	 * one of these prefixes.
	 */
	private String createOrderByQuery() {
		StringBuffer sbTemp = new StringBuffer();

		// INVALID_FLAG always leads, with no direction given, so the chosen sort only orders rows
		// that share an INVALID_FLAG value.
		sbTemp.append(" order by");
		// 一応先頭に更新拒否があるようにしてみる
		sbTemp.append(" li.INVALID_FLAG");

		String strSortkey = getSortkey();
		String strOrder = getOrder();

		// ソートキー、ソート順はSQLにそのまま埋め込むため、不正な値は既定値にする
		if(!strSortkey.matches("[A-Za-z0-9_]+")) {
			strSortkey = "USER_ID";
		}
		// Case is ignored here, so "desc" passes and is appended in lower case as written.
		if(!strOrder.equalsIgnoreCase("ASC") && !strOrder.equalsIgnoreCase("DESC")) {
			strOrder = "ASC";
		}

		// The weekday sort covers the seven WDAY_LOCK columns, Monday first; when the order is
		// exactly "ASC" they are sorted DESC, and otherwise ASC. Example: order "ASC" gives
		// ",li.WDAY_LOCK_MON DESC" through ",li.WDAY_LOCK_SUN DESC", so an ascending request puts
		// higher flag values first.
		if(strSortkey.equals("WDAY")) {
			String strWdayOrder = strOrder;
			strWdayOrder = strWdayOrder.equals("ASC") ? "DESC" : "ASC";
			sbTemp.append(",li.WDAY_LOCK_MON ").append(strWdayOrder);
			sbTemp.append(",li.WDAY_LOCK_TUE ").append(strWdayOrder);
			sbTemp.append(",li.WDAY_LOCK_WED ").append(strWdayOrder);
			sbTemp.append(",li.WDAY_LOCK_THU ").append(strWdayOrder);
			sbTemp.append(",li.WDAY_LOCK_FRI ").append(strWdayOrder);
			sbTemp.append(",li.WDAY_LOCK_SAT ").append(strWdayOrder);
			sbTemp.append(",li.WDAY_LOCK_SUN ").append(strWdayOrder);
		} else if(strSortkey.equals("TIME_LOCK_START") || strSortkey.equals("TIME_LOCK_END") || strSortkey.equals("DATE_LOCK_START") || strSortkey.equals("DATE_LOCK_END") || strSortkey.equals("ATTACK_LOCK") || strSortkey.equals("ATTACK_NUM") || strSortkey.equals("ALERT") || strSortkey.equals("ACCESS_NUM") || strSortkey.equals("CONFIRMATION_TIMES")) {
			// These keys are lock_info columns and take the li prefix.
			sbTemp.append(",li.").append(strSortkey).append(" ").append(strOrder);
		} else if(strSortkey.equals("RUBY") || strSortkey.equals("EMPLOYEE_NUM") || strSortkey.equals("OTHER1") || strSortkey.equals("OTHER2") || strSortkey.equals("OTHER3") || strSortkey.equals("OTHER4")) {
			// These keys are user_info columns and take the ui prefix.
			sbTemp.append(",ui.").append(strSortkey).append(" ").append(strOrder);
		} else if (strSortkey.equals("PRIVILEGE")) {
			String strWdayOrder = strOrder;
			strWdayOrder = strWdayOrder.equals("ASC") ? "DESC" : "ASC";
			sbTemp.append(",um.SUB_ADMIN ").append(strWdayOrder);
			sbTemp.append(",um.GROUP_MANAGER ").append(strWdayOrder);
		} else if(strSortkey.equals("GSB_LEVEL") || strSortkey.equals("ISB_GROUP")) {
			// 一般権限はサブ管理者でソートしてからソートする
			sbTemp.append(",um.SUB_ADMIN ").append(strOrder);
			// Example: GSB_LEVEL with ASC gives ",um.SUB_ADMIN ASC,um.GSB_LEVEL ASC".
			sbTemp.append(",um.").append(strSortkey).append(" ").append(strOrder);
		} else {
			// Any other validated key is placed after um., so it has to name a usermaster column
			// for the query to run.
			sbTemp.append(",um.").append(strSortkey).append(" ").append(strOrder);
		}

		// ソート条件がUserID, GroupID以外は共通ソート条件をつける
		// （ソート条件と共通ソート条件が被るのを除くため）
		if(!getSortkey().equals("USER_ID")) {
			// Tie-breakers follow the chosen key; a tie-breaker that equals the stored sort key is
			// left out, so no column appears twice from this step.
			sbTemp.append(",um.USER_ID");
		}
		if(!getSortkey().equals("GROUP_ID")) {
			sbTemp.append(",um.GROUP_ID");
		}
		// Last tie-breaker: among otherwise equal rows, the most recent login comes first.
		sbTemp.append(",al.LAST_LOGIN_DATE DESC");

		return new String(sbTemp);
	}

	/**
	 * Only "and" (ignoring case and surrounding blanks) yields "and"; null, empty or any other
	 * text yields "or". This means only these two words ever reach the query from the switch
	 * fields.
	 */
	private static String toLogicalOperator(String value) {
		return (value != null && value.trim().equalsIgnoreCase("and")) ? "and" : "or";
	}

	/**
	 * Checkbox getters like this one return the HTML attribute " checked" only when the stored
	 * value is exactly "1", and "" otherwise, including for null.
	 */
	public String getAlarm() {
		return (alarm!=null && alarm.equals("1")) ? " checked" : "";
	}

	/**
	 * Text getters return the value HTML-escaped for redisplay, or "" when it is null;
	 * getSearchQuery does not use them to build SQL.
	 */
	public String getBelong() {
		return (belong!=null) ? Utilities.HTMLEscape(belong) : "";
	}

	public String getExpire() {
		return (expire!=null && expire.equals("1")) ? " checked" : "";
	}

	/**
	 * Returned raw, unlike the other text getters, and possibly null.
	 */
	public String getGroupID() {
		return group_ID;
	}

	public String getEmployee_num() {
		return (employee_num!=null) ? Utilities.HTMLEscape(employee_num) : "";
	}

	public String getOther1() {
		return (other1!=null) ? Utilities.HTMLEscape(other1) : "";
	}

	public String getOther2() {
		return (other2!=null) ? Utilities.HTMLEscape(other2) : "";
	}

	public String getOther3() {
		return (other3!=null) ? Utilities.HTMLEscape(other3) : "";
	}

	public String getOther4() {
		return (other4!=null) ? Utilities.HTMLEscape(other4) : "";
	}

	public String getRuby() {
		return (ruby!=null) ? Utilities.HTMLEscape(ruby) : "";
	}

	public String getGroup_Manager() {
		return (group_Manager!=null && group_Manager.equals("1")) ? " checked" : "";
	}

	/**
	 * Returned raw and possibly null, since it is a selector code, not free text.
	 */
	public String getLogin_Select() {
		return login_select;
	}

	public String getLogin_Year() {
		return (login_year!=null) ? Utilities.HTMLEscape(login_year) : "";
	}

	public String getLogin_Month() {
		return (login_month!=null) ? Utilities.HTMLEscape(login_month) : "";
	}

	public String getLogin_Day() {
		return (login_day!=null) ? Utilities.HTMLEscape(login_day) : "";
	}

	public String getFixpw() {
		return (fixpw!=null && fixpw.equals("1")) ? " checked" : "";
	}

	public String getImagepw() {
		return (imagepw!=null && imagepw.equals("1")) ? " checked" : "";
	}

	public String getLock_Access() {
		return (lock_Access!=null && lock_Access.equals("1")) ? " checked" : "";
	}

	public String getLock_Attack() {
		return (lock_Attack!=null && lock_Attack.equals("1")) ? " checked" : "";
	}

	public String getLock_Date() {
		return (lock_Date!=null && lock_Date.equals("1")) ? " checked" : "";
	}

	public String getLock_Force() {
		return (lock_Force!=null && lock_Force.equals("1")) ? " checked" : "";
	}

	public String getLock_Info_Access() {
		return (lock_Info_Access!=null && lock_Info_Access.equals("1")) ? " checked" : "";
	}

	public String getLock_Info_Attack() {
		return (lock_Info_Attack!=null && lock_Info_Attack.equals("1")) ? " checked" : "";
	}

	public String getLock_Info_Date() {
		return (lock_Info_Date!=null && lock_Info_Date.equals("1")) ? " checked" : "";
	}

	public String getLock_Info_Invalid() {
		return (lock_Info_Invalid!=null && lock_Info_Invalid.equals("1")) ? " checked" : "";
	}

	public String getLock_Info_Time() {
		return (lock_Info_Time!=null && lock_Info_Time.equals("1")) ? " checked" : "";
	}

	public String getLock_Info_Wday() {
		return (lock_Info_Wday!=null && lock_Info_Wday.equals("1")) ? " checked" : "";
	}

	public String getLock_Time() {
		return (lock_Time!=null && lock_Time.equals("1")) ? " checked" : "";
	}

	public String getLock_Wday() {
		return (lock_Wday!=null && lock_Wday.equals("1")) ? " checked" : "";
	}

	public String getLoginID() {
		return (login_ID!=null) ? Utilities.HTMLEscape(login_ID) : "";
	}

	public String getMail() {
		return (mail!=null) ? Utilities.HTMLEscape(mail) : "";
	}

	public String getName() {
		return (name!=null) ? Utilities.HTMLEscape(name) : "";
	}

	/**
	 * Applies only a null default; createOrderByQuery does the validation of both order and sort
	 * key.
	 */
	public String getOrder() {
		return (order!=null) ? order : "ASC";
	}

	public String getPost() {
		return (post!=null) ? Utilities.HTMLEscape(post) : "";
	}

	public String getSortkey() {
		return (sortkey!=null) ? sortkey : "USER_ID";
	}

	public String getSub_Admin() {
		return (sub_Admin!=null && sub_Admin.equals("1")) ? " checked" : "";
	}

	public String getSub_Audit() {
		return (sub_Audit!=null && sub_Audit.equals("1")) ? " checked" : "";
	}

	/**
	 * Radio-button helper: returns " checked" when the stored connector equals this button's
	 * value, e.g. a stored "or" with the argument "or".
	 */
	public String getSwitch_User(String switch_User_Name) {
		return (switch_User!=null && switch_User.equals(switch_User_Name)) ? " checked" : "";
	}

	public String getSwitch_User_Info(String switch_User_Info_Name) {
		return (switch_User_Info!=null && switch_User_Info.equals(switch_User_Info_Name)) ? " checked" : "";
	}

	public String getSwitch_Lock(String switch_Lock_Name) {
		return (switch_Lock!=null && switch_Lock.equals(switch_Lock_Name)) ? " checked" : "";
	}

	public String getSwitch_Lock_Info(String switch_Lock_Info_Name) {
		return (switch_Lock_Info!=null && switch_Lock_Info.equals(switch_Lock_Info_Name)) ? " checked" : "";
	}

	public String getUserID() {
		return (user_ID!=null) ? Utilities.HTMLEscape(user_ID) : "";
	}

	// Setter method
	public void setAlarm(String alarm) {
		// Setters store the value as given; escaping happens only when a value is read.
		this.alarm = alarm;
	}
	public void setBelong(String belong) {
		this.belong = belong;
	}
	public void setExpire(String expire) {
		this.expire = expire;
	}
	public void setGroupID(String group_ID) {
		this.group_ID = group_ID;
	}
	public void setEmployee_num(String employee_num) {
		this.employee_num = employee_num;
	}
	public void setOther1(String other1) {
		this.other1 = other1;
	}
	public void setOther2(String other2) {
		this.other2 = other2;
	}
	public void setOther3(String other3) {
		this.other3 = other3;
	}
	public void setOther4(String other4) {
		this.other4 = other4;
	}
	public void setRuby(String ruby) {
		this.ruby = ruby;
	}
	public void setGroup_Manager(String group_Manager) {
		this.group_Manager = group_Manager;
	}
	public void setFixpw(String fixpw) {
		this.fixpw = fixpw;
	}
	public void setImagepw(String imagepw) {
		this.imagepw = imagepw;
	}
	public void setLogin_Select(String login_select) {
		this.login_select = login_select;
	}
	public void setLogin_Year(String login_year) {
		this.login_year = login_year;
	}
	public void setLogin_Month(String login_month) {
		this.login_month = login_month;
	}
	public void setLogin_Day(String login_day) {
		this.login_day = login_day;
	}
	public void setLock_Access(String lock_Access) {
		this.lock_Access = lock_Access;
	}
	public void setLock_Attack(String lock_Attack) {
		this.lock_Attack = lock_Attack;
	}
	public void setLock_Date(String lock_Date) {
		this.lock_Date = lock_Date;
	}
	public void setLock_Force(String lock_Force) {
		this.lock_Force = lock_Force;
	}
	public void setLock_Info_Access(String lock_Info_Access) {
		this.lock_Info_Access = lock_Info_Access;
	}
	public void setLock_Info_Attack(String lock_Info_Attack) {
		this.lock_Info_Attack = lock_Info_Attack;
	}
	public void setLock_Info_Date(String lock_Info_Date) {
		this.lock_Info_Date = lock_Info_Date;
	}
	public void setLock_Info_Invalid(String lock_Info_Invalid) {
		this.lock_Info_Invalid = lock_Info_Invalid;
	}
	public void setLock_Info_Time(String lock_Info_Time) {
		this.lock_Info_Time = lock_Info_Time;
	}
	public void setLock_Info_Wday(String lock_Info_Wday) {
		this.lock_Info_Wday = lock_Info_Wday;
	}
	public void setLock_Time(String lock_Time) {
		this.lock_Time = lock_Time;
	}
	public void setLock_Wday(String lock_Wday) {
		this.lock_Wday = lock_Wday;
	}
	public void setLoginID(String login_ID) {
		this.login_ID = login_ID;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOrder(String order) {
		this.order = order;
	}
	public void setPost(String post) {
		this.post = post;
	}
	public void setSortkey(String sortkey) {
		this.sortkey = sortkey;
	}
	public void setSub_Admin(String sub_Admin) {
		this.sub_Admin = sub_Admin;
	}
	public void setSub_Audit(String sub_Audit) {
		this.sub_Audit = sub_Audit;
	}
	public void setSwitch_User(String switch_User) {
		// Null or empty falls back to "or", the constructor default; any other text is stored and
		// later reduced to "and" or "or" by toLogicalOperator.
		this.switch_User = (switch_User != null && !switch_User.equals("")) ? switch_User : "or";
	}
	public void setSwitch_User_Info(String switch_User_Info) {
		this.switch_User_Info = (switch_User_Info != null && !switch_User_Info.equals("")) ? switch_User_Info : "or";
	}
	public void setSwitch_Lock(String switch_Lock) {
		this.switch_Lock = (switch_Lock != null && !switch_Lock.equals("")) ? switch_Lock : "or";
	}
	public void setSwitch_Lock_Info(String switch_Lock_Info) {
		this.switch_Lock_Info = (switch_Lock_Info != null && !switch_Lock_Info.equals("")) ? switch_Lock_Info : "or";
	}
	public void setUserID(String user_ID) {
		this.user_ID = user_ID;
	}

	/**
	 * 検索クエリの生成
	 *
	 * @param	login_GroupID	ログインユーザーのグループID
	 * @param	login_Kind	ログインユーザーの種別
	 */
	public String getSearchQuery(String login_GroupID, String login_Kind) {
		// Passes an empty extract type, so the restriction to groups at or below 100 is never
		// added on this path.
		return getSearchQuery(login_GroupID, login_Kind, "");
	}

	/**
	 * Returns the full SQL text, or "" when fetching the password policy for the alarm window
	 * fails. With extractType "PWP" and a login group ID of 100 or less (or null), results are
	 * limited to users with no group or a group up to 100. Sections are built independently and
	 * combined at the end; their order only affects the order of the and-ed groups.
	 */
	public String getSearchQuery(String login_GroupID, String login_Kind, String extractType) {
		StringBuffer sbQuery         = new StringBuffer(); // 検索クエリ
		StringBuffer sbSelect        = new StringBuffer(); // SELECT節
		StringBuffer sbFrom          = new StringBuffer(); // FROM節
		StringBuffer sbWhereStatic   = new StringBuffer(); // WHERE固定の条件式
		StringBuffer sbWhereDynamic  = new StringBuffer(); // WHERE可変の条件式
		StringBuffer sbGroupby       = new StringBuffer(); // GROUP BY節
		StringBuffer sbOrderby       = new StringBuffer(); // ORDER BY節

		// Each element is one section's finished condition; later, each is wrapped in parentheses
		// and the elements are joined with and.
		Vector       vecWhere        = new Vector(); // WHEHERの条件式を入れるVector

		// Days-ahead windows for the expiry alarm, kept as strings; they stay "0" unless the
		// policy is fetched below.
		String strFixpw_alarm = "0";
		String strImagepw_alarm = "0";

		// The policy is fetched only when alarm is exactly "1"; any other non-empty alarm value
		// still adds the alarm condition later, but with both windows at 0 days.
		if(!getAlarm().equals("")) {
			try {
				// PWPobjの取得ここから
				int group_id = 0;
				jp.co.caldabex.nanako.admin.model.Pwp pwp = null;

				// Selection order: a login group above 100 uses its own policy, exactly 100 uses
				// policy 0, otherwise a group ID search condition picks the policy, and failing
				// that, policy 0 is used. A non-numeric ID throws here and is caught below.
				if(login_GroupID != null && Integer.parseInt(login_GroupID)>100) {
					// ユーザが所属するグループのPasswordPolicyを取得する
					// （グループID>100の場合）
					pwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(Integer.parseInt(login_GroupID));
				}
				// グループID=100の場合
				else if(login_GroupID != null && Integer.parseInt(login_GroupID)==100) {
					// PWP 0版を取得する
					pwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(0);
				}
				// 検索条件のグループIDから取得する
				else if(!group_ID.equals("")) {
					pwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(Integer.parseInt(group_ID));
				}
				else {
					// PWP 0版のobjectを取得
					pwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(0);
				}

				// 取得されたPasswordPolicyから各種情報を取出す
				strFixpw_alarm	= Integer.toString(pwp.getFixpw_alarm());
				strImagepw_alarm	= Integer.toString(pwp.getImagepw_alarm());
			} catch (CommonException ex) {
				// Any failure in the policy lookup abandons the whole search, so an empty return
				// means no query was built.
				ex.printStackTrace();
				return "";
			} catch (Exception ex) {
				ex.printStackTrace();
				return "";
			}
		}

		// 曜日、日付、時間をキャッシュしておく
		Calendar cal           = Calendar.getInstance();
		// One Calendar snapshot feeds every time-based condition, so they all refer to the same
		// instant; MONTH is zero-based, hence the +1.
		int year               = cal.get(Calendar.YEAR);
		int month              = cal.get(Calendar.MONTH) + 1;
		int day                = cal.get(Calendar.DAY_OF_MONTH);
		int hour               = cal.get(Calendar.HOUR_OF_DAY);
		int minute             = cal.get(Calendar.MINUTE);
		int second             = cal.get(Calendar.SECOND);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; both the weekday lock switch and
		// the week-start arithmetic depend on this numbering.
		int crtWday            = cal.get(Calendar.DAY_OF_WEEK);
		// Neither string is zero-padded: month 3, day 5 gives "...-3-5", and 9:05:03 gives
		// "9:5:3".
		String crtDate         = year  + "-" + month    + "-" + day;
		String crtTime         = hour + ":" + minute + ":" + second;

		// SELECT節
		sbSelect.append("select gm.GROUP_NAME,um.USER_ID,um.NAME,um.MAIL,ui.BIRTHDAY,ui.BLOOD,um.POST");
		// The select list is mirrored by the GROUP BY list below, so a column added here must be
		// added there too. um.ATTACK_LOCK gets an alias because li.ATTACK_LOCK is also selected.
		// The five tables in FROM are joined implicitly; their join conditions sit in the fixed
		// WHERE part.
		sbSelect.append(",um.BELONG,um.GSB_LEVEL,um.ISB_GROUP,um.GROUP_ID,um.KIND");
		sbSelect.append(",ui.RUBY,ui.EMPLOYEE_NUM,ui.EXT_NUM,ui.INPUT_DATE,ui.OTHER1,ui.OTHER2,ui.OTHER3,ui.OTHER4");
		sbSelect.append(",um.ADMIN,um.SUB_ADMIN,um.GROUP_MANAGER,um.ATTACK_LOCK as ATTACK_LOCK_PRIVILEGE");
		sbSelect.append(",um.DATE_LOCK,um.SHOW_INFO,um.AUDIT,um.SUB_AUDIT");
		sbSelect.append(",li.FORCED,li.TIME_LOCK_START,li.TIME_LOCK_END,li.DATE_LOCK_START,li.DATE_LOCK_END");
		sbSelect.append(",li.WDAY_LOCK_SUN,li.WDAY_LOCK_MON,li.WDAY_LOCK_TUE,li.WDAY_LOCK_WED,li.WDAY_LOCK_THU,li.WDAY_LOCK_FRI,li.WDAY_LOCK_SAT");
		sbSelect.append(",li.ATTACK_FLAG,li.ATTACK_NUM,li.ATTACK_LOCK,li.ALERT,li.ACCESS_FLAG,li.ACCESS_NUM,li.CONFIRMATION_TIMES,li.INVALID_FLAG");
		sbSelect.append(",al.LOGIN_ID,al.METHOD,al.LAST_LOGIN_DATE,al.SETUP_DATE,al.VALID_TERM,al.IMAGE_FLAG");

		// FROM節
		sbFrom.append(" from groupmaster gm,usermaster um,alias al,lock_info li,user_info ui");

		// GROUP BY節
		sbGroupby.append(" group by gm.GROUP_NAME,um.USER_ID,um.NAME,um.MAIL,ui.BIRTHDAY,ui.BLOOD,um.POST");
		// Grouping on every selected column collapses duplicate joined rows into one each.
		sbGroupby.append(",um.BELONG,um.GSB_LEVEL,um.ISB_GROUP,um.GROUP_ID,um.KIND");
		sbGroupby.append(",ui.RUBY,ui.EMPLOYEE_NUM,ui.EXT_NUM,ui.INPUT_DATE,ui.OTHER1,ui.OTHER2,ui.OTHER3,ui.OTHER4");
		sbGroupby.append(",um.ADMIN,um.SUB_ADMIN,um.GROUP_MANAGER,um.ATTACK_LOCK,um.DATE_LOCK,um.SHOW_INFO,um.AUDIT,um.SUB_AUDIT");
		sbGroupby.append(",li.FORCED,li.TIME_LOCK_START,li.TIME_LOCK_END,li.DATE_LOCK_START,li.DATE_LOCK_END");
		sbGroupby.append(",li.WDAY_LOCK_SUN,li.WDAY_LOCK_MON,li.WDAY_LOCK_TUE,li.WDAY_LOCK_WED,li.WDAY_LOCK_THU,li.WDAY_LOCK_FRI,li.WDAY_LOCK_SAT");
		sbGroupby.append(",li.ATTACK_FLAG,li.ATTACK_NUM,li.ATTACK_LOCK,li.ALERT,li.ACCESS_FLAG,li.ACCESS_NUM,li.CONFIRMATION_TIMES,li.INVALID_FLAG");
		sbGroupby.append(",al.LOGIN_ID,al.METHOD,al.LAST_LOGIN_DATE,al.SETUP_DATE,al.VALID_TERM,al.IMAGE_FLAG");

		// ORDER BY節
		sbOrderby.append(createOrderByQuery());

		// WHEHERの条件式（固定）
		sbWhereStatic.append(" where (");
		// The fixed part drops rows with ADMIN or AUDIT set to '1', and any row marked deleted in
		// one of the five tables.
		sbWhereStatic.append("(um.ADMIN!='1' and um.AUDIT!='1')");// 管理者、監査者を除く
		sbWhereStatic.append(" and (gm.DELETE_FLAG!='1')");
		sbWhereStatic.append(" and (um.DELETE_FLAG!='1')");
		sbWhereStatic.append(" and (al.DELETE_FLAG!='1')");
		sbWhereStatic.append(" and (li.DELETE_FLAG!='1')");
		sbWhereStatic.append(" and (ui.DELETE_FLAG!='1')");

		// パスワードポリシー画面の場合、ParentGroupを除外する
		if (extractType != null && extractType.equals("PWP")) {
			// This parseInt is outside the try block, so a non-numeric login group ID throws to
			// the caller here and at the check below.
			if (login_GroupID ==null || Integer.parseInt(login_GroupID) <= 100) {
				sbWhereStatic.append(" and ((um.GROUP_ID is null) or (um.GROUP_ID<=100))");
			}
		}

		// ParentGroupの場合
		if(login_GroupID!=null && Integer.parseInt(login_GroupID) >= 100) {
			sbWhereStatic.append(" and (um.GROUP_ID=");
			sbWhereStatic.append(login_GroupID);
			sbWhereStatic.append(")");
		}

		// LA
		sbWhereStatic.append(" and (um.KIND=");
		// login_Kind is appended verbatim, without quotes or escaping, so it must already be a
		// usable SQL value.
		sbWhereStatic.append(login_Kind);
		sbWhereStatic.append(")");

		// 結合条件
		sbWhereStatic.append(" and (um.USER_ID=al.USER_ID)");
		// Each table is joined on both USER_ID and GROUP_ID, so rows pair up only within one user
		// in one group.
		sbWhereStatic.append(" and (um.USER_ID=li.USER_ID)");
		sbWhereStatic.append(" and (um.USER_ID=ui.USER_ID)");

		sbWhereStatic.append(" and (um.GROUP_ID=gm.GROUP_ID)");
		sbWhereStatic.append(" and (um.GROUP_ID=al.GROUP_ID)");
		sbWhereStatic.append(" and (um.GROUP_ID=li.GROUP_ID)");
		sbWhereStatic.append(" and (um.GROUP_ID=ui.GROUP_ID)");
		sbWhereStatic.append(")");

		// ユーザーID
		Vector vecUser1 = new Vector();
		StringBuffer sbUser1 = new StringBuffer();

		// ログインIDが未指定の場合のみ、ユーザーIDで検索する
		if((user_ID != null && !user_ID.equals("")) && (login_ID==null || login_ID.equals(""))) {
			// LIKE preparation shared by every text field. After SQLEscape, backslashes are
			// doubled first, so the backslashes added for _ and % are not doubled again; then _
			// and % get escaping backslashes, and * becomes the % wildcard last so it stays
			// unescaped. Example: "ab_c*" becomes ab\\_c%.
			String temp = Utilities.SQLEscape(user_ID);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// ID
			if(!temp.endsWith("%")) {
				vecUser1.addElement("(um.USER_ID like '"+temp+"%')");
			} else {
				vecUser1.addElement("(um.USER_ID like '"+temp+"')");
			}
		}

		// At most one element is ever added to this vector, so no connector is needed between
		// elements.
		Enumeration enuUser1 = vecUser1.elements();
		if(enuUser1.hasMoreElements()) {
			sbUser1.append((String)enuUser1.nextElement());
		}
		while(enuUser1.hasMoreElements()) {
			sbUser1.append((String)enuUser1.nextElement());
		}

		if(!sbUser1.toString().equals("")) {
			vecWhere.addElement(sbUser1.toString());
		}

		// ユーザー情報
		Vector vecUser2 = new Vector();
		StringBuffer sbUser2 = new StringBuffer();

		// Each field below follows the same escaping and prefix rule as the user ID, and every one
		// that is non-empty adds its own condition.
		if((name != null && !name.equals(""))) {
			String temp = Utilities.SQLEscape(name);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// 名前
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(um.NAME like '"+temp+"%')");
			} else {
				vecUser2.addElement("(um.NAME like '"+temp+"')");
			}
		}

		if((ruby != null && !ruby.equals(""))) {
			String temp = Utilities.SQLEscape(ruby);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// フリガナ
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(ui.RUBY like '"+temp+"%')");
			} else {
				vecUser2.addElement("(ui.RUBY like '"+temp+"')");
			}
		}

		if((employee_num != null && !employee_num.equals(""))) {
			String temp = Utilities.SQLEscape(employee_num);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// 社員番号
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(ui.EMPLOYEE_NUM like '"+temp+"%')");
			} else {
				vecUser2.addElement("(ui.EMPLOYEE_NUM like '"+temp+"')");
			}
		}

		if((post != null && !post.equals(""))) {
			String temp = Utilities.SQLEscape(post);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// 役職
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(um.POST like '"+temp+"%')");
			} else {
				vecUser2.addElement("(um.POST like '"+temp+"')");
			}
		}

		if((belong != null && !belong.equals(""))) {
			String temp = Utilities.SQLEscape(belong);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// 所属
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(um.BELONG like '"+temp+"%')");
			} else {
				vecUser2.addElement("(um.BELONG like '"+temp+"')");
			}
		}

		if((other1 != null && !other1.equals(""))) {
			String temp = Utilities.SQLEscape(other1);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// 予備1
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(ui.OTHER1 like '"+temp+"%')");
			} else {
				vecUser2.addElement("(ui.OTHER1 like '"+temp+"')");
			}
		}

		if((other2 != null && !other2.equals(""))) {
			String temp = Utilities.SQLEscape(other2);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// 予備2
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(ui.OTHER2 like '"+temp+"%')");
			} else {
				vecUser2.addElement("(ui.OTHER2 like '"+temp+"')");
			}
		}

		if((other3 != null && !other3.equals(""))) {
			String temp = Utilities.SQLEscape(other3);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// 予備3
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(ui.OTHER3 like '"+temp+"%')");
			} else {
				vecUser2.addElement("(ui.OTHER3 like '"+temp+"')");
			}
		}

		if((other4 != null && !other4.equals(""))) {
			String temp = Utilities.SQLEscape(other4);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");

			// 予備4
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(ui.OTHER4 like '"+temp+"%')");
			} else {
				vecUser2.addElement("(ui.OTHER4 like '"+temp+"')");
			}
		}

		// Group ID is an exact, quoted match with no wildcard handling.
		if(group_ID != null && !group_ID.equals("")) {
			vecUser2.addElement("(um.GROUP_ID='"+Utilities.SQLEscape(group_ID)+"')");
		}

		if(mail != null && !mail.equals("")) {
			String temp = Utilities.SQLEscape(mail);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");
			// メール
			if(!temp.endsWith("%")) {
				vecUser2.addElement("(um.MAIL like '"+temp+"%')");
			} else {
				vecUser2.addElement("(um.MAIL like '"+temp+"')");
			}
		}

		// Conditions in this section are joined by the user-info connector; e.g. name "a" and mail
		// "b" with "and" give (um.NAME like 'a%') and (um.MAIL like 'b%').
		Enumeration enuUser2 = vecUser2.elements();
		if(enuUser2.hasMoreElements()) {
			sbUser2.append((String)enuUser2.nextElement());
		}
		while(enuUser2.hasMoreElements()) {
			sbUser2.append(" "+toLogicalOperator(switch_User_Info)+" ");
			sbUser2.append((String)enuUser2.nextElement());
		}

		if(!sbUser2.toString().equals("")) {
			vecWhere.addElement(sbUser2.toString());
		}

		// アカウントロック情報
		Vector vecLock = new Vector();
		StringBuffer sbLock = new StringBuffer();

		// Lock-status conditions test the current state; the time and date checks compare against
		// crtTime and crtDate from the snapshot.
		if(lock_Force != null && !lock_Force.equals("")) {// 強制ロック
			vecLock.addElement("(li.FORCED='1')");
		}
		if(lock_Time != null && !lock_Time.equals("")) {// 利用時間外
			// （TIME_LOCK_START>現在時刻 または TIME_LOCK_END<現在時刻）
			vecLock.addElement("(li.TIME_LOCK_START>'"+crtTime+"'"+" or li.TIME_LOCK_END<'"+crtTime+"')");
		}
		if(lock_Date != null && !lock_Date.equals("")) {// 有効期限外
			// （DATE_LOCK_START>現在日付 または DATE_LOCK_END<現在日付）
			vecLock.addElement("(li.DATE_LOCK_START>'"+crtDate+"'"+" or li.DATE_LOCK_END<'"+crtDate+"')");
		}
		// Only the column for today's weekday is tested; e.g. crtWday 4 checks WDAY_LOCK_WED.
		if(lock_Wday != null && !lock_Wday.equals("")) {// 利用曜日外
			switch(crtWday) {
				case 1:
					vecLock.addElement("(li.WDAY_LOCK_SUN='1')");
					break;
				case 2:
					vecLock.addElement("(li.WDAY_LOCK_MON='1')");
					break;
				case 3:
					vecLock.addElement("(li.WDAY_LOCK_TUE='1')");
					break;
				case 4:
					vecLock.addElement("(li.WDAY_LOCK_WED='1')");
					break;
				case 5:
					vecLock.addElement("(li.WDAY_LOCK_THU='1')");
					break;
				case 6:
					vecLock.addElement("(li.WDAY_LOCK_FRI='1')");
					break;
				case 7:
					vecLock.addElement("(li.WDAY_LOCK_SAT='1')");
					break;
			}
		}
		if(lock_Attack != null && !lock_Attack.equals("")) {// 連続ログイン失敗
			vecLock.addElement("(li.ATTACK_LOCK='1')");
		}
		if(lock_Access != null && !lock_Access.equals("")) {// アクセス数超過
			// The access limit counts as reached only where ACCESS_FLAG is '1' and ACCESS_NUM
			// equals CONFIRMATION_TIMES.
			vecLock.addElement("((li.ACCESS_FLAG='1') and (li.ACCESS_NUM=li.CONFIRMATION_TIMES))");
		}

		// Lock-status conditions are joined by switch_Lock.
		Enumeration enuLock = vecLock.elements();
		if(enuLock.hasMoreElements()) {
			sbLock.append((String)enuLock.nextElement());
		}
		while(enuLock.hasMoreElements()) {
			sbLock.append(" "+toLogicalOperator(switch_Lock)+" ");
			sbLock.append((String)enuLock.nextElement());
		}

		if(!sbLock.toString().equals("")) {
			vecWhere.addElement(sbLock.toString());
		}

		// 特例権限情報
		Vector vecPrivilege = new Vector();
		StringBuffer sbPrivilege = new StringBuffer();

		if(sub_Admin != null && !sub_Admin.equals("")) {// サブ管理者
			vecPrivilege.addElement("(um.SUB_ADMIN='1')");
		}

		// When sub_Admin is also checked, GROUP_MANAGER is matched plainly; otherwise, rows that
		// also have SUB_ADMIN '1' are excluded.
		if(group_Manager != null && !group_Manager.equals("")) {// グループ管理者
			if (sub_Admin != null && !sub_Admin.equals("")) {
				vecPrivilege.addElement("(um.GROUP_MANAGER='1')");
			} else {
				vecPrivilege.addElement("((um.GROUP_MANAGER='1') and (um.SUB_ADMIN!='1'))");
			}
		}

		if(sub_Audit != null && !sub_Audit.equals("")) {// サブ監査者
			vecPrivilege.addElement("(um.SUB_AUDIT='1')");
		}

		// Privilege conditions are always or-ed; no switch field applies here.
		Enumeration enuPrivilege = vecPrivilege.elements();
		if(enuPrivilege.hasMoreElements()) {
			sbPrivilege.append((String)enuPrivilege.nextElement());
		}
		while(enuPrivilege.hasMoreElements()) {
			sbPrivilege.append(" or ");
			sbPrivilege.append((String)enuPrivilege.nextElement());
		}

		if(!sbPrivilege.toString().equals("")) {
			vecWhere.addElement(sbPrivilege.toString());
		}

		// ロック設定情報
		Vector vecLock_Info = new Vector();
		StringBuffer sbLock_Info = new StringBuffer();

		// This section matches users that have a restriction configured, not whether it is active
		// now: time needs both bounds, date either bound, and weekday any day flag.
		if(lock_Info_Time != null && !lock_Info_Time.equals("")) {
			vecLock_Info.addElement("(li.TIME_LOCK_START is not null and li.TIME_LOCK_END is not null)");
		}
		if(lock_Info_Date != null && !lock_Info_Date.equals("")) {
			vecLock_Info.addElement("(li.DATE_LOCK_START is not null or li.DATE_LOCK_END is not null)");
		}
		if(lock_Info_Wday != null && !lock_Info_Wday.equals("")) {
			vecLock_Info.addElement("(li.WDAY_LOCK_SUN='1' or li.WDAY_LOCK_MON='1' or li.WDAY_LOCK_TUE='1'"+
				" or li.WDAY_LOCK_WED='1' or li.WDAY_LOCK_THU='1' or li.WDAY_LOCK_Fri='1' or li.WDAY_LOCK_SAT='1')");
		}
		if(lock_Info_Attack != null && !lock_Info_Attack.equals("")) {
			vecLock_Info.addElement("(li.ATTACK_FLAG='1')");
		}
		if(lock_Info_Access != null && !lock_Info_Access.equals("")) {
			vecLock_Info.addElement("(li.ACCESS_FLAG='1')");
		}
		if(lock_Info_Invalid != null && !lock_Info_Invalid.equals("")) {
			vecLock_Info.addElement("(li.INVALID_FLAG='1')");
		}

		// Lock-setting conditions are joined by switch_Lock_Info.
		Enumeration enuLock_Info = vecLock_Info.elements();
		if(enuLock_Info.hasMoreElements()) {
			sbLock_Info.append((String)enuLock_Info.nextElement());
		}
		while(enuLock_Info.hasMoreElements()) {
			sbLock_Info.append(" "+toLogicalOperator(switch_Lock_Info)+" ");
			sbLock_Info.append((String)enuLock_Info.nextElement());
		}

		if(!sbLock_Info.toString().equals("")) {
			vecWhere.addElement(sbLock_Info.toString());
		}

		// vecWhereの要素からWHEREの条件式を作成
		Enumeration enuWhere = vecWhere.elements();
		// Each section is parenthesised before the and, so an or inside a section cannot bind
		// across sections; for example, two sections give "(A or B) and (C)".
		if(enuWhere.hasMoreElements()) {
			sbWhereDynamic.append("("+(String)enuWhere.nextElement()+")");
		}
		int whereCount = 1;
		while(enuWhere.hasMoreElements()) {
			sbWhereDynamic.append(" and ");
			sbWhereDynamic.append("("+(String)enuWhere.nextElement()+")");
		}

		// Assembled without ORDER BY so the same text can serve as a derived table in the wrapper
		// below.
		sbQuery.append(sbSelect.toString());
		sbQuery.append(sbFrom.toString());
		sbQuery.append(sbWhereStatic.toString());

		// The dynamic part becomes one more and-ed group after the fixed WHERE; with no
		// conditions, the fixed part applies alone.
		if(sbWhereDynamic.length()!=0) {
			sbQuery.append(" and (");
			sbQuery.append(sbWhereDynamic.toString());
			sbQuery.append(")");
		}
		sbQuery.append(sbGroupby.toString());

		// Each flag is true for any non-empty value; flagLoginDate needs all three date parts.
		boolean flagLoginID      = (login_ID != null && !login_ID.equals(""));
		boolean flagFixPW        = (fixpw != null && !fixpw.equals(""));
		boolean flagImagePW      = (imagepw != null && !imagepw.equals(""));
		boolean flagAlarm        = (alarm != null && !alarm.equals(""));
		boolean flagExpire       = (expire != null && !expire.equals(""));
		boolean flagLoginSelect  = (login_select != null && !login_select.equals(""));
		boolean flagLoginDate    = ((login_year != null && !login_year.equals(""))
		                            && (login_month != null && !login_month.equals(""))
		                            && (login_day != null && !login_day.equals("")));

		// alias側の条件がある場合は、検索結果をaliasの抽出結果と結合する
		if (flagLoginID || flagFixPW || flagImagePW || flagAlarm || flagExpire || flagLoginDate || flagLoginSelect) {
			// The wrapper reuses the inner select list and ORDER BY, re-pointed at ta. The inner
			// query becomes ta, the alias filter becomes tb, and the two are matched on USER_ID
			// and GROUP_ID.
			StringBuffer sbWrapQuery         = new StringBuffer(); // 検索クエリ
			String strWrapSelect             = sbSelect.toString(); // SELECT節
			String strWrapFrom               = null; // FROM節
			StringBuffer sbWrapFrom          = new StringBuffer(); // FROM節
			String strWrapWhere              = " where ta.USER_ID = tb.USER_ID and ta.GROUP_ID = tb.GROUP_ID"; // WHERE節
			String strWrapOrderby               = sbOrderby.toString(); // ORDER BY

			// Prefixes are replaced by ta because, outside the derived table, only its column
			// names are visible; e.g. "um.USER_ID" becomes "ta.USER_ID". The later ATTACK_LOCK
			// rewrite is needed because the derived table exposes the usermaster column only as
			// ATTACK_LOCK_PRIVILEGE, while ta.ATTACK_LOCK now names the lock_info column.
			strWrapSelect    = Utilities.substitute(strWrapSelect, "sgr", "ta");
			strWrapSelect    = Utilities.substitute(strWrapSelect, "alv", "ta");
			strWrapSelect    = Utilities.substitute(strWrapSelect, "um",  "ta");
			strWrapSelect    = Utilities.substitute(strWrapSelect, "al",  "ta");
			strWrapSelect    = Utilities.substitute(strWrapSelect, "li",  "ta");
			strWrapSelect    = Utilities.substitute(strWrapSelect, "gm",  "ta");
			strWrapSelect    = Utilities.substitute(strWrapSelect, "ui",  "ta");
			strWrapOrderby   = Utilities.substitute(strWrapOrderby, "sgr", "ta");
			strWrapOrderby   = Utilities.substitute(strWrapOrderby, "alv", "ta");
			strWrapOrderby   = Utilities.substitute(strWrapOrderby, "um",  "ta");
			strWrapOrderby   = Utilities.substitute(strWrapOrderby, "al",  "ta");
			strWrapOrderby   = Utilities.substitute(strWrapOrderby, "li",  "ta");
			strWrapOrderby   = Utilities.substitute(strWrapOrderby, "gm",  "ta");
			strWrapOrderby   = Utilities.substitute(strWrapOrderby, "ui",  "ta");

			// ATTACK_LOCKをATTACK_LOCK_PRIVILEGEへ修正
			strWrapSelect   = Utilities.substitute(strWrapSelect, "ta.ATTACK_LOCK as ATTACK_LOCK_PRIVILEGE,",
														"ta.ATTACK_LOCK_PRIVILEGE,");

			// WHEHERの条件式（可変）
			StringBuffer sbAliasWhereDynamic = new StringBuffer();
			// vecAliasWhere is the alias-side counterpart of vecWhere, and its sections are and-ed
			// the same way.
			Vector vecAliasWhere = new Vector();

			// ログインID、ユーザーID
			Vector vecAlias = new Vector();
			StringBuffer sbAlias = new StringBuffer();

			// ログインID
			if((login_ID != null && !login_ID.equals(""))) {
				// Column names here are unprefixed because they refer to the alias table directly
				// inside the tb subquery.
				String temp = Utilities.SQLEscape(login_ID);
				temp = Utilities.substitute(temp, "\\", "\\\\");
				temp = Utilities.substitute(temp, "_", "\\\\_");
				temp = Utilities.substitute(temp, "%", "\\\\%");
				temp = Utilities.substitute(temp, "*", "%");

				if(!temp.endsWith("%")) {
					vecAlias.addElement("(LOGIN_ID like '"+temp+"%')");
				} else {
					vecAlias.addElement("(LOGIN_ID like '"+temp+"')");
				}
			}

			// ID
			if((user_ID != null && !user_ID.equals(""))) {
				// Here the user ID is added whether or not a login ID was given, and it is
				// combined with the login ID by switch_User.
				String temp = Utilities.SQLEscape(user_ID);
				temp = Utilities.substitute(temp, "\\", "\\\\");
				temp = Utilities.substitute(temp, "_", "\\\\_");
				temp = Utilities.substitute(temp, "%", "\\\\%");
				temp = Utilities.substitute(temp, "*", "%");

				if(!temp.endsWith("%")) {
					vecAlias.addElement("(USER_ID like '"+temp+"%')");
				} else {
					vecAlias.addElement("(USER_ID like '"+temp+"')");
				}
			}

			Enumeration enuAlias = vecAlias.elements();
			if(enuAlias.hasMoreElements()) {
				sbAlias.append((String)enuAlias.nextElement());
			}
			while(enuAlias.hasMoreElements()) {
				sbAlias.append(" "+toLogicalOperator(switch_User)+" ");
				sbAlias.append((String)enuAlias.nextElement());
			}

			if(!sbAlias.toString().equals("")) {
				vecAliasWhere.addElement(sbAlias.toString());
			}

			// パスワードの種類
			Vector vecPwKind = new Vector();
			StringBuffer sbPwKind = new StringBuffer();
			// The fixed-password box tests IMAGE_FLAG '1' and the image-password box tests '0';
			// with both checked, they are or-ed, so either kind matches.
			if(flagFixPW) {// 固定ＰＷ
				vecPwKind.addElement("(IMAGE_FLAG='1')");
			}
			if(flagImagePW) {// イメージＰＷ
				vecPwKind.addElement("(IMAGE_FLAG='0')");
			}
			Enumeration enuPwKind = vecPwKind.elements();
			if(enuPwKind.hasMoreElements()) {
				sbPwKind.append((String)enuPwKind.nextElement());
			}
			while(enuPwKind.hasMoreElements()) {
				sbPwKind.append(" or ");
				sbPwKind.append((String)enuPwKind.nextElement());
			}

			if(!sbPwKind.toString().equals("")) {
				vecAliasWhere.addElement(sbPwKind.toString());
			}

			// アラーム
			Vector vecFixpw = new Vector();
			StringBuffer sbFixpw = new StringBuffer();

			long nowTime = System.currentTimeMillis();
			// java.sql.Timestamp text has the form yyyy-mm-dd hh:mm:ss with fractional seconds,
			// giving a timestamp literal for the comparisons.
			String strNowTime = new java.sql.Timestamp(nowTime).toString();

			Calendar calAlarm;
			calAlarm = Calendar.getInstance();
			// The cutoff is the last millisecond of the day that lies the policy's number of days
			// ahead; the default lenient Calendar rolls a day past the month's end into the next
			// month. Example: a window of 7 gives 23:59:59.999 seven days from today.
			calAlarm.set(Calendar.MILLISECOND, 999);
			calAlarm.set(calAlarm.get(Calendar.YEAR),
			             calAlarm.get(Calendar.MONTH),
			             calAlarm.get(Calendar.DAY_OF_MONTH) + Integer.parseInt(strFixpw_alarm),
			             23,
			             59,
			             59);
			long longFixpw_alarm = calAlarm.getTime().getTime();
			String strLongFixpw_alarm = new java.sql.Timestamp(longFixpw_alarm).toString();

			// Same computation, using the image-password window.
			calAlarm = Calendar.getInstance();
			calAlarm.set(Calendar.MILLISECOND, 999);
			calAlarm.set(calAlarm.get(Calendar.YEAR),
			             calAlarm.get(Calendar.MONTH),
			             calAlarm.get(Calendar.DAY_OF_MONTH) + Integer.parseInt(strImagepw_alarm),
			             23,
			             59,
			             59);
			long longImagepw_alarm = calAlarm.getTime().getTime();
			String strLongImagepw_alarm = new java.sql.Timestamp(longImagepw_alarm).toString();

			// Near expiry means VALID_TERM differs from SETUP_DATE, is still in the future, and
			// falls within the window chosen by IMAGE_FLAG.
			if(flagAlarm) {// 期限切れ間近
				vecFixpw.addElement(
				  "( (VALID_TERM!=SETUP_DATE) and (VALID_TERM>'"+strNowTime+"') and ( "
				  +"( (IMAGE_FLAG='1') and (VALID_TERM<='"+strLongFixpw_alarm+"') )"
				  +" or "
				  +"( (IMAGE_FLAG='0') and (VALID_TERM<='"+strLongImagepw_alarm+"') ) ))");
			}
			// Expired means VALID_TERM has already passed, again skipping rows where it equals
			// SETUP_DATE.
			if(flagExpire) {// 期限切れ
				vecFixpw.addElement("((VALID_TERM!=SETUP_DATE) and (VALID_TERM<'"+strNowTime+"'))");
			}
			// Near expiry and expired are or-ed, so checking both matches either one.
			Enumeration enuFixpw = vecFixpw.elements();
			if(enuFixpw.hasMoreElements()) {
				sbFixpw.append((String)enuFixpw.nextElement());
			}
			while(enuFixpw.hasMoreElements()) {
				sbFixpw.append(" or ");
				sbFixpw.append((String)enuFixpw.nextElement());
			}
			if(!sbFixpw.toString().equals("")) {
				vecAliasWhere.addElement(sbFixpw.toString());
			}

			// ログイン
			Vector vecLogin = new Vector();
			StringBuffer sbLogin = new StringBuffer();

			// 日付を指定
			if(flagLoginDate) {
				// Matches users whose last login is before midnight at the start of the given day;
				// this takes priority over login_select. The parts are SQL-escaped but otherwise
				// used as typed, without padding.
				vecLogin.addElement("(LAST_LOGIN_DATE<'" + Utilities.SQLEscape(login_year) + "-" + Utilities.SQLEscape(login_month) + "-" + Utilities.SQLEscape(login_day) + " 00:00:00')");
			} else if (flagLoginSelect) {
				// Option 1 cuts off at the start of today.
				if (login_select.equals("1")) {// 今日ログインしていない
					vecLogin.addElement("(LAST_LOGIN_DATE<'" + crtDate + " 00:00:00')");
				} else if (login_select.equals("2")) {// 昨日ログインしていない
					Calendar yesterday = Calendar.getInstance();
					// The lenient Calendar normalises day 0: on the 1st of month 3, day-1 gives 0,
					// which becomes the last day of month 2.
					yesterday.set(year, (month-1), (day-1));

					StringBuffer sbYesterday = new StringBuffer();
					sbYesterday.append("(LAST_LOGIN_DATE<'");
					sbYesterday.append(yesterday.get(Calendar.YEAR));
					sbYesterday.append("-");
					sbYesterday.append(yesterday.get(Calendar.MONTH) + 1);
					sbYesterday.append("-");
					sbYesterday.append(yesterday.get(Calendar.DAY_OF_MONTH));
					sbYesterday.append(" 00:00:00')");
					vecLogin.addElement(new String(sbYesterday));
				} else if (login_select.equals("3")) {// 今週ログインしていない (日曜日から)
					Calendar sunday = Calendar.getInstance();
					// crtWday is 1 on Sunday, so going back crtWday-1 days lands on this week's
					// Sunday: on a Wednesday the 10th (crtWday 4), the cutoff is the 7th.
					sunday.set(year, (month-1), (day-(crtWday-1)));

					StringBuffer sbSunday = new StringBuffer();
					sbSunday.append("(LAST_LOGIN_DATE<'");
					sbSunday.append(sunday.get(Calendar.YEAR));
					sbSunday.append("-");
					sbSunday.append(sunday.get(Calendar.MONTH) + 1);
					sbSunday.append("-");
					sbSunday.append(sunday.get(Calendar.DAY_OF_MONTH));
					sbSunday.append(" 00:00:00')");
					vecLogin.addElement(new String(sbSunday));
				} else if (login_select.equals("4")) {// 先週ログインしていない (先週の日曜日から)
					Calendar sunday = Calendar.getInstance();
					// Going back seven more days reaches the previous Sunday; a Wednesday the 10th
					// gives day 0, which becomes the previous month's last day.
					sunday.set(year, (month-1), (day-(crtWday-1)-7));

					StringBuffer sbSunday = new StringBuffer();
					sbSunday.append("(LAST_LOGIN_DATE<'");
					sbSunday.append(sunday.get(Calendar.YEAR));
					sbSunday.append("-");
					sbSunday.append(sunday.get(Calendar.MONTH) + 1);
					sbSunday.append("-");
					sbSunday.append(sunday.get(Calendar.DAY_OF_MONTH));
					sbSunday.append(" 00:00:00')");
					vecLogin.addElement(new String(sbSunday));
				} else if (login_select.equals("5")) {// 今月ログインしていない
					Calendar firstday = Calendar.getInstance();
					// Option 5 cuts off at the first day of the current month.
					firstday.set(year, (month-1), 1);

					StringBuffer sbFirstday = new StringBuffer();
					sbFirstday.append("(LAST_LOGIN_DATE<'");
					sbFirstday.append(firstday.get(Calendar.YEAR));
					sbFirstday.append("-");
					sbFirstday.append(firstday.get(Calendar.MONTH) + 1);
					sbFirstday.append("-");
					sbFirstday.append(firstday.get(Calendar.DAY_OF_MONTH));
					sbFirstday.append(" 00:00:00')");
					vecLogin.addElement(new String(sbFirstday));
				} else if (login_select.equals("6")) {// 先月ログインしていない
					Calendar firstday = Calendar.getInstance();
					// In month 1, month-1-1 is -1, which the lenient Calendar turns into month 12
					// of the previous year.
					firstday.set(year, (month-1-1), 1);

					StringBuffer sbFirstday = new StringBuffer();
					sbFirstday.append("(LAST_LOGIN_DATE<'");
					sbFirstday.append(firstday.get(Calendar.YEAR));
					sbFirstday.append("-");
					sbFirstday.append(firstday.get(Calendar.MONTH) + 1);
					sbFirstday.append("-");
					sbFirstday.append(firstday.get(Calendar.DAY_OF_MONTH));
					sbFirstday.append(" 00:00:00')");
					vecLogin.addElement(new String(sbFirstday));
				} else if (login_select.equals("7")) {// 一度もログインしていない
					// Option 7 tests equality with one fixed LAST_LOGIN_DATE value instead of a
					// cutoff; any other login_select value adds no condition.
					vecLogin.addElement("(LAST_LOGIN_DATE='1970/01/01 09:00:00')");
				}
			}
			Enumeration enuLogin = vecLogin.elements();
			if(enuLogin.hasMoreElements()) {
				sbLogin.append((String)enuLogin.nextElement());
			}
			// The branches above add at most one login condition, so this or is never reached.
			while(enuLogin.hasMoreElements()) {
				sbLogin.append(" or ");
				sbLogin.append((String)enuLogin.nextElement());
			}
			if(!sbLogin.toString().equals("")) {
				vecAliasWhere.addElement(sbLogin.toString());
			}

			// vecAliasWhereの要素からWHEREの条件式を作成
			Enumeration enuAliasWhere = vecAliasWhere.elements();
			// Same parenthesise-then-and rule as the inner WHERE.
			if(enuAliasWhere.hasMoreElements()) {
				sbAliasWhereDynamic.append("("+(String)enuAliasWhere.nextElement()+")");
			}
			int aliasWhereCount = 1;
			while(enuAliasWhere.hasMoreElements()) {
				sbAliasWhereDynamic.append(" and ");
				sbAliasWhereDynamic.append("("+(String)enuAliasWhere.nextElement()+")");
			}

			// FROM節
			sbWrapFrom.append(" from (");
			// The outer FROM pairs the whole inner query, as ta, with tb, which lists the USER_ID
			// and GROUP_ID pairs in alias that meet the alias conditions and are not deleted.
			sbWrapFrom.append(sbQuery.toString());
			sbWrapFrom.append(") as ta");

			// aliasから条件に合うユーザーを抽出
			sbWrapFrom.append(",(");
			// Grouping makes each pair appear once, so a user with several matching alias rows is
			// not multiplied in the join.
			sbWrapFrom.append("select USER_ID,GROUP_ID from alias where (");
			sbWrapFrom.append(sbAliasWhereDynamic.toString());
			sbWrapFrom.append(") and (DELETE_FLAG!='1')");
			sbWrapFrom.append(" group by USER_ID,GROUP_ID");
			sbWrapFrom.append(") as tb");

			strWrapFrom = sbWrapFrom.toString();

			sbWrapQuery.append(strWrapSelect);
			sbWrapQuery.append(strWrapFrom);
			sbWrapQuery.append(strWrapWhere);
			// ORDER BY is applied only to the outer query, using the ta prefixes.
			sbWrapQuery.append(strWrapOrderby);

			return sbWrapQuery.toString();
		}

		// Without alias conditions, the ORDER BY goes straight onto the inner query.
		sbQuery.append(sbOrderby.toString());

		return sbQuery.toString();
	}

}
