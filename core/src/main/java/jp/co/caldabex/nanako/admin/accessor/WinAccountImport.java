/*
 * Imports Windows domain logon accounts for login users from tab-separated lines into the
 * WIN_ACCOUNT table, and lists users with their domain accounts. updateByCSV splits and validates
 * one line, then asks isRegist whether the key (login ID, group ID, domain name) already exists.
 * It then calls add, delete or update and returns a HashMap keyed by the C_MAP_ constants, with a
 * ReportLog under C_MAP_IMPORT for both success and failure. getUserList picks one of four join
 * queries from a keyword or a login ID. Every database method uses the inherited statement field
 * stmtP, closing it and setting it to null in finally, so calls on one instance must run one at a
 * time.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import jp.co.caldabex.nanako.admin.CmdWinAccountLog;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * Windows連携ユーザの更新を行う
 * 
 */
public class WinAccountImport extends WinAccount
{
	/**
	 * ログオブジェクト
	 */
	private static CmdWinAccountLog logWinAccount = CmdWinAccountLog.getInstance();

	/**
	 * ロガー
	 */
	private static Logger logger = Logger.getLogger(WinAccountImport.class.getName());

	/**
	 * リソースバンドル
	 */
	static ResourceBundle rbUsr = ResourceBundle.getBundle("user", Utilities.getAdminLocale());

	/**
	 * ユーザ一覧指定文字列
	 */
	private static final String C_LIST_USER_ALL = "all";

	/**
	 * ユーザ一覧指定（既に登録済み）
	 */
	private static final String C_LIST_USER_REGIST = "regist";

	/**
	 * ユーザ一覧指定（未登録）
	 */
	private static final String C_LIST_USER_NOTREGIST = "notregist";

	/**
	 * ログインユーザの登録の有無SQL文
	 */
	private static final String C_SQL_ISREGIST = "select * from WIN_ACCOUNT where LOGIN_ID=? and GROUP_ID=? and DOMAIN_NAME=?";

	/**
	 * ログインユーザの追加用SQL文
	 */
	private static final String C_SQL_ADD = "insert into WIN_ACCOUNT (LOGIN_ID,GROUP_ID,DOMAIN_NAME,DOMAIN_USER,DOMAIN_PW,LAST_LOGON_DATE) values(?,?,?,?,?,?)";

	/**
	 * ログインユーザの更新用SQL文
	 */
	private static final String C_SQL_UPDATE = "update WIN_ACCOUNT set DOMAIN_USER=?,DOMAIN_PW=? where LOGIN_ID=? and GROUP_ID=? and DOMAIN_NAME=?";

	/**
	 * ログインユーザの削除用SQL文
	 */
	private static final String C_SQL_DEL = "delete from WIN_ACCOUNT where LOGIN_ID=? and GROUP_ID=? and DOMAIN_NAME=?";

	/**
	 * 全ユーザを一覧するための文字列
	 */
	private static final String C_SQL_LIST_ALL = "select ALIAS.LOGIN_ID as LOGIN_ID,WIN_ACCOUNT.DOMAIN_NAME as DOMAIN_NAME,WIN_ACCOUNT.DOMAIN_USER as " +
			"DOMAIN_USER from USERMASTER,(ALIAS left join WIN_ACCOUNT on ALIAS.LOGIN_ID = WIN_ACCOUNT.LOGIN_ID) where USERMASTER.DELETE_FLAG != '1' and " +
			"ALIAS.DELETE_FLAG != '1' and USERMASTER.USER_ID = ALIAS.USER_ID and USERMASTER.ADMIN != '1' and USERMASTER.AUDIT != '1' " +
			"order by LOGIN_ID,DOMAIN_NAME,DOMAIN_USER asc";

	/**
	 * ユーザの情報を一覧するための文字列
	 */
	private static final String C_SQL_LIST_USER = "select ALIAS.LOGIN_ID as LOGIN_ID,WIN_ACCOUNT.DOMAIN_NAME as DOMAIN_NAME,WIN_ACCOUNT.DOMAIN_USER as " +
			"DOMAIN_USER from USERMASTER,(ALIAS left join WIN_ACCOUNT on ALIAS.LOGIN_ID = WIN_ACCOUNT.LOGIN_ID) where USERMASTER.DELETE_FLAG != '1' and " +
			"ALIAS.DELETE_FLAG != '1' and USERMASTER.USER_ID = ALIAS.USER_ID and USERMASTER.ADMIN != '1' and USERMASTER.AUDIT != '1' and " +
			"ALIAS.LOGIN_ID=? order by LOGIN_ID,DOMAIN_NAME,DOMAIN_USER asc";

	/**
	 * 既に登録済みのユーザを一覧するための文字列
	 */
	private static final String C_SQL_LIST_REGIST = "select ALIAS.LOGIN_ID as LOGIN_ID,WIN_ACCOUNT.DOMAIN_NAME as DOMAIN_NAME,WIN_ACCOUNT.DOMAIN_USER as" +
			" DOMAIN_USER from USERMASTER,(ALIAS inner join WIN_ACCOUNT on ALIAS.LOGIN_ID = WIN_ACCOUNT.LOGIN_ID) where USERMASTER.DELETE_FLAG != '1' and " +
			"ALIAS.DELETE_FLAG != '1' and USERMASTER.USER_ID = ALIAS.USER_ID and USERMASTER.ADMIN != '1' and USERMASTER.AUDIT != '1' " +
			"order by LOGIN_ID,DOMAIN_NAME,DOMAIN_USER asc";

	/**
	 * 未登録ユーザを一覧するための文字列
	 */
	private static final String C_SQL_LIST_NOTREGIST = "select ALIAS.LOGIN_ID as LOGIN_ID,WIN_ACCOUNT.DOMAIN_NAME as DOMAIN_NAME,WIN_ACCOUNT.DOMAIN_USER as" +
			" DOMAIN_USER from USERMASTER,(ALIAS left join WIN_ACCOUNT on ALIAS.LOGIN_ID = WIN_ACCOUNT.LOGIN_ID) where USERMASTER.DELETE_FLAG != '1' and " +
			"ALIAS.DELETE_FLAG != '1' and USERMASTER.USER_ID = ALIAS.USER_ID and USERMASTER.ADMIN != '1' and USERMASTER.AUDIT != '1' and " +
			"WIN_ACCOUNT.DOMAIN_NAME is null order by LOGIN_ID,DOMAIN_NAME,DOMAIN_USER asc";

	/**
	 * 追加したユーザを格納するためのハッシュマップ用のタグ
	 */
	public static final String C_MAP_ADD_USER = "ADD_USER";

	/**
	 * 更新したユーザを格納するためのハッシュマップ用のタグ
	 */
	public static final String C_MAP_UPDATE_USER = "UPDATE_USER";

	/**
	 * 削除したユーザを格納するためのハッシュマップ用のタグ
	 */
	public static final String C_MAP_DEL_USER = "DEL_USER";

	/**
	 * エラーとなったユーザを格納するためのハッシュマップ用のタグ
	 */
	public static final String C_MAP_ERR_USER = "ERR_USER";

	/**
	 * エラー情報を格納するためのハッシュマップ用のタグ
	 */
	public static final String C_MAP_ERR_CODE = "ERR_CODE";

	/**
	 * 一覧となったユーザのリストを格納するためのハッシュマップ用のタグ
	 */
	public static final String C_MAP_LIST_USER = "LIST_USER";

	/**
	 * ユーザの処理状態を保持しておくためのハッシュマップ用のタグ
	 */
	public static final String C_MAP_IMPORT = "IMPORT_LOG";

	/**
	 * 処理成功時のログメッセージ
	 */
	private static final String C_MSG_OK = "{0},ok";

	/**
	 * ログインユーザが見つからなかった場合のログメッセージ
	 */
	private static final String C_MSG_NOT_FOUND = "{0},not found";

	/**
	 * addメソッド
	 */
	private static final String C_METHOD_ADD = "add";

	/**
	 * updateメソッド
	 */
	private static final String C_METHOD_UPDATE = "update";

	/**
	 * deleteメソッド
	 */
	private static final String C_METHOD_DEL = "del";

	/**
	 * getUserListメソッド
	 */
	private static final String C_METHOD_LIST = "list";

	/**
	 * Windowsログインユーザの取り込み時のメソッド名
	 */
	private static final String C_METHOD_CSV = "csv";

	/**
	 * SQLException文字列
	 */
	private static final String C_MSG_SQLEXCEPTION = "SqlException:";

	/**
	 * CSV区切り文字
	 */
	private static final String C_CSV_DELIMIT_WORD = "\t";

	/**
	 * CSVフィールド数
	 */
	private static final int C_CSV_FIELD_NUM = 4;

	/**
	 * エラーコード:CSV201
	 */
	private static final String C_ERROR_CODE_CSV201 = "CSV201";

	/**
	 * エラーコード:MNG101
	 */
	private static final String C_ERROR_CDOE_MNG101 = "MNG101";

	/**
	 * エラーコード:DOM007
	 */
	private static final String C_ERROR_CODE_DOM007 = "DOM007";

	/**
	 * エラーコード:RDB022
	 */
	private static final String C_ERROR_CODE_RDB022 = "RDB022";

	/**
	 * エラーコード:RDB023
	 */
	private static final String C_ERROR_CODE_RDB023 = "RDB023";

	/**
	 * エラーコード:RDB024
	 */
	private static final String C_ERROR_CODE_RDB024 = "RDB024";

	/**
	 * エラーコード:RDB025
	 */
	private static final String C_ERROR_CODE_RDB025 = "RDB025";

	/**
	 * ログインIDフィールド
	 */
	private static final String C_FIELD_LOGIN_ID = "LOGIN_ID";

	/**
	 * Windowsログオン先のドメイン名フィールド
	 */
	private static final String C_FIELD_DOMAIN_NAME = "DOMAIN_NAME";

	/**
	 * ログオン時のユーザIDフィールド
	 */
	private static final String C_FIELD_DOMAIN_USER = "DOMAIN_USER";

	/**
	 * エラー時の色
	 */
	private static final String C_ERROR_COLOR = "#F16D71";

	/**
	 * 成功時の色
	 */
	private static final String C_SUCCESS_COLOR = "#adbdd1";

	/**
	 * ステータス（0固定）
	 */
	private static final String C_REPORT_STATUS = "0";

	/**
	 * 追加したユーザのメッセージKey
	 */
	private static final String C_SUCCESS_KEY_ADD = "lb.scsWinAccountAdd";

	/**
	 * 更新したユーザのメッセージKey
	 */
	private static final String C_SUCCESS_KEY_UPDATE = "lb.scsWinAccountUpdate";

	/**
	 * 削除したユーザのメッセージKey
	 */
	private static final String C_SUCCESS_KEY_DEL = "lb.scsWinAccountDelete";

	/**
	 * コンストラクタ
	 * 
	 */
	public WinAccountImport(String registedLoginID, int registedGroupID, String clientIP, String infoOrigin) throws CommonException
	{
		// All four values go straight to the superclass constructor, which may throw
		// CommonException; this class adds no instance state of its own beyond the inherited
		// fields.
		super(registedLoginID, registedGroupID, clientIP, infoOrigin);
	}

	/**
	 * CSVの1行からWindowsドメインアカウントを追加・更新・削除する
	 * 
	 * @param loginUser
	 *            ログインユーザ
	 * @param strLine
	 *            CSVファイルの1行
	 */
	public HashMap updateByCSV(LoginUserEntity loginUser, String strLine) throws ValidationException
	{
		HashMap retMap = new HashMap();
		// strLoginId is declared outside the try so that both catch blocks can report it; it is
		// still "" when the field-count check fails, so that error carries an empty user ID.
		String strLoginId = "";
		String strSuccessKey = "";
		// Both CommonException, raised by the checks below, and ValidationException, raised by the
		// database helpers, end in the catch blocks, so a bad line produces an error entry in the
		// returned map rather than an exception.
		try
		{
			// 1行の文字列を「区切り文字」で区切る
			String[] strBlock = strLine.split(C_CSV_DELIMIT_WORD, -1);

			// フィールド数のチェック(LOGIN_ID,ドメイン名,ユーザID,パスワード以外の場合)
			if (strBlock.length != C_CSV_FIELD_NUM)
			{
				// The split uses limit -1, so trailing empty fields are kept: "user1\tdomA\t\t"
				// gives four fields ["user1","domA","",""] and passes, while "user1\tdomA" gives
				// two and is rejected with CSV201.
				throw new CommonException(C_ERROR_CODE_CSV201);
			}
			// ログインID
			strLoginId = strBlock[0];

			// 所属グループIDの読み込み
			int nGroupId = Utils.convGroupID(strLoginId, "");

			// Windowsログオン先のドメイン名
			String strDomainName = strBlock[1];

			// ログオン時のユーザ名
			String strDomainUser = strBlock[2];

			// ログオン時のパスワード
			String strDomainPass = strBlock[3];

			// The model's setters validate each value; this code treats a null getter result as a
			// rejected value and takes the error code from getValidationException.
			jp.co.caldabex.nanako.admin.model.WinAccount winAcc = new jp.co.caldabex.nanako.admin.model.WinAccount();

			// ログインIDのチェック
			winAcc.setLoginID(strLoginId);
			if (winAcc.getLoginID() == null)
			{
				throw new CommonException(winAcc.getValidationException().getErrorCode());
			}

			// 所属グループIDのチェック
			// エラーコード：MNG101
			if (nGroupId == -1 || nGroupId == 0)
			{
				// A group ID of -1 or 0 from Utils.convGroupID is treated as no usable group and
				// rejected with MNG101; any other value becomes the group part of the record key.
				throw new CommonException(C_ERROR_CDOE_MNG101);
			}
			else
			{
				winAcc.setGroupID(nGroupId);
			}

			// Windowsログオン先のドメイン名書式チェック
			winAcc.setDomainName(strDomainName);
			if (winAcc.getDomainName() == null)
			{
				throw new CommonException(winAcc.getValidationException().getErrorCode());
			}

			// ログオン時のユーザ名書式チェック
			// エラーコード：DOM007 かつパスワードが空の場合は削除指定として扱う
			winAcc.setDomainUser(strDomainUser);
			// A rejected user name is tolerated only when the error is DOM007 and the password
			// field is empty; that pair is what later selects the delete branch. Any other
			// user-name error stops the line.
			if (winAcc.getDomainUser() == null)
			{
				if (!winAcc.getValidationException().getErrorCode().equals(C_ERROR_CODE_DOM007))
				{
					throw new CommonException(winAcc.getValidationException().getErrorCode());
				}
				else if (!strDomainPass.equals(""))
				{
					// DOM007 with a non-empty password is an ordinary error, reported with the
					// same DOM007 code.
					throw new CommonException(winAcc.getValidationException().getErrorCode());
				}
			}

			// ログオン時のパスワードの書式チェック
			winAcc.setDomainPW(strDomainPass);
			if (winAcc.getDomainPW() == null)
			{
				throw new CommonException(winAcc.getValidationException().getErrorCode());
			}

			// 登録済みかどうかの判定
			if (!isRegist(loginUser, winAcc))
			{
				// 未登録の場合
				retMap = add(loginUser, winAcc);
				// A key not yet present is sent to add. The add, update and delete helpers throw
				// ValidationException on SQL errors, and the second catch block turns that into
				// this line's error entry.
				strSuccessKey = C_SUCCESS_KEY_ADD;
			}
			else if (winAcc.getDomainUser() == null && winAcc.getDomainPW().equals(""))
			{
				// 登録済み、かつWindowsログオン時のユーザー名、パスワードが存在しない場合
				retMap = delete(loginUser, winAcc);
				// Delete runs only for an existing key whose line carried a DOM007 user name and
				// an empty password, for example "user1\tdomA\t\t".
				strSuccessKey = C_SUCCESS_KEY_DEL;
			}
			else
			{
				// 登録済みの場合は更新する（ユーザー名が指定されていない場合はエラー）
				if (winAcc.getDomainUser() == null)
				{
					// Here the key exists but no valid user name was given and the password is not
					// empty, so the line is reported as CSV201 rather than updating with a null
					// user.
					throw new CommonException(C_ERROR_CODE_CSV201);
				}
				else
				{
					// Update rewrites DOMAIN_USER and DOMAIN_PW for the existing key; LOGIN_ID,
					// GROUP_ID and DOMAIN_NAME stay as they are.
					retMap = update(loginUser, winAcc);
					strSuccessKey = C_SUCCESS_KEY_UPDATE;
				}
			}

			// 処理成功を出力ログデータに保存する。
			ReportLog reportLog = new ReportLog();
			// The success report uses status "0", a localized message looked up in the "user"
			// bundle by the key chosen above, the success colour, and the validated login and
			// group IDs. It sits in the map next to the ADD_USER, UPDATE_USER or DEL_USER entry
			// put there by the helper.
			reportLog.setStatus(C_REPORT_STATUS);
			reportLog.setMessage(rbUsr.getString(strSuccessKey));
			reportLog.setColor(C_SUCCESS_COLOR);
			reportLog.setUserID(winAcc.getLoginID());
			reportLog.setGourpID(winAcc.getGroupID());
			retMap.put(C_MAP_IMPORT, reportLog);
		}
		catch (CommonException e)
		{
			// エラーログデータを保存する
			ReportLog reportLog = new ReportLog();
			// The error report carries the error code and the raw login ID field but no message or
			// status. The whole input line goes under C_MAP_ERR_USER so that the caller can
			// collect the failed lines.
			reportLog.setColor(C_ERROR_COLOR);
			reportLog.setErrCode(e.getErrorCode());
			reportLog.setUserID(strLoginId);
			retMap.put(C_MAP_IMPORT, reportLog);

			// エラーユーザをエラーの対象にする
			retMap.put(C_MAP_ERR_USER, strLine);

			// エラーを出力ログへ（パスワードを含む行は出力しない）
			logWinAccount.writeErrLog(e.getErrorCode(), C_METHOD_CSV, strLoginId);

		}
		catch (ValidationException e)
		{
			// エラーログデータを保存する
			ReportLog reportLog = new ReportLog();
			// This path writes no error log here, because each database helper already calls
			// writeErrLog before throwing its ValidationException.
			reportLog.setColor(C_ERROR_COLOR);
			reportLog.setErrCode(e.getErrorCode());
			reportLog.setUserID(strLoginId);
			retMap.put(C_MAP_IMPORT, reportLog);

			// エラーユーザをエラーの対象にする
			retMap.put(C_MAP_ERR_USER, strLine);
		}

		// On every path that returns, the map holds a ReportLog under C_MAP_IMPORT. It also holds
		// an ADD_USER, UPDATE_USER or DEL_USER entry on success, or ERR_USER on failure.
		return retMap;
	}

	/**
	 * Windowsドメインアカウント情報一覧を一括して取得する
	 * 
	 * @param String
	 *            strListUser 一覧取得対象のユーザ
	 */
	public HashMap getUserList(LoginUserEntity loginUser, String strListUser) throws ValidationException
	{
		// The result holds either LIST_USER with the matching accounts, or only ERR_CODE when the
		// query fails.
		HashMap retMap = new HashMap();

		try
		{
			// Keywords are tested before anything else, so an argument of "all", "regist" or
			// "notregist" always selects a keyword query, never a login-ID lookup.
			if (strListUser.equals(C_LIST_USER_ALL))
			{
				// "all" uses a left join, so a user without a WIN_ACCOUNT row appears once with
				// null domain columns, and a user with several domains appears once per domain.
				// Every variant excludes deleted users and aliases, and users flagged ADMIN or
				// AUDIT.
				stmtP = connNanakoDB.prepareStatement(C_SQL_LIST_ALL);
			}
			else if (strListUser.equals(C_LIST_USER_REGIST))
			{
				// "regist" uses an inner join, so only users with at least one WIN_ACCOUNT row are
				// returned.
				stmtP = connNanakoDB.prepareStatement(C_SQL_LIST_REGIST);
			}
			else if (strListUser.equals(C_LIST_USER_NOTREGIST))
			{
				// "notregist" keeps only the left-join rows whose DOMAIN_NAME is null, that is,
				// users with no WIN_ACCOUNT row.
				stmtP = connNanakoDB.prepareStatement(C_SQL_LIST_NOTREGIST);
			}
			else
			{
				// ログインIDを指定して一覧する
				stmtP = connNanakoDB.prepareStatement(C_SQL_LIST_USER);
				// Any other string is bound as a login ID in the same left-join query, so a single
				// user is listed even when it has no domain account.
				stmtP.setString(1, strListUser);
			}

			ResultSet rs = stmtP.executeQuery();
			List listUser = new ArrayList();
			while (rs.next())
			{
				jp.co.caldabex.nanako.admin.model.WinAccount winAcc = new jp.co.caldabex.nanako.admin.model.WinAccount();
				winAcc.setLoginID(rs.getString(C_FIELD_LOGIN_ID));
				winAcc.setDomainName(rs.getString(C_FIELD_DOMAIN_NAME));
				winAcc.setDomainUser(rs.getString(C_FIELD_DOMAIN_USER));
				listUser.add(winAcc);
			}
			retMap.put(C_MAP_LIST_USER, listUser);
			Object[] objArg =
			{
					strListUser
			};
			// An empty result is not an error: LIST_USER holds an empty list, and the detail log
			// records "not found" with the requested keyword or ID.
			if (listUser.size() == 0)
			{
				logWinAccount.writeDetailLog(C_METHOD_LIST, C_MSG_NOT_FOUND, objArg);
			}
			else
			{
				logWinAccount.writeDetailLog(C_METHOD_LIST, C_MSG_OK, objArg);
			}
		}
		catch (SQLException e)
		{
			// On a query failure the map holds only ERR_CODE RDB022 and no LIST_USER, so callers
			// must check ERR_CODE before reading the list; the finally block still runs before
			// this return.
			logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
			logWinAccount.writeErrLog(C_ERROR_CODE_RDB022, C_METHOD_LIST, strListUser);
			retMap.put(C_MAP_ERR_CODE, C_ERROR_CODE_RDB022);
			return retMap;
		}
		finally
		{
			if (stmtP != null)
			{
				try
				{
					stmtP.close();
				}
				catch (SQLException e)
				{
					// A failure while closing is raised as a ValidationException from inside
					// finally, which replaces whatever the try or catch was about to return.
					rollbackNanakoDB4Failed();
					logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
					logWinAccount.writeErrLog(C_ERROR_CODE_RDB022, C_METHOD_LIST, strListUser);
					throw new ValidationException(C_ERROR_CODE_RDB022, e);
				}
			}
			// Resetting the shared field means the next database method always prepares a new
			// statement instead of finding one already closed.
			stmtP = null;
		}

		return retMap;
	}

	/**
	 * 1つのログインユーザアカウントを追加する
	 * 
	 * @param WinAccount
	 *            winAcc 追加するログインユーザ
	 */
	protected HashMap add(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.WinAccount winAcc) throws ValidationException
	{
		HashMap retMap = new HashMap();

		try
		{
			// The insert sets LAST_LOGON_DATE to the current time; neither update nor delete
			// touches that column.
			stmtP = connNanakoDB.prepareStatement(C_SQL_ADD);
			stmtP.setString(1, winAcc.getLoginID());
			stmtP.setInt(2, winAcc.getGroupID());
			stmtP.setString(3, winAcc.getDomainName());
			stmtP.setString(4, winAcc.getDomainUser());
			stmtP.setString(5, winAcc.getDomainPW());
			stmtP.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			stmtP.executeUpdate();

			// The commit helper runs only after executeUpdate has returned; on SQLException the
			// rollback helper runs instead and no ADD_USER entry is produced.
			autoCommitNanakoDB4Success();

			retMap.put(C_MAP_ADD_USER, winAcc);
			Object[] objArg =
			{
					winAcc.getLoginID()
			};
			logWinAccount.writeDetailLog(C_METHOD_ADD, C_MSG_OK, objArg);
		}
		catch (SQLException e)
		{
			rollbackNanakoDB4Failed();
			logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
			logWinAccount.writeErrLog(C_ERROR_CODE_RDB023, C_METHOD_ADD, winAcc.getLoginID());
			// RDB023 marks insert failures; updateByCSV catches this exception and records it as
			// the line's error.
			throw new ValidationException(C_ERROR_CODE_RDB023, e);
		}
		finally
		{
			if (stmtP != null)
			{
				try
				{
					stmtP.close();
				}
				catch (SQLException e)
				{
					rollbackNanakoDB4Failed();
					logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
					logWinAccount.writeErrLog(C_ERROR_CODE_RDB023, C_METHOD_ADD, winAcc.getLoginID());
					throw new ValidationException(C_ERROR_CODE_RDB023, e);
				}
			}
			stmtP = null;
		}

		return retMap;
	}

	/**
	 * 1つのログインユーザアカウントを更新する
	 * 
	 * @param WinAccount
	 *            winAcc 更新するログインユーザ
	 */
	protected HashMap update(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.WinAccount winAcc) throws ValidationException
	{
		HashMap retMap = new HashMap();

		try
		{
			// The parameters follow the SQL text: the two new values come first, then the three
			// key columns of the WHERE clause.
			stmtP = connNanakoDB.prepareStatement(C_SQL_UPDATE);
			stmtP.setString(1, winAcc.getDomainUser());
			stmtP.setString(2, winAcc.getDomainPW());
			stmtP.setString(3, winAcc.getLoginID());
			stmtP.setInt(4, winAcc.getGroupID());
			stmtP.setString(5, winAcc.getDomainName());

			// If no row matches the key, the SQL changes nothing; updateByCSV calls this only
			// after isRegist has found the key.
			stmtP.executeUpdate();

			autoCommitNanakoDB4Success();

			retMap.put(C_MAP_UPDATE_USER, winAcc);
			Object[] objArg =
			{
					winAcc.getLoginID()
			};
			logWinAccount.writeDetailLog(C_METHOD_UPDATE, C_MSG_OK, objArg);
		}
		catch (SQLException e)
		{
			rollbackNanakoDB4Failed();
			logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
			logWinAccount.writeErrLog(C_ERROR_CODE_RDB025, C_METHOD_UPDATE, winAcc.getLoginID());
			// RDB025 marks update failures; as with add, the caller turns the exception into the
			// line's error entry.
			throw new ValidationException(C_ERROR_CODE_RDB025, e);
		}
		finally
		{
			if (stmtP != null)
			{
				try
				{
					stmtP.close();
				}
				catch (SQLException e)
				{
					rollbackNanakoDB4Failed();
					logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
					logWinAccount.writeErrLog(C_ERROR_CODE_RDB025, C_METHOD_UPDATE, winAcc.getLoginID());
					throw new ValidationException(C_ERROR_CODE_RDB025, e);
				}
			}
			stmtP = null;
		}

		return retMap;
	}

	/**
	 * 1つのログインユーザアカウントを削除する
	 * 
	 * @param WinAccount
	 *            winAcc 削除するログインユーザ
	 */
	protected HashMap delete(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.WinAccount winAcc) throws ValidationException
	{
		HashMap retMap = new HashMap();

		try
		{
			// Only the row for the exact key is deleted, so the same login ID's accounts for other
			// domains remain.
			stmtP = connNanakoDB.prepareStatement(C_SQL_DEL);
			stmtP.setString(1, winAcc.getLoginID());
			stmtP.setInt(2, winAcc.getGroupID());
			stmtP.setString(3, winAcc.getDomainName());
			stmtP.executeUpdate();

			autoCommitNanakoDB4Success();

			retMap.put(C_MAP_DEL_USER, winAcc);
			Object[] objArg =
			{
					winAcc.getLoginID()
			};
			logWinAccount.writeDetailLog(C_METHOD_DEL, C_MSG_OK, objArg);
		}
		catch (SQLException e)
		{
			rollbackNanakoDB4Failed();
			logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
			logWinAccount.writeErrLog(C_ERROR_CODE_RDB024, C_METHOD_DEL, winAcc.getLoginID());
			// RDB024 marks delete failures and reaches updateByCSV as a ValidationException.
			throw new ValidationException(C_ERROR_CODE_RDB024, e);
		}
		finally
		{
			if (stmtP != null)
			{
				try
				{
					stmtP.close();
				}
				catch (SQLException e)
				{
					rollbackNanakoDB4Failed();
					logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
					logWinAccount.writeErrLog(C_ERROR_CODE_RDB024, C_METHOD_DEL, winAcc.getLoginID());
					throw new ValidationException(C_ERROR_CODE_RDB024, e);
				}
			}
			stmtP = null;
		}

		return retMap;
	}

	/**
	 * 登録済みかどうかの判定を行う
	 * 
	 * @param WinAccount
	 *            winAcc 登録済みかを判定するユーザ
	 * @return 登録されている場合true、されていない場合false
	 */
	protected boolean isRegist(LoginUserEntity loginUser, jp.co.caldabex.nanako.admin.model.WinAccount winAcc) throws ValidationException
	{
		// The initial true is never returned: the value comes from rs.next(), and every SQL
		// failure throws instead of returning.
		boolean bRet = true;
		try
		{
			stmtP = connNanakoDB.prepareStatement(C_SQL_ISREGIST);
			stmtP.setString(1, winAcc.getLoginID());
			stmtP.setInt(2, winAcc.getGroupID());
			stmtP.setString(3, winAcc.getDomainName());
			ResultSet rs = stmtP.executeQuery();
			// rs.next() is true when at least one row matches the key, so the answer does not
			// depend on how many rows exist.
			bRet = rs.next();
		}
		catch (SQLException e)
		{
			logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
			logWinAccount.writeErrLog(C_ERROR_CODE_RDB022, C_METHOD_CSV, winAcc.getLoginID());
			// sqlエラー
			bRet = false;
			// The failure is logged under the "csv" method name with RDB022 and rethrown;
			// updateByCSV records it as that line's error.
			throw new ValidationException(C_ERROR_CODE_RDB022, e);
		}
		finally
		{
			if (stmtP != null)
			{
				try
				{
					stmtP.close();
				}
				catch (SQLException e)
				{
					rollbackNanakoDB4Failed();
					logger.error(C_MSG_SQLEXCEPTION + e.getMessage());
					logWinAccount.writeErrLog(C_ERROR_CODE_RDB022, C_METHOD_CSV, winAcc.getLoginID());
					throw new ValidationException(C_ERROR_CODE_RDB022, e);
				}
			}
			// Clearing stmtP here lets updateByCSV call add, update or delete right after this
			// check on the same instance.
			stmtP = null;
		}

		return bRet;
	}
}
