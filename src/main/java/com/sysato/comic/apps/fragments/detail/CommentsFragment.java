/*
 * Shows the comments for one cartoon in a RecyclerView and handles paging, liking, deleting and
 * opening a reply screen. The fragment makes its own EventBus and registers itself on it. Every
 * ComicApi call gets that bus, so results and errors come back only to the @Subscribe handlers
 * here, on the main thread. Setup must run in lifecycle order: onAttach stores the context,
 * onCreateView builds the list, onViewCreated creates the adapter, and onActivityCreated reads the
 * cartoon id and requests the first page. Likes and deletions change the adapter before their
 * request is sent. A failed request is handed to RequestQueue with its extras and is not rolled
 * back.
 */
package com.sysato.comic.apps.fragments.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.CommentDetailActivity;
import com.sysato.comic.adapter.CommentAdapter;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.broadcast.RequestQueue;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.layouts.itemDecoration.DividerItemDecoration;
import com.sysato.comic.layouts.items.CommentItemView;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiCommentsList;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.web.ChannelContentEvent;
import com.bravovio.web.RequestError;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentsFragment extends Fragment {
    /**
     * Set in onAttach. It inflates views, builds the popup menu and the reply intent, and is cast
     * to Activity or DetailActivity when a screen is opened.
     */
    private Context context;
    /**
     * A private bus instance, created in onActivityCreated and unregistered in onDestroy. Only
     * subscribers registered on it receive the events from requests that are passed this bus.
     */
    private EventBus eventBus;
    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    /**
     * Read from the arguments in onActivityCreated. It stays 0 if the fragment has no arguments.
     */
    private int cartoonId;

    /**
     * The id is stored under "cartoon_id", the same key onActivityCreated reads back.
     */
    public static CommentsFragment newInstance(int cartoonId) {
        Bundle args = new Bundle();
        args.putInt("cartoon_id", cartoonId);
        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onScrolled runs on every scroll event. It asks for the next page whenever the list ends at
     * the bottom and the adapter reports more comments.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (isAtBottom(recyclerView) && adapter.hasMore()) {
                loadNextPage();
            }
        }
    };

    /**
     * Used as the adapter's network retry listener. It sets state 2 and reloads the first page,
     * and loadFirstPage sets the same state again.
     */
    private View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adapter.setState(2);
            loadFirstPage();
        }
    };

    /**
     * Used as the adapter's list retry listener. It sets state 5, the same state onRequestError
     * sets when a next-page request fails, then asks for the next page.
     */
    private View.OnClickListener loadMoreListener = new View.OnClickListener
            () {
        @Override
        public void onClick(View v) {
            adapter.setState(5);
            loadNextPage();
        }
    };

    /**
     * The clicked view must be a CommentItemView. The intent carries its comment id, user name and
     * adapter position, and is started with request code 1000 from the host, which must be a
     * DetailActivity or the cast fails. The result goes back to that activity.
     */
    private View.OnClickListener replyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CommentItemView itemView = (CommentItemView) v;
            Intent intent = new Intent();
            intent.setClass(context, CommentDetailActivity.class);
            intent.putExtra("intent_extra_first_param", itemView.getCommentId
                    ());
            intent.putExtra("intent_extra_second_param", itemView.getUserName
                    ());
            intent.putExtra("comment_pos", ((CommentItemView) v)
                    .getPosition());
            ((DetailActivity) context).startActivityForResult(intent,
                    1000);
        }
    };

    private View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupMenu(v);
        }
    };

    /**
     * A user who is not logged in is sent to LoginActivity, and only when the context is an
     * Activity. Otherwise the click does nothing.
     */
    private View.OnClickListener likeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (!UserSession.isLoggedIn()) {
                if (context instanceof Activity) {
                    UiUtil.openPageForResult((Activity) context,
                            LoginActivity.class);
                }
            } else {
                // The tag holds the adapter position. The count is bumped locally before the
                // request. Like failures only enqueue the request and do not undo this.
                int position = (Integer) v.getTag();
                ApiCommentsList.CommentItem item = adapter.getComment
                        (position);
                if (item != null) {
                    updateComment(position, true, -1);
                    ComicApi.likeComment(1, item.id, eventBus, position);
                }
            }
        }
    };

    /**
     * The anchor's tag holds the comment author's user id. The menu appears only when that id
     * equals the id stored in UserPrefs, so other users' comments get no menu. The anchor's parent
     * must be a CommentItemView whose tag is the CommentItem.
     */
    private void showPopupMenu(@NonNull View anchor) {
        if (((Integer) anchor.getTag()).intValue() == UserPrefs.getUserId(context)) {
            ApiCommentsList.CommentItem tag = (ApiCommentsList.CommentItem) ((ViewGroup) anchor.getParent()).getTag();
            if (tag != null) {
                final int position = ((CommentItemView) anchor.getParent())
                        .getPosition();
                final PopupMenu popupMenu = new PopupMenu(context, anchor);
                popupMenu.getMenuInflater().inflate(R.menu
                        .comment_detail_option_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu
                        .OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.option_delete:
                                // The position is taken when the menu is built. If the list
                                // changes while the menu is open, it can refer to a different row.
                                deleteComment(position);
                                popupMenu.dismiss();
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        }
    }

    /**
     * Sets state 2 and sends the first-page request. The response arrives in getCommentResult, or
     * in onRequestError as REQUEST_COMMENT_LIST.
     */
    private void loadFirstPage() {
        adapter.setState(2);
        ComicApi.loadComments(cartoonId, eventBus);
    }

    /**
     * Does not change the adapter state. Its response goes to the same getCommentResult handler,
     * and a failure arrives as REQUEST_COMMENT_LIST_MORE.
     */
    private void loadNextPage() {
        ComicApi.loadMoreComments(cartoonId, eventBus);
    }

    /**
     * Clears the adapter only when it already exists, then requests the first page again.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.clear();
        }
        loadFirstPage();
    }

    /**
     * True when the visible extent plus the scrolled offset reaches the total range. For example,
     * offset 800, extent 400 and range 1200 give 1200 >= 1200, which is true. A list shorter than
     * its view has offset 0 and extent equal to range, so it counts as at the bottom right away.
     */
    protected boolean isAtBottom(RecyclerView view) {
        if (view != null) {
            int offset = view.computeVerticalScrollOffset();
            int extent = view.computeVerticalScrollExtent();
            int range = view.computeVerticalScrollRange();
            return extent + offset >= range;
        } else {
            return false;
        }
    }

    /**
     * A like is applied only once: an item already liked keeps its count. A negative
     * newCommentCount, such as the -1 the like listener passes, leaves the comment count
     * unchanged. The row is redrawn even when nothing changed.
     */
    public void updateComment(int position, boolean refreshLike, int
            newCommentCount) {
        if (adapter != null) {
            ApiCommentsList.CommentItem item = adapter.getComment(position);
            if (item != null) {
                if (!item.isLiked() && refreshLike) {
                    item.markLiked();
                    item.likeCount += 1;
                }
                if (newCommentCount >= 0) {
                    item.commentCount = newCommentCount;
                }
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * The row is removed from the adapter first, and the request is sent only if an item was
     * actually removed. The position goes with the request so a failure can be queued with it.
     */
    public void deleteComment(int position) {
        if (adapter != null) {
            ApiCommentsList.CommentItem item = adapter.removeComment
                    (position);
            if (item != null) {
                ComicApi.deleteComment(1, item.id, eventBus, position);
            }
        }
    }

    /**
     * Handles both first-page and next-page results, because the fragment does not tell them apart
     * here. A null event sets state 4, the same state used when the first-page request fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCommentResult(ChannelContentEvent<ApiCommentsList
            .CommentItem> channelContentEvent) {
        if (channelContentEvent != null) {
            ArrayList<ApiCommentsList.CommentItem> comments =
                    channelContentEvent.items;
            adapter.setComments(comments, channelContentEvent.hasMore);
        } else {
            adapter.setState(4);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bus exists only from this point, so requests can report back only once the activity
        // has been created.
        eventBus = new EventBus();
        eventBus.register(this);
        Bundle args = getArguments();
        if (args != null) {
            cartoonId = args.getInt("cartoon_id");
        }
        // Needs the adapter, which onViewCreated already created because it runs before this
        // callback.
        loadFirstPage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable
            ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The whole view is a bare RecyclerView built in code, with no layout resource.
        recyclerView = new RecyclerView(context);
        return recyclerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * A success needs no further work, since the like count and the removal were already applied
     * locally. Likes go to queue 1 and deletes to queue 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetResult(PostResult result) {
        if (AppConstants.REQUEST_COMMENT_LIKE == result.requestType) {
            // A null result counts as failure. Failures only enqueue the request's extras.
            if (result.result == null || !result.isSuccess()) {
                RequestQueue.enqueue(1, result.extras);
            }
        } else if (AppConstants.REQUEST_COMMENT_DELETE == result.requestType) {
            if (result.result == null || !result.isSuccess()) {
                RequestQueue.enqueue(2, result.extras);
            }
        }
    }

    /**
     * Failures of the comment list set state 4 and failures of the next page set state 5. Like and
     * delete failures are queued just as in onGetResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError requestError) {
        if (requestError.requestType == AppConstants.REQUEST_COMMENT_LIST) {
            adapter.setState(4);
        } else if (requestError.requestType == AppConstants.REQUEST_COMMENT_LIST_MORE) {
            adapter.setState(5);
        } else if (AppConstants.REQUEST_COMMENT_LIKE == requestError.requestType) {
            RequestQueue.enqueue(1, requestError.extras);
        } else if (AppConstants.REQUEST_COMMENT_DELETE == requestError.requestType) {
            RequestQueue.enqueue(2, requestError.extras);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle
            savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context));
        recyclerView.addOnScrollListener(scrollListener);
        // All listeners are wired here because their fields were initialised when the fragment was
        // constructed, before this callback.
        adapter = new CommentAdapter(context);
        adapter.setNetworkRetryListener(reloadListener);
        adapter.setListRetryListener(loadMoreListener);
        adapter.setItemClickListener(replyListener);
        adapter.setMenuClickListener(menuListener);
        adapter.setLikeClickListener(likeListener);
        recyclerView.setAdapter(adapter);
    }
}
