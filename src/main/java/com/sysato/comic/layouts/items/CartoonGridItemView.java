/*
 * Lays out a grid cell. The cover fills the cell width at a height set by coverRatio, and a rank
 * badge is inset at the cover's bottom-right corner. The title sits below the cover, with an
 * optional episode-update line centered under it. Unlike the list rows, onMeasure recomputes every
 * size and rect on each pass from the width the parent offers. onLayout only places the four
 * inflated children in those rects. Setters update the content, and setCoverRadio changes the
 * ratio used by the next measure.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;
import com.bravovio.image.ImageLoader;

public class CartoonGridItemView extends CustomLayoutView {
    private ImageView coverView;
    private TextView titleView;
    private ImageView rankView;
    private TextView episodeView;

    private int titlePaddingTop;
    private int horizontalPadding;
    private int bottomSpacing;
    private int rankMargin;

    private int measuredWidth2;
    private int measuredHeight2;
    private int viewWidth;
    private int coverHeight;
    private int titleWidth;
    private int titleHeight;
    private int episodeWidth;
    private int episodeHeight;
    private int rankWidth;
    private int rankHeight;

    private Rect coverRect;
    private Rect titleRect;
    private Rect rankRect;
    private Rect episodeRect;
    /**
     * Cover width divided by height: onMeasure divides the cell width by it, so smaller values
     * give taller covers.
     */
    private float coverRatio = 0.7368421F;


    /**
     * Six badges, and setItemRank uses the index directly, so valid ranks are 0 to 5.
     */
    private static final int[] RANK_ICONS = new int[]{
            R.drawable.cartoon_rank_one,
            R.drawable.cartoon_rank_two,
            R.drawable.cartoon_rank_three,
            R.drawable.cartoon_rank_four,
            R.drawable.cartoon_rank_five,
            R.drawable.cartoon_rank_six,
    };

    public CartoonGridItemView(Context context) {
        super(context);
    }

    @Override
    public void initViews(Context context) {
        applyRippleBackground();

        LayoutInflater.from(context).inflate(R.layout.layout_cartoon_grid_item_view, this);
        coverView = (ImageView) findViewById(R.id.cartoon_cover);
        titleView = (TextView) findViewById(R.id.cartoon_title);
        rankView = (ImageView) findViewById(R.id.cartoon_rank);
        episodeView = (TextView) findViewById(R.id.cartoon_episode_update);
    }

    @Override
    public void loadDimensions(Context context) {
        titlePaddingTop = (int) getResources().getDimension(R.dimen.padding_10_size);
        horizontalPadding = (int) getResources().getDimension(R.dimen.padding_8_size);
        rankMargin = (int) getResources().getDimension(R.dimen.padding_5_size);
    }

    @Override
    public void createRects(Context context) {
        coverRect = new Rect();
        titleRect = new Rect();
        rankRect = new Rect();
        episodeRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInRect(coverView, coverRect);
        layoutInRect(titleView, titleRect);
        layoutInRect(rankView, rankRect);
        layoutInRect(episodeView, episodeRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth2 = MeasureSpec.getSize(widthMeasureSpec);
        // 封面
        viewWidth = measuredWidth2;
        // Truncates: a 300 px wide cell with the default ratio gives 300 / 0.7368421 ≈ 407.14, so
        // coverHeight is 407.
        coverHeight = (int) (viewWidth / coverRatio);

        // Inset by horizontalPadding on both sides, with << 1 doubling it: a padding of 16 on a
        // 300 px cell leaves 268.
        titleWidth = measuredWidth2 - (horizontalPadding << 1);
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleHeight = titleView.getMeasuredHeight();

        measureWrapContent(rankView);
        rankWidth = rankView.getMeasuredWidth();
        rankHeight = rankView.getMeasuredHeight();

        // A hidden episode line takes no space: its size is zeroed, so it adds nothing to the
        // height below.
        if (episodeView.getVisibility() == View.VISIBLE) {
            measureWrapContent(episodeView);
            episodeWidth = episodeView.getMeasuredWidth();
            episodeHeight = episodeView.getMeasuredHeight();
        } else {
            episodeWidth = 0;
            episodeHeight = 0;
        }

        // titleHeight is not part of this sum; below the cover the cell reserves only
        // titlePaddingTop, bottomSpacing and the episode line's height.
        measuredHeight2 = coverHeight + bottomSpacing + episodeHeight + titlePaddingTop;

        // 尺寸
        measureExactly(coverView, viewWidth, coverHeight);
        measureExactly(titleView, titleWidth, titleHeight);
        measureExactly(rankView, rankWidth, rankHeight);
        measureExactly(episodeView, episodeWidth, episodeHeight);

        // 位置
        coverRect.top = 0;
        coverRect.left = 0;
        coverRect.right = coverRect.left + measuredWidth2;
        coverRect.bottom = coverRect.top + coverHeight;

        titleRect.top = coverRect.bottom + titlePaddingTop;
        titleRect.left = horizontalPadding;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.bottom = titleRect.top + titleHeight;

        // The badge sits rankMargin in from the cover's right and bottom edges, so it overlaps the
        // cover area.
        rankRect.right = coverRect.right - rankMargin;
        rankRect.left = rankRect.right - rankWidth;
        rankRect.bottom = coverRect.bottom - rankMargin;
        rankRect.top = rankRect.bottom - rankHeight;

        // Stacked directly under the title and centered horizontally: a 300 px cell and 120 px of
        // text give left (300 - 120) / 2 = 90.
        episodeRect.top = titleRect.bottom;
        episodeRect.left = (measuredWidth2 - episodeWidth) / 2;
        episodeRect.right = episodeRect.left + episodeWidth;
        episodeRect.bottom = episodeRect.top + episodeHeight;
        setMeasuredDimension(measuredWidth2, measuredHeight2);
    }

    public final void setCover(String url) {
        ImageLoader.loadImage(url, coverView, R.drawable.cover_default_bg);
    }

    public void setCoverRadio(float radio) {
        coverRatio = radio;
    }

    public void setEpisodeCount(int episodeCount) {
        // Nothing in this class hides the episode line again, so once shown it stays visible until
        // a caller changes its visibility.
        episodeView.setVisibility(View.VISIBLE);
        episodeView.setText(getResources().getString(R.string.cartoon_episode_update_count, episodeCount));
    }

    /**
     * Indexes outside 0..5, such as -1 or 6, hide the badge instead of throwing.
     */
    public void setItemRank(int index) {
        if (index < 0 || index >= RANK_ICONS.length) {
            hideRank();
            return;
        }
        showRank();
        rankView.setImageResource(RANK_ICONS[index]);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void hideRank() {
        rankView.setVisibility(View.GONE);
    }

    public void showRank() {
        rankView.setVisibility(View.VISIBLE);
    }

    @Override
    public void initSizes(Context context) {
        // A fixed gap that onMeasure adds into the measured height.
        bottomSpacing = (int) getResources().getDimension(R.dimen.size_33);
    }

    private void applyRippleBackground() {
        // Reads the theme's selectableItemBackground drawable. The TypedArray is recycled right
        // after the single read because it is a pooled object.
        int[] attrs = {android.R.attr.selectableItemBackground};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        Drawable foreground = ta.getDrawable(0);
        ta.recycle();
        // View.setForeground exists from API 23, so newer devices draw the touch feedback over the
        // children, and older ones use it as the background instead.
        if (Build.VERSION.SDK_INT > 22) {
            setForeground(foreground);
        } else {
            setBackgroundDrawable(foreground);
        }
    }
}
