<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/sys.jspf" %>
<%-- JSP.SPFED_IMPORT_TOP (SpFedImportTop): import of federations from a CSV file (CSVFILE, MS932), one a line:
     service provider name, user ID, kind (the item of the user, or a fixed value), value[, group, subgroup...].
     SpFedImport adds the new ones and reports each line; lines of federations that exist already can then
     be updated (SpFedImportUpdate). --%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>Import federations</title></head>
<body>
<h3 id="HANDLER">Import federations</h3>
<%= form(M, cred, "SpFedImport", true) %>
<%= hidden("OPERATION", "import") %>
CSV file <input type="file" name="CSVFILE"> <input type="submit" value="Import">
</form>
<p>Each line: service provider name, user ID, kind, value[, group names from the top down].</p>
<p><a href="<%= href(M, cred, "SpFedSearchInput", "OPERATION", "new") %>">Federations</a></p>
</body></html>
