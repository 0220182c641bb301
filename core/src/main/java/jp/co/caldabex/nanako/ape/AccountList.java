/*
 * Prints the decrypted counter values for one date as tab-separated lines on standard output. main
 * checks that two arguments exist and builds an instance; the constructor validates the YYYYMM and
 * DD arguments into a yyyy-MM-dd string and opens the "nanakodb" connection. extract reads the
 * total row (GROUP_ID=0) and the per-group rows from max_register, or from max_register_history
 * when max_register has no total row for that date. Each counter is decrypted and formatted into
 * vecList. outputList prints vecList before the connection is handed back and the process exits
 * with a status code.
 */
package jp.co.caldabex.nanako.ape;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class AccountList {
	static Logger logger = Logger.getLogger(MonthlyData.class.getName());

	private static final String TAB = "\t";
	private static final String LF = "\n";
	private static final String TOTAL = "total";

	private String date = null;
	/**
	 * One finished output line per row, ending in LF, in the order added: the total line first,
	 * then one per group; outputList prints them in that order.
	 */
	private Vector vecList = new Vector();
	/**
	 * Opened in init, used by every query in extract, then handed back and set to null by
	 * closeNanakoDBConnection.
	 */
	private Connection connNanakoDB = null;
	String strQuery = null;
	int NumOfUpdated = 0;
	/**
	 * Reassigned for each query in extract, so it refers to the most recently prepared statement.
	 */
	PreparedStatement stmtP;

	/**
	 * Only main creates instances; a constructed object has a validated date and an open
	 * connection, so extract can run straight away.
	 */
	private AccountList(String ym, String day) throws CommonException {
		init(ym, day);
	}

	/**
	 * 初期処理
	 * @param ym
	 * @param day
	 * @throws CommonException
	 */
	private void init(String ym, String day) throws CommonException {
		try {
			// A null ym makes length() throw, which is caught here and reported with the same
			// CMR901 as a wrong length, e.g. "2024" (length 4).
			try {
				if (ym.length() != 6) {
					logger.error("Date is illegal!! : " + ym);
					throw new CommonException("CMR901");
				}
			} catch (NullPointerException nullex) {
				logger.error("Date is null!!");
				throw new CommonException("CMR901");
			}

			/*** 年月日の取得と形式の整備 ***/
			String year = ym.substring(0, 4);
			String month = ym.substring(4, 6);
			//dayを2桁に正規化
			day = day.length() == 1 ? "0" + day : day;
			checkDate(year, month);	//日付チェック
			StringBuffer sbDate = new StringBuffer();
			sbDate.append(year).append("-").append(month).append("-").append(day);
			date = sbDate.toString();
		} catch (IndexOutOfBoundsException idxex) {
			throw new CommonException("CMR901");
		}
		/*** Nanako_DBとのコネクション生成＆設定 ***/
		createNanakoDBConnection();
	}

	/**
	 * 日付形式チェック
	 * YM年月の形式、月は01～12月の範囲であることをチェック
	 * @param year 年
	 * @param month 月
	 * @throws CommonException 日付チェックエラー
	 */
	private void checkDate(String year, String month) throws CommonException {
		// Year must be 1900 to 2100 and month 1 to 12, inclusive; "13" as month or "20a4" as year
		// (NumberFormatException) both end in CMR901.
		String errCode = "CMR901";
		if ((year == null)||(month == null)){
			logger.error("Date check error!! : Date is null");
			throw new CommonException(errCode);
		}
		try {
			int iYear = Integer.parseInt(year);
			int iMonth = Integer.parseInt(month);
			if ((iYear < 1900)||(iYear > 2100)) {
				logger.error("Date check error!! : Year is illegal : " + iYear);
				throw new CommonException(errCode);
			}
			if ((iMonth < 1)||(iMonth > 12)) {
				logger.error("Date check error!! : Month is illegal : " + iMonth);
				throw new CommonException(errCode);
			}
		} catch (NumberFormatException nfex) {
			logger.error("Date check error!! : Date is not number : " + year + " / " + month);
			throw new CommonException(errCode);
		}
	}

	/**
	 * MaxRegisterから引数日付のレコードをカウント
	 * カウント済みレコードをベクトルに保管
	 * @throws CommonException システムエラー
	 */
	private void extract() throws CommonException {
		try {
			/*** 合計行取得クエリー ***/
			strQuery =	"select COUNTER from max_register where (RANGE_FROM=?) " +
						"and (GROUP_ID=0)";
			// A scroll-insensitive result set is needed because the rows are counted first and the
			// cursor is then moved back with first(); a forward-only set would reject that move.
			stmtP = connNanakoDB.prepareStatement(strQuery,
						java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
			stmtP.setString(1,date);
			logger.debug("stmtP.Query > " + stmtP.toString());
			ResultSet rsMxTotal = stmtP.executeQuery();
			//合計行の件数を取得
			int iMxTotalCnt = 0;
			rsMxTotal.beforeFirst();
			while (rsMxTotal.next()){
				iMxTotalCnt++;
			}
			logger.debug("iMxTotalCnt = " + iMxTotalCnt);

			// With several total rows for the date, first() uses only the first one's COUNTER.
			if (iMxTotalCnt > 0){
				//存在した場合はmax_registerから取得
				rsMxTotal.first();
				// The total line has no realm and no quotes, e.g. total<TAB>count.
				setList4Total(TOTAL,null,rsMxTotal.getString("COUNTER"));

				/*** 合計以外取得クエリー ***/
				strQuery =	"select gm.GROUP_NAME,mx.COUNTER,gm.REALM from max_register mx,groupmaster gm " +
							"where (gm.GROUP_ID=mx.GROUP_ID) and (RANGE_FROM=?)";
				stmtP = connNanakoDB.prepareStatement(strQuery,
						java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
				stmtP.setString(1,date);
				logger.debug("stmtP.Query > " + stmtP.toString());
				ResultSet rsMx = stmtP.executeQuery();
				rsMx.beforeFirst();
				while (rsMx.next()){
					setList(rsMx.getString("GROUP_NAME"),rsMx.getString("REALM"),rsMx.getString("COUNTER"));
				}
			}else{
				//存在しない場合はmax_register_historyから取得

				/*** 合計行取得クエリー ***/
				strQuery =	"select COUNTER from max_register_history where (RANGE_FROM=?) " +
							"and (GROUP_ID=0)";
				// Same two queries as above, run against max_register_history with the same date
				// parameter.
				stmtP = connNanakoDB.prepareStatement(strQuery,
						java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
				stmtP.setString(1,date);
				logger.debug("stmtP.Query > " + stmtP.toString());
				ResultSet rsMxhisTotal = stmtP.executeQuery();
				//合計行の件数を取得
				int iMxhisTotalCnt = 0;
				rsMxhisTotal.beforeFirst();
				while (rsMxhisTotal.next()){
					iMxhisTotalCnt++;
				}
				logger.debug("iMxhisTotalCnt = " + iMxhisTotalCnt);
				// When neither table has a total row for the date, CMR902 is thrown and no group
				// rows are read.
				if (iMxhisTotalCnt > 0){
					rsMxhisTotal.first();
					setList4Total(TOTAL,null,rsMxhisTotal.getString("COUNTER"));
					/*** 合計以外取得クエリー ***/
					strQuery =	"select gm.GROUP_NAME,mxh.COUNTER,gm.REALM from max_register_history mxh,groupmaster gm " +
								"where (gm.GROUP_ID=mxh.GROUP_ID) and (RANGE_FROM=?)";
					stmtP = connNanakoDB.prepareStatement(strQuery,
						java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
					stmtP.setString(1,date);
					logger.debug("stmtP.Query > " + stmtP.toString());
					ResultSet rsMxhis = stmtP.executeQuery();
					rsMxhis.beforeFirst();
					while (rsMxhis.next()){
						setList(rsMxhis.getString("GROUP_NAME"),rsMxhis.getString("REALM"),rsMxhis.getString("COUNTER"));
					}
				}else{
					//指定した日付のカウント値が存在しない場合はエラー
					throw new CommonException("CMR902");
				}
			}
			stmtP.close();
		} catch (SQLException sqlex) {
			sqlex.printStackTrace();
			logger.error("Failed to extracting to DB! : " + sqlex.getMessage());
			// SQL errors become RDB022; a CommonException from decryption in setList is not caught
			// here and passes to main unchanged.
			throw new CommonException("RDB022");
		}
	}

	/**
	 * Vectorに各データをセット（合計以外用）
	 * @param strTitle
	 * @param strRealm
	 * @param strCount
	 */
	private void setList(String strTitle, String strRealm, String strCount) throws CommonException{
		setList(strTitle, strRealm, strCount, "\"");
	}

	/**
	 * Vectorに各データをセット（合計行用）
	 */
	private void setList4Total(String strTitle, String strRealm, String strCount) throws CommonException{
		setList(strTitle, strRealm, strCount, "");
	}

	/**
	 * Vectorに各データをセット（共通）
	 * @param strTitle タイトル文字列 / 合計以外：”グループ名” / 合計：total
	 * @param strRealm REALM　
	 * @param strCount カウント文字列（暗号化済み）
	 * @param strQuote タイトルに付加するクォート　/ 合計以外：" / 合計：空文字
	 * @throws CommonException カウント値暗号解読エラー
	 */
	private void setList(String strTitle, String strRealm, String strCount, String strQuote) throws CommonException{
		// Example: title "Sales", realm "R1", decrypted count "42" and quote " give
		// "Sales"<TAB>R1<TAB>42<LF>; with a null realm, that column and its tab are left out.
		logger.debug("Set data 2 Vector : " + strTitle + " : " + strRealm + " : " + strCount);
		StringBuffer sbLine = new StringBuffer();
		sbLine.append(strQuote).append(strTitle)				//グループ名orTOTAL
				.append(strQuote).append(TAB);
		if (strRealm != null){
			sbLine.append(strRealm).append(TAB);				//REALM
		}
		// If decryption fails, CipherData.decrypt throws SYS020 and the line is not added.
		sbLine.append(CipherData.decrypt(strCount)).append(LF);	//カウント
		vecList.add(sbLine.toString());
	}

	/**
	 * データ集計結果の標準出力
	 */
	private void outputList(){
		//集計結果を出力
		for( Iterator itList = vecList.iterator(); itList.hasNext(); ) {
			// Each line already ends with LF, so print adds no further separator.
			System.out.print((String) itList.next());
		}
	}

	/**
	 * Nanako DBのコネクション確立
	 * @throws CommonException コネクション生成エラー
	 */
	private void createNanakoDBConnection() throws CommonException{
		ConnectionManager connManager = ConnectionManager.getInstance();
		try{
			connNanakoDB = connManager.getConnection("nanakodb");
			// Auto-commit is turned off on open and set back on in closeNanakoDBConnection.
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
	 * コネクション切断
	 * @throws CommonException コネクション切断エラー
	 * @throws SQLException コネクション切断エラー
	 */
	private void closeNanakoDBConnection() throws CommonException, SQLException{
		ConnectionManager connManager = ConnectionManager.getInstance();
		if (connNanakoDB != null){
			// Auto-commit is set back to true before the connection goes back to
			// ConnectionManager. Setting the field to null afterwards makes a second call skip
			// this block.
			connNanakoDB.setAutoCommit(true);
			connManager.freeConnection("nanakodb",connNanakoDB);
		}
		connNanakoDB = null;
	}

	/**
	 * アカウントリスト暗号集計プログラム
	 * [第一引数]　[第二引数]
	 * YYYYMM　ＤＤ
	 * @param args[0] 対象年月（YYYYMM形式）
	 * @param args[1] 対象日（DD形式）
	 * @param args...以降　未使用
	 */
	public static void main (String args[]){
		//引数が不足または空は処理中断
		if (args.length < 2 || args[0] == null || args[1] == null) {
			// Exit status 2 means missing arguments, 1 means a CommonException or SQLException,
			// and 0 means success.
			System.exit(2);
		}
		AccountList al = null;
		try{
			al = new AccountList(args[0],args[1]);
			// The order matters: the constructor opens the connection, extract fills vecList,
			// outputList prints it, and only then is the connection released.
			al.extract();
			al.outputList();
			al.closeNanakoDBConnection();
			System.exit(0);
		} catch (CommonException comex) {
			logger.error("Error occuerd1!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
			// Only the error message goes to standard error; the code and message also go to the
			// log.
			System.err.println(comex.getErrorMessage());
			System.exit(1);
		} catch (SQLException sqlEx) {
			logger.error("Error occuerd2!! : " + sqlEx.getErrorCode() + " : " + sqlEx.getMessage());
			System.err.println(sqlEx.getMessage());
			System.exit(1);
		}
	}
}
