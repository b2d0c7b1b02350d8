/*
 * Holds one downloaded comic's fields as public values and moves them between Android components
 * through Parcelable. writeToParcel flattens the fields, and CREATOR rebuilds an object by way of
 * the private Parcel constructor.
 */
package com.sysato.comic.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One downloaded comic, as stored in the download_detail table. Parcelable: the Parcel
 * constructor reads the fields in the order writeToParcel writes them.
 */
public class DownloadDetailInfo implements Parcelable {

    public DownloadDetailInfo() {
    }

    /**
     * A new field must be added at the same place here and in writeToParcel, or every later field
     * is read from the wrong bytes.
     */
    private DownloadDetailInfo(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        imageUrl = parcel.readString();
        author = parcel.readString();
        episodeCount = parcel.readInt();
        type = parcel.readInt();
        status = parcel.readInt();
        timestamp = parcel.readLong();
        downloadPath = parcel.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(author);
        dest.writeInt(episodeCount);
        dest.writeInt(type);
        dest.writeInt(status);
        // timestamp is written as a long, so the reader must use readLong, not readInt.
        dest.writeLong(timestamp);
        dest.writeString(downloadPath);
    }

    public int id;
    public String name;
    public String imageUrl;
    public String author;
    public int episodeCount;
    public int type;
    public int status;
    public long timestamp;
    public String downloadPath;

    /**
     * Android looks up this static field by name when unparcelling; newArray lets it build typed
     * arrays for lists of this class.
     */
    public static final Creator<DownloadDetailInfo> CREATOR = new Creator<DownloadDetailInfo>() {
        @Override
        public DownloadDetailInfo createFromParcel(Parcel parcel) {
            return new DownloadDetailInfo(parcel);
        }

        @Override
        public DownloadDetailInfo[] newArray(int size) {
            return new DownloadDetailInfo[size];
        }
    };
}
