package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Fills the track info fields for one item from loaded details, then shows the track info
 * dialog.
 */
final class TrackDetailsListener implements DetailsListener {
    final AudioItem item;
    final Audio230643 activity;

    TrackDetailsListener(Audio230643 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    // ---------------------------------------------------------------------------------------------
    // Other callbacks
    // ---------------------------------------------------------------------------------------------
    @Override
    public final void onTrackInfo(TrackInfo details) {
        // Remove the dialog to retrieve the information.
        activity.removeDialog(Audio230643.DIALOG_GETTING_TRACK_INFO);

        // Drop the finished fetch.
        activity._trackInfoTask = null;
        activity._gettingTrackInfoItem = null;

        // Fill in the track information.
        activity._trackInfoTitle = item.title;
        // When details are null, artist, album and year become empty strings rather than null.
        if (details != null) {
            activity._trackInfoArtist  = details.artist;
            activity._trackInfoAlbum   = details.album;
            activity._trackInfoYear    = details.year;
        } else {
            activity._trackInfoArtist  = "";
            activity._trackInfoAlbum   = "";
            activity._trackInfoYear    = "";
        }
        // The shoutcast field is always cleared on this path.
        activity._trackInfoShoutcast = "";
        activity._trackInfoDescription = item.description;

        // Show the track info, scrolled to the top; onPrepareDialog fills the view.
        activity._trackInfoScrollY = 0;
        activity._showingTrackInfo = true;
        activity.showDialog(Audio230643.DIALOG_TRACK_INFO_ANDROMO);
    }
}
