/*
 * A TextWatcher registered in the constructor forwards each text change, as a String, to the one
 * listener set later. onKeyPreIme catches the back key before the input method handles it. With no
 * listener set, neither path does anything and the back key behaves as usual.
 */
package com.sysato.comic.layouts.search;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Search field with a history drop-down; reports each text change and the back key pressed
 * while it has focus (the back key is consumed and reported as a cancel).
 */
public class SearchEditText extends AppCompatAutoCompleteTextView {

    public interface OnSearchEditListener {
        void onTextChanged(String keyword);

        void onCancel();
    }

    /**
     * At most one listener is held; a later setOnSearchEditListener replaces it, and null turns
     * both reports off.
     */
    private OnSearchEditListener searchEditListener;

    public SearchEditText(Context context) {
        // Delegates so that the text watcher below is registered whichever constructor is used.
        this(context, null);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered once per view, so each change reaches whichever listener is current at that
        // moment.
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchEditListener != null) {
                    searchEditListener.onTextChanged(s.toString());
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnSearchEditListener(OnSearchEditListener listener) {
        searchEditListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Both the down and the up event are consumed, so the back key never reaches the input
        // method or activity. Only the up event calls onCancel, so one press reports one cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchEditListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                searchEditListener.onCancel();
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
