/*
 * Runs operating-system commands defined by name in a properties file on the classpath. A single
 * lazily created manager loads every key ending in .command into a table of CommandInfo entries
 * when it is built. Callers look a command up by name and run it with or without an extra
 * argument, run it without waiting, or get its exit code joined with its output. Each entry keeps
 * the stdout and stderr of its last finished run.
 */
package jp.co.caldabex.framework.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ErrorStreamReader;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class CommandManager {
	private static Logger logger = Logger.getLogger(CommandManager.class.getName());
	private Hashtable commandStore = new Hashtable();

	class CommandInfo {
		private String strCommandName;
		private String strCommand;
		private String strResult;
		private String strErrResult;

		public CommandInfo(String strCommandName, String strCommand) {
			this.strCommandName = strCommandName;
			this.strCommand = strCommand;
			this.strResult = "";
			this.strErrResult = "";
		}

		/*
		 * Processing command
		 */ public synchronized int doExecute() throws CommonException {
			// A null or empty command starts no process and returns -1; otherwise the process exit
			// code is returned, and 0 counts as success.
			if (strCommand == null || strCommand.equals("")) {

				return -1;
			} else {
				try {
					Process process = Runtime.getRuntime().exec(strCommand);

					ErrorStreamReader errReader = new ErrorStreamReader(process);

					StringBuffer sbStdOut = new StringBuffer();
					InputStream is = process.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					// Stderr is read on its own thread while stdout is read here.
					for (int c;(c = br.read()) != -1;) {
						sbStdOut.append((char) c);
					}
					// Stdout is read to end of stream before the stderr text is taken and before
					// waitFor, so the process cannot stall on a full stdout pipe.
					String strErr = errReader.getText();
					int ret = 0;
					ret = process.waitFor();
					logger.debug("COMMAND END RET=" + Integer.toString(ret));
					this.strResult = sbStdOut.toString();
					this.strErrResult = strErr;
					if (ret != 0) {
						logger.warn("COMMAND ERROR=" + this.strCommandName + "--->" + this.strResult);
						logger.warn("COMMAND ERROR=" + this.strCommandName + "--->" + this.strErrResult);
						return ret;
					} else {
						logger.debug("COMMAND OK=" + this.strCommandName + "--->" + this.strResult);
					}
					return ret;
				} catch (IOException ex) {
					ex.printStackTrace();
					throw new CommonException("SYS019", ex);
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw new CommonException("SYS019", e);
				}
			}

		}

		/*
		 * Processing command
		 */ public synchronized int doExecute(String strCommandParam) throws CommonException {
			// Appends the argument after a space for one run, e.g. command ls -l with argument
			// /tmp runs ls -l /tmp; the finally step restores the stored text even when the run
			// throws.
			int ret = 0;
			String strOriginalCommand = this.strCommand;
			try {
				this.strCommand = this.strCommand + " " + strCommandParam;
				ret = doExecute();
				return ret;
			} catch (CommonException ex) {
				throw ex;
			} finally {
				this.strCommand = strOriginalCommand;
			}
		}

		/*
		 * Processing command
		 */ public synchronized void doExecuteNoWait() throws CommonException {
			// Starts the process and returns at once without reading its streams or exit code, so
			// the stored results stay as they were; an empty command is only logged.
			if (strCommand == null || strCommand.equals("")) {
				logger.error("strCommand is no data.");
			} else {
				try {
					logger.debug(strCommandName + "--->" + strCommand);
					Runtime.getRuntime().exec(strCommand);
				} catch (IOException ex) {
					ex.printStackTrace();
					throw new CommonException("SYS019", ex);
				}
			}

		}

		public String getResultData() {
			return this.strResult;
		}

		public String getErrResultData() {
			return this.strErrResult;
		}

	}
	private static CommandManager instance = null;

	private CommandManager() throws CommonException {
		super();
		init(); //命令定義を読み込む
	}

	//命令定義の一覧を作成する
	private void createCommandStore(Properties properties) throws CommonException {
		Enumeration propNames = properties.propertyNames();
		while (propNames.hasMoreElements()) {
			String strKey = (String) propNames.nextElement();
			// Only keys ending in .command define commands; the name is the key minus that suffix,
			// e.g. backup.command gives backup, and the value goes through Utilities.replaceParam
			// with the whole property set before it is stored.
			if (strKey.endsWith(".command")) {
				String strCommandName = strKey.substring(0, strKey.lastIndexOf('.')); //命令名を取得できる
				String strCommand = properties.getProperty(strKey);
				strCommand = Utilities.replaceParam(strCommand,properties);
				CommandInfo commandInfo = new CommandInfo(strCommandName, strCommand);
				this.commandStore.put(strCommandName, commandInfo);
			}
		}
	}

	/*メソッド：命令を実施
	 *readme 命令名で指定した命令を実行する
	 * @param strCommandName　命令名
	 */
	public int doExecute(String strCommandName) throws CommonException {
		// An unknown name runs nothing and returns 0, the same value a successful run gives.
		int iRet = 0;
		CommandInfo commandInfo = (CommandInfo) this.commandStore.get(strCommandName);
		if (commandInfo != null) {
			iRet = commandInfo.doExecute();
		}
		return iRet;
	}

	public int doExecute(String strCommandName, String strCommandParam) throws CommonException {
		int iRet = 0;
		CommandInfo commandInfo = (CommandInfo) this.commandStore.get(strCommandName);
		logger.debug(strCommandName + "--->" + strCommandName);
		if (commandInfo != null) {
			logger.debug("commandInfo OK");
			iRet = commandInfo.doExecute(strCommandParam);
		}
		return iRet;
	}

	public void doExecuteNoWait(String strCommandName) throws CommonException {
		CommandInfo commandInfo = (CommandInfo) this.commandStore.get(strCommandName);
		if (commandInfo != null) {
			commandInfo.doExecuteNoWait();
		}
	}

	public String doExecuteGetData(String strCommandName) throws CommonException {
		// Result is the exit code, a newline, then stdout on exit 0 or stderr otherwise, e.g. exit
		// 2 gives 2, a newline and the stderr text; an unknown name yields an empty string.
		String strRet = "";
		int iRet = 0;
		CommandInfo commandInfo = (CommandInfo) this.commandStore.get(strCommandName);
		logger.debug(strCommandName + "--->" + strCommandName);
		if (commandInfo != null) {
			logger.debug("commandInfo OK");
			iRet = commandInfo.doExecute();
			if (iRet == 0) {
				strRet = Integer.toString(iRet) + "\n" + commandInfo.getResultData();
			} else {
				strRet = Integer.toString(iRet) + "\n" + commandInfo.getErrResultData();
			}

		}
		return strRet;
	}

	public String doExecuteGetData(String strCommandName, String strCommandParam)
		throws CommonException {
		// Same result format as the one-argument form, with the argument appended to the command
		// for this run only.
		String strRet = "";
		int iRet = 0;
		CommandInfo commandInfo = (CommandInfo) this.commandStore.get(strCommandName);
		logger.debug(strCommandName + "--->" + strCommandName);
		if (commandInfo != null) {
			logger.debug("commandInfo OK");
			iRet = commandInfo.doExecute(strCommandParam);
			if (iRet == 0) {
				strRet = Integer.toString(iRet) + "\n" + commandInfo.getResultData();
			} else {
				strRet = Integer.toString(iRet) + "\n" + commandInfo.getErrResultData();
			}

		}
		return strRet;
	}

	/*メソッド：インスタンスを得る
	 * readme インスタンスを得る
	 */
	public synchronized static CommandManager getInstance() throws CommonException {
		// Creation happens under the class lock, so concurrent first callers share one instance;
		// if construction throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new CommandManager();
		}
		return instance;
	}

	/*メソッド：初期化
	 * readme 命令定義ファイルを読み込み、命令の一覧を作成する
	 */
	private void init() throws CommonException {
		//命令定義ファイル名（未設定時は command.properties）
		String file_name = Utilities.getProperties().getProperty("commandProperties");
		if (file_name == null) {
			file_name = "command.properties";
		}
		try {
			//クラスパスのルートから読み込む
			InputStream in = this.getClass().getResourceAsStream("/" + file_name);
			// The leading slash starts the lookup at the classpath root, and a missing resource
			// becomes an exception so it is reported as SYS042 below.
			if (in == null) {
				throw new Exception("file " + file_name + " not exist");
			}
			Properties prop = new Properties();
			prop.load(in);

			createCommandStore(prop);

		} catch (CommonException comex) {
			// A CommonException from building the table passes through unchanged; any other
			// failure becomes SYS042.
			throw comex;
		} catch (Exception ex) {
			logger.error("Don't read FileName--->" + file_name);
			throw new CommonException("SYS042",ex);
		}
	}

}
