<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.LicenseEntry (LicenseEntry): The licence has been entered. --%>
<%
	String doneTitle = "Licence";
	String doneMsg = "The licence has been entered.";
	String doneBack = "LicenseInput";
	String doneBackOp = null;
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
