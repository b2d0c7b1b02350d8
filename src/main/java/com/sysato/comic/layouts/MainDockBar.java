/*
 * Bottom dock bar holding four tabs side by side, under a one-pixel divider line at the top. The
 * tabs are built, labelled and given icons in initViews. onMeasure measures the tabs and takes the
 * bar width from the home tab's screen width and the column size from that tab's own size. It then
 * fills one rect per tab and one for the divider, and onLayout places the children in those rects.
 * Unlike the cached views, it recomputes everything on every measure pass.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mangadaily.comic.R;

/**
 * Composited view composing four DockBarItemView and a divider
 */
public class MainDockBar extends CustomLayoutView {

    /**
     * The divider is added as the first child, so the tabs added after it are drawn above it where
     * they overlap.
     */
    private ImageView dividerView;

    private DockBarItemView homeDock;
    private DockBarItemView categoryDock;
    private DockBarItemView bookcaseDock;
    private DockBarItemView personDock;

    private Rect dividerRect;
    /**
     * Holds one rect per tab, in the order home, category, bookcase, person.
     */
    private Rect[] itemRects;

    private int itemHeight;
    private int itemWidth;
    private int dividerHeight;
    private int dividerWidth;

    public MainDockBar(Context context) {
        this(context, null);
    }

    public MainDockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    private void assignIds() {
        // Generated ids are used only above Jelly Bean MR1, with fixed resource ids otherwise, so
        // each tab gets its own id either way.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            homeDock.setId(View.generateViewId());
            categoryDock.setId(View.generateViewId());
            bookcaseDock.setId(View.generateViewId());
            personDock.setId(View.generateViewId());
        } else {
            homeDock.setId(R.id.home_dock_bar_id);
            categoryDock.setId(R.id.category_dock_bar_id);
            bookcaseDock.setId(R.id.bookcase_dock_bar_id);
            personDock.setId(R.id.person_dock_bar_id);
        }
    }

    private void setLabels() {
        homeDock.setText(R.string.home_text);
        categoryDock.setText(R.string.category_text);
        bookcaseDock.setText(R.string.bookcase_text);
        personDock.setText(R.string.person_text);
    }

    private void measureItems() {
        // Each tab ignores the specs and sizes itself from the screen width, so UNSPECIFIED is
        // enough here.
        homeDock.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        categoryDock.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        bookcaseDock.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        personDock.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private void layoutItemRects() {
        for (int i = 0; i < 4; i++) {
            // Tabs are laid edge to edge: with 270 px columns the lefts are 0, 270, 540 and 810. A
            // screen width not divisible by four leaves the remainder uncovered at the right, e.g.
            // 1 px for 1081.
            itemRects[i].left = i * itemWidth;
            itemRects[i].right = itemRects[i].left + itemWidth;
            itemRects[i].top = 0;
            itemRects[i].bottom = itemHeight;
        }
    }

    private void addDividerView(Context context) {
        dividerView = new ImageView(context);
        dividerView.setBackgroundColor(getResources().getColor(R.color.dock_bar_line_color));
        addView(dividerView);
    }

    private void computeDividerSize() {
        dividerWidth = measuredWidth;
        // The divider is a one-pixel line spanning the full bar width.
        dividerHeight = 1;
    }

    private void layoutDivider() {
        dividerRect.left = 0;
        dividerRect.right = dividerWidth;
        dividerRect.top = 0;
        dividerRect.bottom = dividerHeight;
    }

    private void setItemIcons() {
        homeDock.setIcon(R.drawable.dock_bar_home_selector);
        categoryDock.setIcon(R.drawable.dock_bar_category_selector);
        bookcaseDock.setIcon(R.drawable.dock_bar_bookcase_selector);
        personDock.setIcon(R.drawable.dock_bar_person_selector);
    }

    @Override
    public void initViews(Context context) {
        homeDock = new DockBarItemView(context);
        categoryDock = new DockBarItemView(context);
        bookcaseDock = new DockBarItemView(context);
        personDock = new DockBarItemView(context);

        // The divider is added before the tabs so that it becomes child 0 (see dividerView).
        addDividerView(context);
        assignIds();
        setLabels();
        setItemIcons();

        addView(homeDock);
        addView(categoryDock);
        addView(bookcaseDock);
        addView(personDock);
    }

    @Override
    public void initSizes(Context context) {

    }

    @Override
    public void loadDimensions(Context context) {

    }

    @Override
    public void createRects(Context context) {
        itemRects = new Rect[4];
        for (int i = 0; i < 4; i++) {
            itemRects[i] = new Rect();
        }
        dividerRect = new Rect();
    }

    public final DockBarItemView getBookcaseDock() {
        return bookcaseDock;
    }

    public final DockBarItemView getCategoryDock() {
        return categoryDock;
    }

    public final DockBarItemView getHomeDock() {
        return homeDock;
    }

    public final DockBarItemView getPersonDock() {
        return personDock;
    }

    /**
     * Returns the first selected tab in the order home, category, bookcase. When none of those is
     * selected it returns personDock, whether or not that tab is selected.
     */
    public View getSelectedView() {
        return homeDock.isSelected() ? homeDock :
                categoryDock.isSelected() ? categoryDock :
                        bookcaseDock.isSelected() ? bookcaseDock : personDock;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        homeDock.layout(itemRects[0].left, itemRects[0].top, itemRects[0].right, itemRects[0].bottom);
        categoryDock.layout(itemRects[1].left, itemRects[1].top, itemRects[1].right, itemRects[1].bottom);
        bookcaseDock.layout(itemRects[2].left, itemRects[2].top, itemRects[2].right, itemRects[2].bottom);
        personDock.layout(itemRects[3].left, itemRects[3].top, itemRects[3].right, itemRects[3].bottom);
        dividerView.layout(dividerRect.left, dividerRect.top, dividerRect.right, dividerRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureItems();
        // All four tabs share the same sizes, so the home tab stands for them: the bar spans the
        // screen width and is as tall as one tab.
        measuredWidth = homeDock.getScreenWidth();
        measuredHeight = homeDock.getViewHeight();
        itemWidth = homeDock.getViewWidth();
        itemHeight = measuredHeight;
        layoutItemRects();
        computeDividerSize();
        // The divider is measured exactly on each pass so its size matches its rect.
        dividerView.measure(MeasureSpec.makeMeasureSpec(dividerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dividerHeight, MeasureSpec.EXACTLY));
        layoutDivider();
        // The parent's specs are ignored, and the bar always reports its own size.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public final void setOnItemClick(View.OnClickListener onItemClick) {
        // The same listener receives clicks from all four tabs.
        homeDock.setOnClickListener(onItemClick);
        categoryDock.setOnClickListener(onItemClick);
        bookcaseDock.setOnClickListener(onItemClick);
        personDock.setOnClickListener(onItemClick);
    }
}
