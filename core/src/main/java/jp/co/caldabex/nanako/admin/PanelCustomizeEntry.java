/*
 * Saves a panel design submitted from the customize form, inserting a new design when OPERATION is
 * "INSERT" and otherwise updating the design named by DESIGN_ID. Form settings and five uploaded
 * images (header, footer, their password-change-screen variants and background) are gathered into
 * a Customize model and a DesignProperties object. The Customize accessor stores them in the
 * database, after which the properties file and image files are written under configured paths and
 * the command in the design_forward property is run for the design id. An update first refills the
 * design's image directory from the per-credential temp directory, and when the edited design is
 * the applied one it sends design sync requests and puts their errors on the request. Both paths
 * end by deleting the temp directories, forwarding to the entry JSP and writing an operation log.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.nanako.admin.model.Customize;
import jp.co.caldabex.nanako.admin.model.DesignProperties;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.apache.log4j.Logger;

/**
 * Calls doCommand, getErrMsg, the requestDesign_URL_* methods and the error strings without
 * declaring them, so they come from AbsPanelCustomize or its ancestors.
 */
public class PanelCustomizeEntry extends AbsPanelCustomize{

    private static Logger logger = Logger.getLogger(PanelCustomizeEntry.class.getName());

    /**
     * Registers this controller under the name "PanelCustomizeEntry" with the superclass.
     */
    public PanelCustomizeEntry() throws Exception {
        super("PanelCustomizeEntry");
    }

    /**
     * The superclass call comes first because everything below reads urlParameters,
     * mLoginUserEntity and login, none of which this method assigns.
     */
    public void processRequest(
        Hashtable params,
        HttpServletRequest req,
        HttpServletResponse res,
        ServletConfig config)
        throws ServletException, IOException, SQLException, CommonException, Exception {

        // 共通処理
        super.processRequest(params, req, res, config);
        logger.debug(getClass().toString() + ":Start!");

        //リクエストスコープ以外の使用変数
        String strForLogAction = "";            // ログ用アクション
        String strForLogStatus = "";            // ログ用ステータス
        HttpSession session = req.getSession(false);
        mLoginUserEntity.getLoginID();
        int executor_group_id = mLoginUserEntity.getGroupID();
        mLoginUserEntity.getUserID();
        String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
        // Only "INSERT" and "UPDATE" set the log action and status codes; the branch below treats
        // every value other than "INSERT" as an update, and in that case the codes stay empty.
        String strOperation = (String)urlParameters.get("OPERATION");       //Insert or Update
        if (strOperation.equals("INSERT")) {
            strForLogAction = "OA3601";
            strForLogStatus = "OS0301";
        } else if (strOperation.equals("UPDATE")) {
            strForLogAction = "OA3602";
            strForLogStatus = "OS0302";
        }

        //ファイルパス
        String pathProps = Utilities.getUserProperty("DesignPropertiesPath");
        // The path is built by plain concatenation, so ADMIN_HOME must end with a separator; each
        // design then gets its own subdirectory under parts/, named by its id.
        String pathPictures = Utilities.getUserProperty("ADMIN_HOME") + "parts/";
        // parseInt throws NumberFormatException if maxImage_fileSize is missing or not a number,
        // and this happens before any database or file work.
        int maxImageByte = Integer.parseInt(Utilities.getUserProperty("maxImage_fileSize"));
        String imageExtension = Utilities.getUserProperty("imageExtension");

        //文字列変数
        String design_id = "";
        String apply_flag = "";
        String design_name = "";
        String headerPath = ""; // パネルヘッダー
        String headerPwdPath = ""; // パスワード変更画面のパネルヘッダー
        String footerPath = ""; // パネルフッター
        String footerPwdPath = ""; // パスワード変更画面のパネルフッター
        String backPath=""; // 背景画像

        byte[] headerByte = null;
        byte[] footerByte = null;
        byte[] headerPwdByte = null;
        byte[] footerPwdByte = null;
        byte[] backByte = null;

        String header; // パネルヘッダーのフラグ
        String footer; // パネルフッターのフラグ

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

        // Fixed file names are used inside each design's image directory; the same names are set
        // on props below, so the properties and the written files refer to the same names.
        String headerName = "header.jpg";
        String headerPwdName = "headerPwd.jpg";
        String footerName = "footer.jpg";
        String footerPwdName = "footerPwd.jpg";
        String backName = "back.jpg";

        //urlParameterから値を取得
        design_id = Utils.isEmpty((String)urlParameters.get("DESIGN_ID"));
        apply_flag = Utils.isEmpty((String)urlParameters.get("APPLY_FLAG"));
        design_name = Utils.isEmpty((String)urlParameters.get("DESIGN_NAME"));
        header = Utils.isEmpty((String)urlParameters.get("HEADER"));
        footer = Utils.isEmpty((String)urlParameters.get("FOOTER"));
        bg_image_range = Utils.isEmpty((String)urlParameters.get("BG_IMAGE_RANGE"));
        matrix_size =  Utils.isEmpty((String)urlParameters.get("MATRIX_SIZE"));
        bg_image_shape = Utils.isEmpty((String)urlParameters.get("BG_IMAGE_SHAPE"));
        bg_image_position =  Utils.isEmpty((String)urlParameters.get("BG_IMAGE_POSITION"));
        bg_image_direction = Utils.isEmpty((String)urlParameters.get("BG_IMAGE_DIRECTION"));
        bg_color_inside = Utils.isEmpty((String)urlParameters.get("BG_COLOR_INSIDE"));
        bg_color_outside = Utils.isEmpty((String)urlParameters.get("BG_COLOR_OUTSIDE"));
        fontsize_id = Utils.isEmpty((String)urlParameters.get("FONTSIZE_ID"));
        font_col = Utils.isEmpty((String)urlParameters.get("FONT_COL"));
        status_font_col = Utils.isEmpty((String)urlParameters.get("STATUS_FONT_COL"));
        error_font_col = Utils.isEmpty((String)urlParameters.get("ERROR_FONT_COL"));
        matrix_design = Utils.isEmpty((String)urlParameters.get("MATRIX_DESIGN"));
        matrix_size = Utils.isEmpty((String)urlParameters.get("MATRIX_SIZE"));
        border_col01 = Utils.isEmpty((String)urlParameters.get("BORDER_COL01"));
        border_type01 = Utils.isEmpty((String)urlParameters.get("BORDER_TYPE01"));
        border_col02 = Utils.isEmpty((String)urlParameters.get("BORDER_COL02"));
        border_type02 = Utils.isEmpty((String)urlParameters.get("BORDER_TYPE02"));
        smx_position = Utils.isEmpty((String)urlParameters.get("SMX_POSITION"));
        rogo_rocid = Utils.isEmpty((String)urlParameters.get("ROGO_ROCID"));
        smx_color = Utils.isEmpty((String)urlParameters.get("SMX_COLOR"));
        copy_position = Utils.isEmpty((String)urlParameters.get("COPY_POSITION"));
        copy_rocid = Utils.isEmpty((String)urlParameters.get("COPY_ROCID"));
        copy_color =  Utils.isEmpty((String)urlParameters.get("COPY_COLOR"));
        standard_pic =  Utils.isEmpty((String)urlParameters.get("STANDARD_PIC"));
        standard_size =  Utils.isEmpty((String)urlParameters.get("STANDARD_SIZE"));
        bold_type =  Utils.isEmpty((String)urlParameters.get("BOLD_TYPE"));
        headerPath = Utils.isEmpty((String)urlParameters.get("PATH_HEAD_IMG0"));
        footerPath = Utils.isEmpty((String)urlParameters.get("PATH_FOOT_IMG0"));
        headerPwdPath = Utils.isEmpty((String)urlParameters.get("PATH_HEAD_IMG1"));
        footerPwdPath = Utils.isEmpty((String)urlParameters.get("PATH_FOOT_IMG1"));
        backPath = Utils.isEmpty((String)urlParameters.get("PATH_BACKGROUND_IMG"));
        show_smx = Utils.isEmpty((String)urlParameters.get("SHOW_SMX"));
        show_copy = Utils.isEmpty((String)urlParameters.get("SHOW_COPYRIGHT"));
        show_bgImage = Utils.isEmpty((String)urlParameters.get("SHOW_BGIMAGE"));


        // 対象ファイルの読み込み
        // パネルヘッダ用ファイル
        Hashtable headerHash = (Hashtable)urlParameters.get("HEADER_PIC");
        headerByte = (byte[])headerHash.get("content");

        // パネルフッター用ファイル
        Hashtable footerHash = (Hashtable)urlParameters.get("FOOTER_PIC");
        footerByte = (byte[])footerHash.get("content");

        // パネルヘッダパスワード変更画面用ファイル
        Hashtable headerPwdHash = (Hashtable)urlParameters.get("CHANGEPWD_HEADER_PIC");
        headerPwdByte = (byte[])headerPwdHash.get("content");

        // パネルフッターパスワード変更画面用ファイル
        Hashtable footerPwdHash = (Hashtable)urlParameters.get("CHANGEPWD_FOOTER_PIC");
        footerPwdByte = (byte[])footerPwdHash.get("content");


        // 背景画像用ファイル
        Hashtable backHash = (Hashtable)urlParameters.get("BACK_PIC");
        backByte = (byte[])backHash.get("content");

        //Customizeオブジェクトを生成
        Customize ctm = new Customize();
        ctm.setDesignName(design_name);

        DesignProperties props = new DesignProperties();
        // A separate accessor is created inside each branch and destroyed in that branch's finally
        // block, so none outlives a single branch.
        jp.co.caldabex.nanako.admin.accessor.Customize ctm_acc = null;

        props.setHeaderName(headerName);
        props.setHeaderPwdName(headerPwdName);
        props.setFooterName(footerName);
        props.setFooterPwdName(footerPwdName);
        props.setBackName(backName);

        props.setHeader(header);
        props.setFooter(footer);
        props.setBg_image_range(bg_image_range);
        props.setBg_image_shape(bg_image_shape);
        props.setBg_image_position(bg_image_position);
        props.setBg_image_direction(bg_image_direction);
        props.setBg_color_inside(bg_color_inside);
        props.setBg_color_outside(bg_color_outside);
        props.setFontsize_id(fontsize_id);
        props.setFont_col(font_col);
        props.setStatus_font_col(status_font_col);
        props.setError_font_col(error_font_col);
        props.setMatrix_design(matrix_design);
        props.setMatrix_size(matrix_size);
        props.setBorder_col01(border_col01);
        props.setBorder_type01(border_type01);
        props.setBorder_col02(border_col02);
        props.setBorder_type02(border_type02);
        props.setSmx_position(smx_position);
        props.setRogo_rocid(rogo_rocid);
        props.setSmx_color(smx_color);
        props.setCopy_position(copy_position);
        props.setCopy_rocid(copy_rocid);
        props.setCopy_color(copy_color);
        props.setStandard_pic(standard_pic);
        props.setStandard_size(standard_size);
        props.setBold_type(bold_type);
        props.setShow_smx(show_smx);
        props.setShow_copy(show_copy);
        props.setShow_bgImage(show_bgImage);

        props.setHeaderByte(headerByte);
        props.setFooterByte(footerByte);
        props.setHeaderPwdByte(headerPwdByte);
        props.setFooterPwdByte(footerPwdByte);
        props.setBackByte(backByte);

        // Stays 0 unless the insert succeeds. After a successful insert it becomes the file name,
        // the directory name, the forward argument and the logged id.
        int new_degisn_id = 0;
        String strCommand = "";
        // CRED identifies this editing session's temp directories: "temp" plus CRED is copied from
        // on update, and both it and "tempprev" plus CRED are deleted at the end. For example,
        // "ab" gives "tempab" and "tempprevab".
        String strCred = (String) urlParameters.get("CRED");

        // Order is header, password header, footer, password footer, background. This differs from
        // the order of the separate byte-array arguments passed to add and update.
        String[] strImageName = {headerPath, headerPwdPath, footerPath, footerPwdPath, backPath};

        if(strOperation.equals("INSERT")){
            try{
                ctm_acc = new jp.co.caldabex.nanako.admin.accessor.Customize(executor_login_id_realm, executor_group_id, req.getRemoteAddr(), "web");
                // selectDesignID is called on the same accessor right after add, and its result is
                // used as the new design's id for files, the forward command and the log.
                ctm_acc.add(design_name, ctm, mLoginUserEntity, headerByte, footerByte, headerPwdByte, footerPwdByte, backByte, strImageName, maxImageByte, imageExtension);
                new_degisn_id = ctm_acc.selectDesignID();

            }catch(ValidationException ve){
                logger.error(req.getRemoteAddr() + "," + ve.getMessage());
                // The exception is rebuilt from its error code alone, so the caller sees the code
                // while the message only goes to the log.
                throw new ValidationException(ve.getErrorCode());
            }catch(Exception e){
                logger.error(req.getRemoteAddr() + "," + e.getMessage());
                // Because file writing comes after this try, any failure here means no properties
                // file or image directory is created.
                throw e;
            }finally{
                if(ctm_acc != null){
                    ctm_acc.destroy();
                }
                ctm_acc = null;
            }

            // Both names come from the numeric id; id 12 gives a properties entry "12" under
            // pathProps and an image directory parts/12.
            String _fileName = String.valueOf(new_degisn_id);
            String _dirName = String.valueOf(new_degisn_id);

            // The command is the design_forward value followed by a space and the id, for example
            // the value plus " 12".
            strCommand = Utilities.getUserProperty("design_forward") + " " + new_degisn_id;

            try{
                // The properties file and image directory are created before any setImg call,
                // because setImg writes into that directory.
                props.createProps(pathProps, _fileName);
                props.createImgDir(pathPictures, _dirName);

                // Header images are written only when neither HEADER nor STANDARD_PIC is "on"; if
                // either is "on", the uploaded header images are ignored.
                if((!header.equals("on")) && (!standard_pic.equals("on"))){
                    if(headerByte.length !=0){
                        props.setImg(pathPictures, _dirName, headerByte,headerName);
                    }

                    if(headerPwdByte.length !=0){
                        props.setImg(pathPictures, _dirName, headerPwdByte, headerPwdName);
                    }
                }
                // Footer images follow the same rule as the headers, using the FOOTER flag.
                if((!footer.equals("on")) && (!standard_pic.equals("on"))){
                    if(footerByte.length !=0){
                        props.setImg(pathPictures, _dirName, footerByte, footerName);
                    }
                    if(footerPwdByte.length !=0){
                        props.setImg(pathPictures, _dirName, footerPwdByte, footerPwdName);
                    }
                }

                // The background image is written only when SHOW_BGIMAGE is not "on" and a file
                // was actually uploaded.
                if((!show_bgImage.equals("on"))){
                    if(backByte.length !=0){
                        props.setImg(pathPictures, _dirName, backByte, backName);
                    }
                }

                try{
                    // A failure of the forward command is only printed, so the insert still
                    // completes.
                    String strRet = doCommand(strCommand);
                    logger.debug("strRet:>>>" + strRet);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }catch(Exception e){
                // A file-writing failure is logged and rethrown, but the database row added above
                // is not removed here.
                logger.error(req.getRemoteAddr() + "," + e.getMessage());
                e.printStackTrace();
                throw e;
            }

            // Records in the session which branch ran, so the value is set only when that branch
            // finished without throwing.
            session.setAttribute("OPERATION", "INSERT");
        }else{
            String strRet = "";
            // Clears the design's image directory before the copy below refills it from the temp
            // directory, for example "tempab 12". A failure in either command is only logged, and
            // the update goes on.
            strCommand = Utilities.getUserProperty("design_img_delete");
            strCommand = strCommand + " " + design_id;
            logger.debug("[Data]strCommand=" + strCommand);

            try{
                strRet = doCommand(strCommand);
                logger.debug("strRet:>>>" + strRet);

            }catch(Exception e){
                logger.error("Error:Can't delete img_data!!");
                e.printStackTrace();
            }

            String _tempImgDir = "temp" + strCred;
            strCommand = Utilities.getUserProperty("design_img_copy");
            strCommand = strCommand + " " + _tempImgDir + " " + design_id;
            logger.debug("[Data]strCommand=" + strCommand);

            try{
                strRet = doCommand(strCommand);
                logger.debug("strRet:>>>" + strRet);

            }catch(Exception e){
                logger.error("Error:Can't delete img_data!!");
                e.printStackTrace();
            }


            try{
                ctm_acc = new jp.co.caldabex.nanako.admin.accessor.Customize(executor_login_id_realm, executor_group_id, req.getRemoteAddr(), "web");
                int apply_design_id = 0;
                String _dirName = design_id;

                strCommand = Utilities.getUserProperty("design_forward") + " " + design_id;

                // The applied design id is read before the update, so the comparison further down
                // uses the design that was applied when the request started.
                apply_design_id = ctm_acc.selectApplyDesignID();

                // A non-numeric DESIGN_ID makes parseInt throw here, and the generic catch logs
                // and rethrows it. If update throws, the properties and images are not written.
                ctm_acc.update(mLoginUserEntity, ctm, Integer.parseInt(design_id), headerByte, footerByte, headerPwdByte, footerPwdByte, backByte, strImageName, maxImageByte,imageExtension);

                // The properties are saved under design_id, and the images are written afterwards
                // into the directory the copy step refilled, with the same HEADER, FOOTER,
                // STANDARD_PIC and SHOW_BGIMAGE rules as the insert.
                props.saveProperties(pathProps, design_id);

                if((!header.equals("on")) && (!standard_pic.equals("on"))){
                    if(headerByte.length != 0){
                        props.setImg(pathPictures, _dirName, headerByte, headerName);
                    }
                    if(headerPwdByte.length != 0){
                        props.setImg(pathPictures, _dirName, headerPwdByte,headerPwdName);
                    }
                }
                if((!footer.equals("on")) && (!standard_pic.equals("on"))){
                    if(footerByte.length != 0){
                        props.setImg(pathPictures, _dirName, footerByte, footerName);
                    }
                    if(footerPwdByte.length != 0){
                        props.setImg(pathPictures, _dirName, footerPwdByte,footerPwdName);
                    }
                }

                if((!show_bgImage.equals("on"))){
                    if(backByte.length !=0){
                        props.setImg(pathPictures, _dirName, backByte, backName);
                    }
                }

                strRet = "";
                try{
                    // As with the insert, a failure of the forward command is only printed.
                    strRet = doCommand(strCommand);
                    logger.debug("strRet:>>>" + strRet);
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Sync runs only when the edited design is the applied one, for example DESIGN_ID
                // "12" with apply_design_id 12; other designs are just saved.
                if(Integer.parseInt(design_id) == apply_design_id ){
                    /* デザイン同期が必要な処理 */

                    boolean errFlgs[] = null;
                    String adminErrMsg = "";
                    String gsbErrMsg = "";
                    String isbErrMsg = "";
                    String errMsg = "";

                    try{
                        /* ﾃﾞｻﾞｲﾝ同期コマンド実行 & エラーﾒｯｾｰｼﾞ取得 */
                        // ローカル
                        errFlgs = requestDesign_URL_ADMIN();
                        adminErrMsg = getErrMsg(errFlgs);
                        // GSB
                        if(!Utilities.getUserProperty("GSB_SVR_CNT").equals("0")){
                            errFlgs = requestDesign_URL_GSB();
                            gsbErrMsg = getErrMsg(errFlgs);
                        }
                        // ISB
                        if(Utilities.getUserProperty("ISB1_SVR") != null){
                            errFlgs = requestDesign_URL_ISB();
                            isbErrMsg = isbErrMsg + getErrMsg(errFlgs);
                        }

                        errMsg = adminErrMsg + gsbErrMsg + isbErrMsg;
                    }catch(CommonException ex){
                        // A CommonException from any sync step replaces all collected text with a
                        // single generic error row of HTML table markup.
                        errMsg = "<tr><td align=\"center\"><hr><font color='#ff2222' class=\"text02\">" + STR_ERROR_MSG + STR_OTHER_ERROR + "<hr></td></tr>";
                    }

                    // REQ_ERR_MSG is set only when sync ran, so for designs that are not applied
                    // it is absent.
                    req.setAttribute("REQ_ERR_MSG" , errMsg);

                }

            }catch(ValidationException ve){
                logger.error(req.getRemoteAddr() + "," + ve.getMessage());
                // As in the insert branch, the exception is reduced to its error code.
                throw new ValidationException(ve.getErrorCode());
            }catch(Exception e){
                logger.error(req.getRemoteAddr() + "," + e.getMessage());
                throw e;
            }finally{
                // The accessor is destroyed even when the update or the sync throws.
                if(ctm_acc != null){
                    ctm_acc.destroy();
                }
                ctm_acc = null;
            }

            session.setAttribute("OPERATION", "UPDATE");
        }

        /* temp削除　*/
        String strRet = "";
        // Cleanup runs for both branches, but only when neither threw. It deletes "tempprev" plus
        // CRED and then "temp" plus CRED, and failures are only printed.
        String delCmd = Utilities.getUserProperty("design_temp_delete");
        strCommand = delCmd + " tempprev" + strCred;
        logger.debug("[Data]strCommand=" + strCommand);

        try{
            strRet = doCommand(strCommand);
            logger.debug("strRet:>>>" + strRet);

        }catch(Exception e){
            e.printStackTrace();
        }

        strCommand = delCmd + " temp" + strCred;
        logger.debug("[Data]strCommand=" + strCommand);

        try{
            strRet = doCommand(strCommand);
            logger.debug("strRet:>>>" + strRet);

        }catch(Exception e){
            e.printStackTrace();
        }


        // Forward
        ServletContext sc = config.getServletContext();
        // The forward runs before the operation log is written, so the JSP is rendered within this
        // call first.
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PANEL_CUSTOMIZE_ENTRY")).forward(req, res);
        logger.info(req.getRemoteAddr() + "," + executor_login_id_realm + "," + executor_group_id + "," + executor_group_id + "," + "entry");

        String other_id;
        // The logged id is the new id after an insert and DESIGN_ID otherwise.
        if(strOperation.equals("INSERT")){
            other_id = Integer.toString(new_degisn_id);
        }else{
            other_id = design_id;
        }
        // Uses the action and status codes chosen at the start, which are empty strings when
        // OPERATION is neither "INSERT" nor "UPDATE".
        LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(),
                                     req.getRemoteAddr(), strForLogAction, strForLogStatus, other_id);

    }
}
