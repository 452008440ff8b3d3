/*
 * Opens the track info dialog for one item without fetched details: the progress dialog closes,
 * the pending task and item are cleared, and only title and description are filled, with every
 * other field blanked.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230657_TrackInfoUpdateRunnable implements Runnable {
    final Audio230657 owner;
    final AudioItem item;

    Audio230657_TrackInfoUpdateRunnable(Audio230657 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio230657.DIALOG_TRACK_INFO_PROGRESS);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog, so the flag is already true when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio230657.DIALOG_TRACK_INFO);
    }
}
