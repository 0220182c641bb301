<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.WIN_DOWNLOAD_LIST (WinDownloadList): the Windows logon client for download (SMXFORWIN_NAME_XP / _VISTA
     of user.properties); WinDownload (WIN_FLAG 0 = XP, 1 = Vista and later) sends the file. --%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Downloads</title></head>
<body>
<h3 id="HANDLER">Windows logon client</h3>
<ul>
<li><a id="xp" href="<%= href(M, cred, "WinDownload", "WIN_FLAG", "0") %>"><%= e(request.getAttribute("SMXFORWIN_NAME_XP")) %></a></li>
<li><a id="vista" href="<%= href(M, cred, "WinDownload", "WIN_FLAG", "1") %>"><%= e(request.getAttribute("SMXFORWIN_NAME_VISTA")) %></a></li>
</ul>
</body></html>
