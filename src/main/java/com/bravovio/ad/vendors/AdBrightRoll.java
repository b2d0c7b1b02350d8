/*
 * Registers a factory under vendor key 24 that, for ad type 3 only, builds a vendor whose view is
 * a QxunAdView. The view is configured from a comma-separated command string and a Bundle of
 * extras. The command gives, in order, the skip time, a media-caching flag, a page URL and a
 * forced skip time. Any field past the end of the string keeps its default. The constructor
 * configures and prepares the view at once, so a caller only needs start(), which forwards to the
 * view when adView holds a QxunAdView.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bravovio.ad.AdCallback;
import com.bravovio.ad.AdFactory;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.adqxun.QxunAdView;
import com.bravovio.ad.annotations.SupportPreCinema;

@SupportPreCinema
public class AdBrightRoll extends AdVendor {
    static {
        // Runs when the class is first initialized, so AdRegistry can reach this factory only
        // after something loads the class.
        AdRegistry.register(AdRegistry.getKey(24), new BrightRollFactory());
    }

    AdBrightRoll(String cmd, Bundle bundle, Activity activity, AdCallback callback) {
        super(24, callback);
        // Example: "5,true,page" gives skipTime 5, cacheMediaFile true and pageUrl "page", while
        // forceSkipTime stays -1.
        String[] segments = cmd.split(",");
        int skipTime = -1;
        if (segments.length >= 1) {
            skipTime = parseIntOrDefault(segments[0], -1);
        }
        boolean cacheMediaFile = false;
        if (segments.length >= 2) {
            cacheMediaFile = parseBooleanOrDefault(segments[1], false);
        }
        String pageUrl = "";
        if (segments.length >= 3) {
            pageUrl = segments[2];
        }

        int forceSkipTime = -1;
        if (segments.length >= 4) {
            forceSkipTime = parseIntOrDefault(segments[3], -1);
        }

        // Missing keys fall back to the defaults given here. When skipString is null,
        // setSkipString is not called below.
        int videoId = getBundleInt(bundle, "video_id", -1);
        boolean autoShow = getBundleBoolean(bundle, "auto_show", true);
        String skipString = getBundleString(bundle, "skip_string");
        boolean alwaysShowSkipButton = getBundleBoolean(bundle, "can_skip", false);
        int skipTextNormalSize = getBundleInt(bundle, "skip_text_normal_size", -1);
        int skipTextSmallSize = getBundleInt(bundle, "skip_text_small_size", -1);

        QxunAdView qxunAdView = new QxunAdView(activity, adId, skipTextNormalSize, skipTextSmallSize);
        qxunAdView.setAdUrl(pageUrl);
        qxunAdView.setSkipInterval(skipTime);
        qxunAdView.setAdListener(callback);
        qxunAdView.setVideoId(videoId);
        qxunAdView.setForceSkipInterval(forceSkipTime);
        qxunAdView.setAutoShow(autoShow);
        qxunAdView.setCacheMediaFile(cacheMediaFile);
        if (skipString != null) {
            qxunAdView.setSkipString(skipString);
        }
        if (alwaysShowSkipButton) {
            qxunAdView.enableSkip();
        }
        // Every setter runs before prepare(), so preparation sees the URL, the intervals and the
        // flags.
        qxunAdView.prepare();
        qxunAdView.setVastVendor("brightroll");
        adView = qxunAdView;
    }

    /**
     * Returns the parsed value, or defVal for null or non-numeric text. For example, "abc" with
     * default -1 gives -1.
     */
    private static int parseIntOrDefault(String raw, int defVal) {
        if (raw != null) {
            try {
                defVal = Integer.parseInt(raw);
            } catch (NumberFormatException e) {
            }
        }
        return defVal;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; any other text, null
     * included, gives false (for example, "yes" gives false).
     */
    private static boolean parseBooleanOrDefault(String raw, boolean defVal) {
        try {
            defVal = Boolean.parseBoolean(raw);
        } catch (NumberFormatException e) {
        }
        return defVal;
    }

    @Override
    public void start() {
        if (adView instanceof QxunAdView) {
            ((QxunAdView) adView).start();
        }
    }

    private static class BrightRollFactory extends AdFactory {

        @Override
        public AdVendor create(int adType, String cmd, Bundle bundle, Activity activity, ViewGroup adContainer, AdCallback callback) {
            // Any type other than 3 gets null, so this factory creates no vendor for it.
            if (adType == 3) {
                return new AdBrightRoll(cmd, bundle, activity, callback);
            }
            return null;
        }
    }
}
