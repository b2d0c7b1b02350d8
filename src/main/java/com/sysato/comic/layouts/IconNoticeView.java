/*
 * Builds a small icon button with a notice dot that setNotice shows or hides. initViews creates
 * both image views and createRects allocates their rects. onMeasure sizes the view to the icon and
 * fills both rects, and onLayout places each child in its rect, so createRects must have run
 * before the first measure. The dot's rect is recomputed on every measure, even while the dot is
 * hidden.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.mangadaily.comic.R;

public class IconNoticeView extends CustomLayoutView {

    private ImageView iconView;
    private ImageView noticeView;
    private int iconWidth;
    private int iconHeight;
    private int noticeWidth;
    private int noticeHeight;
    private Rect iconRect;
    private Rect noticeRect;

    public IconNoticeView(Context context) {
        super(context);
    }
    /**
     * Uses the borderless ripple attribute from API 21 on and the bounded one below it. The
     * attribute is resolved from the context's theme, and the typed array is recycled as soon as
     * the drawable has been read.
     */
    private void setBackGround(ImageView iconView){
        int[] attrs;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            attrs = new int[]{ android.R.attr.selectableItemBackgroundBorderless };
        }else{
            attrs = new int[]{android.R.attr.selectableItemBackground};

        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        Drawable selectableItemBackgroundBorderless = typedArray.getDrawable(0);
        typedArray.recycle();
        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT>=16){
            iconView.setBackground(selectableItemBackgroundBorderless);

        }else{
            iconView.setBackgroundDrawable(selectableItemBackgroundBorderless);
        }
    }
    @Override
    public void initViews(Context context) {
        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.ic_search_white);
        setBackGround(iconView);
        addView(iconView);
        noticeView = new ImageView(context);
        noticeView.setImageResource(R.drawable.notice_point);
        // Starts hidden; setNotice(true) reveals it.
        noticeView.setVisibility(View.GONE);
        addView(noticeView);
    }

    @Override
    public void initSizes(Context context) {
        
    }

    @Override
    public void loadDimensions(Context context) {
        
    }

    @Override
    public void createRects(Context context) {
        iconRect = new Rect();
        noticeRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInRect(iconView, iconRect);
        layoutInRect(noticeView, noticeRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureWrapContent(iconView);
        iconWidth = iconView.getMeasuredWidth();
        iconHeight = iconView.getMeasuredHeight();
        measureWrapContent(noticeView);
        noticeWidth = noticeView.getMeasuredWidth();
        noticeHeight = noticeView.getMeasuredHeight();

        // The view takes the icon's measured size alone; the dot adds nothing to it.
        measuredWidth = iconWidth;
        measuredHeight = iconHeight;

        iconRect.top = 0;
        iconRect.bottom = iconRect.top + iconHeight;
        iconRect.left = 0;
        iconRect.right = iconRect.left + iconWidth;

        // The dot sits one dot-width in from the icon's right edge and one dot-height down from
        // its top. For example, a 48x48 icon and an 8x8 dot give left 32, right 40, top 8 and
        // bottom 16.
        noticeRect.right = iconRect.right - noticeWidth;
        noticeRect.left = noticeRect.right - noticeWidth;
        noticeRect.top = iconRect.top + noticeHeight;
        noticeRect.bottom = noticeRect.top + noticeHeight;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setIconImage(int resId) {
        iconView.setImageResource(resId);
    }

    public void setNotice(boolean isNew) {
        if (isNew) {
            noticeView.setVisibility(View.VISIBLE);
        } else {
            noticeView.setVisibility(View.GONE);
        }
    }
}
