/*
 * Sends one process-watch notice by mail. main passes an overall status and a comma-separated list
 * of name:state entries. init loads three properties files named by system properties, resolves
 * the host name and keeps the names of entries whose state is not "on". createMessage picks the
 * normal template when the status is "on" and the unusual one otherwise, then fills the $name,
 * $host and $status tokens. doSendMail mails the body with a subject chosen by the watch.type
 * system property.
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

public class WatchProcess {

    /**
     * "on" selects normal.msg; any other value selects unusual.msg.
     */
    String              strStatus;
    /**
     * Names of entries not marked ":on", one per line; this text fills the $status token.
     */
    StringBuffer        sbFullStatus = new StringBuffer();
    Properties          noticeProps;
    Properties          sharedProps;
    Properties          noticeMsgProps;

    String              strServerType;
    String              strHostName;

    StringBuffer        sbMsg = new StringBuffer();

    private WatchProcess(String status, String full_status)
            throws Exception {
        init(status, full_status);
    }

    /**
     * getServerName reads noticeProps, so notice properties must load before it; getStatusAnalyze
     * runs last and fills sbFullStatus before createMessage uses it.
     */
    private void init(String status, String full_status) throws Exception {
        try {
            getNoticeProperties();
            getNoticeMsgProperties();
            getSharedProperties();
            getServerName();
            strStatus = status;
            getStatusAnalyze(full_status);
        }
        catch (Exception ex) {
            System.out.println("Initialize Error!!");
            throw ex;
        }
    }

    private void createMessage() {
        String strMsg;
        if (strStatus.equals("on")) {
            strMsg = (String) noticeMsgProps.get("normal.msg");
        } 
        else {
            strMsg = (String) noticeMsgProps.get("unusual.msg");
        }

        // With server.name = db, the $name token is paired with the message-file value under
        // db.name, and $host with the notice-file value under key db.
        strMsg = Utilities.substitute(strMsg, "$name", (String) noticeMsgProps
                .get(strServerType + ".name"));
        strMsg = Utilities.substitute(strMsg, "$host", strHostName);
        // Example: full_status "java:off,cron:on" gives "java\n" for $status.
        strMsg = Utilities.substitute(strMsg, "$status", sbFullStatus.toString());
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
            // the subject null. An unset property throws NullPointerException out to main.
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
            // Only CommonException is wrapped with its error code; other exceptions pass through.
            throw new Exception(comex.getErrorCode() + ":SendMail error!!");
        }
    }

    /**
     * Runs of commas count as one delimiter, and tokens are not trimmed. A kept token with no
     * colon makes substring(0, -1) throw StringIndexOutOfBoundsException, which stops init.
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
                throw new Exception("Don't read NoticeProperties.");
            }
            noticeProps = new Properties();
            noticeProps.load(is);
        }
        catch (IOException ex) {
            throw new Exception("NoticeProperties read error!!");
        }
        catch (NullPointerException ex) {
            throw new Exception("NoticeProperties key is null!!");
        }
        catch (IllegalArgumentException ex) {
            throw new Exception("NoticeProperties key is empty!!");
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Same mapping for the shared.properties file; only mail_from is read from it.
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
     * Same mapping for the message.properties file, which supplies templates and the per-server
     * name keys.
     */
    private void getNoticeMsgProperties() throws Exception {
        try {
            String strNoticeMsgPath = System.getProperty("message.properties");
            InputStream is = new FileInputStream(new File(strNoticeMsgPath));

            if (is == null) {
                throw new Exception("Don't read NoticeMsgProperties.");
            }
            noticeMsgProps = new Properties();
            noticeMsgProps.load(is);
        }
        catch (IOException ex) {
            throw new Exception("NoticeMsgProperties read error!!");
        }
        catch (NullPointerException ex) {
            throw new Exception("NoticeMsgProperties key is null!!");
        }
        catch (IllegalArgumentException ex) {
            throw new Exception("NoticeMsgProperties key is empty!!");
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * An unset server.name makes Properties.get(null) throw NullPointerException; a key that is
     * absent from the file leaves strHostName null.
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
            
            // Fewer than two arguments print "Paramater empty!!"; every error path exits with
            // status 0.
            WatchProcess wp = new WatchProcess(args[0], args[1]);
            wp.doWatch();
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
