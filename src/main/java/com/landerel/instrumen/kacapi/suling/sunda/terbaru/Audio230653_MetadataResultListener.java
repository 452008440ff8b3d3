package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Receives metadata results for one item. Only status codes -3 and -1 are kept as lastBadHtml;
 * other codes are dropped.
 */
final class Audio230653_MetadataResultListener implements DetailsListener {
    final Audio230653 activity;
    final AudioItem currentItem;

    Audio230653_MetadataResultListener(final Audio230653 activity, final AudioItem currentItem) {
        this.activity = activity;
        this.currentItem = currentItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.currentItem, trackInfo);
    }
    
    @Override
    public final void onError(final String html, final int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
