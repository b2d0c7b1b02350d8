/*
 * Runs the login screen. Users can log in with a name and password, or through ThirdPartyManager
 * login type 1 or 4, and every path ends in a PassportApi request. A successful LOGIN reply stores
 * the token and requests the user profile. A successful USER_PROFILE reply saves the profile,
 * clears caches, starts favorite sync and finishes with RESULT_OK. The dialogCancelled flag makes
 * onResult ignore replies that arrive after the loading dialog was cancelled. Closing sets result
 * 1012, and results 1002 and 1010 from request 1000 are passed through to the caller.
 */
package com.sysato.comic.apps;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.logics.CacheManager;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.AppConfig;
import com.bravovio.thirdparty.AuthInfo;
import com.bravovio.thirdparty.ThirdPartyListener;
import com.bravovio.thirdparty.ThirdPartyManager;
import com.bravovio.web.ApiResponse;

public class LoginActivity extends BaseActivity {

    private EditText userNameInput;
    private EditText passwordInput;
    private TextView loginButton;
    private TextView registerLink;
    private TextView forgetPasswordLink;

    private ImageView facebookLoginButton;
    private ImageView googleLoginButton;

    private ImageView closeButton;
    private ImageView passwordVisibleToggle;

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_ACTION_NEXT moves focus to the password field, and IME_ACTION_GO submits.
            // Returning true consumes every editor action, including ones not handled here.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordInput.requestFocus();
            } else if (actionId == EditorInfo.IME_ACTION_GO) {
                attemptLogin(v);
            }
            return true;
        }
    };

    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            attemptLogin(v);
        }
    };

    private View.OnClickListener passwordVisibilityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The toggle's selected state is the only record of visibility. Selected means the
            // password is shown as plain text, and each click flips both the state and the
            // transformation.
            boolean isVisible = passwordVisibleToggle.isSelected();
            // 根据图片是否选中，切换密码是否可见效果
            if (isVisible) {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordVisibleToggle.setSelected(false);
            } else {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordVisibleToggle.setSelected(true);

            }
            passwordInput.setSelection(passwordInput.getText().length());//将光标定位到末尾
        }
    };

    private View.OnClickListener facebookClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Unlike the type 4 button, this path has no click throttling.
            if (!AppConfig.networkAvailable) {
                Toast.makeText(LoginActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                ThirdPartyManager.login(1, LoginActivity.this, thirdPartyCallback);
            }
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            close();
        }
    };

    private long lastThirdPartyClickTime;

    private View.OnClickListener googleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!AppConfig.networkAvailable) {
                Toast.makeText(LoginActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                long currentTime = System.currentTimeMillis();
                // Clicks closer than 1000 ms apart are ignored. Clicks at 5000 and 5600 start one
                // login, because 600 is not over 1000. The time starts at 0, so the first click
                // always passes.
                if (currentTime - lastThirdPartyClickTime > 1000) {
                    lastThirdPartyClickTime = currentTime;
                    ThirdPartyManager.login(4, LoginActivity.this, thirdPartyCallback);
                }
            }
        }
    };

    private ThirdPartyListener thirdPartyCallback = new ThirdPartyListener() {
        @Override
        public void onError(int loginType, int errorCode, String errorMsg) {
            // Falls back to a generic string when the provider gives no message.
            String msg = TextUtils.isEmpty(errorMsg) ? getString(R.string.third_party_sign_in_error) : errorMsg;
            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(int loginType, Object authInfo) {
            // Skips the request if the activity is already finishing. Login type 4 calls
            // loginWithGoogle, and any other type calls loginWithFacebook. The email is stored in
            // the session before the server replies.
            if (!isFinishing()) {
                showDialogByType(1003);
                AuthInfo info = (AuthInfo) authInfo;
                if (loginType == 4) {
                    PassportApi.loginWithGoogle(info.uid, info.name, info.profileUrl, info.email, info.token, detailResultListener);
                } else {
                    PassportApi.loginWithFacebook(info.email, info.uid, info.name, info.profileUrl, info.token, info.expireAt, detailResultListener);
                }
                UserSession.getInstance().email = info.email;
            }
        }
    };

    private View.OnClickListener registerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes the caller's "login_from" extra on to the register page.
            String from = getIntent().getStringExtra("login_from");
            UiUtil.openPageForLogin(LoginActivity.this, RegisterActivity.class, from);
        }
    };

    /**
     * 进入账号找回界面
     */
    public View.OnClickListener findPasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            UiUtil.openPage(LoginActivity.this, FindPasswordActivity.class);
        }
    };

    private void attemptLogin(View view) {
        // Resetting the flag first keeps a cancel from an earlier attempt from discarding this
        // attempt's result in onResult.
        dialogCancelled = false; // 开始查询登录状态
        String userName = userNameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        // Both values are trimmed first, so whitespace-only input counts as empty. The request is
        // sent only after validation passes.
        boolean validateResult = validateInput(userName, password);
        if (validateResult) {
            UiUtil.hideKeyboard(this, view);
            showDialogByType(1003);
            // Clears any cancel listener left from before while the loading dialog is shown.
            // onResult handles the LOGIN response type.
            setCancelListener((DialogInterface.OnCancelListener) null);
            PassportApi.login(userName, password, detailResultListener);
        }
    }

    private boolean validateInput(String userName, String password) {
        boolean isSuccess = false;
        // Checks the user name before the password, so at most one toast appears per attempt.
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(this, R.string.login_no_name_text, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.login_no_pwd_text, Toast.LENGTH_SHORT).show();
        } else {
            isSuccess = true;
        }
        return isSuccess;
    }

    private void bindViews() {
        userNameInput = (EditText) findViewById(R.id.login_user_name);
        passwordInput = (EditText) findViewById(R.id.login_user_pwd);
        loginButton = (TextView) findViewById(R.id.login_btn);
        registerLink = (TextView) findViewById(R.id.login_to_register);
        forgetPasswordLink = (TextView) findViewById(R.id.login_forget_pwd);

        facebookLoginButton = (ImageView) findViewById(R.id.login_by_facebook);
        googleLoginButton = (ImageView) findViewById(R.id.login_by_google);

        closeButton = (ImageView) findViewById(R.id.login_close);

        passwordVisibleToggle = (ImageView) findViewById(R.id.login_user_pwd_visible);

        // Only the login button gets the custom typeface from FontLoader.
        loginButton.setTypeface(FontLoader.loadTypeface(this));

        loginButton.setOnClickListener(loginClickListener);
        registerLink.setOnClickListener(registerClickListener);
        forgetPasswordLink.setOnClickListener(findPasswordClickListener);
        facebookLoginButton.setOnClickListener(facebookClickListener);
        googleLoginButton.setOnClickListener(googleClickListener);
        closeButton.setOnClickListener(closeClickListener);
        passwordVisibleToggle.setOnClickListener(passwordVisibilityListener);

        userNameInput.setOnEditorActionListener(editorActionListener);
        passwordInput.setOnEditorActionListener(editorActionListener);
    }

    @Override
    protected void onResult(ApiResponse apiResponse) {
        if (AppConstants.LOGIN == apiResponse.requestType) {
            // 登陆结果
            if (apiResponse.data == null || dialogCancelled) {
                dismissLoadingDialog();
                showToast(this, R.string.login_fail_text);
            } else {
                LoginResult data = (LoginResult) apiResponse.data;
                LoginResult.LoginUserData registerData = data.userData;
                if ("success".equals(data.status)) {
                    // 登陆成功
                    UserSession.getInstance().setToken(this, data.accessToken);
                    ComicApi.loadUserProfile(detailResultListener);
                    ComicApi.registerPushToken();

                } else {
                    dismissLoadingDialog();
                    showToast(this, data.message);
                }
            }
        } else if (AppConstants.USER_PROFILE == apiResponse.requestType) {
            // The dialog is always dismissed here. After a cancel, the profile reply is dropped
            // without saving anything.
            dismissLoadingDialog();
            if (apiResponse.data != null && !dialogCancelled) {
                UserProfileResult userProfileResult = (UserProfileResult) apiResponse.data;
                UserProfileResult.UserProfileData userProfileData = userProfileResult.data;
                if ("success".equals(userProfileResult.status) && userProfileData != null) {
                    // Before finishing with RESULT_OK, clears the stored image url, saves the
                    // profile, clears the episode cache and starts cloud favorite sync.
                    UserSession.getInstance().clearImageUrl(this);
                    UserPrefs.saveUserProfile(this, userProfileData);
                    CacheManager.clearEpisodeCache();
                    FavoriteManager.startCloudSync(this, null);
                    showToast(this, R.string.login_success_text);
                    setResult(RESULT_OK, getIntent());
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                } else if ("error".equals(userProfileResult.status)) {
                    // Of the "error" replies, only errorCode -1001 logs out and shows the message,
                    // and other error codes are silent. Any other status shows the server message.
                    if (-1001 == userProfileResult.errorCode) {
                        UserPrefs.logout(getApplicationContext());
                        showToast(this, userProfileResult.message);
                    }
                }else{
                    showToast(this, userProfileResult.message);
                }
            }
        }else {
            // Only request types other than LOGIN and USER_PROFILE reach the superclass.
            super.onResult(apiResponse);
        }
    }
    // override the close mothod and set the result setting
    @Override
    public void close() {
        // Any plain close, such as the close button, reports result code 1012 with the original
        // intent.
        setResult(1012, getIntent());
        super.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1000, results 1002 and 1010 are forwarded with their data. super.close() is
        // called so the 1012 set in this class's close() does not overwrite them.
        if(requestCode == 1000){
            if (resultCode == 1002){
                setResult(1002, data);
                super.close();
            }else if(resultCode == 1010){
                setResult(1010, data);
                super.close();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews must follow setContentView, because it looks up views from that layout.
        setContentView(R.layout.activity_login);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
