<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The page LogGraphExecute's wait page opens (../jsp/LogGraphDisp.jsp) once the graph is drawn: shows the
     session's graph (FILE in the folder imgFileDir, through LogGraphImage.jsp). --%>
<%
	Object file = session.getAttribute("FILE");
	String back = "0".equals(session.getAttribute("GREAD")) ? "#000000" : "#FFFFFF";
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Access graph</title>
</head>
<body bgcolor="<%= back %>">
<% if (file == null) { %>
<p>No graph has been drawn.</p>
<% } else { %>
<p><img id="GRAPH" src="LogGraphImage.jsp?f=<%= java.net.URLEncoder.encode(file.toString(), "UTF-8") %>" alt="access graph"></p>
<% } %>
<p><input type="button" value="Close" onClick="window.close();"></p>
</body>
</html>
