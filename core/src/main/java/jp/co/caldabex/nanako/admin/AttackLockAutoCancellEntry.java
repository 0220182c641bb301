/*
 * Saves the automatic attack-lock release settings sent from the input form. The enable and
 * password-reset flags default to "0" when absent or empty, and only "1" turns either one on. The
 * interval is passed through as received. The accessor, built with the caller's account, group,
 * address and channel, applies the model; its error messages are copied for the page, and the
 * accessor is destroyed in a finally block even when the update throws.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.model.AttackLockAutoCancell;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class AttackLockAutoCancellEntry extends CommonController
{
	private static Logger logger = Logger.getLogger(AttackLockAutoCancellInput.class.getName());
	//エラーメッセージ用
	private ArrayList aryErrMsg = null;

	public void processRequest(
		Hashtable params,
		HttpServletRequest req,
		HttpServletResponse res,
		ServletConfig config) throws
			ServletException, IOException,
			SQLException, CommonException,
			Exception
	{
		//セッションチェック、ログイン情報を取得
		super.processRequest(params, req, res, config);

		logger.debug("AttackLockAutoCancellEntry enter.");

		String strCancellFlag = (String) urlParameters.get("ATTACK_LOCK_AUTO_CANCELL");
		// Missing or empty means off, so an unchecked box on the form turns the feature off.
		if (isNullOrEmpty(strCancellFlag)) {
			strCancellFlag = "0";
		}

		// The interval gets no default or check here; a null or empty value goes straight to the
		// model.
		String strIntarval = (String) urlParameters.get("INTERVAL");

		String strPwReset = (String) urlParameters.get("PW_RESET");
		if (isNullOrEmpty(strPwReset)) {
			strPwReset = "0";
		}

		AttackLockAutoCancell mdlALAC = new AttackLockAutoCancell();
		// Only the exact string "1" counts as true; any other value, such as "on", turns the
		// feature off.
		mdlALAC.setAttacklockAutoCancell(("1".equals(strCancellFlag) ? true : false));
		mdlALAC.setUnitIntarval(strIntarval);
		mdlALAC.setPwReset(("1".equals(strPwReset) ? true : false));

		String account = mLoginUserEntity.getLoginIDWithRealm();
		int groupId = mLoginUserEntity.getGroupID();
		String remoteIP = req.getRemoteAddr();
		String channel = "web";

		jp.co.caldabex.nanako.admin.accessor.AttackLockAutoCancell aALAC =
			new jp.co.caldabex.nanako.admin.accessor.AttackLockAutoCancell(account, groupId, remoteIP, channel);
		ArrayList errmsg = null;
		try {
			//攻撃ロック自動解除設定を更新する
			aALAC.update(mLoginUserEntity, mdlALAC);
			if (aALAC.getErrorMessage() != null) {
				// A copy of the message list is taken before the finally block runs destroy(), so
				// the page gets a separate list object from the accessor's. The value stays null
				// when the accessor reports no messages.
				errmsg = (ArrayList) aALAC.getErrorMessage().clone();
			}
		} finally {
			if (aALAC != null) {
				aALAC.destroy();
				aALAC = null;
			}
		}

		// A null ARY_ERRMSG tells the entry page that the update gave no messages.
		req.setAttribute("ARY_ERRMSG", errmsg);
		ServletContext sc = config.getServletContext();
		//画面遷移
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.ATTACKLOCK_AUTO_CANCELL_ENTRY")).forward(req, res);
		logger.info(req.getRemoteAddr() + "," + mLoginUserEntity.getLoginIDWithRealm());

		logger.debug("AttackLockAutoCancellEntry exit.");
	}
}
