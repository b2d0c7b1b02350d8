/*
 * Lays out a confirmation dialog body over a background image. It holds a title and a message,
 * with a confirm button in the bottom-right corner and a cancel button to its left, all sized and
 * placed by hand. The overridden setup hooks find the inflated views, read the margin, padding and
 * button dimensions and create the rects. onMeasure computes every size and rect, and onLayout
 * puts each child into its rect. The setters route text, a tag and click listeners to the found
 * views, so they need initViews to have run.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class MessageDialogView extends CustomLayoutView
{

    private ImageView background;
    private TextView titleView;
    private TextView messageView;
    private TextView cancelView;
    private TextView confirmView;
    private int width;
    private int height;
    private int titleWidth;
    private int titleHeight;
    private int messageWidth;
    private int messageHeight;
    private int confirmWidth;
    private int confirmHeight;
    private int cancelWidth;
    private int cancelHeight;
    private int marginLeft;
    private int padding;
    private int minButtonWidth;
    private Rect backgroundRect;
    private Rect titleRect;
    private Rect messageRect;
    private Rect cancelRect;
    private Rect confirmRect;

    public MessageDialogView(Context context)
    {
        this(context, null);
    }

    public MessageDialogView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void initViews(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.dialog_message_confirm_view, this);
        background = (ImageView) findViewById(R.id.confirm_bg_view);
        titleView = (TextView) findViewById(R.id.confirm_title_view);
        messageView = (TextView) findViewById(R.id.confirm_tips_view);
        cancelView = (TextView) findViewById(R.id.confirm_cancel_view);
        confirmView = (TextView) findViewById(R.id.confirm_sure_view);
    }

    @Override
    public void initSizes(Context context)
    {

    }

    @Override
    public void loadDimensions(Context context)
    {
        Resources resources = context.getResources();
        marginLeft = (int) resources.getDimension(R.dimen.dialog_margin_left);
        padding = (int) resources.getDimension(R.dimen.dialog_padding);
        minButtonWidth = (int) resources.getDimension(R.dimen.dialog_btn_min_width);
    }

    @Override
    public void createRects(Context context)
    {
        backgroundRect = new Rect();
        titleRect = new Rect();
        messageRect = new Rect();
        cancelRect = new Rect();
        confirmRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        layoutInRect(background, backgroundRect);
        layoutInRect(titleView, titleRect);
        layoutInRect(messageView, messageRect);
        layoutInRect(cancelView, cancelRect);
        layoutInRect(confirmView, this.confirmRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Everything is computed once, while measuredWidth or measuredHeight is still zero. Later
        // passes reuse the cached sizes, so later text changes do not resize the dialog.
        if (measuredWidth == 0 || measuredHeight == 0)
        {
            // Width is the shorter offered size minus marginLeft on each side, and the content
            // width subtracts one padding per side.
            measuredWidth = Math.min(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            ) - marginLeft * 2;
            int realWidth = measuredWidth - padding * 2;
            titleView.measure(
                MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            titleWidth = titleView.getMeasuredWidth();
            titleHeight = titleView.getMeasuredHeight();

            // The message is forced to the full content width, while the title above may be
            // narrower. Both may grow freely in height.
            messageView.measure(
                MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            messageWidth = messageView.getMeasuredWidth();
            messageHeight = messageView.getMeasuredHeight();

            measureWrapContent(confirmView);
            // Each button keeps its wrapped height and is widened to at least minButtonWidth.
            confirmWidth = Math.max(confirmView.getMeasuredWidth(), minButtonWidth);
            confirmHeight = confirmView.getMeasuredHeight();

            measureWrapContent(cancelView);
            cancelWidth = Math.max(cancelView.getMeasuredWidth(), minButtonWidth);
            cancelHeight = cancelView.getMeasuredHeight();

            // The taller button sets the bottom band. For example, padding 24, title 60, message
            // 200, confirm 48 and cancel 56 give 96 + 60 + 200 + 56 = 412.
            measuredHeight = padding * 4 +
                titleHeight + messageHeight + Math.max(confirmHeight, cancelHeight);

            width = measuredWidth;
            height = measuredHeight;

            backgroundRect.left = 0;
            backgroundRect.right = backgroundRect.left + width;
            backgroundRect.top = 0;
            backgroundRect.bottom = backgroundRect.top + height;

            // Confirm sits one padding in from the right and bottom edges. In the example it spans
            // 340 to 388 vertically.
            confirmRect.right = width - padding;
            confirmRect.left = confirmRect.right - confirmWidth;
            confirmRect.bottom = backgroundRect.bottom - padding;
            confirmRect.top = confirmRect.bottom - confirmHeight;

            // Cancel sits one padding left of confirm with its bottom aligned to confirm's. In the
            // example it spans 332 to 388, one padding under the message's bottom at 308.
            cancelRect.right = confirmRect.left - padding;
            cancelRect.left = cancelRect.right - cancelWidth;
            cancelRect.bottom = confirmRect.bottom;
            cancelRect.top = cancelRect.bottom - cancelHeight;
            titleRect.left = padding;
            titleRect.right = titleRect.left + titleWidth;
            titleRect.top = padding;
            titleRect.bottom = titleRect.top + titleHeight;

            messageRect.left = padding;
            messageRect.right = messageRect.left + messageWidth;
            messageRect.top = titleRect.bottom + padding;
            messageRect.bottom = messageRect.top + messageHeight;
        }

        // Every pass re-measures each child to exactly the size of its cached rect, which onLayout
        // then uses.
        measureExactly(background, width, height);
        measureExactly(titleView, titleWidth, titleHeight);
        measureExactly(messageView, messageWidth, messageHeight);
        measureExactly(cancelView, cancelWidth, cancelHeight);
        measureExactly(confirmView, confirmWidth, confirmHeight);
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

    public void setConfirmClickListener(OnClickListener listener)
    {
        confirmView.setOnClickListener(listener);
    }

    public void setConfirmTag(Object tag)
    {
        // A click listener can read the tag back from the view it receives.
        confirmView.setTag(tag);
    }

    public void setConfirmText(int resId)
    {
        confirmView.setText(resId);
    }

    public void setMessage(int resId)
    {
        messageView.setText(resId);
    }

    public void setMessage(String message)
    {
        messageView.setText(message);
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
