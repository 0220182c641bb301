/*
 * Builds the process-surveillance input screen. Target servers go into five parallel lists: the
 * two authentication servers when their collect command is configured, every record server up to
 * GSB_SVR_CNT, and the two connection-control servers when configured. Each server's collect
 * command is run, then the collected properties file is loaded for each server whose collection
 * did not fail. Index i means the same server in every list, in the failure BitSet and in the name
 * arrays sent to the JSP. The loaded files go to the session, collect errors and server names go
 * to the request, and the request is forwarded to the input JSP.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.admin.bean.DisplayPrivilege;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.bean.ProcessSurveilProperties;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class ProcessSurveilInput
    extends CommonController {

    static Logger logger = Logger.getLogger(ProcessSurveilInput.class.getName());

    /**
    *  オブジェクトを返す。
    *
    */
    public ProcessSurveilInput() throws Exception {
        super("ProcessSurveilInput");
    }

    /**
    *  コントロール。
    *
    * @param   params セッション情報を含むデータ。
    * @param   req    HttpServletRequest
    * @param   res    HttpServletResponse
    * @exception ServletException  サーブレット例外
    * @exception IOException       入出力例外
    * @exception SQLException      データベース例外
    * @exception CommonException   入力値妥当性例外
    * @exception Exception         その他の例外
    */
    public void processRequest(
        Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config)
        throws ServletException, IOException, SQLException, CommonException, Exception {

        super.processRequest(params, req, res, config);

        // A session holding a LOGIN user must already exist, because getSession(false) does not
        // create one.
        HttpSession session = req.getSession(false);
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");

        // Bit i is set when the collect command at index i of collectCmdList failed; an unset bit
        // means success.
        BitSet bsCollectError = new BitSet();
        CommandManager commandManager = CommandManager.getInstance();

        // The auth and isb arrays pair up by index: element 0 describes server 1 and element 1
        // describes server 2, across the collect-command key, display-name property, request
        // parameter and file-name property.
        String[] authCollectCmd = { "process_surveil_collect_auth1", "process_surveil_collect_auth2" };
        String[] gsbCollectCmd = Utilities.getGsbPropertyKeys("CMD_process_surveil_collect_gsb", false);
        String[] isbCollectCmd = { "process_surveil_collect_isb1", "process_surveil_collect_isb2" };
        String[] authSvrName = { "AUTH1_SVR", "AUTH2_SVR" };
        String[] gsbSvrName = Utilities.getGsbSvrNameKeys("_SVR", true);
        String[] isbSvrName = { "ISB1_SVR", "ISB2_SVR" };
        String[] authSvrParams = { "auth1", "auth2" };
        String[] gsbSvrParams = Utilities.getGsbSvrNameKeys("", false);
        String[] isbSvrParams = { "isb1", "isb2" };
        String[] authCmd = { "ProcessSurveilFileName_auth1", "ProcessSurveilFileName_auth2" };
        String[] isbCmd = { "ProcessSurveilFileName_isb1", "ProcessSurveilFileName_isb2" };

        // These lists are always appended together, so position i in each describes the same
        // server, and svrCnt below is their common size.
        List collectCmdList = new ArrayList();
        List nameList = new ArrayList();
        List cmdList = new ArrayList();
        List paramList = new ArrayList();
        List upperParamList = new ArrayList();

        // 認証サーバ1
        // 認証サーバ2
        for (int i = 0; i < 2; i++) {
            // An authentication server joins the lists only when its collect command has a
            // ".command" property; otherwise it is left out and later indexes shift down.
            if (Utilities.getUserProperty(authCollectCmd[i] + ".command") != null) {
                collectCmdList.add(authCollectCmd[i]);
                nameList.add(Utilities.getUserProperty(authSvrName[i]));
                cmdList.add(authCmd[i]);
                paramList.add(authSvrParams[i]);
                upperParamList.add(authSvrParams[i].toUpperCase());
            }
        }

        // 記録サーバ
        int gsbSvrCnt = Integer.parseInt(Utilities.getUserProperty("GSB_SVR_CNT"));
        for (int i = 0; i < gsbSvrCnt; i++) {
            collectCmdList.add(gsbCollectCmd[i]);
            // The arrays are zero-based, while getGsbSvrName and getGsbPropertyKey take a
            // one-based server number, hence i + 1.
            nameList.add(Utilities.getGsbSvrName("_SVR", i + 1));
            cmdList.add(Utilities.getGsbPropertyKey("ProcessSurveilFileName_gsb", i + 1, false));
            paramList.add(gsbSvrParams[i]);
            upperParamList.add(gsbSvrParams[i].toUpperCase());
        }

        // 接続制御サーバ
        // 接続制御サーバ２
        for (int i = 0; i < 2; i++) {
            if (Utilities.getUserProperty(isbCollectCmd[i] + ".command") != null) {
                collectCmdList.add(isbCollectCmd[i]);
                nameList.add(Utilities.getUserProperty(isbSvrName[i]));
                cmdList.add(isbCmd[i]);
                paramList.add(isbSvrParams[i]);
                upperParamList.add(isbSvrParams[i].toUpperCase());
            }
        }

        //送信先サーバ数
        int svrCnt = collectCmdList.size();

        //ファイル収集＆転送
        for (int i = 0; i < svrCnt; i++) {
            try {
                // Only a CommonException is caught, so a failing command marks its bit and the
                // loop moves on to the next server; any other exception leaves processRequest.
                String strRet = commandManager.doExecute((String) collectCmdList.get(i));
                logger.debug((String) collectCmdList.get(i) + ":--->" + strRet);
            } catch (CommonException comex) {
                bsCollectError.set(i);
                comex.printStackTrace();
            }
        }


        //必要サーバのprocess_surveil.propertiesファイルを読む
        Hashtable htProcessSurveil = new Hashtable();
        String strFilePath = Utilities.getUserProperty("dataFilesDir");
        for (int i = 0; i < svrCnt; i++) {
            // A server without a file-name property is skipped, with no log entry and no PROPS
            // entry.
            String strFileName = Utilities.getUserProperty((String) cmdList.get(i));
            if (!isNullOrEmpty(strFileName)) {
                ProcessSurveilProperties processSurveilProps = null;
                if (!bsCollectError.get(i)) {
                    // エラーなし
                    processSurveilProps = new ProcessSurveilProperties();
                    processSurveilProps.loadProperties(strFilePath, strFileName);
                    // Keyed by the lower-case parameter such as "auth1"; a missing key means
                    // either no file name was configured or collection failed.
                    htProcessSurveil.put((String) paramList.get(i), processSurveilProps);
                } else {
                    logger.error("Can't collect process_surveil.properties from " + (String) paramList.get(i));
                }
            }
        }

        //必要サーバ名フォーにセットする値を作成
        String[] paramAry = new String[svrCnt];
        String[] nameAry = new String[svrCnt];
        String[] upperParamAry = new String[svrCnt];

        for (int i = 0; i < svrCnt; i++) {
            paramAry[i] = (String) paramList.get(i);
            nameAry[i] = (String) nameList.get(i);
            upperParamAry[i] = (String) upperParamList.get(i);
        }

        // Row 0 holds the lower-case parameters, row 1 the display names and row 2 the upper-case
        // parameters, each svrCnt long; for example, one column could be "isb1", the ISB1_SVR
        // value and "ISB1".
        String[][] svrAry = new String[][]{paramAry, nameAry, upperParamAry};

        req.setAttribute("COLLECT_ERROR", bsCollectError);

        // PROPS is kept in the session and replaces any earlier table, so the loaded files outlive
        // this request.
        session.setAttribute("PROPS", htProcessSurveil);
                req.setAttribute("REQ_SVR_NAME_LIST", svrAry);
        req.setAttribute("REQ_SVR_CNT", new Integer(svrCnt));


        /*---check authentication/authorization---*/
        String strLogin_User_ID = login.getUserID();
        String strWhere = Utils.makeWhereString(login.getGroupID());
        Privilege login_Privilege = new Privilege(strLogin_User_ID, strWhere);
        BitSet privilegeBitset = login_Privilege.getBitset();
        Hashtable htBitset = new Hashtable();
        /*	起動後にプリビレッジ取得                       */
        DisplayPrivilege display_privilege = new DisplayPrivilege();

        // DISPLAY holds only ACCOUNTING_MAIL, which is what getValid returns for the
        // accounting_mail_btn key against the user's privilege bits.
        htBitset.put("ACCOUNTING_MAIL",
                     display_privilege.getValid("accounting_mail_btn", privilegeBitset));

        req.setAttribute("DISPLAY", htBitset);





        // 画面遷移
        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.PROCESS_SURVEIL_INPUT")).
            forward(req, res);

        // This runs after forward returns, so the access log line is written once the JSP has been
        // processed.
        logger.info(req.getRemoteAddr() + "," + login.getLoginID());
    }





}
