/*
 * Tests the validation rules of the setup models by building a fresh model for each case, setting
 * one or a few values, and reading back the distinct error codes the model collected. The helpers
 * construct the model, apply the values and call codes() on its error list, so each assertion sees
 * only what that one input caused. A constructor flag of true turns checking on, and the unchecked
 * network case shows that false skips it. The last tests cover the certificate extension check in
 * Utilities and FileAccessor's save-then-commit of empty content.
 */
package jp.co.caldabex.nanako.setup.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.function.Consumer;

import jp.co.caldabex.framework.entity.FileAccessor;
import jp.co.caldabex.util.Utilities;
import jp.co.caldabex.util.ValidationException;

import org.junit.Test;

/** The validation rules of the setup models, one test per family; each case takes its own branch. */
public class ModelRulesTest {

	/** The distinct error codes a model collected, as "A B". */
	private static String codes(ValidationException v) {
		// The TreeSet sorts the codes and drops repeats, so two failures with the same code count
		// once and a result reads like "EZY001 EZY003".
		TreeSet<String> s = new TreeSet<String>();
		v.beforeFirst();
		while (v.next()) s.add(v.getErrorCode());
		// No codes joins to an empty string, which is what every passing case expects.
		return String.join(" ", s);
	}

	private static String net(Consumer<SystemNetworkModel> c) {
		// Only the fields a case sets are filled in; the single expected code per case shows that
		// fields left unset add no error.
		SystemNetworkModel m = new SystemNetworkModel(true);
		c.accept(m);
		return codes(m.getErrList());
	}

	@Test
	public void hostWideNetworkSettings() {
		assertEquals("", net(m -> { m.setHostname("auth-1"); m.setDomainName("ex-1.local"); m.setDefaultGateway("10.0.0.1");
			m.setDnsPrimary(""); m.setDnsSecondary("\u3000"); }));            // DNS is optional (a full-width space is blank)
		assertEquals("EZY005", net(m -> m.setHostname(" ")));                  // required
		assertEquals("EZY005", net(m -> m.setHostname("ab")));                 // 3 to 16 bytes
		assertEquals("EZY005", net(m -> m.setHostname("a234567890abcdefg")));
		assertEquals("EZY005", net(m -> m.setHostname("auth.1")));             // letters, digits, inner hyphens
		assertEquals("EZY005", net(m -> m.setHostname("auth--1")));
		assertEquals("EZY006", net(m -> m.setDomainName("ex_1.local")));
		assertEquals("EZY006", net(m -> m.setDomainName("-ex.local")));
		assertEquals("EZY007", net(m -> m.setDefaultGateway("10.0.0")));      // four parts
		assertEquals("EZY007", net(m -> m.setDefaultGateway("10.0.0.256")));  // 0 to 255
		assertEquals("EZY007", net(m -> m.setDefaultGateway("10.0.0.1.")));   // no empty part
		assertEquals("EZY008", net(m -> m.setDnsPrimary("10.0.0.01")));       // no leading zero
		assertEquals("EZY009", net(m -> m.setDnsSecondary("10.0.0.x")));
		// With checking off, the invalid name "a_b" raises no code and is still written out as a
		// property line.
		SystemNetworkModel unchecked = new SystemNetworkModel(false);
		unchecked.setHostname("a_b");
		assertEquals("", codes(unchecked.getErrList()));
		assertEquals("HOSTNAME=a_b", unchecked.getHostnameForProps());
	}

	private static SystemNetworkIfcfgModel ifc(String onboot, String ip, String netmask) {
		// The index 1 becomes the suffix of the property keys, giving IP1, NETMASK1 and ONBOOT1.
		SystemNetworkIfcfgModel m = new SystemNetworkIfcfgModel(true, 1);
		m.setOnboot(onboot);
		m.setIp(ip);
		m.setNetmask(netmask);
		return m;
	}

	@Test
	public void interfaceSettings() {
		SystemNetworkIfcfgModel ok = ifc("yes", "10.0.0.5", "255.255.255.128");
		assertEquals("", codes(ok.getErrList()));
		assertEquals("IP1=10.0.0.5 NETMASK1=255.255.255.128 ONBOOT1=yes",
				ok.getIpForProps() + " " + ok.getNetmaskForProps() + " " + ok.getOnbootForProps());
		// Any onboot value other than "yes" leaves the interface unused, so a blank address and
		// mask pass and onboot reads back as "no".
		SystemNetworkIfcfgModel off = ifc("YES", "", " ");                 // only "yes" switches it on
		assertEquals("", codes(off.getErrList()));
		assertEquals("no", off.getOnboot());
		// EZY001 belongs to the address and EZY003 to the mask.
		assertEquals("EZY001 EZY003", codes(ifc("yes", "", "").getErrList())); // in use: both required
		assertEquals("EZY001", codes(ifc("yes", "10.0.0.300", "255.255.255.0").getErrList()));
		assertEquals("EZY003", codes(ifc("yes", "10.0.0.5", "255.255.0").getErrList()));
		// Each part here is valid, but a zero part comes before a 255 part.
		assertEquals("EZY003", codes(ifc("yes", "10.0.0.5", "255.0.255.0").getErrList())); // ones, then zeros
	}

	private static String pwd(String root, String smxd) {
		SystemPwdModel m = new SystemPwdModel();
		m.setRootPwd(root);
		m.setSmxdPwd(smxd);
		return codes(m.getErrList());
	}

	@Test
	public void passwords() {
		assertEquals("", pwd("Root!pass1", "smxd#pass2"));
		assertEquals("PWD001", pwd("", "smxdpass"));                        // required
		assertEquals("PWD001", pwd("root pass", "smxdpass"));               // no space
		assertEquals("PWD002", pwd("rootpass", "smxd\u00e9"));              // printable ASCII only
		assertEquals("PWD002", pwd("rootpass", new SystemPwdModel().getValidPwdData())); // the mask of a set password
		LicenseModel admin = new LicenseModel(true);
		admin.setAdminPwd("Admin01");                                       // too short: refused, so not kept
		admin.setAdminPwdChk("Admin001");
		assertFalse(admin.checkAdminPwd());
	}

	private static String subnets(String list) {
		IsbModel m = new IsbModel(true, 1);
		// Subnets are separated by spaces, and a failure is reported under the ISB index 1.
		m.setUserSubnet(new StringBuffer(list));
		return codes(m.getErrList());
	}

	@Test
	public void isbUserSubnets() {
		assertEquals("", subnets("10.1.0.0/16 192.168.1.0/24"));
		assertEquals("ISB1_MULTI_SUBNET", subnets("10.1.0.0/"));              // no mask
		assertEquals("ISB1_MULTI_SUBNET", subnets("10.1.0.0/x"));             // a mask that is no number
	}

	private static LogHistoryModel line(String time, int menu, int process, int result) {
		LogHistoryModel m = new LogHistoryModel();
		m.setLogDateTime(time);
		m.setMenuKind(menu);
		m.setProcessKind(process);
		m.setResult(result);
		return m;
	}

	@Test
	public void historyLines() {
		// Menu 2, process 7 and result 1 map to the bundle keys lb.smxset, lb.gsbreboot and
		// lb.fail, and the CSV line starts with 0.
		LogHistoryModel ok = line("2026/01/02 10:00:00", 2, 7, 1);
		assertEquals("", codes(ok.getErrList()));
		assertEquals("0,2026/01/02 10:00:00,2,7,1", ok.getDataForCsv());
		assertEquals(Arrays.asList("lb.smxset", "lb.gsbreboot", "lb.fail"),
				Arrays.asList(ok.getMenuKindForBundle(), ok.getProcessKindForBundle(), ok.getResultForBundle()));
		assertEquals("lb.pwdchg", line("t", 1, 2, 0).getProcessKindForBundle()); // the system menu numbers its own processes
		assertEquals("HIS001", codes(line(" ", 1, 1, 0).getErrList()));
		// Menu 3 is unknown, so the process number fails too, since no menu's range applies.
		assertEquals("HIS002 HIS003", codes(line("t", 3, 1, 0).getErrList())); // no such menu: no process fits
		assertEquals("HIS003", codes(line("t", 1, 4, 0).getErrList()));        // system: 1 to 3
		assertEquals("HIS003", codes(line("t", 2, 8, 0).getErrList()));        // SMX: 1 to 7
		// Only results 0 and 1 pass.
		assertEquals("HIS004", codes(line("t", 1, 1, 2).getErrList()));
	}

	private static String licence(String code) {
		LicenseModel m = new LicenseModel(true);
		m.setActiCode(code);
		return codes(m.getErrList());
	}

	@Test
	public void licenceCodeForm() {
		assertEquals("", licence("AB3DE-12345-ABCDE-12345-ABCDE-Z"));   // five groups of 5, a hyphen after each, 1 more
		assertEquals("ACTIV_CODE", licence(""));
		assertEquals("ACTIV_CODE", licence("ab3de-12345-ABCDE-12345-ABCDE-Z")); // capitals and digits only
		// The hyphen after the first group is missing.
		assertEquals("ACTIV_CODE", licence("AB3DE12345-ABCDE-12345-ABCDE-Z"));
		// The last group must be exactly one character after a hyphen.
		assertEquals("ACTIV_CODE", licence("AB3DE-12345-ABCDE-12345-ABCDEZZ"));
	}

	@Test
	public void certificateFileExtension() {
		// The allowed list is split on commas, and the extension after the last dot is lowercased
		// before comparing.
		assertTrue(Utilities.checkExt("cert.jks", "jks"));
		assertFalse(Utilities.checkExt("x.ks", "jks"));       // the whole extension, not a part of it
		assertFalse(Utilities.checkExt("jks", "jks"));        // no dot: no extension
		// A trailing dot leaves an empty extension, which matches no entry.
		assertFalse(Utilities.checkExt("cert.", "jks"));
	}

	@Test
	public void savingEmptyContentLeavesAnEmptyFile() throws Exception {
		// The file starts with content so that saving zero bytes has to replace it.
		File dir = Files.createTempDirectory("save").toFile();
		Files.write(new File(dir, "a.txt").toPath(), "old".getBytes());
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("content", new byte[0]);
		FileAccessor acc = new FileAccessor();
		// A return of 0 is the expected result for this save; the commit that follows is what
		// makes the new content final.
		assertEquals(0, acc.saveFile(dir.getPath(), "a.txt", table));
		acc.commitSaveFile();
		assertEquals(0, new File(dir, "a.txt").length());
		// After the commit, no file with the backup extension remains beside the saved one.
		assertFalse(new File(dir, "a.txt" + FileAccessor.BACKUP_FILE_EXT).exists());
	}
}
