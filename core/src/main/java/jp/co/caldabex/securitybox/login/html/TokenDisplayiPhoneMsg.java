package jp.co.caldabex.securitybox.login.html;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.securitybox.login.ClientEnv_keep;
import jp.co.caldabex.securitybox.login.LoginServlet;

public class TokenDisplayiPhoneMsg extends
        IPhoneMsg {

    public TokenDisplayiPhoneMsg(ClientEnv_keep clEnv) {
        super(clEnv);
    }

    /**
     * ユーザの受信メッセージを取り込み
     *
     * @param req httpリクエスト
     *
     * @param servlet ログイン画面に対するサーブレットオブジェクト
     *
     * @return 入力された文字列
     *
     */
    @Override
    public Object recvMessage(HttpServletRequest req,
            LoginServlet servlet) throws IOException {
        // The cast assumes the parent implementation returns a String array.
        String[] original = (String[]) super.recvMessage(req, servlet);
        // One extra slot is made for the button name, so two inputs give an array of length three.
        String[] strAry = new String[original.length + 1];
        for (int i = 0; i < original.length; i++) {
            strAry[i] = original[i];
        }
        // The button name always sits at the last index, after every original entry.
        strAry[strAry.length - 1] = servlet.getLoginButton()[0]; // ログインボタン名
        return strAry;
    }

    /**
     * 入力された文字列の文字チェックをする
     *
     * @param strAry 文字列の配列
     *
     * @param emsg エラーメッセージ
     *
     * @return 文字列が正ならtrue 正でなければfalse
     *
     */
    @Override
    public boolean paramCheck(String[] strAry,
            StringBuffer emsg) {

        // get loginid
        String LoginID = strAry[0];

        // 外部参照のあるStringBufferエラーメッセージを初期化
        emsg.delete(0, emsg.length());

        // ユーザID
        String errMsg = null;
        // Any non-empty result from charCheck is treated as a failure, so only the login ID error
        // is reported and later array entries are not checked.
        errMsg = charCheck(LoginID, "login");
        if (errMsg.length() > 0) {
            emsg.append(errMsg);
            return false;
        }

        return true;
    }

    /**
     * ログイン画面の本体を生成する
     *
     * @param req http requestオブジェクト
     *
     * @param res http responseオブジェクト
     *
     * @throws java.io.IOException IO例外
     *
     */
    @Override
    protected void setBody(HttpServletRequest req,
            HttpServletResponse res) throws IOException {
        sb.append("<body>");

        // マトリックスコード
        setMatrix();

        // トークン再取得用フォーム
        setPostForm(res, "doChallengeCode", "token",
                bundle.getMessage("BTN_RETOKEN"));

        sb.append("<br>");

        // パスワード有効期限
        outPswdterm();

        // Ｕ利用期限
        outDateLock();

        // エラーメッセージ処理
        String stat = msg.getEmsg();
        // An empty string means there is no error; otherwise the value is used as a key into the
        // message bundle, not shown as raw text.
        if (stat.length() > 0) {
            sb.append("<font color=\"#ff0000\">");
            sb.append(bundle.getMessage(stat));
            sb.append("</font><br>");
        }

        // コピーライトの表示
        setCopyRight();

        sb.append("</body>");
        return;
    }

    /**
     * パスワード有効期限を表示する
     *
     * @throws IOException IO例外
     *
     */
    public void outPswdterm()
            throws IOException {
        // パスワード有効期限をチェックする

        long pswdterm = msg.getPswdterm();

        // A value of -1 marks a password with no expiry, so no label or line break is written.
        if (pswdterm == -1) {
            // 【期限なし】時は非表示とする
            return;
        }

        // 期限まで時間
        long term = (pswdterm - System.currentTimeMillis());

        sb.append(bundle.getMessage("LBL_PSWD_TERM") + " ");

        // すでに満了時
        if (term < 0) {
            sb.append("<font color=\"#FF0000\"><b>");
            sb.append(bundle.getMessage("SMX_PSWD_NOW"));
            sb.append("</b></font>");

            // 24時間より短い期間
        } else if (term < 24 * 60 * 60 * 1000) {
            // Less than one day is left, that is, under 86,400,000 ms, so the text says today
            // instead of a day count.
            sb.append("<font color=\"#FF0000\"><b>");
            sb.append(bundle.getMessage("SMX_PSWD_TODAY"));
            sb.append("</b></font>");

            // それ以外の期間
        } else {
            // Integer division drops the partial day, so 2.9 days (250,560,000 ms) is shown as 2.
            term /= (24 * 60 * 60 * 1000); // 日単位に変換
            sb.append("<font color=\"#FF0000\">");
            sb.append(bundle.getMessage("SMX_PSWD_TERM",
                                        Integer.toString((int) term)));
            sb.append("</font>");
        }
        sb.append("<br>");
    }

    /**
     * Ｕ利用期限を表示する。
     *
     * @throws IOException IO例外
     *
     */
    public void outDateLock()
            throws IOException {

        // A null or empty value hides the line; any other value must parse as an integer count of
        // days, or parseInt throws NumberFormatException.
        if (msg.getDateLock() == null || msg.getDateLock().length() <= 0) {
            return;
        }

        // 残存日数
        int remainDay = Integer.parseInt(msg.getDateLock());

        sb.append(bundle.getMessage("LBL_DATE_LOCK") + " ");

        // Zero days reuses the password "today" message, and every other count, negative ones
        // included, is shown through the term message.
        if (remainDay == 0) {
            sb.append("<font color=\"#FF0000\"><b>");
            sb.append(bundle.getMessage("SMX_PSWD_TODAY"));
            sb.append("</b></font>");

        } else {
            sb.append("<font color=\"#FF0000\">");
            sb.append(bundle.getMessage("SMX_PSWD_TERM",
                                        Integer.toString(remainDay)));
            sb.append("</font>");
        }
        sb.append("<br>\n");

        return;
    }

}
