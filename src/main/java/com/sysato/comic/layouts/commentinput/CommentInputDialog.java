/*
 * Bottom-anchored dialog fragment for typing a comment. Arguments can set the input hint, the send
 * button text and whether the emoji checkbox shows. Views are bound in onViewCreated, and
 * onActivityCreated then applies the arguments and requests focus with the soft keyboard. Sending
 * non-empty text passes it to the SubmitListener, hides the keyboard and dismisses the dialog. The
 * Activity kept from onAttach to onDetach supplies the InputMethodManager, so the keyboard helpers
 * work only while the fragment is attached.
 */
package com.sysato.comic.layouts.commentinput;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mangadaily.comic.R;

public class CommentInputDialog extends DialogFragment {
    /**
     * Canonical class name, usable as a fragment tag.
     */
    public static final String CLASS_NAME =CommentInputDialog.class.getCanonicalName();

    private View rootView;
    public TextView sendButton;
    public EditText editText;
    public CheckBox emojiCheckBox;

    private SubmitListener listener;
    private Activity activity;

    public interface SubmitListener {
        void onSubmit(String text);
    }

    public void setListener(SubmitListener listener) {
        this.listener = listener;
    }

    /**
     * Empty input only shows a toast and leaves the dialog open. Otherwise the listener runs
     * before the keyboard is hidden and the dialog is dismissed.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String text = editText.getText().toString();
            if(TextUtils.isEmpty(text)) {
                Toast.makeText(getActivity(), R.string.input_empty, Toast.LENGTH_SHORT).show();
            } else {
                if(listener != null) {
                    listener.onSubmit(text);
                }
                onSendComplete();
                dismissAllowingStateLoss();
            }
        }
    };

    public void focusInput() {
        editText.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(2, 0);
        }
    }

    /**
     * Reads the Activity without a null check, so it must run only while the fragment is attached.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void showKeyboard() {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, 0);
            }
        }
    }

    public void onSendComplete() {
        hideKeyboard();
    }

    /**
     * Runs after onViewCreated, so the views bound there exist. Focus and the keyboard are
     * requested whether or not arguments were supplied.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            String inputHint = bundle.getString("COMMENT_INPUT_HINT");
            String submitHint = bundle.getString("COMMENT_BTN_HINT");
            // A missing COMMENT_SHOW_EMO key reads as false, which hides the emoji checkbox.
            boolean showEmo = bundle.getBoolean("COMMENT_SHOW_EMO");

            emojiCheckBox.setVisibility(showEmo ? View.VISIBLE : View.GONE);

            if(!TextUtils.isEmpty(inputHint)) {
                editText.setHint(inputHint);
            }
            if(!TextUtils.isEmpty(submitHint)) {
                sendButton.setText(submitHint);
            }
        }

        focusInput();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created, for the no-title style to
        // apply.
        setStyle(STYLE_NO_TITLE,R.style.CommentDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(getDialog().getWindow() != null) {
            // Anchors the dialog window to the bottom of the screen, centred horizontally.
            getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }


        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.app_web_comment, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references stops later calls from reaching a detached host.
        listener = null;
        activity = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editText = (EditText) view.findViewById(R.id.editor);
        sendButton = (TextView) view.findViewById(R.id.send);
        emojiCheckBox = (CheckBox)view.findViewById(R.id.btn_emoji);
        emojiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the emoji box hides the soft keyboard and unchecking it shows the
                // keyboard again.
                if(isChecked) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });
        sendButton.setOnClickListener(sendClickListener);
    }
}
