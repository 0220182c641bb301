package jp.co.caldabex.nanako.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administrator's matrix login through the war's web.xml (AdminServlet against the auth server):
 * the seeded administrator admin/adminpass1 (db/seed.sql). A fixed password is its own one-time
 * password (ComServ.getHashSt; the auth server upper-cases a plain answer).
 */
public class AdminLoginTest {

	@BeforeClass
	public static void start() throws Exception {
		AdminWar.start();
	}

	@Test
	public void wrongPasswordThenRightOneOpensTheConsole() throws Exception {
		AdminWar.Browser b = new AdminWar.Browser();
		b.login("admin", "wrongpass1");
		assertTrue(b.last, b.last.contains("The password is wrong. Tries left"));
		assertEquals("doPasswordCheck", b.field("PROC"));

		b.post("/admin/servlet/AdminServlet", "PROC", "doPasswordCheck", "REPORT", "adminpass1", "REF", b.field("REF"));
		// doFinish made the LOGIN with its credential and forwarded to JSP.ADMIN_SERVLET
		String cred = b.field("CRED");
		assertNotNull(b.last, cred);
		assertTrue(cred.matches("[0-9]{5}"));
		assertEquals("AdminMain", b.field("HANDLER"));

		// the frame: the menu and the top page carry the credential
		String main = b.handler("AdminMain", cred);
		assertTrue(main, main.contains("HANDLER=AdminMenu&CRED=" + cred));
		assertTrue(main, main.contains("HANDLER=AdminTop&CRED=" + cred));
	}

	@Test
	public void unknownLoginIdIsRefused() throws Exception {
		AdminWar.Browser b = new AdminWar.Browser();
		b.login("nosuchadmin", "whatever1");
		assertEquals(null, b.field("CRED"));
		assertTrue(b.last, b.last.contains("doPasswordCheck") || b.last.contains("wrong"));
	}
}
