/*
 * Shows a section title centered across the screen width, with an optional "more" link near the
 * right edge. setCategory sets the text, shows or hides the link and asks for a remeasure.
 * onMeasure computes both views' natural sizes and their rects only while measuredWidth or
 * measuredHeight is zero, then forces each view to its cached size, and onLayout places the views
 * by those rects.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.layouts.CustomLayoutView;

public class CategoryHeaderView extends CustomLayoutView {

    private TextView categoryTitleView;

    private TextView moreView;

    private Rect titleRect;

    private Rect moreRect;

    private int titleWidth;

    private int titleHeight;

    private int moreWidth;

    private int moreHeight;

    private int paddingLeft;

    private int paddingTop;

    private int paddingBottom;

    public CategoryHeaderView(Context context) {
        this(context, null);
    }

    public CategoryHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.home_category_item_view, this);
        categoryTitleView = (TextView) findViewById(R.id.home_item_category_title_view);
        moreView = (TextView) findViewById(R.id.home_item_more_categoty_view);
        categoryTitleView.setTypeface(FontLoader.loadTypeface(context));
        setBackgroundResource(R.drawable.list_item_selector);
    }

    /**
     * 设置类型
     * @param category 类别
     * @param linkUrl 链接
     * @param clickListener 单击监听
     */
    public void setCategory(String category, final String linkUrl, OnClickListener clickListener) {
        categoryTitleView.setText(category);
        // With no link the more view is hidden; otherwise its tag carries the link so the click
        // listener can read it from the clicked view.
        if(TextUtils.isEmpty(linkUrl)) {
            moreView.setVisibility(View.GONE);
        } else {
            moreView.setVisibility(View.VISIBLE);
            moreView.setTag(linkUrl);
            moreView.setOnClickListener(clickListener);
        }
        // Comes after the text and visibility changes; onMeasure reuses its cached sizes unless
        // measuredWidth or measuredHeight is zero.
        requestRemeasure();
    }

    @Override
    public void initSizes(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The header width is the display width in pixels, not the width offered by the parent's
        // measure spec.
        measuredWidth = metrics.widthPixels;
    }

    @Override
    public void loadDimensions(Context context) {
        Resources resources = context.getResources();
        // The (int) cast truncates any fractional pixel of these dimensions.
        paddingLeft = (int) resources.getDimension(R.dimen.home_cartoon_item_category_padding_left);
        paddingTop = (int) resources.getDimension(R.dimen.home_cartoon_item_category_padding_top);
        paddingBottom = (int) resources.getDimension(R.dimen.home_cartoon_item_category_padding_bottom);
    }

    @Override
    public void createRects(Context mContext) {
        titleRect = new Rect();
        moreRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInRect(categoryTitleView, titleRect);
        layoutInRect(moreView, moreRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measuredWidth is already set in initSizes, so in practice this block runs while
        // measuredHeight is still zero; after that, the cached sizes and rects are reused as they
        // are.
        if(measuredWidth == 0 || measuredHeight == 0) {
            measureWrapContent(categoryTitleView);
            titleWidth = categoryTitleView.getMeasuredWidth();
            titleHeight = categoryTitleView.getMeasuredHeight();

            measureWrapContent(moreView);
            moreWidth = moreView.getMeasuredWidth();
            moreHeight = moreView.getMeasuredHeight();

            // The height follows the title alone; the more view's height does not enter it.
            measuredHeight = titleHeight + paddingTop + paddingBottom;

            titleRect.top = paddingTop;
            titleRect.bottom = titleRect.top + titleHeight;
            // Centers the title: a width of 1080 and a title width of 200 give left 440 and right
            // 640.
            titleRect.left = (measuredWidth - titleWidth) / 2;
            titleRect.right = titleRect.left + titleWidth;

            // Centers the more view vertically on the title: a title height of 60 and a more
            // height of 40 put it 10 pixels below the title's top.
            moreRect.top = titleRect.top + (titleHeight - moreHeight) / 2;
            moreRect.bottom = moreRect.top + moreHeight;
            // Right-aligned, inset from the right edge by paddingLeft.
            moreRect.right = measuredWidth - paddingLeft;
            moreRect.left = moreRect.right - moreWidth;
        }
        measureExactly(categoryTitleView, titleWidth, titleHeight);
        measureExactly(moreView, moreWidth, moreHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
