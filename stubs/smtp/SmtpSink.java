/*
 * Stand-in for the mail server (SMTP host) that the product's mailing jobs name in their
 * "smtp" user setting (framework.entity.SendMail: ape MonthlyData, the monitor Watch* tools,
 * AutoLogArchiveSendMail, the admin console's password mails, the auth server's alert mail).
 *
 * It really receives the mails and keeps each one as a file: <folder>/<yyyyMMdd-HHmmss-SSS>-<n>.eml
 * (the message as sent, after two header lines X-Envelope-From / X-Envelope-To), and prints one
 * line per mail. It speaks plain SMTP (HELO/EHLO, MAIL, RCPT, DATA, RSET, NOOP, VRFY, QUIT),
 * no TLS, no authentication, listens on 127.0.0.1 only.
 *
 * Start (JDK 11+ runs the source file as it is):
 *   java stubs/smtp/SmtpSink.java [port] [folder]
 * port defaults to 25 (SendMail's port; needs root; 0: a free one, printed), folder to stubs/smtp/mailbox.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SmtpSink {

    private static final AtomicInteger COUNT = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 25;
        File folder = new File(args.length > 1 ? args[1] : "stubs/smtp/mailbox");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("SMTP stand-in on 127.0.0.1:" + server.getLocalPort() + ", mails kept in " + folder.getAbsolutePath());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            Thread t = new Thread(() -> serve(socket, folder));
            t.setDaemon(true);
            t.start();
        }
    }

    private static void serve(Socket socket, File folder) {
        // SMTP lines are ASCII; the message body is kept byte for byte (ISO-8859-1 round-trips bytes).
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
             PrintWriter out = new PrintWriter(s.getOutputStream(), false)) {
            reply(out, "220 localhost SMTP stand-in ready");
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
                switch (cmd) {
                case "EHLO":
                case "HELO":
                    // The answer names no ESMTP extensions, so no STARTTLS, AUTH, SIZE or 8BITMIME
                    // is offered and clients must send plain.
                    reply(out, "250 localhost");
                    break;
                case "MAIL":
                    from = address(line);
                    to.clear();
                    reply(out, "250 OK");
                    break;
                case "RCPT":
                    if (from == null) {
                        reply(out, "503 MAIL first");
                    } else {
                        // Every recipient is accepted, with no mailbox or relay check, so no mail
                        // is ever refused or bounced.
                        to.add(address(line));
                        reply(out, "250 OK");
                    }
                    break;
                case "DATA":
                    if (to.isEmpty()) {
                        reply(out, "503 RCPT first");
                        break;
                    }
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                    }
                    File f = keep(folder, from, to, data.toString());
                    System.out.println("mail from <" + from + "> to " + to + " kept in " + f.getName());
                    System.out.flush();
                    from = null;
                    to.clear();
                    reply(out, "250 OK kept as " + f.getName());
                    break;
                case "RSET":
                    from = null;
                    to.clear();
                    reply(out, "250 OK");
                    break;
                case "NOOP":
                    reply(out, "250 OK");
                    break;
                case "VRFY":
                    reply(out, "252 Cannot VRFY user");
                    break;
                case "QUIT":
                    reply(out, "221 Bye");
                    return;
                default:
                    reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException ex) {
            System.err.println("SMTP stand-in: " + ex);
        }
    }

    private static String address(String line) {
        int lt = line.indexOf('<');
        int gt = line.indexOf('>', lt + 1);
        if (lt >= 0 && gt > lt) {
            return line.substring(lt + 1, gt);
        }
        int colon = line.indexOf(':');
        return colon >= 0 ? line.substring(colon + 1).trim() : "";
    }

    private static synchronized File keep(File folder, String from, List<String> to, String data) throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        File f = new File(folder, stamp + "-" + COUNT.incrementAndGet() + ".eml");
        try (OutputStream os = new FileOutputStream(f)) {
            String head = "X-Envelope-From: " + from + "\r\nX-Envelope-To: " + String.join(", ", to) + "\r\n";
            os.write(head.getBytes(StandardCharsets.ISO_8859_1));
            os.write(data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return f;
    }

    private static void reply(PrintWriter out, String text) {
        out.print(text + "\r\n");
        out.flush();
    }
}
