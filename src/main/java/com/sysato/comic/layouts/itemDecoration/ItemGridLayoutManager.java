/*
 * Grid layout manager that, just before its RecyclerView first draws, fixes the view's height to
 * hold every row of the adapter. The constructor reads the theme's list divider drawable and
 * registers a pre-draw listener that calls updateHeight once and then removes itself. updateHeight
 * works out the total from the first attached child's height, the row count and one divider gap
 * between each pair of rows.
 */
package com.sysato.comic.layouts.itemDecoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class ItemGridLayoutManager extends GridLayoutManager
{
	private Drawable dividerDrawable;

	private RecyclerView.Adapter adapter;
	private RecyclerView recyclerView;
	private ViewTreeObserver treeObserver;

	public ItemGridLayoutManager(Context context, int spanCount, RecyclerView.Adapter adapter, final RecyclerView recyclerView)
	{
		super(context, spanCount);

		this.adapter = adapter;
		this.recyclerView = recyclerView;

		int[] attrs = new int[]{android.R.attr.listDivider};
		TypedArray a = context.obtainStyledAttributes(attrs);
		dividerDrawable = a.getDrawable(0);
		treeObserver = recyclerView.getViewTreeObserver();
		treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			public boolean onPreDraw()
			{
				updateHeight(recyclerView);
				// Removing the listener here makes the height update run on one pre-draw only.
				// Returning true lets that draw go ahead.
				recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});

		a.recycle();
	}
	
	private void updateHeight(RecyclerView recyclerView)
	{
		int height = 0;
		if (recyclerView.getChildAt(0) != null)
		{
			height = recyclerView.getChildAt(0).getHeight();
		}
		// The row count is the item count divided by the span count, rounded up: 7 items in 3
		// spans give 2 rows, plus 1 for the remainder, so 3.
		int hang = adapter.getItemCount() / getSpanCount();

		if (adapter.getItemCount() % getSpanCount() > 0) hang += 1;
		// With a 200 px first child and a 2 px wide divider, 3 rows give 200*3 + 2*2 = 604. The
		// divider's intrinsic width serves as the gap between rows. If no child is attached yet,
		// the row height counts as 0.
		height = height * hang + dividerDrawable.getIntrinsicWidth() * (hang - 1);

		ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
		layoutParams.height = height;
		recyclerView.setLayoutParams(layoutParams);
	}
}
