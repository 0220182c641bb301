/*
 * Runs the group search and keeps its state in the session. The operation decides the condition:
 * refresh reuses the saved one, all searches with an empty one, and anything else builds one from
 * GROUP_NAME, ADMIN_FLAG and GROUP_FLAG. The accessor's getList returns the matching list, which
 * goes into the session as GROUP_SEARCH_LIST with the condition, page size and page index;
 * GroupEntry later reads that list to decide whether to refresh. The page then forwards to the
 * list JSP and writes an operation log entry.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.Group;
import jp.co.caldabex.nanako.admin.model.GroupSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

// ユーザグループ検索

//
//[引数]
//   Hashtable p           : 入力条件の保持
//   HttpServletRequest req   : リクエスト
//   HttpServletResponse res  : レスポンス
//   ServletConfig config : サーブレットの初期化パラメータ
//
// ［機能説明］
//   ユーザグループ検索
//

public class GroupSearchExecute extends CommonController
{

	static Logger logger = Logger.getLogger(GroupSearchExecute.class.getName());

	/**
	 * Operation values compared with the inherited operation, and the status value put on the
	 * request for the JSP.
	 */
	private static final String OPE_REFRESH = "refresh";
	private static final String OPE_ALL = "all";
	private static final String STATUS_RESULT = "result";

	/**
	 * コンストラクタ 。
	 * <p>
	 * リクストに応じて各ハンドラを生成する。
	 * </p>
	 *
	 * @throws Exception :内部例外
	 */
	public GroupSearchExecute() throws Exception
    {
		// ハンドラ名を渡す
        super("GroupSearchExecute");
    }
	
	/** 
	 * リクエストの処理。
	 * <p>
	 * リクエストをもとにグループ管理のUI表示を行う。
	 *</p>
	 * 
	 * @param p :パラメータ
 	 * @param req:リクエスト
	 * @param res:レスポンス
	 * @param config:環境設定オブジェクト
	 * @exception CommonException:内部例外
	 * @exception Exception
	 */
    @Override
    public void processRequest(Hashtable p, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {

		// 【MSG】共通処理
        super.processRequest(p, req, res, config);

		// 【MSG】ＪＳＰ名を取得しログに出力する
		logger.debug(this.getClass().toString() + " :Start!");

        //---------------- <ログ追記> ---------------------------------------------
    	String strForLogAction =  "OA0901";
    	String strForLogStatus =  "";

    	// ASP serial-code mode changes OA0901 to OA0901R.
    	if ("ON".equals(ServerLicense.isSerialCodeASPMode())) strForLogAction += "R";
        //---------------- <ログ追記> ---------------------------------------------

		HttpSession session 	= req.getSession(false);

		//---*--*----*--*----*--*----*--*----*--*----*--*---
		//メイン処理----------

		GroupSearchCondition grSrchCon = null;
		if (super.strOperation.equals(OPE_REFRESH)){
			// Refresh reuses the condition saved by an earlier search, so results follow that
			// search and not this request's fields.
			grSrchCon = (GroupSearchCondition) session.getAttribute("GROUP_SEARCH_CONDITION");
			strForLogStatus = "OS0102";
		} else {
			grSrchCon = new GroupSearchCondition();
			if (!super.strOperation.equals(OPE_ALL)){
				
				strForLogStatus = "OS0102";
				// These fields come from the parameter table p, not from urlParameters used
				// elsewhere in this handler.
				grSrchCon.setGroupName((String)p.get("GROUP_NAME"));
				grSrchCon.setAdminFlag((String)p.get("ADMIN_FLAG"));
				grSrchCon.setGroupFlag((String)p.get("GROUP_FLAG"));
			}
			else{
				// Status codes: all gives OS0101, while refresh and a field search give OS0102.
				strForLogStatus = "OS0101";
			}
		}

		List grList = null;
		int cnt = 0;
		try
		{
			grList = Group.getList(super.mLoginUserEntity, grSrchCon);
			logger.debug("grList.size():" + grList.size());
			if (grList!=null) cnt = grList.size();
		}
		catch(SQLException exSQL)
		{
			logger.error(req.getRemoteAddr() + "," + exSQL.getMessage() + "," + exSQL.getSQLState());
			exSQL.printStackTrace();
			throw new CommonException("RDB022",exSQL);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}

		String nod = null;
		nod = (String) session.getAttribute("GROUP_NOD");				//表示件数
		
		// The session value wins: NOD from the request is used only while GROUP_NOD is unset or
		// empty, and once stored it sticks; with neither, the page size is "20".
		if (nod==null || nod.equals("") ) {							//セッションに保存された表示件数が空の場合
			if (urlParameters.get("NOD") != null && !urlParameters.get("NOD").equals("")) {	//リクエストから　表示件数がとれる場合
				nod = (String) urlParameters.get("NOD");
			} else {
				nod = "20";			// 何も取れない場合は、20行に。
			}
			session.setAttribute("GROUP_NOD", nod);
		}
		
		// PRESENT_INDEXをリクエストから取得
		String presentIndex = null;
		// Unlike the page size, the index is read from each request and stored every time, so a
		// request without PRESENT_INDEX goes back to "0", the first page.
		if (urlParameters.get("PRESENT_INDEX") != null && !((String)urlParameters.get("PRESENT_INDEX")).equals("")) {	//リクエストから　表示位置がとれる場合
			presentIndex = (String) urlParameters.get("PRESENT_INDEX");
		} else {
			presentIndex = "0";		// 何も取れない場合は、最初のページから表示させる
		}
		session.setAttribute("GROUP_PRESENT_INDEX", presentIndex);

		req.setAttribute("SEARCH_STATUS",STATUS_RESULT);

		session.setAttribute("GROUP_SEARCH_CONDITION", grSrchCon);
		// Saved only after the search succeeds; a thrown failure leaves the previous session list
		// in place.
		session.setAttribute("GROUP_SEARCH_LIST", grList);
		
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.GROUP_LIST")).forward(req,res);


		//---------------- <ログ追記> ---------------------------------------------
		// ログ出力(アクセスログ＆Operatorログ)
		logger.info(req.getRemoteAddr() + "," + super.mLoginUserEntity.getLoginIDWithRealm());
		//オペレーションログの出力
		LogManager.writeOperationLog(2,new Timestamp(System.currentTimeMillis()),"web",super.mLoginUserEntity.getLoginIDWithRealm(),Integer.toString(super.mLoginUserEntity.getGroupID()),req.getRemoteAddr(),strForLogAction, strForLogStatus,"");
        //---------------- <ログ追記> ---------------------------------------------
    }
}
