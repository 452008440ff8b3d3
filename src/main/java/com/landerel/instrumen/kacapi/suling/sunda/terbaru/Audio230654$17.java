package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Fills the track fields for one item from the loaded details, then swaps dialog 3 for dialog 2.
 */
final class Audio230654$17 implements DetailsListener {

    final Audio230654 outer;

    Audio230654$17(Audio230654 audio230654, AudioItem audioitem) {
        outer = audio230654;
        item = audioitem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackdetails) {
        outer.removeDialog(3);
        Audio230654.access$4900(outer);
        outer.trackTitle = item.title;
        // With null details, artist, album and genre become empty strings, so these fields are
        // never null.
        if (trackdetails != null) {
            outer.trackArtist = trackdetails.artist;
            outer.trackAlbum = trackdetails.album;
            outer.trackGenre = trackdetails.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio230654.access$4700(outer);
        // Here access$5100 runs after trackInfoRequested is set; Audio230654$18 calls it before
        // filling the fields.
        outer.trackInfoRequested = true;
        Audio230654.access$5100(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
}
