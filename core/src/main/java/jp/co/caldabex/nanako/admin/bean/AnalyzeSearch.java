package jp.co.caldabex.nanako.admin.bean;

import java.util.StringTokenizer;

import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.Utilities;

/**
 * Bean for the view for search all and counting query
 */
public class AnalyzeSearch {

	String strAnalyze_type = "";
	String strDisplay_number = "";
	String strDuplication_number = "";
	String strUser_Analyze_type = "";
	String strOutside_user = "";

	/**
	 * Client side setting name
	 * @return the anaType
	 */
	public String getAnalyzeType() {
		return strAnalyze_type;
	}

	/**
	 * Client side setting name
	 * @return the displayNum
	 */
	public String getDisplayNumber() {
		return strDisplay_number;
	}

	/**
	 * Client side setting name
	 * @return the dupliNam
	 */
	public String getDuplicationNumber() {
		return strDuplication_number;
	}

	/**
	 * Client side setting name
	 * @return the outsideUser
	 */
	public String getOutsideUser() {
		return strOutside_user;
	}

	/**
	 * Client side setting name
	 * @return the anaType
	 */
	public String getUserAnalyzeType() {
		return strUser_Analyze_type;
	}

	/**
	 * Client side setting name
	 * @param anaType the anaType to set
	 */
	public void setAnalyzeType(String anaType) {
		this.strAnalyze_type = anaType;
	}

	/**
	 * Client side setting name
	 * @param displayNumber the displayNumber to set
	 */
	public void setDisplayNumber(String displayNumber) {
		this.strDisplay_number = displayNumber;
	}

	/**
	 * Client side setting name
	 * @param duplicationNumber the duplicationNumber to set
	 */
	public void setDuplicationNumber(String duplicationNumber) {
		this.strDuplication_number = duplicationNumber;
	}

	/**
	 * Client side setting name
	 * @param outsideUser the outsideUser to set
	 */
	public void setOutsideUser(String outsideUser) {
		this.strOutside_user = outsideUser;
	}

	/**
	 * Client side setting name
	 * @param anaType the anaType to set
	 */
	public void setUserAnalyzeType(String anaType) {
		this.strUser_Analyze_type = anaType;
	}

	/**
	 * To create an aggregate query over the groups that use the password policy of groupID
	 * @return result of query
	 */
	public String getCountQuery(int groupID) {
		return getCountQuery(groupID, createPolicyGroupQuery(groupID));
	}

	/**
	 * To create aggregate query (for import and delete) over the groups that use the password
	 * policy of groupID
	 * @return result of query
	 */
	public String createFlagWhereQuery(int groupID) {
		return createFlagWhereQuery(groupID, createPolicyGroupQuery(groupID));
	}

	/**
	 * To create query for statistical result over the groups that use the password policy of
	 * groupID
	 * @return result of query
	 */
	public String getAnalyzeQuery(int groupID) {
		return getAnalyzeQuery(groupID, createPolicyGroupQuery(groupID));
	}

	/**
	 * The groups whose password policy is that of groupID, as a subquery for the inGroup
	 * argument. As in UserSearchList, the walk starts at the top groups and a group with
	 * POLICY_FLAG '1' takes its parent's policy; policies of group 100 or below are the common
	 * policy 0, which a groupID of 100 or below also stands for.
	 * @return subquery text (groupID is an int, so nothing needs escaping)
	 */
	private static String createPolicyGroupQuery(int groupID) {
		return "with recursive pg(GROUP_ID,POLICY_ID) as" +
				" (select GROUP_ID,GROUP_ID from groupmaster where PARENT_GROUP_ID is null" +
				" union all" +
				" select gm.GROUP_ID,case when gm.POLICY_FLAG = '1' then pg.POLICY_ID else gm.GROUP_ID end" +
				" from groupmaster as gm inner join pg on gm.PARENT_GROUP_ID = pg.GROUP_ID)" +
				" select GROUP_ID from pg where (case when POLICY_ID <= 100 then 0 else POLICY_ID end) = " +
				(groupID <= 100 ? 0 : groupID);
	}

	/**
	 * To create an aggregate query
	 * @return result of query
	 */
	public String getCountQuery(int groupID, String inGroup) {

		// User analyze type "0" counts every matching alias row; any other value counts each
		// distinct user, group and image once. A null type throws here.
		String anaType = getUserAnalyzeType();

		if (anaType.equals("0")) {
			return "select count(*) as COUNT from alias as a" +
							createWhereQuery(groupID, inGroup);
		}
		else {
			// The inner query keeps only user_id; the outer count then gives the number of
			// distinct user, group and image triples.
			return "select count(*) as COUNT from " +
					"(select user_id from alias" +
							createWhereQuery(groupID, inGroup) +
							" group by user_id,group_id,image)" +
					" as a";
		}
	}

	/**
	 * To create aggregate query (for import and delete)
	 * @return result of query
	 */
	public String createFlagWhereQuery(int groupID, String inGroup) {

		//create where of external user
		String outsideUsers = getOutsideUser();

		//create sql sentence
		StringBuffer sbTemp = new StringBuffer();
		sbTemp.append(" where delete_flag!='1'");

		// Group IDs up to 100 also match rows whose GROUP_ID is null; above 100 only the listed
		// groups match.
		if (groupID <= 100) {
			// inGroup is inserted as written, so it must already be a comma-separated list of IDs;
			// an empty list gives "in()".
			sbTemp.append(
					" and ((GROUP_ID in(" + inGroup + ") or (GROUP_ID is null))" +
					" )");
		} else {
			sbTemp.append(" and (GROUP_ID in(" + inGroup + "))");
		}

		//Outside users
		if (outsideUsers.length() != 0) {
			// CRLF is replaced before lone CR and LF so that one line break becomes one separator,
			// not two.
			outsideUsers = Utilities.substitute(outsideUsers, "\r\n", ";");
			outsideUsers = Utilities.substitute(outsideUsers, "\r",   ";");
			outsideUsers = Utilities.substitute(outsideUsers, "\n",   ";");

			// StringTokenizer skips empty tokens, so blank lines and repeated separators add no
			// condition.
			StringTokenizer stOutsideUser = new StringTokenizer(outsideUsers,";");
			String realrSeparator = Utils.getRelmeSeparator();
			while (stOutsideUser.hasMoreTokens()) {
				String strToken = stOutsideUser.nextToken();
				// Each entry names a login ID and a group split by the realm separator; the user
				// ID is escaped, the group is an int.
				String strUserId= Utils.convLoginID(strToken, realrSeparator);
				int iGroupId	= Utils.convGroupID2(strToken, realrSeparator);
				sbTemp.append(" and");
				sbTemp.append(" not (USER_ID = '");
				sbTemp.append(Utilities.SQLEscape(strUserId));
				sbTemp.append("'");
				sbTemp.append(" and");
				// An entry with group up to 100 excludes that user in every group up to 100 and in
				// null groups, not only the one given.
				if (iGroupId <= 100) {
					sbTemp.append(" ( GROUP_ID");
					sbTemp.append(" <= 100 or GROUP_ID ISNULL )");
				} else {
					sbTemp.append(" GROUP_ID = ");
					sbTemp.append(iGroupId);
					sbTemp.append(" and GROUP_ID NOTNULL");
				}
				sbTemp.append(")");
			}
		}
		return sbTemp.toString();
	}

	/**
	 * To create aggregate query (where clause)
	 * @return result of query
	 */
	private String createWhereQuery(int groupID, String inGroup) {

		//create where of external user
		String outsideUsers = getOutsideUser();

		//create sql sentence
		StringBuffer sbTemp = new StringBuffer();
		// Each branch starts with a condition, so the leading " where" always has a predicate
		// after it.
		sbTemp.append(" where");

		String anaType = getUserAnalyzeType();

		if (groupID <= 100) {
			// Type "0" queries alias under alias "a" and needs the prefix; the other type is a
			// subquery with no alias yet.
			if (anaType.equals("0")) {
				sbTemp.append(
						" a.delete_flag!='1' and a.pw_change!='9' and (a.group_id in (" + inGroup + ")" +
						" or (group_id is null)) ");
			}
			else {
				sbTemp.append(
						" delete_flag!='1' and pw_change!='9' and (group_id in (" + inGroup + ")" +
						" or (group_id is null)) ");
			}
		} else {
			if (anaType.equals("0")) {
				sbTemp.append(" a.delete_flag!='1' and a.pw_change!='9' and a.group_id in ("+inGroup +")");
			}
			else {
				sbTemp.append(" delete_flag!='1' and pw_change!='9' and group_id in ("+inGroup+")");
			}
		}

		//Outside users
		if (outsideUsers.length() != 0) {
			outsideUsers = Utilities.substitute(outsideUsers, "\r\n", ";");
			outsideUsers = Utilities.substitute(outsideUsers, "\r",   ";");
			outsideUsers = Utilities.substitute(outsideUsers, "\n",   ";");

			StringTokenizer stOutsideUser = new StringTokenizer(outsideUsers,";");
			String realrSeparator = Utils.getRelmeSeparator();
			while (stOutsideUser.hasMoreTokens()) {
				String strToken = stOutsideUser.nextToken();
				String strUserId= Utils.convLoginID(strToken, realrSeparator);
				int iGroupId	= Utils.convGroupID2(strToken, realrSeparator);
				sbTemp.append(" and");
				sbTemp.append(" not ((USER_ID = '");
				sbTemp.append(Utilities.SQLEscape(strUserId));
				sbTemp.append("')");
				sbTemp.append(" and");
				sbTemp.append(" (GROUP_ID");
				// A group up to 100 excludes the user in every group up to 100 and in null
				// groups; above 100 an exact match.
				if (iGroupId <= 100)
					sbTemp.append(" <= 100 or GROUP_ID is null)");
				else
					sbTemp.append("=" + iGroupId + ")");
				sbTemp.append(")");
			}
		}
		return sbTemp.toString();
	}

	/**
	 * To create query for statistical result
	 * @return result of query
	 */
	public String getAnalyzeQuery(int groupID, String inGroup) {

		StringBuffer sbQuery = new StringBuffer();

		StringBuffer sbSelect = new StringBuffer();

		StringBuffer sbFromStatic = new StringBuffer();
		StringBuffer sbFromDynamic = new StringBuffer();

		StringBuffer sbGroupby = new StringBuffer();
		StringBuffer sbOrderby = new StringBuffer();

		//create sentence of select
		sbSelect.append("select a.image as IMAGE, p.image as IMP_IMAGE, count(*) as COUNT");

		//create all of from except the immediate part
		sbFromStatic.append(
			" left outer join (select image from prohibition_image where ");
		sbFromStatic.append("group_id = ");
		sbFromStatic.append(groupID);
		sbFromStatic.append(") as p on ( a.image = p.image)");


		//create sentence of group by
		sbGroupby.append(" group by a.image,p.image");

		//create sentence of order by
		sbOrderby.append(" order by COUNT DESC");

		String anaType = getUserAnalyzeType();

		//count every alias row
		if (anaType.equals("0")) {
			sbFromDynamic.append(" from alias as a");
			sbFromDynamic.append(sbFromStatic.toString());
			sbFromDynamic.append(createWhereQuery(groupID, inGroup));
		}
		//count each user, group and image once
		else {
			sbFromDynamic.append(" from (select image from alias");
			sbFromDynamic.append(createWhereQuery(groupID, inGroup));
			// Grouping by user, group and image makes each combination count once in the outer
			// count(*).
			sbFromDynamic.append(" group by user_id,group_id,image )");
			sbFromDynamic.append(" as a");
			sbFromDynamic.append(sbFromStatic.toString());
		}

		sbQuery.append(sbSelect.toString());
		sbQuery.append(sbFromDynamic.toString());
		sbQuery.append(sbGroupby.toString());
		sbQuery.append(sbOrderby.toString());

		return sbQuery.toString();
	}
}
