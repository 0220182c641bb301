package jp.co.caldabex.nanako.setup.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import jp.co.caldabex.nanako.setup.SetupWeb;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sshd.SshStandIn;

/**
 * The tools run by their mains (each its own java, as the appliance's scripts ran them, with
 * -Dsetup.properties) against the SSH stand-in and the sandbox.
 */
public class CommandToolsTest {

	private static final File SB = SetupWeb.SANDBOX;
	private static final File REMOTE = new File(SB, "remote");
	private static SshServer sshd;
	private static File settings;

	@BeforeClass
	public static void start() throws Exception {
		SetupWeb.resetSandbox();
		// Port 0 is passed here, so SSH_PORT below is read back from the running server rather
		// than fixed.
		sshd = SshStandIn.start(SB, 0, new File(SB, "home/smxd/.ssh/known_hosts"));
		// the build's settings, with the port the stand-in got
		Properties p = new Properties();
		p.putAll(SetupWeb.SETUP);
		p.setProperty("SSH_PORT", String.valueOf(sshd.getPort()));
		settings = File.createTempFile("setup", ".properties");
		settings.deleteOnExit();
		try (OutputStream out = new FileOutputStream(settings)) {
			p.store(out, null);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		sshd.stop();
	}

	/** Runs a tool's main; returns its exit code and output as "code:output". */
	private static String tool(String name, String... args) throws Exception {
		// The six fixed entries are the java binary, the two -D options, -cp, this test's class
		// path and the tool's main class; the tool's arguments follow from index 6, so Ssh with
		// four arguments gives ten entries.
		String[] cmd = new String[6 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-Dsetup.properties=" + settings;
		cmd[2] = "-Djdk.net.hosts.file=" + new File(REMOTE, "hosts"); // the servers' names are the stand-in
		cmd[3] = "-cp";
		cmd[4] = System.getProperty("java.class.path");
		cmd[5] = "jp.co.caldabex.nanako.setup.command." + name;
		System.arraycopy(args, 0, cmd, 6, args.length);
		// With stderr merged, the returned text holds both streams; reading it fully before
		// waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor() + ":" + out;
	}

	@Test
	public void sshRunsTheCommandOnTheStandIn() throws Exception {
		String ok = tool("Ssh", "gsb1.example.local", "smxd", "smxdpass", "pwd; echo $HOME; ls /home/smxd");
		assertTrue(ok, ok.startsWith("0:") && ok.contains(REMOTE + "\n" + REMOTE + "/home/smxd\ninstaller\n"));
		String refused = tool("Ssh", "gsb1.example.local", "smxd", "wrong", "pwd");
		// A wrong password must end the tool with exit code 255 and an "Auth fail" message.
		assertTrue(refused, refused.startsWith("255:") && refused.contains("Auth fail"));
	}

	@Test
	public void scpToCopiesIntoTheRemoteFolder() throws Exception {
		File key = new File(SB, "home/smxd/.ssh/id_rsa.pub");
		String ok = tool("ScpTo", key.getPath(), "smxd@auth2.example.local:/home/smxd/installer/cert/id_rsa.pub", "smxdpass");
		assertTrue(ok, ok.startsWith("0:"));
		// The remote absolute path lands under REMOTE, and the copy must match the key byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(key.toPath()),
				Files.readAllBytes(new File(REMOTE, "home/smxd/installer/cert/id_rsa.pub").toPath()));
	}

	@Test
	public void passwordChangeRunsThePasswdSetting() throws Exception {
		String ok = tool("PasswordChange", "NEED_PW", "root", "Newroot5");
		assertTrue(ok, ok.startsWith("0:"));
		// The root line must be the first line of the sandbox's etc/shadow.
		String shadow = new String(Files.readAllBytes(new File(SB, "etc/shadow").toPath()), StandardCharsets.UTF_8);
		// sha256 of Newroot5, as passwd.sh stores it
		assertTrue(shadow, shadow.startsWith("root:" + SetupWeb.sha256("Newroot5") + "\n"));
	}
}
