<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.ACCESS_CTL_LIST (AccessCtlList): the gateway's access control list (access_ctl): path on the gateway,
     backend URL, level, permitted groups, SSO settings; links to edit, delete and the SSO settings of a row. --%>
<%
	AccessControl acl = (AccessControl) request.getAttribute("ACCESS_CTL");
	SsoControl sso = (SsoControl) request.getAttribute("SSO_CTL");
	GrpPermit grp = (GrpPermit) request.getAttribute("GRP_PERMIT");
	Group group = (Group) application.getAttribute("GROUP");
	AccessLevel level = (AccessLevel) application.getAttribute("ACCESS_LEVEL");
	BeanBoolean newRegist = (BeanBoolean) request.getAttribute("NEW_REGIST");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Access control</title></head>
<body>
<h3 id="HANDLER">Access control</h3>
<% if (newRegist != null && Boolean.TRUE.equals(newRegist.bln)) { %>
<p><a id="new" href="<%= href(M, cred, "AccessCtlInput", "OPERATION", "insert") %>">New entry</a></p>
<% } else { %>
<p>At most <%= e(request.getAttribute("GSB_MAX_REGIST")) %> entries may be registered.</p>
<% } %>
<table id="ACL" border="1" cellspacing="0" cellpadding="3">
<tr><th><a href="<%= href(M, cred, "AccessCtlList", "ACL_NO", "ACL_NO") %>">No</a></th>
<th><a href="<%= href(M, cred, "AccessCtlList", "ACL_NO", "ACL_NAME") %>">Name</a></th>
<th><a href="<%= href(M, cred, "AccessCtlList", "ACL_NO", "VIRTUAL_PATH") %>">Gateway path</a></th>
<th>Backend URL</th><th>Level</th><th>Groups</th><th>SSO</th><th>Valid</th><th></th></tr>
<%
	if (rewind(acl)) {
		while (next(acl)) {
			String no = col(acl, "ACL_NO");
			StringBuffer groups = new StringBuffer();
			if (rewind(grp)) {
				while (next(grp)) {
					if (no.equals(col(grp, "ACL_NO"))) {
						String gid = col(grp, "GROUP_ID");
						String name = (group == null) ? null : group.getGroupNamePlain(gid);
						groups.append(e(name == null || name.length() == 0 ? gid : name)).append("<br>");
					}
				}
			}
			int ssoCount = 0;
			if (rewind(sso)) {
				while (next(sso)) {
					if (no.equals(col(sso, "ACL_NO")) && !"1".equals(col(sso, "DELETE_FLAG"))) {
						ssoCount++;
					}
				}
			}
%>
<tr><td><%= e(no) %></td><td><%= e(col(acl, "ACL_NAME")) %></td><td><%= e(col(acl, "VIRTUAL_PATH")) %></td>
<td><%= e(col(acl, "REAL_PATH")) %></td>
<td><%= e(col(acl, "LEVEL_ID")) %> <%= level == null ? "" : level.getLevelName(col(acl, "LEVEL_ID")) %></td>
<td><%= groups %></td>
<td><a href="<%= href(M, cred, "SsoControlHandler", "OPERATION", "list", "ACL_NO", no) %>">SSO (<%= ssoCount %>)</a></td>
<td><%= "1".equals(col(acl, "INVALID_FLAG")) ? "invalid" : "valid" %></td>
<td><a href="<%= href(M, cred, "AccessCtlInput", "OPERATION", "update", "ACL_NO", no) %>">Edit</a>
 <a href="<%= href(M, cred, "AccessCtlDelete", "OPERATION", "delete", "ACL_NO", no) %>" onclick="return confirm('Delete?')">Delete</a></td></tr>
<%
		}
	}
%>
</table>
<p><a href="<%= href(M, cred, "AccessLevelInput") %>">Access levels</a></p>
</body></html>
