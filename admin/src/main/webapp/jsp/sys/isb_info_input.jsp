<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.ISB_INFO_INPUT (IsbInfoInput): the ISB's IP addresses and subnets (isb_info, stored comma-separated;
     one a line here; a subnet as address/mask bits); sent to IsbInfoEntry, which writes the ISB's list files. --%>
<%
	IsbInfo isb = (IsbInfo) request.getAttribute("ISB_INFO");
	boolean any = first(isb);
	String ips = any ? col(isb, "ISB_IP").replace(',', '\n') : "";
	String subnets = any ? col(isb, "ISB_SUBNET").replace(',', '\n') : "";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>ISB settings</title></head>
<body>
<h3 id="HANDLER">ISB settings</h3>
<%= form(M, cred, "IsbInfoEntry", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>IP addresses<br>(one a line)</th><td><textarea name="ISB_IP" rows="6" cols="30"><%= e(ips) %></textarea></td></tr>
<tr><th>Subnets<br>(address/bits, one a line)</th><td><textarea name="ISB_SUBNET" rows="6" cols="30"><%= e(subnets) %></textarea></td></tr>
</table>
<input type="submit" value="Save">
</form>
</body></html>
