/*
 * Collects group search criteria, a name and two on/off flags, and turns them into SQL. It copies
 * them into a SearchGroup bean and asks that bean for the query, either unrestricted or scoped by
 * a LoginUserEntity. The string setters accept only "1" as on; null or anything else sets the flag
 * off.
 */
package jp.co.caldabex.nanako.admin.model;

import jp.co.caldabex.nanako.admin.bean.SearchGroup;

public class GroupSearchCondition extends Model
{
	public static final int CHECK_ON = 1;
	public static final int CHECK_OFF = 0;

	private String group_name = "";
	private int admin_flag = CHECK_OFF;
	private int group_flag = CHECK_OFF;

	public GroupSearchCondition()
	{
	}

	/**
	 *	SQL文の取得
	 */
	public String getQuery(){

		String retSql = "";
		// A new bean is built on each call, so name or flag changes made since the last query take
		// effect.
		SearchGroup searchGroup = createGroupSearchBean();
		retSql = searchGroup.getSearchQuery();

		return retSql;
	}

	/**
	 *	ログインユーザのグループ以下を対象にしたSQL文の取得
	 *	@param loginUser ログインユーザ
	 */
	public String getQuery(LoginUserEntity loginUser){

		return createGroupSearchBean().getSearchQuery(loginUser);
	}
	private SearchGroup createGroupSearchBean(){

		SearchGroup searchGroup = new SearchGroup();
		// admin_flag/group_flag select groups whose admin news goes to the security administrator
		// (admin_news='1') or to the group (admin_news='0').
		searchGroup.setAdmin_flag_N(String.valueOf(getAdminFlag()));
		searchGroup.setGroup_flag_N(String.valueOf(getGroupFlag()));
		searchGroup.setGroup_name(getGroupName());

		return searchGroup;
	}
	public void setGroupName(String group_name){
		this.group_name = group_name;
	}
	public String getGroupName(){
		return this.group_name;
	}
	public void setON2AdminFlag(){
		this.admin_flag = CHECK_ON;
	}
	public void setOFF2AdminFlag(){
		this.admin_flag = CHECK_OFF;
	}
	public int getAdminFlag(){
		return this.admin_flag;
	}
	public void setON2GroupFlag(){
		this.group_flag = CHECK_ON;
	}
	public void setOFF2GroupFlag(){
		this.group_flag = CHECK_OFF;
	}
	public int getGroupFlag(){
		return this.group_flag;
	}
	public void setAdminFlag(String admin_flag){
		if(admin_flag != null){
			// Only the exact string "1" turns the flag on; "0", "true" or null all leave it off.
			if(admin_flag.equals(Integer.toString(CHECK_ON))){
				setON2AdminFlag();
			}else{
				setOFF2AdminFlag();
			}
		}else{
			setOFF2AdminFlag();
		}
	}
	public void setGroupFlag(String group_flag){
		if(group_flag != null){
			if(group_flag.equals(Integer.toString(CHECK_ON))){
				setON2GroupFlag();
			}else{
				setOFF2GroupFlag();
			}
		}else{
			setOFF2GroupFlag();
		}
	}
}
