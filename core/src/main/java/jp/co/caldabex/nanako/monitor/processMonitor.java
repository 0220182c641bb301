/*
 * Checks, once per run, that processes listed in a properties file are running, and for each one
 * that is missing, sends a mail and launches its restart command. main parses the flags, then
 * readProperty fills the shared mail settings and builds one MonitorTable per numbered entry.
 * checkAndMail then handles each entry in order. It asks getpid, which scans ps output gathered
 * through execute, and on a miss calls mailto and then execute_no_wait.
 */
package jp.co.caldabex.nanako.monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class processMonitor {

    /**
     * Holds one numbered entry; readProperty overwrites all three fields, so a key absent from the
     * file leaves that field null.
     */
    class MonitorTable {
        public String pattern;            // 監視プロセスパターン
        public String mail_content;      // 異常検出時メール内容
        public String restart_cmd;         // プロセス再開時コマンド
        public MonitorTable(){
            pattern = "";
            mail_content = "";
            restart_cmd   = "";
        }
        public void set(String pattern, String mail_content, String restart_cmd){
            this.pattern   = pattern;
            this.mail_content = mail_content;
            this.restart_cmd   = restart_cmd;
        }
    }

    /**
     * Filled by readProperty and used for every entry, unlike the per-entry mail content.
     */
    String mail_subject;
    String mail_to;
    
  /**
   * Set by -d; makes getpid print each ps line it scans.
   */
  static boolean isdebug;

  /**
   * Runs the command without a shell and returns its standard output, one element per line, after
   * waiting for the process to exit.
   */
  static String[] execute(String command){
        String[] result = new String[1];
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(command);
            proc.getErrorStream();
            InputStream stdout = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(stdout);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            int count = 0;
            Vector v = new Vector();
            while ( (line = br.readLine()) != null ){
                count++;
                v.add(line);
                line = new String();
            }
            result = new String[count];
            for (int i=0; i<count; i++){
                result[i] = (String)v.elementAt(i);
            }
            int exitVal = proc.waitFor();
            System.out.println("Process exitValue: " + exitVal);
            System.out.println("");
        } catch (Throwable t)  {
            t.printStackTrace();
        }
        return result;
    }

  /**
   * Returns the PID from the first ps line whose text after the PPID column contains the pattern
   * as a plain substring, or 0 when nothing matches. For the line "412 1 /usr/sbin/sshd -D sshd"
   * and pattern "sshd", the result is 412.
   */
  static int getpid(String pattern){
    String[] result;
    result = execute("ps -e -o pid,ppid,args,fname");
    for (int i=0; i<result.length; i++){
      if(isdebug)
        System.out.println( "i = "+i+" "+result[i] );
      StringTokenizer st = new StringTokenizer( result[i] );

      String pid = st.nextToken();
      st.nextToken();
      // The rest of the line (all of args plus fname) is compared, so a pattern that matches
      // later arguments is found.
      String args = st.nextToken("");
      if( args.indexOf(pattern)>=0 ){
      System.out.println("getpid:match found");
        return (new Integer(pid)).intValue();
      }
    } // for
    return 0;
  }

  /**
   * Splits the command on whitespace only, so quotes are not honoured: "sh -c 'a b'" becomes four
   * arguments. Output and errors go to /dev/null, and the process is started without waiting for
   * it.
   */
  static void execute_no_wait(String command){
        String[] result = new String[1];
        try {
            Runtime rt = Runtime.getRuntime();
            StringTokenizer st = new StringTokenizer(command);
            String[] cmdarray = new String[st.countTokens()];
            for (int i=0; st.hasMoreTokens(); i++){
                cmdarray[i] = st.nextToken();
            }
            ProcessBuilder pb = new ProcessBuilder(cmdarray);
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File("/dev/null"));
            pb.start();
        } catch (Throwable t)  {
            t.printStackTrace();
        }
    }

  /**
   * Writes a Subject header line and then the content to the standard input of mail. Closing the
   * writer ends that input, so the mail command can finish before waitFor returns.
   */
  static void mailto(String to, String subject, String content){
        String[] result = new String[1];
    System.out.println("mailing to " + to);
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec("mail " + to);
            OutputStream stdin = proc.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(stdin);
            osw.write( "Subject: "+subject+"\n" );
            osw.write( content );
            osw.close();
            int exitVal = proc.waitFor();
            System.out.println("Process exitValue: " + exitVal);
            System.out.println("");
        } catch (Throwable t)  {
            t.printStackTrace();
        }
    }

  /**
   * The mail is sent before the restart is launched, and nothing checks afterwards whether the
   * restart succeeded.
   */
  void checkAndMail(String pattern, String to, String subject, String content, String restartcmd){
    int pid = getpid(pattern);
    System.out.println("pid is " + pid);
    if( pid==0 ){
      System.out.println( pattern + " not found\n" );
      mailto( to, subject, content );
      execute_no_wait( restartcmd );
    }
  }

  public MonitorTable[] readProperty(String propfile){
    Properties p = new Properties();

    try {
      p.load(new FileInputStream(propfile));
    }
    catch( Exception e ){
      // A load failure is only printed; the properties stay empty, n stays 0 and no entry is
      // checked.
      System.out.println("error at load: "+e.getMessage() );
    }

    mail_subject = p.getProperty("monitor.mail.subject" );
    mail_to       = p.getProperty("monitor.mail.to" );
    // Counts monitor.pattern.0, .1 and so on up to the first missing index, capped at 100. With
    // keys 0, 1 and 3 present, n is 2 and entry 3 is ignored.
    int n = 0;
    while( n<100 && p.getProperty( "monitor.pattern."+n )!=null ){
      System.out.println("mon["+n+"].pattern = " + p.getProperty( "monitor.pattern."+n ));
      n++;
    }
    System.out.println("number of monitor statement is " + n);

    MonitorTable []mon = new MonitorTable[n];
    for(int i=0; i<n; i++ ){
       mon[i] = new MonitorTable();
    }
    System.out.println("mon="+mon);
    System.out.println("mon.length="+mon.length);
    for(int i=0; i<n; i++ ){
      System.out.println("i = " + i);
      mon[i].set( p.getProperty( "monitor.pattern."+i ), p.getProperty( "monitor.mail.content."+i ), p.getProperty( "monitor.restartcmd."+i ) );
      System.out.println("mon["+i+"]"+mon[i]);
    }
    return mon;
  }   
    
    public static void main(String[] arg) {
        String propfile = null;
        processMonitor p = new processMonitor();        

        // Each branch advances i itself; -prop also consumes the next argument as the file name.
        for (int i=0; i<arg.length; ){
            if (arg[i].equals("-d")){
                isdebug = true;
                i++;
            }
            else if (arg[i].equals("-props") || arg[i].equals("-prop")){
                i++;
                propfile = arg[i++];
            }
			else {
				System.err.println("illegal arg: " + arg[i]);
				System.err.println("usage: java procmonitor -prop propertyfile");
				System.exit(1);
			}
        }

		// Also rejects a lone -d, which parses without error but gives no file.
		if( arg.length<2 ){
			System.err.println("usage: java procmonitor -prop propertyfile");
			System.exit(1);
		}
		
        MonitorTable[] mon = p.readProperty( propfile );

        for(int i=0; i<mon.length; i++ ){
            p.checkAndMail( mon[i].pattern, p.mail_to, p.mail_subject, mon[i].mail_content, mon[i].restart_cmd);
        }
    }
}
