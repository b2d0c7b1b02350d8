/*
 * Shows a full-width, auto-scrolling poster carousel with a row of dots beneath it. setPosterData
 * rebuilds the dots, installs a new PosterPagerAdapter and restarts auto-scrolling. The adapter
 * offers a near-endless page range, and getRealPosition folds each page onto the poster array;
 * both instantiateItem and the page-change listener depend on that mapping. onMeasure derives the
 * poster height from the screen width, stacks the pager, a gap and the dot row, and stores their
 * rectangles for onLayout. Taps on a poster go to the listener from setOnPosterClickListener, and
 * the tapped view's tag holds that poster's data.
 */
package com.sysato.comic.layouts.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.models.HomePosterListResult;
import com.sysato.comic.view.autoScrollViewPager.AutoScrollViewPager;
import com.bravovio.image.ImageLoadCallback;
import com.bravovio.image.ImageLoadOptions;
import com.bravovio.image.ImageLoader;

public class HomePosterView extends CustomLayoutView {
	
	private AutoScrollViewPager viewPager;
	
	private LinearLayout indicatorLayout;
	
	private Rect viewPagerBounds;
	
	private Rect indicatorBounds;
	
	/**
	 * Poster size in pixels; the width is the display width and onMeasure derives the height from
	 * it.
	 */
	private int posterWidth;
	
	private int posterHeight;
	
	/**
	 * Vertical space between the pager and the dot row, loaded in loadDimensions.
	 */
	private int gap;
	
	private int dotPadding;
	
	private int indicatorWidth;
	
	private int indicatorHeight;
	
	private PosterPagerAdapter pagerAdapter;
	
	private OnClickListener clickListener;
	
	private HomePosterListResult posterData;
	
	/**
	 * One dot per poster, built by createIndicators and recolored by setIndicatorSelected.
	 */
	private ImageView[] indicatorViews;

	public HomePosterView(Context context) {
		super(context);
	}
	
	/**
	 * Puts the pager at the top-left and the dot row below it, so it must run after onMeasure has
	 * computed the sizes. For example, a 500-pixel poster and a 24-pixel gap put the dot row's top
	 * at 524.
	 */
	private void createBounds() {
		viewPagerBounds.top = 0;
		viewPagerBounds.left = 0;
		viewPagerBounds.right = viewPagerBounds.left + posterWidth;
		viewPagerBounds.bottom = viewPagerBounds.top + posterHeight;
		
		indicatorBounds.top = viewPagerBounds.bottom + gap;
		indicatorBounds.left = 0;
		indicatorBounds.right = indicatorBounds.left + indicatorWidth;
		indicatorBounds.bottom = indicatorBounds.top + indicatorHeight;
	}
	
	/**
	 * Old dots are removed first, so repeated setPosterData calls don't stack them. Dots get only
	 * horizontal padding, and they show no image until setIndicatorSelected sets one.
	 */
	private void createIndicators() {
		indicatorLayout.removeAllViews();
		if (posterData != null && posterData.items != null) {
			int length = posterData.items.length;
			//create indicatorViews
			indicatorViews = new ImageView[length];
			for (int i = 0; i < length; i ++) {
				indicatorViews[i] = new ImageView(context);
				indicatorViews[i].setPadding(dotPadding, 0, dotPadding, 0);
				indicatorLayout.addView(indicatorViews[i]);
			}
		}
	}
	
	/**
	 * Maps the pager position to a poster index, resets every dot to the default image, then marks
	 * one. The range check skips the highlight when getRealPosition returns -1 for empty data.
	 */
	private void setIndicatorSelected(int position) {
		if (pagerAdapter != null && indicatorViews != null) {
			position = pagerAdapter.getRealPosition(position);
			for (ImageView v : indicatorViews) {
				v.setImageResource(R.drawable.indicator_default);
			}
			
			if (position >= 0 && position < indicatorViews.length) {
				indicatorViews[position].setImageResource(R.drawable.indicator_select);
			}
		}
	}

	@Override
	public void initViews(Context context) {
		setBackgroundColor(Color.WHITE);
		
		LayoutInflater.from(context).inflate(R.layout.home_poster_view, this);
		viewPager = (AutoScrollViewPager) findViewById(R.id.home_poster_view);
		indicatorLayout = (LinearLayout) findViewById(R.id.home_poster_indicator_view);
	}

	@Override
	public void initSizes(Context context) {
		// The view's width comes from the display, not from the parent's width spec.
		WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        winManager.getDefaultDisplay().getMetrics(outMetrics);

        measuredWidth = outMetrics.widthPixels;
	}

	@Override
	public void loadDimensions(Context context) {
		gap = (int) getResources().getDimension(R.dimen.padding_12_size);
		dotPadding = (int) getResources().getDimension(R.dimen.padding_2_size);
	}

	@Override
	public void createRects(Context context) {
		viewPagerBounds = new Rect();
		indicatorBounds = new Rect();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutInRect(viewPager, viewPagerBounds);
		layoutInRect(indicatorLayout, indicatorBounds);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is the width divided by a fixed ratio; a 1080-pixel width gives a poster about
		// 780 pixels tall.
		posterWidth = measuredWidth;
		posterHeight = (int) (posterWidth/1.3846154F);
		
		indicatorWidth = measuredWidth;
		// The dot row is measured with an unspecified height to learn its natural height, which
		// feeds the total height and the bounds.
		indicatorLayout.measure(MeasureSpec.makeMeasureSpec(indicatorWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		indicatorHeight = indicatorLayout.getMeasuredHeight();
		
		measuredHeight = posterHeight+indicatorHeight+gap;
		
		// Bounds are set only once all three heights are known; the children are then measured
		// exactly to those rectangles.
		createBounds();
		
		measureExactly(viewPager, posterWidth, posterHeight);
		measureExactly(indicatorLayout, indicatorWidth, indicatorHeight);
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	public void setOnPosterClickListener(OnClickListener l) {
		clickListener = l;
	}
	
	public void setPosterData(HomePosterListResult data) {
		posterData = data;
		createIndicators();
		// Keeps the current page when data is reloaded. A pager still on page 0 starts at
		// 1073741823, about half of getCount's Integer.MAX_VALUE, so the user can swipe far in
		// both directions.
		int currentItem = (viewPager == null || viewPager.getCurrentItem()==0)?1073741823:viewPager.getCurrentItem();
		//create pager adapter
		pagerAdapter = new PosterPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		//auto scroll viewPager
		viewPager.setInterval(3000);
		//page change listener
		viewPager.addOnPageChangeListener(pageChangeListener);
		//start
		viewPager.startAutoScroll();
		//设置是否循环浏览
		viewPager.setCycle(true);
		
		// Must run before setCurrentItem so the restored page maps through the new offset.
		pagerAdapter.setStartIndex(1073741823);
		viewPager.setCurrentItem(currentItem);
	}
	
	private class PosterPagerAdapter extends PagerAdapter {
		
		private int startOffset;
		
		/**
		 * Chooses startOffset so that the given page index maps to poster 0. With 5 posters and
		 * index 1073741823, the remainder is 3 and startOffset is 2, so
		 * getRealPosition(1073741823) = (2 + 1073741823) % 5 = 0. With empty data the offset is
		 * left unchanged.
		 */
		public void setStartIndex(int index) {
			if (isDataEmpty()) return;
			int length = posterData.items.length;
			startOffset = length - (index % length);
		}
		
		/**
		 * Puts a loaded bitmap on the ImageView that was passed as the load's target object; a
		 * null bitmap is ignored, so the placeholder stays.
		 */
		private ImageLoadCallback imageLoadCallback = new ImageLoadCallback() {
			@Override
			public void onLoaded(Object obj, Bitmap bitmap) {
				if (bitmap != null && obj != null && obj instanceof ImageView) {
					((ImageView)obj).setImageBitmap(bitmap);
				}
			}
		};
		
		public boolean isDataEmpty() {
			return posterData == null || posterData.items == null || posterData.items.length <= 0;
		}
		
		/**
		 * Returns -1 for empty data, so callers must range-check the result.
		 */
		public int getRealPosition(int position) {
			if (isDataEmpty()) {
				return -1;
			}
			
			return (startOffset + position) % posterData.items.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Gives effectively endless paging; getRealPosition folds each page onto the poster
			// array. No posters, no pages.
			return isDataEmpty() ? 0 : Integer.MAX_VALUE;
		}

		@Override
		public int getItemPosition(Object object) {
			// PagerAdapter's default treats every page as unchanged, so existing pages are not
			// rebuilt; new data arrives through a new adapter instead.
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// An ImageView is always returned, but it is added to the container only when a poster
			// matches.
			ImageView imageView = new ImageView(context);
			if (posterData != null && posterData.items != null) {
				position = getRealPosition(position);
				if (position < posterData.items.length) {
					final HomePosterListResult.HomePosterListData data = posterData.items[position];
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setTag(data);
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (clickListener != null) {
								clickListener.onClick(v);
							}
						}
					});
					container.addView(imageView);
					// Starts the load with a placeholder resource; imageLoadCallback later sets
					// the bitmap on this view.
					ImageLoader.loadImage(data.imageUrl, ImageLoadOptions.getDefault(), imageLoadCallback, imageView, R.drawable.cover_default_bg);
				}
			}
			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// A page's key object is its view, so pages are matched by identity.
			return view == obj;
		}
		
	}
	
	/**
	 * Only page selection is handled, to keep the dots in step with the page shown.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			setIndicatorSelected(position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};

}
