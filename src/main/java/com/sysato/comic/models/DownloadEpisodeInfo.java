/*
 * Carries one episode's download state between Android components through a Parcel. The public
 * constructor sets defaults, and writeToParcel writes all thirteen fields in a fixed order. The
 * private Parcel constructor, reached through CREATOR, reads them back in that same order with
 * matching types. The class also acts as a raw Comparator that orders entries ascending by
 * sortIndex.
 */
package com.sysato.comic.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class DownloadEpisodeInfo implements Parcelable,Comparator {

    /**
     * Defaults: episodeId, downloadStatus, sortIndex and totalBytes are -1; downloadedBytes,
     * progress, speed, totalEpisodeSize and flags are 0; downloadType is 4; and the strings are
     * null.
     */
    public DownloadEpisodeInfo() {
        episodeId = -1;
        title = null;
        filePath = null;
        downloadStatus = -1;
        downloadType = 4;
        sortIndex = -1;
        downloadedBytes = 0l;
        totalBytes = -1;
        progress = 0;
        url = null;
        speed = 0;
        totalEpisodeSize = 0;
        flags = 0;
    }

    /**
     * Must read in exactly the order and types that writeToParcel writes, because one mismatch
     * shifts every later read. For example, downloadedBytes is read as a long and totalBytes as an
     * int, matching the writes.
     */
    private DownloadEpisodeInfo(Parcel parcel) {
        episodeId = parcel.readInt();
        title = parcel.readString();
        filePath = parcel.readString();
        downloadStatus = parcel.readInt();
        downloadType = parcel.readInt();
        sortIndex = parcel.readInt();
        downloadedBytes = parcel.readLong();
        totalBytes = parcel.readInt();
        progress = parcel.readInt();
        url = parcel.readString();
        speed = parcel.readFloat();
        totalEpisodeSize = parcel.readLong();
        flags = parcel.readInt();
    }

    /**
     * Returning 0 declares that the parcelled content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(episodeId);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeInt(downloadStatus);
        dest.writeInt(downloadType);
        dest.writeInt(sortIndex);
        dest.writeLong(downloadedBytes);
        dest.writeInt(totalBytes);
        dest.writeInt(progress);
        dest.writeString(url);
        dest.writeFloat(speed);
        dest.writeLong(totalEpisodeSize);
        dest.writeInt(this.flags);
    }

    public int episodeId;
    public String title;
    public String filePath;
    public int downloadStatus;
    public int downloadType;
    public int sortIndex;
    public long downloadedBytes;
    public int totalBytes;
    public int progress;
    public String url;
    public float speed;
    public long totalEpisodeSize;
    public int flags;

    /**
     * Android looks up this static CREATOR to rebuild instances, and within this class it is the
     * only caller of the private Parcel constructor.
     */
    public static final Creator<DownloadEpisodeInfo> CREATOR = new Creator<DownloadEpisodeInfo>() {
        @Override
        public DownloadEpisodeInfo createFromParcel(Parcel parcel) {
            return new DownloadEpisodeInfo(parcel);
        }

        @Override
        public DownloadEpisodeInfo[] newArray(int size) {
            return new DownloadEpisodeInfo[size];
        }
    };

	/**
	 * Orders ascending by sortIndex: 2 against 7 gives -1. A null on either side gives 0, and an
	 * argument of any other type throws ClassCastException at the cast.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo)o1;
		DownloadEpisodeInfo episodeInfo2 = (DownloadEpisodeInfo)o2;
		 if(episodeInfo != null && episodeInfo2!= null && episodeInfo.sortIndex > episodeInfo2.sortIndex){
			 return 1;
		 }else if(episodeInfo != null && episodeInfo2!= null && episodeInfo.sortIndex < episodeInfo2.sortIndex){
			 return -1;
		 }else{
			 return 0;
		 }
		
	}
}
