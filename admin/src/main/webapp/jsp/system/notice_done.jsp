<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.NOTICE_ENTRY (NoticeEntry OPERATION=process/log): the alert mail settings have been written and sent to the servers. --%>
<%
	String doneTitle = "log".equals(request.getAttribute("OPERATION")) ? "Alert mail (logs)" : "Alert mail (processes)";
	String doneMsg = "The alert mail settings have been updated.";
	String doneBack = "NoticeInput";
	String doneBackOp = String.valueOf(request.getAttribute("OPERATION"));
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
