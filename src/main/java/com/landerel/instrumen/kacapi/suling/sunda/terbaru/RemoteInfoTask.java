package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track that is neither an asset nor a live
 * stream: an http(s) URL or a local file path. execute(uri).
 */
public class RemoteInfoTask extends MetadataTask<String> {

    public RemoteInfoTask(DetailsListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) takes only file paths; URLs need the variant with headers.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return fail(String.valueOf(e.getMessage()), ERROR_DATA_SOURCE);
        }
        finally {
            release(retriever);
        }
    }
}
