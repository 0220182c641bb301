/*
 * Page script of the gateway's own pages (gsb.StartMsg: no access to a page, gsb.FinishMsg: news
 * after login, gsb.WebTokenServlet: token page). Each page sets BTN_BACK / BTN_CLOSE (labels from
 * the msg bundles) before its body and calls init() on load; its DEF button calls prevPage() or
 * nextPage(url).
 */
var BTN_BACK = "Back";
var BTN_CLOSE = "Close";

/* Labels an unlabelled DEF button: "Back" when there is a page to go back to, else "Close". */
function init() {
	var form = document.GUID;
	if (!form || !form.DEF) return;
	if (form.DEF.value == "") {
		form.DEF.value = (history.length > 1) ? BTN_BACK : BTN_CLOSE;
	}
}

/* Back to the previous page, or close the window when there is none. */
function prevPage() {
	if (history.length > 1) {
		history.back();
	} else {
		window.close();
	}
}

/* On to the given page (the page the user first asked for). */
function nextPage(url) {
	location.href = url;
}
