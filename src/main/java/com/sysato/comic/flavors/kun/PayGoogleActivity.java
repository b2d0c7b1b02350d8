/*
 * Hosts a web payment page and bridges it to Google Play Billing. onCreate reads the token and
 * page URL, loads the page, registers this activity on a private EventBus and asks the server for
 * purchasable items. Those items are priced through BillingManager, and the page is reloaded with
 * the prices attached. A link on the custom payment scheme starts a purchase. Loaded purchases are
 * uploaded to the server, and server replies decide whether to consume the purchase or re-query
 * after a delay. Back returns result 1005 with whether a consumption succeeded.
 */
package com.sysato.comic.flavors.kun;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.CallbackManager;
import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.billing.BillingManager;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.HistoryOrder;
import com.sysato.comic.models.PaymentItemResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.util.SecurityUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestError;
import com.bravovio.webview.QxWebClientListener;
import com.bravovio.webview.QxWebView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PayGoogleActivity extends TitleBarActivity implements
        BillingManager.BillingListener {
    private String userToken;
    private String webViewUrl;
    private FrameLayout webContainer;
    private QxWebView webView;
    private BillingManager presenter;

    private View loadingView;
    private View errorView;

    /**
     * Set once any purchase is consumed and never reset. It is reported to the caller when back is
     * pressed.
     */
    private boolean paySuccess;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // On a load failure the spinner gives way to the error view, whose click handler in
            // onCreate reloads the page.
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Does not call the superclass. The SslErrorHandler is handed to
            // UserPrefs.showSslErrorDialog, which decides how the request proceeds.
            UserPrefs.showSslErrorDialog(view, PayGoogleActivity.this, handler);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("com.example.reader".equals(scheme)) {
                String host = uri.getHost();
                String[] params = uri.getPath().split("/");
                if ("payment".equals(host) && params.length > 1) {
                    startPurchase(params[1]);
                }
            }
            // Whether or not a purchase started, the result still comes from the superclass, so
            // this method never blocks the navigation itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private QxWebClientListener qxWebClient = new QxWebClientListener() {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onReceivedTitle(String title) {
            setTitle(title);
        }

        @Override
        public void onShare(String title, String url, boolean showDialog) {
        }

        @Override
        public void onClose() {
            finish();
        }

        @Override
        public String getUserToken() {
            // Reads the live session token rather than the userToken passed in the intent, so a
            // login made from the page is picked up.
            return UserSession.getInstance().token;
        }

        @Override
        public void onLogin(int requestCode) {
            Intent loginIntent = new Intent(PayGoogleActivity.this, LoginActivity.class);
            // The login result comes back through onActivityResult with the page's own request
            // code.
            startActivityForResult(loginIntent, requestCode);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }

        @Override
        public void onPageStarted() {
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onHideLoading() {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingEnd() {
            // loading END
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public String getUserInfo() {
            return UserPrefs.getUserInfoJson(getApplicationContext());
        }

        @Override
        public boolean onOpenComic(String comicsId) {
            return false;
        }
    };

    private HistoryOrder buildOrder(Purchase purchase) {
        HistoryOrder order = new HistoryOrder();
        order.orderId = purchase.getOrderId();
        order.purchaseTime = String.valueOf(purchase.getPurchaseTime());
        // The purchase time is used both as the stored string and as the second argument to
        // encrypt for the purchase JSON and the signature. The server therefore needs the same
        // purchaseTime to undo it.
        order.purchaseData = SecurityUtils.encrypt(purchase.getOriginalJson(), purchase.getPurchaseTime());
        order.signature = SecurityUtils.encrypt(purchase.getSignature(), purchase.getPurchaseTime());
        return order;
    }

    private void consumePurchase(PostResult result) {
        Bundle args = result.extras;
        if (args != null) {
            // The server reply carries the purchase data under "pay_purchase". With no extras, or
            // an empty value, nothing is consumed.
            String purchaseInfo = args.getString("pay_purchase", null);
            if (!TextUtils.isEmpty(purchaseInfo)) {
                presenter.consumePurchase(purchaseInfo);
            }
        }
    }

    private void startPurchase(String sku) {
        presenter.launchPurchaseFlow(sku, "inapp");
    }

    private void initToolbar() {
        // Starts the item-list request. Its PaymentItemResult arrives in onPaymentItemsEvent, so
        // eventBus must already be registered.
        ComicApi.loadPurchaseItems(eventBus);
    }

    private void initContentViews() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                userToken = intent.getExtras().getString("user_token", null);
                webViewUrl = intent.getExtras().getString("web_view_url", null);
            }
            if (TextUtils.isEmpty(userToken)) {
                // close() is only requested here. The method goes on to normalise the URL even
                // when the token is missing.
                close();
            }
            webViewUrl = HttpRequest.create(webViewUrl).getUriStr();
        }
    }

    /**
     * Both lists are appended on every successful item event and never cleared, so a repeated
     * event queries SKUs again with duplicates.
     */
    private final List<String> productIds = new ArrayList<>();
    private final List<String> pendingProductIds = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaymentItemsEvent(PaymentItemResult result) {
        if ("success".equals(result.status) && result.items != null
                && result.items.length > 0) {
            for (final PaymentItemResult.PaymentItemResultData itemData : result.items) {
                pendingProductIds.add(itemData.itemId);
                productIds.add(itemData.itemId);
            }
            // Prices come back asynchronously through onSkuDetails, which reloads the page with
            // them.
            this.presenter.querySkuDetails(pendingProductIds);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEvent(PostResult result) {
        if (AppConstants.GOOGLE_PAY_REQUEST_ID == result.requestType) {
            if ("success".equals(result.status)) {
                // A successful upload is consumed only for one-time purchases. Auto-renewing
                // subscriptions, flagged by is_auto_subs, are left unconsumed.
                if (result.extras != null && !result.extras.getBoolean("is_auto_subs", false)) {
                    consumePurchase(result);
                }
            } else if ("error".equals(result.status) && result.errorCode == -2002) {
                // Error code -2002 is handled exactly like success: the purchase is consumed.
                consumePurchase(result);
            } else {
                // Any other reply, such as an error with a different code, schedules
                // queryPurchases after 60000 ms. That runs onPurchasesLoaded again and re-uploads
                // whatever purchases Play still reports.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presenter.queryPurchases();
                    }
                }, 60000);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        if (AppConstants.GOOGLE_PAY_REQUEST_ID == error.requestType) {
            showToast(getApplicationContext(), R.string.billing_upload_fail);
        }
    }

    @Override
    public void onConsumed(String token, int responseCode) {
        // Counts as success whatever responseCode is, so the toast and the flag do not depend on
        // it.
        showToast(getApplicationContext(), R.string.billing_success);
        this.paySuccess = true;
    }

    @Override
    public void onSkuDetails(List<SkuDetails> skuDetails) {
        try {
            JSONObject productInfo = new JSONObject();
            for (final SkuDetails skuDetail : skuDetails) {
                // Builds a SKU-to-price map, for example {"coins":"$0.99"}. It is appended as
                // "&product_info=..." to the already-loaded URL, which is fetched a second time
                // with prices.
                productInfo.put(skuDetail.getSku(), skuDetail.getPrice());
            }
            webView.loadPage(webViewUrl + "&product_info=" + productInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchasesLoaded(List<Purchase> purchases) {
        // Called after a purchase flow or after the delayed re-query. A null or empty list uploads
        // nothing.
        if (purchases == null || purchases.isEmpty()) return;

        for (Purchase purchase : purchases) {
            if (purchase.isAutoRenewing()) { // auto renew subscription purchase
                // Both submissions report back on eventBus as PostResult tagged
                // GOOGLE_PAY_REQUEST_ID, which onPostEvent handles.
                ComicApi.submitAutoSubscription(purchase, buildOrder(purchase), eventBus);
            } else {
                showToast(getApplicationContext(), R.string.billing_upload);
                ComicApi.submitGooglePurchase(purchase, buildOrder(purchase), eventBus);
            }
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on the key-down half of back. It returns true so the default back handling
        // does not also run.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Intent intent = new Intent();
                intent.putExtra("pay_success", paySuccess);
                // Result code 1005 and the pay_success extra are what the caller reads to tell
                // whether anything was consumed.
                setResult(1005, intent);
                close();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new Facebook CallbackManager is created on every result and given this result.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_web_view);
        // Runs before the views are looked up so webViewUrl is ready for the first loadPage below.
        initContentViews();
        webContainer = (FrameLayout) findViewById(R.id.parent_web_view);
        loadingView = findViewById(R.id.web_loading_view);
        errorView = findViewById(R.id.web_loading_error_view);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                webView.loadPage(webViewUrl);
            }
        });
        webView = (QxWebView) findViewById(R.id.web_view);
        webView.loadPage(webViewUrl);
        webView.setQxWebClient(qxWebClient);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);

        // A fresh bus per activity, so only this screen's requests post to it. It must exist
        // before BillingManager and initToolbar, whose results are delivered through it.
        eventBus = new EventBus();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        presenter = new BillingManager(this, this);
        initToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its container before release so the layout no longer
        // references it.
        if (webView != null) {
            webContainer.removeView(webView);
            webView.removeAllViews();
            webView.release();
        }
        handler.removeCallbacks(null);
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        if (presenter != null) {
            // Closes the billing connection opened by the BillingManager built in onCreate.
            presenter.endConnection();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
