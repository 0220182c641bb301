/*
 * Reads and writes rows of the panel_customize table through the NanakoDB connection held by
 * CommonAccessor; each row is a named panel design with an apply flag and a delete flag. Each
 * public writing method copies the executor out of the login entity and validates where needed. It
 * then runs one prepared statement and calls autoCommitNanakoDB4Success(); on an exception it
 * calls rollbackNanakoDB4Failed() and throws a CommonException with an error code. Validation
 * codes collect in the shared validex field, which the private check methods fill and add and
 * update throw whole. The two static get methods read through the bean class of the same name
 * instead of this connection.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.servlet.ServletException;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * パネルカスタマイズ関連
 */
public class Customize extends CommonAccessor {
	/**
	 * One logger shared by all instances: methods log START and END at info level, and statements
	 * and row counts at debug level.
	 */
	private static Logger logger = Logger.getLogger(Customize.class.getName());
	/**
	 * check, checkDesignName and checkImage all add codes to this one object and return it, so
	 * assigning their results back to validex keeps name errors and image errors in a single list.
	 */
	ValidationException validex = new ValidationException();//チェックエラーを格納するクラス

	/**
	 * 実行者
	 */
	private String executor_login_id;
	/**
	 * Both executor fields are overwritten at the start of every public writing method from the
	 * LoginUserEntity passed in; the login id is the value written to UPDATE_ID.
	 */
	private int executor_group_id;

	/**
	 * コンストラクタ
	 */
	public Customize(String registedLoginID, int registedGroupID, String clientIP, String infoOrigin) throws CommonException {
		// Passes this class's name together with the caller's login id, group id, client IP and
		// origin to the base accessor.
		super(Customize.class.getName(), registedLoginID, registedGroupID, clientIP, infoOrigin);
	}

	/**
	 * Variant that takes two connections that are already open, one for NanakoDB and one for the
	 * log database, and hands them to the base class.
	 */
	public Customize(Connection connNanakoDB, Connection connLogDB, String registedLoginID, int registedGroupID, String clientIP, String infoOrigin) throws CommonException {
		super(connNanakoDB, connLogDB, Customize.class.getName(), registedLoginID, registedGroupID, clientIP, infoOrigin);
	}

	/**
	 * カスタマイズ登録
	 */
	public void add(String designName, jp.co.caldabex.nanako.admin.model.Customize ctmModel,
			jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity,
			byte[] headerByte, byte[] footerByte, byte[] headerPwdByte, byte[] footerPwdByte, byte[] backByte,
			String[] imageNameArray, int maxImageByte, String imageExtension) throws CommonException,
			ValidationException {
		logger.info("accessor.Customize.add(int,LoginUserEntity):START!!");
		logger.debug("add_designName=" + designName);
		// The executor is set before validation, so both writeLog on a failed check and the insert
		// see the current caller.
		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();
		// Group ids below 101 are kept as 0: for example 100 becomes 0, while 101 and 250 stay as
		// given.
		if (executor_group_id < 101)
			executor_group_id = 0;
		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id=" + executor_group_id);

		new ValidationException();
		jp.co.caldabex.nanako.admin.bean.Customize ctmBean = null;
		// 入力データチェック
		validex = checkDesignName(designName);
		// Runs after the name check and adds to the same validex, so a blank name plus an
		// oversized header image gives CTM001 and CTM009 in one exception.
		validex = checkImage(headerByte, footerByte, headerPwdByte, footerPwdByte,
				backByte, imageNameArray, maxImageByte, imageExtension);
		// Any recorded code stops the method before the SQL is built, so nothing is inserted for
		// invalid input.
		if (validex.getErrorSize() != 0) {
			logger.debug("validex.getErrorSize()=" + validex.getErrorSize());
			// Action OA3601 with status OE0401 is assigned just before writeLog(), marking a
			// rejected registration.
			logAction = "OA3601";
			logStatus = "OE0401";
			writeLog();
			throw validex;
		}
		// INSERT文の用意

		StringBuffer sbPrepareQuery = new StringBuffer();
		try {
			Timestamp toDay = new Timestamp(System.currentTimeMillis());// システム日付時刻
			sbPrepareQuery.append("insert into" + " panel_customize(");
			sbPrepareQuery.append(" DESIGN_ID");
			sbPrepareQuery.append(",DESIGN_NAME");
			sbPrepareQuery.append(",APPLY_FLAG");
			sbPrepareQuery.append(",REGIST_DATE");
			sbPrepareQuery.append(",UPDATE_DATE");
			sbPrepareQuery.append(",UPDATE_ID");
			sbPrepareQuery.append(",DELETE_FLAG");

			// DESIGN_ID comes from the DESIGN_ID sequence through nextval and DELETE_FLAG is the
			// literal 0. That leaves five placeholders: name, apply flag, two timestamps and login
			// id.
			sbPrepareQuery.append(") values (nextval('DESIGN_ID'),?,?,?,?,?,0)");

			PreparedStatement pstmt = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			pstmt.setString(1, designName);
			pstmt.setString(2, "0");// 新規登録時のapply_flagは"0"（無効）
			// The same timestamp fills REGIST_DATE and UPDATE_DATE, so a new row shows equal
			// creation and update times.
			pstmt.setTimestamp(3, toDay);
			pstmt.setTimestamp(4, toDay);
			pstmt.setString(5, executor_login_id);
			logger.debug("pstmt------" + pstmt.toString());
			// The generated id is not returned by this method; selectDesignID reads the highest
			// DESIGN_ID in the table.
			int NumOfInsert = pstmt.executeUpdate();
			logger.debug("NumOfInsert----" + NumOfInsert);
			pstmt.close();

			// autoCommitは、ここでセットしておく
			autoCommitNanakoDB4Success();
		} catch (SQLException se) {
			// SQLException is caught before the general Exception so that database errors map to
			// RDB023 rather than SYS019.
			se.printStackTrace();
			// If the rollback itself throws a ValidationException, that exception propagates and
			// RDB023 is not thrown.
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB023");

		} catch (Exception e) {
			e.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			// Any other failure, including a runtime exception from the statement, ends as SYS019
			// after the rollback.
			throw new CommonException("SYS019");
		}
		// 成功
		if (!autoCommitFlag)
			tracsactionStatus = true;// トランザクションステータスを「成功」にする
		logger.info("accessor.Customize.add(int,LoginUserEntity):END!!");
	}

	/**
	 * カスタマイズ新規登録用のセレクト
	 */
	public int selectDesignID() throws ValidationException, CommonException {
		logger.info("accessor.Customize.selectDesignID():START!!");

		// Only the loop below sets this value; the failure path throws instead of returning it.
		int _retDesign_id = 0;// 返り値用
		PreparedStatement pstmt = null;
		ResultSet _rs = null;

		try {
			// SELECT文の実行
			String _sql = "select max(design_id) as MAX from panel_customize";

			// PreparedStatementのインスタンス生成
			pstmt = connNanakoDB.prepareStatement(_sql);

			logger.debug("pstmt------" + pstmt.toString());

			// SELECT文の実行
			_rs = pstmt.executeQuery();
			// max() without GROUP BY yields exactly one row, so the loop runs once. On an empty
			// table MAX is null, Integer.parseInt(null) throws NumberFormatException, and the
			// catch turns that into a rollback and SYS019.
			while (_rs.next()) {
				// With ids 0, 3 and 7 present, MAX is "7" and 7 is returned; deleted rows count
				// too, since the query has no DELETE_FLAG filter.
				_retDesign_id = Integer.parseInt(_rs.getString("MAX"));
			}
			pstmt.close();
			// autoCommitは、ここでセットしておく
			autoCommitNanakoDB4Success();
		} catch (Exception e) {
			// 機能追加が必要となった場合は処理を追加するか、ここにcatchが来ることによりエラー表示すること
			e.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("SYS019");
		}
		// 成功
		if (!autoCommitFlag)
			tracsactionStatus = true;// トランザクションステータスを「成功」にする
		logger.info("accessor.Customize.selectDesignID():END!!");
		return _retDesign_id;
	}

	/**
	 * カスタマイズ適用時用のセレクト
	 */
	public int selectApplyDesignID() throws ValidationException, CommonException {
		logger.info("accessor.Customize.selectApplyDesignID():START!!");
		// Stays 0 when no row has APPLY_FLAG '1' and DELETE_FLAG '0'.
		int _retDesign_id = 0;// 返り値用
		PreparedStatement pstmt = null;
		ResultSet _rs = null;
		try {
			// SELECT文の実行
			String _sql = "select DESIGN_ID as APPLY_DESIGN_ID from panel_customize where APPLY_FLAG = '1' and DELETE_FLAG = '0' ";

			// PreparedStatementのインスタンス生成
			pstmt = connNanakoDB.prepareStatement(_sql);

			logger.debug("pstmt------" + pstmt.toString());

			// SELECT文の実行
			_rs = pstmt.executeQuery();
			// Each matching row overwrites the result, so if several rows are applied the last one
			// returned wins; with no ORDER BY, that order is not fixed.
			while (_rs.next()) {
				_retDesign_id = Integer.parseInt(_rs.getString("APPLY_DESIGN_ID"));
			}
			pstmt.close();
			// autoCommitは、ここでセットしておく
			autoCommitNanakoDB4Success();
		} catch (Exception e) {
			// 機能追加が必要となった場合は処理を追加するか、ここにcatchが来ることによりエラー表示すること
			e.printStackTrace();
			// Same failure path as the other methods: roll back, then throw SYS019, unless the
			// rollback's own ValidationException escapes first.
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("SYS019");
		}
		// 成功
		if (!autoCommitFlag)
			tracsactionStatus = true;// トランザクションステータスを「成功」にする
		logger.info("accessor.Customize.selectApplyDesignID():END!!");
		return _retDesign_id;
	}

	/**
	 * カスタマイズ情報更新
	 */
	public void update(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity,
			jp.co.caldabex.nanako.admin.model.Customize ctmModel, int design_id,
			byte[] headerByte, byte[] footerByte, byte[] headerPwdByte, byte[] footerPwdByte,
			byte[] backByte, String[] imageNameArray, int maxImageByte, String imageExtension)
			throws CommonException, ValidationException {
		logger.info("accessor.Customize.update(LoginUserEntity,Customize,int):START!!");
		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();
		if (executor_group_id < 101)
			executor_group_id = 0;
		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id=" + executor_group_id);

		// 入力データチェック
		validex = check(ctmModel);
		// Unlike add, the name is read from ctmModel through check(); the image checks then add to
		// the same list.
		validex = checkImage(headerByte, footerByte, headerPwdByte, footerPwdByte,
				backByte, imageNameArray, maxImageByte, imageExtension);
		// On errors the action is logged as OA3602 and no row is changed.
		if (validex.getErrorSize() != 0) {
			logger.debug("validex.getErrorSize()=" + validex.getErrorSize());
			logAction = "OA3602";
			logStatus = "OE0401";
			writeLog();
			throw validex;
		}
		// UPDATE文の用意
		StringBuffer sbPrepareQuery = new StringBuffer();
		try {
			Timestamp toDay = new Timestamp(System.currentTimeMillis());// システム日付時刻

			sbPrepareQuery.append("update panel_customize set");
			sbPrepareQuery.append(" DESIGN_NAME=?");
			sbPrepareQuery.append(",UPDATE_DATE=?");
			sbPrepareQuery.append(",UPDATE_ID=?");
			// Matches by DESIGN_ID only, so a soft-deleted row can still be renamed. An id with no
			// row leaves NumOfUpdated at 0 without raising an error.
			sbPrepareQuery.append(" where DESIGN_ID=?");

			PreparedStatement pstmt = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			pstmt.setString(1, ctmModel.getDesignName());
			pstmt.setTimestamp(2, toDay);
			pstmt.setString(3, executor_login_id);
			pstmt.setInt(4, design_id);
			logger.debug("pstmt------" + pstmt.toString());
			// NumOfUpdated is an inherited field, so the count can still be read on this instance
			// after the call.
			NumOfUpdated = pstmt.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			pstmt.close();
			// autoCommitは、ここでセットしておく
			autoCommitNanakoDB4Success();
		} catch (SQLException se) {
			se.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			// Database errors during the rename map to RDB025.
			throw new CommonException("RDB025");

		} catch (Exception e) {
			e.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				// In this branch a failing rollback is wrapped in a SYS019 CommonException that
				// keeps the cause; the SQLException branch rethrows it unchanged.
				throw new CommonException("SYS019", ve);
			}
			throw new CommonException("SYS019");
		}
		logger.info("accessor.Customize.update(LoginUserEntity,Customize,int):END!!");
	}

	/**
	 * カスタマイズ情報削除
	 */
	public void delete(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity,
			jp.co.caldabex.nanako.admin.model.Customize ctmModel, int design_id)
			throws CommonException, ValidationException {
		logger.info("accessor.Customize.delete(LoginUserEntity,Customize,int):START!!");
		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();
		if (executor_group_id < 101)
			executor_group_id = 0;
		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id=" + executor_group_id);

		// UPDATE文の用意
		StringBuffer sbPrepareQuery = new StringBuffer();
		try {
			Timestamp toDay = new Timestamp(System.currentTimeMillis());// システム日付時刻

			sbPrepareQuery.append("update panel_customize set");
			sbPrepareQuery.append(" UPDATE_DATE=?");
			sbPrepareQuery.append(",UPDATE_ID=?");
			// Soft delete: the row stays in the table with DELETE_FLAG '1', which keeps it out of
			// selectApplyDesignID; its APPLY_FLAG is left as it was.
			sbPrepareQuery.append(",DELETE_FLAG='1'");
			sbPrepareQuery.append(" where DESIGN_ID=?");

			PreparedStatement pstmt = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			pstmt.setTimestamp(1, toDay);
			pstmt.setString(2, executor_login_id);
			pstmt.setInt(3, design_id);
			logger.debug("pstmt------" + pstmt.toString());
			// Holds the number of rows flagged; 0 when design_id matches nothing.
			NumOfUpdated = pstmt.executeUpdate();
			logger.debug("NumOfDeleted----" + NumOfUpdated);
			pstmt.close();
			// autoCommitは、ここでセットしておく
			autoCommitNanakoDB4Success();
		} catch (SQLException se) {
			se.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			// Same codes as update: RDB025 for database errors, SYS019 for anything else.
			throw new CommonException("RDB025");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw new CommonException("SYS019", ve);
			}
			throw new CommonException("SYS019");
		}
		logger.info("accessor.Customize.delete(LoginUserEntity,Customize,int):END!!");
	}

	/**
	 * カスタマイズの初期設定フラッグ変更
	 */
	public void updateDefaultApplyFlag(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity,
			jp.co.caldabex.nanako.admin.model.Customize ctm,
			int design_id) throws CommonException, ValidationException {
		logger.info("accessor.Customize.updateDefaultApplyFlag(LoginUserEntity,Customize,int):START!!");
		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();
		if (executor_group_id < 101)
			executor_group_id = 0;
		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id=" + executor_group_id);
		// UPDATE文の用意
		StringBuffer sbPrepareQuery = new StringBuffer();
		try {
			Timestamp toDay = new Timestamp(System.currentTimeMillis());// システム日付時刻

			sbPrepareQuery.append("update panel_customize set");
			sbPrepareQuery.append(" UPDATE_DATE=?");
			sbPrepareQuery.append(",UPDATE_ID=?");
			sbPrepareQuery.append(",APPLY_FLAG='1'");
			// The target is fixed to DESIGN_ID 0 whatever design_id is passed, so the statement
			// has only two placeholders.
			sbPrepareQuery.append(" where DESIGN_ID=0");

			PreparedStatement pstmt = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			pstmt.setTimestamp(1, toDay);
			pstmt.setString(2, executor_login_id);
			logger.debug("pstmt------" + pstmt.toString());
			// Other rows keep their flags, so afterwards selectApplyDesignID may find row 0
			// alongside any other applied row.
			NumOfUpdated = pstmt.executeUpdate();
			logger.debug("NumOfDeleted----" + NumOfUpdated);
			pstmt.close();
			// autoCommitは、ここでセットしておく
			autoCommitNanakoDB4Success();
		} catch (SQLException se) {
			se.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB025");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw new CommonException("SYS019", ve);
			}
			throw new CommonException("SYS019");
		}
		logger.info("accessor.Customize.updateDefaultApplyFlag(LoginUserEntity,Customize,int):END!!");
	}

	/**
	 * カスタマイズの適用フラッグを0に設定（無効）
	 */
	public void updateApplyFlag(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity,
			jp.co.caldabex.nanako.admin.model.Customize ctm, int design_id)
			throws CommonException, ValidationException {
		logger.info("accessor.Customize.updateApplyFlag(LoginUserEntity,Customize,int):START!!");

		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();
		if (executor_group_id < 101)
			executor_group_id = 0;
		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id=" + executor_group_id);
		// UPDATE文の用意
		StringBuffer sbPrepareQuery = new StringBuffer();
		try {
			Timestamp toDay = new Timestamp(System.currentTimeMillis());// システム日付時刻

			sbPrepareQuery.append("update panel_customize set");
			sbPrepareQuery.append(" UPDATE_DATE=?");
			sbPrepareQuery.append(",UPDATE_ID=?");
			// Clears the flag on the named row only; every other design is left untouched.
			sbPrepareQuery.append(",APPLY_FLAG='0'");
			sbPrepareQuery.append(" where DESIGN_ID=?");

			PreparedStatement pstmt = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			pstmt.setTimestamp(1, toDay);
			pstmt.setString(2, executor_login_id);
			pstmt.setInt(3, design_id);
			logger.debug("pstmt------" + pstmt.toString());
			// Zero rows updated is not treated as an error.
			NumOfUpdated = pstmt.executeUpdate();
			logger.debug("NumOfDeleted----" + NumOfUpdated);
			pstmt.close();
			// autoCommitは、ここでセットしておく
			autoCommitNanakoDB4Success();
		} catch (SQLException se) {
			se.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB025");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw new CommonException("SYS019", ve);
			}
			throw new CommonException("SYS019");
		}
		logger.info("accessor.Customize.updateApplyFlag(LoginUserEntity,Customize,int):END!!");
	}

	/**
	 * カスタマイズの適用フラッグを1に設定（有効）
	 */
	public void updateCheckedApplyFlag(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity,
			jp.co.caldabex.nanako.admin.model.Customize ctm,
			int design_id) throws CommonException, ValidationException {
		logger.info("accessor.Customize.updateCheckedApplyFlag(LoginUserEntity,Customize,int):START!!");

		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();

		if (executor_group_id < 101)
			executor_group_id = 0;
		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id=" + executor_group_id);

		// UPDATE文の用意
		StringBuffer sbPrepareQuery = new StringBuffer();
		try {
			Timestamp toDay = new Timestamp(System.currentTimeMillis());// システム日付時刻

			sbPrepareQuery.append("update panel_customize set");
			sbPrepareQuery.append(" UPDATE_DATE=?");
			sbPrepareQuery.append(",UPDATE_ID=?");
			sbPrepareQuery.append(",APPLY_FLAG='1'");
			// Sets '1' on the given row without clearing the others; if two live rows end up with
			// '1', selectApplyDesignID returns whichever comes back last.
			sbPrepareQuery.append(" where DESIGN_ID=?");

			PreparedStatement pstmt = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			pstmt.setTimestamp(1, toDay);
			pstmt.setString(2, executor_login_id);
			pstmt.setInt(3, design_id);
			logger.debug("pstmt------" + pstmt.toString());
			NumOfUpdated = pstmt.executeUpdate();
			logger.debug("NumOfDeleted----" + NumOfUpdated);
			pstmt.close();
			// autoCommitは、ここでセットしておく
			autoCommitNanakoDB4Success();
		} catch (SQLException se) {
			se.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB025");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw new CommonException("SYS019", ve);
			}
			throw new CommonException("SYS019");
		}
		logger.info("accessor.Customize.updateCheckedApplyFlag(LoginUserEntity,Customize,int):END!!");
	}

	/**
	 * カスタマイズ情報チェック NULLチェック 文字数チェック
	 */
	private ValidationException check(jp.co.caldabex.nanako.admin.model.Customize ctmModel) throws CommonException {
		// Full-width spaces are turned into ASCII spaces before trim, so a name of two full-width
		// spaces trims to length 0 and records CTM001. The length test runs even when the blank
		// test has already failed.
		logger.info("accessor.Costomize.check(Costomize):START!!");
		/** デザイン名 **/
		// NULL 又は 空白文字の場合
		if (isNullOrEmpty(ctmModel.getDesignName())
				|| ctmModel.getDesignName().replaceAll("　", " ").trim().length() == 0) {
			logger.error("designNameError!!");
			validex.setErrorList("CTM001");
		}
		// 半角で32文字をオーバーする場合（全角の場合は16文字をオーバーした場合）
		if (!checkBytesLenString(ctmModel.getDesignName(), 32)) {
			logger.error("designNameError!!");
			validex.setErrorList("CTM002");
		}
		logger.info("accessor.Costomize.check(Costomize):END!!");
		return validex;
	}

	/**
	 * デザイン名チェック NULLチェック 文字数チェック
	 */
	private ValidationException checkDesignName(String design_name) throws CommonException {
		// Applies the same two rules as check(), but to a name passed directly; add uses it and
		// does not read the model's name.
		logger.info("accessor.Costomize.check(Costomize):START!!");
		/** デザイン名 **/
		// NULL 又は 空白文字の場合
		if (isNullOrEmpty(design_name) || design_name.replaceAll("　", " ").trim().length() == 0) {
			logger.error("designNameError!!");
			validex.setErrorList("CTM001");
		}
		// 半角で32文字をオーバーする場合（全角の場合は16文字をオーバーした場合）
		if (!checkBytesLenString(design_name, 32)) {
			logger.error("designNameError!!");
			validex.setErrorList("CTM002");
		}
		logger.info("accessor.Costomize.check(Costomize):END!!");
		return validex;
	}

	/**
	 * カスタマイズ情報取得
	 */
	public static ArrayList get() throws CommonException, ServletException, IOException {
		logger.info("accessor.Customize.get(int):START!!");
		ArrayList list2 = new ArrayList();
		ArrayList list;
		try {
			// No instance is needed: the bean does the reading, so the method can be static.
			jp.co.caldabex.nanako.admin.bean.Customize ctm_bean = new jp.co.caldabex.nanako.admin.bean.Customize();
			list = ctm_bean.get();
		} catch (CommonException ce) {
			ce.printStackTrace();
			throw ce;
		} catch (SQLException se) {
			se.printStackTrace();
			throw new CommonException("RDB022", se);
		} catch (ServletException see) {
			see.printStackTrace();
			throw see;
		} catch (IOException ie) {
			ie.printStackTrace();
			throw ie;
		} catch (Exception e) {
			// 機能追加が必要となった場合は処理を追加するか、ここにcatchが来ることによりエラー表示すること
			e.printStackTrace();
			throw new CommonException("SYS019", e);
		}
		int n = list.size();
		// Walks the models in order, writes each one's apply flag, id and name back with its own
		// values, and adds it to list2 at the same index.
		for (int i = 0; i < n; i++) {
			jp.co.caldabex.nanako.admin.model.Customize ctm_model = (jp.co.caldabex.nanako.admin.model.Customize) list.get(i);
			ctm_model.setApplyFlag(ctm_model.getApplyFlag());
			ctm_model.setDesignID(ctm_model.getDesignID());
			ctm_model.setDesignName(ctm_model.getDesignName());
			list2.add(i, ctm_model);
		}
		// Returns the list produced by the bean, holding the same model objects that were walked.
		return list;
	}

	/**
	 * カスタマイズ情報取得
	 */
	public static jp.co.caldabex.nanako.admin.model.Customize get(int design_id) throws CommonException, ValidationException {
		logger.info("accessor.Customize.get(int):START!");

		try {
			// The bean is built for one design id; first() is called before getInputData(), which
			// supplies the returned model.
			jp.co.caldabex.nanako.admin.bean.Customize ctm_bean = new jp.co.caldabex.nanako.admin.bean.Customize(
					design_id);
			ctm_bean.first();
			return ctm_bean.getInputData();

		} catch (CommonException ce) {
			ce.printStackTrace();
			throw ce;
		} catch (SQLException se) {
			se.printStackTrace();
			throw new CommonException("RDB022", se);
		} catch (ValidationException ve) {
			ve.printStackTrace();
			throw ve;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019", e);
		}
	}

	/**
	 * カスタマイズ画像チェック 拡張子チェック ファイルサイズチェック
	 */
	private ValidationException checkImage(byte[] headerByte, byte[] footerByte, byte[] headerPwdByte,
			byte[] footerPwdByte, byte[] backByte, String[] imageNameArray, int maxImageByte, String imageExtension)
			throws CommonException {
		logger.info("accessor.Costomize.checkImage(Costomize):START!!");

		// imageNameArray needs at least five entries in this order: header, headerPwd, footer,
		// footerPwd, back. A shorter array throws ArrayIndexOutOfBoundsException before any check
		// runs.
		String headerPath = imageNameArray[0];
		String headerPwdPath = imageNameArray[1];
		String footerPath = imageNameArray[2];
		String footerPwdPath = imageNameArray[3];
		String backPath = imageNameArray[4];

		// 拡張子チェック
		if (!checkExt(headerPath, imageExtension)) {
			logger.error("headrImage_fileNameError!!");
			validex.setErrorList("CTM004");
		}
		if (!checkExt(footerPath, imageExtension)) {
			logger.error("footerImage_fileNameError!!");
			validex.setErrorList("CTM005");
		}
		if (!checkExt(headerPwdPath, imageExtension)) {
			logger.error("headrPwdImage_fileNameError!!");
			validex.setErrorList("CTM006");
		}
		if (!checkExt(footerPwdPath, imageExtension)) {
			logger.error("footerPwdImage_fileNameError!!");
			validex.setErrorList("CTM007");
		}
		if (!checkExt(backPath, imageExtension)) {
			logger.error("backImage_fileNameError!!");
			validex.setErrorList("CTM008");
		}

		// ファイルサイズチェック
		if (!checkFileSize(headerByte, maxImageByte)) {
			logger.error("headerImage_fileSizeError!!");
			validex.setErrorList("CTM009");
		}
		if (!checkFileSize(footerByte, maxImageByte)) {
			logger.error("footerImage_fileSizeError!!");
			validex.setErrorList("CTM010");
		}
		if (!checkFileSize(headerPwdByte, maxImageByte)) {
			logger.error("headerPwdImage_fileSizeError!!");
			validex.setErrorList("CTM011");
		}
		if (!checkFileSize(footerPwdByte, maxImageByte)) {
			logger.error("footerPwdImage_fileSizeError!!");
			validex.setErrorList("CTM012");
		}
		if (!checkFileSize(backByte, maxImageByte)) {
			logger.error("backImage_fileSizeError!!");
			validex.setErrorList("CTM013");
		}

		logger.info("accessor.Costomize.checkImage(Costomize):END!!");
		// Returns the shared validex, so the caller sees these codes after any name errors already
		// recorded.
		return validex;
	}

}
