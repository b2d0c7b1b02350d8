/*
 * Builds a dialog body with a title, a list of tappable text items added at run time and a cancel
 * button, over a background image, and sizes and places each child by hand. The overridden setup
 * hooks find the inflated views, read the margin, padding and button dimensions and create empty
 * rects. onMeasure fills the sizes and rects in one pass, and onLayout puts each child into its
 * rect. Callers add items and set the title, cancel text and listener on the views found in
 * initViews, so those calls need initViews to have run.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class ListDialogView extends CustomLayoutView
{

    private ImageView background;
    private TextView titleView;
    private LinearLayout listView;
    private TextView cancelView;
    private int width;
    private int height;
    private int titleWidth;
    private int titleHeight;
    private int listWidth;
    private int listHeight;
    private int cancelWidth;
    private int cancelHeight;
    private int marginLeft;
    private int padding;
    private int minButtonWidth;
    private Rect backgroundRect;
    private Rect titleRect;
    private Rect listRect;
    private Rect cancelRect;

    public ListDialogView(Context context)
    {
        this(context, null);
    }

    public ListDialogView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void addItem(int titleRes, OnClickListener listener)
    {
        // Inflating with listView as the parent but not attaching gives the item the
        // LinearLayout's layout params; the addView call then appends it below earlier items.
        // listView is null until initViews has run.
        TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.dialog_list_item_layout, listView, false);
        item.setText(titleRes);
        item.setOnClickListener(listener);
        listView.addView(item);
    }

    @Override
    public void initViews(Context context)
    {
        setBackgroundColor(Color.WHITE);
        LayoutInflater.from(context).inflate(R.layout.dialog_list_layout, this);
        background = (ImageView) findViewById(R.id.confirm_bg_view);
        titleView = (TextView) findViewById(R.id.confirm_title_view);
        listView = (LinearLayout) findViewById(R.id.confirm_list_view);
        cancelView = (TextView) findViewById(R.id.confirm_cancel_view);
    }

    @Override
    public void initSizes(Context context)
    {

    }

    @Override
    public void loadDimensions(Context context)
    {
        Resources resources = context.getResources();
        // Each dimension is truncated to whole pixels. onMeasure applies marginLeft on both sides
        // and uses padding for every gap.
        marginLeft = (int) resources.getDimension(R.dimen.dialog_margin_left);
        padding = (int) resources.getDimension(R.dimen.dialog_padding);
        minButtonWidth = (int) resources.getDimension(R.dimen.dialog_btn_min_width);
    }

    @Override
    public void createRects(Context context)
    {
        backgroundRect = new Rect();
        titleRect = new Rect();
        listRect = new Rect();
        cancelRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The layout bounds passed in are ignored; each rect from onMeasure is relative to this
        // view.
        layoutInRect(background, backgroundRect);
        layoutInRect(titleView, titleRect);
        layoutInRect(listView, listRect);
        layoutInRect(cancelView, cancelRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Sizes and rects are computed only while measuredWidth or measuredHeight is still zero.
        // Later passes reuse them, so text or items changed afterwards do not resize the dialog.
        if (measuredWidth == 0 || measuredHeight == 0)
        {
            // Width is the shorter offered size minus a margin on each side, so it fits either
            // orientation. For example, 1080 by 1920 with a 48 px margin gives 984, and 24 px
            // padding leaves a content width of 936.
            measuredWidth = Math.min(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            ) - marginLeft * 2;
            int realWidth = measuredWidth - padding * 2;
            // The title may be narrower than the content width (AT_MOST), while the list below is
            // forced to the full width (EXACTLY). Both may grow freely in height.
            titleView.measure(
                MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            titleWidth = titleView.getMeasuredWidth();
            titleHeight = titleView.getMeasuredHeight();

            listView.measure(
                MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            listWidth = listView.getMeasuredWidth();
            listHeight = listView.getMeasuredHeight();

            measureWrapContent(cancelView);
            // The button keeps its wrapped height but is widened to at least minButtonWidth.
            cancelWidth = Math.max(cancelView.getMeasuredWidth(), minButtonWidth);
            cancelHeight = cancelView.getMeasuredHeight();

            // The four paddings go above the title, between the title and the list, between the
            // list and the button, and below the button. For example, padding 24, title 60, list
            // 300 and cancel 48 give 96 + 408 = 504.
            measuredHeight = padding * 4 +
                titleHeight + listHeight + cancelHeight;

            width = measuredWidth;
            height = measuredHeight;

            backgroundRect.left = 0;
            backgroundRect.right = backgroundRect.left + width;
            backgroundRect.top = 0;
            backgroundRect.bottom = backgroundRect.top + height;

            // Cancel sits one padding in from the right and bottom edges. In the example it spans
            // 432 to 480 vertically, one padding under the list's bottom at 408.
            cancelRect.right = width - padding;
            cancelRect.left = cancelRect.right - cancelWidth;
            cancelRect.bottom = backgroundRect.bottom - padding;
            cancelRect.top = cancelRect.bottom - cancelHeight;

            titleRect.left = padding;
            titleRect.right = titleRect.left + titleWidth;
            titleRect.top = padding;
            titleRect.bottom = titleRect.top + titleHeight;

            listRect.left = padding;
            listRect.right = listRect.left + listWidth;
            listRect.top = titleRect.bottom + padding;
            listRect.bottom = listRect.top + listHeight;
        }

        // These calls run on every pass, cached or not, so each child is measured to exactly the
        // size of its rect.
        measureExactly(background, width, height);
        measureExactly(titleView, titleWidth, titleHeight);
        measureExactly(listView, listWidth, listHeight);
        measureExactly(cancelView, cancelWidth, cancelHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setCancelClickListener(OnClickListener listener)
    {
        cancelView.setOnClickListener(listener);
    }

    public void setCancelText(int resId)
    {
        cancelView.setText(resId);
    }

    public void setTitle(int resId)
    {
        titleView.setText(resId);
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }
}
