/*
 * Shows dialog 2 with the item's title and description and every other track-info field empty,
 * after closing dialog 3 and clearing infoTask and pendingInfoItem; the steps match the
 * null-details branch of Audio230654_TrackDetailsListener.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Fallback when no details are available: shows dialog 2 with only title and description filled.
 */
final class Audio230654_TrackInfoUpdateRunnable implements Runnable {

    final Audio230654 outer;

    Audio230654_TrackInfoUpdateRunnable(Audio230654 audio230654, AudioItem audioitem) {
        outer = audio230654;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
}
