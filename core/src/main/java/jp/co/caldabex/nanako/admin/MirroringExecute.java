/*
 * Replaces the stored list of mirroring servers with the two addresses held in the session's
 * MIRROR object. Unless OPERATION is refresh, those addresses are first overwritten from the
 * IP_ADDRESS0 and IP_ADDRESS1 parameters. It then deletes every MIRRORING row and inserts one row
 * per non-null address on one connection, committing once, or rolling back and throwing a
 * CommonException code on failure. Finally it forwards to the mirroring entry page and writes an
 * operation log entry with action OA1201 and status OS0303.
 */
package jp.co.caldabex.nanako.admin;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.bean.LoginUser;
import jp.co.caldabex.nanako.admin.bean.Mirroring;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * <pre>
 * <br>設定項目-->ミラーリング　確認　実行処理。
 * </pre>
 */
public class MirroringExecute extends CommonController {
    /**
     * <br>Log4j.
     */
    static Logger logger = Logger.getLogger(MirroringExecute.class.getName());

    /**
     * Action code that processRequest passes to LogManager.writeOperationLog.
     */
    String strForLogAction = "OA1201";

    /**
     * Status code for the operation log; it stays empty until processRequest sets it after the
     * forward.
     */
    String strForLogStatus = "";

    /**
     * <br>親クラスをオーバーライドした時、このメソッドを必ず書いてください。
     * @throws Exception.
     */
    public MirroringExecute() throws Exception {
        //カンバスネームを登録します。
        super("MirroringExecute");
    }

    /**
     * <br>この画面のmodelを読み込みます。
     * @param ハッシュテーブル,リクエスト,レスポンス.
     * @return 無し。
     * @throws ServletException,IOException.
     */
    public void processRequest(Hashtable params, HttpServletRequest req, HttpServletResponse res, ServletConfig config) throws ServletException, IOException, SQLException, CommonException, Exception {
        super.processRequest(params, req, res, config);
        logger.debug(this.getClass().toString() + " :Start!");

        HttpSession session = req.getSession(false);
        LoginUser login = (LoginUser) session.getAttribute("LOGIN");
        String strOperation = (String) urlParameters.get("OPERATION");

        Mirroring mirror = (Mirroring) session.getAttribute("MIRROR");
        // Both the parameter loop and the insert loop use this count, so the form is expected to
        // send IP_ADDRESS0 and IP_ADDRESS1.
        int iMirrorNum = 2; //ミラーリングサーバーの数
        String[] strQuery = new String[iMirrorNum]; //DB更新用クエリ

        // On refresh the session object is reused as is, so the addresses stored earlier are
        // written again without reading the form.
        if (strOperation.equals("refresh")) {
            // 戻るリンクで、前の画面に戻る
            mirror = (Mirroring) session.getAttribute("MIRROR");
        } else {
            for (int count = 0; count < iMirrorNum; count++) {
                mirror.setServer(count, (String) params.get("IP_ADDRESS" + count));
                System.out.println("IP_ADDRESS" + count + " ==> " + mirror.getServer(count));
            }
        }

        // A query is prepared only for slots whose address is non-null; a null slot gets no row,
        // while an empty string still gets one.
        for (int cnt = 0; cnt < iMirrorNum; cnt++) {
            if (mirror.getServer(cnt) != null) {
                strQuery[cnt] = "INSERT INTO MIRRORING(SERVER) VALUES(?)";
                logger.debug("strQueryLog--->" + strQuery[cnt]);
            }
        }

        try {
            createConnection("nanakodb");
            logger.debug("Message--->>>createConnection(\"nanakodb\")");
            PreparedStatement stmtP = null;

            //MIRRORINGテーブルを初期化します。
            String delQuery = "DELETE FROM MIRRORING";
            // The delete and the inserts are committed by the single commit below; on any
            // exception the catch blocks call rollback before rethrowing.
            stmtP = connection.prepareStatement(delQuery);
            logger.debug("stmtP------" + stmtP.toString());
            int NumOfUpdated = stmtP.executeUpdate();
            logger.debug("NumOfUpdated----" + NumOfUpdated);

            //ミラーリングテーブルに登録されたミラーサーバーをDBに更新します。
            for (int ins = 0; ins < iMirrorNum; ins++) {
                if (strQuery[ins] != null && !strQuery[ins].equals("")) {
                    System.out.println("strQuery(" + ins + ")----> " + strQuery[ins]);
                    stmtP = connection.prepareStatement(strQuery[ins]);
                    stmtP.setString(1, mirror.getServer(ins));
                    NumOfUpdated = stmtP.executeUpdate();
                    logger.debug("NumOfUpdated(" + ins + ")---->" + NumOfUpdated);
                }
            }

            stmtP.close();
            connection.commit();
        } catch (SQLException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage() + "," + ex.getSQLState());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("RDB023");
        } catch (CommonException ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            connection.rollback();
            throw new CommonException("RDB021");
        } catch (Exception ex) {
            logger.error(req.getRemoteAddr() + "," + ex.getMessage());
            ex.printStackTrace();
            connection.rollback();
            throw new CommonException("SYS019");
        } finally {
            closeConnection("nanakodb");
            logger.debug("Message--->>>closeConnection(\"nanakodb\")");
        }

        // The entry page gets the login and the operation from these request attributes.
        req.setAttribute("LOGIN", login);
        req.setAttribute("OPERATION", strOperation);
        ServletContext sc = config.getServletContext();
        sc.getRequestDispatcher("/" + Utilities.getJSPName("JSP.MirroringEntry")).forward(req, res);
        logger.info(req.getRemoteAddr() + "," + login.getOrgLoginID() + "," + login.getGroupID());
        // The status is set only after the forward returns, so the log entry below is written once
        // the page has been produced.
        strForLogStatus = "OS0303";

        LogManager.writeOperationLog(2, new Timestamp(System.currentTimeMillis()), "web", login.getOrgLoginID(), login.getGroupID(), req.getRemoteAddr(), strForLogAction, strForLogStatus, "");
    }
}
