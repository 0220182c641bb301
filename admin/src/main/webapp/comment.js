// Script of the progress pages that handlers write themselves (UserImport, UserImportUpdate, UserPluralEntry,
// VgroupMemberImport, SpFedImport, SpFedImportUpdate load "../comment.js" from servlet/AdminManager):
// writeCopyright() prints the copyright line under their form.
function writeCopyright() {
	document.write('<p class="copyright">SecureMatrix</p>');
}
