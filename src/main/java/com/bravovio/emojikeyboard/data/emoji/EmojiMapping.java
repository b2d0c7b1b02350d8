/*
 * Turns drawable-id-to-text tables into emoji sets and records every emoji in the shared emojiMap
 * lookup.
 */
package com.bravovio.emojikeyboard.data.emoji;

import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 表情文字与图标的对应关系
 */
public class EmojiMapping {

    /**
     * "[text]" -> icon url (the drawable id in decimal) of every emoji in the sets created so far.
     * EmojiSpanWatcher looks typed tags up here.
     */
    public static Map<String, String> emojiMap = new HashMap<>();

    /**
     * Builds one emoji set from a drawable id -> text map. Each emoji's content is its text in
     * brackets, the form that is typed into the editor. Returns null for an empty map.
     */
    public static EmoticonSetEntity createEmoticonSet(String setName, HashMap<Integer, String> emojiTexts) {
        if (emojiTexts == null || emojiTexts.isEmpty()) {
            return null;
        }
        EmoticonSetEntity entity = new EmoticonSetEntity();
        entity.name = setName;
        // Example: entry 2131230800 -> "smile" gives iconUri "2131230800" and content "[smile]". A
        // text already in emojiMap from an earlier set is overwritten by this one.
        for (Map.Entry<Integer, String> entry : emojiTexts.entrySet()) {
            EmojiModel emoji = new EmojiModel();
            emoji.iconUri = String.valueOf(entry.getKey());
            emoji.content = "[" + entry.getValue() + "]";
            entity.emojiModels.add(emoji);
            emojiMap.put(emoji.content, emoji.iconUri);
        }
        // The set's icon is whichever emoji the HashMap yields first, which need not be the one
        // with the lowest id.
        entity.setIconUri = entity.emojiModels.get(0).iconUri;
        return entity;
    }
}
