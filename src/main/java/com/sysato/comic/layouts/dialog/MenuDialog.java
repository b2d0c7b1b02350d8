/*
 * Shows a bottom sheet holding a four-column grid of icon-and-title menu entries, optionally split
 * into groups with headers and dividers. When an entry is tapped, the sheet is dismissed and the
 * entry's id goes to a listener. setItems flattens the groups into one items array, where an
 * entry's length marks its kind: one value is a header, none is a divider and three is a menu
 * entry. It also builds groupStarts, which maps each position to the first position of its group.
 * The adapter, the span lookup and the spacing decoration all read these two arrays: headers and
 * dividers fill a whole row, and the decoration uses groupStarts to find each entry's column and
 * whether it lies in a group's first row.
 */
package com.sysato.comic.layouts.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mangadaily.comic.R;

import java.util.Arrays;

public class MenuDialog extends BottomSheetDialog
{

    private MenuClickListener menuListener;
    private int[][] items;
    /**
     * For each position, this holds the index of the first slot of its group, which is the header
     * slot when the group has one. A divider takes the start of the group it closes.
     */
    private int[] groupStarts;
    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The sheet is dismissed before the listener is notified. The id reported is the one
            // bindHolder set from item[0].
            dismiss();
            if (menuListener != null)
            {
                menuListener.onItemClick(v.getId());
            }
        }
    };

    public MenuDialog(@NonNull Context context)
    {
        super(context);

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setBackgroundColor(Color.WHITE);
        // The three values become itemGap, edgePadding and verticalPadding, in that order.
        recyclerView.addItemDecoration(new GridSpacingDecoration(
            context.getResources().getDimensionPixelSize(R.dimen.menu_item_image_size),
            context.getResources().getDimensionPixelSize(R.dimen.menu_item_padding),
            context.getResources().getDimensionPixelSize(R.dimen.menu_item_small_padding)
        ));
        recyclerView.setAdapter(new MenuAdapter());
        GridLayoutManager manager = new GridLayoutManager(context, 4);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Headers and dividers take all four spans so each sits on its own row; menu
                // entries take one span each.
                return isHeaderItem(position) || isDividerItem(position) ? 4 : 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        setContentView(recyclerView);
    }

    private static boolean isValidItems(int[][]... allItems)
    {
        // A null varargs array, a null group or any entry whose length is not 3 is rejected. Empty
        // groups and an empty argument list pass.
        if (allItems != null)
        {
            for (int[][] items : allItems)
            {
                if (items == null)
                {
                    return false;
                }
                for (int[] item : items)
                {
                    if (item == null || item.length != 3)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private int[] getItem(int position)
    {
        return items[position];
    }

    private int getItemCount2()
    {
        return items == null ? 0 : items.length;
    }

    private boolean isHeaderItem(int position)
    {
        return items[position] != null && items[position].length == 1;
    }

    private boolean isDividerItem(int position)
    {
        return items[position] != null && items[position].length == 0;
    }

    private boolean isMenuItem(int position)
    {
        return items[position] != null && items[position].length >= 3;
    }

    private int getColumn(int position)
    {
        // The column is the offset from the group's first menu entry, skipping the header slot,
        // modulo 4. With a header at 0 and entries from 1, position 5 gives (5 - 1) % 4 = 0, the
        // start of the group's second row.
        return (position -
            (isHeaderItem(groupStarts[position]) ? groupStarts[position] + 1 : groupStarts[position])) % 4;
    }

    private boolean isFirstRow(int position)
    {
        // This is true only for the first four entries of a group without a header. Entries in a
        // group with a header never count as a first row, so they get no top offset.
        return !isHeaderItem(groupStarts[position]) &&
            (position - groupStarts[position]) < 4;
    }

    public void addItem(int header, int[][]... items)
    {
        // The header applies to the first group only. Because setItems rebuilds both arrays, this
        // replaces any earlier items rather than appending to them.
        setItems(new int[]{header}, items);
    }

    public void setListener(MenuClickListener listener)
    {
        menuListener = listener;
    }

    public void setItems(int[] headers, int[][]... allItems)
    {
        if (!isValidItems(allItems))
        {
            throw new IllegalArgumentException("menu item must be length 3 int array [ID, image, title] !");
        }

        // Each group adds its entries, one slot for a positive header id and one divider unless it
        // is the last group. Headers {h, 0} with groups of 5 and 2 entries give 5 + 1 + 1 and 2,
        // so 9 slots.
        int itemCount = 0;
        int groupCount = allItems.length;
        for (int n = 0; n < groupCount; n++)
        {
            int[][] groupItems = allItems[n];
            if (headers != null && n < headers.length && headers[n] > 0)
            {
                // header and divider
                itemCount += groupItems.length + (n == groupCount - 1 ? 1 : 2);
            }
            else
            {
                itemCount += n == groupCount - 1 ? groupItems.length : groupItems.length + 1;
            }
        }
        items = new int[itemCount][];
        groupStarts = new int[itemCount];
        int startIndex = 0;
        int position = 0;
        // Slots are written in the counted order: the optional header, the group's entry arrays
        // (shared, not copied), then a divider between groups. In the example, the header at 0,
        // entries 1 to 5 and the divider at 6 map to start 0, and entries 7 and 8 map to 7.
        for (int n = 0; n < allItems.length; n++)
        {
            if (headers != null && n < headers.length && headers[n] > 0)
            {
                items[position] = new int[]{headers[n]};
                groupStarts[position] = startIndex;
                position++;
            }
            int[][] groupItems = allItems[n];
            System.arraycopy(groupItems, 0, items, position, groupItems.length);
            Arrays.fill(groupStarts, position, position + groupItems.length, startIndex);
            position += groupItems.length;
            if (n < allItems.length - 1)
            {
                items[position] = new int[0];
                items[position] = new int[0];
                groupStarts[position] = startIndex;
                position++;
            }
            startIndex = position;
        }
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder>
    {

        @SuppressLint("InflateParams")
        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final View itemView;
            // Type 0 builds a MenuItemView wired to the shared click listener. Headers and
            // dividers are inflated without a parent, so their grid layout params are set here:
            // full width and a fixed height from dimensions. Type 3 gets an empty View.
            switch (viewType)
            {
                case 0:
                    itemView = new MenuItemView(getContext());
                    itemView.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    itemView.setOnClickListener(itemClickListener);
                    break;
                case 1:
                    itemView = getLayoutInflater().inflate(R.layout.dialog_menu_header, null);
                    itemView.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getContext().getResources().getDimensionPixelSize(R.dimen.menu_header_height)));
                    break;
                case 2:
                    itemView = getLayoutInflater().inflate(R.layout.dialog_menu_divider, null);
                    itemView.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getContext().getResources().getDimensionPixelSize(R.dimen.menu_divider_height)));
                    break;
                default:
                    itemView = new View(getContext());
                    break;
            }
            return new MenuViewHolder(itemView);
        }

        /**
         * A menu entry gets its id, icon and title from its item array. A header writes its text
         * resource to holder.title, which MenuViewHolder sets only when the header layout's root
         * is a TextView. Dividers are left unbound.
         */
        public void bindHolder(MenuViewHolder holder, int position)
        {
            int[] item = getItem(position);
            if (isMenuItem(position))
            {
                holder.itemView.setId(item[0]);
                holder.icon.setImageResource(item[1]);
                holder.title.setText(item[2]);
            }
            else if (isHeaderItem(position))
            {
                holder.title.setText(item[0]);
            }
        }

        @Override
        public int getItemCount()
        {
            return getItemCount2();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The returned numbers must match the cases in onCreateViewHolder: 0 for an entry, 1
            // for a header, 2 for a divider and 3 for any other array.
            if (isMenuItem(position))
            {
                return 0;
            }
            if (isHeaderItem(position))
            {
                return 1;
            }
            if (isDividerItem(position))
            {
                return 2;
            }
            return 3;
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position)
        {
            bindHolder(holder, position);
        }
    }

    private class MenuViewHolder extends RecyclerView.ViewHolder
    {

        ImageView icon;
        TextView title;

        private MenuViewHolder(View itemView)
        {
            super(itemView);
            if (itemView instanceof MenuItemView)
            {
                icon = ((MenuItemView) itemView).icon;
                title = ((MenuItemView) itemView).title;
            }
            else if (itemView instanceof TextView)
            {
                title = (TextView) itemView;
            }
        }
    }

    private static class MenuItemView extends LinearLayout
    {

        ImageView icon;
        TextView title;

        public MenuItemView(Context context)
        {
            super(context);
            // The theme supplies the borderless selectable background from API 21 on, and the
            // bounded one before that. The TypedArray is recycled once the drawable has been
            // taken.
            TypedArray items = context.obtainStyledAttributes(
                Build.VERSION.SDK_INT >= 21 ?
                    new int[]{android.R.attr.selectableItemBackgroundBorderless} :
                    new int[]{android.R.attr.selectableItemBackground}
            );
            Drawable drawable = items.getDrawable(0);
            items.recycle();
            // setBackground exists only from API 16, so older versions fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16)
            {
                setBackground(drawable);
            }
            else
            {
                setBackgroundDrawable(drawable);
            }
            setOrientation(LinearLayout.VERTICAL);
            LayoutInflater.from(context).inflate(R.layout.dialog_menu_item, this, true);
            icon = (ImageView) findViewById(R.id.menu_item_image);
            title = (TextView) findViewById(R.id.menu_item_title);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // After the normal pass, a title narrower than the icon is re-measured to exactly the
            // icon width. The layout keeps the measured size that super produced.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int iconWidth = icon.getMeasuredWidth();
            if (iconWidth > title.getMeasuredWidth())
            {
                title.measure(
                    MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
            }
        }
    }

    private class GridSpacingDecoration extends RecyclerView.ItemDecoration
    {

        private int itemGap;
        private int edgePadding;
        private int verticalPadding;

        private GridSpacingDecoration(int itemGap, int edgePadding, int verticalPadding)
        {
            this.itemGap = itemGap;
            this.edgePadding = edgePadding;
            this.verticalPadding = verticalPadding;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // An entry's left and right offsets add up to about a quarter of the parent width
            // minus its natural width, so it fills its span. Only the split of that space between
            // the two sides changes by column.
            int position = parent.getChildAdapterPosition(view);
            if (isMenuItem(position))
            {
                int parentWidth = parent.getMeasuredWidth();
                // The entry is measured at its natural size to find how much of its quarter-width
                // cell is spare.
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                int width = view.getMeasuredWidth();
                int halfDiff = (parentWidth / 4 - width) / 2;
                LinearLayout layout = (LinearLayout) view;
                int column = getColumn(position);
                // The outer columns sit edgePadding in from the parent's edges. A middle column
                // moves its entry's centre from the cell centre (sourcePoint) to current, which
                // spaces all four entries as if each were itemGap wide with equal gaps between
                // them. For example, with width 1000, edgePadding 40, itemGap 120 and entry width
                // 120, column 0 spans 40 to 160. Column 1 centres on 366 instead of 375, so left
                // 56 and right 74 place it at 306 to 426, a gap of 146.
                if (column == 0)
                {
                    layout.setGravity(Gravity.LEFT);
                    outRect.left = edgePadding;
                    outRect.right = (parentWidth / 4) - edgePadding - width;
                }
                else if (column == 3)
                {
                    layout.setGravity(Gravity.RIGHT);
                    outRect.left = (parentWidth / 4) - edgePadding - width;
                    outRect.right = edgePadding;
                }
                else
                {
                    layout.setGravity(Gravity.CENTER);
                    int current = edgePadding +
                        column * (itemGap + (parentWidth - edgePadding * 2 - itemGap * 4) / 3) +
                        itemGap / 2;
                    int sourcePoint = column * (parentWidth / 4) + parentWidth / 8;
                    outRect.left = halfDiff + (current - sourcePoint);
                    outRect.right = halfDiff - (current - sourcePoint);
                }
                // Only the first row of a group without a header gets top padding; every entry
                // gets edgePadding below it.
                if (isFirstRow(position))
                {
                    outRect.top = edgePadding;
                }
                outRect.bottom = edgePadding;
            }
            else if (isHeaderItem(position))
            {
                // Headers are inset by edgePadding on both sides, while dividers get
                // verticalPadding above and below.
                outRect.left = edgePadding;
                outRect.right = edgePadding;
            }
            else if (isDividerItem(position))
            {
                outRect.top = verticalPadding;
                outRect.bottom = verticalPadding;
            }
        }
    }

    public interface MenuClickListener
    {

        /**
         * Receives the first value of the tapped entry's item array.
         */
        void onItemClick(int id);
    }
}
