<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.Pwp" %>
<%@ include file="/WEB-INF/jspf/head.jspf" %>
<%-- JSP.PASSWORD_POLICY_INFO_INPUT (PasswordPolicyInfoInput): the password policy of the login's group
     (PASSWORD_INFO, model.Pwp of the pwp table), posted to PasswordPolicyInfoEntry, which stores it and makes
     the auth server reload it (RefreshAPIServer METHOD=refreshPWP). --%>
<%!
	private static String num(String name, int value) {
		return "<input type=\"text\" name=\"" + name + "\" size=\"4\" value=\"" + value + "\">";
	}
%>
<%
	Pwp p = (Pwp) request.getAttribute("PASSWORD_INFO");
%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Password policy</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/screen.jspf" %>
<h3 id="SCREEN">Password policy (group <%= p.getGroup_id() %>)</h3>
<form name="PWP" method="post" action="<%= manager %>">
<%= hidden("HANDLER", "PasswordPolicyInfoEntry") %><%= hidden("CRED", cred) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th align="left">Password type (1 matrix, 2 fixed, 3 image)</th><td><%= text("PASSWORD_TYPE", p.getPassword_type()) %></td></tr>
<tr><th align="left">Minimum length of a matrix pattern</th><td><%= num("MINIMUM_PASSWORD", p.getMinimum_password()) %></td></tr>
<tr><th align="left">Minimum length of an image password</th><td><%= num("MINIMUM_PASSWORD_SM", p.getMinimum_password_sm()) %></td></tr>
<tr><th align="left">Passwords kept in the history (not to be used again)</th><td><%= num("HISTORY_SAVE_NUM", p.getHistory_save_num()) %></td></tr>
<tr><th align="left">Default password</th><td><input type="text" name="DEFAULT_PASSWORD" value="<%= p.getDefault_passwordForJSP() == null ? "" : p.getDefault_passwordForJSP() %>"> refuse it as a new password <%= check("DEFPW_PROHIBITION", "1".equals(p.getDefpw_prohibition())) %></td></tr>
<tr><th align="left">Character check</th><td><%= check("CHAR_CHECK", "1".equals(p.getChar_check())) %></td></tr>
<tr><th align="left">Fixed password: days valid / days warned before</th><td><%= num("FIXPW_VALID", p.getFixpw_valid()) %> / <%= num("FIXPW_ALARM", p.getFixpw_alarm()) %> no fixed password <%= check("FIXPW_IMPOSSIBLE", "1".equals(p.getFixpw_impossible())) %></td></tr>
<tr><th align="left">Minimum fixed password digits / image password positions</th><td><%= num("MINIMUM_FIXPW_NUM", p.getMinimum_fixpw_num()) %> / <%= num("MINIMUM_IMAGEPW_NUM", p.getMinimum_imagepw_num()) %></td></tr>
<tr><th align="left">Image password: expires / days valid / days warned before / change forced at expiry</th><td><%= check("IMAGEPW_VALID_FLAG", "1".equals(p.getImagepw_valid_flag())) %> <%= num("IMAGEPW_VALID", p.getImagepw_valid()) %> / <%= num("IMAGEPW_ALARM", p.getImagepw_alarm()) %> <%= check("IMAGEPW_VALID_TRAN", "1".equals(p.getImagepw_valid_tran())) %></td></tr>
<tr><th align="left">Mouse input</th><td><%= check("MOUSE", "1".equals(p.getMouse())) %></td></tr>
<tr><th align="left">Refuse: repeated cells / the whole matrix / the same positions / prohibited patterns</th><td><%= check("REPETITION_FLAG", "1".equals(p.getRepetition_flag())) %> <%= check("ALL_MATRIX_FLAG", "1".equals(p.getAll_matrix_flag())) %> <%= check("SAME_POSITION_FLAG", "1".equals(p.getSame_position_flag())) %> <%= check("PWPOL_PROHIBITION", "1".equals(p.getPwpol_prohibition())) %></td></tr>
</table>
<input type="submit" value="Set">
<%-- the default image password (password type 3) is set with the policy: PasswordPolicyImageInput keeps this form's values (PASSWORD_INFO_PARAM) --%>
<input type="submit" value="Default image password..." onclick="this.form.HANDLER.value='PasswordPolicyImageInput';">
</form>
<p><a href="<%= href(manager, cred, "PasswordImpossibleList") %>">Prohibited patterns</a> |
<a href="<%= href(manager, cred, "PasswordAnalyzeInput") %>">Password analysis</a></p>
</body>
</html>
