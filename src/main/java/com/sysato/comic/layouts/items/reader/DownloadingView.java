/*
 * Stretches a tips text view over an area as wide as the parent's width spec and as tall as the
 * display. The sizes are fixed on the first measure pass and reused afterward.
 */
package com.sysato.comic.layouts.items.reader;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class DownloadingView extends CustomLayoutView {
	
	private int viewWidth;
	
	private int viewHeight;
	
	private Rect bounds;
	
	private TextView tipsText;

	public DownloadingView(Context context) {
		this(context, null);
	}
	
	public DownloadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.read_donwloading_view, this);
		tipsText = (TextView) findViewById(R.id.downloading_tips_tv);
	}

	@Override
	public void initSizes(Context context) {
		// Starts at the display height; onMeasure sets the same value again.
		measuredHeight = context.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public void loadDimensions(Context context) {

	}

	@Override
	public void createRects(Context context) {
		bounds = new Rect();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutInRect(tipsText, bounds);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes are taken only while the width or height is zero, so later width changes from the
		// parent are ignored. The height spec is never used. If the width spec size is 0, this
		// branch runs again on the next pass.
		if (measuredWidth == 0 || measuredHeight == 0) {
			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			measuredHeight = getResources().getDisplayMetrics().heightPixels;
			
			viewWidth = measuredWidth;
			viewHeight = measuredHeight;
			
			bounds.left = 0;
			bounds.right = bounds.left + viewWidth;
			
			bounds.top = 0;
			bounds.bottom = bounds.top + viewHeight;
		}
		
		// The text view is measured on every pass to the cached size, filling the whole bounds.
		measureExactly(tipsText, viewWidth, viewHeight);
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

}
