/*
 * Lays out a grid cell with an icon centred at the top, a label centred beneath it, and three
 * badge children near the icon's top-right corner: a notice text, a background notice text and a
 * point image. initSizes sets the cell width to a quarter of the screen width. onMeasure re-reads
 * every child size and recomputes every Rect on each pass, and onLayout then copies the Rects onto
 * the children. Text set through setNoticeNumText or setBgNoticeNumText is therefore sized on the
 * next measure pass.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class PersonHeadFunctionItemView extends CustomLayoutView
{
    private ImageView iconView;
    private int iconWidth, iconHeight;
    private Rect iconRect;

    private TextView textView;
    private int textWidth, textHeight;
    private Rect textRect;

    private TextView noticeView;
    private int noticeMarginTop, noticeMarginRight, noticeWidth, noticeHeight, noticeOffsetRight;
    private Rect noticeRect;

    private TextView bgNoticeView;
    private int bgNoticeWidth, bgNoticeHeight;
    private Rect bgNoticeRect;

    private ImageView pointNoticeView;
    private int pointWidth, pointHeight;
    private Rect pointRect;

    private int coverPaddingTop;
    private int namePaddingTop, namePaddingBottom;

    public PersonHeadFunctionItemView(Context context)
    {
        this(context, null);
    }

    public PersonHeadFunctionItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundResource(R.drawable.list_item_selector);
    }

    /**
     * Uses the icon drawable's intrinsic size, so iconView must hold a drawable whenever this view
     * is measured.
     */
    private void loadIconSize()
    {
        Drawable d = iconView.getDrawable();
        iconWidth = d.getIntrinsicWidth();
        iconHeight = d.getIntrinsicHeight();
    }

    private void measureNotice()
    {
        noticeView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View
                .MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        noticeWidth = noticeView.getMeasuredWidth();
        noticeHeight = noticeView.getMeasuredHeight();
    }

    private void measureBgNotice()
    {
        bgNoticeView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View
                .MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bgNoticeWidth = bgNoticeView.getMeasuredWidth();
        bgNoticeHeight = bgNoticeView.getMeasuredHeight();
    }

    private void loadPointSize()
    {
        Drawable d = pointNoticeView.getDrawable();
        pointWidth = d.getIntrinsicWidth();
        pointHeight = d.getIntrinsicHeight();
    }

    private void measureText()
    {
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View
                .MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        textHeight = textView.getMeasuredHeight();
        textWidth = textView.getMeasuredWidth();
    }

    /**
     * Centred horizontally: a 270 px cell and a 96 px icon give a left of (270 - 96) >> 1 = 87.
     */
    private void layoutIcon()
    {
        iconRect.top = coverPaddingTop;
        iconRect.bottom = iconRect.top + iconHeight;

        iconRect.left = (measuredWidth - iconWidth) >> 1;
        iconRect.right = iconRect.left + iconWidth;
    }

    /**
     * Depends on iconRect, so layoutIcon runs first. The label sits namePaddingTop below the icon
     * and is centred in the cell width.
     */
    private void layoutText()
    {
        textRect.top = iconRect.bottom + namePaddingTop;
        textRect.bottom = textRect.top + textHeight;
        textRect.left = (measuredWidth - textWidth) >> 1;
        textRect.right = textRect.left + textWidth;
    }

    /**
     * The top offset from the icon is half of iconWidth minus noticeWidth. The right inset is half
     * of iconWidth minus noticeHeight, plus noticeOffsetRight. With a 96 px icon, a 30 by 20
     * notice and a 4 px offset, the top sits 33 px below the icon top and the right edge 42 px
     * left of the icon's right edge.
     */
    private void layoutNotice()
    {
        noticeRect.top = iconRect.top + (iconWidth - noticeWidth) / 2;
        noticeRect.bottom = noticeRect.top + noticeHeight;

        noticeRect.right = iconRect.right - (iconWidth - noticeHeight) / 2 - noticeOffsetRight;
        noticeRect.left = noticeRect.right - noticeWidth;
    }

    /**
     * Anchored by its right and top edges. It reaches two noticeMarginRight past the icon's right
     * edge and rises noticeMarginTop above the icon, so it can extend outside the icon's box.
     */
    private void layoutBgNotice()
    {
        bgNoticeRect.right = iconRect.right + noticeMarginRight * 2;
        bgNoticeRect.top = iconRect.top - noticeMarginTop;
        bgNoticeRect.bottom = bgNoticeRect.top + bgNoticeHeight;
        bgNoticeRect.left = bgNoticeRect.right - bgNoticeWidth;
    }

    /**
     * Shares the background notice's top edge but overhangs the icon's right edge by one
     * noticeMarginRight instead of two.
     */
    private void layoutPoint()
    {
        pointRect.right = iconRect.right + noticeMarginRight;
        pointRect.top = iconRect.top - noticeMarginTop;
        pointRect.bottom = pointRect.top + pointHeight;
        pointRect.left = pointRect.right - pointWidth;
    }

    @Override
    public void initViews(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.activity_person_head_function_item_view, this);
        iconView = (ImageView) findViewById(R.id.person_head_function_item_icon_view);
        textView = (TextView) findViewById(R.id.person_head_function_item_text_view);
        noticeView = (TextView) findViewById(R.id.person_head_function_item_notice_view);
        bgNoticeView = (TextView) findViewById(R.id.person_head_function_item_bg_notice_view);
        pointNoticeView = (ImageView) findViewById(R.id.person_head_function_item_point_notice_view);
    }

    @Override
    public void initSizes(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // A quarter of the display width, so four cells span the screen. The parent's measure spec
        // plays no part.
        measuredWidth = outMetrics.widthPixels / 4;
    }

    @Override
    public void loadDimensions(Context context)
    {
        Resources resource = context.getResources();
        coverPaddingTop = (int) resource.getDimension(R.dimen.person_function_head_cover_padding_top);
        namePaddingTop = (int) resource.getDimension(R.dimen.person_function_head_name_padding_top);
        namePaddingBottom = (int) resource.getDimension(R.dimen.person_function_head_name_padding_bottom);
        noticeMarginTop = (int) resource.getDimension(R.dimen.person_function_head_notice_padding_top);
        noticeMarginRight = (int) resource.getDimension(R.dimen.person_function_head_notice_padding_right);
        noticeOffsetRight = (int) resource.getDimension(R.dimen.person_function_head_notice_offset_right);
    }

    @Override
    public void createRects(Context context)
    {
        iconRect = new Rect();
        textRect = new Rect();
        noticeRect = new Rect();
        bgNoticeRect = new Rect();
        pointRect = new Rect();
    }

    public final ImageView getCoverView()
    {
        return iconView;
    }

    public final TextView getNameView()
    {
        return textView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        iconView.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
        textView.layout(textRect.left, textRect.top, textRect.right, textRect.bottom);
        noticeView.layout(noticeRect.left, noticeRect.top, noticeRect.right, noticeRect.bottom);
        bgNoticeView.layout(bgNoticeRect.left, bgNoticeRect.top, bgNoticeRect.right, bgNoticeRect.bottom);
        layoutInRect(pointNoticeView, pointRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored. All sizes are read before any layout helper because the
        // helpers use them, and layoutIcon must come before the others since the text and badges
        // are placed from iconRect.
        loadIconSize();
        measureText();
        measureNotice();
        measureBgNotice();
        loadPointSize();
        // The height stacks the icon, the label and the padding above the icon and around the
        // label, for example 16 + 8 + 8 + 96 + 40 = 168. The badges are not counted, since they
        // sit over the icon.
        measuredHeight = coverPaddingTop + namePaddingTop + namePaddingBottom + iconHeight + textHeight;

        layoutIcon();
        layoutText();
        layoutNotice();
        layoutBgNotice();
        layoutPoint();
        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

	/**
	 * Sets the text as given. measureBgNotice picks up its new width on the next measure pass.
	 */
	public final void setBgNoticeNumText(String num)
	{
		bgNoticeView.setText(num);
	}

	public final void setNoticeNumText(String num)
	{
		noticeView.setText(num);
	}
}
