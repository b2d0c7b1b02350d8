/*
 * Works together with ArrayWheelAdapter. setWheelAdapter must be called first, because it pushes
 * wheelSize and loop to the adapter, and setWheelData, resetData and setSelection all rely on it.
 * setSelection maps a data position to the first visible row so the item lands in the middle, then
 * records currentPosition. The scroll listener restyles the visible rows on every scroll. When
 * scrolling goes idle, snapToRow aligns the rows and reads the middle row's data position. The
 * selection listener fires only when currentPosition changes.
 */
package com.sysato.comic.view.wheelview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.comic.view.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * Scroll wheel picker: wheelSize rows are shown and the middle one is the selection. A fling ends
 * snapped to a row, which then becomes the current position. Measured without a height bound it
 * reports one row's height, as a ListView does.
 */
public class WheelView extends ListView {

    public enum Skin {
        None
    }

    public static class WheelViewStyle {
        /**
         * Text size of the selected row relative to the others.
         */
        public float textScale = 1f;
        /**
         * -1 leaves the background as it is.
         */
        public int backgroundColor = -1;

        public WheelViewStyle() {
        }
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    /**
     * Rows are drawn at 16 sp, and the selected row is scaled by textScale.
     */
    private static final int TEXT_SIZE_SP = 16;
    private static final int SELECTED_TEXT_COLOR = 0xFF333333;
    private static final int TEXT_COLOR = 0xFFAAAAAA;

    private int wheelSize = 5;
    private boolean loop;
    private Skin skin = Skin.None;
    private WheelViewStyle style = new WheelViewStyle();
    private ArrayWheelAdapter wheelAdapter;
    private OnWheelItemSelectedListener onWheelItemSelectedListener;
    /**
     * Stays -1 until a selection is made and again after resetData, so the next selection always
     * reaches the listener.
     */
    private int currentPosition = -1;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Plain rows with no divider, highlight or overscroll, so the only visual cue is the
        // middle row's text style.
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setDividerHeight(0);
        setSelector(android.R.color.transparent);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    snapToRow();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                refreshVisibleItems();
            }
        });
    }

    public void setWheelSize(int wheelSize) {
        this.wheelSize = wheelSize;
        // Forwarded so the adapter's padding follows this size.
        if (wheelAdapter != null) {
            wheelAdapter.setWheelSize(wheelSize);
        }
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
    }

    public void setStyle(WheelViewStyle style) {
        this.style = style;
        // Only a color other than the -1 default changes the background.
        if (style.backgroundColor != -1) {
            setBackgroundColor(style.backgroundColor);
        }
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        if (wheelAdapter != null) {
            wheelAdapter.setLoop(loop);
        }
    }

    /**
     * The adapter takes this view's wheelSize and loop before the list attaches it, so the first
     * getCount already has the right padding.
     */
    public void setWheelAdapter(ArrayWheelAdapter adapter) {
        wheelAdapter = adapter;
        wheelAdapter.setWheelSize(wheelSize);
        wheelAdapter.setLoop(loop);
        setAdapter(adapter);
    }

    public void setWheelData(List<String> data) {
        wheelAdapter.setData(data);
        // Starts on the first item and notifies the listener.
        setSelection(0);
    }

    /**
     * Shows the new list; the caller chooses the position again.
     */
    public void resetData(List<String> data) {
        wheelAdapter.setData(data);
        // Resetting to -1 makes a later selection of the same index still count as a change.
        currentPosition = -1;
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        onWheelItemSelectedListener = listener;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Puts the item at the given data position in the middle row.
     */
    @Override
    public void setSelection(int position) {
        if (wheelAdapter == null || wheelAdapter.getDataSize() == 0) {
            return;
        }
        int size = wheelAdapter.getDataSize();
        int firstRow;
        if (loop) {
            // Start in the middle of the endless rows so the wheel turns both ways.
            int base = (Integer.MAX_VALUE / 2) / size * size;
            // base is a multiple of size, so row base + k shows item k. Example: size 3 gives base
            // 1073741823 / 3 * 3 = 1073741823. Position 1 with wheelSize 5 puts first row
            // 1073741822 at the top and row 1073741824, item 1, in the middle.
            firstRow = base + position - wheelSize / 2;
        } else {
            // Without loop, the wheelSize / 2 blank rows already offset the list. Row position is
            // the first visible one, and item position sits wheelSize / 2 rows below it, in the
            // middle.
            firstRow = position;
        }
        super.setSelection(firstRow);
        refreshCurrentPosition(position);
    }

    public void setSelectionDelayed(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(position);
            }
        });
    }

    private void refreshCurrentPosition(int position) {
        if (position == currentPosition) {
            return;
        }
        currentPosition = position;
        if (onWheelItemSelectedListener != null) {
            // getMiddleRow turns the data position back into a row so that getItem finds the item.
            onWheelItemSelectedListener.onItemSelected(position, wheelAdapter.getItem(getMiddleRow(position)));
        }
    }

    /**
     * The row that holds the data position while it is in the middle.
     */
    private int getMiddleRow(int position) {
        if (loop) {
            int size = wheelAdapter.getDataSize();
            // Same base as setSelection, so this is the row that setSelection put in the middle.
            return (Integer.MAX_VALUE / 2) / size * size + position;
        }
        return position + wheelSize / 2;
    }

    private void snapToRow() {
        View first = getChildAt(0);
        if (first == null || wheelAdapter == null) {
            return;
        }
        int top = first.getTop();
        int height = first.getHeight();
        // Example: with rows 100 px tall, a top of -70 scrolls 30 px on to the next row, while a
        // top of -30 scrolls -30 to come back.
        if (top != 0 && height > 0) {
            // Scrolls back or on to the nearest row; the scroll ends here again with top 0.
            int distance = Math.abs(top) > height / 2 ? height + top : top;
            smoothScrollBy(distance, 100);
            return;
        }
        // The middle row is wheelSize / 2 below the first visible row; a blank padding row gives
        // -1 and leaves the selection as it is.
        int position = wheelAdapter.getDataPosition(getFirstVisiblePosition() + wheelSize / 2);
        if (position >= 0) {
            refreshCurrentPosition(position);
        }
    }

    private void refreshVisibleItems() {
        // A row counts as selected when it spans the view's vertical center; in a 500 px view,
        // that is the row covering y 250.
        int middle = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }
            TextView textView = (TextView) child;
            boolean selected = child.getTop() <= middle && middle < child.getBottom();
            textView.setTextColor(selected ? SELECTED_TEXT_COLOR : TEXT_COLOR);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? TEXT_SIZE_SP * style.textScale : TEXT_SIZE_SP);
        }
    }
}
