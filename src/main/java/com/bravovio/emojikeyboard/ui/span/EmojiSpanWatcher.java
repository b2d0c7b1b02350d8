/*
 * Replaces bracketed emoji codes in an EditText with image spans as the text changes.
 * onTextChanged clears existing EmoticonImageSpans from the change start to the end of the text.
 * It then scans that tail for tokens, maps each one to an image URI through EmojiMapping and
 * attaches a span over the token, sized by EmojiUtils.
 */
package com.bravovio.emojikeyboard.ui.span;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.widget.EditText;

import com.bravovio.emojikeyboard.data.emoji.EmojiMapping;
import com.bravovio.emojikeyboard.data.image.ImageLoader;
import com.bravovio.emojikeyboard.ui.util.EmojiUtils;
import com.bravovio.emojikeyboard.ui.widget.EmoticonImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description: 表情span
 */

public class EmojiSpanWatcher extends EmojiTextHandler{

    /**
     * A token is one or more ASCII letters, digits or CJK ideographs inside square brackets, such
     * as "[ok]"; empty brackets do not match.
     */
    public static final Pattern EMOJI_PATTERN = Pattern.compile("\\[[a-zA-Z0-9\\u4e00-\\u9fa5]+\\]");

    public static Matcher matcher(CharSequence text) {
        return EMOJI_PATTERN.matcher(text);
    }

    private int emojiSize;

    private void insertEmoji(Context context, Spannable editable, String url, int emojiPxSize,int start,int end){
        Drawable drawable = ImageLoader.loadDrawable(url, context);
        if (drawable != null){
            int dheight, dwidth;
            // -1 keeps the drawable's own size; any other value gives a square of that many
            // pixels.
            if (emojiPxSize == -1) {
                dheight = drawable.getIntrinsicHeight();
                dwidth = drawable.getIntrinsicWidth();
            } else {
                dheight = emojiPxSize;
                dwidth = emojiPxSize;
            }
            drawable.setBounds(0, 0, dwidth, dheight);
            EmoticonImageSpan imageSpan = new EmoticonImageSpan(drawable);
            editable.setSpan(imageSpan,start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private void removeEmojiSpans(Editable editable, int start, int end) {
        if (start != end) {
            EmoticonImageSpan[] spans = editable.getSpans(start, end, EmoticonImageSpan.class);
            for (int i = 0; i < spans.length; i++) {
                editable.removeSpan(spans[i]);
            }
        }
    }

    @Override
    public void onTextChanged(EditText editText, CharSequence s, int start, int before, int count) {
        emojiSize = EmojiUtils.getEmojiSize(editText);
        removeEmojiSpans(editText.getText(), start, s.toString().length());
        Matcher matcher = matcher(s.toString().substring(start, s.toString().length()));
        if (matcher != null){
            while (matcher.find()){
                String key = matcher.group();
                String emojiUrl = EmojiMapping.emojiMap.get(key);
                // Match offsets are relative to the substring, so start is added back: with start
                // 5 and "[ok]" found at 0, the span covers 5 to 9. Codes that are not in the map
                // stay plain text.
                if (emojiUrl != null) insertEmoji(editText.getContext(), editText.getText(), emojiUrl, emojiSize, start+ matcher.start(), start+matcher.end());
            }
        }
    }
}
