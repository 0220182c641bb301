<%@ page contentType="image/jpeg" trimDirectiveWhitespaces="true" import="java.io.File,java.nio.file.Files,jp.co.caldabex.util.Utilities" %><%--
  The JPEG of the session's graph (FILE: the name LogGraphExecute gave it in the folder imgFileDir); only the
  session's own file is served. --%><%
	Object file = session.getAttribute("FILE");
	File f = (file == null) ? null : new File(Utilities.getUserProperty("imgFileDir"), file.toString());
	if (f == null || !f.isFile()) {
		response.sendError(404);
		return;
	}
	response.setContentLength((int) f.length());
	java.io.OutputStream os = response.getOutputStream();
	Files.copy(f.toPath(), os);
	os.flush();
%>
