/*
 * Renders a preview of a login-panel design for the admin screens. processRequest either loads a
 * saved design's properties (OPERATION "FROM_LIST") or takes the submitted settings and uploaded
 * images, writes them to a temporary properties file and image folder named from CRED, and then
 * forwards to the preview JSP. The public set* methods build the CSS, HTML tables and JavaScript
 * of the preview. They read settings from freshly constructed DesignProperties objects, and they
 * read the image URL prefix and message bundle from static fields that processRequest assigns.
 * Because those fields are static, every instance and request shares them, and processRequest has
 * to run before the set* methods.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.admin.model.DesignProperties;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.CNSTD;
import jp.co.caldabex.nanako.util.MessageBundle;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.securitybox.login.LoginServlet;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * The fields urlParameters, mLoginUserEntity and login are inherited from AbsPanelCustomize. They
 * are read here only after super.processRequest has run at the top of processRequest.
 */
public class PanelCustomizePreview extends AbsPanelCustomize {

    /**
     * The logger is named after PanelCustomizeList, so this class's debug, info and error lines
     * appear under that category.
     */
    static Logger logger = Logger.getLogger(PanelCustomizeList.class.getName());

    /**
     * Loaded once when the class initializes, in the admin locale rather than the request locale.
     * It supplies the password label, button captions and sample messages used in setBody.
     */
    static ResourceBundle rbPcz = ResourceBundle.getBundle("panelCustomize",
            Utilities.getAdminLocale());

    /**
     * Static and overwritten by each processRequest call. It names the properties file or folder
     * to use and is written to the operation log.
     */
    static String design_id = "";

    /**
     * URL prefix of the folder holding this design's own images, ending in "/". It stays "" until
     * the first processRequest sets it. setCSS, setTblHeadImg and setTblFootImg read it when the
     * individual (non-standard) images are in use.
     */
    static String imgBase = "";

    /**
     * Holds the value LoginServlet.codeBase had when this class was initialized. setMatrixName
     * reads this copy, whereas the other builders read LoginServlet.codeBase at call time.
     */
    static String imageBase = LoginServlet.codeBase;


    /**
     * Passes this handler's name to AbsPanelCustomize.
     */
    public PanelCustomizePreview() throws Exception {
        super("PanelCustomizePreview");
    }

    // メッセージバンドル
    static MessageBundle bundle;

    static final String[] baseNames = new String[] { "msg/login", "msg/hybrid", CNSTD.MSG_BASE_NAME };

    /**
     * Mark images under codeBase + "parts/0/". The black file is used when smx_color is "black";
     * any other value, including "", selects the white file.
     */
    static String smxWhiteFile = "logo_wt.gif";

    static String smxBlackFile = "logo_bk.gif";

    /**
     * Standard header and footer images. getHeadFoot picks a pair by standard_size and prefixes
     * "header/" or "footer/".
     */
    static String headSmallFile = "HEAD_IMG0_SMALL.jpg";

    static String headMediumFile = "HEAD_IMG0_MEDIUM.jpg";

    static String headLargeFile = "HEAD_IMG0_LARGE.jpg";

    static String footSmallFile = "FOOT_IMG0_SMALL.jpg";

    static String footMediumFile = "FOOT_IMG0_MEDIUM.jpg";

    static String footLargeFile = "FOOT_IMG0_LARGE.jpg";

    /**
     * Preconditions: OPERATION must be present, because equals is called on it directly. Outside
     * the FROM_LIST path, the HEADER_PIC, FOOTER_PIC, CHANGEPWD_HEADER_PIC, CHANGEPWD_FOOTER_PIC
     * and BACK_PIC entries must each be a Hashtable whose "content" is a byte array, since their
     * lengths are read later.
     */
    @Override
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
            throws javax.servlet.ServletException, java.io.IOException, java.sql.SQLException, CommonException,
            Exception {
        // ログインインスタンスを受け取る。
        super.processRequest(params, req, res, config);

        logger.debug(this.getClass().toString() + ":Start!");
        req.getSession(false);

        // Action and status codes passed unchanged to LogManager.writeOperationLog at the end.
        String strForLogAction = "OA3604";
        String strForLogStatus = "OS0103";
        mLoginUserEntity.getLoginID();
        // The group ID and realm-qualified login ID are used only in the info log line written
        // after the forward.
        int executor_group_id = mLoginUserEntity.getGroupID(); // グループ
        mLoginUserEntity.getUserID();
        String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
        // pathProps is the directory of design properties files. pathPictures is ADMIN_HOME with
        // "parts/" appended; if ADMIN_HOME is "/opt/x/", it becomes "/opt/x/parts/", the root
        // under which image folders are created.
        String pathProps = Utilities.getUserProperty("DesignPropertiesPath");
        String pathPictures = Utilities.getUserProperty("ADMIN_HOME") + "parts/";
        // HEADER Picture for normal page
        String headerName = "header.jpg";
        // The byte arrays stay null on the FROM_LIST path; they are filled and used only when the
        // settings come from the submitted form.
        byte[] headerByte = null;
        // FOOTER Picture for normal page
        String footerName = "footer.jpg";
        byte[] footerByte = null;
        // HEADER FOR Password
        String headerPwdName = "headerPwd.jpg";
        byte[] headerPwdByte = null;
        // FOOTER FOR Password
        String footerPwdName = "footerPwd.jpg";
        byte[] footerPwdByte = null;
        // Back Image
        String backName = "back.jpg";
        byte[] backByte = null;
        // Settings default to "", and only the non-list branch overwrites and uses them.
        String header = "";
        String footer = "";
        String bg_image_range = "";
        String bg_image_shape = "";
        String bg_image_position = "";
        String bg_image_direction = "";
        String bg_color_inside = "";
        String bg_color_outside = "";
        String fontsize_id = "";
        String font_col = "";
        String status_font_col = "";
        String error_font_col = "";
        String matrix_design = "";
        String matrix_size = "";
        String border_col01 = "";
        String border_type01 = "";
        String border_col02 = "";
        String border_type02 = "";
        String smx_position = "";
        String rogo_rocid = "";
        String smx_color = "";
        String copy_position = "";
        String copy_rocid = "";
        String copy_color = "";
        String standard_pic = "";
        String standard_size = "";
        String bold_type = "";
        String show_smx = "";
        String show_copy = "";
        String show_bgImage = "";

        bundle = new MessageBundle(baseNames, req.getLocale());

        // リクエストパラメータを取得
        design_id = (String) urlParameters.get("DESIGN_ID");
        // OPERATIONが"FROM_LIST"かそれ以外か
        String strOperation = (String) urlParameters.get("OPERATION");
        // CRED makes the temporary names unique per caller. For example, CRED "ab" gives image
        // folder "tempab" and preview name "tempprevab".
        String strCred = (String) urlParameters.get("CRED");

        // The FROM_LIST path fills this object from disk; the other path fills it from the
        // request. Only the FROM_LIST path publishes it as the PROPS_INFO request attribute.
        DesignProperties designprops = null;
        designprops = new DesignProperties();

        // フローに従って処理
        if (strOperation.equals("FROM_LIST")) {
            // 一覧画面から-->Propertiesファイルから取り出してくる
            String _fileNameForList = design_id + ".properties";
            // A CommonException during loading is printed and swallowed. The attribute below is
            // still set with whatever designprops holds, and the preview is still forwarded.
            try {
                designprops.loadProperties(pathProps, _fileNameForList);
            } catch (CommonException ce) {
                ce.printStackTrace();
            }

            req.setAttribute("PROPS_INFO", designprops);
            // For a design_id of "12", image URLs resolve under codeBase + "parts/12/".
            imgBase = LoginServlet.codeBase + "parts/" + design_id + "/";
        } else {
            // 一覧画面から以外-->パラメータの設定値と画像を一時ファイルに保存
            header = Utils.isEmpty((String) urlParameters.get("HEADER"));
            // Every setting passes through Utils.isEmpty. Later code calls equals on header,
            // footer, standard_pic and show_bgImage, so those results must not be null.
            footer = Utils.isEmpty((String) urlParameters.get("FOOTER"));
            bg_image_range = Utils.isEmpty((String) urlParameters.get("BG_IMAGE_RANGE"));
            matrix_size = Utils.isEmpty((String) urlParameters.get("MATRIX_SIZE"));
            bg_image_shape = Utils.isEmpty((String) urlParameters.get("BG_IMAGE_SHAPE"));
            bg_image_position = Utils.isEmpty((String) urlParameters.get("BG_IMAGE_POSITION"));
            bg_image_direction = Utils.isEmpty((String) urlParameters.get("BG_IMAGE_DIRECTION"));
            bg_color_inside = Utils.isEmpty((String) urlParameters.get("BG_COLOR_INSIDE"));
            bg_color_outside = Utils.isEmpty((String) urlParameters.get("BG_COLOR_OUTSIDE"));
            fontsize_id = Utils.isEmpty((String) urlParameters.get("FONTSIZE_ID"));
            font_col = Utils.isEmpty((String) urlParameters.get("FONT_COL"));
            status_font_col = Utils.isEmpty((String) urlParameters.get("STATUS_FONT_COL"));
            error_font_col = Utils.isEmpty((String) urlParameters.get("ERROR_FONT_COL"));
            matrix_design = Utils.isEmpty((String) urlParameters.get("MATRIX_DESIGN"));
            matrix_size = Utils.isEmpty((String) urlParameters.get("MATRIX_SIZE"));
            border_col01 = Utils.isEmpty((String) urlParameters.get("BORDER_COL01"));
            border_type01 = Utils.isEmpty((String) urlParameters.get("BORDER_TYPE01"));
            border_col02 = Utils.isEmpty((String) urlParameters.get("BORDER_COL02"));
            border_type02 = Utils.isEmpty((String) urlParameters.get("BORDER_TYPE02"));
            smx_position = Utils.isEmpty((String) urlParameters.get("SMX_POSITION"));
            rogo_rocid = Utils.isEmpty((String) urlParameters.get("ROGO_ROCID"));
            smx_color = Utils.isEmpty((String) urlParameters.get("SMX_COLOR"));
            copy_position = Utils.isEmpty((String) urlParameters.get("COPY_POSITION"));
            copy_rocid = Utils.isEmpty((String) urlParameters.get("COPY_ROCID"));
            copy_color = Utils.isEmpty((String) urlParameters.get("COPY_COLOR"));
            standard_pic = Utils.isEmpty((String) urlParameters.get("STANDARD_PIC"));
            standard_size = Utils.isEmpty((String) urlParameters.get("STANDARD_SIZE"));
            bold_type = Utils.isEmpty((String) urlParameters.get("BOLD_TYPE"));
            show_smx = Utils.isEmpty((String) urlParameters.get("SHOW_SMX"));
            // The SHOW_COPYRIGHT request parameter is stored as show_copy, which the header and
            // footer builders test.
            show_copy = Utils.isEmpty((String) urlParameters.get("SHOW_COPYRIGHT"));
            show_bgImage = Utils.isEmpty((String) urlParameters.get("SHOW_BGIMAGE"));

            // Install each images
            Hashtable headerHash = (Hashtable) urlParameters.get("HEADER_PIC");
            // A zero-length "content" array means no new upload for that slot. The slot then keeps
            // whatever image the copy step below placed in the temporary folder.
            headerByte = (byte[]) headerHash.get("content");

            Hashtable footerHash = (Hashtable) urlParameters.get("FOOTER_PIC");
            footerByte = (byte[]) footerHash.get("content");

            Hashtable headerPwdHash = (Hashtable) urlParameters.get("CHANGEPWD_HEADER_PIC");
            headerPwdByte = (byte[]) headerPwdHash.get("content");

            Hashtable footerPwdHash = (Hashtable) urlParameters.get("CHANGEPWD_FOOTER_PIC");
            footerPwdByte = (byte[]) footerPwdHash.get("content");

            Hashtable backHash = (Hashtable) urlParameters.get("BACK_PIC");
            backByte = (byte[]) backHash.get("content");

            // Copy Image names
            designprops.setHeaderName(headerName);
            designprops.setHeaderPwdName(headerPwdName);
            designprops.setFooterName(footerName);
            designprops.setFooterPwdName(footerPwdName);
            designprops.setBackName(backName);

            // Copy properties
            designprops.setHeader(header);
            designprops.setFooter(footer);
            designprops.setBg_image_range(bg_image_range);
            designprops.setBg_image_shape(bg_image_shape);
            designprops.setBg_image_position(bg_image_position);
            designprops.setBg_image_direction(bg_image_direction);
            designprops.setBg_color_inside(bg_color_inside);
            designprops.setBg_color_outside(bg_color_outside);
            designprops.setFontsize_id(fontsize_id);
            designprops.setFont_col(font_col);
            designprops.setStatus_font_col(status_font_col);
            designprops.setError_font_col(error_font_col);
            designprops.setMatrix_design(matrix_design);
            designprops.setMatrix_size(matrix_size);
            designprops.setBorder_col01(border_col01);
            designprops.setBorder_type01(border_type01);
            designprops.setBorder_col02(border_col02);
            designprops.setBorder_type02(border_type02);
            designprops.setSmx_position(smx_position);
            designprops.setRogo_rocid(rogo_rocid);
            designprops.setSmx_color(smx_color);
            designprops.setCopy_position(copy_position);
            designprops.setCopy_rocid(copy_rocid);
            designprops.setCopy_color(copy_color);
            designprops.setStandard_pic(standard_pic);
            designprops.setStandard_size(standard_size);
            designprops.setBold_type(bold_type);
            designprops.setShow_smx(show_smx);
            designprops.setShow_copy(show_copy);
            designprops.setShow_bgImage(show_bgImage);

            // Copy Images Byte
            designprops.setHeaderByte(headerByte);
            designprops.setFooterByte(footerByte);
            designprops.setHeaderPwdByte(headerPwdByte);
            designprops.setFooterPwdByte(footerPwdByte);
            designprops.setBackByte(backByte);

            // _imgDir is passed to the copy command together with the preview name;
            // _fileNameForInput names both the temporary properties and the temporary image
            // folder.
            String _imgDir = "temp" + strCred;
            String _fileNameForInput = "tempprev" + strCred;

            logger.debug("[Data]_imgDir=" + _imgDir);
            logger.debug("[Data]_fileNameForInput=" + _fileNameForInput);

            // 既存のtempファイルがあれば、削除
            String strRet = "";
            // The command is the configured design_temp_delete value, a space, then the preview
            // name. For example, a property "delTemp.sh" with CRED "ab" gives "delTemp.sh
            // tempprevab".
            String strCommand = Utilities.getUserProperty("design_temp_delete") + " " + _fileNameForInput;
            logger.debug("[Data]strCommand=" + strCommand);
            // A failing delete is logged and ignored, so properties and images are still created
            // afterwards.
            try {
                strRet = this.doCommand(strCommand);
                logger.debug("strRet:>>>" + strRet);
            } catch (Exception e) {
                logger.error("Error:Can't delete temporary.properties!!");
                e.printStackTrace();
            }

            try {
                // The same temporary name is used for the properties under pathProps and the
                // folder under pathPictures. Any exception here skips the image steps and lands in
                // the outer catch.
                designprops.createProps(pathProps, _fileNameForInput);
                designprops.createImgDir(pathPictures, _fileNameForInput);

                // 新規作成ではなく、データがあるときのみコピー処理する
                try {
                    // "0" means a new design, so nothing is copied. "12" runs the copy command. A
                    // non-numeric id such as "abc" is logged at debug level and skips the copy. A
                    // copy failure is logged and the uploads below are still written.
                    int i_design_id = Integer.parseInt(design_id);
                    if (i_design_id != 0) {
                        // idが0でないときは、新規ではないので既存の画像をコピーする
                        strRet = "";
                        strCommand = Utilities.getUserProperty("design_img_copy");
                        // The arguments are appended in the order _imgDir, then the preview name,
                        // after the configured design_img_copy value.
                        strCommand = strCommand + " " + _imgDir + " " + _fileNameForInput;
                        logger.debug("[Data]strCommand=" + strCommand);
                        strRet = this.doCommand(strCommand);
                        logger.debug("strRet:>>>" + strRet);
                    }
                } catch (NumberFormatException ne) {
                    logger.debug("design_id isn't NumberFormat.");
                } catch (Exception e) {
                    logger.error("Error:Can't copy img_data!!");
                    e.printStackTrace();
                }

                // それから、設定された画像ファイルだけ上書き保存
                if (!header.equals("on")) {
                    // Header images are written only when header is not "on", standard_pic is not
                    // "on" and the upload is non-empty. Example: header "", standard_pic "", a
                    // 0-byte header upload and a non-empty password header upload result in only
                    // headerPwd.jpg being written.
                    if (standard_pic.equals("on") == false) { // 共通データでない場合
                        if (headerByte.length != 0)
                            designprops.setImg(pathPictures, _fileNameForInput, headerByte, headerName);
                        if (headerPwdByte.length != 0)
                            designprops.setImg(pathPictures, _fileNameForInput, headerPwdByte, headerPwdName);
                    }
                }
                // The footer pair follows the same three conditions as the header pair, with
                // footer in place of header.
                if (!footer.equals("on")) {
                    if (standard_pic.equals("on") == false) { // 共通データでない場合
                        if (footerByte.length != 0)
                            designprops.setImg(pathPictures, _fileNameForInput, footerByte, footerName);
                        if (footerPwdByte.length != 0)
                            designprops.setImg(pathPictures, _fileNameForInput, footerPwdByte, footerPwdName);
                    }
                }
                // The background image ignores standard_pic. It is skipped when show_bgImage is
                // "on" or nothing was uploaded.
                if (!show_bgImage.equals("on")) {
                    if (backByte.length != 0)
                        designprops.setImg(pathPictures, _fileNameForInput, backByte, backName);
                }

            } catch (Exception e) {
                // Any failure while creating files or writing images is logged with the client
                // address. The request then continues to the preview instead of aborting.
                logger.error(req.getRemoteAddr() + "," + e.getMessage());
                e.printStackTrace();
            }
            // Set even when the steps above failed. With CRED "ab", image URLs resolve under
            // codeBase + "parts/tempprevab/".
            imgBase = LoginServlet.codeBase + "parts/" + _fileNameForInput + "/";
        }

        ServletContext sc = config.getServletContext();
        // The info log and the operation log are written after forward returns, so they follow the
        // rendering of the preview page.
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PANEL_CUSTOMIZE_PREVIEW")).forward(req, res);

        // ログ出力
        logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + executor_group_id + ","
                + executor_group_id + "," + "preview");
        // 操作ログを記録
        LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login
                .getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, design_id);
    }

    /**
     * Builds one style block for the preview. For example, show_bgImage "", range "inside", shape
     * "single" and position "center" give a body with only background-color and an .inner-panel
     * with the image, no-repeat and "50% 50%".
     */
    public String setCSS() throws IOException {
        // STYLEを生成
        StringBuffer retStr = new StringBuffer();
        // The instance built in processRequest is not passed in; the values come from what a new
        // DesignProperties returns.
        DesignProperties designprops = null;
        designprops = new DesignProperties();

        // Base Style
        retStr.append("<style type=\"text/css\"><!--");

        // Input
        retStr.append(".in_id, .in_pass { ime-mode:disabled; }");

        // Text Field
        retStr.append(".msg { font-size:100%; background-color:#ffffff; color:#0000ff; border-style:none; }");

        // Error Message
        retStr
                .append(".errorMsg { text-align:center; background:transparent; border-style:none; color:");
        // Colors are inserted into the CSS as stored, without escaping.
        retStr.append(designprops.getError_font_col());
        retStr.append("; ");
        // Error and status messages share the size from getSizeMsg and the bold rule from
        // getBoldType.
        retStr.append(this.getSizeMsg(designprops));
        retStr.append(" " + this.getBoldType(designprops) + "}");

        // status message
        retStr
                .append(".statMsg { text-align:center; background:transparent; border-style:none; color:");
        retStr.append(designprops.getStatus_font_col());
        retStr.append("; ");
        retStr.append(this.getSizeMsg(designprops));
        retStr.append(" " + this.getBoldType(designprops) + "}");

        // BODY
        retStr.append("body { background-color:");
        // The body always gets the outside color; the branches below decide whether an image
        // follows and close the rule.
        retStr.append(designprops.getBg_color_outside());

        // The value "on" suppresses the background image here, so the body rule ends right after
        // the color.
        if (designprops.getShow_bgImage().equals("on"))
            retStr.append("; }");
        else if (designprops.getBg_image_range().equals("outside")
                || designprops.getBg_image_range().equals("all")) {

            // Both range cases inside the single-shape branch emit the same no-repeat image; only
            // the shape decides placement.
            if (designprops.getBg_image_shape().equals("single")) {
                if (designprops.getBg_image_range().equals("outside")) {
                    retStr.append("; ");
                    retStr.append("background-image:url(");
                    retStr.append(imgBase);
                    retStr.append(designprops.getBackName());
                    retStr.append("); ");
                    retStr.append("background-repeat:no-repeat;");
                } else {
                    retStr.append("; ");
                    retStr.append("background-image:url(");
                    retStr.append(imgBase);
                    retStr.append(designprops.getBackName());
                    retStr.append("); ");
                    retStr.append("background-repeat:no-repeat;");
                }
                retStr.append("background-position:");
                // Position mapping: center is 50% 50%, left_on is 0% 0%, left_under is 0% 100% and
                // right_on is 100% 0%. Any other value, including "", falls to 100% 100%.
                if (designprops.getBg_image_position().equals("center"))
                    retStr.append("50% 50%");
                else if (designprops.getBg_image_position().equals("left_on"))
                    retStr.append("0% 0%");
                else if (designprops.getBg_image_position().equals("left_under"))
                    retStr.append("0% 100%");
                else if (designprops.getBg_image_position().equals("right_on"))
                    retStr.append("100% 0%");
                else
                    retStr.append("100% 100%");

                // Closes the body rule for the single-image case.
                retStr.append(";}");
            } else {
                retStr.append("; ");
                retStr.append("background-image:url(");
                retStr.append(imgBase);
                retStr.append(designprops.getBackName());
                retStr.append("); ");

                // Tiling mapping: vertical_left and vertical_right repeat down a side,
                // horizontal_on and horizontal_under repeat across the top or bottom, and any
                // other direction tiles in both axes.
                if (designprops.getBg_image_direction().equals("vertical_left")) {
                    retStr.append("background-position:left;");
                    retStr.append("background-repeat:repeat-y");
                } else if (designprops.getBg_image_direction().equals("vertical_right")) {
                    retStr.append("background-position:right;");
                    retStr.append("background-repeat:repeat-y");
                } else if (designprops.getBg_image_direction().equals("horizontal_on")) {
                    retStr.append("background-position:top;");
                    retStr.append("background-repeat:repeat-x");
                } else if (designprops.getBg_image_direction().equals("horizontal_under")) {
                    retStr.append("background-position:bottom;");
                    retStr.append("background-repeat:repeat-x");
                } else {
                    retStr.append("background-repeat:repeat");
                }

                retStr.append(";}");
            }
        } else {
            // Reached when the range is neither "outside" nor "all", such as "inside", so the body
            // gets only its color.
            retStr.append("; }");
        }

        // font color
        retStr.append("td {color:");
        // Table cells take the main font color plus the bold rule.
        retStr.append(designprops.getFont_col());
        retStr.append("; " + this.getBoldType(designprops) + "}");

        // Copy Right
        retStr.append(".copy{font-size:9pt;font-weight:normal;}");

        // Button
        retStr.append(".btn{" + this.getSizeMsg(designprops) + this.getBoldType(designprops) + "}");

        // inputSize
        retStr.append(".inputSize{" + this.getSizeMsg(designprops) + "}");

        // inner-panel
        retStr.append(".inner-panel {");

        // With the image suppressed, the inner panel gets just the inside color.
        if (designprops.getShow_bgImage().equals("on")) {
            retStr.append("background-color:");
            retStr.append(designprops.getBg_color_inside());
            retStr.append(";");
            retStr.append("}");
        } else {
            // With range "all" the inner panel gets no color. Since the range is not "inside"
            // either, the rule becomes ".inner-panel { }" and the body's image shows through.
            if (designprops.getBg_image_range().equals("all") == false) {
                retStr.append("background-color:");
                retStr.append(designprops.getBg_color_inside());
                retStr.append(";");
            }
            // Only the "inside" range puts the image on the inner panel, using the same position
            // and tiling mappings as the body.
            if (designprops.getBg_image_range().equals("inside")) {

                retStr.append("background-image:url(");
                retStr.append(imgBase);
                retStr.append(designprops.getBackName());
                retStr.append("); ");
                if (designprops.getBg_image_shape().equals("single")) {
                    retStr.append("background-repeat:no-repeat;");

                    retStr.append("background-position:");
                    if (designprops.getBg_image_position().equals("center"))
                        retStr.append("50% 50%");
                    else if (designprops.getBg_image_position().equals("left_on"))
                        retStr.append("0% 0%");
                    else if (designprops.getBg_image_position().equals("left_under"))
                        retStr.append("0% 100%");
                    else if (designprops.getBg_image_position().equals("right_on"))
                        retStr.append("100% 0%");
                    else
                        retStr.append("100% 100%");

                    retStr.append(";}");
                } else {

                    if (designprops.getBg_image_direction().equals("vertical_left")) {
                        retStr.append("background-position:left;");
                        retStr.append("background-repeat:repeat-y");
                    } else if (designprops.getBg_image_direction().equals("vertical_right")) {
                        retStr.append("background-position:right;");
                        retStr.append("background-repeat:repeat-y");
                    } else if (designprops.getBg_image_direction().equals("horizontal_on")) {
                        retStr.append("background-position:top;");
                        retStr.append("background-repeat:repeat-x");
                    } else if (designprops.getBg_image_direction().equals("horizontal_under")) {
                        retStr.append("background-position:bottom;");
                        retStr.append("background-repeat:repeat-x");
                    } else {
                        retStr.append("background-repeat:repeat");
                    }

                    retStr.append(";}");
                }
            }
            else {
                // Closes the rule when the range is "outside" or "all".
                retStr.append(" }");
            }
        }

        // Ends the style element opened at the start; the whole block is returned as one string.
        retStr.append("--></style>");

        return retStr.toString();
    }

    // フォントサイズIDからfont-size指定を生成
    private String getSizeMsg(DesignProperties designprops) {
        // For example, fontsize_id "5" gives "font-size:15;". Any value outside "2" to "5", such
        // as "1" or "", gives "font-size:18;". The getter result must not be null.
        String str = "";

        str = str + "font-size:";

        // "2", "3" and "4" all map to 12. No unit is appended to the number.
        if (designprops.getFontsize_id().equals("2"))
            str = str + "12;";

        else if (designprops.getFontsize_id().equals("3"))
            str = str + "12;";

        else if (designprops.getFontsize_id().equals("4"))
            str = str + "12;";

        else if (designprops.getFontsize_id().equals("5"))
            str = str + "15;";

        else
            str = str + "18;";

        return str;
    }

    private String getBoldType(DesignProperties designprops) {
        String str = "";

        // Returns "" unless bold_type is exactly "on", so callers can concatenate the result
        // unconditionally.
        if (designprops.getBold_type().equals("on"))
            str = "font-weight:bold;";

        return str;
    }

    // HTML属性値として出力する文字列の特殊文字を実体参照に変換
    private static String escapeAttr(String value) {
        // A null value becomes "", so callers need no separate null check.
        if (value == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each of the five characters is replaced by its entity and others are copied
            // unchanged; for example, a"b becomes a&quot;b.
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c == '\'') sb.append("&#39;");
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Opens the outer table and leaves both it and the inner-panel table open. setTblFootImg
     * closes them, which is why setBody places the two calls around the panel content.
     */
    public String setTblHeadImg() throws IOException {
        // 画像のヘッダ部を生成
        StringBuffer retStr = new StringBuffer();
        DesignProperties designprops = null;
        designprops = new DesignProperties();

        // File name appended after the folder prefix in the header cell's background attribute.
        String headImg = "";

        retStr.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
        // メイン画面上部
        retStr.append("<tr><td ");

        // The value "on" suppresses the header image and leaves only a filler cell.
        if (designprops.getHeader().equals("on") == true) {
            retStr.append(">");
            retStr.append("&nbsp");
            retStr.append("</td></tr>");
        } else {
            retStr.append(" background=\"");

            // With standard_pic "on", the header comes from the shared parts/0/ folder instead of
            // the per-design imgBase.
            if (designprops.getStandard_pic().equals("on")) { // 共通
                retStr.append(LoginServlet.codeBase + "parts/0/");

                // 共通ファイル名を取り出す
                String[] headFootArray = new String[2];
                // Element 0 is the header path from getHeadFoot; element 1, the footer, is used by
                // setTblFootImg.
                headFootArray = this.getHeadFoot();
                headImg = headFootArray[0];
            } else { // 個別

                retStr.append(imgBase);
                // 個別ファイル名を取り出す
                headImg = designprops.getHeaderName();
            }

            String[] headerSizeArray = new String[6];
            // In this class the returned array is read as: indices 0 and 1 for the header width
            // and height, 2 and 3 for the panel, and 4 and 5 for the footer.
            headerSizeArray = designprops.selectLoginPanelSize(designprops.getFontsize_id(), designprops
                    .getMatrix_size());

            retStr.append(headImg);
            retStr.append("\" width=\"");
            retStr.append(headerSizeArray[0]);
            retStr.append("\" height=\"");
            retStr.append(headerSizeArray[1]);
            retStr.append("\" ");
            retStr.append("class=\"copy\" ");

            if (designprops.getShow_smx().equals("on") == true
                    || designprops.getSmx_position().equals("footer") == true) {

                // Neither item belongs in the header, so the cell stays empty.
                if (designprops.getShow_copy().equals("on") == true
                        || designprops.getCopy_position().equals("footer") == true) {
                    // 記号も表示せず、Copyrightも表示しない
                    retStr.append(">&nbsp</td></tr>");
                } else {
                    // 記号は表示させないが、copyrightは表示する
                    retStr.append("align=\"");
                    retStr.append(escapeAttr(designprops.getCopy_rocid()));
                    retStr.append("\">");
                    retStr.append("<font color=\"");
                    retStr.append(escapeAttr(designprops.getCopy_color()));
                    retStr.append("\">");
                    retStr.append(bundle.getMessage("Copy_pln"));
                    retStr.append("</font>");
                    retStr.append("</td></tr>");
                }
            } else {
                if (designprops.getShow_copy().equals("on") == true
                        || designprops.getCopy_position().equals("footer") == true) {
                    // 記号のみ表示
                    if (designprops.getSmx_color().equals("black")) {
                        // 黒色
                        retStr.append("align=\"");
                        // The alignment value is escaped before it goes into the attribute. The
                        // mark image file depends only on smx_color.
                        retStr.append(escapeAttr(designprops.getRogo_rocid()));
                        retStr.append("\"");

                        retStr.append(">");

                        retStr.append("<img src=\"");
                        retStr.append(LoginServlet.codeBase + "parts/0/");
                        retStr.append(smxBlackFile + "\" ");
                        retStr.append(">");
                        retStr.append("</td></tr>");
                    } else {
                        // 白色
                        retStr.append(" align=\"");
                        retStr.append(escapeAttr(designprops.getRogo_rocid()));
                        retStr.append("\"");

                        retStr.append(">");

                        retStr.append("<img src=\"");
                        retStr.append(LoginServlet.codeBase + "parts/0/");
                        retStr.append(smxWhiteFile + "\"");
                        retStr.append(">");
                        retStr.append("</td></tr>");
                    }
                } else {
                    // 記号&Copyrightを両方とも表示
                    retStr.append("align=\"");
                    retStr.append(escapeAttr(designprops.getCopy_rocid()));
                    retStr.append("\">");
                    retStr.append("<font color=\"");
                    retStr.append(escapeAttr(designprops.getCopy_color()));
                    retStr.append("\">");
                    retStr.append(bundle.getMessage("Copy_pln"));
                    retStr.append("</font>");
                    retStr.append("<img src=\"");
                    retStr.append(LoginServlet.codeBase + "parts/0/");
                    if (designprops.getSmx_color().equals("black")) {
                        retStr.append(smxBlackFile + "\" align=\"");
                        retStr.append(escapeAttr(designprops.getRogo_rocid()));
                        retStr.append("\">");
                        retStr.append("</td></tr>");
                    } else {
                        retStr.append(smxWhiteFile + "\" align=\"");
                        retStr.append(escapeAttr(designprops.getRogo_rocid()));
                        retStr.append("\">");
                        retStr.append("</td></tr>");
                    }
                }
            }
        }

        // Opens the second outer row and the inner-panel table that the matrix and password area
        // go into.
        retStr.append("<tr><td><table cellpadding=\"0\" cellspacing=\"0\" ");
        // 枠線なしが選択された場合は border=0
        if (designprops.getBorder_type01().equals("on")) {
            // The value "on" here removes the panel border; otherwise a 1-pixel border uses
            // border_col01.
            retStr.append(" border=\"0\"");
        } else {
            retStr.append(" border=\"1\"");
            retStr.append("bordercolor=\"");
            retStr.append(escapeAttr(designprops.getBorder_col01()));
            retStr.append("\" ");
        }

        // Indices 2 and 3 size the inner panel.
        String[] loginPanelSizeArray = new String[6];
        loginPanelSizeArray = designprops
                .selectLoginPanelSize(designprops.getFontsize_id(), designprops.getMatrix_size());

        retStr.append("width=\"");
        retStr.append(loginPanelSizeArray[2]);
        retStr.append("\" height=\"");
        retStr.append(loginPanelSizeArray[3]);
        retStr.append("\" class=\"inner-panel\">");

        return retStr.toString();
    }

    /**
     * Mirrors setTblHeadImg for the footer row, with "header" as the placement that excludes an
     * item and indices 4 and 5 for the size.
     */
    public String setTblFootImg() throws IOException {
        // 画像のフッタ部を生成
        StringBuffer retStr = new StringBuffer();
        DesignProperties designprops = null;
        designprops = new DesignProperties();
        String footImg = "";

        // Closes the inner-panel table and its row, both left open by setTblHeadImg.
        retStr.append("</table></td></tr>");
        retStr.append("<tr><td ");
        if (designprops.getFooter().equals("on") == true) {
            retStr.append(">");
            retStr.append("&nbsp");
            retStr.append("</td></tr>");
        } else {

            retStr.append(" background=\"");

            if (designprops.getStandard_pic().equals("on")) { // 共通
                retStr.append(LoginServlet.codeBase + "parts/0/");
                // 共通ファイル名を取り出す
                String[] headFootArray = new String[2];
                headFootArray = this.getHeadFoot();
                footImg = headFootArray[1];

            } else { // 個別
                retStr.append(imgBase);
                // 個別ファイル名を取り出す
                footImg = designprops.getFooterName();
            }

            String[] footerSizeArray = new String[6];
            footerSizeArray = designprops.selectLoginPanelSize(designprops.getFontsize_id(), designprops
                    .getMatrix_size());

            retStr.append(footImg);
            retStr.append("\" width=\"");
            retStr.append(footerSizeArray[4]);
            retStr.append("\" height=\"");
            retStr.append(footerSizeArray[5]);
            retStr.append("\" ");

            retStr.append("class=\"copy\" ");
            // An item stays out of the footer when it is suppressed or placed in the header.
            if (designprops.getShow_smx().equals("on") == true
                    || designprops.getSmx_position().equals("header") == true) {
                if (designprops.getShow_copy().equals("on") == true
                        || designprops.getCopy_position().equals("header") == true) {
                    // 記号も表示せず、Copyrightも表示しない
                    retStr.append(">&nbsp</td></tr>");
                } else {
                    // 記号は表示させないが、copyrightは表示する
                    retStr.append("align=\"");
                    retStr.append(escapeAttr(designprops.getCopy_rocid()));
                    retStr.append("\">");
                    retStr.append("<font color=\"");
                    retStr.append(escapeAttr(designprops.getCopy_color()));
                    retStr.append("\">");
                    retStr.append(bundle.getMessage("Copy_pln"));
                    retStr.append("</font>");
                    retStr.append("</td></tr>");
                }
            } else {
                if (designprops.getShow_copy().equals("on") == true
                        || designprops.getCopy_position().equals("header") == true) {
                    // 記号のみ表示
                    if (designprops.getSmx_color().equals("black")) {
                        // 黒色
                        retStr.append(" align=\"");
                        retStr.append(escapeAttr(designprops.getRogo_rocid()));
                        retStr.append("\"");

                        retStr.append(">");
                        retStr.append("<img src=\"");
                        retStr.append(LoginServlet.codeBase + "parts/0/");
                        retStr.append(smxBlackFile + "\"");
                        retStr.append(">");
                        retStr.append("</td></tr>");

                    } else {
                        // 白色
                        retStr.append(" align=\"");
                        retStr.append(escapeAttr(designprops.getRogo_rocid()));
                        retStr.append("\"");

                        retStr.append(">");
                        retStr.append("<img src=\"");
                        retStr.append(LoginServlet.codeBase + "parts/0/");
                        retStr.append(smxWhiteFile + "\"");
                        retStr.append(">");
                        retStr.append("</td></tr>");
                    }
                } else {
                    // 記号&Copyrightを両方とも表示
                    retStr.append("align=\"");
                    retStr.append(escapeAttr(designprops.getCopy_rocid()));
                    retStr.append("\">");
                    retStr.append("<font color=\"");
                    retStr.append(escapeAttr(designprops.getCopy_color()));
                    retStr.append("\">");
                    retStr.append(bundle.getMessage("Copy_pln"));
                    retStr.append("</font>");
                    retStr.append("<img src=\"");
                    retStr.append(LoginServlet.codeBase + "parts/0/");
                    if (designprops.getSmx_color().equals("black")) {
                        retStr.append(smxBlackFile + "\" align=\"");
                        retStr.append(escapeAttr(designprops.getRogo_rocid()));
                        retStr.append("\">");
                        retStr.append("</td></tr>");
                    } else {
                        retStr.append(smxWhiteFile + "\" align=\"");
                        retStr.append(escapeAttr(designprops.getRogo_rocid()));
                        retStr.append("\">");
                        retStr.append("</td></tr>");
                    }
                }
            }
        }
        // Closes the outer table opened by setTblHeadImg.
        retStr.append("</table>");

        return retStr.toString();
    }

    // ボタン画像のベースパスと画像名配列のスクリプトを生成
    public String setBtnImgName(int num) throws IOException {
        // Emits JavaScript that sets imgBase to a button-image folder and img to an array of num
        // names. Example: matrix_design1 with matrix_size "0" gives codeBase +
        // "parts/0/btn/btn1/M/". Any unrecognized design uses btn2, and any size other than "0"
        // uses L.
        StringBuffer retStr = new StringBuffer();
        DesignProperties designprops = null;
        designprops = new DesignProperties();
        retStr.append("\timgBase = \"");
        if (designprops.getMatrix_design().equals("matrix_design0")) {
            if (designprops.getMatrix_size().equals("0")) {
                retStr.append(LoginServlet.codeBase + "parts/0/btn/btn0/M/");
            } else {
                retStr.append(LoginServlet.codeBase + "parts/0/btn/btn0/L/");
            }
        } else if (designprops.getMatrix_design().equals("matrix_design1")) {
            if (designprops.getMatrix_size().equals("0")) {
                retStr.append(LoginServlet.codeBase + "parts/0/btn/btn1/M/");
            } else {
                retStr.append(LoginServlet.codeBase + "parts/0/btn/btn1/L/");
            }
        } else {
            if (designprops.getMatrix_size().equals("0")) {
                retStr.append(LoginServlet.codeBase + "parts/0/btn/btn2/M/");
            } else {
                retStr.append(LoginServlet.codeBase + "parts/0/btn/btn2/L/");
            }
        }
        retStr.append("\";");

        retStr.append("\timg = new Array(");
        // A num of 0 or less gives "img = new Array();". A larger num needs the list from
        // selectButton to hold at least num entries.
        if (num > 0) {
            retStr.append("\"");
            ArrayList buttomList = new ArrayList();
            buttomList = designprops.selectButton();
            retStr.append((String) buttomList.get(0));
            retStr.append("\"");
            for (int i = 1; i < num; i++) {
                retStr.append(", \"");
                retStr.append((String) buttomList.get(i));
                retStr.append("\"");
            }
        }
        retStr.append(");");
        return retStr.toString();
    }

    /**
     * Builds the centered table that frames the button matrix. The border width is 0 or 4, and the
     * color and background attributes are added only when their values are non-empty.
     */
    public String setMatrix() throws IOException {
        // マトリクスを生成
        StringBuffer retStr = new StringBuffer();
        DesignProperties designprops = null;
        designprops = new DesignProperties();
        int conf = 4;
        String bdrColor = designprops.getBorder_col02();
        String bgColor = designprops.getBg_color_inside();

        String bgImg = "";
        retStr.append("\t\t<table cellpadding=\"4\" cellspacing=\"0\" align=\"center");

        // The value "on" removes the matrix border.
        if (designprops.getBorder_type02().equals("on")) {
            retStr.append("\" border=\"0\"");
        } else {
            retStr.append("\" border=\"4\"");
        }
        // An empty border_col02 leaves the bordercolor attribute out.
        if (bdrColor.length() > 0) {
            retStr.append(" bordercolor=\"");
            retStr.append(escapeAttr(bdrColor));
            retStr.append("\"");
        }

        // The inside color is painted on the matrix table only when the range is "outside".
        if (designprops.getBg_image_range().equals("outside") && bgColor.length() > 0) {
            retStr.append(" bgcolor=\"");
            retStr.append(escapeAttr(bgColor));
            retStr.append("\"");
        }
        if (bgImg.length() > 0) {
            retStr.append(" background=\"");
            retStr.append(imgBase);
            retStr.append(bgImg);
            retStr.append("\"");
        }
        retStr.append(">");

        // マトリクスのループ
        retStr.append("\t\t<tr>");

        // Inserts the 4 groups of 4x4 button images as the cells of the single row.
        retStr.append(this.previewMatrix());

        retStr.append("\t\t</tr>");
        // マトリクスのループの終り

        retStr.append("\t\t</table>");

        return retStr.toString();
    }

    /**
     * Assembles the full panel in order: the header from setTblHeadImg, the matrix in the upper
     * half, the password area in the lower half, and then the footer from setTblFootImg, which
     * closes the tables the header opened.
     */
    public String setBody() throws IOException {
        // パネル本体を生成
        StringBuffer retStr = new StringBuffer();
        DesignProperties designprops = null;
        designprops = new DesignProperties();
        // ヘッダ画像部分を追記
        retStr.append(this.setTblHeadImg());

        retStr.append("<tr><td>");
        retStr.append("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");
        // 上部50%
        retStr.append("\t<tr height=\"50%\"><td>");
        // マトリクスを追記
        retStr.append(this.setMatrix());
        retStr.append("\t</td></tr>");
        // 下部50%
        retStr.append("\t<tr height=\"50%\"><td align=\"center\">");
        retStr.append("\t\t<br>");
        retStr.append("\t\t");
        retStr.append("<font size=\"");
        // fontsize_id is used as-is as the HTML font size attribute value, for example "3".
        retStr.append(designprops.getFontsize_id());
        retStr.append("\"> ");
        retStr.append(" " + rbPcz.getString("lb.password") + "</font>");
        // A sample password field; inputSize takes its font size from the CSS built by setCSS.
        retStr
                .append(" <input type=\"text\" name=\"PASSWORD\" value=\"\" class=\"inputSize\" maxlength=\"64\" class=\"in_pass\">");
        retStr
                .append("\t\t<input type=\"button\" class=\"btn\" value=\"");
        // Button captions come from the admin-locale bundle, and their click handlers are empty.
        retStr.append(rbPcz.getString("bt.ok")); // "OK"
        retStr.append("\" onClick=\"\">");
        retStr
                .append("\t\t<input type=\"button\" class=\"btn\" value=\"");
        retStr.append(rbPcz.getString("bt.cancell")); // "CANCEL"
        retStr.append("\" onClick=\"\"><br>");
        // Two read-only sample lines show the error and notice texts in the errorMsg and statMsg
        // styles defined by setCSS.
        retStr.append("\t\t<input type=\"text\" name=\"STATUS\" size=\"67\" value=\"");
        retStr.append(rbPcz.getString("im.errMsg"));
        retStr.append("\" class=\"errorMsg\" readonly onKeyDown=\"return false\"><br>");
        retStr
                .append("\t\t<input type=\"text\" name=\"STATUS\" size=\"67\" value=\"");
        retStr.append(rbPcz.getString("im.ntcMsg"));
        retStr.append("\" class=\"statMsg\" readonly onKeyDown=\"return false\"><br>");
        retStr.append("<font size=\"");
        retStr.append(designprops.getFontsize_id());
        retStr.append("\"> ");
        retStr.append(rbPcz.getString("im.msg") + "<br>");
        retStr.append("\t</td></tr>");
        retStr.append("\t</table>");
        // Closes the middle row; the footer is appended next.
        retStr.append("</td></tr>");
        // フッタ部分を追記
        retStr.append(this.setTblFootImg());

        return retStr.toString();
    }

    /**
     * Produces 4 table cells, each holding a 4x4 grid of the same image, giving 64 img tags in
     * all.
     */
    public String previewMatrix() {
        String retStr = "";
        StringBuffer strBuff = new StringBuffer();
        // The image URL is computed once and reused for all 64 cells.
        String btnName = this.setMatrixName();

        for (int k = 1; k < 5; k++) {
            strBuff.append("<td><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
            for (int i = 1; i < 5; i++) {
                strBuff.append("<tr>");
                for (int j = 1; j < 5; j++) {
                    String str = "<td><img src=\"" + btnName + "\"></td>";
                    strBuff.append(str);
                }
                strBuff.append("</tr>");
            }
            strBuff.append("</table></td>");
        }

        retStr = strBuff.toString();

        return retStr;
    }

    /**
     * For example, matrix_design1 with size "0" gives imageBase +
     * "parts/0/btn/btn1/M/MATRIX_DESIGN1_M0.gif". Any other design falls back to the btn2 names.
     */
    public String setMatrixName() {
        String retStr = "";
        StringBuffer strBuff = new StringBuffer();
        DesignProperties designprops = null;
        designprops = new DesignProperties();
        // Uses the copy of codeBase taken at class initialization, unlike setBtnImgName, which
        // reads LoginServlet.codeBase directly.
        strBuff.append(imageBase);
        strBuff.append("parts/0/btn/");
        if (designprops.getMatrix_design().equals("matrix_design0")) {
            if (designprops.getMatrix_size().equals("0")) {
                strBuff.append("btn0/M/MATRIX_DESIGN0_M");
            } else {
                strBuff.append("btn0/L/MATRIX_DESIGN0_L");
            }
        } else if (designprops.getMatrix_design().equals("matrix_design1")) {
            if (designprops.getMatrix_size().equals("0")) {
                strBuff.append("btn1/M/MATRIX_DESIGN1_M");
            } else {
                strBuff.append("btn1/L/MATRIX_DESIGN1_L");
            }
        } else {
            if (designprops.getMatrix_size().equals("0")) {
                strBuff.append("btn2/M/MATRIX_DESIGN2_M");
            } else {
                strBuff.append("btn2/L/MATRIX_DESIGN2_L");
            }
        }
        // The suffix "0.gif" is appended after the design and size part of the name.
        strBuff.append("0.gif");

        retStr = strBuff.toString();

        return retStr;
    }

    // JavaScriptを読み込むタグと初期化スクリプトを生成
    public String setScript() throws IOException {
        // Emits a script tag for each entry of getScriptName, then an inline block that calls
        // init(), sets imgStr from pattern, defines the button names and calls imgPreload(). The
        // file tags come first, so anything those files define exists when the inline block runs.
        String retStr = "";
        StringBuffer strBuff = new StringBuffer();
        DesignProperties designprops = null;
        designprops = new DesignProperties();

        // 読み込むjavascriptファイルの定義を取得
        String[] scriptName = this.getScriptName();

        for (int i = 0; i < scriptName.length; i++) {
            // A timestamp query is added, such as "?SN=" followed by the current milliseconds, so
            // each page load requests the script file anew.
            String url = LoginServlet.codeBase + scriptName[i];
            // キャッシュ回避用のパラメータを付与
            url += "?SN=" + System.currentTimeMillis();
            strBuff.append("<script language=\"JavaScript\" src=\"");
            strBuff.append(url);
            strBuff.append("\"></script>");
        }

        // javascriptのinit()をコール
        strBuff.append("<script language=\"JavaScript\"><!--");
        // The inline calls run in the order written: init, imgStr, then the button array and
        // imgPreload.
        strBuff.append("\tinit();");
        strBuff.append("\timgStr = new Array(1);");
        strBuff.append("\timgStr[0] = pattern;");

        // Requests the first ten button names, so selectButton must supply at least ten.
        strBuff.append(this.setBtnImgName(10));

        strBuff.append("\timgPreload();");
        strBuff.append("//--></script>");

        retStr = strBuff.toString();

        return retStr;
    }

    // 読み込むjavascriptファイル
    public String[] getScriptName() {

        // A single script, resolved relative to LoginServlet.codeBase by setScript.
        String[] scriptName = new String[] { "client/NanakoScript.js" };

        return scriptName;
    }

    // 標準サイズに応じた共通ヘッダ/フッタ画像のパスを返す
    public String[] getHeadFoot() {
        // Returns {header path, footer path}, relative to the shared parts/0/ folder.
        String[] retArray = new String[2];
        DesignProperties designprops = null;
        designprops = new DesignProperties();
        String standard_size = designprops.getStandard_size();

        // "small" and "medium" choose their files. Any other value, including "", gives the large
        // pair, for example "header/HEAD_IMG0_LARGE.jpg" and "footer/FOOT_IMG0_LARGE.jpg".
        if (standard_size.equals("small")) {
            retArray[0] = "header/" + headSmallFile;
            retArray[1] = "footer/" + footSmallFile;
        } else if (standard_size.equals("medium")) {
            retArray[0] = "header/" + headMediumFile;
            retArray[1] = "footer/" + footMediumFile;
        } else {
            retArray[0] = "header/" + headLargeFile;
            retArray[1] = "footer/" + footLargeFile;
        }

        return retArray;
    }
}
