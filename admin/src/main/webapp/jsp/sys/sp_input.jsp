<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.*" %>
<%@ page import="jp.co.caldabex.nanako.admin.bean.*" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SP_INFO_CTL_INPUT (SpInfoCtlInput, OPERATION insert/update): one service provider: name, path on the
     gateway (/<SP_PATH>/...), kind, summary, its SAML metadata file (METADATAFILE; NMMTDATANAME its name, which
     the browser fills in from the chosen file), the groups (grpChk<id>) and virtual groups (vgrpChk<id>) whose
     users may use it; sent as multipart to SpInfoCtlEntry. --%>
<%
	String op = (String) request.getAttribute("OPERATION");
	SPInfo sp = (SPInfo) request.getAttribute("SP_CTL");
	SPKind kind = (SPKind) request.getAttribute("SP_KIND");
	SPGrpPermit grp = (SPGrpPermit) request.getAttribute("SP_GRP_PERMIT");
	SPVgrpPermit vgrp = (SPVgrpPermit) request.getAttribute("SP_VGRP_PERMIT");
	Map groups = (Map) request.getAttribute("GROUP_MAP");
	Vgroup vgroup = (Vgroup) request.getAttribute("VGROUP");
	BeanBoolean vgroupView = (BeanBoolean) request.getAttribute("VGROUP_VIEW");
	BeanBoolean btnView = (BeanBoolean) request.getAttribute("BTN_VIEW");
	boolean edit = "update".equals(op) && first(sp);
	String kindId = edit ? col(sp, "SP_KIND") : "";
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Service provider</title></head>
<body>
<h3 id="HANDLER"><%= edit ? "Edit service provider" : "New service provider" %></h3>
<%= form(M, cred, "SpInfoCtlEntry", true) %>
<%= hidden("OPERATION", op) %><%= hidden("SP_ID", request.getAttribute("SP_ID")) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Name</th><td><%= text("SP_NAME", edit ? col(sp, "SP_NAME") : "", 40) %></td></tr>
<tr><th>Gateway path</th><td><%= text("VIRTUAL_PATH", edit ? col(sp, "ACCESS_PATH") : "/", 40) %> (under /<%= e(request.getAttribute("SP_PATH")) %>/ on the gateway)</td></tr>
<tr><th>Kind</th><td><select name="SP_KIND">
<% if (rewind(kind)) { while (next(kind)) { %><option value="<%= e(col(kind, "SP_KIND")) %>"<%= on(col(kind, "SP_KIND"), kindId, "selected") %>><%= e(col(kind, "SP_KIND_NAME")) %></option>
<% } } %></select></td></tr>
<tr><th>Summary</th><td><%= text("SP_SUMMARY", edit ? col(sp, "SP_SUMMARY") : "", 60) %></td></tr>
<tr><th>Metadata</th><td><%= edit ? e(col(sp, "SP_METADATA_FILENAME")) + " " + e(col(sp, "SP_METADATA_REGIST_DATE")) + "<br>" : "" %>
<input type="file" name="METADATAFILE" onchange="this.form.NMMTDATANAME.value=this.value.replace(/^.*[\\\/]/, '')">
<input type="hidden" name="NMMTDATANAME" value=""></td></tr>
<tr><th>Groups</th><td>
<%
	if (groups != null) {
		for (Iterator it = groups.entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			String gid = String.valueOf(en.getKey());
			boolean ticked = false;
			if (rewind(grp)) {
				while (next(grp)) {
					ticked |= gid.equals(col(grp, "GROUP_ID"));
				}
			}
			jp.co.caldabex.nanako.admin.model.Group g = (jp.co.caldabex.nanako.admin.model.Group) en.getValue();
%><label><%= check("grpChk" + gid, gid, ticked) %><%= e(g.getGroupName()) %></label><br>
<%
		}
	}
%></td></tr>
<% if (vgroupView != null && Boolean.TRUE.equals(vgroupView.bln) && rewind(vgroup)) { %>
<tr><th>Virtual groups</th><td>
<%
	while (next(vgroup)) {
		String vid = col(vgroup, "VGROUP_ID");
		boolean ticked = false;
		if (rewind(vgrp)) {
			while (next(vgrp)) {
				ticked |= vid.equals(col(vgrp, "VGROUP_ID"));
			}
		}
%><label><%= check("vgrpChk" + vid, vid, ticked) %><%= e(col(vgroup, "VGROUP_NAME")) %></label><br>
<% } %></td></tr>
<% } %>
<tr><th>Invalid</th><td><%= check("INVALID_FLAG", "1", edit && "1".equals(col(sp, "INVALID_FLAG"))) %></td></tr>
</table>
<% if (btnView == null || Boolean.TRUE.equals(btnView.bln)) { %><input type="submit" value="<%= edit ? "Update" : "Add" %>"><% } %>
</form>
<p><a href="<%= href(M, cred, "SpInfoCtlList") %>">Service providers</a></p>
</body></html>
