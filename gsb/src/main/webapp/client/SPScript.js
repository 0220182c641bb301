/*
 * Page script of the SAML login's finish page (gsb.SPFinishMsg, written by SPServlet doFinish /
 * doNews when the user may use the service provider). The page calls setFocus() on load; its Next
 * button calls loadSAML(), which asks SPServlet for the SAMLResponse (PROC=doSAMLResponse,
 * gsb.SPSamlResponseMsg) and runs the script that comes back: on success it fills the page's
 * one-field form "spform" with the SAMLResponse and posts it to the service provider's
 * AssertionConsumerService; on failure it writes the message into the "news" / "smx_msg" areas.
 */
var SP_SERVLET = "/servlet/SPServlet";
var spRequested = false;

/* Focus on the Next button. */
function setFocus() {
	var button = document.getElementById("nextButton");
	if (button) button.focus();
}

/* Fetches the SAMLResponse script once (the servlet answers only one per login) and runs it. */
function loadSAML() {
	if (spRequested) return;
	spRequested = true;
	var button = document.getElementById("nextButton");
	if (button) button.disabled = true;
	var xhr = new XMLHttpRequest();
	xhr.open("POST", SP_SERVLET, true);
	xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	xhr.onreadystatechange = function() {
		if (xhr.readyState != 4) return;
		if (xhr.status == 200) {
			// the answer is the script of SPDataFacade (SAMLResponse form post, or the NG message)
			(new Function(xhr.responseText))();
		} else {
			var msg = document.getElementById("smx_msg");
			if (msg) msg.innerHTML = "Error " + xhr.status;
		}
	};
	xhr.send("PROC=doSAMLResponse&SN=" + new Date().getTime());
}
