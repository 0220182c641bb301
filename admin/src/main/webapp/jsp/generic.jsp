<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="java.sql.ResultSet" %>
<%@ page import="java.sql.ResultSetMetaData" %>
<%@ page import="jp.co.caldabex.util.Utilities" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- The generic screen: the page of every JSP.* key whose area has no pages of its own yet. It shows which
     handler answered and what it handed to its page: the request's attributes (rows of the beans, maps,
     lists, values), so a menu link can be followed to its handler and its data seen. --%>
<%!
	private static final int MAX_ROWS = 100;

	private static String esc(Object o) {
		return (o == null) ? "" : Utilities.HTMLEscape(o.toString());
	}

	/** rows of a bean (a CachedBean is a RowSet): every column, up to MAX_ROWS rows; the cursor is put back before the first row */
	private static String rows(ResultSet rs) {
		StringBuffer sb = new StringBuffer();
		try {
			ResultSetMetaData md = rs.getMetaData();
			int cols = (md == null) ? 0 : md.getColumnCount();
			sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\"><tr>");
			for (int c = 1; c <= cols; c++) {
				sb.append("<th>").append(esc(md.getColumnName(c))).append("</th>");
			}
			sb.append("</tr>");
			rs.beforeFirst();
			int n = 0;
			while (rs.next() && n < MAX_ROWS) {
				sb.append("<tr>");
				for (int c = 1; c <= cols; c++) {
					sb.append("<td>").append(esc(rs.getObject(c))).append("</td>");
				}
				sb.append("</tr>");
				n++;
			}
			rs.beforeFirst();
			sb.append("</table>");
		} catch (Exception e) {
			sb.append(esc(e.toString()));
		}
		return sb.toString();
	}

	private static String value(Object o) {
		if (o instanceof ResultSet) {
			return rows((ResultSet) o);
		}
		if (o instanceof Map) {
			StringBuffer sb = new StringBuffer("<ul>");
			for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				sb.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>");
			}
			return sb.append("</ul>").toString();
		}
		if (o instanceof Collection) {
			StringBuffer sb = new StringBuffer("<ol>");
			for (Iterator it = ((Collection) o).iterator(); it.hasNext();) {
				sb.append("<li>").append(esc(it.next())).append("</li>");
			}
			return sb.append("</ol>").toString();
		}
		if (o != null && o.getClass().isArray()) {
			StringBuffer sb = new StringBuffer("<ol>");
			int len = java.lang.reflect.Array.getLength(o);
			for (int i = 0; i < len; i++) {
				sb.append("<li>").append(esc(java.lang.reflect.Array.get(o, i))).append("</li>");
			}
			return sb.append("</ol>").toString();
		}
		return esc(o);
	}
%><%
	String handler = request.getParameter("HANDLER");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title><%= esc(handler) %></title>
</head>
<body>
<h3 id="HANDLER"><%= esc(handler) %></h3>
<p>This screen has no page of its own yet; the data its handler passed on:</p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>attribute</th><th>type</th><th>value</th></tr>
<%
	List names = Collections.list(request.getAttributeNames());
	Collections.sort(names);
	for (Iterator it = names.iterator(); it.hasNext();) {
		String name = (String) it.next();
		if (name.startsWith("javax.") || name.startsWith("org.eclipse.") || name.equals("TIMESTMP")) {
			continue;
		}
		Object o = request.getAttribute(name);
%>
<tr><td valign="top"><%= esc(name) %></td><td valign="top"><%= o == null ? "" : esc(o.getClass().getName()) %></td><td><%= value(o) %></td></tr>
<%
	}
%>
</table>
<h4>Parameters</h4>
<ul>
<%
	List params = Collections.list(request.getParameterNames());
	Collections.sort(params);
	for (Iterator it = params.iterator(); it.hasNext();) {
		String name = (String) it.next();
		if (name.equals("CRED")) {
			continue;
		}
%>
<li><%= esc(name) %> = <%= esc(request.getParameter(name)) %></li>
<%
	}
%>
</ul>
<p><a href="<%= response.encodeURL(manager) %>?HANDLER=AdminTop&amp;CRED=<%= cred %>">Top</a></p>
</body>
</html>
