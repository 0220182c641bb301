/*
 * Holds a group's ID and realm, read once from a Group row when constructed and exposed through
 * getters and a multi-line toString for debug output.
 */
package jp.co.caldabex.securitybox.sll.radiusclient;

import java.sql.SQLException;

import jp.co.caldabex.nanako.admin.bean.Group;

//###############################################################
//
// グループ情報を保持するための内部クラス
//
//###############################################################
final class GroupInfo {

	private int  groupId = 0;	// グループID
	private String realm = null;	// レルム名

	// コンストラクタ
	protected GroupInfo(Group grp) throws SQLException {
		// Reads the GROUP_ID and REALM columns; any SQLException from the bean goes to the caller.
		groupId  = grp.getInt("GROUP_ID");
		realm = grp.getString("REALM");
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("---- GroupInfo ----\n");
		sb.append("groupId:" + groupId + "\n");
		sb.append("realm:" + realm + "\n");
		return sb.toString();
	}

	public int getGroupId() {
		return groupId;
	}

	public String getRealm() {
		return realm;
	}

}
