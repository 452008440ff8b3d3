package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Shows the track info using only the item's title and description.
 */
final class TrackInfoUpdateRunnable
    implements Runnable {
	final AudioItem item;
	final Audio230643 activity;

    TrackInfoUpdateRunnable(Audio230643 audio, AudioItem audioItem) {
    	activity = audio;
    	item = audioItem;
    }

    // ---------------------------------------------------------------------------------------------
    // Runnable callbacks
    // ---------------------------------------------------------------------------------------------
    @Override
    public final void run() {
        // Remove the dialog to retrieve the information.
        activity.removeDialog(Audio230643.DIALOG_GETTING_TRACK_INFO);

        // Drop the finished fetch.
        activity._trackInfoTask = null;
        activity._gettingTrackInfoItem = null;

        // Fill in the track information.
        activity._trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always empty on this path.
        activity._trackInfoArtist  = "";
        activity._trackInfoAlbum   = "";
        activity._trackInfoYear    = "";
        activity._trackInfoShoutcast = "";
        activity._trackInfoDescription = item.description;

        // Show the track info, scrolled to the top; onPrepareDialog fills the view.
        activity._trackInfoScrollY = 0;
        activity._showingTrackInfo = true;
        activity.showDialog(Audio230643.DIALOG_TRACK_INFO_ANDROMO);
    }
}
