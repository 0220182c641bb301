/*
 * Sends one notification mail and exits with status 0 on success or 1 on any failure. The private
 * constructor loads three properties files, whose paths come from the JVM system properties
 * notice.properties, shared.properties and message.properties, and then reads the host.name system
 * property. main builds the body from the unusual.msg template with the host name put in. It then
 * passes that body to SendMail with the subject from the message file, the recipient from the
 * notice file and the sender from the shared file. Failures are reported as a single printed
 * message.
 */
package jp.co.caldabex.nanako.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.co.caldabex.framework.entity.SendMail;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

/**
 * AutoLogArchive SendMail実行
 * 
 */
public class AutoLogArchiveSendMail {
	//各種プロパティ
	private Properties noticeProps;
	private Properties sharedProps;
	private Properties archiveMsgProps;
	//HostName
	private String strHostName;
	//SendMail内容
	private StringBuffer sbMsg = new StringBuffer();

	/**
	 * Runs every loader before any other method can run, so createMessage and doSendMail always
	 * see loaded properties. A failure prints "Initialize Error!!" and rethrows, so main then
	 * prints the specific message as well.
	 */
	private AutoLogArchiveSendMail() throws Exception {
		try {
			getNoticeProperties();
			getSharedProperties();
			getArchiveMsgProperties();
			getHostName();
		} catch (Exception ex) {
			System.out.println("Initialize Error!!");
			throw ex;
		}
	}

	/**
	 * HostName取得
	 * <p>
	 * プロパティからHostName取得する
	 * 
	 * </p>
	 */
	private void getHostName() throws Exception {
		// If host.name is not set, strHostName is simply left null and no exception is raised; the
		// null then reaches the $host substitution in createMessage.
		try {
			//HostName取得
			strHostName  = System.getProperty("host.name");
		} catch (NullPointerException ex) {
			throw new Exception("HostName is null!!");
		} catch (IllegalArgumentException ex) {
			throw new Exception("HostName is empty!!");
		} catch (Exception ex) {
			throw ex;
		}
	}


	/**
	 * NoticeProperties値をプロパティファイルから取得する
	 */
	private void getNoticeProperties() throws Exception {
		// If notice.properties is not set, the path is null and new File(null) throws
		// NullPointerException, reported as "key is null". A missing file throws
		// FileNotFoundException, an IOException, reported as "read error".
		try {
			//NoticeLogProperties読み込み
			//JVM引数からnotice.propertiesパスを取得
			String strNoticePath = System.getProperty("notice.properties");
			
			InputStream is;
			is = new FileInputStream(new File(strNoticePath));
			if (is == null) {
				throw new Exception("Don't read NoticeLogProperties.");
			}
			
			noticeProps = new Properties();
			// Properties.load reads key=value lines from the byte stream as ISO 8859-1.
			noticeProps.load(is);
		} catch (IOException ex) {
			throw new Exception("NoticeLogProperties read error!!");
		} catch (NullPointerException ex) {
			throw new Exception("NoticeLogProperties key is null!!");
		} catch (IllegalArgumentException ex) {
			throw new Exception("NoticeLogProperties key is empty!!");
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * SharedProperties値をプロパティファイルから取得する
	 */
	private void getSharedProperties() throws Exception {
		// Same load pattern as getNoticeProperties, driven by the shared.properties system
		// property; only mail_from is read from the result.
		try {
			//SharedProperties読み込み
			//JVM引数からshared.propertiesパスを取得
			String strSharedPath = System.getProperty("shared.properties");
			InputStream is;
			is = new FileInputStream(new File(strSharedPath));
			if (is == null) {
				throw new Exception("Don't read SharedProperties.");
			}

			sharedProps = new Properties();
			sharedProps.load(is);
		} catch (IOException ex) {
			throw new Exception("SharedProperties read error!!");
		} catch (NullPointerException ex) {
			throw new Exception("SharedProperties key is null!!");
		} catch (IllegalArgumentException ex) {
			throw new Exception("SharedProperties key is empty!!");
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * ArchiveMsgProperties値をプロパティファイルから取得する
	 */
	private void getArchiveMsgProperties() throws Exception {
		// Same load pattern, driven by message.properties; the loaded file supplies the
		// unusual.msg body template and the subject.
		try {
			//ArchiveMsgProperties読み込み
			//JVM引数からmessage.propertiesパスを取得
			String strArchiveMsgPath;
			strArchiveMsgPath = System.getProperty("message.properties");
			InputStream is;
			is = new FileInputStream(new File(strArchiveMsgPath));
			if (is == null) {
				throw new Exception("Don't read LogArchiveMsgProperties.");
			}
			
			archiveMsgProps = new Properties();
			archiveMsgProps.load(is);
		} catch (IOException ex) {
			throw new Exception("LogArchiveMsgProperties read error!!");
		} catch (NullPointerException ex) {
			throw new Exception("LogArchiveMsgProperties key is null!!");
		} catch (IllegalArgumentException ex) {
			throw new Exception("LogArchiveMsgProperties key is empty!!");
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Utilities.substitute is given the unusual.msg template, the "$host" token and the host name.
	 * Its result is appended as one line. This must run before doSendMail, or the mail body is
	 * empty.
	 */
	private void createMessage() {
		//本文作成
		String strMsg;
		//プロパティからメッセージ文字列取得
		strMsg = (String) archiveMsgProps.get("unusual.msg");
		strMsg = Utilities.substitute(strMsg,"$host", strHostName);
		sbMsg.append(strMsg);
		sbMsg.append("\n");
	}

	private void doSendMail() throws Exception {
		try {
			// The keys are subject (message file), mail_address (notice file) and mail_from
			// (shared file). A CommonException is rethrown with its error code as a prefix, so
			// main prints "<code>:SendMail error!!".
			SendMail sendmail = SendMail.getInstance();
			//プロパティより件名、宛先、差出人を取得
			String strSubject = (String) archiveMsgProps.get("subject");
			String strTo = (String) noticeProps.get("mail_address");
			String strFrom = (String) sharedProps.get("mail_from");

			sendmail.doSendmail(strTo, strFrom, strSubject,	sbMsg.toString());
		} catch (CommonException comex) {
			throw new Exception(comex.getErrorCode() + ":SendMail error!!");
		}
	}


	/**
	 * SendMail実行
	 * <p>
	 * Mainメソッド
	 * </p>
	 * 
	 */
	public static void main(String[] args) {
		// The call order is fixed: construct (load settings), build the body, then send. Exit
		// status 0 means the mail was handed to SendMail; any exception prints a message and exits
		// 1.
		try {
			AutoLogArchiveSendMail asm = new AutoLogArchiveSendMail();
			asm.createMessage();
			asm.doSendMail();
			System.exit(0);
		} catch (ArrayIndexOutOfBoundsException ex) {
			System.out.println("Paramater empty!!");
			System.exit(1);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			System.exit(1);
		}
	}
}
