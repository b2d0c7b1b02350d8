/*
 * Lays out a dialog offering two cache location choices, an internal path and an exported path,
 * under a title and over a background image. onMeasure computes all rectangles once from the given
 * width, and onLayout places the children into them. Callers supply the click handling, and
 * setCurSelection marks the chosen entry by appending a suffix string to its label.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class CachePathView extends CustomLayoutView {
    private TextView titleView;
    private TextView internalPathView;
    private TextView exportPathView;
    private ImageView bgView;

    private Rect titleRect;
    private Rect internalRect;
    private Rect exportRect;
    private Rect bgRect;

    /**
     * Index of the marked entry, 0 for internal and 1 for export. It is -1 until setCurSelection
     * is called, so at first neither label carries the suffix.
     */
    private int currentSelection = -1;

    private int totalWidth;
    private int totalHeight;

    private int titleHeight;
    private int contentWidth;

    private int padding;
    private int itemPaddingTop;

    private int internalWidth;
    private int internalHeight;
    private int exportWidth;
    private int exportHeight;

    public CachePathView(Context context) {
        this(context, null);
    }

    public CachePathView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_setting_cache_path_view, this);
        titleView = (TextView)findViewById(R.id.title_view);
        internalPathView = (TextView)findViewById(R.id.internal_path_view);
        exportPathView = (TextView)findViewById(R.id.export_path_view);
        bgView = (ImageView)findViewById(R.id.bg_view);
    }

    @Override
    public void initSizes(Context context) {

    }

    @Override
    public void loadDimensions(Context context) {
        Resources resources = context.getResources();
        padding = (int)resources.getDimension(R.dimen.dialog_padding);
        itemPaddingTop = (int)resources.getDimension(R.dimen.dialog_item_padding_top);
    }

    @Override
    public void createRects(Context context) {
        titleRect = new Rect();
        internalRect = new Rect();
        exportRect = new Rect();
        bgRect = new Rect();
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        layoutInRect(titleView,titleRect);
        layoutInRect(internalPathView,internalRect);
        layoutInRect(exportPathView,exportRect);
        layoutInRect(bgView,bgRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Computed only while the base class's measured size is still unset; later passes keep the
        // first width and only re-measure children at the stored sizes.
        if(measuredWidth == 0 || measuredHeight == 0) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            measureWrapContent(titleView);
            titleHeight = titleView.getMeasuredHeight();
            // The title and both path rows use the full width inside the side padding, e.g. 1080 -
            // 2 * 48 = 984.
            contentWidth = measuredWidth - padding * 2;

            measureWrapContent(internalPathView);
            internalHeight = internalPathView.getMeasuredHeight();
            internalWidth = contentWidth;

            measureWrapContent(exportPathView);
            exportHeight = exportPathView.getMeasuredHeight();
            exportWidth = contentWidth;

            totalWidth = measuredWidth;
            // Stacks padding, title, padding, internal row, itemPaddingTop, export row and a
            // bottom padding. With padding 48, item gap 24 and rows 60, 80 and 80, that is 144 +
            // 220 + 24 = 388.
            totalHeight = padding * 3 + titleHeight + internalHeight + exportHeight + itemPaddingTop;
            measuredHeight = totalHeight;

            bgRect.left = 0;
            bgRect.right = bgRect.left + totalWidth;

            bgRect.top = 0;
            bgRect.bottom = bgRect.top + totalHeight;

            titleRect.left = padding;
            titleRect.right = titleRect.left + contentWidth;
            titleRect.top = padding;
            titleRect.bottom = titleRect.top + titleHeight;

            internalRect.left = titleRect.left;
            internalRect.right = internalRect.left + internalWidth;
            internalRect.top = titleRect.bottom + padding;
            internalRect.bottom = internalRect.top + internalHeight;

            exportRect.left = titleRect.left;
            exportRect.right = exportRect.left + exportWidth;
            exportRect.top = internalRect.bottom + itemPaddingTop;
            exportRect.bottom = exportRect.top + exportHeight;
        }

        measureExactly(titleView, contentWidth, titleHeight );
        measureExactly(internalPathView, internalWidth, internalHeight);
        measureExactly(exportPathView, exportWidth, exportHeight);

        measureExactly(bgView,totalWidth, totalHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setCurSelection(int current) {
        // Restores the plain label of the previously marked entry before marking the new one, so
        // at most one label shows the suffix. A value other than 0 or 1 clears the mark and stores
        // that value.
        if(currentSelection == 0) {
            internalPathView.setText(R.string.default_cache_path);
        }else if(currentSelection == 1) {
            exportPathView.setText(R.string.sdcard_cache_path);
        }
        currentSelection = current;
        // The suffix is appended to the label's base string rather than its current text, so
        // marking the same entry twice does not double it.
        String modifyEnd = getContext().getString(R.string.current_selection);
        if(current == 0) {
            internalPathView.setText((getContext().getString(R.string.default_cache_path))+modifyEnd);
        }else if(current == 1){
            exportPathView.setText((getContext().getString(R.string.sdcard_cache_path))+modifyEnd);
        }
    }

    public void setExportListener(OnClickListener listener){
        exportPathView.setOnClickListener(listener);
    }

    public void setInternalListener(OnClickListener listener){
        internalPathView.setOnClickListener(listener);
    }
}
