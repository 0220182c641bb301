package jp.co.caldabex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the command-line tools as their README commands do: a JVM with the class path conf/tools
 * + the core classes and jars, -Dnanako.param=conf/tools/param/, the repository root as working
 * folder. Also the database rows the tests need and the SMTP stand-in.
 */
public final class Tools {

    /**
     * Computed once, when the class loads.
     */
    public static final File ROOT = root();

    /** alias.IMAGE of "userpass1" (db/seed.sql) */
    public static final String USERPASS1_IMAGE = "3CAF13C8E8081CCD8225C3710BE52D8BAB290352CDCD6230";

    private Tools() {
    }

    /**
     * Takes user.dir if it holds conf/tools, otherwise its parent; run from core/, this gives the
     * repository root.
     */
    private static File root() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        return new File(dir, "conf/tools").isDirectory() ? dir : dir.getParentFile();
    }

    /** Output (stdout and stderr) and exit code of one run. */
    public static final class Result {
        public final int exit;
        public final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }

        @Override
        public String toString() {
            // The exit code comes first, so assertion messages show it above the output.
            return "exit " + exit + "\n" + out;
        }
    }

    /**
     * Runs a main class. Arguments starting with -D before the first other argument are JVM
     * options; extraClassPath (or null) goes before conf/tools.
     */
    public static Result run(File extraClassPath, String mainClass, String... args) throws Exception {
        // A null env leaves the child with the inherited environment.
        return runWithEnv(null, extraClassPath, mainClass, args);
    }

    /** As run, with environment variables (name, value, name, value ...). */
    public static Result runWithEnv(String[] env, File extraClassPath, String mainClass, String... args)
            throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Uses the same Java installation as the test JVM.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("--add-exports");
        // Opens com.sun.rowset to the unnamed module the tools run in.
        cmd.add("java.sql.rowset/com.sun.rowset=ALL-UNNAMED");
        // conf/tools goes first, then the test class path; a non-null extraClassPath is put in
        // front of both, so its files are found before those in conf/tools.
        String cp = new File(ROOT, "conf/tools").getPath() + File.pathSeparator + testClassPath();
        if (extraClassPath != null) {
            cp = extraClassPath.getPath() + File.pathSeparator + cp;
        }
        cmd.add("-cp");
        cmd.add(cp);
        // The value ends with a separator, as in the README form conf/tools/param/.
        cmd.add("-Dnanako.param=" + new File(ROOT, "conf/tools/param").getPath() + File.separator);
        int i = 0;
        // Only the unbroken run of leading -D arguments goes to the JVM. For example, ("-Da", "x",
        // "-Db") gives the JVM -Da, and the program gets x and -Db.
        while (i < args.length && args[i].startsWith("-D")) {
            cmd.add(args[i++]);
        }
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args).subList(i, args.length));
        return exec(cmd, env);
    }

    public static Result exec(List<String> cmd, String[] env) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(ROOT).redirectErrorStream(true);
        if (env != null) {
            // Reads name, value pairs; a trailing name without a value is ignored because of i + 1
            // < env.length.
            for (int i = 0; i + 1 < env.length; i += 2) {
                pb.environment().put(env[i], env[i + 1]);
            }
        }
        Process p = pb.start();
        // Closed at once, so a tool that reads stdin sees end of input instead of waiting.
        p.getOutputStream().close();
        // Reading to the end of output before waitFor keeps the child from blocking on a full
        // pipe; readAllBytes returns when the child closes its output.
        byte[] out = p.getInputStream().readAllBytes();
        // Waits at most 120 s, then kills the child.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        // Output is decoded as UTF-8, with stderr already merged into it.
        return new Result(p.exitValue(), new String(out, StandardCharsets.UTF_8));
    }

    private static String testClassPath() {
        // Under Maven Surefire the test class path is in this property; otherwise java.class.path
        // is used.
        String cp = System.getProperty("surefire.test.class.path");
        return cp != null ? cp : System.getProperty("java.class.path");
    }

    // ------------------------------------------------------------------ database

    public static Connection db() throws SQLException {
        // Fixed local PostgreSQL database nanako, with user and password nanako; each call opens a
        // new connection, which the caller closes.
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/nanako?stringtype=unspecified",
                "nanako", "nanako");
    }

    /**
     * Runs the statements in order on one connection; a failing one throws SQLException, and the
     * rest are not run.
     */
    public static void sql(String... statements) throws SQLException {
        try (Connection c = db(); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row.
     */
    public static String value(String query) throws SQLException {
        try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * A fresh user "id" (user ID = login ID) in group 100: a copy of the seeded user01 rows with
     * the password userpass1, no locks.
     */
    public static void copyUser(String id) throws SQLException {
        // Dropping first means calling this twice for one id still leaves a single set of rows.
        dropUser(id);
        String[][] tables = { { "usermaster", "user_id" }, { "alias", "user_id" }, { "lock_info", "user_id" },
                { "user_info", "user_id" } };
        try (Connection c = db(); Statement st = c.createStatement()) {
            for (String[] t : tables) {
                // Each pass copies user01's rows into a temp table, then drops it, so the name can
                // be reused; the temp table is visible only on this connection, which is why every
                // step uses the same statement.
                st.execute("CREATE TEMP TABLE tmp_copy AS SELECT * FROM " + t[0] + " WHERE user_id = 'user01'");
                // id is put into the SQL as it is, so it must not contain a quote.
                st.execute("UPDATE tmp_copy SET user_id = '" + id + "'");
                if (t[0].equals("alias")) {
                    // The alias gets login ID = id, the userpass1 image, a zero attack count and
                    // no delete mark.
                    st.execute("UPDATE tmp_copy SET login_id = '" + id + "', image = '" + USERPASS1_IMAGE
                            + "', attack_count = 0, delete_flag = '0'");
                }
                if (t[0].equals("lock_info")) {
                    st.execute("UPDATE tmp_copy SET attack_lock = '0', forced = '0', invalid_flag = '0', delete_flag = '0'");
                }
                if (t[0].equals("usermaster")) {
                    // The copy lands in group 100 whatever group user01 is in.
                    st.execute("UPDATE tmp_copy SET delete_flag = '0', group_id = 100");
                }
                // INSERT with SELECT * works because CREATE TABLE AS gives tmp_copy the same
                // columns in the same order as the source.
                st.execute("INSERT INTO " + t[0] + " SELECT * FROM tmp_copy");
                st.execute("DROP TABLE tmp_copy");
            }
        }
    }

    /**
     * Removes the user's rows from five tables, usermaster last, and does nothing where no row
     * exists; win_account is matched on login_id, which copyUser sets equal to the id.
     */
    public static void dropUser(String id) throws SQLException {
        sql("DELETE FROM alias WHERE user_id = '" + id + "'", "DELETE FROM lock_info WHERE user_id = '" + id + "'",
                "DELETE FROM user_info WHERE user_id = '" + id + "'", "DELETE FROM win_account WHERE login_id = '" + id + "'",
                "DELETE FROM usermaster WHERE user_id = '" + id + "'");
    }

    // ------------------------------------------------------------------ files, ports, SMTP

    public static File tempDir(String name) throws IOException {
        // Makes a new folder for each call, named from the prefix tools- plus name; nothing here
        // deletes it.
        return Files.createTempDirectory("tools-" + name).toFile();
    }

    public static String read(File f, String charset) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), charset);
    }

    public static int freePort() throws IOException {
        // The socket is closed on return, so the port is only free at that moment; another process
        // may take it before it is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The SMTP stand-in (stubs/smtp/SmtpSink.java) in its own JVM, which also opens remote JMX. */
    public static final class Sink implements AutoCloseable {
        public final int port;
        /**
         * Used as both the JMX port and its RMI port, so a client needs only this one port.
         */
        public final int jmxPort;
        public final File folder;
        private final Process process;

        public Sink() throws Exception {
            jmxPort = freePort();
            folder = tempDir("mail");
            List<String> cmd = new ArrayList<String>();
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-Dcom.sun.management.jmxremote.port=" + jmxPort);
            cmd.add("-Dcom.sun.management.jmxremote.rmi.port=" + jmxPort);
            // No authentication and no SSL, so a JMX client can connect without credentials.
            cmd.add("-Dcom.sun.management.jmxremote.authenticate=false");
            cmd.add("-Dcom.sun.management.jmxremote.ssl=false");
            // The RMI stubs the JVM hands out point at the loopback address.
            cmd.add("-Djava.rmi.server.hostname=127.0.0.1");
            // The .java file is run through the source-file launcher.
            cmd.add(new File(ROOT, "stubs/smtp/SmtpSink.java").getPath());
            cmd.add("0"); // a free port, chosen by the stand-in itself (the JVM's JMX may take one freed here)
            cmd.add(folder.getPath());
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = r.readLine();
            if (line == null || !line.startsWith("SMTP stand-in on")) {
                close();
                throw new IllegalStateException("SMTP stand-in did not start: " + line);
            }
            port = Integer.parseInt(line.replaceFirst("^SMTP stand-in on [^:]*:(\\d+),.*$", "$1"));
            // Keeps reading the child's output so it never blocks on a full pipe; as a daemon
            // thread, it does not keep the test JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    while (r.readLine() != null) {
                        // keep the pipe empty
                    }
                } catch (IOException ex) {
                    // process ended
                }
            });
            drain.setDaemon(true);
            drain.start();
        }

        /** A class path folder with conf/tools/user.properties, its smtp pointing at this sink. */
        public File settings() throws IOException {
            // Copies conf/tools/user.properties in ISO-8859-1, replacing the first line that
            // begins with smtp=, so "smtp=x:25" becomes "smtp=localhost:" plus the port.
            File dir = tempDir("settings");
            String props = read(new File(ROOT, "conf/tools/user.properties"), "ISO-8859-1")
                    .replaceFirst("(?m)^smtp=.*$", "smtp=localhost:" + port);
            Files.write(new File(dir, "user.properties").toPath(), props.getBytes("ISO-8859-1"));
            return dir;
        }

        /** The texts of the kept mails, waiting up to 10 seconds for the first. */
        public List<String> mails() throws Exception {
            List<String> list = new ArrayList<String>();
            // Polls up to 50 times, 200 ms apart, only while the folder is empty. Once any file
            // exists, it returns every file sorted by name, without waiting for later mails.
            for (int i = 0; i < 50 && list.isEmpty(); i++) {
                File[] files = folder.listFiles();
                if (files != null) {
                    Arrays.sort(files);
                    for (File f : files) {
                        list.add(read(f, "ISO-8859-1"));
                    }
                }
                if (list.isEmpty()) {
                    Thread.sleep(200);
                }
            }
            return list;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
