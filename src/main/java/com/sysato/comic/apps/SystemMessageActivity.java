/*
 * Shows system messages stored in Room in a swipe list. It reloads the list on every start and
 * after each delete or tap. Three sibling views, loading, empty and list, are switched so exactly
 * one is visible at a time. A long press copies the item's front-view tag to the clipboard. The
 * event bus is registered from onCreate to onDestroy, and only request errors are handled.
 */
package com.sysato.comic.apps;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.adapter.ReadHistoryAdapter;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.db.room.system.SystemMessage;
import com.sysato.comic.db.room.system.SystemMessageDao;
import com.sysato.comic.db.room.system.SystemMessageRoomDataBase;
import com.sysato.comic.layouts.items.SystemMessageItemView;
import com.sysato.comic.view.swipelistview.SwipeListView;
import com.bravovio.web.RequestError;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SystemMessageActivity extends TitleBarActivity {
    private ReadHistoryAdapter messageAdapter;
    private SwipeListView messageListView;
    private View emptyView;
    private View loadingView;
    private ClipboardManager clipboardManager;

    /**
     * The tag must be a SystemMessage, and its row is deleted by messageId. Open swipe rows are
     * closed and the list reloaded even when there is no tag.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                SystemMessage message = (SystemMessage) tag;
                SystemMessageRoomDataBase.getInstance(getApplicationContext()).systemMessageDao().deleteById(message.messageId);
            }
            messageListView.closeOpenedItems();
            initToolbar();
        }
    };

    /**
     * Copies the front view's String tag as plain text labelled code. Returning true consumes the
     * long press, so no click action runs after it.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (view instanceof SystemMessageItemView) {
                SystemMessageItemView msgReviewView = (SystemMessageItemView) view;
                Object tag = msgReviewView.getFrontView().getTag();
                if (tag != null) {
                    String code = (String) tag;
                    ClipData clipData = ClipData.newPlainText("code", code);
                    clipboardManager.setPrimaryClip(clipData);
                }
            }

            return true;
        }
    };

    /**
     * Marks the message as read with updateIsNew(0, id), then reloads all rows so the change
     * shows. The message's url is opened only when it is non-empty.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                SystemMessage message = (SystemMessage) tag;
                SystemMessageDao dao = SystemMessageRoomDataBase.getInstance(getApplicationContext()).systemMessageDao();
                dao.updateIsNew(0, message.messageId);

                List<SystemMessage> messages = dao.getAllMessages();

                messageAdapter.setRecords(messages);

                if (!TextUtils.isEmpty(message.url)) {
                    openUri(message.url);
                }
            }
        }
    };

    /**
     * Switches to the loading state, then queries the DAO on the calling thread. It shows the list
     * when at least one row exists, otherwise the empty view.
     */
    private void initToolbar() {
        initContentViews();
        List<SystemMessage> messages = SystemMessageRoomDataBase.getInstance(getApplicationContext()).systemMessageDao().getAllMessages();
        if (messages.size() > 0) {
            showMessageList();
            messageAdapter.setRecords(messages);
        } else {
            showEmpty();
        }
    }

    /**
     * Sets only the loading state. Despite its name, it builds no views.
     */
    private void initContentViews() {
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        messageListView.setVisibility(View.GONE);
    }

    private void showMessageList() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        messageListView.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        messageListView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.inbox);
        setContentView(R.layout.activity_system_message);

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        emptyView = findViewById(R.id.empty_view);
        loadingView = findViewById(R.id.loading_view);
        TextView emptyHint = (TextView) emptyView.findViewById(R.id.loading_empty_text);
        emptyHint.setText(R.string.no_system_message);

        messageListView = (SwipeListView) findViewById(R.id.system_message_list_view);
        messageListView.setOnItemLongClickListener(itemLongClickListener);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Offset is the screen width minus a dimension. For example, a width of 1080 px and a
        // dimension of 180 px give 900.
        messageListView.setOffsetLeft(metrics.widthPixels - getResources().getDimension(R.dimen.message_item_left_offset));

        messageAdapter = new ReadHistoryAdapter(this);
        messageListView.setAdapter(messageAdapter);
        messageAdapter.setDeleteClickListener(deleteClickListener);
        messageAdapter.setItemClickListener(itemClickListener);
        // Unregistered in onDestroy, so errors also arrive while the screen is stopped.
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        dismissLoadingDialog();
        if (AppConstants.DELETE_COMMENT_REQUEST_ID == error.requestType) {
            showToast(getApplicationContext(), R.string.detail_comment_delete_fail);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads on each start so deletions or read-state changes made elsewhere show up when
        // returning to this screen.
        initToolbar();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
