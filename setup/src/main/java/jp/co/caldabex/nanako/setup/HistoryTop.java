/*
 * Builds one page of the setup log history, 20 entries per page. The full list comes from
 * WriteLog.getHistoryLog(0,0) and is cached in the session as LOG_ALL_DATA. A request with no
 * OPERATION, or an empty one, clears that cache and starts at position 1, while next and prev move
 * the posted INDEX by one page and reuse the cache. Positions count back from the end of the list.
 * Each shown entry is flagged with whether its log and error log files exist, and the page range
 * and navigation kind are passed to the history JSP.
 */
package jp.co.caldabex.nanako.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.setup.accessor.FileAccess;
import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * GUIのログ情報一覧の表示を行う.<br>
 * 履歴画面(HistoryTop.do)を表示
 * 
 */
public class HistoryTop extends CommonController{

	/** Logger */
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	private final String NEXT = "next";			//Nextボタンが押された場合
	private final String PREV = "prev";			//Prevボタンが押された場合
	private final String BOTH = "both";			//上記以外の場合
	private final String NONE = "none";			//ページが1つの場合
	/**
	 * Page size; also added to or subtracted from INDEX for next and prev.
	 */
	private final int SHOW_NUM = 20;	//1ページに表示する数
	
	/** 
	 * コンストラクタ.
	 */
	public HistoryTop() throws Exception
	{
		super("HistoryTop");
	}

	/** 
	 * デストラクタ.
	 */	
	public void finalize() throws Throwable
	{
		super.finalize();
	}
	/**
	 * リクエストを解析し、ログ情報の表示を行う
	 * @param    params	HashTable型 パラメータ名と値
	 * @param    req	HttpServletRequest オブジェクト
	 * @param    res	HttpServletResponse オブジェクト
	 * @param    config	ServletConfig オブジェクト
	 * @exception  ServletException
	 * @exception  IOException
	 * @exception  CommonException
	 * @exception  Exception
	 * @return	なし
	 */
	public void processRequest(Hashtable params,HttpServletRequest req,HttpServletResponse res,ServletConfig config) 
													throws ServletException,IOException,CommonException,Exception
	{
		super.processRequest(params,req,res,config);
		logger.info("HistoryTop START");
		
		int index = 0;					//表示する初期位置
		int size = SHOW_NUM;					//表示する数
		String opeKind = "";			//操作の種別
		String strLogFile = "";			//ログファイルパス
		String strErrLogFile = "";		//エラーログファイルパス
		String strLogExte = "";			//ログファイル拡張子
		String strLastIndex = "";		//表示する末尾位置
		try{
			// These three properties build each entry's file path as prefix + log number +
			// extension.
			strLogFile = Utilities.getApplProperty("SETUP_LOGFILE");
			strErrLogFile = Utilities.getApplProperty("SETUP_ERR_LOGFILE");
			strLogExte = Utilities.getApplProperty("LOG_EXTE");
		}catch(CommonException comex){
			logger.error("writeHistoryLog HISTORY_FILE read Error, filename=,CommandException");
			comex.printStackTrace();
			throw new CommonException("SMX001");
		}
		HttpSession session = req.getSession(false);
		String loginStr = (String)session.getAttribute("LOGIN");
		// LOGIN is set by the top page controller; without it the history is refused.
		if(loginStr == null){
			throw new CommonException("SYS005");
		}
		WriteLog wrtLog = new WriteLog();
		
		List<LogHistoryModel> logList = null;	//画面に表示するリスト
		List<LogHistoryModel> logAllList = null;	//全ログリスト
		
		String strOperation = (String)urlParameters.get("OPERATION");
		if(strOperation != null){
			if(!strOperation.equals("")){
				// INDEX is the 1-based first position of the page being shown; it must be numeric
				// whenever OPERATION is non-empty, and an operation other than next or prev
				// redisplays that page.
				index = Integer.valueOf((String)urlParameters.get("INDEX"));
				if(strOperation.equals(NEXT)){
					index = index + size;
				} else if(strOperation.equals(PREV)){
					index = index - size;
				}
			} else {
				session.removeAttribute("LOG_ALL_DATA");
				index = 1;
			}
		} else {
			session.removeAttribute("LOG_ALL_DATA");
			index = 1;
		}
		
		// Page moves reuse the cached list, so entries written after it was loaded appear only
		// after a fresh visit.
		logAllList = (List)session.getAttribute("LOG_ALL_DATA");
		if (logAllList == null)
	    {
			//ログ一覧を取得
			logAllList = wrtLog.getHistoryLog(0,0);
		    session.setAttribute("LOG_ALL_DATA", logAllList);
	    }
		
		logger.debug("[IN-DATA]index="+index+",size="+size);
		logList = new ArrayList();
		FileAccess fileAcc = new FileAccess();
		
		// Position 1 maps to the last list element. With 45 entries and index 1, i runs from 44
		// down to 25, giving 20 entries; with index 41 it runs from 4 down to -15, and only i from
		// 4 to 0 is shown, giving 5.
		int realIdx = logAllList.size()-index;
		logger.debug("[DATA]realIndex="+realIdx+",size="+size);
		for(int i = realIdx; (realIdx-size) < i; i--){
			if(0 <= i){
				LogHistoryModel lmodel = logAllList.get(i);
				String tmpFileName = strLogFile + lmodel.getLogNumber()+strLogExte;
				// The flags are set on the cached models and refreshed each time the page is
				// built.
				if(fileAcc.fileExists(tmpFileName)){
					lmodel.setLogFileExists(true);
				}else{
					lmodel.setLogFileExists(false);
				}
				
				String tmpErrFileName = strErrLogFile + lmodel.getLogNumber()+strLogExte;
				if(fileAcc.fileExists(tmpErrFileName)){
					lmodel.setErrLogExists(true);
				}else{
					lmodel.setErrLogExists(false);
				}
				logList.add(lmodel);
			}
		}
		
		// With 45 entries, index 1 gives last index 20 and NEXT; index 41 gives 60, capped to 45,
		// and PREV. A single page of at most 20 entries gives NONE.
		if(((index+size)-1) >= logAllList.size()){
			strLastIndex = Integer.toString(logAllList.size());
			if(index == 1){opeKind = NONE;}else{opeKind = PREV;}
		} else{
			strLastIndex = Integer.toString((index+size)-1);
			if(index == 1){opeKind = NEXT;} else{opeKind = BOTH;}
		}
		// With no entries the range reads 0 to 0 and the kind is NONE.
		if(logAllList.size() == 0){index = 0;}

		req.setAttribute("LMODEL", logList);
		req.setAttribute("MODELSIZE", Integer.toString(logList.size()));	//リストのサイズ
		req.setAttribute("FIRSTINDEX", Integer.toString(index));	//初期位置
		req.setAttribute("SIZE", Integer.toString(size));			//表示する数
		req.setAttribute("LASTINDEX", strLastIndex);	//表示する末尾位置
		req.setAttribute("ALLSIZE", Integer.toString(logAllList.size()));//全ログ数
		req.setAttribute("OPEKIND", opeKind);						//操作の種別
		
		logger.debug("[OUT-DATA]ModelSize="+logList.size());
		logger.debug("[OUT-DATA]FirstIndex="+Integer.toString(index));
		logger.debug("[OUT-DATA]LastIndex="+strLastIndex);
		logger.debug("[OUT-DATA]ALLSIZE="+Integer.toString(logAllList.size()));
		logger.debug("[OUT-DATA]OPEKIND="+opeKind);
		
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.HISTORY_TOP")).forward(req, res);
		
		logger.info("HistoryTop END");
	}
}
