<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.Customize" %>
<%@ page import="jp.co.caldabex.nanako.admin.model.DesignProperties" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.PANEL_CUSTOMIZE_INPUT (PanelCustmizeInput OPERATION=insert/update): one login panel design (PROPS_INFO: its
     <id>.properties, a new one starts from design 0; CUSTOMIZE_INFO: its row when updated). The form (multipart: the
     header/footer images of the login and password pages and the background image; PATH_*: the chosen file names,
     checked for their kind) goes to PanelCustomizeEntry (OPERATION = the session's INSERT / UPDATE) or, with the other
     button, to PanelCustomizePreview. "on" of HEADER/FOOTER/SHOW_SMX/SHOW_COPYRIGHT/SHOW_BGIMAGE/BORDER_TYPE0n hides
     that part. --%>
<%!
	/** a select of name with the options value=label pairs, value cur chosen */
	private static String select(String name, String cur, String... options) {
		StringBuffer sb = new StringBuffer("<select name=\"" + name + "\">");
		for (int i = 0; i + 1 < options.length; i += 2) {
			sb.append("<option value=\"").append(options[i]).append('"').append(on(options[i], cur, "selected")).append('>')
					.append(options[i + 1]).append("</option>");
		}
		return sb.append("</select>").toString();
	}

	/** a checkbox sending "on" */
	private static String hide(String name, String cur) {
		return check(name, "on", "on".equals(cur));
	}

	/** a file field that copies its file name into PATH field */
	private static String file(String name, String path) {
		return "<input type=\"file\" name=\"" + name + "\" onchange=\"this.form." + path + ".value=this.value\">" + hidden(path, "");
	}
%>
<%
	DesignProperties p = (DesignProperties) request.getAttribute("PROPS_INFO");
	if (p == null) {
		p = new DesignProperties();
	}
	Customize c = (Customize) request.getAttribute("CUSTOMIZE_INFO");
	Object op = session.getAttribute("OPERATION");
%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Login panel design</title></head>
<body>
<h3 id="HANDLER">Login panel design<%= c == null ? " (new)" : " " + c.getDesignID() %></h3>
<form method="post" action="<%= M %>" enctype="multipart/form-data">
<%= hidden("CRED", cred) %><%= hidden("OPERATION", op) %><%= hidden("DESIGN_ID", c == null ? "0" : String.valueOf(c.getDesignID())) %>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Name</th><td><%= text("DESIGN_NAME", c == null ? "" : c.getDesignName(), 32) %></td></tr>
<tr><th>Header / footer</th><td><%= hide("HEADER", p.getHeader()) %> no header <%= hide("FOOTER", p.getFooter()) %> no footer;
 <%= hide("STANDARD_PIC", p.getStandard_pic()) %> the standard pictures, size <%= select("STANDARD_SIZE", p.getStandard_size(), "small", "small", "medium", "medium", "large", "large") %></td></tr>
<tr><th>Own pictures</th><td>header <%= file("HEADER_PIC", "PATH_HEAD_IMG0") %> footer <%= file("FOOTER_PIC", "PATH_FOOT_IMG0") %><br>
 password page header <%= file("CHANGEPWD_HEADER_PIC", "PATH_HEAD_IMG1") %> footer <%= file("CHANGEPWD_FOOTER_PIC", "PATH_FOOT_IMG1") %></td></tr>
<tr><th>Background</th><td>outside <%= text("BG_COLOR_OUTSIDE", p.getBg_color_outside(), 8) %> inside <%= text("BG_COLOR_INSIDE", p.getBg_color_inside(), 8) %>;
 <%= hide("SHOW_BGIMAGE", p.getShow_bgImage()) %> no picture; picture <%= file("BACK_PIC", "PATH_BACKGROUND_IMG") %>
 <%= select("BG_IMAGE_RANGE", p.getBg_image_range(), "outside", "outside", "inside", "inside", "all", "all") %>
 <%= select("BG_IMAGE_SHAPE", p.getBg_image_shape(), "single", "once", "repeat", "repeated") %>
 <%= select("BG_IMAGE_POSITION", p.getBg_image_position(), "center", "centre", "left_on", "top left", "left_under", "bottom left", "right_on", "top right", "right_under", "bottom right") %>
 <%= select("BG_IMAGE_DIRECTION", p.getBg_image_direction(), "all", "everywhere", "vertical_left", "down the left", "vertical_right", "down the right", "horizontal_on", "along the top", "horizontal_under", "along the bottom") %></td></tr>
<tr><th>Text</th><td>size <%= select("FONTSIZE_ID", p.getFontsize_id(), "2", "small", "3", "medium", "4", "large", "5", "largest") %>
 <%= hide("BOLD_TYPE", p.getBold_type()) %> bold; colour <%= text("FONT_COL", p.getFont_col(), 8) %>
 messages <%= text("STATUS_FONT_COL", p.getStatus_font_col(), 8) %> errors <%= text("ERROR_FONT_COL", p.getError_font_col(), 8) %></td></tr>
<tr><th>Matrix</th><td><%= select("MATRIX_DESIGN", p.getMatrix_design(), "matrix_design0", "buttons 1", "matrix_design1", "buttons 2", "matrix_design2", "buttons 3") %>
 <%= select("MATRIX_SIZE", p.getMatrix_size(), "0", "medium", "1", "large") %></td></tr>
<tr><th>Borders</th><td>outside <%= text("BORDER_COL01", p.getBorder_col01(), 8) %> <%= hide("BORDER_TYPE01", p.getBorder_type01()) %> none;
 inside <%= text("BORDER_COL02", p.getBorder_col02(), 8) %> <%= hide("BORDER_TYPE02", p.getBorder_type02()) %> none</td></tr>
<tr><th>Logo</th><td><%= hide("SHOW_SMX", p.getShow_smx()) %> hidden; in the <%= select("SMX_POSITION", p.getSmx_position(), "header", "header", "footer", "footer") %>
 <%= select("ROGO_ROCID", p.getRogo_rocid(), "left", "left", "center", "centre", "right", "right") %>
 <%= select("SMX_COLOR", p.getSmx_color(), "black", "black", "white", "white") %></td></tr>
<tr><th>Copyright</th><td><%= hide("SHOW_COPYRIGHT", p.getShow_copy()) %> hidden; in the <%= select("COPY_POSITION", p.getCopy_position(), "header", "header", "footer", "footer") %>
 <%= select("COPY_ROCID", p.getCopy_rocid(), "left", "left", "center", "centre", "right", "right") %> colour <%= text("COPY_COLOR", p.getCopy_color(), 8) %></td></tr>
</table>
<button type="submit" name="HANDLER" value="PanelCustomizeEntry">Save</button>
<button type="submit" name="HANDLER" value="PanelCustomizePreview" formtarget="_blank">Preview</button>
</form>
</body></html>
