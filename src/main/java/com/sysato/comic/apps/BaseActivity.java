/*
 * Serves as a common activity base that ties lifecycle callbacks to shared app services: it keeps
 * the resumed instance in a static field, listens for network broadcasts only between onStart and
 * onStop, and on creation resubmits any stored subscription record through a background task.
 * Loading dialogs and dialog fragments come from overridable factory methods and are shown through
 * showDialogByType, openFragment or showFragmentByTag. The response listeners, the router's login
 * callback and the dialog cancel listener share detailId, dialogCancelled and loadingDialog.
 * Because of that, a finished request only navigates when it matches the pending detail and its
 * loading dialog was not cancelled. Subclasses receive results, handler messages and network
 * changes through empty hook methods.
 */
package com.sysato.comic.apps;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.read.ReadActivity;
import com.sysato.comic.broadcast.ReceiverUtil;
import com.sysato.comic.broadcast.RequestQueue;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.constants.PermissionUtil;
import com.sysato.comic.easypermissions.EasyPermissions;
import com.sysato.comic.flavors.kun.PayGoogleActivity;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.layouts.dialog.CustomDialogFragment;
import com.sysato.comic.layouts.dialog.DailyRewardView;
import com.sysato.comic.layouts.dialog.LoadingDialog;
import com.sysato.comic.layouts.dialog.MessageDialogView;
import com.sysato.comic.layouts.dialog.SensitiveContentView;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.HistoryOrder;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.tracker.TrackedActivity;
import com.bravovio.AppConfig;
import com.bravovio.executor.BaseTask;
import com.bravovio.executor.TaskQueueRegistry;
import com.bravovio.router.Router;
import com.bravovio.router.RouterCallback;
import com.bravovio.thirdparty.ThirdPartyManager;
import com.bravovio.util.PreferenceUtils;
import com.bravovio.util.SecurityUtils;
import com.bravovio.web.ApiResponse;
import com.bravovio.web.ResponseCallback;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends TrackedActivity {
    /**
     * Set in onResume and cleared in onPause, so it is non-null only while some BaseActivity is in
     * the resumed state.
     */
    private static BaseActivity current = null;
    /**
     * Id of the detail whose response is awaited; -1 means none, and both response listeners
     * reject -1 explicitly, so -1 never matches a response.
     */
    protected int detailId = -1;
    /**
     * True from showLoadingDialog until the dialog is dismissed or cancelled, or exitApp runs.
     */
    protected boolean dialogShowing = false;
    /**
     * One dialog is reused across showLoadingDialog calls; it is set back to null on dismiss or
     * cancel so the next call builds a fresh one.
     */
    private Dialog loadingDialog;
    /**
     * Caller's cancel listener; dialogCancelListener forwards a cancel to it once and then clears
     * it.
     */
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Reset to false by showDialogByType and set true on cancel; when true, the response listeners
     * still dismiss the dialog but skip navigation.
     */
    protected boolean dialogCancelled;
    protected EventBus eventBus;
    /**
     * A single Toast is reused, so rapid calls replace the text instead of queuing several toasts.
     */
    private Toast toast;
    /**
     * Delivers messages to onMessage through a weak reference; onDestroy drops anything still
     * queued.
     */
    public Handler handler = new WeakHandler(this);
    private Activity activity;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action is handled; intents for the other action registered in onStart
            // arrive here and do nothing.
            if ("action_notify_network_change".equals(action)) {
                // The subclass hook runs only when both AppConfig flags are set.
                if (AppConfig.networkAvailable && AppConfig.refreshOnReconnect)
                    onNetworkChanged();
                // Queued requests are replayed whenever loadQueue reports some, independent of the
                // network flags above.
                if (RequestQueue.loadQueue())
                    RequestQueue.processQueue();
            }
        }
    };

    /**
     * Submits a stored subscription order as a queued task. The stored record is cleared only when
     * the API returns non-null, so a failed submit leaves it for the next onCreate to retry.
     */
    private static class OrderCheckTask extends BaseTask {
        private HistoryOrder order;
        /**
         * Receives the application context from the onCreate path, so the task does not hold the
         * activity.
         */
        private Context context2;

        private OrderCheckTask(Context context, HistoryOrder order) {
            this.order = order;
            this.context2 = context;
        }

        @Override
        protected void runTask() {
            if (ComicApi.submitSubscription(order) != null)
                UserPrefs.clearRecordSubscriptionTag(context2);
        }
    }

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // All three permission dialog tags are removed whichever one is showing;
            // removeFragment does nothing for tags that are absent.
            removeFragment("permission_write_dont_ask_dialog_tag");
            removeFragment("permission_camera_dont_ask_dialog_tag");
            removeFragment("permission_location_dont_ask_dialog_tag");
        }
    };

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeFragment("permission_write_dont_ask_dialog_tag");
            removeFragment("permission_camera_dont_ask_dialog_tag");
            removeFragment("permission_location_dont_ask_dialog_tag");
            // Request code 0 is also used by openLoginForResult, so both results reach
            // onActivityResult with the same code.
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        }
    };

    // Hides the clicked image and frees its bitmap
    protected View.OnClickListener imageRecycleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView imageView = (ImageView) v;
            imageView.setVisibility(View.GONE);
            // The cast requires an ImageView holding a BitmapDrawable; any other view or drawable
            // throws ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            // Skipping already recycled bitmaps keeps a second click from recycling twice.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    };

    /**
     * For comic detail responses, dismisses the loading dialog and opens the detail only when data
     * is present, nothing was cancelled, the params' detail_id equals the pending detailId, and
     * status is success with a detail. Every response, of any type, then goes to the onResult
     * hook.
     */
    protected ResponseCallback detailResultListener = new ResponseCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (AppConstants.REQUEST_COMIC_DETAIL == response.requestType) {
                dismissLoadingDialog();
                if (response.data != null) {
                    if (!dialogCancelled) {
                        Bundle bundle = response.params;
                        int detailId = bundle.getInt("detail_id", -1);
                        // Example: with detailId 42 pending, a response carrying detail_id 42
                        // opens the page, while a stale response for 7 is ignored.
                        if ((detailId != -1) && (detailId == BaseActivity.this.detailId)) {
                            ComicDetailResult result = (ComicDetailResult) response.data;
                            if (("success".equals(result.status)) && (result.detail != null)) {
                                // Opens the id taken from the returned detail, not the requested
                                // one.
                                openDetail(result.detail.id);
                            }
                        }
                    }
                }
            }
            BaseActivity.this.onResult(response);
        }
    };
    /**
     * Uses the same gates as detailResultListener, but for order detail responses; on success it
     * finishes this activity instead of opening a page.
     */
    public ResponseCallback orderResultListener = new ResponseCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (AppConstants.REQUEST_ORDER_DETAIL == response.requestType) {
                dismissLoadingDialog();
                if (response.data != null) {
                    if (!dialogCancelled) {
                        Bundle bundle = response.params;
                        int detailId = bundle.getInt("detail_id", -1);
                        if ((detailId != -1) && (detailId == BaseActivity.this.detailId)) {
                            ComicDetailResult result = (ComicDetailResult) response.data;
                            if (("success".equals(result.status)) && (result.detail != null)) {
                                BaseActivity.this.finish();
                            }
                        }
                    }
                }
            }
            BaseActivity.this.onResult(response);
        }
    };

    private RouterCallback loginCallback = new RouterCallback() {

        @Override
        public void onActionStart(Context context, final Bundle bundle) {

            // Dialog type 1000 maps in createDialog to a non-cancelable loading dialog;
            // runOnUiThread keeps the dialog work on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        showDialogByType(1000);
                    }
                }
            });

        }

        @Override
        public void onActionFinish(Context context, final Bundle bundle) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed even when the bundle is null; in that case nothing
                    // else happens.
                    dismissLoadingDialog();
                    if (bundle != null) {
                        int detailId = bundle.getInt("detail_id", -1);
                        boolean readFlag = bundle.getBoolean("read_flag", false);
                        int volumeId = bundle.getInt("episode_id", -1);
                        int volumeIndex = bundle.getInt("episode_index", -1);
                        boolean freshFlag = bundle.getBoolean("fresh_flag", false);
                        // fresh_flag takes precedence over read_flag. For example, fresh false,
                        // read true, episode_id 3 and episode_index 0 calls openReadActivity(id,
                        // 3, 0), and with both flags false the detail page opens.
                        if (freshFlag) {
                            onDialogDismissed(detailId);
                        } else {
                            if (readFlag) {
                                openReadActivity(detailId, volumeId, volumeIndex);
                            } else {
                                openDetail(detailId);
                            }
                        }
                    }
                }
            });
        }
    };
    private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancels of any other dialog than the current loadingDialog are ignored.
            if (BaseActivity.this.loadingDialog == dialog) {
                dialogShowing = false;
                loadingDialog = null;
                dialogCancelled = true;
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
                cancelListener = null;
                // Resetting the pending id makes a response that arrives after the cancel fail the
                // listeners' id check.
                detailId = -1;
            }
        }
    };

    /**
     * Wraps a view in a CustomDialogFragment and styles it by view type; other view types keep the
     * defaults. A null view yields null, which replaceFragment treats as nothing to add.
     */
    private Fragment toFragment(View view) {
        Fragment fragment = null;
        if (view != null) {
            final CustomDialogFragment customDialogFragment = CustomDialogFragment.newInstance();
            customDialogFragment.setContentView(view);
            if (view instanceof MessageDialogView) {
                customDialogFragment.setFullWidth(true);
                customDialogFragment.setWhiteBackground(true);
            } else if (view instanceof DailyRewardView) {
                customDialogFragment.setFullWidth(true);
                customDialogFragment.setWhiteBackground(false);
            } else if (view instanceof SensitiveContentView) {
                customDialogFragment.setWhiteBackground(false);
                // The sensitive-content dialog cannot be dismissed by back or outside touch.
                customDialogFragment.setCancelable(false);
            }

            fragment = customDialogFragment;
        }

        return fragment;
    }


    /**
     * Keeps only a weak reference, so queued messages do not keep a destroyed activity reachable;
     * messages are dropped once it is collected.
     */
    public static class WeakHandler extends Handler {
        private WeakReference<BaseActivity> activityRef;

        private WeakHandler(BaseActivity activity) {
            activityRef = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
            }
            if (activity != null) {
                activity.onMessage(msg);
            }
        }
    }


    /**
     * Builds a HistoryOrder from the stored JSON record, encrypting the original JSON and the
     * signature keyed by the purchase time. When purchase time is missing or empty, only
     * purchaseTime is set, to the empty string optString returns. On malformed JSON the exception
     * is printed and a HistoryOrder with no fields set is returned, which restoreSubscription
     * still submits.
     */
    private HistoryOrder parseOrder(String order) {
        HistoryOrder historyOrder = new HistoryOrder();
        try {
            JSONObject object = new JSONObject(order);
            historyOrder.purchaseTime = object.optString("subscription_purchaseTime");
            String s = object.optString("subscription_originaljson");
            if (!TextUtils.isEmpty(historyOrder.purchaseTime)) {
                long time = Long.parseLong(historyOrder.purchaseTime);
                historyOrder.purchaseData = SecurityUtils.encrypt(s, time);
                // A missing subscription_signature throws here after purchaseData is already set,
                // so the returned order has purchaseData but no signature.
                historyOrder.signature = SecurityUtils.encrypt(object.getString("subscription_signature"), time);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return historyOrder;
    }

    private void submitOrder(Context context, HistoryOrder historyOrder) {
        // The network submit happens inside OrderCheckTask when the queue runs it, not in this
        // call.
        TaskQueueRegistry.enqueueDefault(new OrderCheckTask(context, historyOrder));
    }

    private void handleUri(Uri uri) {
        // The router reports progress through loginCallback: onActionStart shows a loading dialog
        // and onActionFinish routes to a page.
        Router.open(this, loginCallback, uri);
    }

    /**
     * Removes any fragment under the tag and adds the new one in a single transaction.
     * commitAllowingStateLoss lets this run after state is saved. When fragment is null the
     * transaction is never committed, so a previous fragment under the tag stays. Nothing happens
     * while finishing.
     */
    private void replaceFragment(String fragmentTag, Fragment fragment) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag(fragmentTag);
            if (prev != null) {
                transaction.remove(prev);
            }
            if (fragment != null) {
                transaction.add(fragment, fragmentTag);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private void openPayActivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, PayGoogleActivity.class);
        intent.putExtra("web_view_url", "https://api.en.comics.example/web/pay");
        intent.putExtra("user_token", UserSession.getInstance().token);
        // The pay page's result returns through onActivityResult with request code 1000.
        context.startActivityForResult(intent, 1000);
        context.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public final void bindImage(int login, ImageView imageView, View.OnClickListener listener) {
    }

    /**
     * Called from loginCallback when fresh_flag is set, instead of navigating.
     */
    protected void onDialogDismissed(int detailId) {
    }


    /**
     * Returns null between one BaseActivity pausing and the next resuming.
     */
    public static BaseActivity getCurrent() {
        return current;
    }


    protected void payOrLogin(Activity context) {
        // An empty or null session token sends the user to login; otherwise the pay page opens.
        if (TextUtils.isEmpty(UserSession.getInstance().token)) {
            UiUtil.openPage(context, LoginActivity.class);
        } else {
            openPayActivity(context);
        }
    }

    /**
     * For example, (42, true) appends 42/true to the fixed scheme prefix.
     */
    public String buildCartoonUri(int detailId, boolean pay) {
        return "com.dailymanga://cartoon/" + detailId + "/" + pay;
    }

    public void openReadActivity(int detailId, int volumeId, int volumeIndex) {
        Intent intent = new Intent();
        intent.setClass(this, ReadActivity.class);
        intent.putExtra("cartoon_id", detailId);
        intent.putExtra("episode_id", volumeId);
        intent.putExtra("episode_index", volumeIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * 对未知记录的订阅,进行检测和发送
     */
    protected void restoreSubscription(Context context) {
        // Reads the stored subscription record, defaulting to null; onCreate calls this with the
        // application context.
        String order = PreferenceUtils.getString(context, "record_subscription_tag", null);
        if (!TextUtils.isEmpty(order))
            submitOrder(context, parseOrder(order));
    }

    protected void showToast(Context context, int message) {
        // The context is used only when the Toast is first created; later calls just change its
        // text.
        if (toast == null)
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setText(message);
        toast.show();
    }

    protected void showToast(Context context, String text) {
        if (toast == null)
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.show();
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        // createDialog passes this field back into showLoadingDialog, so a listener set here
        // survives to the dialog it shows.
        this.cancelListener = cancelListener;
    }

    /**
     * Receives messages from WeakHandler while the activity is still reachable.
     */
    protected void onMessage(Message message) {
    }

    /**
     * Receives every response from both listeners after their own handling, whatever its request
     * type.
     */
    protected void onResult(ApiResponse response) {
    }


    protected void openFragment(String fragmentTag, Bundle bundle) {
        // Chain: createFragment builds the permission view, toFragment wraps it, and
        // replaceFragment attaches it under the tag.
        replaceFragment(fragmentTag, createFragment(fragmentTag, bundle));
    }

    protected Fragment createFragment(String fragmentTag, Bundle bundle) {
        return toFragment(createPermissionView(fragmentTag, bundle));
    }

    public void showDialogByType(int dialogType) {
        // Cleared first so a cancel from an earlier dialog does not suppress this request's
        // result.
        dialogCancelled = false;
        Dialog dialog = createDialog(dialogType);
        // An unknown type gives a null dialog, and nothing is shown.
        if (!isFinishing() && dialog != null) {
            dialog.show();
        }
    }

    /**
     * 打开意见反馈
     */
    protected void openFeedback(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("web_view_url", "http://feedbacks.comics.example/web/feedbacks/index");
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public boolean openUri(String uri) {
        // Returns true for any non-empty string, whether or not the router can handle it.
        boolean isLink = true;
        if (!TextUtils.isEmpty(uri)) {
            handleUri(Uri.parse(uri));
        } else {
            isLink = false; //只有uri为空才是false
        }
        return isLink;
    }

    /**
     * Every type listed gets the non-cancelable loading dialog and 1007 gets a cancelable one; any
     * other type returns null. Since showLoadingDialog reuses one dialog, all types share the same
     * instance.
     */
    protected Dialog createDialog(int dialogType) {
        Dialog dialog = null;
        switch (dialogType) {
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1008:
            case 1009:
            case 1010:
            case 1013:
            case 1014:
            case 1015:
            case 1016:
                dialog = showLoadingDialog(false, cancelListener);
                break;
            case 1007:
                // Only this type lets the back key cancel the dialog, which runs
                // dialogCancelListener.
                dialog = showLoadingDialog(true, cancelListener);
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * 创建权限相关dialog
     */
    protected View createPermissionView(String fragmentTag, Bundle bundle) {
        View view = null;
        if ("permission_write_dont_ask_dialog_tag".equals(fragmentTag)) {
            MessageDialogView messageDialogView = new MessageDialogView(this);
            messageDialogView.setMessage(R.string.provide_write_storage_permission_fail_toast_text);
            messageDialogView.setConfirmText(R.string.settings);
            messageDialogView.setConfirmClickListener(settingsClickListener);
            messageDialogView.setCancelClickListener(dismissClickListener);
            view = messageDialogView;
        } else if ("permission_camera_dont_ask_dialog_tag".equals(fragmentTag)) {
            MessageDialogView messageDialogView = new MessageDialogView(this);
            messageDialogView.setMessage(R.string.provide_camera_permission_fail_toast_text);
            messageDialogView.setConfirmText(R.string.settings);
            messageDialogView.setConfirmClickListener(settingsClickListener);
            messageDialogView.setCancelClickListener(dismissClickListener);
            view = messageDialogView;
        } else if ("permission_location_dont_ask_dialog_tag".equals(fragmentTag)) {
            MessageDialogView messageDialogView = new MessageDialogView(this);
            messageDialogView.setMessage(R.string.provide_location_permission_fail_toast_text);
            messageDialogView.setConfirmText(R.string.settings);
            messageDialogView.setConfirmClickListener(settingsClickListener);
            messageDialogView.setCancelClickListener(dismissClickListener);
            final CustomDialogFragment customDialogFragment = CustomDialogFragment.newInstance();
            customDialogFragment.setContentView(messageDialogView);
            customDialogFragment.setFullWidth(true);
            view = messageDialogView;
        }
        return view;
    }

    /**
     * Configures and returns the dialog but does not show it; showDialogByType shows it. The
     * cancelable flag is applied again on reuse, while the internal cancel listener is attached
     * only when the dialog is first created.
     */
    protected Dialog showLoadingDialog(boolean flag, DialogInterface.OnCancelListener cancelListener) {
        dialogShowing = true;
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(flag);
            this.cancelListener = cancelListener;
            loadingDialog.setOnCancelListener(dialogCancelListener);
        } else {
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(flag);
            this.cancelListener = cancelListener;
        }
        return loadingDialog;
    }

    public void showFragmentByTag(String fragmentTag) {
        // By default createDialogView forwards to createPermissionView with a null bundle;
        // subclasses can override it to add their own tags.
        replaceFragment(fragmentTag, createFragmentByTag(fragmentTag));
    }

    protected Fragment createFragmentByTag(String fragmentTag) {
        return toFragment(createDialogView(fragmentTag));
    }

    /**
     * Commits only when a fragment is found. Unlike replaceFragment, it does not check
     * isFinishing.
     */
    protected void removeFragment(String fragmentTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(fragmentTag);
        if (prev != null) {
            transaction.remove(prev);
            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * 打开专题详情页
     */
    protected void openDetail(int detailId) {
        Intent intent = new Intent();
        // The detail page is started from the application context, and a ReadActivity closes
        // itself right after starting it.
        intent.setClass(getApplicationContext(), DetailActivity.class);
        Bundle extras = new Bundle(1);
        extras.putInt("cartoon_id", detailId);
        intent.putExtras(extras);
        startActivity(intent);

        if (this instanceof ReadActivity) {
            close();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;
        // Action 0 with key code 4 is the back key going down in Android's KeyEvent constants; it
        // is consumed and closes with the reverse animation instead of the default back handling.
        if (event.getAction() == 0 && event.getKeyCode() == 4) {
            close();
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    protected View createDialogView(String fragmentTag) {
        return createPermissionView(fragmentTag, null);
    }

    @Override
    protected void close() {
        super.close();
        // Plays the slide-out pair, mirroring the slide-in used when pages open.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    public void goBack() {
        close();
    }

    /**
     * Counts only the space character. Traced: the empty string gives 0 == 0 and so true, three
     * spaces give true, and a space followed by a tab gives false. A null argument throws
     * NullPointerException.
     */
    protected boolean isBlank(String str) {
        int count = 0;
        char space = " ".charAt(0);
        char[] letters = str.toCharArray();
        for (char letter : letters) {
            if (space == letter) {
                count++;
            }
        }
        return count == str.length();
    }

    protected SpannableString buildSpannable(String string) {
        SpannableString ss = new SpannableString(string);
        // The span covers the whole string; an empty string gets a zero-length span.
        ss.setSpan(FontLoader.wrapTypeface(this), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    protected void onNetworkChanged() {
    }

    protected void setStatusBarStyle() {
        // HomeActivity and DetailActivity are excluded. API 23 is required for both getColor(int)
        // and the light status bar flag.
        if (!(this instanceof HomeActivity) && !(this instanceof DetailActivity) && Build.VERSION.SDK_INT >= 23) {
            getWindow().setStatusBarColor(getColor(R.color.status_bar_bg_color));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }

    public void dismissLoadingDialog() {
        // dialogShowing is cleared before the try. If dismiss throws IllegalArgumentException, the
        // error is swallowed and loadingDialog keeps its reference.
        if (this.loadingDialog != null) {
            dialogShowing = false;
            try {
                this.loadingDialog.dismiss();
                this.loadingDialog = null;
            }
            catch (IllegalArgumentException localIllegalArgumentException) {
            }
        }
    }

    protected void exitApp() {
        super.finishTracked(true);
        dialogShowing = false;
        // Runs after the tracked finish, re-initializing app state with this activity.
        ComicApps.initForActivity(this);
    }

    protected void openSearch() {
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Uses a private EventBus per activity, not the shared default bus. The isRegistered check
     * avoids the error EventBus raises on double registration.
     */
    protected void registerEventBus() {
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Third-party SDKs see the result before the base class handles it.
        ThirdPartyManager.dispatchActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window exists when its status bar is styled.
        setStatusBarStyle();
        restoreSubscription(getApplicationContext());
        PreferenceUtils.init(this);
        PreferenceUtils.init(getApplication());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message and callback, so none reach onMessage after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        // The receiver is normally already unregistered in onStop; the quiet call tolerates that.
        ReceiverUtil.unregisterQuietly(getApplication(), networkReceiver);
    }

    @Override
    protected void onPause() {
        current = null;
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to EasyPermissions, which handles the request codes used by
        // the check methods below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        current = this;
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so network broadcasts are handled only while the
        // activity is visible.
        ReceiverUtil.registerActions(this, networkReceiver, "action_notify_network_change", "intent_action_download_error");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReceiverUtil.unregisterQuietly(this, networkReceiver);
    }

    protected void unregisterEventBus() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * 检查权限是否打开
     */
    protected boolean checkStoragePermission() {
        // Returns false right after starting the request; the grant arrives later through
        // onRequestPermissionsResult with code 1111, so callers must act again after that.
        if (!EasyPermissions.hasPermissions(this, PermissionUtil.PERMISSIONS_STORAGE)) {
            String provideStoragePermission = getString(R.string.permission_prompt_write);
            EasyPermissions.requestPermissions(this, provideStoragePermission, 1111, PermissionUtil.PERMISSIONS_STORAGE);
            return false;
        } else {
            return true;
        }
    }

    protected boolean checkLocationPermission() {
        // Same pattern as the storage check, using request code 1113.
        if (!EasyPermissions.hasPermissions(this, PermissionUtil.PERMISSIONS_LOCATION)) {
            String provideLocationPermission = getString(R.string.permission_prompt_location);
            EasyPermissions.requestPermissions(this, provideLocationPermission, 1113, PermissionUtil.PERMISSIONS_LOCATION);
            return false;
        } else {
            return true;
        }
    }

    protected boolean checkCameraPermission() {
        // Same pattern as the storage check, using request code 1114.
        if (!EasyPermissions.hasPermissions(this, PermissionUtil.PERMISSIONS_CAMERA)) {
            String provideCameraPermission = getString(R.string.permission_prompt_camera);
            EasyPermissions.requestPermissions(this, provideCameraPermission, 1114, PermissionUtil.PERMISSIONS_CAMERA);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    public void openLogin() {
        // Starts login with no result. openLoginForResult uses request code 0 and no animation,
        // and openLoginWithAnimation uses code 1 with the slide-in.
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    public void openLoginForResult() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivityForResult(intent, 0);
    }

    public void openLoginWithAnimation() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

}
