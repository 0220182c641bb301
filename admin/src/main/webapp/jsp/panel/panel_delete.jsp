<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.PANEL_CUSTOMIZE_DELETE (PanelCustomizeDelete): the design is deleted (when it was in use, design 0 is used again
     and REQ_ERR_MSG names the servers that could not be told). --%>
<%
	String doneTitle = "Login panel designs";
	String doneMsg = "The design has been deleted.";
	String doneBack = "PanelCustomizeList";
	String doneBackOp = null;
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
