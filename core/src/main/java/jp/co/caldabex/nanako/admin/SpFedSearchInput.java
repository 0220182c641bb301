/*
 * Drives the SP federation search list screen. It merges the requested operation with the search
 * condition, page size and offset kept in the session, then runs a count query and a page query.
 * It stores the results back in the session and forwards to the list JSP. Paging operations (next,
 * previous, NOD) keep the stored condition and only move the offset. Refresh and sort rebuild the
 * group filter from request parameters, and sort also toggles ordering. All resets the filter to
 * the login user's whole hierarchy, and an unrecognized operation sets the default status, which
 * skips both queries. A selected search group outside the login user's hierarchy raises GRP200. An
 * operation log entry follows the forward only when the chosen branch set a log status.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SpFedSearchList;
import jp.co.caldabex.nanako.admin.model.SpFedSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 		SP連携検索の事前準備を行い、
 *      その後一覧表示用JSPにforwardする
 */
public class SpFedSearchInput extends CommonController
{
	static Logger logger = Logger.getLogger(SpFedSearchInput.class.getName());

	/**
	 * Values compared against strOperation to choose the branch in processRequest.
	 */
	private final static String OPE_REFRESH= "refresh";
	private final static String OPE_ALL= "all";
	private final static String OPE_SORT = "sort";
	private final static String OPE_NEW = "new";
	private final static String OPE_NEXT = "next";
	private final static String OPE_PREVIOUS = "previous";
	private final static String OPE_NOD = "NOD";

	private final static String SQL_ASC = "ASC";
	private final static String SQL_DESC = "DESC";
	private final static String STATUS_RESULT= "result";
	private final static String STATUS_DEFAULT= "default";
	/**
	 * Page size and offset are stored in the session as strings, so each default exists in both
	 * string and int form.
	 */
	private final static String DEFAULT_NOD = "20";
	private final static String DEFAULT_INDEX = "0";

	private final static int DEFAULT_I_NOD = 20;
	private final static int DEFAULT_I_INDEX = 0;

    /**
     * コンストラクタ
     */
	public SpFedSearchInput() throws Exception
    {
	    super("SpFedSearchInput");
    }

    @Override
    public void processRequest(Hashtable params,HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException ,Exception
    {
    	// Must come first, because the inherited session, login, strOperation and urlParameters
    	// fields are read right after it.
    	super.processRequest(params, req, res, config);
    	logger.debug(this.getClass().toString()+" :Start!");
    	String strForLogAction = "OA3801";  //SP連携検索画面
 	   	String strForLogStatus = "";
 	   	String status = STATUS_RESULT;

 	   	// セッションからSPFederationSearchCondition取得
 		// あればセッションから取り出す
 		SpFedSearchCondition spfedSearchCondition = null;
		// Reusing the condition from the session lets paging and new operations keep the previous
		// criteria and sort order.
		spfedSearchCondition = (SpFedSearchCondition)super.session.getAttribute("SPFED_SEARCH_CONDITION");
		if ( spfedSearchCondition == null) {//セッションからない場合は新規処理として検索条件変数を作成する
			spfedSearchCondition = new SpFedSearchCondition();
		}

		//NOD(Number Of Data)のセット（表示数）
		String nod = (String)super.urlParameters.get(OPE_NOD);
		// The page size comes from the NOD request parameter, then SPFED_NOD from the session,
		// then 20; for example, no parameter and a session value of "50" gives 50.
		if ( isNullOrEmpty(nod) ) {
			nod=(String)super.session.getAttribute("SPFED_NOD");
			if ( isNullOrEmpty(nod) ) {
				nod=DEFAULT_NOD;
			}
		}
		int intNod = DEFAULT_I_NOD;
		try{
			intNod = Integer.parseInt(nod);
		}
		catch(NumberFormatException e) {
			nod = DEFAULT_NOD;
			logger.error(req.getRemoteAddr()+","+e.getMessage());
		}

		//INDEX(表示するリストのはじめのインデックス)セット
		String presentIndex=DEFAULT_INDEX;
		// for対象グループの取得
		int loginUserGroupID = 0;
		if (super.login.getGroupManager().equals("1")) {
			loginUserGroupID = this.mLoginUserEntity.getGroupID();
		} else {
			loginUserGroupID = 100;
		}
		Group bGroup = new Group(loginUserGroupID);
		LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> hmgroup = bGroup.getGroupModelHierarchyMap();

		// Paging starts from the offset saved under SPDED_PRESENT_INDEX, the same key written at
		// the end; with a stored offset of 40 and page size 20, next gives 60 and previous gives
		// 20, while previous from 10 clamps to 0.
		if (super.strOperation.equals(OPE_NEXT) || super.strOperation.equals(OPE_PREVIOUS) || super.strOperation.equals(OPE_NOD) ) {
			presentIndex=(String)super.session.getAttribute("SPDED_PRESENT_INDEX");
			if ( isNullOrEmpty(presentIndex) ) {
				presentIndex=DEFAULT_INDEX;
			}
			int intPreIndex = DEFAULT_I_INDEX;
			try{
				intPreIndex = Integer.parseInt(presentIndex);
				// A negative stored offset is treated as 0.
				if ( intPreIndex < 0) {
					intPreIndex = DEFAULT_I_INDEX;
					presentIndex = DEFAULT_INDEX;
				}
			}
			catch(NumberFormatException e) {
				presentIndex = DEFAULT_INDEX;
				logger.error(req.getRemoteAddr()+","+e.getMessage());
			}

			// For the NOD operation neither branch below runs, so changing the page size returns
			// to offset 0.
			int indexVal = 0;
			//INDEX処理
			if (super.strOperation.equals(OPE_NEXT)) {
				indexVal = intPreIndex + intNod;
				if ( indexVal < 0 ) indexVal = 0;//負にはならない
			} else if (super.strOperation.equals(OPE_PREVIOUS)) {
				indexVal = intPreIndex - intNod;
				if ( indexVal < 0 ) indexVal = 0;//負にはならない
			}

			presentIndex=Integer.toString(indexVal);
		} else if ( super.strOperation.equals(OPE_REFRESH) ) {
			strForLogStatus = "OS0102";//SP連携情報表示
			spfedSearchCondition.setUserID(getParamString("USER_ID"));
			spfedSearchCondition.setSPName(getParamString("SP_NAME"));
			// 所有グループの絞込みフラグ
			String groupSwitch = (String)urlParameters.get("USED_GROUP");
			// 選択したグループID（指定がなければ自身のグループID、ただし100未満なら100）
			int tempGroupId = 0;
			// The default search group is the user's own group when it is above 100, otherwise
			// 100; it is used only when SEARCH_GROUP_ID is absent.
			if ( mLoginUserEntity.getGroupID() > 100) {
				tempGroupId = mLoginUserEntity.getGroupID();
			}
			else {
				tempGroupId = 100;
			}
			String groupParam = (urlParameters.get("SEARCH_GROUP_ID") == null ? Integer.toString(tempGroupId) : ((String)urlParameters.get("SEARCH_GROUP_ID") ));
			// グループ絞込みの種別選択（デフォルト：配下のグループを含むを指定）
			String groupOpt = (urlParameters.get("SWITCH_GROUP") == null ? "all" : ((String)urlParameters.get("SWITCH_GROUP") ));

			// A non-numeric SEARCH_GROUP_ID makes parseInt throw NumberFormatException out of
			// processRequest.
			spfedSearchCondition.setSerchGroupID(Integer.parseInt(groupParam));

			spfedSearchCondition.setSwitch_all_group(groupOpt.equals("all"));
			// USED_GROUP counts as switched on whenever the parameter is present, whatever its
			// value.
			spfedSearchCondition.setSwitch_user_group(groupSwitch != null);

			// 対象グループＩＤ群を,(カンマ)区切りで作成
			String groupIDs = "";
			// With the filter on and SWITCH_GROUP absent or "all", the selected group and
			// everything under it is searched; with the filter on and any other value, only the
			// selected group is searched; with it off, every group in the login user's hierarchy
			// is searched.
			if ( groupSwitch != null) {
				// [絞り込み　ＯＮ]　groupOpt：配下のグループも含むか否か
				if(groupOpt.equals("all")){
					// 対象グループ＆配下対象グループ群MAP取得
					bGroup = new Group(Integer.parseInt(groupParam));
					LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> hmgroups = bGroup.getGroupModelHierarchyMap();
					// 取得したMapからgetGroupIDを,(カンマ)区切りで文字列変換作成
					groupIDs = makeSearchTargetGroupIDs(hmgroups);
					spfedSearchCondition.setGroupID(groupIDs);
				} else {
					// [絞り込み　ＯＮ]　対象グループ自身のみ
					spfedSearchCondition.setGroupID(groupParam);
				}
			}else{
				// [絞り込み　ＯＦＦ]時、ログインユーザの配下のグループを含めた対象グループＩＤ群作成
				groupIDs = makeSearchTargetGroupIDs(hmgroup);
				spfedSearchCondition.setGroupID(groupIDs);
			}
			logger.debug("operation [REFRESH] ... searchGroupIDs : "+groupIDs);
		} else if (super.strOperation.equals(OPE_SORT)) {
			strForLogStatus = "OS0102";//SP連携情報表示

			spfedSearchCondition.setUserID(getParamString("USER_ID"));
			spfedSearchCondition.setSPName(getParamString("SP_NAME"));

			// 所有グループの絞込みフラグ
			String groupSwitch = (String)urlParameters.get("USED_GROUP");
			// 選択したグループID（指定がなければ自身のグループID、ただし100未満なら100）
			int tempGroupId = 0;
			if ( mLoginUserEntity.getGroupID() > 100) {
				tempGroupId = mLoginUserEntity.getGroupID();
			}
			else {
				tempGroupId = 100;
			}
			String groupParam = (urlParameters.get("SEARCH_GROUP_ID") == null ? Integer.toString(tempGroupId) : ((String)urlParameters.get("SEARCH_GROUP_ID") ));
			// グループ絞込みの種別選択（デフォルト：配下のグループを含むを指定）
			String groupOpt = (urlParameters.get("SWITCH_GROUP") == null ? "all" : ((String)urlParameters.get("SWITCH_GROUP") ));

			spfedSearchCondition.setSerchGroupID(Integer.parseInt(groupParam));

			spfedSearchCondition.setSwitch_all_group(groupOpt.equals("all"));
			spfedSearchCondition.setSwitch_user_group(groupSwitch != null);

			// 対象グループＩＤ群を,(カンマ)区切りで作成
			String groupIDs = "";
			if ( groupSwitch != null) {
				// [絞り込み　ＯＮ]　groupOpt：配下のグループも含むか否か
				if(groupOpt.equals("all")){
					// 対象グループ＆配下対象グループ群MAP取得
					bGroup = new Group(Integer.parseInt(groupParam));
					LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> hmgroups = bGroup.getGroupModelHierarchyMap();
					// 取得したMapからgetGroupIDを,(カンマ)区切りで文字列変換作成
					groupIDs = makeSearchTargetGroupIDs(hmgroups);
					spfedSearchCondition.setGroupID(groupIDs);
				} else {
					// [絞り込み　ＯＮ]　対象グループ自身のみ
					spfedSearchCondition.setGroupID(groupParam);
				}
			}else{
				// [絞り込み　ＯＦＦ]時、ログインユーザの配下のグループを含めた対象グループＩＤ群作成
				groupIDs = makeSearchTargetGroupIDs(hmgroup);
				spfedSearchCondition.setGroupID(groupIDs);
			}
			logger.debug("operation [SORT] ... searchGroupIDs : "+groupIDs);

			String strNewSortkey = (String)super.urlParameters.get("SP_FEDERATION_NO");
			// The sort key arrives in SP_FEDERATION_NO; an empty value leaves both the key and the
			// order unchanged.
			if (!isNullOrEmpty(strNewSortkey)) {
				String strCrtSortkey = spfedSearchCondition.getSortkey();
				// For example, key A ascending plus a click on A gives A descending, and a later
				// click on B gives B ascending.
				if (strNewSortkey.equals(strCrtSortkey)) { //同じキーなら並び順を逆にする。
					if (spfedSearchCondition.getOrder().equals(SQL_ASC)) {
						spfedSearchCondition.setOrder(SQL_DESC);
					} else {
						spfedSearchCondition.setOrder(SQL_ASC);
					}
				} else { //違うキーなら新しい並び替えとして設定する
					spfedSearchCondition.setSortkey(strNewSortkey);
					spfedSearchCondition.setOrder(SQL_ASC);//昇順でセット
				}
			}
		} else 	if (super.strOperation.equals(OPE_ALL)) {
			strForLogStatus = "OS0101";//SP連携情報表示ALL
			// Discarding the stored condition clears the user, SP name, sort and group filters;
			// the offset stays 0 because presentIndex was not changed on this path.
			spfedSearchCondition = new SpFedSearchCondition();

			//----PARAMETER
        	String groupIDs = "";
    		// 対象グループＩＤ群作成
    		groupIDs = makeSearchTargetGroupIDs(hmgroup);
			logger.debug("operation [ALL] ... searchGroupIDs : "+groupIDs);
			spfedSearchCondition.setGroupID(groupIDs);
			// ログインユーザのグループID
			spfedSearchCondition.setSerchGroupID(loginUserGroupID);

			//リスト表示数
			nod = DEFAULT_NOD;
		} else 	if (super.strOperation.equals(OPE_NEW)) {
			// New keeps the stored condition and its saved status, so the previous search runs
			// again from offset 0.
			status = spfedSearchCondition.getStatus();
		} else {
			//例外
			spfedSearchCondition = new SpFedSearchCondition();
			nod = DEFAULT_NOD;
			status = STATUS_DEFAULT;
			// ログインユーザのグループID
			spfedSearchCondition.setSerchGroupID(loginUserGroupID);
		}

		logger.debug("##### check point SpFedSearchInput ##### : strOperation = " + super.strOperation);
		// ログインユーザ、選択された対象グループに権限なし
		if( ! hmgroup.containsKey(spfedSearchCondition.getSerchGroupID())) {
			throw new CommonException("GRP200");
		}

		SPInfo spInfo = null;
		if ( super.login.getGroupManager().equals("1"))  {
			// -- GROUP MANAGER の場合
			logger.debug("Operator is GroupManager.");
			// For group managers the permitted SP IDs are joined with commas and saved on the
			// condition to restrict the federation search; for example, IDs 3 and 7 become "3,7".
			spInfo = new SPInfo("SELECT si.sp_id,si.sp_name,si.sp_summary,sg.group_id FROM sp_info si,sp_grp_permit sg WHERE (si.sp_id=sg.sp_id) AND (sg.group_id="+loginUserGroupID+") ORDER BY si.sp_name");
			spInfo.first();
			StringBuffer targetSpID = new StringBuffer();
			for (int i=0; i<spInfo.size(); i++){
				targetSpID.append(spInfo.getInt("SP_ID"));
				if ( i != (spInfo.size()-1) ) {
					targetSpID.append(",");
				}
				spInfo.next();
			}
			logger.debug("targetSpID = "+targetSpID);
			// 連携ＳＰ情報検索用の対象ＳＰＩＤを退避
			spfedSearchCondition.setStrSPId(targetSpID.toString());

			// An empty result leaves the ID list empty and then fails with SPC165.
			if ( spInfo.size() <= 0 ) {
				logger.error("spInfo count 0");
				throw new CommonException("SPC165");
			}
		 }

		// 表示Number 又 Index
		spfedSearchCondition.setDataLimit(Integer.parseInt(nod));
		spfedSearchCondition.setDataOffset(Integer.parseInt(presentIndex));
		spfedSearchCondition.setStatus(status);
		SpFedSearchList spfedSearchList =null;
		int cnt = 0;

		// The default status skips both queries, so the session ends up with a null list and a
		// count of "0".
		if (!status.equals(STATUS_DEFAULT)) {
		   try {
				// 連携ＳＰ情報の件数取得
				spfedSearchList = new SpFedSearchList(spfedSearchCondition.getSqlCnt4Spfederation());
				spfedSearchList.first();
				cnt = spfedSearchList.getInt("cnt");
				// 連携ＳＰ情報の一覧取得
				spfedSearchList = new SpFedSearchList(spfedSearchCondition);
			} catch (SQLException ex) {
				logger.error(req.getRemoteAddr()+","+ex.getMessage()+","+ex.getSQLState());
				OutputLog(strForLogAction,"OE0405");  //SPFederation画面
				throw new CommonException("RDB022",ex);
			} catch (Exception ex) {
				logger.error(req.getRemoteAddr()+","+ex.getMessage());
				OutputLog(strForLogAction,"OE0405");  //SPFederation画面
				throw new CommonException("SYS020",ex);
			} catch (OutOfMemoryError om) {//メモリ不足になったとき
				logger.error(req.getRemoteAddr()+","+om.getMessage());
				OutputLog(strForLogAction,"OE0405");  //SPFederation画面
				throw new CommonException("SYS024");
			}
		}

		// These session keys are read back on the next request by the paging and new operations.
		super.session.setAttribute("SPFED_NOD",nod );//表示件数
		super.session.setAttribute("SPDED_PRESENT_INDEX",presentIndex );
		super.session.setAttribute("SPFED_SEARCH_CONDITION",spfedSearchCondition);
		super.session.setAttribute("SPFED_SEARCH_LIST",spfedSearchList);

		super.session.setAttribute("SPFED_COUNT", Integer.toString(cnt));	//検索件数
		//リクエストに保存
		req.setAttribute("GROUP_MAP",hmgroup);
		req.setAttribute("SEARCH_STATUS",status);
		req.setAttribute("OPERATION",super.strOperation);

		// 画面表示
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher( "/"+Utilities.getJSPName("JSP.SPFED_LIST")).forward(req,res);
		// The operation log is written only after the forward returns without throwing.
		OutputLog(strForLogAction,strForLogStatus);

    }

	   /**** パラメータのString型を取得するメソッド
     * @param key
     * @return 存在する場合 パラメータの値　存在しない場合 "" */
    private String getParamString(String key){
    	// A missing parameter, or any value isNullOrEmpty rejects, becomes "", so the condition
    	// setters receive a string instead of null.
    	String strkey =null;
    	try{
    		strkey = (String)super.urlParameters.get(key);
    	}
    	catch(NullPointerException ne){
    		logger.error(req.getRemoteAddr()+","+ne.getMessage());
    	}

    	if ( isNullOrEmpty(strkey) ) {return "";}

    	return strkey;
    }

    /***
     * オペレーションログ出力処理
     * ログインID、グループID、アクセス元アドレスを引数のアクション、ステータスと合わせて出力する
     * ステータスが空の場合は出力しない
     *
     * @param strForLogAction
     * @param strForLogStatus
     */
    private void OutputLog(String strForLogAction,String strForLogStatus){
    	// Paging, new and default operations leave the status empty, so they never write an
    	// operation log entry.
    	if (isNullOrEmpty(strForLogStatus)){
    		return;
    	}

		try {
			//オペレーションログ出力
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			// A failure to write the log is caught and only recorded in the error log, so it never
			// aborts the request that was already forwarded.
			LogManager.writeOperationLog(2,timestamp, "web", super.login.getOrgLoginID(),super.login.getGroupID(), req.getRemoteAddr(), strForLogAction,strForLogStatus,"");
		} catch (Exception e) {
			logger.error("ERROR!! output OPERATION_LOG");
		} finally {
			// The End debug line for the request is written here, after each log attempt that got
			// past the empty-status check.
			logger.debug(this.getClass().toString()+" :End!");
		}
    }

    /***
     * 対象グループＩＤ群（グルーピング）作成する
     *
     * @param hmgroup
     * @return 取得したMapからgetGroupIDを,(カンマ)区切りで文字列変換作成
     */
    private String makeSearchTargetGroupIDs(LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> hmgroup)
    {
	    // 対象グループ取得
    	StringBuffer targetGroupID = new StringBuffer();

    	Iterator<Integer> mapIterator = null; 
    	Integer key = null;

    	// Iteration follows the LinkedHashMap insertion order; for example, groups 100, 105 and
    	// 110 give "100,105,110", and an empty map gives "".
    	mapIterator = hmgroup.keySet().iterator();

    	while (mapIterator.hasNext()) {
    		key = mapIterator.next();
    		// -- グループＩＤを追加する。
    		targetGroupID.append(String.valueOf(hmgroup.get(key).getGroupID()));
    		if (mapIterator.hasNext()) {
    			targetGroupID.append(",");
    		}
    	}
    	
        return targetGroupID.toString();
    }

}
