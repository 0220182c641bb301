<%--
  Last page of the seamless VPN login for mobile phones (HTML-only browsers): SLLNews.jsp.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true" %><%
	request.setAttribute("sll.page.mobile", "Mobile");
%><jsp:include page="SLLNews.jsp"/>
