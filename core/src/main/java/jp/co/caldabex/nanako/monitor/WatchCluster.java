/*
 * Builds one cluster-status notice and mails it. main passes four arguments: a cluster status
 * code, a data-sync status code and two comma-separated detail lists. init loads three properties
 * files whose paths come from system properties and resolves the host name and two section labels.
 * It also filters the detail lists into newline-separated buffers. doWatch then formats the
 * message body into sbMsg and hands it to SendMail, so every step reads instance fields that init
 * filled first.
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

public class WatchCluster {

    /**
     * Cluster status code from args[0]; createMessage maps "0", "1", "2", "3", "4" and "9" to
     * templates, and any value other than "0" also adds the detail section.
     */
    String              strStatus;
    /**
     * Data-sync status code from args[1]; only "0", "2" and "9" have templates, so any other value
     * gives an empty line in the message.
     */
    String              strDataStatus;

    /**
     * Entries kept from args[2] after filtering, each ending in a newline; printed under the AUTH1
     * label.
     */
    StringBuffer        sbFullStatus = new StringBuffer();
    /**
     * Entries kept from args[3] after filtering, each ending in a newline; printed under the AUTH2
     * label.
     */
    StringBuffer        sbFullDataStatus = new StringBuffer();
    
    /**
     * Loaded from the file named by the notice.properties system property; holds the host name
     * keyed by server type, the AUTH1 and AUTH2 labels, both mail titles and the recipient.
     */
    Properties          noticeProps;
    /**
     * Only the mail_from key is read from this set.
     */
    Properties          sharedProps;
    /**
     * Message templates keyed like host_info.msg or mode_fail.msg.
     */
    Properties          noticeMsgProps;

    /**
     * Value of the server.name system property, used as the key for the host name in noticeProps.
     */
    String              strServerType;
    String              strHostName;

    String              strAuth1Name;
    String              strAuth2Name;

    /**
     * Body built up by createMessage and sent unchanged by doSendMail.
     */
    StringBuffer        sbMsg = new StringBuffer();

    private WatchCluster(String status, String data_status, String full_status, String full_data_status)
            throws Exception {
        init(status, data_status, full_status, full_data_status);
    }
    
    /**
     * getServerName reads noticeProps, so getNoticeProperties must run before it; any failure
     * prints a marker line and is rethrown so main reports its message.
     */
    private void init(String status, String data_status, String full_status, String full_data_status)
    throws Exception {
        try {
            getNoticeProperties();
            getSharedProperties();
            getNoticeMsgProperties();
            getServerName();

            strStatus = status;
            strDataStatus = data_status;
            getStatusAnalyze(full_status, full_data_status);
        }
        catch (Exception ex) {
            System.out.println("Initialize Error!!");
            throw ex;
        }
    }

    private void getNoticeProperties() throws Exception {
        try {
            String strNoticePath = System.getProperty("notice.properties");
            InputStream is = new FileInputStream(new File(strNoticePath));

            if (is == null) {
                throw new Exception("Don't read NoticeClusterProperties.");
            }
            noticeProps = new Properties();
            noticeProps.load(is);
        }
        catch (IOException ex) {
            throw new Exception("NoticeClusterProperties read error!!");
        } 
        catch (NullPointerException ex) {
            throw new Exception("NoticeClusterProperties key is null!!");
        } 
        catch (IllegalArgumentException ex) {
            throw new Exception("NoticeClusterProperties key is empty!!");
        } 
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Same loading and error mapping as the notice file, driven by the shared.properties system
     * property.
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
     * Same loading and error mapping, driven by the message.properties system property.
     */
    private void getNoticeMsgProperties() throws Exception {
        try {
            String strNoticeMsgPath = System.getProperty("message.properties");
            InputStream is = new FileInputStream(new File(strNoticeMsgPath));

            if (is == null) {
                throw new Exception("Don't read NoticeClusterMsgProperties.");
            }
            noticeMsgProps = new Properties();
            noticeMsgProps.load(is);
        }
        catch (IOException ex) {
            throw new Exception("NoticeClusterMsgProperties read error!!");
        } 
        catch (NullPointerException ex) {
            throw new Exception("NoticeClusterMsgProperties key is null!!");
        }
        catch (IllegalArgumentException ex) {
            throw new Exception("NoticeClusterMsgProperties key is empty!!");
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * If server.name is unset, Properties.get(null) throws NullPointerException, mapped to
     * "ServerName is null!!". A key that is absent from the file only leaves the field null.
     */
    private void getServerName() throws Exception {
        try {
            strServerType   = System.getProperty("server.name");
            strHostName     = (String)noticeProps.get(strServerType);
            strAuth1Name    = (String)noticeProps.get("AUTH1");
            strAuth2Name    = (String)noticeProps.get("AUTH2");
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

    private void doWatch() throws Exception {
        // doSendMail sends whatever sbMsg holds, so the message must be built first.
        createMessage();
        doSendMail();
    }

    /**
     * Writes up to four blocks, each followed by a blank line: host line, cluster status,
     * data-sync status, then the details for a non-zero status.
     */
    private void createMessage() {
        String strMsg = "";
        
        
        // 1行目：ホスト名(xxxxx)
        strMsg = (String)noticeMsgProps.get("host_info.msg");
        // The host_info.msg template, the $host token and the resolved host name go to
        // Utilities.substitute.
        strMsg = Utilities.substitute(strMsg, "$host", strHostName);
        sbMsg.append(strMsg);
        sbMsg.append("\n");
        sbMsg.append("\n");
        
        // 2行目：クラスタステータス
        strMsg = "";
        // Example: args[0] = "2" selects mode_fail.msg; args[0] = "5" matches no branch, so only
        // the two newlines are appended.
        if (strStatus.equals("0")) {
            strMsg = (String)noticeMsgProps.get("mode_safe.msg");
        }
        else if (strStatus.equals("1")) {
            strMsg = (String)noticeMsgProps.get("mode_stop.msg");
        }
        else if (strStatus.equals("2")) {
            strMsg = (String)noticeMsgProps.get("mode_fail.msg");
        }
        else if (strStatus.equals("3")) {
            strMsg = (String)noticeMsgProps.get("mode_down.msg");
        }
        else if (strStatus.equals("4")) {
            strMsg = (String)noticeMsgProps.get("mode_dead.msg");
        }
        else if (strStatus.equals("9")) {
            strMsg = (String)noticeMsgProps.get("mode_unknown.msg");
        }
        
        sbMsg.append(strMsg);
        sbMsg.append("\n");
        sbMsg.append("\n");
        
        // 3行目：データ同期ステータス
        strMsg = "";
        if (strDataStatus.equals("0")) {
            strMsg = (String)noticeMsgProps.get("sync_normal.msg");
        }
        else if (strDataStatus.equals("2")) {
            strMsg = (String)noticeMsgProps.get("sync_unusual.msg");
        }
        else if (strDataStatus.equals("9")) {
            strMsg = (String)noticeMsgProps.get("sync_unknown.msg");
        }
        
        sbMsg.append(strMsg);
        sbMsg.append("\n");
        sbMsg.append("\n");
        
        // 4行目（以降）：異常ステータスのみ、ステータス詳細出力
        if (!strStatus.equals("0")) {
            sbMsg.append((String)noticeMsgProps.get("status_err.msg"));
            sbMsg.append("\n");

            // Each labelled section is written only when its buffer has entries; the buffer
            // already ends in a newline, so the extra one leaves a blank line before the next
            // section.
            if (sbFullStatus.length() > 0) {
                sbMsg.append("<" + strAuth1Name + ">");
                sbMsg.append("\n");
                sbMsg.append(sbFullStatus.toString());
                sbMsg.append("\n");
            }
            if (sbFullDataStatus.length() > 0) {
                sbMsg.append("<" + strAuth2Name + ">");
                sbMsg.append("\n");
                sbMsg.append(sbFullDataStatus.toString());
                sbMsg.append("\n");
            }
        } // endif(status)
    }

    private void doSendMail() throws Exception {
        try {
            SendMail sendmail   = SendMail.getInstance();
            // watch.type "normal" picks notice_title and "unusual" picks alert_title; any other
            // value leaves the subject null. If the property is unset, equals throws
            // NullPointerException, which passes up to main.
            String watch_type   = System.getProperty("watch.type");
            String strSubject   = null;
            if (watch_type.equals("normal")) {
                strSubject      = (String)noticeProps.get("notice_title");
            }
            else if (watch_type.equals("unusual")) {
                strSubject      = (String)noticeProps.get("alert_title");
            }
            String strTo        = (String)noticeProps.get("mail_address");
            String strFrom      = (String)sharedProps.get("mail_from");

            sendmail.doSendmail(strTo, strFrom, strSubject, sbMsg.toString());
        }
        catch(CommonException comex) {
            // Only CommonException is rewrapped, with its error code as a prefix; other exceptions
            // propagate unchanged.
            throw new Exception(comex.getErrorCode()+":SendMail error!!");
        }
    }

    private void getStatusAnalyze(String full_status, String full_data_status) {
        // StringTokenizer treats runs of commas as one delimiter, and "none" is matched in any
        // case. Tokens are not trimmed, so " none" is kept. Example: "nodeA down,None,,nodeB down"
        // gives "nodeA down\nnodeB down\n".
        StringTokenizer tknStatus = new StringTokenizer(full_status, ",");
        while (tknStatus.hasMoreTokens()) {
            String strTmp = tknStatus.nextToken();
            // 対象外判定（空文字・none）
            if (strTmp.equals("") || (strTmp.toLowerCase()).equals("none")) {
                // 対象外
            }
            else {
                // 対象ステータス
                sbFullStatus.append(strTmp);
                sbFullStatus.append("\n");
            }
        }
        
        // Same filter for the data-sync list.
        StringTokenizer tknDataStatus = new StringTokenizer(full_data_status, ",");
        while (tknDataStatus.hasMoreTokens()) {
            String strTmp = tknDataStatus.nextToken();
            
            // 対象外判定（空文字・none）
            if (strTmp.equals("") || (strTmp.toLowerCase()).equals("none")) {
                // 対象外
            }
            else {
                // 対象ステータス
                sbFullDataStatus.append(strTmp);
                sbFullDataStatus.append("\n");
            }
        }
    }
    
    public static void main(String args[]) {
        try {
            // Fewer than four arguments raise ArrayIndexOutOfBoundsException here. Both error
            // paths exit with status 0, the same code as a normal return.
            WatchCluster wl = new WatchCluster(args[0], args[1], args[2], args[3]);
            wl.doWatch();
        }
        catch(ArrayIndexOutOfBoundsException ex) {
            System.out.println("Paramater empty!!");
            System.exit(0);
        }
        catch(Exception ex) {
            System.out.println(ex.getMessage());
            System.exit(0);
        }
    }
}
