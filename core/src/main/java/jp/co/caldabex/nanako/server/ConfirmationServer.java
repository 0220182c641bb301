/*
 * Handles one answer to an authentication challenge and returns an RO_confirm. Request parameters
 * are parsed first, then the database is opened and an access log entry is written. After that
 * come the lock check and the password-or-hash check, both inherited helpers. On failure statuses
 * 21 or 22 the attack lockout and a retry challenge are handled; on success (0) or lockout (39)
 * the transaction row is deleted; on success the success processing runs. Stages share
 * roConf.status and the exceptionflag/errorflag pair, and each stage checks them to decide whether
 * to run. A final access log write and the database close always happen.
 */
package jp.co.caldabex.nanako.server;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.LogItem;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_interface;
import jp.co.caldabex.nanako.util.Utils;

/**
 * 認証確認サーバ Servlet implementation class ConfirmationServer
 */
public class ConfirmationServer extends AuthServer
{
    @Override
    protected RO_interface serverTran(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        /*
        * ログに記録するための情報
        */
        LogItem logItem = new LogItem();
        // Starting action/status codes; the success branch below replaces them with AA0103/AS0103.
        logItem.setIP(request.getRemoteAddr());
        logItem.setAction("AA0102");
        logItem.setStatus("AS0102");

        boolean exceptionflag = false;
        boolean errorflag     = false;

        // Generate return value object
        RO_confirm roConf = new RO_confirm();

        // 認証に必要なパラメータ
        int    receipt  = -1;
        boolean hashflg = false;
        String HashOrPswd = "";

        String strWhere = "";
        // アプリケーション名（ChallengeServer と同じく未指定は GSB）
        String From = request.getParameter("from");
        From = (From == null || From.length() == 0) ? "GSB" : From;

        // GET/POSTリクエストデータからパラメータを取得
        try
        {
            String LoginID       = request.getParameter("alias");
            String receiptstr    = request.getParameter("receipt");
            String conftypestr   = request.getParameter("conftype");
            String hashflgstr    = request.getParameter("hashflg");
            HashOrPswd           = request.getParameter("hash");
            String fromDomain    = request.getParameter("fdom");

            logItem.setLoginID(LoginID);
            // check for Parmeters
            StringBuffer sb = new StringBuffer(conftypestr);
            sb.append(",");
            sb.append(hashflgstr);
            logItem.setOther(sb.toString()); // メッセージ(other) = conftype,hashflg
            sb = null;

            logItem.setGroupId(Utils.convGroupID(logItem.getLoginID(), NanakoDB.strReslmSeparator));
            // Make where string.
            strWhere = Utils.makeWhereString(logItem.getGroupId());

            // A non-numeric receipt or conftype throws NumberFormatException here; conftype is
            // only validated and its value is discarded.
            receipt    = Integer.parseInt(receiptstr);
            Integer.parseInt(conftypestr);
            // Any value other than "0" selects hash mode, and a missing hashflg throws and is
            // reported as a parameter error.
            hashflg      = !hashflgstr.equals("0");

            if (LOGGER_DEBUG) {
                StringBuffer paramBuf = new StringBuffer();
                paramBuf.append(LoginID);
                paramBuf.append(",");
                paramBuf.append(receiptstr);
                paramBuf.append(",");
                paramBuf.append(conftypestr);
                paramBuf.append(",");
                paramBuf.append(hashflgstr);
                paramBuf.append(",");
                // The hash or password value is masked in the debug line.
                paramBuf.append("********");
                paramBuf.append(",");
                paramBuf.append(fromDomain);

                String Params = paramBuf.toString();
                log.debug(Params);
            }
        }
        catch (Exception e)
        {
            errorflag = true;
            e.printStackTrace();

            // Status 2 with EM_PARAM marks a bad request, and errorflag keeps the checks below
            // from running.
            roConf.status = 2;
            roConf.emsg   = "EM_PARAM";
            log.error("perse error of parameter.");
        };

        // チャレンジコード文字列
        String savedpswdstr = "";
        String savedhashstr = "";

        // データベースクラスモジュール変数インスタンス作成
        NanakoDB db = null;
        try {
            // This block runs even after a parameter error, so malformed requests are still
            // logged.
            db = new NanakoDB();

            // 正常系のアクセスログを書き込み
            WriteLog.writeAccessLog(logItem);
        }
        catch(Exception e)
        {
            log.fatal("Exception DB constructor or Log Write = " + e.getMessage());
            roConf.status = 92;
            roConf.emsg   = "EM_DB_SVR_DN";
            exceptionflag = true;
        }

        if (!exceptionflag && !errorflag)
        {
            //check for lock status (attack lock and the others); sets the user's group.
            try {
                // A true result from the lock check sets errorflag and so skips the password
                // check.
                errorflag = chkLockStatus(logItem, roConf, db, From);
            }
            catch (SQLException sqe)
            {
                exceptionflag = true;
                // Separates a database outage (92, EM_DB_SVR_DN) from other SQL failures (91,
                // EM_DB_ACCESS).
                if (db.isDBServerDownErrCode(sqe))
                {
                    roConf.status = 92;
                    roConf.emsg   = "EM_DB_SVR_DN";
                }
                else
                {
                    roConf.status = 91;
                    roConf.emsg   = "EM_DB_ACCESS";
                }
            }
            catch (Exception e)
            {
                log.error("Exception attack lock check.");
                roConf.status = 91;
                roConf.emsg   = "EM_DB_ACCESS";
                exceptionflag = true;
            }
        }
        /*
         * パスワード/ハッシュ値一致チェックを行う。
         */
        if (!exceptionflag && !errorflag)
        {
            try
            {
                // set boolean
                //     hashflg = true   ハッシュ
                //     hashflg = false  パスワード
                //
                errorflag = chkPassword(logItem, roConf, hashflg, HashOrPswd, receipt, db);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log.fatal("Exception at password check = " + e.getMessage());
                roConf.status = 91;
                exceptionflag = true;
            }
        }

        // Becomes false once the alert log is written, because that call records the access log
        // entry as well.
        boolean need_aclog = true;

        // 認証失敗の場合、攻撃ロックアウト検査を実行
        if ( roConf.status == 21 || roConf.status == 22)
        {
            try
            {
                // The returned chance count goes back to the client; this check may also raise the
                // status to 39 (locked).
                roConf.chance = chkAttackLock(roConf, logItem, hashflg, receipt, db);

                if (roConf.status == 39)
                {
                    // 不正アクセスの正常系のアクセスログを書き込み、攻撃ロックログを書きこみ。
                    WriteLog.writeAccessLogWithAlert(logItem);

                    need_aclog = false;
                }
            }
            catch (Exception e)
            {
                roConf.status = 91;
                log.fatal("Exception at set attack lock = " + e.getMessage());
                exceptionflag = true;
            }
        }

        // 認証失敗の場合、リトライチャレンジコードを書き込み
        if (roConf.status == 21 || roConf.status == 22)
        {
            try
            {
                // This runs only if the status is still 21 or 22, so it is skipped once the attack
                // check changed it to 39 or 91. The retry challenge is stored under the same
                // receipt.
                RealMatrix realMatrix = new RealMatrix(
                        request.getParameter("authMethod"),
                        request.getParameter("matrixGenMode"));
                errorflag = realMatrix.setRetryChallengeCode(roConf, logItem, receipt, db);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log.fatal("Exception at set retry challenge code = " + e.getMessage());
                roConf.status = 91;
                exceptionflag = true;
            }
        }

        // TranTbl のレコードを削除
        if ( roConf.status == 0 || roConf.status == 39 )
        {
            try
            {
                // A false result downgrades the status to 91 without setting exceptionflag; on 21
                // or 22 the row is kept.
                if ( ! db.delTran( receipt, logItem.getLoginID() ) )
                {
                    log.error("Error at TranTbl delete.");
                    roConf.status = 91;
                    roConf.emsg   = "EM_DB_DELTRN";
                }
            }
            catch (Exception e)
            {
                log.fatal("Exception delTran = " + e.getMessage());
                roConf.status = 91;
                exceptionflag = true;
            }
        }

        // ログイン成功の場合の処理
        if (roConf.status == 0)
        {
            // Passing true selects the confirmation variant of the success processing.
            try
            {
                // 認証回答成功の場合の処理
                retGoodProcess(roConf, logItem, receipt, db, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log.fatal("Exception retGoodProcess = " + e.getMessage());
                roConf.status = 91;
                exceptionflag = true;
            }

            // Example: if success processing failed, status 91 keeps its emsg and the log gets
            // AE0403 with that message; otherwise the message is cleared and AA0103/AS0103 are
            // logged.
            roConf.emsg   = (roConf.status == 0) ? "" : roConf.emsg;
            logItem.setAction(roConf.status == 0 ? "AA0103" : logItem.getAction());
            logItem.setStatus(roConf.status == 0 ? "AS0103" : "AE0403");
            logItem.setOther(roConf.status == 0  ? "" : roConf.emsg);
        }

        // 全ての処理が終了した後で、画面出力前にアクセスログを書き込み
        try {
            // Skipped only after the lockout alert log; any other path, including the early
            // errors, logs here.
            if (need_aclog == true)
            {
                if ( roConf.status == 91 )
                {
                    logItem.setStatus("AE0403");
                }

                WriteLog.writeAccessLog(logItem);
            }
        } catch (Exception e) {
            log.fatal("Exception WriteLog.writeAccessLog = " + e.getMessage());
        }
        /*
         *   DB close.
         */
        try
        {
            // db is still null when the NanakoDB constructor threw.
            if (db != null) {
                db.close();
            }
        }
        catch(Exception e)
        {
            log.fatal("Exception db.close = " + e.getMessage());
        }

        // The status and message fields set along the way are the whole response.
        return roConf;
    }
}
