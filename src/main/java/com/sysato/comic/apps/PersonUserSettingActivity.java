/*
 * A profile settings screen that shows the signed-in user's avatar, nickname, gender, birthday and
 * email from UserSession and lets each of them be changed. For the avatar, the user picks the
 * camera or the gallery from a chooser dialog, and the chosen image goes to the system crop
 * activity. The cropped image is re-encoded as JPEG into headTmpPath and uploaded through
 * PassportApi. Gender and birthday are picked in dialogs and sent through PassportApi, and every
 * server answer comes back through onResult, keyed by requestType. The nickname is edited in
 * PersonEditNameActivity and returned through onActivityResult. cameraImagePath is shared by the
 * capture, crop and upload steps and is kept in the saved instance state.
 */
package com.sysato.comic.apps;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.easypermissions.EasyPermissions;
import com.sysato.comic.layouts.dialog.BirthdayChoiceView;
import com.sysato.comic.layouts.dialog.ListDialogView;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.models.ChangeImageResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.image.DeviceUtils;
import com.bravovio.image.ImageLoader;
import com.bravovio.web.ApiResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public class PersonUserSettingActivity extends TitleBarActivity implements EasyPermissions.PermissionCallbacks {
	/**
	 * Fixed file in the app storage directory that receives the re-encoded JPEG before upload;
	 * camera and crop files use this path plus "_" and a millisecond timestamp.
	 */
	private static final String headTmpPath = UserPrefs.getAppStorageDir() + "head_tmp.jpg";
	/**
	 * Output file for the camera and the crop activity, read again when the crop result arrives;
	 * saved in onSaveInstanceState so it survives the activity being recreated while another
	 * activity is in front.
	 */
	private String cameraImagePath;
	/**
	 * -1 means no gender is set; genderToText maps 0 to the man label and any other value to the
	 * women label.
	 */
	private int gender = -1;
	private String headUrl;
	private String nickname;
	private String age;
	
	private ImageView headView;
	private TextView nameView;
	private TextView genderView;
	private TextView ageView;
	private TextView emailView;
	private RelativeLayout headItem;
	private RelativeLayout nameItem;
	private RelativeLayout genderItem;
	private RelativeLayout ageItem;
	
	private OnClickListener headClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showFragmentByTag("modify_user_head_img");
		}
	};
	
	private OnClickListener genderClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showFragmentByTag("change_gender_dialog_tag");
		}
	};
	
	private OnClickListener ageClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showFragmentByTag("change_age_dialog_tag");
		}
	};
	
	private OnClickListener nameClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(PersonUserSettingActivity.this, PersonEditNameActivity.class);
			intent.putExtra("nickname", nickname);
			// Request code 1000; onActivityResult reads the returned nickname only when the result
			// code is 1007.
			startActivityForResult(intent, 1000);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	};
	
	private OnClickListener cameraClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The chooser dialog is closed before the permission check, so it is gone whether or
			// not permission is already held; onPermissionsGranted resumes the capture for request
			// code 1114.
			removeFragment("modify_user_head_img");
			// 检查相机访问权限
			if (checkCameraPermission()) {
				captureImage();
			}
			
		}
	};
	
	private OnClickListener photoClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Same pattern as the camera item; a grant for request code 1111 resumes the gallery
			// pick in onPermissionsGranted.
			removeFragment("modify_user_head_img");
			if (checkStoragePermission()) { //检查写入权限
				pickImageFromGallery();
			}
		}
	};

	/**
	 * A missing "nickname" extra yields null, which is both shown and stored, so the label is
	 * cleared rather than kept.
	 */
	private void updateNickname(Intent data) {
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String name = bundle.getString("nickname", null);
				nameView.setText(name);
				nickname = name;
			}
		}
	}
	
	/**
	 * Returns null for -1 so initContentViews leaves the label untouched; for example 0 gives the
	 * man string and 1 gives the women string.
	 */
	private String genderToText(int gender) {
		String genderTxt = null;
		if (gender != -1) {
			int genderId = gender == 0 ? R.string.person_user_gender_man : R.string.person_user_gender_women;
			genderTxt = getResources().getString(genderId);
		}
		return genderTxt;
	}
	
	/**
	 * The new value is stored before the request so that onResult can show it on success; the
	 * label itself changes only after the server reports success.
	 */
	private void setGender(int genderId) {
		removeFragment("change_gender_dialog_tag");
		gender = genderId;
		showDialogByType(1007);
		PassportApi.updateGender(gender, detailResultListener);
	}
	
	/**
	 * Needs the views bound by initToolbar first; the gender and age labels are set only when the
	 * session holds a value.
	 */
	private void initContentViews() {
		UserSession session = UserSession.getInstance();
		headUrl = session.imageUrl;
		nickname = session.nickname;
		gender = session.gender;
		age = session.birthday;
		
		ImageLoader.loadImage(headUrl, DeviceUtils.getImageOptions(this), headView, R.drawable.person_default_head_img);
		nameView.setText(nickname);
		String genderTxt = genderToText(gender);
		if (genderTxt != null) {
			genderView.setText(genderTxt);
		}
		if (age != null) {
			ageView.setText(age);
		}
		emailView.setText(session.email);
	}
	
	private void pickImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Request code 92; the picked image URI arrives in the result intent's data.
		startActivityForResult(intent, 92);
	}
	
	private void captureImage() {
		final String action = MediaStore.ACTION_IMAGE_CAPTURE;
		Intent intent = new Intent(action);
		
		// A fresh timestamped name per capture keeps each shot from overwriting headTmpPath, which
		// later holds the re-encoded upload file.
		cameraImagePath = headTmpPath + "_" + System.currentTimeMillis();
		// With EXTRA_OUTPUT the camera writes its image to this file, so the result handler checks
		// that the file exists instead of reading the intent data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
		startActivityForResult(intent, 91);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		switch (requestCode) {
			case 1114:
				captureImage();
				break;
			case 1111:
				pickImageFromGallery();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Asks the system crop activity for a square 250x250 image written to cameraImagePath rather
	 * than returned in the intent (return-data false); the result arrives under request code 93.
	 */
	public void cropImage(Uri uri){
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("return-data", false);
		intent.putExtra("output", Uri.fromFile(new File(cameraImagePath)));
		
		startActivityForResult(intent, 93);
	}
	
	
	@Override
	protected void onResult(ApiResponse response) {
		// The dialog is dismissed for every response type before the branches below.
		dismissLoadingDialog();
		if (AppConstants.REQUEST_CHANGE_HEAD_IMAGE == response.requestType) {
			// A null payload for an avatar upload shows no message at all; a payload whose status
			// is not "success" shows the failure toast.
			if (response.data != null) {
				ChangeImageResult changeImgResult = (ChangeImageResult) response.data;
				if ("success".equals(changeImgResult.status)) {
					headUrl = changeImgResult.data.imageUrl;
					
					ImageLoader.loadImage(changeImgResult.data.imageUrl, DeviceUtils.getImageOptions(this),
							headView, R.drawable.person_default_head_img);
					Toast.makeText(PersonUserSettingActivity.this, R.string.person_head_upload_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PersonUserSettingActivity.this, R.string.person_head_upload_fail, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (AppConstants.REQUEST_UPDATE_USER_INFO == response.requestType) {
			if (response.data != null) {
				PostResult result = (PostResult) response.data;
				if ("success".equals(result.status)) {
					// Gender and birthday share one request type, so both labels are refreshed
					// from the stored fields; the field that did not change simply shows its
					// current value again.
					genderView.setText(genderToText(gender));
					ageView.setText(age);
					Toast.makeText(PersonUserSettingActivity.this, R.string.person_update_user_info_success, Toast.LENGTH_SHORT).show();
				} else {
					// The server's own message is shown for a rejected update; only a missing
					// payload falls back to the generic failure text.
					Toast.makeText(PersonUserSettingActivity.this, result.message, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PersonUserSettingActivity.this, R.string.person_update_user_info_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		switch (requestCode) {
			case 1114:
				// A plain denial does nothing; only a "don't ask again" denial opens the
				// explanatory dialog for that permission.
				if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
					showFragmentByTag("permission_camera_dont_ask_dialog_tag");
				}
				break;
			case 1111:
				if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
					showFragmentByTag("permission_write_dont_ask_dialog_tag");
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back is consumed: the screen returns result 1008 and closes, and
		// returning true keeps the default Back handling from also running.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()){
				case KeyEvent.KEYCODE_BACK:
					setResult(1008, new Intent());
					close();
					return true;
				default:
					break;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected View createDialogView(final String tag) {
		View view;
		// Builds the dialog content for each tag shown through showFragmentByTag; unknown tags go
		// to the base class.
		if ("change_age_dialog_tag".equals(tag)) {
			final BirthdayChoiceView dialog = new BirthdayChoiceView(this);
			view = dialog;
			dialog.setWheelListeners();
			dialog.setSureClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					removeFragment(tag);
					// The birthday is read from the wheels at confirm time; ageView is updated
					// only later in onResult, after success.
					age = dialog.getChoiceResult();
					showDialogByType(1007);
					PassportApi.updateBirthday(age, detailResultListener);
				}
			});
			
			dialog.setCancelClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					removeFragment(tag);
				}
			});
		} else if ("change_gender_dialog_tag".equals(tag)) {
			final ListDialogView dialog = new ListDialogView(this);
			view = dialog;
			dialog.setTitle(R.string.person_user_gender_text);
			dialog.addItem(R.string.person_user_gender_man, new OnClickListener() {
				@Override
				public void onClick(View view) {
					setGender(0);
				}
			});
			dialog.addItem(R.string.person_user_gender_women, new OnClickListener() {
				@Override
				public void onClick(View view) {
					setGender(1);
				}
			});
			dialog.setCancelClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					removeFragment(tag);
				}
			});
		} else if ("modify_user_head_img".equals(tag)) {
			final ListDialogView dialog = new ListDialogView(this);
			view = dialog;
			dialog.setTitle(R.string.person_user_head_text);
			PackageManager pm = getPackageManager();
			// The camera entry is offered only when the device reports a camera feature; the
			// gallery entry is always added.
			boolean isHaveCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			if (isHaveCamera) {
				dialog.addItem(R.string.person_camera, cameraClickListener);
			}
			dialog.addItem(R.string.person_photo, photoClickListener);
			dialog.setCancelClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					removeFragment(tag);
				}
			});
		} else {
			view = super.createDialogView(tag);
		}
		
		return view;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results skip all handling below, but super.onActivityResult still runs. The
		// avatar chain is 91 (camera) or 92 (gallery), then 93 (crop), then the upload.
		if (resultCode != Activity.RESULT_CANCELED) {
			if (requestCode == 1000) {
				// The edit screen signals a saved nickname with result code 1007; other codes
				// leave the current name.
				if (resultCode == 1007) {
					updateNickname(data);
				}
			} else if (requestCode == 91) { // 从相机获取
				if (cameraImagePath != null) {
					File file = new File(cameraImagePath);
					if (file.exists()) {
						Uri uri = Uri.fromFile(file);
						cropImage(uri);
					}
				}
			} else if (requestCode == 93) { // 裁剪
				if (!TextUtils.isEmpty(cameraImagePath)) {
					// Opening the output stream creates or truncates headTmpPath, so if decoding
					// fails nothing is written, the file stays empty and the length check below
					// skips the upload.
					Bitmap photo = BitmapFactory.decodeFile(cameraImagePath);
		            File file = new File(headTmpPath);
		            try {
						FileOutputStream fos = new FileOutputStream(file);
						if (photo != null) {
							// Quality 100 re-encodes the cropped bitmap as JPEG with the least
							// loss before upload.
							photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
		            
		            // The upload runs only if the file is readable and holds more than one byte;
		            // dialog type 1008 is opened before the request.
		            if (file.canRead() && file.length() > 1) {
		            	showDialogByType(1008);
		            	PassportApi.uploadAvatar(file, detailResultListener);
		            }
				}
			} else if (requestCode == 92){
				if (data != null) {
					String filePath = "";
					Uri uri = data.getData();
					String scheme = uri.getScheme();
					// A content URI is resolved to a file path through the MediaStore DATA column,
					// and a file URI gives its path directly; any other scheme leaves "", whose
					// File does not exist, so nothing is cropped.
					if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(uri, proj, null, null, null);  
				        if (cursor != null) {
				        	cursor.moveToFirst();
				        	//最后根据索引值获取图片路径
				       		filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
				        	cursor.close();
				        }
					} else if(ContentResolver.SCHEME_FILE.equals(scheme)){
						filePath = uri.getPath();
					}
		            
		            if(filePath != null) {
						File headFile = new File(filePath);
						if (headFile.exists()) {
							// The crop step and its result handling read cameraImagePath, so a
							// separate temporary path is stored here and the picked file is only read.
							cameraImagePath = headTmpPath + "_" + System.currentTimeMillis();
							// The crop step and its result handling read cameraImagePath, so a
							// separate temporary path is stored here and the picked file is only
							// read.
							cropImage(Uri.fromFile(headFile));
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitleRes(R.string.person_user_setting_text);
		setContentView(R.layout.activity_person_user_setting_view);
		
		if (savedInstanceState != null) {
			// Restores the pending capture or crop path so the result handler can still find the
			// file after recreation.
			cameraImagePath = savedInstanceState.getString("camera_image_path", null);
		}
		
		// initToolbar binds the views that initContentViews then fills, so this order must hold.
		initToolbar();
		initContentViews();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (cameraImagePath != null) {
			savedInstanceState.putString("camera_image_path", cameraImagePath);
		}
	}
	
	public void initToolbar() {
		// Binds every row view and its label and attaches the row click handlers; the views here
		// are used by initContentViews and onResult.
		headView = (ImageView) findViewById(R.id.iv_user_setting_head);
		nameView = (TextView) findViewById(R.id.tv_user_setting_item_name);
		genderView = (TextView) findViewById(R.id.tv_user_setting_item_gender);
		ageView = (TextView) findViewById(R.id.tv_user_setting_item_age);
		emailView = (TextView) findViewById(R.id.tv_user_setting_item_email);
		
		headItem = (RelativeLayout) findViewById(R.id.user_setting_item_head);
		nameItem = (RelativeLayout) findViewById(R.id.user_setting_item_name);
		genderItem = (RelativeLayout) findViewById(R.id.user_setting_item_gender);
		ageItem = (RelativeLayout) findViewById(R.id.user_setting_item_age);
		headItem.setOnClickListener(headClickListener);
		nameItem.setOnClickListener(nameClickListener);
		genderItem.setOnClickListener(genderClickListener);
		ageItem.setOnClickListener(ageClickListener);
	}
}
