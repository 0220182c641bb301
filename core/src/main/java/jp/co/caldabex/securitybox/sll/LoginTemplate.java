/*
 * Loads one named template property set through LoginProperty and uses it to include optional
 * header and footer pages into a JSP's output. It also builds image URLs and button-image lists
 * for the login page. Before each include it stores a label (header or footer) and a status (login
 * or password change) as request attributes. The included page reads them back through isHeader,
 * isFooter, isLogin and isPswdChange, so those answers are only meaningful during an include
 * started here.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public final class LoginTemplate {

    public final static String revision = "$Revision: 1.5 $";

    private final static String HEADER = "Header";
    private final static String FOOTER = "Footer";
    private final static String LOGIN = "Login";
    private final static String PSWDCHG = "PswdChange";

    /**
     * Property set for the template name given to the constructor; every getter below reads from
     * it.
     */
    private Properties template;

    public LoginTemplate(String templateName) {
        LoginProperty login = LoginProperty.getInstance("template");
        template = login.getProperties(templateName);
    }

    public void includeHeader(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws ServletException, IOException {
        String path = template.getProperty("template.header");

        // A missing or empty template.header entry turns the header include into a no-op, so no
        // label or status attribute is set.
        if (path == null || path.length() == 0) return;

        setLabel(req, HEADER);

        User user = AttributeAdapter.getUser(AttributeAdapter.getSession(req));
        // Status becomes PswdChange when the session user is in a password-change flow and Login
        // otherwise.
        setStatus(req, user.isPswdChange() ? PSWDCHG : LOGIN);

        RequestDispatcher dis = req.getRequestDispatcher(path);
        // The target page is included, not forwarded, and its output is routed through the wrapper
        // built from the response and the caller's JspWriter.
        dis.include(req, new JspIncludeResponseWrapper(res, out));
    }

    public void includeFooter(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws ServletException, IOException {
        String path = template.getProperty("template.footer");

        if (path == null || path.length() == 0) return;

        setLabel(req, FOOTER);

        User user = AttributeAdapter.getUser(AttributeAdapter.getSession(req));
        setStatus(req, user.isPswdChange() ? PSWDCHG : LOGIN);

        RequestDispatcher dis = req.getRequestDispatcher(path);
        dis.include(req, new JspIncludeResponseWrapper(res, out));
    }

    private void setLabel(HttpServletRequest req, String label) {
        req.setAttribute("login.template.label", label);
    }

    private void setStatus(HttpServletRequest req, String status) {
        req.setAttribute("login.template.status", status);
    }

    public boolean isHeader(HttpServletRequest req) {
        return isLabel(req, HEADER);
    }

    public boolean isFooter(HttpServletRequest req) {
        return isLabel(req, FOOTER);
    }

    private boolean isLabel(HttpServletRequest req, String label) {
        // Compares references, not text, so this is true only when the attribute holds the exact
        // HEADER or FOOTER constant that setLabel stored.
        return req.getAttribute("login.template.label") == label;
    }

    public boolean isLogin(HttpServletRequest req) {
        return isStatus(req, LOGIN);
    }

    public boolean isPswdChange(HttpServletRequest req) {
        return isStatus(req, PSWDCHG);
    }

    private boolean isStatus(HttpServletRequest req, String status) {
        // Same reference comparison as isLabel: it matches only the LOGIN or PSWDCHG constant
        // stored by setStatus.
        return req.getAttribute("login.template.status") == status;
    }

    public String getImageDirectory(HttpServletRequest req) {
        String cont = req.getContextPath();
        String dir = template.getProperty("template.image.directory");
        // The directory is appended to the context path with no separator added; context "/app"
        // with directory "/img" gives "/app/img", and an unset directory gives just "/app".
        if (dir == null || dir.length() == 0) return cont;
        return cont + dir;
    }

    public String getImagesString(int num) {
        // Zero or a negative count yields an empty string instead of a list.
        if (num < 1) return "";
        StringBuffer sb = new StringBuffer();
        // Keys run from template.image.button.0 to button.(num-1), each value quoted and
        // comma-joined; num=3 gives "v0","v1","v2", and a missing key is appended as the text
        // null.
        sb.append('"').append(getProperty("template.image.button." + "0")).append('"');
        for (int i = 1; i < num; i++) {
            sb.append(",\"").append(getProperty("template.image.button." + i)).append('"');
        }
        return sb.toString();
    }

    public String getWidth() {
        return template.getProperty("template.image.button.width");
    }

    public String getHeight() {
        return template.getProperty("template.image.button.height");
    }

    public String getProperty(String key) {
        return template.getProperty(key);
    }
}
