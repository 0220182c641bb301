<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.ACCOUNTING_MAIL_ENTRY (AccountingMailEntry): The accounting mail settings have been updated. --%>
<%
	String doneTitle = "Accounting mail";
	String doneMsg = "The accounting mail settings have been updated.";
	String doneBack = "AccountingMailInput";
	String doneBackOp = null;
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
