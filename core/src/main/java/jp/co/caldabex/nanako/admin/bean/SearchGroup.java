/*
 * Holds group search criteria and turns them into one SQL query text over groupmaster.
 * getSearchQuery(LoginUserEntity) first chooses the root group. It then builds a recursive query
 * that walks from that root down through child groups whose delete_flag is not '1', numbering each
 * depth in LV. A filter is appended for each field that is set. The root row itself (LV 1) is left
 * out and rows are ordered by depth and then group name. Text criteria pass through getSqlLike
 * before being placed inside LIKE literals.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.util.Utilities;

/**
 * <p>タイトル: NANAKO SearchGroup class</p>
 * <p>説明: 検索設定を保持するBeanクラス</p>
 */
public class SearchGroup {
	/**
	 * group_name and group_flag_N start empty here and the other strings start empty in the
	 * constructor. The this.x.equals calls in getSearchQuery need these fields to stay non-null,
	 * so setters should not be given null.
	 */
	private String group_name = "";
	private String admin_flag_N;
	private String group_flag_N = "";
	private String admin_flag_P;
	private String group_flag_P;
	private int parent_group_id;
	private boolean switch_all_group;
	private boolean switch_user_group;
	private String realm;
	private String max_user;
	private String group_manager;
	private String invalid_user;

	/**
	 * コンストラクタ
	 */
	public SearchGroup() {
		admin_flag_N = "";
		group_flag_P = "";
		admin_flag_P = "";
		// 100 is also the lowest root group that getSearchQuery uses when neither switch is set.
		parent_group_id = 100;
		switch_all_group = false;
		switch_user_group = false;
		realm = "";
		max_user = "";
		group_manager = "";
		invalid_user = "";
	}

	/**
	 * 検索用のSELECT文のクエリを生成して返します。<br>
	 *
	 * @return 検索用SELECT文クエリ
	 */
	public String getSearchQuery() {
		// Uses a login whose group is 100, so with neither switch set the search starts from group
		// 100.
		LoginUserEntity login = new LoginUserEntity();
		login.setGroupID(100);
		String sql = this.getSearchQuery(login);
		return sql;
	}

	/**
	 * リストの初期化用SQL[上層・下層を切り替えて表示を行う]<br>
	 * 
	 * @param loginUser ログイン情報
	 * @return 結果のクエリ
	 */
	public String getSearchQuery(LoginUserEntity loginUser) {
		StringBuffer sbQuery = new StringBuffer();
		String chg_str = "";

		int root_group_id = loginUser.getGroupID();

		// Worked cases: with no switches, a login group of 50 is raised to root 100 and a login
		// group of 250 stays 250. With either switch on, parent_group_id becomes the root whatever
		// the login group is.
		if (switch_all_group || switch_user_group) {
			// 項目がTrue（チェックあり）になっている場合のみ
			root_group_id = parent_group_id;
		} else if (root_group_id < 100) {
			// All用
			root_group_id = 100;
		}

		// group 情報取得SQL文
		sbQuery.append("WITH RECURSIVE group_hierarchy(group_id, group_name, max_user, news_group, admin_news, old_admin_news, realm, policy_flag, parent_group_id,LV) AS ");
		sbQuery.append("( SELECT group_id, group_name, max_user, news_group, admin_news, old_admin_news, realm, policy_flag, parent_group_id,1 ");
		sbQuery.append("FROM groupmaster ");
		sbQuery.append("WHERE group_id = ");
		sbQuery.append(root_group_id);
		sbQuery.append(" UNION ALL ");
		sbQuery.append("SELECT gm.group_id, gm.group_name, gm.max_user, gm.news_group, gm.admin_news, gm.old_admin_news, gm.realm, gm.policy_flag, gm.parent_group_id,gh.LV+1 ");
		sbQuery.append("FROM groupmaster gm ");
		sbQuery.append("INNER JOIN group_hierarchy gh ");
		// Each recursive step joins groups whose parent_group_id is a row already found and adds 1
		// to LV, so the root is LV 1 and its children are LV 2. A row with delete_flag '1' is not
		// reached, and neither is anything below it.
		sbQuery.append("ON ( gm.parent_group_id = gh.group_id) WHERE gm.delete_flag!='1')");
		sbQuery.append(" select gh.group_id,group_name,max_user,news_group,admin_news,old_admin_news,realm,policy_flag,parent_group_id,lv from group_hierarchy as gh");
		if (this.invalid_user.equals("1")) {
			// Comma-joins a derived table of groups that have at least one lock_info row with
			// invalid_flag '1'. The matching join condition is added after the WHERE below.
			sbQuery.append(",(select group_id from lock_info where invalid_flag='1' group by group_id) as li ");
		}
		// Drops the root itself so only groups below it are listed. This WHERE is always present,
		// so every later filter can begin with AND.
		sbQuery.append(" WHERE lv!=1");
		if (this.invalid_user.equals("1")) {
			sbQuery.append(" and gh.group_id = li.group_id");
		}
		if (this.group_manager.equals("1")) {
			sbQuery.append(" and not exists (select 1 from usermaster as um where group_manager='1' and um.group_id = gh.group_id)");
		}
		// Only the user-group switch on its own limits the result to direct children of
		// parent_group_id. With the all-group switch on, every depth below the root is kept.
		if (this.switch_user_group && !this.switch_all_group) {
			sbQuery.append(" AND parent_group_id = ");
			sbQuery.append(parent_group_id);
			sbQuery.append(" ");
		}

		chg_str = this.getSqlLike(this.group_name);
		if (!chg_str.equals("")) {
			sbQuery.append(" AND group_name LIKE '");
			sbQuery.append(chg_str);
			sbQuery.append("' ");
		}
		chg_str = this.getSqlLike(this.realm);
		if (!chg_str.equals("")) {
			sbQuery.append(" AND realm LIKE '");
			sbQuery.append(chg_str);
			sbQuery.append("' ");
		}

		// admin_flag_N wins when both N flags are '1', so only admin_news = '1' is applied. The P
		// pair works the same way below.
		if (this.admin_flag_N.equals("1")) {
			sbQuery.append(" AND (admin_news = '1')");
		} else if (this.group_flag_N.equals("1")) {
			sbQuery.append(" AND (admin_news = '0')");
		}
		if (this.admin_flag_P.equals("1")) {
			sbQuery.append(" AND (policy_flag = '1')");
		} else if (this.group_flag_P.equals("1")) {
			sbQuery.append(" AND (policy_flag = '0')");
		}
		// max_user '1' selects groups whose max_user column is 0.
		if (this.max_user.equals("1")) {
			sbQuery.append(" AND (max_user = 0)");
		}

		sbQuery.append(" order by lv,group_name;");

		return sbQuery.toString();
	}

	/**
	 * SQLのLIKE演算子で使用する検索文字列を生成して返す
	 * @param key 検索文字列
	 * @return SQLのLIKE演算子で使用する文字列
	 */
	private String getSqlLike(String key) {
		String temp = "";

		// Backslashes are doubled before _ and % are prefixed with escape backslashes, so the
		// escapes added here are not doubled again. * is replaced last, so the % it produces stays
		// a wildcard while a % the user typed stays literal. A null or empty key gives "", which
		// the caller treats as no filter.
		if (key != null && !key.equals("")) {
			temp = Utilities.SQLEscape(key);
			temp = Utilities.substitute(temp, "\\", "\\\\");
			temp = Utilities.substitute(temp, "_", "\\\\_");
			temp = Utilities.substitute(temp, "%", "\\\\%");
			temp = Utilities.substitute(temp, "*", "%");
		}
		return temp;
	}

	/**
	 * メンバ変数に新しく値をセットする。
	 *
	 * @param group_name グループ名
	 */
	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	/**
	 * メンバ変数に新しく値をセットする。
	 *
	 * @param parent_group_id 検索基準のグループID
	 */
	public void setParentGroupID(int parent_group_id) {
		this.parent_group_id = parent_group_id;
	}

	public void setSwitch_all_group(boolean value) {
		this.switch_all_group = value;
	}
	public void setSwitch_user_group(boolean value) {
		this.switch_user_group = value;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setMaxUser(String max_user) {
		this.max_user = max_user;
	}

	public void setGroupManager(String group_manager) {
		this.group_manager = group_manager;
	}

	public void setInvalidUser(String invalid_user) {
		this.invalid_user = invalid_user;
	}

	/**
	 * メンバ変数に新しく値をセットする。
	 *
	 * @param admin_flag_N email送付先フラグ(SecurityAdministrator)
	 */
	public void setAdmin_flag_N(String admin_flag_N) {
		this.admin_flag_N = admin_flag_N;
	}

	/**
	 * メンバ変数に新しく値をセットする。
	 *
	 * @param group_flag_N email送付先フラグ
	 */
	public void setGroup_flag_N(String group_flag_N) {
		this.group_flag_N = group_flag_N;
	}

	/**
	 * メンバ変数に新しく値をセットする。
	 *
	 * @param admin_flag_P PassLogマスタ(SecurityAdministrator)
	 */
	public void setAdmin_flag_P(String admin_flag_P) {
		this.admin_flag_P = admin_flag_P;
	}

	/**
	 * メンバ変数に新しく値をセットする。
	 *
	 * @param group_flag_P PassLogマスタ
	 */
	public void setGroup_flag_P(String group_flag_P) {
		this.group_flag_P = group_flag_P;
	}
}
