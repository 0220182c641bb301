/*
 * Imports users from a CSV file in one command-line run. Settings come from system properties, and
 * the administrator named there must hold the privilege bits for this command. Each non-empty CSV
 * line is handed to User.importAddByCSV, and the map it returns sorts the line into success,
 * update-candidate or error lists and supplies a report entry. Each entry is written with a
 * per-line header to the report file, followed by a totals block. After doExecute returns, main
 * writes the update candidates and the raw error lines to their own CSV files, records an
 * operation log and exits with 0, 1 or 2. The lists are instance state filled by doExecute and
 * read by the export methods, so the exports must run after it.
 */
package jp.co.caldabex.nanako.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import jp.co.caldabex.framework.controller.CommonController;
import jp.co.caldabex.nanako.admin.accessor.LoginUserEntity;
import jp.co.caldabex.nanako.admin.accessor.User;
import jp.co.caldabex.nanako.admin.bean.HandlerPrivilege;
import jp.co.caldabex.nanako.admin.bean.Privilege;
import jp.co.caldabex.nanako.admin.model.Alias;
import jp.co.caldabex.nanako.admin.model.Template;
import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.nanako.util.ReportLog;
import jp.co.caldabex.nanako.util.Utils;
import jp.co.caldabex.util.CSVFormatter;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class CmdUserImport extends CommonController implements CmdAdminInterface {

    private static Logger logger = Logger.getLogger(CmdUserImport.class.getName());

    private List reportLogList = new ArrayList();
    /**
     * Models returned as SUCCESS_USER; only their count is used, in the totals block.
     */
    private List successUserList = new ArrayList();
    /**
     * Users returned as UPDATE_USER; counted in the totals and written out field by field by
     * outputUserListToCSV.
     */
    private List updateUserList = new ArrayList();
    /**
     * Holds the CSV line text as read, not a User object, so the error file reproduces the failing
     * input exactly.
     */
    private List errUserList = new ArrayList();
    /**
     * Error codes returned per line, in input order, for the optional extra column of the error
     * file.
     */
    private List errCodeList = new ArrayList();

    /**
     * Printed to standard output once per processed record as a progress indicator.
     */
    private static final String PROGRESS_MARK = ".";
    /**
     * Charset used to read the input CSV and to write the report and both export files.
     */
    private String CSV_ENCODE = "EUC_JP";
    private String SW_ERROR_CODE = "0";
    /**
     * Passed as the client address to the User accessor and the operation log, and prefixed to SQL
     * error messages.
     */
    private String IP_ADDRESS = "127.0.0.1";

    private String strLoginAdmin_ID = "";
    private String strCSVFilePath;
    private String strReportFilePath;
    private String strUpdateCSVFilePath;
    private String strErrorCSVFilePath;
    /**
     * Holds the text of one report record at a time; it is cleared and refilled before each write.
     */
    private StringBuffer sbReport;

    public CmdUserImport() throws CommonException, Exception {

        try {
            // init must run first because isPrivilege reads mLoginUserEntity, which init loads;
            // exceptions from either are logged and rethrown unchanged, so main still sees the
            // original error code.
            init();
            isPrivilege("CmdUserImport");
        } catch (CommonException ex) {
            logger.error("Initialize Error! : CommonException occuerd.");
            throw ex;
        } catch (Exception ex) {
            logger.error("Initialize Error! : Exception occuerd.");
            throw ex;
        }

    }

    /**
     * ユーザーインポート終了時のログを出力します。.
     *
     * @param strLogStatus ステータス（OS0301：成功、OS0405：失敗）
     */
    private void writeOperationLog(String strLogStatus) {

        // 操作者（グループID）を取得
        String executorGroupID = Integer.toString(super.mLoginUserEntity.getGroupID());

        try {

            // 操作者（ユーザID）を取得
            String executorLoginIDWithRealm = super.mLoginUserEntity.getLoginIDWithRealm();

            // A failure inside this call is printed and not rethrown, so main goes on to its
            // System.exit call with the status it already chose.
            LogManager.writeOperationLog(
                    2,
                    new Timestamp(System.currentTimeMillis()),
                    "cmd",
                    executorLoginIDWithRealm,
                    executorGroupID,
                    IP_ADDRESS,
                    "OA0401",
                    strLogStatus,
                    "ImportEnd");

        } catch (CommonException ce) {

            ce.printStackTrace();

        } catch (SQLException se) {

            se.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     *
     * classメインメソッド.
     *
     * @param args
     */
    public static void main(String[] args) {

        // Declared outside the try so the catch blocks can tell whether construction succeeded;
        // when the constructor throws, cui stays null and no operation log is written.
        CmdUserImport cui = null;
        try {
            cui = new CmdUserImport();
            // The exports below run only if doExecute returns normally; any exception goes
            // straight to a catch block and skips them.
            cui.doExecute();

            // 更新可能対象のエクスポート
            cui.outputUserImportUpdateExport();
            // エラー対象データのエクスポート
            cui.outputUserImportErrorExport();

            // 操作ログ出力
            cui.writeOperationLog("OS0301");

            // Status 0 is reached only after the import, both exports and the success log have all
            // finished.
            System.exit(0);

        } catch (ArrayIndexOutOfBoundsException ex) {
            // 操作ログ出力
            if (cui != null) {
                cui.writeOperationLog("OS0405");
            }
            logger.error("Parameter error!");
            ex.printStackTrace();
            System.exit(1);

        } catch (CommonException ex) {
            // 操作ログ出力
            if (cui != null) {
                cui.writeOperationLog("OS0405");
            }
            // CommonExceptionが発生した場合の処理（リターンコードを返す）

            if (ex.getErrorCode().equals("MNG300")) {
                System.exit(2);
            } else {
                logger.error(ex.getErrorCode() + " : " + ex.getErrorMessage());
                ex.printStackTrace();
                System.exit(1);
            }

        } catch (Exception ex) {
            // 操作ログ出力
            if (cui != null) {
                cui.writeOperationLog("OS0405");
            }
            logger.error("Unexpected error! : " + ex.getMessage());
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * @param strClassName
     * @throws CommonException
     * @throws Exception
     */
    public void isPrivilege(String strClassName) throws CommonException, Exception {

        String strWhere = Utils.makeWhereString(super.mLoginUserEntity.getGroupID());

        Privilege privilege = new Privilege(super.mLoginUserEntity.getUserID(), strWhere);
        BitSet privilegeBitset = privilege.getBitset();

        HandlerPrivilege handler_privilege = new HandlerPrivilege(strClassName);
        BitSet handlerBitset = handler_privilege.getBitset();

        // and() keeps only the bits set in both and updates privilegeBitset in place; for example,
        // privilege bits {1,4} with handler bits {4} leave {4}, while handler bits {2} leave an
        // empty set.
        privilegeBitset.and(handlerBitset);

        // 存在しなければ例外発生
        if (privilegeBitset.toString().equals("{}")) {
            throw new CommonException("MNG300");
        }
    }

    /**
     * 設定ファイルの初期化.
     *
     * @throws CommonException
     * @throws Exception
     */
    private void init() throws CommonException, Exception {

        // 設定ファイル取得
        strLoginAdmin_ID = System.getProperty("administrator_loginid");
        // All settings come from -D system properties; a missing property yields null and is
        // logged as "null", except csv_encode, which keeps its field default.
        logger.info("strAdministratorLoginID = " + strLoginAdmin_ID);

        IP_ADDRESS = System.getProperty("ip_address");
        logger.info("IP_ADDRESS = " + IP_ADDRESS);

        CSV_ENCODE = System.getProperty("csv_encode", CSV_ENCODE);
        logger.info("CSV_ENCODE = " + CSV_ENCODE);

        // The exports append error codes only when this equals "1"; null or any other value leaves
        // them out.
        SW_ERROR_CODE = System.getProperty("sw_error_code");
        logger.info("SW_ERROR_CODE = " + SW_ERROR_CODE);

        // These four paths are not checked here; doExecute and the export methods open them later
        // and report failures as CMD001.
        strCSVFilePath = System.getProperty("csv_file");
        strReportFilePath = System.getProperty("report_file");
        strUpdateCSVFilePath = System.getProperty("update_csv_file");
        strErrorCSVFilePath = System.getProperty("error_csv_file");

        logger.info("strCSVFilePath = " + strCSVFilePath);
        logger.info("strReportFilePath = " + strReportFilePath);
        logger.info("strUpdateCSVFilePath = " + strUpdateCSVFilePath);
        logger.info("strErrorCSVFilePath = " + strErrorCSVFilePath);

        // ログインユーザーエンティティの取得
        super.mLoginUserEntity = LoginUserEntity.get(strLoginAdmin_ID);

        // ローミングセパレータの設定
        String strRoamingSeparetor = Utilities.getUserProperty("RoamingSeparetor") + " ";
        logger.info("strRoamingSeparetor = " + strRoamingSeparetor);

        // The report buffer must exist before doExecute, which clears and refills it for every
        // record.
        sbReport = new StringBuffer();
        // データベースセッションオブジェクトはCmdではつくらない。
        session = null;
        strOperation = "insert";

        logger.debug("===== Initialize finish =====");

    }

    /**
     * レポートバッファに1行追記します。
     */
    private void writeReportMsg(String strMsg) {

        // Each report line ends with a bare "\n", whatever the platform line separator is.
        sbReport.append(strMsg);
        sbReport.append("\n");
    }

    /**
     * @param iNum
     */
    private void writeReportRecordHeader(int iNum, String userID) {

        writeReportMsg("--------------------------------------------------------------------------------");
        writeReportMsg("行番号 | " + iNum + "行目");
        writeReportMsg("UserID | " + userID);
    }

    /**
     * Buffer内容のクリア.
     */
    private void clearReportBuffer() {

        // StringBuffer.delete clamps the end index to the current length, and capacity is never
        // below length, so this empties the whole buffer while keeping its allocated capacity.
        sbReport.delete(0, sbReport.capacity());
    }

    /**
     * @param iNum
     * @param successUserList
     * @param updateUserList
     * @param errUserList
     * @throws CommonException
     */
    private void writeReportTotal(int iNum, List successUserList, List updateUserList, List errUserList) throws CommonException {

        // Buffer内容のクリア
        clearReportBuffer();

        writeReportMsg("--------------------------------------------------------------------------------");
        writeReportMsg("--------------------------------------------------------------------------------");
        // Each count below comes from a list filled independently per line, so this code does not
        // force them to add up to iNum.
        writeReportMsg("CSV読込データ数  : " + iNum);
        writeReportMsg("インポート成功数 : " + successUserList.size());
        // The failure count is the number of raw error lines kept in errUserList.
        writeReportMsg("インポート失敗数 : " + errUserList.size());
        writeReportMsg("更新可能対象数   : " + updateUserList.size());
        writeReportMsg("--------------------------------------------------------------------------------");
    }

    /**
     * 実行処理.
     *
     * @throws CommonException
     * @throws Exception
     */
    private void doExecute() throws CommonException, Exception {

        Template mTemplate = null;

        BufferedReader readBr = null;
        BufferedWriter writeBr = null;

        // Userエンティティの取得
        User aUser = null;

        try {

            try {
                // Templateエンティティの取得
                try {
                    // The template is loaded once and reused for every importAddByCSV call; SQL
                    // errors become RDB022 and any other failure becomes TMP901.
                    mTemplate = jp.co.caldabex.nanako.admin.accessor.Template.get(mLoginUserEntity);
                } catch (SQLException ex) {
                    logger.error(IP_ADDRESS + "," + ex.getMessage() + "," + ex.getSQLState());
                    ex.printStackTrace();
                    throw new CommonException("RDB022", ex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new CommonException("TMP901", ex);
                }

                // インポートデータの開く
                try {
                    // An unknown CSV_ENCODE name raises UnsupportedEncodingException, an
                    // IOException, so it is reported as CMD001 just like a missing file.
                    readBr = new BufferedReader(
                            new InputStreamReader(
                                    new FileInputStream(strCSVFilePath), CSV_ENCODE));

                } catch (IOException ex) {
                    logger.error("File open error as read! : " + strCSVFilePath);
                    throw new CommonException("CMD001", ex);
                }

                // レポートの開く
                try {
                    // FileOutputStream truncates an existing report file here, before any input
                    // line has been imported.
                    writeBr = new BufferedWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(strReportFilePath), CSV_ENCODE));
                } catch (IOException ex) {
                    logger.error("File open error as write! : " + strReportFilePath);
                    throw new CommonException("CMD001", ex);
                }

                HashMap returnMap = new HashMap();
                String strLine = "";

                int iNum = 0;

                ReportLog reportLog = null;

                // 引数付きコンストラクタ
                aUser = new User(mLoginUserEntity.getLoginIDWithRealm(),
                        mLoginUserEntity.getGroupID(),
                        IP_ADDRESS,
                        "cmd"
                );

                // バッファからデータを読み出す
                while ((strLine = readBr.readLine()) != null) {

                    // 空行は除外
                    if (isNullOrEmpty(strLine)) {
                        // Skipped lines are not counted in iNum, the per-record report or the
                        // totals.
                        continue;
                    }
                    logger.debug("----strLine------>>>>>" + strLine);

                    // 取得したデータ行をDB登録
                    returnMap = aUser.importAddByCSV(this.mLoginUserEntity, mTemplate, strLine, "");
                    // ログレポートオブジェクト
                    reportLog = (ReportLog) returnMap.get("IMPORT_LOG");

                    // iNum is incremented before setLineNo, so the first imported line is numbered
                    // 1.
                    iNum++;
                    reportLog.setLineNo(iNum);

                    // 取得したUserオブジェクト
                    jp.co.caldabex.nanako.admin.model.User sccessUser = (jp.co.caldabex.nanako.admin.model.User) returnMap.get("SUCCESS_USER");
                    jp.co.caldabex.nanako.admin.model.User updUser = (jp.co.caldabex.nanako.admin.model.User) returnMap.get("UPDATE_USER");
                    jp.co.caldabex.nanako.admin.model.User errUser = (jp.co.caldabex.nanako.admin.model.User) returnMap.get("ERROR_USER");

                    // ログレポートリストに追加
                    if (reportLog != null) {
                        reportLogList.add(reportLog);
                    }

                    // Userリストの生成
                    if (sccessUser != null) {
                        successUserList.add(sccessUser);
                    }
                    if (updUser != null) {
                        updateUserList.add(updUser);
                    }
                    if (errUser != null) {
                        errUserList.add(strLine);
                    }
                    if (returnMap.get("ERR_CODE") != null) {
                        // A code is added only when present, so the index pairing used by the
                        // error export holds as long as each line returning ERROR_USER also
                        // returns an ERR_CODE.
                        errCodeList.add((String) returnMap.get("ERR_CODE"));
                    }

                    // Bufferのクリア
                    clearReportBuffer();

                    // ヘッダレコードの書き出し
                    writeReportRecordHeader(iNum, reportLog.getUserID());

                    // エラーレコードを追加
                    sbReport.append(reportLog.getReportMessageCmd());

                    // ファイルに書込み
                    try {
                        // Each record is written as soon as it is built; BufferedWriter may keep
                        // it in memory until the writer is flushed by close in the cleanup below.
                        writeBr.write(sbReport.toString());
                    } catch (IOException ex) {
                        logger.error("Fail to writting report file! : " + ex.getMessage());
                        throw new CommonException("CMD003", ex);
                    }

                    // print is used rather than println, so the marks form one growing line.
                    System.out.print(PROGRESS_MARK);
                }

                // トータルレコードの書き出し
                writeReportTotal(iNum, successUserList, updateUserList, errUserList);

                // ファイルに書込み
                try {
                    // writeReportTotal cleared the buffer first, so only the totals block is
                    // written here.
                    writeBr.write(sbReport.toString());
                } catch (IOException ex) {
                    logger.error("Fail to writting report file! : " + ex.getMessage());
                    throw new CommonException("CMD003", ex);
                }

            } catch (OutOfMemoryError om) {
                logger.error("Out of memory error!");
                // Wrapping the Error in a plain Exception lets it reach main's generic catch,
                // which exits with 1.
                throw new Exception(om);
            } catch (IOException ex) {
                logger.error("File read error!");
                // Only readLine can raise an unconverted IOException here, because the opens and
                // writes above already turn theirs into CommonException.
                throw new CommonException("CMD004", ex);
            }
        } catch (Throwable e) {
            // Any failure, Errors included, runs the same cleanup as the normal path below and is
            // then rethrown; an exception from a cleanup step is thrown instead of e and skips the
            // steps after it.
            if (aUser != null) {
                aUser.destroy();
            }
            try {
                countMaximunRegister(logger, null);
            } catch (CommonException comex) {
                logger.error("Unexpected Error occuerd!! (countMaximumRegister) : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
                throw comex;
            }
            try {
                if (readBr != null) {
                    readBr.close();
                }
            } catch (IOException ex) {
                logger.error("File close error as read! : " + ex.getMessage());
                throw new CommonException("CMD002", ex);
            }
            try {
                if (writeBr != null) {
                    writeBr.close();
                }
            } catch (IOException ex) {
                logger.error("File close error as write! : " + ex.getMessage());
                throw new CommonException("CMD002", ex);
            }
            throw e;
        }

        // On normal completion the same four cleanup steps run in the same order, and closing
        // writeBr flushes the report to disk.
        if (aUser != null) {
            aUser.destroy();
        }
        try {
            countMaximunRegister(logger, null);
        } catch (CommonException comex) {
            logger.error("Unexpected Error occuerd!! (countMaximumRegister) : " + comex.getErrorCode() + " : " + comex.getErrorMessage());
            throw comex;
        }
        try {
            if (readBr != null) {
                readBr.close();
            }
        } catch (IOException ex) {
            logger.error("File close error as read! : " + ex.getMessage());
            throw new CommonException("CMD002", ex);
        }
        try {
            if (writeBr != null) {
                writeBr.close();
            }
        } catch (IOException ex) {
            logger.error("File close error as write! : " + ex.getMessage());
            throw new CommonException("CMD002", ex);
        }
    }

    /**
     * インポート更新可能対象データの出力.
     *
     * @throws CommonException
     */
    private void outputUserImportUpdateExport() throws CommonException {
        // errCodeList is passed as null, so the update file never gets an error-code column, even
        // when SW_ERROR_CODE is "1".
        outputUserListToCSV(this.updateUserList, null, strUpdateCSVFilePath);
    }

    /**
     * インポートエラー対象データの出力.
     *
     * @throws CommonException
     */
    private void outputUserImportErrorExport() throws CommonException {
        outputUserListToCSVbyReadLine(this.errUserList, this.errCodeList, strErrorCSVFilePath);
    }

    /**
     * CSVファイルフォーマットの読込行をそのままファイル出力.
     *
     * @param List
     * @param List
     * @param String
     * @throws CommonException
     */
    private void outputUserListToCSVbyReadLine(List userList, List errCodeList, String strCSVFilePath) throws CommonException {

        BufferedWriter errWriteBr = null;

        try {
            // With an empty list no file is opened, so nothing is created or truncated at
            // strCSVFilePath.
            if (userList.size() != 0) {

                // ファイルオブジェクト生成
                errWriteBr = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(strCSVFilePath), CSV_ENCODE));

                String strLine = "";
                for (int i = 0; i < userList.size(); i++) {

                    strLine = (String) userList.get(i);

                    if (SW_ERROR_CODE != null) {
                        // With SW_ERROR_CODE "1", the code at the same index is appended as one
                        // more field: line a,b with code X is written as a,b,X.
                        if (SW_ERROR_CODE.equals("1")) {
                            if (errCodeList != null) {
                                logger.debug("ERR_CODE = " + (String) errCodeList.get(i));
                                strLine += "," + (String) errCodeList.get(i);
                            }
                        }
                    }

                    // ファイル出力
                    try {
                        errWriteBr.write(strLine);
                        errWriteBr.write("\n");
                    } catch (IOException ex) {
                        logger.error("Fail to writting file! : " + ex.getMessage());
                        throw new CommonException("CMD003", ex);
                    }
                }
            }
        } catch (IOException ex) {
            // Only IOExceptions from opening the file reach this catch, such as a bad path or
            // unknown CSV_ENCODE; write failures were already turned into CMD003.
            logger.error("File open error as write! : " + strCSVFilePath);
            throw new CommonException("CMD001", ex);
        } finally {
            // A close failure throws CMD002 from finally, which replaces any exception already
            // leaving the try block.
            try {
                if (errWriteBr != null) {
                    errWriteBr.close();
                }
            } catch (IOException ex) {
                logger.error("File close error as write! : " + ex.getMessage());
                throw new CommonException("CMD002", ex);
            }
        }
    }

    /**
     * List内UserデータのファイルCSVフォーマットファイル出力.
     *
     * @param List
     * @param List
     * @param String
     * @throws CommonException
     */
    private void outputUserListToCSV(List userList, List errCodeList, String strCSVFilePath) throws CommonException {

        BufferedWriter errWriteBr = null;

        try {
            // As in the raw-line export, an empty list writes no file at all.
            if (userList.size() != 0) {

                // ファイルオブジェクト生成
                errWriteBr = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(strCSVFilePath), CSV_ENCODE));

                jp.co.caldabex.nanako.admin.model.User mUser = null;
                for (int i = 0; i < userList.size(); i++) {

                    mUser = (jp.co.caldabex.nanako.admin.model.User) userList.get(i);
                    // A new formatter per user yields one line per user: eighteen user fields,
                    // then the first alias's login ID and method, plus an error code when one is
                    // requested.
                    CSVFormatter csvf = new CSVFormatter();

                    // Each null string field becomes an empty item, so every column keeps its
                    // position.
                    if (mUser.getUserID() != null) {
                        csvf.addItem(mUser.getUserID());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getName() != null) {
                        csvf.addItem(mUser.getName());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getRuby() != null) {
                        csvf.addItem(mUser.getRuby());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getMail() != null) {
                        csvf.addItem(mUser.getMail());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getBirthday() != null) {
                        csvf.addItem(mUser.getBirthday());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getBlood() != null) {
                        csvf.addItem(mUser.getBlood());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getEmployeeNum() != null) {
                        csvf.addItem(mUser.getEmployeeNum());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getPost() != null) {
                        csvf.addItem(mUser.getPost());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getBelong() != null) {
                        csvf.addItem(mUser.getBelong());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getExtNum() != null) {
                        csvf.addItem(mUser.getExtNum());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getInputDate() != null) {
                        csvf.addItem(mUser.getInputDate());
                    } else {
                        csvf.addItem("");
                    }
                    // Numeric fields treat 0 as empty: a GsbLevel of 0 is written as an empty
                    // field and 3 as "3".
                    if (mUser.getGsbLevel() != 0) {
                        csvf.addItem(String.valueOf(mUser.getGsbLevel()));
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getIsbGroup() != 0) {
                        csvf.addItem(String.valueOf(mUser.getIsbGroup()));
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getGroupName() != null) {
                        csvf.addItem(mUser.getGroupName());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getOther1() != null) {
                        csvf.addItem(mUser.getOther1());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getOther2() != null) {
                        csvf.addItem(mUser.getOther2());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getOther3() != null) {
                        csvf.addItem(mUser.getOther3());
                    } else {
                        csvf.addItem("");
                    }
                    if (mUser.getOther4() != null) {
                        csvf.addItem(mUser.getOther4());
                    } else {
                        csvf.addItem("");
                    }

                    // Alias
                    List aliasList = mUser.getAlias();
                    // Only the first alias is written, and get(0) needs the list to hold at least
                    // one alias.
                    Alias mAlias = (Alias) aliasList.get(0);
                    if (mAlias.getLoginID() != null) {
                        csvf.addItem(mAlias.getLoginID());
                    } else {
                        csvf.addItem("");
                    }
                    // A method value of 0 is written as an empty field, like the numeric user
                    // fields above.
                    if (mAlias.getMethod() != 0) {
                        csvf.addItem(String.valueOf(mAlias.getMethod()));
                    } else {
                        csvf.addItem("");
                    }
                    // This column is added only with a non-null errCodeList; the update export
                    // passes null, so it never appears there.
                    if (SW_ERROR_CODE != null) {
                        if (SW_ERROR_CODE.equals("1")) {
                            if (errCodeList != null) {
                                logger.debug("ERR_CODE = " + (String) errCodeList.get(i));
                                csvf.addItem((String) errCodeList.get(i));
                            }
                        }
                    }

                    // ファイル出力
                    try {
                        // getLine supplies the formatted fields, and a bare "\n" ends each record.
                        errWriteBr.write(csvf.getLine());
                        errWriteBr.write("\n");
                    } catch (IOException ex) {
                        logger.error("Fail to writting file! : " + ex.getMessage());
                        throw new CommonException("CMD003", ex);
                    }
                }
            }
        } catch (IOException ex) {
            logger.error("File open error as write! : " + strCSVFilePath);
            throw new CommonException("CMD001", ex);
        } finally {
            try {
                if (errWriteBr != null) {
                    errWriteBr.close();
                }
            } catch (IOException ex) {
                logger.error("File close error as write! : " + ex.getMessage());
                throw new CommonException("CMD002", ex);
            }
        }
    }
}
