/*
 * Copies one local file to a remote host over SSH by driving the remote scp in receive mode
 * through a JSch exec channel. main splits the user@host:path argument and logs in with the given
 * password, checking the host against a known_hosts file. It then sends a header line, the file
 * bytes and a closing zero byte, and after each step reads a one-byte reply with checkAck. Every
 * outcome ends the process through System.exit, with a distinct code for each failing step, and
 * each step is logged through the shared property path.
 */
package jp.co.caldabex.nanako.setup.command;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScpTo 
{
	/** 設定ファイル-系格納変数 */
	private static String setupPropertyFile = "";
	
	/**
	 * Main
	 */
	public static void main(String[] arg)
	{
		FileInputStream fis = null;
        // getLogKeyData and setLog both read this path, so it must be set before the first log
        // call.
        setupPropertyFile = System.getProperty("setup.properties");
        
        if(setupPropertyFile == null){
        	System.err.println("[ScpTo]setupPropertyFile is null.");
        	System.exit(-1);
        }
        
        if(arg.length != 3)
        {
          System.err.println("usage: java ScpTo file1 user@remotehost:file2 passwd");
          System.exit(-1);
        }

        try
        {     
          setLog(getLogKeyData("SCPTO_START"),false);
          String lfile = arg[0];
          // Splits at the first '@' and then the first ':'; "u@h:/tmp/a.txt" gives user "u", host
          // "h" and rfile "/tmp/a.txt". A missing '@' or ':' makes substring throw, which ends in
          // exit code 6.
          String user  = arg[1].substring(0, arg[1].indexOf('@'));
          arg[1] = arg[1].substring(arg[1].indexOf('@')+1);
          String host  = arg[1].substring(0, arg[1].indexOf(':'));
          String rfile = arg[1].substring(arg[1].indexOf(':')+1);
          String pass = arg[2];
          
          JSch jsch=new JSch();
          java.util.Hashtable config = new java.util.Hashtable();
          // JSch.setConfig changes JSch's static configuration for the whole process; with "ask",
          // an unknown host key goes to MyUserInfo.promptYesNo, which answers no, so the connect
          // fails unless the host is already known.
          config.put("StrictHostKeyChecking", "ask");
          JSch.setConfig(config);
          
          // The path is built from the remote user name, so the known_hosts under /home of the
          // local account with that name is used.
          // settings SSH_KNOWN_HOSTS and SSH_PORT of setup.properties, the appliance's values as defaults
          WriteCommandLog settings = new WriteCommandLog(setupPropertyFile);
          String knownhost = settings.getSetting("SSH_KNOWN_HOSTS", "/home/"+user+"/.ssh/known_hosts");
          jsch.setKnownHosts(knownhost);
          // SSH_PORT must parse as an int; a non-numeric value throws NumberFormatException, which
          // ends in exit code 6.
          Session session=jsch.getSession(user, host, Integer.parseInt(settings.getSetting("SSH_PORT", "22")));

          UserInfo ui = new MyUserInfo(pass);
          session.setUserInfo(ui);
          try
          {
        	  	session.connect();
          }
          catch(JSchException jse)
          {
				// Exit code 1 covers a failed session connect, such as a rejected host key or
				// password.
				System.out.println(jse);
				setLog(getLogKeyData("SCPTO_SESSION_CONNECT_ERROR"),true);
				setLog(getLogKeyData("SCPTO_ERROR_INDEX")+jse.getMessage(),true);
				setLog(getLogKeyData("SCPTO_ERROR_END"),true);
				
				try
				{
					if ( fis != null )
					  fis.close();
				}
				catch(Exception ee)
				{
					
				}
				System.exit(1);
          }

          // "-t" runs the remote scp as the receiving end of the scp protocol, reading header and
          // data from the channel's stdin; rfile is placed into the remote command line as given.
          String command="scp -p -t "+rfile;
          System.out.println(command);
          Channel channel=session.openChannel("exec");
          ((ChannelExec)channel).setCommand(command);

          // get I/O streams for remote scp
          OutputStream out=channel.getOutputStream();
          InputStream in=channel.getInputStream();

          try
          {
        	  channel.connect();
          }
          catch(JSchException jse)
          {
				System.out.println(jse);
				setLog(getLogKeyData("SCPTO_CHANNEL_CONNECT_ERROR"),true);
				setLog(getLogKeyData("SCPTO_ERROR_INDEX")+jse.getMessage(),true);
				setLog(getLogKeyData("SCPTO_ERROR_END"),true);
				
				try
				{
					if ( fis != null )
					  fis.close();
				}
				catch(Exception ee)
				{
					
				}
				System.exit(1);
          }
          setLog(getLogKeyData("SCPTO_CHANNEL_CONNECT_ROOT")+host+",user="+user,false);
          
          // The remote scp sends one zero byte when it is ready; any other reply ends with exit
          // code 1.
          if(checkAck(in)!=0)
          {
			setLog(getLogKeyData("SCPTO_CHANNEL_CONNECT_ERROR"),true);
			setLog(getLogKeyData("SCPTO_ERROR_END"),true);
        	System.exit(1);
          }

          // send "C0644 filesize filename", where filename should not include '/'
          long filesize=(new File(lfile)).length();
          // The header is "C", the fixed mode 0644, the size and the bare name: a 120-byte
          // "/var/tmp/a.txt" gives "C0644 120 a.txt\n". File.length gives 0 for a missing file,
          // and opening it below then throws, ending in exit code 6.
          command="C0644 "+filesize+" ";
          if(lfile.lastIndexOf('/')>0){
            command+=lfile.substring(lfile.lastIndexOf('/')+1);
          }
          else{
            command+=lfile;
          }
          setLog(getLogKeyData("SCPTO_COMMAND_ROOT"),false);
          command+="\n";
          out.write(command.getBytes()); out.flush();
          if(checkAck(in)!=0)
          {
			setLog(getLogKeyData("SCPTO_COMMAND_ERROR"),true);
			setLog(getLogKeyData("SCPTO_ERROR_END"),true);
        	System.exit(2);
          }

          // send a content of lfile
          fis=new FileInputStream(lfile);
          // Copies 1024-byte chunks until read returns -1 at end of file; the remote side expects
          // exactly the byte count named in the header.
          byte[] buf=new byte[1024];
          while(true)
          {
            int len=fis.read(buf, 0, buf.length);
            if(len<=0) break;
            out.write(buf, 0, len); out.flush();
          }
          fis.close();
          fis=null;
          
          // send '\0'
          buf[0]=0; out.write(buf, 0, 1); out.flush();
          // The zero byte written above ends the file data; this reads the remote scp's final
          // reply, and a failure gives exit code 3.
          if(checkAck(in)!=0)
          {
			setLog(getLogKeyData("SCPTO_CLOSE_ERROR"),true);
			setLog(getLogKeyData("SCPTO_ERROR_END"),true);
        	System.exit(3);
          }

          session.disconnect();
          setLog(getLogKeyData("SCPTO_END"),false);
          System.exit(0);
        }
        catch(JSchException e)
        {
			// Exit code 5 covers JSch failures outside the two guarded connect calls, such as
			// openChannel.
			System.out.println(e);
			setLog(getLogKeyData("SCPTO_ERROR_INDEX")+e.getMessage(),true);
			setLog(getLogKeyData("SCPTO_ERROR_END"),true);
        
			try
			{
				if ( fis != null )
				  fis.close();
			}
			catch(Exception ee)
			{
				
			}
			System.exit(5);
        }
        catch(Exception e)
        {
			// Any other exception ends with exit code 6 and is logged with literal text instead of
			// log keys.
			System.out.println(e);
			setLog("[ScpTo]"+e.getMessage(),true);
			setLog("---------- ScpTo Error End ----------",true);
        	
			try
			{
				if ( fis != null )
					fis.close();
			}
			catch(Exception ee)
			{
			
			}
			System.exit(6);
        }
  }

  /**
   * Reads the one-byte scp reply: 0 is success and -1 is end of stream, while 1 (error) and 2
   * (fatal) are followed by a message up to a newline, which is logged. The byte is returned as
   * is, so callers treat any non-zero value as failure.
   */
  static int checkAck(InputStream in) throws IOException
  {
    int b=in.read();
    // b may be 0 for success,
    //          1 for error,
    //          2 for fatal error,
    //          -1
    if(b==0) return b;
    if(b==-1) return b;

    if(b==1 || b==2)
    {
      StringBuffer sb=new StringBuffer();
      int c;
      do {
		c=in.read();
		sb.append((char)c);
      }
      while(c!='\n');
      if(b==1){ // error
      	setLog(getLogKeyData("SCPTO_ERROR_INDEX")+sb.toString(),true);
      }
      if(b==2){ // fatal error
      	setLog(getLogKeyData("SCPTO_ERROR_INDEX")+sb.toString(),true);
      }
    }
    return b;
  }

  /**
   * Answers JSch's prompts without user input: it returns the fixed password, declines every
   * yes/no question such as accepting a new host key, returns no passphrase and prints a fixed
   * line for any message.
   */
  public static class MyUserInfo implements UserInfo{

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
    /**
     * Returning true lets JSch go on and fetch the password through getPassword.
     */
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
		// Returns what WriteCommandLog.getLogKeyData gives for the SMX_LOGKEY group and logkey,
		// using a new WriteCommandLog each call.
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
		// The line goes to SMX_LOGFILE and SETUP_LOGFILE, and also to SETUP_ERR_LOGFILE when
		// errFlg is true.
		wrtCmdLog.writeLogForCommand("SMX_LOGFILE", loglist);
		wrtCmdLog.writeLogForCommand("SETUP_LOGFILE", loglist);
		if(errFlg){
			wrtCmdLog.writeLogForCommand("SETUP_ERR_LOGFILE", loglist);
		}
		loglist = null;
	}
  
}
