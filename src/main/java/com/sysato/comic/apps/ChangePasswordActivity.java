/*
 * Lets a user set a new password: two fields are checked locally, then the new value is sent
 * through PassportApi with the activity's eventBus, and the outcome comes back as a bus event.
 * onCreate inflates the layout, binds views and the click handler, and registers on the bus;
 * onDestroy unregisters. A click hides the keyboard, validates, shows a loading dialog and fires
 * the request; both subscribers dismiss that dialog, and only a successful PostResult closes the
 * screen.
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
import com.sysato.comic.models.PostResult;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangePasswordActivity extends TitleBarActivity {
    private TextView commitButton;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;


    /**
     * The request is sent and the dialog shown only when validation passes, so rejected input
     * never leaves a loading dialog waiting for an event.
     */
    private View.OnClickListener commitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UiUtil.hideKeyboard(ChangePasswordActivity.this, v);
            String newPassword = newPasswordInput.getText().toString();
            String confirmPassword = confirmPasswordInput.getText().toString();
            if (checkPasswordInput(newPassword, confirmPassword)) {
                showDialogByType(1016);
                PassportApi.changePassword(newPassword, eventBus);
            }
        }
    };

    /**
     * Checks run in order and only the first failure is toasted: empty new password, fewer than 6
     * characters, then mismatch. For example, "abc12" fails on length whatever the confirm field
     * holds, while "abc123" with "abc124" fails on mismatch. An empty confirm field with a valid
     * new password fails the equality check.
     */
    private boolean checkPasswordInput(String newPsd, String confirmPsd) {
        boolean result = false;
        if (TextUtils.isEmpty(newPsd)) {
            Toast.makeText(this, R.string.change_password_no_new_pwd_text, Toast.LENGTH_SHORT).show();
        } else if (newPsd.length() < 6) {
            Toast.makeText(this, R.string.register_pwd_length_error_text, Toast.LENGTH_SHORT).show();
        } else if (!newPsd.equals(confirmPsd)) {
            Toast.makeText(this, R.string.change_password_confirm_pwd_error_text, Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Must run after setContentView, or findViewById returns null and the cast fields stay null.
     */
    private void initToolbar() {
        commitButton = (TextView) findViewById(R.id.change_pwd_commit);
        newPasswordInput = (EditText) findViewById(R.id.change_pwd_new_pwd);
        confirmPasswordInput = (EditText) findViewById(R.id.change_pwd_confirm_pwd);

        commitButton.setOnClickListener(commitClickListener);
    }

    /**
     * MAIN thread mode lets the Toast and dialog dismissal touch the UI; any RequestError posted
     * on this bus ends up here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePwdError(RequestError error) {
        dismissLoadingDialog();
        Toast.makeText(this, R.string.change_password_error_text, Toast.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePwdResult(PostResult result) {
        dismissLoadingDialog();
        // A null result is reported the same way as a request error.
        if (result == null) {
            Toast.makeText(this, R.string.change_password_error_text, Toast.LENGTH_LONG).show();
        } else {
            if (result.isSuccess()) {
                Toast.makeText(this, R.string.change_password_success_text, Toast.LENGTH_LONG).show();
                this.finish();
            } else {
                // The failure text shown is the message carried in the result.
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.settings_change_password);
        setContentView(R.layout.activity_change_password);

        initToolbar();
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops bus events reaching a destroyed activity.
        unregisterEventBus();
        super.onDestroy();
    }
}
