/*
 * Creates or updates one access-control entry, depending on whether OPERATION is "insert" or
 * "update". Request parameters for the name, virtual path, real path, level and group checkboxes
 * are validated into a single ValidationException, including a database lookup for other active
 * entries that share either path. If no error was collected, the access_ctl row is inserted or
 * updated, its group and virtual-group permit rows are rewritten, and everything is committed on
 * the inherited connection. The ACL URL data is then refreshed and the entry JSP is forwarded to
 * with a completion message. Otherwise an error operation log is written and the collected
 * validation errors are thrown.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.admin.bean.AccessControl;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * AccessCtlEntry クラス
 *アクセス制御 登録、更新
 *
 */
public class AccessCtlEntry extends AbsAccessCtl {

	// アクセス制御登録完了メッセージ
	private static final String STR_ENTRY_MSG
		= AccessCtlEntry.rbGsb.getString("lb.CompleteAclAdd");
	// アクセス制御更新完了メッセージ
	private static final String STR_UPDATE_MSG
		= AccessCtlEntry.rbGsb.getString("lb.CompleteAclUpdate");

	/**
	 * constructor
	 *
	 * @exception Exception
	 */
	public AccessCtlEntry() throws Exception {
		super("AccessCtlEntry");
		this.logger = Logger.getLogger(AccessCtlEntry.class.getName());
	}

	/**
	 * リクエスト処理用メソッド
	 *
	 * リクエストを処理します。
	 *
	 * @param params   ハッシュテーブル
	 * @param req   HTTPサーブレットリクエスト
	 * @param res   HTTPサーブレットレスポンス
     * @param config サーブレットコンフィグ
	 * @exception ServletException
	 * @exception IOException
	 * @exception SQLException
	 * @exception CommonException
	 */
	public void processRequest( Hashtable params
	                          , HttpServletRequest req
	                          , HttpServletResponse res
	                          , ServletConfig config )
				throws ServletException, IOException, SQLException,
				CommonException, Exception {
		super.processRequest(params, req, res, config);
		logger.debug( this.getClass().toString() + " :Start!" );

		String strForLogAction = "";
		String strForLogStatus = "";
		//セッション情報を取得する。
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");

		String strOperation  = (String)urlParameters.get("OPERATION");

		// Any OPERATION other than insert or update leaves both log codes empty and skips both
		// database branches, but the permit inserts, commit, refresh and forward still run.
		if (strOperation.equals("insert")) {
		  strForLogAction = "OA1402";
		  strForLogStatus = "OS0301";
		} else if (strOperation.equals("update")) {
		  strForLogAction = "OA1403";
		  strForLogStatus = "OS0302";
		}

        // 共有ASPシリアルをチェック
        String strAspMode = "";
        // In shared-ASP serial mode the suffix R is appended to the group-number error code,
        // giving GSB015R instead of GSB015.
        if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
            strAspMode = "R";
        }

		//入力文字列を取得用
		String strAcl_NO           = (String)urlParameters.get("ACL_NO");
		String strAcl_Name         = (String)urlParameters.get("ACL_NAME");
		String strVirtual_Path     = (String)urlParameters.get("VIRTUAL_PATH");
		String strReal_Path        = (String)urlParameters.get("REAL_PATH");
		String strLevel_ID         = (String)urlParameters.get("LEVEL_ID");

		//グループ情報を取得する。
		Group group = (Group)config.getServletContext().getAttribute("GROUP");
		//仮想グループ情報を取得する。
		Vgroup vgroup = (Vgroup)config.getServletContext().getAttribute("VGROUP");


		// Group checkboxes are read as grpChk0 up to grpChk(size-2), one fewer than the group
		// count; blank or missing entries are skipped, so only ticked values are kept.
		Vector vecGrpPermits = new Vector();
		for(int i=0;i<group.size()-1;i++){
    		  String strTmp  = (String)urlParameters.get("grpChk"+i);

    		  if(!isNullOrEmpty(strTmp)){
    		  	vecGrpPermits.add(strTmp);
    		  }
		}
		// Virtual-group checkboxes cover vgrpChk0 through vgrpChk(size-1), one per virtual group.
		Vector vecVgrpPermits = new Vector();
		vecVgrpPermits = new Vector();
		for( int i=0;i<vgroup.size();i++){
    		  String strTmp  = (String)urlParameters.get("vgrpChk"+i);

    		  if(!isNullOrEmpty(strTmp)){
      		  	logger.debug("◇"+strTmp);
    		  	vecVgrpPermits.add(strTmp);
    		  }
		}


		String strInvalid_Flag     = (String)urlParameters.get("INVALID_FLAG");
		// A missing INVALID_FLAG counts as 0, so an unchecked box leaves the entry valid and
		// subject to the duplicate-path check below.
		if(isNullOrEmpty(strInvalid_Flag))strInvalid_Flag = "0";

		// データ整合性チェック
		ValidationException validex = new ValidationException();
		// 入力チェック
		if(isNullOrEmpty(strAcl_Name)){
		  validex.setErrorList("GSB001");
		}
		// Errors accumulate instead of stopping at the first failure; checkBytesLenString limits
		// the name to 64 and each path to 128.
		if(!checkBytesLenString(strAcl_Name,64)){
		  validex.setErrorList("GSB011");
		}

		if(isNullOrEmpty(strVirtual_Path)){
		  validex.setErrorList("GSB002");
		}
		if(!checkBytesLenString(strVirtual_Path,128)){
		  validex.setErrorList("GSB012");
		}
		if(isNullOrEmpty(strReal_Path)){
		  validex.setErrorList("GSB003");
		}else{
		  // 形式のチェック
		  try{
		    // Only URL syntax is checked, by constructing a java.net.URL; an unknown protocol or
		    // malformed string adds GSB013, the same code the length check uses.
		    new URL(strReal_Path);
		  } catch(MalformedURLException e){
		    validex.setErrorList("GSB013");
		  }
		}
		if(!checkBytesLenString(strReal_Path,128)){
		  validex.setErrorList("GSB013");
		}
		if(isNullOrEmpty(strLevel_ID)){
		  validex.setErrorList("GSB004");
		}
		// The level must be 0 through 5; the string is parsed again for each comparison.
		if(Integer.parseInt(strLevel_ID) < 0 || Integer.parseInt(strLevel_ID) > 5){
		  validex.setErrorList("GSB014");
		}
		// レベル0の場合は許可グループをクリアする
		if(Integer.parseInt(strLevel_ID) == 0){
		  vecGrpPermits.clear();
		  vecVgrpPermits.clear();
		}

		// Each remaining checkbox value must pass checkNumber; these loops run after the level-0
		// clear, so level 0 skips them.
		for(int i=0;i<vecGrpPermits.size();i++){
		  if(!checkNumber((String)vecGrpPermits.get(i))){
		    validex.setErrorList("GSB015" + strAspMode);
		  }
		}

		for(int i=0;i<vecVgrpPermits.size();i++){
		  if(!checkNumber((String)vecVgrpPermits.get(i))){
		    validex.setErrorList("GSB016");
		  }
		}

		//仮想パスの形式チェック
		if(!chkVirtualPath(strVirtual_Path)){
		  logger.warn("virtual_path form error!!");
		  validex.setErrorList("GSB031");
		}
		//実パスの形式チェック
		if(!chkRealPath(strReal_Path)){
		  logger.warn("real_path form error!!");
		  validex.setErrorList("GSB032");
		}

	    //仮想パス・実パスが存在するかチェック
		StringBuffer sbSql = null;
		try {

	        // Paths are compared with other entries only when this one is valid. The query skips
	        // deleted and invalid rows and the entry's own ACL_NO, so an update does not collide
	        // with itself; on insert, ACL_NO must still parse as an integer here.
	        if(strInvalid_Flag.equals("0")){
	    		sbSql = new StringBuffer();
	    		sbSql.append("select acl_no          , ");
	    		sbSql.append("       virtual_path    , ");
	    		sbSql.append("       real_path         ");
	    		sbSql.append("from   access_ctl        ");
	    		sbSql.append("where  delete_flag  != 1 ");
	    		sbSql.append("and    invalid_flag != 1 ");
	    		sbSql.append("and    acl_no       !=   ");
	    		sbSql.append(Integer.parseInt(strAcl_NO));
	    		sbSql.append(" and    ( virtual_path = '");
	    		sbSql.append(Utilities.SQLEscape(strVirtual_Path));
	    		sbSql.append("'");
	    		sbSql.append("       or real_path =   '");
	    		sbSql.append(Utilities.SQLEscape(strReal_Path));
	    		sbSql.append("');");

	    		AccessControl ac = new AccessControl(sbSql.toString());
	    		ac.beforeFirst();
	    		while( ac.next() ){
	    			// Each returned row is tested in Java, adding GSB022 for a shared virtual
	    			// path, GSB023 for a shared real path, or both.
	    			if(ac.getString("virtual_path").equals(strVirtual_Path)){
	    				validex.setErrorList("GSB022");
	    			}

	    			if(ac.getString("real_path").equals(strReal_Path)){
	    				validex.setErrorList("GSB023");
	    			}
	    		}

	        }

		} catch (SQLException ex) {
	        logger.error(req.getRemoteAddr() + "," + ex.getMessage()+","+ex.getSQLState());
	    	ex.printStackTrace();
	        //SQLExceptionの場合はCommonExceptionに包み込む
	    	throw new CommonException("RDB022", ex);
	    } catch(Exception ex) {
	        ex.printStackTrace();
	    	throw new CommonException("SYS020", ex);
		}



		PreparedStatement stmtP=null;
		sbSql = new StringBuffer();
		// エラーが生じた場合は例外を発行する。
		if(validex.getErrorSize() == 0){
			try{
				createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");

				//登録モードの場合
				if(strOperation.equals("insert")){

					sbSql.append("insert into access_ctl (");
					sbSql.append("       ACL_NO          ,");
					sbSql.append("       ACL_NAME        ,");
					sbSql.append("       VIRTUAL_PATH    ,");
					sbSql.append("       REAL_PATH       ,");
					sbSql.append("       LEVEL_ID        ,");
					sbSql.append("       INVALID_FLAG    ,");
					sbSql.append("       REGIST_DATE     ,");
					sbSql.append("       UPDATE_DATE     ,");
					sbSql.append("       UPDATE_ID       ,");
					sbSql.append("       DELETE_FLAG      ");
					// ACL_NO comes from the ACL_NO sequence through nextval and DELETE_FLAG is
					// fixed at '0'; the submitted ACL_NO is not used by the insert itself.
					sbSql.append(") values ( nextval('ACL_NO'),?,?,?,?,?,?,?,?,'0')");

					stmtP = connection.prepareStatement(sbSql.toString());
					stmtP.setString(1, strAcl_Name);
					stmtP.setString(2, strVirtual_Path);
					stmtP.setString(3, strReal_Path);
					stmtP.setInt(4, Integer.parseInt(strLevel_ID));
					stmtP.setString(5, strInvalid_Flag);
					stmtP.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
					stmtP.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
					stmtP.setString(8, login.getLoginID());
					logger.debug("stmtP------"+stmtP.toString());
					int NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();
					stmtP = null;

					// currvalの取得
					String strCurrvalQuery = "select currval('ACL_NO')";
					Statement stmtCurrval = connection.createStatement();
					ResultSet rsCurrval = stmtCurrval.executeQuery(strCurrvalQuery);
					rsCurrval.next();
					String strCurrval = rsCurrval.getString("currval");
					strAcl_NO = strCurrval;

				}else if(strOperation.equals("update")){

					sbSql.append ("update access_ctl set     ");
					sbSql.append ("       ACL_NAME     = ? , ");
					sbSql.append ("       VIRTUAL_PATH = ? , ");
					sbSql.append ("       REAL_PATH    = ? , ");
					sbSql.append ("       LEVEL_ID     = ? , ");
					sbSql.append ("       INVALID_FLAG = ? , ");
					sbSql.append ("      UPDATE_DATE   = ? , ");
					sbSql.append ("      UPDATE_ID     = ?   ");
					sbSql.append ("where (ACL_NO       = ?)  ");
					sbSql.append ("and   (DELETE_FLAG != '1')");

					stmtP = connection.prepareStatement( sbSql.toString() );
					stmtP.setString(1, strAcl_Name);
					stmtP.setString(2, strVirtual_Path);
					stmtP.setString(3, strReal_Path);
					stmtP.setInt(4, Integer.parseInt(strLevel_ID));
					stmtP.setString(5, strInvalid_Flag);
					stmtP.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
					stmtP.setString(7, login.getLoginID());
					stmtP.setInt(8, Integer.parseInt(strAcl_NO));
					logger.debug("stmtP------"+stmtP.toString());
					int NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);
					stmtP.close();
					stmtP = null;

					// On update, the existing permit rows are deleted and then re-inserted from
					// the submitted checkboxes, so the saved set replaces the old one.
					stmtP = connection.prepareStatement("delete from grp_Permit where ACL_NO=?");
					stmtP.setInt(1,Integer.parseInt(strAcl_NO));
					logger.debug("stmtP----"+stmtP.toString());
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----"+NumOfUpdated);
					stmtP.close();
					stmtP = null;

					stmtP=connection.prepareStatement("delete from vgrp_Permit where ACL_NO=?");
					stmtP.setInt(1,Integer.parseInt(strAcl_NO));
					logger.debug("stmtP----"+stmtP.toString());
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----"+NumOfUpdated);
					stmtP.close();
					stmtP = null;

				}

				// One prepared insert is reused for every group: ACL_NO is bound once at index 1
				// and only GROUP_ID changes per row, e.g. ticks 3 and 7 for ACL 12 give rows
				// (12,3) and (12,7).
				if(vecGrpPermits != null && vecGrpPermits.size() > 0){
					//マスタ情報の追加
					String strQuery = "insert into grp_permit(ACL_NO,GROUP_ID) values(?,?)";
					stmtP = connection.prepareStatement(strQuery);
					//ACL番号を設定
					stmtP.setInt(1,Integer.parseInt(strAcl_NO));
					int NumOfUpdated=0;
					for(int i=0 ;i<vecGrpPermits.size();i++){
						//グループIDを設定
						stmtP.setString(2,(String)vecGrpPermits.get(i));
						logger.debug("stmtP----"+stmtP.toString());
						NumOfUpdated = stmtP.executeUpdate();
						logger.debug("NumOfUpdated----"+NumOfUpdated);
					}
					stmtP.close();
					stmtP = null;
				}
				if(vecVgrpPermits != null && vecVgrpPermits.size() > 0){
					int NumOfUpdated=0;
					//マスタ情報の追加
					String strQuery = "insert into vgrp_permit(ACL_NO,VGROUP_ID) values(?,?)";
					stmtP = connection.prepareStatement(strQuery);
					//仮想グループ情報マスタ更新
					//ACL番号を設定
					stmtP.setInt(1,Integer.parseInt(strAcl_NO));
					//更新実行
					for(int i=0 ;i<vecVgrpPermits.size();i++){
						//仮想グループIDを設定
						stmtP.setString(2,(String)vecVgrpPermits.get(i));
						logger.debug("stmtP----"+stmtP.toString());
						NumOfUpdated = stmtP.executeUpdate();
						logger.debug("NumOfUpdated----"+NumOfUpdated);
					}
					stmtP.close();
					stmtP = null;
				}

				// One commit after the access_ctl change and all permit changes; each catch rolls
				// back instead.
				connection.commit();

			}catch (SQLException ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage()+","+ex.getSQLState());
				ex.printStackTrace();	//障害ログ
				connection.rollback();
				//SQLExceptionの場合はCommonExceptionに包み込む
				if(strOperation.equals("insert")){
				  throw new CommonException("RDB023");
				}else if(strOperation.equals("update")){
				  throw new CommonException("RDB025");
				}
			}catch(CommonException ex){
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				connection.rollback();
				throw ex;
			}catch(Exception ex){
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				ex.printStackTrace();	//障害ログ
				connection.rollback();
				throw new CommonException("SYS019");
			}finally{
				if ( stmtP != null ){
					stmtP.close();
					stmtP = null;
				}
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			}

			//-------------------------
			//URL経路の取得
			//----------------------------

			// エラーフラグ
			boolean[] errFlgs = null;
			// エラーメッセージ
			String errMsg = null;
			// A failed URL refresh only changes the error text shown; the committed database work
			// stays in place.
			try {
				// 処理の実態メソッド
				errFlgs = super.requestACL_URL();
				// エラー情報を取得する
				errMsg = super.getErrMsg(errFlgs);
			}
			catch(CommonException ex) {
				// エラーメッセージ
				errMsg = STR_ERROR_HTML_HEADER + STR_OTHER_ERROR + "<hr></td></tr>";
			}
			req.setAttribute("REQ_ERR_MSG", errMsg);

			// 登録、更新の場合
			String operationMsg = null;
			// Picks the completion text loaded from lb.CompleteAclAdd or lb.CompleteAclUpdate; any
			// other operation sets a null message.
			if(strOperation.equals("insert")) {
				operationMsg = STR_ENTRY_MSG;
			} else if(strOperation.equals("update")) {
				operationMsg = STR_UPDATE_MSG;
			}
			req.setAttribute("REQ_OPE_MSG", operationMsg);

			//次の画面に遷移
			ServletContext sc = config.getServletContext();
			sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ACCESS_CTL_ENTRY")).forward(req,res);

      		logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID()+","+login.getGroupID()+","+strAcl_NO+","+strOperation);
      		// The operation-log detail is ACL_NO and level joined by a colon, e.g. 12:3; after an
      		// insert, ACL_NO is the sequence value.
      		LogManager.writeOperationLog(2,
						 new Timestamp(System.currentTimeMillis()),
						 "web", login.getOrgLoginID(), login.getGroupID(),
						 req.getRemoteAddr(), strForLogAction, strForLogStatus,
						 strAcl_NO + ":" + strLevel_ID);
		}else{
			//エラーが生じていた場合は操作ログを出力し例外を発行する。
			strForLogStatus = "OE0401";
      		// The failure log keeps the operation's action code but uses status OE0401, and its
      		// detail uses the submitted ACL_NO because nothing was inserted.
      		LogManager.writeOperationLog(2,
						 new Timestamp(System.currentTimeMillis()),
						 "web", login.getOrgLoginID(), login.getGroupID(),
						 req.getRemoteAddr(), strForLogAction, strForLogStatus,
						 strAcl_NO + ":" + strLevel_ID);
			// The collected validation errors propagate to the caller; no database write and no
			// forward happen on this path.
			throw validex;
		}
	}// end of processRequest()

	/**
	 * 仮想パスのチェック
	 *
	 * 仮想パスのチェックを行います。
	 *
	 * @param strVirtualPath   チェック対象の仮想パス
	 * @return 正常であれば true
	 *         正常でなければ false
	 */
	static boolean chkVirtualPath(String strVirtualPath){
		// "/"の場合は正常
		if(strVirtualPath.equals("/")){
			return true;
		}

		// "/"で始まり"/"で終わっているかをチェック
		if(strVirtualPath.indexOf('/') == 0
		 && strVirtualPath.lastIndexOf('/') ==
		                                  strVirtualPath.length()-1){
			// "/"の深さをチェック
			StringTokenizer st
			 = new StringTokenizer(strVirtualPath, "/");
			// The token count plus one must equal the slash count, which rules out empty segments:
			// /a/b/ has 2 tokens and 3 slashes and passes, while /a//b/ has 2 tokens and 4 slashes
			// and fails, as does //.
			if(st.countTokens() + 1
			 != (strVirtualPath.length() -
			     strVirtualPath.replaceAll("/","").length())){
				return false;
			}
			return true;
		}else{
			return false;
		}
	}// end of chkVirtualPath()

	/**
	 * 実パスのチェック
	 *
	 * 実パスのチェックを行います。
	 *
	 * @param strRealPath   チェック対象の実パス
	 * @return 正常であれば true
	 *         正常でなければ false
	 */
	private static boolean chkRealPath(String strRealPath){
		// "/"で終わっていることをチェック
		if(strRealPath.lastIndexOf('/') == strRealPath.length() - 1){
			return true;
		}else{
			return false;
		}
	}// end of chkRealPath()

}// end of class()
