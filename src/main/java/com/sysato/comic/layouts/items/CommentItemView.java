/*
 * Displays one comment row: an avatar with an optional author badge, the user name, a menu icon, a
 * relative date, the comment text, like and reply counts, and an optional mark image loaded from a
 * URL. Setters fill the views and store the id, position and user id that callers read back or
 * find in view tags. The first onMeasure with no cached size measures each view, derives the row
 * height and fills one rect per view in an order where each rect builds on earlier ones. Every
 * later measure forces the views to the cached sizes, and onLayout places them by the rects. The
 * mark view and its rect exist only after setMarkView gets a non-empty URL, so each use of them
 * checks markView for null.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.logics.UserPrefs;
import com.bravovio.image.DeviceUtils;
import com.bravovio.image.ImageLoader;

public class CommentItemView extends CustomLayoutView {

    /**
     * Avatar image, filled by loadAvatar and placed at the top left.
     */
    private ImageView coverView;

    /**
     * Badge drawn across the avatar's bottom edge; setIsAuthor shows it and sets its drawable.
     */
    private ImageView authorView;

    private TextView nameView;

    /**
     * Square icon sized to the name's height; setUserId sets its visibility and tags it with the
     * user id.
     */
    private ImageView menuView;

    private TextView contentView;

    private TextView dateView;

    private TextView likeCountView;

    private TextView commentCountView;

    /**
     * Null until setMarkView gets a non-empty URL; every measure and layout step checks it.
     */
    private ImageView markView;

    private Rect coverRect;

    private Rect authorRect;

    private Rect nameRect;

    private Rect menuRect;

    private Rect contentRect;

    private Rect dateRect;

    private Rect likeRect;

    private Rect commentRect;

    /**
     * Created together with markView in setMarkView, not in createRects.
     */
    private Rect markRect;

    /**
     * Display height, used as the upper bound on the content text's measured height.
     */
    private int screenHeight;

    private int coverWidth;

    private int coverHeight;

    private int authorWidth;

    private int authorHeight;

    private int nameWidth;

    private int nameHeight;

    private int menuWidth;

    private int menuHeight;

    private int contentWidth;

    private int contentHeight;

    private int dateWidth;

    private int dateHeight;

    private int likeWidth;

    private int likeHeight;

    private int commentWidth;

    private int commentHeight;

    private int coverPaddingLeft;

    private int coverPaddingTop;

    private int namePaddingLeft;

    private int paddingSmall;

    private int markWidth;

    private int markHeight;

    /**
     * Stored by setCommentId and returned by getCommentId; nothing here displays it.
     */
    private int commentId;

    /**
     * Row position; setPosition also writes it into the tags of the like and reply count views.
     */
    private int position;

    private int userId;

    public CommentItemView(Context context) {
        this(context, null);
    }

    public CommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews(Context context) {
        setBackgroundResource(R.drawable.list_item_selector);
        LayoutInflater.from(context).inflate(R.layout.activity_detail_comment_item_view, this);
        coverView = (ImageView) findViewById(R.id.detail_comment_cover_view);
        menuView = (ImageView) findViewById(R.id.detail_comment_menu_view);
        authorView = (ImageView) findViewById(R.id.detail_comment_author_view);
        nameView = (TextView) findViewById(R.id.detail_comment_name_view);
        contentView = (TextView) findViewById(R.id.detail_comment_content_view);
        likeCountView = (TextView) findViewById(R.id.detail_comment_like_count_view);
        commentCountView = (TextView) findViewById(R.id.detail_comment_comment_count_view);
        dateView = (TextView) findViewById(R.id.detail_comment_date_view);
        // Each count view carries its icon as a left compound drawable at its intrinsic size, so
        // the icon is part of that view and counts in its measured height.
        Drawable commentDrawable = getResources().getDrawable(R.drawable.detail_comment_count);
        commentCountView.setCompoundDrawablesWithIntrinsicBounds(commentDrawable, null, null, null);
        Drawable upvoteDrawable = getResources().getDrawable(R.drawable.detail_upvote_selector);
        likeCountView.setCompoundDrawablesWithIntrinsicBounds(upvoteDrawable, null, null, null);
    }

    public final void loadAvatar(Context mContext, String avatarUrl) {
        // Loads into coverView, passing the default head drawable along with the URL and the
        // device image options.
        ImageLoader.loadImage(avatarUrl, DeviceUtils.getImageOptions(mContext), coverView, R.drawable.person_default_head_img);
    }

    @Override
    public void initSizes(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        // The avatar is square, with both sides set by the size_35 dimension.
        coverWidth = (int) getResources().getDimension(R.dimen.size_35);
        coverHeight = coverWidth;
    }

    @Override
    public void loadDimensions(Context context) {
        Resources resources = context.getResources();
        coverPaddingLeft = (int) resources.getDimension(R.dimen.detail_comment_cover_padding_left);
        coverPaddingTop = (int) resources.getDimension(R.dimen.detail_comment_cover_padding_top);
        namePaddingLeft = (int) resources.getDimension(R.dimen.detail_comment_name_padding_left);
        paddingSmall = (int) resources.getDimension(R.dimen.padding_little_small);
    }

    @Override
    public void createRects(Context mContext) {
        coverRect = new Rect();
        nameRect = new Rect();
        authorRect = new Rect();
        menuRect = new Rect();
        contentRect = new Rect();
        likeRect = new Rect();
        commentRect = new Rect();
        dateRect = new Rect();
    }

    /**
     * 获得评论的ID
     * @return commentId
     */
    public int getCommentId() {
        return commentId;
    }

    public int getPosition() {
        return position;
    }

    public String getUserName() {
        // Reads the name back from the name view, so it returns whatever setUserName last set.
        return nameView.getText().toString();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Most children are placed straight from their rects; the mark view is placed only when it
        // exists.
        coverView.layout(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom);
        authorView.layout(authorRect.left, authorRect.top, authorRect.right, authorRect.bottom);
        nameView.layout(nameRect.left, nameRect.top, nameRect.right, nameRect.bottom);
        menuView.layout(menuRect.left, menuRect.top, menuRect.right, menuRect.bottom);
        contentView.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
        likeCountView.layout(likeRect.left, likeRect.top, likeRect.right, likeRect.bottom);
        commentCountView.layout(commentRect.left, commentRect.top, commentRect.right, commentRect.bottom);
        dateView.layout(dateRect.left, dateRect.top, dateRect.right, dateRect.bottom);

        if(markView != null) {
            layoutInRect(markView, markRect);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes and rects are computed only while no size is cached yet
        if(measuredWidth == 0 || measuredHeight == 0) {
            // On the first pass the width comes from the parent's spec; later passes keep it even
            // if the spec changes.
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            loadAuthorDrawableSize();
            measureName();
            // measureContent reads menuWidth, which is copied here from the name's height, so this
            // step must stay before it.
            copyNameSizeToMenu();
            measureContent();
            measureLikeCount();
            measureCommentCount();
            measureDate();
            measureMark();
            // Row height stacks the top padding, the name, the date, the content and the count
            // row.
            int contentHeightAndLikeCountHeight = contentHeight + dateHeight + likeHeight + coverPaddingTop + nameHeight;
            // If that stack is not taller than the mark image, the mark plus the top padding sets
            // the row height instead; while no mark was ever set, markHeight stays 0 and the stack
            // wins.
            if(contentHeightAndLikeCountHeight > markHeight) {
                measuredHeight = contentHeightAndLikeCountHeight;
            } else {
                measuredHeight = markHeight + coverPaddingTop;
            }
            // Each rect builds on an earlier one: author and name on the cover, menu and date on
            // the name, content on the date, comment count on the content, like count on the
            // comment count, and the mark on the date. This order must stay.
            layoutCover();
            layoutAuthor();
            layoutName();
            layoutMenu();
            layoutDate();
            layoutContent();
            layoutCommentCount();
            layoutLikeCount();
            layoutMark();
        }
        // Runs on every pass, forcing each child back to its cached size even when the block above
        // was skipped.
        measureExactly(coverView, coverWidth, coverHeight);
        measureExactly(nameView, nameWidth, nameHeight);
        measureExactly(contentView, contentWidth, contentHeight);
        measureExactly(authorView, authorWidth, authorHeight);
        measureExactly(menuView, menuWidth, menuHeight);
        measureExactly(likeCountView, likeWidth, likeHeight);
        measureExactly(commentCountView, commentWidth, commentHeight);
        measureExactly(dateView, dateWidth, dateHeight);
        if(markView != null) {
            measureExactly(markView, markWidth, markHeight);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private void loadAuthorDrawableSize() {
        Drawable drawable = authorView.getDrawable();
        // Requires authorView to hold a drawable at the first measure; setIsAuthor(true) sets one.
        // Its intrinsic size is used even while the badge is hidden.
        authorWidth = drawable.getIntrinsicWidth();
        authorHeight = drawable.getIntrinsicHeight();
    }

    private void measureName() {
        // The name is measured without limits, then its width is clamped so it does not run into
        // the menu on the right.
        nameView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        nameWidth = nameView.getMeasuredWidth();
        if (nameWidth > measuredWidth - coverWidth - menuWidth - coverPaddingLeft - namePaddingLeft * 2 - paddingSmall) {
            nameWidth = measuredWidth - coverWidth - menuWidth - coverPaddingLeft - namePaddingLeft * 2;
        }
        nameHeight = nameView.getMeasuredHeight();
    }

    private void copyNameSizeToMenu() {
        menuHeight = nameHeight;
        // The menu is square, as wide as the name line is tall.
        menuWidth = nameHeight;
    }

    private void measureContent() {
        // The content may be at most as wide as the space right of the avatar, less half the menu
        // width; AT_MOST lets a short comment keep its own narrower width.
        int maxContentWidth = measuredWidth - coverPaddingLeft - coverWidth - namePaddingLeft * 2 - menuWidth / 2;
        contentView.measure(MeasureSpec.makeMeasureSpec(maxContentWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(screenHeight,
                        MeasureSpec.AT_MOST));
        contentWidth = contentView.getMeasuredWidth();
        contentHeight = contentView.getMeasuredHeight();
    }

    private void measureLikeCount() {
        likeCountView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Only the height comes from measuring; the width is a fixed share of the row: 1080 pixels
        // give 1080 * 90 / 640 = 151.
        likeWidth = measuredWidth * 90 / 640;
        likeHeight = likeCountView.getMeasuredHeight();
    }

    private void measureCommentCount() {
        commentCountView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Same rule as the like count, so both count views are equally wide.
        commentWidth = measuredWidth * 90 / 640;
        commentHeight = commentCountView.getMeasuredHeight();
    }

    private void measureDate() {
        dateView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The date gets a third of the row width, 360 of 1080; layoutMark places the mark relative
        // to the date's right edge.
        dateWidth = measuredWidth / 3;
        dateHeight = dateView.getMeasuredHeight();
    }

    private void measureMark() {
        if(markView != null) {
            measureWrapContent(markView);
            // The wrap-content measure is replaced by a square sized from the row width: 1080
            // pixels give 172 by 172.
            markWidth = measuredWidth * 172 / 1080;
            markHeight = markWidth;
        }
    }

    private void layoutCover() {
        coverRect.top = coverPaddingTop;
        coverRect.bottom = coverRect.top + coverHeight;
        coverRect.left = coverPaddingLeft;
        coverRect.right = coverRect.left + coverWidth;
    }

    private void layoutAuthor() {
        // Moving up by half its height centers the badge on the avatar's bottom edge; the left
        // offset centers it across the avatar.
        authorRect.top = coverRect.bottom - (authorHeight >> 1);
        authorRect.bottom = authorRect.top + authorHeight;
        authorRect.left = coverRect.left + ((coverWidth - authorWidth) >> 1);
        authorRect.right = authorRect.left + authorWidth;
    }

    private void layoutName() {
        nameRect.left = coverRect.right + namePaddingLeft;
        nameRect.right = nameRect.left + nameWidth;
        nameRect.top = coverRect.top;
        nameRect.bottom = nameRect.top + nameHeight;
    }

    private void layoutMenu() {
        // The menu and the comment count share the right inset namePaddingLeft.
        menuRect.right = measuredWidth - namePaddingLeft;
        menuRect.left = menuRect.right - menuWidth;
        menuRect.top = nameRect.top;
        menuRect.bottom = menuRect.top + menuHeight;
    }

    private void layoutDate() {
        dateRect.left = nameRect.left;
        dateRect.right = dateRect.left + dateWidth;
        dateRect.top = nameRect.bottom;
        dateRect.bottom = dateRect.top + dateHeight;
    }

    private void layoutContent() {
        contentRect.left = dateRect.left;
        contentRect.right = contentRect.left + contentWidth;
        contentRect.top = dateRect.bottom;
        contentRect.bottom = contentRect.top + contentHeight;
    }

    private void layoutCommentCount() {
        commentRect.right = measuredWidth - namePaddingLeft;
        commentRect.left = commentRect.right - commentWidth;
        commentRect.top = contentRect.bottom;
        commentRect.bottom = commentRect.top + commentHeight;
    }

    private void layoutLikeCount() {
        // The like count sits on the same row as the comment count, to its left, separated by
        // namePaddingLeft.
        likeRect.right = commentRect.left - namePaddingLeft;
        likeRect.left = likeRect.right - likeWidth;
        likeRect.top = commentRect.top;
        likeRect.bottom = commentRect.bottom;
    }

    private void layoutMark() {
        if(markView != null){
            // The mark starts at half the top padding and half its own width past the date's end:
            // a date ending at 500 with a 172 mark gives left 586.
            markRect.top = coverPaddingTop >> 1;
            markRect.bottom = markRect.top + markHeight;
            markRect.left = dateRect.right + (markWidth >> 1);
            markRect.right = markRect.left + markWidth;
        }
    }

    /**
     * 设置评论量
     * @param commentsTotal 评论量
     */
    public void setCommentCount(int commentsTotal) {
        commentCountView.setText(String.valueOf(commentsTotal));
        // The gray color is applied again on every call.
        commentCountView.setTextColor(getResources().getColor(R.color.category_item_gray_text_color));
    }

    /**
     * 设置评论ID
     * @param commentId 评论ID
     */
    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    /**
     * 设置评论内容
     * @param content 内容
     */
    public final void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * 设置评论日期
     * @param time 评论日期
     */
    public final void setDate(long time) {
        // Shows the time as relative text from UiUtil.formatTimeAgo.
        dateView.setText(UiUtil.formatTimeAgo(context, time));
    }

    /**
     * 设置是否为作者
     * @param isAuthor 是否为作者
     */
    public final void setIsAuthor(boolean isAuthor) {
        if (isAuthor) {
            authorView.setVisibility(View.VISIBLE);
            // An author gets the badge and one name color; others get the other color and a badge
            // set to GONE, which takes it out of layout.
            authorView.setImageDrawable(getResources().getDrawable(R.drawable.author_icon));
            nameView.setTextColor(getResources().getColor(R.color.text_light_green_color));
        } else {
            authorView.setVisibility(View.GONE);
            nameView.setTextColor(getResources().getColor(R.color.text_cyan_color));
        }
    }

    /**
     * 设置评论是否被喜欢
     * @param isLike 是否被喜欢
     */
    public void setIsLike(boolean isLike) {
        if(isLike) {
            // The selected state lets the upvote selector drawable set in initViews show its
            // selected look, with a matching text color.
            likeCountView.setSelected(true);
            likeCountView.setTextColor(getResources().getColor(R.color.green_text_color));
        } else {
            likeCountView.setSelected(false);
            likeCountView.setTextColor(getResources().getColor(R.color.category_item_gray_text_color));
        }
    }

    /**
     * 设置评论喜欢按钮的单击事件
     * @param clickListener 单击监听器
     */
    public void setLikeClickListener(OnClickListener clickListener) {
        likeCountView.setOnClickListener(clickListener);
    }

    /**
     * 设置评论被喜欢量
     * @param likeCount 被喜欢量
     */
    public void setLikeCount(int likeCount) {
        likeCountView.setText(String.valueOf(likeCount));
    }

    /**
     * 设置评论标签
     * @param tagUrl 标签URL
     */
    public void setMarkView(String tagUrl) {
        // Any previous mark view leaves the hierarchy first, so an empty URL leaves the row with
        // no attached mark.
        removeView(markView);
        if(!TextUtils.isEmpty(tagUrl)) {
            markRect = null;
            // Each non-empty URL gets a fresh ImageView and rect, and the image loads with
            // quality_comment passed along.
            markView = new ImageView(context);
            markView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(markView);
            markRect = new Rect();
            ImageLoader.loadImage(tagUrl, markView, R.drawable.quality_comment);
        }
    }

    /**
     * 设置更多菜单单击事件
     * @param clickListener 单击监听器
     */
    public void setMenuClickListener(OnClickListener clickListener) {
        menuView.setOnClickListener(clickListener);
    }

    public void setPosition(int position) {
        this.position = position;
        // The tags let a listener shared by many rows read the row position from the clicked view.
        likeCountView.setTag(position);
        commentCountView.setTag(position);
    }
    /**
     * 设置创建评论用户ID
     * @param userId 用户ID
     */
    public void setUserId(int userId) {
        this.userId = userId;
        // The menu is tagged with the comment's user id and is visible only when that id matches
        // the one from UserPrefs.
        menuView.setTag(this.userId);
        if(this.userId == UserPrefs.getUserId(context)) {
            menuView.setVisibility(View.VISIBLE);
        } else {
            menuView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置创建评论用户名称
     * @param userName 用户名称
     */
    public final void setUserName(String userName) {
        nameView.setText(userName);
    }

}
