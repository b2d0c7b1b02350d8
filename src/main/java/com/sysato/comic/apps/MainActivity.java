/*
 * Base screen for the four bottom-dock tabs. It wraps each subclass layout inside a shared frame
 * that holds the dock bar and a guide overlay. Tapping a dock item starts the matching tab
 * activity and finishes this one, so the tabs replace each other instead of stacking. Back is
 * intercepted: one press shows an exit hint and a second press within three seconds exits.
 * Download update and delete broadcasts are registered in onCreate and unregistered in onDestroy;
 * they reach the overridable onUpdateReceived hook.
 */
package com.sysato.comic.apps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mangadaily.comic.R;
import com.sysato.comic.broadcast.ReceiverUtil;
import com.sysato.comic.layouts.DockBarItemView;
import com.sysato.comic.layouts.MainDockBar;
import com.sysato.comic.logics.UserPrefs;

public class MainActivity extends BaseActivity {
    protected MainDockBar dockBar;
    protected ImageView guideView;
    protected FrameLayout guideFrame;
    /**
     * Holds the view id of the highlighted dock item, not a tab index. It stays -1 until
     * highlightDock or a dock click sets it.
     */
    private int selectedId = -1;
    public int tabIndex = 0;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUpdateReceived(context, intent);
        }
    };

    /**
     * Empty by default; it receives both download broadcasts registered in onCreate.
     */
    protected void onUpdateReceived(Context context, Intent intent) {

    }

    /**
     * Indexes 0 to 3 map to the four tab activities; any other index returns without starting
     * anything.
     */
    private void switchTab(int index) {
        Intent intent = new Intent();
        switch (index) {
            case 0:
                // go to home page
                intent.setClass(this, HomeActivity.class);
                break;

            case 1:
                intent.setClass(this, CategoryActivity.class);
                break;
            case 2:
                intent.setClass(this, BookCaseActivity.class);
                break;
            case 3:
                intent.setClass(this, PersonActivity.class);
                break;
            default:
                return;
        }

        // jump
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_CLEAR_TOP, added just above, brings an existing instance of the target
        // forward instead of adding another on top of it.
        startActivity(intent);
        setResult(Activity.RESULT_OK);
        // Passing 0 for both animations makes the tab switch instant. finish then removes the
        // current tab screen.
        overridePendingTransition(0, 0);
        finish();
    }

    private long lastBackTime = 0;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the key-down of Back is consumed, by returning true; every other event goes to the
        // default dispatch.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        handleBack();
                        return true;
                }
        }
        return super.dispatchKeyEvent(event);
    }

    private void handleBack() {
        long nowBackTime = System.currentTimeMillis();
        // Example: presses at 1000 ms and 2500 ms differ by 1500, under 3000, so the app exits.
        // Presses at 1000 ms and 5000 ms only show the hint and make 5000 the new base.
        if (nowBackTime - lastBackTime < 3000) {
            exitApp();
        } else {
            lastBackTime = nowBackTime;
            showToast(this, R.string.do_exit_hint);
        }
    }

    /**
     * Each known dock id also installs the click listener. An unknown id sets no listener and
     * leaves selectedId unchanged.
     */
    protected void highlightDock(int dockId) {
        DockBarItemView dockBarItemView = null;
        switch (dockId) {
            case 0:
                dockBarItemView = dockBar.getHomeDock();
                dockBar.setOnItemClick(dockClickListener);
                dockBarItemView.setSelected(true);
                break;
            case 1:
                dockBarItemView = dockBar.getCategoryDock();
                dockBar.setOnItemClick(dockClickListener);
                dockBarItemView.setSelected(true);
                break;
            case 2:
                dockBarItemView = dockBar.getBookcaseDock();
                dockBar.setOnItemClick(dockClickListener);
                dockBarItemView.setSelected(true);
                break;
            case 3:
                dockBarItemView = dockBar.getPersonDock();
                dockBar.setOnItemClick(dockClickListener);
                dockBarItemView.setSelected(true);
                break;
        }

        if (dockBarItemView != null) {
            selectedId = dockBarItemView.getId();
        }
    }

    private View.OnClickListener dockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // A tap on the already highlighted item is ignored. Otherwise the tapped view id is
            // compared with each dock item's id to pick the tab.
            if (selectedId != id) {
                selectedId = id;
                if (selectedId == dockBar.getHomeDock().getId()) {
                    switchTab(0);
                } else if (selectedId == dockBar.getCategoryDock().getId()) {
                    switchTab(1);
                } else if (selectedId == dockBar.getBookcaseDock().getId()) {
                    switchTab(2);
                } else if (selectedId == dockBar.getPersonDock().getId()) {
                    switchTab(3);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first-run flag is cleared only after app initialization has completed.
        if (ComicApps.isInitialized) {
            UserPrefs.setFirstRun(this, false);
        }

        // register broadcast
        ReceiverUtil.registerActions(this, updateReceiver
                , "download_update_comic_broadcast"
                , "download_delete_comic_broadcast");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister broadcast
        ReceiverUtil.unregisterQuietly(this, updateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The click counter restarts every time the screen comes back to the foreground.
        resetClickCount();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The argument is not used as the content view. Instead, the shared frame is set and the
        // requested layout is inflated into its contain_layout, so subclasses only supply the
        // inner content.
        super.setContentView(R.layout.activity_main);
        guideView = (ImageView) findViewById(R.id.guide_view);
        guideFrame = (FrameLayout)findViewById(R.id.guide_frameLayout);
        dockBar = (MainDockBar) findViewById(R.id.dock_bar_view);
        FrameLayout containerView = (FrameLayout) findViewById(R.id.contain_layout);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        inflater.inflate(layoutResID, containerView, true);
    }

    @Override
    public void setContentView(View view) {
        // Same wrapping for a prebuilt view, which is added filling the container. guideFrame is
        // not looked up in this overload.
        super.setContentView(R.layout.activity_main);
        guideView = (ImageView) findViewById(R.id.guide_view);
        dockBar = (MainDockBar) findViewById(R.id.dock_bar_view);
        FrameLayout containerView = (FrameLayout) findViewById(R.id.contain_layout);
        containerView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final View getDockBar() {
        return this.dockBar;
    }

    private int clickCount;
    public void resetClickCount() {
        clickCount = 0;
    }

    private View.OnClickListener guideCloseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears the guide's children and hides the frame so it no longer covers the screen.
            guideFrame.removeAllViews();
            guideFrame.setVisibility(View.GONE);
        }
    };
}
