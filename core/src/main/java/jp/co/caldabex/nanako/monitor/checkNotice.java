/*
 * Reads notice settings from a properties file given on the command line and prints a marker when
 * notices are enabled. Static helpers run shell commands: execute collects standard output lines,
 * getpid scans ps output for a pattern, execute_no_wait starts a command without waiting, and
 * mailto pipes a subject line and body into the mail command. main parses the flags, then calls
 * readProperty before checkAndMail, which reads the fields it set.
 */
package jp.co.caldabex.nanako.monitor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class checkNotice {

	/**
	 * Set by the -d flag; makes getpid print every ps line it scans.
	 */
	static boolean isdebug = false;

	/**
	 * Set by readProperty from notice.enable, notice.cycle, notice.mail.subject and
	 * notice.mail.to; a missing key leaves the field null.
	 */
	String enable;
	String cycle;
	String mail_subject;
	String mail_to;

	// Execute command
	static String[] execute(String command)
	{
		// Reads standard output to the end before waitFor, so output is drained first. If anything
		// throws before result is reassigned, the initial one-element array with a null entry is
		// returned.
		String[] result = new String[1];
		try {
			Runtime rt = Runtime.getRuntime();

			Process proc = rt.exec(command);
			proc.getErrorStream();
			InputStream stdout = proc.getInputStream();

			InputStreamReader isr = new InputStreamReader(stdout);
			BufferedReader br = new BufferedReader(isr);
			int count = 0;
			String line = null;
			Vector v = new Vector();
			while ((line = br.readLine()) != null) {
				count ++;
				String s = line;
				v.add(s);
				line = new String();
			}
			
			result = new String[count];
			for(int i=0; i<count; i++) {
				result[i] = (String)v.elementAt(i);
			}
			int exitVal = proc.waitFor();
			System.out.println("Process exitValue: " + exitVal);
			System.out.println("");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	static int getpid(String pattern)
	{
		String command;
		// Only the third whitespace-separated token is matched, so from the args column just the
		// first word is compared. Returns the pid on the first matching line, or 0 when none
		// matches. A line with fewer than four tokens throws NoSuchElementException.
		command = "ps -e -o pid,ppid,args,fname";
		String[] result = execute(command);
		for(int i=0; i<result.length; i++) {
			if (isdebug) System.out.println("i = " + i + " " + result[i]);
			StringTokenizer st = new StringTokenizer(result[i]);
			String pid = st.nextToken();
			st.nextToken();
			String args = st.nextToken();
			st.nextToken();
			if (args.indexOf(pattern) >= 0) {
				System.out.println("getpid:match found");
				return (new Integer(pid)).intValue();
			}
		}
		return 0;
	}

	static void execute_no_wait(String command)
	{
		String[] result = new String[1];
		try {
			Runtime rt = Runtime.getRuntime();

			// Starts the process and returns at once, without reading its output or waiting for it
			// to end.
			rt.exec(command);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	// Send mail through the mail command
	static void mailto(String to, String subject, String content)
	{
		String[] result = new String[1];
		System.out.println("mailing to " + to);
		try {
			Runtime rt = Runtime.getRuntime();

			// The recipient becomes a command argument. Closing the writer ends the mail command's
			// input, so waitFor can return.
			Process proc = rt.exec("mail " + to);
			OutputStream stdin = proc.getOutputStream();

			OutputStreamWriter osw = new OutputStreamWriter(stdin);
			osw.write("Subject: " + subject + "\n");
			osw.write(content);
			osw.close();
			int exitVal = proc.waitFor();
			System.out.println("Process exitValue: " + exitVal);
			System.out.println("");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	void checkAndMail() {
		// A missing notice.enable leaves enable null, and equals then throws NullPointerException;
		// only "1" prints the marker.
		if (enable.equals("1")) {
			System.out.println("checkAndMail");
			if (cycle.equals("everyday")) {
			}
		}
	}

	public void readProperty(String propfile) {
		Properties p = new Properties();
		try {
			// A load failure is only printed, so the fields below stay null when the file is
			// missing or unreadable.
			p.load(new FileInputStream(propfile));
		} catch (Exception e) {
			System.out.println("error at load: " + e.getMessage());
		}

		enable = p.getProperty("notice.enable");
		cycle = p.getProperty("notice.cycle");
		mail_subject = p.getProperty("notice.mail.subject");
		mail_to = p.getProperty("notice.mail.to");
	}

	public static void main(String[] arg) {
		String propfile = null;
		checkNotice p = new checkNotice();

		// "-prop" or "-props" takes the next argument as the file path; if it is the last
		// argument, arg[i] throws ArrayIndexOutOfBoundsException. Any other unknown argument exits
		// with status 1.
		for(int i=0; i<arg.length; i++) {
			if (arg[i].equals("-d")) isdebug = true;
			else if (arg[i].equals("-props") || arg[i].equals("-prop")) {
				i++; propfile = arg[i];
			} else {
				System.err.println("illegal arg: " + arg[i]);
				System.err.println("usage: java procmonitor -prop propertyfile");
				System.exit(1);
			}
		}
		// Checked after parsing, so "-d" alone exits with the usage text, while "-d -prop f"
		// passes.
		if (arg.length < 2) {
			System.err.println("usage: java procmonitor -prop propertyfile");
			System.exit(1);
		}
		// read setting file
		p.readProperty(propfile);
		p.checkAndMail();
	}
}
