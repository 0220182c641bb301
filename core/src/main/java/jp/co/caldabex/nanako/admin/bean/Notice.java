/*
 * Reads notification settings through a cached query, either the setup_info row or the notice_info
 * row whose NOTICE_ID equals the given type, and renders them as HTML form attributes. Both
 * constructors build htCycleTime from CYCLE_TIME right after the query is set up, and the hour
 * getters read only that table; the other getters read columns directly.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

public class Notice extends CachedBean {
	
	public static final int PROCESS_NOTICE = 1;
	public static final int LOG_NOTICE     = 2;
	public static final int CLUSTER_NOTICE = 3;
	/**
	 * Keys are hour strings; each hour 0 to 23 starts false and turns true when listed in
	 * CYCLE_TIME.
	 */
	public Hashtable htCycleTime;
	
	public Notice() throws Exception {
		super("nanakodb",
				  "select "
				+ "MAIL_FROM,MAIL_ADDRESS,"
				+ "MAIL_FLAG,MAIL_SUBJECT,"
				+ "MAIL_CYCLE,CYCLE_WDAY,"
				+ "CYCLE_DAY,CYCLE_TIME,"
				+ "ALERT_FLAG,ALERT_SUBJECT,"
				+ "ALERT_TIME"
				+ " from setup_info");
		this.htCycleTime = new Hashtable();
		setCycleTime();
	}
	
	public Notice(int type) throws Exception {
		super("nanakodb",
				  "select "
				+ "NOTICE_ID,MAIL_ADDRESS,"
				+ "MAIL_FLAG,MAIL_SUBJECT,"
				+ "MAIL_CYCLE,CYCLE_WDAY,"
				+ "CYCLE_DAY,CYCLE_TIME,"
				+ "ALERT_FLAG,ALERT_SUBJECT,"
				+ "ALERT_TIME,NOTICE_NOTE1,"
				+ "NOTICE_NOTE2,NOTICE_NOTE3,"
				+ "NOTICE_NOTE4"
				+ " from notice_info"
				+ " where NOTICE_ID=" + type
		);
		this.htCycleTime = new Hashtable();
		setCycleTime();
	}

	public void setCycleTime() throws Exception {
		htCycleTime.clear();
		// Seeding all 24 hours first keeps getCycleTime from unboxing a null for any hour in
		// range, even when there is no row.
		for (int i=0;i<24;i++) {
			htCycleTime.put(String.valueOf(i),Boolean.valueOf("FALSE"));
		}
		if (first()) {
			String strCycle_time = getString("CYCLE_TIME");
			if (strCycle_time!=null && !strCycle_time.equals("")) {
				StringTokenizer tknCT = new StringTokenizer(strCycle_time,",");
				String strHour;
	
				// Tokens are stored verbatim, so "3,15" marks hours 3 and 15, but " 15" would land
				// under a key no getter reads.
				while (tknCT.hasMoreTokens()) {
					strHour = tknCT.nextToken();
					htCycleTime.put(strHour,Boolean.valueOf("TRUE"));
				}
			}
		}
	}
	
	public boolean getCycleTime(int iHour) {
		if (iHour>=0 && iHour<=23) {
			Boolean val = (Boolean)htCycleTime.get(String.valueOf(iHour));
			return val.booleanValue();
		} else {
			return false;
		}
	}
	
	public String getCycletimeChecked(int iHour) throws SQLException {
		if (getCycleTime(iHour)) {
			// The leading space lets the result be appended directly inside an HTML tag.
			return " checked";
		} else {
			return "";
		}
	}
	public String getCycletimeSelected(int iHour) throws SQLException {
		if (getCycleTime(iHour)) {
			return " selected";
		} else {
			return "";
		}
	}
	
	public String getMailcycleChecked(int iType) throws SQLException {
		String s = getString("MAIL_CYCLE");
		// A non-numeric MAIL_CYCLE makes Integer.parseInt throw NumberFormatException.
		if ( s != null && !s.equals("") )
			if ( Integer.parseInt(s) == iType )
				return " checked";
			else
				return "";
		else
			return "";
	}

	public String getCyclewdaySelected(int iWday) throws SQLException {
		String s = getString("CYCLE_WDAY");
		if ( s != null && !s.equals("") )
			if ( Integer.parseInt(s) == iWday )
				return " selected";
			else
				return "";
		else
			return "";
	}
	
	public String getCycledaySelected(int iDay) throws SQLException {
		String s = getString("CYCLE_DAY");
		if ( s != null && !s.equals("") )
			if ( Integer.parseInt(s) == iDay )
				return " selected";
			else
				return "";
		else
			return "";
	}
	
	public String getMailAddressForInput() throws SQLException {
		String strMail = getString("MAIL_ADDRESS");
		// Semicolon-separated addresses become one per line for a text area, then are HTML-escaped
		// for embedding in the page.
		strMail = Utilities.substitute(strMail,";","\r\n");
		strMail = Utilities.HTMLEscape(strMail);
		return strMail;
	}
}
