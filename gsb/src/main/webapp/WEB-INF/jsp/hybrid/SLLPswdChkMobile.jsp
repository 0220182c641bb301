<%--
  Password page of the seamless VPN login for mobile phones (HTML-only browsers)
  (sll.SeamlessLoginMobileMsg): SLLPswdChk.jsp with the matrix as lines of digits.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true" %><%
	request.setAttribute("sll.page.mobile", "Mobile");
%><jsp:include page="SLLPswdChk.jsp"/>
