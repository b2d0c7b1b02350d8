/*
 * Wraps one CommentReplyContentView between two 1px dividers and adds a grey caption strip under
 * them, building every child in code. Each public setter except setReplyLandLordText forwards to
 * the wrapped content view; setReplyLandLordText fills the strip, and whether its text is empty
 * decides the strip's height. onMeasure measures the content view at full width, stacks top
 * divider, content, bottom divider and strip in Rects, and caches the result while measuredWidth
 * or measuredHeight is nonzero; onLayout then places the children from those Rects. Caption and
 * content values must be set before the first measure to affect the layout.
 */
package com.sysato.comic.layouts.comment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.models.comment.ApiCommentDetail;

public class CommentReplyGroupView extends CustomLayoutView {
    /**
     * Copy of the row width, used for both dividers and the caption strip.
     */
    private int viewWidth;
    private int replyContentWidth;
    private int replyContentHeight;
    /**
     * Either the full or the minimum strip height, chosen in onMeasure from whether the caption is
     * empty.
     */
    private int landlordTextHeight;

    private TextView landlordText;
    private CommentReplyContentView replyContentView;
    private View topDivider;
    private View bottomDivider;

    private Rect replyContentRect;
    private Rect landlordTextRect;
    private Rect topDividerRect;
    private Rect bottomDividerRect;

    public CommentReplyGroupView(Context context) {
        this(context, null);
    }

    public CommentReplyGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    public void setReplyTag(Object firstTag, int secondTag) {
        replyContentView.setReplyTag(firstTag, secondTag);
    }

    public void loadHead(String imgUrl) {
        replyContentView.loadHead(imgUrl);
    }

    public void setReplyItems(ApiCommentDetail.ReplyItem[] items, int position) {
        replyContentView.setReplyItems(items, position);
    }

    @Override
    public void initViews(Context context) {
        // Children are created here instead of inflated; both dividers share one colour, and the
        // strip's text size is read in pixels from a dimension resource.
        replyContentView = new CommentReplyContentView(context);
        addView(replyContentView);
        landlordText = new TextView(context);
        landlordText.setGravity(Gravity.CENTER);
        landlordText.setBackgroundColor(context.getResources().getColor(R.color.gap_bg_color));
        landlordText.setTextColor(context.getResources().getColor(R.color.gray_text_color));
        landlordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.detail_comment_interval_text_size));
        addView(landlordText);
        topDivider = new View(context);
        bottomDivider = new View(context);
        topDivider.setBackgroundResource(R.color.gap_slide_color);
        bottomDivider.setBackgroundResource(R.color.gap_slide_color);
        addView(bottomDivider);
        addView(topDivider);
    }

    @Override
    public void initSizes(Context context) {

    }

    @Override
    public void loadDimensions(Context context) {
    }

    @Override
    public void createRects(Context context) {
        replyContentRect = new Rect();
        landlordTextRect = new Rect();
        topDividerRect = new Rect();
        bottomDividerRect = new Rect();
    }

    public View getOptionView() {
        return replyContentView.getOptionView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the cached Rects are used; they are already relative to this view, so the position
        // arguments are not needed.
        layoutInRect(replyContentView, replyContentRect);
        layoutInRect(topDivider, topDividerRect);
        layoutInRect(landlordText, landlordTextRect);
        layoutInRect(bottomDivider, bottomDividerRect);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Computed once; later passes reuse the cached Rects and heights even if the width or
        // caption has changed.
        if (measuredWidth == 0 || measuredHeight == 0) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            measureWrapContent(landlordText);
            viewWidth = measuredWidth;
            // A non-empty caption gets the full strip height; null or empty text gets the minimum,
            // e.g. setReplyLandLordText(0) sets null and selects
            // comment_reply_interval_min_height.
            if (!TextUtils.isEmpty(landlordText.getText().toString())) {
                landlordTextHeight = (int) context.getResources().getDimension(R.dimen.comment_reply_interval_height);
            } else {
                landlordTextHeight =  (int) context.getResources().getDimension(R.dimen.comment_reply_interval_min_height);
            }

            // Exact width and unbounded height let the content view report its natural height,
            // which is used unchanged below.
            replyContentView.measure(MeasureSpec.makeMeasureSpec(measuredWidth,MeasureSpec.EXACTLY)
                    ,MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
            replyContentWidth = replyContentView.getMeasuredWidth();
            replyContentHeight = replyContentView.getMeasuredHeight();

            // The top divider takes the first pixel row; the content begins right under it.
            topDividerRect.left = 0;
            topDividerRect.right = topDividerRect.left + viewWidth;
            topDividerRect.top = 0;
            topDividerRect.bottom = topDividerRect.top + 1;

            replyContentRect.left = 0;
            replyContentRect.right = replyContentRect.left + replyContentWidth;
            replyContentRect.top = topDividerRect.bottom;
            replyContentRect.bottom = replyContentRect.top + replyContentHeight;

            bottomDividerRect.left = 0;
            bottomDividerRect.right = bottomDividerRect.left + viewWidth;
            bottomDividerRect.top = replyContentRect.bottom;
            bottomDividerRect.bottom = bottomDividerRect.top + 1;

            // The caption strip comes last, below the bottom divider.
            landlordTextRect.left = 0;
            landlordTextRect.right = landlordTextRect.left + viewWidth;
            landlordTextRect.top = bottomDividerRect.bottom;
            landlordTextRect.bottom = landlordTextRect.top + landlordTextHeight;

            // Two 1px dividers around the content
            measuredHeight = landlordTextHeight + replyContentHeight + 2;

        }
        // Reapplied on every pass so the strip and content keep their cached sizes.
        measureExactly(landlordText, viewWidth, landlordTextHeight);
        measureExactly(replyContentView, replyContentWidth, replyContentHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }


    public void setCommentItemReplyClickListener(OnClickListener listener) {
        replyContentView.setCommentItemReplyClickListener(listener);
    }

    public void setCommentReplyStretch(boolean isStretch) {
        replyContentView.setReplyStretch(isStretch);
    }

    public void setContent(String content) {
        replyContentView.setContent(content);
    }

    public void setIsAuthor(boolean isAuthor) {
        replyContentView.setIsAuthor(isAuthor);
    }

    public void setIsLike(int isLike) {
        replyContentView.setIsLike(isLike);
    }

    /**
     * Forwards the flag that gives the nested reply list no space in the content view's layout.
     */
    public void setLandLord(boolean isLandLord) {
        replyContentView.setLandLord(isLandLord);
    }

    public void setLikeClickListener(OnClickListener listener) {
        replyContentView.setLikeListener(listener);
    }

    public void setLikeCount(int nLikeCount) {
        replyContentView.setLikeCount(nLikeCount);
    }

    public void setLikeTag(int position) {
        replyContentView.setLikeTag(position);
    }

    public void setMoreClickListener(OnClickListener listener) {
        replyContentView.setMoreClickListener(listener);
    }

    public void setMorePosition(int position) {
        replyContentView.setMorePosition(position);
    }

    public void setNickName(String nickName) {
        replyContentView.setNickName(nickName);
    }

    public void setOptionClickListener(OnClickListener listener) {
        replyContentView.setOptionClickListener(listener);
    }

    public void setOptionItem(ApiCommentDetail.CommentItem item) {
        replyContentView.setOptionItem(item);
    }

    public void setOptionItemPosition(int position) {
        replyContentView.setOptionItemPosition(position);
    }

    public void setOptionItemUserId(int nUserId) {
        replyContentView.setOptionItemUserId(nUserId);
    }

    public void setOptionVisibility(boolean isUser) {
        replyContentView.setOptionVisibility(isUser);
    }

    public void setReplyItemClickListener(OnClickListener listener) {
        replyContentView.setReplyItemListener(listener);
    }

    /**
     * Only positive counts produce a caption, formatted from a string resource with the count;
     * zero or negative counts clear it, which selects the minimum strip height if the view is
     * measured afterward.
     */
    public void setReplyLandLordText(int nLandlord) {
        if (nLandlord > 0) {
            landlordText.setText(replyContentView.getResources().getString(R.string.comment_reply_total_text, nLandlord));
        } else {
            landlordText.setText(null);
        }
    }

    public void setUpdateTime(long updateTime) {
        replyContentView.setUpdateTime(updateTime);
    }

}
