/*
 * Reads WIN_ACCOUNT rows into the superclass's cache area named by DB_NAME and turns them into
 * model objects. Each constructor picks the rows by adding a WHERE clause (group, login ID and
 * group, or those plus domain) to one shared column list. After construction, getList and
 * getListByArgs both rewind the superclass's shared cursor and walk every cached row. getList
 * wraps the rows in an Alias and returns null when nothing matched, while getListByArgs returns an
 * array that is empty in that case.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.util.ArrayList;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

/**
 * 
 * {@link CachedBean}の実装クラス。<br>
 * WIN_ACCOUNTテーブルの操作をするクラス。
 * 
 */
public class WinAccount extends CachedBean {
	/** データベースキャッシュエリアの名前を保持する名前 */
	private static String DB_NAME = "nanakodb";
	/** 全てのカラムを抽出するSELECT文 */
	private static String SELECT_COLS = "select " +
			"LOGIN_ID,GROUP_ID,DOMAIN_NAME,DOMAIN_USER,DOMAIN_PW,LAST_LOGON_DATE " +
			"from WIN_ACCOUNT ";

	/**
	 * コンストラクタ。データベースキャッシュエリア&quot;nanakodb&quot;を指定する。
	 * 
	 * @throws CommonException DB接続エラーの場合
	 * @throws Exception その他のエラーの場合
	 */
	public WinAccount() throws CommonException, Exception {
		// The trailing space in SELECT_COLS only separates it from a WHERE clause, so it is cut
		// here when the query has no filter.
		super(DB_NAME, SELECT_COLS.substring(0,SELECT_COLS.length() - 1));
	}

	/**
	 * コンストラクタ。指定のグループのWinAccountデータをリストアップする。
	 * 
	 * @param group_id ログイングループのID
	 * @throws CommonException データベースアクセスエラーの場合
	 * @throws Exception その他のエラーの場合
	 */
	public WinAccount(int group_id) throws CommonException, Exception {
		// The trailing space in SELECT_COLS keeps the table name and "where" apart, giving for
		// group 3 "...from WIN_ACCOUNT where GROUP_ID=3".
		super(DB_NAME, SELECT_COLS + "where GROUP_ID=" + group_id);
	}

	/**
	 * コンストラクタ。指定のログインIDとグループIDのWinAccountデータをリストアップする。
	 * 
	 * @param alias ログインID
	 * @param group_id ログイングループのID
	 * @throws CommonException データベースアクセスエラーの場合
	 * @throws Exception その他のエラーの場合
	 */
	public WinAccount(String alias, int group_id) throws CommonException, Exception {
		// String arguments go through Utilities.SQLEscape before being put inside quotes, while
		// the int group ID is appended as is.
		super(DB_NAME,SELECT_COLS + 
				"where LOGIN_ID='" + Utilities.SQLEscape(alias) + 
				"' and GROUP_ID=" + group_id + 
				" order by DOMAIN_NAME");
	}
	/**
	 * コンストラクタ。指定のログインIDとグループID、ドメイン名のWinAccountデータをリストアップする。
	 * 
	 * @param alias ログインID
	 * @param group_id ログイングループのID
	 * @param domain ドメイン名
	 * 
	 * @throws CommonException データベースアクセスエラーの場合
	 * @throws Exception その他のエラーの場合
	 */
	public WinAccount(String alias, int group_id, String domain) throws CommonException, Exception {
		super(DB_NAME,SELECT_COLS +
				"where LOGIN_ID='" + Utilities.SQLEscape(alias) + 
				"' and GROUP_ID=" + group_id +
				" and DOMAIN_NAME='" + Utilities.SQLEscape(domain) + "'");
	}

	/*
	 *	常にnullを返す。
	 */
	public jp.co.caldabex.nanako.admin.model.WinAccount get() throws SQLException, ValidationException {
		return null;
	}

	/**
	 *  取得listのデータをbeanListに積め込み戻す。
	 * 
	 * @return WinAccountのリストを設定したAlias。データがない場合はnull
	 * @throws SQLException SQLException その他のエラーの場合
	 * @throws ValidationException 検査エラーの場合
	 */
	public jp.co.caldabex.nanako.admin.model.Alias getList() throws SQLException, ValidationException {
		jp.co.caldabex.nanako.admin.model.Alias mAlias = new jp.co.caldabex.nanako.admin.model.Alias();
		ArrayList<jp.co.caldabex.nanako.admin.model.WinAccount> winAccountList = 
				new ArrayList<jp.co.caldabex.nanako.admin.model.WinAccount>();
		// listが空の場合、nullを返す
		if (this.size() == 0){
			return null;
		}
		// Rewinds the cursor so that an earlier read of this bean does not cause rows to be
		// skipped.
		this.beforeFirst();
		while(this.next()) {
			// Unlike getListByArgs, this method does not copy DOMAIN_PW into the model.
			jp.co.caldabex.nanako.admin.model.WinAccount mWinAccount = 
					new jp.co.caldabex.nanako.admin.model.WinAccount();
			// ID
			mWinAccount.setLoginID(this.getString("LOGIN_ID"));
			// グループID
			mWinAccount.setGroupID(this.getInt("GROUP_ID"));
			// ドメイン名
			mWinAccount.setDomainName(this.getString("DOMAIN_NAME"));
			// ドメインユーザ
			mWinAccount.setDomainUser(this.getString("DOMAIN_USER"));
			// 最終ログイン日時
			mWinAccount.setLastLogonDate(getString("LAST_LOGON_DATE"));
			// 検査エラーがあれば検査エラー
			ValidationException vException = mWinAccount.getValidationException();
			// The first row with validation errors stops the loop, so the rows already read are
			// never returned.
			if (vException.getErrorSize() != 0)
				throw vException;
			// リストに追加
			winAccountList.add(mWinAccount);
		}
		// The Alias carries only the WinAccount list, and no other field of it is set here.
		mAlias.setWin_account_model(winAccountList);
		return mAlias;
	}

	/**
	 *  取得listのデータをbeanListに積め込み、WinAccountクラスの配列として返す。
	 * 
	 * @return WinAccountの配列
	 * @throws SQLException SQLException その他のエラーの場合
	 * @throws ValidationException 検査エラーの場合
	 */
	public jp.co.caldabex.nanako.admin.model.WinAccount[] getListByArgs() throws SQLException, ValidationException {
		// The array length is the cached row count, so no rows give a zero-length array and not
		// null.
		jp.co.caldabex.nanako.admin.model.WinAccount[] winAccountArgs = 
				new jp.co.caldabex.nanako.admin.model.WinAccount[this.size()];
		try {
			this.beforeFirst();
			// The loop is bounded by size() and the result of next() is not checked, so each index
			// i matches the i-th row after the rewind.
			for (int i=0 ; i < this.size() ;i++) {
				next();
				jp.co.caldabex.nanako.admin.model.WinAccount mWinAccount = 
						new jp.co.caldabex.nanako.admin.model.WinAccount();
				// ID
				mWinAccount.setLoginID(this.getString("LOGIN_ID"));
				// グループID
				mWinAccount.setGroupID(this.getInt("GROUP_ID"));
				// ドメイン名
				mWinAccount.setDomainName(this.getString("DOMAIN_NAME"));
				// ドメインユーザ
				mWinAccount.setDomainUser(this.getString("DOMAIN_USER"));
				// ドメインPW
				mWinAccount.setDomainPW(this.getString("DOMAIN_PW"));
				// 最終ログイン日時
				mWinAccount.setLastLogonDate(getString("LAST_LOGON_DATE"));

				// 検査エラーがあれば検査エラー。
				ValidationException vException = new ValidationException();
				vException = mWinAccount.getValidationException();
				if (vException.getErrorSize() != 0)
					throw vException;

				winAccountArgs[i] = mWinAccount;
			}
		} catch (SQLException se) {
			// The stack trace is printed and the same exception is rethrown, so callers still
			// receive it.
			se.printStackTrace();
			throw(se);
		} catch (ValidationException ve) {
			ve.printStackTrace();
			throw(ve);
		}
		return winAccountArgs;
	}
}
