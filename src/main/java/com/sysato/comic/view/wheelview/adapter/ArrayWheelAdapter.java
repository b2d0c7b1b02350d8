/*
 * Maps list rows to data indexes through getDataPosition, which both getItem and getView use, so
 * padding rows render as empty text. setData, setWheelSize and setLoop each call
 * notifyDataSetChanged, so the attached list queries getCount and the rows again. Every row is a
 * single-line centered TextView, 40 dp tall and reused through convertView.
 */
package com.sysato.comic.view.wheelview.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a WheelView, one line of text per item. Without loop, wheelSize / 2 blank rows come
 * before and after the items so the first and last item can reach the middle row; with loop the
 * rows repeat the items without end.
 */
public class ArrayWheelAdapter<T> extends BaseAdapter {

    private Context context;
    private List<T> list = new ArrayList<T>();
    private int wheelSize = 5;
    private boolean loop;
    private int itemHeight;

    public ArrayWheelAdapter(Context context) {
        this.context = context;
        // 40 dp converted to pixels, for example 80 px at density 2.
        itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    public void setData(List<T> list) {
        // null becomes an empty list, so list is never null.
        this.list = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    public void setWheelSize(int wheelSize) {
        this.wheelSize = wheelSize;
        notifyDataSetChanged();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        notifyDataSetChanged();
    }

    public int getDataSize() {
        return list.size();
    }

    /**
     * Index in the data of the given row, -1 for a blank row.
     */
    public int getDataPosition(int row) {
        if (list.isEmpty()) {
            return -1;
        }
        if (loop) {
            // Example: with 3 items, row 7 shows item 1.
            return row % list.size();
        }
        // Example: wheelSize 5 gives two blank rows, so rows 0 and 1 are blank and row 2 shows
        // item 0.
        int index = row - wheelSize / 2;
        return index >= 0 && index < list.size() ? index : -1;
    }

    @Override
    public int getCount() {
        if (loop && !list.isEmpty()) {
            // Effectively endless; an empty list falls through to the padded count.
            return Integer.MAX_VALUE;
        }
        // Example: 3 items with wheelSize 5 give 7 rows: 0 to 1 are blank, 2 to 4 hold the items
        // and 5 to 6 are blank.
        return list.size() + wheelSize - 1;
    }

    @Override
    public T getItem(int position) {
        int index = getDataPosition(position);
        return index < 0 ? null : list.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        // Only a new view gets this setup; a recycled one keeps it and just receives new text.
        if (textView == null) {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
            textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        }
        T item = getItem(position);
        textView.setText(item == null ? "" : String.valueOf(item));
        return textView;
    }
}
