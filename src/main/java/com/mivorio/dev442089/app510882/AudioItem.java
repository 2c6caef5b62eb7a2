package com.mivorio.dev442089.app510882;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The source tells an asset file in the playlist's folder, a live stream
 * and a remote file that can be downloaded apart.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, STREAM, REMOTE;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String title;
    public String description;
    public String url;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    /** One shared item with no URL, that no playlist item is the same as. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean sameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE && hasUrl();
    }

    /** The same track: the same URL, source and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && hasUrl() && url.equals(other.url)
            && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
