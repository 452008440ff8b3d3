package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by track URI, holding at most the given number of entries. Past that, the
 * least recently used entry is dropped and its cached file deleted, with the outcome reported to
 * deleteListener. Every method is synchronized: the service changes a map on the main thread
 * while the saver reads it on a worker thread.
 */
public class AudioCacheMap {
    /**
     * Told when the file of an evicted entry has been deleted, or could not be.
     */
    public interface CacheDeleteListener {
        void onDelete(String fromUri, String toPath, boolean ok);
    }

    /**
     * A placeholder that holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * First bytes of a cache map file, followed by a format version.
     */
    private static final int FILE_MAGIC = 0x41434d46;
    private static final int FILE_VERSION = 1;

    AudioCacheApi.StatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The folder of the cached files, on external storage beside the app's other files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The file a download of key is written to: a name made from a digest of the key, so
     * different URIs never share a file, ending in the URI's own file name.
     */
    public String getTempPath(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            name.append(Integer.toHexString(key.hashCode()));
        }
        name.append('_').append(URLUtil.guessFileName(key, null, null));
        return new File(getDirectory(), name.toString()).getPath();
    }

    /**
     * Records the file of key's item (only its name is kept), creating the item if needed.
     */
    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = AudioCacheService.getFileName(path);
    }

    public synchronized boolean hasCacheFile(String key) {
        CacheItem item = items.get(key);
        return (item != null) && (item.fileName.length() > 0);
    }

    /**
     * The full path of key's file, or "" if it has none. A name that is no key is taken as the
     * name of a file in the directory, as the screens pass CacheItem.fileName here.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : AudioCacheService.getFileName(key);
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * Creates the item if needed, and tells statusListener.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        AudioCacheApi.StatusListener listener;
        synchronized (this) {
            obtain(key).state = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Changes an existing item only.
     */
    public synchronized void setFlag(String key, boolean flagged) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.flagged = flagged;
        }
    }

    /**
     * Changes an existing item only.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        setStatus(key, status);
    }

    /**
     * The item of key, or CacheItem.empty() if there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of key's cached file when that file is complete and present, otherwise key.
     */
    public synchronized String getCachedUri(String key) {
        CacheItem item = items.get(key);
        if ((item != null) && item.flagged && (item.fileName.length() > 0)) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                return file.getPath();
            }
        }
        return key;
    }

    /**
     * True if the map has an entry for key, whatever its state.
     */
    public synchronized boolean hasItem(String key) {
        return (key != null) && items.containsKey(key);
    }

    /**
     * Copies every entry of other into this map; on a shared key, other's item wins. Entries
     * pushed out by the capacity are evicted as usual.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map in the cache file format: magic, version, count, then per entry key, file
     * name, state name, flag and progress, eldest first.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_MAGIC);
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.flagged);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Adds the entries of a stream written by write. Throws IOException for anything else.
     */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if ((in.readInt() != FILE_MAGIC) || (in.readInt() != FILE_VERSION)) {
            throw new IOException("Not an audio cache file");
        }
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache item state", e);
            }
            item.flagged = in.readBoolean();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem source) {
        CacheItem item = new CacheItem();
        item.flagged = source.flagged;
        item.fileName = source.fileName;
        item.state = source.state;
        item.progress = source.progress;
        items.put(key, item);
    }

    /**
     * Deletes the evicted item's file, if it has one on disk, in the background.
     */
    private void evict(final String key, CacheItem item) {
        final String path = new File(getDirectory(), item.fileName).getPath();
        if ((item.fileName.length() > 0) && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                public final void onDeleteResult(boolean ok) {
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(key, path, ok);
                    }
                }
            }).execute(new String[] { path });
        }
    }
}
