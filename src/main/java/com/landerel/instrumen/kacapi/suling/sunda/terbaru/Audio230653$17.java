package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Once details arrive, closes dialog 3 and shows dialog 2 for the captured item. A null result
 * leaves artist, album and year empty. Duration is always cleared.
 */
final class Audio230653$17 implements DetailsListener {
    final Audio230653 activity;
    final AudioItem currentItem;

    Audio230653$17(final Audio230653 activity, final AudioItem currentItem) {
        this.activity = activity;
        this.currentItem = currentItem;
    }
    
    @Override
    public final void onDetailsLoaded(final TrackDetails trackDetails) {
        this.activity.removeDialog(3);
        this.activity.clearTrackDetails();
        this.activity.infoTitle = this.currentItem.title;
        if (trackDetails != null) {
            this.activity.infoArtist = trackDetails.artist;
            this.activity.infoAlbum = trackDetails.album;
            this.activity.infoYear = trackDetails.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoDuration = "";
        this.activity.infoPath = this.currentItem.path;
        this.activity.clearCoverArt();
        this.activity.trackInfoDialogShown = true;
        this.activity.cancelTrackInfoRequest();
        this.activity.showDialog(2);
    }
}
