/*
 * Wraps a CartoonItemView as a full-width row and adds a selection image pinned to its right edge,
 * centered vertically. select and deselect toggle that image's visibility and play the right_in or
 * right_out animation, but only when the selected flag actually changes. setItemSelected only
 * swaps the image between the selected and unselected drawables. onMeasure computes sizes and
 * rects only while measuredWidth or measuredHeight is zero, and later passes reuse them.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class BookcaseItemView extends CustomLayoutView {
    /**
     * Loaded lazily on first use, then reused for every later select or deselect.
     */
    private Animation showAnimation;
    private Animation hideAnimation;
    private CartoonItemView cartoonView;
    private ImageView selectImage;

    private int selectWidth;
    private int selectHeight;
    private int cartoonWidth;
    private int cartoonHeight;

    private Rect selectRect;
    private Rect cartoonRect;

    /**
     * Guards select and deselect, so a repeated call in the same direction does nothing and plays
     * no animation.
     */
    private boolean selected = false;

    public BookcaseItemView(Context context) {
        super(context);
    }

    private void playHideAnimation() {
        if (hideAnimation == null) {
            hideAnimation = AnimationUtils.loadAnimation(context, R.anim.right_out);
        }
        selectImage.startAnimation(hideAnimation);
    }

    private void playShowAnimation() {
        if (showAnimation == null) {
            showAnimation = AnimationUtils.loadAnimation(context, R.anim.right_in);
        }
        selectImage.startAnimation(showAnimation);
    }

    @Override
    public void initViews(Context context) {
        setBackgroundResource(R.drawable.list_item_selector);
        cartoonView = new CartoonItemView(context);
        addView(cartoonView);

        selectImage = new ImageView(context);
        selectImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        selectImage.setImageResource(R.drawable.bookcase_item_unselect);
        // Starts hidden, and select makes it visible.
        selectImage.setVisibility(View.GONE);
        addView(selectImage);
    }

    public void select() {
        if (!selected) {
            selected = true;
            selectImage.setVisibility(VISIBLE);
            playShowAnimation();
        }
    }

    @Override
    public void initSizes(Context context) {
        // Row width is the display's pixel width, not the width the parent offers, and onMeasure
        // never reads widthMeasureSpec.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        measuredWidth = metrics.widthPixels;
    }

    public void deselect() {
        if (selected) {
            selected = false;
            selectImage.setVisibility(View.GONE);
            playHideAnimation();
        }
    }

    @Override
    public void loadDimensions(Context context) {
    }

    @Override
    public void createRects(Context context) {
        selectRect = new Rect();
        cartoonRect = new Rect();
    }

    public CartoonItemView getCartoonItemView() {
        return cartoonView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInRect(cartoonView, cartoonRect);
        layoutInRect(selectImage, selectRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measuredWidth == 0 || measuredHeight == 0) {
            // 选择框的尺寸
            measureWrapContent(selectImage);
            selectWidth = selectImage.getMeasuredWidth();
            selectHeight = selectImage.getMeasuredHeight();

            // cartoon的尺寸
            cartoonWidth = measuredWidth;
            // The cartoon row gets the full width exactly and an unspecified height, so it reports
            // its own natural height, which then becomes this row's height.
            cartoonView.measure(MeasureSpec.makeMeasureSpec(cartoonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cartoonHeight = cartoonView.getMeasuredHeight();
            measuredHeight = cartoonHeight;

            // cartoon
            cartoonRect.top = 0;
            cartoonRect.left = 0;
            cartoonRect.right = cartoonRect.left + cartoonWidth;
            cartoonRect.bottom = cartoonRect.top + cartoonHeight;

            // select
            selectRect.right = measuredWidth;
            // Right-aligned: for example, width 1080 and a 60 px wide image give left 1020 and
            // right 1080.
            selectRect.left = selectRect.right - selectWidth;
            // Centers vertically by halving the spare height: a 200 px row and a 60 px image give
            // top (200 - 60) >> 1 = 70.
            selectRect.top = (measuredHeight - selectHeight) >> 1;
            selectRect.bottom = selectRect.top + selectHeight;
        }

        // Runs on every pass and re-applies the cached sizes to both children, even when the block
        // above is skipped.
        measureExactly(cartoonView, cartoonWidth, cartoonHeight);
        measureExactly(selectImage, selectWidth, selectHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Only changes the picture; visibility and the flag used by select and deselect are left
     * untouched.
     */
    public void setItemSelected(boolean isSelected) {
        if (isSelected) {
            selectImage.setImageResource(R.drawable.bookcase_item_selected);
        } else {
            selectImage.setImageResource(R.drawable.bookcase_item_unselect);
        }
    }
}
