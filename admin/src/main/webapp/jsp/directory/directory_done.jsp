<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.DirectoryEntry (DirectoryAllDelete OPERATION=DEL, DirectoryAllUpdate UP, DirectoryUserUpExecute UPUSER,
     DirectoryDecision ALL): STATUS OK (every row done) or NG (nothing to do, or rows that failed: they stay in the list
     with their ERR_FLAG). --%>
<%
	Object op = request.getAttribute("OPERATION");
	boolean ok = "OK".equals(request.getAttribute("STATUS"));
	String doneTitle = "Directory synchronisation";
	String doneMsg = "DEL".equals(op) ? (ok ? "The list of found users has been emptied." : "The list of found users was already empty.")
			: "ALL".equals(op) ? (ok ? "The actions have been carried out." : "Some actions could not be carried out; those rows are still listed.")
			: ok ? "The action has been set." : "There were no rows to set.";
	String doneBack = "DirectoryAccountInput";
	String doneBackOp = "DEL".equals(op) ? "new" : "result";
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
