/*
 * Sends one log-watch notice by mail. main takes two arguments and stores the first as the status
 * word. init loads the three properties files named by system properties and resolves the host
 * name. doWatch then picks a normal or unusual template depending on whether the status is "safe",
 * fills its $name and $host tokens, and mails the result. Every step reads instance fields that
 * init filled first.
 */
package jp.co.caldabex.nanako.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.co.caldabex.framework.entity.SendMail;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

public class WatchLog {

    /**
     * "safe" selects normal.msg; any other value, including a different letter case, selects
     * unusual.msg.
     */
    String              strStatus;
    StringBuffer        sbFullStatus = new StringBuffer();
    /**
     * Holds the host name keyed by server type, both mail titles and the recipient address.
     */
    Properties          noticeProps;
    Properties          sharedProps;
    Properties          noticeMsgProps;

    String              strServerType;
    String              strHostName;

    /**
     * Holds the single filled template plus a newline; this is the whole mail body.
     */
    StringBuffer        sbMsg = new StringBuffer();

    private WatchLog(String status, String full_status)
            throws Exception {
        init(status, full_status);
    }

    /**
     * getServerName reads noticeProps, so notice properties must load first; errors print a marker
     * and are rethrown to main.
     */
    private void init(String status, String full_status) throws Exception {
        try {
            getNoticeProperties();
            getSharedProperties();
            getNoticeMsgProperties();
            getServerName();
            strStatus = status;
        }
        catch (Exception ex) {
            System.out.println("Initialize Error!!");
            throw ex;
        }
    }

    private void createMessage() {
        String strMsg;

        if (strStatus.equals("safe")) {
            strMsg = (String) noticeMsgProps.get("normal.msg");
        } 
        else {
            strMsg = (String) noticeMsgProps.get("unusual.msg");
        }
        // With server.name = web, the $name token is paired with the message-file value under key
        // web.name, and $host with the notice-file value under key web.
        strMsg = Utilities.substitute(strMsg, "$name", (String) noticeMsgProps
                .get(strServerType + ".name"));
        strMsg = Utilities.substitute(strMsg, "$host", strHostName);
        sbMsg.append(strMsg);
        sbMsg.append("\n");

    }

    private void doWatch() throws Exception {
        createMessage();
        doSendMail();
    }

    private void doSendMail() throws Exception {
        try {
            SendMail sendmail = SendMail.getInstance();
            // "normal" picks notice_title and "unusual" picks alert_title; any other value leaves
            // the subject null. An unset property throws NullPointerException up to main.
            String watch_type = System.getProperty("watch.type");
            String strSubject = null;
            if (watch_type.equals("normal")) {
                strSubject = (String) noticeProps.get("notice_title");
            } 
            else if (watch_type.equals("unusual")) {
                strSubject = (String) noticeProps.get("alert_title");
            }
            String strTo = (String) noticeProps.get("mail_address");
            String strFrom = (String) sharedProps.get("mail_from");

            sendmail.doSendmail(strTo, strFrom, strSubject, sbMsg.toString());
        }
        catch (CommonException comex) {
            throw new Exception(comex.getErrorCode() + ":SendMail error!!");
        }
    }

    /**
     * Skips tokens ending in ":on" and keeps the text before the first colon of the others.
     * Example: "httpd:on,sshd:off" gives "sshd\n". A kept token with no colon makes substring(0,
     * -1) throw StringIndexOutOfBoundsException.
     */
    private void getStatusAnalyze(String full_status) {
        StringTokenizer tknStatus = new StringTokenizer(full_status, ",");
        while (tknStatus.hasMoreTokens()) {
            String strTmp = tknStatus.nextToken();
            
            // 対象外判定（空文字・:onで終わっている）
            if (strTmp.equals("") || strTmp.endsWith(":on")) {
            }
            else {
                // 対象ステータス
                sbFullStatus.append(strTmp.substring(0, strTmp.indexOf(':')));
                sbFullStatus.append("\n");
            }
        }
    }

    private void getNoticeProperties() throws Exception {
        try {
            String strNoticePath = System.getProperty("notice.properties");
            InputStream is = new FileInputStream(new File(strNoticePath));

            if (is == null) {
                throw new Exception("Don't read NoticeLogProperties.");
            }
            noticeProps = new Properties();
            noticeProps.load(is);
        }
        catch (IOException ex) {
            throw new Exception("NoticeLogProperties read error!!");
        }
        catch (NullPointerException ex) {
            throw new Exception("NoticeLogProperties key is null!!");
        }
        catch (IllegalArgumentException ex) {
            throw new Exception("NoticeLogProperties key is empty!!");
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Same mapping for the file named by shared.properties; only mail_from is read from it.
     */
    private void getSharedProperties() throws Exception {
        try {
            String strSharedPath = System.getProperty("shared.properties");
            InputStream is = new FileInputStream(new File(strSharedPath));

            if (is == null) {
                throw new Exception("Don't read SharedProperties.");
            }
            sharedProps = new Properties();
            sharedProps.load(is);
        }
        catch (IOException ex) {
            throw new Exception("SharedProperties read error!!");
        }
        catch (NullPointerException ex) {
            throw new Exception("SharedProperties key is null!!");
        }
        catch (IllegalArgumentException ex) {
            throw new Exception("SharedProperties key is empty!!");
        }
        catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Same mapping for the file named by message.properties, which supplies the templates and the
     * per-server name keys.
     */
    private void getNoticeMsgProperties() throws Exception {
        try {
            String strNoticeMsgPath = System.getProperty("message.properties");
            InputStream is = new FileInputStream(new File(strNoticeMsgPath));

            if (is == null) {
                throw new Exception("Don't read NoticeLogMsgProperties.");
            }
            noticeMsgProps = new Properties();
            noticeMsgProps.load(is);
        }
        catch (IOException ex) {
            throw new Exception("NoticeLogMsgProperties read error!!");
        }
        catch (NullPointerException ex) {
            throw new Exception("NoticeLogMsgProperties key is null!!");
        }
        catch (IllegalArgumentException ex) {
            throw new Exception("NoticeLogMsgProperties key is empty!!");
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * An unset server.name makes Properties.get(null) throw NullPointerException, reported as
     * "ServerName is null!!".
     */
    private void getServerName() throws Exception {
        try {
            strServerType = System.getProperty("server.name");
            strHostName = (String) noticeProps.get(strServerType);
        }
        catch (NullPointerException ex) {
            throw new Exception("ServerName is null!!");
        }
        catch (IllegalArgumentException ex) {
            throw new Exception("ServerName is empty!!");
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    public static void main(String args[]) {
        try {
            // Each argument is echoed before use; fewer than two arguments end in "Paramater
            // empty!!" and exit status 0.
            for (int i = 0; i < args.length; ++i) {
                System.out.println("args[" + i + "]:" + args[i]);
            }
            WatchLog wl = new WatchLog(args[0], args[1]);
            wl.doWatch();
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            System.out.println("Paramater empty!!");
            System.exit(0);
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
            System.exit(0);
        }
    }
}
