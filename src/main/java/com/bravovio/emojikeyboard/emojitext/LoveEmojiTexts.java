/*
 * Maps drawable resource ids to the text labels of the "么么哒" emoticon set, which
 * CommentDialogActivity passes to EmojiMapping.createEmoticonSet.
 */
package com.bravovio.emojikeyboard.emojitext;

import com.bravovio.emojikeyboard.R;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess") public class LoveEmojiTexts {
    /**
     * Public, static and mutable, keyed by drawable id. Putting an existing id again would replace
     * its label.
     */
    public static HashMap<Integer, String> emojiTexts = new HashMap<>();

    static {
        emojiTexts.put(R.drawable.emoji_lovey,           "愛你");
        emojiTexts.put(R.drawable.emoji_kneel,           "給跪");
        emojiTexts.put(R.drawable.emoji_memeda,          "麼麼噠");
        emojiTexts.put(R.drawable.emoji_thx,             "謝謝");
        emojiTexts.put(R.drawable.emoji_good,            "好的");
        emojiTexts.put(R.drawable.emoji_cry,             "哭");
        emojiTexts.put(R.drawable.emoji_interesting,     "因缺思廳");
        emojiTexts.put(R.drawable.emoji_ok,              "OK");
    }

    // 如果需要设置默认值的话，设置为对应的数值即可
    public static final int defaultEmojiId = R.drawable.emoji_lovey;
}
