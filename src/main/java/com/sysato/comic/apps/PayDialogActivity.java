/*
 * Shows the price of one locked episode and lets the user either pay for it from their balance or,
 * when the launching intent allows it, watch a rewarded ad to unlock it. onCreate reads the
 * episode ids, price and ad flag from the intent, registers on the event bus and asks for the user
 * profile. The pay button calls ComicApi.buyEpisode, and a rewarded ad calls
 * ComicApi.unlockEpisode. Both replies come back as bus events on the main thread: a success that
 * carries extras finishes with RESULT_OK and the episode id and index, and a failure opens a
 * recharge prompt. Leaving through close() reports RESULT_CANCELED.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.easypermissions.EasyPermissions;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.layouts.dialog.MessageDialogView;
import com.sysato.comic.logics.CacheManager;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UnlockResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.ad.AdCallback;
import com.bravovio.ad.AdView2;
import com.bravovio.web.RequestError;
import com.bravovio.web.RequestResult;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayDialogActivity extends TitleBarActivity implements EasyPermissions.PermissionCallbacks {

    private TextView amountText;
    private TextView balanceText;
    private TextView amountUnitText;
    /**
     * Stays -1 unless the intent has cartoon_id; it is used only to clear cached episodes when a
     * result is returned.
     */
    private int cartoonId = -1;
    private FrameLayout adContainer;
    private int episodeIndex;
    private AdView2 adView;
    /**
     * Copied from the episode_pay_support_ad extra. When false, onStart creates no ad view and
     * sets no click listener on the ad image.
     */
    private boolean supportAd = false;
    private int episodeId;
    private ImageView adImage;
    private ImageView orImage;
    private LinearLayout amountLayout;

    // Hands the bought or unlocked episode back to the caller and closes.
    private void returnEpisodeResult(Bundle bundle) {
        // The id and index come from the reply's extras, not from the fields, and default to -1
        // and 1 when the keys are missing.
        int episodeId = bundle.getInt("episode_id", -1);
        int episodeIndex = bundle.getInt("episode_index", 1);
        // Runs before setResult and finish, so cached episodes matching cartoonId are removed
        // every time a result goes back.
        CacheManager.removeEpisodesContaining(cartoonId);

        Intent intent = new Intent();
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("episode_index", episodeIndex);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only the reward and load-finished callbacks do any work; the other callbacks are left empty.
     */
    private AdCallback adListener = new AdCallback() {
        @Override
        public void onAdShown(int index) {

        }

        @Override
        public void onAdMessage(String pName) {

        }

        @Override
        public void onAdStateChanged(int state, int index) {

        }

        @Override
        public void onAdRewarded(int index) {
            // Posted with runOnUiThread so the dialog and the unlock request start on the UI
            // thread, whatever thread delivers the reward.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialogByType(1013);
                    // The reply is handled in getUnLockKey, or in requestError when the request
                    // type is REQUEST_UNLOCK_EPISODE.
                    ComicApi.unlockEpisode(episodeId, episodeIndex, eventBus);
                }
            });
        }

        @Override
        public void onAdClosed(int index) {

        }

        @Override
        public void onAdLoadFinished(int index) {
            // The ad choice is shown only when the intent allowed ads and an ad is ready. In that
            // case the price gets green text on an outlined background, next to the ad and "or"
            // images. Otherwise both images are hidden and the price is white on a filled green
            // button.
            if (supportAd && initContentViews()) {
                orImage.setVisibility(View.VISIBLE);
                adImage.setVisibility(View.VISIBLE);
                amountText.setTextColor(getResources().getColor(R.color.green_450_color));
                amountUnitText.setTextColor(getResources().getColor(R.color.green_450_color));
                amountLayout.setBackgroundResource(R.drawable.detail_pay_amount_storke_bg);
            } else {
                adImage.setVisibility(View.GONE);
                orImage.setVisibility(View.GONE);
                amountText.setTextColor(getResources().getColor(R.color.white_text_color));
                amountUnitText.setTextColor(getResources().getColor(R.color.white_text_color));
                amountLayout.setBackgroundResource(R.drawable.button_green_bg);
            }
        }
    };

    private void initToolbar() {
        // Called from onStart when supportAd is true. It creates a rewarded ad with adListener
        // attached, starts loading it and adds it to adContainer.
        adView = new AdView2(this).setRewarded(true);
        adView.setListener(adListener);
        adView.loadAd();
        adContainer.addView(adView);
    }

    private boolean initContentViews() {
        // True only when the ad view exists and reports a loaded ad. It stays false until onStart
        // has created the view.
        return adView != null && adView.isAdReady();
    }

    private void stopAd() {
        // Shows the rewarded ad only when it is ready; otherwise the call does nothing.
        if (initContentViews()) {
            adView.showAd();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // This class reacts only to request code 1113, and a grant for it shows the ad.
        switch (requestCode) {
            case 1113:
                stopAd();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1113:
                // The don't-ask dialog opens only when some permission is permanently denied; an
                // ordinary denial does nothing.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    showFragmentByTag("permission_location_dont_ask_dialog_tag");
                }
                break;
        }
    }

    @Override
    protected View createDialogView(String str) {
        View view = null;
        // Builds the dialog for buy_episode_fail_dialog_tag, with recharge as the confirm action.
        // Every other tag is passed to the parent.
        if ("buy_episode_fail_dialog_tag".equals(str)) {
            MessageDialogView messageDialogView = new MessageDialogView(this);
            messageDialogView.setMessage(R.string.detail_money_empty);
            messageDialogView.setConfirmText(R.string.detail_recharge_text);
            messageDialogView.setConfirmClickListener(rechargeClickListener);
            messageDialogView.setCancelClickListener(cancelClickListener);
            view = messageDialogView;
        } else {
            view = super.createDialogView(str);
        }
        return view;
    }

    private View.OnClickListener rechargeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Removes the failure dialog first, then hands off to payOrLogin with this activity.
            removeFragment("buy_episode_fail_dialog_tag");
            payOrLogin(PayDialogActivity.this);
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            removeFragment("buy_episode_fail_dialog_tag");
        }
    };

    @Override
    public void close() {
        // The cancelled result is set before super.close(), so a caller sees RESULT_CANCELED when
        // the user leaves without buying.
        setResult(RESULT_CANCELED);
        super.close();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBuyResult(PostResult buyResult) {
        // Only buy replies are handled here; PostResults of any other request type are ignored.
        if (AppConstants.REQUEST_BUY_EPISODE == buyResult.requestType) {
            dismissLoadingDialog();
            if ("success".equals(buyResult.status)) {
                // A success without extras dismisses the loading dialog and leaves the screen
                // open.
                if (null != buyResult.extras) {
                    returnEpisodeResult(buyResult.extras);
                }
            } else {
                // Any status other than "success" opens the prompt built in createDialogView.
                showFragmentByTag("buy_episode_fail_dialog_tag");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUnLockKey(UnlockResult requestResult) {
        dismissLoadingDialog();
        // A failed unlock shows the recharge prompt. On success, the episode is returned
        // only when the key is non-empty.
        if (requestResult.isSuccess()) {
            UnlockResult rs = (UnlockResult) requestResult;
            if (!TextUtils.isEmpty(rs.result)) {
                showDialogByType(1006);
                if (null != requestResult.extras) {
                    returnEpisodeResult(requestResult.extras);
                }
            }
        } else {
            showFragmentByTag("buy_episode_fail_dialog_tag");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserInfo(UserProfileResult profileResult) {
        // A successful reply updates the shared session and shows the balance. A failed reply
        // leaves the balance text as it was.
        if ("success".equals(profileResult.status) && null != profileResult.data) {
            UserSession.getInstance().updateFromProfile(getApplicationContext(), profileResult.data);
            // account_balance is a format string filled with the profile's balance.
            balanceText.setText(getString(R.string.account_balance, profileResult.data.balance));
            balanceText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(" ");
        setContentView(R.layout.pay_episode_view);
        toolbarLine.setVisibility(View.GONE);

        // These views are looked up once here. The ad listener and the bus handlers use the fields
        // later, so this must happen before any callback.
        TextView titleText = findViewById(R.id.pay_episode_title_text);
        adImage = findViewById(R.id.pay_episode_ad_img);
        amountText = findViewById(R.id.pay_episode_amount_text);
        amountUnitText = findViewById(R.id.pay_episode_amount_unit);
        balanceText = findViewById(R.id.user_balance_text);
        adContainer = findViewById(R.id.ad_container);
        orImage = findViewById(R.id.or_img);

        amountLayout = findViewById(R.id.pay_episode_amout_layout);

        TextView textView = findViewById(R.id.tv_pay_title);
        Typeface typeface = FontLoader.loadTypeface(this);
        textView.setTypeface(typeface);


        // Stays -1 when there is no intent, and then nothing is written to the price text.
        int amount = -1;
        Intent intent = getIntent();
        if (null != intent) {
            // Missing extras default to -1 for the ids, index and price, and to false for ads. The
            // price is shown as the plain number.
            cartoonId = intent.getIntExtra("cartoon_id", -1);
            String episodeTitle = intent.getStringExtra("episode_title");
            episodeIndex = intent.getIntExtra("episode_index", -1);
            episodeId = intent.getIntExtra("episode_id", -1);
            supportAd = intent.getBooleanExtra("episode_pay_support_ad", false);
            amount = intent.getIntExtra("episode_pay_amount", -1);
            titleText.setText(episodeTitle);
            amountText.setText(String.valueOf(amount));
        }

        // Registered before the profile request so the reply can be delivered. It is unregistered
        // only in onDestroy.
        registerEventBus();

        // The profile is requested here and again in each onStart, so the balance is refreshed
        // when the screen comes back.
        ComicApi.refreshUserProfile(eventBus);

        findViewById(R.id.pay_episode_amout_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows dialog type 1006, then buys with the ids read above. The reply goes to
                // getBuyResult or requestError.
                showDialogByType(1006);
                ComicApi.buyEpisode(episodeId, episodeIndex, eventBus);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (supportAd) {
            // Each onStart with ads enabled creates and adds a new AdView2 to adContainer.
            initToolbar();
            adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap goes through the permission check, and the ad is shown only when the
                    // check passes.
                    checkLocationPermission();
                }
            });
        }
        ComicApi.refreshUserProfile(eventBus);
    }

    @Override
    protected boolean checkLocationPermission() {
        // The parent's result decides. When it is false, the ad can still be shown later if
        // onPermissionsGranted receives code 1113.
        boolean result = super.checkLocationPermission();
        if (result) {
            stopAd();
        }
        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestError(RequestError error) {
        // The loading dialog is dismissed for any request error, but only buy and unlock failures
        // show a toast.
        dismissLoadingDialog();
        if (AppConstants.REQUEST_BUY_EPISODE == error.requestType) {
            showToast(this, R.string.detail_buy_fail);
        } else if (AppConstants.REQUEST_UNLOCK_EPISODE == error.requestType) {
            showToast(this, R.string.detail_unlock_fail);
        }
    }
}
