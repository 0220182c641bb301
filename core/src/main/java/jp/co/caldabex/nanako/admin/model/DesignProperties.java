package jp.co.caldabex.nanako.admin.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;

/**
 * Extending Properties lets load, store and getProperty work on the instance itself;
 * saveProperties writes into this map, while createProps fills a separate Properties.
 */
public class DesignProperties extends Properties {
	static String strFile = "";
	static String strLevel = "";
	/**
	 * The path fields are only set and read back through their setters and getters; each setter
	 * passes the value through Utils.replaceAll.
	 */
	static String headerPath = "";
	/**
	 * Each *Exist field holds "true" once setImgFileExist has found the matching file, and ""
	 * otherwise, including when the name is empty.
	 */
	static String headerExist = "";
	static byte[] headerByte = null;
	static String footerPath = "";
	static String footerExist = "";
	static byte[] footerByte = null;
	static String headerPwdPath = "";
	static String headerPwdExist = "";
	static byte[] headerPwdByte = null;
	static String footerPwdPath = "";
	static String footerPwdExist = "";
	static byte[] footerPwdByte = null;
	static String backPath = "";
	static String backExist = "";
	static byte[] backByte = null;

	/**
	 * Flag fields such as header, footer, standard_pic and bold_type are compared with "on" by the
	 * image helpers and passed through Utils.replaceOFF when written; an unset field stays "",
	 * which never equals "on".
	 */
	static String header = "";		// ヘッダ
	static String footer = "";		// フッタ
	static String bg_image_range = "";		// 背景画像範囲
	static String bg_image_shape = "";		// 背景画像形状
	static String bg_image_position = "";		// 背景画像位置
	static String bg_image_direction = "";		// 背景画像方向
	static String bg_color_inside = "";		// 内側背景画像カラー
	static String bg_color_outside = "";		// 外側背景画像カラー
	/**
	 * selectLoginPanelSize compares this with "2", "3" and "4"; any other value selects the
	 * largest panel.
	 */
	static String fontsize_id = "";		// 文字サイズ
	static String font_col = "";		// 文字カラー
	static String status_font_col = "";		// メッセージカラー
	static String error_font_col = "";		// エラーカラー
	/**
	 * "matrix_design0" and "matrix_design1" pick designs 0 and 1 in selectButton; any other value,
	 * "" included, picks design 2.
	 */
	static String matrix_design = "";		// マトリクスデザイン
	/**
	 * "0" selects the smaller buttons (20x25) and, with font size "2" or "3", the small panel; any
	 * other value selects the larger buttons (30x38).
	 */
	static String matrix_size = "";		// マトリクスサイズ
	/**
	 * The *01 border fields are written under the OUTSIDE keys and the *02 fields under the INSIDE
	 * keys, so the numbering does not follow the key names.
	 */
	static String border_col01 = "";		// ボーダー01カラー
	static String border_type01 = "";		// ボーダー01タイプ
	static String border_col02 = "";		// ボーダー02カラー
	static String border_type02 = "";		// ボーダー02タイプ
	static String smx_position = "";		// smxロゴ位置
	static String rogo_rocid = "";		// ロゴ配置位置
	static String smx_color = "";		// smxロゴカラー
	static String copy_position = "";		// コピーライト位置
	static String copy_rocid = "";		// コピーライト配置位置
	static String copy_color = "";		// コピーライトカラー
	static String standard_pic = "";		// 標準画像選択
	static String standard_size = "";		// 画像サイズ
	static String bold_type = "";		// 太字タイプ
	static String show_smx = "";		// SMXロゴ表示表示
	static String show_copy = "";		// コピーライト表示
	static String show_bgImage = "";		// 背景画像表示

	/**
	 * These defaults last until a setter or loadProperties replaces them. loadProperties copies
	 * HEAD_IMG0 and the like, so after a round trip with standard images these hold paths such as
	 * "header/HEAD_IMG0_SMALL.jpg", and "" when the header was switched off.
	 */
	static String headerName = "header.jpg";	// ヘッダー画像名
	static String footerName = "footer.jpg";	// フッター画像名
	static String headerPwdName = "headerPwd.jpg";	// ヘッダー（パスワード認証）画像名
	static String footerPwdName = "footerPwd.jpg";	// フッター（パスワード認証）画像名
	static String backName = "back.jpg";	// バック画像名

	/**
	 * IMG0 files go to HEAD_IMG0 and FOOT_IMG0 and IMG1 files to HEAD_IMG1 and FOOT_IMG1, each
	 * prefixed with "header/" or "footer/" by the image helpers.
	 */
	static String headSmallFile = "HEAD_IMG0_SMALL.jpg";
	static String headMediumFile = "HEAD_IMG0_MEDIUM.jpg";
	static String headLargeFile = "HEAD_IMG0_LARGE.jpg";
	static String headSmallPwdFile = "HEAD_IMG1_SMALL.jpg";
	static String headMediumPwdFile = "HEAD_IMG1_MEDIUM.jpg";
	static String headLargePwdFile = "HEAD_IMG1_LARGE.jpg";
	static String footSmallFile = "FOOT_IMG0_SMALL.jpg";
	static String footMediumFile = "FOOT_IMG0_MEDIUM.jpg";
	static String footLargeFile = "FOOT_IMG0_LARGE.jpg";
	static String footSmallPwdFile = "FOOT_IMG1_SMALL.jpg";
	static String footMediumPwdFile = "FOOT_IMG1_MEDIUM.jpg";
	static String footLargePwdFile = "FOOT_IMG1_LARGE.jpg";

/**
 * プロパティファイル作成処理
 * @param strFilePath
 * @param strDesignId
 */
	public void createProps(String strFilePath,String strDesignId){
		// ファイル出力
		String strFileName = strDesignId + ".properties";
		// strDesignId becomes part of the file name, so a value containing ".." or separators
		// could resolve elsewhere; the isInside check below stops the write in that case.
		File file = new File(strFilePath,strFileName);
		// Filling a fresh Properties instead of this means entries already loaded into this
		// instance are neither written nor changed.
		Properties prop = new Properties();
		// Propertiesにセット
		prop.setProperty("STANDARD_PIC",Utils.replaceOFF(standard_pic));			// 標準画像選択
		prop.setProperty("STANDARD_SIZE",standard_size);			// 標準画像サイズ
		prop.setProperty("SHOW_HEADER",Utils.replaceOFF(header));			// ヘッダ表示
		prop.setProperty("SHOW_FOOTER",Utils.replaceOFF(footer));			// フッタ表示
		prop.setProperty("BACKGROUND_IMAGE_RANGE",bg_image_range);			// 背景画像範囲
		prop.setProperty("BACKGROUND_IMAGE_SHAPE",bg_image_shape);			// 背景画像形状
		prop.setProperty("BACKGROUND_IMAGE_POSITION",bg_image_position);			// 背景画像位置
		prop.setProperty("BACKGROUND_IMAGE_DIRECTION",bg_image_direction);			// 背景画像方向
		prop.setProperty("BACKGROUND_COLOR_INSIDE",bg_color_inside);			// 内側背景画像カラー
		prop.setProperty("BACKGROUND_COLOR_OUTSIDE",bg_color_outside);			// 外側背景画像カラー
		prop.setProperty("FONT_SIZE",fontsize_id);			// 文字サイズ
		prop.setProperty("FONT_COLOR",font_col);			// 文字カラー
		prop.setProperty("MSG_COLOR",status_font_col);			// メッセージカラー
		prop.setProperty("EMSG_COLOR",error_font_col);			// エラーカラー
		prop.setProperty("OUTSIDE_BORDER_COLOR",border_col01);			// ボーダー01カラー
		prop.setProperty("SHOW_OUTSIDE_BORDER",Utils.replaceOFF(border_type01));			// ボーダー01タイプ
		prop.setProperty("INSIDE_BORDER_COLOR",border_col02);			// ボーダー02カラー
		prop.setProperty("SHOW_INSIDE_BORDER",Utils.replaceOFF(border_type02));			// ボーダー02タイプ
		prop.setProperty("SMX_DISPLAY",smx_position);			// SMXロゴ表示
		prop.setProperty("SMX_POSITION",rogo_rocid);			// ロゴ配置位置
		prop.setProperty("SMX_COLOR",smx_color);			// smxロゴカラー
		prop.setProperty("COPYRIGHT_DISPLAY",copy_position);			// コピーライト位置
		prop.setProperty("COPYRIGHT_POSITION",copy_rocid);			// コピーライト配置位置
		prop.setProperty("COPYRIGHT_COLOR",copy_color);			// コピーライトカラー
		prop.setProperty("BOLD_TYPE",Utils.replaceOFF(bold_type));			// 太字タイプ
		prop.setProperty("IMG_BASE",strDesignId+"/");			// 画像出力先
		prop.setProperty("SHOW_SMX",Utils.replaceOFF(show_smx));			// SMXロゴ表示
		prop.setProperty("SHOW_COPYRIGHT",Utils.replaceOFF(show_copy));			// コピーライト表示
		prop.setProperty("MATRIX_DESIGN",matrix_design);			// マトリクスデザイン選択
		prop.setProperty("MATRIX_SIZE",matrix_size);			// マトリクスサイズ
		// BTN_MAX, the fixed header and main panel sizes and the empty WAL0 are the same on every
		// write; BTN_MAX agrees with the 65 BTN keys written below.
		prop.setProperty("BTN_MAX","65");			// ボタン数
		prop.setProperty("HEAD_pln_W","400");			// ヘッダサイズ(幅）
		prop.setProperty("HEAD_pln_H","20");			// ヘッダサイズ(高さ）
		prop.setProperty("MAIN_pln_W","100%");			// メインサイズ(幅）
		prop.setProperty("MAIN_pln_H","236");			// メインサイズ(高さ）
		prop.setProperty("WAL0","");			// 背景画像
		// The image, panel and button helpers read the static fields, so all setters must have run
		// before this point; each initial array is simply replaced by the helper's result.
		String[] loginHeadImageArray = new String[2];
		loginHeadImageArray = this.selectHeadImage();												// ヘッダイメージ
		prop.setProperty("HEAD_IMG0",loginHeadImageArray[0]);
		prop.setProperty("HEAD_IMG1",loginHeadImageArray[1]);
		String[] loginFootImageArray = new String[2];
		loginFootImageArray = this.selectFootImage();												// フッタイメージ
		prop.setProperty("FOOT_IMG0",loginFootImageArray[0]);
		prop.setProperty("FOOT_IMG1",loginFootImageArray[1]);
		String[] loginPanelSizeArray = new String[6];
		// Example: fontsize_id "3" with matrix_size "1" gives a 660x42 header, a 660x370 main
		// panel and a 660x42 footer.
		loginPanelSizeArray = this.selectLoginPanelSize(fontsize_id,matrix_size);				// ヘッダメインフッタ
		prop.setProperty("HEAD_W",loginPanelSizeArray[0]);
		prop.setProperty("HEAD_H",loginPanelSizeArray[1]);
		prop.setProperty("MAIN_W",loginPanelSizeArray[2]);
		prop.setProperty("MAIN_H",loginPanelSizeArray[3]);
		prop.setProperty("FOOT_W",loginPanelSizeArray[4]);
		prop.setProperty("FOOT_H",loginPanelSizeArray[5]);
		String[] buttonSizeArray = new String[2];
		buttonSizeArray = this.selectButtonSize(matrix_size);
		prop.setProperty("BTN_W",buttonSizeArray[0]);
		prop.setProperty("BTN_H",buttonSizeArray[1]);
		// BACKGROUND_IMAGE takes backName as it stands, with no "on" test like the one applied to
		// the header and footer images.
		prop.setProperty("BACKGROUND_IMAGE",backName);			// バック画像ファイル
		prop.setProperty("SHOW_BGIMAGE",Utils.replaceOFF(show_bgImage));			// 背景画像表示

		// selectButton always returns 65 entries, the same as this loop's bound, so get(i) stays
		// in range.
		ArrayList buttomList = new ArrayList();
		buttomList = selectButton();
		for (int i=0; i<65; i++ ){
			prop.setProperty("BTN"+ i ,(String)buttomList.get(i));	// ボタン
		}

		try {
			// new File(strFilePath, "") stands for the base directory itself; the design file must
			// resolve inside it after canonicalisation. Errors are printed rather than thrown, so
			// the method returns normally whether or not the file was written.
			if (!isInside(new File(strFilePath, ""), file)) {
				throw new IOException("Invalid design id: " + strDesignId);
			}
			// The file name is stored as the comment line at the top of the output.
			prop.store(new FileOutputStream(file), strFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
/**
 * プロパティファイル読込処理
 * @param strFilePath
 * @param strFileName
 * @throws CommonException
 */
	public void loadProperties(String strFilePath,String strFileName)throws CommonException{
		// Properties.load adds to entries already in this map, so keys from an earlier load remain
		// unless the new file overrides them. Any failure, a missing file included, is wrapped in
		// CommonException SYS042.
		try {
			new DesignProperties();
			File filePath = new File(strFilePath);
			FileInputStream fis = new FileInputStream(new File(filePath,strFileName));
			this.load(fis);

			// Each value overwrites a shared static field, so every instance sees the loaded
			// design, not only this one.
			this.setHeaderName(this.getProperty("HEAD_IMG0"));	// ヘッダー画像名
			this.setFooterName(this.getProperty("FOOT_IMG0"));	// フッター画像名
			this.setHeaderPwdName(this.getProperty("HEAD_IMG1"));	// ヘッダー（パスワード認証）画像名
			this.setFooterPwdName(this.getProperty("FOOT_IMG1"));	// フッター（パスワード認証）画像名
			this.setBackName(this.getProperty("BACKGROUND_IMAGE"));	// バック画像名

			// These setters store getProperty's result unchanged, so a key missing from the file
			// leaves null in the field. The helpers later call equals on these fields, and
			// setProperty rejects null values.
			this.setHeader(this.getProperty("SHOW_HEADER"));			// ヘッダ
			this.setFooter(this.getProperty("SHOW_FOOTER"));			// フッタ
			this.setBg_image_range(this.getProperty("BACKGROUND_IMAGE_RANGE"));			// 背景画像範囲
			this.setBg_image_shape(this.getProperty("BACKGROUND_IMAGE_SHAPE"));			// 背景画像形状
			this.setBg_image_position(this.getProperty("BACKGROUND_IMAGE_POSITION"));			// 背景画像位置
			this.setBg_image_direction(this.getProperty("BACKGROUND_IMAGE_DIRECTION"));			// 背景画像方向
			this.setBg_color_inside(this.getProperty("BACKGROUND_COLOR_INSIDE"));			// 内側背景画像カラー
			this.setBg_color_outside(this.getProperty("BACKGROUND_COLOR_OUTSIDE"));			// 外側背景画像カラー
			this.setFontsize_id(this.getProperty("FONT_SIZE"));			// 文字サイズ
			this.setFont_col(this.getProperty("FONT_COLOR"));			// 文字カラー
			this.setStatus_font_col(this.getProperty("MSG_COLOR"));			// メッセージカラー
			this.setError_font_col(this.getProperty("EMSG_COLOR"));			// エラーカラー
			this.setMatrix_design(this.getProperty("MATRIX_DESIGN"));			// マトリクスデザイン
			this.setMatrix_size(this.getProperty("MATRIX_SIZE"));			// マトリクスデザインのサイズ
			this.setBorder_col01(this.getProperty("OUTSIDE_BORDER_COLOR"));			// ボーダー01カラー
			this.setBorder_type01(this.getProperty("SHOW_OUTSIDE_BORDER"));			// ボーダー01タイプ
			this.setBorder_col02(this.getProperty("INSIDE_BORDER_COLOR"));			// ボーダー02カラー
			this.setBorder_type02(this.getProperty("SHOW_INSIDE_BORDER"));			// ボーダー02タイプ
			this.setSmx_position(this.getProperty("SMX_DISPLAY"));			// SMXロゴ表示
			this.setRogo_rocid(this.getProperty("SMX_POSITION"));			// ロゴ配置位置 
			this.setSmx_color(this.getProperty("SMX_COLOR"));			// smxロゴカラー
			this.setCopy_position(this.getProperty("COPYRIGHT_DISPLAY"));			// コピーライト位置
			this.setCopy_rocid(this.getProperty("COPYRIGHT_POSITION"));			// コピーライト配置位置 
			this.setCopy_color(this.getProperty("COPYRIGHT_COLOR"));			// コピーライトカラー
			this.setStandard_pic(this.getProperty("STANDARD_PIC"));			// 標準画像選択
			this.setStandard_size(this.getProperty("STANDARD_SIZE"));			// 標準画像サイズ
			this.setBold_type(this.getProperty("BOLD_TYPE"));			// 太字タイプ
			this.setShow_smx(this.getProperty("SHOW_SMX"));				// SMXロゴ表示
			this.setShow_copy(this.getProperty("SHOW_COPYRIGHT"));		// コピーライト表示
			this.setShow_bgImage(this.getProperty("SHOW_BGIMAGE"));		// 背景画像表示
			
		} catch (Exception ex) {
			throw new CommonException("SYS042",ex);
		} 
	}

/**
 * プロパティファイル保存処理
 * @throws CommonException
 */
	public void saveProperties(String strFilePath,String strDesignId) throws CommonException {
		// Unlike createProps this writes into this instance, so any key loaded earlier and not set
		// below is written back out as well.
		String strFileName = strDesignId + ".properties";
		try {
			// A null field makes Properties.setProperty throw NullPointerException, which the
			// generic catch turns into SYS023.
			this.setProperty("STANDARD_PIC",Utils.replaceOFF(standard_pic));			// 標準画像選択
			this.setProperty("STANDARD_SIZE",standard_size);			// 標準画像サイズ
			this.setProperty("SHOW_HEADER",Utils.replaceOFF(header));			// ヘッダ表示
			this.setProperty("SHOW_FOOTER",Utils.replaceOFF(footer));			// フッタ表示
			this.setProperty("BACKGROUND_IMAGE_RANGE",bg_image_range);			// 背景画像範囲
			this.setProperty("BACKGROUND_IMAGE_SHAPE",bg_image_shape);			// 背景画像形状
			this.setProperty("BACKGROUND_IMAGE_POSITION",bg_image_position);			// 背景画像位置
			this.setProperty("BACKGROUND_IMAGE_DIRECTION",bg_image_direction);			// 背景画像方向
			this.setProperty("BACKGROUND_COLOR_INSIDE",bg_color_inside);			// 内側背景画像カラー
			this.setProperty("BACKGROUND_COLOR_OUTSIDE",bg_color_outside);			// 外側背景画像カラー
			this.setProperty("FONT_SIZE",fontsize_id);			// 文字サイズ
			this.setProperty("FONT_COLOR",font_col);			// 文字カラー
			this.setProperty("MSG_COLOR",status_font_col);			// メッセージカラー
			this.setProperty("EMSG_COLOR",error_font_col);			// エラーカラー
			this.setProperty("OUTSIDE_BORDER_COLOR",border_col01);			// ボーダー01カラー
			this.setProperty("SHOW_OUTSIDE_BORDER",Utils.replaceOFF(border_type01));			// ボーダー01タイプ
			this.setProperty("INSIDE_BORDER_COLOR",border_col02);			// ボーダー02カラー
			this.setProperty("SHOW_INSIDE_BORDER",Utils.replaceOFF(border_type02));			// ボーダー02タイプ
			this.setProperty("SMX_DISPLAY",smx_position);				// SMXロゴ表示位置
			this.setProperty("SMX_POSITION",rogo_rocid);				// ロゴ配置位置
			this.setProperty("SMX_COLOR",smx_color);					// SMXロゴカラー 
			this.setProperty("COPYRIGHT_DISPLAY",copy_position);		// コピーライト表示位置
			this.setProperty("COPYRIGHT_POSITION",copy_rocid);				// コピーライト配置位置
			this.setProperty("COPYRIGHT_COLOR",copy_color);				// コピーライトカラー
			this.setProperty("BOLD_TYPE",Utils.replaceOFF(bold_type));			// 太字タイプ
			this.setProperty("IMG_BASE",strDesignId+"/");				// 画像出力先
			this.setProperty("SHOW_SMX",Utils.replaceOFF(show_smx));			// SMXロゴ表示
			this.setProperty("SHOW_COPYRIGHT",Utils.replaceOFF(show_copy));		// コピーライト表示
			this.setProperty("MATRIX_DESIGN",matrix_design);			// マトリクスデザイン選択
			this.setProperty("MATRIX_SIZE",matrix_size);			// マトリクスサイズ
			this.setProperty("BTN_MAX","65");			// ボタン数
			this.setProperty("HEAD_pln_W","400");			// ヘッダサイズ(幅）
			this.setProperty("HEAD_pln_H","20");			// ヘッダサイズ(高さ）
			this.setProperty("MAIN_pln_W","100%");			// メインサイズ(幅）
			this.setProperty("MAIN_pln_H","236");			// メインサイズ(高さ）
			this.setProperty("WAL0","");			// 背景画像
			String[] loginHeadImageArray = new String[2];
			loginHeadImageArray = this.selectHeadImage();												// ヘッダイメージ
			this.setProperty("HEAD_IMG0",loginHeadImageArray[0]);
			this.setProperty("HEAD_IMG1",loginHeadImageArray[1]);
			String[] loginFootImageArray = new String[2];
			loginFootImageArray = this.selectFootImage();												// フッタイメージ
			this.setProperty("FOOT_IMG0",loginFootImageArray[0]);
			this.setProperty("FOOT_IMG1",loginFootImageArray[1]);
			String[] loginPanelSizeArray = new String[6];
			loginPanelSizeArray = this.selectLoginPanelSize(fontsize_id,matrix_size);				// ヘッダメインフッタ
			this.setProperty("HEAD_W",loginPanelSizeArray[0]);
			this.setProperty("HEAD_H",loginPanelSizeArray[1]);
			this.setProperty("MAIN_W",loginPanelSizeArray[2]);
			this.setProperty("MAIN_H",loginPanelSizeArray[3]);
			this.setProperty("FOOT_W",loginPanelSizeArray[4]);
			this.setProperty("FOOT_H",loginPanelSizeArray[5]);
			String[] buttonSizeArray = new String[2];
			buttonSizeArray = this.selectButtonSize(matrix_size);
			this.setProperty("BTN_W",buttonSizeArray[0]);
			this.setProperty("BTN_H",buttonSizeArray[1]);
			this.setProperty("BACKGROUND_IMAGE",backName);			// バック画像ファイル
			this.setProperty("SHOW_BGIMAGE",Utils.replaceOFF(show_bgImage));		// 背景画像表示

			ArrayList buttomList = new ArrayList();
			buttomList = selectButton();
			for (int i=0; i<65; i++ ){
				this.setProperty("BTN"+ i,(String)buttomList.get(i));	// ボタン
			}

			File filePath = new File(strFilePath);
			File outFile = new File(filePath,strFileName);
			// This is the same containment check as in createProps, but here the IOException is
			// wrapped as SYS023 and reaches the caller.
			if (!isInside(new File(strFilePath, ""), outFile)) {
				throw new IOException("Invalid design id: " + strDesignId);
			}
			FileOutputStream fos = new FileOutputStream(outFile);
			// With a null comment, store writes only its timestamp line before the entries.
			this.store(fos, null);
		} catch (NumberFormatException ex) {
			throw new CommonException("SYS019",ex);
		} catch (Exception ex) {
			throw new CommonException("SYS023",ex);
		}
	}
	public void setFile(String strFile) {
		DesignProperties.strFile = strFile;
	}
	public void setLevel(String strLevel) {
		DesignProperties.strLevel = strLevel;
	}
	/**
	 * The five image-name getters and setters both pass the value through Utils.replaceAll.
	 */
	public String getHeaderName() {
		return Utils.replaceAll(headerName);
	}
	public String getFooterName() {
		return Utils.replaceAll(footerName);
	}
	public String getHeaderPwdName() {
		return Utils.replaceAll(headerPwdName);
	}
	public String getFooterPwdName() {
		return Utils.replaceAll(footerPwdName);
	}
	public String getBackName() {
		return Utils.replaceAll(backName);
	}
	public String getHeader() {
		return header;
	}
	public String getFooter() {
		return footer;
	}
	public String getBg_image_range() {
		return bg_image_range;
	}
	public String getBg_image_shape() {
		return bg_image_shape;
	}
	public String getBg_image_position() {
		return bg_image_position;
	}
	public String getBg_image_direction() {
		return bg_image_direction;
	}
	public String getBg_color_inside() {
		return bg_color_inside;
	}
	public String getBg_color_outside() {
		return bg_color_outside;
	}
	public String getFontsize_id() {
		return fontsize_id;
	}
	public String getFont_col() {
		return font_col;
	}
	public String getStatus_font_col() {
		return  status_font_col;
	}
	public String getError_font_col() {
		return  error_font_col;
	}
	public String getMatrix_design() {
		return  matrix_design;
	}
	public String getMatrix_size() {
		return  matrix_size;
	}
	public String getBorder_col01() {
		return  border_col01;
	}
	public String getBorder_type01() {
		return border_type01;
	}
	public String getBorder_col02() {
		return border_col02;
	}
	public String getBorder_type02() {
		return border_type02;
	}
	public String getSmx_position() {
		return smx_position;
 	}
	public String getRogo_rocid() {
		return  rogo_rocid;
	}
	public String getSmx_color() {
		return smx_color;
	}
	public String getCopy_position() {
		return copy_position;
	}
	public String getCopy_rocid() {
		return copy_rocid;
	}
	public String getCopy_color() {
		return copy_color;
	}
	public String getStandard_pic() {
		return  standard_pic;
	}
	public String getStandard_size() {
		return  standard_size;
	}
	public String getBold_type() {
		return  bold_type;
	}
	public String getHeaderPath() {
		return headerPath;
	}
	public String getFooterPath() {
		return footerPath;
	}
	public String getHeaderPwdPath() {
		return headerPwdPath;
	}
	public String getFooterPwdPath() {
		return footerPwdPath;
	}
	public String getBackPath() {
		return backPath;
	}
	public String getHeaderExist() {
		return headerExist;
	}
	public String getFooterExist() {
		return footerExist;
	}
	public String getHeaderPwdExist() {
		return headerPwdExist;
	}
	public String getFooterPwdExist() {
		return footerPwdExist;
	}
	public String getBackExist() {
		return backExist;
	}

	public String getShow_smx() {
		return show_smx;
	}

	public String getShow_copy() {
		return show_copy;
	}
	
	public String getShow_bgImage() {
		return show_bgImage;
	}


	public void setHeaderName(String strHeaderName) {
		headerName = Utils.replaceAll(strHeaderName);
	}
	public void setHeaderByte(byte[] headerByte) {
		DesignProperties.headerByte = headerByte;
	}
	public void setFooterName(String strFooterName) {
		footerName = Utils.replaceAll(strFooterName);
	}
	public void setFooterByte(byte[] footerByte) {
		DesignProperties.footerByte = footerByte;
	}
	public void setHeaderPwdName(String strHeaderPwdName) {
		headerPwdName = Utils.replaceAll(strHeaderPwdName);
	}
	public void setHeaderPwdByte(byte[] headerPwdByte) {
		DesignProperties.headerPwdByte = headerPwdByte;
	}
	public void setFooterPwdName(String strFooterPwdName) {
		footerPwdName = Utils.replaceAll(strFooterPwdName);
	}
	public void setFooterPwdByte(byte[] footerPwdByte) {
		DesignProperties.footerPwdByte = footerPwdByte;
	}
	public void setBackName(String strBackName) {
		backName = Utils.replaceAll(strBackName);
	}
	public void setBackByte(byte[] backByte) {
		DesignProperties.backByte = backByte;
	}
	public void setHeader(String strHeader) {
		header = strHeader;
	}
	public void setFooter(String strFooter) {
		footer = strFooter;
	}
	public void setBg_image_range(String strBg_image_range) {
		bg_image_range = strBg_image_range;
	}	
	 public void setBg_image_shape(String strBg_image_shape){
	 	bg_image_shape = strBg_image_shape;
	 }
	 public void setBg_image_position(String strBg_image_position){
	 	bg_image_position = strBg_image_position;
	 }
	 public void setBg_image_direction(String strBg_image_direction){
	 	bg_image_direction = strBg_image_direction;
	 }
	 public void setBg_color_inside(String strBg_color_inside){
	 	bg_color_inside = strBg_color_inside;
	 }
	 public void setBg_color_outside(String strBg_color_outside){
	 	bg_color_outside = strBg_color_outside;
	 }
	 public void setFontsize_id(String strFontsize_id){
	 	fontsize_id = strFontsize_id;
	 }
	 public void setFont_col(String strFont_col){
	 	font_col = strFont_col;
	 }
	 public void setStatus_font_col(String strStatus_font_col){
	 	status_font_col = strStatus_font_col;
	 }
	 public void setError_font_col(String strError_font_col){
	 	error_font_col = strError_font_col;
	 }
	 public void setMatrix_design(String strMatrix_design){
	 	matrix_design = strMatrix_design;
	 }
	 public void setMatrix_size(String strMatrix_size){
	 	matrix_size = strMatrix_size;
	 }
	 public void setBorder_col01(String strBorder_col01){
	 	border_col01 = strBorder_col01;
	 }
	 public void setBorder_type01(String strBorder_type01){
	 	border_type01 = strBorder_type01;
	 }
	 public void setBorder_col02(String strBorder_col02){
	 	border_col02 = strBorder_col02;
	 }
	 public void setBorder_type02(String strBorder_type02){
	 	border_type02 = strBorder_type02;
	 }
	 public void setSmx_position(String strSmx_position){
	 	smx_position = strSmx_position;
	 }
	 public void setRogo_rocid(String strRogo_rocid){
	 	rogo_rocid = strRogo_rocid;
	 }
	 public void setSmx_color(String strSmx_color){
	 	smx_color = strSmx_color;
	 }
	 public void setCopy_position(String strCopy_position){
	 	copy_position = strCopy_position;
	 }
	 public void setCopy_rocid(String strCopy_rocid){
	 	copy_rocid = strCopy_rocid;
	 }
	 public void setCopy_color(String strCopy_color){
	 	copy_color = strCopy_color;
	 }
	 public void setStandard_pic(String strStandard_pic){
	 	standard_pic = strStandard_pic;
	 }
	 public void setStandard_size(String strStandard_size){
	 	standard_size = strStandard_size;
	 }
	 public void setBold_type(String strBold_type){
	 	bold_type = strBold_type;
	 }
	public void setHeaderPath(String strHeaderPath) {
		headerPath = Utils.replaceAll(strHeaderPath);
	}	
	public void setFooterPath(String strFooterPath) {
		footerPath = Utils.replaceAll(strFooterPath);
	}
	public void setHeaderPwdPath(String strHeaderPwdPath) {
		headerPwdPath = Utils.replaceAll(strHeaderPwdPath);
	}
	public void setFooterPwdPath(String strFooterPwdPath) {
		footerPwdPath = Utils.replaceAll(strFooterPwdPath);
	}
	public void setBackPath(String strBackPath) {
		backPath = Utils.replaceAll(strBackPath);
	}
	public void setShow_smx(String strShow_smx) {
		show_smx = strShow_smx;
	}
	public void setShow_copy(String strShow_copy) {
		show_copy = strShow_copy;
	}
	public void setShow_bgImage(String strShow_bgImage) {
		show_bgImage = strShow_bgImage;
	}

	/**
	 * Returns header width and height, main width and height, and footer width and height, in the
	 * order of HEAD_W through FOOT_H. Font "2" or "3" with matrix "0" gives 510; font "2" or "3"
	 * with matrix "1", or font "4" with any matrix, gives 660. Everything else gives 950, for
	 * example font "1", or font "2" with matrix "2". Null arguments throw NullPointerException.
	 */
	public String[] selectLoginPanelSize(String strFontsize,String strMatrixSize){
		String[] retArray = new String[6];
		if(((strFontsize.equals("2"))||(strFontsize.equals("3")))&&(strMatrixSize.equals("0"))){				// 文字が中の時、小サイズ
			retArray[0] = "510";
			retArray[1] = "36";
			retArray[2] = "510";
			retArray[3] = "260";
			retArray[4] = "510";
			retArray[5] = "36";
		} else if((((strFontsize.equals("2"))||(strFontsize.equals("3")))&&(strMatrixSize.equals("1")))||(strFontsize.equals("4"))){	// 文字が中の時または大きさが大の時、中サイズ
			retArray[0] = "660";
			retArray[1] = "42";
			retArray[2] = "660";
			retArray[3] = "370";
			retArray[4] = "660";
			retArray[5] = "42";
		} else{		// それ以外 大サイズ
			retArray[0] = "950";
			retArray[1] = "50";
			retArray[2] = "950";
			retArray[3] = "480";
			retArray[4] = "950";
			retArray[5] = "50";
		}
		return	retArray;	 
	}
	
	/**
	 * Returns the normal and password header image names. When header equals "on" both are "".
	 * Otherwise, with standard_pic "on", a fixed file is chosen by standard_size ("small",
	 * "medium", any other value large); without it, the custom names are used. Example: header "",
	 * standard_pic "on", size "medium" gives "header/HEAD_IMG0_MEDIUM.jpg" and
	 * "header/HEAD_IMG1_MEDIUM.jpg".
	 */
	private String[] selectHeadImage() {
		String[] retArray = new String[2];
		if(header.equals("on")){													// ヘッダを表示しない？
			retArray[0] = "";							
			retArray[1] = "";	
		} else if(standard_pic.equals("on")){			// 標準イメージを表示する？
			if(standard_size.equals("small")){
				retArray[0] = "header/" + headSmallFile;
				retArray[1] = "header/" + headSmallPwdFile;
			} else if (standard_size.equals("medium")){
				retArray[0] = "header/" + headMediumFile;
				retArray[1] = "header/" + headMediumPwdFile;
			} else{										// 大サイズ
				retArray[0] = "header/" + headLargeFile;
				retArray[1] = "header/" + headLargePwdFile;
			}
		} else {																// カスタムイメージ
			retArray[0] = headerName;							
			retArray[1] = headerPwdName;	
		}		
		return	retArray;	 
	}
	/**
	 * Makes the same choice as selectHeadImage, but tests footer, prefixes "footer/" and falls
	 * back to the footer names.
	 */
	private String[] selectFootImage() {
		String[] retArray = new String[2];
		if(footer.equals("on")){													// フッタを表示しない？
			retArray[0] = "";							
			retArray[1] = "";	
		} else if(standard_pic.equals("on")){			// 標準イメージを表示する？
			if(standard_size.equals("small")){
				retArray[0] = "footer/" + footSmallFile;
				retArray[1] = "footer/" + footSmallPwdFile;
			} else if (standard_size.equals("medium")){
				retArray[0] = "footer/" + footMediumFile;
				retArray[1] = "footer/" + footMediumPwdFile;
			} else{
				retArray[0] = "footer/" + footLargeFile;
				retArray[1] = "footer/" + footLargePwdFile;
			}
		} else {																// カスタムイメージ
			retArray[0] = footerName;							
			retArray[1] = footerPwdName;	
		}		
		return	retArray;	 
	}

	/**
	 * The prefix comes from matrix_design (design 0, 1, or 2 for anything else) and matrix_size
	 * ("0" gives M, any other value L). Example: "matrix_design1" with size "0" yields
	 * "MATRIX_DESIGN1_M0.gif" through "MATRIX_DESIGN1_M64.gif".
	 */
	public ArrayList selectButton() {
		ArrayList retList = new ArrayList();
		//65個の画像名
		String buttonName = "";
		if(matrix_design.equals("matrix_design0")){
			if(matrix_size.equals("0")){
				buttonName = "MATRIX_DESIGN0_M";
			} else {
				buttonName = "MATRIX_DESIGN0_L";
			}
		} else if (matrix_design.equals("matrix_design1")){
			if(matrix_size.equals("0")){
				buttonName = "MATRIX_DESIGN1_M";
			} else {
				buttonName = "MATRIX_DESIGN1_L";
			}
		} else {
			if(matrix_size.equals("0")){
				buttonName = "MATRIX_DESIGN2_M";
			} else {
				buttonName = "MATRIX_DESIGN2_L";
			}
		}
		//Listにセット
		for (int i=0; i<65; i++ ){
			retList.add(buttonName + i + ".gif");
		}
		return retList;
	}
	
	/**
	 * Returns width then height for BTN_W and BTN_H; the parameter hides the static matrix_size,
	 * so the caller's argument decides the result.
	 */
	public String[] selectButtonSize(String matrix_size) {
		String[] retArray = new String[2];
		if(matrix_size.equals("0")){
			retArray[0] = "20";
			retArray[1] = "25";
		} else {
			retArray[0] = "30";
			retArray[1] = "38";
		}		
		return	retArray;	 
	}
	
	/**
	 * mkdir creates only the last path level, so strFilePath must already exist for this to
	 * succeed.
	 */
	public void createImgDir(String strFilePath,String dirName) {
		File file = new File(strFilePath,String.valueOf(dirName));
		// A dirName that resolves outside strFilePath is only reported on the console; nothing is
		// created.
		if (!isInside(new File(strFilePath, ""), file)) {
			System.out.println("Error: Invalid Directory!!");
			return;
		}
		file.mkdir();
	}
	
	/**
	 * Writes only when the directory built as File(strFilePath, dirName) exists. The target path,
	 * however, is built by plain concatenation, so strFilePath needs a trailing separator: "/img/"
	 * with "d1" and "a.jpg" gives "/img/d1/a.jpg", but "/img" would give "/imgd1/a.jpg".
	 */
	public void setImg(String strFilePath,String dirName,byte[] dataByte,String fileName) {
		
		File file = new File(strFilePath,String.valueOf(dirName));
		if(file.exists()){
			try {
				File target = new File(strFilePath + String.valueOf(dirName) + "/" + fileName);
				// Both checks must pass: the directory resolves inside strFilePath, and the target
				// resolves inside that directory, so a fileName containing ".." cannot leave it.
				// Failures are printed, not thrown.
				if (!isInside(new File(strFilePath, ""), file)
						|| !isInside(new File(strFilePath + String.valueOf(dirName)), target)) {
					throw new IOException("Invalid file name: " + fileName);
				}
				FileOutputStream out = new FileOutputStream(target);
				out.write(dataByte);
				out.close();
			} catch(IOException e){
				e.printStackTrace();
			}
		} else {
			System.out.println("Error: There is not Directory!!");
		}
	}
	
	/**
	 * Refreshes all five *Exist flags from the current names, so it must run after the names are
	 * set or loaded. Like isImgFileExist, it joins strFilePath and the name by concatenation, so
	 * strFilePath needs its trailing separator.
	 */
	public void setImgFileExist(String strFilePath) {
		headerExist = isImgFileExist(strFilePath,headerName);
		footerExist = isImgFileExist(strFilePath,footerName);
		headerPwdExist = isImgFileExist(strFilePath,headerPwdName);
		footerPwdExist = isImgFileExist(strFilePath,footerPwdName);
		backExist = isImgFileExist(strFilePath,backName);
	}

	/**
	 * Canonical paths resolve ".." before the comparison. The separator is appended so a sibling
	 * sharing a prefix is rejected: base "/data/design" becomes "/data/design/", so
	 * "/data/design2/x" fails while "/data/design/x" passes. The base directory itself never
	 * passes, since its canonical path lacks the trailing separator. An IOException during
	 * canonicalisation counts as outside.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns "true" or "" rather than a boolean, to match the *Exist string fields. An empty
	 * fileName yields "" without touching the disk, and a null fileName throws on equals.
	 */
	private String isImgFileExist(String strFilePath,String fileName) {
		String ret = "";
		if(!fileName.equals("")){
			File file = new File(strFilePath + fileName);
			if(file.exists()){
				ret = "true";
			}
		}
		return ret;
	}
	
}
