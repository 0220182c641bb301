package jp.co.caldabex.securitybox.sll;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import jp.co.caldabex.nanako.common.RO_sllconfirm;
import jp.co.caldabex.nanako.common.SO_sllConfirm;
import jp.co.caldabex.nanako.common.SO_sllConfirm_Aventail_8_0_1;
import jp.co.caldabex.nanako.common.SO_sllConfirm_Neoteris_3_2_L;
import jp.co.caldabex.nanako.common.SO_sllConfirm_Safeborder_3;
import jp.co.caldabex.securitybox.sll.vpn.Aventail_8_0_1_Factory;
import jp.co.caldabex.securitybox.sll.vpn.Aventail_8_0_1_Parameter;
import jp.co.caldabex.securitybox.sll.vpn.Nsas_1_1_0_Parameter;
import jp.co.caldabex.securitybox.sll.vpn.Universal_Parameter;

import org.junit.Test;

/**
 * The rules the seamless VPN login rests on: the device parameters taken from the password page
 * (VariableInputParameter.checkAll, getSendObject) and the auth server's check of them
 * (SO_sllConfirm_*.chkStatus against the CLIENT_INFO of the VPN client).
 */
public class SllRulesTest {

	/**
	 * Builds a request-style parameter map from name/value pairs, each value wrapped in a
	 * one-element array; a trailing name with no value is dropped.
	 */
	private static Map<String, String[]> form(String... nv) {
		Map<String, String[]> m = new HashMap<>();
		for (int i = 0; i + 1 < nv.length; i += 2) m.put(nv[i], new String[] { nv[i + 1] });
		return m;
	}

	@Test
	public void checkAllTakesTheLoginAndTheDeviceFields() {
		Universal_Parameter u = new Universal_Parameter();
		u.checkAll(form("LOGINID", "user01", "PASSWORD", "pa\"ss"));
		assertNull(u.getErrorCode());
		assertEquals("user01", u.getLogin());
		// The parameters string puts each value in double quotes and escapes an inner quote with a
		// backslash, so pa"ss becomes "pa\"ss".
		assertEquals("\"user01\",\"pa\\\"ss\"", u.getParametersString());

		Aventail_8_0_1_Parameter a = (Aventail_8_0_1_Parameter) new Aventail_8_0_1_Factory().newVariableInputParameter();
		a.checkAll(form("LOGINID", "user01", "PASSWORD", "pw", "realm", "Staff"));
		assertEquals("Staff", a.getRealm());
		// the realm travels to the auth server with the confirm
		assertEquals("Staff", ((SO_sllConfirm_Aventail_8_0_1) a.getSendObject()).realm);
		// a field missing from a later call keeps the value of the earlier one
		a.checkAll(form("PASSWORD", "pw2"));
		assertEquals("user01", a.getUsername());
		assertEquals("pw2", a.getPassword());

		Nsas_1_1_0_Parameter n = new Nsas_1_1_0_Parameter();
		n.checkAll(form("LOGINID", "id", "PASSWORD", "code"));
		// For Nsas the login and password sit between two empty quoted fields, so the string
		// always holds four values.
		assertEquals("\"\",\"id\",\"code\",\"\"", n.getParametersString());
	}

	@Test
	public void realmAndGroupChecksOfTheAuthServer() throws Exception {
		String twoRealms = "sll.form.realm.length=2\nsll.form.realm.0=Staff\nsll.form.realm.1=Partners\n";
		SO_sllConfirm_Aventail_8_0_1 so = (SO_sllConfirm_Aventail_8_0_1) SO_sllConfirm.getSO_sllConfirm("Aventail_8_0_1", twoRealms);
		RO_sllconfirm ro = new RO_sllconfirm();
		ro.status = 0;
		so.realm = "Staff";
		// chkStatus returns false when the check passes and leaves status alone; true means a
		// failure, with status and emsg set.
		assertFalse(so.chkStatus(ro));
		assertEquals(0, ro.status);
		so.realm = "Other";
		assertTrue(so.chkStatus(ro));
		assertEquals(24, ro.status);
		assertEquals("EM_SLL_REALM", ro.emsg);
		// The realm is sent as a form field of the post message, e.g. "&realm=Other".
		assertEquals("&realm=Other", so.getPostMessage());

		// one realm or none to choose from: not checked
		so = (SO_sllConfirm_Aventail_8_0_1) SO_sllConfirm.getSO_sllConfirm("Aventail_8_0_1", "sll.form.realm.length=1\nsll.form.realm.0=Staff\n");
		so.realm = "Other";
		ro = new RO_sllconfirm();
		assertFalse(so.chkStatus(ro));
		// no length in CLIENT_INFO: a settings error
		so = (SO_sllConfirm_Aventail_8_0_1) SO_sllConfirm.getSO_sllConfirm("Aventail_8_0_1", "");
		// An empty CLIENT_INFO has no sll.form.realm.length, which gives status 3 rather than a
		// realm mismatch.
		assertTrue(so.chkStatus(ro));
		assertEquals(3, ro.status);
		assertEquals("EM_SLL_PROPS", ro.emsg);

		SO_sllConfirm_Neoteris_3_2_L l = (SO_sllConfirm_Neoteris_3_2_L) SO_sllConfirm.getSO_sllConfirm("Neoteris_3_2_L",
				"sll.form.group.length=2\nsll.form.group.0=A\nsll.form.group.1=B\n");
		l.group = "C";
		ro = new RO_sllconfirm();
		assertTrue(l.chkStatus(ro));
		assertEquals("EM_SLL_GROUP", ro.emsg);

		// Safeborder checks its domain even with one entry
		SO_sllConfirm_Safeborder_3 s = (SO_sllConfirm_Safeborder_3) SO_sllConfirm.getSO_sllConfirm("Safeborder_3",
				"sll.form.cadomain.length=1\nsll.form.cadomain.0=corp\n");
		s.cadomain = "corp";
		assertFalse(s.chkStatus(new RO_sllconfirm()));
		s.cadomain = "home";
		ro = new RO_sllconfirm();
		assertTrue(s.chkStatus(ro));
		assertEquals("EM_SLL_DOMAIN", ro.emsg);

		// Universal and Cisco have nothing to check; the class comes from DISCRIMINATE
		assertFalse(SO_sllConfirm.getSO_sllConfirm("Universal", "").chkStatus(new RO_sllconfirm()));
		assertFalse(SO_sllConfirm.getSO_sllConfirm("CiscoASA_5500", "").chkStatus(new RO_sllconfirm()));
		assertEquals("Swanstor_1", SO_sllConfirm.getSO_sllConfirm("Swanstor_1", "").getSllName());
		// An unknown or null device name gives null rather than throwing.
		assertNull(SO_sllConfirm.getSO_sllConfirm("NoSuchDevice", ""));
		assertNull(SO_sllConfirm.getSO_sllConfirm(null, ""));
	}
}
