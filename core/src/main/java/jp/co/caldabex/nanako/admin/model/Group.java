/*
 * Holds a group's ID, name, news settings, realm and hierarchy and policy fields, plus manager and
 * member lists of User objects. Lists are either added to one User at a time or replaced whole.
 * getGroupListForDisp renders users three to a table row. getGroupNameList walks parent IDs
 * through a map to build the chain of names from the top down to a given group. setGroupNameSelect
 * substitutes bundle names for system IDs up to 100.
 */
package jp.co.caldabex.nanako.admin.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

public class Group extends Model {

	public static final int	NULL_GROUP_ID	= 0;
	public static final int	ADMIN_GROUP_ID	= 1;
	public static final int	AUDIT_GROUP_ID	= 2;
	public static final int	NONE_GROUP_ID	= 100;
	public static final int	INITIAIZED_GROUP_ID	= 0;

	//	管理者ニュースの設定値
	public static final int	ADMIN_NEWS_ON	= 1;
	public static final int	ADMIN_NEWS_OFF	= 0;

	/*
	 * コンストラクタ
	 */
	public Group() {};

	/*
	 * コンストラクタ
	 */
	public Group(String group_name){
		this.setGroupName(group_name);
	}


	public Group(int groupID){
		this.group_id = groupID;
	}

	/**
	 * プロパティの設定
	 */
	private int group_id = NULL_GROUP_ID;
	private String group_name = null;
	private int admin_news = 0;
	private int max_user = 0;
	private int news_group = 0;
	private String realm = null;

    /**
     * グループ管理者のリスト
     */
    private ArrayList aryGroupManager = new ArrayList();

    public void setGroupManager(User user) {
        this.aryGroupManager.add(user);
    }

    public void setGroupManagerList(List groupList) {
        // The list is cast, not copied: a List that is not an ArrayList throws ClassCastException,
        // and later additions go into the caller's list.
        this.aryGroupManager = (ArrayList) groupList;
    }

    public List getGroupManagerList() {
        return this.aryGroupManager;
    }

    /**
     * 一般メンバーのリスト
     */
    private ArrayList aryGroupMember = new ArrayList();

    public void setGroupMember(User user) {
        this.aryGroupMember.add(user);
    }

    public void setGroupMemberList(List memberList) {
        this.aryGroupMember = (ArrayList) memberList;
    }

    public List getGroupMemberList() {
        return this.aryGroupMember;
    }

	/**
	 * 管理者の数を取得する
	 * @return 管理者の数
	 */
	public int getGroupManagerNum() {
		int cnt = 0;
		// A null list, possible after setGroupManagerList(null), counts as 0.
		if (aryGroupManager != null) {
			cnt = aryGroupManager.size();
		}

		return cnt;
	}

	/**
	 * 一般ユーザーの数を取得する
	 * @return 一般ユーザーの数
	 */
	public int getGroupMemberNum() {
		int cnt = 0;
		if (aryGroupMember != null) {
			cnt = aryGroupMember.size();
		}

		return cnt;
	}

	/**
	 * 無効化されたメンバーの数を取得する。
	 * @return	無効化されたメンバーの数
	 */
	public int getInvalidGroupMemberNum() {
		int cnt = 0;
		if (aryGroupMember != null) {
			for (int i = 0; i < aryGroupMember.size(); i++) {
				// Each member must be a User; only an invalid flag of exactly 1 is counted.
				User user = (User)aryGroupMember.get(i);
				int inValid = user.getInvalidFlag();
				if (inValid == 1) {
					++cnt;
				}
			}
		}

		return cnt;
	}

	/*
	 * エラーリストを取得する
	 * @return vException
	 */
	public ValidationException getErrList(){
		return vException;
	}

	/**
	 * グループメンバーを表示する。
	 * @param groupList
	 * @return グループメンバーの表示
	 */
	public String getGroupListForDisp(List groupList){

		StringBuffer rtnHtml = new StringBuffer();

		rtnHtml.append("<table border=\"0\" cellspacing=\"2\" cellpadding=\"1\">");
		// A null list yields "&nbsp;" inside the table without a row.
		if(groupList == null){
			rtnHtml.append("&nbsp;");
		}else {
			int len = groupList.size();
			User usr = null;

			for (int i=0; i < len; i++) {
				usr = (User)groupList.get(i);
				// Three users share a row: a row opens at indexes 0, 3, 6 and closes after 2, 5,
				// 8, so with 5 users indexes 3 and 4 sit in a second row opened at index 3.
				if(i % 3 == 0){
					rtnHtml.append("<tr>");
				}
				rtnHtml.append("<td nowrap class=\"text01 GroupListId\">");
				rtnHtml.append(usr.getHtmlEscape("getUserID"));
				rtnHtml.append("</td>");

				rtnHtml.append("<td nowrap class=\"text01 GroupListName\">");
				rtnHtml.append("(");
				rtnHtml.append(usr.getHtmlEscape("getName"));
				rtnHtml.append(")");

				rtnHtml.append("</td>");
				if(i % 3 == 2){
					rtnHtml.append("</tr>");
				}
			}
		}
		rtnHtml.append("</table>");
		return rtnHtml.toString();
	}

	//	getter/setterメソッド

	public void setGroupID(int group_id){
		this.group_id = group_id;
	}

	 public int getGroupID(){
		 return this.group_id;
	 }

	 public void setGroupName(String group_name){
		 this.group_name = group_name;
	 }

	 public String getGroupName(){
		 return this.group_name;
	 }

	 public void setAdminNews(int admin_news){
		this.admin_news = admin_news;
	 }

	 public int getAdminNews(){
		return this.admin_news;
	 }

	 public void setMaxUser(int max_user){
		 this.max_user = max_user;
	 }

	 public int getMaxUser(){
		 return this.max_user;
	 }

	 public void setRealm(String realm){
		 this.realm = realm;
	 }

	 public String getRealm(){
		 return this.realm;
	 }
	 public void setGroupNews(int group_news) {
		this.news_group = group_news;
	}

	public int getGroupNews() {
		return this.news_group;
	}

	/**
	 * 管理者ニュースを配信する場合フラグをON
	 */
	public void setON2AdminNews(){
		admin_news = ADMIN_NEWS_ON;
	}

	/**
	 * 管理者ニュースを配信しない場合フラグをOFF
	 */
	public void setOFF2AdminNews(){
		admin_news = ADMIN_NEWS_OFF;
	}

	/*
	 * 階層・ポリシー関連のプロパティ
	 */
	private int old_admin_news = 0;
	private String full_realm = null;
	private int policy_flag = 0;
	private int parent_group_id = NULL_GROUP_ID;
	private int hierarchy_level = 0;

	/**
	 * 選択リスト表示用にグループ名を設定する。
	 * グループID100以下のシステムグループの名前は、groupプロパティにあればその表示名に置き換える。
	 * @param group_name グループ名
	 * @param groupID グループID
	 */
	public void setGroupNameSelect(String group_name, int groupID){
		String name = group_name;
		// System IDs up to 100 use the name as a key into the group bundle; a missing bundle or
		// key raises MissingResourceException, and the raw name is kept.
		if (group_name != null && groupID <= NONE_GROUP_ID) {
			try {
				name = ResourceBundle.getBundle("group", Utilities.getAdminLocale()).getString(group_name);
			} catch (MissingResourceException mrex) {
				name = group_name;
			}
		}
		this.group_name = name;
	}

	public void setOldAdminNews(int old_admin_news){
		this.old_admin_news = old_admin_news;
	}
	public int getOldAdminNews(){
		return this.old_admin_news;
	}

	/**
	 * 上位グループを含めたレルム（groupmaster.REALM）を設定する。
	 */
	public void setFullRealm(String full_realm){
		this.full_realm = full_realm;
	}
	public String getFullRealm(){
		return this.full_realm;
	}

	/**
	 * パスワードポリシーを独自に持つか（1）上位から引き継ぐか（0）。
	 */
	public void setPolicyFlag(int policy_flag){
		this.policy_flag = policy_flag;
	}
	public int getPolicyFlag(){
		return this.policy_flag;
	}

	public void setParentGroupID(int parent_group_id){
		this.parent_group_id = parent_group_id;
	}
	public int getParentGroupID(){
		return this.parent_group_id;
	}

	/**
	 * 階層の深さ（検索の起点グループが1）。
	 */
	public void setHierarchyLevel(int hierarchy_level){
		this.hierarchy_level = hierarchy_level;
	}
	public int getHierarchyLevel(){
		return this.hierarchy_level;
	}

	/**
	 * 指定したグループまでの階層のグループ名を、上位から順に返す。
	 * グループID100（グループなし）は含めない。マップにない上位グループで止まる。
	 * @param groups グループIDをキーにしたグループ階層マップ
	 * @param groupID 対象のグループID
	 * @return グループ名のリスト（上位→下位）
	 */
	public ArrayList<String> getGroupNameList(LinkedHashMap<Integer, Group> groups, int groupID){
		ArrayList<String> names = new ArrayList<String>();
		// A null map gives an empty list rather than null.
		if (groups == null) {
			return names;
		}
		Group group = groups.get(groupID);
		// The visited count guards against a parent loop in damaged data.
		int guard = groups.size();
		// The guard allows at most size + 1 visits, e.g. 4 for a map of 3 groups, so a parent
		// cycle still ends the loop.
		while (group != null && guard-- >= 0) {
			if (group.getGroupID() != NONE_GROUP_ID) {
				// Inserting at index 0 puts the names in top-down order while the walk goes
				// upward; group 100 is passed through but not named.
				names.add(0, group.getGroupName());
			}
			// A group that is its own parent is treated as the top.
			if (group.getParentGroupID() == group.getGroupID()) {
				break;
			}
			// A parent ID missing from the map returns null and ends the walk there.
			group = groups.get(group.getParentGroupID());
		}
		return names;
	}

}
