/*
 * Grid of up to six recommended comics, three per row and at most two rows. bindResults replaces
 * the children with one grid item per result and tags each item with its result. onMeasure sizes
 * the items from the screen width and the first item's natural height, then fills the rects, and
 * onLayout places each item in its rect. The width comes from the screen rather than the parent,
 * and sizes are recomputed on every pass.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.items.CartoonGridItemView;
import com.sysato.comic.models.ApiCartooncontentAlsoLikesResult;

/**
 * Grid of up to six CartoonGridItemView, three per row
 */
public class RecommendationView extends CustomLayoutView {

    private CartoonGridItemView[] items;
    /**
     * Always six rects, matching the cap in bindResults.
     */
    private Rect[] itemRects;

    private int horizontalGap;
    private int verticalGap;
    private int itemWidth;
    private int itemHeight;

    public RecommendationView(Context context) {
        this(context, null);
    }

    public RecommendationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void layoutItems() {
        // The three columns share the width left after two horizontal gaps, e.g. (1080 - 2 * 12) /
        // 3 = 352.
        itemWidth = (measuredWidth - (horizontalGap << 1)) / 3;
        if (items != null && items.length > 0) {
            // The first item is measured at column width with free height, and that height is then
            // applied to every item so rows line up.
            items[0].measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = items[0].getMeasuredHeight();
            for (CartoonGridItemView item : items) {
                measureExactly(item, itemWidth, itemHeight);
            }
        }
    }

    private void layoutRects() {
        if (items != null && items.length > 0) {
            int top = 0;
            for (int i = 0; i < items.length; i++) {
                // Column 0 starts at the left edge and column 1 follows it after one gap. Column 2
                // is right-aligned to the full width, so it absorbs the division remainder: with
                // the numbers above, the columns span 0..352, 364..716 and 728..1080.
                if (i % 3 == 0) {
                    itemRects[i].top = top;
                    itemRects[i].left = 0;
                    itemRects[i].right = itemRects[i].left + itemWidth;
                    itemRects[i].bottom = itemRects[i].top + itemHeight;
                } else if (i % 3 == 1) {
                    itemRects[i].top = top;
                    itemRects[i].left = itemRects[i - 1].right + horizontalGap;
                    itemRects[i].right = itemRects[i].left + itemWidth;
                    itemRects[i].bottom = itemRects[i].top + itemHeight;
                } else {
                    itemRects[i].top = top;
                    itemRects[i].right = measuredWidth;
                    itemRects[i].left = itemRects[i].right - itemWidth;
                    itemRects[i].bottom = itemRects[i].top + itemHeight;
                    // Only the third column moves the next row down, by one vertical gap below
                    // this row.
                    top = itemRects[i].bottom + verticalGap;
                }
            }
        }
    }

    @Override
    public void initViews(Context context) {

    }

    public void bindResults(ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult[] results,
                            OnClickListener clickListener) {
        // A null array leaves the current items untouched; otherwise only the first six results
        // are kept.
        if (results != null) {
            int len = Math.min(results.length, 6);
            // Existing items are dropped before the new ones are added, so old and new results are
            // never shown together.
            removeAllViews();
            items = new CartoonGridItemView[len];
            for (int i = 0; i < len; i++) {
                ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult item = results[i];
                CartoonGridItemView gridItemView = new CartoonGridItemView(context);
                gridItemView.setCover(item.imageUrl);
                gridItemView.setTitle(item.title);
                // The result is attached as the tag so the shared click listener can read it back
                // from the clicked view.
                gridItemView.setTag(item);
                gridItemView.setOnClickListener(clickListener);
                addView(gridItemView);
                items[i] = gridItemView;
            }
        }
    }

    @Override
    public void initSizes(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The grid takes the full screen width, set once here and never changed by measuring.
        measuredWidth = displayMetrics.widthPixels;
    }

    @Override
    public void loadDimensions(Context context) {
        horizontalGap = (int) getResources().getDimension(R.dimen.padding_6);
        verticalGap = (int) getResources().getDimension(R.dimen.padding_30);
    }

    @Override
    public void createRects(Context context) {
        itemRects = new Rect[6];
        for (int i = 0; i < 6; i++) {
            itemRects[i] = new Rect();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                layoutInRect(items[i], itemRects[i]);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        layoutItems();

        if (items != null && items.length > 0) {
            // Four to six items fill two rows plus one vertical gap, one to three items fill one
            // row, and no items give a height of 0.
            if (items.length > 3) {
                measuredHeight = itemHeight * 2 + verticalGap;
            } else {
                measuredHeight = itemHeight;
            }
        } else {
            measuredHeight = 0;
        }

        layoutRects();
        // The parent's specs are ignored.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
