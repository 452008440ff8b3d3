/*
 * Keeps an in-memory map of audio download items for one named cache file at a time, starts
 * downloads for it, and reports each step to the app through local broadcasts. Downloading, saving
 * and loading run in separate services started by intent: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Their results come back through four inner receivers,
 * which are registered in onCreate and removed in onDestroy. Maps are shared through a static
 * name-to-map registry, and startSaving registers a map before starting a saver whose intent
 * carries only the name. Each download started by download() takes one foreground slot and marks
 * its key pending. A completion, cancel or error for a pending or current-file key gives the slot
 * back, and when no slots remain the map is saved if it changed and the notification is removed.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheApi
{
    /**
     * Static registry from cache file name to map, created on first registration. Because it is
     * static, its entries outlive any single service instance, and getCacheMap reads from it. It
     * is a ConcurrentHashMap, so single lookups and updates need no outside lock.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped by itemListener and by a completed load. isChanged compares it with lastSaveTime: a
     * change at 1000 ms with the last save at 900 ms counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Stamped when the saver reports SAVED for the file being saved. The map then counts as clean
     * until the next change.
     */
    private long lastSaveTime;
    /**
     * Number of downloads holding the foreground notification. For example, two download() calls
     * raise it to 2. The first DOWNLOADED drops it to 1 and the service stays in the foreground.
     * The second drops it to 0, which saves if changed and calls stopForeground(true). Each
     * decrement site clamps the value at 0.
     */
    private int foregroundCount;
    /**
     * Empty means no file has been chosen yet. switchFile treats that case as the first switch and
     * merges the map already in use into the target file's map.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaving skips a second request for the same name, and the
     * saver receiver ignores results for any other name. Each saver outcome resets it to "".
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight. startLoader skips a repeat request for the same name, and
     * the loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR results for other names.
     * mergeAndDelete loads do not set it.
     */
    private String loadingFileName;
    /**
     * A file name to load once the current save ends. Each saver outcome starts the loader for it
     * and resets it to "", and startLoader also resets it when it loads that same name.
     */
    private String queuedFileName = "";

    /**
     * Reports a map's delete outcome as a DELETED broadcast, or as an error broadcast that names
     * the path. It is declared before cacheMap because field initializers run in order: cacheMap's
     * initializer passes it along, and it would still be null if declared later.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
        public final void onDelete(String fromUri, String toPath, boolean ok) {
            if (ok)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Map in use before any file is chosen, built at instance construction. onCreate replaces it
     * only if it is null or EMPTY, and then attaches itemListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), mapListener);

    /**
     * Installed as the status listener of each map this service adopts. Stamping lastChangeTime is
     * what makes isChanged true, so the change is written by the next saveIfChanged. It also sends
     * STATUS_CHANGE carrying the state name and the key.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener()
    {
        public final void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.STATUS", status.name());
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheApi.StatusListener statusListener;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Keys with a download started or seen downloading that has not yet finished, been cancelled
     * or failed. Each removal site sets it back to null once it is empty, so null and empty mean
     * the same.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity passed to every AudioCacheMap this class constructs.
     */
    static int getCacheCapacity()
    {
        return 1024;
    }

    /**
     * Each call takes one slot. All calls use the same notification id, so repeated calls replace
     * a single notification rather than adding more.
     */
    private void showForeground(Notification notification) {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Skips null or empty keys, a null map, and a key already being saved. The saver intent
     * carries only the file name, so the map is registered under that name first.
     * startForegroundService is used because the saver is started while the app may be in the
     * background; on API 26+ the platform then expects that service to go foreground shortly.
     */
    private void startSaving(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0) &&
                (map != null) && (!key.equals(savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(key, map);
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME", key);
            savingFileName = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Null or empty keys are ignored. A null map removes the entry, so passing null is how a name
     * is dropped from the registry.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null)
                cacheMaps.put(key, map);
            else
                cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        return ((key != null) && (key.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(key) : null;
    }

    /**
     * Persists a "notfound_" + name flag in the private "AudioCacheService" preferences. apply()
     * writes asynchronously. mergeAndDelete reads this flag and skips names that have it.
     */
    private static void markNotFound(Context context, String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Defaults to false when the key is empty or the flag was never written.
     */
    private static boolean isNotFound(Context context, String key)
    {
        boolean notFound = false;
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }

    /**
     * Keeps the text after the last separator. The backslash is tried only when the name has no
     * forward slash. For example, "music/a/song.tmp" gives "song.tmp", "dir\\x.mp3" gives "x.mp3",
     * "a\\b/c" gives "c", and null gives "".
     */
    static String getFileName(String fileName)
    {
        if (fileName == null)
            fileName = "";
        else {
            int index = fileName.lastIndexOf('/');
            if (index < 0) {
                index = fileName.lastIndexOf('\\');
            }
            if (index >= 0)
                fileName = fileName.substring(index + 1);
        }
        return fileName;
    }

    /**
     * Registers the current map under the current name before saving, so the saver can find it
     * under that name.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cacheMap);
        saveCacheFile(currentFileName);
    }

    /**
     * Always saves the map now in use, whichever name is given.
     */
    private void saveCacheFile(String key) {
        startSaving(key, cacheMap);
    }

    /**
     * ArraySet keeps one copy of each key, so marking a key twice has no effect.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Safe to call with a null key or before any key has been marked.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * Skips null or empty names and a load already running for the same name. The loader is
     * started with plain startService, unlike the saver. Its LOADED result reaches
     * AudioCacheLoaderReceiver, which adopts the map only if the name is still the current file.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * All local broadcasts carry CATEGORY_DEFAULT. An intent matches a filter only if each of its
     * categories is in the filter, so listeners must add that category.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent on a finished download, from either the downloader receiver or the updater receiver,
     * with the source key and the final path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file is deleted, both from deleteCachedFile and from the map's delete
     * listener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations, so receivers cannot tell from the action alone
     * which one it was.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage but with no message and an empty FILE extra. It is used
     * when the failing component supplied no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the failing key together with a readable message under the shared ERROR action.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs when the last foreground slot is released and in onDestroy, saving the map in use under
     * currentFileName.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so text and progress set by one call remain on later notifications
     * until overwritten. download() resets the content text to "" for that reason. The
     * "audio_cache" channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }return notificationBuilder;
    }

    /**
     * Returns "" when there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns true at once for a key that is already pending, without counting another foreground
     * slot. If overwrite is false and the map has a file for the key that still exists on disk,
     * the item goes NONE and ALREADY_IN_CACHE is sent instead of downloading. A recorded file
     * that is missing from disk is downloaded again. Returns false for an empty key, a null map,
     * or caching disabled in CacheSettings.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before the null and empty checks; isPending(null) is false, so a null key still
        // falls through to return false.
        if (isPending(key)) {
            return true;
        }

        if ((cacheMap == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        // The disk check runs only when overwrite is false. With overwrite true, an existing file
        // is fetched again.
        if (!overwrite) {
            if (cacheMap.hasCacheFile(key)) {
                String oldPath = cacheMap.getFilePath(key);
                if (new File(oldPath).exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.NONE);
                    broadcastAlreadyInCache(key, oldPath);
                    return true;
                }
            }
        }

        // The enabled check comes after the cache hit. An already cached file is still reported
        // while caching is disabled, but nothing new is fetched.
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        // The item is marked QUEUED and its path is set to the temp path before the downloader
        // starts, so UI that reads the map sees the queued state at once.
        cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

        // The result of mkdirs is ignored; it returns false when the directory already exists.
        new File(cacheMap.getDirectory()).mkdirs();
        String tempPath = cacheMap.getTempPath(key);
        cacheMap.setPath(key, tempPath);

        {
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", key);
            // TO_PATH is read back from the map after setPath, so it is whatever path the map now
            // holds for the key.
            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH", cacheMap.getFilePath(key));
            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", autoplay);
            // Tags the request with the file that was current when it started.
            // FileDownloaderReceiver compares this tag with currentFileName after any later
            // switch.
            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always told not to overwrite. The overwrite argument affects only
            // the cache check above.
            downloadIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.OVERWRITE", false);
            // Tells the downloader to reject text/html responses.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // The slot and notification are taken before the downloader starts. The key is marked
            // pending right after, so a repeat call returns true at the top without taking a
            // second slot.
            showForeground(getNotificationBuilder().setContentText("").build());
            startService(downloadIntent);
            markPending(key);
        }
        return true;
    }

    /**
     * A plain download: no overwrite, no autoplay, no play intent.
     */
    public final boolean queueDownload(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The foreground slot is given back
     * later, when the downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", key);

                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String key)
    {
        // Returns false without a map, for an empty key, while caching is disabled, or when the
        // map has no file for the key.
        if ((cacheMap == null) || (key == null) || (key.length() <= 0) || (!CacheSettings.isCacheEnabled()) || (!cacheMap.hasCacheFile(key)))
        {
            return false;
        }
        final String path = cacheMap.getFilePath(key);
        // When the recorded path is empty, nothing changes and the method still returns true.
        if ((path != null) && (path.length() > 0)) {
            if (new File(path).exists()) {
                // The delete runs in FileDeleteTask and the callback reports the result. The map
                // is cleared only on success, so a failed delete leaves the item flagged.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    public final void onDeleteResult(boolean ok) {
                        if (ok) {
                            cacheMap.setFlag(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.NONE);
                            broadcastDeleted(key, path);
                        }else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(new String[] { path });
            } else {
                cacheMap.setFlag(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.NONE);
            }
        }return true;
    }

    /**
     * fileName must not be null, because length() is called on it. Names flagged not-found and the
     * current file are skipped. The result arrives as a LOADED broadcast with MERGE_AND_DELETE
     * set.
     */
    public final void mergeAndDelete(String fileName) {
        if ((fileName.length() > 0) && (!isNotFound(this, fileName)) && (!fileName.equals(currentFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME", fileName);
            intent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * fileName must not be null. Switching to the current name does nothing. The first switch,
     * when no name is current yet, merges the map in use into the target. Later switches save the
     * old file first and adopt the target's map unmerged.
     */
    public final void switchFile(String fileName)
    {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // Saves the outgoing file under its own name before currentFileName changes.
                // Reversing the order would save the old map under the new name.
                saveCurrent();
            }
            // With no map at all, saving is skipped and the target is adopted or loaded directly.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * An unregistered name gets a fresh empty map, which is registered and loaded. When LOADED
     * arrives for that name while it is still current, this runs again with clean set to true. If
     * the registry then holds a different map, the one in use is merged into it.
     */
    private void setCurrentFile(String fileName, boolean clean) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), mapListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // Listeners are reattached because a map kept in the registry had them cleared in
            // onDestroy.
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if ((clean) && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * The setters below do nothing without a map, which is the case after onDestroy.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flagged) {
        if (cacheMap != null)
            cacheMap.setFlag(key, flagged);
    }

    public final void setItemProgress(String key, int bytes) {
        if (cacheMap != null)
            cacheMap.setProgress(key, bytes);
    }

    public final void setItemStatusWithProgress(String key, int bytes, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatusWithProgress(key, bytes, status);
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final String getCachedUri(String key) {
        return cacheMap != null ? cacheMap.getCachedUri(key) : "";
    }

    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    public final boolean hasCacheFile(String key) {
        return cacheMap != null ? cacheMap.hasCacheFile(key) : false;
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        /**
         * A download event is acted on only if it was tagged with the current cache file name, or
         * if the current map already has an item for the key. The exception is DOWNLOADED
         * for another file, which is forwarded to the updater.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // True when the event's tag equals the file now current. Untagged events count as not
            // current.
            boolean current = false;

            String cacheFileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null) {
                if (cacheFileName.equals(currentFileName))
                    current = true;
            }
            boolean hasKey;
            String key, path;
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI");
                if (key != null) {
                    hasKey = (key.length() > 0);

                    // For downloads started by download(), the key is already pending, so marking
                    // it again has no effect.
                    if ((hasKey) && ((current) || (cacheMap.hasItem(key)))) {
                        path = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        markPending(key);

                        // Relays the downloader's event as this service's own DOWNLOADING action,
                        // with the key and the target path.
                        Intent local = new Intent();
                        local.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.DOWNLOADING");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI", key);
                        local.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(local);
                    }
                }
            }

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI");
                if (key != null) {
                    hasKey = key.length() > 0;
                    if (hasKey) {
                        if ((current) || (cacheMap.hasItem(key))) {
                            path = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH");

                            // The item is flagged as having a file before its status becomes
                            // DOWNLOADED.
                            cacheMap.setFlag(key, true);
                            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            // Sent only when autoplay was requested. A cancelled PendingIntent is
                            // ignored, so playback just does not start.
                            if (intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", false)) {
                                PendingIntent playIntent = intent.getParcelableExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT");
                                if (playIntent != null) {
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                }
                            }

                            // True when this download holds a foreground slot: it belongs to the
                            // current file or was marked pending.
                            boolean holdsSlot = false;
                            if ((current) || (isPending(key)))
                                holdsSlot = true;
                            // The key is removed from the pending set only after holdsSlot was
                            // computed; removing it first would make isPending false and leak the
                            // slot.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            broadcastDownloaded(key, path);
                            // Only downloads that hold a slot give one back. For example, with
                            // foregroundCount 1, this sets it to 0, saves if changed and drops the
                            // notification.
                            if (holdsSlot) {
                                foregroundCount -= 1;
                                if (foregroundCount <= 0) {
                                    foregroundCount = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // The download belongs to another cache file; let the updater record it there.
                        if (!current) {
                            path = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH");
                            if ((cacheFileName != null) && (cacheFileName.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0))
                            {
                                // All of the downloader's extras are copied, then the file name,
                                // KEY and PATH are set explicitly. A non-current key already in
                                // the current map also passes the block above, so both the current
                                // map and the updater record it.
                                Intent updIntent = new Intent("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                if (intent != null)
                                {
                                    updIntent.putExtras(intent.getExtras());
                                }
                                updIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                updIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.KEY", key);
                                updIntent.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI");
                if (key != null) {
                    hasKey = key.length() > 0;
                    if ((hasKey) && ((current) || (cacheMap.hasItem(key)))) {
                        // Both values default to 0 when missing.
                        long progress = intent.getLongExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PROGRESS_BYTES", 0L);
                        long estimatedSize = intent.getLongExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TOTAL_BYTES", 0L);
                        // The notification shows only the last path segment, for example
                        // "song.tmp".
                        String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.TO_PATH");
                        if (fileName == null)
                            fileName = "";
                        else {
                            fileName = AudioCacheService.getFileName(fileName);
                        }
                        // setProgress takes ints, so byte counts are narrowed with a cast. Counts
                        // up to Integer.MAX_VALUE pass through unchanged.
                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)estimatedSize, (int)progress, false).build();
                        // Uses the foreground notification's id, so progress updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                        return;
                    }
                }return;
            }

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI");
                if (key != null) {
                    hasKey = key.length() > 0;
                    if ((hasKey) && ((current) || (cacheMap.hasItem(key)))) {
                        // The status is set for any matching key, but only a current-file or
                        // pending download gives back a slot below.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if ((current) || (isPending(key))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI");
                if (key != null) {
                    hasKey = key.length() > 0;
                    if ((hasKey) && ((current) || (cacheMap.hasItem(key)))) {
                        // A readable message from the downloader is passed on. Without one, the
                        // generic ERROR is sent with an empty FILE.
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // Slot release mirrors the DOWNLOADED and CANCELLED branches: the key
                        // leaves the pending set, the count drops, and the last slot saves and
                        // stops the foreground.
                        if ((current) || (isPending(key))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver outcomes for the file named in savingFileName. Every outcome resets that name,
     * so startSaving accepts the same name again later, and then loads any queued name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME");
                // Results for a name other than the one being saved are ignored.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // Stamping the save time makes isChanged false until itemListener or a load
                    // records a newer change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent local = new Intent();
                    local.setAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.broadcast.SAVED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(local);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime as it was, so the map still counts as changed.
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // A failed save likewise keeps the map marked as changed.
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. Plain loads adopt the loaded map for the current file. Merge loads
     * fold the current map into the loaded one and remove the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        boolean merged = false;
                        // Example: with "a" current, mergeAndDelete("b") loads b. The current
                        // map's entries are merged into b's map. That map becomes current and is
                        // registered under "a". The file b is deleted and flagged not-found, and
                        // its registry entry is removed.
                        if (intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.MERGE_AND_DELETE", false)) {
                            if ((fileName.length() > 0) && (!fileName.equals(currentFileName))) {
                                AudioCacheMap newMap = getCacheMap(fileName);
                                if (newMap != null) {
                                    newMap.deleteListener = mapListener;
                                    newMap.statusListener = itemListener;
                                    // The merge goes into the loaded map, and that map is kept.
                                    if ((newMap != cacheMap) && (cacheMap != null))
                                        newMap.mergeFrom(cacheMap);
                                    cacheMap = newMap;
                                    registerCacheMap(currentFileName, cacheMap);
                                    merged = true;
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete result is ignored.
                                    File oldFile = getFileStreamPath(fileName);
                                    String oldPath = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            public final void onDeleteResult(boolean ok) {
                                            }
                                        });
                                        deleteTask.execute(new String[] { oldPath });
                                    }

                                    // The not-found flag makes later mergeAndDelete calls skip
                                    // this name.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }
                        else if (fileName.equals(currentFileName)) {
                            // The name is still current, so the loaded map is adopted and the map
                            // used meanwhile is merged into it.
                            setCurrentFile(fileName, true);
                            merged = true;
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                        }
                        if (merged) {
                            // Counts the load or merge as a change, so the next saveIfChanged
                            // writes the result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Merge loads never set loadingFileName, so only plain loads reset it.
                            if (!intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.MERGE_AND_DELETE", false)) {
                                loadingFileName = "";
                            }
                        }
                    }
                }
                return;
            }
            // Only the load now in flight is reported as cancelled.
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME");
                // A missing merge source is flagged so it is not tried again. A missing plain load
                // is reported only when it matches the load in flight.
                if (intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME");
                // Merge-load errors are dropped silently. Plain-load errors are reported only for
                // the load in flight.
                if (!intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.MERGE_AND_DELETE", false) && 
                        (fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that FileDownloaderReceiver forwarded for a
     * file that was not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.PATH");
                    // Autoplay is honored when the broadcast carries the autoplay flag and play
                    // intent. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Gives back a slot only for keys still pending here. DOWNLOADED is broadcast
                    // in both cases.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // Cancel and error only release the slot of a pending key; neither sends a local
            // broadcast.
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public IBinder onBind(Intent intent)
    {
        // Each bind gets a ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the platform to call onRebind when clients bind again later.
        return true;
    }

    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. Low importance shows progress
        // without sound, and secret visibility hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id "audio_cache" must match the one given to the notification builder.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that was kept or built at construction is reused unless it is null or EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), mapListener);
        }

        cacheMap.statusListener = itemListener;

        // Each receiver is registered only if not already present, so a repeated onCreate on the
        // same instance does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.DOWNLOADING");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.PROGRESS");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.CANCELLED");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheSaver.broadcast.CANCELLED");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // The in-flight save and load names start empty together with their receivers.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheLoader.broadcast.CANCELLED");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheUpdater.broadcast.CANCELLED");

            intentFilter.addAction("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    public void onDestroy()
    {
        // The receivers are unregistered first. From here on, results from the downloader, saver,
        // loader and updater no longer reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a last save if needed. Its SAVED result arrives after the saver receiver is gone,
        // so lastSaveTime is not updated.
        saveIfChanged();

        // The map stays in the static registry, so its listeners are cleared to stop it from
        // calling into this destroyed service. setCurrentFile attaches them again if the map is
        // adopted later.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Every branch returns START_NOT_STICKY: the system does not recreate the service after
     * killing it unless intents are still pending. START and SET_ITEM only keep the service
     * started.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Assumes a non-null intent with an action.
        String action = intent.getAction();

        if (action.equals("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }if (action.equals("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME");
            // An empty or missing name falls back to the current file.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // save.
            if ((!intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.ONLY_IF_CHANGED", false)) || (isChanged())) {
                // Saves the map now in use under the chosen name, even if that name is not the
                // current file.
                saveCacheFile(fileName);
            }
            return START_NOT_STICKY;
        }if (action.equals("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // startLoader ignores an empty name, so nothing happens when neither the extra nor
            // currentFileName is set.
            startLoader(fileName);
            return START_NOT_STICKY;
        }if (action.equals("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.SET_ITEM")) {
            // SET_ITEM, like START, only keeps the service running.
            return START_NOT_STICKY;
        }if (action.equals("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.AUTOPLAY_INTENT");
            // The result of download() is not reported back to the sender.
            download(key, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }if (action.equals("com.landerel.instrumen.kacapi.suling.sunda.terbaru.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.landerel.instrumen.kacapi.suling.sunda.terbaru.extra.FROM_URI");
            // The result is not reported back to the sender. Outcomes arrive later as DELETED or
            // ERROR broadcasts.
            deleteCachedFile(key);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }
}
