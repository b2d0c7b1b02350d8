/*
 * Draws the daily reward panel: a background with a close button near its top-left corner and
 * seven DailyRewardItemView cells at fixed fractional positions. onMeasure fixes the panel size
 * from the available width, measures the close button and the first cell, and gives every cell
 * that size. It then calls layoutDays to compute all rects, which onLayout applies. setClaimedDays
 * fills each cell's day, reward and look.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class DailyRewardView extends CustomLayoutView {

    // Centre of each day item, as a fraction of the view's width and height
    private static final float[] dayFactorsX = new float[] {0.110367894f, 0.53511703f, 0.88795984f, 0.47658864f, 0.13879599f, 0.4882943f, 0.8411371f};
    private static final float[] dayFactorsY = new float[] {0.23479319f, 0.20681265f, 0.34671533f, 0.46107057f, 0.6143552f, 0.7287105f, 0.68613136f};

    private ImageView closeView;
    private DailyRewardItemView[] dayItems;
    private int itemWidth;
    private int itemHeight;
    private int closeWidth;
    private int closeHeight;
    private Rect closeRect;
    private Rect[] dayRects;
    private int sidePadding;
    private int closeTopMargin;
    private int closeLeftMargin;

    public DailyRewardView(Context context) {
        super(context);
    }

    private void layoutDays() {
        closeRect.top = closeTopMargin;
        closeRect.bottom = closeRect.top + closeHeight;
        closeRect.left = closeLeftMargin;
        closeRect.right = closeRect.left + closeWidth;

        // Each cell is centred on its fractional point. For example, width 1038 and a 100-wide
        // cell put day 1's left edge at (int)(1038 * 0.110367894) - 50 = 114 - 50 = 64.
        for(int index = 0; index < 7; index += 1) {
            dayRects[index].top = (int)(measuredHeight * dayFactorsY[index]) - itemHeight / 2;
            dayRects[index].bottom = dayRects[index].top + itemHeight;
            dayRects[index].left = (int)(measuredWidth * dayFactorsX[index]) - itemWidth / 2;
            dayRects[index].right = dayRects[index].left + itemWidth;
        }
    }

    /**
     * Cells always get days 1 to 7 and a reward equal to their day number. The first days cells
     * take look 0 and the rest take look 2, so zero or a negative count gives all look 2, and 7 or
     * more gives all look 0.
     */
    public void setClaimedDays(int days) {
        for(int index = 0; index < 7; index += 1) {
            dayItems[index].setItemDayIndex(index + 1);
            dayItems[index].setItemReward(index + 1);
            if(index < days)
                dayItems[index].setRewardImageState(0);
            else
                dayItems[index].setRewardImageState(2);
        }
    }

    @Override
    public void initViews(Context context) {
        setBackgroundResource(R.drawable.ic_daily_reward_bg);

        closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.ic_daily_reward_close);
        closeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setViewBackground(closeView);
        addView(closeView);

        dayItems = new DailyRewardItemView[7];
        for(int index = 0; index < 7; index += 1) {
            dayItems[index] = new DailyRewardItemView(context);
            addView(dayItems[index]);
        }
    }

    @Override
    public void initSizes(Context context) {

    }

    @Override
    public void loadDimensions(Context context) {
        sidePadding = (int)getResources().getDimension(R.dimen.padding_7_dp);
        closeTopMargin = (int)getResources().getDimension(R.dimen.padding_12_size);
        closeLeftMargin = (int)getResources().getDimension(R.dimen.padding_29_size);
    }

    @Override
    public void createRects(Context context) {
        closeRect = new Rect();
        dayRects = new Rect[7];
        for(int index = 0; index < 7; index += 1)
            dayRects[index] = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInRect(closeView, closeRect);
        for(int index = 0; index < 7; index += 1) {
            layoutInRect(dayItems[index], dayRects[index]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The panel is inset by sidePadding on both sides. For example, a 1080 spec with
        // sidePadding 21 gives width 1038 and height (int)(1038 / 0.72749394) = 1426.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - (sidePadding << 1);
        // Height follows the background's width-to-height ratio
        measuredHeight = (int)(measuredWidth / 0.72749394f);

        measureWrapContent(closeView);
        closeWidth = closeView.getMeasuredWidth();
        closeHeight = closeView.getMeasuredHeight();

        // Only the first cell is measured to its content; all seven are then forced to that size.
        measureWrapContent(dayItems[0]);
        itemWidth = dayItems[0].getMeasuredWidth();
        itemHeight = dayItems[0].getMeasuredHeight();

        for(int index = 0; index < 7; index += 1) {
            measureExactly(dayItems[index], itemWidth, itemHeight);
        }
        // layoutDays needs the final panel, close and cell sizes, so it runs only after they are
        // measured.
        layoutDays();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }
}
