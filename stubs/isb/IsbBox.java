// Stand-in for the ISB box (Security Box) that IsbApplet keeps a session alive with.
// It plays the box's four ends, all on this machine:
//   HTTP  the page holding the applet, with the ISB_* cookies the applet reads (and the jar, the image)
//   TCP   the applet port: server-driven check (length-framed: register line, welcome, then a
//         challenge every cycle that the applet answers with challenge+secret) or client-driven
//         check (a new connection per cycle: the register line, answered "OK")
//   TCP   the logout port: the register line once more when the applet stops
//   UDP   the ping port: PacketTransmission's "PING" datagrams, counted
// Lines are encrypted as IsbCrypt does it, written here again on the box's side: the key is
// hex digests of "userId,sessionId,secret" joined until as long as that line, each line is XORed
// with the key's UTF-8 bytes and sent as lowercase hex.
//
//   java stubs/isb/IsbBox.java [--mode server|client] [--http 8090] [--port 8091] [--logout 8092]
//                              [--ping 8093] [--cycle 5] [--crypt SHA-1] [--user user01] [--jar client/target/client.jar]
// then open http://127.0.0.1:8090/isb/ in examples/applet-host.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class IsbBox {
    static final Map<String, String> opt = new HashMap<>(Map.of("mode", "server", "http", "8090", "port", "8091",
            "logout", "8092", "ping", "8093", "cycle", "5", "crypt", "SHA-1", "user", "user01", "jar", "client/target/client.jar"));
    static final SecureRandom rnd = new SecureRandom();
    static String user, session, secret, key;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        user = opt.get("user");
        session = hex(bytes(16));
        secret = hex(bytes(8));
        key = keyOf(user + "," + session + "," + secret);
        log("session of " + user + ": " + session.substring(0, 6) + "..., mode " + opt.get("mode"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port("http")), 0);
        http.createContext("/isb/", IsbBox::page);
        http.createContext("/client.jar", ex -> send(ex, "application/java-archive", Files.readAllBytes(Paths.get(opt.get("jar")))));
        http.createContext("/logo.png", ex -> send(ex, "image/png", logo()));
        http.start();
        serve(port("port"), IsbBox::alive);
        serve(port("logout"), IsbBox::logout);
        new Thread(IsbBox::pings).start();
        log("page at http://127.0.0.1:" + port("http") + "/isb/");
    }

    static void page(HttpExchange ex) throws IOException {
        String[][] cookies = {{"ISB_SERVER_IP", "127.0.0.1"}, {"ISB_APPLET_RSV_PORT", opt.get("port")},
            {"ISB_USER_IP", ex.getRemoteAddress().getAddress().getHostAddress()}, {"ISB_USER_ID", user},
            {"ISB_USER_SESID", session}, {"ISB_SECRET", secret}, {"ISB_APPLET_LOGOUT_PORT", opt.get("logout")},
            {"ISB_FROM_ALIVECHECK", opt.get("mode").equals("client") ? "client" : "timer"}};
        for (String[] c : cookies) ex.getResponseHeaders().add("Set-Cookie", c[0] + "=" + c[1] + "; Path=/");
        int cycleMs = Integer.parseInt(opt.get("cycle")) * 1000;
        String html = "<html><head><title>ISB</title></head><body>\n"
            + "<applet code=\"jp.co.caldabex.securitybox.isb.isbclient.IsbApplet\" archive=\"client.jar\" codebase=\"/\" width=\"300\" height=\"80\" mayscript>\n"
            + "<param name=\"filename\" value=\"logo.png\">\n<param name=\"crypt\" value=\"" + opt.get("crypt") + "\">\n"
            + "<param name=\"timeout\" value=\"" + (3 * cycleMs) + "\">\n<param name=\"pingcycletime\" value=\"2000\">\n"
            + "<param name=\"pingport\" value=\"" + opt.get("ping") + "\">\n<param name=\"authmaxerrcount\" value=\"3\">\n"
            + "<param name=\"authcycletime\" value=\"" + cycleMs + "\">\n</applet>\n</body></html>\n";
        log("page served to " + ex.getRemoteAddress());
        send(ex, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The applet port: a framed session (first byte 0, the length's high byte) or one client-mode check. */
    static void alive(Socket s) throws Exception {
        s.setSoTimeout(30000);
        BufferedInputStream bin = new BufferedInputStream(s.getInputStream());
        DataInputStream in = new DataInputStream(bin);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        bin.mark(1);
        int first = bin.read();
        bin.reset();
        if (first != 0) {                        // client-driven: the register line alone, no length
            byte[] line = in.readNBytes(2 * session.getBytes(StandardCharsets.UTF_8).length);
            boolean ok = session.equals(decrypt(new String(line, StandardCharsets.US_ASCII)));
            log("alive check from the client: " + (ok ? "OK" : "NG"));
            out.write((ok ? "OK" : "NG").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        if (!session.equals(decrypt(readFrame(in)))) { log("register: unknown session, closed"); return; }
        log("register: " + user + " from " + s.getRemoteSocketAddress());
        writeFrame(out, crypt("welcome " + user));
        for (int n = 1; ; n++) {
            Thread.sleep(Integer.parseInt(opt.get("cycle")) * 1000L);
            String challenge = String.valueOf(100000 + rnd.nextInt(900000));
            writeFrame(out, crypt(challenge));
            boolean ok = (challenge + secret).equals(decrypt(readFrame(in)));
            log("alive check #" + n + ": " + (ok ? "OK" : "NG"));
            if (!ok) return;
        }
    }

    static void logout(Socket s) throws Exception {
        boolean ok = session.equals(decrypt(readFrame(new DataInputStream(s.getInputStream()))));
        log("logout notice: " + (ok ? user + " (session ok)" : "unknown session"));
    }

    static void pings() {
        try (DatagramSocket ds = new DatagramSocket(port("ping"))) {
            byte[] buf = new byte[64];
            for (long n = 1; ; n++) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ds.receive(p);
                log("ping #" + n + " \"" + new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII) + "\" from " + p.getAddress().getHostAddress());
            }
        } catch (IOException e) { log("ping port: " + e); }
    }

    interface Conn { void run(Socket s) throws Exception; }

    static void serve(int port, Conn conn) throws IOException {
        ServerSocket ss = new ServerSocket(port);
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    new Thread(() -> {
                        try (s) { conn.run(s); } catch (Exception e) { log("port " + port + ": " + e); }
                    }).start();
                } catch (IOException e) { log("port " + port + ": " + e); return; }
            }
        }).start();
    }

    static String readFrame(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 65536) throw new IOException("bad length " + len);
        return new String(in.readNBytes(len), StandardCharsets.US_ASCII);
    }

    static void writeFrame(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    // --- the box's side of IsbCrypt ---
    static String keyOf(String line) throws Exception {
        StringBuilder sb = new StringBuilder(digest(line));
        while (sb.length() < line.length()) sb.append(digest(line.substring(sb.length())));
        return sb.toString();
    }

    static String digest(String s) throws Exception {
        String way = opt.get("crypt").toUpperCase();
        way = way.equals("SHA1") || way.equals("SHA") ? "SHA-1" : way.equals("SHA256") ? "SHA-256" : way;
        return hex(MessageDigest.getInstance(way).digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String crypt(String plain) { return hex(xor(plain.getBytes(StandardCharsets.UTF_8))); }

    static String decrypt(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(xor(b), StandardCharsets.UTF_8);
    }

    static byte[] xor(byte[] data) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8), r = new byte[data.length];
        for (int i = 0; i < data.length; i++) r[i] = (byte) (data[i] ^ k[i % k.length]);
        return r;
    }

    // --- small helpers ---
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static byte[] bytes(int n) { byte[] b = new byte[n]; rnd.nextBytes(b); return b; }

    static int port(String name) { return Integer.parseInt(opt.get(name)); }

    static byte[] logo() throws IOException {
        BufferedImage im = new BufferedImage(300, 56, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(0xf0, 0xf4, 0xff));
        g.fillRect(0, 0, 300, 56);
        g.setColor(Color.darkGray);
        g.drawString("ISB box stand-in: session of " + user, 10, 30);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void log(String s) { System.out.println(LocalTime.now().withNano(0) + " [isb] " + s); }
}
