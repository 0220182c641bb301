/*
 * Wraps queries on the radius_client table in a CachedBean result set held in the nanakodb
 * database, excluding rows whose DELETE_FLAG is '1' unless a caller supplies its own SQL. Each
 * constructor builds one SQL string, hands it to the superclass and moves the cursor to the first
 * row. Row accessors such as getInvalid_flag, getClientsConf and get read whichever row the cursor
 * is on. getList, getListByEnable, getClientsConfText and getClientIdList rewind and walk every
 * row. Only getClientIdList puts the cursor back afterwards, so callers mixing row reads with
 * these walks must reposition the cursor themselves.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * 
 * DB表ラッパークラス
 * 
 */
public class RadiusClient extends CachedBean {

	// SQL文のパターン（初期化位置）
	private final static String SQL_BASE//
			= "select CLIENT_ID,CLIENT_NAME,IP_ADDRESS,SECRET_KEY,VPN_ID,ACCESS_PATH,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from radius_client where DELETE_FLAG!='1'";

	// SQL文のパターン（WHERE句 CLIENT_IDの指定）
	private final static String SQL_WHERE_CLINET_ID = " and CLIENT_ID = {0,number,#}";

	// SQL文のパターン（WHERE句 指定されたCLIENT_IDを除く）
	private final static String SQL_WHERE_CLINET_ID_NOT = " and CLIENT_ID != {0,number,#}";

	// SQL文のパターン（WHERE句　CLIENT_NAMEの指定）
	private final static String SQL_WHERE_CLIENT_NAME = " and CLIENT_NAME =''{0}''";

	// SQL文のパターン（WHERE句 CLIENT_IDの指定項目削除）
	private final static String SQL_WHERE_CLIENT_ID_LIST//
			= " and (CLIENT_ID in ({0}) or VPN_ID = 0) and INVALID_FLAG != ''1''";

	// SQL文のパターン（WHERE句） CLIENT_IDによるソート
	private final static String SQL_ORDER = " order by CLIENT_ID";

	// フィールド名（CLIENT_ID）
	public final static String CLIENT_ID = "CLIENT_ID";

	// フィールド名（CLIENT_NAME)
	public final static String CLIENT_NAME = "CLIENT_NAME";

	// フィールド名（IP_ADDRESS)
	public final static String IP_ADDRESS = "IP_ADDRESS";

	// フィールド名（SECRET_KEY)
	public final static String SECRET_KEY = "SECRET_KEY";

	// フィールド名（VPN_ID)
	public final static String VPN_ID = "VPN_ID";

	// フィールド名（ACCESS_PATH)
	public final static String ACCESS_PATH = "ACCESS_PATH";

	// フィールド名（INVALID_FLAG）
	public final static String INVALID_FLAG = "INVALID_FLAG";

	// フィールド名（REGIST_DATE）
	public final static String REGIST_DATE = "REGIST_DATE";

	// フィールド名（UPDATE_DATE）
	public final static String UPDATE_DATE = "UPDATE_DATE";

	// フィールド名（UPDATE_ID）
	public final static String UPDATE_ID = "UPDATE_ID";

	// フィールド名（DELETE_FLAG）
	public final static String DELETE_FLAG = "DELETE_FLAG";

	// フィールド値（無効（TRUE））
	public final static String INVALID = "1";

	// フィールド値（有効（FALSE））
	public final static String VALID = "0";

	// 無効時のクライアントIDエラーID
	private final static int ERROR_ID = -1;

	// DB NAME
	private static final String NANAKODB = "nanakodb";

	/**
	 * Loaded once when the class initializes, using the admin locale, and shared by every instance
	 * for the TRUE/FALSE labels.
	 */
	static ResourceBundle rbCommon = ResourceBundle.getBundle("common_admin", Utilities.getAdminLocale());
	
	/**
	 * コンストラクタ
	 * @param sqlString SQL文
	 * @throws Exception Java例外
	 */
	public RadiusClient(String sqlString) throws Exception {
		// Runs the caller's SQL exactly as given, so the DELETE_FLAG filter and ordering apply
		// only if that SQL contains them.
		super(NANAKODB, sqlString);

		// 初期化
		first();
	}

	/**
	 * コンストラクタ
	 * @throws Exception Java例外
	 */
	public RadiusClient() throws Exception {
		// Selects every non-deleted client, valid or invalid, ordered by CLIENT_ID.
		super(NANAKODB, SQL_BASE + SQL_ORDER);

		// 初期化
		first();
	}

	/**
	 * コンストラクタ
	 * @param client_id 対象CLIENT ID
	 * @throws Exception Java例外
	 */
	public RadiusClient(int client_id) throws Exception {
		// The {0,number,#} pattern prints the id without grouping separators, so 12345 becomes
		// "12345" rather than "12,345" inside the SQL.
		super(NANAKODB, SQL_BASE + MessageFormat.format(SQL_WHERE_CLINET_ID, Integer.valueOf(client_id)) + SQL_ORDER);

		// 初期化
		first();
	}

	/**
	 * コンストラクタ
	 * @param client_id_list 対象CLIENT ID LIST
	 * @throws Exception Java例外
	 */
	public RadiusClient(int[] client_id_list) throws Exception {
		// A null list adds no filter and gives the same rows as the no-argument constructor.
		super(NANAKODB, SQL_BASE + createWhere(client_id_list) + SQL_ORDER);

		// 初期化
		first();
	}

	/**
	 * where句作成
	 * @param client_id_list CLIENT ID LIST
	 * @return Where句
	 */
	private static String createWhere(int[] client_id_list) {
		// Null means no id restriction; callers get every non-deleted client.
		if (client_id_list == null)
			return "";

		// MessageFormat turns the doubled quotes in the pattern into single quotes, giving
		// INVALID_FLAG != '1'. Rows with VPN_ID = 0 are kept even when their id is not in the
		// list. The ids are joined by Utilities.getArrayInt2String with ERROR_ID as its second
		// argument.
		return MessageFormat.format(SQL_WHERE_CLIENT_ID_LIST, Utilities.getArrayInt2String(client_id_list, ERROR_ID));
	}

	/**
	 * コンストラクタ
	 * @param name クライアント名
	 * @param client_id 除外するクライアントID
	 * @throws Exception Java例外
	 */
	public RadiusClient(String name, int client_id) throws Exception {
		// Matches the escaped name and excludes the given id, with no ORDER BY. A non-empty result
		// means another non-deleted client already uses that name.
		super(NANAKODB, SQL_BASE + MessageFormat.format(SQL_WHERE_CLIENT_NAME, Utilities.SQLEscape(name))
				+ MessageFormat.format(SQL_WHERE_CLINET_ID_NOT, Integer.valueOf(client_id)));

		// 初期化
		first();
	}

	/**
	 * コンストラクタ
	 * @param name クライアント名
	 * @param strWhere 追加の条件（WHERE句の断片、空文字で条件なし）
	 * @throws Exception Java例外
	 */
	public RadiusClient(String name, String strWhere) throws Exception {
		// strWhere is appended as-is after the name condition, so a non-empty value must begin
		// with its own connective such as " and".
		super(NANAKODB, SQL_BASE + MessageFormat.format(SQL_WHERE_CLIENT_NAME, Utilities.SQLEscape(name)) + strWhere);

		// 初期化
		first();
	}

	/**
	 * 無効フラグの取得（TRUE、FALSEの漢字取得）
	 * @return String 無効フラグ
	 * @throws SQLException JDBC例外
	 */
	public String getInvalid_flag() throws SQLException {
		// A null or any value other than "1" falls through to the lb.maru_true label; only "1"
		// yields lb.batsu_false.
		String invalid_flag = this.getString(INVALID_FLAG);
		if((invalid_flag!=null) && (invalid_flag.equals(INVALID))) {
			return rbCommon.getString("lb.batsu_false");
		}
		return rbCommon.getString("lb.maru_true");
	}

	/**
	 * 無効チェックボックスの取得
	 * @return String チェックボックス
	 * @throws SQLException JDBC例外
	 */
	public String getInvalid_flagChecked() throws SQLException {
		// Returns the literal "checked" for a stored "1" and an empty string otherwise, including
		// null, so the value can be written straight into the checkbox markup.
		String invalid_flag = this.getString(INVALID_FLAG);
		if((invalid_flag!=null) && (invalid_flag.equals(INVALID))) {
			return "checked";
		}
		return "";
	}

	/**
	 * CLIENTS.CONFの取得
	 * @return String CLIENTS.CONF
	 * @throws SQLException JDBC例外
	 */
	public String getClientsConf() throws SQLException {
		// Reads the current row only; with IP_ADDRESS A and SECRET_KEY K the result is "\nclient A
		// {\n\tsecret\t\t= K\n\tshortname\t= smx_A\n}". The leading newline separates blocks when
		// several are concatenated.
		String strSECRET_KEY = this.getString(SECRET_KEY);
		String strIP_ADDRESS = this.getString(IP_ADDRESS);
		String strClientsConf = //
				"\n" + "client " + strIP_ADDRESS + " {" + "\n" + "\tsecret\t\t= " + strSECRET_KEY + "\n"
						+ "\tshortname\t= " + "smx_" + strIP_ADDRESS + "\n" + "}";

		return strClientsConf;
	}

	/**
	 * CLIENTS.CONFの有効DBレコードを取得して、CLIENTS.CONF_baseに追加して、CLIENTS.CONF_1を作成する
	 * @param strPathBase パス_base
	 * @param strPathOut パス_1
	 * @throws IOException
	 * @throws SQLException
	 * @return boolean False正常
	 */
	public boolean getClientsConfText(String strPathBase, String strPathOut) throws Exception {
		// The return value is inverted: false means the output file was written, true means the
		// base file was absent and nothing was written.
		boolean exFlag = false;
		String strClientsConf;
		File ClientFile = new File(strPathBase);
		String strMessage = null;

		// ask if file exists
		if (ClientFile.exists()) {
			try {
				String str = "";
				BufferedReader myBufRdr = new BufferedReader(new FileReader(ClientFile));
				StringBuffer myStrBuf = new StringBuffer();

				// Every line read gets "\n" appended, so the copied base text always ends with a
				// newline before the first client block.
				while (myBufRdr.ready()) {
					strMessage = myBufRdr.readLine();
					myStrBuf.append(strMessage + "\n");
				} // while

				str = myStrBuf.toString();
				strMessage = str;
				myBufRdr.close();
				strClientsConf = null;

			} catch (IOException ie) {
				ie.printStackTrace();
				throw ie;
			}
		} else {
			// A missing base file is reported on standard output only and returns true without
			// creating the output file.
			System.out.println("clients_conf_baseNoFile!!");
			return true;
		}
		// CLIENT LISTを作成
		try {
			// Rewinds so every row of this bean's query becomes a client block, in query order.
			// The rows written therefore depend on the SQL this bean was built with, for example
			// CLIENTS_CONF_SQL for valid rows only. The cursor ends after the last row.
			this.beforeFirst();
			StringBuffer ClientSB = new StringBuffer();
			while (this.next()) {
				strClientsConf = this.getClientsConf();
				ClientSB.append(strClientsConf);
			} // while
			// The output is the full base text followed by all client blocks; with zero rows it is
			// just a copy of the base text.
			strClientsConf = strMessage + ClientSB.toString();
		} catch (SQLException ex) {
			ex.printStackTrace();
			throw ex;
		}

		// then create a new file
		File ClientFile_w = new File(strPathOut);
		BufferedWriter myBufWtr;

		try {
			// FileWriter truncates an existing output file, so each call replaces its whole
			// content.
			myBufWtr = new BufferedWriter(new FileWriter(ClientFile_w));
			myBufWtr.write(strClientsConf);
			myBufWtr.close();
		} catch (IOException ie) {
			ie.printStackTrace();
			throw ie;
		}
		return exFlag;
	}
	
	// CLIENTS_CONF 有効レコードのSQL文
	public final static String CLIENTS_CONF_SQL//
			= "select CLIENT_ID,CLIENT_NAME,IP_ADDRESS,SECRET_KEY,VPN_ID,ACCESS_PATH,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from radius_client where DELETE_FLAG!='1' and INVALID_FLAG!='1' order by CLIENT_ID";

	/**
	 * IP_ADDRESS一意性チェック用SQLを生成する。
	 * 
	 * @param ip IPアドレス
	 * @param clientId クライアントID
	 * @return SQL SQL
	 */
	public static String getIpAddressUniqueCheckSQL(String ip, String clientId) {

		// Selects valid, non-deleted rows with the given IP address other than clientId. An empty
		// result means the address is free. CLIENT_ID is compared against a quoted string value.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT CLIENT_ID,CLIENT_NAME,IP_ADDRESS,SECRET_KEY,VPN_ID,ACCESS_PATH,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG FROM radius_client");
		sb.append(" WHERE (delete_flag!='1')");
		sb.append(" AND (invalid_flag!='1')");
		sb.append(" AND IP_ADDRESS = '" + Utilities.SQLEscape(ip) + "'");
		sb.append(" AND CLIENT_ID != '" + Utilities.SQLEscape(clientId) + "'");

		return sb.toString();
	}

	// ACCESS_PATH一意性チェック用SQL
	public final static String ACCESSPATH_UNIQUE_CHECK_SQL//
			= "SELECT CLIENT_ID,CLIENT_NAME,IP_ADDRESS,SECRET_KEY,VPN_ID,ACCESS_PATH,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG FROM radius_client"
					+ " WHERE (delete_flag!='1')" + " AND (invalid_flag!='1')" + " AND (access_path is not null)";

  /**
   * DBよりCLIENT_IDをキーとしてRadiusClientレコードを取得
   * @return RadiusClientインスタンス
   * @throws Exception Java例外
   */
  public jp.co.caldabex.nanako.admin.model.RadiusClient get()
  throws Exception
  {
    // Builds the model from the current row, then replaces its empty attribute array with the
    // attributes loaded for that CLIENT_ID by a separate RadiusAttribute query.
    jp.co.caldabex.nanako.admin.model.RadiusClient model = getModel();
    
    RadiusAttribute ra = new RadiusAttribute(model.getClientId());
    ArrayList list = ra.getListByArrayList();
    
    model.setAttribute((jp.co.caldabex.nanako.admin.model.RadiusAttribute[]) list.toArray(new jp.co.caldabex.nanako.admin.model.RadiusAttribute[0]));
    
    return model;
  }  
  
  /**
   * DBの結果セットを取得
   * @return RadiusClientインスタンス
   * @throws SQLException JDBC例外
   */
  private jp.co.caldabex.nanako.admin.model.RadiusClient getModel()
  throws SQLException
  {
    // Maps only the current row; the date, update and delete columns are not copied into the
    // model.
    jp.co.caldabex.nanako.admin.model.RadiusClient model = new jp.co.caldabex.nanako.admin.model.RadiusClient();
    model.setClientId(this.getInt("CLIENT_ID"));
    model.setIpAddress(this.getString("IP_ADDRESS"));
    model.setClientName(this.getString("CLIENT_NAME"));
    model.setSecretKey(this.getString("SECRET_KEY"));
    model.setVpnId(this.getInt("VPN_ID"));
    model.setAccessPath(this.getString("ACCESS_PATH"));
    
    // Only the exact string "1" marks the client invalid; null or any other value maps to false.
    if("1".equals(this.getString("INVALID_FLAG")))
    {
      model.setInvalidFlag(true);
    }
    else
    {
      model.setInvalidFlag(false);
    }
    
    // attributeを空で初期化
    model.setAttribute(new jp.co.caldabex.nanako.admin.model.RadiusAttribute[0]);
    
    return model;
  }

  /**
   * DBより設定全てを取得
   * @return HashMapインスタンス
   * @throws Exception Java例外
   */
  public HashMap<String,jp.co.caldabex.nanako.admin.model.RadiusClient> getList()
  throws Exception
  {
    HashMap<String,jp.co.caldabex.nanako.admin.model.RadiusClient> map = new HashMap<String, jp.co.caldabex.nanako.admin.model.RadiusClient>();
    
    // All non-deleted attributes are loaded in one query and looked up per client by the CLIENT_ID
    // text, rather than querying once per client.
    RadiusAttribute ra = new RadiusAttribute("select ATTRIBUTE_ID,CLIENT_ID,ATTRIBUTE_NAME,ATTRIBUTE_KEY,MAP_VALUE,MAP_VALUE_INPUT,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from radius_attribute where DELETE_FLAG!='1' order by ATTRIBUTE_ID");
    HashMap attributeMap = ra.getListByHashMap();
    
    // Rewinds so every row is included; afterwards the cursor sits past the last row.
    this.beforeFirst();
    while(this.next())
    {
      jp.co.caldabex.nanako.admin.model.RadiusClient model = this.getModel();
      
      // attribute情報をsetする
      model.setAttribute((jp.co.caldabex.nanako.admin.model.RadiusAttribute[]) attributeMap.get(String.valueOf(model.getClientId())));
      // Clients with no attributes get an empty array, so callers never receive a null attribute
      // list from this map.
      if(model.getAttribute() == null)
      {
        model.setAttribute(new jp.co.caldabex.nanako.admin.model.RadiusAttribute[0]);
      }

      // Keyed by the CLIENT_ID as a string, for example 7 becomes "7".
      map.put(String.valueOf(model.getClientId()), model);
    }
    
    return map;
  }
  
  /**
   * DBより設定有効のもののみを取得
   * 取得内容（IP_ADDRESS、attribute）
   * @return HashMapインスタンス
   * @throws Exception Java例外
   */
  public HashMap<String,jp.co.caldabex.nanako.admin.model.RadiusClient> getListByEnable()
  throws Exception
  {
    HashMap<String,jp.co.caldabex.nanako.admin.model.RadiusClient> map = new HashMap<String, jp.co.caldabex.nanako.admin.model.RadiusClient>();
    
    RadiusAttribute ra = new RadiusAttribute("select ATTRIBUTE_ID,CLIENT_ID,ATTRIBUTE_NAME,ATTRIBUTE_KEY,MAP_VALUE,MAP_VALUE_INPUT,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG from radius_attribute where DELETE_FLAG!='1' order by ATTRIBUTE_ID");
    HashMap attributeMap = ra.getListByHashMap();
    
    this.beforeFirst();
    while(this.next())
    {
      jp.co.caldabex.nanako.admin.model.RadiusClient model = this.getModel();
      
      // Invalid clients are skipped here rather than in SQL, so the bean's query may include them.
      if(model.isInvalidFlag())
      {
        // 選択不可を持ってきた場合は次のレコード
        continue;
      }
      
      // attribute情報をsetする
      model.setAttribute((ArrayList) attributeMap.get(String.valueOf(model.getClientId())));
      // Falls back to an empty array when the attribute map has no entry for this client.
      if(model.getAttribute() == null)
      {
        model.setAttribute(new jp.co.caldabex.nanako.admin.model.RadiusAttribute[0]);
      }

      // Keyed by IP address. If two valid clients share an address, the row read later replaces
      // the earlier one.
      map.put(model.getIpAddress(), model);
    }
    
    return map;
  }
  
  /**
   * 結果セット中のCLIENT_IDを取得
   * 取得内容（CLIENT_ID）
   * @return int[] CLIENT_ID配列
   */
  public int[] getClientIdList()
  {
    // CLIENT_IDの取得
    if (this.size() == 0)
      return null;

    // Stays null when no id is collected, including when the SQLException path is taken before any
    // row is read.
    int[] ret = null;
    // The set removes duplicate ids. The array order follows HashSet iteration, not CLIENT_ID
    // order.
    Set<Integer> clientSet = new HashSet<Integer>();

    try {
      // カーソル位置を保持
      int nPos = this.getRow();

      // The row saved just before this is restored after the walk, so callers keep their current
      // row. If an SQLException occurs, it is printed and the ids collected so far are still
      // returned.
      this.beforeFirst();

      while (this.next()) {
        clientSet.add(this.getInt(RadiusClient.CLIENT_ID));
      }
      // カーソル位置をもとにもどす
      this.absolute(nPos);
    } catch (SQLException e) {
      e.printStackTrace();
    }

    // 配列に保存する
    if (clientSet.size() != 0) {
      // Sized to the number of distinct ids, for example rows with ids 3, 5 and 3 give a
      // two-element array.
      ret = new int[clientSet.size()];
      int index = 0;
      for (Integer groupId : clientSet) {
        ret[index++] = groupId;
      }
    }

    return ret;
  }
}
