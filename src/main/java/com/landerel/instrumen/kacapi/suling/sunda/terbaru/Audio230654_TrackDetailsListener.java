/*
 * When details arrive for one item, closes dialog 3, clears the owner's pending-request fields,
 * fills its track-info fields from the item and the details, and opens dialog 2.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230654_TrackDetailsListener implements DetailsListener {

    final Audio230654 outer;

    Audio230654_TrackDetailsListener(Audio230654 audio230654, AudioItem audioitem) {
        outer = audio230654;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackdetails) {
        // The dialog is removed and infoTask and pendingInfoItem are cleared before the fields are
        // filled, so a new request can start once dialog 2 is shown.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoTitle = item.title;
        // With null details, artist, album and year become empty strings, so these fields are
        // never null.
        if (trackdetails != null) {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoYear = trackdetails.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always empty here, and the scroll position goes back to the top for
        // each new item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
}
