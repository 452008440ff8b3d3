package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks. doInBackground reads one TrackInfo off the UI thread; the result
 * (and a failure noted with fail()) goes to the listener on the UI thread. Cancelling the task
 * delivers nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackInfo> {
    /** The stream's status page could not be read. */
    public static final int ERROR_CONNECTION = -1;
    /** The tags of the file could not be read. */
    public static final int ERROR_DATA_SOURCE = -2;
    /** The page read is not a status page. */
    public static final int ERROR_PARSE = -3;

    private final DetailsListener listener;
    private volatile String errorMessage;
    private volatile int errorCode;

    public MetadataTask(DetailsListener listener) {
        this.listener = listener;
    }

    /** Notes a failure for the listener's onError and returns TrackInfo.empty(). */
    protected TrackInfo fail(String message, int code) {
        errorMessage = message != null ? message : "";
        errorCode = code;
        return TrackInfo.empty();
    }

    /** Reads the title, artist, album and year tags from a retriever whose source is set. */
    protected static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** Closes a retriever, ignoring what its release throws. */
    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (Exception e) {
            // Nothing more can be done with it.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            if (errorMessage != null) {
                listener.onError(errorMessage, errorCode);
            }
            listener.onTrackInfo(info != null ? info : TrackInfo.empty());
        }
    }
}
