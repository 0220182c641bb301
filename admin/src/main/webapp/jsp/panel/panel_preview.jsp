<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.PanelCustomizePreview" %>
<%-- JSP.PANEL_CUSTOMIZE_PREVIEW (PanelCustomizePreview OPERATION=FROM_LIST: a saved design; otherwise the design of the
     input form, its pictures kept in parts/tempprev<CRED>): the login panel as the design draws it. The handler
     builds the parts from the design it loaded (its style, the panel with its matrix, the page script
     client/NanakoScript.js that draws the buttons). --%>
<% PanelCustomizePreview preview = new PanelCustomizePreview(); %>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Login panel preview</title>
<%= preview.setCSS() %>
<%= preview.setScript() %>
</head>
<body>
<div id="PREVIEW" align="center"><%= preview.setBody() %></div>
</body></html>
