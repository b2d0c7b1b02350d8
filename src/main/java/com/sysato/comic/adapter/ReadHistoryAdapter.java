/*
 * Shows SystemMessage records in a BaseAdapter list, each row a SystemMessageItemView with a front
 * view and a back view. setRecords stores the list, sets itemCount to its size, resets footerType
 * to 0 and notifies the list. getCount adds one row when footerType is non-zero, and getView picks
 * a message view, a loading layout or an empty layout by view type. Each message's front
 * background fires itemClickListener and its back background fires deleteClickListener, both
 * carrying the message as the view tag.
 */
package com.sysato.comic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.db.room.system.SystemMessage;
import com.sysato.comic.layouts.items.SystemMessageItemView;

import java.util.List;

public class ReadHistoryAdapter extends BaseAdapter {

  private List<SystemMessage> records;

  private int footerType;
  private int itemCount;
  private int emptyTextRes;

  private Context context;
  private View.OnClickListener deleteClickListener;
  private View.OnClickListener itemClickListener;

  public ReadHistoryAdapter(Context context) {
    this.context = context;
  }

  /**
   * The tags let the shared listeners recover the clicked SystemMessage from the view. The front
   * view's own tag holds only the content text.
   */
  private void bindRecord(int index, SystemMessageItemView messageItemView) {
    Object item = this.getItem(index);
    if (item != null && item instanceof SystemMessage) {
      SystemMessage message = (SystemMessage) item;
      messageItemView.getFrontView().setTitle(message.title);
      // isNew equal to 1 is shown as unread; any other value is shown as read.
      messageItemView.getFrontView().setReadStatus(message.isNew == 1 ? false : true);
      messageItemView.getFrontView().setContent(message.content);
      messageItemView.getFrontView().setDate(UiUtil.formatDate(message.createTime));
      messageItemView.getFrontView().getBgView().setTag(message);
      messageItemView.getFrontView().getBgView().setOnClickListener(this.itemClickListener);
      messageItemView.getBackView().getBgView().setTag(message);
      messageItemView.getBackView().getBgView().setOnClickListener(this.deleteClickListener);
      messageItemView.getFrontView().setTag(message.content);
    }
  }

  public void setDeleteClickListener(View.OnClickListener deleteClickListener) {
    this.deleteClickListener = deleteClickListener;
  }

  public void setRecords(List<SystemMessage> records) {
    this.records = records;
    // records must not be null, since size() is called on it directly.
    this.itemCount = this.records.size();
    this.footerType = 0;
    this.notifyDataSetChanged();
  }

  public final void setItemClickListener(View.OnClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  @Override
  public int getCount() {
    // For example, 4 records with footerType 2 give 5 rows, and the last row uses the empty
    // layout.
    return this.footerType == 0 ? this.itemCount : this.itemCount + 1;
  }

  @Override
  public Object getItem(int index) {
    return records != null && records.size() > 0 && index - 1 < this.itemCount ? this.records.get(index) : null;
  }

  @Override
  public long getItemId(int index) {
    return 0L;
  }

  // A non-zero footer type adds one status row after the messages
  @Override
  public int getItemViewType(int index) {
    return this.footerType != 0 && index >= this.itemCount ? this.footerType : 0;
  }

  @Override
  public View getView(int type, View convertView, ViewGroup parent) {
    View ret = null;
    switch (this.getItemViewType(type)) {
      case 0: {
        SystemMessageItemView messageItemView;
        // A recycled view has reset() called on it before the new message is bound.
        if (convertView == null) {
          messageItemView = new SystemMessageItemView(this.context);
          ret = messageItemView;
        }
        else {
          messageItemView = (SystemMessageItemView)convertView;
          ret = messageItemView;
          messageItemView.reset();
        }
        this.bindRecord(type, messageItemView);
        break;
      }
      case 1: {
        // Footer layouts are inflated fresh on every call, and convertView is not reused for them.
        ret = LayoutInflater.from(this.context).inflate(R.layout.loading_view, null);
        break;
      }
      case 2: {
        ret = LayoutInflater.from(this.context).inflate(R.layout.loading_empty_view, null);
        ((TextView) ret.findViewById(R.id.loading_empty_text)).setText(this.emptyTextRes);
        break;
      }
    }
    // For any view type other than 0, 1 or 2, ret stays null.
    return ret;
  }

}
