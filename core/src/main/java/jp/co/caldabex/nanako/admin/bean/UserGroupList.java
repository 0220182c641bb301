/*
 * Loads users joined with their lock_info rows (and, in the full mode, alias and user_info rows)
 * for a set of groups, and sorts them into per-group lists of group managers and ordinary members.
 * Each constructor passes its query to CachedBean and then walks the resulting rows once to fill
 * the two maps. The SQL orders rows by GROUP_ID, and the grouping loops depend on that order. The
 * HTML and count methods ignore the maps and re-scan the same rows from the start each time.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.util.Utilities;

/**
 * Both maps are keyed by GROUP_ID and are rebuilt from scratch by whichever preset method the
 * constructor calls.
 */
public class UserGroupList extends CachedBean {
    private HashMap<Integer, List<User>> hmGroupManager;
    private HashMap<Integer, List<User>> hmGroupMember;

	
    /**
     * コンストラクタ。
     * 
     * @param hmgroup 会社に属している部署一覧
     */
	public UserGroupList(LinkedHashMap<Integer, Group> hmgroup) throws Exception {
		// The IN list is built from the group ids in hmgroup; the -1 passed alongside is handed to
		// Utilities.getArrayInt2String as is.
		super("nanakodb", "select um.USER_ID, um.GROUP_ID, um.NAME, um.GROUP_MANAGER, li.INVALID_FLAG " +
				" from usermaster um, lock_info li " +
				" where (um.GROUP_ID = li.GROUP_ID) and (um.USER_ID = li.USER_ID) " +
				" and (um.DELETE_FLAG != '1' and li.DELETE_FLAG != '1') and (um.GROUP_ID in (" + Utilities.getArrayInt2String(Utilities.getGroupIdList(hmgroup), -1) + "))" +
				" order by um.GROUP_ID, li.GROUP_ID , um.USER_ID");
		// Must run after super so the query rows are available to iterate.
		presetModel();
	}

    /**
     * コンストラクタ。
     * 全グループのユーザーを対象にします（グループの絞り込みなし）。
     */
	public UserGroupList() throws Exception {
		// Same query without the GROUP_ID filter, so every non-deleted user with a matching
		// lock_info row is included.
		super("nanakodb", "select um.USER_ID, um.GROUP_ID, um.NAME, um.GROUP_MANAGER, li.INVALID_FLAG " +
				" from usermaster um, lock_info li " +
				" where (um.GROUP_ID = li.GROUP_ID) and (um.USER_ID = li.USER_ID) " +
				" and (um.DELETE_FLAG != '1' and li.DELETE_FLAG != '1')" +
				" order by um.GROUP_ID, li.GROUP_ID , um.USER_ID");
		presetModel();
	}

    /**
     * コンストラクタ。
     * ユーザーモデル全体を読み込むコンストラクタです。
     * @param connNanakoDB 使用するDB接続
     * @param hmgroup 会社に属している部署一覧
     */
    public UserGroupList(Connection connNanakoDB, LinkedHashMap<Integer, Group> hmgroup) throws Exception {
        // Uses the caller's connection rather than the named database, and fills the maps with
        // fully populated User objects via presetModelFully.
        super(connNanakoDB, makeQuery4FullyUserModel(hmgroup));
        presetModelFully();
    }

    /**
     * Joins four tables on both USER_ID and GROUP_ID and excludes admin and audit users; a user
     * with several alias rows appears once per alias, which presetModelFully folds back together.
     */
    private static String makeQuery4FullyUserModel(LinkedHashMap<Integer, Group> hmgroup) {
        StringBuilder sbld = new StringBuilder();
        
        sbld.append("select ");
        sbld.append("  um.USER_ID,um.NAME,um.MAIL,ui.BIRTHDAY,ui.BLOOD,um.POST,um.BELONG,um.GSB_LEVEL,um.ISB_GROUP,um.GROUP_ID,um.KIND");
        sbld.append(" ,ui.RUBY,ui.EMPLOYEE_NUM,ui.EXT_NUM,ui.INPUT_DATE,ui.OTHER1,ui.OTHER2,ui.OTHER3,ui.OTHER4");
        // usermaster's ATTACK_LOCK is renamed so it does not collide with lock_info's ATTACK_LOCK
        // in the same row.
        sbld.append(" ,um.SUB_ADMIN,um.GROUP_MANAGER,um.ATTACK_LOCK as ATTACK_LOCK_PRIVILEGE,um.DATE_LOCK,um.SHOW_INFO,um.SUB_AUDIT");
        sbld.append(" ,li.FORCED,li.TIME_LOCK_START,li.TIME_LOCK_END,li.DATE_LOCK_START,li.DATE_LOCK_END,li.WDAY_LOCK_SUN,li.WDAY_LOCK_MON,li.WDAY_LOCK_TUE,li.WDAY_LOCK_WED,li.WDAY_LOCK_THU,li.WDAY_LOCK_FRI,li.WDAY_LOCK_SAT,li.ATTACK_FLAG,li.ATTACK_NUM,li.ATTACK_LOCK,li.ALERT,li.ACCESS_FLAG,li.ACCESS_NUM,li.CONFIRMATION_TIMES,li.INVALID_FLAG");
        sbld.append(" ,al.LOGIN_ID,al.METHOD,al.LAST_LOGIN_DATE,al.VALID_TERM,al.SETUP_DATE,al.IMAGE_FLAG");
        sbld.append(" from usermaster um,alias al,lock_info li,user_info ui");
        sbld.append(" where (");
        sbld.append("   (um.ADMIN != '1' and um.AUDIT != '1')");
        sbld.append("   and (um.USER_ID = al.USER_ID)");
        sbld.append("   and (um.USER_ID = li.USER_ID)");
        sbld.append("   and (um.USER_ID = ui.USER_ID)");
        sbld.append("   and (um.GROUP_ID = al.GROUP_ID)");
        sbld.append("   and (um.GROUP_ID = li.GROUP_ID)");
        sbld.append("   and (um.GROUP_ID = ui.GROUP_ID)");
        sbld.append("   and (um.DELETE_FLAG != '1')");
        sbld.append("   and (al.DELETE_FLAG != '1')");
        sbld.append("   and (li.DELETE_FLAG != '1')");
        sbld.append("   and (ui.DELETE_FLAG != '1')");
        sbld.append("   and (um.GROUP_ID in (");
        sbld.append(Utilities.getArrayInt2String(Utilities.getGroupIdList(hmgroup), -1));
        sbld.append(")))");
        sbld.append(" order by um.GROUP_ID, um.USER_ID");
        
        return sbld.toString();
    }

	/**
	 * Groups rows by watching GROUP_ID change, e.g. rows in groups 10,10,20: the third row sees 20
	 * != 10, stores group 10's lists, and starts new ones; group 20 is stored after the loop.
	 */
	private void presetModel() throws SQLException {
        beforeFirst();
        int tmpGroupID = 0;
        List<User> gmList = new ArrayList<User>(); 		//各部署ごとのグループマネージャー
        List<User> userList = new ArrayList<User>(); 	//各部署ごとの一般ユーザー
   		User user = null;
    		
        boolean firstFlg = true;
        hmGroupManager = new HashMap<Integer,List<User>>();	//グループマネージャー用
        hmGroupMember = new HashMap<Integer,List<User>>();	//一般メンバー用
    
        int cnt = 0;
        while (next()) {
            //グループごとにリストを作成して紐づけます。
            int groupID = getInt("GROUP_ID");
            // On the first row there is no previous group to store, so the flush is skipped.
            if (!firstFlg) {
                if (groupID != tmpGroupID) {
                	hmGroupManager.put(tmpGroupID, gmList);
                	hmGroupMember.put(tmpGroupID, userList);

                	//今まであったリストは参照されているのでリストを再作成する。
                	gmList = new ArrayList<User>();
                	userList = new ArrayList<User>();
                }
            }
            tmpGroupID = groupID;

            user = new User();
            
            user.setUserID(getString("USER_ID"));
            user.setGroupID(getInt("GROUP_ID"));
            user.setName(getString("NAME"));
            // INVALID_FLAG is read as a string and parsed, so a non-numeric value throws
            // NumberFormatException.
            user.setInvalidFlag(Integer.parseInt(getString("INVALID_FLAG")));

            int privilegeGM = getInt("GROUP_MANAGER");
            user.setPrivilegeGroupManager(privilegeGM);
            if (privilegeGM == 1) gmList.add(user); //グループマネージャー
            // A GROUP_MANAGER value other than 0 or 1 puts the user in neither list.
            if (privilegeGM == 0) userList.add(user); //一般ユーザー
            firstFlg = false;
            cnt++;
        }
        // Without this the last group would never be stored; with no rows both maps stay empty.
        if (cnt > 0) { //最後のグループを登録
        	hmGroupManager.put(tmpGroupID, gmList);
        	hmGroupMember.put(tmpGroupID, userList);
        }
	}

    /**
     * Rows come one per user-and-alias, so a User is built only when the (USER_ID, GROUP_ID) pair
     * changes, and later rows for that pair only add an alias.
     */
    private void presetModelFully() throws SQLException {
        String userID = null;
        int groupID = 0;
        String tmpUserID = "";
        int tmpGroupID = 0;
        List<User> gmList = new ArrayList<User>(); 		//各部署ごとのグループマネージャー
        List<User> userList = new ArrayList<User>(); 	//各部署ごとの一般ユーザー
        User user = null;
        Alias alias = null;
        
        boolean firstFlg = true;
        hmGroupManager = new HashMap<Integer,List<User>>();	//グループマネージャー用
        hmGroupMember = new HashMap<Integer,List<User>>();	//一般メンバー用
    
        int cnt = 0;
        
        beforeFirst();
        while (next()) {
            userID = getString("USER_ID");
            groupID = getInt("GROUP_ID");
            // The finished previous user is filed before the group flush below, so it lands in its
            // own group's lists. Example: rows (u1,10),(u1,10),(u2,20): at the third row u1 is
            // added to group 10's list, then group 10 is stored and new lists begin for u2.
            if (!userID.equals(tmpUserID) || groupID != tmpGroupID) {
                if (user != null) {
                    int privilegeGM = user.getPrivilegeGroupManager();
                    if (privilegeGM == 1) gmList.add(user); //グループマネージャー
                    if (privilegeGM == 0) userList.add(user); //一般ユーザー
                }
            }

            if (!firstFlg) {
                if (groupID != tmpGroupID) {
                    hmGroupManager.put(tmpGroupID, gmList);
                    hmGroupMember.put(tmpGroupID, userList);

                    //今まであったリストは参照されているのでリストを再作成する。
                    gmList = new ArrayList<User>();
                    userList = new ArrayList<User>();
                }
            }
            
            // tmpUserID and tmpGroupID are updated only here, so they always name the user
            // currently being built.
            if (!userID.equals(tmpUserID) || groupID != tmpGroupID) {
                tmpUserID = userID;
                tmpGroupID = groupID;
                user = new User();
    
                user.setUserID(getString("USER_ID"));
                user.setName(getString("NAME"));
                user.setMail(getString("MAIL"));

                user.setBirthday(getString("BIRTHDAY"));
                user.setBlood(getString("BLOOD"));

                user.setPost(getString("POST"));
                user.setBelong(getString("BELONG"));
                user.setGsbLevel(getInt("GSB_LEVEL"));
                user.setIsbGroup(getInt("ISB_GROUP"));
                user.setGroupID(getInt("GROUP_ID"));
                // The old group id starts equal to the loaded group id.
                user.setOldGroupID(getInt("GROUP_ID"));

                user.setRuby(getString("RUBY"));
                user.setEmployeeNum(getString("EMPLOYEE_NUM"));
                user.setExtNum(getString("EXT_NUM"));
                user.setInputDate(getTimestampString("INPUT_DATE"));
                user.setOther1(getString("OTHER1"));
                user.setOther2(getString("OTHER2"));
                user.setOther3(getString("OTHER3"));
                user.setOther4(getString("OTHER4"));
    
                user.setPrivilegeSubAdmin(getInt("SUB_ADMIN"));
                user.setPrivilegeGroupManager(getInt("GROUP_MANAGER"));
                user.setPrivilegeAttackLock(getInt("ATTACK_LOCK_PRIVILEGE"));
                user.setPrivilegeDateLock(getInt("DATE_LOCK"));
                user.setPrivilegeShowInfo(getInt("SHOW_INFO"));
                user.setPrivilegeSubAudit(getInt("SUB_AUDIT"));
    
                user.setForced(getInt("FORCED"));
                user.setTimeLockStart(getString("TIME_LOCK_START"));
                user.setTimeLockEnd(getString("TIME_LOCK_END"));
                user.setDateLockStart(getTimestampString("DATE_LOCK_START"));
                user.setDateLockEnd(getTimestampString("DATE_LOCK_END"));
                user.setWdayLockSun(getInt("WDAY_LOCK_SUN"));
                user.setWdayLockMon(getInt("WDAY_LOCK_MON"));
                user.setWdayLockTue(getInt("WDAY_LOCK_TUE"));
                user.setWdayLockWed(getInt("WDAY_LOCK_WED"));
                user.setWdayLockThu(getInt("WDAY_LOCK_THU"));
                user.setWdayLockFri(getInt("WDAY_LOCK_FRI"));
                user.setWdayLockSat(getInt("WDAY_LOCK_SAT"));
                user.setAttackFlag(getInt("ATTACK_FLAG"));
                user.setAttackNum(getInt("ATTACK_NUM"));
                user.setAttackLock(getInt("ATTACK_LOCK"));
                user.setAlert(getInt("ALERT"));
                user.setAccessFlag(getInt("ACCESS_FLAG"));
                user.setAccessNum(getInt("ACCESS_NUM"));
                user.setConfirmationTimes(getInt("CONFIRMATION_TIMES"));
                user.setInvalidFlag(getInt("INVALID_FLAG"));

                user.setKind(getInt("KIND"));
            }
            
            // Every row, including repeats of the same user, produces an Alias from that row's
            // alias columns and passes it to setAlias on the current user.
            alias = new Alias(getString("LOGIN_ID"), getInt("METHOD"));
            alias.setLastLoginDate(getTimestampString("LAST_LOGIN_DATE"));
            alias.setValidTerm(getTimestampString("VALID_TERM"));
            alias.setSetUpDate(getTimestampString("SETUP_DATE"));
            alias.setImageFlag(getInt("IMAGE_FLAG"));
            
            user.setAlias(alias);
            firstFlg = false;
            cnt++;
        }
        // The last user is filed only here, because no later row triggers the key change that
        // files it.
        if (cnt > 0) {
            int privilegeGM = user.getPrivilegeGroupManager();
            if (privilegeGM == 1) gmList.add(user); //グループマネージャー
            if (privilegeGM == 0) userList.add(user); //一般ユーザー
            hmGroupManager.put(tmpGroupID, gmList);
            hmGroupMember.put(tmpGroupID, userList);
        }
    }
    
	/**
	 * グループマネージャーのリストでセットされたハッシュマップを返す
	 * @return 部署IDごとのグループマネージャーのリスト
	 */
	public HashMap<Integer, List<User>> getGroupManagerList() {
		// Returns the internal map itself, not a copy.
		return hmGroupManager;
	}

	/**
	 * 一般ユーザーのリストでセットされたハッシュマップを返す
	 * @return 部署IDごとの一般ユーザーのリスト
	 */
	public HashMap<Integer, List<User>> getGroupMemberList() {
		return hmGroupMember;
	}

	/**
	 * グループマネージャーのリストを返す
	 * @param groupID 部署ID
	 * @return グループマネージャーのリスト
	 */
	public List<User> getGroupManagerList(int groupID){
		// Returns null for a group id that had no rows, not an empty list.
		List<User> retManagerList = hmGroupManager.get(groupID);
		return retManagerList;
	}

	/**
	 * 一般ユーザーのリストを返す
	 * @param groupID 部署ID
	 * @return 一般ユーザーのリスト
	 */
	public List<User> getGroupMemberList(int groupID){
		List<User> retMemberList = hmGroupMember.get(groupID);
		return retMemberList;
	}

    
	/**
	 * Builds an HTML table with one row per manager of the group; GROUP_ID is compared as a
	 * string, so the caller must pass it in the same text form the database returns.
	 */
	public String getGroupManager_list(String Group_ID) throws Exception{
		
		StringBuffer sbUser_list = new StringBuffer();
		
		sbUser_list.append("<table border=\"0\" cellspacing=\"2\" cellpadding=\"1\">");
		
		boolean flag = false;
	
		// Each scanning method resets the shared cursor first, so the call order between them does
		// not matter.
		beforeFirst();
		while (next()) {
			if (getString("GROUP_ID").equals(Group_ID) && getString("GROUP_MANAGER").equals("1"))
			{
				flag = true;

				sbUser_list.append("<tr>");
				sbUser_list.append("<td nowrap class=\"text01 GroupListId\">");
				sbUser_list.append(getStringForHtml("USER_ID"));
				sbUser_list.append("</td>");
				sbUser_list.append("<td nowrap class=\"text01 GroupListName\">(");
				sbUser_list.append(getStringForHtml("NAME"));
				sbUser_list.append(")</td>");
				sbUser_list.append("</tr>");
			}
		}
		// An empty group still yields a table with one blank row.
		if (!flag) sbUser_list.append("<tr><td><br></td></tr>");
		sbUser_list.append("</table>");
		return sbUser_list.toString();
	}

	/**
	 * Counts matching rows rather than distinct users, so in the full mode a manager with several
	 * aliases is counted once per alias.
	 */
	public String getGroupManager_Num(String Group_ID) throws Exception{
		int iNum = 0;
		beforeFirst();
		while (next()) {
			if (getString("GROUP_ID").equals(Group_ID) && getString("GROUP_MANAGER").equals("1")) iNum++;
		}
		return String.valueOf(iNum);
	}
	
	
	/**
	 * Lays members out three per table row, each as an id cell and a name cell; anyone whose
	 * GROUP_MANAGER is not "1" counts as a member here.
	 */
	public String getGroupMember_list(String Group_ID) throws Exception{
	
		StringBuffer sbUser_list = new StringBuffer();
		sbUser_list.append("<table border=\"0\" cellspacing=\"2\" cellpadding=\"1\" width=\"100%\">");
		
		int NUMBER = 3;
		int iCount = 0;
		boolean flag = false;
		
		beforeFirst();
		while (next()) {
			if (getString("GROUP_ID").equals(Group_ID) && !getString("GROUP_MANAGER").equals("1")) {

				flag = true;

				if(iCount == 0){ // 列が０（初め）の時に<tr>要素を出力
					sbUser_list.append("<tr>"); // 行の開始
				}
		
				sbUser_list.append("<td nowrap class=\"text01 GroupListId\" width=\"17%\">");
				sbUser_list.append(getStringForHtml("USER_ID"));
				sbUser_list.append("</td>");
				sbUser_list.append("<td nowrap class=\"text01 GroupListName\" width=\"16%\">(");
				sbUser_list.append(getStringForHtml("NAME"));
				sbUser_list.append(")</td>");
		
				iCount++;
		
				// After the third member the row is closed and the column counter restarts at 0.
				if(iCount == NUMBER){ // 列が最大数に達した時に</tr>要素を出力
					sbUser_list.append("</tr>"); // 行の終了
					iCount=0; // カウンター初期化
				}
			}
		}
		// 残りの列の要素を出力（空要素）
		if(iCount != 0){
			// Pads the last row, e.g. 4 members leave iCount 1, so 2 pairs of empty cells are
			// added before closing the row.
			for(int i=0; i<(NUMBER-iCount); i++){ 
				sbUser_list.append("<td></td><td></td>");
			}
			sbUser_list.append("</tr>");
		}
		
		if (!flag) sbUser_list.append("<tr><td><br></td></tr>");
		
		sbUser_list.append("</table>");
	
		return sbUser_list.toString();
	}

		
	/**
	 * Takes an int and compares with getInt, unlike the String-based methods above.
	 */
	public int getGroupMember_Num(int Group_ID) throws Exception{
		int iNum = 0;
		beforeFirst();
		while (next()) {
			if (getInt("GROUP_ID") == Group_ID && !getString("GROUP_MANAGER").equals("1")) iNum++;
		}
		return iNum;
	}

	/**
	 * Counts every row in the group, managers and members alike.
	 */
	public int getGroup_Num(int Group_ID) throws Exception {
		int iNum = 0;
		beforeFirst();
		while (next()) {
			if (getInt("GROUP_ID") == Group_ID) iNum++;
		}
		return iNum;
	}
	
	/**
	 * Counts rows in the group whose INVALID_FLAG is "1".
	 */
	public String getInvalidGroupMember_Num(String Group_ID) throws Exception{
		int iNum = 0;
		beforeFirst();
		while (next()) {
			if (getString("GROUP_ID").equals(Group_ID) && getString("INVALID_FLAG").equals("1")) iNum++;
		}
		return String.valueOf(iNum);
	}

}
