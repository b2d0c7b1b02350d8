/*
 * Bottom comment bar with an emoticon-capable editor on the left, a square send button at the
 * bottom right and a one-pixel shade line across the top. onMeasure computes all sizes and rects
 * once and caches them. The cache stays until requestRemeasure from the base class zeroes the
 * height, and onLayout places children into the cached rects. The text watcher installed in
 * initViews triggers that recompute, so the bar grows with the editor's line count up to five
 * lines.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.mangadaily.comic.R;
import com.bravovio.emojikeyboard.ui.widget.EmoticonsEditText;

/**
 * Layout class controlling the view of comment edittext and send button
 */
public class CommentEditView extends CustomLayoutView {

    private int viewWidth;
    private int leftPadding;
    private int rightPadding;
    private int lineShadeHeight;

    private ImageView linesShadeView;
    private EmoticonsEditText editorView;
    private ImageView sendView;

    private Rect linesShadeRect;
    private Rect editorRect;
    private Rect sendRect;

    private int editorWidth;
    private int editorHeight;
    private int sendHeight;
    private int sendWidth;

    /**
     * Line count the bar was last sized for, which the text watcher compares against to decide
     * when to remeasure. Its initializer runs only after the base constructor's hooks have
     * returned, so a value written to it from initViews would be overwritten.
     */
    private int lineCount = 1;

    public CommentEditView(Context context) {
        this(context, null);
    }

    public CommentEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void initViews(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.comment_edit_view, this);

        sendView = (ImageView) findViewById(R.id.send_tv);
        editorView = (EmoticonsEditText) findViewById(R.id.editor_et);
        linesShadeView = (ImageView) findViewById(R.id.line_shade_view);

        editorView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editorView.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int count = editorView.getLineCount();
                // Only a change in line count matters, and only up to five lines. Going from 2 to
                // 3 lines remeasures, while going from 5 to 6 does nothing, so the bar keeps its
                // five-line height.
                if(lineCount != count && count <= 5) {
                    lineCount = count;
                    // Zeroes the cached height so the next onMeasure recomputes every rect from
                    // the new line count, then requests layout.
                    requestRemeasure();
                }
            }
        });
    }

    @Override
    public void initSizes(Context context) {
        // The send button is square, and its side also serves as the editor height while there is
        // a single line (see onMeasure).
        sendWidth = (int) getResources().getDimension(R.dimen.size_50);
        sendHeight = sendWidth;
    }

    @Override
    public void loadDimensions(Context context) {
        rightPadding = (int) context.getResources().getDimension(R.dimen.padding_6);
        leftPadding = (int) context.getResources().getDimension(R.dimen.padding_19);
    }

    @Override
    public void createRects(Context context) {
        sendRect = new Rect();
        editorRect = new Rect();
        linesShadeRect = new Rect();
    }

    public EmoticonsEditText getEditView() {
        return editorView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutInRect(sendView, sendRect);
        layoutInRect(editorView, editorRect);
        layoutInRect(linesShadeView, linesShadeRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The full computation runs only when nothing is cached yet or after requestRemeasure has
        // reset the height. Otherwise the cached sizes are reused on every measure pass.
        if (measuredWidth == 0 || measuredHeight == 0) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // decide measured dimensions
            measureWrapContent(editorView);
            int editorLineHeight = editorView.getLineHeight();
            viewWidth = measuredWidth;
            lineShadeHeight = 1;
            lineCount = editorView.getLineCount();
            // With one line, the editor matches the send button's height and is centered
            // vertically, and the bar is one pixel taller to hold the shade line.
            if (lineCount == 1) {
                editorHeight = sendHeight;
                measuredHeight = editorHeight + lineShadeHeight;
                editorView.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                // With several lines, the editor is line height times line count, e.g. 40 px lines
                // and 3 lines give 120, making the bar 121. Text starts at the top.
                editorHeight = editorLineHeight * lineCount;
                measuredHeight = editorLineHeight * lineCount + lineShadeHeight;
                editorView.setGravity(Gravity.TOP);
            }
            // The editor gets whatever width remains after the button and both paddings, e.g. 1080
            // - 150 - 57 - 18 = 855.
            editorWidth = measuredWidth - sendWidth - leftPadding - rightPadding;
            // decide positions
            sendRect.right = measuredWidth - rightPadding;
            sendRect.left = sendRect.right - sendWidth;
            sendRect.bottom = measuredHeight;
            sendRect.top = sendRect.bottom - sendHeight;

            editorRect.left = leftPadding;
            editorRect.right = editorRect.left + editorWidth;
            // Centers the editor vertically in the bar; with the 121 px example, (121 - 120) >> 1
            // = 0.
            editorRect.top = (measuredHeight - editorHeight) >> 1;
            editorRect.bottom = editorRect.top + editorHeight;

            // The shade line is a one-pixel strip across the full width at the very top.
            linesShadeRect.left = 0;
            linesShadeRect.right = linesShadeRect.left + viewWidth;
            linesShadeRect.top = 0;
            linesShadeRect.bottom = linesShadeRect.top + lineShadeHeight;
        }
        // for child views, measure their size per positions decided above
        measureExactly(editorView, editorWidth, editorHeight);
        measureExactly(sendView, sendWidth, sendHeight);
        measureExactly(linesShadeView, viewWidth, lineShadeHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setEditClickListener(OnClickListener clickListener) {
        editorView.setOnClickListener(clickListener);
    }

    /**
     * Sets the count the text watcher compares against. The next full measure replaces it with the
     * editor's own line count.
     */
    public void setEditViewLine(int line) {
        lineCount = line;
    }

    public void setSendClickListener(OnClickListener clickListener) {
        sendView.setOnClickListener(clickListener);
    }
}
