/*
 * Sends a password-reset request for an email address typed by the user. The click listener
 * validates the input locally, then shows a loading dialog and calls PassportApi.findPassword with
 * the activity's event bus. The outcome comes back as a PostResult to onFindPassword or a
 * RequestError to onError; each of these dismisses the dialog and shows a toast. The bus is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.sysato.comic.apps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.models.PostResult;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FindPasswordActivity extends TitleBarActivity {
    private TextView sendEmailButton;
    private EditText emailInput;

    private void initToolbar() {
        sendEmailButton = (TextView)findViewById(R.id.send_email);
        emailInput = (EditText)findViewById(R.id.input_text);
        sendEmailButton.setOnClickListener(sendEmailClickListener);
    }

    private View.OnClickListener sendEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = emailInput.getText().toString();
            
            // Empty input and a malformed address get separate messages, and neither sends a
            // request.
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(FindPasswordActivity.this, R.string.email_is_not_empty, Toast.LENGTH_LONG).show();
            } else if (!UiUtil.isValidEmail(email)) {
                Toast.makeText(FindPasswordActivity.this, R.string.email_is_error, Toast.LENGTH_LONG).show();
            } else {
                // The keyboard is hidden and the loading dialog shown before the request, and both
                // reply handlers dismiss that dialog.
                UserPrefs.hideKeyboard(FindPasswordActivity.this, v);
                showDialogByType(1016);
                PassportApi.findPassword(email, eventBus);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.find_password);
        setContentView(R.layout.activity_find_password);
        initToolbar();
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops replies from being delivered to a destroyed
        // activity.
        unregisterEventBus();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(RequestError error) {
        dismissLoadingDialog();
        Toast.makeText(FindPasswordActivity.this, R.string.send_email_failed, Toast.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindPassword(PostResult result) {
        dismissLoadingDialog();

        // A null result is treated as a failure; an unsuccessful one shows the server's message
        // instead of a fixed string.
        if (result != null) {
            if (result.isSuccess()) {
                showToast(this, getString(R.string.send_email_success_change_pwd));
            } else {
                showToast(this, result.message);
            }
        } else {
            showToast(this, R.string.send_email_failed);
        }
    }
}
