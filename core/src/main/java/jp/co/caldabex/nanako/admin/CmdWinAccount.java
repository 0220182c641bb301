/*
 * Runs a command-line batch that either writes a report of existing users or imports user records
 * line by line from a CSV file, depending on the list_user system property. main builds the
 * object; its constructor reads all settings from system properties, loads the administrator's
 * login entity and checks the administrator's privilege bits against those required for this
 * class, and only then is doSelect or doExecute chosen. Both paths build text in the shared
 * sbReport buffer, flush it to the report file in chunks, and hand the per-user work to
 * WinAccountImport, whose result maps feed the add, update, delete and error lists. After an
 * import, the raw CSV lines that failed are written to a separate error CSV, and an operation log
 * entry records the outcome before the process exits with a status code.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.accessor.WinAccountImport;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.WinAccount;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * One instance handles one run; the list fields are never cleared, so after doExecute they hold
 * the totals for the whole CSV.
 */
public class CmdWinAccount extends CommonController implements CmdAdminInterface
{
	/**
	 * Logger
	 *
	 */
	private static Logger logger = Logger.getLogger( CmdWinAccount.class.getName() );
	
	/**
	 * winAccountLog
	 *
	 */
	private static CmdWinAccountLog winAccountLog = CmdWinAccountLog.getInstance();
	
	/**
	 * The list of added users collected by WinAccountImport.
	 * 
	 */
	private List addUserList = new ArrayList();
	
	/**
	 * The list of updated users collected by WinAccountImport.
	 * 
	 */
	private List updateUserList = new ArrayList();
	
	/**
	 * The list of deleted users collected by WinAccountImport.
	 * 
	 */
	private List deleteUserList = new ArrayList();
	
	/**
	 * The CSV lines of the users that failed to import.
	 * 
	 */
	private List errUserList = new ArrayList();
	
	/**
	 * The list of selected users.
	 * 
	 */
	private List selectUserList = new ArrayList();

	/**
	 * The String array list of error code.
	 * 
	 */
	private List errCodeList = new ArrayList();
	
	/**
	 * The PROGRESS_MARK "."
	 * 
	 */
	private static final String PROGRESS_MARK = ".";

	/**
	 * The value of IPAddress.
	 * 
	 */
	private String strIpAddress = "127.0.0.1";
	
	/**
	 * File code of ReportFile encode.
	 * 
	 */
	private static final String C_REPORT_FILE_ENCODE = "EUC_JP";
	
	/**
	 * File code of CSVFile encode.
	 * 
	 */
	private String strCSVEncode = "EUC_JP";

	/**
	 * The value of C_METHOD_CSV.
	 * 
	 */
	private static final String C_METHOD_CSV = "csv";
	/**
	 * The value of C_METHOD_RESULT.
	 * 
	 */
	private static final String C_METHOD_RESULT = "result";
	/**
	 * The value of C_METHOD_START.
	 * 
	 */
	private static final String C_METHOD_START = "start";
	
	/**
	 * The value of C_ERROR_CODE_MNG300.
	 * 
	 */
	private static final String C_ERROR_CODE_MNG300 = "MNG300";
	/**
	 * The value of C_ERROR_CODE_CMD001.
	 * 
	 */
	private static final String C_ERROR_CODE_CMD001 = "CMD001";
	/**
	 * The value of C_ERROR_CODE_CMD002.
	 * 
	 */
	private static final String C_ERROR_CODE_CMD002 = "CMD002";
	/**
	 * The value of C_ERROR_CODE_CMD003.
	 * 
	 */
	private static final String C_ERROR_CODE_CMD003 = "CMD003";
	/**
	 * The value of C_ERROR_CODE_CMD004.
	 * 
	 */
	private static final String C_ERROR_CODE_CMD004 = "CMD004";
	/**
	 * The value of C_ERROR_CODE_RDB020.
	 * 
	 */
	private static final String C_ERROR_CODE_RDB020 = "RDB020";
	/**
	 * The value of C_ERROR_CODE_SYS019.
	 * 
	 */
	private static final String C_ERROR_CODE_SYS019 = "SYS019";
	
	/**
	 * The value of C_OPERATION_INFO_CMD.
	 * 
	 */
	private static final String C_OPERATION_INFO_CMD = "cmd";
	/**
	 * The value of C_OPERATION_OTHER.
	 * 
	 */
	private static final String C_OPERATION_OTHER = "WinAccount";
	/**
	 * The value of C_OPERATION_CODE_OA3302.
	 * 
	 */
	private static final String C_OPERATION_CODE_OA3302 = "OA3302";
	/**
	 * The value of C_OPERATION_STATUS_OS0102.
	 * 
	 */
	private static final String C_OPERATION_STATUS_OS0102 = "OS0102";
	/**
	 * The value of C_OPERATION_STATUS_OS0304.
	 * 
	 */
	private static final String C_OPERATION_STATUS_OS0304 = "OS0304";
	/**
	 * The value of C_OPERATION_STATUS_OE0405.
	 * 
	 */
	private static final String C_OPERATION_STATUS_OE0405 = "OE0405";
	
	/**
	 * The value of C_CLASS_NAME.
	 * 
	 */
	private static final String C_CLASS_NAME = "CmdWinAccount";
	
	/**
	 * The value of C_MSG_REPORT_NEWLINE.
	 * 
	 */
	private static final String C_MSG_REPORT_NEWLINE = "\n";
	
	/**
	 * The value of C_MSG_REPORT_HEADER_1.
	 * 
	 */
	private static final String C_MSG_REPORT_HEADER_1 = "--------------------------------------------------------------------------------";
	
	/**
	 * The value of C_MSG_REPORT_HEADER_21.
	 * 
	 */
	private static final String C_MSG_REPORT_HEADER_21 = "\u884c\u756a\u53f7 | ";
	
	/**
	 * The value of C_MSG_REPORT_HEADER_22.
	 * 
	 */
	private static final String C_MSG_REPORT_HEADER_22 = "\u884c\u76ee";
	
	/**
	 * The value of C_MSG_REPORT_HEADER_3.
	 * 
	 */
	private static final String C_MSG_REPORT_HEADER_3 = "LoginID| ";
	
	/**
	 * The value of C_MSG_REPORT_FOOTER_1.
	 * 
	 */
	private static final String C_MSG_REPORT_FOOTER_1 = "--------------------------------------------------------------------------------";
	
	/**
	 * The value of C_MSG_REPORT_FOOTER_2.
	 * 
	 */
	private static final String C_MSG_REPORT_FOOTER_2 = "--------------------------------------------------------------------------------";

	/**
	 * The value of C_MSG_REPORT_FOOTER_3.
	 * 
	 */
	private static final String C_MSG_REPORT_FOOTER_3 = "CSV\u8aad\u8fbc\u30c7\u30fc\u30bf\u6570  : ";
	
	/**
	 * The value of C_MSG_REPORT_FOOTER_4.
	 * 
	 */
	private static final String C_MSG_REPORT_FOOTER_4 = "\u8ffd\u52a0\u6210\u529f\u6570 : ";
	
	/**
	 * The value of C_MSG_REPORT_FOOTER_5.
	 * 
	 */
	private static final String C_MSG_REPORT_FOOTER_5 = "\u66f4\u65b0\u6210\u529f\u6570 : ";
	
	/**
	 * The value of C_MSG_REPORT_FOOTER_6.
	 * 
	 */
	private static final String C_MSG_REPORT_FOOTER_6 = "\u524a\u9664\u6210\u529f\u6570 : ";
	
	/**
	 * The value of C_MSG_REPORT_FOOTER_7.
	 * 
	 */
	private static final String C_MSG_REPORT_FOOTER_7 = "\u30a4\u30f3\u30dd\u30fc\u30c8\u5931\u6557\u6570 : ";
	
	/**
	 * The value of C_MSG_REPORT_FOOTER_8.
	 * 
	 */
	private static final String C_MSG_REPORT_FOOTER_8 = "--------------------------------------------------------------------------------";
	
	/**
	 * The value of C_MSG_REPORT_FORMAT.
	 * 
	 */
	private static final String C_MSG_REPORT_FORMAT = "result\tcsv:{0},ok:{1},error:{2}";
	
	/**
	 * The value of C_MSG_REPORT_SELECT_HEADER_1.
	 * 
	 */
	private static final String C_MSG_REPORT_SELECT_HEADER_1 = "--------------------------------------------------------------------------------";
	
	/**
	 * The value of C_MSG_REPORT_SELECT_HEADER_2.
	 * 
	 */
	private static final String C_MSG_REPORT_SELECT_HEADER_2 = "\u30ed\u30b0\u30a4\u30f3ID\t\u30c9\u30e1\u30a4\u30f3\u540d\t\u30c9\u30e1\u30a4\u30f3\u30a2\u30ab\u30a6\u30f3\u30c8";
	
	/**
	 * The value of C_MSG_REPORT_SELECT_RECODE.
	 * 
	 */
	private static final String C_MSG_REPORT_SELECT_RECODE = "\t";

	/**
	 * The value of C_MSG_REPORT_SELECT_FOOTER_1.
	 * 
	 */
	private static final String C_MSG_REPORT_SELECT_FOOTER_1 = "--------------------------------------------------------------------------------";
	
	/**
	 * The value of C_MSG_REPORT_SELECT_FOOTER_2.
	 * 
	 */
	private static final String C_MSG_REPORT_SELECT_FOOTER_2 = "--------------------------------------------------------------------------------";

	/**
	 * The value of C_MSG_REPORT_SELECT_FOOTER_3.
	 * 
	 */
	private static final String C_MSG_REPORT_SELECT_FOOTER_3 = "\u53d6\u5f97\u30e6\u30fc\u30b6\u6570 :";
	
	/**
	 * The value of C_MSG_REPORT_SELECT_FOOTER_4.
	 * 
	 */
	private static final String C_MSG_REPORT_SELECT_FOOTER_4 = "--------------------------------------------------------------------------------";

	/**
	 * The value of C_MSG_REPORT_SELECT_FORMAT.
	 * 
	 */
	private static final String C_MSG_REPORT_SELECT_FORMAT = "list:{0}";

	/**
	 * The value of C_MSG_LOG_FORMAT.
	 * 
	 */
	private static final String C_MSG_LOG_FORMAT = "csv:{0},ok:{1},error:{2}";
	
	/**
	 * The sbReport is reporting string buffer.
	 * 
	 */
	private StringBuffer sbReport;
	
	/**
	 * Using constractor,setting programmer member field.
	 * 
	 * @throws Exception 
	 * 
	 */
	public CmdWinAccount() throws CommonException, Exception
	{
		try 
		{
			// init must run first because it sets mLoginUserEntity, which isPrivilege reads to get
			// the user and group IDs.
			init();
			
			// Throws CommonException MNG300 when the administrator holds none of the privilege
			// bits this class requires; main answers that code with exit status 2.
			isPrivilege(C_CLASS_NAME);
		}
		catch (CommonException ex)
		{
			logger.error("Initialize Error! : CommonException occuerd.");
			// Rethrown unchanged so main can still read the error code and pick the exit status.
			throw ex;
		}
		catch (Exception ex)
		{
			logger.error("Initialize Error! : Exception occuerd.");
			throw ex;
		}
	}
	
	/**
	 * The strAdministratorLoginID of administrator LoginID.
	 * 
	 */
	private String strLoginAdmin_ID = "";
	/**
	 * The strCSVFilePath of strCSVFilePath have to import users.
	 * 
	 */
	private String strCSVFilePath ;
	/**
	 * The strReportFilePath of strReportFilePath saved the result that compile by administrator.
	 * 
	 */
	private String strReportFilePath ;
	
	/**
	 * The strErrorCSVFilePath of the CSV file saved import users that had some error .
	 * 
	 */
	private String strErrorCSVFilePath ;
	
	/**
	 * The strLogMode is the log mode.
	 * 
	 */
	private String strLogMode ;
	
	/**
	 * The strListUser is UserID of select user.
	 * 
	 */
	private String strListUser ;
	
	/**
	 * Reads the run settings from the system properties and loads the login user.
	 * 
	 * @throws Exception 
	 * 
	 */
	private void init() throws CommonException, Exception
	{
		// admin
		strLoginAdmin_ID  			= System.getProperty("administrator_loginid");
		// Every setting in init comes from a JVM system property; a property that is not set
		// yields null, replacing the field's initial value.
		logger.info("strAdministratorLoginID = "+strLoginAdmin_ID);
		// IPAddress
		strIpAddress  				= System.getProperty("ip_address");
		logger.info("IP_ADDRESS = "+strIpAddress);
		// CSV encoding
		strCSVEncode  				= System.getProperty("csv_encode");
		logger.info("CSV_ENCODE = "+strCSVEncode);
		// CSV file path
		strCSVFilePath				= System.getProperty("csv_file");
		// report file path
		strReportFilePath 			= System.getProperty("report_file");
		// error CSV file path
		strErrorCSVFilePath 		= System.getProperty("error_csv_file");
		logger.info("strCSVFilePath = "+strCSVFilePath);			
		logger.info("strReportFilePath = "+strReportFilePath);			
		logger.info("strErrorCSVFilePath = "+strErrorCSVFilePath);	
		// log mode
		strLogMode		 			= System.getProperty("log_mode");
		// users to list
		strListUser		 			= System.getProperty("list_user");
		logger.info("strLogMode = "+strLogMode);			
		logger.info("strListUser = "+strListUser);		
		
		// Set before any writeErrLog call in this run, since the login lookup just below may
		// already log an error.
		winAccountLog.setLogLevel(strLogMode);

		try {
			// Loads the administrator named by administrator_loginid; the privilege check,
			// WinAccountImport and the operation log all read from this entity.
			super.mLoginUserEntity	= LoginUserEntity.get(strLoginAdmin_ID);
																									
		} catch (Exception e) 
		{
			// Records the lookup failure as RDB020 and rethrows the original exception, so main
			// chooses the exit status from it.
			winAccountLog.writeErrLog(C_ERROR_CODE_RDB020,C_METHOD_START,e.getMessage());
			throw e;
		}
		
		String strRoamingSeparetor	= Utilities.getUserProperty("RoamingSeparetor") + " ";
		logger.info("strRoamingSeparetor = "+strRoamingSeparetor);

		// Fresh empty buffer; doSelect appends its header without clearing first and relies on
		// this.
		sbReport							= new StringBuffer();
		
		session					= null;
		strOperation			= "insert";	
	}

	/**
	 * Check the privilege of operator.
	 * 
	 * @throws Exception 
	 * 
	 */
	public void isPrivilege(String strClassName) throws CommonException, Exception
	{
	  try 
	  {
	     // Builds a WHERE condition from the administrator's group ID, which Privilege uses with
	     // the user ID to load the granted privilege bits.
	     String strWhere 	=Utils.makeWhereString(super.mLoginUserEntity.getGroupID());
	     
	     Privilege privilege=new Privilege(super.mLoginUserEntity.getUserID(),strWhere);
	     
	     BitSet privilege_bitset=privilege.getBitset();
	      
	     HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
	      
	     BitSet handler_bitset=handler_privilege.getBitset();
	    
	     // Intersects in place: privilege_bitset keeps only bits that are both granted to the user
	     // and required by the handler for strClassName.
	     privilege_bitset.and(handler_bitset);
	      
	     // BitSet.toString yields "{}" exactly when no bit is set, so this is an emptiness test;
	     // granted {1,4} with required {2,3} leaves {} and fails, while required {4,7} leaves {4}
	     // and passes.
	     if(privilege_bitset.toString().equals("{}"))
	     {
	        winAccountLog.writeErrLog(C_ERROR_CODE_MNG300,C_METHOD_START,"");
	        throw new CommonException(C_ERROR_CODE_MNG300);
	     }
	     return;
	  }
	  catch (CommonException e) 
	  {
		  // CommonException, including MNG300 from just above, skips the SYS019 entry, so only
		  // unexpected failures are logged as SYS019.
		  throw e;
	  }
	  catch (Exception e) 
	  {
		  winAccountLog.writeErrLog(C_ERROR_CODE_SYS019,C_METHOD_START,e.getMessage());
		  throw e;
	  }
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) 
	{
		// Declared outside the try so the catch blocks can tell whether construction succeeded
		// before writing an operation log, which needs the login entity.
		CmdWinAccount cwa = null;
		try 
		{
			cwa = new CmdWinAccount();
			
			// A non-empty list_user property selects list mode; otherwise the CSV import runs.
			if(cwa.isSelect())
			{
				cwa.doSelect();
				// Reached only after the report completes; any exception jumps to a catch below
				// instead.
				cwa.writeOperationLog(C_OPERATION_STATUS_OS0102);
			}
			else
			{
				cwa.doExecute();
				// Runs after doExecute returns, so the error CSV is written only when the whole
				// import and report finished; it reads errUserList filled during the import.
				cwa.outputImportErrorCsv();
				cwa.writeOperationLog(C_OPERATION_STATUS_OS0304);
			}
			// The shared log is closed on every path before System.exit, since exit ends the JVM
			// without returning here.
			winAccountLog.close();
			
			// Status 0 means success; failures exit with 1, and a privilege denial (MNG300) exits
			// with 2.
			System.exit(0);
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			if(cwa != null)
			{
				cwa.writeOperationLog(C_OPERATION_STATUS_OE0405);
			}
			logger.error("Parameter error!");
			ex.printStackTrace();
			winAccountLog.close();
			
			System.exit(1);
		}
		catch(CommonException ex)
		{
			if(cwa != null)
			{
				cwa.writeOperationLog(C_OPERATION_STATUS_OE0405);
			}
			// The denial was already logged by isPrivilege, so this branch only closes the log and
			// exits with 2, without a stack trace.
			if(ex.getErrorCode().equals(C_ERROR_CODE_MNG300))
			{
				winAccountLog.close();
				System.exit(2);
			}
			else
			{
				logger.error(ex.getErrorCode() + " : " + ex.getErrorMessage());
				ex.printStackTrace();
				winAccountLog.close();
			
				System.exit(1);
			}
		}
		catch(Exception ex)
		{
			// Also receives OutOfMemoryError wrapped by doSelect or doExecute; no operation log is
			// written on this path.
			logger.error("Unexpected error! : " + ex.getMessage());
			ex.printStackTrace();
			winAccountLog.close();
			
			System.exit(1);
		}
	}

	/**
	 * Writes the report of the requested user list.
	 */
	private  void doSelect() throws CommonException, Exception
	{
		// Declared outside the try so finally can release whatever was opened before a failure.
		BufferedWriter writeBr 			= null;
		WinAccountImport aWinAcc 		= null;
		
		try
		{
			try
			{
				// FileOutputStream creates or truncates the report file here, before the user list
				// is fetched, so an ERR_CODE below leaves an empty report.
				writeBr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strReportFilePath),C_REPORT_FILE_ENCODE));
			}
			catch(IOException ex)
			{
				logger.error("File open error as write! : " + strReportFilePath);
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD001,C_METHOD_CSV,strReportFilePath);
				throw new CommonException(C_ERROR_CODE_CMD001,ex);
			}
			
			// Given the executor's realm-qualified login ID, group ID, client IP and the "cmd"
			// information type; released in finally through destroy.
			aWinAcc = new WinAccountImport(mLoginUserEntity.getLoginIDWithRealm(),mLoginUserEntity.getGroupID(),strIpAddress,C_OPERATION_INFO_CMD);

			HashMap h1 = new HashMap();
			// The result map carries the users under LIST_USER and, on failure, an error code
			// under ERR_CODE.
			h1 = aWinAcc.getUserList(mLoginUserEntity,strListUser);
			
			selectUserList = (List)h1.get("LIST_USER");

			String strErrCode   = (String)h1.get("ERR_CODE");
			if(strErrCode != null)
			{
				// The import object's error code becomes the exception code, which main logs and
				// answers with exit status 1 unless it is MNG300.
				throw new CommonException(strErrCode);
			}

			// Appends without clearing; this is the buffer's first use since init, so it holds
			// only the header.
			writeReportSelectHeader();
			
			try
			{
				writeBr.write(sbReport.toString());
			}
			catch(IOException ex)
			{
				logger.error("Fail to writting report file! : " + ex.getMessage());
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD003,C_METHOD_CSV,strReportFilePath);
				throw new CommonException(C_ERROR_CODE_CMD003,ex);
			}
			
			for(int i = 0; i < selectUserList.size(); i++)
			{
				WinAccount winAcc = (WinAccount) selectUserList.get(i);
				
				// Each user is written on its own, so the buffer never holds more than one record
				// line.
				clearReportBuffer();
				writeReportSelectRecord(winAcc);
			
				try
				{
					writeBr.write(sbReport.toString());
				}
				catch(IOException ex)
				{
					logger.error("Fail to writting report file! : " + ex.getMessage());
					winAccountLog.writeErrLog(C_ERROR_CODE_CMD003,C_METHOD_CSV,strReportFilePath);
					throw new CommonException(C_ERROR_CODE_CMD003,ex);
				}
			}
			// The footer clears the buffer first, then adds the separator lines and the user
			// count.
			writeReportSelectFooter(selectUserList);
			
			try
			{
				writeBr.write(sbReport.toString());
			}
			catch(IOException ex)
			{
				logger.error("Fail to writting report file! : " + ex.getMessage());
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD003,C_METHOD_CSV,strReportFilePath);
				throw new CommonException(C_ERROR_CODE_CMD003,ex);
			}
			MessageFormat msfFormat = new MessageFormat(C_MSG_REPORT_SELECT_FORMAT);
			// MessageFormat formats the Integer with the default locale's number format, so 1234
			// users log as list:1,234 in an English locale.
			Object objArg[] 	= {new Integer(selectUserList.size())};
			winAccountLog.writeInfoLog(C_METHOD_RESULT,msfFormat.format(objArg));
			
		}
		catch(OutOfMemoryError om)
		{
			logger.error("Out of memory error!");
			// Wrapped as a plain Exception, which main handles in its generic catch with exit
			// status 1.
			throw new Exception(om);
		}
		catch(IOException ex)
		{
			// Receives IOExceptions not caught by the inner handlers and logs them as CMD004
			// against the report path.
			logger.error("File read error!");
			winAccountLog.writeErrLog(C_ERROR_CODE_CMD004,C_METHOD_CSV,strReportFilePath);
			throw new CommonException(C_ERROR_CODE_CMD004,ex);
		}
		finally
		{
			if(aWinAcc != null)
			{
				// Released before the writer is closed; a close failure then throws CMD002 from
				// finally, taking the place of any exception already propagating.
				aWinAcc.destroy();
			}
			try
			{
				if(writeBr != null)
				{
					writeBr.close();
				}
			}
			catch(IOException ex)
			{
				logger.error("File close error as write! : " + ex.getMessage());
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD002,C_METHOD_CSV,strReportFilePath);
				throw new CommonException(C_ERROR_CODE_CMD002,ex);
			}
		}
	}
	/**
	 * Imports the users from the CSV file and writes the report.
	 */
	private  void doExecute() throws CommonException, Exception
	{
		BufferedReader readBr = null;
		BufferedWriter writeBr = null;
		WinAccountImport aWinAcc = null;
		try
		{
			try
			{
				// Opened with the csv_encode encoding; the error CSV later uses the same encoding
				// so failed lines are written back as they were read.
				readBr  = new BufferedReader(new InputStreamReader(new FileInputStream(strCSVFilePath),strCSVEncode));
			}
			catch(IOException ex)
			{
				logger.error("File open error as read! : " + strCSVFilePath);
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD001,C_METHOD_CSV,strCSVFilePath);
				throw new CommonException(C_ERROR_CODE_CMD001,ex);
			}
			
			try
			{
				// The report is always written in EUC_JP, whatever the CSV encoding is.
				writeBr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strReportFilePath),C_REPORT_FILE_ENCODE));
			}
			catch(IOException ex)
			{
				logger.error("File open error as write! : " + strReportFilePath);
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD001,C_METHOD_CSV,strReportFilePath);
				throw new CommonException(C_ERROR_CODE_CMD001,ex);
			}
			
			// Replaced by each line's result map from updateByCSV.
			HashMap h1 = new HashMap();

			int iNum = 0;
			
			aWinAcc = new WinAccountImport(mLoginUserEntity.getLoginIDWithRealm(),mLoginUserEntity.getGroupID(),strIpAddress,C_OPERATION_INFO_CMD);

			String strLine;
			
			// One CSV line is one user record; readLine failures reach the outer IOException
			// handler as CMD004.
			while((strLine = readBr.readLine()) != null)
			{
				// Blank lines are skipped before the counter advances, so report numbers count
				// only non-blank records: in a file of A, blank, B, record B is reported as 2.
				if(isNullOrEmpty(strLine))
				{
					continue;
				}
				
				// Each call applies one line and returns a map; keys that are absent read as null
				// below and are ignored.
				h1 = aWinAcc.updateByCSV(mLoginUserEntity,strLine);

				// Used without a null check, so updateByCSV must return IMPORT_LOG for every line.
				ReportLog reportLog = (ReportLog)h1.get("IMPORT_LOG");
				
				// line number of the record (blank lines are not counted)
				iNum += 1;
				// Stamps the record number on this line's log object.
				reportLog.setLineNo(iNum);

				WinAccount addUser   = (WinAccount)h1.get("ADD_USER");
				WinAccount updateUser   = (WinAccount)h1.get("UPDATE_USER");
				WinAccount delUser   = (WinAccount)h1.get("DEL_USER");
				String errUser   = (String)h1.get("ERR_USER");				
				String strErrCode   = (String)h1.get("ERR_CODE");				

				if(addUser != null)
				{
					addUserList.add(addUser);
				}
				
				if(updateUser != null)
				{
					updateUserList.add(updateUser);
				}
				
				if(delUser != null)
				{
					deleteUserList.add(delUser);
				}
				
				if(errUser != null)
				{
					// Stores the raw CSV line rather than the ERR_USER value, so the error CSV
					// holds the failing records verbatim.
					errUserList.add(strLine);
				}

				if(strErrCode != null)
				{
					errCodeList.add(strErrCode);
				}

				// Drops the previous record's text so each write contains only this record.
				clearReportBuffer();
				
				// Record block is a separator, the record number and the user ID from the import
				// log, followed by that log's command-style message.
				writeReportRecordHeader(iNum,reportLog.getUserID());
				sbReport.append(reportLog.getReportMessageCmd());
				
				try
				{
					writeBr.write(sbReport.toString());
				}
				catch(IOException ex)
				{
					logger.error("Fail to writting report file! : " + ex.getMessage());
					winAccountLog.writeErrLog(C_ERROR_CODE_CMD003,C_METHOD_CSV,strReportFilePath);
					throw new CommonException(C_ERROR_CODE_CMD003,ex);
				}
				// Prints one dot per processed line to standard output as progress.
				System.out.print(PROGRESS_MARK);
			}
			// Passes the non-blank line count and the four lists; the footer clears the buffer
			// before writing.
			writeReportFooter(iNum,addUserList,updateUserList,deleteUserList,errUserList);
			
			try
			{
				writeBr.write(sbReport.toString());
			}
			catch(IOException ex)
			{
				logger.error("Fail to writting report file! : " + ex.getMessage());
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD003,C_METHOD_CSV,strReportFilePath);
				throw new CommonException(C_ERROR_CODE_CMD003,ex);
			}
			MessageFormat msfFormat = new MessageFormat(C_MSG_LOG_FORMAT);
			// ok is the sum of adds, updates and deletes; e.g. 5 lines with 2 added, 1 updated, 1
			// deleted and 1 failed log csv:5,ok:4,error:1.
			Object objArg[] 	= {new Integer(iNum), new Integer(addUserList.size() + updateUserList.size() + deleteUserList.size()), new Integer(errUserList.size())};
			winAccountLog.writeInfoLog(C_METHOD_RESULT,msfFormat.format(objArg));
			
		}
		catch(OutOfMemoryError om)
		{
			logger.error("Out of memory error!");
			throw new Exception(om);
		}
		catch(IOException ex)
		{
			logger.error("File read error!");
			winAccountLog.writeErrLog(C_ERROR_CODE_CMD004,C_METHOD_CSV,strCSVFilePath);
			throw new CommonException(C_ERROR_CODE_CMD004,ex);
		}
		finally
		{
			// Cleanup order is the import object, then the reader, then the writer.
			if(aWinAcc != null)
			{
				aWinAcc.destroy();
			}
			try
			{
				if(readBr != null)
				{
					readBr.close();
				}
			}
			 
			catch(IOException ex)
			{
				logger.error("File close error as read! : " + ex.getMessage());
				// A close failure on the CSV is reported with the read code CMD004, not CMD002.
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD004,C_METHOD_CSV,strCSVFilePath);
				throw new CommonException(C_ERROR_CODE_CMD004,ex);
			}
			try
			{
				if(writeBr != null)
				{
					writeBr.close();
				}
			}
			catch(IOException ex)
			{
				logger.error("File close error as write! : " + ex.getMessage());
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD002,C_METHOD_CSV,strReportFilePath);
				throw new CommonException(C_ERROR_CODE_CMD002,ex);
			}
		}
	}
	/**
	 * Writes the operation log with the given status.
	 */
	private void writeOperationLog(String strLogStatus)
	{	
		Timestamp executeTime = new Timestamp(System.currentTimeMillis());
		// Passed unchanged to LogManager together with the fixed operation code OA3302 and the
		// caller's status.
		int dbProcessingType 	= 2;

		String strInformationType 	= C_OPERATION_INFO_CMD;
		
		String executorLoginIDWithRealm;
		
		// Computed outside the try, so it needs mLoginUserEntity set; main calls this method only
		// once the constructor has succeeded.
		String executorGroupID = Integer.toString(super.mLoginUserEntity.getGroupID());

		String strMethodName 		= C_OPERATION_OTHER;
		
		// Every failure is printed and swallowed, so a failed operation log never changes the exit
		// status chosen in main.
		try
		{
			executorLoginIDWithRealm 	= super.mLoginUserEntity.getLoginIDWithRealm();
			
			// Status is OS0102 after a listing, OS0304 after an import, or OE0405 after a failure.
			LogManager.writeOperationLog(dbProcessingType,executeTime,strInformationType,executorLoginIDWithRealm,executorGroupID,strIpAddress,C_OPERATION_CODE_OA3302,strLogStatus,strMethodName);
		}
		catch(CommonException ce)
		{
			ce.printStackTrace();
		}
		catch(SQLException se)
		{
			se.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 *outputImportErrorCsv
	 */
	private void outputImportErrorCsv() throws CommonException
	{
		BufferedWriter errWriteBr 			= null;
		
		try
		{
			try
			{
				// No file is created when nothing failed, so an error CSV left at the same path by
				// an earlier run stays as it was.
				if(errUserList.size() != 0)
				{
					// Written in the CSV's own encoding so the file can be fed back as import
					// input.
					errWriteBr  = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strErrorCSVFilePath),strCSVEncode));
					
					for(int i = 0; i < errUserList.size(); i++)
					{
						String strLine = (String) errUserList.get(i);
					
						try
						{
						
							errWriteBr.write(strLine);
							// newLine uses the platform line separator, which may differ from the
							// input file's line endings.
							errWriteBr.newLine();
						}
						catch(IOException ex)
						{
							logger.error("Fail to writting file! : " + ex.getMessage());
							winAccountLog.writeErrLog(C_ERROR_CODE_CMD003,C_METHOD_CSV,strErrorCSVFilePath);
							throw new CommonException(C_ERROR_CODE_CMD003,ex);
						}
					}
				}
			}
			catch(IOException ex)
			{
				// Catches the open failure from FileOutputStream; write failures already become
				// CMD003 inside the loop.
				logger.error("File open error as write! : " + strErrorCSVFilePath);
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD001,C_METHOD_CSV,strErrorCSVFilePath);
				throw new CommonException(C_ERROR_CODE_CMD001,ex);
			}
		}
		finally
		{

			try
			{
				if(errWriteBr != null)
				{
					errWriteBr.close();
				}
			}
			catch(IOException ex)
			{
				logger.error("File close error as write! : " + ex.getMessage());
				winAccountLog.writeErrLog(C_ERROR_CODE_CMD002,C_METHOD_CSV,strErrorCSVFilePath);
				throw new CommonException(C_ERROR_CODE_CMD002,ex);
			}
		}
	}
	/**
	 *isSelect
	 * 
	 * @return true if a user list was requested
	 */
	private boolean isSelect()
	{
		// A null (unset) property and an empty string both mean import mode.
		if(strListUser != null && !strListUser.equals(""))
		{
			return true;
		}
		return false;
	}
	/**
	 *writeReportMsg
	 * @param strMsg
	 */
	private void writeReportMsg(String strMsg)
	{
		sbReport.append(strMsg);
		// Every report line ends with "\n", whatever the platform's separator.
		sbReport.append(C_MSG_REPORT_NEWLINE);
	}
	/**
	 *clearReportBuffer
	 */
	private void clearReportBuffer()
	{
		// StringBuffer.delete clamps the end index to the current length, and capacity is never
		// below the length, so this empties the buffer while keeping its storage.
		sbReport.delete(0,sbReport.capacity());
	}
	/**
	 *writeReportRecordHeader
	 * @param iNum
	 * @param loginID
	 */
	private void writeReportRecordHeader(int iNum,String loginID)
	{
		// Each record block opens with a full-width separator line.
		writeReportMsg(C_MSG_REPORT_HEADER_1);

		writeReportMsg(C_MSG_REPORT_HEADER_21 + iNum + C_MSG_REPORT_HEADER_22);
		
		writeReportMsg(C_MSG_REPORT_HEADER_3 + loginID);
	}
	/**
	 *writeReportFooter
	 * 
	 * @param iNum
	 * @param addUserList
	 * @param updateUserList
	 * @param delUserList
	 * @param errUserList
	 */
	private void writeReportFooter(int iNum,List addUserList,List updateUserList,List delUserList,List errUserList)
	{
		// Discards the last record's text, which doExecute has already written.
		clearReportBuffer();
		
		writeReportMsg(C_MSG_REPORT_FOOTER_1);
		writeReportMsg(C_MSG_REPORT_FOOTER_2);
		writeReportMsg(C_MSG_REPORT_FOOTER_3 + iNum);
		writeReportMsg(C_MSG_REPORT_FOOTER_4 + addUserList.size());
		writeReportMsg(C_MSG_REPORT_FOOTER_5 + updateUserList.size());
		writeReportMsg(C_MSG_REPORT_FOOTER_6 + delUserList.size());		
		writeReportMsg(C_MSG_REPORT_FOOTER_7 + errUserList.size());
		writeReportMsg(C_MSG_REPORT_FOOTER_8);
		
		MessageFormat msfFormat = new MessageFormat(C_MSG_REPORT_FORMAT);
		// Same three counts as the log entry in doExecute, appended as the report's last line
		// after "result" and a tab.
		Object objArg[] 	= {new Integer(iNum),new Integer(addUserList.size() + updateUserList.size() + delUserList.size()),new Integer(errUserList.size())};
	
		writeReportMsg(msfFormat.format(objArg));
	}
	/**
	 *writeReportSelectHeader
	 */
	private void writeReportSelectHeader()
	{
		writeReportMsg(C_MSG_REPORT_SELECT_HEADER_1);

		writeReportMsg(C_MSG_REPORT_SELECT_HEADER_2);
	}
	/**
	 *writeReportSelectRecord
	 * 
	 * @param winAcc
	 */
	private void writeReportSelectRecord(WinAccount winAcc)
	{
		// One tab-separated line per user, giving login ID, domain name and domain account in the
		// three columns of C_MSG_REPORT_SELECT_HEADER_2.
		writeReportMsg(winAcc.getLoginID() + C_MSG_REPORT_SELECT_RECODE + winAcc.getDomainName() + C_MSG_REPORT_SELECT_RECODE + winAcc.getDomainUser());
	}
	/**
	 *writeReportSelectFooter
	 * 
	 * @param selectUserList
	 */
	private void writeReportSelectFooter(List selectUserList)
	{
		// Discards the last user line, which doSelect's loop has already written.
		clearReportBuffer();
		
		writeReportMsg(C_MSG_REPORT_SELECT_FOOTER_1);
		writeReportMsg(C_MSG_REPORT_SELECT_FOOTER_2);
		writeReportMsg(C_MSG_REPORT_SELECT_FOOTER_3 + selectUserList.size());
		writeReportMsg(C_MSG_REPORT_SELECT_FOOTER_4);
	}
}
