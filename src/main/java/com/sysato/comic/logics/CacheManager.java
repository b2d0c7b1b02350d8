/*
 * Keeps comic data cached in two ways: in memory for the running process, and as JSON strings in
 * preferences so it survives restarts. Episode lists sit in two concurrent maps that share a key:
 * one holds the list and the other holds the time it was stored, so entries expire after an hour.
 * Detail results sit in SparseArrays that are read and written only under one shared lock. Channel
 * tabs and category lists are written to JSON by their save methods and rebuilt by the matching
 * load methods, so the field names in each pair must stay the same.
 */
package com.sysato.comic.logics;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sysato.comic.models.CategoryResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.channel.ChannelSubTagResult;
import com.bravovio.util.PreferenceUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manager cache memory.
 */
public class CacheManager {

    /**
     * Guards both SparseArrays, which are not thread-safe, while the episode maps rely on
     * ConcurrentHashMap instead.
     */
    private static final Object lock = new Object();

    // --- in memory cache ---
    private static final ConcurrentHashMap<String, ArrayList<ComicDetailEpisodesResult.ComicEpisode>> episodesByKey = new ConcurrentHashMap<String, ArrayList<ComicDetailEpisodesResult.ComicEpisode>>();
    /**
     * Seconds since the epoch at which each key's episode list was stored; getCachedEpisodes
     * compares against it to expire entries.
     */
    private static final ConcurrentHashMap<String, Long> timestampsByKey = new ConcurrentHashMap<String, Long>();

    /**
     * Detail results keyed by comic id; every access goes through lock.
     */
    private static SparseArray<ComicDetailResult> detailCache = new SparseArray();
    private static SparseArray<ArrayList<ComicDetailEpisodesResult.ComicEpisode>> episodesCache = new SparseArray();

    /**
     * Returns the stored list only while it is under an hour old by its timestamp; returns null
     * for an unknown, expired or cleared key. Expired entries are not removed here, only skipped.
     */
    public static ArrayList<ComicDetailEpisodesResult.ComicEpisode> getCachedEpisodes(String key) {
        ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes = null;

        if (!timestampsByKey.isEmpty()) {
            Long value = timestampsByKey.get(key);
            if (value != null) {
                long ts = value.longValue();
                // Compares whole seconds: an entry stored at 1000 is returned at 4599 (difference
                // 3599) and not at 4600 (difference 3600).
                if (System.currentTimeMillis() / 1000 - ts < 3600) { // valid to 1h
                    episodes = episodesByKey.get(key);
                }
            }
        }

        return episodes;
    }

    /**
     * A null or empty list is not stored, so any earlier entry for the key stays as it was; a
     * non-empty list resets the key's one-hour window.
     */
    public static void cacheEpisodes(String key, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
        if (episodes != null && !episodes.isEmpty()) {
            timestampsByKey.put(key, Long.valueOf(System.currentTimeMillis() / 1000));
            episodesByKey.put(key, episodes);
        }
    }

    /**
     * Only the lists are dropped and their timestamps remain, but getCachedEpisodes still returns
     * null because the list lookup finds nothing.
     */
    public static void clearEpisodeCache() {
        episodesByKey.clear();
    }

    /**
     * Matches keys by substring of the decimal id, so id 12 removes keys containing "12", "120" or
     * "312" alike.
     */
    public static void removeEpisodesContaining(int id) {
        String sId = Integer.toString(id);

        // keySet() is called through AbstractMap, not ConcurrentHashMap
        for (String key : ((AbstractMap<String, ArrayList<ComicDetailEpisodesResult.ComicEpisode>>) episodesByKey).keySet()) {
            if (key.contains(sId)) {
                // Removing while iterating is allowed because ConcurrentHashMap's key-set iterator
                // is weakly consistent and never throws ConcurrentModificationException.
                episodesByKey.remove(key);
                timestampsByKey.remove(key);
            }
        }
    }

    public static ComicDetailResult getCachedDetail(int id) {
        synchronized (lock) {
            return detailCache.get(id);
        }
    }

    public static void cacheDetail(int id, ComicDetailResult detail) {
        synchronized (lock) {
            detailCache.put(id, detail);
        }
    }

    /**
     * Clears both arrays within one lock hold, so no reader sees one cleared and the other not.
     */
    public static void clearDetailCaches() {
        synchronized (lock) {
            detailCache.clear();
            episodesCache.clear();
        }
    }

    /**
     * Stores only each tab's id and name, as a JSON array under the page id turned into a string
     * (page 5 uses key "5"). A null or empty array writes nothing and keeps what was saved before.
     */
    public static void saveChannelTabs(Context cxt, int channelPageId, ChannelSubTagResult.ChannelTabItem[] data) {
        try {
            if (data != null && data.length > 0) {
                JSONArray jSubCats = new JSONArray();
                for (ChannelSubTagResult.ChannelTabItem item : data) {
                    JSONObject jSubCat = new JSONObject();
                    jSubCat.put("id", item.id);
                    jSubCat.put("name", item.name);

                    jSubCats.put(jSubCat);
                }

                PreferenceUtils.putString(cxt, String.valueOf(channelPageId), jSubCats.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed. A field missing from an
     * element comes back as 0 for id and "" for name through optInt/optString.
     */
    public static ChannelSubTagResult.ChannelTabItem[] loadChannelTabs(Context cxt, int channelPageId) {
        try {
            String str = PreferenceUtils.getString(cxt, String.valueOf(channelPageId), null);
            if (!TextUtils.isEmpty(str)) {
                JSONArray jSubCats = new JSONArray(str);
                ChannelSubTagResult.ChannelTabItem[] result = new ChannelSubTagResult.ChannelTabItem[jSubCats.length()];

                final int size = jSubCats.length();
                JSONObject jSubCat = null;
                ChannelSubTagResult.ChannelTabItem item = null;
                for (int i = 0; i < size; i++) {
                    // getJSONObject throws when an element is not an object; the catch below then
                    // makes the whole call return null.
                    jSubCat = jSubCats.getJSONObject(i);

                    item = new ChannelSubTagResult.ChannelTabItem();
                    item.id = jSubCat.optInt("id");
                    item.name = jSubCat.optString("name");

                    result[i] = item;
                }

                return result;
            }
        }  catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null entries are skipped, and a null or empty list writes nothing, keeping the earlier
     * value. The JSON keys here must match those read back in loadCategoryList.
     */
    public static void saveCategoryList(Context cxt, String key, ArrayList<CategoryResult.CategoryItem> data) {
        try {
            if (data != null && data.size() > 0) {
                JSONArray jomics = new JSONArray();
                for (CategoryResult.CategoryItem item : data) {
                    if (item == null) {
                        continue;
                    }

                    JSONObject jomic = new JSONObject();
                    jomic.put("id", item.id);
                    jomic.put("type", item.type);
                    jomic.put("title", item.title);
                    jomic.put("author", item.author);
                    jomic.put("img_url", item.imgUrl);
                    jomic.put("like_count", item.likeCount);
                    jomic.put("watch_count", item.watchCount);
                    jomic.put("update_time", item.updateTime);
                    jomic.put("status", item.status);
                    jomic.put("episodes_count", item.episodesCount);
                    jomic.put("cover_top_left_icon_url", item.coverTopLeftIconUrl);
                    jomic.put("title_icon_url", item.titleIconUrl);
                    jomic.put("reward_rice", item.rewardRice);
                    jomic.put("superscript_image", item.superscriptImage);
                    jomic.put("update_prompt_str", item.updatePromptStr);
                    jomics.put(jomic);
                }

                PreferenceUtils.putString(cxt, key, jomics.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: when nothing is stored or the JSON fails to parse, the result is an
     * empty list.
     */
    public static ArrayList<CategoryResult.CategoryItem> loadCategoryList(Context cxt, String key) {
        ArrayList<CategoryResult.CategoryItem> result = new ArrayList();
        try {
            String str = PreferenceUtils.getString(cxt, key, null);
            if (!TextUtils.isEmpty(str)) {
                JSONArray jomics = new JSONArray(str);

                final int count = jomics.length();
                JSONObject jomic = null;
                CategoryResult.CategoryItem item = null;
                for (int i = 0; i < count; i++) {
                    item = new CategoryResult.CategoryItem();

                    // optJSONObject returns null for an element that is not an object, so the
                    // optInt call below would then throw.
                    jomic = jomics.optJSONObject(i);
                    item.id = jomic.optInt("id");
                    item.type = jomic.optInt("type");
                    item.title = jomic.optString("title");
                    item.author = jomic.optString("author");
                    item.imgUrl = jomic.optString("img_url");
                    item.likeCount = jomic.optInt("like_count");
                    item.watchCount = jomic.optInt("watch_count");
                    item.updateTime = jomic.optInt("update_time");
                    item.status = jomic.optInt("status");
                    item.episodesCount = jomic.optInt("episodes_count");
                    item.coverTopLeftIconUrl = jomic.optString("cover_top_left_icon_url");
                    item.titleIconUrl = jomic.optString("title_icon_url");
                    item.rewardRice = jomic.optInt("reward_rice");
                    item.superscriptImage = jomic.optString("superscript_image");
                    item.updatePromptStr = jomic.optString("update_prompt_str");

                    result.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the preference key for a category's list, e.g. id 7 gives "category_list_7", for use
     * with saveCategoryList and loadCategoryList.
     */
    public static String categoryListKey(int id) {
        return "category_list_" + id;
    }
}
