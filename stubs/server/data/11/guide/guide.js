// Called by the app when the page has loaded: showGuideAnchors(), collectPOIs() (map page only),
// then init(favorites, shares) with JSON such as {"site":["1101"],"rest":["1101"]}.
function showGuideAnchors() {
	var a = document.getElementsByClassName('anchor');
	for (var i = 0; i < a.length; i++) a[i].style.display = 'inline';
}
function collectPOIs() {
	var pois = {}, a = document.getElementsByTagName('a');
	for (var i = 0; i < a.length; i++) {
		var h = a[i].getAttribute('href');
		if (h && h.indexOf('poi://') == 0) {
			var t = h.substring(6).split(':');
			(pois[t[0]] = pois[t[0]] || []).push(parseInt(t[1], 10));
		}
	}
	if (window.androidJavascriptBridge) androidJavascriptBridge.collectPOIs(JSON.stringify(pois));
}
function init(favorites, shares) {
	mark('fav', favorites);
	mark('share', shares);
}
function mark(kind, json) {
	if (!json) return;
	var o = JSON.parse(json);
	for (var t in o) for (var i = 0; i < o[t].length; i++) {
		var e = document.getElementById(kind + '-' + t + '-' + o[t][i]);
		if (e) e.className += ' done';
	}
}
