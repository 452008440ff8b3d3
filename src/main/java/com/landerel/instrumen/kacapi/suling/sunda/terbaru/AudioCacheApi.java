package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    /**
     * Told about every status change of a cache item, on the thread that made it.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
