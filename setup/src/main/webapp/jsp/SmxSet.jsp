<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SMX</title></head><body>
<h1>SMX settings</h1>
<%@ include file="header.jspf" %>
<% PrimaryAuthModel p = (PrimaryAuthModel) request.getAttribute("PRIAUTH");
   SecondaryAuthModel s2 = (SecondaryAuthModel) request.getAttribute("SECAUTH");
   List gl = (List) request.getAttribute("GSB");
   List cl = (List) request.getAttribute("CERT");
   boolean first = Boolean.valueOf((String) application.getAttribute("FIRSTFLAG")).booleanValue(); %>
<form method="post" action="<%= S %>" id="smxForm">
<input type="hidden" name="HANDLER" value="SmxEntry">
<% if (first) { %>
<h2>Licence and accounts (first setup)</h2>
<table>
<tr><th>Administrator ID</th><td><input name="ADMIN_ID" value="<%= val(request, "ADMIN_ID", "") %>"></td></tr>
<tr><th>Administrator password</th><td><input type="password" name="ADMIN1"> again <input type="password" name="ADMIN2"></td></tr>
<tr><th>Auditor ID</th><td><input name="AUDIT_ID" value="<%= val(request, "AUDIT_ID", "") %>"></td></tr>
<tr><th>Auditor password</th><td><input type="password" name="AUDIT1"> again <input type="password" name="AUDIT2"></td></tr>
<tr><th>Activation code</th><td><input name="ACTIV_CODE" value="<%= val(request, "ACTIV_CODE", "") %>"></td></tr>
<tr><th>Authentication code</th><td><input name="AUTH_CODE" value="<%= val(request, "AUTH_CODE", "") %>"></td></tr>
<tr><th>Serial code</th><td><input name="SERIAL_CODE" value="<%= val(request, "SERIAL_CODE", "") %>"></td></tr>
</table>
<% } %>
<h2>Primary authentication server</h2>
<table>
<tr><th>IP / host / domain</th><td><input name="ATH1_IP" value="<%= val(request, "ATH1_IP", p == null ? "" : p.getIp()) %>">
 <input name="ATH1_HOST" value="<%= val(request, "ATH1_HOST", p == null ? "" : p.getHostname()) %>">
 <input name="ATH1_DOMAIN" value="<%= val(request, "ATH1_DOMAIN", p == null ? "" : p.getDomainName()) %>"></td></tr>
<tr><th>RADIUS / SLL / Windows</th><td><input name="ATH1_RADIUS_SW" value="<%= val(request, "ATH1_RADIUS_SW", p == null ? "n" : p.getRadiusUse()) %>">
 <input name="ATH1_SMX_SLL_SW" value="<%= val(request, "ATH1_SMX_SLL_SW", p == null ? "n" : p.getSslUse()) %>">
 <input name="ATH1_SMX_SLL_URL" value="<%= val(request, "ATH1_SMX_SLL_URL", p == null ? "" : p.getSslPath()) %>">
 <input name="ATH1_WIN_SW" value="<%= val(request, "ATH1_WIN_SW", p == null ? "n" : p.getWinUse()) %>"></td></tr>
<tr><th>SMTP / NTP</th><td><input name="ATH1_SMTP" value="<%= val(request, "ATH1_SMTP", p == null ? "" : p.getSmtpIp()) %>">
 <input name="ATH1_NTP" value="<%= val(request, "ATH1_NTP", p == null ? "" : p.getNtpIp()) %>"></td></tr>
<tr><th>smxd password</th><td><input type="password" name="ATH1_SMXD_PW"><input type="hidden" name="ATH1_LICENSE" value=""></td></tr>
</table>
<h2>Secondary authentication server</h2>
<table>
<tr><th>IP / host / domain</th><td><input name="ATH2_IP" value="<%= val(request, "ATH2_IP", s2 == null ? "" : s2.getIp()) %>">
 <input name="ATH2_HOST" value="<%= val(request, "ATH2_HOST", s2 == null ? "" : s2.getHostname()) %>">
 <input name="ATH2_DOMAIN" value="<%= val(request, "ATH2_DOMAIN", s2 == null ? "" : s2.getDomainName()) %>"></td></tr>
<tr><th>SMTP / NTP</th><td><input name="ATH2_SMTP" value="<%= val(request, "ATH2_SMTP", s2 == null ? "" : s2.getSmtpIp()) %>">
 <input name="ATH2_NTP" value="<%= val(request, "ATH2_NTP", s2 == null ? "" : s2.getNtpIp()) %>"></td></tr>
<tr><th>smxd password</th><td><input type="password" name="ATH2_SMXD_PW"></td></tr>
</table>
<h2>GSB</h2>
<table>
<% for (int n = 1; n <= 8; n++) { GsbModel g = (gl != null && n - 1 < gl.size()) ? (GsbModel) gl.get(n - 1) : null; boolean has = g != null && g.getGsbNum() != 0; String k = "GSB" + n + "_"; %>
<tr><th>GSB<%= n %></th><td>IP <input name="<%= k %>IP" value="<%= val(request, k + "IP", has ? g.getIp() : "") %>">
 host <input name="<%= k %>HOST" value="<%= val(request, k + "HOST", has ? g.getHostname() : "") %>">
 domain <input name="<%= k %>DOMAIN" value="<%= val(request, k + "DOMAIN", has ? g.getDomainName() : "") %>">
 FQDN <input name="<%= k %>FQDN" value="<%= val(request, k + "FQDN", has ? g.getFqdn() : "") %>">
 token <input name="<%= k %>TOKEN_SW" size="2" value="<%= val(request, k + "TOKEN_SW", has ? g.getTokenUse() : "") %>">
 <input name="<%= k %>TOKEN_URL" value="<%= val(request, k + "TOKEN_URL", has ? g.getTokenUrl() : "") %>">
 SMTP <input name="<%= k %>SMTP" value="<%= val(request, k + "SMTP", has ? g.getSmtpIp() : "") %>">
 NTP <input name="<%= k %>NTP" value="<%= val(request, k + "NTP", has ? g.getNtpIp() : "") %>">
 smxd password <input type="password" name="<%= k %>SMXD_PW"></td></tr>
<% } %>
</table>
<h2>ISB</h2>
<table>
<% String[] isbKeys = {"IP", "HOST", "DOMAIN", "NIC_OUT", "NIC_IN", "ROOTER_IP", "NEXT_HOPS", "MULTI_SUBNET", "USE", "MAX_CONNECTION", "SMTP", "NTP"};
   for (int n = 1; n <= 2; n++) { String k = "ISB" + n + "_"; %>
<tr><th>ISB<%= n %></th><td><% for (int j = 0; j < isbKeys.length; j++) { %><%= isbKeys[j] %> <input name="<%= k + isbKeys[j] %>" size="8" value="<%= val(request, k + isbKeys[j], "") %>"> <% } %>
 smxd password <input type="password" name="<%= k %>SMXD_PW"></td></tr>
<% } %>
</table>
<h2>Certificates</h2>
<table>
<% String[] srv = {"ATH1", "ATH2", "GSB1", "GSB2", "GSB3", "GSB4", "GSB5", "GSB6", "GSB7", "GSB8", "ISB1", "ISB2"};
   String[] ck = {"OU", "O", "L", "ST", "C", "MAKE_CERT_SW", "MAKE_OUT_CERT_SW", "MAKE_CERT_VIEW"};
   for (int n = 0; n < srv.length; n++) { CertModel c = (cl != null && n < cl.size()) ? (CertModel) cl.get(n) : null;
     String[] dv = {c == null ? "" : c.getPostName(), c == null ? "" : c.getCompanyName(), c == null ? "" : c.getMunicipalName(), c == null ? "" : c.getCityName(), c == null ? "" : c.getCountryName(), c == null ? "" : c.getMakeCertSw(), "", ""}; %>
<tr><th><%= srv[n] %></th><td><% for (int j = 0; j < ck.length; j++) { String name = srv[n] + "_" + ck[j]; %><%= ck[j] %> <input name="<%= name %>" size="6" value="<%= val(request, name, dv[j]) %>"> <% } %></td></tr>
<% } %>
</table>
<input type="submit" value="Enter">
</form>
</body></html>
