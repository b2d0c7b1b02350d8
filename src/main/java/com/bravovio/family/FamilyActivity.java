/*
 * Screen that loads two lists, family apps and suggestions, through FamilyApi and shows them in
 * one scrolling container. The apps fill a custom grid whose column count comes from the screen
 * width, and the suggestions are stacked below it as full-width cards. Each response arrives on
 * one shared callback, which rebuilds the matching views and updates a status code.
 * updateViewState turns the two status codes into the loading and error indicators. Tapping an
 * item opens its link, or launches the app when one of its packages is installed.
 */
package com.bravovio.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravovio.family.model.FamilyApps;
import com.bravovio.family.model.Suggestions;
import com.bravovio.image.ImageLoadCallback;
import com.bravovio.image.ImageLoader;
import com.bravovio.util.LinkOpener;
import com.bravovio.web.ApiResponse;
import com.bravovio.web.ResponseCallback;

import java.util.concurrent.locks.ReentrantLock;

public class FamilyActivity extends Activity {
    /**
     * Pixel sizes are static and shared by every instance; they are computed once in onCreate and
     * read by the custom views during measure and layout.
     */
    private static int appIconSize;
    private static int padding;
    private static int spacing;
    private static int columnCount;
    private static int topPadding;
    /**
     * Static lock held while the apps or suggestions views are rebuilt and their status updated.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    private static boolean padScreen;
    private static boolean screenChecked = false;

    private static boolean isPadScreen(Activity activity) {
        if (!screenChecked) {
            screenChecked = true;

            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            final double x = dm.widthPixels;
            final double y = dm.heightPixels;
            // The diagonal is in inches: 1080 x 1920 at 480 dpi gives sqrt(1080² + 1920²) / 480 ≈
            // 4.6, so this is not a pad. The answer is cached after the first call.
            final double screenInches = Math.sqrt(x * x + y * y) / dm.densityDpi;
            padScreen = screenInches > 5;
        }

        return padScreen;
    }

    //--------------------check installed app-----------------------------------------------------
    private static boolean isAppInstalled(Context context, String pkgName) {
        // A null or empty package name counts as not installed, without asking the PackageManager.
        boolean result = false;
        if (pkgName != null && !"".equals(pkgName)) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return result;
    }

    /**
     * Packages are checked in array order and the first installed one wins; null means none is
     * installed.
     */
    private static String firstInstalledPackage(Context context, String[] packages) {
        for (String pkg : packages) {
            if (isAppInstalled(context, pkg)) {
                return pkg;
            }
        }

        return null;
    }
    //--------------------check installed app-----------------------------------------------------


    private LinearLayout suggestionsContainer;
    private ProgressBar loadingView;
    private TextView errorText;
    private TextView loadingText;
    private AppGridView appGridView;
    private AppItemView[] appViews;
    private SuggestionItemView[] suggestionViews;


    /**
     * Status codes for each list: 0 means failed or not yet requested, 1 means loading, 2 means
     * loaded.
     */
    private int appsStatus = 0;         // 0 fail, 1 loading, 2 good
    private int suggestionsStatus = 0;  // 0 fail, 1 loading, 2 good
    /**
     * The request type tells which list the response is for: loadData passes 0 for apps and 1 for
     * suggestions. A null response or any other type is ignored, and the matching status stays at
     * 1.
     */
    private ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response != null) {
                if (response.requestType == 0) {
                    onAppsLoaded((FamilyApps)response.data);
                }
                else
                if (response.requestType == 1) {
                    onSuggestionsLoaded((Suggestions)response.data);
                }
            }
        }
    };

    /**
     * What a tap does depends on the view's tag. For an app or a suggestion, an empty target opens
     * the URL with ACTION_VIEW, and any other target is passed to LinkOpener. A String tag is an
     * installed package, which is launched.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();

            if (tag instanceof FamilyApps.FamilyApp) {
                FamilyApps.FamilyApp app = (FamilyApps.FamilyApp)tag;
                if (TextUtils.isEmpty(app.target)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(app.url));
                    FamilyActivity.this.startActivity(intent);
                }
                else {
                    LinkOpener.open(FamilyActivity.this, app.url, app.target, app.title);
                }
            }
            else if (tag instanceof Suggestions.SuggestionInfo) {
                Suggestions.SuggestionInfo suggestionInfo = (Suggestions.SuggestionInfo)tag;
                if (TextUtils.isEmpty(suggestionInfo.target)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(suggestionInfo.url));
                    FamilyActivity.this.startActivity(intent);
                }
                else {
                    LinkOpener.open(FamilyActivity.this, suggestionInfo.url, suggestionInfo.target, suggestionInfo.title);
                }
            }
            else if (tag instanceof String) {
                String pkg = (String)tag;
                Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                // Packages with no launchable activity return null, and the tap then does nothing.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
    };


    /**
     * A fixed-size grid cell: an icon inset by padding on all sides, the title under it, and a
     * mask covering the whole cell.
     */
    private class AppItemView extends ViewGroup {
        private ImageView iconView;
        private TextView titleView;
        private View maskView;
        private int titleHeight;

        public AppItemView(Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.qx_family_app_item, this);

            iconView = (ImageView)findViewById(R.id.iv_icon);
            titleView = (TextView)findViewById(R.id.tv_title);
            maskView = findViewById(R.id.v_mask);
        }

        /**
         * A null app binds a disabled "stay tuned" placeholder with no click handler; setAppViews
         * uses this for the cells that fill out the last row.
         */
        public void bind(FamilyApps.FamilyApp app) {
            if (app == null) {
                titleView.setText(R.string.qx_family_stay_tuned);
                titleView.setTextColor(getContext().getResources().getColor(R.color.qx_family_text_white_disable));
                iconView.setImageResource(R.drawable.qx_family_default_app);
                setOnClickListener(null);
            }
            else {
                titleView.setText(app.title);
                titleView.setTextColor(getContext().getResources().getColor(R.color.qx_family_text_white));

                // When one of the app's packages is installed, the tag becomes that package name,
                // so a tap launches the app, and the installed-state icon is shown.
                String pkg = firstInstalledPackage(getContext(), app.packageNames);
                if (pkg != null) {
                    setTag(pkg);
                    ImageLoader.loadImage(app.installedIconUrl, iconView, R.drawable.qx_family_default_app);
                }
                else {
                    setTag(app);
                    ImageLoader.loadImage(app.iconUrl, iconView, R.drawable.qx_family_default_app);
                }

                setOnClickListener(itemClickListener);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // At density 2, appIconSize is 128 and padding 8, so the icon spans 8 to 136 and the
            // cell is 144 px wide.
            iconView.layout(padding, padding, padding + appIconSize, padding + appIconSize);
            titleView.layout(0, padding + appIconSize,
                    appIconSize + padding * 2,
                    padding + appIconSize + titleHeight);
            maskView.layout(0, 0,
                    appIconSize + padding * 2,
                    appIconSize + titleHeight + padding * 2);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height spec mode is 0 (UNSPECIFIED), so the title takes its natural height; the
            // incoming specs are ignored and the cell always has a fixed size.
            titleView.measure(
                    MeasureSpec.makeMeasureSpec(appIconSize + padding * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, 0));
            titleHeight = titleView.getMeasuredHeight();

            setMeasuredDimension(appIconSize + padding * 2, appIconSize + titleHeight + padding * 2);
        }
    }

    private class SuggestionItemView extends ViewGroup {
        private ImageView iconView;
        private TextView titleView;
        private View maskView;
        private int textHeight;
        private int itemWidth;
        private int itemImageHeight;
        private int measuredWidth;
        private int imageHeight;

        /**
         * Stores the loaded bitmap's size so onMeasure can keep its aspect ratio; on failure the
         * size is reset to 0, and the default ratio applies.
         */
        private ImageLoadCallback imageLoadCallback = new ImageLoadCallback() {
            @Override
            public void onFailed(Object target, int errorResId) {
                itemWidth = 0;
                itemImageHeight = 0;

                ((ImageView) target).setImageResource(errorResId);
            }

            @Override
            public void onLoaded(Object target, Bitmap bitmap) {
                if (bitmap != null) {
                    itemWidth = bitmap.getWidth();
                    itemImageHeight = bitmap.getHeight();

                    ((ImageView) target).setImageBitmap(bitmap);
                }
            }
        };

        public SuggestionItemView(Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.qx_family_suggestion_item, this);

            iconView = (ImageView)findViewById(R.id.iv_icon);
            titleView = (TextView)findViewById(R.id.tv_title);
            maskView = findViewById(R.id.v_mask);
        }

        public void bind(Suggestions.SuggestionInfo suggestionInfo) {
            // The card text is built from the title and the description through the
            // qx_family_detail string format.
            titleView.setText(getString(R.string.qx_family_detail, suggestionInfo.title, suggestionInfo.description));
            ImageLoader.loadImage(suggestionInfo.imageUrl, imageLoadCallback, iconView, R.drawable.qx_family_default_suggestion );

            setTag(suggestionInfo);
            setOnClickListener(itemClickListener);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Layout from the top: a topPadding gap, padding, the image, padding, then the title;
            // the mask spans from the image down to the bottom of the title.
            final int top = topPadding;
            iconView.layout(0, top + padding, measuredWidth, top + padding + imageHeight);
            titleView.layout(padding, top + padding * 2 + imageHeight, measuredWidth - padding, top + padding * 2 + imageHeight + textHeight);
            maskView.layout(0, top + padding, measuredWidth, top + padding * 2 + imageHeight + textHeight);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            if (itemWidth > 0 && itemImageHeight > 0) {
                // The image height follows the bitmap's aspect ratio: width 720 with a 640 x 282
                // bitmap gives 720 * 282 / 640 = 317. Before a bitmap arrives, the same default
                // ratio of 282/640 is used.
                imageHeight = measuredWidth * itemImageHeight / itemWidth;
            }
            else {
                imageHeight = measuredWidth * 282 / 640;
            }

            titleView.measure(
                    MeasureSpec.makeMeasureSpec(measuredWidth - padding * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, 0));
            textHeight = titleView.getMeasuredHeight();

            // The total height is topPadding + padding + image + padding + text + padding, which
            // leaves one padding below the title.
            setMeasuredDimension(measuredWidth, padding + imageHeight + textHeight + padding * 2 + topPadding);
        }
    }

    /**
     * Lays out appViews in rows of columnCount cells and shares the width left over evenly among
     * the gaps.
     */
    private class AppGridView extends ViewGroup {
        private int   gridWidth;
        private int   rowHeight;

        public AppGridView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (appViews != null) {
                // Each slot is a cell plus spacing on both sides, and the leftover width is split
                // into columnCount + 1 gaps. At density 2 a slot is 144 + 24 = 168; a 1080 px grid
                // fits 6 slots, leaving 72, so each gap is 72 / 7 = 10 and the first cell starts
                // at 12 + 10 = 22.
                final int itemWidth = appIconSize + padding * 2 + spacing * 2;
                final int sideSpacing = (gridWidth - columnCount * itemWidth) / (columnCount + 1);
                int left = spacing + sideSpacing;

                int top = 0;

                // The r parameter is reused as the number of children.
                r = appViews.length;

                for (int i = 0; i < r; i++) {
                    appViews[i].layout(left, top, left + itemWidth, top + rowHeight);

                    // After the last column the next cell wraps to the start of a new row.
                    if (i % columnCount == columnCount - 1) {
                        top = top + rowHeight;
                        left = spacing + sideSpacing;
                    }
                    else {
                        left += itemWidth + sideSpacing;
                    }
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            gridWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Children are given unspecified specs of size 0; AppItemView sizes itself from the
            // static metrics regardless.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, 0);

            heightMeasureSpec = 0;

            if (appViews != null) {
                rowHeight = 0;

                int itemHeight;
                for (AppItemView appView : appViews) {
                    appView.measure(widthMeasureSpec, widthMeasureSpec);
                    itemHeight = appView.getMeasuredHeight();

                    rowHeight = Math.max(rowHeight, itemHeight);
                }

                // The row count is rounded up: 7 apps in 6 columns make 2 rows.
                heightMeasureSpec += ((appViews.length + columnCount - 1) / columnCount) * rowHeight;
            }

            // topPadding is added even when there are no apps, so the grid always reserves that
            // gap.
            heightMeasureSpec += topPadding;

            setMeasuredDimension(gridWidth, heightMeasureSpec);
        }
    }

    /**
     * A missing result or a status other than "success" marks the apps as failed, which shows the
     * error text; tapping it retries.
     */
    private void onAppsLoaded(FamilyApps apps) {
        if (apps == null || !"success".equals(apps.status)) {
            appsStatus = 0;
            updateViewState();
        }
        else {
            lock.lock();
            setAppViews(apps);

            appsStatus = 2;
            updateViewState();
            lock.unlock();
        }
    }

    private void onSuggestionsLoaded(Suggestions suggestions) {
        if (suggestions == null || !"success".equals(suggestions.status)) {
            suggestionsStatus = 0;
            updateViewState();
        }
        else {
            lock.lock();
            setSuggestionViews(suggestions);

            suggestionsStatus = 2;
            updateViewState();
            lock.unlock();
        }
    }

    /**
     * Only lists in state 0 are requested, so a retry tap refetches just the failed lists and
     * never doubles a request that is still loading.
     */
    private void loadData() {
        if (appsStatus == 0) {
            appsStatus = 1;
            FamilyApi.requestApps(getPackageName(), isPadScreen(this), 0, responseCallback);
        }

        if (suggestionsStatus == 0) {
            suggestionsStatus = 1;
            FamilyApi.requestSuggestions(getPackageName(), isPadScreen(this), 1, responseCallback);
        }

        updateViewState();
    }

    /**
     * Loading takes priority over errors: the error text appears only when nothing is loading and
     * at least one list has failed, and everything is hidden once both lists have loaded.
     */
    private void updateViewState() {
        if (appsStatus == 1 || suggestionsStatus == 1) {
            loadingView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
        }
        else if (appsStatus == 0 || suggestionsStatus == 0) {
            loadingView.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
        }
        else {
            loadingView.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * The old cells are removed first. The array is padded to whole rows, so 7 apps in 6 columns
     * create 12 cells, the last 5 of them placeholders.
     */
    public void setAppViews(FamilyApps apps) {
        if (this.appViews != null) {
            for (AppItemView appItemView : this.appViews) {
                appGridView.removeView(appItemView);
            }
            this.appViews = null;
        }

        if (apps != null && apps.apps != null && apps.apps.length > 0) {
            final int appCount = apps.apps.length;
            final int rowCount = (appCount + columnCount - 1) / columnCount;
            final int totalCount = columnCount * rowCount;

            this.appViews = new AppItemView[totalCount];
            for (int i = 0; i < totalCount; i++) {
                this.appViews[i] = new AppItemView(this);
                this.appViews[i].bind(i < appCount ? apps.apps[i] : null);
                appGridView.addView(this.appViews[i]);
            }
        }

        appGridView.requestLayout();
    }

    /**
     * The old cards are replaced with one card per item, in order; a null or empty item list
     * leaves the container with only the grid.
     */
    public void setSuggestionViews(Suggestions suggestions) {
        if (suggestionViews != null) {
            for (SuggestionItemView view : suggestionViews) {
                suggestionsContainer.removeView(view);
            }

            suggestionViews = null;
        }

        if (suggestions != null && suggestions.items != null && suggestions.items.length > 0) {
            Suggestions.SuggestionInfo[] sgs = suggestions.items;
            suggestionViews = new SuggestionItemView[sgs.length];

            for (int i = 0; i < sgs.length; i++) {
                suggestionViews[i] = new SuggestionItemView(this);
                suggestionViews[i].bind(sgs[i]);
                suggestionsContainer.addView(suggestionViews[i]);
            }
        }

        suggestionsContainer.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the sizes are static, they are computed only on the first onCreate in the
        // process.
        if (appIconSize <= 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();

            appIconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, dm);
            padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
            spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
            topPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
        }

        // The column count is recomputed on each create from the full screen width divided by the
        // slot width (168 px at density 2).
        columnCount = getResources().getDisplayMetrics().widthPixels / (appIconSize + 2 * padding + 2 * spacing);

        setContentView(R.layout.qx_family_activity);

        suggestionsContainer = (LinearLayout)findViewById(R.id.ll_qx_family_container);

        appGridView = new AppGridView(this);
        // Index 0 places the app grid above every suggestion card added later.
        suggestionsContainer.addView(appGridView, 0);

        loadingView = (ProgressBar)findViewById(R.id.loading_view);
        loadingText = (TextView)findViewById(R.id.loading_text);
        errorText = (TextView)findViewById(R.id.error_text);


        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        ImageView backView = (ImageView)findViewById(R.id.iv_back_view);
        // The back button's pressed state shows the same image drawn at alpha 127.
        backView.setImageDrawable(
                FamilyDrawables.createPressedDrawable(this, R.drawable.qx_family_back_image, 128 - 1));

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadData();
    }
}
