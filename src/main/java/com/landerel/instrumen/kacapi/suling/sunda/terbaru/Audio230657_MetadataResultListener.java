/*
 * Forwards track info for one item to the owner's showTrackInfo; on error code -3 or -1 it keeps
 * the returned html in owner.lastBadHtml and ignores any other code.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230657_MetadataResultListener implements DetailsListener {
    final Audio230657 owner;
    final AudioItem item;

    Audio230657_MetadataResultListener(Audio230657 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int err) {
        if (err == -3 || err == -1) {
            owner.lastBadHtml = html;
        }
    }
}
