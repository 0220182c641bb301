<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SMX</title></head><body>
<h1>GSB certificate</h1>
<%@ include file="header.jspf" %>
<% GsbModel g = (GsbModel) request.getAttribute("GSB"); %>
<table id="cert">
<tr><th>GSB</th><td><%= h(g.getFqdn()) %></td></tr>
<tr><th>Common name</th><td id="cn"><%= h(request.getAttribute("OW_CN")) %></td></tr>
<tr><th>Organisational unit</th><td><%= h(request.getAttribute("OW_OU")) %></td></tr>
<tr><th>Organisation</th><td><%= h(request.getAttribute("OW_O")) %></td></tr>
<tr><th>Locality / state / country</th><td><%= h(request.getAttribute("OW_L")) %> <%= h(request.getAttribute("OW_ST")) %> <%= h(request.getAttribute("OW_C")) %></td></tr>
<tr><th>Issuer</th><td id="issuer"><%= h(request.getAttribute("EX_OU")) %> <%= h(request.getAttribute("EX_O")) %></td></tr>
<tr><th>Valid until</th><td id="date"><%= h(request.getAttribute("DATE")) %></td></tr>
<tr><th>Renewable from</th><td><%= h(request.getAttribute("DATEREMIT")) %></td></tr>
</table>
<form method="post" action="<%= S %>"><input type="hidden" name="HANDLER" value="SmxCertExport"><%@ include file="gsbfields.jspf" %><input type="submit" value="Export (key store)"></form>
<h2>New signing request</h2>
<form method="post" action="<%= S %>"><input type="hidden" name="HANDLER" value="SmxCsrExport"><%@ include file="gsbfields.jspf" %>
CN <input name="CN_OUT" value="<%= h(g.getFqdn()) %>"> OU <input name="OU_OUT"> O <input name="O_OUT"> L <input name="L_OUT"> ST <input name="ST_OUT"> C <input name="C_OUT" size="2"> key size <input name="KEYSIZE_OUT" value="2048" size="5">
<input type="submit" value="Export CSR"></form>
<h2>Import a signed certificate</h2>
<form method="post" action="<%= S %>" enctype="multipart/form-data" id="certImportForm"><input type="hidden" name="HANDLER" value="SmxCertImport"><%@ include file="gsbfields.jspf" %>
<input type="hidden" name="CERTFILENAME" value="cert.jks">
<!-- one character per file (root, middle 1, middle 2, signing, certificate): 1 = sent -->
<input type="hidden" name="DELIVEREDLIST" value="00001">
root <input type="file" name="ROOTFILE"> middle 1 <input type="file" name="MIDDLEFILE1"> middle 2 <input type="file" name="MIDDLEFILE2">
signing <input type="file" name="SIGNOUTFILE"> certificate <input type="file" name="CERTFILE">
<input type="submit" value="Import"></form>
</body></html>
