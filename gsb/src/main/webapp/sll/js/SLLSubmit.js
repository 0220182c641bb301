/*
 * Script of the last page of the seamless VPN login (sll.code.js of the device resources, served
 * once per page by JavaScriptServlet): posts the device's form "sllSubmit" to the VPN appliance.
 */
function sllSubmit() {
	var f = document.forms["sllSubmit"];
	if (f) f.submit();
}
