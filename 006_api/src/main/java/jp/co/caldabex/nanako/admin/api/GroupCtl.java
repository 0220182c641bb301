/*
 * Controller for adding, updating, deleting and listing groups on behalf of the logged-in user.
 * The constructor runs the base checks under the handler name "GroupCtl" and then sets JVM-wide
 * SSL key store properties from nanakoapi.props. Add, update and delete accept only groups inside
 * the hierarchy map from getGroupMap. A user whose group-manager flag is 1 may also only name a
 * parent from that map. Add and update report errors as ValidationException; delete and list
 * report them as CommonException.
 */
package jp.co.caldabex.nanako.admin.api;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.FileInputStream;
import java.security.Security;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.GroupSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

public class GroupCtl extends CommonController {

	public GroupCtl(String strLoginID)
		throws CommonException
	{
		super(GroupCtl.class.getName(), "GroupCtl", strLoginID);
		String filename = "";
		try {
			// The property value is joined straight to the file name, so it must end with a path
			// separator. If the property is unset, the path becomes "nullnanakoapi.props", the
			// load fails, and the catch below raises it as a CommonException.
			String tempstr = System.getProperty("nanako.param");
			filename = tempstr + "nanakoapi.props";
		    Properties props = new Properties();
		    props.load(new FileInputStream(filename));
			String strKeyStore         = props.getProperty("URL_KEYSTORE");
			String strKeyStorePassword = props.getProperty("KEYSTORE_PSWD");
			// Security.addProvider returns -1 and changes nothing when the provider is already
			// installed, so repeated construction adds it only once. The setProperty calls change
			// the whole JVM each time. A missing key makes getProperty return null, setProperty
			// throws NullPointerException, and the constructor fails.
			Security.addProvider( new Provider());
			System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
			System.setProperty("javax.net.ssl.keyStore", strKeyStore);
			System.setProperty("javax.net.ssl.keyStorePassword", strKeyStorePassword);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("File open error occuerd!! [ nanakoapi.props ] : " + filename);
			throw new CommonException(ex.toString());
		}
	}

	public void groupAdd(Group group)
		throws ValidationException
	{
		try {
			LinkedHashMap<Integer,Group> hmgroup = getGroupMap();

			// Users without the manager flag skip this parent check.
			if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
				//グループ管理者の場合、所属しているグループのみ上位グループとして指定可能
				if(hmgroup.containsKey(group.getParentGroupID()) == false) {
					throw new CommonException("GRP200");
				}
			}

			((jp.co.caldabex.nanako.admin.accessor.Group)accessor).add(mLoginUserEntity, group);
		} catch (ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.Group!!");
			throw new ValidationException("SYS901");
		} catch (CommonException comex) {
			// The CommonException's code is kept in the ValidationException.
			throw new ValidationException(comex.getErrorCode());
		} catch (ValidationException validex) {
			throw validex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ValidationException("SYS020");
		}
	}

	public void groupUpdate(Group group)
		throws ValidationException
	{
		try {

			((jp.co.caldabex.nanako.admin.accessor.Group)accessor).doGroupIDCheck(String.valueOf(group.getGroupID()),"update");

			LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
			Group mGroup = hmgroup.get(group.getGroupID());
			// Unlike the parent check, this check applies to every user: the group being changed
			// must lie in the caller's hierarchy.
			if(mGroup == null) {
				//グループが所属外の場合は不正処理とする。
				throw new CommonException("GRP200");
			}
			if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
				//グループ管理者の場合、所属しているグループのみ上位グループとして指定可能
				if(hmgroup.containsKey(group.getParentGroupID()) == false) {
					throw new CommonException("GRP200");
				}
			}

			// Only the six fields in doUpdateGroupModel are copied from the request; every other
			// field, the group ID included, comes from the stored model.
			mGroup = doUpdateGroupModel(mGroup, group);

			((jp.co.caldabex.nanako.admin.accessor.Group)accessor).update(mLoginUserEntity, mGroup);
		} catch (ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.Group!!");
			throw new ValidationException("SYS901");
		} catch (CommonException comex) {
			throw new ValidationException(comex.getErrorCode());
		} catch (ValidationException validex) {
			throw validex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ValidationException("SYS020");
		}
	}

	public void groupDelete(String strGroupID, boolean userDeleteFlag)
		throws CommonException
	{
		int groupID;
		try {
			// A non-numeric ID such as "abc" is rejected with GRP013 before any lookup.
			groupID = Integer.parseInt(strGroupID);
		} catch (NumberFormatException ex) {
			logger.error("GroupID is invalid!! : " + strGroupID);
			throw new CommonException("GRP013");
		}
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
		Group mGroup = hmgroup.get(groupID);
		if(mGroup == null) {
			//グループが所属外の場合は不正処理とする。
			throw new CommonException("GRP200");
		}

		int userDelFlg = 0;
		// true becomes 1 and false becomes 0 for the int-flag delete.
		if(userDeleteFlag){
			userDelFlg = 1;
		}

		groupDelete(mGroup, userDelFlg);
	}

	/**
	 * Same checks as the boolean overload, but the flag is passed through unchanged.
	 */
	public void groupDelete(String strGroupID, int userDeleteFlag)
		throws CommonException
	{
		int groupID;
		try {
			groupID = Integer.parseInt(strGroupID);
		} catch (NumberFormatException ex) {
			logger.error("GroupID is invalid!! : " + strGroupID);
			throw new CommonException("GRP013");
		}
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
		Group mGroup = hmgroup.get(groupID);
		if(mGroup == null) {
			//グループが所属外の場合は不正処理とする。
			throw new CommonException("GRP200");
		}

		groupDelete(mGroup, userDeleteFlag);
	}
	
	private void groupDelete(Group mGroup, int userDeleteFlag)
		throws CommonException
	{
		try {
			((jp.co.caldabex.nanako.admin.accessor.Group)accessor).doGroupIDCheck(String.valueOf(mGroup.getGroupID()),"delete");

			Group mmGroup;
			try {
				// Re-reads the group through the accessor's static get; any failure there becomes
				// RDB022.
				mmGroup = jp.co.caldabex.nanako.admin.accessor.Group.get(mLoginUserEntity,mGroup);
			} catch (Exception e1) {
				e1.printStackTrace();
				throw new CommonException("RDB022");
			}

			((jp.co.caldabex.nanako.admin.accessor.Group)accessor).delete(mLoginUserEntity, mmGroup, userDeleteFlag);
		} catch (ValidationException validex) {
			// first() is called on the ValidationException before its code is wrapped, with the
			// exception, into a CommonException. Other CommonExceptions pass through unchanged.
			validex.first();
			throw new CommonException(validex.getErrorCode(), validex);
		} catch (ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.User!!");
			throw new CommonException("SYS901");
		}
	}

	public List groupList()
		throws CommonException
	{
		return groupList(null);
	}

	public List groupList(GroupSearchCondition groupSearchCondition)
		throws CommonException
	{
		String strForLogStatus;
		// A null condition is logged with status OS0101 and replaced by a new, empty condition; a
		// supplied one is logged with OS0102.
		if(groupSearchCondition == null) {
			strForLogStatus = "OS0101";
			groupSearchCondition = new GroupSearchCondition();
		} else {
			strForLogStatus = "OS0102";
		}

		try {
			//オペレーションログ
			LogManager.writeOperationLog(
					2,
					new Timestamp(System.currentTimeMillis()),
					strInfoOrigin,
					mLoginUserEntity.getLoginIDWithRealm(),
					Integer.toString(mLoginUserEntity.getGroupID()),
					strIPAddress,
					"OA0901",
					strForLogStatus,
					""
			);

			// The operation log is written before the query. If writing it throws, the catch below
			// turns that into SYS020 and no list is returned.
			return ((jp.co.caldabex.nanako.admin.accessor.Group)accessor).getList4FullyUserModelBySelfConn(mLoginUserEntity, groupSearchCondition);
		} catch (ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.User!!");
			throw new CommonException("SYS901");
		} catch (Exception ex) {
			logger.warn("Couldn't get groupList!!");
			ex.printStackTrace();
			throw new CommonException("SYS020");
		}
	}

	@Override
	protected void getAccessor() throws CommonException
	{
		// The accessor is created only once, from the user's group ID, the host address and the
		// origin set during construction.
		if(accessor == null) {
			accessor = new jp.co.caldabex.nanako.admin.accessor.Group(strLoginID, Integer.valueOf(mLoginUserEntity.getGroupID()),strIPAddress,strInfoOrigin);
		}
	}

	@Override
	public void destroy() throws CommonException
	{
		((jp.co.caldabex.nanako.admin.accessor.Group)accessor).destroy();
	}

	/**
	 * Changes mGroup in place and returns the same object.
	 */
	private Group doUpdateGroupModel(Group mGroup, Group revGroup) {
		logger.debug("do group data marge.");
		mGroup.setParentGroupID(revGroup.getParentGroupID());
		mGroup.setGroupName(revGroup.getGroupName());
		mGroup.setRealm(revGroup.getRealm());
		mGroup.setMaxUser(revGroup.getMaxUser());
		mGroup.setAdminNews(revGroup.getAdminNews());
		mGroup.setPolicyFlag(revGroup.getPolicyFlag());
		return mGroup;
	}

	private LinkedHashMap<Integer,Group> getGroupMap() throws CommonException {
		LinkedHashMap<Integer,Group> hmgroup = null;
		try {
			// Group IDs below 100 are raised to 100 before the hierarchy is loaded; for example 42
			// becomes 100, while 150 stays 150.
			int groupId = mLoginUserEntity.getGroupID() < 100 ? 100 : mLoginUserEntity.getGroupID();
			jp.co.caldabex.nanako.admin.bean.Group bGroup = new jp.co.caldabex.nanako.admin.bean.Group(groupId);
			// Keyed by group ID; membership in this map is what every check in this class tests.
			// Any failure while building it becomes SYS019.
			hmgroup = bGroup.getGroupModelHierarchyMap();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019");
		}
		return hmgroup;
	}
}
