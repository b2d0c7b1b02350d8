/*
 * Builds the app's content, comment, home, channel, search, user, purchase and favorite requests,
 * and routes their answers. request, post and withToken shape each HttpRequest. send and deliver
 * turn an ApiResponse into its data or a RequestError posted on the bus. Home posters, home lists
 * and the channel list keep a memory copy backed by JSON in preferences, and that copy is returned
 * at once while a refresh runs. Comic details and episode ranges are cached through CacheManager.
 * Paged lists share loadPage, which keeps page state per list key in the pages map and posts the
 * accumulated items.
 */
package com.sysato.comic.logics.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.constants.RequestCodes;
import com.sysato.comic.db.room.favorite.CloudFavoriteMergeResult;
import com.sysato.comic.db.room.favorite.ComicFavoriteInfoResult;
import com.sysato.comic.logics.CacheManager;
import com.sysato.comic.models.ApiCartooncontentAlsoLikesResult;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.ApiCommentsList;
import com.sysato.comic.models.ApiMyCenterResult;
import com.sysato.comic.models.CategoryResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.DailyRewardResult;
import com.sysato.comic.models.FavoriteUpdateResult;
import com.sysato.comic.models.HistoryOrder;
import com.sysato.comic.models.HomeListResult;
import com.sysato.comic.models.HomePosterListResult;
import com.sysato.comic.models.NoticeResult;
import com.sysato.comic.models.PaymentItemResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.SearchResult;
import com.sysato.comic.models.UnlockResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.VersionResult;
import com.sysato.comic.models.channel.ChannelSubTagResult;
import com.sysato.comic.models.channel.ChannelTabResult;
import com.sysato.comic.models.comment.ApiCommentDetail;
import com.bravovio.AppConfig;
import com.bravovio.util.BodyEncoder;
import com.bravovio.util.ParamBuilder;
import com.bravovio.util.PreferenceUtils;
import com.bravovio.web.ApiResponse;
import com.bravovio.web.ChannelContentEvent;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestError;
import com.bravovio.web.RequestExecutor;
import com.bravovio.web.ResponseCallback;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The comic server's API. Asynchronous calls post their answer to the EventBus they are given (on the main
 * thread; a null bus drops it) or hand it to the ResponseCallback; a request that gets no answer posts a
 * RequestError with the same request code and extras. Calls named get.../fetch.../merge... run synchronously on
 * a worker thread.
 *
 * Every request carries the query "token" when a user is logged in. GET parameters go in the query, POST
 * parameters in a form body. Answers are JSON objects {"status": "success"|"error", "message", "data", ...}.
 * Lists are paged with "page" (from 1) and "size" (PAGE_SIZE); a page shorter than size is the last one.
 */
public class ComicApi {
    /**
     * Every path below and every PassportApi path is built from this base, so changing it moves
     * all calls at once.
     */
    public static final String API_BASE = "http://api.en.comicapp.example/api";

    // ---- server paths ----
    /** GET id -> ComicDetailResult {status, data: comic detail} */
    public static final String PATH_COMIC_DETAIL = API_BASE + "/comic/detail";
    /** GET id, start, end (episode indices, both included) -> ComicDetailEpisodesResult {status, data: [episode]} */
    public static final String PATH_EPISODES = API_BASE + "/comic/episodes";
    /** GET episode_id -> ApiComicPicturesResult {status, data: [{image_url, width, height, size}]} */
    public static final String PATH_PICTURES = API_BASE + "/episode/pictures";
    /** POST episode_id -> PostResult {status, message} */
    public static final String PATH_EPISODE_LIKE = API_BASE + "/episode/like";
    /** POST episode_id -> PostResult {status, message}; pays the episode with the user's coins */
    public static final String PATH_EPISODE_BUY = API_BASE + "/episode/buy";
    /** POST episode_id -> UnlockResult {status, data: unlock key string}; unlock after a rewarded ad */
    public static final String PATH_EPISODE_UNLOCK = API_BASE + "/episode/unlock";
    /** POST content -> PostResult {status, message} */
    public static final String PATH_FEEDBACK = API_BASE + "/feedback";
    /** GET id (comic), page, size -> ApiCommentsList {status, data: [comment]} */
    public static final String PATH_COMMENTS = API_BASE + "/comment/list";
    /** POST id (comic), content -> PostResult {status, message} */
    public static final String PATH_COMMENT_SEND = API_BASE + "/comment/send";
    /** POST type (1 comment, 2 reply), id -> PostResult {status, message, data: string} */
    public static final String PATH_COMMENT_LIKE = API_BASE + "/comment/like";
    /** POST type (1 comment, 2 reply), id -> PostResult {status, message, data: string} */
    public static final String PATH_COMMENT_DELETE = API_BASE + "/comment/delete";
    /** POST comment_id, content, reply_user_id (only for a reply to a reply) -> PostResult {status, message} */
    public static final String PATH_COMMENT_REPLY = API_BASE + "/comment/reply";
    /** GET comment_id, page, size -> ApiCommentDetail {status, data: [main comment (page 1 only), replies...]} */
    public static final String PATH_COMMENT_DETAIL = API_BASE + "/comment/detail";
    /** GET id (comic) -> ApiCartooncontentAlsoLikesResult {status, data: [{id, image_url, title}]} */
    public static final String PATH_ALSO_LIKES = API_BASE + "/comic/also_likes";
    /** GET -> HomePosterListResult {status, data: [{image_url, link_url}]} */
    public static final String PATH_HOME_POSTERS = API_BASE + "/home/posters";
    /** GET -> HomeListResult {status, data: [{title, list_num, more_link, ranking_status, cartoon_data: [...]}]} */
    public static final String PATH_HOME_LISTS = API_BASE + "/home/lists";
    /** GET package -> VersionResult {status, message, version_code, url} */
    public static final String PATH_APP_VERSION = API_BASE + "/app/version";
    /** GET max_id -> NoticeResult {data: [{id, title, content, url, create_time}]} (notices with a larger id) */
    public static final String PATH_NOTICES = API_BASE + "/notice/list";
    /** POST (no fields) -> DailyRewardResult {status, data: {day, status}} */
    public static final String PATH_SIGN_IN = API_BASE + "/user/sign_in";
    /** GET -> ChannelTabResult {data: [{id, name}]} */
    public static final String PATH_CHANNELS = API_BASE + "/channel/list";
    /** GET channel_id -> ChannelSubTagResult {status, data: [{id, name}]} */
    public static final String PATH_CHANNEL_TAGS = API_BASE + "/channel/tags";
    /** GET channel_id (a sub tag id), page, size -> CategoryResult {data: [comic]} */
    public static final String PATH_CATEGORY = API_BASE + "/category/list";
    /** GET keyword, page, size -> SearchResult {data: [comic], recommend_data: [comic]} */
    public static final String PATH_SEARCH = API_BASE + "/search";
    /** GET -> UserProfileResult {status, message, error_code, data: profile} */
    public static final String PATH_USER_PROFILE = API_BASE + "/user/profile";
    /** GET -> ApiMyCenterResult {status, data: [{id, image, title, description, click_url, update_time}]} */
    public static final String PATH_MY_CENTER = API_BASE + "/user/center";
    /** POST fcm_token -> PostResult */
    public static final String PATH_PUSH_TOKEN = API_BASE + "/push/register";
    /** GET -> PaymentItemResult {status, data: [{item_id}]} */
    public static final String PATH_PAYMENT_ITEMS = API_BASE + "/pay/items";
    /** POST order_id, purchase_time, purchase_data, signature -> PostResult {status, error_code (-2002 = known order)} */
    public static final String PATH_PURCHASE_SUBMIT = API_BASE + "/pay/google";
    /** POST order_id, purchase_time, purchase_data, signature -> PostResult {status, error_code (-2002 = known order)} */
    public static final String PATH_SUBSCRIPTION_SUBMIT = API_BASE + "/pay/subscription";
    /** POST data ("id:1:type:modifyTime," per local favorite, type -1 = removed) -> CloudFavoriteMergeResult {status, data: "id:1:modifyTime," per cloud favorite} */
    public static final String PATH_FAVORITE_MERGE = API_BASE + "/favorite/merge";
    /** GET ids (comma separated) -> ComicFavoriteInfoResult {data: [{id, name, author, img_url, status, episodes_count, updated_at}]} */
    public static final String PATH_FAVORITE_INFOS = API_BASE + "/favorite/infos";
    /** GET ids (comma separated) -> FavoriteUpdateResult {data: [{id, updated_at, episodes_count}]} */
    public static final String PATH_FAVORITE_UPDATES = API_BASE + "/favorite/updates";

    // Other paths the app calls, written where they are used (the server base replaces each host):
    // POST /api/track/screenTrack, /api/track/errorPictureReport, /api/track/activate (TrackReporter, form body);
    // GET /api/configurations/app_en_android_configuration.json -> {is_analyse_network} (ServerConfigLoader);
    // GET VersionResult.url when it is not a market link: the APK file (AppInstaller, Range requests answered 206).

    public static final int PAGE_SIZE = 20;

    /**
     * Preference keys under which the last valid answer of each list is kept as JSON, so it
     * survives a restart.
     */
    private static final String KEY_HOME_POSTERS = "cache_home_posters";
    private static final String KEY_HOME_LISTS = "cache_home_lists";
    private static final String KEY_CHANNEL_LIST = "cache_channel_list";

    /**
     * Memory copies of those answers. Each is filled lazily by readLocal on first use and replaced
     * in the refresh callbacks whenever a valid answer arrives.
     */
    private static HomePosterListResult posterCache;
    private static HomeListResult newListCache;
    private static ChannelTabResult channelCache;

    /** Pages loaded so far of each paged list, by list key. Touched only on the main thread. */
    private static final Map<String, PageState> pages = new HashMap<>();

    /**
     * page is the number of the last page that arrived; items holds every item of pages 1 through
     * page, in order.
     */
    private static class PageState {
        int page;
        ArrayList<Object> items = new ArrayList<>();
    }

    /**
     * Pulls the item array out of one parsed answer; each paged list supplies its own, since the
     * array sits in a different field of each result class.
     */
    private interface PageReader {
        Object[] read(Object data);
    }

    // ---- comic detail ----

    public static ComicDetailResult getComicDetailSync(int cartoonId) {
        // Reads the CacheManager copy only and makes no request; the result may be null, as
        // loadComicDetail's check shows.
        return CacheManager.getCachedDetail(cartoonId);
    }

    /**
     * Synchronous counterpart of loadDetail; the raw result is returned even when it is not a
     * successful detail.
     */
    public static Object fetchComicDetail(int id) {
        Object data = RequestExecutor.execute(request(PATH_COMIC_DETAIL).addQuery("id", id), ComicDetailResult.class);
        cacheDetail(data);
        return data;
    }

    public static void loadComicDetail(int id, boolean refresh, int requestType, EventBus bus) {
        // refresh true skips the cache and always goes to the network.
        ComicDetailResult cached = refresh ? null : CacheManager.getCachedDetail(id);
        if (cached != null) {
            // The cached object is shared and is changed in place: it takes this call's request
            // code, and its extras are cleared so none from an earlier use are posted again.
            cached.requestType = requestType;
            cached.extras = null;
            postEvent(bus, cached);
            return;
        }
        loadDetail(id, requestType, null, bus);
    }

    /**
     * Never reads the cache. The "read" flag travels in the extras so the subscriber can tell this
     * load from an ordinary detail load.
     */
    public static void loadComicReadDetail(int id, boolean read, int requestType, EventBus bus) {
        Bundle extras = new Bundle();
        extras.putBoolean("read", read);
        loadDetail(id, requestType, extras, bus);
    }

    private static void loadDetail(int id, final int requestType, Bundle extras, final EventBus bus) {
        RequestExecutor.execute(request(PATH_COMIC_DETAIL).addQuery("id", id), ComicDetailResult.class, new ResponseCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The cache is written before the event is posted, so a subscriber that reads the
                // cache during delivery already sees the new detail.
                cacheDetail(response.data);
                deliver(bus, response);
            }
        }, requestType, extras);
    }

    /**
     * Only successful answers that carry a detail are cached, keyed by the id in the answer rather
     * than the id that was requested.
     */
    private static void cacheDetail(Object data) {
        if (data instanceof ComicDetailResult) {
            ComicDetailResult result = (ComicDetailResult) data;
            if (result.isSuccess() && result.detail != null) {
                CacheManager.cacheDetail(result.detail.id, result);
            }
        }
    }

    // ---- episodes and pictures ----

    public static void loadEpisodes(boolean refresh, int cartoonId, int episodeIndex, EventBus bus) {
        // start and end are both episodeIndex, so with both ends included this asks for a single
        // episode.
        Bundle extras = new Bundle();
        extras.putInt("detail_episodes_index", episodeIndex);
        loadEpisodeRange(refresh, cartoonId, episodeIndex, episodeIndex, AppConstants.EPISODE_TARGET_LIST, extras, bus);
    }

    /**
     * Same one-episode range as loadEpisodes; the "next" extra tells the subscriber which
     * direction the reader is moving.
     */
    public static void loadEpisodesPage(boolean refresh, boolean isNext, int cartoonId, int targetIndex, EventBus bus) {
        Bundle extras = new Bundle();
        extras.putInt("detail_episodes_index", targetIndex);
        extras.putBoolean("next", isNext);
        loadEpisodeRange(refresh, cartoonId, targetIndex, targetIndex, AppConstants.EPISODE_TARGET_LIST, extras, bus);
    }

    /**
     * Differs from loadEpisodes only in its request code, EPISODE_CURRENT_LIST, which lets
     * subscribers keep preloads apart from target loads.
     */
    public static void loadEpisodesPreload(boolean refresh, int cartoonId, int episodeIndex, EventBus bus) {
        Bundle extras = new Bundle();
        extras.putInt("detail_episodes_index", episodeIndex);
        loadEpisodeRange(refresh, cartoonId, episodeIndex, episodeIndex, AppConstants.EPISODE_CURRENT_LIST, extras, bus);
    }

    /**
     * The range is the one an episode tab names, counted from 1: episodes start to start + size, whose 0-based
     * indexes are one less.
     */
    public static void loadEpisodesWithCache(boolean refresh, String cacheKey, int cartoonId, int start, int size, EventBus bus) {
        Bundle extras = new Bundle();
        extras.putString("episode_cache_key", cacheKey);
        // Example: start 11, size 10 gives indexes 10 to 20. The request code is 0, so the cache
        // key in the extras is what identifies the tab.
        loadEpisodeRange(refresh, cartoonId, start - 1, start - 1 + size, 0, extras, bus);
    }

    public static void loadEpisodesList(int cartoonId, int episodesCount, EventBus bus) {
        // Always goes to the network, with request code 0 and no extras; the range is 0 to
        // episodesCount.
        loadEpisodeRange(true, cartoonId, 0, episodesCount, 0, null, bus);
    }

    private static void loadEpisodeRange(boolean refresh, int cartoonId, int start, int end, final int requestType,
                                         final Bundle extras, final EventBus bus) {
        // The key holds both comic and range, e.g. "episodes/7/10/20", so each range is cached
        // separately and only an identical range hits the cache.
        final String key = "episodes/" + cartoonId + "/" + start + "/" + end;
        if (!refresh) {
            ArrayList<ComicDetailEpisodesResult.ComicEpisode> cached = CacheManager.getCachedEpisodes(key);
            if (cached != null) {
                // A cache hit is posted at once, without a request. Episode lists never report
                // more pages.
                postEvent(bus, new ChannelContentEvent<>(requestType, cached, false, extras));
                return;
            }
        }
        HttpRequest request = request(PATH_EPISODES).addQuery("id", cartoonId).addQuery("start", start).addQuery("end", end);
        RequestExecutor.execute(request, ComicDetailEpisodesResult.class, new ResponseCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // A missing answer and an answer without an episode array both post the same
                // NETWORK_ERROR, with this call's code and extras.
                if (response.data == null) {
                    postError(bus, requestType, extras);
                    return;
                }
                ComicDetailEpisodesResult result = (ComicDetailEpisodesResult) response.data;
                if (result.episodes == null) {
                    postError(bus, requestType, extras);
                    return;
                }
                ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes = new ArrayList<>();
                // The array is copied into an ArrayList, and the same list object is both cached
                // and posted, so a subscriber that changes it also changes the cached copy.
                episodes.addAll(Arrays.asList(result.episodes));
                CacheManager.cacheEpisodes(key, episodes);
                postEvent(bus, new ChannelContentEvent<>(requestType, episodes, false, extras));
            }
        }, requestType, extras);
    }

    /**
     * Synchronous; returns whatever RequestExecutor gives back, cast to the pictures result.
     */
    public static ApiComicPicturesResult getEpisodePictures(int episodeId) {
        return (ApiComicPicturesResult) RequestExecutor.execute(request(PATH_PICTURES).addQuery("episode_id", episodeId),
                ApiComicPicturesResult.class);
    }

    public static void loadWatchPictures(int episodeId, EventBus bus) {
        // The answer or its RequestError is posted under PICTURES, with no extras.
        send(request(PATH_PICTURES).addQuery("episode_id", episodeId), ApiComicPicturesResult.class, AppConstants.PICTURES, null, bus);
    }

    public static void likeEpisode(int episodeId, EventBus bus) {
        send(post(PATH_EPISODE_LIKE, ParamBuilder.create().put("episode_id", episodeId)), PostResult.class,
                AppConstants.POST_LIKE, null, bus);
    }

    public static void submitFeedback(String text, EventBus bus) {
        send(post(PATH_FEEDBACK, ParamBuilder.create().put("content", text)), PostResult.class, AppConstants.FEEDBACK, null, bus);
    }

    /**
     * The episode's id and index go with the answer, so the subscriber knows which episode was
     * paid for, even when the request failed.
     */
    public static void buyEpisode(int episodeId, int episodeIndex, EventBus bus) {
        send(post(PATH_EPISODE_BUY, ParamBuilder.create().put("episode_id", episodeId)), PostResult.class,
                AppConstants.REQUEST_BUY_EPISODE, episodeExtras(episodeId, episodeIndex), bus);
    }

    /**
     * Same extras as buyEpisode, but the answer is parsed as UnlockResult under its own request
     * code.
     */
    public static void unlockEpisode(int episodeId, int episodeIndex, EventBus bus) {
        send(post(PATH_EPISODE_UNLOCK, ParamBuilder.create().put("episode_id", episodeId)), UnlockResult.class,
                AppConstants.REQUEST_UNLOCK_EPISODE, episodeExtras(episodeId, episodeIndex), bus);
    }

    /**
     * Keys "episode_id" and "episode_index"; subscribers read them back from the event or from
     * RequestError's extras.
     */
    private static Bundle episodeExtras(int episodeId, int episodeIndex) {
        Bundle extras = new Bundle();
        extras.putInt("episode_id", episodeId);
        extras.putInt("episode_index", episodeIndex);
        return extras;
    }

    // ---- comments ----

    public static void sendComment(int cartoonId, String content, EventBus bus) {
        send(post(PATH_COMMENT_SEND, ParamBuilder.create().put("id", cartoonId).put("content", content)), PostResult.class,
                AppConstants.REQUEST_SEND_COMMENT, null, bus);
    }

    /**
     * First page of a comic's comments; the result replaces whatever pages were loaded before for
     * that comic.
     */
    public static void loadComments(int cartoonId, EventBus bus) {
        loadCommentsPage(cartoonId, false, AppConstants.REQUEST_COMMENT_LIST, bus);
    }

    /**
     * Next page after the last one loaded, under a separate code so the subscriber can append
     * rather than replace. With nothing loaded yet it fetches page 1.
     */
    public static void loadMoreComments(int cartoonId, EventBus bus) {
        loadCommentsPage(cartoonId, true, AppConstants.REQUEST_COMMENT_LIST_MORE, bus);
    }

    private static void loadCommentsPage(int cartoonId, boolean more, int requestType, EventBus bus) {
        // Each comic's comments are paged under their own key, "comments/<id>".
        loadPage("comments/" + cartoonId, more, request(PATH_COMMENTS).addQuery("id", cartoonId), ApiCommentsList.class,
                new PageReader() {
                    @Override
                    public Object[] read(Object data) {
                        return ((ApiCommentsList) data).data;
                    }
                }, requestType, null, bus);
    }

    /**
     * type 1 likes a comment, 2 a reply. The extras carry comment_id and type, so a failed like can be queued.
     */
    public static void likeComment(int type, int id, EventBus bus, int position) {
        // Only type 2 picks the reply code; any other type is reported as a comment like.
        send(post(PATH_COMMENT_LIKE, ParamBuilder.create().put("type", type).put("id", id)), PostResult.class,
                type == 2 ? AppConstants.REQUEST_LIKE_REPLY : AppConstants.REQUEST_LIKE_COMMENT, commentExtras(type, id, position), bus);
    }

    /**
     * Same type rule as likeComment: 2 picks the reply delete code, anything else the comment
     * delete code.
     */
    public static void deleteComment(int type, int id, EventBus bus, int position) {
        send(post(PATH_COMMENT_DELETE, ParamBuilder.create().put("type", type).put("id", id)), PostResult.class,
                type == 2 ? AppConstants.REQUEST_DELETE_REPLY : AppConstants.REQUEST_DELETE_COMMENT, commentExtras(type, id, position), bus);
    }

    /**
     * position lets the subscriber find the row in its list without searching for it.
     */
    private static Bundle commentExtras(int type, int id, int position) {
        Bundle extras = new Bundle();
        extras.putInt("comment_id", id);
        extras.putInt("type", type);
        extras.putInt("position", position);
        return extras;
    }

    /**
     * A reply to the main comment sends no reply_user_id.
     */
    public static void replyToComment(int commentId, String content, EventBus bus) {
        send(post(PATH_COMMENT_REPLY, ParamBuilder.create().put("comment_id", commentId).put("content", content)), PostResult.class,
                AppConstants.REQUEST_REPLY_COMMENT, null, bus);
    }

    /**
     * Uses the same path as replyToComment but adds reply_user_id. reply_pos goes with the answer
     * so the subscriber knows which reply was answered.
     */
    public static void replyToReply(int commentId, int replyUserId, String content, EventBus bus, int replyPos) {
        Bundle extras = new Bundle();
        extras.putInt("reply_pos", replyPos);
        send(post(PATH_COMMENT_REPLY, ParamBuilder.create().put("comment_id", commentId).put("content", content)
                .put("reply_user_id", replyUserId)), PostResult.class, AppConstants.REQUEST_REPLY_REPLY, extras, bus);
    }

    public static void loadCommentReplies(int commentId, EventBus bus) {
        loadRepliesPage(commentId, false, bus);
    }

    public static void loadMoreCommentReplies(int commentId, EventBus bus) {
        loadRepliesPage(commentId, true, bus);
    }

    /**
     * Both the first and later pages use REQUEST_COMMENT_DETAIL, so the subscriber cannot tell
     * replace from append by code alone. Page state is kept under "replies/<commentId>".
     */
    private static void loadRepliesPage(int commentId, boolean more, EventBus bus) {
        loadPage("replies/" + commentId, more, request(PATH_COMMENT_DETAIL).addQuery("comment_id", commentId), ApiCommentDetail.class,
                new PageReader() {
                    @Override
                    public Object[] read(Object data) {
                        return ((ApiCommentDetail) data).data;
                    }
                }, AppConstants.REQUEST_COMMENT_DETAIL, null, bus);
    }

    /**
     * An answer whose status is not success posts a RequestError with code ERROR_NOT_FOUND.
     */
    public static void loadAlsoLikes(int cartoonId, final EventBus bus) {
        RequestExecutor.execute(request(PATH_ALSO_LIKES).addQuery("id", cartoonId), ApiCartooncontentAlsoLikesResult.class,
                new ResponseCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        ApiCartooncontentAlsoLikesResult result = (ApiCartooncontentAlsoLikesResult) response.data;
                        // A missing answer gives the usual NETWORK_ERROR with code 0; a
                        // non-success status is reported apart from it, as ERROR_NOT_FOUND.
                        if (result == null) {
                            postError(bus, 0, null);
                        } else if (!"success".equals(result.status)) {
                            postEvent(bus, new RequestError(0, AppConstants.ERROR_NOT_FOUND, null, null));
                        } else {
                            postEvent(bus, result);
                        }
                    }
                }, 0, null);
    }

    // ---- home ----

    public static HomePosterListResult loadHomePosters(EventBus bus) {
        // Returns the cached copy at once (null if nothing was ever stored) and starts a refresh
        // whose answer arrives later on the bus.
        HomePosterListResult cached = getCachedPosterList();
        refreshPosterList(bus);
        return cached;
    }

    /**
     * Same pattern as loadHomePosters, for the home lists.
     */
    public static HomeListResult loadHomeRecommends(EventBus bus) {
        HomeListResult cached = getCachedNewList();
        refreshNewList(bus);
        return cached;
    }

    /**
     * Reads preferences only while the memory copy is null, so after an empty or unreadable store
     * every call tries again.
     */
    public static HomePosterListResult getCachedPosterList() {
        if (posterCache == null) {
            posterCache = readLocal(KEY_HOME_POSTERS, HomePosterListResult.class);
        }
        return posterCache;
    }

    public static HomeListResult getCachedNewList() {
        if (newListCache == null) {
            newListCache = readLocal(KEY_HOME_LISTS, HomeListResult.class);
        }
        return newListCache;
    }

    public static void refreshPosterList(final EventBus bus) {
        RequestExecutor.execute(request(PATH_HOME_POSTERS), HomePosterListResult.class, new ResponseCallback() {
            @Override
            public void onResult(ApiResponse response) {
                HomePosterListResult result = (HomePosterListResult) response.data;
                // Only valid answers replace the memory and stored copies. An answer that fails
                // isValid is still posted to the bus as data.
                if (result != null && result.isValid()) {
                    posterCache = result;
                    PreferenceUtils.putString(KEY_HOME_POSTERS, JSON.toJSONString(result));
                }
                deliver(bus, response);
            }
        }, 0, null);
    }

    public static void refreshNewList(final EventBus bus) {
        RequestExecutor.execute(request(PATH_HOME_LISTS), HomeListResult.class, new ResponseCallback() {
            @Override
            public void onResult(ApiResponse response) {
                HomeListResult result = (HomeListResult) response.data;
                if (result != null && result.isValid()) {
                    newListCache = result;
                    PreferenceUtils.putString(KEY_HOME_LISTS, JSON.toJSONString(result));
                }
                deliver(bus, response);
            }
        }, 0, null);
    }

    /**
     * The app's package name tells the server which app's version to return; the answer goes to
     * the callback under VERSION_CHECK.
     */
    public static void loadAppVersion(ResponseCallback callback) {
        RequestExecutor.execute(request(PATH_APP_VERSION).addQuery("package", AppConfig.packageName), VersionResult.class, callback,
                AppConstants.VERSION_CHECK, null);
    }

    /**
     * maxId is the largest notice id already seen, so only newer notices come back.
     */
    public static void loadNotices(int maxId, ResponseCallback callback) {
        RequestExecutor.execute(request(PATH_NOTICES).addQuery("max_id", maxId), NoticeResult.class, callback, AppConstants.NOTICE, null);
    }

    public static void signIn(ResponseCallback callback) {
        // A POST with an empty form body; the server identifies the user only by the token query.
        RequestExecutor.execute(post(PATH_SIGN_IN, ParamBuilder.create()), DailyRewardResult.class, callback, AppConstants.DAILY_REWARD, null);
    }

    // ---- category and search ----

    public static ChannelTabResult getCachedChannelList(final EventBus bus) {
        // The cached copy is returned before the request runs, so a first call with nothing stored
        // returns null and the list arrives only through the bus.
        if (channelCache == null) {
            channelCache = readLocal(KEY_CHANNEL_LIST, ChannelTabResult.class);
        }
        ChannelTabResult cached = channelCache;
        RequestExecutor.execute(request(PATH_CHANNELS), ChannelTabResult.class, new ResponseCallback() {
            @Override
            public void onResult(ApiResponse response) {
                ChannelTabResult result = (ChannelTabResult) response.data;
                // An answer without items is delivered but not cached, so the last good list stays
                // in place.
                if (result != null && result.items != null) {
                    channelCache = result;
                    PreferenceUtils.putString(KEY_CHANNEL_LIST, JSON.toJSONString(result));
                }
                deliver(bus, response);
            }
        }, RequestCodes.CACHE_CHANNEL_ERROR, null);
        return cached;
    }

    /**
     * Starts a fresh request whose answer reaches the bus, and returns CacheManager's tabs for the
     * channel right away; the channel id goes with the answer in the extras.
     */
    public static ChannelSubTagResult.ChannelTabItem[] loadChannelTabs(Context context, int channelId, EventBus bus) {
        Bundle extras = new Bundle();
        extras.putInt("channel_id", channelId);
        send(request(PATH_CHANNEL_TAGS).addQuery("channel_id", channelId), ChannelSubTagResult.class,
                RequestCodes.CACHE_CHANNEL_TAES_ERROR, extras, bus);
        return getChannelTabs(context, channelId);
    }

    public static ChannelSubTagResult.ChannelTabItem[] getChannelTabs(Context context, int channelId) {
        return CacheManager.loadChannelTabs(context, channelId);
    }

    /**
     * Returns the cached first page (never null) and requests a fresh one.
     */
    public static ArrayList<CategoryResult.CategoryItem> loadCategoryItems(Context context, int channelId, EventBus bus) {
        // The first page is requested under REQUEST_CATEGORY_LIST, which restarts that channel's
        // page state.
        ArrayList<CategoryResult.CategoryItem> cached = CacheManager.loadCategoryList(context, CacheManager.categoryListKey(channelId));
        requestCategoryList(channelId, bus);
        return cached;
    }

    public static void requestCategoryList(int channelId, EventBus bus) {
        loadCategoryPage(channelId, false, AppConstants.REQUEST_CATEGORY_LIST, bus);
    }

    public static void requestMoreCategoryList(int channelId, EventBus bus) {
        loadCategoryPage(channelId, true, AppConstants.REQUEST_CATEGORY_MORE, bus);
    }

    /**
     * Page state is kept under "category/<channelId>", separate for each channel.
     */
    private static void loadCategoryPage(int channelId, boolean more, int requestType, EventBus bus) {
        loadPage("category/" + channelId, more, request(PATH_CATEGORY).addQuery("channel_id", channelId), CategoryResult.class,
                new PageReader() {
                    @Override
                    public Object[] read(Object data) {
                        return ((CategoryResult) data).data;
                    }
                }, requestType, null, bus);
    }

    /**
     * Loads page 1 for the keyword and drops any pages kept for it before.
     */
    public static void refreshSearch(EventBus bus, String keyword) {
        loadSearchPage(keyword, false, bus);
    }

    /**
     * Loads the next page for the keyword. A keyword with no pages loaded yet starts at page 1, so
     * a first search can go through here too.
     */
    public static void searchComics(String keyword, EventBus bus) {
        loadSearchPage(keyword, true, bus);
    }

    private static void loadSearchPage(String keyword, boolean more, EventBus bus) {
        // Pages are kept per keyword, "search/<keyword>", and every search key stays in the pages
        // map.
        loadPage("search/" + keyword, more, request(PATH_SEARCH).addQuery("keyword", keyword), SearchResult.class,
                new PageReader() {
                    @Override
                    public Object[] read(Object data) {
                        return ((SearchResult) data).data;
                    }
                }, AppConstants.SEARCH_REQUEST_ID, null, bus);
    }

    // ---- user ----

    public static void loadUserProfile(ResponseCallback callback) {
        // Sends the same request as refreshUserProfile, but reports to a callback rather than the
        // bus.
        RequestExecutor.execute(request(PATH_USER_PROFILE), UserProfileResult.class, callback, AppConstants.REQUEST_USER_PROFILE, null);
    }

    public static void refreshUserProfile(EventBus bus) {
        send(request(PATH_USER_PROFILE), UserProfileResult.class, AppConstants.REQUEST_USER_PROFILE, null, bus);
    }

    public static void loadMyCenter(EventBus bus) {
        // Request code 0 and no extras, so a failure is a NETWORK_ERROR carrying code 0.
        send(request(PATH_MY_CENTER), ApiMyCenterResult.class, 0, null, bus);
    }

    /**
     * Registers the stored push token for this device (and the logged-in user, if any).
     */
    public static void registerPushToken() {
        // Nothing is sent while no push token is stored. The answer is parsed and then ignored,
        // since no callback is given.
        String fcmToken = PreferenceUtils.getString("fcm_token", null);
        if (!TextUtils.isEmpty(fcmToken)) {
            RequestExecutor.execute(post(PATH_PUSH_TOKEN, ParamBuilder.create().put("fcm_token", fcmToken)), PostResult.class,
                    (ResponseCallback) null);
        }
    }

    // ---- purchase ----

    public static void loadPurchaseItems(EventBus bus) {
        // Request code 0, like loadMyCenter.
        send(request(PATH_PAYMENT_ITEMS), PaymentItemResult.class, 0, null, bus);
    }

    public static void submitGooglePurchase(Purchase purchase, HistoryOrder order, EventBus bus) {
        // One-time and auto-renewing purchases share REQUEST_SUBMIT_PURCHASE; the is_auto_subs
        // extra is what tells them apart in the handler.
        send(post(PATH_PURCHASE_SUBMIT, orderParams(order)), PostResult.class, AppConstants.REQUEST_SUBMIT_PURCHASE,
                purchaseExtras(purchase, false), bus);
    }

    public static void submitAutoSubscription(Purchase purchase, HistoryOrder order, EventBus bus) {
        send(post(PATH_SUBSCRIPTION_SUBMIT, orderParams(order)), PostResult.class, AppConstants.REQUEST_SUBMIT_PURCHASE,
                purchaseExtras(purchase, true), bus);
    }

    /**
     * Returns the answer when the server took the subscription, else null.
     */
    public static PostResult submitSubscription(HistoryOrder order) {
        // Synchronous. A missing answer and a non-success answer both return null, so the caller
        // cannot tell which it was.
        PostResult result = (PostResult) RequestExecutor.execute(post(PATH_SUBSCRIPTION_SUBMIT, orderParams(order)), PostResult.class);
        return result != null && result.isSuccess() ? result : null;
    }

    private static ParamBuilder orderParams(HistoryOrder order) {
        // The four fields come from the stored HistoryOrder; the Purchase object only feeds the
        // extras.
        return ParamBuilder.create().put("order_id", order.orderId).put("purchase_time", order.purchaseTime)
                .put("purchase_data", order.purchaseData).put("signature", order.signature);
    }

    private static Bundle purchaseExtras(Purchase purchase, boolean autoSubs) {
        Bundle extras = new Bundle();
        // The purchase token goes with the answer so the handler can find the purchase it belongs
        // to.
        extras.putString("pay_purchase", purchase.getPurchaseToken());
        extras.putBoolean("is_auto_subs", autoSubs);
        return extras;
    }

    // ---- favorites (synchronous) ----

    public static CloudFavoriteMergeResult mergeFavorites(String payload) {
        // Synchronous and never returns null: a failed request gives an empty
        // CloudFavoriteMergeResult.
        Object data = RequestExecutor.execute(post(PATH_FAVORITE_MERGE, ParamBuilder.create().put("data", payload)),
                CloudFavoriteMergeResult.class);
        return data != null ? (CloudFavoriteMergeResult) data : new CloudFavoriteMergeResult();
    }

    public static List<ComicFavoriteInfoResult.ComicFavoriteInfo> getFavoriteInfos(List<Integer> ids) {
        // The ids are joined with commas, e.g. [3, 5, 8] becomes "3,5,8".
        Object data = RequestExecutor.execute(request(PATH_FAVORITE_INFOS).addQuery("ids", TextUtils.join(",", ids)),
                ComicFavoriteInfoResult.class);
        // Always returns a list, empty when the request fails or the answer has no datas array.
        List<ComicFavoriteInfoResult.ComicFavoriteInfo> infos = new ArrayList<>();
        if (data != null && ((ComicFavoriteInfoResult) data).datas != null) {
            infos.addAll(Arrays.asList(((ComicFavoriteInfoResult) data).datas));
        }
        return infos;
    }

    public static FavoriteUpdateResult getFavoriteUpdates(String idsPayload) {
        // idsPayload is sent as given, without joining, and the result may be null.
        return (FavoriteUpdateResult) RequestExecutor.execute(request(PATH_FAVORITE_UPDATES).addQuery("ids", idsPayload),
                FavoriteUpdateResult.class);
    }

    // ---- helpers ----

    static HttpRequest request(String url) {
        // A request with no body; any parameters go in the query through addQuery.
        return withToken(HttpRequest.create(url));
    }

    static HttpRequest post(String url, ParamBuilder params) {
        // The token goes in the query even on a POST; the fields go in a form body encoded from
        // the builder's map.
        return withToken(HttpRequest.post(url)).setBody(BodyEncoder.encode(params.toMap()));
    }

    private static HttpRequest withToken(HttpRequest request) {
        String token = UserSession.getInstance().token;
        // A null or empty token adds nothing, so logged-out requests carry no token query at all.
        if (!TextUtils.isEmpty(token)) {
            request.addQuery("token", token);
        }
        return request;
    }

    /**
     * Runs the request asynchronously and hands its answer to deliver; the request code and extras
     * come back inside the ApiResponse.
     */
    private static void send(HttpRequest request, Class<?> cls, int requestType, Bundle extras, final EventBus bus) {
        RequestExecutor.execute(request, cls, new ResponseCallback() {
            @Override
            public void onResult(ApiResponse response) {
                deliver(bus, response);
            }
        }, requestType, extras);
    }

    private static void deliver(EventBus bus, ApiResponse response) {
        // Any parsed answer is posted as itself, whatever its status. Only a missing answer
        // becomes a RequestError, carrying the request code and the extras given to the request.
        if (response.data != null) {
            postEvent(bus, response.data);
        } else {
            postError(bus, response.requestType, response.params);
        }
    }

    private static void postError(EventBus bus, int requestType, Bundle extras) {
        // Every failure built here uses NETWORK_ERROR; the code and extras are what tell
        // subscribers which call failed.
        postEvent(bus, new RequestError(requestType, AppConstants.NETWORK_ERROR, null, extras));
    }

    private static void postEvent(EventBus bus, Object event) {
        // A null bus drops the event; the request has already run.
        if (bus != null) {
            bus.post(event);
        }
    }

    /**
     * Loads the first page (more false) or the next one, and posts the pages loaded so far as one list.
     */
    private static void loadPage(final String key, final boolean more, HttpRequest request, Class<?> cls, final PageReader reader,
                                 final int requestType, final Bundle extras, final EventBus bus) {
        // Example: with page 2 loaded, more true asks for page 3. more false, or no state yet,
        // asks for page 1.
        PageState state = pages.get(key);
        final int page = (more && state != null) ? state.page + 1 : 1;
        // page and size are added to the request the caller built, so each request object serves a
        // single page.
        request.addQuery("page", page).addQuery("size", PAGE_SIZE);
        RequestExecutor.execute(request, cls, new ResponseCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.data == null) {
                    postError(bus, requestType, extras);
                    return;
                }
                // The state is read again here because another load for the same key may have
                // changed it while this request was running.
                PageState state = pages.get(key);
                // Page 1 always starts a new state, dropping earlier pages, so a refresh never
                // keeps old items.
                if (state == null || page == 1) {
                    state = new PageState();
                    pages.put(key, state);
                }
                Object[] items = reader.read(response.data);
                if (items != null) {
                    // An answer without an item array adds nothing but still counts as the page
                    // that was loaded.
                    state.items.addAll(Arrays.asList(items));
                }
                state.page = page;
                // A full page means more may follow: 20 items gives true, 13 false. A last page of
                // exactly 20 items costs one more request, which comes back empty.
                boolean hasMore = items != null && items.length >= PAGE_SIZE;
                // A copy is posted, so the subscriber never holds the live list that later pages
                // append to.
                postEvent(bus, new ChannelContentEvent<>(requestType, new ArrayList<>(state.items), hasMore, extras));
            }
        }, requestType, extras);
    }

    /**
     * A missing or empty stored string gives null, and so does text that fails to parse, so a
     * corrupt store acts like an empty one instead of throwing.
     */
    private static <T> T readLocal(String key, Class<T> cls) {
        String text = PreferenceUtils.getString(key, null);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return JSON.parseObject(text, cls);
        } catch (Exception e) {
            return null;
        }
    }
}
