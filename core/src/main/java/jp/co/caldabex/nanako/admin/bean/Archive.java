package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.util.Utilities;

/**
 * Bean managing data to archive the log
 */
public class Archive {

	/**
	 * Fields start as "" but setters may store null; the getters below map null to "".
	 */
	private String start_date_y = "";			// start year
	private String start_date_m = "";		// start month
	private String start_date_d = "";			// start day
	private String end_date_y   = "";			// end year
	private String end_date_m   = "";		// end month
	private String end_date_d   = "";			// end day
	private String seltable = "";					// log selection

	/**
	 * To get start date
	 * @return start date
	 */
	public String getStartDateFull() {
		// All three parts are needed; any missing part gives "". The start is padded to the first
		// millisecond of the day.
		if (start_date_y.equals("") || start_date_m.equals("") || start_date_d.equals(""))
			return "";
		else {
			StringBuffer sb = new StringBuffer();
			sb.append(start_date_y); sb.append("-");
			sb.append(start_date_m); sb.append("-");
			sb.append(start_date_d); sb.append(" 00:00:00.000");
			return new String(sb);
		}
	}

	/**
	 * To get end date
	 * @return end date
	 */
	public String getEndDateFull() {
		// The end is padded to the last millisecond of the day, e.g. 2020, 1, 31 gives "2020-1-31
		// 23:59:59.999".
		if (end_date_y.equals("") || end_date_m.equals("") || end_date_d.equals(""))
			return "";
		else {
			StringBuffer sb = new StringBuffer();
			sb.append(end_date_y  ); sb.append("-");
			sb.append(end_date_m  ); sb.append("-");
			sb.append(end_date_d  ); sb.append(" 23:59:59.999");
			return new String(sb);
		}
	}

	/**
	 * To get target table name of archive
	 * @return table name
	 */
	public String getTargetTableName() {
		// Only the exact value "Access" picks access_log; anything else, including "", picks
		// operation_log.
		return seltable.equals("Access") ? "access_log" : "operation_log";
	}

	/**
	 * To get start year
	 * @return start year
	 */
	public String getStart_date_y(){
		if ( start_date_y != null ){
			return start_date_y;
		}else{
			return "";
		}
	}

	/**
	 * To get start month
	 * @return start month
	 */
	public String getStart_date_m(){
		if ( start_date_m != null ){
			return start_date_m;
		}else{
			return "";
		}
	}

	/**
	 * To get start day
	 * @return start day
	 */
	public String getStart_date_d(){
		if ( start_date_d != null ){
			return start_date_d;
		}else{
			return "";
		}
	}

	/**
	 * To get end year
	 * @return end year
	 */
	public String getEnd_date_y(){
		if ( end_date_y != null ){
			return end_date_y;
		}else{
			return "";
		}
	}

	/**
	 * To get end month
	 * @return end month
	 */
	public String getEnd_date_m(){
		if ( end_date_m != null ){
			return end_date_m;
		}else{
			return "";
		}
	}

	/**
	 * To get end day
	 * @return end day
	 */
	public String getEnd_date_d(){
		if ( end_date_d != null ){
			return end_date_d;
		}else{
			return "";
		}
	}

	/**
	 * To get if the log table is selected
	 * @return strings if the table is selected
	 */
	public String getSeltable(String tbl){
		if ( seltable != null ){
			if ( seltable.equals(tbl) ){
				// Returns " checked" with a leading space so it can be placed straight into an
				// input tag.
				return " checked";
			}else{
				return "";
			}
		}else{
			return "";
		}
	}

	/**
	 * To create all queries
	 * @param sql_flag table to use
	 * @return result of query
	 */
	public String getCreateQuery(String sql_flag) {

		StringBuffer sbQuery = new StringBuffer();

		String start_date = "";
		String end_date = "";

		// A date is used if any one part is set, unlike getStartDateFull; missing parts leave gaps
		// such as "2020--5".
		if ( ! start_date_y.equals("") || ! start_date_m.equals("") || ! start_date_d.equals("") ) {
			start_date = Utilities.SQLEscape(start_date_y+"-"+start_date_m+"-"+start_date_d);
		}else{
			start_date = null;
		}
		if ( ! end_date_y.equals("") || ! end_date_m.equals("") || ! end_date_d.equals("") ) {
			end_date   = Utilities.SQLEscape(end_date_y+"-"+end_date_m+"-"+end_date_d);
		}else{
			end_date = null;
		}

		// Any other flag leaves the update prefix out, so only the time condition is returned.
		if ( sql_flag.equals("access") ){
			sbQuery.append("update access_log set archive_flag = '1' where ");
		}else if ( sql_flag.equals("operation") ){
			sbQuery.append("update operation_log set archive_flag = '1' where ");
		}

		StringBuffer sbTime = new StringBuffer();

		//creating date search sql
		if (start_date != null && end_date != null) {
			// The range includes whole days: from 00:00:00 of the start through 23:59:59 of the
			// end.
			sbTime.append("(TIME_STAMP >= '"+start_date+" 00:00:00') and (TIME_STAMP <= '"+end_date+" 23:59:59')");
		} else
		if (start_date != null && end_date == null) {
			sbTime.append("(TIME_STAMP >= '"+start_date+" 00:00:00')");
		} else
		if (start_date == null && end_date != null) {
			sbTime.append("(TIME_STAMP <= '"+end_date+" 23:59:59')");
		} else {
			// With no dates every row up to now is marked.
			sbTime.append("(TIME_STAMP <= current_timestamp )");
		}

		// sbTime always has content here, so this check always passes.
		if (sbTime.length() > 0) {
			sbQuery.append(sbTime.toString());
		}

		return sbQuery.toString();
	}

	/**
	 * To set start year
	 * @param start year
	 */
	public void setStart_date_y(String date_s_y) {
		this.start_date_y = date_s_y;
	}

	/**
	 * To set start month
	 * @param start month
	 */
	public void setStart_date_m(String date_s_m) {
		this.start_date_m = date_s_m;
	}

	/**
	 * To set start day
	 * @param start day
	 */
	public void setStart_date_d(String date_s_d) {
		this.start_date_d = date_s_d;
	}

	/**
	 * To set end year
	 * @param end year
	 */
	public void setEnd_date_y(String date_e_y) {
		this.end_date_y = date_e_y;
	}

	/**
	 * To set end month
	 * @param end month
	 */
	public void setEnd_date_m(String date_e_m) {
		this.end_date_m = date_e_m;
	}

	/**
	 * To set end day
	 * @param end day
	 */
	public void setEnd_date_d(String date_e_d) {
		this.end_date_d = date_e_d;
	}

	/**
	 * To set table name to archive
	 * @param table name
	 */
	public void setSeltable(String tbl) {
		this.seltable = tbl;
	}
}
