package jp.co.caldabex.framework.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import jp.co.caldabex.tools.Tools;
import jp.co.caldabex.tools.Tools.Result;
import jp.co.caldabex.tools.Tools.Sink;
import jp.co.caldabex.util.CommonException;

import org.junit.Test;

/** The SendMail and MethodManager mains. */
public class FrameworkToolsTest {

    /** SendMail's main sends its test mail through the "smtp" host. */
    @Test
    public void sendMailMain() throws Exception {
        // Closing the sink through try-with-resources ends the mail capture even when an assertion
        // fails.
        try (Sink sink = new Sink()) {
            Result r = Tools.run(sink.settings(), "jp.co.caldabex.framework.entity.SendMail");
            assertEquals(r.toString(), 0, r.exit);
            List<String> mails = sink.mails();
            assertEquals(1, mails.size());
            assertTrue(mails.get(0).contains("Subject: This is test mail."));
            assertTrue(mails.get(0).contains("Hello Hello Hello."));
        }
    }

    /** MethodManager lists the authentication methods of user.properties as options. */
    @Test
    public void methodManagerMain() throws Exception {
        // null settings: the main runs without a mail sink.
        Result r = Tools.run(null, "jp.co.caldabex.framework.entity.MethodManager");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("<option value=\"4\" selected>Method 4 (default)</option>"));
        assertTrue(r.out, r.out.contains("[1, 2, 3, 4]"));
    }

    /** A command that writes more to standard error than a pipe holds ends as SYS019 instead of hanging. */
    @Test(timeout = 30000)
    public void commandWithLongErrorOutputEnds() throws Exception {
        try {
            // 200000 bytes go to standard error, which is more than a pipe holds. If that stream
            // is not drained while the command runs, the child blocks and the 30 s timeout fails
            // the test.
            CommandManager.getInstance().new CommandInfo("err", "sh -c").doExecute("head -c 200000 /dev/zero >&2; echo out");
            // Any standard error output must end as SYS019. Getting here means the command was
            // reported as a success.
            fail("standard error output is a failure");
        } catch (CommonException ex) {
            assertEquals("SYS019", ex.getErrorCode());
        }
    }
}
