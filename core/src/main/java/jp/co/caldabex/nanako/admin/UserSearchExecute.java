/*
 * Runs the admin user search and shows the user list. The OPERATION value decides where the search
 * condition comes from: "refresh" reuses the one saved in the session, "sort" changes its sort key
 * or direction, "all" starts an empty one, and anything else builds one from form fields. After
 * querying through User.getList, it makes sure the shared group lists are cached and turns the
 * login privilege bitset into button-visibility flags. It then sets paging values and saves the
 * condition, result list and count in the session. Those session values feed later refresh and
 * sort requests and the bulk-update screen.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.User;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.ServiceGroup;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * ユーザ情報検索処理クラス
 * 
 */
public class UserSearchExecute extends CommonController {

	// 定数
	private static final String OPE_REFRESH   = "refresh";
	/**
	 * Selects an empty condition with no form fields applied.
	 */
	private static final String OPE_ALL   		 = "all";
	private static final String OPE_SORT  		 = "sort";
	/**
	 * Sort directions stored in the condition; the sort branch flips between them.
	 */
	private static final String SQL_ASC          = "ASC";
	private static final String SQL_DESC        = "DESC";	
	
	/**
	 * Placed in SEARCH_STATUS so the list JSP knows a result is being shown.
	 */
	private static final String STATUS_RESULT = "result";
	
	
	/**
	 * ロガーインスタンスを取得する
	 */
	static Logger logger = Logger.getLogger(UserSearchExecute.class.getName());
	
	
	/**
	 * コンストラクタ
	 */
	public UserSearchExecute() throws Exception {
		super("UserSearchExecute");
	}

	
	/**
	 * リクエストを処理する
	 */
	@Override
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) 
	throws ServletException, IOException, SQLException, CommonException, Exception{
		//リクエストを処理する
		super.processRequest(params, req, res, config);		
		logger.debug(this.getClass().toString() + " :Start!");
		
		//ログ用変数を宣言
		String strForLogAction = "OA0101";
		// Filled in by whichever operation branch runs; the action code stays fixed.
		String strForLogStatus="";
		
		
		//セッションの取得
		HttpSession session = req.getSession(false);

			
		//検索条件オブジェクト
		UserSearchCondition userSearchCondition = null;
		
		
		//判断処理変数の取得
		if(super.strOperation.equals(this.OPE_REFRESH)){
			//ログ用変数を設定
			strForLogStatus="OS0102";
	
			
			//検索条件再表示処理の場合、セッションから検索条件を取得
			userSearchCondition = (UserSearchCondition)session.getAttribute("USER_SEARCH_CONDITION");
		}else if(super.strOperation.equals(this.OPE_SORT)){
			//ログ用変数を設定
			strForLogStatus="OS0102";
			
			
			
			// Refresh and sort both need a condition saved by an earlier search in this session,
			// because the sort logic reads it directly. Clicking the current key flips the
			// direction: login_ID ASC becomes DESC, then ASC again. A different key switches to
			// that key in ascending order. A blank USER_ID leaves the condition unchanged.
			userSearchCondition  = (UserSearchCondition)session.getAttribute("USER_SEARCH_CONDITION");
			String strNewSortkey = (String)urlParameters.get("USER_ID");
			if(!isNullOrEmpty(strNewSortkey)){
				//セッションから取得した前回のソートキー名を取得
				String strCrtSortkey = userSearchCondition.getSortkey();
				
				if(strNewSortkey.equals(strCrtSortkey)){
					//前回と同じキーでソートする場合(昇順と降順を入れ替える)
					if(userSearchCondition.getOrder().equals(this.SQL_ASC)){
						userSearchCondition.setOrder(this.SQL_DESC);
					}else{
						userSearchCondition.setOrder(this.SQL_ASC);
					}
				}else{
					//前回と違うキーでソートする場合
					userSearchCondition.setSortkey(strNewSortkey);
					userSearchCondition.setOrder(this.SQL_ASC);
				}
			}
		} else {
			//検索条件作成及び初期化
			userSearchCondition = new UserSearchCondition();
			
			// The "all" case keeps the new, empty condition and logs OS0101. Every form-driven
			// search logs OS0102, as refresh and sort do.
			if(super.strOperation.equals(this.OPE_ALL)){
				//ログ用変数を設定
				strForLogStatus="OS0101";
			} else {
				//ログ用変数を設定
				strForLogStatus="OS0102";
				
				
				//フォームから検索条件を取得
				userSearchCondition.setUserID((String)urlParameters.get("user_ID" ));
				userSearchCondition.setLoginID((String)urlParameters.get("login_ID" ));
				//======================================
				// 論理演算
				//======================================
				String radioTemp = null;
				// "AND" maps to "1", any other value present maps to "2", and a missing parameter
				// maps to null. The same mapping is used for the user-info, lock and lock-info
				// switches below.
				radioTemp = (String)urlParameters.get("switch_User" );
				if(radioTemp != null){
					if(radioTemp.equals("AND")){
						userSearchCondition.setSwitch_User("1");
					}else{
						userSearchCondition.setSwitch_User("2");
					}
				}else{
					userSearchCondition.setSwitch_User(null);
				}
				
				userSearchCondition.setName((String)urlParameters.get("user_name" ));
				userSearchCondition.setRuby((String)urlParameters.get("ruby" ));
				userSearchCondition.setEmployeeNum((String)urlParameters.get("employee_num" ));
				userSearchCondition.setPost((String)urlParameters.get("post" ));
				userSearchCondition.setBelong((String)urlParameters.get("belong" ));
				userSearchCondition.setOther1((String)urlParameters.get("other1" ));
				userSearchCondition.setOther2((String)urlParameters.get("other2" ));
				userSearchCondition.setOther3((String)urlParameters.get("other3" ));
				userSearchCondition.setOther4((String)urlParameters.get("other4" ));
				userSearchCondition.setMail((String)urlParameters.get("mail" ));
				
				
				//======================================
				// ドメイン選択
				//======================================
				if(super.mLoginUserEntity.getKind() == 1){
					// The group filter is set only when the login entity's kind is 1; a missing
					// group_ID becomes "0".
					String groupParam = (String)urlParameters.get("group_ID");
					if(groupParam == null){
						userSearchCondition.setGroupID("0");
					}else{
						userSearchCondition.setGroupID(groupParam);
					}
				}
				
				//======================================
				// 論理演算
				//======================================
				radioTemp = (String)urlParameters.get("switch_User_Info" );
				if(radioTemp != null){
					if(radioTemp.equals("AND")){
						userSearchCondition.setSwitch_User_Info("1");
					}else{
						userSearchCondition.setSwitch_User_Info("2");
					}
				}else{
					userSearchCondition.setSwitch_User_Info(null);
				}
				
				//======================================
				// 運用データ関連
				//======================================
				userSearchCondition.setLock_Force((String)urlParameters.get("lock_Force"));
				// Lock-related fields are copied as raw strings with no checking here.
				userSearchCondition.setLock_Time((String)urlParameters.get("lock_Time"));
				userSearchCondition.setLock_Date((String)urlParameters.get("lock_Date"));				
				userSearchCondition.setLock_Wday((String)urlParameters.get("lock_Wday"));
				userSearchCondition.setLock_Attack((String)urlParameters.get("lock_Attack"));
				userSearchCondition.setLock_Access((String)urlParameters.get("lock_Access"));
				
				//======================================
				// 論理演算
				//======================================
				radioTemp = (String)urlParameters.get("switch_Lock" );
				if(radioTemp != null){
					if(radioTemp.equals("AND")){
						userSearchCondition.setSwitch_Lock("1");
					}else{
						userSearchCondition.setSwitch_Lock("2");
					}
				}else{
					userSearchCondition.setSwitch_Lock(null);
				}
				
				//======================================
				// 権限レベル関連
				//======================================
				userSearchCondition.setSub_Admin((String)urlParameters.get("sub_Admin" ));
				userSearchCondition.setGroup_Manager((String)urlParameters.get("group_Manager" ));				
				userSearchCondition.setLock_Info_Time((String)urlParameters.get("lock_Info_Time"));
				userSearchCondition.setLock_Info_Date((String)urlParameters.get("lock_Info_Date"));
				userSearchCondition.setLock_Info_Wday((String)urlParameters.get("lock_Info_Wday"));
				userSearchCondition.setLock_Info_Attack((String)urlParameters.get("lock_Info_Attack"));
				userSearchCondition.setLock_Info_Access((String)urlParameters.get("lock_Info_Access"));
				userSearchCondition.setLock_Info_Invalid((String)urlParameters.get("lock_Info_Invalid"));

				//======================================
				// 論理演算
				//======================================
				radioTemp = (String)urlParameters.get("switch_Lock_Info" );
				if(radioTemp != null){
					if(radioTemp.equals("AND")){
						userSearchCondition.setSwitch_Lock_Info("1");
					}else{
						userSearchCondition.setSwitch_Lock_Info("2");
					}
				}else{
					userSearchCondition.setSwitch_Lock_Info(null);					
				}
				
				//======================================
				// パスワード
				//======================================
				userSearchCondition.setFixpw((String)urlParameters.get("fixpw" ));
				userSearchCondition.setImagepw((String)urlParameters.get("imagepw" ));
				userSearchCondition.setAlarm((String)urlParameters.get("alarm" ));
				userSearchCondition.setExpire((String)urlParameters.get("expire" ));	
				
				//======================================
				// ログイン選択
				//======================================
				String paramLoginSelect = (String)urlParameters.get("login_select" );
				// A missing value defaults to "0". Any value present must be integer text, or
				// parseInt throws before the search runs.
				if(paramLoginSelect == null){
					paramLoginSelect = "0";
				}
				userSearchCondition.setLogin_Select(Integer.parseInt(paramLoginSelect));
				
				
				//ログイン選択動的文字列取得
				userSearchCondition.setLoginYear((String)urlParameters.get("login_Y" ));
				userSearchCondition.setLoginMonth((String)urlParameters.get("login_M" ));
				userSearchCondition.setLoginDay((String)urlParameters.get("login_D" ));
			
			}
		}
		
		// The count stays 0 if the query returns null.
		List userSearchList = null;
		
		int cnt = 0;
		
		//検索実行
		try{
			// Only the exact value "PWP" selects the overload that receives it; any other value,
			// or none, uses the two-argument query.
			String pwp=(String)urlParameters.get("PWP");
				if (pwp != null && pwp.equals("PWP")){ 
					userSearchList = User.getList(super.mLoginUserEntity,userSearchCondition,pwp);
				}else {
					userSearchList = User.getList(super.mLoginUserEntity,userSearchCondition);
		}
			logger.debug("USER.size():"+userSearchList.size());
			
			if(userSearchList != null){
				cnt = userSearchList.size();
			}
		}catch(SQLException ex){
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}catch(OutOfMemoryError om) {
			om.printStackTrace();
			throw new CommonException("SYS024");
		}
		
		
		//アプリケーションスコープからグループ名リスト、アクセスレベルリスト、サービスグループ名リストを取得する
		Group group = (Group)config.getServletContext().getAttribute("GROUP");
		AccessLevel acLevel  = (AccessLevel)config.getServletContext().getAttribute("ACCESS_LEVEL");
		ServiceGroup srvcGroup = (ServiceGroup)config.getServletContext().getAttribute("SERVICE_GROUP");
		
		//アプリケーションスコープからグループ名リスト、アクセスレベルリスト、サービスグループ名リストが取得できないときに
		//グループ名リスト、アクセスレベルリスト、サービスグループ名リストを作成する
		try{
			// The GROUP attribute is shared with other controllers. This query also selects REALM,
			// but if another controller built the attribute first with a different column list,
			// that object is reused as is.
			if(group == null){
				// グループID 100 を先頭に、以降はグループ名順で取得する
				group = new Group("select GROUP_ID,GROUP_NAME,REALM, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME");
				
				config.getServletContext().setAttribute("GROUP",group);
			}
			if(acLevel == null){
				acLevel = new AccessLevel();
				config.getServletContext().setAttribute("ACCESS_LEVEL",acLevel);
			}
			if(srvcGroup == null){
				srvcGroup = new ServiceGroup();
				config.getServletContext().setAttribute("SERVICE_GROUP",srvcGroup);
			}
		}catch (SQLException ex) {
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		}
		
		//ログインユーザーの権限を取得する
		String loginUserID  = (login.getUserID());
		// The user ID comes from the login object, while the group ID comes from the login entity
		// as a decimal string.
		String loginGroupID = Integer.toString(super.mLoginUserEntity.getGroupID());
				
		String strWhere = Utils.makeWhereString(loginGroupID);
		
		Privilege loginPrivilege = new Privilege(loginUserID,strWhere);
		BitSet privilegeBitset = loginPrivilege.getBitset();
		
		//権限不足処理
		Hashtable htBitset = new Hashtable();
		
		DisplayPrivilege dispPrivilege = new DisplayPrivilege();

		// Each entry maps a display key to the result of checking that key's privilege name
		// against the bitset. The list JSP reads these from DISPLAY to decide which buttons and
		// columns appear.
		htBitset.put("USER_INSERT_BTN" ,dispPrivilege.getValid("user_list.user_insert_btn" ,privilegeBitset )); 		//登録ボタン
		htBitset.put("IMPORT_BTN"      ,dispPrivilege.getValid("user_list.import_btn"      ,privilegeBitset )); 				//インポートボタン
		htBitset.put("EXPORT_BTN"      ,dispPrivilege.getValid("user_list.export_btn"      ,privilegeBitset )); 				//エクスポートボタン
		htBitset.put("TEMPLATE_BTN"    ,dispPrivilege.getValid("user_list.template_btn" ,privilegeBitset )); 					//テンプレートボタン
		htBitset.put("ALIAS_BTN"       ,dispPrivilege.getValid("user_list.alias_btn" ,privilegeBitset )); 						//別名変換ボタン
		htBitset.put("LOCK_BTN"        ,dispPrivilege.getValid("user_list.lock_btn" ,privilegeBitset )); 							//ロック解除ボタン
		htBitset.put("FORMAT_BTN"      ,dispPrivilege.getValid("user_list.format_btn" ,privilegeBitset )); 					//書式一覧ボタン
		htBitset.put("PLURAL_BTN"      ,dispPrivilege.getValid("user_list.plural_btn" ,privilegeBitset )); 						//一括更新ボタン
		htBitset.put("GROUP"           ,dispPrivilege.getValid("user_list.group", privilegeBitset));				//グループ化ボタン
		//システム管理権限処理
		htBitset.put("SUB_ADMIN"           ,dispPrivilege.getValid("user_list.sub_admin", privilegeBitset));				//システム管理ボタン
		htBitset.put("GROUP_MANAGER"           ,dispPrivilege.getValid("user_list.group_manager", privilegeBitset));				//ドメイン管理ボタン
		htBitset.put("SUB_AUDIT"      ,dispPrivilege.getValid("user_list.sub_audit", privilegeBitset));              //監査
        //SSOボタンの表示判定
		htBitset.put("SSO_BTN" ,dispPrivilege.getValid("user_list.sso_btn" ,privilegeBitset )); 						//SSOボタン
		//ドメイン列の表示判定
		htBitset.put("GROUP_COLUMN"           ,dispPrivilege.getValid("user_list.group_column", privilegeBitset));	//ドメイン列の表示判定
		//ドメイン解除ボタンの表示判定
		htBitset.put("DOMAIN_CLEAR_BTN"           ,dispPrivilege.getValid("user_list.domain_clear_btn", privilegeBitset));	//ドメイン解除ボタンの表示判定
		
		//ユーザ一覧画面へどの程度のユーザを表示させるかを設定情報を取得
		//まず、セッションにその情報が残っているか？（前にセットされていない）かをみる。
		String nod = null;	//ユーザ一覧画面へどの程度のユーザを表示させるかを設定情報を取得
		// A value already in the session wins. The URL parameter is used only when the session has
		// none, and "20" only when both are missing. Whatever is chosen is saved, so a first
		// request with NOD=50 fixes 50, and a later NOD=100 is ignored.
		nod = (String) session.getAttribute("NOD");
		if(nod == null || nod.equals("") ){
			//セッションの情報が無いときはパラメータから情報を取得する。
			if ( urlParameters.get("NOD" ) != null &&  !(urlParameters.get("NOD" )).equals("") ) {
				nod = (String) urlParameters.get("NOD");
			}else{
				nod = "20";	//20はデフォルト値
			}
			session.setAttribute("NOD" ,nod);
		}
		
		//前ボタン、次ボタンにあたるものを実装
		//get parameter
		String presentIndex = null;
		// Unlike NOD, the start index is taken fresh on every request; a missing or empty value
		// becomes "0", and the result always overwrites the session value.
		if(urlParameters.get("PRESENT_INDEX") != null && !((String)urlParameters.get("PRESENT_INDEX")).equals("")){
			presentIndex = (String)urlParameters.get("PRESENT_INDEX");
		}else{
			presentIndex = "0";
		}
		
		//あるセクションのなかでのユーザ一覧のZERO INDEXな始まりを指定
		session.setAttribute("PRESENT_INDEX", presentIndex );
		
		//表示権限情報をリクエストスコープにセットする
		req.setAttribute("DISPLAY" ,htBitset);
		
		// 一覧表示の判定フラグ
		req.setAttribute("SEARCH_STATUS", this.STATUS_RESULT);
		
		//セッションに検索条件、ユーザ一覧、ユーザ件数を保存
		session.setAttribute("USER_SEARCH_CONDITION", userSearchCondition);
		// A refresh or sort reuses the saved condition but reruns the query, and the bulk-update
		// screen reads this list.
		session.setAttribute("USER_SEARCH_LIST", userSearchList);
		// Stored as a string, so readers must parse it themselves.
		session.setAttribute("USER_COUNT", Integer.toString(cnt));
		
		
		//ユーザ一覧画面へ転送
		ServletContext sc = config.getServletContext();
		// The debug line and operation log are written only after the list JSP has been forwarded
		// to.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.USER_LIST")).forward(req,res);
		
		logger.debug(req.getRemoteAddr() + "," + super.mLoginUserEntity.getLoginIDWithRealm());
		
		//オペレーションログへの書き込み
		Timestamp datetime = new Timestamp(System.currentTimeMillis());
		// The log uses the login ID with realm and the entity's group ID, unlike the report
		// screen, which logs values from the login object.
		LogManager.writeOperationLog(2,
						datetime,
						"web",
						super.mLoginUserEntity.getLoginIDWithRealm(),
						Integer.toString(super.mLoginUserEntity.getGroupID()),
						req.getRemoteAddr(),
						strForLogAction,
						strForLogStatus,
						"");	
	}

}
