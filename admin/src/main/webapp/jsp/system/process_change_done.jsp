<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.PROCESS_CHANGE (ProcessChange): The processes have been told. --%>
<%
	String doneTitle = "Processes";
	String doneMsg = "The processes have been told.";
	String doneBack = "ProcessList";
	String doneBackOp = null;
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
