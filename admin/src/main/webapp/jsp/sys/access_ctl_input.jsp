<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.ACCESS_CTL_INPUT (AccessCtlInput, OPERATION insert/update): one access control entry. The groups that
     may pass (level above 0) are checkboxes grpChk0.. over the groups from 101 on (group 100, the users of no
     group, is first in the GROUP list and not offered), virtual groups vgrpChk0..; sent to AccessCtlEntry. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	AccessControl acl = (AccessControl) request.getAttribute("ACCESS_CTL");
	GrpPermit grp = (GrpPermit) request.getAttribute("GRP_PERMIT");
	VgrpPermit vgrp = (VgrpPermit) request.getAttribute("VGRP_PERMIT");
	BeanBoolean vgroupView = (BeanBoolean) request.getAttribute("VGROUP_VIEW");
	Group group = (Group) application.getAttribute("GROUP");
	Vgroup vgroup = (Vgroup) application.getAttribute("VGROUP");
	AccessLevel level = (AccessLevel) application.getAttribute("ACCESS_LEVEL");
	boolean edit = "update".equals(op) && first(acl);
	String levelId = edit ? col(acl, "LEVEL_ID") : "1";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Access control entry</title></head>
<body>
<h3 id="HANDLER"><%= edit ? "Edit access control entry" : "New access control entry" %></h3>
<%= form(M, cred, "AccessCtlEntry", false) %>
<%= hidden("OPERATION", op) %>
<%= hidden("ACL_NO", edit ? col(acl, "ACL_NO") : "0") %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Name</th><td><%= text("ACL_NAME", edit ? col(acl, "ACL_NAME") : "", 40) %></td></tr>
<tr><th>Gateway path</th><td><%= text("VIRTUAL_PATH", edit ? col(acl, "VIRTUAL_PATH") : "/", 40) %> (starts and ends with /)</td></tr>
<tr><th>Backend URL</th><td><%= text("REAL_PATH", edit ? col(acl, "REAL_PATH") : "http://", 60) %></td></tr>
<tr><th>Level</th><td><select name="LEVEL_ID">
<option value="0"<%= on("0", levelId, "selected") %>>0 (no login)</option>
<% if (rewind(level)) { while (next(level)) { if (!"0".equals(col(level, "LEVEL_ID"))) { %><%= level.getSelectOption(levelId) %>
<% } } } %></select></td></tr>
<tr><th>Groups</th><td>
<%
	int i = 0;
	if (rewind(group)) {
		while (next(group)) {
			String gid = col(group, "GROUP_ID");
			if ("100".equals(gid)) {
				continue;
			}
			boolean ticked = false;
			if (rewind(grp)) {
				while (next(grp)) {
					ticked |= gid.equals(col(grp, "GROUP_ID"));
				}
			}
%><label><%= check("grpChk" + i, gid, ticked) %><%= e(col(group, "GROUP_NAME")) %></label><br>
<%
			i++;
		}
	}
%></td></tr>
<% if (vgroupView != null && Boolean.TRUE.equals(vgroupView.bln)) { %>
<tr><th>Virtual groups</th><td>
<%
	int v = 0;
	if (rewind(vgroup)) {
		while (next(vgroup)) {
			String vid = col(vgroup, "VGROUP_ID");
			boolean ticked = false;
			if (rewind(vgrp)) {
				while (next(vgrp)) {
					ticked |= vid.equals(col(vgrp, "VGROUP_ID"));
				}
			}
%><label><%= check("vgrpChk" + v, vid, ticked) %><%= e(col(vgroup, "VGROUP_NAME")) %></label><br>
<%
			v++;
		}
	}
%></td></tr>
<% } %>
<tr><th>Invalid</th><td><%= check("INVALID_FLAG", "1", edit && "1".equals(col(acl, "INVALID_FLAG"))) %></td></tr>
</table>
<input type="submit" value="<%= edit ? "Update" : "Add" %>">
</form>
<p><a href="<%= href(M, cred, "AccessCtlList") %>">Access control list</a></p>
</body></html>
