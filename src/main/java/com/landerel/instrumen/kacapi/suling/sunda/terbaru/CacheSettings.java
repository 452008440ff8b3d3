package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.os.Environment;

/**
 * Whether the track cache may be used. The cache lives on external storage (see
 * AudioCacheMap.getDirectory), so it is usable only while that storage is mounted writable.
 */
public class CacheSettings {
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are resumed whenever the cache itself is usable.
     */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
