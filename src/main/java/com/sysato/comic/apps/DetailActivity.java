/*
 * Shows one comic's detail screen. onCreate loads the comic synchronously from the "cartoon_id"
 * extra and finishes at once if nothing comes back; otherwise it binds the cover, title and counts
 * and builds a three-page pager (details, episodes, comments) tied to a row of tabs. The favorite,
 * history, download and share buttons act on the current comicDetail, which later detail loads,
 * dialog results and event-bus results replace. Requests go through ComicApi with the activity's
 * eventBus, and the @Subscribe methods turn their outcomes into toasts, fragment refreshes or
 * opened episodes on the main thread.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.fragments.detail.CommentsFragment;
import com.sysato.comic.apps.fragments.detail.DetailFragment;
import com.sysato.comic.apps.fragments.detail.EpisodesFragment;
import com.sysato.comic.apps.fragments.detail.EpisodesFragment.OnEpisodeClickListener;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.db.room.history.ComicHistory;
import com.sysato.comic.db.room.history.ComicHistoryRoomDataBase;
import com.sysato.comic.layouts.CommentEditView;
import com.sysato.comic.layouts.dialog.MenuDialog;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult;
import com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.ComicDetailResult.ComicDetail;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.image.ImageLoader;
import com.bravovio.thirdparty.ShareContent;
import com.bravovio.thirdparty.ThirdPartyListener;
import com.bravovio.thirdparty.ThirdPartyManager;
import com.bravovio.web.ChannelContentEvent;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 漫画详情页
 */

public class DetailActivity extends ComicDetailBaseActivity implements
		OnEpisodeClickListener {

	/**
	 * Rows of {item id, icon, label}; shareDialogListener switches on the item id, so 0 leads to
	 * shareToFacebook and 1 to shareToMore.
	 */
	private static final int[][] SHARE_ITEMS = { { 0, R.drawable.ic_share_facebook, R.string.share_to_fb },
			{ 1, R.drawable.ic_share_more, R.string.share_to_more }, };

	private ViewPager viewPager;
	private DetailPagerAdapter pagerAdapter;
	private TabLayout tabLayout;

	private ImageView coverImage;
	private TextView watchText;
	private TextView thumbsText;
	private TextView titleText;
	private Toolbar toolbar;
	private AppBarLayout appBar;
	/**
	 * Set in onCreate and replaced by onDialogDismissed, onDetailLoaded and
	 * updateDetailInfoResult; handlers dereference it without null checks, relying on onCreate
	 * finishing the activity when it is null.
	 */
	private ComicDetail comicDetail;
	private CollapsingToolbarLayout collapsingToolbar;
	/**
	 * One white drawable shared across all offset changes; only its alpha is changed.
	 */
	private Drawable toolbarBackground;
	/**
	 * Filled once in onCreate from the detail loaded there.
	 */
	private ShareContent shareContent;
	private CommentEditView commentInput;
	private ImageView historyImage;
	/**
	 * Episode sort direction, flipped by reselecting the episodes tab; true maps to order -1 and
	 * false to order 1.
	 */
	private boolean descending = false;
	/**
	 * Time in ms of the last accepted comment-send tap; taps within one second of it are dropped.
	 */
	private long lastClickTime;
	private MenuDialog shareDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_view);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// A missing extra gives id -1, and a null result leaves comicDetail null, which
				// the next check handles.
				ComicDetailResult result = ComicApi.getComicDetailSync(extras.getInt("cartoon_id", -1));
				if (result != null)
					comicDetail = result.detail;
			}
		}

		// Nothing below can bind without a detail, so the activity closes before subscribing to
		// the event bus or touching any view.
		if (comicDetail == null) {
			finish();
			return;
		}

		// comicId is inherited; onStart reports it for tracking.
		comicId = comicDetail.id;

		// Placed after the early return, so an activity that finished early never subscribed.
		registerEventBus();

		// Order matters: bindDetail writes into the toolbar and the header views that initToolbar
		// and initCoverImage look up first.
		initToolbar();
		initAppBar();
		initCoverImage();
		bindDetail();

		// Must be assigned before the add*Tab calls and before pageChangeListener can fire, since
		// both use it.
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		initCommentInput();
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new DetailPagerAdapter(getApplicationContext(), getSupportFragmentManager());
		pagerAdapter.setCartoonId(comicDetail.id);
		// Order 1 is the value toggleOrder also uses while descending is false.
		pagerAdapter.setEpisodesOrder(1);
		pagerAdapter.setListener(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pageChangeListener);
		// The ViewPagerOnTabSelectedListener base moves the pager to the tapped tab; the overrides
		// only add bold text for the selected tab.
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				super.onTabSelected(tab);
				setTabBold(tab, true);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				super.onTabUnselected(tab);
				setTabBold(tab, false);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				super.onTabReselected(tab);
				// A repeat tap on the tab at position 1 flips the episode order instead
				// of changing pages.
				if (tab.getPosition() == 1) {
					toggleOrder(tab.getCustomView());
				}
			}
		});
		// Tabs are added in page order 0, 1, 2 so tab positions match page positions;
		// addAnthologyTab selects its tab on insertion, and because the listener above is already
		// attached, the pager opens on the episodes page.
		addDetailTab();
		addAnthologyTab();
		addCommentsTab();

		TextView favoriteText = (TextView) findViewById(R.id.favorite_text);
		// The button starts selected when the favorite DAO returns a value above zero for this
		// comic id.
		favoriteText.setSelected(ComicFavoriteRoomDatabase.getInstance(getApplicationContext()).getFavoriteDao()
				.findUnmodifiedId(comicDetail.id) > 0);
		favoriteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view's selected state stands for "currently a favorite": a selected tap goes
				// through updateFavoriteStatus, an unselected tap inserts the detail, and both
				// mark a cloud sync as pending before the state flips.
				boolean selected = v.isSelected();
				if (selected) {
					FavoriteManager.updateFavoriteStatus(getApplicationContext(), comicDetail.id);
				} else {
					FavoriteManager.insertFavorite(getApplicationContext(), comicDetail);
				}
				FavoriteManager.markCloudSyncPending();

				v.setSelected(!selected);
				// The toast is chosen from the new, flipped state.
				showToast(
						getApplicationContext(),
						v.isSelected() ? R.string.add_favorite_success
								: R.string.remove_favorite_success);
			}
		});

		historyImage = (ImageView) findViewById(R.id.history_img);
		historyImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the ComicHistory row set by refreshHistoryState; with a row, episodes
				// load from its saved index, without one from index 0, and the result arrives
				// through eventBus.
				Object tag = v.getTag();
				if (tag != null) {
					ComicHistory history = (ComicHistory)  tag;
					ComicApi.loadEpisodes(true, history.comicId, history.episodeIndex, eventBus);
				} else {
					ComicApi.loadEpisodes(true, comicDetail.id, 0, eventBus);
				}
			}
		});

		findViewById(R.id.download_text).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the same "cartoon_id" extra key that onCreate reads.
						Intent intent = new Intent(DetailActivity.this, DownloadSelectActivity.class);
						intent.putExtra("cartoon_id", comicDetail.id);
						startActivity(intent);
					}
				});
		// Must run before the share button can be tapped, since both share paths read comicDetail
		// and shareContent.
		initShareContent();
		findViewById(R.id.share_text).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DetailActivity.this.showShareDialog();
					}
				});
	}

	/**
	 * A new MenuDialog is built on every tap, with SHARE_ITEMS wrapped as a single group; picks go
	 * to shareDialogListener.
	 */
	protected void showShareDialog() {
		shareDialog = new MenuDialog(this);
		shareDialog.addItem(R.string.share, new int[][][] { SHARE_ITEMS });
		shareDialog.setListener(shareDialogListener);
		shareDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// releaseShareImage recycles the share thumbnail only if one is set and not already
		// recycled.
		unregisterEventBus();
		releaseShareImage();
	}

	@Override
	protected void dropPendingEpisode(ComicEpisode episode) {
		super.dropPendingEpisode(episode);
		openReadActivity(comicDetail.id, episode.episodesId, episode.index);
	}

	@Override
	protected void onDialogDismissed(int result) {
		super.onDialogDismissed(result);
		ComicDetailResult detailResult = ComicApi.getComicDetailSync(result);
		if (detailResult != null && detailResult.detail != null) {
			comicDetail = detailResult.detail;
			bindDetail();
			findViewById(R.id.favorite_text).setSelected(ComicFavoriteRoomDatabase.getInstance(getApplicationContext())
					.getFavoriteDao().findUnmodifiedId(comicDetail.id) > 0);
			pagerAdapter.setCartoonId(result);
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshHistoryState();
		putTrackInt("cartoon_id", comicId);
	}

	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(
                R.color.black_text_color));
		toolbar.setTitle(buildSpannable(comicDetail.name));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	private void initCoverImage() {
		coverImage = (ImageView) findViewById(R.id.image);
		titleText = (TextView) findViewById(R.id.title);
		watchText = (TextView) findViewById(R.id.watch_text);
		thumbsText = (TextView) findViewById(R.id.thumbs_text);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The cover spans the screen width with height width / ratio; for example, a 1080 px wide
		// screen gives 1080 / 1.5083799 ≈ 716 px.
		float ratio = (float) 1.5083799;
		int screenWidth = dm.widthPixels;
		ViewGroup.LayoutParams params = coverImage.getLayoutParams();
		params.width = screenWidth;
		params.height = (int) (screenWidth / ratio);
		coverImage.setLayoutParams(params);
	}

	/**
	 * Copies name, cover image and watch and like counts from comicDetail into the header; it is
	 * called again whenever comicDetail is replaced.
	 */
	private void bindDetail() {
		titleText.setText(comicDetail.name);
		toolbar.setTitle(buildSpannable(comicDetail.name));

		ImageLoader.loadImage(comicDetail.bigImgUrl, coverImage, 0);
		watchText.setText(String.valueOf(comicDetail.watchCount));
		thumbsText.setText(String.valueOf(comicDetail.likeCount));
	}

	private void initAppBar() {
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		appBar = (AppBarLayout) findViewById(R.id.detail_app_bar);
		toolbarBackground = new ColorDrawable(Color.WHITE);
		appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout,
					int verticalOffset) {
				// The fade range is the collapsing layout's height minus the toolbar's. Offset 0
				// gives alpha 0, an offset at or past the range gives 255, and values in between
				// scale linearly; for example, range 400 and offset -100 give (100 / 400) * 255 =
				// 63.
				float transitionRange = (float) collapsingToolbar
						.getHeight() - toolbar.getHeight();
				int alpha = Math.abs(verticalOffset);

				if (alpha == 0) {
					alpha = 0;
				} else if (alpha >= transitionRange) {
					alpha = 255;
				} else {
					alpha = (int) ((alpha / transitionRange) * 255f);
				}

				toolbarBackground.setAlpha(alpha);
				toolbar.setBackgroundDrawable(toolbarBackground);
				toolbar.setTitleTextColor(Color.argb(alpha, 0x31, 0x31, 0x31));

				// Above 127 the icon becomes ic_back; at 127 or below it stays ic_back_white.
				if (alpha > 0x7F) {
					toolbar.setNavigationIcon(R.drawable.ic_back);
				} else {
					toolbar.setNavigationIcon(R.drawable.ic_back_white);
				}
			}
		});

	}

	private void addDetailTab() {
		// Tabs use custom TextViews with a color state list so the selected tab changes color;
		// setTabBold relies on the custom view being a TextView.
		TextView detailTab = new TextView(this);
		detailTab.setGravity(Gravity.CENTER);
		detailTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(int) getResources().getDimension(R.dimen.text_14_size));
		detailTab.setTextColor(getResources().getColorStateList(
				R.color.tab_view_text_color));
		detailTab.setText(getResources().getString(R.string.details));
		tabLayout.addTab(tabLayout.newTab().setCustomView(detailTab));
	}

	private void addAnthologyTab() {
		TextView anthologyTab = new TextView(this);
		anthologyTab.setGravity(Gravity.CENTER);
		anthologyTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(int) getResources().getDimension(R.dimen.text_14_size));
		anthologyTab.setTextColor(getResources().getColorStateList(
				R.color.tab_view_text_color));
		anthologyTab.setText(getResources().getString(R.string.anthology));
		// This trailing drawable is the arrow that toggleOrder swaps; it starts as desc_order.
		Drawable drawable = getResources().getDrawable(R.drawable.desc_order);
		anthologyTab.setCompoundDrawablesWithIntrinsicBounds(null, null,
				drawable, null);
		int padding = (int) getResources().getDimension(R.dimen.padding_10);
		anthologyTab.setPadding(padding, 0, padding, 0);
		tabLayout.addTab(tabLayout.newTab().setCustomView(anthologyTab), true);
	}

	private void addCommentsTab() {
		TextView commentsTab = new TextView(this);
		commentsTab.setGravity(Gravity.CENTER);
		commentsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(int) getResources().getDimension(R.dimen.text_14_size));
		commentsTab.setTextColor(getResources().getColorStateList(
				R.color.tab_view_text_color));
		commentsTab.setText(getResources().getString(R.string.comments));
		tabLayout.addTab(tabLayout.newTab().setCustomView(commentsTab));
	}

	private void initCommentInput() {
		commentInput = (CommentEditView) findViewById(R.id.detail_comment_input_view);
		commentInput.setSendClickListener(commentSendListener);
	}

	/**
	 * An accepted tap updates lastClickTime even when it only opens LoginActivity for a result, so
	 * a second tap within 1000 ms is ignored either way.
	 */
	private View.OnClickListener commentSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long currentClickTime = System.currentTimeMillis();
			if (currentClickTime - lastClickTime > 1000) {
				lastClickTime = currentClickTime;
				String token = UserPrefs.getUserToken(DetailActivity.this);
				if (!TextUtils.isEmpty(token)) {
					sendComment();
				} else {
					UiUtil.openPageForResult(DetailActivity.this,
							LoginActivity.class);
				}
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the tabs in step with swipes; the position check avoids selecting the current
			// tab again, which would fire onTabReselected and flip the episode order on page 1.
			TabLayout.Tab tab = tabLayout.getTabAt(position);
			if (tab != null && position != tabLayout.getSelectedTabPosition()) {
				tab.select();
			}
			// Page 2 shows a hidden comment input with the bottom_in animation; in every other
			// case a visible input is hidden with bottom_out.
			if (position == 2 && commentInput.getVisibility() != View.VISIBLE) {
				commentInput.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils
						.loadAnimation(DetailActivity.this, R.anim.bottom_in);
				commentInput.setAnimation(anim);
			} else if (commentInput.getVisibility() == View.VISIBLE) {
				commentInput.setVisibility(View.GONE);
				Animation anim = AnimationUtils
						.loadAnimation(DetailActivity.this, R.anim.bottom_out);
				commentInput.setAnimation(anim);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Opens the other comic through a URI built from its id.
	 */
	public void showAlsoLikes(ApiAlsoLikesResult result) {
		openUri(buildCartoonUri(result.id, true));
	}

	@Override
	public void onEpisodeClick(ComicEpisode episode) {
		openEpisode(comicDetail.id, episode, true);
	}

	@Override
	protected void onDetailLoaded(ComicDetail detail, boolean isClick) {
		super.onDetailLoaded(detail, isClick);
		comicDetail = detail;

		bindDetail();
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each finger-down while an EditText has focus, a touch outside the comment box hides
		// the keyboard; the event is always passed on, so the tap still reaches its target.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View currentFocus = getCurrentFocus();
			if (currentFocus instanceof EditText) {
				if (isTouchOutsideComment(ev)) {
					UserPrefs.hideKeyboard(this, currentFocus);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The comparisons are strict, so a touch exactly on an edge counts as outside; a null comment
	 * view also counts as outside.
	 */
	public boolean isTouchOutsideComment(MotionEvent event) {
		boolean result;
		if (commentInput != null) {
			int[] pos = new int[2];
			commentInput.getLocationInWindow(pos);
			int left = pos[0];
			int top = pos[1];
			int bottom = commentInput.getHeight() + top;
			int right = commentInput.getWidth() + left;
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				result = false;
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Hides the keyboard first, then sends only text that is neither empty nor blank per isBlank;
	 * empty and blank text get the same toast. The field is cleared once the request is queued,
	 * and onPostResult clears it again on success.
	 */
	private void sendComment() {
		String commentContent = commentInput.getEditView().getText().toString();
		UserPrefs.hideKeyboard(this, commentInput);
		if (!TextUtils.isEmpty(commentContent)) {
			if (!isBlank(commentContent)) {
				ComicApi.sendComment(comicDetail.id, commentContent, eventBus);
				commentInput.getEditView().setText("");
			} else {
				Toast.makeText(this, R.string.detail_comment_content_null_text, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.detail_comment_content_null_text, Toast.LENGTH_SHORT).show();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getEpisodeInfo(
			ChannelContentEvent<ComicEpisode> contentEvent) {
		if (AppConstants.REQUEST_EPISODE_INFO == contentEvent.requestType) {
			if (contentEvent.items != null && !contentEvent.items.isEmpty()) {
				if (contentEvent.extras != null) {
					int index = contentEvent.extras.getInt(
							"detail_episodes_index", -1);
					for (ComicEpisode episode : contentEvent.items) {
						if (index == episode.index) {
							openEpisode(comicDetail.id, episode, true);
							break;
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.get_episode_info_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostResult(PostResult postResult) {
		if (AppConstants.REQUEST_SEND_COMMENT == postResult.requestType) { // 发送评论
			if (postResult.isSuccess()) {
				if (pagerAdapter != null) {
					Fragment fragment = pagerAdapter.getItem(2);
					if (fragment != null && fragment instanceof CommentsFragment) {
						((CommentsFragment) fragment).refresh();
					}
				}

				if (commentInput != null) { // 评论发送成功后，清空输入框的内容
					commentInput.getEditView().setText("");
				}
				Toast.makeText(this, R.string.detail_comment_send_success_text,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.detail_comment_send_fail_text,
						Toast.LENGTH_SHORT).show();
			}
		} else if (AppConstants.REQUEST_SHARE == postResult.requestType) { // 分享成功和失败
			if (postResult.isSuccess()) {
				showToast(this, R.string.detail_share_success_text);
			} else {
				showToast(this, R.string.detail_share_fail_text);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRequestError(RequestError requestError) {
		if (AppConstants.REQUEST_SEND_COMMENT == requestError.requestType) { // 发送评论失败时提示
			Toast.makeText(this, R.string.detail_comment_send_fail_text,
					Toast.LENGTH_SHORT).show();
		} else if (AppConstants.REQUEST_EPISODE_INFO == requestError.requestType) { // 获取节目集信息失败时提示
			Toast.makeText(this, R.string.get_episode_info_failed,
					Toast.LENGTH_SHORT).show();
		} else if (AppConstants.REQUEST_SHARE == requestError.requestType) { // 分享失败时提示
			showToast(this, R.string.detail_share_fail_text);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateDetailInfoResult(ComicDetailResult result) {
		if (result != null && result.detail != null) {
			comicDetail = result.detail;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1000) {
			if (resultCode == 1018) { // 删除评论
				if (data != null && data.getExtras() != null) {
					// -1 stands for a missing position, in which case nothing changes; this branch
					// also needs non-null extras, unlike the 1019 branch.
					int commentPosition = data.getIntExtra("comment_pos", -1);

					if (commentPosition != -1 && pagerAdapter != null) {
						Fragment fragment = pagerAdapter.getItem(2);

						if (fragment != null
								&& fragment instanceof CommentsFragment) {
							((CommentsFragment) fragment)
									.deleteComment(commentPosition);
						}
					}
				}
			} else if (resultCode == 1019) { // 喜欢评论
				if (data != null) {
					int commentPosition = data.getIntExtra("comment_pos", -1);
					boolean isLike = data.getBooleanExtra("COMMENT_LIKE", false);
					int replyPosition = data.getIntExtra("COMMENT_REPLY", -1);

					if (commentPosition != -1 && pagerAdapter != null) {
						Fragment fragment = pagerAdapter.getItem(2);

						if (fragment != null
								&& fragment instanceof CommentsFragment) {
							((CommentsFragment) fragment).updateComment(
									commentPosition, isLike, replyPosition);
						}
					}
				}
			} else if (resultCode == RESULT_OK) {
				ComicApi.loadComicDetail(comicDetail.id, true, AppConstants.REQUEST_COMIC_DETAIL, eventBus);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Views that are not TextViews are left unchanged.
	 */
	private void setTabBold(TabLayout.Tab tab, boolean isBold) {
		View view = tab.getCustomView();
		if (view != null && view instanceof TextView) {
			TextView text = (TextView) view;
			if (isBold) {
				text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			} else {
				text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			}
		}
	}

	/**
	 * Flips the direction, shows desc_order while descending and asc_order otherwise, and passes
	 * -1 or 1 to the adapter. notifyDataSetChanged then rebuilds the pages, and getItem(1)
	 * rewrites the episodes page's arguments with the new order; view must be the episodes tab's
	 * TextView.
	 */
	private void toggleOrder(View view) {
		descending = !descending;
		Drawable desc = getResources().getDrawable(R.drawable.desc_order);
		Drawable asc = getResources().getDrawable(R.drawable.asc_order);
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null,
				descending ? desc : asc, null);
		pagerAdapter.setEpisodesOrder(descending ? -1 : 1);
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * The image field takes shareUrl, or a fixed fallback when it is null, and the link field
	 * takes bigImgUrl.
	 */
	private void initShareContent() {
		shareContent = new ShareContent();
		shareContent.imageUrl = (comicDetail.shareUrl != null ? comicDetail.shareUrl
				: "https://social.example/comic-page/");
		shareContent.description = comicDetail.name;
		shareContent.linkUrl = comicDetail.bigImgUrl;
	}

	private void releaseShareImage() {
		if (shareContent != null && shareContent.thumbnail != null
				&& !shareContent.thumbnail.isRecycled()) {
			shareContent.thumbnail.recycle();
		}
	}

	/**
	 * Logged-in users share shareContent through ThirdPartyManager; anyone else is sent to
	 * LoginActivity, and the share is not resumed afterwards.
	 */
	private void shareToFacebook() {
		if (UserSession.isLoggedIn()) {
			ThirdPartyManager.share(1, this,
					shareContent, shareCallback);
		} else {
			UiUtil.openPage(DetailActivity.this, LoginActivity.class);
		}
	}

	/**
	 * Sends name, intro and shareUrl as newline-separated plain text through the system chooser.
	 */
	private void shareToMore() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				comicDetail.name + "\n" + comicDetail.intro + "\n"
						+ comicDetail.shareUrl);
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent,
				getResources().getText(R.string.share)));
	}

	/**
	 * Both callbacks are empty, so this path shows no toast for third-party share outcomes.
	 */
	private ThirdPartyListener shareCallback = new ThirdPartyListener() {
		@Override
		public void onSuccess(int type, Object result) {
		}

		@Override
		public void onError(int type, int errorId, String errorMessage) {
		}
	};

	private MenuDialog.MenuClickListener shareDialogListener = new MenuDialog.MenuClickListener() {
		@Override
		public void onItemClick(int item) {
			switch (item) {
			case 0:
				shareToFacebook();
				break;
			case 1:
				shareToMore();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The row, or null, becomes the history button's tag for its click handler, and the icon shows
	 * continued when a row exists and start otherwise.
	 */
	private void refreshHistoryState() {
		ComicHistory comicHistory = ComicHistoryRoomDataBase
				.getInstance(getApplicationContext()).getComicHistoryDao()
				.findByComicId(comicDetail.id);

		historyImage.setTag(comicHistory);
		historyImage.setImageResource(comicHistory != null ? R.drawable.continued
				: R.drawable.start);
	}

	/**
	 * Serves three fixed pages for one comic id and keeps their instances in fragments so the
	 * activity can reach them; the episodes page also gets the sort order and the click listener.
	 */
	private static class DetailPagerAdapter extends FragmentStatePagerAdapter {

		private OnEpisodeClickListener listener;
		private int cartoonId;
		/**
		 * onCreate sets this to 1 before the pager is attached.
		 */
		private int episodesOrder = -1; // 默认倒序
		private Context context;
		/**
		 * One fragment per position, created on first request; the activity reaches the live
		 * comments page through getItem(2) for refresh, delete and like updates.
		 */
		private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		private DetailPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			this.context = context;
		}

		private void setListener(
				OnEpisodeClickListener listener) {
			this.listener = listener;
		}

		/**
		 * Positions 0 and 2 are built once per cache. Position 1 is also built once, but its
		 * arguments are rewritten on every call with the current id and order, which is how order
		 * changes reach it. Any other position yields null.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment item = fragments.get(position);
			switch (position) {
			case 0:
				if (item == null) {
					item = DetailFragment.newInstance(cartoonId);
					fragments.put(position, item);
				}
				break;
			case 1:
				if (item == null) {
					item = EpisodesFragment.newInstance(cartoonId, episodesOrder);
					((EpisodesFragment) item).setOnEpisodeClickListener(listener);
					fragments.put(position, item);
				}
				Bundle args = new Bundle();
				args.putInt("cartoon_id", cartoonId);
				args.putInt("detail_episodes_order", episodesOrder);
				item.setArguments(args);
				break;
			case 2:
				if (item == null) {
					item = CommentsFragment.newInstance(cartoonId);
					fragments.put(position, item);
				}
				break;
			default:
				item = null;
				break;
			}
			return item;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class may restore a fragment from saved state without calling getItem, so
			// the cache takes whatever it returns, and the episode listener is attached again
			// because a restored instance never passed through getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			if (fragment instanceof EpisodesFragment) {
				((EpisodesFragment) fragment).setOnEpisodeClickListener(listener);
			}
			return fragment;
		}

		public void setCartoonId(int cartoonId) {
			// Another comic gets new pages: the details and comments pages read the id only once.
			if (this.cartoonId != cartoonId) fragments.clear();
			this.cartoonId = cartoonId;
		}

		public void setEpisodesOrder(int order) {
			episodesOrder = order;
		}

		@Override
		public int getCount() {
			// Fixed at three to match the three tabs added in onCreate.
			return 3;
		}

		@Override
		public int getItemPosition(Object object) {
			// ViewPager treats -2 (POSITION_NONE) as "page no longer present", so every
			// notifyDataSetChanged rebuilds all pages; the cached instances from getItem(int) are handed
			// back, and page 1 picks up its new arguments.
			return -2; // 每次刷新都重新加载页面
		}
	}

}
