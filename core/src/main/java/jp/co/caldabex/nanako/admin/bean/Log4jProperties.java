/*
 * Reads a log4j properties file into this Properties subclass and copies appender R's size, backup
 * count and path, the root logger level and the stdout/syslog flags into fields. Setters and
 * form-ready getters (an option list and " checked" strings) let a form show and edit those
 * fields. saveProperties checks the numeric fields, writes them and a rebuilt rootLogger line back
 * into the inherited map, and stores the whole map. Calling loadProperties first on the same
 * instance keeps keys this class does not touch when the file is saved.
 */
package jp.co.caldabex.nanako.admin.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.co.caldabex.util.CommonException;

/**
 * log4j.propertiesの情報をまとめるBeans
 */
public class Log4jProperties
    extends Properties {


  /** 最大ログファイルサイズ [in KB] */
  String strMaxFileSize   = "";

  /** 維持するバックアップファイルの個数 */
  String strMaxBackupIndex = "";

  /** ログファイルの格納パス */
  String strFile         = "";

  /** ログを出力する対象 */
  String strLevel        = "";

  /** stdout */
  boolean stdout = false;

  /** syslog */
  boolean syslog = false;


  /**
   * log4j.propertiesの情報を読み込む。
   *
   */
  public void loadProperties(String strFilePath, String strFileName)
      throws CommonException {
    try {
      File filePath = new File(strFilePath);
      FileInputStream fis = new FileInputStream(new File(filePath, strFileName));

      this.load(fis);

      // 変数設定
      strMaxFileSize = getProperty("log4j.appender.R.MaxFileSize");
      // Drops the last two characters, taken to be the unit, so "512KB" becomes "512".
      if (strMaxFileSize != null && !strMaxFileSize.equals("")) {
        // 末尾の単位 "KB" を除く
        strMaxFileSize = strMaxFileSize.substring(0, strMaxFileSize.length() - 2);
      } else {
        strMaxFileSize = "";
      }

      strMaxBackupIndex = getProperty("log4j.appender.R.MaxBackupIndex");
      if (strMaxBackupIndex == null) {
        strMaxBackupIndex = "";
      }

      strFile = getProperty("log4j.appender.R.File");
      if (strFile == null) {
        strFile = "";
      }

      String strRL = getProperty("log4j.rootLogger");
      if (strRL != null && !strRL.equals("")) {
        // The rootLogger value is read as "level,appender,...". For example,
        // "INFO,R,stdout,syslog" gives level INFO, skips R, and sets both flags. Tokens are
        // compared exactly, with no trimming.
        StringTokenizer tknRL = new StringTokenizer(strRL, ",");
        if (tknRL.hasMoreTokens()) {
          strLevel = tknRL.nextToken();
        }

        if (tknRL.hasMoreTokens()) {
          tknRL.nextToken();
        }

        if (tknRL.hasMoreTokens()) {
          // Any third token other than "stdout" counts as syslog.
          if (tknRL.nextToken().equals("stdout")) {
            stdout = true;
          } else {
            syslog = true;
          }
        }

        if (tknRL.hasMoreTokens()) {
          syslog = true;
        }
      } else {
        // Without a rootLogger, both the level and the flags are cleared.
        strLevel = "";
        stdout = false;
        syslog = false;
      }

    } catch (Exception ex) {
      // Any failure, including a missing file, is wrapped as SYS042.
      throw new CommonException("SYS042", ex);
    }
  }


  /**
   * log4j.propertiesの情報を保存する。
   *
   */
  public void saveProperties(String strFilePath, String strFileName)
      throws CommonException {
    try {
      // 入力値をチェック
      // 数値に直して、チェックする
      strMaxFileSize    = String.valueOf(Integer.parseInt(strMaxFileSize));
      strMaxBackupIndex = String.valueOf(Integer.parseInt(strMaxBackupIndex));

      // Adds back the unit that loadProperties strips.
      setProperty("log4j.appender.R.MaxFileSize", strMaxFileSize + "KB");
      setProperty("log4j.appender.R.MaxBackupIndex", strMaxBackupIndex);
      setProperty("log4j.appender.R.File", strFile);

      // R is always written second because loadProperties skips the second token when it reads.
      if (stdout) {
        if (syslog) {
          setProperty("log4j.rootLogger", strLevel + ",R,stdout,syslog");
        } else {
          setProperty("log4j.rootLogger", strLevel + ",R,stdout");
        }
      } else {
        if (syslog) {
          setProperty("log4j.rootLogger", strLevel + ",R,syslog");
        } else {
          setProperty("log4j.rootLogger", strLevel + ",R");
        }
      }

      // 保存
      File filePath = new File(strFilePath);
      FileOutputStream fos = new FileOutputStream(new File(filePath, strFileName));
      try {
        // Writes every entry in the map, including loaded keys that were not edited. A null
        // comment leaves only the timestamp header.
        this.store(fos, null);
      } finally {
        fos.close();
      }

    } catch (NumberFormatException ex) {
      // This catch must come before the general Exception catch, because NumberFormatException is
      // a subtype and would otherwise be caught there.
      throw new CommonException("SYS019", ex);
    } catch (Exception ex) {
      throw new CommonException("SYS023", ex);
    }

  }


  /** 最大ログファイルサイズの取得 [in KB] */
  public String getMaxFileSize() {
    return strMaxFileSize;
  }


  /** 維持するバックアップファイルの個数の取得 */
  public String getMaxBackupIndex() {
    return strMaxBackupIndex;
  }


  /** ログファイルの格納パスの取得 */
  public String getFile() {
    return strFile;
  }


  /**
   * ログを出力する対象の取得
   */
  public String getLevel() {
    return strLevel;
  }


  /**
   * ログを出力する対象のoptionタグ選択文字列取得
   */
  public String getLevelOptions() {
    StringBuffer sbOptions = new StringBuffer();
    // If strLevel is not one of these five exact names, for example "info", no option is marked
    // selected.
    String[] strLevelNames = {"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    for (int i = 0; i < strLevelNames.length; i++) {
      if (strLevelNames[i].equals(strLevel)) {
        sbOptions.append("<option value=\"" + strLevelNames[i] +
                         "\" selected>" + strLevelNames[i] +
                         "</option>\n");
      } else {
        sbOptions.append("<option value=\"" + strLevelNames[i] +
                         "\">" + strLevelNames[i] +
                         "</option>\n");
      }
    }
    return sbOptions.toString();
  }


  /**
   * stdout 取得
   */
  public boolean getStdout() {
    return stdout;
  }


  /**
   * stdout checked 取得
   */
  public String getStdoutChecked() {
    if (stdout) {
      // The leading space lets the caller append this directly inside an input tag.
      return " checked";
    }
    return "";
  }


  /**
   * syslog 取得
   */
  public boolean getSyslog() {
    return syslog;
  }


  /**
   * syslog checked 取得
   */
  public String getSyslogChecked() {
    if (syslog) {
      return " checked";
    }
    return "";
  }


  /** 最大ログファイルサイズの設定 [in KB] */
  public void setMaxFileSize(String strMaxFileSize) {
    this.strMaxFileSize = strMaxFileSize;
  }

  /** 維持するバックアップファイルの個数の設定 */
  public void setMaxBackupIndex(String strMaxBackupIndex) {
    this.strMaxBackupIndex = strMaxBackupIndex;
  }

  /** ログファイルの格納パスの設定 */
  public void setFile(String strFile) {
    this.strFile = strFile;
  }

  /** ログを出力する対象の設定 */
  public void setLevel(String strLevel) {
    this.strLevel = strLevel;
  }

  /** stdout の設定 */
  public void setStdout(String strOnOff) {
    // Only the exact string "1", the checkbox value, turns the flag on. Null or any other text
    // turns it off.
    if (strOnOff != null && strOnOff.equals("1")) {
      stdout = true;
    } else {
      stdout = false;
    }
  }

  /** syslog の設定 */
  public void setSyslog(String strOnOff) {
    if (strOnOff != null && strOnOff.equals("1")) {
      syslog = true;
    } else {
      syslog = false;
    }
  }

}
