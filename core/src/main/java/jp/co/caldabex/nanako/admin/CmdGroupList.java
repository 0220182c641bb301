/*
 * Exports every group visible to the administrator named in system properties into a text file,
 * for command-line use. The constructor reads the settings and rejects the run if the
 * administrator lacks this command's privilege. main then calls doExecute to load the group list
 * into grSrchList, outputGroupList to write it, and destroy. output_mode "detail" gives one text
 * block per group, listing managers and members; any other value gives a two-column CSV of ID and
 * name. After the file is written an operation-log entry is recorded, and the process exit status
 * reports the result.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.BitSet;
import java.util.List;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.Group;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.GroupSearchCondition;
import jp.co.caldabex.nanako.admin.model.User;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
 * <p>
 * 概要：グループのリスト出力
 * </p>
 * <p>
 * 備考：</br>
 * コマンドライン起動専用。</br>
 * </p>
 *
 */
public class CmdGroupList extends CommonController implements CmdAdminInterface {
	/* クラス変数定義領域 */
	private static Logger logger = Logger.getLogger(CmdGroupList.class.getName());
	/**
	 * Printed to standard output once per group written, so the console shows progress.
	 */
	private static final String PROGRESS_MARK = ".";		// 進捗表示用
	private static final String CSV_ON_MARK = "○";			// ユーザ一覧CSV出力用
	private static final String CSV_OFF_MARK = "−";		// ユーザ一覧CSV出力用
	/**
	 * In detail mode this line opens every group block and also closes the whole report.
	 */
	private static final String CSV_LINE =
		"--------------------------------------------------------------------------------";
																			// CSVデータ区切線
	private static final String CSV_VALID_MARK = "有効";				// CSV出力用定数
	private static final String CSV_INVALID_MARK = "無効";			// CSV出力用定数
	private static final int PROC_COMPLETE = 0; // プロセス終了フラグ 0:正常
	private static final int PROC_ERROR_1 = 1; // プロセス終了フラグ 1:エラー
	/**
	 * Status 2 is used only when the privilege check fails with MNG300; every other failure exits
	 * with 1.
	 */
	private static final int PROC_ERROR_2 = 2; // プロセス終了フラグ 2:権限エラー
	private static final String OUTPUT_TYPE_DETAIL = "detail";

	/** log用IPアドレス */
	private String IP_ADDRESS = "127.0.0.1";

	/* メンバ変数定義領域 */
	private String csvEncode = "EUC_JP"; // CSVファイル出力エンコード
	/** ユーザーリストパラメータ */
	private String optionPW = "0"; // パスワード出力
	private String optionRealm = "0"; // レルム文字列付加
	private String optionLock = "0"; // ロック状態出力
	private String optionAccess = "0"; // アクセス権出力
	/** リストファイルパス */
	private String listFilePath;
	/** グループ一覧 */
	private List grSrchList;
	private String realmSeparator = null;	// ユーザID + レルム文字列 区切り
	private String strCount = "0"; //	検索対象の登録数
	private MessageBundle bundle;
	private String mdGrName;
	private String crtDate;
	private String crtTime;
	private String crtWday;
	private String outputMode = "simple";
	/**
	 * Shared by the detail-mode helpers: cleared, filled and written out once per group.
	 */
	private StringBuffer sbReport;
	/**
	 * Labels taken from the message bundle in init, chosen by whether the license is in ASP mode;
	 * they prefix headers and report lines.
	 */
	private String modeGrName;
	private String modeGrAdminName;
	/**
	 * Action and status codes recorded with the operation log in outputGroupList.
	 */
	protected String strForLogAction = "OA0901";
	protected String strForLogStatus = "OS0101";	/* ログステータスの初期値 */

	public CmdGroupList() throws CommonException, Exception {
		/* 初期化処理 */
		try {
			// Reads every setting from system properties; any property left unset yields null
			// here (csv_encode keeps its default), so the later mode check and login lookup
			// depend on all of them being passed on the command line.
			init();
			// Must follow init, because the check reads the login entity that init loads.
			isPrivilege("CmdGroupList");
		} catch (CommonException ex) {
			ex.printStackTrace();
			logger.error("Initialize Error! : CommonException occuerd.");
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("Initialize Error! : Exception occuerd.");
			throw ex;
		}
	}
	/**
	 * <p>
	 * 概要：グループ一覧出力メイン
	 * </p>
	 * <p>
	 * 備考：
	 * </p>
	 */
	public static void main(String[] args) {
		try {
			// Construction already runs init and the privilege check, so a rejected administrator
			// never reaches doExecute.
			CmdGroupList cgl = new CmdGroupList();
			cgl.doExecute();
			cgl.outputGroupList();
			cgl.destroy();
			System.exit(PROC_COMPLETE);
		} catch (ArrayIndexOutOfBoundsException ex) {
			logger.error("Parameter error!");
			ex.printStackTrace();
			System.exit(PROC_ERROR_1);
		} catch (CommonException ex) {
			// A privilege rejection exits with status 2 without logging the error.
			if (ex.getErrorCode().equals("MNG300")) {
				System.exit(PROC_ERROR_2);
			} else {
				logger.error(ex.getErrorCode() + " : " + ex.getErrorMessage());
				ex.printStackTrace();
				System.exit(PROC_ERROR_1);
			}
		} catch (Exception ex) {
			logger.error("Unexpected error! : " + ex.getMessage());
			ex.printStackTrace();
			System.exit(PROC_ERROR_1);
		}
	}

	/**
	 * <p>
	 * 概要：初期化処理
	 * </p>
	 * <p>
	 * 備考：
	 * </p>
	 */
	private void init() throws CommonException, Exception {
		/* log4jの初期化 */
		logger = Logger.getLogger(CmdGroupList.class.getName());

		/* 管理者ログインID文字列をシステムプロパティから読み込む */
		String adminLoginID = System.getProperty("administrator_loginid");
		logger.info("adminLoginID = " + adminLoginID);
		String locale = "";
		logger.info("locale = " + locale);
		/* 出力ファイルパス名をシステムプロパティから読み込む */
		listFilePath = System.getProperty("list_file");
		logger.info("strListFilePath = " + listFilePath);

		/* 操作ログ用のIPアドレス */
		this.IP_ADDRESS = System.getProperty("ip_address");
		logger.info("IP_ADDRESS = " + IP_ADDRESS);

		csvEncode = System.getProperty("csv_encode", csvEncode);
		logger.info("CSV_ENCODE = " + csvEncode);

		// Compared with "detail" in outputGroupList; any other value selects the CSV layout.
		outputMode = System.getProperty("output_mode");
		logger.info("OUTPUT_MODE = " + outputMode);

		sbReport = new StringBuffer();

		/* 操作権限のチェック用ログイン情報の設定 */
		super.mLoginUserEntity = LoginUserEntity.get(adminLoginID);

		bundle = new MessageBundle("monitor/group", locale);

		// ASP mode swaps in ASP_NAME and ASP_GROUP_NAME, and also enables the maximum-user line in
		// detail reports.
		if("ON".equals(ServerLicense.isSerialCodeASPMode())){
			modeGrAdminName = bundle.getMessage("ASP_NAME");
			modeGrName = bundle.getMessage("ASP_GROUP_NAME");
		}else{
			modeGrAdminName = bundle.getMessage("NOMAL_NAME");
			modeGrName = bundle.getMessage("NOMAL_GROUP_NAME");
		}

		logger.debug("===== Initialize finish =====");
	}

	private void doExecute() throws CommonException {
		/* 検索条件オブジェクトを生成 */
		GroupSearchCondition grSrchCon = new GroupSearchCondition();
		/* グループ一覧の取得 */
		try {
			// An unfilled condition object is passed, so the list is not narrowed beyond what
			// Group.getList applies for this login.
			grSrchList = Group.getList(super.mLoginUserEntity, grSrchCon);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * <p>
	 * 概要：グループ一覧出力
	 * </p>
	 * <p>
	 * 備考：
	 * </p>
	 */
	private void outputGroupList() throws CommonException {
		/* ファイルを開く */
		BufferedWriter bw = null;

		try {
			// Creates or overwrites list_file, encoding text with csvEncode (EUC_JP unless
			// csv_encode is set).
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFilePath), this.csvEncode));

			if (outputMode.equals(OUTPUT_TYPE_DETAIL)) {
				outputGroupListDetailMode(bw);
			} else {
				outputGroupListSimpleMode(bw);
			}

			/* 操作ログの登録 */
			try {
				// Written only after the whole body has been written to the buffer, using the
				// administrator's login, group, the ip_address property and the action and status
				// codes.
				LogManager.writeOperationLog(2,
						new Timestamp(System.currentTimeMillis()), "cmd",
						super.mLoginUserEntity.getLoginIDWithRealm(),
						Integer.toString(super.mLoginUserEntity.getGroupID()),
						this.IP_ADDRESS, strForLogAction, strForLogStatus, "");
			} catch (Exception ex) {
				logger.error("Failed to writting operation log! : " + ex.getMessage());
				throw new CommonException("SYS020", ex); // システムエラー
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			logger.error("File open error as write! : " + listFilePath);
			throw new CommonException("CMD001", ex);

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("Failed to writting operation log! : " + ex.getMessage());
			throw new CommonException("SYS020", ex); // システムエラー

		} finally {
			/* ファイルを閉じる */
			try {
				if (bw != null) {
					bw.close();
					bw = null;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("File close error as write! : " + ex.getMessage());
				throw new CommonException("CMD002", ex);
			}
		}

	}

	private void outputGroupListSimpleMode(BufferedWriter bw) throws CommonException {

		try {
			String strCSVHeader = "";
			// With modeGrName "グループ" the header is "グループID,グループ名" followed by a newline.
			strCSVHeader += modeGrName +"ID,"+ modeGrName +"名" + "\n";

			int listSize = grSrchList.size();

			// An empty list leaves the file empty, with no header.
			if (listSize != 0) {
				// ヘッダ出力
				outputAnyBuffer(bw, strCSVHeader);

				jp.co.caldabex.nanako.admin.model.Group gr = null;
				// Reused for every row; both slots are overwritten each pass, so no value carries
				// over.
				String[] param = new String[2];

				for (int i = 0; i < listSize; i++) {
					gr = (jp.co.caldabex.nanako.admin.model.Group) grSrchList.get(i);
					CSVFormatter csvf = new CSVFormatter();
					param[0] = Integer.toString(gr.getGroupID());
					param[1] = gr.getGroupName();

					for (int j = 0; j < 2; j++) {
						// A null field becomes an empty item, so every row keeps exactly two
						// fields.
						if (param[j] != null) {
							String temp = param[j];
							csvf.addItem(temp);
						} else {
							csvf.addItem("");
						}

					} // end of for()
					// The formatter gives the line without a terminator, so the newline is written
					// separately.
					outputAnyBuffer(bw, csvf.getLine());
					outputAnyBuffer(bw, "\n");
					System.out.print(PROGRESS_MARK);
				} // end of for()

			} // end of if( listSize != 0 )

		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS020", e); // システムエラー

		}
	}

	private void outputGroupListDetailMode(BufferedWriter bw) throws CommonException {
		int listSize = 0;

		try {
			listSize = grSrchList.size();

			if (listSize != 0) {
				jp.co.caldabex.nanako.admin.model.Group gr = null;
				String grID = null;
				String grName = null;
				String maxUsr = null;

				for (int i = 0; i < listSize; i++) {
					gr = (jp.co.caldabex.nanako.admin.model.Group) grSrchList.get(i);
					grID = Integer.toString(gr.getGroupID());
					grName = gr.getGroupName();

					/* 最大登録人数 */
					maxUsr = formatMaxUser(Integer.toString(gr.getMaxUser()));

					// レポートバッファのクリア
					clearReportBuffer();
					// グループ単位の情報出力
					writeReportRecordHeader(grID, grName, maxUsr);

					writeReportMsg(modeGrAdminName +" : "+ gr.getGroupManagerNum()+"名");
					// ユーザー管理者一覧
					getGroupManagerList(gr.getGroupManagerList());

					writeReportMsg(modeGrName +"メンバー   : "+ gr.getGroupMemberNum()+"名");
					// グループメンバー一覧
					getGroupMemberList(gr.getGroupMemberList());

					outputAnyBuffer(bw, sbReport.toString());

					System.out.print(PROGRESS_MARK);
				} // end of for()

				// 区切り線
				outputAnyBuffer(bw, CSV_LINE);

			} // end of if( listSize != 0 )
		} catch (SQLException ex) {
			ex.printStackTrace();
			logger.error("SQLException occuerd! : " + ex.getMessage());
			throw new CommonException("SYS020", ex); // システムエラー
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("Failed to getting group_member number! : " + ex.getMessage());
			throw new CommonException("SYS020", ex); // システムエラー
		}
	}

	private void writeReportMsg(String strMsg) {
		sbReport.append(strMsg);
		sbReport.append("\n");
	}

	private void writeReportRecordHeader(String strGroupID, String strGroupName, String strMaxUser) {
		writeReportMsg( CSV_LINE );
		writeReportMsg(modeGrName +"ID : " + strGroupID);
		writeReportMsg(modeGrName +"名 : " + strGroupName);
		// The license mode is queried again for each group header.
		if("ON".equals(ServerLicense.isSerialCodeASPMode())){
			 writeReportMsg("最大登録人数 : " + strMaxUser);
		}
	}

	private void clearReportBuffer() {
		// StringBuffer.delete clamps the end index to the current length, so passing the capacity
		// removes the entire content.
		sbReport.delete(0, sbReport.capacity());
	}

	private void getGroupManagerList(List grMnagerList) throws CommonException, SQLException
	{
		// A null list adds nothing; each user becomes an indented line such as "  u001 (name)".
		if(grMnagerList != null)
		{
			int len = grMnagerList.size();
			User usr = null;
			for(int i=0;i<len;i++)
			{
				usr = (User)grMnagerList.get(i);
				sbReport.append("  ");
				sbReport.append(usr.getUserID());
				sbReport.append(" (");
				sbReport.append(usr.getName());
				sbReport.append(")");
				sbReport.append("\n");
			}
		}
	}

	/**
	 * Same line format as the manager list, appended to the shared report buffer.
	 */
	public void getGroupMemberList(List grMemberList) throws CommonException, SQLException
	{
		if(grMemberList != null)
		{
			int len = grMemberList.size();
			User usr = null;
			for(int i = 0; i < len; i++)
			{
				usr = (User) grMemberList.get(i);
				sbReport.append("  ");
				sbReport.append(usr.getUserID());
				sbReport.append(" (");
				sbReport.append(usr.getName());
				sbReport.append(")");
				sbReport.append("\n");
			}
		}
	}

	/**
	 * <p>
	 * 概要：グループ一覧出力 - 終了処理
	 * </p>
	 * <p>
	 * 備考：
	 * </p>
	 */
	private void destroy() throws CommonException {
		logger.debug("===== Destroy finish =====");
	}

	/**
	 * <p>
	 * 概要：データの書き込み - ライターバッファ
	 * </p>
	 * <p>
	 * 備考：
	 * </p>
	 */
	private void outputAnyBuffer(BufferedWriter bw, String strLine) throws CommonException {
		try {
			bw.write(strLine);
		} catch (IOException ex) {
			logger.error("Fail to writting file! : " + ex.getMessage());
			throw new CommonException("CMD003", ex);
		}

	}

	/**
	 * <p>
	 * 概要：最大登録人数 整形
	 * </p>
	 * <p>
	 * 備考：
	 * </p>
	 *
	 * @return 出力用最大登録人数文字列
	 */
	private String formatMaxUser(String strMaxUserNum) {

		// Zero or null means no limit, giving "無制限"; "30" gives "30名".
		if (strMaxUserNum == null || strMaxUserNum.equals("0")) {
			return "無制限";
		} else {
			return strMaxUserNum + "名";
		}
	}


	public void isPrivilege(String strClassName) throws CommonException, Exception
	{
		String strWhere = Utils.makeWhereString(super.mLoginUserEntity.getGroupID());
		Privilege privilege = new Privilege(super.mLoginUserEntity.getUserID(),strWhere);
		BitSet privilegeBitset = privilege.getBitset();
		HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
		BitSet handlerBitset = handler_privilege.getBitset();
		// and() changes the administrator's bit set in place, keeping only the bits that the
		// handler for this class also has.
		privilegeBitset.and(handlerBitset);

		// BitSet.toString renders an empty set as "{}", so sharing no bit raises MNG300, which
		// main turns into exit status 2.
		if(privilegeBitset.toString().equals("{}"))
		{
			throw new CommonException("MNG300");
		}
	}

}
