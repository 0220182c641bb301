/*
 * A command-line batch that keeps the monthly_info and max_register tables in step with a
 * recurring monthly period. The argument "initDB" seeds both tables once. The argument "daily"
 * reads the stored period: if today is inside it, each group's detector code is re-stamped with
 * today's date; otherwise the period rolls forward, old max_register rows are copied to
 * max_register_history, the table is rebuilt per group, and a summary mail can be sent. All work
 * shares one connection, opened in the constructor with auto-commit off, so each path commits once
 * at its end. Failures roll back where caught, set ERR_FLAG in accounting_mail, and end with exit
 * status 1.
 */
package jp.co.caldabex.nanako.ape;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.framework.entity.SendMail;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * This program is executed at the daily batch timing.
 * @see jp.co.caldabex.framework.entity.ConnectionManager
 * @see jp.co.caldabex.nanako.ape.MonthlyInfo
 * @see jp.co.caldabex.nanako.ape.MonthlyCalendar
 * @see jp.co.caldabex.nanako.ape.MaxRegister
 * @see jp.co.caldabex.nanako.ape.DetectorCode
 * @see jp.co.caldabex.nanako.ape.MaximumRegister
 * @see jp.co.caldabex.nanako.ape.MaxRegisterHistory
 * @see jp.co.caldabex.nanako.ape.CipherData
 * @see jp.co.caldabex.nanako.ape.ControlMaximumRegister
 */
public class MonthlyData {
	/**
	 * Loaded by getSharedProperties during doSendMail; only its mail_from entry is read, as the
	 * sender address.
	 */
	Properties shared_prop = new Properties();
	/**
	 * Loaded in monthlyUpdate before any mail decision; supplies send_flag, subject and the
	 * optional semicolon-separated mail_address list.
	 */
	Properties accounting_mail_prop = new Properties();
	/**
	 * Filled by createMessage and used as the body of every mail doSendMail sends; it is appended
	 * to and never cleared here.
	 */
	StringBuffer sbMsg = new StringBuffer();	// for message text
	/**
	 * Static so main can read it after doDailyProcessing returns; it is set only when the chosen
	 * update finishes without throwing.
	 */
	static String dailyOrMonthly = "";	// daily or monthly

	// Associated Error Code
	static final String EC001 = "shared.properties's path is null!!";
	static final String EC002 = "shared.properties read error!!";
	static final String EC003 = "shared.properties not found!!";
	static final String EC004 = "shared.properties io error!!";
	static final String EC005 = "accounting_mail.properties not found!!";
	static final String EC006 = "accounting_mail.properties io error!!";
	static final String EC007 = "accounting_mail.properties common error!!";
	/**
	 * EC008 to EC021 become plain Exception messages on the mail and properties paths, and main
	 * prints such a message after "ERROR : ".
	 */
	static final String EC008 = "LicenseCode is null!!";
	static final String EC009 = "strOldRangeFrom is null!!";
	static final String EC010 = "strOldRangeTo is null!!";
	static final String EC011 = "strOldCounter is null!!";
	static final String EC012 = "subject is null!!";
	static final String EC013 = "from_mail_address is null!!";
	static final String EC014 = "to_mail_address is null!!";
	static final String EC015 = "maxRegisterHistory SQL error!!";
	static final String EC016 = "ERR_FLAG SQL error!!";
	static final String EC017 = "ERR_FLAG common error!!";
	static final String EC018 = "send mail common error!!";
	static final String EC019 = "accounting_mail.properties path is null!!";
	static final String EC020 = "accounting_mail.properties read error!!";
	static final String EC021 = "shared.properties common error!!";

	/**
	 * The logger of this class
	 * @see org.apache.log4j.Logger
	 */
	static Logger logger = Logger.getLogger(MonthlyData.class.getName());

	/**
	 * Simple Date Format for "yyyy-MM-dd" format.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Store the range from of this month.
	 */
	private String strRangeFrom = null;
	/**
	 * Store the range to of this month
	 */
	private String strRangeTo = null;
	/**
	 * Store the range from of next month
	 */
	private String strNextFrom = null;
	/**
	 * The connection for Nanako database.
	 */
	private Connection connNanakoDB = null;
	
	/**
	 * Constructor of this class
	 * @throws CommonException
	 */
	protected MonthlyData() throws CommonException {
		// A failure to get the connection or to turn off auto-commit surfaces here as a
		// CommonException, so no instance exists without an open connection.
		init();  // create connection
	}
	
	/**
	 * These three getters return the values last stored by extractMonthlyInfo; they are null until
	 * it has run.
	 */
	private String getRangeFrom() {
		return strRangeFrom;
	}
	
	private String getRangeTo() {
		return strRangeTo;
	}
	
	private String getNextFrom() {
		return strNextFrom;
	}
	
	/**
	 * Get whether the current date is in the same month.
	 * @param targetDate is the current date that is equal to crtDate generally.
	 * @return true is in the same month, otherwise false.
	 * @throws CommonException
		 * @see #extractMonthlyInfo()
	 */
	private boolean checkWithinRange(String targetDate) throws CommonException {
		// The fields are refreshed from monthly_info on every call, so the test uses the stored
		// period. doSendMail later relies on strRangeFrom still holding this pre-rollover value.
		extractMonthlyInfo();
		
		long target = convertDate2Mills(targetDate);
		
		long rangeFrom = convertDate2Mills(getRangeFrom());
		long rangeTo = convertDate2Mills(getRangeTo());
		
		// Both ends are inclusive. With rangeTo on the 24th, a run on the 24th is still daily, and
		// a run on the 25th goes to monthly processing.
		return (target >= rangeFrom && target <= rangeTo);
	}
	
	/**
	 * Updates the rangeFrom/rangeTo/nextFrom according to the content in the database.
	 * @see jp.co.caldabex.nanako.ape.MonthlyInfo
	 * @throws CommonException
		 * @see #MonthlyInfo#getRangeFrom()
	 * @see #MonthlyInfo#getRangeTo()
	 * @see #MonthlyInfo#getNextFrom()
	 */
	private void extractMonthlyInfo() throws CommonException {
		// A new MonthlyInfo is built from the connection each time, and all three fields are
		// replaced together.
		MonthlyInfo mi = new MonthlyInfo(connNanakoDB);
		
		strRangeFrom = mi.getRangeFrom();
		strRangeTo = mi.getRangeTo();
		strNextFrom = mi.getNextFrom();
		
		logger.debug("RangeFrom = " + getRangeFrom());
		logger.debug("RangeTo   = " + getRangeTo());
		logger.debug("NextFrom  = " + getNextFrom());
	}

	/**
	 * Converts the date as long.
	 * @param strDate is the date of "yyyy-MM-dd" format.
	 * @return the value of the date as long.
	 */
	private long convertDate2Mills(String strDate) {
		// Fixed substring positions require exactly zero-padded yyyy-MM-dd. A shorter string
		// throws StringIndexOutOfBoundsException and a non-digit throws NumberFormatException, and
		// both reach main's generic catch.
		Calendar tmpCal = Calendar.getInstance();
		// The month is reduced by one because Calendar months are zero-based. For example, "-05-"
		// becomes index 4.
		tmpCal.set(Integer.parseInt(strDate.substring(0, 4)), 
							 Integer.parseInt(strDate.substring(5, 7)) - 1, 
							 Integer.parseInt(strDate.substring(8, 10)), 0, 0, 0);
		// set(y,m,d,h,mi,s) leaves the milliseconds from getInstance untouched. Without zeroing
		// them, two equal dates could differ by up to 999 ms and break the inclusive comparison.
		tmpCal.set(Calendar.MILLISECOND, 0);
		return tmpCal.getTimeInMillis();
	}
	
	/**
	 * Updates the next range by reading FROM value from admin.properties.
	 * @throws CommonException
	 * @return MonthlyInfo instance.
		 * @see #readPropFrom()
	 * @see jp.co.caldabex.nanako.ape.MonthlyInfo
	 * @see jp.co.caldabex.nanako.ape.MonthlyCalendar
	 */
	private MonthlyInfo updateNextRange() throws CommonException {
		// Get 'from' value
		int iFrom = readPropFrom();
		
		// Today's date, with its month converted to 1-based, and the FROM day go to
		// MonthlyCalendar. Its this-from, this-to and next-from become the new period.
		Calendar crtCal = Calendar.getInstance();
		MonthlyCalendar mc = new MonthlyCalendar(crtCal.get(Calendar.YEAR), 
																				 crtCal.get(Calendar.MONTH) + 1, 
																				 crtCal.get(Calendar.DATE), 
																				 iFrom);
		
		String rangeFrom = mc.getThisFrom();
		String rangeTo = mc.getThisto();
		String nextFrom = mc.getNextFrom();
		
		logger.debug("Next->RangeFrom = " + rangeFrom);
		logger.debug("Next->RangeTo = " + rangeTo);
		logger.debug("Next->NextFrom = " + nextFrom);
		
		MonthlyInfo mi = new MonthlyInfo(rangeFrom, rangeTo, nextFrom);
		// The null check makes a missing connection fail with RDB021 before anything is written.
		if (connNanakoDB == null) {
			throw new CommonException("RDB021");
		} else {
			// This write is not committed here; it stays pending until monthlyUpdate commits or
			// rolls back the whole month-end change.
			mi.updateMonthlyInfo(connNanakoDB);
		}
		
		return mi;
	}
	
	/**
	 * Updates the date in the detector codes of each group not the month.
	 * @see jp.co.caldabex.nanako.ape.DetectorCode
	 * @throws CommonException
	 */
	private void dailyUpdate() throws CommonException {
		// Works in two passes: every max_register row is read and its code re-stamped into mapMR
		// first, and only then are the UPDATE statements issued on the same connection.
		HashMap mapMR = new HashMap();
		String strQuery = null;
		int NumOfUpdated = 0;
		
		// query and read max_register and store the detector code to HashMap
		try {
			String crtDate = getCrtDate();
			MaxRegister maxReg = new MaxRegister(connNanakoDB);
			maxReg.beforeFirst();
			while (maxReg.next()) {
				// The key is the group ID as text and is parsed back to int before the update. If
				// two rows shared a group ID, only the last code read would be kept.
				String groupID = String.valueOf(maxReg.getGroupID());
				String encDetectorCode = maxReg.getDetectorCode();
				DetectorCode dc = new DetectorCode(encDetectorCode);
				// The existing encoded code is updated with today's yyyy-MM-dd date, and its
				// re-encoded form is what gets stored.
				dc.updateDetectorCode(crtDate);
				encDetectorCode = dc.getEncDetectorCode();
				mapMR.put(groupID, encDetectorCode);
			}
		} catch (SQLException sqlex) {
			logger.error("Failed to accessing max_register! : " + sqlex.getMessage());
			// A read failure is raised before any update is issued, so there is nothing to roll
			// back at this point.
			throw new CommonException("RDB022");
		}
		
		// daily update	MaxRegister
		String groupID = null;
		String detCode = null;
		int iGroupID = 0;
		try {
			Iterator itMR = mapMR.keySet().iterator();
			while (itMR.hasNext()) {
				groupID = (String)itMR.next();
				detCode = (String)mapMR.get(groupID);
				
				try {
					// The key came from an int, so parsing normally succeeds. If it fails, it is
					// reported as CommonException SYS019 rather than through the SQL rollback path
					// below.
					iGroupID = Integer.parseInt(groupID);
				} catch (NumberFormatException nfex) {
					logger.error("Failed to parseInt(groupID)! : [ " + groupID + " ] : " + nfex.getMessage());
					throw new CommonException("SYS019");
				}
				
				strQuery = "update max_register set DETECTOR_CODE=? where GROUP_ID=?";
				PreparedStatement stmtP = connNanakoDB.prepareStatement(strQuery);
				stmtP.setString(1, detCode);
				stmtP.setInt(2, iGroupID);
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("stmtP.Query > " + stmtP.toString());
				logger.debug("NumOfUpdated > " + NumOfUpdated);
				stmtP.close();
			}
			// One commit covers every group, so either all codes carry today's stamp or, on a
			// SQLException, rollbackNanakoDB discards all of them and RDB025 is thrown.
			connNanakoDB.commit();
		} catch (SQLException sqlex) {
			logger.error("Failed to updating max_register! : " + groupID + " : " + detCode + " : " + sqlex.getMessage());
			rollbackNanakoDB();
			throw new CommonException("RDB025");
		}
	}
	
	/**
	 * Updates the next date of account settlement and next target month 
	 * of monthly_info table and detector code and range from/range to of max_register.
	 * Also, move data from max_register to max_register_history.
	 * @throws CommonException
		 * @see #updateNextRange()
	 * @see #move2History()
	 * @see #insertMaxRegister(MonthlyInfo)
	 */
	private void monthlyUpdate() throws CommonException, Exception {
		
		// The order matters. updateNextRange records the new period, move2History copies the old
		// rows before insertMaxRegister deletes them, and doSendMail reads those copied rows
		// inside the same uncommitted transaction. Reordering the copy after the rebuild would
		// lose the old period's rows.
		try {
			MonthlyInfo mi = updateNextRange();

			move2History();
			
			insertMaxRegister(mi);
			
			// The file is loaded on every month-end run, even when no mail is wanted, so a missing
			// file aborts the rollover with EC019, EC005 or similar.
			getAccountingMailProperties();
			String strSendFlag = accounting_mail_prop.getProperty("send_flag");
			logger.debug("strSendFlag=" + strSendFlag);

			// Only the exact text "true" sends mail; an absent flag or any other value skips it.
			if (strSendFlag != null && strSendFlag.equals("true")) {
				doSendMail();
			}
			
			// A commit failure rolls back and throws RDB032. The outer catch then logs it and
			// rolls back once more before rethrowing.
			try {
				connNanakoDB.commit();
			} catch (SQLException sqlex) {
				logger.error("Failed to monthlyUpdate at commit! : " + sqlex.getMessage());
				rollbackNanakoDB();
				throw new CommonException("RDB032");
			}
			
		} catch (CommonException comex) {
			logger.error("Failed to monthlyUpdate! : " + comex.getErrorCode() + " : " + comex.getMessage());
			rollbackNanakoDB();
			throw comex;
		}

	}
	
	/**
	 * Copies data from max_register to max_register_history.
	 * @throws CommonException
		 * @see jp.co.caldabex.nanako.ape.MaxRegister
	 */
	private void move2History() throws CommonException {
		// Copies each current max_register row unchanged into max_register_history, with counter
		// and detector code still in their encrypted form. Nothing is committed here.
		String strQuery = null;
		int NumOfUpdated = 0;
		ResultSet rs = null;
		
		MaxRegister maxReg = new MaxRegister(connNanakoDB);
		String counter = null;
		int iGroupID = 0;
		String rangeFrom = null;
		String rangeTo = null;
		String detectorCode = null;

		// Insert into max_register_history
		try {
			maxReg.beforeFirst();
			while (maxReg.next()) {
				counter = maxReg.getCounter();
				iGroupID = maxReg.getGroupID();
				rangeFrom = maxReg.getRangeFrom();
				rangeTo = maxReg.getRangeTo();
				detectorCode = maxReg.getDetectorCode();
	
				strQuery = "insert into max_register_history (COUNTER,GROUP_ID,RANGE_FROM,RANGE_TO,DETECTOR_CODE) values (?,?,?,?,?)";
				PreparedStatement stmtP = connNanakoDB.prepareStatement(strQuery);
				stmtP.setString(1, counter);
				stmtP.setInt(2, iGroupID);
				stmtP.setString(3, rangeFrom);
				stmtP.setString(4, rangeTo);
				stmtP.setString(5, detectorCode);
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("stmtP.Query > " + stmtP.toString());
				logger.debug("NumOfUpdated > " + NumOfUpdated);
				stmtP.close();
			}
		} catch (SQLException sqlex) {
			// The logged values are those of the last row read, which is the row being inserted
			// when the failure happened.
			logger.error("Failed to inserting max_register_history! : " + counter + " : " + iGroupID + " : " + rangeFrom + " : " + rangeTo + " : " + detectorCode + " : " + sqlex.getMessage());
			throw new CommonException("RDB023");
		}
	}
	
	/**
	 * Inserts into max_register
	 * @param mi is the instance of {@link MonthlyInfo}.
	 * @throws CommonException
		 * @see jp.co.caldabex.nanako.ape.ControlMaximumRegister
	 * @see jp.co.caldabex.nanako.ape.CipherData
	 * @see jp.co.caldabex.nanako.ape.DetectorCode
	 */
	private void insertMaxRegister(MonthlyInfo mi) throws CommonException {
		// Rebuilds max_register for the new period: first it deletes every row, then it inserts
		// one row per entry in ControlMaximumRegister's map.
		ControlMaximumRegister cmr = new ControlMaximumRegister();
		String strSerialCode = ServerLicense.getSerialCode();
		String crtDate = getCrtDate();
		String strCounter = null;	// encrypted
		int iCounter = 0;
		int iGroupID = 0;
		String strRangeFrom = null;
		String strRangeTo = null;
		String strDetectorCode = null;	// encrypted
		
		String strQuery = null;
		int NumOfUpdated = 0;
		ResultSet rs = null;
		PreparedStatement stmtP;
		
		// delete from max_register
		try {
			// Having no WHERE clause removes all rows, including those move2History has just
			// copied.
			strQuery = "delete from max_register";
			stmtP = connNanakoDB.prepareStatement(strQuery);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("stmtP.Query > " + stmtP.toString());
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
		} catch (SQLException sqlex) {
			logger.error("Failed to deleteing max_register! : " + sqlex.getMessage());
			throw new CommonException("RDB024");
		}
		
		// then insert into max_register
		Iterator itCMR = cmr.getMapMaximumRegister().values().iterator();
		while (itCMR.hasNext()) {
			MaximumRegister mr = (MaximumRegister)itCMR.next();
			// Each group's counter is a live count taken through the same connection. It is stored
			// encrypted and also fed unencrypted into the detector code.
			iCounter = mr.getValidnessUserCount(connNanakoDB);
			strCounter = CipherData.encrypt(String.valueOf(iCounter));
			iGroupID = mr.getGroupID();
			strRangeFrom = mi.getRangeFrom();
			strRangeTo = mi.getRangeTo();
			// The detector code combines the serial code, today's date, the count, the group and
			// the new range from mi, so each row's code matches its own values.
			DetectorCode dc = new DetectorCode(strSerialCode, crtDate, iCounter, iGroupID, strRangeFrom, strRangeTo);
			strDetectorCode = dc.getEncDetectorCode();
			
			try {
				// New rows always start with TEMP_DELETE_FLAG '0'.
				strQuery = "insert into max_register (COUNTER,GROUP_ID,RANGE_FROM,RANGE_TO,DETECTOR_CODE,TEMP_DELETE_FLAG) values (?,?,?,?,?,'0')";
				stmtP = connNanakoDB.prepareStatement(strQuery);
				stmtP.setString(1, strCounter);
				stmtP.setInt(2, iGroupID);
				stmtP.setString(3, strRangeFrom);
				stmtP.setString(4, strRangeTo);
				stmtP.setString(5, strDetectorCode);
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("stmtP.Query > " + stmtP.toString());
				logger.debug("NumOfUpdated > " + NumOfUpdated);
				stmtP.close();
			} catch (SQLException sqlex) {
				logger.error("Failed to deleteing max_register! : " + sqlex.getMessage());
				throw new CommonException("RDB023");
			}
		}
		
		// ControlMaximumRegister is closed only after every insert has gone through.
		cmr.close();
		cmr = null;
	}
	
	/**
	 * Docs daily processing or monthly processing.
	 * If the current date is in the month of monthly_info, it does the daily processing.
	 * Otherwise does the monthly processing.
		 * @see #monthlyUpdate()
	 * @throws CommonException
	 */
	private void doDailyProcessing() throws CommonException, Exception {
		// Today's date as yyyy-MM-dd is both the value tested against the stored period and the
		// format convertDate2Mills expects.
		String crtDate = getCrtDate();
		if (checkWithinRange(crtDate)) {
			logger.debug("Daily Processing");
			dailyUpdate();
			// The "daily" or "monthly" label is set after the update returns, so main sees
			// "monthly" only when the rollover committed.
			dailyOrMonthly = "daily";
		} else {
			logger.debug("Monthly Processing");
			monthlyUpdate();
			dailyOrMonthly = "monthly";
		}
	}
	
	private int readPropFrom() throws CommonException {
		// An absent FROM value makes parseInt(null) throw NumberFormatException, so a missing
		// value and a non-numeric value both end as SYS048. No 1-31 range check is made here.
		String readFrom = Utilities.getUserProperty("FROM");
		logger.debug("Reading value 'FROM' = " + readFrom);
		try {
			int ret = Integer.parseInt(readFrom);
			return ret;
		} catch (NumberFormatException nfex) {
			logger.error("Failed to reading admin.properties! [ FROM= ] " + readFrom);
			throw new CommonException("SYS048");
		}
	}
	
	/**
	 * An utility method whether the from day is out of range.
	 * This method is for the givin from day is out of post month's day.
	 * The post month's day range is 28-31.
	 * <CODE>setCal</CODE> returns the real date that is modified by 
	 * <CODE>java.util.Calendar</CODE>.
	 * @param nowY is the current year
	 * @param nowM is the current month
	 * @param nowD is the current day
	 * @param from is the from day 
	 * @return the <CODE>java.util.Calendar</CODE>
	 * @see java.util.Calendar
	 */
	protected Calendar getStartingFrom(int nowY, int nowM, int nowD, int from) {
		
		// Returns the date to start the first period from, given today's date with a 1-based month
		// and the FROM day of month.
		logger.debug("Current date > " + nowY + "/" + nowM + "/" + nowD + "\tFrom > " + from);

		int setY = nowY;
		// setM is today's month converted to zero-based. If FROM is on or before today, the result
		// is FROM in the current month.
		int setM = nowM - 1;;
		int setD = from;
		// If FROM is later than today, the start is FROM in the previous month. For example, with
		// FROM 15 and today the 10th, the result is the 15th of last month.
		if (from > nowD) {
			Calendar tmpCal = Calendar.getInstance();
			// setM - 1 may be -1 in January, and Calendar then normalises it to December of the
			// previous year.
			tmpCal.set(setY, setM - 1, setD);
			int originalMonth = setM;
			int roundingMonth = tmpCal.get(Calendar.MONTH);
			// The expected zero-based previous month is setM - 1, or 11 when setM is 0 in January;
			// SetM4Conpare makes that subtraction work for both.
			int SetM4Conpare = originalMonth != 0 ? originalMonth : 12;
			logger.debug("originalMonth > " + (SetM4Conpare - 1 + 1) + "\t roundingMonth > " + (roundingMonth + 1));
			// A FROM day past the end of the previous month overflows into the current month. In a
			// non-leap March with FROM 30, February 30 becomes March 2, the months differ, and the
			// start is reset to March 1.
			if (roundingMonth != (SetM4Conpare - 1)) {
				tmpCal.set(setY, roundingMonth, 1);
			}
			setY = tmpCal.get(Calendar.YEAR);
			setM = tmpCal.get(Calendar.MONTH);
			setD = tmpCal.get(Calendar.DATE);
		}
		Calendar setCal = Calendar.getInstance();
		setCal.set(setY, setM, setD);
				
		logger.debug("From date    > " + setCal.get(Calendar.YEAR) + "/" + (setCal.get(Calendar.MONTH)+1) + "/" + setCal.get(Calendar.DATE));

		return setCal;
	}
	
	/**
	 * Creates the connection for nanako database.
	 * @throws CommonException
		 * @see jp.co.caldabex.framework.entity.ConnectionManager#getConnection(String)
	 */
	private void createNanakoDBConnection() throws CommonException {
		// With auto-commit off, every write in this class stays pending until one of the explicit
		// commits. A setAutoCommit failure is reported as RDB032.
		ConnectionManager connManager = ConnectionManager.getInstance();
		try {
			connNanakoDB = connManager.getConnection("nanakodb");
			connNanakoDB.setAutoCommit(false);
		} catch (CommonException comex) {
			logger.error("Failed in initialization at getConnextion!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
			throw comex;
		} catch (SQLException sqlex) {
			logger.error("Failed in initialization at setAutoCommit!! : " + sqlex.getMessage());
			throw new CommonException("RDB032");
		}
	}
		
	/**
	 * Closes the connection for nanako database.
	 * @throws CommonException
		 * @see jp.co.caldabex.framework.entity.ConnectionManager#freeConnection(String, Connection)
	 */
	private void closeNanakoDBConnection() throws CommonException, SQLException {
		// Auto-commit is restored before the connection goes back through freeConnection. The null
		// check and the final assignment let this run safely more than once.
		ConnectionManager connManager = ConnectionManager.getInstance();
		if (connNanakoDB != null) {
			connNanakoDB.setAutoCommit(true);
			connManager.freeConnection("nanakodb", connNanakoDB);
		}
		connNanakoDB = null;
	}

	/**
	 * Initializes the connection for nanako database.
	 * @throws CommonException
	 */
	private void init() throws CommonException {
		createNanakoDBConnection();
	}
	
	/**
	 * This method is called to initialize the monthly_info table and max_register of nanako database.
	 * So it must be only called at initial setting.
	 * @throws CommonException
		 * @see #readPropFrom()
	 * @see #getStartingFrom(int, int, int, int)
	 * @see jp.co.caldabex.nanako.ape.MonthlyCalendar
	 * @see jp.co.caldabex.nanako.ape.DetectorCode
	 */
	private void initDB() throws CommonException {
		// use value 'FROM' in admin.properties at initial setting
		int iFrom = readPropFrom();
		// The FROM day must be between 1 and 31 before any table is touched; otherwise SYS048 is
		// thrown.
		if (!checkDate(iFrom)) {
			throw new CommonException("SYS048");
		}
		
		Calendar crtCal = Calendar.getInstance();
		// The start date from getStartingFrom, not today, is what MonthlyCalendar receives for the
		// initial period.
		Calendar startCal = getStartingFrom(crtCal.get(Calendar.YEAR), 
																				crtCal.get(Calendar.MONTH) + 1, 
																				crtCal.get(Calendar.DATE), 
																				iFrom);
		
		MonthlyCalendar mc = new MonthlyCalendar(startCal.get(Calendar.YEAR), 
																						 startCal.get(Calendar.MONTH) + 1, 
																						 startCal.get(Calendar.DATE), 
																						 iFrom);

		String rangeFrom = mc.getThisFrom();
		String rangeTo = mc.getThisto();
		String nextFrom = mc.getNextFrom();
		
		logger.debug("RangeFrom = " + rangeFrom);
		logger.debug("RangeTo = " + rangeTo);
		logger.debug("NextFrom = " + nextFrom);
		
		// for insert query of max_register
		int iCounter = 0;
		String strCounter = String.valueOf(iCounter);
		String encCounter = CipherData.encrypt(strCounter);
		int iGroupID = 0;
		String encDetectorCode = new DetectorCode(ServerLicense.getSerialCode(), 
																							getCrtDate(), 
																							iCounter, iGroupID, 
																							rangeFrom, rangeTo).getEncDetectorCode();
		String strInsertMaxRegisterQuery = "insert into max_register (COUNTER,GROUP_ID,RANGE_FROM,RANGE_TO,DETECTOR_CODE,TEMP_DELETE_FLAG) values (?,?,?,?,?,'0')";
		
		// Deletes and inserts into the monthly_info table
		if (connNanakoDB == null) {
			throw new CommonException("RDB021");
		} else {
			try {
				PreparedStatement stmtP = null;
				String strDeleteQuery = "delete from monthly_info";
				String strInsertQuery = "insert into monthly_info (RANGE_FROM,RANGE_TO,NEXT_FROM) values (?,?,?)";
				int NumOfUpdated = 0;
				
				// Deletes
				stmtP = connNanakoDB.prepareStatement(strDeleteQuery);
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("stmtP.Query > " + stmtP.toString());
				logger.debug("NumOfUpdated > " + NumOfUpdated);
				stmtP.close();
				
				// Inserts to monthly_info
				stmtP = connNanakoDB.prepareStatement(strInsertQuery);
				stmtP.setString(1, rangeFrom);
				stmtP.setString(2, rangeTo);
				stmtP.setString(3, nextFrom);
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("stmtP.Query > " + stmtP.toString());
				logger.debug("NumOfUpdated > " + NumOfUpdated);
				stmtP.close();
				
				// insert into max_register
				stmtP = connNanakoDB.prepareStatement(strInsertMaxRegisterQuery);
				stmtP.setString(1, encCounter);
				stmtP.setInt(2, iGroupID);
				stmtP.setString(3, rangeFrom);
				stmtP.setString(4, rangeTo);
				stmtP.setString(5, encDetectorCode);
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("stmtP.Query > " + stmtP.toString());
				logger.debug("NumOfUpdated > " + NumOfUpdated);
				stmtP.close();
				
				// One commit covers the monthly_info delete and insert and the max_register seed;
				// any SQLException rolls back all three and throws RDB025.
				connNanakoDB.commit();
				
			} catch (SQLException sqlex) {
				logger.error("Failed to initializing!! (monthly_info or max_register) : " + sqlex.getMessage());
				rollbackNanakoDB();
				throw new CommonException("RDB025");
			}
		}
	}

	/**
	 * Undoes every pending write on the shared connection and turns a rollback failure into
	 * RDB032. It assumes connNanakoDB is not null.
	 */
	private void rollbackNanakoDB() throws CommonException {
		try {
			connNanakoDB.rollback();
		} catch (SQLException sx) {
			logger.error("failed to rollback! " + sx.getMessage());
			throw new CommonException("RDB032");
		}
	}
	
	/**
	 * Gets the current date as String.
	 * @return the current date as String of "yyyy-MM-dd" format.
	 */
	private String getCrtDate() {
		Calendar crtCal = Calendar.getInstance();
		// This yyyy-MM-dd form is the one convertDate2Mills parses by fixed positions and the one
		// passed to DetectorCode.
		return df.format(crtCal.getTime());
	}

	/**
	 * Check whether the date is in range of 1-31.
	 * @param date is the input value
	 * @return true is in range, otherwise false
	 */
	private boolean checkDate(int date) {
		// Checks bounds only, not month length; short months are handled by getStartingFrom's
		// rounding.
		return (date >= 1 && date <= 31);
	}
	
	/**
	 * The main method.
	 * The input parameter means daily process (daily) or initialization (initDB).
	 * @param args is the input parameter of this program.
	 */
	public static void main(String[] args) {
		MonthlyData md = null;
		String errMsg = "";	// for error message

		logger.debug("args[0]=" + (args.length > 0 ? args[0] : null));
		
		// Exit status is 0 only after initDB or daily finishes. Every other path, including an
		// unknown or missing argument, ends with status 1.
		if (args.length > 0 && args[0] != null) {

			try {
				md = new MonthlyData();
				if (args[0].equals("initDB")) {
					md.initDB();			// initialize
					md.closeNanakoDBConnection();
					System.exit(0);
				} else if (args[0].equals("daily")) {
					md.doDailyProcessing();	// daily or monthly process
					// "SUCCESSFUL" goes to stdout only after a month-end rollover, not after a
					// daily-only run.
					if (dailyOrMonthly.equals("monthly")) {
						System.out.println("SUCCESSFUL");
					}
					md.closeNanakoDBConnection();
					System.exit(0);
				} else {
					// An unrecognised argument still sets ERR_FLAG before exiting with status 1.
					md.onErrFlag();
					errMsg = "ERROR : Error at input parameter!!";
					logger.error(errMsg);
					System.err.println(errMsg);
					md.closeNanakoDBConnection();
					System.exit(1);
				}

			} catch (CommonException comex) {
				try {
					md.onErrFlag();
					if (comex.getMessage() == null){
						errMsg = "ERROR : " + "commonError1";
					} else {
						errMsg = "ERROR : " + comex.getMessage();
					}
				} catch (Exception ex) {
					if (ex.getMessage() == null){
						errMsg = "ERROR : " + "error1";
					} else {
						errMsg = "ERROR : " + ex.getMessage();
					}
				} finally {
					logger.error(errMsg);
					System.err.println(errMsg);
					try {
						md.closeNanakoDBConnection();
					} catch (CommonException comEx) {
						if (comEx.getMessage() == null){
							errMsg = "ERROR : " + "commonError2";
						} else {
							errMsg = "ERROR : " + comEx.getMessage();
						}
						logger.error(errMsg);
						System.err.println(errMsg);
					} catch (SQLException sqlEx) {
						if (sqlEx.getMessage() == null){
							errMsg = "ERROR : " + "error2";
						} else {
							errMsg = "ERROR : " + sqlEx.getMessage();
						}
						logger.error(errMsg);
						System.err.println(errMsg);
					}
					System.exit(1);
				}
			} catch (Exception e) {
				try {
					md.onErrFlag();
					if (e.getMessage() == null){
						errMsg = "ERROR : " + "error3";
					} else {
						errMsg = "ERROR : " + e.getMessage();
					}
				} catch (Exception ex) {
					if (ex.getMessage() == null){
						errMsg = "ERROR : " + "error4";
					} else {
						errMsg = "ERROR : " + ex.getMessage();
					}
				} finally {
					logger.error(errMsg);
					System.err.println(errMsg);
					try {
						md.closeNanakoDBConnection();
					} catch (CommonException comEx) {
						if (comEx.getMessage() == null){
							errMsg = "ERROR : " + "commonError3";
						} else {
							errMsg = "ERROR : " + comEx.getMessage();
						}
						logger.error(errMsg);
						System.err.println(errMsg);
					} catch (SQLException sqlEx) {
						if (sqlEx.getMessage() == null){
							errMsg = "ERROR : " + "error5";
						} else {
							errMsg = "ERROR : " + sqlEx.getMessage();
						}
						logger.error(errMsg);
						System.err.println(errMsg);
					}
					System.exit(1);
				}
			}

		} else {
			try {
				md.onErrFlag();
			} catch (Exception ex) {
				if (ex.getMessage() == null){
					errMsg = "ERROR : " + "error6";
				} else {
					errMsg = "ERROR : " + ex.getMessage();
				}
			} finally {
				// Whatever the catch recorded, the fixed no-parameter text replaces errMsg here,
				// so that is the line logged and printed.
				errMsg = "ERROR : No input parameter!!";
				logger.error(errMsg);
				System.err.println(errMsg);
				try {
					md.closeNanakoDBConnection();
				} catch (CommonException comEx) {
					if (comEx.getMessage() == null){
						errMsg = "ERROR : " + "commonError4";
					} else {
						errMsg = "ERROR : " + comEx.getMessage();
					}
					logger.error(errMsg);
					System.err.println(errMsg);
				} catch (SQLException sqlEx) {
					if (sqlEx.getMessage() == null){
						errMsg = "ERROR : " + "error7";
					} else {
						errMsg = "ERROR : " + sqlEx.getMessage();
					}
					logger.error(errMsg);
					System.err.println(errMsg);
				}
				System.exit(1);
			}
		}
	}
	
	private void doSendMail() throws Exception {
		try {
			
			// History is looked up by strRangeFrom, the period start read from monthly_info before
			// the rollover, so the mail reports the period that just ended, using only the first
			// matching row.
			MaxRegisterHistory maxRegHistory = new MaxRegisterHistory(connNanakoDB, strRangeFrom);
			maxRegHistory.first();
			String strOldRangeFrom = maxRegHistory.getRangeFrom();
			String strOldRangeTo = maxRegHistory.getRangeTo();
			String strOldCounter = maxRegHistory.getCounter();
			
			createMessage(strOldRangeFrom, strOldRangeTo, strOldCounter);

			String strSubject = accounting_mail_prop.getProperty("subject");
			logger.debug("strSubject=" + strSubject);
			if (strSubject == null || strSubject.equals("")){
				throw new Exception(EC012);
			}
			
			// createMessage has already rejected null or empty values, so these replaces cannot
			// meet null. The subject gets the range with slashes, for example
			// "subject(2000/01/25-2000/02/24)".
			strOldRangeFrom = strOldRangeFrom.replace('-','/');
			strOldRangeTo = strOldRangeTo.replace('-','/');
			strSubject = strSubject + "(" + strOldRangeFrom + "-" + strOldRangeTo + ")";

			getSharedProperties();
			String strFrom = shared_prop.getProperty("mail_from");
			logger.debug("strFrom=" + strFrom);
			if (strFrom == null || strFrom.equals("")){
				throw new Exception(EC013);
			}
			
			// The main recipient is stored encrypted as a user property and is decrypted only
			// after the empty check.
			String strTo = Utilities.getUserProperty("CSEmailAddress");
			logger.debug("strTo=" + strTo);
			if (strTo == null || strTo.equals("")){
				throw new Exception(EC014);
			}
			strTo = CipherData.decrypt(strTo);
			
			// A missing or empty mail_address is allowed; the mail then goes to the main recipient
			// only.
			String strTo2 = accounting_mail_prop.getProperty("mail_address");
			if (strTo2 == null || strTo2.equals("")){
				// もし格納されていなければ処理をすすめる(エラーにしない)
			} else {
				logger.debug("strTo2=" + strTo2);
			}
			
			SendMail sendmail = SendMail.getInstance();
			String mailAddress = "";

			sendmail.doSendmail(strTo, strFrom, strSubject, sbMsg.toString());
			int copyCount = 1;
			
			if (!(strTo2 == null || strTo2.equals(""))){
				// Each semicolon-separated address gets its own copy of the same subject and body,
				// and copyCount counts the main mail plus these copies.
				StringTokenizer st = new StringTokenizer(strTo2, ";");
				while(st.hasMoreTokens()) {
					mailAddress = st.nextToken();
					if (mailAddress == null || mailAddress.equals("")) {
						continue;
					}
					sendmail.doSendmail(mailAddress, strFrom, strSubject, sbMsg.toString());
					copyCount++;
				}
				
			}
			
			logger.debug("[" + copyCount + " copies of mails were transmitted.]");
			
		} catch (SQLException se){
			throw new Exception(EC015);
		} catch (CommonException ce){
			throw new Exception(EC018);
		} catch (Exception e) {
			throw e;
		}
			
	}
	
	/**
	 * Validates the license serial code and the old period's values, then appends three lines to
	 * sbMsg: the serial code, the range with slashes as "from - to", and the decrypted counter.
	 */
	private void createMessage(String strOldRangeFrom, String strOldRangeTo, String strOldCounter) throws Exception {
		String strLicenseCode = ServerLicense.getSerialCode();
		logger.debug("strLicenseCode=" + strLicenseCode);
		if (strLicenseCode == null || strLicenseCode.equals("")){
			throw new Exception(EC008);
		}
		logger.debug("strOldRangeFrom=" + strOldRangeFrom);
		if (strOldRangeFrom == null || strOldRangeFrom.equals("")){
			throw new Exception(EC009);
		}
		strOldRangeFrom = strOldRangeFrom.replace('-','/');
		logger.debug("strOldRangeTo=" + strOldRangeTo);
		if (strOldRangeTo == null || strOldRangeTo.equals("")){
			throw new Exception(EC010);
		}
		strOldRangeTo = strOldRangeTo.replace('-','/');
		logger.debug("strOldCounter=" + strOldCounter);
		if (strOldCounter == null || strOldCounter.equals("")){
			throw new Exception(EC011);
		}
		// The history counter is stored encrypted, so it is decrypted for the mail body.
		strOldCounter = CipherData.decrypt(strOldCounter);
		
		sbMsg.append(strLicenseCode);
		sbMsg.append("\n");
		sbMsg.append(strOldRangeFrom);
		sbMsg.append(" - ");
		sbMsg.append(strOldRangeTo);
		sbMsg.append("\n");
		sbMsg.append(strOldCounter);
		sbMsg.append("\n");
	}
	
	private void getSharedProperties() throws Exception{
		try {
			// The file location comes from the JVM system property "shared.properties". An empty
			// or absent path throws EC001, which the catches below do not replace.
			String strSharedPath = System.getProperty("shared.properties");
			if (strSharedPath == null || strSharedPath.equals("")) {
				throw new Exception(EC001);
			}
			InputStream is = new FileInputStream(new File(strSharedPath));
			if (is == null) {
				throw new Exception(EC002);
			}
			shared_prop.load(is);
		} catch (FileNotFoundException fe) {
			throw new Exception(EC003);
		} catch (IOException ie) {
			throw new Exception(EC004);
		} catch (CommonException ce) {
			throw new Exception(EC021);
		}
	}
	
	private void getAccountingMailProperties() throws Exception{
		try {
			// The file location comes from the JVM system property "accounting_mail.properties",
			// and missing-path, not-found and read failures map to EC019, EC005 and EC006.
			String strAccountingMailPath = System.getProperty("accounting_mail.properties");
			if (strAccountingMailPath == null || strAccountingMailPath.equals("")) {
				throw new Exception(EC019);
			}
			InputStream is = new FileInputStream(new File(strAccountingMailPath));
			if (is == null) {
				throw new Exception(EC020);
			}
			accounting_mail_prop.load(is);
		} catch (FileNotFoundException fe) {
			throw new Exception(EC005);
		} catch (IOException ie) {
			throw new Exception(EC006);
		} catch (CommonException ce) {
			throw new Exception(EC007);
		}
	}
	
	/**
	 * Sets ERR_FLAG to 1 on every accounting_mail row, since there is no WHERE clause, and
	 * commits. That commit also makes permanent any other writes still pending on the shared
	 * connection.
	 */
	private void onErrFlag() throws Exception{
		StringBuffer sbPrepareQuery = new StringBuffer();

		try {
			logger.debug("Message--->>>createConnection(\"nanakodb\")");
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			sbPrepareQuery.append("update accounting_mail set");
			sbPrepareQuery.append(" ERR_FLAG=?");
			PreparedStatement stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			stmtP.setInt(1, 1);
			logger.debug("stmtP------" + stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			connNanakoDB.commit();
		} catch (SQLException se){
			// On a SQL failure the update is rolled back and EC016 is thrown; a failing rollback
			// instead propagates its own SQLException.
			connNanakoDB.rollback();
			throw new Exception(EC016);
		} finally {
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
	}
		
}
