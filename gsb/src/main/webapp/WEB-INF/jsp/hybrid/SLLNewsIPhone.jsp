<%--
  Last page of the seamless VPN login for the iPhone: SLLNews.jsp.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true" %><%
	request.setAttribute("sll.page.mobile", "IPhone");
%><jsp:include page="SLLNews.jsp"/>
