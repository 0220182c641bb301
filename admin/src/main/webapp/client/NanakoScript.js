/*
 * Page script of the Hybrid login pages (login.hybrid.*HtmlMsg, EDITION=Hybrid: PC browsers with
 * JavaScript). Every page loads this file in its head, calls init() there, then sets its message
 * texts (STAT_*, JS_*, MSG_*), imgStr (the digits of the matrix, one string per matrix, one
 * character per cell) and, for the "normal" panel, imgBase / img (button images) and imgPreload().
 * In the body the matrix is drawn by setTbl(conf, width, height, func) and the buttons call
 * check(...), situate(proc, report), kdown(...), locate(), passTimes(n), clearPassword().
 *
 * Every answer goes to the server through the page's form DATA: PROC (the next step of
 * LoginServlet) and REPORT (the fields of that step joined by a tab, ReportMsg.DELIMITER):
 *   doChallengeCode   login ID, order (LOGIN, CHANGE or TOKEN)
 *   doPasswordCheck   one-time password, hash flag
 *   doPatternChallenge login ID, matrix type (CONF_TYPE)
 *   doPutPassword     the password typed on the first matrix, the one typed on the second
 *   doFixPassword     OK or NG
 * The one-time password (the characters of the user's pattern read off the matrix) is sent as
 * typed with the hash flag "false", as the plain HTML pages send it (PasswordCheckIOMobileMsg); the
 * Java applet that hashed it (client.HtmlApplet.getHash) does not run in today's browsers.
 */

// Message texts; each page sets the ones it uses (from msg/login, msg/hybrid).
var STAT_NG_INPUT = "Nothing was entered.";
var STAT_NG_MAXLEN = "The input is too long.";
var STAT_NG_CHAR = "Characters that cannot be used were entered.";
var STAT_2ND_PSWD = "Enter the password once more.";
var JS_STAT_COMM = "Communicating...";
var MSG_NUMBER = new Array();
var DOMAIN_SEPARATOR = "";

// The matrix: imgStr[n] holds the digits of matrix n (cells in box, row, column order); imgBase and
// img[digit] name the button image of each digit ("normal" panel only).
var imgStr = new Array();
var pattern = "";      // the digits the login panel preview of the admin console shows
var imgBase = "";
var img = new Array();

var matrixNo = 0;      // the matrix of imgStr shown now
var cellCount = 0;     // cells drawn by setTbl
var times = 0;         // pattern change: which of the two entries is being typed (1 or 2)
var firstPassword = "";
var sent = false;      // a page posts once

/* Called in the head of every page, before its texts are set. */
function init() {
	matrixNo = 0;
	cellCount = 0;
	times = 0;
	firstPassword = "";
	sent = false;
	if (window.addEventListener) {
		window.addEventListener("load", loadPswdinf, false);
	}
}

/* Loads the button images of img into the browser's cache. */
function imgPreload() {
	for (var i = 0; i < img.length; i++) {
		if (img[i]) {
			new Image().src = imgBase + img[i];
		}
	}
}

/*
 * Writes the matrix at the place of the calling script (inside a table row): conf boxes of 4 x 4
 * cells, each cell width x height, showing its digit on its button image. A non-empty func names
 * the function a click on a cell calls with the cell's number (addChr, addChrApp).
 */
function setTbl(conf, width, height, func) {
	var html = "";
	var n = 0;
	for (var box = 0; box < conf; box++) {
		html += "<td><table border=\"0\" cellpadding=\"0\" cellspacing=\"1\">";
		for (var row = 0; row < 4; row++) {
			html += "<tr>";
			for (var col = 0; col < 4; col++) {
				html += "<td id=\"CELL" + n + "\" width=\"" + width + "\" height=\"" + height + "\""
					+ " align=\"center\" valign=\"middle\""
					+ " style=\"border:1px solid #C0C0C0;font-family:monospace;font-weight:bold;"
					+ (func ? "cursor:pointer;" : "") + "\"";
				if (func) {
					html += " onClick=\"" + func + "(" + n + ")\"";
				}
				html += "></td>";
				n++;
			}
			html += "</tr>";
		}
		html += "</table></td>";
	}
	document.write(html);
	cellCount = n;
	drawMatrix(matrixNo);
}

/* Shows the digits of matrix no (imgStr[no]) in the cells. */
function drawMatrix(no) {
	matrixNo = no;
	var digits = imgStr[no] || "";
	for (var n = 0; n < cellCount; n++) {
		var d = digits.charAt(n);
		setCell(n, d, d);
	}
}

/* Writes text into cell n, on the button image of index imgNo when there is one. */
function setCell(n, text, imgNo) {
	var cell = document.getElementById("CELL" + n);
	if (!cell) return;
	cell.innerHTML = text;
	if (imgBase && img[imgNo]) {
		cell.style.backgroundImage = "url(" + imgBase + img[imgNo] + ")";
	}
}

/* A click on cell n of the password page: its digit is added to the password. */
function addChr(n) {
	var f = document.GUID;
	if (f && f.PASSWORD) {
		f.PASSWORD.value += (imgStr[matrixNo] || "").charAt(n);
		f.PASSWORD.focus();
	}
}

/* A click on cell n of the pattern change page. */
function addChrApp(n) {
	addChr(n);
}

/* Enter in an input field does what the page's OK button does. */
function kdown(keyCode, which, order) {
	var key = keyCode ? keyCode : which;
	if (key == 13) {
		check(order);
		return false;
	}
	return true;
}

/* Shows a message in the page's status line. */
function setStatus(text) {
	var stat = document.getElementById("STATUS");
	if (stat) {
		stat.innerHTML = "&nbsp;" + text;
	}
}

/* Checks one input: something entered, not longer than the field allows, no tab (the field
 * separator). Returns the message to show, or "" when it is fine. */
function inputError(field) {
	var value = field.value;
	if (value.length == 0) return STAT_NG_INPUT;
	if (field.maxLength > 0 && value.length > field.maxLength) return STAT_NG_MAXLEN;
	if (value.indexOf("\t") >= 0) return STAT_NG_CHAR;
	return "";
}

/*
 * The OK / login button of every page. order names what the button asks for: LOGIN, CHANGE or
 * TOKEN (login ID, password and token pages), OK or NG (the page that fixes a new pattern); the
 * pattern request and pattern change pages pass none.
 */
function check(order) {
	var f = document.GUID;
	var err;
	if (order == "OK" || order == "NG") {
		return situate("doFixPassword", order);
	}
	if (f.TIMES) {
		// pattern change: the password of the first matrix, then the one of the second
		if ((err = inputError(f.PASSWORD)) != "") {
			setStatus(err);
			return false;
		}
		if (times < 2) {
			firstPassword = f.PASSWORD.value;
			passTimes(2);
			setStatus(STAT_2ND_PSWD);
			return false;
		}
		return situate("doPutPassword", firstPassword + "\t" + f.PASSWORD.value);
	}
	if (f.CONF_TYPE) {
		// the request of a pattern change: the matrix type of the new pattern
		return situate("doPatternChallenge", f.LOGIN_ID.value + "\t" + f.CONF_TYPE.value);
	}
	if (f.PASSWORD) {
		if ((err = inputError(f.PASSWORD)) != "") {
			setStatus(err);
			f.PASSWORD.focus();
			return false;
		}
		return situate("doPasswordCheck", f.PASSWORD.value + "\tfalse");
	}
	if ((err = inputError(f.LOGIN_ID)) != "") {
		setStatus(err);
		if (f.LOGIN_ID.type != "hidden") f.LOGIN_ID.focus();
		return false;
	}
	return situate("doChallengeCode", f.LOGIN_ID.value + "\t" + order);
}

/* Posts the next step proc with the fields report through the form DATA (once per page). */
function situate(proc, report) {
	if (sent) return false;
	sent = true;
	var data = document.DATA;
	data.PROC.value = proc;
	data.REPORT.value = report;
	setStatus(JS_STAT_COMM);
	data.submit();
	return false;
}

/* The button of the message page: starts again with the login ID (the form's PROC, doLoginID). */
function locate() {
	if (sent) return false;
	sent = true;
	document.DATA.submit();
	return false;
}

/* The password page is ready: the cursor goes to the password field. */
function appletLoadedOnForcus() {
	var f = document.GUID;
	if (f && f.PASSWORD) f.PASSWORD.focus();
}

/*
 * Pattern change: entry n (1 or 2) of the new pattern, on matrix n. The page was made for the
 * applet that took the password; without it the hidden PASSWORD field becomes the input, with the
 * OK and cancel buttons beside it.
 */
function passTimes(n) {
	var f = document.GUID;
	times = n;
	drawMatrix(n - 1);
	if (f.TIMES) {
		f.TIMES.value = n + " / 2";
	}
	if (f.PASSWORD.type == "hidden") {
		f.PASSWORD.type = "password";
		f.PASSWORD.maxLength = 64;
		f.PASSWORD.onkeydown = function (e) { return kdown((e || window.event).keyCode); };
		addButton(f.PASSWORD, appletParam("BTN_OK", "OK"), function () { return check(); });
		addButton(f.PASSWORD, appletParam("BTN_CANCEL", "Cancel"), function () { return situate("doFixPassword", "NG"); });
	}
	f.PASSWORD.value = "";
	f.PASSWORD.focus();
}

/* The value of the applet's parameter name (the page's labels for the applet), or def. */
function appletParam(name, def) {
	var param = document.getElementsByName(name)[0];
	return (param && param.getAttribute("value")) ? param.getAttribute("value") : def;
}

/* Puts a button after the given element (the last one added comes last). */
function addButton(field, label, action) {
	var b = document.createElement("input");
	b.type = "button";
	b.value = label;
	b.onclick = action;
	var after = field;
	while (after.nextSibling && after.nextSibling.nodeName == "INPUT" && after.nextSibling.type == "button") {
		after = after.nextSibling;
	}
	after.parentNode.insertBefore(b, after.nextSibling);
}

/* Empties the password field. */
function clearPassword() {
	var f = document.GUID;
	f.PASSWORD.value = "";
	f.PASSWORD.focus();
}

/* Shows the typed password in clear text (checked) or hidden. */
function setPasswdText(box) {
	document.GUID.PASSWORD.type = box.checked ? "text" : "password";
}

/*
 * The page that fixes a new pattern: its applet (client.FixApplet) asked ResourceCover
 * (?ITEM=PSWD&REF=...) for the new pattern and showed it; this does the same when the page holds
 * that applet's parameters. The answer is two lines: the matrix type, then the pattern: "F" and a
 * fixed character, or "P" and a two-digit cell number, for each character of the password.
 */
function loadPswdinf() {
	var path = document.getElementsByName("servletPath")[0];
	var ref = document.getElementsByName("reference")[0];
	if (!path || !ref || !window.XMLHttpRequest) return;
	var req = new XMLHttpRequest();
	req.open("GET", path.value + "?ITEM=PSWD&REF=" + encodeURIComponent(ref.value), true);
	req.onreadystatechange = function () {
		if (req.readyState != 4 || req.status != 200) return;
		var lines = req.responseText.split("\r\n");
		showPswdinf(lines[1] || "");
	};
	req.send(null);
}

/* Marks the cells of the pattern with their places in the password and shows the password with
 * "*" for each cell. */
function showPswdinf(pswdinf) {
	var pswd = "";
	var marks = new Array();
	var order = 0;
	var pos = 0;
	while (pos < pswdinf.length) {
		if (pswdinf.charAt(pos) == "F") {
			pswd += pswdinf.charAt(pos + 1);
			pos += 2;
		} else if (pswdinf.charAt(pos) == "P") {
			var cell = parseInt(pswdinf.substring(pos + 1, pos + 3), 10);
			order++;
			pswd += "*";
			marks[cell] = (marks[cell] ? marks[cell] + "," : "") + order;
			pos += 3;
		} else {
			break;
		}
	}
	for (var n = 0; n < cellCount; n++) {
		setCell(n, marks[n] ? marks[n] : "", marks[n] ? String(marks[n]).split(",")[0] : "");
	}
	document.GUID.PASSWORD.value = pswd;
}
