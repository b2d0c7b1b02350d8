/*
 * Shows one comment and its replies in a list, and lets the user reply, like, expand reply threads
 * and delete their own entries. The comment id comes from the launch intent. ComicApi requests
 * post their answers on eventBus, and the @Subscribe handlers feed those answers into
 * CommentAdapter. The adapter picks each row's view type from its comment list, hasMore and
 * footerState, and attaches the activity's click listeners to every row along with tags such as
 * positions, items and user ids, which the listeners read back. The reply-target fields and
 * content are set by the reply listeners, used by the send listener, and read again by
 * addLocalReply once the server confirms a reply.
 */
package com.sysato.comic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.broadcast.RequestQueue;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.layouts.CommentEditView;
import com.sysato.comic.layouts.LightLoadingView;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.comment.CommentReplyGroupView;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.LoadingHolder;
import com.sysato.comic.layouts.holders.LoadingViewHolder;
import com.sysato.comic.layouts.holders.TextHolder;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.comment.ApiCommentDetail;
import com.bravovio.AppConfig;
import com.bravovio.emojikeyboard.CommentDialogActivity;
import com.bravovio.emojikeyboard.ui.widget.EmoticonsEditText;
import com.bravovio.web.ChannelContentEvent;
import com.bravovio.web.RequestError;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Results go back to the opening screen on the launch intent: 1018 after the main comment is
 * deleted, and 1019 carrying COMMENT_REPLY (the reply count) and/or COMMENT_LIKE (true once the
 * main comment is liked).
 */
public class CommentDetailActivity extends TitleBarActivity {

    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    private CommentEditView editView;
    private EmoticonsEditText editText;
    
    /**
     * The launch intent is reused as the result intent, so extras put on it pile up across calls;
     * a COMMENT_LIKE set earlier is still returned with a later COMMENT_REPLY.
     */
    private Intent intent;
    
    /**
     * Guard set by the scroll listener and cleared by the detail event or detail error, so
     * scrolling issues one load-more request at a time.
     */
    private boolean loadingMore;

    /**
     * -1 means no comment; onCreate finishes the activity when the parsed id is -1 or lower.
     */
    private int commentId = -1;
    /**
     * Compared against the user id carried by an option button's view id to decide whether the
     * delete menu may open.
     */
    private int currentUserId = -1;

    /**
     * 1 means a reply to the main comment and 2 a reply to a reply; onCreate starts it at 1 so
     * sending without choosing a target replies to the main comment.
     */
    private int replyType;
    /**
     * For type 1 this is the main comment's id; for type 2 it is the id of the comment row that
     * owns the reply thread.
     */
    private int replyCommentId;
    private int replyUserId;
    /**
     * Row index of the thread being replied to, passed along with replyToReply; it is set only by
     * the two reply listeners.
     */
    private int replyPosition;
    /**
     * Kept in fields after sending because the reply's success event arrives later and
     * addLocalReply builds the local reply row from these values.
     */
    private String replyTargetName;
    private String content;

    /**
     * Checks run in this order: keyboard hidden, network, login, then text. A missing token opens
     * the login page for a result instead of sending. Empty text gives a long toast and
     * whitespace-only text (isBlank) gives a short one. The loading dialog shown here is closed by
     * dismissLoadingDialog in the reply success and error handlers.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserPrefs.hideKeyboard(getApplicationContext(), editText);
            if (!AppConfig.networkAvailable) {
                Toast.makeText(getApplicationContext(), R.string.no_network,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(UserSession.getInstance().token)) {
                UiUtil.openPageForResult(CommentDetailActivity.this,
                        LoginActivity.class);
                return;
            }
            content = editText.getText().toString();
            if (!TextUtils.isEmpty(content)) {
                if (!isBlank(content)) {
                    showDialogByType(1001);
                    // For a reply to the main comment, the caller is told the count plus one
                    // through 1019 before the server answers. This reads position 0, so nothing
                    // is reported while the list is not loaded.
                    if (replyType == 1) {
                        ApiCommentDetail.CommentItem mainComment = (ApiCommentDetail.CommentItem) adapter.getItem(0);
                        if (mainComment != null) {
                            intent.putExtra("COMMENT_REPLY", mainComment.replyCount + 1);
                            setResult(1019, intent);
                        }
                        ComicApi.replyToComment(replyCommentId, content, eventBus);
                    } else {
                        ComicApi.replyToReply(replyCommentId, replyUserId,
                                content, eventBus, replyPosition);
                    }
                    // The input is cleared as soon as the request is sent, before any answer; the
                    // sent text survives in content for addLocalReply.
                    editText.setText("");
                } else {
                    Toast.makeText(CommentDetailActivity.this,
                            R.string.detail_reply_content_null_text,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(CommentDetailActivity.this,
                        R.string.detail_reply_content_null_text,
                        Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * onScrolled fires many times during one fling, so loadingMore stops duplicate requests;
     * hasMore comes from the last detail event.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView , newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView , dx , dy);
            if (!loadingMore && isAtBottom(recyclerView)
                    && adapter.hasMore) {
                loadingMore = true;
                loadMoreComments(commentId);
            }
        }
    };

    /**
     * Attached to every comment row in bindView, so tapping anywhere on a row dismisses the
     * keyboard.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            UserPrefs.hideKeyboard(CommentDetailActivity.this,
                    editText);
        }
    };

    /**
     * The row index travels as the clicked view's id; negative ids are ignored. The expanded flag
     * is stored by position in expandedReplies and read back when bindView redraws the row.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = v.getId();
            if (position > -1) {
                adapter.setReplyExpanded(position, true);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Logged-out users are sent to the login page with openPage, so nothing here reacts when they
     * return. The position comes from the like tag that bindView sets. Only unliked items are
     * changed, and the change shows before the server answers: likeCount 5 becomes 6 and isLike
     * becomes 1. If the request fails, the result handlers pass its extras to RequestQueue as kind
     * 1 and leave the local count as it is.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(UserSession.getInstance().token)) {
                UiUtil.openPage(CommentDetailActivity.this,
                        LoginActivity.class);
                return;
            }
            Object object = v.getTag();
            if (object != null) {
                int position = (Integer) object;
                ApiCommentDetail.CommentItem item = (ApiCommentDetail.CommentItem) adapter.getItem(position);
                if (item != null) {
                    if (!item.isLiked()) {
                        // Type 1 is the main comment, so only liking it is reported to the caller.
                        if (item.type == 1) {
                            intent.putExtra(
                                    "COMMENT_LIKE", true);
                            setResult(1019,
                                    intent);
                        }
                        adapter.comments.get(position).isLike = 1;
                        adapter.comments.get(position).likeCount++;
                        adapter.notifyDataSetChanged();
                        ComicApi.likeComment(item.type, item.id, eventBus, position);
                    }
                }
            }
        }
    };

    /**
     * The first tag holds the row's CommentItem. A type-1 item targets the main comment. Any other
     * type also reads the row position from the second tag, and records the comment's id, author
     * id and nickname as the reply target. The hint names whoever is being answered.
     */
    private View.OnClickListener replyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object object = v.getTag(R.id.comment_reply_first_tag_index);
            if (object != null) {
                ApiCommentDetail.CommentItem comment = (ApiCommentDetail.CommentItem) object;
                if (comment.type == 1) { // 回复主评论
                    editText.setHint(getString(R.string.edit_reply_somebody_text,
                            comment.nickname));
                    replyType = 1;
                    replyCommentId = comment.id;
                } else { // 回复回复
                    Object positionObject = v.getTag(R.id.comment_reply_second_tag_index);
                    replyPosition = (Integer) positionObject;
                    editText.setHint(getString(R.string.edit_reply_somebody_text,
                            comment.nickname));
                    replyType = 2;
                    replyCommentId = comment.id;
                    replyUserId = comment.userId;
                    replyTargetName = comment.nickname;
                }
                UserPrefs.showKeyboard(getApplicationContext(), editText);
            }
        }
    };

    /**
     * Handles taps on a single reply line inside a row. The comment id comes from the row at
     * replyPosition, not from the reply item, while the user id and nickname come from the tapped
     * reply. A type-2 send therefore goes to the owning comment, addressed to that reply's author.
     */
    private View.OnClickListener replyItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object replyObject = v.getTag(R.id.comment_reply_first_tag_index);
            Object positionObject = v.getTag(R.id.comment_reply_second_tag_index);
            if (replyObject != null && positionObject != null) {
                ApiCommentDetail.ReplyItem replyItem = (ApiCommentDetail.ReplyItem) replyObject;
                replyPosition = (Integer) positionObject;
                editText.setHint(getString(R.string.edit_reply_somebody_text,
                        replyItem.nickname));
                replyType = 2; // 回复回复
                replyCommentId = adapter.comments.get(replyPosition).id; // 回复的评论的评论id
                replyUserId = replyItem.userId; // 回复的用户id
                replyTargetName = replyItem.nickname; // 回复用户的昵称
                UserPrefs.showKeyboard(getApplicationContext(),
                        editText);
            }
        }
    };

    /**
     * The clicked view's id carries the item's user id, so the menu opens only on the current
     * user's own items. The tags give the CommentItem and its row position, which the delete
     * branch uses.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int userId = v.getId();
            if (currentUserId == userId) {
                Object object = v.getTag(R.id.comment_option_first_tag_index);
                if (object != null) {
                    final ApiCommentDetail.CommentItem comment = (ApiCommentDetail.CommentItem) object;
                    Object positionObject = v.getTag(R.id.comment_option_second_tag_index);
                    if (positionObject != null) {
                        final int commentPosition = ((Integer) positionObject).intValue();
                        final PopupMenu popupMenu = new PopupMenu(
                                CommentDetailActivity.this, v);
                        popupMenu.getMenuInflater().inflate(
                                R.menu.comment_detail_option_menu, popupMenu.getMenu());

                        popupMenu
                                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()) {
                                            case R.id.option_delete:
                                                // Deleting the main comment returns 1018 and closes
                                                // the page right after sending the request, without
                                                // waiting for its result.
                                                if (comment.type == 1) { // 主评论
                                                    ComicApi
                                                            .deleteComment(
                                                                    comment.type,
                                                                    comment.id,
                                                                    eventBus,
                                                                    commentPosition);
                                                    setResult(1018, intent);
                                                    finish();
                                                } else {
                                                    ComicApi
                                                            .deleteComment(
                                                                    comment.type,
                                                                    comment.id,
                                                                    eventBus,
                                                                    commentPosition);
                                                    // A reply row is removed locally before the server
                                                    // answers, and row 0 (the main comment, which
                                                    // bindView treats as the landlord row) has its
                                                    // replyCount decremented. For example, 3 becomes 2,
                                                    // and 2 is reported as COMMENT_REPLY under 1019.
                                                    adapter.comments
                                                            .remove(commentPosition);
                                                    adapter.comments.get(0).replyCount--;
                                                    adapter.notifyDataSetChanged();
                                                    popupMenu.dismiss();
                                                    intent.putExtra(
                                                            "COMMENT_REPLY",
                                                            adapter.comments.get(0).replyCount);
                                                    setResult(1019, intent);
                                                }
                                                break;
                                        }
                                        // Returning false reports the menu click as not consumed.
                                        return false;
                                    }
                                });
                        popupMenu.show();

                    }
                }
            }
        }
    };

    /**
     * Wired to the view-type-2 error row. Footer state 1 makes an empty list show the full-screen
     * loading row while the first page is requested again.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            adapter.setFooterState(1);
            loadComments(commentId);
        }
    };

    /**
     * Wired to rows of view type 4. State 3 puts a loading-more row past the last comment while
     * the next page is fetched.
     */
    private View.OnClickListener retryMoreListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            adapter.setFooterState(3);
            loadMoreComments(commentId);
        }
    };

    /**
     * Called on a successful reply to a reply. The target row index comes from the result's
     * "reply_pos" extra. Author and text come from the stored user prefs and from replyTargetName
     * and content, which were saved at send time. The new item is wrapped in a one-element array
     * so that copyOf plus arraycopy can append it. For example, a row with 2 replies gets a
     * 3-element array with the new reply at index 2. A row with no replyData simply takes the
     * one-element array.
     */
    private void addLocalReply(Bundle bundle) {
        int position = bundle.getInt("reply_pos");
        ApiCommentDetail.ReplyItem replyItem = new ApiCommentDetail.ReplyItem();
        ApiCommentDetail.ReplyItem[] replyItems = new ApiCommentDetail.ReplyItem[] { replyItem };

        replyItems[0].userId = UserPrefs.getUserId(getApplicationContext());
        replyItems[0].nickname = UserPrefs.getNickname(getApplicationContext());
        replyItems[0].beReplyNickname = replyTargetName;
        replyItems[0].content = content;

        ApiCommentDetail.ReplyItem[] originReplyItems = adapter.comments.get(position).replyData;
        if(originReplyItems != null) {
            ApiCommentDetail.ReplyItem[] newItems = Arrays.copyOf(originReplyItems, originReplyItems.length + replyItems.length);
            System.arraycopy(replyItems, 0, newItems, originReplyItems.length, replyItems.length);
            adapter.comments.get(position).replyData = newItems;
        }
        else {
            adapter.comments.get(position).replyData = replyItems;
        }
        // The thread is expanded so the new reply is visible, and only that row is rebound.
        adapter.setReplyExpanded(position, true);
        adapter.notifyItemChanged(position);
    }

    private void loadComments(int commentId) {
        ComicApi.loadCommentReplies(commentId, eventBus);
    }

    private void loadMoreComments(int commentId) {
        ComicApi.loadMoreCommentReplies(commentId, eventBus);
    }

    /**
     * Despite its name, this only measures the display and hands its pixel width and height to the
     * adapter. The full-screen loading row is sized from both values; the load-more and error-more
     * rows use the width.
     */
    private void initToolbar() {
        DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        adapter.setItemSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The stored user id decides which rows show the option button. It is re-read after a
     * successful login so the buttons match the new user.
     */
    private void initContentViews() {
        currentUserId = UserPrefs.getUserId(getApplicationContext());
        adapter.setCurrentUserId(currentUserId);
    }

    /**
     * The list is at the bottom when visible extent plus scroll offset reaches the total range.
     * For example, with range 2000, extent 800 and offset 1200, the sum 2000 meets the range and
     * returns true. A null view gives false.
     */
    protected boolean isAtBottom(RecyclerView recyclerView) {
        return recyclerView != null
                && (recyclerView.computeVerticalScrollExtent() + recyclerView
                .computeVerticalScrollOffset()) >= recyclerView
                .computeVerticalScrollRange();
    }

    @Override
    public void goBack() {
        UserPrefs.hideKeyboard(this, editText);
        super.goBack();
    }

    /**
     * Code 1000 with RESULT_OK means the login finished: the user id is reloaded and rows redrawn;
     * other results for 1000 fall through to super. Code 10000 returns the full editor's text. Its
     * line count (default 1) resizes the input, and empty text clears the input.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                initContentViews();
                adapter.notifyDataSetChanged();
                return;
            }
        } else if (10000 == requestCode && Activity.RESULT_OK == resultCode) {
            String inputText = data.getStringExtra("KEY_EDITOR_CONTENT");
            if(!TextUtils.isEmpty(inputText)) {
                editText.setText(inputText);
                int lineCount = data.getIntExtra("INPUT_CONTENT_LINE_COUNT", 1);
                editView.setEditViewLine(lineCount);
            }
            else {
                editText.setText("");
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.comment_title_text);
        setContentView(R.layout.comment_detail_view);

        String targetName = "";

        intent = getIntent();
        if (intent != null) {
            // The first param may arrive as a String or as an int extra; a String is parsed with
            // Integer.parseInt, otherwise the int extra defaults to -1.
            Object firstParam = intent.getExtras() != null ? intent.getExtras().get("intent_extra_first_param") : null;
            commentId = firstParam instanceof String ? Integer.parseInt((String) firstParam) : intent.getIntExtra("intent_extra_first_param", -1);
            targetName = intent.getStringExtra("intent_extra_second_param");
            // Finishing here, before any view is looked up, keeps the page from loading without a
            // valid id.
            if (commentId <= -1) {
                finish();
                return;
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.comment_detail_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // Listeners are given to the adapter before it is attached, because createView and
        // bindView copy them into each row as rows are built.
        adapter = new CommentAdapter(this);
        adapter.setMoreListener(moreClickListener);
        adapter.setLikeListener(likeClickListener);
        adapter.setCommentReplyListener(replyClickListener);
        adapter.setReplyItemListener(replyItemClickListener);
        adapter.setOptionListener(optionClickListener);
        adapter.setRetryListener(retryListener);
        adapter.setRetryMoreListener(retryMoreListener);
        adapter.setItemClickListener(editClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        // Must run after the adapter exists, since it pushes the user id into it.
        initContentViews();

        editView = (CommentEditView) findViewById(R.id.comment_detail_edit_view);
        editView.setSendClickListener(sendClickListener);
        editText = editView.getEditView();
        editView.setEditClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full editor with its emoji panel answers in onActivityResult (10000).
                Intent input = new Intent(CommentDetailActivity.this, CommentDialogActivity.class);
                input.putExtra("COMMENT_SHOW_EMO", true);
                input.putExtra("KEY_EDITOR_CONTENT", editText.getText().toString());
                startActivityForResult(input, 10000);
            }
        });
        editText.setHint(getString(R.string.edit_reply_somebody_text,
                targetName)); // 回复评论
        // Until a reply listener picks another target, replies go to the comment this page was
        // opened for.
        replyType = 1; // 回复评论
        replyCommentId = commentId; // 回复的评论id

        // Registered before the first load so the detail response has a subscriber.
        registerEventBus();
        loadComments(commentId);
        initToolbar();
        // keep the soft keyboard hidden when the page opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Unregistering stops later bus events from reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    /**
     * Clears loadingMore so scrolling can request again. event.items replaces the whole list rather
     * than being appended. hasMore is set before setComments so the refresh counts the footer row.
     * A null event gives the load-more error state (4) when rows exist, and the full error state
     * (2) otherwise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCommentDetailEvent(ChannelContentEvent event) {
        loadingMore = false;
        if (event != null) {
            adapter.hasMore = event.hasMore;
            // event.items is untyped, so the list type is assumed here; a different element type
            // would fail later when getItem casts a row.
            @SuppressWarnings("unchecked")
            ArrayList<ApiCommentDetail.CommentItem> comments = (ArrayList<ApiCommentDetail.CommentItem>) event.items;
            adapter.setComments(comments);
        } else {
            // A non-null row 0 means rows are already shown.
            if (adapter.getItem(0) != null) {
                adapter.setFooterState(4);
            } else {
                adapter.setFooterState(2);
            }
        }
    }

    /**
     * Like failures are handed to RequestQueue as kind 1 and delete failures as kind 2, with the
     * request's extras; the list is not rolled back. On success, a reply to the main comment
     * clears the list and reloads it, and footer state 1 shows the loading row meanwhile. A reply
     * to a reply is appended locally from the result extras instead. A failed reply shows the
     * server's message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetResultSuccess(PostResult result) {
        if (AppConstants.REQUEST_LIKE_REPLY == result.requestType
                || AppConstants.REQUEST_LIKE_COMMENT == result.requestType) {
            if (!result.isSuccess()) {
                RequestQueue.enqueue(1, result.extras);
            }
        }
        else if (AppConstants.REQUEST_REPLY_COMMENT == result.requestType
                || AppConstants.REQUEST_REPLY_REPLY == result.requestType) {
            dismissLoadingDialog();
            if (result.isSuccess()) {
                if(AppConstants.REQUEST_REPLY_COMMENT == result.requestType) {
                    adapter.clear();
                    adapter.setFooterState(1);
                    loadComments(commentId);
                }
                else {
                    addLocalReply(result.extras);
                }
            } else {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (AppConstants.REQUEST_DELETE_COMMENT == result.requestType) {
            if (!result.isSuccess()) {
                RequestQueue.enqueue(2, result.extras);
            }
        } else if (AppConstants.REQUEST_DELETE_REPLY == result.requestType) {
            if (!result.isSuccess()) {
                RequestQueue.enqueue(2, result.extras);
            }
        }
    }

    /**
     * Network-level failures take the same paths as failed results. A failed detail load also
     * clears loadingMore so scrolling can retry. Its footer state is 4 when rows exist and 2
     * otherwise. A failed reply closes the loading dialog and shows a fixed failure text, not a
     * server message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        if (AppConstants.REQUEST_COMMENT_DETAIL == error.requestType) {
            loadingMore = false;
            if (adapter.getItem(0) != null) {
                adapter.setFooterState(4);
            } else {
                adapter.setFooterState(2);
            }
        }
        else if (AppConstants.REQUEST_LIKE_COMMENT == error.requestType
                || AppConstants.REQUEST_LIKE_REPLY == error.requestType) {
            RequestQueue.enqueue(1, error.extras);
        }
        else if (AppConstants.REQUEST_REPLY_COMMENT == error.requestType
                || AppConstants.REQUEST_REPLY_REPLY == error.requestType) {
            dismissLoadingDialog();
            Toast.makeText(this, R.string.detail_reply_fail_text,
                    Toast.LENGTH_LONG).show();
        }
        else if (AppConstants.REQUEST_DELETE_COMMENT == error.requestType) {
            RequestQueue.enqueue(2, error.extras);
        }
        else if (AppConstants.REQUEST_DELETE_REPLY == error.requestType) {
            RequestQueue.enqueue(2, error.extras);
        }
    }

    /**
     * Holds the comment rows plus at most one trailing status row, or a single status row when
     * there are no comments. It keeps no view state of its own beyond expandedReplies; all taps go
     * to the activity's listeners.
     */
    private static class CommentAdapter extends RecyclerView.Adapter {

        private Context context;

        /**
         * Replaced wholesale by setComments with the event's list, which may be null; getItemCount
         * and getItemViewType both check for null.
         */
        private ArrayList<ApiCommentDetail.CommentItem> comments;

        private int itemWidth;
        private int itemHeight;
        // 0: content, 1: loading, 2: error, 3: loading more, 4: load more error
        private int footerState = 1;
        /**
         * Set directly by the activity before setComments; it adds the trailing status row to
         * getItemCount.
         */
        private boolean hasMore = false;
        /**
         * Keyed by row position, so a flag stays with the position, not with the comment, when
         * rows shift after a delete.
         */
        private SparseBooleanArray expandedReplies;

        private View.OnClickListener moreListener;
        private View.OnClickListener likeListener;
        private View.OnClickListener commentReplyListener;
        private View.OnClickListener replyItemListener;
        private View.OnClickListener optionListener;
        private View.OnClickListener retryListener;
        private View.OnClickListener retryMoreListener;
        private View.OnClickListener itemClickListener;

        private int currentUserId;

        /**
         * The bound used by getItem, updated only in setComments and clear.
         */
        private int itemCount;

        private CommentAdapter(Context context) {
            this.context = context;
            comments = new ArrayList<ApiCommentDetail.CommentItem>();
            expandedReplies = new SparseBooleanArray();
        }

        /**
         * Resets hasMore too, so the emptied list shows a single status row until the next page
         * arrives.
         */
        private void clear() {
            comments.clear();
            itemCount = 0;
            hasMore = false;
            notifyDataSetChanged();
        }

        private void setFooterState(int state) {
            footerState = state;
            notifyDataSetChanged();
        }

        private void setItemSize(int width, int height) {
            itemWidth = width;
            itemHeight = height;
            notifyDataSetChanged();
        }

        /**
         * SparseBooleanArray.append is tuned for increasing keys but still stores any key,
         * replacing an existing value.
         */
        private void setReplyExpanded(int position, boolean expanded) {
            expandedReplies.append(position, expanded);
        }

        private void setLikeListener(View.OnClickListener listener) {
            likeListener = listener;
        }

        /**
         * A null list gives state 2, the error row. A non-null list gives state 0. With an empty
         * list, state 0 is neither 1 nor loading, so getItemViewType falls back to 2 and an error
         * row appears.
         */
        private void setComments(ArrayList<ApiCommentDetail.CommentItem> comments) {
            this.comments = comments;
            if (this.comments != null) {
                itemCount = this.comments.size();
                footerState = 0;
            } else {
                itemCount = 0;
                footerState = 2;
            }
            notifyDataSetChanged();
        }

        private void setCurrentUserId(int userId) {
            currentUserId = userId;
        }

        private void setCommentReplyListener(View.OnClickListener listener) {
            commentReplyListener = listener;
        }

        /**
         * Returns null for positions at or past itemCount and for null entries. Callers use
         * getItem(0) != null to test whether any rows are loaded.
         */
        private Object getItem(int position) {
            if (comments != null && position < itemCount) {
                if (comments.get(position) != null) {
                    return comments.get(position);
                } else {
                    return null;
                }
            }
            return null;
        }

        private void setReplyItemListener(View.OnClickListener listener) {
            replyItemListener = listener;
        }

        private void setMoreListener(View.OnClickListener listener) {
            moreListener = listener;
        }

        private void setOptionListener(View.OnClickListener listener) {
            optionListener = listener;
        }

        private void setRetryListener(View.OnClickListener listener) {
            retryListener = listener;
        }

        private void setRetryMoreListener(View.OnClickListener listener) {
            retryMoreListener = listener;
        }

        private void setItemClickListener(View.OnClickListener listener) {
            this.itemClickListener = listener;
        }

        /**
         * View types 0 to 4 map to a comment row, a full-screen loading view, an error text, a
         * small loading view and a second error text. The two error rows differ only in which
         * retry listener they capture. That listener is read when the row is created, so it must
         * already be set. Unknown types return null.
         */
        public BaseHolder createView(ViewGroup parent, int viewType) {
            BaseHolder holder = null;
            switch (viewType) {
                case 0:
                    CommentReplyGroupView commentReplyGroup = new CommentReplyGroupView(
                            context);
                    holder = new CommentViewHolder(commentReplyGroup);
                    break;

                case 1:
                    LoadingView loadingView = new LoadingView(context);
                    holder = new LoadingViewHolder(loadingView);
                    break;

                case 3:
                    LightLoadingView loadingMoreView = new LightLoadingView(context);
                    loadingMoreView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT));
                    holder = new LoadingHolder(loadingMoreView);
                    break;

                case 2:
                    TextView errorView = (TextView) LayoutInflater.from(
                            context).inflate(R.layout.loading_error_textview, parent, false);
                    errorView.setOnClickListener(retryListener);
                    holder = new TextHolder(errorView);
                    break;

                case 4:
                    TextView errorMoreView = (TextView) LayoutInflater.from(
                            context).inflate(R.layout.loading_error_textview, parent, false);
                    errorMoreView.setOnClickListener(retryMoreListener);
                    holder = new TextHolder(errorMoreView);
                    break;

                default:
                    break;
            }
            return holder;
        }

        /**
         * Each comment row gets its data plus the tags its listeners read back. These are the
         * position for more, like and reply taps, the author's user id and item for the option
         * button, and the position as the row's own id.
         */
        public void bindView(BaseHolder holder, int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    Object object = getItem(position);
                    if (object != null) {
                        if (object instanceof ApiCommentDetail.CommentItem) {
                            ApiCommentDetail.CommentItem commentItem = (ApiCommentDetail.CommentItem) object;
                            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
                            commentViewHolder.commentView.loadHead(commentItem.headIcon);
                            commentViewHolder.commentView
                                    .setContent(commentItem.content);
                            commentViewHolder.commentView
                                    .setNickName(commentItem.nickname);
                            commentViewHolder.commentView
                                    .setUpdateTime(commentItem.createdAt);
                            commentViewHolder.commentView.setReplyItems(
                                    commentItem.replyData, position);
                            commentViewHolder.commentView
                                    .setIsAuthor(commentItem.isAuthor == 1);
                            // Row 0 is the main comment: it alone shows the reply count and the
                            // landlord styling; every other row gets a count of 0.
                            if (position == 0) {
                                commentViewHolder.commentView.setReplyLandLordText(commentItem.replyCount);
                                commentViewHolder.commentView.setLandLord(true);
                            } else {
                                commentViewHolder.commentView.setLandLord(false);
                                commentViewHolder.commentView.setReplyLandLordText(0);
                            }
                            boolean expand = expandedReplies.get(
                                    position, false);
                            commentViewHolder.commentView.setCommentReplyStretch(
                                    expand);
                            commentViewHolder.commentView.setMorePosition(position);
                            commentViewHolder.commentView.setMoreClickListener(moreListener);
                            commentViewHolder.commentView.setIsLike(commentItem.isLike);
                            commentViewHolder.commentView.setLikeTag(position);
                            commentViewHolder.commentView.setLikeCount(commentItem.likeCount);
                            commentViewHolder.commentView.setLikeClickListener(likeListener);
                            // Only the current user's own items show the option button.
                            commentViewHolder.commentView.setOptionVisibility(
                                    currentUserId == commentItem.userId ? true :false);
                            commentViewHolder.commentView.setOptionItemUserId(commentItem.userId);
                            commentViewHolder.commentView.setOptionItem(commentItem);
                            commentViewHolder.commentView.setOptionItemPosition(position);
                            commentViewHolder.commentView.setOptionClickListener(optionListener);
                            commentViewHolder.commentView.setReplyTag(commentItem, position);
                            commentViewHolder.commentView
                                    .setCommentItemReplyClickListener(commentReplyListener);
                            commentViewHolder.commentView
                                    .setReplyItemClickListener(replyItemListener);
                            commentViewHolder.commentView.setId(position);
                            commentViewHolder.commentView.setOnClickListener(itemClickListener);
                            commentViewHolder.commentView.requestRemeasure();
                        }
                    }
                    break;

                // Fills the screen using the display size from setItemSize; before that call both
                // sizes are 0.
                case 1:
                    LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                    loadingViewHolder.loadingView
                            .setLayoutParams(new LinearLayout.LayoutParams(
                                    itemWidth, itemHeight));
                    break;

                case 3:
                    LoadingHolder loadingHolder = (LoadingHolder) holder;
                    loadingHolder.loadingView
                            .setLayoutParams(new LinearLayout.LayoutParams(
                                    itemWidth, (int) context.getResources()
                                    .getDimension(
                                            R.dimen.loading_more_height)));
                    break;

                // The full error row fills its parent so the retry tap target covers the empty
                // list.
                case 2:
                    TextHolder errorHolder = (TextHolder) holder;
                    errorHolder.textView
                            .setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT));
                    break;

                case 4:
                    TextHolder errorMoreHolder = (TextHolder) holder;
                    errorMoreHolder.textView
                            .setLayoutParams(new LinearLayout.LayoutParams(
                                    itemWidth, (int) context.getResources()
                                    .getDimension(
                                            R.dimen.loading_more_height)));
                    break;

                default:
                    break;
            }
        }

        /**
         * An empty or null list gives 1 for the single status row. Otherwise the count is the
         * comment count plus one when hasMore is set, so 10 comments with more pages give 11.
         */
        @Override
        public int getItemCount() {
            int count = 1;
            if (comments != null && comments.size() != 0) {
                count = comments.size() + (hasMore ? 1 : 0);
            }
            return count;
        }

        /**
         * With no comments, footer state 1 gives type 1 and any other state gives 2. With
         * comments, positions inside the list give 0. The extra row gives 3 unless the footer
         * state is 2 or 4, in which case it stays 2.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = 2;
            if (comments == null || comments.size() == 0) {
                if (footerState == 1) {
                    viewType = 1;
                }
            } else {
                if (position < comments.size()) {
                    viewType = 0;
                } else if (footerState != 2
                        && footerState != 4) {
                    viewType = 3;
                }
            }
            return viewType;
        }

        /**
         * Bridges RecyclerView to createView and bindView; the cast relies on every holder coming
         * from createView, which builds only BaseHolder subclasses.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindView((BaseHolder)holder , position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createView(parent , viewType);
        }
    }

    /**
     * Keeps the row view typed as CommentReplyGroupView so bindView can call its setters without
     * casting.
     */
    private static class CommentViewHolder extends BaseHolder {
        private CommentReplyGroupView commentView;

        private CommentViewHolder(View itemView) {
            super(itemView);
            commentView = (CommentReplyGroupView) itemView;
        }
    }
}
