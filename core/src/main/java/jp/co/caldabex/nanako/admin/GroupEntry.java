/*
 * Handles the save step of the group form: it reads the submitted fields into a model Group, then
 * hands it to the accessor Group's add or update, chosen by the inherited operation, and releases
 * the accessor in a finally block. It then picks where the result page leads. A non-empty search
 * list left in the session by GroupSearchExecute sends it back to that search; otherwise it goes
 * to the search form. It reloads the group dropdown into the servlet context and forwards to the
 * entry JSP. The follow-up for a new group's ID and the access log line run only after the forward
 * returns.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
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
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

// ユーザグループ登録／更新
//
//[引数]
//   Hashtable p           : 入力条件の保持
//   HttpServletRequest req   : リクエスト
//   HttpServletResponse res  : レスポンス
//   ServletConfig config : サーブレットの初期化パラメータ
//
// ［機能説明］
//   ユーザグループの登録／更新を行う。
//   処理終了後、入力された条件を入力画面に戻す。

public class GroupEntry extends CommonController {

    static Logger logger = Logger.getLogger(GroupEntry.class.getName());

    public GroupEntry() throws Exception {
		// ハンドラ名を渡す
        super("GroupEntry");
    }

    @Override
    public void processRequest(Hashtable p, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {

		// 【MSG】共通処理
        super.processRequest(p, req, res, config);

		// 【MSG】ＪＳＰ名を取得しログに出力する
		logger.debug(this.getClass().toString() + " :Start!");

		//---------------- <ログ追記> ---------------------------------------------
    	String strForLogAction = "";
    	String strForLogStatus = "";
		// ログ出力(アクセスログ)
		HttpSession session = req.getSession(false);
		
		// Picks the action and status codes from the operation; for any other operation both stay
		// empty strings.
		if(strOperation.equals("insert")) {
			strForLogAction = "OA0902";
			strForLogStatus = "OS0301";
		} else if(strOperation.equals("update")) {
			strForLogAction = "OA0904";
			strForLogStatus = "OS0302";
		}
	
    	// ASP serial-code mode appends R, so OA0902 becomes OA0902R.
    	if ("ON".equals(ServerLicense.isSerialCodeASPMode())) strForLogAction += "R";
		//---------------- <ログ追記> ---------------------------------------------

		/* >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		*  >  メイン処理
		*  <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
		*/
		// 画面入力された条件を取得
		String strGroup_ID 			= (String) urlParameters.get("GROUP_ID");
		String strGroup_Name 		= ((String) urlParameters.get("GROUP_NAME")).trim();
		String strRealm				= (String) urlParameters.get("REALM");
		// An absent MAX_COUNT defaults to "0"; a present one is trimmed, so " 50 " later parses to
		// 50, while an empty or non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		String strMax_User ;
		if(urlParameters.get("MAX_COUNT") == null)
			strMax_User = "0";
		else 
			strMax_User = ((String) urlParameters.get("MAX_COUNT")).trim();
		String strAdminNews 		= (String) urlParameters.get("ADMIN_FLAG");

		// 画面入力された情報を格納
		// データ値補正：管理者ニュース管理権限
		if(isNullOrEmpty(strAdminNews)){
			// A null or empty ADMIN_FLAG becomes "0" so the parseInt below has a number to read.
			strAdminNews 			= "0";
		}


		Group mgroup			= null;
		// Assigned only by add, so update publishes a null REFRESH_ERR_LIST.
		ArrayList error_list = null;
		if(strOperation.equals("insert")){									// 【登録の場合】
			mgroup				= new Group(strGroup_Name);

			// 管理者ニュース管理権限
			mgroup.setAdminNews(Integer.parseInt(strAdminNews));

			// 最大ユーザ数
			mgroup.setMaxUser(Integer.parseInt(strMax_User));

			// Realm
			mgroup.setRealm(strRealm);
	
			logger.debug("GROUP_NAME=" + strGroup_Name);
			logger.debug("ADMIN_NEWS=" + strAdminNews);
			logger.debug("MAX_USER=" + strMax_User);
			logger.debug("REALM=" + strRealm);

			// アクセサに登録と例外処理を委ねる
			super.mLoginUserEntity = new LoginUserEntity(login.getLoginID());
			// Built from the new LoginUserEntity's login and group IDs, the client address and the
			// channel "web"; the add result becomes the error list shown on the page.
			jp.co.caldabex.nanako.admin.accessor.Group agroup = new jp.co.caldabex.nanako.admin.accessor.Group(super.mLoginUserEntity.getLoginID(),super.mLoginUserEntity.getGroupID(),req.getRemoteAddr(),"web");
			try{
				error_list=agroup.add(super.mLoginUserEntity, mgroup);
			}finally{
				if (agroup != null){
			  // Runs in finally so the accessor is released even when add throws; the exception
			  // still propagates.
			  agroup.destroy();							// close all child instance.
			  agroup=null;
				}
			}
		}

		else if(strOperation.equals("update")){ 									// 【更新の場合】
			// Update needs a numeric GROUP_ID; a missing or non-numeric one throws
			// NumberFormatException before any accessor is created.
			mgroup			= new Group(Integer.parseInt(strGroup_ID));
			mgroup.setGroupName(strGroup_Name);

			// 管理者ニュース管理権限
			mgroup.setAdminNews(Integer.parseInt(strAdminNews));

			// 最大ユーザ数
			mgroup.setMaxUser(Integer.parseInt(strMax_User));

			// Realm
			mgroup.setRealm(strRealm);

			logger.debug("GROUP_ID=" + strGroup_ID);
			logger.debug("GROUP_NAME=" + strGroup_Name);
			logger.debug("ADMIN_NEWS=" + strAdminNews);
			logger.debug("MAX_USER=" + strMax_User);
			logger.debug("REALM=" + strRealm);

			// アクセサに更新と例外処理を委ねる
			super.mLoginUserEntity = new LoginUserEntity(login.getLoginID());
			jp.co.caldabex.nanako.admin.accessor.Group agroup = new jp.co.caldabex.nanako.admin.accessor.Group(super.mLoginUserEntity.getLoginID(),super.mLoginUserEntity.getGroupID(),req.getRemoteAddr(),"web");
			try{
				agroup.update(super.mLoginUserEntity, mgroup);
			}finally{
				if (agroup != null){
			  agroup.destroy();							// close all child instance.
			  agroup=null;
				}
			}
		}


		req.setAttribute("REFRESH_ERR_LIST",error_list);


		// 次の遷移先ハンドラを決定する
		String strNextHandler   = null;
		String strNextOperation = null;
		// A non-empty list leads back to a refresh of that search; a null or empty one leads to
		// the blank search form.
		List bgroup = (List) session.getAttribute("GROUP_SEARCH_LIST");
		if (bgroup==null || bgroup.size()==0){
			// 検索結果がない場合は検索入力画面へ
			strNextHandler   = "GroupSearchInput";
			strNextOperation = "";
		} else {
			// 検索結果がある場合は再検索する
			strNextHandler   = "GroupSearchExecute";
			strNextOperation = "refresh";	// 入力条件とは関係なく、今検索結果を表示する
		}
		logger.debug("strNextHandler=" + strNextHandler);
		logger.debug("strNextOperation=" + strNextOperation);

		req.setAttribute("HANDLER", strNextHandler);
		req.setAttribute("NEXT_OPERATION", strNextOperation);

		req.setAttribute("OPERATION", strOperation);

		// グループ名のドロップダウンリスト用データを取得
        try{
			// Keeps undeleted groups with GROUP_ID 100 or more; SORT_GROUP_NAME is the empty
			// string for group 100, so that group sorts ahead of the named ones.
			jp.co.caldabex.nanako.admin.bean.Group group_pulldown
				= new jp.co.caldabex.nanako.admin.bean.Group("select GROUP_ID,GROUP_NAME,REALM, CASE WHEN GROUP_ID='100' THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID>=100) order by SORT_GROUP_NAME");

    		// Stored in the servlet context, so every request sees this dropdown until it is
    		// replaced; any failure here becomes CommonException SYS019.
    		config.getServletContext().setAttribute("GROUP"  ,group_pulldown);
        } catch (Exception ex) {
			ex.printStackTrace();
            throw new CommonException("SYS019",ex);
        }

		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.GROUP_ENTRY")).forward(req,res);

		// 【MSG】グループ登録の場合、メニューに記すため、グループIDを取得する。---- ここから
		if(strOperation.equals("insert")){
			int iGroup_ID 							= mgroup.getGroupID();					// 登録されたグループのID
			// Only for insert: the ID read from the model after add replaces strGroup_ID, so the
			// log line below records it.
			strGroup_ID									= String.valueOf(iGroup_ID);

			addGroup2MaximumRegister(logger , strGroup_ID);
		}

		// 【MSG】グループIDを取得する。---- ここまで

		//---------------- <ログ追記> ---------------------------------------------
		// ログ出力(アクセスログ)
		logger.info(req.getRemoteAddr() + ","+ login.getOrgLoginID() + "," + strGroup_ID + "," + strOperation);
		//---------------- <ログ追記> ---------------------------------------------
    }

	/**
	 * checkRealm(Realmチェック)
	 * <p>
	 * Realmの文字チェックを行う。
	 * </p>
	 * 
	 * @param realm :  リアルム
	 * @param session : セッション
	 * @return boolean : trueの場合正常。
	 */
    public boolean checkRealm(String realm , HttpSession session){
    	String strRoamingSeparetor = null;
    	byte[] aryBytes;
    	
    	// The local starts null, so the separator string is read from the ROAMING_SEPARETOR
    	// session attribute on every call.
    	if(strRoamingSeparetor == null){
    		strRoamingSeparetor = (String)session.getAttribute("ROAMING_SEPARETOR");
    	}
 
    	// getBytes uses the platform default charset, and each byte is cast to char.
    	aryBytes = realm.getBytes();
    	
    	int iLen = aryBytes.length;
		//	使用できない区切り文字が含まれているかチェック
    	for(int i = 0; i < iLen; i++){
    		// Rejects the realm on the first byte found in the separator string; with separator
    		// "@", "a@b" returns false and "ab" returns true.
    		if(strRoamingSeparetor.indexOf((char)aryBytes[i]) != -1) return false;
    	}
    	return true;
    }

}
