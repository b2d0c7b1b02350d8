/*
 * A registration screen that checks a nickname and password locally and then calls
 * PassportApi.register. A successful register or login response stores the access token, requests
 * the user profile and registers the push token. A successful profile response is saved to
 * UserPrefs, and the activity finishes with result 1002, carrying the token and the login_from
 * value it was started with. Leaving any other way goes through close, which returns 1012 with
 * login_from.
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
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.RegisterResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.web.ApiResponse;

public class RegisterActivity extends TitleBarActivity {
	private EditText nameEdit;
	private EditText pwdEdit;
	private ImageView pwdVisibleView;
	private TextView  registerButton;
	private TextView  termsView;
	/**
	 * Taken from the launching intent's "login_from" extra (null if absent) and echoed back in
	 * every result intent.
	 */
	private String loginFrom;

	private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Next moves focus to the password field and Go submits; returning true for every
			// action means all other editor actions are consumed too.
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				pwdEdit.requestFocus();
			} else if (actionId == EditorInfo.IME_ACTION_GO) {
				attemptRegister(view);
			}
			return true;
		}
	};
	
	private OnClickListener pwdToggleListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The selected state of the eye icon tracks whether the password is shown as plain
			// text.
			if (pwdVisibleView.isSelected()) {
				pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				pwdVisibleView.setSelected(false);
			} else {
				pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				pwdVisibleView.setSelected(true);
			}
			// Moves the cursor back to the end of the text after the transformation method is
			// switched.
			pwdEdit.setSelection(pwdEdit.getText().length());
		}
	};
	
	private OnClickListener registerClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			attemptRegister(view);
		}
	};
	
	/**
	 * Only valid input hides the keyboard, opens dialog type 1002 with no cancel listener, and
	 * sends the request; the answer comes back through onResult.
	 */
	private void attemptRegister(View view) {
		String nickname = nameEdit.getText().toString();
		String password = pwdEdit.getText().toString();
		if (validateInput(nickname, password)) {
			UiUtil.hideKeyboard(this, view);
			showDialogByType(1002);
			setCancelListener((DialogInterface.OnCancelListener) null);
			PassportApi.register(nickname, password, detailResultListener);
		}
	}
	
	/**
	 * The first failing check wins and shows its own toast. A password must have at least 6
	 * characters: "abc12" (5) is rejected and "abc123" passes. The name has no length limit.
	 */
	private boolean validateInput(String name, String pwd) {
		if (TextUtils.isEmpty(name)) {
			showToast(getApplicationContext(), R.string.register_no_name_text);
			return false;
		} else if (TextUtils.isEmpty(pwd)) {
			showToast(getApplicationContext(), R.string.register_no_pwd_text);
			return false;
		} else if (pwd.length() < 6) {
			showToast(getApplicationContext(), R.string.register_pwd_length_error_text);
			return false;
		}
		return true;
	}
	
	private void initToolbar() {
		nameEdit = (EditText) findViewById(R.id.register_user_name);
		pwdEdit = (EditText) findViewById(R.id.register_user_pwd);
		pwdVisibleView = (ImageView) findViewById(R.id.register_user_pwd_visible);
		registerButton = (TextView) findViewById(R.id.register_btn);
		registerButton.setTypeface(FontLoader.loadTypeface(this));
		registerButton.setOnClickListener(registerClickListener);
		pwdVisibleView.setOnClickListener(pwdToggleListener);
		termsView = (TextView) findViewById(R.id.terms_service_view);
		termsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent webIntent = new Intent();
				webIntent.setClass(RegisterActivity.this, WebViewActivity.class);
				webIntent.putExtra("web_view_url", "http://service.example/web/clause");
				startActivity(webIntent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		nameEdit.setOnEditorActionListener(editorActionListener);
		pwdEdit.setOnEditorActionListener(editorActionListener);
	}

	@Override
	protected void onResult(ApiResponse response) {
		if (AppConstants.REQUEST_REGISTER == response.requestType) {
			dismissLoadingDialog();
			// dialogCancelled drops results the user cancelled; a cancelled or missing register
			// response shows the generic failure toast.
			if (response.data != null && !dialogCancelled) {
				RegisterResult result = (RegisterResult) response.data;
				if ("success".equals(result.status)) {
					UserSession.getInstance().setToken(this, result.accessToken);
					ComicApi.loadUserProfile(detailResultListener);
					ComicApi.registerPushToken();
				} else {
					Toast.makeText(RegisterActivity.this, result.message, Toast.LENGTH_SHORT).show();
				}
			} else {
				showToast(this, R.string.register_fail_text);
			}
		} else if (AppConstants.REQUEST_LOGIN == response.requestType) {
			dismissLoadingDialog();
			// Unlike register, a missing or cancelled login response is dropped silently.
			if (response.data != null && !dialogCancelled) {
				LoginResult result = (LoginResult) response.data;
				LoginResult.LoginUserData loginUser = result.userData;
				if ("success".equals(result.status) && loginUser != null) {
					showToast(this, R.string.login_success_text);
					UserSession.getInstance().setToken(this, result.accessToken);
					ComicApi.loadUserProfile(detailResultListener);
					ComicApi.registerPushToken();
				} else {
					Toast.makeText(RegisterActivity.this, result.message, Toast.LENGTH_SHORT).show();
				}
			}

		} else if (AppConstants.REQUEST_USER_PROFILE == response.requestType) {
			dismissLoadingDialog();
			if (response.data != null && !dialogCancelled) {
				UserProfileResult userProfileResult = (UserProfileResult)response.data;
				UserProfileResult.UserProfileData profileData = userProfileResult.data;
				if ("success".equals(userProfileResult.status) && profileData != null) {
					// The cached image URL is cleared before the new profile is saved.
					UserSession.getInstance().clearImageUrl(this);
					UserPrefs.saveUserProfile(this, profileData);

					String token = UserSession.getInstance().token;
					// Both branches return result 1002 with the token and login_from; only
					// accounts with a facebookId also carry isVip.
					if (TextUtils.isEmpty(userProfileResult.data.facebookId)) {
						Intent intent = new Intent();
						intent.putExtra("user_token", token);
						intent.putExtra("login_from", loginFrom);
						setResult(1002, intent);
						// super.close is called directly so the 1002 result set above is not
						// replaced by the 1012 that this class's close sets.
						super.close();
					} else {
						Intent intent = new Intent();
						intent.putExtra("user_token", token);
						intent.putExtra("isVip", userProfileResult.data.isVip);
						intent.putExtra("login_from", loginFrom);
						setResult(1002, intent);
						super.close();
					}
				} else {
					Toast.makeText(RegisterActivity.this, userProfileResult.message, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			super.onResult(response);
		}
	}

	@Override
	public void close() {
		Intent intent = new Intent();
		intent.putExtra("login_from", loginFrom);
		setResult(1012, intent);
		super.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(" ");
		setContentView(R.layout.activity_register);

		// toolbarLine belongs to the base title bar and is hidden on this screen.
		toolbarLine.setVisibility(View.GONE);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				loginFrom = extras.getString("login_from", null);
			}
		}
		initToolbar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
