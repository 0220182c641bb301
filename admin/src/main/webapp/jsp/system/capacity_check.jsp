<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.CAPACITY_CHECK (CapacityCheck): per server the disk use reported by its capacity check (RET: one
     Hashtable a server: SERVER_NAME, DB_USED, OTHER_CAPA, REST_CAPA in KB, USED_PCNT, REST_PCNT; empty when the
     server did not answer). --%>
<%! /** a size as the handler gives it: groups of three digits as CSV fields ("1","234") */
	private static String kb(Object o) { return o == null ? "" : o.toString().replace("\"", ""); } %>
<% java.util.Vector ret = (java.util.Vector) request.getAttribute("RET"); %>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Disk capacity</title></head>
<body>
<h3 id="HANDLER">Disk capacity</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Server</th><th>Database (KB)</th><th>Other (KB)</th><th>Free (KB)</th><th>Used</th><th>Free</th></tr>
<% for (int i = 0; ret != null && i < ret.size(); i++) { java.util.Hashtable h = (java.util.Hashtable) ret.get(i); %>
<tr class="server"><td><%= e(h.get("SERVER_NAME")) %></td><td><%= e(kb(h.get("DB_USED"))) %></td><td><%= e(kb(h.get("OTHER_CAPA"))) %></td>
<td><%= e(kb(h.get("REST_CAPA"))) %></td><td class="USED_PCNT"><%= e(h.get("USED_PCNT")) %></td><td><%= e(h.get("REST_PCNT")) %></td></tr><% } %>
</table>
</body></html>
