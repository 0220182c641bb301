/*
 * Cached query beans over the NEWS table in nanakodb, where each constructor fixes the SELECT it
 * runs. The four extra fields are only set and read through their accessors; the query does not
 * fill them.
 */
package jp.co.caldabex.nanako.admin.bean;

import jp.co.caldabex.framework.entity.CachedBean;

public class News extends CachedBean{
	
	private String checked_News_ID;
	private String group_ID;
	private String admin_News;
	private String group_Name;
	
public News() throws Exception{
	//GROUP_IDが未設定のお知らせを取得
	super("nanakodb",
			"SELECT NEWS_GROUP,GROUP_ID,NEWS_TITLE,NEWS_COMMENT1 " +
			"FROM NEWS " +
			"WHERE GROUP_ID is null ");
}
	/**
	 * A trimmed value of digits with an optional minus, e.g. " 12 ", becomes WHERE GROUP_ID = 12
	 * ordered by NEWS_GROUP; any other text is run unchanged as the query. Digits beyond int range
	 * match the pattern but make parseInt throw, and null throws on trim.
	 */
	public News(String group_id) throws Exception{
	//条件ありConstructor// グループID（数字）のほか、呼び出し元（NewsList、NewsInput、NewsDelete）が作るSELECT文も受け付ける
	super("nanakodb",
			group_id.trim().matches("-?\\d+") ?
			"SELECT NEWS_GROUP,NEWS_TITLE,NEWS_COMMENT1, NEWS_COMMENT2,NEWS_COMMENT3,NEWS_COMMENT4,NEWS_COMMENT5,NEWS_COMMENT6 " +
			"FROM NEWS " +
			"WHERE GROUP_ID = "+Integer.parseInt(group_id.trim())+ " ORDER BY NEWS_GROUP" : group_id);
	}
	/**
	 * Both arguments must parse as int, otherwise NumberFormatException is thrown before any query
	 * runs.
	 */
	public News(String newsGroup, String groupID) throws Exception{
	//条件ありコンストラクタ2
		super("nanakodb",
				"SELECT NEWS_GROUP,NEWS_TITLE,NEWS_COMMENT1,NEWS_COMMENT2," +
				"NEWS_COMMENT3,NEWS_COMMENT4,NEWS_COMMENT5,NEWS_COMMENT6 " +
				"FROM NEWS " +
				"WHERE NEWS_GROUP = "+Integer.parseInt(newsGroup)+" AND "+
				"GROUP_ID = "+Integer.parseInt(groupID));
	}
	/**
	 * An ID that was never set reads as "0" rather than null.
	 */
	public String getChecked_News_ID(){
		if(checked_News_ID!=null){
			return this.checked_News_ID;
		}
		else
			return "0";
	}

	public void setChecked_News_ID(String str){
this.checked_News_ID=str;
	}
	public String getGroup_ID(){
		return this.group_ID;
		}
	public void setGroup_ID(String str){
		this.group_ID=str;
		}
	public String getAdmin_News(){
		return this.admin_News;
		}
	public void setAdmin_News(String str){
		this.admin_News=str;
		}
	public String getGroup_Name(){
		return this.group_Name;
		}
	public void setGroup_Name(String str){
		this.group_Name=str;
		}
}
