/*
 * Plays a loading animation by drawing twelve frame bitmaps in turn, centred in a view as wide as
 * the screen and three frames tall. Attaching to a window starts frameRunnable, which picks the
 * current frame, decodes it or takes it from bitmapCache, requests a redraw and reschedules
 * itself. onDraw draws the frame and advances frameIndex, so the animation moves on only when a
 * draw happens. Detaching stops the loop, empties the cache and rewinds to the first frame.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mangadaily.comic.R;

public class LightLoadingView extends ImageView {

    /**
     * These are static, so all instances share them, and each constructor overwrites them with the
     * first frame's size.
     */
    private static int frameWidth;
    private static int frameHeight;
    private static final int[] LOADING_FRAMES = {
            R.drawable.light_loading_one,
            R.drawable.light_loading_two,
            R.drawable.light_loading_three,
            R.drawable.light_loading_four,
            R.drawable.light_loading_five,
            R.drawable.light_loading_six,
            R.drawable.light_loading_seven,
            R.drawable.light_loading_eight,
            R.drawable.light_loading_nine,
            R.drawable.light_loading_ten,
            R.drawable.light_loading_eleven,
            R.drawable.light_loading_twelve,
    };

    private int frameIndex;
    private Bitmap currentBitmap;
    private int viewWidth;
    private int viewHeight;
    private int offsetX;
    private int offsetY;
    private Runnable frameRunnable = new Runnable() {

        @Override
        public void run() {
            // The modulo wraps the growing counter onto the 12 frames; for example, frameIndex 13
            // gives frame 1.
            int index = frameIndex % LOADING_FRAMES.length;
            if (bitmapCache.get(index) == null) {
                currentBitmap = BitmapFactory.decodeResource(getResources(), LOADING_FRAMES[index]);
                bitmapCache.put(index, currentBitmap);
            } else {
                currentBitmap = bitmapCache.get(index);
            }
            postInvalidate();
            // Reruns every 33 ms, about 30 frames a second, until onDetachedFromWindow removes the
            // callback.
            postDelayed(frameRunnable, 33);
        }
    };

    private Paint paint = new Paint();
    /**
     * The 5 MiB budget is counted in bitmap bytes through sizeOf. Past that budget the least
     * recently used frames are dropped and decoded again on their next turn.
     */
    private LruCache<Integer, Bitmap> bitmapCache = new LruCache<Integer, Bitmap>(5 * 1024 * 1024) {
        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public LightLoadingView(Context context) {
        this(context, null);
    }

    public LightLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The first frame is decoded only to read its size, then recycled.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.light_loading_one);
        frameWidth = bitmap.getWidth();
        frameHeight = bitmap.getHeight();
        if(!bitmap.isRecycled())
            bitmap.recycle();
        viewWidth = context.getResources().getDisplayMetrics().widthPixels;
        viewHeight = frameHeight * 3;
        // Centres the frame. For example, a 1080-pixel screen and a 120x120 frame give viewHeight
        // 360, offsetX 480 and offsetY 120.
        offsetX = (viewWidth - frameWidth) >> 1;
        offsetY = (viewHeight - frameHeight) >> 1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(frameRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        bitmapCache.evictAll();
        removeCallbacks(frameRunnable);
        frameIndex = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentBitmap == null || currentBitmap.isRecycled())
            return;
        canvas.drawBitmap(currentBitmap, offsetX, offsetY, paint);
        frameIndex += 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always takes the size fixed in the constructor.
        setMeasuredDimension(viewWidth, viewHeight);
    }
}
