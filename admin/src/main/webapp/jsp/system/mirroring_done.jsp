<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.MirroringEntry (MirroringExecute): The mirroring servers have been saved. --%>
<%
	String doneTitle = "Mirroring";
	String doneMsg = "The mirroring servers have been saved.";
	String doneBack = "MirroringInput";
	String doneBackOp = "new";
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
