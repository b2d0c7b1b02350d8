/*
 * Handles a touch in two stages. onInterceptTouchEvent records the down point, the row and its
 * front view, closes any other open row and arms a long press runnable. Once a horizontal move
 * passes the touch slop, checkSwipe marks swiping and the list takes the stream from the rows.
 * onTouchEvent then drags the front view between 0 and minus the open distance. On UP or CANCEL it
 * animates the view fully open or closed, judged by the halfway mark. openedFront, the single open
 * row's front view, is shared by closeOpenedItems and both touch handlers.
 */
package com.sysato.comic.view.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.mangadaily.comic.R;

/**
 * ListView whose rows open to the left: a left swipe slides the row's @id/front child left so
 * that offsetLeft pixels of the row stay covered, and uncovers the @id/back child beneath it. One
 * row is open at a time. Taps still reach the rows' own views; a long press on a row goes to the
 * list's OnItemLongClickListener.
 */
public class SwipeListView extends ListView {

    /**
     * Milliseconds for the open and close animations.
     */
    private static final long ANIMATION_TIME = 200;

    /**
     * Pixels; stays 0 until set, which lets the front slide across the row's whole width.
     */
    private float offsetLeft;
    private int touchSlop;

    private float downX;
    private float downY;
    private float startTranslation;
    /**
     * Adapter position of the row under the down point, or INVALID_POSITION when the down hit no
     * row.
     */
    private int touchPosition = INVALID_POSITION;
    private View touchRow;
    private View touchFront;
    private boolean swiping;
    /**
     * Holds the long press listener's result; true makes the rest of the gesture end with neither
     * a tap nor a swipe.
     */
    private boolean longPressed;

    /**
     * Front view of the one open row, or null; it is closed when another row or empty space is
     * touched.
     */
    private View openedFront;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing to report when the down hit no row or no listener is set.
            if (touchRow == null || getOnItemLongClickListener() == null) {
                return;
            }
            // The listener's return value tells whether it consumed the press.
            longPressed = getOnItemLongClickListener().onItemLongClick(SwipeListView.this, touchRow,
                    touchPosition, getItemIdAtPosition(touchPosition));
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The part of the row, from its left edge, that the front view still covers when opened.
     */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void closeOpenedItems() {
        if (openedFront != null) {
            openedFront.animate().translationX(0).setDuration(ANIMATION_TIME);
            openedFront = null;
        }
    }

    private float getOpenDistance(View row) {
        // Example: a 720 px row with offsetLeft 120 opens 600 px. The clamp at 0 means an offset
        // wider than the row gives no travel.
        return Math.max(0, row.getWidth() - offsetLeft);
    }

    private boolean checkSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // Any movement past the slop cancels the pending long press, a vertical scroll included.
        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
            removeCallbacks(longPressRunnable);
        }
        // Needs a front view, no handled long press, and more horizontal than vertical travel.
        // With a slop of 16, dx 30 and dy 10 start a swipe, while dx 30 and dy 40 do not.
        if (touchFront != null && !longPressed && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            swiping = true;
            // Keeps an enclosing scroller from taking the gesture once the swipe has begun.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Once set, the flag stays true until a new DOWN, or until UP or CANCEL in onTouchEvent.
        return swiping;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                longPressed = false;
                touchPosition = pointToPosition((int) downX, (int) downY);
                // pointToPosition gives an adapter position; subtracting the first visible
                // position turns it into a child index.
                touchRow = touchPosition == INVALID_POSITION ? null : getChildAt(touchPosition - getFirstVisiblePosition());
                touchFront = touchRow == null ? null : touchRow.findViewById(R.id.front);
                // Touching the open row itself leaves it open, so it can be dragged shut.
                if (openedFront != null && openedFront != touchFront) {
                    closeOpenedItems();
                }
                // Dragging starts from the front's current offset, so an open row continues from
                // its open position.
                startTranslation = touchFront == null ? 0 : touchFront.getTranslationX();
                removeCallbacks(longPressRunnable);
                if (touchRow != null) {
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkSwipe(ev)) {
                    // Taken from the rows: they get a cancel, so no tap fires.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                // A long press that was handled ends without a tap.
                return longPressed;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping) {
            // A handled long press swallows the rest of the gesture.
            if (longPressed) {
                return true;
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // No row view took the touch: the list's own long press handling serves it.
                removeCallbacks(longPressRunnable);
            }
            // The swipe test runs here too when the touch reached the list itself.
            if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !checkSwipe(ev)) {
                return super.onTouchEvent(ev);
            }
            // The list stops tracking the touch as a tap or scroll.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // The copy comes from the MotionEvent pool, so it is recycled right after use.
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        // touchRow and touchFront are non-null here, because checkSwipe sets swiping only when a
        // front view was found.
        float openDistance = getOpenDistance(touchRow);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Example: a start of 0 and a finger 80 px to the left give -80. The clamp keeps
                // the value between -openDistance and 0, so the row never moves right.
                float translation = startTranslation + ev.getX() - downX;
                touchFront.setTranslationX(Math.max(-openDistance, Math.min(0, translation)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                // Past half the open distance the row settles open, for example beyond -300 for a
                // 600 px distance; otherwise it closes.
                if (touchFront.getTranslationX() < -openDistance / 2) {
                    touchFront.animate().translationX(-openDistance).setDuration(ANIMATION_TIME);
                    openedFront = touchFront;
                } else {
                    touchFront.animate().translationX(0).setDuration(ANIMATION_TIME);
                    // The record is cleared only when it belongs to this row.
                    if (openedFront == touchFront) {
                        openedFront = null;
                    }
                }
                break;
        }
        return true;
    }
}
