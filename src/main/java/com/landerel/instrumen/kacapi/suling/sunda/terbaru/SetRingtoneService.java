package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. It copies the track (an
 * asset under AUDIO_FOLDER, the cached copy of a remote track, or a local file) into the shared
 * Ringtones, Notifications or Alarms folder, adds the copy to the media store as that kind of
 * sound and sets it as the default. It answers with the local broadcast RINGTONE_SET or ERROR,
 * each carrying the request's extras.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.landerel.instrumen.kacapi.suling.sunda.terbaru.SetRingtoneService.";

    /** Extra: the AudioItem (Parcelable) to set. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** Extra: the playlist's asset folder (String), used for asset items. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** Extra: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM (int). */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /** Broadcast: the track is now the default sound of the asked type. */
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** Broadcast: the track could not be set. */
    public static final String ERROR = PREFIX + "ERROR";

    /** The cache file the audio screens share with AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        boolean ok = false;
        try {
            ok = setAsSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM),
                    intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, -1));
        }
        catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        Intent answer = new Intent(ok ? RINGTONE_SET : ERROR);
        if (intent.getExtras() != null) {
            answer.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private boolean setAsSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        else {
            return false;
        }
        if (item == null || item.uri == null || item.uri.length() == 0 || item.type.isLiveStream()) {
            return false;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : "sound");
        InputStream in = openTrack(item, folder);
        try {
            copy(in, file);
        }
        finally {
            in.close();
        }

        // A copy set before under the same path is replaced in the media store as well.
        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri sound = resolver.insert(table, values);
        if (sound == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    /**
     * Opens the track's bytes: an asset at "folder/uri" (the uri alone without a folder), the
     * cached copy of a downloaded track, or the local file the uri names.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache != null && cache.hasCacheFile(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mime = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return mime != null ? mime : "audio/*";
    }
}
