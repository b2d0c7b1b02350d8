/*
 * Parcelable value holding one emoji's icon URI and its text content. writeToParcel and the Parcel
 * constructor must keep the same field order, iconUri then content, so that CREATOR can rebuild an
 * instance sent in a Bundle.
 */
package com.bravovio.emojikeyboard.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EmojiModel implements Parcelable {

    public String iconUri;//图标uri

    public String content;//标签

    public EmojiModel() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "EmojiModel{" +
                "iconUri='" + iconUri + '\'' +
                ", content='" + content + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.iconUri);
        dest.writeString(this.content);
    }

    /**
     * Reads the strings in the order writeToParcel wrote them; changing the order on only one side
     * would swap the two fields.
     */
    protected EmojiModel(Parcel in) {
        this.iconUri = in.readString();
        this.content = in.readString();
    }

    public static final Creator<EmojiModel> CREATOR = new Creator<EmojiModel>() {
        @Override
        public EmojiModel createFromParcel(Parcel source) {
            return new EmojiModel(source);
        }

        @Override
        public EmojiModel[] newArray(int size) {
            return new EmojiModel[size];
        }
    };
}
