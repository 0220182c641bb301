/*
 * Runs operating-system commands that are registered by name in a properties file. The first
 * getInstance call loads the file named by the "userProperties" setting (user.properties when
 * unset) from the classpath root, and registers every key ending in ".command" under its name
 * without that suffix. doExecute looks the name up, splits the command on whitespace, starts the
 * process and returns everything it wrote to standard output. Any output on standard error turns
 * the call into a SYS019 CommonException; unknown names and empty commands return "" without
 * starting anything.
 */
package jp.co.caldabex.framework.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.ErrorStreamReader;
import jp.co.caldabex.util.Utilities;

import org.apache.log4j.Logger;

public class CommandManager {
	private static Logger logger = Logger.getLogger(
			CommandManager.class.getName());
	
	/**
	 * Command情報保管用クラス
	 */
	class CommandInfo{
	    private String strCommand;
	    private String strCommandName;
	    
	    public CommandInfo(String strCommandName, String strCommand){
	        this.strCommandName=strCommandName;
	        this.strCommand=strCommand;
	    }
	    
	    /**
	     * OSのコマンドを起動します。
	     * @return 標準出力の内容(String)
	     * @throws CommonException コマンドのストリームでエラーが発生したとき、または標準エラー出力があったとき
	     */
	    public synchronized String doExecute() throws CommonException{
	        // An empty or null command returns "" without starting a process, the same result an
	        // unknown name gives in CommandManager.doExecute.
	        if(strCommand!=null && !strCommand.equals("")){
	            return execute(strCommand, toArgs(strCommand, null));
	        }else{
	            return "";
	        }
	    }

	    /**
	     * コマンド文字列を空白で区切った引数配列を作成します。
	     * 追加のパラメータは1つの引数として末尾に付けます。
	     */
	    private String[] toArgs(String strCmd, String strParam){
	        // StringTokenizer splits on whitespace only, so quotes are not honoured: "cmd -x file"
	        // gives three arguments. A non-empty parameter is added as one final argument, so "a
	        // b" stays a single entry.
	        StringTokenizer st = new StringTokenizer(strCmd);
	        boolean hasParam = strParam!=null && !strParam.equals("");
	        String[] args = new String[st.countTokens() + (hasParam ? 1 : 0)];
	        int i = 0;
	        while(st.hasMoreTokens()){
	            args[i++] = st.nextToken();
	        }
	        if(hasParam){
	            args[i] = strParam;
	        }
	        return args;
	    }

	    private String execute(String strDisplay, String[] args) throws CommonException{
	        int c = -1;
	        {
		        try{
					logger.debug(strCommandName+"--->"+strDisplay);
					// Because the arguments go in as an array, no shell is started, so pipes and
					// redirections in the command text are passed to the program as plain
					// arguments.
					Process process =
						Runtime.getRuntime().exec(args);
					StringBuffer sbStdOut=new StringBuffer();
	
					// STDERR
					ErrorStreamReader errReader = new ErrorStreamReader(process);
	
					// STDOUT
					InputStream is = process.getInputStream();
					InputStreamReader isr =
							new InputStreamReader(is);
					BufferedReader br =
							new BufferedReader(isr);
	
					// Standard error is read on its own thread while standard output is read here.
					while ((c = br.read()) != -1)
					{
						sbStdOut.append((char)c);
					}
					// Any text on standard error, even a warning, fails the call, and the standard
					// output read so far is discarded.
					String strErr = errReader.getText();
					if( strErr.length()!=0 ){
						logger.error("COMMAND ERROR="+strCommandName+
								"--->"+strErr);
						throw new CommonException("SYS019");
					}
					return sbStdOut.toString();
		        }catch(IOException ex){
		            ex.printStackTrace();
					throw new CommonException("SYS019",ex);
		        }catch(InterruptedException ex){
		            // The thread's interrupt flag is set again so that code higher up can still
		            // see the interruption.
		            Thread.currentThread().interrupt();
					throw new CommonException("SYS019",ex);
		        }
	        }
	    }
	    
	    /**
	     * OSのコマンドを起動します。
	     * @param strCommandParam 追加のパラメータ文字列。
	     * @return 標準出力の内容(String)
	     * @throws CommonException コマンドのストリームでエラーが発生したとき
	     */
	    public synchronized String doExecute(String strCommandParam) 
	    															throws CommonException{
	        if(strCommand!=null && !strCommand.equals("")){
	            // The joined string is only used for logging; the process receives the parameter
	            // as one separate argument.
	            return execute(strCommand + " " + strCommandParam,
	                    toArgs(strCommand, strCommandParam));
	        }else{
	            return "";
	        }
	    }
	}
	
	/**
	 * Maps command name to CommandInfo and is filled only during init, so it does not change after
	 * the instance is created.
	 */
	private Hashtable commandStore=new Hashtable();
	private static CommandManager instance;
	
	private CommandManager() throws CommonException{
		init();
	}
	
	/**
	 * プロパティのうち「.command」で終わるキーのコマンドを登録します。
	 */
	private void createCommandStore(Properties properties) 
														throws CommonException{
		Enumeration propNames = properties.propertyNames();
		String strKey;
		while( propNames.hasMoreElements() ){
			strKey = (String)propNames.nextElement();
			if(strKey.endsWith(".command")){
				// Drops everything from the last dot onward, so "backup.command" registers as
				// "backup" and "a.b.command" as "a.b".
				String strCommandName=strKey.substring(0,strKey.lastIndexOf('.'));
				String strCommand=properties.getProperty(strKey);
				strCommand = Utilities.replaceParam(strCommand,properties);
				CommandInfo commandInfo=new CommandInfo(strCommandName,strCommand);
				commandStore.put(strCommandName,commandInfo);
			}
		}
	}
	
    public String doExecute(String strCommandName) throws CommonException{
        String strResult="";
        CommandInfo commandInfo=(CommandInfo)commandStore.get(strCommandName);
        if(commandInfo!=null){
            // The method on CommandInfo is synchronized, so one command cannot run twice at the
            // same time, while different commands can.
            strResult=commandInfo.doExecute();
        }
        return strResult;        
    }

    public String doExecute(String strCommandName,String strCommandParam) throws CommonException{
        String strResult="";
        CommandInfo commandInfo=(CommandInfo)commandStore.get(strCommandName);
        if(commandInfo!=null){
            strResult=commandInfo.doExecute(strCommandParam);
        }
        return strResult;        
    }
    
	/**
	 * このクラスのインスタンスを返します。
	 */
	public static synchronized CommandManager getInstance() throws CommonException{
		// If init throws, instance stays null, so the next call tries to load the file again.
		if(instance == null) {
			instance = new CommandManager();
		}
		return instance;
	}
	
	/**
	 * 設定値 userProperties で指定されたプロパティファイル
	 * （未指定時は user.properties）を読み込み初期化する。
	 */
	private void init() throws CommonException{
		String file_name =
				Utilities.getProperties().getProperty("userProperties");
		if(file_name==null){
			file_name = "user.properties";
		}
		java.io.InputStream in = null;
		try{
			in = this.getClass().getResourceAsStream("/"+file_name);
			if(in==null){
				throw new Exception("file "+file_name+" not exist");
			}
			Properties prop = new Properties();
			prop.load(in);
			createCommandStore(prop);
		}catch(CommonException comex){
			throw comex;
		}catch(Exception ex){
			logger.error("Don't read FileName--->"+file_name);
			throw new CommonException("SYS042",ex);
		}
	}
}
