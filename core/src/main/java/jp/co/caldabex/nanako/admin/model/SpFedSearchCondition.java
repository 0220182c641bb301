/*
 * Holds the search criteria for records joined from sp_federation and sp_info, and turns them into
 * SQL text. getSql4Spfederation builds a sorted, optionally paged row query, and
 * getSqlCnt4Spfederation builds a count query with the same WHERE filters. Text criteria pass
 * through getSqlLike, which escapes LIKE characters and turns '*' into '%'. Id lists pass through
 * getSqlIdList, which replaces anything that is not a comma-separated list of digits with NULL.
 * Sort column and direction are checked against fixed sets with USER_ID and ASC as fallbacks, and
 * several fields are only stored and returned, never read by either query.
 */
package jp.co.caldabex.nanako.admin.model;

import java.io.Serializable;

import jp.co.caldabex.util.Utilities;

public class SpFedSearchCondition extends Model implements Serializable
{	
	private String user_id = "";
	private String sp_name = "";
	private int sp_federation_no = 0;
	private int sp_id = 0;
	private String str_sp_id = "";
	private String federation_type = "";
	private String federation_value = "";
	/**
	 * Must name one of the columns accepted in getSql4Spfederation; any other value silently falls
	 * back to USER_ID.
	 */
	private String sortkey = "USER_ID";
	private String order = "ASC";
	/**
	 * 0 or below means the query gets no OFFSET clause; data_limit below works the same way with
	 * LIMIT.
	 */
	private int data_offset = 0;
	private int data_limit = 0;
	private String str_status = "";
	private int updateLineNo = 0;
	/**
	 * Comma-separated group ids, for example "101, 102", fed into an IN clause after the check in
	 * getSqlIdList.
	 */
	private String groupIds = "";
	private int search_groupId = 0;

	/**
	 * Defaults to all groups selected; neither switch is read when the SQL is built.
	 */
	private boolean switch_all_group = true; 
	private boolean switch_user_group = false;
	public static final String SWITCH_USER_GROUP_ALL = "all";
	public static final String SWITCH_USER_GROUP_SELECT = "select";

	public SpFedSearchCondition(){
		
	}
	
	public String getSql4Spfederation(){
		StringBuilder sbSql = new StringBuilder();

		sbSql.append(" SELECT sf.sp_federation_no,sf.sp_id,si.sp_name,sf.user_id,sf.federation_type,sf.federation_value,sf.group_id ");
        sbSql.append("   FROM sp_federation sf, sp_info si ");
        sbSql.append("  WHERE sf.sp_id = si.sp_id ");
		// An empty or null criterion gives "", which skips its clause entirely, so unset fields
		// place no restriction on the query.
		String chg_str = getSqlLike(user_id);
		if ( ! chg_str.equals("") ) {
			sbSql.append(" AND sf.user_id LIKE '");
			sbSql.append(chg_str);
			sbSql.append("' ");
		}
		chg_str = getSqlLike(sp_name);
		if ( ! chg_str.equals("") ) {
			sbSql.append(" AND si.sp_name LIKE '");
			sbSql.append(chg_str);
			sbSql.append("' ");
		}
        // A list that fails the digit check becomes "IN (NULL)", which matches no rows instead of
        // breaking the statement, for example "1;2" yields no results.
        chg_str = getSqlIdList(groupIds);
        if ( ! chg_str.equals("") ) {
            sbSql.append(" AND sf.group_id IN (");
            sbSql.append(chg_str);
            sbSql.append(") ");
        }
        chg_str = getSqlIdList(str_sp_id);
        if ( ! chg_str.equals("") ) {
            sbSql.append(" AND si.sp_id in (");
            sbSql.append(chg_str);
            sbSql.append(") ");
        }
		// 0, the default, disables this filter; only a positive number restricts the search to one
		// record.
		if ((sp_federation_no) > 0){
			sbSql.append(" AND sf.sp_federation_no = ");
			sbSql.append(Integer.toString(sp_federation_no));
		}
		
		sbSql.append(" ORDER BY ");
		chg_str = getLowerStr(sortkey);
		// The check is case-insensitive but the original text is appended, so "SP_NAME" is used as
		// written, while null or "foo" gives USER_ID.
		if (chg_str.equals("sp_federation_no") || chg_str.equals("sp_id") || chg_str.equals("sp_name") || 
            chg_str.equals("user_id") || chg_str.equals("group_id") || chg_str.equals("federation_type") || 
            chg_str.equals("federation_value")){
			sbSql.append(sortkey);
		}else{
			sbSql.append("USER_ID");
		}
		sbSql.append(" ");
		chg_str = getLowerStr(order);
		// "Desc" passes as "desc" and is appended as "Desc"; anything else, including null,
		// becomes ASC.
		if (chg_str.equals("asc") || chg_str.equals("desc")){
			sbSql.append(order);
		}else{
			sbSql.append("ASC");
		}
		
		// OFFSET is emitted before LIMIT, and each is added only when positive, so offset 20 with
		// limit 0 pages from row 20 without a row cap.
		if ((data_offset) > 0){
			sbSql.append(" OFFSET ");
			sbSql.append(Integer.toString(data_offset));
		}
		if ((data_limit) > 0){
			sbSql.append(" LIMIT ");
			sbSql.append(Integer.toString(data_limit));
		}
		return sbSql.toString();
	}

	/**
	 * Repeats the WHERE filters of getSql4Spfederation without ORDER BY or paging, so the count
	 * covers all matching rows, not one page; a change to either filter set must be made in both
	 * methods.
	 */
	public String getSqlCnt4Spfederation(){
		StringBuilder sbSql = new StringBuilder();
		
		sbSql.append(" SELECT COUNT(1) AS cnt ");
        sbSql.append("   FROM sp_federation sf, sp_info si ");
        sbSql.append("  WHERE sf.sp_id = si.sp_id ");
        String chg_str = getSqlLike(user_id);
        if (!chg_str.equals("")){
            sbSql.append(" AND sf.user_id LIKE '");
            sbSql.append(chg_str);
            sbSql.append("' ");
        }
        chg_str = getSqlLike(sp_name);
        if ( ! chg_str.equals("") ) {
            sbSql.append(" AND si.sp_name LIKE '");
            sbSql.append(chg_str);
            sbSql.append("' ");
        }
        chg_str = getSqlIdList(groupIds);
        if ( ! chg_str.equals("") ) {
            sbSql.append(" AND sf.group_id IN (");
            sbSql.append(chg_str);
            sbSql.append(") ");
        }
        chg_str = getSqlIdList(str_sp_id);
        if ( ! chg_str.equals("") ) {
            sbSql.append(" AND si.sp_id in (");
            sbSql.append(chg_str);
            sbSql.append(") ");
        }
		if ((sp_federation_no) > 0){
			sbSql.append(" AND sf.sp_federation_no = ");
			sbSql.append(Integer.toString(sp_federation_no));
		}
		return sbSql.toString();
	}
	
	/*
	 * ワイルドカード（'*'）を有効にする。 
	 * @param String key
	 * @return String
	 */
	private String getSqlLike(String key){
		// Null and empty both return "", which the query builders treat as "no filter".
		String temp = "";
		
		if (key == null || key.equals(""))
			return temp;

		// Backslashes are doubled before the '_' and '%' escapes add their own backslashes, so
		// those are not doubled again. '*' is turned into '%' last so the new wildcard is not
		// escaped. For example "ab*" becomes "ab%".
		temp = Utilities.SQLEscape(key);
		temp = Utilities.substitute(temp,"\\","\\\\");
		temp = Utilities.substitute(temp,"_","\\\\_");
		temp = Utilities.substitute(temp,"%","\\\\%");
		temp = Utilities.substitute(temp,"*","%");
		return temp;
	}
	
	/*
	 * IN句用の数値リスト。数値リスト以外は一致しない NULL にする。
	 * @param String key
	 * @return String
	 */
	private String getSqlIdList(String key){
		// The value goes through getSqlLike first, so a '*' in an id list becomes '%' and then
		// fails the digit pattern, giving NULL.
		String temp = getSqlLike(key);
		// The pattern allows spaces around each number and between commas, for example " 3 ,4"
		// passes, while "3," or "a" does not.
		if (!temp.equals("") && !temp.matches("\\s*[0-9]+\\s*(,\\s*[0-9]+\\s*)*"))
			temp = "NULL";
		return temp;
	}
	
	/*
	 * 小文字変換
	 * @param String key
	 * @return String
	 */
	private String getLowerStr(String key){
		String temp = "";
		
		if (key == null || key.equals(""))
			return temp;

		temp = key.toLowerCase();
		return temp;
	}
	
	//セット・ゲット関連
	public void setUserID(String user_id) {
		this.user_id = user_id;
	}
	public String getUserID() {
		return this.user_id;
	}

	public void setSPName(String sp_name) {
		this.sp_name = sp_name;
	}
	public String getSPName() {
		return this.sp_name;
	}
	
	public void setSPFederationNo(int spfederation_no){
		this.sp_federation_no	= spfederation_no;
	}
	public int getSPFederationNo(){
		return this.sp_federation_no;		
	}
	
	public String getSortkey() {
		return sortkey;
	}
	
	public String getOrder() {
		return order;
	}
	
	public void setSortkey(String sortkey) {
		this.sortkey = sortkey;
	}
	
	public void setOrder(String order) {
		this.order = order;
	}
	
	public void setSPId(int sp_id) {
		this.sp_id = sp_id;
	}
	
	public int getSPId() {
		return this.sp_id;
	}
	
    public void setStrSPId(String str_sp_id) {
        this.str_sp_id = str_sp_id;
    }
    
    public String getStrSPId() {
        return this.str_sp_id;
    }
    
	public void setSPFederationType(String sp_federation_type)
	{
		this.federation_type = sp_federation_type;
	}	
	public String getSPFederationType()
	{
		return this.federation_type;
	}	
	
	public void setSPFederationValue(String federation_value)
	{
		this.federation_value = federation_value;
	}	
	public String getSPFederationValue()
	{
		return this.federation_value;
	}
	public void setDataOffset(int data_offset){
		this.data_offset	= data_offset;
	}
	
	public int getDataOffset(){
		return this.data_offset;
	}

	public void setDataLimit(int data_limit){
		this.data_limit	= data_limit;
	}
	
	public int getDataLimit(){
		return this.data_limit;
	}
	
	public void setStatus(String status){
		this.str_status = status;
	}
	
	public String getStatus(){
		return this.str_status;
	}
	
	public void setUpdateLineNo(int updateLine){
		this.updateLineNo = updateLine;
	}
	
	public int getUpdateLineNo(){
		return this.updateLineNo;
	}

    public void setGroupID(String groupIds){
        this.groupIds = groupIds;
    }
    
    public String getGroupID(){
        return this.groupIds;
    }
	
    public void setSerchGroupID(int search_groupId){
        this.search_groupId = search_groupId;
    }
    
    public int getSerchGroupID(){
        return this.search_groupId;
    }

    
	public boolean isSwitch_all_group() {
		return switch_all_group;
	}

	public void setSwitch_all_group(boolean value) {
		this.switch_all_group = value;
	}

	public boolean isSwitch_user_group() {
		return switch_user_group;
	}

	public void setSwitch_user_group(boolean value) {
		this.switch_user_group = value;
	}
	
	
}
