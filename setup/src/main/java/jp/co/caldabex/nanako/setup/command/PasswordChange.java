/*
 * Changes a local account's password by running the passwd command for the user named in the
 * arguments and answering its prompts through the child process's stdin. main reads the
 * setup.properties path from a system property, checks the arguments, then polls the child's
 * stdout and stderr every 150 ms. It writes the password on each prompt until a success text, a
 * root-only refusal or a timeout decides the exit code. getLogKeyData and setLog share the stored
 * property path, and each call builds its own WriteCommandLog.
 */
package jp.co.caldabex.nanako.setup.command;

/**
 * パスワード変更プログラム
 *
 */
public class PasswordChange {
	
	/**
	 * Set at the start of main and read by both helpers, so no log call may come before that
	 * assignment.
	 */
	private static String setupPropertyFile = "";
	
	/**
	 * main
	 * @param arg kind user [passwd]
	 */
	public static void main(String arg[])
	{
		java.io.PrintWriter out  = null;
		java.io.DataInputStream in  = null;
		java.io.DataInputStream err = null;
		
        String kind = "";
		String user = "";
		// With NON_PW this random value stays in place and is what gets written to any password prompt.
		String pw = new java.math.BigInteger(130, new java.security.SecureRandom()).toString(32);
		
		setupPropertyFile = System.getProperty("setup.properties");
		
		if(setupPropertyFile == null){
			System.err.println("[PasswordChange]setupPropertyFile is null.");
			System.exit(-1);
		}
		
		setLog(getLogKeyData("PASSWDCHG_START"),false);
		// Only the total count is checked here; the kind checks below then demand exactly 3
		// arguments for NEED_PW and exactly 2 for NON_PW, so "NON_PW user extra" passes this test
		// and fails later.
		if(arg.length != 3 && arg.length != 2)
		{
			setLog(getLogKeyData("PASSWDCHG_PARAMNUM"),true);
			
			System.err.println( "usage: java PasswordChange kind user [passwd]" );
			System.err.println( "       kind - value is NON_PW or NEED_PW" );
			System.err.println( "       if the value of kind is NON_PW, passwd is not need." );
			System.exit(-1);
		}
		
	    try
	    {
            kind = arg[0];
	        if(!kind.equals("NON_PW") && !kind.equals("NEED_PW"))
	        {
				setLog(getLogKeyData("PASSWDCHG_KINDNG")+":kind=" + kind,true);
				
				System.err.println( "usage: java PasswordChange kind user [passwd]" );
				System.err.println( "       kind - value is NON_PW or NEED_PW" );
				System.err.println( "       if the value of kind is NON_PW, passwd is not need." );
				System.exit(-1);
	        }
	        else if(kind.equals("NEED_PW") && arg.length != 3)
	        {
				setLog(getLogKeyData("PASSWDCHG_PARAMNUM")+":kind=" + kind + ":arg.length=" + arg.length,true);
				
	        	System.err.println( "usage: java PasswordChange kind user [passwd]" );
			    System.err.println( "       kind - value is NON_PW or NEED_PW" );
			    System.err.println( "       if the value of kind is NON_PW, passwd is not need." );
	        	System.exit(-1);
	        }
	        else if(kind.equals("NON_PW") && arg.length != 2)
	        {
				setLog(getLogKeyData("PASSWDCHG_PARAMNUM")+":kind=" + kind + ":arg.length=" + arg.length,true);
				
				System.err.println( "usage: java PasswordChange kind user [passwd]" );
	        	System.err.println( "       kind - value is NON_PW or NEED_PW" );
		        System.err.println( "       if the value of kind is NON_PW, passwd is not need." );
	        	System.exit(-1);
	        }
	        
	        user = arg[1];
	        if(kind.equals("NEED_PW")){
                pw = arg[2];
            }
	        
	        // The argument array passes the user name to passwd as one argument, without a shell.
	        // The passwd command is the setting PASSWD_COMMAND of setup.properties (words split at spaces), default /usr/bin/passwd.
	        String[] passwd = new WriteCommandLog(setupPropertyFile).getSetting("PASSWD_COMMAND", "/usr/bin/passwd").split(" ");
	        String[] cmd = java.util.Arrays.copyOf(passwd, passwd.length + 1);
	        cmd[passwd.length] = user;
	        Process process = Runtime.getRuntime().exec(cmd);
	        // Autoflush is on, so each println of the password reaches the child at once instead
	        // of waiting in the writer's buffer.
	        out = new java.io.PrintWriter(process.getOutputStream(), true);
	        in  = new java.io.DataInputStream(process.getInputStream());
	        err = new java.io.DataInputStream(process.getErrorStream());
	        
	        String strIn = null;
	        String strErr = null;
	              
	        // タイムアウト判定
	        int err_cnt = 0;
	        
	        // Each pass takes only the bytes already available, then tests prompt, success and
	        // refusal in that order; every way out of this loop is a System.exit call.
	        for(;;)
	        {
	        	strIn  = new String();
	            strErr = new String();
	        	
	            if(in.available() != 0)
	            {
	            	// Each byte is cast to a char on its own, so output is matched as single-byte
	            	// text against the plain ASCII phrases below.
	            	while(in.available() != 0)
	            	{
	            		strIn += String.valueOf((char)in.read());
	            	}
	            }
	            if(err.available() != 0)
	            {
	            	while(err.available() != 0)
	            	{
	            		strErr += String.valueOf((char)err.read());
	            	}
	            }
	            // A prompt is recognised on stderr only; the password is sent, the timeout count
	            // restarts and the next poll follows without a sleep. If the same poll also held
	            // the success text on stdout, that text is dropped.
	            if(strErr.indexOf("password:") != -1)
	            {
	            	strIn = new String();
	            	out.println(pw);
	            	err_cnt = 0;
	            	continue;
	            }
	            else if(strIn.indexOf("successfully") != -1)
	            {
					setLog(getLogKeyData("PASSWDCHG_SUCCESS"),false);
					setLog(getLogKeyData("PASSWDCHG_END"),false);
	            	out.close();
					in.close();
					err.close();
	            	System.exit(0);
	            }
	            else if(strErr.indexOf("passwd: Only root can specify a user name.") != -1)
	            {
					setLog(getLogKeyData("PASSWDCHG_NOROOTNG"),true);
					setLog(getLogKeyData("PASSWDCHG_END"),false);
	            	out.close();
					in.close();
					err.close();
	            	System.exit(1);
	            }
	            // Counts polls since the last prompt; exit comes on the 51st, after 50 sleeps of
	            // 150 ms, so about 7.5 s with no prompt or result gives exit code 2.
	            err_cnt++;
	            if(50 < err_cnt)
	            {
					setLog(getLogKeyData("PASSWDCHG_TIMEOUTNG"),true);
					setLog(getLogKeyData("PASSWDCHG_END"),false);
	            	out.close();
					in.close();
					err.close();
	            	System.exit(2);
	            }
	        	Thread.sleep(150);
	        }
	        
	    }
	    catch(java.io.IOException ioex)
	    {
	    	// Exit codes: -1 bad arguments or missing property, 0 success, 1 non-root refusal, 2
	    	// timeout, 3 I/O failure, 4 interrupted sleep, 5 failure in the block below.
	    	ioex.printStackTrace();	
			setLog(getLogKeyData("PASSWDCHG_IONG"),true);
	    	setLog(getLogKeyData("PASSWDCHG_END"),false);
	    	System.exit(3);
	    }
	    catch(java.lang.InterruptedException intex)
	    {
	    	intex.printStackTrace();
			setLog(getLogKeyData("PASSWDCHG_INTERRUPTEDNG"),true);
			setLog(getLogKeyData("PASSWDCHG_END"),false);
	    	System.exit(4);
	    }
	    finally
	    {
	    	// Reached only when an unchecked exception leaves the try block, since every other
	    	// path ends in System.exit, which does not return.
	    	try
			{
	    		out.close();
				in.close();
				err.close();
				System.exit(0);
	    	}
			catch(Exception ex)
			{
				ex.printStackTrace();
				setLog(getLogKeyData("PASSWDCHG_EXCEPTIONNG"),true);
				setLog(getLogKeyData("PASSWDCHG_END"),false);
				System.exit(5);
			}
	    }
    }
	
	/**
	 * ログ定義の取得
	 */
	private static String getLogKeyData(String logkey)
	{
		String strRet = "";
		WriteCommandLog wrtCmdLog = new WriteCommandLog(setupPropertyFile);
		// Returns what WriteCommandLog.getLogKeyData gives for the SMX_LOGKEY group and logkey.
		strRet = wrtCmdLog.getLogKeyData("SMX_LOGKEY", logkey);
		return strRet;
	}
	
	/**
	 * ログの設定
	 */
	private static void setLog(String strLog,boolean errFlg)
	{
		WriteCommandLog wrtCmdLog = new WriteCommandLog(setupPropertyFile);
		java.util.List<String> loglist = new java.util.ArrayList<String>();
		loglist = new java.util.ArrayList<String>();
		// The one line goes to SMX_LOGFILE and SETUP_LOGFILE, and also to SETUP_ERR_LOGFILE when
		// errFlg is true.
		loglist.add(strLog);
		wrtCmdLog.writeLogForCommand("SMX_LOGFILE", loglist);
		wrtCmdLog.writeLogForCommand("SETUP_LOGFILE", loglist);
		if(errFlg){
			wrtCmdLog.writeLogForCommand("SETUP_ERR_LOGFILE", loglist);
		}
		loglist = null;
	}
	
}
