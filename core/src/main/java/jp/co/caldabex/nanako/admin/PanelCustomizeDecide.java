/*
 * Switches the applied panel design to the one whose ID arrives in the APPLY_FLAG URL parameter.
 * First the database flags are updated through the accessor. Then actionChangeScript is called
 * with the new ID. Then the admin, GSB and ISB design requests run, and their error text is
 * collected into REQ_ERR_MSG before the request is forwarded to the customize entry page and the
 * operation is logged. A failure in the database step or in actionChangeScript ends the request by
 * rethrowing, while a CommonException from the design requests only becomes an error message.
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
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
* このクラスは、ＣＧＩで受け取ったＳｅｓｓｉｏｎ・パラメータを基に、答申デザインの選択を適用させるためのもの
* です。
*
*/
public class PanelCustomizeDecide extends AbsPanelCustomize {

  /**
  * 初期化を行います。
  * @exception java.lang.Exception
  */
  public PanelCustomizeDecide() throws Exception {
    super ("PanelCustomizeDecide");

    // Replaces the logger with one named after this class, so this handler's messages are logged
    // under its own category.
    logger = Logger.getLogger(PanelCustomizeDecide.class.getName());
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
  public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)throws ServletException, IOException, SQLException, CommonException, Exception {
    // Runs the parent's handling before anything else; mLoginUserEntity, urlParameters and login
    // are read only after this call.
    super.processRequest(params, req, res, config);
    
    logger.debug(getClass().toString()+":Start!");

    // Does not create a session; the session is used only at the end to record OPERATION as
    // COMMIT.
    HttpSession session = req.getSession(false);
    // The action and status codes are used only in the operation log written after the forward.
    String strForLogAction = "OA3603";
    String strForLogStatus = "OS0305";

    String executor_login_id = mLoginUserEntity.getLoginID();
    int executor_group_id = mLoginUserEntity.getGroupID();
    String executor_user_id = mLoginUserEntity.getUserID();
    String strOperation = (String)urlParameters.get("OPERATION");

    //ログイン名とレルムを組み合わせた文字列
    String executor_login_id_realm = mLoginUserEntity.getLoginIDWithRealm();
    
    int apply_design_id = 0;
    // Integer.parseInt throws NumberFormatException when APPLY_FLAG is missing or not numeric, so
    // the request fails before any database work.
    int design_id = Integer.parseInt( (String)urlParameters.get("APPLY_FLAG") );
    
    Customize ctm = null;
    jp.co.caldabex.nanako.admin.accessor.Customize ctm_acc = null;
    try{
        ctm = new Customize();
        // The accessor is built from the realm-qualified login, the group, the client address and
        // the "web" channel.
        ctm_acc = new jp.co.caldabex.nanako.admin.accessor.Customize(executor_login_id_realm,executor_group_id,req.getRemoteAddr(),"web");
        //現在のデザインＩＤを取り出す
        apply_design_id = ctm_acc.selectApplyDesignID();
        //現在のデザイン適用フラグを落とす
        ctm_acc.updateApplyFlag(mLoginUserEntity,ctm,apply_design_id);
        //チェックしたデザインの適用フラグを立てる
        ctm_acc.updateCheckedApplyFlag(mLoginUserEntity,ctm,design_id);

    }catch (Exception e){
        logger.error(req.getRemoteAddr()+","+e.getMessage());
        e.printStackTrace();
        // A database failure is logged and rethrown, so the properties rewrite
        // and the shell runs below do not run for design_id.
        throw e;

    }finally{
        // The accessor is released whether or not the updates succeeded; the null check covers a
        // constructor that threw.
        if(ctm_acc != null){
            ctm_acc.destroy();
        }
        ctm_acc= null;
    }
    
    //nanako.properties変更のため実行(admin)
    try{
       // Failure to rewrite the properties is logged and rethrown, so the shell runs do not
       // proceed with the previous design.
       actionChangeScript(design_id);
    }catch (Exception e){
        logger.error("Error:Can't rewrite nanako.properties!!");
        e.printStackTrace();
        throw e;
    }
    
    //shell実行用エラーフラグ
    boolean[] errFlgs   = null;
    // Each message starts empty, so a server that is not configured adds nothing to the combined
    // text.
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
        // A CommonException stops the requests that have not yet run, but messages gathered so far
        // are kept. For example, if the GSB request throws, the admin message survives, ISB is
        // skipped, and the result is this generic error followed by the admin text.
        errMsg  = "<tr><td align=\"center\"><hr><font color='#ff2222' class=\"text02\">";
        errMsg += STR_ERROR_MSG;
        errMsg += STR_OTHER_ERROR;
        errMsg += "<hr></td></tr>";
    }
    
    //システムエラーとアドミン,gsb,isb各種のエラーメッセージを連結
    errMsg = errMsg + adminErrMsg + gsbErrMsg + isbErrMsg;
    
    //リクエストに「REQ_ERR_MSG」を設定してJSPへ投げる
    req.setAttribute("REQ_ERR_MSG", errMsg );
    //操作状態をセッションに保存
    session.setAttribute( "OPERATION", "COMMIT" );

    // The forward happens before the info log and the database operation log, so those are written
    // after the entry page has been dispatched.
    ServletContext sc = config.getServletContext();
    sc.getRequestDispatcher("/"+Utilities.getJSPName("JSP.PANEL_CUSTOMIZE_ENTRY")).forward(req, res);
    logger.info(req.getRemoteAddr()+","+executor_login_id_realm+","+executor_group_id+","+executor_group_id+",decide");

    // システム操作ログ(ＤＢ)
    LogManager.writeOperationLog(2, new Timestamp( System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(),req.getRemoteAddr(), strForLogAction, strForLogStatus, Integer.toString(design_id));
  }

}
