/*
 * Imports groups from a CSV file as a batch command, handling one group per non-empty line, and
 * writes a text report plus an optional CSV of the failed groups. The constructor runs init, which
 * reads system properties and loads the login user, and then runs the privilege check. main then
 * calls doExecute and outputGroupImportErrorExport in that order. The second call depends on
 * errGroupList and errList, which the first call fills. The process exits with 0 on success, 2
 * when the privilege check fails, and 1 on any other error.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.Group;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class CmdGroupImport extends CommonController implements CmdAdminInterface {

	private static Logger logger = Logger.getLogger(CmdGroupImport.class.getName());
	/**
	 * Holds the ReportLog from every processed line, in CSV order.
	 */
	private List reportLogList = new ArrayList();
	private List successGroupList = new ArrayList();
	/**
	 * Holds failed groups in CSV order; outputGroupListToCSV pairs the i-th entry with the i-th
	 * code in errList.
	 */
	private List errGroupList = new ArrayList();
	/**
	 * Holds the last error code seen; outputGroupListToCSV also reuses it as a scratch variable.
	 */
	private String errCode = null;
	/**
	 * Holds error codes, added once for each line whose import status is "3".
	 */
	private ArrayList errList = new ArrayList();

	// 処理状況表示のための記号
	private static final String PROGRESS_MARK = ".";
	// 区切り線
	private static final String CSV_LINE = "--------------------------------------------------------------------------------";
	
	/**
	 * These are only defaults; init replaces each one with its system property, and only
	 * CSV_ENCODE keeps its default when the property is absent.
	 */
	private String CSV_ENCODE = "EUC_JP";
	private String SW_ERROR_CODE = "0";
	private String IP_ADDRESS = "127.0.0.1";
	private String strLoginAdmin_ID = "";
	private String strCSVFilePath;		// 入力 CSV パス
	private String strReportFilePath;		// レポートファイルパス
	private String strErrorCSVFilePath;
	// レポート用バッファ
	private BufferedWriter bwReport;
	/**
	 * Holds the text of one record or of the totals block before it is written; it is cleared
	 * before each block.
	 */
	private StringBuffer sbReport;

	/**
	 * init must run before isPrivilege, because the privilege check reads mLoginUserEntity, which
	 * init sets.
	 */
	public CmdGroupImport() throws CommonException, Exception {
		//マスタデータ初期化フェーズ

		try {
			init();

			isPrivilege("CmdGroupImport");
		} catch (CommonException ex) {
			logger.error("Initialize Error! : CommonException occuerd.");

			throw ex;
		} catch (Exception ex) {
			logger.error("Initialize Error! : Exception occuerd.");

			throw ex;
		}
	}

	public static void main(String[] args) {
		//初期化オブジェクト
		CmdGroupImport cgi = null;
		
		// ArrayIndexOutOfBoundsException, any other CommonException and any other Exception all
		// end with exit status 1.
		try {
			// 初期化フェーズ
			cgi = new CmdGroupImport();
			// 処理フェーズ
			cgi.doExecute();
			cgi.outputGroupImportErrorExport();

			System.exit(0);
		} catch (ArrayIndexOutOfBoundsException ex) {		// 引数が無い場合
			logger.error("Parameter error!");
			ex.printStackTrace();
			System.exit(1);
		} catch (CommonException ex) {
			// MNG300 comes only from isPrivilege here and exits with 2 without logging, which lets
			// callers tell a missing privilege apart from a failure.
			if (ex.getErrorCode().equals("MNG300")){
				System.exit(2);			
			} else{
				logger.error(ex.getErrorCode() + " : " + ex.getErrorMessage());
				ex.printStackTrace();
				System.exit(1);			
			}
		} catch (Exception ex) {
			logger.error("Unexpected error! : " + ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
		
		
		
	}

	/**
	 * Grants access when the user's privilege bits and the handler's required bits share at least
	 * one set bit. For example, user {1,3} with handler {2} gives {}, so MNG300 is thrown, while
	 * user {2,5} with handler {2} gives {2} and passes.
	 */
	public void isPrivilege(java.lang.String strClassName) throws CommonException, Exception {

		String strWhere = Utils.makeWhereString(super.mLoginUserEntity.getGroupID());

		Privilege privilege = new Privilege(super.mLoginUserEntity.getUserID(), strWhere);
		BitSet privilegeBitset = privilege.getBitset();

		HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
		BitSet handlerBitset = handler_privilege.getBitset();

		// and() changes privilegeBitset in place, so it holds only the intersection from here on.
		privilegeBitset.and(handlerBitset);

		//一致しない場合は例外をスロー
		// A result is a bitset to through AND-and of privilege and required according to the function that will be executed.

		if (privilegeBitset.toString().equals("{}")) {
			throw new CommonException("MNG300");
		}
	}

	//初期化フェーズ
	protected void init() throws CommonException, Exception {

		// All settings come from JVM system properties (-Dname=value). Any that is not given is
		// null, and the defaults on the field declarations are replaced, except csv_encode,
		// which keeps its field default.
		strLoginAdmin_ID = System.getProperty("administrator_loginid");
		logger.info("strAdministratorLoginID = " + strLoginAdmin_ID);

		IP_ADDRESS = System.getProperty("ip_address");
		logger.info("IP_ADDRESS = " + IP_ADDRESS);
		
		// Only csv_encode has a fallback; the other properties become null when they are not
		// given.
		CSV_ENCODE = System.getProperty("csv_encode", CSV_ENCODE);
		logger.info("CSV_ENCODE = " + CSV_ENCODE);
		
		SW_ERROR_CODE = System.getProperty("sw_error_code");
		logger.info("SW_ERROR_CODE = " + SW_ERROR_CODE);
		
		// CSV ファイルパス取得
		strCSVFilePath = System.getProperty("csv_file");
		strReportFilePath = System.getProperty("report_file");
		strErrorCSVFilePath = System.getProperty("error_csv_file");
		
		logger.info("strCSVFilePath = " + strCSVFilePath);
		logger.info("strReportFilePath = " + strReportFilePath);
		logger.info("strErrorCSVFilePath = " + strErrorCSVFilePath);

		// 担当者エンティティ取得
		super.mLoginUserEntity = LoginUserEntity.get(strLoginAdmin_ID);
		// ローミング区切り文字のセット
		String strRoamingSeparetor = Utilities.getUserProperty("RoamingSeparetor") + " ";
		
		logger.info("strRoamingSeparetor = " + strRoamingSeparetor);

		// レポート用バッファを生成
		sbReport = new StringBuffer();

		// バッチで使うためセッションはnull
		session = null;

		// 処理区分セット
		strOperation = "insert";

		logger.debug("===== Initialize finish =====");
		
	}

	//処理フェーズ
	protected void doExecute() throws CommonException, Exception {

		// Reads the CSV line by line, imports each line through Group, and writes a header and
		// message for each line plus a totals block to the report file, using the same encoding
		// for both files.
		BufferedReader readBr = null;
		BufferedWriter writeBr = null;
		Group aGroup = null;
		try {
			// グループ Bean 作成
			// セッションを使わない Group コンストラクタで実行する。
			aGroup = new Group(mLoginUserEntity.getLoginID(),
											mLoginUserEntity.getGroupID(),
											IP_ADDRESS,
											"cmd");
			
			// A failure to open the input becomes CMD001 before the report file is created.
			try {
				// 読み込みバッファを生成
				readBr = new BufferedReader(new InputStreamReader(new FileInputStream(strCSVFilePath), CSV_ENCODE));
			} catch (IOException ex) {
				logger.error("File open error as read! : " + strCSVFilePath);
				throw new CommonException("CMD001", ex);
			}

			try {
				// 書き込みバッファを生成
				writeBr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strReportFilePath), CSV_ENCODE));
			} catch (IOException ex) {
				logger.error("File open error as write! : " + strReportFilePath);
				throw new CommonException("CMD001", ex);
			}

			String strLine;
			HashMap returnMap = new HashMap();
			ReportLog reportLog1;
			jp.co.caldabex.nanako.admin.model.Group sccessGroup;
			jp.co.caldabex.nanako.admin.model.Group errGroup;
			String errCode;
			int iNum = 0;

			// readLine failures leave the loop as IOException and are mapped to CMD004 below.
			while ((strLine = readBr.readLine()) != null) {
				// 空行は読飛ばす
				if (isNullOrEmpty(strLine)) {
					continue;
				}
				logger.debug("----strLine------>>>>>" + strLine);
				// 取り込み処理を行う。
				returnMap = aGroup.importAddByCSV(mLoginUserEntity, strLine);
				
				reportLog1  = (ReportLog)returnMap.get("IMPORT_LOG");	
				iNum++;		
				reportLog1.setLineNo(iNum);
				
				sccessGroup = (jp.co.caldabex.nanako.admin.model.Group)returnMap.get("SUCCESS_GROUP");	
				errGroup = (jp.co.caldabex.nanako.admin.model.Group)returnMap.get("ERROR_GROUP");	
				errCode = (String)returnMap.get("ERR_CODE");
				
				// Status "3" marks a failed import; its code is kept in order for the optional
				// error-code column of the failure CSV.
				if (reportLog1.getStatus().equals("3")){
					this.errCode = errCode;
					errList.add(errCode);
				}
				
				if (reportLog1 != null){
					reportLogList.add(reportLog1);
				}
				if (sccessGroup != null){

					successGroupList.add(sccessGroup);
				}
				if (errGroup != null){
					errGroupList.add(errGroup);
				}


				// レポートバッファの初期化
				clearReportBuffer();
				// 状態に応じて出力するグループを選択
				jp.co.caldabex.nanako.admin.model.Group mGroup = null;
				// Status "0" reports the imported group and status "3" reports the rejected one,
				// so the header shows the name that matches the outcome.
				if (reportLog1.getStatus().equals("0")){
					mGroup = sccessGroup;
				} else if(reportLog1.getStatus().equals("3")){
					mGroup = errGroup;
				}
				// レポートヘッダをセット
				writeReportRecordHeader(iNum, mGroup.getGroupName());
				// レポート本体に追加
				// ４Ｓｐｃ追加
				sbReport.append( "    " + reportLog1.getReportMessageCmd());
				
				// Each record is written as soon as it is built, so the report holds every line
				// processed before an error.
				try{
					// ファイルに出力
					writeBr.write(sbReport.toString());
				} catch (IOException ex) {
					logger.error("Fail to writting report file! : " + ex.getMessage());
					throw new CommonException("CMD003", ex);
				}
				// Prints one dot to standard output for each non-empty line as a progress
				// indicator.
				System.out.print( PROGRESS_MARK );
				
			}
			// トータルメッセージ作成
			writeReportTotal(iNum, successGroupList, errGroupList);

			try {
				// ファイルに出力
				writeBr.write(sbReport.toString());
			} catch (IOException ex) {
				logger.error("Fail to writting report file! : " + ex.getMessage());
				throw new CommonException("CMD003", ex);
			}
		} catch (OutOfMemoryError om){
			logger.error("Out of memory error!");
			throw new Exception(om);
		} catch (IOException ex) {
			logger.error("File read error!");
			throw new CommonException("CMD004", ex);
		} finally {
			// Runs even after a failure. A close failure throws CMD002, which replaces any
			// exception already in flight.
			if (aGroup!=null){
				aGroup.destroy();
				aGroup = null;
			}
			try {
				// ファイルクローズ
				if (readBr != null)	readBr.close();
			} catch (IOException ex){
				logger.error("File close error as read! : " + ex.getMessage());
				throw new CommonException("CMD002", ex);
			}
			try {
				// ファイルクローズ
				if ( writeBr != null )	writeBr.close();
			} catch (IOException ex) {
				logger.error("File close error as write! : " + ex.getMessage());
				throw new CommonException("CMD002", ex);
			}
			
		}
		
	}

	/**
	 * Each message becomes one line terminated by "\n", whatever the platform separator is.
	 */
	private void writeReportMsg(String strMsg){
		sbReport.append( strMsg );
		sbReport.append( "\n" );
	}
	/**
	 * writeReportRecordHeader
	 * 
	 *		行番号、グループ名
	 * 
	 * @param	iNum
	 * 		String	groupName
	 * 
	 * @return	void	
	 */
	private void writeReportRecordHeader(int iNum, String groupName){
		writeReportMsg( CSV_LINE );
		
		writeReportMsg( "行番号     | " + iNum + "行目" );
		writeReportMsg( "グループ名 | " + groupName );
		
	}

	
	/**
	 * clearReportBuffer
	 * 
	 * レポートバッファの初期化
	 * 
	 * @param	
	 * 
	 * @return	void	
	 */
	private void clearReportBuffer(){
		// StringBuffer.delete limits the end to the current length, and capacity is never smaller
		// than length, so the whole buffer is cleared.
		sbReport.delete( 0, sbReport.capacity() );
	}
	
	
	/**
	 * outputReportBuffer
	 * 
	 * レポートバッファをファイルに書き込み
	 * 
	 * @param	
	 * 
	 * @return	void	
	 */
	protected void outputReportBuffer() throws CommonException{
		// Writes through bwReport, not the writer opened in doExecute.
		try {
			// ファイルに出力
			bwReport.write(sbReport.toString());
		} catch (IOException ex) {
			logger.error("Fail to writting report file! : " + ex.getMessage());
			throw new CommonException("CMD003", ex);
		}
	}
	
	/**
	 * outputAnyBuffer
	 * 
	 * 指定の行を改行付きで書き込み
	 * 
	 * @param	
	 * 
	 * @return	void	
	 */
	protected void outputAnyBuffer(BufferedWriter bw, String strLine) throws CommonException{
		// Write failures become CMD003, so callers see only CommonException.
		try {
			// ファイルに出力
			bw.write(strLine);
			bw.write("\n");
		} catch (IOException ex) {
			logger.error("Fail to writting file! : " + ex.getMessage());
			throw new CommonException("CMD003", ex);
		}
	}
	/**
	 * writeReportTotal
	 * 
	 * トータルメッセージを作ってレポートバッファに書き込み 
	 * 
	 * @param	
	 * 
	 * @return	void	
	 */
	protected void writeReportTotal(int iNum, List successGroupList, List errGroupList) throws CommonException{

		// Produces a block such as 5 lines read, 3 imported and 2 failed. The read count includes
		// every non-empty line, whatever its outcome.
		clearReportBuffer();
		writeReportMsg( CSV_LINE );
		writeReportMsg( CSV_LINE );
		writeReportMsg( "CSV読込データ数  : " + iNum);
		writeReportMsg( "インポート成功数 : " + successGroupList.size());
		writeReportMsg( "インポート失敗数 : " + errGroupList.size());
		writeReportMsg( CSV_LINE );
	}
		/**
		 * outputGroupImportErrorExport
		 * 
		 * CSV出力（インポート失敗グループ)
		 * 
		 * @param	
		 * 
		 * @return	void	
		 */
		protected void outputGroupImportErrorExport() throws CommonException{
			// Writes to the path from the error_csv_file property.
			outputGroupListToCSV(errGroupList, strErrorCSVFilePath);
		}
		/**
		 * outputGroupListToCSV
		 * 
		 * CSV出力
		 * 
		 * @param	
		 * 
		 * @return	void	
		 */
		protected void outputGroupListToCSV(List groupList, String strCSVFilePath) throws CommonException{
			BufferedWriter errWriteBr = null;
			try{
				try {
					// リストが無い場合は生成しない
					if (groupList.size() != 0){
						errWriteBr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strCSVFilePath), CSV_ENCODE));
					} else {
						return;
					}
					for (int i = 0; i < groupList.size(); i++){
						jp.co.caldabex.nanako.admin.model.Group mGroup = (jp.co.caldabex.nanako.admin.model.Group)groupList.get(i);
						CSVFormatter csvf = new CSVFormatter();
						
						// A null group name is written as an empty field so the row still has its
						// first column.
						if (mGroup.getGroupName() != null){
							csvf.addItem(mGroup.getGroupName());
						} else {
							csvf.addItem("");
						}
						// The error code column is added only when sw_error_code is exactly "1";
						// otherwise each row has only the name.
						if ((SW_ERROR_CODE != null) && (SW_ERROR_CODE.equals("1"))){
							errCode = (String)errList.get(i);
							csvf.addItem(errCode);
						}
						
						outputAnyBuffer(errWriteBr, csvf.getLine());
						
					}
					
				} catch (IOException ex) {
					logger.error("File open error as write! : " + strCSVFilePath);
					throw new CommonException("CMD001", ex);
				}
					
			} finally {
					// The close runs on both the normal path and the error path. A failed close
					// throws CMD002.
					try {
						// ファイルクローズ
						if (errWriteBr != null)	errWriteBr.close();
					} catch (IOException ex) {
						logger.error("File close error as write! : " + ex.getMessage());
						throw new CommonException("CMD002", ex);
					}
			}
		}
}
