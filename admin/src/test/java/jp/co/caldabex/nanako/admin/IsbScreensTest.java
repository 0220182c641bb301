/*
 * Drives the ISB screens with a single browser session shared by the whole class and kept in
 * static fields. After each change it checks the page text, the rows read back through
 * RadiusScreensTest.one, and the list files that the stub commands leave under isb1/ of the
 * sandbox. start runs cleanUp before reading isb_info, so leftovers of an earlier run are cleared
 * first. cleanUp runs again after the class and, once a browser exists, puts the saved address and
 * subnet back. The helpers service and control send every field of their forms, so each test only
 * names the values it varies.
 */
package jp.co.caldabex.nanako.admin;

import static jp.co.caldabex.nanako.admin.RadiusScreensTest.one;
import static jp.co.caldabex.nanako.admin.RadiusScreensTest.sandbox;
import static jp.co.caldabex.nanako.admin.RadiusScreensTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ISB screens of the console: the ISB's addresses and subnets, the services, the ISB groups
 * and the services each group may reach. Each change writes the ISB's list file into the data folder and
 * copies it to the ISB, a folder of the sandbox (isb1/), by the stub commands.
 */
public class IsbScreensTest {

	/**
	 * Static because start and cleanUp are static and serve the whole class.
	 */
	private static AdminWar.Browser b;
	private static String cred;
	/**
	 * The isb_info values found before any test, written back by cleanUp.
	 */
	private static String oldIp;
	private static String oldSubnet;

	@BeforeClass
	public static void start() throws Exception {
		AdminWar.start();
		// Called while b is still null, so only the isbtest services and their control rows are
		// removed here and isb_info is left untouched.
		cleanUp();
		oldIp = one("SELECT isb_ip FROM isb_info");
		oldSubnet = one("SELECT isb_subnet FROM isb_info");
		b = new AdminWar.Browser();
		b.login("admin", "adminpass1");
		cred = b.field("CRED");
		assertTrue(b.last, cred != null);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		sql("DELETE FROM service_control WHERE service_no IN (SELECT service_no FROM service_info WHERE service_name LIKE 'isbtest%')");
		sql("DELETE FROM service_info WHERE service_name LIKE 'isbtest%'");
		// b is set only after start has read oldIp and oldSubnet, so isb_info is rewritten only
		// when those values were taken.
		if (b != null) {
			sql("DELETE FROM isb_info");
			// With neither value saved, isb_info is left empty.
			if (oldIp != null || oldSubnet != null) {
				sql("INSERT INTO isb_info (isb_ip, isb_subnet) VALUES (?, ?)", oldIp, oldSubnet);
			}
		}
	}

	@Test
	public void isbAddressesAndSubnets() throws Exception {
		assertTrue(b.handler("IsbInfoInput", cred), b.last.contains("name=\"ISB_IP\""));
		// Two addresses in one text area, separated by CRLF.
		b.handler("IsbInfoEntry", cred, "ISB_IP", "192.0.2.1\r\n192.0.2.2", "ISB_SUBNET", "192.0.2.0/24");
		assertTrue(b.last, b.last.contains("The ISB settings have been saved.") && !b.last.contains("FILE_RESULT"));
		// The addresses are stored comma-joined in one column but written to the list file one per
		// line with LF endings.
		assertEquals("192.0.2.1,192.0.2.2", one("SELECT isb_ip FROM isb_info"));
		assertEquals("192.0.2.1\n192.0.2.2\n", read(sandbox().resolve("isb1/isb_ip.lst")));
		assertEquals("192.0.2.0/24\n", read(sandbox().resolve("isb1/isb_subnet.lst")));
		assertTrue(b.handler("IsbInfoInput", cred), b.last.contains(">192.0.2.1\n192.0.2.2</textarea>"));
		// a leading zero, a mask beyond 32 bits
		b.handler("IsbInfoEntry", cred, "ISB_IP", "192.0.2.01", "ISB_SUBNET", "192.0.2.0/33");
		// Both faults are reported together on one page.
		assertTrue(b.last, b.last.contains(">ISB301<") && b.last.contains(">ISB302<"));
	}

	@Test
	public void servicesAndServiceControl() throws Exception {
		assertTrue(b.handler("ServiceInfoList", cred), b.last.contains("id=\"new\""));
		assertTrue(b.handler("ServiceInfoInput", cred, "OPERATION", "insert"), b.last.contains("name=\"PORT_NO2\""));
		// An empty second port makes a single-port service.
		service("insert", "", "isbtestweb", "tcp", "8080", "");
		assertTrue(b.last, b.last.contains("The service has been added."));
		service("insert", "", "isbtestrange", "udp", "5000", "5100");
		String web = one("SELECT service_no::text FROM service_info WHERE service_name = 'isbtestweb' AND delete_flag = '0'");
		String range = one("SELECT service_no::text FROM service_info WHERE service_name = 'isbtestrange' AND delete_flag = '0'");
		assertEquals("5000 5100", one("SELECT port_no FROM service_info WHERE service_no = ?::int", range));

		assertTrue(b.handler("ServiceGroupList", cred), b.last.contains("SCL_GROUP=1\">Service control</a>"));
		assertTrue(b.handler("ServiceControlList", cred, "SCL_GROUP", "1"), b.last.contains("id=\"new\""));
		// An empty SERVICE_NO and HOST_NAME ask for a new entry's form, which offers the services
		// by name.
		assertTrue(b.handler("ServiceControlInput", cred, "SCL_GROUP", "1", "SERVICE_NO", "", "HOST_NAME", ""), b.last.contains(">isbtestweb<"));
		control("insert", web, "localhost", "", "");
		assertTrue(b.last, b.last.contains("The service control entry has been added."));
		control("insert", range, "127.0.0.1", "", "");
		Path list = sandbox().resolve("isb1/isb_service.lst");
		String lst = read(list);
		assertTrue(lst, lst.contains("tcp localhost 8080\n") && lst.contains("udp 127.0.0.1 5000 5100\n"));
		// The entry being changed is named by its old service and host; here its host goes from
		// localhost to 127.0.0.1.
		control("update", web, "127.0.0.1", web, "localhost");
		assertTrue(b.last, b.last.contains("The service control entry has been updated."));
		assertTrue(read(list).contains("tcp 127.0.0.1 8080\n"));

		b.handler("ServiceControlDelete", cred, "SCL_GROUP", "1", "SERVICE_NO", range, "HOST_NAME", "127.0.0.1");
		assertTrue(b.last, b.last.contains("The service control entry has been deleted."));
		assertFalse(read(list).contains("5000 5100"));
		// Deleting a service also flags its service control rows. A min(delete_flag) of '1' shows
		// no row of it is still '0', and its line leaves the list file.
		b.handler("ServiceInfoDelete", cred, "SERVICE_NO", web);
		assertTrue(b.last, b.last.contains("The service has been deleted."));
		assertFalse(read(list).contains("8080"));
		assertEquals("1", one("SELECT min(delete_flag) FROM service_control WHERE service_no = ?::int", web));
	}

	@Test
	public void serviceRules() throws Exception {
		// One post carries an empty name, protocol icmp and port 70000; the page lists ISB101,
		// ISB112 and ISB113 together.
		service("insert", "", "", "icmp", "70000", "");
		assertTrue(b.last, b.last.contains(">ISB101<") && b.last.contains(">ISB112<") && b.last.contains(">ISB113<"));
		service("insert", "", "isbtestbad", "tcp", "", "80");
		assertTrue(b.last, b.last.contains(">ISB103<"));
		// A second port below the first gives ISB123.
		service("insert", "", "isbtestbad", "tcp", "90", "80");
		assertTrue(b.last, b.last.contains(">ISB123<"));
		service("insert", "", "isbtestrule", "tcp", "22", "");
		String no = one("SELECT service_no::text FROM service_info WHERE service_name = 'isbtestrule' AND delete_flag = '0'");
		control("insert", "", "", "", "");
		assertTrue(b.last, b.last.contains(">ISB001<") && b.last.contains(">ISB002<"));
		// Names under .invalid never resolve, so the host check refuses it.
		control("insert", no, "no-such-host.invalid", "", "");
		assertTrue(b.last, b.last.contains(">ISB013<"));
		control("insert", no, "localhost", "", "");
		// The same service and host a second time gives ISB021.
		control("insert", no, "localhost", "", "");
		assertTrue(b.last, b.last.contains(">ISB021<"));
	}

	@Test
	public void serviceGroups() throws Exception {
		String name = one("SELECT scl_name FROM service_group WHERE scl_group = 2");
		// The input page is expected to have one SCL_GROUPn field per service_group row, numbered
		// 1 up to count.
		int count = Integer.parseInt(one("SELECT count(*)::text FROM service_group"));
		assertTrue(b.handler("ServiceGroupInput", cred), b.last.contains("name=\"SCL_GROUP" + count + "\""));
		// The form holds each group as a name/value pair at indexes 2i-2 and 2i-1, then
		// INTERNET_FLAG2=1 at the end. For count 3 that is 8 slots: SCL_GROUP1, name1, SCL_GROUP2,
		// name2, SCL_GROUP3, name3, INTERNET_FLAG2, 1.
		String[] form = new String[count * 2 + 2];
		for (int i = 1; i <= count; i++) {
			form[i * 2 - 2] = "SCL_GROUP" + i;
			form[i * 2 - 1] = one("SELECT scl_name FROM service_group WHERE scl_group = ?", i);
		}
		// Index 3 holds group 2's name; left blank, it gives ISB201.
		form[3] = "";
		form[count * 2] = "INTERNET_FLAG2";
		form[count * 2 + 1] = "1";
		b.handler("ServiceGroupEntry", cred, form);
		assertTrue(b.last, b.last.contains(">ISB201<"));
		// With a name again, the same form is saved and group 2's internet flag becomes '1'.
		form[3] = name + " (internet)";
		try {
			b.handler("ServiceGroupEntry", cred, form);
			assertTrue(b.last, b.last.contains("The service groups have been saved."));
			assertEquals("1", one("SELECT internet_flag FROM service_group WHERE scl_group = 2"));
		} finally {
			// Restores group 2's name and flag even when an assertion above fails.
			sql("UPDATE service_group SET scl_name = ?, internet_flag = '0' WHERE scl_group = 2", name);
		}
	}

	private static void service(String op, String no, String name, String protocol, String port1, String port2) throws Exception {
		// Every field of the service form is sent, with COMMENT always empty.
		b.handler("ServiceInfoEntry", cred, "OPERATION", op, "SERVICE_NO", no, "SERVICE_NAME", name, "PROTCOL_NAME", protocol,
				"PORT_NO1", port1, "PORT_NO2", port2, "COMMENT", "");
	}

	private static void control(String op, String no, String host, String oldNo, String oldHost) throws Exception {
		// Always posts to service group 1.
		b.handler("ServiceControlEntry", cred, "OPERATION", op, "SCL_GROUP", "1", "SERVICE_NO", no, "HOST_NAME", host,
				"OLD_SERVICE_NO", oldNo, "OLD_HOST_NAME", oldHost);
	}

	private static String read(Path p) throws Exception {
		// The list files are read as UTF-8 so they compare directly with the expected strings.
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}
}
