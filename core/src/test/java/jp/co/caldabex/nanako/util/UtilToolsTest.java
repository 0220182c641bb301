/*
 * Runs LicenseCmd, TestRequest and Version each in a child JVM through Tools.run and checks exit
 * codes, output and database rows. queueThreadTakesFirstEntry instead calls QueueThread inside
 * this JVM. Every LicenseCmd run passes DB and -Ddbname=nanakodb as leading -D options, which
 * Tools.run gives to the JVM as system properties. The command is chosen with -Dcommand and its
 * -DparamN values. idAndPasswordUpdate changes seeded rows; in finally it resets admin's valid
 * term and drops the users it made.
 */
package jp.co.caldabex.nanako.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.caldabex.tools.Tools;
import jp.co.caldabex.tools.Tools.Result;

import org.junit.Test;

/** LicenseCmd (with the commands of its other copy), TestRequest and Version through their main. */
public class UtilToolsTest {

    private static final String L = "jp.co.caldabex.nanako.util.LicenseCmd";
    /**
     * Points the tool at the database settings under conf/tools.
     */
    private static final String DB = "-Dnanako.properties=conf/tools/nanako.properties";

    /** A made-up licence code does not decode: refused, no licence row. */
    @Test
    public void madeUpLicenceRefused() throws Exception {
        // One made-up value serves all three parameters; only the property name is swapped for
        // param2 and param3.
        String code = "-Dparam1=ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z";
        Result check = Tools.run(null, L, DB, "-Ddbname=nanakodb", "-Dcommand=checkLicenseCode", code,
                code.replace("param1", "param2"), code.replace("param1", "param3"));
        // Exit code 1 marks the refusal.
        assertEquals(check.toString(), 1, check.exit);
        Result regist = Tools.run(null, L, DB, "-Ddbname=nanakodb", "-Dcommand=licenseRegist", code,
                code.replace("param1", "param2"), code.replace("param1", "param3"));
        assertEquals(regist.toString(), 1, regist.exit);
        // count(*) comes back as text through getString, hence "0"; the refused registration must
        // leave the table empty.
        assertEquals("0", Tools.value("SELECT count(*) FROM license"));
    }

    /** idUpdate renames the administrator and the auditor; passwordUpdate sets their passwords. */
    @Test
    public void idAndPasswordUpdate() throws Exception {
        // Makes tlicaud as a copy of user01, then turns it into an auditor in group 2.
        Tools.copyUser("tlicaud");
        Tools.sql("UPDATE usermaster SET audit = '1', group_id = 2 WHERE user_id = 'tlicaud'");
        // Kept so admin's image after passwordUpdate can be compared with the seeded one.
        String adminImage = Tools.value("SELECT image FROM alias WHERE user_id = 'admin'");
        try {
            // The assertions show that the auditor row ends up as tlicaudit, still with audit '1',
            // and its alias login ID renamed too.
            Result id = Tools.run(null, L, DB, "-Ddbname=nanakodb", "-Dcommand=idUpdate", "-Dparam1=admin",
                    "-Dparam2=tlicaudit");
            assertEquals(id.toString(), 0, id.exit);
            assertEquals("1", Tools.value("SELECT audit FROM usermaster WHERE user_id = 'tlicaudit'"));
            assertEquals("tlicaudit", Tools.value("SELECT login_id FROM alias WHERE user_id = 'tlicaudit'"));

            // The images compared below show that param1 becomes admin's password and param2 the
            // auditor's.
            Result pw = Tools.run(null, L, DB, "-Ddbname=nanakodb", "-Dcommand=passwordUpdate",
                    "-Dparam1=adminpass1", "-Dparam2=userpass1");
            assertEquals(pw.toString(), 0, pw.exit);
            // the same encryption as the seed: adminpass1 gives the seeded image again
            assertEquals(adminImage, Tools.value("SELECT image FROM alias WHERE user_id = 'admin'"));
            assertEquals(Tools.USERPASS1_IMAGE, Tools.value("SELECT image FROM alias WHERE user_id = 'tlicaudit'"));
        } finally {
            // Resets admin's valid term to a fixed far date and drops both the new and the old
            // auditor name, so neither user remains whichever step failed.
            Tools.sql("UPDATE alias SET valid_term = '2099-12-31 23:59:59.999' WHERE user_id = 'admin'");
            Tools.dropUser("tlicaudit");
            Tools.dropUser("tlicaud");
        }
    }

    /** idUpdate without an auditor to rename changes nothing and says so by its exit code. */
    @Test
    public void idUpdateWithoutAuditorFails() throws Exception {
        // No auditor exists in the seed, so the rename target tlicnone is never created and the
        // tool exits with 1.
        Result id = Tools.run(null, L, DB, "-Ddbname=nanakodb", "-Dcommand=idUpdate", "-Dparam1=admin",
                "-Dparam2=tlicnone");
        assertEquals(id.toString(), 1, id.exit);
    }

    /** An entry queued right after the queue thread is made is performed, not refused. */
    @Test
    public void queueThreadTakesFirstEntry() throws Exception {
        // Released by the handler once the entry has been performed.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        QueueThread queue = new QueueThread(entry -> done.countDown(), "utiltest");
        // Queued at once after construction, which is the case under test.
        queue.enQueue(new QueueThread.Entry() { });
        // Waits up to 10 s; false means the handler never ran for the entry.
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        queue.close();
    }

    /** TestRequest sends the file as it is and prints the answer. */
    @Test
    public void testRequestSendsFile() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes the server after the
        // checks.
        try (ServerSocket server = new ServerSocket(0)) {
            // One-shot server: it takes one connection, reads one chunk of at most 256 bytes, and
            // sends back an HTTP/1.0 200 reply whose body echoes the first request line.
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[256];
                    // Only this single read is made, so the request line has to arrive in the
                    // first chunk.
                    int n = in.read(buf);
                    String req = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\n\r\necho " + req.split("\r\n")[0]).getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception ex) {
                    // test fails on the output
                }
            });
            t.start();
            Result r = Tools.run(null, "jp.co.caldabex.nanako.util.TestRequest", "conf/tools/testrequest/request.http",
                    "localhost", String.valueOf(server.getLocalPort()));
            // Bounded wait, so a server thread that never got a connection cannot hang the test.
            t.join(10000);
            assertEquals(r.toString(), 0, r.exit);
            // The echoed line is the request line from conf/tools/testrequest/request.http.
            assertTrue(r.out, r.out.contains("echo GET /servlet/TestRequest?from=cli HTTP/1.0"));
        }
    }

    /** Version -r lists the entries of a jar with their revision constants. */
    @Test
    public void versionListsRevisions() throws Exception {
        // Builds a jar with one entry, the compiled MessageBundle class, for Version to scan.
        File jar = new File(Tools.tempDir("version"), "v.jar");
        byte[] cls;
        // Reads MessageBundle's compiled bytes from the class path, next to the class itself.
        try (InputStream in = MessageBundle.class.getResourceAsStream("MessageBundle.class")) {
            cls = in.readAllBytes();
        }
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            out.putNextEntry(new java.util.jar.JarEntry("jp/co/caldabex/nanako/util/MessageBundle.class"));
            out.write(cls);
            out.closeEntry();
        }
        Result r = Tools.run(null, "jp.co.caldabex.util.Version", "-r", jar.getPath());
        assertEquals(r.toString(), 0, r.exit);
        // Version prints the class's revision constant followed by the jar entry name.
        assertTrue(r.out, r.out.contains("$Revision: 1.8 $ jp/co/caldabex/nanako/util/MessageBundle.class"));
    }
}
