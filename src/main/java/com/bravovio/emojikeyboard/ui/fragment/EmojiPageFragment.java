/*
 * Shows one emoji group as a four-column grid. onCreate reads the group from the
 * "PageSetEntityKey" argument, onViewCreated sets up the RecyclerView, and the inner adapter binds
 * each cell's icon through the shared ImageLoader. A tap passes the cell's EmojiModel, stored as
 * the item view's tag, to the listener set by the pager adapter; without a listener the tap is
 * ignored.
 */
package com.bravovio.emojikeyboard.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravovio.emojikeyboard.R;
import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;
import com.bravovio.emojikeyboard.data.image.ImageLoader;

import java.util.List;

/**
 * Description: 表情单页展示Fragment
 */
public class EmojiPageFragment extends Fragment {

    private RecyclerView recyclerView;

    /**
     * Stays null when the arguments or the group are missing, which getItemCount turns into an
     * empty grid.
     */
    private List<EmojiModel> emojis;

    /**
     * Not saved with the fragment; the pager adapter sets it again each time the page is
     * instantiated.
     */
    OnEmojiClickListener listener;

    public void setOnEmojiClickListener(OnEmojiClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            EmoticonSetEntity data = bundle.getParcelable("PageSetEntityKey");
            if (data != null) {
                emojis = data.emojiModels;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoji, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.emoji_ryv);
        // The grid's own size does not depend on its contents, so the RecyclerView can skip
        // re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new EmojiAdapter());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
    }

    public class EmojiAdapter extends RecyclerView.Adapter {

        public EmojiViewHolder createEmojiViewHolder(ViewGroup parent, int viewType) {
            return new EmojiViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emoji, parent, false));
        }

        /**
         * Reads the emoji from the fragment's list by position; display() decodes file and asset
         * images on this thread.
         */
        public void bindEmojiViewHolder(EmojiViewHolder holder, int position) {
            EmojiModel emoji = emojis.get(position);
            ImageLoader.getInstance(getContext()).display(emoji.iconUri, holder.icon);
            // The tag carries the model to the click handler, so after recycling the listener gets
            // whichever emoji the view currently shows.
            holder.itemView.setTag(emoji);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onEmojiClick((EmojiModel) v.getTag());
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            return emojis == null ? 0 : emojis.size();
        }

        /**
         * The cast holds because onCreateViewHolder creates only EmojiViewHolder instances.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindEmojiViewHolder((EmojiViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createEmojiViewHolder(parent, viewType);
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;

            public EmojiViewHolder(View itemView) {
                super(itemView);
                icon = ((ImageView) itemView.findViewById(R.id.emoji_iv));
            }
        }
    }

    public interface OnEmojiClickListener {
        public void onEmojiClick(EmojiModel emojiModel);
    }
}
