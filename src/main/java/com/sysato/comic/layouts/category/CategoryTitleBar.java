/*
 * Shows a horizontal row of text tabs, a search icon at the right edge and an animated indicator
 * under the selected tab. setTabData rebuilds the tab views, the indicator and the rectangles.
 * onMeasure then measures the tabs once and fills the rectangles through computeLayout, and
 * onLayout places each child in its rectangle. A tab click goes through selectTab, which slides
 * the indicator, updates the selected state and notifies the TabSelectListener. selectedPosition
 * is shared by layout, selection and setTabData, so it decides both where the indicator starts and
 * which newly built tab is marked selected.
 */
package com.sysato.comic.layouts.category;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.layouts.IconNoticeView;
import com.sysato.comic.models.channel.ChannelTabResult;

public class CategoryTitleBar extends CustomLayoutView {
    private int indicatorBottomMargin;
    private int tabPadding;
    private int indicatorWidth;
    private int indicatorHeight;
    private int tabSpacing;

    private IconNoticeView searchView;
    private TextView[] tabViews;
    private int[] tabWidths;
    private ImageView indicator;

    private int searchWidth;
    private int searchHeight;
    private int tabHeight;
    private int tabCount;
    private int selectedPosition;

    private Rect searchRect;
    private Rect[] tabRects;
    private Rect indicatorRect;

    private TabSelectListener itemClickListener;

    public CategoryTitleBar(Context context) {
        super(context);
    }

    public CategoryTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface TabSelectListener {
        void onTabSelected(int position);
    }

    /**
     * Returns the x at which the indicator must start so it is centred under tab i, clamping i
     * into range and returning 0 when there are no tabs. Because + binds tighter than >>, a tab
     * spanning 5..105 with indicatorWidth 20 gives (110 >> 1) - 10 = 45.
     */
    private int getTabCenterX(int i) {
        if(tabCount == 0) {
            return 0;
        }

        if(i < 0) {
            i = 0;
        } else if(i >= tabCount) {
            i = tabCount - 1;
        }

        return (tabRects[i].right + tabRects[i].left >> 1) - (indicatorWidth >> 1);
    }

    /**
     * Needs tabWidths from onMeasure and tabRects sized by createRects for the current tabCount;
     * calling it before either would index past the arrays.
     */
    private void computeLayout() {
        searchRect.right = measuredWidth;
        searchRect.left = measuredWidth - searchWidth;
        searchRect.top = (measuredHeight - searchHeight) >> 1;
        searchRect.bottom = searchRect.top + searchHeight;

        // Only the first tab is offset by tabSpacing; after that each tab's left edge is the
        // previous tab's right edge, so spacing between tabs comes from tabPadding inside each
        // TextView.
        int lastRight = tabSpacing;
        for(int i = 0; i < tabCount; i++) {
            tabRects[i].left = lastRight;
            tabRects[i].right = tabRects[i].left + tabWidths[i];
            tabRects[i].top = 0;
            tabRects[i].bottom = tabRects[i].top + tabHeight;
            lastRight = tabRects[i].right;
        }

        // The indicator is placed from selectedPosition, so a position set before measuring
        // decides where it first appears.
        indicatorRect.left = getTabCenterX(selectedPosition);
        indicatorRect.right = indicatorRect.left + indicatorWidth;
        indicatorRect.bottom = measuredHeight - indicatorBottomMargin;
        indicatorRect.top = indicatorRect.bottom - indicatorHeight;
    }

    private void selectTab(int position) {
        // Re-tapping the current tab neither animates nor calls the listener.
        if(position == selectedPosition) {
            return;
        }

        moveIndicatorTo(position);

        if(itemClickListener != null) {
            itemClickListener.onTabSelected(position);
        }
    }

    private void removeTabViews() {
        if(tabViews != null) {
            for(TextView tv: tabViews) {
                removeView(tv);
            }
        }

        removeView(indicator);
    }

    /**
     * The target x is in this bar's coordinates, while the current x is read in window
     * coordinates. The 300 ms animation shifts translationX by the difference between them.
     */
    private void moveIndicatorTo(int position) {
        int[] indicatorLocaInWindow = new int[2];
        indicator.getLocationInWindow(indicatorLocaInWindow);

        int tabCenterLeft = getTabCenterX(position);

        indicator.animate().translationXBy(tabCenterLeft - indicatorLocaInWindow[0]).setDuration(300).start();
        // The selected state and selectedPosition change at once, not when the animation ends.
        setItemSelected(position);
    }

    private void setItemSelected(int position) {
        // Out-of-range positions leave the current selection and selectedPosition untouched.
        if(position < 0 || position >= tabCount) {
            return;
        }

        for(TextView tv : tabViews) {
            tv.setSelected(false);
        }

        tabViews[position].setSelected(true);
        selectedPosition = position;
    }

    @Override
    public void initViews(Context context) {
        searchView = new IconNoticeView(context);
        searchView.setIconImage(R.drawable.ic_search_green);
        addView(searchView);
    }

    @Override
    public void initSizes(Context context) {
        indicatorWidth = (int) getResources().getDimension(R.dimen.channel_tab_indicator_width);
        indicatorHeight = (int) getResources().getDimension(R.dimen.channel_tab_indicator_height);
    }

    @Override
    public void loadDimensions(Context context) {
        indicatorBottomMargin = (int) getResources().getDimension(R.dimen.padding_10_size);
        tabPadding = (int) getResources().getDimension(R.dimen.padding_14_size);
        tabSpacing = (int) getResources().getDimension(R.dimen.padding_5_size);
    }

    @Override
    public void createRects(Context context) {
        searchRect = new Rect();
        indicatorRect = new Rect();

        // Sized from tabCount, so this must run again whenever tabCount changes, as setTabData
        // does.
        tabRects = new Rect[tabCount];
        for(int i = 0; i < tabCount; i++) {
            tabRects[i] = new Rect();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutInRect(searchView, searchRect);

        if(indicator != null) {
            layoutInRect(indicator, indicatorRect);
        }

        for(int i = 0; i < tabCount; i++) {
            layoutInRect(tabViews[i], tabRects[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring is done only while a cached size is zero; later passes reuse the stored size
        // and rectangles even if the specs change.
        if(measuredWidth == 0 || measuredHeight == 0) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // measure children at their natural size first
            measureWrapContent(searchView);
            searchWidth = searchView.getMeasuredWidth();
            searchHeight = searchView.getMeasuredHeight();

            tabWidths = new int[tabCount];
            for(int i = 0; i < tabCount; i++) {
                measureWrapContent(tabViews[i]);
                tabWidths[i] = tabViews[i].getMeasuredWidth();
            }

            // Tabs take the bar's full height, so the whole strip is clickable and the text is
            // centred by the gravity set in setTabData.
            tabHeight = measuredHeight;

            computeLayout();

            measureExactly(searchView, searchWidth, searchHeight);

            if(indicator != null) {
                measureExactly(indicator, indicatorWidth, indicatorHeight);
            }

            for(int i = 0; i < tabCount; i++) {
                measureExactly(tabViews[i], tabWidths[i], tabHeight);
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Only changes the stored index. After a remeasure the indicator follows it, and tab views
     * built by a later setTabData mark it selected; tabs that already exist keep their current
     * selected state.
     */
    public void setDefaultSelectedPosition(int position) {
        selectedPosition = position;
        requestRemeasure();
    }

    public void setItemCLickListener(TabSelectListener listener) {
        itemClickListener = listener;
    }

    public void setSearchClickListener(View.OnClickListener listener) {
        searchView.setOnClickListener(listener);
    }

    public void setTabData(ChannelTabResult.ChannelItem[] tabs) {
        // Old tabs and the old indicator are detached before the arrays are replaced, so repeated
        // calls do not stack children.
        removeTabViews();

        // A null array is treated like an empty one: no tabs, but an indicator is still created.
        tabCount = tabs == null ? 0 : tabs.length;
        tabViews = new TextView[tabCount];
        for(int i = 0; i < tabCount; i++) {
            tabViews[i] = new TextView(context);
            tabViews[i].setTextColor(getResources().getColorStateList(R.color.channel_tab_text_color_selector));
            tabViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.channel_tab_text_size));
            tabViews[i].setTypeface(FontLoader.loadTypeface(getContext()));
            setViewBackground(tabViews[i]);
            // The index stored as the tag is read back in onClick, so one listener pattern serves
            // every tab.
            tabViews[i].setTag(i);
            tabViews[i].setPadding(tabPadding, 0, tabPadding, 0);
            tabViews[i].setGravity(Gravity.CENTER);
            tabViews[i].setText(tabs[i].name);
            tabViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tabPosition = (int) v.getTag();
                    selectTab(tabPosition);
                }
            });

            if(i == selectedPosition) {
                tabViews[i].setSelected(true);
            }

            addView(tabViews[i]);
        }

        indicator = new ImageView(context);
        indicator.setImageResource(R.drawable.shape_channel_tab_indicator);
        indicator.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(indicator);

        // Rectangles are rebuilt for the new tabCount before the remeasure that fills them.
        createRects(context);
        requestRemeasure();
    }
}
