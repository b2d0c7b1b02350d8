/*
 * Pager adapter that gives each emoji group its own page fragment. setEntities supplies the groups
 * and refreshes the pager. getItem packs a group into the fragment's arguments under
 * "PageSetEntityKey", the key EmojiPageFragment reads back. The click listener is set again in
 * instantiateItem because a fragment the FragmentManager kept or restored is returned without
 * getItem being called.
 */
package com.bravovio.emojikeyboard.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;
import com.bravovio.emojikeyboard.ui.fragment.EmojiPageFragment;
import com.bravovio.emojikeyboard.ui.fragment.EmojiPageFragment.OnEmojiClickListener;

import java.util.List;

/**
 * Description: 每个表情组一页
 */

public class EmoticonPagerAdapter extends FragmentPagerAdapter {

    private List<EmoticonSetEntity> entities;

    private OnEmojiClickListener listener;


    public EmoticonPagerAdapter(FragmentManager fm) {
        super(fm);
    }


    @Override
    public Fragment getItem(int position) {
        EmoticonSetEntity entity = entities.get(position);
        EmojiPageFragment fragment = new EmojiPageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("PageSetEntityKey", entity);
        fragment.setArguments(bundle);
        fragment.setOnEmojiClickListener(listener);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof EmojiPageFragment) {
            ((EmojiPageFragment) item).setOnEmojiClickListener(listener);
        }
        return item;
    }

    /**
     * Fragments already created keep the old listener until their next instantiateItem.
     */
    public void setOnEmojiClickListener(OnEmojiClickListener listener){
        this.listener = listener;
    }

    public void setEntities(List<EmoticonSetEntity> entities) {
        this.entities = entities;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // Reports zero pages before setEntities is called.
        return entities == null ? 0 : entities.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        EmoticonSetEntity entity = entities.get(position);
        // A null group entry gives an empty tab title.
        return entity == null ? "" : entity.name;
    }

}
