/*
 * Lays out a message row as a front content view over a delete view pinned to its right edge.
 * onMeasure sizes the row to the front view's natural size and gives the back view deleteWidth and
 * the same height. It also stores both rectangles for onLayout. Callers get both views through the
 * getters, and reset puts the front view back at its rest position before a recycled row is
 * reused.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class SystemMessageItemView extends CustomLayoutView {
	
	private int deleteWidth;
	
	private int contentWidth;
	
	private int contentHeight;
	
	private SystemMessageItemFontView frontView;
	
	private SystemMessageItemBackView backView;
	
	private Rect frontBounds;
	
	private Rect backBounds;

	public SystemMessageItemView(Context context) {
		super(context);
	}
	
	/**
	 * Measures with unspecified specs, so the row's size comes from its content, not from the
	 * parent.
	 */
	private void measureContent() {
		frontView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		contentWidth = frontView.getMeasuredWidth();
		contentHeight = frontView.getMeasuredHeight();
	}
	
	private void layoutFrontBounds() {
		frontBounds.top = 0;
		frontBounds.bottom = frontBounds.top + contentHeight;
		frontBounds.left = 0;
		frontBounds.right = frontBounds.left + contentWidth;
	}
	
	/**
	 * The delete area is right-aligned within the content width; content 720 wide with a 160
	 * delete width gives back bounds from 560 to 720.
	 */
	private void layoutBackBounds() {
		backBounds.top = 0;
		backBounds.bottom = backBounds.top + contentHeight;
		backBounds.right = contentWidth;
		backBounds.left = backBounds.right - deleteWidth;
	}

	@Override
	public void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_system_message_item_view, this);
		
		frontView = (SystemMessageItemFontView) findViewById(R.id.front);
		backView = (SystemMessageItemBackView) findViewById(R.id.back);
	}

	@Override
	public void initSizes(Context context) {
		// getDimensionPixelOffset truncates the dimension to whole pixels.
		deleteWidth = getResources().getDimensionPixelOffset(R.dimen.ll_person_setting_system_message_delete_width);
	}

	@Override
	public void loadDimensions(Context context) {
		
	}

	@Override
	public void createRects(Context context) {
		frontBounds = new Rect();
		backBounds = new Rect();
	}
	
	/**
	 * Readies a recycled row for other data: sizes are measured again and the front view is back
	 * in place over the delete view.
	 */
	public void reset() {
		// The running animation is cancelled first; otherwise it could move the front view again
		// after the translation is reset.
		frontView.animate().cancel();
		frontView.setTranslationX(0);
		requestRemeasure();
	}
	
	public SystemMessageItemBackView getBackView() {
		return backView;
	}
	
	public SystemMessageItemFontView getFrontView() {
		return frontView;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		frontView.layout(frontBounds.left, frontBounds.top, frontBounds.right, frontBounds.bottom);
		backView.layout(backBounds.left, backBounds.top, backBounds.right, backBounds.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured and bounds set only while measuredWidth or measuredHeight is zero;
		// the parent's specs are ignored in both cases.
		if (measuredWidth == 0 || measuredHeight == 0) {
			measureContent();
			frontView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
			backView.measure(MeasureSpec.makeMeasureSpec(deleteWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
			
			layoutFrontBounds();
			layoutBackBounds();
		}
		// The row's size is the front view's natural size, as found in measureContent.
		setMeasuredDimension(contentWidth, contentHeight);
	}

}
