package jp.co.caldabex.nanako.setup;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * The safety guard: without these settings the code falls back to the appliance's own paths
 * (/usr/bin/passwd root, /etc/hosts ...), so they must stay and point into the sandbox.
 */
public class SandboxSettingsTest {

	@Test
	public void systemPathsAndPasswdPointIntoTheSandbox() throws Exception {
		SetupWeb.checkSandboxSettings();
	}

	@Test
	public void everyCommandIsTheSandboxStub() throws Exception {
		Properties cmds = SetupWeb.load("/command.properties");
		// After {CMD} is replaced by the CMD property, every *.command value must start with this
		// stub call: bash, cmd.sh from STUBS, then the sandbox path.
		String stub = "/bin/bash " + SetupWeb.STUBS.getPath() + "/cmd.sh " + SetupWeb.SANDBOX.getPath() + " ";
		for (String k : cmds.stringPropertyNames()) {
			if (k.endsWith(".command")) {
				String v = cmds.getProperty(k).replace("{CMD}", cmds.getProperty("CMD"));
				assertTrue(k + "=" + v, v.startsWith(stub));
			}
		}
	}
}
