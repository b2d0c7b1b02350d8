/*
 * Places a cover at fixed padding on the left, with an optional badge over its top-left corner.
 * The column to the right stacks the title, subtitle, description, and the watch and like
 * counters. Each measure helper stores a child's width and height in fields, each layout helper
 * turns those into a rect, and onLayout only copies the rects to the children. The row's height
 * depends only on the cover and its paddings, never on the text. Setters change content and
 * visibility, and counters above 1000 collapse to a short k form.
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
import com.bravovio.image.ImageLoader;

import java.text.DecimalFormat;

/**
 * List row with the cover on the left and a text column on its right. Sizes and rects are computed
 * on the first measure and again after requestRemeasure, which the lists call when they bind a row.
 */
public class CartoonItemView extends CustomLayoutView {
    public ImageView coverView;
    public ImageView topLeftMarkView;
    public TextView titleView;
    public TextView subTitleView;
    public TextView describeView;
    public TextView watchCountView;
    public TextView likeCountView;

    /**
     * Pixel paddings read from resources in loadDimensions; the int casts drop any fraction.
     */
    private int coverPaddingLeft;
    private int coverPaddingTop;
    private int textPaddingLeft;
    private int subTitlePaddingTop;
    private int describePaddingTop;
    private int watchPaddingTop;

    private int coverPaddingBottom;
    private int padding10;
    private int padding3;

    /**
     * coverWidth and coverHeight come from initSizes. The other sizes are filled by the measure
     * helpers and reused on cached passes.
     */
    private int coverWidth;
    private int coverHeight;
    private int topLeftWidth;
    private int topLeftHeight;
    private int titleWidth;
    private int titleHeight;
    private int subTitleWidth;
    private int subTitleHeight;
    private int describeWidth;
    private int describeHeight;
    private int likeWidth;
    private int likeHeight;
    private int watchWidth;
    private int watchHeight;
    private int screenWidth;

    private Rect coverRect;
    private Rect topLeftRect;
    private Rect titleRect;
    private Rect subTitleRect;
    private Rect describeRect;
    private Rect watchRect;
    private Rect likeRect;

    public CartoonItemView(Context context) {
        this(context, null);
    }

    public CartoonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.list_item_selector);
    }

    /**
     * Uses the drawable's intrinsic size. With no drawable, the previous values (initially 0) are
     * kept, which gives the badge an empty rect.
     */
    private void measureTopLeftMark() {
        Drawable drawable = topLeftMarkView.getDrawable();
        if (drawable != null) {
            topLeftWidth = drawable.getIntrinsicWidth();
            topLeftHeight = drawable.getIntrinsicHeight();
        }
    }


    /**
     * Counts of 0 or below hide the view. Above 1000, the count is divided by 1000, shown with at
     * most two decimals and a k suffix: 1500 gives 1.5k and 2000 gives 2k, while exactly 1000
     * stays 1000.
     */
    private void setCount(int count, TextView view) {
        if (count > 0) {
            String value;
            if (count > 1000) {
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                String countDouble = decimalFormat.format((double) count / 1000);
                value = countDouble + "k";
            } else {
                value = String.valueOf(count);
            }
            view.setText(value);
            view.setVisibility(View.VISIBLE);
            return;
        }
        view.setVisibility(View.GONE);
    }

    private void measureTitle() {
        // Takes all the width right of the cover, with no right margin: for example, width 1080,
        // cover padding 30, cover 288 and text padding 30 leave 732.
        titleWidth = measuredWidth - coverPaddingLeft - coverWidth - textPaddingLeft;
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleHeight = titleView.getMeasuredHeight();
    }

    private void measureSubTitle() {
        // Same column width as the title, so the two share a right edge; layoutLike also halves
        // this width.
        subTitleWidth = measuredWidth - coverPaddingLeft - coverWidth - textPaddingLeft;
        subTitleView.measure(MeasureSpec.makeMeasureSpec(subTitleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        subTitleHeight = subTitleView.getMeasuredHeight();
    }

    private void measureDescribe() {
        // Measured at its natural size in both directions, not bounded by the column width that
        // the title and subtitle get.
        describeView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        describeWidth = describeView.getMeasuredWidth();
        describeHeight = describeView.getMeasuredHeight();
    }

    private void measureWatch() {
        measureWrapContent(watchCountView);
        watchWidth = watchCountView.getMeasuredWidth();
        watchHeight = watchCountView.getMeasuredHeight();
    }

    private void measureLike() {
        measureWrapContent(likeCountView);
        likeWidth = likeCountView.getMeasuredWidth();
        likeHeight = likeCountView.getMeasuredHeight();
    }

    /**
     * Must run before the other layout helpers, since every other rect is derived from coverRect.
     */
    private void layoutCover() {
        coverRect.left = coverPaddingLeft;
        coverRect.right = coverRect.left + coverWidth;
        coverRect.top = coverPaddingTop;
        coverRect.bottom = coverRect.top + coverHeight;
    }

    /**
     * The title's top is coverRect.top + padding10. The subtitle, description and counters chain
     * from its bottom, so this must run before layoutSubTitle.
     */
    private void layoutTitle() {
        titleRect.left = coverRect.right + textPaddingLeft;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = coverRect.top + padding10;
        titleRect.bottom = titleRect.top + titleHeight;
    }

    /**
     * The badge is inset padding3 from the cover's top-left corner, so it overlaps that corner of
     * the cover.
     */
    private void layoutTopLeft() {
        topLeftRect.left = coverRect.left + padding3;
        topLeftRect.right = topLeftRect.left + topLeftWidth;
        topLeftRect.top = coverRect.top + padding3;
        topLeftRect.bottom = topLeftRect.top + topLeftHeight;
    }

    private void layoutSubTitle() {
        subTitleRect.left = coverRect.right + textPaddingLeft;
        subTitleRect.right = subTitleRect.left + subTitleWidth;
        subTitleRect.top = titleRect.bottom + subTitlePaddingTop;
        subTitleRect.bottom = subTitleRect.top + subTitleHeight;
    }

    private void layoutDescribe() {
        describeRect.left = coverRect.right + textPaddingLeft;
        describeRect.right = describeRect.left + describeWidth;
        describeRect.top = subTitleRect.bottom + describePaddingTop;
        describeRect.bottom = describeRect.top + describeHeight;
    }

    /**
     * The description and the watch count are both offset from the subtitle's bottom, each by its
     * own padding, not stacked on each other.
     */
    private void layoutWatch() {
        watchRect.left = coverRect.right + textPaddingLeft;
        watchRect.right = watchRect.left + watchWidth;
        watchRect.top = subTitleRect.bottom + watchPaddingTop;
        watchRect.bottom = watchRect.top + watchHeight;
    }

    private void layoutLike() {
        // Visibility is read when the rects are computed. With the watch count visible, the like
        // count starts half the column width further right (732 / 2 = 366 in the title example);
        // otherwise it takes the watch count's place.
        if (watchCountView.getVisibility() == View.VISIBLE) {
            likeRect.left = coverRect.right + textPaddingLeft + subTitleWidth / 2;
        } else {
            likeRect.left = coverRect.right + textPaddingLeft;
        }
        likeRect.right = likeRect.left + likeWidth;
        // Shares the watch count's vertical band, so both counters sit on one line.
        likeRect.top = watchRect.top;
        likeRect.bottom = watchRect.bottom;
    }

    public final void setCover(String cover) {
        ImageLoader.loadImage(cover, coverView, R.drawable.cover_default_bg);
    }

    /**
     * Each of these setters makes its view visible. Only hideTopLeftMark, setEpisodes and the
     * counter setters hide views again.
     */
    public void setDescribe(String describe) {
        describeView.setVisibility(View.VISIBLE);
        describeView.setText(describe);
    }

    public final void setEpisodes(int episodes, int viewType) {
        if (episodes > 0) {
            subTitleView.setVisibility(View.VISIBLE);
            // viewType 0 shows a fixed text without the number, and any other type formats the
            // episode count into the string. Zero or negative episodes hide the subtitle whatever
            // the viewType.
            if (viewType == 0) {
                subTitleView.setText(getResources().getString(R.string.video_episode_text));
            } else {
                subTitleView.setText(getResources().getString(R.string.category_update_episode_text, episodes));
            }
        } else {
            subTitleView.setVisibility(View.GONE);
        }
    }

    public final void setLike(int like) {
        this.setCount(like, likeCountView);
    }

    public void setSubTitle(String subTitle) {
        subTitleView.setVisibility(View.VISIBLE);
        subTitleView.setText(subTitle);
    }

    public final void setTitle(String title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    public final void setTopLeftMark(int resource) {
        topLeftMarkView.setVisibility(View.VISIBLE);
        topLeftMarkView.setImageResource(resource);
    }

    public final void setWatch(int count) {
        this.setCount(count, watchCountView);
    }

    @Override
    public void initSizes(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        coverWidth = (int) getResources().getDimension(R.dimen.size_96);
        // Height follows width by a fixed factor: if size_96 resolves to 288 px, 288 * 1.3581395 ≈
        // 391.14, which truncates to 391.
        coverHeight = (int) (coverWidth * 1.3581395F);
    }

    @Override
    public void loadDimensions(Context context) {
        Resources resources = context.getResources();
        coverPaddingLeft = (int) resources.getDimension(R.dimen.cartoon_item_cover_padding_left);
        coverPaddingTop = (int) resources.getDimension(R.dimen.cartoon_item_cover_padding_top);

        coverPaddingBottom = (int) resources.getDimension(R.dimen.cartoon_item_cover_padding_bottom);
        textPaddingLeft = (int) resources.getDimension(R.dimen.cartoon_item_text_padding_left);
        subTitlePaddingTop = (int) resources.getDimension(R.dimen.cartoon_item_sub_title_padding_top);
        describePaddingTop = (int) resources.getDimension(R.dimen.cartoon_item_describe_padding_top);
        watchPaddingTop = (int) resources.getDimension(R.dimen.cartoon_item_watch_padding_top);

        padding10 = (int) resources.getDimension(R.dimen.padding_10_size);
        padding3 = (int) resources.getDimension(R.dimen.padding_3);
    }

    @Override
    public void createRects(Context context) {
        coverRect = new Rect();
        topLeftRect = new Rect();
        titleRect = new Rect();
        subTitleRect = new Rect();
        describeRect = new Rect();
        watchRect = new Rect();
        likeRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cartoon_item_view, this);
        coverView = (ImageView) findViewById(R.id.cover_view);
        topLeftMarkView = (ImageView) findViewById(R.id.top_left_mark_view);
        titleView = (TextView) findViewById(R.id.title_view);
        subTitleView = (TextView) findViewById(R.id.cartoon_sub_title_view);
        describeView = (TextView) findViewById(R.id.cartoon_describe_view);
        watchCountView = (TextView) findViewById(R.id.cartoon_watch_count_view);
        likeCountView = (TextView) findViewById(R.id.cartoon_like_count_view);
        // A TextView only runs a marquee while selected or focused, so this lets a
        // marquee-ellipsized title scroll without focus.
        titleView.setSelected(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each child is placed in the rect computed during the last full measure; onLayout
        // computes nothing itself.
        layoutInRect(coverView, coverRect);
        layoutInRect(topLeftMarkView, topLeftRect);
        layoutInRect(titleView, titleRect);
        layoutInRect(subTitleView, subTitleRect);
        layoutInRect(describeView, describeRect);
        layoutInRect(watchCountView, watchRect);
        layoutInRect(likeCountView, likeRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width is taken from the spec only on the first pass and after requestRemeasure. Other
        // passes reuse the cached sizes.
        if (measuredWidth == 0 || measuredHeight == 0) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            // Measuring must finish before the layout helpers run, because they read the widths
            // and heights set here.
            measureTopLeftMark();
            measureTitle();
            measureSubTitle();
            measureDescribe();
            measureWatch();
            measureLike();
            // Fixed row height: only the cover and its top and bottom paddings count, so long text
            // gets no extra room.
            measuredHeight = coverPaddingTop + coverHeight + coverPaddingBottom;

            // 位置
            layoutCover();
            layoutTopLeft();
            layoutTitle();
            layoutSubTitle();
            layoutDescribe();
            layoutWatch();
            layoutLike();
        }

        // Runs on every pass, so children get the cached sizes even when the block above is
        // skipped.
        measureExactly(coverView, coverWidth, coverHeight);
        measureExactly(topLeftMarkView, topLeftWidth, topLeftHeight);
        measureExactly(titleView, titleWidth, titleHeight);
        measureExactly(subTitleView, subTitleWidth, subTitleHeight);
        measureExactly(describeView, describeWidth, describeHeight);
        measureExactly(watchCountView, watchWidth, watchHeight);
        measureExactly(likeCountView, likeWidth, likeHeight);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public final void hideTopLeftMark() {
        topLeftMarkView.setVisibility(View.GONE);
    }
}
