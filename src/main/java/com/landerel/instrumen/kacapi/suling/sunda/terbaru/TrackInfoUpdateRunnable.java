package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Shows the track info using only the item's title and description.
 */
final class TrackInfoUpdateRunnable
    implements Runnable {
	final AudioItem item;
	final Audio230643 this$0;

    TrackInfoUpdateRunnable(Audio230643 audio, AudioItem audioItem) {
    	this$0 = audio;
    	item = audioItem;
    }

    // ---------------------------------------------------------------------------------------------
    // Runnable callbacks
    // ---------------------------------------------------------------------------------------------
    @Override
    public final void run() {
        // Remove the dialog to retrieve the information.
        this$0.removeDialog(3);

        // Dismiss the progress indicator.
        this$0.hideProgress();

        // Update the track info view.
        this$0.updateTrackInfoView();

        // Fill in the track information.
        this$0.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always empty on this path.
        this$0.trackInfoArtist  = "";
        this$0.trackInfoAlbum   = "";
        this$0.trackInfoYear    = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;

        // Show the track info.
        this$0.refreshTrackInfo();
        // The flag is set before dialog 2 is shown, after updateTrackInfoView has already run.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
