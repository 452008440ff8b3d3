package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Receives metadata results for one item. Only status codes -3 and -1 are kept as metadataError;
 * other codes are dropped.
 */
final class Audio230653$16 implements MetadataTask2.TrackListener {
    final Audio230653 activity;
    final AudioItem currentItem;

    Audio230653$16(final Audio230653 activity, final AudioItem currentItem) {
        this.activity = activity;
        this.currentItem = currentItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        Audio230653.access$3100(this.activity, this.currentItem, trackInfo);
    }
    
    @Override
    public final void onStatusMessage(final String trackInfo, final int n) {
        if (n == -3 || n == -1) {
            this.activity.metadataError = trackInfo;
        }
    }
}
