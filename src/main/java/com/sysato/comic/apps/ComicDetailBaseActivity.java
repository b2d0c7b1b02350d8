/*
 * Decides how a tapped comic episode is opened: free or already-downloaded episodes need no login
 * or payment, logged-in users get a pay dialog, and logged-out users are sent to login first.
 * Activity results from the pay dialog and the login screens drive reloads through ComicApi, whose
 * responses come back on the activity's eventBus. When login is started with checkComic set, the
 * episode waits in pendingEpisodes. A later detail-check response for the same comicId takes it
 * off the queue and loads its episodes. The shared comicId and pendingEpisodes are reset to -1 and
 * empty when the activity finishes or is destroyed.
 */
package com.sysato.comic.apps;

import android.content.Intent;

import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.UserSession;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ComicDetailBaseActivity extends BaseActivity {
    /**
     * Set by openEpisode on the login/payment path and by onDetailLoaded. It is read by every
     * activity-result reload and matched against incoming detail responses; it is -1 after finish
     * or onDestroy.
     */
    protected int comicId;

    private ComicDetailEpisodesResult.ComicEpisode currentEpisode;
    /**
     * FIFO of episodes waiting for login to complete: offered in openEpisode, consumed by
     * getDetailInfo and dropPendingEpisode.
     */
    private final ConcurrentLinkedQueue<ComicDetailEpisodesResult.ComicEpisode> pendingEpisodes = new ConcurrentLinkedQueue<>();

    /**
     * True when fee is 0 or feeStatus is set. Such episodes skip both payment and login.
     */
    private boolean onEpisodeClick(ComicDetailEpisodesResult.ComicEpisode episode){
        return episode.fee == 0 || episode.feeStatus;
    }

    /**
     * Counts only when a stored result exists and its pictures array is non-null and non-empty.
     */
    private boolean isDownloaded(ComicDetailEpisodesResult.ComicEpisode episode) {
        final ApiComicPicturesResult result = DownloadStorage.queryPictures(this, comicId, episode.index);
        return result != null && result.pictures != null && result.pictures.length > 0;
    }

    private void openPayDialog(ComicDetailEpisodesResult.ComicEpisode episode) {
        final Intent payIntent = new Intent();
        payIntent.setClass(this, PayDialogActivity.class);
        payIntent.putExtra("episode_index", episode.index);
        payIntent.putExtra("episode_title", episode.title);
        payIntent.putExtra("episode_pay_amount", episode.fee);
        payIntent.putExtra("episode_pay_support_ad", episode.supportAdUnlock);
        payIntent.putExtra("episode_id", episode.episodesId);
        payIntent.putExtra("cartoon_id", comicId);
        // Request code 2 is matched in onActivityResult to handle the payment outcome.
        startActivityForResult(payIntent, 2);
    }

    private boolean isLoggedIn(){
        return UserSession.isLoggedIn();
    }

    protected void openEpisode(int comicId, ComicDetailEpisodesResult.ComicEpisode episode, boolean checkComic) {
        currentEpisode = episode;
        // An episode that is free or has stored pictures needs neither login nor payment, so the
        // method returns without updating comicId.
        if (onEpisodeClick(episode) || isDownloaded(episode)) {
            dropPendingEpisode(episode);
            return;
        }

        // Stored only on the paid path, because the activity results and the detail-check response
        // that follow all read comicId.
        this.comicId = comicId;

        if (isLoggedIn()) {
            openPayDialog(episode);
        } else {
            if (checkComic) {
                // Queued before login starts so the detail-check response after a successful login
                // can resume this episode.
                pendingEpisodes.offer(episode);
                openLoginForResult();
            } else {
                openLoginWithAnimation();
            }
        }
    }

    protected void onDetailLoaded(ComicDetailResult.ComicDetail comic, boolean incremental) {
        comicId = comic.id;
    }

    protected void dropPendingEpisode(ComicDetailEpisodesResult.ComicEpisode episode) {
        // Polls the queue head whatever episode is passed; on an empty queue poll returns null and
        // nothing changes.
        pendingEpisodes.poll();
    }

    @Override
    public void finish() {
        super.finish();
        pendingEpisodes.clear();
        comicId = -1;
        currentEpisode = null;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDetailInfo(ComicDetailResult comicDetailInfo) {
        // Only detail-check responses are handled, and only when they succeed for the comic
        // currently stored in comicId. A response for another comic therefore leaves the queue
        // untouched.
        if (AppConstants.DETAIL_CHECK_REQUEST == comicDetailInfo.requestType) {
            if ("success".equals(comicDetailInfo.status) && comicDetailInfo.detail != null && comicId == comicDetailInfo.detail.id) {
                onDetailLoaded(comicDetailInfo.detail, false);

                // At most one pending episode is resumed per response, oldest first.
                ComicDetailEpisodesResult.ComicEpisode episode = pendingEpisodes.poll();
                if (episode != null) {
                    ComicApi.loadEpisodes(true, comicId, episode.index, eventBus);
                }
            }
        }
    }
    protected void onPayCanceled() {}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (2 == requestCode) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A missing extra yields -1, and that value is still passed to loadEpisodes.
                    final int episodeIndex = data.getIntExtra("episode_index", -1);
                    ComicApi.loadEpisodes(true, comicId, episodeIndex, eventBus); // reloading
                }
            } else if (resultCode == RESULT_CANCELED) {
                onPayCanceled();
            }
        } else if (0 == requestCode) {
            if (RESULT_OK == resultCode) {
                // Result for request code 0: a success reloads the comic detail as a detail-check
                // request, whose response arrives in getDetailInfo.
                ComicApi.loadComicDetail(comicId, true, AppConstants.DETAIL_CHECK_REQUEST, eventBus);
            }
        } else if (1 == requestCode) {
            if (RESULT_OK == resultCode) {
                // Result for request code 1: a success reloads reading detail as a read-check
                // request.
                ComicApi.loadComicReadDetail(comicId, true, AppConstants.READ_CHECK_REQUEST, eventBus);
            } else {
                // Only result code 1012 is treated as a payment cancel here; any other non-OK code
                // is ignored.
                if(1012 == resultCode ) onPayCanceled();
            }
        }

        // The superclass sees every result after the request codes above have been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pendingEpisodes.clear();
        comicId = -1;
        currentEpisode = null;
    }
}
