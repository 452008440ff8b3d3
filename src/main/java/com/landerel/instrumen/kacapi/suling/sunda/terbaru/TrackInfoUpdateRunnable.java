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

        // Drop the finished fetch.
        this$0._trackInfoTask = null;
        this$0._gettingTrackInfoItem = null;

        // Fill in the track information.
        this$0._trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always empty on this path.
        this$0._trackInfoArtist  = "";
        this$0._trackInfoAlbum   = "";
        this$0._trackInfoYear    = "";
        this$0._trackInfoShoutcast = "";
        this$0._trackInfoDescription = item.description;

        // Show the track info, scrolled to the top; onPrepareDialog fills the view.
        this$0._trackInfoScrollY = 0;
        this$0._showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
