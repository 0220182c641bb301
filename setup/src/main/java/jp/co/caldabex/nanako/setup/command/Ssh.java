/*
 * Runs one command on a remote host over SSH with password login and passes the command's exit
 * status on as the process exit code. main stores the four arguments in static fields and calls
 * doProc. doProc connects with JSch, opens an exec channel, then polls once a second, logging and
 * printing output as it arrives until the channel closes. Connect failures are logged and
 * rethrown, and main turns any JSchException or IOException into exit code -1.
 */
package jp.co.caldabex.nanako.setup.command;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStream;

public class Ssh
{
	/** ホスト名格納変数 */
	private static String hostname = "";
	/** ユーザID格納変数 */
	private static String userid = "";
	/** パスワード格納変数 */
	private static String password = "";
	/** コマンド格納変数 */
	private static String strCommand = "";
	/** 設定ファイル-系格納変数 */
	private static String setupPropertyFile = "";
	
	/**
	 * Passed to JSch.setConfig, which sets JSch's static configuration for the whole process.
	 */
	private static java.util.Hashtable config = new java.util.Hashtable();
	
	/**
	 * Main
	 */
	public static void main(String[] arg)
	{
		setupPropertyFile = System.getProperty("setup.properties");
        
        if(setupPropertyFile == null){
        	System.err.println("[Ssh]setupPropertyFile is null.");
        	System.exit(-1);
        }
        
        if(arg.length != 4)
        {
			System.err.println("usage: java Ssh hostname userid passwd RemoteCommand");
			System.exit(-1);
        }
        
        try
        {
        	// doProc reads the static fields set below, not parameters, so they must be filled
        	// before it runs.
        	int ret;
        	//引数を変数へ代入
        	hostname	 = arg[0];
        	userid		 = arg[1];
        	password	 = arg[2];
        	strCommand	 = arg[3];
        	
        	//メイン処理を開始
        	Ssh cSsh = new Ssh();
        	ret = cSsh.doProc();
        	
        	// ret is the remote exit status from doProc; any non-zero value, including -1 when
        	// JSch has no status, is logged as an error end and becomes the exit code.
        	if(ret == 0)
        	{
        		//ログ正常End
        		setLog(getLogKeyData("SSH_END"),false);
        	}
        	else
        	{
        		//ログ異常End
        		setLog(getLogKeyData("SSH_ERROR_END"),true);
        	}
            System.exit(ret);
        } 
        catch(JSchException ex)
		{
			// These catches write nothing to the setup logs; a failed session connect was already
			// logged inside doProc before being rethrown.
			ex.printStackTrace();
			System.exit(-1);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			System.exit(-1);
		}	
	}
	
	
	/**
	 * メイン処理
	 */
	public int doProc() throws JSchException, IOException
	{
		int ret = 0;
		
		JSch jsch=new JSch();
		
		//ログStart
		setLog(getLogKeyData("SSH_START"),false);
		
		// With "ask" and promptYesNo always answering no, a host not already in the known_hosts
		// file is refused at connect.
		config.put("StrictHostKeyChecking", "ask");
		JSch.setConfig(config);
		
		// settings SSH_KNOWN_HOSTS and SSH_PORT of setup.properties, the appliance's values as defaults
		WriteCommandLog settings = new WriteCommandLog(setupPropertyFile);
		// The default path is the home of the local account with the same name as the remote user.
		String knownhost = settings.getSetting("SSH_KNOWN_HOSTS", "/home/"+ userid +"/.ssh/known_hosts");
		jsch.setKnownHosts(knownhost);
        Session session = jsch.getSession (userid, hostname, Integer.parseInt(settings.getSetting("SSH_PORT", "22")));
	
        UserInfo ui = new MyUserInfo(password);
        session.setUserInfo(ui);
        
        try
        {
                session.connect ();
        }
        catch(JSchException jse)
  	    {
			System.out.println(jse);
			setLog(getLogKeyData("SSH_CONNECT_ERROR"),true);
			setLog(getLogKeyData("SSH_ERROR_INDEX")+jse.getMessage(),true);
			setLog(getLogKeyData("SSH_ERROR_END"),true);
			// Rethrown so that main ends with exit code -1 after these log lines.
			throw jse;
  	    }
  	    
        ChannelExec channel=(ChannelExec)session.openChannel("exec");
        channel.setCommand(strCommand);
        
        InputStream in=channel.getInputStream();
        channel.connect();
        // session.setConnectEnd(): connectionの終了 in the patched jsch the product shipped; the
        // stock jsch ends its connect phase inside connect() and has no such call.

        setLog(getLogKeyData("SSH_COMMAND_EXEC")+strCommand,false);
        setLog(getLogKeyData("SSH_CHANNEL_CONNECT_ROOT")+hostname+",user="+userid,false);
        
        byte[] tmp=new byte[1024];
        
        // Output is drained before the closed check: while bytes are available, each read of up to
        // 1024 bytes is logged and printed and the loop repeats without sleeping. The exit status
        // is therefore read only once buffered output is gone. Text is decoded with the platform
        // default charset.
        while(true)
        { 
        	if(in.available()>0)
        	{
        		int i=in.read(tmp, 0, 1024);
        		if(i >= 0)
        		{
        			setLog(getLogKeyData("SSH_COMMAND_RESULT")+new String(tmp, 0, i),false);
        			
        			System.out.print(new String(tmp, 0, i));
        			continue;
        		}
        	}
            
        	if(channel.isClosed())
        	{
        		// Read only after the channel has closed, when the remote status is known.
        		ret = channel.getExitStatus();
        		
        		if(ret == 0)
        		{
        			setLog(getLogKeyData("SSH_COMMAND_SUCCEED"),false);
        		}
        		else
        		{
        			setLog(getLogKeyData("SSH_COMMAND_ERROR") + ret,true);
        		}
            
        		channel.disconnect();
        		session.disconnect();
        		break;
        	}
            
        	try
        	{
        		// One-second pause between idle polls; an interruption is ignored and polling goes
        		// on.
        		Thread.sleep(1000);
        	}
        	catch(Exception ee)
        	{
			
        	}
        }
        
        return ret;
	}
	
	/**
	 * Same behaviour as ScpTo.MyUserInfo: a fixed password, no to every yes/no question and no
	 * passphrase.
	 */
	public static class MyUserInfo implements UserInfo
	{
		String passwd;
	      
	    public MyUserInfo(String pass)
	    {
	    	passwd = pass;
	    }
	    
	    public String getPassword(){
	        return passwd;
	      }
	    public boolean promptYesNo(String question){
	        return false;
	      }
	    public String getPassphrase(){ return null; }
	    public boolean promptPassphrase(String message){ return true; }
	    public boolean promptPassword(String message) { return true; }
	    public void showMessage(String message) {
	        System.out.println("showMessage call");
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
		loglist.add(strLog);
		// Error lines also reach SETUP_ERR_LOGFILE, so they appear in three logs.
		wrtCmdLog.writeLogForCommand("SMX_LOGFILE", loglist);
		wrtCmdLog.writeLogForCommand("SETUP_LOGFILE", loglist);
		if(errFlg){
			wrtCmdLog.writeLogForCommand("SETUP_ERR_LOGFILE", loglist);
		}
		loglist = null;
	}

}
