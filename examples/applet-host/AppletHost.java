// The browser's part for the applets of the client jar (no browser runs applets any more).
// Loads a page, takes its <applet> tag and runs the applet in a frame: the jar comes from the
// page's codebase, every request (page, jar, images, the applet's own) carries the page's cookies,
// and the page's JavaScript window is a stand-in that logs the calls the applet makes on it.
//
//   java examples/applet-host/AppletHost.java [<url>...] <page-url> [--seconds N] [--call method arg...]
//
// <url>...      pages opened before (their cookies kept, e.g. the gateway's protected page that starts a login)
// --cookie N=V  a cookie the browser already holds for the page's site (e.g. a saved page's session)
// --seconds N   leave the page after N seconds (stop() and destroy(), as when the user moves on)
// --call        what the page's script does: call a public method of the applet, print the result
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

@SuppressWarnings("removal")
public class AppletHost {
    /**
     * A null store means the default in-memory store. ACCEPT_ALL keeps cookies from every site.
     */
    static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    public static void main(String[] args) throws Exception {
        CookieHandler.setDefault(COOKIES);                 // every URLConnection of this VM carries the cookies
        System.setProperty("http.agent", "Mozilla/5.0 (X11; Linux) AppletHost");   // a browser's, not "Java/17" (a plain-HTML terminal to the gateway)
        List<URL> pages = new ArrayList<>();
        int seconds = 0;
        List<String> call = null, cookies = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            // --seconds and --cookie take the next argument. --call takes all the rest, so it must
            // come last.
            if (args[i].equals("--seconds")) seconds = Integer.parseInt(args[++i]);
            else if (args[i].equals("--cookie")) cookies.add(args[++i]);
            else if (args[i].equals("--call")) { call = Arrays.asList(args).subList(i + 1, args.length); break; }
            else pages.add(new URL(args[i]));
        }
        // The last URL is the applet page; with none given this throws.
        URL page = pages.remove(pages.size() - 1);
        // Earlier pages are fetched only for the cookies they set; their bodies are dropped.
        for (URL before : pages) fetch(before);

        String html = fetch(page);
        Matcher baseTag = Pattern.compile("<base\\s+href=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(html);
        if (baseTag.find()) page = new URL(page, baseTag.group(1));          // a saved page names where it came from
        // Added after the <base> resolution, so the cookies file under the site the page names.
        // Path "/" sends them with every request there, the jar included.
        for (String c : cookies) {
            HttpCookie k = HttpCookie.parse(c).get(0);
            k.setPath("/");
            COOKIES.getCookieStore().add(URI.create(page.toExternalForm()), k);
        }
        // Only the first <applet> counts. DOTALL spans lines, and the lazy match stops at the
        // first </applet>.
        Matcher tag = Pattern.compile("<applet\\s([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        if (!tag.find()) throw new IllegalStateException("no <applet> on " + page + ":\n" + html);
        Map<String, String> attr = attributes(tag.group(1));
        // Parameter names are case-insensitive, as in HTML; with a duplicate name the last one
        // wins.
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher p = Pattern.compile("<param\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
        while (p.find()) { Map<String, String> a = attributes(p.group(1)); params.put(a.get("name"), a.get("value")); }

        final URL doc = page;
        // The default "." is the page's own folder.
        URL codeBase = new URL(doc, attr.getOrDefault("codebase", "."));
        // URLClassLoader treats a URL ending in "/" as a folder and any other as a jar.
        // "/x/applets" becomes "/x/applets/".
        if (!codeBase.getPath().endsWith("/")) codeBase = new URL(codeBase, codeBase.getPath() + "/");
        List<URL> jars = new ArrayList<>();
        // archive is comma-separated, and blank entries are skipped.
        for (String a : attr.getOrDefault("archive", "").split(",")) if (!a.isBlank()) jars.add(new URL(codeBase, a.trim()));
        // The code base itself is searched last, for loose classes.
        jars.add(codeBase);
        // The host's loader is the parent, so Applet and JSObject are the same classes for host
        // and applet; the casts below depend on that.
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), AppletHost.class.getClassLoader());
        // "a.B.class" becomes "a.B".
        String code = attr.get("code").replaceAll("\\.class$", "");
        System.out.println("[host] page " + doc + "\n[host] applet " + code + " from " + jars + "\n[host] params " + params);

        Applet applet = (Applet) loader.loadClass(code).getDeclaredConstructor().newInstance();
        Frame frame = new Frame(code.substring(code.lastIndexOf('.') + 1) + " - " + doc);
        PageWindow window = new PageWindow(doc);
        // The plug-in's context: AppletContext plus JSWindow.Host (the applets ask it for the page's window).
        Class<?> host = loader.loadClass("jp.co.caldabex.nanako.client.JSWindow$Host");
        // The interface is loaded through the applet's loader, so the proxy implements the very
        // JSWindow$Host the applet sees.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(loader, new Class<?>[] {AppletContext.class, host}, (proxy, m, a) -> {
            switch (m.getName()) {
                case "getWindow": return window;
                case "getImage": return Toolkit.getDefaultToolkit().createImage((URL) a[0]);   // not cached, with cookies
                case "getApplets": return Collections.enumeration(List.of(applet));
                case "showDocument": window.go(((URL) a[0]).toExternalForm()); return null;
                case "showStatus": System.out.println("[status] " + a[0]); return null;
                // Object methods reach the handler too; they are given identity semantics.
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == a[0];
                case "toString": return "AppletHost context";
                default: System.out.println("[host] not supported: " + m.getName()); return null;
            }
        });
        // An effectively final copy for the anonymous stub, since codeBase was reassigned.
        final URL base = codeBase;
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return doc; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int w, int h) { applet.setSize(w, h); frame.pack(); }
        });

        // Defaults are 320x240; a non-numeric value such as "100%" throws.
        applet.setSize(Integer.parseInt(attr.getOrDefault("width", "320")), Integer.parseInt(attr.getOrDefault("height", "240")));
        // The preferred size lets pack() fit the frame to the applet.
        applet.setPreferredSize(applet.getSize());
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { leave(applet, frame); }
        });
        applet.init();                      // as the browser: init, then shown, then start
        frame.setVisible(true);
        applet.validate();
        applet.start();
        if (call != null) {
            boolean found = false;
            for (Method m : applet.getClass().getMethods()) {
                // Matches by name and argument count only; every overload that matches is called.
                if (m.getName().equals(call.get(0)) && m.getParameterCount() == call.size() - 1) {
                    Object[] v = new Object[m.getParameterCount()];
                    // int parameters are parsed, and all others get the String as it is.
                    for (int i = 0; i < v.length; i++) v[i] = m.getParameterTypes()[i] == int.class ? Integer.valueOf(call.get(i + 1)) : call.get(i + 1);
                    System.out.println("[page] " + call.get(0) + " -> " + m.invoke(applet, v));
                    found = true;
                }
            }
            if (!found) System.out.println("[host] the applet has no public " + call.get(0) + " with " + (call.size() - 1) + " arguments");
        }
        // Without --seconds the page stays until the window is closed.
        if (seconds > 0) { Thread.sleep(seconds * 1000L); leave(applet, frame); }
    }

    /**
     * Stop before destroy, as a browser does. System.exit also ends the AWT threads.
     */
    static void leave(Applet applet, Frame frame) {
        System.out.println("[host] leaving the page");
        applet.stop();
        applet.destroy();
        frame.dispose();
        System.exit(0);
    }

    static String fetch(URL url) throws Exception {
        URLConnection c = url.openConnection();
        // Non-HTTP URLs, such as file:, count as 200.
        int code = c instanceof HttpURLConnection ? ((HttpURLConnection) c).getResponseCode() : 200;   // a file: page too
        // At 400 and above getInputStream throws, so the error stream is read instead. It may be
        // null, which gives an empty body.
        try (InputStream in = code < 400 ? c.getInputStream() : ((HttpURLConnection) c).getErrorStream()) {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[host] GET " + url + " -> " + code);
            return body;
        }
    }

    static Map<String, String> attributes(String s) {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // A value is double-quoted, single-quoted or bare; exactly one of groups 2 to 4 is set.
        Matcher a = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(s);
        while (a.find()) {
            String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
            // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
            m.put(a.group(1), v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
        }
        return m;
    }

    /** Stand-in for the page's JavaScript window: logs each call; locate() and showDocument load the next page. */
    static class PageWindow extends JSObject {
        final URL page;
        PageWindow(URL page) { this.page = page; }

        public Object call(String name, Object... args) {
            System.out.println("[page] " + name + "(" + (args == null ? "" : Arrays.toString(args)) + ")");
            // locate(url, proc) loads url?PROC=proc; fewer than two arguments throws.
            if (name.equals("locate")) go(args[0] + "?PROC=" + args[1]);   // the login page's locate(url, proc)
            return null;
        }
        public Object eval(String script) { System.out.println("[page] eval " + script); return null; }
        public Object getMember(String name) {
            if (!name.equals("document")) { System.out.println("[page] window." + name + " (undefined)"); return null; }
            return new JSObject() {             // document: only its cookie is read
                public Object getMember(String n) {
                    if (!n.equals("cookie")) return null;
                    List<String> c = new ArrayList<>();
                    // Gives "a=1; b=2", the cookies held for the first page's URL.
                    for (HttpCookie k : COOKIES.getCookieStore().get(URI.create(page.toExternalForm()))) c.add(k.getName() + "=" + k.getValue());
                    System.out.println("[page] document.cookie (" + c.size() + " cookies)");
                    return String.join("; ", c);
                }
                public Object call(String n, Object... a) { return null; }
                public Object eval(String s) { return null; }
                public void setMember(String n, Object v) { }
                public void removeMember(String n) { }
                public Object getSlot(int i) { return null; }
                public void setSlot(int i, Object v) { }
            };
        }
        public void setMember(String name, Object value) { System.out.println("[page] window." + name + " = " + value); }
        public void removeMember(String name) { System.out.println("[page] delete window." + name); }
        public Object getSlot(int index) { return null; }
        public void setSlot(int index, Object value) { }

        void go(String url) {
            try {
                // Resolved against the page the window was made for, never the last one loaded.
                String next = fetch(new URL(page, url));
                Matcher t = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(next);
                System.out.println("[page] now at " + url + (t.find() ? " \"" + t.group(1).trim() + "\"" : "") + " (" + next.length() + " chars)");
            } catch (Exception e) {
                // Errors are only printed, so the applet's call still returns.
                System.out.println("[page] could not load " + url + ": " + e);
            }
        }
    }
}
