package jp.co.caldabex.nanako.admin.accessor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

/**
 * ユーザー情報を操作（一覧取得／削除／ロック／アンロック／ＣＳＶ読み込み／更新）するためのデータアクセスクラス
 */
public class User extends CommonAccessor {

	private boolean       importFlag         = false;    // CSVインポート？
	private boolean       lockCsvFlag        = false;    // CSVインポート時ロック？

	/**
	 * ユーザー情報を追加するメソッド
	 *
	 * @param loginUser  LoginUserEntity     ログインユーザー情報
	 * @param mUser      User                ユーザー情報
	 * @throws           ValidationException
	 */
	public void add(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.User mUser) throws ValidationException {
		logAction = "OA0401";
		logStatus = "OS0301";

		List aliasList = new ArrayList();
		boolean opeFlg = true;		// TRUE=登録 FALSE=更新

		try {
			// グループ区分の特化処理
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setGroupID(1);
			}
			if(mUser.getPrivilegeSubAudit() == 1) {
				logger.debug("getPrivilegeSubAudit:ON");
				mUser.setGroupID(2);
			}
			if(loginUser.getKind() == 2) {
				mUser.setGroupID(2);
			}
			if(loginUser.getGroupID() > 100) {
				mUser.setGroupID(loginUser.getGroupID());
			}
			// ﾊﾟｽﾜｰﾄﾞﾎﾟﾘｼｰ処理
			doPasswordPolicy(mUser);

			// サブ管理者、サブ監査者に設定を強制する
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setGsbLevel(5);
				mUser.setIsbGroup(1);
			}
			if(mUser.getPrivilegeSubAudit() == 1) {
				logger.debug("getPrivilegeSubAudit:ON");
				mUser.setGsbLevel(5);
				mUser.setIsbGroup(1);
			}
			if(mUser.getPrivilegeGroupManager() == 1) {
				logger.debug("getPrivilegeGroupManager:ON");
				mUser.setPrivilegeAttackLock(1);
				mUser.setPrivilegeDateLock(1);
				mUser.setPrivilegeShowInfo(1);
			}
			// A sub-admin is also made a group manager here. This comes after the group-manager
			// block, which is why the three lock and show privileges are set again directly.
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setPrivilegeGroupManager(1);
				mUser.setPrivilegeAttackLock(1);
				mUser.setPrivilegeDateLock(1);
				mUser.setPrivilegeShowInfo(1);
			}

			// ログインユーザー種別をセット
			mUser.setKind(loginUser.getKind());

			ValidationException validex = new ValidationException();
			ValidationException userEx = mUser.getErrList();
			if(userEx.getErrorSize() > 0) {
				throw userEx;
			}
			// ロックＣＳＶインポート時ロック情報エラーチェック
			if(lockCsvFlag) {
				// Lock information is checked only when the lock CSV import flag is set; ordinary
				// adds skip this check.
				validex = doLockInfoCheck(mUser);
				if(validex.getErrorSize() > 0) {
					throw validex;
				}
			}
			// エラーチェック
			validex = doErrCheck(mUser, opeFlg);
			if(validex.getErrorSize() > 0) {
				throw validex;
			}

			// This runs after all validation, so nothing is recorded for a user that fails the
			// checks.
			super.setPeculiarInfo(mUser.getBirthday(), mUser.getBlood(), mUser.getMail(), String.valueOf(mUser.getInvalidFlag()), mUser.getInputDate());

			// usermasterの挿入
			logger.debug("usermaster insert!! start");
			// The inserts run in this order on one connection, and a failure in any of them rolls
			// all of them back in the catch blocks below. Each create*Query leaves the statement
			// to run in stmtP, and stmtP is closed before the next one is built.
			createUserMasterInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("usermaster insert!! end");

			// user_infoの挿入
			logger.debug("user_info insert!! start");
			createUserInfoInsertQuery(mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("user_info insert!! end");

			// lock_infoの挿入
			logger.debug("lock_info insert!! start");
			createLockInfoInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("lock_info insert!! end");

			// aliasの挿入
			logger.debug("alias insert!! start");
			createAliasInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("alias insert!! end");

			logger.debug("temlate insert!! start");
			// templateの追加
			Template aTemplate = new Template(connNanakoDB, connLogDB, loginUser.getLoginID(), loginUser.getGroupID(), clientIP,infoOrigin);
			logger.debug("temlate new end!!");
			aTemplate.add(loginUser, mUser);
			logger.debug("template insert!! end");

			// With auto-commit on, the mail is sent at once and a mail failure rolls back the
			// whole add. With auto-commit off, the user is queued in sendMailUserAddList and the
			// mail is left to whoever commits later.
			if(autoCommitFlag) {
				// ユーザー新規登録メール送信
				try {
					aliasList = mUser.getAlias();
					// Only the first alias is used for the mail, so the alias list must hold at
					// least one entry; doErrCheck makes the same assumption.
					Alias mAlias = (Alias)aliasList.get(0);
					super.doSendMail(mAlias.getLoginID() , mUser.getGroupID(), 1);
					sendMailUserAddFlg = true;
				} catch(CommonException cx) {
					if(blnTransErr) {
						// When blnTransErr is set, a mail failure is reported as SNM101 with the
						// cause attached, not with the mail error's own code.
						throw new ValidationException("SNM101", cx);
					} else {
						// 通常のエラーログ処理
						cx.printStackTrace();
						throw new ValidationException(cx.getErrorCode());
					}
				} catch(Exception e) {
					e.printStackTrace();
					// This CommonException is thrown from inside the outer try, so the outer
					// handler turns it into a ValidationException("SYS019") and rolls back.
					throw new CommonException("SYS019");
				}
			} else {
				// ユーザー新規登録メール用リスト
				if(sendMailUserAddList == null) {
					sendMailUserAddList = new ArrayList();
				}
				sendMailUserAddList.add(mUser);
				sendMailUserAddFlg = false;
			}

			// 成功
			autoCommitNanakoDB4Success();

			// ログ用LOG_OTHERのセット
			logOther = mUser.getUserID() + Utils.getRealm(Integer.toString(mUser.getGroupID()));

		} catch(CommonException comex) {
			logStatus = "OE0405";
			logger.error("Failed to add user!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
			rollbackNanakoDB4Failed();
			throw new ValidationException(comex.getErrorCode());
		} catch(ValidationException validEx) {
			logStatus = "OE0401";
			rollbackNanakoDB4Failed();
			throw validEx;
		} catch(SQLException sqlex) {
			logStatus = "OE0405";
			logger.error("Failed to add user!! : " + sqlex.getMessage());
			sqlex.printStackTrace();
			rollbackNanakoDB4Failed();
			throw new ValidationException("RDB023");
		} catch(Exception e) {
			rollbackNanakoDB4Failed();
			throw new ValidationException("SYS019");
		} finally {
			// ログ書きこみ(一括インポートの場合個別ログ出力させない)
			if(!importFlag || (!logStatus.equals("OE0405") && !logStatus.equals("OE0401")) ) {
				writeLog();
			}
			// ログDBは常に成功
			autoCommitLogDB4Success();
		}
		// With auto-commit off, the caller owns the commit; this flag marks that uncommitted work
		// is still pending.
		if(!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}
	/**
	 * ユーザー情報を追加するメソッド
	 *
	 * @param loginUser  LoginUserEntity     ログインユーザー情報
	 * @param template   Template            テンプレート情報
	 * @param mUser      User                ユーザー情報
	 * @throws           ValidationException
	 */
	public void add(jp.co.caldabex.nanako.admin.model.LoginUserEntity loginUser,
			jp.co.caldabex.nanako.admin.model.Template template, jp.co.caldabex.nanako.admin.model.User mUser)
			throws ValidationException {
		// The import action code matches the single-argument add. Outside an import, this path
		// logs under its own action code.
		if(importFlag) {
			logAction = "OA0401";
		} else {
			logAction = "OA0102";
		}
		logStatus = "OS0301";

		List aliasList = new ArrayList();
		boolean opeFlg = true;		// TRUE=登録 FALSE=更新

		try {
			// テンプレート情報をセット
			mUser.setForced(template.getForced());
			mUser.setTimeLockStart(template.getTimeLockStart());
			mUser.setTimeLockEnd(template.getTimeLockEnd());
			mUser.setDateLockStart(template.getDateLockStart());
			mUser.setDateLockEnd(template.getDateLockEnd());
			mUser.setWdayLockSun(template.getWdayLockSun());
			mUser.setWdayLockMon(template.getWdayLockMon());
			mUser.setWdayLockTue(template.getWdayLockTue());
			mUser.setWdayLockWed(template.getWdayLockWed());
			mUser.setWdayLockThu(template.getWdayLockThu());
			mUser.setWdayLockFri(template.getWdayLockFri());
			mUser.setWdayLockSat(template.getWdayLockSat());
			mUser.setAttackFlag(template.getAttackFlag());
			mUser.setAttackNum(template.getAttackNum());
			mUser.setAlert(template.getAlert());
			mUser.setAttackLock(template.getAttackLock());
			mUser.setAccessFlag(template.getAccessFlag());
			mUser.setAccessNum(template.getAccessNum());
			mUser.setConfirmationTimes(template.getConfirmationTimes());
			// The invalid flag also comes from the template, and setPeculiarInfo below records
			// that value.
			mUser.setInvalidFlag(template.getInvalidFlag());

			// グループ区分の特化処理
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setGroupID(1);
			}
			if(mUser.getPrivilegeSubAudit() == 1) {
				logger.debug("getPrivilegeSubAudit:ON");
				mUser.setGroupID(2);
			}
			if(loginUser.getKind() == 2) {
				mUser.setGroupID(2);
			}
			if(loginUser.getGroupID() > 100) {
				mUser.setGroupID(loginUser.getGroupID());
			}
			// ﾊﾟｽﾜｰﾄﾞﾎﾟﾘｼｰ処理
			doPasswordPolicy(mUser);

			// サブ管理者、サブ監査者に設定を強制する
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setGsbLevel(5);
				mUser.setIsbGroup(1);
			}
			if(mUser.getPrivilegeSubAudit() == 1) {
				logger.debug("getPrivilegeSubAudit:ON");
				mUser.setGsbLevel(5);
				mUser.setIsbGroup(1);
			}
			if(mUser.getPrivilegeGroupManager() == 1) {
				logger.debug("getPrivilegeGroupManager:ON");
				mUser.setPrivilegeAttackLock(1);
				mUser.setPrivilegeDateLock(1);
				mUser.setPrivilegeShowInfo(1);
			}
			if(mUser.getPrivilegeSubAdmin() == 1) {
				logger.debug("getPrivilegeSubAdmin:ON");
				mUser.setPrivilegeGroupManager(1);
				mUser.setPrivilegeAttackLock(1);
				mUser.setPrivilegeDateLock(1);
				mUser.setPrivilegeShowInfo(1);
			}

			// ログインユーザー種別をセット
			mUser.setKind(loginUser.getKind());

			ValidationException validex = new ValidationException();
			ValidationException userEx = mUser.getErrList();
			if(userEx.getErrorSize() > 0) {
				throw userEx;
			}
			// エラーチェック
			validex = doErrCheck(mUser, opeFlg);
			if(validex.getErrorSize() > 0) {
				throw validex;
			}

			super.setPeculiarInfo(mUser.getBirthday(), mUser.getBlood(), mUser.getMail(), String.valueOf(mUser.getInvalidFlag()), mUser.getInputDate());

			// usermasterの挿入
			logger.debug("usermaster insert!! start");
			createUserMasterInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("usermaster insert!! end");

			// user_infoの挿入
			logger.debug("user_info insert!! start");
			createUserInfoInsertQuery(mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("user_info insert!! end");

			// lock_infoの挿入
			logger.debug("lock_info insert!! start");
			createLockInfoInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("lock_info insert!! end");

			// aliasの挿入
			logger.debug("alias insert!! start");
			createAliasInsertQuery(loginUser, mUser);
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated > " + NumOfUpdated);
			stmtP.close();
			logger.debug("alias insert!! end");

			logger.debug("temlate insert!! start");
			// templateの追加
			Template aTemplate = new Template(connNanakoDB, connLogDB, loginUser.getLoginID(), loginUser.getGroupID(), clientIP,infoOrigin);
			logger.debug("temlate new end!!");
			aTemplate.add(loginUser, mUser);
			logger.debug("template insert!! end");

			if(autoCommitFlag) {
				// ユーザー新規登録メール送信
				try {
					aliasList = mUser.getAlias();
					Alias mAlias = (Alias)aliasList.get(0);
					super.doSendMail(mAlias.getLoginID() , mUser.getGroupID(), 1);
					sendMailUserAddFlg = true;
				} catch(CommonException cx) {
					if(blnTransErr) {
						throw new ValidationException("SNM101", cx);
					} else {
						// 通常のエラーログ処理
						cx.printStackTrace();
						throw new ValidationException(cx.getErrorCode());
					}
				} catch(Exception e) {
					e.printStackTrace();
					throw new CommonException("SYS019");
				}
			} else {
				// ユーザー新規登録メール用リスト
				if(sendMailUserAddList == null) {
					sendMailUserAddList = new ArrayList();
				}
				sendMailUserAddList.add(mUser);
				sendMailUserAddFlg = false;
			}

			// 成功
			autoCommitNanakoDB4Success();

			// ログ用LOG_OTHERのセット
			logOther = mUser.getUserID() + Utils.getRealm(Integer.toString(mUser.getGroupID()));

		} catch(CommonException comex) {
			logStatus = "OE0405";
			logger.error("Failed to add user!! : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
			rollbackNanakoDB4Failed();
			throw new ValidationException(comex.getErrorCode());
		} catch(ValidationException validEx) {
			logStatus = "OE0401";
			rollbackNanakoDB4Failed();
			throw validEx;
		} catch(SQLException sqlex) {
			logStatus = "OE0405";
			logger.error("Failed to add user!! : " + sqlex.getMessage());
			sqlex.printStackTrace();
			rollbackNanakoDB4Failed();
			throw new ValidationException("RDB023");
		} catch(Exception e) {
			rollbackNanakoDB4Failed();
			throw new ValidationException("SYS019");
		} finally {
			// ログ書きこみ(一括インポートの場合個別ログ出力させない)
			if(!importFlag || (!logStatus.equals("OE0405") && !logStatus.equals("OE0401")) ) {
				writeLog();
			}
			// ログDBは常に成功
			autoCommitLogDB4Success();
		}
		if(!autoCommitFlag) {
			tracsactionStatus = true;
		}
	}

	/**
	 * ユーザー情報をエラーチェックするメソッド
	 *
	 * @param mUser    User                ユーザー情報
	 * @param opeFlg   boolean             TRUE=登録 FALSE=更新
	 * @return         ValidationException エラーリスト
	 */
	private ValidationException doErrCheck(jp.co.caldabex.nanako.admin.model.User mUser, boolean opeFlg) {
		logger.info("accessor.User.doErrorCheck():START!");

		ValidationException validex = new ValidationException();
		jp.co.caldabex.nanako.admin.bean.User bUser = null;
		jp.co.caldabex.nanako.admin.bean.Alias bAlias = null;
		jp.co.caldabex.nanako.admin.bean.Group bGroup = null;
		String strQuery = "";

		// エイリアスのメソッド対応
		String  loginID	= ((Alias)((ArrayList)mUser.getAlias()).get(0)).getLoginID();
		int		method	= ((Alias)((ArrayList)mUser.getAlias()).get(0)).getMethod();

		logger.debug("エラーコード接続文字列 = 【" + strAspMode + "】 ---------------------->>");

		try {
			// メール入力チェック
			// 権限のあるユーザーの場合は必須
			if(mUser.getPrivilegeGroupManager() == 1 || mUser.getPrivilegeSubAdmin() == 1 || mUser.getPrivilegeSubAudit() == 1) {

				if(ParameterCheck.isNullOrEmpty(mUser.getMail())) {
					validex.setErrorList("USR003");
				}
			}
			// エイリアス入力チェック
			if(opeFlg) {
				// ログインIDエラーチェック
				if(ParameterCheck.isNullOrEmpty(loginID)) {
					validex.setErrorList("ALS001");
				} else {
					if(!ParameterCheck.checkBytesLenString(loginID, 64)) {
						validex.setErrorList("ALS011");
					}
					if(!ParameterCheck.checkUserID(loginID)) {
						validex.setErrorList("ALS021");
					}
				}
				// メソッドエラーチェック
				if(method == 0) {
					validex.setErrorList("ALS002");
				} else {
					if(!ParameterCheck.checkMethod(String.valueOf(method))) {
						validex.setErrorList("ALS022");
					}
				}
			}

			// 認証方式エラーチェック
			validex = doPwdTypeCheck(mUser, validex);

			if(opeFlg) {
				// ユーザーID・ログインIDの重複チェック（登録時）
				if("ON".equals(ServerLicense.isSerialCodeASPMode())) {
					// In ASP mode, duplicates are searched only within the target group's scope,
					// as built by makeWhereString. Outside ASP mode the search covers all users.
					bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()), "dummy");
					if(mUser.getGroupID() <= 100) {
						bUser.beforeFirst();
					}
					if(bUser.size() != 0) {
						validex.setErrorList("USR031");
					}
					bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(loginID, Utils.makeWhereString(mUser.getGroupID()));
					if(mUser.getGroupID() <= 100) {
						bUser.beforeFirst();
					}
					if(bAlias.size() != 0) {
						validex.setErrorList("ALS031");
					}

				} else {
					bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), "dmy");
					if(bUser.size() != 0) {
						validex.setErrorList("USR031");
					}
					bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(loginID);
					if(bAlias.size() != 0) {
						validex.setErrorList("ALS031");
					}
				}

				// サブ管理者・サブ監査者を除いた一般ユーザー登録許容数を得る
				int iUserMax = ServerLicense.getAuthenticationCode();

				strQuery  = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG != '1') and (ADMIN != '1' and AUDIT != '1')";

				bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);
				bUser.first();
				// サブ管理者・サブ監査者を除いたユーザー数が登録許容数以上の場合エラー
				if(bUser.getInt("CNT") >= iUserMax) {
					validex.setErrorList("USR101");
				}

			}

			// 更新時のユーザー存在チェック・グループ変更時の重複チェック
			if(!opeFlg) {
				// 指定されたユーザーID・旧グループIDのユーザーが存在するかチェック
				bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getOldGroupID()), "dummy");
				if(bUser.size() == 0) {
					validex.setErrorList("USR201");
				}
				if("ON".equals(ServerLicense.isSerialCodeASPMode())) {
					// グループの所属が変更されている場合に、新グループに所属するユーザーに重複したユーザーがいればエラー
					if((mUser.getOldGroupID() != mUser.getGroupID()) && (mUser.getGroupID() > 100 || mUser.getOldGroupID() > 100)) {
						bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, mUser.getUserID(), Utils.makeWhereString(mUser.getGroupID()), "dummy");
						if(bUser.size() != 0) {
							validex.setErrorList("USR044");
						}
						bAlias = new jp.co.caldabex.nanako.admin.bean.Alias(mUser.getUserID(), Utils.makeWhereString(mUser.getOldGroupID()), "dummy");
						bAlias.beforeFirst();
						// It stops at the first login ID that clashes, so ALS044 is added at most
						// once.
						while(bAlias.next()) {
							String aliasLoginID = bAlias.getString("LOGIN_ID");
							jp.co.caldabex.nanako.admin.bean.Alias b2Alias = new jp.co.caldabex.nanako.admin.bean.Alias(aliasLoginID, Utils.makeWhereString(mUser.getGroupID()));
							if(b2Alias.size() != 0) {
								validex.setErrorList("ALS044");
								break;
							}
						}
					}
				}
			}

			// ライセンス数の確認
			if(mUser.getGroupID() > 100) {
				// ｸﾞﾙｰﾌﾟIDの存在確認
				bGroup = new jp.co.caldabex.nanako.admin.bean.Group(connNanakoDB, String.valueOf(mUser.getGroupID()),"dmy");
				if(bGroup.size() == 0) {
					validex.setErrorList("USR024" + strAspMode);
				} else {
					// 所属グループのユーザー拡張許容数を取得
					bGroup.first();
					// 所属グループのユーザ数を取得
					strQuery = "select count(USER_ID) as CNT from usermaster where (DELETE_FLAG != '1') and (GROUP_ID = " + mUser.getGroupID() +")";
					bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);
					bUser.first();
					int cnt = bUser.getInt("CNT");

					// A MAX_USER of 0 means no cap. A full group is an error only when the user is
					// moving into it, so updates within the same group still pass.
					if(bGroup.getInt("MAX_USER") != 0) {
						// グループ内ユーザーが上限に達している場合エラー
						if(cnt >= bGroup.getInt("MAX_USER")) {
							if(mUser.getOldGroupID() != mUser.getGroupID()) {
								validex.setErrorList("USR102" + strAspMode);
							}
						}
					}
				}
			}
			// 管理者・監査者ユーザーのチェック（変更時のみ）
			if(!opeFlg) {
				strQuery  = "select USER_ID from usermaster where (DELETE_FLAG != '1')";
				// The user ID is escaped with SQLEscape before it is built into the query.
				strQuery += " and ((ADMIN = '1') or (AUDIT = '1')) and (USER_ID = '" + Utilities.SQLEscape(mUser.getUserID()) + "') " + Utils.makeWhereString(mUser.getOldGroupID());
				bUser = new jp.co.caldabex.nanako.admin.bean.User(connNanakoDB, strQuery);
				if(bUser.size() != 0) {
					validex.setErrorList("USR041");
				}
			}

			// グループ管理者で「サブ管理者」にチェックが入っていないのにグループIDが100の場合エラー
			if(mUser.getPrivilegeGroupManager() == 1 && !(mUser.getPrivilegeSubAdmin() == 1)) {
				// Group 100 is rejected for a group manager unless the user is also a sub-admin.
				if(mUser.getGroupID() == 100) {
					validex.setErrorList("USR051" + strAspMode);
				}
			}
		} catch(SQLException ex) {
			ex.printStackTrace();
			logger.error("Failed to extracting groupmanager(total)!! : " + ex.getMessage());
			validex.setErrorList("RDB022");
		} catch(Exception ex) {
			ex.printStackTrace();
			logger.error("Failed to extracting groupmanager(total)!! : " + ex.getMessage());
			validex.setErrorList("SYS020");
		}
		return validex;
	}

}
