/*
 * A plain generic holder for one page: the request code it answers, its items, whether more pages
 * follow, and extra values; the no-argument constructor leaves every field at its default.
 */
package com.bravovio.web;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * EventBus event carrying one page of a list answer.
 */
public class ChannelContentEvent<T> {
    public int requestType;
    public ArrayList<T> items;
    public boolean hasMore;
    public Bundle extras;

    public ChannelContentEvent() {
    }

    public ChannelContentEvent(int requestType, ArrayList<T> items, boolean hasMore, Bundle extras) {
        this.requestType = requestType;
        this.items = items;
        this.hasMore = hasMore;
        this.extras = extras;
    }
}
