/*
 * Holds the settings for automatically lifting attack locks: on or off, a time unit of 'M' or 'H',
 * an interval, and whether to reset the password. Form input goes through setUnitIntarval, which
 * splits a value such as "M15" into unit and interval and records error code ALC013 in the
 * inherited vException instead of throwing. chkConsistency then throws if any errors were
 * recorded, and otherwise checks the interval against the unit's allowed list. getSelectOption
 * renders those same allowed lists as HTML options. setCronTimes writes the settings and the cron
 * minute and hour fields into a Properties object.
 */
package jp.co.caldabex.nanako.admin.model;

import java.util.Properties;
import java.util.ResourceBundle;

import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

/**
 * 攻撃ロックの自動解除の設定<br>
 * 各フィールドの値を保持し、チェック、プロパティへの格納を行う。<br>
 * エラーデータも保持する。
 *
 */
public class AttackLockAutoCancell extends Model
{
	/**	操作に伴うメッセージ群	*/
	static ResourceBundle	rbOpe = ResourceBundle.getBundle( "operation" , Utilities.getAdminLocale() );

	/* 時間 単位 */
	public static final char UNIT_MINUTE	= 'M';
	/**
	 * Allowed minute intervals; chkConsistency accepts only these for unit 'M' and getSelectOption
	 * lists them in this order.
	 */
	private static final int []SELECT_LIST_MINUTE = { 5, 10, 15, 20, 30 };
	public static final char UNIT_HOUR		=	'H';
	/**
	 * Allowed hour intervals for unit 'H', used the same way as the minute list.
	 */
	private static final int []SELECT_LIST_HOUR	  = { 1,  2,  6, 12, 24 };

	/* エラーメッセージ */
	public static final String ERROR_MSG_UNIT_INTARVAL	= "ALC013";

	/* プロパティのキー */
	private static final String PROPS_KEY_AUTO_CANCELL_FLAG =	"AUTO_CANCELL_FLAG";
	private static final String PROPS_KEY_UNIT				=	"UNIT";
	private static final String PROPS_KEY_INTERVAL			=	"INTERVAL";
	private static final String PROPS_KEY_PWRESET_FLAG		=	"PW_RESET_FLAG";
	private static final String PROPS_KEY_CRON_MIN			=	"CRON_MIN";
	private static final String PROPS_KEY_CRON_HOUR			=	"CRON_HOUR";
	private static final String PROPS_KEY_CRON_DAY			=	"CRON_DAY";
	private static final String PROPS_KEY_CRON_MONTH		=	"CRON_MONTH";
	private static final String PROPS_KEY_CRON_WDAY			=	"CRON_WDAY";

	/* プロパティ */
	private boolean attacklockAutoCancell = false;				//自動解除をするかどうか
	/**
	 * With these defaults, unit "M" and interval 1 match no list entry, so chkConsistency would
	 * record ALC013, and getCronInterval gives "" for interval 1.
	 */
	private String	unit				  = String.valueOf( UNIT_MINUTE );	//自動解除の単位
	private int		interval			  = 1;				//自動解除の間隔
	private boolean pwReset				  = false;			//PWをリセットするか

	/**
	 * 自動解除をするかどうか
	 */
	public boolean isAttacklockAutoCancell() {
		return attacklockAutoCancell;
	}
	public void setAttacklockAutoCancell(boolean attacklockAutoCancell) {
		this.attacklockAutoCancell = attacklockAutoCancell;
	}
	/** 自動解除の間隔 */
	public int getInterval() {
		return interval;
	}
	public void setInterval(int intarbal) {
		this.interval = intarbal;
	}
	/** PWをリセットするかどうか */
	public boolean isPwReset() {
		return pwReset;
	}
	public void setPwReset(boolean pwReset) {
		this.pwReset = pwReset;
	}
	/** 自動解除の時間の単位 */
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		// An unknown unit records ALC013 and leaves the current unit in place, so unit only ever
		// holds "M" or "H"; a null argument throws NullPointerException.
		if(unit.equals(String.valueOf( UNIT_MINUTE )) || unit.equals(String.valueOf( UNIT_HOUR )))
			this.unit = unit;
		else
			vException.setErrorList(ERROR_MSG_UNIT_INTARVAL);
	}
	public void setUnitIntarval(String strUnitIntarval) {

		if(ParameterCheck.isNullOrEmpty(strUnitIntarval)) {
			vException.setErrorList(ERROR_MSG_UNIT_INTARVAL);
			return;
		}
		// The first character is the unit and the rest is the interval: "H12" gives unit "H" and
		// interval 12, while "M" alone leaves an empty number that fails parsing and records
		// ALC013.
		this.setUnit( strUnitIntarval.substring(0, 1) );
		try {
			this.setInterval( Integer.parseInt( strUnitIntarval.substring(1) ) );
		} catch (NumberFormatException e) {
			vException.setErrorList(ERROR_MSG_UNIT_INTARVAL);
			e.printStackTrace();
		}
	}
	public String getSelectOption()
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<SELECT_LIST_MINUTE.length; i++)
		{
			sb.append( "<option value=\"" );
			sb.append( UNIT_MINUTE );
			sb.append( SELECT_LIST_MINUTE[i] );
			sb.append( "\"" );
			// An option is marked selected when its value equals unit plus interval, e.g. unit "M"
			// and interval 15 match "M15".
			if( (String.valueOf( UNIT_MINUTE ) + SELECT_LIST_MINUTE[i]).equals( ""+unit+interval )  )
			{
				sb.append( " selected" );
			}
			sb.append( ">" );
			sb.append( SELECT_LIST_MINUTE[i] );
			sb.append( rbOpe.getString("lb.min") );
			sb.append( "</option>\n" );
		}
		for(int i=0; i<SELECT_LIST_HOUR.length; i++)
		{
			sb.append( "<option value=\"" );
			sb.append( UNIT_HOUR );
			sb.append( SELECT_LIST_HOUR[i] );
			sb.append( "\"" );
			if( (String.valueOf( UNIT_HOUR ) + SELECT_LIST_HOUR[i]).equals( ""+unit+interval ) )
			{
				sb.append( " selected" );
			}
			sb.append( ">" );
			sb.append( SELECT_LIST_HOUR[i] );
			sb.append( rbOpe.getString("lb.hours") );
			sb.append( "</option>\n" );
		}
		return sb.toString();
	}

	public void setCronTimes( java.util.Properties props )
	{
		if ( attacklockAutoCancell )
			props.setProperty(PROPS_KEY_AUTO_CANCELL_FLAG, "1");
		else
			props.setProperty(PROPS_KEY_AUTO_CANCELL_FLAG, "0");

		props.setProperty(PROPS_KEY_UNIT, unit);

		props.setProperty(PROPS_KEY_INTERVAL, String.valueOf(interval));

		if ( pwReset )
			props.setProperty(PROPS_KEY_PWRESET_FLAG, "1");
		else
			props.setProperty(PROPS_KEY_PWRESET_FLAG, "0");

		// For minutes, CRON_MIN lists minutes from 0 in steps of the interval and the other cron
		// fields are cleared, e.g. 15 gives "0,15,30,45"; for hours the minute is fixed at 0 and
		// CRON_HOUR lists hours, e.g. 6 gives "0,6,12,18".
		switch( unit.charAt(0) )
		{
			case UNIT_MINUTE :
				props.setProperty(PROPS_KEY_CRON_MIN,		getCronInterval(60));

				props.setProperty(PROPS_KEY_CRON_HOUR,		"");
				props.setProperty(PROPS_KEY_CRON_DAY,		"");
				props.setProperty(PROPS_KEY_CRON_MONTH,		"");
				props.setProperty(PROPS_KEY_CRON_WDAY,		"");
				break;
			case UNIT_HOUR :
				props.setProperty(PROPS_KEY_CRON_MIN,		"0");
				props.setProperty(PROPS_KEY_CRON_HOUR,		getCronInterval(24));
				props.setProperty(PROPS_KEY_CRON_DAY,		"");
				props.setProperty(PROPS_KEY_CRON_MONTH,		"");
				props.setProperty(PROPS_KEY_CRON_WDAY,		"");
				break;
		}
		return;
	}

	public void chkConsistency() throws ValidationException {
		// Errors gathered by the setters are thrown first; a mismatch found below is only added to
		// vException, so the caller has to check it again afterwards.
		if(vException.getErrorSize() > 0)
			throw vException;

		// 値の整合性チェック
		int [] iNums = new int [0];
		// The default case leaves the empty array, so any interval then fails the lookup.
		switch( unit.charAt(0) )
		{
			case UNIT_MINUTE :
				iNums = SELECT_LIST_MINUTE;
				break;

			case UNIT_HOUR :
				iNums = SELECT_LIST_HOUR;
				break;

			default:
				break;
		}
		int i=0;
		for(; i<iNums.length; i++)
			if(interval == iNums[i]) break;
		// The loop ends with i equal to the length only when no allowed value matched.
		if(i >= iNums.length)
			vException.setErrorList(ERROR_MSG_UNIT_INTARVAL);
	}

	/**
	 * @param iExitNum	末尾に含めることのない数値
	 * @return cron用のカンマ区切りの値。間隔が1の場合は空文字
	 */
	private String getCronInterval(int iExitNum) {
		StringBuffer sb = new StringBuffer();
		// Interval 1 yields an empty field instead of a full list.
		if(interval == 1) return "";
		//0からintervalごとに列挙
		for(int i=0; i<iExitNum; i+=interval)
			sb.append(i+",");
		// Drops the trailing comma, e.g. "0,15,30,45," becomes "0,15,30,45".
		return sb.substring(0, sb.length()-1);
	}
}
