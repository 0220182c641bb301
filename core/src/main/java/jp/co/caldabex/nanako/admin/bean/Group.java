/*
 * Group loads rows from groupmaster through the CachedBean base class and turns them into admin
 * model groups, option tags and name or realm lookups. Each constructor builds one SQL statement,
 * which is a single group, a search condition, a realm, or a recursive walk down the
 * parent_group_id hierarchy, and hands it with a database name or connection to the base class.
 * The readers then move the shared cursor with beforeFirst, next or first. Most of them rewind
 * before scanning, but the two single-row getSelectOption methods read whatever row is current.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.admin.model.GroupSearchCondition;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

public class Group extends CachedBean {
	/**
	 * Loaded once when the class is initialised; it translates group names in the single-row
	 * getSelectOption methods and supplies the lb.adminGrp and lb.auditGrp labels.
	 */
	static ResourceBundle rbGrp = ResourceBundle.getBundle("group", Utilities.getAdminLocale());

	/**
	 * Skips deleted groups and IDs below 100; SORT_GROUP_NAME maps group 100 to an empty string so
	 * that group sorts ahead of the named ones.
	 */
	public	static final String GET_NASINFO_SQL = 
			"select GROUP_ID,GROUP_NAME,NEWS_GROUP,ADMIN_NEWS,OLD_ADMIN_NEWS,MAX_USER,REALM," +
				 "CASE WHEN GROUP_ID=100 THEN '' ELSE GROUP_NAME END AS SORT_GROUP_NAME from groupmaster where DELETE_FLAG!='1' and GROUP_ID >= 100 order by SORT_GROUP_NAME;";
	/**
	 * Loads every non-deleted group ordered by name, then ID; the result lacks OLD_ADMIN_NEWS,
	 * POLICY_FLAG and PARENT_GROUP_ID, so readers that need those columns need another
	 * constructor.
	 */
	public Group() throws Exception {
		super("nanakodb", "select GROUP_ID,GROUP_NAME,NEWS_GROUP,ADMIN_NEWS,MAX_USER,REALM from groupmaster where (DELETE_FLAG!='1') order by GROUP_NAME, GROUP_ID");
	}

	public Group(String sqlStrings) throws Exception {
		super("nanakodb", sqlStrings);
	}

	/** Constructor for a specific group */
	public Group(String group_ID, String dummy) throws Exception {
		// The ID passes through toGroupIdLiteral first, so non-numeric text throws
		// NumberFormatException before any query runs; the unused second parameter only keeps this
		// signature apart from Group(String).
		super("nanakodb", "select GROUP_ID,GROUP_NAME,NEWS_GROUP,ADMIN_NEWS,OLD_ADMIN_NEWS,MAX_USER,REALM,POLICY_FLAG,PARENT_GROUP_ID from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID=" + toGroupIdLiteral(group_ID) + ")");
	}

	/** Constructor for a specific group, on the given connection */
	public Group(Connection connNanakoDB, String group_ID, String dummy) throws Exception {
		super(connNanakoDB, "select GROUP_ID,GROUP_NAME,NEWS_GROUP,ADMIN_NEWS,OLD_ADMIN_NEWS,MAX_USER,REALM,POLICY_FLAG,PARENT_GROUP_ID from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID=" + toGroupIdLiteral(group_ID) + ")");
	}

	/** Runs the given SQL on the given connection */
	public Group(Connection connNanakoDB, String sqlStrings) throws Exception {
		super(connNanakoDB, sqlStrings);
	}

	/**
	 * Converts an ID string into a numeric SQL literal: " 007 " becomes "7". Null becomes the
	 * literal null, and GROUP_ID=null matches no row in SQL.
	 */
	private static String toGroupIdLiteral(String group_ID) {
		if (group_ID == null) {
			return "null";
		}
		return String.valueOf(Long.parseLong(group_ID.trim()));
	}

	public Group(LoginUserEntity loginUser, GroupSearchCondition groupSearchCond) throws Exception {
		// The query comes entirely from GroupSearchCondition for this login user; getList reads
		// its columns, including LV.
		super("nanakodb", groupSearchCond.getQuery(loginUser));
	}

	public Group(Connection connNanakoDB, LoginUserEntity loginUser, GroupSearchCondition groupSearchCond) throws Exception {
		super(connNanakoDB, groupSearchCond.getQuery(loginUser));
	}

	public Group(jp.co.caldabex.nanako.admin.model.Group group) throws Exception {
		super("nanakodb", "select GROUP_ID,GROUP_NAME,NEWS_GROUP,ADMIN_NEWS,OLD_ADMIN_NEWS,MAX_USER,REALM,POLICY_FLAG,PARENT_GROUP_ID from groupmaster where (DELETE_FLAG!='1') and (GROUP_ID=" + group.getGroupID() + ")");
	}

	/** Walks the hierarchy below the group, tracking where max_user is set, and runs strSelect on it */
	public Group(int group_ID, String strSelect, String dummy2) throws Exception {
		// The anchor row is group_ID itself, with both tracking columns set to it. Each child
		// takes its own ID as max_user_parent when its max_user is non-zero, and as
		// max_user_source when it is zero; otherwise it inherits the parent's value. Example: root
		// 200 with max_user 50, child 201 with 0 gives (200, 201), and grandchild 202 with 10
		// gives (202, 201). Deleted children and their subtrees are never reached. strSelect must
		// be a complete SELECT over group_hierarchy.
		super("nanakodb", "WITH RECURSIVE group_hierarchy AS ("
				+"SELECT group_id, max_user, parent_group_id, group_id AS max_user_parent, group_id AS max_user_source FROM groupmaster WHERE  group_id="+group_ID
				+" UNION ALL"
				+" SELECT gm.group_id, gm.max_user, gm.parent_group_id," 
				+" (CASE WHEN gm.max_user!=0 THEN gm.group_id ELSE max_user_parent END) AS max_user_parent,"
				+" (CASE WHEN gm.max_user=0 THEN gm.group_id ELSE max_user_parent END)  AS max_user_source"
				+" FROM groupmaster gm"
				+" INNER JOIN group_hierarchy gh"
				+" ON (gh.group_id = gm.parent_group_id)"
				+" WHERE gm.delete_flag!='1') "+ strSelect); 
	}

	/** Loads the group and all its descendants with their hierarchy level */
	public Group(int group_ID) throws Exception {
		// LV is 1 for the starting group and grows by 1 per generation, and rows come back ordered
		// by level and then name. This is the column set getGroupModelHierarchyMapLV expects.
		super("nanakodb",  "WITH RECURSIVE group_hierarchy(group_id, group_name, max_user, news_group, admin_news, old_admin_news,realm, policy_flag, parent_group_id,LV) AS ( SELECT group_id, group_name, max_user, news_group, admin_news, old_admin_news, realm, policy_flag, parent_group_id,1 FROM groupmaster WHERE group_id = " + group_ID + " UNION ALL" +
						" SELECT gm.group_id, gm.group_name, gm.max_user, gm.news_group, gm.admin_news, gm.old_admin_news, gm.realm, gm.policy_flag, gm.parent_group_id,gh.LV+1" +
						" FROM groupmaster gm" +
						" INNER JOIN group_hierarchy gh" +
						" ON ( gm.parent_group_id = gh.group_id)" +
				  		" WHERE gm.delete_flag!='1')" +
				  		" select group_id,group_name,max_user,news_group,admin_news,old_admin_news,realm,parent_group_id,policy_flag,lv FROM group_hierarchy order by lv,group_name;");
	}

	/** Loads the group hierarchy with the group each policy is inherited from, filtered by sql */
	public Group(int group_id, String sql) throws Exception {
			// policy_parent starts as the root's own ID. A child whose policy_flag is not '1'
			// becomes its own policy_parent, and one with '1' inherits its parent's. Example:
			// under root 300, child 301 with '1' gives 300 and child 302 with '0' gives 302. The
			// sql text sits between FROM and ORDER BY, so it must be empty or a WHERE clause. LV
			// orders the rows but is not selected.
			super("nanakodb",
				"WITH RECURSIVE group_hierarchy AS ("
				+"SELECT group_id, group_name, max_user, news_group, admin_news, old_admin_news, realm, parent_group_id, policy_flag,"
				+"CAST(group_id As integer) AS policy_parent, 1 AS LV FROM groupmaster WHERE  group_id="+group_id+""
				+" UNION ALL "
				+"SELECT gm.group_id, gm.group_name, gm.max_user, gm.news_group, gm.admin_news, gm.old_admin_news, gm.realm, gm.parent_group_id, gm.policy_flag,"
				+"CAST((CASE WHEN gm.policy_flag !='1' THEN gm.group_id ELSE policy_parent END) AS integer) AS policy_parent,"
				+" gh.LV+1 FROM groupmaster gm "
				+"INNER JOIN group_hierarchy gh "
				+"ON (gh.group_id = gm.parent_group_id) "
				+"WHERE gm.delete_flag!='1' "
				+")"
				+"SELECT group_id, group_name,max_user,news_group,admin_news,old_admin_news,realm, parent_group_id, policy_flag,policy_parent from group_hierarchy "+sql+" order by lv,group_name");
	}

	/**
	 * Adds one model per row to the gModelHierarchyMap field and returns that same map, so
	 * repeated calls and the API and LV variants all fill one shared map. A repeated ID keeps its
	 * first position but takes the latest values.
	 */
	public LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> getGroupModelHierarchyMap() throws SQLException {
        this.beforeFirst();
    	while (this.next()) {
    		int groupID = this.getInt("group_id");
    		jp.co.caldabex.nanako.admin.model.Group mGroup = new jp.co.caldabex.nanako.admin.model.Group(groupID);
    		mGroup.setGroupNameSelect(this.getString("GROUP_NAME"), groupID);
    		mGroup.setMaxUser(this.getInt("MAX_USER"));
    		mGroup.setGroupNews(this.getInt("NEWS_GROUP"));
    		mGroup.setAdminNews(this.getInt("ADMIN_NEWS"));
    		mGroup.setOldAdminNews(this.getInt("OLD_ADMIN_NEWS"));
    		mGroup.setFullRealm(this.getString("REALM"));
            mGroup.setPolicyFlag(this.getInt("POLICY_FLAG"));
            mGroup.setParentGroupID(this.getInt("PARENT_GROUP_ID"));

    		gModelHierarchyMap.put(groupID, mGroup);
    	}
    	return gModelHierarchyMap;
    }

	/**
	 * Same as getGroupModelHierarchyMap, except the name goes through setGroupName rather than
	 * setGroupNameSelect.
	 */
	public LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> getGroupModelHierarchyMapAPI() throws SQLException {
        this.beforeFirst();
    	while (this.next()) {
    		int groupID = this.getInt("group_id");
    		jp.co.caldabex.nanako.admin.model.Group mGroup = new jp.co.caldabex.nanako.admin.model.Group(groupID);
    		mGroup.setGroupName(this.getString("GROUP_NAME"));
    		mGroup.setMaxUser(this.getInt("MAX_USER"));
    		mGroup.setGroupNews(this.getInt("NEWS_GROUP"));
    		mGroup.setAdminNews(this.getInt("ADMIN_NEWS"));
    		mGroup.setOldAdminNews(this.getInt("OLD_ADMIN_NEWS"));
       		mGroup.setFullRealm(this.getString("REALM"));
            mGroup.setPolicyFlag(this.getInt("POLICY_FLAG"));
            mGroup.setParentGroupID(this.getInt("PARENT_GROUP_ID"));

    		gModelHierarchyMap.put(groupID, mGroup);
    	}
    	return gModelHierarchyMap;
    }

	/**
	 * Also reads LV, so the result must select it, as Group(int) does.
	 */
	public LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> getGroupModelHierarchyMapLV() throws SQLException {
        this.beforeFirst();
    	while (this.next()) {
    		int groupID = this.getInt("group_id");
    		jp.co.caldabex.nanako.admin.model.Group mGroup = new jp.co.caldabex.nanako.admin.model.Group(groupID);
    		mGroup.setGroupNameSelect(this.getString("GROUP_NAME"), groupID);
    		mGroup.setMaxUser(this.getInt("MAX_USER"));
    		mGroup.setGroupNews(this.getInt("NEWS_GROUP"));
    		mGroup.setAdminNews(this.getInt("ADMIN_NEWS"));
    		mGroup.setOldAdminNews(this.getInt("OLD_ADMIN_NEWS"));
    		mGroup.setFullRealm(this.getString("REALM"));
      mGroup.setPolicyFlag(this.getInt("POLICY_FLAG"));
      mGroup.setParentGroupID(this.getInt("PARENT_GROUP_ID"));

      mGroup.setHierarchyLevel(this.getInt("LV"));
    		gModelHierarchyMap.put(groupID, mGroup);
    		
    	}
    	return gModelHierarchyMap;
    }

	/**
	 * Reads only the first row, which suits the single-group constructors; OLD_ADMIN_NEWS is not
	 * copied.
	 */
	public jp.co.caldabex.nanako.admin.model.Group get() throws SQLException, CommonException {
    	this.first();
    	int groupID = this.getInt("GROUP_ID");
    	jp.co.caldabex.nanako.admin.model.Group group = new jp.co.caldabex.nanako.admin.model.Group(groupID);
    	group.setGroupName(this.getString("GROUP_NAME"));
    	group.setGroupNews(this.getInt("NEWS_GROUP"));
    	group.setMaxUser(this.getInt("MAX_USER"));
    	group.setAdminNews(this.getInt("ADMIN_NEWS"));
    	group.setParentGroupID(this.getInt("PARENT_GROUP_ID"));
    	group.setPolicyFlag(this.getInt("POLICY_FLAG"));
    	String dbRealm = this.getString("REALM");
    	String realm = "";
    	// A group added without a realm (GroupCtl without the APE licence) stores NULL.
    	int i =  dbRealm == null ? -1 : dbRealm.lastIndexOf(Utilities.getUserProperty("realmDelimiter"));
    	// If the delimiter were "/", a stored realm "top/sub" would give i=3 and a realm of "sub".
    	// A realm without the delimiter is kept whole, and a NULL realm stays null.
    	if (i!=-1) {
    		realm = dbRealm.substring(i+1);
    	} else {
    		realm = dbRealm;
    	}
    	group.setFullRealm(dbRealm);
    	group.setRealm(realm);	// 上位グループを含めたレルムから上位階層を含まないレルムへ
    	return group;
	}

	/**
	 * 検索結果（GroupSearchCondition.getQueryの列）をグループモデルのリストにして返す。
	 * 各グループにはグループ管理者・一般メンバーのリストを付ける。setGroupManager/setGroupMemberで
	 * 設定済みのマップがあればそれを使い、なければusermaster・lock_infoから読み込む。
	 * @return model.Groupのリスト（検索結果の順）
	 */
	public List<jp.co.caldabex.nanako.admin.model.Group> getList() throws Exception {
		// Insertion order keeps the search order; a repeated GROUP_ID keeps its first position
		// with the last row's values.
		LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> hmgroup =
			new LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group>();
		String realmDelimiter = Utilities.getUserProperty("realmDelimiter");

		this.beforeFirst();
		while (this.next()) {
			int groupID = this.getInt("GROUP_ID");
			jp.co.caldabex.nanako.admin.model.Group mGroup = new jp.co.caldabex.nanako.admin.model.Group(groupID);
			mGroup.setGroupName(this.getString("GROUP_NAME"));
			mGroup.setMaxUser(this.getInt("MAX_USER"));
			mGroup.setGroupNews(this.getInt("NEWS_GROUP"));
			mGroup.setAdminNews(this.getInt("ADMIN_NEWS"));
			mGroup.setOldAdminNews(this.getInt("OLD_ADMIN_NEWS"));
			mGroup.setPolicyFlag(this.getInt("POLICY_FLAG"));
			mGroup.setParentGroupID(this.getInt("PARENT_GROUP_ID"));
			mGroup.setHierarchyLevel(this.getInt("LV"));
			String dbRealm = this.getString("REALM");
			mGroup.setFullRealm(dbRealm);
			// 上位グループを含めたレルムから上位階層を含まないレルムへ
			if (dbRealm != null && realmDelimiter != null && realmDelimiter.length() != 0
					&& dbRealm.lastIndexOf(realmDelimiter) != -1) {
				mGroup.setRealm(dbRealm.substring(dbRealm.lastIndexOf(realmDelimiter) + realmDelimiter.length()));
			} else {
				mGroup.setRealm(dbRealm);
			}
			hmgroup.put(groupID, mGroup);
		}

		// Manager and member lists are loaded only when at least one group was found and neither
		// map was set by the caller. The loaded maps stay in the fields and are reused by later
		// calls.
		if (!hmgroup.isEmpty() && hmGroupManager.isEmpty() && hmGroupMember.isEmpty()) {
			UserGroupList userGroupList = new UserGroupList(hmgroup);
			hmGroupManager = userGroupList.getGroupManagerList();
			hmGroupMember = userGroupList.getGroupMemberList();
		}

		List<jp.co.caldabex.nanako.admin.model.Group> list = new ArrayList<jp.co.caldabex.nanako.admin.model.Group>();
		for (jp.co.caldabex.nanako.admin.model.Group mGroup : hmgroup.values()) {
			// Each model gets its own copy of the list; a group missing from a map keeps whatever
			// list the model starts with.
			List<User> managers = hmGroupManager.get(mGroup.getGroupID());
			if (managers != null) {
				mGroup.setGroupManagerList(new ArrayList<User>(managers));
			}
			List<User> members = hmGroupMember.get(mGroup.getGroupID());
			if (members != null) {
				mGroup.setGroupMemberList(new ArrayList<User>(members));
			}
			list.add(mGroup);
		}
		return list;
	}

	public static String getRealmSql(String realm){
		// The realm is escaped with Utilities.SQLEscape and quoted; pass the text to Group(String)
		// to run it.
		return "select GROUP_ID,GROUP_NAME,NEWS_GROUP,ADMIN_NEWS,OLD_ADMIN_NEWS,MAX_USER,REALM,POLICY_FLAG,PARENT_GROUP_ID from groupmaster where (DELETE_FLAG!='1') and (realm='"+Utilities.SQLEscape(realm)+"')";
	}

	public String getGroupName(String group_ID) throws SQLException {
		// Group 100 and null return "" without scanning. Otherwise rows are matched on the string
		// form of GROUP_ID, and the cursor is left on the match or after the last row.
		if (group_ID != null && ! group_ID.equals("100")) {
			beforeFirst();
			while (next()) {
				if (getString("GROUP_ID").equals(group_ID)) {
					return getString("GROUP_NAME");
				}
			}
		}
		return "";
	}

	public String getGroupNameForHtml(String group_ID) throws SQLException {
		// Matches the same way as getGroupName but returns the name through getStringForHtml.
		if (group_ID != null && ! group_ID.equals("100")) {
			beforeFirst();
			while (next()) {
				if (getString("GROUP_ID").equals(group_ID)) {
					return getStringForHtml("GROUP_NAME");
				}
			}
		}
		return "";
	}

	public String getGroupNamePlain(String group_ID) throws SQLException {
		// Matches and returns exactly as getGroupName does.
		if (group_ID != null && ! group_ID.equals("100")) {
			beforeFirst();
			while (next()) {
				if (getString("GROUP_ID").equals(group_ID)) {
					return getString("GROUP_NAME");
				}
			}
		}
		return "";
	}

	public Vector<String> getGrpNames(BitSet bs) throws SQLException {
		// Bits are indexed by group ID and names come back in result order; an empty BitSet gives
		// an empty Vector.
		Vector<String> vec = new Vector<String>();
		beforeFirst();
		while(next()){
			if(bs.get(getInt("GROUP_ID")))
			vec.add(getString("GROUP_NAME"));
		}
		return vec;
	}

	public String getSelectOption() throws SQLException {
		// Uses the current row only, so the caller must position the cursor first. The name is
		// tried as a key in the group bundle and is shown as-is when no such key exists.
		String strSelectOption;
		String strGroup_ID = getStringForInput("GROUP_ID");
		String strGroup_name;
		try {
			strGroup_name = rbGrp.getString(getStringForHtml("GROUP_NAME"));
		} catch (MissingResourceException mrex) {
			strGroup_name = getStringForHtml("GROUP_NAME");
		}
		strSelectOption = "<option value=\"" + strGroup_ID + "\">" + strGroup_name + "</option>";
		return strSelectOption;
	}

	public String getSelectOption(String group_ID) throws SQLException {
		String strSelectOption;
		String strGroup_ID = getStringForInput("GROUP_ID");
		String strGroup_name;
		try {
			strGroup_name = rbGrp.getString(getStringForHtml("GROUP_NAME"));
		} catch (MissingResourceException mrex) {
			strGroup_name = getStringForHtml("GROUP_NAME");
		}
		// " selected" is added when group_ID equals the row's ID exactly as getStringForInput
		// returns it.
		if (group_ID != null && group_ID.equals(strGroup_ID)) {
			strSelectOption = "<option value=\"" + strGroup_ID + "\" selected>" + strGroup_name + "</option>";
		} else {
			strSelectOption = "<option value=\"" + strGroup_ID + "\">" + strGroup_name + "</option>";
		}
		return strSelectOption;
	}

	public String getSelectOption(BitSet bsgrpId) throws SQLException {
		// Null is treated as an empty set, so no option is selected. IDs are parsed as ints, and
		// names are not run through the bundle here.
		if (bsgrpId == null) {
			bsgrpId = new BitSet();
		}
		StringBuffer sb = new StringBuffer();
		beforeFirst();
		while (next()) {
			String strGroup_ID = getStringForInput("GROUP_ID");
			String strGroup_name = getStringForHtml("GROUP_NAME");
			sb.append("<option value=\"" + strGroup_ID + "\""
				+(bsgrpId.get(Integer.parseInt(strGroup_ID))?" selected":"")+">"+strGroup_name+"</option>" + "\n");
		}
		return sb.toString();
	}
	public StringBuffer getVpnClientIdGroupName(String vpn_client_id) throws SQLException {
		StringBuffer sb = new StringBuffer();
		beforeFirst();
		while (next()) {
			// Needs a VPN_CLIENT_ID column, so the bean must be built with Group(String) or
			// Group(Connection, String). Groups whose names equal the admin or audit labels are
			// left out.
			if (getString("VPN_CLIENT_ID").equals(vpn_client_id)
				&& getString("GROUP_NAME").equals(rbGrp.getString("lb.adminGrp")) == false
				&& getString("GROUP_NAME").equals(rbGrp.getString("lb.auditGrp")) == false
			) {
				sb.append(getString("GROUP_NAME") + "<br>");
			}
		}
		if (sb.length() != 0) {
			// Removes the four characters of the trailing "<br>", so "A<br>B<br>" becomes
			// "A<br>B".
			sb.delete(sb.length()-4, sb.length());
		}
		return sb;
	}
	public String getRealm(String group_id) throws SQLException {

		// IDs of 100 or less return "" without scanning, non-numeric IDs throw
		// NumberFormatException, and a match returns the stored full realm.
		if (group_id != null && Integer.parseInt(group_id) > 100) {
			beforeFirst();
			while (next()) {
				if (getString("GROUP_ID").equals(group_id)) {
					return getString("REALM");
				}
			}
		}
		return "";
	}

	/**
	 * ユーザにマネージャーとして所属しているグループマップ
	 */
	private HashMap<Integer, List<User>> hmGroupManager = new HashMap<Integer, List<User>>();

	/**
	 * ユーザにメンバーとして所属しているグループマップ
	 */
	private HashMap<Integer, List<User>> hmGroupMember = new HashMap<Integer, List<User>>();

	/**
	 * グループの階層マップ
	 */
	private LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> gModelHierarchyMap = new LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group>();

	/**
	 * ユーザにマネージャーとして所属しているグループマップを返す
	 * @return マネージャーとして所属しているグループマップ
	 */
  public HashMap<Integer, List<User>> getGroupManager() {
    // Returns the field itself, not a copy.
    return hmGroupManager;
  }

  public void setGroupManager(HashMap<Integer, List<User>> hmGroupManager) {
    // Setting a non-empty map here stops getList from loading managers and members itself.
    this.hmGroupManager = hmGroupManager;
  }

  public HashMap<Integer, List<User>> getGroupMember() {
    return hmGroupMember;
  }

  public void setGroupMember(HashMap<Integer, List<User>> hmGroupMember) {
    this.hmGroupMember = hmGroupMember;
  }
}
