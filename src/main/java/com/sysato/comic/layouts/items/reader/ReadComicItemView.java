/*
 * Shows one comic page: an image that fills the view, a small watermark in the bottom-right
 * corner, and an error image with text below it, centered as a group. onMeasure recomputes all
 * four rectangles only when the spec sizes change, but it measures each child exactly to its
 * cached size on every pass. onLayout places the children in those rectangles. The children are
 * public fields, so callers set their content directly.
 */
package com.sysato.comic.layouts.items.reader;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;

public class ReadComicItemView extends CustomLayoutView {
	
	public SimpleDraweeView bottomWaterMark;
	
	public SimpleDraweeView comicImage;
	
	public ImageView errorImage;
	
	public TextView errorText;
	
	private Rect imageBounds;
	
	private Rect waterMarkBounds;
	
	private Rect errorImageBounds;
	
	private Rect errorTextBounds;
	
	private int waterMarkWidth;
	
	private int waterMarkHeight;
	
	private int imageWidth;
	
	private int imageHeight;
	
	private int errorImageWidth;
	
	private int errorImageHeight;
	
	private int errorTextWidth;
	
	private int errorTextHeight;
	
	private Drawable watermarkDrawable= getResources().getDrawable(R.drawable.logo_watermark);

	public ReadComicItemView(Context context) {
		this(context, null);
	}
	
	public ReadComicItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.activity_read_comic_item_view, this);
		
		bottomWaterMark = (SimpleDraweeView) findViewById(R.id.bottom_water_mark_view);
		comicImage = (SimpleDraweeView) findViewById(R.id.comic_image_view);
		
		errorImage = (ImageView) findViewById(R.id.comic_error_image_view);
		errorText = (TextView) findViewById(R.id.comic_error_text_view);
		
		Uri uri = Uri.parse("res://"+context.getPackageName()+"/"+R.drawable.read_bottom_water_mark);
		bottomWaterMark.setImageURI(uri);
	}

	@Override
	public void initSizes(Context context) {
		
	}

	@Override
	public void loadDimensions(Context context) {
		
	}

	@Override
	public void createRects(Context context) {
		imageBounds = new Rect();
		errorImageBounds = new Rect();
		errorTextBounds = new Rect();
		waterMarkBounds = new Rect();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutInRect(comicImage, imageBounds);
		
		layoutInRect(errorImage, errorImageBounds);
		layoutInRect(errorText, errorTextBounds);
		layoutInRect(bottomWaterMark, waterMarkBounds);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec sizes are taken whatever their mode, so the view fills whatever space the parent
		// offers.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Rectangles are recomputed only on a size change; passes at the same size reuse them.
		if (measuredWidth != width || measuredHeight != height) {
			measuredWidth = width;
			measuredHeight = height;
			
			imageWidth = measuredWidth;
			imageHeight = measuredHeight;
			
			// The error image's size comes from its drawable's intrinsic size, so errorImage must
			// already hold a drawable when it is measured.
			Drawable eic = errorImage.getDrawable();
			errorImageWidth = eic.getIntrinsicWidth();
			errorImageHeight = eic.getIntrinsicHeight();
			
			// Unspecified specs give the error text its natural size, which is used both for
			// centering and for its own bounds.
			errorText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			errorTextWidth = errorText.getMeasuredWidth();
			errorTextHeight = errorText.getMeasuredHeight();
			
			waterMarkWidth = (int) getResources().getDimension(R.dimen.size_50);
			waterMarkHeight = (int) getResources().getDimension(R.dimen.size_15);
			// Pins the watermark to the bottom-right corner; a 1080x1920 view with a 150x45
			// watermark gives left 930 and top 1875.
			waterMarkBounds.right = measuredWidth;
			waterMarkBounds.left = waterMarkBounds.right -waterMarkWidth;
			
			waterMarkBounds.bottom = measuredHeight;
			waterMarkBounds.top = waterMarkBounds.bottom- waterMarkHeight;
			
			imageBounds.left = 0;
			imageBounds.right = imageBounds.left + imageWidth;
			
			imageBounds.top = 0;
			imageBounds.bottom = imageBounds.top + imageHeight;
			// error image centered, with the error text below it
			errorImageBounds.left = (measuredWidth - errorImageWidth)/2;
			errorImageBounds.right = errorImageBounds.left + errorImageWidth;
			
			// Centers the image-plus-text block vertically. With a height of 1920, a 200-pixel
			// image and 60-pixel text, the image spans 830 to 1030 and the text spans 1030 to
			// 1090.
			errorImageBounds.top = (measuredHeight - errorImageHeight-errorTextHeight) / 2;
			errorImageBounds.bottom = errorImageBounds.top + errorImageHeight;
			
			errorTextBounds.left = (measuredWidth - errorTextWidth)/2;
			errorTextBounds.right = errorTextBounds.left + errorTextWidth;
			
			errorTextBounds.top = errorImageBounds.bottom;
			errorTextBounds.bottom = errorTextBounds.top + errorTextHeight;
		}
		
		// Runs on every pass, even when the cached sizes were reused.
		measureExactly(errorImage, errorImageWidth, errorImageHeight);
		measureExactly(errorText, errorTextWidth, errorTextHeight);
		measureExactly(comicImage, imageWidth, imageHeight);
		measureExactly(bottomWaterMark, waterMarkWidth, waterMarkHeight);
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
}
