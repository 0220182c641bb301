package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * An object to read client_use_group
 */
public class ClientUseGroup extends CachedBean {

	/** SQL retrieving into radius_client */
	public static final String GET_NASINFO_SQL = "select client_use_group.CLIENT_ID, client_use_group.GROUP_ID from client_use_group,radius_client where radius_client.CLIENT_ID = client_use_group.CLIENT_ID and delete_flag != '1' and invalid_flag != '1' order by client_use_group.CLIENT_ID, client_use_group.GROUP_ID";

	private static final String SQL_BASE =
		"select CLIENT_ID,GROUP_ID from client_use_group";
	private static final String SQL_WHERE_GROUP_ID =
		" where GROUP_ID = {0,number,#}";
	private static final String SQL_WHERE_CLIENT_ID_AND_GROUP_LIST =
		" where CLIENT_ID = {0,number,#} and GROUP_ID in ({1})";
	private static final String SQL_ORDER =
		" order by CLIENT_ID,GROUP_ID";

	/**
	 * Passed to getArrayInt2String as the error marker for the group list.
	 */
	private static final int	ERROR_GROUPID	 = -1;

	private static final String NANAKODB = "nanakodb";

	/** CLIENT_ID of client_use_group */
	public  static final String CLIENT_ID = "CLIENT_ID";
	/** GROUP_ID of client_use_group */
	public  static final String GROUP_ID = "GROUP_ID";

	private HashMap<Integer, BitSet> map = null;

	/**
	 * Constructer
	 * @param sqlStrings SQLs
	 * @throws Exception
	 */
	public ClientUseGroup(String sqlStrings) throws Exception {
		// Rows must be ordered by CLIENT_ID for setBitSet to group them; the caller's SQL must
		// keep that order.
		super(NANAKODB, sqlStrings);
		setBitSet();
		first();
	}

	/** Constructer */
	public ClientUseGroup() throws Exception {
		super(NANAKODB, SQL_BASE + SQL_ORDER);
		setBitSet();
		first();
	}

	/**
	 * Constructer
	 * @param groupId Group ID
	 */
	public ClientUseGroup(int groupId) throws Exception {
		// This query has no ORDER BY, so rows with the same client may not be adjacent and
		// setBitSet can then keep only the last run of a client.
		super(NANAKODB, SQL_BASE + MessageFormat.format(SQL_WHERE_GROUP_ID, new Object[]{new Integer(groupId)}));
		setBitSet();
		first();
	}

	/**
	 * Constructer
	 * @param clientId Client ID
	 * @param groupIdList Group ID list
	 * @throws Exception
	 */
	public ClientUseGroup(int clientId, int[] groupIdList) throws Exception {
		// The pattern "#" formats the ID with no grouping separators, e.g. 1234 rather than
		// "1,234".
		super(NANAKODB, SQL_BASE + MessageFormat.format(SQL_WHERE_CLIENT_ID_AND_GROUP_LIST, new Object[]{new Integer(clientId),Utilities.getArrayInt2String(groupIdList,ERROR_GROUPID)}) + SQL_ORDER);
		setBitSet();
		first();
	}

	/**
	 * To build the group BitSet of each client from the cached rows
	 * @exception Exception
	 */
	private void setBitSet() throws Exception {

		// With no rows the map is empty, so getBitSet returns null for every client.
		if (size() <= 0) {
			map = new HashMap<>();
			return;
		}

		BitSet bs = new BitSet();
		HashMap<Integer, BitSet> hashTmp = new HashMap<>();

		first();
		int clientSave = getInt(CLIENT_ID);
		bs.set(getInt(GROUP_ID));

		while (next()) {
			int clientTmp = getInt(CLIENT_ID);
			// A change of CLIENT_ID closes the current client's bit set and starts a new one; this
			// relies on rows being sorted by client.
			if (clientTmp != clientSave) {
				hashTmp.put(new Integer(clientSave), bs);
				bs = new BitSet();
				clientSave = clientTmp;
			}
			bs.set(getInt(GROUP_ID));
		}
		// The final client is stored after the loop, because no later row closes it.
		hashTmp.put(new Integer(clientSave), bs);
		map = hashTmp;
	}

	/**
	 * To search BitSet
	 * @param clientId Client ID
	 * @return BitSet
	 */
	public BitSet getBitSet(Integer clientId) {
		return map.get(clientId);
	}

	/**
	 * Remove double and get all client ID's
	 * @return Client ID
	 */
	public int[] getClientIdList() {

		// Returns null rather than an empty array when there are no rows.
		if (size() == 0) return null;

		int[] ret = null;

		// Get client ID's from the cached rows
		Set<Integer> clientSet = new HashSet<>();
		try {
			// The cursor position is saved and restored so callers iterating the rows are not
			// moved.
			int nPos = getRow();
			beforeFirst();
			while (next())
				clientSet.add( new Integer( getInt("CLIENT_ID") ));
			absolute(nPos);
		} catch(SQLException e) {
			e.printStackTrace();
		}

		// Create an array to return client ID's
		if (clientSet.size() != 0) {
			 ret = new int[clientSet.size()];
			 int index = 0;
			 // Order comes from a HashSet, so the returned IDs are not sorted.
			 for (Integer aclNo : clientSet)
				 ret[index++] = aclNo.intValue();
		}
		return ret;
	}

	/**
	 * To get group ID's set to the client ID
	 * @param clinetId Client ID
	 * @return	Group ID
	 */
	public int[] getGroupIdList(int clinetId) {

		if (size() == 0) return null;

		int[] ret = null;

		// Get group ID's from the cached rows
		Set<Integer> groupSet = new HashSet<>();
		try {
			int nPos = getRow();
			beforeFirst();
			while (next()) {
				// Returns null if the client has no rows; duplicates collapse through the set.
				if (getInt("CLIENT_ID") == clinetId)
					groupSet.add( new Integer( getInt("GROUP_ID") ));
			}
			absolute(nPos);
		} catch(SQLException e) {
			e.printStackTrace();
		}

		// Create an array to return group ID's
		if (groupSet.size() != 0) {
			 ret = new int[groupSet.size()];
			 int index = 0;
			 for (Integer groupId : groupSet)
				 ret[index++] = groupId.intValue();
		}

		return ret;
	}

}
