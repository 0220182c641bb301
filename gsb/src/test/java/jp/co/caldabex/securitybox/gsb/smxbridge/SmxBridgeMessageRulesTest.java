/*
 * Builds auth-server result objects by hand, passes them into an RO_BridgeKeep session state, and
 * renders that state through the XmlMsg classes, all without a server. challenged supplies a
 * common state after a challenge; tests then call setConfirm, setNews or setFixPassword on it
 * before writing. write captures the rendered body and headers through a proxy response, so each
 * test can compare the exact tail of the XML and the header values.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_fixPassword;
import jp.co.caldabex.nanako.common.RO_getChallenge;

import org.junit.Test;

/**
 * How the bridge's XML answers are written: the status, the text of the code (bundles msg/nanakomsg
 * then msg/login of the gsb war, "CODE:a:b" arguments, the retry count), the seeds, the news block
 * and the HTTP headers.
 */
public class SmxBridgeMessageRulesTest {

	/** The answer as the client receives it; headers go into the map. */
	private static String write(XmlMsg msg, final Map<String, Object> headers) throws Exception {
		// Collects whatever writeResponse prints through getWriter; it is read only after
		// writeResponse returns.
		final StringWriter body = new StringWriter();
		// The proxy answers only what these checks need: getWriter gives a writer over body,
		// setters with arguments are recorded, and every other call returns null.
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
					if (m.getName().equals("getWriter")) return new PrintWriter(body);
					if (m.getName().startsWith("set") && args != null) {
						// One-argument setters such as setContentType are keyed by method name;
						// two-argument ones by their first argument, the header name, with the
						// last argument as value, so setDateHeader("Expires", 0) is stored as the
						// Long 0 under "Expires".
						headers.put(args.length == 1 ? m.getName() : (String) args[0], args[args.length - 1]);
					}
					return null;
				});
		msg.writeResponse(res);
		return body.toString();
	}

	/**
	 * For checks that need only the body; the headers go into a map that is then dropped.
	 */
	private static String write(XmlMsg msg) throws Exception {
		return write(msg, new HashMap<String, Object>());
	}

	/** A session state after a challenge of 1,2,3 (last digit odd). */
	private static RO_BridgeKeep challenged(String change) {
		// The challenge bytes 1, 2, 3 come out as the seed "123", conftype 4 as conf and charcheck
		// "0" as cchk in the rendered XML.
		RO_getChallenge ch = new RO_getChallenge();
		ch.status = 0;
		ch.challenge = new byte[] { 1, 2, 3 };
		ch.conftype = 4;
		ch.charcheck = "0";
		ch.receipt = 7;
		ch.groupId = 190;
		RO_BridgeKeep ro = new RO_BridgeKeep(0, "");
		// The change flag is "0" for a plain login and "1" for a change request, which turns a
		// later successful confirm into status 7.
		assertTrue(ro.setChallenge(ch, "smx01", change));
		return ro;
	}

	@Test
	public void statusAndTextOfTheCode() throws Exception {
		Map<String, Object> headers = new HashMap<String, Object>();
		String xml = write(new BaseXmlMsg(Locale.ENGLISH, null, 100, "EM_SESSION"), headers);
		assertTrue(xml, xml.endsWith("<smx><st>100</st><msg>No login is in progress in this session."
				+ " Please start again with doStart.</msg></smx>"));
		assertEquals("text/xml; charset=UTF-8", headers.get("setContentType"));
		assertEquals("no-cache", headers.get("Cache-Control"));
		assertEquals("no-cache", headers.get("Pragma"));
		// The value is a Long because setDateHeader's last argument is a long.
		assertEquals(0L, headers.get("Expires"));
		// no code: an empty message
		assertTrue(write(new BaseXmlMsg(Locale.ENGLISH, null, 0, "")).endsWith("<smx><st>0</st><msg/></smx>"));
		// the auth server's "CODE:a:b" fills the arguments
		assertTrue(write(new BaseXmlMsg(Locale.ENGLISH, "english", 8, "EM_PSWD_FORMAT:2:3"))
				.contains("<msg>The password needs at least 2 fixed characters and 3 matrix cells.</msg>"));
		// codes of msg/login are found after those of msg/nanakomsg
		assertTrue(write(new BaseXmlMsg(Locale.ENGLISH, null, 0, "SMX_OK_ACCESS")).contains("<msg>Login succeeded.</msg>"));
	}

	@Test(expected = ServletException.class)
	public void aCodeWithoutTextIsRefused() throws Exception {
		// The constructor itself throws when neither bundle has text for the code.
		new BaseXmlMsg(Locale.ENGLISH, null, 1, "EM_NOT_A_CODE");
	}

	@Test
	public void timeoutAndOrderCodesBecomeTheBridgeOnes() throws Exception {
		// The timeout code is swapped for its bridge variant as the state is built.
		assertEquals("EM_AUTH_TIMEOUT_BRIDGE", new RO_BridgeKeep(1, "EM_AUTH_TIMEOUT").getMessage());
		RO_BridgeKeep ro = challenged("0");
		RO_confirm conf = new RO_confirm();
		conf.status = 1;
		conf.emsg = "EM_ILLEGAL_TRAN";
		// The auth server's wrong-order code is shown with the bridge's own text, so it is mapped
		// as well.
		ro.setConfirm(conf, 4);
		assertTrue(write(new BaseXmlMsg(Locale.ENGLISH, null, ro))
				.contains("<msg>The steps came in the wrong order. Please start again with doStart.</msg>"));
	}

	@Test
	public void wrongPasswordCarriesTheNewSeedAndTheTriesLeft() throws Exception {
		RO_BridgeKeep ro = challenged("0");
		assertTrue(write(new ChallengeCodeMsg(Locale.ENGLISH, null, ro))
				.endsWith("<st>0</st><msg/><sd>123</sd><conf>4</conf><cchk>0</cchk></smx>"));
		RO_confirm conf = new RO_confirm();
		conf.status = 22;
		conf.emsg = "EM_PSWD_RETRY";
		conf.chance = 2;
		conf.challenge = new byte[] { 9, 0, 8 };
		conf.charcheck = "0";
		ro.setConfirm(conf, 4);
		// A retry carries a fresh challenge: bytes 9, 0, 8 become sd 908, and chance 2 both fills
		// the "Tries left" text and becomes ch.
		assertTrue(write(new ConfirmNGMsg(Locale.ENGLISH, null, ro)).endsWith("<st>22</st>"
				+ "<msg>The password is wrong. Tries left: 2.</msg><sd>908</sd><conf>4</conf><cchk>0</cchk><ch>2</ch></smx>"));
	}

	@Test
	public void successOfAChangeRequestBecomesTheChangeStep() throws Exception {
		RO_BridgeKeep ro = challenged("1");
		RO_confirm conf = new RO_confirm();
		conf.status = 0;
		// With the change flag "1", success turns into status 7 and takes conftype 3 from this
		// call, while the seed stays the challenge's "123".
		ro.setConfirm(conf, 3);
		assertEquals(7, ro.getStatus());
		assertEquals(3, ro.getConfType());
		assertEquals("123", ro.getMatrixSeed());
	}

	@Test
	public void newsBlock() throws Exception {
		RO_BridgeKeep ro = challenged("0");
		RO_confirm conf = new RO_confirm();
		conf.status = 0;
		conf.lastDT = "2026-05-06 07:08:09.0";
		ro.setConfirm(conf, 4);
		RO_NEWS news = new RO_NEWS();
		news.info = 1;
		// The first entry is the title; each later line becomes an nmsg numbered from 0, and the
		// empty one is written self-closed.
		news.newsData = new String[] { "Title", "First line", "" };
		ro.setNews(news);
		String xml = write(new ConfirmOKMsg(Locale.ENGLISH, null, ro));
		assertTrue(xml, xml.endsWith("<st>0</st><msg/><news><titl>Title</titl><nmsg order=\"0\">First line</nmsg>"
				+ "<nmsg order=\"1\"/><lldt>Last login 2026-05-06 07:08:09</lldt></news></smx>"));

		// 1970: no earlier login; password term in whole days
		ro = challenged("0");
		// The confirm object is reused; a last-login time in 1970 is written as a first login
		// rather than as a time.
		conf.lastDT = "1970-01-01 09:00:00.0";
		RO_getChallenge ch = new RO_getChallenge();
		ch.status = 0;
		ch.challenge = new byte[] { 1 };
		// The term is set three days and one hour ahead, so the whole-day count stays 3 even if
		// some time passes before rendering.
		ch.pswdterm = System.currentTimeMillis() + 3L * 24 * 3600 * 1000 + 3600 * 1000;
		ch.datelock = "0";
		ro.setChallenge(ch, "smx01", "0");
		ro.setConfirm(conf, 4);
		ro.setNews(news);
		xml = write(new NewsMsg(Locale.ENGLISH, null, ro));
		assertTrue(xml, xml.contains("<lldt>This is your first login.</lldt>"));
		// Only requires a 3 inside the term text, leaving the wording and date format to the
		// bundle.
		assertTrue(xml, xml.matches(".*<term>Password valid until [^<]*3[^<]*</term>.*"));
		// (texts of msg/login: LBL_PSWD_TERM SMX_PSWD_TERM, LBL_DATE_LOCK SMX_PSWD_TODAY)
		assertTrue(xml, xml.matches(".*<dtlk>[^<]+</dtlk></news>.*"));

		// no news for the group (info 0): no news block
		news.info = 0;
		// info 0 drops the whole news element while the status and message remain.
		ro.setNews(news);
		assertTrue(write(new NewsMsg(Locale.ENGLISH, null, ro)).endsWith("<st>0</st><msg/></smx>"));
	}

	@Test
	public void cancelledChangeAnswersStatus9() throws Exception {
		RO_BridgeKeep ro = challenged("1");
		RO_fixPassword fix = new RO_fixPassword();
		fix.status = 0;
		// FIX_NG gives status 9 and clears the login id from the state.
		ro.setFixPassword(fix, RO_BridgeKeep.FIX_NG);
		assertTrue(write(new FixPasswordNGMsg(Locale.ENGLISH, null, ro))
				.endsWith("<st>9</st><msg>The password change was cancelled.</msg></smx>"));
		assertNull(ro.getLoginId());
	}
}
