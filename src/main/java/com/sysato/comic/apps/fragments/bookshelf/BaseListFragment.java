/*
 * Generic bookshelf list backed by a RecyclerView. It shows either a single "none" placeholder row
 * or one BookcaseItemView per item, and supports an edit mode with multi-select keyed by
 * subclass-supplied ints. The adapter is created in onViewCreated; before that, every public
 * action is a no-op. Selection changes are reported to the host, which must be a BookCaseActivity.
 * prepareDelete copies the selected items into the fragment's items field and asks the host to
 * confirm, and subclasses then delete that copy in deleteSelectedItems.
 */
package com.sysato.comic.apps.fragments.bookshelf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.BookCaseActivity;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.SimpleHolder;
import com.sysato.comic.layouts.holders.SpacerHolder;
import com.sysato.comic.layouts.items.BookcaseItemView;
import com.sysato.comic.layouts.items.CartoonItemView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BaseListFragment<T> extends Fragment {
    private RecyclerView recyclerView;
    protected Activity activity;
    protected BaseListFragment<T>.ItemAdapter adapter;
    /**
     * Holds the delete selection captured by prepareDelete. The displayed list lives separately in
     * the adapter.
     */
    protected ArrayList<T> items;
    /**
     * Handler's no-argument constructor binds it to the looper of the thread that constructs the
     * fragment.
     */
    public MessageHandler uiHandler = new MessageHandler(this);

    public static class MessageHandler extends Handler {

        /**
         * Held weakly so queued messages don't keep the fragment alive; after it is collected,
         * messages are dropped.
         */
        private WeakReference<BaseListFragment> fragment;

        private MessageHandler(BaseListFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseListFragment f = null;
            if (fragment != null) {
                f = fragment.get();
            }

            if (f != null) {
                f.onHandleMessage(msg);
            }
        }
    }

    /**
     * Returns the adapter's own list, not a copy, or null before the adapter exists.
     */
    protected ArrayList<T> getItems() {
        return adapter != null ? adapter.getItems() : null;
    }

    protected void onHandleMessage(Message msg) {
    }

    protected void setItems(ArrayList<T> items) {
        if (adapter != null) {
            adapter.setItems(items);
        }
    }

    protected void notifyAdapter() {
        if (adapter != null) {
            adapter.updateCounts();
        }
    }

    protected abstract ItemAdapter createAdapter();

    public boolean hasItems() {
        return this.adapter != null && (adapter.getItems() != null && adapter.getItems().size() != 0);
    }

    protected abstract class ItemAdapter extends RecyclerView.Adapter {
        private boolean editMode;
        private ArrayList<T> items;
        /**
         * itemCount and viewType are recomputed only in updateCounts, so changes to the list need
         * setItems or notifyAdapter before they show.
         */
        private int itemCount;
        private int viewType;
        private SparseBooleanArray selectedMap = new SparseBooleanArray();



        /**
         * The position comes from the tag written in bindHolder. In edit mode a tap flips the
         * item's key in selectedMap and recounts; otherwise the subclass handles the tap.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof BookcaseItemView) {
                    int i = (Integer) v.getTag();
                    final T item = items.get(i);
                    if (editMode) {
                        if (selectedMap.get(getKey(item), false)) {
                            selectedMap.put(getKey(item), false);
                            ((BookcaseItemView)(v)).setItemSelected(false);
                        } else {
                            selectedMap.put(getKey(item), true);
                            ((BookcaseItemView)(v)).setItemSelected(true);
                        }
                        updateSelectedCount();
                    } else {
                        onItemClick(v, item);
                    }
                }
            }
        };

        private boolean hasNoItems() {
            return items == null || items.size() == 0;
        }

        /**
         * Example: a list of three gives itemCount 3 and viewType 1. A null or empty list gives
         * viewType 0, which shows the placeholder.
         */
        private void updateCounts() {
            if (hasNoItems()) {
                itemCount = 0;
                viewType = 0;
            } else {
                itemCount = items.size();
                viewType = 1;
            }
            notifyDataSetChanged();
        }

        /**
         * Keeps the given list reference, then recounts and redraws.
         */
        private void setItems(ArrayList<T> items) {
            this.items = items;
            updateCounts();
        }

        private ArrayList<T> getItems() {
            return items;
        }

        protected abstract int getKey(T item);

        protected abstract void onItemClick(View view, T item);

        abstract void bindCover(CartoonItemView target, T item);

        private void enterEditMode() {
            editMode = true;
            notifyDataSetChanged();
        }

        private void exitEditMode() {
            editMode = false;
            // Clears the selection by writing false for every current key, which also refreshes
            // rows and the host's count.
            deselectAll();
        }

        private void selectAll() {
            if (items != null) {
                for (T item : items) {
                    selectedMap.put(getKey(item), true);
                }
                notifyDataSetChanged();
                updateSelectedCount();
            }
        }

        private void deselectAll() {
            if (items != null) {
                for (T item : items) {
                    selectedMap.put(getKey(item), false);
                }
                notifyDataSetChanged();
                updateSelectedCount();
            }
        }

        private ArrayList<T> getSelectedItems() {
            ArrayList<T> selectedItems = new ArrayList<T>();
            if (items != null) {
                for (T item : items) {
                    if (selectedMap.get(getKey(item), false)) {
                        selectedItems.add(item);
                    }
                }
            }
            return selectedItems;
        }

        /**
         * Iterates items without a null check; the callers reach this only when items is non-null.
         * The host must be a BookCaseActivity.
         */
        private void updateSelectedCount() {
            int count = 0;
            for (T item : items) {
                boolean selected = selectedMap.get(getKey(item), false);
                if (selected) {
                    count += 1;
                }
            }

            ((BookCaseActivity) activity).onSelectedCountChanged(count);
        }


        @Override
        public int getItemCount() {
            // In the empty state one row is reported so the placeholder is shown.
            return viewType == 1 ? itemCount : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position uses the same type, so the list is either all placeholder or all
            // items.
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BaseHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public BaseHolder createHolder(ViewGroup parent, int viewType) {
            BaseHolder holder = null;
            switch (viewType) {
                case 0:
                    // Placeholder row filled with the "no downloads" text.
                    View emptyView = LayoutInflater.from(activity).inflate(R.layout.loading_empty_view, null);
                    emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                    TextView tvCount = (TextView) emptyView.findViewById(R.id.loading_empty_text);
                    tvCount.setText(R.string.download_none);

                    holder = new SpacerHolder(emptyView);
                    break;
                case 1:
                    holder = new SimpleHolder(new BookcaseItemView(activity));
            }
            return holder;
        }

        public void bindHolder(BaseHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 1: {
                    // Bounds check against the live list, which may have changed since the counts
                    // were last computed.
                    if (position >= 0 && position < items.size()) {
                        T item = items.get(position);
                        BookcaseItemView v = (BookcaseItemView) holder.itemView;
                        v.setTag(position);
                        // SparseBooleanArray.get returns false for keys never set.
                        v.setItemSelected(selectedMap.get(getKey(item)));
                        v.setOnClickListener(itemClickListener);
                        // Edit state is reapplied on every bind because recycled views may carry
                        // the previous state.
                        if (editMode) {
                            v.select();
                        } else {
                            v.deselect();
                        }

                        bindCover(v.getCartoonItemView(), item);
                        v.getCartoonItemView().requestRemeasure();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the activity captured in onAttach, which runs before view creation.
        recyclerView = new RecyclerView(activity);
        return recyclerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // From here on the public methods act; the adapter starts with no list until a subclass
        // calls setItems.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    public void startEditMode() {
        if (adapter != null) {
            adapter.enterEditMode();
        }
    }

    public void cancelEditMode() {
        if (adapter != null) {
            adapter.exitEditMode();
        }
    }

    public void selectAll() {
        if (adapter != null) {
            adapter.selectAll();
        }
    }

    public void deselectAll() {
        if (adapter != null) {
            adapter.deselectAll();
        }
    }

    public void prepareDelete() {
        if (adapter != null) {
            // The selection is copied into items so deleteSelectedItems works on this copy, not on
            // the live list.
            items = adapter.getSelectedItems();
            if (items != null && items.size() > 0) {
                ((BookCaseActivity)activity).showDeleteConfirm();
            } else {
                Toast.makeText(activity, R.string.no_selected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public abstract void deleteSelectedItems();

}
