/*
 * Plain holder for one prohibited image row, plus two display-only values from the group's
 * password settings. Each field is read and written through a matching getter and setter that only
 * assigns, with no checks. The error list is the vException field, which this class does not
 * declare, so it comes from Model.
 */
package jp.co.caldabex.nanako.admin.model;

import jp.co.caldabex.util.ValidationException;

/**
 * 禁止画像パスワード（prohibition_imageテーブルの1行）のモデル。<br>
 * 画像名などの入力チェックはaccessor.ProhibitionImage.checkで行い、ここは値を保持します。
 */
public class ProhibitionImage extends Model {

	private int image_id;
	private String image_name;
	private String image;
	private String invalid_flag;
	/**
	 * The int fields stay 0 until a setter is called.
	 */
	private int group_id;

	/** 表示用：グループのパスワードタイプ（password_info.PASSWORD_TYPE） */
	private String pass_type;
	/** 表示用：グループのデフォルト画像パスワード（password_info.DEFAULT_IMAGE_PASSWORD） */
	private String defo_img;

	public ProhibitionImage() {
	}

	/**
	 * エラーリストを取得する。
	 * @return vException エラーリスト
	 */
	public ValidationException getValidationException() {
		// Returns the field itself, not a copy, so errors added through the returned object are
		// seen by every holder of this model.
		return vException;
	}

	public int getImage_id() {
		return image_id;
	}
	public void setImage_id(int image_id) {
		this.image_id = image_id;
	}

	public String getImage_name() {
		return image_name;
	}
	public void setImage_name(String image_name) {
		this.image_name = image_name;
	}

	/** 暗号化された画像パスワード */
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}

	/** 無効フラグ（"1":無効、それ以外:有効） */
	public String getInvalid_flag() {
		return invalid_flag;
	}
	public void setInvalid_flag(String invalid_flag) {
		this.invalid_flag = invalid_flag;
	}

	public int getGroup_id() {
		return group_id;
	}
	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public String getPassType() {
		return pass_type;
	}
	public void setPassType(String pass_type) {
		this.pass_type = pass_type;
	}

	public String getDefoImg() {
		return defo_img;
	}
	public void setDefoImg(String defo_img) {
		this.defo_img = defo_img;
	}
}
