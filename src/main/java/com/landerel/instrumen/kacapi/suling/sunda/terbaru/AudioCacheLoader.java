package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map, registers it under that
 * name (AudioCacheService.registerCacheMap) and answers LOADED; FILE_NOT_FOUND or ERROR when it
 * cannot. Each answer carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "ERROR";
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!getFileStreamPath(fileName).exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.registerCacheMap(fileName, load(this, fileName));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a file written by AudioCacheSaver.save into a map without listeners.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        FileInputStream in = new FileInputStream(file);
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }
}
