package com.bravovio.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * 应用内网页. A WebView with the app's JavaScript bridge: the page finds it as
 * window.qxweb (JS_INTERFACE_NAME) and asks the host screen, through the QxWebClientListener, for
 * the user's token and profile, login, the comment input, the title bar, favorites, sharing and
 * closing. Load progress, title and page start/finish are reported to the listener too.
 * The host's own WebViewClient (setWebViewClient) keeps receiving every page event.
 */
public class QxWebView extends WebView {

    public static final String JS_INTERFACE_NAME = "qxweb";

    /**
     * Request code handed to requestLogin / onLogin. The host reloads the page when its login
     * screen returns RESULT_OK.
     */
    public static final int REQUEST_CODE_LOGIN = 1000;

    /**
     * Request code of the file picker opened for an &lt;input type="file"&gt;.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 1001;

    /**
     * Page function that receives the text entered after showCommentInput.
     */
    private static final String JS_ON_COMMENT = "onCommentSubmit";

    private static final QxWebClientListener NO_LISTENER = new QxWebClientListener() {
    };

    // Bridge calls arrive on the WebView's JavaScript thread; the host is called on this one.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private QxWebClientListener listener = NO_LISTENER;

    private WebViewClient hostClient = new WebViewClient();

    // Set by the page; while not null, leaving the page asks the host for a confirm dialog.
    private String exitMessage;

    private ValueCallback<Uri[]> filePathCallback;

    // Host of the page the app opened and of the page shown now; the bridge hands the user's token
    // and profile only while the two are the same.
    private volatile String appHost;
    private volatile String pageHost;

    public QxWebView(Context context) {
        super(context);
        init();
    }

    public QxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QxWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        super.setWebViewClient(pageClient);
        setWebChromeClient(chromeClient);
        addJavascriptInterface(new JsBridge(), JS_INTERFACE_NAME);
    }

    /**
     * Clears the web session of the signed-in user (cookies and web storage).
     */
    public static void reset() {
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    public void setQxWebClient(QxWebClientListener listener) {
        this.listener = listener == null ? NO_LISTENER : listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        hostClient = client == null ? new WebViewClient() : client;
    }

    public void addJsInterface(Object jsInterface, String name) {
        addJavascriptInterface(jsInterface, name);
    }

    public void loadPage(String url) {
        appHost = pageHost = Uri.parse(url).getHost();
        loadUrl(url);
    }

    /**
     * Hands the text from the host's comment input to the page.
     */
    public void sendComment(String comment) {
        evaluateJavascript(JS_ON_COMMENT + "(" + JSONObject.quote(comment) + ")", null);
    }

    /**
     * Back from the host: goes back in the page history first; on the first page asks the host to
     * confirm when the page wants that, else closes.
     */
    public void requestClose() {
        if (canGoBack()) {
            goBack();
        } else if (exitMessage == null || !listener.showExitDialog(exitMessage)) {
            listener.close();
            listener.onClose();
        }
    }

    /**
     * The host's onActivityResult hands every result here first. (Not named onActivityResult:
     * View already has a hidden void onActivityResult(int, int, Intent).)
     * @return true when the result was for a request this view made
     */
    public boolean onHostActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || filePathCallback == null) {
            return false;
        }
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
        return true;
    }

    public void onHostResume() {
        onResume();
    }

    public void onHostPause() {
        onPause();
    }

    public void onHostDestroy() {
        release();
    }

    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = NO_LISTENER;
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        stopLoading();
        destroy();
    }

    private void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            listener.onProgressChanged(newProgress);
            listener.onProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            listener.onTitleChanged(title);
            listener.onReceivedTitle(title);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            if (!(getContext() instanceof Activity)) {
                return false;
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            try {
                ((Activity) getContext()).startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_CHOOSER);
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                return false;
            }
            return true;
        }
    };

    /**
     * Reports page start and finish, and passes every event on to the host's client.
     */
    private final WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageHost = Uri.parse(url).getHost();
            hostClient.onPageStarted(view, url, favicon);
            listener.onPageStarted();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hostClient.onPageFinished(view, url);
            listener.onPageLoaded();
            listener.onLoadingEnd();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return hostClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return hostClient.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hostClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            hostClient.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            hostClient.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            hostClient.onReceivedSslError(view, handler, error);
        }
    };

    /**
     * The page's calls. Getters answer at once on the bridge thread, and give the token and profile
     * only to a page on the host that the app opened; the rest run on the main thread.
     */
    private class JsBridge {

        @JavascriptInterface
        public String getToken() {
            if (!isAppPage()) {
                return null;
            }
            String token = listener.getToken();
            return token != null ? token : listener.getUserToken();
        }

        @JavascriptInterface
        public String getUserInfo() {
            return isAppPage() ? listener.getUserInfo() : null;
        }

        private boolean isAppPage() {
            return appHost != null && appHost.equals(pageHost);
        }

        @JavascriptInterface
        public void requestLogin() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.requestLogin(REQUEST_CODE_LOGIN);
                    listener.onLogin(REQUEST_CODE_LOGIN);
                }
            });
        }

        @JavascriptInterface
        public void showCommentInput(final String inputHint, final String btnHint, final boolean showEmo) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.showCommentInput(inputHint, btnHint, showEmo);
                }
            });
        }

        @JavascriptInterface
        public void showTitleBar() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.showTitleBar();
                }
            });
        }

        @JavascriptInterface
        public void hideTitleBar() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.hideTitleBar();
                }
            });
        }

        @JavascriptInterface
        public void addFavorite(final int comicId, final int type, final String name, final String cover,
                                final String title, final int pics) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.addFavorite(comicId, type, name, cover, title, pics);
                }
            });
        }

        /**
         * null: leave without asking; "" asks with the host's own text.
         */
        @JavascriptInterface
        public void setExitMessage(final String message) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    exitMessage = message;
                }
            });
        }

        @JavascriptInterface
        public void share(final String title, final String cover, final String content, final String url) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.share(title, cover, content, url);
                    listener.onShare(title, url, true);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.close();
                    listener.onClose();
                }
            });
        }

        @JavascriptInterface
        public void refresh() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.onRefresh();
                }
            });
        }

        @JavascriptInterface
        public void hideLoading() {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.onHideLoading();
                }
            });
        }

        @JavascriptInterface
        public void openComic(final String comicsId) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.onOpenComic(comicsId);
                }
            });
        }
    }
}
