/*
 * Lays out the replies to one comment as a vertical stack of TextViews. When collapsed it shows
 * the first three replies, followed by a one-pixel divider and a centred label counting the hidden
 * replies. When stretched it shows every reply. setReplies clears cached sizes, grows a reusable
 * pool of reply views and creates one rectangle per reply. onMeasure then measures and positions
 * everything once and caches the result until clearReplies or setStretch resets the stored size,
 * and onLayout places the views from those rectangles. Each reply view carries the reply item and
 * the parent index as tags, so a shared click listener can tell which reply of which comment was
 * tapped.
 */
package com.sysato.comic.layouts.comment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.models.comment.ApiCommentDetail;

import java.util.ArrayList;

public class CommentReplyItemView extends CustomLayoutView {

    private int contentTextSize;
    private int verticalMargin;
    private int horizontalPadding;
    private int verticalPadding;
    private ImageView divider;
    private int dividerWidth;
    private int dividerHeight;
    private TextView moreView;
    private int moreWidth;
    private int moreHeight;

    /**
     * Pool of reply views that only grows. Views beyond the current reply count stay attached with
     * empty text.
     */
    private ArrayList<TextView> replyViews = new ArrayList<TextView>();
    private ArrayList<Integer> replyWidths = new ArrayList<Integer>();
    private ArrayList<Integer> replyHeights = new ArrayList<Integer>();
    /**
     * One rectangle per current reply; its size, not the pool size, is the number of replies
     * shown.
     */
    private ArrayList<Rect> replyRects = new ArrayList<Rect>();

    private Rect dividerRect;
    private Rect moreRect;

    /**
     * When true every reply is shown and the divider and more label collapse to zero size.
     */
    private boolean stretch;

    public CommentReplyItemView (Context context) {
        this(context, null);
    }

    public CommentReplyItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.gap_bg_color);
    }

    @Override
    public void initViews(Context context) {
        moreView = new TextView(context);
        addView(moreView);

        divider = new ImageView(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.divide_line_color));
        addView(divider);
    }

    /**
     * The colour span covers the first from.length() characters of the formatted string. For from
     * "Ann" that is characters 0 to 3.
     */
    private SpannableString buildReplyText(String from, String target, String content) {
        int prefixLength = from.length();
        String replyFromText = context.getResources().getString(R.string.comment_reply_content_text, from, target, content);
        SpannableString ss = new SpannableString(replyFromText);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_cyan_color)), 0, prefixLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    public void setReplies(ApiCommentDetail.ReplyItem[] replies, int parentIndex) {
        // Clearing zeroes the cached size, so the next measure pass recomputes the layout for the
        // new replies.
        clearReplies();

        if(replies == null || replies.length <= 0) {
            return;
        }

        // New views are created only for the shortfall. With 2 pooled views and 5 replies, 3 are
        // added.
        if(replies.length > replyViews.size()) {
            int difCount = replies.length - replyViews.size();
            for(int i = 0; i < difCount; i++) {
                TextView replyView = new TextView(context);
                replyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);
                replyView.setTextColor(getResources().getColor(R.color.text_black_color));
                replyView.setBackgroundResource(R.drawable.comment_detail_reply_bg_selector);
                replyView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

                replyViews.add(replyView);
                addView(replyView);
            }
        }

        for(int i = 0, size = replies.length; i < size; i++) {
            Rect replyRect = new Rect();
            replyRects.add(replyRect);
        }

        for(int i = 0, size = replies.length; i < size; i++) {
            // The reply item and the parent comment index travel as tags for whatever listener
            // setReplyItemClickListener installs.
            replyViews.get(i).setTag(R.id.comment_reply_first_tag_index, replies[i]);
            replyViews.get(i).setTag(R.id.comment_reply_second_tag_index, parentIndex);
            replyViews.get(i).setText(buildReplyText(replies[i].nickname, replies[i].beReplyNickname, replies[i].content));
        }

        // The label counts the replies hidden beyond the first three, so 5 replies give a count of
        // 2.
        if(replies.length > 3) {
            String moreText = context.getResources().getString(R.string.comment_more_text, replies.length - 3);
            moreView.setText(moreText);
        }
    }

    @Override
    public void initSizes(Context context) {
        contentTextSize = (int) getResources().getDimension(R.dimen.detail_comment_reply_content_text_size);
    }

    @Override
    public void loadDimensions(Context context) {
        Resources resources = context.getResources();

        verticalMargin = (int) resources.getDimension(R.dimen.padding_middle);
        horizontalPadding = (int) resources.getDimension(R.dimen.padding_x_large);
        verticalPadding = (int) resources.getDimension(R.dimen.padding_middle);
    }

    @Override
    public void createRects(Context context) {
        dividerRect = new Rect();
        moreRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With no replies nothing is placed, and onMeasure reports the size stored by
        // clearReplies.
        if(replyRects.size() <= 0) {
            return;
        }

        for(int i = 0, size = Math.min(replyViews.size(), replyRects.size()); i < size; i++) {
            layoutInRect(replyViews.get(i), replyRects.get(i));
        }

        // Divider and label are placed only when more than three replies exist; in stretch mode
        // their rectangles are zero.
        if(replyRects.size() > 3) {
            layoutInRect(divider, dividerRect);
            layoutInRect(moreView, moreRect);
        }
    }

    private void layoutRect(Rect replyRect, int i, int top) {
        replyRect.left = 0;
        replyRect.right = replyRect.left + replyWidths.get(i);
        replyRect.top = top;
        replyRect.bottom = replyRect.top + replyHeights.get(i);
    }

    /**
     * Zero sizes make the divider and label measure as 0 by 0, hiding them without changing
     * visibility.
     */
    private void resetRects() {
        moreWidth = 0;
        moreHeight = 0;
        moreRect.left = 0;
        moreRect.right = 0;
        moreRect.top = 0;
        moreRect.bottom = 0;

        dividerWidth = 0;
        dividerHeight = 0;
        dividerRect.left = 0;
        dividerRect.right = 0;
        dividerRect.top = 0;
        dividerRect.bottom = 0;
    }

    private void clearReplies() {
        if(replyViews.size() > 0) {
            for(TextView tv : replyViews) {
                tv.setText("");
            }
        }

        // Reply sizes and rectangles are dropped here because onMeasure appends to these lists
        // rather than overwriting them.
        replyWidths.clear();
        replyHeights.clear();
        replyRects.clear();
        measuredWidth = 0;
        measuredHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout is computed only when the cached size is zero. setReplies, clearReplies and
        // setStretch zero it to force a new pass.
        if(replyRects.size() > 0) {
            if(measuredWidth != 0 && measuredHeight != 0) {
                // already measured: keep the computed sizes
            } else {
                int top = verticalMargin;
                int replyMaxWidth = 0;

                measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                replyMaxWidth = measuredWidth;

                for(TextView tv : replyViews) {
                    // Each reply is given the full width and an unspecified height, so its height
                    // is what its wrapped text needs.
                    tv.measure(MeasureSpec.makeMeasureSpec(replyMaxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int width = replyMaxWidth;
                    int height = tv.getMeasuredHeight();

                    replyWidths.add(width);
                    replyHeights.add(height);
                }

                if(replyViews.size() > 3) {
                    dividerWidth = measuredWidth - (horizontalPadding<<1);
                    dividerHeight = 1;
                    measureWrapContent(moreView);
                    moreWidth = moreView.getMeasuredWidth();
                    moreHeight = moreView.getMeasuredHeight();
                }

                // Collapsed stacking, traced with verticalMargin 8, three 40 px replies and a 20
                // px label: reply bottoms land at 48, 88 and 128. The divider spans 136 to 137,
                // the label 145 to 165, and the measured height is 173.
                if(!stretch) {
                    for(int i = 0, size = Math.min(replyRects.size(), 3); i < size; i++) {
                        Rect replyRect = replyRects.get(i);
                        layoutRect(replyRect, i, top);
                        top = replyRect.bottom;
                    }

                    if(replyRects.size() > 3) {
                        dividerRect.left = horizontalPadding;
                        dividerRect.right = dividerRect.left + dividerWidth;
                        dividerRect.top = replyRects.get(2).bottom + verticalMargin;
                        dividerRect.bottom = dividerRect.top + dividerHeight;

                        // The label is centred horizontally, which is why its wrap-content width
                        // is measured first.
                        moreRect.left = (measuredWidth - moreWidth)>>1;
                        moreRect.right = moreRect.left + moreWidth;
                        moreRect.top = dividerRect.bottom + verticalMargin;
                        moreRect.bottom = moreRect.top + moreHeight;
                    } else {
                        resetRects();
                    }

                    // With three or fewer replies the height ends one margin below the last reply.
                    measuredHeight = replyRects.size() > 3 ? moreRect.bottom + verticalMargin : replyRects.get(replyRects.size() - 1).bottom + verticalMargin;
                } else {
                    // Stretch mode zeroes the divider and label, then stacks every reply with no
                    // gap between them.
                    resetRects();
                    for(int i = 0, size = replyRects.size(); i < size; i++) {
                        Rect replyRect = replyRects.get(i);
                        layoutRect(replyRect, i, top);
                        top = replyRect.bottom;

                    }

                    measuredHeight = replyRects.get(replyRects.size() - 1).bottom + verticalMargin;
                }
            }

            // Runs on every pass, cached or not, so children keep the exact sizes stored in the
            // lists.
            measureExactly(moreView, moreWidth, moreHeight);
            measureExactly(divider, dividerWidth, dividerHeight);

            for(int i = 0, size = replyRects.size(); i < size; i++) {
                measureExactly(replyViews.get(i), replyWidths.get(i), replyHeights.get(i));
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setMoreClickListener(View.OnClickListener listener) {
        moreView.setOnClickListener(listener);
    }

    public void setMorePosition(int pos) {
        // The position is stored as the view id so the more-click listener can read it back from
        // the clicked view.
        moreView.setId(pos);
    }

    /**
     * Applies only to views already in the pool, so views created by a later setReplies need this
     * call again.
     */
    public void setReplyItemClickListener(View.OnClickListener listener) {
        if(replyViews != null) {
            for(TextView tv: replyViews) {
                tv.setOnClickListener(listener);
            }
        }
    }

    public void setStretch(boolean stretch) {
        this.stretch = stretch;
        // Zeroing the height alone forces the next measure pass to recompute with the new mode.
        measuredHeight = 0;
    }
}
