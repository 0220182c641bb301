/*
 * Sends the SP-FED search saved in the session as a CSV file download, one line per federation
 * row. processRequest copies the stored search condition, runs a new SpFedSearchList, builds the
 * group hierarchy visible to the login user, and writes four ID fields plus the row's group names
 * to each line. Each search failure is written to the operation log with status OE0405 before a
 * CommonException is thrown. A completed export is written with status OS0306.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.SpFedSearchList;
import jp.co.caldabex.nanako.admin.model.SpFedSearchCondition;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * SpFed一覧CSV出力クラス。<br>
 * 
 */
public class SpFedExport extends CommonController {

	/** ログ */
	static Logger logger = Logger.getLogger(UserSearchExecute.class.getName());

	
	/** CSVの項目数 */
	private static final int FILE_COLUMN_NUM = 20;

	/**
	 * コンストラクタ。
	 * 
	 * @throws Exception
	 *             Exception
	 */
	public SpFedExport() throws Exception {
		super("SpFedExport");
	}

	/**
	 * SERVICE処理。
	 * 
	 * @param params
	 *            画面パラメータ
	 * @param req
	 *            Request情報
	 * @param res
	 *            Response情報
	 * @param config
	 *            Config情報
	 * @throws ServletException
	 *             ServletException
	 * @throws IOException
	 *             IOException
	 * @throws SQLException
	 *             SQLException
	 * @throws CommonException
	 *             CommonException
	 * @throws Exception
	 *             Exception
	 */
	public void processRequest(Hashtable params, HttpServletRequest req,
			HttpServletResponse res, ServletConfig config)
			throws ServletException, IOException, SQLException,
			CommonException, Exception {
		// The inherited session, login, mLoginUserEntity and req fields used below are only read
		// after this parent call.
		super.processRequest(params, req, res, config);
		

		logger.debug(this.getClass().toString() + " :Start!");

		String strForLogAction = null;
		String strForLogStatus = null;
		// This action code goes with every operation log entry from this request, and only the
		// status changes.
		strForLogAction = "OA3806";
		strForLogStatus = "OS0306";
		
		// SP-FED検索条件
		SpFedSearchCondition spfedSearchCondition = null;
		// If no condition is stored in the session, spfedSearchList stays null and the check below
		// throws SYS020.
		spfedSearchCondition = (SpFedSearchCondition) super.session.getAttribute("SPFED_SEARCH_CONDITION");
		// SP-FED検索リスト格納用
		SpFedSearchList spfedSearchList = null;
		if (spfedSearchCondition != null) {
			try {
				// Six fields are copied into a new condition object, so the session object itself
				// is never passed to the search.
				SpFedSearchCondition sfsc = new SpFedSearchCondition();
				sfsc.setSPName(spfedSearchCondition.getSPName());
				sfsc.setUserID(spfedSearchCondition.getUserID());
				sfsc.setSortkey(spfedSearchCondition.getSortkey());
				sfsc.setOrder(spfedSearchCondition.getOrder());
				sfsc.setGroupID(spfedSearchCondition.getGroupID());
				sfsc.setStrSPId(spfedSearchCondition.getStrSPId());
				// SP-FED一覧情報の取得
				spfedSearchList = new SpFedSearchList(sfsc);
			} catch (SQLException ex) {
				// SQL errors are reported as RDB022 with the cause attached.
				logger.error(req.getRemoteAddr() + "," + ex.getMessage() + ","
						+ ex.getSQLState());
				OutputLog(strForLogAction, "OE0405");
				throw new CommonException("RDB022", ex);
			} catch (Exception ex) {
				logger.error(req.getRemoteAddr() + "," + ex.getMessage());
				OutputLog(strForLogAction, "OE0405");
				throw new CommonException("SYS020", ex);
			} catch (OutOfMemoryError om) {
				logger.error(req.getRemoteAddr() + "," + om.getMessage());
				OutputLog(strForLogAction, "OE0405");
				throw new CommonException("SYS024");
			}
		}

		if (spfedSearchList == null) {
			logger.error(req.getRemoteAddr() + "," + "spfedSearchList is null!!");
			OutputLog(strForLogAction, "OE0405");
			throw new CommonException("SYS020");
		}

		// ファイル名の設定
		String strFilename = "id_mapping_csv_"
				+ Utilities.getCal() + ".csv";

		// GroupIDの取得
		int loginUserGroupID = 0;
		// A group manager ("1") exports from their own group; anyone else uses fixed group ID 100.
		if (super.login.getGroupManager().equals("1")) {
			loginUserGroupID = super.mLoginUserEntity.getGroupID();
		} else {
			loginUserGroupID = 100;
		}
		// グループ階層の取得
		Group bGroup = new Group(loginUserGroupID);
		LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> hmgroup = bGroup
				.getGroupModelHierarchyMap();
		// CSVファイル出力
		res.setContentType("application/download;name=" + strFilename);
		// The attachment header makes the browser save the output under the timestamped name
		// rather than show it.
		res.addHeader("Content-disposition", "attachment;filename="
				+ strFilename);
		PrintWriter out = res.getWriter();
		// ID名寄せ情報の出力
		while (spfedSearchList.next()) {
			// 項目の設定
			CSVFormatter csvf = new CSVFormatter();
			// Four fixed fields come first, so at most 16 group names fit in the fixed 20 columns.
			String[] strParam = new String[FILE_COLUMN_NUM];
			int n = 0;
			// SP系名称
			strParam[n++] = spfedSearchList.getString("SP_NAME");
			// User_id
			strParam[n++] = spfedSearchList.getString("USER_ID");
			// 連携別ID名称
			strParam[n++] = spfedSearchList.getString("FEDERATION_TYPE");
			// 連携別ID値
			strParam[n++] = spfedSearchList.getFederationValue();

			// グループ名の取得
			int groupID = spfedSearchList.getInt("GROUP_ID");
			jp.co.caldabex.nanako.admin.model.Group groupModel = new jp.co.caldabex.nanako.admin.model.Group();
			ArrayList<String> groupNameList = new ArrayList<String>();
			// The group ID is resolved against the hierarchy map built once before the loop,
			// giving the list of names written after the ID fields.
			groupNameList = groupModel.getGroupNameList(hmgroup, groupID);
			// グループ名の出力
			for (int i = 0; i < groupNameList.size(); i++) {
				strParam[n++] = groupNameList.get(i);
			}
			// All 20 columns are always written, and unused trailing columns become empty items,
			// so every line has the same width.
			for (int i = 0; i < FILE_COLUMN_NUM; i++) {
				if (strParam[i] != null) {
					// Encoding to Shift_JIS and reading the bytes back as ISO-8859-1 gives one
					// char per byte. A writer using the servlet default ISO-8859-1 then sends the
					// Shift_JIS bytes unchanged.
					String temp = new String(strParam[i].getBytes("SJIS"),
							"8859_1");
					csvf.addItem(temp);
				} else {
					csvf.addItem("");
				}
			}
			// 1行分の出力
			out.print(csvf.getLine());
			// Lines end with CRLF.
			out.print("\r\n");
		}
		// Success is logged only after every row has been written and the writer closed.
		out.close();
		// 操作ログを記録
		OutputLog(strForLogAction, strForLogStatus);
	}

	/**
	 * 操作ログを出力。
	 * 
	 * @param strForLogAction
	 *            ログアクション
	 * @param strForLogStatus
	 *            ログステータス
	 * 
	 */
	private void OutputLog(String strForLogAction, String strForLogStatus) {

		// An empty or null status means nothing is logged.
		if (isNullOrEmpty(strForLogStatus)) {
			return;
		}
		try {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			LogManager.writeOperationLog(
					2,
					timestamp, "web",
					super.login.getOrgLoginID(), super.login.getGroupID(),
					req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
		} catch (Exception e) {
			logger.error("ERROR!! output OPERATION_LOG");
		} finally {
			// The ":End!" debug line runs in finally, so it is emitted on both error and success
			// calls, but not when the status is empty.
			logger.debug(this.getClass().toString() + " :End!");
		}

	}
}
