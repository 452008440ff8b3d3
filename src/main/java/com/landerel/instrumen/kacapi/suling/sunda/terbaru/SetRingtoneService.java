package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. It copies the track (an
 * asset under AUDIO_FOLDER, or the cached copy of a remote track) into the shared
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

        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "sound";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound;
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store creates the file in the shared folder; the bytes go through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(table, values);
                if (sound == null) {
                    return false;
                }
                copy(in, resolver.openOutputStream(sound));
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // A copy set before under the same path is replaced in the media store as well.
                String path = file.getAbsolutePath();
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                sound = resolver.insert(table, values);
                if (sound == null) {
                    return false;
                }
            }
        }
        finally {
            in.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    /**
     * Opens the track's bytes: an asset at "folder/uri" (the uri alone without a folder), or the
     * copy of a remote track in the audio cache.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache == null || !cache.hasCacheFile(item.uri)) {
            throw new FileNotFoundException("Not in the cache: " + item.uri);
        }
        return new FileInputStream(cache.getFilePath(item.uri));
    }

    /** Copies everything from in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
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
