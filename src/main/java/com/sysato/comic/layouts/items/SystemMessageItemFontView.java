/*
 * Lays out a system message row. The title sits at the top-left with the read-status icon to the
 * right beside it, and the content text follows below. The date is right-aligned under the
 * content, a 2 px divider sits under the date, and a background view covers everything above the
 * divider. The width is the display width set in initSizes. onMeasure measures the children and
 * fills all six rects only while measuredWidth or measuredHeight is zero, and later passes only
 * report the cached size. The layout helpers run in a fixed order because each rect builds on an
 * earlier one.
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

public class SystemMessageItemFontView extends CustomLayoutView {

    private ImageView readStatusView;
    private TextView titleView;
    private TextView contentView;
    private TextView dateView;
    private View lineView;
    private View bgView;

    private int imageWidth;
    private int imageHeight;
    private int titleWidth;
    private int titleHeight;
    private int contentWidth;
    private int contentHeight;
    private int dateWidth;
    private int dateHeight;
    /**
     * Divider thickness in pixels, also counted into the row height.
     */
    private final int lineHeight = 2;
    /**
     * These four are pixel sizes from getDimensionPixelSize, which rounds rather than truncating.
     */
    private int marginLeft;
    private int marginTop;
    private int marginBottom;
    private int readStatusMarginRight;

    private Rect readStatusRect;
    private Rect titleRect;
    private Rect contentRect;
    private Rect dateRect;
    private Rect lineRect;
    private Rect bgRect;

    public SystemMessageItemFontView(Context context) {
        super(context);
    }

    public SystemMessageItemFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires a drawable to be set on the read-status view before the first measure, since the
     * result of getDrawable is used without a null check.
     */
    private void measureReadStatus() {
        Drawable drawable = readStatusView.getDrawable();
        imageWidth = drawable.getIntrinsicWidth();
        imageHeight = drawable.getIntrinsicHeight();
    }

    private void measureTitle() {
        // Measured unbounded, so the title takes its natural width instead of wrapping to the row.
        titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleWidth = titleView.getMeasuredWidth();
        titleHeight = titleView.getMeasuredHeight();
    }

    private void measureContent() {
        // Equal margins on both sides: a 1080 px row with marginLeft 40 leaves 1000, and AT_MOST
        // lets the text wrap within that.
        contentWidth = measuredWidth - marginLeft * 2;
        contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = contentView.getMeasuredHeight();
    }

    private void measureDate() {
        dateView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        dateWidth = dateView.getMeasuredWidth();
        dateHeight = dateView.getMeasuredHeight();
    }

    private void layoutTitleRect() {
        titleRect.left = marginLeft;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = marginTop;
        // The rect reaches marginBottom below the title text, so the content, which starts at
        // titleRect.bottom, sits that gap lower.
        titleRect.bottom = titleRect.top + titleHeight + marginBottom;
    }

    private void layoutReadStatusRect() {
        readStatusRect.right = measuredWidth - readStatusMarginRight;
        readStatusRect.left = readStatusRect.right - imageWidth;
        // Centers the icon in the band from 0 to the title rect's bottom. With marginTop 20, title
        // 40 and marginBottom 10, the bottom is 70, so a 30 px icon gets top (70 - 30) / 2 = 20.
        readStatusRect.top = (titleRect.bottom - imageHeight) / 2;
        readStatusRect.bottom = readStatusRect.top + imageHeight;
    }

    private void layoutContentRect() {
        contentRect.left = titleRect.left;
        contentRect.right = contentRect.left + contentWidth;
        contentRect.top = titleRect.bottom;
        contentRect.bottom = contentRect.top + contentHeight;
    }

    private void layoutDateRect() {
        // Shares the icon's right edge, so layoutReadStatusRect has to run before this.
        dateRect.right = readStatusRect.right;
        dateRect.left = dateRect.right - dateWidth;
        dateRect.top = contentRect.bottom;
        dateRect.bottom = dateRect.top + dateHeight;
    }

    private void layoutLineRect() {
        // The divider starts at the content's left margin and runs to the row's right edge.
        lineRect.left = contentRect.left;
        lineRect.right = measuredWidth;
        lineRect.top = dateRect.bottom;
        lineRect.bottom = lineRect.top + lineHeight;
    }

    private void layoutBgRect() {
        bgRect.left = 0;
        bgRect.right = measuredWidth;
        bgRect.top = 0;
        // Ends at the date, which leaves the divider outside the background.
        bgRect.bottom = dateRect.bottom;
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_system_message_item_font_view, this);
        readStatusView = (ImageView) findViewById(R.id.iv_person_setting_system_message_read_status);
        titleView = (TextView) findViewById(R.id.tv_person_setting_system_message_title);
        contentView = (TextView) findViewById(R.id.tv_person_setting_system_message_content);
        dateView = (TextView) findViewById(R.id.tv_person_setting_system_message_tiem);
        lineView = findViewById(R.id.view_person_setting_system_message_item_line);
        bgView = findViewById(R.id.bg_view);
    }

    @Override
    public void initSizes(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        measuredWidth = metrics.widthPixels;
    }

    @Override
    public void loadDimensions(Context context) {
        Resources resources = context.getResources();
        marginLeft = resources.getDimensionPixelSize(R.dimen.tv_person_setting_system_message_title_margin_left);
        marginTop = resources.getDimensionPixelSize(R.dimen.tv_person_setting_system_message_title_margin_top);
        marginBottom = resources.getDimensionPixelSize(R.dimen.tv_person_setting_system_message_title_margin_bottom);
        readStatusMarginRight = resources.getDimensionPixelSize(R.dimen.iv_person_setting_system_message_read_status_margin);
    }

    @Override
    public void createRects(Context context) {
        readStatusRect = new Rect();
        titleRect = new Rect();
        contentRect = new Rect();
        dateRect = new Rect();
        lineRect = new Rect();
        bgRect = new Rect();
    }

    public View getBgView() {
        return bgView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed from the cached rects, and the title view gets bounds marginBottom
        // taller than its measured height.
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        readStatusView.layout(readStatusRect.left, readStatusRect.top, readStatusRect.right, readStatusRect.bottom);
        contentView.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
        dateView.layout(dateRect.left, dateRect.top, dateRect.right, dateRect.bottom);
        lineView.layout(lineRect.left, lineRect.top, lineRect.right, lineRect.bottom);
        bgView.layout(bgRect.left, bgRect.top, bgRect.right, bgRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measuredWidth == 0 || measuredHeight == 0) {
            measureReadStatus();
            measureTitle();
            // Each child is first measured freely, then measured again EXACTLY at the size just
            // found, so it holds a fixed measured size for the layout below.
            titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
            measureContent();
            // The content is pinned to the full contentWidth, even when AT_MOST reported a
            // narrower text width.
            contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            measureDate();
            dateView.measure(MeasureSpec.makeMeasureSpec(dateWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dateHeight, MeasureSpec.EXACTLY));

            layoutTitleRect();
            layoutReadStatusRect();
            layoutContentRect();
            layoutDateRect();
            layoutLineRect();
            layoutBgRect();
            // Equals lineRect.bottom: marginTop + titleHeight + marginBottom gives the title
            // rect's bottom, then the content, date and 2 px divider stack under it.
            measuredHeight = marginTop + marginBottom + titleHeight + contentHeight + dateHeight + lineHeight;
        }
        // Later passes reach only this line, so text set after the first full measure is drawn in
        // rects sized for the earlier text.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setDate(String date) {
        dateView.setText(date);
    }

    /**
     * Swaps only the icon; its size was read once, from the drawable present at the first measure.
     */
    public void setReadStatus(boolean isRead) {
        if (isRead) {
            readStatusView.setImageResource(R.drawable.person_system_message_read);
        } else {
            readStatusView.setImageResource(R.drawable.person_system_message_no_read);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
