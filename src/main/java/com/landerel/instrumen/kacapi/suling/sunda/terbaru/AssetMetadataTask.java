/*
 * Runs in MetadataTask's background step, giving MediaMetadataRetriever the descriptor's offset
 * and length because an asset's data sits inside a larger file.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title, artist, album and year tags. execute(assetFileDescriptor); the
 * descriptor is closed when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(DetailsListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // A data source that cannot be read surfaces as a RuntimeException and becomes a
            // failure result with ERROR_DATA_SOURCE.
            return fail(String.valueOf(e.getMessage()), ERROR_DATA_SOURCE);
        }
        finally {
            // Runs on success and failure alike, so both the retriever and the descriptor are
            // freed on every path.
            release(retriever);
            try {
                fd.close();
            }
            catch (IOException e) {
                // Already read.
            }
        }
    }
}
