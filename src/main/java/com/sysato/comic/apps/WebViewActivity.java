/*
 * Hosts one web page in a QxWebView and bridges it to native features. The URL comes from the
 * launching intent's web_view_url extra; without it the activity finishes before any layout is
 * set. The page reaches the activity through qxWebClient (title bar, progress, login, comments,
 * favorites, share, exit dialog, close) and through the community JavaScript interface, while
 * webViewClient decides which navigations stay inside the view. Closing takes two steps: close()
 * asks the page through requestClose, and the page can answer through qxWebClient's close() or
 * showExitDialog. Lifecycle events and activity results are forwarded to the web view.
 */
package com.sysato.comic.apps;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.db.room.favorite.ComicFavorite;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.layouts.commentinput.CommentInputDialog;
import com.sysato.comic.layouts.dialog.MessageDialogView;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PointHelper;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.thirdparty.ShareContent;
import com.bravovio.thirdparty.ThirdPartyListener;
import com.bravovio.thirdparty.ThirdPartyManager;
import com.bravovio.web.ApiResponse;
import com.bravovio.web.HttpRequest;
import com.bravovio.webview.QxWebClientListener;
import com.bravovio.webview.QxWebView;

import java.util.HashMap;

public class WebViewActivity extends BaseActivity {

    private final HashMap<String, String> headers = new HashMap<>();

    private String url;

    private TextView rightTitleView;

    /**
     * Finishes at once with the reverse slide animation, skipping the requestClose path that
     * close() goes through.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // The handler is passed on, so whether the load goes ahead or is cancelled is left to
            // the dialog from UserPrefs.showSslErrorDialog.
            UserPrefs.showSslErrorDialog(webView, WebViewActivity.this, sslErrorHandler);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("http") || url.startsWith("https")) {
                    result = super.shouldOverrideUrlLoading(view, url);
                } else if (url.startsWith("runhttp") || url.startsWith("runhttps")) {
                    // runhttp and runhttps links are loaded by the web view itself rather than
                    // handed off.
                    result = false;
                } else {
                    // Any other non-empty scheme goes to openUri, and the web view does not
                    // navigate.
                    openUri(url);
                    result = true;
                }
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }
    };

    /**
     * Confirming removes the dialog and finishes directly, without another requestClose round trip
     * through the page.
     */
    private View.OnClickListener exitConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            removeFragment("web_exit_dialog_tag");
            finish();
        }
    };

    /**
     * Cancel only removes the dialog, and the page stays loaded.
     */
    private View.OnClickListener exitCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            removeFragment("web_exit_dialog_tag");
        }
    };

    /**
     * The tag set by ShareButtonRunnable carries the ShareContent, so an untagged view does
     * nothing. A user without a session token is sent to login instead of sharing.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object v = view.getTag();
            if (v != null) {
                if (TextUtils.isEmpty(UserSession.getInstance().token)) {
                    UiUtil.openPage(WebViewActivity.this, LoginActivity.class);
                } else {
                    ShareContent shareContent = (ShareContent) v;
                    ThirdPartyManager.share(1, WebViewActivity.this, shareContent,
                            shareCallback);
                }
            }
        }
    };

    /**
     * Both share outcomes report back with a toast, and only success also calls
     * PointHelper.awardSignInPoints.
     */
    private ThirdPartyListener shareCallback = new ThirdPartyListener() {
        @Override
        public void onSuccess(int platform, Object object) {
            showToast(getApplicationContext(), R.string.detail_share_success_text);
            PointHelper.awardSignInPoints(WebViewActivity.this);
        }

        @Override
        public void onError(int platform, int error, String message) {
            showToast(getApplicationContext(), R.string.detail_share_fail_text);
        }
    };

    /**
     * Text submitted in CommentInputDialog is passed straight to the page through sendComment.
     */
    private CommentInputDialog.SubmitListener commentCallback = new CommentInputDialog.SubmitListener() {
        @Override
        public void onSubmit(String message) {
            webView.sendComment(message);
        }
    };

    /**
     * Exposed to page script under the name community. Its methods are called on a web view
     * thread, not the main thread, so any view change is posted with runOnUiThread.
     */
    private class KankanJsInterface {
        @JavascriptInterface
        public void _showPictures(String base64str) {
        }

        /**
         * Turns the right title slot into a share button that holds these page values. The view
         * work is posted to the UI thread because this call does not arrive on it.
         */
        @JavascriptInterface
        public void _showShareButton(String title, String cover, String content, String urlLink) {
            ShareContent shareContent = new ShareContent();
            shareContent.description = title;
            shareContent.linkUrl = cover;
            shareContent.title = content;
            shareContent.imageUrl = urlLink;
            ShareButtonRunnable runnable = new ShareButtonRunnable(shareContent);
            runOnUiThread(runnable);
        }

        @JavascriptInterface
        public void _pushToUserCenter(int userShowId) {
        }

        @JavascriptInterface
        public void _communityCreatePost(int communityId) {
        }
    }

    /**
     * Callbacks the QxWebView makes into the activity. They use views directly, so they depend on
     * initViews having found them before the page loads.
     */
    private QxWebClientListener qxWebClient = new QxWebClientListener() {
        @Override
        public void onPageLoaded() {
            progressBar.setVisibility(View.GONE);
        }

        // Every progress report makes the bar visible again, and only onPageLoaded hides it.
        @Override
        public void onProgressChanged(int progress) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }

        // getToken and getUserInfo let the page read the current session; the token is empty when
        // nobody is logged in.
        @Override
        public String getToken() {
            return UserSession.getInstance().token;
        }

        @Override
        public String getUserInfo() {
            return UserPrefs.getUserInfoJson(getApplicationContext());
        }

        // The page chooses the request code. The result comes back to onActivityResult, which
        // first offers it to the web view.
        @Override
        public void requestLogin(int requestCode) {
            Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
            startActivityForResult(intent, requestCode);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }

        @Override
        public void showCommentInput(String inputHint, String btnHint, boolean isShowEmo) {
            showCommentDialog(inputHint, btnHint, isShowEmo);
        }

        @Override
        public void showTitleBar() {
            titleContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideTitleBar() {
            titleContainer.setVisibility(View.GONE);
        }

        @Override
        public void onTitleChanged(String title) {
            titleView.setText(title);
        }

        // Saves the page's item as a local favorite. commentId becomes the id and pics the episode
        // count, with modifyStatue 0 and the current UTC seconds as the update time. type and
        // title are not stored.
        @Override
        public void addFavorite(int commentId, int type, String name, String cover, String title, int pics) {
            ComicFavorite favorite = new ComicFavorite();
            favorite.id = commentId;
            favorite.cover = cover;
            favorite.name = name;
            favorite.episodeCount = pics;
            favorite.modifyStatue = 0;
            favorite.updateTimestamp = UserPrefs.currentUtcSeconds();
            FavoriteManager.saveFavorite(WebViewActivity.this, favorite);
        }

        // Always reports the dialog as shown. An empty message makes createPermissionView use the
        // default exit text and exit button.
        @Override
        public boolean showExitDialog(String message) {
            Bundle args = new Bundle(1);
            args.putString("web_exit_message", message);
            openFragment("web_exit_dialog_tag", args);
            return true;
        }

        // Uses the same login check as shareClickListener, but shares at once instead of showing a
        // button.
        @Override
        public void share(String title, String cover, String content, String urlLink) {
            if (TextUtils.isEmpty(UserSession.getInstance().token)) {
                UiUtil.openPage(WebViewActivity.this, LoginActivity.class);
            } else {
                ShareContent shareContent = new ShareContent();
                shareContent.description = title;
                shareContent.linkUrl = cover;
                shareContent.title = content;
                shareContent.imageUrl = urlLink;
                ThirdPartyManager.share(1, WebViewActivity.this, shareContent,
                        shareCallback);
            }
        }

        // Runs the base close that this activity's close() override replaces, which ends the
        // requestClose round trip.
        @Override
        public void close() {
            WebViewActivity.super.close();
        }
    };

    /**
     * Carries one ShareContent to the UI thread and installs it as the tag that shareClickListener
     * reads.
     */
    private class ShareButtonRunnable implements Runnable {

        private ShareContent shareInfo;

        private ShareButtonRunnable(ShareContent contentInfo) {
            shareInfo = contentInfo;
        }

        @Override
        public void run() {
            rightTitleView.setVisibility(View.VISIBLE);
            rightTitleView.setText(R.string.detail_share_text);
            rightTitleView.setTag(shareInfo);
            rightTitleView.setOnClickListener(shareClickListener);
        }
    }

    private FrameLayout webContainer;
    private ProgressBar progressBar;
    private QxWebView webView;

    private LinearLayout titleContainer;

    private AppCompatTextView titleView;

    /**
     * Handles only comic detail responses. The loading dialog is dismissed first in every case.
     * The result is then ignored if the user cancelled the dialog, or if the response's detail_id
     * (-1 when absent) does not match this.detailId, so a response for another detail cannot open
     * a page. A success status that carries a detail opens it by id.
     */
    @Override
    protected void onResult(ApiResponse response) {
        if (AppConstants.REQUEST_COMIC_DETAIL == response.requestType) {
            dismissLoadingDialog();
            if (!dialogCancelled) {
                if (response.data instanceof ComicDetailResult) {
                    int detailId = response.params.getInt("detail_id", -1);
                    if (detailId != -1 && detailId == this.detailId) {
                        ComicDetailResult detailResult = (ComicDetailResult) response.data;
                        if (detailResult != null) {
                            if ("success".equals(detailResult.status)) {
                                if (detailResult.detail != null) {
                                    openDetail(detailResult.detail.id);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the exit dialog content for web_exit_dialog_tag and returns null for any other tag.
     * With no message it shows the default exit text and exit button; otherwise it shows the
     * page's message with an OK button.
     */
    @Override
    protected View createPermissionView(String tag, Bundle args) {
        View contentView = null;
        if ("web_exit_dialog_tag".equals(tag)) {
            String message = args.getString("web_exit_message");
            MessageDialogView messageView = new MessageDialogView(this);
            if (TextUtils.isEmpty(message)) {
                messageView.setMessage(R.string.exit_view);
                messageView.setConfirmText(R.string.exit);
            } else {
                messageView.setMessage(message);
                messageView.setConfirmText(R.string.dialog_ok);
            }
            messageView.setConfirmClickListener(exitConfirmListener);
            messageView.setCancelClickListener(exitCancelListener);
            contentView = messageView;
        }

        return contentView;
    }

    /**
     * Any existing comment dialog is removed in the same transaction that shows the new one, so at
     * most one instance is kept under CommentInputDialog.CLASS_NAME.
     */
    private void showCommentDialog(String inputHint, String btnHint, boolean isShowEmo) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(CommentInputDialog.CLASS_NAME);
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        Bundle args = new Bundle(3);
        args.putString("COMMENT_INPUT_HINT", inputHint);
        args.putString("COMMENT_BTN_HINT", btnHint);
        args.putBoolean("COMMENT_SHOW_EMO", isShowEmo);
        CommentInputDialog dialogFragment = new CommentInputDialog();
        dialogFragment.setCancelable(true);
        dialogFragment.setListener(commentCallback);
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentTransaction, CommentInputDialog.CLASS_NAME);
    }

    /**
     * Returns false and finishes when the intent has no web_view_url extra or the extra is empty,
     * so onCreate skips the layout and initViews.
     */
    private boolean readUrlFromIntent() {
        final Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                url = bundle.getString("web_view_url");
            }
        }

        if (TextUtils.isEmpty(url)) {
            finish();
            return false;
        }

        return true;
    }

    /**
     * Order matters here. The client listeners and the community interface are attached before
     * loadUrl, so the first page load already reports to them and can call the interface.
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.web_loading_view);

        titleContainer = (LinearLayout) findViewById(R.id.webview_title_container);
        webContainer = (FrameLayout) findViewById(R.id.webview_web_container);

        View closeView = findViewById(R.id.web_close_view);
        closeView.setOnClickListener(closeClickListener);
        titleView = (AppCompatTextView) findViewById(R.id.web_title_view);
        titleView.setTypeface(FontLoader.loadTypeface(this));
        rightTitleView = (TextView) findViewById(R.id.web_title_right_view);
        webView = (QxWebView) findViewById(R.id.web_view);
        webView.setQxWebClient(qxWebClient);
        webView.setWebViewClient(webViewClient);
        webView.addJsInterface(new KankanJsInterface(), "community");
        loadUrl();

        // Keeps the keyboard hidden on entry and resizes the window when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Stores the rewritten URL back in url, so a later reload starts from the rewritten form.
     */
    private void loadUrl() {
        url = HttpRequest.create(url).getUriStr();
        webView.loadPage(url);
    }

    /**
     * Does not close directly. The page is asked first and can answer through qxWebClient's
     * close() or showExitDialog.
     */
    @Override
    public void close() {
        webView.requestClose();
    }

    /**
     * The web view gets the first claim on every result. Only unclaimed results are checked for
     * code 1000 with RESULT_OK, which reloads the page, and then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!webView.onHostActivityResult(requestCode, resultCode, data)) {
            if (1000 == requestCode) {
                if (Activity.RESULT_OK == resultCode) {
                    loadUrl();
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the URL is missing, the activity is already finishing and no content view is set.
        if (readUrlFromIntent()) {
            setContentView(R.layout.activity_web_view);
            initViews();
        }
    }

    /**
     * webView is null when readUrlFromIntent failed, because initViews never ran. Otherwise the
     * view is detached from its container before it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (webView != null) {
            webContainer.removeView(webView);
            webView.removeAllViews();
            webView.onHostDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onHostPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onHostResume();
    }
}
