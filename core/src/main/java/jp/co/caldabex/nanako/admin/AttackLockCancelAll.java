/*
 * Clears the attack lock of every account that is currently locked and not deleted and that
 * matches the admin's KIND. The admin's group is added as a condition unless that group is null,
 * "1" or "2". One update statement does the work and is committed. The finally block writes an
 * operation log with a fixed detail label. The same JSP as the single cancel is then shown with
 * STATUS "3".
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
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
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * 攻撃的ロック解除（全員）を行う
 */
public class AttackLockCancelAll extends CommonController {

	/**
	 * 共通ログ作成用にクラスネームを指定する
	 */
	static Logger		logger 	    = Logger.getLogger(AttackLockCancelAll.class.getName());
	
	/**
	 * コンストラクタ
	 * 
	 * @throws Exception コンストラクタ
	 */
	public AttackLockCancelAll() throws Exception {
		//スーパークラスの生成(親クラスにｵﾌﾞｼﾞｪｸﾄを渡す。)
		super("AttackLockCancelAll");
	}

	/**
	 * AttackLockCancelAllリクエスト処理
	 * 
	 * @param Hashtable params HTTPﾊﾟﾗﾒｰﾀ
	 * @param HttpServletRequest req HTTPﾘｸｴｽﾄ
	 * @param HttpServletResponse res HTTPﾚｽﾎﾟﾝｽ
	 * @param ServletConfig config ｻｰﾌﾞﾚｯﾄｺﾝﾌｨｸﾞ
	 * 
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
		// OS0303 is kept only if no catch below replaces it with OE0405 before the finally block
		// writes the operation log.
		String strForLogStatus = "OS0303";   // 正常
		// A bulk cancel has no single login ID to record, so this fixed label is used as the log
		// detail instead.
		String strForLogOther  = "全解除";   // ログの内容
		
		//ｾｯｼｮﾝオブジェクト取得
		HttpSession session = req.getSession(false);
		//ログインユーザー情報
		LoginUser login = (LoginUser) session.getAttribute("LOGIN");
		
		/* ログインユーザーのグループＩＤが１、２の場合は、whereリスト作成時にgroup_idを付加しない */
		String strGroupParts = "";
		// An admin whose group ID is null, "1" or "2" clears locks in all groups; any other admin
		// clears only their own group.
		if ((login.getGroupID() == null) || 
		    login.getGroupID().equals("1") ||
		    login.getGroupID().equals("2")) {
			// グループ条件は付加しない
		} else {
			strGroupParts = " and (usermaster.GROUP_ID=?)";
		}
		
		//DB操作
		try {
			createConnection("nanakodb");
			logger.debug("Message--->>>createConnection(\"nanakodb\")");

			// Only rows where ATTACK_LOCK is '1' are changed. No alias join is needed because no
			// login ID is matched.
			String strQuery = "update lock_info set ATTACK_LOCK='0' from usermaster "+
								                   "where (usermaster.USER_ID=lock_info.USER_ID) "+
								                   "and (usermaster.GROUP_ID=lock_info.GROUP_ID) "+
								                   "and (usermaster.DELETE_FLAG!='1') "+
								                   "and (lock_info.DELETE_FLAG!='1') "+
								                   "and (lock_info.ATTACK_LOCK='1') "+
								                   "and (usermaster.KIND=?)"+
								                   strGroupParts;

			PreparedStatement      stmt = connection.prepareStatement(strQuery);
			// KIND is always placeholder 1. The group goes to placeholder 2 only when its clause
			// was appended, so the two bindings stay aligned with the query text.
			stmt.setString(1, String.valueOf(login.getKind()));
			if (strGroupParts.length() > 0) {
				stmt.setString(2, login.getGroupID());
			}
			logger.debug("Query------"+strQuery);

			int NumOfUpdated = stmt.executeUpdate();
			// Zero updated rows just means nobody was locked and is not an error.
			logger.debug("NumOfUpdated----"+NumOfUpdated);
			stmt.close();
			connection.commit();
		
		} catch (SQLException ex) {
			strForLogStatus = "OE0405";   // 異常終了
			logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			// A failure is rolled back on the open connection before the finally block closes it.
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
			// The operation log is written on success and on every caught failure, because the
			// catches rethrow only after this finally block runs.
			closeConnection("nanakodb");
			logger.debug("Message--->>>closeConnection(\"nanakodb\")");
			
			//operationlog書き込み
			LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					"web",
					login.getOrgLoginID(),
					login.getGroupID(),
					req.getRemoteAddr(),
					strForLogAction,
					strForLogStatus,
					strForLogOther
			);
	    }
		
		//nanakoCoreの再起動は行わない
		
		/* 以下はJSP表示処理 */
		//JSPに表示するＳＴＥＰは３（全解除）
		req.setAttribute("STATUS", String.valueOf(3) );

		ServletContext sc = config.getServletContext();
		// STATUS 3 lets the shared JSP tell a bulk cancel apart from the single-cancel results 0
		// to 2.
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ATTACK_LOCK_CANCEL")).forward(req,res);
	}
	
}
