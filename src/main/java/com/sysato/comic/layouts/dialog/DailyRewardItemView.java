/*
 * Draws one day cell of the daily reward panel: a reward line above a day label, both inflated
 * from a layout into this view. onMeasure sizes each text to its content and stacks them, with
 * topPadding above the reward and gap between the two; onLayout then places the texts in those
 * rects. The setters fill in the day number and coin amount and pick one of three colour-and-icon
 * looks.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.font.FontLoader;

public class DailyRewardItemView extends CustomLayoutView {

    private TextView rewardView;
    private TextView rewardDayView;
    private int rewardWidth;
    private int rewardHeight;
    private int rewardDayWidth;
    private int rewardDayHeight;
    private Rect rewardRect;
    private Rect rewardDayRect;
    private int topPadding;
    private int gap;

    public DailyRewardItemView(Context context) {
        super(context);
    }

    @Override
    public void initViews(Context context) {
        setBackgroundColor(Color.TRANSPARENT);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as the root attaches the layout's children directly, which the
        // findViewById calls below rely on.
        inflater.inflate(R.layout.daily_reward_item_view, this);
        rewardView = (TextView) findViewById(R.id.reward);
        rewardDayView = (TextView)findViewById(R.id.reward_day);
        rewardView.setTypeface(FontLoader.loadTypeface(context));
        rewardDayView.setTypeface(FontLoader.loadTypeface(context));
    }

    @Override
    public void initSizes(Context context) {
        
    }

    @Override
    public void loadDimensions(Context context) {
        topPadding = (int)getResources().getDimension(R.dimen.padding_7_dp);
        gap = (int)getResources().getDimension(R.dimen.padding_5_size);
    }

    @Override
    public void createRects(Context context) {
        rewardRect = new Rect();
        rewardDayRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInRect(rewardView, rewardRect);
        layoutInRect(rewardDayView, rewardDayRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureWrapContent(rewardView);
        rewardWidth = rewardView.getMeasuredWidth();
        rewardHeight = rewardView.getMeasuredHeight();

        measureWrapContent(rewardDayView);
        rewardDayWidth = rewardDayView.getMeasuredWidth();
        rewardDayHeight = rewardDayView.getMeasuredHeight();

        // The width comes from the reward text alone. For example, reward 120x40, day 80x30,
        // topPadding 14 and gap 10 give a view 120 wide and 94 tall.
        measuredWidth = rewardWidth;
        measuredHeight = rewardHeight + rewardDayHeight + gap + topPadding;

        rewardRect.top = topPadding;
        rewardRect.bottom = rewardRect.top + rewardHeight;
        rewardRect.left = 0;
        rewardRect.right = rewardRect.left + rewardWidth;

        rewardDayRect.top = rewardRect.bottom + gap;
        rewardDayRect.bottom = rewardDayRect.top + rewardDayHeight;
        // Centres the day label under the reward text; with the numbers above, the left edge is
        // (120 - 80) >> 1 = 20. The edge goes negative when the label is wider than the reward
        // text.
        rewardDayRect.left = (measuredWidth - rewardDayWidth) >> 1;
        rewardDayRect.right = rewardDayRect.left + rewardDayWidth;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setItemDayIndex(int day) {
        // day fills the format argument of the day hint string.
        rewardDayView.setText(getResources().getString(R.string.daily_reward_day_hint_text, day));
    }

    public void setItemReward(int coin) {
        // coin fills the format argument of the coin hint string.
        rewardView.setText(getResources().getString(R.string.daily_reward_coin_hint_text, coin));
    }

    public void setRewardImageState(int state) {
        Resources resources = getResources();
        // State 0 uses the default coin with light gray text, 1 the light coin with green text,
        // and 2 the light coin with black text. Any other value leaves the icon and colours
        // unchanged.
        switch (state) {
            case 0:
                rewardView.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_reward_coin_default), null, null, null);
                rewardView.setTextColor(resources.getColor(R.color.text_light_gray_color));
                rewardDayView.setTextColor(resources.getColor(R.color.text_light_gray_color));
                break;
            case 1:
                rewardView.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_reward_coin_light), null, null, null);
                rewardView.setTextColor(resources.getColor(R.color.text_light_green_color));
                rewardDayView.setTextColor(resources.getColor(R.color.text_light_green_color));
                break;
            case 2:
                rewardView.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_reward_coin_light), null, null, null);
                rewardView.setTextColor(resources.getColor(R.color.text_black_color));
                rewardDayView.setTextColor(resources.getColor(R.color.text_black_color));
                break;
        }
    }
}
