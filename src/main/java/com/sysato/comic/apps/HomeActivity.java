/*
 * Runs the home screen: a list of posters and recommended comics, plus a top bar whose background
 * fades in as the list scrolls. onStart calls reloadHomeData, which asks ComicApi for both lists
 * with the event bus attached. Results come back through the @Subscribe handlers, and the adapter
 * gets both lists once both are valid. On a network or request error, cached copies are used, or a
 * retry view if either cache is missing. onResult handles the version check, notice storage and
 * daily sign-in replies. onCreate needs bindViews to run before setupList, because setupList reads
 * the views and the top bar height that bindViews sets up.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mangadaily.comic.R;
import com.sysato.comic.adapter.HomeListAdapter;
import com.sysato.comic.broadcast.AppInstaller;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.db.room.system.SystemMessage;
import com.sysato.comic.db.room.system.SystemMessageRoomDataBase;
import com.sysato.comic.layouts.HomeTopBarView;
import com.sysato.comic.layouts.dialog.DailyRewardView;
import com.sysato.comic.layouts.dialog.MessageDialogView;
import com.sysato.comic.layouts.layoutManager.ScrollSpeedLinearLayoutManger;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.DailyRewardResult;
import com.sysato.comic.models.HomeListResult;
import com.sysato.comic.models.HomePosterListResult;
import com.sysato.comic.models.NoticeResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.VersionResult;
import com.bravovio.AppConfig;
import com.bravovio.web.ApiResponse;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends MainActivity {

    /**
     * Static, so the version check in loadInitialData runs once while the class stays loaded, not
     * once per activity instance.
     */
    private static boolean firstLoad = true;

    /**
     * Assigned by reloadHomeData, by the poster event handler when a valid result arrives, and
     * from the cache on request errors.
     */
    private HomePosterListResult posterResult; // 首页海报
    private HomeListResult recommendResult; // 首页最新推荐

    private HomeTopBarView topBarView;
    private RecyclerView homeListView;
    private HomeListAdapter homeAdapter;
    private ScrollSpeedLinearLayoutManger layoutManager;
    /**
     * The scroll distance in pixels over which the top bar goes from transparent to opaque.
     * bindViews reads it from a dimension resource.
     */
    private int titleBarChangeOffset;

    // 使用RecyclerView滑动事件
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Maps the list's vertical scroll offset onto an alpha from 0 to 255. With
            // titleBarChangeOffset 300 and offset 150, the result is 150*255/300 = 127. If
            // titleBarChangeOffset is 0, any positive offset takes the >= branch, so the division
            // never runs with a zero divisor.
            int offset = homeListView.computeVerticalScrollOffset();
            int change_offset = offset;
            if (offset <= 0) {
                change_offset = 0;
            } else if (offset >= titleBarChangeOffset) {
                change_offset = 255;
            } else {
                change_offset = (int) ((change_offset * 255.0f) / titleBarChangeOffset);
            }
            topBarView.setBackGroundAlpha(change_offset);
            // Runs on every scroll callback, so the tracked deepest position follows the user
            // continuously, not only when scrolling stops.
            trackScrollPosition(layoutManager);
        }
    };

    /**
     * Together with maxItemLoadPercent, this is the deepest point reached: an item index and how
     * much of that item had scrolled into view. Both start at 0 and only grow.
     */
    private int maxItemIndex = 0;
    private int maxItemLoadPercent = 0;

    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openSearch();
        }
    };

    private View.OnClickListener signInClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Logged-in users send the sign-in request directly, and everyone else goes to the
            // login screen. The tracking flag is set in both cases.
            if (UserSession.isLoggedIn()) {
                ComicApi.signIn(detailResultListener);
            } else {
                openLogin();
            }
            putTrackBoolean("click_signin_btn", true);
        }
    };

    private View.OnClickListener posterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object data = v.getTag();
            if (data != null) {
                // The tag must be a HomePosterListData set by the adapter, or this cast throws.
                HomePosterListResult.HomePosterListData posterData = (HomePosterListResult.HomePosterListData) data;
                String linkUrl = posterData.linkUrl;
                // 使用海报链接
                openUri(posterData.linkUrl);
            }
        }
    };

    private View.OnClickListener cartoonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object data = v.getTag();
            if (data != null) {
                HomeListResult.HomeListCartoonData cartoonData = (HomeListResult.HomeListCartoonData) data;
                // A cartoon with its own url opens that url, and otherwise opens a cartoon uri
                // built from its id.
                if (!TextUtils.isEmpty(cartoonData.url)) {
                    openUri(cartoonData.url);
                } else {
                    openUri(buildCartoonUri(cartoonData.id, false));
                }
            }
        }
    };

    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object data = v.getTag();
            if (data != null) {
                // The tag on these views is expected to be the target url as a String.
                openUrl((String) data);
            }

        }
    };

    private void openUrl(String url) {
        openUri(url);
    }

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            reloadHomeData();
        }
    };

    private View.OnClickListener dailyRewardCloseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            removeFragment("daily_reward_tag");
        }
    };

    private DailyRewardView dailyRewardDialog;

    private View.OnClickListener updateCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            removeFragment("update_apk_dialog_tag");
        }
    };

    private View.OnClickListener updateConfirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Bundle that createPermissionView passes to setConfirmTag. It carries
            // the keys written in the VERSION_CHECK branch of onResult.
            Object data = v.getTag();
            if (data != null) {
                Bundle bundle = (Bundle) data;
                String apkUrl = bundle.getString("apk_update_url", null);
                String apkMessage = bundle.getString("dialog_message", null);
                AppInstaller.openOrInstall(HomeActivity.this, apkUrl, getString(R.string.app_name), apkMessage);
            }
        }
    };

    @Override
    protected void onUpdateReceived(Context context, Intent intent) {
        super.onUpdateReceived(context, intent);
        String action = intent.getAction();
        // Only download update and delete broadcasts reset the click count. Other actions are
        // left to the superclass.
        if ("download_update_comic_broadcast".equals(action) //
                || "download_delete_comic_broadcast".equals(action)) {
            resetClickCount();
        }
    }

    private void handleLaunchIntent() {
        Intent intent = getIntent();
        // Handles two independent launch extras: a push url opens directly, and a notify id of 0
        // or more opens BookCaseActivity with type 1 and that id. A missing id reads as -1 and is
        // ignored.
        if (intent != null) {
            String url = intent.getStringExtra("push_message_url");
            if (!TextUtils.isEmpty(url)) {
                openUrl(url);
            }
            int notifyId = intent.getIntExtra("favorite_comic_notify_tag", -1);
            if (notifyId > -1) {
                Intent localIntent = new Intent(HomeActivity.this, BookCaseActivity.class);
                localIntent.putExtra("favorite_comic_notify_tag", notifyId);
                localIntent.putExtra("type", 1);
                startActivity(localIntent);
            }
        }
    }

    private void loadInitialData() {
        if (firstLoad) {
            // 检测版本号
            ComicApi.loadAppVersion(detailResultListener);
            firstLoad = false;
        }
    }

    private void updateAdapterLayout() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int statusBarHeight = UserPrefs.getStatusBarHeight(HomeActivity.this);
        // Measuring with UNSPECIFIED specs gives the list a measured height before layout, so it
        // can be passed to the adapter along with the screen, status bar, dock bar and top bar
        // sizes.
        homeListView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        homeAdapter.setLayoutSizes(width, height, statusBarHeight, UserPrefs.getDockBarHeight(HomeActivity.this), topBarView.getHeight(),
                homeListView.getMeasuredHeight());
    }

    private void watchScreenHeight() {
        // Listens to every global layout of the dock bar. When no dock bar height has been stored
        // yet (value 0), it shows a toast with the view's current height.
        getDockBar().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int bottom = UserPrefs.getDockBarHeight(getApplication());
                if (bottom == 0) {
                    UiUtil.showToast(getApplication(), getDockBar().getHeight());
                }
            }
        });
    }

    private void syncSystemMessages() {
        // Passes the highest message id already stored to loadNotices. The NOTICE branch of
        // onResult then inserts only notices whose id is not already in the database.
        SystemMessageRoomDataBase dataBase = SystemMessageRoomDataBase.getInstance(getApplicationContext());
        int maxId = dataBase.systemMessageDao().getMaxMessageId();
        ComicApi.loadNotices(maxId, detailResultListener);
    }

    /**
     * 用于记录用户最大的滑动定位，包含两个方面：<br>
     * <br>
     * 1、埋点中的“max_index_item”：表示停留时所有view中最靠后的view序号<br>
     * 2、埋点中的“max_index_item_load_percent”：表示停留时所有view中最靠后的view滚动百分比<br>
     * <br>
     * 因此，这两个数值会一起更新。
     */
    private void trackScrollPosition(LinearLayoutManager layoutManager) {
        // Percent is how much of the last visible item lies inside the list's height. With a
        // height of 1000 and an item spanning 800 to 1200, (1000-800)*100/(1200-800) = 50. A new
        // record needs either a later index, or the same index with a larger percent. Both values
        // are then stored and tracked together.
        int scrollPosition = layoutManager.findLastVisibleItemPosition();
        View scrollItem = layoutManager.findViewByPosition(scrollPosition);
        int maxDis = layoutManager.getHeight();// item显示区域长度
        int startDis = layoutManager.getDecoratedTop(scrollItem);
        int endDis = layoutManager.getDecoratedBottom(scrollItem);
        int percent = (maxDis - startDis) * 100 / (endDis - startDis);
        if ((scrollPosition > maxItemIndex) || ((scrollPosition == maxItemIndex) && (percent > maxItemLoadPercent))) {
            maxItemIndex = scrollPosition;
            maxItemLoadPercent = percent;
            putTrackInt("max_index_item", maxItemIndex);
            putTrackInt("max_index_item_load_percent", maxItemLoadPercent);
        }
    }

    private void handleBack() {
        // Called once both results are present. It passes them to the adapter through
        // setDataWithStatus rather than setData.
        homeAdapter.setDataWithStatus(recommendResult, posterResult);
        homeAdapter.notifyDataSetChanged();
    }

    private void reloadHomeData() {
        // The return values are assigned right away, and the event handlers may replace them later
        // when results arrive on the bus.
        posterResult = ComicApi.loadHomePosters(eventBus);
        recommendResult = ComicApi.loadHomeRecommends(eventBus);
        homeAdapter.setData(recommendResult, posterResult);
        homeAdapter.notifyDataSetChanged();
    }

    private void bindViews() {
        homeListView = (RecyclerView) findViewById(R.id.home_list_view);
        topBarView = (HomeTopBarView) findViewById(R.id.home_top_bar_view);
        // The search view opens search, and the sign-in view triggers the daily sign-in or login.
        topBarView.searchView.setOnClickListener(menuClickListener);
        topBarView.signInView.setOnClickListener(signInClickListener);
        // 设置最新的高度变化
        titleBarChangeOffset = (int) getResources().getDimension(R.dimen.home_title_bar_change_by_scroll_offset);
    }

    private void setupList() {
        // Called from onCreate after bindViews, because updateAdapterLayout reads topBarView and
        // homeListView.
        homeAdapter = new HomeListAdapter(this);
        homeAdapter.setPosterClickListener(posterClickListener);
        homeAdapter.setItemClickListener(cartoonClickListener);
        homeAdapter.setMoreClickListener(actionClickListener);
        homeAdapter.setRetryClickListener(refreshClickListener);
        updateAdapterLayout();
        // 设置列表布局
        layoutManager = new ScrollSpeedLinearLayoutManger(HomeActivity.this);
        homeListView.setLayoutManager(layoutManager);
        homeListView.setAdapter(homeAdapter);
        homeListView.addOnScrollListener(scrollListener);
    }

    @Override
    protected void onResult(ApiResponse apiResponse) {
        // super.onResult runs after every branch except a daily reward with status set, which
        // returns early.
        if (AppConstants.VERSION_CHECK == apiResponse.requestType) {
            // An update dialog opens only when needsUpdate reports that the server's versionCode
            // calls for it. The url and message travel in the bundle to createPermissionView and
            // then to the confirm listener.
            if (apiResponse.data != null) {
                VersionResult versionData = (VersionResult) apiResponse.data;
                boolean isUpdate = AppInstaller.needsUpdate(HomeActivity.this, AppConfig.packageName, versionData.versionCode);
                if (isUpdate) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString("apk_update_url", versionData.url);
                    bundle.putString("dialog_message", versionData.message);
                    openFragment("update_apk_dialog_tag", bundle);
                }

            }
        } else if (AppConstants.NOTICE == apiResponse.requestType) {
            if (apiResponse.data != null) {
                NoticeResult noticeResult = (NoticeResult) apiResponse.data;
                // Each notice is inserted only if its id is not already stored, so repeated
                // deliveries do not create duplicates. New rows are flagged isNew = 1.
                if (noticeResult.notices != null && noticeResult.notices.length > 0) {
                    SystemMessageRoomDataBase dataBase = SystemMessageRoomDataBase.getInstance(getApplicationContext());
                    for (NoticeResult.NoticeItem item : noticeResult.notices) {
                        SystemMessage message = dataBase.systemMessageDao().findById(item.id);
                        if (message == null) {
                            message = new SystemMessage();
                            message.messageId = item.id;
                            message.content = item.content;
                            message.createTime = item.createTime;
                            message.isNew = 1;
                            message.title = item.title;
                            message.url = item.url;
                            dataBase.systemMessageDao().insert(message);
                        }
                    }
                }
            }
        } else if (AppConstants.DISMISS_LOADING == apiResponse.requestType) {
            dismissLoadingDialog();
        }  else if(AppConstants.DAILY_REWARD == apiResponse.requestType){
            if(apiResponse.data != null) {
                DailyRewardResult dailyRewardResult = (DailyRewardResult) apiResponse.data;
                // A "success" status with reward data opens the reward dialog for that day. If
                // rewardData.status is also true, a success toast shows and the method returns. A
                // non-success status or missing data shows the failure toast instead.
                if("success".equals(dailyRewardResult.status)){
                    dismissLoadingDialog();
                    if(apiResponse.data != null) {
                        DailyRewardResult result = (DailyRewardResult) apiResponse.data;
                        if(result.rewardData != null){
                            Bundle bundle = new Bundle(1);
                            bundle.putInt("sign_day", result.rewardData.day);
                            openFragment("daily_reward_tag", bundle);
                            if(result.rewardData.status){
                                showToast(this, getResources().getString(R.string.sign_in_success_hint, result.rewardData.day));
                                return;
                            }
                        }
                    }

                }else{
                   showToast(this, R.string.sign_in_failed_hint);
                }
            }else{
                showToast(this, R.string.sign_in_failed_hint);
            }
        }
        super.onResult(apiResponse);
    }

    @Override
    protected View createPermissionView(String tag, Bundle bundle) {
        // The update dialog shows the bundle's message, or an empty one without a bundle. The
        // whole bundle becomes the confirm tag so updateConfirmListener can read the apk url.
        if ("update_apk_dialog_tag".equals(tag)) {
            MessageDialogView updateDialogView = new MessageDialogView(HomeActivity.this);
            String msg = "";
            Bundle msgBundle = null;
            if (bundle != null) {
                msgBundle = bundle;
                msg = bundle.getString("dialog_message", "");
            }
            updateDialogView.setMessage(msg);
            updateDialogView.setConfirmTag(msgBundle);
            updateDialogView.setCancelClickListener(updateCancelListener);
            updateDialogView.setConfirmText(R.string.update);
            updateDialogView.setConfirmClickListener(updateConfirmListener);
            return updateDialogView;
        }else if("daily_reward_tag".equals(tag)){
            // Keeps the created view in dailyRewardDialog. The claimed day is set only when a
            // bundle is given, and the bundle's default day is 0.
            dailyRewardDialog = new DailyRewardView(HomeActivity.this );
            if(bundle != null) {
                int signDay = bundle.getInt("sign_day", 0);
                dailyRewardDialog.setClaimedDays(signDay);
            }
            dailyRewardDialog.setCloseClickListener(dailyRewardCloseListener);
            return dailyRewardDialog;
        }
        return super.createPermissionView(tag, bundle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getHomePosterResult(HomePosterListResult result) {
        // A valid poster result is stored, and the full list is shown only once the
        // recommendations are also present. An invalid or null result keeps any earlier
        // posterResult. The retry view (edge type 4) shows only when neither list has loaded.
        if (result != null && result.isValid()) {
            this.posterResult = result;
            if (recommendResult != null) {
                handleBack();
                return;
            }
        }

        if (posterResult == null && recommendResult == null) {
            homeAdapter.setEdgeViewType(4);
        }
        homeAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getHomeRecommendResult(HomeListResult result) {
        // Mirrors getHomePosterResult with the roles swapped: a valid recommendation list is shown
        // together with the posters once both are present.
        if (result != null && result.isValid()) {
            this.recommendResult = result;
            if (posterResult != null) {
                handleBack();
                return;
            }
        }

        if (posterResult == null && recommendResult == null) {
            homeAdapter.setEdgeViewType(4);
        }
        homeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The event bus is registered before any request starts, so results posted to it have a
        // subscriber. super.onCreate runs after all of this setup.
        setContentView(R.layout.activity_home_view);
        // 开启通信
        registerEventBus();
        bindViews();
        handleLaunchIntent();
        highlightDock(0);
        loadInitialData();
        syncSystemMessages();
        setupList();
        watchScreenHeight();//监听下导航栏高度变化
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unregistering matches the registerEventBus call in onCreate, so this activity stops
        // receiving bus events once destroyed.
        super.onDestroy();
        // 注销通信
        unregisterEventBus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestErrorEvent(RequestError error) {
        // Only NETWORK_ERROR and REQUEST_ERROR switch to cached data, and the cache is used only
        // if both lists exist. notifyDataSetChanged still runs for any other error.
        if (error != null && (AppConstants.NETWORK_ERROR == error.code //
                || AppConstants.REQUEST_ERROR == error.code)) {
            // 请求出错时，获取缓存数据
            posterResult = ComicApi.getCachedPosterList();
            recommendResult = ComicApi.getCachedNewList();
            if (posterResult != null && recommendResult != null) {
                // 如果本地存有缓存历史，则使用现有数据
                homeAdapter.setData(recommendResult, posterResult);
            } else {
                // 否则显示刷新视图
                homeAdapter.setEdgeViewType(4);
            }
        }
        homeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Download state can change while the activity is in the background, so the click count is
        // reset on every resume.
        resetClickCount();
    }

    @Override
    protected void onStart() {
        // Reloads both home lists each time the activity becomes visible again, not only on first
        // creation.
        super.onStart();
        reloadHomeData();
        FavoriteManager.registerUpdateChecker(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
