<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.WindowsInfo" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.WIN_ATTESTATION_INPUT (WinAttestationInput): the Windows logon client's offline settings (windows_info):
     offline logon on/off, days the offline resources stay valid (1-99), how many offline matrices the auth
     server hands out (1-1000; WinOffResourceChargeServer), attack check on/off and its failure count (0-99);
     sent to WinAttestationEntry. --%>
<%
	WindowsInfo w = (WindowsInfo) request.getAttribute("WINDOWS_INFO_MODEL");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Windows logon</title></head>
<body>
<h3 id="HANDLER">Windows logon: offline settings</h3>
<%= form(M, cred, "WinAttestationEntry", false) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Offline logon</th><td><%= check("OFFLINE_ENABLE", "1", w != null && w.getOfflineEnable() == 1) %> allowed</td></tr>
<tr><th>Offline resources valid for</th><td><%= text("OFFLINE_RESOURCES_LIMI", w == null ? "" : String.valueOf(w.getOfflineResourcesLimi()), 3) %> days (1-99)</td></tr>
<tr><th>Offline resources</th><td><%= text("OFFLINE_RESOURCES_NUM", w == null ? "" : String.valueOf(w.getOfflineResourcesNum()), 5) %> (1-1000)</td></tr>
<tr><th>Offline attack check</th><td><%= check("OFFLINE_ATTACK", "1", w != null && w.getOfflineAttack() == 1) %> on</td></tr>
<tr><th>Failures counted as attack</th><td><%= text("OFFLINE_ATTACK_COUNT", w == null ? "" : String.valueOf(w.getOfflineAttackCount()), 3) %> (0-99)</td></tr>
</table>
<input type="submit" value="Save">
</form>
</body></html>
