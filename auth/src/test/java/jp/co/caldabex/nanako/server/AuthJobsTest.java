/*
 * Exercises the auth server's servlets one job at a time through the AuthTestServer helpers, which
 * post form bodies and return the reply as a map whose ST entry each test checks, 0 for success.
 * Other jobs go through the NWAPI clients, the command-line client run as a child process, or the
 * start-up listener called directly. Each test makes its own user with newUser, so tests do not
 * share a user's state.
 */
package jp.co.caldabex.nanako.server;

import static jp.co.caldabex.nanako.server.AuthTestServer.*;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jp.co.caldabex.nanako.api.NWAPI;
import jp.co.caldabex.nanako.api.NWAPI2;
import jp.co.caldabex.nanako.common.RO_ACL;
import jp.co.caldabex.nanako.common.RO_NASINFO;
import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.common.RO_SP;
import jp.co.caldabex.nanako.common.RO_SSO;
import jp.co.caldabex.nanako.common.RO_USER;
import jp.co.caldabex.nanako.common.RO_confirm;
import jp.co.caldabex.nanako.common.RO_getChallenge;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** One test per job of the auth server, each through the servlets as web.xml maps them. */
public class AuthJobsTest {

	/** The Windows client's User-Agent (LogItem.SMX_FOR_WIN). */
	private static final String WIN = "SMX for Win";

	@Test
	public void challengeThenConfirm() throws Exception {
		newUser("tconf");
		Map<String, String> chal = challenge("tconf");
		assertEquals("0", chal.get("ST"));
		assertEquals("4", chal.get("BOX"));
		assertEquals("100", chal.get("GRP"));
		// RC is the receipt the confirmation posts back.
		assertTrue(Integer.parseInt(chal.get("RC")) > 0);
		assertEquals("0", post("ConfirmationServer", "alias=tconf&receipt=" + chal.get("RC")
				+ "&conftype=4&hashflg=0&hash=userpass1&from=GSB&fdom=&authMethod=&matrixGenMode=").get("ST"));
		// A wrong password gives 22 with EM_PSWD_RETRY.
		Map<String, String> wrong = login("tconf", "nopass123");
		assertEquals("22", wrong.get("ST"));
		assertEquals("EM_PSWD_RETRY", wrong.get("EM"));
	}

	@Test
	public void patternChange() throws Exception {
		newUser("tpat");
		Map<String, String> chal = challenge("tpat");
		// The pattern change starts from the challenge's CC, CHA and MO values and the old
		// password; its receipt is then used for the new password and the decision, in that order.
		Map<String, String> pat = post("PatternServer", "alias=tpat&challenge=" + chal.get("CC")
				+ "&charcheck=" + chal.get("CHA") + "&mouse=" + chal.get("MO")
				+ "&hashflg=0&hash=userpass1&newid=tpat&newtype=4&fdom=&authMethod=&matrixGenMode=");
		assertEquals("0", pat.get("ST"));
		String receipt = pat.get("RC");
		Map<String, String> pw = post("PasswordServer", "alias=tpat&newid=tpat&receipt=" + receipt
				+ "&password0=newpass12&password1=newpass12&fdom=&authMethod=&matrixGenMode=");
		assertEquals("0", pw.get("ST"));
		// The password step gives the new password back in its own form, compared here whole.
		assertEquals("FnFeFwFpFaFsFsF1F2", pw.get("PW"));
		// Only after DecidePswdServer with func=OK does the new password work and the old one fail
		// with 22.
		assertEquals("0", post("DecidePswdServer", "alias=tpat&newid=tpat&receipt=" + receipt
				+ "&func=OK&fdom=").get("ST"));
		assertEquals("0", login("tpat", "newpass12").get("ST"));
		assertEquals("22", login("tpat", "userpass1").get("ST"));
	}

	/**
	 * The console client "nanako l" through NWAPI: a wrong password, the right one against the
	 * retry challenge, then a pattern change (command "al"). Its password helper ./getnanakopass.exe
	 * is played by a script giving the next line of answers.txt after much text on its standard
	 * error; each prompt read from standard input gets its line when it shows.
	 */
	@Test(timeout = 120000)
	public void consoleClient() throws Exception {
		newUser("tcli");
		url();
		Path dir = Files.createTempDirectory("nanako-cli");
		// Four answers in order: a wrong password, the right one, then the new password twice.
		Files.write(dir.resolve("answers.txt"), "wrongpw1\nuserpass1\nnewpass12\nnewpass12\n".getBytes("UTF-8"));
		Path helper = dir.resolve("getnanakopass.exe");
		// The helper writes 100000 bytes of warnings to standard error before its answer, then
		// prints the first line of answers.txt and deletes it, so each call gets the next answer.
		Files.write(helper, "#!/bin/sh\nyes warning | head -c 100000 >&2\nhead -n 1 answers.txt\nsed -i 1d answers.txt\n".getBytes("UTF-8"));
		helper.toFile().setExecutable(true);
		// Under Surefire the child gets the test class path from surefire.test.class.path,
		// otherwise the JVM's own class path.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child runs in the temporary folder, where ./getnanakopass.exe is found, with
		// standard error merged into standard output so the loop reads one stream.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Dnanako.param=" + System.getProperty("nanako.param"), "jp.co.caldabex.nanako.util.nanako", "l")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Pairs of prompt and answer: when the output so far ends with dialog[step],
		// dialog[step+1] is typed, e.g. after "Command ?\nnanako> " it types al; the final null
		// closes standard input so the client ends.
		String[] dialog = { "( alias name )\nnanako> ", "tcli", "Command ?\nnanako> ", "al",
				"( alias name )\nal> ", "tcli", "( 3 or 4 )\nal> ", "4", "OK or NG\nal> ", "OK",
				"Command ?\nnanako> ", null };
		StringBuilder out = new StringBuilder();
		OutputStream in = p.getOutputStream();
		int step = 0;
		// Read one char at a time so a prompt is seen without a line end after it; each byte is
		// taken as one char.
		for (int c; (c = p.getInputStream().read()) != -1;) {
			out.append((char) c);
			// step < dialog.length stops matching after the last pair; reading goes on until the
			// client exits.
			if (step < dialog.length && out.toString().endsWith(dialog[step])) {
				if (dialog[step + 1] == null) {
					in.close();
				} else {
					in.write((dialog[step + 1] + "\n").getBytes("UTF-8"));
					in.flush();
				}
				step += 2;
			}
		}
		// indexOf > 0 asks for the text anywhere after the first character of the output.
		assertTrue(out.toString(), out.indexOf("nanako: Confirmation NG.") > 0);
		assertTrue(out.toString(), out.indexOf("nanako: Confirmation OK.") > 0);
		assertTrue(out.toString(), out.indexOf("Accepted.") > 0);
		// The new password set through the client works for a normal login.
		assertEquals("0", login("tcli", "newpass12").get("ST"));
	}

	@Test
	public void apiCommandServer() throws Exception {
		newUser("tapi");
		// gsb_level 3 and the mail address are set in the database first, so getACL and
		// getUserByLID must return them.
		update("update usermaster set gsb_level = 3, mail = 'tapi@localhost' where user_id = 'tapi'");
		NWAPI2 api = new NWAPI2();
		RO_ACL acl = api.getACL("tapi");
		assertNull(code(acl.exception));
		assertNotNull(acl.aAccessControl);
		assertEquals(3, acl.userLevel);
		RO_NEWS news = api.getNews("tapi");
		assertNull(code(news.exception));
		assertNotNull(news.newsData[0]);
		RO_NASINFO nas = api.getNasInfo();
		// The NAS info comes from the test settings: realm separator @ and 15 VPN entries.
		assertEquals("@", nas.realmSeparator);
		assertEquals(15, nas.vpnList.size());
		RO_USER user = api.getUserByLID("tapi", "UTF-8");
		assertEquals(0, user.status);
		assertEquals("tapi", user.getUserID());
		assertEquals("tapi@localhost", user.getMail());
		RO_SP sp = api.getSP();
		assertNull(code(sp.exception));
		assertNotNull(sp.sp_ctl);
		// the gateway stores a user's SSO data (insert, then update) and gets it back
		assertNull(code(api.setSSO("tapi", 921, "first", "").exception));
		// The second setSSO for the same user and id 921 replaces the param, so the stored row
		// must hold second.
		RO_SSO sso = api.setSSO("tapi", 921, "second", "");
		assertNull(code(sso.exception));
		assertNotNull(sso.aSSOInfomation);
		assertEquals("second", query("nanakodb", "select param from sso_info where user_id = 'tapi'"));
	}

	@Test
	public void getDBinfoOwnAlias() throws Exception {
		newUser("tdbi");
		// getOwnAlias returns the user's own login in LN; an unknown alias gives 41 with LC 0.
		Map<String, String> own = post("GetDBinfoSvr", "alias=tdbi&func=getOwnAlias");
		assertEquals("0", own.get("ST"));
		assertEquals("tdbi", own.get("LN"));
		Map<String, String> unknown = post("GetDBinfoSvr", "alias=tnobody&func=getOwnAlias");
		assertEquals("41", unknown.get("ST"));
		assertEquals("0", unknown.get("LC"));
	}

	/** The start-up check (AuthServletContextListener of web.xml) reports the licence that is not entered. */
	@Test
	public void startUpReportsNoLicence() throws Exception {
		url();
		StringWriter log = new StringWriter();
		Logger.getLogger(AuthServletContextListener.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		// Called directly with a null context, the listener runs its start-up check and logs
		// through log4j into the appender added above.
		new AuthServletContextListener().contextInitialized(null);
		assertTrue(log.toString(), log.toString().contains("ServerLicense Load : NG"));
	}

	/** The error code an RO_* object carries; null when there is none (the ROs hold an empty CommonException). */
	private static String code(CommonException e) {
		// An empty error code counts as none, so null means no error.
		return e == null || e.getErrorCode() == null || e.getErrorCode().length() == 0 ? null : e.getErrorCode();
	}

	@Test
	public void logServerWritesAccessLog() throws Exception {
		// A name made unique with nanoTime picks out this call's row in access_log of logdb1.
		String other = "logserver-" + System.nanoTime();
		Map<String, String> ro = post("LogServer", "timeStamp=2026-01-02 03:04:05.0&infoOrigin=GSB&loginID=tlog"
				+ "&gourpID=100&IPAdress=192.0.2.1&action=AA0101&status=AS0101&other=" + other);
		assertEquals("0", ro.get("ST"));
		assertEquals("tlog", query("logdb1", "select login_id from access_log where other = ?", other));
	}

	@Test
	public void standardHello() throws Exception {
		// HELLO gives 0 and FINE; BYE gives 2.
		Map<String, String> ro = post("StandardSvr", "user=&func=HELLO");
		assertEquals("0", ro.get("ST"));
		assertEquals("FINE", ro.get("LN"));
		assertEquals("2", post("StandardSvr", "user=&func=BYE").get("ST"));
	}

	@Test
	public void tokenConfirmation() throws Exception {
		newUser("ttok");
		// Only the challenge is made: TokenConfirmation works on the open transaction, without a
		// receipt.
		challenge("ttok");
		assertEquals("0", post("TokenConfirmation", "alias=ttok&hash=userpass1&cip=127.0.0.1").get("ST"));
		// the transaction is used up
		assertEquals("13", post("TokenConfirmation", "alias=ttok&hash=userpass1&cip=127.0.0.1").get("ST"));
	}

	@Test
	public void windowsLogon() throws Exception {
		newUser("twin");
		// The WIN User-Agent marks the request as the Windows client for the challenge and for
		// each Windows servlet after it.
		String receipt = post("ChallengeServer", "alias=twin&from=WIN", WIN).get("RC");
		assertEquals("0", post("WinConfirmationServer", "alias=twin&receipt=" + receipt
				+ "&hash=userpass1&domain=CORP&conftype=4&hashflg=0", WIN).get("ST"));
		// update=1 stores the domain account, which the next confirmation returns as WU and WP.
		assertEquals("0", post("WinDomainAuthServer", "alias=twin&receipt=" + receipt
				+ "&update=1&winDomain=CORP&winUser=alice&winPW=secret&offinfo=0", WIN).get("ST"));
		// next logon gives the stored domain account back
		receipt = post("ChallengeServer", "alias=twin&from=WIN", WIN).get("RC");
		Map<String, String> conf = post("WinConfirmationServer", "alias=twin&receipt=" + receipt
				+ "&hash=userpass1&domain=CORP&conftype=4&hashflg=0", WIN);
		assertEquals("0", conf.get("ST"));
		assertEquals("alice", conf.get("WU"));
		assertEquals("secret", conf.get("WP"));
		assertEquals("0", post("WinOffResourceChargeServer", "alias=twin&receipt=" + receipt, WIN).get("ST"));
		// other clients are refused
		assertEquals("2", post("WinDomainAuthServer", "alias=twin&receipt=" + receipt, null).get("ST"));
	}

	/** Content-Length counts the reply in its charset (Windows-31J): a Japanese domain user comes back whole. */
	@Test
	public void windowsLogonJapaneseDomainUser() throws Exception {
		newUser("twinj");
		// A domain user in half-width katakana is inserted directly, so the reply holds characters
		// that take one byte each in Windows-31J but three in UTF-8.
		update("insert into win_account (login_id, group_id, domain_name, domain_user, domain_pw, last_logon_date)"
				+ " values ('twinj', 100, 'CORP', '\uff71\uff72', 'secret', now())");
		String receipt = post("ChallengeServer", "alias=twinj&from=WIN", WIN).get("RC");
		HttpURLConnection c = (HttpURLConnection) new URL(url() + "WinConfirmationServer").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("User-Agent", WIN);
		c.getOutputStream().write(("alias=twinj&receipt=" + receipt
				+ "&hash=userpass1&domain=CORP&conftype=4&hashflg=0").getBytes("UTF-8"));
		byte[] reply = c.getInputStream().readAllBytes();
		// The header length must equal the bytes read; a length counted in another charset would
		// cut or pad the reply.
		assertEquals(reply.length, c.getContentLength());
		String body = new String(reply, "Windows-31J");
		assertTrue(body, body.startsWith("ST=0\r\n"));
		assertTrue(body, body.contains("\r\nWU=\uff71\uff72\r\n"));
	}

	@Test
	public void refreshApi() throws Exception {
		url();
		// refreshPWP must answer with a method key; refreshRC is checked only for status 200.
		assertTrue(post("RefreshAPIServer", "METHOD=refreshPWP").containsKey("method"));
		assertEquals(200, get("RefreshAPIServer?METHOD=refreshRC"));
	}

	@Test
	public void roamingThroughPeerDomain() throws Exception {
		newUser("troam");
		url();
		// "%peer" names the other domain: NWAPI posts to its RoamingApiServer (this server), which
		// relays to this server's ChallengeServer and ConfirmationServer
		NWAPI nwapi = new NWAPI();
		// The %peer suffix sends both calls through the roaming relay; status 0 on both means the
		// relay reached the local challenge and confirmation.
		RO_getChallenge chal = nwapi.getChallenge("troam%peer", "GSB", "", "", "");
		assertEquals(0, chal.status);
		RO_confirm conf = nwapi.confirm("troam%peer", chal.receipt, 4, false, "userpass1", "", "", "", "GSB");
		assertEquals(0, conf.status);
		// a servlet the relay does not serve
		assertEquals("5", post("RoamingApiServer", "svr=StandardSvr").get("ST"));
	}

	@Test
	public void checkServlets() throws Exception {
		// Each check servlet must answer 200, while TestError answers with the status given in sc.
		for (String s : new String[] { "HeapCheck", "MemoryCheck", "ThreadCheck", "TestConnectionManager", "TestPingServlet" }) {
			assertEquals(s, 200, get(s));
		}
		assertEquals(404, get("TestError?sc=404"));
	}

	/** A refresh interval that is not a number gives the page with the 10 second default. */
	@Test
	public void threadCheckTakesOddInterval() throws Exception {
		// timeCnt=abc must still give status 200.
		assertEquals(200, get("ThreadCheck?timeCnt=abc"));
	}
}
