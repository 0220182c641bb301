/*
 * Holds the date and filter choices of an access-log graph form and builds from them the SQL that
 * selects matching ACCESS_LOG rows. The setters store form values and zero-pad single-digit months
 * and days. getInfo and getCheck return "checked" when a stored choice matches their argument.
 * getSearchQuery reads the stored fields, writes the computed start_date, end_date and addcntD
 * back into the object, and returns the query text.
 */
package jp.co.caldabex.nanako.admin.bean;

//
// グラフ生成
//

public class Graph
{
	private String start_date = "";
	private String end_date = "";
	private String start_date_y;
	private String start_date_m;
	private String start_date_d = "";
	private String info;
	private String check;
	private String addcntD;
	
	public Graph()
	{
		start_date_m = "";
		start_date_y = "";
		// With these defaults, no INFO_ORIGIN filter applies and the single-day range mode is
		// selected.
		info = "ALL";
		check = "0";
		addcntD = "";
	}
	//*******************************************
	// getメソッド
	//*******************************************
	public String getStart_date_y()
	{
		return (start_date_y != null ? start_date_y : "");
	}
    public String getStart_date_m()
    {
        return (start_date_m != null ? start_date_m : "");
    }
    public String getStart_date_d()
    {
        return (start_date_d != null ? start_date_d : "");
    }
    public String getInfo(String Iname)
    {
    	if (info != null)
    	{
    		if (info.equals(Iname)) return "checked";
    		return "";
    	}
    	return "";
    }
    public String getCheck(String check_name)
    {
    	if (check != null)
    	{
    		if (check.equals(check_name)) return "checked";
    		return "";
    	}
    	return "";
    }    
    
	//*******************************************
	// SELECT文を作成
	//*******************************************
    public String getSearchQuery(String timeCnt)
    {
        // The code uses timeCnt as the last day number of the start month: mode "2" ends on that
        // day, and mode "1" subtracts it when the week runs past it.
        StringBuffer sbQuery = new StringBuffer();
        StringBuffer sbTime = new StringBuffer();
        String useYear = "";
        String useMonth = "";
        String useDay = "";

    	sbQuery.append("SELECT TIME_STAMP,ACTION,STATUS FROM ACCESS_LOG WHERE ");
    	sbQuery.append("((STATUS = 'AS0101') or (STATUS = 'AS0103') or ");
    	sbQuery.append("((ACTION = 'AA0101') and (STATUS != 'AS0101')) or ");
    	sbQuery.append("((ACTION = 'AA0102') and (STATUS != 'AS0102'))) and ");
    	
    	// check picks the range: "0" gives one day, "1" gives seven days from the start day, and
    	// "2" gives the whole month. Only these three values add a time condition.
    	if (check.equals("0"))
    	{    		
    		// digitsOnly throws IllegalArgumentException for any non-digit character, so only
    		// digit runs and the dashes between them reach the date literals in the SQL text.
    		start_date = digitsOnly(start_date_y) + "-" + digitsOnly(start_date_m) + "-" + digitsOnly(start_date_d);    	
    		sbTime.append("(TIME_STAMP >= '" + start_date + " 00:00:00') and (TIME_STAMP <= '" + start_date + " 23:59:59')");
    	}
    	else if (check.equals("1"))
    	{
    		// Example without a wrap: day "05" gives "11". A day from 1 to 3 gives 7 to 9, which
    		// the next step pads to "07" to "09".
    		addcntD = String.valueOf(Integer.parseInt(start_date_d) + 6);

    		if (Integer.parseInt(addcntD) < 10)
    		{
    			addcntD = "0" + addcntD;
    		}
    		// Past the month's end the range wraps. For example, day "28" with timeCnt "31" gives
    		// 34, so the end day is 3 of the next month, and month "12" moves on to month 1 of the
    		// next year.
    		if (Integer.parseInt(addcntD) > Integer.parseInt(timeCnt))
    		{
    			if (start_date_m.equals("12"))
    			{
    				useYear = String.valueOf(Integer.parseInt(start_date_y) + 1);
    				useMonth = "1";
    			}
    			else
    			{
    				useYear = start_date_y;
    				useMonth = String.valueOf(Integer.parseInt(start_date_m) + 1);
    			}
    			
    			useDay = String.valueOf(Integer.parseInt(addcntD) - Integer.parseInt(timeCnt));
    		}
    		else
    		{
    			useYear = start_date_y;
    			useMonth = start_date_m;
    			useDay = addcntD;	
    		}
    			
    		start_date = digitsOnly(start_date_y) + "-" + digitsOnly(start_date_m) + "-" + digitsOnly(start_date_d);
    		end_date = digitsOnly(useYear) + "-" + digitsOnly(useMonth) + "-" + digitsOnly(useDay);
    		
    		sbTime.append("(TIME_STAMP >= '" + start_date + " 00:00:00') and (TIME_STAMP <= '" + end_date + " 23:59:59')");
    	}
    	else if (check.equals("2"))
    	{
    		start_date = digitsOnly(start_date_y) + "-" + digitsOnly(start_date_m) + "-01";
    		end_date = digitsOnly(start_date_y) + "-" + digitsOnly(start_date_m) + "-" + digitsOnly(timeCnt);
    		
            sbTime.append("(TIME_STAMP >= '" + start_date + " 00:00:00') and (TIME_STAMP <= '" + end_date + " 23:59:59')");
    	}
    	
    	if(!sbTime.toString().equals("")) sbQuery.append(sbTime.toString());
        
        // Only these five INFO_ORIGIN values add a filter; "ALL" or any other value leaves the
        // origin unrestricted.
        if (info.equals("AUTH"))
        	sbQuery.append(" and (INFO_ORIGIN = 'AUTH')");
        else if (info.equals("GSB"))
        	sbQuery.append(" and (INFO_ORIGIN = 'GSB')");
        else if (info.equals("ISB"))
        	sbQuery.append(" and (INFO_ORIGIN = 'ISB')");
        else if (info.equals("ADMIN"))
        	sbQuery.append(" and (INFO_ORIGIN = 'ADMIN')");
        else if (info.equals("WIN"))
        	sbQuery.append(" and (INFO_ORIGIN = 'WIN')");

        sbQuery.append(" ORDER BY TIME_STAMP,ACTION,STATUS");
        
        return sbQuery.toString();
    }

    private static String digitsOnly(String value)
    {
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c < '0' || c > '9') throw new IllegalArgumentException(value);
        }
        return value;
    }
    
	//*******************************************
	// setメソッド
	//*******************************************
	public void setStart_date_y( String date_s_y )
	{
		start_date_y = date_s_y;
	}
	
    /**
     * A single character is zero-padded, so "3" is stored as "03"; longer values are kept as
     * given.
     */
    public void setStart_date_m(String date_s_m)
    {
        if (date_s_m.length() == 1)
        	start_date_m = "0" + date_s_m;
        else
        	start_date_m = date_s_m;
    }
    
    public void setStart_date_d(String date_s_d)
    {
        if (date_s_d.length() == 1)
        	start_date_d = "0" + date_s_d;
        else
        	start_date_d = date_s_d;
    }
    
    public void setInfo(String i)
    {
        info = i;
    }

    public void setCheck(String c)
    {
    	check = c;
    }
}
