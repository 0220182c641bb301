<%--
  Password page of the seamless VPN login for the iPhone
  (sll.SeamlessLoginMobileMsg): SLLPswdChk.jsp with the matrix as an HTML table.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true" %><%
	request.setAttribute("sll.page.mobile", "IPhone");
%><jsp:include page="SLLPswdChk.jsp"/>
