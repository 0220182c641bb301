/*
 * Exports user accounts from the administration database to a file, as a command-line tool that
 * main drives in a fixed order: the constructor reads settings and checks privileges, doExecute
 * queries users, and outputUserList writes the file. init fills fields from system properties,
 * sets the login user context and loads the group hierarchy map and realm separator. doExecute
 * then relies on those fields to build the search and to record the current date, time and
 * weekday. outputUserList writes either a plain list of login IDs, in attack-lock mode, or a CSV
 * whose optional column blocks are switched by the option flags. Outcomes become process exit
 * codes.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.SetupInfoDealer;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.admin.model.UserSearchCondition;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * ユーザー一覧出力コマンド<BR>
 */
public class CmdUserList extends CommonController implements CmdAdminInterface {
	/**
	 * Static so that main and the instance methods share one logger; init assigns it again with
	 * the same name.
	 */
	private static Logger logger = Logger.getLogger(CmdUserList.class.getName());

	/** IPアドレス */
	private String ipAddress = "127.0.0.1";

	/** 出力リスト文字コード設定変数 */
	private String encodeType = "EUC_JP";

	/** 項目制限 */
	private String optionPW = "0";
	/**
	 * Each option flag is on only when its value is exactly "1"; any other value set through the
	 * system property counts as off.
	 */
	private String optionLock = "0";
	private String optionAccess = "0";
	private String optionHierarchy = "0";
	private String filePath;
	private String optionAtkLckLst = "0";

	/** ユーザーサーチリスト */
	private List<User> usrSrchList;

	/** 全グループ情報 */
	private LinkedHashMap<Integer, Group> mapGroup;

	/** マスタデータ */
	private String realmSeparator = null;
	/**
	 * Group label read from the message bundle; it prefixes the group-name CSV header column.
	 */
	private String mdGrName;

	// 日付/時刻
	private String crtDate;
	/**
	 * Filled by doExecute as "yyyy/MM/dd" and "HH:mm:ss", zero-padded, and passed to the user
	 * lock-state checks in outputUserList.
	 */
	private String crtTime;
	private String crtWday;

	/**
	 * 出力マーク・ユーザーリスト出力処理 終了コード
	 */
	private static final String PROGRESS_MARK = ".";
	/**
	 * Marks written into lock-state and setting cells of the CSV.
	 */
	private static final String CSV_ON_MARK = "○";
	private static final String CSV_OFF_MARK = "-";
	private static final String CSV_VALID_MARK = "有効";
	private static final String CSV_INVALID_MARK = "無効";
	/**
	 * Process exit codes set by main: 0 on success, 2 when the privilege check fails with MNG300,
	 * 1 for every other failure.
	 */
	private static final int PROC_COMPLETE = 0;
	private static final int PROC_ERROR_1 = 1;
	private static final int PROC_ERROR_2 = 2;

	/** 項目数 */
	private static final int PARAM_COUNT_NORMAL = 11;	// 出力項目(基本項目)：[階層化表示]項目未選択時
	/**
	 * Fixed columns per row: UserID, privilege, LoginID, last login, group name, name, employee
	 * number, post, belong, GSB level and ISB group make 11. Hierarchy mode drops the group-name
	 * column, leaving 10.
	 */
	private static final int PARAM_COUNT_HIERARCHY = 10;	// 出力項目(基本項目)：[階層化表示]項目選択時
	/**
	 * Must match the 16 group-name header columns; hierarchy rows are padded with blanks up to
	 * this count.
	 */
	private static final int MAX_GROUP_LEVEL = 16;			// グループ階層数

	/**
	 * init must run before isPrivilege, because isPrivilege reads mLoginUserEntity, which init
	 * sets. Failures are logged and rethrown unchanged, so main sees the original error code.
	 */
	public CmdUserList() throws CommonException, Exception {

		try {
			//Environment環境初期設定
			this.init();
			//権限チェック
			this.isPrivilege("CmdUserList");
		} catch (CommonException ex) {
			logger.error("Initialize Error! : CommonException occuerd.");
			throw ex;
		} catch (Exception ex) {
			logger.error("Initialize Error! : Exception occuerd.");
			throw ex;
		}
	}

	/**
	 * Runs construction, query and output in that order. Any exception stops the later steps, and
	 * the process exits with the code chosen below.
	 */
	public static void main(String[] args) {

		// Starts as the generic error code, so every failure path that does not reassign it exits
		// with 1.
		int exitCode = PROC_ERROR_1;

		try {
			CmdUserList cul = new CmdUserList();

			cul.doExecute();

			cul.outputUserList();

			// 完了
			exitCode = PROC_COMPLETE;

		} catch (ArrayIndexOutOfBoundsException ex) {
			logger.error("Parameter error!");
			ex.printStackTrace();

		} catch (CommonException ex) {
			// A failed privilege check exits with 2 and is not logged. Other CommonExceptions keep
			// exit code 1.
			if (ex.getErrorCode().equals("MNG300")) {
				exitCode = PROC_ERROR_2;
			} else {
				logger.error(ex.getErrorCode()+" : "+ex.getErrorMessage());
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			logger.error("Unexpected error! : " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				// Releases the shared database connection on every path, before the process exits.
				ConnectionManager.getInstance().release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.exit(exitCode);

	}

	/**
	 * 初期情報処理<BR>
	 *
	 * @throws Exception 初期処理で予期せぬエラーが発生した場合
	 */
	private void init() throws CommonException, Exception {

		// Reassigns the static logger, so that instance methods can rely on it even on this path.
		logger = Logger.getLogger(CmdUserList.class.getName());

		// 管理者IDの取得
		String adminLoginId = System.getProperty("administrator_loginid");
		logger.info("adminLoginId = " + adminLoginId);
		// A missing or empty required property aborts start-up with SYS042. The same rule is
		// applied below to list_file and ip_address.
		if (adminLoginId == null || adminLoginId.equals("")) {
			logger.error("administrator_loginid is null");
			throw new CommonException("SYS042");
		}

		// 管理者GroupIDの取得
		int adminGroupId = -1;
		try {
			// Integer.parseInt throws NumberFormatException on a null argument as well as on text
			// that is not a number, so a missing property also ends in SYS042.
			adminGroupId = Integer.parseInt(System
					.getProperty("administrator_groupid"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			logger.error("administrator_groupid is null or not number");
			throw new CommonException("SYS042");
		}
		logger.info("adminGroupId = " + adminGroupId);

		// 言語設定の取得
		String  locale = "";
		logger.info("locale = " + locale);

		// 出力一覧情報ファイル名の取得
		filePath = System.getProperty("list_file");
		logger.info("filePath = " + filePath);
		if (filePath == null || filePath.equals("")) {
			logger.error("list_file is null");
			throw new CommonException("SYS042");
		}

		// IPアドレス設定の取得
		ipAddress = System.getProperty("ip_address");
		logger.info("ipAddress = " + ipAddress);
		if (ipAddress == null || ipAddress.equals("")) {
			logger.error("ip_address is null");
			throw new CommonException("SYS042");
		}

		// 設定情報エンコードの設定
		if (System.getProperty("csv_encode") != null) {
			encodeType = System.getProperty("csv_encode");
		}
		logger.info("encodeType = " + encodeType);

		// 項目制限[パスワード関連]の判定
		if (System.getProperty("option_pw") != null) {
			optionPW = System.getProperty("option_pw");
		}
		logger.info("optionPW = " + optionPW);

		// 項目制限[ロック関連]の判定
		if (System.getProperty("option_lock") != null) {
			optionLock = System.getProperty("option_lock");
		}
		logger.info("optionLock = " + optionLock);

		// 項目制限[アクセス許可関連]の判定
		if (System.getProperty("option_access") != null) {
			optionAccess = System.getProperty("option_access");
		}
		logger.info("optionAccess = " + optionAccess);

		// [アタックロックリスト出力]の判定
		if (System.getProperty("option_atklcklst") != null) {
			optionAtkLckLst = System.getProperty("option_atklcklst");
		}
		logger.info("optionAtkLckLst = " + optionAtkLckLst);

		// 項目制限[階層化表示]の判定
		if (System.getProperty("option_hierarchy") != null) {
			optionHierarchy = System.getProperty("option_hierarchy");
		}

		// {@link LoginUserEntity}の設定
		mLoginUserEntity = LoginUserEntity.get(adminGroupId, adminLoginId);

		// マスタデータよりの抽出
		getMasterData();

		// グループデフォルト名の取得処理(CSVヘッダのグループ名カラムに使用)
		MessageBundle bundle = new MessageBundle("monitor/group", locale);
		// Used only for the CSV header text.
		mdGrName = bundle.getMessage("NOMAL_GROUP_NAME");

		logger.debug("===== Initialize finish =====");

	}

	/**
	 * 実行処理<BR>
	 *
	 * @throws CommonException
	 */
	private void doExecute() throws CommonException {

		try {
			// 現在日付(y/m/d)時刻(h:i:s)の取得
			// ロック判定に使用する
		     java.util.Calendar cal = java.util.Calendar.getInstance();
		     String y = String.valueOf(cal.get(java.util.Calendar.YEAR));
		     String m = String.valueOf(cal.get(java.util.Calendar.MONTH) + 1);
		     if(m.length()==1) {
		    	 m = "0"+String.valueOf(cal.get(java.util.Calendar.MONTH) + 1);
		     }
		     String d = String.valueOf(cal.get(java.util.Calendar.DAY_OF_MONTH));
		     if(d.length()==1) {
		    	 d = "0"+String.valueOf(cal.get(java.util.Calendar.DAY_OF_MONTH));
		     }
		     String h = String.valueOf(cal.get(java.util.Calendar.HOUR_OF_DAY));
		     if(h.length()==1) {
		    	 h = "0"+String.valueOf(cal.get(java.util.Calendar.HOUR_OF_DAY));
		     }
		     String i = String.valueOf(cal.get(java.util.Calendar.MINUTE));
		     if(i.length()==1) {
		    	 i = "0"+String.valueOf(cal.get(java.util.Calendar.MINUTE));
		     }
		     String s = String.valueOf(cal.get(java.util.Calendar.SECOND));
		     if(s.length()==1) {
		    	 s = "0"+String.valueOf(cal.get(java.util.Calendar.SECOND));
		     }
		     crtDate = y + "/" + m + "/" + d;
		     crtTime = h + ":" + i + ":" + s;
		     // 曜日(1:日～7:土)
		     crtWday = Integer.toString(cal.get(Calendar.DAY_OF_WEEK));

			// Stays null when the group map is empty; otherwise it holds every group ID in the
			// map's key order.
			int[] groupIdList = null;
			if(mapGroup.size() > 0){
			    groupIdList = new int[mapGroup.size()];
			    int index = 0;
			    for(Integer id: mapGroup.keySet()){

			        groupIdList[index++] = id;
			    }
			}


			// ユーザー情報の取得
			// ログインユーザのグループIDが1または0の場合はグループIDを100にする
			// それ以外はそのままグループIDセット
			UserSearchCondition usc = new UserSearchCondition();
			// Login group IDs 0 and 1 are searched as group 100, the same substitution
			// getMasterData makes when loading groups.
			int groupId = (mLoginUserEntity.getGroupID() != 1 && mLoginUserEntity.getGroupID() != 0) ? mLoginUserEntity.getGroupID() : 100;

			usc.setGroupID(groupId);

			// The user-group restriction is switched on only when groups were loaded.
			if (mapGroup.size() > 0) {
				usc.setSwitch_user_group(true);
			}
			usc.setGroupIdList(groupIdList);
			usc.setSwitch_all_group(true);

			// In attack-lock mode the search is narrowed with the attack-lock condition, and the
			// output is only login IDs.
			if (optionAtkLckLst.equals("1")) {
				usc.setLock_Attack("1");
			}

			usrSrchList = jp.co.caldabex.nanako.admin.accessor.User
					.getList(mLoginUserEntity, usc);

		} catch (SQLException ex) {
			logger.error(ipAddress + "," + ex.getMessage() + ","
					+ ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020", ex);
		} catch(OutOfMemoryError om) {
			om.printStackTrace();
			throw new CommonException("SYS024");
		}

	}

	/**
	 * ユーザーリストの出力する<BR>
	 *
	 * @throws CommonException
	 */
	private void outputUserList() throws CommonException {

		BufferedWriter bw = null;

		// Attack-lock mode writes one line per user holding only the joined login IDs, with no
		// header.
		if(optionAtkLckLst.equals("1")){
			try {

				// FileOutputStream creates or truncates the file. An unsupported encoding name
				// raises an IOException and is reported as CMD001.
				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(filePath), encodeType));

				// With no users the file is still created but left empty.
				if (usrSrchList.size() != 0) {
					for (User usr : usrSrchList) {

						String strParam = null;

						// 現在有効なエイリアス
						StringBuilder loginBldr = new StringBuilder();
						List<Alias> aliasList = usr.getAlias();
						// Joins every alias of the user with spaces. Each alias gets the separator
						// and the full realm of the user's group appended, unless that group is
						// absent from the map or has no realm. For example, aliases a and b with
						// realm r give "a<sep>r b<sep>r" once trim drops the last space.
						for (int j = 0; j < aliasList.size(); j++) {
							Alias mAlias = aliasList.get(j);

							loginBldr.append(mAlias.getLoginID());
							// レルム情報が無い場合レルム区切り記号は付けない
							String realm = ((mapGroup.get(usr.getGroupID())==null) ? null : mapGroup.get(usr.getGroupID()).getFullRealm());
							if( !ParameterCheck.isNullOrEmpty(realm) ){
								loginBldr.append(realmSeparator);
								loginBldr.append(realm);
							}

							loginBldr.append(" ");
						}

						strParam = loginBldr.toString().trim();

						// バッファ出力
						this.outputAnyBuffer(bw, strParam);
					}
				}
			} catch (IOException e) {
				logger.error("File open error as write! : " + filePath);
				throw new CommonException("CMD001", e);
			} finally {

				// The writer is closed whatever happened. A close failure is raised as CMD002.
				if (bw != null) {
					try {
						bw.close();
						bw = null;
					} catch (IOException e) {
						logger.error("File close error as write! : "
								+ e.getMessage());
						throw new CommonException("CMD002", e);
					}
				}
			}

		} else {

			/**
			 * ＣＳＶヘッダ
			 */
			StringBuffer sbCSVHeader = new StringBuffer();
			// Column order here must match the order in which the row is filled below. The
			// group-name column is left out in hierarchy mode, matching PARAM_COUNT_HIERARCHY.
			sbCSVHeader.append("UserID,権限,LoginID,最終ログイン日時,");
			if(!optionHierarchy.equals("1")){
				sbCSVHeader.append(mdGrName + "名,");
			}
			sbCSVHeader.append("氏名,社員番号,部署,所属,GSBアクセスレベル,ISBアクセスグループ");

			// 全種ロック制限項目選択
			if (optionPW.equals("1")) {
				sbCSVHeader.append(",パスワード有効期限");
			}
			if (optionLock.equals("1")) {
				sbCSVHeader.append(",強制ロック状態,時間ロック状態,日付ロック状態,曜日ロック状態,アタックロック状態,認証回数オーバーロック状態");
			}
			if (optionAccess.equals("1")) {
				sbCSVHeader.append(",時間ロック：開始時間,時間ロック：終了時間,日付ロック：開始日,日付ロック：終了日,曜日ロック,アタックロック：設定,アタックロック：失敗可能回数,アタックロック：アラート通知,"
						+ "認証回数ロック：設定,認証回数ロック：認証可能回数,認証回数ロック：現在認証回数,ユーザ状態");
			}

			// 階層表示項目
			if(optionHierarchy.equals("1")){
				sbCSVHeader.append(",グループ名１,グループ名２,グループ名３,グループ名４,グループ名５,グループ名６,グループ名７,グループ名８,グループ名９,グループ名１０,"
						+ "グループ名１１,グループ名１２,グループ名１３,グループ名１４,グループ名１５,グループ名１６");
			}

			String strCSVHeader = new String(sbCSVHeader);

			try {

				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(filePath), encodeType));

				// The header is written only when there is at least one user, so an empty result
				// yields an empty file.
				if (usrSrchList.size() != 0) {

					this.outputAnyBuffer(bw, strCSVHeader);
					for (User usr : usrSrchList) {

						int paramIndex = 0;
						String temp = null;
						CSVFormatter csvf = new CSVFormatter();

						// 項目数別の配列確保
						int paramCount = optionHierarchy.equals("1") ? PARAM_COUNT_HIERARCHY : PARAM_COUNT_NORMAL;

						// 項目制限による配列確保はしない(空欄用項目が存在する為)
						String strParam[] = new String[paramCount];

						// ユーザID
						strParam[paramIndex++] = usr.getUserID();
						// 権限
						boolean privAD = (usr.getPrivilegeSubAdmin() == 1 ? true
								: false);
						boolean privGM = (usr.getPrivilegeGroupManager() == 1 ? true
								: false);
						boolean privAU = (usr.getPrivilegeSubAudit() == 1 ? true
								: false);

						// Only one privilege is shown, with precedence AD, then GM, then AU; a
						// user with none gets an empty cell.
						if (privAD) {
							strParam[paramIndex++] = "AD";
						} else if (privGM) {
							strParam[paramIndex++] = "GM";
						} else if (privAU) {
							strParam[paramIndex++] = "AU";
						} else {
							strParam[paramIndex++] = "";
						}

						// 現在有効なエイリアス
						StringBuilder loginBldr = new StringBuilder();
						List<Alias> aliasList = usr.getAlias();
						for (int j = 0; j < aliasList.size(); j++) {
							Alias mAlias = aliasList.get(j);

							loginBldr.append(mAlias.getLoginID());
							// レルム情報が無い場合レルム区切り記号は付けない
							String realm = ((mapGroup.get(usr.getGroupID())==null) ? null : mapGroup.get(usr.getGroupID()).getFullRealm());
							if( !ParameterCheck.isNullOrEmpty(realm) ){
								loginBldr.append(realmSeparator);
								loginBldr.append(realm);
							}

							loginBldr.append(" ");
						}
						strParam[paramIndex++] = loginBldr.toString().trim();

						// 最終ログイン日時設定
						strParam[paramIndex++] = usr.getLastLoginDate();

						// グループ名
						if(!optionHierarchy.equals("1")){
							// A group name is shown only for group IDs above 100 that exist in the
							// map; IDs 100 and below give an empty cell.
							if (usr.getGroupID() > 100
									&& mapGroup.get(usr.getGroupID()) != null) {
								strParam[paramIndex++] = mapGroup.get(
										usr.getGroupID()).getGroupName();
							} else {
								strParam[paramIndex++] = "";
							}
						}

						// 氏名
						strParam[paramIndex++] = usr.getName();
						// 社員番号
						strParam[paramIndex++] = usr.getEmployeeNum();
						// 部署
						strParam[paramIndex++] = usr.getPost();
						// 所属
						strParam[paramIndex++] = usr.getBelong();

						// GSBレベル、ISBグループの設定(管理者権限・看視者権限以外)
						if (privAD || privAU) {
							strParam[paramIndex++] = "";
							strParam[paramIndex++] = "";
						} else {
							strParam[paramIndex++] = Integer
									.toString(usr.getGsbLevel());
							strParam[paramIndex++] = Integer
									.toString(usr.getIsbGroup());
						}

						// ユーザ基本情報(共通)
						for (int j = 0; j < paramCount; j++) {
							if (strParam[j] != null) {
								temp = strParam[j];
								csvf.addItem(temp);
							} else {
								// nullの場合は空文字を出力する
								csvf.addItem("");
							}
						}

						// パスワード制限：有効期限
						if (optionPW.equals("1")) {
							csvf.addItem(usr.getValidTermYMD());
						}

						// 全ロック状態出力(制限値設定付きの項目)
						if (optionLock.equals("1")) {
							// 強制ロック状態
							csvf.addItem(usr.getForced() == 1 ? CSV_ON_MARK : CSV_OFF_MARK);
							// 時間ロック判定
							csvf.addItem(usr.getCurrentTimeLockState(crtTime) ? CSV_ON_MARK: CSV_OFF_MARK);
							// 日付ロック判定
							csvf.addItem(usr.getCurrentDateLockState(crtDate) ? CSV_ON_MARK: CSV_OFF_MARK);
							// 曜日ロック判定
							csvf.addItem(usr.getCurrentWdayLockState(crtWday) ? CSV_ON_MARK: CSV_OFF_MARK);
							// アタックロック判定
							csvf.addItem(usr.getAttackLock() == 1 ? CSV_ON_MARK : CSV_OFF_MARK);
							// 認証回数オーバーロック判定
							csvf.addItem((usr.getAccessFlag() == 1 && usr.getAccessNum() == usr.getConfirmationTimes()) ? CSV_ON_MARK : CSV_OFF_MARK);
						}

						// アクセス制限項目出力
						if (optionAccess.equals("1")) {
							csvf.addItem(nullConv(usr.getTimeLockStart()));
							csvf.addItem(nullConv(usr.getTimeLockEnd()));
							csvf.addItem(nullConv(usr.getDateLockStart()));
							csvf.addItem(nullConv(usr.getDateLockEnd()));
							csvf.addItem(nullConv(usr.getWdayLock()));
							csvf.addItem(usr.getAttackFlag() == 1 ? CSV_VALID_MARK: CSV_INVALID_MARK);
							csvf.addItem(Integer.toString(usr.getAttackNum()));
							csvf.addItem(usr.getAlert() == 1 ? CSV_VALID_MARK : CSV_INVALID_MARK);
							csvf.addItem(usr.getAccessFlag() == 1 ? CSV_VALID_MARK : CSV_INVALID_MARK);
							csvf.addItem(Integer.toString(usr.getAccessNum()));
							csvf.addItem(Integer.toString(usr.getConfirmationTimes()));
							// The sense is inverted: any invalid flag other than 1 is written as
							// 有効.
							csvf.addItem(usr.getInvalidFlag() != 1 ? CSV_VALID_MARK : CSV_INVALID_MARK);
						}

						// グループ階層化項目
						if(optionHierarchy.equals("1")){
							// Walks from the user's group up through parent IDs until an ID is not
							// in the map. Each name is inserted at the front, so names end up
							// root-first, and group 100 itself is skipped. For example, group 205
							// with parent 150, whose parent is 100, yields the names of 150 and
							// then 205, followed by 14 blanks.
							List<String> groupNames = new ArrayList<String>();
							int groupIdTemp = usr.getGroupID();
							Group groupModel = null;
							while ( (groupModel = mapGroup.get(groupIdTemp)) != null ) {

								// 下位から親へ辿るため、グループ名は先頭に挿入して上位からの順にする
								if(groupModel.getGroupID() != 100){
									groupNames.add(0,groupModel.getGroupName());
								}
								groupIdTemp = groupModel.getParentGroupID();
							}

							for (String groupName: groupNames) {
								csvf.addItem(groupName);
							}
							// Pads to 16 group columns so rows line up with the header; it adds
							// nothing when 16 or more names were found.
							for(int i = groupNames.size(); i < MAX_GROUP_LEVEL; i++) {
								csvf.addItem("");
							}
						}

						// バッファ出力
						this.outputAnyBuffer(bw, csvf.getLine());

						// 進捗表示
						System.out.print(PROGRESS_MARK);
					}
				}
			} catch (IOException e) {
				logger.error("File open error as write! : " + filePath);
				throw new CommonException("CMD001", e);
			} catch (Exception e) {
				logger.error("Exception occuerd! : " + e.getMessage());
				throw new CommonException("SYS020", e);
			} finally {

				if (bw != null) {
					try {
						bw.close();
						bw = null;
					} catch (IOException e) {
						logger.error("File close error as write! : "
								+ e.getMessage());
						throw new CommonException("CMD002", e);
					}
				}
			}

		}
	}

	/**
	 * 共通：権限判定<BR>
	 *
	 * @throws Exception
	 *             なんらかのエラーが発生したとき
	 */
	@Override
	public void isPrivilege(String strClassName) throws CommonException,
			Exception {
		// ログインユーザの権限のbitsetをとる
		String strWhere = Utils.makeWhereString(mLoginUserEntity.getGroupID());
		Privilege privilege = new Privilege(mLoginUserEntity.getUserID(),
				strWhere);
		BitSet privilegeBitset = privilege.getBitset();

		// 自分で定義したHandlerの権限のbitsetをとる
		HandlerPrivilege handlerPrivilege = new HandlerPrivilege(strClassName);
		// The privilege bits assigned to the named command class.
		BitSet handlerBitsetTmp = handlerPrivilege.getBitset();

		// 論理積をとる
		privilegeBitset.and(handlerBitsetTmp);

		// BitSet.toString gives "{}" for an empty set, so no common bit means the command is
		// refused with MNG300, which main turns into exit code 2.
		if (privilegeBitset.toString().equals("{}")) {
			// 権限エラー
			throw new CommonException("MNG300");
		}
	}

	/**
	 * 外部ファイル出力処理<BR>
	 *
	 * @param bw 出力先
	 * @param strLine 出力する内容
	 * @throws CommonException
	 */
	private void outputAnyBuffer(BufferedWriter bw, String strLine)
			throws CommonException {

		// Every line ends with "\n" regardless of platform. Write failures become CMD003.
		try {
			bw.write(strLine);
			bw.write("\n");
		} catch (IOException ex) {
			logger.error("Fail to writting file! : " + ex.getMessage());
			throw new CommonException("CMD003", ex);
		}
	}

	/**
	 * マスターデータ取得処理<BR>
	 *
	 * @throws CommonException
	 */
	private void getMasterData() throws CommonException {

		// Login group IDs 0 and 1 load the hierarchy under group 100; any other ID loads the
		// hierarchy under that group.
		try {

			// 全グループ情報の取得
			if (mLoginUserEntity.getGroupID() != 1 && mLoginUserEntity.getGroupID() != 0) {
				jp.co.caldabex.nanako.admin.bean.Group group = new jp.co.caldabex.nanako.admin.bean.Group(mLoginUserEntity.getGroupID());
				mapGroup = group.getGroupModelHierarchyMap();
			} else {
				jp.co.caldabex.nanako.admin.bean.Group group = new jp.co.caldabex.nanako.admin.bean.Group(100);
				mapGroup = group.getGroupModelHierarchyMap();
			}

			// When group 100 is in the map, group 1 is fetched separately and added under key 1,
			// so parent walks from group 100 can continue to it.
			if (mapGroup.size() > 0) {
				if(mapGroup.get(100) != null ) {
					// ルートグループ(1)は個別に取得して追加
					jp.co.caldabex.nanako.admin.bean.Group group = new jp.co.caldabex.nanako.admin.bean.Group(1);
					mapGroup.put(1, group.get());
				}
			}

			// 登録情報より[realmSeparator]を抽出
			SetupInfoDealer setUpInfo = SetupInfoDealer.getInstance();
			// Separator placed between a login ID and its realm in the output.
			realmSeparator = setUpInfo.getRealmSeparator();

		} catch (Exception ex) {
			logger.error("Failed to extracting master data(groupmaster,access_level,service_group,setup_info)! : "
					+ ex.getMessage());
			throw new CommonException("CMD102", ex);
		}

	}


	/**
	 * null->空文字変換<BR>
	 *
	 * @param str 変換対象
	 * @return 変換後の文字列
	 */
	private static String nullConv(String str) {
		// Used for the access-limit columns, whose getters may return null; returns the argument
		// unchanged otherwise.
		String rtn = str;
		if (rtn == null) {
			rtn = "";
		}
		return rtn;
	}
}
