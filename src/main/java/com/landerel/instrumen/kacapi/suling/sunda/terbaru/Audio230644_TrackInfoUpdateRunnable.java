/*
 * Shows the track info dialog for one item when no details were fetched: the progress dialog is
 * closed, the pending request is cleared, and only title and description are filled.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230644_TrackInfoUpdateRunnable implements Runnable {
	final Audio230644 activity;
	final AudioItem item;

	Audio230644_TrackInfoUpdateRunnable(Audio230644 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio230644.TRACK_INFO_PROGRESS);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog, so it is already true when the dialog opens.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio230644.TRACK_INFO);
	}
}
