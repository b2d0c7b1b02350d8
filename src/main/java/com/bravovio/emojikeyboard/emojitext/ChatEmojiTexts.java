/*
 * Maps drawable resource ids to the text labels of the "panda" emoticon set, which
 * CommentDialogActivity passes to EmojiMapping.createEmoticonSet.
 */
package com.bravovio.emojikeyboard.emojitext;

import com.bravovio.emojikeyboard.R;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess") public class ChatEmojiTexts {
    /**
     * Public, static and mutable, keyed by drawable id. Each id is a key only once, and putting an
     * existing id again would replace its label.
     */
    public static HashMap<Integer, String> emojiTexts = new HashMap<>();

    static {
        emojiTexts.put(R.drawable.emoji_dont_understand,     "不懂");
        emojiTexts.put(R.drawable.emoji_crying,              "大哭");
        emojiTexts.put(R.drawable.emoji_happy,               "開心");
        emojiTexts.put(R.drawable.emoji_angry,               "生氣2");
        emojiTexts.put(R.drawable.emoji_anthomaniac,         "花癡");
        emojiTexts.put(R.drawable.emoji_fear,                "驚恐2");
        emojiTexts.put(R.drawable.emoji_bored,               "無聊");
        emojiTexts.put(R.drawable.emoji_hi,                  "HI");
    }

    // 如果需要设置默认值的话，设置为对应的数值即可
    public static final int defaultEmojiId = R.drawable.emoji_dont_understand;
}
