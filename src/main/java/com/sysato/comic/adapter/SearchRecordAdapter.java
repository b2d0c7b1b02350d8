/*
 * Lists search-history strings as TextView rows, with one extra trailing row holding the
 * clean-records text loaded from resources. setRecords ignores null and otherwise stores the array
 * and counts one more row than its length. Every row gets its text both as its label and as its
 * tag, and all rows share one click listener, so the listener can tell rows apart by the tag
 * string. getFilter lazily creates and then reuses a single SearchRecordFilter.
 */
package com.sysato.comic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mangadaily.comic.R;

public class SearchRecordAdapter extends BaseAdapter implements Filterable {

  private String[] records;
  private String cleanText;
  private Context context;
  private int recordCount;
  private View.OnClickListener clickListener;
  private SearchRecordFilter filter;

  public SearchRecordAdapter(Context context) {
    this.context = context;
    // The clean-records text is read once here and reused for the trailing row.
    this.cleanText = context.getResources().getString(R.string.search_record_clean_text);
  }

  public final void setItemClickListener(View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

  // One extra row at the end holds the "clean records" entry
  public final void setRecords(String[] records) {
    if (records != null) {
      this.records = records;
      this.recordCount = this.records.length + 1;
      this.notifyDataSetChanged();
    }
  }

  @Override
  public int getCount() {
    // There are no rows until a non-null array is set; for example, 3 records give 4 rows.
    return this.records == null ? 0 : this.recordCount;
  }

  @Override
  public Filter getFilter() {
    // The filter is created on first request and the same instance is returned afterwards.
    if (this.filter == null) {
      this.filter = new SearchRecordFilter();
    }
    return this.filter;
  }

  @Override
  public Object getItem(int position) {
    // The position equal to the array length is the trailing row; for example, with 3 records,
    // position 3 returns cleanText.
    return position == this.records.length ? this.cleanText : this.records[position];
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView itemView;
    if (convertView != null) {
      itemView = (TextView)convertView;
    } else {
      itemView = (TextView)LayoutInflater.from(this.context).
          inflate(R.layout.activity_search_record_item_view, null);
    }
    String text = (String) this.getItem(position);
    // The tag matches the displayed text, so the click listener can read the tapped string from
    // it.
    itemView.setTag(text);
    itemView.setOnClickListener(this.clickListener);
    itemView.setText(text);
    return itemView;
  }

  private class SearchRecordFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      return null;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

    }
  }
}
