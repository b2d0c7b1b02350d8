/*
 * Stacks a category header above a cartoon grid, both as wide as the screen, to form one section
 * of the home list. bindData passes a section's title, link and cartoon list to the two children,
 * or hides the section when there is no data. onMeasure measures both children, places the grid
 * right below the header and sums their heights.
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

public class HomeSectionView extends CustomLayoutView {

    public CategoryHeaderView categoryView;

    public CartoonGridView cartoonGrid;

    private int categoryWidth;

    private int categoryHeight;

    private int gridHeight;

    private Rect categoryRect;

    private Rect gridRect;

    public HomeSectionView(Context context) {
        super(context);
    }

    private void measureGrid() {
        // Reads the size the grid computed for itself in its own onMeasure.
        gridHeight = cartoonGrid.getMeasuredHeight();
    }

    private void layoutGridRect() {
        // The grid starts where the header ends, so layoutCategoryRect must run first.
        gridRect.top = categoryRect.bottom;
        gridRect.bottom = gridRect.top + gridHeight;
        gridRect.left = 0;
        gridRect.right = measuredWidth;
    }

    private void measureCategory() {
        categoryWidth = categoryView.getMeasuredWidth();
        categoryHeight = categoryView.getMeasuredHeight();
    }

    private void layoutCategoryRect() {
        categoryRect.top = 0;
        categoryRect.bottom = categoryHeight;
        categoryRect.left = 0;
        categoryRect.right = measuredWidth;
    }

    @Override
    public void initViews(Context context) {
        categoryView = new CategoryHeaderView(context);
        cartoonGrid = new CartoonGridView(context);
        addView(categoryView);
        addView(cartoonGrid);
        setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * 设置数据
     * @param result 结果
     * @param clickListener 单击事件监听
     * @param moreClickListener 更多单击事件监听
     */
    public void bindData(final HomeListResult.HomeListData result, OnClickListener clickListener, OnClickListener moreClickListener) {
        // A null result hides the whole section with GONE and leaves the children's old data in
        // place.
        if(result != null) {
            setVisibility(View.VISIBLE);
            categoryView.setCategory(result.title, result.moreLink, moreClickListener);
            // listNum is passed as the grid's column count.
            cartoonGrid.bindData(result.cartoonData, result.listNum, clickListener);
            boolean isRankingOff = result.isRankingOff();
            // Ranks are set after the grid is bound, because setShowCartoonRank only touches the
            // cells counted by that bind.
            cartoonGrid.setShowCartoonRank(!isRankingOff);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void initSizes(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The section width is the display width in pixels, the same width both children take.
        measuredWidth = metrics.widthPixels;
    }

    @Override
    public void loadDimensions(Context context) {
    }

    @Override
    public void createRects(Context mContext) {
        categoryRect = new Rect();
        gridRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInRect(categoryView, categoryRect);
        layoutInRect(cartoonGrid, gridRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unlike its children, this view recomputes on every pass, using whatever sizes the
        // children report.
        measureWrapContent(categoryView);
        measureWrapContent(cartoonGrid);
        measureCategory();
        layoutCategoryRect();
        measureGrid();
        layoutGridRect();
        // A 90-pixel header over a 600-pixel grid gives a 690-pixel section.
        measuredHeight = categoryHeight + gridHeight;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
