/*
 * Contract for reacting to EditText edits with TextWatcher-style start, before and count
 * arguments.
 */
package com.bravovio.emojikeyboard.ui.span;

import android.widget.EditText;

/**
 * Description: 输入框文字变化处理
 */

public abstract class EmojiTextHandler {

    public abstract void onTextChanged(EditText editText, CharSequence s, int start, int before, int count);

}
