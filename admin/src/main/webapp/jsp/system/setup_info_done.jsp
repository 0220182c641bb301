<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SETUP_INFO_ENTRY (SetupInfoEntry): The basic settings have been updated. --%>
<%
	String doneTitle = "Basic settings";
	String doneMsg = "The basic settings have been updated.";
	String doneBack = "SetupInfoInput";
	String doneBackOp = null;
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
