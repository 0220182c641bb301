package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.util.BitSet;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * usermasterを読み込んで権限情報を扱うためのBeanクラスです。<br>
 */
public class Privilege extends CachedBean {

	/**
	 * Bitsetを生成して返します。<br>
	 * このメソッドはHtmlInputとは関係ありません。<br>
	 * @return bitsetにされた権限情報　<br>
	 * 0:system administrator<br>
	 * 1:sub administrator<br>
	 * 2:file exchange service user<br>
	 * 3:group manager<br>
	 * 4:attack lock reset password<br>
	 * 5:date lock reset password<br>
	 * 6:template service user<br>
	 * 7:show information service user<br>
	 * 8:show log service user<br>
	 * 9:audit administrator<br>
	 * 10:sub audit administrator
	 * @throws Exception SQL Exceptionの可能性があります。
	 */
	public BitSet getBitset() throws Exception {
    	// Only the first row is read. Bit positions follow the list in the method comment, so
    	// reordering breaks callers that test bits by index.
    	BitSet privilegeBitset = new BitSet();
		first();
		if(isPrivilege(getString("ADMIN"))){privilegeBitset.set(0);}
		if(isPrivilege(getString("SUB_ADMIN"))){privilegeBitset.set(1);}
		if(isPrivilege(getString("FILE_EXCHANGE"))){privilegeBitset.set(2);}
		if(isPrivilege(getString("GROUP_MANAGER"))){privilegeBitset.set(3);}
		if(isPrivilege(getString("ATTACK_LOCK"))){privilegeBitset.set(4);}
		if(isPrivilege(getString("DATE_LOCK"))){privilegeBitset.set(5);}
		if(isPrivilege(getString("TEMPLATE"))){privilegeBitset.set(6);}
		if(isPrivilege(getString("SHOW_INFO"))){privilegeBitset.set(7);}
		if(isPrivilege(getString("SHOW_LOG"))){privilegeBitset.set(8);}
		if(isPrivilege(getString("AUDIT"))){privilegeBitset.set(9);}
		if(isPrivilege(getString("SUB_AUDIT"))){privilegeBitset.set(10);}
		
		return privilegeBitset;
}
	/**
	 * Only the exact string "1" grants a privilege. null or any other value denies it.
	 */
	private boolean isPrivilege(String param){
		return param!=null && (param.equals("1"));
	}
	
	/**
	 * データベースから権限情報を取り出し、表示用の文字列を返します
	 * @param column 読み込むカラムの名前
	 * @return　権限が有りの場合は〇　無しの場合は　ー　
	 * @throws Exception テーブルにアクセスできなかった場合などにSQL Exceptionが発生します。
	 */
	public String getValid(String column) throws Exception{
		// Follows the same rule as isPrivilege: "1" shows ○, and anything else, including null,
		// shows -.
		first();
		final String columnValue = getString(column);
		if(columnValue != null){
			if(columnValue.equals("1")){
				return "○";
			}
			else{
				return "-";
			}
		}
		else{
			return "-";
		}
	}

    /**
     * instanceを生成するよ。
     * no argment constructer.
     *
     * @throws Exception
     */
    public Privilege() throws Exception {
    	super("nanakodb",
                "select ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT from usermaster where (USER_ID='')");
    }

    /**
	 * @param user_ID ユーザID
     */
    public Privilege(String user_ID) throws Exception {
    	// Rows with DELETE_FLAG '1' are excluded, and the user ID is escaped before being placed
    	// in the query.
    	super("nanakodb",
                "select ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT from usermaster where (DELETE_FLAG!='1') and USER_ID='"
                + Utilities.SQLEscape(user_ID) + "'");
        // The is* methods read the current row without calling first(), so the cursor is
        // positioned here.
        first();
    }

    /**
     *
     * @throws Exception SQL Exceptionの可能性があります。
     * @param user_ID ユーザID
     * @param strWhere 追加の条件
     */
    public Privilege(String user_ID,String strWhere) throws Exception {
    	// strWhere is appended as is after the user condition, so it must bring its own connector,
    	// such as "and ...". This query also selects GROUP_ID.
    	super("nanakodb",
                "select ADMIN,SUB_ADMIN,FILE_EXCHANGE,GROUP_MANAGER,ATTACK_LOCK,DATE_LOCK,TEMPLATE,SHOW_INFO,SHOW_LOG,AUDIT,SUB_AUDIT,GROUP_ID from usermaster where (DELETE_FLAG!='1') and USER_ID='"
                + Utilities.SQLEscape(user_ID) + "' " + strWhere);
        first();
    }

    
    /**
     * システム管理者権限を保持しているかチェックします
     * @return　保持していればtrue
     * @throws SQLException　データベースへのアクセスに失敗した場合
     */
    public boolean isAdmin() throws SQLException {
   		 	return isPrivilege(getString("ADMIN"));
    }
    
    /**
     * サブ管理者権限を保持しているかチェックします
     * @return　保持していればtrue
     * @throws SQLException　データベースへのアクセスに失敗した場合
     */
   public boolean isSubAdmin() throws SQLException {
   		 	return isPrivilege(getString("SUB_ADMIN"));
   }
   
   /**
    * 監査管理者権限を保持しているかチェックします
    * @return　保持していればtrue
    * @throws SQLException　データベースへのアクセスに失敗した場合
    */
   public boolean isAudit() throws SQLException {
		 	return isPrivilege(getString("AUDIT"));
    }
   
   /**
    * サブ監査管理者権限を保持しているかチェックします
    * @return　保持していればtrue
    * @throws SQLException　データベースへのアクセスに失敗した場合
    */
   public boolean isSubAudit() throws SQLException {
		 	return isPrivilege(getString("SUB_AUDIT"));
   }
   
   /**
    * グループ管理者権限を保持しているかチェックします
    * @return　保持していればtrue
    * @throws SQLException　データベースへのアクセスに失敗した場合
    */
   public boolean isGroupManager() throws SQLException {
		 	return isPrivilege(getString("GROUP_MANAGER"));
   }
   
   /**
    * サービス利用・ロック解除権限のいずれかを保持しているかチェックします
    * @return　保持していればtrue
    * @throws SQLException　データベースへのアクセスに失敗した場合
    */
   public boolean isVoter() throws SQLException {
	  		// Group manager and the admin and audit roles are not counted here.
	  		boolean file_ex=isPrivilege(getString("FILE_EXCHANGE"));
			boolean attack_lock=isPrivilege(getString("ATTACK_LOCK"));
			boolean date_lock=isPrivilege(getString("DATE_LOCK"));
			boolean template=isPrivilege(getString("TEMPLATE"));
			boolean show_info=isPrivilege(getString("SHOW_INFO"));
			boolean show_log=isPrivilege(getString("SHOW_LOG"));
		    return file_ex || attack_lock || date_lock || template || show_info || show_log;
	  }
   
   
   /**
    * ログインを許可するか否か
    * @param server
    * @return
    * @throws SQLException
    */
   public boolean isPermit(String server) throws SQLException{
	   // The ADMIN server admits any role. GSB, ISB and WIN admit only users holding none of the
	   // admin, sub-admin, audit or sub-audit roles, so a group manager is allowed on both kinds.
	   // A null or unknown server is refused.
	   if(server != null && server.equals("ADMIN")){
	   	return isAdmin() || isSubAdmin() || isAudit() || isSubAudit() || isGroupManager() || isVoter();
	   }
	   else{
	   	if(server != null && server.equals("GSB")){
	   		return !isAdmin() && !isSubAdmin() && !isAudit() && !isSubAudit();
	   	}
	   	else{
	   		if(server != null && server.equals("ISB")){
	   			return !isAdmin() && !isSubAdmin() && !isAudit() && !isSubAudit();
	   		}
	   		else{
	   			if(server != null && server.equals("WIN")){
	   				return !isAdmin() && !isSubAdmin() && !isAudit() && !isSubAudit();
	   			}
	   			else{
	   				return false;
	   			}
	   		}
	   	}
	   }
   }
}
