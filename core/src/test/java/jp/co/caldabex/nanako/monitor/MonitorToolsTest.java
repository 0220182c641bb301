package jp.co.caldabex.nanako.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.co.caldabex.tools.Tools;
import jp.co.caldabex.tools.Tools.Result;
import jp.co.caldabex.tools.Tools.Sink;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor tools through their main: the notice mails reach the SMTP stand-in, and
 * MonitorToSmxJava reads the JMX values of a running JVM (the stand-in's own, remote JMX on).
 */
public class MonitorToolsTest {

    /**
     * Package prefix joined to each tool's simple class name to make the main class given to
     * Tools.run.
     */
    private static final String M = "jp.co.caldabex.nanako.monitor.";
    /**
     * Shared by every test, so mails from earlier tests stay in its folder; tests read the last
     * mail in the sorted list or scan all of them.
     */
    private static Sink sink;
    /**
     * Folder holding a user.properties whose smtp line names the sink's port; given as
     * extraClassPath, it comes before conf/tools on the class path.
     */
    private static File settings;

    @BeforeClass
    public static void start() throws Exception {
        sink = new Sink();
        // Needs the sink already started, because settings() writes the sink's port into the
        // copied properties.
        settings = sink.settings();
    }

    @AfterClass
    public static void stop() {
        sink.close();
    }

    /**
     * Builds the three -D options the monitor tools here take, with texts naming the message file
     * under conf/tools/monitor/, then appends more unchanged. Tools.run treats only the leading -D
     * arguments as JVM options, so more must list its -D options before plain arguments. For
     * example, props("x", "-Da=1", "off") gives four -D options, then "off".
     */
    private static String[] props(String texts, String... more) {
        String[] base = { "-Dshared.properties=conf/tools/monitor/shared.properties",
                "-Dnotice.properties=conf/tools/monitor/notice.properties",
                "-Dmessage.properties=conf/tools/monitor/" + texts };
        // copyOf pads the array with nulls up to the full length, and arraycopy then fills those
        // slots with more.
        String[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    /** WatchProcess lists the processes that are not "on" in the alert mail. */
    @Test
    public void watchProcessMails() throws Exception {
        // The -D options become system properties; "off" and the name:state list are the program
        // arguments.
        Result r = Tools.run(settings, M + "WatchProcess",
                props("message.properties", "-Dwatch.type=unusual", "-Dserver.name=auth", "off", "httpd:off,sshd:on"));
        assertEquals(r.toString(), 0, r.exit);
        List<String> mails = sink.mails();
        // Takes the last mail in sorted file order as the one this run produced.
        String mail = mails.get(mails.size() - 1);
        assertTrue(mail, mail.contains("Subject: [nanako] alert"));
        // The stored mail uses CRLF line ends; only httpd, the process marked off, may follow the
        // heading line.
        assertTrue(mail, mail.contains("Authentication server on localhost: check needed.\r\nhttpd\r\n"));
    }

    /** WatchLog and AutoLogArchiveSendMail mail their own texts, with every placeholder filled. */
    @Test
    public void watchLogAndArchiveMailTheirTexts() throws Exception {
        Result r = Tools.run(settings, M + "WatchLog",
                props("watchLogMessage.properties", "-Dwatch.type=unusual", "-Dserver.name=gsb", "stop", "disk full"));
        assertEquals(r.toString(), 0, r.exit);
        List<String> mails = sink.mails();
        String mail = mails.get(mails.size() - 1);
        // A "$" left in the text would mean a placeholder was not replaced.
        assertTrue(mail, mail.contains("Gateway (GSB) on localhost: logs need a check.") && !mail.contains("$"));
        // The archive tool takes only the shared properties, its own message file and the host
        // name, with no program arguments.
        r = Tools.run(settings, M + "AutoLogArchiveSendMail", props("archiveMessage.properties", "-Dhost.name=localhost"));
        assertEquals(r.toString(), 0, r.exit);
        mails = sink.mails();
        mail = mails.get(mails.size() - 1);
        assertTrue(mail, mail.contains("The automatic log archive on localhost failed") && !mail.contains("$"));
    }

    /** The CSV line: OK, then the OS, runtime, thread, class, memory and GC values. */
    @Test
    public void monitorToSmxJavaReadsJmx() throws Exception {
        Result r = Tools.run(null, M + "MonitorToSmxJava", "localhost", String.valueOf(sink.jmxPort), "csv", "IsbMain");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.startsWith("OK,"));
        // The detail form must include the GC collection counts.
        Result detail = Tools.run(null, M + "MonitorToSmxJava", "localhost", String.valueOf(sink.jmxPort), "detail", "IsbMain");
        assertTrue(detail.out, detail.out.contains("CollectionCount("));
    }

    /** processMonitor: a missing process is mailed (mail(1) stand-in) and restarted (stub script). */
    @Test
    public void processMonitorRestartsAndMails() throws Exception {
        // The restart stub writes this file; its path reaches the stub through RESTART_LOG.
        File log = new File(Tools.tempDir("restart"), "restart.log");
        // stubs/smtp/bin comes first on PATH, so the mail command there is found before any system
        // one; SMTP_PORT points it at the sink.
        Result r = Tools.runWithEnv(new String[] { "PATH",
                new File(Tools.ROOT, "stubs/smtp/bin") + File.pathSeparator + System.getenv("PATH"),
                "SMTP_PORT", String.valueOf(sink.port), "RESTART_LOG", log.getPath() },
                null, M + "processMonitor", "-prop", "conf/tools/monitor/processMonitor.properties");
        assertEquals(r.toString(), 0, r.exit);
        // The restart can finish after the tool exits, so this polls for the log up to 50 × 100 ms
        // = 5 s.
        for (int i = 0; i < 50 && !log.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(Tools.read(log, "UTF-8").contains("restart nanako-no-such-daemon"));
        // Scans every kept mail, because mails from other tests share the folder.
        boolean mailed = false;
        for (String m : sink.mails()) {
            mailed |= m.contains("nanako-no-such-daemon is not running.");
        }
        assertTrue(mailed);
    }

    /** processMonitor finds a process by a word of its later arguments. */
    @Test
    public void processMonitorFindsAPatternInLaterArguments() throws Exception {
        // The sleep's argument holds the same string as monitor.pattern.0 below, so processMonitor
        // has a matching process to report.
        Process sleep = new ProcessBuilder("sleep", "61.4159").start();
        try {
            File dir = Tools.tempDir("later");
            File prop = new File(dir, "processMonitor.properties");
            // Writes a minimal properties file in ISO-8859-1, the encoding of properties files.
            java.nio.file.Files.write(prop.toPath(), ("monitor.mail.subject=s\nmonitor.mail.to=admin@localhost\n"
                    + "monitor.pattern.0=61.4159\nmonitor.mail.content.0=c\n"
                    + "monitor.restartcmd.0=stubs/monitor/restart.sh later\n").getBytes("ISO-8859-1"));
            Result r = Tools.runWithEnv(new String[] { "PATH",
                    new File(Tools.ROOT, "stubs/smtp/bin") + File.pathSeparator + System.getenv("PATH"),
                    "SMTP_PORT", String.valueOf(sink.port), "RESTART_LOG", new File(dir, "restart.log").getPath() },
                    null, M + "processMonitor", "-prop", prop.getPath());
            // The tool's output must name the pid of the sleep started above.
            assertTrue(r.out, r.out.contains("pid is " + sleep.pid()));
        } finally {
            // Runs even when an assertion fails, so the sleep never outlives the test.
            sleep.destroy();
        }
    }
}
