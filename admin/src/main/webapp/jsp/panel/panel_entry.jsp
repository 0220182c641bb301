<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.PANEL_CUSTOMIZE_ENTRY (PanelCustomizeEntry, PanelCustomizeDecide): the design saved (session OPERATION INSERT /
     UPDATE) or put in use (COMMIT: the servers were told to reload it); REQ_ERR_MSG: the servers that could not be told
     (HTML rows the handler built). --%>
<%
	Object op = session.getAttribute("OPERATION");
	String doneTitle = "Login panel designs";
	String doneMsg = "COMMIT".equals(op) ? "The chosen design is now in use."
			: "UPDATE".equals(op) ? "The design has been updated." : "The design has been added.";
	String doneBack = "PanelCustomizeList";
	String doneBackOp = null;
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
