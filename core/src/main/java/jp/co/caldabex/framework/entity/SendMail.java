/*
 * Sends plain-text ISO-2022-JP mail through the SMTP server named by the "smtp" user property.
 * getInstance() builds the singleton once, and init() splits an optional ":port" suffix off that
 * value. doSendmail parses the ;-separated recipient and sender lists and builds a MimeMessage
 * with a B-encoded subject and 10-second connect and read timeouts. It sends the message with
 * Transport.send and turns parse and send failures into CommonException codes.
 */
package jp.co.caldabex.framework.entity;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import jp.co.caldabex.nanako.util.ParameterCheck;
import jp.co.caldabex.util.CommonException;
import jp.co.caldabex.util.Utilities;

public class SendMail {

    private static SendMail instance;
    /**
     * Host part of the smtp property; required, otherwise init throws SYS042.
     */
    String strSmtpHost;
    /**
     * Stays "25" unless the property carries a port.
     */
    String strSmtpPort = "25";
           
    /**
     * コンストラクタ.
     *
     * @exception CommonException
     */
    private SendMail() throws CommonException {
        init();
    }
    
    public static synchronized SendMail getInstance() 
            throws CommonException {
        
        if (instance == null) {
            instance = new SendMail();
        }
        
        return instance;
    }

    /**
     *
     * @exception CommonException
     */
    private void init() throws CommonException {
        
        // SMTP_HOST
        strSmtpHost = Utilities.getUserProperty("smtp");
        if ( strSmtpHost == null || strSmtpHost.equals("") ) {
            throw new CommonException("SYS042");
        }
        // "host:port" names another port than 25.
        int colon = strSmtpHost.lastIndexOf(':');
        // colon > 0 means a colon at index 0 is not taken as a separator; e.g. "smtp.example:587"
        // gives host "smtp.example" and port "587".
        if ( colon > 0 ) {
            strSmtpPort = strSmtpHost.substring(colon + 1);
            strSmtpHost = strSmtpHost.substring(0, colon);
        }
    }
    
    public void doSendmail(String strTo, String strFrom, String strSubject, 
            String strMsg) throws CommonException {
        
        /* To がない場合は処理なし */
        if (ParameterCheck.isNullOrEmpty(strTo)) {
            // An empty recipient list sends nothing and raises no error.
            return;
        }
        
        try {
            // To addres
            StringTokenizer tknTo = new StringTokenizer(strTo, ";");
            // The array is sized by the token count, e.g. "a@x;b@y" gives two recipients; a
            // malformed address throws AddressException, a MessagingException, so it ends as
            // SYS022.
            InternetAddress[] toList = new InternetAddress[tknTo.countTokens()];
            int iToNum = 0;
            while (tknTo.hasMoreTokens()) {
                toList[iToNum++] =  new InternetAddress(tknTo.nextToken());
            }
            
            // from address
            if (strFrom == null || strFrom.equals("")) {
                // Thrown inside the try but not caught there, since the handlers only catch
                // encoding and messaging exceptions.
                throw new CommonException("SYS022");
            }
            
            StringTokenizer tknFrom = new StringTokenizer(strFrom, ";");
            InternetAddress[] fromList 
                    = new InternetAddress[tknFrom.countTokens()];
            int iFromNum = 0;
            while (tknFrom.hasMoreTokens()) {
                fromList[iFromNum++] =  new InternetAddress(tknFrom.nextToken());
            }
            
            // Sendmail
            Properties props = new java.util. Properties();
            props.put("mail.smtp.host", strSmtpHost);
            props.put("mail.smtp.port", strSmtpPort);
            props.put("mail.smtp.connectiontimeout",
                    new Integer(10000));
            props.put("mail.smtp.timeout", new Integer(10000));
            
            // getDefaultInstance returns the JVM-wide default session, created with the properties
            // of its first call and reused on later calls.
            Session session = Session.getDefaultInstance(props, null);
            MimeMessage msg = new MimeMessage(session);
            
            msg.setRecipients (Message.RecipientType.TO, toList);
            // Only the first From address is used.
            msg.setFrom(fromList[0]);
            // The subject is base64-encoded as ISO-2022-JP, and the body is sent as ISO-2022-JP
            // text.
            msg.setSubject(
                    MimeUtility.encodeText(strSubject, "iso-2022-jp", "B"));
            msg.setContent(strMsg, "text/plain; charset=iso-2022-jp");
            msg.setSentDate(new Date());

            Transport.send(msg);
            
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            // An encoding failure becomes SYS019 without the cause attached.
            throw new CommonException("SYS019");
        } catch ( MessagingException ex) {
            ex.printStackTrace();
            throw new CommonException("SYS022", ex);
        }        
    }
    
    /** メインルーチン */
    public static void main(String[] args) {
        try {
            
            // Sends a test mail to a fixed sample address and prints the error message on failure.
            SendMail sendmail = SendMail.getInstance();
            sendmail.doSendmail(
                    "tester@mail.example",
                    "tester@mail.example",
                    "This is test mail.", 
                    "Hello Hello Hello.");
            
        } catch (CommonException comex) {
            System.out.println(comex.getErrorMessage());
        }
    }
}
