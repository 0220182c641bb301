/*
 * Loads password policy rows from the password_info table through the inherited CachedBean query,
 * either every group ordered by GROUP_ID or a single group by id, and turns them into model
 * objects. getList rewinds and walks every row into a map of PwpAuth keyed by group id, while get
 * copies only the current row into a PwpModel, so callers must position the row themselves before
 * calling it. Both methods ask the built object for its ValidationException and throw it when it
 * holds any error, so an invalid row never reaches the caller.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.sql.SQLException;
import java.util.HashMap;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.nanako.admin.model.PwpAuth;
import jp.co.caldabex.nanako.admin.model.PwpModel;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ValidationException;

/**
 * パスワード情報管理
 * 
 * 画面動作の背後で動くパスワードポリシーモデルです。
 *
 * CachedBeanをextendsします。
 * 結果セットアクセスの為いわゆる一般的なBeanではありません。
 *
 * クエリ「select ... from password_info order by GROUP_ID」を発行します。
 *
 *
 */
public class Pwp extends CachedBean {

	/**
	 * 全グループのパスワードポリシーデータを取得します。
	 * 
	 * @throws  CommonException
	 * @throws  Exception
	 * 
	 */
	public Pwp()
		throws CommonException, Exception {
		// Both constructors select the same column list, so get and getList can read any of these
		// names whichever constructor built the bean.
		super("nanakodb" ,"select MINIMUM_PASSWORD,MINIMUM_PASSWORD_SM,HISTORY_SAVE_NUM,PASSWORD_TYPE,"
				+ "DEFAULT_PASSWORD,CHAR_CHECK,FIXPW_VALID,FIXPW_ALARM," +
				"MOUSE,DEFAULT_IMAGE_PASSWORD,FIXPW_IMPOSSIBLE,DEFPW_PROHIBITION,DEFPW_PROHIBITION," +
				"IMAGEPW_VALID_FLAG,IMAGEPW_VALID,IMAGEPW_ALARM,IMAGEPW_VALID_TRAN,PWPOL_PROHIBITION," +
				"MINIMUM_FIXPW_NUM,MINIMUM_IMAGEPW_NUM,REPETITION_FLAG,ALL_MATRIX_FLAG,SAME_POSITION_FLAG,GROUP_ID " +
				"from password_info order by GROUP_ID") ;
	}

	/**
	 * 指定されたグループのパスワードポリシーデータを取得します。
	 * 
	 * @param   group_id    グループID
	 * @throws  CommonException
	 * @throws  Exception
	 * 
	 */
	public Pwp(int group_id)
		throws CommonException, Exception {
		// The int id goes straight into the WHERE clause, so the result holds only rows whose
		// GROUP_ID equals it, and it is empty when no such group exists.
		super("nanakodb" ,"select MINIMUM_PASSWORD,MINIMUM_PASSWORD_SM,HISTORY_SAVE_NUM,PASSWORD_TYPE,"
				+ "DEFAULT_PASSWORD,CHAR_CHECK,FIXPW_VALID,FIXPW_ALARM," +
				"MOUSE,DEFAULT_IMAGE_PASSWORD,FIXPW_IMPOSSIBLE,DEFPW_PROHIBITION,DEFPW_PROHIBITION," +
				"IMAGEPW_VALID_FLAG,IMAGEPW_VALID,IMAGEPW_ALARM,IMAGEPW_VALID_TRAN,PWPOL_PROHIBITION," +
				"MINIMUM_FIXPW_NUM,MINIMUM_IMAGEPW_NUM,REPETITION_FLAG,ALL_MATRIX_FLAG,SAME_POSITION_FLAG,GROUP_ID " +
				"from password_info where GROUP_ID =" + group_id) ;
	}

	/**
	 * 取得したデータベースの結果データからPwpAuthリストを取得します。
	 * 
	 * 認証用権限情報（PwpAuth）はこちらのリストを利用して検索処理を行うのが
	 * 一般的です。
	 * 
	 * @return  key.グループID value.PwpAuth権限情報のHashMap
	 * @throws  SQLException
	 * @throws  CommonException
	 * @throws  ValidationException
	 * 
	 */
	public HashMap<Integer, PwpAuth> getList()
		throws SQLException, CommonException, ValidationException
	{
		PwpAuth pwp;
		ValidationException vException;
		// GroupIDで引くHashMap
		HashMap<Integer, PwpAuth> pwpHash = new HashMap<Integer, PwpAuth>();

		// Rewinding first lets getList be called again, or after get, and still cover every row
		// from the start.
		beforeFirst();
		while(next()){
			// A fresh PwpAuth is made for each row; unlike get, this loop does not copy
			// PASSWORD_TYPE, DEFAULT_PASSWORD, DEFAULT_IMAGE_PASSWORD or PWPOL_PROHIBITION into
			// it.
			pwp = new PwpAuth();
			pwp.setMinimum_password(getInt("MINIMUM_PASSWORD"));
			pwp.setMinimum_password_sm(getInt("MINIMUM_PASSWORD_SM"));
			pwp.setHistory_save_num(getInt("HISTORY_SAVE_NUM"));
			pwp.setChar_check(getString("CHAR_CHECK"));
			pwp.setFixpw_valid(getInt("FIXPW_VALID"));
			pwp.setFixpw_alarm(getInt("FIXPW_ALARM"));
			pwp.setMouse(getString("MOUSE"));
			pwp.setFixpw_impossible(getString("FIXPW_IMPOSSIBLE"));
			pwp.setDefpw_prohibition(getString("DEFPW_PROHIBITION"));
			pwp.setImagepw_valid_flag(getString("IMAGEPW_VALID_FLAG"));
			pwp.setImagepw_valid(getInt("IMAGEPW_VALID"));
			pwp.setImagepw_alarm(getInt("IMAGEPW_ALARM"));
			pwp.setImagepw_valid_tran(getString("IMAGEPW_VALID_TRAN"));
			pwp.setMinimum_fixpw_num(getInt("MINIMUM_FIXPW_NUM"));
			pwp.setMinimum_imagepw_num(getInt("MINIMUM_IMAGEPW_NUM"));
			pwp.setRepetition_flag(getString("REPETITION_FLAG"));
			pwp.setAll_matrix_flag(getString("ALL_MATRIX_FLAG"));
			pwp.setSame_position_flag(getString("SAME_POSITION_FLAG"));
			pwp.setGroup_id(getInt("GROUP_ID"));
			vException = new ValidationException();
			vException = pwp.getValidationException();
			// One row with errors stops the whole call, so no partial map is ever returned.
			if (vException.getErrorSize() != 0)
			{
				throw vException;
			}
			// The map is keyed by GROUP_ID, so a later row with the same id replaces an earlier
			// one, and the map does not keep the query's GROUP_ID order; an empty result set gives
			// an empty map.
			pwpHash.put(getInt("GROUP_ID"),pwp);
		}
		return pwpHash ;
	}

	/**
	 * 1件取得用です。
	 * 
	 * @return	Pwpモデル（通常のモデル）
	 * @throws	CommonException
	 * @throws	SQLException
	 * @throws  ValidationException
	 * 
	 */
	public jp.co.caldabex.nanako.admin.model.Pwp get() throws
		SQLException, CommonException, ValidationException {
		// Reads whichever row is current and does not move the cursor, so the caller needs next()
		// or a similar positioning call first.
		jp.co.caldabex.nanako.admin.model.Pwp pwp =
			new PwpModel();
		pwp.setMinimum_password(getInt("MINIMUM_PASSWORD"));
		pwp.setMinimum_password_sm(getInt("MINIMUM_PASSWORD_SM"));
		pwp.setHistory_save_num(getInt("HISTORY_SAVE_NUM"));
		pwp.setPassword_type(getString("PASSWORD_TYPE"));
		pwp.setDefault_password(getString("DEFAULT_PASSWORD"));
		pwp.setChar_check(getString("CHAR_CHECK"));
		pwp.setFixpw_valid(getInt("FIXPW_VALID"));
		pwp.setFixpw_alarm(getInt("FIXPW_ALARM"));
		pwp.setMouse(getString("MOUSE"));
		pwp.setDefault_image_password(getString("DEFAULT_IMAGE_PASSWORD"));
		pwp.setFixpw_impossible(getString("FIXPW_IMPOSSIBLE"));
		pwp.setDefpw_prohibition(getString("DEFPW_PROHIBITION"));
		pwp.setImagepw_valid_flag(getString("IMAGEPW_VALID_FLAG"));
		pwp.setImagepw_valid(getInt("IMAGEPW_VALID"));
		pwp.setImagepw_alarm(getInt("IMAGEPW_ALARM"));
		pwp.setImagepw_valid_tran(getString("IMAGEPW_VALID_TRAN"));
		pwp.setPwpol_prohibition(getString("PWPOL_PROHIBITION"));
		pwp.setMinimum_fixpw_num(getInt("MINIMUM_FIXPW_NUM"));
		pwp.setMinimum_imagepw_num(getInt("MINIMUM_IMAGEPW_NUM"));
		pwp.setRepetition_flag(getString("REPETITION_FLAG"));
		pwp.setAll_matrix_flag(getString("ALL_MATRIX_FLAG"));
		pwp.setSame_position_flag(getString("SAME_POSITION_FLAG"));
		pwp.setGroup_id(getInt("GROUP_ID"));
		ValidationException vException = new ValidationException();
		vException = pwp.getValidationException();
		if (vException.getErrorSize() != 0)
		{
			throw vException;
		}
		return pwp;
	}
}
