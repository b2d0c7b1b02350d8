/*
 * Base class with empty defaults that QxWebView calls for every page event and bridge request. For
 * each event with two names, QxWebView calls both in turn, the first name before the second
 * (onProgressChanged then onProgress, requestLogin then onLogin, share then onShare, close then
 * onClose), so a host that overrides both gets the event twice. The getters return null by
 * default, and the page then receives null.
 */
package com.bravovio.webview;

/**
 * What a QxWebView reports to its host screen: page load progress and title, and the requests the
 * page makes through the JavaScript bridge. Every method does nothing by default; a host overrides
 * the ones it serves. Each event is reported under both of its names (e.g. onProgressChanged and
 * onProgress), so a host overrides one of them.
 */
public abstract class QxWebClientListener {

    public void onPageStarted() {
    }

    public void onPageLoaded() {
    }

    public void onLoadingEnd() {
    }

    public void onProgressChanged(int progress) {
    }

    public void onProgress(int progress) {
    }

    public void onTitleChanged(String title) {
    }

    public void onReceivedTitle(String title) {
    }

    public String getToken() {
        // Called on the WebView's bridge thread, not the main one; when it returns null,
        // getUserToken is asked next.
        return null;
    }

    public String getUserToken() {
        return null;
    }

    public String getUserInfo() {
        return null;
    }

    /**
     * The host starts its login screen for a result with this request code.
     */
    public void requestLogin(int requestCode) {
    }

    public void onLogin(int requestCode) {
    }

    /**
     * The host opens its comment input; the text comes back through QxWebView.sendComment.
     */
    public void showCommentInput(String inputHint, String btnHint, boolean isShowEmo) {
    }

    public void showTitleBar() {
    }

    public void hideTitleBar() {
    }

    public void addFavorite(int comicId, int type, String name, String cover, String title, int pics) {
    }

    /**
     * @return true when the host showed a dialog asking to leave; the page then stays open
     */
    public boolean showExitDialog(String message) {
        // Returning false lets the page close at once through close and onClose.
        return false;
    }

    public void share(String title, String cover, String content, String url) {
    }

    public void onShare(String title, String url, boolean showDialog) {
    }

    public void close() {
    }

    public void onClose() {
    }

    public void onRefresh() {
    }

    public void onHideLoading() {
    }

    /**
     * @return true when the host opened the comic
     */
    public boolean onOpenComic(String comicsId) {
        // QxWebView ignores this value.
        return false;
    }
}
