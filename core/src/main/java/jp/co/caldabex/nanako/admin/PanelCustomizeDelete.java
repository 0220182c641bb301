/*
 * Deletes the panel design named by the DESIGN_ID URL parameter. If that design was the one in
 * use, the default design is put into use instead. The currently applied ID is read before the
 * delete, so the comparison afterwards still sees the design that was applied. When the IDs match,
 * the default apply flag is set, actionChangeScript(0) runs, and the admin, GSB and ISB design
 * requests run, with their errors placed in REQ_ERR_MSG. actionDeleteScript runs on every
 * successful delete. Database failures are rethrown, but script failures are only logged, and the
 * request always ends by forwarding to the delete page.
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

import jp.co.caldabex.nanako.admin.model.Customize;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * このクラスは、指定されたデザインを削除するためのものです。
 * 適用中のデザインが削除された場合は、デフォルトのデザインを適用します。
 */
public class PanelCustomizeDelete extends AbsPanelCustomize {

    /**
     * 初期化を行います。
     *
     * @exception java.lang.Exception
     */
    public PanelCustomizeDelete() throws Exception {
        super("PanelCustomizeDelete");
        // Replaces the logger with one named after this class, so this handler's messages are
        // logged under its own category.
        logger = Logger.getLogger(PanelCustomizeDelete.class.getName());
    }

    /**
     * リクエストを捌きます
     *
     * @param params 本エンジンのパラメータ
     * @param req  要求のHttpServletRequest
     * @param res  要求のHttpServletResponse
     * @param config  サーブレットの設定
     * @exception java.io.IOException,java.sql.SQLException,jp.co.caldabex.util.CommonException
     * @exception javax.servlet.ServletException
     */
    @Override
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        // Runs the parent's handling first; mLoginUserEntity, urlParameters and login are read
        // only after it.
        super.processRequest(params, req, res, config);

        logger.debug(getClass().toString() + ":Start!");

        req.getSession(false);
        // The action and status codes are used only in the final operation log.
        String strForLogAction = "OA3605";
        String strForLogStatus = "OS0307";

        String executor_login_id = mLoginUserEntity.getLoginID();
        int executor_group_id = mLoginUserEntity.getGroupID();
        String executor_user_id = mLoginUserEntity.getUserID();
        
        //ログイン名とレルムを組み合わせた文字列
        String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
        
        // Holds the design applied before the delete; it is compared with design_id both inside
        // the try and in the shell branch below.
        int apply_design_id = 0;
        // A missing or non-numeric DESIGN_ID makes Integer.parseInt throw NumberFormatException
        // before the database is touched.
        int design_id = Integer.parseInt((String) urlParameters.get("DESIGN_ID"));
        
        Customize ctm = null;
        jp.co.caldabex.nanako.admin.accessor.Customize ctm_acc = null;
        try{
            ctm = new Customize();
            // The accessor is built from the realm-qualified login, the group, the client address
            // and the "web" channel.
            ctm_acc = new jp.co.caldabex.nanako.admin.accessor.Customize(executor_login_id_realm , executor_group_id , req.getRemoteAddr() , "web");
            //現在のデザインＩＤを取り出す
            apply_design_id = ctm_acc.selectApplyDesignID();
            //指定したデザインを削除
            ctm_acc.delete(mLoginUserEntity, ctm, design_id);
            //適用中のデザインが削除された場合のみDB処理実行
            if(design_id == apply_design_id){
                //デフォルトのデザインを適用中へ
                ctm_acc.updateDefaultApplyFlag(mLoginUserEntity, ctm, design_id);
            }
            
        }catch (Exception e){
            // Covers failures in reading the applied ID, in the delete and in the default-flag
            // update.
            logger.error(req.getRemoteAddr()+","+e.getMessage());
            e.printStackTrace();
            // The failure is rethrown, so the delete script and the shell runs below are skipped
            // for design_id.
            throw e;

        }finally{
            // Releases the accessor on every path; the null check covers a constructor that threw.
            if(ctm_acc != null){
                ctm_acc.destroy();
            }
            ctm_acc= null;
        }
        //nanako.properties変更のため実行(admin)
        try{
            // A failure here is logged but not rethrown, so the forward and the operation log
            // still happen.
            actionDeleteScript(design_id);
        }catch (Exception e){
            logger.error("Error:Can't rewrite nanako.properties!!");
            e.printStackTrace();
        }

        //適用中のデザインが削除された場合のみshell実行
        if(design_id == apply_design_id){
            //nanako.properties変更のため実行(admin)
            try{
                // Called with 0 rather than the deleted ID; as with the delete script, a failure
                // is only logged.
                actionChangeScript(0);
            }catch (Exception e){
                logger.error("Error:Can't rewrite nanako.properties!!");
                e.printStackTrace();
            }
            
            //shell実行用エラーフラグ
            boolean[] errFlgs   = null;
            // Each message starts empty, so a server that is not configured adds nothing.
            String adminErrMsg  = "";
            String gsbErrMsg    = "";
            String isbErrMsg    = "";
            String errMsg       = "";
            
            //shell実行(アドミン、GSB、ISB)
            try {
                //アドミン(本体)
                errFlgs = requestDesign_URL_ADMIN();
                //アドミン(本体)エラーメッセージ取得
                adminErrMsg = getErrMsg(errFlgs);
                //GSBが存在する場合
                if(!Utilities.getUserProperty("GSB_SVR_CNT").equals("0")){
                    //ＧＳＢ
                    errFlgs = requestDesign_URL_GSB();
                    //GSBエラーメッセージ取得
                    gsbErrMsg = getErrMsg(errFlgs);
                }
                //ISB１が存在する場合
                if(Utilities.getUserProperty("ISB1_SVR") != null){
                    //ＩＳＢ
                    errFlgs = requestDesign_URL_ISB();
                    //ISBエラーメッセージ取得
                    isbErrMsg += getErrMsg(errFlgs);
                }
            } catch (CommonException ex) {
                // A CommonException skips the remaining requests but keeps messages already
                // gathered, with this generic error placed in front of them.
                errMsg  = "<tr><td align=\"center\"><hr><font color='#ff2222' class=\"text02\">";
                errMsg += STR_ERROR_MSG;
                errMsg += STR_OTHER_ERROR;
                errMsg += "<hr></td></tr>";
            }
            
            //システムエラーとアドミン,gsb,isb各種のエラーメッセージを連結
            errMsg = errMsg + adminErrMsg + gsbErrMsg + isbErrMsg;
                    
            // REQ_ERR_MSG is set only when the applied design was deleted. For example, with
            // design 5 applied, deleting 3 sets nothing here, while deleting 5 runs this branch.
            req.setAttribute("REQ_ERR_MSG", errMsg );
                  
        }
        ServletContext sc = config.getServletContext();
        
        // Both cases forward to the delete page. Unlike the decide handler, no OPERATION session
        // attribute is written.
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PANEL_CUSTOMIZE_DELETE")).forward(req, res);
        // Logged after the forward, followed by the database operation log carrying design_id.
        logger.info(req.getRemoteAddr()+","+executor_login_id_realm+","+executor_group_id+","+executor_group_id+",delete");

        // システム操作ログ(ＤＢ)
        LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, Integer.toString(design_id));
    }
}
