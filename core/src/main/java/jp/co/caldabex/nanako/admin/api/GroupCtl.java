/*
 * Admin controller for adding, updating, deleting and listing groups, each delegating to the group
 * accessor created once during base-class construction. Under a non-APE license, add and update
 * reset the model's maximum user count to 0 and its realm to null before storing it. Add and
 * delete then update the maximum-register bookkeeping with the group ID, and listing writes an
 * operation log entry before it queries. Failures surface as ValidationException from add and
 * update, and as CommonException from delete and listing.
 */
package jp.co.caldabex.nanako.admin.api;

import java.sql.Timestamp;
import java.util.List;

import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.GroupSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

/**
 *
 * グループテーブルコントローラクラス
 *
 * 【主な機能】 ・グループ編集に必要な項目の提供 ・追加、変更、削除操作時に入力された項目が規定に適合するかどうかの検査 ・グループをDBに格納する
 *
 * 【使用するWebAP】 管理画面
 *
 *
 */
public class GroupCtl extends CommonController {

	/**
	 * The handler name GroupCtl selects the privilege bits checked by the base constructor; a user
	 * with no matching privilege gets MNG300 here.
	 */
	public GroupCtl(String strLoginID) throws CommonException {
		super(GroupCtl.class.getName(), "GroupCtl", strLoginID);
	}

	// -----------------------------------------------
	// [Control] Add
	// -----------------------------------------------

	/**
	 * グループを追加する
	 * @param group Group
	 * @throws ValidationException
	 */
	public void groupAdd(Group group) throws ValidationException {
		try {
			if (!ServerLicense.isAPE()) {
				// Values the caller set for the user limit and realm are overwritten when no APE
				// license is present.
				group.setMaxUser(0);
				group.setRealm(null);
			}
			((jp.co.caldabex.nanako.admin.accessor.Group) accessor).add(mLoginUserEntity, group);
			// The ID is read from the model after the accessor's add call and passed as a string
			// to the register helper, which parses it back to an int.
			int iGroup_ID = group.getGroupID();
			String strGroup_ID = String.valueOf(iGroup_ID);
			addGroup2MaximumRegister(logger, strGroup_ID);
		} catch (ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.Group!!");
			throw new ValidationException("SYS901");
		} catch (CommonException comex) {
			// CommonExceptions from the accessor or the register are converted to
			// ValidationException carrying the same error code.
			throw new ValidationException(comex.getErrorCode());
		} catch (ValidationException validex) {
			throw validex;
		}
	}

	// -----------------------------------------------
	// [Control] Update
	// -----------------------------------------------

	/**
	 * グループを更新する
	 * @param group Group
	 * @throws ValidationException
	 */
	public void groupUpdate(Group group) throws ValidationException {
		// The ID check in update mode runs before license normalization, so an invalid ID is
		// rejected before the model is changed.
		try {
			((jp.co.caldabex.nanako.admin.accessor.Group) accessor).doGroupIDCheck(String
					.valueOf(group.getGroupID()), "update");
			if (!ServerLicense.isAPE()) {
				group.setMaxUser(0);
				group.setRealm(null);
			}
			((jp.co.caldabex.nanako.admin.accessor.Group) accessor).update(mLoginUserEntity, group);
		} catch (ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.Group!!");
			throw new ValidationException("SYS901");
		} catch (ValidationException validex) {
			throw validex;
		}
	}

	// -----------------------------------------------
	// [Control] Delete
	// -----------------------------------------------

	/**
	 * グループIDを指定してグループを削除する
	 * @param strGroupID String
	 * @param userDeleteFlag boolean
	 * @throws CommonException
	 */
	public void groupDelete(String strGroupID, boolean userDeleteFlag) throws CommonException {
		int groupID;
		try {
			groupID = Integer.parseInt(strGroupID);
		} catch (NumberFormatException ex) {
			logger.error("GroupID is invalid!! : " + strGroupID);
			String strAspMode = "";
			if (ServerLicense.isAPE()) {
				strAspMode = "R";
			}
			// An unparsable ID such as "abc" throws GRP013, or GRP013R under an APE license.
			throw new CommonException("GRP013" + strAspMode);// Delete時のエラー
		}

		// Only the ID is set here; the private overload loads the full record before deleting.
		Group mGroup = new Group(groupID);
		groupDelete(mGroup, userDeleteFlag);
	}

	/**
	 * グループ情報を削除する
	 * @param mGroup Group
	 * @throws CommonException
	 */
	private void groupDelete(Group mGroup, boolean userDeleteFlag) throws CommonException {
		try {
			((jp.co.caldabex.nanako.admin.accessor.Group) accessor).doGroupIDCheck(String
					.valueOf(mGroup.getGroupID()), "delete");
			Group mmGroup;
			try {
				// The stored group is fetched so that delete receives the full record rather than
				// the ID-only model; any fetch failure becomes RDB022.
				mmGroup = jp.co.caldabex.nanako.admin.accessor.Group.get(mLoginUserEntity, mGroup);
			} catch (Exception e1) {
				e1.printStackTrace();
				throw new CommonException("RDB022");
			}
			((jp.co.caldabex.nanako.admin.accessor.Group) accessor).delete(mLoginUserEntity, mmGroup,
					userDeleteFlag);
			int iGroup_ID = mGroup.getGroupID();
			String strGroup_ID = String.valueOf(iGroup_ID);
			// The register is updated only after the delete call returns without throwing.
			deleteGroup2MaximumRegister(logger, strGroup_ID);
		} catch (ValidationException validex) {
			validex.first();
			throw new CommonException(validex.getErrorCode(), validex);
		} catch (ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.User!!");
			throw new CommonException("SYS901");
		}
	}

	// -----------------------------------------------
	// [Control] GroupList
	// -----------------------------------------------

	/**
	 * グループのリストを取得する
	 * @return List
	 */
	public List groupList() throws CommonException {
		return groupList(null);
	} // groupList

	/**
	 * グループのリストを取得する
	 * @param groupSearchCondition GroupSearchCondition
	 * @return List
	 * @throws CommonException
	 */
	public List groupList(GroupSearchCondition groupSearchCondition) throws CommonException {
		// 表示用呼び出しか検索用呼び出しかの処理
		String strForLogStatus = "";
		// A null condition means a plain list view, logged as OS0101 and queried with an empty
		// condition; a supplied condition is logged as OS0102.
		if (groupSearchCondition == null) {
			// 一覧表示 (Select)
			strForLogStatus = "OS0101";
			// 検索条件がないための処理
			groupSearchCondition = new GroupSearchCondition();
		} else {
			// 検索実行 (Select)
			strForLogStatus = "OS0102";
		}

		// The OA0901 entry is written before the query, so a failed query still leaves a log
		// record.
		try {
			// Operation_Log
			LogManager.writeOperationLog(2, new Timestamp(System
					.currentTimeMillis()), strInfoOrigin, mLoginUserEntity.getLoginIDWithRealm(),
					Integer.toString(mLoginUserEntity.getGroupID()), strIPAddress, "OA0901",
					strForLogStatus, "");
			return ((jp.co.caldabex.nanako.admin.accessor.Group) accessor).getList4FullyUserModelBySelfConn(mLoginUserEntity,
					groupSearchCondition);
		} catch (ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.User!!");
			throw new CommonException("SYS901");
		} catch (Exception ex) {
			// Any other failure, from the log write or the query, is reported as SYS020.
			logger.warn("Couldn't get groupList!!");
			ex.printStackTrace();
			throw new CommonException("SYS020");
		}
	} // groupList

	// -----------------------------------------------
	// [Control] Accessor
	// -----------------------------------------------

	/**
	 * accessorを実装します
	 * @throws CommonException
	 *
	 */
	@Override
	protected void getAccessor() throws CommonException {
		// Runs during base construction after init, so mLoginUserEntity and strIPAddress are
		// already set and strInfoOrigin is still api.
		if (accessor == null) {
			accessor = new jp.co.caldabex.nanako.admin.accessor.Group(strLoginID, Integer.valueOf(mLoginUserEntity.getGroupID()),
					strIPAddress, strInfoOrigin);
		}
	}

	// -----------------------------------------------
	// [Control] destroy
	// -----------------------------------------------

	/**
	 * destroyを行う
	 */
	@Override
	public void destroy() throws CommonException {
		((jp.co.caldabex.nanako.admin.accessor.Group) accessor).destroy();
	} // destroy
}
