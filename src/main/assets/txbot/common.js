// Shared by the txbot pages: query parameters, the app's "webviewJS" bridge and the language.
function param(name) {
    var match = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
    return match ? decodeURIComponent(match[1]) : '';
}
function bridge() {
    return window.webviewJS;
}
function isZh() {
    return param('lang') === 'zh';
}
function closePage() {
    if (bridge()) {
        bridge().closeWebPage();
    } else {
        history.back();
    }
}
function onBackAction() {
    closePage();
}
