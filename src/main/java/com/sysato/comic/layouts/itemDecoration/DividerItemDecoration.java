/*
 * Draws a full-width divider drawable into a fixed-height gap under RecyclerView rows.
 * getItemOffsets reserves that gap below every item except the one at the last position, and
 * onDrawOver paints the divider into the gap under each attached child but the last. The
 * constructor reads the drawable and the gap height (padding) from resources once, and both
 * methods use them.
 */
package com.sysato.comic.layouts.itemDecoration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mangadaily.comic.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    private int padding;
    private Drawable divider;

    public DividerItemDecoration(Context context)
    {
        super();
        Resources resource = context.getResources();
        divider = resource.getDrawable(R.drawable.home_list_divider);
        // The dimension is truncated to whole pixels. The same value sets both the offset height
        // and the drawn band height, so the divider fills the reserved gap exactly.
        padding = (int) resource.getDimension(R.dimen.padding_8_size);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        // The item whose layout position equals state.getItemCount() minus one gets no offset. Every other
        // item gets padding below it.
        if (parent.getChildLayoutPosition(view) == state.getItemCount() - 1) outRect.set(0, 0, 0, 0);
        else outRect.set(0, 0, 0, padding);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        int left = 0;
        int right = left + parent.getWidth();

        int childCount = parent.getChildCount();
        // Stops before the last attached child, whatever adapter position it holds, so no band is
        // drawn under the bottom visible row.
        for (int i = 0; i < childCount - 1; i++)
        {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + padding;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
