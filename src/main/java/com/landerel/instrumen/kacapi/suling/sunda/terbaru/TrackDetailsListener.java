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
    public final void onTrackInfo(TrackInfo details) {
        // Remove the dialog to retrieve the information.
        this$0.removeDialog(3);

        // Drop the finished fetch.
        this$0._trackInfoTask = null;
        this$0._gettingTrackInfoItem = null;

        // Fill in the track information.
        this$0._trackInfoTitle = item.title;
        // When details are null, artist, album and year become empty strings rather than null.
        if (details != null) {
            this$0._trackInfoArtist  = details.artist;
            this$0._trackInfoAlbum   = details.album;
            this$0._trackInfoYear    = details.year;
        } else {
            this$0._trackInfoArtist  = "";
            this$0._trackInfoAlbum   = "";
            this$0._trackInfoYear    = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0._trackInfoShoutcast = "";
        this$0._trackInfoDescription = item.description;

        // Show the track info, scrolled to the top; onPrepareDialog fills the view.
        this$0._trackInfoScrollY = 0;
        this$0._showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
