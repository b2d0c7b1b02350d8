/*
 * Lays out a prompt panel inflated from a layout. It has a close button in the top-right corner
 * and, from top to bottom, a tips text, a continue button, an "or" label, a skip button and a
 * checkbox. onMeasure sizes each child, forces them all to exact sizes and calls layoutViews to
 * turn those sizes and the loaded margins into rects, which onLayout applies. The checkbox writes
 * straight to UserPrefs, and the click setters let the host react to close, continue and skip.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.font.FontLoader;

public class SensitiveContentView extends CustomLayoutView implements CompoundButton.OnCheckedChangeListener {

    private ImageView closeView;
    private TextView tipsView;
    private TextView continueView;
    private TextView skipView;
    private TextView orView;
    private CheckBox checkBox;
    private int topPadding;
    private int sidePadding;
    private int bottomPadding;
    private int closeWidth;
    private int closeHeight;
    private int tipsWidth;
    private int tipsHeight;
    private int continueWidth;
    private int continueHeight;
    private int skipWidth;
    private int skipHeight;
    private int orWidth;
    private int orHeight;
    private int checkWidth;
    private int checkHeight;
    private Rect closeRect;
    private Rect tipsRect;
    private Rect continueRect;
    private Rect skipRect;
    private Rect orRect;
    private Rect checkRect;
    private int tipsTopMargin;
    private int continueTopMargin;
    private int orTopMargin;
    private int skipTopMargin;
    private int checkTopMargin;
    private int buttonSideMargin;

    public SensitiveContentView(Context context) {
        super(context);
    }

    /**
     * Runs from onMeasure once every size is known. The close button is inset by topPadding from
     * both the top and the right edge. The other children follow downward, each top being the
     * previous bottom plus its margin, with tips starting tipsTopMargin below the view's top.
     */
    private void layoutViews() {
        closeRect.top = topPadding;
        closeRect.right = measuredWidth - topPadding;
        closeRect.left = closeRect.right - closeWidth;
        closeRect.bottom = closeRect.top + closeHeight;

        tipsRect.top = tipsTopMargin;
        tipsRect.left = sidePadding;
        tipsRect.right = tipsRect.left + tipsWidth;
        tipsRect.bottom = tipsRect.top + tipsHeight;

        // Continue and skip start at buttonSideMargin and are as wide as the view minus two such
        // margins, so both end up centred horizontally.
        continueRect.left = buttonSideMargin;
        continueRect.right = continueRect.left + continueWidth;
        continueRect.top = tipsRect.bottom + continueTopMargin;
        continueRect.bottom = continueRect.top + continueHeight;

        orRect.top = continueRect.bottom + orTopMargin;
        orRect.bottom = orRect.top + orHeight;
        // The "or" label is centred by its own width; for example, width 1000 and a 60-wide label
        // give left 470.
        orRect.left = (measuredWidth - orWidth) / 2;
        orRect.right = orRect.left + orWidth;

        skipRect.left = buttonSideMargin;
        skipRect.right = skipRect.left + skipWidth;
        skipRect.top = orRect.bottom + skipTopMargin;
        skipRect.bottom = skipRect.top + skipHeight;

        checkRect.left = sidePadding;
        checkRect.right = checkRect.left + checkWidth;
        checkRect.top = skipRect.bottom + checkTopMargin;
        checkRect.bottom = checkRect.top + checkHeight;
    }

    @Override
    public void initViews(Context context) {
        setBackgroundResource(R.drawable.comic_sensitive_view_bg);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_comic_sensitive_content_view, this);

        closeView = (ImageView) findViewById(R.id.item_close);
        tipsView = (TextView) findViewById(R.id.tips_text);
        continueView = (TextView) findViewById(R.id.continue_btn);
        skipView = (TextView) findViewById(R.id.skip_btn);
        orView = (TextView) findViewById(R.id.or_view);
        checkBox = (CheckBox)findViewById(R.id.checkbox_btn);
        checkBox.setOnCheckedChangeListener(this);

        continueView.setTypeface(FontLoader.loadTypeface(context));
        orView.setTypeface(FontLoader.loadTypeface(context));
        skipView.setTypeface(FontLoader.loadTypeface(context));
    }

    @Override
    public void initSizes(Context context) {
        closeWidth = (int) getResources().getDimension(R.dimen.size_50);
        // The close button is square.
        closeHeight = closeWidth;
    }

    @Override
    public void loadDimensions(Context context) {
        topPadding = (int) getResources().getDimension(R.dimen.padding_8_size);
        sidePadding = (int) getResources().getDimension(R.dimen.padding_24);
        tipsTopMargin = (int) getResources().getDimension(R.dimen.padding_70);
        bottomPadding = (int) getResources().getDimension(R.dimen.padding_60);
        orTopMargin = (int) getResources().getDimension(R.dimen.padding_15);
        buttonSideMargin = (int) getResources().getDimension(R.dimen.padding_38_size);
        checkTopMargin = (int) getResources().getDimension(R.dimen.padding_40_size);
        continueTopMargin = (int) getResources().getDimension(R.dimen.padding_50);
        skipTopMargin = (int) getResources().getDimension(R.dimen.padding_15);
    }

    @Override
    public void createRects(Context context) {
        closeRect = new Rect();
        tipsRect = new Rect();
        continueRect = new Rect();
        skipRect = new Rect();
        orRect = new Rect();
        checkRect = new Rect();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The stored flag is the opposite of the check state: checking the box turns the prompt
        // off and unchecking turns it back on. Each toggle writes the preference at once.
        if(isChecked) {
            UserPrefs.setSensitivePromptEnabled(context, false);
        } else {
            UserPrefs.setSensitivePromptEnabled(context, true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInRect(closeView, closeRect);
        layoutInRect(tipsView, tipsRect);
        layoutInRect(continueView, continueRect);
        layoutInRect(skipView, skipRect);
        layoutInRect(orView, orRect);
        layoutInRect(checkBox, checkRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        tipsWidth = measuredWidth - sidePadding * 2;
        // Tips, continue and skip get an exact width and an unspecified height, so their text can
        // wrap and report the height it needs at that width.
        tipsView.measure(
                MeasureSpec.makeMeasureSpec(tipsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        tipsHeight = tipsView.getMeasuredHeight();

        continueWidth = measuredWidth - buttonSideMargin * 2;
        continueView.measure(
                MeasureSpec.makeMeasureSpec(continueWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        continueHeight = continueView.getMeasuredHeight();

        skipWidth = measuredWidth - buttonSideMargin * 2;
        skipView.measure(
                MeasureSpec.makeMeasureSpec(skipWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        skipHeight = skipView.getMeasuredHeight();

        measureWrapContent(orView);
        orWidth = orView.getMeasuredWidth();
        orHeight = orView.getMeasuredHeight();

        measureWrapContent(checkBox);
        checkWidth = checkBox.getMeasuredWidth();
        checkHeight = checkBox.getMeasuredHeight();

        // A second pass measures every child at exactly its recorded size, so each measured size
        // matches the rect it is laid out in.
        measureExactly(closeView, closeWidth, closeHeight);
        measureExactly(tipsView, tipsWidth, tipsHeight);
        measureExactly(continueView, continueWidth, continueHeight);
        measureExactly(orView, orWidth, orHeight);
        measureExactly(skipView, skipWidth, skipHeight);
        measureExactly(checkBox, checkWidth, checkHeight);

        layoutViews();

        // This equals checkRect.bottom plus bottomPadding; topPadding and the close button are not
        // added because tips starts at tipsTopMargin. For example, heights 100, 50, 20, 50 and 40
        // with margins 70, 60, 50, 15, 15 and 40 give 260 + 250 = 510.
        measuredHeight = tipsHeight + continueHeight + orHeight + skipHeight + checkHeight +
                tipsTopMargin + bottomPadding + continueTopMargin + orTopMargin + skipTopMargin + checkTopMargin;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    /**
     * Each setter replaces any listener set earlier on that view.
     */
    public void setContinueClickListener(OnClickListener listener) {
        continueView.setOnClickListener(listener);
    }

    public void setSkipClickListener(OnClickListener listener) {
        skipView.setOnClickListener(listener);
    }
}
