package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use: on SET_DOWNLOADED it
 * marks KEY as DOWNLOADED with the file PATH in AUDIO_CACHE_FILENAME, using the map registered
 * under that name if there is one, else the file's contents, and saves the file. It answers
 * SAVED or ERROR with the request's extras. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForegroundIfNeeded(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.KEY");
        String path = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PATH");
        String result = "ERROR";
        if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && (fileName != null) && (fileName.length() > 0) && (key != null) && (path != null)) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.load(this, fileName)
                            : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
