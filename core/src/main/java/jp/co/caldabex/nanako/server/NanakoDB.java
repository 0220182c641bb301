/*
 * Gives the server side of the authentication system its database access over one pooled
 * connection named "nanakodb", which each instance takes from ConnectionManager when it is created
 * and hands back in close(). A static initializer first loads setup_info into public static
 * fields, and the realm separator among them drives how login IDs are split in several lookups.
 * Most public methods are thin wrappers around a worker, either a private ...Sub method or an
 * overload with a trailing boolean; on SQLException they call reConnectNanakoDB and run the worker
 * once more. Workers build SQL text, walk the rows and usually treat any count other than one as
 * "not found". Besides user, group, alias and lock lookups, the class keeps the CTranTbl rows of
 * an authentication transaction, keyed by a receipt number drawn from receiptseq and filled in
 * step by step.
 */
package jp.co.caldabex.nanako.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.BitSet;
import java.util.Vector;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.LoginUserEntity;
import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_basic;
import jp.co.caldabex.nanako.server.manager.Pwp;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.DevelopmentDebugFlag;
import jp.co.caldabex.util.UnicodeConversion;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Category;

/**
 * Every instance method works on the single connection field below, and reConnectNanakoDB can
 * replace that field partway through a public call. Statements and result sets must therefore be
 * created inside the worker that uses them, after any reconnect, and never kept from an earlier
 * attempt.
 */
public class NanakoDB {

    /**
     * DB情報　カテゴリー
     */
    private static Category log = Category.getInstance(NanakoDB.class);
    /**
     * Logger
     */
    private static boolean LOGGER_DEBUG = log.isDebugEnabled();
    /**
     * Both flags are read once, when the class loads. Guarded info and debug output in this class
     * keeps following the log level of that moment, even if the level is changed at run time.
     */
    private static boolean LOGGER_INFO = log.isInfoEnabled();

    /*------------
     認証トランザクション種別
     ------------*/
    /**
     * 認証トランザクション種別：本人確認
     */
    public static final int TTID_CONFIRM  = 1;
    /**
     * 認証トランザクション種別：ログインID・登録パターン変更
     */
    public static final int TTID_REGPATN  = 2;
    /**
     * 認証トランザクション種別：トークンハッシュ生成要求受付
     */
    public static final int TTID_TOKENHASH = 3;
    
    /**
     * 認証トランザクション種別：WINDOWSログイン連携
     */
    public static final int TTID_WINAUTH = 4;


    /**
     * 理由コード
     **/
    public static final String getMiniPswdLen = "getMiniPswdLen";
    /**
     * These two constants are string keys, not codes. The int codes that follow are: 0 for success
     * and 1 for a parameter error. Two-digit codes are grouped by table, with the tens digit
     * naming the table (10 user up to 90 setup_info) and the units digit 0 to 3 meaning read-none,
     * read-many, write-none and write-many. Codes of 1000 and above are specific errors such as
     * the duplicate-password 1001.
     */
    public static final String getMiniPswdSMLen = "getMiniPswdSMLen";
    /**
     * 正常
     */
    public static final int GOOD  = 0;
    /**
     * パラメータエラー
     */
    public static final int ERR_PARAM  = 1;
    /**
     * 旧パスワードと同じ
     */
    public static final int ERR_OLD_PSWD  = 1001;
    /**
     * 固有のエラーは1000番台以降とする。
     * DB観点
     */
    /*
     * user table関連
     */
    /**
     * userテーブルの検索一致なし
     */
    public static final int ERR_RD_UserNone  = 10;
    /**
     * userテーブルの検索複数一致
     */
    public static final int ERR_RD_UserMany  = 11;
    /**
     * userテーブルの更新
     */
    public static final int ERR_WT_UserNone  = 12;
    /**
     * userテーブルの更新
     */
    public static final int ERR_WT_UserMany  = 13;
    /*
     * Alias table関連
     */
    /**
     * aliasテーブルの検索一致なし
     */
    public static final int ERR_RD_AliasNone  = 20;
    /**
     * aliasテーブルの複数一致
     */
    public static final int ERR_RD_AliasMany  = 21;
    /**
     * aliasテーブルの未更新
     */
    public static final int ERR_WT_AliasNone  = 22;
    /**
     * aliasテーブルの複数更新
     */
    public static final int ERR_WT_AliasMany  = 23;
    /*
     * authentication_info table関連
     */
    /**
     * ユーザテーブルの検索一致なし
     */
    public static final int ERR_RD_AuthentiNone  = 30;
    /**
     * ユーザテーブルの検索複数一致
     */
    public static final int ERR_RD_AuthentiMany  = 31;
    /**
     * ユーザテーブルの未更新
     */
    public static final int ERR_WT_AuthentiNone  = 32;
    /**
     * ユーザテーブルの複数更新
     */
    public static final int ERR_WT_AuthentiMany  = 33;
    /*
     * password table関連
     */
    /**
     * ユーザテーブルの検索一致なし
     */
    public static final int ERR_RD_PasswordNone  = 40;
    /**
     * ユーザテーブルの検索複数一致
     */
    public static final int ERR_RD_PasswordMany  = 41;
    /**
     * ユーザテーブルの未更新
     */
    public static final int ERR_WT_PasswordNone  = 42;
    /**
     * ユーザテーブルの複数更新
     */
    public static final int ERR_WT_PasswordMany  = 43;
    /*
     *  lock_info table関連
     */
    /**
     * ユーザテーブルの検索一致なし
     */
    public static final int ERR_RD_LockInfoNone  = 50;
    /**
     * ユーザテーブルの検索複数一致
     */
    public static final int ERR_RD_LockInfoMany  = 51;
    /**
     * ユーザテーブルの未更新
     */
    public static final int ERR_WT_LockInfoNone  = 52;
    /**
     * ユーザテーブルの複数更新
     */
    public static final int ERR_WT_LockInfoMany  = 53;
    /*
     *  Transaction table関連
     */
    /**
     * ユーザテーブルの検索一致なし
     */
    public static final int ERR_RD_TransactNone  = 60;
    /**
     * ユーザテーブルの検索複数一致
     */
    public static final int ERR_RD_TransactMany  = 61;
    /**
     * ユーザテーブルの未更新
     */
    public static final int ERR_WT_TransactNone  = 62;
    /**
     * ユーザテーブルの複数更新
     */
    public static final int ERR_WT_TransactMany  = 63;
    /*
     * service_control table関連
     */
    /**
     * ユーザテーブルの検索一致なし
     */
    public static final int ERR_RD_ServContNone  = 70;
    /**
     * ユーザテーブルの検索複数一致
     */
    public static final int ERR_RD_ServInfoMany  = 71;
    /**
     * ユーザテーブルの未更新
     */
    public static final int ERR_WT_ServContNone  = 72;
    /**
     * ユーザテーブルの複数更新
     */

    public static final int ERR_WT_ServContMany  = 73;
    /*
     * History table関連
     */
    /**
     * ユーザテーブルの検索一致なし
     */
    public static final int ERR_RD_HistoryNone  = 80;
    /**
     * ユーザテーブルの検索複数一致
     */
    public static final int ERR_RD_HistoryMany  = 81;
    /**
     * ユーザテーブルの未更新
     */
    public static final int ERR_WT_HistoryNone  = 82;
    /**
     * ユーザテーブルの複数更新
     */
    public static final int ERR_WT_HistoryMany  = 83;
    /*
     * setup_info table関連
     */
    /**
     * 初期情報不足
     */
    public static final int ERR_RD_SetInfoNone  = 90;
    /**
     * 複数の初期情報
     */
    public static final int ERR_RD_SetInfoMany  = 91;
    /* ---------------------------------
     * setup_infoテーブルの情報。
     * 前回ログイン日時表示有無フラグ、期間ロック警告の表示フラグと開始日数など
     ----------------------------------- */
    public static String SetupInfo_lastlogindspflag = "";
    /**
     * These fields are filled only by init(). If setup_info cannot be read or has no rows, they
     * keep the initial values shown. If it has several rows, the values of the last row read are
     * kept.
     */
    public static String SetupInfo_datelockalarmdspflg = "";
    public static int  SetupInfo_datelockalarmstart = 0;
    public static String strTokenAlarmDisp = "";
    /**
     * Stored untrimmed and passed to Utils.convLoginID and Utils.convRelme by every method that
     * splits a raw login ID into its ID and realm parts. The static block below loads it before
     * any instance can exist.
     */
    public static String strReslmSeparator = "";
    /**
     * Unlike the fields above it has no initializer, so it stays null when init() fails before
     * reaching this column. Like the realm separator, it is stored without trim.
     */
    public static String strRoamingSeparator;

    static{
    	// Runs once, when the class is first initialised. init() logs failures instead of throwing
    	// them, so the class always loads, even with the database unreachable, and keeps its
    	// default setup values.
    	init();
    }

    /***********************
     * 初期情報を取得する
     ***********************/
    static void init(){

    	log.info("Entert init()");
    	boolean exceptionflag = false;
        boolean error = false;
        int count = 0;
        // Reads every row of setup_info with no WHERE clause; the loop below keeps the values of
        // the last row read.
        String QueryString = "select LAST_LOGIN, TOKEN_ALARM_DISP, DATE_LOCK_ALARM_DISP, DATE_LOCK_ALARM_START, REALM_SEPARATOR,"
        							+ "ROAMING_SEPARATOR from setup_info ;";
        ConnectionManager connMgr = null;
        Connection connection  = null;
        Statement statement = null;
        ResultSet resultset = null;
        try{
          log.debug("SQL->"+ QueryString);
          connMgr = ConnectionManager.getInstance();
          // Borrows from the same "nanakodb" pool the instances use. The connection is returned at
          // the end of init() whether or not the query succeeded.
          connection = connMgr.getConnection("nanakodb");
          statement  = connection.createStatement();
          count=0;
          resultset = statement.executeQuery(QueryString);
          // Each row overwrites all six fields. A NULL in LAST_LOGIN, DATE_LOCK_ALARM_DISP or
          // TOKEN_ALARM_DISP makes trim() throw NullPointerException, which lands in the catch
          // below with the earlier fields of that row already assigned.
          while ( resultset.next() ){
             SetupInfo_lastlogindspflag = resultset.getString("LAST_LOGIN").trim();
             SetupInfo_datelockalarmdspflg = resultset.getString("DATE_LOCK_ALARM_DISP").trim();
             SetupInfo_datelockalarmstart = resultset.getInt("DATE_LOCK_ALARM_START");
             strTokenAlarmDisp = resultset.getString("TOKEN_ALARM_DISP").trim();
             // Both separators are stored exactly as read, spaces included.
             strReslmSeparator=resultset.getString("REALM_SEPARATOR");
             strRoamingSeparator=resultset.getString("ROAMING_SEPARATOR");
             count++;
          }
          resultset.close();
          statement.close();
          if ( count != 1 ){
             error =true;
          }
        }
        catch(Exception e) {
          // Any failure, whether a missing pool, a missing table or a null column, is only logged
          // as fatal and nothing is rethrown. Callers notice it only through the default field
          // values.
          log.fatal("Exception DB Class Initializer = "+e.getMessage());
          exceptionflag = true;
          log.debug("★ERROR!");
        }
        // The connection is freed only when it was actually obtained; if getConnection threw, the
        // reference is still null and this step is skipped.
        if ( connection != null ){
           try{
              connMgr.freeConnection("nanakodb", connection);
           }
           catch(Exception e) {
             log.fatal("Exception DB Class Initializer = "+e.getMessage());
             exceptionflag = true;
	    }
        }

    }

    /**
     * connection DB接続
     */
    private ConnectionManager connMgr = ConnectionManager.getInstance();
    /**
     * Field initializers run before the constructor body, so a pool failure here surfaces as the
     * CommonException the constructor declares, and no instance is created.
     */
    private Connection connection = connMgr.getConnection("nanakodb");
    
    /****************
     * コンストラクター。
     * DB接続はフィールド初期化時に取得する
     * @throws CommonException
     ****************/
    public NanakoDB() throws CommonException {
    }

    /****************
     * クローズ
     * @throws ClassNotFoundException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SQLException
     * @throws CommonException
     *****************/
    public void close() throws ClassNotFoundException, FileNotFoundException, IOException, SQLException,
            CommonException {
    	// Returns the connection to the pool but keeps the reference. reConnectNanakoDB relies on
    	// this to release a possibly broken connection before it fetches a new one. Ordinary
    	// callers make this their last call on the instance.
    	connMgr.freeConnection("nanakodb", connection);
    }

    /**
     * nanakoDB コネクションタイムアウト対策
     * @throws SQLException
     */
    private void reConnectNanakoDB()throws SQLException{
    	try{
    		// The old connection is released unconditionally before it is replaced. A failure here
    		// is expected when the link is already broken, so it is logged at debug level and
    		// ignored.
    		close();//無条件で一度close
		}
		catch(Exception e) {
			log.debug("This Exception is no problem : "+e.getMessage());
		}
		try{
			// Replaces the shared field, so every statement this instance creates from now on uses
			// the new connection.
			connection = connMgr.getConnection("nanakodb");
		}catch(CommonException ce){
			// The CommonException is rethrown as SQLException with its error code in the message.
			// Wrappers that only catch SQLException thus still see a failed reconnect, and their
			// second attempt never runs.
			throw new SQLException("No new DB Connection" + ce.getErrorCode());
		}
    }

    /**
     * グループ情報取得
     * @param groupId int グループID
     * @return strRet String[] グループ情報
     * エラーの場合は全項目nullの3個の要素を持つ配列を返す。
     * @throws SQLException
     */
    public String[] getGroupInfo(int groupId) throws SQLException{

        String[]  result = null;

    	// This is the shape shared by most wrappers: one attempt, then on SQLException a reconnect
    	// and a second attempt outside any try. A second failure, or a failed reconnect, therefore
    	// reaches the caller unchanged.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getGroupInfoSub(groupId);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getGroupInfoSub(groupId);
    	}
    	// On every normal return the array is non-null: either filled, or three nulls from
    	// getGroupInfoSub.
    	return result;

    }

    /**
     * グループ情報
     * @param groupId int グループID
     * @return result []　グループ情報
     *          0）フルパス
     *          1）グループ名（自分）
     *          2）認証する時の付加文字列
     * @throws SQLException
     */
    private String[] getGroupInfoSub(int groupId) throws SQLException{

    	// 返却用
    	String[] result = new String[3];

    	// 取得レコード件数
    	int rowCount = 0;

    	// Statement and ResultSet start as null so the finally block below closes only what was
    	// actually opened. This also holds when executeQuery throws and the wrapper goes on to
    	// reconnect.
    	Statement st = null;
    	ResultSet rs = null;

    	String delimiterGroup = "";//グループようdelimiter

    	final String NONE_GROUP_NAME = "db.independent";
    	final String ADMIN_GROUP_NAME = "db.adminGrp";
    	final String AUDIT_GROUP_NAME = "db.auditGrp";

		// 独立系グループ
		if(groupId <= 100){
			// IDs of 100 or less never reach the database. Group 1 yields "db.adminGrp", group 2
			// yields "db.auditGrp", and anything else (0, 100, negatives) yields "db.independent".
			// The chosen string is used for both the path and the name, with an empty realm.
			// Example: groupId 2 gives {"db.auditGrp", "db.auditGrp", ""}.
			String groupName = NONE_GROUP_NAME;
         	if(groupId == 1){
        		groupName = ADMIN_GROUP_NAME;
        	}
    		else if(groupId == 2){
    			groupName = AUDIT_GROUP_NAME;
    		}
    		result[0] = groupName;
            result[1] = groupName;
            result[2] = "";

            return result;
		}
    	// フルパス
		try {
			//グループセパレータ取得.......再帰用delimiterがないとできないので。。。
			delimiterGroup = Utilities.getApplProperty("radiusAttributeDelimiterGroup");
		} catch (CommonException e) {
			e.printStackTrace();
		}

		StringBuilder query = new StringBuilder();
		// This is a recursive walk upward. The anchor row is the requested group. Each step joins
		// the parent (gh.PARENT_GROUP_ID = gm.GROUP_ID) and prepends its name and the delimiter,
		// while GROUP_NAME and REALM of the starting group are carried along unchanged. Example
		// with "/": group "sales" under "east" under root 100 produces the rows "sales" and
		// "east/sales".
		query.append("with recursive gh as (");
		query.append("select GROUP_NAME || '' as FULL_NAME,GROUP_ID,PARENT_GROUP_ID,GROUP_NAME as GROUP_NAME,REALM");// 最上階
		query.append(" from groupmaster where DELETE_FLAG != '1' and GROUP_ID = ");
		query.append(groupId);
		query.append(" union all ");// 再帰
		query.append("select gm.GROUP_NAME || '");
		query.append(Utilities.SQLEscape(delimiterGroup));
		query.append("' || gh.FULL_NAME as FULL_NAME,gm.GROUP_ID,gm.PARENT_GROUP_ID,gh.GROUP_NAME,gh.REALM");
		query.append(" from groupmaster as gm inner join gh on gh.PARENT_GROUP_ID = gm.GROUP_ID");
		// The climb stops below group 100 and at any deleted ancestor. The root therefore never
		// appears in the path, and a deleted intermediate group cuts the path off at that point.
		query.append(" where gm.GROUP_ID != 100 and gm.DELETE_FLAG != '1'");//ルートは含めないでもらいたいところである。
		query.append(") ");//再帰的SQL end
		query.append("select gh.FULL_NAME,gh.GROUP_NAME,gh.REALM from gh");
		// Each step puts more text in front, so the longest row is the one that climbed highest.
		// limit 1 keeps only that row, which makes rowCount either 0 or 1.
		query.append(" order by char_length(gh.FULL_NAME) DESC limit 1");

		try {
			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = st.executeQuery(query.toString());

			while (rs.next()) {

				// Each column passes through UnicodeConversion.btoa.convert before it is returned,
				// as in most readers in this class.
				result[0] = UnicodeConversion.btoa.convert(rs
						.getString("FULL_NAME"));
				result[1] = UnicodeConversion.btoa.convert(rs
						.getString("GROUP_NAME"));
				result[2] = UnicodeConversion.btoa.convert(rs.getString("REALM"));

				rowCount++;
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}

    	// 取れなければエラー
    	if(rowCount != 1){
    		// No row means the group is missing or deleted. A fresh array of three nulls is
    		// returned, so callers detect failure by testing the elements, not the array itself.
    		result = new String[3];
    	}

    	return result;

    }

    /**
     * 仮想グループ名
     * @param userId String ユーザーID
     * @param groupId int グループID
     * @return result String 仮想グループ名（区切り文字で連結）
     * @throws SQLException
     */
    public String getVgroupNames(String userId, int groupId) throws SQLException{

        String result = null;

    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getVgroupNamesSub(userId, groupId);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getVgroupNamesSub(userId, groupId);
    	}
    	return result;

    }

    /**
     * 仮想グループ名取得
     * @param userId String ユーザーID
     * @param groupId int グループID
     * @return result String 仮想グループ名（区切り文字で連結）
     * @throws SQLException
     */
    private String getVgroupNamesSub(String userId, int groupId) throws SQLException{

    	Statement st = null;
    	ResultSet rs = null;
    	String delimiterGroup = "";//グループようdelimiter

		// An empty builder yields "" when the user has no live virtual group, so this method never
		// returns null.
		StringBuilder result = new StringBuilder();

		try {
			// Reads radiusAttributeDelimiter, not the radiusAttributeDelimiterGroup key that
			// getGroupInfoSub uses. If the property is unreadable the delimiter stays "" and the
			// names run together.
			delimiterGroup = Utilities.getApplProperty("radiusAttributeDelimiter");
		} catch (CommonException e) {
			e.printStackTrace();
		}

		StringBuilder query = new StringBuilder();
		// Memberships come from vgrp_belong for this exact user and group, and the join to vgroup
		// drops deleted virtual groups. There is no ORDER BY, so the names come in whatever order
		// the database returns.
		query.append("select vg.VGROUP_NAME from vgroup as vg ");
		query.append("inner join ");
		query.append("(select VGROUP_ID from vgrp_belong where USER_ID = '");
		query.append(Utilities.SQLEscape(userId));
		query.append("' and GROUP_ID =");
		query.append(groupId);
		query.append(") as vb ");
		query.append("on vb.VGROUP_ID = vg.VGROUP_ID where vg.DELETE_FLAG != '1'");

		try {
			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = st.executeQuery(query.toString());

			// The first name is appended bare and each later one is preceded by the delimiter.
			// Names "a", "b" and "c" with ";" give "a;b;c", with no trailing separator.
			if (rs.next()) {
				result.append(UnicodeConversion.btoa.convert(rs
						.getString("VGROUP_NAME")));

				while (rs.next()) {
					result.append(delimiterGroup);
					result.append(UnicodeConversion.btoa.convert(rs
							.getString("VGROUP_NAME")));
				}
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}

    	return result.toString();

    }

    /**
     * VPN情報
     * @param clientId int クライアントID
     * @return strRet String VPN情報
     * @throws SQLException
     */
    public String[] getVpnInfo(int clientId) throws SQLException{

        String[]  result = null;

    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getVpnInfoSub(clientId);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getVpnInfoSub(clientId);
    	}
    	return result;

    }

    /**
     * VPN情報取得
     * @param clientId int クライアントID
     * @return strRet String VPN情報
     *         0）ベンダー固有属性
     *         1）デフォルトテーブル名
     * @throws SQLException
     */
    private String[] getVpnInfoSub(int clientId) throws SQLException{

    	// 返却用
    	String[] result = null;

    	// 取得レコード件数
    	int rowCount = 0;

    	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// These are inner joins. The radius_client row for this client (not deleted, not invalid)
    	// must match a live vpn_info row on both CLIENT_ID and VPN_ID, and that VPN_ID must exist
    	// in vpn_list, which supplies DISCRIMINATE.
    	query.append("select vi.CLIENT_INFO,vl.DISCRIMINATE from ");
    	query.append("vpn_list as vl inner join ");
    	query.append("((select CLIENT_INFO,CLIENT_ID,VPN_ID from vpn_info ");
    	query.append("where DELETE_FLAG != '1') as vi ");
    	query.append("inner join ");
    	query.append("(select CLIENT_ID,VPN_ID from radius_client ");
    	query.append("where DELETE_FLAG != '1' and INVALID_FLAG != '1' and CLIENT_ID = ");
    	query.append(clientId);
    	query.append(") as rc ");
    	query.append("on rc.CLIENT_ID = vi.CLIENT_ID and rc.VPN_ID = vi.VPN_ID) ");
    	query.append("on vi.VPN_ID = vl.VPN_ID");

   		try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

  			while (rs.next()){

  				// A new two-element array is built per row, holding CLIENT_INFO in slot 0 and
  				// DISCRIMINATE in slot 1; only the array from a single matching row survives the
  				// check below.
  				result = new String[2];

  				result[0] = UnicodeConversion.btoa.convert(rs.getString("CLIENT_INFO"));
  				result[1] = UnicodeConversion.btoa.convert(rs.getString("DISCRIMINATE"));

  				rowCount++;
  			}

   		} finally {
   			if (rs != null) {
   				rs.close();
   			}
   			if (st != null) {
   				st.close();
   			}
   		}

    	// 取れなければnull
    	if(rowCount != 1){
    		// Zero rows and several rows both yield null, so a client linked to two VPN entries
    		// looks the same as an unknown client.
    		result = null;
    	}

    	return result;

    }

    /***********************
     * ログインIDのグループIDを取得する
     * @param loginId String ログインID
     * @return groupId int グループID
     * エラーの場合は-1を返す。
     * @throws SQLExeption
     ***********************/
    public int getGroupId(String loginId) throws SQLException{

    	// 返却用
    	int result = -1;

    	// ログインID、領域識別子の取り出し
    	String orgLoginId = Utils.convLoginID(loginId, strReslmSeparator);
        // Both parts are derived from the same raw ID, using the realm separator loaded by init().
        // The worker then checks the realm against groupmaster.
        String orgRealm = Utils.convRelme(loginId, strReslmSeparator);

    	// Calls the private two-argument overload. The split above happens once, and both attempts
    	// reuse its result.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getGroupId(orgLoginId,orgRealm);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getGroupId(orgLoginId,orgRealm);
    	}

    	return result;
    }

    /**
     * ログインIDのグループIDを取得する
     * @param orgLoginId String ログインID
     * @param orgRealm String 領域識別子
     * @return result int グループID
     * 存在しない場合エラー時は-1
     * @throws SQLException
     */
    private int getGroupId(String orgLoginId,String orgRealm) throws SQLException{

    	// 返却用
    	int result = -1;

    	// 取得レコード件数
    	int rowCount = 0;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// Two coalesce rules meet here. An alias whose GROUP_ID is NULL is checked against
    	// groupmaster row 100 for the realm, but is reported as group 0. Example: a NULL-group
    	// alias returns 0 when group 100 carries the requested realm, and -1 otherwise.
    	query.append("select coalesce(al.GROUP_ID,0) as GROUP_ID from ");
		query.append("(select GROUP_ID,USER_ID from alias ");
		query.append("where DELETE_FLAG != '1' and LOGIN_ID = '");
        query.append(Utilities.SQLEscape(orgLoginId));
		query.append("') as al ");
		query.append("inner join ");
		query.append("(select GROUP_ID from groupmaster ");
		query.append("where DELETE_FLAG != '1' and REALM = '");
		query.append(Utilities.SQLEscape(orgRealm));
		query.append("') as gm ");
		query.append("on coalesce(al.GROUP_ID,100) = gm.GROUP_ID");

    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			// Each row overwrites result; only the final count decides whether that value is kept.
   			while(rs.next()){
   				result = rs.getInt("GROUP_ID");
				rowCount++;
   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	// 取れなければエラー
    	if(rowCount != 1){
    		// -1 covers both no match and an ambiguous match, such as the same login ID in two
    		// groups of one realm.
    		result = -1;
    	}

    	return result;
    }

    /***********************
     * エイリアス情報を取得する
     * @param loginId String ログインID
     * @return  strRet []　エイリアス情報
     *          0）ユーザーID
     *          1）グループID
     * エラーの場合はnullを返す。
     * @throws SQLExeption
     ************************/
    public String[] getAliasInfo(String loginId) throws SQLException{

    	String[]  result = null;

    	// ログインID、領域識別子の取り出し
    	String orgLoginId = Utils.convLoginID(loginId, strReslmSeparator);
        // Uses the same split as getGroupId, and the worker applies the same join conditions, so
        // the two methods agree on which aliases exist.
        String orgRealm = Utils.convRelme(loginId, strReslmSeparator);

    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getAliasInfoSub(orgLoginId,orgRealm);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getAliasInfoSub(orgLoginId,orgRealm);
    	}

    	return result;
    }

    /**
     * エイリアス情報を取得する
     * @param orgLoginId String ログインID
     * @param orgRealm String 領域識別子
     * @return result []　エイリアス情報
     *          0）ユーザーID
     *          1）グループID
     * @throws SQLException
     */
    private String[] getAliasInfoSub(String orgLoginId,String orgRealm) throws SQLException{

    	// 返却用
    	String[] result = null;

    	// 取得レコード件数
    	int rowCount = 0;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// GROUP_ID is selected as coalesce(..., 0) and read with getString. The array therefore
    	// holds its text form, and "0" for an alias stored without a group.
    	query.append("select coalesce(al.GROUP_ID,0) as GROUP_ID,al.USER_ID as USER_ID from ");
		query.append("(select GROUP_ID,USER_ID from alias ");
		query.append("where DELETE_FLAG != '1' and LOGIN_ID = '");
        query.append(Utilities.SQLEscape(orgLoginId));
		query.append("') as al ");
		query.append("inner join ");
		query.append("(select GROUP_ID from groupmaster ");
		query.append("where DELETE_FLAG != '1' and REALM = '");
		query.append(Utilities.SQLEscape(orgRealm));
		query.append("') as gm ");
		query.append("on coalesce(al.GROUP_ID,100) = gm.GROUP_ID");

    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			while(rs.next()){

   				// Slot 0 holds the user ID and slot 1 the group ID. A new array is built per row
   				// and discarded below unless exactly one row matched.
   				result = new String[2];

	    		result[0] = UnicodeConversion.btoa.convert(rs.getString("USER_ID"));
	    		result[1] = UnicodeConversion.btoa.convert(rs.getString("GROUP_ID"));

				rowCount++;
   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	// 取れなければnull
    	if(rowCount != 1){
    		// Zero rows or several rows both give null.
    		result = null;
    	}

    	return result;
    }

    /***********************
     * GSB権限レベルを取得する
     * @param userId String ユーザーID
     * @param groupId int グループID
     * @return GSBのレベル
     * ・-1 ユーザーの存在なし
     * @throws SQLExeption
     ***********************/
    public int getGsbLevel(String userId, int groupId) throws SQLException {

    	// 返却用
    	int result = -1;

    	// Retries once after reconnecting. A -1 from a normal return means no single matching
    	// user; a database error would have been thrown instead.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getGsbLevelSub(userId,groupId);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getGsbLevelSub(userId,groupId);
    	}

    	return result;
    }

    /**
     * GSB権限レベルを取得する
     * @param userId String ユーザーID
     * @param groupId int グループID
     * @return result int GSBのレベル
     * ・-1 ユーザーの存在なし
     * @throws SQLException
     */
    private int getGsbLevelSub(String userId, int groupId) throws SQLException {

    	// 返却用
    	int result = -1;

    	// 取得レコード件数
    	int rowCount = 0;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// coalesce(GROUP_ID,0) lets groupId 0 select users stored without a group. This matches
    	// the 0 that getGroupId reports for such users.
    	query.append("select GSB_LEVEL from usermaster ");
    	query.append("where USER_ID = '");
    	query.append(Utilities.SQLEscape(userId));
    	query.append("' and coalesce(GROUP_ID,0)=");
    	query.append(groupId);
    	query.append(" and DELETE_FLAG != '1'");

    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			while(rs.next()){
   				// getInt returns 0 for a NULL level, so 0 can mean either level 0 or no level set.
   				result = rs.getInt("GSB_LEVEL");

				rowCount++;
   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	// 取れなければエラー
    	if(rowCount != 1){
    		// -1 also covers two live usermaster rows for the same user and group.
    		result = -1;
    	}

    	return result;
    }

    /***********************
     * ISBグループを取得する
     * @param userId String ユーザーID
     * @param groupId int グループID
     * @return ISBグループ
     * ・-1 ユーザーの存在なし
     * @throws SQLExeption
     ***********************/
    public int getIsbGroup(String userId, int groupId) throws SQLException {

    	// 返却用
    	int result = -1;

    	// Same retry shape as getGsbLevel; the two workers differ only in the column they read.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getIsbGroupSub(userId,groupId);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getIsbGroupSub(userId,groupId);
    	}
    	return result;

    }

    /**
     * ISBグループを取得する
     * @param userId String ユーザーID
     * @param groupId int グループID
     * @return ISBグループ
     * ・-1 ユーザーの存在なし
     * @throws SQLException
     */
    private int getIsbGroupSub(String userId, int groupId) throws SQLException {

    	// 返却用
    	int result = -1;

    	// 取得レコード件数
    	int rowCount = 0;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// Same row selection as getGsbLevelSub, including the coalesce that maps a NULL group to
    	// 0.
    	query.append("select ISB_GROUP from usermaster ");
    	query.append("where USER_ID = '");
    	query.append(Utilities.SQLEscape(userId));
    	query.append("' and coalesce(GROUP_ID,0)=");
    	query.append(groupId);
    	query.append(" and DELETE_FLAG != '1'");

    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			while(rs.next()){
   				// A NULL ISB_GROUP reads as 0, not -1; only a missing or duplicated user gives -1.
   				result = rs.getInt("ISB_GROUP");

				rowCount++;
   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	// 取れなければエラー
    	if(rowCount != 1){
    		result = -1;
    	}

    	return result;

    }

    /***********************
     * サービスグループ情報を取得する
     * @param isbGroupId int
     * @return strRet []　サービスグループ情報
     *          0）サービスグループ名
     *          1）インターネット利用区分
     *          2）有効フラグ
     * エラーの場合はnullを返す。
     * @throws SQLException
     ***********************/
    public String[] getServiceGroup(int isbGroupId) throws SQLException{

    	String[]  result = null;

    	// Retries once. null from a normal return means the service group is missing or appears
    	// more than once.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getServiceGroupSub(isbGroupId);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getServiceGroupSub(isbGroupId);
    	}

    	return result;
    }

    /**
     * サービスグループ情報を取得する
     * @param isbGroupId int
     * @return strRet []　サービスグループ情報
     *          0）サービスグループ名
     *          1）インターネット利用フラグ
     *          2）有効フラグ
     * @throws SQLException
     */
    private String[] getServiceGroupSub(int isbGroupId) throws SQLException{

    	// 返却用
    	String[] result = null;

    	// 取得レコード件数
    	int rowCount = 0;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// Both flags are computed as booleans in SQL. INTERNET_FLAG is true only when the column
    	// is '1'. The column aliased INVALID_FLAG is the negation, true when the stored flag is
    	// not '1'. A NULL stored flag makes either expression NULL, which getBoolean reads as
    	// false.
    	query.append("select SCL_NAME,INTERNET_FLAG = '1' as INTERNET_FLAG,not (INVALID_FLAG = '1') as INVALID_FLAG ");
    	query.append("from service_group ");
    	// isbGroupId is appended as a number, and the WHERE clause holds no other condition.
    	query.append("where SCL_GROUP = ");
    	query.append(isbGroupId);

    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			while(rs.next()){

   				result = new String[3];

	    		result[0] = UnicodeConversion.btoa.convert(rs.getString("SCL_NAME"));
	    		// The flags are stored as the strings "true" or "false". Slot 2 is the enabled
	    		// state: false when the group is invalid or its flag is NULL.
	    		result[1] = Boolean.toString(rs.getBoolean("INTERNET_FLAG"));
	    		result[2] = Boolean.toString(rs.getBoolean("INVALID_FLAG"));

				rowCount++;
   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	// 取れなければnull
    	if(rowCount != 1){
    		// Zero rows or several rows give null.
    		result = null;
    	}

    	return result;

    }

    /***********************
     * サービス制御情報を取得する
     * @param sclGroup int サービスグループ
     * @return strRet サービス制御情報（プロトコル ホスト名 ポート番号）
     * @throws SQLException
     ***********************/
    public Vector getServiceControl(int sclGroup) throws SQLException{

    	Vector result = null;

    	// Retries once. A group without services gives an empty Vector, not null.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getServiceControlSub(sclGroup);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getServiceControlSub(sclGroup);
    	}

    	return result;
    }

    /**
     * サービス制御情報を取得する
     * @param sclGroup int サービスグループ
     * @return strRet サービス制御情報（プロトコル ホスト名 ポート番号）
     * @throws SQLException
     */
    private Vector getServiceControlSub(int sclGroup) throws SQLException{

    	// 返却用
    	Vector result = null;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// The coalesce calls turn a missing protocol, port or host into '', so the formatting
    	// below never receives a NULL column value. Rows are ordered by SERVICE_NO.
    	query.append("select coalesce(si.PROTCOL_NAME,'') as PROTCOL_NAME,coalesce(si.PORT_NO,'') as PORT_NO,coalesce(sc.HOST_NAME,'') as HOST_NAME,si.SERVICE_NO ");
    	query.append("from (select PROTCOL_NAME,PORT_NO,SERVICE_NO from service_info where DELETE_FLAG != '1') as si ");
    	query.append("inner join ");
    	// sclGroup selects the live service_control rows, which are joined to live service_info
    	// rows by SERVICE_NO. A service missing on either side is left out.
    	query.append("(select HOST_NAME,SERVICE_NO from service_control where DELETE_FLAG != '1' and SCL_GROUP =");
    	query.append(sclGroup);
    	query.append(") as sc ");
    	query.append("on si.SERVICE_NO = sc.SERVICE_NO order by si.SERVICE_NO");

   		try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			// The Vector is created only after the query succeeds. If the query throws, the
   			// finally block closes what was opened and the exception goes on to the wrapper.
   			result = new Vector();

  			while (rs.next()){

	  			StringBuilder sb = new StringBuilder();
	    		// Each entry is "protocol host", followed by " port" when a port exists. Protocol
	    		// and host are trimmed; the port is not. Example: "tcp", "srv" and "443" give "tcp
	    		// srv 443", and an empty port gives "tcp srv".
	    		sb.append(UnicodeConversion.btoa.convert(rs.getString("PROTCOL_NAME")).trim());
	    		sb.append(" ");
	    		sb.append(UnicodeConversion.btoa.convert(rs.getString("HOST_NAME")).trim());

	    		String port = UnicodeConversion.btoa.convert(rs.getString("PORT_NO"));
	    		if (!port.equals("")) {
	    			sb.append(" ");
	    			sb.append(port);
	    		}

	    		result.addElement(sb.toString());

  			}

   		} finally {
   			if (rs != null) {
   				rs.close();
   			}
   			if (st != null) {
   				st.close();
   			}
   		}

    	return result;

    }

    /***********************
     * 付与権限（ビットセット）を取得する
     * @param userId String ユーザーID
     * @param groupId int グループID
     * @return 付与権限（ビットセット）
     * @throws SQLExeption
     ***********************/
    public BitSet getVgrpPermit(String userId, int groupId) throws SQLException{

    	BitSet result = null;

    	// Retries once. An empty BitSet, not null, means the user belongs to no virtual group.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getVgrpPermitSub(userId,groupId);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getVgrpPermitSub(userId,groupId);
    	}

    	return result;
    }

    /**
     * 付与権限（ビットセット）を取得する
     *  @param userId String ユーザーID
     *  @param groupId int グループID
     *  @return 付与権限（ビットセット）
     *  @throws SQLException
     */
    private BitSet getVgrpPermitSub(String userId, int groupId) throws SQLException{

    	// 返却用
    	BitSet result = null;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// Reads vgrp_belong alone, with no join to vgroup and no DELETE_FLAG test, so every stored
    	// membership sets a bit. getVgroupNamesSub, by contrast, drops deleted virtual groups.
    	query.append("select VGROUP_ID from vgrp_belong");
    	query.append(" where USER_ID='");
    	query.append(Utilities.SQLEscape(userId));
    	query.append("' and GROUP_ID =");
    	query.append(groupId);

    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			result = new BitSet();

   			while(rs.next()){

   				// The virtual group ID itself is the bit index: IDs 3 and 17 set bits 3 and 17.
   				// BitSet.set throws IndexOutOfBoundsException for a negative ID.
   				result.set(rs.getInt("VGROUP_ID"));

   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	return result;
    }

    /***********************
     * フェデレーションIDを取得する
     * @param userId String ユーザーID
     * @param groupId int グループID
     * @param spId int SP ID
     * @return フェデレーションID
     * エラーの場合はnullを返す。
     * @throws SQLExeption
     ************************/
    public String getFederationId(String userId, int groupId, int spId) throws SQLException{

    	String  result = null;

    	// Retries once. null from a normal return means there is no single matching federation
    	// row.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getFederationIdSub(userId,groupId,spId);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getFederationIdSub(userId,groupId,spId);
    	}

    	return result;
    }

    /**
     * フェデレーションIDを取得する
     * @param userId String ユーザーID
     * @param groupId int グループID
     * @param spId int SP ID
     * @return result フェデレーションID
     * @throws SQLException
     */
    private String getFederationIdSub(String userId, int groupId, int spId) throws SQLException{

    	// 返却用
    	String result = null;

    	// 取得レコード件数
    	int rowCount = 0;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// Besides the federation columns, the query selects the user attributes with NULLs
    	// replaced by ''. A FEDERATION_VALUE that names one of these columns can then be read from
    	// the same row.
    	query.append("select spfed.FEDERATION_TYPE,spfed.FEDERATION_VALUE,um.USER_ID,coalesce(um.MAIL,'') as MAIL,coalesce(um.POST,'') as POST,coalesce(um.BELONG,'') as BELONG,coalesce(ui.EMPLOYEE_NUM,'') as EMPLOYEE_NUM,coalesce(ui.EXT_NUM,'') as EXT_NUM,coalesce(ui.OTHER1,'') as OTHER1,coalesce(ui.OTHER2,'') as OTHER2,coalesce(ui.OTHER3,'') as OTHER3,coalesce(ui.OTHER4,'') as OTHER4 ");
    	query.append("from sp_federation spfed, usermaster um, user_info ui ");
    	// The joins use plain equality on GROUP_ID, so users stored with a NULL group never match
    	// here. The coalesce joins used elsewhere in this class behave differently.
    	query.append("where spfed.USER_ID=um.USER_ID AND spfed.USER_ID=ui.USER_ID AND um.DELETE_FLAG!='1' AND ui.DELETE_FLAG!='1' AND spfed.GROUP_ID=um.GROUP_ID AND spfed.GROUP_ID=ui.GROUP_ID ");
    	query.append(" AND spfed.user_id='");
        query.append(Utilities.SQLEscape(userId));
        query.append("' AND spfed.sp_id=");
        query.append(spId);
        query.append(" AND spfed.group_id=");
        query.append(groupId);
    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			while(rs.next()){

   				// フェデレーションタイプが1の場合はFEDERATION_VALUEが示すカラムの値を設定
   				if(UnicodeConversion.btoa.convert(rs.getString("FEDERATION_TYPE")).equals("1")){
   					// Type "1" means FEDERATION_VALUE holds a column label, and getString reads
   					// that column from this row. Example: the value "MAIL" returns the user's
   					// mail, or "" when it is unset. A label that is not in the select list makes
   					// getString throw SQLException, which the wrapper answers with a reconnect and
   					// a retry.
   					result = UnicodeConversion.btoa.convert(UnicodeConversion.btoa.convert(rs.getString(rs.getString("FEDERATION_VALUE"))));
   				}
   				//上記以外の場合FEDERATION_VALUEの値をそのまま設定
   				else{
   					// Any other type returns the stored FEDERATION_VALUE itself.
   					result = UnicodeConversion.btoa.convert(rs.getString("FEDERATION_VALUE"));
   				}
				rowCount++;
   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	// 取れなければnull
    	if(rowCount != 1){
    		// Zero rows or several rows give null, discarding any value read in the loop.
    		result = null;
    	}

    	return result;
    }

    /***********************
     * お知らせ情報を取得する
     * @param loginId String ログインID
     * @return お知らせ情報
     * 	(0)お知らせタイトル
     * 	(1)お知らせコメント1
     * 	(2)お知らせコメント2
     * 	(3)お知らせコメント3
     * 	(4)お知らせコメント4
     * 	(5)お知らせコメント5
     * 	(6)お知らせコメント6
     *  (7)お知らせグループ
     * @throws SQLExeption
     ***********************/
    public String[] getNews(String loginId) throws SQLException{

    	String[]  result = null;

    	// ログインID、領域識別子の取り出し
    	String orgLoginId = Utils.convLoginID(loginId, strReslmSeparator);
        String orgRealm = Utils.convRelme(loginId, strReslmSeparator);

    	// The login ID is split once before the first attempt, as in getGroupId.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getNewsSub(orgLoginId,orgRealm);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getNewsSub(orgLoginId,orgRealm);
    	}

    	return result;
    }

    /***********************
     * お知らせ情報を取得する
     * @param orgLoginId String ログインID
     * @param orgRealm String 領域識別子
     * @return お知らせ情報
     * 	(0)お知らせタイトル
     * 	(1)お知らせコメント1
     * 	(2)お知らせコメント2
     * 	(3)お知らせコメント3
     * 	(4)お知らせコメント4
     * 	(5)お知らせコメント5
     * 	(6)お知らせコメント6
     *  (7)お知らせグループ
     * @throws SQLExeption
     ***********************/
    private String[] getNewsSub(String orgLoginId, String orgRealm) throws SQLException{

    	// 返却用
    	String[] result = null;

    	// 取得レコード件数
    	int rowCount = 0;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();
    	// The comment columns are coalesced to '' so the escaping below never receives NULL.
    	// NEWS_TITLE is not coalesced and is passed on as read.
    	query.append("select nw.NEWS_GROUP,nw.NEWS_TITLE,");
    	query.append("coalesce(nw.NEWS_COMMENT1,'') as NEWS_COMMENT1,");
    	query.append("coalesce(nw.NEWS_COMMENT2,'') as NEWS_COMMENT2,");
    	query.append("coalesce(nw.NEWS_COMMENT3,'') as NEWS_COMMENT3,");
    	query.append("coalesce(nw.NEWS_COMMENT4,'') as NEWS_COMMENT4,");
    	query.append("coalesce(nw.NEWS_COMMENT5,'') as NEWS_COMMENT5,");
    	query.append("coalesce(nw.NEWS_COMMENT6,'') as NEWS_COMMENT6 ");
		query.append("from news as nw inner join ");
		query.append("(with recursive gh as ");
		query.append("(select gm1.GROUP_ID,gm1.PARENT_GROUP_ID,gm1.ADMIN_NEWS,gm1.NEWS_GROUP from ");
		// The anchor is the user's alias group, restricted to the login's realm; a NULL group or
		// any ID up to 100 is mapped to 100. Users in reserved groups therefore read the news set
		// up on group 100.
		query.append("(select case when coalesce(GROUP_ID,100) <= 100");
		query.append(" then 100 else GROUP_ID end as GROUP_ID from alias where DELETE_FLAG != '1' ");
		query.append("and LOGIN_ID = '");
        query.append(Utilities.SQLEscape(orgLoginId));
		query.append("') as al ");
		query.append("inner join ");
		query.append("(select GROUP_ID,PARENT_GROUP_ID,ADMIN_NEWS,NEWS_GROUP from groupmaster ");
		query.append("where DELETE_FLAG != '1' and REALM = '");
		query.append(Utilities.SQLEscape(orgRealm));
		query.append("') as gm1 ");
		query.append("on al.GROUP_ID = gm1.GROUP_ID ");
		query.append("union all ");
		// The walk climbs to the parent only while the current group has ADMIN_NEWS = '1'. News
		// handling is thus passed upward until the walk reaches a group that does not delegate it.
		query.append("select gm.GROUP_ID,gm.PARENT_GROUP_ID,gm.ADMIN_NEWS,gm.NEWS_GROUP from groupmaster as gm ");
		query.append("inner join gh on (gh.PARENT_GROUP_ID = gm.GROUP_ID) ");
		query.append("where gm.DELETE_FLAG != '1' and gh.ADMIN_NEWS = '1') ");
		//ALL GROUP LIST
		query.append("select NEWS_GROUP,GROUP_ID from gh where ADMIN_NEWS != '1' ");
		// Only groups whose ADMIN_NEWS is not '1' are joined to news, on both NEWS_GROUP and
		// GROUP_ID. Example: a user in group 305 with ADMIN_NEWS '1', under group 210 with '0',
		// sees the news of 210. A NULL ADMIN_NEWS neither climbs nor qualifies, so it yields no
		// news.
		query.append(") as gt on nw.NEWS_GROUP = gt.NEWS_GROUP and nw.GROUP_ID = gt.GROUP_ID");

    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

   			rs = st.executeQuery(query.toString());

   			while(rs.next()){

   				// The array has eight slots: the title, the six comments and the news group
   				// number.
   				result = new String[8];

   				// 表示直前にエスケープする
   				result[0] = Utilities.HTMLEscape(UnicodeConversion.btoa.convert(rs.getString("NEWS_TITLE")));
   				result[1] = Utilities.HTMLEscape(UnicodeConversion.btoa.convert(rs.getString("NEWS_COMMENT1")));
   				result[2] = Utilities.HTMLEscape(UnicodeConversion.btoa.convert(rs.getString("NEWS_COMMENT2")));
   				result[3] = Utilities.HTMLEscape(UnicodeConversion.btoa.convert(rs.getString("NEWS_COMMENT3")));
   				result[4] = Utilities.HTMLEscape(UnicodeConversion.btoa.convert(rs.getString("NEWS_COMMENT4")));
   				result[5] = Utilities.HTMLEscape(UnicodeConversion.btoa.convert(rs.getString("NEWS_COMMENT5")));
   				result[6] = Utilities.HTMLEscape(UnicodeConversion.btoa.convert(rs.getString("NEWS_COMMENT6")));
   				// NEWS_GROUP is numeric, so it is formatted with Integer.toString and not
   				// HTML-escaped.
   				result[7] = Integer.toString(rs.getInt("NEWS_GROUP"));

   				rowCount++;
   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	// 取れなければnull
    	if(rowCount != 1){
    		// Several matching news rows give null, the same as none.
    		result = null;
    	}

    	return result;
    }

    /**
     * ロックの状態を取得する
     *
     * @param logItem LogItem ログ情報
     * @param roBasic RO_Basic レスポンス情報
     * @param from String 遷移モード（GSB、WIN、ISB、ADMIN）
     * @return boolean ロックの場合true
     * @throws SQLException
     */
    public boolean chkLockStatus(LogItem logItem, RO_basic roBasic, String from) throws SQLException{

    	boolean result = true;

    	// ログインID、領域識別子の取り出し
    	String orgLoginId = Utils.convLoginID(logItem.getLoginID(), strReslmSeparator);
        String orgRealm = Utils.convRelme(logItem.getLoginID(), strReslmSeparator);

       	// Retries the whole check once. Both attempts write into the same logItem and roBasic, so
       	// the second attempt overwrites whatever the first one set before it failed.
       	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = chkLockStatusSub(logItem,roBasic,from,orgLoginId,orgRealm);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = chkLockStatusSub(logItem,roBasic,from,orgLoginId,orgRealm);
    	}

    	return result;

    }

    /**
     * Adminユーザのチェックを行う
     *
     * @param adminGroup boolean
     * @param adminEnable boolean
     * @param from String 遷移モード
     * @return boolean Trueの場合権限が一致する
     * 権限一致条件
     * GSB、WIN、ISBの場合：一般ユーザである
     * ADMINの場合   ：管理系ユーザ、もしくは管理権限を持っている
     */
    private static boolean isPrivilege(boolean adminGroup, boolean adminEnable, String from){
    	// Truth table: GSB, WIN and ISB accept only users outside the admin and audit roles. ADMIN
    	// accepts users in those roles or users holding any management right. null and every other
    	// mode refuse. Example: adminGroup false with adminEnable true passes for both "ADMIN" and
    	// "GSB".
    	if (from == null){
    		return false;
    	} else if(from.equals("GSB") || from.equals("WIN") || from.equals("ISB")){
    		return (!adminGroup);
    	}else if(from.equals("ADMIN")){
    		return (adminGroup | adminEnable);
    	}else{
    		return false;
    	}
    }

    /**
     * ロックの状態を取得する
     *
     * @param logItem LogItem ログ情報
     * @param roBasic RO_Basic レスポンス情報
     * @param from String 遷移モード（GSB、WIN、ISB、ADMIN）
     * @param orgLoginId String  ログインID
     * @param orgRealm String 領域識別子
     * @return boolean ロックの場合true
     * @throws SQLException
     */
    private boolean chkLockStatusSub(LogItem logItem, RO_basic roBasic, String from,
    								String orgLoginId, String orgRealm) throws SQLException{

    	boolean result = true;

    	// チェックレコード件数
    	int rowCount = 0;

       	Statement st = null;
    	ResultSet rs = null;

    	// Builds one row per live alias that passes the realm check and has a live usermaster row
    	// and a live lock_info row. Every lock condition is computed as a boolean column in SQL,
    	// so the Java code only has to pick the first condition that holds.
    	StringBuilder query = new StringBuilder();
    	query.append("select al.GROUP_ID,al.PW_CHANGE,");
    	query.append("al.IMAGE_FLAG = '0' as IMAGE_FLAG,");
    	// VALID is true when SETUP_DATE equals VALID_TERM, whatever the current time, or when
    	// VALID_TERM still lies in the future.
    	query.append("al.SETUP_DATE = al.VALID_TERM or al.VALID_TERM > current_timestamp as VALID,");
    	// ADMIN_GROUP marks the four admin and audit roles, and ADMIN_ENABLE marks any of the
    	// seven management rights. Both feed isPrivilege.
    	query.append("um.ADMIN = '1' or um.SUB_ADMIN = '1' or um.AUDIT = '1' or um.SUB_AUDIT = '1' as ADMIN_GROUP,");
    	query.append("um.GROUP_MANAGER = '1' or um.FILE_EXCHANGE = '1' or um.ATTACK_LOCK = '1' or um.DATE_LOCK = '1' ");
    	query.append("or um.TEMPLATE = '1' or um.SHOW_INFO = '1' or um.SHOW_LOG = '1' as ADMIN_ENABLE,");
    	query.append("li.INVALID_FLAG = '1' as INVALID_FLAG,");//無効化
    	query.append("li.FORCED = '1' as FORCED,");//強制ロック
    	query.append("li.ATTACK_FLAG = '1' and li.ATTACK_LOCK = '1' as ATTACK_LOCK,");//攻撃ロック
    	// The failure-count lock applies when ACCESS_FLAG is '1' and ACCESS_NUM <=
    	// CONFIRMATION_TIMES. Example: ACCESS_NUM 5 with CONFIRMATION_TIMES 5 locks, but with
    	// CONFIRMATION_TIMES 4 it does not.
    	query.append("li.ACCESS_FLAG = '1' and li.ACCESS_NUM <= li.CONFIRMATION_TIMES as ACCESS_LOCK,");//認証失敗ロック
    	// The date lock holds outside the allowed window: a start later than today or an end
    	// earlier than today locks. A NULL bound is ignored, so with both bounds NULL the date
    	// lock never applies.
    	query.append("(li.DATE_LOCK_START is not null and li.DATE_LOCK_START > current_date) or ");
    	query.append("(li.DATE_LOCK_END is not null and li.DATE_LOCK_END < current_date) as DATE_LOCK,");//期間ロック
    	// date_part('dow') gives 0 for Sunday through 6 for Saturday, so each case reads the lock
    	// column of the current weekday.
    	query.append("case date_part('dow',current_date) ");
    	query.append("when 0 then li.WDAY_LOCK_SUN = '1' ");
    	query.append("when 1 then li.WDAY_LOCK_MON = '1' ");
    	query.append("when 2 then li.WDAY_LOCK_TUE = '1' ");
    	query.append("when 3 then li.WDAY_LOCK_WED = '1' ");
    	query.append("when 4 then li.WDAY_LOCK_THU = '1' ");
    	query.append("when 5 then li.WDAY_LOCK_FRI = '1' ");
    	query.append("when 6 then li.WDAY_LOCK_SAT = '1' end as WDAY_LOCK,");//曜日ロック
    	// Same window rule as the date lock, applied to the time of day against current_time.
    	query.append("(li.TIME_LOCK_START is not null and li.TIME_LOCK_START > current_time) or ");
    	query.append("(li.TIME_LOCK_END is not null and li.TIME_LOCK_END < current_time) as TIME_LOCK ");//時間ロック
    	// Inner joins keep only users present in lock_info, usermaster and alias. A user without a
    	// live lock_info row produces no row and is reported below as unknown.
    	query.append("from (select * from lock_info where DELETE_FLAG != '1') as li ");
    	query.append("inner join ");
    	query.append("((select * from usermaster where DELETE_FLAG != '1') as um ");
    	query.append("inner join ");
    	query.append("((select USER_ID,GROUP_ID,PW_CHANGE,IMAGE_FLAG,SETUP_DATE,VALID_TERM from alias ");
    	query.append("where DELETE_FLAG != '1' and LOGIN_ID = '");
    	query.append(Utilities.SQLEscape(orgLoginId));
    	query.append("') as al ");
    	query.append("inner join ");
    	query.append("(select GROUP_ID from groupmaster ");
    	query.append("where DELETE_FLAG != '1' and REALM = '");
    	query.append(Utilities.SQLEscape(orgRealm));
    	query.append("') as gm ");
    	query.append("on coalesce(al.GROUP_ID,100) = gm.GROUP_ID) ");
    	// The usermaster and lock_info joins compare groups through coalesce(...,0) on both sides,
    	// so a NULL group matches a NULL group.
    	query.append("on (um.USER_ID = al.USER_ID and coalesce(um.GROUP_ID,0) = coalesce(al.GROUP_ID,0))) ");
    	query.append("on (li.USER_ID = al.USER_ID and coalesce(li.GROUP_ID,0) = coalesce(al.GROUP_ID,0))");

    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			while(rs.next()){
   				// Each row starts as locked. Only the unlocked branches below clear the flag, so
   				// every lock or privilege branch leaves it true.
   				result = true;

   				// グループIDを設定
   				logItem.setGroupId(rs.getInt("GROUP_ID"));

   				// 無効化フラグチェック
   				if(rs.getBoolean("INVALID_FLAG")){
   					// 無効化フラグが設定されている場合該当無しとしてエラー
   					roBasic.status = 30;
   					// Checked first. An invalidated user gets the same status 30 and message as a
   					// missing user.
   					roBasic.emsg   = "EM_NO_USER";
   					logItem.setStatus("AE0308");
   					logItem.setOther("無効ユーザ");
   				}else if(!isPrivilege(rs.getBoolean("ADMIN_GROUP"), rs.getBoolean("ADMIN_ENABLE"), from)){
                    roBasic.status = 30;
   					logItem.setStatus("AE0308");
                    // The wording depends on the mode. ADMIN refuses ordinary users with
                    // EM_NO_PRIVILEGE; every other mode answers EM_NO_USER, so admin accounts look
                    // unknown to user-side logins.
                    if(from.equals("ADMIN")){
                    	// 一般ユーザが管理系遷移にアクセスしてきた場合権限無しとしてエラー
                    	roBasic.emsg   = "EM_NO_PRIVILEGE";
                    	logItem.setOther("一般ユーザ");
                    }else{
                    	//管理系ユーザがGSB、ISBからアクセスしてきた場合該当無しとしてエラー
                    	roBasic.emsg   = "EM_NO_USER";
                    	logItem.setOther("管理監査系ユーザ");
                    }
                }
   				// 強制ロックのチェック
   				else if (rs.getBoolean("FORCED")){
   					// 強制ロックフラグが設定されている場合本体エラー
   					roBasic.status = 31;
   					// From here the first matching lock wins, in this order: forced 31, attack 39,
   					// failure count 32, date 33, weekday 35, time 34. Each branch records its own
   					// log status.
   					roBasic.emsg   = "EM_LCK_FORCE";
   					logItem.setStatus("AE0303");
   					logItem.setOther("");
   				}
   				// 攻撃ロックのチェック
   				else if (rs.getBoolean("ATTACK_LOCK")){
   					// 攻撃ロックフラグが設定されている場合攻撃エラー
   					roBasic.status = 39;
   					roBasic.emsg   = "EM_LCK_ATC";
   					logItem.setStatus("AE0301");
   					logItem.setOther("");
   				}
   				// 認証失敗ロックのチェック
   				else if (rs.getBoolean("ACCESS_LOCK")){
   					// 認証失敗ロックフラグが設定されている場合本体エラー
   					roBasic.status = 32;
   					roBasic.emsg   = "EM_LCK_CNFM";
   					logItem.setStatus("AE0302");
   					logItem.setOther("");
   				}
				// 期間ロックのチェック
   				else if (rs.getBoolean("DATE_LOCK")){
   					// 期間ロックフラグが設定されている場合本体エラー
   					roBasic.status = 33;
   					roBasic.emsg   = "EM_LCK_DATE";
   					logItem.setStatus("AE0304");
   					logItem.setOther("");
   				}
				// 曜日ロックのチェック
   				else if (rs.getBoolean("WDAY_LOCK")){
   					// 曜日ロックフラグが設定されている場合本体エラー
   					roBasic.status = 35;
   					roBasic.emsg   = "EM_LCK_WDAY";
   					logItem.setStatus("AE0306");
   					logItem.setOther("");
   				}
				// 時間ロックのチェック
   				else if (rs.getBoolean("TIME_LOCK")){
   					// 時間ロックフラグが設定されている場合本体エラー
   					roBasic.status = 34;
   					roBasic.emsg   = "EM_LCK_TIME";
   					logItem.setStatus("AE0305");
   					logItem.setOther("");
   				}
   				// パスワード有効期間チェック
   				else if (!rs.getBoolean("VALID")){
   					// The password has expired. If IMAGE_FLAG holds (stored '0') and the group
   					// policy getImagepw_valid_tran() is "1", the login stays unlocked with status
   					// 7. Otherwise it is refused with status 36. Pwp.getPwp uses the group ID that
   					// was set from this row.
   					if(rs.getBoolean("IMAGE_FLAG")
   							&& Pwp.getPwp(logItem.getGroupId()).getImagepw_valid_tran().equals("1")){
   						// データはじく
   						roBasic.status = 7;
   			   			roBasic.emsg   = "SM_CHPW_VALID";
   			   			logItem.setOther("パスワード強制変更");
   			   			// Here the result is false even though a change is required; status 7 with
   			   			// SM_CHPW_VALID carries that requirement to the caller.
   			   			result = false;
   					}else{
   						// 有効期間の超過チェック
   						roBasic.status = 36;
   						roBasic.emsg   = "EM_PSWD_LMT";
   						logItem.setStatus("AE0307");
   						logItem.setOther("");
   					}
   				}else{
   					// No lock applies, so the result is unlocked. Only PW_CHANGE can still set
   					// status 7; any value other than those tested below leaves roBasic untouched.
   					result = false;

   					//パスワードステータスチェック
                    String pwChange = UnicodeConversion.btoa.convert(rs.getString("PW_CHANGE"));

                    // PW_CHANGE "1" and "2" take effect only when the group policy
                    // getDefpw_prohibition() is "1", while "3", "4" and "9" always take effect.
                    // Example: "2" with policy "0" logs in with no change request.
                    if(Pwp.getPwp(logItem.getGroupId()).getDefpw_prohibition().equals("1")){
                        if(pwChange.equals("1")){
               				// データはじく
               				roBasic.status = 7;
               				roBasic.emsg   = "SM_CHPW_ENTRY";
               				if(LOGGER_DEBUG){
               					log.debug("password status 1");
           					}
               				logItem.setOther("パスワード強制変更");
               			}else if(pwChange.equals("2")){
               				// データはじく
               				roBasic.status = 7;
               				roBasic.emsg   = "SM_CHPW_RESET";
               				if(LOGGER_DEBUG){
            					log.debug("password status 2");
        					}
               				logItem.setOther("パスワード強制変更");
               			}
                    }
                   	if(pwChange.equals("3")){
           				// データはじく
           				roBasic.status = 7;
           				roBasic.emsg   = "SM_CHPW_PROHI";
           				if(LOGGER_DEBUG){
        					log.debug("password status 3");
    					}
           				logItem.setOther("パスワード強制変更");
           			} else if(pwChange.equals("4")){
        				// データはじく
        				roBasic.status = 7;
        				roBasic.emsg   = "SM_CHPW_POLICY";
        				if(LOGGER_DEBUG){
        					log.debug("password status 4");
    					}
        				logItem.setOther("パスワード強制変更");
        			} else if(pwChange.equals("9")){
        				// データはじく
        				roBasic.status = 7;
        				roBasic.emsg   = "SM_CHPW_ANALYS";
        				if(LOGGER_DEBUG){
        					log.debug("password status 9");
    					}
        				logItem.setOther("パスワード強制変更");
        			}
   				}

   				rowCount++;
   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	// データなし
    	if(rowCount != 1){
			// Zero rows, or several rows from duplicate data, end as an unknown user with group
			// -1. This overrides whatever the loop set, and the result stays locked.
			roBasic.status = 30;
			roBasic.emsg   = "EM_NO_USER";
			logItem.setStatus("AE0308");
			logItem.setOther("");
			logItem.setGroupId(-1);

   			result = true;
   		}

    	return result;
    }

    /**
     * LoginUserEntityを取得する
     * @param loginId String ログインID
     * @param groupId int グループID
     * @return LoginUserEntity ログインユーザーエンティティ
     * @throws SQLException
     */
    public LoginUserEntity getLoginUserEntity(String loginId, int groupId) throws SQLException{

    	// 返却用
    	LoginUserEntity result = null;

    	// Retries once. Unlike the login-ID lookups above, loginId is used as given, without a
    	// realm split.
    	try{
            // ここでは復旧してトライするだけ。エラーは上位層が判断
    		result = getLoginUserEntitySub(loginId, groupId);
    	}catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
            // 最後は例外発生させる
    		result = getLoginUserEntitySub(loginId, groupId);
    	}

    	return result;

    }

    /**
     * LoginUserEntityを取得する
     * @param loginId String ログインID
     * @param groupId int グループID
     * @return LoginUserEntity ログインユーザーエンティティ
     * @throws SQLException
     */
    private LoginUserEntity getLoginUserEntitySub(String loginId, int groupId) throws SQLException {

    	// 返却用
    	LoginUserEntity result = null;

    	// チェックレコード件数
    	int rowCount = 0;

       	Statement st = null;
    	ResultSet rs = null;

    	StringBuilder query = new StringBuilder();

		// All four tables are filtered to the same groupId through coalesce(GROUP_ID,0), so 0
		// selects the rows of a user stored without a group.
		query.append("select al.LOGIN_ID,al.LAST_LOGIN_DATE,al.VALID_TERM,");
		query.append("um.USER_ID,um.GROUP_ID,um.KIND,coalesce(um.NAME,'') as NAME,coalesce(um.MAIL,'') as MAIL,coalesce(um.POST,'') as POST,coalesce(um.BELONG,'') as BELONG,um.GSB_LEVEL,um.ISB_GROUP,");
		// Flag columns are cast to integer so the entity receives 1 or 0; a NULL flag reads as 0
		// through getInt.
		query.append("cast(um.ADMIN as integer) as ADMIN,cast(um.SUB_ADMIN as integer) as SUB_ADMIN,cast(um.GROUP_MANAGER as integer) as GROUP_MANAGER,");
		query.append("cast(um.ATTACK_LOCK as integer) as ATTACK_LOCK_USER,cast(um.DATE_LOCK as integer) as DATE_LOCK,cast(um.SHOW_INFO as integer) as SHOW_INFO,");
		query.append("cast(um.AUDIT as integer) as AUDIT,cast(um.SUB_AUDIT as integer) as SUB_AUDIT,");
		query.append("coalesce(ui.BIRTHDAY,'') as BIRTHDAY,coalesce(ui.BLOOD,'') as BLOOD,coalesce(ui.EMPLOYEE_NUM,'') as EMPLOYEE_NUM,");
		// Dates and times are formatted to text in SQL, with NULL turned into ''.
		query.append("coalesce(to_char(ui.INPUT_DATE,'yyyy-mm-dd'),'') as INPUT_DATE,coalesce(ui.EXT_NUM,'') as EXT_NUM,coalesce(ui.RUBY,'') as RUBY,coalesce(ui.OTHER1,'') as OTHER1,");
		query.append("coalesce(ui.OTHER2,'') as OTHER2,coalesce(ui.OTHER3,'') as OTHER3,coalesce(ui.OTHER4,'') as OTHER4,");
		query.append("cast(li.FORCED as integer) as FORCED,");
		query.append("coalesce(to_char(li.TIME_LOCK_START,'hh24:mi:ss'),'') as TIME_LOCK_START,coalesce(to_char(li.TIME_LOCK_END,'hh24:mi:ss'),'') as TIME_LOCK_END,");
		query.append("coalesce(to_char(li.DATE_LOCK_START,'yyyy-mm-dd'),'') as DATE_LOCK_START,coalesce(to_char(li.DATE_LOCK_END,'yyyy-mm-dd'),'') as DATE_LOCK_END,");
		query.append("cast(li.WDAY_LOCK_SUN as integer) as WDAY_LOCK_SUN,cast(li.WDAY_LOCK_MON as integer) as WDAY_LOCK_MON,cast(li.WDAY_LOCK_TUE as integer) as WDAY_LOCK_TUE,");
		query.append("cast(li.WDAY_LOCK_WED as integer) as WDAY_LOCK_WED,cast(li.WDAY_LOCK_THU as integer) as WDAY_LOCK_THU,");
		query.append("cast(li.WDAY_LOCK_FRI as integer) as WDAY_LOCK_FRI,cast(li.WDAY_LOCK_SAT as integer) as WDAY_LOCK_SAT,");
		query.append("cast(li.ATTACK_FLAG as integer) as ATTACK_FLAG,li.ATTACK_NUM,cast(li.ALERT as integer) as ALERT,cast(li.ATTACK_LOCK as integer) as ATTACK_LOCK,");
		query.append("cast(li.ACCESS_FLAG as integer) as ACCESS_FLAG,li.ACCESS_NUM,li.CONFIRMATION_TIMES,cast(li.INVALID_FLAG as integer) as INVALID_FLAG ");
		query.append("from (select * from usermaster where DELETE_FLAG != '1' and coalesce(GROUP_ID,0) = ");
		query.append(groupId);
		query.append(") as um ");
		query.append("inner join ");
		query.append("((select * from user_info where DELETE_FLAG != '1' and coalesce(GROUP_ID,0) = ");
		query.append(groupId);
		query.append(") as ui ");
		query.append("inner join ");
		query.append("((select * from lock_info where DELETE_FLAG != '1' and coalesce(GROUP_ID,0) = ");
		query.append(groupId);
		query.append(") as li ");
		query.append("inner join ");
		// loginId is compared with alias.LOGIN_ID exactly as passed in; it is not split at the
		// realm separator here.
		query.append("(select * from alias where DELETE_FLAG != '1' and LOGIN_ID = '");
		query.append(Utilities.SQLEscape(loginId));
		query.append("' and coalesce(GROUP_ID,0) = ");
		query.append(groupId);
		query.append(") as al ");
		query.append("on al.USER_ID = li.USER_ID and coalesce(al.GROUP_ID,0) = coalesce(li.GROUP_ID,0)) ");
		query.append("on al.USER_ID = ui.USER_ID and coalesce(al.GROUP_ID,0) = coalesce(ui.GROUP_ID,0)) ");
		query.append("on al.USER_ID = um.USER_ID and coalesce(al.GROUP_ID,0) = coalesce(um.GROUP_ID,0)");

    	try{
   			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
   			rs = st.executeQuery(query.toString());

   			while(rs.next()){

   				// A fresh entity is built per row; if more than one row matches, it is discarded
   				// below.
   				result =  new LoginUserEntity();

   				result.setLoginID(UnicodeConversion.btoa.convert(rs.getString("LOGIN_ID")));
   				result.setUserID(UnicodeConversion.btoa.convert(rs.getString("USER_ID")));
   				result.setGroupID(rs.getInt("GROUP_ID"));
   				result.setKind(rs.getInt("KIND"));
   				result.setName(UnicodeConversion.btoa.convert(rs.getString("NAME")));
   				result.setMail(UnicodeConversion.btoa.convert(rs.getString("MAIL")));
   				result.setPost(UnicodeConversion.btoa.convert(rs.getString("POST")));
   				result.setBelong(UnicodeConversion.btoa.convert(rs.getString("BELONG")));
   				result.setGsbLevel(rs.getInt("GSB_LEVEL"));
   				result.setIsbGroup(rs.getInt("ISB_GROUP"));
   				result.setPrivilegeAdmin(rs.getInt("ADMIN"));
   				result.setPrivilegeSubAdmin(rs.getInt("SUB_ADMIN"));
   				result.setPrivilegeGroupManager(rs.getInt("GROUP_MANAGER"));
   				result.setPrivilegeAttackLock(rs.getInt("ATTACK_LOCK_USER"));
   				result.setPrivilegeDateLock(rs.getInt("DATE_LOCK"));
   				result.setPrivilegeShowInfo(rs.getInt("SHOW_INFO"));
   				result.setPrivilegeAudit(rs.getInt("AUDIT"));
   				result.setPrivilegeSubAudit(rs.getInt("SUB_AUDIT"));
   				result.setBirthday(UnicodeConversion.btoa.convert(rs.getString("BIRTHDAY")));
   				result.setBlood(UnicodeConversion.btoa.convert(rs.getString("BLOOD")));
   				result.setEmployeeNum(UnicodeConversion.btoa.convert(rs.getString("EMPLOYEE_NUM")));
   				result.setInputDate(UnicodeConversion.btoa.convert(rs.getString("INPUT_DATE")));
   				result.setExtNum(UnicodeConversion.btoa.convert(rs.getString("EXT_NUM")));
   				result.setRuby(UnicodeConversion.btoa.convert(rs.getString("RUBY")));
   				result.setOther1(UnicodeConversion.btoa.convert(rs.getString("OTHER1")));
   				result.setOther2(UnicodeConversion.btoa.convert(rs.getString("OTHER2")));
   				result.setOther3(UnicodeConversion.btoa.convert(rs.getString("OTHER3")));
   				result.setOther4(UnicodeConversion.btoa.convert(rs.getString("OTHER4")));
   				result.setForced(rs.getInt("FORCED"));
   				result.setTimeLockStart(UnicodeConversion.btoa.convert(rs.getString("TIME_LOCK_START")));
   				result.setTimeLockEnd(UnicodeConversion.btoa.convert(rs.getString("TIME_LOCK_END")));
   				result.setDateLockStart(UnicodeConversion.btoa.convert(rs.getString("DATE_LOCK_START")));
   				result.setDateLockEnd(UnicodeConversion.btoa.convert(rs.getString("DATE_LOCK_END")));
   				result.setWdayLockSun(rs.getInt("WDAY_LOCK_SUN"));
   				result.setWdayLockMon(rs.getInt("WDAY_LOCK_MON"));
   				result.setWdayLockTue(rs.getInt("WDAY_LOCK_TUE"));
   				result.setWdayLockWed(rs.getInt("WDAY_LOCK_WED"));
   				result.setWdayLockThu(rs.getInt("WDAY_LOCK_THU"));
   				result.setWdayLockFri(rs.getInt("WDAY_LOCK_FRI"));
   				result.setWdayLockSat(rs.getInt("WDAY_LOCK_SAT"));
   				result.setAttackFlag(rs.getInt("ATTACK_FLAG"));
   				result.setAttackNum(rs.getInt("ATTACK_NUM"));
   				result.setAlert(rs.getInt("ALERT"));
   				result.setAttackLock(rs.getInt("ATTACK_LOCK"));
   				result.setAccessFlag(rs.getInt("ACCESS_FLAG"));
   				result.setAccessNum(rs.getInt("ACCESS_NUM"));
   				result.setConfirmationTimes(rs.getInt("CONFIRMATION_TIMES"));
   				result.setInvalidFlag(rs.getInt("INVALID_FLAG"));

   				// The nested Alias reuses this row's LOGIN_ID and GROUP_ID. LAST_LOGIN_DATE and
   				// VALID_TERM are taken as the driver's text form of those columns.
   				Alias alias = new Alias(UnicodeConversion.btoa.convert(rs.getString("LOGIN_ID")),rs.getInt("GROUP_ID"));
   				alias.setLastLoginDate(UnicodeConversion.btoa.convert(rs.getString("LAST_LOGIN_DATE")));
   				alias.setValidTerm(UnicodeConversion.btoa.convert(rs.getString("VALID_TERM")));
   				result.setAlias(alias);

                rowCount++;
   			}
    	} finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (st != null) {
    			st.close();
    		}
    	}

    	// 取れなければnull
    	if(rowCount != 1){
    		// Zero rows or several rows give null.
    		result = null;
    	}

    	return result;

    }

    /********************
     *	ライセンスの取得（例外あり）
     *	正常なら成功
     *	エラーならnull
     * @return ret_str String ライセンス
     * @exception IOException, SQLException, ClassNotFoundException, FileNotFoundException
     ********************/
    public String getLicense() throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        String ret_str = null;
        try {
            ret_str = getLicense( true );
        } catch ( SQLException e ) {
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret_str = getLicense( true );
        }
        return ret_str;
    }
    /********************
     *	ライセンスの取得（例外あり、dummy引数=true固定)
     *	SQLExceptionがあった場合に
     *	再接続してもらうためだけに存在します。
     *	正常なら成功
     *	エラーならnull
     * @param dummy boolean 不要
     * @return ret_str String ライセンス
     * @exception IOException, SQLException, ClassNotFoundException, FileNotFoundException
     ********************/
    public String getLicense( boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        Statement st	= null;
        ResultSet re	= null;
        String	ret_str	= null;
        int		rc	= 0;

        // DELETE_FLAG IS NULL is tested explicitly because NULL != '1' is not true in SQL; without
        // that branch, rows with no flag would be skipped.
        String qu = "select LICENSE_CODE from license where ( DELETE_FLAG is null or DELETE_FLAG != '1' );";
        final String MID="NanakoDB.getLicense(): ";
        if ( LOGGER_INFO ) { log.info("Enter "+MID); }
        st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        re = st.executeQuery(qu);

        while( re.next() ) {
        	// Reads the column by position. With several live licenses, the last one read is kept
        	// until the check below.
        	ret_str=re.getString(1);
	        rc++;
	    }
	    re.close();
	    st.close();

        // Zero or several live licenses give null, and the query is logged at error level.
        if( rc!=1 ) {
            log.error(MID+" "+qu);
            ret_str=null;
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID); }
        return ret_str;
    }

    /********************
     *	重複ログインチェック（例外あり）
     *	ログインしていないなら false
     *	ログインしているなら true
     * @param	LoginID	String ログインID（DB:alias::LOGIN_ID）
     * @return boolean ログイン中ならtrue
     * @exception IOException, SQLException, ClassNotFoundException, FileNotFoundException
     ********************/
    public boolean chkDupLogin( String LoginID ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        // Starts as true (logged in), but a normal return always replaces it; a second failure is
        // thrown, not returned.
        boolean ret = true;
        try {
            ret = chkDupLogin( LoginID, true );
        } catch ( SQLException e ) {
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = chkDupLogin( LoginID, true	);
        }
        return ret;
    }

    /**
     * Counts isbtransaction rows for the exact login ID; any row at all counts as a recorded
     * session. No realm split and no DELETE_FLAG test apply.
     */
    public boolean chkDupLogin( String LoginID, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        final String	MID="NanakoDB/chkDupLogin(String LoginID): ";
        if ( LOGGER_INFO ) { log.info("Enter "+MID); }

        Statement		statement		= null;
        ResultSet		resultset		= null;
        String			QueryString		= "";
        boolean			retval			= true;
        String			hope			= "";
        int				count			= 0;

        StringBuffer sb = new StringBuffer();
        sb.append("select LOGIN_ID from isbtransaction");
        sb.append(" where LOGIN_ID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("'");
        QueryString = sb.toString();

        statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        resultset = statement.executeQuery(QueryString);
        while ( resultset.next() ){
           hope = resultset.getString(1);
           count++;
        }
        resultset.close();
        statement.close();
        retval = (count!= 0);
        if ( LOGGER_INFO  ) { log.info("Exit  "+MID); }
        return retval;
    }

    /****************************
     * ログインIDをもとにユーザーIDを入手します
     * 入力：String LoginID
     * 入力：String strWhere
     * 出力：String UserID（取得できない場合null）
     ****************************/
    public String getUserID( String LoginID, String strWhere ){
        String rstr = null;
        try{
            // Delegates the lookup to DBgetUserID, passing this instance's connection and the
            // caller's extra WHERE text.
            rstr = DBgetUserID.getUserID(connection, LoginID, strWhere);
        } catch ( SQLException se ) {
        	log.debug("This Exception is no problem : "+se.getMessage());
	        try {
	            // Retries once after reconnecting. A second failure is logged and swallowed, so
	            // null means either not found or not reachable. getAttackLimit, setAttackLock,
	            // getDBinfo, getAttack_flag, getGroupName and getDateLock all treat null or "" as
	            // no user.
	            reConnectNanakoDB();
	            rstr = DBgetUserID.getUserID(connection, LoginID, strWhere);
	        } catch ( Exception ex ) {
	            log.fatal("Exception DBLoginID (RETRY) = "+ex.getMessage());
	        }
        } catch(Exception e) {
            // Exceptions other than SQLException get no retry and also end as null.
            log.fatal("Exception DBLoginID = "+e.getMessage());
        }
        return rstr;
    }

    /****************************
     * エイリアスを追加します
     * 入力：int     receipt     受付番号
     * 入力：String  LoginID     ログインID
     * 入力：String  NewLoginID  新しいログインID
     * 入力：int     ConfType    認証方法
     * 入力：String  Pattern     認証パターン
     * 出力：int                 処理結果（例外発生時は-2）
     ****************************/
    public int  addAlias( int receipt, String LoginID, String NewLoginID, int ConfType, String Pattern ){
        int rc = -1;
        try{
            // No reconnect happens here. Any exception, SQL or not, becomes -2; every other value
            // comes straight from DBaddAlias.
            rc = DBaddAlias.addAlias(connection, receipt, LoginID, NewLoginID, ConfType, Pattern);
        } catch(   Exception e) {
            log.fatal("Exception DBaddAlias = "+e.getMessage());
            rc = -2;
        }
        return  rc;
    }

    /****************************
     * 認証パターンを変更します
     * 入力：String LoginID
     * 入力：int    GroupID
     * 入力：String strWhere
     * 入力：int    ConfType
     * 入力：String Pattern
     * 出力：int
     ****************************/
    public int  updtPattern( String LoginID, int GroupID, String strWhere, int ConfType, String Pattern ) {
        int rc = -1;
        try{
            rc = DBupdtPattern.updtPattern( connection, LoginID, GroupID, strWhere, ConfType, Pattern );
        } catch(   CommonException ce )	{
        	// Only a CommonException whose code is "RETRY" leads to a reconnect and a second call.
        	// Any other CommonException leaves rc at its starting -1.
        	if ( "RETRY".equals(ce.getErrorCode()) ){
        		log.debug("Connection is broken. (RETRY!) "+ce.toString());
		        try {
		            reConnectNanakoDB();
		            rc = DBupdtPattern.updtPattern( connection, LoginID, GroupID, strWhere, ConfType, Pattern );
		        } catch( Exception e ) {
		            log.fatal("Exception DBupdtPattern = "+e.getMessage());
		            rc = -2;
		        }
        	}
        } catch(   Exception e ) {
            // Every other exception, SQLException included, returns -2 without a retry.
            log.fatal("Exception DBupdtPattern = "+e.getMessage());
            rc = -2;
        }
        return  rc;
    }

    /********************************************************
     *アカウントの認証方法と認証パターン
     * 入力：String LoginID    aliasテーブルのログインID
     *　入力：String strWhere   Where文の追加分
     * 出力：String[] （[0]:認証方法、[1]:復号済みの認証パターン）
     *
     * 該当ユーザが見つからない場合、[0]は"-1"、[1]はnull
     ********************************************************/
    public String[] getConfTypeAndPattern( String LOGIN_ID, String strWhere ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
    	String[]	ret = null;
        try{
            // Retries once. The returned array always has two slots.
            ret = getConfTypeAndPattern( LOGIN_ID, strWhere, true );
        } catch( SQLException e){
        	log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getConfTypeAndPattern(LOGIN_ID, strWhere, true );
        }
        return ret;
    }
    public String[] getConfTypeAndPattern( String LOGIN_ID, String strWhere, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

        int ans_method = -1;
        String pat = null;
        int ret_c = 0;
        final String MID="NanakoDB.getConfType(String LOGIN_ID): ";
        if ( LOGGER_INFO ) {
            log.info("Enter "+MID);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("select METHOD, IMAGE from alias where LOGIN_ID ='");
        sb.append(Utilities.SQLEscape(LOGIN_ID));
        sb.append("'");
        // strWhere is spliced in verbatim between the login condition and the DELETE_FLAG
        // condition. It must therefore be empty or start with " and", e.g. " and GROUP_ID = 12".
        sb.append(strWhere);
        sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
        String qu = sb.toString();
        Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        ResultSet re = st.executeQuery(qu);
        while(re.next()) {
            // A NULL METHOD reads as 0. When several rows match, the last row's values are kept
            // until the check below.
            ans_method = re.getInt(1);
            pat = re.getString(2);
            ret_c++;
        }
        re.close();
        st.close();
        // Only a single row with a non-NULL IMAGE is trimmed and passed through ComServ.deCrypt.
        // Any other outcome gives method -1 and a null pattern, and the query is logged.
        if(ret_c==1 && pat!=null) {
            pat = pat.trim();
            pat = ComServ.deCrypt(pat);
        }
        else {
            pat = null;
            ans_method = -1;
            log.error(MID+":"+qu);
        }
        if ( LOGGER_INFO ) {
            log.info("Exit  "+MID);
        }

        // The method is stored as decimal text in slot 0 and the pattern in slot 1; method 2, for
        // example, becomes "2".
        String[] ret = new String[2];
        ret[0] = String.valueOf(ans_method);
        ret[1] = pat;
        return ret;
    }
    /********************************************************
     *アカウントの暗号化パターン取得
     * 入力：String LoginID
     *　入力：String strWhere   Where文の追加分
     * 出力：String 暗号化パターン:復号まで完了している。
     *
     * 該当ユーザが見つからない場合、null
     ********************************************************/
    public String getPattern( String LOGIN_ID, String strWhere ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        String	ret = null;
        try{
            // Retries once. null from a normal return means no single alias or no stored pattern.
            ret = getPattern(LOGIN_ID, strWhere, true);
        } catch( SQLException e){
        	log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getPattern(LOGIN_ID, strWhere, true);
        }
        return ret;
    }

    /**
     * Same lookup as getConfTypeAndPattern without the METHOD column; strWhere follows the same
     * splice rule.
     */
    public String getPattern( String LOGIN_ID, String strWhere, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	int ret_c=0;
    	String	  pat	= null;
    	final String	MID	= "NanakoDB.getPattern(String loginID): ";
    	if ( LOGGER_INFO	) { log.info("Enter "+MID); }
    	if ( LOGGER_DEBUG	) { log.debug("loginID= "+LOGIN_ID); }

        StringBuffer sb = new StringBuffer();
        sb.append("select IMAGE from alias where LOGIN_ID = '");
        sb.append(Utilities.SQLEscape(LOGIN_ID));
        sb.append("'");
        sb.append(strWhere);
        sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
        String qu = sb.toString();

        Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        ResultSet re = st.executeQuery(qu);

        while( re.next() ) {
            pat = re.getString(1);
            ret_c++;
        }
        re.close();
        st.close();

        if( ret_c==1 && pat!=null ) {
        	pat = pat.trim();
            pat = ComServ.deCrypt(pat);
        }
        else {
        	// A failed lookup is logged only at debug level, whereas getConfTypeAndPattern logs it
        	// as an error.
        	pat=null;
            if( LOGGER_DEBUG ) { log.debug(MID+" "+qu); }
        }
        if ( LOGGER_INFO	) { log.info("Exit "+MID); }
        return pat;
    }

    /********************************************************
     *アカウントのパスワード有効期限取得
     * 入力：String LoginID
     *　入力：String strWhere   Where文の追加分
     * 出力：long 有効期限（ミリ秒）
     *
     * 該当ユーザが見つからない場合、-1
     ********************************************************/
    public long getPswdTerm( String LoginID, String strWhere ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        long ret = -1;
        try{
            ret = getPswdTerm( LoginID, strWhere, true );
        } catch( SQLException e){
        	log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getPswdTerm( LoginID, strWhere, true );
        }
        return ret;
    }
    public long getPswdTerm( String LoginID, String strWhere, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	int ret_c=0;
    	long VALID_TERM = -1;
    	final String MID = "NanakoDB.getPswdTerm(String loginID ):";
    	if ( LOGGER_INFO ) { log.info( "Enter "+MID ); }
    	if ( LOGGER_DEBUG) { log.debug("loginID= "+LoginID); }

        StringBuffer sb = new StringBuffer();
        sb.append("select VALID_TERM from alias where LOGIN_ID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("'");
        sb.append(strWhere);
        sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
        String qu = sb.toString();

        Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        ResultSet re = st.executeQuery( qu );

        java.sql.Timestamp StampDate = null;
        while(re.next()) {
        	// The timestamp is kept as read; when several rows match, the last one wins.
        	StampDate = re.getTimestamp( 1 );
            ret_c++;
        }
        re.close();
        st.close();
        // Returns -1 unless exactly one alias matched; otherwise it returns Timestamp.getTime, in
        // milliseconds since the epoch.
        if( ret_c==1 ) {
        	VALID_TERM = StampDate.getTime();
        }
        if ( LOGGER_INFO ) { log.info("Exit "+MID); }
        return VALID_TERM;
    }

    /********************************************************
     *認証失敗回数を設定する
     * 入力：String UserId   lock_infoのユーザーID
     * 入力：String LOGIN_ID aliasテーブル側のログインID
     *　入力：String strWhere   Where文の追加分
     * 入力：int    time     回数
     * 出力：boolean 1件更新できた場合true
     *
     ********************************************************/
    public boolean setConfirmationTimes( String UserId, String LOGIN_ID, String strWhere, int time ) throws SQLException {
        boolean ret = true;
        try{
            ret = setConfirmationTimes( UserId, LOGIN_ID, strWhere, time, true );
        } catch( SQLException e){
        	log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = setConfirmationTimes( UserId, LOGIN_ID, strWhere, time, true);
        }
        return ret;
    }

    public boolean setConfirmationTimes( String UserId, String LOGIN_ID, String strWhere, int time, boolean dummy ) throws SQLException{

    	PreparedStatement ps	= null;
    	boolean		retval		= true;
    	int			updtcount	= 0;
    	String		qu			= null;
        String      up          = null;

    	final String MID="NanakoDB.setConfirmationTimes(String LoginID, int Conftime): ";
    	if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
    	if ( LOGGER_DEBUG ) {
    		log.debug("LoginID  ="+LOGIN_ID);
    		log.debug("Conftime= "+time);
    	}

    	// One timestamp is taken before the update and stored as UPDATE_DATE.
    	long sys_t = System.currentTimeMillis();
    	java.sql.Timestamp time_data  = new java.sql.Timestamp(sys_t);

    	StringBuffer sb = new StringBuffer();
    	// The values are bound as parameters, but strWhere is appended after the DELETE_FLAG
    	// clause, so it too must be empty or begin with " and".
    	sb.append("update lock_info set CONFIRMATION_TIMES = ? , UPDATE_DATE= ? ");
    	sb.append(" where USER_ID =? and ( DELETE_FLAG != '1' or DELETE_FLAG is null ) ");
    	sb.append(strWhere);
    	sb.append(";");
    	up = sb.toString();
		ps = connection.prepareStatement(up);
		ps.setInt(1, time);
		ps.setTimestamp(2, time_data);
		ps.setString(3, UserId);
		updtcount = ps.executeUpdate();
		ps.close();

		// true only when exactly one row changed. Zero rows, or several when strWhere does not
		// narrow the update to one group, both give false.
		retval = ( updtcount == 1 );
		if ( !retval ) { log.error(MID+"= "+qu); }

    	if ( LOGGER_INFO ) { log.info(" Exit "+MID); }
    	return retval;
    }

    /***********************************
     * ログインIDから攻撃認証失敗限界回数を返す
     * 入力：String	LoginID
     * 出力：int				限界回数（無効な場合は-1が返る）
     ***********************************/
    public int getAttackLimit( String LOGIN_ID, String strWhere ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
    	int ret=0;
    	try{
    		ret = getAttackLimit( LOGIN_ID, strWhere, true );
    	} catch( SQLException e){
    		log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getAttackLimit( LOGIN_ID, strWhere, true );
    	}
    	return ret;
    }
    public int getAttackLimit( String LOGIN_ID, String strWhere, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{
    	boolean dbok = false;
    	int     retval = 0;
    	int     count = 0;
    	String	USER_ID = null;
    	String  qu   = null;


    	final String	MID	= "NanakoDB.getAttacLimit(String LoginID): ";
    	if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
    	if ( LOGGER_DEBUG ) { log.debug("LoginID= "+LOGIN_ID); }

    	// The user is resolved through getUserID, which retries and swallows errors on its own.
    	// lock_info is then read with the same strWhere.
    	USER_ID = getUserID(LOGIN_ID, strWhere);
    	dbok    = ((USER_ID != null) && (!USER_ID.equals("")));

    	if( dbok ) {
	        StringBuffer sb = new StringBuffer();
	        sb.append("select ATTACK_NUM from lock_info where USER_ID = '");
	        sb.append(Utilities.SQLEscape(USER_ID));
	        sb.append("'");
	        sb.append(strWhere);
	        sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
	        qu = sb.toString();

	   	    Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		   	ResultSet re = st.executeQuery(qu);

		   	while( re.next() ) {
		   		// A NULL ATTACK_NUM reads as 0.
		   		retval = re.getInt(1);
		   		count++;
		    }
			re.close();
			st.close();
			dbok=(count==1);
    	}
    	// Returns -1 when no user was found or not exactly one lock_info row matched, and the
    	// ATTACK_NUM value otherwise.
    	retval = (dbok)?retval:-1	;
    	if ( !dbok ) { log.error(MID+"= "+qu); }

    	if ( LOGGER_INFO ) { log.info(" Exit "+MID); }
    	return retval;
    }

    /***********************************
     * ログインIDからAttack_Lockをかける
     * 入力：String LoginID
     *　入力：String strWhere   Where文の追加分
     * 出力：boolean
     ***********************************/
    public boolean setAttackLock( String LOGIN_ID, String strWhere ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
    	boolean ret = false;
    	try{
    		ret = setAttackLock( LOGIN_ID, strWhere, true );
    	} catch( SQLException e){
    	    log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = setAttackLock( LOGIN_ID,strWhere, true );
    	}
    	return ret;
    }
    public boolean setAttackLock( String LOGIN_ID, String strWhere, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{
    	PreparedStatement ps		= null;
    	boolean		dbok		= false;
    	int			count		= 0;
    	boolean		retval		= false;
    	String		USER_ID		= null;
        String      up      	= null;

    	final String MID = "NanakoDB.setAttackLock(String LOGIN_ID): ";
    	if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
    	if ( LOGGER_DEBUG ) { log.debug("LoginID   = "+LOGIN_ID); }

    	// Same user resolution as getAttackLimit. Without a user ID nothing is updated and false
    	// is returned.
    	USER_ID = getUserID(LOGIN_ID, strWhere);
    	dbok    = ((USER_ID != null) && (!USER_ID.equals("")));

        if( dbok ){
        	long sys_t = System.currentTimeMillis();
        	java.sql.Timestamp time_data	= new java.sql.Timestamp(sys_t);
            StringBuffer sb = new StringBuffer();
            // Only ATTACK_LOCK and UPDATE_DATE change. Here strWhere comes before the DELETE_FLAG
            // clause, so it must start with " and".
            sb.append("update lock_info set ATTACK_LOCK = '1' , UPDATE_DATE= ? ");
            sb.append(" where USER_ID =? ");
            sb.append(strWhere);
            sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
            up = sb.toString();

           	ps = connection.prepareStatement(up);
           	ps.setTimestamp(1, time_data);
           	ps.setString(2, USER_ID);
           	count = ps.executeUpdate();
            ps.close();
            // true only when exactly one lock_info row changed.
            dbok = (count == 1);
        }
        retval = dbok;
         if ( !dbok ) { log.error(MID+"= "+ps); }

         if ( LOGGER_INFO ) { log.info("Exit "+MID); }
         return retval;
    }

    /***********************************************************
     * アカウントの [0]ユーザーID,[1]最後のログイン日時、[2]攻撃カウントを
     * 文字列の配列で返す。取得できない項目は空文字。
     * 入力：String LoginID
     *　入力：String strWhere   Where文の追加分
     * 出力：String strRet[0], strRet[1], strRet[2]
     ***********************************************************/
    public String[] getGoodProcessAlias ( String LoginID, String strWhere ) throws SQLException{
        String[] ret = null;
        try {
            ret = getGoodProcessAlias( LoginID, strWhere, true );
        }catch(SQLException e){
        	log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getGoodProcessAlias( LoginID, strWhere, true );
        }
        return ret;
    }

    public String[] getGoodProcessAlias ( String LoginID, String strWhere, boolean dummy ) throws SQLException {

        final String MID ="NanakoDB/getGoodProcessAlias(): ";
        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) { log.debug("LoginID= "+LoginID); }

        Statement 	statement	= null;
        ResultSet	resultset	= null;
        int			count		= 0;
        String	 	QueryString	= "";
        String[] 	strRet=new String[3];

        StringBuffer sb = new StringBuffer();
        // Reads the alias directly by login ID plus strWhere, with no user lookup first.
        sb.append("select USER_ID, LAST_LOGIN_DATE, ATTACK_COUNT from  alias  where  LOGIN_ID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("'");
    	sb.append(strWhere);
        sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
        QueryString = sb.toString();

        statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        resultset = statement.executeQuery(QueryString);

        count=0;
        while( resultset.next() ){
               strRet[0]=resultset.getString(1);
               java.sql.Timestamp TimeStampPrev = resultset.getTimestamp(2);
               // The last login is formatted with Timestamp.toString; a NULL value stays null
               // until the blanking loop below.
               strRet[1]=(TimeStampPrev==null)?null:TimeStampPrev.toString();
               strRet[2]=resultset.getString(3);
               count++;
            }
            resultset.close();
            statement.close();

            // A count other than one is only logged. With no row the result is three empty
            // strings; with several, it holds the last row's values.
            if ( count!=1 ) {
            	log.error(MID+" SQL= "+QueryString);
            }

        if ( LOGGER_DEBUG ) {
        	log.debug("user id is "+strRet[0]);
            log.debug("Prev Login Date and Time is "+strRet[1]);
            log.debug("ATTACK_COUNT is "+ strRet[2]);
        }
        if ( LOGGER_INFO ) { log.info("Exit "+MID); }
        // Every null becomes "", so callers cannot tell a missing alias from blank columns.
        for( int i=0; i<strRet.length;i++ ) {
            if(strRet[i]==null){
                strRet[i]="";
            }
        }
        return strRet;
    }

    /***********************************************************
     *アカウントの状態（前回ログイン日時の更新 + 攻撃カウントの初期化）
    　* 入力：String LoginID
     *　入力：String strWhere   Where文の追加分
     * 出力：更新件数
     ***********************************************************/
    public int setGoodProcessAlias ( String LoginID, String strWhere  ) throws SQLException{
        int ret = 0;
        try {
            ret = setGoodProcessAlias( LoginID, strWhere, true );
        }catch(SQLException e){
        	log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = setGoodProcessAlias( LoginID, strWhere, true );
        }
        return ret;
    }

    public int setGoodProcessAlias( String LoginID, String strWhere, boolean dummy ) throws SQLException{

        final String MID ="NanakoDB/setGoodProcessAlias( LoginID , strWhere ): ";
        if (LOGGER_INFO  ){ log.info("Enter "+MID); }
        if (LOGGER_DEBUG ){
        	log.debug("LoginID = "+LoginID);
            log.debug("strWhere = "+strWhere);
        }
        PreparedStatement ps 		= null;
        int    count		= 0;
        int	   retrycount = 0;

        StringBuffer sb = new StringBuffer();
    	// One call records a good login: LAST_LOGIN_DATE and UPDATE_DATE receive the same instant,
    	// ATTACK_COUNT goes back to 0, and UPDATE_ID is set to the login ID itself.
    	sb.append("update alias set LAST_LOGIN_DATE = ? , ATTACK_COUNT = ? , UPDATE_DATE = ? , UPDATE_ID = ?");
    	sb.append(" where LOGIN_ID = '");
    	sb.append(Utilities.SQLEscape(LoginID));
    	sb.append("'");
    	sb.append(strWhere);
    	sb.append(" and ( DELETE_FLAG is null or DELETE_FLAG != '1' ) ;");
        String update = sb.toString();

        long sys_t = System.currentTimeMillis();
        java.sql.Timestamp time_data  = new java.sql.Timestamp(sys_t);

        ps = connection.prepareStatement(update);
        ps.setTimestamp(1, time_data);
        // retrycount is always 0 here; it is the value ATTACK_COUNT is reset to.
        ps.setInt(2, retrycount);
        ps.setTimestamp(3, time_data);
        ps.setString(4, LoginID);
        count = ps.executeUpdate();
        ps.close();

        if ( LOGGER_DEBUG ) {
        	log.debug("Updated  Num = "+count);
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID); }
        // Returns the raw update count: 0 when no alias matched, and more than 1 if strWhere left
        // several live aliases.
        return count;
    }

    /*****************************************************************
     * ユーザのロック情報を取得
    　* 入力：String UserId
     * 入力：String LOGIN_ID  aliasテーブルのログインID
     *　入力：String strWhere   Where文の追加分
     * 出力：int[3]={ACCESS_FLAG, ACCESS_NUM, CONFIRMATION_TIMES }
     ******************************************************************/
    public int[] getGoodProcessLockInfo( String UserId, String LoginID,String strWhere ) throws SQLException{
        int[] ret = null;
        try {
            ret = getGoodProcessLockInfo( UserId, LoginID, strWhere, true );
        }catch(SQLException e){
        	log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getGoodProcessLockInfo( UserId, LoginID, strWhere, true );
        }
        return ret;
    }
    public int[] getGoodProcessLockInfo( String UserId, String LoginID, String strWhere, boolean dummy ) throws SQLException {

    	// Starts as {0, 0, 0}, so a missing lock_info row returns zeros that look like stored
    	// zeros. With several rows, the last row is kept.
    	int[] iRet = new int[3];
    	int count=0;
        String qu = null;
        final String MID = "NanakoDB.getGoodProcessLockInfo(String LoginID, strWhere): ";
        if  ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if  ( LOGGER_DEBUG ) { log.debug("LoginID= "+LoginID); }

        StringBuffer sb = new StringBuffer();
        sb.append("select ACCESS_FLAG,ACCESS_NUM,CONFIRMATION_TIMES from lock_info where USER_ID = '");
        sb.append(Utilities.SQLEscape(UserId));
        sb.append("'");
        sb.append(strWhere);
        sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
        qu = sb.toString();
        Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        ResultSet re = st.executeQuery(qu);
        while(re.next()) {
        	// The order is ACCESS_FLAG, ACCESS_NUM, CONFIRMATION_TIMES, and NULLs read as 0.
        	iRet[0] = re.getInt(1);
            iRet[1] = re.getInt(2);
            iRet[2] = re.getInt(3);
            count++;
        }
        re.close();
        st.close();

        if ( count != 1 ) {
        	log.error(MID+" SQL = "+ qu);
        }
        if ( LOGGER_INFO ) { log.info("Exit "+MID); }
        return iRet;
    }

    /*****************************************************************
     * サービス情報の抽出
    　* 入力：String ユーザーID
    　* 出力：String[] = {ホスト名 プロトコル名 ポート番号, ...}（最後の要素の次はnull）
     ******************************************************************/
    public String[] getServiceInfo( String USER_ID ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	// This method has no reconnect wrapper, so an SQLException goes straight to the caller.
    	int USER_ID_c		= 0;
    	int I_SERVICE_NO	= 0;
    	int C_PROTOCOL_NAME	= 0;
    	int C_SERVICE_NO	= 0;
    	int ans_c=0;
    	String qu = null;
    	String S_HOST_NAME = null;
    	String PROTOCOL_NAME = null;
    	String PORT_NO = null;
    	String St_ret = null;
    	// The array has a fixed 100 slots. Entries fill from index 0, and the slot after the last
    	// entry is set to null to mark the end.
    	String[] St_ans = new String[100];

    	final String MID = "NanakoDB.getServiceInfo(String LoginID): ";
    	if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
    	if ( LOGGER_DEBUG ) { log.debug("USER_ID= "+USER_ID); }

    	// Services are looked up by USER_ID in service_control, whereas getServiceControlSub
    	// selects them by SCL_GROUP.
    	qu = new StringBuilder()
    	        .append("select SERVICE_NO, HOST_NAME from service_control where USER_ID = '")
    	        .append(Utilities.SQLEscape(USER_ID)).append("'")
    	        .append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );")
    	        .toString();

    	// The outer result set stays open while an inner statement runs for each row on the same
    	// connection.
    	Statement st = connection.createStatement();
    	ResultSet re = st.executeQuery(qu);
    	St_ans[0]=null;
    	while(re.next()){
    		//サービス番号とホスト名を取得
        	I_SERVICE_NO=re.getInt(1);
        	S_HOST_NAME=re.getString(2);
        	C_SERVICE_NO++;
        	// Services without a host name are skipped entirely.
        	if(S_HOST_NAME!=null){
        		//PROTOCOL_NAME/PORT_NO
        		StringBuffer sb = new StringBuffer();
        		// Reads the protocol and port for the service; if several rows exist, the last
        		// row's values are used.
        		sb.append("select PROTOCOL_NAME, PORT_NO from service_info");
        		sb.append(" where SERVICE_NO = ");
        		sb.append(I_SERVICE_NO);
        		sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
        		qu = sb.toString();
        		Statement st_2 = connection.createStatement();
        		ResultSet re_2 = st_2.executeQuery(qu);
    			while(re_2.next()){
    				PROTOCOL_NAME=re_2.getString(1);
    				PORT_NO=re_2.getString(2);
    				C_PROTOCOL_NAME++;
    			}
    			re_2.close();
    			st_2.close();
    			if(S_HOST_NAME!=null){
    				if(PROTOCOL_NAME!=null){
    					if(PORT_NO!=null){
    						// The order is host, protocol, port, unlike the protocol-first form
    						// built by getServiceControlSub. Example: "srv", "tcp" and "443" give
    						// "srv tcp 443". trim() removes only the outer spaces.
    						St_ret=S_HOST_NAME+" "+PROTOCOL_NAME+" "+PORT_NO;
    						St_ans[ans_c]=St_ret.trim();
    						St_ret=null;
    						ans_c++;
    						// Keeps the end marker just after the newest entry.
    						St_ans[ans_c] = null;
    					}
    				}
    			}
    		}
    	}
        re.close();
        st.close();

        if ( S_HOST_NAME==null || PROTOCOL_NAME==null || PORT_NO==null ) {
        	if ( LOGGER_INFO ) { log.info(MID+ " qu= "+qu);}
        }
        if ( LOGGER_INFO ) { log.info("Exit " + MID); }
        // An empty result is an array whose first slot is null.
        return St_ans;
    }

    /********************************************************************
     *ログインIDから自分のエイリアスリストを返します
     *入力:String LoginID
     *入力:String strWhere   Where文の追加分
     *入力:String Func ( "getOwnAlias"以外は無効)
     *出力:String[] alias_list -->ログインIDの配列、該当なしの場合nullが返る
     ********************************************************************/
    public String[] getDBinfo( String LoginID, String strWhere, String Func ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
    	String[] ret = null;
    	try{
    		ret = getDBinfo( LoginID, strWhere, Func, true );
    	} catch( SQLException e){
    		log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getDBinfo( LoginID, strWhere, Func, true );
    	}
    	return ret;
    }

    public String[] getDBinfo( String LoginID, String strWhere, String Func, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        final String MID = "NanakoDB/getDBinfo(): ";
        if(LOGGER_INFO  ){ log.info("Enter "+MID); }
        if(LOGGER_DEBUG ){ log.debug("LoginID="+LoginID); }

        Statement   statement	= null;
        ResultSet   resultset	= null;
        String      tempstr		= "";
        String[]    temp		= new String[100];
        String[]    retval		= null;
        int         count		= 0;
        String	    UserID		= "";

        // The user ID comes first, through getUserID with its own retry; no user gives null.
        UserID=getUserID(LoginID,strWhere);

        if( UserID!=null && !UserID.equals("") ) {
        	String	QueryString	= "";
        	// Lists every live alias of that user, filtered again by strWhere.
        	final	String	QSgetOwnAlias	= "select LOGIN_ID from alias where USER_ID = '"+Utilities.SQLEscape(UserID)+"'"+ strWhere+" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );";
        	// Func must be exactly "getOwnAlias"; any other value returns null and is logged at
        	// info level.
        	if ( Func.equals("getOwnAlias")) {
    			QueryString = QSgetOwnAlias;
    			statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    			resultset = statement.executeQuery(QueryString);
    			while(resultset.next() ) {
    				tempstr=resultset.getString(1);
    				// NULL login IDs become "" and the others are trimmed; the buffer holds at
    				// most 100 of them.
    				temp[count++]= (tempstr==null)?"":tempstr.trim();
    			}
    			resultset.close();
    			statement.close();

    			// The IDs are copied into an array sized to the count, or null is returned when
    			// the user has no live alias.
    			retval =( count==0 ) ? null : new String[count];
    			for (int i=0; i<count; i++){
    				retval[i] = temp[i];
    			}
    			temp=null;
    			if ( LOGGER_INFO ){log.info("Exit "+MID); }
    	        return retval;
        	}
        	else {
        		retval = null;
        		log.info(MID+"Func Error Exit. Func = "+Func);
        		return retval;
        	}
        }
		retval = null;
		temp = null;
		log.info("Exit "+MID+" retval = null");
		return retval;
    }

    /*****************************************************************
     * 現在の攻撃状態を返す
    　* 入力：String LoginID
     *　入力：String strWhere   Where文の追加分
     * 出力：攻撃フラグ（その他の場合-1)
     ******************************************************************/
    public int getAttack_flag(String LOGIN_ID, String strWhere) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
    	int ret = 0;
    	try {
            ret = getAttack_flag( LOGIN_ID, strWhere, true );
        }
        catch( SQLException e) {
    		log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getAttack_flag( LOGIN_ID, strWhere, true);
        }
        return ret;
    }

    public int getAttack_flag( String LOGIN_ID, String strWhere, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	boolean dbok=false;
    	int count=0;
    	int retval=0;
    	String qu=null;
    	String USER_ID=null;
    	String ATTACK_FLAG=null;
    	String ON_FLAG = "1";
    	String OFF_FLAG = "0";

    	final String MID = "NanakoDB.getAttack_flag(String LoginID): ";
    	if( LOGGER_INFO	){ log.info("Enter "+MID); }
    	if( LOGGER_DEBUG	){ log.debug("LoginID= "+LOGIN_ID); }

    	// Same user resolution as getAttackLimit.
    	USER_ID=getUserID(LOGIN_ID,strWhere);
    	dbok=((USER_ID!=null)&&(!USER_ID.equals("")));

    	if( dbok ) {
    		StringBuffer sb = new StringBuffer();
			sb.append("select ATTACK_FLAG from lock_info where USER_ID = '");
			sb.append(Utilities.SQLEscape(USER_ID));
			sb.append("'");
			sb.append(strWhere);
			sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
    		qu = sb.toString();
    		Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

    		ResultSet re = st.executeQuery(qu);
    		while (re.next()) {
    			ATTACK_FLAG=re.getString(1);
        		// A NULL flag becomes "0"; other values are trimmed before the comparison below.
        		ATTACK_FLAG=(ATTACK_FLAG==null)?OFF_FLAG:ATTACK_FLAG.trim();
    			count++;
    		}
    		re.close();
    		st.close();
    		dbok=(count==1);
    	}
    	// Returns 1 when the trimmed flag is "1" and 0 for anything else, NULL included. It
    	// returns -1 when there is no user or not exactly one lock_info row.
    	retval = (dbok)?((ATTACK_FLAG.equals(ON_FLAG))?1:0):-1;
    	if( !dbok ){ log.error(MID+" SQL = "+qu); }

    	if( LOGGER_INFO  ) { log.info("Exit "+MID); }
    	return retval;
    }

     /****************************************************************
     * トランザクションに書き込む
    　*001一連番号,002トランザクション区分,003ログインID
    　* 入力：int Receipt
    　* 入力：String LoginID
    　* 入力：int TranType
    　* 出力：boolean
     *****************************************************************/
    public boolean addTran ( int Receipt,String LoginID, int TranType ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

        boolean ret = false;
        try {
        	// Retries the insert once after any SQLException, a constraint violation included, so
        	// a rejected row is attempted twice before the error reaches the caller.
        	ret =  addTran ( Receipt, LoginID, TranType, true);
        } catch( SQLException e){
        	log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret =  addTran ( Receipt, LoginID, TranType, true);
        }
        return ret;
    }

    public boolean addTran ( int Receipt,String LoginID, int TranType, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	final String MID = "NanakoDB/addTran( Receipt , LoginID, TranType ):";
    	if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
    	if ( LOGGER_DEBUG ){
    		log.debug("Recipt ="+Receipt);
    		log.debug("LoginID = "+LoginID);
    		log.debug("TranType = "+TranType);
    	}

    	// The registration time comes from createStrNowTime. searchReceiptNumWhereMinutes and
    	// isMaximumAuthTranTimeAlive later compare RegistDate against now minus a number of
    	// minutes.
    	final String nowDate = createStrNowTime();
    	int ret=0;
    	StringBuffer sb = new StringBuffer();
    	sb.append("INSERT INTO CTranTbl(ReceiptNum, TranType, LoginID,");
    	sb.append("Hash, Password, RetryCount, NewLoginID, NewConfType, Challenge, NewPattern, registdate)");
    	sb.append("VALUES(");
    	sb.append(Receipt);
    	sb.append(",");
    	sb.append(TranType);
    	sb.append(",'");
    	sb.append(Utilities.SQLEscape(LoginID));
    	// Inserts a bare transaction: hash, password, new login ID, challenge and new pattern are
    	// empty strings, and RetryCount and NewConfType are 0. The save* methods fill them in
    	// later by receipt number.
    	sb.append("','', '',0 , '', 0 ,'', '','");
    	sb.append(nowDate);
    	sb.append("');");
    	String update = sb.toString();

    	if ( LOGGER_DEBUG ) {log.debug("NanakoDB/addTran("+update+")");}
    	Statement st= connection.createStatement();
        ret= st.executeUpdate(update);
        st.close();
        // false unless exactly one row was inserted.
        if( ret!=1 ){
            log.error("Error Exit "+MID+update);
            return false;
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
        return true;
    }
    /****************************************************************
    * TRANSATIONに書き込む
    *001一連番号,002トランザクション区分,003ログインID,004ハッシュ値,005パスワード,006リトライ数
    * 入力：int Receipt
    * 入力：String LoginID
    * 入力：int TranType
    * 入力：String password
    * 入力：String hash
    * 出力：boolean
    *****************************************************************/
    public boolean addTransaction ( int Receipt,String LoginID, int TranType, String Password,String Hash ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	boolean ret = false;
    	try {
    		// The wrapper passes the caller's plain password to each attempt. The worker reassigns
    		// only its own parameter, so a retry does not encrypt the password twice.
    		ret =  addTransaction ( Receipt, LoginID, TranType, Password, Hash, true );
    	} catch( SQLException e ) {
    		log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
    		ret =  addTransaction ( Receipt, LoginID, TranType, Password, Hash, true );
    	}
    	return ret;
    }
    public boolean addTransaction ( int Receipt,String LoginID, int TranType, String Password,String Hash, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	final String MID = "NanakoDB/addTransaction( Receipt , LoginID, TranType ):";
    	if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
    	if ( LOGGER_DEBUG ){
    		log.debug("Recipt ="+Receipt);
    		log.debug("LoginID = "+LoginID);
    		log.debug("TranType = "+TranType);
    	}
    	String  nowDate = createStrNowTime();
    	// The password is passed through ComServ.enCrypt before it is stored; the hash is stored
    	// as given.
    	Password = ComServ.enCrypt(Password);
        if(DevelopmentDebugFlag.DEBUG) {
            log.debug("SAVE_PASSWORD  = "+Password);
            log.debug("LENGTH         = "+Password.length());
        }
    	int ret=0;

    	StringBuffer sb = new StringBuffer();
    	sb.append("INSERT INTO CTranTbl(ReceiptNum, TranType, LoginID,");
    	sb.append("Hash, Password, RetryCount, NewLoginID, NewConfType, Challenge, NewPattern, registdate)");
    	sb.append("VALUES(");
    	sb.append(Receipt);
    	sb.append(",");
    	sb.append(TranType);
    	sb.append(",'");
    	sb.append(Utilities.SQLEscape(LoginID));
    	sb.append("','");
    	sb.append(Utilities.SQLEscape(Hash));
    	sb.append("','");
    	sb.append(Password);
    	sb.append("',0 , '', 0 ,'', '','");
    	sb.append(nowDate);
    	sb.append("');");
    	String update = sb.toString();
        if(DevelopmentDebugFlag.DEBUG) {
            log.debug("NanakoDB/addTransaction("+update+")");
        }
    	Statement st= connection.createStatement();
        ret= st.executeUpdate(update);
        st.close();

        if( ret!=1 ){
            // In the logged statement the encrypted password is replaced by ****.
            log.error("Error Exit "+MID+update.replace(Password, "****"));
            return false;
        }

        if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
        return true;
    }

    /****************************************
     * 受付番号をもとにトランザクションタイプを更新する
     * @param receipt int
     * @return true:正常　false:異常
     ****************************************/
    public boolean updtTranType( int receipt , int TranType, RO_basic roBasic ){
		boolean ret = false;
		try{
			// Unlike most wrappers, this one never throws: a failed retry sets status 91 with
			// EM_DB_CONNECT and returns false.
			ret = updtTranType( receipt, TranType, roBasic, true );
		}catch( SQLException e ){
	              log.debug( "This Exception is no problem : " +e.getMessage() );
	              try {
	                  reConnectNanakoDB();
	                  ret = updtTranType( receipt, TranType, roBasic, true );
	              } catch( SQLException se ) {
	                  log.error("DB connection ERR : "+se.getMessage());
	                  roBasic.status = 91;
	                  roBasic.emsg   = "EM_DB_CONNECT";
	                  ret = false;
	              }
		}
		return ret;
	}

	public boolean updtTranType( int receipt , int TranType, RO_basic roBasic, boolean dummy ) throws SQLException{

        final String MID = "NanakoDB#updtTran(receipt, TranType): ";
        if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ){
            log.debug("Recipt ="+receipt);
            log.debug("TranType = "+TranType);
        }

        int ret=0;
        StringBuffer sb = new StringBuffer();
        // Updates by receipt number alone; the login ID is not part of the condition.
        sb.append("update ctrantbl SET trantype=");
        sb.append(TranType);
        sb.append(" WHERE receiptnum=");
        sb.append(receipt);
        sb.append(";");
        String update = sb.toString();

        Statement st = connection.createStatement();
        ret= st.executeUpdate(update);
        st.close();

        if( ret!=1 ){
            log.error("Error Exit "+MID+update);
            // Zero rows or several rows report status 91 with EM_AUTH_TIMEOUT: the same status as
            // a connection error, but a different message.
            roBasic.status = 91;
            roBasic.emsg = "EM_AUTH_TIMEOUT";
            return false;
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID);}

		return true;
	}

     /****************************************************************
     * 受付番号をもとにトランザクションタイプを返す
     * 入力：int receipt
     * 出力：int      トランザクションタイプ  （例外ばっくなし）
     *****************************************************************/
    public int getTranType( int receipt ){
    	int ret=-1;
    	try {
    		// Never throws. -1 means either no single row or a database failure after one retry.
    		ret = getTranType( receipt, true );
    	} catch( SQLException e ) {
    		log.debug("This Exception is no problem : "+e.getMessage());
    		try {
    			reConnectNanakoDB();
    			ret = getTranType( receipt, true );
    		} catch ( SQLException se ) {
    			log.error("DB connection ERR : "+se.getMessage());
    			ret=-1;
    		}
    	}
    	return ret;
    }
	public int getTranType(int receipt, boolean dummy) throws SQLException {

	    final String MID = "NanakoDB#getTranType( receipt ): ";
	    if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
	    if ( LOGGER_DEBUG ){
	        log.debug("Recipt ="+receipt);
	    }
    	
	    int     trantype;

	    StringBuffer sb = new StringBuffer();
	    sb.append("select trantype from ctrantbl WHERE receiptnum=");
	    sb.append(receipt);
	    sb.append(";");
	    String QueryString = sb.toString();

	    Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	    ResultSet re = st.executeQuery(QueryString);

	    int ret_c=0	;
	    // -1 is the value kept when no row exists.
	    trantype=-1;
	    while(re.next()) {
	    	trantype= re.getInt("trantype");
	        ret_c++;
	    }
	    st.close();
	    // Several rows with the same receipt number also give -1.
	    if(ret_c!=1 ) { return -1; }
	    if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
		return trantype;
	}

/****************************************************************
 * 登録日を更新する。
 * 入力：int receipt			受付ID
 * 入力：String loginID		認証文字列
 * 入力：NanakoDB db						DBオブジェクト
 * 出力：boolean			アップデートできたかどうかのboolean
 *****************************************************************/
    public boolean upRegistdate( int receipt , String loginID, NanakoDB db ) {
    	boolean ret = false;
    	try{
    		// Calls the public two-argument overload; a failed retry returns false instead of
    		// throwing.
    		ret = upRegistdate( receipt, loginID );
    	}catch( SQLException e ){
                log.debug( "This Exception is no problem : " +e.getMessage() );
                try {
                    reConnectNanakoDB();
                    ret = upRegistdate( receipt, loginID );
                } catch( SQLException se ) {
                    log.error("DB connection ERR : "+se.getMessage());
                    ret = false;
                }
    	}
    	return ret;
    }

	public boolean upRegistdate(int receipt, String loginID) throws SQLException {

        final String MID = "NanakoDB#upRegistdate( receipt, loginID): ";
        if ( LOGGER_INFO ) { log.info( "Enter "+MID ); }
        if ( LOGGER_DEBUG ){
            log.debug( "Recipt =" + receipt );
            log.debug( "loginID = " + loginID );
        }
        // Refreshing RegistDate restarts the time window that searchReceiptNumWhereMinutes and
        // isMaximumAuthTranTimeAlive measure from.
        final String nowDate = createStrNowTime();
        int ret = 0;
        StringBuffer sb = new StringBuffer();
        // Matches both the receipt and the login ID, so a receipt belonging to another login is
        // left untouched and false is returned.
        sb.append( "update ctrantbl SET registdate='" );
        sb.append( nowDate );
        sb.append( "' where receiptnum=" );
        sb.append( receipt );
        sb.append( " and loginid='" );
        sb.append( Utilities.SQLEscape(loginID) );
        sb.append( "';" );
        String update = sb.toString();

        if( LOGGER_DEBUG ) { log.debug( "NanakoDB#upRegistdate(" + update + ")" ); }
        Statement st= connection.createStatement( );
        ret= st.executeUpdate( update );
        st.close();
        if( ret!=1 ) {
            log.error( "Error Exit " + MID + update );
            return false;
        }
        if ( LOGGER_INFO ) { log.info( "Exit  " + MID ); }
		return true;
	}

    /****************************************************************
     * トランザクションを削除する
     *
     * 入力：int Receipt
     * 入力：String LoginID
     * 出力：boolean
     *****************************************************************/
    public boolean delTran (int Receipt,String LoginID ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

    	boolean ret=false;
    	try {
    		ret = delTran( Receipt, LoginID, true);
    	} catch( SQLException e ) {
    		log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB( );
    		ret = delTran( Receipt, LoginID, true );
    	}
    	return ret;
    }
    public boolean delTran( int Receipt, String LoginID,boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
       	final String MID="NanakoDB/delTran(Receipt, LoginID): ";
        if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ){
        	log.debug("Recipt ="+Receipt);
        	log.debug("loginID = "+LoginID);
        }
        int ret=0;
        StringBuffer sb = new StringBuffer();
        // Deletes one transaction by receipt and login; anything other than exactly one deleted
        // row returns false.
        sb.append("delete from CTranTbl where ReceiptNum = ");
        sb.append(Receipt);
        sb.append(" and LoginID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("';");
        String update = sb.toString();
        Statement st= connection.createStatement();
        ret= st.executeUpdate(update);
        st.close();

        if( ret!=1 ){
            log.error("Error Exit "+MID+update);
            return false;
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
        return true;
    }
    /****************************************************************
     * ログインIDのトランザクションを削除する
    　* 入力：String LoginID
     * 出力：boolean
     *****************************************************************/
    public boolean delTran( String LoginID ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{
        boolean ret=false;
        try {
        	ret= delTran( LoginID, true );
        }catch( SQLException e ){
        	log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret= delTran( LoginID, true);
        }
        return ret;
    }
    public boolean delTran( String LoginID, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{
        final String MID="NanakoDB/delTran( LoginID ): ";
        if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ){
        	log.debug("loginID = "+LoginID);
        }
        int ret=0;
        StringBuffer sb = new StringBuffer();
        // Deletes every transaction of the login. It returns true when at least one row was
        // removed and false when none existed.
        sb.append("delete from CTranTbl");
        sb.append(" where LoginID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("';");
        String update = sb.toString();
        Statement st= connection.createStatement();
        ret= st.executeUpdate(update);
        st.close();
        if( ret<1 ){
            log.error("Error Exit "+MID+update);
            return false;
        }
        if ( LOGGER_INFO  ) { log.info("Exit  "+MID); }
        return true;
    }

    /*****************************************************************
     *ハッシュ値を保存する
    　*入力：int Receipt
    　*入力：String LoginID
     *入力：String hash
     *出力：boolean
     *****************************************************************/
    public boolean saveHash(int Receipt, String LoginID, String Hash) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	boolean ret = false;
    	try {
    		ret =  saveHash ( Receipt, LoginID, Hash, true );
    	} catch( SQLException e){
    		log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
    		ret =  saveHash ( Receipt, LoginID, Hash, true );
    	}
    	return ret;
    }
    public boolean saveHash( int Receipt, String LoginID, String Hash,boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        final String MID = "NanakoDB/saveHash( Receipt ,LoginID, Hash): ";
        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) {
        	log.debug("Receipt = "+Receipt);
            log.debug("loginID = "+LoginID);
            log.debug("Hash = "+Hash);
        }
        PreparedStatement ps = null;
        int ret=0;

        // Updates by receipt alone; LoginID appears only in the debug log, so the receipt must
        // already belong to that login.
        String update = "update CTranTbl set Hash =? where ReceiptNum =?";
        ps = connection.prepareStatement(update);
        ps.setString(1, Hash);
        ps.setInt(2, Receipt);
        ret= ps.executeUpdate();
        ps.close();

        if( ret!=1 ){
            log.error("Error Exit "+MID+ps);
            return false;
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
        return true;
    }

    /*****************************************************************
     *パスワードを保存する
    　*入力：int Receipt
    　*入力：String LoginID
     *入力：String Password
     *出力：boolean
     *****************************************************************/
    public boolean savePassword ( int Receipt, String LoginID, String Password) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	boolean ret= false;
    	try {
    		ret=  savePassword(Receipt, LoginID, Password,true);
    	} catch( SQLException e ) {
    		log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
    		ret=  savePassword(Receipt, LoginID, Password,true);
    	}
    	return ret;
    }
    public boolean savePassword ( int Receipt, String LoginID, String Password,boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        final String MID = "NanakoDB/savePassword( Receipt, LoginID, Password): ";
        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) {
        	log.debug("loginID = "+LoginID);
            if(DevelopmentDebugFlag.DEBUG) {
                log.debug("password len = "+Password.length());
            }
        }
        // The password is encrypted with ComServ.enCrypt before binding; as in addTransaction, a
        // retry receives the plain value again.
        Password = ComServ.enCrypt(Password);
        if(DevelopmentDebugFlag.DEBUG) {
            log.debug("SAVE_PASSWORD  = "+Password);
            log.debug("LENGTH         = "+Password.length());
        }
        PreparedStatement ps = null;
        int ret=0;

        String update = "update CTranTbl set password =? where ReceiptNum =?";
        ps = connection.prepareStatement(update);
        ps.setString(1, Password);
        ps.setInt(2, Receipt);

        ret= ps.executeUpdate();
        ps.close();

        if( ret!=1 ){
            // The masking works on the driver's text of the statement, replacing the encrypted
            // value.
            log.error("Error Exit "+MID+ps.toString().replace(Password, "****"));
            return false;
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
        return true;
    }

    /******************************************************
     * パスワードとハッシュ値を返す
    　*入力：int Receipt
    　*入力：String LoginID
     *出力：String[2]={Password, Hash}
     *失敗の場合は取得できた値のまま返す
     ******************************************************/
    public String[]	unsavePasswordAndHash (int Receipt, String LoginID ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
    	String[] ret = null;
    	try {
    		ret= unsavePasswordAndHash(Receipt, LoginID,true);
    	} catch( SQLException e ) {
    		log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
    		ret= unsavePasswordAndHash(Receipt, LoginID,true);
    	}
    	return ret;
    }
    public String[]	unsavePasswordAndHash (int Receipt, String LoginID, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	final String MID = "NanakoDB/unsavePassword( Receipt, LoginID): ";
    	if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
    	if ( LOGGER_DEBUG ) {
    		log.debug("Receipt = "+Receipt);
    		log.debug("loginID = "+LoginID);
    	}
    	String[] strRet = new String[2];
		int ret_c = 0;

        StringBuffer sb = new StringBuffer();
        // Reads Password and Hash from the row that matches both the receipt and the login.
        sb.append("select Password, Hash from CTranTbl");
        sb.append(" where ReceiptNum = ");
        sb.append(Receipt);
        sb.append(" and LoginID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("';");
        String query = sb.toString();

        Statement st = connection.createStatement();
        ResultSet re = st.executeQuery(query);

        while(re.next()) {
            strRet[0] = re.getString(1);
            strRet[1] = re.getString(2);
            ret_c++;
        }
        re.close();
        st.close();
        // The password is trimmed and passed through ComServ.deCrypt only when one row matched and
        // both columns are non-NULL. Example: a NULL Hash leaves slot 0 in its stored, encrypted
        // form. The hash is never trimmed.
        if(ret_c==1 && strRet[0]!=null && strRet[1]!=null ) {
            strRet[0] = strRet[0].trim();
            strRet[0] = ComServ.deCrypt(strRet[0]);
        }
        else {
        	log.error(MID + " " + query);
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
		// The array always has two slots, and either may be null.
		return strRet;
	}

    /*****************************************************************
     *新しいログインIDを保存する
    　* 入力：int Receipt
    　* 入力：String LoginID
     * 入力：String NewLoginID		エンコード済文字列（バイナリ）
     * 出力：Boolean
     *****************************************************************/
    public boolean saveNewLoginID( int Receipt, String LoginID, String NewLoginID ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        boolean ret = false;
        try {
            ret = saveNewLoginID( Receipt, LoginID, NewLoginID, true );
        } catch( SQLException e ) {
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = saveNewLoginID( Receipt, LoginID, NewLoginID, true );
        }
        return ret;
    }

    public boolean saveNewLoginID( int Receipt, String LoginID, String NewLoginID, boolean dummy )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        final String MID="NanakoDB/saveNewLoginID( Receipt ,LoginID , NewLoginID): ";
        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) {
            log.debug("Receipt = "+Receipt);
            log.debug("loginID = "+LoginID);
            log.debug("NewLoginID = "+NewLoginID);
        }
        PreparedStatement ps = null;
        int ret=0;
            // The receipt alone selects the row to update.
            String update = "update CTranTbl set NewLoginID =? where ReceiptNum =?";
            ps = connection.prepareStatement(update);
            ps.setString(1, NewLoginID);
            ps.setInt(2, Receipt);
            ret=ps.executeUpdate();
            ps.close();

        if( ret!=1 ) {
            log.error("Error Exit "+MID+ps);
            return false;
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
        return true;
    }

    /*****************************************************************
     * 認証チャレンジデータを保存する
    　* 入力：int Receipt
    　* 入力：String LoginID
     * 入力：String NewChallenge	エンコード文字列
     * 出力：Boolean
     *****************************************************************/
    public boolean saveChallenge( int Receipt, String LoginID, String NewChallenge )
    throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
    	boolean ret = false;
    	try {
    		ret = saveChallenge( Receipt, LoginID, NewChallenge, true);
    	}catch( SQLException e){
    		log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
    		ret = saveChallenge( Receipt, LoginID, NewChallenge, true);
    	}
    	return ret;
    }
    public boolean saveChallenge( int Receipt, String LoginID, String NewChallenge, boolean dummy )
    throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

    	final String MID="NanakoDB/saveChallenge( Receipt, LoginID, NewChallenge): ";
    	if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
    	if ( LOGGER_DEBUG ){
    		log.debug("Receipt = "+Receipt);
    		log.debug("loginID = "+LoginID);
            if(DevelopmentDebugFlag.DEBUG) {
                log.debug("NewChallenge = "+NewChallenge);
            }
    	}
    	PreparedStatement	ps	= null;
        int ret = 0;

        // The receipt alone selects the row, and the challenge is stored as given.
        String update = "update CTranTbl set Challenge =? where ReceiptNum =?";

        ps = connection.prepareStatement(update);
        ps.setString(1, NewChallenge);
        ps.setInt   (2, Receipt);

        ret= ps.executeUpdate();
        ps.close();


        if( ret!=1 ){
            // The challenge is masked in the logged statement.
            log.error("Error Exit "+MID+ps.toString().replace(NewChallenge, "****"));
            return false;
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID); }
        return true;
    }

    /*****************************************************************
     * 認証のためのチャレンジデータを取り出す
    　* 入力：int Receipt
    　* 入力：String LoginID
     * 出力：String = encodeChallenge
     *****************************************************************/
    public String unsaveChallenge( int Receipt, String LoginID ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
    	String ret=null;
    	try {
    		ret= unsaveChallenge(Receipt,LoginID,true);
    	} catch( SQLException e ) {
    		log.debug("This Exception is no problem : "+e.getMessage());
    		reConnectNanakoDB();
    		ret= unsaveChallenge(Receipt,LoginID,true);
    	}
    	return ret;
    }

    public String unsaveChallenge( int Receipt, String LoginID, boolean dummy )
    	throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

    	final String MID = "NanakoDB/unsaveChallenge(Receipt,LoginID ): ";
    	if ( LOGGER_DEBUG) { log.debug("Enter "+MID); }
    	if ( LOGGER_DEBUG) { log.debug("Receipt = "+Receipt);
    						 log.debug("loginID = "+LoginID);}

    	int ret_c=0;
    	String pat = null;

        StringBuffer sb = new StringBuffer();
        // Reads by receipt and login. The challenge is returned trimmed, or null when there is no
        // single row or the column is NULL.
        sb.append("select Challenge from CTranTbl");
        sb.append(" where ReceiptNum = ");
        sb.append(Receipt);
        sb.append(" and LoginID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("';");
        String query = sb.toString();

    	Statement st = connection.createStatement();
        ResultSet re = st.executeQuery(query);
        while(re.next()) {
            pat = re.getString(1);
            ret_c++;
        }
        re.close();
        st.close();

        if( ret_c==1 && pat!=null) {
        	if ( LOGGER_INFO) { log.info("Exit  "+MID);}
            pat = pat.trim();
            return pat;
        }
        log.error("Erroe Exit  "+MID+query);
        return null;
    }

    /*****************************************************************
     *新しい認証方法を保存する
    　* 入力：int Receipt
    　* 入力：String LoginID
     * 入力：int NewConfType
     * 出力：Boolean
     *****************************************************************/
    public boolean saveNewConfType(int Receipt, String LoginID, int NewConfType)
            throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        boolean ret = false;
        try {
            ret = saveNewConfType( Receipt, LoginID, NewConfType, true );
        }catch(SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = saveNewConfType( Receipt, LoginID, NewConfType, true );
        }
        return ret;
    }

    public boolean saveNewConfType( int Receipt, String LoginID, int NewConfType, boolean dummy )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        final String MID="NanakoDB/saveNewConfType(Receipt,LoginID,NewConfType ): ";
        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) {
            log.debug("Receipt = "		+Receipt);
            log.debug("LoginID = "		+LoginID);
            log.debug("NewConfType = "	+NewConfType);
        }
        PreparedStatement	ps	= null;
        int ret = 0;
        // Stores the type by receipt alone.
        String update = "update CTranTbl set NewConfType =? where ReceiptNum =?";

        ps = connection.prepareStatement(update);
        ps.setInt(1, NewConfType);
        ps.setInt(2, Receipt);
        ret=ps.executeUpdate();
        ps.close();
        if( ret!=1 ) {
            log.error("Error Exit "+MID+ps);
            return false;
        }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID); }
        return true;
    }

    /*****************************************************************
     * 新しい認証方法を返す
    　* 入力：int Receipt
    　* 入力：String LoginID
     * 出力：int NewConfType
     *****************************************************************/
    public int unsaveNewConfType(int Receipt, String LoginID)
    	throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{
        int ret=-2;
        try {
        	ret= unsaveNewConfType(Receipt, LoginID, true );
        }catch( SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret= unsaveNewConfType(Receipt, LoginID, true );
        }
        return ret;
    }

    public int unsaveNewConfType( int Receipt, String LoginID, boolean dummy )
    throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

        final String MID = "NanakoDB/unsaveNewConfType( Receipt, LoginID ): ";
        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) {
            log.debug("Receipt = "+Receipt);
            log.debug("LoginID = "+LoginID);
        }
        int ret=-2;
		int ret_c = 0;

        StringBuffer sb = new StringBuffer();
        sb.append("select NewConfType from CTranTbl");
        sb.append(" where ReceiptNum = ");
        sb.append(Receipt);
        sb.append(" and LoginID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("';");
        String query = sb.toString();

        Statement st = connection.createStatement();
        ResultSet re = st.executeQuery(query);
        while(re.next()) {
            // A NULL type reads as 0.
            ret = re.getInt(1);
            ret_c++;
        }
        re.close();
        st.close();

        if( ret_c!=1 ) {
            log.error("Error Exit "+MID+query);
            // -3 marks no single row; the wrapper's starting value of -2 is always overwritten.
            return -3;
            }
        else {
          if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
          return ret;
        }
    }

    /*****************************************************************
     * 新しいパスワードを保存する
    　* 入力：int    Receipt
    　* 入力：String LoginID     このCtrantblのログインID
    　* 入力：String NewLoginID  新しいログインID
     * 入力：String NewPattern
     * 入力：String strWhere    Where文の追加分
     * 出力：int 正常0  重複1001  更新なし62  複数更新63
     *****************************************************************/
    public int saveNewPattern( int Receipt, String LoginID, String NewLoginID, String NewPattern, String strWhere)
            throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{
        int ret = 0;
        try {
            ret = saveNewPattern( Receipt, LoginID, NewLoginID, NewPattern, strWhere, true );
        } catch( SQLException e ) {
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = saveNewPattern( Receipt, LoginID, NewLoginID, NewPattern, strWhere, true );
        }
        return ret;
    }

    public int saveNewPattern( int Receipt, String LoginID, String NewLoginID, String NewPattern, String strWhere, boolean dummy)
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        final String MID="NanakoDB/saveNewPattern( Receipt, LoginID , NewLoginID, NewPattern, strWhere ): ";
        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) {
            log.debug("Receipt = "+Receipt);
            log.debug("LoginID = "+LoginID);
            log.debug("NewLoginID = "+NewLoginID);
            if(DevelopmentDebugFlag.DEBUG) {
                log.debug("NewPattern = "+NewPattern);
            }
            log.debug("strWhere = "+strWhere);
        }

        Statement 			statement		= null;
        PreparedStatement	preparedStatement 	= null;
        ResultSet			resultset		= null;
        String				qu              = "";
        int 				count           = 0;
        int					rc              = 0;
        String 				OldPassword = "";

        /* 現在のパターンとの重複を確認 */
        if(LoginID.equals(NewLoginID)) {
            // Step 1 compares the new pattern with the current pattern of NewLoginID, which
            // getPattern returns after ComServ.deCrypt and which retries on its own. An equal
            // pattern gives 1001 (ERR_OLD_PSWD).
            OldPassword = getPattern(NewLoginID, strWhere);
            rc = NewPattern.equals(OldPassword)?1001:rc;
        }else{
            OldPassword = getPattern(NewLoginID, strWhere);
            // When the login ID changes, a new ID that does not exist yet has no current pattern
            // and passes this step. A null old pattern gives 0 in either branch, because
            // equals(null) is false.
            rc = OldPassword==null?rc:NewPattern.equals(OldPassword)?1001:rc;
        }
        // The statement is opened even when step 1 already failed, and closed after step 2 in both
        // cases.
        statement = connection.createStatement();
        /* 重複がなければ履歴との重複を確認 */
        if( rc==0 )  {
            count=0;
            boolean	exist=false;
            StringBuffer sb = new StringBuffer();
            // Step 2 runs only when step 1 passed. The history rows come newest first, but the
            // loop checks every live row of NewLoginID.
            sb.append("select OLD_PASSWORD from history");
            sb.append(" where LOGIN_ID = '");
            sb.append(Utilities.SQLEscape(NewLoginID));
            sb.append("' and ( DELETE_FLAG is null or DELETE_FLAG != '1' )");
            // strWhere follows the DELETE_FLAG clause, so it must start with " and" or be empty.
            sb.append(strWhere);
            sb.append(" order by REGIST_DATE desc;");
            qu = sb.toString();

            resultset = statement.executeQuery(qu);

            while  ( resultset.next() )  {
                OldPassword = resultset.getString(1);
                OldPassword = (OldPassword==null)?"":OldPassword.trim();
                if(!OldPassword.equals("") )
                {
                    // Empty history entries are compared as ""; the others are compared after
                    // ComServ.deCrypt.
                    OldPassword = ComServ.deCrypt(OldPassword);
                }
                if ( DevelopmentDebugFlag.DEBUG ) { log.debug("OldPassword="+OldPassword); }

                // Once exist is set it stays set, so a match in any row gives 1001.
                exist = NewPattern.equals(OldPassword) ? true : exist;
                count++;
            }
            resultset.close();

            if( exist ) { rc=1001; }
        }
        statement.close();

        /* 重複がない時だけ更新 */
        if( rc==0 )
        {
            // Step 3 runs only when no duplicate was found. The pattern is stored in CTranTbl by
            // receipt exactly as given, without ComServ.enCrypt.
            qu = "update CTranTbl set NewPattern =? where ReceiptNum =?";
            preparedStatement = connection.prepareStatement( qu );
            preparedStatement.setString(  1, NewPattern	);
            preparedStatement.setInt(	  2, Receipt		);

            count = preparedStatement.executeUpdate();
            preparedStatement.close();
            // Zero rows give 62 (ERR_WT_TransactNone) and several rows give 63
            // (ERR_WT_TransactMany); 0 means success.
            if( count == 0 ){
                    rc=62;
            }
            else if( count > 1 ) {
                    rc=63;
            }
        }
        // 1001 is logged as a warning and 62 or 63 as an error, with the pattern masked in both.
        if 	(rc==1001	) {log.warn	("Warning Exit "+qu.toString().replace(NewPattern, "****"));}
        else if (rc!=0	) {log.error("Error Exit "  +qu.toString().replace(NewPattern, "****")); }
        if ( LOGGER_INFO ) { log.info("Exit  "+MID); }
        return rc;
    }

    /*****************************************************************
     * 新しいパスワードを返す
    　* 入力：int Receipt
    　* 入力：String LoginID
     * 出力：String NewPattern
     *****************************************************************/
    public String	unsaveNewPattern (int Receipt, String LoginID)
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        String	ret=null;
        try{
            ret=unsaveNewPattern(Receipt,LoginID,true);
        } catch( SQLException e ){
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret=unsaveNewPattern(Receipt,LoginID,true);
        }
        return ret;
    }

    public String	unsaveNewPattern ( int Receipt, String LoginID, boolean dummy )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        int ret_c=0;
        String pat = null;
        final String MID="NanakoDB/unsaveNewPattern( Receipt, LoginID): ";
        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) {
            log.debug("Receipt = "+Receipt);
            log.debug("LoginID = "+LoginID);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("select NewPattern from CTranTbl");
        sb.append(" where ReceiptNum = ");
        sb.append(Receipt);
        sb.append(" and LoginID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("';");
        String query = sb.toString();

        Statement st = connection.createStatement();
        ResultSet re = st.executeQuery(query);

        while(re.next()) {
            pat=re.getString(1);
            ret_c++;
        }
        re.close();
        st.close();

        // The pattern saved by saveNewPattern is returned trimmed.
        if( ret_c==1 && pat!=null){
            if(LOGGER_INFO){log.info("Exit  "+MID);}
            return pat.trim();
        }
        log.error("Error Exit "+MID+query);
        return null;
    }

    /*****************************************************************
     * トランザクションに保存されたログインIDを返す
    　* 入力：int Receipt
    　* 入力：String LoginID
     * 出力：String ログインID
     *****************************************************************/
    public String	unsaveLoginID( int Receipt, String LoginID )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        String ret=null;
        try{
            ret=unsaveLoginID( Receipt, LoginID, true);
        }catch( SQLException e ){
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret=unsaveLoginID( Receipt, LoginID, true);
        }
        return ret;
    }

    public String	unsaveLoginID( int Receipt, String LoginID, boolean dummy )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        int 	ret_c = 0;
        String  pat = null;
        final String	MID = "NanakoDB/unsaveLoginID( Receipt,LoginID ): ";

        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) {
            log.debug("Receipt = "+Receipt);
            log.debug("LoginID = "+LoginID);
        }
        StringBuffer sb = new StringBuffer();
        // Selects LoginID under a condition on the same LoginID, so a hit returns the caller's ID
        // trimmed. In effect this confirms that the receipt belongs to that login.
        sb.append("select LoginID from CTranTbl");
        sb.append(" where ReceiptNum = ");
        sb.append(Receipt);
        sb.append(" and LoginID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("';");
        String query = sb.toString();
        Statement st = connection.createStatement();
        ResultSet re = st.executeQuery(query);

        while(re.next()) {
            pat = re.getString(1);
            ret_c++;
        }
        re.close();
        st.close();

        if( ret_c==1 && pat!=null){
            if(LOGGER_INFO){log.info("Exit  "+MID);}
            return pat.trim();
        }

        log.error("Error Exit "+MID+query);
        return null;
    }


    /*****************************************************************
     * 　リトライ回数を１増やす
    　* 入力：int receipt
    　* 入力：String LoginID
    　* 入力：String strWhere   Where文の追加分
     * 出力：int リトライ回数
     *****************************************************************/
    public int increRetry ( int Receipt, String LoginID, String strWhere ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        final String MID="NanakoDB/increRetry( Receipt ,LoginID,strWhere ): ";
        if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ){
            log.debug("LoginID = "+LoginID);
            log.debug("strWhere = "+strWhere);
        }
        int ret=0;
        // Any non-zero setType increments the count; see setRetry.
        ret = setRetry(Receipt, LoginID, strWhere, 1);

        if ( LOGGER_INFO ) { log.info("Exit  "+MID); }

        return ret;
    }

    /*****************************************************************
     *リトライ回数を０にします
    　* 入力：int Receipt
    　* 入力：String LoginID
    　* 入力：String strWhere   Where文の追加分
     * 出力：int リトライ回数
     *****************************************************************/
    public int resetRetry ( int Receipt, String LoginID, String strWhere )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        final String MID="NanakoDB/resetRetry( Receipt, LoginID ): ";
        if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ){
            log.debug("Receipt = "+Receipt);
            log.debug("LoginID = "+LoginID);
            log.debug("strWhere = "+strWhere);
        }

        int ret = 0;
        // A setType of 0 asks setRetry to write zero.
        ret = setRetry(Receipt,LoginID,strWhere,0);
        if ( LOGGER_INFO  ) { log.info("Exit  "+MID); }
        return ret;
    }

    /*****************************************************************
     * リトライ回数の設定
    　* 入力：int Receipt
    　* 入力：String LoginID
    　* 入力：String strWhere   Where文の追加分
     * 入力：int setType
     * 出力：int リトライ回数（失敗時は-2）
     *****************************************************************/
    private int setRetry ( int Receipt, String LoginID, String strWhere, int setType )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{
        int ret = 0;
        try {
            // setRetry wraps the worker in the usual single reconnect and retry, so both the read
            // and the write are repeated after a failure.
            ret = setRetry ( Receipt, LoginID, strWhere, setType, true );
        } catch( SQLException e ) {
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = setRetry ( Receipt, LoginID, strWhere, setType, true );
        }
        return ret;
    }

    private int setRetry ( int Receipt, String LoginID, String strWhere, int setType, boolean dummy )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {

        final String MID ="NanakoDB/setRetry( Receipt , LoginID ,setType ): ";
        if ( LOGGER_INFO  ) {	log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) {
            log.debug("Receipt = "+Receipt);
            log.debug("LoginID = "+LoginID);
            log.debug("strWhere = "+strWhere);
        }
        PreparedStatement	ps = null;
        int retrycount=0;
        int sdatacount=0;
        int ddatacount=0;

        StringBuffer sb = new StringBuffer();
        // ATTACK_COUNT is read first; the new value is computed in Java and written by a second
        // statement.
        sb.append("select ATTACK_COUNT from alias");
        sb.append(" where LOGIN_ID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("'");
        sb.append(strWhere);
        sb.append(" and ( DELETE_FLAG is null or DELETE_FLAG != '1' ) ;");
        String query = sb.toString();

        sb = new StringBuffer();
        // UPDATE_ID is set to the login ID, and strWhere follows the login condition in both
        // statements.
        sb.append("update alias set ATTACK_COUNT = ? , UPDATE_DATE = ? , UPDATE_ID = ?");
        sb.append(" where LOGIN_ID = '");
        sb.append(Utilities.SQLEscape(LoginID));
        sb.append("'");
        sb.append(strWhere);
        sb.append(" and ( DELETE_FLAG is null or DELETE_FLAG != '1' ) ;");
        String update = sb.toString();

        Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        ResultSet re = st.executeQuery(query);

        while(re.next() ) {
            retrycount = re.getInt(1);
            log.debug("Original RetryCount = "+retrycount);
            sdatacount++;
        }
        re.close();
        st.close();

        // The count is written back only when exactly one alias was read.
        if( connection!=null && sdatacount ==1 ) {
        	long sys_t = System.currentTimeMillis();
            java.sql.Timestamp time_data  = new java.sql.Timestamp(sys_t);

            // Example: an ATTACK_COUNT of 2 becomes 3 for increRetry and 0 for resetRetry, and
            // that new value is returned.
            retrycount = ( setType == 0 ) ? 0 : retrycount + 1;
            ps = connection.prepareStatement(update);
            ps.setInt(1, retrycount);
            ps.setTimestamp(2, time_data);
            ps.setString(3, LoginID);
            ddatacount= ps.executeUpdate();
            ps.close();
        }
        // -2 when no single alias was read or the update did not change exactly one row.
        retrycount = (( connection==null )||( ddatacount!=1 )) ?-2:retrycount;

        if( LOGGER_DEBUG ) { log.debug("Updated  RetryCount = "+retrycount); }

        if ( LOGGER_INFO ) { log.info("Exit  "+MID); }
        return retrycount;
    }

    /*****************************************************************
     * 受付番号の取り出し
     * LoginIDは使用しない。
     * 入力：String LoginID
     * 出力：int 受付番号
     *****************************************************************/
    public int getReceiptNum ( String LoginID )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        int ret=0;
        try {
            ret = getReceiptNum( LoginID, true );
        }catch( SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getReceiptNum( LoginID, true );
        }
        return ret;
    }

    public int getReceiptNum ( String LoginID, boolean dummy )
        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        // Each call consumes a value of receiptseq even if the receipt is never used, and a retry
        // draws another value.
        Statement statement = connection.createStatement();

        /*  連番を取り出す  */
        ResultSet resultset = statement.executeQuery("select nextval('receiptseq');");
        int seq = 0;
        int count = 0;
        while(resultset.next() ){
            seq = resultset.getInt(1);
            if ( LOGGER_DEBUG ) { log.debug("Sequence = "+seq); }
            count++;
        }
        resultset.close();
        statement.close();
        if( count != 1 )
        {
            // -3 signals a row count other than one from nextval.
            seq = -3;
        }

        return seq;
    }

    /*****************************************************************
     * ログインIDと制限時間（分）を引数に、制限時間内に登録された
     * 最新の受付番号を１個取得する。
     * 該当がない場合は-1を返す。
     * 入力：String loginID
     * 入力：int minutes
     * 出力：int 受付番号（該当なしは-1）
     *****************************************************************/
    public int searchReceiptNumWhereMinutes ( String loginID, int minutes )
                throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        int ret = -1;
        try {
            ret = searchReceiptNumWhereMinutes( loginID, minutes, true );
        }catch( SQLException e){
            log.debug( "This Exception is no problem : " +e.getMessage() );
            reConnectNanakoDB( );
            ret = searchReceiptNumWhereMinutes( loginID, minutes, true );
        }
        return ret;
    }

    public int searchReceiptNumWhereMinutes ( String loginID, int minutes, boolean dummy )
                        throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        final String MID = "NanakoDB.searchReceiptNumWhereMinutes( String  LoginID, int minutes ): ";
        if( LOGGER_INFO ) { log.info( "Enter "+MID ); }
        if ( LOGGER_DEBUG ){
            log.debug( "LoginID = " + loginID );
            log.debug( "minutes = " + minutes );
        }
        // The border time is formatted in the JVM's default time zone, the same clock
        // createStrNowTime uses when RegistDate is written.
        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // minutes*60*1000 is computed in int. For example, 10 minutes at 12:30:00.000 gives a
        // border of 12:20:00.000. Values above 35791 overflow before the subtraction.
        long time = new java.util.Date().getTime() - minutes*60*1000;
        String borderTime = df.format(new java.util.Date(time));

        StringBuffer sb = new StringBuffer(  );
        sb.append( "select ReceiptNum from CTranTbl where loginID = '" );
        sb.append( Utilities.SQLEscape(loginID) );
        // Only rows registered strictly after the border count, and ORDER BY RegistDate DESC puts
        // the newest first.
        sb.append( "' and RegistDate > " );
        sb.append( "to_timestamp('" );
        sb.append( borderTime );
        sb.append( "','yyyy-mm-dd hh24.mi.ss.ms')" );
        sb.append( " ORDER BY RegistDate DESC;" );
        String query = sb.toString(  );
        if( LOGGER_DEBUG ){
               log.debug( "searchReceiptNumWhereMinutes = "+query );
        }

        Statement statement = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
        ResultSet resultset = statement.executeQuery( query );
        int iReturn = -1;
        // The first row is the newest; the result is -1 when there is none.
        if( resultset.next( ) ){
               iReturn = resultset.getInt( "ReceiptNum" );
        }
        resultset.close( );
        statement.close( );
        if( LOGGER_INFO ) { log.info( "Exit  "+MID); }

        return iReturn;
    }

    /*****************************************************************
     * 認証トランザクションが生存時間内に存在しているか探す。
     * ture , false, Exceptionで返す。
     *****************************************************************/
    public boolean isMaximumAuthTranTimeAlive( int receiptNum, int ctarnTblSesionTimeout ) throws Exception {
               boolean tranAlive=false;
               try {
                      // Any failure, including one after the reconnect, is replaced by an
                      // Exception with a fixed message once the stack trace is printed. The caller
                      // therefore never sees the original SQLException.
                      tranAlive = isMaximumAuthTranTimeAlive( receiptNum, ctarnTblSesionTimeout, true );
               }catch( SQLException e){
                      log.debug( "This Exception is no problem : " +e.getMessage() );
                      try {
                              reConnectNanakoDB( );
                              tranAlive = isMaximumAuthTranTimeAlive( receiptNum, ctarnTblSesionTimeout, true );
                      } catch( Exception ex ) {
                              ex.printStackTrace( );
                              throw new Exception( "ERROR NanakoDB.isMaximumAuthTranTimeAlive." );
                      }
               } catch( Exception e ) {
                      e.printStackTrace( );
                      throw new Exception( "ERROR NanakoDB.isMaximumAuthTranTimeAlive." );
               }
               return tranAlive;
    }

    public boolean isMaximumAuthTranTimeAlive( int receiptNum, int ctarnTblSesionTimeout, boolean dummy ) throws Exception {
               boolean tranAlive = false;

               java.text.DateFormat df = new java.text.SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
               // Same int arithmetic as searchReceiptNumWhereMinutes, with the timeout given in
               // minutes.
               long time = new java.util.Date( ).getTime( ) - ctarnTblSesionTimeout * 60 * 1000;
               String borderTime = df.format(new java.util.Date(time));

               Statement statement = null;
               ResultSet resultset = null;
               StringBuffer sb = new StringBuffer( );
               // Counts the rows for this receipt registered after the border. The login ID plays
               // no part, and any count above zero means alive.
               sb.append( "select count(ReceiptNum) from CTranTbl where ReceiptNum = " );
               sb.append( receiptNum );
               sb.append( " and RegistDate > " );
               sb.append( "to_timestamp('" );
               sb.append( borderTime );
               sb.append( "','yyyy-mm-dd hh24.mi.ss.ms')" );
               sb.append( ";" );
               String query = sb.toString( );
               if ( LOGGER_DEBUG ){
                      log.debug( "checkReceiptNumTran = " +query );
               }
               try {
                      statement = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY );
                      resultset = statement.executeQuery( query );
                      int count = 0;
                      if( resultset.next( ) ){
                              count = resultset.getInt(1);
                      }
                      if( LOGGER_DEBUG ) {
                             log.debug( "count(ReceiptNum) = " + count );
                      }
                      if( count != 0 ){
                             tranAlive = true;
                      }
                      else{
                             tranAlive = false;
                      }
                      resultset.close( );
                      statement.close( );
               } finally {
                      if( resultset != null ){ resultset.close( ); }
                      if( statement != null ){ statement.close( ); }
               }
               return tranAlive;
    }
    /**
     * グループ名を取得する
     * @param LOGIN_ID ログインID
     * @param strWhere Where文の追加分
     * @param groupId グループID
     * @exception IOException, SQLException, ClassNotFoundException, FileNotFoundException
     * @return strGroupName
     */
    public String getGroupName( String LOGIN_ID, String strWhere, int groupId ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

        String ret = "";
        try {
            ret = getGroupName( LOGIN_ID, strWhere, groupId, true );
        } catch( SQLException e){
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getGroupName( LOGIN_ID, strWhere, groupId, true );
        }
        return ret;
    }

    public String getGroupName( String LOGIN_ID, String strWhere, int groupId,boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException{

        boolean dbok=false;
        int count=0;
        String USER_ID=null;
        String qu = null;
        String strGroupName ="";

        final String MID = "NanakoDB.getGroupName(String LoginID): ";
        if ( LOGGER_INFO  ) {
            log.info("Enter "+MID);
        }
        if (LOGGER_DEBUG) {
            log.debug("LoginID= "+LOGIN_ID);
        }

        // strWhere is applied only while resolving the user through getUserID, not in the group
        // query below.
        USER_ID=getUserID(LOGIN_ID,strWhere);
        dbok=((USER_ID!=null)&&(!USER_ID.equals("")));

        if( dbok ) {
        	StringBuffer sb = new StringBuffer(  );
            sb.append("select G.GROUP_NAME from usermaster U, groupmaster G");
            sb.append(" where U.USER_ID = '");
            sb.append(Utilities.SQLEscape(USER_ID));
            // Plain equality on GROUP_ID excludes users stored without a group. The requested
            // groupId must also equal the user's own group.
            sb.append("' and U.GROUP_ID = G.GROUP_ID and (G.GROUP_ID NOTNULL and G.GROUP_ID = ");
            sb.append(groupId);
            sb.append(" ) and ( U.DELETE_FLAG != '1' or U.DELETE_FLAG is null );");
            qu = sb.toString();
            log.debug( "getGroupNameQuery:"+qu );

            Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ResultSet re = st.executeQuery(qu);

            while(re.next() ) {
                strGroupName = re.getString(1);
                count++;
            }
            re.close();
            st.close();
        }

        // Anything other than exactly one row gives ""; otherwise the trimmed name is returned.
        if (count!=1) {
            strGroupName ="";
            log.debug(MID+" "+ qu);
        }
        else {
            strGroupName = strGroupName.trim();
        }
        if ( LOGGER_INFO ) { log.info(" Exit "+ MID);}
        return strGroupName;
    }

	/**
	 * DBエラーかどうか。
	 * true = 接続（サーバーダウンを含む）エラー。false 内容エラー。
	 * @param sqe SQLException
	 * @return boolean true = 接続（サーバーダウンを含む）エラー。false 内容エラー。
	 */
	public boolean isDBServerDownErrCode( SQLException sqe ){
	       boolean bAns=false;
	       //接続失敗系のエラーのみ接続エラーとし、失敗を戻す。それ自体が再接続をするわけではない。
	       //エラーコードの先頭だけをキーにたいしてチェックする。
	       String[] DbSvrDnErrCode = {"08", "XX"}; //postgresCode

	       StringBuffer sb = new StringBuffer(  );
	       // Walks the whole chain linked by getNextException and logs each link. It keeps going
	       // after a match, so every link is logged.
	       while( sqe!=null){
	        sb.append("SQLException : ");
	        sb.append("Msg=\"");
	        sb.append( sqe.getMessage( ) );
	        sb.append(", \"SQLState=\"");
	        sb.append( sqe.getSQLState( ) );
	        sb.append(", \"ErrorCode=\"");
	        sb.append( sqe.getErrorCode( ) );
	        sb.append("\"");
	        log.error(sb.toString());
	        sb.delete(0, sb.length());//クリア

	        //08:接続エラー、XX:内部エラー
	        for(int i=0; i<DbSvrDnErrCode.length; i++){
	              // A null SQLState never matches. Example: a chain whose first state starts with
	              // "23" and whose second starts with "08" returns true.
	              if( sqe.getSQLState( ) != null && sqe.getSQLState( ).startsWith( DbSvrDnErrCode[i]) ){
	                     log.error( "SQLState ConnectErr or core : " + sqe.getSQLState( ) );
	                     bAns = true;
	              }
	         }
	         sqe=sqe.getNextException();
	      }
	       return bAns;
	}

	/**
	 * ドメインアカウントのWindowsログインパスワードをDBに保存する
	 * 登録または更新を行う
	 * @param winPW Windowsログインパスワード（暗号化文字列）
	 * @param winUser Windowsログインアカウント
	 * @param winDomain ドメイン名
	 * @param grpID マルチグループID
	 * @param SMXid ログインID
	 * @return true=正常 false=異常
	 */
	public boolean setDomainAccount(String winPW, String winUser, String winDomain, int grpID, String SMXid){
		boolean ret = false;

		try{
			// Never throws: a failed retry of the lookup returns false.
			ret = this.setDomainAccount(winPW,winUser,winDomain,grpID,SMXid,true);
		}catch( SQLException e ){
                log.debug( "This Exception is no problem : " +e.getMessage() );
                try {
                    reConnectNanakoDB();
                    ret = this.setDomainAccount(winPW,winUser,winDomain,grpID,SMXid,true);
                } catch( SQLException se ) {
                    log.error("DB connection ERR : "+se.getMessage());
                    ret = false;
                }
		}

		return ret;
	}

	/**
	 * ドメインアカウントのWindowsログインパスワードをDBに保存する
	 * 登録または更新を行う
	 * @param winPW Windowsログインパスワード（暗号化文字列）
	 * @param winUser Windowsログインアカウント
	 * @param winDomain ドメイン名
	 * @param grpID マルチグループID
	 * @param SMXid ログインID
	 * @return データが存在する場合Update、無い場合はinsertを行った結果
	 */
	public boolean setDomainAccount(String winPW, String winUser, String winDomain, int grpID, String SMXid ,boolean dummy) throws SQLException{
        final String MID = "NanakoDB#setDomainAccount( winPW, winUser, winDomain, grpID, SMXid): ";
        if ( LOGGER_INFO ) {
        	log.info("Enter "+MID);
        }

        if ( LOGGER_DEBUG ) {
            if(DevelopmentDebugFlag.DEBUG) {
                log.debug("winPW ="+winPW);
            }
        	log.debug("winUser = "+winUser);
        	log.debug("winDomain = "+winDomain);
        	log.debug("grpID = "+grpID);
        	log.debug("SMXid = "+SMXid);
        }
		boolean bRet = false;

		// Looks for an existing row by login, group and domain to choose between update and
		// insert.
		StringBuffer sb = new StringBuffer(  );
		sb.append("SELECT");
		sb.append("    login_id ");
		sb.append("FROM");
		sb.append("    win_account ");
		sb.append("WHERE ");
		sb.append("    login_id = '"+Utilities.SQLEscape(SMXid)+"' AND");
		sb.append("    group_id = "+grpID+" AND");
		sb.append("    domain_name = '"+Utilities.SQLEscape(winDomain)+"'");
		String query = sb.toString(  );
	    if ( LOGGER_DEBUG ) {
			log.debug(query);
	    }

		Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
		ResultSet resultset = statement.executeQuery(query);

		// An existing row means update, and its absence means insert. The update and insert
		// helpers each retry on their own, and this lookup's ResultSet stays open while they run
		// on the same connection.
		if( resultset.next( ) ){
			//1件存在する。更新を行う。
			bRet = setDomainAccountUpdate(winPW, winUser, winDomain, grpID, SMXid);
		}
		else{
			//データ存在しない。データを挿入する。
			bRet = setDomainAccountInsert(winPW, winUser, winDomain, grpID, SMXid);
		}
		resultset.close();
		statement.close();
		return bRet;
	}

	/**
	 * ドメインアカウントのWindowsログイン時刻をDBに保存する
	 * @param winDomain ドメイン名
	 * @param grpID マルチグループID
	 * @param SMXid ログインID
	 * @return true=正常 false=異常
	 */
	public boolean setDomainAccount(String winDomain, int grpID, String SMXid){
		boolean ret = false;

		try{
			// The three-argument form only refreshes the logon time; it never inserts a row.
			ret = this.setDomainAccount(winDomain,grpID,SMXid,true);
		}catch( SQLException e ){
                log.debug( "This Exception is no problem : " +e.getMessage() );
                try {
                    reConnectNanakoDB();
                    ret = this.setDomainAccount(winDomain,grpID,SMXid,true);
                } catch( SQLException se ) {
                    log.error("DB connection ERR : "+se.getMessage());
                    ret = false;
                }
		}

		return ret;
	}

	/**
	 * ドメインアカウントのWindowsログイン時刻を更新する
	 * @param winDomain ドメイン名
	 * @param grpID マルチグループID
	 * @param SMXid ログインID
	 * @return 1件更新できた場合true
	 */
	public boolean setDomainAccount(String winDomain, int grpID, String SMXid ,boolean dummy) throws SQLException{
        final String MID = "NanakoDB#setDomainAccount( winDomain, grpID, SMXid): ";
        if ( LOGGER_INFO ) {
        	log.info("Enter "+MID);
        }

        if ( LOGGER_DEBUG ) {
        	log.debug("winDomain = "+winDomain);
        	log.debug("grpID = "+grpID);
        	log.debug("SMXid = "+SMXid);
        }
		int ret=0;

		StringBuffer sb = new StringBuffer(  );
		sb.append("UPDATE ");
		sb.append("    win_account ");
		sb.append("SET ");
		// All values are bound. The result is true only when exactly one row changed, so an
		// account that was never stored returns false.
		sb.append("    last_logon_date = ? ");
		sb.append("WHERE ");
		sb.append("    login_id=? AND ");
		sb.append("    group_id=? AND ");
		sb.append("    domain_name=? ");
		sb.append(" ;");
		String update = sb.toString(  );
	    if ( LOGGER_DEBUG ) {
			log.debug(update);
	    }

		PreparedStatement ps = connection.prepareStatement(update);
		long sys_t = System.currentTimeMillis();
		java.sql.Timestamp time_data  = new java.sql.Timestamp(sys_t);
		ps.setTimestamp( 1, time_data );
		ps.setString(	 2, SMXid );
		ps.setInt(		 3, grpID);
		ps.setString(	 4, winDomain);
		ret= ps.executeUpdate();
	    ps.close();

	    if( ret!=1 ){
	          log.error("Error Exit "+MID+update);
	          return false;
	    }
	    if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
		return true;
	}

	/**
	 * ドメインアカウントのWindowsログインパスワードをDBに登録する
	 * @param winPW Windowsログインパスワード（暗号化文字列）
	 * @param winUser Windowsログインアカウント
	 * @param winDomain ドメイン名
	 * @param grpID マルチグループID
	 * @param SMXid ログインID
	 * @return 正常：true　異常：false
	 */
	private boolean setDomainAccountInsert(String winPW, String winUser, String winDomain, int grpID, String SMXid){
		boolean ret = false;

		try{
			ret = this.setDomainAccountInsert(winPW,winUser,winDomain,grpID,SMXid,true);
		}catch( SQLException e ){
                log.debug( "This Exception is no problem : " +e.getMessage() );
                try {
                    reConnectNanakoDB();
                    ret = this.setDomainAccountInsert(winPW,winUser,winDomain,grpID,SMXid,true);
                } catch( SQLException se ) {
                    log.error("DB connection ERR : "+se.getMessage());
                    ret = false;
                }
		}

		return ret;
	}

	/**
	 * ドメインアカウントのWindowsログインパスワードをDBに登録する
	 * @param winPW Windowsログインパスワード（暗号化文字列）
	 * @param winUser Windowsログインアカウント
	 * @param winDomain ドメイン名
	 * @param grpID マルチグループID
	 * @param SMXid ログインID
	 * @return 正常：true　異常：false
	 */
	private boolean setDomainAccountInsert(String winPW, String winUser, String winDomain, int grpID, String SMXid ,boolean dummy) throws SQLException{
        final String MID = "NanakoDB#setDomainAccountInsert( winPW, winUser, winDomain, grpID, SMXid): ";
        if ( LOGGER_INFO ) {
        	log.info("Enter "+MID);
        }

		int ret=0;

		StringBuffer sb = new StringBuffer(  );
		// Values are spliced in as literals after Utilities.SQLEscape, and last_logon_date is the
		// Timestamp's text form.
		sb.append("INSERT INTO win_account(");
		sb.append("login_id,");
		sb.append("group_id,");
		sb.append("domain_name,");
		sb.append("domain_user,");
		sb.append("domain_pw,");
		sb.append("last_logon_date");
		sb.append(") ");
		sb.append("VALUES");
		sb.append(" (");
		sb.append("'"+Utilities.SQLEscape(SMXid)+"',");
		sb.append(grpID+",");
		sb.append("'"+Utilities.SQLEscape(winDomain)+"',");
		sb.append("'"+Utilities.SQLEscape(winUser)+"',");
		sb.append("'"+Utilities.SQLEscape(winPW)+"',");
		long sys_t = System.currentTimeMillis();
		java.sql.Timestamp time_data  = new java.sql.Timestamp(sys_t);
		sb.append("'"+time_data+"'");
		sb.append(")");
		String insert = sb.toString(  );

		if(DevelopmentDebugFlag.DEBUG) {
			log.debug(insert);
		}

		Statement st= connection.createStatement();
		ret= st.executeUpdate(insert);
		st.close();

		if( ret!=1 ){
		      // The password is masked in the logged SQL by matching its escaped form, which is
		      // how it appears in the statement.
		      log.error("Error Exit "+MID+insert.replace(Utilities.SQLEscape(winPW), "****"));
		      return false;
		}
		if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
		return true;
	}

	/**
	 * ドメインアカウントのWindowsログインパスワードをDBに保存する
	 * 更新を行う<br>
	 * @param winPW Windowsログインパスワード（暗号化文字列）
	 * @param winUser Windowsログインアカウント
	 * @param winDomain ドメイン名
	 * @param grpID マルチグループID
	 * @param SMXid ログインID
	 * @return 正常：true　異常：false
	 */
	private boolean setDomainAccountUpdate(String winPW, String winUser, String winDomain, int grpID, String SMXid){
		boolean ret = false;

		try{
			ret = this.setDomainAccountUpdate(winPW,winUser,winDomain,grpID,SMXid,true);
		}catch( SQLException e ){
                log.debug( "This Exception is no problem : " +e.getMessage() );
                try {
                    reConnectNanakoDB();
                    ret = this.setDomainAccountUpdate(winPW,winUser,winDomain,grpID,SMXid,true);
                } catch( SQLException se ) {
                    log.error("DB connection ERR : "+se.getMessage());
                    ret = false;
                }
		}

		return ret;
	}

	/**
	 * ドメインアカウントのWindowsログインパスワードをDBに保存する
	 * 更新を行う<br>
	 * @param winPW Windowsログインパスワード（暗号化文字列）
	 * @param winUser Windowsログインアカウント
	 * @param winDomain ドメイン名
	 * @param grpID マルチグループID
	 * @param SMXid ログインID
	 * @return 正常：true　異常：false
	 */
	private boolean setDomainAccountUpdate(String winPW, String winUser, String winDomain, int grpID, String SMXid,boolean dummy) throws SQLException{
        final String MID = "NanakoDB#setDomainAccountUpdate( winPW, winUser, winDomain, grpID, SMXid): ";
        if ( LOGGER_INFO ) {
        	log.info("Enter "+MID);
        }


		int ret=0;

		StringBuffer sb = new StringBuffer(  );
		sb.append("UPDATE");
		sb.append("    win_account ");
		sb.append("SET");
		sb.append("    domain_user = ?,");
		sb.append("    domain_pw = ?,");
		sb.append("    last_logon_date = ?");
		sb.append("WHERE");
		sb.append("    login_id=? AND");
		sb.append("    group_id=? AND");
		sb.append("    domain_name=?");
		sb.append(" ;");
		String update = sb.toString(  );
	    if ( LOGGER_DEBUG ) {
			log.debug(update);
	    }

		PreparedStatement ps = connection.prepareStatement(update);
		long sys_t = System.currentTimeMillis();
		java.sql.Timestamp time_data  = new java.sql.Timestamp(sys_t);
		// Binds the user, the password and the time, then the three key columns in the order of
		// the WHERE clause.
		ps.setString(1, winUser);
		ps.setString(2, winPW);
		ps.setTimestamp( 3, time_data );
		ps.setString(	 4, SMXid );
		ps.setInt(		 5, grpID);
		ps.setString(	 6, winDomain);
		ret= ps.executeUpdate();
	    ps.close();

	    // false unless exactly one row changed.
	    if( ret!=1 ){
	          log.error("Error Exit "+MID+update);
	          return false;
	    }
	    if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
		return true;
	}

	/**
	 * ログインIDと受付番号をもとにトランザクションタイプを返す<br>
	 * 
	 * 入力：int receipt
	 * 入力：loginid
	 * 出力：int      トランザクションタイプ  （例外ばっくなし）
	 *****************************************************************/
	public int getTranType( String loginid, int receipt ){
		int ret=-1;
		try {
			// Never throws: -1 means no single row or a failed retry.
			ret = getTranType( loginid, receipt, true );
		} catch( SQLException e ) {
			log.debug("This Exception is no problem : "+e.getMessage());
			try {
				reConnectNanakoDB();
				ret = getTranType( loginid, receipt, true );
			} catch ( SQLException se ) {
				log.error("DB connection ERR : "+se.getMessage());
				ret=-1;
			}
		}
		return ret;
	}

	/**
	 * ログインID + 受付番号をもとにトランザクションタイプを返す
	 * 
	 * 入力：int receipt
	 * 入力：loginid
	 * 出力：int      トランザクションタイプ（該当なしは-1）
	 *****************************************************************/
	public int getTranType(String loginid, int receipt, boolean dummy) throws SQLException {

	    final String MID = "NanakoDB#getTranType( receipt ): ";
	    if ( LOGGER_INFO  ){ log.info("Enter "+MID); }
	    if ( LOGGER_DEBUG ){
	        log.debug("Recipt ="+receipt);
	        log.debug("loginid ="+loginid);
	    }
	    int     trantype;

	    StringBuffer sb = new StringBuffer(  );
	    sb.append("select trantype from ctrantbl WHERE receiptnum=");
	    sb.append(receipt);
	    // Unlike getTranType(int), the row must also match the login ID, so a receipt belonging to
	    // another login returns -1.
	    sb.append( " AND loginid='" );
	    sb.append(Utilities.SQLEscape(loginid));
	    sb.append("'");
	    sb.append(";");
	    String QueryString = sb.toString(  );

	    Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	    ResultSet re = st.executeQuery(QueryString);

	    int ret_c=0	;
	    trantype=-1;
	    while(re.next()) {
	    	trantype= re.getInt("trantype");
	        ret_c++;
	    }
	    st.close();
	    if(ret_c!=1 ) { return -1; }
	    if ( LOGGER_INFO ) { log.info("Exit  "+MID);}
		return trantype;
	}

    /********************
     *	ロックされている場合その終了日付を返す
     *	終了日付が設定されていないなら空文字を返す
     * @param	LOGIN_ID	String ログインID（DB:alias::LOGIN_ID）
     * @param	strWhere	String 条件シキの追加部分
     * @return ret_str String ロック終了日付
     * @exception IOException, SQLException, ClassNotFoundException, FileNotFoundException
     ********************/
    public String getDateLock( String LOGIN_ID,String strWhere ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        String ret = null;
        try {
            ret = getDateLock( LOGIN_ID, strWhere, true );
        } catch ( SQLException e ) {
            log.debug("This Exception is no problem : "+e.getMessage());
            reConnectNanakoDB();
            ret = getDateLock( LOGIN_ID, strWhere, true	);
        }
        return ret;
    }
    public String getDateLock( String LOGIN_ID, String strWhere, boolean dummy ) throws ClassNotFoundException, FileNotFoundException, IOException, SQLException {
        final String MID="NanakoDB.getDateLock(String LoginID): ";
        if ( LOGGER_INFO  ) { log.info("Enter "+MID); }
        if ( LOGGER_DEBUG ) { log.debug("LoginID= "+LOGIN_ID); }

        boolean dbok			= false;
        int     ret_c			= 0;
        String  qu				= null;
        String	USER_ID			= null;
        String	DATE_LOCK_END	= null;

        // The user is resolved through getUserID, and strWhere is then reused on lock_info.
        USER_ID = getUserID(LOGIN_ID, strWhere);
        dbok    = ((USER_ID != null) && (!USER_ID.equals("")));
        if( dbok ) {
            StringBuffer sb = new StringBuffer(  );
            sb.append("select DATE_LOCK_END from lock_info where USER_ID = '");
            sb.append(Utilities.SQLEscape(USER_ID));
            sb.append("'");
            sb.append(strWhere);
            sb.append(" and ( DELETE_FLAG != '1' or DELETE_FLAG is null );");
            qu = sb.toString(  );

	   	    Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		   	ResultSet re = st.executeQuery(qu);
		   	while( re.next() ) {
		   		DATE_LOCK_END	= re.getString(1);
		   		ret_c++;
		    }
			re.close();
			st.close();
    	}
	    else {
	    	log.error(MID+"= "+qu);
	    }

    	// Returns null when the user or the lock row is missing, and "" for one row with no end
    	// date. Otherwise it returns the driver's text of DATE_LOCK_END; with several rows, the
    	// last value read.
    	if ( ret_c==1 && DATE_LOCK_END==null ) {
    		DATE_LOCK_END	= "";
    	}

    	if ( LOGGER_INFO ) { log.info(" Exit "+MID); }
    	return DATE_LOCK_END;
    }

	/**
	 * 現在の時間取得
	 * @return java.sql.Timestamp形式の文字列（yyyy-MM-dd HH:mm:ss.SSS000）
	 */
	private String createStrNowTime(){
		// The literal "000" after the milliseconds widens the fraction to six digits, so
		// 12:30:05.123 becomes "12:30:05.123000". A new formatter is created on every call and
		// uses the JVM's default time zone.
		java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS000");
		return df.format(new java.util.Date());
	}

}
