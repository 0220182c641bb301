/*
 * Test servlet for exercising ConnectionManager by hand. HDL=GET borrows a connection for the
 * database named by DB and holds it. HDL=FREE hands back the oldest held connection for that name,
 * and any other HDL value lists every held connection per database. Held connections live in
 * dbPool, an instance field keyed by database name with a Vector per name, so they persist across
 * requests for as long as the servlet instance lives. Each request writes progress lines ending in
 * <br> to the response and closes the writer at the end.
 */
package jp.co.caldabex.nanako.util;

import java.util.Hashtable;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.framework.entity.ConnectionManager;
import jp.co.caldabex.util.CommonException;

public class TestConnectionManager extends HttpServlet {

    private static final String HDL_KEY = "HDL";
    private static final String DBNAME_KEY = "DB";
    /**
     * Maps a database name to the Vector of connections obtained through GET and not yet freed.
     * Hashtable rejects a null key, so GET and FREE expect the DB parameter to be present.
     */
    private Hashtable dbPool = new Hashtable();
    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();

        String strHdl = req.getParameter(HDL_KEY);
        String strDbName = req.getParameter(DBNAME_KEY);
        if ("GET".equals(strHdl)) {
            // The per-database Vector is created on first use.
            Vector vecConnection = (Vector) dbPool.get(strDbName);
            if (vecConnection == null) {
                out.println("vecConnection is null,Create new Vector!<br>");
                vecConnection = new Vector();
                dbPool.put(strDbName, vecConnection);
            }

            out.println("getConnection<br>");
            ConnectionManager cm = ConnectionManager.getInstance();
            try {
                // Only a connection that was actually obtained is stored. On CommonException
                // nothing is added and the stack trace is printed.
                Connection con = cm.getConnection(strDbName);
                out.println("con:" + con);
                vecConnection.add(con);
                out.println("getConnection succcess!<br>");
            } catch (CommonException e) {
                out.println("getConnection fatal!<br>");
                e.printStackTrace();
            }
        } else if ("FREE".equals(strHdl)) {
            Vector vecConnection = (Vector) dbPool.get(strDbName);
            if (vecConnection == null) {
                out.println("vecConnection is null,Create new Vector!<br>");
                vecConnection = new Vector();
                dbPool.put(strDbName, vecConnection);
            }

            out.println("freeConnection<br>");
            // Connections are freed in the order they were obtained, by taking index 0. An empty
            // list just reports size 0.
            if (vecConnection.size() > 0) {
                Connection con = (Connection) vecConnection.firstElement();
                vecConnection.removeElementAt(0);
                ConnectionManager cm = ConnectionManager.getInstance();
                try {
                    cm.freeConnection(strDbName, con);
                    out.println("freeConnection succcess!<br>");
                } catch (CommonException e) {
                    out.println("freeConnection fatal!<br>");
                    e.printStackTrace();
                }
            } else {
                out.println("vecConnection size is 0.<br>");
            }
        } else {
            // Each database name is HTML-escaped before output; each connection line prints the
            // Connection's toString.
            Enumeration eDB = dbPool.keys();
            while (eDB.hasMoreElements()) {
                String dbName = (String) eDB.nextElement();
                out.println("------ " + escapeHtml(dbName) + " ------<br>");
                Vector vecConnection = (Vector) dbPool.get(dbName);
                out.println("vecConnection.size() : " + vecConnection.size()
                        + "<br>");
                Enumeration eCon = vecConnection.elements();
                while (eCon.hasMoreElements()) {
                    out.println((Connection) eCon.nextElement() + "<br>");
                }
            }
        }
        out.flush();
        out.close();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // POST is handled exactly like GET, reading the same parameters.
        doGet(req, res);
    }

    private static String escapeHtml(String str) {
        // String.valueOf turns a null argument into "null", so escaping does not fail on null.
        // Each of & < > " ' is replaced by its entity and every other character passes through.
        String s = String.valueOf(str);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
