/*
 * Manages SSO settings kept in the sso_ctl table, each tied to an ACL number, for an
 * administration screen. processRequest reads the OPERATION parameter and does one of several
 * things: it loads rows for the list or edit screen, hands off to operationEntry (validate, then
 * insert or update) or operationDelete (soft delete), or clears stored SSO data through SsoClear.
 * Every branch that does not throw ends by forwarding to a JSP chosen by key. Both write paths
 * open the "nanakodb" connection, commit on success, roll back and rethrow as a CommonException on
 * failure, and close it in finally. The logged-in user comes from the session attribute LOGIN, so
 * a session must already exist.
 */
package jp.co.caldabex.nanako.admin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.AccessControl;
import jp.co.caldabex.nanako.admin.bean.AccessLevel;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.SsoControl;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.SsoClear;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
* SSOコントロール画面の機能ハンドラ。
* SSOコントロール画面からの入力に応じて処理を行い、結果画面の振り分けを行う。
*/
public class SsoControlHandler extends CommonController{
	//イベント及び処理のログ出力用Logger
	static Logger logger = Logger.getLogger(AccessCtlList.class.getName());

	/**
	* コンストラクタ。
	*/
	public SsoControlHandler() throws Exception {
		// Passes the handler's own name to the CommonController constructor; nothing else is set
		// up here.
		super("SsoControlHandler");
	}

	/**
	* リクエストに応じて適切な処理を実行するメソッド。
	* <p>リクエストから"OPERATION"というhiddenタグ値を読み込み、処理を選択する。
	* list:リスト表示
	* insert:新規入力
	* update:変更入力
	* entry:確認
	* delete:削除
	* clear:SSO設定解除
	* それぞれの処理後、処理結果に応じたJSPに処理を変わる。
	* <ul> 処理結果
	* <li>リスト表示の場合にはSSOコントロールリスト画面
	* <li>新規入力又は変更入力の場合には入力画面
	* <li>確認の場合には完了画面
	* <li>削除の場合には状態変更完了画面
	* <li>SSO設定解除の場合には解除完了画面
	* </ul>
	* @param params 引数
	* @param req ServletRequestを取得する
	* @param res ServletResponseを取得する
	* @param config ServletConfigを取得する
	* @exception ServletException servlet error
	* @exception IOException Connect Error
	*/
	public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
	throws ServletException, java.io.IOException, SQLException, CommonException, Exception{
		// Runs the inherited request handling first; every parameter below is read from the
		// inherited urlParameters table, not from req directly.
		super.processRequest(params, req, res, config);
		logger.debug(this.getClass().toString() + ":Start!");
		String strJspName = "";
		// getSession(false) creates no new session, so this handler relies on a LoginUser already
		// stored under LOGIN, which supplies the IDs for every log entry.
		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");
		String strOperation = (String)urlParameters.get("OPERATION");
		// A missing or empty OPERATION becomes "error", which matches no branch and so falls
		// through to the final else.
		if (isNullOrEmpty(strOperation) == true){
			strOperation = "error";
		}
		if (strOperation.equals("list") == true){
			//SSOコントロールリストでリスト表示が選択された場合
			String strForLogAction = "OA2401";
			String strForLogStatus = "OS0103";
			String strForLogOther = "";
			String strAclNo =(String)urlParameters.get("ACL_NO");
			//SSOコントロールテーブルからSSOの設定をリスト化する
			StringBuffer sbQuery = new StringBuffer();
			sbQuery.append("select SSO_CTL_NO,ACL_NO,SSO_NAME,SSO_AUTH,SSO_LOGIN,ACTION_PAGE,POST_ENTITY,INVALID_FLAG from sso_ctl");
			// ACL_NO passes through toSqlNumber before concatenation, so only an optional minus
			// and digits reach the SQL text; anything else becomes null and the list comes back
			// empty.
			sbQuery.append(" where ACL_NO = " + toSqlNumber(strAclNo));
			sbQuery.append(" and DELETE_FLAG != 1");
			// Rows are grouped by authentication type first and then by setting number, so type 1
			// settings list before types 2 and 3.
			sbQuery.append(" ORDER BY SSO_AUTH,SSO_CTL_NO");
			// The finished query string is handed to SsoControl, which the list JSP then reads
			// from the SSO_CTL request attribute.
			SsoControl ssoCtl = new SsoControl(sbQuery.toString());
			AccessControl accessCtl = new AccessControl(strAclNo,"dummy");
			AccessLevel accessLevel = new AccessLevel();
			req.setAttribute("SSO_CTL",ssoCtl);
			req.setAttribute("ACCESS_CTL",accessCtl);
			req.setAttribute("ACCESS_LEVEL",accessLevel);
			// OPERATIONを設定しておく
			req.setAttribute("OPERATION", strOperation);
			//SSOコントロールリストへの遷移
			strJspName = "JSP.SsoControlList";
			// The list view is logged with action OA2401, status OS0103 and an empty detail; log
			// type 2 and source "web" are the same in every log call of this handler.
			LogManager.writeOperationLog(2 ,
				new java.sql.Timestamp(System.currentTimeMillis()),
				"web",
				login.getOrgLoginID(),
				login.getGroupID(),
				req.getRemoteAddr(),
				strForLogAction,
				strForLogStatus,
				strForLogOther);	//ログ出力
		}else if (strOperation.equals("insert") == true){
			//新規入力が選択された場合SSOコントロールの入力画面へ
			strJspName = "JSP.SsoControlInput";
			// In this branch the parent ACL arrives as PARENT_ACL_NO, not as ACL_NO as in the list
			// branch, and is stored as a request attribute for the input JSP.
			String strAclNo =(String)urlParameters.get("PARENT_ACL_NO");
			req.setAttribute("OPERATION",strOperation);
			req.setAttribute("PARENT_ACL_NO",strAclNo);
			//新規入力時はSSO_CTL_NOを0とする
			req.setAttribute("SSO_CTL_NO","0");
		}else if (strOperation.equals("update") == true){
			//変更入力が選択された場合
			strJspName = "JSP.SsoControlInput";
			String strAclNo =(String)urlParameters.get("PARENT_ACL_NO");
			String strSsoCtlNo =(String)urlParameters.get("SSO_CTL_NO");
			//SSOコントロールテーブルから設定された値を読みだす
			StringBuffer sbQuery = new StringBuffer();
			sbQuery.append("select SSO_CTL_NO,ACL_NO,SSO_NAME,SSO_AUTH,SSO_LOGIN,ACTION_PAGE,POST_ENTITY,INVALID_FLAG from sso_ctl");
			// Selects a single setting by number; a soft-deleted or non-numeric SSO_CTL_NO yields
			// no row.
			sbQuery.append(" where SSO_CTL_NO = " + toSqlNumber(strSsoCtlNo));
			sbQuery.append(" and DELETE_FLAG != 1");
			SsoControl ssoControl = new SsoControl(sbQuery.toString());
			//SSOコントロールの編集画面
			req.setAttribute("OPERATION",strOperation);
			req.setAttribute("SSO_CTL",ssoControl);
			req.setAttribute("PARENT_ACL_NO", strAclNo);
			req.setAttribute("SSO_CTL_NO",strSsoCtlNo);
		}else if (strOperation.equals("entry") == true){
			//確認が選択された場合
			//operationEntry()へ
			strJspName = "JSP.SsoControlEntry";
			// strJspName is set before the call, but any exception from operationEntry, including
			// the ValidationException with the collected codes, leaves this method before the
			// forward.
			operationEntry(params, req, res, config);
		}
		else if (strOperation.equals("delete") == true){
			//削除が選択された場合
			//SSOコントロールテーブルの削除フラグを立てる
			strJspName = "JSP.SsoControlDelete";
			// 削除対象のACL_NO
			String strAclNo =(String)urlParameters.get("PARENT_ACL_NO");
			// 削除対象のSSO_CTL_NO
			String strSsoCtlNo = (String)urlParameters.get("SSO_CTL_NO");
			// 設定を削除
			operationDelete(params, req, res, config);
		}
    //設定したSSO設定を解除する
		else if (strOperation.equals("clear") == true){
			//SSO設定解除が選択された場合
			strJspName = "JSP.SsoClear";
			// 解除対象のACL_NO
			String strAclNo =(String)urlParameters.get("PARENT_ACL_NO");
			// 解除対象のSSO_CTL_NO
			String strSsoCtlNo = (String)urlParameters.get("SSO_CTL_NO");
			// SSO設定を解除
      SsoClear.clearSsoInfo(Integer.parseInt(strSsoCtlNo));
      
    	// Only this branch sets OPERATION to "sso_clear" rather than the received value; the clear
    	// above opens no connection in this handler and needs a numeric SSO_CTL_NO.
    	req.setAttribute("OPERATION","sso_clear");
      
      // ログ書き込み
    	String strForLogAction = "OA2405";
    	String strForLogStatus = "OS0309";
    	// The detail field joins the ACL and setting numbers with a colon, e.g. ACL 5 and setting
    	// 12 log as "5:12"; delete and entry use the same format.
    	String strForLogOther = strAclNo+":"+strSsoCtlNo;
    	LogManager.writeOperationLog(2 ,
                new java.sql.Timestamp(System.currentTimeMillis()),
                "web",login.getOrgLoginID(),login.getGroupID(),req.getRemoteAddr(),strForLogAction, strForLogStatus,strForLogOther);
    
		}
		else{
			//いずれの処理も選択されずに処理が呼ばれた場合
			//システム原因のエラーレポート
			logger.error(req.getRemoteAddr()+ "," +login.getLoginID() + ":other error");
		}
		// For an unknown operation strJspName is still empty here; the key is resolved through
		// Utilities.getJSPName, and a leading slash is added for the dispatcher.
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/"+Utilities.getJSPName(strJspName)).forward(req,res);
		// Written after forward returns, recording the caller address and login ID for every
		// handled request that did not throw.
		logger.info(req.getRemoteAddr()+ "," +login.getLoginID());
	}

	/**
	* 数値としてSQLに埋め込む値を返す。数値でない場合はnullとする。
	*/
	private static String toSqlNumber(String strValue){
		// Accepts only an optional leading minus followed by digits, e.g. "12" and "-3" pass
		// unchanged while "", "1.5" or "1 or 1=1" return the literal null; in SQL, "ACL_NO = null"
		// and "SSO_CTL_NO != null" are never true, so such a query returns no rows.
		if (strValue != null && strValue.matches("-?\\d+")){
			return strValue;
		}
		return "null";
	}

	/**
	* 選択されたSSO設定の削除ハンドラ。
	* <p>SSO設定リスト画面から呼ばれ、DBから指定されたSSO設定を削除する。
	*/
	private void operationDelete(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
	throws ServletException, java.io.IOException, SQLException, CommonException, Exception{
		logger.debug("operationDelete : start!");

	    HttpSession session = req.getSession(false);
	    LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		String strOperation = (String)urlParameters.get("OPERATION");
		String strAclNo =(String)urlParameters.get("PARENT_ACL_NO");
		String strSsoCtlNo =(String)urlParameters.get("SSO_CTL_NO");
		String strForLogAction = "OA2404";
		String strForLogStatus = "OS0307";
		// The log detail is fixed up front as "ACL:setting" and is written only after a committed
		// delete.
		String strForLogOther = strAclNo+":"+strSsoCtlNo;

		StringBuffer sbPrepareQuery = new StringBuffer();

		try{
			// Opens the named connection behind the inherited connection field; this method
			// commits or rolls it back, and finally closes it on every path.
			createConnection("nanakodb");
			logger.debug("Message--->>>createConnection(\"nanakodb\")");

			//SSO設定の削除フラグを立てる
			sbPrepareQuery.append("update sso_ctl set");
			sbPrepareQuery.append(" UPDATE_DATE=?");
			sbPrepareQuery.append(",UPDATE_ID=?");
			sbPrepareQuery.append(",DELETE_FLAG=1");
			// Soft delete: the row stays in sso_ctl with DELETE_FLAG 1, which the list and edit
			// queries filter out; the guard makes a repeated delete update zero rows.
			sbPrepareQuery.append(" where (SSO_CTL_NO=?)");
			sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
			PreparedStatement  stmtP = connection.prepareStatement(sbPrepareQuery.toString());
			stmtP.setTimestamp(1,new java.sql.Timestamp(System.currentTimeMillis()));
			stmtP.setString(2,login.getLoginID());
			// A non-numeric SSO_CTL_NO throws NumberFormatException here, which the generic catch
			// turns into SYS019 after rollback.
			stmtP.setInt(3,Integer.parseInt(strSsoCtlNo));
			logger.debug("stmtP------" + stmtP.toString());
			// The count is only logged; zero updated rows (an unknown or already deleted number)
			// is not treated as an error, and the clear below still runs.
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();

			//SSO設定を解除する
			SsoClear.clearSsoInfo(Integer.parseInt(strSsoCtlNo));

			// The commit follows clearSsoInfo, so an exception thrown while clearing reaches the
			// catch blocks and rolls back the flag update on this connection.
			connection.commit();
		}
		catch(SQLException ex){
			logger.error(req.getRemoteAddr()
				+ "," +ex.getMessage()
				+ "," +ex.getSQLState());
			ex.printStackTrace();
			connection.rollback();
			// SQL failures are logged with their SQLState and replaced by message key RDB024; the
			// original exception is not chained.
			throw new CommonException("RDB024");
		}
		catch(CommonException ex){
			logger.error(req.getRemoteAddr()+ "," +ex.getMessage());
			connection.rollback();
			// A CommonException keeps its own key and is rethrown unchanged after rollback.
			throw ex;
		}
		catch(Exception ex){
			logger.error(req.getRemoteAddr()+ "," +ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019");
		}
		finally {
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
		req.setAttribute("PARENT_ACL_NO",strAclNo);
		// Reached only when no exception escaped, so the OA2404/OS0307 entry records a committed
		// delete.
		LogManager.writeOperationLog(2 ,
				new java.sql.Timestamp(System.currentTimeMillis()),
				"web",login.getOrgLoginID(),login.getGroupID(),req.getRemoteAddr(),strForLogAction, strForLogStatus,strForLogOther);
	}

	/**
	* SSO設定の入力確認、又は登録ハンドラ。
	* <p>入力を確認し、SSOコントロールテーブルに登録する。登録後完了画面へ飛ぶ。
	* エラーがある場合はそのエラー内容を画面に出力する。
	*/
	private void operationEntry(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
	throws ServletException, java.io.IOException, SQLException, CommonException, Exception{
		logger.debug("operationEntry : start!");

		HttpSession session = req.getSession(false);
		LoginUser login = (LoginUser)session.getAttribute("LOGIN");

		String strOperation = (String)urlParameters.get("OPERATION");
		// OPERATION is "entry" to reach this method; OPERATION2 tells insert from update and
		// selects both the log action and the SQL statement below.
		String strOperation2 = (String)urlParameters.get("OPERATION2");
		String strAclNo =(String)urlParameters.get("PARENT_ACL_NO");
		String strSsoCtlNo =(String)urlParameters.get("SSO_CTL_NO");
		String strSsoName =(String)urlParameters.get("SSO_NAME");
		String strSsoAuth =(String)urlParameters.get("SSO_AUTH");
		String strSsoLogin =(String)urlParameters.get("SSO_LOGIN");
		String strSsoAction =(String)urlParameters.get("SSO_ACTION");
		String strPostEntity =(String)urlParameters.get("POST_ENTITY");
		String strInvalid = (String)(urlParameters.get("INVALID_FLAG"));
		String strSsoClear = (String)(urlParameters.get("SSO_CLEAR"));
		String strForLogAction = "";
		String strForLogStatus = "";
		String strForLogOther = strAclNo+":"+strSsoCtlNo;
		// A successful insert logs as OA2402 and an update as OA2403, both with status OS0301.
		if (strOperation2.equals("insert") == true){
			strForLogAction = "OA2402";
			strForLogStatus = "OS0301";
		} else if (strOperation2.equals("update") == true){
			strForLogAction = "OA2403";
			strForLogStatus = "OS0301";
		}
	//----------------------------------------------------------------------
		//入力のエラーチェック
		ValidationException validex = new ValidationException();

		if (isNullOrEmpty(strSsoAuth) == true){
			validex.setErrorList("SSO001");
		}
		else if ((Integer.parseInt(strSsoAuth) < 1) || (Integer.parseInt(strSsoAuth) > 3)){
			// Reached when SSO_AUTH lies outside 1 to 3, e.g. "0" or "4"; an empty value gave
			// SSO001 instead.
			validex.setErrorList("SSO011");
		}

		// The inherited checkChar is applied to login and action whatever the type, so a character
		// error can be reported together with the emptiness errors below.
		if (checkChar(strSsoLogin) == false){
			validex.setErrorList("SSO031");
		}

		if (checkChar(strSsoAction) == false){
			validex.setErrorList("SSO032");
		}

		//POST認証の場合のみ、エンティティIDのチェック
		if ("3".equals(strSsoAuth)){
			// Type 3 needs an entity value that passes checkChar and is not empty; both errors can
			// be reported together.
			if (checkChar(strPostEntity) == false){
				validex.setErrorList("SSO033");
			}
			if (isNullOrEmpty(strPostEntity) == true){
				validex.setErrorList("SSO004");
			}
		}else{
			if (isNullOrEmpty(strPostEntity) != true){
				// For any type other than 3, a non-empty entity value is rejected, so one is
				// stored only for type 3.
				validex.setErrorList("SSO014");
			}
		}

		//無効チェックが無い場合は無効フラグを0とする
		if (isNullOrEmpty(strInvalid) == true){
			strInvalid = "0";
    }
    
    //SSO設定クリアの指定が無い場合は0とする
    if (isNullOrEmpty(strSsoClear) == true){
			strSsoClear = "0";
		}

		//Basic認証が選ばれた場合
		if ("1".equals(strSsoAuth)){
			//ID、Actionが不要であることのチェック
			if (isNullOrEmpty(strSsoLogin) != true){
				// Type 1 takes neither a login nor an action page, so both must be blank.
				validex.setErrorList("SSO012");
			}
			if (isNullOrEmpty(strSsoAction) != true){
				validex.setErrorList("SSO013");
			}

			//そのACLにすでにBasic認証設定があるかのチェック
			//すでに設定があればエラーを返す
			StringBuffer sbQuery = new StringBuffer();
			sbQuery.append("select SSO_CTL_NO from sso_ctl");
			sbQuery.append(" where DELETE_FLAG != 1");
			sbQuery.append(" and ACL_NO = " + toSqlNumber(strAclNo));
			// Excludes the setting being edited so that saving an existing type 1 row does not
			// collide with itself; each ACL may hold at most one live type 1 setting.
			sbQuery.append(" and SSO_CTL_NO != " + toSqlNumber(strSsoCtlNo));
			sbQuery.append(" and SSO_AUTH = 1");
			logger.debug("BASIC CHECK --> " + sbQuery.toString());
			SsoControl ssoCtl = new SsoControl(sbQuery.toString());

			// size() of the SsoControl built from the query counts the other live type 1 rows; any
			// match gives SSO041.
			if (ssoCtl.size() > 0){
				validex.setErrorList("SSO041");
			}
		}else{
		//Basic以外が選択された場合

			//IDとActionに空欄がないか
			if (isNullOrEmpty(strSsoLogin) == true){
				validex.setErrorList("SSO002");
			}
			if (isNullOrEmpty(strSsoAction) == true){
				validex.setErrorList("SSO003");
			}

			//そのACLにすでにそのIDの設定が登録してあるか
			StringBuffer sbQuery = new StringBuffer();
			sbQuery.append("select SSO_CTL_NO,ACL_NO,SSO_NAME,SSO_AUTH,SSO_LOGIN,ACTION_PAGE from sso_ctl");
			sbQuery.append(" where DELETE_FLAG != 1");
			sbQuery.append(" and ACL_NO = " + toSqlNumber(strAclNo));
			sbQuery.append(" and SSO_CTL_NO != " + toSqlNumber(strSsoCtlNo));
			// The login is free text, so it is escaped with Utilities.SQLEscape and quoted, unlike
			// the numeric fields that go through toSqlNumber.
			sbQuery.append(" and SSO_LOGIN = '" + Utilities.SQLEscape(strSsoLogin) + "'");
			logger.debug("LOGIN CHACK! --> " + sbQuery.toString());
			SsoControl ssoCtl = new SsoControl(sbQuery.toString());

			if (ssoCtl.size() > 0 ){
				// A login value may appear only once among the live settings of one ACL.
				validex.setErrorList("SSO042");
			}
		}

		//エラーがあった場合入力画面にそれを返す
		if (validex.getErrorSize() > 0){
			// On validation failure the log keeps the insert/update action code but uses status
			// OE0401 and an empty detail; the exception is then thrown before any write.
			strForLogStatus = "OE0401";
			strForLogOther = "";
			//ログを残す
			LogManager.writeOperationLog(2 ,
                new java.sql.Timestamp(System.currentTimeMillis()),
                "web", login.getOrgLoginID(),login.getGroupID(),req.getRemoteAddr(),strForLogAction, strForLogStatus,strForLogOther);
			throw validex;
		}
	//----------------------------------------------------------------------
		StringBuffer sbPrepareQuery = new StringBuffer();
		try{
			createConnection("nanakodb");
			logger.debug("Message--->>>createConnection(\"nanakodb\")");
		//----------------------------------------------------------------------
			if (strOperation2.equals("insert") == true){

				sbPrepareQuery.append("insert into sso_ctl ");
				sbPrepareQuery.append("(SSO_CTL_NO,ACL_NO,SSO_NAME,SSO_AUTH,SSO_LOGIN,ACTION_PAGE,POST_ENTITY,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG) ");
				// SSO_CTL_NO comes from the SSO_CTL_NO sequence through nextval, and DELETE_FLAG
				// is the literal '0', leaving ten placeholders bound below in column order.
				sbPrepareQuery.append("values (nextval('SSO_CTL_NO')," +
					"?,?,?,?,?," +
					"?,?,?,?,?," +
					"'0')");
                PreparedStatement  stmtP = connection.prepareStatement(sbPrepareQuery.toString());
				// ACL_NO is bound as a short, so a value outside -32768 to 32767, e.g. "40000",
				// throws NumberFormatException and ends as SYS019 after rollback.
				stmtP.setShort(1,Short.parseShort(strAclNo));
				stmtP.setString(2,strSsoName);
				stmtP.setInt(3,Integer.parseInt(strSsoAuth));
				stmtP.setString(4,strSsoLogin);
				stmtP.setString(5,strSsoAction);
				stmtP.setString(6,strPostEntity);
				stmtP.setString(7,strInvalid);
				stmtP.setTimestamp(8,new java.sql.Timestamp(System.currentTimeMillis()));
				stmtP.setTimestamp(9,new java.sql.Timestamp(System.currentTimeMillis()));
				stmtP.setString(10,login.getLoginID());
				logger.debug("stmtP------" + stmtP.toString());
				int NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmtP.close();

				//採番されたSSO_CTL_NOを取得する
				String strCurrvalQuery = "select currval('SSO_CTL_NO')";
				Statement stmtCurrval = connection.createStatement();
				// currval returns the value nextval produced in this same session, so it is the
				// number just inserted even if other sessions insert meanwhile.
				ResultSet rsCurrval = stmtCurrval.executeQuery(strCurrvalQuery);
				rsCurrval.next();
				String strCurrval = rsCurrval.getString("currval");
				// Replaces the submitted number so that the optional clear and the success log
				// below use the new setting's number.
				strSsoCtlNo = strCurrval;
				strForLogOther = strAclNo+":"+strSsoCtlNo;

			}					//insert
			else if (strOperation2.equals("update") == true){

				sbPrepareQuery.append("update sso_ctl set");
				sbPrepareQuery.append(" SSO_NAME=?");
				sbPrepareQuery.append(",SSO_AUTH=?");
				sbPrepareQuery.append(",SSO_LOGIN=?");
				sbPrepareQuery.append(",ACTION_PAGE=?");
				sbPrepareQuery.append(",POST_ENTITY=?");
				sbPrepareQuery.append(",INVALID_FLAG=?");
				sbPrepareQuery.append(",UPDATE_DATE=?");
				sbPrepareQuery.append(",UPDATE_ID=?");
				sbPrepareQuery.append(" where (SSO_CTL_NO=?)");
				// The DELETE_FLAG guard leaves soft-deleted settings untouched; the updated count
				// is only logged.
				sbPrepareQuery.append(" and (DELETE_FLAG!='1')");
				PreparedStatement  stmtP = connection.prepareStatement(sbPrepareQuery.toString());
				stmtP.setString(1,strSsoName);
				stmtP.setString(2,strSsoAuth);
				stmtP.setString(3,strSsoLogin);
				stmtP.setString(4,strSsoAction);
				stmtP.setString(5,strPostEntity);
				stmtP.setString(6,strInvalid);
				stmtP.setTimestamp(7,new java.sql.Timestamp(System.currentTimeMillis()));
				stmtP.setString(8,login.getLoginID());
				stmtP.setInt(9,Integer.parseInt(strSsoCtlNo));
				logger.debug("stmtP------" + stmtP.toString());
				int NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmtP.close();

			}					//update
      
      //SSO設定クリア
      if (strSsoClear.equals("1")){
        // Clearing runs only when SSO_CLEAR is "1", after the insert or update but before the
        // commit, and its OA2405/OS0309 log is written at once, even if the commit then fails.
        SsoClear.clearSsoInfo(Integer.parseInt(strSsoCtlNo));
        
      	LogManager.writeOperationLog(2 ,
                  new java.sql.Timestamp(System.currentTimeMillis()),
                  "web",
                  login.getOrgLoginID(),
                  login.getGroupID(),
                  req.getRemoteAddr(),
                  "OA2405", 
                  "OS0309",
                  strAclNo+":"+strSsoCtlNo);
      }
      
			connection.commit();
		}
		catch(SQLException ex){
			logger.error(req.getRemoteAddr()
				+ "," +ex.getMessage()
				+ "," +ex.getSQLState());
			ex.printStackTrace();
			connection.rollback();
			// After rollback, a failed SQL statement becomes RDB023 for an insert or RDB025 for an
			// update.
			if (strOperation2.equals("insert") == true){
				throw new CommonException("RDB023");
			} else if (strOperation2.equals("update") == true){
				throw new CommonException("RDB025");
			}
		}
		catch(CommonException ex){
			logger.error(req.getRemoteAddr()+ "," +ex.getMessage());
			connection.rollback();
			throw ex;
		}
		catch(Exception ex){
			logger.error(req.getRemoteAddr()+ "," +ex.getMessage());
			ex.printStackTrace();
			connection.rollback();
			throw new CommonException("SYS019");
		}
		finally {
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
		}
		// The completion JSP receives "insert" or "update" as OPERATION instead of "entry".
		req.setAttribute("OPERATION",strOperation2);
		req.setAttribute("PARENT_ACL_NO",strAclNo);
		logger.debug("operationEntry : end...");
		// Success log with the insert or update action, status OS0301, and a detail that, for
		// inserts, already carries the new number.
		LogManager.writeOperationLog(2 ,
                new java.sql.Timestamp(System.currentTimeMillis()),
                "web", login.getOrgLoginID(),login.getGroupID(),req.getRemoteAddr(),strForLogAction, strForLogStatus,strForLogOther);
	}
}
