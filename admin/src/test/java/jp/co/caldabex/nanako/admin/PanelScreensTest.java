package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import jp.co.caldabex.util.Utilities;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The login panel design screens (PanelCustomize*, issue 12) and the gateway that shows the design.
 */
public class PanelScreensTest {

	/**
	 * The gateway war (../gsb) in its own class loader and its own embedded Jetty on a free port, its
	 * login panel designs read from designDir (its DESIGN_PATH; the folder gets the gateway's design 0);
	 * returns http://localhost:port.
	 */
	static String startGateway(Path designDir) throws Exception {
		File gsbDir = new File("../gsb").getCanonicalFile();
		Files.createDirectories(designDir);
		for (File f : new File(gsbDir, "src/main/param/design").listFiles()) {
			Files.copy(f.toPath(), designDir.resolve(f.getName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		// the gateway's nanako.properties with DESIGN_PATH = designDir, ahead of its own on the class path
		Path res = Files.createTempDirectory("panel-gsb-res");
		String np = new String(Files.readAllBytes(new File(gsbDir, "target/classes/nanako.properties").toPath()),
				StandardCharsets.ISO_8859_1);
		np = np.replaceAll("(?m)^DESIGN_PATH=.*$", "DESIGN_PATH=" + designDir.toString().replace("\\", "/") + "/");
		Files.write(res.resolve("nanako.properties"), np.getBytes(StandardCharsets.ISO_8859_1));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Server server = new Server(port);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext gsb = new WebAppContext();
		gsb.setContextPath("/");
		gsb.setResourceBase(new File(gsbDir, "src/main/webapp").getAbsolutePath());
		gsb.setDescriptor(new File(gsbDir, "src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
		gsb.setParentLoaderPriority(false);
		gsb.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		gsb.setExtraClasspath(String.join(";", res.toString(), new File(gsbDir, "target/classes").getAbsolutePath(),
				location(Utilities.class), location(org.postgresql.Driver.class), location(org.apache.log4j.Logger.class),
				location(javax.mail.Session.class), location(com.jcraft.jsch.JSch.class)));
		server.setHandler(gsb);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				// ends with the JVM
			}
		}));
		return "http://localhost:" + port;
	}

	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
	}

	/** The console's loaded user.properties (Utilities reads them once). */
	static Properties userProperties() throws Exception {
		Utilities.getUserProperty("GSB_URL");
		Field f = Utilities.class.getDeclaredField("userProperties");
		f.setAccessible(true);
		return (Properties) f.get(null);
	}

	/** A GET with a desktop browser's User-Agent; the body. */
	static String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0");
		con.setInstanceFollowRedirects(false);
		try (java.io.InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
