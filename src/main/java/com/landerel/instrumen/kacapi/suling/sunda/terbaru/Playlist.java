package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio screen's list of tracks, with its current track, play order and repeat mode. The
 * playlist is built from the screen's resource arrays by PlaylistBuilder and stored as JSON in
 * the app's private files by PlaylistLoader. A screen and AudioService share one instance.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why advance() moves on: a user's "next" (MANUAL) or the end of the playing track
     * (END_OF_TRACK), which repeats a track under ONE_TRACK and stops at the end under OFF.
     */
    public enum AdvanceReason {
        MANUAL,
        END_OF_TRACK
    }

    /**
     * The owning activity's class name.
     */
    public String id;
    /**
     * The asset folder of the tracks, e.g. "Audio230643/playlist_4".
     */
    public String folder;
    public String author;
    public String description;
    public String category;
    public String artwork;
    public String created;
    public String tags;
    public String source;
    public String info;
    public String version;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The service's state for this list, as last copied by a screen; never null.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /**
     * The uri index of the playlist last searched by indexOfUri, kept between lookups.
     */
    private static Playlist indexedPlaylist;
    private static Map<String, Integer> uriIndex;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at index, or null for a bad index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets a valid index, or -1 for none; other values are ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The uri of the item at index, or null for a bad index.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the first item that isSameAs the given one, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        synchronized (Playlist.class) {
            if (indexedPlaylist != this) {
                uriIndex = new HashMap<String, Integer>();
                for (int i = items.size() - 1; i >= 0; i--) {
                    uriIndex.put(items.get(i).uri, i);
                }
                indexedPlaylist = this;
            }
            Integer index = uriIndex.get(uri);
            return index != null ? index : -1;
        }
    }

    /**
     * Drops the uri index kept by indexOfUri, so lookups after a list was replaced or changed
     * start afresh.
     */
    public static void clearUriIndex() {
        synchronized (Playlist.class) {
            indexedPlaylist = null;
            uriIndex = null;
        }
    }

    /**
     * Puts the items in a random order; the current track stays current at its new index.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
        if (indexedPlaylist == this) {
            clearUriIndex();
        }
    }

    /**
     * Moves to the previous track; before the first one it goes to the last under ALL_TRACKS
     * and stays on the first otherwise.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves to the track to play next by the repeat mode. At the end of the list ALL_TRACKS and a
     * MANUAL advance start again at the first track (a shuffled list is shuffled anew for the next
     * round), while a track ending under OFF leaves the index as it is.
     *
     * @return false when there is no track to play next.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * The same playlist (same owner and folder), whatever its tracks, order or state.
     */
    public boolean matches(Playlist other) {
        return other != null && AudioItem.equal(id, other.id) && AudioItem.equal(folder, other.folder);
    }

    /**
     * The same list in the same state: the same playlist with the same tracks in the same order
     * and the same current index.
     */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return matches(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a screen's tracks go through its playlist manager (load, expand, save): true when
     * the files array lists tracks and every track has a type.
     */
    public static boolean isExpandable(Context context, int typesArrRes, int filesArrRes) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(filesArrRes);
        String[] types = res.getStringArray(typesArrRes);
        return files.length > 0 && types.length >= files.length;
    }


    // ------------------------------------------------------------------------
    // Builder.
    // ------------------------------------------------------------------------

    /**
     * Builds a playlist from the four string arrays of a screen: files, titles, descriptions and
     * track types (see AudioItem). A builder is pending until build() and running while it adds
     * tracks; cancel() stops the adding.
     */
    public static class PlaylistBuilder {
        public String id;
        /**
         * The asset folder; build() copies it to Playlist.folder.
         */
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String author;
        public String description;
        public String category;
        public String artwork;
        public String created;
        public String tags;
        public String source;
        public String info;
        public String version;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.name = folder;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per file; a missing title, description or type counts as empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = i < types.length ? types[i] : null;
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "",
                            AudioItem.StreamType.fromName(type, files[i])));
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = name;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.created = created;
            playlist.tags = tags;
            playlist.source = source;
            playlist.info = info;
            playlist.version = version;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.items.addAll(items);
            pending = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }


    // ------------------------------------------------------------------------
    // Loader.
    // ------------------------------------------------------------------------

    /**
     * Reads and writes a playlist file in the app's private files (or at an absolute path) as
     * JSON. open() reads the file and its time stamp, read() then makes the playlist; write()
     * stores the playlist given to the constructor with the current time. Setting cancelState to
     * CANCELLED, from any thread, stops a running read.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelState {
            NONE,
            CANCELLED
        }

        public volatile LoaderCancelState cancelState = LoaderCancelState.NONE;
        /**
         * When the file was written, in ms since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private static File getFile(Context context, String name) {
            File file = new File(name);
            return file.isAbsolute() ? file : new File(context.getFilesDir(), name);
        }

        /**
         * Reads the file and its time stamp. Content that is not a playlist file makes
         * hasFailed() true.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void open(Context context, String name) throws IOException {
            reading = true;
            failed = false;
            try {
                InputStream in = new FileInputStream(getFile(context, name));
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    try {
                        json = new JSONObject(text.toString("UTF-8"));
                        timestamp = json.getLong("timestamp");
                    } catch (JSONException e) {
                        json = null;
                        failed = true;
                    }
                }
            } finally {
                reading = false;
            }
        }

        /**
         * The playlist of the opened file, or null when the read was cancelled.
         */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file open");
            }
            reading = true;
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.folder = json.optString("folder", null);
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.artwork = json.optString("artwork", null);
                result.created = json.optString("created", null);
                result.tags = json.optString("tags", null);
                result.source = json.optString("source", null);
                result.info = json.optString("info", null);
                result.version = json.optString("version", null);
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    String uri = track.getString("uri");
                    AudioItem item = new AudioItem(uri, track.optString("title", ""), track.optString("description", ""),
                            AudioItem.StreamType.fromName(track.optString("type", null), uri));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Bad playlist file", e);
            } finally {
                reading = false;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(Context context, String name) throws IOException {
            writing = true;
            try {
                JSONObject out = new JSONObject();
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("artwork", playlist.artwork);
                out.put("created", playlist.created);
                out.put("tags", playlist.tags);
                out.put("source", playlist.source);
                out.put("info", playlist.info);
                out.put("version", playlist.version);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.typeName);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                OutputStream stream = new FileOutputStream(getFile(context, name));
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist", e);
            } finally {
                writing = false;
            }
        }

        public boolean isCancelled() {
            return cancelState == LoaderCancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }
}
