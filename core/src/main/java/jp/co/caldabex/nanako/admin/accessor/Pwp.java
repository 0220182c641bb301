/*
 * Manages per-group password settings stored in PASSWORD_INFO, together with the group's
 * prohibition_image rows and the expiry and change-state columns of ALIAS. The write methods (add,
 * delete, update, defaultImagePasswordUpdate, doAnalyze) each start by copying the caller's login
 * ID and group from a LoginUserEntity into executor_login_id and executor_group_id, turning any
 * group below 101 into 0. Those two fields then select which rows are read and which are written.
 * Writes run on the inherited connNanakoDB and end with autoCommitNanakoDB4Success, or with
 * rollbackNanakoDB4Failed in each catch block; update, defaultImagePasswordUpdate and doAnalyze
 * also call writeLog and commit the log connection afterwards. check, defaultImagePasswordUpdate
 * and doAnalyze all add errors to the same validex field, and doAnalyze reads the two mail-error
 * flags that doSendMail sets.
 */
package jp.co.caldabex.nanako.admin.accessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.caldabex.framework.entity.SendMail;
import jp.co.caldabex.nanako.admin.bean.Analyze;
import jp.co.caldabex.nanako.admin.bean.AnalyzeSearch;
import jp.co.caldabex.nanako.admin.bean.SendMessage;
import jp.co.caldabex.nanako.admin.bean.SetupInfo;
import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.nanako.server.ServerLicense;
import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * パスワードポリシーアクセサクラスです。
 */
public class Pwp extends CommonAccessor {

	private static Logger logger = Logger.getLogger(Pwp.class.getName());

	/**
	 * Shared error collector. check adds to this object and returns it, so the assignment validex
	 * = check(...) in add and update keeps the same instance. Errors recorded by one call stay
	 * here for any later call on the same accessor.
	 */
	ValidationException validex = new ValidationException();
	/**
	 * 本人宛メール送信エラーフラグ。
	 */
	private boolean pwpBlnTransErr;
	/**
	 * 通知メール送信エラーフラグ。
	 */
	private boolean pwpBlnAddTransErr;
	/**
	 * Set at the start of every write method from the caller's entity; it is the value bound to
	 * each UPDATE_ID column.
	 */
	private String executor_login_id;
	/**
	 * Holds 0 or a value of at least 101 after the normalisation in each write method. It chooses
	 * the source policy row in add and update and limits the ALIAS updates under an APE license.
	 */
	private int executor_group_id;

	/**
	 * コンストラクタ
	 * @param registedLoginID ログイン処理を実行したユーザのログインID。
	 * @param registedGroupID ログイン処理を実行したユーザの所属グループID。
	 * @param clientIP        ログイン処理を実行したクライアントのIPアドレス。
	 * @param infoOrigin      ログイン処理を実行したユーザのユーザ管理方式
	 * @throws CommonException システムエラーが発生した場合。
	 */
	public Pwp(String registedLoginID, int registedGroupID, String clientIP, String infoOrigin) throws CommonException {
		super(Pwp.class.getName(), registedLoginID, registedGroupID, clientIP, infoOrigin);
	}

	/**
	 * コンストラクタ
	 * @param connNanakoDB    Nanako接続オブジェクト
	 * @param connLogDB       Log接続オブジェクト<br>
	 * @param registedLoginID ログイン処理を実行したユーザのログインID。
	 * @param registedGroupID ログイン処理を実行したユーザの所属グループID。
	 * @param clientIP        ログイン処理を実行したクライアントのIPアドレス。
	 * @param infoOrigin      ログイン処理を実行したユーザのユーザ管理方式
	 * @throws CommonException システムエラーが発生した場合。
	 */
	public Pwp(
		Connection connNanakoDB,
		Connection connLogDB,
		String registedLoginID,
		int registedGroupID,
		String clientIP,
		String infoOrigin)
		throws CommonException {

		super(
			connNanakoDB,
			connLogDB,
			Pwp.class.getName(),
			registedLoginID,
			registedGroupID,
			clientIP,
			infoOrigin);
	}

	/**
	 * Pwp情報の追加を行う。
	 * @param   group_id    グループID。
	 * @param   login_user_entity   LoginUserEntity。
	 * @throws  CommonException   
	 * @throws  ValidationException 
	 */
	public void add(int group_id, jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity)
		throws CommonException, ValidationException {

		logger.info("accessor.Pwp.add(int,LoginUserEntity):START!!");
		logger.debug("add_group_id=" + group_id);

		// The executor's group decides which existing policy is copied. The group_id argument is
		// used only as the GROUP_ID of the inserted rows.
		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();

		// With the cut-off, an executor in group 57 (or 0, or a negative group) reads through the
		// bean built for group 0, while an executor in group 150 reads through the bean for group
		// 150.
		if (executor_group_id < 101) {
			executor_group_id = 0;
		}

		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id=" + executor_group_id);

		ValidationException vException = new ValidationException();

		jp.co.caldabex.nanako.admin.bean.Pwp pwpBean = null;
		jp.co.caldabex.nanako.admin.model.Pwp pwp = null;

		//入力チェック
		try {
			// first() positions the bean before its values are read through get(); each setting
			// below is copied from that one row into a new PwpModel.
			pwpBean = new jp.co.caldabex.nanako.admin.bean.Pwp(executor_group_id);

			pwpBean.first();

			// The copy goes through the model so that check can validate it; any errors the model
			// already holds are tested right after this try block.
			pwp = new jp.co.caldabex.nanako.admin.model.PwpModel();

			pwp.setMinimum_password(pwpBean.get().getMinimum_password());
			pwp.setMinimum_password_sm(pwpBean.get().getMinimum_password_sm());
			pwp.setHistory_save_num(pwpBean.get().getHistory_save_num());
			pwp.setPassword_type(pwpBean.get().getPassword_type());
			pwp.setDefault_password(pwpBean.get().getDefault_password());
			pwp.setChar_check(pwpBean.get().getChar_check());
			pwp.setFixpw_valid(pwpBean.get().getFixpw_valid());
			pwp.setFixpw_alarm(pwpBean.get().getFixpw_alarm());
			pwp.setMouse(pwpBean.get().getMouse());
			pwp.setDefault_image_password(pwpBean.get().getDefault_image_password());
			pwp.setFixpw_impossible(pwpBean.get().getFixpw_impossible());
			pwp.setDefpw_prohibition(pwpBean.get().getDefpw_prohibition());
			pwp.setImagepw_valid_flag(pwpBean.get().getImagepw_valid_flag());
			pwp.setImagepw_valid(pwpBean.get().getImagepw_valid());
			pwp.setImagepw_alarm(pwpBean.get().getImagepw_alarm());
			pwp.setImagepw_valid_tran(pwpBean.get().getImagepw_valid_tran());
			pwp.setRepetition_flag(pwpBean.get().getRepetition_flag());
			pwp.setAll_matrix_flag(pwpBean.get().getAll_matrix_flag());
			pwp.setSame_position_flag(pwpBean.get().getSame_position_flag());
			pwp.setPwpol_prohibition(pwpBean.get().getPwpol_prohibition());
			pwp.setMinimum_fixpw_num(pwpBean.get().getMinimum_fixpw_num());
			pwp.setMinimum_imagepw_num(pwpBean.get().getMinimum_imagepw_num());

		} catch (CommonException ce) {
			ce.printStackTrace();
			throw ce;
		} catch (ValidationException ve) {
			ve.printStackTrace();
			throw ve;
		} catch (SQLException se) {
			se.printStackTrace();
			// Both checked types above are rethrown unchanged. SQL failures become RDB022 and
			// anything else becomes SYS019, each keeping the cause.
			throw new CommonException("RDB022", se);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019", e);
		}

		// Errors the model gathered while its values were set stop the add before check runs and
		// before anything is written.
		vException = pwp.getValidationException();

		if (vException.getErrorSize() != 0) {
			logger.debug("vException.getErrorSize()=" + vException.getErrorSize());
			throw vException;
		}

		// check is only reached when the model reported no errors, so any errors here come from
		// the range rules in check or from an earlier call.
		validex = check(pwp);

		if (validex.getErrorSize() != 0) {
			logger.debug("validex.getErrorSize()=" + validex.getErrorSize());
			throw validex;
		}

		jp.co.caldabex.nanako.admin.bean.ProhibitionImage prohibition_image;
		//禁止イメージを抽出
		try {
			// Loads the executor group's prohibition images so they can be copied under the new
			// group_id after the policy row is inserted.
			prohibition_image = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(executor_group_id);
		} catch (CommonException ce) {
			ce.printStackTrace();
			throw ce;
		} catch (SQLException se) {
			se.printStackTrace();
			throw new CommonException("RDB022", se);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019", e);
		}

		StringBuffer sbPrepareQuery = new StringBuffer();

		//DB追加処理
		try {
			// One timestamp is used for REGIST_DATE and UPDATE_DATE of the policy row and of every
			// copied image row, so all of them carry the same time.
			Timestamp toDay = new Timestamp(System.currentTimeMillis());

			// ID01.  パスワードポリシ情報追加
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			// The 26 placeholders follow the numbered column comments in order, and DELETE_FLAG is
			// written as the literal 0 in the 27th position. A new column needs a matching
			// placeholder and setter index.
			sbPrepareQuery.append("insert into PASSWORD_INFO(");
			sbPrepareQuery.append(" HISTORY_SAVE_NUM"); /* 1   */
			sbPrepareQuery.append(",CHAR_CHECK"); /* 2       */
			sbPrepareQuery.append(",FIXPW_IMPOSSIBLE"); /* 3     */
			sbPrepareQuery.append(",PASSWORD_TYPE"); /* 4      */
			sbPrepareQuery.append(",DEFPW_PROHIBITION"); /* 5   */
			sbPrepareQuery.append(",MINIMUM_PASSWORD"); /* 6     */
			sbPrepareQuery.append(",FIXPW_VALID"); /* 7          */
			sbPrepareQuery.append(",FIXPW_ALARM"); /* 8          */
			sbPrepareQuery.append(",MINIMUM_PASSWORD_SM"); /* 9   */
			sbPrepareQuery.append(",IMAGEPW_VALID_FLAG"); /* 10   */
			sbPrepareQuery.append(",IMAGEPW_VALID_TRAN"); /* 11   */
			sbPrepareQuery.append(",IMAGEPW_VALID"); /* 12       */
			sbPrepareQuery.append(",IMAGEPW_ALARM"); /* 13       */
			sbPrepareQuery.append(",MOUSE"); /* 14               */
			sbPrepareQuery.append(",DEFAULT_IMAGE_PASSWORD"); /* 15 */
			sbPrepareQuery.append(",PWPOL_PROHIBITION"); /* 16   */
			sbPrepareQuery.append(",MINIMUM_FIXPW_NUM"); /* 17   */
			sbPrepareQuery.append(",MINIMUM_IMAGEPW_NUM"); /* 18 */
			sbPrepareQuery.append(",GROUP_ID"); /* 19           */
			sbPrepareQuery.append(",REGIST_DATE"); /* 20        */
			sbPrepareQuery.append(",UPDATE_DATE"); /* 21        */
			sbPrepareQuery.append(",UPDATE_ID"); /* 22          */
			sbPrepareQuery.append(",DEFAULT_PASSWORD"); /* 23   */
			sbPrepareQuery.append(",REPETITION_FLAG"); /* 24 */
			sbPrepareQuery.append(",ALL_MATRIX_FLAG"); /* 25 */
			sbPrepareQuery.append(",SAME_POSITION_FLAG"); /* 26 */
			sbPrepareQuery.append(",DELETE_FLAG"); /* 27 */
			sbPrepareQuery.append(") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)");

			// Every setter index matches the numbered comment above. Index 19 binds the target
			// group_id, and index 22 binds the executor's login ID.
			PreparedStatement stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			/* 1.HISTORY_SAVE_NUM */
			stmtP.setInt(1, pwp.getHistory_save_num());
			/* 2.CHAR_CHECK */
			stmtP.setString(2, pwp.getChar_check());
			/* 3.FIXPW_IMPOSSIBLE */
			stmtP.setString(3, pwp.getFixpw_impossible());
			/* 4.PASSWORD_TYPE */
			stmtP.setString(4, pwp.getPassword_type());
			/* 5.DEFPW_PROHIBITION */
			stmtP.setString(5, pwp.getDefpw_prohibition());
			/* 6.MINIMUM_PASSWORD */
			stmtP.setInt(6, pwp.getMinimum_password());
			/* 7.FIXPW_VALID */
			stmtP.setInt(7, pwp.getFixpw_valid());
			/* 8.FIXPW_ALARM */
			stmtP.setInt(8, pwp.getFixpw_alarm());
			/* 9.MINIMUM_PASSWORD_SM */
			stmtP.setInt(9, pwp.getMinimum_password_sm());
			/* 10.IMAGEPW_VALID_FLAG */
			stmtP.setString(10, pwp.getImagepw_valid_flag());
			/* 11.IMAGEPW_VALID_TRAN */
			stmtP.setString(11, pwp.getImagepw_valid_tran());
			/* 12.IMAGEPW_VALID */
			stmtP.setInt(12, pwp.getImagepw_valid());
			/* 13.IMAGEPW_ALARM */
			stmtP.setInt(13, pwp.getImagepw_alarm());
			/* 14.MOUSE */
			stmtP.setString(14, pwp.getMouse());
			/* 15.DEFAULT_IMAGE_PASSWORD */
			stmtP.setString(15, pwp.getDefault_image_password());
			/* 16.PWPOL_PROHIBITION */
			stmtP.setString(16, pwp.getPwpol_prohibition());
			/* 17.MINIMUM_FIXPW_NUM */
			stmtP.setInt(17, pwp.getMinimum_fixpw_num());
			/* 18.MINIMUM_IMAGEPW_NUM */
			stmtP.setInt(18, pwp.getMinimum_imagepw_num());
			/* 19.GROUP_ID */
			stmtP.setInt(19, group_id);
			/* 20.REGIST_DATE */
			stmtP.setTimestamp(20, toDay);
			/* 21.UPDATE_DATE */
			stmtP.setTimestamp(21, toDay);
			/* 22.UPDATE_ID */
			stmtP.setString(22, executor_login_id);
			/* 23.DEFAULT_PASSWORD */
			stmtP.setString(23, pwp.getDefault_password());
			/* 24.REPETITION_FLAG */
			stmtP.setString(24, pwp.getRepetition_flag());
			/* 25.ALL_MATRIX_FLAG */
			stmtP.setString(25, pwp.getAll_matrix_flag());
			/* 26.SAME_POSITION_FLAG */
			stmtP.setString(26, pwp.getSame_position_flag());

			logger.debug("stmtP------" + stmtP.toString());
			// executeUpdate returns the inserted row count. Any value other than 1 throws RDB023,
			// and the CommonException catch below rolls back and rethrows it.
			int NumOfInsert = stmtP.executeUpdate();
			logger.debug("NumOfInsert----" + NumOfInsert);
			stmtP.close();

			if (NumOfInsert != 1) {
				logger.error("PasswordPolicyNumOfInsert!=1!!");
				throw new CommonException("RDB023");
			}

			//　ID02.禁止イメージ情報追加IDを１から採番
			int i = 1;
			// Copied images are numbered from 1 in cursor order. Three source rows become IMAGE_ID
			// 1, 2 and 3 under group_id, whatever their source IDs were. A null or empty result
			// skips straight to the commit with only the policy row inserted.
			if (prohibition_image != null && prohibition_image.size() != 0) {
				// Rewinds the cursor so the loop starts at the first row even if the bean was
				// already moved.
				prohibition_image.beforeFirst();
				while (prohibition_image.next()) {

					// Each row is passed through the model so its validation runs before the
					// insert; an error throws out of the loop before that row is written.
					jp.co.caldabex.nanako.admin.model.ProhibitionImage m_prohibition_image = new jp.co.caldabex.nanako.admin.model.ProhibitionImage();

					/* IMAGE_NAME */
					m_prohibition_image.setImage_name(prohibition_image.getString("IMAGE_NAME"));
					/* IMAGE */
					m_prohibition_image.setImage(prohibition_image.getString("IMAGE"));
					/* INVALID_FLAG */
					m_prohibition_image.setInvalid_flag(prohibition_image.getString("INVALID_FLAG"));

					vException = m_prohibition_image.getValidationException();
					if (vException.getErrorSize() != 0) {
						throw vException;
					}

					sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
					// The new row gets the same shared timestamp and executor as the policy row,
					// with DELETE_FLAG fixed at 0 in the SQL text.
					sbPrepareQuery.append("insert into prohibition_image (");
					sbPrepareQuery.append(
						"IMAGE_ID,IMAGE_NAME,IMAGE,INVALID_FLAG,REGIST_DATE,UPDATE_DATE,UPDATE_ID,DELETE_FLAG,GROUP_ID");
					sbPrepareQuery.append(") values (");
					sbPrepareQuery.append("?,?,?,?,?,?,?,0,?");
					sbPrepareQuery.append(")");

					stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());

					/* 1 IMAGE_ID */
					stmtP.setInt(1, i);
					/* 2 IMAGE_NAME */
					stmtP.setString(2, m_prohibition_image.getImage_name());
					/* 3 IMAGE */
					stmtP.setString(3, m_prohibition_image.getImage());
					/* 4 INVALID_FLAG */
					stmtP.setString(4, m_prohibition_image.getInvalid_flag());
					/* 5 REGIST_DATE */
					stmtP.setTimestamp(5, toDay);
					/* 6 UPDATE_DATE */
					stmtP.setTimestamp(6, toDay);
					/* 7 UPDATE_ID */
					stmtP.setString(7, executor_login_id);
					/* 8 GROUP_ID */
					stmtP.setInt(8, group_id);

					logger.debug("stmtP------" + stmtP.toString());
					// Unlike the policy insert, the count for each image row is only logged and
					// not checked.
					NumOfUpdated = stmtP.executeUpdate();
					logger.debug("NumOfUpdated----" + NumOfUpdated);

					//生成したIDを一つ加算
					i++;
				}

				stmtP.close();
			} else {
				logger.debug("executorProhibitionImage is null!!");
			}

			// Reached only after the policy insert and every image insert have run. Each catch
			// below calls rollbackNanakoDB4Failed instead.
			autoCommitNanakoDB4Success();

		} catch (SQLException se) {
			se.printStackTrace();

			try {
				// A ValidationException thrown by the rollback replaces the original error.
				// Otherwise SQL errors surface as RDB023 without their cause.
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB023");
		} catch (CommonException ce) {
			ce.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("SYS019");
		}

		if (!autoCommitFlag) {
			// Set only on the success path, after the commit helper has returned, and only when
			// autoCommitFlag is false.
			tracsactionStatus = true;
		}

		logger.info("accessor.Pwp.add(int,LoginUserEntity):END!!");

	}

	/**
	 * パスワードポリシ登録情報を確認する。
	 * @param pwp Pwpクラス。
	 * @return 入力値のエラー情報。 
	 * @throws CommonException システムでエラーが発生した時。
	 */
	private ValidationException check(jp.co.caldabex.nanako.admin.model.Pwp pwp) throws CommonException {
		logger.info("accessor.Pwp.check(Pwp):START!!");

		//1.パスワード履歴保存世代数（不変更回数）
		try {
			// The history count must lie in 1..99. For example, 0 or 100 adds PWP011.
			if (Integer.valueOf(pwp.getHistory_save_num()).intValue() < 1
				|| Integer.valueOf(pwp.getHistory_save_num()).intValue() > 99) {
				validex.setErrorList("PWP011");
			}
		} catch (NumberFormatException ne) {
			ne.printStackTrace();
			validex.setErrorList("PWP001");
		}

		//3. パスワード種別に「パスワード番号」を選択した場合、初期パスワード
		int intMiniPw;
		try {
			// MINIMUM_PASSWORD must lie in 8..64. It is also the lower bound for the default
			// password length checked below.
			intMiniPw = pwp.getMinimum_password();
			if (intMiniPw < 8 || intMiniPw > 64) {
				validex.setErrorList("PWP013");
			}

			int iLenDefPw;
			// A default password is required only for password type "2". A null or empty value
			// adds PWP002.
			if (pwp.getPassword_type().equals("2")) {
				//a.必須入力チェック
				if (!ParameterCheck.isNullOrEmpty(pwp.getDefault_password())) {
					//c.初期パスワード長を取得(64)
					iLenDefPw = pwp.getDefault_password().getBytes().length;
					// Length is counted in bytes of the platform default charset, so a multi-byte
					// character counts more than once. With minimum 8, an 8-byte value passes the
					// length test and a 65-byte value fails; ParameterCheck.checkPassword must
					// also accept it.
					if (iLenDefPw < intMiniPw || iLenDefPw > 64 || !ParameterCheck.checkPassword(pwp.getDefault_password())) {
						validex.setErrorList("PWP012");
					}
				} else {
					validex.setErrorList("PWP002");
				}
			}
		} catch (NumberFormatException ne) {
			ne.printStackTrace();
			validex.setErrorList("PWP013");
		}

		//5.有効期限(日数）
		if (pwp.getFixpw_valid() < 1 || pwp.getFixpw_valid() > 99) {
			// Fixed-password expiry and warning days are each checked on their own 1..99 range.
			// The two values are not compared with each other.
			validex.setErrorList("PWP014");
		}

		//6.警告開始期限(日数）
		if (pwp.getFixpw_alarm() < 1 || pwp.getFixpw_alarm() > 99) {
			validex.setErrorList("PWP015");
		}

		//7.最小文字数
		//デフォルトを8に設定する
		int intMinimun_password_sm = 8;
		// The local value stays at 8 when the stored minimum is out of range, so the sum check
		// below still compares against the lowest allowed length.
		if (pwp.getMinimum_password_sm() < 8 || pwp.getMinimum_password_sm() > 64) {
			validex.setErrorList("PWP016");
		} else {
			intMinimun_password_sm = pwp.getMinimum_password_sm();
		}

		//最小文字数が固定パスワード最小数＋イメージパスワード最小数以上であること
		int intMinimum_fixpw_num = pwp.getMinimum_fixpw_num();
		int intMinimum_imagepw_num = pwp.getMinimum_imagepw_num();

		// With minimum 10, a fixed minimum of 6 plus an image minimum of 5 gives 11 > 10 and adds
		// PWP302, while 6 + 4 passes. If the minimum was out of range, 8 is used instead, so 5 + 4
		// fails.
		if (intMinimum_fixpw_num + intMinimum_imagepw_num > intMinimun_password_sm) {
			validex.setErrorList("PWP302");
		}

		//11.VPWSSーイメージ有効期限(日数）
		if (pwp.getImagepw_valid() < 1 || pwp.getImagepw_valid() > 365) {
			// Image expiry and warning days allow up to 365, wider than the 99 allowed for
			// fixed-password days.
			validex.setErrorList("PWP017");
		}

		//12.VPWSSーイメージ警告開始期限（日数）
		if (pwp.getImagepw_alarm() < 1 || pwp.getImagepw_alarm() > 365) {
			validex.setErrorList("PWP018");
		}

		//13.VPWSSーイメージ文字数
		if (validex.getErrorSize() == 0) {
			// The database lookup runs only when validex holds no errors at all, including errors
			// left from earlier calls on this instance.
			jp.co.caldabex.nanako.admin.bean.ProhibitionImage prohibition_image = null;

			// ProhibitionImageベースを抽出し
			try {
				// The bean is built from the stored default image password and the executor's
				// group; its first row decides the PWP031 check below.
				prohibition_image = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(pwp.getDefault_image_password(), executor_group_id);
				logger.debug("PASSWORD_IMPOSSIBLE_LIST.size():" + prohibition_image.size());

				// 絵柄パスワードの文字数が最小文字数より小さい場合はエラー
				if (pwp.getPassword_type().equals("3") && pwp.getMinimum_password_sm() > pwp.getImageText().length()) {
					// For type "3", the image text must have at least MINIMUM_PASSWORD_SM
					// characters, counted with length() rather than bytes. A 6-character text
					// under minimum 8 adds PWP019.
					validex.setErrorList("PWP019");
				}

				// DBから取得したイメージパスワードが活性化済みかどうか
				if (prohibition_image.size() != 0) {
					prohibition_image.next();
					if (!prohibition_image.getString("INVALID_FLAG").equals("1")
						&& pwp.getPassword_type().equals("3")) {
						validex.setErrorList("PWP031");
					}
				}

			} catch (SQLException se) {
				// Lookup failures become system errors (RDB022 or SYS020) instead of validation
				// entries.
				se.printStackTrace();
				throw new CommonException("RDB022", se);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommonException("SYS020", e);
			} finally {
				prohibition_image = null;
			}
		}

		// Returns the shared field, so the caller sees every error gathered so far, not only those
		// added in this call.
		return validex;
	}

	/**
	 * 検索結果のPassword Policyリストを取得する。
	 * @return Password Policyリスト。
	 * @throws CommonException システムエラーが発生する場合。
	 * @throws ValidationException 入力エラーが発生する場合。
	 */
	public static HashMap getList() throws CommonException, ValidationException {
		logger.info("accessor.Pwp.getList():START!");

		try {
			// Static, so it needs no accessor instance. The map built by the bean is returned as
			// is, with exceptions mapped the same way as in add.
			jp.co.caldabex.nanako.admin.bean.Pwp pwp = new jp.co.caldabex.nanako.admin.bean.Pwp();

			return pwp.getList();

		} catch (CommonException ce) {
			ce.printStackTrace();
			throw ce;
		} catch (ValidationException ve) {
			ve.printStackTrace();
			throw ve;
		} catch (SQLException se) {
			se.printStackTrace();
			throw new CommonException("RDB022", se);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019", e);
		}

	}

	/**
	 * Pwp情報を取得する。
	 * @param group_id グループID。
	 * @return Pwp。
	 * @throws ValidationException 入力エラーが発生した時。
	 * @throws CommonException システムでエラーが発生した時。
	 */
	public static jp.co.caldabex.nanako.admin.model.Pwp get(int group_id)
		throws CommonException, ValidationException {
		logger.info("accessor.Pwp.get(int):START!");

		try {
			jp.co.caldabex.nanako.admin.bean.Pwp pwp;

			// Under an APE license, group 42 reads through the bean for 0 and group 230 through
			// its own. Without the license, every caller reads through the bean for 0. The <= 100
			// test is the same integer cut-off as the < 101 tests elsewhere.
			if (ServerLicense.isAPE()) {
				if (group_id <= 100) {
					group_id = 0;
				}

				pwp = new jp.co.caldabex.nanako.admin.bean.Pwp(group_id);
			} else {
				pwp = new jp.co.caldabex.nanako.admin.bean.Pwp(0);
			}

			// Positions on the first row; get() then hands it back as a model.
			pwp.first();

			return pwp.get();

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
	 * Pwp情報の削除を行う。
	 * @param   group_id    グループID。
	 * @param   login_user_entity   LoginUserEntity。
	 * @throws  CommonException   
	 * @throws  ValidationException 
	 */
	public void delete(int group_id, jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity)throws CommonException, ValidationException {

		logger.debug("accessor.Pwp.delete(int,LoginUserEntity):START!!");
		logger.debug("delete_group_id=" + group_id);
		
		// In delete the normalised group is only logged. Both updates below use the group_id
		// argument.
		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();

		// Same cut-off as the other write methods: values below 101 become 0.
		if(executor_group_id<101)
		{
			executor_group_id=0;
		}
		
		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id="+executor_group_id);
		
		Timestamp toDay=new Timestamp(System.currentTimeMillis());
		
		StringBuffer sbPrepareQuery=new StringBuffer();
	
		// PWPOLを削除
		try
		{
			sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
			// This is a soft delete: the row keeps its data and gets DELETE_FLAG '1'. There is no
			// DELETE_FLAG condition, so a row that is already deleted is updated again and still
			// counts.
			sbPrepareQuery.append("update PASSWORD_INFO set");
			sbPrepareQuery.append(" DELETE_FLAG='1'");
			sbPrepareQuery.append(",UPDATE_DATE=?");
			sbPrepareQuery.append(",UPDATE_ID=?");
			sbPrepareQuery.append(" where GROUP_ID=?");
			
			PreparedStatement stmtP=connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			stmtP.setTimestamp(1,toDay);
			stmtP.setString(2,executor_login_id);
			stmtP.setInt(3,group_id);
			
			logger.debug("stmtP------"+stmtP.toString());
			int NumOfUpdate=stmtP.executeUpdate();
			logger.debug("NumOfUpdate----"+NumOfUpdate);
			
			stmtP.close();
			
			// Exactly one PASSWORD_INFO row per group is expected. A count of 0 or more than 1
			// throws RDB025, and the catch below rolls back.
			if(NumOfUpdate!=1)
			{
				logger.error("PasswordPolicyNumOfUpdate!=1!!");
				throw new CommonException("RDB025");
			}
			
			// 禁止イメージベースを削除
			sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
			// Only images not yet flagged are soft-deleted. The flag value "1" is bound as a
			// parameter rather than written into the SQL text.
			sbPrepareQuery.append("update prohibition_image set");
			sbPrepareQuery.append(" DELETE_FLAG=?,"); /* ?1Ｍ削除フラグ                      */
			sbPrepareQuery.append(" UPDATE_ID=?,"); /* ?2Ｍ更新者ＩＤ                      */
			sbPrepareQuery.append(" UPDATE_DATE=?"); /* ?3Ｍ更新日                          */
			sbPrepareQuery.append(" where (DELETE_FLAG!='1')"); /* 削除フラグ(使用されているレコードのみ)      */
			sbPrepareQuery.append(" and (GROUP_ID=?)"); /* ?4Ｍグループ.ＩＤ 】条件                 */
	
			// A second timestamp is taken for the image rows, so their UPDATE_DATE can differ
			// slightly from the policy row's.
			stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());  
	
			/* 1 削除フラグ */
			stmtP.setString(1, "1");
			/* 2 更新者ＩＤ */
			stmtP.setString(2, executor_login_id);
			/* 3 更新日 */
			stmtP.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			/* 4 グループID */
			stmtP.setInt(4, group_id);
	
			logger.debug("stmtP------" + stmtP.toString());
			// The image count is only logged, so a group with no images still commits.
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
	
			stmtP.close();
	
			autoCommitNanakoDB4Success();
			
		}
		catch (SQLException se) {
			se.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			// SQL errors surface as RDB025 without their cause, after the rollback.
			throw new CommonException("RDB025");
		}
		catch (CommonException ce) {
			ce.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw ce;
		}
		catch (Exception e) {
			e.printStackTrace();
			
			try{
				rollbackNanakoDB4Failed();
			}
			catch(ValidationException ve)
			{
				ve.printStackTrace();
				throw ve;
			}
			
			throw new CommonException("SYS019");
		}

		if(!autoCommitFlag)
		{
			tracsactionStatus=true;
		}
		
		logger.debug("accessor.Pwp.delete(int,LoginUserEntity):END!!");
	}
	
	/**
	 * Pwp情報の編集を行う。
	 * @param   login_user_entity   LoginUserEntity。
	 * @param   m_pwp            	Pwp。
	 * @throws  CommonException   
	 * @throws  ValidationException 
	 */
	public void update(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity,jp.co.caldabex.nanako.admin.model.Pwp m_pwp)
			throws CommonException, ValidationException {

		logger.debug("accessor.Pwp.update(LoginUserEntity,Pwp):START!!");

		// Unlike add and delete, update writes the executor's own group row (or group 0); there is
		// no group parameter.
		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();

		if(executor_group_id<101)
		{
			executor_group_id=0;
		}

		logger.debug("executor_login_id="+executor_login_id);
		logger.debug("executor_group_id="+executor_group_id);
		
		jp.co.caldabex.nanako.admin.bean.Pwp pwp;
		
		try
		{
			// The stored row is read through the bean for the executor's group under an APE
			// license, and through the bean for group 0 otherwise.
			if(ServerLicense.isAPE())
			{
				pwp=new jp.co.caldabex.nanako.admin.bean.Pwp(executor_group_id);
			}
			else
			{
				pwp=new jp.co.caldabex.nanako.admin.bean.Pwp(0);
			}
	
			// The stored DEFAULT_IMAGE_PASSWORD then replaces the incoming value, because the
			// UPDATE below never writes that column. check then validates against the stored
			// value.
			pwp.first();
			
			// 登録済みの初期イメージパスワードを引き継ぐ
			m_pwp.setDefault_image_password(pwp.getString("DEFAULT_IMAGE_PASSWORD"));
		}
		catch (SQLException se) {
			se.printStackTrace();
			// A failure while reading the stored row throws RDB022 or SYS019 without its cause,
			// before anything is written.
			throw new CommonException("RDB022");
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019");
		}
		
		// Validation runs before any write, so a rejected policy leaves the database unchanged.
		validex = check(m_pwp);

		if (validex.getErrorSize() != 0) {
			logger.debug("validex.getErrorSize()=" + validex.getErrorSize());
			throw validex;
		}
		
		StringBuffer sbPrepareQuery = new StringBuffer();
		
		try
		{
			//初期パスワードを暗号化
			StringBuffer sbRetDP = new StringBuffer();
			byte[] aryBytes = m_pwp.getDefault_password().getBytes();
			int iLenDefPw = aryBytes.length;
			for (int i = 0; i < iLenDefPw; i++) {
				sbRetDP.append("F");
				sbRetDP.append((char) aryBytes[i]);
			}

			// The encrypted value is bound only when the type is "2". For other types it is
			// computed and not used.
			String strDP = ComServ.enCrypt(new String(sbRetDP));
			
			//■PasswordPolicyをUPDATE
			
			Timestamp toDay=new Timestamp(System.currentTimeMillis());
			
			sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
			// Columns 1 to 23 are always bound. DEFAULT_PASSWORD is appended only for type "2",
			// which moves the WHERE placeholder from 24 to 25.
			sbPrepareQuery.append("update PASSWORD_INFO set");
			sbPrepareQuery.append(" HISTORY_SAVE_NUM=?");			/* 1		パスワード履歴保存世代数*/
			sbPrepareQuery.append(",CHAR_CHECK=?");					/* 2		文字種チェック            */
			sbPrepareQuery.append(",FIXPW_IMPOSSIBLE=?");			/* 3		入力禁止文字数            */
			sbPrepareQuery.append(",PASSWORD_TYPE=?");				/* 4		パスワード種別            */
			sbPrepareQuery.append(",DEFPW_PROHIBITION=?");	      	/* 5		*/
			sbPrepareQuery.append(",MINIMUM_PASSWORD=?");			/* 6		*/
			sbPrepareQuery.append(",FIXPW_VALID=?");				/* 7		有効期限用（日数）        */
			sbPrepareQuery.append(",FIXPW_ALARM=?");				/* 8		警告開始期限（日数）      */
			sbPrepareQuery.append(",MINIMUM_PASSWORD_SM=?");		/* 9		最小文字数                */
			sbPrepareQuery.append(",IMAGEPW_VALID_FLAG=?");			/* 10		VPWSSーイメージ有効期限フラグ          */
			sbPrepareQuery.append(",IMAGEPW_VALID_TRAN=?");			/* 11		VPWSSーイメージ有効期限更新タイミング  */
			sbPrepareQuery.append(",IMAGEPW_VALID=?");				/* 12		VPWSSーイメージ有効期限（日数）        */
			sbPrepareQuery.append(",IMAGEPW_ALARM=?");				/* 13		VPWSSーイメージ警告開始期限（日数）    */
			sbPrepareQuery.append(",MOUSE=?");						/* 14		マウス移動入力フラグ      */
			sbPrepareQuery.append(",PWPOL_PROHIBITION=?");			/* 15		Pwp共通禁止設定           */
			sbPrepareQuery.append(",MINIMUM_FIXPW_NUM=?");			/* 16		*/
			sbPrepareQuery.append(",MINIMUM_IMAGEPW_NUM=?");		/* 17		*/
			sbPrepareQuery.append(",GROUP_ID=?");					/* 18		グループID                */
			sbPrepareQuery.append(",UPDATE_DATE=?");				/* 19		更新日                   */
			sbPrepareQuery.append(",UPDATE_ID=?");					/* 20		更新者ＩＤ               */
			sbPrepareQuery.append(",REPETITION_FLAG=?");			/* 21 */
			sbPrepareQuery.append(",ALL_MATRIX_FLAG=?");			/* 22 */
			sbPrepareQuery.append(",SAME_POSITION_FLAG=?");			/* 23 */
			// This test must agree with the one at the binding step below, or the placeholder
			// count and the setter indexes would not match.
			if(m_pwp.getPassword_type().equals("2"))
			{
				sbPrepareQuery.append(",DEFAULT_PASSWORD=?");		/* 24暗号化された初期パスワード */
			}
			sbPrepareQuery.append(" where GROUP_ID=?");
			
			PreparedStatement stmtP=connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			stmtP.setInt(1,m_pwp.getHistory_save_num());
			stmtP.setString(2,m_pwp.getChar_check());
			stmtP.setString(3,m_pwp.getFixpw_impossible());
			stmtP.setString(4,m_pwp.getPassword_type());
			stmtP.setString(5,m_pwp.getDefpw_prohibition());
			stmtP.setInt(6,m_pwp.getMinimum_password());
			stmtP.setInt(7,m_pwp.getFixpw_valid());
			stmtP.setInt(8,m_pwp.getFixpw_alarm());
			stmtP.setInt(9,m_pwp.getMinimum_password_sm());
			stmtP.setString(10,m_pwp.getImagepw_valid_flag());
			stmtP.setString(11,m_pwp.getImagepw_valid_tran());
			stmtP.setInt(12,m_pwp.getImagepw_valid());
			stmtP.setInt(13,m_pwp.getImagepw_alarm());
			stmtP.setString(14,m_pwp.getMouse());
			stmtP.setString(15,m_pwp.getPwpol_prohibition());
			stmtP.setInt(16,m_pwp.getMinimum_fixpw_num());
			stmtP.setInt(17,m_pwp.getMinimum_imagepw_num());
			// GROUP_ID is set to the same value the WHERE matches, so the row keeps its key.
			stmtP.setInt(18,executor_group_id);
			stmtP.setTimestamp(19,toDay);
			stmtP.setString(20,executor_login_id);
			stmtP.setString(21, m_pwp.getRepetition_flag());
			stmtP.setString(22, m_pwp.getAll_matrix_flag());
			stmtP.setString(23, m_pwp.getSame_position_flag());
			
			if(m_pwp.getPassword_type().equals("2"))
			{
				stmtP.setString(24,strDP);
				stmtP.setInt(25,executor_group_id);
			}
			else
			{
				stmtP.setInt(24,executor_group_id);
			}

			logger.debug("stmtP------"+stmtP.toString());
			int NumOfUpdated=stmtP.executeUpdate();
			logger.debug("NumOfUpdated----"+NumOfUpdated);
			stmtP.close();
			
			// Exactly one policy row must match; any other count throws RDB025, and the catch
			// rolls back.
			if(NumOfUpdated!=1)
			{
				logger.error("PasswordPolicyNumOfUpdate!=1!!");
				throw new CommonException("RDB025");
			}
			
			//①IMAGE_FLAG='1'のALIASの有効期限を更新
			sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
			// Recomputes VALID_TERM for aliases with IMAGE_FLAG '1' from FIXPW_VALID: setup_date
			// plus N days, then set to 23:59:59.999 of that day. With N = 30, each alias expires
			// at the end of the thirtieth day after its setup date.
			sbPrepareQuery.append("update ALIAS");
			// The day count is an int concatenated into the SQL, so it has no placeholder.
			sbPrepareQuery.append(" set VALID_TERM = to_timestamp( to_char(setup_date + '" + m_pwp.getFixpw_valid() + " day' , 'yyyy-mm-dd 23:59:59.999'), 'yyyy-mm-dd hh24.mi.ss.ms')");
			sbPrepareQuery.append(" where DELETE_FLAG!='1'");
			sbPrepareQuery.append(" and IMAGE_FLAG='1'");
		
			// Under APE, group 0 reaches aliases whose GROUP_ID is null or at most 100, and any
			// other group reaches only its own aliases. Without APE, every alias not flagged as
			// deleted is updated.
			if(ServerLicense.isAPE())
			{
				if(executor_group_id<=100)
				{
					sbPrepareQuery.append(" and ((GROUP_ID is null) or (GROUP_ID<=100))");
				}
				else
				{
					sbPrepareQuery.append(" and (GROUP_ID='" + executor_group_id + "')");
				}
			}

			stmtP=connNanakoDB.prepareStatement(sbPrepareQuery.toString());

			logger.debug("stmtP------"+stmtP.toString());
		 
		 	// Alias counts are only logged; having no matching aliases is not an error.
		 	NumOfUpdated = stmtP.executeUpdate();
		 	logger.debug("NumOfUpdated----" + NumOfUpdated);
		 	stmtP.close();
		 	
		 	//②IMAGE_FLAG='0'のALIASの有効期限を更新
		 	//　有効期限指定により：
	 		//	指定する場合、VALID_TERM = SETUP_DATE + '指定日数' 
	 		// 	指定しない場合、VALID_TERM =　SETUP_DATE
			sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
			sbPrepareQuery.append("update ALIAS");
		
			sbPrepareQuery.append(" set VALID_TERM=");
			// When IMAGEPW_VALID_FLAG is "1", aliases with IMAGE_FLAG '0' get setup_date plus
			// IMAGEPW_VALID days at 23:59:59.999. Otherwise VALID_TERM is reset to SETUP_DATE
			// itself.
			if(m_pwp.getImagepw_valid_flag().equals("1"))
			{
				sbPrepareQuery.append("to_timestamp( to_char(setup_date + '" + m_pwp.getImagepw_valid() + " day' , 'yyyy-mm-dd 23:59:59.999'), 'yyyy-mm-dd hh24.mi.ss.ms')");
			}
			else
			{
				sbPrepareQuery.append("SETUP_DATE");
			}
			
			sbPrepareQuery.append(" where DELETE_FLAG!='1'");
		 	sbPrepareQuery.append(" and IMAGE_FLAG='0'");
		 
		 	if(ServerLicense.isAPE())
			{
				if(executor_group_id<=100)
				{
		 			sbPrepareQuery.append(" and ((GROUP_ID is null) or (GROUP_ID<=100))");
				}
				else
				{
					sbPrepareQuery.append(" and (GROUP_ID='" + executor_group_id + "')");
				}
			}
		   
			stmtP=connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			logger.debug("stmtP------"+stmtP.toString());
			 
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
		  	
			//再利用禁止
			if(!"0".equals(m_pwp.getPwpol_prohibition())) {
				// Any PWPOL_PROHIBITION other than "0", null included, sets PW_CHANGE '4' on every
				// alias in the same group scope as the expiry updates.
				sbPrepareQuery.delete(0,sbPrepareQuery.capacity());
				sbPrepareQuery.append("update ALIAS set");
				sbPrepareQuery.append(" PW_CHANGE='4',"       );
				sbPrepareQuery.append(" UPDATE_DATE=?,"         );
				sbPrepareQuery.append(" UPDATE_ID=?"    );
				sbPrepareQuery.append(" where (DELETE_FLAG!='1')");
		  		
				if(ServerLicense.isAPE())
				{
					if(executor_group_id<=100)
					{
						sbPrepareQuery.append(" and ((GROUP_ID is null) or (GROUP_ID<=100))");
					}
					else
					{
						sbPrepareQuery.append(" and (GROUP_ID='" + executor_group_id + "')");
					}
				}
			   
				stmtP=connNanakoDB.prepareStatement(sbPrepareQuery.toString());
				stmtP.setTimestamp(1,toDay);
				stmtP.setString(2,executor_login_id);
				logger.debug("stmtP------"+stmtP.toString());

				NumOfUpdated = stmtP.executeUpdate();
				logger.debug("NumOfUpdated----" + NumOfUpdated);
				stmtP.close();
			}
 
			// The policy and alias changes are committed before writeLog runs. If writeLog or the
			// log commit then fails, rollbackNanakoDB4Failed runs after autoCommitNanakoDB4Success
			// has already been called.
			autoCommitNanakoDB4Success();

			logAction="OA2701";
			logStatus="OS0303";

			writeLog();

			autoCommitLogDB4Success();
		}
		catch (SQLException se) {
			se.printStackTrace();
			
			try{
				rollbackNanakoDB4Failed();
			}
			catch(ValidationException ve)
			{
				ve.printStackTrace();
				throw ve;
			}
			
			throw new CommonException("RDB025");
		}
		catch (CommonException ce) {
			ce.printStackTrace();
			
			try{
				rollbackNanakoDB4Failed();
			}
			catch(ValidationException ve)
			{
				ve.printStackTrace();
				throw ve;
			}
			
			throw ce;
		}
		catch (Exception e) {
			e.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				// Here a ValidationException from the rollback is wrapped as SYS019 instead of
				// being rethrown as in the two branches above.
				throw new CommonException("SYS019", ve);
			}

			throw new CommonException("SYS019");
		}

		logger.debug("accessor.Pwp.update(LoginUserEntity,Pwp):END!!");
	}
	
	/**
	 * 絵柄デフォルトパスワードの登録を行う。
	 * @param   login_user_entity   	LoginUserEntity。
	 * @param   image_text            	絵柄テキスト。
	 * @param   image_point          	絵柄情報。
	 * @param   min_size             	最小文字数。
	 * @param   fix_pass             	固定のパスワード。
	 * @param   tkn_img              	随機のイメージパスワード。
	 * @param   img_pw              	VPASSのイメージパスワードを暗号化したもの。
	 * 
	 * @throws  CommonException   
	 * @throws  ValidationException 
	 */
	public void defaultImagePasswordUpdate(
		jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity,
		String image_text,
		String image_point,
		int min_size,
		String fix_pass,
		StringTokenizer tkn_img,
		String img_pw)
		throws CommonException, ValidationException {

		logger.debug("accessor.Pwp.defaultImagePasswordUpdate(LoginUserEntity,String,String,int,String,StringTokenizer,String):Start!");

		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();

		if (executor_group_id < 101) {
			executor_group_id = 0;
		}

		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id=" + executor_group_id);

		//入力チェック
		if (isNullOrEmpty(image_text)) {
			// Errors collect in validex and are thrown together after the image lookup, so one
			// call can report several problems.
			validex.setErrorList("PWP009");
		}

		if (!isNullOrEmpty(image_text)) {
			int iMiniPw;
			try {
				// The byte length must lie between min_size and 64. With min_size 8, a 6-byte text
				// adds PWP029.
				iMiniPw = image_text.getBytes().length;
				if (iMiniPw < min_size || iMiniPw > 64) {
					validex.setErrorList("PWP029");
				}

				//入力文字数が固定パスワード長とイメージ数の合計と一致しなければエラー
				if (image_text.length() != fix_pass.length() + tkn_img.countTokens()) {
					// The character count must equal the fixed part plus the number of image
					// tokens. For example, fix_pass "abcd" with 4 tokens needs an 8-character
					// text. countTokens does not advance the tokenizer, so both calls see the same
					// count.
					validex.setErrorList("PWP019");
				} else {
					// Even when the sum matches, zero tokens adds PWP019, so at least one image is
					// required.
					if (tkn_img.countTokens() == 0) {
						validex.setErrorList("PWP019");
					}
				}

			} catch (NumberFormatException ex) {
				validex.setErrorList("PWP019");
			}
		}

		//入力チェックを済むと、ProhibitionImageベースを抽出
		if (validex.getErrorSize() == 0) {
			jp.co.caldabex.nanako.admin.bean.ProhibitionImage prohibition_image = null;

			// ProhibitionImageベースを抽出
			try {
				// Runs only when no error is recorded. The bean is built from img_pw and the
				// executor's group, and its first row is tested below.
				prohibition_image = new jp.co.caldabex.nanako.admin.bean.ProhibitionImage(0, img_pw, executor_group_id);
				logger.debug("PASSWORD_IMPOSSIBLE_LIST.size():" + prohibition_image.size());

				// As in check, a first row whose INVALID_FLAG is not "1" adds PWP031, and no rows
				// means no error.
				if (prohibition_image.size() != 0) {
					prohibition_image.next();
					if (!prohibition_image.getString("INVALID_FLAG").equals("1")) {
						validex.setErrorList("PWP031");
					}
				}
			} catch (SQLException se) {
				se.printStackTrace();
				throw new CommonException("RDB022", se);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommonException("SYS020", e);
			} finally {
				prohibition_image = null;
			}
		}

		if (validex.getErrorSize() != 0) {
			logger.debug("validex.getErrorSize()=" + validex.getErrorSize());
			throw validex;
		}

		Timestamp toDay = new Timestamp(System.currentTimeMillis());

		StringBuffer sbPrepareQuery = new StringBuffer();

		try {
			int NumOfUpdated;

			//■PasswordPolicyをUPDATE
			sbPrepareQuery.delete(0, sbPrepareQuery.capacity());
			// Only DEFAULT_IMAGE_PASSWORD changes, stored exactly as received in img_pw. Exactly
			// one row of the executor's group must match, or RDB025 is thrown.
			sbPrepareQuery.append("update PASSWORD_INFO set");
			sbPrepareQuery.append(" DEFAULT_IMAGE_PASSWORD=?");
			sbPrepareQuery.append(" where GROUP_ID=?");

			PreparedStatement stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			stmtP.setString(1, img_pw);
			stmtP.setInt(2, executor_group_id);

			logger.debug("stmtP------" + stmtP.toString());
			NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();

			if (NumOfUpdated != 1) {
				logger.error("PasswordPolicyNumOfUpdate!=1!!");
				throw new CommonException("RDB025");
			}

			// The policy connection is committed before writeLog and the log commit, as in update.
			autoCommitNanakoDB4Success();

			logAction = "OA2707";
			logStatus = "OS0303";

			writeLog();

			autoCommitLogDB4Success();

		} catch (SQLException se) {
			se.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB025");
		} catch (CommonException ce) {
			ce.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("SYS019");
		}

		logger.debug(
			"accessor.Pwp.defaultImagePasswordUpdate(LoginUserEntity,String,String,int,String,StringTokenizer,String):END!!");
	}

	/**
	 * VPASS認証サーバーのパスワードポリシ設定を更新する。
	* @return エラーのVPASSサーバ一覧。
	*/
	public ArrayList refreshPwp() throws CommonException {

		logger.debug("accessor.Pwp.refreshPwp():START!!");

		ArrayList errList = new ArrayList();

		//認証サーバーIPを取得
		String auth1_svr = Utilities.getUserProperty("AUTH1_SVR");
		// Each of the two server slots is refreshed only when both its address property and its
		// refresh property are non-blank.
		String auth2_svr = Utilities.getUserProperty("AUTH2_SVR");

		logger.debug("AUTH1_SVR=" + auth1_svr);
		logger.debug("AUTH2_SVR=" + auth2_svr);

		String REFRESH_PasswordPolicy_auth1 = "";
		String REFRESH_PasswordPolicy_auth2 = "";

		// The refresh property is read only for a configured server; otherwise it stays "", which
		// the later test skips.
		if (auth1_svr != null && auth1_svr.trim().length() != 0) {
			REFRESH_PasswordPolicy_auth1 = Utilities.getUserProperty("REFRESH_PasswordPolicy_auth1");
		}

		if (auth2_svr != null && auth2_svr.trim().length() != 0) {
			REFRESH_PasswordPolicy_auth2 = Utilities.getUserProperty("REFRESH_PasswordPolicy_auth2");
		}

		logger.debug("REFRESH_PasswordPolicy_auth1=" + REFRESH_PasswordPolicy_auth1);
		logger.debug("REFRESH_PasswordPolicy_auth2" + REFRESH_PasswordPolicy_auth2);

		if (REFRESH_PasswordPolicy_auth1 != null && REFRESH_PasswordPolicy_auth1.trim().length() != 0) {
			// A false result puts that server's address into the returned list. If only the second
			// refresh fails, the list holds the AUTH2_SVR value.
			if (!refreshAuth(REFRESH_PasswordPolicy_auth1)) {

				errList.add(auth1_svr);
			}
		}

		if (REFRESH_PasswordPolicy_auth2 != null && REFRESH_PasswordPolicy_auth2.trim().length() != 0) {
			if (!refreshAuth(REFRESH_PasswordPolicy_auth2)) {

				errList.add(auth2_svr);
			}
		}

		// An empty list means every attempted refresh returned true, or that no server was
		// configured.
		return errList;
	}

	/**
	 * 選択された絵柄を使用しているエイリアスのパスワード変更状態を更新し、通知メールを送信する。
	 * @param   login_user_entity   LoginUserEntity。
	 * @param   anaObj              分析結果。
	 * @param   list                選択チェックのリスト。
	 * @return  メール送信に失敗した場合true。
	 * @throws  CommonException   
	 * @throws  ValidationException 
	 */
	public boolean doAnalyze(jp.co.caldabex.nanako.admin.model.LoginUserEntity login_user_entity,Analyze anaObj,ArrayList list)
		throws CommonException, ValidationException {

		logger.debug("accessor.Pwp.doAnalyze(LoginUserEntity,Analyze,ArrayList):Start!");

		// The user ID is needed later only to look up the executor's mail address in doSendMail.
		String executor_user_id = login_user_entity.getUserID();
		executor_login_id = login_user_entity.getLoginID();
		executor_group_id = login_user_entity.getGroupID();
		if (executor_group_id < 101) {
			executor_group_id = 0;
		}
		logger.debug("executor_login_id=" + executor_login_id);
		logger.debug("executor_group_id=" + executor_group_id);
		SendMessage pwpMessage = null;
		int count = 0;
		int i;
		StringBuffer sbWhere = new StringBuffer();
		// 条件にバインドする絵柄
		ArrayList imageList = new ArrayList();
		String analyzeCheck;
		try {
			// The analysis search object builds the base WHERE for the executor's group. anaObj
			// rows and list entries are walked together, so list must follow the same row order as
			// anaObj.
			AnalyzeSearch anaSerObj = anaObj.getAnalyzeSearchObj();
			anaObj.beforeFirst();
			sbWhere.append(anaSerObj.createFlagWhereQuery(executor_group_id));
			// next() runs for every list entry, selected or not, so the cursor row always matches
			// index i.
			for (i = 0; i < list.size(); i++) {
				anaObj.next();
				analyzeCheck = (String) list.get(i);
				// A non-empty entry selects that row's IMAGE. Two selected rows add " and (  image
				// = ? or  image = ? ) " to the base filter.
				if (!isNullOrEmpty(analyzeCheck)) {
					if (count == 0) {
						sbWhere.append(" and ( ");
					} else {
						sbWhere.append(" or ");
					}
					sbWhere.append(" image = ?");
					imageList.add(anaObj.getString("IMAGE"));
					count++;
				}
			}

			// The closing parenthesis is added only when at least one condition was opened.
			if (count >= 1) {
				sbWhere.append(" ) ");
			}
		} catch (SQLException se) {
			se.printStackTrace();
			throw new CommonException("RDB022");
		}

		// With nothing selected, PWA003 is thrown before any update runs.
		if (count == 0) {
			validex.setErrorList("PWA003");
			throw validex;
		}
		Timestamp toDay = new Timestamp(System.currentTimeMillis());

		StringBuffer sbPrepareQuery = new StringBuffer();
		//■ALIASをUPDATE
		sbPrepareQuery.append("update alias set");
		// Aliases that match the base filter and any selected image get PW_CHANGE '9'.
		sbPrepareQuery.append(" pw_change='9',");
		sbPrepareQuery.append(" UPDATE_DATE=?,");
		sbPrepareQuery.append(" UPDATE_ID=?");
		sbPrepareQuery.append(sbWhere.toString());
		boolean blnSendMailErrFlg;
		try {
			PreparedStatement stmtP = connNanakoDB.prepareStatement(sbPrepareQuery.toString());
			stmtP.setTimestamp(1, toDay);
			stmtP.setString(2, executor_login_id);
			for (int j = 0; j < imageList.size(); j++) {
				// Image values start after UPDATE_DATE and UPDATE_ID, so the j-th selected image
				// binds to index j + 3.
				stmtP.setString(j + 3, (String) imageList.get(j));
			}
			logger.debug("##################stmtP------" + stmtP.toString());
			int NumOfUpdated = stmtP.executeUpdate();
			logger.debug("NumOfUpdated----" + NumOfUpdated);
			stmtP.close();
			// The alias update is committed before any mail is sent, so a later mail failure does
			// not undo it.
			autoCommitNanakoDB4Success();

			// The message is created only after the commit succeeds, so mail is attempted only on
			// that path.
			pwpMessage = new SendMessage(2);
			blnSendMailErrFlg = false;

		} catch (SQLException ex) {
			ex.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("RDB024");
		} catch (Exception e) {
			e.printStackTrace();

			try {
				rollbackNanakoDB4Failed();
			} catch (ValidationException ve) {
				ve.printStackTrace();
				throw ve;
			}
			throw new CommonException("SYS019");
		}
		try {
			if (pwpMessage != null) {
				// Mail goes to the executor's own address using template type 4; the affected
				// aliases are not mailed individually.
				doSendMail(
					executor_user_id,
					executor_login_id,
					Integer.toString(executor_group_id),
					4,
					pwpMessage);
				// Both flags are fields, so a true value left by an earlier call on this instance
				// also makes this result true.
				blnSendMailErrFlg = (pwpBlnAddTransErr || pwpBlnTransErr) ? true : false;
			}
			logAction = "OA2710";
			logStatus = "OS0303";

			writeLog();

			autoCommitLogDB4Success();
		} catch (Exception e) {
			e.printStackTrace();
			// If a mail flag is set, the failure is reported through the return value; any other
			// failure becomes SYS022. When the personal mail fails, writeLog and the log commit
			// are skipped.
			blnSendMailErrFlg = blnSendMailErrFlg || pwpBlnTransErr || pwpBlnAddTransErr;
			if (!blnSendMailErrFlg) {
				//メール送信エラーの場合を除き、例外とする。
				throw new CommonException("SYS022");
			}
		}
		// true means some mail failed after the alias update had already been committed.
		return blnSendMailErrFlg;
	}

	/**
	 * 指定文面テンプレートを取得し、メール送信を行う。
	 * @param strUser_ID  ユーザID。
	 * @param strLogin_ID ログインID。
	 * @param strGroup_ID グループID。
	 * @param iType       文面種別。
	 * @param message     SendMessage。
	 * @throws CommonException メール送信時に例外が発生した場合。
	 */
	private void doSendMail(String strUser_ID, String strLogin_ID, String strGroup_ID, int iType, SendMessage message)
		throws CommonException {
		logger.info("accessor.doSendMail(String,String,String int,SendMessage):START!!");
		SendMail sendmail;
		Hashtable htMessage;

		jp.co.caldabex.nanako.admin.bean.User userObj;
		SetupInfo setupObj;

		String pwpMail_to;
		String pwpMail_from;

		try {
			// MAIL comes from the user row and MAIL_FROM from SetupInfo. next() is called once on
			// each, so only their first rows are used.
			userObj = new jp.co.caldabex.nanako.admin.bean.User(strUser_ID, Utils.makeWhereString(strGroup_ID), "");
			userObj.next();
			setupObj = new SetupInfo();
			setupObj.next();

			// 宛先・送信元のメールアドレスを取得
			pwpMail_to = userObj.getString("MAIL");
			pwpMail_from = setupObj.getString("MAIL_FROM");

			sendmail = SendMail.getInstance();
			// The template supplies the SEND_FLAG, SUBJECT, CONTENT, LOGIN_ID_FLAG and APPEND_MAIL
			// entries read below.
			htMessage = message.getMessage(iType);
		} catch (SQLException se) {
			se.printStackTrace();
			throw new CommonException("RDB022");
		} catch (CommonException ce) {
			ce.printStackTrace();
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommonException("SYS019");
		}

		// An empty SEND_FLAG skips both mails, and the flags stay as they were.
		if (!((String) htMessage.get("SEND_FLAG")).equals("")) {

			String strSubject = (String) htMessage.get("SUBJECT");
			StringBuffer sbMsg = new StringBuffer();

			sbMsg.append((String) htMessage.get("CONTENT"));
			sbMsg.append("\n");

			// A non-empty LOGIN_ID_FLAG appends a "LoginID : " line after the content.
			if (!((String) htMessage.get("LOGIN_ID_FLAG")).equals("")) {
				String strRealmLogin_ID = "";
				String strRealmSepa;
				String strRealm = "";
				jp.co.caldabex.nanako.admin.bean.Group group;

				try {
					// The group row supplies REALM. With no rows, the realm stays empty and the
					// bare login ID is used.
					group = new jp.co.caldabex.nanako.admin.bean.Group(strGroup_ID, "dummy");

					if (group.size() > 0) {
						group.first();
						strRealm = group.getString("REALM");
					}

				} catch (SQLException se) {
					se.printStackTrace();
					throw new CommonException("");
				} catch (Exception e) {
					e.printStackTrace();
					throw new CommonException("SYS019");
				}

				// Under APE with a realm, the login ID becomes login + separator + realm; login
				// "u1" with realm "r" gives "u1", the separator, then "r".
				if (ServerLicense.isAPE() && !isNullOrEmpty(strRealm)) {
					strRealmSepa = Utils.getRelmeSeparator();
					strRealmLogin_ID = strLogin_ID + strRealmSepa + strRealm;
				} else {
					strRealmLogin_ID = strLogin_ID;
				}

				sbMsg.append("LoginID : ");
				sbMsg.append(strRealmLogin_ID);
				sbMsg.append("\n");
			}

			//送信
			try {

				// A null or empty user address skips the personal mail without setting any flag.
				if (!isNullOrEmpty(pwpMail_to)) {
					sendmail.doSendmail(pwpMail_to, pwpMail_from, strSubject, sbMsg.toString());
				}

			} catch (CommonException ce) {
				// A failed personal mail sets pwpBlnTransErr and rethrows, so the notification
				// mail is not attempted.
				pwpBlnTransErr = true;
				throw ce;
			}

			//通知メール送信
			try {

				// The notification mail to APPEND_MAIL is sent whenever SEND_FLAG is set. Its
				// failure only sets pwpBlnAddTransErr and is not rethrown.
				sendmail.doSendmail((String) htMessage.get("APPEND_MAIL"), pwpMail_from, strSubject, sbMsg.toString());
			} catch (CommonException ce) {
				pwpBlnAddTransErr = true;
			}
		}

		userObj = null;
		setupObj = null;
		logger.info("accessor.doSendMail(String,String,String int,SendMessage):END!!");
	}

}
