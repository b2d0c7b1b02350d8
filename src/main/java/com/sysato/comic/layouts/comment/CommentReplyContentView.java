/*
 * Lays out one comment row in code: an avatar with a badge, name, time, an option button, the
 * comment text, like and reply buttons, and, unless isLandlord is set, a nested
 * CommentReplyItemView of replies. The setters fill the inflated children and store tags and
 * listeners on them for click handlers to read back. onMeasure computes every child's size and a
 * Rect for it in one pass, caching them in fields, and onLayout then places each child in its
 * Rect. That pass runs only while measuredWidth or measuredHeight is zero, so text, isLandlord and
 * other inputs that change sizes must be set before the first measure.
 */
package com.sysato.comic.layouts.comment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.models.comment.ApiCommentDetail;
import com.bravovio.image.ImageLoader;
import com.bravovio.image.DeviceUtils;

public class CommentReplyContentView extends CustomLayoutView {
    /**
     * Width shared by the comment text and the nested reply list, derived in onMeasure from the
     * row width minus padding, avatar, gap and side margin.
     */
    private int contentWidth;
    private int verticalPadding;
    private int innerPadding;
    private int textGap;
    private int horizontalPadding;
    private int headGap;
    private int sideMargin;

    /**
     * Both stay zero when isLandlord is set, so the reply list gets no space.
     */
    private int replyItemWidth;
    private int replyItemHeight;

    private ImageView headImage;
    private TextView nameView;
    private ImageView propertyImage;
    private TextView updateView;
    private ImageView optionImage;
    private TextView contentView;
    private TextView likeView;
    private TextView replyView;
    private CommentReplyItemView replyItemView;

    /**
     * Sizes cached by the first onMeasure pass and reapplied with measureExactly on every later
     * pass.
     */
    private int headWidth;
    private int headHeight;
    private int nameWidth;
    private int nameMeasuredHeight;
    private int propertyMeasuredWidth;
    private int propertyMeasuredHeight;
    private int updateMeasuredWidth;
    private int updateMeasuredHeight;
    private int optionMeasuredWidth;
    private int optionMeasuredHeight;
    private int contentHeight;
    private int likeMeasuredWidth;
    private int likeMeasuredHeight;
    private int replyMeasuredWidth;
    private int replyMeasuredHeight;

    /**
     * Child positions written in onMeasure and read by onLayout; createRects must have created
     * them before the first measure writes to them.
     */
    private Rect headRect;
    private Rect nameRect;
    private Rect propertyRect;
    private Rect updateRect;
    private Rect optionRect;
    private Rect contentRect;
    private Rect likeRect;
    private Rect replyRect;
    private Rect replyItemRect;

    /**
     * When true, the nested reply list gets a zero size and an empty Rect; it is read only inside
     * the cached branch of onMeasure.
     */
    private boolean isLandlord;

    public CommentReplyContentView(Context context) {
        this(context, null);
    }

    public CommentReplyContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.white);
    }

    /**
     * Stores two values on the reply button under separate keys, so the listener set with
     * setCommentItemReplyClickListener can read both from the clicked view.
     */
    public void setReplyTag(Object firstTag, int secondTag) {
        replyView.setTag(R.id.comment_reply_first_tag_index, firstTag);
        replyView.setTag(R.id.comment_reply_second_tag_index, secondTag);
    }

    public void loadHead(String imgUrl) {
        // Passes the default head drawable to the loader along with the URL and the target avatar
        // view.
        ImageLoader.loadImage(imgUrl, DeviceUtils.getImageOptions(context), headImage, R.drawable.person_default_head_img);
    }

    public void setReplyItems (ApiCommentDetail.ReplyItem[] items, int position) {
        replyItemView.setReplies(items, position);
    }

    @Override
    public void initViews(Context context) {
        // Inflates the row layout into this view itself, so the lookups below find its children by
        // id; the reply list must be a CommentReplyItemView or the cast throws.
        LayoutInflater.from(context).inflate(R.layout.comment_content_detail_item, this);
        headImage = (ImageView) findViewById(R.id.reply_head_view);
        propertyImage = (ImageView) findViewById(R.id.reply_property_view);
        optionImage = (ImageView) findViewById(R.id.reply_action_option_view);
        nameView = (TextView) findViewById(R.id.reply_name_view);
        updateView = (TextView) findViewById(R.id.reply_update_view);
        contentView = (TextView) findViewById(R.id.reply_content_view);
        likeView = (TextView) findViewById(R.id.reply_like_view);
        replyView = (TextView) findViewById(R.id.reply_view);
        replyItemView = (CommentReplyItemView) findViewById(R.id.comment_reply_content_item);
    }

    @Override
    public void initSizes(Context context) {

    }

    @Override
    public void loadDimensions(Context context) {
        // verticalPadding and textGap come from the same resource but are applied in different
        // places: verticalPadding around the row and above the reply list, textGap between the
        // time and the text.
        Resources resources = context.getResources();
        horizontalPadding = (int) resources.getDimension(R.dimen.reward_landscape_padding);
        headGap = (int) resources.getDimension(R.dimen.reward_head_right_padding_landscape);
        verticalPadding = (int) resources.getDimension(R.dimen.padding_large);
        sideMargin = (int) resources.getDimension(R.dimen.padding_xx_large);
        textGap = (int) resources.getDimension(R.dimen.padding_large);

        innerPadding = (int) resources.getDimension(R.dimen.padding_middle);
    }

    @Override
    public void createRects(Context context) {
        headRect = new Rect();
        propertyRect = new Rect();
        optionRect = new Rect();
        nameRect = new Rect();
        updateRect = new Rect();
        contentRect = new Rect();
        likeRect = new Rect();
        replyRect = new Rect();
        replyItemRect = new Rect();
    }

    public View getOptionView() {
        return optionImage;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int r, int bottom) {
        layoutInRect(headImage, headRect);
        layoutInRect(propertyImage, propertyRect);
        layoutInRect(nameView, nameRect);
        layoutInRect(updateView, updateRect);
        layoutInRect(optionImage, optionRect);
        layoutInRect(contentView, contentRect);
        layoutInRect(likeView, likeRect);
        layoutInRect(replyView, replyRect);
        layoutInRect(replyItemView, replyItemRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int spec) {
        // The size and position pass runs only once; later measure calls skip to the
        // measureExactly calls below and reuse the cached values, even if the width spec has
        // changed.
        if (measuredWidth == 0 || measuredHeight == 0) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            headWidth = (int) getResources().getDimension(R.dimen.reward_item_head_size);
            headHeight = headWidth;

            // Each wrap-content child is measured first so its natural width and height can be
            // read back.
            measureWrapContent(nameView);
            nameWidth = nameView.getMeasuredWidth();
            nameMeasuredHeight = nameView.getMeasuredHeight();

            measureWrapContent(propertyImage);
            propertyMeasuredWidth = propertyImage.getMeasuredWidth();
            propertyMeasuredHeight = propertyImage.getMeasuredHeight();

            measureWrapContent(updateView);
            updateMeasuredWidth = updateView.getMeasuredWidth();
            updateMeasuredHeight = updateView.getMeasuredHeight();

            measureWrapContent(optionImage);
            optionMeasuredWidth = optionImage.getMeasuredWidth();
            optionMeasuredHeight = optionImage.getMeasuredHeight();

            measureWrapContent(contentView);
            int textWidth = contentView.getMeasuredWidth();
            // Example: row 1080, padding 40, avatar 120, gap 30, side margin 50 gives 1080 - 40 -
            // 120 - 30 - 50 = 840.
            contentWidth = measuredWidth - horizontalPadding - headWidth - headGap - sideMargin;
            int singleLineHeight = contentView.getMeasuredHeight();
            // Estimate the wrapped text height from its single-line width and height
            double   dRate = textWidth*1.0 / contentWidth;
            // Example: a 2100px single line in 840px gives 2.5, rounded up to 3 lines; at 48px per
            // line contentHeight is 144. Empty text gives 0 lines and zero height.
            double dColSize = Math.ceil(dRate);
            contentHeight = (int) (dColSize * singleLineHeight);

            measureWrapContent(likeView);
            likeMeasuredWidth = likeView.getMeasuredWidth();
            likeMeasuredHeight= likeView.getMeasuredHeight();

            measureWrapContent(replyView);
            replyMeasuredWidth = replyView.getMeasuredWidth();
            replyMeasuredHeight = replyView.getMeasuredHeight();
            // The reply list gets the exact content width and an unbounded height so it reports
            // its full natural height.
            if (!isLandlord) {
                replyItemView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                replyItemWidth = replyItemView.getMeasuredWidth();
                replyItemHeight = replyItemView.getMeasuredHeight();
            } else {
                replyItemWidth = 0;
                replyItemHeight = 0;
            }

            // Stacks padding above and below, the name and time lines, the gap, the text, inner
            // padding around the action row, the action row and the reply list. Example: 48 + 40 +
            // 30 + 24 + 144 + 32 + 40 + 0 = 358 with no reply list. The avatar height is not part
            // of the sum.
            measuredHeight = (verticalPadding << 1) + nameMeasuredHeight + updateMeasuredHeight + textGap + contentHeight
                    + (innerPadding << 1) + likeMeasuredHeight + replyItemHeight;

            headRect.left = horizontalPadding;
            headRect.right = headRect.left + headWidth;
            headRect.top = verticalPadding;
            headRect.bottom = headRect.top + headHeight;

            // The badge straddles the avatar's bottom edge and is centred on it horizontally; an
            // 80px avatar at left 40 with a 30px badge gives left 40 + 40 - 15 = 65.
            propertyRect.top = headRect.bottom - (propertyMeasuredHeight >> 1);
            propertyRect.bottom = propertyRect.top + propertyMeasuredHeight;

            propertyRect.left = headRect.left + (headWidth >> 1) - (propertyMeasuredWidth >> 1);
            propertyRect.right = propertyRect.left + propertyMeasuredWidth;

            // Name and time stack right of the avatar; the text and reply list reuse this left
            // edge.
            nameRect.left = headRect.right + headGap;
            nameRect.right = nameRect.left + nameWidth;
            nameRect.top = headRect.top;
            nameRect.bottom = nameRect.top + nameMeasuredHeight;

            updateRect.left = nameRect.left;
            updateRect.right = updateRect.left + updateMeasuredWidth;
            updateRect.top = nameRect.bottom;
            updateRect.bottom = updateRect.top + updateMeasuredHeight;

            // The option button is right-aligned at the side margin and starts at the top padding.
            optionRect.right = measuredWidth - sideMargin;
            optionRect.left = optionRect.right - optionMeasuredWidth;
            optionRect.top = verticalPadding;
            optionRect.bottom = optionRect.top + optionMeasuredHeight;

            contentRect.left = nameRect.left;
            contentRect.right = contentRect.left + contentWidth;
            contentRect.top = updateRect.bottom + textGap;
            contentRect.bottom = contentRect.top + contentHeight;

            if (!isLandlord) {
                replyItemRect.left = nameRect.left;
                replyItemRect.right = replyItemRect.left + replyItemWidth;
                replyItemRect.top = contentRect.bottom + verticalPadding;
                replyItemRect.bottom = replyItemRect.top + replyItemHeight;
            } else {
                replyItemRect.left = 0;
                replyItemRect.right = 0;
                replyItemRect.top = 0;
                replyItemRect.bottom = 0;
            }

            // The reply button is anchored to the bottom of the whole row, inset by innerPadding,
            // and ends sideMargin inside the text's right edge.
            replyRect.right = contentRect.right - sideMargin;
            replyRect.left = replyRect.right  - replyMeasuredWidth;
            replyRect.bottom = measuredHeight - innerPadding;
            replyRect.top = replyRect.bottom - replyMeasuredHeight;

            // The like button sits left of the reply button with a gap of two side margins and
            // shares its bottom edge.
            likeRect.right = replyRect.left - (sideMargin << 1);
            likeRect.left = likeRect.right - likeMeasuredWidth;
            likeRect.bottom = replyRect.bottom;
            likeRect.top = likeRect.bottom - (likeMeasuredHeight);
        }

        // Runs on every pass, cached or not, so each child receives exactly the sizes computed
        // above.
        measureExactly(headImage, headWidth , headHeight);
        measureExactly(nameView, nameWidth, nameMeasuredHeight);
        measureExactly(propertyImage, propertyMeasuredWidth, propertyMeasuredHeight);
        measureExactly(updateView, updateMeasuredWidth, updateMeasuredHeight);
        measureExactly(optionImage, optionMeasuredWidth, optionMeasuredHeight);
        measureExactly(contentView, contentWidth, contentHeight);
        measureExactly(likeView, likeMeasuredWidth, likeMeasuredHeight);
        measureExactly(replyView, replyMeasuredWidth, replyMeasuredHeight);
        measureExactly(replyItemView, replyItemWidth, replyItemHeight);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setCommentItemReplyClickListener(OnClickListener listener) {
        replyView.setOnClickListener(listener);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * Hiding the badge uses GONE, but its Rect and cached size stay as measured, so no other child
     * moves.
     */
    public void setIsAuthor(boolean isAuthor) {
        if (isAuthor) {
            propertyImage.setVisibility(View.VISIBLE);
            propertyImage.setImageResource(R.drawable.author_icon);
            nameView.setTextColor(getResources().getColor(R.color.text_light_green_color));
        } else {
            propertyImage.setVisibility(View.GONE);
            nameView.setTextColor(getResources().getColor(R.color.text_cyan_color));
        }
    }

    /**
     * Zero means not liked; any other value shows the liked icon and colour.
     */
    public void setIsLike(int isLike) {
        if (isLike == 0) {
            likeView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.comment_reply_unlaud), null, null, null);
            likeView.setTextColor(getResources().getColor(R.color.gray_text_color));
        } else {
            likeView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.comment_reply_lauded), null, null, null);
            likeView.setTextColor(getResources().getColor(R.color.text_light_green_color));
        }
    }

    /**
     * Takes effect only if set before the cached measure pass runs.
     */
    public void setLandLord(boolean isLandLord) {
        this.isLandlord = isLandLord;
    }

    /**
     * Zero or negative counts show empty text, leaving only the icon set by setIsLike.
     */
    public void setLikeCount(int nLikeCount) {
        if (nLikeCount > 0) {
            likeView.setText(String.valueOf(nLikeCount));
        } else {
            likeView.setText("");
        }
    }

    public void setLikeListener(OnClickListener listener) {
        likeView.setOnClickListener(listener);
    }

    /**
     * Stores the row position as the like button's plain tag, separate from the keyed tags used on
     * the reply and option buttons.
     */
    public void setLikeTag(int position) {
        likeView.setTag(position);
    }

    public void setMoreClickListener(OnClickListener listener) {
        replyItemView.setMoreClickListener(listener);
    }

    public void setMorePosition(int position) {
        replyItemView.setMorePosition(position);
    }

    public void setNickName(String nickName) {
        nameView.setText(nickName);
    }

    public void setOptionClickListener(OnClickListener listener) {
        optionImage.setOnClickListener(listener);
    }

    /**
     * The comment and its position go under two different keys on the option button.
     */
    public void setOptionItem(ApiCommentDetail.CommentItem item) {
        optionImage.setTag(R.id.comment_option_first_tag_index, item);
    }

    public void setOptionItemPosition(int position) {
        optionImage.setTag(R.id.comment_option_second_tag_index, position);
    }

    /**
     * Writes the user id into the option button's view id, where a click handler can read it
     * through getId().
     */
    public void setOptionItemUserId(int nUserId) {
        optionImage.setId(nUserId);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the row.
     */
    public void setOptionVisibility(boolean isUser) {
        optionImage.setVisibility(isUser ? View.VISIBLE : View.INVISIBLE);
    }

    public void setReplyItemListener(OnClickListener listener) {
        replyItemView.setReplyItemClickListener(listener);
    }

    public void setReplyStretch(boolean isStretch) {
        replyItemView.setStretch(isStretch);
    }

    public void setUpdateTime(long updateTime) {
        // Formats the timestamp through UiUtil.formatTimeAgo using the context field inherited
        // from the base class.
        updateView.setText(UiUtil.formatTimeAgo(context , updateTime));
    }

}
