/*
 * Base for view groups that build their own children and position them by hand. The constructor
 * runs four hooks in a fixed order: children, sizes, dimensions and finally the rect objects.
 * Subclasses then compute rects in onMeasure and place children in them in onLayout. measuredWidth
 * and measuredHeight act as a cache that subclasses check for zero, and requestRemeasure clears
 * the height to force recomputation.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base view group that creates its children, then measures and lays them out into precomputed rects.
 */
public abstract class CustomLayoutView extends ViewGroup {

    protected Context context;
    protected int measuredHeight;

    protected int measuredWidth;

    public CustomLayoutView(Context context) {
        this(context, null);
    }

    public CustomLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is stored before the hooks run, so hooks such as setViewBackground can use
        // it. Subclass field initializers run only after this constructor returns, so the hooks
        // cannot rely on them, and any such field a hook assigns is reset.
        this.context = context;
        initViews(context);
        initSizes(context);
        loadDimensions(context);
        createRects(context);
    }

    public final void requestRemeasure() {
        // Subclasses skip their size computation while both cached values are nonzero, so zeroing
        // the height is enough to force it.
        measuredHeight = 0;
        int count = getChildCount();
        // Nested CustomLayoutView children keep their own caches, so those are cleared as well.
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof CustomLayoutView) {
                ((CustomLayoutView) view).requestRemeasure();
            }
        }

        requestLayout();
    }

    public abstract void initViews(Context context);

    public void measureWrapContent(View view) {
        // With both specs UNSPECIFIED the view reports its natural size, which callers read back
        // through getMeasuredWidth and getMeasuredHeight.
        view.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
    }

    public void measureExactly(View view, int width, int height) {
        view.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    // helper of layout within an given rect
    public void layoutInRect(View view, Rect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    public abstract void initSizes(Context context);

    public abstract void loadDimensions(Context context);

    public abstract void createRects(Context context);

    protected void setViewBackground(View view) {
        int[] attrs;
        // Uses the borderless ripple from Lollipop on and the plain selectable background before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            attrs = new int[]{android.R.attr.selectableItemBackgroundBorderless};
        } else {
            attrs = new int[]{android.R.attr.selectableItemBackground};
        }
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        // The drawable is taken out before the TypedArray is recycled, because it may not be read
        // after recycle.
        ta.recycle();
        // setBackground exists only from Jelly Bean on; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawableFromTheme);
        } else {
            view.setBackgroundDrawable(drawableFromTheme);
        }
    }
}
