package jp.co.caldabex.nanako.admin.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import jp.co.caldabex.util.ValidationException;

/**
 * The password policy settings for one group: text password length and history, image password
 * counts and expiry, prohibited images, and matrix checks. Flags that are strings and counts that
 * are ints each keep their own type, and implementations and callers must use the same one.
 */
public interface Pwp {

	/**
	 * エラーリストを取得する。
	 * @return vException エラーリスト
	 */
	public ValidationException getValidationException();

	/** 最小パスワード長を返す。
		@return minimum_password 最小パスワード長 */
	public int getMinimum_password();

	/** 最小パスワード長(簡単化)を返す。
		@return minimum_password_sm 最小パスワード長(簡単化) */
	public int getMinimum_password_sm();

	/** 履歴保存数を返す。
		@return history_save_num 履歴保存数 */
	public int getHistory_save_num();

	/** パスワードタイプを返す。
		@return password_type パスワードタイプ */
	public String getPassword_type();

	/** デフォルトパスワードを返す。
		@return default_password デフォルトパスワード */
	public String getDefault_password();

	/** JSP表示用のデフォルトパスワードを返す。
		@return JSP表示用のデフォルトパスワード */
	public String getDefault_passwordForJSP();

	/** 文字チェックを返す。
		@return char_check 文字チェック */
	public String getChar_check();

	/** 変更回数設定を返す。
		@return fixpw_valid 変更回数設定 */
	public int getFixpw_valid();

	/** 変更回数警告を返す。
		@return fixpw_alarm 変更回数警告 */
	public int getFixpw_alarm();

	/** マウスを返す。
		@return mouse マウス */
	public String getMouse();

	/** デフォルトイメージパスワードを返す。
		@return default_image_password デフォルトイメージパスワード */
	public String getDefault_image_password();

	/** 不適切イメージパスワードを返す。
		@return fixpw_impossible 不適切イメージパスワード */
	public String getFixpw_impossible();

	/** デフォルト禁止を返す。
		@return defpw_prohibition デフォルト禁止 */
	public String getDefpw_prohibition();

	/** イメージパスワード有効フラグを返す。
		@return imagepw_valid_flag イメージパスワード有効フラグ */
	public String getImagepw_valid_flag();

	/** イメージパスワード有効期限を返す。
		@return imagepw_valid イメージパスワード有効期限 */
	public int getImagepw_valid();

	/** イメージパスワード有効期限警告を返す。
		@return imagepw_alarm イメージパスワード有効期限警告 */
	public int getImagepw_alarm();

	/** イメージパスワード有効期限遷移を返す。
		@return imagepw_valid_tran イメージパスワード有効期限遷移 */
	public String getImagepw_valid_tran();

	/** ポリシー禁止イメージを返す。
		@return pwpol_prohibition ポリシー禁止イメージ */
	public String getPwpol_prohibition();

	/** 最小固定イメージパスワード数を返す。
		@return minimum_fixpw_num 固定イメージパスワード数 */
	public int getMinimum_fixpw_num();

	/** 最小揺動イメージパスワード数を返す。
		@return minimum_imagepw_num 揺動イメージパスワード数 */
	public int getMinimum_imagepw_num();

	/** 同数チェックを返す。
		@return repetition_flag 同数チェック */
	public String getRepetition_flag();

	/** 全マトリクスを返す。
		@return all_matrix_flag イメージマトリクス */
	public String getAll_matrix_flag();

	/** 同位置マトリクスを返す。
		@return same_position_flag イメージマトリクス */
	public String getSame_position_flag();

	/** グループIDを返す。
		@return group_id グループID */
	public int getGroup_id();

	/** 最少パスワード長を設定する。
		@param minimum_password 最少パスワード長 */
	public void setMinimum_password(int minimum_password);

	/** 最少パスワード長(簡単化)を設定する。
		@param minimum_password_sm 最少パスワード長(簡単化) */
	public void setMinimum_password_sm(int minimum_password_sm);

	/** 履歴保存数を設定する。
		@param history_save_num 履歴保存数 */
	public void setHistory_save_num(int history_save_num);

	/** パスワードタイプを設定する。
		@param password_type パスワードタイプ */
	public void setPassword_type(String password_type);

	/** デフォルトパスワードを設定する。
		@param default_password デフォルトパスワード */
	public void setDefault_password(String default_password);

	/** 文字チェックを設定する。
		@param char_check 文字チェック */
	public void setChar_check(String char_check);

	/** 変更回数設定を設定する。
		@param fixPw_valid 変更回数設定 */
	public void setFixpw_valid(int fixPw_valid);

	/** 変更回数警告を設定する。
		@param fixPw_alarm 変更回数警告 */
	public void setFixpw_alarm(int fixPw_alarm);

	/** マウスを設定する。
		@param mouse マウス */
	public void setMouse(String mouse);

	/** デフォルトイメージパスワードを設定する。
		@param default_image_password デフォルトイメージパスワード */
	public void setDefault_image_password(String default_image_password);

	/** 不適切イメージパスワードを設定する。
		@param imagePw_impossible 不適切イメージパスワード */
	public void setFixpw_impossible(String imagePw_impossible);

	/** デフォルト禁止を設定する。
		@param defPw_prohibition デフォルト禁止 */
	public void setDefpw_prohibition(String defPw_prohibition);

	/** イメージパスワード有効フラグを設定する。
		@param imagePw_validFlag イメージパスワード有効フラグ */
	public void setImagepw_valid_flag(String imagePw_validFlag);

	/** イメージパスワード有効期限を設定する。
		@param imagePw_valid イメージパスワード有効期限 */
	public void setImagepw_valid(int imagePw_valid);

	/** イメージパスワード有効期限警告を設定する。
		@param imagePw_alarm イメージパスワード有効期限警告 */
	public void setImagepw_alarm(int imagePw_alarm);

	/** イメージパスワード有効期限遷移を設定する。
		@param imagePw_validTran イメージパスワード有効期限遷移 */
	public void setImagepw_valid_tran(String imagePw_validTran);

	/** ポリシー禁止フラグを設定する。
		@param pwpol_prohibition ポリシー禁止イメージ */
	public void setPwpol_prohibition(String pwpol_prohibition);

	/** 固定イメージパスワード数を設定する。
		@param fixPW_num 固定イメージパスワード数 */
	public void setMinimum_fixpw_num(int fixPW_num);

	/** 揺動イメージパスワード数を設定する。
		@param imagePW_num 揺動イメージパスワード数 */
	public void setMinimum_imagepw_num(int imagePW_num);

	/** 同数チェックを設定する。
		@param same_check 同数チェック */
	public void setRepetition_flag(String same_check);

	/** 全マトリクスを設定する。
		@param all_matrix イメージマトリクス */
	public void setAll_matrix_flag(String all_matrix);

	/** 同位置マトリクスを設定する。
		@param same_position 同位置マトリクス */
	public void setSame_position_flag(String same_position);

	/** グループIDを設定する。
		@param group_id グループID */
	public void setGroup_id(int group_id);

	/** ProhibitionImage禁止設定の画像のリストを獲得
	 * @return arrayList チェックボックスの状態
	 */
	public ArrayList getProhibitionImage();

	/** ProhibitionImage禁止設定の画像のリストを設定
	 * @param prohibitionImage チェックボックスの状態
	 */

	public void setProhibitionImage(ArrayList prohibitionImage);

	/**
	 * 指定した画像のチェックボックスのチェック状態を取得する。
	 * @param key 元画像
	 * @return チェックボックスの状態
	 */
	public String getTypeChecked(int key);

	/** 画像の順番を取得する。
     * @return imageMap 画像の順番
     */
	public HashMap getImageMap();

	/** 画像を決まった順番で取得する。
     * @return imageText 画像
     */
	public String getImageText();

	/** 画像を決まった順番で取得する(manageup)。
     * @return imageText 画像
     */
	public String getSimpleImage();

	/** UrlParamterのfor GUI。
	 * <br><br>urlParameters 画面遷移するとき URLパラメータ */
	public Hashtable getUrlParameters();

	/** UrlParamterのfor GUI。
	 * <br><br>urlParameters 画面遷移するとき URLパラメータ */
	public void setUrlParameters(Hashtable urlParameters);

}
