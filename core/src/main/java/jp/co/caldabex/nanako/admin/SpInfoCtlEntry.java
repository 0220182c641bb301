/*
 * Registers a new service-provider record in sp_info or updates an existing one, then rewrites
 * that SP's group and virtual-group permit rows and forwards to a result page. processRequest
 * first checks the session flags and the operation. It then authorizes the caller: admins and
 * sub-admins may insert or update, while other users may only update an SP that their group is
 * permitted to see and that is not flagged invalid. Next it loads the caller's group hierarchy and
 * virtual groups, collects validation errors from the request, and performs all writes on one
 * connection that is committed at the end or rolled back on failure. OutputLog records each
 * outcome, and chkVirtualPath checks the access-path format used during validation.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.BeanBoolean;
import jp.co.caldabex.nanako.admin.bean.Group;
import jp.co.caldabex.nanako.admin.bean.SPGrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.Vgroup;
import jp.co.caldabex.nanako.admin.util.ExecReflectAPI;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.saml.SAMLException;
import jp.co.caldabex.nanako.saml.SPSAMLResponse;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * SPInfo登録・更新
 *
 */
public class SpInfoCtlEntry
	extends CommonController
{

// Fields ======================================================================
	static Logger logger =
		Logger.getLogger(SpInfoCtlEntry.class.getName());

	/** SPのリソースBundle */
	static ResourceBundle rbSpfed =
		ResourceBundle.getBundle("spfed", Utilities.getAdminLocale());

	/** SPのID */
	private static final String PARAM_SP_ID =
		"SP_ID";
	/** SPの名前 */
	private static final String PARAM_SP_NAME =
		"SP_NAME";
	/** 接続先WebアプリPATH */
	private static final String PARAM_VIRTUAL_PATH =
		"VIRTUAL_PATH";
	/** SP種別 */
	private static final String PARAM_SP_KIND =
		"SP_KIND";
	/** SPの概要 */
	private static final String PARAM_SP_SUMMARY =
		"SP_SUMMARY";
	/** SPメタデータのファイル名 */
	private static final String PARAM_NMMTDATANAME =
		"NMMTDATANAME";
	/** SPメタデータのBLOB */
	private static final String PARAM_METADATAFILE =
		"METADATAFILE";
	/** 無効フラグ */
	private static final String PARMA_INVALID_FLAG =
		"INVALID_FLAG";
	/** group_id */
	private static final String PARAM_GROUP_ID =
		"grpChk";
	/** vgroup_id */
	private static final String PARAM_VGROUP_ID =
		"vgrpChk";

	/** 実行する操作の登録 */
	private static final String OPERATION_INSERT =
		"insert";
	/** 実行する操作の更新 */
	private static final String OPERATION_UPDATE =
		"update";

	/** 操作アクション ID:追加 */
	private static final String ACTION_INSERT =
		"OA3702";
	/** 操作アクション ID:編集 */
	private static final String ACTION_UPDATE =
		"OA3703";
	/** 操作アクション ID:不明 */
	private static final String ACTION_UNKNOWN =
		"OA3702";

	/** 操作ステータス ID:追加成功 */
	private static final String STATUS_INSERT =
		"OS0301";
	/** 操作ステータス ID:更新成功 */
	private static final String STATUS_UPDATE =
		"OS0302";
	/** operation error処理結果:DBエラーまたは予期せぬエラー */
	private static final String STATUS_ERROR =
		"OE0405";
	/** operation error処理結果:入力チェック */
	private static final String STATUS_VALIDATION =
		"OE0401";

	/** 既に登録してあるデータのチェック用SQL */
	private static final String SQL_CHECK =
		"select SP_ID,SP_NAME,SP_KIND,ACCESS_PATH,SP_SUMMARY,SP_METADATA,SP_METADATA_REGIST_DATE,SP_METADATA_FILENAME,SAML_ASSERTION_TERM,INVALID_FLAG "
		+ "from sp_info "
		+ "where INVALID_FLAG != '1' "
		+ "and SP_ID != ? "
		+ "and (SP_NAME = ? or ACCESS_PATH = ?)";
	/** SP IDの値を取得する用SQL */
	private static final String SQL_GET_SP_ID =
		"select nextval('SP_ID')";
	/** SP IDの値を取得する用カラム名 */
	private static final String NEXTVAL =
		"nextval";
	/** SPデータインサート用SQL */
	private static final String SQL_INSERT_SP =
		"insert into sp_info "
		+ "(SP_ID,SP_NAME,SP_KIND,ACCESS_PATH,SP_SUMMARY,SP_METADATA,SP_METADATA_REGIST_DATE,SP_METADATA_FILENAME,SAML_ASSERTION_TERM,INVALID_FLAG,INVALID_ID) "
		+ "values (?,?,?,?,?,?,?,?,?,?,?)";
	/** SPデータアップデート用SQL */
	private static final String SQL_UPDATE_SP =
		"update sp_info set SP_NAME = ?,SP_KIND = ?,ACCESS_PATH = ?,SP_SUMMARY = ?,SAML_ASSERTION_TERM = ?,INVALID_FLAG = ?,INVALID_ID = ? "
		+ "where SP_ID = ?";
	/** SPデータメータデータアップデート用SQL */
	private static final String SQL_UPDATE_SP_WITH_METADATA =
		"update sp_info set SP_NAME = ?,SP_KIND = ?,ACCESS_PATH = ?,SP_SUMMARY = ?,SP_METADATA = ?,SP_METADATA_REGIST_DATE = ?,SP_METADATA_FILENAME = ?,SAML_ASSERTION_TERM = ?,INVALID_FLAG = ?,INVALID_ID = ? "
		+ "where SP_ID = ?";
	/** Permitしてあるグループ削除用SQL(group) */
	private static final String SQL_BEFORE_SP_GRP_PERMIT =
		"delete from sp_grp_permit where SP_ID = ? and group_id in ({0})";
	/** Permitしてあるグループ削除用SQL(virtualgroup) */
	private static final String SQL_BEFORE_SP_VGRP_PERMIT =
		"delete from sp_vgrp_permit where SP_ID = ? and vgroup_id in ({0})";
	/** 新規のPermitグループデータインサート用SQL(group) */
	private static final String SQL_INSERT_SP_GRP_PERMIT =
		"insert into sp_grp_permit (SP_ID,GROUP_ID) values (?,?)";
	/** 新規のPermitグループデータインサート用SQL(virtualgroup) */
	private static final String SQL_INSERT_SP_VGRP_PERMIT =
		"insert into sp_vgrp_permit (SP_ID,VGROUP_ID) values (?,?)";

	/** 無効フラグデフォルト値 */
	private static final String DEFAULT_INVALID_FLAG =
		"0";
	/** エラー発生時のGrpID設定値 */
	private static final int ERROR_GROUPID =
		-1;
	/**
	 * Placeholder for a virtual-group id that failed to parse; it is also passed to
	 * Utilities.getArrayInt2String when building the virtual-group delete list.
	 */
	private static final int ERROR_VGROUPID =
		-1;

// Constructors ================================================================
	/**
	 * コンストラクタ
	 * @throws Exception
	 */
	public SpInfoCtlEntry()
		throws Exception
	{
		// Passes this controller's name to CommonController; fields used below such as session,
		// urlParameters, strOperation and mLoginUserEntity are not declared in this class, so they
		// come from the base class.
		super("SpInfoCtlEntry");
	}

// Methods =====================================================================
	/*
	 * (非 Javadoc)
	 * @see jp.co.caldabex.framework.controller.CommonController#processRequest(java.util.Hashtable, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletConfig)
	 */
	@Override
	public void processRequest(Hashtable data,
		HttpServletRequest request,
		HttpServletResponse response,
		ServletConfig config)
		throws ServletException, IOException, SQLException, CommonException, Exception
	{
		// Must run before anything else, since every later read of the session, request parameters
		// and login entity happens after this call.
		super.processRequest(data, request, response, config);
		logger.debug(this.getClass().toString() + " :Start!");

		// Both session flags must be true before any SP can be edited; otherwise the request ends
		// with SYS004.
		BeanBoolean	gsbServer	= (BeanBoolean)session.getAttribute("GSB_SERVER");
		BeanBoolean	spFederation= (BeanBoolean)session.getAttribute("SP_FEDERATION");
		if (!gsbServer.bln || !spFederation.bln){
			logger.error(request.getRemoteAddr() + ",GSB Server none or Sp federation not used");
			throw new CommonException("SYS004");
		}
		// Only "insert" and "update" are accepted; an unknown value is logged with the insert
		// action id before SYS004 is thrown.
		String operation = strOperation;
		if (isNullOrEmpty(operation)) {
			logger.error(request.getRemoteAddr() + ", operation is null");
			throw new CommonException("SYS004");
		} else {
			if (!operation.equals(OPERATION_INSERT)
				&& !operation.equals(OPERATION_UPDATE)) {
				logger.error(request.getRemoteAddr() + ", operation is " + operation);
				OutputLog(ACTION_INSERT , STATUS_ERROR , "OPERATION unknown");
				throw new CommonException("SYS004");
			}
		}
		//ログ用のアクションをセットする
		String action = "";
		// The action and success status chosen here are reused by every later OutputLog call, so
		// error entries carry the same action id as the final success entry.
		String status = "";
		if (operation.equals(OPERATION_INSERT)) {
			action = ACTION_INSERT;
			status = STATUS_INSERT;
		} else if (operation.equals(OPERATION_UPDATE)) {
			action = ACTION_UPDATE;
			status = STATUS_UPDATE;
		}
		// SP_ID is required even for insert, where its parsed value only excludes the record from
		// the duplicate check and is then replaced by the sequence value; a missing or non-numeric
		// value ends with SYS004.
		String paramSpId	= (String)super.urlParameters.get(PARAM_SP_ID);
		int spId			= -1;
		try{
			spId = Integer.parseInt(paramSpId);
		} catch (NumberFormatException e){
			e.printStackTrace();
			throw new CommonException("SYS004");
		}
		SPInfo sp;
		// Group ids below 100 are raised to 100, so a login group 5 is treated as group 100 for
		// the permit check, the hierarchy and the own-group removal later on.
		int groupId				= (mLoginUserEntity.getGroupID()<100? 100 : mLoginUserEntity.getGroupID());
		// Admins and sub-admins may insert without checks, and their updates need exactly one
		// matching SPInfo row; any other user is refused an insert with MNG300 and takes the else
		// branch for an update.
		if (mLoginUserEntity.getPrivilegeAdmin()==1 || mLoginUserEntity.getPrivilegeSubAdmin()==1){
			//管理者の場合、更新時のみ対象SPの存在をチェック
			if (operation.equals(OPERATION_UPDATE)){
				sp = new SPInfo(spId);
				if (sp.size() != 1) {
					logger.error(request.getRemoteAddr() + ",ACL_NO unknown");
					throw new CommonException("SYS004");
				}
			}
		}else if (operation.equals(OPERATION_INSERT)){
			logger.error(request.getRemoteAddr() + ",permission operation error");
			throw new CommonException("MNG300");
		}else{
			//グループIDでのアクセスの場合、グループPermitされているかチェック→アクセス可能なSPのリストを取得。
			//更新権限は無いが該当するSP_IDの情報は取得できるのでSP_IDがPermitされているかチェックする
			try {
				// A non-admin may act only on an SP whose id has a permit bit for their group; the
				// SP must also exist exactly once and must not be flagged invalid ("1").
				SPGrpPermit grpPermitUser = new SPGrpPermit(groupId);
				if (grpPermitUser.getBitSet(spId) == null) {
					logger.error(request.getRemoteAddr() + ",permission error");
					throw new CommonException("MNG300");
				}else{
					sp = new SPInfo(spId);
					if (sp.size() != 1) {
						logger.error(request.getRemoteAddr() + ",ACL_NO unknown");
						throw new CommonException("SYS004");
					}
					if (sp.getString("INVALID_FLAG").equals("1")){
						logger.error(request.getRemoteAddr() + ",permission invalid_flag error");
						throw new CommonException("MNG300");
					}
				}
			} catch (SQLException ex) {
				logger.error(request.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
				ex.printStackTrace();
				throw new CommonException("RDB022",ex);
			} catch (CommonException ex) {
				// Rethrown unchanged so the MNG300 and SYS004 codes raised above are not rewrapped
				// as SYS020 by the generic catch that follows.
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommonException("SYS020",ex);
			}
		}
		//所属するグループを取得
		Group				group = null;
		LinkedHashMap<Integer, jp.co.caldabex.nanako.admin.model.Group> mapGroup;
		try {
			group = new Group(groupId);
			logger.debug("GROUP.size():"+group.size());
			mapGroup =null;
		} catch (SQLException ex) {
			logger.error(request.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}
		try {
			// The keys of this hierarchy map are the groups the caller may grant; the map later
			// validates each submitted grpChk value.
			mapGroup = group.getGroupModelHierarchyMap();
		} catch (SQLException ex) {
			logger.error(request.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}

		// Flattens the hierarchy keys, in map order, into an array; the virtual groups are then
		// loaded for exactly these ids.
		int[] groupIdList = new int[mapGroup.size()];
		int index = 0;
		for (Integer j : mapGroup.keySet()) {
			groupIdList[index++] = j;
		}

		Vgroup				vgroup = null;
		try {
			vgroup = new Vgroup(groupIdList);
			logger.debug("VGROUP.size():"+vgroup.size());
		} catch (SQLException ex) {
			logger.error(request.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			ex.printStackTrace();
			throw new CommonException("RDB022",ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CommonException("SYS020",ex);
		}
		String spName		= (String)super.urlParameters.get(PARAM_SP_NAME);
		String vPath		= (String)super.urlParameters.get(PARAM_VIRTUAL_PATH);
		String paramSpKind	= (String)super.urlParameters.get(PARAM_SP_KIND);
		String spSummary	= (String)super.urlParameters.get(PARAM_SP_SUMMARY);
		String mfName		= (String)super.urlParameters.get(PARAM_NMMTDATANAME);
		// The uploaded metadata arrives as a table whose "content" entry holds the file bytes;
		// that entry is read only when NMMTDATANAME is non-empty.
		@SuppressWarnings("unchecked")
		Hashtable<String, byte[]> htFile =
							(Hashtable<String, byte[]>)super.urlParameters.get(PARAM_METADATAFILE);
		// Validation errors are collected rather than thrown at once, so a single response can
		// report several codes.
		ValidationException	validex = new ValidationException();

		Set<Integer> vecGrpPermits = new HashSet<Integer>();
		Set<Integer> vecVgrpPermits = new HashSet<Integer>();
		String keyValue = "";
		// Each parameter whose name starts with grpChk or vgrpChk is one checkbox: grpChk3=120
		// permits group 120 only if 120 is in the caller's hierarchy, while a non-number or an
		// outside id adds GSB015 (GSB016 for virtual groups). The sets drop duplicate ids.
		for (Object key : this.urlParameters.keySet()){
			keyValue=(String)key;
			if (keyValue.startsWith(PARAM_GROUP_ID)){
				String paramValue = (String)urlParameters.get(keyValue);
				int groupIdValue = ERROR_GROUPID;
				try{
					groupIdValue = Integer.parseInt(paramValue);
				}catch(NumberFormatException e){
					logger.error(request.getRemoteAddr()+ ","+ keyValue + " is not Number");
					validex.setErrorList("GSB015");
					continue;
				}
				if (mapGroup.get(Integer.valueOf(groupIdValue)) == null){
					logger.error(request.getRemoteAddr()+ ","+ keyValue + " permission error");
					validex.setErrorList("GSB015");
					continue;
				//OK! グループIDが存在、許可済の場合のみ登録
				}else{
					vecGrpPermits.add(Integer.valueOf(groupIdValue));
					continue;
				}
			}else if (keyValue.startsWith(PARAM_VGROUP_ID)){
				String paramValue = (String)urlParameters.get(keyValue);
				int vgroupIdValue = ERROR_VGROUPID;
				try{
					vgroupIdValue = Integer.parseInt(paramValue);	//ID(vgrp_id)
				}catch(NumberFormatException e){
					logger.error(request.getRemoteAddr()+ ","+ keyValue + " is not Number");
					validex.setErrorList("GSB016");
					continue;
				}
				// A virtual group is accepted only if getVgrpName on the Vgroup built from the
				// hierarchy ids returns a name for it.
				if (vgroup.getVgrpName(vgroupIdValue)==null){
					logger.error(request.getRemoteAddr()+ ","+ keyValue + " permission error");
					validex.setErrorList("GSB016");
					continue;
				}else{
					vecVgrpPermits.add(Integer.valueOf(vgroupIdValue));
					continue;
				}
			}
		}

		String invalidFlag	= (String)super.urlParameters.get(PARMA_INVALID_FLAG);
		// An empty or missing flag becomes "0", so an SP is stored as valid unless the request
		// says otherwise.
		if (isNullOrEmpty(invalidFlag)) {
			invalidFlag = DEFAULT_INVALID_FLAG;//値が空のときは、0(有効)にする
		}
		String paramSaTerm = null;
		// The assertion term comes from the SP_ASSERTION_TERM user property; any failure while
		// reading it falls back to 30.
		try{
			paramSaTerm = Utilities.getUserProperty("SP_ASSERTION_TERM");	//SAMLアサーション有効期限
		}catch(Exception e){
			paramSaTerm="30";
		}

		int spKind	= 0;
		int saTerm	= 0;
		byte[] metadata = null;
		// Field validation and the duplicate check run only for admins and sub-admins; for other
		// users spKind, saTerm and metadata keep their initial values, and only permit rows are
		// changed later.
		if (mLoginUserEntity.getPrivilegeAdmin()==1 || mLoginUserEntity.getPrivilegeSubAdmin()==1){
			try{
				// invalidFlag is parsed only to reject a non-numeric value and is still stored as
				// a string; any parse failure here becomes SYS020 rather than a validation error.
				spKind = Integer.parseInt(paramSpKind);
				saTerm = Integer.parseInt(paramSaTerm);
				Integer.parseInt(invalidFlag);
			} catch (NumberFormatException nfe){
				logger.error(req.getRemoteAddr() + "," + nfe.getMessage());
				OutputLog(action , STATUS_ERROR , spName);
				throw new CommonException("SYS020",nfe);
			}
			if (isNullOrEmpty(spName)) {
				validex.setErrorList("SPC101");
			}
			if (!checkBytesLenString(spName, 128)) {
				validex.setErrorList("SPC102");
			}
			if (isNullOrEmpty(vPath)) {
				validex.setErrorList("SPC111");
			}
			if (!checkBytesLenString(vPath, 128)) {
				validex.setErrorList("SPC112");
			}
			if(!chkVirtualPath(vPath)){
				validex.setErrorList("SPC115");
			}
			if(!checkBytesLenString(spSummary, 128)){
				validex.setErrorList("SPC121");
			}
			// Metadata is mandatory only on insert; on an update with no file name, metadata stays
			// null, so the update statement without metadata columns keeps the stored file.
			if(isNullOrEmpty(mfName)){
				if(operation.equals(OPERATION_INSERT)){
					validex.setErrorList("SPC141");
				}
			}else{
				metadata = htFile.get("content");
				try{
					// The SPSAMLResponse is built only to test that the metadata parses; a
					// SAMLException becomes SPC142 and the object is discarded.
					new SPSAMLResponse(saTerm,metadata,spKind,spSummary);
				} catch (SAMLException e){
					logger.error(req.getRemoteAddr() + "," + e.getErrorMsg());
					validex.setErrorList("SPC142");
				}
			}
			// Duplicates are checked only when the SP is to be valid, and only against other valid
			// rows with a different SP_ID. A row with the same name gives SPC104, one with the
			// same path gives SPC114, and both codes can occur.
			if(invalidFlag.equals("0")){
				PreparedStatement stmtChk = null;
				ResultSet rsChk = null;
				try {
					createConnection("nanakodb");
					stmtChk = this.getConnection().prepareStatement(SQL_CHECK);
					stmtChk.setInt(1, spId);
					stmtChk.setString(2, spName);
					stmtChk.setString(3, vPath);
					rsChk = stmtChk.executeQuery();
					while(rsChk.next()){
						if(rsChk.getString("SP_NAME").equals(spName)){
							//SP名称が重複する場合エラーとする
							validex.setErrorList("SPC104");
						}
						if(rsChk.getString("ACCESS_PATH").equals(vPath)){
							//仮想ディレクトリが重複する場合エラーとする
							validex.setErrorList("SPC114");
						}
					}
				} catch (SQLException ex) {
					logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
					OutputLog(action , STATUS_ERROR , spName);
					throw new CommonException("RDB022",ex);
				} catch (Exception ex){
					logger.error(req.getRemoteAddr() + "," + ex.getMessage());
					OutputLog(action , STATUS_ERROR , spName);
					throw new CommonException("SYS020",ex);
				} finally {
					if (rsChk != null) {
						rsChk.close();
					}
					if (stmtChk != null) {
						stmtChk.close();
					}
					// The check connection is closed here; the write phase opens its own
					// connection under the same name.
					closeConnection("nanakodb");
				}
			}
		}//管理者でないときはNOP
		// Any collected error stops the request before anything is written, and it is logged with
		// the validation status.
		if (validex.getErrorSize() != 0) {
			OutputLog(action , STATUS_VALIDATION , spName);
			throw validex;
		}
		PreparedStatement stmtP = null;
		Connection con = null;
		Statement stmtCurrval = null;
		ResultSet rsCurrval	= null;
		int	NumOfUpdated = 0;
		try {
			// Every write below uses this one connection; the writes are committed together at the
			// end and rolled back together in the catch blocks.
			createConnection("nanakodb");
			con = this.getConnection();
			if (mLoginUserEntity.getPrivilegeAdmin()==1 || mLoginUserEntity.getPrivilegeSubAdmin()==1){
				/**
				 * 実際の登録、変更処理
				 */
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				if (operation.equals(OPERATION_INSERT)) {
					/*SP_IDの取得*/
					try{
						// For an insert the new id comes from the SP_ID sequence and overwrites
						// the request value, so the permit rows below refer to the new record.
						stmtCurrval	= con.createStatement();
						rsCurrval	= stmtCurrval.executeQuery(SQL_GET_SP_ID);
						rsCurrval.next();
						spId	= rsCurrval.getInt(NEXTVAL);
					}finally{
						if (rsCurrval!=null){
							rsCurrval.close();
						}
						rsCurrval=null;
						if (stmtCurrval!=null){
							stmtCurrval.close();
						}
						stmtCurrval=null;
					}

					/*spInfoの登録*/
					try{
						stmtP = con.prepareStatement(SQL_INSERT_SP);
						stmtP.setInt(1, spId);
						stmtP.setString(2, spName);
						stmtP.setInt(3, spKind);
						stmtP.setString(4, vPath);
						stmtP.setString(5, spSummary);
						stmtP.setBytes(6, metadata);
						stmtP.setTimestamp(7, ts);
						stmtP.setString(8, mfName);
						stmtP.setInt(9, saTerm);
						stmtP.setString(10, invalidFlag);
						// INVALID_ID holds the SP's own id when the SP is invalid and 0 otherwise;
						// for example, inserting SP 42 with flag "1" stores 42.
						stmtP.setInt(11, (invalidFlag.equals("1") ? spId:0));	//無効(=1)の場合にはINVALID_IDにSP_IDをセットする
						NumOfUpdated = stmtP.executeUpdate();
						logger.debug("stmtP------"+stmtP.toString());
						logger.debug("NumOfUpdated----"+NumOfUpdated);
					}finally{
						if (stmtP!=null){
							stmtP.close();
						}
						stmtP=null;
					}
				} else if (operation.equals(OPERATION_UPDATE)) {
					try{
						// A null metadata value (no new file on update) selects the statement that
						// leaves SP_METADATA, its date and its file name untouched.
						if (metadata!=null){	//メタデータ変更あり
							stmtP = con.prepareStatement(SQL_UPDATE_SP_WITH_METADATA);
							stmtP.setString(1, spName);
							stmtP.setInt(2, spKind);
							stmtP.setString(3, vPath);
							stmtP.setString(4, spSummary);
							stmtP.setBytes(5, metadata);
							stmtP.setTimestamp(6, ts);
							stmtP.setString(7, mfName);
							stmtP.setInt(8, saTerm);
							stmtP.setString(9, invalidFlag);
							stmtP.setInt(10, (invalidFlag.equals("1") ? spId:0));	//無効(=1)の場合にはINVALID_IDにSP_IDをセットする
							stmtP.setInt(11, spId);
						}else{					//メタデータ変更無し
							stmtP = con.prepareStatement(SQL_UPDATE_SP);
							stmtP.setString(1, spName);
							stmtP.setInt(2, spKind);
							stmtP.setString(3, vPath);
							stmtP.setString(4, spSummary);
							stmtP.setInt(5, saTerm);
							stmtP.setString(6, invalidFlag);
							stmtP.setInt(7, (invalidFlag.equals("1") ? spId:0));	//無効(=1)の場合にはINVALID_IDにSP_IDをセットする
							stmtP.setInt(8, spId);
						}
						NumOfUpdated = stmtP.executeUpdate();
						logger.debug("stmtP------"+stmtP.toString());
						logger.debug("NumOfUpdated----"+NumOfUpdated);
					} finally {
						if (stmtP != null) {
							stmtP.close();
						}
						stmtP = null;
					}
				}
			}else{
				//管理者でない場合、自グループを除いた配下グループのみを対象とする
				mapGroup.remove(Integer.valueOf(groupId));
				groupIdList = null;
				if (mapGroup.size() != 0) {
					groupIdList = new int[mapGroup.size()];
					index = 0;
					for (Integer j : mapGroup.keySet()) {
						groupIdList[index++] = j;
					}
				}
			}

			// Permits are replaced, not merged: rows for the listed groups are deleted first, with
			// the ids formatted into the IN clause, and then the checked groups are inserted
			// again. Rows for groups outside the list are left alone.
			try {
				stmtP = con.prepareStatement(
							MessageFormat.format(
								SQL_BEFORE_SP_GRP_PERMIT,
								Utilities.getArrayInt2String(groupIdList, ERROR_GROUPID)));
				stmtP.setInt(1, spId);
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("stmtP----"+stmtP.toString());
				logger.debug("NumOfUpdated----"+NumOfUpdated);
			} finally {
				if (stmtP != null) {
					stmtP.close();
				}
				stmtP = null;
			}
			if (vecGrpPermits.size() > 0) {//１つ以上のPermitが設定されている場合
				try {
					// A single statement is reused for every insert, with only the group id
					// rebound for each row.
					stmtP = con.prepareStatement(SQL_INSERT_SP_GRP_PERMIT);
					stmtP.setInt(1, spId);
					for(Integer j : vecGrpPermits){
						stmtP.setInt(2, j.intValue());
						NumOfUpdated = stmtP.executeUpdate();
						logger.debug("stmtP----"+stmtP.toString());
						logger.debug("NumOfUpdated----"+NumOfUpdated);
					}
				} finally {
					if (stmtP != null) {
						stmtP.close();
					}
					stmtP = null;
				}
			}

			// The virtual-group delete covers every virtual group of the full hierarchy, even for
			// non-admins, because vgroup is not rebuilt after the own-group removal.
			try {
				stmtP = con.prepareStatement(
							MessageFormat.format(
							SQL_BEFORE_SP_VGRP_PERMIT,
							Utilities.getArrayInt2String(vgroup.getVgroupIdList(), ERROR_VGROUPID)));
				stmtP.setInt(1, spId);
				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("stmtP----"+stmtP.toString());
				logger.debug("NumOfUpdated----"+NumOfUpdated);
			} finally {
				if (stmtP != null) {
					stmtP.close();
				}
				stmtP = null;
			}
			if (vecVgrpPermits.size() > 0) {//１つ以上のPermitが設定されている場合
				try {
					stmtP = con.prepareStatement(SQL_INSERT_SP_VGRP_PERMIT);
					stmtP.setInt(1, spId);
					for(Integer j : vecVgrpPermits){
						stmtP.setInt(2, j.intValue());
						NumOfUpdated = stmtP.executeUpdate();
						logger.debug("stmtP----"+stmtP.toString());
						logger.debug("NumOfUpdated----"+NumOfUpdated);
					}
				} finally {
					if (stmtP != null) {
						stmtP.close();
					}
					stmtP = null;
				}
			}
			con.commit();
			logger.debug("SP_INFO " + this.strOperation + " ["+spName+":"+spId+"]");
		} catch (SQLException ex) {
			logger.error(request.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
			if (con!=null){
				con.rollback();
			}
			OutputLog(action , STATUS_ERROR , spName);
			if(operation.equals(OPERATION_INSERT)){
				throw new CommonException("RDB023");
			}else{
				throw new CommonException("RDB025");
			}
		} catch (CommonException ex) {
			// Codes already raised inside the write phase are kept, but the transaction is still
			// rolled back and logged first.
			logger.error(request.getRemoteAddr() + "," + ex.getMessage());
			if (con!=null){
				con.rollback();
			}
			OutputLog(action , STATUS_ERROR , spName);
			throw ex;
		} catch(Exception ex){
			logger.error(request.getRemoteAddr() + "," + ex.getMessage());
			if (con!=null){
				con.rollback();
			}
			OutputLog(action , STATUS_ERROR , spName);
			throw new CommonException("SYS019");
		} finally{
			// Runs on both paths, so the connection is released whether the writes committed or
			// rolled back.
			closeConnection("nanakodb");
		}

		String operationMsg = null;
		if (operation.equals(OPERATION_INSERT)){
			operationMsg = rbSpfed.getString("lb.CompleteSPInfoAdd");
		}else if(operation.equals(OPERATION_UPDATE)){
			operationMsg = rbSpfed.getString("lb.CompleteSPInfoUpdate");
		}
		//APIコール
		StringBuffer errMsg = new StringBuffer();
		try{
			// Notifies other servers through the reflect API; each non-empty entry in the returned
			// array is treated as a failed target and added to the error text. These failures
			// never undo the committed writes.
			String[] ret=ExecReflectAPI.requestInfo_URL("getSP_URL_gsb");
			for(int i=0;i<ret.length;i++){
				if(!ret[i].isEmpty()){
					errMsg.append(ret[i]);
					errMsg.append(rbSpfed.getString("em.failGet"));
					logger.error("Error reflectAPI Call to:"+ret[i]);
				}
			}
		}catch(CommonException e){
			// A CommonException from the API call is only reported on the result page; the request
			// still completes as a success.
			errMsg.append(rbSpfed.getString("em.someTrouble"));
			logger.error("Error reflectAPI Call"+e.getErrorMessage());
		}
		// The result page receives the completion message and any reflect-API error text through
		// these request attributes.
		request.setAttribute("REQ_OPE_MSG", operationMsg);
		request.setAttribute("REQ_ERR_MSG", errMsg.toString());
		ServletContext sc = config.getServletContext();
		sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.SP_INFO_CTL_ENTRY")).forward(request, response);
		// The success entry is written only after the forward returns.
		OutputLog(action , status , spName);
	}

// Private =====================================================================
	/**
	 * ログ出力処理
	 * @param strForLogAction	実施したアクション ID
	 * @param strForLogStatus	操作ステータス ID
	 * @param del_sp_name		実施した対象
	 */
	private void OutputLog(
		String	strForLogAction,
		String	strForLogStatus,
		String	del_sp_name)
	{
		// Writes one operation-log entry of type 2 from the web channel, with the login id, group
		// and client address; a write failure is only logged, so it cannot replace the error being
		// reported.
		try {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			LogManager.writeOperationLog(
				2,
				timestamp,
				"web",
				login.getOrgLoginID(),
				login.getGroupID(),
				req.getRemoteAddr(),
				strForLogAction,
				strForLogStatus,
				del_sp_name);
		} catch (Exception e) {
			logger.error("ERROR!! output OPERATION_LOG");
		} finally {
			// This End message is written on every OutputLog call, so a failing request logs it
			// before its exception is thrown.
			logger.debug(this.getClass().toString() + " :End!");
		}
	}
	/**
	 * 引数のパスが正しいフォーマットかどうかを判定する。
	 * （正しいフォーマットの場合はtrueを返却）
	 * @param strVirtualPath	判定するパス名
	 * @return	true:正しいフォーマット / false:正しくないフォーマット
	 */
	private boolean chkVirtualPath(String strVirtualPath){
		// Accepts an empty path, "/" alone, or a path that starts and ends with "/" and contains
		// at least one other character: "/app/" and "/a/b/" pass, "/app" and "app/" fail, and "//"
		// fails because nothing remains once the slashes are removed. An empty path passes here
		// because emptiness is reported separately as SPC111.
		boolean ret = false;
		if (isNullOrEmpty(strVirtualPath)){			//空なら正しいとみなす
			return true;
		}
		if (strVirtualPath.equals("/")){			///だけの場合は正しい＝ルート直下のSPとみなす
			ret = true;
		}else if (strVirtualPath.indexOf('/') == 0				//仮想ディレクトリの始まりは"/"
		&&  strVirtualPath.lastIndexOf('/') == strVirtualPath.length() - 1	//仮想ディレクトリの終わりは"/"
		&&  strVirtualPath.replaceAll("/", "").length() > 0){ 		//仮想ディレクトリの文字が含まれているか
			ret = true;
		}
		return ret;
	}
}
