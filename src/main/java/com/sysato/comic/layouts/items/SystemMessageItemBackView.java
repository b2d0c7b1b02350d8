/*
 * Backing view for a system message row: a background view that fills the cell, with a delete
 * label centred on it. The width is a fixed dimension resource set in initSizes, and the height
 * comes from the parent's height spec. onMeasure computes both Rects once while either stored size
 * is zero, and onLayout applies them.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

/**
 * @Description: 系统消息列表背景view
 */

public class SystemMessageItemBackView extends CustomLayoutView
{
    private TextView deleteView;

    private int textWidth, textHeight;

    private Rect textRect, bgRect;

    private View bgView;

    public SystemMessageItemBackView(Context context)
    {
        super(context);
    }

    public SystemMessageItemBackView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void measureText()
    {
        deleteView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View
                .MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        textWidth = deleteView.getMeasuredWidth();
        textHeight = deleteView.getMeasuredHeight();
    }

    private void layoutText()
    {
        // Centres the label: a 200 by 120 cell and a 60 by 30 label give a left of 70 and a top of
        // 45.
        textRect.top = (measuredHeight - textHeight) / 2;
        textRect.bottom = textRect.top + textHeight;

        textRect.left = (measuredWidth - textWidth) / 2;
        textRect.right = textRect.left + textWidth;
    }

    private void layoutBg()
    {
        bgRect.top = 0;
        bgRect.bottom = measuredHeight;

        bgRect.left = 0;
        bgRect.right = measuredWidth;
    }

    @Override
    public void initViews(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.activity_system_message_item_back_view, this);

        deleteView = (TextView) findViewById(R.id.tv_person_setting_system_message_delete);
        bgView = findViewById(R.id.bg_view);
    }

    @Override
    public void initSizes(Context context)
    {
        measuredWidth = getResources().getDimensionPixelSize(R.dimen
                .ll_person_setting_system_message_delete_width);
    }

    @Override
    public void loadDimensions(Context context)
    {

    }

    @Override
    public void createRects(Context context)
    {
        textRect = new Rect();
        bgRect = new Rect();
    }

    public View getBgView()
    {
        return bgView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        deleteView.layout(textRect.left, textRect.top, textRect.right, textRect.bottom);
        bgView.layout(bgRect.left, bgRect.top, bgRect.right, bgRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Despite its name, this holds the spec's size, not its mode, and it becomes the row
        // height.
        int heightMode = MeasureSpec.getSize(heightMeasureSpec);
        // Runs until both sizes are non-zero, so a first pass with a zero height size is repeated
        // on the next measure.
        if (measuredWidth == 0 || measuredHeight == 0)
        {
            measuredHeight = heightMode;

            measureText();
            // Re-measures the label exactly at its natural width and the full row height.
            // layoutText still uses the natural textHeight read just before.
            deleteView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), View.MeasureSpec
                    .makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
            layoutText();
            layoutBg();
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
