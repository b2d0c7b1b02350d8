/*
 * Shows a comment input screen with an emoji panel that is switched against the soft keyboard, and
 * returns the typed text to the caller. onCreate picks the layout, looks up the views, fills a
 * pager with emoticon sets cached in a static list, and applies the hint, button text, emoji
 * toggle and prefilled text from the intent extras. Tapping an emoji inserts its text at the
 * cursor. The send view, or Back while the panel is GONE, calls submitComment, which sets
 * RESULT_OK with the text and its line count and finishes.
 */
package com.bravovio.emojikeyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;
import com.bravovio.emojikeyboard.data.emoji.EmojiMapping;
import com.bravovio.emojikeyboard.emojitext.ChatEmojiTexts;
import com.bravovio.emojikeyboard.emojitext.LoveEmojiTexts;
import com.bravovio.emojikeyboard.ui.adapter.EmoticonPagerAdapter;
import com.bravovio.emojikeyboard.ui.fragment.EmojiPageFragment.OnEmojiClickListener;
import com.bravovio.emojikeyboard.ui.span.EmojiSpanWatcher;
import com.bravovio.emojikeyboard.ui.widget.EmoticonsEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论弹出窗口
 */
public class CommentDialogActivity extends android.support.v7.app.AppCompatActivity {
    private KPSwitchPanelLinearLayout panelLayout;
    private CheckBox emojiCheckBox;
    private EmoticonsEditText inputEditText;
    private View sendView;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private EmoticonPagerAdapter emoticonAdapter;
    /**
     * Static, so it is shared by every instance of this activity and survives for the life of the
     * process once loaded.
     */
    private static List<EmoticonSetEntity> emoticonSets;

    /**
     * 加载逻辑，默认会加载两个表情集进来
     */
    private void loadEmoticonSets() {
        // The list is built only once; later instances reuse it as is. A set is added only when
        // createEmoticonSet returns non-null, so the list holds zero, one or two sets.
        if (emoticonSets == null) {
            emoticonSets = new ArrayList<>();
            EmoticonSetEntity default1 = EmojiMapping.createEmoticonSet("panda", ChatEmojiTexts.emojiTexts);
            EmoticonSetEntity default2 = EmojiMapping.createEmoticonSet("么么哒", LoveEmojiTexts.emojiTexts);
            if (default1 != null) emoticonSets.add(default1);
            if (default2 != null) emoticonSets.add(default2);
        }
    }

    /**
     * 点击了emoji之后的响应函数，接收到消息封装对象内容之后，插入到EditText中
     */
    private OnEmojiClickListener emojiClickListener = new OnEmojiClickListener() {
        @Override public void onEmojiClick(EmojiModel emoji) { // 点击中的插入逻辑
            String text = emoji.content;
            // Editable.insert adds text without replacing anything, so with a range selected the
            // emoji goes before the selection and the selected text stays.
            int index = inputEditText.getSelectionStart();
            Editable editable = inputEditText.getText();
            editable.insert(index, text); // 光标后插入选中emoji的内容
        }
    };

    /**
     *
     * @param savedInstanceState 传递来的一些数据
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The built-in layout is used unless the caller passes an int extra "layoutId" other than
        // -1. A replacement layout must contain every id looked up below, because those views are
        // cast and used without null checks.
        int layoutId = R.layout.activity_comment_dialog;
        Intent intent = getIntent();
        if (intent != null) {
            int bundleLayoutId = intent.getIntExtra("layoutId", -1);
            if (bundleLayoutId != -1) layoutId = bundleLayoutId;
        }

        setContentView(layoutId);

        panelLayout = (KPSwitchPanelLinearLayout) findViewById(R.id.panel_root);
        emojiCheckBox = (CheckBox) findViewById(R.id.emoji_cb);
        inputEditText = (EmoticonsEditText) findViewById(R.id.editor_et);
        sendView = findViewById(R.id.send_tv);

        tabLayout = (TabLayout) findViewById(R.id.emoji_tb);
        viewPager = (ViewPager) findViewById(R.id.emoji_vp);

        inputEditText.addTextChangeListener(new EmojiSpanWatcher());

        loadEmoticonSets(); // 尝试加载资源并缓存下来
        emoticonAdapter = new EmoticonPagerAdapter(getSupportFragmentManager());
        emoticonAdapter.setOnEmojiClickListener(emojiClickListener);
        // The adapter receives the shared static list, so every instance shows the same sets.
        emoticonAdapter.setEntities(emoticonSets);
        viewPager.setAdapter(emoticonAdapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));

        /**
         * 提交操作
         */
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });

        KeyboardUtil.attach(this, panelLayout, new KeyboardUtil.OnKeyboardShowingListener() {
            @Override public void onKeyboardShowing(boolean isOpen) { }
        });
        // The checkbox mirrors whether the emoji panel is showing. Focus leaves the input while
        // the panel shows and is requested again when switching back to typing.
        KPSwitchConflictUtil.attach(panelLayout, emojiCheckBox, inputEditText, new KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(boolean isEmojiShow) {
                emojiCheckBox.setChecked(isEmojiShow);
                if (isEmojiShow) {
                    inputEditText.clearFocus();
                } else {
                    inputEditText.requestFocus();
                }
            }
        });
        // Finishes without calling setResult, so the caller gets RESULT_CANCELED and no text.
        findViewById(R.id.empty_fl).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        /**
         * 从启动参数中读取提示文字和已有的输入内容
         */
        Bundle args = getIntent().getExtras();
        if (args != null) {
            String hint = args.getString("COMMENT_INPUT_HINT");
            String btnText = args.getString("COMMENT_BTN_HINT");
            // getBoolean returns false when the key is absent, so the emoji toggle is hidden
            // unless the caller asks for it.
            boolean enableEmo = args.getBoolean("COMMENT_SHOW_EMO"); // 默认enable = false

            emojiCheckBox.setVisibility(enableEmo ? View.VISIBLE : View.GONE);

            if (!TextUtils.isEmpty(hint))               inputEditText.setHint(hint);
            // Button text is applied only when the send view is a TextView; any other view keeps
            // what its layout defines.
            if (!TextUtils.isEmpty(btnText) && sendView instanceof TextView) {
                ((TextView) sendView).setText(btnText);
            }

            String article = args.getString("KEY_EDITOR_CONTENT");
            if (!TextUtils.isEmpty(article)) {
                args.getInt("INPUT_CONTENT_LINE_COUNT", 1);
                // Uses the same "KEY_EDITOR_CONTENT" key that submitComment writes, so a caller
                // can pass back the last result to resume editing.
                inputEditText.setText(article);
            }
        }

        // The panel starts VISIBLE, so the first Back press hides the panel and keyboard rather
        // than submitting.
        panelLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean beHandle = false;
        // Back is handled on key up only. While the panel is visible, Back hides panel and keyboard. While it
        // is GONE, Back submits the text instead of discarding it. If it is INVISIBLE, default
        // handling runs.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Only the Back key is examined; every other key, and every ACTION_DOWN event, goes to
            // the default dispatch.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (panelLayout.getVisibility() == View.VISIBLE) {
                        KPSwitchConflictUtil.hidePanelAndKeyboard(panelLayout);
                        beHandle = true;
                    } else if (panelLayout.getVisibility() == View.GONE) {
                        submitComment();
                        beHandle = true;
                    }
            }
        }

        // A handled Back returns true without calling super, so the activity's default Back
        // handling does not run for that event.
        return beHandle ? (beHandle = true) : super.dispatchKeyEvent(event);
    }

    /**
     * 点击提交文字之后
     */
    private void submitComment() {
        // The result carries the plain string from the editor plus the line count the EditText
        // reports for its current layout.
        String content = inputEditText.getText().toString();

        Intent intent = new Intent();
        intent.putExtra("KEY_EDITOR_CONTENT", content); // 保存用户输入
        intent.putExtra("INPUT_CONTENT_LINE_COUNT", inputEditText.getLineCount());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passing 0 for both animations turns off the transition animation when this activity is
        // paused.
        overridePendingTransition(0, 0);
    }
}
