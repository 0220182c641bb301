/*
 * Clears the attack lock of the one account named by the CANCEL_LOGIN_ID parameter. A select first
 * checks that the account exists, is not deleted, matches the admin's KIND and, where it applies,
 * the group, and that ATTACK_LOCK is "1". The result becomes a status: 0 means found and locked, 1
 * means not found, 2 means not locked. Only status 0 runs the update, which uses the same
 * conditions, commits, and writes an operation log whether it succeeds or fails. The status and
 * the escaped login ID are then forwarded to the JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.User;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 単体ロック解除を行う
 */
public class AttackLockCancel extends CommonController {

	/**
	 * 共通ログ作成用にクラスネームを指定する
	 */
	static Logger		logger 	    = Logger.getLogger(AttackLockCancel.class.getName());

	/**
	 * コンストラクタ
	 * 
	 * @throws Exception コンストラクタ
	 */
	public AttackLockCancel() throws Exception {
		//スーパークラスの生成(親クラスにｵﾌﾞｼﾞｪｸﾄを渡す。)
		super("AttackLockCancel");
	}

	/**
	 * 攻撃的ロック解除（単体）
	 * 
	 * @param params			パラメータ
	 * @param req				リクエスト
	 * @param res				レスポンス
	 * @param config			サーブレットコンフィグ
	 * 
	 * @throws ServletException サーブレット例外
	 * @throws IOException 		パラメータが取れない場合の例外
	 * @throws CommonException 	システム例外
	 */
	public void processRequest(
			Hashtable params,
			HttpServletRequest req,
			HttpServletResponse res,
			ServletConfig config)
	throws ServletException, IOException, SQLException, CommonException, Exception {
		super.processRequest(params, req, res, config);
		
		logger.debug(getClass().toString() + " :Start!");
		
		/* ログ用文字列作成 */
		String strForLogAction = "OA0311";   // ログ（ログの解除／設定）
		// The status starts as normal, and each catch of the update switches it to OE0405, so the
		// operation log written in the finally block records the real outcome.
		String strForLogStatus = "OS0303";   // 正常
		
		//ｾｯｼｮﾝオブジェクト取得
		HttpSession session = req.getSession(false);
		//管理ﾕｰｻﾞｰ情報を取得
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");
		
		//パラメータの取り出し
		String strCancelLoginID = (String) urlParameters.get("CANCEL_LOGIN_ID");
		
		///---------攻撃的ロック解除(単体)
		//REALMを取り出す
		String relmeSP			    = Utils.getRelmeSeparator();
		// The submitted ID is split on the realm separator into the login part bound to
		// alias.LOGIN_ID and a group ID, and that group ID is bound only in ASP mode.
		String strCnvLoginID 	    = Utils.convLoginID(strCancelLoginID, relmeSP);
		int	   intCnvGroupID		= Utils.convGroupID(strCancelLoginID, relmeSP);
		
		// The status decides whether the update runs and is sent to the JSP as STATUS: 0 means the
		// account was found and locked, 1 means no row matched, 2 means a row matched but
		// ATTACK_LOCK was not "1".
		int iStatus		= 0;
		
		try{
			//存在チェック
			
			String strGroupParts = "";
			String strRelmeParts = "";
			// An admin whose group ID is null, "1" or "2" may search every group; any other admin
			// gets an extra placeholder limiting the search to their own group.
			if ((login.getGroupID() == null) || 
				login.getGroupID().equals("1") ||
				login.getGroupID().equals("2")) {
				// グループ条件は付加しない
			} else {
				strGroupParts = " and (um.GROUP_ID=?)";
			}
		
			// In ASP mode a second GROUP_ID condition is added and bound to the group taken from
			// the submitted ID. If both conditions are present, both groups must equal the same
			// GROUP_ID.
			if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
				strRelmeParts = " and (um.GROUP_ID = ?)";
			}
			
			// The order of the placeholders is KIND, then the optional admin group, then the
			// optional realm group, then the login ID. The setString calls below must follow
			// exactly that order.
			String strQuery = "select al.LOGIN_ID,li.ATTACK_LOCK from "+
				    			"usermaster um,alias al,lock_info li "+
				    			"where (um.USER_ID=al.USER_ID) and (um.USER_ID=li.USER_ID) "+
				    			"and (um.GROUP_ID=al.GROUP_ID) and (um.GROUP_ID=li.GROUP_ID)  "+ 
				    			"and (um.DELETE_FLAG!='1') and (al.DELETE_FLAG!='1') and "+
				    			"(li.DELETE_FLAG!='1') and (um.KIND=?)"+
				    			strGroupParts+strRelmeParts+
								" and (al.LOGIN_ID=?)";
			createConnection("nanakodb");
			PreparedStatement pstmt = null;
			try {
				pstmt = connection.prepareStatement(strQuery);
				// The index moves forward only for the clauses that were appended. For example, an
				// admin in group "5" outside ASP mode binds KIND at 1, the group at 2 and the
				// login ID at 3.
				int idx = 1;
				pstmt.setString(idx++, String.valueOf(login.getKind()));
				if (strGroupParts.length() > 0) {
					pstmt.setString(idx++, login.getGroupID());
				}
				if (strRelmeParts.length() > 0) {
					pstmt.setString(idx++, String.valueOf(intCnvGroupID));
				}
				pstmt.setString(idx++, strCnvLoginID);
				ResultSet rs = pstmt.executeQuery();
				
				// Only the first matching row is checked.
				if (!rs.next()) {
					// 対象のユーザーが存在しない									
					iStatus = 1;
				} else {
					// 対象ユーザーが存在する
					//ATTACK_LOCK取得
					String strAttack_lock = rs.getString("ATTACK_LOCK");
					
					//対象ユーザーのATTACK_LOCKが1の場合は処理
					if ( (strAttack_lock != null) && (strAttack_lock.equals("1")) ) {
						//_OK_
					} else {
						// 対象ユーザーのATTACK_LOCK<>1の場合
						// メッセージとして「ロック対象のユーザーは存在しません」を出す                    
						//（「ユーザーは存在しません」で通る筈）
						iStatus = 2;
					}
				}
				rs.close();
			} finally {
				if (pstmt != null) {
					pstmt.close();
				}
				// The connection is closed here and the update opens a new one, so the check and
				// the update do not share a transaction.
				closeConnection("nanakodb");
			}
			
		}catch(SQLException ex) {
                // A SQL failure during the check is wrapped as RDB022 and any other failure as
                // SYS020. No operation log is written on this path, because logging happens only
                // around the update.
                logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
                ex.printStackTrace();
                throw new CommonException("RDB022", ex);
        } catch (Exception ex) {
                ex.printStackTrace();
                throw new CommonException("SYS020", ex);
        } 
		
		//ＤＢへの書き込み
		if (iStatus == 0) {
			try {
				createConnection("nanakodb");
				logger.debug("Message--->>>createConnection(\"nanakodb\")");
				
				/* ログインユーザーのグループＩＤが１、２の場合は、whereリスト作成時にgroup_idを付加しない */
				String strGroupParts = "";
				String strRelmeParts = "";
				// The group conditions are the same as in the check, but they use full table names
				// because the update has no aliases.
				if ((login.getGroupID() == null) || 
				    login.getGroupID().equals("1") ||
				    login.getGroupID().equals("2")) {
					// グループ条件は付加しない
				} else {
					strGroupParts = " and (usermaster.GROUP_ID=?)";
				}
				
				if ("ON".equals(ServerLicense.isSerialCodeASPMode())) {
					strRelmeParts = " and (usermaster.GROUP_ID = ?)";
				}
				
				// The update joins usermaster and alias with the same conditions as the check. It
				// does not test ATTACK_LOCK='1' itself and relies on status 0 having confirmed it.
				String strQuery = "update lock_info set ATTACK_LOCK='0' from usermaster, alias "+
									                   "where (usermaster.USER_ID=alias.USER_ID) and (usermaster.USER_ID=lock_info.USER_ID) "+
									                   "and (usermaster.GROUP_ID=alias.GROUP_ID) and (usermaster.GROUP_ID=lock_info.GROUP_ID) "+
									                   "and (usermaster.DELETE_FLAG!='1') and (alias.DELETE_FLAG!='1') and (lock_info.DELETE_FLAG!='1') and (usermaster.KIND=?" +
									                   ")" + strGroupParts + strRelmeParts +
									                   " and (alias.LOGIN_ID=?)";
	
				PreparedStatement      stmt = connection.prepareStatement(strQuery);
				int idx = 1;
				stmt.setString(idx++, String.valueOf(login.getKind()));
				if (strGroupParts.length() > 0) {
					stmt.setString(idx++, login.getGroupID());
				}
				if (strRelmeParts.length() > 0) {
					stmt.setString(idx++, String.valueOf(intCnvGroupID));
				}
				stmt.setString(idx++, strCnvLoginID);
				logger.debug("Query------"+strQuery);
	
				// The row count is only logged; zero updated rows is not treated as an error.
				int NumOfUpdated = stmt.executeUpdate();
				logger.debug("NumOfUpdated----"+NumOfUpdated);
				stmt.close();
				// The update is committed explicitly, and each catch rolls back on this same
				// connection before the finally block closes it.
				connection.commit();
			
			} catch (SQLException ex) {
				strForLogStatus = "OE0405";   // 異常終了
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				connection.rollback();
				throw new CommonException("RDB025");
			} catch (CommonException ex) {
				strForLogStatus = "OE0405";   // 異常終了
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				connection.rollback();
				throw ex;
			} catch (Exception ex) {
				strForLogStatus = "OE0405";   // 異常終了
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				ex.printStackTrace();
				connection.rollback();
				throw new CommonException("SYS019");
			} finally {
				// The finally block runs on success and on every thrown failure, so the operation
				// log always records this attempt, with the raw CANCEL_LOGIN_ID as its detail.
				closeConnection("nanakodb");
				logger.debug("Message--->>>closeConnection(\"nanakodb\")");
				
				//operationlogの書き込み
				LogManager.writeOperationLog(
						2,
						new Timestamp(System.currentTimeMillis()),
						"web",
						login.getOrgLoginID(),
						login.getGroupID(),
						req.getRemoteAddr(),
						strForLogAction,
						strForLogStatus,
						strCancelLoginID
				);
		    	}
		}

	    //NanakoCoreの再起動は行わない
	
		/* 以下はJSPの表示処理 */
		req.setAttribute("STATUS" , String.valueOf(iStatus));
		// The ID comes from the request and is echoed into the page, so it is HTML-escaped before
		// the JSP sees it.
		req.setAttribute("CANCEL_LOGIN_ID" , Utilities.HTMLEscape(strCancelLoginID));

		ServletContext sc = config.getServletContext();
		// The JSP is reached for statuses 0, 1 and 2. An exception thrown above leaves this method
		// before the forward.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ATTACK_LOCK_CANCEL")).forward(req, res);
	}
}
