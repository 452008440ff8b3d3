package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * What a track-info task found for one track: a live stream's status (song title, online flag,
 * listener counts, bitrate) or a file's tags (title, artist, album, year). Fields a source does
 * not give stay 0 or null. empty() is the shared "nothing found" value, compared by identity.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("", null, null, null);

    private final String songTitle;
    /** Non-zero when the stream's source is connected. */
    public final int online;
    public final int currentListeners;
    /** Unique listeners. */
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    public final String artist;
    public final String album;
    public final String year;

    /** A live stream's status. */
    public TrackInfo(String songTitle, int online, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle != null ? songTitle : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.artist = null;
        this.album = null;
        this.year = null;
    }

    /** A file's tags; any of them may be null. */
    public TrackInfo(String title, String artist, String album, String year) {
        this.songTitle = title != null ? title : "";
        this.online = 0;
        this.currentListeners = 0;
        this.uniqueListeners = 0;
        this.peakListeners = 0;
        this.maxListeners = 0;
        this.bitrate = 0;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The single "nothing found" value. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The stream's current song, or the title tag; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
