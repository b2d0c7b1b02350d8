/*
 * Hosts the comic reader screen: a full-size ReadRecyclerView of pages, a title bar pinned to the
 * top, a function bar pinned to the bottom, two full-screen ad containers and a "read next" text
 * along the bottom edge. Touches on the recycler go through a GestureDetector to onSingleTapUp. It
 * maps the tap's y position to a page index using the heights given to setPageHeights. A tagged
 * page is reported to the tag listener; otherwise the tap listener runs, which by default shows or
 * hides both bars with slide animations. onMeasure caches one rectangle per child, and onLayout
 * places each child in its rectangle.
 */
package com.sysato.comic.layouts.read;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.models.ApiComicPicturesResult;

public class ReadPageView extends CustomLayoutView implements
        GestureDetector.OnGestureListener{
    /**
     * Receives the String tag of a tapped page view that carries one.
     */
    public interface OnTagSelectedListener {
        void onTagSelected(String tag);
    }

    /**
     * Called for a tap on a page without a tag.
     */
    interface OnTapListener {
        void onTap();
    }

    private Rect contentRect, titleRect, functionRect, adRect, missionAdRect, nextRect;
    public ReadRecyclerView recyclerView;
    private OnTagSelectedListener tagSelectedListener;
    /**
     * The default reaction to an untagged tap flips the menu; setOnTapListener can replace it.
     */
    private OnTapListener tapListener = new OnTapListener() {
        @Override
        public void onTap() {
            toggleMenu();
        }
    };

    private View titleLayout, backImg, functionView, nextText, previousText;
    public TextView tvReadNext;
    public FrameLayout adInterstitialContainer, missionInterstitialContainer;
    private int titleWidth, titleHeight,
            functionWidth, functionHeight,
            contentWidth, contentHeight,
            tvReadNextWidth, tvReadNextHeight;
    /**
     * Applies the final visibility of the title or function bar once its animation finishes,
     * matched by animation identity.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == topInAnim){
                titleLayout.setVisibility(VISIBLE);
            }else if(animation == topOutAnim){
                titleLayout.setVisibility(GONE);
            }else if(animation == bottomInAnim){
                functionView.setVisibility(VISIBLE);
            }else if(animation == bottomOutAnim){
                functionView.setVisibility(GONE);
            }
        }
    };
    public TextView episodeTextView;
    public ImageView optionImg, feedbackImg;
    public View likeImg;

    public ReadPageView(Context context) {
        this(context, null);
    }

    public ReadPageView(Context context, AttributeSet set) {
        super(context, set);
        topInAnim = AnimationUtils.loadAnimation(context, R.anim.top_in);
        topOutAnim = AnimationUtils.loadAnimation(context, R.anim.top_out);
        bottomInAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        bottomOutAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_out);
        setBackgroundResource(R.drawable.read_bg);
    }

    @Override
    public void createRects(Context context) {
        contentRect = new Rect();
        titleRect = new Rect();
        functionRect = new Rect();
        adRect = new Rect();
        missionAdRect = new Rect();
        nextRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_read_view, this);
        recyclerView = (ReadRecyclerView) findViewById(R.id.read_content_view);
        titleLayout = findViewById(R.id.title_layout);
        backImg = findViewById(R.id.back_img);
        episodeTextView = (TextView) findViewById(R.id.episode_text_view);
        episodeTextView.setTypeface(FontLoader.loadTypeface(context));
        functionView = findViewById(R.id.read_function_view);
        nextText = findViewById(R.id.next_text);
        previousText = findViewById(R.id.previous_text);
        likeImg = findViewById(R.id.like_img);
        adInterstitialContainer = (FrameLayout) findViewById(R.id.read_ad_interstitial_container);
        missionInterstitialContainer = (FrameLayout) findViewById(R.id.read_ad_mission_interstitial_container);
        optionImg = (ImageView) findViewById(R.id.option_img);
        feedbackImg = (ImageView) findViewById(R.id.feedback_img);
        tvReadNext = (TextView) findViewById(R.id.tv_read_next);
        tvReadNext.setVisibility(GONE);

        // The detector calls back into this view's OnGestureListener methods. The touch listener
        // returns only what the detector reports, so events the detector leaves unhandled still
        // reach the recycler's own scrolling.
        final GestureDetector gestureDetector = new GestureDetector(this.context, this);
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
        // Both bars start hidden, which matches menuVisible starting as false.
        titleLayout.setVisibility(GONE);
        functionView.setVisibility(GONE);
    }

    @Override
    public void loadDimensions(Context context) {

    }

    private boolean nextViewAvailable;
    /**
     * Only stores the flag; nothing else in this class reads it.
     */
    public void setNextViewAvailable(boolean nextViewAvailable) {
       this.nextViewAvailable = nextViewAvailable;
    }

    public void setBackClickListener(OnClickListener listener){
        backImg.setOnClickListener(listener);
    }

    public void setLikeClickListener(OnClickListener listener){
        likeImg.setOnClickListener(listener);
    }

    public void setPreviousClickListener(OnClickListener listener){
        previousText.setOnClickListener(listener);
    }

    /**
     * The bar's "next" text and the bottom tvReadNext share one listener, so both lead to the same
     * action.
     */
    public void setnextClickListener(OnClickListener listener){
        nextText.setOnClickListener(listener);
        tvReadNext.setOnClickListener(listener);
    }

    public void disablePreviousButton(){
        previousText.setEnabled(false);
    }

    public void enablePreviousButton(){
        previousText.setEnabled(true);
    }

    public void setLikeBtnStatus(boolean status){
        likeImg.setSelected(status);
    }

    public void enableNextButton(){
        nextText.setEnabled(true);
    }

    public void disableNextButton(){
        nextText.setEnabled(false);
    }

    @Override
    public void initSizes(Context context) {

    }

    private boolean menuVisible = false;
    /**
     * Flips menuVisible at once, then starts the matching pair of animations on both bars. The
     * visibility change itself only happens in animationListener when each animation ends.
     */
    public void toggleMenu(){
        if (menuVisible){
            menuVisible = false;
            topOutAnim.setAnimationListener(animationListener);
            titleLayout.startAnimation(topOutAnim);

            bottomOutAnim.setAnimationListener(animationListener);
            functionView.startAnimation(bottomOutAnim);
        }else {
            menuVisible = true;
            topInAnim.setAnimationListener(animationListener);
            titleLayout.startAnimation(topInAnim);

            bottomInAnim.setAnimationListener(animationListener);
            functionView.startAnimation(bottomInAnim);
        }
    }

    private Animation topInAnim, topOutAnim, bottomInAnim, bottomOutAnim;
    private int[] pageHeights;
    /**
     * Holds one height per adapter position. Without it, onSingleTapUp returns false and taps do
     * nothing.
     */
    public void setPageHeights(int[] pageHeights) {
        this.pageHeights = pageHeights;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * Converts the tap into content coordinates. The sum of heights up to and including the first
     * visible item is that item's bottom in content space. Subtracting its on-screen bottom gives
     * the scroll offset. Example: heights {1000,1000,1000}, first visible item 1 with bottom at
     * 400: scrolledHeight 2000, offset 1600; a tap at y=500 becomes 2100, which lands in page 2.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (pageHeights == null){
            return false;
        }
        // Map the tap position to a page using the accumulated page heights
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastPosition = layoutManager.findFirstVisibleItemPosition();
        int scrolledHeight = 0;
        for(int i = 0; i < lastPosition + 1; i++){
            scrolledHeight += pageHeights[i];
        }
        View view = layoutManager.findViewByPosition(lastPosition);
        if (view == null){
            // The first visible item has no attached view, so the offset cannot be computed.
            return false;
        }
        int bottom = view.getBottom();
        int offset = scrolledHeight - bottom;
        int y = (int) motionEvent.getY() + offset;

        // If y lies beyond the summed heights, the loop never breaks and pageNum stays 0.
        int tempHeight = 0;
        int pageNum = 0;
        for (int i = 0; i < pageHeights.length; i++){
            tempHeight += pageHeights[i];
            if (y < tempHeight){
                pageNum = i;
                break;
            }
        }
        View pageView = layoutManager.findViewByPosition(pageNum);
        // The computed page may not be attached to the recycler; the tap is then not consumed.
        if (pageView == null){
            return false;
        }
        Object tag = pageView.getTag();
        if (tag != null){
            if (tagSelectedListener != null){
                tagSelectedListener.onTagSelected((String) tag);
            }
        }else {
            if (tapListener != null){
                tapListener.onTap();
            }
        }
        // Returning true consumes the up event once a listener has been given the chance to act.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;
        width = View.MeasureSpec.getSize(widthMeasureSpec);
        height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (measuredWidth != width || measuredHeight != height) {
            measuredWidth = width;
            measuredHeight = height;

            contentWidth = measuredWidth;
            contentHeight = measuredHeight;

            titleWidth = measuredWidth;
            // The title, function and next views are measured at their own wrap-content height;
            // their width is forced to the full view width.
            measureWrapContent(titleLayout);
            titleHeight = titleLayout.getMeasuredHeight();

            functionWidth = measuredWidth;
            measureWrapContent(functionView);
            functionHeight = functionView.getMeasuredHeight();

            tvReadNextWidth = measuredWidth;
            measureWrapContent(tvReadNext);
            tvReadNextHeight = tvReadNext.getMeasuredHeight();

            contentRect.left = 0;
            contentRect.right = contentWidth;
            contentRect.top = 0;
            contentRect.bottom = contentHeight;

            titleRect.left = 0;
            titleRect.right = titleWidth;
            titleRect.top = 0;
            titleRect.bottom = titleHeight;

            functionRect.left = 0;
            functionRect.right = functionWidth;
            functionRect.bottom = measuredHeight;
            // Anchored to the bottom: with a height of 1920 and a function bar of 150, the bar
            // spans 1770 to 1920.
            functionRect.top = functionRect.bottom - functionHeight;

            // Both ad containers cover the whole view, on top of the content.
            adRect.left = 0;
            adRect.right = measuredWidth;
            adRect.top = 0;
            adRect.bottom = measuredHeight;

            missionAdRect.left = 0;
            missionAdRect.right = measuredWidth;
            missionAdRect.top = 0;
            missionAdRect.bottom = measuredHeight;

            nextRect.left = 0;
            nextRect.right = measuredWidth;
            nextRect.bottom = measuredHeight;
            // Sits on the bottom edge with the same height rule as the function bar.
            nextRect.top = nextRect.bottom - tvReadNextHeight;
        }
        measureExactly(recyclerView, contentWidth, contentHeight);
        measureExactly(titleLayout, titleWidth, titleHeight);
        measureExactly(functionView, functionWidth, functionHeight);
        measureExactly(adInterstitialContainer, measuredWidth, measuredHeight);
        measureExactly(missionInterstitialContainer, measuredWidth, measuredHeight);
        measureExactly(tvReadNext, tvReadNextWidth, tvReadNextHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutInRect(recyclerView, contentRect);
        layoutInRect(titleLayout, titleRect);
        layoutInRect(functionView, functionRect);
        layoutInRect(adInterstitialContainer, adRect);
        layoutInRect(missionInterstitialContainer, missionAdRect);
        layoutInRect(tvReadNext, nextRect);
    }

    private String episodeTitle;
    private int pageCount;
    /**
     * A null result or null pictures leaves the previous count in place, but a remeasure is still
     * requested.
     */
    public void setPageCount(ApiComicPicturesResult result) {
        if (result != null && result.pictures != null){
            this.pageCount = result.pictures.length;
        }
        this.requestRemeasure();
    }

    public void setPageInfoEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }

    public void setOnTapListener(OnTapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void setOnCustomListener(OnTagSelectedListener tagSelectedListener) {
        this.tagSelectedListener = tagSelectedListener;
    }
}
