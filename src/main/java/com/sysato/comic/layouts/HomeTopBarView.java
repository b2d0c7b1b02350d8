/*
 * Top bar for the home screen, with a sign-in icon at the left padding, a centered logo, a search
 * icon at the right padding and a one-pixel divider along the bottom. Children are created in code
 * in initViews, sized and positioned once in onMeasure, and placed from the cached rects in
 * onLayout. setBackGroundAlpha fades the white background and the divider together. It also
 * switches the icons and logo between two image sets at an alpha of 200.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mangadaily.comic.R;

/**
 * Home top bar: sign-in icon on the left, logo centered, search icon on the right, divider at the bottom
 */
public class HomeTopBarView extends CustomLayoutView {

    /**
     * Captured in initViews so that setBackGroundAlpha can later change the alpha of these same
     * drawables.
     */
    private Drawable backgroundDrawable;
    private Drawable dividerDrawable;

    private ImageView logoView;
    public IconNoticeView searchView;
    public IconNoticeView signInView;
    private View dividerView;

    private Rect logoRect;
    private Rect searchRect;
    private Rect signInRect;
    private Rect dividerRect;

    private int logoWidth;
    private int logoHeight;
    private int searchWidth;
    private int searchHeight;
    private int signInWidth;
    private int signInHeight;
    private int sidePadding;

    public HomeTopBarView(Context context) {
        this(context, null);
    }

    public HomeTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews(Context context) {
        // The background is set here, inside the constructor's hooks, so it already exists when
        // getBackground is read below.
        this.setBackgroundColor(Color.WHITE);
        logoView = new ImageView(context);
        logoView.setImageResource(R.drawable.home_logo_white);
        addView(logoView);

        searchView = new IconNoticeView(context);
        addView(searchView);

        signInView = new IconNoticeView(context);
        signInView.setIconImage(R.drawable.ic_sign_in_white);
        addView(signInView);

        dividerView = new View(context);
        dividerView.setBackgroundColor(getResources().getColor(R.color.grey_350_color));
        addView(dividerView);

        // Both drawables come from the setBackgroundColor calls above, so they are the color
        // backgrounds set there.
        backgroundDrawable = getBackground();
        dividerDrawable = dividerView.getBackground();
    }

    @Override
    public void initSizes(Context context) {

    }

    @Override
    public void loadDimensions(Context context) {
        sidePadding = (int) getResources().getDimension(R.dimen.padding_large);
    }

    @Override
    public void createRects(Context context) {
        logoRect = new Rect();
        searchRect = new Rect();
        signInRect = new Rect();
        dividerRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutInRect(logoView, logoRect);
        layoutInRect(searchView, searchRect);
        layoutInRect(signInView, signInRect);
        layoutInRect(dividerView, dividerRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The computation runs only while nothing is cached or after requestRemeasure has zeroed
        // the height.
        if (measuredWidth == 0 || measuredHeight == 0) {
            // decide measured dimensions
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Each child is measured at its natural size, and these sizes are reused on every
            // later pass.
            measureWrapContent(logoView);
            logoWidth = logoView.getMeasuredWidth();
            logoHeight = logoView.getMeasuredHeight();

            measureWrapContent(searchView);
            searchWidth = searchView.getMeasuredWidth();
            searchHeight = searchView.getMeasuredHeight();

            measureWrapContent(signInView);
            signInWidth = signInView.getMeasuredWidth();
            signInHeight = signInView.getMeasuredHeight();

            // The bar height is fixed by a dimension resource, independent of the children.
            measuredHeight = (int) getResources().getDimension(R.dimen.title_bar_height);
            // decide child ViewGroup positions
            logoRect.left = ((measuredWidth - logoWidth) >> 1);
            logoRect.right = logoRect.left + logoWidth;
            logoRect.top = ((measuredHeight - logoHeight) >> 1);
            logoRect.bottom = logoRect.top + logoHeight;

            // The search icon is right-aligned inside the side padding and centered vertically;
            // sign-in mirrors it on the left.
            searchRect.right = measuredWidth - sidePadding;
            searchRect.left = searchRect.right - searchWidth;
            searchRect.top = ((measuredHeight - searchHeight) >> 1);
            searchRect.bottom = searchRect.top + searchHeight;

            signInRect.left = sidePadding;
            signInRect.right = signInRect.left + signInWidth;
            signInRect.top = ((measuredHeight - signInHeight) >> 1);
            signInRect.bottom = signInRect.top + signInHeight;

            dividerRect.left = 0;
            dividerRect.right = measuredWidth;
            dividerRect.bottom = measuredHeight;
            // The divider is the bottom pixel row of the bar.
            dividerRect.top = dividerRect.bottom - 1;
        }
        // for child views, measure their size per positions decided above
        measureExactly(logoView, logoWidth, logoHeight);
        measureExactly(searchView, searchWidth, searchHeight);
        measureExactly(signInView, signInWidth, signInHeight);
        measureExactly(dividerView, measuredWidth, 1);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setBackGroundAlpha(int alpha) {
        // Drawable alpha runs from 0 (clear) to 255 (opaque), and the background and divider share
        // the value.
        backgroundDrawable.setAlpha(alpha);
        dividerDrawable.setAlpha(alpha);

        setBackgroundDrawable(backgroundDrawable);
        dividerView.setBackgroundDrawable(dividerDrawable);

        // Below 200 the white icons and logo are used. From 200 up, e.g. at 255, the green icons
        // and black logo are used.
        if (alpha < 200) {
            searchView.setIconImage(R.drawable.ic_search_white);
            signInView.setIconImage(R.drawable.ic_sign_in_white);
            logoView.setImageResource(R.drawable.home_logo_white);
        } else {
            searchView.setIconImage(R.drawable.ic_search_green);
            signInView.setIconImage(R.drawable.ic_sign_in_green);
            logoView.setImageResource(R.drawable.home_logo_black);
        }
    }
}
