/*
 * Shows the user's page: avatar, nickname and coin balance, five fixed rows (inbox, recharge,
 * expenses, settings, feedback) and a list of extra rows sent by the server. onStart registers on
 * the event bus, starts the spinning windmill, and requests the profile and the center items; for
 * a logged-in user it also creates a BillingManager. onStop undoes these steps. Purchases loaded
 * by billing are sent to the server. A reply of success, or of error code -2002, leads to
 * consuming the purchase through the signature in the reply's extras. Profile and center replies
 * arrive as bus events on the main thread and update the views.
 */
package com.sysato.comic.apps;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mangadaily.comic.R;
import com.sysato.comic.billing.BillingManager;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiMyCenterResult;
import com.sysato.comic.models.HistoryOrder;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.image.DeviceUtils;
import com.bravovio.image.ImageLoader;
import com.bravovio.util.SecurityUtils;
import com.bravovio.web.HttpRequest;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity for user.
 */

public class PersonActivity extends MainActivity implements BillingManager.BillingListener {

    private ImageView portraitImage;
    private TextView nameText;
    private TextView coinText;
    private ImageView windmillImage;
    private ImageView loginImage;
    private ObjectAnimator rotateAnimator;
    private LinearLayout myCenterLayout;
    /**
     * Created in onStart only for a logged-in user, and ended in onStop. It stays null for a
     * logged-out user.
     */
    private BillingManager billingManager;


    /**
     * All item rows use the image and title ids from R.id, so each setup method fills
     * the same two child views.
     */
    private void setupFeedbackItem() {
        View view = findViewById(R.id.feedback_layout);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.person_feed_back);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.feedback);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback(getApplicationContext());
            }
        });
    }

    private void setupSettingItem() {
        View view = findViewById(R.id.setting_layout);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.ic_settings_black);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.setting);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens settings with a slide in from the right and the current page leaving to
                // the left.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }

    private void setupRechargeItem() {
        View view = findViewById(R.id.recharge_layout);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.person_recharge);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.recharge);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payOrLogin(PersonActivity.this);
            }
        });
    }

    private void setupExpenseItem() {
        View view = findViewById(R.id.expense_layout);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.person_expenses);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.expenses_record);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The records page address is built through HttpRequest and passed to
                // WebViewActivity in the web_view_url extra.
                HttpRequest request = HttpRequest.create("http://api.comics.example/web/rechargeRecord");
                Intent intent = new Intent();
                intent.setClass(PersonActivity.this, WebViewActivity.class);
                intent.putExtra("web_view_url", request.getUriStr());
                startActivity(intent);
            }
        });
    }

    private void setupInboxItem() {
        View view = findViewById(R.id.notice_layout);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.ic_email_black);
        TextView textView = ((TextView) view.findViewById(R.id.title));
        textView.setText(R.string.inbox);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SystemMessageActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }

    /**
     * Results of consuming a purchase are not used on this screen.
     */
    @Override
    public void onConsumed(String signature, int responseCode) {

    }

    /**
     * The value of purchase.getPurchaseTime() is stored as purchaseTime and is also the second argument to both
     * encrypt calls, so all three fields depend on it.
     */
    private HistoryOrder buildOrder(Purchase purchase) {
        HistoryOrder order = new HistoryOrder();
        // orderId and purchaseTime are stored as plain values; the purchase JSON and the signature
        // are stored only in encrypted form.
        order.orderId = purchase.getOrderId();
        order.purchaseTime = String.valueOf(purchase.getPurchaseTime());
        order.purchaseData = SecurityUtils.encrypt(purchase.getOriginalJson(), purchase.getPurchaseTime());
        order.signature = SecurityUtils.encrypt(purchase.getSignature(), purchase.getPurchaseTime());
        return order;
    }

    /**
     * SKU details are not used here.
     */
    @Override
    public void onSkuDetails(List<SkuDetails> list) {
    }

    /**
     * Consumes the purchase only when the reply's extras hold a non-empty pay_purchase string;
     * otherwise the purchase is left unconsumed.
     */
    private void handlePurchaseResult(PostResult postResult) {
        Bundle bundle = postResult.extras;
        if (null != bundle) {
            String signature = bundle.getString("pay_purchase", null);
            if (!TextUtils.isEmpty(signature)) {
                billingManager.consumePurchase(signature);
            }
        }
    }

    @Override
    public void onPurchasesLoaded(List<Purchase> purchases) {
        // A null or empty list returns here, so no toast is shown and no request is sent.
        if (null == purchases || purchases.isEmpty()) {
            return;
        }
        // For example, three purchases with one auto-renewing give two toasts and three requests,
        // each with its own HistoryOrder.
        for (Purchase purchase : purchases) {
            // Auto-renewing purchases go to submitAutoSubscription. Every other purchase shows an
            // upload toast, one per purchase, and goes to submitGooglePurchase.
            if (purchase.isAutoRenewing()) {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMyCenter(ApiMyCenterResult apiMyCenterResult) {
        // Rows are rebuilt only for a success reply with at least one item. Any other reply leaves
        // the old rows in place.
        if ("success".equals(apiMyCenterResult.status)
                && null != apiMyCenterResult.items && apiMyCenterResult.items.length > 0) {
            // Clearing first matters because the center is reloaded on every onStart; without it,
            // rows would be added again each time.
            myCenterLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            for (final ApiMyCenterResult.ApiMyCenterItem item : apiMyCenterResult.items) {
                View convertView = inflater.inflate(R.layout.person_function_item_view, null);
                TextView title = convertView.findViewById(R.id.title);
                ImageView imageView = convertView.findViewById(R.id.image);
                // The settings icon is shown until the remote image loads, and is also the
                // fallback image.
                ImageLoader.loadImage(item.image, imageView, R.drawable.ic_settings_black);
                title.setText(item.description);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // item is final, so each listener keeps the clickUrl of its own row.
                        openUri(item.clickUrl);
                    }
                });
                myCenterLayout.addView(convertView);
            }
            // After the rows, one full-width divider is added with height size_0_5 and a
            // margin_10_size gap above and below.
            View convertView = inflater.inflate(R.layout.divide_line_view, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.size_0_5));
            int space = (int) getResources().getDimension(R.dimen.margin_10_size);
            layoutParams.setMargins(0, space, 0, space);
            myCenterLayout.addView(convertView, layoutParams);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserProfile(UserProfileResult profileResult) {
        // Updates the shared session first, then fills the header from the session rather than
        // from the reply directly.
        if ("success".equals(profileResult.status) && null != profileResult.data) {
            UserSession userSession = UserSession.getInstance();
            userSession.updateFromProfile(getApplicationContext(), profileResult.data);
            showUserInfo(userSession);
        }
    }

    private void showUserInfo(UserSession userSession) {
        loginImage.setVisibility(View.GONE);
        nameText.setVisibility(View.VISIBLE);
        coinText.setVisibility(View.VISIBLE);
        // The avatar is loaded scaled to the screen width, with the default head image as
        // placeholder.
        ImageLoader.loadScaledImage(userSession.imageUrl, DeviceUtils.getScreenWidth(this), portraitImage, R.drawable.person_default_head_img);
        nameText.setText(userSession.nickname);
        coinText.setText(String.valueOf(userSession.balance));
    }

    private void initViews() {
        portraitImage = findViewById(R.id.portrait_image);
        nameText = findViewById(R.id.name_text);
        coinText = findViewById(R.id.coin_text);
        Typeface typeface = FontLoader.loadTypeface(this);
        coinText.setTypeface(typeface);
        windmillImage = findViewById(R.id.windmill);
        coinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payOrLogin(PersonActivity.this);
            }
        });
        portraitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is checked at tap time, so the avatar opens user settings or
                // login depending on the session at that moment.
                if (UserSession.isLoggedIn()) {
                    UiUtil.openPage(PersonActivity.this, PersonUserSettingActivity.class);
                } else {
                    UiUtil.openPage(PersonActivity.this, LoginActivity.class);
                }
            }
        });
        loginImage = findViewById(R.id.login_btn);
        loginImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtil.openPage(PersonActivity.this, LoginActivity.class);
            }
        });
    }

    private void startWindmillAnimation() {
        if (null == rotateAnimator) {
            // Built once and reused on later starts. It turns from 0 to 359 degrees every 2000 ms
            // at an even speed, and repeats without end from 0.
            rotateAnimator = ObjectAnimator.ofFloat(windmillImage, "rotation", new float[]{0f, 359f});
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotateAnimator.setDuration(2000);
        }
        // Started on each onStart and cancelled in onStop.
        rotateAnimator.start();
    }

    private void stopWindmillAnimation() {
        if (null != rotateAnimator) {
            // cancel stops the rotation at its current angle, and the next start begins again from
            // 0.
            rotateAnimator.cancel();
        }
    }

    @Override
    protected void setStatusBarStyle() {
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.setStatusBarColor(getResources().getColor(R.color.person_status_bar_color));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_view);
        highlightDock(3);
        initViews();
        setupInboxItem();
        setupRechargeItem();
        setupExpenseItem();
        setupSettingItem();
        setupFeedbackItem();
        // The center list container is looked up here, before any onStart reply can try to fill
        // it.
        myCenterLayout = findViewById(R.id.my_center_view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bus is also unregistered in onStop, which has already run by the time the activity
        // is destroyed.
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEvent(PostResult postResult) {
        // Only purchase submissions are handled. Error code -2002 is treated the same as success,
        // so the purchase is consumed in both cases.
        if (AppConstants.REQUEST_SUBMIT_PURCHASE == postResult.requestType) {
            if ("success".equals(postResult.status) ||
                    ("error".equals(postResult.status) && -2002 == postResult.errorCode)) {
                handlePurchaseResult(postResult);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before the requests below so their replies are delivered to this activity.
        registerEventBus();
        startWindmillAnimation();
        ComicApi.refreshUserProfile(eventBus);
        ComicApi.loadMyCenter(eventBus);
        if (UserSession.isLoggedIn()) {
            // The cached session is shown at once; the profile reply then refreshes it through
            // getUserProfile.
            showUserInfo(UserSession.getInstance());
            billingManager = new BillingManager(this, this);
            if (FavoriteManager.isCloudSyncPending()) {
                // A pending favorite sync is started without a listener, so its outcome is not
                // shown here.
                FavoriteManager.startCloudSync((Context) this, (FavoriteManager.FavoriteSyncListener) null);
            }
        } else {
            // Logged out: the login button is shown, name and coins are hidden, and the avatar
            // goes back to the default image.
            loginImage.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.GONE);
            coinText.setVisibility(View.GONE);
            portraitImage.setImageResource(R.drawable.person_default_head_img);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterEventBus();
        stopWindmillAnimation();
        // Only the connection is ended; onStart creates a new BillingManager the next time a
        // logged-in user starts the screen.
        if (null != billingManager) {
            billingManager.endConnection();
        }
    }
}
