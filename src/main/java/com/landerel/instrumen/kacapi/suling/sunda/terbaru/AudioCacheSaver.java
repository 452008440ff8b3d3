package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (see AudioCacheService.getCacheMap) to that file in
 * the app's files, and answers with a SAVED or ERROR broadcast carrying the request's extras.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundIfNeeded(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes map to fileName in the app's files through a temporary file, so a failed write leaves
     * the old file whole.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File temp = context.getFileStreamPath(fileName + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            map.write(out);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot replace " + file);
        }
    }

    /**
     * From API 26 a service started with startForegroundService must go to the foreground at once.
     * The channel "audio_cache" is created by AudioCacheService, which starts these services.
     */
    static void startForegroundIfNeeded(Service service) {
        if (Build.VERSION.SDK_INT >= 26) {
            service.startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setShowWhen(false).build());
        }
    }
}
