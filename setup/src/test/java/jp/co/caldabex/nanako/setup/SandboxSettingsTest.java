package jp.co.caldabex.nanako.setup;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import jp.co.caldabex.util.Utilities;

import org.junit.Test;

/**
 * The safety guard: without these settings the code falls back to the appliance's own paths
 * (/usr/bin/passwd root, /etc/hosts ...), so they must stay and point into the sandbox.
 */
public class SandboxSettingsTest {

	private static final String SANDBOX = SetupWeb.SANDBOX.getPath() + "/";

	@Test
	public void systemPathsPointIntoTheSandbox() throws Exception {
		String[] keys = {"SYS_NETWORK_FILE", "SYS_IFCFG_FILE", "SYS_RESOLV_FILE", "SYS_HOSTS_FILE", "SMX_DIR",
				"SMXD_SSH_DIR", "SMXD_CERT_DIR", "SETUP_HOME", "SETUPKEY_HOME", "SSH_KNOWN_HOSTS"};
		for (String k : keys) {
			String v = Utilities.getApplProperty(k);
			assertTrue(k + "=" + v, v != null && v.startsWith(SANDBOX));
		}
		String passwd = Utilities.getApplProperty("PASSWD_COMMAND");
		assertTrue(passwd, passwd.endsWith("/passwd.sh " + SetupWeb.SANDBOX.getPath()));
	}

	@Test
	public void everyCommandIsTheSandboxStub() throws Exception {
		Properties cmds = SetupWeb.load("/command.properties");
		String stub = "/bin/bash " + SetupWeb.STUBS.getPath() + "/cmd.sh " + SetupWeb.SANDBOX.getPath() + " ";
		for (String k : cmds.stringPropertyNames()) {
			if (k.endsWith(".command")) {
				String v = cmds.getProperty(k).replace("{CMD}", cmds.getProperty("CMD"));
				assertTrue(k + "=" + v, v.startsWith(stub));
			}
		}
	}
}
