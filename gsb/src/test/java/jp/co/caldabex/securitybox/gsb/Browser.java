package jp.co.caldabex.securitybox.gsb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A browser of the tests: keeps its cookies, follows no redirects, sends a PC browser's User-Agent. */
final class Browser {
	static final String PC = "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0";

	final Map<String, String> cookies = new LinkedHashMap<>();
	int status;
	String location;
	String body;
	Map<String, List<String>> headers;

	Browser get(String path, String... header) throws Exception {
		return send("GET", path, null, header);
	}

	Browser post(String path, String form, String... header) throws Exception {
		return send("POST", path, form, header);
	}

	/** Posts to the login servlet with the page's REF, as the login page's script does. */
	Browser report(String proc, String report) throws Exception {
		return post("/servlet/GsbServlet", "PROC=" + proc + "&REPORT=" + URLEncoder.encode(report, "UTF-8")
				+ "&REF=" + find("name=\"REF\" value=\"([^\"]*)\""));
	}

	/** Logs in through the gateway's Hybrid login pages; the last answer is the login servlet's. */
	Browser login(String id, String... passwords) throws Exception {
		get("/tapp/");
		get("/servlet/GsbServlet?PROC=doLoginID&EDITION=Hybrid&DESIGN=0&APPLET=true&SCRIPT=true");
		get("/servlet/GsbServlet?SN=1");
		report("doChallengeCode", id + "\tLOGIN");
		for (String p : passwords) {
			report("doPasswordCheck", p + "\tfalse");
		}
		return this;
	}

	String find(String regex) {
		Matcher m = Pattern.compile(regex).matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private Browser send(String method, String path, String form, String... header) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : GsbTestServer.gsb + path)
				.openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setRequestProperty("User-Agent", PC);
		if (!cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet()) {
				sb.append(sb.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
			}
			c.setRequestProperty("Cookie", sb.toString());
		}
		for (int i = 0; i + 1 < header.length; i += 2) {
			c.setRequestProperty(header[i], header[i + 1]);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		status = c.getResponseCode();
		headers = c.getHeaderFields();
		location = c.getHeaderField("Location");
		List<String> set = headers.get("Set-Cookie");
		if (set != null) {
			for (String s : set) {
				String nv = s.split(";", 2)[0];
				int i = nv.indexOf('=');
				cookies.put(nv.substring(0, i).trim(), nv.substring(i + 1));
			}
		}
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;) buf.write(b, 0, n);
			in.close();
		}
		body = buf.toString("UTF-8");
		return this;
	}
}
