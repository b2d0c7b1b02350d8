/*
 * One dock tab: an icon near the top, a title near the bottom, and a notice marker that is either
 * a count or a dot, anchored at three quarters of the width. The tab takes a quarter of the screen
 * width and a height from a dimension resource, and it ignores the parent's specs. onMeasure fills
 * the cached sizes and rects once, calling calcSizes, the measure helpers and the layout helpers
 * in that order. onLayout places children in those rects, and setNotice calls requestRemeasure so
 * a new count gets a fresh size.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;

/**
 * Layout class for an item of the dock bar
 */
public class DockBarItemView extends CustomLayoutView {

    private ImageView iconView;
    private TextView titleView;
    private TextView noticeNumView;
    private ImageView noticeDotView;

    private Rect iconRect;
    private Rect titleRect;
    private Rect noticeNumRect;
    private Rect noticeDotRect;

    /**
     * Read once from the default display's metrics in initSizes. Both the tab width and the dock's
     * width derive from it.
     */
    private int screenWidth;
    private int itemWidth;
    private int iconWidth;
    private int iconHeight;

    private int titleHeight;
    private int noticeTopPadding;
    private int noticeNumWidth;
    private int noticeNumHeight;
    private int noticeDotWidth;
    private int noticeDotHeight;

    private int titleBottomPadding;
    private int iconTop;

    public DockBarItemView(Context context) {
        this(context, null);
    }

    public DockBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void calcSizes() {
        // The tab is a quarter of the screen width, e.g. 1080 >> 2 = 270, so four tabs fill a row.
        measuredWidth = screenWidth >> 2;
        itemWidth = measuredWidth;
        iconWidth = (int) getResources().getDimension(R.dimen.size_42);
        iconHeight = iconWidth;
        // The title is measured at natural size only to learn its height; its width later becomes
        // the whole tab width.
        titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleHeight = titleView.getMeasuredHeight();

        // The height comes from a dimension resource, not from the children.
        measuredHeight = (int) getResources().getDimension(R.dimen.size_52);
    }

    private void measureIconAndTitle() {
        // for child views, measure their size per positions decided above
        iconView.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
        // The title spans the full tab width at its natural height.
        titleView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
    }

    private void measureNoticeNum() {
        noticeNumView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Captures the natural size of the current text. onMeasure then re-measures the view
        // exactly at this size, and setNotice leads back here when the text changes.
        noticeNumWidth = noticeNumView.getMeasuredWidth();
        noticeNumHeight = noticeNumView.getMeasuredHeight();
    }

    private void measureNoticeDot() {
        noticeDotView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        noticeDotWidth = noticeDotView.getMeasuredWidth();
        noticeDotHeight = noticeDotView.getMeasuredHeight();
    }

    private void layoutIconAndTitle() {
        iconRect.left = ((measuredWidth - iconWidth) >> 1);
        iconRect.right = iconRect.left + iconWidth;
        iconRect.top = iconTop;
        iconRect.bottom = iconRect.top + iconHeight;

        titleRect.left = 0;
        titleRect.right = itemWidth;
        titleRect.bottom = measuredHeight - titleBottomPadding;
        titleRect.top = titleRect.bottom - titleHeight;
    }

    private void layoutNoticeNum() {
        // The right edge sits at three quarters of the width, e.g. 270 - (270 >> 2) = 270 - 67 =
        // 203, so the badge lies right of the tab's center.
        noticeNumRect.right = measuredWidth - (measuredWidth >> 2);
        noticeNumRect.left = noticeNumRect.right - noticeNumWidth;
        noticeNumRect.top = noticeTopPadding;
        noticeNumRect.bottom = noticeTopPadding + noticeNumHeight;
    }

    private void layoutNoticeDot() {
        // The dot uses the same anchor as the count, so both occupy the same corner. setNotice
        // hides the dot whenever a count is shown.
        noticeDotRect.right = measuredWidth - (measuredWidth >> 2);
        noticeDotRect.left = noticeDotRect.right - noticeDotWidth;
        noticeDotRect.top = noticeTopPadding;
        noticeDotRect.bottom = noticeTopPadding + noticeDotHeight;
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_main_dock_bar_item_view, this);

        iconView = (ImageView) findViewById(R.id.dock_bar_item_image_view);
        titleView = (TextView) findViewById(R.id.dock_bar_item_text_view);
        noticeNumView = (TextView) findViewById(R.id.dock_bar_item_notice_num_view);
        noticeDotView = (ImageView) findViewById(R.id.dock_bar_item_notice_dot_view);

        // Uses the base class context, which is already set because the base constructor stores it
        // before calling this hook.
        setViewBackground(this);
    }

    @Override
    public void initSizes(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
    }

    @Override
    public void loadDimensions(Context context) {
        Resources resources = context.getResources();
        noticeTopPadding = (int) resources.getDimension(R.dimen.dock_item_notice_padding_top);
        titleBottomPadding = (int) resources.getDimension(R.dimen.padding_2);
        iconTop = (int) resources.getDimension(R.dimen.padding_5);
    }

    @Override
    public void createRects(Context context) {
        iconRect = new Rect();
        titleRect = new Rect();
        noticeNumRect = new Rect();
        noticeDotRect = new Rect();
    }

    public final int getNoticeNum() {
        String text = noticeNumView.getText().toString();
        // Parses the shown count, and empty text gives 0.
        return !TextUtils.isEmpty(text) ? Integer.parseInt(text) : 0;
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getViewHeight() {
        return measuredHeight;
    }

    public final int getViewWidth() {
        return measuredWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        iconView.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        noticeDotView.layout(noticeDotRect.left, noticeDotRect.top, noticeDotRect.right, noticeDotRect.bottom);
        noticeNumView.layout(noticeNumRect.left, noticeNumRect.top, noticeNumRect.right, noticeNumRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes and rects are computed once and reused until requestRemeasure zeroes the height.
        // calcSizes also resets the width.
        if (measuredWidth == 0 || measuredHeight == 0) {
            calcSizes();
            measureIconAndTitle();
            measureNoticeNum();
            measureNoticeDot();
            // Pins the count view to the natural size measured just before, so its measured size
            // matches its layout rect.
            noticeNumView.measure(MeasureSpec.makeMeasureSpec(noticeNumWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(noticeNumHeight, MeasureSpec.EXACTLY));
            layoutIconAndTitle();
            layoutNoticeNum();
            layoutNoticeDot();
        }
        // The incoming specs are ignored, and the tab always reports its own cached size.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public final void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public final void setIcon(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    public final void setNotice(int num) {
        // A count of zero or less hides the count view and leaves the dot's visibility unchanged.
        if (num > 0) {
            // The count is clamped to two digits, so 150 is shown as 99.
            if (num > 99) {
                num = 99;
            }
            noticeNumView.setVisibility(View.VISIBLE);
            noticeDotView.setVisibility(View.GONE);
            noticeNumView.setText(String.valueOf(num));
        } else {
            noticeNumView.setVisibility(View.GONE);
        }
        // New text can change the count's width, so the cached rects must be rebuilt.
        requestRemeasure();
    }

    public final void setNoticePointVisibility(boolean visible) {
        if (visible) {
            noticeDotView.setVisibility(View.VISIBLE);
        } else {
            noticeDotView.setVisibility(View.GONE);
        }
    }

    public final void setText(int resId) {
        titleView.setText(resId);
    }

    public final void setText(String text) {
        titleView.setText(text);
    }
}
