/*
 * Forwards track info for one AudioItem to the owning Audio230654 through showTrackInfo; on an
 * error it keeps the returned HTML in lastBadHtml only for status codes -3 and -1.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230654_MetadataResultListener implements DetailsListener {

    Audio230654_MetadataResultListener(Audio230654 audio230654, AudioItem audioitem) {
        outer = audio230654;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = html;
        }
    }

    final Audio230654 outer;
    final AudioItem item;
}
