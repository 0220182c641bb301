/*
 * Controller for user management that stands between callers and the user accessor, turning
 * lower-layer failures into CommonException or ValidationException error codes. Most public
 * operations first build the operator's group hierarchy map with getGroupMap, reject targets
 * outside it when the operator is a group manager, and then hand the user model to a private
 * execute helper that calls the accessor. Overloads taking a user ID string look up the target
 * with getUserModel4NormalEdition, while overloads taking a User model use the group ID it already
 * carries. All of them share the inherited operator entity, logger, IP address, origin and
 * accessor; the accessor is created once in getAccessor and released in destroy.
 */
package jp.co.caldabex.nanako.admin.api;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.Pwp;
import jp.co.caldabex.nanako.admin.model.Template;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

/**
 * ユーザ管理コントローラクラス
 * 
 * Servletやオペレータとのインターフェース実装及び
 * Accessorクラスのメソッド呼び出しを行う。
 *
 */

public class UserCtl extends CommonController {
	
	/** 元グループID未指定を表す値  */
	private static final int NO_OLD_GROUP_ID = 0;
	
	/**
	 * コンストラクタ
	 * 
	 * 親クラスのコンストラクタに自身のクラス名、業務ID、オペレータのログイン名を渡す。
	 * 
	 * @param strLoginID　オペレータログイン名
	 */
	public UserCtl(String strLoginID) throws CommonException {
		
		// The parent receives the class name, the business ID "UserCtl" and the operator's login
		// name.
		super(UserCtl.class.getName(),"UserCtl",strLoginID);
	}
	
	/*******************************************
	 * メソッド呼出し制御用定数
	 ******************************************/
	public static final int LOCK = 1;
	public static final int UNLOCK = 0;
	
	/*******************************************
	 * ユーザ管理機能
	 ******************************************/
	
	/*****************************************************
	 * ユーザ登録（単体）
	 *****************************************************/
	
	/**
	 * ユーザ登録処理
	 * 引数で渡されたユーザモデルでAccessorクラスのaddメソッドを呼び出し、
	 * ユーザの追加登録を行う。
	 * 
	 * @param mUser ユーザモデル
	 */
	public void userAdd(User mUser)
		throws ValidationException {
		
		// Order matters: the template is fetched first, then userModelTune4AddUpdate forces
		// defaults and may reject the model with USR901, USR902 or USR905, then the scope check
		// runs, and only then is the insert attempted.
		try {
			
			//オペレータのテンプレート取得
			Template mTemplate = doTemplateModel();
			
			//バリデーション前処理
			userModelTune4AddUpdate(mUser,"insert");
			
			//グループ情報を格納したHashMap
			LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
			
			//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲
			//かをチェック
			if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {

				// A group manager may only add a user whose group ID is a key of the hierarchy
				// map. For example, if the map holds 120 and 121, a user for group 130 is refused
				// with GRP200.
				if( !hmgroup.containsKey(mUser.getGroupID()) ) {
					throw new CommonException("GRP200");
				}
			}
			
			
			
			//INSERT
			((jp.co.caldabex.nanako.admin.accessor.User) accessor).add(mLoginUserEntity,mTemplate,mUser);
			
		} catch(ClassCastException castex) {
			// A ClassCastException here means the inherited accessor is not the user accessor, so
			// the add is reported as SYS901.
			logger.warn("Unexpected object for casting to model.User!!");
			throw new ValidationException("SYS901");
		} catch(CommonException commex) {
			// The CommonException error code, such as GRP200 or a template code, is carried over
			// unchanged into a ValidationException.
			throw new ValidationException(commex.getErrorCode());
		} catch(ValidationException validex) {
			throw validex;
		} catch(Exception e){
			e.printStackTrace();
			throw new ValidationException("SYS020");
		}
	}

	
	/**
	 * テンプレート取得（汎用）
	 */
	private Template doTemplateModel()
		throws CommonException {
		
		Template mTemplate = null;
		
		try {
			// SQL failures become RDB022 and any other failure becomes TMP901, so callers can tell
			// a database error from a template error.
			mTemplate = jp.co.caldabex.nanako.admin.accessor.Template.get(mLoginUserEntity);
		} catch(SQLException sqlex) {
 			logger.error("Failed to accessing Template get!! ["+strLoginID+" ] : "+sqlex.getErrorCode()+" : "+sqlex.getMessage());
			throw new CommonException("RDB022", sqlex);
		} catch(Exception ex) {
			logger.error("Failed to accessing Template get!! ["+strLoginID+" ] : "+ex.getMessage());
			ex.printStackTrace();
			throw new CommonException("TMP901", ex);
		}
			
		return mTemplate;
	}
	
	/*****************************************************
	 * ユーザ編集（単体）
	 *****************************************************/
	
	/**
	 * ユーザ更新(通常編集)
	 * 入力された情報をもとにして編集対象のレコードを取得し、
	 * 更新要求のあったフィールド値をセットして更新を実行する。
	 * 
	 * @param user ユーザモデル
	 */
	public void userUpdate(User user)
		throws ValidationException {
		
		User mUser = null;
		
		// Phase one checks scope and looks up the stored user. Phase two then stores the looked-up
		// group ID as the old group ID and runs userUpdateExecute, which depends on that old ID to
		// find the record.
		try{
			
			//グループ情報を格納したHashMap
			LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
			
			//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範
			//囲かをチェック
			if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
				// Both the new group and, when given, the old group must lie in the manager's
				// scope. An old group ID of 0 skips the second test and also makes
				// getUserModel4NormalEdition search the whole hierarchy.
				if( !hmgroup.containsKey(user.getGroupID()) ||
				    (user.getOldGroupID() != NO_OLD_GROUP_ID &&
				     !hmgroup.containsKey(user.getOldGroupID())) ) {
				    
					throw new CommonException("GRP200");
				}
			}
			
			//ログイン名からユーザモデルを取得
			mUser = getUserModel4NormalEdition(
							   user.getUserID(), 
							   user.getOldGroupID(),
							   hmgroup);
		} catch(CommonException comex) {
			// Lookup and scope errors such as USR201, USR202 and GRP200 keep their codes as
			// ValidationExceptions.
			throw new ValidationException(comex.getErrorCode());
		} catch(Exception e) {
			e.printStackTrace();
			throw new ValidationException("SYS020");
		}
		
		//取得済みの編集用モデルの持つグループIDを旧グループIDとして設定

		user.setOldGroupID(mUser.getGroupID());

		//更新処理の実行
		userUpdateExecute(user,true);

	}

	/**
	 * ユーザ更新実行
	 * 引数で渡されたユーザモデルをもとに更新対象のユーザを取得し、
	 * 編集項目を反映して更新を行う。
	 * 
	 * @param user ユーザモデル
	 */
	private void userUpdateExecute(User user,boolean dmy)
		throws ValidationException {
		
		// A group move is handled by swapping IDs. Moving a user from 120 to 130 reads the record
		// with 120, then sets 130 on both the stored and the incoming model before copying fields
		// and updating.
		try {
			
			//ユーザ取得は対象モデルのグループIDで接続先DBを決めるため、
			//一時的に変更前のグループIDに置き換えてユーザ情報の取得を行う。
			int tmpNewGroupID = user.getGroupID();
			user.setGroupID(user.getOldGroupID());
			User mUser =
				((jp.co.caldabex.nanako.admin.accessor.User) accessor).getBySelfConn(mLoginUserEntity ,user);
			
			// The accessor signals "not found" with a model whose user ID is null rather than with
			// an exception; the resulting USR201 passes through the ValidationException catch
			// unchanged.
			if(mUser.getUserID()==null) {
				//対象ユーザが無い場合ーエラー
				throw new ValidationException("USR201");
			}
			
			//送られてきたデータのグループID値を設定する
			mUser.setGroupID(tmpNewGroupID);	
			// The incoming model is restored too, so the caller's object ends with the new group
			// ID.
			user.setGroupID(tmpNewGroupID);		
			
			//更新項目で更新
			mUser = doUpdateUserModel(mUser,user);
			
			//バリデーション実行前処理
			userModelTune4AddUpdate(mUser,"update");
			
			//UPDATE
			((jp.co.caldabex.nanako.admin.accessor.User) accessor).update(mLoginUserEntity,mUser,1);

		} catch(ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.User!!");
			throw new ValidationException("SYS901");
		} catch(ValidationException validex) {
			throw validex;
		} catch(Exception e) {
			e.printStackTrace();
			throw new ValidationException("SYS020");
		}
	}

	
	
	/**
	 * 登録・更新時の権限に関する制限、値の補正
	 * 
	 * @param mUser ユーザモデル
	 */
	private void userModelTune4AddUpdate (User mUser, String operation) 
		throws ValidationException ,CommonException {
		
		/****************************************************
		 * デフォルト値設定
		 ***************************************************/
		//管理者権限は付与しない
		mUser.setPrivilegeAdmin(0);
		
		//監査者権限は付与しない
		mUser.setPrivilegeAudit(0);
		
		//ユーザ種別（管理者か監査者か）はオペレータの種別を設定
		mUser.setKind(mLoginUserEntity.getKind());
		
		// Only the exact string "insert" selects action code OA0102; every other operation value
		// is logged as OA0104.
		String strForLogAction = null;
		if(operation.equals("insert")) {
			strForLogAction = "OA0102";
		} else {
			strForLogAction = "OA0104";
		}
		
		try {
			/*************************************
			 * ユーザ種別入力チェック
			 *************************************/
			if(mLoginUserEntity.getKind() == 1) {
				// Operator kind 1 must not submit the sub-audit flag 1. Kind 2 is checked the
				// other way round, and other kinds skip this check. Each refusal writes a level-2
				// operation log with error OE0401 before throwing.
				if(mUser.getPrivilegeSubAudit() == 1) {
					//オペレータが管理者区分オペレータで送信値が監査者区分が指定されている場合。
					//不正操作を検知しログに記録する。
					LogManager.writeOperationLog(
							 2, 
							 new Timestamp(System.currentTimeMillis()), 
							 strInfoOrigin, 
							 mLoginUserEntity.getLoginIDWithRealm(), 
							 Integer.toString(mLoginUserEntity.getGroupID()), 
							 strIPAddress, 
							 strForLogAction, "OE0401", 
							 "");
					logger.error("An error occurred. The administrator user account is not allowed to register or change an auditor account.");
					throw new ValidationException("USR901");
				}
			} else if(mLoginUserEntity.getKind() == 2) {
				if(mUser.getPrivilegeSubAudit() == 0) {
					//オペレータが監査者区分オペレータで送信値が管理者区分が指定されている場合。
					//不正操作を検知しログに記録する。
					LogManager.writeOperationLog(
							 2, 
							 new Timestamp(System.currentTimeMillis()), 
							 strInfoOrigin, 
							 mLoginUserEntity.getLoginIDWithRealm(), 
							 Integer.toString(mLoginUserEntity.getGroupID()), 
							 strIPAddress, 
							 strForLogAction, 
							 "OE0401", 
							 "");
					logger.error("An error occurred. The auditor user account is not allowed to register or change an administrator account.");
					throw new ValidationException("USR902");
				}
			}
			
			/************************************************************************************************
			 * オペレータのグループIDが100を超え、且つ、
			 * 対象ユーザに補助管理者権限が指定されている場合はエラーになる
			 ************************************************************************************************/
			if((mLoginUserEntity.getGroupID() > 100) && (mUser.getPrivilegeSubAdmin() == 1)) {
				// The threshold is strict: an operator in group 100 may grant sub-admin, but one
				// in group 101 may not and gets USR905.
				logger.error("An error occurred. Unable to grant assistant administrator privilege to user.");
				throw new ValidationException("USR905");
			}
			
		} catch(ValidationException ve) {
			// Validation and common exceptions are rethrown with their own codes. Anything else,
			// for example a runtime failure while writing the operation log, becomes RDB025.
			ve.printStackTrace();
			throw ve;
		} catch (CommonException ce) {
			ce.printStackTrace();
			throw ce;
        } catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("RDB025");
		}

	}
		

	/**
	 * ユーザ編集(update項目設定)
	 * 
	 * @param mUser ユーザモデル
	 */
	private User doUpdateUserModel(User mUser, User revUser){ 

		//編集対象項目
		mUser.setName(revUser.getName());
		// Every field is copied without a null check, so an empty value in the incoming model
		// replaces the stored value.
		mUser.setRuby(revUser.getRuby());
		mUser.setMail(revUser.getMail());
		mUser.setBirthday(revUser.getBirthday());
		mUser.setBlood(revUser.getBlood());
		mUser.setEmployeeNum(revUser.getEmployeeNum());
		mUser.setPost(revUser.getPost());
		mUser.setBelong(revUser.getBelong());
		mUser.setExtNum(revUser.getExtNum());
		mUser.setInputDate(revUser.getInputDate());
		mUser.setGsbLevel(revUser.getGsbLevel());
		mUser.setIsbGroup(revUser.getIsbGroup());
		mUser.setOther1(revUser.getOther1());
		mUser.setOther2(revUser.getOther2());
		mUser.setOther3(revUser.getOther3());
		mUser.setOther4(revUser.getOther4());
		// The admin and audit privileges and the user kind are not copied here;
		// userModelTune4AddUpdate sets them afterward for both insert and update.
		mUser.setPrivilegeSubAdmin(revUser.getPrivilegeSubAdmin());
		mUser.setPrivilegeGroupManager(revUser.getPrivilegeGroupManager());
		mUser.setPrivilegeAttackLock(revUser.getPrivilegeAttackLock());
		mUser.setPrivilegeDateLock(revUser.getPrivilegeDateLock());
		mUser.setPrivilegeShowInfo(revUser.getPrivilegeShowInfo());
		mUser.setPrivilegeSubAudit(revUser.getPrivilegeSubAudit());

		// The stored model is changed in place and returned, not copied.
		return mUser;
	}
	
	
	/*****************************************************
	 * ユーザ削除（単体）
	 *****************************************************/
	
	/**
	 * ユーザ削除
	 * 引数で渡されたユーザIDに対応するユーザを削除する。<br>
	 * 
	 * @param strUserID ユーザID
	 */
	public void userDelete(String strUserID)
		throws CommonException {
		
		//グループ情報を格納したhashMapを取得
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
		
		// An old group ID of 0 makes the lookup search every group in the operator's hierarchy for
		// this ID.
		User mUser = getUserModel4NormalEdition(strUserID, 0, hmgroup);

		//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲
		//かをチェック
		if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
			// The scope check runs on the group found in the stored record, not on anything the
			// caller supplied.
			if( !hmgroup.containsKey(mUser.getGroupID()) ) {
				throw new CommonException("GRP200");
			}
		}
		
		userDeleteExecute(mUser);
		
	}
	
	/**
	 * ユーザ削除
	 * 引数で渡されたユーザに対応するユーザを削除する。<br>
	 * 
	 * @param mUser ユーザ
	 */
	public void userDelete(User mUser)
		throws CommonException {
		
		//グループ情報を格納したhashMapを取得
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();

		//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲
		//かをチェック
		if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
			// This overload does no lookup and checks scope against the group ID already present
			// in the passed model.
			if( !hmgroup.containsKey(mUser.getGroupID()) ) {
				throw new CommonException("GRP200");
			}
		}
		
		userDeleteExecute(mUser);
		
	}
	
	/**
	 * ユーザ削除
	 * 引数で渡されたユーザモデルに対応するユーザを削除する。<br>
	 * 
	 * @param mUser ユーザモデル
	 */
	private void userDeleteExecute(User mUser)
		throws CommonException {

		try {
			((jp.co.caldabex.nanako.admin.accessor.User) accessor).delete(mLoginUserEntity,mUser);
		} catch(ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.User!!");
			throw new CommonException("SYS901");
		}catch(ValidationException validex) {
			// first() moves to the exception's first entry so that getErrorCode reports that
			// entry's code.
			validex.first();
			throw new CommonException(validex.getErrorCode(), validex);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS020");
		}
	}
	
	
	/*****************************************************
	 * ユーザ一覧取得
	 *****************************************************/
	
	/**
	 * ユーザ一覧型取得
	 * 
	 * 
	 * @param userSearchCondition UserSearchCondition型の検索条件
	 */
	public List userList(UserSearchCondition userSearchCondition)
		throws CommonException {
		
		// The status code written to the operation log records whether the caller supplied search
		// conditions (OS0102) or defaults were used (OS0101).
		String strForLogStatus = "";
		if(userSearchCondition==null){
			//引数でBeanが渡されなかった場合
			strForLogStatus = "OS0101";
			
			// The default search matches all lock states and all lock-info states and covers all
			// groups beneath the operator's group.
			userSearchCondition = new UserSearchCondition();
			//Lock区分=ALL
			userSearchCondition.setSwitch_Lock("or");
			//Lock情報区分=ALL
			userSearchCondition.setSwitch_Lock_Info("or");

			//group_id < 100の場合100に
			int groupId = mLoginUserEntity.getGroupID();
			// Group IDs below 100 are raised to 100; for example, an operator in group 1 searches
			// from group 100.
			if(groupId < 100) {
				groupId = 100;
			}
			userSearchCondition.setGroupID(groupId);
			//全グループ検索チェック
			userSearchCondition.setSwitch_all_group(true);

		}else{
			//引数でBeanが渡された場合
			strForLogStatus = "OS0102";
						
			//グループ未指定なら自グループをセットする
			//オペレータがgroup_id < 100の場合100に
			if(userSearchCondition.getGroupID() == 0) {
				// A supplied condition is only given a group when its group ID is 0, and the same
				// floor of 100 is applied.
				int groupId = mLoginUserEntity.getGroupID();
				if(groupId < 100) {
					groupId = 100;
				}
				userSearchCondition.setGroupID(groupId);
			}

		}
		
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
			
		//オペレータがグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲	//かをチェック
		if(mLoginUserEntity.getPrivilegeGroupManager() ==1) {

			// The check is made against the condition's group after any defaulting, so a manager's
			// default search is tested against the manager's own group.
			if( !hmgroup.containsKey(userSearchCondition.getGroupID()) ) {
				throw new CommonException("GRP200");
			}
		}
		
		List<User> userList = new ArrayList<User>();
		
		try {
			//Listにリスト取得メソッドでの戻り値をセット
			userList = ((jp.co.caldabex.nanako.admin.accessor.User) accessor).getListBySelfConn(mLoginUserEntity,userSearchCondition);
			
			logger.debug("userList size : " + userList.size());
			
			// Each row is enriched with its group name and the hierarchy name list from the map,
			// which takes one group lookup per listed user.
			for(int i=0; i< userList.size(); i++){
	
				User mUser = (User)userList.get(i);
					
				Group mGroup = new Group(mUser.getGroupID());
				
				String strGroupName =
					jp.co.caldabex.nanako.admin.accessor.Group.get(mLoginUserEntity,mGroup).getGroupName();
				mUser.setGroupName(strGroupName);

				
				//グループIDの位置からグループ名を決定する。
				logger.debug("groupID : " + mUser.getGroupID());
				mUser.setGroupNameList(mGroup.getGroupNameList(hmgroup, mUser.getGroupID()));
			}
			
			// The success log is written only after every row has been enriched; any failure
			// before it ends in SYS020 without a log entry.
			LogManager.writeOperationLog(
					          2, 
					          new Timestamp(System.currentTimeMillis()),
					          strInfoOrigin,
					          mLoginUserEntity.getLoginIDWithRealm(),
					          Integer.toString(mLoginUserEntity.getGroupID()),
					          strIPAddress,
					          "OA0101",strForLogStatus,"");

						
			return userList;
			
		} catch(ClassCastException castex) {
			logger.warn("Unexpected object for casting to model.User!!");
			throw new CommonException("SYS901");
		} catch(Exception e){
			e.printStackTrace();
			throw new CommonException("SYS020");
		}
	}
	
	
	/**
	 * Listを返すユーザ一覧型取得（検索条件なし）
	 */
	public List userList()
		throws CommonException {
			
		// Equivalent to passing null, so the OS0101 defaults apply.
		return userList(null);
	}

	/*****************************************************
	 * パスワード関連
	 *****************************************************/
		
	/**
	 * 操作ログ出力 例外発生時
	 * 対象ユーザが見つからなかった場合に、操作ログにエラーを書き込む。
	 * 
	 */
	private void writeOperationLogForError(String operation)
		throws CommonException {
		
		// Only "PWReset" (OA0203) and "ChangeForced" (OA0301) map to an action code; any other
		// value leaves the code empty and nothing is logged.
		String strLogAction = "";
		
		//パスワードリセット時
		if(operation.equals("PWReset")) {
			strLogAction = "OA0203";
		//強制ロック変更時
		} else if(operation.equals("ChangeForced")) {
			strLogAction = "OA0301";
		}
		
		if(!strLogAction.equals("")) {
			try {
				//操作ログの出力（失敗ログ）
				LogManager.writeOperationLog(
						 2, 
						 new Timestamp(System.currentTimeMillis()), 
						 strInfoOrigin, 
						 mLoginUserEntity.getLoginIDWithRealm(), 
						 Integer.toString(mLoginUserEntity.getGroupID()), 
						 strIPAddress, 
						 strLogAction, 
						 "OE0401", 
						 "");
			} catch (CommonException ce) {
				ce.printStackTrace();
				throw ce;
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommonException("RDB025");
			}
		}
	}


	/*****************************************************
	 * ユーザ編集(通常編集)の手順
	 *****************************************************/
	
	/**
	 * ユーザ編集準備<br>
	 * 渡されたログイン情報をもとに対象のユーザModel取得<br>
	 * ユーザ情報の取得に対してチェックを行う
	 * @param strUserID　オペレータが指定した編集対象のユーザID（@はLogin名にに必
	 *                   ずしも必要ではない）
	 * @retrun mUser 更新用に編集されたユーザModel
	 */
	private User getUserModel4NormalEdition(String strUserID,
							    	  			int oldGroupID,
							    	  			LinkedHashMap<Integer,Group> hmgroup)
		throws CommonException {
		
		logger.debug("--- getUserModel4NormalEdition ---");
		List<User> userList = null;

		User mUser = new User();
		mUser.setUserID(strUserID);

		//グループ情報のデバッグ出力
		if(logger.isDebugEnabled()){
			logger.debug("--- group hashMap ---");
			for(Integer keyName : hmgroup.keySet()){
				logger.debug("key   : " + keyName);
				logger.debug("value : " + hmgroup.get(keyName).getGroupName());
			}
			logger.debug("---------------------");
		}
		
		try {
			// Old group IDs of 100 or less, including 0 and 100 itself, search the hierarchy. A
			// larger value such as 130 is used as the group directly, without the search.
			if(oldGroupID<=100) {
				//変更無しの場合
				//操作者のグループ権限範囲から検索対象のグループIDを取得
				int[] groupID_Array = Utilities.getGroupIdList(hmgroup);
				
				//グループ権限範囲内で対象ユーザを検索し、
				//一意に特定できなければエラーを返す
				jp.co.caldabex.nanako.admin.bean.User bUser = new jp.co.caldabex.nanako.admin.bean.User(strUserID, groupID_Array);
				
				// Exactly one match gives the group ID. Several matches mean the ID is ambiguous
				// across groups (USR202), and none means not found (USR201).
				if(bUser.size() == 1) {
					mUser.setGroupID(bUser.getInt("GROUP_ID"));
				} else if(bUser.size() > 0) {
					throw new CommonException("USR202");
				} else {
 					throw new CommonException("USR201");
				}
				
			} else {
				//変更有りの場合は同時に渡されたGROUP-IDをセットする。
				mUser.setGroupID(oldGroupID);
			}
		} catch(CommonException ce) {
			// Rethrowing the CommonException unchanged keeps USR201 visible to passwordReset and
			// changeForcedLock, which log a failure for that code.
			throw ce;
		} catch(Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019");
		}

		try {
			 // A second fetch by user ID and the resolved group returns the full model, including
			 // aliases.
			 userList = ((jp.co.caldabex.nanako.admin.accessor.User) accessor).getUserBySelfConn(mUser);
		} catch(Exception e) {
			e.printStackTrace();
			logger.error("User search failed!");
			throw new CommonException("RDB022");
		}

		// An empty result from the second fetch is also reported as USR201.
		if(userList.size() == 0) {
			logger.error("Not found user! : " + strUserID);
			throw new CommonException("USR201");
		}
			
		//完全にuserIDが一致するユーザが取得できるので要素の決め打ちで格納
		mUser = (User)userList.get(0);
		
		logger.debug("loginUser_GroupID : [" + mLoginUserEntity.getGroupID()+"]");
		logger.debug("param_strUserID   : [" + strUserID+"]");
		logger.debug("mUser_getUserID   : [" + mUser.getUserID()+"]");
		logger.debug("mUser_getGroupID  : [" + mUser.getGroupID()+"]");
		return mUser;
	}

	
	/*****************************************************
	 * パスワードリセット
	 *****************************************************/
	/**
	 * パスワードリセット
	 * パスワードを初期化する。<br>
	 * 
	 * @param strUserID ユーザID
	 * @return 新たなパスワード文字列
	 */
	public String passwordReset(String strUserID)
		throws CommonException {
		// Delegates with password return off, so the result is null unless the map path yields an
		// entry.
		return passwordReset(strUserID, false);
	}

	public Map<String, String> passwordReset(User mUser)
			throws CommonException {
			return passwordReset(mUser,false);
		}
	
	
	/**
	 * パスワードリセット
	 * パスワードを初期化する。<br>
	 * 
	 * @param strUserID ユーザID
	 * @return 新たなパスワード文字列
	 */
	public String passwordReset(String strUserID, boolean switchRandomPasswordReturn)
		throws CommonException {
		
		String strPassWord = null;
		Map<String, String> passMap = null;
		
		//グループ情報を格納したhashMapを取得
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
		
		User mUser = null;
		try {
			// Both the lookup and the scope check run inside the try, but only USR201 triggers the
			// failure log entry; GRP200 and USR202 are rethrown without it.
			mUser = getUserModel4NormalEdition(strUserID, 0, hmgroup);

			//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲
			//かをチェック
			if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
				if( !hmgroup.containsKey(mUser.getGroupID()) ) {

					throw new CommonException("GRP200");
				}
			}

		} catch(CommonException ce) {
			if(ce.getErrorCode().equals("USR201")) {
				writeOperationLogForError("PWReset");
			}
			throw ce;
		}
		
		// The target user must have at least one alias, because only the first one is read.
		List<Alias> aliasList = mUser.getAlias();
		Alias mAlias = (Alias)aliasList.get(0);
		
		//先頭のエイリアスのパスワードのみを初期化するため
		//マッピングされたエイリアスリストはクリア
		mUser.doAliasClear();
		// After the clear only the first alias remains, so passwordResetExecute resets just that
		// alias.
		mUser.setAlias(mAlias);
		
		passMap = (HashMap)passwordResetExecute(mUser, switchRandomPasswordReturn);
		// The map is empty when return is off or the password type is not "4", and the method then
		// returns null.
		if(passMap.size()>0){
		strPassWord = (String) passMap.get(mAlias.getLoginID());
		}

		return strPassWord;
	}
	
	/**
	 * パスワードリセット
	 * パスワードを初期化する。<br>
	 * 
	 * @param user ユーザ
	 * @return ログイン名と新たなパスワード文字列のMap
	 */
	public Map<String, String> passwordReset(User user, boolean switchRandomPasswordReturn)
		throws CommonException {
		
		Map<String, String> passMap = null;
		
		//グループ情報を格納したhashMapを取得
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
		
		//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲
		//かをチェック
		if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
			if( !hmgroup.containsKey(user.getGroupID()) ) {

				throw new CommonException("GRP200");
			}
		}
		
		// This overload resets every alias the passed model holds, not just the first.
		passMap = (Map)passwordResetExecute(user, switchRandomPasswordReturn);

		return passMap;
	}

	/**
	 * パスワードリセット
	 * 引数で渡されたユーザModelの各エイリアスについてパスワードの初期化を行う。<br>
	 * パスワード返却が指定され、パスワード種別が"4"の場合は
	 * 初期化後のパスワードをログイン名をキーとしたMapに格納して返す。
	 * @param mUser ユーザモデル
	 */
	private Map<String, String> passwordResetExecute(User mUser, boolean switchRandomPasswordReturn) 
		throws CommonException {

		String strPw = null;
		Map<String, String> pwMap = new HashMap<String, String>();
		
		try {

			//更新前のグループIDを設定
			mUser.setOldGroupID(mUser.getGroupID());
			// The old group ID is set to the current group ID just before this, so the accessor
			// sees the user as not moving groups.
			List<Alias> aliasList = mUser.getAlias();
				Alias mAlias = null;
				
				// Aliases are reset one after another; a failure on a later alias leaves the
				// earlier ones already reset.
				for(int j=0; j < aliasList.size(); j++){
					mAlias = (Alias)aliasList.get(j);
				
				try {
					((jp.co.caldabex.nanako.admin.accessor.User) accessor).resetPassword(mLoginUserEntity,mUser,mAlias);
				} catch(ValidationException validex) {
					// Accessor validation errors are converted to a CommonException that carries
					// the first entry's code.
					validex.first();
					throw new CommonException(validex.getErrorCode(), validex);
				}
				
				if(switchRandomPasswordReturn){
					try {
			            Pwp mPwp = jp.co.caldabex.nanako.admin.accessor.Pwp.get(mUser.getGroupID());
						// Only password type "4" returns a readable password; for other types no
						// entry is added.
						if("4".equals(mPwp.getPassword_type())){
							// Each entry is keyed by the alias login ID, which
							// passwordReset(String, boolean) reads back for the first alias.
							strPw = ((jp.co.caldabex.nanako.admin.accessor.User) accessor).getDeCryptImage(mAlias.getLoginID(),String.valueOf(mUser.getGroupID()));
							pwMap.put(mAlias.getLoginID(), strPw);
						}
					} catch(ValidationException validex) {
						// A ValidationException from the Pwp lookup or the decryption is reported
						// as SYS019.
						throw new CommonException("SYS019");
					}

				}
			}

			logger.debug("map size : "+pwMap.size());
			
			return pwMap;
			
		} catch(ClassCastException castex) {
			
			//実行時例外につき、ロールバックは行わない
			logger.warn("Unexpected object for casting to model.User!!");
			throw new CommonException("SYS901");
		}
}
	
	/*****************************************************
	 * 攻撃ロックキャンセル
	 *****************************************************/
	public void cancelAttackLock(String strUserID)
		throws CommonException {
		
		//グループ情報を格納したhashMapを取得
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
			
		// The target is resolved by ID within the operator's hierarchy before the scope check.
		User mUser = getUserModel4NormalEdition(strUserID, 0, hmgroup);

		//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲
		//かをチェック
		if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
			if( !hmgroup.containsKey(mUser.getGroupID()) ) {
				throw new CommonException("GRP200");
			}
		}
		cancelAttackLockExecute(mUser);
	}

	public void cancelAttackLock(User user)
		throws CommonException {
		
		//グループ情報を格納したhashMapを取得
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();

		//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲
		//かをチェック
		if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
			// The scope check uses the group ID carried by the caller's model, with no lookup.
			if( !hmgroup.containsKey(user.getGroupID()) ) {
				throw new CommonException("GRP200");
			}
		}

		cancelAttackLockExecute(user);
	}

	public void cancelAttackLock()
		throws CommonException {

		User mUser = null;
		// A null target selects the accessor variant that takes only the operator, with no user
		// given.
		cancelAttackLockExecute(mUser);
	}
	
	/**
	 * 攻撃ロック解除の実行
	 *
	 */
	private void cancelAttackLockExecute(User mUser)
		throws CommonException {
		
		try {
			
			try {
				if(mUser != null){
					//アクセッサクラスのルーチン呼び出し
					((jp.co.caldabex.nanako.admin.accessor.User) accessor).cancelAttackLock(mLoginUserEntity, mUser);

				} else {
					//対象ユーザ指定なしで呼び出し
					((jp.co.caldabex.nanako.admin.accessor.User) accessor).cancelAttackLock(mLoginUserEntity);
				}
				
			} catch(ValidationException validex) {
				// The code of the accessor's first validation entry becomes the CommonException
				// code.
				validex.first();
				throw new CommonException(validex.getErrorCode(), validex);
			}
			
		} catch(ClassCastException castex) {
			
			logger.warn("Unexpected object for casting to model.User!!");
			throw new CommonException("SYS901");
		}
	}
	
	
	
	/*****************************************************
	 * 強制ロック状態の変更
	 *****************************************************/
	public void changeForcedLock(String strUserID, int lock_value)
		throws CommonException {
		
		//グループ情報を格納したhashMapを取得
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();
		
		User mUser = null;
		try {
			mUser = getUserModel4NormalEdition(strUserID, 0, hmgroup);
		} catch(CommonException ce) {
			// A not-found target writes an OA0301 failure log before the exception is rethrown.
			if(ce.getErrorCode().equals("USR201")) {
				writeOperationLogForError("ChangeForced");
			}
			throw ce;
		}

		//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲
		//かをチェック
		if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
			if( !hmgroup.containsKey(mUser.getGroupID()) ) {
				throw new CommonException("GRP200");
			}
		}

		changeForcedLockExecute(mUser, lock_value);
	}
	
	public void changeForcedLock(User user, int lock_value)
		throws CommonException {
		 
		//グループ情報を格納したhashMapを取得
		LinkedHashMap<Integer,Group> hmgroup = getGroupMap();

		//操作者がグループ管理者権限を持つ場合、ユーザのグループIDが編集できる範囲
		//かをチェック
		if(mLoginUserEntity.getPrivilegeGroupManager() == 1) {
			if( !hmgroup.containsKey(user.getGroupID()) ) {
				throw new CommonException("GRP200");
			}
		}

		User mUser = null;
		try{
			// The model is re-fetched through the static accessor call, so the lock update works
			// on the stored record rather than on the caller's object.
			mUser =	jp.co.caldabex.nanako.admin.accessor.User.get(mLoginUserEntity,user);
			
			//引数のユーザの強制ロック値を設定
			mUser.setForced(user.getForced());
		} catch(Exception e) {
			e.printStackTrace();
			// Any fetch failure, including a runtime one, is reported as SYS019.
			throw new CommonException("SYS019");
		}
		
		changeForcedLockExecute(mUser, lock_value);
	}
	
	
	/**
	 * 強制ロック状態変更の実行
	 *
	 */
	private void changeForcedLockExecute(User mUser,int lock_value)
		throws CommonException {
		
		try {
			
			// lock_value replaces whatever forced value the model carries before updateLockInfo
			// runs.
			mUser.setForced(lock_value);		
			
			//アクセッサクラスのルーチン呼び出し
			((jp.co.caldabex.nanako.admin.accessor.User) accessor).updateLockInfo(mLoginUserEntity, mUser);
			
		} catch(ValidationException validex) {
			// Every validation entry is logged from the start, and the caller receives only
			// FLC012.
			validex.beforeFirst();
			while(validex.next()) {
				logger.error("Error occuerd at changeForcedLock! : "+validex.getErrorCode()+" : "+validex.getErrorMessage());
			}
			throw new CommonException("FLC012");
			
			
		} catch(ClassCastException castex) {
			
			//実行時例外につき、ロールバックは行わない
			logger.warn("Unexpected object for casting to model.User!!");
			throw new CommonException("SYS901");
		}
	}

	/*****************************************************
	 * アクセッサクラスのインスタンス生成・開放
	 *****************************************************/
	/**
	 *　アクセッサ取得（オーバーライド用）
	 */
	@Override
	protected void getAccessor()
		throws CommonException {
		
		// The accessor is created at most once per controller and is bound to the operator's realm
		// login, group, IP address and origin.
		if(accessor == null){
			try {
				accessor = new jp.co.caldabex.nanako.admin.accessor.User(mLoginUserEntity.getLoginIDWithRealm(), mLoginUserEntity.getGroupID(), strIPAddress, strInfoOrigin);
			} catch(Exception ex) {
				// Any construction failure is reported as SYS019.
				throw new CommonException("SYS019");
			}
		}
	}
	
	

	@Override
	public void destroy() throws CommonException{
		((jp.co.caldabex.nanako.admin.accessor.User) accessor).destroy();
	}
	
	
	/**
	 * 所属グループ情報を格納したHashMap取得（共通）
	 * 
	 * オペレータのグループIDをもとに、階層関係にあるグループを取得
	 * @return 対象のグループを格納したHashMap
	 */
	private LinkedHashMap<Integer,Group> getGroupMap()
		throws CommonException {
		LinkedHashMap<Integer,Group> hmgroup = null;
		
		//グループ情報を格納したHashmapの作成
		try {
			int groupId = mLoginUserEntity.getGroupID();
			// Operators below group 100 build their hierarchy from group 100, the same floor that
			// userList applies.
			if(groupId < 100) {
				groupId = 100;
			}
			logger.debug("groupID : " + groupId);
			
			jp.co.caldabex.nanako.admin.bean.Group bGroup = new jp.co.caldabex.nanako.admin.bean.Group(groupId);
			
			//一覧取得
			hmgroup = bGroup.getGroupModelHierarchyMap();
			
			//オペレータシステム管理者の場合
			if((hmgroup.size() > 0) && (hmgroup.get(new Integer(100)) != null)) {
				//グループIDが1のグループを追加
				logger.debug("operator is Administrator. append groupID 1.");
				// When the hierarchy contains group 100, group 1 is added as well. For example, an
				// operator in group 50 is raised to 100, the map then contains 100, and group 1
				// becomes a valid target for the scope checks.
				bGroup = new jp.co.caldabex.nanako.admin.bean.Group(1);
				hmgroup.put(1,bGroup.get());
			}
			
			logger.debug("groupMap size : " + hmgroup.size());
			
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure while building the map, including in the group beans, becomes SYS019.
			throw new CommonException("SYS019");
		}
		
		return hmgroup;
		
	}
}
