package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 *
 * The track type comes from the R.array.*_track_types arrays, one string per track:
 * "asset" (a file under the playlist's asset folder, opened with openFd(folder + "/" + uri)),
 * "remote" (an audio file at an http(s) URL, which may be cached) or
 * "stream" (a live stream URL). An unknown or missing type is "remote" for an http(s) URI and
 * "asset" otherwise.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from.
     */
    public enum StreamType {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream");

        final String typeName;

        StreamType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type for a track type string of the resource arrays.
         */
        static StreamType fromName(String name, String uri) {
            for (StreamType type : values()) {
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return uri != null && (uri.startsWith("http://") || uri.startsWith("https://")) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public StreamType type;

    public AudioItem(String uri, String title, String description, StreamType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no track"; never null.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Remote items and live streams show their URI when shared.
     */
    public boolean isRemote() {
        return type != StreamType.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache; assets are local and streams endless.
     */
    public boolean isCacheable() {
        return type == StreamType.REMOTE;
    }

    public boolean isAsset() {
        return type == StreamType.ASSET;
    }

    /**
     * The same track: same URI, type and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Null-safe isSameAs; two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // ------------------------------------------------------------------------
    // Parcelable.
    // ------------------------------------------------------------------------

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        type = StreamType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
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
