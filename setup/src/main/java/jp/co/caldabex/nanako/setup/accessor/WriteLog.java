/*
 * Appends timestamped log lines to files whose paths come from Utilities.getApplProperty, and also
 * keeps a numeric log counter file and a CSV history file. Both writeLog overloads resolve the
 * target file the same way: for SETUP_LOGFILE and SETUP_ERR_LOGFILE they append the counter from
 * getLogNumber and the LOG_EXTE extension to the base name, so setLogNumber or createLogNumber
 * should run before them or the number falls back to 0. One overload builds the lines by looking
 * up comma-separated keys in a properties key file, and the other takes the caller's list; both
 * prefix each line with getDate. writeHistoryLog appends raw lines that getHistoryLog later parses
 * into LogHistoryModel entries, with optional paging. The only instance state is the logger, so
 * every call rereads properties and files.
 */
package jp.co.caldabex.nanako.setup.accessor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.co.caldabex.framework.entity.CommandManager;
import jp.co.caldabex.nanako.setup.model.LogHistoryModel;
import jp.co.caldabex.util.CSVTokenizer;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

/**
 * Each method reads its file names afresh from the application properties, so separate instances
 * behave identically and may be created per use.
 */
public class WriteLog {

    /** 拡張子Key（システムプロパティに設定された拡張子の値を取得する） */
    public static final String LOG_EXTE = "LOG_EXTE"; // ログファイル拡張子key値

    /** システムログファイルKey（システムプロパティに設定されたシステムログファイル名を取得する） */
    public static final String SYS_LOGFILE = "SYS_LOGFILE"; // システムログファイル

    /** SMXログファイルKey（システムプロパティに設定されたSMXログファイル名を取得する） */
    public static final String SMX_LOGFILE = "SMX_LOGFILE"; // SMXログファイル

    /** SETUPログファイルKey（システムプロパティに設定されたSETUPログファイル名を取得する） */
    public static final String SETUP_LOGFILE = "SETUP_LOGFILE"; //  SETUPログファイル

    /** SETUPエラーログファイルKey（システムプロパティに設定されたSETUPエラーログファイル名を取得する） */
    public static final String SETUP_ERR_LOGFILE = "SETUP_ERR_LOGFILE"; //  SETUPエラーログファイル

    /** ログ番号格納ファイル（システムプロパティに設定されたログ番号ファイル名を取得する） */
    public static final String LOG_NUMBER_FILE = "LOG_NUMBER_FILE"; // ログ番号を管理するファイル

    /** 履歴ログファイルKey（システムプロパティに設定された履歴ログファイル名を取得する） */
    public static final String HISTORY_FILE = "HISTORY_FILE"; // 履歴ログ管理ファイル

    /**システムログKeyファイル（システムプロパティに設定された各メッセージ該当部分を取得するためのメッセージKeyファイル名を取得する）*/
    public static final String SYS_LOGKEY = "SYS_LOGKEY"; // システムログ用ログKeyファイル名

    /** SMXログKeyファイル（システムプロパティに設定された各メッセージ該当部分を取得するためのメッセージKeyファイル名を取得する）*/
    public static final String SMX_LOGKEY = "SMX_LOGKEY"; // SMXログ用ログKeyファイル名

    /** 後の処理対象モジュール **/
    // 機能編(以下、SMXlog参照)
    public static final int INT_MENU_SYS = 1;            // システム
    /**
     * Menu codes are written as the menu-kind field of history lines and read back by
     * getHistoryLog as the third CSV column.
     */
    public static final int INT_MENU_SMX = 2;            // smx状態表示

    /** 処理編(以下、SMXlog参照) **/
    //　SysKeyEvent
    public static final int INT_PRO_NETINPUT = 1;        // ネットワーク設定
    /**
     * System process codes are numbered from 1 in the order of the system menu.
     */
    public static final int INT_PRO_PWDCHG = 2;          // パスワード変更
    public static final int INT_PRO_SETREFLECT = 3;      // 設定反映
    // SMXkeyEvent
    public static final int INT_PRO_SMXSET = 1;          // パラーメータ設定
    /**
     * SMX process codes restart at 1, so they share values with the system codes; a process code
     * is only meaningful together with its menu code.
     */
    public static final int INT_PRO_SMXREFLECT = 2;      // 設定反映
    public static final int INT_PRO_SMXIMPORT = 3;       // インポート
    public static final int INT_PRO_CSREXPORT = 4;       // CSRエクスポート
    public static final int INT_PRO_CERTIMPORT = 5;      // 証明書インポート
    public static final int INT_PRO_CERTEXPORT = 6;      // 証明書エクスポート
    public static final int INT_PRO_GSBREBOOT = 7;       // GSB再起動

    /** 成功失敗の別(以下、SMXlog参照)**/
    public static final int INT_RET_SUCCEED = 0;         // 成功
    /**
     * Result codes fill the fifth CSV column of a history line: 0 for success, 1 for failure.
     */
    public static final int INT_RET_FAIL = 1;            // 失敗

    /**
     * The logger is named after the runtime class and records debug traces and errors, while file
     * output goes through the FileWriter calls below.
     */
    private Logger logger = Logger.getLogger(this.getClass().getName()); //ログファイル出力

    // デコンストラクタ
    @Override
    public void finalize() throws Throwable {}

    /**
     * ログファイルに書き込みを行う。
     * 引数で渡されたlog_key,file_key,msg_keyをもとにログファイルに書き込む文字列を生成する。
     * 生成された文字列を、適切なログファイルに書き込む。
     *
     * @param log_Key ログKeyファイル
     * @param file_Key ログの出力先ファイル
     * @param msg_key ログKeyファイルから取得したい該当部分
     */
    public void writeLog(String log_Key, String file_Key, String msg_key) {

        String tmpKey = ""; // 取得したタグから抜き出した値
        // StringTokenizer treats consecutive commas as one delimiter, so "A,,B" yields only the
        // two keys A and B, and an empty msg_key produces no lines at all.
        StringTokenizer keyToken = new StringTokenizer(msg_key, ",");// 受け取ったkeyの値

        String strKeyFile = "";     // 読み込み用 ログメッセージが含まれたkeyのみのファイル
        String strTmpLogFile = "";   // システムプロパティより取得した返り値を格納する
        String strLogFile = "";     // システムプロパティより取得し自分で作成したファイル名
        String strLogExte = "";     // システムプロパティより取得した拡張子を格納する

        Properties prop = null;
        PrintWriter prt = null;

        StringBuffer sb = new StringBuffer();

        try {
            //  log_Key に格納されたファイル名よりログkeyが記載されたファイルを決定する
            strKeyFile = Utilities.getApplProperty(log_Key);

            // The output path is resolved before the key file is loaded, so a lookup failure here
            // returns before any file is opened.
            strTmpLogFile = Utilities.getApplProperty(file_Key);
            // SETUPログファイル の場合 にログ番号を追加する
            if (!file_Key.equals(SETUP_LOGFILE) && !file_Key.equals(SETUP_ERR_LOGFILE)) {
                strLogFile=strTmpLogFile;
            }
            else {
                // Example: base name "setup", counter file whose last line is 3, and extension
                // ".log" give the file "setup3.log"; if the counter cannot be read, the name
                // becomes "setup0.log".
                strLogExte = Utilities.getApplProperty(LOG_EXTE);
                String strLogNum = Integer.toString(getLogNumber());
                strLogFile=strTmpLogFile+strLogNum+strLogExte;
            }

            prop = new Properties();
            // Loading happens inside the same try, so a missing or unreadable key file makes the
            // method log the error and return without writing anything.
            prop.load(new FileInputStream(strKeyFile));
            // 例外処理
        } catch (CommonException comex) {
            // Any failed property lookup, whether for the key file, the output file or the
            // extension, ends here and aborts the whole write.
            logger.error("writeLog fileKey read Error, filename=" + strKeyFile + ",CommandException");
            comex.printStackTrace();
            return;
        } catch (FileNotFoundException fnfe) {
            logger.error("writeLog Property read Error, filename=" + strKeyFile + ",FileNotFoundException");
            fnfe.printStackTrace();
            return;
        } catch (IOException ioe) {
            logger.error("writeLog filename read Error, filename=" + strKeyFile + ",IOException");
            ioe.printStackTrace();
            return;
        }

        // At this point strLogFile holds the final path, including the log number for setup files.
        logger.debug("writeLog strLogFile=" + strLogFile);

        // accessorから渡された文字列を区切り文字で区切りひとつづつ処理する
        for (; keyToken.hasMoreTokens();) {
            // Each key produces exactly one output line.
            String tmpLogLine = "";

            //文字列をトークンごとに抜き出す
            tmpKey = keyToken.nextToken().trim();

            // 日時の文字列を生成する
            // カレンダーからログの為のフォーマットに則った文字列を取得する
            // 先頭に [ 最後に ] を付加する
            // keyより取得したログメッセージにログ書き込む時刻を付加する
            tmpLogLine = getDate() + prop.getProperty(tmpKey);

            // Properties.getProperty returns null for a key that is absent from the key file, so
            // string concatenation turns such a line into the timestamp followed by the text
            // "null".
            logger.debug("writeLog tmpLogLine=" + tmpLogLine);
            // 1ログ毎にログファイルへの区切りの為の改行を追加
            sb.append(tmpLogLine + "\n");
        }
        // 取得したログをファイルに書き込む
        try {
            // システムログファイルに書き込み
            prt = new PrintWriter(new BufferedWriter(new FileWriter(strLogFile, true)));

            // All lines are collected first and appended in a single open in append mode, so the
            // lines of one call stay contiguous in the file and existing content is kept.
            for (int i = 0; i < sb.length(); i++) {
                prt.write(sb.charAt(i));
            }

            // Flushing before the finally block pushes the BufferedWriter contents to the file;
            // close in finally releases the handle even when writing fails.
            prt.flush();
        } catch (IOException e) {
            logger.error("writeLog filename write Error, filename=" + strLogFile + ",IOException");
            e.printStackTrace();
            return;
        } finally {
            if (prt != null) {
                prt.close();
            }
        }
    }

    /**
     * ログファイルに書き込みを行う。
     * 引数で渡されたArrayをファイルに出力する。
     * 生成された文字列を、適切なログファイルに書き込む。
     *
     * @param file_Key ログの出力先ファイル
     * @param list 出力するログ文字列のリスト
     */
    public void writeLog(String file_Key, List list) {

        // Unlike the key-file overload, this one takes ready-made message text and uses no key
        // file.
        String strKeyFile = ""; // システムプロパティより取得したファイル名
        String strLogExte = ""; // システムプロパティより取得した拡張子を格納する
        String strLogFile = ""; // システムプロパティより取得しファイル名を格納する

        PrintWriter prt = null;

        try {
            strKeyFile = Utilities.getApplProperty(file_Key);

            // The extension is resolved before the branch, so a CommonException from this lookup
            // aborts the write even for file keys that never use the extension.
            strLogExte = Utilities.getApplProperty(LOG_EXTE);

            // SETUPログファイル の場合 にログ番号を追加する
            if (!file_Key.equals(SETUP_LOGFILE) && !file_Key.equals(SETUP_ERR_LOGFILE)) {
                strLogFile=strKeyFile;
            }
            else {
                String strLogNum = Integer.toString(getLogNumber());
                strLogFile=strKeyFile+strLogNum+strLogExte;
            }

        } catch (CommonException comex) {
            logger.error("writeLog fileKey read Error, filename=" + strKeyFile + ",CommandException");
            comex.printStackTrace();
            return;
        }

        logger.debug("writeLog strLogFile=" + strLogFile);

        StringBuffer sb = new StringBuffer();

        // Each element is cast to String and given its own timestamp; an empty list still opens,
        // and if needed creates, the target file but appends nothing to it.
        for(int i = 0; i < list.size(); i++){
            String tmpStr = getDate() + (String) list.get(i);
            sb.append(tmpStr + "\n");
        }

        // 取得したログをファイルに書き込む
        try {
            // システムログファイルに書き込み
            prt = new PrintWriter(new BufferedWriter(new FileWriter(strLogFile, true)));

            // The write and close sequence is the same as in the other overload: append mode, one
            // open per call, and close in finally.
            for (int i = 0; i < sb.length(); i++) {
                prt.write(sb.charAt(i));
            }

            prt.flush();
        } catch (IOException e) {
            logger.error("writeLog filename write Error, filename=" + strLogFile + ",IOException");
            e.printStackTrace();
            return;
        } finally {
            if (prt != null) {
                prt.close();
            }
        }
    }

    /**
     * ログファイルに書き込む場合に、付加するキーとなる値を取得する。
     * ログ番号ファイルの最後の行の値を今回のログ番号とする。
     * @return 今回のログ番号（取得できない場合は0）
     */
    public int getLogNumber() {
        // num stays 0 for an empty file, so an empty counter file gives the same result as a
        // missing one.
        int num = 0;
        BufferedInputStream in = null;
        String filename = "";
        try {
            filename = Utilities.getApplProperty(LOG_NUMBER_FILE);
            // A missing counter file throws FileNotFoundException, which is an IOException, so
            // getLogNumber returns 0 instead of failing.
            FileReader f = new FileReader(filename);
            BufferedReader b = new BufferedReader(f);
            String s;
            while ((s = b.readLine()) != null) {
                // Only the last line counts; any line that does not parse as an integer makes
                // the method return 0.
                num = Integer.valueOf(s);
            }
            // 例外処理
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return 0;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return 0;
        } catch (CommonException coe) {
            coe.printStackTrace();
            return 0;
            // 接続やストリーム読み取りがObject in スコープ内にある場合
            // このMethodが終了する前に閉じる処理を行う必要がある。
            // FileNotfoundException、IOExceptionが投げられる場合があるため
            // try-catch-finallyで閉じる処理を行う。
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }
        // Example: a file containing the lines "2" and "3" returns 3.
        return num;
    }

    /**
     * ログファイルに書き込む場合に、予め付加するキー番号を書き込むファイル存在しないなら作成する
     * @return ファイルが既に存在するか、作成に成功した場合true
     */
    public boolean createLogNumber() {
        // createLogNumber only ensures the counter file exists; it does not advance an existing
        // counter.
        String filename = "";
        boolean retFlg = false;
        try {
            filename = Utilities.getApplProperty(LOG_NUMBER_FILE);
        } catch (CommonException e) {
            e.printStackTrace();
            return false;
        }

        File file = new File(filename);
        // Only existence is checked, not the content, so an existing empty or malformed file still
        // counts as success.
        if (file.exists()) {
            return true;
        } else {
            // 無いならファイル作成
            retFlg = setLogNumber();
        }
        return retFlg;
    }

    /**
     * ログ番号ファイルの番号を1つ進めて書き直す。
     * ファイルが存在しない場合は1で作成し、所有者をsmxdに変更する。
     * @return 所有者の変更まで成功した場合true
     */
    public boolean setLogNumber() {
        // setLogNumber rewrites the counter as last line + 1, or as "1" for a new file, and then
        // hands the file to the smxd user and group.
        String filename = "";
        String strLogNum = "";
        int num = 0;

        try {
            // 書き込むファイル名を取得
            filename = Utilities.getApplProperty(LOG_NUMBER_FILE);

            // 既存の現番号のファイルが存在するか確認する
            File file = new File(filename);
            if (file.exists()) {
                // 存在する場合、ログ番号ファイルから現在の番号を取得
                FileReader f = new FileReader(filename);
                BufferedReader b = new BufferedReader(f);
                String s;

                // num is reassigned from every line, so only the last line decides the result; a
                // file holding "4" is rewritten as "5". A non-numeric line aborts the method with
                // false before anything is rewritten.
                while ((s = b.readLine()) != null) {
                    num = Integer.valueOf(s);
                    //ログ番号を１足す
                    num++;
                    // If the existing file has no lines, strLogNum stays "", and the rewritten
                    // file holds one blank line, which getLogNumber then reads as 0 through its
                    // NumberFormatException path.
                    strLogNum = Integer.toString(num);
                }
                // あったファイルを消して新しく出力し直し
                file.delete();
            } else {
                // 存在しない場合、新しく１でログ番号ファイルを作成
                strLogNum = "1";
            }

            // set name logfile
            file.createNewFile();

            // 取得したログ番号をファイルに書き込む
            PrintWriter prt = null;
            // システムログファイルに書き込み
            prt = new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));
            // Because the old file was deleted and recreated empty, this append leaves exactly one
            // line in the file.
            prt.println(strLogNum);
            prt.flush();
            prt.close();

            //権限を付与させる
            String commandKey = "chown";
            // The command key and its parameters are passed separately to CommandManager; this
            // call runs only after the new number has been written.
            String param = "smxd:smxd " + filename;
            CommandManager commandManager = CommandManager.getInstance();
            int iRet = commandManager.doExecute(commandKey, param);
            // Only a zero result from doExecute counts as success; on a non-zero result the new
            // number is already in the file, but the method still reports false.
            if (iRet == 0){

                return true;

            }else{

                return false;
            }

        } catch (CommonException ex) {
            // 例外処理
            ex.printStackTrace();
            // Any failure in the property lookup, reading, parsing or writing returns false; a
            // file deleted just before the failure is not restored.
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;

        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * historyログとして書き出す為の日付を作る
     */
    public String getDateForLogHistory() {

        // カレンダーからログの為のフォーマットに則った文字列を取得する
        String date = "";

        // The result is the date and the time joined by one space, with no brackets, unlike
        // getDate.
        String crtDate = Utilities.getDay();
        String crtTime = Utilities.getTimeAmpm();                                                 // 時間

        // This string is suitable for the time field of a history line, which is the second CSV
        // column that getHistoryLog reads.
        date += crtDate+" "+crtTime;

        return date;
    }

    /**
     * ログファイルに書き込む場合に、ログの先頭に付加する日付を生成する
     * ログファイルはログの行頭を[]で囲い、その中に日付を書き込む様規定されている
     *
     */
    public String getDate() {

        // カレンダーからログの為のフォーマットに則った文字列を取得する
        String date = "[";
        // The formatted time is wrapped as "[time] ", and the trailing space separates it from the
        // message appended by writeLog.
        String crtDate = Utilities.getCalLogFormat();
        date += crtDate + "] ";

        return date;
    }

    /**
     * プロパティーファイル(keyファイル)からログデータを取得する。
     * @param key_kind ログKeyファイル（システムプロパティに設定されたログKeyファイル名を取得する）
     * @param logKey ログKeyファイルから取得したい該当部分
     * @return 取得したログデータ
     */
    public String getLogKeyData(String key_kind, String logKey) {

        // strData starts as "" so that every failure path returns an empty string.
        String strData = "";
        String strKeyFile = "";
        String strLogFile = "";
        Properties prop = null;

        try {
            //  key_kind に格納されたファイル名よりログkeyが記載されたファイルを決定する
            strKeyFile = Utilities.getApplProperty(key_kind);
        } catch (CommonException e) {
            e.printStackTrace();
            return(strData);
        }

        prop = new Properties();
        try {
            prop.load(new FileInputStream(strKeyFile));
            // 例外処理
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return(strData);
        } catch (IOException e) {
            e.printStackTrace();
            return(strData);
        }

        // A key missing from the file yields null rather than "", so callers must handle both
        // values.
        strData =  prop.getProperty(logKey);

        logger.debug("writeLog strLogFile=" + strLogFile);

        return(strData);
    }


    /**
     * 履歴ログを書き込む
     *
     * @param  logData 履歴ログデータ
     */
    public boolean writeHistoryLog(String logData){

        // writeHistoryLog does no formatting, so the caller must supply the five comma-separated
        // fields that getHistoryLog expects, or the line will be skipped when read.
        String strLogFile = "";     // システムプロパティより取得しファイル名を格納する

        try {
            //  システムプロパティより履歴ログファイル名を取得する
            strLogFile = Utilities.getApplProperty(HISTORY_FILE);
            // 例外処理
        } catch (CommonException comex) {
            logger.error("writeHistoryLog:fileKey read Error, filename=" + strLogFile + ",CommandException");
            comex.printStackTrace();
            return false;
        }

        try {
            //ＸＳＮログを書き出すメソッド
            PrintWriter prt = new PrintWriter(new BufferedWriter(new FileWriter(strLogFile, true)));
            // println adds the platform line separator, so each call adds one line to the history
            // file.
            prt.println(logData);
            prt.flush();
            prt.close();
            // true is returned only after the line has been written and the file closed.
            return true;
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            logger.error("writeHistoryLog:FileNotFoundException, filename=" + strLogFile + ",FileNotFoundException");
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 履歴ログを読み込む
     *
     * @param  index 取得開始行（0の場合は全件）
     * @param  size 取得件数（0の場合は全件）
     * @return ログリスト
     */
    public List<LogHistoryModel> getHistoryLog(int index, int size){

        String strLogFile = "";     // システムプロパティより取得しファイル名を格納する
        // The list is created first, so every failure path returns a list, possibly empty, and
        // never null.
        List<LogHistoryModel> list = new ArrayList<LogHistoryModel>();

        try {
            //  システムプロパティより履歴ログファイル名を取得する
            strLogFile = Utilities.getApplProperty(HISTORY_FILE);
            // 例外処理
        } catch (CommonException comex) {
            logger.error("writeHistoryLog:fileKey read Error, filename=" + strLogFile + ",CommandException");
            comex.printStackTrace();
            return list;
        }

        try {

            //ＸＳＮログを読み込むメソッド
            FileReader f = new FileReader(strLogFile);
            BufferedReader b = new BufferedReader(f);
            String s;
            // cnt is the 1-based number of the physical line and counts lines that are later
            // rejected, so paging refers to file lines, not to valid entries.
            int cnt = 0;
            while((s = b.readLine()) != null){
                cnt++;
                if((index == 0) || (size == 0)){
                    // 全件取得
                }else if(cnt < index){
                    // 未表示のログの場合スキップする
                    continue;
                }else if(( index + size - 1 ) < cnt){
                    // 表示件数を超えた場合
                    break;
                }

                // The columns are log number, time, menu kind, process kind and result; a line
                // with any other number of fields is dropped without logging.
                CSVTokenizer csvToken = new CSVTokenizer(s);
                if(csvToken.countTokens() != 5){
                    // データが足りなければ対象外
                    continue;
                }

                try{
                    // A non-numeric value in any numeric column throws NumberFormatException,
                    // which drops only that line and prints its stack trace.
                    int lognumber = Integer.valueOf(csvToken.nextToken());
                    String time = csvToken.nextToken();
                    int menukind = Integer.valueOf(csvToken.nextToken());
                    int prokind = Integer.valueOf(csvToken.nextToken());
                    int result = Integer.valueOf(csvToken.nextToken());

                    // パラメータチェック
                    LogHistoryModel lmodel = new LogHistoryModel(lognumber);
                    lmodel.setLogDateTime(time);
                    lmodel.setMenuKind(menukind);
                    lmodel.setProcessKind(prokind);
                    lmodel.setResult(result);
                    // The line is dropped if the model reports errors after all four setters have
                    // run; the error is logged with the line number and the error code.
                    if(lmodel.getErrList().getErrorSize() > 0){
                        logger.error("writeHistoryLog:Validation Error, filename=" + strLogFile + ",cnt="+cnt+",ErrorCode="+lmodel.getErrList().getErrorCode());
                        // エラーがあった場合、データ対象外
                        continue;
                    }
                    list.add(lmodel);

                } catch (NumberFormatException nex){
                    nex.printStackTrace();
                }

            }
            // The readers are closed only when reading completes normally.
            b.close();
            f.close();
        } catch (FileNotFoundException fe) {
            // ファイルが無い場合は空のリストを返す
        } catch (IOException e) {
            // On a read error after the file has been opened, the entries collected so far are
            // still returned.
            e.printStackTrace();
        }

        return list;
    }
}
