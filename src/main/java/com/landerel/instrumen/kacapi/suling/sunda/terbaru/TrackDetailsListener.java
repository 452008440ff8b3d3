package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Fills the track info fields for one item from loaded details, then shows dialog 2.
 */
final class TrackDetailsListener implements DetailsListener {
    final AudioItem item;
    final Audio230643 this$0;

    TrackDetailsListener(Audio230643 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    // ---------------------------------------------------------------------------------------------
    // Other callbacks
    // ---------------------------------------------------------------------------------------------
    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        // Remove the dialog to retrieve the information.
        this$0.removeDialog(3);

        // Dismiss the progress indicator.
        this$0.hideProgress();

        // Fill in the track information.
        this$0.trackInfoTitle = item.title;
        // When details are null, artist, album and year become empty strings rather than null.
        if (details != null) {
            this$0.trackInfoArtist  = details.artist;
            this$0.trackInfoAlbum   = details.album;
            this$0.trackInfoYear    = details.year;
        } else {
            this$0.trackInfoArtist  = "";
            this$0.trackInfoAlbum   = "";
            this$0.trackInfoYear    = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;

        // Show the track info.
        this$0.refreshTrackInfo();
        // Unlike TrackInfoUpdateRunnable, here updateTrackInfoView runs only after the fields and
        // the flag are set.
        this$0.showingTrackInfo = true;

        // Update the track info view.
        this$0.updateTrackInfoView();
        this$0.showDialog(2);
    }
}
