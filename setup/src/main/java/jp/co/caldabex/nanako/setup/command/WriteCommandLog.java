/*
 * Appends timestamped message lines to log files whose paths are read from the properties file
 * given to the constructor, and reads message texts from a second properties file. Each setting
 * lookup reloads that file and resolves {key} placeholders in the value against the same file.
 * Setup and setup-error logs get a numbered name built from a base path, the number read from a
 * number file and an extension.
 */
package jp.co.caldabex.nanako.setup.command;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import jp.co.caldabex.nanako.setup.accessor.WriteLog;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

public class WriteCommandLog extends WriteLog{

	public WriteCommandLog() {

	}

	/**
	 * applFile is the path of the properties file that every lookup reads; the no-argument
	 * constructor leaves it empty.
	 */
	public WriteCommandLog(String applFile) {
		this.fileApplPro = applFile;
	}

	private String fileApplPro = "";

	private Logger logger = Logger.getLogger(getClass().getName());

	public void writeLogForCommand(String file_Key , List list) {

		String strKeyFile = "";
		String strLogExte = "";
		String strLogFile = "";
		PrintWriter prt = null;

		try {
			//ログファイルパス
			strKeyFile = this.getPropertiesKey(file_Key);
			//ログ拡張子
			strLogExte = this.getPropertiesKey("LOG_EXTE");

			// Only these two keys get a number inserted: base "/var/log/setup", number 3 and
			// extension ".log" give "/var/log/setup3.log". For any other key the setting is the
			// whole path.
			if (file_Key.equals("SETUP_LOGFILE") || file_Key.equals("SETUP_ERR_LOGFILE")){
				//ログ番号取得
				String strLogNum = Integer.toString(getLogNumber());
				//ログファイル
				strLogFile = strKeyFile + strLogNum + strLogExte;
			} else {
				strLogFile = strKeyFile;
			}

		} catch (Exception ex) {
			// Any exception while building the path, such as a null key, ends the call without
			// writing.
			ex.printStackTrace();
			return;
		}

		StringBuffer sb = new StringBuffer();
		WriteLog wrtLog = new WriteLog();

		// Each entry is cast to String and prefixed with the date text from WriteLog, giving one
		// line per entry; an empty list still opens the file but writes nothing.
		for(int i = 0;i < list.size(); i++){
			String tmpStr = wrtLog.getDate() + (String)list.get(i);
			sb.append(tmpStr + "\n");
		}
		try {
			// The true argument opens the file in append mode, so earlier log lines are kept.
			prt = new PrintWriter(new BufferedWriter(new FileWriter(strLogFile,true)));
			for(int i=0; i < sb.length(); i++){
				prt.write(sb.charAt(i));
			}
			prt.flush();
		}catch(IOException e){
			logger.error("writeLog filename write Error, filename=" + strLogFile + ",IOException");
			e.printStackTrace();
			return;
		} finally {
			if(prt != null){
				prt.close();
			}
		}
	}

	/**
	 * 番号ファイルより使用するログ番号を取得する
	 *
	 * @return log 使用するログ番号
	 */
	public int getLogNumber(){


		int num = 0;
		BufferedInputStream in = null;
		String filename = "";

		/**
		 * ログ番号ファイルのパスを取得する
		 */
		try {
			filename = this.getPropertiesKey("LOG_NUMBER_FILE");

			/**
			 * ログ番号の取得
			 */
			FileReader f = new FileReader(filename);
			BufferedReader b = new BufferedReader(f);

			String s;

			// Every line is parsed and the last one wins; an empty file leaves 0, and a
			// non-numeric line throws NumberFormatException to the caller.
			while ((s = b.readLine()) != null) {
				num = Integer.valueOf(s);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return 0;
		}finally{
			if(in!=null){
				try{ in.close(); }catch(IOException e){ e.printStackTrace(); return 0; }
			}
		}

		return num;
	}

	/**
	 * A setting of the setup.properties file, or def where the file has none: a fixed path of the
	 * appliance made a setting keeps the old path as its default.
	 */
	public String getSetting(String strKey, String def) {
		String strData = getPropertiesKey(strKey);
		// A missing key (null) and an empty value both fall back to def.
		return (strData == null || strData.equals("")) ? def : strData;
	}

	private String getPropertiesKey(String strKey) {
		String strData = "";
		Properties prop = new Properties();
		try {
			// The file is reloaded on each call; if loading fails the empty string is returned,
			// and if placeholder resolution throws, the unresolved value is returned.
			InputStream is = new FileInputStream(fileApplPro);
			prop.load(is);
			strData = prop.getProperty(strKey);
			if (strData != null) {
				strData = replaceParam(strData, prop);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strData;
	}

	/**
	 * 文字列の置換処理
	 * input 置換対象文字列
	 * pattern 検索対象文字列
	 * replacement 置換する文字列
	 */
	private String substitute(String input, String pattern, String replacement) {

		// Replaces every occurrence: the text before the first match plus the replacement, then
		// the rest handled the same way, so "a{x}b{x}" with "{x}" to "1" gives "a1b1".
		int index = input.indexOf(pattern);
		if (index == -1) {
			return input;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(input.substring(0, index) + replacement);
		if (index + pattern.length() < input.length()) {
			String rest = input.substring(index + pattern.length(), input.length());
			buffer.append(substitute(rest,pattern,replacement));
		}
		return buffer.toString();
	}

	/**
	 * Propertyファイルのkey値を取得して文字列の{}を置換する
	 * strParam    置換したい文字列
	 * properties  取得先Propertyファイル
	 * @return 置換後の文字列
	 */
	private String replaceParam(String strParam, Properties properties) throws CommonException {
		//文字列の{を検索して場所を返す
		int iHead = strParam.indexOf('{');
		//文字列の}を検索して場所を返す
		int iTail = strParam.indexOf('}');

		// Only the first '{' and first '}' are used; the recursion below resolves the next
		// placeholder, so "{dir}/{name}" resolves dir, then name, including placeholders inside
		// substituted values.
		if ((iHead == -1) || (iTail == -1)) {
			return strParam;
		}

		//'{'の位置が'}'の位置より後ろにあったらExceptionを返す
		if (iHead > iTail) {
			throw new CommonException("SYS048");
		}

		//Key値の取得
		String strName = strParam.substring(iHead + 1, iTail);
		//Propertyファイルからkey値をkeyに持つ要素の取得
		String strProperty = (String)properties.get(strName);

		// A key absent from the file raises SYS048, as does a '}' that comes before '{'.
		if (strProperty == null) {
			System.out.println("error not found key:" + strName);
			throw new CommonException("SYS048");
		}

		//Key値の前後に{}を付ける
		strName = "{" + strName + "}";

		//{}に挟まれた部分に設定値を置換する
		strParam = substitute(strParam,strName,strProperty);

		strParam = replaceParam(strParam,properties);

		return strParam;
	}

	/**
	 * 出力メッセージ情報を取得する
	 * @param key_kind String
	 * @param logKey String
	 * @return String
	 */
	public String getLogKeyData(String key_kind , String logKey){
		String strData = "";
		String strKeyFile = "";
		String strLogFile = "";
		Properties prop = null;

		//ログファイルパス
		strKeyFile = this.getPropertiesKey(key_kind);

		prop = new Properties();

		try {
			prop.load(new FileInputStream(strKeyFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return strData;
		}catch(IOException e){
			e.printStackTrace();
			return strData;
		}

		strData = prop.getProperty(logKey);
		logger.debug("writeLog strLogFile=" + strLogFile);
		return strData;
	}


}
