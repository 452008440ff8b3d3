package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Same final state as the details listener receiving null: title and description come from the
 * item, other fields are empty, then dialog 2 is shown.
 */
final class Audio230653_TrackInfoUpdateRunnable implements Runnable {
    final Audio230653 activity;
    final AudioItem currentItem;

    Audio230653_TrackInfoUpdateRunnable(final Audio230653 activity, final AudioItem currentItem) {
        this.activity = activity;
        this.currentItem = currentItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.currentItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.currentItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
