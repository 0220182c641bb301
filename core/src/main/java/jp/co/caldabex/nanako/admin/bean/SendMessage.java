package jp.co.caldabex.nanako.admin.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import jp.co.caldabex.framework.entity.CachedBean;
import jp.co.caldabex.util.Utilities;

/**
 * The bean of message when send an email.
 * 
 */

public class SendMessage extends CachedBean {
    /** Cache the message for system administrator. */
    public static final int AUTHOR_ADMIN = 1;
    /** Cache the message for audit administrator. */
    public static final int AUTHOR_AUDIT = 2;

    /**
     * Constructor.
     * 
     * @exception Exception
     */
    public SendMessage() throws Exception {
        // Without an author, the messages for the system administrator are loaded.
        this(AUTHOR_ADMIN);
    }

    /**
     * Constructor.
     * 
     * @param connNanakoDB database connection
     * @exception SQLException
     */
    public SendMessage(Connection connNanakoDB) throws SQLException {
        this(connNanakoDB, AUTHOR_ADMIN);
    }

    /**
     * Constructor.
     * 
     * @param author Message type (System administrator/Audit administrator)
     * @exception Exception
     */
    public SendMessage(int author) throws Exception {
        // The author code is written into the query as a quoted string, so only rows whose
        // authority_flag text equals that number are cached.
        super(
                "nanakodb",
                "select ID, NAME, EXPLANATION, SEND_FLAG, SUBJECT, CONTENT,"
                + " LOGIN_ID_FLAG, PASSWORD_FLAG, TO_USER, APPEND_MAIL, AUTHORITY_FLAG from send_message where"
                + " authority_flag='" + author + "' order by ID");
    }

    /**
     * Constructor.
     * 
     * @param connNanakoDB database connection
     * @param author Message type (System administrator/Audit administrator)
     * @exception SQLException
     */
    public SendMessage(Connection connNanakoDB, int author)
            throws SQLException {
        super(
                connNanakoDB,
                "select ID, NAME, EXPLANATION, SEND_FLAG, SUBJECT, CONTENT,"
                + " LOGIN_ID_FLAG, PASSWORD_FLAG, TO_USER, APPEND_MAIL, AUTHORITY_FLAG from send_message where"
                + " authority_flag='" + author + "' order by ID");
    }

    /**
     * Get message from Item ID
     * 
     * @param ID Item ID
     * @return hashtable that stores the message
     * @exception Exception
     */
    public Hashtable getMessage(int ID) throws Exception {
        Hashtable htMessage = new Hashtable();
        // The search rewinds the shared cursor and leaves it on the matching row, or past the end
        // when no row matches.
        beforeFirst();
        while (this.next()) {
            if (getInt("ID") == ID) {
                htMessage.put("SEND_FLAG", getChecked("SEND_FLAG"));
                htMessage.put("SUBJECT", getString("SUBJECT"));
                htMessage.put("CONTENT", getString("CONTENT"));
                htMessage.put("LOGIN_ID_FLAG", getChecked("LOGIN_ID_FLAG"));
                htMessage.put("PASSWORD_FLAG", getChecked("PASSWORD_FLAG"));
                htMessage.put("TO_USER", getChecked("TO_USER"));
                htMessage.put("APPEND_MAIL", getString("APPEND_MAIL"));
                return htMessage;
            }
        }
        // Callers get null rather than an empty table when the ID is absent.
        return null;
    }

    /**
     * Get append_mail for input
     * 
     * @return append_mail
     * @exception SQLException
     */
    public String getAppendMailForInput() throws SQLException {
        // Reads the row the cursor is on now; semicolon-separated addresses become one per line,
        // e.g. "a;b" gives "a\r\nb".
        String strMail = getString("APPEND_MAIL");
        strMail = Utilities.substitute(strMail, ";", "\r\n");
        strMail = Utilities.HTMLEscape(strMail);

        return strMail;
    }

    /**
     * Get append_mail for input. If there are multiple necessary mail address,
     * separated by a semicolon.
     * 
     * @param type necessary mail type
     * @return necessary mail address
     * @exception SQLException
     */
    public String getNecessarMailForInput(int type) throws SQLException {
        // Only types 1 and 2 are accepted; any other value yields an empty string.
        if (type > 0 && type < 3) {
            String strMail = getString("APPEND_MAIL");

            String[] strMails = { new String(""), new String("") };
            int iIndex = strMail.indexOf(";");
            // Type 1 is the text before the first semicolon, or the whole value when there is
            // none.
            strMails[0] = strMail.substring(0, iIndex == -1 ? strMail.length()
                    : iIndex);
            if (iIndex != -1) {
                // Type 2 starts at the semicolon itself, so "a;b;c" gives "\r\nb\r\nc", beginning
                // with a line break.
                strMails[1] = Utilities.substitute(strMail.substring(iIndex),
                        ";", "\r\n");
            }

            return Utilities.HTMLEscape(strMails[type - 1]);
        } else {
            return "";
        }
    }

}
