/*
 * When track details arrive, removes the progress dialog, clears the owner's pending request
 * fields, and fills the owner's track info fields from the item and the details before calling
 * showDialog, with scroll reset to the top.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230657_TrackDetailsListener implements DetailsListener {
    final Audio230657 owner;
    final AudioItem item;

    Audio230657_TrackDetailsListener(Audio230657 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        owner.removeDialog(Audio230657.DIALOG_TRACK_INFO_PROGRESS);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Null details give empty strings rather than nulls for artist, album and year, while the
        // title and description always come from the item.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio230657.DIALOG_TRACK_INFO);
    }
}
