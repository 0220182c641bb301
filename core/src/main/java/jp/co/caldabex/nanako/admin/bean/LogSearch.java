/*
 * Holds the criteria of a log search screen and turns them into one SQL select over the access or
 * operation log. Setters store raw form values. Getters give them back for redisplay, either
 * HTML-escaped or as the "selected"/"checked" markers of the matching option or checkbox.
 * getSearchQuery reads every field and joins the chosen origins, time range, login ID, groups, IP
 * prefix, actions and statuses into a WHERE clause. That clause is ordered by newest time stamp
 * first. All setters must run before getSearchQuery, because that call also rewrites start_date,
 * end_date, start_hour and, for the Vac tables, end_hour.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import jp.co.caldabex.util.Utilities;

public class LogSearch {
	
	/**
	 * All of these hold raw request strings except start_date and end_date, which no setter
	 * touches; getSearchQuery rebuilds them from the year, month and day parts on each call.
	 * start_hour and end_hour use "99" to mean that no hour was chosen.
	 */
	private String	start_date,
									end_date,
									start_date_y,
									start_date_m,
									start_date_d,
									start_hour,
									end_date_y,
									end_date_m,
									end_date_d,
									end_hour,
									server1,
									server2,
									server3,
									admin,
									win,
									login_ID,
									group_ID,
									ip_address,
									disp_cnt;
	
	/**
	 * chkGroup turns on the group filter built from groupList, and setGroupID sets it when given a
	 * non-blank ID.
	 */
	private	boolean	chkGroup,
									switchAllGroup,
									switchSelectGroup;

	/**
	 * When chkGroup is false, a value above 100 still limits results to the IDs in groupList.
	 */
	private	int		login_group_id;
	
	/**
	 * Each entry must print as a whole number, because getSearchQuery trims it and parses it as a
	 * long. An entry that equals the String "100" widens the group filter.
	 */
	private	ArrayList	groupList;

	/**
	 * Index i of this array names the action code that a_Action[i] selects, so the two arrays must
	 * keep the same length and order.
	 */
	public	String strAxsAction[] = { "AA0101", "AA0102", "AA0103", "AA0201",
																		"AA0202", "AA0301", "AA0302", "AA0401",
																		"AA0402", "AA0104", "AA0105"
																	};
	public	String strAxsStatus[] = { "AS0101", "AS0102", "AS0103", "AS0201",
																		"AS0202", "AE0300", "AE0301", "AE0302",
																		"AE0303", "AE0304", "AE0305", "AE0306",
																		"AE0307", "AE0308", "AE0309", "AE0400",
																		"AE0401", "AE0402", "AE0403", "AE0501",
																		"AE0502", "AE0503", "AS0601", "AS0602",
																		"AS0701", "AS0702", "AS0703", "AE0704",
																		"AE0705", "AS0104", "AS0801", "AE0801" };
	/**
	 * A non-empty entry at index i puts code i into the query, but the getters report " checked"
	 * only for the value "ok".
	 */
	private	String	a_Action[] = new String[strAxsAction.length],
									a_Status[] = new String[strAxsStatus.length];

	/**
	 * Paired index by index with o_Action, in the same way as the access arrays; unlike the access
	 * statuses, no operation code stands for a group of others.
	 */
	public	String strOpeAction[] = { "OA0101", "OA0102", "OA0103", "OA0104",
																		"OA0105", "OA0106", "OA0201", "OA0202",
																		"OA0203", "OA0301", "OA0401", "OA0501",
																		"OA0601", "OA0701", "OA0801", "OA0901",
																		"OA0902", "OA0903", "OA0904", "OA0905",
																		"OA1001", "OA1101", "OA1201", "OA1301",
																		"OA1401", "OA1402", "OA1403", "OA1404",
																		"OA1405", "OA1406", "OA1501", "OA1502",
																		"OA1601", "OA1602", "OA1603", "OA1604",
																		"OA1701", "OA1702", "OA1703", "OA1704",
																		"OA1801", "OA1901", "OA1902", "OA1903",
																		"OA2001", "OA2101", "OA2102", "OA2103",
																		"OA2104", "OA2201", "OA2301", "OA2401",
																		"OA2402", "OA2403", "OA2404", "OA2405",
																		"OA2501", "OA2502", "OA2503", "OA2504",
																		"OA2505", "OA2506", "OA2507", "OA2508",
																		"OA2509", "OA2510", "OA2511", "OA2512",
																		"OA2601", "OA2602", "OA2701", "OA2702",
																		"OA2705", "OA2704", "OA2706", "OA2703",
																		"OA2707", "OA2708", "OA2709", "OA2710",
																		"OA2801", "OA1904", "OA2901", "OA2902",
																		"OA2903", "OA2904", "OA2905", "OA3001",
																		"OA0311", "OA2906", "OA2907", "OA2908",
																		"OA2909", "OA3101", "OA3102", "OA3201",
																		"OA0107", "OA3301", "OA3401", "OA3501",
																		"OA3601", "OA3602", "OA3603", "OA3604",
																		"OA3605", "OA3701", "OA3702", "OA3703",
																		"OA3704", "OA3801", "OA3802", "OA3803",
																		"OA3804", "OA3805", "OA3806"
																	};
	public	String strOpeStatus[] = { "OS0101", "OS0102", "OS0103", "OS0201",
																		"OS0202", "OS0203", "OS0301", "OS0302",
																		"OS0303", "OS0304", "OS0305", "OS0306",
																		"OS0307", "OS0308", "OS0309", "OE0401",
																		"OE0402", "OE0403", "OE0404", "OE0405",
																		"OE0501", "OE0502", "OE0503", "OE0504",
																		"OE0505", "OE0506", "OS0310", "OS0311",
																		"OS0312", "OE0406", "OE0507"
																	};
	private	String	o_Action[] = new String[strOpeAction.length],
									o_Status[] = new String[strOpeStatus.length];

	/**
	 * Starts with every flag array filled with "", so no action or status is selected, and with a
	 * page size of "100".
	 */
	public LogSearch()	{
		start_date = "";
		end_date = "";
		start_date_y = "";
		start_date_m = "";
		start_date_d = "";
		start_hour = "99";
		end_date_y = "";
		end_date_m = "";
		end_date_d = "";
		end_hour = "99";
		server1 = "";
		server2 = "";
		server3 = "";
		admin = "";
		win = "";
		login_ID = "";
		group_ID = "";
		login_group_id = 0;
		groupList = new ArrayList();
		ip_address = "";
		disp_cnt = "100";
		chkGroup = false;
		switchAllGroup = true;
		switchSelectGroup = false;
		
		for (int i = 0; i < strAxsAction.length; i++) {
			a_Action[i] = "";
		}
		for (int i = 0; i < strAxsStatus.length; i++) {
			a_Status[i] = "";
		}
		for (int i = 0; i < strOpeAction.length; i++) {
			o_Action[i] = "";
		}
		for (int i = 0; i < strOpeStatus.length; i++) {
			o_Status[i] = "";
		}
	}
	
	public	String	getStart_date_y()	{
		if (start_date_y != null) {
			return(start_date_y);
		} else {
			return("");
		}
	}
	
	public	String	getStart_date_m()	{
		if (start_date_m != null) {
			return(start_date_m);
		} else {
			return("");
		}
	}
	
	public	String	getStart_date_d()	{
		if (start_date_d != null)	{
			return(start_date_d);
		} else {
			return("");
		}
	}
	
	/**
	 * Called once per option of an hour list: it returns "selected" only for the option whose
	 * value equals the stored hour, and "" for every other option or when the hour is null.
	 */
	public	String	getStart_hour(String shour)	{
		if (start_hour != null) {
			if (start_hour.equals(shour)) {
				return("selected");
			} else {
				return("");
			}
		} else {
			return("");
		}
			
	}
	
	public	String	getEnd_date_y()	{
		if (end_date_y != null) {
			return(end_date_y);
		} else {
			return("");
		}
	}
	
	public	String	getEnd_date_m()	{
		if (end_date_m != null) {
			return(end_date_m);
		} else {
			return("");
		}
	}
	
	public	String	getEnd_date_d()	{
		if (end_date_d != null) {
			return(end_date_d);
		} else {
			return("");
		}
	}
	
	public	String	getEnd_hour(String ehour)	{
		if (end_hour != null) {
			if (end_hour.equals(ehour))	{
				return("selected");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}
	
	/**
	 * Returns "checked" only when the stored value is exactly the checkbox value "server1";
	 * getSearchQuery uses the same test to add the AUTH origin.
	 */
	public	String	getServer1()	{
		if (server1 != null) {
			if (server1.equals("server1")) {
				return("checked");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}
	
	public	String	getServer2()	{
		if (server2 != null) {
			if (server2.equals("server2")) {
				return("checked");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}
		
	public	String	getServer3()	{
		if (server3 != null) {
			if (server3.equals("server3")) {
				return("checked");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}

	public	String	getAdmin()	{
		if (admin != null) {
			if (admin.equals("admin")) {
				return("checked");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}

	public	String	getWin()	{
		if (win != null) {
			if (win.equals("win")) {
				return("checked");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}
	
	/**
	 * The HTML-escaped form is only for redisplay; getSearchQuery reads login_ID directly and
	 * applies its own SQL and LIKE escaping.
	 */
	public	String	getLoginID()	{
		if (login_ID != null) {
			return(Utilities.HTMLEscape(login_ID));
		} else {
			return("");
		}
	}

	public	String	getGroupID()	{
		return (group_ID);
	}

	public int getLoginGroupID()
	{
		return this.login_group_id;
	}

	public void setLoginGroupID(int loginGroupID)
	{
		this.login_group_id = loginGroupID;
	}
	public ArrayList getGroupList() {
		return groupList;
	}
	
	public	String	getIp_address()	{
		if (ip_address != null) {
			return(Utilities.HTMLEscape(ip_address));
		} else {
			return("");
		}
	}
	
	/**
	 * A stored "" is escaped and returned as "", so only null falls back to "100".
	 */
	public	String	getDisp_cnt()	{
		if (disp_cnt != null) {
			return(Utilities.HTMLEscape(disp_cnt));
		} else {
			return("100");
		}
	}

	public boolean getChkGroup() {
		return chkGroup;
	}
	public void setChkGroup(boolean b) {
		this.chkGroup = b;
	}
	public boolean getSwitchAllGroup() {
		return switchAllGroup;
	}
	public void setSwitchAllGroup(boolean b) {
		this.switchAllGroup = b;
	}
	public boolean getSwitchSelectGroup() {
		return switchSelectGroup;
	}
	public void setSwitchSelectGroup(boolean b) {
		this.switchSelectGroup = b;
	}

	/**
	 * The string is parsed as an array index, so a non-number throws NumberFormatException and a
	 * number outside 0..10 throws ArrayIndexOutOfBoundsException. The result starts with a space,
	 * unlike getServer1.
	 */
	public	String	getAxsAction(String a_number)	{
		String	strValue;
		strValue = a_Action[Integer.parseInt(a_number)];
		if (strValue != null) {
			if (strValue.equals("ok")) {
				return(" checked");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}

	public	String	getAxsStatus(String a_number)	{
		String	strValue;
		strValue = a_Status[Integer.parseInt(a_number)];
		if (strValue != null) {
			if (strValue.equals("ok")){
				return(" checked");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}
		
	public	String	getOpeAction(String o_number)	{
		String	strValue;
		strValue = o_Action[Integer.parseInt(o_number)];
		if (strValue != null) {
			if (strValue.equals("ok")) {
				return(" checked");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}

	public	String	getOpeStatus(String o_number)	{
		String	strValue;
		strValue = o_Status[Integer.parseInt(o_number)];
		if (strValue != null) {
			if (strValue.equals("ok"))	{
				return(" checked");
			} else {
				return("");
			}
		} else {
			return("");
		}
	}

	/**
	 * table_name picks the table and rules: Access_Log and Operation_Log get a row limit and an
	 * hour-based end, while the two Vac names ignore hours and get no limit. A name matching none
	 * of the four leaves table_flag at 0 and appends no FROM clause. The date parts and end_hour
	 * must not be null here, because equals and parseInt are called on them directly.
	 */
	public	String	getSearchQuery(String table_name)	{
		int table_flag = 0;
		StringBuffer	sbQuery = new StringBuffer();
		StringBuffer	sbWhere	= new StringBuffer();
		StringBuffer	sbOrderby = new StringBuffer();
		Vector	vecOutline = new Vector();
		Vector	vecAction = new Vector();
		Vector	vecStatus = new Vector();
		Vector	vecWhere = new Vector();
		String	searchLoginID = "";
		String	searchIpAddress = "";

		// The date is null only when all three parts are empty; otherwise the parts are joined
		// with dashes as given, even if some are empty.
		if ((start_date_y.equals(""))&&(start_date_m.equals(""))&&(start_date_d.equals((""))))	{
			start_date = null;
		}	else {
			start_date = Utilities.SQLEscape(start_date_y +"-"+ start_date_m+"-"+start_date_d);
		}
		if ((end_date_y.equals(""))&&(end_date_m.equals(""))&&(end_date_d.equals((""))))	{
			end_date = null;
		}	else {
			end_date = Utilities.SQLEscape(end_date_y +"-"+ end_date_m+"-"+end_date_d);
		}
		
		sbQuery.append("select to_char(TIME_STAMP,'yyyy-mm-dd hh24:mi:ss.ms') AS TIME_STAMP ,INFO_ORIGIN,LOGIN_ID,GROUP_ID,IP_ADDRESS,ACTION,STATUS,OTHER");
		sbOrderby.append(" order by TIME_STAMP desc");

		// Flags 0 and 2 both read access_log and flags 1 and 3 both read operation_log; the flag
		// decides the hour, limit and code-list handling below.
		if (table_name.equals("Access_Log")) {
			table_flag = 0;
			sbQuery.append(" from access_log");	
		} else if (table_name.equals("Operation_Log")) {
			table_flag = 1;
			sbQuery.append(" from operation_log");	
		} else if (table_name.equals("Access_LogVac")) {
			table_flag = 2;
			sbQuery.append(" from access_log");
		} else if (table_name.equals("Operation_LogVac")) {
			table_flag = 3;
			sbQuery.append(" from operation_log");
		}
		
		// Each checked origin becomes one equality test, joined with " or ". Only the first one
		// skips the separator, because the buffer is still empty at that point. The whole group is
		// then wrapped in brackets so it binds as one term of the later " and " list.
		StringBuffer info_originSB = new StringBuffer();
		
		if (server1 != null) {
			if (server1.equals("server1")) {
				info_originSB.append("(info_origin = 'AUTH')");
			}
		}

		if (win != null) {
			if (win.equals("win")) {
				if(info_originSB.length() > 0){
					info_originSB.append(" or ");
				}
				info_originSB.append("(info_origin = 'WIN')");
			}
		}
		if (server2 != null) {
			if (server2.equals("server2")) {
				if(info_originSB.length() > 0){
					info_originSB.append(" or ");
				}
				info_originSB.append("(info_origin = 'GSB')");
			}
		}
		if (server3 != null) {
			if (server3.equals("server3")) {
				if(info_originSB.length() > 0){
					info_originSB.append(" or ");
				}
				info_originSB.append("(info_origin = 'ISB')");
			}
		}
		if (admin != null) {
			if (admin.equals("admin")) {
				if(info_originSB.length() > 0){
					info_originSB.append(" or ");
				}
				info_originSB.append("(info_origin = 'ADMIN')");
			}
		}
		if(info_originSB.length() > 0){
			vecOutline.addElement("(" + info_originSB.toString() + ")");
		}
		
		Date curDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuffer sbTime	= new StringBuffer();
		// The end hour is turned into the last full hour before it. For example, end_hour "10"
		// becomes "09" and "15" becomes "14", giving an end of HH:59:59.999 on that hour. With no
		// hour chosen it stays "23", which ends the search at the end of the day.
		String tmpEhour = "23";
		if (table_flag == 0 || table_flag == 1) {
			if (!end_hour.equals("99") && Integer.parseInt(end_hour) - 1 < 10) {
					tmpEhour = "0" + String.valueOf(Integer.parseInt(end_hour) - 1);
			} else if (!end_hour.equals("99")) {
					tmpEhour = String.valueOf(Integer.parseInt(end_hour) - 1);
			}
		} else {
			// The Vac tables always search whole days, so both hours are forced to "99". This
			// changes the stored fields, and getStart_hour and getEnd_hour see the change
			// afterwards.
			start_hour = "99";
			end_hour = "99";
		}
		// The escaped value is written back into start_hour, so each call to getSearchQuery
		// escapes the already escaped field again.
		if (start_hour != null) {
			start_hour = Utilities.SQLEscape(start_hour);
		}
		
		String strEndCon = "";
		// For Access_Log the upper bound defaults to the current time and is lowered to the
		// requested end only when that is earlier. parse stops after the seconds and ignores the
		// trailing ".999", and format writes no milliseconds. A bad date prints a stack trace and
		// keeps the current time.
		if (table_name.equals("Access_Log")) {
			strEndCon = sdf.format(curDate);
			if (end_date != null) {
				try {
					Date inDate = sdf.parse(end_date + " " + tmpEhour + ":59:59.999");
					if (inDate.before(curDate)) {
						strEndCon = sdf.format(inDate);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else {
			// The other tables use the requested end as typed, or no upper bound when no end date
			// is given. strEndCon then stays "" and the branches below drop the upper bound.
			if (end_date != null) {
				if (!end_hour.equals("99")) {
					strEndCon = end_date + " " + tmpEhour + ":59:59.999";
				} else {
					strEndCon = end_date + " 23:59:59.999";
				}
			}
		}
		
		// With both dates set, only the start hour changes the lower bound, because the end hour
		// is already part of strEndCon. For example, start hour "08" and end hour "18" on
		// Operation_Log give >= 'start 08:00:00' and <= 'end 17:59:59.999'.
		if ((start_date != null) && (end_date != null)) {
			if (!start_hour.equals("99") && !end_hour.equals("99")) {
				sbTime.append("(TIME_STAMP >= '" +start_date+ " " +start_hour+ ":00:00') and (TIME_STAMP <= '"+strEndCon+"')");  
			} else if (start_hour.equals("99") && !end_hour.equals("99")) {
				sbTime.append("(TIME_STAMP >= '" +start_date+ " 00:00:00') and (TIME_STAMP <= '"+strEndCon+"')");
			} else if(!start_hour.equals("99") && end_hour.equals("99")) {
				sbTime.append("(TIME_STAMP >= '" +start_date+ " " +start_hour+ ":00:00') and (TIME_STAMP <= '"+strEndCon+"')");
			} else {
				sbTime.append("(TIME_STAMP >= '" +start_date+ " 00:00:00') and (TIME_STAMP <= '"+strEndCon+"')");
			}
		} else if ((start_date != null) && (end_date == null)) {
			// strEndCon is non-empty here only for Access_Log, where it holds the current time, so
			// a start date alone still gets an upper bound on that table.
			if (!strEndCon.equals("")) {
				if (!start_hour.equals("99")) {
					sbTime.append("(TIME_STAMP >= '" +start_date+ " " +start_hour+ ":00:00') and (TIME_STAMP <= '"+strEndCon+"')");
				} else {
					sbTime.append("(TIME_STAMP >= '" +start_date+ " 00:00:00') and (TIME_STAMP <= '"+strEndCon+"')");
				}
			} else {
				if (!start_hour.equals("99")) {
					sbTime.append("(TIME_STAMP >= '" +start_date+ " " +start_hour+ ":00:00')");
				} else {
					sbTime.append("(TIME_STAMP >= '" +start_date+ " 00:00:00')");
				}
			}
		} else if ((start_date == null) && (end_date != null)) {
			if (!end_hour.equals("99")) {
				sbTime.append("(TIME_STAMP <= '"+strEndCon+"')");  
			} else {
				sbTime.append("(TIME_STAMP <= '"+strEndCon+"')");
			}
		} else {
			// With no dates, Access_Log is still limited to rows up to now, and the other tables
			// get no time term.
			if (!strEndCon.equals("")) {
				sbTime.append("(TIME_STAMP <= '"+strEndCon+"')"); 
			}
		}

		if (!sbTime.toString().equals("")) {
			vecOutline.addElement(sbTime.toString());
		}
		
		// The login ID goes through SQL escaping first. Backslash, "_" and "%" are then prefixed
		// with backslashes so LIKE reads them as plain characters, and finally "*" becomes "%" as
		// the user's wildcard. For example, "ab*" is searched as like 'ab%'.
		if(login_ID != null && !login_ID.equals("")) {
			searchLoginID = Utilities.SQLEscape(login_ID);
			searchLoginID = Utilities.substitute(searchLoginID, "\\", "\\\\");
			searchLoginID = Utilities.substitute(searchLoginID, "_", "\\\\_");
			searchLoginID = Utilities.substitute(searchLoginID, "%", "\\\\%");
			searchLoginID = Utilities.substitute(searchLoginID, "*", "%");
			vecOutline.addElement("(login_id like '"+searchLoginID+"')");
		}
		
		// Each group ID is parsed to a long and back, which drops surrounding blanks and leading
		// zeros; " 0205" becomes 205. A non-numeric entry throws NumberFormatException.
		boolean checkHundred = false;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < groupList.size(); i++){
			if(groupList.get(i).equals("100")){
				checkHundred = true;
			}
			sb.append(Long.parseLong(String.valueOf(groupList.get(i)).trim()));
			if(i < groupList.size() - 1){
				sb.append(",");
			}
		}
		// With group "100" chosen, rows with no group or any group up to 100 are also kept. For
		// example, ["100","205"] gives (GROUP_ID in (100,205) or GROUP_ID ISNULL or GROUP_ID <=
		// 100 ). Without "100", rows with a null group are left out explicitly.
		if(chkGroup){
			if(checkHundred){
				vecOutline.addElement("(GROUP_ID in ("+ sb.toString() +") or GROUP_ID ISNULL or GROUP_ID <= 100 )");
			}else{
				vecOutline.addElement("(GROUP_ID NOTNULL) and (GROUP_ID in (" + sb.toString() + "))");
			}
		}else if (login_group_id > 100) {
			vecOutline.addElement("(GROUP_ID in (" + sb.toString() + "))");
		}
		// Both branches add a trailing "%", so the address always matches as a prefix. For
		// example, "192.168" gives like '192.168%'.
		if (ip_address != null && !ip_address.equals("")) {
			searchIpAddress = Utilities.SQLEscape(ip_address);
			searchIpAddress = Utilities.substitute(searchIpAddress, "\\", "\\\\");
			searchIpAddress = Utilities.substitute(searchIpAddress, "_", "\\\\_");
			searchIpAddress = Utilities.substitute(searchIpAddress, "%", "\\\\%");
			searchIpAddress = Utilities.substitute(searchIpAddress, "*", "%");
			if(!searchIpAddress.endsWith("%")) {
				vecOutline.addElement("(ip_address like '"+searchIpAddress+"%')");
			} else {
				vecOutline.addElement("(ip_address like '"+searchIpAddress+"%')");
				
			}
		}
		
		// The origin, time, login, group and IP terms are joined with " and ", so a row must meet
		// every one of them.
		Enumeration	enuOutline = vecOutline.elements();
		StringBuffer	sbOutline = new StringBuffer();
		
		if (enuOutline.hasMoreElements()) {
			sbOutline.append((String)enuOutline.nextElement()); 
		}
		
		while (enuOutline.hasMoreElements()) {
			sbOutline.append(" and ");
			sbOutline.append((String)enuOutline.nextElement()); 
		}

		if (!sbOutline.toString().equals("")) {
			vecWhere.addElement(sbOutline.toString());
		}

		// Flags 0 and 2 read the access code lists and flags 1 and 3 the operation lists. Within
		// each list, checked codes are joined with " or ", so a row needs just one of them.
		if (table_flag == 0 || table_flag == 2) {
			for (int i = 0; i < strAxsAction.length; i++) {
				if (a_Action[i] != null && !a_Action[i].equals("")) {
					vecAction.addElement("(action = '"+strAxsAction[i]+"')");
				}
			}
		
			Enumeration	enuAction = vecAction.elements();
			StringBuffer	sbAction = new StringBuffer();
		
			if (enuAction.hasMoreElements()) {
				sbAction.append((String)enuAction.nextElement()); 
			}
		
			while (enuAction.hasMoreElements()) {
				sbAction.append(" or ");
				sbAction.append((String)enuAction.nextElement()); 
			}
			if (!(sbAction.toString()).equals("")) {
				vecWhere.addElement(sbAction.toString());
			}
		
			for (int i = 0; i < strAxsStatus.length; i++) {
				if (a_Status[i] != null && !a_Status[i].equals("")) {
					// AE0300 and AE0400 stand for the group of error codes listed after them
					if (i == 5) {
						// For example, checking index 5 adds the nine tests for indices 6 through
						// 14 but no test for AE0300 itself. Checking index 15 adds indices 16
						// through 18 in the same way.
						for (int n=6; n<15; n++) {
							vecStatus.addElement("(status = '"+strAxsStatus[n]+"')");
						}
					} else if (i == 15) {
						for (int n=16; n<19; n++) {
							vecStatus.addElement("(status = '"+strAxsStatus[n]+"')");
						}
					} else {
						vecStatus.addElement("(status = '"+strAxsStatus[i]+"')");
					}
				}
			}

			Enumeration	enuStatus = vecStatus.elements();
			StringBuffer	sbStatus = new StringBuffer();

			if (enuStatus.hasMoreElements()) {
				sbStatus.append((String)enuStatus.nextElement()); 
			}

			while (enuStatus.hasMoreElements()) {
				sbStatus.append(" or ");
				sbStatus.append((String)enuStatus.nextElement()); 
			}

			if (!(sbStatus.toString()).equals("")) {
				vecWhere.addElement(sbStatus.toString());
			}
		} else {
			for (int i = 0; i < strOpeAction.length; i++) {
				if (o_Action[i] != null && !o_Action[i].equals("")) {
					vecAction.addElement("(action = '"+strOpeAction[i]+"')");
				}
			}
		
			Enumeration	enuAction = vecAction.elements();
			StringBuffer	sbAction = new StringBuffer();
		
			if (enuAction.hasMoreElements()) {
				sbAction.append((String)enuAction.nextElement()); 
			}
		
			while (enuAction.hasMoreElements()) {
				sbAction.append(" or ");
				sbAction.append((String)enuAction.nextElement()); 
			}
			if (!(sbAction.toString()).equals("")) {
				vecWhere.addElement(sbAction.toString());
			}
			for (int i = 0; i < strOpeStatus.length; i++) {
				if (o_Status[i] != null && !o_Status[i].equals("")) {
					vecStatus.addElement("(status = '"+strOpeStatus[i]+"')");
				}
			}
			
			Enumeration	enuStatus = vecStatus.elements();
			StringBuffer	sbStatus = new StringBuffer();
			
			if (enuStatus.hasMoreElements()) {
				sbStatus.append((String)enuStatus.nextElement()); 
			}
			
			while (enuStatus.hasMoreElements()) {
				sbStatus.append(" or ");
				sbStatus.append((String)enuStatus.nextElement()); 
			}
			if (!(sbStatus.toString()).equals("")) {
				vecWhere.addElement(sbStatus.toString());
			} 
		}

		// Each part is bracketed and the parts are joined with " and ". With checked origins and
		// two checked actions the result reads where ((origins and time)) and ((action = 'A') or
		// (action = 'B')). WHERE is written only if at least one part exists.
		Enumeration enuWhere = vecWhere.elements();
		if (enuWhere.hasMoreElements()) {
			sbQuery.append(" where ");
			sbWhere.append("("+(String)enuWhere.nextElement()+")"); 
		}
		while (enuWhere.hasMoreElements()) {
			sbWhere.append(" and ");
			sbWhere.append("("+(String)enuWhere.nextElement()+")"); 
		}
		
		if (sbWhere.length() != 0) {
			sbQuery.append(sbWhere.toString());
		}
		sbQuery.append(sbOrderby.toString());

		// Only the two non-Vac tables get a limit. A page size cleared to "" through setDisp_cnt
		// falls back to 32000 rows.
		if (table_flag == 0 || table_flag == 1) {
			if (disp_cnt != null && !disp_cnt.equals("")) {
				sbQuery.append(" limit " + Utilities.SQLEscape(disp_cnt));
			} else {
				sbQuery.append(" limit 32000");
			}
		}
		return (sbQuery.toString());
	}
	
	public	void	setStart_date_y(String date_s_y)	{
		this.start_date_y = date_s_y;
	}
	
	public	void	setStart_date_m(String date_s_m)	{
		this.start_date_m = date_s_m;
	}
	
	public	void	setStart_date_d(String date_s_d)	{
		this.start_date_d = date_s_d;
	}
	
	public	void	setStart_hour(String date_s_h)	{
		this.start_hour = date_s_h;
	}
	
	public	void	setEnd_date_y(String date_e_y)	{
		this.end_date_y = date_e_y;
	}
	
	public	void	setEnd_date_m(String date_e_m)	{
		this.end_date_m = date_e_m;
	}
	
	public	void	setEnd_date_d(String date_e_d)	{
		this.end_date_d = date_e_d;
	}
	
	public	void	setEnd_hour(String date_e_h)	{
		this.end_hour = date_e_h;
	}
	
	public	void	setServer1(String s_1)	{
		this.server1 = s_1;
	}
	
	public	void	setServer2(String s_2)	{
		this.server2 = s_2;
	}
	
	public	void	setServer3(String s_3)	{
		this.server3 = s_3;
	}

	public	void	setAdmin(String ad)	{
		this.admin = ad;
	}

	public	void	setWin(String wi)	{
		this.win = wi;
	}

	public	void	setLoginID(String l_id)	{
		this.login_ID = l_id;
	}

	/**
	 * group_ID keeps the value as passed, but groupList receives the trimmed copy. A null or blank
	 * ID leaves both groupList and chkGroup as they were.
	 */
	public	void	setGroupID(String g_id)	{
		this.group_ID = g_id;
		// 画面・コマンドで指定されたグループIDを検索条件（groupList、chkGroup）にする
		if (g_id != null && !g_id.trim().equals("")) {
			this.groupList = new ArrayList();
			this.groupList.add(g_id.trim());
			this.chkGroup = true;
		}
	}
	/**
	 * The list passed in is kept itself, so later changes the caller makes to it show up in the
	 * next query.
	 */
	public void setGroupList(ArrayList g_list){
		this.groupList = g_list;
	}
	public	void	setIp_address(String ip_add)	{
		this.ip_address = ip_add;
	}

	/**
	 * Passing the value through Integer.parseInt normalises it, so "050" is stored as "50", while
	 * a non-number throws NumberFormatException. Null or "" stores "", which later means the 32000
	 * limit.
	 */
	public	void	setDisp_cnt(String disp_count)	{
		if ((disp_count != null) && (!disp_count.equals("")))	{
			this.disp_cnt = String.valueOf(Integer.parseInt(disp_count));
		}	else {
			this.disp_cnt = "";
		}
	}
	
	/**
	 * The index string has the same parsing and range rules as getAxsAction. Any non-empty value
	 * selects the code, but only "ok" is shown as checked.
	 */
	public	void	setAxsAction(String action, String a_num)	{
		this.a_Action[Integer.parseInt(a_num)] = action;
	}
	
	public	void	setAxsStatus(String status, String a_num)	{
		this.a_Status[Integer.parseInt(a_num)] = status;
	}
	
	public	void	setOpeAction(String action, String o_num)	{
		this.o_Action[Integer.parseInt(o_num)] = action;
	}
	
	public	void	setOpeStatus(String status, String o_num)	{
		this.o_Status[Integer.parseInt(o_num)] = status;
	}
	
}
