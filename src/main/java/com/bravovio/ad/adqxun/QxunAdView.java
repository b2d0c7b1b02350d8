/*
 * View of a pre-roll ad that takes its page URL, VAST vendor, skip texts and sizes, and timing
 * settings through setters before start(). start() shows nothing: it posts onAdFailed with code 0
 * for this view's adId to the listener on the main looper.
 */
package com.bravovio.ad.adqxun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bravovio.ad.AdCallback;

/**
 * The view of a VAST video pre-roll: it holds the page URL and the skip and show settings. This
 * build carries no VAST player, so start() answers as an ad server with no fill: onAdFailed,
 * posted on the main looper.
 */
@SuppressLint("ViewConstructor")
public class QxunAdView extends FrameLayout {
    private final int adId;
    private final int skipTextNormalSize;
    private final int skipTextSmallSize;
    private String adUrl;
    private String vastVendor;
    private String skipString;
    /**
     * The id and both skip intervals default to -1; autoShow starts true and the other flags start
     * false.
     */
    private int videoId = -1;
    private int skipInterval = -1;
    private int forceSkipInterval = -1;
    private boolean autoShow = true;
    private boolean cacheMediaFile;
    private boolean skipEnabled;
    private AdCallback adListener;

    public QxunAdView(Activity activity, int adId, int skipTextNormalSize, int skipTextSmallSize) {
        super(activity);
        this.adId = adId;
        this.skipTextNormalSize = skipTextNormalSize;
        this.skipTextSmallSize = skipTextSmallSize;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public void setVastVendor(String vastVendor) {
        this.vastVendor = vastVendor;
    }

    public void setSkipString(String skipString) {
        this.skipString = skipString;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public void setSkipInterval(int skipInterval) {
        this.skipInterval = skipInterval;
    }

    public void setForceSkipInterval(int forceSkipInterval) {
        this.forceSkipInterval = forceSkipInterval;
    }

    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public void setCacheMediaFile(boolean cacheMediaFile) {
        this.cacheMediaFile = cacheMediaFile;
    }

    public void enableSkip() {
        skipEnabled = true;
    }

    /**
     * A listener set after start() still gets the failure, because it is read only when the posted
     * task runs.
     */
    public void setAdListener(AdCallback adListener) {
        this.adListener = adListener;
    }

    /**
     * Nothing to fetch ahead without a player.
     */
    public void prepare() {
    }

    public void start() {
        // Posting keeps the report out of the start() call itself, so the caller never receives
        // onAdFailed before start returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no listener, the failure goes unreported.
                if (adListener != null) {
                    adListener.onAdFailed(adId, 0);
                }
            }
        });
    }
}
