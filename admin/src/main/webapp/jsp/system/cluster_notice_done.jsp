<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.CLUSTER_NOTICE_ENTRY (ClusterNoticeEntry): The cluster alert mail settings have been updated. --%>
<%
	String doneTitle = "Cluster alert mail";
	String doneMsg = "The cluster alert mail settings have been updated.";
	String doneBack = "ClusterNoticeInput";
	String doneBackOp = null;
%>
<%@ include file="/WEB-INF/jspf/sysdone.jspf" %>
