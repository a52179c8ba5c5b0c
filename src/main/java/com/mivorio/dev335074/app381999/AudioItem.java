package com.mivorio.dev335074.app381999;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a radio playlist: where it is (a URL, or a file in the playlist's asset folder),
 * what kind of track it is, and the text shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track in a screen's `_types` array, written there in lower case ("live",
     * "remote", "asset").
     */
    public enum TrackType {
        /** An endless stream from a radio server. */
        LIVE,
        /** A file on a web server; a .pls or .m3u one is a playlist that the manager expands. */
        REMOTE,
        /** A file in the playlist's folder of the app's assets. */
        ASSET;

        public boolean isLive() {
            return this == LIVE;
        }

        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", TrackType.REMOTE, "", "");

    public final String url;
    public final TrackType type;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String url, TrackType type, String title, String description) {
        this.url = url;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** A placeholder that is no track of any list. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: true when both are null or hold the same track. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    /** True when other is this very item (not a copy of it). */
    public boolean isSameAs(AudioItem other) {
        return this == other;
    }

    /** True when the URL means something outside the app, so it is worth sharing. */
    public boolean hasUrl() {
        return !isAsset() && !TextUtils.isEmpty(url);
    }

    /** True for a track on a web server, which the cache can download. */
    public boolean isDownloadable() {
        return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(type.name());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
