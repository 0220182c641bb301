/*
 * Collects the outcome of processing one record at a time during a user settings import, and keeps
 * running totals across records. Callers set the line number, user ID, name, group and color for
 * the current record. They record error codes through the wrapped ValidationException, or a result
 * message, and then set a status. The status decides what the two report methods print: the result
 * message for the success and update statuses, otherwise each error code with its message, as an
 * HTML table or as indented text. Each setStatus call also adds one to one of three counters,
 * which no shown method resets.
 */
package jp.co.caldabex.nanako.util;

import java.util.ArrayList;
import java.util.List;

import jp.co.caldabex.util.ValidationException;

/**
 * ユーザ設定インポートで使用するリポートました。
 *
 */
public class ReportLog {

    /**
     * Holds the error codes for the current record; clearErrCode empties it between records.
     */
    ValidationException validEx;
    List messageList;
    /**
     * Status codes understood by setStatus: "0" success, "1" updated, "2" no update, "3" error.
     */
    private final static String NORMAL = "0";
    private final static String UPDATE_IMP = "1";
    private final static String UPDATE_NONE = "2";
    private final static String ERROR = "3";
    /**
     * The initial "9" matches none of the codes, so a report built before any setStatus takes the
     * error branch.
     */
    private String status = "9";
    private int iLineNo;
    private String userID = "";
    private String userName = "";
    private int groupID;
    private String color = "";
    /**
     * Running counters across setStatus calls; statuses "2" and "3" both count as failed.
     */
    private int iSuccessNum = 0;
    private int iFailedNum = 0;
    private int iUpdateNum = 0;
    private String strResultMessage = "";

    public ReportLog() {
        validEx = new ValidationException();
        messageList = new ArrayList();
    }

    /**
     * エラーログメッセージをセット
     *
     * @param errCode エラーコード
     */
    public void setErrCode(String errCode) {

        // Appends errCode to the error list that the report methods walk.
        validEx.setErrorList(errCode);

    }

    /**
     * エラーコードとエラーログリストをリセット
     *
     */
    public void clearErrCode() {
        validEx.clearErrorList();
    }

    /**
     * ValidationExceptionオブジェクトを返す
     *
     * @return ValidationException
     */
    public ValidationException getErrCode() {
        return validEx;
    }

    /**
     * 結果ログメッセージをセット
     *
     * @param message 結果ログメッセージ
     */
    public void setMessage(String message) {

        strResultMessage = message;

    }

    /**
     * 結果ログメッセージをクリア
     */
    public void clearMessage() {
        messageList.clear();

    }

    /**
     * マス画面にてHTML形式の結果ログを返す
     *
     * @return リポートログ
     */
    public String getReportMessageHTML() {

        StringBuilder htmlBuilder = new StringBuilder();

        // Statuses "0", "1" and "2" show the result message unchanged. Any other status, including
        // the initial "9", shows the error list, and produces nothing at all if there are no
        // errors.
        if (status.equals(NORMAL) || status.equals(UPDATE_IMP)
                || status.equals(UPDATE_NONE)) {
            htmlBuilder.append(strResultMessage);
        } else {
            if (validEx.getErrorSize() > 0) {
                htmlBuilder.append("<table border=\"0\" cellspacing=\"1\" cellpadding=\"1\">");
                // Rewinds the cursor so that next() walks the list from its first error on every
                // call.
                validEx.beforeFirst();

                while (validEx.next()) {
                    htmlBuilder.append("<tr><td class=\"text01\">");
                    htmlBuilder.append(validEx.getErrorCode());
                    htmlBuilder.append("</td><td class=\"text01\">");
                    htmlBuilder.append(validEx.getErrorMessage());
                    htmlBuilder.append("</td></tr>");
                }
                htmlBuilder.append("</table>");
            }
        }
        return htmlBuilder.toString();
    }

    /**
     * コマンドラインにてエラーログメッセージを返す
     *
     * @return リポートログ
     */
    public String getReportMessageCmd() {

        StringBuilder cmdBuilder = new StringBuilder();
        // Uses the same branch choice as the HTML form. Each line starts with the fixed indent,
        // and an error code is separated from its message by a tab, giving lines like "
        // | code\tmessage".
        if (status.equals(NORMAL) || status.equals(UPDATE_IMP)
                || status.equals(UPDATE_NONE)) {
                cmdBuilder.append("           | ");
                cmdBuilder.append(strResultMessage);
                cmdBuilder.append("\n");
        } else {
            if (validEx.getErrorSize() > 0) {
                validEx.beforeFirst();
                while (validEx.next()) {
                    cmdBuilder.append("           | ");
                    cmdBuilder.append(validEx.getErrorCode());
                    cmdBuilder.append("\t");
                    cmdBuilder.append(validEx.getErrorMessage());
                    cmdBuilder.append("\n");
                }
            }
        }
        return cmdBuilder.toString();
    }

    /**
     * 状態をセット
     *
     * @param status 状態
     */
    public void setStatus(String status) {
        this.status = status;
        // Each call counts once, so setting a status twice for the same record counts it twice. An
        // unknown status is stored but counted nowhere.
        if (status.equals(NORMAL)) {
            iSuccessNum = iSuccessNum + 1;
        } else if (status.equals(UPDATE_IMP)) {
            iUpdateNum = iUpdateNum + 1;
        } else if (status.equals(UPDATE_NONE) || status.equals(ERROR)) {
            iFailedNum = iFailedNum + 1;
        }
    }

    /**
     * 現在の状態を返す
     *
     * @return ステータス
     */
    public String getStatus() {
        return status;
    }

    /**
     * 処理中の行数をセットする
     *
     * @param iLineNo 行番号
     */
    public void setLineNo(int iLineNo) {
        this.iLineNo = iLineNo;
    }

    /**
     * 処理中の行数を返す
     *
     * @return 行番号
     */
    public int getLineNo() {
        return iLineNo;
    }

    /**
     * ユーザーIDをセット
     *
     * @param userID ユーザーID
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * 現在処理しているユーザIDを返す
     *
     * @return ユーザID
     */
    public String getUserID() {
        return userID;
    }

    /**
     * ユーザー名をセット
     *
     * @param userName ユーザー名
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 現在処理しているユーザ名を返す
     *
     * @return ユーザー名
     */
    public String getUserName() {
        return userName;
    }

    /**
     * グループIDをセット
     *
     * @param groupID グループID
     */
    public void setGourpID(int groupID) {
        this.groupID = groupID;
    }

    /**
     * 現在処理中のグループIDを返す
     *
     * @return グループID
     */
    public int getGroupID() {
        return groupID;
    }

    /**
     * ログ表示の色をセット
     *
     * @param color 色
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * 現在のログ表示色を返す
     *
     * @return 色
     */
    public String getColor() {
        return color;
    }

    /**
     * 正常にOKの回数を返す
     *
     * @return 回数
     */
    public int getSiccessNum() {
        return iSuccessNum;
    }

    /**
     * 正常にエラーの回数を返す
     *
     * @return 回数
     */
    public int getFailedNum() {
        return iFailedNum;
    }

    /**
     * 正常に更新した回数を返す
     *
     * @return 回数
     */
    public int getUpdateNum() {
        return iUpdateNum;
    }
}
