/*
 * Builds the settings list: cache size and cleaning, a download-path picker dialog, password
 * change, a terms page, a sensitive-content switch, the version label and logout. The cache size
 * is measured on a background thread and sent through the handler as message what 1, which
 * onMessage writes into cacheSizeText. Cleaning runs either straight from the row click when
 * storage permission is already held, or later from onPermissionsGranted with code 1111. Both
 * paths share one callback that resets the size label on the UI thread.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.download.storage.StorageUtils;
import com.sysato.comic.easypermissions.EasyPermissions;
import com.sysato.comic.layouts.dialog.CachePathView;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.models.UserSession;
import com.bravovio.cache.CachePaths;
import com.bravovio.cache.CacheManager;

import java.io.File;
import java.util.List;

public class SettingsActivity extends TitleBarActivity implements EasyPermissions.PermissionCallbacks {
	/**
	 * Written by onMessage after measuring and by the clean callback. Both run on the UI thread.
	 */
	private TextView cacheSizeText;
	/**
	 * Kept as a field because initToolbar and the logout click hide it. initPasswordView must
	 * therefore run before initToolbar.
	 */
	private View passwordView;

	/**
	 * The cleaning callback switches to the UI thread with runOnUiThread before touching views. It
	 * closes the loading dialog, shows 0KB and toasts.
	 */
	CacheManager.CacheCleanCallback cacheCleanCallback = new CacheManager.CacheCleanCallback() {
		@Override
		public void onCacheCleaned() {
			runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							dismissLoadingDialog();
							cacheSizeText.setText("0KB");
							showToast(getApplicationContext(), R.string.settings_clean_cached);
						}
					}
			);
		}
	};

	@Override
	protected View createDialogView(String tag) {
		View view;
		if ("change_local_path_dialog_tag".equals(tag)) {
			CachePathView cpv = new CachePathView(this);
			cpv.setExportListener(externalPathListener);
			cpv.setInternalListener(internalPathListener);
			cpv.setCurSelection(UserPrefs.isDownloadPathDefault() ? 0 : 1);
			view = cpv;
		} else {
			view = super.createDialogView(tag);
		}
		return view;
	}

	/**
	 * The switch starts from the stored preference, and each toggle is saved immediately, with no
	 * confirm step.
	 */
	private void initSexSwitch() {
		View sexView = findViewById(R.id.sex_content_view);
		TextView name = (TextView) sexView.findViewById(R.id.name_text);
		name.setText(R.string.sexual_caution);
		Switch sexSwitch = (Switch) sexView.findViewById(R.id.item_switch);
		sexSwitch.setVisibility(View.VISIBLE);
		sexSwitch.setChecked(UserPrefs.isSensitivePromptEnabled(this));
		sexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserPrefs.setSensitivePromptEnabled(SettingsActivity.this, isChecked);
			}
		});
	}

	/**
	 * Closes the picker dialog first, then passes index 0, the value createDialogView preselects
	 * for the default path.
	 */
	private View.OnClickListener internalPathListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SettingsActivity.this.removeFragment("change_local_path_dialog_tag");
			UserPrefs.chooseDownloadDir(SettingsActivity.this, 0);
		}
	};

	/**
	 * Same as the internal choice but with index 1, matching the non-default selection.
	 */
	private View.OnClickListener externalPathListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SettingsActivity.this.removeFragment("change_local_path_dialog_tag");
			UserPrefs.chooseDownloadDir(SettingsActivity.this, 1);
		}
	};

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		switch (requestCode) {
			case 1111:
				showDialogByType(1010);
				CacheManager.cleanCache(cacheCleanCallback);
				break;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		switch (requestCode) {
			case 1111:
				if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
					showFragmentByTag("permission_write_dont_ask_dialog_tag");
				}
				break;
		}
	}

	private void initPasswordView() {
		passwordView = findViewById(R.id.modify_password_view);
		TextView viewNameText = (TextView) passwordView.findViewById(R.id.name_text);
		viewNameText.setText(R.string.change_password);

		passwordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtil.openPage(SettingsActivity.this, ChangePasswordActivity.class);
			}
		});
	}

	private void initDownloadPathView() {
		View pathView = findViewById(R.id.change_download_path_view);
		TextView pathName = (TextView) pathView.findViewById(R.id.name_text);
		pathName.setText(R.string.change_cache_path);

		pathView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragmentByTag("change_local_path_dialog_tag");
			}
		});
	}

	/**
	 * When checkStoragePermission returns false, nothing further runs here. The clean can then
	 * proceed only through onPermissionsGranted.
	 */
	private void initCacheView() {
		View cacheView = findViewById(R.id.clean_cache_view);
		cacheView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清理文件前需要判断权限
				boolean isGranted = checkStoragePermission();

				if (isGranted) {
					showDialogByType(1010);
					CacheManager.cleanCache(cacheCleanCallback);
				}
			}
		});
		TextView cacheNameText = (TextView) cacheView.findViewById(R.id.name_text);
		cacheSizeText = (TextView) cacheView.findViewById(R.id.content_text);
		cacheNameText.setText(R.string.clean_image);
		// Started after cacheSizeText is assigned, because the posted result is written into it.
		new Thread(new CacheSizeTask()).start();
	}

	/**
	 * Sums file lengths recursively. A missing directory gives 0, and a null listFiles result
	 * counts as empty. For example, files of 100 and 50 bytes plus a subfolder holding 30 bytes
	 * give 180.
	 */
	private long getDirectorySize(File dir) {
		long size = 0;
		if(dir.exists()){
			File[] files = dir.listFiles();
			if(files !=null){
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						size = size + getDirectorySize(files[i]);
					} else {
						size = size + files[i].length();
					}
				}
			}
		}
		return size;
	}

	@Override
	protected void onMessage(Message msg) {
		super.onMessage(msg);
		if (msg.what == 1) {
			String sizeStr = String.valueOf(msg.obj);
			cacheSizeText.setText(sizeStr);
		}
	}

	/**
	 * The logout row stays only for a logged-in session. Clicking it resets app data and hides
	 * both logout and password rows in place, while a logged-out session hides them both at once.
	 */
	private void initToolbar() {
		final View logoutView = findViewById(R.id.logout_view);
		if (UserSession.isLoggedIn()) {
			logoutView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserPrefs.resetAppData(getApplicationContext());
					logoutView.setVisibility(View.GONE);
					passwordView.setVisibility(View.GONE);
				}
			});
		} else {
			logoutView.setVisibility(View.GONE);
			passwordView.setVisibility(View.GONE);
		}
	}

	/**
	 * If the package lookup throws NameNotFoundException, the version text is simply left unset.
	 */
	private void initContentViews() {
		View pv = findViewById(R.id.information_view);
		TextView viewNameText = (TextView) pv.findViewById(R.id.name_text);
		TextView viewContentText = (TextView) pv.findViewById(R.id.content_text);
		viewNameText.setText(R.string.information);
		pv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtil.openPage(SettingsActivity.this, InformationActivity.class);
			}
		});
		try {
			PackageInfo pInfo = getPackageManager().
					getPackageInfo(getApplication().getPackageName(), 0);
			String version = pInfo.versionName;
			viewContentText.setText(getString(R.string.settings_version_number,version));
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Opens WebViewActivity with a fixed address under the web_view_url extra.
	 */
	private void initConventionView() {
		View pv = findViewById(R.id.convention_view);
		TextView viewNameText = (TextView) pv.findViewById(R.id.name_text);
		viewNameText.setText(R.string.conventions);
		pv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("web_view_url", "http://api.en.reader.example/web/clause");
				it.setClass(getApplicationContext(), WebViewActivity.class);
				startActivity(it);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.settings);
		setContentView(R.layout.activity_settings_view);

		// initCacheView starts the size thread here, and initPasswordView precedes initToolbar,
		// which hides the password row.
		initCacheView();
		initDownloadPathView();
		initPasswordView();
		initConventionView();
		initSexSwitch();
		initContentViews();
		initToolbar();
	}


	/**
	 * Runs off the main thread, so the result goes to the handler instead of the view. Any
	 * exception is only printed, no message is sent, and the size label stays as laid out.
	 */
	private class CacheSizeTask implements Runnable {
		@Override
		public void run() {
			try {
				File cacheFile = new File(CachePaths.getCachePath());
				long size = getDirectorySize(cacheFile);
				String sizeStr = StorageUtils.formatSize(size, 2);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = sizeStr;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
