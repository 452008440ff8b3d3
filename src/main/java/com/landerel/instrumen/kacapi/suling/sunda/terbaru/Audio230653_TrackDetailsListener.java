package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Once details arrive, closes dialog 3 and shows dialog 2 for the captured item. A null result
 * leaves artist, album and year empty. The stream status is always cleared.
 */
final class Audio230653_TrackDetailsListener implements DetailsListener {
    final Audio230653 activity;
    final AudioItem currentItem;

    Audio230653_TrackDetailsListener(final Audio230653 activity, final AudioItem currentItem) {
        this.activity = activity;
        this.currentItem = currentItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackDetails) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.currentItem.title;
        if (trackDetails != null) {
            this.activity.trackInfoArtist = trackDetails.artist;
            this.activity.trackInfoAlbum = trackDetails.album;
            this.activity.trackInfoYear = trackDetails.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.currentItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
