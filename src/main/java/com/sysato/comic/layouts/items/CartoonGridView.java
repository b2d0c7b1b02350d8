/*
 * Lays out up to six cartoon cells as a grid as wide as the screen, with a chosen number of
 * columns. bindData hides the cells shown before, then fills and shows one cell per list entry and
 * records itemCount and columnCount. onMeasure derives one cell width from the screen width, takes
 * the cell height from the first cell, and fills itemRects, which onLayout then applies. initViews
 * and createRects both size their arrays to six, so a cell and its rect share an index.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.models.HomeListResult;

public class CartoonGridView extends CustomLayoutView {

    /**
     * Pool of six cells created once in initViews; bindData reuses them instead of creating views
     * on each bind.
     */
    public CartoonGridItemView[] cartoonItems;

    /**
     * Per-cell rects, filled in onMeasure and read in onLayout at the same index as cartoonItems.
     */
    protected Rect[] itemRects;

    private int columnCount;

    protected int itemWidth;
    protected int itemHeight;

    private int horizontalInterval;
    private int verticalInterval;

    /**
     * Number of cells bound by the last bindData call; every loop here stops at it, so cells past
     * it are neither measured nor laid out.
     */
    protected int itemCount;

    public CartoonGridView(Context context) {
        super(context);
    }

    private void bindItemSizes() {
        for(int i = 0; i < itemCount; i++){
            measureExactly(cartoonItems[i], itemWidth, itemHeight);
        }
    }

    /**
     * Row and column come from the index: with 3 columns, index 4 is row 1, column 1. The last
     * column is aligned to the right edge, so the remainder lost by integer division in itemWidth
     * goes into the gap before it. Width 1080, interval 20 and 3 columns give itemWidth 346, lefts
     * 0 and 366, and a last cell from 734 to 1080, a gap of 22.
     */
    private void layoutItemRects() {
        for(int i = 0; i < itemCount; i++){
            int row = i / columnCount;
            int column = i % columnCount;
            itemRects[i].top = row * (itemHeight + verticalInterval);
            itemRects[i].bottom = itemRects[i].top + itemHeight;
            if(column == columnCount - 1) {
                itemRects[i].right = measuredWidth;
                itemRects[i].left = itemRects[i].right - itemWidth;
            } else {
                itemRects[i].left = column * (itemWidth + horizontalInterval);
                itemRects[i].right = itemRects[i].left + itemWidth;
            }
        }
    }

    /**
     * Uses the itemCount of the previous bind, so it hides the cells that were shown last time.
     */
    private void hideItems() {
        for(int i = 0; i < itemCount; i++){
            cartoonItems[i].setVisibility(View.GONE);
        }
    }

    @Override
    public void initViews(Context context) {
        cartoonItems = new CartoonGridItemView[6];
        for(int i = 0; i < 6; i++){
            cartoonItems[i] = new CartoonGridItemView(context);
            addView(cartoonItems[i]);
        }
    }

    /**
     * 绑定漫画列表数据
     * @param cartoonList 漫画列表
     * @param columnCount 列数
     * @param clickListener 单击监听器
     */
    public void bindData(HomeListResult.HomeListCartoonData[] cartoonList, final int columnCount, OnClickListener clickListener) {
        // Must run before itemCount is reset, or the cells shown before would stay visible.
        hideItems();
        itemCount = 0;
        if(cartoonList != null && cartoonList.length > 0) {
            itemCount = cartoonList.length;
            this.columnCount = columnCount;
            for(int i = 0; i < itemCount; i++) {
                // Two-column grids get one cover ratio and every other column count gets the
                // other.
                if(this.columnCount == 2) {
                    cartoonItems[i].setCoverRadio(1.8205128f);
                } else {
                    cartoonItems[i].setCoverRadio(0.7368421f);
                }
                cartoonItems[i].setCover(cartoonList[i].imgUrl);
                cartoonItems[i].setTitle(cartoonList[i].title);
                // The tag holds the cell's data object, so the shared click listener can tell
                // which cartoon was tapped.
                cartoonItems[i].setTag(cartoonList[i]);
                cartoonItems[i].setOnClickListener(clickListener);
                cartoonItems[i].setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void initSizes(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The grid width is the display width in pixels, not the width offered by the parent's
        // measure spec.
        measuredWidth = metrics.widthPixels;
    }

    @Override
    public void loadDimensions(Context context) {
        horizontalInterval = context.getResources().getDimensionPixelSize(R.dimen.home_item_horizontal_interval);
        verticalInterval = context.getResources().getDimensionPixelSize(R.dimen.home_item_vertical_interval);
    }

    @Override
    public void createRects(Context context) {
        itemRects = new Rect[6];
        for(int i = 0; i < 6; i++) {
            itemRects[i] = new Rect();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for(int i = 0; i < itemCount; i++){
            layoutInRect(cartoonItems[i], itemRects[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With nothing bound, the grid collapses to zero height and no cell is measured.
        if(itemCount == 0) {
            measuredHeight = 0;
            setMeasuredDimension(measuredWidth, measuredHeight);
            return;
        }
        // columnCount must be positive here. It is set only by bindData together with a non-empty
        // list, so it is only used once items are bound.
        itemWidth = (measuredWidth - horizontalInterval * (columnCount - 1)) / columnCount;
        cartoonItems[0].measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemHeight = cartoonItems[0].getMeasuredHeight();
        // Rounds up so a partial last row counts: 5 cells in 2 columns give 3 rows and a height of
        // 3 * itemHeight + 2 * verticalInterval.
        int rowCount = (itemCount % columnCount == 0) ? itemCount / columnCount : itemCount / columnCount + 1;
        measuredHeight =  rowCount * itemHeight + (rowCount - 1) * verticalInterval;

        bindItemSizes();//bindItemSizes must under itemHeight measured in order to keep the height is equal as the first one
        layoutItemRects();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * 设置要显示漫画排行榜
     * @param showRank 是否显示漫画排行榜
     */
    public void setShowCartoonRank(boolean showRank) {
        if(showRank) {
            for(int i = 0; i < itemCount; i++) {
                // Passes the zero-based index and touches only bound cells, so this must be called
                // after bindData.
                cartoonItems[i].setItemRank(i);
            }
        } else {
            for(int i = 0; i < itemCount; i++) {
                cartoonItems[i].hideRank();
            }
        }
    }
}
