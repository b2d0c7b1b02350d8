/*
 * Parcelable emoji group made of a name, a group icon URI and the list of EmojiModel items it
 * shows. The list travels through writeList and readList, so each item is parcelled through
 * EmojiModel's own CREATOR. EmoticonPagerAdapter uses this to hand a whole group to a page
 * fragment.
 */
package com.bravovio.emojikeyboard.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EmoticonSetEntity implements Parcelable {

    public String name;//组名

    public String setIconUri;//图标

    public List<EmojiModel> emojiModels;//对应组表情列表

    /**
     * Starts with an empty list so callers can add items without a null check.
     */
    public EmoticonSetEntity() {
        emojiModels = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "EmoticonSetEntity{" +
                "name='" + name + '\'' +
                ", setIconUri='" + setIconUri + '\'' +
                ", emojiModels=" + emojiModels +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.setIconUri);
        dest.writeList(this.emojiModels);
    }

    protected EmoticonSetEntity(Parcel in) {
        this.name = in.readString();
        this.setIconUri = in.readString();
        // readList fills an existing list, so one is created first; the class loader lets it find
        // EmojiModel's CREATOR.
        this.emojiModels = new ArrayList<>();
        in.readList(this.emojiModels, EmojiModel.class.getClassLoader());
    }

    public static final Creator<EmoticonSetEntity> CREATOR = new Creator<EmoticonSetEntity>() {
        @Override
        public EmoticonSetEntity createFromParcel(Parcel source) {
            return new EmoticonSetEntity(source);
        }

        @Override
        public EmoticonSetEntity[] newArray(int size) {
            return new EmoticonSetEntity[size];
        }
    };
}
