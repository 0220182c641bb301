/*
 * Accepts one access-log entry as request parameters and writes it through
 * LogManager.writeAccessLog. It converts the timestamp and group ID from text on the way. The
 * outcome is returned in RO_log as status 0 with an empty emsg, or as an error status and message.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.common.RO_log;
import jp.co.caldabex.util.CommonException;

/**
 * ログサーバクラス
 *
 */
public class LogServer extends AuthServer {

    /**
     * 受け取ったアクセスログを書き込む
     *
     * @return 処理結果
     */
    @Override
    protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        RO_log roLog = new RO_log();

        // パラメータ取得
        String strTimeStamp = request.getParameter("timeStamp");
        String strInfoOrigin = request.getParameter("infoOrigin");
        String strLoginID = request.getParameter("loginID");
        String strGroupID = request.getParameter("gourpID");
        String strIPAdress = request.getParameter("IPAdress");
        String strAction = request.getParameter("action");
        String strStatus = request.getParameter("status");
        String strOther = request.getParameter("other");
        // Takes the parameter's ISO-8859-1 bytes and rebuilds the string with the platform default
        // charset, reinterpreting bytes the container decoded as Latin-1.
        strOther = new String(strOther.getBytes("iso-8859-1"));

        if (LOGGER_DEBUG) {
            log.debug(strTimeStamp + ", "
                  + strInfoOrigin + ", "
                  + strLoginID + ", "
                  + strGroupID + ", "
                  + strIPAdress + ", "
                  + strAction + ", "
                  + strStatus + ", "
                  + strOther
                  );
        }

        try {
            // Timestamp.valueOf expects the JDBC escape form such as "2000-01-02 03:04:05". A
            // badly formed timestamp or a non-numeric group ID throws before the write and ends in
            // the generic catch with status 91.
            LogManager.writeAccessLog(
                    Timestamp.valueOf(strTimeStamp)
                  , strInfoOrigin
                  , strLoginID
                  , Integer.parseInt(strGroupID)
                  , strIPAdress
                  , strAction
                  , strStatus
                  , strOther
                  );
            roLog.status = 0;
            roLog.emsg = "";
        } catch (CommonException comEx) {
            // A CommonException gives status 92; SQL and all other exceptions give 91 with
            // EM_DB_ACCESS.
            roLog.status = 92;
            roLog.emsg = "EM_DB_SVR_DN";
        } catch (SQLException sqlEx) {
            roLog.status = 91;
            roLog.emsg = "EM_DB_ACCESS";
        } catch (Exception ex) {
            roLog.status = 91;
            roLog.emsg = "EM_DB_ACCESS";
        }

        return roLog;
    }
}
