/*
 * Drives page changes with one self-reposting Runnable on the view's message queue:
 * startAutoScroll posts it, and each run moves one page and then posts it again after interval.
 * Every post first removes any pending copy, so at most one is ever queued. Touch handling pulls
 * the runnable on ACTION_DOWN and posts it again on UP or CANCEL. Attach and detach post or drop
 * it, so no callback runs while the view is off the window. Nothing scrolls until startAutoScroll
 * has been called.
 */
package com.sysato.comic.view.autoScrollViewPager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that moves to the next page every interval while auto scroll is on and it is attached
 * to a window. A touch pauses it until the finger lifts.
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Milliseconds between page changes; a new value applies from the next post on.
     */
    private long interval = 1500;
    private boolean isCycle = true;
    private boolean isAutoScroll = false;
    /**
     * Set only when a touch paused running auto scroll, so an UP without an earlier paused DOWN
     * does not restart scrolling.
     */
    private boolean isStoppedByTouch = false;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            sendScrollMessage(interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    public void startAutoScroll() {
        isAutoScroll = true;
        sendScrollMessage(interval);
    }

    private void sendScrollMessage(long delay) {
        // Removing first keeps a single pending runnable; two queued copies would double the page
        // rate.
        removeCallbacks(scrollRunnable);
        postDelayed(scrollRunnable, delay);
    }

    /**
     * Next page; past the last one it goes back to the first when cycling, else it stays.
     */
    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count;
        // With zero or one page there is nothing to move to, but the runnable still posts itself
        // again.
        if (adapter == null || (count = adapter.getCount()) <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next >= count) {
            if (isCycle) {
                // No animation on the wrap, so the pager jumps from the last page straight to the
                // first. Example: with 3 pages on index 2, next is 3, so the pager goes to 0.
                setCurrentItem(0, false);
            }
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A press pauses scrolling only while it is running; with isAutoScroll false, touches
        // leave the runnable alone.
        if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
            isStoppedByTouch = true;
            removeCallbacks(scrollRunnable);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isStoppedByTouch) {
            isStoppedByTouch = false;
            sendScrollMessage(interval);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posts again after reattaching, because detaching dropped the pending runnable.
        if (isAutoScroll) {
            sendScrollMessage(interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super so that a pending runnable cannot fire on a detached view.
        removeCallbacks(scrollRunnable);
        super.onDetachedFromWindow();
    }
}
