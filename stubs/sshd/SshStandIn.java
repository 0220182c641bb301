package sshd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * Stand-in for the other SMX servers that the setup console reaches over SSH (Ssh and ScpTo,
 * called by SmxReflectExecute): Apache MINA SSHD on 127.0.0.1. The file system of "the other
 * servers" is the sandbox's remote/ folder:
 * - login by password: the users and passwords of the sandbox's etc/shadow (sha256, as passwd.sh writes them);
 * - scp -t (sink) writes under remote/ (/home/smxd/installer/cert/x goes to remote/home/smxd/installer/cert/x);
 * - any other command runs with bash in remote/, HOME=remote/home/<user>, and every absolute path in
 *   it moved under remote/ (/opt/cse/smx/setup/bin/regist_authorized_keys2.sh is remote/opt/...).
 * On start it writes its host key into the known_hosts file for every name of remote/hosts (the
 * tools ask to know the host), so the tools' StrictHostKeyChecking passes.
 * usage: SshStandIn <sandbox> [port, default 2222] [known_hosts, default <sandbox>/home/smxd/.ssh/known_hosts]
 */
public class SshStandIn {

	public static void main(String[] args) throws Exception {
		File sandbox = new File(args[0]).getAbsoluteFile();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 2222;
		File knownHosts = args.length > 2 ? new File(args[2]) : new File(sandbox, "home/smxd/.ssh/known_hosts");
		SshServer server = start(sandbox, port, knownHosts);
		System.out.println("SSH stand-in on 127.0.0.1:" + server.getPort() + " for " + new File(sandbox, "remote"));
		Thread.currentThread().join();
	}

	public static SshServer start(File sandbox, int port, File knownHosts) throws Exception {
		if (!new File(sandbox, ".sandbox").isFile()) throw new IllegalArgumentException("not a sandbox: " + sandbox);
		File remote = new File(sandbox, "remote");
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(remote, "ssh_host_key").toPath()));
		// Passwords are compared as unsalted SHA-256 hex, not as the crypt(3) hashes of a system
		// shadow file.
		server.setPasswordAuthenticator((user, password, session) -> shadowHas(sandbox, user, password));
		server.setFileSystemFactory(new VirtualFileSystemFactory(remote.toPath()));
		server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) -> {
			String home = remote + "/home/" + channel.getSession().getUsername();
			String inRemote = command.replaceAll("(^|[\\s=:'\"(;|&<>])/", "$1" + Matcher.quoteReplacement(remote.getPath()) + "/");
			return new ProcessShellFactory(command, "/bin/bash", "-c",
					"cd '" + remote + "' && export HOME='" + home + "' && " + inRemote).createShell(channel);
		}).build());
		server.start();

		PublicKey key = server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(remote, "hosts").toPath())) {
			String[] names = line.trim().split("\\s+");
			for (int i = 0; i < names.length; i++) { // the address, then its names
				// On a port other than 22, OpenSSH known_hosts writes the host as [name]:port; on
				// port 22 it uses the bare name.
				lines.add((server.getPort() == 22 ? names[i] : "[" + names[i] + "]:" + server.getPort()) + " " + PublicKeyEntry.toString(key));
			}
		}
		knownHosts.getParentFile().mkdirs();
		Files.write(knownHosts.toPath(), lines);
		return server;
	}

	/** user:sha256(password) is a line of the sandbox's etc/shadow */
	static boolean shadowHas(File sandbox, String user, String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return Files.readAllLines(new File(sandbox, "etc/shadow").toPath()).contains(user + ":" + hex);
		} catch (Exception e) {
			return false;
		}
	}
}
