/*
 * Lets the user change their nickname. The field starts with the nickname extra and the cursor at
 * its end. The toolbar menu item needs a session token; it trims the text, rejects empty names or
 * names with a char that fails UserPrefs.isValidXmlChar, and sends the update through PassportApi.
 * onResult handles the reply: on success it saves the name to UserPrefs, returns it with result
 * code 1007 and closes.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.web.ApiResponse;

public class PersonEditNameActivity extends TitleBarActivity {

    private EditText nameInput;
    private String nickname;

    @Override
    protected void onResult(ApiResponse response) {
        // Only nickname-update replies are handled, and every branch dismisses the loading dialog.
        if (AppConstants.REQUEST_UPDATE_NICKNAME == response.requestType) {
            if (null != response.data) {
                PostResult postResult = (PostResult) response.data;
                if ("success".equals(postResult.status)) {
                    dismissLoadingDialog();
                    Intent intent = new Intent(PersonEditNameActivity.this, PersonUserSettingActivity.class);
                    // nickname is the trimmed value captured when the menu item was tapped, not
                    // the field's current text.
                    intent.putExtra("nickname", nickname);
                    UserPrefs.setNickname(PersonEditNameActivity.this, nickname);
                    setResult(1007, intent);
                    close();
                    Toast.makeText(PersonEditNameActivity.this, R.string.person_update_user_info_success, Toast.LENGTH_SHORT).show();
                } else {
                    dismissLoadingDialog();
                    // The server's own message is shown as it is.
                    Toast.makeText(PersonEditNameActivity.this, postResult.message, Toast.LENGTH_SHORT).show();
                }
            } else {
                dismissLoadingDialog();
                // A reply with no data shows the generic failure text.
                Toast.makeText(PersonEditNameActivity.this, R.string.person_update_user_info_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.person_user_change_name_text);
        setContentView(R.layout.activity_person_edit_name_view);
        nameInput = findViewById(R.id.et_person_user_setting_name);
        nameInput.setText(getIntent().getStringExtra("nickname"));
        // Puts the cursor at the end of the text. When the extra is null the field is empty and
        // the cursor is at 0.
        nameInput.setSelection(nameInput.getText().length());
        toolbar.setOnMenuItemClickListener(toolbarMenuListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_person_edit_name, menu);
        return true;
    }

    private Toolbar.OnMenuItemClickListener toolbarMenuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            String token = UserSession.getInstance().token;
            // Without a token the tap does nothing, but it still returns true, so the menu click
            // counts as handled.
            if (!TextUtils.isEmpty(token)) {
                // Trimmed first, so "  ab " is sent as "ab" and a name made only of spaces counts
                // as empty.
                nickname = nameInput.getText().toString().trim();
                if (!TextUtils.isEmpty(nickname)) {
                    boolean hasEmoji = false;
                    final int length = nickname.length();
                    // Checks each UTF-16 char in turn and stops at the first one that fails
                    // isValidXmlChar.
                    for (int i = 0; i < length; i++) {
                        final char c = nickname.charAt(i);
                        if (!UserPrefs.isValidXmlChar(c)) {
                            hasEmoji = true;
                            break;
                        }
                    }
                    if (hasEmoji) {
                        Toast.makeText(PersonEditNameActivity.this, R.string.person_name_has_emoji_char, Toast.LENGTH_SHORT).show();
                    } else {
                        // Shows dialog type 1007, then sends the trimmed name with
                        // detailResultListener.
                        showDialogByType(1007);
                        PassportApi.updateNickname(nickname, detailResultListener);
                    }
                } else {
                    Toast.makeText(PersonEditNameActivity.this, R.string.person_name_can_not_be_empty_text, Toast.LENGTH_SHORT).show();
                }

            }
            return true;
        }
    };
}
