/*
 * Shows a comic's introduction, tag chips and a list of related comics inside DetailActivity.
 * onViewCreated looks up and wires the views first. onActivityCreated, which runs after it, reads
 * the cartoon id from the arguments, fetches the detail, fills the intro and tags, and then asks
 * ComicApi to load related comics onto the fragment's eventBus. The two @Subscribe methods receive
 * that outcome on the main thread and switch between the list and an error view, and tapping the
 * error view repeats the request.
 */
package com.sysato.comic.apps.fragments.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.fragments.EventBusFragment;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.layouts.RecommendationView;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiCartooncontentAlsoLikesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailFragment extends EventBusFragment {
    /**
     * Set in onAttach(Context) and used as the Context for new tag views and for loading the title
     * font.
     */
    private Context context;
    /**
     * Set in onAttach(Activity); the cast throws ClassCastException if the host is any other
     * activity.
     */
    private DetailActivity activity;

    private View errorView;

    private TextView introduceText;
    private LinearLayout tagLayout;
    private RecommendationView relateInfosView;

    /**
     * Stays null when no valid id was passed or the detail call returned null, and the retry
     * handler then does nothing.
     */
    private ComicDetailResult.ComicDetail detail;

    private View.OnClickListener introduceMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            expandIntro(view);
        }
    };

    /**
     * Each related-item view carries its ApiAlsoLikesResult as its tag; a view with no tag is
     * ignored, and any other tag type fails the cast.
     */
    private View.OnClickListener relateItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object item = v.getTag();
            if (item != null) {
                ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult alsoLikesResult = (ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult) item;
                activity.showAlsoLikes(alsoLikesResult);
            }
        }
    };

    /**
     * The id travels in the arguments Bundle under "cartoon_id", so it is kept when the fragment
     * is re-created; onActivityCreated reads it back with -1 as the default.
     */
    public static DetailFragment newInstance(int cartoonId) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("cartoon_id", cartoonId);
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Lifts the four-line cap set in onActivityCreated and disables the view, so a second call
     * finds it disabled and changes nothing.
     */
    private void expandIntro(View v) {
        if (v.isEnabled()) {
            introduceText.setMaxLines(Integer.MAX_VALUE);
            v.setEnabled(false);
        }
    }

    /**
     * Any status other than "success" leaves the list as it is, and it stays hidden until the
     * first success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRelateInfos(ApiCartooncontentAlsoLikesResult result) {
        if ("success".equals(result.status)) {
            relateInfosView.setVisibility(View.VISIBLE);
            relateInfosView.bindResults(result.items, relateItemListener);
        }
    }

    /**
     * Only a not-found error swaps the list for the tappable error view; other error codes are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRelateInfosError(RequestError error) {
        if (AppConstants.ERROR_NOT_FOUND == error.code) {
            relateInfosView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // -1 means no id; only ids of 0 or more are fetched, so a missing Bundle or key leaves
        // detail null.
        int cartoonId = -1;
        if (bundle != null) {
            cartoonId = bundle.getInt("cartoon_id", -1);
        }
        if (cartoonId > -1) {
            // The detail is returned directly rather than through the event bus, so the intro and
            // tags below are built in this same call.
            ComicDetailResult detailResult = ComicApi.getComicDetailSync(cartoonId);
            if (detailResult != null) {
                detail = detailResult.detail;
            }
        }
        if (detail != null) {
            // The update prompt is coloured green over [0, prompt length), and the intro appended
            // after it is grey up to the end; for example, a 12-char prompt and a 50-char intro
            // give green 0–12 and grey 12–62.
            SpannableStringBuilder builder = new SpannableStringBuilder(detail.updateCyclePrompt);
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_accent_400_color)), 0, detail.updateCyclePrompt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.append(detail.intro);
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_800_color)), detail.updateCyclePrompt.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            introduceText.setText(builder);
            introduceText.setMaxLines(4);

            // Tags arrive as one slash-separated string, so "Action/Comedy" gives two chips; empty
            // pieces, such as the middle of "Action//Comedy", are skipped by the isEmpty check.
            String tags[] = detail.tagName.split("/");
            for (String tag : tags) {
                int tagHorizontalPadding = (int) getResources().getDimension(R.dimen.padding_10);
                int marginRight = (int) getResources().getDimension(R.dimen.margin_15_size);
                if (!TextUtils.isEmpty(tag)) {
                    TextView textView = new TextView(context);
                    textView.setTextColor(getResources().getColor(R.color.grey_400_color));
                    // getDimension already returns pixels, so the size is given in px to avoid
                    // scaling it twice.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_14_size));
                    textView.setText(tag);
                    textView.setBackgroundResource(R.drawable.tag_bg);
                    textView.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = marginRight;
                    textView.setLayoutParams(params);

                    tagLayout.addView(textView);
                }
            }
        }

        // Runs whether or not the detail loaded; the result reaches getRelateInfos or
        // getRelateInfosError.
        ComicApi.loadAlsoLikes(cartoonId, eventBus);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (DetailActivity) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.details_fragment_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView introduceTitle = view.findViewById(R.id.introduce_title);
        TextView recommendationTitle = view.findViewById(R.id.recommendation_title);
        // Both titles share the one Typeface cached by FontLoader.
        introduceTitle.setTypeface(FontLoader.loadTypeface(context));
        recommendationTitle.setTypeface(FontLoader.loadTypeface(context));

        introduceText = view.findViewById(R.id.introduce_text);
        ImageView introduceMoreImage = view.findViewById(R.id.introduce_more_image);
        introduceMoreImage.setOnClickListener(introduceMoreListener);

        tagLayout = view.findViewById(R.id.tag_layout);

        relateInfosView = view.findViewById(R.id.relate_infos_view);
        relateInfosView.setVisibility(View.GONE);

        errorView = view.findViewById(R.id.relate_infos_error_view);
        // Tapping the error view retries loading the recommendations
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry needs detail.id, so a tap does nothing before the detail has loaded.
                if (detail != null) {
                    errorView.setVisibility(View.GONE);
                    ComicApi.loadAlsoLikes(detail.id, eventBus);
                }
            }
        });
        errorView.setVisibility(View.GONE);
    }
}
