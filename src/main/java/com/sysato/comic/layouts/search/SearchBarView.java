/*
 * Lays out a fixed-size search bar: a text field on the left, a search button on the right, and a
 * clear button inside the right end of the field. initSizes fixes the bar to the screen width and
 * a dimension resource for the height, and onMeasure uses those values rather than its arguments.
 * onMeasure runs a set order: measure both buttons, derive the field size from what is left,
 * compute the three rectangles, then measure each child to its rectangle. onLayout then places
 * each child in its rectangle. A text watcher shows the clear button only while the field has
 * text, and clicking it empties the field.
 */
package com.sysato.comic.layouts.search;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class SearchBarView extends CustomLayoutView {
    private Rect searchBtnRect, clearRect, editRect;
    private SearchEditText searchEdit;
    private ImageView clearBtn, searchBtn;
    private int searchBtnWidth, searchBtnHeight, clearWidth, clearHeight, editWidth, editHeight;
    private int paddingLeft, paddingTop, searchBtnPaddingLeft;

    /**
     * Gives the field whatever width the button and paddings leave. Example: width 1080, button
     * 100, paddingLeft 20, searchBtnPaddingLeft 10 gives 1080 − 100 − 40 − 10 = 930. This must run
     * after measureSearchBtn, because it reads searchBtnWidth.
     */
    private void computeEditSize() {
        editWidth = measuredWidth - searchBtnWidth - (paddingLeft << 1) - searchBtnPaddingLeft;
        editHeight = measuredHeight - (paddingTop << 1);
    }

    /**
     * Must run after layoutEditRect, since it reads editRect. The button is inset by paddingLeft
     * from the field's right edge and centred vertically: a field height of 100 and a button
     * height of 40 put its top 30 below the field's top.
     */
    private void layoutClearRect() {
        clearRect.right = editRect.right - paddingLeft;
        clearRect.left = clearRect.right - clearWidth;
        clearRect.top = editRect.top + ((editHeight - clearHeight) >> 1);
        clearRect.bottom = clearRect.top + clearHeight;
    }

    /**
     * With the example values the field spans 20 to 950, leaving a gap of 10 before the search
     * button.
     */
    private void layoutEditRect() {
        editRect.left = paddingLeft;
        editRect.right = editRect.left + editWidth;
        editRect.top = paddingTop;
        editRect.bottom = editRect.top + editHeight;
    }

    /**
     * Right-aligned with the same outer padding as the field's left side; in the example it spans
     * 960 to 1060.
     */
    private void layoutSearchBtnRect() {
        searchBtnRect.right = measuredWidth - paddingLeft;
        searchBtnRect.left = searchBtnRect.right - searchBtnWidth;
        searchBtnRect.top = paddingTop;
        searchBtnRect.bottom = searchBtnRect.top + searchBtnHeight;
    }

    private void measureClearBtn() {
        measureWrapContent(clearBtn);
        clearWidth = clearBtn.getMeasuredWidth();
        clearHeight = clearBtn.getMeasuredHeight();
    }

    private void measureSearchBtn() {
        // The height is fixed to the bar height minus top and bottom padding. An UNSPECIFIED width
        // spec lets the button report its own width.
        searchBtnHeight = measuredHeight - (paddingTop << 1);
        searchBtn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(searchBtnHeight, MeasureSpec.EXACTLY));
        searchBtnWidth = searchBtn.getMeasuredWidth();
    }

    public SearchBarView(Context context) {
        this(context, null);
    }

    public SearchBarView(Context context, AttributeSet set) {
        super(context, set);
    }

    private void bindListeners() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // 0 and 8 are View.VISIBLE and View.GONE.
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (!TextUtils.isEmpty(charSequence)) {
                    SearchBarView.this.clearBtn.setVisibility(0);
                } else {
                    SearchBarView.this.clearBtn.setVisibility(8);
                }
            }
        });
        this.clearBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Emptying the field fires onTextChanged, which hides the clear button again.
                SearchBarView.this.searchEdit.setText("");
            }
        });
    }

    public void createRects(Context context) {
        this.searchBtnRect = new Rect();
        this.clearRect = new Rect();
        this.editRect = new Rect();
    }

    /**
     * Returns the height set in initSizes, not the laid-out height.
     */
    public final int getSearchBarHeight() {
        return measuredHeight;
    }

    public final ImageView getSearchBtn() {
        return searchBtn;
    }

    public final SearchEditText getSearchEdit() {
        return searchEdit;
    }

    public void initSizes(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        measuredWidth = metrics.widthPixels;
        measuredHeight = (int) getResources().getDimension(R.dimen.search_bar_view_height);
    }

    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_search_bar_view, this);
        searchEdit = (SearchEditText) findViewById(R.id.search_bar_text_view);
        clearBtn = (ImageView) findViewById(R.id.search_clear);
        searchBtn = (ImageView) findViewById(R.id.search_btn_view);
        setViewBackground(searchBtn);
        // -1 is the ARGB value 0xFFFFFFFF, opaque white.
        setBackgroundColor(-1);
        // Must run after the views are found, since both listeners attach to them.
        bindListeners();
    }

    public void loadDimensions(Context context) {
        paddingLeft = (int) context.getResources().getDimension(R.dimen.search_bar_padding_left);
        searchBtnPaddingLeft = (int) context.getResources().getDimension(R.dimen.search_btn_padding_left);
        paddingTop = (int) context.getResources().getDimension(R.dimen.search_bar_padding_top);
    }

    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        layoutInRect(searchEdit, editRect);
        layoutInRect(searchBtn, searchBtnRect);
        layoutInRect(clearBtn, clearRect);
    }

    protected void onMeasure(int i, int i2) {
        // The call order matters: each step reads the sizes or rectangles computed by the steps
        // before it.
        measureSearchBtn();
        measureClearBtn();
        computeEditSize();
        layoutSearchBtnRect();
        layoutEditRect();
        layoutClearRect();
        measureExactly(searchEdit, editWidth, editHeight);
        measureExactly(searchBtn, searchBtnWidth, searchBtnHeight);
        measureExactly(clearBtn, clearWidth, clearHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public final void setSearchBtnClick(OnClickListener onClickListener) {
        searchBtn.setOnClickListener(onClickListener);
    }
}
