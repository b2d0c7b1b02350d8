/*
 * Shows one comic episode as a vertical list of full-width page images and moves between episodes,
 * preferring downloaded pictures and falling back to network requests. An episode switch first
 * tries local storage through loadEpisodeAndPictures; when nothing is stored, it asks ComicApi for
 * the episode list, and the results come back on the event bus in getEpisode, then getPictures,
 * which feeds showPictures and the PageAdapter. The fields episodeIndex (shown episode),
 * targetEpisodeIndex (episode being fetched), comicDetail and downloadInfo are shared by every
 * navigation path and decide which buttons are enabled. Reading progress is written to the Room
 * history tables on episode change and close, and read back to restore the scroll position. A
 * Fresco request listener times how long the first picture of each episode takes to load.
 */
package com.sysato.comic.apps.read;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mangadaily.comic.R;
import com.sysato.comic.apps.ComicDetailBaseActivity;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.db.room.history.ComicHistory;
import com.sysato.comic.db.room.history.ComicHistoryRoomDataBase;
import com.sysato.comic.db.room.history.EpisodeReadHistory;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.dialog.SensitiveContentView;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.HeaderHolder;
import com.sysato.comic.layouts.holders.LoadingViewHolder;
import com.sysato.comic.layouts.items.reader.DownloadingView;
import com.sysato.comic.layouts.items.reader.ReadComicItemView;
import com.sysato.comic.layouts.read.ReadPageView;
import com.sysato.comic.layouts.read.ReadRecyclerView;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.tracker.TrackReporter;
import com.bravovio.web.ChannelContentEvent;
import com.bravovio.web.RequestError;
import com.bravovio.web.RequestResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen that reads one episode at a time. Episode indices are zero-based here: the last episode
 * is episodesCount - 1, as hasNextEpisode and navigateNext assume.
 */
public class ReadActivity extends ComicDetailBaseActivity {

    /**
     * Id of the comic being read, taken from the launch intent and then replaced by the id in the
     * loaded detail.
     */
    private int comicId2;
    private ReadRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ReadPageView readView;

    /**
     * Page to scroll to when pictures are shown; set from history by loadReadPosition and used by
     * showPictures.
     */
    private int lastReadPosition;
    private int screenWidth;
    /**
     * Timestamp of the latest episode request, or of the first picture's start;
     * imageRequestListener subtracts it to report load times.
     */
    private long loadStartTime;
    private PageAdapter pageAdapter;

    /**
     * URL of page one of the current episode, set by PageAdapter.setPictures and cleared once its
     * load finishes or is cancelled, so each episode is timed only once.
     */
    private String firstPicUrl;
    /**
     * Fresco id of the request for firstPicUrl, used to match the later success or cancellation
     * callback to that request.
     */
    private String requestId;
    private int episodeId;
    /**
     * Index of the episode on screen; -1 until the intent is read, and updated when local pictures
     * load or a pending episode is dropped.
     */
    private int episodeIndex = -1;
    /**
     * Index of the episode being fetched from the network. getEpisode looks for this index in the
     * returned list, so it must be set before the request goes out.
     */
    private int targetEpisodeIndex;
    /**
     * Direction of the last navigation, used by the sensitive-content Skip button to keep moving
     * the same way.
     */
    private boolean isNavigatingNext = true;
    /**
     * Mirrors whether the next button is enabled; updated only in updateNavigationState.
     */
    private boolean hasNextPage = true;
    /**
     * Mirrors whether the previous button is enabled; updated only in updatePreviousState.
     */
    private boolean hasPreviousPage = true;
    private ApiComicPicturesResult picturesResult;
    private DownloadDetailInfo downloadInfo;
    private ComicDetailResult.ComicDetail comicDetail;
    /**
     * Episode whose pictures are shown or about to be shown. It comes from the network list or is
     * built from a download record in loadEpisodeInfo.
     */
    private ComicDetailEpisodesResult.ComicEpisode currentEpisode2;

    private View likeButton;
    private ImageView downloadButton;
    private ImageView feedbackButton;

    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            navigatePrevious();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            navigateNext();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    /**
     * Retry footer action: reloads the comic detail only if it never arrived, asks again for the
     * target episode and puts the loading footer back so the list shows progress.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (comicDetail == null) {
                ComicApi.loadComicReadDetail(comicId2, false, AppConstants.COMIC_DETAIL, eventBus);
            }
            requestEpisode(false, comicId2, targetEpisodeIndex);
            pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_LOADING);
        }
    };

    /**
     * Times the first picture of an episode: onRequestStart logs the time from the episode request
     * to the start of the image request, and onRequestSuccess logs the time from that start to
     * success. It also reports failed network image loads.
     */
    private RequestListener imageRequestListener = new RequestListener() {
        @Override
        public void onRequestStart(ImageRequest request, Object callerContext, String requestId,
                                   boolean isPrefetch) {
            // A non-null firstPicUrl means the current episode's first picture has not been timed
            // yet. The URL comparison picks that request out of all the page requests going
            // through this listener.
            if (firstPicUrl != null) {
                String requestUrl = getRequestUrl(request);
                if (firstPicUrl.equals(requestUrl)) {
                    ReadActivity.this.requestId = requestId;
                    long curTime = System.currentTimeMillis();
                    ReadActivity.this.putTrackInt("info_load_time",
                            (int) (curTime - loadStartTime));
                    // Restart the clock here so first_pic_load_time covers only the image download
                    // and not the episode request before it.
                    loadStartTime = curTime;
                }
            }
        }

        @Override
        public void onRequestSuccess(ImageRequest request, String requestId, boolean isPrefetch) {
            // Only the request captured in onRequestStart is timed. Clearing both fields
            // afterwards stops later pages or rebinds from overwriting the measurement.
            if (ReadActivity.this.requestId != null && ReadActivity.this.requestId.equals(
                    requestId)) {
                long curTime = System.currentTimeMillis();
                putTrackInt("first_pic_load_time", (int) (curTime - loadStartTime));
                firstPicUrl = null;
                ReadActivity.this.requestId = null;
            }
        }

        @Override
        public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable,
                                     boolean isPrefetch) {
            String url = request.getSourceUri().toString();
            if (!url.startsWith("file://")) {
                TrackReporter.reportImageError(getApplicationContext(), url, throwable, comicId2,
                        episodeId);
            }
        }

        @Override
        public void onRequestCancellation(String requestId) {
            // A cancelled first picture is never timed; clearing the fields stops a later success
            // from matching a stale id.
            if (ReadActivity.this.requestId != null && ReadActivity.this.requestId.equals(
                    requestId)) {
                firstPicUrl = null;
                ReadActivity.this.requestId = null;
            }
        }

        @Override
        public void onProducerStart(String requestId, String producerName) {

        }

        @Override
        public void onProducerEvent(String requestId, String producerName, String eventName) {

        }

        @Override
        public void onProducerFinishWithSuccess(String requestId, String producerName,
                                                Map<String, String> extraMap) {

        }

        @Override
        public void onProducerFinishWithFailure(String requestId, String producerName,
                                                Throwable throwable, Map<String, String>
                                                        extraMap) {

        }

        @Override
        public void onProducerFinishWithCancellation(String requestId, String producerName,
                                                     Map<String, String> extraMap) {

        }

        @Override
        public void onUltimateProducerReached(String requestId, String producerName,
                                              boolean successful) {

        }

        // Returning false tells Fresco not to build extra maps for the producer callbacks, which
        // are all empty here.
        @Override
        public boolean requiresExtraMap(String requestId) {
            return false;
        }

    };

    /**
     * Builds the reader UI, wires its buttons, then restores the episode given by the intent.
     * Downloaded pictures are used when present; otherwise the episode is requested from the
     * network.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any ComicApi call so that results posted to eventBus reach the
        // @Subscribe methods below.
        registerEventBus();
        // Screen width in pixels; every page is scaled to this width in showPictures.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        readView = new ReadPageView(this);
        setContentView(readView);
        likeButton = readView.likeImg;
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back through getPostLikeResult or onError with request type
                // POST_LIKE.
                ComicApi.likeEpisode(episodeId, eventBus);
            }
        });
        readView.setPreviousClickListener(previousClickListener);
        readView.setnextClickListener(nextClickListener);
        readView.setBackClickListener(backClickListener);
        // Any tag selection only toggles the reader menu; the tag value is ignored.
        readView.setOnCustomListener(new ReadPageView.OnTagSelectedListener() {
            @Override
            public void onTagSelected(String tag) {
                readView.toggleMenu();
            }
        });
        downloadButton = readView.optionImg;
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the comic's own screen through a URI built by the base class, with false
                // as the second argument.
                openUri(buildCartoonUri(comicId2, false));
            }
        });
        feedbackButton = readView.feedbackImg;
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each feedback menu item sends "comic name,episode title:item title", with
                // "unknown" standing in for whichever part has not loaded yet.
                PopupMenu popupMenu = new PopupMenu(ReadActivity.this, view);
                popupMenu.getMenuInflater().inflate(R.menu.read_feedback_menu,
                        popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        String title = String.valueOf(menuItem.getTitle());
                        StringBuilder feedbackBuilder = new StringBuilder();
                        if (comicDetail != null) {
                            feedbackBuilder.append(comicDetail.name);
                        } else {
                            feedbackBuilder.append("unknown");
                        }
                        feedbackBuilder.append(",");
                        if (currentEpisode2 != null) {
                            feedbackBuilder.append(currentEpisode2.title);
                        } else {
                            feedbackBuilder.append("unknown");
                        }
                        feedbackBuilder.append(":");
                        feedbackBuilder.append(title);
                        ComicApi.submitFeedback(feedbackBuilder.toString(), eventBus);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        recyclerView = readView.recyclerView;
        pageAdapter = new PageAdapter(this);
        recyclerView.setAdapter(pageAdapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The scroll listener controls the "read next" hint at the end of the list.
        recyclerView.addOnScrollListener(scrollListener);
        // Starts with the loading footer so the empty list shows a full-screen spinner until
        // pictures arrive.
        pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_LOADING);
        pageAdapter.setNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateNext();
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults when an extra is missing: comic id -1, episode id -1, episode index 1.
            comicId2 = intent.getIntExtra("cartoon_id", -1);
            episodeId = intent.getIntExtra("episode_id", -1);
            episodeIndex = intent.getIntExtra("episode_index", 1);
            // The history position must be loaded before loadEpisodeAndPictures, because
            // showPictures scrolls to lastReadPosition as soon as local pictures are found.
            loadReadPosition(comicId2, episodeIndex);
            targetEpisodeIndex = episodeIndex;
            // Uses a detail already cached by ComicApi if there is one. Only then is comicId2
            // replaced by the detail's id at once; otherwise a detail request is sent.
            ComicDetailResult ds = ComicApi.getComicDetailSync(comicId2);
            ApiComicPicturesResult apiComicPicturesResult = loadEpisodeAndPictures(episodeIndex);
            if (ds == null) {
                // The second argument is true only when no downloaded pictures were found, that
                // is, when the episode still has to come from the network.
                ComicApi.loadComicReadDetail(comicId2, apiComicPicturesResult == null,
                        AppConstants.COMIC_DETAIL, eventBus);
            } else {
                comicDetail = ds.detail;
                comicId2 = comicDetail.id;
            }
            // Loads the download record for this comic and aligns its episode count. It has to run
            // before the state updates below, because loadPictures updated the buttons earlier
            // while downloadInfo was still unset.
            isLoggedIn();
            if (apiComicPicturesResult == null) {
                // No local copy: ask for the episode list, and getEpisode then opens the matching
                // episode.
                requestEpisode(false, comicId2, episodeIndex);
            } else {
                updateNavigationState();
                updatePreviousState();
                // For a local episode the like state comes from the download record's flags,
                // copied in loadEpisodeInfo.
                likeButton.setSelected(currentEpisode2 != null && currentEpisode2.likeStatus);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracking values are set on every start, so a screen that comes back after a stop reports
        // the current episode.
        putTrackInt("cartoon_id", comicId2);
        putTrackInt("episode_id", episodeId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending posts on the base class handler while the screen is hidden; navigateNext
        // and navigatePrevious also clear it before loading another episode.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows tvReadNext only when three things hold: the list cannot scroll further down, the
     * footer is normal (pages loaded, no spinner or retry) and another episode exists online or in
     * downloads.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // show the read-next hint once the end of the last page is reached
            if (!recyclerView.canScrollVertically(1)) {
                if (pageAdapter.footerType == PageAdapter.FOOTER_TYPE_NORMAL) {
                    if (hasNextEpisode(episodeIndex) || hasNextDownloadedEpisode(episodeIndex)) {
                        readView.tvReadNext.setVisibility(View.VISIBLE);
                    } else {
                        readView.tvReadNext.setVisibility(View.GONE);
                    }
                } else {
                    readView.tvReadNext.setVisibility(View.GONE);
                }
            } else {
                readView.tvReadNext.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Called when the comic detail arrives. It refreshes both buttons and the download episode
     * count against the real count. When reload is set, it requests the episode again: the one on
     * screen if known, else the target.
     */
    @Override
    protected void onDetailLoaded(ComicDetailResult.ComicDetail detail, boolean reload) {
        super.onDetailLoaded(detail, reload);
        comicDetail = detail;
        updateNavigationState();
        updatePreviousState();
        refreshTotalEpisodes();
        if (reload) {
            if (currentEpisode2 != null) {
                requestEpisode(false, comicId2, currentEpisode2.index);
            } else {
                requestEpisode(false, comicId2, targetEpisodeIndex);
            }
        }

    }

    /**
     * Runs when the base class hands over the episode to open. The index fields are reset first so
     * the buttons and the history lookup use the new episode, and then the pictures are loaded
     * unless a sensitive-content prompt is needed.
     */
    @Override
    protected void dropPendingEpisode(ComicDetailEpisodesResult.ComicEpisode episode) {
        super.dropPendingEpisode(episode);
        episodeId = episode.episodesId;
        episodeIndex = episode.index;
        targetEpisodeIndex = episodeIndex;
        updateNavigationState();
        updatePreviousState();
        // comicDetail must be loaded here, since its id is read directly.
        loadReadPosition(comicDetail.id, targetEpisodeIndex);
        // Flagged episodes wait for the user in the dialog built by createDialogView; the pictures
        // are loaded only from its Continue button.
        if (episode.is18Prohibited() && UserPrefs.isSensitivePromptEnabled(this)) {
            //show sensitive content alert
            showFragmentByTag("comic_sensitive_content");
        } else {
            ComicApi.loadWatchPictures(episode.episodesId, eventBus);
        }
    }

    /**
     * Builds the sensitive-content dialog; any other tag is left to the base class.
     */
    @Override
    protected View createDialogView(String tag) {
        View view;
        if (tag.equals("comic_sensitive_content")) {
            SensitiveContentView sensitiveView = new SensitiveContentView(this);
            sensitiveView.setContinueClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeFragment("comic_sensitive_content");
                    // Uses episodeId, which dropPendingEpisode set before showing this dialog.
                    ComicApi.loadWatchPictures(episodeId, eventBus);
                }
            });
            sensitiveView.setSkipClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skip keeps going in the direction of the last navigation. The dialog stays
                    // open and a "no more" toast is shown when there is no episode that way.
                    if (isNavigatingNext && hasNextPage) {
                        removeFragment("comic_sensitive_content");
                        navigateNext();
                    } else if (!isNavigatingNext && hasPreviousPage) {
                        removeFragment("comic_sensitive_content");
                        navigatePrevious();
                    } else {
                        showToast(ReadActivity.this, R.string.no_more);
                    }
                }
            });
            sensitiveView.setCloseClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeFragment("comic_sensitive_content");
                    // Closing the warning leaves the reader altogether.
                    ReadActivity.this.finish();
                }
            });
            view = sensitiveView;
        } else {
            view = super.createDialogView(tag);
        }
        return view;
    }

    @Override
    public void close() {
        // Progress is saved before the base class closes the screen, while the layout manager
        // still has visible children to read.
        saveHistory();
        super.close();
    }

    /**
     * An episode has a previous one whenever its index is at least 1; no comic data is needed for
     * this.
     */
    private void updatePreviousState() {
        if (hasPreviousEpisode(episodeIndex)) {
            readView.enablePreviousButton();
            hasPreviousPage = true;
        } else {
            readView.disablePreviousButton();
            hasPreviousPage = false;
        }
    }

    /**
     * Next is enabled when either the online episode count or the downloaded count leaves room
     * after episodeIndex.
     */
    private void updateNavigationState() {
        if (hasNextEpisode(episodeIndex) || hasNextDownloadedEpisode(episodeIndex)) {
            readView.enableNextButton();
            hasNextPage = true;
        } else {
            readView.disableNextButton();
            hasNextPage = false;
        }
    }

    /**
     * Moves to episodeIndex + 1. A downloaded copy is tried first. If there is none, the next page
     * of episodes is requested when the comic detail is known, and with only download data the
     * reader jumps to the next episode that is downloaded.
     */
    private void navigateNext() {
        isNavigatingNext = true;
        if (hasNextEpisode(episodeIndex) || hasNextDownloadedEpisode(episodeIndex)) {
            // Saves the current episode's page before the index fields change.
            saveHistory();
            int targetIndex = episodeIndex + 1;
            // On success this already shows the pictures and sets episodeIndex, so nothing more is
            // needed.
            ApiComicPicturesResult apiComicPicturesResult = loadEpisodeAndPictures(targetIndex);
            if (apiComicPicturesResult == null) {
                if (comicDetail != null) {
                    // With 10 episodes and episodeIndex 8, the target 9 equals episodesCount - 1
                    // and is requested; target 10 would be dropped here.
                    if (targetIndex <= comicDetail.episodesCount - 1) {
                        // Clears posts queued for the episode being left before the loading footer
                        // replaces its pages.
                        handler.removeCallbacksAndMessages(null);
                        pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_LOADING);
                        // This is set before the request is sent: a cached list is delivered at
                        // once, and getEpisode matches on this value.
                        targetEpisodeIndex = targetIndex;
                        requestEpisodeWithDirection(false, true, comicDetail.id, targetIndex);
                    }
                } else if (downloadInfo != null) {
                    // Offline path: targetIndex was just found missing locally, so the search
                    // starts one past it.
                    skipToNextAvailable(targetIndex);
                }
            }
        }
    }

    /**
     * Mirror of navigateNext going to episodeIndex - 1. Index 0 is the lowest that can be
     * requested.
     */
    private void navigatePrevious() {
        isNavigatingNext = false;
        if (hasPreviousEpisode(episodeIndex)) {
            saveHistory();
            int targetIndex = episodeIndex - 1;
            ApiComicPicturesResult apiComicPicturesResult = loadEpisodeAndPictures(targetIndex);
            if (apiComicPicturesResult == null) {
                if (comicDetail != null) {
                    if (targetIndex >= 0) {
                        handler.removeCallbacksAndMessages(null);
                        pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_LOADING);
                        targetEpisodeIndex = targetIndex;
                        requestEpisodeWithDirection(false, false, comicDetail.id, targetIndex);
                    }
                } else if (downloadInfo != null) {
                    // Searches downward from targetIndex - 1 for an episode that is downloaded.
                    skipToPreviousAvailable(targetIndex);
                }
            }
        }
    }

    /**
     * Writes the title both to the top bar and to the page info area; without an episode nothing
     * changes.
     */
    private void updateEpisodeTitle() {
        if (currentEpisode2 != null) {
            String episodeTitle = currentEpisode2.title;
            readView.episodeTextView.setText(episodeTitle);
            readView.setPageInfoEpisodeTitle(episodeTitle);
        }
    }

    /**
     * Tries the local copy of an episode. The episode info is loaded first so currentEpisode2 and
     * the title are set before showPictures saves the read mark for it. Returns null when the
     * episode has no stored pictures.
     */
    private ApiComicPicturesResult loadEpisodeAndPictures(int index) {
        loadEpisodeInfo(index);
        return loadPictures(index);
    }

    /**
     * Sets lastReadPosition to the page saved for this comic and episode, or 0 when no history row
     * exists, so a new episode opens at its top.
     */
    private void loadReadPosition(int comicId, int episodeIndex) {
        ComicHistoryRoomDataBase roomDataBase =
                ComicHistoryRoomDataBase.getInstance(getApplicationContext());
        ComicHistory comicHistory = roomDataBase.getComicHistoryDao().findByComicIdAndEpisodeIndex(comicId,
                episodeIndex);
        if (comicHistory != null) {
            lastReadPosition = comicHistory.page;
        } else {
            lastReadPosition = 0;
        }
    }

    /**
     * Lays out a whole episode. Each page height keeps the picture's aspect ratio at screen width:
     * an 800x1200 picture on a 1080-pixel screen gets 1200 * 1080 / 800 = 1620 pixels. Every
     * picture width must be non-zero, since the integer division would throw otherwise.
     */
    private void showPictures(ApiComicPicturesResult result, boolean local) {
        readView.setPageCount(result);
        int[] pageSizes = new int[result.pictures.length];
        for (int i = 0, length = pageSizes.length; i < length; i++) {
            ApiComicPicturesResult.ApiPictureResult pictureResult = result.pictures[i];
            int pageHeight = pictureResult.height * screenWidth / pictureResult.width;
            pageSizes[i] = pageHeight;
        }
        readView.setPageHeights(pageSizes);
        // setPictures must come before setPageSizes, because it creates the loading drawables
        // whose heights setPageSizes then sets.
        pageAdapter.setPictures(result, local);
        pageAdapter.setPageSizes(pageSizes);
        // Restores the saved page; lastReadPosition must already hold the value for this episode.
        layoutManager.scrollToPosition(lastReadPosition);
        pageAdapter.notifyDataSetChanged();
        // Marks the episode as read. This needs the comic detail and laid-out children; otherwise
        // nothing is written.
        saveComicHistory();
    }

    /**
     * Starts the episode timer and asks for the episode list around the target index; getEpisode
     * handles the reply.
     */
    private void requestEpisode(boolean refresh, int comicId, int targetEpisodeIndex) {
        loadStartTime = System.currentTimeMillis();
        ComicApi.loadEpisodes(refresh, comicId, targetEpisodeIndex, eventBus);
    }

    /**
     * Same as requestEpisode but asks for episodes in a direction, where isNext tells the API
     * which way the reader moved.
     */
    private void requestEpisodeWithDirection(boolean refresh, boolean isNext, int comicId, int targetEpisodeIndex) {
        loadStartTime = System.currentTimeMillis();
        ComicApi.loadEpisodesPage(refresh, isNext, comicId, targetEpisodeIndex, eventBus);
    }

    /**
     * Returns the request's source URI as a string, or null when the request has no URI.
     */
    private static String getRequestUrl(ImageRequest request) {
        Uri uri = request.getSourceUri();
        if (uri != null) {
            return uri.toString();
        } else {
            return null;
        }
    }

    /**
     * Builds currentEpisode2 from a completed download record when one exists. If none exists,
     * currentEpisode2 is left as it was.
     */
    private void loadEpisodeInfo(int episodeIndex) {
        DownloadEpisodeInfo downloadCartoonInfo = DownloadStorage.findCompletedEpisode(comicId2,
                episodeIndex);
        if (downloadCartoonInfo != null) {
            ComicDetailEpisodesResult.ComicEpisode comicEpisode =
                    new ComicDetailEpisodesResult.ComicEpisode();
            comicEpisode.episodesId = downloadCartoonInfo.downloadStatus;
            comicEpisode.index = downloadCartoonInfo.sortIndex;
            comicEpisode.title = downloadCartoonInfo.title;
            // A flags value of 1 is read as liked.
            comicEpisode.likeStatus = downloadCartoonInfo.flags == 1;
            currentEpisode2 = comicEpisode;
            updateEpisodeTitle();
        }
    }

    /**
     * Reads the stored pictures for an episode. It counts only when at least one picture exists:
     * it then shows them with local file URLs, makes the episode current and refreshes both
     * buttons.
     */
    private ApiComicPicturesResult loadPictures(int episodeIndex) {
        ApiComicPicturesResult apiComicPicturesResult = DownloadStorage.queryPictures(this, comicId2,
                episodeIndex);
        if (apiComicPicturesResult != null && apiComicPicturesResult.pictures != null &&
                apiComicPicturesResult.pictures.length > 0) {
            showPictures(apiComicPicturesResult, true);
            ReadActivity.this.episodeIndex = episodeIndex;
            updateNavigationState();
            updatePreviousState();
            return apiComicPicturesResult;
        }
        return null;
    }

    /**
     * Loads the download record for comicId2, which may be null when nothing is downloaded, and
     * aligns its episode count.
     */
    private void isLoggedIn() {
        downloadInfo = DownloadStorage.findDetailById(comicId2);
        refreshTotalEpisodes();
    }

    /**
     * True when an episode follows currentIndex in the online count. With 10 episodes, index 8
     * gives 10 - 8 = 2 > 1 and is true; index 9 gives 1 and is false. It is always false without
     * the detail or for a negative index.
     */
    private boolean hasNextEpisode(int currentIndex) {
        return comicDetail != null && comicDetail.episodesCount -
                currentIndex > 1 && currentIndex >= 0;
    }

    private boolean hasPreviousEpisode(int currentIndex) {
        return currentIndex - 1 >= 0;
    }

    /**
     * Same rule as hasNextEpisode, applied to the download record's episode count.
     */
    private boolean hasNextDownloadedEpisode(int currentIndex) {
        return downloadInfo != null && downloadInfo.episodeCount -
                currentIndex > 1 && currentIndex >= 0;
    }

    /**
     * Walks forward from startIndex + 1 until an episode with stored pictures is shown. The loop
     * stops after trying the index equal to episodeCount. targetEpisodeIndex changes only when
     * something was found; otherwise the current episode stays on screen.
     */
    private void skipToNextAvailable(int startIndex) {
        // If next episode is not downloaded, skips to next download episode available
        boolean next = false;
        do {
            startIndex++;
            if (loadEpisodeAndPictures(startIndex) != null) {
                next = true;
                break;
            }
        } while (startIndex < downloadInfo.episodeCount);
        if (next) {
            targetEpisodeIndex = startIndex;
        }
    }

    /**
     * Walks backward from startIndex - 1 until a downloaded episode is shown. The loop condition
     * is checked after each try, so the last index tried is 0 when the search starts above it.
     */
    private void skipToPreviousAvailable(int startIndex) {
        // If previous episode is not downloaded, skips to previous download episode available
        boolean next = false;
        do {
            startIndex--;
            if (loadEpisodeAndPictures(startIndex) != null) {
                next = true;
                break;
            }
        } while (startIndex > 0);
        if (next) {
            targetEpisodeIndex = startIndex;
        }
    }

    /**
     * Makes downloadInfo.episodeCount match the online episode count when the detail is loaded;
     * otherwise it uses the last downloaded index that DownloadStorage reports.
     * hasNextDownloadedEpisode and the offline searches rely on this count.
     */
    private void refreshTotalEpisodes() {
        if (downloadInfo != null) {
            if (comicDetail != null) {
                downloadInfo.episodeCount = comicDetail.episodesCount;
            } else {
                downloadInfo.episodeCount = DownloadStorage.getLastEpisodeIndex(
                        comicId2);
            }
        }
    }

    /**
     * Writes a comic history row with the first visible page of the current episode. It needs
     * laid-out items, an episode and either online or download metadata, and the online detail
     * wins when both exist. loadReadPosition reads the page back later.
     */
    private void saveHistory() {
        if (layoutManager.getChildCount() > 0 && (comicDetail != null || downloadInfo !=
                null)) {
            if (currentEpisode2 != null) {
                ComicHistory comicHistory = new ComicHistory();
                if (comicDetail != null) {
                    comicHistory.comicId = comicDetail.id;
                    comicHistory.coverUrl = comicDetail.imgUrl;
                    comicHistory.actorName = comicDetail.author;
                    comicHistory.status = comicDetail.status;
                    comicHistory.comicName = comicDetail.name;
                    comicHistory.episodeCount = comicDetail.episodesCount;
                } else {
                    comicHistory.comicId = downloadInfo.id;
                    comicHistory.coverUrl = downloadInfo.imageUrl;
                    comicHistory.actorName = downloadInfo.author;
                    comicHistory.status = downloadInfo.status;
                    comicHistory.comicName = downloadInfo.name;
                    comicHistory.episodeCount = downloadInfo.episodeCount;
                }
                // The time is stored in seconds, not milliseconds.
                comicHistory.recentDate = System.currentTimeMillis() / 1000;
                int lastReadPosition =
                        layoutManager.findFirstVisibleItemPosition();
                comicHistory.page = lastReadPosition;
                comicHistory.episodeId = currentEpisode2.episodesId;
                comicHistory.episodeIndex = currentEpisode2.index;
                ComicHistoryRoomDataBase roomDataBase =
                        ComicHistoryRoomDataBase.getInstance(getApplicationContext());
                roomDataBase.getComicHistoryDao().insert(comicHistory);
            }
        }
    }

    /**
     * Records that the current episode was read. It writes only when the online detail is known,
     * so offline-only reading leaves no read mark.
     */
    private void saveComicHistory() {
        if (layoutManager.getChildCount() > 0 && comicDetail != null) {
            if (currentEpisode2 != null) {
                EpisodeReadHistory episodeReadHistory = new EpisodeReadHistory();
                episodeReadHistory.cartoonId = comicDetail.id;
                episodeReadHistory.episodeId = currentEpisode2.episodesId;
                ComicHistoryRoomDataBase roomDataBase =
                        ComicHistoryRoomDataBase.getInstance(getApplicationContext());
                roomDataBase.getEpisodeReadHistoryDao().insert(episodeReadHistory);
            }
        }
    }

    /**
     * Accepts only successful detail results for this comic that carry extras. The "read" extra
     * becomes the reload flag, which makes onDetailLoaded request the episode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDetailInfo(RequestResult result) {
        if (AppConstants.COMIC_DETAIL == result.requestType) {
            if ("success".equals(result.status)) {
                ComicDetailResult detailResult = (ComicDetailResult) result;
                if (detailResult.detail != null && comicId2 == detailResult.detail.id) {
                    if (result.extras != null) {
                        boolean read = result.extras.getBoolean("read", false);
                        onDetailLoaded(detailResult.detail, read);
                    }
                }
            }
        }
    }

    /**
     * Handles episode lists. A target list is searched for targetEpisodeIndex, and a current list
     * for episodeIndex. The matched episode is opened through the base class; an empty list, or a
     * target list with no episode, shows the retry footer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEpisode(ChannelContentEvent<ComicDetailEpisodesResult.ComicEpisode> result) {
        if (AppConstants.EPISODE_TARGET_LIST == result.requestType) {
            if (result.items != null && !result.items.isEmpty()) {
                for (ComicDetailEpisodesResult.ComicEpisode detail : result.items) {
                    if (targetEpisodeIndex == detail.index) {
                        currentEpisode2 = detail;
                        break;
                    }
                }
                if (currentEpisode2 != null) {
                    likeButton.setSelected(currentEpisode2.likeStatus);
                    updateEpisodeTitle();
                    openEpisode(comicId2, currentEpisode2, false);
                } else if (pageAdapter != null) {
                    pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_RETRY);
                }
            } else {
                currentEpisode2 = null;
                if (pageAdapter != null) {
                    pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_RETRY);
                }
            }
        } else if (AppConstants.EPISODE_CURRENT_LIST == result.requestType) {
            if (result.items != null && !result.items.isEmpty()) {
                for (ComicDetailEpisodesResult.ComicEpisode detail : result.items) {
                    if (episodeIndex == detail.index) {
                        currentEpisode2 = detail;
                        break;
                    }
                }
                // The current list is expected to hold episodeIndex; currentEpisode2 is read here
                // without a null check.
                likeButton.setSelected(currentEpisode2.likeStatus);
                updateEpisodeTitle();
                openEpisode(comicId2, currentEpisode2, false);
            } else {
                currentEpisode2 = null;
                if (pageAdapter != null) {
                    pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_RETRY);
                }
            }
        }
    }

    /**
     * Network pictures: they are kept and shown with remote URLs. A non-success status turns the
     * footer into a retry button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getPictures(ApiComicPicturesResult result) {
        if ("success".equals(result.status)) {
            picturesResult = result;
            showPictures(picturesResult, false);
        } else {
            if (pageAdapter != null) {
                pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_RETRY);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getPostLikeResult(PostResult result) {
        if (AppConstants.POST_LIKE == result.requestType) {
            if (result.isSuccess()) {
                likeButton.setSelected(true);
                // After a like, the episode list is fetched again with refresh set and a null bus.
                ComicApi.loadEpisodes(true, comicId2, episodeIndex, null);
            }
        } else if (AppConstants.FEEDBACK == result.requestType) {
            if (result.isSuccess()) {
                showToast(this, R.string.feedback_success);
            } else {
                showToast(this, R.string.feedback_failed);
            }
        }
    }

    /**
     * Turns request failures into UI: a toast for likes and feedback, and the retry footer for
     * episode and picture loads. A failed episode request falls back to downloaded episodes when
     * download data exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(RequestError result) {
        if (result.requestType == AppConstants.POST_LIKE) {
            Toast.makeText(this, R.string.like_episode_failed, Toast.LENGTH_SHORT).show();
        } else if (result.requestType == AppConstants.EPISODE_TARGET_LIST) {
            if (downloadInfo != null && result.extras != null) {
                // The "next" extra tells which way the failed request was heading, so the search
                // for a local episode keeps that direction from the failed index.
                if (result.extras.getBoolean("next", false)) {
                    skipToNextAvailable(targetEpisodeIndex);
                } else {
                    skipToPreviousAvailable(targetEpisodeIndex);
                }
            } else if (pageAdapter != null) {
                pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_RETRY);
            }
        } else if (result.requestType == AppConstants.PICTURES) {
            if (pageAdapter != null) {
                pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_RETRY);
            }
        } else if (result.requestType == AppConstants.FEEDBACK) {
            showToast(this, R.string.feedback_failed);
        }
    }

    /**
     * After a cancelled payment, a downloaded copy of the current episode is used if one exists;
     * otherwise the episode list is preloaded from the network. Both paths read comicDetail.id.
     */
    @Override
    protected void onPayCanceled() {
        super.onPayCanceled();
        pageAdapter.setFooterType(PageAdapter.FOOTER_TYPE_LOADING);
        ApiComicPicturesResult apiComicPicturesResult = loadEpisodeAndPictures(episodeIndex);
        if (apiComicPicturesResult != null) {
            isLoggedIn();
            episodeId = currentEpisode2.episodesId;
            episodeIndex = currentEpisode2.index;
            targetEpisodeIndex = episodeIndex;
            updateNavigationState();
            updatePreviousState();
            loadReadPosition(comicDetail.id, targetEpisodeIndex);
            // The pictures are shown again after loadReadPosition so the scroll uses this
            // episode's saved page.
            showPictures(apiComicPicturesResult, true);
        } else {
            ComicApi.loadEpisodesPreload(false, comicDetail.id, episodeIndex, eventBus);
        }
    }

    @Override
    protected void onNetworkChanged() {
        super.onNetworkChanged();
        if (comicDetail == null) {
            ComicApi.loadComicReadDetail(comicId2, false, AppConstants.COMIC_DETAIL, eventBus);
        }
    }

    /**
     * Holder for the downloading footer view.
     */
    private static class ExtraViewHolder extends BaseHolder {

        DownloadingView contentView;

        ExtraViewHolder(View view) {
            super(view);
            contentView = (DownloadingView) view;
        }

    }

    /**
     * Holder for one page; the error badge and page-number text start hidden and stay hidden
     * during binding.
     */
    private static class PictureViewHolder extends BaseHolder {

        ReadComicItemView pageItemView;
        SimpleDraweeView pictureView;
        TextView pageNumberView;
        SimpleDraweeView thumbView;
        ImageView badgeView;

        PictureViewHolder(View view) {
            super(view);
            pageItemView = (ReadComicItemView) view;
            pictureView = pageItemView.comicImage;
            badgeView = pageItemView.errorImage;
            badgeView.setVisibility(View.GONE);
            pageNumberView = pageItemView.errorText;
            pageNumberView.setVisibility(View.GONE);
            thumbView = pageItemView.bottomWaterMark;
        }

    }

    /**
     * List of page pictures plus an optional footer row. The footer type is also the view type:
     * FOOTER_TYPE_NORMAL means a page and no footer, and any other type adds one footer row after
     * the last page.
     */
    private class PageAdapter extends RecyclerView.Adapter {

        /**
         * Page pictures keyed by zero-based position. The map is rebuilt for each episode.
         */
        private ConcurrentHashMap<Integer, ApiComicPicturesResult.ApiPictureResult> pictures;
        /**
         * Per-page layout params, ResizeOptions and loading drawables; all three arrays are
         * indexed by page position and sized to the episode.
         */
        private RecyclerView.LayoutParams[] layoutParams;
        private ResizeOptions[] resizeOptions;
        private Context context;
        private int footerType = FOOTER_TYPE_NORMAL;
        private LoadingDrawable[] loadingDrawables;
        private int screenWidth;
        private boolean useLocalFile;
        private int pageCount;

        private static final int FOOTER_TYPE_NORMAL = 0;
        private static final int FOOTER_TYPE_LOADING = 1;
        private static final int FOOTER_TYPE_RETRY = 2;
        private static final int FOOTER_TYPE_DOWNLOADING = 3;

        PageAdapter(Context context) {
            this.context = context;
            this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is a page unless a footer is active and the position equals
            // pageCount. With 5 pages and the loading footer, position 5 is the spinner. Before
            // any pictures load, pageCount is 0, so the only item is the footer.
            return footerType == FOOTER_TYPE_NORMAL ? FOOTER_TYPE_NORMAL : position == pageCount ?
                    footerType : FOOTER_TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            // The footer adds one item. A normal footer with no pictures gives an empty list.
            return footerType == FOOTER_TYPE_NORMAL ? pageCount : pageCount + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BaseHolder baseHolder = (BaseHolder) holder;
            bindPicture(baseHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Creates the view for a page or for one of the three footer kinds. An unknown view type
         * returns null.
         */
        public BaseHolder createHolder(ViewGroup parent, int viewType) {
            BaseHolder holder = null;
            switch (viewType) {
                case FOOTER_TYPE_NORMAL:
                    ReadComicItemView text = new ReadComicItemView(context);
                    holder = new PictureViewHolder(text);
                    break;
                case FOOTER_TYPE_LOADING:
                    LoadingView v = new LoadingView(context);
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // The spinner footer fills a whole screen, so it shows centred on an empty
                    // list.
                    v.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels, dm.heightPixels));
                    holder = new LoadingViewHolder(v);
                    break;
                case FOOTER_TYPE_RETRY:
                    View view = LayoutInflater.from(context).inflate(R.layout
                            .loading_read_error_view, parent, false);
                    View errorTxt = view.findViewById(R.id.text_error_view);
                    View errorImg = view.findViewById(R.id.icon_error_view);
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Returning false leaves the touch unconsumed, so taps still reach the
                            // retry click listeners after the menu toggles.
                            readView.toggleMenu();
                            return false;
                        }
                    });
                    errorTxt.setOnClickListener(retryClickListener);
                    errorImg.setOnClickListener(retryClickListener);
                    holder = new HeaderHolder(view);
                    break;
                case FOOTER_TYPE_DOWNLOADING:
                    DownloadingView extraView = new DownloadingView(context);
                    holder = new ExtraViewHolder(extraView);
                    break;
                default:
                    break;
            }
            return holder;
        }

        /**
         * Any change rebuilds the whole list, since it adds, removes or swaps the last row.
         */
        void setFooterType(int footerType) {
            this.footerType = footerType;
            notifyDataSetChanged();
        }

        /**
         * Replaces the activity's nextClickListener field with the given listener.
         */
        void setNextClickListener(View.OnClickListener listener) {
            nextClickListener = listener;
        }

        /**
         * Loads an episode's pages. It resets the footer to normal, records whether image URLs are
         * local paths and creates one loading drawable per page. Page one's URL is stored for the
         * first-picture timing. An empty or missing picture array shows the retry footer instead.
         */
        void setPictures(ApiComicPicturesResult result, boolean useLocalFile) {
            ApiComicPicturesResult.ApiPictureResult[] p = result.pictures;
            if (p != null && p.length > 0) {
                pictures = new ConcurrentHashMap<>(p.length);
                for (int i = 0, length = p.length; i < length; i++) {
                    pictures.put(i, p[i]);
                }
                this.pageCount = p.length;
                footerType = FOOTER_TYPE_NORMAL;
                this.useLocalFile = useLocalFile;
                this.loadingDrawables = new LoadingDrawable[p.length];
                for (int i = 0, l = loadingDrawables.length; i < l; i++) {
                    loadingDrawables[i] = new LoadingDrawable(context);
                }
                firstPicUrl = p[0].imageUrl;
            } else {
                footerType = FOOTER_TYPE_RETRY;
            }
            notifyDataSetChanged();
        }

        /**
         * Turns page heights into fixed-size layout params and matching Fresco ResizeOptions, so
         * each image is decoded at its on-screen size. It also gives each loading drawable the
         * height of its page.
         */
        void setPageSizes(int[] pageSizes) {
            RecyclerView.LayoutParams[] params = new RecyclerView.LayoutParams[pageSizes.length];
            for (int i = 0, length = params.length; i < length; i++) {
                params[i] = new RecyclerView.LayoutParams(screenWidth, pageSizes[i]);
            }
            this.layoutParams = params;
            ResizeOptions[] resizeOptions = new ResizeOptions[pageSizes.length];
            for (int i = 0, length = resizeOptions.length; i < length; i++) {
                resizeOptions[i] = new ResizeOptions(screenWidth, pageSizes[i]);
            }
            this.resizeOptions = resizeOptions;
            // Guards the case where setPictures found no pictures and never created the drawables.
            if (loadingDrawables != null) {
                for (int i = 0, l = loadingDrawables.length; i < l; i++) {
                    loadingDrawables[i].setHeight(pageSizes[i]);
                }
            }
        }

        /**
         * Binds only page rows; footers need no binding. Each page gets its fixed size and a
         * Fresco request through imageRequestListener. A loading drawable labelled with the page
         * number is set as the progress image.
         */
        public void bindPicture(BaseHolder baseHolder, int position) {
            switch (getItemViewType(position)) {
                case FOOTER_TYPE_NORMAL:
                    if (pictures != null) {
                        PictureViewHolder holder = (PictureViewHolder) baseHolder;
                        ApiComicPicturesResult.ApiPictureResult result = pictures.get(position);
                        if (result != null) {
                            holder.pageItemView.setLayoutParams(layoutParams[position]);
                            holder.badgeView.setVisibility(View.GONE);
                            holder.pageNumberView.setVisibility(View.GONE);
                            holder.pictureView.setVisibility(View.VISIBLE);
                            ImageRequestBuilder imageRequestBuilder =
                                    ImageRequestBuilder.newBuilderWithSource(useLocalFile ?
                                            Uri.parse("file://" + result.imageUrl) : Uri.parse
                                            (result.imageUrl))
                                            .setResizeOptions(resizeOptions[position]);
                            imageRequestBuilder.setRequestListener(imageRequestListener);
                            PipelineDraweeControllerBuilder builder =
                                    Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(
                                                    imageRequestBuilder.build());
                            // Passing the old controller lets Fresco reuse it when the holder is
                            // recycled.
                            builder.setOldController(holder.pictureView.getController());
                            holder.pictureView.setController(builder.build());
                            holder.pageItemView.setTag(result.filePath);
                            GenericDraweeHierarchy genericDraweeHierarchy =
                                    holder.pictureView.getHierarchy();
                            if (genericDraweeHierarchy == null) {
                                genericDraweeHierarchy = GenericDraweeHierarchyBuilder
                                        .newInstance(context.getResources())
                                        .build();
                            }
                            // Labels are one-based: position 0 shows "1".
                            loadingDrawables[position].setLabel(position + 1);
                            genericDraweeHierarchy.setProgressBarImage(loadingDrawables[position]);
                            holder.pictureView.setHierarchy(genericDraweeHierarchy);
                        } else {
                            // With no picture for this position, an empty URI is set on the image.
                            holder.pictureView.setImageURI("");
                        }
                        holder.pageItemView.requestRemeasure();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Progress image for one page: the page number sits in the middle of the page with a ring
     * around it. The ring's arc grows with the drawable level that Fresco sets from 0 to 10000.
     */
    private static class LoadingDrawable extends Drawable {

        private final Paint ringPaint;
        private final Paint ringBgPaint;
        private final Paint textPaint;
        private final Path arcPath;
        private final Rect arcRect;
        private final Rect textBounds;
        private String label;
        /**
         * Ring radius in pixels from resources. viewWidth is the screen width and height is the
         * page height; together they place the ring at the page centre.
         */
        private int radius;
        private int viewWidth;
        private int height;
        private int progress = 0;

        LoadingDrawable(Context context) {
            ringBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arcPath = new Path();
            arcRect = new Rect();
            textBounds = new Rect();
            radius = (int) context.getResources().getDimension(R.dimen.loading_stroke_radius);
            ringBgPaint.setColor(context.getResources().getColor(R.color.loading_bg_color));
            ringBgPaint.setStrokeWidth(context.getResources().getDimension(R.dimen
                    .loading_stroke_width));
            ringBgPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(context.getResources().getColor(R.color.loading_color));
            ringPaint.setStrokeWidth(context.getResources().getDimension(R.dimen
                    .loading_stroke_width));
            ringPaint.setStyle(Paint.Style.STROKE);
            textPaint.setTextSize(context.getResources().getDimension(R.dimen.text_normal_size));
            textPaint.setColor(context.getResources().getColor(R.color.green));
            textPaint.setTextAlign(Paint.Align.LEFT);
            viewWidth = context.getResources().getDisplayMetrics().widthPixels;
        }

        void setHeight(int height) {
            this.height = height;
        }

        void setLabel(int pageNum) {
            this.label = String.valueOf(pageNum);
            invalidateSelf();
        }

        /**
         * Stores the level as progress and redraws. Returning true reports that the drawable
         * changed.
         */
        @Override
        protected boolean onLevelChange(int level) {
            progress = level;
            invalidateSelf();
            return true;
        }

        /**
         * Draws the background ring, the centred label and a progress arc that starts at the top
         * (-90 degrees). Levels above 10000 only close the path and paint nothing.
         */
        @Override
        public void draw(@NonNull Canvas canvas) {
            if (progress > 10000) {
                arcPath.close();
            } else {
                textPaint.getTextBounds(label, 0, label.length(), textBounds);
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // Vertical centring uses the text bounds and font metrics, so the baseline sits
                // about half the text height below the page's midline.
                int middleOffset = ((int) (textBounds.bottom - fm.bottom + fm.top)) >> 1;
                int baseline = (int) (middleOffset - fm.top);
                int textWidth = (int) textPaint.measureText(label);
                int centerX = viewWidth >> 1;
                int centerY = height >> 1;
                int middleTopOffset = height >> 1;
                middleTopOffset -= textBounds.bottom >> 1;
                int y = baseline + middleTopOffset;
                canvas.drawCircle(centerX, centerY, radius, ringBgPaint);
                canvas.drawText(label, centerX - (textWidth >> 1), y, textPaint);
                arcPath.reset();
                arcRect.left = centerX - radius;
                arcRect.right = arcRect.left + (radius << 1);
                arcRect.top = centerY - radius;
                arcRect.bottom = arcRect.top + (radius << 1);
                RectF arcF = new RectF(arcRect);
                // Sweep angle is 0.036 degrees per level unit: level 5000 gives 180 degrees and
                // level 10000 a full 360-degree ring.
                arcPath.addArc(arcF, -90, 0.036f * progress);
                canvas.drawPath(arcPath, ringPaint);
            }
        }

        /**
         * Alpha and colour filters are ignored; the paints keep their resource colours.
         */
        @Override
        public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        /**
         * Reported as translucent because only the ring and text are painted, so the page behind
         * shows through.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

    }

}
