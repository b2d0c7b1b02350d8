/*
 * Lays out a row with a square cover image, a name beside it, a prompt icon at the right edge with
 * a title text to its left, and a one-pixel line along the bottom, placing each child by hand from
 * stored Rects. initSizes takes the row width from the screen width. onMeasure works out every
 * size and Rect in one block that runs only while measuredWidth or measuredHeight is zero; since
 * that block sets measuredHeight, later passes reuse the stored geometry. onLayout only copies the
 * Rects onto the children. setData and the prompt setters fill the children from an
 * ApiMyCenterItem and show or hide the prompt.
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
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.models.ApiMyCenterResult;
import com.sysato.comic.broadcast.UiUtil;
import com.bravovio.image.ImageLoader;

public class PersonFunctionItemView extends CustomLayoutView
{
    private int coverPaddingLeft, coverPaddingTop, coverPaddingBottom;
    private Rect coverRect;
    private int namePaddingLeft;
    private Rect nameRect;
    private int promptPaddingRight, promptTitlePaddingRight;
    private Rect promptRect, promptTitleRect;
    private Rect placeholderRect;
    private Rect lineRect;
    private int coverWidth, coverHeight;
    private int nameWidth, nameHeight;
    private int lineWidth, lineHeight;
    private int promptIconWidth, promptIconHeight;
    private int promptTitleWidth, promptTitleHeight;
    private int badgeMargin, badgeWidth, badgeHeight;
    private Rect badgeRect;

    private TextView promptTitleView;
    private ImageView coverView;
    private TextView nameView;
    private ImageView lineView;
    private ImageView promptView;

    public PersonFunctionItemView(Context context)
    {
        this(context, null);
    }

    public PersonFunctionItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundResource(R.drawable.list_item_selector);
    }

    /**
     * The cover side is 8% of the row width: 1080 px gives (int)(1080 * 0.1 * 0.8) = 86. The cover
     * is square, so the height copies the width.
     */
    private void computeCoverSize()
    {
        int p = measuredWidth;
        coverWidth = (int) (p * 0.1 * 0.8);
        coverHeight = coverWidth;
    }

    /**
     * Measures the title at its natural size, then caps the width at two thirds of the row minus
     * twice the title's right padding and the icon width. A 1080 px row, 16 px padding and a 24 px
     * icon give a cap of 720 - 32 - 24 = 664. promptIconWidth must already be set, so
     * measurePromptIcon runs first in onMeasure.
     */
    private void measurePromptTitle()
    {
        promptTitleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec
                .UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        promptTitleWidth = promptTitleView.getMeasuredWidth();

        int m = (measuredWidth << 1) / 3 - (promptTitlePaddingRight << 1) - promptIconWidth;
        if (promptTitleWidth > m) promptTitleWidth = m;
        promptTitleHeight = promptTitleView.getMeasuredHeight();
    }

    /**
     * The sizes come from the drawable's intrinsic size, so the prompt view must hold a drawable
     * when this runs.
     */
    private void measurePromptIcon()
    {
        Drawable d = promptView.getDrawable();
        promptIconWidth = d.getIntrinsicWidth();
        promptIconHeight = d.getIntrinsicHeight();
    }

    private void measureName()
    {
        nameView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View
                .MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        nameHeight = nameView.getMeasuredHeight();
        nameWidth = nameView.getMeasuredWidth();
    }

    /**
     * Needs coverWidth, so it runs after computeCoverSize. The line spans from the name's left
     * edge to the right edge of the row. Its height is fixed at one pixel and is also added into
     * the row height.
     */
    private void computeLineWidth()
    {
        lineWidth = measuredWidth - coverPaddingLeft - namePaddingLeft - coverWidth;
        lineHeight = 1;
    }

    /**
     * Depends on promptRect, so layoutPrompt must run first. The title ends
     * promptTitlePaddingRight to the left of the icon and is centred vertically in the row.
     */
    private void layoutPromptTitle()
    {
        promptTitleRect.right = promptRect.left - promptTitlePaddingRight;
        promptTitleRect.left = promptTitleRect.right - promptTitleWidth;
        promptTitleRect.top = (measuredHeight - promptTitleHeight) >> 1;
        promptTitleRect.bottom = promptTitleRect.top + promptTitleHeight;
    }

    /**
     * Right-aligned, inset by promptPaddingRight, and centred vertically: a 111 px row and a 24 px
     * icon give a top of (111 - 24) >> 1 = 43.
     */
    private void layoutPrompt()
    {
        promptRect.right = measuredWidth - promptPaddingRight;
        promptRect.left = promptRect.right - promptIconWidth;

        promptRect.top = (measuredHeight - promptIconHeight) >> 1;
        promptRect.bottom = promptRect.top + promptIconHeight;
    }

    private void layoutCover()
    {
        coverRect.left = coverPaddingLeft;
        coverRect.right = coverRect.left + coverWidth;
        coverRect.top = coverPaddingTop;
        coverRect.bottom = coverRect.top + coverHeight;
    }

    private void layoutName()
    {
        nameRect.left = coverPaddingLeft + namePaddingLeft + coverWidth;
        nameRect.right = nameRect.left + nameWidth;
        // Centred against the cover rather than the whole row, so layoutCover must run first.
        nameRect.top = coverRect.top + ((coverHeight - nameHeight) >> 1);
        nameRect.bottom = nameRect.top + nameHeight;
    }

    private void layoutBadge()
    {
        badgeRect.left = nameRect.right + badgeMargin;
        badgeRect.right = badgeRect.left + badgeWidth;
        badgeRect.top = (measuredHeight - badgeHeight) >> 1;
        badgeRect.bottom = badgeRect.top + badgeHeight;
    }

    private void layoutLine()
    {
        lineRect.right = measuredWidth;
        // Right-aligned with lineWidth from computeLineWidth, so its left edge lands at
        // coverPaddingLeft + namePaddingLeft + coverWidth, the same x as the name's left edge.
        lineRect.left = lineRect.right - lineWidth;

        lineRect.bottom = measuredHeight;
        lineRect.top = lineRect.bottom - lineHeight;
    }

    @Override
    public void initViews(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.activity_person_function_item_view, this);
        promptTitleView = (TextView) findViewById(R.id.person_prompt_title_view);
        coverView = (ImageView) findViewById(R.id.person_funtion_image);
        nameView = (TextView) findViewById(R.id.person_funtion_text);
        lineView = (ImageView) findViewById(R.id.person_function_line_view);
        promptView = (ImageView) findViewById(R.id.person_prompt_view);
    }

    @Override
    public void initSizes(Context context)
    {
        // The row width is the full display width from the default display's metrics, not a value
        // from the parent's measure spec.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        measuredWidth = outMetrics.widthPixels;
    }

    @Override
    public void loadDimensions(Context context)
    {
        Resources resource = context.getResources();
        coverPaddingLeft = (int) resource.getDimension(R.dimen.person_function_cover_padding_left);
        coverPaddingTop = (int) resource.getDimension(R.dimen.person_function_cover_padding_top);
        coverPaddingBottom = (int) resource.getDimension(R.dimen.person_function_cover_padding_bottom);
        namePaddingLeft = (int) resource.getDimension(R.dimen.person_function_name_padding_left);
        promptPaddingRight = (int) resource.getDimension(R.dimen.person_function_prompt_padding_right);
        promptTitlePaddingRight = (int) resource.getDimension(R.dimen.person_function_prompt_title_padding_right);
        badgeMargin = (int) resource.getDimension(R.dimen.padding_small);
    }

    @Override
    public void createRects(Context context)
    {
        coverRect = new Rect();
        nameRect = new Rect();
        placeholderRect = new Rect();
        lineRect = new Rect();
        promptTitleRect = new Rect();
        promptRect = new Rect();
        badgeRect = new Rect();
    }

    public final ImageView getCoverView()
    {
        return coverView;
    }

    public final TextView getNameView()
    {
        return nameView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        coverView.layout(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom);
        nameView.layout(nameRect.left, nameRect.top, nameRect.right, nameRect.bottom);
        lineView.layout(lineRect.left, lineRect.top, lineRect.right, lineRect.bottom);
        promptTitleView.layout(promptTitleRect.left, promptTitleRect.top, promptTitleRect.right, promptTitleRect
                .bottom);
        promptView.layout(promptRect.left, promptRect.top, promptRect.right, promptRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored. Order in this block matters: the cover and icon sizes
        // feed the title cap and the line width, measuredHeight must be set before the layout
        // helpers centre on it, and layoutPrompt comes before layoutPromptTitle.
        if (measuredWidth == 0 || measuredHeight == 0)
        {
            computeCoverSize();
            measureName();
            computeLineWidth();
            measurePromptIcon();
            measurePromptTitle();
            // The row height is the top and bottom cover padding, the cover and the one-pixel
            // line, for example 12 + 12 + 86 + 1 = 111.
            measuredHeight = coverPaddingTop + coverPaddingBottom + coverHeight + lineHeight;
            layoutCover();
            layoutName();
            layoutBadge();
            layoutLine();
            layoutPrompt();
            layoutPromptTitle();
        }
        // Runs on every pass, outside the one-time block, so the title is re-measured at its
        // stored width and height even after its text changes.
        measureExactly(promptTitleView, promptTitleWidth, promptTitleHeight);
        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public final void setData(ApiMyCenterResult.ApiMyCenterItem data)
    {
        // An empty title, description or image leaves the child's previous content in place rather
        // than clearing it.
        if (!TextUtils.isEmpty(data.title)) nameView.setText(data.title);
        if (!TextUtils.isEmpty(data.description)) promptTitleView.setText(data.description);

        if (!TextUtils.isEmpty(data.image)) ImageLoader.loadImage(data.image, coverView, R.mipmap.app_icon);

        // The prompt icon shows only when the item's updateTime is strictly newer than the
        // timestamp stored for this id; an equal value hides it.
        long last = UserPrefs.getUserCenterTimestamp(context, data.id);
        setPrompt(data.updateTime > last);
    }

    public final void setExpireTime(long expireTime)
    {
        // A positive expiry shows a gray line with the formatted date. Zero or negative only turns
        // the title green and leaves its text unchanged.
        if (expireTime > 0)
        {
            setPromptTextColor(getResources().getColor(R.color.person_sign_gray_color));
            promptTitleView.setText(getResources().getString(R.string.person_month_card_last_text, UiUtil
                    .formatDate(expireTime)));
        } else
        {
            setPromptTextColor(getResources().getColor(R.color.green_text_color));
        }
    }

    public final void setPrompt(int count)
    {
        // A positive count shows the icon and a count text. Zero or negative hides both, the title
        // with GONE.
        if (count > 0)
        {
            setPrompt(true);
            promptTitleView.setText(context.getResources().getString(R.string.person_prompt_text, count));
            promptTitleView.setVisibility(View.VISIBLE);

        } else
        {
            promptTitleView.setVisibility(GONE);
            setPrompt(false);
        }
    }

    public final void setPrompt(boolean show)
    {
        if (show) promptView.setVisibility(View.VISIBLE);
        else promptView.setVisibility(GONE);
    }

    public final void setPromptTextColor(int color)
    {
        promptTitleView.setTextColor(color);
    }

    /**
     * Takes a string resource id; the String overload below sets literal text.
     */
    public final void setPromptTitleText(int ref)
    {
        promptTitleView.setText(ref);
    }

    public final void setPromptTitleText(String text)
    {
        promptTitleView.setText(text);
    }

    /**
     * Takes a colour resource id and resolves it, unlike setPromptTextColor, which takes the
     * colour value itself.
     */
    public final void setPromptTitleTextColor(int ref)
    {
        promptTitleView.setTextColor(getResources().getColor(ref));
    }
}
