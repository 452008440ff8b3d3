package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy. The screens read the fields
 * directly; the map is the only writer.
 */
public class CacheItem {
    /**
     * Download states set by AudioCacheService and playback states set by the screens, in one
     * enum, since both pass through setItemStatus. NONE means nothing is cached or going on.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the cached file is known to be complete and kept.
     */
    public boolean flagged;
    /**
     * Name of the cached file inside the map's directory; empty when there is none.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Last playback or download position recorded for the item.
     */
    public int progress;

    /**
     * The shared item returned for a key that has no entry; nothing writes to it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
